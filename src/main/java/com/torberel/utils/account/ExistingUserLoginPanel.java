/*
 * Shows the existing-user login form and the modal dialogs for a forgotten username, a password
 * reset and a password change, and sends every button click and every Enter key to
 * actionPerformed, which dispatches by action command. The controller reads this panel's protected
 * text fields directly. It calls back into showConnectionError, showForgotPasswordDialog,
 * displayCCKeyWarning and close. A forgotten password runs from the link, through the key warning
 * and the reset dialog, to the change dialog opened with newPasswordWasGenerated set. That
 * dialog's submit goes to the controller's checkChangePasswordInput. Only one modal dialog is held
 * at a time, in jDialog.
 */
package com.torberel.utils.account;

import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.ui.HyperLinkButton;
import com.torberel.utils.SwingUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import layout.TableLayout;

public class ExistingUserLoginPanel extends JPanel implements ActionListener {

    /**
     * Owner for every dialog and message box. showChangePasswordDialog accepts a Frame or a Dialog
     * here, but showForgotPasswordDialog always casts it to Dialog.
     */
    protected Component parentComponent = null;
    /**
     * Holds whichever modal dialog was opened last; close() disposes that one, and the controller
     * also uses it as the parent of its validation messages.
     */
    protected JDialog jDialog = null;
    protected JTextField jtxtLoginEmailAddress = null;
    protected JPasswordField jtxtLoginPassword = null;
    protected JTextField jtxtForgotPasswordUsername = null;
    protected JTextField jtxtChangePWCurrentPassword = null;
    protected JTextField jtxtChangePWNewPassword1 = null;
    protected JTextField jtxtChangePWNewPassword2 = null;

    /**
     * Does all validation and server work for this panel; the panel itself only builds components
     * and routes commands.
     */
    private ExistingUserLoginController controller = null;

    /** The registration model, which holds the user's inputted data */
    private RegistrationDataModel model = null;

    /** Are we using this class only to change the password? */
    protected boolean onlyShowChangePassword = false;

/**
 * Builds the main display of this panel
 */
    public ExistingUserLoginPanel(Container parent, ExistingUserLoginController theModel, RegistrationDataModel model, boolean onlyShowChangePassword) {

		// Assigned before buildDisplay, because in change-password-only mode buildDisplay already
		// calls the controller and opens a dialog owned by parentComponent.
		parentComponent = parent;
		controller = theModel;

        this.model = model;

        this.onlyShowChangePassword = onlyShowChangePassword;

		buildDisplay();

    }

/**
 * buildDisplay
 */
    private void buildDisplay() {

        // In change-password-only mode the panel itself gets no components. The change dialog
        // opens straight from the constructor, and because it is modal the constructor returns
        // only once that dialog is closed.
        if(onlyShowChangePassword == false) {

    		// One preferred-width column; the rows are a 10-pixel gap, a 30-pixel title row and
    		// the login form.
    		double[][] containerSize = { { TableLayout.PREFERRED }, { 10, 30, TableLayout.PREFERRED } };

    		setLayout(new TableLayout(containerSize));

            // add the login panel
            JLabel jl = new JLabel("<html><font size=5><strong>Existing User Login", JLabel.CENTER);
            add(jl, "0,1");

            JPanel loginPanel = getLoginPanel();

            add(loginPanel, "0,2");

        }
        else {

            // show only the change password dialog
            if(controller.checkAndWarnAboutKeyProblem(this)) {

                // Runs only when the controller's key check finds no reset is needed or the user
                // does not pick Cancel, option 0, in the warning; otherwise nothing is shown.
                showChangePasswordDialog(false);

            }

        }

    }

