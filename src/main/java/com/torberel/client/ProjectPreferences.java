/*
 * Holds per-project settings in memory and persists them as an XML file in the project directory.
 * Construction calls loadPrefs, which rebuilds a string map keyed by XML tag name and a list of
 * AlbumReview objects from the file when it exists and parses. The getters and setters then work
 * only on that in-memory state. Nothing reaches disk until savePreferences, which serialises the
 * current state through toXml and overwrites the file. reloadPreferences discards unsaved edits by
 * rebuilding both collections from disk.
 */
package com.torberel.client;

import com.torberel.client.webalbum.AlbumReview;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The project preferences are per project settings that an end user can set.
 * These preferences are saved within the project folder.
 */
public class ProjectPreferences {

    /**
     * Resolved against the project directory by getPreferencesFile, so each project keeps its own
     * copy.
     */
    private static final String PREFERENCES_FILE_NAME = "ProjectPreferences.xml";

    private static final String XML_USER_COMPOSITE_NAME = "user-composite-name";
    private static final String XML_COMPOSITE_SEQUENCE = "composite-sequence";
    private static final String XML_PROJECT_PREFERENCES = "project-preferences";
    private static final String XML_COMPOSITE_LAST_USED_WIDTH = "composite-last-used-width";
    private static final String XML_COMPOSITE_LAST_USED_HEIGHT = "composite-last-used-height";
    /**
     * Each of these tag names is both the element name in the file and the key in mapPreferences;
     * changing one means values saved under the old spelling are no longer found on load.
     */
    private static final String XML_CUSTOMER_PHONE_NUMBER = "customer-phone-numer";
    private static final String XML_PRICE_LIST_ID = "price-list-id";
    private static final String XML_ONLINE_ALBUM_REVIEWS = "online-album-reviews";
    private static final String XML_ALBUM_REVIEW = "album-review";
    public static final String XML_JOB_TYPE = "job-type";

    /**
     * Tag name to string value for the scalar settings; when the file lacked a key or reading it
     * threw, the getter for that key falls back to its default.
     */
    private HashMap mapPreferences = null;
    private ImageProject iProj = null;
    /**
     * AlbumReview entries read from the online-album-reviews section or added through
     * addAlbumReview; written back only when the list is non-empty.
     */
    private ArrayList listAlbumReviews = null;

    /**
     * Builds a new File on each call from the project's current directory; iProj must be set
     * before this runs, as the constructor does before loading.
     */
    public File getPreferencesFile() {

        return new File(iProj.getProjectDir(), PREFERENCES_FILE_NAME);
    }

    /**
     * Loads at once, so the object is usable right after construction even when no file exists
     * yet.
     */
    public ProjectPreferences(ImageProject iProj) {

        this.iProj = iProj;
        //check and see if the file exists
        loadPrefs();
    }

    private void loadPrefs() {

        // Fresh collections are created before any early return, so a missing or unreadable file
        // leaves every getter on its default instead of keeping earlier values.
        listAlbumReviews = new ArrayList();
        mapPreferences = new HashMap();

        File file = getPreferencesFile();

        if (!file.exists()) {
            return;
        }
        Document doc = null;
        // A parse failure is reported on stderr and then treated like a missing file.
        try {
            doc = XmlUtils.getDocument(file);

        } catch (Exception excep) {

            System.err.println("Invalid project prefs xml file!: " + file.getAbsolutePath() + " " + excep);
            excep.printStackTrace();
            return;
        }

        if (doc == null) {

            return;
        }

        // Each key is requested separately, so the element order in the file does not matter, and
        // an absent element affects only that one setting.
        putInPrefs(doc, XML_COMPOSITE_SEQUENCE);
        putInPrefs(doc, XML_USER_COMPOSITE_NAME);
        putInPrefs(doc, XML_COMPOSITE_LAST_USED_WIDTH);
        putInPrefs(doc, XML_COMPOSITE_LAST_USED_HEIGHT);
        putInPrefs(doc, XML_CUSTOMER_PHONE_NUMBER);
        putInPrefs(doc, XML_PRICE_LIST_ID);
        putInPrefs(doc, XML_ONLINE_ALBUM_REVIEWS);
        putInPrefs(doc, XML_JOB_TYPE);

    }

    /**
     * Copies one setting from the document into memory. The album-review key is handled apart:
     * every online-album-reviews element in the document is scanned, and each album-review element
     * beneath it becomes an AlbumReview appended to the list, so two such sections both
     * contribute. Every other key goes through XmlUtils.getNodeValue, and if that throws the key
     * is simply left out of the map.
     */
    private void putInPrefs(Document doc, String key) {

        if (XML_ONLINE_ALBUM_REVIEWS.equals(key)) {

            NodeList nList = doc.getElementsByTagName(XML_ONLINE_ALBUM_REVIEWS);
            for (int ct = 0; ct < nList.getLength(); ct++) {

                Node node = nList.item(ct);
                if (node instanceof Element) {

                    Element elem = (Element) node;
                    NodeList nList1 = elem.getElementsByTagName(XML_ALBUM_REVIEW);
                    for (int ct1 = 0; ct1 < nList1.getLength(); ct1++) {

                        Element elem1 = (Element) nList1.item(ct1);
                        AlbumReview albReview = new AlbumReview(doc, elem1);
                        listAlbumReviews.add(albReview);
                    }
                }
            }

            return;
        }

        try {

            String value = XmlUtils.getNodeValue(doc, key);
            mapPreferences.put(key, value);

        } catch (Exception e) {
        }

    }

    public void reloadPreferences() {

        // Replaces both collections, so setter calls and added reviews not yet saved are lost, and
        // a list obtained earlier from getAlbumReviews is no longer the one that gets saved.
        loadPrefs();
    }

