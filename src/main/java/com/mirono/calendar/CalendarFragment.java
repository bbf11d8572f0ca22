/*
 * Gives the Caldroid fragment a CalendarGridAdapter that draws schedule dots and forwards date
 * taps to the subclass's onClicked. The schedule list is kept here so each new adapter receives
 * it, and refreshView pushes it to the current adapter before redrawing.
 */
package com.mirono.calendar;

import com.caldroid.CaldroidFragment;
import com.caldroid.CaldroidGridAdapter;
import com.mirono.api.model.LocationScheduleModel;

import java.util.ArrayList;

import org.joda.time.DateTime;

public abstract class CalendarFragment extends CaldroidFragment {

    private CalendarGridAdapter adapter;
    private ArrayList<LocationScheduleModel> schedules;

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter() {
        adapter = new CalendarGridAdapter(getActivity(), month, year, disableDates, selectedDates, minDateTime, maxDateTime) {

            @Override
            public void onClickedDate(DateTime dateTime) {
                CalendarFragment.this.onClicked(dateTime);
            }
        };

        adapter.setSchedule(schedules);
        return adapter;
    }

    public CalendarGridAdapter getAdapter(){
        return adapter;
    }

    public abstract void onClicked(DateTime dateTime);

    /**
     * Only stores the list; the grid shows it after refreshView or when a new adapter is created.
     */
    public void setSchedule(ArrayList<LocationScheduleModel> locationSchedule) {
        schedules = locationSchedule;
    }

    @Override
    public void refreshView() {
        super.refreshView();
        if (adapter != null) {
            adapter.setSchedule(schedules);
            adapter.notifyDataSetChanged();
        }
    }
}
