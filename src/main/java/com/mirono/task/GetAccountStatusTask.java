/*
 * Fetches the account status for the session user in the background and passes it to
 * onReceivedStatus.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.AccountStatusModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class GetAccountStatusTask extends Task
{
	public GetAccountStatusTask(Context context, String title, String message,
			boolean isCancelable)
	{
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params)
	{
		try
		{
			Session session = new Session(mContext);
			Api api = new Api();
			AccountStatusModel accountStatus = api.getAccountStatus(
					session.get("user_id"));
			return accountStatus;
		} catch (Exception e) {
			// Exceptions are only printed and null is returned, so on failure neither
			// onReceivedStatus nor the error dialog is reached.
			e.printStackTrace();
		} 
		return null;
	}
	
	protected void onPostExecute(Object f) 
	{
		super.onPostExecute(f);
		if(f instanceof AccountStatusModel) {
			AccountStatusModel accountStatus = (AccountStatusModel) f;
			onReceivedStatus(accountStatus);
		}
		else if(f instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error", ((Exception) f).getMessage(), "Close").show();
		}
	}
	
	public abstract void onReceivedStatus(AccountStatusModel accountStatus);
}
