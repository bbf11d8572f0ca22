package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

/**
 * AsyncTask used to SearchUsers
 */
public abstract class SearchUsersTask extends Task {

    /**
     * Initialize the task object
     *
     * @param context           context
     * @param dialogTitle       title for the loading dialog
     * @param dialogMessage     message for the loading dialog
     * @param isDialogCancelable whether the loading dialog is cancellable
     */
    public SearchUsersTask(Context context, String dialogTitle, String dialogMessage,
                           boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o = null;
        try {
            // args[0] must be the search text as a String. A missing argument or a wrong type
            // throws here and ends up in the error dialog.
            String search_string = (String) args[0];
            Api api = new Api();
            o = api.searchUsers(search_string);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is returned instead of null so that onPostExecute can show its
            // message.
            o = e;
        }
        return o;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // o is exception
        if (o instanceof Exception) {
            InfoDialog dialog = InfoDialog.getInstance(mContext, "Error",
                    ((Exception) o).getMessage(), "Close");
            dialog.show();
        } else {
            // Every result that is not an exception, including null, is passed straight to
            // onSuccess as a list.
            onSuccess((ArrayList<?>) o);
        }
    }

    /**
     * Will be called once getting search results from the response
     */
    public abstract void onSuccess(ArrayList<?> users);

}
