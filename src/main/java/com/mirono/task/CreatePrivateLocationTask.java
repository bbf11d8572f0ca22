/*
 * Asks the API in the background to create a private location entry for the session user, given a
 * location id at index 0 and a user id to unhide at index 1, and reports the result string to
 * onSuccess. A null API result becomes an exception. That exception, or any other, is returned as
 * the result, and onPostExecute then shows its message in a dialog instead of calling onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class CreatePrivateLocationTask extends Task
{
	public CreatePrivateLocationTask(Context context, String title, String message, boolean isCancelable)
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
			Api api = new Api();
			String location_id = (String) objects[0];
			String user_id_to_unhide = (String) objects[1];
			output = api.createPrivateLocation(location_id, s.getUser().user_id, user_id_to_unhide);
			if(output == null) {
				throw new Exception("Failed to create private site");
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
			onSuccess(String.valueOf(f));
		}
	}
	
	public abstract void onSuccess(String location_id);
}
