package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.exception.RestrictedException;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

/**
 * AsyncTask used to GetTimelinesTask
 */
public abstract class GetTimelinesTask extends Task {

    /**
     * Initialize the task object
     *
     * @param context           context
     * @param dialogTitle       title for the loading dialog
     * @param dialogMessage     message for the loading dialog
     * @param isDialogCancelable whether the loading dialog is cancellable
     */
    public GetTimelinesTask(Context context, String dialogTitle, String dialogMessage,
                            boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o = null;
        try {
            Session s = new Session(mContext);
            Api api = new Api();
            // The argument count picks the source. No arguments loads the signed-in user's
            // timeline, using the id stored in the session. One argument loads the timeline of
            // that location id. Two or more arguments leave o null.
            if (args == null || args.length == 0) {
                // timelines for this user
                String user_id = s.get("user_id");
                o = api.getTimelineByUser(user_id);
            } else if (args.length == 1) {
                String location_id = (String) args[0];
                o = api.getTimelineForLocation(location_id);
            }
        } catch (RestrictedException e) {
            o = e;
        } catch (Exception e) {
            e.printStackTrace();
            o = e;
        }
        return o;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // This is checked first so a restricted result reaches onRestricted and not the generic
        // error dialog below.
        if (o instanceof RestrictedException) {
            // RestrictedException
            onRestricted(((RestrictedException) o).getMessage());
        } else if (o instanceof Exception) {
            // o is exception
            InfoDialog dialog = InfoDialog.getInstance(mContext, "Error", ((Exception) o)
                    .getMessage(), "Close");
            dialog.show();
        } else {
            onSuccess((ArrayList<?>) o);
        }
    }

    /**
     * Will be called once getting timelines from the response
     *
     * @param timelines Timelines List
     */
    public abstract void onSuccess(ArrayList<?> timelines);

    /**
     * Will be called once getting RestrictedException
     *
     * @param message exception message
     */
    public abstract void onRestricted(String message);
}
