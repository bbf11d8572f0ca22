/*
 * Drives a screen that either creates an event at a location or edits an existing one, chosen by
 * whether the launching intent carries an "event" extra. onStart fills the form once, the date and
 * time fields open pickers that write text into them, and the tagged-members link fetches the
 * location's members into a multi-choice dialog whose choices go through showTagged, which
 * rebuilds taggedMembers. The create button runs validated and then createEvent. createEvent saves
 * through CreateEventTask, then starts a task that tags or re-tags members, and returns the event
 * with RESULT_OK once the success dialog is dismissed.
 */
package com.mirono;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mirono.api.model.EventModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.CreateEventTask;
import com.mirono.task.GetMembersByLocationTask;
import com.mirono.task.TagLocationScheduleTask;
import com.mirono.task.UpdateTaggedLocationScheduleTask;
import com.mirono.tutorial.TutorialCache;
import com.mirono.util.CALogger;
import com.mirono.util.DateUtil;
import com.mirono.util.InputValidator;
import com.hs.view.InfoDialog;
import com.hs.view.MultichoiceDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateEventActivity extends BaseActivity{
	/**
	 * Members currently shown as tagged. showTagged clears and refills this list from the checked
	 * users, and createEvent passes this same instance both as users_tagged and to the tagging
	 * tasks.
	 */
	private List<UserModel> taggedMembers = new ArrayList<UserModel>();
	/**
	 * Event being edited, read from the intent once. Null means create mode, which changes the
	 * validation rules, the dialog texts and which tagging task runs after saving.
	 */
	private EventModel eventModel;
	 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_event);
		getButton(R.id.btnCreateEvent).setOnClickListener(this);
		getTextView(R.id.edit_start_date).setOnClickListener(this);
		getTextView(R.id.edit_start_time).setOnClickListener(this);
		getTextView(R.id.edit_end_date).setOnClickListener(this);
		getTextView(R.id.edit_end_time).setOnClickListener(this);
		getTextView(R.id.txt_change_tagged_members).setOnClickListener(this);
		
		// tutorialText is inherited. While it is unset, the tutorial button is shown and the text
		// is requested; the listener overwrites the field when the text arrives.
		if(this.tutorialText == null)
		{
			getButton(R.id.btnTutorial).setVisibility(View.VISIBLE);
			getButton(R.id.btnTutorial).setOnClickListener(this);
			this.tutorialText = TutorialCache.getTutorial(getApplicationContext(), "Create New Event",
					new TutorialCache.OnReceivedTutorialListener() {
					
					@Override
					public void onReceive(String text) {
						tutorialText = text;
					}
			});
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// This runs every time the activity starts. An event being edited is read from the intent
		// extra only once, so a return keeps what was typed.
		if(eventModel!=null)
		{
			return;
		}
		if(getIntent().hasExtra("event"))
		{
			eventModel = (EventModel)getIntent().getExtras().get("event");
			locationModel = eventModel.location;
			getTextView(R.id.text_title).setText(R.string.lbl_edit_event);
			getButton(R.id.btnCreateEvent).setText(getString(R.string.lbl_edit_this_event));
			displayEvent(eventModel); 
		}else
		{
			// In create mode the location comes from the "location" extra. If it is null,
			// loadMembersToTag fetches nothing and createEvent leaves the location fields unset.
			locationModel = (LocationModel)getIntent().getExtras().get("location");
			getTextView(R.id.text_title).setText(R.string.lbl_create_event);
			getButton(R.id.btnCreateEvent).setText(getString(R.string.lbl_create_this_event));
			displayEvent(null);
		}
	}
	
	private void displayEvent(EventModel model)
	{
		EditText title = getEditText(R.id.edit_title);
		TextView start_date = getTextView(R.id.edit_start_date);
		TextView start_time = getTextView(R.id.edit_start_time);
		TextView end_date = getTextView(R.id.edit_end_date);
		TextView end_time = getTextView(R.id.edit_end_time);
		EditText note = getEditText(R.id.edit_note);
		
		
		if(model!=null)
		{
			title.setText(model.title);
			note.setText(model.note);
			// Stored times are split at each space: the first part fills the date field and the
			// second fills the time field. A value with no space makes index 1 throw
			// ArrayIndexOutOfBoundsException.
			start_date.setText(model.start_time.split(" ")[0]);
			end_date.setText(model.end_time.split(" ")[0]);
			start_time.setText(model.start_time.split(" ")[1]);
			end_time.setText(model.end_time.split(" ")[1]);
			if(model.users_tagged!=null)
			{
				for(int i = 0; i<model.users_tagged.size(); i++)
				{
					UserModel x = model.users_tagged.get(i);
					// Flags every already-tagged user so that showTagged keeps all of them and the
					// member dialog later shows them checked.
					x.setIsTaggedMember(true);
				}
				showTagged(model.users_tagged);
			}
		}
	}
	
	/**
	 * On success this replaces the click listener and opens the picker for this tap. Later taps go
	 * to the new listener without fetching again. Nothing is fetched when there is no location.
	 */
	private void loadMembersToTag()
	{
		GetMembersByLocationTask task = new GetMembersByLocationTask(getActivityContext(),
				null, null, true)
		{
			
			
			@Override
			public void onSuccess(final ArrayList<?> users) {
				
				TextView txtTaggedMembers = getTextView(R.id.txt_change_tagged_members);
				txtTaggedMembers.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v) {
						// checked runs parallel to users. A user is checked if its own flag is set
						// or its user_id matches a current tagged member, compared
						// case-insensitively. A match also sets the flag, so the next showTagged
						// keeps that user.
						boolean []checked = new boolean[users.size()]; 
						int index = 0;
						for(Object obj : users)
						{
							UserModel x = (UserModel) obj;
							boolean isTagged = false;
							for(UserModel t : taggedMembers)
							{
								if(x.user_id.equalsIgnoreCase(t.user_id))
								{
									isTagged = true;
									x.setIsTaggedMember(true);
								}
							}
							checked[index] = x.getIsTaggedMember() || isTagged;
							index++;
						}
						
						MultichoiceDialog<UserModel> d = new MultichoiceDialog
						(mContext, "Select Members", users, checked, "Done")
						{
							
							@Override
							public void onSelected(int position, Object selectedItem,
									boolean isChecked) {
								
								// Only the flag on the fetched list changes. showTagged then
								// rebuilds taggedMembers from the whole list, so unchecking
								// everyone leaves it empty and blanks the label.
								UserModel user = (UserModel) users.get(position);
								user.setIsTaggedMember(isChecked);
								showTagged(users);
							}
						};
						d.show();
					}
				});
				// Runs the new listener at once, so the tap that triggered the fetch opens the
				// dialog as soon as the members arrive.
				txtTaggedMembers.performClick();
			}
			
		};
		if(locationModel!=null)
			task.execute(locationModel.location_id);
	}
	private void createEvent()
	{
		EditText title = getEditText(R.id.edit_title);
		TextView start_date = getTextView(R.id.edit_start_date);
		TextView start_time = getTextView(R.id.edit_start_time);
		TextView end_date = getTextView(R.id.edit_end_date);
		TextView end_time = getTextView(R.id.edit_end_time);
		EditText note = getEditText(R.id.edit_note);
		
		final EventModel event = new EventModel();
		// Edit mode copies the ids, user and schedule id from the existing event. The note and
		// times copied here are overwritten below from the form.
		if(eventModel!=null)
		{
			event.location_id = eventModel.location_id;
			event.location = locationModel;
			event.user = eventModel.user;
			event.note = eventModel.note;
			event.start_time = eventModel.start_time;
			event.end_time = eventModel.end_time;
			event.location_schedule_id = eventModel.location_schedule_id;
		}else
		if(locationModel!=null)
		{
			event.location_id = locationModel.location_id;
			event.location = locationModel;
		}
		
		// The cast holds because taggedMembers is created as an ArrayList. The list is shared, not
		// copied.
		event.users_tagged = (ArrayList<UserModel>) taggedMembers;
		event.title = title.getText().toString();
		event.note = note.getText().toString();
		// Date and time are joined with one space, the same layout that displayEvent splits and
		// validated parses.
		event.start_time = start_date.getText().toString() + " " + start_time.getText().toString();
		event.end_time = end_date.getText().toString() + " " + end_time.getText().toString(); 
		
		CreateEventTask task = new CreateEventTask(this, eventModel==null?"Create Event":"Update Event", "please wait...", false)
		{
			@Override
			public void onSuccess(final String location_schedule_id) { 
				// The result is delivered only when the dialog is dismissed. Touching outside does
				// not dismiss it, so the user must press OK.
				InfoDialog d = new InfoDialog(CreateEventActivity.this, "Create Event",
						eventModel==null?"Event created successfully":"Event updated successfully", "OK")
				{
					@Override
					public void onDismiss() {
						Intent data = new Intent();
						data.putExtra("event", event);
						CreateEventActivity.this.setResult(Activity.RESULT_OK, data); 
						CreateEventActivity.this.finish(); 
					}
				};
				
				d.show();
				d.setCanceledOnTouchOutside(false);
				
				// A new event is tagged using the schedule id returned by the server, while an
				// edit re-tags using the stored id. Both tasks start right after the dialog shows
				// and ignore their own success value.
				if(eventModel==null)
				{
					TagLocationScheduleTask task = new TagLocationScheduleTask(mContext, null, null, false)
					{
						
						@Override
						public void onSuccess(String check_in_id) {
						}
					};
					task.execute(location_schedule_id, taggedMembers);
				}else
				{
					UpdateTaggedLocationScheduleTask task = new UpdateTaggedLocationScheduleTask(mContext, null, null, false)
					{
						
						@Override
						public void onSuccess(String check_in_id) {
						}
					};
					task.execute(eventModel.location_schedule_id, taggedMembers);
				}
				
				
			} 
		}; 
		task.execute(event); 
	}
	private boolean validated()
	{
		// Stays false unless every check passes. Each failure shows a single error dialog and
		// stops. Empty fields are checked in this order: title, start date, start time, end date,
		// end time.
		boolean result = false;
		EditText title = getEditText(R.id.edit_title);
		EditText note = getEditText(R.id.edit_note);
		TextView startDate = getTextView(R.id.edit_start_date);
		TextView starttime = getTextView(R.id.edit_start_time);
		TextView endDate = getTextView(R.id.edit_end_date);
		TextView endTime = getTextView(R.id.edit_end_time);
		
		
		
		if(InputValidator.isEmpty(title))
		{
			InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please enter event title", "OK"); 
			d.show();
		}
		else
		if(InputValidator.isEmpty(startDate))
		{
			InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please select start date", "OK"); 
			d.show();
		}else
		if(InputValidator.isEmpty(starttime))
		{
			InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please select start time", "OK"); 
			d.show();
		}else
		if(InputValidator.isEmpty(endDate))
		{
			InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please select end date", "OK"); 
			d.show();
		}else
		if(InputValidator.isEmpty(endTime))
		{
			InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please select end time", "OK"); 
			d.show();
		} 
		else
		{
			// Parses the same "date time" text that createEvent sends.
			Date start = DateUtil.toDate(startDate.getText() + " " + starttime.getText());
			Date end = DateUtil.toDate(endDate.getText() + " " + endTime.getText());
			// A new event must not start in the past and must have a note. An edited event may not
			// move its start earlier than the stored start, and its end must not be in the past. A
			// note is not required when editing.
			if(eventModel==null)
			{
				//if new event, start must not be in the past
				if (InputValidator.isTimestampInPast(start))
				{
					InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Start date and time must not be in past", "OK"); 
					d.show();
					return result;
				}
				if(InputValidator.isEmpty(note))
				{
					InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please enter note", "OK"); 
					d.show();
					return result;
				}
			}else
			{
				//if edit event, start must not move earlier and end must not be in the past
				Date eventStart = DateUtil.toDate(eventModel.start_time);
				if(start.before(eventStart))
				{
					InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Start date and time cannot be decreased" +
							" than its current value", "OK"); 
					d.show();
					return result;
				}
				
				if(InputValidator.isTimestampInPast(end))
				{
					InfoDialog d = InfoDialog.getInstance(this, "ERROR", "End date and time must not be in past", "OK"); 
					d.show();
					return result;
				}
			}
			
			
			
			
			
			// before is strict, so an end equal to the start passes. For example, 10:00 to 10:00
			// on the same day is accepted.
			if(end.before(start))
			{
				InfoDialog d = InfoDialog.getInstance(this, "ERROR", "End date and time must be after the start date and time", "OK"); 
				d.show();
			}else
			{
				result = true;
			}
		}
		
		
		
		return result;
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId()==R.id.btnCreateEvent)
		{
			if(validated())
				createEvent();
		}else
		if(v.getId()==R.id.edit_start_date || v.getId()==R.id.edit_end_date)
		{
			showDatePicker(v.getId());
		}else
		if(v.getId()==R.id.edit_start_time || v.getId()==R.id.edit_end_time)
		{
			showTimePicker(v.getId());
		}else
		if(v.getId()==R.id.txt_change_tagged_members)
		{
			loadMembersToTag();
		}
	}

	private void showDatePicker(final int field_id)
	{
		// The picker always opens on today's date, not on the date already in the field.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog dt = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// DatePicker months are zero-based, so a monthOfYear of 0 becomes "01" in the
				// text.
				int month = monthOfYear + 1;
				CALogger.getInstance(getApplicationContext())
				.print("Start date = " + pad(year) + "-" + pad(month) + "-" + pad(dayOfMonth));
				if(field_id==R.id.edit_start_date)
				{
					getTextView(R.id.edit_start_date).setText(pad(year) + "-" +
								pad(month) + "-" + pad(dayOfMonth));
				}else
				if(field_id==R.id.edit_end_date)
				{
					getTextView(R.id.edit_end_date).setText(pad(year) + "-" +
								pad(month) + "-" + pad(dayOfMonth));
				}
			}
			
		}, year, month, day);

		
		dt.show();
		
	}
	
	private void showTimePicker(final int field_id)
	{
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		// The dialog shows a 12-hour clock, but the text uses hourOfDay with seconds fixed at
		// zero. For example, 9:05 PM is written as "21:05:00".
		TimePickerDialog timep = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
		{
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if(field_id==R.id.edit_start_time)
				{
					getTextView(R.id.edit_start_time).setText(
							pad(hourOfDay) + ":" + pad(minute) + ":00");
				}else
				if(field_id==R.id.edit_end_time)
				{
					getTextView(R.id.edit_end_time).setText(
							pad(hourOfDay) + ":" + pad(minute) + ":00");
				}
			}

		}, hour, minute, false);
		
		timep.show();
	
	}
	
	
	
	/**
	 * Left-pads to two digits for values below 10. For example, 7 becomes "07" and 12 stays "12".
	 */
	private static String pad(int c) {
	    if (c >= 10)
	        return String.valueOf(c);
	    else
	        return "0" + String.valueOf(c);
	}
	
	private void showTagged(ArrayList<?> users)
	{
		TextView txtTagged = getTextView(R.id.txt_tagged_members);
		// A null or empty list only blanks the label and leaves taggedMembers unchanged.
		if(users==null || users.isEmpty())
		{
			txtTagged.setText("");
			return;
		}
		
		taggedMembers.clear();
		 
		StringBuffer buff = new StringBuffer();
		for(Object obj : users)
		{
			UserModel x = (UserModel) obj;
			if(x.getIsTaggedMember())
			{
				taggedMembers.add(x);
				buff.append(x.getFullName() + ", ");
			}
		}
		// Removes the trailing ", ". For example, "A, B, " becomes "A, B".
		if(buff.length()>2)
			txtTagged.setText(buff.toString().substring(0, buff.length()-2));
		else txtTagged.setText(buff.toString());
	}
}
