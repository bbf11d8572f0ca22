/*
 * Looks up the latest check-in for the session's user at the location passed as params[0], using
 * Api.getLatestCheckInForUserAndLocation. A failure is printed and turned into null rather than
 * being returned. As a result onPostExecute's exception branch is never reached from
 * backgroundTask, and onSuccess gets either a CheckinModel or null.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.CheckinModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class GetLatestCheckInForUserAndLocationTask extends Task {

	public GetLatestCheckInForUserAndLocationTask(Context context, String title, String message,
			boolean isCancelable) {
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;

		try {
			Session session = new Session(mContext);

			Api api = new Api();
			String location_id = (String) params[0]; 
			result = api.getLatestCheckInForUserAndLocation(session.get("user_id"), location_id);
		} catch (Exception ex) {
			ex.printStackTrace();

			// Errors end up here as well, so onSuccess must treat a null check-in as a possible
			// failure.
			result = null;
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		if (result instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error",
					((Exception) result).getMessage(), "Close").show();
		} else
			onSuccess((CheckinModel) result);
	}

	public abstract void onSuccess(CheckinModel checkIn);
}
