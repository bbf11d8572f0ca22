/*
 * Loads alerts in the background and passes the list to onSuccess, or shows an exception's message
 * in a dialog.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class GetAlertsTask extends Task
{
	public GetAlertsTask(Context context, String title, String message, boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... objects)
	{
		try
		{
			Api api = new Api();
			// With no arguments it fetches alerts for the session user. Otherwise the first
			// argument is taken as a location id, and only that location's alerts are fetched.
			if(objects == null || objects.length == 0) {
				Session s = new Session(mContext);
				String user_id = s.get("user_id");
				return api.getAlerts(user_id);
			}
			else {
				String location_id = (String) objects[0];
				return api.getAlertsForLocation(location_id);
			}
				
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
			onSuccess((ArrayList<?>)f);
		}
	}
	
	public abstract void onSuccess(ArrayList<?> alerts);
}
