/*
 * Fetches fresh data for a file by its id in the background. The result goes to onReloaded, or an
 * error dialog is shown if the fetch threw.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.model.FileModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

/**
 * Task used to reload file model
 */
public abstract class ReloadFileModelTask extends Task {

    public ReloadFileModelTask(Context context, String dialogTitle,
                               String dialogMessage, boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o = null;
        try {
            FileModel file = (FileModel) args[0];
            Api api = new Api();
            // Only file_id is read from the passed model. The returned object, not the passed one,
            // is what reaches onReloaded.
            o = api.getFile(file.file_id);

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
            // The dialog is shown only when getInstance returned one. Either way, the error is not
            // passed on to the subclass.
            if (dialog != null) {
                dialog.show();
            }

        } else {
            onReloaded((FileModel) o);
        }
    }

    /**
     * Will be called once file refreshed
     *
     * @param refreshed file, will contain new updated data for file.
     */
    public abstract void onReloaded(FileModel refreshed);

}
