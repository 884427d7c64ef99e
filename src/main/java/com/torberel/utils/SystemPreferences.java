/*
 * Holds the application's global settings as static state. A lazily loaded table of preference
 * values is backed by an XML file under the local TorbeRel home. Path constants and helper methods
 * resolve the program's working folders and, where they call the FileUtils helpers, create them.
 * The first getter or setter call runs loadPrefs, which parses the file into hashPrefs, applies
 * the proxy values to the JVM and hands the root element to a PreferenceManager for the extra
 * preference sets. Most getters fall back to a per-key default when a key is absent, and most
 * setters change only the in-memory table until saveSystemPreferences rebuilds the whole document
 * through toXml and overwrites the file. Folder helpers resolve against the host chosen with
 * setCurrentHost, while the *_PATH constants stay fixed to the local user's home.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.prefs.PreferenceManager;
import com.torberel.client.lightroom.LightroomPluginFiles;
import com.torberel.client.lightroom.LightroomPrefsController;
import com.torberel.client.network.Host;
import com.torberel.client.network.LocalHost;
import com.torberel.client.network.RemoteHost;
import com.torberel.client.projectionsales.ProjectionPreferences;
import com.torberel.core.manage.order.OrderManageConfigData;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.imagealigner.IAPrefsController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every member is static and the class is used without instances, so the preference table, the
 * current host and the platform flags are shared by every caller in the JVM.
 */
public class SystemPreferences {

	/**
	 * Key under which loadPrefs and setDefuaultPriceListID keep the chosen price list id; toXml
	 * writes it only when a value is present.
	 */
	public static final String DEFAULT_PRICE_LIST_ID = "DefaultPriceListID";
	public static final String PREFERENCE_VALUE = "Value";
	public static final String DEFAULT_PRICE_LIST = "DefaultPriceList";
	/**
	 * Name of the root element that toXml creates; loadPrefs does not check it and takes the
	 * document's first child as the root.
	 */
	private static final String SYSTEM_PREFERENCES_TAG = "System-Preference";
	
	public static final String LOOK_AND_FEEL = "look-and-feel";
	/**
	 * These element names double as hashPrefs keys: loadPrefs reads the element of that name and
	 * stores its text under the same string, and toXml writes it back under that name.
	 */
	public static final String SLIDE_SHOW_TIME = "slide-show-time";
	public static final String THUMBNAIL_SIZE = "thumb-size";
	public static final String THUMBNAIL_RESOLUTION = "thumb-resolution";
	public static final String LOW_RES_RESOLUTION = "low-res-resolution";
	public static final String LOW_RES_SIZE = "low-res-size";
	/**
	 * Read once when the class loads. System.getProperty returns null for a property that is not
	 * set, so any of these three can be null; INSTALL_DIRECTORY comes from lax.dir, the same
	 * property that getInstallDirectory and getSystemLaxFile try first.
	 */
	public static final String CLASS_PATH = System.getProperty("java.class.path");
	public static final String USER_HOME_DIRECTORY = System.getProperty("user.home");
	public static final String INSTALL_DIRECTORY = System.getProperty("lax.dir");
	/**
	 * Subfolder names under the web billing folder; getWebBillingPKDir and getWebBillingCDataDir
	 * append them to SYSTEM_WEB_BILLING_PATH.
	 */
	public static final String SYSTEM_PRIVATE_KEY_DIRECTORY_NAME = "pk_storage";
	public static final String SYSTEM_CC_CYPHER_TEXT_DIRECTORY_NAME = "cdata_storage";
	public static final String WEB_BILLING_FILENAME = "WebBilling.xml";
	
	/**
	 * Folder names joined under the TorbeRel home; the matching *_PATH constants below combine
	 * them with TORBEREL_HOME_DIRECTORY when the class loads.
	 */
	public static final String TORBEREL_HOME_DIRECTORY_NAME = "TorbeRel";
	public static final String SYSTEM_IMAGES_DIRECTORY_NAME = "System Images";
	public static final String SYSTEM_PREFERENCES_DIRECTORY_NAME = "System Preferences";
	public static final String SYSTEM_IMPORT_DIRECTORY_NAME = "Imports";
	
	//A new directory to store web billing information
	public static final String SYSTEM_WEB_BILLING_DIRECTORY_NAME = "Web Billing";
	
	public static final String SYSTEM_PRICE_LIST_DIRECTORY_NAME = "Price Lists";
	public static final String SYSTEM_ALBUM_COMPANIES_DIRECTORY_NAME = "Albumcompanies";
	public static final String SYSTEM_PROJECTS_DIRECTORY_NAME = "Projects";
	public static final String SYSTEM_PROJECT_NAME_FILES_DIRECTORY_NAME = "ProjectNameFiles";
	public static final String SYSTEM_PROJECT_HISTORY_DIRECTORY_NAME = "History";
	
	public static final String SYSTEM_LIGHTROOM_DIRECTORY_NAME = "Lightroom";

	/**
	 * Built once from user.home when the class loads. Unlike getTorbeRelHome, it never follows
	 * currentHost or the old "torberel" folder, so every *_PATH constant below points at the
	 * local machine.
	 */
	public static final String	TORBEREL_HOME_DIRECTORY
									= USER_HOME_DIRECTORY + File.separator + TORBEREL_HOME_DIRECTORY_NAME;
	
	/**
	 * Static fields initialize in declaration order, after TORBEREL_HOME_DIRECTORY, so the prefix
	 * is already set; with home /home/user this is /home/user/TorbeRel/System Images.
	 */
	public static final String SYSTEM_IMAGES_PATH
									= TORBEREL_HOME_DIRECTORY + File.separator + SYSTEM_IMAGES_DIRECTORY_NAME;
	
	/**
	 * Folder holding Preferences.xml; getSystemPrefFile creates it with mkdirs when the file is
	 * missing.
	 */
	public static final String SYSTEM_PREFERENCES_PATH
									= TORBEREL_HOME_DIRECTORY + File.separator	+ SYSTEM_PREFERENCES_DIRECTORY_NAME;
	
	/**
	 * Fixed local import folder; getImportDirectory returns exactly this path without consulting
	 * currentHost.
	 */
	public static final String SYSTEM_IMPORT_PATH
									= TORBEREL_HOME_DIRECTORY + File.separator + SYSTEM_IMPORT_DIRECTORY_NAME;
	
	
	//web billing directory for web billing related operations
	public static final String SYSTEM_WEB_BILLING_PATH
									= TORBEREL_HOME_DIRECTORY + File.separator + SYSTEM_WEB_BILLING_DIRECTORY_NAME;
	
	/**
	 * Local-only counterpart of getPriceListDirectory, which instead resolves "Price Lists" under
	 * the current host's home.
	 */
	public static final String SYSTEM_PRICE_LIST_PATH
									= TORBEREL_HOME_DIRECTORY + File.separator + SYSTEM_PRICE_LIST_DIRECTORY_NAME;
	
	public static final String SYSTEM_ALBUM_COMPANIES_PATH
									= TORBEREL_HOME_DIRECTORY + File.separator + SYSTEM_ALBUM_COMPANIES_DIRECTORY_NAME;
	
	/**
	 * Local projects folder. getProjectDirectory builds the same name, "Projects", under
	 * getTorbeRelHome instead, so the two differ whenever a remote host is current.
	 */
	public static final String SYSTEM_PROJECTS_PATH
									= TORBEREL_HOME_DIRECTORY +
									File.separator + SYSTEM_PROJECTS_DIRECTORY_NAME;

	/**
	 * Nested inside Projects, unlike History, e.g. /home/user/TorbeRel/Projects/ProjectNameFiles.
	 */
	public static final String SYSTEM_PROJECT_NAME_FILES_PATH
									= SYSTEM_PROJECTS_PATH + 
									File.separator + SYSTEM_PROJECT_NAME_FILES_DIRECTORY_NAME;
	
	/**
	 * History sits directly under the TorbeRel home, beside Projects rather than inside it.
	 */
	public static final String SYSTEM_PROJECT_HISTORY_PATH
									= TORBEREL_HOME_DIRECTORY +
									File.separator + SYSTEM_PROJECT_HISTORY_DIRECTORY_NAME;

	public static final String SYSTEM_PROJECT_WEB_ALBUMS_DIRECTORY_NAME = "WebAlbums";
	/**
	 * Matched as a substring of the class path by isRunningFromCP.
	 */
	public static final String SYSTEM_JAR_NAME = "torberel.jar";

	public static final String SYSTEM_UNORDERED_IMAGES_FILE_NAME = "UnorderedImages";
	
	/**
	 * Bare file names with no extension; callers supply the folder. The size correlation and
	 * do-not-order names are resolved by the two lab file lookups below.
	 */
	public static final String SYSTEM_DO_NOT_ORDER_LIST_FILE_NAME = "DoNotOrderList";
	public static final String SYSTEM_SIZE_CORRELATION_FILE_NAME = "SizeCorrelations";
	public static final String SYSTEM_DEFUALT_MAT_FILE_NAME = "DefaultMats";
	
	public static final String SYSTEM_ALBUM_PROJECT_DIRECTORY_NAME = "Albums";
	
	/**
	 * Order folders live outside the TorbeRel home, directly under the user's home.
	 */
	public static final String SYSTEM_ORDER_DIRECTORY = USER_HOME_DIRECTORY + File.separator + "TorbeRel Orders";
	
	public static final String SYSTEM_ALBUM_NAME_DIRECTORY_NAME = "AlbumNames";
	
	/**
	 * Looks first in a folder named after the current lab's display name under Labs, then falls
	 * back to the folder named after the lab's id from getLabSettingsFolder. With lab name "Main
	 * Lab" and id "17" it tries Labs/Main Lab/SizeCorrelations, else Labs/17/SizeCorrelations. The
	 * fallback is returned whether or not the file exists there, so callers still check exists().
	 * ImageMain.mainImageMain and its lab must already be set.
	 */
	public static File getLabAlbumSizeCorrelationsFile() {
		File f = new File(getTorbeRelLabDirs() + File.separator + 
				ImageMain.mainImageMain.getLab().getLabName(), SYSTEM_SIZE_CORRELATION_FILE_NAME);
		if (f.exists()) {
			return f; 
		}
		else {
			f = new File(getLabSettingsFolder(), SYSTEM_SIZE_CORRELATION_FILE_NAME);
			return f; 
		}
	}

	/**
	 * Same two-step lookup as the size correlation file, for the do-not-order list: the name-based
	 * folder is used only if the file is already there.
	 */
	public static File getLabAlbumDoNotOrderSizeFile() {
		File f = new File(getTorbeRelLabDirs() + File.separator + 
				ImageMain.mainImageMain.getLab().getLabName(), SYSTEM_DO_NOT_ORDER_LIST_FILE_NAME);
		if (f.exists()) {
			return f; 
		}
		else {
			f = new File(getLabSettingsFolder(), SYSTEM_DO_NOT_ORDER_LIST_FILE_NAME);
			return f; 
		}
	}

	/**
	 * Paired by index with SYSTEM_THEME_NAMES: entry i describes theme name i. Both arrays hold
	 * four entries, so they must be edited together.
	 */
	public static final String [] SYSTEM_THEME_DESCRIPTIONS
								= {"Gray on Orange", 
				                   "Green on gray",
								   "Blue on white",
								   "Blue on orange"};

	public static final String [] SYSTEM_THEME_NAMES
	= {"bedouin", 
       "acid",
	   "glass",
	   "default"};

	/**
	 * Sits inside the local order folder, so it also lies outside the TorbeRel home.
	 */
	public static final String SYSTEM_PARTIAL_UPLOAD_DIRECTORY = SYSTEM_ORDER_DIRECTORY + File.separator + "Partial Uploads";
	
	/**
	 * The dot is part of the string, so callers append it directly to a file name.
	 */
	public static final String SYSTEM_BACKUP_FILE_EXT = ".backup";
	
	private static final String BUILD_NUMBER = "";
	private static final String BUILD_NUMBER_SEPARATOR = ".";
	private static final String FULL_TORBEREL_VERSION = "5.11.9";
	public static final String TORBEREL_VERSION = "5.11";
	
	/**
	 * Set once in the static block below: FULL_TORBEREL_VERSION alone, or, when BUILD_NUMBER is
	 * non-empty, the full version plus "." plus the build number, so a build number "42" would
	 * give "<full version>.42".
	 */
	public static String TORBEREL_BUILD;
	static {
		if (BUILD_NUMBER != null && BUILD_NUMBER.length() > 0) {
			TORBEREL_BUILD = FULL_TORBEREL_VERSION + BUILD_NUMBER_SEPARATOR + BUILD_NUMBER;
		} else {
			TORBEREL_BUILD = FULL_TORBEREL_VERSION;
		}
	}
	
	//cis version numbers
	public static final String CIS_BUILD = "5.1.0";
	public static final String CIS_VERSION = "5.1";
	
	
	//projection sales version numbers
	public static final String PROJECTION_SALES_BUILD = "5.5.0";
	public static final String PROJECTION_SALES_VERSION = "5.0";

	public static final String SYSTEM_LAB_RESOURCE_FILE = "lab.xml";
	public static final String DEFAULT_TOKEN = "|-|-|";
	public static final String SYSTEM_LAB_CONFIG_FILE = "lab.zip";

	/**
	 * These names, together with SYSTEM_TOP_INSTALL_DIR, are the area names getSystemLocation
	 * accepts; any other string gives null from it.
	 */
	public static final String SYSTEM_AREA_USER_HOME = "user-home";
	public static final String SYSTEM_AREA_LAB_TEMPLATES_DIR = "lab-templates-dir";
	public static final String SYSTEM_AREA_ALBUM_CO_DIR = "album-co-dir";
	public static final String SYSTEM_AREA_LAB_SETTINGS_DIR = "lab-settings-dir";
	public static final String SYSTEM_AREA_RESOURCE_DIR = "resource-dir";
	public static final String SYSTEM_AREA_LAB_LITE_DIR = "lab-lite-dir";
	public static final String SYSTEM_AREA_LPDS_LRPLUGIN_DIR = "lpds-lrplugin-dir";
	public static final String SYSTEM_AREA_HELP_DIR = "help-dir";

	public static final String SYSTEM_UPDATE_LOG_EXTENSION = ".log";
	public static final String SYSTEM_RESOURCE_DIR_NAME = "resources";
	
	/**
	 * Local help folder, resolved by getSystemLocation(SYSTEM_AREA_HELP_DIR) through
	 * FileUtils.makeDirExist; it does not follow the current host.
	 */
	public static final String SYSTEM_HELP_DIR   =  TORBEREL_HOME_DIRECTORY  + File.separator + "help" ;

	public static final String SYSTEM_PHOTOGRAPHER_LAB_USER_PREFS = "PhotographerLabPrefs.xml";
	public static final String SYSTEM_PROOF_DIR_NAME = "proof-orders";
	//Digital Template directory
	public static final String SYSTEM_DIGITAL_TEMPLATE_DIR_NAME = "Digital Templates";
	public static final String SYSTEM_CIS_DIGITAL_TEMPLATE_DIR_NAME = "CIS Digital Templates";

	/**
	 * Despite the SYSTEM_ prefix this is a hashPrefs key, read and written by
	 * get/setLastTemplateImageDir. SYSTEM_TOP_INSTALL_DIR, by contrast, is an area name for
	 * getSystemLocation.
	 */
	public static final String SYSTEM_LAST_TEMPLATE_IMAGE_DIR = "last-template-dir";
	public static final String SYSTEM_TOP_INSTALL_DIR = "top-install-dir";
	
	public static final String CIS_LAB_ID = "997421"; 
	public static final String CIS_BLACK_AND_WHITE_ID = "BW4829563827";
	public static final String CIS_SEPIA_ID = "SEP7721937435";
	//the cis lab catalog file name
	public static final String CIS_CATALOG_FILENAME = "cislab.xml";
	
	/**
	 * Template designer keys. Their get and set methods near the end store booleans as upper-case
	 * "TRUE"/"FALSE" and numbers as decimal text. TD_DEFAULT_GL_VALUE is the same string as
	 * PREFERENCE_VALUE, so both name one element in the file.
	 */
	public static final String TD_SHOW_RULER = "Ruler";
	public static final String TD_SHOW_LAYER_GL = "LayerGuides";
	public static final String TD_SHOW_CUSTOM_GL = "CustomGuides";
	public static final String TD_ENABLE_SNAP_TO_GRID = "SnapToGrid";
	public static final String TD_ENABLE_DEFAULT_GL = "DefaultGuides";
	public static final String TD_INCHES_SELECTED = "InchesSelected";
	public static final String TD_ALIGNMENT_VERIFICATION_TURNED_ON = "AlignmentVerificationValueTurnedOn";
	public static final String TD_DEFAULT_GL_VALUE = "Value";
	public static final String TD_SNAP_TO_GRID_DEFAULT_VALUE = "SnapToGridDefaultValue";
	public static final String TD_DEFAULT_DPI = "DefaultDPI";
	
	public static final String SLIDE_SHOW_FIT_IMAGE = "slide-show-fit-image";
	public static final String SLIDE_SHOW_FADE = "slide-show-fade";
	public static final String SLIDE_SHOW_CROP_IMAGE = "slide-show-crop-image";
	public static final String COMPARE_CROP_IMAGE = "compare-crop-image";
	
