/*
 * A notification for a user, linking to the check-in, discussion, alert, task, photo, file or
 * schedule it concerns, with its creator and site.
 */
package com.mirono.api.model;

public class NotificationModel extends BaseModel {
	
	public String notification_id;
	public String user_id;
	public String date_created;
	public String note;
	public String check_in_id;
	public String discussion_id;
	public String alert_id;
	public String photo_id;
	public String location_id;
	public String task_id;
	public String sponsor_id;
	public String file_id;
	public String location_schedule_id;
	public String created_by;
	public String read;
	public String link;
	public UserModel created_by_user;
	public LocationModel location;
	
	
	public boolean hasDetails(){
		boolean hasDetails = false;
		// A check-in link always means no details. Without one, any of the discussion, alert,
		// task, photo, file or schedule ids makes it true; sponsor_id and link are not checked.
		if(this.check_in_id == null){						
			if(this.discussion_id != null)
				hasDetails = true;
			else if(this.alert_id != null)
				hasDetails = true;
			else if(this.task_id != null)
				hasDetails = true;
			else if(this.photo_id != null)
				hasDetails = true;
			else if(this.file_id != null)
				hasDetails = true;
			else if(this.location_schedule_id != null)
				hasDetails = true;
		}	
		
		return hasDetails;
	}

}
