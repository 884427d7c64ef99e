/*
 * Runs a modal dialog where the user picks a print lab for a new project. It then creates, saves,
 * reopens and opens that project under the chosen lab, and starts the image import. The
 * constructor builds the panel, fills the combo box through updateLabList, and preselects the last
 * lab saved in SystemPreferences. It then blocks in setVisible until the dialog is disposed.
 * Button commands go through actionPerformed to next, cancel, or a FindLabs search that receives
 * this object as its LabChooser. Cancel and a successful next both end by closing closeSync, which
 * is how waiting code learns the dialog has finished.
 */
package com.torberel.client;

import com.torberel.client.projectionsales.ProjectionPreferences;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import layout.TableLayout;

public class ChooseLab implements ActionListener, WindowListener, FindLabs.LabChooser {

    protected JDialog jDialog = null;

    protected ImageMain imageMain1 = null;

    protected ImageProject iProj = null;

    protected String strProjectName = null;

    protected Map mapNamesAndIds = new HashMap();

    /**
     * This initial box is replaced when buildDisplay runs in the constructor; updateLabList and
     * the selection methods act on whichever box the field holds at that moment.
     */
    protected JComboBox labCombo = new JComboBox();

    /**
     * Closed when the dialog ends through cancel or a successful next; other code waits on it
     * through getCloseSynchronizer.
     */
    protected CloseSynchronizer closeSync = new CloseSynchronizer();

    /**
     * When false, updateLabList drops the lab with ID "1", the demo lab, from the list.
     */
    protected boolean showStandAloneLab = true;

