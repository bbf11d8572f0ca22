/*
 * Fetches the photos in a folder of a location through Api.getPhotosForFolder. This task shows no
 * dialog: a returned exception calls onError, and every other value, null included, is cast to
 * ArrayList for onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;

import java.util.ArrayList;

public abstract class GetPhotosForFolderTask extends Task {

	public GetPhotosForFolderTask(Context context, String title, String message,
			boolean isCancelable) {
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;

		try {
			String location_id = (String) params[0]; 
			// params[1] is the folder id. With fewer than two params this throws inside the try,
			// and the failure goes to onError.
			String folder_id = (String) params[1]; 

			Api api = new Api();

			result = api.getPhotosForFolder(location_id, folder_id);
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
		if (result != null && result instanceof Exception)
			onError();
		else
			onSuccess((ArrayList<?>) result);
	}

	public abstract void onSuccess(ArrayList<?> photos);
	public abstract void onError();
}
