/*
 * Fetches the global schedule for the signed-in user, whose id is read from Session under
 * "user_id" rather than taken from params. backgroundTask returns the list or the caught
 * exception. onPostExecute sends a RestrictedException to onRestricted and shows other exceptions
 * in an error dialog. Only a non-null list reaches onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.exception.RestrictedException;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetGlobalScheduleTask extends Task {

	public GetGlobalScheduleTask(Context context, String title, String message,
			boolean isCancelable) {
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;

		try {
			// Session is built from mContext on every run, so the id used is whatever the session
			// holds when the task executes.
			Session session = new Session(mContext);

			Api api = new Api();

			result = api.getGlobalSchedule(session.get("user_id"));
		} catch (Exception ex) {
			ex.printStackTrace();

			// The failure is returned so onPostExecute can report it.
			result = ex;
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		// RestrictedException is checked before Exception. A null result matches no branch, so
		// neither callback runs.
		if (result instanceof RestrictedException) {
			onRestricted(((RestrictedException)result).getMessage());
		} else if (result instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error",
					((Exception) result).getMessage(), "Close").show();
		} else if (result != null) 
			onSuccess((ArrayList<?>) result);
	}

	public abstract void onSuccess(ArrayList<?> schedule);
	public abstract void onRestricted(String msg);
}
