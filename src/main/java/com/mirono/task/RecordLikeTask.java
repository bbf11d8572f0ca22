package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.LikeModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.io.EOFException;

/**
 * AsyncTask used to Record Likes / Dislikes.
 */
public abstract class RecordLikeTask extends Task {

    /**
     * Initialize the task object
     *
     * @param context Context
     */
    public RecordLikeTask(Context context) {
        // Creates the task with no dialog title or message and a non-cancellable dialog flag.
        this(context, null, null, false);
    }

    /**
     * Initialize the task object
     *
     * @param context           context
     * @param dialogTitle       title for the loading dialog
     * @param dialogMessage     message for the loading dialog
     * @param isDialogCancelable whether the loading dialog is cancellable
     */
    public RecordLikeTask(Context context, String dialogTitle, String dialogMessage,
                          boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o = null;
        try {
            Session s = new Session(mContext);
            Api api = new Api();
            LikeModel newLike = (LikeModel) args[0];
            // The like is stamped with the signed-in user's id, which overwrites any user_id
            // already set on the passed model.
            newLike.user_id = s.getUser().user_id;
            o = api.recordLike(newLike);
            // A null response is turned into an exception so that the caller sees an error.
            if (o == null) {
                throw new Exception("Failed to record like/dislike");
            }
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            o = e;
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
        } else if (o != null) {
            // The response is passed on as text through String.valueOf.
            onSuccess(String.valueOf(o));
        }
    }

    /**
     * Will be called once record like successfully
     *
     * @param msg the server's response
     */
    public abstract void onSuccess(String msg);

}
