/*
 * Creates a discussion on the backend from a CheckinModel, filling in the session's user id and
 * the device's local host address first. A null reply is turned into an exception, and any
 * exception is returned rather than thrown. onPostExecute then shows an error dialog or passes the
 * reply's string form to onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.CheckinModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class CreateDiscussionTask extends Task {

	public CreateDiscussionTask(Context context, String title, String text,
			boolean cancelable) {
		super(context, title, text, cancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		try {
			Session session = new Session(mContext);
			Api api = new Api();
			CheckinModel model = (CheckinModel) params[0];
			model.user_id = session.get("user_id");
			// An unresolvable host only logs the error and leaves the address as it was; the
			// request still goes out.
			try {
				model.ip_address = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			Object ret = api.createDiscussion(model);
			// Unlike the check-in task, a null reply here is a failure and ends in the error
			// dialog.
			if (null == ret)
				throw new Exception("Failed to create site");
			return ret;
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
