/*
 * Imports a project described by an XML file. The constructor parses the file and keeps the import
 * element and three image folder paths. readProjectData turns each image element into a
 * ProjectImageInfo and checks its high resolution file exists. createProject builds the project on
 * a chosen lab and host from the list readProjectData filled, so the two must run in that order.
 * When a lab, host or unique name is needed, the task blocks on modal dialogs run on the Swing
 * event thread. handleCleanup deletes the low resolution and thumbnail folders and drops all
 * parsed state.
 */
package com.torberel.client.lightroom;

import com.torberel.client.ImageProject;
import com.torberel.client.LabManager;
import com.torberel.client.TorbeRelHistory;
import com.torberel.client.album.flush.prefs.PreferenceManager;
import com.torberel.client.network.Host;
import com.torberel.core.importer.ImportTaskResult;
import com.torberel.core.importer.ProcessException;
import com.torberel.core.importer.TerminatedException;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A task class which uses an XML file to import/create a project.
 */

public class LightroomProjectImportTask extends ProjectImportTask {

	/**
	 * Name of the root element; only the first such element anywhere in the document is used.
	 */
	private static final String XML_LIGHTROOM_PROJECT_IMPORT_DATA = "LightroomProjectImportData";

	private static final String XML_PROJECT_NAME = "ProjectName";
	private static final String XML_HIGH_RES_PATH = "HighResPath";
	private static final String XML_LOW_RES_PATH = "LowResPath";
	private static final String XML_THUMBNAIL_PATH = "ThumbnailPath";
	private static final String XML_PROJECT_IMAGE = "ProjectImage";

	/**
	 * Folder paths read from the import file; each image name is resolved against them, and the
	 * constructor rejects a file missing any of the three.
	 */
	private String highResPath = null;
	private String lowResPath = null;
	private String thumbnailPath = null;

	/**
	 * Filled by readProjectData with one ProjectImageInfo per image element and cleared by
	 * handleCleanup.
	 */
	private List importImageList = null;

	/**
	 * Kept from the constructor so readProjectData can read the image entries later without
	 * parsing the file again.
	 */
	private Element projectImportElem = null;

	public LightroomProjectImportTask(int importPriority, File importFileVal) throws InvalidProjectDataException {

		super(importPriority, importFileVal);

		// extract the necessary data from the import file
		Exception xmlException = null;
		// Parser failures are gathered into one variable and rethrown once below, wrapped together
		// with the file name.
		try {

			Document projectImportDoc = XmlUtils.getDocument(importFile);

			NodeList projectImportList = projectImportDoc.getElementsByTagName(XML_LIGHTROOM_PROJECT_IMPORT_DATA);
			if (projectImportList.getLength() == 0) {
				throw new InvalidProjectDataException(
						"Cannot find element " + XML_LIGHTROOM_PROJECT_IMPORT_DATA + " in file: " + importFile);
			}
			projectImportElem = (Element) projectImportList.item(0);

			// The project name gets no check here; only the three paths are required, and
			// createProject later makes the name unique among the host's projects.
			setProjectName(XmlUtils.getNodeValue(projectImportElem, XML_PROJECT_NAME));

			highResPath = XmlUtils.getNodeValue(projectImportElem, XML_HIGH_RES_PATH);
			if (highResPath == null) {
				throw new InvalidProjectDataException("No high resolution image path provided");
			}

			lowResPath = XmlUtils.getNodeValue(projectImportElem, XML_LOW_RES_PATH);
			if (lowResPath == null) {
				throw new InvalidProjectDataException("No low resolution image path provided");
			}

			thumbnailPath = XmlUtils.getNodeValue(projectImportElem, XML_THUMBNAIL_PATH);
			if (thumbnailPath == null) {
				throw new InvalidProjectDataException("No thumbnail image path provided");
			}

		}
		catch (IOException e) {
			xmlException = e;
		}
		catch (ParserConfigurationException e) {
			xmlException = e;
		}
		catch (SAXException e) {
			xmlException = e;
		}
		if (xmlException != null) {
			throw new InvalidProjectDataException("Unable to read data for Lightroom project import from file: " + importFile, xmlException);
		}

	}

