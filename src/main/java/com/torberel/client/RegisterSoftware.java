/*
 * Runs the software-registration flow for an ImageMain window on a background thread started from
 * the constructor. That thread checks the Internet connection behind a non-modal wait box, sends
 * users without a photographer ID through RegistrationManager and waits until it closes, then
 * opens one of two modal dialogs: one asking whether to register extra components, the other
 * offering payment in a browser and a refresh of this computer's registration. The same object
 * listens to those dialogs' buttons and window events, dispatching on action command strings.
 * jDialog holds the dialog most recently built, which cancel, the cursor changes and the message
 * boxes act on.
 */
package com.torberel.client;

import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.imagealigner.Util;
import com.torberel.ui.MessageDialog;
import com.torberel.utils.BrowserControl;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.WebUtils;
import com.torberel.utils.account.RegistrationManager;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import layout.TableLayout;

public class RegisterSoftware implements ActionListener, WindowListener {

    private static final int NOT_A_USER = 1;
    private static final int REGISTER_ADDITIONAL_COMPONETS = 2;
    private static final int UPDATE_COMPUTER = 3;

    private int selectedOption = -1;

    /**
     * Replaced by each show method, so cancel and the message boxes act on whichever dialog was
     * built last.
     */
    private JDialog jDialog = null;
    private ImageMain imageMain = null;
    private JPanel newUserPanel = null;
    private JPanel existingUserPanel = null;
    private JPanel updateCompPanel = null;
    /**
     * Owner for the modal dialogs; when it is not a Dialog it is cast to Frame, so it must be one
     * of the two.
     */
    private Window parent = null;

    /**
     * Chooses which dialog opens after the checks: true skips the question and goes straight to
     * the payment and update dialog.
     */
    private boolean showRegisterAdditionalComponents = false;

    /**
     * The main window also serves as owner of the dialogs.
     */
    public RegisterSoftware(ImageMain imageMain, boolean showRegisterAdditionalComponents) {

        this.showRegisterAdditionalComponents = showRegisterAdditionalComponents;
        this.imageMain = imageMain;
        this.parent = imageMain;
        init();
    }

    public RegisterSoftware(ImageMain imageMain, JDialog parent, boolean showRegisterAdditionalComponents) {

        this.showRegisterAdditionalComponents = showRegisterAdditionalComponents;
        this.imageMain = imageMain;
        this.parent = parent;
        init();
    }

    /**
     * The flow runs on its own thread so its blocking steps, the connection test and the wait for
     * RegistrationManager to close, do not hold up the caller; constructing the object is enough
     * to start it.
     */
    private void init() {

        Thread t = new Thread(new Runnable() {

            public void run() {
                register();
            }
        });

        t.start();

    }

    /**
     * The steps run in a fixed order: connection test, then registration of a new user, then the
     * dialog. A cancel or failure at either check ends the flow with no dialog shown.
     */
    private void register() {

        MessageDialog md = getConnectionMessageDialog();

        // isOnLine hides md itself when the user cancels; md is disposed on both paths so the wait
        // box never outlives this step.
        if (!isOnLine(md)) {

            md.dispose();
            return;
        }

        md.dispose();

        if (!registerComputer()) {
            return;
        }

        if (parent instanceof Dialog) {
            jDialog = new JDialog((Dialog) parent, "Software Registration", true);
        } else {
            jDialog = new JDialog((Frame) parent, "Software Registration", true);
        }

        if (showRegisterAdditionalComponents) {

            showRegisterAdditionalComponents();

        } else {

            showRegisterDialog();
        }

    }

    /**
     * Non-modal, so setVisible returns at once and the caller keeps working while it shows; the
     * caller is responsible for disposing it.
     */
    private MessageDialog getConnectionMessageDialog() {

        //show a dialog, but allow the  process to continue onward
        MessageDialog md = new MessageDialog(imageMain, "Please Wait..", "Testing Internet Connection...",
            SystemResources.getImageIcon("hourglass.gif"), false);
        md.setVisible(true);
        return md;
    }

