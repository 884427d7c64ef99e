/*
 * Holds the Photoshop export DPI preference. The constructor seeds a default of 250. handleLoad
 * reads DefaultDPI from the first PhotoshopPrefs element and falls back to 250 when the text is
 * empty or not an integer.
 */
package com.torberel.client.album.flush.prefs;

import org.w3c.dom.Element;

public class PhotoshopPrefsModel extends PrefsModel {

	public static final String PHOTOSHOP_PREFS = "PhotoshopPrefs";
	public static final String DEFAULT_DPI = "DefaultDPI";

	public PhotoshopPrefsModel() {
		super();
	}

	public String getRootTag() {
		return PHOTOSHOP_PREFS;
	}

	protected void setupDefaults() {
		setDefault(DEFAULT_DPI, new Integer(250));
	}

	protected void handleLoad(Element root) {
		Element elem;
		elem = (Element) root.getElementsByTagName(PHOTOSHOP_PREFS).item(0);

		// Resolves the Integer class once and caches it in the static field for later loads.
		if (integerClass == null) {
			try {
				integerClass = Class.forName("java.lang.Integer");
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
		}
		loadElement(elem, DEFAULT_DPI, integerClass, true);

	}

	static Class integerClass;

}
