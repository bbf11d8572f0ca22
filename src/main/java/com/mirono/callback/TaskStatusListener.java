/*
 * Callback that receives a task's timeline item once that task is complete.
 */
package com.mirono.callback;

import com.mirono.api.model.TimelineModel;

public interface TaskStatusListener {
	void onTaskComplete(TimelineModel task);
}
