package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

	/** A site the member creates, with an event from start to end and an open task, through Api. */
	private static LocationModel site(UserModel member, String eventTitle, LocalDate eventDay) throws Exception {
		Api api = new Api();
		LocationModel site = new LocationModel();
		site.name = "Dock " + member.user_id;
		site.lat = "40.0";
		site.lng = "-75.0";
		site.created_by_user = member.user_id;
		site.location_id = api.createLocation(site);
		EventModel event = new EventModel();
		event.location_id = site.location_id;
		event.user_id = member.user_id;
		event.title = eventTitle;
		event.note = "bring boots";
		event.start_time = eventDay + " 09:00:00";
		event.end_time = eventDay + " 11:00:00";
		api.createLocationSchedule(event);
		TimelineModel task = new TimelineModel();
		task.location_id = site.location_id;
		task.user_id = member.user_id;
		task.created_by = member.user_id;
		task.note = "Sweep the dock";
		task.alert = "0";
		api.createTask(task);
		return site;
	}

	/** The grid cell of a day of this month. */
	private static View cell(CalendarActivity calendar, LocalDate day) {
		GridView grid = grid(calendar.findViewById(R.id.calendar_container));
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (grid.getAdapter().getItem(i).equals(day.toDateTimeAtStartOfDay()))
				return grid.getAdapter().getView(i, null, grid);
		throw new AssertionError(day + " not in the grid");
	}

	private static GridView grid(View v) {
		if (v instanceof GridView)
			return (GridView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			GridView g = grid(((ViewGroup) v).getChildAt(i));
			if (g != null)
				return g;
		}
		return null;
	}

	private static Intent clickRow(ListView list, int position) {
		list.getAdapter().getView(position, null, list).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void calendarTabMarksDaysAndListsADaysItems() throws Exception {
		UserModel ann = member("Ann", "secret12");
		logIn(ann, "secret12");
		subscribe();
		LocalDate today = new LocalDate();
		LocalDate other = today.getDayOfMonth() == 1 ? today.plusDays(1) : today.withDayOfMonth(1);
		site(ann, "Pour concrete", other);

		HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		tabs.getTabHost().setCurrentTab(1);
		String group = CalendarGroupActivity.class.getName();
		ActivityGroup g = (ActivityGroup) tabs.getLocalActivityManager().getActivity(group);
		final CalendarActivity calendar = (CalendarActivity) g.getLocalActivityManager().getActivity(group);
		final ListView list = calendar.findViewById(R.id.list_calendar_events_tasks);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		assertEquals(View.VISIBLE, cell(calendar, other).findViewById(R.id.txt_dot).getVisibility());
		LocalDate free = today.getDayOfMonth() == 2 || other.getDayOfMonth() == 2 ? today.withDayOfMonth(3) : today.withDayOfMonth(2);
		assertEquals(View.INVISIBLE, cell(calendar, free).findViewById(R.id.txt_dot).getVisibility());

		final TextView assigned = list.getAdapter().getView(0, null, list).findViewById(R.id.txt_date);
		waitFor(() -> assigned.getText().toString().startsWith("Ann Lee assigned to you on "));
		Intent task = clickRow(list, 0);
		assertEquals(PhotoDetailsActivity.class.getName(), task.getComponent().getClassName());
		assertEquals("Sweep the dock", ((TimelineModel) task.getSerializableExtra("model")).note);

		cell(calendar, other).performClick();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Pour concrete", ((TextView) row.findViewById(R.id.txt_note)).getText().toString());
		Intent event = clickRow(list, 0);
		assertEquals("Pour concrete", ((EventModel) event.getSerializableExtra("event")).title);
		assertTrue(event.getComponent().getClassName().endsWith("PhotoDetailsActivity"));
	}
}
