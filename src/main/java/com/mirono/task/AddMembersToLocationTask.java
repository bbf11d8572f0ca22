/*
 * Adds a list of members to one location on the backend, one API call per member, with the
 * signed-in user recorded as the one who added them. Parameters are the location id followed by an
 * ArrayList of member ids. The first failing call stops the loop, and its exception is returned
 * and shown in an error dialog; otherwise onSuccess receives "done".
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public abstract class AddMembersToLocationTask extends
        Task {

    public AddMembersToLocationTask(Context context, String title, String text,
            boolean cancelable) {
        super(context, title, text, cancelable);
    }

    @Override
    protected Object backgroundTask(Object... params) {
        try {
            String location_id = (String) params[0];
            ArrayList<String> members = (ArrayList<String>) params[1];
            Session session = new Session(mContext);
            Api api = new Api();
            String added_by = session.getUser().user_id;
            // Members are added one at a time; if one call throws, the members before it stay
            // added and the rest are not attempted.
            for (String member_id : members) {
                api.addMemberToLocation(member_id, location_id, added_by);
            }
            // An empty member list skips the loop and still reports "done".
            return "done";
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Any returned exception, including one from a bad cast of the parameters, ends in the
        // error dialog instead of onSuccess.
        if (result != null && result instanceof Exception) {
            InfoDialog.getInstance(mContext, "Error",
                    ((Exception) result).getMessage(), "Close").show();
        } else {
            onSuccess(String.valueOf(result));
        }
    }

    public abstract void onSuccess(String result);
}
