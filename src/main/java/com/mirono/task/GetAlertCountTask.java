/*
 * Fetches the number of unresolved alerts for the location id at index 0 in the background and
 * passes it to onSuccess as an int.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class GetAlertCountTask extends Task
{
	public GetAlertCountTask(Context context, String title, String message,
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
			return api.getCountForUnresolvedAlertsForLocation(location_id);
		} catch (Exception ex) {
			// Failures return null, and a null or non-Integer result triggers nothing, so the
			// caller gets no callback on error.
			ex.printStackTrace();
		} 
		return null;
	}
	
	protected void onPostExecute(Object f) 
	{
		super.onPostExecute(f);
		if(f instanceof Exception) {
			/* handle error here */
			InfoDialog.getInstance(mContext, "Error", ((Exception) f).getMessage(), "Close").show();
		}
		else
			if(f != null && f instanceof Integer) {
				onSuccess(((Integer)f).intValue());
			}
	}
	
	public abstract void onSuccess(int count);
}
