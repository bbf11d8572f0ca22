/*
 * Re-reads a timeline entry from the server in the background, picking the lookup by the entry's
 * kind. The result is cast to TimelineModel and passed to onReloaded, or an error dialog is shown
 * if the lookup threw.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.model.TimelineModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

/**
 * Task used to reload timeline model
 */
public abstract class ReloadTimelineModelTask extends Task {

    public ReloadTimelineModelTask(Context context, String dialogTitle,
                                   String dialogMessage, boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o = null;
        try {
            TimelineModel timeline = (TimelineModel) args[0];
            Api api = new Api();
            // Alerts and tasks are re-read with getTask by task_id. Every other kind is re-read as
            // a discussion by check_in_id, so the id that the chosen branch needs must be set on
            // the passed model.
            if (timeline.isAlert() || timeline.isTask()) {
                o = api.getTask(timeline.task_id);
            } else {
                o = api.getDiscussion(timeline.check_in_id);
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
            if (dialog != null) {
                dialog.show();
            }

        } else {
            // Results from both getTask and getDiscussion are cast here, so whichever one ran must
            // return a TimelineModel or null.
            onReloaded((TimelineModel) o);
        }
    }

    /**
     * Will be called once timeline refreshed
     *
     * @param timeline timeline
     */
    public abstract void onReloaded(TimelineModel timeline);

}
