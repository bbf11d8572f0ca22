/*
 * Loads the check-ins of the session user in the background and passes the list to onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetCheckinsTask extends Task
{
	public GetCheckinsTask(Context context, String title, String message,
			boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params)
	{
		try
		{
			Session s = new Session(mContext);
			Api client = new Api();
			return client.getCheckinsByUser(s.get("user_id"));
		} catch(Exception ex) {
			ex.printStackTrace();
			// Failures return null rather than the exception, so the dialog branch below is not
			// reached from here and onSuccess receives null.
			return null;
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
			onSuccess((ArrayList<?>)f);
		}
	}
	
	public abstract void onSuccess(ArrayList<?> checkins);
}
