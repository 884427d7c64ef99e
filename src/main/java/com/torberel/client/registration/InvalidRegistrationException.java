package com.torberel.client.registration;

/**
 * Thrown by a RegistrationReader when a registration file cannot be read.
 */
public class InvalidRegistrationException extends Exception {

	public InvalidRegistrationException(String message) {
		super(message);
	}

	public InvalidRegistrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
