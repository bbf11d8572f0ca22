package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

/**
 * AsyncTask used to rename a folder.
 */
public abstract class RenameFolderTask extends Task {

    /**
     * Initialize the task object
     *
     * @param context           context
     * @param dialogTitle       title for the loading dialog
     * @param dialogMessage     message for the loading dialog
     * @param isDialogCancelable whether the loading dialog is cancellable
     */
    public RenameFolderTask(Context context, String dialogTitle,
                            String dialogMessage, boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o = null;
        try {
            // args must be the folder id and then the new name.
            String folder_id = (String) args[0];
            String name = (String) args[1];
            Api api = new Api();
            o = api.updateFolder(folder_id, name);

        } catch (Exception e) {
            // The result stays the raw API response. Unlike the removal tasks, a null response is
            // not treated as failure.
            o = e;
            e.printStackTrace();
        }
        return o;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        if (o != null && o instanceof Exception) {
            // o is exception
            InfoDialog dialog = InfoDialog.getInstance(mContext, "Error",
                    ((Exception) o).getMessage(), "Close");
            dialog.show();
        } else {
            // A null response reaches onSuccess as the four-letter string "null", because
            // String.valueOf(Object) renders null that way.
            onSuccess(String.valueOf(o));
        }
    }

    /**
     * Will be called once the folder is renamed.
     *
     * @param name - response of the update
     */
    public abstract void onSuccess(String name);

}
