package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

/**
 * AsyncTask used to GetSubscriptions
 */
public abstract class GetSubscriptionsTask extends Task {

    /**
     * Initialize the task object
     *
     * @param context           context
     * @param dialogTitle       title for the loading dialog
     * @param dialogMessage     message for the loading dialog
     * @param isDialogCancelable whether the loading dialog is cancellable
     */
    public GetSubscriptionsTask(Context context, String dialogTitle, String dialogMessage,
                                boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        // The result carries either the product list or the exception that was thrown, so
        // onPostExecute can tell success from failure by type alone.
        Object o = null;
        try {

            Api api = new Api();
            // This needs a signed-in session. If no user is stored, the call fails here and is
            // reported through the error dialog like any API failure.
            Session s = new Session(mContext);
            o = api.getProducts(s.getUser().user_id);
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
        if (o instanceof Exception) {
            InfoDialog dialog = InfoDialog.getInstance(mContext, "Error",
                    ((Exception) o).getMessage(), "Close");
            dialog.show();
        } else {
            // Any result that is not an Exception is cast to ArrayList, including null.
            onSuccess((ArrayList<?>) o);
        }
    }

    /**
     * Will be called once getting subscriptions from the response
     *
     * @param subscriptions subscriptions list
     */
    public abstract void onSuccess(ArrayList<?> subscriptions);

}
