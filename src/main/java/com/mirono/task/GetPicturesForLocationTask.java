/*
 * Fetches the pictures for one location through Api.getPicturesForLocation. backgroundTask returns
 * the list or the caught exception. onPostExecute shows an exception's message in an error dialog
 * and casts other values to ArrayList for onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetPicturesForLocationTask extends Task {
	public GetPicturesForLocationTask(Context context, String title, String message,
			boolean isCancelable) {
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;

		try {
			// params[0] is the location id; a bad argument throws inside the try and ends in the
			// dialog.
			String location_id = (String) params[0]; 

			Api api = new Api();

			result = api.getPicturesForLocation(location_id);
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

	public abstract void onSuccess(ArrayList<?> pictures);
}
