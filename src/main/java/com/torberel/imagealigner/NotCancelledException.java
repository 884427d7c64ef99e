/*
 * Unchecked exception, declared by stopProcessing, carrying only a message.
 */
package com.torberel.imagealigner;

public class NotCancelledException extends RuntimeException {

	public NotCancelledException(String message) {
		super(message);
	}

}
