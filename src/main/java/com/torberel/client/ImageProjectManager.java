/*
 * Shares one loaded ImageProject per project folder and counts how many callers hold it.
 * getProject(File) loads a project on its first request and raises the count on later ones.
 * releaseProject lowers the count, and at zero it waits for any save in progress, ends the
 * project's import and drops the entry. getProject(String) finds a project by reading the
 * project-id from each project's XML file, then goes through getProject(File), so the count is
 * kept the same way.
 */
package com.torberel.client;

import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Frame;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JProgressBar;

import org.w3c.dom.Document;

public class ImageProjectManager {
	
	/**
	 * The holder class is initialized on the first getInstance call, and class initialization
	 * creates INSTANCE exactly once.
	 */
	private static class SingletonHolder {
        private static final ImageProjectManager INSTANCE = new ImageProjectManager();  
	}
	
	public static ImageProjectManager getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * The count starts at 1 for the caller whose request loaded the project. When it returns to 0,
	 * isInUse reports false.
	 */
	private static class ProjectReferenceCounter {
		private ImageProject project = null;
		private int useCount = 0;
		
		public ProjectReferenceCounter(ImageProject proj) {
			project = proj;
			useCount = 1;
		}
		
		public ImageProject getProject() {
			return project;
		}
		
		public void incrementUseCount() {
			useCount++;
		}

		public void decrementUseCount() {
			useCount--;
		}
		
		public boolean isInUse() {
			if (useCount == 0) 
				return false;
			else
				return true;
		}
	}

	/**
	 * Keys are project folder File objects. releaseProject looks entries up with
	 * project.getProjectDir(), so that must equal the File passed to getProject.
	 */
	private Map loadedProjectMap = null;
	
	public ImageProjectManager() {
		loadedProjectMap = new HashMap();
	}
	
	/* -------------------------------------------------------------------- */
	
	private String openAttribute(Document doc, String strName) {
		// Returns null when the lookup throws. The error is only logged.
		String val = null;

		try {
			val = XmlUtils.getNodeValue(doc, strName);
		} catch (Exception e) {
			System.err.println(new StringBuffer(" THERE WAS AN ERROR OPENING THE ATTRS OF THE PROJECT IN IMAGEPROJECT.java ").append(e).toString());
		}

		return val;
	}

	/* -------------------------------------------------------------------- */

	public ImageProject getProject(String projID, JProgressBar progBar, 
								   boolean bShowLabError, Frame parent, boolean suppressDialogs) 
	throws Exception {
		// Entries in the project-name folder are matched by name to folders of the same name under
		// the project directory. An empty or unreadable listing returns null.
		File[] fileList = SystemPreferences.getProjectNameFileDirectory().listFiles();
		if (fileList == null || fileList.length == 0) return null;
		
		boolean bUseProg = (progBar != null);
		// The maximum is the entry count, and the value is set to the current index before each
		// entry, so it reaches at most length minus 1.
		if (bUseProg) progBar.setMaximum(fileList.length);

		for (int ct = 0; ct < fileList.length; ct++) {
			if (bUseProg) progBar.setValue(ct);

			File file = new File(SystemPreferences.getProjectDirectory(), fileList[ct].getName());
			
			if (file.exists()) {
				
				File xmlFile =SystemPreferences.getProjectFile(file);
				Document doc = null;

				try {
					doc = XmlUtils.getDocument(xmlFile);
				} catch (Exception ioe) {
					System.err.println(new StringBuffer("THERE WAS AN ERROR OPENING UP A PROJECT FILE ").append(ioe).toString());
				}
				if (doc != null) {
					String strProjectID = openAttribute(doc, "project-id");
					// The first project whose id matches is returned through the counting
					// overload. Files that fail to parse or have no id are skipped.
					if (strProjectID != null && projID.equals(strProjectID)) {
						return getProject(file, progBar, bShowLabError, parent, suppressDialogs);
					}
				}
			}
		}
		return null;
	}

	/* -------------------------------------------------------------------- */
	
	public synchronized ImageProject getProject(File file, JProgressBar progBar, 
												boolean bShowLabError, Frame parent, boolean suppressDialogs)
	throws Exception {
		// The method is synchronized so that the lookup and the insert cannot interleave with
		// another load or release. A load that returns null is not cached, so a later request
		// tries again.
		ProjectReferenceCounter refCounter = (ProjectReferenceCounter) loadedProjectMap.get(file);
		
		ImageProject project = null;
		if (refCounter == null) {
			project = ImageProject.getProject(file, progBar, bShowLabError, parent, suppressDialogs);
			if (project != null) {
				loadedProjectMap.put(file, new ProjectReferenceCounter(project));
			}
		} else {
			project = refCounter.getProject();
			refCounter.incrementUseCount();
		}
		
		return project;
	}
	
	/* -------------------------------------------------------------------- */
	
	public synchronized void releaseProject(ImageProject project) {
		// Releasing a project that is not in the map does nothing.
		ProjectReferenceCounter refCounter = (ProjectReferenceCounter) loadedProjectMap.get(project.getProjectDir());
		
		if (refCounter != null) {
			refCounter.decrementUseCount();
			if (!refCounter.isInUse()) {
				
				if (project.isProjectSaving()) {
					// Waits on the project's own monitor until it reports it is no longer saving.
					// Interrupts are swallowed and the condition is checked again.
					synchronized (project) {
						while (project.isProjectSaving()) {
							try { project.wait(); } catch(InterruptedException e) {}
						}
					}
				}
				
				project.terminateImport();
				
				loadedProjectMap.remove(project.getProjectDir());
			}
		}
	}
	
	/* -------------------------------------------------------------------- */
	
}