	public static final String LIGHT_TABLE_IMAGE_NAMES = "light-table-image-names";
	public static final String LIGHT_TABLE_IMAGE_TOOL_TIP = "light-table-tool-tip-name";
	/**
	 * Private keys from here on serve as hashPrefs keys and XML element names alike. Only the keys
	 * that loadPrefs lists in its putInPrefs calls are read back from the file.
	 */
	private static final String ADD_IMAGES_LAST_DIRECTORY = "add-images-last-dir";
	private static final String SAVE_PSD_LAST_DIRECTORY = "save-psd-last-dir";
	private static final String ORDER_FILE_DIRECTORY = "order-file-dir";
	private static final String FAST_SCALING = "fast-scaling";
	private static final String EDIT_ORDER_IMAGE_LIST = "edit-order-image-list";
	private static final String SHOW_NO_ROTATE_WARNING = "show-no-rotate-warning";
	private static final String EXTERNAL_EDITOR_PATH = "external-editor-path";
	private static final String DEFAULT_CROPSET_AR = "default-cropset-ar-v4";
	private static final String LAST_SELECTED_LAB = "last-selected-lab";
	private static final String SHOW_BW_ORDERING_WARNING = "show-bw-ordering-warning";
	private static final String WORKING_WITH_LOW_RESOLUTION_FILES = "working-with-low-res";
	private static final String SHOW_TEMPLATE_DESIGNER_TOOLS = "show-template-designer-tools";

	private static final String OUTPUT_TO_PHOTO_ONE = "output-to-photo-one";
	private static final String AUTO_OM_OUTPUT_TO_PHOTO_ONE = "auto-om-output-to-photo-one";
	private static final String ENABLE_SERVER = "enable-server";
	/**
	 * REMOTE_HOSTS, MUSIC_FILES and DEFAULT_GROUP_NAMES hold structured values, not strings: a
	 * List of RemoteHost, a List of File and a String[]. FILE, HOST and the tags after them name
	 * the nested elements that loadPrefs and toXml use for those values.
	 */
	private static final String REMOTE_HOSTS = "remote-hosts";
	
	private static final String LAST_MUSIC_DIR = "last-music-dir";
	private static final String MUSIC_FILES = "music-files";
	private static final String FILE = "file";
	private static final String FILE_NAME = "file-name";
	private static final String FILE_PATH = "file-path";
	private static final String HOST = "host";
	private static final String HOST_NAME = "host-name";
	private static final String HOST_FOLDER = "host-folder";
	private static final String DEFAULT_C_AUTO_CROP_MASK = "default-c-auto-crop-mask";
	private static final String PREFER_ALBUM_CROP_MASK = "prefer-album-crop-mask";
	private static final String PREFER_ORDERED_CROP_MASK = "prefer-ordered-crop-mask";
	private static final String INFO_ABOVE_ALBUM_PAGES = "info-above-album-pages";
	/**
	 * The element name does not match the constant's wording. loadPrefs and toXml both use this
	 * constant, so changing the string would leave group names already saved under the old element
	 * unread.
	 */
	private static final String DEFAULT_GROUP_NAMES = "get-default-group-names";
	private static final String GROUP = "group";

	private static final String IMPORT_SPEED = "import-speed";
	private static final String SORT_BY_TYPE = "sort-by-type";
	private static final String SORT_BY_ORDER = "sort-by-order";
	private static final String ROTATE_ON_IMPORT = "rotate-on-import";
	private static final String SHOW_IMPORT_COMPLETE_MESSAGE = "show-import-complete-message";
	
	private static final String ENABLE_SNAP_TO_GRID = "enable-snap-to-grid";
	private static final String CHECK_RES = "check-res";
	private static final String COMPARE_IMAGES_BACKGROUND_COLOR = "compare-images-background-color";
	private static final String USE_OLD_STYLE_CROP_SETTINGS = "use-old-style-crop-settings";
	private static final String SHOW_SHADOW_WARNING = "show-shadow-warning";
	private static final String SHOW_CUSTOM_GUIDE_LINES = "show-custom-guide-lines";
	private static final String SHOW_LAYER_GUIDE_LINES = "show-layer-guide-lines";
	private static final String SHOW_RULER = "show-ruler";
	private static final String SYSTEM_THEME = "system-theme";
	private static final String MUSIC_PLAY_ORDER = "music-play-order";
	
	private static final String DEFAULT_VOLUME = "default-volume";
	private static final String HIDE_CONTROLS = "hide-controls";
	/**
	 * The name says hide but the stored value means visible: get/setIsEditOrderPricingVisible keep
	 * "true" for visible, under the element name "show-pricing".
	 */
	private static final String HIDE_EDIT_ORDER_PRICING = "show-pricing";
	private static final String SET_NO_NEW_ALBUM_REMINDER = "set-no-new-album-reminder";
	
	private static final String SHOW_NEW_LAB_PRODUCT_SAVE_MESSAGE = "show-new-lab-product-save-message";
	private static final String SHOW_NEW_LAB_PRODUCT_ORDER_MESSAGE = "show-new-lab-product-order-message";
	private static final String SHOW_CLIENT_ONLY_WARNING_MESSAGE = "show-client-only-warning-message";
	private static final String SHOW_CLIENT_ONLY_INVERT_MESSAGE = "show-client-only-invert-message";
	private static final String SHOW_DIGITAL_PRODUCTS_TAB = "show-digial-products-tab";
	private static final String SHOW_LIGHT_TABLE_THUMB_SHADOW = "show-light-table-thumb-shadow";
	private static final String RENAME_ORIGINAL_IMAGES = "rename-original-images";
	private static final String LIGHT_TABLE_BACKGROUND_COLOR = "light-table-background-color";
	private static final String LIGHT_TABLE_TEXT_COLOR = "light-table-text-color";
	private static final String COMPARE_IMAGES_SHOW_TOOLS_TO_START = "compare-images-show-tools-to-start";
	
	/**
	 * Proxy settings are kept in the same file as plain text; setupProxyServer copies them into
	 * the JVM's http proxy properties during loadPrefs.
	 */
	private static final String PROXY_SERVER_ADDRESS  = "proxy-server-address";
	/**
	 * When a non-empty value is stored, it replaces DEFAULT_WEB_SERVICES_ADDRESS in
	 * getWebServicesAddress.
	 */
	private static final String WEB_SERVICES_ADDRESS = "web-services-address";
	private static final String DEFAULT_WEB_SERVICES_ADDRESS = "https://www.brightframe.example/";
	private static final String PROXY_SERVER_PORT     = "proxy-server-port";
	private static final String PROXY_SERVER_USER     = "proxy-server-user";
	private static final String PROXY_SERVER_PASS     = "proxy-server-pass";
	
	private static final String SHOW_COMPOSITE_GENERATOR_INACCURATE_MESSAGE = "show-composite-generator-inaccurate-message";
	private static final String ONLY_SHOW_LOCAL_PROJECTS = "only-show-local-projects";
	public static final String HAS_USER_RUN_FORCED_HOT_FIX = "has-user-run-forced-hot-fix";
	public static final String WAS_USER_CREATED_WITH_NEW_REGISTRATION_PROCESS = "was-user-created-with-new-registration-process";
	
	private static final String SORT_OPTION_CURRENTLY_SELECTED = "sort-option-currently-selected";
	/**
	 * These are values, not keys: the two options stored under SORT_OPTION_CURRENTLY_SELECTED. The
	 * alphanumeric one is what getSortOptionCurrentlySelected returns when nothing is stored.
	 */
	public static final String SORT_IMAGES_ALPHA_NUMERICALLY = "sort_images_alpha_numeric";
	public static final String SORT_IMAGES_VIA_ORDERED_IMAGES = "sort_images_via_ordered_images";

	/**
	 * Defaults returned when the matching key is absent. LOW_RES_SIZE_DEFAULT also serves as the
	 * lower bound in getLowResDefaultSize.
	 */
	private static final boolean LIGHT_TABLE_IMAGE_NAMES_DEFAULT = true;
	private static final boolean LIGHT_TABLE_IMAGE_TOOL_TIPS_DEFAULT = false;
	private static final boolean SLIDE_SHOW_FIT_IMAGE_DEFAULT = false;
	private static final String SLIDE_SHOW_FADE_DEFAULT = "fade-next-image";
	private static final int LOOK_AND_FEEL_DEFAULT = 0;
	private static final int LOW_RES_SIZE_DEFAULT = 750;
	private static final int THUMBNAIL_SIZE_DEFAULT = 125;
	private static final double LOW_RES_RESOLUTION_DEFAULT = .9;
	private static final double THUMBNAIL_RESOLUTION_DEFAULT = .9;
	private static final int SLIDE_SHOW_TIME_DEFAULT = 3;
	private static final boolean DEFAULT_ORDER = false;
	private static final int VOLUME_DEFAULT = 50;
	
	private static final boolean CONTROLS_HIDDEN_DEFAULT = false;	
	private static final boolean DEFAULT_PRICING_VISIBLE = true;
	private static final boolean DEFAULT_ONLY_SHOW_LOCAL_PROJECTS = false;
	

	/**
	 * The single local host. currentHost starts as this, and getTorbeRelHome and
	 * isCurrentHostRemote compare against it with equals.
	 */
	public static final Host LOCAL_HOST = new LocalHost("Local Computer");

	public static final String LINE_BREAK = System.getProperty( "line.separator" );

	/**
	 * Lazily loaded preference table: null means not yet loaded. loadPrefs replaces it with a new
	 * table before reading the file, and reloadPrefs sets it back to null to force a fresh read.
	 * Hashtable refuses null keys and values, which is why several setters drop a null argument
	 * instead of storing it.
	 */
	private static Hashtable hashPrefs = null;
	/**
	 * Set once in the static block further down from java.version, os.name and os.version. They
	 * are public and writable, but nothing in this class changes them after that block.
	 */
	public static boolean isV3 = false;
	public static boolean isMac = false;
	public static boolean isWindows = false;
	public static boolean isMac102 = false;
	public static boolean isMac103 = false;
	public static boolean isMac104 = false;
	
	

	/**
	 * Host whose home folder getTorbeRelHome() and the folders derived from it resolve to; it
	 * starts as LOCAL_HOST and changes only through setCurrentHost.
	 */
	private static Host currentHost = LOCAL_HOST;
	
	/**
	 * Reads the file only once per table, since a non-null hashPrefs means the file was already
	 * read. The table is created before the file is touched, so the getters that setupProxyServer
	 * calls re-enter here and return at once instead of recursing. On a parse failure the table
	 * stays empty, loadNewUserPrefs applies first-run defaults and every getter falls back to its
	 * default. A null document also ends the load early, before hosts, music files, groups, proxy
	 * and the extra sets are read.
	 */
	private static void loadPrefs() {
		if (hashPrefs != null)
			return;

		hashPrefs = new Hashtable();

		// Creates the folder and an empty file when none exists; see getSystemPrefFile.
		File file = getSystemPrefFile();

		
		Document doc = null;
		try {
			doc = XmlUtils.getDocument(file);
		}
		catch (Exception excep) {
			System.err.println("Invalid systems prefs xml file!: " + file.getAbsolutePath() + " " + excep);
			// Nothing is saved here, so the unreadable file stays as it is until something calls
			// saveSystemPreferences and overwrites it.
			loadNewUserPrefs();
			return;
		}

		if (doc == null)
			return;

		// Each call copies one element's text into the table under the same key, and absent
		// elements leave the key out, which is how getters detect an unset value. A key added to
		// toXml must also be added to this list, or its saved value is ignored on the next start.
		putInPrefs(doc, DEFAULT_PRICE_LIST_ID);
		putInPrefs(doc, LIGHT_TABLE_IMAGE_NAMES);
		putInPrefs(doc, LIGHT_TABLE_IMAGE_TOOL_TIP);
		putInPrefs(doc, LOW_RES_RESOLUTION);
		putInPrefs(doc, LOW_RES_SIZE);
		putInPrefs(doc, THUMBNAIL_RESOLUTION);
		putInPrefs(doc, THUMBNAIL_SIZE);
		putInPrefs(doc, SLIDE_SHOW_FIT_IMAGE);
		putInPrefs(doc, SLIDE_SHOW_TIME);
		putInPrefs(doc, ADD_IMAGES_LAST_DIRECTORY);
		putInPrefs(doc, SAVE_PSD_LAST_DIRECTORY);
		putInPrefs(doc, ORDER_FILE_DIRECTORY);
		// The five studio contact keys are string literals rather than constants; the same
		// literals appear in toXml and in the user getters and setters, so every copy must match.
		putInPrefs(doc, "studio-name");
		putInPrefs(doc, "account-number");
		putInPrefs(doc, "studio-contact-name");
		putInPrefs(doc, "email-address");
		putInPrefs(doc, "phone-number");
		putInPrefs(doc, SLIDE_SHOW_FIT_IMAGE);
		putInPrefs(doc, SLIDE_SHOW_FADE);
		putInPrefs(doc, SLIDE_SHOW_CROP_IMAGE);
		putInPrefs(doc, COMPARE_CROP_IMAGE);
		putInPrefs(doc, FAST_SCALING);
		putInPrefs(doc, EDIT_ORDER_IMAGE_LIST);
		putInPrefs(doc, SHOW_NO_ROTATE_WARNING);
		putInPrefs(doc, EXTERNAL_EDITOR_PATH);
		putInPrefs(doc, DEFAULT_CROPSET_AR);
		putInPrefs(doc, LAST_SELECTED_LAB);
		putInPrefs(doc, SHOW_BW_ORDERING_WARNING);
		putInPrefs(doc, WORKING_WITH_LOW_RESOLUTION_FILES);
		putInPrefs(doc, SHOW_TEMPLATE_DESIGNER_TOOLS);
		putInPrefs(doc, OUTPUT_TO_PHOTO_ONE);
		putInPrefs(doc, AUTO_OM_OUTPUT_TO_PHOTO_ONE);
		putInPrefs(doc, SYSTEM_LAST_TEMPLATE_IMAGE_DIR);
		putInPrefs(doc, ENABLE_SERVER);
		putInPrefs(doc, DEFAULT_C_AUTO_CROP_MASK);
		putInPrefs(doc, PREFER_ORDERED_CROP_MASK);
		putInPrefs(doc, PREFER_ALBUM_CROP_MASK);
		putInPrefs(doc, INFO_ABOVE_ALBUM_PAGES);
		putInPrefs(doc, IMPORT_SPEED);
		putInPrefs(doc, SORT_BY_TYPE);
		putInPrefs(doc, SORT_BY_ORDER);
		putInPrefs(doc, ROTATE_ON_IMPORT);
		putInPrefs(doc, SHOW_IMPORT_COMPLETE_MESSAGE);
		putInPrefs(doc, ENABLE_SNAP_TO_GRID);
		putInPrefs(doc, CHECK_RES);
		putInPrefs(doc, COMPARE_IMAGES_BACKGROUND_COLOR);
		putInPrefs(doc, USE_OLD_STYLE_CROP_SETTINGS);

		putInPrefs(doc, TD_SHOW_RULER);
		putInPrefs(doc, TD_SHOW_LAYER_GL);
		putInPrefs(doc, TD_SHOW_CUSTOM_GL);
		putInPrefs(doc, TD_ENABLE_SNAP_TO_GRID);
		putInPrefs(doc, TD_ENABLE_DEFAULT_GL);
		putInPrefs(doc, TD_INCHES_SELECTED);
		putInPrefs(doc, TD_ALIGNMENT_VERIFICATION_TURNED_ON);
		putInPrefs(doc, TD_DEFAULT_GL_VALUE);
		putInPrefs(doc, TD_SNAP_TO_GRID_DEFAULT_VALUE);
		putInPrefs(doc, TD_DEFAULT_DPI);
		
		putInPrefs(doc, SHOW_SHADOW_WARNING);
		putInPrefs(doc, SHOW_CUSTOM_GUIDE_LINES);
		putInPrefs(doc, SHOW_LAYER_GUIDE_LINES);
		putInPrefs(doc, SHOW_RULER);
		putInPrefs(doc, SYSTEM_THEME);
		putInPrefs(doc, LAST_MUSIC_DIR);
		putInPrefs(doc, MUSIC_PLAY_ORDER);
		putInPrefs(doc, DEFAULT_VOLUME);
		putInPrefs(doc, HIDE_CONTROLS);
		putInPrefs(doc, HIDE_EDIT_ORDER_PRICING);
		putInPrefs(doc, SET_NO_NEW_ALBUM_REMINDER);
		putInPrefs(doc, SORT_OPTION_CURRENTLY_SELECTED);
		putInPrefs(doc, SHOW_NEW_LAB_PRODUCT_SAVE_MESSAGE);
		putInPrefs(doc, SHOW_NEW_LAB_PRODUCT_ORDER_MESSAGE);
		putInPrefs(doc, SHOW_CLIENT_ONLY_WARNING_MESSAGE);
		putInPrefs(doc, SHOW_CLIENT_ONLY_INVERT_MESSAGE);
		putInPrefs(doc, SHOW_DIGITAL_PRODUCTS_TAB);
		putInPrefs(doc, SHOW_LIGHT_TABLE_THUMB_SHADOW);
		putInPrefs(doc, LIGHT_TABLE_BACKGROUND_COLOR);
		putInPrefs(doc, LIGHT_TABLE_TEXT_COLOR);
		putInPrefs(doc, COMPARE_IMAGES_SHOW_TOOLS_TO_START);
		putInPrefs(doc, PROXY_SERVER_ADDRESS);
		putInPrefs(doc, WEB_SERVICES_ADDRESS);
		putInPrefs(doc, PROXY_SERVER_PORT);
		putInPrefs(doc, PROXY_SERVER_USER);
		putInPrefs(doc, PROXY_SERVER_PASS);
		putInPrefs(doc, SHOW_COMPOSITE_GENERATOR_INACCURATE_MESSAGE);
		putInPrefs(doc, ONLY_SHOW_LOCAL_PROJECTS);
		
		putInPrefs(doc, HAS_USER_RUN_FORCED_HOT_FIX);
		putInPrefs(doc, WAS_USER_CREATED_WITH_NEW_REGISTRATION_PROCESS);
		putInPrefs(doc, RENAME_ORIGINAL_IMAGES);
		
		// The document's first child is taken as the root; getElementsByTagName then searches all
		// of its descendants, not only its direct children.
		Element element = (Element)doc.getFirstChild();
		
		// Every host element under any remote-hosts element becomes a RemoteHost, with its name
		// and folder taken from the first host-name and host-folder element inside it. Each host
		// element is therefore expected to carry both children.
		List hosts = new ArrayList();
		NodeList remoteHostNodes = element.getElementsByTagName(REMOTE_HOSTS);
		
		for(int i = 0; i < remoteHostNodes.getLength(); i++){
			NodeList specificHosts = ((Element) remoteHostNodes.item(i)).getElementsByTagName(HOST);
			for(int j = 0; j < specificHosts.getLength(); j++){
				Element e = (Element) specificHosts.item(j);
				String name = XmlUtils.getNodeValue((Element) e.getElementsByTagName(HOST_NAME).item(0));
				String folder = XmlUtils.getNodeValue((Element) e.getElementsByTagName(HOST_FOLDER).item(0));
				hosts.add(new RemoteHost(name, new File(folder)));
			}
		}
		// Stored even when empty, so after a normal load getRemoteHosts returns this list itself
		// and addRemoteHost appends to it.
		hashPrefs.put(REMOTE_HOSTS, hosts);
		
		// Each File is rebuilt from file-path alone; the file-name element that toXml also writes
		// is not read back.
		List files = new ArrayList();
		element = (Element)doc.getFirstChild();
		NodeList musicFilesNode = element.getElementsByTagName(MUSIC_FILES);
		for(int i = 0; i < musicFilesNode.getLength(); i++){
			NodeList musicFileNodes = ((Element) musicFilesNode.item(i)).getElementsByTagName(FILE);
			for(int j = 0; j < musicFileNodes.getLength(); j++){
				Element e = (Element) musicFileNodes.item(j);
				String path = XmlUtils.getNodeValue((Element) e.getElementsByTagName(FILE_PATH).item(0));
				files.add(new File(path));
			}
		}
		hashPrefs.put(MUSIC_FILES, files);
		
		
		// Only the first get-default-group-names element is used, and the array is stored only
		// when that element exists; otherwise getDefaultGroupNames returns an empty array. Names
		// keep document order here, while toXml writes them back last to first.
		List groupNames = new ArrayList();
		String [] namesArray = null;
		element = (Element) doc.getFirstChild();
		
		NodeList defaultGroupNamesNode = element.getElementsByTagName(DEFAULT_GROUP_NAMES);
		
		if(defaultGroupNamesNode != null && defaultGroupNamesNode.getLength() > 0){
			
			NodeList groupNameNodes = ((Element) defaultGroupNamesNode.item(0)).getElementsByTagName(GROUP);
			String groupName = "";
			for(int i = 0; i < groupNameNodes.getLength(); i++){
				Element ee = (Element) groupNameNodes.item(i);
				groupName = XmlUtils.getNodeValue(ee);
				groupNames.add(groupName);
			}
		
			Object[] objs = groupNames.toArray();
			namesArray = new String[objs.length];
			for(int x = objs.length-1; x >= 0; x--){
				namesArray[x] = (String) objs[x];
			}
			hashPrefs.put(DEFAULT_GROUP_NAMES, namesArray);
		}
		
		// Runs after every putInPrefs call so the proxy keys are already in the table.
		setupProxyServer();
		// Hands the same root element to the registered preference sets so each can read its own
		// section; this happens only on a successful load, never on the new-user path.
		additionalPrefsManager.loadFromXML(element);
	}

