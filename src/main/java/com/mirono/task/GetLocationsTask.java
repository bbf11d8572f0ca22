/*
 * Loads locations for the session's user, either through a text search or as the user's full list.
 * backgroundTask searches when given exactly one non-blank String and otherwise calls
 * getLocationsByUser with the mobile flag. onPostExecute sends a RestrictedException to
 * onRestricted and shows other exceptions in a dialog. Anything else goes to onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.exception.RestrictedException;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetLocationsTask extends Task {

	/**
	 * Read only in backgroundTask for getLocationsByUser, so setMobile has to be called before the
	 * task runs; the default is false.
	 */
	private boolean mobile = false;
	
	public GetLocationsTask(Context context, String title, String message,
			boolean isCancelable) {
		super(context, title, message, isCancelable);
	}

	
	public void setMobile(boolean mobile) {
		this.mobile = mobile;
	}
	
	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;
		String searchTxt = null;
		try {
			// Any other param count leaves searchTxt null, which selects the full-list branch.
			if (params.length == 1)
				searchTxt = (String) params[0];
			
			Session session = new Session(mContext);

			Api api = new Api();

			// A whitespace-only string such as "  " trims to length 0 and also falls back to the
			// full list.
			if (searchTxt != null && searchTxt.trim().length() > 0)
				result = api.getLocationByNameORAddressORCity(
						session.get("user_id"), searchTxt);
			else
				result = api.getLocationsByUser(mContext, session.get("user_id"), mobile);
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

		if (result instanceof RestrictedException) {
			onRestricted(((RestrictedException)result).getMessage());
		} else if (result instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error",
					((Exception) result).getMessage(), "Close").show();
		} else
			onSuccess((ArrayList<?>) result);
	}

	public abstract void onSuccess(ArrayList<?> locations);
	public abstract void onRestricted(String msg);
}
