package com.torberel.utils.account;

import com.torberel.client.CloseSynchronizer;
import com.torberel.client.ImageMain;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.core.utils.WebServices;
import com.torberel.ui.HyperLinkButton;
import com.torberel.utils.AsymmetricEncryptionUtils;
import com.torberel.utils.SwingUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import layout.TableLayout;

import org.w3c.dom.Document;

/**
 * A managing class for controlling the process of registering a photographer's
 * new or existing account and/or any subsequent actions that they need to do
 * (such as billing plan selection, storefront setup, etc.).
 */
public class RegistrationManager implements WindowListener, PropertyChangeListener {
	
	public static final String STATUS = "STATUS";
	public static final String STATUS_CONTINUE = "operation_continue";
	public static final String STATUS_GOBACK = "operation_goback";
	public static final String STATUS_FAILED = "operation_failed";
	public static final String STATUS_CANCELLED = "operation_cancelled";
	public static final String STATUS_FINISH = "operation_finish";
	public static final String STATUS_NONE = "operation_status_none";
	
	public static final String MODULE_NEW_ACCOUNT_SETUP = "new_account_setup";
	public static final String MODULE_EXISTING_USER_LOGIN = "existing_user_login";
	public static final String MODULE_CHANGE_USER_PASSWORD = "change_user_password";
	public static final String MODULE_CHOOSE_STOREFRONT_BILLING_PLAN = "choose_storefront_billing_plan";
	public static final String MODULE_SUBMIT_CREDIT_CARD = "change_credit_card";
	
	public static final String FULL_PROCESS_STEP1 = "full_process_step1";
	public static final String FULL_PROCESS_STEP2 = "full_process_step2";
	public static final String FULL_PROCESS_STEP3 = "full_process_step3";
	public static final String FULL_PROCESS_STEP4 = "full_process_step4";
	public static final String FULL_PROCESS_DIRECT_DEPOSIT_STEP = "full_process_direct_deposit_step";
	public static final String PARTIAL_PROCESS_CHANGE_PASSWORD = "partial_process_change_password";
	public static final String PARTIAL_PROCESS_CHOOSE_STOREFRONT_HOMEPAGE = "partial_process_choose_storefront_homepage";
	
	private static final String API_FUNCTION_SETUP_INITIAL_STOREFRONT_BILLING_PLAN = "setup_initial_storefront_billing_plan";
	protected static final String SUPPORT_PAGE = "?p=support_info";
	
	protected String currentState = null;
	protected String startingState = null;	// state that we start at
	private boolean forceSignup = false;
	private boolean bRegistrationCompleted = false;
	private boolean bNewKeysetCreated = false;
	private Window parent = null;
	private JDialog jDialog = null;
	RegistrationDataModel model = null;
	
	private CloseSynchronizer closeSync = new CloseSynchronizer();
	
	public CloseSynchronizer getCloseSynchronizer() {
		return closeSync;
	}
	private Rectangle location = null;
	
	/**
	 * Classes used for the various steps of the process
	 */	
	protected NewAccountSetupController newAccountSetupController = null;
	private NewAccountSetupPanel newAccountSetupPanel = null;
	
	protected ExistingUserLoginController existingUserLoginController = null;
	private ExistingUserLoginPanel existingUserLoginPanel = null;
	
	protected StorefrontOptionsController storefrontOptionsController = null;
	private StorefrontOptionsPanel storefrontOptionsPanel = null;
	
	protected BillingInfoController billingInfoController = null;
	private BillingInfoPanel billingInfoPanel = null;
	
	/**
	 * Constructor that takes only a parent component (GUI window the account setup wizard is being
	 * spawned from). This just calls the next constructor with the parent's bounds as the location.
	 * @param parent
	 */
	public RegistrationManager(Window parent) {
		// parent must not be null, because its bounds are read before delegating.
		this(parent, parent.getBounds());
	}
	
	/**
	 * Constructor that takes a parent component (GUI window the account setup wizard is being
	 * spawned from) and a location to place the spawned window at. This just calls the full
	 * constructor with the FULL_PROCESS_STEP1 value for startingStep.
	 * @param parent
	 * @param location
	 */
	public RegistrationManager(Window parent, Rectangle location) {
		this(parent, location, FULL_PROCESS_STEP1);
	}
	