	/**
	 * Root of the vendor's web API (ends in "/"), used by WebAlbumUtils and WebServices.
	 */
	public static String getWebServicesAddress() {
		loadPrefs();
		String ans = (String)hashPrefs.get( WEB_SERVICES_ADDRESS );
		if( ans == null || "".equals( ans ) )
			return DEFAULT_WEB_SERVICES_ADDRESS;
		// Appends the slash when it is missing, so a stored "svc/api" becomes "svc/api/"; an empty
		// or absent value gives the default address instead.
		return ans.endsWith( "/" ) ? ans : ans + "/";
	}

	/**
	 * The proxy getters turn an absent key into an empty string, which setupProxyServer treats as
	 * not configured.
	 */
	public static String getProxyServerAddress() {
		loadPrefs();
		if( hashPrefs == null )
			return "";
		
		String ans = (String)hashPrefs.get( PROXY_SERVER_ADDRESS );
		return ans == null? "" : ans;
	}
    
	/**
	 * Changes only the table. The JVM properties are applied by setupProxyServer during a load, so
	 * a new address takes effect after saveSystemPreferences followed by reloadPrefs, or on the
	 * next start.
	 */
	public static void setProxyServerAddress( String address ) {
		loadPrefs();
		if( hashPrefs == null )
			return;
        
		// On a Hashtable, remove followed by put has the same effect as put alone, which already
		// replaces the old value.
		hashPrefs.remove( PROXY_SERVER_ADDRESS );
		hashPrefs.put( PROXY_SERVER_ADDRESS, address );
	}

	public static String getProxyServerPort() {
		loadPrefs();
		if( hashPrefs == null )
			return "";
		
		String ans = (String)hashPrefs.get( PROXY_SERVER_PORT );
		return ans == null? "" : ans;
	}

	public static void setProxyServerPort( String port ) {
		loadPrefs();
		if( hashPrefs == null )
			return;
        
		hashPrefs.remove( PROXY_SERVER_PORT );
		hashPrefs.put( PROXY_SERVER_PORT, port );
	}

	public static String getProxyServerUser() {
		loadPrefs();
		if( hashPrefs == null )
			return "";
		
		String ans = (String)hashPrefs.get( PROXY_SERVER_USER );
		return ans == null? "" : ans;
	}

	public static void setProxyServerUser( String user ) {
		loadPrefs();
		if( hashPrefs == null )
			return;
        
		hashPrefs.remove( PROXY_SERVER_USER );
		hashPrefs.put( PROXY_SERVER_USER, user );
	}

	public static String getProxyServerPass() {
		loadPrefs();
		if( hashPrefs == null )
			return "";
		
		String ans = (String)hashPrefs.get( PROXY_SERVER_PASS );
		return ans == null? "" : ans;
	}

	public static void setProxyServerPass( String pass ) {
		loadPrefs();
		if( hashPrefs == null )
			return;
        
		hashPrefs.remove( PROXY_SERVER_PASS );
		hashPrefs.put( PROXY_SERVER_PASS, pass );
	}
    
	/**
	 * Adds the proxy info to the system properties when address and port are set
	 */
	private static void setupProxyServer() {
		String proxyServer = getProxyServerAddress();
		String proxyPort = getProxyServerPort();
		
		// Address and port are both needed; with either one empty no property is set, and any
		// proxy properties already in the JVM stay as they were.
		if( "".equals( proxyServer ) || "".equals( proxyPort ) )
			return;

		Properties systemSettings = System.getProperties();
		// http.proxyHost and http.proxyPort are the standard system properties that Java's HTTP
		// URL handling reads to choose a proxy.
		systemSettings.put( "http.proxyHost", proxyServer );
		systemSettings.put( "http.proxyPort", proxyPort );
		
		String user = getProxyServerUser();
		String pass = getProxyServerPass();

		// The credentials are set only when user and password are both non-empty; a user name with
		// an empty password sets neither property.
		if( !( "".equals( user ) || "".equals( pass ) ) ) {
			System.setProperty( "http.proxyUserName", user );
			System.setProperty( "http.proxyPassword", pass );
		}
		
		// System.getProperties returns the live property set, so the puts above have already taken
		// effect; this call installs the same object again.
		System.setProperties( systemSettings );    
	}

	/**
	 * Called when the preferences file cannot be read. Sets up the defaults
	 * for a new user.
	 */
	private static void loadNewUserPrefs() {
		// Turns order management on and saves that setting at once through OrderManageConfigData,
		// separately from this class's own file.
		OrderManageConfigData.setOMPref("order-management-enabled", "true");
		OrderManageConfigData.saveOrderManagePreferences();
		
		// Resets the registered extra preference sets; the main table is left empty, so its values
		// come from each getter's default.
		additionalPrefsManager.restoreDefaults();
	}

	/**
	 * Any exception while reading the element is swallowed, including the NullPointerException
	 * Hashtable throws for a null value, so a missing or unreadable element simply leaves the key
	 * absent.
	 */
	private static void putInPrefs(Document doc, String key) {
		try {
			String value = XmlUtils.getNodeValue( doc, key );
			hashPrefs.put(key,value);
		}
		catch (Exception e) { }  // missing values are left out
	}

	/**
	 * Discards every in-memory change not yet saved, then re-reads the file, which also re-applies
	 * the proxy properties and feeds the root element to the extra preference sets again.
	 */
	public static void reloadPrefs() {
		hashPrefs = null;
		loadPrefs();
	}


	/**
	 * Returns the live table itself, not a copy, so a caller's put or remove changes the
	 * preferences directly. Values keep the types loadPrefs uses: strings, the two lists and the
	 * group name array.
	 */
	public static Hashtable getPreferences() {
		loadPrefs();
		return hashPrefs;
	}
	
	/** Fields for client and OS environment **/
	private static String javaVersion = null;
	private static String operatingSystem = null;
	private static String osVersion = null;
	private static String processor = null;
	/**
	 * Created in the static block below. loadPrefs, loadNewUserPrefs and toXml delegate the extra
	 * preference sets to it, and the block runs before any call from outside the class can reach
	 * those methods.
	 */
	private static PreferenceManager additionalPrefsManager = null;
	private static LightroomPrefsController lightroomPrefsController = null;
	
	static {
		// Captured once here; getJavaVersion, getOS, getOSVersion and getProcessor return these
		// saved values. Any of them is null when its property is absent, and sun.cpu.isalist is a
		// vendor-specific property.
		javaVersion = System.getProperty("java.version");
		operatingSystem = System.getProperty("os.name");
		osVersion = System.getProperty("os.version");
		processor = System.getProperty("sun.cpu.isalist");
		
		if (SystemPreferences.javaVersion == null)
			SystemPreferences.isV3 = false;
		else
			SystemPreferences.isV3 = SystemPreferences.javaVersion.indexOf("1.3") != -1;	
		
		if (SystemPreferences.operatingSystem == null)
			SystemPreferences.isMac = false;
		else
			SystemPreferences.isMac = SystemPreferences.operatingSystem.indexOf("Mac") != -1;
		// Written as one expression, but it applies the same null check used for isMac.
		SystemPreferences.isWindows = SystemPreferences.operatingSystem != null && SystemPreferences.operatingSystem.indexOf("Windows") != -1;
		
		// Separate flags for each Mac OS X version
		if(SystemPreferences.isMac == true && SystemPreferences.osVersion != null){
			if (SystemPreferences.osVersion.indexOf("10.2") != -1){
				SystemPreferences.isMac102 = true;
			}
			else {
				SystemPreferences.isMac102 = false;
			}
		}
		else {
			SystemPreferences.isMac102 = false;
		}
		
		if(SystemPreferences.isMac == true && SystemPreferences.osVersion != null){
			if (SystemPreferences.osVersion.indexOf("10.3") != -1){
				SystemPreferences.isMac103 = true;
			}
			else {
				SystemPreferences.isMac103 = false;
			}
		}
		else {
			SystemPreferences.isMac103 = false;
		}

		if(SystemPreferences.isMac == true && SystemPreferences.osVersion != null){
			if (SystemPreferences.osVersion.indexOf("10.4") != -1){
				SystemPreferences.isMac104 = true;
			}
			else {
				SystemPreferences.isMac104 = false;
			}
		}
		else {
			SystemPreferences.isMac104 = false;
		}
		
		//The Preference Manager loads and stores preferences contained in separate prefs objects.
		additionalPrefsManager = new PreferenceManager();
		// The controller is kept in a field as well as registered, so getLightroomPrefsController
		// hands out the same registered object.
		lightroomPrefsController = new LightroomPrefsController();
		additionalPrefsManager.addPreferenceSet(SystemPreferences.lightroomPrefsController);
		// The sets must be registered before the first loadPrefs, since only registered sets
		// receive the root element when the file is read.
		additionalPrefsManager.addPreferenceSet(new IAPrefsController());
	}
	
	public static String getJavaVersion() {
		return javaVersion;
	}
	
	public static String getOS() {
		return operatingSystem;
	}
	
	public static String getOSVersion() {
		return osVersion;
	}
	
	public static String getProcessor() {
		return processor;
	}
	
	/**
	 * Any class path entry containing "torberel.jar" counts, such as "/opt/app/torberel.jar".
	 * The property is re-read on each call rather than taken from CLASS_PATH.
	 */
	public static boolean isRunningFromCP() {
		String classPath = System.getProperty("java.class.path");
		if (classPath == null)
			return false;
		return classPath.indexOf(SYSTEM_JAR_NAME) != -1;
	}
	
