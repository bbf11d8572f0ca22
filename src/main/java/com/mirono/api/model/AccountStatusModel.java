/*
 * Holds a user's account status and days-left count, both as strings.
 */
package com.mirono.api.model;

public class AccountStatusModel extends BaseModel {

	public String user_id;
	public String status;
	public String days_left;

}
