package com.torberel.client.album.flush.prefs;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * A panel registers its inputs under XML tags so the controller can map each event back to a
 * preference key.
 */
public abstract class PrefsPanel extends JPanel implements PrefsModelListener {

	/**
	 * Document property the controller reads back to find which preference a text edit belongs to.
	 */
	public static final String DOCUMENT_PROPERY_KEY = "XMLKey";

	public PrefsPanel(PrefsModel model) {
		this.model = model;
		// getPanelString is called before the subclass constructor body runs, so it must not
		// depend on subclass fields.
		setBorder(new TitledBorder(new EtchedBorder(), getPanelString()));

		registeredButtons = new ArrayList();
		registeredDocuments = new ArrayList();
		registeredComboBoxes = new ArrayList();
	}

	/**
	 * Registers a button contained in this panel to the given XML tag.
	 * 
	 * @param button
	 *            the button to register
	 * @param compID
	 *            the XML tag to associate the button to
	 */
	protected void registerButton(AbstractButton button, String compID) {
		// The action command doubles as the preference key. RulerPrefsController also parses a
		// ",value" suffix after the InchesSelected key.
		button.setActionCommand(compID);
		registeredButtons.add(button);
	}

	/**
	 * Registers a document contained in this panel to the given XML tag.
	 * 
	 * @param document
	 *            the document to register
	 * @param compID
	 *            the XML tag to associate the document to
	 */
	protected void registerDocument(Document document, String compID) {
		document.putProperty(DOCUMENT_PROPERY_KEY, compID);
		registeredDocuments.add(document);
	}

	/**
	 * Registers a combo box contained in this panel to the given XML tag.
	 * 
	 * @param comboBox
	 *            the combo box to register
	 * @param compID
	 *            the XML tag to associate the combo box to
	 */
	protected void registerComboBox(JComboBox comboBox, String compID) {
		// The tag travels in the component name.
		comboBox.setName(compID);
		registeredComboBoxes.add(comboBox);
	}

	/**
	 * Adds the given ActionListener to the registered list of buttons for this
	 * panel.
	 * 
	 * @param listener
	 *            the ActionListener to add.
	 */
	public void addButtonListener(ActionListener listener) {
		// Only components registered before this call receive the listener; later registrations
		// get none.
		Iterator iter = registeredButtons.iterator();
		while (iter.hasNext()) {
			AbstractButton button = (AbstractButton) iter.next();
			button.addActionListener(listener);
		}
	}

	/**
	 * Adds the given DocumentListener to the registered list of documents for
	 * this panel.
	 * 
	 * @param listener
	 *            the DocumentListener to add.
	 */
	public void addDocumentListener(DocumentListener listener) {
		Iterator iter = registeredDocuments.iterator();
		while (iter.hasNext()) {
			Document document = (Document) iter.next();
			document.addDocumentListener(listener);
		}
	}

	public void addComboBoxListener(ItemListener listener) {
		Iterator iter = registeredComboBoxes.iterator();
		while (iter.hasNext()) {
			JComboBox comboBox = (JComboBox) iter.next();
			comboBox.addItemListener(listener);
		}
	}

	/**
	 * The model associated with this view.
	 * 
	 * @return the model associated with this view.
	 */
	protected PrefsModel getModel() {
		return model;
	}

	/**
	 * Updates the view panel to reflect the current preference model.
	 */
	public abstract void update();

	/**
	 * Called when a preference is modified. Can be overridden to update fields
	 * not directly connected to the model.
	 */
	public void preferenceChanged(String prefKey, Object newValue) {
	}

	public abstract String toString();

	public abstract String getPanelString();

	private Collection registeredButtons = null;
	private Collection registeredDocuments = null;
	private Collection registeredComboBoxes = null;
	private PrefsModel model = null;
}
