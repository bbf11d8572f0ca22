/*
 * Sends an emergency call with the session user id and a latitude and longitude in the background,
 * and hands the response text to onSuccess or shows any exception in a dialog.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

/**
 * parameters: latitude longitude
 */
public abstract class EmergencyTask extends Task
{
	public EmergencyTask(Context context, String title, String message,
			boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params)
	{
		Object output = null;
		try
		{
			Api api = new Api();
			Session s = new Session(mContext);
			String user_id = s.get("user_id");
			// String.valueOf accepts any type, so a Double 51.5 becomes "51.5" and a null becomes
			// "null".
			String lat = String.valueOf(params[0]);
			String lng = String.valueOf(params[1]);
			output = api.emergency(user_id, lat, lng);
		} catch (Exception ex) {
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
			// A null result passes the cast and reaches onSuccess as null.
			onSuccess((String) f);
		}
	}
	
	public abstract void onSuccess(String msg);
}
