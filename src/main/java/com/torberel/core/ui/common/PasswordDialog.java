/*
 * Modal login dialog driven by a PasswordModel. It shows a user-name row and a password row only
 * when the model requires them, and OK or Enter in either field sends both fields' text to
 * attemptLogin. A successful login disposes the dialog, while a failure shows an error message and
 * leaves it open for another try. Cancel logs the model out and disposes the dialog.
 */
package com.torberel.core.ui.common;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class PasswordDialog extends JDialog
{
	private PasswordModel model = null;

	/**
	 * Constructor with Dialog as parent
	 */
	public PasswordDialog(Dialog parent, String dialogTitle, PasswordModel model)
	{
		super(parent, dialogTitle, true);
		init(parent, model);
	}

	/**
	 * Constructor with Frame as parent
	 */
	public PasswordDialog(Frame parent, String dialogTitle, PasswordModel model)
	{
		super(parent, dialogTitle, true);
		init(parent, model);
	}

	private void init(Window parent, PasswordModel model)
	{
		this.model = model;

		buildDisplay();

		// Packing first gives the dialog its final size, so setLocationRelativeTo centres that
		// size over the parent.
		pack();
		setLocationRelativeTo(parent);
		setResizable(false);
	}

	private void buildDisplay()
	{
		final double f = TableLayoutConstants.FILL;
		final double p = TableLayoutConstants.PREFERRED;
		// The first array is columns and the second rows: 5-pixel gaps around a preferred-size
		// caption column and field column, with rows for the name, the password and the buttons.
		double[][] size =
			{
					{5.0, p, 5.0, p, 5.0},
					{5.0, p, 5.0, p, 5.0, p, 5.0}
			};

		JPanel mainPanel = new JPanel(new TableLayout(size));
		// Both fields are always created and read, even when not added; an unrequired field gives
		// empty text, which the model ignores because its stored value is null.
		final JTextField userNameField = new JTextField(20);
		final JPasswordField passwordField = new JPasswordField(20);

		// add widgets for the name and password, if they are needed
		if (model.isUserNameRequired())
		{
			mainPanel.add(new JLabel("User Name:", SwingConstants.RIGHT), "1,1");
			mainPanel.add(userNameField, "3,1");
		}
		if (model.isPasswordRequired())
		{
			mainPanel.add(new JLabel("Password:", SwingConstants.RIGHT), "1,3");
			mainPanel.add(passwordField, "3,3");
		}
		ActionListener actionCheckPassword = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				attemptLogin(userNameField.getText(), new String(passwordField.getPassword()));
			}
		};
		KeyListener keyCheckPassword = new PasswordKeyListener(this, userNameField, passwordField);
		userNameField.addKeyListener(keyCheckPassword);
		passwordField.addKeyListener(keyCheckPassword);

		// add the buttons
		double[][] buttonPanelSize =
			{
					{f, p, 5.0, p},
					{f}
			};
		JPanel buttonPanel = new JPanel(new TableLayout(buttonPanelSize));

		// a Cancel button logs out and disposes of the dialogue
		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						model.logout();
						dispose();
					}
				});
		buttonPanel.add(cancelButton, "1,0");

		// an OK button attempts to login, and disposes of dialogue if successful
		final JButton okButton = new JButton("OK");
		okButton.addActionListener(actionCheckPassword);
		buttonPanel.add(okButton, "3,0");

		// add the button panel to the bottom of the dialog
		mainPanel.add(buttonPanel, "1,5,3,5");

		getContentPane().add(mainPanel);
	}

	/**
	 * Package-private so PasswordKeyListener can call it; disposing only on success keeps the
	 * modal dialog up until the model reports a login.
	 */
	final void attemptLogin(String userName, String password)
	{
		model.login(userName, new String(password));
		if (model.isLoggedIn())
		{
			dispose();
		}
		else
		{
			JOptionPane.showMessageDialog(this, "<html>The login information you have entered is " +
					"incorrect.<br>Please try again.", "Invalid Login", JOptionPane.ERROR_MESSAGE);
		}
	}
}
