/*
 * Shows a month calendar with the events, tasks and alerts of one location, when the launching
 * intent carries a "location" extra, or of all locations otherwise, and lists below it the items
 * scheduled on a chosen day. Each onResume fetches schedules in the background through loadData,
 * whose success callbacks store them in schedules, pass them to the calendar fragment through
 * setSchedule and fill the list through loadEventsAndTasks. Tapping a day refilters the stored
 * schedules without a new fetch, while completing a task fetches again and redraws the day shown
 * last. In the all-locations view the sync button copies every stored event into a device calendar
 * after a confirmation dialog.
 */
package com.mirono;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.caldroid.CalendarHelper;
import com.mirono.adapter.CalendarEventListAdapter;
import com.mirono.api.model.EventModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.LocationScheduleModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.base.BaseActivity;
import com.mirono.calendar.CalendarFragment;
import com.mirono.callback.TaskStatusListener;
import com.mirono.helper.Task;
import com.mirono.task.GetGlobalScheduleTask;
import com.mirono.task.GetLocationScheduleTask;
import com.mirono.tutorial.TutorialCache;
import com.mirono.util.CALogger;
import com.mirono.util.DateUtil;
import com.hs.calendar.HSCalendarHelper;
import com.hs.view.ConfirmationDialog;
import com.hs.view.InfoDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

public class CalendarActivity extends BaseActivity {

