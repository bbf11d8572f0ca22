/*
 * Posts a comment to the backend under the session's user id, taking the comment type, task id and
 * comment text as the three parameters. The API's reply is returned as is, and any exception is
 * returned rather than thrown. onPostExecute shows the exception message in a dialog or passes the
 * reply's string form to onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class CreateCommentTask extends Task {

	public CreateCommentTask(Context context, String title, String text,
			boolean cancelable) {
		super(context, title, text, cancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		try {

			Session session = new Session(mContext);
			Api api = new Api();
			String user_id = session.get("user_id");

			// String.valueOf lets the type arrive as any object, such as an Integer, while the id
			// and text must already be Strings or the cast fails.
			String commentType = String.valueOf(params[0]);
			String task_id = (String) params[1];
			String comment = (String) params[2];

			String ret = api.createComment(commentType, task_id, user_id,
					comment);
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
			// A null reply is not treated as an error here, so onSuccess gets the text "null".
			onSuccess(String.valueOf(result));
		}
	}

	public abstract void onSuccess(String result);
}
