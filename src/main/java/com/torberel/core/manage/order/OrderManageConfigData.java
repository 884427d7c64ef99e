/*
 * Keeps order-management preferences in two static maps: global settings keyed by id, and per-lab
 * settings keyed by lab id and then by id, with every value held as a string. Each getter and
 * setter first calls loadPrefs, which fills the maps once from an XML file in the system
 * preferences folder and creates that file with default values when it is absent. Setters change
 * only memory. saveOrderManagePreferences rebuilds the whole document from the maps through toXml
 * and overwrites the file.
 */
package com.torberel.core.manage.order;

import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

public class OrderManageConfigData {
	public static final String ORDER_MANAGEMENT_PREFS_FILE = "OrderManagementPreferences.xml";

    /**
     * The saved document has one order-management-preferences root. It holds global-pref elements
     * and lab-specific-preferences elements, and each lab-specific-preferences element holds
     * lab-specific-pref elements. Every leaf stores its pair in the id and value attributes.
     */
    private static final String TAG_OM_PREFS_ROOT = "order-management-preferences";
    private static final String TAG_GENERAL_PREF = "global-pref";
    private static final String TAG_LAB_SPECIFIC_PREFERENCES = "lab-specific-preferences";
    private static final String TAG_LAB_SPECIFIC_PREF = "lab-specific-pref";

    private static final String ATTR_ID = "id";
	private static final String ATTR_VALUE = "value";
	
	// Order Management enabled?
	public static final String ORDER_MANAGEMENT_ENABLED = "order-management-enabled";
	// Minimum cost requirement
	public static final String MIN_COST_REQUIREMENT = "min-cost-requirement";
	// Order Cost Cutoff
	public static final String MAX_COST_CUTOFF = "max-cost-cutoff";
	// Is auto Upload Enabled?
	public static final String IS_AUTO_UPLOAD_ENABLED = "is-auto-upload-enabled";
	// Is DropShipping Enabled?
	public static final String IS_DROP_SHIPPING_ENABLED = "is-drop-shipping-enabled";
	// Is Order by Photo Albums enabled?
	public static final String ORDER_PHOTO_ALBUMS = "place-orders-on-photo-albums";
	// Pause customer orders that are cropped or carry notes
	public static final String PAUSE_CUSTOMER_CROPPED_ORDERS = "pause-customer-cropped-orders";
	public static final String PAUSE_CUSTOMER_ORDERS_WITH_NOTES = "pause-customer-orders-with-notes";

    /**
     * Attribute on each lab-specific-preferences element naming the lab whose nested preferences
     * it holds.
     */
    private static final String ATTR_LAB_ID = "lab-id";

    
    /**
     * Map data structure to store order management preferences.
     * Key: ID. Value: String Value
     */
    private static Map mapOrderManagementPrefs = null;

    /**
     * Map data structure of lab specific preferences. Key:LabIden Value: Map object.
     * Value map has Key: ID & Value: String Value
     */
    private static Map mapLabSpecificPrefs = null;
     
    /**
     * Changes the value only in memory, so the change is lost unless saveOrderManagePreferences
     * runs later.
     */
    public static void setOMPref(String id, String value) {
    	loadPrefs();
    	if (mapOrderManagementPrefs != null) {
    		// String.valueOf turns a null value into the text "null", so a stored value is never
    		// null and toXml can always write it as an attribute.
    		String strValue = String.valueOf(value);
			mapOrderManagementPrefs.remove(id);
			mapOrderManagementPrefs.put(id, strValue);
    	}
    }
    
    /**
     * Returns null for an id that was never set or read from the file. A file element that lacks
     * the value attribute yields an empty string instead.
     */
    public static String getOMPref(String id) {
    	loadPrefs();
    	String retValue = null;
    	if (mapOrderManagementPrefs != null) {
    		retValue = (String) mapOrderManagementPrefs.get(id);
    	}
    	return retValue;
    }

    /**
     * Accepts any object and stores its String.valueOf text, so Boolean.TRUE is kept as "true".
     */
    public static void setOMLabSpecificPref(String labId, String id, Object value) {
    	loadPrefs();
    	if (mapLabSpecificPrefs != null) {
    		String strValue = String.valueOf(value);
			HashMap labPrefsMap = (HashMap)mapLabSpecificPrefs.get(labId);

			// The first setting for a lab creates that lab's inner map. Later settings for the
			// same lab replace a single entry in it.
			if(labPrefsMap == null){
				labPrefsMap = new HashMap();
				labPrefsMap.put(id, strValue);
				mapLabSpecificPrefs.put(labId, labPrefsMap);
			} else {
				labPrefsMap.remove(id);
				labPrefsMap.put(id, strValue);
			}
    	}
    }
    
