/*
 * Base for AsyncTasks that may show a progress dialog while subclass work runs. onPreExecute shows
 * the dialog only when a title was given. doInBackground runs backgroundTask on an extra thread
 * and waits for it, so an exception there becomes the result handed to onPostExecute, which
 * dismisses the dialog. kill() cancels the task, dismisses the dialog and interrupts the extra
 * thread.
 */
package com.mirono.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public abstract class Task extends AsyncTask<Object, Object, Object> {

    private String mTitle;
    private String mMessage;
    private boolean mCancellable;
    private ProgressDialog mProgress;
    protected Context mContext;
    private Thread thread;
    private Object result;

    public Task(Context context) {

	this(context, null, null);

    }

    public Task(Context context, String title, String message) {
	this(context, title, message, true);

    }

    public Task(Context context, String title, String message,
	    boolean isCancellable) {
	mContext = context;
	mTitle = title;
	mMessage = message;
	mCancellable = isCancellable;

    }

    @Override
    protected void onPreExecute() {

	super.onPreExecute();
	if (mTitle != null) {
	    try {
		mProgress = ProgressDialog.show(mContext, mTitle, mMessage,
			true, mCancellable);
		mProgress.setCancelable(mCancellable);
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }

	}

    }

    @Override
    protected void onPostExecute(Object res) {
	super.onPostExecute(res);
	if (mProgress != null) {
	    try {
		mProgress.dismiss();
		mProgress = null;
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }

	}
    }

    /**
     * Subclasses override this; the default returns null. Its return value, or the exception it
     * throws, is what onPostExecute receives.
     */
    protected Object backgroundTask(Object... params) {
	return null;
    }

    /**
     * Blocks on join until backgroundTask finishes; if this thread is interrupted while waiting,
     * for example by cancel(true), the InterruptedException itself becomes the result.
     */
    @Override
    protected Object doInBackground(final Object... params) {
	Object result;
	try {
	    thread = new Thread() {
		@Override
		public void run() {
		    try {
			Task.this.result = backgroundTask(params);

		    } catch (Exception ex) {
			Task.this.result = ex;

		    }

		}
	    };
	    thread.start();
	    thread.join();
	    result = this.result;

	} catch (Exception ex) {
	    result = ex;

	}
	return result;
    }

    public void kill() {
	if (thread != null) {
	    try {
		this.cancel(true);
		// A cancelled task never reaches onPostExecute, so its progress dialog is dismissed here.
		if (mProgress != null) {
		    mProgress.dismiss();
		    mProgress = null;
		}
		thread.interrupt();
		thread = null;
		Log.d("Task", "task killed");

	    } catch (Exception ex) {
		ex.printStackTrace();
	    }

	}
    }

}
