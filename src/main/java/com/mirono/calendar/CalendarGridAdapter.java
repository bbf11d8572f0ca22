/*
 * Renders each day cell of a Caldroid month grid. A cell shows the day number, colours for padding
 * days, today, disabled and selected dates, and a dot when any schedule has something on that day.
 * Selection is single-date: a tap replaces selectedDates with the tapped day, calls the abstract
 * onClickedDate and redraws. Each cell's ViewHolder carries its DateTime, so the one shared click
 * listener knows which day was tapped.
 */
package com.mirono.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldroid.CaldroidFragment;
import com.caldroid.CaldroidGridAdapter;
import com.mirono.R;
import com.mirono.api.model.EventModel;
import com.mirono.api.model.LocationScheduleModel;
import com.mirono.api.model.TimelineModel;

import java.util.ArrayList;

import org.joda.time.DateTime;

public abstract class CalendarGridAdapter extends CaldroidGridAdapter implements View.OnClickListener {


    private ArrayList<LocationScheduleModel> schedules;

    /**
     * Also swaps in an empty selection, so after a new schedule arrives no date is selected and
     * today's highlight returns.
     */
    public void setSchedule(ArrayList<LocationScheduleModel> schedules) {
        this.schedules = schedules;
        selectedDates = new ArrayList<DateTime>();
    }

    public CalendarGridAdapter(Context context, int month, int year,
                               ArrayList<DateTime> disableDates,
                               ArrayList<DateTime> selectedDates,
                               DateTime minDateTime,
                               DateTime maxDateTime) {
        super(context, month, year, disableDates, selectedDates, minDateTime, maxDateTime);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Initialize the views if null
        if (convertView == null) {
            // Inflate customize layout for each customized cell
            LayoutInflater localInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A cell is inflated only when no recycled view is offered; the holder saves the two
            // lookups when the view is reused later.
            convertView = localInflater.inflate(R.layout.list_item_calendar, null);
            // Init Holder
            ViewHolder holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.txt_date);
            holder.dot = (TextView) convertView.findViewById(R.id.txt_dot);
            convertView.setTag(holder);
        }

        // Get individual view Holder
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        // A recycled cell still shows the previous day's dot and colours, so each cell is reset
        // before this day is styled.
        holder.dot.setVisibility(View.INVISIBLE);

        DateTime dateTime = datetimeList.get(position);
        Resources resources = context.getResources();

        // Set color of the dates in previous / next month
        if (dateTime.getMonthOfYear() != month) {
            // Padding days from the neighbouring months get gray text on a very light gray
            // background.
            holder.date.setTextColor(resources
                    .getColor(R.color.gray_dark));
            convertView.setBackgroundColor(resources
                    .getColor(R.color.gray_very_light));
        } else {
            holder.date.setTextColor(resources
                    .getColor(R.color.black));
            convertView.setBackgroundColor(resources
                    .getColor(R.color.white));
        }

        // Styles are applied in order and later ones win: month shading, then today, then
        // disabled, then selection.
        boolean isToday = false;
        // highlight today
        if ((selectedDates == null || selectedDates.isEmpty()) && dateTime.equals(getToday())) {
            // Today is highlighted only while nothing is selected, so once the user taps a day the
            // orange moves to that day.
            isToday = true;
            convertView.setBackgroundColor(resources.getColor(R.color.app_orange));
            holder.date.setTextColor(resources.getColor(R.color.white));
        }

        // Customize for disabled dates and date outside min/max date range
        if ((minDateTime != null && dateTime.isBefore(minDateTime))
                || (maxDateTime != null && dateTime.isAfter(maxDateTime))
                || (disableDates != null && disableDates.indexOf(dateTime) != -1)) {

            // A disabledBackgroundDrawable of -1 means no custom drawable, so the default
            // disable_cell is used.
            holder.date.setTextColor(CaldroidFragment.disabledTextColor);
            if (CaldroidFragment.disabledBackgroundDrawable == -1) {
                convertView
                        .setBackgroundResource(R.drawable.disable_cell);
            } else {
                convertView.setBackgroundResource(CaldroidFragment.
                        disabledBackgroundDrawable);
            }

            // A disabled today gets a red border on gray instead, so it still stands out.
            if (isToday ) {
                convertView
                        .setBackgroundResource(R.drawable.red_border_gray_bg);
            }
        }

        boolean isSelected = false;
        // Customize for selected dates
        if (selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
            // A selected date overrides every earlier background and gets white text.
            isSelected = true;
            if (CaldroidFragment.selectedBackgroundDrawable != -1) {
                convertView.setBackgroundResource(CaldroidFragment.selectedBackgroundDrawable);
            } else {
                convertView.setBackgroundColor(resources
                        .getColor(R.color.app_orange));
            }

            holder.date.setTextColor(resources.getColor(R.color.white));
        }

        holder.datetime = dateTime;
        holder.date.setText("" + dateTime.getDayOfMonth());
        holder.dot.setVisibility(View.INVISIBLE);


        // For each schedule, events are checked first, then tasks and alerts only while nothing
        // has been found. A break leaves only the inner loop, so later schedules are still
        // scanned, but one matching item is enough for the dot.
        boolean todayHasEvents = false;

        if(schedules!=null){
            for (LocationScheduleModel ls : schedules) {
                if (ls != null && ls.getEvents() != null) {
                    for (EventModel e : ls.getEvents()) {
                        if (e.isScheduledOn(dateTime)) {
                            todayHasEvents = true;
                            break;
                        }
                    }
                }
                if (ls != null && ls.getTasks() != null && !todayHasEvents) {
                    for (TimelineModel e : ls.getTasks()) {
                        if (e.isScheduledOn(dateTime)) {
                            todayHasEvents = true;
                            break;
                        }
                    }
                }
                if (ls != null && ls.getAlerts() != null && !todayHasEvents) {
                    for (TimelineModel e : ls.getAlerts()) {
                        if (e.isScheduledOn(dateTime)) {
                            todayHasEvents = true;
                            break;
                        }
                    }
                }
            }
        }

        if (todayHasEvents) {
            holder.dot.setVisibility(View.VISIBLE);
            // On an orange cell (today or selected) the dot is white, otherwise orange, so it
            // stays visible.
            holder.dot.setBackgroundDrawable((isToday || isSelected) ? resources.getDrawable(R.drawable.white_dot) : resources.getDrawable(R.drawable.orange_dot));
        } else {
            holder.dot.setVisibility(View.INVISIBLE);
        }

        // This adapter is the one listener for every cell.
        convertView.setOnClickListener(this);

        return convertView;
    }


    public abstract void onClickedDate(DateTime dateTime);


    /**
     * datetime is kept so onClick can recover the tapped day from the view's tag.
     */
    class ViewHolder {
        public TextView date, dot;
        public DateTime datetime;
    }

    @Override
    public void onClick(View v) {

        ViewHolder holder = (ViewHolder) v.getTag();

        DateTime dateTime = holder.datetime;
        // Clearing first keeps at most one selected date: tapping the 12th and then the 15th
        // leaves only the 15th.
        selectedDates.clear();
        selectedDates.add(dateTime);

        onClickedDate(dateTime);

        // Runs after the callback and repaints both the old and the new selection.
        notifyDataSetChanged();

    }
}