    public JPanel getLoginPanel() {

		// Columns 0 and 3 are 10-pixel margins, column 1 holds the labels and column 2 fills the
		// remaining width with the fields; the fixed rows give the text fields a height of 22
		// pixels.
		double[][] size = { { 10,  TableLayout.PREFERRED, TableLayout.FILL, 10 } ,
							{ 10,  // row 0
							  TableLayout.PREFERRED, // row 1
							    10,  // row 2
							    22,  // row 3, username
							    6,   // row 4, padding
							    22,  // row 5, password
							    6,   // row 6, padding
							    TableLayout.PREFERRED, // row 7
							    3,   // row 8, padding
							    TableLayout.PREFERRED, // row 9
							    22,  // row 10
							    TableLayout.PREFERRED } }; // row 11

		JPanel pnl1 = new JPanel(new TableLayout(size));

        String msg = "<html><font size=3><strong>Note:</strong> Your username is the original email address<p>used to create your account.";
		JLabel jl = new JLabel(msg, JLabel.RIGHT);
		// Constraint "1,1,2,1" spans the note across columns 1 to 2 of row 1.
		pnl1.add(jl, "1,1,2,1");

		jl = new JLabel("<html><font size=4>Username: ", JLabel.RIGHT);
		pnl1.add(jl, "1,3");

		String uname = com.torberel.client.webalbum.WebAlbumPreferences.getUserName();
        // When the cached second new-password entry is not the empty string, the username comes
        // from the cached login address instead of the stored preference. This restores what was
        // typed after a password change attempt.
        if(("".equals(model.getCustomerData("ChangePWNewPassword2")) == false)) {

            uname = model.getCustomerData("LoginEmailAddress");

        }
		// A null username becomes an empty field rather than being passed to the text field.
		jtxtLoginEmailAddress = new JTextField(uname == null ? "" : uname);
		pnl1.add(jtxtLoginEmailAddress, "2,3");

		jl = new JLabel("<html><font size=4>Password: ", JLabel.RIGHT);
		pnl1.add(jl, "1,5");
		jtxtLoginPassword = new JPasswordField();
		jtxtLoginPassword.addActionListener(this);
		// Pressing Enter in the password field sends the same "loginuser" command as the Login
		// button.
		jtxtLoginPassword.setActionCommand("loginuser");
		pnl1.add(jtxtLoginPassword, "2,5");

		HyperLinkButton linkButton = new HyperLinkButton("Forgot your username?", null);
		linkButton.addActionListener(this);
		linkButton.setActionCommand("forgotusernamelinkpressed");
		pnl1.add(linkButton, "2,7");

		linkButton = new HyperLinkButton("Forgot your password?", null);
		linkButton.addActionListener(this);
		linkButton.setActionCommand("forgotpasswordlinkpressed");
		pnl1.add(linkButton, "2,9");

        // The two 0.5 columns share the leftover width equally, which centres the single button in
        // column 1.
        double[][] btnsize = { { 0.50, TableLayout.PREFERRED, 0.50 }, { TableLayout.PREFERRED } };
		JPanel btnPnl = new JPanel(new TableLayout(btnsize));
		JButton jbtn = new JButton("<html><font size=4>Login");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("loginuser");

		btnPnl.add(jbtn, "1,0");

		pnl1.add(btnPnl, "1,11,2,11");

        return pnl1;

    }

/**
 * showConnectionError
 *
 */
    protected void showConnectionError(String headerString, String error) {

        // The default text ends with the raw error string, for example an exception's toString
        // from the controller.
        String msg = new StringBuffer("<html>There was a problem connecting to the TorbeRel <p>server. Please wait a few seconds and try again. If<p>this problem persists please report the follow error <p>to TorbeRel:<p><p>").append(error).toString();
        // A non-null header replaces the whole default text, not just its opening, and the error
        // is appended directly after it.
        if(headerString != null) {
            // we are getting fancy with the message
	        msg = new StringBuffer(headerString).append(error).toString();
        }
        String[] options = { "Try Again", "Cancel and Close Program" };
	    int n = JOptionPane.showOptionDialog(this, msg, "Error", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);

        // Option 0, "Try Again", only dismisses the box. The second option, or closing the box,
        // returns a non-zero value and falls through to cancel, which fires the cancelled
        // "existing_user_login" event.
        if(n == JOptionPane.YES_OPTION) {
            return;
        }

        controller.cancel();

    }

/**
 * showForgotUsernameDialog, as a TorbeRel Support Ticket
 */
    protected void showForgotUsernameDialog() {

        // One column of as many rows as components are added, so the two texts and the link stack
        // vertically.
        JPanel panel = new JPanel(new GridLayout(0, 1));

        String topText = "<html>If you have forgotten your user name, please contact TorbeRel Technical Support<br>using the following link:";
        String bottomText = "<html>Please do NOT create a new account with the same email address, as this may create<br>problems with your storefront.";

        panel.add(new JLabel(topText));
        panel.add(new HyperLinkButton("http://www.photolab.example/website2/support-tickets.php"));
        panel.add(new JLabel(bottomText));

        JOptionPane.showMessageDialog(parentComponent, panel, "Contact TorbeRel Support", JOptionPane.INFORMATION_MESSAGE, null);

    }

/**
 * showForgotPasswordDialog
 */
    protected void showForgotPasswordDialog() {

        // Replaces jDialog, so a later close() disposes this reset dialog.
        jDialog = new JDialog((Dialog)parentComponent, "Reset Your Password", true);

		double p = TableLayout.PREFERRED;
		double[][] size = { { 10, 15, TableLayout.FILL, 225, 15, 10 },
		                    { 10, p,  10, p,   10, p,  10 } };
        jDialog.getContentPane().setLayout(new TableLayout(size));
        // Clears the content pane before the components are added.
        jDialog.getContentPane().removeAll();

        String msg = "<html><font size=3>Please re-enter your username below, and click submit.<p>Once you have done this, a new password will be<p>generated for your account, and you will be notified via<p>email. You will then be able to change this new<p>password to something else.";

		JLabel jl = new JLabel(msg, JLabel.CENTER);
		jDialog.getContentPane().add(jl, "1,1,4,1");

		jl = new JLabel("<html><font size=3>Username: ", JLabel.CENTER);
		jDialog.getContentPane().add(jl, "2,3");
		jtxtForgotPasswordUsername = new JTextField();
        jtxtForgotPasswordUsername.addActionListener(this);
        // Enter in the username field submits the reset just like the Set Password button.
        jtxtForgotPasswordUsername.setActionCommand("resetpasswordandemail");
		jDialog.getContentPane().add(jtxtForgotPasswordUsername, "3,3");

        double[][] size2 = { { 0.5, p, 5, p, 0.5 },
		                    { p } };

		JPanel pnl1 = new JPanel(new TableLayout(size2));

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setActionCommand("cancel");
		pnl1.add(cancelButton, "1,0");

		JButton setButton = new JButton("Set Password");
		setButton.addActionListener(this);
		setButton.setActionCommand("resetpasswordandemail");
		pnl1.add(setButton, "3,0");

		jDialog.getContentPane().add(pnl1, "1,5,4,5");

		jDialog.getContentPane().invalidate();
        jDialog.getContentPane().validate();
        jDialog.repaint();

        jDialog.pack();

        // Sizes the dialog with pack first, so its final size can be used to place it against the
        // parent's bounds.
        jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog.getSize(), parentComponent.getBounds()));

        // Blocks here until the modal dialog is disposed.
        jDialog.setVisible(true);

    }