    public String getCompositeSequence() {

        String val = (String) mapPreferences.get(XML_COMPOSITE_SEQUENCE);
        // Defaults to "0" rather than empty; with no file, toXml therefore writes a
        // composite-sequence of 0.
        return val == null ? "0" : val;
    }

    public void setCompositeSequence(String seq) {

        // The remove is followed by a put of the same key, so the net effect is plain replacement;
        // a null argument makes the getter return its default.
        mapPreferences.remove(XML_COMPOSITE_SEQUENCE);
        mapPreferences.put(XML_COMPOSITE_SEQUENCE, seq);
    }

    public String getUserCompositeName() {

        String val = (String) mapPreferences.get(XML_USER_COMPOSITE_NAME);
        return val == null ? "" : val;
    }

    public void setUserCompositeName(String name) {

        mapPreferences.remove(XML_USER_COMPOSITE_NAME);
        mapPreferences.put(XML_USER_COMPOSITE_NAME, name);
    }

    public String getCompositeLastUsedWidth() {

        String val = (String) mapPreferences.get(XML_COMPOSITE_LAST_USED_WIDTH);
        return val == null ? "" : val;
    }

    public void setCompositeLastUsedWidth(String size) {

        mapPreferences.remove(XML_COMPOSITE_LAST_USED_WIDTH);
        mapPreferences.put(XML_COMPOSITE_LAST_USED_WIDTH, size);
    }

    public String getCompositeLastUsedHeight() {

        String val = (String) mapPreferences.get(XML_COMPOSITE_LAST_USED_HEIGHT);
        return val == null ? "" : val;
    }

    public void setCompositeLastUsedHeight(String size) {

        mapPreferences.remove(XML_COMPOSITE_LAST_USED_HEIGHT);
        mapPreferences.put(XML_COMPOSITE_LAST_USED_HEIGHT, size);
    }

    public String getCustomerPhoneNumber() {

        String val = (String) mapPreferences.get(XML_CUSTOMER_PHONE_NUMBER);
        return val == null ? "" : val;
    }

    public void setCustomerPhoneNumber(String num) {

        mapPreferences.remove(XML_CUSTOMER_PHONE_NUMBER);
        mapPreferences.put(XML_CUSTOMER_PHONE_NUMBER, num);
    }

    public String getPriceListID() {

        String val = (String) mapPreferences.get(XML_PRICE_LIST_ID);
        return val == null ? "" : val;
    }

    public void setPriceListID(String id) {

        mapPreferences.remove(XML_PRICE_LIST_ID);
        mapPreferences.put(XML_PRICE_LIST_ID, id);
    }

    public String getJobType() {

        String val = (String) mapPreferences.get(XML_JOB_TYPE);
        return val == null ? "" : val;
    }

    public void setJobType(String type) {

        mapPreferences.remove(XML_JOB_TYPE);
        mapPreferences.put(XML_JOB_TYPE, type);
    }

    public ArrayList getAlbumReviews() {

        // Returns the live list, so changes a caller makes to it are what toXml later writes.
        return listAlbumReviews;
    }

    public void addAlbumReview(String localAlbumName, String remoteAlbumID, String albumType) {

        AlbumReview albReview = new AlbumReview(localAlbumName, remoteAlbumID, albumType);
        listAlbumReviews.add(albReview);
    }

    /**
     * Builds the document first, then overwrites the file; the stream is closed in the finally
     * block even when saveDocument fails, and any error is printed while the method returns
     * normally either way.
     */
    public synchronized void savePreferences() {

        try {

            Document doc = toXml();
            File f = getPreferencesFile();
            OutputStream fout = new FileOutputStream(f);
            try {
                XmlQuickFix.saveDocument(doc, fout);
                fout.flush();
            } finally {
                fout.close();
            }

        } catch (Exception excep) {

            excep.printStackTrace();
        }
    }

    /**
     * Builds a new standalone document from the in-memory state. Values come from the getters, so
     * missing settings are written as their defaults, and the element order here need not match
     * loadPrefs because each key is read on its own.
     */
    public Document toXml() throws ParserConfigurationException {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();

        Element root = doc.createElement(XML_PROJECT_PREFERENCES);

        root.appendChild(XmlUtils.createNode(doc, XML_COMPOSITE_SEQUENCE, getCompositeSequence()));
        root.appendChild(XmlUtils.createNode(doc, XML_USER_COMPOSITE_NAME, getUserCompositeName()));
        root.appendChild(XmlUtils.createNode(doc, XML_COMPOSITE_LAST_USED_HEIGHT, getCompositeLastUsedHeight()));
        root.appendChild(XmlUtils.createNode(doc, XML_COMPOSITE_LAST_USED_WIDTH, getCompositeLastUsedWidth()));
        root.appendChild(XmlUtils.createNode(doc, XML_CUSTOMER_PHONE_NUMBER, getCustomerPhoneNumber()));
        root.appendChild(XmlUtils.createNode(doc, XML_PRICE_LIST_ID, getPriceListID()));
        root.appendChild(XmlUtils.createNode(doc, XML_JOB_TYPE, getJobType()));

        // The wrapper element appears only when there are reviews; loading a file without it
        // simply leaves the list empty.
        if (listAlbumReviews.size() > 0) {

            //create the top xml tag
            Element albumReviewsElement = doc.createElement(XML_ONLINE_ALBUM_REVIEWS);
            root.appendChild(albumReviewsElement);
            //iterate through all the album reviews
            for (Iterator itr = listAlbumReviews.iterator(); itr.hasNext();) {

                AlbumReview albReview = (AlbumReview) itr.next();
                albReview.appendXml(doc, albumReviewsElement);
            }
        }

        doc.appendChild(root);

        return doc;
    }
}
