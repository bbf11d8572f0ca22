/*
 * A work site with its address, coordinates, geofence sizes, permissions and creator, all stored
 * as strings. The getters convert these to numbers and return 0 when a value is missing or not
 * numeric. The creator id comes from the nested user info when that is present, and otherwise from
 * the plain created_by_user field.
 */
package com.mirono.api.model;

import com.mirono.AppConstant;

public class LocationModel extends BaseModel {

	public String location_id;
	public String user_id;
	public String name;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String lat;
	public String lng;
	public String active;
	public String created_date;
	public String last_edited_date;
	public String check_in_boundary;
	public String check_out_boundary;
	public String last_check_in;
	public String number_files;
	public String number_photos;
	public String last_file;
	public String last_photo;
	public String added_date;
	public String added_by;
	public String location_users_id;
	public String permission_invite;
	public String permission_reports;
	public String ip_address;
	public String project_type;
	public String project_details;
	public String created_by_user;
	public String access_notes;
	public String confirmed;
	public String latest_check_in;
	public String latest_upload;
	public String latest_edit;
	public UserModel created_by_user_info;
	/**
	 * Not a public field, so it changes only through setPrivate.
	 */
	private boolean isPrivate;

	// methods
	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public String getCreatedByUserId(){
		
		// Nested info wins even when its user_id is null, so a nested object without an id gives
		// null rather than created_by_user.
		return created_by_user_info!=null ? created_by_user_info.user_id : created_by_user;
		
	}
	
	public double getLatitude() {
		if (this.lat != null) {
			try {
				// A null or bad value returns 0, which is also a real coordinate, so 0 cannot be
				// told apart from a missing value.
				return Double.parseDouble(this.lat);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	public double getLongitude() {
		if (this.lng != null) {
			try {
				return Double.parseDouble(this.lng);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	// check geo-fence boundary, converted from yards to meters
	public float getCheck_in_boundary() {
		float boundary = 0;
		try {
			// Whole numbers only: "50" is multiplied by AppConstant.YARD. A decimal such as "50.5"
			// fails Integer.parseInt and gives 0, the same as null.
			boundary = (float) (Integer.parseInt(this.check_in_boundary) * AppConstant.YARD);
		} catch (Exception ex) {
		}
		return boundary;
	}

	public float getCheck_out_boundary() {
		float boundary = 0;
		try {
			boundary = (float) (Integer.parseInt(this.check_out_boundary) * AppConstant.YARD);
		} catch (Exception ex) {
		}
		return boundary;
	}

	public int getLocationId() {

		int id = 0;
		try {
			// A null or non-numeric id gives 0.
			id = Integer.parseInt(location_id);
		} catch (Exception ex) {
		}

		return id;
	}

}
