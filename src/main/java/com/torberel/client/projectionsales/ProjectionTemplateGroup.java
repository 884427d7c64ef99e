/*
 * Builds a named list of DigitalTemplateThumb entries from projection template folders, either as
 * listed in a group XML file or, with no file, from every subdirectory of the projection template
 * directory that contains a template.xml. It fills the groupName and templatesList fields
 * inherited from TemplateGroup, and toString returns the name.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.album.flush.DigitalTemplateThumb;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectionTemplateGroup extends TemplateGroup {
	
	/**
	 * Constructor.  Builds the group of all templates in the projection template directory.
	 * 
	 * @throws Exception
	 */
	public ProjectionTemplateGroup() throws Exception {
		this(null);
	}

	public ProjectionTemplateGroup(File xmlFile) throws Exception {
		// In the XML path each DigitalTemplateThumb element's text is a folder name under the
		// template directory, and any failure to load one propagates; the directory scan instead
		// prints and skips failed folders.
		if(xmlFile != null) {
			Document doc = XmlUtils.getDocument(xmlFile);
			groupName = XmlUtils.getNodeValue(doc, "GroupName");
			
			NodeList nList = doc.getElementsByTagName("DigitalTemplateThumb");
			templatesList = new ArrayList();
			int len = nList.getLength();
			for(int ct=0;ct<len;ct++) {
				Node node = nList.item(ct);
				if(node instanceof Element) {
					File f = new File(ProjectionPreferences.getProjectionTemplateDir(), XmlUtils.getNodeValue((Element)node));
					if(f != null) {
						add(f);
					}
				}
			}
			groupFile = xmlFile;
		} else {
			groupName = "All Frames";
			templatesList = new ArrayList();

			File[] files = ProjectionPreferences.getProjectionTemplateDir().listFiles();
			if(files != null) {
				// File ordering compares path names, so folders are added in path order.
				Arrays.sort(files);
				for(int ct=0;ct<files.length;ct++) {
					if(new File(files[ct], "template.xml").exists()) {
						try {
							add(files[ct]);
						} catch(Exception e) { e.printStackTrace(); }
					}
				}
			}
		}
	}
	
	/**
	 * Attempts to add the specified directory as a DigitalTemplateThumb.
	 * 
	 * @param dir
	 * @throws Exception
	 */
	public void add(File dir) throws Exception {
		// Exceptions from the DigitalTemplateThumb constructor reach the caller and nothing is
		// added.
		DigitalTemplateThumb dtt = new DigitalTemplateThumb(dir);
		if(dtt != null) {
			templatesList.add(dtt);
		}
	}

	public String toString() {
		return groupName;
	}
}
