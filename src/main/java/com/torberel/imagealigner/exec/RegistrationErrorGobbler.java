/*
 * Collects the registration answers from a process's error stream into regInfo. Lines starting
 * with "LP:" that contain '=' are split at the first '='.
 */
package com.torberel.imagealigner.exec;

import com.torberel.imagealigner.StreamGobbler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class RegistrationErrorGobbler extends StreamGobbler {
	Map regInfo = new HashMap();

	RegistrationErrorGobbler(InputStream input, String type) {
		super(input, type);
	}

	RegistrationErrorGobbler(InputStream input, String type, boolean keepHistory) {
		super(input, type, keepHistory, "LP: close = 1");
	}

	public void processLine(String line) {
		int equalSignPosition;
		if (line != null && line.startsWith("LP:") &&
				(equalSignPosition = line.indexOf('=')) != -1) {
			String msgKey = line.substring(0, equalSignPosition).trim();
			String msgVal = line.substring(equalSignPosition + 1).trim();
			// The key keeps its prefix: "LP: a = 1" stores "LP: a" mapped to "1". A repeated key
			// keeps the last value.
			regInfo.put(msgKey, msgVal);
		}
	}
}
