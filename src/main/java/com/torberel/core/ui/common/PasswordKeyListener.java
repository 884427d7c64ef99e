/*
 * Lets Enter in either field submit the login as the OK button does: both fields are read at the
 * key press and passed to the dialog's attemptLogin.
 */
package com.torberel.core.ui.common;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

class PasswordKeyListener extends KeyAdapter
{
	final PasswordDialog dialog;
	private final JTextField userNameField;
	private final JPasswordField passwordField;

	PasswordKeyListener(PasswordDialog dialog, JTextField userNameField, JPasswordField passwordField)
	{
		this.dialog = dialog;
		this.userNameField = userNameField;
		this.passwordField = passwordField;
	}

	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			dialog.attemptLogin(userNameField.getText(), new String(passwordField.getPassword()));
	}
}
