package com.torberel.client.album.flush.prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class PhotoshopPrefsController extends PrefsController {
	
	protected PrefsModel initModel() {
		return new PhotoshopPrefsModel();
	}

	protected PrefsPanel initView(PrefsModel model) {
		return new PhotoshopPrefsPanel(model);
	}

	/* (non-Javadoc)
	 * @see com.torberel.client.album.flush.prefs.PrefsController#isCompatible(boolean, boolean, boolean, boolean, boolean)
	 */
	public boolean isCompatible(boolean isMac, boolean isProductionStudio, boolean isProjectionStudio, boolean isLabLoggedIn, boolean isPremierLab) {
		// These preferences are offered only in production studio mode.
		return isProductionStudio;
	}

	public void handleActionPerformed(ActionEvent event) {
		
	}

	/* (non-Javadoc)
	 * @see com.torberel.client.album.flush.prefs.PrefsController#handleDocumentChanged(javax.swing.event.DocumentEvent)
	 */
	protected void handleDocumentChanged(DocumentEvent event) {
		Document doc = event.getDocument();
		try {
			// The whole document is re-read on every change event. The text is parsed as a
			// decimal number, so "072" is stored as 72.
			String text = doc.getText(0, doc.getLength());
			getModel().setPreference("DefaultDPI", Integer.valueOf(text));
		} catch (BadLocationException e) {
			System.err.println("Attempting to access invalid location in document");
			e.printStackTrace();
		} catch (NumberFormatException e) {
			System.err.println("Bad number entered for snap to grid tolerance in Designer Preferences");
		}	
	}

	/* (non-Javadoc)
	 * @see com.torberel.client.album.flush.prefs.PrefsController#handleItemStateChange(java.awt.event.ItemEvent)
	 */
	protected void handleItemStateChange(ItemEvent event) {
		
	}

}
