package com.torberel.client.lightroom;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filename filter for only returning possible project name file files.
 */

public class ProjectNameFileFilter implements FilenameFilter {

	public boolean accept(File dir, String name) {

		boolean result = false;

		if (name.indexOf(".") == -1) {
			result = true;
		}

		return result;

	}

}
