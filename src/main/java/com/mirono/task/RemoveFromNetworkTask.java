package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

/**
 * AsyncTask used to RemoveFromNetworkTask.
 */
public abstract class RemoveFromNetworkTask extends Task {

    /**
     * Initialize the task object
     *
     * @param context           context
     * @param dialogTitle       title for the loading dialog
     * @param dialogMessage     message for the loading dialog
     * @param isDialogCancelable whether the loading dialog is cancellable
     */
    public RemoveFromNetworkTask(Context context, String dialogTitle, String dialogMessage,
                                 boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o = null;
        try {
            Session s = new Session(mContext);
            Api api = new Api();
            // args[0] is the friend's id. The signed-in user's id comes from the session.
            String friend_id = (String) args[0];
            String user_id = s.get("user_id");
            o = api.removeFromNetwork(user_id, friend_id);

            // A null response becomes an exception, so onSuccess only ever receives a non-null
            // response.
            if (o == null) throw new Exception("Failed to remove from site");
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
        } else {
            // String.valueOf turns the API response into the id string passed to onSuccess.
            onSuccess(String.valueOf(o));
        }
    }

    /**
     * Will be called once data updated successfully
     *
     * @param response the server's response
     */
    public abstract void onSuccess(String response);

}
