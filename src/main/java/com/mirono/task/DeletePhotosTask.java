/*
 * Deletes each photo id in a list in the background, one API call per id in list order, then calls
 * the parameterless onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class DeletePhotosTask extends Task
{
	public DeletePhotosTask(Context context, String title, String message, boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... objects)
	{
		Object output = null;
		try
		{
			ArrayList<String> pids = (ArrayList<String>) objects[0];
			
			Api api = new Api();
			// The first exception ends the loop: later ids are not sent, earlier calls are not
			// undone, the error goes to the dialog and onSuccess is skipped. An empty list sends
			// nothing and succeeds.
			for(String photo_id : pids) {
				api.deletePhoto(photo_id);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			output = ex;
		}
		return output;
	}
	
	protected void onPostExecute(Object f) 
	{
		super.onPostExecute(f);
		if(f != null && f instanceof Exception) {
			/* handle error here */
			InfoDialog.getInstance(mContext, "Error", ((Exception) f).getMessage(), "Close").show();
		}
		else {
			onSuccess();
		}
	}
	
	public abstract void onSuccess();
}
