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
            // The event is taken again from the fetched schedule's events; the passed event is
            // handed back only when the schedule no longer lists it.
            EventModel event = (EventModel) args[0];
            Api api = new Api();
            o = event;
            for (EventModel e : api.getLocationScheduleById(event.location_schedule_id).getEvents()) {
                if (event.location_schedule_id.equals(e.location_schedule_id)) o = e;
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
