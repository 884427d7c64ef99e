/*
 * Lets the user pick a lab while a CIS project is converted, using the same dialog with a Set Lab
 * button. On confirmation it only records the chosen lab in SystemPreferences, without creating or
 * opening a project. The super constructor builds the dialog through this class's buildDisplay and
 * blocks until the dialog is disposed.
 */
package com.torberel.client;

import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Cursor;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import layout.TableLayout;

/**
 * Similar to the parent class, but is only used when converting a CIS
 * project; it only stores the selected lab.
 */
public class ChooseLabForCISProjectConversion extends ChooseLab {
    public ChooseLabForCISProjectConversion(ImageMain imageMain, String projName) {
        // Passes false so that updateLabList hides the demo lab whenever it runs.
        super(imageMain, projName, false);
    }

    protected JPanel buildDisplay() {
        double f = TableLayout.FILL;
        double p = TableLayout.PREFERRED;

        double[][] size1 = { {10, .5, 40, p, 140, 120, 40, .5, 10}, {10,40,.5, 24,10,28,.5,28,10}};
        JPanel panel = new JPanel(new TableLayout(size1));

        panel.add(new JLabel("<html><font size=+1><b>Choose A Lab"), "1,1,7,1");
        panel.add(new JLabel("Labs :"), "2,3");

        // Fills the box straight from getAvailableLabs, in the order the map's values give,
        // without the sorting and demo-lab filtering of updateLabList; the demo lab can therefore
        // appear here, and next handles it.
        labCombo = new JComboBox(getAvailableLabs().toArray());
        panel.add(labCombo, "3,3,6,3");

        // Fixed widths of 80, 128 and 120 pixels for Cancel, Find More Labs and Set Lab, pushed to
        // the right by the FILL column.
        double[][] size2 = { {f, 80, 10, 128, 10, 120}, {f}};
        JPanel btnPanel = new JPanel(new TableLayout(size2));

        JButton button = new JButton("Find More Labs");
        button.addActionListener(this);
        button.setActionCommand("findlabs");
        btnPanel.add(button, "3,0");

        button = new JButton("Cancel");
        button.addActionListener(this);
        button.setActionCommand("cancel");
        btnPanel.add(button, "1,0");

        button = new JButton("Set Lab >");
        button.addActionListener(this);
        button.setActionCommand("addimages");
        btnPanel.add(button, "5,0");

        panel.add(btnPanel, "1,7,7,7");

        return panel;
    }

    /**
     * Uses the same selection check and demo-lab confirmation as the parent, then only saves the
     * lab ID and closes; getSelectedLab still returns the chosen lab afterward.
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
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1]);
            // Index 0 is Cancel; a closed warning returns -1 and carries on like Continue.
            if (n == 0) {
                return;
            }
        }

        jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        SystemPreferences.setLastSelectedLab(lab.getLabID());
        SystemPreferences.saveSystemPreferences();

        jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        jDialog.dispose();
        // Closed only after the preference is saved, so code waiting on closeSync sees the new
        // value stored.
        closeSync.close();
    }
}
