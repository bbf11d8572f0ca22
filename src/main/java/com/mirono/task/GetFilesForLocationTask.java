/*
 * Fetches the files for one location id through Api.getFilesForLocation. backgroundTask returns
 * the list or the caught exception. onPostExecute shows exceptions in an error dialog and hands
 * any other value, cast to ArrayList, to onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetFilesForLocationTask extends Task {

	public GetFilesForLocationTask(Context context, String title,
			String message, boolean isCancelable) {
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;

		try {
			String location_id = (String) params[0]; 

			Api api = new Api();

			result = api.getFilesForLocation(location_id);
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

		// The try also covers the cast and the subclass's onSuccess, so an exception thrown there
		// is printed instead of propagating out of onPostExecute.
		try {
			if (result instanceof Exception) {
				InfoDialog.getInstance(mContext, "Error",
						((Exception) result).getMessage(), "Close").show();
			} else {
				onSuccess((ArrayList<?>) result);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public abstract void onSuccess(ArrayList<?> files);
}
