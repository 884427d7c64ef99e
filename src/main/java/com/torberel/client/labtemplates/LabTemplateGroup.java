/*
 * Builds a template group from an XML file, named by its GroupName value. The text of each
 * DigitalTemplateThumb element is looked up by file name among the already loaded templates, and
 * only templates of the current lab are kept.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.AllTemplatesGroup;
import com.torberel.client.album.flush.DigitalTemplateThumb;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LabTemplateGroup extends TemplateGroup {

	public LabTemplateGroup(File xmlFile, AllTemplatesGroup allTemplatesGrp) throws IOException, ParserConfigurationException, SAXException {
		// This must be set before the loop, which looks thumbs up through allTemplates.
		this.allTemplates = allTemplatesGrp;

		Document doc = XmlUtils.getDocument(xmlFile);
		this.groupName = XmlUtils.getNodeValue(doc, "GroupName");
		NodeList nList = doc.getElementsByTagName("DigitalTemplateThumb");

		this.templatesList = new ArrayList<DigitalTemplateThumb>();
		int len = nList.getLength();
		
		String labID = ImageMain.mainImageMain.getLab().getLabID();
		// A null lab ID becomes "-1", so the equals check below cannot fail on null.
		labID = (labID == null) ? "-1" : labID;
		
		for (int ct = 0; ct < len; ct++) {
			Node node = nList.item(ct);
			if ((node instanceof Element)) {
				File f = new File(SystemPreferences.getDigitalTemplateDir(), XmlUtils.getNodeValue((Element) node));
				
				// get the DigitalTemplateThumb associated with the file
				DigitalTemplateThumb dtt = allTemplates.getDigitalTemplateThumb(f.getName()); 
				// Entries with no loaded template, or with another lab's ID, are skipped.
				if (dtt != null && labID.equals(dtt.getLabID())) {
					this.templatesList.add(dtt);
				}	
			}
		}	
		this.groupFile = xmlFile;
	}
}
