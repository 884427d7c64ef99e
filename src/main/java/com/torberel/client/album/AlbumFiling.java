/*
 * Reads and writes an image project's album data on disk: per-album preference XML, an AlbumNames
 * index in which each file holds one album's display name, mat defaults and favorites, size
 * correlations, the no-order list, and two SAX-written XML files of uncorrelated orders and
 * unordered images. Each save method has a matching open method or SAX handler class that reads
 * the same layout back, and the writers and readers share element and attribute names through the
 * public constants. Creating, renaming or deleting an album in the index notifies the listeners
 * held in one static list, so every caller in the program shares that list. Many I/O failures are
 * printed and swallowed rather than thrown.
 */
package com.torberel.client.album;

import com.torberel.client.ImageProject;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class AlbumFiling {
	/**
	 * Static and unsynchronized, so all album windows share these listeners. A listener that adds
	 * or removes listeners from inside a callback makes the notifying iterator throw
	 * ConcurrentModificationException.
	 */
	private static ArrayList listListeners = new ArrayList();
	
	//static attributes
	private static final String ALBUM_PREFERENCES = "AlbumPreferences";
	/**
	 * "image" and "size" are used both by saveUnCorrelatedOrders and by the OpenUncorrelatedOrders
	 * handler, so changing one side alone breaks reading older files.
	 */
	public static final String XML_UNCORRELATED_ORDER_IMAGE = "image";
	public static final String XML_UNCORRELATED_ORDER_SIZE = "size";
	
	/**
	 * Layout written by saveUnorderedImages and read by OpenUnorderedImages: an "image" element
	 * with a "name" attribute, holding "size" elements whose text is the size and whose "qty"
	 * attribute is the count.
	 */
	public static final String XML_UNORDERED_IMAGE = "image";
	public static final String XML_UNORDERED_SIZE = "size";
	public static final String XML_UNORDERED_QTY = "qty";
	public static final String XML_UNORDERED_IMAGE_NAME = "name";

	public AlbumFiling() {
	}
	/**
	 * Listeners are called in registration order on the caller's thread. editAlbumName also uses
	 * this event for a rename, so listeners must tolerate a "created" name that replaces an
	 * existing one.
	 */
	public static void notifyAlbumCreated(String name) {
		Iterator itr = listListeners.iterator();
		while(itr.hasNext()) {
			AlbumListModified i = (AlbumListModified) itr.next();
			i.albumCreated(name);
		}
	}
	/**
	 * Only removeAlbum calls this, and only after the index file was actually deleted.
	 */
	public static void notifyAlbumDeleted(String name) {
		Iterator itr = listListeners.iterator();
		while(itr.hasNext()) {
			AlbumListModified i = (AlbumListModified) itr.next();
			i.albumDeleted(name);
		}
	}
	/**
	 * Duplicates are not checked, so registering the same listener twice makes it hear each event
	 * twice; callers can guard with hasListener.
	 */
	public static void addAlbumListModifiedListener(AlbumListModified iListener) {
		listListeners.add(iListener);
	}
	/**
	 * ArrayList.remove drops only the first matching entry, so a listener added twice stays
	 * registered once.
	 */
	public static void removeListener(AlbumListModified iListener) {
		listListeners.remove(iListener);
	}
	public static boolean hasListener(AlbumListModified listener) {
		return listListeners.contains(listener);
	}
	
	// ------------------------
	// ----------ALBUM PREFS-----
	public static File getAlbumPrefFile(ImageProject iProj, String strAlbumName) {
	    
	    // The path is <project>/Albums/<name>/<name>.album, so the album name must be usable both
	    // as a directory name and as a file name.
	    File f = new File(iProj.getProjectDir() + File.separator + "Albums"
	            +File.separator+strAlbumName,
	            strAlbumName+".album");
	    // Creating the directory here means a caller can open a FileOutputStream on the result
	    // straight away, but merely asking for the path already leaves an empty album directory
	    // behind.
	    if (!f.getParentFile().exists()) {
	        f.getParentFile().mkdirs();
	    }
	    return f;
	}

	/**
	 * Saves the album preferences to the file "AlbumID".album where the album id is taken from the
	 * "AlbumID" entry of the preferences, not from strAlbumName.
	 * @param iProj - the project the album belongs to
	 * @param strAlbumName - the album name (not used for the file name)
	 * @param mapPrefs - the preferences you want saved
	 * @return boolean value of whether you saved sucessfully
	 */
	public static boolean saveAlbumPrefs(ImageProject iProj, String strAlbumName, Map mapPrefs) {
	    Document doc = null;
	    try {
	    	// Building the document first means a ParserConfigurationException, or a
	    	// ClassCastException from a wrongly typed map value, is raised before any file is
	    	// created or truncated.
	    	doc = albumPrefsToXML(mapPrefs);
	        File f =  getAlbumPrefFile(iProj, (String)mapPrefs.get("AlbumID"));
	        if (f == null) {
	            return false;
	        }
	        // FileOutputStream truncates the existing .album file, so a failure inside
	        // saveDocument can leave it empty or partly written.
	        OutputStream fout = new FileOutputStream(f);
	        XmlQuickFix.saveDocument(doc, fout);
	        fout.flush();
	        fout.close();
	        return true;
	        }
	        catch (Exception excep) {
	        	// Any failure pops up a modal Swing dialog with no parent, so this method should
	        	// be called where showing UI is acceptable.
	        	JOptionPane.showMessageDialog(null,
		  				" There has been an error "+excep);
	        	excep.printStackTrace();
	            return false;
	        }
	}

	/**
	 * Builds an XML document from the album settings
	 * @param mapPrefs - the preferences
	 * @return document for output
	 */
	public static Document albumPrefsToXML(Map mapPrefs) throws ParserConfigurationException {
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    
	    Document doc = db.newDocument();
	    Element root = doc.createElement(ALBUM_PREFERENCES);
	    root.appendChild(XmlUtils.createNode(doc,"AlbumID", (String)mapPrefs.get("AlbumID")));
	    root.appendChild(XmlUtils.createNode(doc,"AlbumNameID", (String)mapPrefs.get("AlbumNameID")));
	    root.appendChild(XmlUtils.createNode(doc,"AlbumNotesID", (String)mapPrefs.get("AlbumNotesID")));
	    root.appendChild(XmlUtils.createNode(doc,"AlbumCompanyID", (String)mapPrefs.get("AlbumCompanyID")));
	    root.appendChild(XmlUtils.createNode(doc,"AlbumDesignID", (String)mapPrefs.get("AlbumDesignID")));
	    root.appendChild(XmlUtils.createNode(doc,"AlbumDirectory", (String)mapPrefs.get("AlbumDirectory")));
	    root.appendChild(XmlUtils.createNode(doc,"AlbumSizeID", (String)mapPrefs.get("AlbumSizeID")));
	    root.appendChild(XmlUtils.createNode(doc,"CoverMaterialID", (String)mapPrefs.get("CoverMaterialID")));
	    root.appendChild(XmlUtils.createNode(doc,"CoverColorID", (String)mapPrefs.get("CoverColorID")));
	    root.appendChild(XmlUtils.createNode(doc,"CoverBorderID", (String)mapPrefs.get("CoverBorderID")));
	    root.appendChild(XmlUtils.createNode(doc,"CoverImprintingColorID", (String)mapPrefs.get("CoverImprintingColorID")));
	    root.appendChild(XmlUtils.createNode(doc,"InsertColorID", (String)mapPrefs.get("InsertColorID")));
	    root.appendChild(XmlUtils.createNode(doc,"CoverTitleID", (String)mapPrefs.get("CoverTitleID")));
	    root.appendChild(XmlUtils.createNode(doc,"CoverText1ID", (String)mapPrefs.get("CoverText1ID")));
	    root.appendChild(XmlUtils.createNode(doc,"CoverText2ID", (String)mapPrefs.get("CoverText2ID")));
	    root.appendChild(XmlUtils.createNode(doc,"SpineTitleID", (String)mapPrefs.get("SpineTitleID")));
	    root.appendChild(XmlUtils.createNode(doc,"AlbumVolumeID", (String)mapPrefs.get("AlbumVolumeID")));
	    root.appendChild(XmlUtils.createNode(doc,"AlbumAssemblyID", (String)mapPrefs.get("AlbumAssemblyID")));
	    root.appendChild(XmlUtils.createNode(doc,"StudioImprintsID", (String)mapPrefs.get("StudioImprintsID")));
	    root.appendChild(XmlUtils.createNode(doc,"NotesToAlbumCompanyID", (String)mapPrefs.get("NotesToAlbumCompanyID")));
	    // OrderNumber is the one value stored as an Integer; any other type in the map here throws
	    // ClassCastException.
	    root.appendChild(XmlUtils.createNode(doc,"OrderNumber", (Integer)mapPrefs.get("OrderNumber")));
	    root.appendChild(XmlUtils.createNode(doc,"album-liner-color", (String)mapPrefs.get("album-liner-color")));
	    root.appendChild(XmlUtils.createNode(doc,"cover-imprinting-color", (String)mapPrefs.get("cover-imprinting-color")));
	    root.appendChild(XmlUtils.createNode(doc,"cover-imprinting-type", (String)mapPrefs.get("cover-imprinting-type")));
	    root.appendChild(XmlUtils.createNode(doc,"imprinting-one", (String)mapPrefs.get("imprinting-one")));
	    root.appendChild(XmlUtils.createNode(doc,"imprinting-two", (String)mapPrefs.get("imprinting-two")));
	    root.appendChild(XmlUtils.createNode(doc,"monogram", (String)mapPrefs.get("monogram")));
	    root.appendChild(XmlUtils.createNode(doc,"monogram-size", (String)mapPrefs.get("monogram-size")));
	    root.appendChild(XmlUtils.createNode(doc,"studio-logo", (String)mapPrefs.get("studio-logo")));
	    root.appendChild(XmlUtils.createNode(doc,"coat", (String)mapPrefs.get("coat")));
	    root.appendChild(XmlUtils.createNode(doc,"slip-case", (String)mapPrefs.get("slip-case")));
	    root.appendChild(XmlUtils.createNode(doc,"album-hosting-id", (String)mapPrefs.get("album-hosting-id")));
	    doc.appendChild(root);
	    
	    return doc;
	}

	/**
	 * Loads a map contsaining the album prefs
	 * @param File selected
	 * @return Map of the prefs contained in the file
	 */ 
	public static Map loadAlbumPrefs(File file) {
	    Map mapAlbumPrefs = new HashMap();
	    Document doc = null;
	    try {
	    	// A missing or malformed file only prints a message, leaving doc null, so the method
	    	// then returns an empty map rather than throwing.
	    	doc = XmlUtils.getDocument(file);
	    }
	    catch(Exception excep) {
	    	System.err.println("Invalid systems prefs xml file!: " + file.getAbsolutePath() + " "+excep);
	    }
	    if (doc != null) {
		    // Keys in the returned map are the element names themselves, the same keys
		    // albumPrefsToXML expects, so a loaded map can be saved again unchanged.
		    mapAlbumPrefs.put("AlbumID", XmlUtils.getNodeValue(doc, "AlbumID"));
		    mapAlbumPrefs.put("AlbumNameID", XmlUtils.getNodeValue(doc, "AlbumNameID"));
		    mapAlbumPrefs.put("AlbumNotesID", XmlUtils.getNodeValue(doc, "AlbumNotesID"));
		    mapAlbumPrefs.put("AlbumCompanyID", XmlUtils.getNodeValue(doc, "AlbumCompanyID"));
		    mapAlbumPrefs.put("AlbumDesignID", XmlUtils.getNodeValue(doc, "AlbumDesignID"));
		    mapAlbumPrefs.put("AlbumDirectory", XmlUtils.getNodeValue(doc, "AlbumDirectory"));
		    mapAlbumPrefs.put("AlbumSizeID", XmlUtils.getNodeValue(doc, "AlbumSizeID"));
		    mapAlbumPrefs.put("CoverMaterialID", XmlUtils.getNodeValue(doc, "CoverMaterialID"));
		    mapAlbumPrefs.put("CoverColorID", XmlUtils.getNodeValue(doc, "CoverColorID"));
		    mapAlbumPrefs.put("CoverBorderID", XmlUtils.getNodeValue(doc, "CoverBorderID"));
		    mapAlbumPrefs.put("CoverImprintingColorID", XmlUtils.getNodeValue(doc, "CoverImprintingColorID"));
		    mapAlbumPrefs.put("InsertColorID", XmlUtils.getNodeValue(doc, "InsertColorID"));
		    mapAlbumPrefs.put("CoverTitleID", XmlUtils.getNodeValue(doc, "CoverTitleID"));
		    mapAlbumPrefs.put("CoverText1ID", XmlUtils.getNodeValue(doc, "CoverText1ID"));
		    mapAlbumPrefs.put("CoverText2ID", XmlUtils.getNodeValue(doc, "CoverText2ID"));
		    mapAlbumPrefs.put("SpineTitleID", XmlUtils.getNodeValue(doc, "SpineTitleID"));
		    mapAlbumPrefs.put("AlbumVolumeID", XmlUtils.getNodeValue(doc, "AlbumVolumeID"));
		    mapAlbumPrefs.put("AlbumAssemblyID", XmlUtils.getNodeValue(doc, "AlbumAssemblyID"));
		    mapAlbumPrefs.put("StudioImprintsID", XmlUtils.getNodeValue(doc, "StudioImprintsID"));
		    mapAlbumPrefs.put("NotesToAlbumCompanyID", XmlUtils.getNodeValue(doc, "NotesToAlbumCompanyID"));
		    // This sits outside the try block: if OrderNumber is absent or not a whole number, the
		    // Integer constructor throws and the exception reaches the caller instead of giving a
		    // partial map.
		    mapAlbumPrefs.put("OrderNumber", new Integer(XmlUtils.getNodeValue(doc, "OrderNumber")));
		    mapAlbumPrefs.put("album-liner-color", XmlUtils.getNodeValue(doc, "album-liner-color"));
		    mapAlbumPrefs.put("cover-imprinting-color", XmlUtils.getNodeValue(doc, "cover-imprinting-color"));
		    mapAlbumPrefs.put("cover-imprinting-type", XmlUtils.getNodeValue(doc, "cover-imprinting-type"));
		    mapAlbumPrefs.put("imprinting-one",XmlUtils.getNodeValue(doc, "imprinting-one"));
		    mapAlbumPrefs.put("imprinting-two", XmlUtils.getNodeValue(doc, "imprinting-two"));
		    mapAlbumPrefs.put("monogram", XmlUtils.getNodeValue(doc, "monogram"));
		    mapAlbumPrefs.put("monogram-size", XmlUtils.getNodeValue(doc, "monogram-size"));
		    mapAlbumPrefs.put("studio-logo", XmlUtils.getNodeValue(doc, "studio-logo"));
		    mapAlbumPrefs.put("coat", XmlUtils.getNodeValue(doc, "coat"));
		    mapAlbumPrefs.put("slip-case", XmlUtils.getNodeValue(doc, "slip-case"));
		    mapAlbumPrefs.put("album-hosting-id", XmlUtils.getNodeValue(doc, "album-hosting-id"));
	    }
	    return mapAlbumPrefs;
	}

	/**
	 * Returns a two-element array: index 0 is an ArrayList of display names and index 1 is a
	 * Hashtable from each display name to a File. When the AlbumNames directory is missing or
	 * cannot be listed, both are empty.
	 */
	public static Object[] getAlbumList(ImageProject iProj) {
		ArrayList albumList = new ArrayList();
		Hashtable ht = new Hashtable();

		// Each file in AlbumNames is named by album id and holds the display name on its first
		// line, as written by addAlbum and editAlbumName.
		File projectPath = new File(iProj.getProjectDir().toString()+File.separator+"Albums"+File.separator+"AlbumNames");
		File [] filelist = projectPath.listFiles();
		if(filelist==null) {
			Object[] obj = {new ArrayList(), new Hashtable()};
			return obj;
		}
		List files = Arrays.asList(filelist);
				
		// listFiles gives no defined order, so the reversal only inverts whatever order the
		// platform returned; callers needing sorted names must sort them themselves.
		Collections.reverse(files);

		Iterator itr = files.iterator();
		while(itr.hasNext()) {
			File file = (File) itr.next();			
			try {
				InputStreamReader fReader = new FileReader(file);
				BufferedReader br = new BufferedReader(fReader);
				// Only the first line is read; anything after it is ignored.
				String str = br.readLine();
				albumList.add(str);
				// Maps the name to Albums/<id>/<id>, a path without the .album extension that
				// getAlbumPrefFile adds. If two ids share a display name, the list holds the name
				// twice but the table keeps only the later file.
				ht.put(str, new File(projectPath.getParent() + File.separator + file.getName(),file.getName()));
				br.close();
				fReader.close();
			}
			catch(Exception excep) {
				excep.printStackTrace();
			}			
		}
		Object[] lsts = {albumList, ht};
		return lsts;
	}

	/**
	 * Creates or overwrites the index file named by the id, so calling this with an existing id
	 * replaces that album's display name.
	 */
	public static void addAlbum(String strAlbumID, String strAlbumName, ImageProject iProj) {
		try {
			File file = new File(iProj.getProjectDir().toString()+File.separator+
					"Albums"+File.separator+"AlbumNames");
			if(!file.exists())
				file.mkdirs();
			// The id becomes a file name directly, so it must not contain path separators.
			File file2 = new File(file, strAlbumID);
			OutputStreamWriter fWriter = new FileWriter(file2);
			PrintWriter pWriter = new PrintWriter(fWriter);
			pWriter.println(strAlbumName);
			pWriter.close();
			fWriter.close();
			// Reached only when the write succeeded; an IOException is swallowed silently and
			// listeners hear nothing.
			notifyAlbumCreated(strAlbumName);
		}
		catch(IOException e) {
		}
	}
	/**
	 * Unlike addAlbum, failures here are printed, and on failure the old name file may be gone if
	 * deletion succeeded but the rename did not.
	 */
	public static void editAlbumName(String strAlbumID, String strAlbumName, ImageProject iProj) {
		try {
			File file = new File(iProj.getProjectDir().toString()+File.separator+
					"Albums"+File.separator+"AlbumNames");
			if(!file.exists())
				file.mkdirs();
			File file2 = new File(file, strAlbumID);
			// The new name is written to a temporary file that then replaces the old file, and
			// listeners hear albumCreated with the new name; there is no separate rename event.
			File tmp = new File(file.getParentFile(), strAlbumID + ".tmp");
			OutputStreamWriter fWriter = new FileWriter(tmp);
			PrintWriter pWriter = new PrintWriter(fWriter);
			pWriter.println(strAlbumName);
			// PrintWriter swallows its own IOExceptions, so checkError is the only way to learn
			// that the write failed. It must be read before close.
			boolean bWriteFailed = pWriter.checkError();
			pWriter.close();
			fWriter.close();
			if (bWriteFailed)
				throw new IOException("Could not write " + tmp);
			// The old file is deleted first because File.renameTo may refuse to replace an
			// existing target on some platforms.
			FileUtils.deleteFile(file2);
			if (!tmp.renameTo(file2))
				throw new IOException("Could not rename " + tmp + " to " + file2);
			notifyAlbumCreated(strAlbumName);
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the project directory directly rather than an ImageProject. fileName is the album id
	 * used as the index file name; a null albumName deletes without notifying.
	 */
	public static boolean removeAlbum(File projDir, String fileName, String albumName) {
		File file = new File(projDir.getAbsolutePath()+File.separator+
				"Albums"+File.separator+"AlbumNames", fileName);		
		boolean b = FileUtils.deleteFile(file);
		if(b && albumName != null)
			notifyAlbumDeleted(albumName);
		return b;
	}
	
	/**
	 * Writes one "key=value" line per entry using String.valueOf, so null keys or values become
	 * the text "null". A key or value containing '=' cannot be read back correctly by
	 * openDefaultMats.
	 */
	public static void saveDefaultMats(Map mapSave, File file) {
	    if (mapSave == null) return;
	    try {
	    	OutputStreamWriter writer = new FileWriter(file);
	    	Iterator itr = mapSave.entrySet().iterator();
	    	while(itr.hasNext()) {
	    		Map.Entry me = (Map.Entry)itr.next();
	    		writer.write(String.valueOf(me.getKey())+"="+String.valueOf(me.getValue())+SystemPreferences.LINE_BREAK);
	    	}
	    	writer.flush();
	    	writer.close();
	    }
	    catch(IOException ioe) {
	    	System.err.println("THERE WAS AN ERROR WRITING OUT THE DEFUALT MATS! "+ioe);
	    }
	}

	/**
	 * Returns null for a null or missing file but an empty or partial map after an IOException, so
	 * callers must handle both cases.
	 */
	public static Map openDefaultMats(File file) {
	    if (file == null) { return null; }
	    if (!file.exists()) { return null; }
	    Map mapOpen = new HashMap();
	    InputStreamReader fReader = null;
	    try {
	        fReader = new FileReader(file);
	        BufferedReader br = new BufferedReader(fReader);
	        for (String strLine = br.readLine(); strLine != null;  strLine = br.readLine()) {
	            // Example: the line "3=Black" gives key Integer 3 and value "Black". A value like
	            // "a=b" keeps only "a", because the tokenizer splits on every '='.
	            StringTokenizer sToken = new StringTokenizer(strLine,"=");
	            // A blank line, a line without '=' or a key that is not an integer throws an
	            // unchecked exception that is not caught here and leaves the method.
	            Integer key = new Integer(sToken.nextToken());
	            String val = sToken.nextToken().toString();
	            mapOpen.put(key, val);
	        }
	        br.close();
	        fReader.close();
	        return mapOpen;
	    }
	    catch(IOException ioe) {
	        System.err.println("THERE WAS AN ERROR READING IN THE DEFAULT MAT FILE! "+ioe);
	    }
	    finally {
	        if (fReader != null) {
	            try { fReader.close(); } catch (IOException e) { }
	        }
	    }
	    return mapOpen;
	}

	/**
	 * Writes each favorite on its own line; every element must be a String or the cast throws
	 * ClassCastException.
	 */
	public static void saveMatFavorites(ArrayList favorites, File file) {
	    if (favorites == null) return;
	    try {
	        OutputStreamWriter writer = new FileWriter(file);
	        Iterator itr = favorites.iterator();
	        while(itr.hasNext()) {
	            String str= (String)itr.next();
	            writer.write(str+SystemPreferences.LINE_BREAK);
	        }
	        writer.flush();
	        writer.close();
	    }
	    catch(IOException ioe) {
	        System.err.println("THERE WAS AN ERROR WRITING OUT THE DEFUALT MATS! "+ioe);
	    }
	}

	/**
	 * Returns null for a null or missing file; each line, blank ones included, becomes one entry
	 * in file order.
	 */
	public static ArrayList openMatFavorites(File file) {
	    if (file == null) { return null; }
	    if (!file.exists()) { return null; }
	    ArrayList favs = new ArrayList();
	    try {
	        InputStreamReader fReader = new FileReader(file);
	        BufferedReader br = new BufferedReader(fReader);
	        for (String strLine = br.readLine(); strLine != null;  strLine = br.readLine()) {
	            favs.add(strLine);
	        }
	        br.close();
	        fReader.close();
	        return favs;
	    }
	    catch(IOException ioe) {
	        System.err.println("THERE WAS AN ERROR READING IN THE DEFAULT MAT FILE! "+ioe);
	    }
	    return favs;
	}

	/**
	 * Writes an UnCorrelatedOrders root with one "image" element per entry: the key is the element
	 * text and the value is its "size" attribute. OpenUncorrelatedOrders reverses this.
	 */
	public static void saveUnCorrelatedOrders(Map mapSave, File file){
		try {
			XmlUtils.SaxOut sOut = new XmlUtils.SaxOut(file);
			sOut.startDocument();
			sOut.startElement("UnCorrelatedOrders",null);
			sOut.nl();
			Iterator itr = mapSave.entrySet().iterator();
			while(itr.hasNext()) {
				Map.Entry me = (Map.Entry)itr.next();
				// Null or empty keys are skipped, which also drops the empty-text entry the reader
				// produces for the root element, so a read-then-save round trip does not grow the
				// file.
				if ((me.getKey()==null)||"".equals((String)me.getKey())) continue;
				String strSize = (String)me.getValue();
				AttributesImpl attrs = new AttributesImpl();
				attrs.addAttribute("",XML_UNCORRELATED_ORDER_SIZE,XML_UNCORRELATED_ORDER_SIZE,"",strSize);
				sOut.writeNode(XML_UNCORRELATED_ORDER_IMAGE, attrs, (String)me.getKey());
			}
			sOut.endElement("UnCorrelatedOrders");
			sOut.nl();
			sOut.endDocument();
		}
		catch(IOException ioe) {
			System.err.println(" there was an error the uncorrelated orders " +ioe);
		}
		catch(SAXException sex) {
			System.err.println(" there was an error saving the uncorrelated orders " +sex);
		}
	}
	
	/**
	 * Reads the "key=value" lines written by saveSizeCorrelations into a String-to-String map. A
	 * missing file gives an empty map, and a line without '=' throws NoSuchElementException out of
	 * the method.
	 */
	public static Map openSizeCorrelations(File file) {
		Map map = new HashMap();
		if (file.exists()) {
			try {
				InputStreamReader fReader = new FileReader(file);
				BufferedReader br = new BufferedReader(fReader);
				for(String str = br.readLine();str!=null;str = br.readLine()) {
					StringTokenizer sTok = new StringTokenizer(str,"=");
					String key = sTok.nextToken().toString();
					String value = sTok.nextToken().toString();
					map.put(key,value);
				}
				br.close();
				fReader.close();
				return map;
			}
			catch (IOException excep) {
				System.err.println("THERE WAS AN ERROR READING IN THE DO NOT ORDER LIST! "+excep);
			}
		}
		return map;
	}

	/**
	 * The file location comes from BuildAlbum, so this method and saveNoOrderList always agree on
	 * it; each line becomes one list entry.
	 */
	public static ArrayList openNoOrderList(ImageProject iProj) {
		ArrayList noOrderList = new ArrayList();
		File file = BuildAlbum.getNoOrderListFile(iProj);
		if (file.exists()) {
			try {
				InputStreamReader fReader = new FileReader(file);
				BufferedReader br = new BufferedReader(fReader);
				for(String str = br.readLine();str!=null;str = br.readLine()) {
					noOrderList.add(str);
				}
				br.close();
				fReader.close();
				return noOrderList;
			}
			catch (IOException excep) {
				System.err.println("THERE WAS AN ERROR READING IN THE DO NOT ORDER LIST! "+excep);
			}
		}
		return noOrderList;
	}
	public static void saveNoOrderList(ArrayList lstNoOrder, ImageProject iProj) {
		if (lstNoOrder == null) return;
		try {
			OutputStreamWriter fWriter = new FileWriter(BuildAlbum.getNoOrderListFile(iProj));
			Iterator itr = lstNoOrder.iterator();
			while(itr.hasNext()) {
				String strSize = (String)itr.next();
				fWriter.write(strSize+SystemPreferences.LINE_BREAK);
			}
			fWriter.flush();
			fWriter.close();
		}
		catch(IOException excep) {
			excep.printStackTrace();
		}
	}

	/**
	 * The outer map goes from image name to an inner map of size to quantity. Keys and quantities
	 * are written with String.valueOf, so any object types serialize, but OpenUnorderedImages
	 * reads the quantities back as Integer.
	 */
	public static void saveUnorderedImages(Map mapUnorderedImages, File file ) {
		try {
			// One AttributesImpl is reused and cleared before each element, so attributes from the
			// image element never leak onto its size children.
			AttributesImpl attrs = new AttributesImpl();
			XmlUtils.SaxOut sOut = new XmlUtils.SaxOut(file);
			sOut.startDocument();
			sOut.startElement("UnOrderedImages",null);
			sOut.nl();
			Iterator itr = mapUnorderedImages.entrySet().iterator();
			while(itr.hasNext()) {
				Map.Entry me = (Map.Entry)itr.next();
				attrs.clear();
				attrs.addAttribute("",XML_UNORDERED_IMAGE_NAME,XML_UNORDERED_IMAGE_NAME,"",(String)me.getKey());
				sOut.startElement(XML_UNORDERED_IMAGE, attrs);
				sOut.nl();
				Iterator i = ((Map)me.getValue()).entrySet().iterator();
				while(i.hasNext()) {
					Map.Entry entry = (Map.Entry)i.next();
					attrs.clear();
					attrs.addAttribute("",XML_UNORDERED_QTY,XML_UNORDERED_QTY,"",String.valueOf(entry.getValue()));
					sOut.writeNode(XML_UNORDERED_SIZE, attrs, String.valueOf(entry.getKey()));
				}
				sOut.endElement(XML_UNORDERED_IMAGE);
			}		
			sOut.endElement("UnOrderedImages");
			sOut.nl();
			sOut.endDocument();
		}
		catch(IOException ioe) {
			System.err.println(" there was an error in outputting the unordered images "+ioe);
		}
		catch(SAXException sex) {
			System.err.println(" there was an error saving the unordered images " +sex);
		}
	}
	
	/**
	 * Parses the file during construction; getData then returns a map from image text to size
	 * attribute. A parse failure is only printed, so the map may hold just the entries read before
	 * the error.
	 */
	public static class OpenUncorrelatedOrders extends DefaultHandler {
		private StringBuffer accumulator = new StringBuffer();
		private SAXParser saxParser = null;
		private Map mapData = new HashMap();
		private String strSize = "";
		public OpenUncorrelatedOrders(File file) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				// Turning off external entities stops the parser from reading files or URLs named
				// inside the document.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxParser = factory.newSAXParser();
				parseDocument(file);
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
		public Map getData() {
			return mapData;
		}
		public void parseDocument(File file) {
			try {
				saxParser.parse(file,this);
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
		public void characters(char[] buffer, int start, int length) {
			accumulator.append(buffer, start, length);
		}
	    /**
	     * The size is captured at the start tag because attributes are only available here, while
	     * the image text arrives later through characters.
	     */
	    public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException {
			if (XML_UNCORRELATED_ORDER_IMAGE.equals(qName))
				strSize = attrs.getValue(XML_UNCORRELATED_ORDER_SIZE);
		}
	    /**
	     * Runs for every end tag, including the root's. Example: <image size="8x10">a.jpg</image>
	     * stores "a.jpg" to "8x10", and the closing root tag then stores the trimmed whitespace
	     * before it under the empty key with size "".
	     */
	    public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
			mapData.put(accumulator.toString().trim(),strSize);
			accumulator.setLength(0);
			strSize = "";
		}
	}
	
	/**
	 * Rebuilds the structure written by saveUnorderedImages during construction: getData maps each
	 * image name to its own map of size to Integer quantity.
	 */
	public static class OpenUnorderedImages extends DefaultHandler {
		private StringBuffer accumulator = new StringBuffer();
		private SAXParser saxParser = null;
		private Map mapData = new HashMap();
		private Map mapTempData = new HashMap();
		private String strImageName = ""; 
		AttributesImpl attrs = null;
		public OpenUnorderedImages(File file) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxParser = factory.newSAXParser();
				parseDocument(file);
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
		public Map getData() {
			return mapData;
		}
		public void parseDocument(File file) {
			try {
				saxParser.parse(file,this);
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
		public void characters(char[] buffer, int start, int length) {
			accumulator.append(buffer, start, length);
		}
	    /**
	     * Non-image start tags, the root and each size element, have their attributes copied,
	     * because the parser may reuse the Attributes object after this call returns.
	     */
	    public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException {
			if (XML_UNORDERED_IMAGE.equals(qName))
				strImageName = attrs.getValue(XML_UNORDERED_IMAGE_NAME);
			else 
				this.attrs = new AttributesImpl(attrs);
		}
	    public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
			if (XML_UNORDERED_SIZE.equals(qName)) {
				new Integer(attrs.getValue(XML_UNORDERED_QTY));
				for (int ct=0;ct<attrs.getLength();ct++) {
				}
				// Example: <size qty="2">4x6</size> inside an image puts "4x6" to 2. A missing or
				// non-numeric qty throws, which ends the parse and leaves getData with what was
				// built so far.
				mapTempData.put(accumulator.toString().trim(),Integer.valueOf(attrs.getValue(XML_UNORDERED_QTY)));
			}
			else if (XML_UNORDERED_IMAGE.equals(qName)) {
				// A fresh inner map follows each image, so every image keeps its own sizes; sizes
				// read after the last image end are never stored.
				mapData.put(strImageName,mapTempData);
				mapTempData = new HashMap();
				strImageName = "";
			}
			accumulator.setLength(0);
		}
	}
	/**
	 * Reusable handler that flattens a page XML file into a String map. Unlike the other readers
	 * it parses only when parseDocument is called, and each call starts a new map.
	 */
	public static class OpenAlbumPage extends DefaultHandler {
		private int intImageNum = 0;
		private boolean bIsImage = false;
		private Map mapPageData = null;
		private StringBuffer accumulator = new StringBuffer();
		private SAXParser saxParser = null;
		/**
		 * If parser creation fails it is only printed; saxParser stays null and each later
		 * parseDocument call fails and returns an empty map.
		 */
		public OpenAlbumPage() {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxParser = factory.newSAXParser();
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		public Map getPageData() {
			return mapPageData;
		}
		/**
		 * Resets the map, text buffer and image counter so a single instance can parse many pages
		 * in turn.
		 */
		public Map parseDocument(File file) {
			mapPageData = new HashMap();
			accumulator.setLength(0);
			intImageNum = 0;
			try {
			saxParser.parse(file,this);
		}
		catch (Throwable t) {
			t.printStackTrace();
			System.out.println("ERROR IN FILE: "+file);
		}
		return mapPageData;
		}
		 public void characters(char[] buffer, int start, int length) {
			accumulator.append(buffer,start,length);
		}
		 public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException {
			if ("MatImage".equals(qName))
				bIsImage = true;
		}
		 /**
		  * Each element's trimmed text is stored under its own name, a later duplicate overwriting
		  * an earlier one. Inside a MatImage the index is appended: children of the first image
		  * become e.g. "Path0", and the MatImage end tag itself stores "MatImage0" before the
		  * counter moves to 1.
		  */
		 public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
			if (bIsImage)
				mapPageData.put(qName+String.valueOf(intImageNum), accumulator.toString().trim());
			else mapPageData.put(qName,accumulator.toString().trim());
			if ("MatImage".equals(qName)) {
				bIsImage = false;
				intImageNum++;
			}
			accumulator.setLength(0);
		}
		 /**
		  * NumberOfImages is added only when at least one MatImage was seen, so callers must treat
		  * its absence as zero images.
		  */
		 public void endDocument() {
			 if (intImageNum!=0)
				 mapPageData.put("NumberOfImages", String.valueOf(intImageNum));
		}
	    }

	/**
	 * Writes one "key=value" line per entry for openSizeCorrelations to read back. Keys and values
	 * must be Strings, and neither may contain '=' if the pair is to survive reading.
	 */
	public static void saveSizeCorrelations(Map mapCorrelations, File file) {
	    if (mapCorrelations == null) return;
	    try {
	        OutputStreamWriter fWriter = new FileWriter(file);
	        Iterator itr = mapCorrelations.entrySet().iterator();
	        while(itr.hasNext()) {
	            Map.Entry me = (Map.Entry)itr.next();
	            fWriter.write((String)me.getKey()+"="+(String)me.getValue()+SystemPreferences.LINE_BREAK);
	        }
	        fWriter.flush();
	        fWriter.close();
	    }
	    catch(IOException excep) {
	    	excep.printStackTrace();
	    }
	}

	
	//interface used to let anyone listen to the list of albums we have
	public static interface AlbumListModified {
		/**
		 * Also called after a rename with the new name, since editAlbumName reports renames as
		 * creations.
		 */
		public void albumCreated(String album_name);
		/**
		 * Called only after the album's index file has actually been deleted.
		 */
		public void albumDeleted(String album_name);
	}
}
