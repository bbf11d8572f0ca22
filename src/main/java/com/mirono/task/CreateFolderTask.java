/*
 * Creates a folder under a location in the background and reports the new id through onSuccess.
 * backgroundTask expects the folder name at index 0 and the location id at index 1, and takes the
 * user id from Session. Any exception is returned as the result, and onPostExecute shows it in a
 * dialog. Any other result goes through String.valueOf, so null becomes "null".
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class CreateFolderTask extends Task
{
	public CreateFolderTask(Context context, String title, String message, boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... objects)
	{
		Object output = null;
		try
		{
			Session s = new Session(mContext);
			String user_id = s.getUser().user_id;
			String name = (String) objects[0];
			String location_id = (String) objects[1];
			
			Api api = new Api();
			output = api.createFolder(location_id, name, user_id);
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
	
	public abstract void onSuccess(String new_folder_id);
}