    /** Creates a new instance of ChooseLab */
    public ChooseLab(ImageMain imageMain, String projName, boolean showStandAloneLab) {
        imageMain1 = imageMain;
        iProj = imageMain1.getProject();
        strProjectName = projName;
        this.showStandAloneLab = showStandAloneLab;

        // Modal, so the setVisible call at the end of the constructor does not return until the
        // dialog is disposed.
        jDialog = new JDialog(imageMain1, "Choose A Lab", true);
        jDialog.addWindowListener(this);
        jDialog.setResizable(false);

        jDialog.setSize(new java.awt.Dimension(395,245));
        // The combo box is filled here, so it must come before setSelectedLab, which searches its
        // items.
        jDialog.getContentPane().add(buildDisplay());

        // The lab remembered from the last confirmed choice is preselected if it is still in the
        // list.
        setSelectedLab(SystemPreferences.getLastSelectedLab());

        jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog, imageMain));
        jDialog.setVisible(true);
    }

    /**
     * Scans the items in display order and selects the first one whose lab ID equals id; if none
     * matches, the current selection is kept. id must not be null whenever the box has items,
     * since id.equals is called on it.
     */
    public void setSelectedLab(String id) {
        int max = labCombo.getItemCount();
        Object obj;
        int ct = 0;

        for (ct = 0; ct < max; ct++) {
            obj = labCombo.getItemAt(ct);
            if (obj instanceof LabPrintLab && id.equals(((LabPrintLab) obj).getLabID())) {
                labCombo.setSelectedIndex(ct);
                break;
            }
        }
    }

    /**
     * Returns null when nothing is selected and throws ClassCastException if the item is not a
     * LabPrintLab, so callers check the item first, as next does.
     */
    public LabPrintLab getSelectedLab() {
        return (LabPrintLab) labCombo.getSelectedItem();
    }

    protected JPanel buildDisplay() {
        double p = TableLayout.PREFERRED;
        // In TableLayout, values between 0 and 1 are shares of the leftover space, so the .5
        // columns and rows split it evenly around the content; values above 1 are fixed pixel
        // sizes, and constraints read as first column, first row, last column, last row.
        double[][] size = { {10, .5, 40, p, 140, 120, 40, .5, 10}, {10,40,.5, 24,10,28,.5,28,10}};

        JPanel jp = new JPanel(new TableLayout(size));

        jp.add(new JLabel("<html><font size=+1><b>Choose A Lab"), "1,1,7,1");
        jp.add(new JLabel("Labs :"), "2,3");
        // A fresh combo box replaces the field before updateLabList fills it.
        labCombo = new JComboBox();
        updateLabList();
        jp.add(labCombo, "3,3,6,3");

        // The FILL column takes the spare width so the buttons sit at the right; by column they
        // appear as Cancel, Find More Labs, Add Images, not in the order they are created.
        double[][] size2 = { {TableLayout.FILL, p, 5, p, 5, p}, {TableLayout.FILL}};
        JPanel nav = new JPanel(new TableLayout(size2));

        JButton jbtn = new JButton("Find More Labs");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("findlabs");
        nav.add(jbtn, "3,0");

        jbtn = new JButton("Cancel");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("cancel");
        nav.add(jbtn, "1,0");

        jbtn = new JButton("Add Images >");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("addimages");
        nav.add(jbtn, "5,0");

        jp.add(nav, "1,7,7,7");

        return jp;
    }

    protected ArrayList getAvailableLabs() {
        // A new list is built from the manager's map values, so the removal and sorting in
        // updateLabList do not alter the map itself.
        return new ArrayList(LabManager.getInstance().getAllLabsMap().values());
    }

    /**
     * Rebuilds the combo box from scratch: it clears the box, fetches the labs, drops the demo lab
     * if requested, sorts by the labs' natural order, and then adds them.
     */
    public void updateLabList() {
        labCombo.removeAllItems();

        ArrayList labList = getAvailableLabs();

        if (labList != null) {
            if(!showStandAloneLab) { //hide the demo lab
            	Iterator iter = labList.iterator();
            	while(iter.hasNext()) {
            		LabPrintLab lab = (LabPrintLab) iter.next();
            		if(lab.getLabID().equals("1")) {
            			// Stops right after removing, since advancing the iterator after a direct
            			// list removal would throw ConcurrentModificationException; only the first
            			// lab with ID "1" is removed.
            			labList.remove(lab);
            			break;
            		}
            	}

            }
            // Requires the labs to be mutually Comparable; items are added to the box in this
            // sorted order.
            Collections.sort(labList);

            Iterator itr = labList.iterator();
            while (itr.hasNext()) {
                labCombo.addItem(itr.next());
            }
        }
    }

    /**
     * Validates the selection, confirms the demo lab, remembers the lab, and then builds and opens
     * the project and waits for the import window.
     */
    protected void next() {
        //Make sure the user has selected a lab
        Object obj = labCombo.getSelectedItem();
        if (obj == null || !(obj instanceof LabPrintLab)) {
            String s = "<html>Please select a lab from the dropdown box. If no <p>" +
                "labs are avaiable, please press the Find More Lab <p>" +
                "button to find additional labs.";
            SwingUtils.showMessageLater(imageMain1, s, "Please choose a lab",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        LabPrintLab lab = getSelectedLab();

        if(lab.getLabID().equals("1")) {
            String msg = "<html>PLEASE NOTE: The Demo Lab is for demo purposes only, and <p>" +
                "you will not be able to create orders with this project. <p><p>" +
                "Please press the Find More Labs button if you would like <p>" +
                "locate a lab to send orders to.";
            String[] options = new String[]{"Cancel", "Continue"};

            int n = JOptionPane.showOptionDialog(jDialog,
                msg,
                "Demo Lab Warning",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                options,
                options[1]);

            // Index 0 is Cancel in the options array; any other result continues, including -1
            // when the warning window is closed.
            if (n == 0) {
                return;
            }
        }

        // Saved before the project is created, so the choice is kept even if creation fails below.
        SystemPreferences.setLastSelectedLab(lab.getLabID());
        SystemPreferences.saveSystemPreferences();

        if(ImageMain.IS_STAND_ALONE_PROJECTION) {
            // For example, lab ID 42 gives a file named 42.lab in the lab-lite labs directory.
            File labFile = new File(SystemPreferences.getLabLiteLabsDirectory(), lab.getLabID() + ".lab");
            ProjectionPreferences.setLabFile(labFile);
            ProjectionPreferences.savePreferences();
        }

        try {
            jDialog.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));

            ImageProject p = ImageProject.createProject(strProjectName, lab);
            p.saveProject();
            // Opened as the manager hands it out, once saved: closing then waits for its save, and
            // Order Management shares it.
            synchronized (p) { while (p.isProjectSaving()) p.wait(); }
            p = ImageProjectManager.getInstance().getProject(p.getProjectDir(), null, true, imageMain1, false);

            String[] gNames = SystemPreferences.getDefaultGroupNames();
            if (gNames != null) {
                // Group names are added from the last one to the first.
                for (int x = gNames.length - 1; x >= 0; x--) {
                    p.addGroup(gNames[x]);
                }
            }

            //open the project
            String host = imageMain1.openProject(p);
            // Only an empty host string is treated as a failed lock and produces a warning; null
            // or any other value goes on without one.
            if (host != null && host.equals("")) {
                String msg = "<html>We were unable to acquire a lock on the project. This is most <p>" +
                    "likely because the operating system does not support the type <p>" +
                    "of file lock we are trying to acquire. <p><p>" +
                    "Before continuing, please make sure all open instances of this <p>" +
                    "project are closed (including on other computers if this computer <p>" +
                    "is being used as a server), as this can potentially corrupt the <p>" +
                    "project.";
                SwingUtils.showMessageLater(jDialog, msg, "Unable to Lock Project",
                    JOptionPane.WARNING_MESSAGE);
            }

            // Rebuilds the menu bar and lays out the main window again so it reflects the opened
            // project.
            imageMain1.createMenuBar();
            imageMain1.invalidate();
            imageMain1.validate();
            imageMain1.repaint();

            jDialog.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            // Disposed before the import window opens, so this dialog is gone while images are
            // imported.
            jDialog.dispose();

            ImageProjectImport ipi = new ImageProjectImport(imageMain1, p);
            // Blocks until the import window reports it has closed; only then does this dialog
            // report its own close.
            ipi.getCloseSynchronizer().waitForClose();

            closeSync.close();
        }
        catch (Exception e) {
                // On any failure, including an interrupted wait, the dialog stays open and
                // closeSync is not closed, so the user can retry or cancel.
                jDialog.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                SwingUtils.showMessageLater(jDialog,
                    "<html>There was a problem creating the new project. <p>" +
                    "Please close and then open " + ImageMain.PROGRAM_NAME + " and then try <p>" +
                    "to add the project again. If this problem persists please <p>" +
                    "notify TorbeRel of the issue.",
                    "Problem creating project", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Returns true as soon as a connection is detected; otherwise it asks the user and checks
     * again after each Continue. Only Cancel, index 0, returns false; closing the prompt gives -1
     * and loops to check again.
     */
    protected boolean checkConnected() {
        jDialog.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));

        for (;;) {
            if (SystemUtils.checkInternetConnection()) {
                jDialog.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                return true;
            }

            String strMessage = "<html>Please make sure you are connected to the Internet and press the <p>" +
                "\"Continue\" button. If you are connected to the Internet and you keep <p>" +
                "receiving this message, you may need to restart the program for it to detect <p>" +
                "your connection.";
            String[] strChoices = {"Cancel", "Continue"};

            int n = JOptionPane.showOptionDialog(jDialog,
                strMessage,
                "Please connect to the Internet",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                strChoices,
                strChoices[1]);

            if (n == 0) {
                jDialog.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                break; //user clicked "cancel"
            }
        }

        return false;
    }

    protected void cancel() {
        // Disables the main window's project and stand-alone components before reporting the
        // dialog closed.
        imageMain1.disableProjComps();
        imageMain1.disableStandaloneTDComponents();
        jDialog.dispose();
        closeSync.close();
    }

    public CloseSynchronizer getCloseSynchronizer() {
        return this.closeSync;
    }

    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (cmd == null) {
            return;
        }

        if (cmd.equals("findlabs")) {

            // The lab search opens only when a connection is confirmed.
            if (!checkConnected()) {
                return;
            }

            new FindLabs(imageMain1,this);
        }
        else if (cmd.equals("cancel")) {
            cancel();
        }
        else if (cmd.equals("addimages")) {
            next();
        }
    }

    public void windowActivated(WindowEvent we) { }
    public void windowClosed(WindowEvent we) { }
    /**
     * Closing the window acts as Cancel; dispose does not fire this event, so the dispose inside
     * cancel does not re-enter it.
     */
    public void windowClosing(WindowEvent e) {
        cancel();
    }
    public void windowDeactivated(WindowEvent we) { }
    public void windowDeiconified(WindowEvent we) { }
    public void windowIconified(WindowEvent we) { }
    public void windowOpened(WindowEvent we) { }
}
