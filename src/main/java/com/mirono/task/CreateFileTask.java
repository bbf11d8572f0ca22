/*
 * Sends a create-file request in the background and hands the resulting id string to onSuccess.
 * backgroundTask takes the user id from Session and string arguments from positions 1 to 6, and
 * returns any exception as its result instead of throwing it. onPostExecute checks the type of
 * that result: an Exception's message is shown in an error dialog, and anything else goes through
 * String.valueOf, so a null result arrives as the text "null".
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

/**
 * get the file_id from the created object of onSuccess() and call FileUploadTask
 * @see FileUploadTask
 */
public abstract class CreateFileTask extends Task
{

	public CreateFileTask(Context context, String title, String message, boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... objects)
	{
		try
		{
			Session s = new Session(mContext);
			String user_id = s.getUser().user_id;
			String check_in_id = (String) objects[1];
			String check_in_comment_id = (String) objects[2];
			String location_id = (String) objects[3];
			String filename = (String) objects[4];
			String file_type = (String) objects[5];
			String title = (String) objects[6];

			
			Api api = new Api();
			// Exactly eight arguments select the revision call, with index 7 as the existing file
			// id; seven arguments create a new file.
			if(objects.length == 8) {
				String file_id = (String) objects[7];
				return api.createFileRevision(user_id, check_in_id, check_in_comment_id, location_id, filename, file_type, title, file_id);
			}
			
			return api.createFile(user_id, check_in_id, check_in_comment_id, location_id, filename, file_type, title);
		} catch(Exception ex) {
			ex.printStackTrace();
			return ex;
		}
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
	
	public abstract void onSuccess(String new_file_id);
}
