package com.torberel.client.album.flush;

import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A template group is just that, a group of digital templates.  This
 * is to provide a way to easy organize templates so that one can
 * quickly retrieve a list of templates without sifting through the
 * entire list.
 */
public class TemplateGroup {	
	/**
	 * Holds DigitalTemplateThumb objects only, in insertion order; toXml casts every element to
	 * that type.
	 */
	protected ArrayList templatesList = null;
	protected String groupName = null;
	protected File groupFile = null;
	protected AllTemplatesGroup allTemplates = null;		
	
	/**
	 * Creates a group.  This will automatically create the group file
	 * and save the file before exiting the constructor.
	 */
	public TemplateGroup(String groupName, AllTemplatesGroup allTemplatesGrp)
			throws IOException, ParserConfigurationException, SAXException
	{
		this.groupName = groupName;
		templatesList = new ArrayList();	
		allTemplates = allTemplatesGrp;		
		// The file name is fixed before save, so a new group is written to disk at once, even
		// while empty.
		groupFile = createGroupFile();
		save();
	}
	
	/**
	 * Loads a group from the xml file.
	 */
	public TemplateGroup(File xmlFile, AllTemplatesGroup allTemplatesGrp)
			throws IOException, ParserConfigurationException, SAXException
	{
		allTemplates = allTemplatesGrp;
		Document doc = XmlUtils.getDocument(xmlFile);
		this.groupName = XmlUtils.getNodeValue(doc, "GroupName");
		
		// Each entry holds a template directory name. Entries with no match in allTemplates are
		// dropped, so the next save removes them from the file.
		NodeList nList = doc.getElementsByTagName("DigitalTemplateThumb");
		templatesList = new ArrayList();
		int len = nList.getLength();
		for (int ct=0; ct<len; ct++)
		{
			Node node = nList.item(ct);
			if (node instanceof Element)
			{
				Element elem = (Element)node;
				// Only the final path component reaches the lookup through f.getName(), so any
				// leading directories in the stored value are ignored.
				File f = new File(SystemPreferences.getDigitalTemplateDir(), 
						XmlUtils.getNodeValue(elem));
						
				DigitalTemplateThumb dtt = allTemplates.getDigitalTemplateThumb(f.getName());
				if (dtt != null)
					templatesList.add(dtt);
			}
			
		}
		groupFile = xmlFile;
	}
	
	/**
	 * Leaves every field null; a subclass must set them before calling save, toXml or
	 * getGroupList.
	 */
	protected TemplateGroup() {
		
	}
	
	public String toString(){
		return groupName;
	}
	
	public ArrayList getGroupList()
	{
		return templatesList;
	}
	
	private static File createGroupFile()
	{
		File dir = new File(SystemPreferences.getDigitalTemplateDir(), "Groups");
		dir.mkdirs();
		
		// The name is the current millisecond time. The loop keeps retrying until the clock moves
		// past a name already in use.
		File f = new File(dir, System.currentTimeMillis() + ".xml");
		while (f.exists()) {
			f = new File(dir, System.currentTimeMillis() + ".xml");
		}
		
		return f;
	}

	public void addAll(Object[] objs)
			throws Exception
	{
		for (int ct=0; ct<objs.length; ct++)
		{
			// contains uses equals, so objects already present are skipped and the first-added
			// order is kept.
			if (!templatesList.contains(objs[ct])) templatesList.add(objs[ct]);
		}
		save();
	}
	
	public void removeAll(Object[] objs)
			throws Exception
	{
		// Removes every element equal to any of objs; values not present are ignored.
		templatesList.removeAll(Arrays.asList(objs));
		save();
	}
	
	/**
	 * Deletes the group file from disk.
	 */
	public void deleteGroupFile()
	{
		FileUtils.deleteFile(groupFile);
	}
	
	/*===============================================================
	 * Methods for serialze and deserialize 
	 *===============================================================*/	
	/**
	 * Saves this template group. This saves the group to the groupFile.  This does
	 * not save any other templates in the group.
	 */
	public synchronized void save()
			throws ParserConfigurationException, IOException
	{
		// Rewrites the whole file with only the group name and template directory names.
		Document doc = toXml();
		OutputStream fout = new FileOutputStream(groupFile);
		try {
			XmlQuickFix.saveDocument(doc, fout);
			fout.flush();
		} finally {
			fout.close();
		}
	}
	
	/**
	 * Serializes this group to an xml.
	 */
	public Document toXml()
			throws ParserConfigurationException
	{
		Document doc = DocumentBuilderFactory.newInstance().
							newDocumentBuilder().newDocument();
		Element root = doc.createElement("TemplateGroup");		
		root.appendChild(
			XmlUtils.createNode(doc, "GroupName", groupName));
		
		Iterator itr = templatesList.iterator();
		while (itr.hasNext())
		{
			DigitalTemplateThumb t = (DigitalTemplateThumb)itr.next();
			// Writes the directory name only, which is the same key the loading constructor looks
			// up.
			root.appendChild(
				XmlUtils.createNode(doc, "DigitalTemplateThumb", t.getTemplateDir().getName()));
		}
		
		doc.appendChild(root);
		return doc;
	}		
}