	/**
	 * Built on the first fill and reused for every later one, so its anonymous callbacks are
	 * created only once.
	 */
	private CalendarEventListAdapter adapter;
	/**
	 * Created on the first sync, inside the background task, and reused by later syncs.
	 */
	private HSCalendarHelper calendar;
	/**
	 * True when the intent has no "location" extra; it selects the layout, sends back presses to
	 * the dashboard and enables the sync button.
	 */
	private boolean isGlobal = false;
	private CalendarFragment fragment;
	/**
	 * Latest fetched schedules, null until a fetch succeeds; a day tapped before that only clears
	 * the list.
	 */
	private ArrayList<LocationScheduleModel> schedules;
	private DateTime shownDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra picks the mode, and the locationModel set here is what loadData later checks
		// to choose the per-location fetch over the global one.
		if (getIntent().hasExtra("location")) {
			setContentView(R.layout.activity_calendar);
			showMenuButton();
			getButton(R.id.btnAddNew).setOnClickListener(this);
			getTextView(R.id.txt_header).setText(
					getString(R.string.lbl_calendar));
			locationModel = (LocationModel) getIntent().getExtras().get(
					"location");
			showLocationName(locationModel);
			isGlobal = false;
		} else {
			setContentView(R.layout.activity_calendar_global);
			isGlobal = true;
			getButton(R.id.btnTutorial).setOnClickListener(this);
			getButton(R.id.btnSettings).setVisibility(View.GONE);
			getButton(R.id.btnSync).setVisibility(View.VISIBLE);
			getButton(R.id.btnSync).setOnClickListener(this);
			// The tutorial is requested only when no text is held yet; the returned value is used
			// now and the listener replaces it when it reports text.
			if (tutorialText == null) {
				getButton(R.id.btnTutorial).setVisibility(View.VISIBLE);
				getButton(R.id.btnTutorial).setOnClickListener(this);
				tutorialText = TutorialCache.getTutorial(
						getApplicationContext(), "calendar",
						new TutorialCache.OnReceivedTutorialListener() {

							@Override
							public void onReceive(String text) {
								tutorialText = text;
							}
						});
			}
		}
		showCalendar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so the list always comes back filtered to today
		// rather than to a day tapped earlier.
		DateTime today = CalendarHelper.convertDateToDateTime(new Date());
		loadData(today);
	}

	private void loadEventsAndTasks(
			final ArrayList<LocationScheduleModel> schedules,
			final DateTime datetime) {
		// The adapter is built once, so the completion callback below reloads the day shown last,
		// not the one of this first call.
		shownDate = datetime;
		if (adapter == null) {
			adapter = new CalendarEventListAdapter(this) {

				@Override
				public void doCompleteTask(View chk, TimelineModel model) {
					completeTask(chk, model, new TaskStatusListener() {

						@Override
						public void onTaskComplete(TimelineModel task) {
							loadData(shownDate);
						}
					});
				}

				@Override
				protected void onItemClick(Object obj) {
					if (obj instanceof TimelineModel) {
						TimelineModel model = (TimelineModel) obj;
						Intent intent = new Intent(CalendarActivity.this,
								PhotoDetailsActivity.class);
						intent.putExtra("model", model);
						intent.putExtra("type", "task");
						startActivity(intent);
					} else if (obj instanceof EventModel) {
						EventModel model = (EventModel) obj;
						Intent intent = new Intent(CalendarActivity.this,
								PhotoDetailsActivity.class);
						intent.putExtra("event", model);
						startActivity(intent);
					}
				}
			};
			ListView lv = (ListView) findViewById(R.id.list_calendar_events_tasks);
			lv.setAdapter(adapter);
		}
		// The list is rebuilt from scratch on each call, so items of a previously shown day never
		// remain.
		adapter.clear();
		if (schedules != null) {
			for (LocationScheduleModel schedule : schedules) {
				if (schedule != null) {
					if (schedule.getEvents() != null) {
						for (EventModel m : schedule.getEvents()) {
							// A null day adds every item unfiltered; with a day such as 12 March,
							// only items whose isScheduledOn accepts that day are added, and
							// events, tasks and alerts appear in that order per schedule.
							if (datetime != null && !m.isScheduledOn(datetime)) {
								continue;
							}
							adapter.add(m);
						}
					}
					if (schedule.getTasks() != null) {
						for (TimelineModel m : schedule.getTasks()) {
							if (datetime != null && !m.isScheduledOn(datetime)) {
								continue;
							}
							adapter.add(m);
						}
					}
					if (schedule.getAlerts() != null) {
						for (TimelineModel m : schedule.getAlerts()) {
							if (datetime != null && !m.isScheduledOn(datetime)) {
								continue;
							}
							adapter.add(m);
						}
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void showCalendar() {
		fragment = new CalendarFragment() {
			@Override
			public void onClicked(DateTime datetime) {
				filter(datetime);
			}
		};
		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from zero, so January gives 0 and is passed to the fragment as
		// month 1.
		args.putInt("month", cal.get(Calendar.MONTH) + 1);
		args.putInt("year", cal.get(Calendar.YEAR));
		fragment.setArguments(args);
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.add(R.id.calendar_container, fragment);
		t.commit();
		// Today is preselected, matching the today filter onResume applies to the list.
		fragment.setSelectedDates(cal.getTime(), cal.getTime());
	}

	private void loadData(final DateTime datetime) {
		if (locationModel != null) {
			GetLocationScheduleTask task = new GetLocationScheduleTask(
					getActivityContext(), "EVENTS",
					"Loading, please wait...", false) {

				@Override
				public void onSuccess(LocationScheduleModel schedule) {
					// The single location schedule is wrapped in a list so both fetch paths feed
					// setSchedule and the list the same shape.
					schedules = new ArrayList<LocationScheduleModel>();
					schedules.add(schedule);
					setSchedule(schedules);
					loadEventsAndTasks(schedules, datetime);
				}
			};
			task.execute(locationModel.location_id);
		} else {

			GetGlobalScheduleTask task = new GetGlobalScheduleTask(
					getActivityContext(), "EVENTS",
					"Loading, please wait...", false) {

				@Override
				public void onSuccess(ArrayList<?> models) {
					// A null result changes nothing: the previous schedules, calendar marks and
					// list stay as they were.
					if (models != null) {
						schedules = new ArrayList<LocationScheduleModel>();
						for (Object obj : models) {
							// An element that is not a LocationScheduleModel fails the cast and is
							// skipped, while the rest are still kept.
							try {
								LocationScheduleModel m = (LocationScheduleModel) obj;
								schedules.add(m);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						setSchedule(schedules);
						loadEventsAndTasks(schedules, datetime);
					}
				}

				@Override
				public void onRestricted(String message) {
					handleRestricted(message);
				}
			};
			task.execute();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnAddNew) {
			Intent i = new Intent(this, CreateEventActivity.class);
			i.putExtra("location", locationModel);
			startActivity(i);
		} else if (v.getId() == R.id.btnSync) {
			// Sync runs only in the all-locations view, the only layout where this button is made
			// visible.
			if (isGlobal) {
				syncEvents();
			}
		}
	}

	private void setSchedule(ArrayList<LocationScheduleModel> schedules) {
		// The field is assigned before the fragment calls, so it survives even when one of those
		// calls throws and the exception is only printed.
		try {
			this.schedules = schedules;
			fragment.setSchedule(schedules);
			fragment.getAdapter().setSchedule(schedules);
			fragment.getAdapter().notifyDataSetInvalidated();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		if (isGlobal) {
			switchToDashboard();
		} else {
			super.onBackPressed();
		}
	}

	private void filter(DateTime datetime) {
		loadEventsAndTasks(schedules, datetime);
	}

	private void syncEvents() {
		// With no stored schedules, nothing happens and no dialog appears.
		if (schedules != null && !schedules.isEmpty()) {
			final Task task = new Task(getActivityContext(), "Sync",
					"syncing events, please wait...", false) {

				@Override
				protected Object backgroundTask(Object... params) {
					try {
						if (calendar == null) {
							calendar = new HSCalendarHelper(
									getActivityContext());
						}
						String calId = calendar
								.getCalendarIdByName(getString(R.string.app_calendar_name));
						// The app calendar is looked up by its name and created in red on first
						// use.
						if (calId == null) {
							calId = calendar.createCalendar(
									getString(R.string.app_calendar_name),
									getString(R.string.app_calendar_name),
									Color.RED);
						}
						// All events already in the app calendar are deleted first, so repeated
						// syncs replace the events instead of adding duplicates.
						calendar.deleteEventsByCalendarId(calId);
						synchronized (schedules) {
							if (schedules != null) {
								for (LocationScheduleModel lm : schedules) {
									if (lm.getEvents() != null) {
										for (EventModel e : lm.getEvents()) {
											// Each event has its own try, so an unparsable time
											// skips just that event and the loop goes on.
											try {
												long start = DateUtil
														.getTimestamp(e.start_time);
												long end = DateUtil
														.getTimestamp(e.end_time);
												long eid = calendar
														.addEvent(
																Long.parseLong(calId),
																start,
																end,
																e.title,
																e.note);
												CALogger.getInstance(
														getApplicationContext())
														.print("event added to local : "
																+ eid);
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									}
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						return ex;
					}
					return null;
				}

				// backgroundTask returns the failure to reach the phone's calendar, and null once
				// every event was tried.
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					try {
						if (result instanceof Exception) {
							InfoDialog.getInstance(mContext, "Error",
									((Exception) result).getMessage(), "Close").show();
							return;
						}
						InfoDialog d = InfoDialog.getInstance(mContext,
								"Sync", "All events synced successfully!", "OK");
						d.show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				};
			};

			// The background task is built beforehand but runs only when the user picks Yes.
			ConfirmationDialog d = new ConfirmationDialog(
					getActivityContext(), "CONFIRM",
					"Do you really want to sync events with native calendar ?",
					"Yes", "Cancel") {

				protected void onAccept() {
					super.onAccept();
					task.execute();
				};
			};
			d.show();
		}
	}
}
