/*
 * Schedules BaseListItem reloads by list position, newest request first. addThread stores one item
 * per position and pushes the position on a stack. A single runner thread pops positions and
 * starts each item's reload with a listener that lowers runningThreadCount and drops the item from
 * reloadingItems. The runner calls onFinished once nothing is running or queued. pause makes the
 * runner idle, and stopProcessing ends it.
 */
package com.mirono.helper.list;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public abstract class ListItemLoader implements Runnable {

	public static final String TAG = "ThreadSet";

	private SparseArray<BaseListItem> threads;
	private Stack<Integer> ids;
	private boolean processing;
	private boolean paused;
	private Thread threadRunner;
	private boolean stopped;
	private int runningThreadCount;

	private ArrayList<BaseListItem> reloadingItems;
	private BaseListItem.OnReloadListener listener = new BaseListItem.OnReloadListener() {

		@Override
		public void onReloaded(BaseListItem item) {
			synchronized (ListItemLoader.this) {
				ListItemLoader.this.runningThreadCount--;
			}
			synchronized (ListItemLoader.this.reloadingItems) {
				ListItemLoader.this.reloadingItems.remove(item);
			}
		}
	};

	public ListItemLoader() {
		this.threads = new SparseArray<BaseListItem>();
		this.ids = new Stack<Integer>();
		this.processing = false;
		this.paused = false;
		this.stopped = false;
		this.runningThreadCount = 0;
		this.reloadingItems = new ArrayList<BaseListItem>();
	}

	public synchronized void addThread(int id, BaseListItem thread) {
		try {
			// A queued item for the same position is replaced and killed. The position is pushed
			// again, so the stack can hold duplicates; the runner skips those, because the first
			// pop already removed the item from the array.
			if (this.threads.get(id) != null) {
				BaseListItem value = this.threads.get(id);
				this.threads.remove(id);
				if (value != null) {
					value.kill();
				}
			}
			this.threads.put(id, thread);
			this.ids.push(Integer.valueOf(id));
			synchronized (this.reloadingItems) {
				// An item for this position that is still reloading is also killed. The break is
				// needed because removing from the list inside the for-each would fail on the next
				// step.
				for (BaseListItem item : this.reloadingItems) {
					if (item.getPosition() == id) {
						item.kill();
						this.reloadingItems.remove(item);
						Log.d(TAG, "killed and removed one running thread");
						break;
					}
				}
			}
			startProcessing();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public abstract void onFinished();

	private void killAll() {
		stopProcessing();
		this.threads.clear();
		this.ids.clear();
		synchronized (this.reloadingItems) {
			Iterator<BaseListItem> iterator = this.reloadingItems.iterator();
			while (iterator.hasNext()) {
				BaseListItem item = iterator.next();
				iterator.remove();
				item.kill();
				Log.d(TAG, "killed : " + item.getPosition());
			}
		}
		startProcessing();
	}

	private synchronized void startProcessing() {
		// processing stays true from start until run returns, so calls made while a runner is
		// active start nothing.
		if (!this.processing) {
			this.processing = true;
			this.stopped = false;
			if (this.threadRunner != null) {
				this.threadRunner.interrupt();
				this.threadRunner = null;
			}
			this.threadRunner = new Thread(this);
			this.threadRunner.start();
		}
	}

	public void pause() {
		this.paused = true;
	}

	public void resume() {
		this.paused = false;
		startProcessing();
	}

	@Override
	public void run() {
		Log.d(TAG, "prossing thread set...");
		while (!this.stopped) {
			try {
				if (this.paused) {
					Thread.sleep(50L);
				} else if ((this.threads.size() <= 0) || (this.ids.empty())) {
					// An empty array means any ids left are stale duplicates, so they are dropped.
					if (this.threads.size() == 0) {
						this.ids.clear();
					}
					Thread.sleep(50L);
				} else {
					BaseListItem th;
					// The pop and the removal share the lock with addThread, so an item added in
					// between cannot be lost or split from its id.
					synchronized (this) {
						int id = this.ids.pop();
						th = this.threads.get(id);
						this.threads.remove(id);
					}
					if (th != null) {
						th.reload(this.listener);
						synchronized (this.reloadingItems) {
							this.reloadingItems.add(th);
						}
						synchronized (this) {
							this.runningThreadCount++;
						}
						Log.d(TAG, "started thread : " + this.threads.size());
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Once no reload is running and nothing is queued, onFinished fires and this runner
			// exits, under the lock addThread takes, so a later item starts a new runner.
			synchronized (this) {
				if (this.runningThreadCount == 0 && this.ids.empty()) {
					onFinished();
					Log.d(TAG, "finished with all the threads");
					this.processing = false;
					return;
				}
			}
		}
		this.processing = false;
		Log.d(TAG, "thread stack processing stopped");
	}

	public void stopProcessing() {
		this.stopped = true;
	}
}