	public static boolean isWebstartVersion() {
		// Java Web Start defines javawebstart.version for the applications it launches, so any
		// non-null value counts.
		if(System.getProperty("javawebstart.version") != null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Builds <lax.dir>/<application name>.lax, e.g. name "App" with lax.dir /opt/app gives
	 * /opt/app/App.lax. Returns null when either the name or lax.dir is missing; the file's
	 * existence is not checked.
	 */
	public static File getSystemLaxFile() {
		String laxName = getApplicationName();
		if (laxName != null)
			laxName += ".lax";
		String dir = System.getProperty("lax.dir");
		if (dir != null && laxName != null)
			return new File(dir, laxName);
		return null;
	}
	
	/**
	 * Uses the lab of the running ImageMain, which must already be set.
	 */
	public static File getLabSettingsFolder() {
		return getLabSettingsFolder( ImageMain.mainImageMain.getLab() );
	}
	
	/**
	 * Returns Labs/<lab id> under the current host's home, passed through FileUtils.makeDirExist.
	 * A null lab gives null, so callers that build paths from the result must handle that.
	 */
	public static File getLabSettingsFolder(LabPrintLab lab) {
		File result = null;
		if(lab != null){
			String labId = lab.getLabID();
			result = new File(getTorbeRelLabDirs(), labId);
			FileUtils.makeDirExist(result);
		}
		return result;
	}
	
	/**
	 * No file is created by the last fallback: a relative dummy name resolved against the working
	 * directory yields that directory as its parent, e.g. /opt/app/temp.zip gives /opt/app.
	 * lax.dir wins over the Web Start cache property when both are set.
	 */
	public static File getInstallDirectory() {
		// Try the installer property first
		String loc = System.getProperty("lax.dir");
		if (loc != null)
	    	return new File(loc);
		//try webstart
		loc = System.getProperty( "deployment.user.cachedir" );
		if(loc != null){
			return new File(loc);
		}
		
		// Fall back to the current working directory
		return new File(new File("temp.zip").getAbsolutePath()).getParentFile();
		
	}

	/**
	 * On a Mac the bundle path first tries the name without an extension and adds ".app" only when
	 * that path does not exist; on other systems the ".exe" name is used as is. The result is not
	 * checked for existence.
	 */
	public static File getApplicationFile() {
		File installDir = getInstallDirectory();
		String appPath = null;
		if (isMac) {
			File tempFile = new File(installDir, "Digital Studio v5");
			appPath = tempFile.getAbsolutePath();
			if(!(new File(appPath).exists()))
				appPath = appPath + ".app";
		}else {
			File tempFile = new File(installDir, "Digital Studio v5.exe");
			appPath = tempFile.getAbsolutePath();
		}
		return new File(appPath);
		
	}
	
	/**
	 * Always the local import folder; the current host does not change it.
	 */
	public static File getImportDirectory() {
		return new File(SYSTEM_IMPORT_PATH);
	}
	
	public static File getLightroomImportDirectory(){
		return new File(getImportDirectory(), SYSTEM_LIGHTROOM_DIRECTORY_NAME);
	}

	/**
	 * Labs/<lab id>/AlbumCompanies under the current host's home; a current lab must be set in
	 * ImageMain.
	 */
	public static File getAlbumCompaniesProgramDirectory() {
		File progDir = getLabSettingsFolder();
		File albumCoDir = new File(progDir, "AlbumCompanies");
		return FileUtils.makeDirExist(albumCoDir);
	}
	
	public static File getLabLiteLabsDirectory(){
		 if(isWebstartVersion() == true){//web start keeps the labs in the install directory
				File progDir = getInstallDirectory();
				File a = new File(progDir, "labs");
				return FileUtils.makeDirExist(a);
		 	
		 }else{
			// Outside Web Start the catalogs live in Labs/StandardLabCatalogs under the current
			// host's home.
			return FileUtils.makeDirExist( new File(getTorbeRelLabDirs(), "StandardLabCatalogs") );	 
		 }
		
	}
	
	/**
	 * Each call makes a fresh Uploads/<current milliseconds> folder under the current host's home,
	 * e.g. Uploads/123456789; two calls within the same millisecond share one folder.
	 */
	public static File getTempUploadDir() {
		File f = getTorbeRelHome();
		
		f = FileUtils.makeDirExist(new File(f, "Uploads"));
		
		return FileUtils.makeDirExist(new File(f, String.valueOf(System.currentTimeMillis())));
	}
	
	/**
	 * Maps an area name to a folder, and null or an unknown name gives null. The lab-settings name
	 * returns the install directory rather than getLabSettingsFolder. The resource area returns
	 * null when no lab folder exists, because that branch falls through to the final return.
	 */
	public static File getSystemLocation(String strName) {
		if (strName == null)
			return null;
		if (strName.equals(SYSTEM_AREA_ALBUM_CO_DIR)) {
			return getAlbumCompaniesProgramDirectory();
		} 
		else if (strName.equals(SYSTEM_AREA_LAB_SETTINGS_DIR)) { 
			return getInstallDirectory();
		}
		else if (strName.equals(SYSTEM_AREA_USER_HOME)) { 
			return new File(USER_HOME_DIRECTORY);
		}
		else if (strName.equals(SYSTEM_AREA_RESOURCE_DIR)) {
			File file = getLabSettingsFolder();
			if (file != null)
				return FileUtils.makeDirExist(new File (file, SYSTEM_RESOURCE_DIR_NAME));	
		}
		else if (strName.equals(SYSTEM_AREA_HELP_DIR)) {
			return FileUtils.makeDirExist(SystemPreferences.SYSTEM_HELP_DIR);	
		}
		else if (strName.equals(SYSTEM_AREA_LAB_LITE_DIR)){
			return getLabLiteLabsDirectory();
		}
		else if (strName.equals(SYSTEM_AREA_LAB_TEMPLATES_DIR)){
			return getLabDigitalTemplateDir();
		}
		else if (strName.equals(SYSTEM_AREA_LPDS_LRPLUGIN_DIR)) {
			return LightroomPluginFiles.getInstance().getLPDSPluginDirectory();
		}
		else if (strName.equals(SYSTEM_TOP_INSTALL_DIR)) {
			// Fixed install roots per platform; every non-Mac system gets the Windows path.
			return SystemPreferences.isMac ? new File("/Applications/TorbeRel") : new File("C:\\Program Files\\TorbeRel");
		}
		
		return null;
	}
	
	/**
	 * application_name wins when set. Otherwise lax.application.name is cut at the first ".exe",
	 * so "Studio.exe" becomes "Studio" and a name without it comes back whole. Returns null when
	 * neither property is set.
	 */
	public static String getApplicationName() {
		String name = System.getProperty("application_name");
		if (name != null)
			return name;
		name = System.getProperty("lax.application.name");
		if (name != null && name.indexOf(".exe") != -1)
			name = name.substring(0, name.indexOf(".exe"));
		return name;
	}
	
	/**
	 * Lab id "1" is the fallback when no lab was ever stored.
	 */
	public static String getLastSelectedLab() {
		loadPrefs();
		if( hashPrefs == null )
			return "1";

		String str = (String)hashPrefs.get( LAST_SELECTED_LAB );
		if (str == null)
			return "1";
		return str;
	}
	
	/**
	 * A null id clears the stored lab instead of storing null, which Hashtable would reject; the
	 * next getLastSelectedLab then returns "1".
	 */
	public static void setLastSelectedLab(String id) {
		loadPrefs();
		if( hashPrefs == null )
			return;
		hashPrefs.remove( LAST_SELECTED_LAB );
		if (id != null) {
			hashPrefs.put( LAST_SELECTED_LAB, id );
		}
	}

	/**
	 * Retrieves location of the thumbnail folder
	 * @return thumbsDir
	 * */
	public static File getThumbsDir(File file) {
		return FileUtils.createDir(new File(file, "thumbs" ) );
	}

	/**
	 * This retrieves location of the low resolution folder
	 * @return lowResDir
	 * */
	public static File getLowResDir(File file) {
		return FileUtils.createDir(new File(file, "lowres") );
	}

	/**
	 * Only builds the path; the project file is neither created nor checked.
	 */
	public static File getProjectFile( File file ) {
        return new File( file, "project.xml" );
    }
	

	/**
	 * Retrieve the TorbeRel home folder of the current host
	 */
	public static File getTorbeRelHome() {
		return getTorbeRelHome( currentHost );
	}
	
	/**
	 * Resolves the TorbeRel home of a host. Null or the local host use the user's home. A remote
	 * host maps to /Volumes/<folder> on a Mac and to \\<host name>\<folder> elsewhere, so host
	 * "studio" with folder "Shared" becomes \\studio\Shared.
	 */
	public static File getTorbeRelHome( Host host ) {
		
		File oldFormatDir = null, newFormatDir = null;
		if( host != null && !host.equals(LOCAL_HOST) ){
			if( isMac ){
				oldFormatDir = new File("/Volumes", host.getFolder().getPath() );
				newFormatDir = FileUtils.createDir( new File("/Volumes", host.getFolder().getPath() ) );
			}
			else {
				oldFormatDir = new File( "\\\\" + host.getName(), host.getFolder().getPath()  );	
				newFormatDir = FileUtils.createDir( new File(
						"\\\\" + host.getName(),
			                host.getFolder().getPath() ));	
		          
			}
		} else {
		//Code that builds the base directory
		oldFormatDir = new File( SystemPreferences.USER_HOME_DIRECTORY, "torberel" ); 
		newFormatDir  = FileUtils.createDir(
				new File(USER_HOME_DIRECTORY, TORBEREL_HOME_DIRECTORY_NAME ));
		}
		// An existing old-style folder wins: for the local host ~/torberel is used whenever it
		// exists, and ~/TorbeRel only otherwise. For a remote host both candidates are the same
		// path.
		return oldFormatDir.exists() ? oldFormatDir : newFormatDir;
	}
	
	/**
	 * These four folders are resolved again on each call against the current host, unlike the
	 * *_PATH constants, which stay local; with a remote host current, getProjectDirectory points
	 * into that host's shared folder.
	 */
	public static File getProjectDirectory() {
		return FileUtils.createDir( new File(getTorbeRelHome(), "Projects") ) ;
	}
	public static File getPriceListDirectory() {
		return FileUtils.createDir( new File(getTorbeRelHome(), "Price Lists") ) ;
	}
	public static File getPackageDirectory() {
		return FileUtils.createDir( new File(getTorbeRelHome(), "Packages") ) ;
	}
	public static File getTorbeRelLabDirs() {
		return FileUtils.createDir( new File(getTorbeRelHome(), "Labs") ) ;
	}
	
	public static File getProjectNameFileDirectory() {
		return FileUtils.createDir( new File(getProjectDirectory(), "ProjectNameFiles") ) ;
	}
	
	/**
	 * Each of these helpers takes any parent folder and returns a named child passed through
	 * FileUtils.createDir; none of them depends on the current host.
	 */
	public static File getCropSetDir(File file) {
		return FileUtils.createDir(new File(file, "crop-set") ) ;
	}
	
	public static File getEventDir(File dir) {
		return FileUtils.createDir(new File(dir, "event") ) ;
	}
	
	public static File getHighResSizeDir(File dir) {
		return FileUtils.createDir(new File(dir, "size" ) );
	}
	
	public static File getImageDataDir(File dir) {
		return FileUtils.createDir(new File(dir, "ImageData") ) ;
	}
	
	/**
	 * Stores the packed RGB int as decimal text; getLightTableBackgroundColor parses it back.
	 */
	public static void setLightTableBackgroundColor(int color) {
		loadPrefs();
		hashPrefs.put( LIGHT_TABLE_BACKGROUND_COLOR, String.valueOf(color) );
	}
	
	/**
	 * Returns an int color value, suitable for constructing awt.Color
	 */
	public static int getLightTableBackgroundColor() {
		loadPrefs();
		if( hashPrefs == null )
			return Color.DARK_GRAY.getRGB();
		
		int f = Color.DARK_GRAY.getRGB();
		try {
			// Integer.parseInt throws NumberFormatException for null as well as for bad text, so
			// an absent key also lands on dark gray.
			f = Integer.parseInt( (String)hashPrefs.get( LIGHT_TABLE_BACKGROUND_COLOR ) );
		} catch( NumberFormatException ne ) {
			f = Color.DARK_GRAY.getRGB();
		}
		return f;
	}
	
	public static void setLightTableTextColor(int color) {
		loadPrefs();
		hashPrefs.put( LIGHT_TABLE_TEXT_COLOR, String.valueOf(color) );
	}
	
	/**
	 * Returns an int color value, suitable for constructing awt.Color
	 */
	public static int getLightTableTextColor() {
		loadPrefs();
		if( hashPrefs == null )
			return Color.white.getRGB();
		
		int f = Color.white.getRGB();
		try {
			// Same parse-or-default as the background color, with white as the fallback for absent
			// or bad values.
			f = Integer.parseInt( (String)hashPrefs.get( LIGHT_TABLE_TEXT_COLOR ) );
		} catch( NumberFormatException ne ) {
			f = Color.white.getRGB();
		}
		return f;
	}
	
	/**
	 * Get if the Compare Images UI should show the tools when the UI starts up.
	 */
	public static boolean getCompareImagesShowToolsToStart(){
		// As with the other show flags, an absent key means true; only stored "true" in any letter
		// case keeps it on, and any other text turns it off.
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( COMPARE_IMAGES_SHOW_TOOLS_TO_START );
		if (b == null)
			return true;		
		
		return "true".equalsIgnoreCase(b);
	}
	
	public static void setCompareImagesShowToolsToStart(boolean show ) {
		loadPrefs();
		if( hashPrefs == null )
			return;

		hashPrefs.remove( COMPARE_IMAGES_SHOW_TOOLS_TO_START );
		hashPrefs.put( COMPARE_IMAGES_SHOW_TOOLS_TO_START, String.valueOf(show) );		
	}	
	
	/**
	 * An absent key means the thumbnail shadows are shown.
	 */
	public static boolean getShowLightTableThumbShadow() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( SHOW_LIGHT_TABLE_THUMB_SHADOW );
		if (b == null)
			return true;		
		
		return "true".equalsIgnoreCase(b);
	}
    
	/**
	 * @return Returns the RenameOriginalImages flag.
	 */
	public static boolean getRenameOriginalImages() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		// An absent key means renaming is on.
		String b = (String) hashPrefs.get( RENAME_ORIGINAL_IMAGES );
		if (b == null)
			return true;		
		
		return "true".equalsIgnoreCase(b);
	}
    
	/**
	 * @param rename Sets the RenameOriginalImages flag. 
	 */
	public static void setRenameOriginalImages(boolean rename ) {
		loadPrefs();
		if( hashPrefs == null )
			return;

		hashPrefs.remove( RENAME_ORIGINAL_IMAGES );
		hashPrefs.put( RENAME_ORIGINAL_IMAGES, String.valueOf(rename) );
	}

	public static void setShowLightTableThumbShadow(boolean show ) {
		loadPrefs();
		if( hashPrefs == null )
			return;

		hashPrefs.remove( SHOW_LIGHT_TABLE_THUMB_SHADOW );
		hashPrefs.put( SHOW_LIGHT_TABLE_THUMB_SHADOW, String.valueOf(show) );		
	}	

	public static int getLookNFeelTheme() {
		loadPrefs();
		if( hashPrefs == null )
			return 0;

		String theme = (String)hashPrefs.get( SYSTEM_THEME );
		if (theme == null)
			return LOOK_AND_FEEL_DEFAULT;
		// Parses the stored theme number; an absent key gives LOOK_AND_FEEL_DEFAULT, 0.
		return (new Integer(theme)).intValue();
	}
	
	/**
	 * Takes a string while the getter parses an int, so callers must pass decimal text such as
	 * "2".
	 */
	public static void setLookNFeelTheme(String theme) {
		loadPrefs();
		if( hashPrefs == null )
			return;

		hashPrefs.remove( SYSTEM_THEME );
		hashPrefs.put( SYSTEM_THEME,  String.valueOf(theme) );
	}
	public static boolean getLightTableShowNames() {
		loadPrefs();
		if( hashPrefs == null )
			return LIGHT_TABLE_IMAGE_NAMES_DEFAULT;
		
		String b = (String) hashPrefs.get( LIGHT_TABLE_IMAGE_NAMES );
		if (b == null)
			return LIGHT_TABLE_IMAGE_NAMES_DEFAULT;		
		// new Boolean(b) is true only for "true" in any letter case; the object unboxes to the
		// primitive return value.
		return new Boolean(b);
	}
	public static void setLightTableShowName(boolean bShowNames) {
		loadPrefs();
		if( hashPrefs == null )
			return;

		hashPrefs.remove( LIGHT_TABLE_IMAGE_NAMES );
		hashPrefs.put( LIGHT_TABLE_IMAGE_NAMES, String.valueOf(bShowNames) );
	}
	
	public static boolean getLightTableNameToolTips() {
		loadPrefs();
		if( hashPrefs == null )
			return LIGHT_TABLE_IMAGE_TOOL_TIPS_DEFAULT;
		
		String b = (String) hashPrefs.get( LIGHT_TABLE_IMAGE_TOOL_TIP );
		if (b == null)
			return LIGHT_TABLE_IMAGE_TOOL_TIPS_DEFAULT;		
		return new Boolean(b);
	}
	public static void setLightTableNameToolTips(boolean bShowNames) {
		loadPrefs();
		if( hashPrefs == null )
			return;

		hashPrefs.remove( LIGHT_TABLE_IMAGE_TOOL_TIP );
		hashPrefs.put( LIGHT_TABLE_IMAGE_TOOL_TIP, String.valueOf(bShowNames) );
	}

	public static boolean getShowBWOrderingWarning() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( SHOW_BW_ORDERING_WARNING );
		if (b == null)
			return true;
		
