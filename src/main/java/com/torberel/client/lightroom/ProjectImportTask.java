/*
 * Runs a file based project import in a fixed order: process locks the import file, then calls the
 * subclass's readProjectData and createProject. cleanup lets the subclass clean up first, then
 * deletes the import file, releases the lock and, unless the result is 0, deletes the recorded
 * project name file. The name, host and name file kept here are copied into a
 * ProjectImportTaskResult by populateTaskResultData.
 */
package com.torberel.client.lightroom;

import com.torberel.client.ProjectLockInfo;
import com.torberel.client.network.Host;
import com.torberel.core.file.FileLockManager;
import com.torberel.core.importer.ImportTask;
import com.torberel.core.importer.ImportTaskResult;
import com.torberel.core.importer.ProcessException;
import com.torberel.core.importer.TerminatedException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * An abstract base class for tasks classes which use files to import/create TorbeRel projects.
 */

public abstract class ProjectImportTask extends ImportTask {

	protected File importFile = null;

	private FileLockManager importLockManager = null;

	private String projectName = null;
	private Host projectHost = null;
	private File projectNameFile = null;

	public ProjectImportTask(int importPriority, File importFileVal) {
		super(importPriority);
		importFile = importFileVal;
	}

	/**
	 * Locking first means a missing or already locked file fails the task before any data is read.
	 */
	public void process() throws ProcessException, TerminatedException {

		lockImportFile();

		readProjectData();

		createProject();

	}

	private void lockImportFile() throws ProcessException {

		// A missing file is taken as already imported, since cleanup deletes the import file after
		// each run.
		if (!importFile.exists()) {
			throw new ProcessException("Import file has already been processed: " + importFile);
		}

		importLockManager = new FileLockManager(new ProjectLockInfo(), importFile);
		try {
			Map lockInfo = importLockManager.lock();
			// A non-null map means another holder has the lock; its HostName entry names the
			// holder in the message.
			if (lockInfo != null) {
				throw new ProcessException("Unable to obtain a lock on import file: " + importFile + ", currently in use by: " + lockInfo.get("HostName"));
			}
		}
		catch (IOException e) {
			throw new ProcessException("Error while trying to obtain a lock on import file: " + importFile, e);
		}

	}

	/**
	 * Final, so subclasses cannot change the order; handleCleanup runs while the import file, name
	 * and host are still set.
	 */
	protected final void cleanup() {

		handleCleanup();

		// Deleted whatever the result, so a later lockImportFile on the same path rejects it.
		if (importFile != null) {
			if (!importFile.delete()) {
				System.err.println("Unable to delete import file: " + importFile);
			}
		}
		importFile = null;

		if (importLockManager != null) {
			importLockManager.unlock();
			importLockManager = null;
		}

		ImportTaskResult taskResult = getTaskResult();
		// A result other than 0 removes the project name file that createProject recorded, so a
		// failed or terminated import does not leave it behind.
		if (taskResult != null && taskResult.getResult() != 0) {
			if (projectNameFile != null && projectNameFile.exists()) {
				projectNameFile.delete();
			}
			projectNameFile = null;
		}
		projectHost = null;

	}

	protected abstract void handleCleanup();

	public void setImportFile(File importFileVal) {
		importFile = importFileVal;
	}

	public File getImportFile() {
		return importFile;
	}

	protected String getProjectName() {
		return projectName;
	}

	protected void setProjectName(String projectNameVal) {
		projectName = projectNameVal;
	}

	protected Host getProjectHost() {
		return projectHost;
	}

	protected void setProjectHost(Host projectHostVal) {
		projectHost = projectHostVal;
	}

	protected File getProjectNameFile() {
		return projectNameFile;
	}

	protected void setProjectNameFile(File projectNameFileVal) {
		projectNameFile = projectNameFileVal;
	}

	protected abstract void readProjectData() throws InvalidProjectDataException, TerminatedException;

	protected abstract void createProject() throws ProcessException, TerminatedException;

	public String toString() {

		// Status 1 appends a processing marker to the name.
		String result = (projectName != null) ? projectName : "Project";

		int status = getStatus();
		if (status == 1) {
			result += " (processing...)";
		}

		return result;

	}

	protected ImportTaskResult createTaskResult() {
		return new ProjectImportTaskResult();
	}

	protected void populateTaskResultData(ImportTaskResult taskResult) {
		ProjectImportTaskResult projectTaskResult = (ProjectImportTaskResult) taskResult;
		projectTaskResult.setProjectName(projectName);
		projectTaskResult.setProjectHost(projectHost);
		projectTaskResult.setProjectNameFile(projectNameFile);
	}

}
