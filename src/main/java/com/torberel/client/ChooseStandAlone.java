/*
 * Asks in a modal dialog whether the projection sales tool should work with a lab or on its own,
 * and records the answer in two flags. The constructor builds and shows the dialog and returns
 * only after it is disposed. Choose A Lab sets needsLab, a confirmed stand-alone choice writes the
 * lab file for ID "1" into ProjectionPreferences, and closing the window sets isCanceled. Each of
 * these three exits disposes the dialog and closes closeSync. Callers tell the outcomes apart as
 * canceled, needs a lab, or neither for stand-alone.
 */
package com.torberel.client;

import com.torberel.client.projectionsales.ProjectionPreferences;
import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import layout.TableLayout;

/**
 * Dialog used to ask whether to use the projection sales tool
 * stand alone or with a lab
 */
public class ChooseStandAlone implements ActionListener {

    private JDialog jDialog = null;
    /**
     * Set only by the Choose A Lab button; both flags being false after the dialog closes means
     * stand-alone was confirmed.
     */
    private boolean needsLab = false;
    boolean isCanceled = false;

    CloseSynchronizer closeSync = new CloseSynchronizer();

    public ChooseStandAlone(JFrame parent) {
        buildDisplay(parent);
    }

    private void buildDisplay(JFrame parent) {
        jDialog = new JDialog(parent, "Setup Lab Preferences", true);
        // Mac gets a slightly larger dialog, 415 by 225 instead of 390 by 215.
        if (!SystemPreferences.isMac)
            jDialog.setSize(390, 215);
        else
            jDialog.setSize(415, 225);
        jDialog.setLocation(ImageMainWelcome.getLocationRelativeTo(jDialog, parent));

        double f = TableLayout.FILL;
        // Rows 1 and 9 hold the two text labels and share the spare height; rows 3, 5 and 7 hold
        // the first button, the OR label and the second button.
        double[][] size = {{10, f, 80, 30, 80, f, 10},
                {10, f, 10, 28, 10 ,10, 10, 28, 10, f,
                10}};
        JPanel panel = new JPanel(new TableLayout(size));

        String str = "<html>Do you want to integrate the Projection Sales Tool with a <p>"+
                "TorbeRel lab or use it as a stand-alone tool?";
        panel.add(new JLabel(str, SwingConstants.CENTER), "1,1,5,1");

        JButton jbChooseLab = new JButton("Choose A Lab");
        jbChooseLab.setActionCommand("chooseLab");
        jbChooseLab.addActionListener(this);
        panel.add(jbChooseLab, "2,3,4,3");

        panel.add(new JLabel("<html><b>OR</b>", SwingConstants.CENTER), "3,5");

        JButton jbStandAlone = new JButton("Use As Stand-Alone Tool");
        jbStandAlone.setActionCommand("standAlone");
        jbStandAlone.addActionListener(this);
        panel.add(jbStandAlone, "2,7,4,7");

        String msg = "<html><b>Note</b>: This setting can later be changed under Setup -> <p>" +
            "Preferences -> Projection, but it will only affect new projects.";
        panel.add(new JLabel(msg, SwingConstants.CENTER), "1,9,5,9");

        jDialog.getContentPane().add(panel);

        jDialog.addWindowListener( new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // This marks the dialog as canceled and disposes of it.
                isCanceled = true;
                jDialog.dispose();
                closeSync.close();
    	    }
        });

        jDialog.setResizable(false);
        jDialog.setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("chooseLab".equals(cmd)) {
            needsLab = true;
            jDialog.dispose();
            closeSync.close();
        }
        else if ("standAlone".equals(cmd)) {
            String str = "<html>PLEASE NOTE: The stand-alone tool can only be used to record <p>" +
                "orders. Any orders created using the stand-alone tool cannot <p>" +
                "be sent to a lab. <p><p>" +
                "Would you like to continue?";

            // Null options give the standard Yes and No buttons; answering No or closing the
            // prompt leaves the main dialog open for another choice.
            int result = JOptionPane.showOptionDialog(jDialog,
                str,
                "Stand-Alone Tool",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                null,
                null);

            if(result == JOptionPane.YES_OPTION) {
                // The same ID that ChooseLab treats as the demo lab, so the file is named 1.lab in
                // the lab-lite labs directory.
                String labID = "1";

                File labFile = new File(SystemPreferences.getLabLiteLabsDirectory(), labID + ".lab");
                ProjectionPreferences.setLabFile(labFile);
                ProjectionPreferences.savePreferences();

                jDialog.dispose();
                closeSync.close();
            }
        }
    }

    public CloseSynchronizer getCloseSynchronizer() {
        return closeSync;
    }

    public boolean needsLab() { return needsLab; }

    /**
     * True only when the dialog was closed with its window control rather than a button.
     */
    public boolean isCanceled() { return isCanceled; }

}
