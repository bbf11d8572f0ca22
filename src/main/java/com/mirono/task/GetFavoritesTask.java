/*
 * Fetches a user's favorites through Api.getFavorites and routes the outcome to the subclass
 * callbacks. backgroundTask returns either the fetched list or the caught exception. onPostExecute
 * then sends a RestrictedException to onRestricted, shows any other exception in an error dialog,
 * and casts anything else to ArrayList for onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.exception.RestrictedException;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetFavoritesTask extends Task {

	public GetFavoritesTask(Context context, String title, String message,
			boolean isCancelable) {
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;

		try {
			// params[0] must be the user id as a String; a missing or wrongly typed argument
			// throws here and is reported like an API failure.
			String user_id = (String) params[0];

			Api api = new Api();

			result = api.getFavorites(user_id);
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

		// RestrictedException is tested before the general Exception branch, which would otherwise
		// take it and leave onRestricted unreachable.
		if (result instanceof RestrictedException) {
			onRestricted(((RestrictedException)result).getMessage());
		} else if (result instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error",
					((Exception) result).getMessage(), "Close").show();
		} else
			onSuccess((ArrayList<?>) result);
	}

	public abstract void onSuccess(ArrayList<?> members);
	public abstract void onRestricted(String msg);
}
