/*
 * Base for a list row that fills its view in two stages. The constructor runs clean and
 * showDataOnUIThread at once on the calling thread. reload later runs showData on a new background
 * thread, then tells the listener and posts a row invalidate through the Handler made at
 * construction.
 */
package com.mirono.helper.list;

import android.os.Handler;
import android.util.Log;
import android.view.View;

public abstract class BaseListItem implements Runnable {
	
	public static final String TAG="BaseListItem";
	
	protected View row;
	protected int position;
	protected Object data;
	private Handler handler;
	private OnReloadListener listener;
	private Thread thread;

	public BaseListItem(int position, View row, Object data) {
		// new Handler() binds to the constructing thread's Looper, so the final invalidate in run
		// lands on that thread, normally the UI thread.
		this.handler = new Handler();
		this.row = row;
		this.position = position;
		this.data = data;
		if(data!=null){
			try {
				clean();
				showDataOnUIThread();
				row.invalidate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public int getPosition() {
		return this.position;
	}

	public void kill() {
		if (this.thread != null) {
			this.thread.interrupt();
			this.thread = null;
		}
		Log.d(BaseListItem.TAG, "thread killed");
	}

	public abstract void clean() throws Exception;

	public void reload(OnReloadListener listener) {
		this.listener = listener;
		if(data!=null){
			// A reload that is still running is interrupted and replaced, so only the newest
			// thread is referenced.
			if (this.thread != null) {
				this.thread.interrupt();
				this.thread = null;
			}
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	public abstract void showDataOnUIThread() throws Exception;

	public abstract void showData() throws Exception;

	@Override
	public void run() {
		try {
			showData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The listener is told even when showData threw, so ListItemLoader's running count still
		// goes down.
		if (this.listener != null) {
			this.listener.onReloaded(this);
		}
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				BaseListItem.this.row.invalidate();
			}
		});
	}

	public static interface OnReloadListener {

		public abstract void onReloaded(BaseListItem item);
	}

}