	/**
	 * Progress shows a single step here. The loop stops at the first image whose high resolution
	 * file is missing, so one bad entry fails the whole import before any project is created.
	 */
	protected void readProjectData() throws InvalidProjectDataException, TerminatedException {

		notifyProgressStringChanged(getProjectName() + ": Reading project data");
		notifyProgressBoundsChanged(0, 1);
		notifyProgressValueChanged(0);

		checkForStatusChange();

		// getElementsByTagName matches descendants at any depth, in document order, so nested
		// ProjectImage elements are included too.
		NodeList imageList = projectImportElem.getElementsByTagName(XML_PROJECT_IMAGE);
		importImageList = new ArrayList(imageList.getLength());
		for (int i = 0; i < imageList.getLength(); ++i) {

			Element imageElem = (Element) imageList.item(i);

			ProjectImageInfo imageInfo = new ProjectImageInfo(imageElem);
			importImageList.add(imageInfo);

			// Example: path "/in/high" and name "a.jpg" give "/in/high/a.jpg".
			String highResImagePath = (new File(highResPath, imageInfo.getHighResName())).getPath();
			File highResFile = new File(highResImagePath);
			if (!highResFile.exists()) {
				throw new InvalidProjectDataException("Unable to find high resolution image: " + highResImagePath);
			}

			// check after each image
			checkForStatusChange();

		}

	}

	/**
	 * Chooses lab and host, resolves a clash with existing project names, creates the project,
	 * adds one ImageData per entry of importImageList and saves. It then records the project in
	 * the host history and remembers its name file so the base class can delete it if the import
	 * does not complete.
	 */
	protected void createProject() throws ProcessException, TerminatedException {

		String projectNameVal = getProjectName();

		notifyProgressStringChanged(projectNameVal + ": Creating project");
		notifyProgressBoundsChanged(0, importImageList.size());

		PreferenceManager prefManager = SystemPreferences.getAdditionalPrefsManager();

		try {

			LabPrintLab lab = null;

			// the premier version always uses the premier lab
			LabManager labManager = LabManager.getInstance();
			if (labManager.isPremierVersion()) {
				lab = labManager.getPremierLab();
			}
			else {
				lab = getCreateLab(prefManager);
			}

			Host host = getCreateHost(prefManager);

			TorbeRelHistory history = TorbeRelHistory.buildHistory(host);

			// The existing projects on the chosen host decide whether the name clashes; the new
			// name replaces the task's name so progress text and the task result use it.
			List projectNamesList = history.getProjectNames();
			if (projectNamesList.contains(projectNameVal)) {

				String msg = "The project name you have chosen is already in use, please enter a different name:";
				projectNameVal = promptUntilUnique(msg, "Enter Project Name", projectNamesList, projectNameVal);

				setProjectName(projectNameVal);

				notifyProgressStringChanged(projectNameVal + ": Creating project");

			}

			ImageProject project = ImageProject.createProject(projectNameVal, lab, host, false);

			checkForStatusChange();

			// Stored so it can be copied into the task result.
			setProjectHost(host);

			checkForStatusChange();

			// One timestamp taken before the loop is shared by all images of this import.
			long timeStamp = System.currentTimeMillis();

			File highResFolder = new File(highResPath);
			File lowResFolder = new File(lowResPath);
			File thumbnailFolder = new File(thumbnailPath);

			checkForStatusChange();

			int counter = 0;

			Iterator iter = importImageList.iterator();
			while (iter.hasNext()) {

				ProjectImageInfo importInfo = (ProjectImageInfo) iter.next();

				String imageName = importInfo.getHighResName();
				// Low resolution and thumbnail names start equal to the high resolution name in
				// ProjectImageInfo, so all three files share a name but live in different folders.
				File highRes = new File(highResFolder, imageName);
				File lowRes = new File(lowResFolder, importInfo.getLowResName());
				File thumbnail = new File(thumbnailFolder, importInfo.getThumbnailName());

				ImageData imageData = new ImageData(project, timeStamp, imageName, highRes, lowRes, thumbnail);
				project.addImage(imageData);

				// Bounds were set to 0..size, so with 5 images the value steps 1 through 5 and
				// ends at the upper bound.
				notifyProgressValueChanged(counter + 1);

				// check after every image is added
				checkForStatusChange();

				++counter;

			}

			// Reached only when no termination was signalled while the images were added.
			project.saveProject();

			// update the local history
			File projectFolderParent = new File(SystemPreferences.getTorbeRelHome(host), "Projects");
			// The history entry goes under the host's home Projects/ProjectNameFiles folder, while
			// the name file remembered for cleanup sits in a ProjectNameFiles folder beside the
			// new project directory; both are named after the project directory.
			File execProjectDir = project.getProjectDir();
			File projectNameFileFolder = new File(execProjectDir.getParentFile(), "ProjectNameFiles");
			File historyProjectNameFileFolder = new File(projectFolderParent, "ProjectNameFiles");
			TorbeRelHistory.addProject(projectNameVal, execProjectDir.getName(), historyProjectNameFileFolder,
					project.getLabID(), project.getProjectFileVersion());

			setProjectNameFile(new File(projectNameFileFolder, execProjectDir.getName()));

		}
		catch (TerminatedException e) {
			// Rethrown as is, so a termination is not wrapped and reported as a processing error
			// by the catch below.
			throw e;
		}
		catch (Exception e) {
			throw new ProcessException("Unable to create TorbeRel project from Lightroom import file: " + importFile, e);
		}

	}

