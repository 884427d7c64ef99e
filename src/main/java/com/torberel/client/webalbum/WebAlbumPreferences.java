package com.torberel.client.webalbum;

import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static, process-wide cache of the web album preferences file. Values live in memory until
 * saveWebAlbumPreferences writes them.
 */
public class WebAlbumPreferences {

	private final static String WEB_ALBUM_PREFERENCES_FILE_NAME = "WebAlbumPreferences.xml";
	
	/**mapping that contains watermark, show cropped, name, pw**/
	private static HashMap mapWebAlbumPreferences = null;
	/**list of all persisted price-level objects**/
	private static ArrayList listSizes = null;
	/**value set in the downloaded pricing listing**/
	private static final String XML_PRICE_LIST_ID = "price-list-id";
	private static final String XML_WEB_SIZES = "web-sizes";
	private static final String XML_WEB_SIZE = "web-size";
	
	private static final String XML_WEB_ALBUM_PREFS = "web-album-preferences";
	
	private static final String XML_CROP_IMAGE = "crop-image";
	private static final String XML_ADD_WATERMARK = "watermark";
	private static final String XML_UID = "uid";
	private static final String XML_PW = "pw";
	private static final String XML_REMEMBER_LOGIN = "remember-login";
	
	public static final int PAGE_ALBUM_SIZES=31;
	public static final int PAGE_ADD_ALBUM_IMAGES = 24;
	/**shows the last panel of the add album images (prior to the release to public panel)**/
	public static final int PAGE_SHOW_ADD_ALBUM_IMAGES = 17;
	//when the pressed "album display" in the tree panel, the panel shown was visible
	public static final int PAGE_DOWNLOAD_ORDER = 68;
	/**when getting the orderlisting is complete*/
	public static final int PAGE_DOWNLOAD_ORDER_COMPLETED = 71;
	public static final int PAGE_RELEASE_ALBUM = 23;
	public static final int PAGE_PHOTOGRAPHER_WELCOME = 64;
	public static final int PAGE_COMPONENT_REGISTRATION = 75;
	public static final int PAGE_CHANGE_PASSWORD = 25;
	public static final int PAGE_EDIT_ALBUM_INFO = 18;
	public static final int PAGE_FIRST_TIME_ACCOUNT_SETUP = 74;
	public static final int PAGE_ORDER_LISTING = 8;
	/**used when the password window shown in swing and not in principal html window**/
	public static final int PAGE_CHANGE_PASSWORD_IN_SWING=94;
	public static final int PAGE_CHANGE_PAYMENT_PLAN=92;
	public static final int PAGE_ACCOUNT_SETTINGS = 112;
	public static final int PAGE_NO_ID=-1;
	
	public static final String OPEN_BROWSER = "open_browser";
	public static final String OPEN_BROWSER_PATH = "path";
	public static final String CROP_SET_DIR_NAME="crop-sets";
	
	/**Page with links to all other relavent pages**/
	public static final String WEBSITE_LINKS_PAGE="http://www.printshop.example/website2/lpds_link_forwarder.php";
	public static final String INFO_PAGE="?p=storefront_plan_info";
	public static final String MARKETING_PAGE="?p=storefront_benefits";
	public static final String ELECTRONIC_DEPOSIT_FORM_PAGE="?p=electronic_deposit_form";
	//in this demo page, we send a list of image urls
	public static final String PHOTOHERALD_DEMO_PAGE="http://www.studio-demo.example";
	

	/**
	 * The file sits in the system preferences directory.
	 */
	public static File getWebAlbumPreferencesFile(){
		File file = new File(SystemPreferences.SYSTEM_PREFERENCES_PATH);
		if (file == null)
			return null;
		return new File(file, WEB_ALBUM_PREFERENCES_FILE_NAME);
	}
	
	/**
	 * 
	 * @return true successfully loaded the prefs into the default
	 */
	private static boolean loadPrefs(){
		// Once created, the map is reused as is, so only the first call can return false. After a
		// missing or unreadable file, later calls return true with an empty map.
		if (mapWebAlbumPreferences != null)
			return true;
		
		mapWebAlbumPreferences = new HashMap();
		File file = getWebAlbumPreferencesFile();
		//if the prefs not exists, we must just create the default location
		if (!file.exists()) return false;
		Document doc = null;
		
		try{
			doc = XmlUtils.getDocument(file); 
		}catch (Exception excep){
			System.err.println("Invalid systems prefs xml file!: "+file.getAbsolutePath()+" "+excep);
			return false;
		}
		if (doc == null)
			return false;
		
		
		putInPrefs(doc, XML_ADD_WATERMARK);
		
		putInPrefs(doc, XML_CROP_IMAGE);
		
		putInPrefs(doc, XML_UID);
		
		putInPrefs(doc, XML_PW);

		putInPrefs(doc, XML_REMEMBER_LOGIN);
			
		return true;
	}
	
