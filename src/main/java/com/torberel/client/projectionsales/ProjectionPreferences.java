/*
 * Keeps the projection-sales settings in a static map that is loaded from an XML file in the
 * system preferences directory and written back to it on demand. loadPrefs reads each simple
 * setting as a string, and reads the display-screens section as a map from screen id to device
 * key. Typed getters parse those strings and fall back to defaults when a key is absent. Setters
 * change only the in-memory map until savePreferences serializes everything through toXml. A saved
 * screen is matched to an attached graphics device by a key computed from the device's display
 * modes.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.registration.Registration;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProjectionPreferences {

	private static final String PROJ_PREFERENCES_TAG = "Projection-Preference";
	public static final String PROJECTION_TEMPLATE_DIR_NAME = "Projection Templates";
	public static final String SLIDE_SHOW_FIT_IMAGE = "slide-show-fit-image";
	public static final String SLIDE_SHOW_FADE = "slide-show-fade";

	public static final String DISPLAY_SCREENS = "display-screens";
	public static final String DISPLAY = "display";
	public static final String DISPLAY_ID = "display-id";
	public static final String DEVICE_KEY = "device-key";

	public static final int DISPLAY_PROJECTION = 0;
	public static final int DISPLAY_COMPARE = 1;
	public static final int DISPLAY_SLIDESHOW = 2;

	private static final boolean SLIDE_SHOW_FIT_IMAGE_DEFAULT = true;
	private static final String SLIDE_SHOW_FADE_DEFAULT = "fade-background";

	private static final String INSTALL_PATH = "install-path";

	private static final String AREA_WIDTH = "area-width";
	private static final String AREA_HEIGHT = "area-height";
	private static final String RES_WIDTH = "res-width";
	private static final String RES_HEIGHT = "res-height";

	private static final String PRICE_LIST = "price-list";
	private static final String IS_LAB_SET = "is-lab-set";
	private static final String NEW_PROJECT_LAB = "new-project-lab";

	/**
	 * Shared state for every accessor: simple settings are stored as strings, and DISPLAY_SCREENS
	 * holds a Map from Integer screen id to device-key String. A null value means nothing is
	 * loaded yet, which is the only case in which loadPrefs reads the file.
	 */
	private static Map projPrefs = null;

	static {
		// Runs once when the class is initialized, so every static getter sees a populated map.
		loadPrefs();
	}

	private static void loadPrefs() {
		if (projPrefs == null) {

			// The empty map is installed before getPrefsFile runs, because creating a missing file
			// calls savePreferences, which reads this map through the getters.
			projPrefs = new Hashtable();

			File file = getPrefsFile();

			Document doc = null;

			try {
				doc = XmlUtils.getDocument(file);
			} catch (Exception excep) {
				// A missing or unparsable file leaves the map empty, so every getter returns its
				// default.
				System.err.println(new StringBuffer(
						"Invalid systems prefs xml file!: ").append(
						file == null ? "" : file.getAbsolutePath()).append(" ").append(excep)
						.toString());
			}

			if (doc != null) {
				putInPrefs(doc, INSTALL_PATH);

				putInPrefs(doc, AREA_WIDTH);
				putInPrefs(doc, AREA_HEIGHT);
				putInPrefs(doc, RES_WIDTH);
				putInPrefs(doc, RES_HEIGHT);
				putInPrefs(doc, PRICE_LIST);
				putInPrefs(doc, IS_LAB_SET);
				putInPrefs(doc, NEW_PROJECT_LAB);
				putInPrefs(doc, SLIDE_SHOW_FIT_IMAGE);
				putInPrefs(doc, SLIDE_SHOW_FADE);

				Map displayMap = new HashMap();
				// Assumes the document's first child is the root element that holds the
				// display-screens section.
				Element element = (Element) doc.getFirstChild();
				NodeList nodes = element.getElementsByTagName(DISPLAY_SCREENS);

				for (int i = 0; i < nodes.getLength(); i++) {
					NodeList displays = ((Element) nodes.item(i))
							.getElementsByTagName(DISPLAY);

					for (int j = 0; j < displays.getLength(); j++) {
						Element display = (Element) displays.item(j);
						Integer id = Integer
								.valueOf(XmlUtils
										.getNodeValue((Element) display
												.getElementsByTagName(DISPLAY_ID)
												.item(0)));
						String deviceKey = XmlUtils
								.getNodeValue((Element) display
										.getElementsByTagName(DEVICE_KEY)
										.item(0));
						// A repeated display-id overwrites the earlier entry, so the last one in
						// document order wins.
						displayMap.put(id, deviceKey);
					}
				}

				projPrefs.put(DISPLAY_SCREENS, displayMap);
			}
		}
	}

	public static void reloadPrefs() {
		// loadPrefs does nothing while the map is non-null, so clearing it forces a reread;
		// unsaved in-memory changes are discarded.
		projPrefs = null;
		loadPrefs();
	}

	private static void putInPrefs(Document doc, String key) {
		try {
			// If the lookup throws, or yields null (Hashtable rejects null values), the exception
			// is swallowed and the key stays absent, so its getter falls back to a default.
			String value = XmlUtils.getNodeValue(doc, key);
			projPrefs.put(key, value);
		} catch (Exception e) {
		}
	}

	private static File getPrefsFile() {
		File result = new File(SystemPreferences.SYSTEM_PREFERENCES_PATH,
				"ProjectionSalesPreferences.xml");

		if (!result.exists()) {
			try {
				File createDir = new File(
						SystemPreferences.SYSTEM_PREFERENCES_PATH);
				createDir.mkdirs();
				// A newly created file is immediately filled by savePreferences. That method calls
				// back into this one, but the file now exists, so the recursion stops after one
				// level. At load time the map is still empty, so the file gets default values.
				result = result.createNewFile() ? result : null;
				if (result != null) {
					savePreferences();
				}
			} catch (IOException ioe) {
				System.err.print(new StringBuffer(
						" Could not output System Preferences because: ")
						.append(ioe).toString());
				// Callers must handle a null result when the file cannot be created.
				result = null;
			}
		}

		return result;
	}

	public static File getProjectionTemplateDir() {
		return FileUtils.makeDirExist(new StringBuffer(SystemPreferences
				.getDigitalTemplateDir().getAbsolutePath()).append(
				File.separator).append(PROJECTION_TEMPLATE_DIR_NAME).toString());
		
	}

	public static boolean isProjectionIntegrated() {
		File installPath = getInstallPath();
		// Returns false only when the product is unregistered and also lacks a usable install: the
		// path is unset or missing, or the demo period is zero or less. A registered product is
		// integrated regardless of install path.
		if (!Registration.isProductRegistered("LP Projection Studio")
				&& (installPath == null || !installPath.exists()
						|| Registration
								.productDemoPeriod("LP Projection Studio") <= 0)) {
			return false;
		}

		return true;
	}

	public static boolean getSlideShowFitImage() {
		boolean result = SLIDE_SHOW_FIT_IMAGE_DEFAULT;
		String value = (String) projPrefs.get(SLIDE_SHOW_FIT_IMAGE);
		if (value != null)
			result = Boolean.valueOf(value).booleanValue();

		return result;
	}

	public static void setSlideShowFitImage(boolean fit) {
		projPrefs.put(SLIDE_SHOW_FIT_IMAGE, String.valueOf(fit));
	}

	public static String getSlideShowFade() {
		String result = SLIDE_SHOW_FADE_DEFAULT;
		String value = (String) projPrefs.get(SLIDE_SHOW_FADE);
		if (value != null)
			result = value;

		return result;
	}

	public static void setSlideShowFade(String strFade) {
		projPrefs.put(SLIDE_SHOW_FADE, strFade);
	}

	public static File getInstallPath() {
		File file = null;

		String value = (String) projPrefs.get(INSTALL_PATH);
		if (value != null)
			file = new File(value);

		return file;
	}

	public static void setInstallPath(File projPath) {
		// A null argument is ignored, so the install path cannot be cleared through this setter.
		if (projPath != null) {
			projPrefs.put(INSTALL_PATH, projPath.getAbsolutePath());
		}
	}

	public static File getPriceListFile() {
		File file = null;

		String value = (String) projPrefs.get(PRICE_LIST);
		// An empty string means no file, matching setPriceListFile, which stores "" for null so
		// that a cleared value reads back as null.
		if (value != null && value.length() > 0)
			file = new File(value);

		return file;
	}

	public static void setPriceListFile(File file) {
		projPrefs.put(PRICE_LIST, file == null ? "" : file.getAbsolutePath());
	}

	public static boolean isLabSet() {
		boolean result = false;
		String value = (String) projPrefs.get(IS_LAB_SET);
		if (value != null)
			result = Boolean.valueOf(value).booleanValue();

		return result;
	}

	public static void setIsLabSet(boolean isSet) {
		projPrefs.put(IS_LAB_SET, String.valueOf(isSet));
	}

	public static void setLabFile(File file) {
		projPrefs.put(NEW_PROJECT_LAB, file == null ? "" : file
				.getAbsolutePath());
		// Once a lab (or the stand-alone lab) is chosen, the start no longer asks for one.
		setIsLabSet(file != null);
	}

	public static File getLabFile() {
		File file = null;

		String value = (String) projPrefs.get(NEW_PROJECT_LAB);
		if (value != null && value.length() > 0)
			file = new File(value);

		return file;
	}

	public static double getAreaWidth() {
		double result = 0;
		String value = (String) projPrefs.get(AREA_WIDTH);
		// Absent dimensions read as 0; toXml writes that 0 back, so it persists after a save.
		if (value != null)
			result = Double.valueOf(value).doubleValue();

		return result;
	}

	public static double getAreaHeight() {
		double result = 0;
		String value = (String) projPrefs.get(AREA_HEIGHT);
		if (value != null)
			result = Double.valueOf(value).doubleValue();

		return result;
	}

	public static int getResolutionWidth() {
		int result = 0;
		String value = (String) projPrefs.get(RES_WIDTH);
		if (value != null)
			result = Integer.valueOf(value).intValue();

		return result;
	}

	public static int getResolutionHeight() {
		int result = 0;
		String value = (String) projPrefs.get(RES_HEIGHT);
		if (value != null)
			result = Integer.valueOf(value).intValue();

		return result;
	}

	public static void setResolution(int width, int height) {
		projPrefs.put(RES_WIDTH, String.valueOf(width));
		projPrefs.put(RES_HEIGHT, String.valueOf(height));
	}

	public static void setArea(double width, double height) {
		projPrefs.put(AREA_WIDTH, String.valueOf(width));
		projPrefs.put(AREA_HEIGHT, String.valueOf(height));
	}

	public static void setDisplay(int screenKey, GraphicsDevice device) {
		if (device != null) {
			Map displayMap = getDisplayScreens();
			// getDisplayScreens returns a new map when none is stored, so the map is put back
			// below to make sure the entry is kept.
			displayMap.put(new Integer(screenKey), getDeviceKey(device));

			projPrefs.put(DISPLAY_SCREENS, displayMap);
		}
	}

	public static GraphicsDevice getDisplay(int screenKey) {
		Map displayMap = (Map) projPrefs.get(DISPLAY_SCREENS);

		// With no stored map, the default screen is returned directly. With a map but no entry for
		// screenKey, getDevice receives null and also returns the default screen.
		return displayMap != null ? getDevice((String) displayMap
				.get(new Integer(screenKey))) : GraphicsEnvironment
				.getLocalGraphicsEnvironment().getDefaultScreenDevice();
	}

	public static Map getDisplayScreens() {
		Map result = (Map) projPrefs.get(DISPLAY_SCREENS);
		return result == null ? new HashMap() : result;
	}

	private static GraphicsDevice getDevice(String deviceKey) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// The default screen is also the fallback when no attached device produces the stored key,
		// for example after a monitor is unplugged.
		GraphicsDevice result = ge.getDefaultScreenDevice();

		if (deviceKey != null) {
			GraphicsDevice devices[] = ge.getScreenDevices();
			for (int i = 0; i < devices.length; i++) {
				if (deviceKey.equals(getDeviceKey(devices[i]))) {
					result = devices[i];
					break;
				}
			}
		}

		return result;
	}

	// Builds an identifying key from the device's mode and configuration
	// counts plus position-weighted sums of its display mode properties.
	private static String getDeviceKey(GraphicsDevice device) {
		String result = "";

		if (device != null) {
			GraphicsConfiguration[] graphicsConfigs = device
					.getConfigurations();
			DisplayMode[] displayModes = device.getDisplayModes();

			// Example: a device with one 1920x1080 mode at 32 bits and 60 Hz and one configuration
			// gives "1,1:1920-1080-32-60". Each mode's values are multiplied by 2^i, so a second
			// mode's width counts twice.
			result += displayModes.length + ",";
			result += graphicsConfigs.length + ":";

			BigDecimal width = new BigDecimal(0);
			BigDecimal height = new BigDecimal(0);
			BigDecimal bitDepth = new BigDecimal(0);
			BigDecimal refreshRate = new BigDecimal(0);

			for (int i = 0; i < displayModes.length; i++) {
				DisplayMode dm = displayModes[i];
				double power = Math.pow(2, i);

				// The products are exact whole-number doubles, so BigDecimal prints them without a
				// fractional part.
				width = width.add(new BigDecimal(dm.getWidth() * power));
				height = height.add(new BigDecimal(dm.getHeight() * power));
				bitDepth = bitDepth.add(new BigDecimal(dm.getBitDepth()
						* power));
				refreshRate = refreshRate.add(new BigDecimal(dm
						.getRefreshRate()
						* power));
			}

			result += width + "-";
			result += height + "-";
			result += bitDepth + "-";
			result += refreshRate;
		}

		return result;
	}

	public static void savePreferences() {
		try {
			Document doc = toXml();
			File f = getPrefsFile();

			// The whole document overwrites the file, so every setting is written, including
			// defaults for keys never set. Any failure, including a null file from getPrefsFile,
			// is printed rather than thrown.
			OutputStream fout = new FileOutputStream(f);
			try {
				XmlQuickFix.saveDocument(doc, fout);
				fout.flush();
			} finally {
				// Closing in finally releases the stream even if saving the document throws.
				fout.close();
			}
		} catch (Exception excep) {
			excep.printStackTrace();
		}
	}

	public static Document toXml() throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();
		Element root = doc.createElement(PROJ_PREFERENCES_TAG);

		// Values are read through the getters rather than from the raw map, so defaults are
		// written for absent keys and cleared files become null arguments.
		root.appendChild(XmlUtils.createNode(doc, INSTALL_PATH,
				getInstallPath()));
		root.appendChild(XmlUtils.createNode(doc, PRICE_LIST,
				getPriceListFile()));

		root.appendChild(XmlUtils.createNode(doc, IS_LAB_SET,
				String.valueOf(isLabSet())));
		root.appendChild(XmlUtils.createNode(doc, NEW_PROJECT_LAB, getLabFile()));

		root
				.appendChild(XmlUtils.createNode(doc, AREA_WIDTH,
						String.valueOf(getAreaWidth())));
		root.appendChild(XmlUtils.createNode(doc, AREA_HEIGHT,
				String.valueOf(getAreaHeight())));
		root.appendChild(XmlUtils.createNode(doc, RES_WIDTH,
				String.valueOf(getResolutionWidth())));
		root.appendChild(XmlUtils.createNode(doc, RES_HEIGHT,
				String.valueOf(getResolutionHeight())));
		root.appendChild(XmlUtils.createNode(doc, SLIDE_SHOW_FIT_IMAGE,
				String.valueOf(getSlideShowFitImage())));
		root.appendChild(XmlUtils.createNode(doc, SLIDE_SHOW_FADE,
				String.valueOf(getSlideShowFade())));

		// The display-screens element is always appended, even when no screen has been assigned,
		// so loadPrefs always finds a section to read.
		Element displayScreens = doc.createElement(DISPLAY_SCREENS);
		Map displayMap = getDisplayScreens();
		Iterator iter = displayMap.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();

			Integer id = (Integer) entry.getKey();
			String deviceKey = (String) entry.getValue();

			Element displayElement = doc.createElement(DISPLAY);

			displayElement.appendChild(XmlUtils.createNode(doc, DISPLAY_ID, id));
			displayElement.appendChild(XmlUtils.createNode(doc, DEVICE_KEY,
					deviceKey));

			displayScreens.appendChild(displayElement);
		}

		root.appendChild(displayScreens);

		// The root is the document's only child, which loadPrefs reads back with getFirstChild.
		doc.appendChild(root);

		return doc;
	}

}
