/*
 * Adds a friend to the signed-in user's favorites on the backend, taking the friend's id as the
 * first parameter. A null reply becomes a "Failed to add" exception, and any exception is returned
 * rather than thrown. onPostExecute shows the message in a dialog or passes the reply to
 * onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class CreateFavoriteTask extends Task {

	public CreateFavoriteTask(Context context, String title, String text,
			boolean cancelable) {
		super(context, title, text, cancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		try {

			String friend_id = (String) params[0];

			Session session = new Session(mContext);
			Api api = new Api();
			// The user id comes from the session's user object, so a session with no user fails
			// here and goes to the error dialog.
			String user_id = session.getUser().user_id;

			String ret = api.createFavorite(user_id, friend_id);
			// Only a null reply is treated as failure; any non-null string, even an empty one,
			// reaches onSuccess.
			if (null == ret)
				throw new Exception("Failed to add");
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
			onSuccess(String.valueOf(result));
		}
	}

	public abstract void onSuccess(String result);
}
