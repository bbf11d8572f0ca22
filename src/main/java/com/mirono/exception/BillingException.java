/*
 * Checked exception that carries the billing response code, so callers can tell a user cancel from
 * other failures.
 */
package com.mirono.exception;

/**
 * A purchase that did not complete, with the billing service's response code.
 */
public class BillingException extends Exception {

	private int responseCode;

	public BillingException(int responseCode) {
		// The message includes the code, for example "billing response 1".
		super("billing response " + responseCode);
		this.responseCode = responseCode;
	}

	/**
	 * True when the user cancelled (Billing.BILLING_RESPONSE_RESULT_USER_CANCELED).
	 */
	public boolean isCancelled() {
		return responseCode == 1;
	}
}