    /**
     * Returns null when the lab is unknown or when the id is unknown within that lab.
     */
    public static String getOMLabSpecificPref(String labId, String id) {
    	loadPrefs();
    	String retValue = null;
    	if (mapLabSpecificPrefs != null) {
			HashMap labPrefsMap = (HashMap)mapLabSpecificPrefs.get(labId);

			if(labPrefsMap != null){
				retValue = (String)labPrefsMap.get(id);
			}
    	}
    	return retValue;
    }

    /**
     * Returns null when SYSTEM_PREFERENCES_PATH is unset. loadPrefs then keeps empty maps, and
     * saving prints an error instead of writing.
     */
    private static File getOrderManagementPrefsFile() {
		String parent = SystemPreferences.SYSTEM_PREFERENCES_PATH;
		if (parent == null)
			return null;
		return new File(parent, ORDER_MANAGEMENT_PREFS_FILE);
    }   
    
    /**
     * Runs from inside loadPrefs after the maps exist, so each setOMPref call sees them as loaded
     * and returns at once instead of recursing. The defaults are then written out, and loadPrefs
     * goes on to read this fresh file back. MAX_COST_CUTOFF starts as an empty string.
     */
    private static void setupDefaultSettings() {
           setOMPref(ORDER_MANAGEMENT_ENABLED, "false");
           setOMPref(MIN_COST_REQUIREMENT, "0.00");
           setOMPref(MAX_COST_CUTOFF, "");
           setOMPref(IS_AUTO_UPLOAD_ENABLED, "false");
           setOMPref(IS_DROP_SHIPPING_ENABLED, "false");
           setOMPref(ORDER_PHOTO_ALBUMS, "true");
           setOMPref(PAUSE_CUSTOMER_CROPPED_ORDERS, "false");
           setOMPref(PAUSE_CUSTOMER_ORDERS_WITH_NOTES, "false");
           
           // Save
           saveOrderManagePreferences();
    }

    /**
     * Returns true as soon as both maps exist, so the file is read at most once per run. A false
     * result still leaves both maps set and empty, and they are never reread.
     */
    private static boolean loadPrefs() {
    	if( (mapOrderManagementPrefs != null) &&
    		(mapLabSpecificPrefs != null) ) {
    		// Already loaded
    		return true;
    	}

    	// Assigned before any file access so that setupDefaultSettings, and every early return
    	// below, find the maps non-null.
    	mapOrderManagementPrefs = new HashMap();
    	mapLabSpecificPrefs = new HashMap();

    	File file = getOrderManagementPrefsFile();
    	if (null == file) {
    		return false;
    	}
    	// A missing file is created empty and is then overwritten with the defaults by
    	// setupDefaultSettings before parsing starts.
    	if (!file.exists()) {
    		try {
    			file.createNewFile();
    			setupDefaultSettings();
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			return false;
    		}
    	}

        Document doc = null;
        try {
            // parse xml data
            doc = XmlUtils.getDocument(file);
        } catch (Exception excep) {
            System.err.println("Invalid OM prefs xml file!: " + file.getAbsolutePath() + " " + excep);
            return false;
        }

        // Invalid document
        if (doc == null) {
            return false;
        }

        try {
	        // getElementsByTagName searches the whole document, so global-pref elements are
	        // collected wherever they sit. For a repeated id, the later element wins.
	        NodeList nodeList = doc.getElementsByTagName(TAG_GENERAL_PREF);
	        if (nodeList != null && nodeList.getLength() > 0) {
	            for (int i = 0; i < nodeList.getLength(); i++) {
	            	Element generalPrefNode = (Element) nodeList.item(i);
	                String id = generalPrefNode.getAttribute(ATTR_ID);
	                String value = generalPrefNode.getAttribute(ATTR_VALUE);
	                mapOrderManagementPrefs.put(id, value);
	            }
	        }
	
	        NodeList labNodeList = doc.getElementsByTagName(TAG_LAB_SPECIFIC_PREFERENCES);
	        if (labNodeList != null && labNodeList.getLength() > 0) {
	            for (int j = 0; j < labNodeList.getLength(); j++) {
	            	Element labPrefsNode = (Element) labNodeList.item(j);
	                String labId = labPrefsNode.getAttribute(ATTR_LAB_ID);
	                if (labId != null) {
	                    Map mapThisLabsPrefs = new HashMap();
	                    NodeList labprefNodeList = labPrefsNode.getElementsByTagName(TAG_LAB_SPECIFIC_PREF);
	                    if (labprefNodeList != null && labprefNodeList.getLength() > 0) {
	                        for (int k = 0; k < labprefNodeList.getLength(); k++) {
	        	            	Element labPrefNode = (Element) labprefNodeList.item(k);
	                            String id = labPrefNode.getAttribute(ATTR_ID);
	                            String value = labPrefNode.getAttribute(ATTR_VALUE);
	                            mapThisLabsPrefs.put(id, value);
	                        }
	                        // A lab element with no lab-specific-pref children adds no entry, so
	                        // that lab reads as unknown.
	                        if (mapThisLabsPrefs.size() > 0) {
	                            mapLabSpecificPrefs.put(labId, mapThisLabsPrefs);
	                        }
	                    }
	                }
	            }
	        }
        } catch(Exception e) {
        	// A failure partway through keeps whichever entries were already read and still
        	// returns true.
        	e.printStackTrace();

        	return true;
        }
        
        // All done
        return true;
    }

