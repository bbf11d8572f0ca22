/*
 * Re-reads a picture from the server by its photo id in the background. The fresh model goes to
 * onReloaded, or an error dialog with the exception's message is shown if anything threw.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.model.PictureModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

/**
 * Task used to reload photo model
 */
public abstract class ReloadPictureModelTask extends Task {

    public ReloadPictureModelTask(Context context, String dialogTitle,
                                  String dialogMessage, boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o = null;
        try {
            PictureModel picture = (PictureModel) args[0];
            // Only photo_id is needed from the passed picture. A null args[0] throws here and ends
            // up as the error dialog instead of a crash.
            String photo_id = picture.photo_id;
            Api api = new Api();
            o = api.getPicture(photo_id);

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
            // Whatever getPicture returned is cast and passed on, so a null result reaches
            // onReloaded as null.
            onReloaded((PictureModel) o);
        }
    }

    /**
     * Will be called once picture refreshed
     *
     * @param refreshed picture, will contain new updated data for picture.
     */
    public abstract void onReloaded(PictureModel refreshed);

}
