/*
 * Creates a new member account or updates an existing one, chosen by how many parameters are
 * passed, and stores the resulting user data in the session. Creation saves the new user id and a
 * flag to ask about video play; updating also refetches the member and billing records into the
 * session as JSON. Errors are returned instead of thrown, so onPostExecute either shows the
 * message in a dialog or calls the argument-free onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.UserModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.io.EOFException;

public abstract class CreateAccountTask extends Task {

	public CreateAccountTask(Context context, String title, String text,
			boolean cancelable) {
		super(context, title, text, cancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		try {
			Session session = new Session(mContext);
			Api api = new Api();
			// One parameter means a new member; any other count, such as a model plus a marker,
			// takes the update path.
			if (params.length == 1) {// new member
				UserModel user = api.createMember((UserModel) params[0]);

				if (null == user)
					throw new Exception("Failed to create account");
				// A user with no id is an error; the message is taken from Response first, then
				// error, and otherwise a generic text.
				if (null == user.user_id)
					if (null != user.Response)
						throw new Exception(user.Response);
					else if (null != user.error)
						throw new Exception(user.error);
					else
						throw new Exception("Failed to create account");
				session.put("user_id", user.user_id);
				session.put("ask_for_video_play", "true");
			} else {
				UserModel user = api.updateMember((UserModel) params[0]);
				// The id kept in the session replaces whatever id came back from the update, so
				// the refetches below use the stored user.
				user.user_id = session.get("user_id");
				session.put("user_id", user.user_id);
				// The member and billing refetches each catch their own errors, so a failure in
				// either one still lets the update report success.
				try {
					UserModel memberObj = api.getMember(user.user_id);
					session.put("user_json", memberObj.json.toString());
					this.onMemberUpdated(memberObj);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					UserModel billingObj = api.getMemberBilling(user.user_id);
					session.put("user_billing_json", billingObj.json
							.toString());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		} catch (EOFException ex) {
			ex.printStackTrace();
			return null;
		} catch (Exception th) {
			th.printStackTrace();
			return th;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (result != null && result instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error",
					((Exception) result).getMessage(), "Close").show();
		} else {
			onSuccess();
		}
	}

	/**
	 * Hook called from the update path with the freshly fetched member; the default does nothing,
	 * and subclasses override it to react to the new data.
	 */
	public void onMemberUpdated(UserModel model) {

	}

	public abstract void onSuccess();

}
