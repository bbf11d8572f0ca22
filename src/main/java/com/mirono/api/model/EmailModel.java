/*
 * Carries a single email address on top of the base response fields.
 */
package com.mirono.api.model;

public class EmailModel extends BaseModel {
	public String email;
}
