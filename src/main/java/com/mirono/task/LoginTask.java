package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.UserModel;
import com.mirono.helper.Task;
import com.mirono.util.CALogger;
import com.hs.view.InfoDialog;

/**
 * AsyncTask used to Login.
 */
public abstract class LoginTask extends Task {

    /**
     * Initialize the task object
     *
     * @param context           context
     * @param dialogTitle       title for the loading dialog
     * @param dialogMessage     message for the loading dialog
     * @param isDialogCancelable whether the loading dialog is cancellable
     */
    public LoginTask(Context context, String dialogTitle, String dialogMessage,
                     boolean isDialogCancelable) {
        super(context, dialogTitle, dialogMessage, isDialogCancelable);
    }

    @Override
    protected Object backgroundTask(Object... args) {
        Object o = null;
        try {
            Api api = new Api();
            UserModel user = null;
            // Exactly two arguments mean email and password. Any other count treats args[0] as a
            // Facebook id.
            if (args.length == 2) {
                String email = (String) args[0];
                String password = (String) args[1];
                user = api.getMemberLogin(email, password);
                o = user;
            } else {
                String facebook_id = (String) args[0];
                // A failing Facebook lookup is caught here and returns null, so onPostExecute
                // calls onFacebookLoginFailed on the UI thread instead of showing an error.
                try {
                    user = api.getMemberByFacebook(facebook_id);
                    o = user;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

            }

            // o == null is tested first, so user.error is read only when a user was returned.
            if (o == null || user.error != null) throw new Exception("Login failed!");

            Session s = new Session(mContext);
            // The video-play preference is read before clear() and written back afterwards, so it
            // survives a change of user. Everything else in the session is wiped.
            String ask_to_play_video = s.get("ask_for_video_play");
            s.clear();
            s.put("ask_for_video_play", ask_to_play_video);
            s.put("user_id", user.user_id);
            s.put("user_json", user.json.toString());

            CALogger.getInstance(mContext).print("logged in = " + user.user_id);

            // The billing fetch runs on its own thread and is not waited for, so onLogin can fire
            // before user_billing_json is stored. A failure there is only logged.
            final String current_user_id = user.user_id;
            Thread th = new Thread() {
                public void run() {
                    try {
                        UserModel billing = api.getMemberBilling(current_user_id);
                        s.put("user_billing_json", billing.json.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            th.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure reaches the UI as the same "Login failed!" message, whatever its
            // cause.
            o = new Exception("Login failed!");
        }
        return o;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (o == null) {
            onFacebookLoginFailed();
        } else if (o instanceof Exception) {
            // o is exception
            InfoDialog dialog = InfoDialog.getInstance(mContext, "Error",
                    ((Exception) o).getMessage(), "Close");
            dialog.show();
        } else {
            onLogin((UserModel) o);
        }
    }

    /**
     * Will be called once login success from the server.
     *
     * @param u user obj
     */
    public abstract void onLogin(UserModel u);

    /**
     * Will be called if facebook login failed.
     */
    public abstract void onFacebookLoginFailed();
}
