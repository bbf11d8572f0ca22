/*
 * Marks a timeline task as complete on the backend for the signed-in user, using the task and
 * location ids from the TimelineModel given as the first parameter. A null API result is turned
 * into an exception, and any exception is returned rather than thrown. onPostExecute then shows an
 * error dialog or passes the result's string form to onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class CompleteTaskTask extends Task {

	public CompleteTaskTask(Context context, String title, String text,
			boolean cancelable) {
		super(context, title, text, cancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		try {
			Api api = new Api();
			TimelineModel task = (TimelineModel) params[0];

			UserModel user = new Session(mContext).getUser();
			Object model = api.completeTask(user.user_id, task.task_id,
					task.location_id);
			// Turns a null reply into an error so onSuccess is only reached with a non-null model.
			if (null == model)
				throw new Exception("Failed to create site");
			return model;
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
			// The model is passed on as its String.valueOf text, not as the object itself.
			onSuccess(String.valueOf(result));
		}
	}

	public abstract void onSuccess(String result);
}
