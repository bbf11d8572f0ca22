/*
 * Calls makeFolderHidden for the folder id given at index 0 in the background, then passes
 * String.valueOf of the API result to onSuccess. Any exception is returned as the result and shown
 * in an error dialog by onPostExecute. A null API result reaches onSuccess as the text "null".
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class DeleteFolderTask extends Task
{
	public DeleteFolderTask(Context context, String title, String message, boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... objects)
	{
		Object output = null;
		try
		{
			String folder_id = (String) objects[0];
			
			Api api = new Api();
			output = api.makeFolderHidden(folder_id);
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
			onSuccess(String.valueOf(f));
		}
	}
	
	public abstract void onSuccess(String result);
}
