package com.torberel.utils.account;

import com.torberel.client.ImageMain;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.utils.AsymmetricEncryptionUtils;
import com.torberel.utils.EncryptionUtils;
import com.torberel.utils.SwingUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class ExistingUserLoginController {

    /** Hold onto the property change listener */
    PropertyChangeListener listener = null;
    /** Facilite firing property change events */
    PropertyChangeSupport propertyChangeSupport = null;

    /** The registration model, which holds the user's inputted data */
    private RegistrationDataModel model = null;

    /** Did we sucessfully reset a private key? */
    private boolean bDidWeResetKeyset = false;

/**
 * Invoked once upon the initialization of this class. Constructor accepts the following
 * parameters
 *
 * @param pcl PropertyChangeListener
 * @param model RegistrationDataModel
 */
    public ExistingUserLoginController(PropertyChangeListener pcl, RegistrationDataModel model) {

        listener = pcl;

        this.model = model;

        propertyChangeSupport = new PropertyChangeSupport(this);

        propertyChangeSupport.addPropertyChangeListener("existing_user_login", listener);
        propertyChangeSupport.addPropertyChangeListener("change_user_password", listener);

    }

/**
 * checkLoginInput
 *
 * @param panel ExistingUserLoginPanel
 */
    protected void checkLoginInput(ExistingUserLoginPanel panel) {

        String userName = panel.jtxtLoginEmailAddress.getText().trim();
        String pw = panel.jtxtLoginPassword.getText().trim();

        // cache this
        model.setCustomerData("LoginEmailAddress", userName);
        model.setCustomerData("LoginEmailPassword", pw);

        if(("".equals(userName)) ||
           ("".equals(pw))) {

            // missing input, just let them try again
            String msg = "<html>Please enter a username (your email address) <p>and your TorbeRel account password.";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Enter Account Info", JOptionPane.WARNING_MESSAGE);
            return;

        }

        // get the md5 hash of the password
        String md5 = EncryptionUtils.md5Hash(pw.getBytes()); // password_md5

        String uid = null; // photographerId
        try {
            uid = WebAlbumUtils.getUserID(userName);
        }
        catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            panel.showConnectionError(null, ioe.toString());
            return;
        }

        if(uid == null) {

            // no match on the server
            SwingUtils.showMessageLater(panel.parentComponent, "<html>The username you specified does not <p>exist. Please try again.", "Incorrect Username", JOptionPane.WARNING_MESSAGE);

            return;

        }

        boolean b = false; // result, if true username and password matched
        ArrayList list = null;
        try {
            b = checkUserPassword(uid, md5);
            if(b) {
                // valid user, get the registered components
                list = WebAlbumUtils.getRegisteredComponents(uid);
            }
        }
        catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            panel.showConnectionError(null, ioe.toString());
            return;
        }

        if(b == true) {

            //set the user name and password in the preferences manager

            final String pw_md5 = md5;

            WebAlbumPreferences.setUserName(userName);
            WebAlbumPreferences.setUserPassword(pw_md5);
            WebAlbumPreferences.setRememberLogin(true);
            WebAlbumPreferences.saveWebAlbumPreferences();

            // cache the photographerID
            Registration.setPhotographerID(uid);
            model.setCustomerData("PhotographerID", uid);

            Registration.registerComponents(list);

            ImageMain.mainImageMain.resetMenuBar();

            propertyChangeSupport.firePropertyChange("existing_user_login", "operation_status_none", "operation_continue");

        }
        else {

            // incorrect password
            String msg = "<html>Incorrect password. Please try again.<p><p>If you have forgotten your password use <p>the Send New Password button to have a new <p>password emailed to you.";
            String[] options = { "Send New Password", "Try Again" };
            int n = JOptionPane.showOptionDialog(panel.parentComponent, msg, "Incorrect Password", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);

			if(n == JOptionPane.YES_OPTION) {
                // ahhh. the user forgot their password. Check to see if
                // we can reset their private key password before continuing.
                if(checkAndWarnAboutKeyProblem(panel, uid)) {
    			    panel.showForgotPasswordDialog();
                }
    		}

        }

    }

    /**
     * checkAndWarnAboutKeyProblem
     *
     * @param panel ExistingUserLoginPanel
     * @return boolean
     */
    protected boolean checkAndWarnAboutKeyProblem(ExistingUserLoginPanel panel) {

        return checkAndWarnAboutKeyProblem(panel, com.torberel.client.registration.Registration.getPhotographerID());

    }

    /**
     * checkAndWarnAboutKeyProblem for the given photographer id
     *
     * @param panel ExistingUserLoginPanel
     * @param uid String, the photographer id
     * @return boolean
     */
    private boolean checkAndWarnAboutKeyProblem(ExistingUserLoginPanel panel, String uid) {

        boolean b = true;

        try {

            b = WebAlbumUtils.checkIfResetKeysIsNecessary(uid);

        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            panel.showConnectionError(null, ioe.toString());
            return false;
        }

        // option 0 of the warning is "Cancel"
        if((b) &&
           (panel.displayCCKeyWarning() == 0)){
            return false;
        }

        return true;

    }

    /**
     * resetAccountPassword
     *
     * @param panel ExistingUserLoginPanel
     * @param userName String
     * @return boolean
     */
    protected boolean resetAccountPassword(ExistingUserLoginPanel panel, String userName) {

        try {

            // cache the user name
	        WebAlbumPreferences.setUserName(userName);
	        WebAlbumPreferences.setRememberLogin(true);
	        WebAlbumPreferences.saveWebAlbumPreferences();

	        ArrayList list = WebAlbumUtils.resetAccountPassword(userName);

	        if("success".equals(list.get(0))) {
		        // success

                return true;

	        }
	        else {
				// error
				panel.showConnectionError(null, (String) list.get(1));
			}

		}
		catch (java.io.IOException ioe) {
			ioe.printStackTrace();
			panel.showConnectionError(null, ioe.toString());

		}

		return false;

    }

    /**
     * checkUserPassword
     *
     * @param id String, the photographer id
     * @param pw String, the MD5 hash of the password
     * @return boolean, return true if the username and password matched
     * @throws IOException IOException
     */
    private boolean checkUserPassword(final String id, final String pw) throws IOException {

        return WebAlbumUtils.isLoginCorrect(id, pw);

    }

    protected void checkChangePasswordInput(ExistingUserLoginPanel panel) {

        // cache the passwords
        model.setCustomerData("ChangePWCurrentPassword", panel.jtxtChangePWCurrentPassword.getText());
        model.setCustomerData("ChangePWNewPassword1", panel.jtxtChangePWNewPassword1.getText());
        model.setCustomerData("ChangePWNewPassword2", panel.jtxtChangePWNewPassword2.getText());

        String userName = null;

        if(panel.onlyShowChangePassword) {
            // we are calling this from a valid/existing login, just get the user name
            // from the server
            try {

                userName = WebAlbumUtils.getUserName(Registration.getPhotographerID());

            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                panel.showConnectionError(null, ioe.toString());
                return;
            }
        }
        else {
            userName = panel.jtxtForgotPasswordUsername.getText();
        }

        model.setCustomerData("ForgotPasswordUsername", userName);

        // convert from the plain text password into an MD5 hash
        String currentMD5 = EncryptionUtils.md5Hash(panel.jtxtChangePWCurrentPassword.getText().getBytes());

        boolean b = false; // result, if true username and password matched
        String uid = null;

        try {

            uid = WebAlbumUtils.getUserID(userName);

        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            panel.showConnectionError(null, ioe.toString());
            return;
		}

        try {

			b = checkUserPassword(uid, currentMD5);

		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			panel.showConnectionError(null, ioe.toString());
			return;
		}

        if(b == false) {
			//incorrect password
			String msg = "<html>Your old password entry is incorrect. <p><p><p>If you have forgotten your password use <p>the Send New Password button to have a new <p>password emailed to you.";
			String[] options = { "Send New Password", "Try Again" };
			int n = JOptionPane.showOptionDialog(panel.parentComponent, msg, "Incorrect Password", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);

			if(n == JOptionPane.YES_OPTION) {

				// ahhh. the user forgot their password. Check to see if
				// we can reset their private key password before continuing.
				if(!checkAndWarnAboutKeyProblem(panel, uid)) {
					return;
				}

				resetAccountPassword(panel, userName);

				if(panel.jtxtChangePWCurrentPassword != null) {
					panel.jtxtChangePWCurrentPassword.setText("");
					panel.jtxtChangePWCurrentPassword.grabFocus();
				}

				return;

			}
		}
		else {

			// also, validate the new password fields. first check for 6 letters
			String pw = panel.jtxtChangePWNewPassword1.getText().trim();
			if(pw.toCharArray().length < 6) {

				String msg = "<html>Your password must be at least 6 characters long.";
				SwingUtils.showMessageLater(panel.jDialog, msg, "Must be 6 characters", JOptionPane.WARNING_MESSAGE);
				return;

			}

			// now make sure they match
			if(pw.equals(panel.jtxtChangePWNewPassword2.getText().trim()) == false) {

				String msg = "<html>Your passwords do not match.<p>Please re-enter your passwords";
				SwingUtils.showMessageLater(panel.jDialog, msg, "Passwords don't match", JOptionPane.WARNING_MESSAGE);
				return;

			}

			final String newMD5 = EncryptionUtils.md5Hash(pw.getBytes());
			try {
				if(currentMD5.equals(newMD5)) {
					JOptionPane.showMessageDialog(panel, "Your new password matches your old password, please enter a different password.", "Same Password Used", JOptionPane.WARNING_MESSAGE);
				}
				else if (WebAlbumUtils.changeOnlinePassword(uid, newMD5)) {

					//set the user name and password in the preferences manager

                    WebAlbumPreferences.setUserPassword(newMD5);

                    // reset the cached user name from the login field if it is missing
                    final String un = WebAlbumPreferences.getUserName();

                    if(((un == null) || ("".equals(un))) &&
                       ((panel.jtxtLoginEmailAddress != null) &&
                        ("".equals(panel.jtxtLoginEmailAddress.getText()) == false))) {

                        // we have a non-empty, non-null user name
                        WebAlbumPreferences.setUserName(panel.jtxtLoginEmailAddress.getText());

                    }

                    WebAlbumPreferences.setRememberLogin(true);
                    WebAlbumPreferences.saveWebAlbumPreferences();

					// check if the user requires having their keysets reset
					if(WebAlbumUtils.checkIfResetKeysIsNecessary(uid)) {
						try {

		                    // try reseting the asymmetric encryption keyset
		                    AsymmetricEncryptionUtils.EncodedKeyPair keys = AsymmetricEncryptionUtils.createLPKeyPair(panel.jtxtChangePWNewPassword1.getText());

		                    if ((keys.privateKey != null) && (!"".equals(keys.privateKey)) && (keys.publicKey != null) && (!"".equals(keys.publicKey))) {
								//upload private key to torberel server
								String tempPW = WebAlbumPreferences.getUserPassword();
								WebAlbumUtils.uploadPrivateKey(uid,tempPW, keys.privateKey);
								WebAlbumUtils.uploadPublicKey(uid, keys.publicKey);

                                bDidWeResetKeyset = true;

							}
                            else {

                                bDidWeResetKeyset = false;

                            }

                            // clear the existing online cyphertext
                            WebAlbumUtils.clearExistingOnlineCyphertext(uid, newMD5);

		                }
		                catch(Exception e) {

		                    e.printStackTrace();
		                    String msg = "<html>There was a problem processing your password. <p>Please report the following error:<p><p>";
                            panel.showConnectionError(msg, e.toString());

		                }
					}

					panel.close();
                    propertyChangeSupport.firePropertyChange("change_user_password", "operation_status_none", "operation_continue");

				}
				else {

					//can't record new password online
					String msg = "<html>There was a problem recording your new password on <p>the TorbeRel server. Please wait a few seconds and <p>try again. If this problem persists please report it <p>to TorbeRel.";
                    panel.showConnectionError(null, msg);

				}

			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				panel.showConnectionError(null, ioe.toString());

			}

		}

    }

    /**
     * getDidWeResetKeyset
     *
     * @return boolean
     */
    protected boolean getDidWeResetKeyset() {

        return bDidWeResetKeyset;

    }

    protected void cancel() {

		// Notify everyone else know we are finished
        propertyChangeSupport.firePropertyChange("existing_user_login", "operation_status_none", "operation_cancelled");

    }

}
