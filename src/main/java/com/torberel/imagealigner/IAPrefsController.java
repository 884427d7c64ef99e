/*
 * Preferences controller for the image aligner that supplies an IAPrefsModel and otherwise does
 * nothing: it builds no view, reports itself compatible everywhere and ignores every action,
 * document and item event.
 */
package com.torberel.imagealigner;

import com.torberel.client.album.flush.prefs.PrefsController;
import com.torberel.client.album.flush.prefs.PrefsModel;
import com.torberel.client.album.flush.prefs.PrefsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.event.DocumentEvent;

public class IAPrefsController extends PrefsController{

	public IAPrefsController(){
		super(false);
	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.client.album.flush.prefs.PrefsController#initModel()
	 */
	@Override
	protected PrefsModel initModel() {
		// The model loads the initial, threshold and cancel warning flags, each with a default of
		// true.
		return new IAPrefsModel();
	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.client.album.flush.prefs.PrefsController#initView(com.torberel.client.album.flush.prefs.PrefsModel)
	 */
	@Override
	protected PrefsPanel initView(PrefsModel model) {
		// No preferences panel is built for the aligner; the view is null.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.client.album.flush.prefs.PrefsController#isCompatible(boolean, boolean, boolean, boolean, boolean)
	 */
	@Override
	public boolean isCompatible(boolean mac, boolean prod, boolean proj,
			boolean loggedIn, boolean premierLab) {
		// Returns true for every combination of the five flags, whatever the platform or login
		// state.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.client.album.flush.prefs.PrefsController#handleActionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	protected void handleActionPerformed(ActionEvent event) {

	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.client.album.flush.prefs.PrefsController#handleDocumentChanged(javax.swing.event.DocumentEvent)
	 */
	@Override
	protected void handleDocumentChanged(DocumentEvent event) {

	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.client.album.flush.prefs.PrefsController#handleItemStateChange(java.awt.event.ItemEvent)
	 */
	@Override
	protected void handleItemStateChange(ItemEvent event) {

	}


}
