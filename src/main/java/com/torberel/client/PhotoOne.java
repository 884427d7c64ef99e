/*
 * Holds process-wide PhotoOne settings in static fields: a path, and a map from image-size ids to
 * PhotoOne product ids. Both are read lazily from an XML file in the system preferences directory.
 * Every public accessor first calls loadPrefs, which loads at most once: after
 * mapPhotoOnePreferences becomes non-null it returns at once, even if the earlier load failed.
 * Setters change only the in-memory maps; nothing reaches disk until savePhotoOnePreferences
 * serializes them through toXml and overwrites the file. Only the save method is synchronized.
 */
package com.torberel.client;

import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoOne {

	private static final String PHOTO_ONE_PREFERENCES_FILE_NAME = "PhotoOnePreferences.xml";
	
	/**
	 * null means not yet loaded; loadPrefs sets it to an empty map before reading, so a missing or
	 * unreadable file still counts as loaded.
	 */
	private static HashMap mapPhotoOnePreferences = null;
	/**
	 * Maps product-id to photo-one-id. reloadPreferences never clears it, so a reload overwrites
	 * matching keys from the file and keeps every other entry.
	 */
	private static HashMap sizes = new HashMap();
	
	private static final String XML_PHOTO_ONE_PATH = "photo-one-path";
	private static final String XML_PRODUCT        = "product";
	private static final String XML_PRODUCT_ID     = "product-id";
	private static final String XML_PHOTO_ONE_ID   = "photo-one-id";
	
	
	public static File getPhotoOnePreferencesFile() {
		
        File file = new File(SystemPreferences.SYSTEM_PREFERENCES_PATH);
        if(file == null)
        	return null;
        
        return new File(file, PHOTO_ONE_PREFERENCES_FILE_NAME);
    } // end getPhotoOnePreferencesFile
	
	private static boolean loadPrefs(){
		
		if(mapPhotoOnePreferences != null)
			return true;
		
		// Assigned before the file is read, so a failure below still stops later calls from
		// retrying.
		mapPhotoOnePreferences = new HashMap();
		File file = PhotoOne.getPhotoOnePreferencesFile();
		if(!file.exists())
			return false;
		Document doc = null;
		try{
			doc = XmlUtils.getDocument(file);
		}
		catch(Exception excep){
			excep.printStackTrace();
			return false;
		}
		if(doc==null)
			return false;
		
		// putInPrefs swallows any exception and leaves the key absent, in which case
		// getPhotoOnePath returns null.
		PhotoOne.putInPrefs(doc, PhotoOne.XML_PHOTO_ONE_PATH);		
		loadSizes(doc);
		
		return true;
	}
	
	private static void putInPrefs(Document doc, String key){
		try{
			String value = XmlUtils.getNodeValue(doc, key);
			mapPhotoOnePreferences.put(key, value);
		}
		catch(Exception e){
		}
	}

	public static void reloadPreferences() {
		mapPhotoOnePreferences = null;
		PhotoOne.loadPrefs();
	}
	
	private static void loadSizes(Document doc){

        NodeList nList = doc.getElementsByTagName(PhotoOne.XML_PRODUCT);
        
        // Each product element adds its product-id to photo-one-id pair; when a product-id
        // repeats, the last one in document order wins.
        for (int ct = 0; ct < nList.getLength(); ct++) {
            Element elem = (Element)nList.item(ct);
            
            String size = XmlUtils.getNodeValue(elem, 
                                         PhotoOne.XML_PRODUCT_ID);
            String id = XmlUtils.getNodeValue(elem,
            						PhotoOne.XML_PHOTO_ONE_ID);
            sizes.put(size, id);
        }
	}

	public static String getPhotoOneID(ImageSize iSize) {
		PhotoOne.loadPrefs();
		// Returns null when the size has no mapping.
		return (String)sizes.get(iSize.getID());
	}
	
	public static Map getPhotoOneSizes(){
		PhotoOne.loadPrefs();
		// Returns the live map, so a caller's changes also change what is saved.
		return sizes;
	}
	
	public static void setPhotoOnePath(String path){
		
		PhotoOne.loadPrefs();
		mapPhotoOnePreferences.remove(PhotoOne.XML_PHOTO_ONE_PATH);
		mapPhotoOnePreferences.put(PhotoOne.XML_PHOTO_ONE_PATH, path);
	}
	
	public static File getPhotoOnePath(){
		
		PhotoOne.loadPrefs();
		String str = (String) mapPhotoOnePreferences.get(XML_PHOTO_ONE_PATH);
		if(str == null)
			return null;
		return new File(str);
	}
	
	public static void setPhotoOneID(ImageSize iSize, 
									 String id){
		
		PhotoOne.loadPrefs();
		PhotoOne.sizes.remove(iSize.getID());
		PhotoOne.sizes.put(iSize.getID(), id);
	}
	
	/**
	 * synchronized serializes only concurrent saves; the setters take no lock. Exceptions are
	 * printed and swallowed, so the caller cannot tell that a save failed.
	 */
	public static synchronized void savePhotoOnePreferences() {
		
		try {
            Document doc = PhotoOne.toXml();

            File f = PhotoOne.getPhotoOnePreferencesFile();
            // Opening the stream truncates an existing file; the inner finally closes it even if
            // saveDocument throws.
            OutputStream fout = new FileOutputStream(f);
            try {
                XmlQuickFix.saveDocument(doc, fout);
                
                fout.flush();
            }
            finally {
                fout.close();
            }
        }
        catch (Exception excep) { 
        	excep.printStackTrace(); 
        }
	}
	
	/**
	 * Builds a photo-one-prefs root holding a photo-one-path element (an empty string when no path
	 * is set) and, for each sizes entry, a product element with product-id and photo-one-id
	 * children.
	 */
	public static Document toXml() throws ParserConfigurationException {
    	
        DocumentBuilder newDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        
        Document doc = newDoc.newDocument();
        Element root = doc.createElement("photo-one-prefs");
        
        // getPhotoOnePath triggers loadPrefs, so the file's sizes are merged in before the loop
        // below iterates them.
        File f = getPhotoOnePath();
        root.appendChild(XmlUtils.createNode(doc, XML_PHOTO_ONE_PATH, 
        									 (f == null) ? "" : f.getAbsolutePath()));
        		
        Iterator itr = PhotoOne.sizes.entrySet().iterator();
        while(itr.hasNext()){
        	Map.Entry me = (Map.Entry) itr.next();
        	
        	Element size = doc.createElement(PhotoOne.XML_PRODUCT);
        	root.appendChild(size);
        	 
        	size.appendChild(XmlUtils.createNode(doc, 
                    XML_PRODUCT_ID,
                    me.getKey()));
        	size.appendChild(XmlUtils.createNode(doc,
        		    XML_PHOTO_ONE_ID,
        		    me.getValue()));
        }

        doc.appendChild(root);
        return doc;
    }
}
