/*
 * Loads the revision list for one file id through Api.getFileRevisionsById. backgroundTask returns
 * the list or the caught exception. onPostExecute shows an exception's message in an error dialog
 * and casts any other value to ArrayList for onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetFileRevisionsByIDTask extends Task {

	public GetFileRevisionsByIDTask(Context context, String title, String message,
			boolean isCancelable) {
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;

		try {
			// params[0] is the file id; a missing or non-String argument fails inside the try and
			// ends in the error dialog.
			String file_id = (String) params[0];

			Api api = new Api();

			result = api.getFileRevisionsById(file_id);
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

	public abstract void onSuccess(ArrayList<?> revisions);
}