    /**
     * Saves Order Management Preferences to the preferences file
     */
    public static boolean saveOrderManagePreferences() {
            // Returns true only after the document is written and the stream is closed without an
            // exception. Any failure is printed and gives false, including toXml meeting maps that
            // loadPrefs has not yet created.
            boolean returnCode = false;

            try {
                    Document doc = toXml();
                    File f = getOrderManagementPrefsFile();
                    if (f != null) {
                            /* overwrite previous file */
                            OutputStream fout;

                            // Opening the stream truncates the old file, so the whole preference
                            // set is rewritten from the maps on every save.
                            fout = new FileOutputStream(f);
                            try {
                                    XmlQuickFix.saveDocument(doc, fout);
                                    fout.flush();
                            } finally {
                                    // Closing in finally releases the file even when saveDocument
                                    // or flush throws.
                                    fout.close();
                            }
                            returnCode = true;
                    } else {
                    System.err.println("ERROR: Unable to save photographer lab prefs file.");
                    }
            } catch (Exception excep) {
                    excep.printStackTrace();
            }

            return returnCode;
    }

    /**
     * Builds a fresh DOM from the current maps and expects both maps to be non-null. HashMap
     * iteration gives no fixed order, so element order in the file can differ between saves.
     */
    private static Document toXml()
    throws ParserConfigurationException {
           DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
           DocumentBuilder builder = factory.newDocumentBuilder();
           Document doc = builder.newDocument();

           Element root = doc.createElement(TAG_OM_PREFS_ROOT); {
                // Store global prefs
                Iterator itr = mapOrderManagementPrefs.keySet().iterator();
                while(itr.hasNext()) {
                         String id = (String)itr.next();
                         String value = (String)mapOrderManagementPrefs.get(id);

                         Element node = doc.createElement(TAG_GENERAL_PREF);
                         node.setAttribute(ATTR_ID, id);
                         node.setAttribute(ATTR_VALUE, value);

                         root.appendChild(node);
                     }

                // Store lab specific prefs
                itr = mapLabSpecificPrefs.keySet().iterator();
                while(itr.hasNext()) {
                    String id = (String)itr.next();
                    // The cast holds because every inner map stored by loadPrefs and
                    // setOMLabSpecificPref is a HashMap.
                    Map values = (HashMap)mapLabSpecificPrefs.get(id);

                    Element node = doc.createElement(TAG_LAB_SPECIFIC_PREFERENCES);
                    node.setAttribute(ATTR_LAB_ID, id);

                    Iterator itr2 = values.keySet().iterator();
                    while(itr2.hasNext()) {
                         String id2 = (String)itr2.next();
                         String value2 = (String)values.get(id2);

                         Element node2 = doc.createElement(TAG_LAB_SPECIFIC_PREF);
                         node2.setAttribute(ATTR_ID, id2);
                         node2.setAttribute(ATTR_VALUE, value2);

                         node.appendChild(node2);
                     }

                    root.appendChild(node);
                }
           }

           // The root is attached only after all its children are added. With no preferences, the
           // document still gets an empty root element.
           doc.appendChild(root);

           return doc;
    }
}
