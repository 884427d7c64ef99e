/*
 * Builds and shows the modal login dialog when run() is called. Because the dialog is modal,
 * setVisible blocks inside run() until Log in, Cancel or Enter in the password field disposes it,
 * so read getID, getPW, saveInfo and cancelLogin only after run() has returned. All three controls
 * share actionPerformed, which tells them apart by component name. Closing the window is ignored,
 * so those controls are the only way out.
 */
package com.torberel.ui;

import com.torberel.client.ImageMain;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.WebUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import layout.TableLayout;

/**
  * This class shows the modal lab login dialog box.
  * 
  *
  */

public class PromptUserAccountInfo extends Thread implements ActionListener {
	
	/**
	 * strPW stays null until a button records the outcome.
	 */
	private String strUserName = "", strMessage ="", strPW = null;

		/**
		 * Sets the starting state of the remember checkbox and is then replaced by the user's
		 * choice.
		 */
		private boolean bRememberInfo = false;
		/**
		 * Must be a Dialog or a Frame because run() casts it; a null value takes the Frame branch
		 * and gives an ownerless dialog.
		 */
		private Component parent = null;
		private LabPrintLab lab = null;
		/**
		  * This boolean delegate holds true if the user
		  * chooses to cancel the login dialog
		  */
		private boolean bCancelLogin = false;
		private JTextField jtUserName = null;
		private JCheckBox jCheck=null;
		private JPasswordField jtPW = null;
		private JDialog jDialog = null;
		/**
		 * When true, a contact-info button replaces the account-number field. jtUserName is still
		 * created but never shown, so getID returns the initial name.
		 */
		private boolean isLabLite=false;
		/**
		 * Only chooses which instruction wording is shown.
		 */
		private boolean useUserPassword=false;
	
