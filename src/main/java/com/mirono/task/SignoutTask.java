package com.mirono.task;

import android.content.Context;
import android.content.Intent;

import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.mirono.service.NearByService;
import com.hs.view.InfoDialog;

import java.io.File;

/**
 * AsyncTask used to Signout.
 */
public abstract class SignoutTask extends Task {

    /**
     * Initialize the task object
     *
     * @param context           context
     * @param dialogTitle       title for the loading dialog
     * @param dialogMessage     message for the loading dialog
     * @param isDialogCancelable whether the loading dialog is cancellable
     */
    public SignoutTask(Context context, String dialogTitle, String dialogMessage,
                       boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o = null;
        try {
            Session s = new Session(mContext);
            // Clears all session data, including ask_for_video_play, which LoginTask keeps across
            // logins.
            s.clear();
            // The cached locations.json in the app's private files directory is deleted as well.
            // The delete is skipped when the file does not exist.
            File file = new File(mContext.getFilesDir(), "locations.json");
            if (file.exists()) file.delete();

            Intent intent = new Intent(mContext, NearByService.class);
            // NearByService is stopped only after the session and the cached file are gone.
            mContext.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            o = new Exception("Login failed!");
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
            // onSuccess is reached whenever nothing threw, because backgroundTask returns null on
            // success.
            onSuccess();
        }
    }

    /**
     * Will be called once sign-out has completed.
     */
    public abstract void onSuccess();

}
