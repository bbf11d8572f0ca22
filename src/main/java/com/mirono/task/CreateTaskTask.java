/*
 * Creates a timeline task from a TimelineModel in the background and passes the returned id string
 * to onSuccess. The model's created_by field is set to the session user id before the call, which
 * changes the caller's model object itself. A null result is raised as an exception and, like any
 * other failure, returned for onPostExecute to show in an error dialog.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.TimelineModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class CreateTaskTask extends Task
{
	public CreateTaskTask(Context context, String title, String message, boolean isCancelable)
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
			TimelineModel task = (TimelineModel) objects[0];
			task.created_by = s.get("user_id");

			// create
			output = api.createTask(task);
			if(output == null) {
				throw new Exception("Failed to create site");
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
	
	public abstract void onSuccess(String new_task_id);
}
