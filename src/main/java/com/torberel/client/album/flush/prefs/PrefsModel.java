/*
 * Base class for one preference category. It keeps current values and defaults in two sorted maps
 * keyed by tag, and it marks itself dirty and notifies listeners when a value changes. Subclasses
 * seed defaults in setupDefaults, which the constructor calls. They read their tags in handleLoad
 * through loadElement, which parses the text with the target type's static valueOf and falls back
 * to the default. save writes one child per current value under an element named by getRootTag,
 * and both load and save clear the dirty flag.
 */
package com.torberel.client.album.flush.prefs;

import com.torberel.utils.XmlUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class PrefsModel {

	public PrefsModel() {
		prefsMap = new TreeMap();
		defaultsMap = new TreeMap();
		prefsListeners = new ArrayList();

		// This runs subclass code before the subclass constructor body and field initializers, so
		// setupDefaults may rely only on the maps created just above.
		setupDefaults();
	}

	public void addModelListener(PrefsModelListener listener) {
		prefsListeners.add(listener);
	}

	public void removeModelListener(PrefsModelListener listener) {
		prefsListeners.remove(listener);
	}

	private void notifyPreferenceChanged(String prefKey, Object newValue) {
		Iterator iter = prefsListeners.iterator();
		while (iter.hasNext()) {
			PrefsModelListener listener = (PrefsModelListener) iter.next();
			listener.preferenceChanged(prefKey, newValue);
		}
	}

	public abstract String getRootTag();

	public final void restoreDefaults() {
		// Defaults pass through setPreference, so keys without a default keep their current value.
		Iterator iter = defaultsMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			setPreference((String) entry.getKey(), entry.getValue());
		}
	}

	protected abstract void setupDefaults();

	protected final void setDefault(String tag, Object value) {
		defaultsMap.put(tag, value);
	}

	public final void load(Element root) {
		// Clearing the flag afterwards undoes the dirty marks that setPreference makes as
		// handleLoad stores each value.
		handleLoad(root);
		markDirty(false);
	}

	protected abstract void handleLoad(Element root);

	protected final Object loadElement(Element root, String tag, Class type) {
		Object resultObj = null;

		String nodeValue = XmlUtils.getNodeValue(root, tag);
		// Null or empty text skips parsing and goes straight to the default.
		if (nodeValue != null && !nodeValue.equals("")) {
			try {
				Method method;

				Class[] args = new Class[1];
				if (stringClass == null) {
					try {
						stringClass = Class.forName("java.lang.String");
					} catch (java.lang.ClassNotFoundException e) {
						throw new java.lang.NoClassDefFoundError(e.getMessage());
					}
				}

				// String.valueOf takes an Object, while Boolean, Integer and Double offer
				// valueOf(String), so the parameter type depends on the target. For example, type
				// Integer with text "250" calls Integer.valueOf("250") and yields 250.
				if (type == stringClass) {
					if (objectClass == null) {
						try {
							objectClass = Class.forName("java.lang.Object");
						} catch (java.lang.ClassNotFoundException e) {
							throw new java.lang.NoClassDefFoundError(e
									.getMessage());
						}
					}
					args[0] = objectClass;
				} else {
					if (stringClass == null) {
						try {
							stringClass = Class.forName("java.lang.String");
						} catch (java.lang.ClassNotFoundException e) {
							throw new java.lang.NoClassDefFoundError(e
									.getMessage());
						}
					}
					args[0] = stringClass;
				}

				method = type.getMethod("valueOf", args);

				String[] params = new String[1];
				params[0] = nodeValue;

				// valueOf is static, so the receiver is null. A parse error such as
				// Integer.valueOf("abc") arrives as an InvocationTargetException, is printed, and
				// leaves the result null.
				resultObj = method.invoke(null, params);

			} catch (java.lang.IllegalArgumentException e) {
				e.printStackTrace();
			} catch (java.lang.IllegalAccessException e) {
				e.printStackTrace();
			} catch (java.lang.reflect.InvocationTargetException e) {
				e.printStackTrace();
			} catch (java.lang.SecurityException e) {
				e.printStackTrace();
			} catch (java.lang.NoSuchMethodException e) {
				e.printStackTrace();
			}
		}

		if (resultObj == null) {
			// Missing, empty and unparsable text all end with the default, or with null when the
			// tag has no default.
			resultObj = defaultsMap.get(tag);
		}

		return resultObj;
	}

	protected final Object loadElement(Element root, String tag,
			Class clazz, boolean putInMap) {
		Object resultObj = loadElement(root, tag, clazz);
		if (putInMap) {
			setPreference(tag, resultObj);
		}

		return resultObj;
	}

	public final void save(Document doc, Element root) {
		Element element = doc.createElement(getRootTag());

		Set entrySet = prefsMap.entrySet();
		Iterator mapIter = entrySet.iterator();
		while (mapIter.hasNext()) {
			Map.Entry entry = (Map.Entry) mapIter.next();
			// Keys become element names and XmlUtils turns each value into a node; the TreeMap
			// keeps the children in key order.
			element.appendChild(XmlUtils.createNode(doc, String.valueOf(entry
					.getKey()), entry.getValue()));
		}

		root.appendChild(element);
		markDirty(false);

	}

	public final boolean containsPreference(String key) {
		return prefsMap.containsKey(key);
	}

	public final Object getPreference(String key) {
		return prefsMap.get(key);
	}

	public final void setPreference(String key, Object value) {
		Object oldValue = prefsMap.put(key, value);
		// Uses equals against the old value, so storing an equal value neither dirties the model
		// nor notifies listeners; the value must not be null, because it is dereferenced here.
		if (!value.equals(oldValue)) {
			markDirty(true);
			notifyPreferenceChanged(key, value);
		}
	}

	protected Map getPrefsMap() {
		return prefsMap;
	}

	protected void markDirty(boolean bIsDirty) {
		isDirty = bIsDirty;
	}

	public boolean isDirty() {
		return isDirty;
	}

	private Map prefsMap = null;
	private Map defaultsMap = null;

	private boolean isDirty = false;

	private Collection prefsListeners = null;

	static Class stringClass;

	static Class objectClass;

}
