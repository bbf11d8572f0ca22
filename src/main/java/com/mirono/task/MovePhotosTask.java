/*
 * Moves a list of photos into one folder on a background thread, then reports back on the UI
 * thread. backgroundTask returns null once every move call has returned, or returns the caught
 * exception. onPostExecute shows an error dialog for an exception and otherwise calls onSuccess.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

/**
 * Task used to move photos to other folders.
 */
public abstract class MovePhotosTask extends Task {

    public MovePhotosTask(Context context, String dialogTitle,
                          String dialogMessage, boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o = null;
        try {
            String folder_id = (String) args[0];
            String location_id = (String) args[1];
            // args must hold the folder id, the location id, then a list of photo ids. The first
            // failing move ends the loop, so photos moved before it stay moved and the rest are
            // never tried.
            ArrayList<String> pids = (ArrayList<String>) args[2];
            Api api = new Api();
            for (String pid : pids) {
                api.moveToFolder(folder_id, pid, location_id);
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
        // o is exception
        if (o != null && o instanceof Exception) {
            InfoDialog dialog = InfoDialog.getInstance(mContext, "Error",
                    ((Exception) o).getMessage(), "Close");
            dialog.show();
        } else {
            onSuccess();
        }
    }

    /**
     * Called once stuff completed successfully.
     */
    public abstract void onSuccess();
}