    /**
     * TableLayout columns are 10-pixel margins, two 0.5 fractions that split leftover width to
     * centre the content, and preferred-size cells. The constraint "1,1,5,1" spans the title from
     * column 1 to 5, while Close sits in column 2 and the register button in column 4 of row 5,
     * with a 15-pixel gap column between them.
     */
    public void showRegisterDialog() {

        double p = TableLayout.PREFERRED;
        double[][] size = {
            {10, 0.5, p, 15, p, 0.5, 10},
            {10, p, 25, p, 25, p, 10}
        };

        if (parent instanceof Dialog) {
            jDialog = new JDialog((Dialog) parent, "Software Registration", true);
        } else {
            jDialog = new JDialog((Frame) parent, "Software Registration", true);
        }
        Container c = jDialog.getContentPane();
        c.setLayout(new TableLayout(size));

        c.add(new JLabel("<html><font size=5>Register Additional Components?", JLabel.CENTER), "1,1,5,1");
        String msg;
        // The stand-alone projection build offers a single product, so it gets its own wording.
        if (!ImageMain.IS_STAND_ALONE_PROJECTION) {

            msg = "<html>If you would like to register additional pay components, <p>" +
                  "including the Composite Designer and the Album Builder tool, <p>" +
                  "please press the registration button below.";

        } else {
            msg = "<html>If you would like to register the Projection Sales Tool, <p>" + "please press the registration button below.";
        }
        c.add(new JLabel(msg), "1,3,5,3");
        JButton btn = new JButton("Register Additional Components");
        btn.addActionListener(this);
        // These command strings are what actionPerformed matches on, so they must stay in step
        // with it.
        btn.setActionCommand("registeradditionalcomponents");
        c.add(btn, "4,5");
        btn = new JButton("Close");
        btn.addActionListener(this);
        btn.setActionCommand("cancel");
        c.add(btn, "2,5");

        jDialog.pack();
        jDialog.setResizable(false);
        jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog, parent));
        jDialog.addWindowListener(this);
        jDialog.setVisible(true);

    }

    /**
     * Lays out one centred column: title, payment text, the pay button inside a panel whose 0.5
     * side columns keep it at preferred width and centred, then the update text and its button,
     * with a gap row between each text and its button.
     */
    public void showRegisterAdditionalComponents() {

        double p = TableLayout.PREFERRED;
        double[][] size = {
            {10, 0.5, p, 0.5, 10},
            {10, p, 25, p, 10, p, 15, p, 10, p, 15}
        };

        if (parent instanceof Dialog) {
            jDialog = new JDialog((Dialog) parent, "Software Registration", true);
        } else {
            jDialog = new JDialog((Frame) parent, "Software Registration", true);
        }
        Container c = jDialog.getContentPane();
        c.setLayout(new TableLayout(size));

        c.add(new JLabel("<html><font size=5>Register Additional Components", JLabel.CENTER), "1,1,3,1");
        String msg = "<html>1) To pay for additional components, proceed to the Snapfolio payment <p>"
                     + " &nbsp;&nbsp;&nbsp;&nbsp; website by clicking here:";
        c.add(new JLabel(msg), "1,3,3,3");
        double[][] btnsize = {
            {0.5, p, 0.5},
            {p}
        };
        JPanel btnPnl = new JPanel(new TableLayout(btnsize));
        JButton btn = new JButton("Pay Here");
        btn.addActionListener(this);
        btn.setActionCommand("registeronline");
        btnPnl.add(btn, "1,0");
        c.add(btnPnl, "2,5");
        //update this computer
        msg = "<html>2) To update your registered components on this computer click here:";
        c.add(new JLabel(msg), "1,7,3,7");
        btn = new JButton("Update The Registration On This Computer");
        btn.addActionListener(this);
        btn.setActionCommand("updatethiscomputer");
        c.add(btn, "2,9");

        jDialog.pack();
        jDialog.setResizable(false);
        jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog, parent));
        jDialog.addWindowListener(this);
        jDialog.setVisible(true);

    }

    /**
     * A blank photographer ID marks a user who has never registered; anyone with an ID passes
     * straight through and gets true. For a new user the calling thread waits on the manager's
     * close synchronizer, and the result is false unless registration completed, which stops
     * register before any dialog appears.
     */
    public boolean registerComputer() {
        //if the photographer ID is blank, this user needs to register.
        //this will only happen for new users.

        String uid = Registration.getPhotographerID();

        if ("".equals(uid)) {
            //this is not a registered user.
            RegistrationManager rp = new RegistrationManager(imageMain);
            rp.getCloseSynchronizer().waitForClose();        //block until user registers

            if (!rp.isRegistrationCompleted()) {
                return false;
            }

            String msg = "<html>The registration on this computer has <p>been updated successfully.";
            JOptionPane.showMessageDialog(parent, msg, "Success", JOptionPane.INFORMATION_MESSAGE);
        }
        return true;
    }

    /**
     * On Mac the dialog goes through SystemUtils.hideAndRemoveDialog instead of a plain dispose.
     */
    private void cancel() {
        if (SystemPreferences.isMac) {
            SystemUtils.hideAndRemoveDialog(jDialog);
        } else {
            jDialog.dispose();
        }
    }

    /**
     * Builds the query string, prefixes the page chosen for this build and hands the result to the
     * system browser through BrowserControl; the wait cursor shows only while that happens. For
     * example, a stand-alone CIS build on a non-Mac machine with no lab sends app=cis, an empty
     * lid and m=2, plus show_tmp=false only when templates are hidden.
     */
    private void registerOnline(boolean bNewUser) {

        //send the username and password
        jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        String applicationString = null;
        // The stand-alone CIS check comes first, so it wins if both stand-alone flags are set.
        if (ImageMain.IS_STAND_ALONE_CIS) {
            applicationString = "?app=cis";
        } else if (ImageMain.IS_STAND_ALONE_PROJECTION) {
            applicationString = "?app=proj_sales";
        } else {
            applicationString = "?app=dslp";
        }

        String url = (applicationString +
                      "&action=reg&u="
                      + Registration.getPhotographerID() +
                      "&p=" + WebAlbumPreferences.getUserPassword() +
                      "&lid=" + (imageMain.getLab() == null ? "" : imageMain.getLab().getLabID()) +
                      "&m=" + (SystemPreferences.isMac ? "1" : "2") +
                      "&ver=" + WebUtils.encode(ImageMain.BUILD_NUMBER) +
                      (ImageMain.SHOW_TEMPLATE ? "" : "&show_tmp=false"));
        // The query string is built first and the base page prepended afterwards, picked by
        // ImageMain.IS_DSLP.
        if (ImageMain.IS_DSLP) {
            url = "http://www.snapfolio.example/registration/index.php" + url;
        } else {
            url = "http://www.snapfolio.example/torberel/utils/rd.php" + url;
        }

        BrowserControl.displayURL(url);
        jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Combines fixed advice with the raw error text so the user can report it, shown through
     * SwingUtils.showMessageLater with jDialog as owner.
     */
    private void showConnectionError(String error) {
        String msg = "<html>There was a problem connecting to the Snapfolio <p>"
                     + "server. Please wait a few seconds and try again. If<p>"
                     + "this problem persists please report the follow error <p>"
                     + "to Snapfolio:<p><p>" + error;

        SwingUtils.showMessageLater(jDialog, msg, "Connection Error", JOptionPane.ERROR_MESSAGE);

    }

    /**
     * Returns false only when the user presses Cancel; true means either a connection was found or
     * the loop stopped because the dialog was hidden. Each OK press re-runs the connection test,
     * and closing the option box returns JOptionPane.CLOSED_OPTION, which is also treated as a
     * retry.
     */
    public boolean isOnLine(JDialog dialog) {

        //try the network test
        boolean connected = SystemUtils.checkInternetConnection("http://www.snapfolio.example");
        boolean bCancel = false;

        // The loop also requires the wait box to stay visible, so it ends as soon as that box is
        // hidden.
        while (!connected && dialog.isVisible()) {
            String strMessage = "<html>Please make sure you are connected to the Internet and then<p>press \"OK\".<p><p>"
                                + "If you feel that you have received this message in error please <p>"
                                + "check to see if your firewall is blocking the connection, then <p>"
                                + "restart the program.<p><p>"
                                + "<b>Firewall Tips:</b> If you have a firewall or anti-virus software such <p>"
                                + "as McAfee, Norton, or Zone Alarm you should try completely <p>"
                                + "turning off your firewall to see if you can stop this message <p>"
                                + "from appearing.<p><p>"
                                + "If you are running Windows XP, you should try disabling the XP  <p>"
                                + "firewall by going to Control Panel -> Network Connections -> <p>"
                                + "Properties -> Advanced, then uncheck the firewall button.";
            String[] options = {
                "Cancel", "OK"
            };
            int n = JOptionPane.showOptionDialog(dialog, strMessage, "Unable to Connect to the Internet",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1]);

            // Index 0 is Cancel in the options array; setting connected ends the loop, and hiding
            // the wait box makes the loop condition false as well.
            if (n == 0) {
                bCancel = true;
                connected = true;
                dialog.setVisible(false);
            } else {        //they pressed OK
                connected = SystemUtils.checkInternetConnection("http://www.snapfolio.example");
            }
        }

        return !bCancel;
    }

    /**
     * Routes button presses by action command; a null or unknown command does nothing. Moving to
     * the additional-components step disposes the first dialog before the second one replaces
     * jDialog.
     */
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();

        if (cmd == null) {
            return;
        }

        if (cmd.equals("cancel")) {
            cancel();

        } else if (cmd.equals("registeradditionalcomponents")) {
            jDialog.dispose();
            showRegisterAdditionalComponents();
        } else if (cmd.equals("registeronline")) {
            registerOnline(false);

        } else if (cmd.equals("updatethiscomputer")) {
            updateRegisteredComponents();
        }

    }

    /**
     * Fetches the component list for the current photographer ID behind a wait box, stores it
     * through Registration.registerComponents, then reports which of five products are registered.
     * On an IOException the error is shown and nothing is stored.
     */
    private void updateRegisteredComponents() {

        //call the server, get the xml, then display the dialog with the
        //registered components viewable.

        MessageDialog md = getConnectionMessageDialog();
        String id = Registration.getPhotographerID();
        ArrayList list = null;
        boolean b = true;
        try {

            list = WebAlbumUtils.getRegisteredComponents(id);

        } catch (IOException ioe) {

            ioe.printStackTrace();
            md.dispose();
            showConnectionError(ioe.toString());
            b = false;
        }

        if (!b) {
            md.dispose();
            return;
        }

        md.dispose();
        //now we need to check the registration and display a message based on the status.

        Registration.registerComponents(list);

        boolean td = Registration.isProductRegistered("LP Template Designer");
        boolean alb = Registration.isProductRegistered("LP Album Designer");
        boolean cis = Registration.isProductRegistered("LP Production Studio");
        boolean proj = Registration.isProductRegistered("LP Projection Studio");
        // The image-aligner product also needs its licence file fetched through
        // Util.requestLicenseFile once it is registered; the result is only logged.
        boolean ia = Registration.isProductRegistered("LP Image Aligner");
        boolean hasRegisteredComponents = cis || proj || td || alb || ia;
        boolean iaLicenseFileGotten = false;

        if(ia) {
            System.err.println("Now IA is registered, we need to bring the L file");
            iaLicenseFileGotten = Util.requestLicenseFile();
            System.err.println("The L file was successful +" + iaLicenseFileGotten);
        }

        String msg = null;

        // For example, with only the production and album products registered, the list shows
        // Production Studio and Album Builder and carries no restart note.
        if (hasRegisteredComponents) {

            msg = "<html>Your account has the following products registered:<br><br>";

            msg += "<b>";

            if (cis) {
                msg += "&nbsp;&nbsp;&nbsp;&nbsp;- Production Studio<br>";
            }

            if (proj) {
                msg += "&nbsp;&nbsp;&nbsp;&nbsp;- Projection Tool<br>";
            }

            if (td) {
                msg += "&nbsp;&nbsp;&nbsp;&nbsp;- Composite Designer<br>";
            }

            if (alb) {
                msg += "&nbsp;&nbsp;&nbsp;&nbsp;- Album Builder<br>";
            }

            if(ia){
                msg += "&nbsp;&nbsp;&nbsp;&nbsp;- LP Image Aligner<br>";
            }

            msg += "</b>";

            // The restart note appears only when the projection product is registered in a DSLP
            // build not already running as projection.
            if (proj && ImageMain.IS_DSLP && !ImageMain.IS_PROJECTION) {

                msg += "<br>" + "In order for these changes to take effect, you will need" +
                       "<br>" + "to restart the program";
            }

        } else {

            msg = "<html>Your registration shows that you have not <br>purchased any pay components.";
        }

        JOptionPane.showMessageDialog(jDialog,
            msg,
            "Registration Updated",
            JOptionPane.INFORMATION_MESSAGE);

        // The dialog closes only when something is registered, so a user with no paid components
        // stays on the dialog that offers payment.
        if (hasRegisteredComponents) {
            jDialog.dispose();
        }

    }

    /**
     * Closing from the title bar goes through cancel, so it tears the dialog down the same way on
     * Mac and elsewhere as the Close button does.
     */
    public void windowClosing(WindowEvent e) {
        cancel();
    }

    /**
     * The remaining WindowListener callbacks are required by the interface and do nothing.
     */
    public void windowIconified(WindowEvent we) {
    }

    public void windowDeiconified(WindowEvent we) {
    }

    public void windowOpened(WindowEvent we) {
    }

    public void windowDeactivated(WindowEvent we) {
    }

    public void windowActivated(WindowEvent we) {
    }

    public void windowClosed(WindowEvent we) {
    }

}