/**
 * displayCCKeyWarning
 *
 * @return int, 0 if the user chose Cancel, 1 if the user chose Continue
 */
    protected int displayCCKeyWarning() {

        String msg = "<html>PLEASE NOTE: If you choose to change your password you will NOT <p>be able to download any credit card information for any previous <p>online storefront orders you may have received.<p><p>If there are any unprocessed credit cards you will have to contact<p>the customer to get their billing information.";

        String title = "Change Password Warning";

        String[] options = { "Cancel", "Continue" };
        // Returns the chosen index: 0 is Cancel and 1 is Continue. Closing the box returns -1,
        // which the controller's check, comparing only against 0, treats as going on.
        int n = JOptionPane.showOptionDialog(parentComponent, msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);

        return n;

    }

/**
 * showChangePasswordDialog
 *
 * @param newPasswordWasGenerated boolean
 */
    protected void showChangePasswordDialog(boolean newPasswordWasGenerated) {

        // Picks the JDialog constructor that matches the owner's type, so this dialog works
        // whether the parent is a frame or a dialog.
        if(parentComponent instanceof Frame) {
	        jDialog = new JDialog((Frame)parentComponent, "Change Password", true);
        }
        else {
	        jDialog = new JDialog((Dialog)parentComponent, "Change Password", true);
        }

		double p = TableLayout.PREFERRED;
		// Column 2 takes the labels' preferred width and column 3 gives each password field a
		// fixed width of 225 pixels.
		double[][] size = { { 10, 15, p,   225, 15, 10 },
		                    { 10, p,  20,  p,   20, p,  6, p, 20, p, 10 } };

        jDialog.getContentPane().setLayout(new TableLayout(size));
        jDialog.getContentPane().removeAll();

        String msg = "";
        // After a generated reset, the text tells the user to type the emailed password as the
        // current one; otherwise it asks for the password they already have.
        if(newPasswordWasGenerated) {

            msg = "<html><font size=3><strong>Please check your email.</strong> Your new password was sent,<p>and now must be changed. Enter the emailed password for the<p>'Current Password' field, then choose a new password.";

        }
        else {

            msg = "<html><font size=3>To change your password, please enter your current password<p>below, then choose a new one.";

        }

		JLabel jl = new JLabel(msg, JLabel.CENTER);
		jDialog.getContentPane().add(jl, "1,1,4,1");

		jl = new JLabel("<html><font size=3>Current Password: ", JLabel.RIGHT);
		jDialog.getContentPane().add(jl, "2,3");
		jtxtChangePWCurrentPassword = new JPasswordField();
		jDialog.getContentPane().add(jtxtChangePWCurrentPassword, "3,3");

		jl = new JLabel("<html><font size=3>New Password: ", JLabel.RIGHT);
		jDialog.getContentPane().add(jl, "2,5");
		jtxtChangePWNewPassword1 = new JPasswordField();
		jDialog.getContentPane().add(jtxtChangePWNewPassword1, "3,5");

		jl = new JLabel("<html><font size=3>Re-Type New Password: ", JLabel.RIGHT);
		jDialog.getContentPane().add(jl, "2,7");
		jtxtChangePWNewPassword2 = new JPasswordField();
		jtxtChangePWNewPassword2.addActionListener(this);
        // Enter in the retype field submits the change, the same as the Reset Password button.
        jtxtChangePWNewPassword2.setActionCommand("changepasswordsubmitted");
		jDialog.getContentPane().add(jtxtChangePWNewPassword2, "3,7");

        double[][] size2 = { { 0.5, p, 5, p, 0.5 },
		                    { p } };

		JPanel pnl1 = new JPanel(new TableLayout(size2));

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setActionCommand("cancel");
		pnl1.add(cancelButton, "1,0");

		JButton resetButton = new JButton("Reset Password");
		resetButton.addActionListener(this);
		resetButton.setActionCommand("changepasswordsubmitted");
		pnl1.add(resetButton, "3,0");

		jDialog.getContentPane().add(pnl1, "1,9,4,9");

		jDialog.getContentPane().invalidate();
        jDialog.getContentPane().validate();
        jDialog.repaint();

        jDialog.pack();

        jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog.getSize(), parentComponent.getBounds()));

        jDialog.setVisible(true);

    }