	/**
	 * Builds a final status line from the result code: 0 complete, 1 failed, 2 terminated, no
	 * result "failed or terminated", any other code adds nothing. It then removes the low
	 * resolution and thumbnail folders but leaves the high resolution folder, and nulls all state;
	 * the null checks skip paths that were never set.
	 */
	protected void handleCleanup() {

		String resultStr = getProjectName() + ": Import ";
		ImportTaskResult taskResult = getTaskResult();
		if (taskResult != null) {
			switch (taskResult.getResult()) {
				case 0:
					resultStr += "complete";
					break;
				case 1:
					resultStr += "failed";
					break;
				case 2:
					resultStr += "terminated";
					break;
			}
		}
		else {
			resultStr += "failed or terminated";
		}
		notifyProgressStringChanged(resultStr);

		notifyProgressBoundsChanged(0, 1);
		notifyProgressValueChanged(1);

		// delete the low resolution and thumbnail folders, and their parents if left without files
		if (lowResPath != null) {

			File lowResFolder = new File(lowResPath);
			FileUtils.deleteDir(lowResFolder);

			File lowResParent = lowResFolder.getParentFile();
			// The parent is deleted only when neither it nor any folder below it holds a file; a
			// parent with only empty subfolders counts as empty.
			if (lowResParent != null && !hasFiles(lowResParent)) {
				FileUtils.deleteFile(lowResParent);
			}

		}
		if (thumbnailPath != null) {

			File thumbnailFolder = new File(thumbnailPath);
			FileUtils.deleteDir(thumbnailFolder);

			File thumbnailParent = thumbnailFolder.getParentFile();
			if (thumbnailParent != null && !hasFiles(thumbnailParent)) {
				FileUtils.deleteFile(thumbnailParent);
			}

		}

		projectImportElem = null;
		highResPath = null;
		lowResPath = null;
		thumbnailPath = null;
		if (importImageList != null) {
			importImageList.clear();
			importImageList = null;
		}

	}

	/**
	 * Depth first walk that stops at the first file found; a folder that cannot be listed, where
	 * listFiles returns null, counts as having no files. Example: dir/a empty and dir/b/x.jpg give
	 * false for a, the loop goes on, b gives true and ends the walk.
	 */
	private boolean hasFiles(File dir) {
		// see if a folder and/or any of its child folders have any *files* in them
		boolean hasFiles = false;
		File[] fileList = dir.listFiles();
		if (fileList != null) {
			for (int i = 0; i < fileList.length; ++i) {
				File file = fileList[i];
				if (file.isFile()) {
					hasFiles = true; // one file is enough
				}
				else {
					hasFiles = hasFiles(file);
				}
				if (hasFiles) {
					break; // no sense checking further
				}
			}
		}
		return hasFiles;
	}

