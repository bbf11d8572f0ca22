/* Stand-in for the Facebook SDK 3.x RequestBatch: runs its requests, then its callbacks, on the main thread. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class RequestBatch {
	private final Request[] requests;
	private final ArrayList<Callback> callbacks = new ArrayList<Callback>();

	public RequestBatch(Request... requests) {
		this.requests = requests;
	}

	public void addCallback(Callback callback) {
		callbacks.add(callback);
	}

	public void executeAsync() {
		// The requests run on the main thread as well, whereas the SDK sends them from a
		// background task.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests) {
					request.run();
				}
				for (Callback callback : callbacks) {
					callback.onBatchCompleted(RequestBatch.this);
				}
			}
		});
	}

	public interface Callback {
		void onBatchCompleted(RequestBatch batch);
	}
}
