/*
 * Builds a Miller's lab order on top of the generic BuildOrderFile steps, using inherited state
 * such as bUploadOrder, currentOrderFile, directoryToPutOrder, lstZipOutputs, progBar and
 * bCancelCreateOrder to pick a branch. When bUploadOrder is false, images and the ini file are
 * written as zip entries into the streams that addOutputStreams opened. When it is true, they are
 * copied into currentOrderFile's directory instead. For uploads to labs that need a login,
 * logIntoLab checks the user's credentials and then fetches the Miller's ids into moData.
 * MillersIniFile later reads those ids when it builds the order's ini file.
 */
package com.torberel.client.millers;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.ui.PromptUserAccountInfo;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.order.BuildOrderFile;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class BuildMillersOrderFile  extends BuildOrderFile {

    /**
     * Holds the same object that is passed to super as oData, kept with its Miller's type so the
     * id and upload setters can be called on it.
     */
    protected MillersOrderData moData = null;

    public BuildMillersOrderFile(ImageMain imageMain, boolean bUpload, MillersOrderData oData, Window parentComp) {
        // This constructor takes the order from imageMain's current project.
        super(imageMain, bUpload, oData, parentComp, imageMain.getProject().getOrder());
        moData = oData;
    }

    public BuildMillersOrderFile(ImageMain imageMain, ImageProject project, boolean bUpload, MillersOrderData oData, Window parentComp, Order order, boolean showProgBar) {
        super(imageMain, project, bUpload, oData, parentComp, order, showProgBar);
        moData = oData;
    }

    /**
     * Returns true with no network work unless this is an upload and the lab requires an upload
     * login. A false result from either the credential check or the id lookup is passed back to
     * the caller.
     */
    protected boolean logIntoLab() throws IOException {
        if (bUploadOrder && iProj.getLab().getRequireUploadLogin()) {

            if (progBar!=null) progBar.setTitle("Logging into lab...");

            boolean b = checkLabLogin();
            if (b) return setMillersID();
            else return b;
        }
        else return true;
    }

    protected boolean addOrderDataFile() throws IOException {

        File iniFile = null;
        // The ini file has a fixed name. For local orders it is a temporary file in
        // directoryToPutOrder that is zipped into every output and then deleted. For uploads it is
        // left beside currentOrderFile.
        if (!bUploadOrder) iniFile = new File(directoryToPutOrder, "1234567.ini");
        else iniFile = new File(currentOrderFile.getParent(), "1234567.ini");

        MillersIniFile ini = new MillersIniFile(iOrder, moData, iniFile, iProj);

        boolean b = ini.buildINI();

        // If buildINI fails, nothing is zipped and the temporary file is left in place.
        if (!b) return false;

        if (!bUploadOrder) {
            try {
                copyAndZipFileToAllOrders(iniFile);
            } catch (IOException ioe) {
                // The temporary ini file is removed before the exception is rethrown, so a failed
                // zip leaves no stray file behind.
                iniFile.delete();
                throw ioe;
            }
            FileUtils.deleteFile(iniFile);
        }

        return true;
    }

    /**
     * Looks up the ids for the stored account number and keeps asking the user for a number until
     * the lookup gives a non-null result or the user cancels.
     */
    protected boolean setMillersID() throws IOException {

        String strCustID = SystemPreferences.getUserAccountNumber();

        String[] retVals = (String[]) null;

        boolean updatePrefs;

        try {

            retVals = getMillersUniqueID(strCustID);

            // True only when the stored number failed, so the preferences are rewritten only with
            // a number the user typed in that then worked. If the stored number works on the first
            // try, the preferences are not touched.
            updatePrefs = (retVals == null);//reenter click & success

        }
        catch (IOException ioe) {

            // Any I/O failure during the lookup is wrapped in a new IOException whose message
            // includes the original exception's text.
            throw new IOException("Error sending order information to Milllers /n/n" + ioe);

        }

        while (retVals == null) {

            String strMessage = "<html>Your Miller's account number that you entered in Step One is <p>" + "invalid. Please reenter your account number below.";

            strCustID = JOptionPane.showInputDialog(progBar, strMessage, strCustID, JOptionPane.QUESTION_MESSAGE);

            // showInputDialog returns null when the dialog is cancelled; moData is then left
            // unchanged and the method returns false.
            if (strCustID == null) return false;//success aborted

            try{

                retVals = getMillersUniqueID(strCustID);

            }
            catch (IOException ioe) {

                throw new IOException("Error sending order information to Milllers /n/n" + ioe);

            }

        }

        // Reads entries 0 to 3 in a fixed order: unique id, order id, upload address, upload port.
        // A shorter array would throw ArrayIndexOutOfBoundsException here.
        moData.setUniqueID(retVals[0]);
        moData.setOrderID(retVals[1]);
        moData.setUploadAddress(retVals[2]);
        moData.setUploadPort(retVals[3]);

        if (updatePrefs) {
            SystemPreferences.setUserAccountNumber(strCustID);
            SystemPreferences.saveSystemPreferences();
        }

        return true;

    }

    /**
     * This is the lookup hook that setMillersID calls; BuildMillersProofOrderFile overrides it to
     * use the proofing lookup.
     */
    protected String[] getMillersUniqueID(String custID) throws IOException {
        return MillersUtils.getMillersUniqueID(custID);
    }

    /**
     * A name without a dot gets ".jpg" added, both as a zip entry name and as a copied file name.
     * For example, "IMG001" becomes "IMG001.jpg", while "a.tif" stays as it is.
     */
    protected boolean copyAndZipImage(File file) {

        if (!bUploadOrder) {

            // The stream is picked by the index from oData.getNumberOfOrderFileImageLists().
            ZipOutputStream zipOut = (ZipOutputStream) lstZipOutputs.get(oData.getNumberOfOrderFileImageLists());

            if (zipOut == null) return false;

            try {

                if (file.getName().indexOf(".") == -1) {

                    FileUtils.zipFile(file, file.getName() + ".jpg", zipOut);

                } else {

                    FileUtils.zipFile(file, file.getName(), zipOut);

                }

                return true;

            }
            catch (IOException ioe) {
                // Only the first failure shows a dialog. Setting bCancelCreateOrder makes every
                // later failure return false silently.
                if (bCancelCreateOrder) return false;
                bCancelCreateOrder = true;

                String strMessage = "<html>There was a problem copying the high resolution image :<p>" + file.getAbsolutePath() + "<p>" + "Please make sure this image exists and try to create the order again. <p>" + "If this problem persists, please report the following error to TorbeRel: <p>" + ioe.toString();

                SwingUtils.showMessageLater(ImageMain.mainImageMain, strMessage, "Error copying high-res image", JOptionPane.ERROR_MESSAGE);

                return false;

            }

        }//end if bupload order

        String strImgName = file.getName();

        File toFile = null;

        if (strImgName.indexOf(".") == -1) {

            toFile = new File(currentOrderFile.getParent(), strImgName + ".jpg");

        } else {

            toFile = new File( currentOrderFile.getParent() , strImgName );

        }

        try {

            FileUtils.copyFile(file, toFile);
            return true;

        }
        catch (IOException ioe) {

            if (bCancelCreateOrder) return false;

            ioe.printStackTrace();

            bCancelCreateOrder = true;

            String strMessage =
                    "<html>There was a problem copying the high resolution image :<p>" + file.getName() + "<p>" + "Please make sure this image exists and try to create the order again. <p>" + "If this problem persists, please report the following error to TorbeRel: <p>" + ioe.toString();


            SwingUtils.showMessageLater(ImageMain.mainImageMain, strMessage, "Error copying high-res image", JOptionPane.ERROR_MESSAGE);

            return false;
        }

    }

    /**
     * Works like the File version, but reads bytes from iData.getOriginalFile() and takes the
     * entry or file name from iData.getName().
     */
    protected boolean copyAndZipImage(ImageData iData) {

        if (!bUploadOrder) {

            ZipOutputStream zipOut = (ZipOutputStream) lstZipOutputs.get(oData.getNumberOfOrderFileImageLists());

            if (zipOut == null) return false;

            // The stream that setZipOutputMode returns replaces zipOut for this image's entry.
            zipOut = setZipOutputMode(zipOut, iData);

            try {

                String name = iData.getName();

                if (name.indexOf(".") == -1) {

                    FileUtils.zipFile(iData.getOriginalFile(), name + ".jpg", zipOut);

                } else {

                    FileUtils.zipFile(iData.getOriginalFile(), name, zipOut );

                }

                return true;

            }
            catch (IOException ioe) {

                if (bCancelCreateOrder) return false;

                ioe.printStackTrace();

                bCancelCreateOrder = true;

                String strMessage =
                        "<html>There was a problem copying the high resolution image :<p>" + iData.getOriginalFile().toString() + "<p>" + "Please make sure this image exists and try to create the order again. <p>" + "If this problem persists, please report the following error to TorbeRel: <p>" + ioe.toString();

                SwingUtils.showMessageLater(ImageMain.mainImageMain, strMessage, "Error copying high-res image", JOptionPane.ERROR_MESSAGE);

                return false;

            }

        }//end if bupload order

        String strImgName = iData.getName();

        File toFile = null;

        if (strImgName.indexOf(".") == -1) {

            toFile = new File(currentOrderFile.getParent(), strImgName + ".jpg");

        } else {

            toFile = new File( currentOrderFile.getParent() , strImgName ) ;
        }


        try {

            FileUtils.copyFile(iData.getOriginalFile(), toFile);
            return true;

        }
        catch (IOException ioe) {

            if (bCancelCreateOrder) return false;
            ioe.printStackTrace();
            bCancelCreateOrder = true;

            String strMessage =
                    "<html>There was a problem copying the high resolution image :<p>" + iData.getOriginalFile().toString() + "<p>" + "Please make sure this image exists and try to create the order again. <p>" + "If this problem persists, please report the following error to TorbeRel: <p>" + ioe.toString();

            SwingUtils.showMessageLater(ImageMain.mainImageMain, strMessage, "Error copying high-res image", JOptionPane.ERROR_MESSAGE);

            return false;

        }//end catch clause

    }

    /**
     * Writes the same file, under its own name, into each open zip stream. Uploads skip this, and
     * any zip failure is rethrown with the earlier exception's text.
     */
    protected void copyAndZipFileToAllOrders(File file) throws IOException {

        if (!bUploadOrder) {

            try {

                Iterator itr = lstZipOutputs.iterator();

                while (itr.hasNext()) {
                    FileUtils.zipFile(file, file.getName(), (ZipOutputStream) itr.next());
                }

            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                throw new IOException("Error Compressing Order File : /n/n" + ioe.toString());
            }
        }

    }//end copy and zip file to all orders();

    /**
     * Runs three checks in order: the upload connection, reaching the support server, then the
     * user's credentials. Any dialog cancel or failed connection check returns false.
     */
    protected boolean checkLabLogin() {

        if (!SystemUtils.checkUploadConnected(progBar)) return false;

        String strTestServer = "http://www.photolab.example/Support/Login.asp";

        if (!SystemUtils.checkInternetConnection(strTestServer)) {

            String strMessage = "<html>Could not connect to Miller's server to validate <p>" + "your password. Please try again in a couple of <p>" + "minutes. If this problem persists, please notify <p>" + "Miller's customer support of the problem."+"<p>";
            boolean bool = SwingUtils.showMessageAndWait(progBar, strMessage, "Could not connect to server", JOptionPane.WARNING_MESSAGE);
            if (!bool) SwingUtils.showMessageLater( progBar , strMessage , "Could not connect to server", JOptionPane.WARNING_MESSAGE);

            return false;
        }

        LabPrintLab lab = iProj.getLab();

        String pw = lab.getPhotographerLabPW();
        String userID = lab.getPhotographerLabUserID();

        // The lab's stored user ID is replaced by the account number from system preferences, with
        // null treated as "".
        userID = SystemPreferences.getUserAccountNumber();
        userID = userID == null ? "" : userID;

        boolean bRememberPass = lab.getRememberLogin();

        boolean bCancel = false;
        boolean success = false;

        boolean firstTry = true;

        // Stored credentials are tried without a prompt only when remember-login is on and the
        // password and user ID are not both empty. Otherwise the user is asked first, and firstTry
        // becomes false so any later retry shows the red error text.
        if (!("".equals(pw) && "".equals(userID)) && bRememberPass) {

            //do nothing

        } else {

            // Setting this first means askForPassword gives the dialog true as its remember flag.
            lab.setRememberLogin(true);

            PromptUserAccountInfo puai = askForPassword(lab, userID, null);
            if (puai == null || puai.cancelLogin()) return false;
            userID = puai.getID();
            pw = puai.getPW();
            firstTry = false;

        }
        success = MillersUtils.checkMillersUserPassword(userID, pw);
        if (success) return true;

        // Keeps asking until the check passes or the user cancels. If bCancelCreateOrder is
        // already set, it returns false without asking again.
        while (!bCancelCreateOrder && !success) {

            String strMessage = "<html><font color=red>Login incorrect. Please try again.";
            PromptUserAccountInfo puai = askForPassword(lab, userID, firstTry ? null : strMessage);
            firstTry = false;
            if (puai == null || puai.cancelLogin()) return false;

            userID = puai.getID();
            pw = puai.getPW();

            success = MillersUtils.checkMillersUserPassword(userID, pw);

        }

        return success;

    }

    /**
     * Shows the account dialog with SwingUtilities.invokeAndWait and blocks until it closes, so
     * this method has to be called from a thread other than the event dispatch thread.
     */
    protected PromptUserAccountInfo askForPassword(LabPrintLab lab, String strUserName,
                                                   String strMessage) {

        PromptUserAccountInfo puai =
                new PromptUserAccountInfo(strUserName, strMessage, progBar, lab, lab.getRememberLogin(), false, true);

        try {

            SwingUtilities.invokeAndWait(puai);

        } catch (Exception ie) {

            String message =
                    "<html>There was a problem creating your order. <p>Please restart the application and try again.";

            SwingUtils.showMessageLater(ImageMain.mainImageMain, message, "Could Not Create Order!", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // A cancelled dialog is returned as it is, with nothing saved; callers check cancelLogin
        // themselves.
        if (puai.cancelLogin()) return puai;

        boolean savePW = puai.saveInfo();
        // The password is stored only if the user asked to save it and is blanked otherwise. The
        // user ID is always stored and also becomes the system account number.
        lab.setPhotographerLabPW( (savePW ? puai.getPW() : "") );
        lab.setPhotographerLabUserID(puai.getID());
        lab.setRememberLogin(puai.saveInfo());

        lab.savePhotographerLabPrefs();

        SystemPreferences.setUserAccountNumber(puai.getID());
        SystemPreferences.saveSystemPreferences();

        return puai;
    }

    /**
     * For local orders, opens a FileOutputStream on currentOrderFile and wraps it in a
     * ZipOutputStream. Both are added to parallel lists, so their positions match and
     * copyAndZipImage can reach the zip stream by index. For uploads, it does nothing and returns
     * true.
     */
    protected boolean addOutputStreams(File file) {

        if (!bUploadOrder) {

            try {

                OutputStream fOut = new FileOutputStream(currentOrderFile);

                ZipOutputStream zOut = new ZipOutputStream(fOut);

                lstFileOutputs.add(fOut);
                lstZipOutputs.add(zOut);

                return true;

            }
            catch (IOException ioe) {

                // Check not canceled
                if (bCancelCreateOrder) return false;

                // Pop up an error and write to stderr
                System.err.println(" COULD NOT CREATE OUTPUT STREAMS " + ioe);

                // The file parameter is used only in this message; the stream itself is opened on
                // currentOrderFile.
                String strMessage =
                        "<html>There was a problem creating the order file for <p>" + "this order. It appears there is a file with the same name as the <p>" + "order file we are trying to create. Please try to locate :<p>" + file.toString() +
                                "<p>" + "delete or rename it if it exists, then try to create this order <p>" + "again. If this problem persists, report this bug :<p>" + ioe;
                SwingUtils.showMessageLater(ImageMain.mainImageMain, strMessage, "Problem creating order", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        return true;
    }
}
