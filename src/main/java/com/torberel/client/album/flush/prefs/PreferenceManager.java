/*
 * Keeps a list of PrefsControllers and passes each operation to them in registration order:
 * creating and dropping views, loading from and appending to XML, and restoring defaults. Single
 * values are reached by category, which is matched against each model's root tag. Panels are
 * collected only from controllers created with a view.
 */
package com.torberel.client.album.flush.prefs;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PreferenceManager {

	public PreferenceManager() {
		prefControllers = new ArrayList<PrefsController>();
	}

	public void addPreferenceSet(PrefsController controller) {
		prefControllers.add(controller);
	}

	public void removePreferenceSet(PrefsController controller) {
		prefControllers.remove(controller);
	}

	/**
	 * Linear search where the first controller whose model's root tag equals the category wins, so
	 * later controllers with the same tag are unreachable here; returns null when none matches.
	 */
	private PrefsModel getModelForCategory(String category) {
		PrefsModel result = null;
		Iterator<PrefsController> i = prefControllers.iterator();
		while (i.hasNext()) {
			PrefsController controller = i.next();
			PrefsModel model = controller.getModel();
			if (model.getRootTag().equals(category)) {
				result = model;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns null both for an unknown category and for a key the model holds no value for.
	 */
	public Object getPreference(String category, String key) {
		Object result = null;
		PrefsModel model = getModelForCategory(category);
		if (model != null) {
			result = model.getPreference(key);
		}

		return result;
	}

	/**
	 * An unknown category is ignored silently.
	 */
	public void setPreference(String category, String key, Object value) {
		PrefsModel model = getModelForCategory(category);
		if (model != null) {
			model.setPreference(key, value);
		}
	}

	public void loadViews(Window parentWindow) {
		Iterator<PrefsController> iter = prefControllers.iterator();
		while (iter.hasNext()) {
			PrefsController manager = iter.next();
			manager.loadView(parentWindow);
		}
	}

	public void dropViews() {
		Iterator<PrefsController> iter = prefControllers.iterator();
		while (iter.hasNext()) {
			PrefsController manager = iter.next();
			manager.dropView();
		}
	}

	/**
	 * Loads the preferences controlled by this PreferenceManager from the
	 * parameter XML structure.
	 * 
	 * @param parentElem
	 *            an XML Element for the parent of the preferences to load.
	 */
	public void loadFromXML(Element parentElem) {
		Iterator<PrefsController> iter = prefControllers.iterator();
		while (iter.hasNext()) {
			PrefsController manager = iter.next();
			manager.load(parentElem);
		}
	}

	/**
	 * Returns a list of PrefsPanels for each set of preferences controlled by
	 * this PreferenceManager.
	 * 
	 * @return a List of PrefsPanels
	 */
	public List getPreferencePanels() {
		// Call after loadViews: getView stays null until then, so calling earlier adds null
		// entries for controllers that have views.
		List prefPanels = new ArrayList();
		Iterator<PrefsController> iter = prefControllers.iterator();
		while (iter.hasNext()) {
			PrefsController manager = iter.next();
			if (manager.hasView()) {
				prefPanels.add(manager.getView());
			}
		}
		return prefPanels;
	}

	/**
	 * Restores the defaults on all preferences controlled by this
	 * PreferenceManager.
	 */
	public void restoreDefaults() {
		Iterator<PrefsController> iter = prefControllers.iterator();
		while (iter.hasNext()) {
			PrefsController manager = iter.next();
			// Each model writes every default back through setPreference, so listeners hear about
			// values that actually change.
			manager.getModel().restoreDefaults();
		}
	}

	public void appendToXML(Document document, Element parentElem) {
		Iterator<PrefsController> iter = prefControllers.iterator();
		while (iter.hasNext()) {
			PrefsController manager = iter.next();
			// Each model appends its own child element, named by its root tag, under parentElem.
			manager.save(document, parentElem);
		}

	}

	private List<PrefsController> prefControllers = null;

}