		return "true".equalsIgnoreCase(b);		
	}
	public static void setShowBWOrderingWarning(boolean show) {
		loadPrefs();
		if( hashPrefs == null )
			return;

		hashPrefs.remove( SHOW_BW_ORDERING_WARNING );
		hashPrefs.put( SHOW_BW_ORDERING_WARNING, String.valueOf(show) );
	}	
	public static boolean getUseFastScaling() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( FAST_SCALING );
		if (b == null)
			return true;
		
		// An absent key means fast scaling is on; any stored text other than "true" in any case
		// turns it off.
		return new Boolean(b);
		
	}
	public static void setUseFastScaling(boolean bFastScaling) {
		loadPrefs();
		if( hashPrefs == null )
			return;

		hashPrefs.remove( FAST_SCALING );
		hashPrefs.put( FAST_SCALING, String.valueOf(bFastScaling) );
	}

	/**
	 * The four message flags below read true when absent; storing false is the only way to turn
	 * one off.
	 */
	public static boolean getShowNewLabProductSaveMessage() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( SHOW_NEW_LAB_PRODUCT_SAVE_MESSAGE );
		if (b == null)
			return true;				
		return new Boolean(b);
	}	
	public static void setShowNewLabProductSaveMessage(boolean showMessage) {
		loadPrefs();
		if( hashPrefs == null )
			return;
	
		hashPrefs.remove( SHOW_NEW_LAB_PRODUCT_SAVE_MESSAGE );
		hashPrefs.put( SHOW_NEW_LAB_PRODUCT_SAVE_MESSAGE, String.valueOf(showMessage) );
	}	

	public static boolean getShowNewLabProductOrderMessage() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( SHOW_NEW_LAB_PRODUCT_ORDER_MESSAGE );
		if (b == null)
			return true;				
		return new Boolean(b);
	}	
	public static void setShowNewLabProductOrderMessage(boolean showMessage) {
		loadPrefs();
		if( hashPrefs == null )
			return;
	
		hashPrefs.remove( SHOW_NEW_LAB_PRODUCT_ORDER_MESSAGE );
		hashPrefs.put( SHOW_NEW_LAB_PRODUCT_ORDER_MESSAGE, String.valueOf(showMessage) );
	}	

	public static boolean getShowClientOnlyWarning() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( SHOW_CLIENT_ONLY_WARNING_MESSAGE );
		if (b == null)
			return true;				
		return new Boolean(b);
	}	
	public static void setShowClientOnlyWarning(boolean showMessage) {
		loadPrefs();
		if( hashPrefs == null )
			return;
	
		hashPrefs.remove( SHOW_CLIENT_ONLY_WARNING_MESSAGE );
		hashPrefs.put( SHOW_CLIENT_ONLY_WARNING_MESSAGE, String.valueOf(showMessage) );
	}	
	
	public static boolean getShowClientOnlyInvertMessage() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( SHOW_CLIENT_ONLY_INVERT_MESSAGE );
		if (b == null)
			return true;				
		return new Boolean(b);
	}	
	public static void setShowClientOnlyInvertMessage(boolean showMessage) {
		loadPrefs();
		if( hashPrefs == null )
			return;
	
		hashPrefs.remove( SHOW_CLIENT_ONLY_INVERT_MESSAGE );
		hashPrefs.put( SHOW_CLIENT_ONLY_INVERT_MESSAGE, String.valueOf(showMessage) );
	}	
	
	/**
	 * Gets state of the Digital Products tab on UI.
	 * 
	 * @return true if tab is visible, false otherwise
	 */
	public static boolean getShowDigitalProductsTab() {
		loadPrefs();
		// Starts visible and changes only when a value is stored; new Boolean reads anything but
		// "true" in any case as false.
		boolean result = true;

		if (hashPrefs != null) {
			String b = (String) hashPrefs.get( SHOW_DIGITAL_PRODUCTS_TAB );
			if (b != null)
				result = (new Boolean(b)).booleanValue();          
		}
		return result;
	}	
	
	/**
	 * Sets state of the Digital Products tab on UI.
	 * @param show Causes the tab to display if true, hidden if false.
	 */
	public static void setShowDigitalProductsTab(boolean show) {
		loadPrefs();
		if( hashPrefs == null )
			return;
	
		hashPrefs.remove( SHOW_DIGITAL_PRODUCTS_TAB );
		hashPrefs.put( SHOW_DIGITAL_PRODUCTS_TAB, String.valueOf(show) );
	}	

	/**
	 * Get state of auto rotation of images on import
	 * @return true if images are rotated
	 */
	public static boolean getRotateOnImport() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( ROTATE_ON_IMPORT );
		if (b == null)
			return true;				
		return new Boolean(b);
	}	
	
	/**
	 * Set state of auto rotation of images on import
	 * @param rotOnImp auto rotate or not
	 */
	public static void setRotateOnImport(boolean rotOnImp) {
		loadPrefs();
		if( hashPrefs == null )
			return;
	
		hashPrefs.remove( ROTATE_ON_IMPORT );
		hashPrefs.put( ROTATE_ON_IMPORT, String.valueOf(rotOnImp) );
	}	

	/**
	 * Should/Shouldn't be showing import complete message
	 * @return true if we should show import complete message
	 */
	public static boolean getShowImportCompleteMessage() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( SHOW_IMPORT_COMPLETE_MESSAGE	);
		if (b == null)
			return true;				
		return new Boolean(b);
	}	
	
	/**
	 * Should/Shouldn't be showing import complete message
	 * @param sicm show message or not?
	 */
	public static void setShowImportCompleteMessage(boolean sicm) {
		loadPrefs();
		if( hashPrefs == null )
			return;
	
		hashPrefs.remove( SHOW_IMPORT_COMPLETE_MESSAGE	 );
		hashPrefs.put( SHOW_IMPORT_COMPLETE_MESSAGE, String.valueOf(sicm) );
	}	

	/**
	 * Returns -1 when there is no table, no stored value or text that Double.parseDouble rejects;
	 * the broad catch covers every parse failure.
	 */
	public static double getDefaultCropSetAR() {
		loadPrefs();
		if( hashPrefs == null )
			return -1;
		
		String b = (String) hashPrefs.get( DEFAULT_CROPSET_AR );
		if (b == null)
			return -1;
		
		try {
			return Double.parseDouble(b);
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Stored through String.valueOf, e.g. 1.5 becomes "1.5", which the getter parses back to the
	 * same double.
	 */
	public static void setDefaultCropSetAR(double dbAR) {
		loadPrefs();
		if( hashPrefs == null )
			return;
	
		hashPrefs.remove( DEFAULT_CROPSET_AR );
		hashPrefs.put( DEFAULT_CROPSET_AR, String.valueOf(dbAR) );

	}	
	
	/**
	 * An absent key reads as false.
	 */
	public static boolean getShowAllImagesInEditOrder() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String b = (String) hashPrefs.get( EDIT_ORDER_IMAGE_LIST );
		if (b == null)
			return false;				
		return new Boolean(b);
	}
	
	/**
	 * An absent key reads as true.
	 */
	public static boolean getInfoAboveAlbumPages(){
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( INFO_ABOVE_ALBUM_PAGES );
		if (b == null)
			return true;
		
		return "true".equalsIgnoreCase(b);
	}

	public static void setInfoAboveAlbumPages(boolean bInfoAboveAlbumPages) {
		loadPrefs();
		if( hashPrefs == null )
			return;

		hashPrefs.remove( INFO_ABOVE_ALBUM_PAGES );
		hashPrefs.put( INFO_ABOVE_ALBUM_PAGES, String.valueOf(bInfoAboveAlbumPages) );
	}
	
	public static void setShowAllImagesInEditOrder(boolean bShowAllImages) {
		loadPrefs();
		if( hashPrefs == null )
			return;

		hashPrefs.remove( EDIT_ORDER_IMAGE_LIST );
		hashPrefs.put( EDIT_ORDER_IMAGE_LIST, String.valueOf(bShowAllImages) );
	}
	
	public static File getDigitalTemplateDir() {
		// Resolves under the fixed local TorbeRel home, not the current host; the stand-alone CIS
		// build uses its own folder name.
		if(ImageMain.IS_STAND_ALONE_CIS == false)
			return FileUtils.makeDirExist(new StringBuffer(TORBEREL_HOME_DIRECTORY).append(File.separator).append(SYSTEM_DIGITAL_TEMPLATE_DIR_NAME).toString() );
		else
			return FileUtils.makeDirExist(new StringBuffer(TORBEREL_HOME_DIRECTORY).append(File.separator).append(SYSTEM_CIS_DIGITAL_TEMPLATE_DIR_NAME).toString() );
	}
	
	//get lab digital template dir
	public static File getLabDigitalTemplateDir(){
		return getLabDigitalTemplateDir( ImageMain.mainImageMain.getLab().getLabID() );
	}
	
	//get lab digital template dir based on id
	public static File getLabDigitalTemplateDir( String labID ){
		// The folder name is "LID" + labID + "_Templates", placed in the current lab's settings
		// folder whatever labID is; labID "42" with current lab 7 gives Labs/7/LID42_Templates.
		return FileUtils.makeDirExist( new StringBuffer().append( getLabSettingsFolder() ).append( File.separator ).append( "LID" ).append( labID ).append( "_Templates" ).toString() );
	}

	/**
	 * When the key is absent this computes a screen-based default and stores it, so later calls
	 * return the same number and the next toXml saves it.
	 */
	public static int getLowResSize() {
		loadPrefs();
		if( hashPrefs == null )
			return LOW_RES_SIZE_DEFAULT;
		
		String value = (String) hashPrefs.get( LOW_RES_SIZE );
		if (value == null) {
			int defaultSize = getLowResDefaultSize();
			setLowResSize(defaultSize);
			return defaultSize;
		}
		return Integer.parseInt(value);
	}
	public static void setLowResSize(int size) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( LOW_RES_SIZE );
		hashPrefs.put( LOW_RES_SIZE, String.valueOf(size) );
	}
	
	/**
	 * Shorter screen side minus 100, clamped to 750 through 1200: 1920x1080 gives 980, 1366x768
	 * gives 668, raised to 750, and 2560x1440 gives 1340, cut to 1200. It asks the AWT toolkit for
	 * the screen size, so it needs a display.
	 */
	private static int getLowResDefaultSize() {
	    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	    
	    int maxS = Math.min(dim.width, dim.height) - 100;
	    maxS = Math.max(maxS, LOW_RES_SIZE_DEFAULT );
	    
	    maxS = Math.min(maxS,1200); 
	    return maxS;
	}

	public static double getLowResResolution() {
		loadPrefs();
		if( hashPrefs == null )
			return LOW_RES_RESOLUTION_DEFAULT;
		
		String value = (String) hashPrefs.get( LOW_RES_RESOLUTION );
		if (value == null)
			return LOW_RES_RESOLUTION_DEFAULT;
		return Double.parseDouble(value);
	}
	public static void setLowResResolution(double quality) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( LOW_RES_RESOLUTION );
		hashPrefs.put( LOW_RES_RESOLUTION, String.valueOf(quality) );
	}

	/**
	 * 125 when absent; stored text must be an integer.
	 */
	public static int getThumbSize() {
		loadPrefs();
		if( hashPrefs == null )
			return THUMBNAIL_SIZE_DEFAULT;
		
		String value = (String) hashPrefs.get( THUMBNAIL_SIZE );
		if (value == null)
			return THUMBNAIL_SIZE_DEFAULT;
		return Integer.parseInt(value);
	}
	public static void setThumbSize(int size) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( THUMBNAIL_SIZE );
		hashPrefs.put( THUMBNAIL_SIZE, String.valueOf(size) );
	}

	public static double getThumbResolution() {
		loadPrefs();
		if( hashPrefs == null )
			return THUMBNAIL_RESOLUTION_DEFAULT;
		
		String value = (String) hashPrefs.get( THUMBNAIL_RESOLUTION );
		if (value == null)
			return THUMBNAIL_RESOLUTION_DEFAULT;
		return Double.parseDouble(value);
	}
	
	public static void setThumbResolution(double quality) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( THUMBNAIL_RESOLUTION );
		hashPrefs.put( THUMBNAIL_RESOLUTION, String.valueOf(quality) );
	}

	/**
	 * 3 when absent; stored text must be an integer.
	 */
	public static int getSlideShowTime() {
		loadPrefs();
		if( hashPrefs == null )
			return SLIDE_SHOW_TIME_DEFAULT;
		
		String value = (String) hashPrefs.get( SLIDE_SHOW_TIME );
		if (value == null)
			return SLIDE_SHOW_TIME_DEFAULT;
		return Integer.parseInt(value);
	}
	
	public static void setSlideShowTime(int seconds) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( SLIDE_SHOW_TIME );
		hashPrefs.put( SLIDE_SHOW_TIME, String.valueOf(seconds) );
	}

	/**
	 * In projection mode the value comes from and goes to ProjectionPreferences instead of this
	 * table, so toXml then saves the projection value under this key.
	 */
	public static boolean getSlideShowFitImage() {
		if(ImageMain.IS_PROJECTION)
		{
			return ProjectionPreferences.getSlideShowFitImage();
		}
		else
		{
			loadPrefs();
			if( hashPrefs == null )
				return SLIDE_SHOW_FIT_IMAGE_DEFAULT;
			
			String b = (String) hashPrefs.get( SLIDE_SHOW_FIT_IMAGE );
			if (b == null)
				return SLIDE_SHOW_FIT_IMAGE_DEFAULT;
			
			return new Boolean(b);
		}
	}
	
	public static void setSlideShowFitImage(boolean fit) {
		if(ImageMain.IS_PROJECTION)
		{
			ProjectionPreferences.setSlideShowFitImage(fit);
		}
		else
		{
			loadPrefs();
			if( hashPrefs == null )
				return ;
			
			hashPrefs.remove( SLIDE_SHOW_FIT_IMAGE );
			hashPrefs.put( SLIDE_SHOW_FIT_IMAGE, String.valueOf(fit) );
		}
	}

	/**
	 * The flags from here to the ruler read false when absent, except snap to grid, which reads
	 * true; each compares the stored text with "true" ignoring case.
	 */
	public static boolean getWorkingWithLowRes() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String b = (String) hashPrefs.get( WORKING_WITH_LOW_RESOLUTION_FILES );
		if (b == null)
			return false;
		
		return "true".equalsIgnoreCase(b);
	}
	
	public static void setWorkingWithLowRes(boolean lowres) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( WORKING_WITH_LOW_RESOLUTION_FILES );
		hashPrefs.put( WORKING_WITH_LOW_RESOLUTION_FILES, String.valueOf(lowres) );
	}
	
	public static boolean getOutputToPhotoOne() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String b = (String) hashPrefs.get( OUTPUT_TO_PHOTO_ONE );
		if (b == null)
			return false;
		
		return "true".equalsIgnoreCase(b);
	}
	
	public static void setOutputToPhotoOne(boolean photoOne ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( OUTPUT_TO_PHOTO_ONE );
		hashPrefs.put( OUTPUT_TO_PHOTO_ONE, String.valueOf(photoOne) );
	}	

	public static boolean getAutoOutputOMToPhotoOne() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String b = (String) hashPrefs.get( AUTO_OM_OUTPUT_TO_PHOTO_ONE );
		if (b == null)
			return false;
		
		return "true".equalsIgnoreCase(b);
	}

	public static void setAutoOutputOMToPhotoOne(boolean autoOuputOM2photoOne ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( AUTO_OM_OUTPUT_TO_PHOTO_ONE );
		hashPrefs.put( AUTO_OM_OUTPUT_TO_PHOTO_ONE, String.valueOf(autoOuputOM2photoOne) );
	}	
	
	public static boolean getShowTemplateDesignerTools() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String b = (String) hashPrefs.get( SHOW_TEMPLATE_DESIGNER_TOOLS );
		if (b == null)
			return false;
		
		return "true".equalsIgnoreCase(b);
	}
	
	public static void setShowTemplateDesignerTools(boolean show ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( SHOW_TEMPLATE_DESIGNER_TOOLS );
		hashPrefs.put( SHOW_TEMPLATE_DESIGNER_TOOLS, String.valueOf(show) );
	}	

	/**
	 * An absent key means snapping is on.
	 */
	public static boolean getEnableSnapToGrid() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( ENABLE_SNAP_TO_GRID );
		if (b == null)
			return true;
		
		return "true".equalsIgnoreCase(b);
	}
	
	public static void setEnableSnapToGrid(boolean estg ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( ENABLE_SNAP_TO_GRID );
		hashPrefs.put( ENABLE_SNAP_TO_GRID, String.valueOf(estg) );
	}	

	public static boolean getShowCustomGuideLines() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String b = (String) hashPrefs.get( SHOW_CUSTOM_GUIDE_LINES );
		if (b == null) 
			return false;
		
		return "true".equalsIgnoreCase(b);
	}
	
	public static void setShowCustomGuideLines(boolean show ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( SHOW_CUSTOM_GUIDE_LINES );
		hashPrefs.put( SHOW_CUSTOM_GUIDE_LINES, String.valueOf(show) );
	}	

	public static boolean getShowLayerGuideLines() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String b = (String) hashPrefs.get( SHOW_LAYER_GUIDE_LINES );
		if (b == null)
			return false;
		
		return "true".equalsIgnoreCase(b);
	}
	
	public static void setShowLayerGuideLines(boolean show ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( SHOW_LAYER_GUIDE_LINES );
		hashPrefs.put( SHOW_LAYER_GUIDE_LINES, String.valueOf(show) );
	}	

	public static boolean getShowRuler() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String b = (String) hashPrefs.get( SHOW_RULER );
		if (b == null)
			return false;
		
		return "true".equalsIgnoreCase(b);
	}
	
	public static void setShowRuler(boolean show ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( SHOW_RULER );
		hashPrefs.put( SHOW_RULER, String.valueOf(show) );
	}	

	/**
	 * The slide show and compare crop flags read false when absent; new Boolean accepts "true" in
	 * any letter case.
	 */
	public static boolean getSlideShowCropImage() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String b = (String) hashPrefs.get( SLIDE_SHOW_CROP_IMAGE );
		if (b == null)
			return false;
		
		return new Boolean(b);
	}
	
	public static void setSlideShowCropImage(boolean crop) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( SLIDE_SHOW_CROP_IMAGE );
		hashPrefs.put( SLIDE_SHOW_CROP_IMAGE, String.valueOf(crop) );

	}

	public static boolean getCompareCropImage() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String b = (String) hashPrefs.get( COMPARE_CROP_IMAGE );
		if (b == null)
			return false;
		
		return new Boolean(b);
	}
	
	public static void setCompareCropImage(boolean crop) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( COMPARE_CROP_IMAGE );
		hashPrefs.put( COMPARE_CROP_IMAGE, String.valueOf(crop) );

	}
	
	/**
	 * An absent key means the message is shown.
	 */
	public static boolean getShowCompositeGeneratorInaccurateMessage() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( SHOW_COMPOSITE_GENERATOR_INACCURATE_MESSAGE );
		if (b == null)
			return true;
		
		return new Boolean(b);
	}
	
	public static void setShowCompositeGeneratorInaccurateMessage(boolean show) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( SHOW_COMPOSITE_GENERATOR_INACCURATE_MESSAGE );
		hashPrefs.put( SHOW_COMPOSITE_GENERATOR_INACCURATE_MESSAGE, String.valueOf(show) );
	}
	
	/**
	 * Resolution checking is on when absent, and stored text other than "true" in any case turns
	 * it off.
	 */
	public static boolean getCheckRes() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String b = (String) hashPrefs.get( CHECK_RES );
		if (b == null)
			return true;
		
		return new Boolean(b);
	}
	
	public static void setCheckRes(boolean res) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( CHECK_RES );
		hashPrefs.put( CHECK_RES, String.valueOf(res) );
	}
	
	/**
	 * Same projection-mode redirection as the fit-image flag; outside it an absent key gives
	 * SLIDE_SHOW_FADE_DEFAULT.
	 */
	public static String getSlideShowFade() {
		if(ImageMain.IS_PROJECTION)
		{
			return ProjectionPreferences.getSlideShowFade();
		}
		else
		{	
			loadPrefs();
			if( hashPrefs == null )
				return SLIDE_SHOW_FADE_DEFAULT;
			
			String b = (String) hashPrefs.get( SLIDE_SHOW_FADE );
			if (b == null)
				return SLIDE_SHOW_FADE_DEFAULT;
			
			return (b);
		}
	}
	
	public static void setSlideShowFade(String strFade) {
		if(ImageMain.IS_PROJECTION)
		{
			ProjectionPreferences.setSlideShowFade(strFade);
		}
		else
		{
			loadPrefs();
			if( hashPrefs == null )
				return ;
			
			// A null value is ignored and the old value kept, since Hashtable would reject it.
			if (strFade == null)
				return;
			
			hashPrefs.remove( SLIDE_SHOW_FADE );
			hashPrefs.put( SLIDE_SHOW_FADE, strFade);
		}
	}

	/**
	 * An absent path gives an empty string rather than null; the setter ignores null.
	 */
	public static String getExternalEditorPath() {
		loadPrefs();
		if( hashPrefs == null )
			return "";
		
		String str = (String) hashPrefs.get( EXTERNAL_EDITOR_PATH );
		str = str == null ? "" : str;
		return str;
	}
		
	public static void setExternalEditorPath(String path) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		if (path == null)
			return;
		hashPrefs.remove( EXTERNAL_EDITOR_PATH );
		hashPrefs.put( EXTERNAL_EDITOR_PATH, path );
	}

	/**
	 * Same pattern as the external editor path: an empty string when absent, and null ignored by
	 * the setter.
	 */
	public static String getLastTemplateImageDir() {
		loadPrefs();
		if( hashPrefs == null )
			return "";
		
		String str = (String) hashPrefs.get( SYSTEM_LAST_TEMPLATE_IMAGE_DIR );
		str = str == null ? "" : str;
		return str;
	}
		
	public static void setLastTemplateImageDir(String path) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		if (path == null)
			return;
		hashPrefs.remove( SYSTEM_LAST_TEMPLATE_IMAGE_DIR );
		hashPrefs.put( SYSTEM_LAST_TEMPLATE_IMAGE_DIR, path );
	}

	/**
	 * No table gives the home folder and an absent key gives home/Desktop, e.g.
	 * /home/user/Desktop; otherwise the stored absolute path is returned.
	 */
	public static File getAddImagesDirectory() {
		loadPrefs();
		if( hashPrefs == null )
			return new File (USER_HOME_DIRECTORY);
		
		String f = (String) hashPrefs.get( ADD_IMAGES_LAST_DIRECTORY );
		if( f == null )
			return new File (USER_HOME_DIRECTORY, "Desktop");
		return new File( f );
	}

	/**
	 * Unlike most setters this one saves the whole preferences file at once, so each call rewrites
	 * the file.
	 */
	public static void setAddImagesDirectory( File dir ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		if( dir == null )
			return;
		hashPrefs.put( ADD_IMAGES_LAST_DIRECTORY, dir.getAbsolutePath() );
		saveSystemPreferences();
	}

	/**
	 * Saves the file on every call, as setShowShadowWarning does too.
	 */
	public static void setShowNoRotateWarning(boolean b) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		hashPrefs.remove( SHOW_NO_ROTATE_WARNING );
		hashPrefs.put( SHOW_NO_ROTATE_WARNING, String.valueOf(b) );
		saveSystemPreferences();
	}
	public static boolean getShowNoRotateWarning() {
		loadPrefs();
		if (hashPrefs == null)
			return true;
		String str = (String)hashPrefs.get(SHOW_NO_ROTATE_WARNING);
		if (str == null)
			return true;
		return new Boolean(str);
	}
	
	public static void setShowShadowWarning(boolean b) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		hashPrefs.remove( SHOW_SHADOW_WARNING );
		hashPrefs.put( SHOW_SHADOW_WARNING, String.valueOf(b) );
		saveSystemPreferences();
	}
	public static boolean getShowShadowWarning() {
		loadPrefs();
		if (hashPrefs == null)
			return true;
		String str = (String)hashPrefs.get(SHOW_SHADOW_WARNING);
		if (str == null)
			return true;
		return new Boolean(str);
	}

	/**
	 * Same fallbacks as getAddImagesDirectory, and the setter below likewise saves at once.
	 */
	public static File getSavePSDDirectory() {
		loadPrefs();
		if( hashPrefs == null )
			return new File (USER_HOME_DIRECTORY);
			
		String f = (String) hashPrefs.get( SAVE_PSD_LAST_DIRECTORY );
		if( f == null )
			return new File (USER_HOME_DIRECTORY, "Desktop");
		return new File( f );
	}
	
	public static void setSavePSDDirectory( File dir ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		if( dir == null )
			return;
		hashPrefs.put( SAVE_PSD_LAST_DIRECTORY, dir.getAbsolutePath() );
		saveSystemPreferences();
	}

	/**
	 * FileUtils.getDesktop is the fallback both when there is no table and when the key is absent.
	 */
	public static File getOrderfileDirectory() {
		loadPrefs();
		if( hashPrefs == null )
			return FileUtils.getDesktop();
		
		String f = (String) hashPrefs.get( ORDER_FILE_DIRECTORY );
		if( f == null )
			return FileUtils.getDesktop();
		return new File( f );
	}
	
	/**
	 * Does not save; the folder persists only through a later saveSystemPreferences.
	 */
	public static void setOrderfileDirectory( File dir ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		if( dir == null )
			return;
		hashPrefs.put( ORDER_FILE_DIRECTORY, dir.getAbsolutePath() );
	}

	/**
	 * Saves at once. Hashtable.put rejects null, so callers must pass a non-null id.
	 */
	public static void setDefuaultPriceListID(String id) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( DEFAULT_PRICE_LIST_ID );
		hashPrefs.put( DEFAULT_PRICE_LIST_ID, id );
		
		saveSystemPreferences();
	}

	/**
	 * Returns the existing Preferences.xml, or creates the folder and an empty file and returns
	 * that. Returns null when createNewFile returns false or throws an IOException.
	 */
	private static File getSystemPrefFile() {
		File f = new File( SYSTEM_PREFERENCES_PATH + File.separator + "Preferences.xml" );
		if( f.exists() ){
			return f;
		}
		
		File createDir = new File(SYSTEM_PREFERENCES_PATH);
		createDir.mkdirs();
		
		try {
			boolean tf = f.createNewFile();
			if (! tf)
				return null;
			
			return f;
		}
		catch (IOException ioe) {
			System.err.print(" Could not output System Preferences because: " + ioe);
			return null;
		}
	}
	
	/**
	 * Rebuilds the whole document from the getters, so every key is written with either its stored
	 * value or its default, and defaults become explicit after the next save. The getters load the
	 * table, so it is ready by the time hashPrefs is read directly for the price list id. The
	 * extra preference sets add their elements before the root is attached.
	 */
	public static Document toXml() throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(SYSTEM_PREFERENCES_TAG);
		
		root.appendChild(XmlUtils.createNode(doc, LIGHT_TABLE_IMAGE_NAMES, String.valueOf(getLightTableShowNames())));
		root.appendChild(XmlUtils.createNode(doc, LIGHT_TABLE_IMAGE_TOOL_TIP, String.valueOf(getLightTableNameToolTips())));
		root.appendChild(XmlUtils.createNode(doc, LOW_RES_RESOLUTION, String.valueOf(getLowResResolution())));
		// getLowResSize may store a computed default into the table while the document is being
		// built.
		root.appendChild(XmlUtils.createNode(doc, LOW_RES_SIZE, String.valueOf(getLowResSize())));
		root.appendChild(XmlUtils.createNode(doc, THUMBNAIL_RESOLUTION, String.valueOf(getThumbResolution())));
		root.appendChild(XmlUtils.createNode(doc, THUMBNAIL_SIZE, String.valueOf(getThumbSize())));
		root.appendChild(XmlUtils.createNode(doc, SLIDE_SHOW_FIT_IMAGE, String.valueOf(getSlideShowFitImage())));
		root.appendChild(XmlUtils.createNode(doc, SLIDE_SHOW_TIME, String.valueOf(getSlideShowTime())));
		root.appendChild(XmlUtils.createNode(doc, SLIDE_SHOW_CROP_IMAGE, String.valueOf(getSlideShowCropImage())));
		root.appendChild(XmlUtils.createNode(doc, COMPARE_CROP_IMAGE, String.valueOf(getCompareCropImage())));
		// The folder getters return File objects written through String.valueOf as their path
		// text, including the home or Desktop fallback when nothing is stored.
		root.appendChild(XmlUtils.createNode(doc, ADD_IMAGES_LAST_DIRECTORY, String.valueOf(getAddImagesDirectory())));
		root.appendChild(XmlUtils.createNode(doc, SAVE_PSD_LAST_DIRECTORY, String.valueOf(getSavePSDDirectory())));
		root.appendChild(XmlUtils.createNode(doc, ORDER_FILE_DIRECTORY, String.valueOf(getOrderfileDirectory())));
		root.appendChild(XmlUtils.createNode(doc, "account-number", String.valueOf(getUserAccountNumber())));
		root.appendChild(XmlUtils.createNode(doc, "email-address", String.valueOf(getUserEmail())));
		root.appendChild(XmlUtils.createNode(doc, "phone-number", String.valueOf(getUserPhoneNumber())));
		root.appendChild(XmlUtils.createNode(doc, "studio-contact-name", String.valueOf(getUserStudioContactName())));
		root.appendChild(XmlUtils.createNode(doc, "studio-name", String.valueOf(getUserStudioName())));
		root.appendChild(XmlUtils.createNode(doc, SLIDE_SHOW_FADE, getSlideShowFade( )));
		root.appendChild(XmlUtils.createNode(doc, FAST_SCALING, String.valueOf(getUseFastScaling())));
		root.appendChild(XmlUtils.createNode(doc, EDIT_ORDER_IMAGE_LIST, String.valueOf(getShowAllImagesInEditOrder())));
		root.appendChild(XmlUtils.createNode(doc, SHOW_NO_ROTATE_WARNING, String.valueOf(getShowNoRotateWarning())));
		root.appendChild(XmlUtils.createNode(doc, EXTERNAL_EDITOR_PATH, getExternalEditorPath()));
		root.appendChild(XmlUtils.createNode(doc, DEFAULT_CROPSET_AR, String.valueOf(getDefaultCropSetAR())));
		root.appendChild(XmlUtils.createNode(doc, LAST_SELECTED_LAB, getLastSelectedLab()));
		root.appendChild(XmlUtils.createNode(doc, SHOW_BW_ORDERING_WARNING, String.valueOf(getShowBWOrderingWarning())));
		root.appendChild(XmlUtils.createNode(doc, WORKING_WITH_LOW_RESOLUTION_FILES, String.valueOf(getWorkingWithLowRes())));
		root.appendChild(XmlUtils.createNode(doc, SHOW_TEMPLATE_DESIGNER_TOOLS, String.valueOf(getShowTemplateDesignerTools())));

		root.appendChild(XmlUtils.createNode(doc, OUTPUT_TO_PHOTO_ONE, String.valueOf(getOutputToPhotoOne())));
		root.appendChild(XmlUtils.createNode(doc, AUTO_OM_OUTPUT_TO_PHOTO_ONE, String.valueOf(getAutoOutputOMToPhotoOne())));
		root.appendChild(XmlUtils.createNode(doc, SYSTEM_LAST_TEMPLATE_IMAGE_DIR, getLastTemplateImageDir() ) );
		root.appendChild(XmlUtils.createNode(doc, ENABLE_SERVER, String.valueOf(isServerEnabled())));
		root.appendChild(XmlUtils.createNode(doc, DEFAULT_C_AUTO_CROP_MASK, String.valueOf(getCAutoCropMask())));
		root.appendChild(XmlUtils.createNode(doc, PREFER_ORDERED_CROP_MASK, String.valueOf(getPreferOrderedCropMask())));
		root.appendChild(XmlUtils.createNode(doc, PREFER_ALBUM_CROP_MASK, String.valueOf(getPreferAlbumCropMask())));
		root.appendChild(XmlUtils.createNode(doc, INFO_ABOVE_ALBUM_PAGES, String.valueOf(getInfoAboveAlbumPages())));

		root.appendChild(XmlUtils.createNode(doc, IMPORT_SPEED, String.valueOf(getImportSpeed())));
		root.appendChild(XmlUtils.createNode(doc, SORT_BY_ORDER, String.valueOf(getSortByOrder())));
		root.appendChild(XmlUtils.createNode(doc, SORT_BY_TYPE, String.valueOf(getSortByType())));
		root.appendChild(XmlUtils.createNode(doc, ROTATE_ON_IMPORT, String.valueOf(getRotateOnImport())));
		root.appendChild(XmlUtils.createNode(doc, SHOW_IMPORT_COMPLETE_MESSAGE, String.valueOf( getShowImportCompleteMessage() )));
		root.appendChild(XmlUtils.createNode(doc, ENABLE_SNAP_TO_GRID, String.valueOf( getEnableSnapToGrid() )));
		root.appendChild(XmlUtils.createNode(doc, CHECK_RES, String.valueOf( getCheckRes() )));
		root.appendChild(XmlUtils.createNode(doc, COMPARE_IMAGES_BACKGROUND_COLOR, String.valueOf( getCompareImagesBackgroundColor() )));
		root.appendChild(XmlUtils.createNode(doc, USE_OLD_STYLE_CROP_SETTINGS, String.valueOf( getUseOldStyleCropSettings() )));

		root.appendChild(XmlUtils.createNode(doc, TD_SHOW_RULER, String.valueOf(tdGetDisplayRuler())));
		root.appendChild(XmlUtils.createNode(doc, TD_SHOW_LAYER_GL, String.valueOf(tdGetDisplayLayerGuides())));
		root.appendChild(XmlUtils.createNode(doc, TD_SHOW_CUSTOM_GL, String.valueOf(tdGetDisplayCustomGuides())));
		root.appendChild(XmlUtils.createNode(doc, TD_ENABLE_SNAP_TO_GRID, String.valueOf(tdGetEnableSnapToGrid())));
		root.appendChild(XmlUtils.createNode(doc, TD_ENABLE_DEFAULT_GL, String.valueOf(tdGetEnableDefaultGuides())));
		root.appendChild(XmlUtils.createNode(doc, TD_INCHES_SELECTED, String.valueOf(tdGetInchesSelected())));
		root.appendChild(XmlUtils.createNode(doc, TD_ALIGNMENT_VERIFICATION_TURNED_ON, String.valueOf(tdGetAlignmentVerificationTurnedOn())));
		root.appendChild(XmlUtils.createNode(doc, TD_DEFAULT_GL_VALUE, String.valueOf(tdGetDefaultGuidesValue())));
		root.appendChild(XmlUtils.createNode(doc, TD_SNAP_TO_GRID_DEFAULT_VALUE, String.valueOf(tdGetSnapValue())));
		root.appendChild(XmlUtils.createNode(doc, TD_DEFAULT_DPI, String.valueOf(tdGetPhotoshopDPIValue())));
		root.appendChild(XmlUtils.createNode(doc, SHOW_SHADOW_WARNING, String.valueOf(getShowShadowWarning())));
		
		root.appendChild(XmlUtils.createNode(doc, SHOW_CUSTOM_GUIDE_LINES, String.valueOf(getShowCustomGuideLines())));
		root.appendChild(XmlUtils.createNode(doc, SHOW_LAYER_GUIDE_LINES, String.valueOf(getShowLayerGuideLines())));
		root.appendChild(XmlUtils.createNode(doc, SHOW_RULER, String.valueOf(getShowRuler())));
		root.appendChild(XmlUtils.createNode(doc, SYSTEM_THEME, String.valueOf(getLookNFeelTheme())));
		root.appendChild(XmlUtils.createNode(doc, LAST_MUSIC_DIR, getLastMusicDir()));
		root.appendChild(XmlUtils.createNode(doc, MUSIC_PLAY_ORDER, String.valueOf(getIsMusicOrderRandom())));
		root.appendChild(XmlUtils.createNode(doc, DEFAULT_VOLUME, String.valueOf(getVolumeDefault())));
		root.appendChild(XmlUtils.createNode(doc, HIDE_CONTROLS, String.valueOf(getAreControlsHidden())));
		root.appendChild(XmlUtils.createNode(doc, HIDE_EDIT_ORDER_PRICING, String.valueOf(getIsEditOrderPricingVisible())));
		root.appendChild(XmlUtils.createNode(doc, SET_NO_NEW_ALBUM_REMINDER, String.valueOf(getNoNewAlbumReminder())));
		root.appendChild(XmlUtils.createNode(doc, SORT_OPTION_CURRENTLY_SELECTED, getSortOptionCurrentlySelected()));
		root.appendChild(XmlUtils.createNode(doc, SHOW_NEW_LAB_PRODUCT_ORDER_MESSAGE, String.valueOf(getShowNewLabProductOrderMessage())));
		root.appendChild(XmlUtils.createNode(doc, SHOW_NEW_LAB_PRODUCT_SAVE_MESSAGE, String.valueOf(getShowNewLabProductSaveMessage())));
		root.appendChild(XmlUtils.createNode(doc, SHOW_CLIENT_ONLY_WARNING_MESSAGE, String.valueOf(getShowClientOnlyWarning())));
		root.appendChild(XmlUtils.createNode(doc, SHOW_CLIENT_ONLY_INVERT_MESSAGE, String.valueOf(getShowClientOnlyInvertMessage())));
		root.appendChild(XmlUtils.createNode(doc, SHOW_DIGITAL_PRODUCTS_TAB, String.valueOf(getShowDigitalProductsTab())));
		root.appendChild(XmlUtils.createNode(doc, SET_NO_NEW_ALBUM_REMINDER, String.valueOf(getNoNewAlbumReminder())));
		root.appendChild(XmlUtils.createNode(doc, LIGHT_TABLE_BACKGROUND_COLOR, String.valueOf(getLightTableBackgroundColor())));
		root.appendChild(XmlUtils.createNode(doc, LIGHT_TABLE_TEXT_COLOR, String.valueOf(getLightTableTextColor())));
		root.appendChild(XmlUtils.createNode(doc, SHOW_LIGHT_TABLE_THUMB_SHADOW, String.valueOf(getShowLightTableThumbShadow())));
		root.appendChild(XmlUtils.createNode(doc, COMPARE_IMAGES_SHOW_TOOLS_TO_START, String.valueOf(getCompareImagesShowToolsToStart())));
		root.appendChild(XmlUtils.createNode(doc, SHOW_COMPOSITE_GENERATOR_INACCURATE_MESSAGE, String.valueOf(getShowCompositeGeneratorInaccurateMessage())));
		root.appendChild(XmlUtils.createNode(doc, ONLY_SHOW_LOCAL_PROJECTS, String.valueOf(getOnlyLocalProjects())));
		root.appendChild(XmlUtils.createNode(doc, PROXY_SERVER_ADDRESS, getProxyServerAddress()));
		// Writes the effective address, so the slash-terminated default is saved even when none
		// was configured.
		root.appendChild(XmlUtils.createNode(doc, WEB_SERVICES_ADDRESS, getWebServicesAddress()));
		root.appendChild(XmlUtils.createNode(doc, PROXY_SERVER_PORT, getProxyServerPort()));
		root.appendChild(XmlUtils.createNode(doc, PROXY_SERVER_USER, getProxyServerUser()));
		root.appendChild(XmlUtils.createNode(doc, PROXY_SERVER_PASS, getProxyServerPass()));
		root.appendChild(XmlUtils.createNode(doc, HAS_USER_RUN_FORCED_HOT_FIX, String.valueOf(getHasUserRunForcedHotFix())));
		root.appendChild(XmlUtils.createNode(doc, WAS_USER_CREATED_WITH_NEW_REGISTRATION_PROCESS, String.valueOf(getWasUserCreatedWithNewRegistrationProcess())));
		root.appendChild(XmlUtils.createNode(doc, RENAME_ORIGINAL_IMAGES, String.valueOf(getRenameOriginalImages())));
		// Written only when present, so an absent id stays absent instead of becoming an empty
		// element.
		if (hashPrefs.get(DEFAULT_PRICE_LIST_ID) != null)
			root.appendChild(XmlUtils.createNode(doc, DEFAULT_PRICE_LIST_ID, hashPrefs.get(DEFAULT_PRICE_LIST_ID)));
		
		// Each host becomes host/host-name/host-folder, the layout loadPrefs reads back; the cast
		// requires every listed host to be a RemoteHost.
		Element remoteMachines = doc.createElement(REMOTE_HOSTS);
		List hosts = getRemoteHosts();
		for(int i = 0; i < hosts.size(); i++){
			RemoteHost r = (RemoteHost) hosts.get(i);
			Element remoteElement = doc.createElement(HOST);
			remoteElement.appendChild(XmlUtils.createNode(doc, HOST_NAME, r.getName()));
			remoteElement.appendChild(XmlUtils.createNode(doc, HOST_FOLDER, r.getFolder()));
			remoteMachines.appendChild(remoteElement);
		}
		root.appendChild(remoteMachines);
		
		Element musicFiles = doc.createElement(MUSIC_FILES);
		List m = getMusicFiles();
		// Paths are written absolute, so a relative File added through addMusicFile is saved
		// resolved against the working directory at save time.
		for(int i = 0; i < m.size(); i++){
			File f = (File)m.get(i);
			Element e = doc.createElement(FILE);
			e.appendChild(XmlUtils.createNode(doc, FILE_NAME, f.getName()));
			e.appendChild(XmlUtils.createNode(doc, FILE_PATH, f.getAbsolutePath()));
			musicFiles.appendChild(e);
		}
		root.appendChild(musicFiles);
		
		Element defaultGroupNames = doc.createElement(DEFAULT_GROUP_NAMES);
		String [] names = getDefaultGroupNames();
		String name = "";
		// Walks from the last name to the first, so names ["a","b","c"] are written c, b, a, and
		// the next load holds them in that reversed order.
		for(int i = names.length-1; i >= 0; i--){
			name = names[i];
			defaultGroupNames.appendChild(XmlUtils.createNode(doc, GROUP, name));
		}
		root.appendChild(defaultGroupNames);
		
		// The extra sets append after the built-in elements and before the root joins the
		// document.
		SystemPreferences.additionalPrefsManager.appendToXML(doc, root);
		doc.appendChild(root);
		return doc;
	}
		
	/**
	 * Builds the document before opening the file, because FileOutputStream truncates the file
	 * when it opens; a failure in toXml therefore leaves the old file intact. Any exception,
	 * including the NullPointerException from a null file, is printed and reported as false.
	 */
	public static boolean saveSystemPreferences() {
		boolean returnCode = false;
		
		try {
			Document doc = toXml();
			File f = getSystemPrefFile();
			OutputStream fout = new FileOutputStream(f);
			try {
				XmlQuickFix.saveDocument(doc, fout);
				fout.flush();
			} finally {
				// Closed in finally so the handle is released even when writing fails; that
				// failure still reaches the outer catch.
				fout.close();
			}
  	        returnCode = true;
  	        }
		catch (Exception excep) {
			excep.printStackTrace();
  	        }
  	    return returnCode;
  	    }
	
	/**
	 * Creates the web billing folder when missing but only names the file inside it, so the file
	 * may not exist yet.
	 */
	public static File getWebBillingFile() {
		File f = new File( SystemPreferences.SYSTEM_WEB_BILLING_PATH );
		if( !f.exists() ) {
			f.mkdirs();
		}
		return new File( f, SystemPreferences.WEB_BILLING_FILENAME );
	}
	
	/**
	 * mkdirs runs on each call and its result is ignored; an existing folder is returned
	 * unchanged.
	 */
	public static File getWebBillingPKDir() {
		File createDir = new File( SystemPreferences.SYSTEM_WEB_BILLING_PATH, 
				SYSTEM_PRIVATE_KEY_DIRECTORY_NAME );
		createDir.mkdirs();
		return createDir;
	}
	
	public static File getWebBillingCDataDir() {
		File createDir = new File( SystemPreferences.SYSTEM_WEB_BILLING_PATH, 
				SYSTEM_CC_CYPHER_TEXT_DIRECTORY_NAME );
		createDir.mkdirs();
		return createDir;
	}	
	
	/**
	 * The contact getters share one pattern: an absent value reads as an empty string, and their
	 * setters ignore null, so a stored value cannot be cleared to null through them.
	 */
	public static String getUserAccountNumber() {
		loadPrefs();
		if( hashPrefs == null )
			return "";
		
		String f = (String) hashPrefs.get( "account-number" );
		if( f == null )
			return "";
		return f;
	}
	
	public static void setUserAccountNumber( String strAcctNum ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		if( strAcctNum == null )
			return;
		hashPrefs.put( "account-number", strAcctNum );
	}
	
	/**
	 * Stores any int as decimal text; the getter parses it back.
	 */
	public static void setCAutoCropMask( int value ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.put( DEFAULT_C_AUTO_CROP_MASK, String.valueOf( value ) );
	}
	
	/**
	 * The default depends on another preference: -1 when old-style crop settings are on, 0
	 * otherwise. Integer.parseInt also throws NumberFormatException for null, so an absent key
	 * falls to that default.
	 */
	public static int getCAutoCropMask() {
		loadPrefs();
		int defaultVal = getUseOldStyleCropSettings() ? -1 : 0;
		if( hashPrefs == null )
			return defaultVal;
		
		int ret = defaultVal;
		try {
			ret = Integer.parseInt( (String) hashPrefs.get( DEFAULT_C_AUTO_CROP_MASK ) );
		} catch( NumberFormatException ne ) {
			ret = defaultVal;
		}
		return ret;
	}
	
	/**
	 * Stored upper-case, e.g. "TRUE"; the getter compares ignoring case, so lower-case text from
	 * the file reads the same.
	 */
	public static void setPreferOrderedCropMask( boolean value ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.put( PREFER_ORDERED_CROP_MASK, String.valueOf( value ).toUpperCase() );
	}
	
	/**
	 * An absent key means true here, while the album mask below reads false when absent.
	 */
	public static boolean getPreferOrderedCropMask() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String ret = (String) hashPrefs.get( PREFER_ORDERED_CROP_MASK );
		return ret == null || ret.equalsIgnoreCase("TRUE");
	}
	
	public static void setPreferAlbumCropMask( boolean value ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.put( PREFER_ALBUM_CROP_MASK, String.valueOf( value ).toUpperCase() );
	}
	
	public static boolean getPreferAlbumCropMask() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String ret = (String) hashPrefs.get( PREFER_ALBUM_CROP_MASK );
		return ret != null && ret.equalsIgnoreCase("TRUE");
	}
	
	/**
	 * Changing this also changes getCAutoCropMask's default when no mask is stored.
	 */
	public static void setUseOldStyleCropSettings( boolean value ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.put( USE_OLD_STYLE_CROP_SETTINGS, String.valueOf( value ).toUpperCase() );
	}
	
	public static boolean getUseOldStyleCropSettings() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String ret = (String) hashPrefs.get( USE_OLD_STYLE_CROP_SETTINGS );
		return ret != null && ret.equalsIgnoreCase("TRUE");
	}
	
	public static String getUserEmail() {
		loadPrefs();
		if( hashPrefs == null )
			return "";
		
		String f = (String) hashPrefs.get( "email-address" );
		if( f == null )
			return "";
		return f;
	}
	
	public static void setUserEmail( String strEmail ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		if( strEmail == null )
			return;
		hashPrefs.put( "email-address", strEmail );
	}
	
	public static String getUserPhoneNumber() {
		loadPrefs();
		if( hashPrefs == null )
			return "";
		
		String f = (String) hashPrefs.get( "phone-number" );
		if( f == null )
			return "";
		return f;
	}
	
	public static void setUserPhoneNumber( String strPhoneNumber ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		if( strPhoneNumber == null )
			return;
		hashPrefs.put( "phone-number", strPhoneNumber );
	}
	
	/**
	 * 1 unless an integer is stored; absent and non-numeric values both fall back through the
	 * NumberFormatException.
	 */
	public static int getImportSpeed() {
		loadPrefs();
		if( hashPrefs == null )
			return 1;
		
		int ret;
		try {
			ret = Integer.parseInt( (String) hashPrefs.get( IMPORT_SPEED ) );
		} catch( NumberFormatException ne ) {
			ret = 1;
		}
		return ret;
	}
	
	public static void setImportSpeed( int speed ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.put( IMPORT_SPEED, String.valueOf( speed ) );
	}
	
	public static String getUserStudioContactName() {
		loadPrefs();
		if( hashPrefs == null )
			return "";
		
		String f = (String) hashPrefs.get( "studio-contact-name" );
		if( f == null )
			return "";
		return f;
	}
	
	public static void setUserStudioContactName( String strName ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		if( strName == null )
			return;
		hashPrefs.put( "studio-contact-name", strName );
	}
	
	public static String getUserStudioName() {
		loadPrefs();
		if( hashPrefs == null )
			return "";
		
		String f = (String) hashPrefs.get( "studio-name" );
		if( f == null )
			return "";
		return f;
	}
	
	public static void setUserStudioName( String strName ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		if( strName == null )
			return;
		hashPrefs.put( "studio-name", strName );
	}
	
	/**
	 * Defaults to 1, while getSortByOrder defaults to 0.
	 */
	public static int getSortByType() {
		loadPrefs();
		if( hashPrefs == null )
			return 1;
		
		int f = 1;
		try {
			f = Integer.parseInt( (String) hashPrefs.get( SORT_BY_TYPE ) );
		} catch( NumberFormatException ne ) {
			f = 1;
		}
		return f;
	}
	
	/**
	 * Negative types are ignored; any other int is stored as decimal text.
	 */
	public static void setSortByType( int type ) {
		loadPrefs();
		if( type < 0 )
			return;
		
		hashPrefs.put( SORT_BY_TYPE, String.valueOf( type ) );
	}
	
	public static int getSortByOrder() {
		loadPrefs();
		if( hashPrefs == null )
			return 0;
		
		int f = 0;
		try {
			f = Integer.parseInt( (String) hashPrefs.get( SORT_BY_ORDER ) );
		} catch( NumberFormatException ne ) {
			f = 0;
		}
		return f;
	}
	
	public static void setSortByOrder( int type ) {
		loadPrefs();
		if( type < 0 )
			return;
		
		hashPrefs.put( SORT_BY_ORDER, String.valueOf( type ) );
	}
	
	/**
	 * Packed RGB int as decimal text; getCompareImagesBackgroundColor falls back to black for
	 * absent or bad values.
	 */
	public static void setCompareImagesBackgroundColor( int color ) {
		loadPrefs();
		hashPrefs.put( COMPARE_IMAGES_BACKGROUND_COLOR, String.valueOf( color ) );
	}
	
	/**
	 * Returns an int color value, suitable for constructing awt.Color
	 */
	public static int getCompareImagesBackgroundColor() {
		loadPrefs();
		if( hashPrefs == null )
			return Color.black.getRGB();
		
		int f = Color.black.getRGB();
		try {
			f = Integer.parseInt( (String) hashPrefs.get( COMPARE_IMAGES_BACKGROUND_COLOR ) );
		} catch( NumberFormatException ne ) {
			f = Color.black.getRGB();
		}
		return f;
	}
	
	/**
	 * Appends without checking for an equal host, so the same host can be listed twice. The list
	 * is put back so that a newly created list becomes the stored one.
	 */
	public static void addRemoteHost( RemoteHost host ) {
		loadPrefs();
		if( hashPrefs == null || host == null )
			return;
		
		List hosts = (List)(hashPrefs.get( REMOTE_HOSTS ) );
		if( hosts == null ) {
			hosts = new ArrayList();
		}
		hosts.add( host );
		hashPrefs.put( REMOTE_HOSTS, hosts );
	}
	
	/**
	 * List.remove(Object) removes the first host equal to the argument; the result says whether
	 * one was found. A host list is expected to be stored, which a normal load provides.
	 */
	public static boolean removeRemoteHost( RemoteHost host ) {
		loadPrefs();
		if( hashPrefs == null || host == null )
			return false;
		
		List hosts = (List)(hashPrefs.get( REMOTE_HOSTS ) );
		if( hosts.remove( host ) ) {
			hashPrefs.put( REMOTE_HOSTS, hosts );
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the stored list itself, so a caller's changes alter the preferences; with nothing
	 * stored it returns a new empty list that is not kept.
	 */
	public static List getRemoteHosts() {
		loadPrefs();
		List result = null;
		if( hashPrefs != null ) {
			result = (List)(hashPrefs.get( REMOTE_HOSTS ) );
		}
		return (result == null ? new ArrayList() : result);
	}
	
	/**
	 * A new list on each call, with LOCAL_HOST first and the remote hosts after it; changing it
	 * alters nothing stored.
	 */
	public static List getAllHosts() {
		List hostList = new ArrayList();
		hostList.add( LOCAL_HOST );
		hostList.addAll( getRemoteHosts() );
		return hostList;
	}
	
	/**
	 * Changes the base that getTorbeRelHome, and every folder derived from it, resolves to:
	 * projects, price lists, packages, labs and uploads.
	 */
	public static void setCurrentHost( Host host ) {
		currentHost = host;
	}
	
	public static Host getCurrentHost() {
		return currentHost;
	}
	
	/**
	 * True for any current host not equal to LOCAL_HOST.
	 */
	public static boolean isCurrentHostRemote() {
		return !currentHost.equals( LOCAL_HOST );
	}
	
	/**
	 * Off unless "true" in any case is stored; Boolean.valueOf reads every other text as false.
	 */
	public static boolean isServerEnabled() {
		loadPrefs();
		boolean result = false;
		if( hashPrefs != null ) {
			String str = (String) hashPrefs.get( ENABLE_SERVER );
			if( str != null ) {
				result = Boolean.valueOf(str).booleanValue();
			}
		}
		return result;
	}
	
	public static void setServerEnabled( boolean enable ) {
		loadPrefs();
		if( hashPrefs != null ) {
			hashPrefs.put( ENABLE_SERVER, String.valueOf( enable ) );
		}
	}
	
	/**
	 * An absent key means pricing is shown.
	 */
	public static boolean getIsEditOrderPricingVisible() {
		loadPrefs();
		boolean result = true;
		if( hashPrefs != null ) {
			String str = (String) hashPrefs.get( HIDE_EDIT_ORDER_PRICING );
			if( str != null ) {
				result = Boolean.valueOf(str).booleanValue();
			}
		}
		return result;
	}

	public static void setIsEditOrderPricingVisible(boolean visible) {
		loadPrefs();
		if (hashPrefs == null)
			return;
		
		hashPrefs.put( HIDE_EDIT_ORDER_PRICING, String.valueOf( visible ) );
	}
	
	/**
	 * An absent key means the play order is not random.
	 */
	public static boolean getIsMusicOrderRandom() {
		loadPrefs();
		boolean result = false;
		if( hashPrefs != null ) {
			String str = (String) hashPrefs.get( MUSIC_PLAY_ORDER );
			if( str != null ) {
				result = Boolean.valueOf(str).booleanValue();
			}
		}
		return result;
	}
	
	public static void setIsMusicOrderRandom( boolean rand ) {
		loadPrefs();
		if( hashPrefs == null )
			return;
		
		hashPrefs.put( MUSIC_PLAY_ORDER, String.valueOf( rand ) );
	}
	
	/**
	 * An absent key means the controls are shown.
	 */
	public static boolean getAreControlsHidden() {
		loadPrefs();
		boolean result = false;
		if( hashPrefs != null ) {
			String str = (String) hashPrefs.get( HIDE_CONTROLS );
			if( str != null ) {
				result = Boolean.valueOf(str).booleanValue();
			}
		}
		return result;
	}
	
	public static void setAreControlsHidden( boolean hide ) {
		loadPrefs();
		if( hashPrefs == null )
			return;
		
		hashPrefs.put( HIDE_CONTROLS, String.valueOf( hide ) );
	}
	
	/**
	 * 50 unless a value is stored; the stored text must be a decimal integer such as "75".
	 */
	public static int getVolumeDefault() {
		loadPrefs();
		int result = VOLUME_DEFAULT;
		if( hashPrefs != null ) {
			String str = (String) hashPrefs.get( DEFAULT_VOLUME );
			if( str != null ) {
				result = Integer.valueOf(str).intValue();
			}
		}
		return result;
	}
	
	public static void setVolumeDefault( int level ) {
		loadPrefs();
		if( hashPrefs == null )
			return;
		
		hashPrefs.put( DEFAULT_VOLUME, String.valueOf( level ) );
	}
	
	/**
	 * Appends the file even if it is already listed; the list keeps insertion order, which toXml
	 * writes out unchanged.
	 */
	public static void addMusicFile( File file ) {
		loadPrefs();
		if( hashPrefs == null || file == null )
			return;
		
		List m = (List)(hashPrefs.get( MUSIC_FILES ) );
		if( m == null ) {
			m = new ArrayList();
		}
		m.add( file );
		hashPrefs.put( MUSIC_FILES, m );
	}
	
	/**
	 * index must be between 0 and size-1, since List.remove(int) throws for any other; a music
	 * file list must already be stored.
	 */
	public static boolean removeMusicFile( int index ) {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		List m = (List)(hashPrefs.get( MUSIC_FILES ) );
		Object removed = m.remove( index );
		
		if (removed != null) {
			hashPrefs.put( MUSIC_FILES, m );
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same live-list behaviour as getRemoteHosts.
	 */
	public static List getMusicFiles() {
		loadPrefs();
		List result = null;
		if (hashPrefs != null){
			result = (List)(hashPrefs.get( MUSIC_FILES ) );
		}
		return (result == null ? new ArrayList() : result);
	}
	
	/**
	 * Returns null when no folder was stored; unlike the other folder getters it has no fallback.
	 */
	public static File getLastMusicDir() {
		loadPrefs();
		File result = null;
		if( hashPrefs != null ){
			String str = (String) hashPrefs.get( LAST_MUSIC_DIR );
			if( str != null ) {
				result = new File(str);
			}
		}
		return result;
	}
	
	public static void setLastMusicDir( File dir ) {
		loadPrefs();
		if( hashPrefs == null || dir == null )
			return;
		
		hashPrefs.put( LAST_MUSIC_DIR, dir.getAbsolutePath() );
	}
	
	/**
	 * Rebuilds the array from a list filled last name first, then appends the new name, so
	 * ["a","b"] plus "c" becomes ["b","a","c"]; the existing names flip order on each add, and
	 * duplicates are not checked.
	 */
	public static void addDefaultGroupName( String name ){
		loadPrefs();
		if(hashPrefs != null ){
			ArrayList temp = new ArrayList();
			String[] tNames = getDefaultGroupNames();
			for(int x = tNames.length-1; x >= 0; x--)
				temp.add(tNames[x]);
			
			temp.add(name);
			Object[] objs = temp.toArray();
			String[] names = new String[objs.length];
			for(int x = objs.length-1; x >= 0; x--){
				names[x] = (String) objs[x];
			}
			hashPrefs.put(DEFAULT_GROUP_NAMES, names );
		}
	}
	
	/**
	 * Same reversed rebuild: ["a","b","c"] minus "b" gives ["c","a"]. Only the first equal name
	 * goes, and a name that is not present still reverses the rest.
	 */
	public static void removeDefaultGroupName( String name ) {
		loadPrefs();
		if( hashPrefs != null ){
			ArrayList temp = new ArrayList();
			String[] tNames = getDefaultGroupNames();
			for(int x = tNames.length-1; x >= 0; x--)
				temp.add(tNames[x]);
			temp.remove(name);
			
			Object[] objs = temp.toArray();
			String[] names = new String[objs.length];
			for(int x = objs.length-1; x >= 0; x--){
				names[x] = (String) objs[x];
			}
			hashPrefs.put(DEFAULT_GROUP_NAMES, names );
		}
	}
	
	/**
	 * Never returns null: no table or no stored array gives an empty array. The stored array
	 * itself is returned, so writing into it changes the preference.
	 */
	public static String[] getDefaultGroupNames() {
		loadPrefs();
		String[] ret = null;
		if( hashPrefs != null ) {
			ret = (String[]) hashPrefs.get( DEFAULT_GROUP_NAMES );
		}
		if( ret == null ) {
			ret = new String[0];
		}
		return ret;
	}
	
	/**
	 * Stores the caller's array as is; names must not be null, since Hashtable rejects null
	 * values.
	 */
	public static void setDefaultGroupNames( String[] names ) {
		loadPrefs();
		if( hashPrefs == null )
			return;
		
		hashPrefs.put( DEFAULT_GROUP_NAMES, names );
	}

	/**
	 * Takes the names joined with commas; an empty string clears them.
	 */
	public static void setDefaultGroupNames( String names ) {
		// Splits on commas without trimming, so "a, b" gives ["a", " b"]; names must not be null.
		setDefaultGroupNames( names.length() == 0 ? new String[0] : names.split(",") );
	}
	
	/**
	 * An absent key gives DEFAULT_ONLY_SHOW_LOCAL_PROJECTS, false.
	 */
	public static boolean getOnlyLocalProjects() {
		loadPrefs();
		boolean result = DEFAULT_ONLY_SHOW_LOCAL_PROJECTS;
		if( hashPrefs != null ) {
			String str = (String) hashPrefs.get( ONLY_SHOW_LOCAL_PROJECTS );
			if ( str != null) {
				result = Boolean.valueOf(str).booleanValue();
			}
		}
		return result;
	}
	
	public static void setOnlyLocalProjects(boolean onlyLocal) {
		loadPrefs();
		if( hashPrefs == null )
			return;
		
		hashPrefs.put(ONLY_SHOW_LOCAL_PROJECTS, String.valueOf(onlyLocal));
	}
	
	/**
	 * Both registration flags read false when absent; only "true" in any case sets them.
	 */
	public static boolean getHasUserRunForcedHotFix() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String b = (String) hashPrefs.get( HAS_USER_RUN_FORCED_HOT_FIX );
		if (b == null)
			return false;				
		return new Boolean(b);
	}	
	public static void setHasUserRunForcedHotFix(boolean b) {
		loadPrefs();
		if( hashPrefs == null )
			return;
	
		hashPrefs.remove( HAS_USER_RUN_FORCED_HOT_FIX );
		hashPrefs.put( HAS_USER_RUN_FORCED_HOT_FIX, String.valueOf(b) );
	}
	
	public static boolean getWasUserCreatedWithNewRegistrationProcess() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String b = (String) hashPrefs.get( WAS_USER_CREATED_WITH_NEW_REGISTRATION_PROCESS );
		if (b == null)
			return false;				
		return new Boolean(b);
	}	
	public static void setWasUserCreatedWithNewRegistrationProcess(boolean b) {
		loadPrefs();
		if( hashPrefs == null )
			return;
	
		hashPrefs.remove( WAS_USER_CREATED_WITH_NEW_REGISTRATION_PROCESS );
		hashPrefs.put( WAS_USER_CREATED_WITH_NEW_REGISTRATION_PROCESS, String.valueOf(b) );
	}
	
	/**
	 * Sets whether the ruler is shown on the GUI.
	 * @param value
	 */
	public static void tdSetDisplayRuler( boolean value ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( TD_SHOW_RULER );
		// Template designer flags are stored upper-case, e.g. "TRUE"; their getters compare
		// ignoring case.
		hashPrefs.put( TD_SHOW_RULER, new Boolean(value).toString().toUpperCase() );
	}
	/**
	 * An absent key reads as false.
	 */
	public static boolean tdGetDisplayRuler() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String ret = (String) hashPrefs.get( TD_SHOW_RULER );
		if( ret == null )
			return false;
		
		return ret.equalsIgnoreCase("TRUE");
	}

	public static void tdSetDisplayLayerGuides( boolean value ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( TD_SHOW_LAYER_GL );
		hashPrefs.put( TD_SHOW_LAYER_GL, new Boolean(value).toString().toUpperCase() );
	}
	public static boolean tdGetDisplayLayerGuides() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String ret = (String) hashPrefs.get( TD_SHOW_LAYER_GL );
		if( ret == null )
			return false;
		
		return ret.equalsIgnoreCase("TRUE");
	}

	public static void tdSetDisplayCustomGuides( boolean value ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( TD_SHOW_CUSTOM_GL );
		hashPrefs.put( TD_SHOW_CUSTOM_GL, new Boolean(value).toString().toUpperCase() );
	}
	public static boolean tdGetDisplayCustomGuides() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String ret = (String) hashPrefs.get( TD_SHOW_CUSTOM_GL );
		if( ret == null )
			return false;
		
		return ret.equalsIgnoreCase("TRUE");
	}

	public static void tdSetEnableSnapToGrid( boolean value ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( TD_ENABLE_SNAP_TO_GRID );
		hashPrefs.put( TD_ENABLE_SNAP_TO_GRID, new Boolean(value).toString().toUpperCase() );
	}
	public static boolean tdGetEnableSnapToGrid() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String ret = (String) hashPrefs.get( TD_ENABLE_SNAP_TO_GRID );
		if( ret == null )
			return false;
		
		return ret.equalsIgnoreCase("TRUE");
	}

	/**
	 * Stores the grid step as decimal text; the getter falls back to 10.
	 */
	public static void tdSetSnapValue( int val ) {
		loadPrefs();
		hashPrefs.put( TD_SNAP_TO_GRID_DEFAULT_VALUE, String.valueOf(val));
	}
	/**
	 * 10 for an absent, empty or non-numeric value; empty text reaches parseInt and falls back
	 * through its NumberFormatException.
	 */
	public static int tdGetSnapValue() {
        loadPrefs();
    	if( hashPrefs == null )
    		return 10;
    	
    	int f = 10;
        try {
        	String ret = (String) hashPrefs.get( TD_SNAP_TO_GRID_DEFAULT_VALUE );
        	if( ret == null || ret == "" )
        		return f;
            f = Integer.parseInt( ret );
        } catch( NumberFormatException ne ) {
         f = 10;
        }
        return f;
	}

	public static void tdSetEnableDefaultGuides( boolean value ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( TD_ENABLE_DEFAULT_GL );
		hashPrefs.put( TD_ENABLE_DEFAULT_GL, new Boolean(value).toString().toUpperCase() );
	}
	public static boolean tdGetEnableDefaultGuides() {
		loadPrefs();
		if( hashPrefs == null )
			return false;
		
		String ret = (String) hashPrefs.get( TD_ENABLE_DEFAULT_GL );
		if( ret == null )
			return false;
		
		return ret.equalsIgnoreCase("TRUE");
	}

	public static void tdSetInchesSelected( boolean value ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( TD_INCHES_SELECTED );
		hashPrefs.put( TD_INCHES_SELECTED, new Boolean(value).toString().toUpperCase() );
	}
	public static boolean tdGetInchesSelected() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String ret = (String) hashPrefs.get( TD_INCHES_SELECTED );
		if( ret == null )
			return false;
		
		return ret.equalsIgnoreCase("TRUE");
	}

	public static void tdSetDefaultGuidesValue( double val ) {
		loadPrefs();
		hashPrefs.put( TD_DEFAULT_GL_VALUE, String.valueOf(val));
	}
	/**
	 * 0 for absent, empty or non-numeric text; Double.parseDouble throws NumberFormatException for
	 * empty or malformed text.
	 */
	public static double tdGetDefaultGuidesValue() {
        loadPrefs();
    	if( hashPrefs == null )
    		return 0;
    	
    	double f = 0;
        try {
        	String ret = (String) hashPrefs.get( TD_DEFAULT_GL_VALUE );
        	if( ret == null || ret == "" )
        		return f;
            f = Double.parseDouble( ret );
        } catch( NumberFormatException ne ) {
         f = 0;
        }
        return f;
	}

	public static void tdSetAlignmentVerificationTurnedOn( boolean value ) {
		loadPrefs();
		if( hashPrefs == null )
			return ;
		
		hashPrefs.remove( TD_ALIGNMENT_VERIFICATION_TURNED_ON );
		hashPrefs.put( TD_ALIGNMENT_VERIFICATION_TURNED_ON, new Boolean(value).toString().toUpperCase() );
	}
	public static boolean tdGetAlignmentVerificationTurnedOn() {
		loadPrefs();
		if( hashPrefs == null )
			return true;
		
		String ret = (String) hashPrefs.get( TD_ALIGNMENT_VERIFICATION_TURNED_ON );
		if( ret == null )
			return false;
		
		return ret.equalsIgnoreCase("TRUE");
	}

	public static void tdSetPhotoshopDPIValue( int val ) {
		loadPrefs();
		hashPrefs.put( TD_DEFAULT_DPI, String.valueOf(val));
	}
	/**
	 * 250 when the value is absent, empty or not an integer, as with the snap value.
	 */
	public static int tdGetPhotoshopDPIValue() {
        loadPrefs();
    	if( hashPrefs == null )
    		return 250;
    	
    	int f = 250;
        try {
        	String ret = (String) hashPrefs.get( TD_DEFAULT_DPI );
        	if( ret == null || ret == "" )
        		return f;
            f = Integer.parseInt( ret );
        } catch( NumberFormatException ne ) {
         f = 250;
        }
        return f;
	}

	/**
	 * Stored as "true" or "false"; only "true" in any case reads back as set.
	 */
	public static void setNoNewAlbumReminder(boolean b) {
		loadPrefs();
		if( hashPrefs == null )
			return;
		
		hashPrefs.put( SET_NO_NEW_ALBUM_REMINDER, String.valueOf( b ) );
	}
	
	public static boolean getNoNewAlbumReminder() {
		loadPrefs();
		if( hashPrefs == null )
			return false;

		String ret = (String) hashPrefs.get( SET_NO_NEW_ALBUM_REMINDER );
		if( ret != null && ret.equalsIgnoreCase("true") ){
			return true;
		}
		return false;
	}
	
	/**
	 * Absent or empty text gives SORT_IMAGES_ALPHA_NUMERICALLY; any other stored string is
	 * returned unchecked, even one that matches neither option constant.
	 */
	public static String getSortOptionCurrentlySelected() {
		loadPrefs();
		if( hashPrefs == null )
			return SORT_IMAGES_ALPHA_NUMERICALLY;

		String ret = (String) hashPrefs.get( SORT_OPTION_CURRENTLY_SELECTED );
		if( ret == null || ret.equals("") ) {
			return SORT_IMAGES_ALPHA_NUMERICALLY;
		}
		return ret;
	}
	
	/**
	 * Hashtable rejects null, so sortOption must not be null.
	 */
	public static void setSortOptionCurrentlySelected( String sortOption ) {
		loadPrefs();
		if( hashPrefs == null )
			return;
		
		hashPrefs.put( SORT_OPTION_CURRENTLY_SELECTED, sortOption );
	}
	
	/**
	 * Gets the additional preferences which this class doesn't know anything about.
	 * @return The Preferences Manager which controls any additional preferences.  This is guaranteed as not null 
	 */
	public static PreferenceManager getAdditionalPrefsManager(){
		return additionalPrefsManager;
	}
	
	/**
	 * The same object that the static block registered with the preference manager, so both refer
	 * to one controller.
	 */
	public static LightroomPrefsController getLightroomPrefsController(){
		return lightroomPrefsController;
	}
}
