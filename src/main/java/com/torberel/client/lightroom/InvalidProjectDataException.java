package com.torberel.client.lightroom;

import com.torberel.core.importer.ProcessException;

/**
 * Reports that the data of a project import file is missing or cannot be read.
 */
public class InvalidProjectDataException extends ProcessException {

	public InvalidProjectDataException(String message) {
		super(message);
	}

	public InvalidProjectDataException(String message, Exception cause) {
		super(message, cause);
	}
}
