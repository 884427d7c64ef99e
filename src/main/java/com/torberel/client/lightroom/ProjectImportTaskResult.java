/*
 * Holds the project name, host and project name file that a project import task copies in after
 * running, so callers can find the created project; each value stays null until set.
 */
package com.torberel.client.lightroom;

import com.torberel.client.network.Host;
import com.torberel.core.importer.ImportTaskResult;

import java.io.File;

/**
 * The result of a task that created a project.
 */

public class ProjectImportTaskResult extends ImportTaskResult {

	private String projectName = null;
	private File projectNameFile = null;
	private Host projectHost = null;

	public ProjectImportTaskResult() {
		super();
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String val) {
		projectName = val;
	}

	public File getProjectNameFile() {
		return projectNameFile;
	}

	public void setProjectNameFile(File val) {
		projectNameFile = val;
	}

	public Host getProjectHost() {
		return projectHost;
	}

	public void setProjectHost(Host val) {
		projectHost = val;
	}

}