	/**
	 * Constructor that takes a parent component (GUI window the account setup wizard is being
	 * spawned from), a location to place the spawned window at, and a String identifying which
	 * step of the process to start at. This just calls the full constructor with forceSignup
	 * set to true.
	 * @param parent
	 * @param location
	 * @param startingStep
	 */
	public RegistrationManager(Window parent, Rectangle location, String startingStep) {
		this(parent, location, startingStep, true);
	}
	
	/**
	 * Constructor that takes a parent component (GUI window the account setup wizard is being
	 * spawned from), a location to place the spawned window at, a String identifying which
	 * step of the process to start at and a boolean indicating if the user is forced to sign up
	 * (true) or not (false) at this time.
	 * @param parent
	 * @param location
	 * @param startingStep
	 */
	public RegistrationManager(Window parent, Rectangle location, String startingStep, boolean forceSignup) {
		// Builds the model and controllers and then the display. Because the dialog is modal, this
		// constructor does not return until the wizard closes, except in the change-password mode
		// where jDialog is never shown.
		this.parent = parent;	
		currentState = startingStep;
		startingState = startingStep;
		this.location = location;
		this.forceSignup = forceSignup;
		model = new RegistrationDataModel();
		// The photographer ID is copied into the model only when it is non-empty, so an absent ID
		// leaves the key unset.
		if(Registration.getPhotographerID() != null && ! "".equals(Registration.getPhotographerID())) {
			model.setCustomerData("PhotographerID",Registration.getPhotographerID());
		}
		
		// create the controller objects
		if(newAccountSetupController == null) {
			newAccountSetupController = new NewAccountSetupController(this,model);
		}
		if(storefrontOptionsController == null) {
			storefrontOptionsController = new StorefrontOptionsController(this, model);
		}
		if(billingInfoController == null) {
			billingInfoController = new BillingInfoController(this,model);
		}
		buildDisplay();
	}
	
	/**
	 * Method to build the display for the appropriate starting registration step.
	 */
	private void buildDisplay() {
		// The parent must be a Frame or a Dialog. Any other Window type throws ClassCastException
		// here. The dialog is modal, so the first setVisible(true) blocks the constructor until
		// the dialog is disposed.
		if(parent instanceof Frame) {
			jDialog = new JDialog((Frame)parent, "Photographer Registration", true);
		} else {
			jDialog = new JDialog((Dialog)parent, "Photographer Registration", true);
		}
		jDialog.addWindowListener(this);
		// Closing the window must not dispose it directly, so the close button is routed through
		// windowClosing to cancel(), which decides per step whether to stay open, close, skip or
		// exit the program.
		jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		// Any unrecognized starting step falls back to the full signup.
		if(FULL_PROCESS_STEP1.equals(currentState)) {	// full account signup
			// start with the step 1 panels
			createAccountOrLogin();
		} else if(PARTIAL_PROCESS_CHANGE_PASSWORD.equals(currentState)) {	// partial process, change password
			// go right to the existing login panel
			changePasswordStandalone();
		} else if(PARTIAL_PROCESS_CHOOSE_STOREFRONT_HOMEPAGE.equals(currentState)) {	// partial process, choose storefront homepage
			chooseStorefrontHomepageStandalone();
		} else {	// assume the default behavior then (full signup)
			// start with the step 1 panels
			createAccountOrLogin();
		}
	}
	
