/*
 * Fetches member suggestions for the signed-in user, taking the id from session.getUser() rather
 * than from params. backgroundTask returns the list or the caught exception. onPostExecute shows
 * exceptions in an error dialog and casts everything else to ArrayList for onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetMemberSuggestionsTask extends Task {

	public GetMemberSuggestionsTask(Context context, String title,
			String message, boolean isCancelable) {
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;

		try {
			Session session = new Session(mContext);

			Api api = new Api();

			// If getUser() yields null, the field access throws inside the try and is reported
			// through the dialog.
			result = api.getMemberSuggestions(
					session.getUser().user_id);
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

	public abstract void onSuccess(ArrayList<?> members);
}
