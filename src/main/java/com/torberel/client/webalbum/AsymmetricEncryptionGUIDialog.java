/*
 * Drives three modal dialogs around encrypted billing data, chosen by the type string passed to
 * the constructor. The first shows instructions, then checks the account password with the server,
 * then creates and uploads a key pair. The second only collects a password for decrypting an
 * existing private key. The third shows card details that are already decrypted, together with the
 * order's billing and shipping entries. Each dialog is modal, so the constructor returns only
 * after it is disposed, and callers then read isDialogCompleted and getEnteredPassword; buttons
 * and the password field go through actionPerformed, which retries performAction while the user
 * picks Try Again.
 */
package com.torberel.client.webalbum;

import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.browser.BrowserController;
import com.torberel.ui.MessageDialog;
import com.torberel.utils.AsymmetricEncryptionUtils;
import com.torberel.utils.EncryptionUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.account.RegistrationManager;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import layout.TableLayout;

/**
 * This class is used as an interface to the asymmetric encryption utilities. It sets up
 * the key pair from the account password, asks for the password needed to decrypt the
 * private key, and displays the decrypted billing information.
 */
public class AsymmetricEncryptionGUIDialog implements ActionListener, WindowListener {
	/**
	 * Owner of every dialog built here; it must be a Frame or a Dialog, because each build method
	 * casts to one or the other.
	 */
	private Window parent = null;
	private JDialog jDialog = null;
	/**
	 * Password field of the screen shown last; showKeySetup and showPasswordPrompt each replace
	 * it, and getEnteredPassword and generateKey read it.
	 */
	private JPasswordField jtxtLoginPassword = null;
	/**
	 * Set true only after a successful key setup or a submitted decryption password; cancel sets
	 * it false when the window's close box is used.
	 */
	private boolean bDialogCompleted = false;
	private BrowserController lpKit = null;

	/**
	 * Values for the constructor's type argument; any other string builds no dialog, and the
	 * constructor returns at once.
	 */
	public static final String DIALOG_TYPE_CREATE_KEY = "create_key";
	public static final String DIALOG_TYPE_GET_PASS_FOR_DECRYPTION = "ask_for_password";
	public static final String DIALOG_DISPLAY_BILLING_INFO = "display_billing_info";
	