	/**
	 * A stored default lab ID is used only when non-empty and found by the lab manager; otherwise
	 * the user must pick from the sorted lab list.
	 */
	private LabPrintLab getCreateLab(PreferenceManager prefManager) {

		LabPrintLab lab = null;

		// see if a lab ID is stored in user prefs
		String labID = (String) prefManager.getPreference("LightroomPrefs", "DefaultLabID");
		if (labID != null && !labID.equals("")) {
			lab = LabManager.getInstance().getLabInfo(labID);
		}

		// if no default has been chosen, prompt the user to select one
		if (lab == null) {
			String msg = "Choose the lab to use for the Lightroom project being imported:";
			List labs = LabManager.getInstance().getLabList();
			Collections.sort(labs);
			lab = (LabPrintLab) promptUntilSelectionMade(msg, "Select Lab", labs);
		}

		return lab;

	}

	/**
	 * Both stored name and path must be present and must match a configured host; otherwise the
	 * user picks from all hosts.
	 */
	private Host getCreateHost(PreferenceManager prefManager) {

		Host host = null;

		// see if a host is stored in user prefs
		String hostName = (String) prefManager.getPreference("LightroomPrefs", "DefaultCreateHostName");
		String hostPath = (String) prefManager.getPreference("LightroomPrefs", "DefaultCreateHostPath");
		if (hostName != null && hostPath != null) {
			host = getHost(hostName, hostPath);
		}

		// if no default has been chosen, prompt the user to select one
		if (host == null) {
			String msg = "Choose the host to use for the Lightroom project being imported:";
			host = (Host) promptUntilSelectionMade(msg, "Select Host", SystemPreferences.getAllHosts());
		}

		return host;

	}

	/**
	 * Repeats the dialog while null comes back, as when the dialog is closed without a choice, so
	 * the caller always gets a selection.
	 */
	private Object promptUntilSelectionMade(String msg, String title, List optionsList) {
		Object result = null;
		while (result == null) {
			result = getValueFromUser(msg, title, JOptionPane.INFORMATION_MESSAGE, optionsList.toArray(), null);
		}
		return result;
	}

	/**
	 * Loops while the name is in the list; a closed dialog keeps the previous name, so the prompt
	 * reappears. Example: "Trip" is taken, the user enters "Trip 2", which is free, and the loop
	 * returns it.
	 */
	private String promptUntilUnique(String msg, String title, List valuesList, String currentValue) {
		String result = currentValue;
		while (valuesList.contains(result)) {
			String curVal = result;
			result = (String) getValueFromUser(msg, title, JOptionPane.INFORMATION_MESSAGE, null, result);
			// keep the previous name if the user gives no value
			if (result == null) {
				result = curVal;
			}
		}
		return result;
	}

