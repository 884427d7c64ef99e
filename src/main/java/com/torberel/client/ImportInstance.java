/*
 * Records one import source: its folder, whether that folder was writable, a label taken from the
 * top of its path, and a timestamp. It can be built from a file, using the current time or a given
 * one, or read back from an import-instance element, and toXML writes the same layout. That layout
 * is an original-folder child with writeable and label attributes and the folder path as text,
 * followed by a time-stamp child.
 */
package com.torberel.client;

import com.torberel.utils.XmlUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImportInstance {

	private File   originalFolder  = null;
	private boolean bIsWriteable 		= true;
	private String strLabel 			= null;
	private long   timeStamp	 		= -1;

    public static final String IMPORT_INSTANCE	  = "import-instance";
	private static final String ORIGINAL_FOLDER   = "original-folder";
	private static final String WRITEABLE 		  = "writeable";
	private static final String TIME_STAMP		  = "time-stamp";
	private static final String LABEL			  = "label";

	/**
	 * The argument may be a folder or a file inside one. For a file, the helpers below use its
	 * parent folder.
	 */
	public ImportInstance(File file) {
		strLabel = getLabel(file);
		bIsWriteable = isWriteable(file);
		originalFolder = getFolder(file);
		timeStamp = System.currentTimeMillis();
	}
	
	public ImportInstance(File file, long time) {
		strLabel = getLabel(file);
		bIsWriteable = isWriteable(file);
		originalFolder = getFolder(file);
		timeStamp = time;
	}

	/**
	 * Reads the first original-folder element. writeable is true only for "true" in any letter
	 * case. A missing time-stamp gives 0, while the other constructors set the time themselves,
	 * and a non-numeric time-stamp throws NumberFormatException.
	 */
	public ImportInstance(Element elem) {
		NodeList nList = elem.getElementsByTagName(ORIGINAL_FOLDER);
		if (nList != null) {
			Element elem2 = (Element) nList.item(0);
			strLabel = elem2.getAttribute(LABEL);
			bIsWriteable = "true".equalsIgnoreCase(elem2.getAttribute(WRITEABLE));
		}
		String file = XmlUtils.getNodeValue(elem, ORIGINAL_FOLDER);
		originalFolder = (file == null) ? null : new File(file);
		String time = XmlUtils.getNodeValue(elem, TIME_STAMP);
		timeStamp = (time == null) ? 0 : Long.parseLong(time);
	}

	/* -------------------------------------------------------------------- */

	private File getFolder(File file) {
		// A folder is kept as it is, and a file gives its parent.
		return (file.isDirectory()) ? file : file.getParentFile();
	}

	/* -------------------------------------------------------------------- */

	private boolean isWriteable(File file) {
		// Writability is checked on the folder, not on the file itself.
		return (file.isDirectory()) ? file.canWrite() : file.getParentFile().canWrite();
	}

	/* -------------------------------------------------------------------- */

	// walks up to the root of the path and uses its name as the label
	private String getLabel(File file) {
		// For example, the relative path photos/trip walks up to photos, which has no parent, so
		// the label is "photos".
		File drive = new File(file.toString());
		while (drive.getParentFile() != null) { drive = drive.getParentFile(); }
		return drive.getName();
	}

	/* -------------------------------------------------------------------- */

	public boolean isWriteable() { return bIsWriteable; }
	public long getTimeStamp() { return timeStamp; }
	public String getLabel() { return strLabel; }
	public File getOriginalFolder() { return originalFolder; }
	public void setOriginalFolder(File file) { originalFolder = file; }

	/* -------------------------------------------------------------------- */

	public Element toXML(Document doc) {
		// The folder path text node is added only when a folder is set. The label attribute and
		// the time-stamp child are always written.
		Element importNode = doc.createElement(IMPORT_INSTANCE);
		Element folderNode = doc.createElement(ORIGINAL_FOLDER);
		folderNode.setAttribute(WRITEABLE, String.valueOf(bIsWriteable));
		folderNode.setAttribute(LABEL, strLabel);
		if (originalFolder != null)
			folderNode.appendChild(doc.createTextNode(originalFolder.getAbsolutePath()));
		importNode.appendChild(folderNode);
		importNode.appendChild(XmlUtils.createNode(doc, TIME_STAMP,
											   String.valueOf(timeStamp)));
		return importNode;
	}

	/* -------------------------------------------------------------------- */
}
