/*
 * Saves a location schedule event on the backend for the signed-in user, creating it or updating
 * it depending on whether it already has a schedule id. A null reply from either call is turned
 * into an exception, and any exception is returned rather than thrown. onPostExecute then shows an
 * error dialog or passes the reply's string form to onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.EventModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

public abstract class CreateEventTask extends Task {

	public CreateEventTask(Context context, String title, String text,
			boolean cancelable) {
		super(context, title, text, cancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		try {
			Session session = new Session(mContext);
			Api api = new Api();
			EventModel event = (EventModel) params[0];

			event.user_id = session.getUser().user_id;
			Object model = null;
			// A null location_schedule_id means the event has never been saved, so it is created;
			// any id, even an empty string, leads to an update.
			if (null == event.location_schedule_id)
				model = api.createLocationSchedule(event);
			else
				model = api.updateLocationSchedule(event);
			// The same null check covers both create and update, so a failed update also shows
			// this message.
			if (null == model)
				throw new Exception("Failed to create site");
			return model;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (result != null && result instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error",
					((Exception) result).getMessage(), "Close").show();
		} else {
			onSuccess(String.valueOf(result));
		}
	}

	public abstract void onSuccess(String result);
}
