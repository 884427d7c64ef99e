/*
 * Validates the new-account form, checks the chosen email with the server, then creates or updates
 * the photographer account and reports the outcome to a listener. The panel calls
 * checkRegistrationInput on its submit command. That method copies every field into the
 * RegistrationDataModel, runs the local checks in a fixed order and stops at the first failure
 * with a warning dialog. Once the email is cleared, createPhotographerAccount does the remote
 * calls and records the new ID, login and registered components. Success and cancel are announced
 * as "new_account_setup" property changes, and a flag remembers a created account so a later
 * submit updates it instead of creating another.
 */
package com.torberel.utils.account;

import com.torberel.client.ImageMain;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.utils.EncryptionUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class NewAccountSetupController {
    
    /**
     * Receives the setup outcome events; it is registered only for the "new_account_setup"
     * property name.
     */
    PropertyChangeListener      listener = null;
    PropertyChangeSupport       propertyChangeSupport = null;
    
    /**
     * Holds the form values copied by saveAllTextfields and, after success, the PHOTOGRAPHER_ID;
     * createPhotographerAccount reads every account field from here rather than from the panel.
     */
    private RegistrationDataModel model = null;
    
    /**
     * Set only at the end of a fully successful createPhotographerAccount; while false, that
     * method takes the create branch even when Registration already holds an ID.
     */
    private boolean createdAccountInThisDialogAlready = false;
    
    public NewAccountSetupController(PropertyChangeListener pcl, RegistrationDataModel model) {
        this.listener = pcl;
        
        this.model = model;
        
        // This controller is the event source; PropertyChangeSupport skips events whose old and
        // new values are equal, and each status pair fired here differs.
        propertyChangeSupport = new PropertyChangeSupport(this);
        propertyChangeSupport.addPropertyChangeListener("new_account_setup", listener);
    }
    
    /**
     * Entry point for the panel's submit action; every failed check shows a warning via
     * showMessageLater and returns before any later check or server call runs.
     */
    protected void checkRegistrationInput(NewAccountSetupPanel panel) {
        // Copied before validating, so the model keeps what was typed even when a check below
        // rejects it.
        saveAllTextfields(panel);
        
        // Blank means exactly empty, so a field of only spaces passes here, though the trimmed
        // password test below still catches that case; the web site field is the one text field
        // not required.
        if (   "".equals(panel.jtxtFirstName.getText()) || "".equals(panel.jtxtLastName.getText()) ||
               "".equals(panel.jtxtStudioName.getText()) || "".equals(panel.jtxtPhoneNumber.getText()) ||
               "".equals(panel.jtxtAddressLine1.getText()) || "".equals(panel.jtxtCity.getText()) ||
               "".equals(panel.jtxtState.getText()) || "".equals(panel.jtxtZipCode.getText()) ||
               "".equals(panel.jtxtEmailAddress.getText()) || "".equals(panel.jtxtConfirmEmailAddress.getText()) ||
               "".equals(panel.jtxtPassword.getText()) || "".equals(panel.jtxtConfirmPassword.getText())) {
            String msg = "<html>Please fill in all fields.";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Enter all fields", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Counts digits only, so spaces and punctuation are ignored: "(212) 555-0100" has 10
        // digits and passes, "555-0100" has 7 and fails; more than 10 digits is allowed.
        char[] phone = panel.jtxtPhoneNumber.getText().toCharArray();
        int count = 0;
        for (int ct=0; ct<phone.length; ct++) {
            if (Character.isDigit(phone[ct])) {
                count++;
            }
        }
        if (count < 10) {
            String msg = "<html>Please enter a valid phone number, <p>including your area code.";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Enter VALID phone number", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Untrimmed length must be exactly 2, so " NY" (3 characters) and "N" (1) both fail.
        if (panel.jtxtState.getText().length()!=2) {
            String msg = "<html>Your state can only contain two characters. For<p>instance, you should enter 'NY' instead of 'New York'.";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Invalid State", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        String email = panel.jtxtEmailAddress.getText();
        // Only requires an '@' and a '.' somewhere, in any order; "a.b@c" passes.
        if (email.indexOf("@")==-1 || email.indexOf(".")==-1) {
            String msg = "<html>Please enter a valid email address.";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Enter valid email address", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        String confirmedEmail = panel.jtxtConfirmEmailAddress.getText();
        if (!email.equals(confirmedEmail)) {
            String msg = "<html>The 'Email Address' and 'Confirm Email' fields do not match.<p>Please make sure they are identical.";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Mismatched email address", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        
        // Trimmed before the length test, so "  abc  " counts as 3 characters and fails; this
        // trimmed form is also what createPhotographerAccount hashes.
        String pw = panel.jtxtPassword.getText().trim();
        if (pw.toCharArray().length < 6) {
            String msg = "<html>Your password must be at least 6 characters long.";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Must be 6 characters", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        
        // Both sides are trimmed, so spaces at the ends of only one field do not cause a mismatch.
        String confirmedPW = panel.jtxtConfirmPassword.getText().trim();
        if (!pw.equals(confirmedPW)) {
            String msg = "<html>The 'Create Password' and 'Confirm Password' fields do not match.<p>Please make sure they are identical.";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Mismatched password", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        
        // Ends true only when the server reports the email as taken by an account the current
        // photographer ID does not already use.
        boolean b = false;
        if (Registration.getPhotographerID()==null || "".equals(Registration.getPhotographerID())) {
            try {
                // No photographer ID yet, so any existing account with this email is a conflict.
                b = WebAlbumUtils.isExistingUser(email);
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                // A null header makes the panel show its default connection text; that dialog
                // offers retry or cancel, and either way this submit ends here.
                panel.showConnectionError(null, ioe.toString());
                return;
            }
        } else if (Registration.getPhotographerID()!=null && !"".equals(Registration.getPhotographerID())) {
            String username = null;
            try {
                // With an ID already set, the email is checked only when it differs from that
                // account's current username, so resubmitting the same email for one's own account
                // is not flagged.
                username = WebAlbumUtils.getUserName(Registration.getPhotographerID());
                if (!email.equals(username)) {
                    b = WebAlbumUtils.isExistingUser(email);
                }
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                panel.showConnectionError(null, ioe.toString());
                return;
            }
        }
        if (b) {
            String msg = "<html>There is an account that already exists for <p>the email address that you specified. Please <p>use a different email address.";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Email address used", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // On failure createPhotographerAccount has already shown its own message, so nothing more
        // is shown here; the preference and the continue event happen only on success.
        if (createPhotographerAccount(panel)) {
            // Set the preference stating that a user was created with this wizard
            SystemPreferences.setWasUserCreatedWithNewRegistrationProcess(true);
            SystemPreferences.saveSystemPreferences();
            
            // Listeners tell outcomes apart by the new value: "operation_continue" here,
            // "operation_cancelled" from cancel.
            propertyChangeSupport.firePropertyChange("new_account_setup", "operation_status_none", "operation_continue");
        }
    }
    
    /**
     * Copies all thirteen text fields into the model under their matching keys, with no trimming
     * or checks.
     */
    private void saveAllTextfields(NewAccountSetupPanel panel) {
        model.setCustomerData(RegistrationDataModel.FIRST_NAME, panel.jtxtFirstName.getText());
        model.setCustomerData(RegistrationDataModel.LAST_NAME, panel.jtxtLastName.getText());
        model.setCustomerData(RegistrationDataModel.STUDIO_NAME, panel.jtxtStudioName.getText());
        model.setCustomerData(RegistrationDataModel.PHONE_NUMBER, panel.jtxtPhoneNumber.getText());
        model.setCustomerData(RegistrationDataModel.ADDRESS_LINE_1, panel.jtxtAddressLine1.getText());
        model.setCustomerData(RegistrationDataModel.CITY, panel.jtxtCity.getText());
        model.setCustomerData(RegistrationDataModel.STATE, panel.jtxtState.getText());
        model.setCustomerData(RegistrationDataModel.ZIP_CODE, panel.jtxtZipCode.getText());
        model.setCustomerData(RegistrationDataModel.WEB_SITE, panel.jtxtWebSite.getText());
        model.setCustomerData(RegistrationDataModel.EMAIL_ADDRESS, panel.jtxtEmailAddress.getText());
        model.setCustomerData(RegistrationDataModel.CONFIRMED_EMAIL_ADDRESS, panel.jtxtConfirmEmailAddress.getText());
        model.setCustomerData(RegistrationDataModel.PASSWORD, panel.jtxtPassword.getText());
        model.setCustomerData(RegistrationDataModel.CONFIRMED_PASSWORD, panel.jtxtConfirmPassword.getText());
    }
    
    /**
     * Creates the photographer account, or updates it if it was already
     * created in this dialog, then sets its password, registers its components
     * and stores the login. Shows an error message and returns false on failure.
     */
    private boolean createPhotographerAccount(NewAccountSetupPanel panel) {
        // The trimmed password hashed by EncryptionUtils.md5Hash; the same value is sent to the
        // server below and saved as the remembered login password.
        String encryptedPassword = EncryptionUtils.md5Hash(model.getCustomerData(model.PASSWORD).trim().getBytes());
        
        String retval = null;
        boolean resetPWSuccessful = false;
        try {
            // Update only when an ID exists and this controller itself created the account; an ID
            // set before this controller existed still leads to the create branch.
            if (Registration.getPhotographerID()!=null && !"".equals(Registration.getPhotographerID()) && createdAccountInThisDialogAlready) {
                
                retval = WebAlbumUtils.updatePhotographerAccount(Registration.getPhotographerID(),
                                                                 model.getCustomerData(model.FIRST_NAME),
                                                                 model.getCustomerData(model.LAST_NAME),
                                                                 model.getCustomerData(model.EMAIL_ADDRESS),
                                                                 model.getCustomerData(model.STUDIO_NAME),
                                                                 model.getCustomerData(model.PHONE_NUMBER),
                                                                 model.getCustomerData(model.ADDRESS_LINE_1),
                                                                 model.getCustomerData(model.CITY),
                                                                 model.getCustomerData(model.STATE),
                                                                 model.getCustomerData(model.ZIP_CODE),
                                                                 model.getCustomerData(model.WEB_SITE));
                // The update call signals success with "accept"; mapping that to the existing ID
                // lets the rest of the method treat both branches alike, with null meaning
                // failure.
                if (!"accept".equals(retval)){
                    retval = null;
                } else {
                    retval = Registration.getPhotographerID();
                }
            } else {
                // Its result is used below as the new photographer ID unless it is null or
                // "user_exists".
                retval = WebAlbumUtils.createPhotographerAccountNoEmail(false,
                                                                        model.getCustomerData(model.FIRST_NAME),
                                                                        model.getCustomerData(model.LAST_NAME),
                                                                        model.getCustomerData(model.EMAIL_ADDRESS),
                                                                        model.getCustomerData(model.STUDIO_NAME),
                                                                        model.getCustomerData(model.PHONE_NUMBER),
                                                                        model.getCustomerData(model.ADDRESS_LINE_1),
                                                                        model.getCustomerData(model.CITY),
                                                                        model.getCustomerData(model.STATE),
                                                                        model.getCustomerData(model.ZIP_CODE),
                                                                        model.getCustomerData(model.WEB_SITE));
            }
            
            // The password is set by email address only after the account call returned a usable
            // ID; a "user_exists" result skips it and leaves resetPWSuccessful false.
            if (retval!=null && !"user_exists".equals(retval)) {
                resetPWSuccessful = WebAlbumUtils.silentlyUpdatePhotographerPW(model.getCustomerData(model.EMAIL_ADDRESS), encryptedPassword);
            }
            
        } catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            String msg = "<html>There was an error creating your account with <p>Acme Imaging. Please wait a few seconds and press the <p>Next > button again. If this problem persists please <p>report the following error to Acme Imaging:<p><p>";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Error creating account", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // "user_exists" is excluded from the first test so it reaches its own message below; any
        // other result needs both a non-null ID and a successful password call. For example, an ID
        // with a failed password call lands in the first branch.
        if (retval==null || (!resetPWSuccessful && !"user_exists".equals(retval))) {
            String msg = "<html>There was an error creating your account with <p>Acme Imaging. Please wait a few seconds and press the <p>Next > button again. If this problem persists please <p>report the following error to Acme Imaging:<p><p>" +
                         "Error inserting user into the database.";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Error creating account", JOptionPane.ERROR_MESSAGE);
            return false;
        } else if ("user_exists".equals(retval)) {
            String msg = "<html>There was an error creating your account with Acme Imaging<p>because there is already an existing account with<p>the email address you entered. Please use the < Back<p>button to go back and enter in a different email address.<p>If you continue to get this error, please report it to <p>Acme Imaging.";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Error creating account", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        String newPhotographerID = retval;
        String emailAddress = model.getCustomerData(model.EMAIL_ADDRESS);
        
        ArrayList list = null;
        try {
            // Fetched before anything is stored, so an IOException here returns false with
            // Registration, the model and the saved login all left as they were.
            list = WebAlbumUtils.getRegisteredComponents(newPhotographerID);
        } catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            String msg = "<html>There was an error creating your account with <p>Acme Imaging. Please wait a few seconds and press the <p>Next > button again. If this problem persists please <p>report the following error to Acme Imaging:<p><p>";
            panel.showConnectionError(msg, ioe.toString());
            return false;
        }
        
        // From here on nothing can return false: the ID goes into both Registration and the model,
        // then the fetched components are registered.
        Registration.setPhotographerID(newPhotographerID);
        model.setCustomerData(RegistrationDataModel.PHOTOGRAPHER_ID, newPhotographerID);
        
        Registration.registerComponents(list);
        
        // The email becomes the stored username and the hash the stored password, with
        // remember-login on, written out at once by saveWebAlbumPreferences.
        WebAlbumPreferences.setUserName(model.getCustomerData(model.EMAIL_ADDRESS));
        WebAlbumPreferences.setUserPassword(encryptedPassword);
        WebAlbumPreferences.setRememberLogin(true);
        WebAlbumPreferences.saveWebAlbumPreferences();
        
        // Resets the main application's menu bar once the new login and components are in place.
        ImageMain.mainImageMain.resetMenuBar();
        
        // Set last, so only a run that reached this point makes the next submit update the account
        // instead of creating one.
        createdAccountInThisDialogAlready = true;
        
        return true;
    }
    
    /**
     * Called from the panel's showConnectionError when the user does not choose Try Again.
     */
    protected void cancel() {
        propertyChangeSupport.firePropertyChange("new_account_setup", "operation_status_none", "operation_cancelled");
    }
    
}
