/*
 * Starts queued Threads last-in first-out from a single runner thread. addThread pushes a thread
 * and makes sure a runner exists; the runner starts each popped thread without waiting for it to
 * finish, polls every 300 ms while paused, and exits once the stack is empty.
 */
package com.mirono.helper;

import android.util.Log;

import java.util.Stack;

public class ThreadStack implements Runnable {

    public static final String TAG = "ThreadStack";
    private boolean processing = false;
    private Thread thread;
    private boolean paused = false;

    private Stack<Thread> stack = new Stack<Thread>();

    public synchronized void addThread(Thread thread) {
	stack.push(thread);
	startProcessing();
    }

    private synchronized void startProcessing() {
	// processing keeps a second runner from starting; only the runner clears it, when it finds the
	// stack empty.
	if (processing) {
	    return;
	}
	processing = true;
	if (thread != null) {
	    thread.interrupt();
	    thread = null;
	}
	thread = new Thread(this);
	thread.start();
    }

    public void pause() {
	paused = true;
    }

    public void resume() {
	paused = false;
	startProcessing();
    }

    @Override
    public void run() {
	Log.d(TAG, "prossing thread stack...");
	while (true) {
	    try {
		if (paused) {
		    Thread.sleep(300);
		    continue;
		}
		// An empty stack ends the runner, under the lock addThread() takes, so the next
		// addThread() or resume() starts a new one.
		synchronized (this) {
		    if (stack.empty()) {
			processing = false;
			break;
		    }
		}
		if (!stack.empty()) {

		    Thread th = stack.pop();
		    // A Thread can be started only once; pushing one already started makes start() throw
		    // IllegalThreadStateException, which the catch below logs before the loop continues.
		    th.start();

		    Log.d(TAG, "started thread : " + stack.size());

		}

	    } catch (Exception ex) {

		ex.printStackTrace();
	    }
	}
	Log.d(TAG, "thread stack processing stopped");

    }

}