	private static void putInPrefs(Document doc, final String key){
		try{
			// A missing or unreadable element leaves the key absent, so its getter falls back to
			// false or "".
			String value = XmlUtils.getNodeValue(doc, key);
			mapWebAlbumPreferences.put(key, value);
		}catch(Exception e){};
	}
	
	/**
	 * Reload the XMLpreferences.
	 */
	public static void reloadPreferences(){
		// Values set since the last save are discarded.
		mapWebAlbumPreferences = null;
		loadPrefs();
	}
	
	
	public static boolean getShowCroppedImage(){
		boolean val = false;
		if (!loadPrefs()) return val;
		String	bval = (String)mapWebAlbumPreferences.get(XML_CROP_IMAGE);
		// Only "true", in any case, counts. Null or any other text is false.
		return "true".equalsIgnoreCase(bval);
	}
	public static void setShowCroppedImage(boolean bool){

		loadPrefs();
		mapWebAlbumPreferences.remove(XML_CROP_IMAGE);
		mapWebAlbumPreferences.put(XML_CROP_IMAGE, String.valueOf(bool));
	}
	
	public static boolean getShowWatermark(){
		if (!loadPrefs()) return false;
		String	bval = (String)mapWebAlbumPreferences.get(XML_ADD_WATERMARK);
		return "true".equalsIgnoreCase(bval);
	}
	public static void setShowWatermark(boolean bool){
		loadPrefs();
		mapWebAlbumPreferences.remove(XML_ADD_WATERMARK);
		mapWebAlbumPreferences.put(XML_ADD_WATERMARK, String.valueOf(bool));
	}
	
	public static boolean getRememberLogin(){
		if (!loadPrefs()) return false;
		String	bval = (String)mapWebAlbumPreferences.get(XML_REMEMBER_LOGIN);
		return "true".equalsIgnoreCase(bval);
	}
	public static void setRememberLogin(boolean bool){
		loadPrefs();
		mapWebAlbumPreferences.remove(XML_REMEMBER_LOGIN);
		mapWebAlbumPreferences.put(XML_REMEMBER_LOGIN, String.valueOf(bool));
	}
	
	public static String getUserName(){
		if (!loadPrefs()) return "";
		String val = (String)mapWebAlbumPreferences.get(XML_UID);
		//no user name set
		if (val==null) return "";
		return val;
	}
	public static void setUserName(String uid){
		loadPrefs();
		mapWebAlbumPreferences.remove(XML_UID);
		// A null uid is stored as null and read back as "".
		mapWebAlbumPreferences.put(XML_UID, uid);
	}
	public static String getUserPassword(){
		if (!loadPrefs()) return "";
		String val = (String)mapWebAlbumPreferences.get(XML_PW);
		//no password set
		if (val==null) return "";
		return val;
	}
	public static void setUserPassword(String pw){
		loadPrefs();
		mapWebAlbumPreferences.remove(XML_PW);
		mapWebAlbumPreferences.put(XML_PW, pw);
	}
	
	//the preference node save, we can save entire doc at a time
	public synchronized static void saveWebAlbumPreferences(){
		try{
			// The document is built from the getters, so anything never loaded is written as false
			// or "".
			Document doc = toXml();
			
			File f = getWebAlbumPreferencesFile();
			OutputStream fout= null;
			// The whole file is overwritten on each save.
			fout = new FileOutputStream(f);
			try{
				XmlQuickFix.saveDocument(doc, fout);
				fout.flush();
			}finally{
				fout.close();
			}
			//here the exception only means that the system preferences will not be saved
		}catch (Exception excep){
			excep.printStackTrace();
		}
	}
	
	/**
	 * Element names match the keys loadPrefs reads, so a saved file loads back the same five
	 * values.
	 */
	public static Document toXml() throws ParserConfigurationException{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(XML_WEB_ALBUM_PREFS);
		root.appendChild(XmlUtils.createNode(doc, XML_ADD_WATERMARK, String.valueOf(getShowWatermark()) ));
		root.appendChild(XmlUtils.createNode(doc, XML_CROP_IMAGE, String.valueOf(getShowCroppedImage()) ));
		root.appendChild(XmlUtils.createNode(doc, XML_UID, getUserName() ));
		root.appendChild(XmlUtils.createNode(doc, XML_PW, getUserPassword() ));
		root.appendChild(XmlUtils.createNode(doc, XML_REMEMBER_LOGIN, String.valueOf(getRememberLogin()) ));
		doc.appendChild(root);
		return doc;
	}
	
}
