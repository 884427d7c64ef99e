/*
 * Registers a Ctrl+Shift+L shortcut on the preferences dialog that opens a lab-only password
 * dialog. When the shared PasswordModel's login state changes, it asks the preferences to refresh
 * their menu.
 */
package com.torberel.client.album.flush.prefs;

import com.torberel.core.ui.common.PasswordDialog;
import com.torberel.core.ui.common.PasswordModel;
import com.torberel.utils.GlobalHotkeyManager;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

public class LabLogin {

	private final static String LAB_PASSWORD = "LAB_PASSWORD_PLACEHOLDER";

	DesignerPreferences designerPrefs = null;
	PasswordModel passwordModel = null;

	/**
	 * The shortcut is registered during construction, so prefs.getDialog() must already return the
	 * window.
	 */
	public LabLogin(DesignerPreferences prefs) {
		designerPrefs = prefs;
		passwordModel = new PasswordModel(LAB_PASSWORD);
		setupKeyListeners(prefs.getDialog());
	}

	public void setupKeyListeners(Window parent) {
		final Window w = parent;

		AbstractAction checkLogin = new AbstractAction() {

			/* (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent event) {
				// The shortcut acts only while that window is active.
				if (w.isActive()) {
					// The login state is captured before showLoginWindow runs and compared with
					// the state after it returns.
					boolean lastState = passwordModel.isLoggedIn();

					showLoginWindow();
					
					// Refresh the menu in designer preferences if the login state has changed
					if (lastState != passwordModel.isLoggedIn()) {
						designerPrefs.refreshMenu();
					}
				}
			}
		};

		InputMap iMap = GlobalHotkeyManager.getInstance().getInputMap(w);
		// The two masks are separate bits, so adding them combines the modifiers just as OR would.
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK + InputEvent.SHIFT_MASK), "CHECK_LOGIN");
		ActionMap aMap = GlobalHotkeyManager.getInstance().getActionMap(w);
		aMap.put("CHECK_LOGIN", checkLogin);
	}

	final void showLoginWindow() {
		PasswordDialog dialog = new PasswordDialog(designerPrefs.getDialog(), "Lab-Only Login", passwordModel);
		dialog.setVisible(true);
	}

	/**
	 * Returns the same model the dialog updates.
	 */
	public PasswordModel getModel() {
		return passwordModel;
	}

}
