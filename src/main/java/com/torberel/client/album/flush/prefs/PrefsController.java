package com.torberel.client.album.flush.prefs;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class PrefsController implements ViewManager, ActionListener,
		DocumentListener, ItemListener {

	/**
	 * Constructor global to all subclasses will set up the model. Subclass
	 * initialization code should also be implemented in the derived
	 * constructor.
	 */
	public PrefsController() {
		this(true);
	}

	/**
	 * initModel runs here, before any subclass constructor body, so it must not depend on subclass
	 * fields.
	 */
	public PrefsController(boolean hasView) {
		this.hasView = hasView;
		this.model = initModel();
	}

	/**
	 * Creates the view associated with this Controller and registers this
	 * Controller as its listener.
	 */
	public void loadView(Window parentWindow) {
		if (hasView) {
			view = initView(model);
			// Listeners reach only the components the panel registered while it was being built.
			view.addButtonListener(this);
			view.addDocumentListener(this);
			view.addComboBoxListener(this);
			updateView();
		}
	}

	/**
	 * Drops the view associated with this Controller.
	 */
	public void dropView() {
		// getView returns null until the next loadView builds a new panel.
		view = null;
	}

	/**
	 * Loads all preferences controlled by this controller from the parameter
	 * root element.
	 */
	public void load(Element root) {
		model.load(root);
		// Refreshes the view after loading. It does nothing when no view is loaded.
		updateView();
	}

	public void save(Document doc, Element root) {
		model.save(doc, root);
	}

	/**
	 * Forwards updateView() to the view field if non-null
	 */
	public void updateView() {
		// inUpdate makes the listener callbacks ignore events raised while the view copies model
		// values into its fields. Without it, those writes would be fed back into the model as
		// edits.
		inUpdate = true;
		if (view != null) {
			view.update();
		}

		inUpdate = false;
	}

	/**
	 * Returns the view associated to the controller.
	 * 
	 * @return the view associated to the controller.
	 */
	public JPanel getView() {
		return view;
	}

	/**
	 * Returns the model controlled by the controller.
	 * 
	 * @return the model controlled by the controller.
	 */
	public PrefsModel getModel() {
		return model;
	}

	/**
	 * Must be overridden by subclasses. Must return non-null, as all methods in
	 * this class assume "model" is non-null.
	 * 
	 * @return a PrefsModel to be controlled by this controller
	 */
	protected abstract PrefsModel initModel();

	/**
	 * Must be overridden by subclasses. Must return non-null, as all methods in
	 * this class assume "view" is non-null.
	 * 
	 * @return a PrefsPanel to be controlled by this controller
	 */
	protected abstract PrefsPanel initView(PrefsModel model);

	public void actionPerformed(ActionEvent event) {
		// Forwarded only outside updateView, as are document and item events.
		if (!inUpdate) {
			handleActionPerformed(event);
		}
	}

	protected abstract void handleActionPerformed(ActionEvent event);

	public void changedUpdate(DocumentEvent event) {
		documentChanged(event);
	}

	public void insertUpdate(DocumentEvent event) {
		documentChanged(event);
	}

	public void removeUpdate(DocumentEvent event) {
		documentChanged(event);
	}

	private void documentChanged(DocumentEvent event) {
		if (!inUpdate) {
			handleDocumentChanged(event);
		}
	}

	protected abstract void handleDocumentChanged(DocumentEvent event);

	public void itemStateChanged(ItemEvent event) {
		if (!inUpdate) {
			handleItemStateChange(event);
		}
	}

	protected abstract void handleItemStateChange(ItemEvent event);

	public boolean hasView() {
		return hasView;
	}

	private PrefsPanel view = null;
	private PrefsModel model = null;
	protected boolean hasView = true;

	private boolean inUpdate = false;
}
