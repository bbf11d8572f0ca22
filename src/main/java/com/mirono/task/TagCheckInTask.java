package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.model.UserModel;
import com.mirono.helper.Task;

import java.util.ArrayList;

/**
 * AsyncTask used to TagCheckInTask
 */
public abstract class TagCheckInTask extends Task {

    /**
     * Initialize the task object
     *
     * @param context           context
     * @param dialogTitle       title for the loading dialog
     * @param dialogMessage     message for the loading dialog
     * @param isDialogCancelable whether the loading dialog is cancellable
     */
    public TagCheckInTask(Context context, String dialogTitle, String dialogMessage,
                          boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o;
        try {
            Api api = new Api();
            String check_in_id = (String) args[0];
            // args[1] must be a list of UserModel. Each member left ticked is tagged with a
            // separate call.
            ArrayList<UserModel> members = (ArrayList<UserModel>) args[1];
            for (UserModel u : members) {
                // The first failing call stops the loop. Members tagged before it stay tagged.
                if (u.getIsTaggedMember())
                    api.tagCheckIn(u.user_id, check_in_id);
            }
            // The result is null on success and the exception otherwise.
            o = null;
        } catch (Exception e) {
            o = e;
            e.printStackTrace();
        }
        return o;
    }

    public abstract void onSuccess(String s);

}
