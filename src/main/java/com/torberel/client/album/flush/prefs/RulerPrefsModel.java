/*
 * Ruler and guide preferences stored under a RulerPrefs element. There are switches for the ruler,
 * layer and custom guides, snap to grid, default guides and canvas bounds, plus the units choice,
 * a guide value and a snap grid size. Every tag that handleLoad reads has a default in
 * setupDefaults, so the value map is filled even from an empty or partial element. Each tag is
 * parsed as the type of its default.
 */
package com.torberel.client.album.flush.prefs;

import org.w3c.dom.Element;

public class RulerPrefsModel extends PrefsModel {

	public static final String RULER_PREFS = "RulerPrefs";
	public static final String SHOW_RULER = "Ruler";
	public static final String SHOW_LAYER_GL = "LayerGuides";
	public static final String SHOW_CUSTOM_GL = "CustomGuides";
	public static final String ENABLE_SNAP_TO_GRID = "SnapToGrid";
	public static final String ENABLE_DEFAULT_GL = "DefaultGuides";
	/**
	 * Also starts the action commands of the units radio buttons, which RulerPrefsController
	 * splits at the comma.
	 */
	public static final String INCHES_SELECTED = "InchesSelected";
	/**
	 * RulerPrefsController divides typed guide values by 100 when the units flag is false.
	 */
	public static final String DEFAULT_GL_VALUE = "Value";
	public static final String SNAP_TO_GRID_DEFAULT_VALUE = "SnapToGridDefaultValue";
	public static final String LIMIT_CANVAS_BOUNDS = "limit-bounds";
	public static final String UNIT_OF_MEASURE_INCHES = "unit-of-measure";

	public String getRootTag() {
		return RULER_PREFS;
	}

	public void setupDefaults() {
		setDefault(SHOW_RULER, new Boolean(true));
		setDefault(SHOW_LAYER_GL, new Boolean(true));
		setDefault(SHOW_CUSTOM_GL, new Boolean(true));
		setDefault(ENABLE_SNAP_TO_GRID, new Boolean(true));
		setDefault(ENABLE_DEFAULT_GL, new Boolean(false));
		setDefault(INCHES_SELECTED, new Boolean(true));
		// A guide value of 0.0 and a grid size of 10 are used whenever the XML lacks those tags or
		// holds unreadable text in them.
		setDefault(DEFAULT_GL_VALUE, new Double(0.0));
		setDefault(SNAP_TO_GRID_DEFAULT_VALUE, new Integer(10));
		setDefault(LIMIT_CANVAS_BOUNDS, new Boolean(true));
	}

	protected void handleLoad(Element root) {
		Element elem;
		// Only the first RulerPrefs element anywhere below root is read, since
		// getElementsByTagName searches all descendants and not only children.
		elem = (Element) root.getElementsByTagName(RULER_PREFS).item(0);

		// Each Class lookup sits behind a null check, so the static cache is filled once and later
		// loads skip Class.forName.
		if (booleanClass == null) {
			try {
				booleanClass = Class.forName("java.lang.Boolean");
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
		}
		loadElement(elem, SHOW_RULER, booleanClass, true);

		if (booleanClass == null) {
			try {
				booleanClass = Class.forName("java.lang.Boolean");
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
		}
		loadElement(elem, SHOW_LAYER_GL, booleanClass, true);

		if (booleanClass == null) {
			try {
				booleanClass = Class.forName("java.lang.Boolean");
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
		}
		loadElement(elem, SHOW_CUSTOM_GL, booleanClass, true);

		if (booleanClass == null) {
			try {
				booleanClass = Class.forName("java.lang.Boolean");
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
		}
		loadElement(elem, ENABLE_SNAP_TO_GRID, booleanClass, true);

		if (booleanClass == null) {
			try {
				booleanClass = Class.forName("java.lang.Boolean");
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
		}
		loadElement(elem, ENABLE_DEFAULT_GL, booleanClass, true);

		if (booleanClass == null) {
			try {
				booleanClass = Class.forName("java.lang.Boolean");
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
		}
		loadElement(elem, INCHES_SELECTED, booleanClass, true);

		if (doubleClass == null) {
			try {
				doubleClass = Class.forName("java.lang.Double");
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
		}
		// Parsed with Double.valueOf, so "2.5" loads as 2.5 and text like "abc" falls back to 0.0.
		loadElement(elem, DEFAULT_GL_VALUE, doubleClass, true);

		if (integerClass == null) {
			try {
				integerClass = Class.forName("java.lang.Integer");
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
		}
		// Integer.valueOf rejects decimals, so "10.5" falls back to the default of 10.
		loadElement(elem, SNAP_TO_GRID_DEFAULT_VALUE, integerClass, true);

		if (booleanClass == null) {
			try {
				booleanClass = Class.forName("java.lang.Boolean");
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
		}
		// save writes this hyphenated tag unchanged as an XML element name.
		loadElement(elem, LIMIT_CANVAS_BOUNDS, booleanClass, true);
	}

	/**
	 * Lazily filled class caches shared by all instances; for these types loadElement calls
	 * valueOf(String).
	 */
	static Class booleanClass;
	static Class doubleClass;
	static Class integerClass;

}