	/**
	 * orderID and decryptedString are used only by the billing type, and kit only supplies the
	 * session ID on the password reset path. Each build method shows a modal dialog, so this call
	 * blocks until that dialog is disposed.
	 */
	public AsymmetricEncryptionGUIDialog(Window parent, String dialogTypeToExecute, String orderID, String decryptedString, BrowserController kit) {
		lpKit = kit;
		this.parent = parent;
		if(dialogTypeToExecute.equals(DIALOG_TYPE_CREATE_KEY)) {		//used when creating public/private key set
			buildCreateKeyDisplay();
		}
		else if(dialogTypeToExecute.equals(DIALOG_TYPE_GET_PASS_FOR_DECRYPTION)) {	//used to allow the user to enter their password to decrypt an existing private key
			buildAskForPasswordDisplay();
		}
		else if(dialogTypeToExecute.equals(DIALOG_DISPLAY_BILLING_INFO)) { //used to display/delete billing info
			try {
				buildBillingDisplay(decryptedString, orderID);
			} catch(IOException ioe) {
				// Reached when displayCCInfo passes up an IOException from the order lookup.
				String msg = "<html><font size=4>The billing information for this order could not be found. Please contact the customer directly.";
				SwingUtils.showMessageLater(jDialog, msg, "Error", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
	}
	
	private void buildCreateKeyDisplay() {
		if(parent instanceof Frame)
			jDialog = new JDialog((Frame)parent, "Customer Credit Card Setup", true);
		else
			jDialog = new JDialog((Dialog)parent, "Customer Credit Card Setup", true);
		jDialog.addWindowListener(this);
		// DO_NOTHING_ON_CLOSE together with this listener sends the close box through
		// windowClosing and cancel, so closing leaves the completion flag false.
		jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		// Starts on the instruction screen; its button swaps this same dialog's content to
		// showKeySetup.
		showInstructions();
		
		// A width of 440 equals the sum of the instruction layout's column widths
		// (10+40+40+80+100+80+40+40+10).
		jDialog.setSize(440, 375);
		jDialog.setLocationRelativeTo(parent);
		jDialog.setResizable(false);
		// Blocks here until close disposes the modal dialog.
		jDialog.setVisible(true);
	}
	
	private void buildAskForPasswordDisplay() {
		if(parent instanceof Frame)
			jDialog = new JDialog((Frame)parent, "Enter Password", true);
		else
			jDialog = new JDialog((Dialog)parent, "Enter Password", true);
		jDialog.addWindowListener(this);
		jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		showPasswordPrompt();

		// A width of 440 leaves 20 pixels beyond the prompt layout's 420-pixel column total
		// (10+70+80+100+80+70+10).
		jDialog.setSize(440, 315);
		jDialog.setLocationRelativeTo(parent);
		jDialog.setResizable(true);
		jDialog.setVisible(true);
	}
	
	private void buildBillingDisplay(String decryptedString, String orderID) throws IOException {
		if(parent instanceof Frame)
			jDialog = new JDialog((Frame)parent, "Billing Information", true);
		else
			jDialog = new JDialog((Dialog)parent, "Billing Information", true);
		// The billing view does not use the cancel path: the listener is not attached, the close
		// box disposes the dialog directly, and the completion flag is left untouched.
		jDialog.removeWindowListener(this);
		jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		displayCCInfo(decryptedString, orderID);

		// pack sizes the dialog from displayCCInfo's fixed column widths, 400 pixels in total
		// (10+130+250+10). When displayCCInfo returns early because there are too few values, the
		// content pane is empty, and the empty dialog is still packed and shown.
		jDialog.pack();
		jDialog.setLocationRelativeTo(parent);
		jDialog.setResizable(false);
		jDialog.setVisible(true);
	}
	
	private void showInstructions() {
		// TableLayout cells below are given as "col,row" or "col1,row1,col2,row2". The text spans
		// columns 1 to 7, so the 10-pixel outer columns act as margins, and row 5 (FILL) takes the
		// leftover height above the button row.
		double[][] size = 
			{{10, 40, 40, 80, 100, 80, 40, 40, 10},
				{10, 40, 30, 35, TableLayout.PREFERRED, TableLayout.FILL, 28, 15}};
		JPanel pnl1 = new JPanel(new TableLayout(size));
		JLabel jl  = new JLabel("<html><font size=6><strong>Credit Card Processing Setup", JLabel.CENTER);
		pnl1.add(jl, "1,1,7,1");
		
		jl = new JLabel("<html><font size=4><strong>IMPORTANT: Please Read", JLabel.CENTER);
		pnl1.add(jl, "1,2,7,2");


		String msg = "<html><font size=4>For this pricing plan you will be doing the credit card processing for all orders. " +
			"<p><p>We will capture the credit card and billing information for you. It is your responsibility to download the " +
			"credit card and billing information and process the order."; 

		pnl1.add(new JLabel(msg), "1,4,7,4");

		// The two 0.5 columns split the spare width evenly, which centres the single button placed
		// in column 1.
		double[][] btnsize = {{0.5, TableLayout.PREFERRED, 0.5},
				{TableLayout.PREFERRED}};
		JPanel btnPnl = new JPanel(new TableLayout(btnsize));
		JButton jbtn = new JButton("<html><font size=4>I Understand");
		jbtn.addActionListener(this);
		// Handled by performAction, which switches this same dialog to the password setup screen.
		jbtn.setActionCommand("showkeysetup");
		btnPnl.add(jbtn, "1,0");
		pnl1.add(btnPnl, "1,6,7,6");

		// The content is swapped in place and then laid out again, so the same dialog can move
		// from one screen to the next while it is visible.
		jDialog.getContentPane().removeAll();
		jDialog.getContentPane().add(pnl1);
		jDialog.getContentPane().invalidate();
		jDialog.getContentPane().validate();
		jDialog.repaint();
	}
	
	/**
	 * Called from the I Understand button. It adds a password row (row 6) to the instruction
	 * layout and points both Enter in the field and the button at the key-generation check.
	 */
	private void showKeySetup() throws IOException {
		double[][] size = 
			{{10, 40, 40, 80, 100, 80, 40, 40, 10},
				{10, 40, 30, 35, TableLayout.PREFERRED, 30,
				TableLayout.PREFERRED, TableLayout.FILL, 28, 15}};
		JPanel pnl1 = new JPanel(new TableLayout(size));
		JLabel jl  = new JLabel("<html><font size=6><strong>Credit Card Processing Setup", JLabel.CENTER);
		pnl1.add(jl, "1,1,7,1");
		
		jl = new JLabel("<html><font size=4><strong>Password Setup", JLabel.CENTER);
		pnl1.add(jl, "1,2,7,2");


		String msg = "<html><font size=4>Please enter your Snapworks's account password. <strong>YOU MUST " +
			"REMEMBER THIS PASSWORD</strong>. You will need this password to download all " +
			"credit card information we capture online. If you forget it, you will have to " +
			"call the customer for the credit card information because we cannot recover it for you."; 

		pnl1.add(new JLabel(msg), "1,4,7,4");

		jl = new JLabel("<html><font size=4>Account Password: ", JLabel.RIGHT);
		pnl1.add(jl, "1,6,3,6");
		
		jtxtLoginPassword = new JPasswordField();
		jtxtLoginPassword.setEchoChar('*');
		jtxtLoginPassword.addActionListener(this);
		// Enter in the field and the Submit button share this command, so both run
		// checkPasswordInput.
		jtxtLoginPassword.setActionCommand("submitpasswordforkeygeneration");
		jtxtLoginPassword.grabFocus();
		pnl1.add(jtxtLoginPassword, "4,6,6,6");

		double[][] btnsize = {{0.5, TableLayout.PREFERRED, 0.5},
				{TableLayout.PREFERRED}};
		JPanel btnPnl = new JPanel(new TableLayout(btnsize));
		JButton jbtn = new JButton("<html><font size=4>Submit Password");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("submitpasswordforkeygeneration");
		btnPnl.add(jbtn, "1,0");
		pnl1.add(btnPnl, "1,8,7,8");

		jDialog.getContentPane().removeAll();
		jDialog.getContentPane().add(pnl1);
		jDialog.getContentPane().invalidate();
		jDialog.getContentPane().validate();
		jDialog.repaint();
	}
	
	/**
	 * Collects the password for decrypting an existing private key. Submitting only closes the
	 * dialog with the completion flag set; the caller reads the text through getEnteredPassword,
	 * so no check happens here.
	 */
	private void showPasswordPrompt() {
		double[][] size = 
			{{10, 70, 80, 100, 80, 70, 10},
				{10, 30, 30,
				TableLayout.PREFERRED, 30,
				TableLayout.PREFERRED, 15, 28, 10}};
		JPanel pnl1 = new JPanel(new TableLayout(size));
		JLabel jl = new JLabel("<html><font size=5><strong>Enter Credit Card Password", JLabel.CENTER);
		pnl1.add(jl, "1,1,5,1");

		String msg = "<html><font size=4>Please enter your credit card password below. This password is most likely " +
			"the password you choose when setting your account, or when you last changed your account password. However, if you " +
			"have reset your hosting billing options, there is a chance that the credit card password will be an account " +
			"password that you have used in the past.";

		pnl1.add(new JLabel(msg), "1,3,5,3");

		jl = new JLabel("<html><font size=4>Password: ", JLabel.RIGHT);
		pnl1.add(jl, "1,5,2,5");
		
		jtxtLoginPassword = new JPasswordField();
		jtxtLoginPassword.setEchoChar('*');
		jtxtLoginPassword.addActionListener(this);
		jtxtLoginPassword.setActionCommand("passwordsubmittedfordecryption");
		pnl1.add(jtxtLoginPassword, "3,5,4,5");

		JButton jbtn = new JButton("<html><font size=4>Submit");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("passwordsubmittedfordecryption");
		pnl1.add(jbtn, "3,7");

		jDialog.getContentPane().removeAll();
		jDialog.getContentPane().add(pnl1);
		jDialog.getContentPane().invalidate();
		jDialog.getContentPane().validate();
		jDialog.repaint();
	}
	
	/**
	 * Splits decryptedText into card fields, then fetches the order's billing and shipping entries
	 * by orderID and lays both out in one TableLayout grid. Token positions map to labels as
	 * follows: 0 is the card number, 1 the expiration, 2 the card type and an optional 3 the CVV2.
	 */
	private void displayCCInfo(String decryptedText, String orderID) throws IOException {
		decryptedText = decryptedText.trim();
		// StringTokenizer treats each character of "|*|" as a separate delimiter and skips empty
		// runs, so "A|*|B|*|C" gives A, B and C; a field that itself contains '|' or '*' is split
		// further.
		StringTokenizer st = new StringTokenizer(decryptedText, "|*|");
		String token = null;
		ArrayList list = new ArrayList();
		while(st.hasMoreTokens()) {
			token = st.nextToken();
			list.add(token);
		}
		
		// With fewer than three tokens the card rows can't be filled, so nothing is added to the
		// dialog.
		if(list.size() < 3) {	//not enough values found
			String msg = "<html><font size=4>The billing information for this order could not be found." +
			" Please contact the customer directly.";
			SwingUtils.showMessageLater(jDialog, msg, "Error", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// s and b are the gaps between card rows and between address lines. s2 and b2 give the
		// CVV2 row 22 pixels after a 5-pixel gap only when there are exactly four tokens; with 3
		// or 5 tokens both rows collapse to 0.
		int s = 5;
		int b = 1;
		int s2 = list.size() == 4 ? 22 : 0;
		int b2 = list.size() == 4 ? 5 : 0;
		// Row indices used below: 3, 5, 7 and 9 hold card fields, 11 to 19 the customer lines, 21
		// to 25 the shipping lines, 27 the delete notice and 29 the delete button.
		double[][] size = 
			{{10, 130, 250, 10},
				{10, 30, 30, 22, s, 22, s,
				22, b2, s2, 10,
				18, b, 18, b, 18, b, 
				18, b, 18, 10, 18, b, 18,
				b, 18, b, 90, 10, TableLayout.PREFERRED, 10}};
		JPanel pnl1 = new JPanel(new TableLayout(size));
		JLabel jl = new JLabel("<html><font size=5><strong>Billing Information", JLabel.CENTER);
		pnl1.add(jl, "1,1,2,1");

		jl = new JLabel("<html><font size=4><strong>Card Type: ", JLabel.RIGHT);
		pnl1.add(jl, "1,3");

		jl = new JLabel(new StringBuffer("<html><font size=4>").append(list.get(2)).toString(), JLabel.LEFT);
		pnl1.add(jl, "2,3");

		jl = new JLabel("<html><font size=4><strong>Card Number: ", JLabel.RIGHT);
		pnl1.add(jl, "1,5");

		jl = new JLabel(new StringBuffer("<html><font size=4>").append(list.get(0)).toString(), JLabel.LEFT);
		pnl1.add(jl, "2,5");

		jl = new JLabel("<html><font size=4><strong>Expiration: ", JLabel.RIGHT);
		pnl1.add(jl, "1,7");

		jl = new JLabel(new StringBuffer("<html><font size=4>").append(list.get(1)).toString(), JLabel.LEFT);
		pnl1.add(jl, "2,7");

		if(list.size() == 4) {
			jl = new JLabel("<html><font size=4><strong>CVV2: ", JLabel.RIGHT);
			pnl1.add(jl, "1,9");
			jl = new JLabel(new StringBuffer("<html><font size=4>").append(list.get(3)).toString(), JLabel.LEFT);
			pnl1.add(jl, "2,9");
		}

		// The list is reused for the server's entries, each a "key=value" string read through
		// getBillingShippingValue. The customer block uses indices 0 to 7 and the shipping block 8
		// to 13.
		list = WebAlbumUtils.getOrderShippingAndBillingInfo(orderID);

		jl = new JLabel("<html><font size=4><strong>Customer Info: ", JLabel.RIGHT);
		pnl1.add(jl, "1,11");

		// Entries 0 and 1 share one line joined by a space; further down, entries 3, 4 and 5 are
		// joined as "x, y z".
		jl = new JLabel(new StringBuffer("<html><font size=4>").append(getBillingShippingValue((String)list.get(0))).
				append(" ").append(getBillingShippingValue((String)list.get(1))).toString(), JLabel.LEFT);
		pnl1.add(jl, "2,11");

		jl = new JLabel(new StringBuffer("<html><font size=4>").append(getBillingShippingValue((String)list.get(2))).
				toString(), JLabel.LEFT);
		pnl1.add(jl, "2,13");

		jl = new JLabel(new StringBuffer("<html><font size=4>").append(getBillingShippingValue((String)list.get(3))).
				append(", ").append(getBillingShippingValue((String)list.get(4))).append(" ").
				append(getBillingShippingValue((String)list.get(5))).toString(), JLabel.LEFT);
		pnl1.add(jl, "2,15");

		jl = new JLabel(new StringBuffer("<html><font size=4>").append(getBillingShippingValue((String)list.get(6))).
				toString(), JLabel.LEFT);
		pnl1.add(jl, "2,17");

		jl = new JLabel(new StringBuffer("<html><font size=4>").append(getBillingShippingValue((String)list.get(7))).
				toString(), JLabel.LEFT);
		pnl1.add(jl, "2,19");

		//		 to compare is there a difference between billing and shipping
		if((!getBillingShippingValue((String)list.get(0)).equals(getBillingShippingValue((String)list.get(8)))) ||
				(!getBillingShippingValue((String)list.get(1)).equals(getBillingShippingValue((String)list.get(9)))) ||
				(!getBillingShippingValue((String)list.get(2)).equals(getBillingShippingValue((String)list.get(10))))) {	

			// Shipping lines are shown only when any of the first three entries differs from its
			// counterpart (0 vs 8, 1 vs 9, 2 vs 10).
			jl = new JLabel("<html><font size=4><strong>Shipping Info: ", JLabel.RIGHT);
			pnl1.add(jl, "1,21");

			jl = new JLabel(new StringBuffer("<html><font size=4>").append(getBillingShippingValue((String)list.get(8))).
					append(" ").append(getBillingShippingValue((String)list.get(9))).toString(), JLabel.LEFT);
			pnl1.add(jl, "2,21");

			jl = new JLabel(new StringBuffer("<html><font size=4>").append(getBillingShippingValue((String)list.get(10))).
					toString(), JLabel.LEFT);
			pnl1.add(jl, "2,23");

			jl = new JLabel(new StringBuffer("<html><font size=4>").append(getBillingShippingValue((String)list.get(11))).
					append(", ").append(getBillingShippingValue((String)list.get(12))).append(" ").
					append(getBillingShippingValue((String)list.get(13))).toString(), JLabel.LEFT);
			pnl1.add(jl, "2,25");
		}

		//Label for deleting credit card info
		JLabel label = new JLabel("<html><b>Permanently Delete Credit Card Information</b><br>Please delete the credit card information " +
				"after it is no longer needed. Please reference your credit card provider's regulations to ensure that you are in compliance " +
				"with their credit card handling procedures.");
		pnl1.add(label, "1,27,2,27");
		
		//The button for deleting CC info
		 final JButton btn = new JButton("Permanently Delete Credit Card Information");
         // Deletion asks for confirmation first. With the options {"Cancel","Yes"}, index 1 is
         // Yes, and closing the prompt returns -1, which deletes nothing.
         btn.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent ae) {
                 String[] options = {"Cancel", "Yes"};
                 String msg = "<html>Are you sure that you want to delete <p>this credit card information?";
                 int n = JOptionPane.showOptionDialog(pnl1, msg, "Delete Credit Info?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                 if(n == 1) {	//yes
                 	// Removes the file named orderID plus ".enc" from the billing data directory,
                 	// then disables the button so this view can't repeat the deletion.
                 	new File(SystemPreferences.getWebBillingCDataDir(), (new StringBuffer(String.valueOf(orderID)).append(".enc").toString())).delete();
                 	JOptionPane.showMessageDialog(jDialog, "Your credit card information has been deleted!", "Information Deleted", JOptionPane.INFORMATION_MESSAGE);
                 	btn.setEnabled(false);
                 }
             }
         });
         // A single FILL column with "c,c" alignment centres the button within the wide row.
         JPanel pnl2 = new JPanel(new info.clearthought.layout.TableLayout(new double[][]{{TableLayout.FILL}, {TableLayout.PREFERRED}}));
         pnl2.add(btn, "0,0,c,c");
         pnl1.add(pnl2, "1,29,2,29");

		jDialog.getContentPane().removeAll();
		jDialog.getContentPane().add(pnl1);
		jDialog.getContentPane().invalidate();
		jDialog.getContentPane().validate();
		jDialog.repaint();
	}
	
	/**
	 * Returns null when no password screen was built, as in the billing view or when the
	 * create-key dialog is closed on its instructions. Otherwise it returns the field's text
	 * whether or not the dialog completed, so callers should check isDialogCompleted first.
	 */
	public String getEnteredPassword() {
		if(jtxtLoginPassword == null)
			return null;
		return jtxtLoginPassword.getText();
	}
	
	private void cancel() {
		bDialogCompleted = false;
		close();
	}
	
	/**
	 * Checks the typed account password with the server before generating keys, and disposes the
	 * wait dialog md on every exit path. The trimmed password is hashed with MD5 over its bytes in
	 * the platform default charset, and that hash is what the server compares.
	 */
	private void checkPasswordInput() {
		MessageDialog md = getConnectionMessageDialog();
		// Painted directly so the wait message is drawn before the blocking server calls below
		// hold up the event thread.
		md.paint(md.getGraphics());
		md.paint(md.getGraphics());
		boolean b;
		String userName = WebAlbumPreferences.getUserName();
		String pw = jtxtLoginPassword.getText().trim();
		if("".equals(pw)) {
			String msg = "<html>Please enter your Snapworks's account password.";
			SwingUtils.showMessageLater(jDialog, msg, "Enter Password", JOptionPane.WARNING_MESSAGE);
			md.dispose();
			return;
		}
		
		String md5 = EncryptionUtils.md5Hash(pw.getBytes());
		
		//fetch the user id
		String uid = Registration.getPhotographerID();
		// When registration has no ID, the ID is looked up by the stored user name; a null result
		// is treated as an unknown user.
		if(uid == null || "".equals(uid)) {
			try {
				uid = WebAlbumUtils.getUserID(userName);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				showConnectionError(ioe.toString());
				md.dispose();
				return;
			}
		}
		
		if(uid == null) {
			//User not found
			SwingUtils.showMessageLater(parent, "<html>The username you specified does not <p>" +
					"exist. Please try again.", "Incorrect Username", JOptionPane.WARNING_MESSAGE);
			md.dispose();
			return;
		}
		//check to see if that password is in the database
		b = false;
		try {
			b = checkUserPassword(uid, md5);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			showConnectionError(ioe.toString());
			md.dispose();
			return;
		}
		
		// generateKey shows its own errors and returns normally, so the dialog is marked completed
		// and closed even when key creation or upload failed.
		if(b) {	//correct password
			//generate the key
			generateKey();
			bDialogCompleted = true;
			md.dispose();
			close();
		}
		else {
			String msg = "<html>Incorrect password. Please try again.<p><p>" +
				"If you have forgotten your password use <p>the Send New Password button to have a new <p>" +
				"password emailed to you.";
			String[] options = {"Send New Password", "Try Again"};
	        // Try Again is the default. Index 0 is Send New Password; any other answer, including
	        // closing the prompt, leaves the dialog open for another attempt.
	        int n = JOptionPane.showOptionDialog(jDialog, msg, "Incorrect Password", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
	        if(n == 0) {	//send new password
	        	resetAccountPassword(userName);
	        	//now there is a new password, so redo everything with the password the user enters in the next dialog
	        	RegistrationManager rp = new RegistrationManager(jDialog, jDialog.getBounds(), "partial_process_change_password");
		      		// The new password from the change-password flow replaces the field's text,
		      		// because generateKey reads the field.
		      		if(!rp.isRegistrationCompleted()) {
		      			md.dispose();
		      			return;
		      		}
		      	jtxtLoginPassword.setText(rp.getChangedUserPassword());
		      	generateKey();
		      	// Runs after the keys are generated; a connection failure here returns without
		      	// marking completion, even though the keys may already have been uploaded.
		      	try {
		      		WebAlbumUtils.resetSessionPassword(lpKit.getSessionID());
				} catch(IOException ioe) {
					ioe.printStackTrace();
					showConnectionError(ioe.toString());
					md.dispose();
					return;
				}
		    	bDialogCompleted = true;
				md.dispose();
				close();
	        }
	        else {	//retry password
	        	md.dispose();
	        }
		}
	}
	
	/**
	 * Appends the raw error text so the user can report it.
	 */
	private void showConnectionError(String error) {
		String msg = new StringBuffer("<html>There was a problem connecting to the Snapworks ").append(
		"<p>server. Please wait a few seconds and try again. If<p>this problem persists please report the follow error ").append(
		"<p>to Snapworks:<p><p>").append(error).toString();
		SwingUtils.showMessageLater(jDialog, msg, "Connection Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The server reply is a list: "success" first with the email address second, or otherwise an
	 * error text second, which is shown as a connection error.
	 */
	private void resetAccountPassword(String userName) {
		try {
			ArrayList list = WebAlbumUtils.resetAccountPassword(userName);
			if("success".equals(list.get(0))) {
				String msg =  new StringBuffer("<html>Your password has been reset and emailed to: <p><p>").append(list.get(1)).toString();
				JOptionPane.showMessageDialog(parent, msg, "Password Reset", JOptionPane.INFORMATION_MESSAGE);
			}
			else {
				showConnectionError((String)list.get(1));
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			showConnectionError(ioe.toString());
		}
	}
	
	private boolean checkUserPassword(String id, String pw) throws IOException {
		return WebAlbumUtils.isLoginCorrect(id, pw);
	}
	
	public boolean isDialogCompleted() {
		return bDialogCompleted;
	}
	
	private void close() {
		jDialog.dispose();
	}
	
	/**
	 * Derives a key pair from the field's text as typed, without trimming. It uploads the private
	 * key together with the stored account password, and the public key on its own, both under the
	 * registered photographer ID. Errors, including a class missing at run time, are shown and
	 * swallowed, so callers can't tell whether the upload happened.
	 */
	private void generateKey() {
		try {
			AsymmetricEncryptionUtils.EncodedKeyPair keys = AsymmetricEncryptionUtils.createLPKeyPair(jtxtLoginPassword.getText());
			// If either key is missing or empty, nothing is uploaded.
			if(keys.privateKey == null || "".equals(keys.privateKey) || keys.publicKey == null || "".equals(keys.publicKey)) {
				//nothing to upload
				return;
			}

			//stored account password
			String tempPW = WebAlbumPreferences.getUserPassword();

			//the user must be logged in for this method
			//to work properly
			WebAlbumUtils.uploadPrivateKey(Registration.getPhotographerID(), tempPW, keys.privateKey);
			WebAlbumUtils.uploadPublicKey(Registration.getPhotographerID(), keys.publicKey);
		} catch (NoClassDefFoundError ncdf)	{
			ncdf.printStackTrace();
			String msg = new StringBuffer("<html>There is a program file missing that is necessary ").append(
			"<p>for setting up your account. Please report the <p>following error to Snapworks:<p><p>").append(ncdf).toString();
			SwingUtils.showMessageLater(jDialog, msg, "Missing File Error", JOptionPane.ERROR_MESSAGE);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			String msg = new StringBuffer("<html>There was a problem processing your password. <p>" +
					"Please report the following error:<p><p>").append(e).toString();
			SwingUtils.showMessageLater(jDialog, msg, "Encryption Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	/**
	 * Returns everything after the first '=', so "k=v" gives "v" and "a=b=c" gives "b=c"; a string
	 * with no '=' gives null.
	 */
	private String getBillingShippingValue(String str) {
		int index = str.indexOf("=");
		if (index == -1) {
			return null;
		}
		return str.substring(index+1);
	}
	
	private MessageDialog getConnectionMessageDialog() {
		// Shown over jDialog while the password is being validated; checkPasswordInput is
		// responsible for disposing it.
		MessageDialog md = new MessageDialog(jDialog, "Please Wait..", "Validating password...", SystemResources.getImageIcon("hourglass.gif"), false);
		md.setLocation(SwingUtils.getLocationRelativeTo(md, jDialog));
		md.setVisible(true);
		return md;
	}
	
	// Listener methods
	public void actionPerformed(ActionEvent ae) {
		// Repeats performAction until it returns normally or the user declines a retry. Try Again
		// is choice 1, so Cancel or closing the prompt (-1) ends the loop.
		boolean success = false;
		while(!success) {
			try {
				performAction(ae);
				success = true;
			} catch(Exception e) {
				String msg = new StringBuffer("<html>There was a problem connecting to the Snapworks server <p><p>").append(e.toString()).
				append("<p><p>").append("Do you want to try again?").toString();
				String[] choices = {"Cancel", "Try Again"};
				int n = JOptionPane.showOptionDialog(jDialog, msg, "Trouble Connecting", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, choices, choices[1]);
		        if(n != 1) {	//cancel or closed
		        	success = true;
		        	jDialog.repaint();
		        }
			}
		}
	}

	private void performAction(ActionEvent ae) throws Exception {
		String cmd = ae.getActionCommand();
		// Unknown and null commands are ignored.
		if(cmd == null) {
			return;
		}
		
		if(cmd.equals("submitpasswordforkeygeneration")) {
			checkPasswordInput();
		}
		else if(cmd.equals("showkeysetup")) {
			showKeySetup();
		}
		else if(cmd.equals("passwordsubmittedfordecryption")) {
			// Only marks completion and closes the dialog; the password is checked by whatever
			// decrypts with the value from getEnteredPassword.
			bDialogCompleted = true;
			close();
		}
	}
	
	// Listener methods
	public void windowOpened(WindowEvent we) {

	}
	
	public void windowClosing(WindowEvent e) {
		// Only the key-setup and password dialogs attach this listener, so closing either window
		// through its close box counts as cancelled.
		cancel();
	}
	public void windowClosed(WindowEvent we) {
		
	}
	
	public void windowIconified(WindowEvent we) {
		
	}

	public void windowDeiconified(WindowEvent we) {
		
	}

	public void windowActivated(WindowEvent we) {
		
	}

	public void windowDeactivated(WindowEvent we) {
		
	}
	
	
}
