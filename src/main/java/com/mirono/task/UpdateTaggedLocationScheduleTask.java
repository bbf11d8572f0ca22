/*
 * Pushes a list of tagged members to the server for one location schedule. A failure is caught and
 * returned as the result; success returns null.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.model.UserModel;
import com.mirono.helper.Task;

import java.util.ArrayList;

public abstract class UpdateTaggedLocationScheduleTask extends Task {
	
	public UpdateTaggedLocationScheduleTask(Context context, String progressTitle, String progressMessage, boolean cancelable) {
		super(context, progressTitle, progressMessage, cancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;
		try {
			Api api = new Api();
			// Parameter order is fixed: the schedule id string first, then the member list; a
			// wrong type fails the cast and is returned as the exception.
			String location_schedule_id = (String) params[0];
			@SuppressWarnings("unchecked")
			ArrayList<UserModel> members = (ArrayList<UserModel>) params[1];
			api.updateTaggedLocationSchedule(members, location_schedule_id);
		} catch (Exception e) {
			e.printStackTrace();
			result = e;
		}
		return result;
	}

	public abstract void onSuccess(String result);

}
