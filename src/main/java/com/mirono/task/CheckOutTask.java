/*
 * Checks the user out of a check-in on the backend while keeping a local record of checkouts that
 * have not yet reached the server. Before each call the check-in id and note are written to a
 * shared preferences file, and they are removed only after the call returns, so a failed call
 * leaves the entry behind. processPendingCalls later replays every stored entry on its own thread
 * and deletes the ones that succeed. After a successful checkout the task also tells
 * SiteAlertActivity to reload and stops CheckOutService.
 */
package com.mirono.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;

import com.mirono.AppConstant;
import com.mirono.SiteAlertActivity;
import com.mirono.api.Api;
import com.mirono.helper.Task;
import com.mirono.service.CheckOutService;
import com.hs.view.InfoDialog;

import java.util.ArrayList;
import java.util.Map;

public abstract class CheckOutTask extends Task {
    /**
     * Name of the preferences file holding pending checkouts, keyed by check-in id with the note
     * as value; backgroundTask and processPendingCalls both read and write it.
     */
    private static final String PREF_NAME = "pending_check_out_entry";

    public CheckOutTask(Context context, String title, String text,
            boolean cancelable) {

        super(context, title, text, cancelable);
    }

    @Override
    protected Object backgroundTask(Object... params) {
        Object ret;
        try {
            String check_in_id = (String) params[0];
            String note = (String) params[1];
            SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
            // Stored before the network call so that, if checkOut throws, the entry survives for
            // processPendingCalls to retry.
            prefs.edit().putString(check_in_id, note).commit();
            Api api = new Api();
            ret = api.checkOut(check_in_id, note);
            // Reached only when checkOut returned normally, which is what marks the entry as
            // delivered.
            prefs.edit().remove(check_in_id).commit();
            // Any failure to send the reload message is ignored so it cannot turn a completed
            // checkout into an error.
            try {
                Message msg = new Message();
                msg.what = AppConstant.MSG_RELOAD;
                SiteAlertActivity.messenger.send(msg);
            } catch (Exception ex) {

            }
            // Now stop the CheckOut Service
            Intent checkoutService = new Intent(mContext,
                    CheckOutService.class);
            mContext.stopService(checkoutService);
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = ex;
        }
        return ret;
    }

    /**
     * Retries every stored checkout on a new thread and returns at once without waiting. Each
     * entry is tried on its own, so one failure does not stop the others, and a failed entry stays
     * stored for the next call.
     */
    public void processPendingCalls() {

        Thread th = new Thread() {
            @Override
            public void run() {

                try {
                    Api api = new Api();
                    ArrayList<String> keysToRemove = new ArrayList<String>();
                    SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
                    Map<String, ?> map = prefs.getAll();
                    for (Map.Entry<String, ?> entry : map.entrySet()) {
                        try {
                            String check_in_id = entry.getKey();
                            String note = (String) entry.getValue();
                            api.checkOut(check_in_id, note);
                            // Successful keys are collected and removed only after the loop, so
                            // the preferences are not edited while their snapshot is being walked.
                            keysToRemove.add(check_in_id);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    for (String key : keysToRemove) {
                        prefs.edit().remove(key).commit();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        th.start();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        try {
            // A NullPointerException from the background work ends silently, with no dialog and no
            // onSuccess call; other exceptions show their message, and a null result reaches
            // onSuccess as "null".
            if (result != null && result instanceof NullPointerException) {
                return;
            } else if (result != null && result instanceof Exception) {
                InfoDialog.getInstance(mContext, "Error",
                        ((Exception) result).getMessage(), "Close").show();
            } else {
                onSuccess(String.valueOf(result));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public abstract void onSuccess(String result);
}