/**
 * close
 */
    protected void close() {

        // Disposes only the dialog currently held in jDialog; it assumes a dialog was opened
        // first.
        jDialog.dispose();

    }

/**
 * actionPerformed
 *
 * @param ae ActionEvent
 */
    public void actionPerformed(ActionEvent ae) {

        String cmd = ae.getActionCommand();
        // Commands that are not recognised, or null, are ignored.
        if(cmd == null) {
            return;
        }

        if(cmd.equals("loginuser")) {

            // try to login with the user name and password

            controller.checkLoginInput(this);

        }
        else if(cmd.equals("forgotusernamelinkpressed")) {

            // forgot user name
            showForgotUsernameDialog();

        }
        else if(cmd.equals("forgotpasswordlinkpressed")) {
            // forgot password

            if(controller.checkAndWarnAboutKeyProblem(this)) {

		        // Runs only after the key warning was passed; the controller's key check reads the
		        // photographer id from the registration.
		        showForgotPasswordDialog();

            }

        }
        else if(cmd.equals("resetpasswordandemail")) {
            // hit the 'Set Password' button, or pressed Enter in the Username field

			if(controller.resetAccountPassword(this, jtxtForgotPasswordUsername.getText())) {

                // yay, now show the new password dialog
                close();
                // The reset dialog is disposed first, so jDialog now points to the new change
                // dialog. Its text tells the user to enter the emailed password.
                showChangePasswordDialog(true);

			}

        }
        else if(cmd.equals("changepasswordsubmitted")) {

            // The controller reads all three password fields and, on a successful change, disposes
            // this dialog itself and fires "change_user_password".
            controller.checkChangePasswordInput(this);

        }
        else if(cmd.equals("cancel")) {
			// Cancel only disposes the open dialog and fires no event, unlike the cancel option in
			// showConnectionError.
			close();
        }

    }

}
