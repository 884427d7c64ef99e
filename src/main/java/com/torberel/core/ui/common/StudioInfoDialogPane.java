/*
 * Edits a studio's name, contact details and lab account credentials held in a StudioProfile.
 * loadDialogPane stacks three sub-forms (studio name, contact, account) in rows 1, 3 and 5 of the
 * content grid and fills them from the profile, marking required fields with an asterisk. On the
 * forward action, handleActionEvent copies the fields into the profile, saves it, and picks the
 * dialog result from isProfileIntact. If the intact state flipped and the parent is an
 * OrderManageToolWindow, it also re-evaluates all orders and refreshes the order displays. The
 * back action only sets the fail code.
 */
package com.torberel.core.ui.common;

import com.torberel.core.DigitalException;
import com.torberel.core.StudioProfile;
import com.torberel.core.manage.order.OrderManageToolWindow;
import com.torberel.core.ui.DialogPane;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowFormListener;
import com.torberel.core.ui.WindowPane;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

public class StudioInfoDialogPane extends DialogPane {

	private static final long serialVersionUID = 0L;

	private static final String TextStudioProfileName = "Studio Name*:";
	private static final String TextStudioContactName = "Contact Name:";
	private static final String TextStudioContactPhone = "Contact Phone:";
	private static final String TextStudioAccountPassword = "Lab Account Password*:";

	/**
	 * Kept here so it can be checked against OrderManageToolWindow and passed as the owner of the
	 * warning dialog.
	 */
	private WindowPane mParent = null ;
	
	private StudioProfile mStudioProfile;
	
	JTextField mStudioProfileNameTxt;
	JTextField mStudioContactNameTxt;
	JTextField mStudioContactPhoneTxt;
	JTextField mStudioContactEmailTxt;
	JTextField mStudioAccountIdenTxt;
	JTextField mStudioAccountPasswordTxt;
	
	
	
	
	public StudioInfoDialogPane(WindowFormListener windowFormListener, WindowPane parent, StudioProfile studioProfile) {
		super(windowFormListener, parent, "Studio Contact & Account Information", 0);
		mParent = parent;
		mStudioProfile = studioProfile;
	}

	protected void loadDialogPane(WindowForm contentForm) {
		// main panel holding the sub panels
		contentForm.insertRow(0, WindowForm.kExternalBorder);
		contentForm.insertRow(1, -2D);
		contentForm.insertRow(2, WindowForm.kInternalBorder);
		contentForm.insertRow(3, -2D);
		contentForm.insertRow(4, WindowForm.kInternalBorder);
		contentForm.insertRow(5, -2D);
		contentForm.insertRow(6, WindowForm.kExternalBorder);
		contentForm.insertColumn(0, WindowForm.kExternalBorder);
		contentForm.insertColumn(1, -1D);
		contentForm.insertColumn(2, WindowForm.kExternalBorder);
		
		// studio name info panel
		WindowForm studioProfileForm = loadWindowForm();
		// Borders above and below pad the single name row. Column 2 is the 300-wide field column
		// and column 0 holds the label.
		studioProfileForm.insertRow(0, WindowForm.kExternalBorder);
		studioProfileForm.insertRow(1, -2D);
		studioProfileForm.insertRow(2, WindowForm.kExternalBorder);
		studioProfileForm.insertColumn(0, -2D);
		studioProfileForm.insertColumn(1, WindowForm.kInternalBorder);
		studioProfileForm.insertColumn(2, 300D);
		mStudioProfileNameTxt = studioProfileForm
		.loadTxtComponent(TextStudioProfileName, null, "2,1",
				"0,1", 1);
		mStudioProfileNameTxt.setText(mStudioProfile.getStudioName());
		contentForm.add(studioProfileForm, "1,1");
		
		
		//contact information panel
		WindowForm studioContactForm = loadWindowForm("Contact Information", 16);
				
		studioContactForm.insertRow(0, WindowForm.kExternalBorder);
		studioContactForm.insertRow(1, -2D);
		studioContactForm.insertRow(2, WindowForm.kInternalBorder);
		studioContactForm.insertRow(3, -2D);
		studioContactForm.insertRow(4, WindowForm.kInternalBorder);
		studioContactForm.insertRow(5, -2D);
		studioContactForm.insertRow(6, WindowForm.kExternalBorder);
		studioContactForm.insertColumn(0, -2D);
		studioContactForm.insertColumn(1, WindowForm.kInternalBorder);
		studioContactForm.insertColumn(2, 300D);
		mStudioContactNameTxt = studioContactForm
				.loadTxtComponent(TextStudioContactName, null, "2,1",
							"0,1", 1);
		mStudioContactNameTxt.setText(mStudioProfile.getContactName());
		
		mStudioContactPhoneTxt = studioContactForm
				.loadTxtComponent(TextStudioContactPhone, null, "2,3",
							"0,3", 1);
		mStudioContactPhoneTxt.setText(mStudioProfile.getContactPhone());
		
		// Contact email and account number get an asterisk only when the profile requires them;
		// the studio name and password labels always carry one.
		String emailLbl = mStudioProfile.isContactEmailRequired() ? "Contact Email*:" : "Contact Email:";
		mStudioContactEmailTxt = studioContactForm
				.loadTxtComponent(emailLbl, null, "2,5",
							"0,5", 1);
		mStudioContactEmailTxt.setText(mStudioProfile.getContactEmail());
		contentForm.add(studioContactForm, "1,3");
		
		// studio account info panel
		WindowForm studioAccountForm = loadWindowForm("Account Information: " + 
							mStudioProfile.getCatalogName(), 16);
		
		studioAccountForm.insertRow(0, WindowForm.kExternalBorder);
		studioAccountForm.insertRow(1, -2D);
		// The password row exists only when the profile requires a password, giving five rows (0
		// to 4) instead of three (0 to 2). This choice is made once, when the pane is built.
		if (mStudioProfile.isAccountPasswordRequired()) {
			studioAccountForm.insertRow(2, WindowForm.kInternalBorder);
			studioAccountForm.insertRow(3, -2D);
			studioAccountForm.insertRow(4, WindowForm.kExternalBorder);
		} else {
			studioAccountForm.insertRow(2, WindowForm.kExternalBorder);
		}
		
		studioAccountForm.insertColumn(0, -2D);
		studioAccountForm.insertColumn(1, WindowForm.kInternalBorder);
		studioAccountForm.insertColumn(2, 300D);
		
		String accountNumLbl = "Lab Account Number:";
		if (mStudioProfile.isAccountIdenRequired()) {
			accountNumLbl = "Lab Account Number*:";
		}
		
		mStudioAccountIdenTxt = studioAccountForm
			.loadTxtComponent(accountNumLbl, null, "2,1", "0,1", 1);
		mStudioAccountIdenTxt.setText(mStudioProfile.getAccountIden());
		
		// Without this branch mStudioAccountPasswordTxt stays null, and handleActionEvent relies
		// on that to skip the password.
		if (mStudioProfile.isAccountPasswordRequired()) {
			mStudioAccountPasswordTxt = studioAccountForm
					.loadTxtComponent(TextStudioAccountPassword, null, "2,3",
								"0,3", 1);
			mStudioAccountPasswordTxt.setText(mStudioProfile.getAccountPassword());
		}
		contentForm.add(studioAccountForm, "1,5");

	}

