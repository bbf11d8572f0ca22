/*
 * Loads the discussions of the location id at index 0 in the background and passes the list to
 * onSuccess, showing a dialog on failure.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetDiscussionsForLocationTask extends Task
{
	public GetDiscussionsForLocationTask(Context context, String title, String message, boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... objects)
	{
		Object output = null;
		try
		{
			String location_id = (String) objects[0];
			Api api = new Api();
			output = api.getDiscussionsForLocation(location_id);
		} catch(NullPointerException e) {
			// A NullPointerException is replaced, without printing, by an exception whose message
			// is the text "null", and that text is what the dialog shows.
			output = new Exception("null");
		} catch(Exception ex) {
			ex.printStackTrace();
			output = ex;
		}
		return output;
	}
	
	protected void onPostExecute(Object f) 
	{
		super.onPostExecute(f);
		if(f instanceof Exception) {
			/* handle error here */
			InfoDialog d = InfoDialog.getInstance(mContext, "Error", ((Exception) f).getMessage(), "Close");
			// The dialog is shown only when getInstance returns one.
			if(d != null)
				d.show();
		}
		else {
			onSuccess((ArrayList<?>) f);
		}
	}
	
	public abstract void onSuccess(ArrayList<?> discussions);
}