	/**
	 * Shows a modal input dialog on the Swing event thread and blocks the calling thread until it
	 * closes. With selectionValues the pane offers a choice among them; with null it shows a text
	 * field prefilled with the initial value. Closing the window yields UNINITIALIZED_VALUE,
	 * returned as null; if invokeAndWait is interrupted or the runnable throws, the trace is
	 * printed and null returned.
	 */
	private Object getValueFromUser(final Object msg, final String title, final int msgType, final Object[] selectionValues, final Object initialSelectionValue) {

		// A holder is needed because the anonymous Runnable can only assign through a final
		// reference.
		final MutableObject result = new MutableObject();

		try {

			SwingUtilities.invokeAndWait(new Runnable() {

				public void run() {

					Frame rootFrame = JOptionPane.getRootFrame();
					try {

						// When isMac is set, the shared root frame is cleared while the dialog is
						// built; the finally block puts the previous frame back.
						if (SystemPreferences.isMac) {
							JOptionPane.setRootFrame(null);
						}

						Object[] options = { "OK" };

						JOptionPane pane = new JOptionPane(msg, msgType, JOptionPane.CANCEL_OPTION, null, options, options[0]);
						pane.setWantsInput(true);
						pane.setSelectionValues(selectionValues);
						pane.setInitialSelectionValue(initialSelectionValue);

						JDialog dialog = pane.createDialog(null, title);

						// Asks the pane to focus its input component before the dialog is shown.
						pane.selectInitialValue();

						dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

						// setVisible blocks until the modal dialog is closed, so the input value
						// is read only after the user is done.
						dialog.setVisible(true);

						Object value = pane.getInputValue();
						if (value == JOptionPane.UNINITIALIZED_VALUE) {
							result.object = null;
						}
						else {
							result.object = value;
						}

					}
					finally {
						// always set the root frame back to what it was before
						if (JOptionPane.getRootFrame() != rootFrame) {
							JOptionPane.setRootFrame(rootFrame);
						}
					}

				}

			});

		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return result.object;

	}

	/**
	 * Returns the last modal dialog found under parent if it can take focus, else parent itself;
	 * in getModalChildren's order a dialog precedes its own modal children.
	 */
	private Window getActiveWindow(Window parent) {

		Window active = parent;

		List modalWindows = getModalChildren(parent);

		if (!modalWindows.isEmpty()) {
			Dialog lastChild = (Dialog) modalWindows.get(modalWindows.size() - 1);

			if (lastChild.isFocusable()) {
				active = lastChild;
			}
		}

		return active;

	}

	/**
	 * Recurses through owned windows, collecting each modal Dialog followed by its modal
	 * descendants; non-modal windows are skipped together with anything they own.
	 */
	private List getModalChildren(Window parent) {

		List modalChildren = new ArrayList();

		Window[] children = parent.getOwnedWindows();
		for (int i = 0; i < children.length; i++) {

			Window child = children[i];

			// collect modal dialogs along with their own modal children
			if (child instanceof Dialog && ((Dialog) child).isModal()) {

				modalChildren.add(child);

				modalChildren.addAll(getModalChildren(child));

			}

		}

		return modalChildren;

	}

	/**
	 * Carries the dialog result set on the event thread back to the thread that called
	 * invokeAndWait.
	 */
	private class MutableObject {

		public Object object = null;

		public MutableObject() {
		}

	}

	/**
	 * Builds a temporary Host from the stored name and path and uses indexOf, which compares with
	 * equals, to return the matching configured instance or null.
	 */
	private Host getHost(String hostName, String hostPath) {

		List hosts = SystemPreferences.getAllHosts();

		int i = hosts.indexOf(new Host(hostName, new File(hostPath)));

		return (i >= 0) ? (Host) hosts.get(i) : null;

	}

	/**
	 * Data parsed from one ProjectImage element: the file names for the three folders and a
	 * key/value metadata map.
	 */
	private class ProjectImageInfo {

		private static final String XML_IMAGE_NAME = "ImageName";
		private static final String XML_IMAGE_METADATA = "MetaData";
		private static final String XML_METADATA_ENTRY = "Entry";
		private static final String XML_METADATA_KEY = "Key";
		private static final String XML_METADATA_VALUE = "Value";

		private String highResName = null;
		private String lowResName = null;
		private String thumbnailName = null;

		private Map metadataMap = null;

		public ProjectImageInfo(Element imageElem) throws InvalidProjectDataException {

			// getAttribute returns an empty string when the attribute is absent, so the length
			// check is what rejects a missing name.
			highResName = imageElem.getAttribute(XML_IMAGE_NAME);
			if (highResName == null || highResName.length() == 0) {
				throw new InvalidProjectDataException("No name provided for one or more images");
			}

			lowResName = thumbnailName = highResName;

			NodeList metadataList = imageElem.getElementsByTagName(XML_IMAGE_METADATA);

			// Sized from the number of MetaData elements, not entries; 3 elements give initial
			// capacity 4. Entries from all MetaData elements share one map, and a repeated key
			// keeps the last value.
			metadataMap = new HashMap((metadataList.getLength() * 4) / 3, 0.75f);

			for (int i = 0; i < metadataList.getLength(); ++i) {

				Element metadataElem = (Element) metadataList.item(i);
				NodeList entryList = metadataElem.getElementsByTagName(XML_METADATA_ENTRY);

				for (int j = 0; j < entryList.getLength(); ++j) {

					Element entryElem = (Element) entryList.item(j);
					String key = entryElem.getAttribute(XML_METADATA_KEY);
					String val = entryElem.getAttribute(XML_METADATA_VALUE);

					metadataMap.put(key, val);

				}

			}

		}

		public String getHighResName() {
			return highResName;
		}

		public void setHighResName(String val) {
			highResName = val;
		}

		public String getLowResName() {
			return lowResName;
		}

		public void setLowResName(String val) {
			lowResName = val;
		}

		public String getThumbnailName() {
			return thumbnailName;
		}

		public void setThumbnailName(String val) {
			thumbnailName = val;
		}

		/**
		 * Returns null for a key that was not present.
		 */
		public String getMetadataValue(String key) {
			return (String) metadataMap.get(key);
		}

	}

}
