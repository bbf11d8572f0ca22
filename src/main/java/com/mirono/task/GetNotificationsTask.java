/*
 * Fetches notifications for the session's user through Api.getNotifications. The request is made
 * only when backgroundTask receives no params. If any params are passed, result stays null and
 * onSuccess is called with null. Exceptions are returned and shown in an error dialog.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetNotificationsTask extends Task {

	public GetNotificationsTask(Context context, String title, String message,
			boolean isCancelable) {
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;

		try {
			Api api = new Api();

			// Both a null params array and an empty one select the request.
			if (params == null || params.length == 0) {
				String user_id = new Session(mContext).get("user_id");
				result = api.getNotifications(user_id);
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			result = ex;
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		if (result instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error",
					((Exception) result).getMessage(), "Close").show();
		} else
			onSuccess((ArrayList<?>) result);
	}

	public abstract void onSuccess(ArrayList<?> notifications);
}
