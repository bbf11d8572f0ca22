package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.model.UserModel;
import com.mirono.helper.Task;

import java.util.ArrayList;

/**
 * AsyncTask used to TagLocationSchedule
 */
public abstract class TagLocationScheduleTask extends Task {

    /**
     * Initialize the task object
     *
     * @param context           context
     * @param dialogTitle       title for the loading dialog
     * @param dialogMessage     message for the loading dialog
     * @param isDialogCancelable whether the loading dialog is cancellable
     */
    public TagLocationScheduleTask(Context context, String dialogTitle, String dialogMessage,
                                   boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o;
        try {
            Api api = new Api();
            String location_schedule_id = (String) args[0];
            // args[0] is the schedule id and args[1] a list of UserModel.
            ArrayList<UserModel> members = (ArrayList<UserModel>) args[1];
            for (UserModel u : members) {
                // Each member is tried on its own. A failing call is logged and the loop moves on,
                // so one failure does not block the rest.
                try {
                    api.tagLocationSchedule(u.user_id, location_schedule_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The result is null unless reading the arguments fails, because per-member errors
            // never reach the outer catch.
            o = null;
        } catch (Exception e) {
            o = e;
            e.printStackTrace();
        }
        return o;
    }

    public abstract void onSuccess(String s);

}
