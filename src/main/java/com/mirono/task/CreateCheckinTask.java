/*
 * Sends a check-in to the backend after filling in the session's user id and the device's local
 * host address. The CheckinModel comes in as the first parameter and the API's response object is
 * returned. An EOFException is dropped without any dialog or callback, other exceptions show an
 * error dialog, and any other result is cast to CheckinResponseModel for onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.CheckinModel;
import com.mirono.api.model.CheckinResponseModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class CreateCheckinTask extends Task {

	public CreateCheckinTask(Context context, String title, String text,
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
			// If the local host cannot be resolved the address is left as it was and the check-in
			// still goes ahead.
			try {
				model.ip_address = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			return api.createCheckIn(model);
		} catch (EOFException ex) {
			return ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Checked before the general Exception branch, because an EOFException is also an
		// Exception and would otherwise open the error dialog.
		if (result != null && result instanceof EOFException) {
			return;
		} else if (result != null && result instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error",
					((Exception) result).getMessage(), "Close").show();
		} else {
			onSuccess((CheckinResponseModel) result);
		}
	}

	public abstract void onSuccess(CheckinResponseModel response);
}