	/**
	  * Initializes this login prompt.
	  *
	  * @param		strUserName - the current user name
	  * @param		strMessage - an optional message
	  * @param		parent - The component that launched this login dialog
	  */
	public PromptUserAccountInfo (String strUserName, String strMessage, Component parent, LabPrintLab lab, boolean bRememberInfo, boolean isLabLite, boolean useUserPassword) {
		this.strUserName = strUserName;
		this.strMessage = strMessage;
		this.parent = parent;
		this.lab = lab;
		this.bRememberInfo = bRememberInfo;
		this.isLabLite=isLabLite;
		this.useUserPassword=useUserPassword;
	}
	
	
	public void run () {
		// With null replaced by "", the text field gets an empty string and getID after a login
		// never returns null.
		strUserName = (strUserName !=null) ? strUserName : "";
		
		/**
		  * Create an editable JDialog
		  */
		if(parent instanceof Dialog)
			jDialog = new JDialog((Dialog) parent, "Lab login", true);
		else
			jDialog = new JDialog((Frame) parent, "Lab login", true);
		// Together with the empty windowClosing below, this makes the window's close control do
		// nothing.
		jDialog.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
		jDialog.addWindowListener(
			new WindowAdapter() {
				public void windowClosing( WindowEvent we) {
					// Ignore so the login dialog will stay up for the user
				}
			}
		);	
		
		/* The Table Layout */
		double size[][] = {{10, 110, 5, 200, 10}, {10, 40, 10, 25, 10, 25, 10, 25, 10, 30, 10}};
		// Labels go in column 1 and fields in column 3. The message spans row 1, which is 40
		// pixels tall; the account row is 3, the password row 5, the checkbox row 7 and the
		// buttons row 9. The table adds up to 335 by 205 pixels.
		JPanel mainPane=new JPanel(new TableLayout(size));
		
		/* Instruction Label */
		String strIns = "<html><b>Please log into your " + lab.getLabName() + " account.";
		// The instruction is used only when no message was passed in.
		if(!useUserPassword)
			strIns = "<html><b>Please log into " + lab.getLabName() + " with their TorbeRel upload password.";
		
		/* If we don't have a message */
		if (strMessage == null || "".equals(strMessage))
			strMessage = strIns;
		
		
		
		mainPane.add(new JLabel(strMessage), "1,1,3,1");
		
		/* The username */
		jtUserName = new JTextField(strUserName);
		if (isLabLite) {
			JButton btn2 = new JButton("Lab Contact Info");
			btn2.addActionListener( new ActionListener () {
				
				// Contact lines are fetched for the lab of the project held by
				// ImageMain.mainImageMain, not for the lab field. Each entry becomes its own
				// paragraph in one HTML label.
				public void actionPerformed (final ActionEvent ae) {
					final JDialog jd = new JDialog(jDialog, "Lab Contact Info", true);
					double size2[][] = new double [][] {{10, 0.5, 100, 0.5}, {TableLayout.FILL, 28}};
					Container c = jd.getContentPane();
					c.setLayout(new TableLayout(size2));	
					
					ArrayList list = null;
					try {
						list = WebUtils.getLabInfo(ImageMain.mainImageMain.getProject().getLab().getLabID());
					} catch (IOException ioe) {
						String msg = "<html>There was a problem connecting to the <p>TorbeRel server to get the lab's phone number. <p><p>" + ioe.toString();
						SwingUtils.showMessageLater(jDialog, msg, "Trouble Connecting", JOptionPane.ERROR_MESSAGE);
					}
					
					// When the fetch fails, the error is reported through showMessageLater and no
					// contact dialog opens.
					if (list == null)
						return;
						
					StringBuffer buff = new StringBuffer("<html>");
					for (Iterator itr = list.iterator(); itr.hasNext();)
							 buff.append(itr.next() + "<p>");
					
					c.add(new JLabel(buff.toString()), "1,0,3,0");

					JButton jbtn = new JButton("OK");
					jbtn.addActionListener(	new ActionListener () {
						
						public void actionPerformed (ActionEvent ae) {
							jd.dispose();	
						}
					});
					c.add(jbtn, "2,1");
					jd.setSize(250,200);	
					jd.setLocation(SwingUtils.getLocationRelativeTo(jd,jDialog));
					jd.setVisible(true);
				}
			});
			mainPane.add(btn2, "3,3");
		}
		else {
		  mainPane.add(new JLabel("Account Number:"), "1,3");
		  mainPane.add(jtUserName, "3,3");
		}
		
		/* The Password */
		mainPane.add(new JLabel("Password:"), "1,5");
		jCheck=new JCheckBox("Remember my user name and password.");
		jtPW = new JPasswordField();
		jtPW.setEchoChar('*');
		// Pressing Enter in the password field fires an action from the component named pwfield,
		// which is handled exactly like Log in.
		jtPW.addActionListener(this);
		// The component names set here are the keys that actionPerformed matches on, so renaming
		// one means changing the match as well.
		jtPW.setName("pwfield");
		mainPane.add(jtPW, "3,5");
		
		jCheck.setSelected(bRememberInfo);
		mainPane.add(jCheck, "1,7,3,7");
	
		// Nav Buttons
		double size2[][] = {{95, 10, 95}, {30}};
		JPanel nav=new JPanel(new TableLayout (size2));
		JButton jbtn=new JButton("Cancel");
		jbtn.addActionListener(this);
		jbtn.setName("cancel");
		nav.add(jbtn, "0,0");
		
		
		jbtn=new JButton("Log in");
		jbtn.addActionListener(this);
		jbtn.setName("login");
		nav.add(jbtn, "2,0");
		mainPane.add(nav, "3,9");
		
		
		/**
		  * Lay out the Dialog Box
		  */
		jDialog.getContentPane().add (mainPane);
		jDialog.getContentPane().validate();
		jDialog.setResizable(false);
		
		// A fixed size is set after layout and resizing is disabled, so the table's pixel sizes
		// stay as laid out.
		Dimension dimSize = new Dimension (369,245);
		jDialog.setSize(dimSize);
		jDialog.setLocationRelativeTo(parent);
		// Blocks this thread until actionPerformed disposes the dialog.
		jDialog.setVisible(true);
	}
	
	
	/**
	  * Method for setting the account information
	  */
	private void setAccountInfo (String strUserID, String strPW, boolean bRemember) {
		bRememberInfo = bRemember;
		strUserName = strUserID;
		this.strPW = strPW;
	}
	
	
	public String getID() {
		return strUserName;
	}
	public String getPW() {
		return strPW;
	}
	
	public boolean saveInfo() {
		return bRememberInfo;
	}
	
	/**
	 * True only after Cancel was pressed.
	 */
	public boolean cancelLogin() {
		return bCancelLogin;
	}
	
	/**
	 * Every source registered with this listener has a name, so s is never null here. getText() on
	 * the password field returns the password as a String. Cancel stores null for both name and
	 * password and false for remember.
	 */
	public void actionPerformed(ActionEvent e) {
		String s=((Component) e.getSource()).getName();
		if(s.equals("login")) {
			setAccountInfo(jtUserName.getText(),jtPW.getText(),jCheck.isSelected());
			jDialog.dispose();
		}
		else if(s.equals("cancel")) {
			setAccountInfo(null,null,false);
			bCancelLogin=true;
			jDialog.dispose();
		}
		else if(s.equals("pwfield")) {
			setAccountInfo(jtUserName.getText(),jtPW.getText(),jCheck.isSelected());
			jDialog.dispose();
		}
	}
}
