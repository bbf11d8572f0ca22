/*
 * One timeline entry, which may be a task, an alert, a discussion, a check-in or a photo; its kind
 * is inferred from which fields are set. The is* methods classify the entry, and
 * getPostTypeForLike maps that kind to a post-type string. isScheduledOn places the entry on
 * calendar days using its creation and due dates, and missing like counts read as zero.
 */
package com.mirono.api.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;

public class TimelineModel extends BaseModel {

	public String task_id;
	public String location_id;
	public String created_by;
	public String completed_by;
	public String discussion_only;
	public String title;
	public String note;
	public String creation_date;
	public String due_date;
	public String completed_date;
	public String discussion_title;
	public String photo_id;
	public String alert;
	public Long total_likes;
	public Long total_dislikes;
	public ArrayList<UserModel> user_likes;
	public ArrayList<UserModel> user_dislikes;
	public UserModel created_by_user;
	public UserModel user_assigned;
	public ArrayList<CommentModel> comments;
	public ArrayList<PictureModel> photos;
	public ArrayList<UserModel> users_tagged;
	public LocationModel location;
	public Integer comment_count;

	// for checkin
	public String check_in_id;
	public String date_check_in;
	public String date_check_out;
	public String lat_check_in;
	public String long_check_in;
	public String ip_address;
	public String user_id;
	public UserModel user;
	public ArrayList<PictureModel> pictures;
	public Long date;
	public String date_posted;

	public Class<?> photosElementType() {
		return PictureModel.class;
	}

	public Class<?> picturesElementType() {
		return PictureModel.class;
	}

	public Class<?> commentsElementType() {
		return CommentModel.class;
	}

	public Class<?> users_taggedElementType() {
		return UserModel.class;
	}

	public Class<?> user_likesElementType() {
		return UserModel.class;
	}

	public Class<?> user_dislikesElementType() {
		return UserModel.class;
	}

	// methods
	public boolean isAlert() {
		// An alert is a row with a task id whose alert flag is "1", in any letter case.
		if (task_id != null && alert != null
				&& alert.equalsIgnoreCase("1")) {
			return true;
		}
		return false;
	}

	public boolean isTask() {
		// A task is a row with a task id and either no alert flag or "0". A flag such as "2" makes
		// the row neither a task nor an alert.
		if (task_id != null && (alert == null || alert.equalsIgnoreCase("0"))) {
			return true;
		}
		return false;
	}

	public boolean isDiscussion() {
		// A discussion has no task id and discussion_only equal to "1".
		if (task_id == null && (discussion_only != null && discussion_only.equalsIgnoreCase("1"))) {
			return true;
		}

		return false;
	}

	public boolean isCheckIn() {
		// A check-in has no task id, discussion_only missing or "0", and no photo id, so a plain
		// entry that has a photo id is not a check-in.
		if (task_id == null
				&& (discussion_only == null || discussion_only
						.equalsIgnoreCase("0")) && !isPhoto()) {
			return true;
		}

		return false;
	}

	public String getTitle() {
		// Discussions keep their heading in discussion_title, which is used when title is null.
		return (title != null) ? title : discussion_title;
	}

	public Long getTotalLikes() {
		return (total_likes == null) ? new Long(0) : total_likes;
	}

	public Long getTotalDislikes() {
		return (total_dislikes == null) ? new Long(0) : total_dislikes;
	}

	public boolean isLikedByMe(UserModel you) {
		if (user_likes != null) {
			for (UserModel x : this.user_likes) {
				// Ids match regardless of letter case. Neither the list entries nor you are
				// null-checked, so every entry needs a user_id and you must be non-null.
				if (x.user_id.equalsIgnoreCase(you.user_id)) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean isDislikedByMe(UserModel you) {
		if (this.user_dislikes != null) {
			for (UserModel x : this.user_dislikes) {
				if (x.user_id.equalsIgnoreCase(you.user_id)) {
					return true;
				}
			}
		}

		return false;
	}

	public String getPostTypeForLike() {
		// Checked in this order. A task with alert "1" returns "alert" before isTask is reached,
		// and a photo entry with no task id and no discussion flag matches none of the tests, so
		// it returns "unknown".
		if (this.isAlert()) {
			return "alert";
		} else if (this.isDiscussion()) {
			return "discussion";
		} else if (this.isCheckIn()) {
			return "checkin";
		} else if(this.isTask()){
			return "task";
		}

		return "unknown";
	}

	public boolean isPhoto() {

		// A blank or whitespace-only id does not count as a photo.
		if (this.photo_id != null && this.photo_id.trim().length() > 0)
			return true;

		return false;
	}

	public boolean isScheduledOn(DateTime date) {

		try {

			Calendar calDate = date.toCalendar(Locale.getDefault());
			Calendar start = this.getCalendar(this.creation_date);
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			// With no due date, the range is only the creation day. With one, it runs from
			// 00:00:00 on the creation day to 23:59:59 on the due day.
			String end_date = creation_date;
			if (due_date != null && due_date.trim().length() > 0)
				end_date = due_date;

			Calendar end = this.getCalendar(end_date);
			end.set(Calendar.HOUR_OF_DAY, 23);
			end.set(Calendar.MINUTE, 59);
			end.set(Calendar.SECOND, 59);

			// Both ends are inclusive, so an instant exactly at the start or end counts.
			if (calDate.compareTo(start) == 0
					|| calDate.compareTo(end) == 0
					|| (calDate.after(start) && calDate.before(end))) {
				return true;
			}

		} catch (Exception ex) {
			// A null or unparseable date makes getCalendar return null, so the set call throws and
			// the method returns false.
			ex.printStackTrace();
		}

		return false;
	}

	public boolean isCheckout() {
		// Treated as checked out once a non-blank checkout time is present.
		if (this.date_check_out != null
				&& this.date_check_out.trim().length() > 0) {
			return true;
		}
		return false;
	}

}
