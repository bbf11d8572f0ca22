/*
 * Loads comments in the background for a kind of item and its id, passing the list to onSuccess or
 * showing an exception in a dialog.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetCommentsTask extends Task
{
	public GetCommentsTask(Context context, String title, String message, boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... objects)
	{
		Object output = null;
		try
		{
			// The first argument may be any object, since String.valueOf converts it; an Integer 3
			// becomes "3". The second must be a String, or the cast throws and the exception is
			// shown.
			String forWhat = String.valueOf(objects[0]);
			String id = (String) objects[1];
			Api api = new Api();
			output = api.getCommentsFor(forWhat, id);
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
			InfoDialog.getInstance(mContext, "Error", ((Exception) f).getMessage(), "Close").show();
		}
		else {
			onSuccess((ArrayList<?>) f);
		}
	}
	
	public abstract void onSuccess(ArrayList<?> comments);
}
