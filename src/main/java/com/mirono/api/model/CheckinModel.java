/*
 * One check-in: who checked in, where, when they checked in and out, their position, a note and
 * discussion flags, with the user and location nested.
 */
package com.mirono.api.model;

public class CheckinModel extends BaseModel {

	public String check_in_id;
	public String user_id;
	public String location_id;
	public String date_check_in;
	public String date_check_out;
	public String lat_check_in;
	public String long_check_in;
	public String ip_address;
	public String note;
	public String discussion_only;
	public String discussion_title;
	public UserModel user;
	public LocationModel location;

}
