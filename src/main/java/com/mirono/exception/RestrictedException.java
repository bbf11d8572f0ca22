/*
 * Checked exception that carries only a message and adds no fields.
 */
package com.mirono.exception;

/**
 * Thrown by Api when the server answers {"restricted":...,"message":...}, e.g. when the
 * member's subscription has expired. The message is the server's text.
 */
public class RestrictedException extends Exception {

	public RestrictedException(String message) {
		super(message);
	}
}
