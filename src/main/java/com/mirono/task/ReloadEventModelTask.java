package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.model.EventModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

/**
 * Task used to reload event model
 */
public abstract class ReloadEventModelTask extends Task {

    public ReloadEventModelTask(Context context, String dialogTitle,
                                String dialogMessage, boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o = null;
        try {
            // o is set to the passed event before the schedule call. On success the same
            // EventModel instance is handed back, and only an exception from the call changes the
            // result.
            EventModel event = (EventModel) args[0];
            Api api = new Api();
            o = event;
            api.getLocationScheduleById(event.location_schedule_id);

        } catch (Exception e) {
            e.printStackTrace();
            o = e;
        }
        return o;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (o instanceof Exception) {
            InfoDialog dialog = InfoDialog.getInstance(mContext, "Error",
                    ((Exception) o).getMessage(), "Close");
            // The dialog is shown only when getInstance returned one.
            if (dialog != null) {
                dialog.show();
            }

        } else {
            onReloaded((EventModel) o);
        }
    }

    /**
     * Will be called once event reloaded
     *
     * @param event event
     */
    public abstract void onReloaded(EventModel event);

}
