/*
 * Sends a member's billing update to the server, then refetches the member and the billing record
 * and stores both as JSON strings in the session. backgroundTask returns null on success or the
 * caught exception. onPostExecute turns that into an error dialog or a call to the subclass's
 * onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.UserModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class UpdateMemberBillingTask extends Task {
	
	public UpdateMemberBillingTask(Context context, String progressTitle, String progressMessage, boolean cancelable) {
		super(context, progressTitle, progressMessage, cancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;
		try {
			Session session = new Session(mContext);
			Api api = new Api();
			UserModel updatedUser = api.updateMemberBilling((UserModel) params[0]);
			// The user id is taken from the session, not from the server response, and both
			// refetches below use it, so it must be set first.
			updatedUser.user_id = session.get("user_id");

			session.put("user_json", api.getMember(updatedUser.user_id).json.toString());
			session.put("user_billing_json", api.getMemberBilling(updatedUser.user_id).json.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
			result = e;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		
		// A null result means every step above finished; any failure shows the exception's message
		// instead of calling onSuccess.
		if (result != null &&
			result instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error", ((Exception) result).getMessage(), "Close").show();
		} else {
			onSuccess();
		}
	}
	
	public abstract void onSuccess();
}
