package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;

/**
 * AsyncTask used to InviteMemberToLocationTask
 */
public abstract class InviteMemberToLocationTask extends Task {

    /**
     * Initialize the task object
     *
     * @param context           context
     * @param dialogTitle       title for the loading dialog
     * @param dialogMessage     message for the loading dialog
     * @param isDialogCancelable whether the loading dialog is cancellable
     */
    public InviteMemberToLocationTask(Context context, String dialogTitle, String dialogMessage,
                                      boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        // Sends one invite on behalf of the signed-in user. args are the email and then the
        // location id.
        Object o = null;
        try {
            Session s = new Session(mContext);
            Api api = new Api();
            String user_id = s.get("user_id");
            // String.valueOf accepts any argument type for the email and turns null into "null".
            // args[1], by contrast, must already be a String.
            String email = String.valueOf(args[0]);
            String location_id = (String) args[1];
            o = api.inviteMemberToLocation(user_id, email, location_id);

        } catch (Exception e) {
            e.printStackTrace();
            o = e;
        }
        return o;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }

    /**
     * Will be called once the member is invited
     *
     * @param msg response message
     */
    public abstract void onSuccess(String msg);

}
