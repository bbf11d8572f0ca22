package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;

import java.util.ArrayList;

/**
 * AsyncTask used to InviteMemberFBToLocationTask
 */
public abstract class InviteMemberFBToLocationTask extends Task {

    /**
     * Initialize the task object
     *
     * @param context           context
     * @param dialogTitle       title for the loading dialog
     * @param dialogMessage     message for the loading dialog
     * @param isDialogCancelable whether the loading dialog is cancellable
     */
    public InviteMemberFBToLocationTask(Context context, String dialogTitle, String dialogMessage,
                                        boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        // o stays null when every invite succeeds. Any failure replaces it with the exception.
        Object o;
        try {
            Session s = new Session(mContext);
            Api api = new Api();
            String user_id = s.get("user_id");
            String location_id = (String) args[0];
            // args[0] is the location id, and null selects a network invite. args[1] is the list
            // of Facebook ids. Invites go out one at a time, and the first failure stops the rest.
            ArrayList<String> fbIdList = (ArrayList<String>) args[1];
            o = null;
            String network_id = "";

            if (location_id == null) {
                // invite to network
                for (String fb_id : fbIdList) {
                    // For network invites the current user id is passed in two positions.
                    api.inviteMemberFBToNetwork(user_id, fb_id, user_id);
                }
            } else {
                // invite to location
                for (String fb_id : fbIdList) {
                    api.inviteMemberFBToLocation(user_id, fb_id, location_id, network_id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            o = e;
        }
        return o;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // onSuccess always runs with null, whatever backgroundTask returned, so this task never
        // shows an error dialog.
        onSuccess(null);
    }

    /**
     * Will be called once the task has finished
     *
     * @param msg always null
     */
    public abstract void onSuccess(String msg);

}
