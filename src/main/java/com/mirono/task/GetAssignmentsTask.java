/*
 * Loads the task list for the location id at index 0 in the background and passes it to onSuccess.
 * An exception is returned as the result and shown in an error dialog instead.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetAssignmentsTask extends Task
{
	public GetAssignmentsTask(Context context, String title, String message,
			boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params)
	{
		try
		{
			String location_id = (String) params[0];
			Api api = new Api();
			return api.getTasksforLocation(location_id);
		} catch(Exception ex) {
			ex.printStackTrace();
			return ex;
		}
	}
	
	protected void onPostExecute(Object f) 
	{
		super.onPostExecute(f);
		if(f instanceof Exception) {
			/* handle error here */
			InfoDialog.getInstance(mContext, "Error", ((Exception) f).getMessage(), "Close").show();
		}
		else {
			// The result is cast without a null check, so a null from the API reaches onSuccess as
			// null.
			onSuccess((ArrayList<?>)f);
		}
	}
	
	public abstract void onSuccess(ArrayList<?> tasks);
}
