/*
 * A site's schedule of events, tasks and alerts. Each list is parsed from the json object on its
 * first get and cached in its field. A setter replaces the cached list, and later gets return that
 * list without parsing again. The element-type methods name the class of each list's entries.
 */
package com.mirono.api.model;

import com.mirono.helper.Parser;

import java.util.ArrayList;

import org.json.JSONException;

public class LocationScheduleModel extends BaseModel {

	private ArrayList<EventModel> events;
	private ArrayList<TimelineModel> tasks;
	private ArrayList<TimelineModel> alerts;

	public Class<?> eventsElementType() {
		return EventModel.class;
	}

	public Class<?> tasksElementType() {
		return TimelineModel.class;
	}

	public Class<?> alertsElementType() {
		return TimelineModel.class;
	}

	public ArrayList<EventModel> getEvents() {
		// Parsing runs only while the field is null. If the key is absent, the JSONException is
		// dropped silently, the field stays null and the next call tries again.
		if (events == null) {
			try {
				events = new Parser<EventModel>().parse(
						json.getJSONArray("events"), EventModel.class);
			} catch (JSONException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return events;
	}

	public void setEvents(ArrayList<EventModel> events) {
		this.events = events;
	}

	public ArrayList<TimelineModel> getTasks() {
		if (tasks == null) {
			try {
				tasks = new Parser<TimelineModel>().parse(
						json.getJSONArray("tasks"), TimelineModel.class);
			} catch (JSONException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tasks;
	}

	public void setTasks(ArrayList<TimelineModel> tasks) {
		this.tasks = tasks;
	}

	public ArrayList<TimelineModel> getAlerts() {
		if (alerts == null) {
			try {
				alerts = new Parser<TimelineModel>().parse(
						json.getJSONArray("alerts"), TimelineModel.class);
			} catch (JSONException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return alerts;
	}

	public void setAlerts(ArrayList<TimelineModel> alerts) {
		this.alerts = alerts;
	}

}
