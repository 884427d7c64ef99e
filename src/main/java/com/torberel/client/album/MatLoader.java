/*
 * Reads album company XML files with SAX and stores the attributes of each recognised element in
 * the shared AlbumCompany singleton. parseDocument picks the file, falling back first to
 * AlbumSample.xml and then to GenericMats.xml in the same directory, and runs the parser with this
 * object as the handler. During a parse, lstEntitiesInUse holds the IDs of the recognised elements
 * that are open. getEntityID joins them with "_" in front of an element's own ID, so each stored
 * key records its nesting, and endElement removes them again through mapTrackeName. Custom mat
 * shapes come from loadShape, which parses a shape file only when AlbumCompany has no shape stored
 * for that path.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;

import java.awt.geom.GeneralPath;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class reads the XML album company file to retreive information
 * about the album models, album sizes, covers, materials, etc available
 * for the project.
 */
public class MatLoader extends DefaultHandler
{
	/**
	 * IDs of the open entities in nesting order, used as the key prefix; seeded with initID and
	 * cleared after each parse.
	 */
	private List lstEntitiesInUse = new ArrayList();
	/**
	 * Maps an element name to the own ID of the latest element with that name, so endElement can
	 * find the ID to remove.
	 */
	private Map mapTrackeName = new HashMap();
	private static AlbumCompany albumCompany;
	private String filepath;
	private int loadIndex;

	public MatLoader()
	{
		this.albumCompany = AlbumCompany.getInstance();
	}

	/**
	 * Parses the file only when no shape is cached for this path. The path also seeds the entity
	 * list, so the keys built in that parse begin with it.
	 */
	public GeneralPath loadShape(String strPath)
	{
		GeneralPath shape = albumCompany.getShape(strPath);
		if (shape == null)
		{
			this.parseDocument(strPath,strPath);
			shape = albumCompany.getShape(strPath);
		}
		return shape;
	}

	/**
	 * Parses the album company file
	 * @param path - (String) path to album company file
	 * @param initID - (String) ID to start the list of open entities with, or null
	 */
	public void parseDocument(String path,String initID)
	{
		// Check file to be read is present
		File file = new File(path);

		this.loadIndex = 0;

		// If not present then try each of the others in turn.
		if (!file.exists()) file = new File(file.getParentFile(),"AlbumSample.xml");
		// Both fallbacks are looked for in the directory of the requested path.
		if (!file.exists()) file = new File(file.getParentFile(),"GenericMats.xml");

		// If still can't find the file then inform the user.
		if (!file.exists())
		{
			// The warning is queued on the event thread, and nothing is parsed.
			SwingUtilities.invokeLater(
				new Runnable(){
					public void run(){
						String strMessage = "<html>The files for the album company used for creating your album <p>design could not be found. We recommend that you check for <p>program updates to receive the album company files. If this <p>does not work, please contact customer support";
						JOptionPane.showMessageDialog(ImageMain.mainImageMain, strMessage, "Could not locate album company file", JOptionPane.WARNING_MESSAGE);
					}
				});
			return;
		}

		if (initID != null)
			this.lstEntitiesInUse.add(initID);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser;
		try
		{
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = factory.newSAXParser();
			// Records the requested path, not the fallback actually opened; AlbumCompany elements
			// register this path for their company.
			this.filepath = path;
			saxParser.parse(file,this);
		}
		catch (Throwable t)
		{
		  // Parse errors are only printed; elements handled before the error stay stored.
		  t.printStackTrace ();
		}
		// Clearing makes every later parse start with no open entities.
		this.lstEntitiesInUse.clear();
	}
	
	public void startDocument () throws SAXException
	{
		
	}

	public void endDocument () throws SAXException
	{
	    
	}

	public void startElement (String namespaceURI, String lName, String qName,
							  Attributes attrs) throws SAXException
	{
		java.util.Map entityAttributes = new java.util.HashMap();
		entityAttributes = this.getEntityAttributes(attrs);
		String[] strGetIDs = this.getEntityID(attrs);

		// ID is the full key with the open-entity prefix; eID is the element's own ID attribute,
		// or empty if it has none.
		String ID = strGetIDs[0];
		String eID = strGetIDs[1];
		
		String eName = lName;
		if (eName.equals("")) eName = qName;

		// If this element is a known entity add its ID to the list of currently open entities
		if (addElement(eName,ID,entityAttributes))
			lstEntitiesInUse.add(eID);

		// Recorded for every element, recognised or not, so endElement can look up the ID by name.
		mapTrackeName.put(eName,strGetIDs[1]);

		this.loadIndex++;
	}