	/**
	 * Step 1- The 	user can either create a new account, or login to an existing account.
	 */
	private void createAccountOrLogin() {
		// Set first because cancel() reads currentState to pick its prompt.
		currentState = FULL_PROCESS_STEP1;
		newAccountSetupPanel = new NewAccountSetupPanel(jDialog, newAccountSetupController, model);
		if(existingUserLoginController == null) {
			existingUserLoginController = new ExistingUserLoginController(this, model);
		}
		existingUserLoginPanel = new ExistingUserLoginPanel(jDialog, existingUserLoginController, model, false);
		// Three columns (login panel, 3-pixel separator gap, new-account panel) and three rows
		// (10-pixel top margin, content, remaining space).
		double[][]size = {
			{TableLayout.PREFERRED, 3, TableLayout.PREFERRED},
			{10, TableLayout.PREFERRED, TableLayout.FILL}};
		jDialog.getContentPane().setLayout(new TableLayout(size));
		jDialog.getContentPane().removeAll();
		jDialog.getContentPane().add(existingUserLoginPanel, "0,1");
		JSeparator vertSep = new JSeparator(JSeparator.VERTICAL);
		vertSep.setBackground(Color.black);
		// Spans rows 0 to 2 of column 1 so the separator runs the full height.
		jDialog.getContentPane().add(vertSep, "1,0,1,2");	// add a vertical separator to the UI
		jDialog.getContentPane().add(newAccountSetupPanel, "2,1");
		jDialog.pack();
		// Repositioned after every pack() because each step has a different size.
		jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog.getSize(), location));
		jDialog.setVisible(true);
	}
	
	/**
	 * Step 2- choose the storefront options.
	 */
	private void setupStorefrontOptions() {
		currentState = FULL_PROCESS_STEP2;
		storefrontOptionsPanel = new StorefrontOptionsPanel(jDialog, storefrontOptionsController,false);
		double[][]size = {
			{TableLayout.PREFERRED},
			{TableLayout.PREFERRED}};
		jDialog.getContentPane().setLayout(new TableLayout(size));
		jDialog.getContentPane().removeAll();
		jDialog.getContentPane().add(storefrontOptionsPanel, "0,0");
		// Needed because the content is swapped inside a dialog that may already be showing.
		jDialog.getContentPane().invalidate();
		jDialog.getContentPane().validate();
		jDialog.repaint();
		jDialog.pack();
		jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog.getSize(), location));
		jDialog.setVisible(true);
	}
	
	/**
	 * Step 3- enter credit card information
	 */
	private void setupCreditCardInformation() {
		currentState = FULL_PROCESS_STEP3;
		billingInfoPanel = new BillingInfoPanel(jDialog, billingInfoController);
		double[][]size = {
			{TableLayout.PREFERRED},
			{TableLayout.PREFERRED}};
		jDialog.getContentPane().setLayout(new TableLayout(size));
		jDialog.getContentPane().removeAll();
		jDialog.getContentPane().add(billingInfoPanel, "0,0");
		jDialog.getContentPane().invalidate();
		jDialog.getContentPane().validate();
		jDialog.repaint();
		jDialog.pack();
		jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog.getSize(), location));
		jDialog.setVisible(true);
	}
	
	/**
	 * Method for changing password alone
	 */
	private void changePasswordStandalone() {
		currentState = PARTIAL_PROCESS_CHANGE_PASSWORD;
		if(existingUserLoginController == null) {
			existingUserLoginController = new ExistingUserLoginController(this, model);
		}
		// In this mode the panel is built on the parent window and nothing is added to jDialog, so
		// jDialog is never populated or shown here.
		existingUserLoginPanel = new ExistingUserLoginPanel(parent, existingUserLoginController, model, true);
	}
	
	/**
	 * Method for choosing storefront homepage alone
	 */
	private void chooseStorefrontHomepageStandalone() {
		currentState = PARTIAL_PROCESS_CHOOSE_STOREFRONT_HOMEPAGE;
		storefrontOptionsPanel = new StorefrontOptionsPanel(jDialog, storefrontOptionsController,true);
		double[][]size = {
			{TableLayout.PREFERRED},
			{TableLayout.PREFERRED}};
		jDialog.getContentPane().setLayout(new TableLayout(size));
		jDialog.getContentPane().removeAll();
		jDialog.getContentPane().add(storefrontOptionsPanel, "0,0");
		jDialog.getContentPane().invalidate();
		jDialog.getContentPane().validate();
		jDialog.repaint();
		jDialog.pack();
		jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog.getSize(), location));
		jDialog.setVisible(true);
	}
	
	private void displaySuccessMessage(boolean isExistingUser) {
		// Setting step 4 makes a later window close count as completion in cancel().
		currentState = FULL_PROCESS_STEP4;
		boolean td = Registration.isProductRegistered("LP Template Designer");
		boolean alb = Registration.isProductRegistered("LP Album Designer");
		boolean cis = Registration.isProductRegistered("LP Production Studio");
		boolean proj = Registration.isProductRegistered("LP Projection Studio");
		boolean ia = Registration.isProductRegistered("LP Image Aligner");
		boolean hasRegisteredComponents = cis || proj || td || alb || ia;
		String additionalMsg = null;
		if(hasRegisteredComponents) {
			additionalMsg = "<html><br>Also, please note that this computer has the following<br>products registered:<br><br>";
			additionalMsg = new StringBuffer(additionalMsg).append("<b>").toString();
			if(cis) {
				additionalMsg = new StringBuffer(additionalMsg).append("&nbsp;&nbsp;&nbsp;&nbsp;- Production Studio<br>").toString();
			}
			if(proj) {
				additionalMsg = new StringBuffer(additionalMsg).append("&nbsp;&nbsp;&nbsp;&nbsp;- Projection Tool<br>").toString();
			}
			if(td) {
				additionalMsg = new StringBuffer(additionalMsg).append("&nbsp;&nbsp;&nbsp;&nbsp;- Composite Designer<br>").toString();
			}
			if(alb) {
				additionalMsg = new StringBuffer(additionalMsg).append("&nbsp;&nbsp;&nbsp;&nbsp;- Album Builder<br>").toString();
			}
			if(ia) {
				additionalMsg = new StringBuffer(additionalMsg).append("&nbsp;&nbsp;&nbsp;&nbsp;- LP Image Aligner<br>").toString();
			}
			additionalMsg = new StringBuffer(additionalMsg).append("</b>").toString();		
			// The restart note is added only when the projection product is registered while
			// running as a DSLP build that is not the projection build.
			if(proj && ImageMain.IS_DSLP && ! ImageMain.IS_PROJECTION) {
				additionalMsg = new StringBuffer(additionalMsg).append("<br>In order for these changes to take effect, you will need<br>to restart the program.").toString();
			}
		}
		// Rows are: 10-pixel margin, message, link line, text line, product list, 15-pixel gap,
		// buttons, 10-pixel margin.
		double[][] size = {
			{10, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, 10},
			{10, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, 15, TableLayout.PREFERRED, 10}};
		jDialog.getContentPane().setLayout(new TableLayout(size));
		jDialog.getContentPane().removeAll();
		JLabel jl = null;
		String msg = null;
		if(!isExistingUser) {
			msg = "<html>Thank you for registering your PhotoWorks software.<p><p>We've sent you an email to verify your account information<p>and to provide you with information about free training<p>opportunities available to you from PhotoWorks.";
			jl = new JLabel(msg,JLabel.CENTER);
			jDialog.getContentPane().add(jl, "1,1,3,1");
		} else {
			msg = "<html>Thank you for registering your PhotoWorks software.<p><p>";
			jl = new JLabel(msg);
			jDialog.getContentPane().add(jl, "1,1,3,1");
			// SUPPORT_PAGE is appended as the query string of the forwarder address.
			HyperLinkButton linkButton = new HyperLinkButton("Click here", "http://www.photoworks.example/website2/lpds_link_forwarder.php"+SUPPORT_PAGE);
			linkButton.setActionCommand("supportpageclicked");
			jDialog.getContentPane().add(linkButton, "1,2");
			msg = "<html>&nbsp;to review our online help manuals, training videos,";
			jl = new JLabel(msg);
			jDialog.getContentPane().add(jl, "2,2,3,2");
			msg = "<html>and sign up for our free live online training webinars:";
			jl = new JLabel(msg);
			jDialog.getContentPane().add(jl, "1,3,3,3");
			if(hasRegisteredComponents) {
				jl = new JLabel(additionalMsg);
				jDialog.getContentPane().add(jl, "1,4,3,4");
			}
		}
		// Equal 0.5 side columns center the OK button.
		double[][] buttonSize = {{0.5, TableLayout.PREFERRED, 0.5}, {TableLayout.PREFERRED}};
		JPanel buttonPanel = new JPanel(new TableLayout(buttonSize));
		JButton jbtn = new JButton("OK");
		jbtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				close();
				// The flag is set before closeSync is released, so anyone waiting on the
				// synchronizer sees the completed state.
				bRegistrationCompleted = true;
				closeSync.close();
			}
		});
		buttonPanel.add(jbtn, "1,0");
		jDialog.getContentPane().add(buttonPanel, "1,6,3,6");
		jDialog.pack();
		jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog.getSize(), location));
		jDialog.setVisible(true);
	}
	
	private void displayHomepageSetupSuccessMessage() {
		// Shares step 4 with the signup success, so closing this window also counts as completion.
		currentState = FULL_PROCESS_STEP4;
		double[][] size = {
				{10, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, 10},
				{10, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, 15, TableLayout.PREFERRED, 10}};
		jDialog.getContentPane().setLayout(new TableLayout(size));
		jDialog.getContentPane().removeAll();
		JLabel jl = null;
		String msg = null;
		msg = "<html>Your storefront homepage has been setup successfully.";
		jl = new JLabel(msg,JLabel.CENTER);
		jDialog.getContentPane().add(jl, "1,1,3,1");
		double[][] buttonSize = {{0.5, TableLayout.PREFERRED, 0.5}, {TableLayout.PREFERRED}};
		JPanel buttonPanel = new JPanel(new TableLayout(buttonSize));
		JButton jbtn = new JButton("OK");
		jbtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				close();
				bRegistrationCompleted = true;
				closeSync.close();
			}
		});
		buttonPanel.add(jbtn, "1,0");
		jDialog.getContentPane().add(buttonPanel, "1,5,3,5");
		jDialog.getContentPane().invalidate();
		jDialog.getContentPane().validate();
		jDialog.repaint();
		jDialog.pack();
		jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog.getSize(), location));
		jDialog.setVisible(true);
	}
	
	private void displayElectronicDepositDialog() {
		// Closing the window at this step offers only to continue or to exit the program.
		currentState = FULL_PROCESS_DIRECT_DEPOSIT_STEP;
		double[][] size = {
			{15, 0.5, TableLayout.PREFERRED, 0.5, 15},
			{20, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 30, TableLayout.PREFERRED, 30}};
		jDialog.getContentPane().setLayout(new TableLayout(size));
		jDialog.getContentPane().removeAll();
		JLabel jl = null;
		String msg = null;
		jl = new JLabel("<html><font size=5><strong>Electronic Payment Setup");
		jDialog.getContentPane().add(jl, "2,1");
		msg = "<html><font size=3>Before you will be able to receive your storefront sales revenue from<p>PhotoWorks, you are required to sign up for electronic payment. This allows<p>your money to be quickly and easily deposited into your bank account.<p><p>To sign up, first click on the link below. This will open your browser, with<p>the electronic payment form displayed on the page. Please print this form,<p>fill it out, and fax it to PhotoWorks (the fax number is on the form).";
		jl = new JLabel(msg, JLabel.CENTER);
		jDialog.getContentPane().add(jl, "1,3,3,3");
		final HyperLinkButton linkButton = new HyperLinkButton("&gt;&gt; Print Electronic Payment Form &lt;&lt;", "http://www.photoworks.example/website2/lpds_link_forwarder.php?p=electronic_deposit_form");
		linkButton.setExtraHtmlTagString("<font size=3><strong>");
		linkButton.setHorizontalAlignment(JLabel.CENTER);
		// The flow advances as soon as the link is clicked. There is no check that the form was
		// submitted.
		linkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// continue to the success message once the form link is clicked
				displaySuccessMessage(false);
			}
		});
		
		jDialog.getContentPane().add(linkButton, "1,5,3,5");
		jDialog.getContentPane().invalidate();
		jDialog.getContentPane().validate();
		jDialog.repaint();
		jDialog.pack();
		jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog.getSize(), location));
		jDialog.setVisible(true);
	}
	
	/**
	 * Posts the model to the server and then branches on the reply. If the connection fails, hMap
	 * stays null and nothing further happens, so "Try Again" leaves the user on the current step
	 * to resubmit. A reply that is empty or has no "success" entry is silently ignored.
	 */
	private void setupBillingPlan() {
		Document doc = model.toXML();
		WebServices ws = new WebServices(true);
		HashMap hMap = null;
		try {
			Document returnDoc = ws.postDocument(API_FUNCTION_SETUP_INITIAL_STOREFRONT_BILLING_PLAN, doc);
			hMap = (HashMap) ws.xmlPropertiesToMap(returnDoc);
		} catch (SSLHandshakeException sshe) {
			sshe.printStackTrace();
			String msg = "<html>There was a problem with the secure connection to the PhotoWorks <p>"+
							"server, which can be caused by having the incorrect date set on <p>"+
							"your computer. Please verify that this information is correct, <p>"+
							"then restart the computer and try again.<p><p>";
			showConnectionError(msg,sshe.toString());
		} catch (IOException ioe) {
			ioe.printStackTrace();
			showConnectionError(null,ioe.toString());
		}
		if(hMap != null && hMap.size() > 0) {
			String successStr = (String)hMap.get("success");
			if(successStr != null) {
				// Only the text "true", in any letter case, counts as success. Any other value
				// takes the server-error branch.
				boolean success = Boolean.valueOf(successStr).booleanValue();
				if(success) {
					// create the keyset if the chosen plan requires it
					String planID = model.getCustomerData("ChosenBillingPlan");
					boolean ret = false;
					// Plans other than "1", "2" and "7" need no keyset and go straight on. Only
					// these three create and upload a key pair.
					if(!"1".equals(planID) && !"2".equals(planID) && !"7".equals(planID)) {
						ret = true;
					} else {
						try {
							// The key pair is derived from the password held in the model, while
							// the upload below authenticates with the stored web album password.
							AsymmetricEncryptionUtils.EncodedKeyPair keys = AsymmetricEncryptionUtils.createLPKeyPair(model.getCustomerData("Password"));
							if(keys.privateKey == null || "".equals(keys.privateKey) || keys.publicKey == null || "".equals(keys.publicKey)) {
								// the private and/or public key(s) are blank
								ret = false;
							} else {
								// upload the private and public keys and clear the existing online ciphertext
								String tempPW = WebAlbumPreferences.getUserPassword();
								WebAlbumUtils.uploadPrivateKey(Registration.getPhotographerID(), tempPW, keys.privateKey);
								WebAlbumUtils.uploadPublicKey(Registration.getPhotographerID(), keys.publicKey);
								// The existing ciphertext is cleared only after both keys have
								// been uploaded. If either upload throws, the clear is skipped and
								// the exception is reported below.
								WebAlbumUtils.clearExistingOnlineCyphertext(Registration.getPhotographerID(), WebAlbumPreferences.getUserPassword());
								ret = true;
							}
							// The keyset flag is updated only on this path. It is left untouched
							// when no keyset is needed or when an exception is thrown.
							setNewKeysetCreated(ret);
						} catch(Exception e) {
							// something went wrong in trying to set the password, show
							// an error
							e.printStackTrace();
							// ret stays false after this error. If the user picks "Try Again", the
							// generic storefront error below is shown as well.
							String msg = new StringBuffer("<html>There was a problem processing your password. <p>Please report the following error to PhotoWorks:<p><p>").append(e).toString();
							showConnectionError(msg,e.toString());
						}
					}
					// A keyset failure (ret false) never reaches the deposit dialog or the success
					// message.
					if(ret && ("5".equals(planID) || "6".equals(planID))) {
						// they chose the direct deposit option so show them the dialog
						// for that
						displayElectronicDepositDialog();
					} else if(ret) {
						displaySuccessMessage(false);
					} else {
						String msg = "<html>There was a problem when trying to setup your <p>"+
						"registration information for your storefront account.<p><p>";
						showConnectionError(msg, "Could not setup credit card processing for your customers. Please<p>contact PhotoWorks.");
					}
				} else {
					// the call failed, display the error message
					String errorStr = (String) hMap.get("errormessage");
					if(errorStr == null || "".equals(errorStr)) {
						// fall back to a generic message
						errorStr = "Unknown Error";
					}
					String msg = "<html>There was a problem when trying to setup your <p>"+
									"registration information for your storefront account.<p><p>";
					// show the error message returned by the server
					showConnectionError(msg,errorStr);
				}
			}
		}
	}
	
	/**
	 * Method to show an error to the user, stating that we couldn't connect to the
	 * server and asking them if they want to retry or quit.
	 * @param headerString an optional message to prepend to the given error string
	 * @param error a String representation of the error
	 */
	protected void showConnectionError(String headerString, String error) {
		// When a header is given, it replaces the whole default text, so the result is header
		// followed by the error, for example "<html>...<p><p>" + "Unknown Error".
		String msg = new StringBuffer("<html>There was a problem connecting to the PhotoWorks <p>"+
							"server. Please wait a few seconds and try again. If<p>"+
							"this problem persists please report the follow error <p>"+
							"to PhotoWorks:<p><p>").append(error).toString();
		if(headerString != null) {
			msg = new StringBuffer(headerString).append(error).toString();
		}
		String[] options = new String[]{"Try Again", "Cancel and Close Program"};
		// Only option 0 returns to the caller, which then carries on from its current state. Any
		// other result, including closing this prompt (CLOSED_OPTION, -1), ends the program.
		int n = JOptionPane.showOptionDialog(parent, msg, "Error", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);	
		switch(n) {
			case 0:	// try again
				return;
			case 1:	// cancel and exit, or the user closed the window
			default:
				cancelAndExit();
				break;
			
		}	
	}
	
	/**
	 * Returns null both when the value is empty and when it is absent, because "".equals(null) is
	 * false and the stored null is returned.
	 */
	public String getOldPassword() {
		if(model != null && !"".equals(model.getCustomerData("ChangePWCurrentPassword"))) {
			return (model.getCustomerData("ChangePWCurrentPassword"));
		}
		return null;
	}
	
	/**
	 * Same null-on-empty rule as getOldPassword.
	 */
	public String getNewPassword() {
		if(model != null && !"".equals(model.getCustomerData("ChangePWNewPassword1"))) {
			return (model.getCustomerData("ChangePWNewPassword1"));
		}
		return null;
	}
	
	/**
	 * Reads straight from the login panel. It throws NullPointerException if no login panel has
	 * been built, as when the manager started on the storefront homepage step.
	 */
	public String getChangedUserPassword() {
		return existingUserLoginPanel.jtxtChangePWNewPassword1.getText();
	}
	
	/**
	 * The prompt shown depends on currentState, so every step method must set currentState before
	 * it is displayed. Choosing "Continue", or closing a prompt, leaves the dialog open unchanged.
	 */
	private void cancel() {
		String msg = null;
		String[] options = new String[2];
		// Skipping is allowed when that product is registered or when signup was not forced. It
		// changes step 1 from an exit-the-program prompt to a skip-storefront prompt.
		boolean isSkipAllowed = (Registration.isProductRegistered("LP Digital Studio V5") || !forceSignup);// allow skipping the signup if Digital Studio V5 is registered or they are not forced to sign up
		if(currentState.equals(PARTIAL_PROCESS_CHANGE_PASSWORD) || currentState.equals(PARTIAL_PROCESS_CHOOSE_STOREFRONT_HOMEPAGE)) {
			msg = "<html>Are you sure you want to cancel?";
			options[0] = "Cancel";
			options[1] = "Continue";
			// The default button is "Continue", so pressing Enter keeps the setup open.
			int n = JOptionPane.showOptionDialog(jDialog, msg, "Cancel Setup?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);	
			switch(n) {
				case 0:	// user accepted cancelling (close and return)
					bRegistrationCompleted = false;		// registration was not completed
					close();
					closeSync.close();
					return;
			}		
		} else if(currentState.equals(FULL_PROCESS_STEP1) && !isSkipAllowed) {
			msg = "<html>Are you sure you want to cancel the account setup? This <strong>free</strong> process must<p>"+
						"be completed before you can start using the program, and only takes a few minutes.<p>"+
						"If you would like to quit the process and close the program, click 'Cancel Setup and<p>"+
						"Close'. Otherwise, selct 'Continue' to return to the setup.";
			options[0] = "Cancel Setup and Close Program";
			options[1] = "Continue";
			int n = JOptionPane.showOptionDialog(jDialog, msg, "Cancel Setup?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);	
			switch(n) {
				case 0:	// they said to cancel and exit
					cancelAndExit();
					break;
			}
		} else if(currentState.equals(FULL_PROCESS_STEP2) || currentState.equals(FULL_PROCESS_STEP3) ||
				(currentState.equals(FULL_PROCESS_STEP1) && isSkipAllowed)) {
			msg = "<html>Are you sure you want to cancel the storefront setup? You will not be able to<p>"+
						"use the storefronts until this is completed. If you choose not to use the PhotoWorks<p>"+
						"Storefronts, click 'Skip Storefront Setup for Now'. Otherwise, select 'Continue' to<p>"+
						"return to the setup.";
			options[0] = "Skip Storefront Setup for Now";
			options[1] = "Continue";
			int n = JOptionPane.showOptionDialog(jDialog, msg, "Cancel Setup?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);	
			switch(n) {
				// Skipping closes the dialog without marking registration completed.
				case 0:	// user chose to skip the rest of the setup
					close();
					closeSync.close();
					break;
			}		
		} else if(currentState.equals(FULL_PROCESS_DIRECT_DEPOSIT_STEP)) {
			msg = "<html>Are you sure you want to cancel the storefront setup? You must fill out the electronic<p>"+
						"payment form in order to receive your commissions from PhotoWorks. If you would like to quit<p>"+
						"the process and close the program, click 'Cancel Setup and Close'. Otherwise, select<p>"+
						"'Continue' to return to the setup.";
			options[0] = "Cancel Setup and Close Program";
			options[1] = "Continue";
			int n = JOptionPane.showOptionDialog(jDialog, msg, "Cancel Setup?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);	
			switch(n) {
				case 0:	// they said to cancel and exit
					cancelAndExit();
					break;
			}
		} else if(currentState.equals(FULL_PROCESS_STEP4)) {
			// close the window, they're done
			bRegistrationCompleted = true;
			close();
			closeSync.close();
		}
	}
	
	protected void cancelAndExit() {
		// The flag and the synchronizer are settled before systemExit, so waiters are released
		// with a not-completed result.
		bRegistrationCompleted = false;		// registration was not completed
		close();
		closeSync.close();
		ImageMain.mainImageMain.systemExit();
	}
	
	public boolean isRegistrationCompleted() {
		return bRegistrationCompleted;
	}
	
	public boolean checkIfNewKeysetCreated() {
		return bNewKeysetCreated;
	}
	
	public void setNewKeysetCreated(boolean created) {
		bNewKeysetCreated = created;
	}
	
	private void close() {
		// Disposing ends the modal wait on setVisible(true). It does not release closeSync, so
		// callers must do that themselves.
		jDialog.dispose();
	}

	public void windowClosing(WindowEvent e) {
		cancel();
	}

	public void windowIconified(WindowEvent we) { }
	public void windowDeiconified(WindowEvent we) { }
	public void windowOpened(WindowEvent we) { }
	public void windowDeactivated(WindowEvent we) { }
	public void windowActivated(WindowEvent we) { }
	public void windowClosed(WindowEvent we) { }
	
	/**
	 * Reacts to status events from the step controllers. Unknown property names, STATUS_FAILED and
	 * STATUS_NONE are ignored. The new value must not be null for the handled names, or equals()
	 * throws NullPointerException.
	 */
	public void propertyChange(PropertyChangeEvent pce) {
		if(pce.getPropertyName().equals(MODULE_NEW_ACCOUNT_SETUP)) {
			if(pce.getNewValue().equals(STATUS_CONTINUE)) {
				setupStorefrontOptions();
			} else if(pce.getNewValue().equals(STATUS_CANCELLED)) {
				cancelAndExit();
			}
		} else if(pce.getPropertyName().equals(MODULE_CHANGE_USER_PASSWORD)) {
			if(pce.getNewValue().equals(STATUS_CONTINUE)) {
				// show success message
				String msg = null;
				// Uses startingState rather than currentState because it depends on how the
				// manager was launched, not on the step currently shown.
				if(PARTIAL_PROCESS_CHANGE_PASSWORD.equals(startingState)) {
					// they were using it just to change their password
					msg = "<html>Your password has been changed successfully.";
				} else {
					// they were using it to currently register
					msg = "<html>Your password has been changed successfully. Please continue<p>"+
							"by logging in with your new information.";
				}
				SwingUtils.showMessageLater(jDialog, msg, "Password Changed", JOptionPane.INFORMATION_MESSAGE);
			} else if(pce.getNewValue().equals(STATUS_CANCELLED)) {
				cancelAndExit();
			}
		} else if(pce.getPropertyName().equals(MODULE_EXISTING_USER_LOGIN)) {
			if(pce.getNewValue().equals(STATUS_CONTINUE)) {
				// The login controller is always created before any login panel exists, so it is
				// non-null when this event arrives.
				if(existingUserLoginController.getDidWeResetKeyset()) {
					// a new keyset was created during login
					setNewKeysetCreated(true);
				}
				displaySuccessMessage(true);
			} else if(pce.getNewValue().equals(STATUS_CANCELLED)) {
				cancelAndExit();
			}
		} else if(pce.getPropertyName().equals(MODULE_CHOOSE_STOREFRONT_BILLING_PLAN) ) {
			if(pce.getNewValue().equals(STATUS_CONTINUE)) {
				// show pane for entering in credit card information
				if(PARTIAL_PROCESS_CHOOSE_STOREFRONT_HOMEPAGE.equals(startingState)) {
					// they are just creating a new homepage, not signing up for an account
					displayHomepageSetupSuccessMessage();
				} else {
					setupCreditCardInformation();
				}
			} else if(pce.getNewValue().equals(STATUS_FINISH)) {
				// submit the data to the server
				setupBillingPlan();
			} else if(pce.getNewValue().equals(STATUS_GOBACK)) {
				// go back to the new-account setup pane
				createAccountOrLogin();
			} else if(pce.getNewValue().equals(STATUS_CANCELLED)) {
				cancelAndExit();
			}
		} else if(pce.getPropertyName().equals(MODULE_SUBMIT_CREDIT_CARD) ) {
			if(pce.getNewValue().equals(STATUS_CONTINUE)) {
				// submit the data to the server
				setupBillingPlan();
			} else if(pce.getNewValue().equals(STATUS_GOBACK)) {
				// go back to the storefront options
				setupStorefrontOptions();
			} else if(pce.getNewValue().equals(STATUS_CANCELLED)) {
				cancelAndExit();
			}
		}
	}
}