	protected void dropDialogPane() {

	}

	protected void handleActionEvent(ActionEvent event) {
		if (mDialogPaneForeCTag.equals(event.getActionCommand())) {
			// Captured before any setter or the save runs, so the later comparison can tell
			// whether this edit changed the profile's intact state.
			boolean intactInitially = mStudioProfile.isProfileIntact();
			
			mStudioProfile.setStudioName(mStudioProfileNameTxt.getText());
			mStudioProfile.setContactName(mStudioContactNameTxt.getText());
			mStudioProfile.setContactPhone(mStudioContactPhoneTxt.getText());
			mStudioProfile.setContactEmail(mStudioContactEmailTxt.getText());
			mStudioProfile.setAccountIden(mStudioAccountIdenTxt.getText());
			// When no password field was built, the profile's stored password is left as it was.
			if (mStudioAccountPasswordTxt != null) {
				mStudioProfile.setAccountPassword(mStudioAccountPasswordTxt.getText());
			}
			
			
			// Saved before the validity check, so the profile is saved even when the entered
			// values leave it incomplete.
			mStudioProfile.saveProfile();
			
			boolean isIntactAfterSave = mStudioProfile.isProfileIntact();
			
			//
			// update the order evaluation only when evaluation
			// output changed.
			//
			if (mStudioProfile.isProfileIntact()) {
				setPassCode();
				// A refresh runs only on a change of state. For example, a profile that was not
				// intact and becomes intact (false to true) triggers it, while one that stays
				// intact does not. Other parent window types never trigger it.
				if ((intactInitially != isIntactAfterSave) && mParent instanceof OrderManageToolWindow) {
					try {
						((OrderManageToolWindow) mParent).mOrderManageTool.getMarketOrderList().updateAllOrderGeneralSettings();
						((OrderManageToolWindow) mParent).mOrderManageTool.updateOrderManagerDisplays();
					} catch (DigitalException de) {
						// A failed refresh is only printed; the dialog result already set still
						// stands.
						de.printStackTrace();
					}
				}	
				
			} else {
				// The no-go code is set and any refresh is done before the stop dialog lists the
				// profile's input warnings.
				setNoGoCode();
				//
				// update the order evaluation only when evaluation
				// output changed.
				//
				if ((intactInitially != isIntactAfterSave) && mParent instanceof OrderManageToolWindow) {
					try {
						((OrderManageToolWindow) mParent).mOrderManageTool.getMarketOrderList().updateAllOrderGeneralSettings();
						((OrderManageToolWindow) mParent).mOrderManageTool.updateOrderManagerDisplays();
					} catch (DigitalException de) {
						de.printStackTrace();
					}
				}	
				showStopDialog(mParent,
						mStudioProfile.getInputWarningMessages(),
						"Invalid Studio Information");
			} 
		} else if (mDialogPaneBackCTag.equals(event.getActionCommand())) {
			// Back leaves the profile untouched and reports failure.
			setFailCode();
		}

	}

	protected void handleChangeEvent(ChangeEvent event) {

	}

	protected void updateDialogPane() {

	}

}
