/*
 * Creates an alert on the backend from the TimelineModel given as the first parameter, stamping it
 * with the session's user id as creator. A null reply is turned into an exception, and any
 * exception is returned rather than thrown. onPostExecute then shows the message in an error
 * dialog or passes the reply to onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.TimelineModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class CreateAlertTask extends Task {

	public CreateAlertTask(Context context, String title, String text,
			boolean cancelable) {
		super(context, title, text, cancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		try {
			Session session = new Session(mContext);
			Api api = new Api();
			TimelineModel task = (TimelineModel) params[0];
			// Sets created_by on the caller's own model object before sending it, so the caller
			// sees that change too.
			task.created_by = session.get("user_id");
			String ret = api.createAlert(task);
			if (null == ret)
				throw new Exception("Failed to create alert");
			return ret;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (result != null && result instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error",
					((Exception) result).getMessage(), "Close").show();
		} else {
			// The reply is non-null here, so onSuccess receives the API's string as returned.
			onSuccess(String.valueOf(result));
		}
	}

	public abstract void onSuccess(String result);
}
