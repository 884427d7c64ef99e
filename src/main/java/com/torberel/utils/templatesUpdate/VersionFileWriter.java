package com.torberel.utils.templatesUpdate;

import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.maskfilesUpdate.UpdateMaskFileConstants;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a local version file: a root element holding, per group, an element with an ID child and
 * a VER child, the shape MaskFileReadXMLFile reads. The work is done in the constructor; errors are
 * printed, not thrown.
 */
public class VersionFileWriter {

	/**
	 * Writes a template version file (UpdateTemplateConstants' element names).
	 * @param path the version file
	 * @param idToVersion group ID to version
	 */
	public VersionFileWriter(String path, Hashtable idToVersion) {
		this(path, idToVersion, UpdateTemplateConstants.rootElementName, UpdateTemplateConstants.versionInfoElementName);
	}

	/**
	 * Writes a version file with the given root and entry element names, so each reader finds its
	 * own entries (the mask files use UpdateMaskFileConstants' names).
	 */
	public VersionFileWriter(String path, Hashtable idToVersion, String rootElementName, String versionInfoElementName) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(rootElementName);
			Enumeration keys = idToVersion.keys();
			while (keys.hasMoreElements()) {
				Object id = keys.nextElement();
				Element entry = doc.createElement(versionInfoElementName);
				entry.appendChild(XmlUtils.createNode(doc, UpdateMaskFileConstants.templateNameAttributeName, id));
				entry.appendChild(XmlUtils.createNode(doc, UpdateMaskFileConstants.templateVersionAttributeName, idToVersion.get(id)));
				root.appendChild(entry);
			}
			doc.appendChild(root);

			OutputStream out = new FileOutputStream(path);
			try {
				XmlQuickFix.saveDocument(doc, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			System.err.println("VersionFileWriter: could not write " + path + " " + e);
			e.printStackTrace();
		}
	}
}