	/**
	 * Dispatches on the element name to the matching AlbumCompany store. It returns true only for
	 * the names listed here, and those elements become open entities.
	 */
	public boolean addElement(String eName, String ID, java.util.Map entityAttributes)
	{
		if (eName.equals("MatImage"))
		{
			String shape = (String)entityAttributes.get("Shape");
			if (shape.equalsIgnoreCase("Custom"))
			{
				// A custom shape's geometry is read from a separate file in the company file's
				// directory; the "File" attribute is then replaced by the loaded GeneralPath.
				shape = getRootDir(ID)+entityAttributes.get("File");
				// A separate MatLoader is used because parseDocument clears its entity list at the
				// end, which would wipe the open entities of this parse.
				GeneralPath path = new MatLoader().loadShape(shape);
				entityAttributes.remove("File");
				entityAttributes.put("File",path);
			}
			albumCompany.addModelSizeMatImage(ID, entityAttributes);
			return true;
		}
		if (eName.equals("AlbumMat")) 
		{
			albumCompany.addModelSizeMat(ID, entityAttributes);
			return true;
		}
		if (eName.equals("AlbumCompany"))
		{
			albumCompany.addCompany(ID,this.filepath);
			albumCompany.addCompanyAttribute(ID,entityAttributes);
			return true;
		}
		if (eName.equals("CoverSpineTitle"))
		{
			albumCompany.addModelCoverSpineTitle(ID, entityAttributes);
			return true;
		}
		if (eName.equals("CoverColor"))
		{
			albumCompany.addModelCoverColors(ID,entityAttributes);
			return true;
		}
		if (eName.equals("AlbumModel"))
		{
			albumCompany.addModel(ID, entityAttributes);
			return true;
		}
		if (eName.equals("AlbumSize"))
		{
			albumCompany.addModelSize(ID, entityAttributes);
			return true;
		}
		if (eName.equals("AlbumSizeDescription"))
		{
			albumCompany.addModelSizeDescription(ID, entityAttributes);
			return true;
		}
		if (eName.equals("CoverDesign"))
		{
			albumCompany.addModelCover(ID, entityAttributes);
			return true;
		}
		if (eName.equals("CoverTitle"))
		{
			albumCompany.addModelCoverTitle(ID,entityAttributes);
			return true;
		}
		if (eName.equals("CoverMaterial"))
		{
			albumCompany.addModelCoverMaterial(ID, entityAttributes);
			return true;
		}
		if (eName.equals("InsertColor"))
		{
			albumCompany.addModelInsertColors(ID, entityAttributes);
			return true;
		}
		if (eName.equals("DefaultMats"))
		{
			albumCompany.addModelSizeDefaultMats(ID, entityAttributes);
			return true;
		}
		if (eName.equals("Shape"))
		{
			albumCompany.addShape(ID);
			return true;
		}
		if (eName.equals("Segment"))
		{
			albumCompany.addSegment(ID, entityAttributes);
			return true;
		}
		if (eName.equals("CoverTextColor"))
		{
			albumCompany.addModelCoverTextColor(ID, entityAttributes);
			return true;
		}
		if (eName.equals("LinerColor"))
		{
			albumCompany.addModelLinerColor(ID, entityAttributes);
			return true;
		}
		// Unrecognised elements are not stored and add nothing to the key prefix.
		return false;
	}
	
	public void endElement (String namespaceURI, String sName, String qName) throws SAXException
	{
		String eName = sName;
		if ("".equals (eName)) eName = qName;  // namespaceAware = false

		// If this element closes an entity remove its ID from the list of currently open entities
		String strEntityID = (String)mapTrackeName.get(eName);
		// Removes every occurrence of that ID from the open list.
		java.util.Iterator i = lstEntitiesInUse.iterator();
		while (i.hasNext())
		{
			if (strEntityID.equals(i.next())) i.remove();
		}
		mapTrackeName.remove(eName);
	}
	
	// ====================================================================== //
	//                               HELPERS
	// ====================================================================== //
	
	/**
	 * Retreives attributes of the entity passed to the method.
	 * @param attrs - the attributes of the element
	 * @return Map of attribute names to their values
	 */
	private java.util.Map getEntityAttributes (Attributes attrs)
	{
		// Each attribute is keyed by its local name, or by its qualified name when the local name
		// is empty.
		java.util.Map mapAttr = new java.util.HashMap(attrs.getLength());
		if (attrs != null) 
		{
			for (int i = 0; i < attrs.getLength(); i++) 
			{
				String aName = attrs.getLocalName (i); // Attr name
				if ("".equals (aName)) aName = attrs.getQName (i);
				mapAttr.put(aName,attrs.getValue (i));
			}
			return mapAttr;
		}
		return mapAttr;
	}
	
	private String[] getEntityID(Attributes attrs)
	{
		// Example: with open entities Co and Mod and ID="S1", the result is {"Co_Mod_S1", "S1"};
		// with no ID attribute it is {"Co_Mod_", ""}.
		String[] strID = new String[2];
		String aName = "";
		String strTemp1 = "";
		String strTemp2 = "";
		java.util.Iterator i = lstEntitiesInUse.iterator();
		while (i.hasNext())
			strTemp1 = strTemp1.concat(new StringBuffer((String)i.next()).append("_").toString());
		if (attrs != null) 
		{
			for (int attrIndex = 0; attrIndex < attrs.getLength(); attrIndex++) 
			{
				aName = attrs.getLocalName (attrIndex); // Attr name
				if ("".equals (aName)) aName = attrs.getQName (attrIndex);
				if (aName.equals("ID"))
				{
					strTemp1 = strTemp1.concat(attrs.getValue(attrIndex));
					strTemp2 = attrs.getValue(attrIndex);
				}
			}
		}
		strID[0] = strTemp1;
		strID[1] = strTemp2;
		return strID;
	}

	/**
	 * Takes the text before the first "_" as the company ID and returns the directory of that
	 * company's file, ending in a separator. For example, "Co_Mod_S1" with company file
	 * /x/Co/Co.XML gives /x/Co/. If there is no "_" after the first character, the whole ID is
	 * used.
	 */
	public static String getRootDir(String ID)
	{
		String path = ID;
		int i = ID.indexOf("_");
		if (i>0)
		{
			path = ID.substring(0,i);
		}
		path = albumCompany.getCompanyFilePath(path);
		return path.substring(0,path.lastIndexOf(File.separator)+1);
	}
}
