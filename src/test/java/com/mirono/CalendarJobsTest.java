/*
 * Calendar tests: each makes a member, logs in and subscribes through AppTest, seeds sites, events
 * and tasks on the server through Api, then builds CalendarActivity, CreateEventActivity or
 * PhotoDetailsActivity in Robolectric and checks the list, the grid's day dots, dialogs, saved
 * events and the phone's calendar. The helpers find views as they need them: find searches a view
 * tree depth-first, cell pages the grid forward a month until a day appears, and pick and
 * toggleTags answer the dialogs a form field opens. Tests share AppTest's static state, so
 * dialog() calls within a test must come in the order the dialogs show.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirono.api.Api;
import com.mirono.api.model.EventModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;
import com.mirono.tabs.CalendarGroupActivity;
import com.mirono.tabs.HomeTabActivity;

public class CalendarJobsTest extends AppTest {

	/** A site the member creates, with an event on a day and an open task, through Api. */
	private static LocationModel site(UserModel member, String name, String eventTitle, LocalDate eventDay) throws Exception {
		Api api = new Api();
		// Calls AppTest's site with no extra members; the event and task are then added under the
		// returned id.
		LocationModel site = site(member, name);
		EventModel event = new EventModel();
		event.location_id = site.location_id;
		event.user_id = member.user_id;
		event.title = eventTitle;
		event.note = "bring boots";
		// LocalDate prints as year-month-day, so this reads as that day followed by " 09:00:00".
		event.start_time = eventDay + " 09:00:00";
		event.end_time = eventDay + " 11:00:00";
		api.createLocationSchedule(event);
		TimelineModel task = new TimelineModel();
		task.location_id = site.location_id;
		task.user_id = member.user_id;
		task.created_by = member.user_id;
		task.note = "Sweep " + name;
		task.alert = "0";
		api.createTask(task);
		return site;
	}

	/** A site of ann, who is logged in and subscribed, with bob and carl added to it. */
	private static LocationModel siteWithCrew(LocalDate eventDay) throws Exception {
		UserModel ann = member("Ann", "secret12");
		logIn(ann, "secret12");
		subscribe();
		LocationModel site = site(ann, "Pier", "Pour concrete", eventDay);
		new Api().addMemberToLocation(member("Bob", "secret12").user_id, site.location_id, ann.user_id);
		new Api().addMemberToLocation(member("Carl", "secret12").user_id, site.location_id, ann.user_id);
		return site;
	}

	private static CalendarActivity siteCalendar(LocationModel site) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class).putExtra("location", site);
		// setup carries the activity through create, start and resume, so its first load has
		// begun.
		return Robolectric.buildActivity(CalendarActivity.class, i).setup().get();
	}

	/** Chooses a date or a time (whole hours) in the picker a form field opens. */
	private static void pick(Activity form, int field, LocalDate day, int hour) {
		form.findViewById(field).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof DatePickerDialog)
			((DatePickerDialog) d).updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
		else
			((TimePickerDialog) d).updateTime(hour, 0);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Opens the members dialog of the event form (its first tap loads them and opens it) and toggles the rows. */
	private static void toggleTags(Activity form, int... rows) throws Exception {
		// The first tap loads the members in the background, so dialog() waits for the list before
		// rows are clicked.
		form.findViewById(R.id.txt_change_tagged_members).performClick();
		dialog("Select Members");
		for (int row : rows)
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(row);
	}

	private static EventModel event(LocationModel site) throws Exception {
		// The first event of the site's schedule, read fresh from the server on each call.
		return new Api().getLocationScheduleById(site.location_id).getEvents().get(0);
	}

	private static String tagged(EventModel event) {
		String names = "";
		// First names joined by spaces and trimmed: Bob and Carl give "Bob Carl", and no tags give
		// "".
		for (UserModel u : event.users_tagged)
			names += u.first_name + " ";
		return names.trim();
	}

	/** The grid cell of a day; the grid moves on a month when the day is not in it. */
	private static View cell(CalendarActivity calendar, LocalDate day) {
		View container = calendar.findViewById(R.id.calendar_container);
		GridView grid = (GridView) find(container, GridView.class, null);
		// Matches the adapter item against the day at its start, then builds a new cell view for
		// it.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (grid.getAdapter().getItem(i).equals(day.toDateTimeAtStartOfDay()))
				return grid.getAdapter().getView(i, null, grid);
		// Moves the grid forward one month and retries, so the day must be in the shown month or a
		// later one.
		find(container, Button.class, ">").performClick();
		return cell(calendar, day);
	}

	/** The first view of a type, and with a text when one is given. */
	private static View find(View v, Class<?> type, String text) {
		// Depth-first, parent before children, so the first match in tree order wins; a text is
		// compared only after casting to TextView.
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Intent clickRow(ListView list, int position) {
		// Builds the row view fresh and clicks it, then takes and removes the activity intent the
		// click started, or null if it started none.
		list.getAdapter().getView(position, null, list).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void calendarTabMarksDaysAndListsADaysItems() throws Exception {
		UserModel ann = member("Ann", "secret12");
		logIn(ann, "secret12");
		subscribe();
		LocalDate today = new LocalDate();
		// Always differs from today but stays in its month: the 15th gives the 1st, and the 1st
		// gives the 2nd.
		LocalDate other = today.getDayOfMonth() == 1 ? today.plusDays(1) : today.withDayOfMonth(1);
		TimelineModel alert = new TimelineModel();
		alert.location_id = site(ann, "Dock", "Pour concrete", other).location_id;
		alert.created_by = ann.user_id;
		alert.note = "Crane down";
		// Alert "1" together with createAlert makes this an alert rather than a task.
		alert.alert = "1";
		new Api().createAlert(alert);

		HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		// Showing tab 1 creates the calendar group; its own local activity under the same name is
		// the CalendarActivity.
		tabs.getTabHost().setCurrentTab(1);
		String group = CalendarGroupActivity.class.getName();
		ActivityGroup g = (ActivityGroup) tabs.getLocalActivityManager().getActivity(group);
		final CalendarActivity calendar = (CalendarActivity) g.getLocalActivityManager().getActivity(group);
		final ListView list = calendar.findViewById(R.id.list_calendar_events_tasks);
		// Two rows: the undated task and the alert, which the test expects in second place.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Crane down", ((TimelineModel) list.getAdapter().getItem(1)).note);

		assertEquals(View.VISIBLE, cell(calendar, other).findViewById(R.id.txt_dot).getVisibility());
		// Avoids both today and other: today the 1st with other the 2nd gives the 3rd, today the
		// 15th with other the 1st gives the 2nd. With no event there, the dot must be hidden.
		LocalDate free = today.getDayOfMonth() == 2 || other.getDayOfMonth() == 2 ? today.withDayOfMonth(3) : today.withDayOfMonth(2);
		assertEquals(View.INVISIBLE, cell(calendar, free).findViewById(R.id.txt_dot).getVisibility());

		final TextView assigned = list.getAdapter().getView(0, null, list).findViewById(R.id.txt_date);
		// The row's text is filled in asynchronously, so the test waits for it.
		waitFor(() -> assigned.getText().toString().startsWith("Ann Lee assigned to you on "));
		Intent task = clickRow(list, 0);
		assertEquals(PhotoDetailsActivity.class.getName(), task.getComponent().getClassName());
		assertEquals("Sweep Dock", ((TimelineModel) task.getSerializableExtra("model")).note);

		// Choosing the event's day reloads the list with that day's items only, here the one
		// event.
		cell(calendar, other).performClick();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Pour concrete", ((TextView) row.findViewById(R.id.txt_note)).getText().toString());
		Intent event = clickRow(list, 0);
		assertEquals("Pour concrete", ((EventModel) event.getSerializableExtra("event")).title);
		assertEquals(PhotoDetailsActivity.class.getName(), event.getComponent().getClassName());
	}

	@Test
	public void completingATaskKeepsTheChosenDayListed() throws Exception {
		UserModel fay = member("Fay", "secret12");
		logIn(fay, "secret12");
		subscribe();
		LocalDate tomorrow = new LocalDate().plusDays(1);
		LocationModel wharf = site(fay, "Wharf", "Pour concrete", tomorrow);
		TimelineModel task = new TimelineModel();
		task.location_id = wharf.location_id;
		task.user_id = fay.user_id;
		task.created_by = fay.user_id;
		task.note = "Paint rails";
		task.alert = "0";
		// Due the next day at 17:00, the same day as the site's event.
		task.due_date = tomorrow + " 17:00:00";
		new Api().createTask(task);

		CalendarActivity calendar = siteCalendar(wharf);
		final ListView list = calendar.findViewById(R.id.list_calendar_events_tasks);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// After choosing the due day, the event comes first and the task second.
		cell(calendar, tomorrow).performClick();
		assertEquals("Paint rails", ((TimelineModel) list.getAdapter().getItem(1)).note);
		list.getAdapter().getView(1, null, list).findViewById(R.id.chk_task).performClick();
		press(dialog("Do you really want to mark this task as complete?"), DialogInterface.BUTTON_POSITIVE);
		// Completing must keep both items of the chosen day, now with completed_by set on the
		// task.
		waitFor(() -> list.getAdapter().getCount() == 2 && ((TimelineModel) list.getAdapter().getItem(1)).completed_by != null);
		assertEquals("Pour concrete", ((EventModel) list.getAdapter().getItem(0)).title);
	}

	@Test
	public void calendarTabOfAnUnpaidMemberSaysTheSubscriptionExpired() throws Exception {
		logIn(member("Hal", "secret12"), "secret12");
		// The member logged in but never subscribed, so opening the calendar should only show the
		// expiry dialog.
		Robolectric.buildActivity(CalendarActivity.class).setup();
		dialog("Your subscription has expired");
	}

	@Test
	public void siteCalendarShowsOnlyThatSiteAndOffersANewEvent() throws Exception {
		UserModel dan = member("Dan", "secret12");
		logIn(dan, "secret12");
		subscribe();
		LocalDate today = new LocalDate();
		LocationModel yard = site(dan, "Yard", "Pour concrete", today);
		// A second site with an event on the same day; the site calendar must leave it out.
		site(dan, "Mill", "Lay bricks", today);

		CalendarActivity calendar = siteCalendar(yard);
		final ListView list = calendar.findViewById(R.id.list_calendar_events_tasks);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The site's name is shown in upper case.
		assertEquals("YARD", ((TextView) calendar.findViewById(R.id.txt_site_name)).getText().toString());
		assertEquals("Pour concrete", ((EventModel) list.getAdapter().getItem(0)).title);
		assertEquals("Sweep Yard", ((TimelineModel) list.getAdapter().getItem(1)).note);
		assertEquals(View.VISIBLE, cell(calendar, today).findViewById(R.id.txt_dot).getVisibility());

		calendar.findViewById(R.id.btnAddNew).performClick();
		Intent next = shadowOf(calendar).getNextStartedActivity();
		assertEquals(CreateEventActivity.class.getName(), next.getComponent().getClassName());
		// The new-event screen receives the same site as its "location" extra.
		assertEquals(yard.location_id, ((LocationModel) next.getSerializableExtra("location")).location_id);
	}

	@Test
	public void newEventIsSavedWithItsTagsAndShownInTheCalendar() throws Exception {
		LocalDate tomorrow = new LocalDate().plusDays(1);
		// The site's own event is today; the new one goes on the next day, so the dot checked at
		// the end comes from the new event.
		LocationModel site = siteWithCrew(new LocalDate());
		ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class).putExtra("location", site)).setup();
		CalendarActivity calendar = controller.get();
		calendar.findViewById(R.id.btnAddNew).performClick();
		CreateEventActivity form = Robolectric.buildActivity(CreateEventActivity.class,
				shadowOf(calendar).getNextStartedActivity()).setup().get();
		assertEquals("Create Event", ((TextView) form.findViewById(R.id.text_title)).getText().toString());

		type(form, R.id.edit_title, "Crane delivery");
		pick(form, R.id.edit_start_date, tomorrow, 0);
		pick(form, R.id.edit_start_time, null, 8);
		pick(form, R.id.edit_end_date, tomorrow, 0);
		pick(form, R.id.edit_end_time, null, 10);
		type(form, R.id.edit_note, "Gate B");
		// Row 1 is Bob, after the owner.
		toggleTags(form, 1);
		assertEquals("Bob Lee", ((TextView) form.findViewById(R.id.txt_tagged_members)).getText().toString());
		form.findViewById(R.id.btnCreateEvent).performClick();
		dialog("Event created successfully");

		final Api api = new Api();
		// The save is asynchronous, so the test waits until the second event exists and carries
		// Bob's tag.
		waitFor(() -> api.getLocationScheduleById(site.location_id).getEvents().size() == 2
				&& tagged(api.getLocationScheduleById(site.location_id).getEvents().get(1)).equals("Bob"));
		EventModel saved = api.getLocationScheduleById(site.location_id).getEvents().get(1);
		assertEquals("Crane delivery", saved.title);
		assertEquals(tomorrow + " 08:00:00", saved.start_time);
		assertEquals(tomorrow + " 10:00:00", saved.end_time);
		assertEquals("Gate B", saved.note);

		// Pausing and resuming makes the calendar reload, after which the new event's day shows a
		// dot.
		controller.pause().resume();
		waitFor(() -> cell(calendar, tomorrow).findViewById(R.id.txt_dot).getVisibility() == View.VISIBLE);
	}

	@Test
	public void eventEditedFromItsPageIsSavedWithNewTags() throws Exception {
		LocalDate tomorrow = new LocalDate().plusDays(1);
		LocationModel site = siteWithCrew(tomorrow);
		final Api api = new Api();
		// Index 1 is Bob, added right after the owner.
		UserModel bob = (UserModel) api.getMembersByLocation(site.location_id).get(1);
		// Tagged on the server beforehand, so the edit form must start with Bob listed.
		api.tagLocationSchedule(bob.user_id, event(site).location_schedule_id);

		Intent open = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailsActivity.class).putExtra("event", event(site));
		PhotoDetailsActivity page = Robolectric.buildActivity(PhotoDetailsActivity.class, open).setup().get();
		page.findViewById(R.id.btnEdit).performClick();
		// The edit screen is started for a result, so it is taken from the result queue.
		Intent edit = shadowOf(page).getNextStartedActivityForResult().intent;
		ActivityController<CreateEventActivity> c = Robolectric.buildActivity(CreateEventActivity.class, edit).setup();
		CreateEventActivity form = c.get();
		assertEquals("Edit Event", ((TextView) form.findViewById(R.id.text_title)).getText().toString());
		assertEquals("Bob Lee", ((TextView) form.findViewById(R.id.txt_tagged_members)).getText().toString());

		type(form, R.id.edit_title, "Pour concrete, second slab");
		pick(form, R.id.edit_end_time, null, 12);
		// The form goes through stop and restart before saving; the later checks show the typed
		// title and picked end time must survive it.
		c.pause().stop().restart().start().resume();
		// Rows 1 and 2 untag Bob and tag Carl, leaving only Carl.
		toggleTags(form, 1, 2);
		form.findViewById(R.id.btnCreateEvent).performClick();
		dialog("Event updated successfully");

		waitFor(() -> tagged(event(site)).equals("Carl"));
		assertEquals("Pour concrete, second slab", event(site).title);
		assertEquals(tomorrow + " 12:00:00", event(site).end_time);
		// Editing must change the one event in place, not add a second.
		assertEquals(1, api.getLocationScheduleById(site.location_id).getEvents().size());
	}

	@Test
	public void syncWithoutThePhonesCalendarReportsTheFailure() throws Exception {
		UserModel gil = member("Gil", "secret12");
		logIn(gil, "secret12");
		subscribe();
		site(gil, "Ford", "Pour concrete", new LocalDate());

		// No provider is registered for the calendar authority in this test, so the sync cannot
		// write to the phone's calendar and must report "Error".
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		final ListView list = calendar.findViewById(R.id.list_calendar_events_tasks);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		calendar.findViewById(R.id.btnSync).performClick();
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		dialog("Error");
	}

	@Test
	public void syncPutsEveryEventIntoTheAppsPhoneCalendar() throws Exception {
		// The static tables outlive earlier tests, so they are emptied before the provider is
		// registered.
		PhoneProvider.tables.clear();
		Robolectric.setupContentProvider(PhoneProvider.class, CalendarContract.AUTHORITY);
		UserModel eve = member("Eve", "secret12");
		logIn(eve, "secret12");
		subscribe();
		LocalDate day = new LocalDate();
		site(eve, "Quay", "Pour concrete", day);
		// The second event is three days later, so the list of today's items shows only the first
		// site's event.
		site(eve, "Shed", "Lay bricks", day.plusDays(3));

		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		final ListView list = calendar.findViewById(R.id.list_calendar_events_tasks);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Syncing twice must still leave one calendar and two events, so a repeat sync adds no
		// duplicates.
		for (int sync = 0; sync < 2; sync++) {
			calendar.findViewById(R.id.btnSync).performClick();
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Yes", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			press(confirm, DialogInterface.BUTTON_POSITIVE);
			dialog("All events synced successfully!");
			// Dismissed so the next loop's getLatestDialog returns the new confirmation.
			ShadowDialog.getLatestDialog().dismiss();
		}

		List<ContentValues> calendars = PhoneProvider.tables.get("calendars");
		assertEquals(1, calendars.size());
		assertEquals("SiteCrew", calendars.get(0).getAsString(CalendarContract.Calendars.NAME));
		List<ContentValues> events = PhoneProvider.tables.get("events");
		assertEquals(2, events.size());
		assertEquals("Pour concrete", events.get(0).getAsString(CalendarContract.Events.TITLE));
		// DTSTART is 09:00 on that day in the default time zone, in milliseconds.
		assertEquals(day.toDateTime(new LocalTime(9, 0)).getMillis(), (long) events.get(0).getAsLong(CalendarContract.Events.DTSTART));
		assertEquals(java.util.TimeZone.getDefault().getID(), events.get(0).getAsString(CalendarContract.Events.EVENT_TIMEZONE));
		assertEquals("Lay bricks", events.get(1).getAsString(CalendarContract.Events.TITLE));
		// Events point at the calendar through the _ID that PhoneProvider.insert gave it.
		assertEquals(calendars.get(0).getAsLong(BaseColumns._ID), events.get(1).getAsLong(CalendarContract.Events.CALENDAR_ID));
	}
}
