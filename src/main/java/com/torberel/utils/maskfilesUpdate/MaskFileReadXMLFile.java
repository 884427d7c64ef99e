package com.torberel.utils.maskfilesUpdate;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class reads a xml file that consist of template and its version number and 
 * store it to internal Hashtable object for later access.
 *
 */
public class MaskFileReadXMLFile {

	/**
	 * Internal hash that stores all the template infor and its version number
	 */
	private Hashtable hash; 
	
	/**
	 * 	Constructor
	 * @param filename An XML file containing templates and its version number
	 */
	public MaskFileReadXMLFile(String filename){
		this(filename, UpdateMaskFileConstants.versionInfoElementName);
	}

	/**
	 * Reads a version file whose entries are elementName elements (the template version file
	 * uses its own name; ID and VER are shared).
	 */
	public MaskFileReadXMLFile(String filename, String elementName){
		// The table is created before parsing, so callers get an empty table, never null, when the
		// file cannot be read or parsed. Every error below is printed, not thrown.
		hash=new Hashtable();
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = null;
			// Only names starting with "http:" in any case are opened as URLs. Every other name is
			// parsed as a local file path.
			if (filename.toLowerCase().startsWith("http:")) {
				URL url = new URL(filename);
				url.openConnection();
				InputStream inS = url.openStream();
				doc = docBuilder.parse (inS);
			} else {
				doc = docBuilder.parse (new File(filename));
			}
			// normalize text representation
			doc.getDocumentElement().normalize();
			NodeList listOfMaskFile = doc.getElementsByTagName(elementName);

			int totalMaskFiles = listOfMaskFile.getLength();

			// Each element must hold an ID child and a VER child with text, and only the first of
			// each is read. If either is missing or has no text, the exception ends the loop and
			// keeps the entries already stored. A later entry with the same ID replaces the
			// earlier version.
			for(int s=0; s<listOfMaskFile.getLength() ; s++){
				Node entryNode = listOfMaskFile.item(s);
				if(entryNode.getNodeType() == Node.ELEMENT_NODE){
					Element entryElement = (Element)entryNode;
					/**
					1. Template ID -> Template Version Number
					*/
					NodeList idList = entryElement.getElementsByTagName(UpdateMaskFileConstants.templateNameAttributeName);
					Element idElement = (Element)idList.item(0);
					NodeList idTextList = idElement.getChildNodes();
					// Trimming makes " 1.5 " and "1.5" give the same value, so the later
					// Float.parseFloat calls do not see the padding.
					String templateID = idTextList.item(0).getNodeValue().trim();
					NodeList versionList = entryElement.getElementsByTagName(UpdateMaskFileConstants.templateVersionAttributeName);
					Element versionElement = (Element)versionList.item(0);
					NodeList versionTextList = versionElement.getChildNodes();
					String templateVer = versionTextList.item(0).getNodeValue().trim();
					hash.put(templateID,templateVer);
				}//end of if clause
			}//end of for loop with s var
		 }
	    catch (SAXParseException err) {
	    	System.out.println ("** Parsing error" + ", line " + err.getLineNumber () + ", uri " + err.getSystemId ());
	    	System.out.println(" " + err.getMessage ());
	    } catch (SAXException e) {
	    	Exception x = e.getException ();
			((x == null) ? e : x).printStackTrace ();
	    } catch (Throwable t) {
	    	t.printStackTrace ();
	    }

	}//end of constructor

	/**
	 * This method is accessor method for member variable hash (which actually contains all maskFiles info read from the file).
	 * @return template maskFiles info.
	 */
	public Hashtable getHashtable(){
		// Returns the live table, not a copy. Removals made by callers change what this reader
		// holds.
		return hash;
	}

}
