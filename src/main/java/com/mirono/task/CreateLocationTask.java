/*
 * Creates or updates a location model in the background and reports the result string to
 * onSuccess. Before the call, the model is stamped with the session user id, and the argument
 * count picks the call: one argument creates, two update. A null API result becomes an exception,
 * which is returned like any other failure so that onPostExecute shows a dialog instead of calling
 * onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.LocationModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class CreateLocationTask extends Task
{
	public CreateLocationTask(Context context, String title, String message, boolean isCancelable)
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

			LocationModel loc = (LocationModel) objects[0];
			loc.created_by_user = s.get("user_id");
			
			// create
			if(objects.length == 1) {
				// A private location takes the private-creation call only when both user_id and
				// added_by are set; otherwise the general create is used.
				if(loc.isPrivate() && loc.user_id != null && loc.added_by != null) {
					output = api.createNewPrivateLocation(loc);
				} else {
					output = api.createLocation(loc);
				}
			}
			else //update
				if(objects.length == 2) {
					output = api.updateLocation(loc);
				}
			// With three or more arguments, neither branch runs, output stays null and this
			// throws.
			if(output == null) {
				throw new Exception("Failed to create site");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			output =  ex;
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
