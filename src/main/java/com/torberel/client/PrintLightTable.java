/*
 * Prints thumbnails of the image group selected in a LightTablePanel. It works either in its own
 * modal dialog or as a panel embedded in a toolbox dialog the caller supplies; the constructor
 * picks the mode from whether toolBox is null. When the group has no images, the constructor shows
 * a deferred warning and returns without building anything. Otherwise it lays out the panel and
 * creates a PrintThumbnails for the group. Preview reuses that object, while Print builds a new
 * one from the group selected at click time. In embedded mode the caller must add this panel, and
 * only the Print Preview and Print buttons are laid out.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.utils.PrintPreview;
import com.torberel.utils.PrintThumbnails;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import layout.TableLayout;

public class PrintLightTable extends JPanel
                             implements ActionListener {
    private LightTablePanel ltPanel   = null;
    private JDialog dialog            = null;
    private PrintThumbnails printThumbs = null;
    private boolean triedPrinting     = false;
    /**
     * true when no toolbox is given. It chooses between the dialog and embedded layouts and
     * decides whether close has a dialog to dispose.
     */
    private boolean ownDialog         = false;
    
    public PrintLightTable(LightTablePanel lightTablePanel) {
        this(lightTablePanel, null);
    } // end constructor
    
    public PrintLightTable(LightTablePanel lightTablePanel, JDialog toolBox) {
        ltPanel          = lightTablePanel;
        ownDialog        = (toolBox == null);
        // The combo box must have a selection; a null item fails at getImageList below.
        ImageGroup group = (ImageGroup)ltPanel.getGroupComboBox().getSelectedItem();
        String msg       = null;
        
        // For an empty group, the warning is shown later through showMessageLater and the
        // constructor returns before buildDisplay. That leaves dialog and printThumbs null and the
        // panel empty.
        if (group.getImageList().size() == 0) {
            msg = "There are no images to print!";
            SwingUtils.showMessageLater(lightTablePanel, msg, "No Images", 
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        buildDisplay();
        // Created after buildDisplay. In own-dialog mode toolBox is null, so PrintThumbnails
        // receives null as its window.
        printThumbs = new PrintThumbnails(group, ltPanel.getImageMain().getProject(), toolBox);
        // Modal, so in own-dialog mode the constructor blocks here until the dialog is closed.
        if (ownDialog)
            dialog.setVisible(true);
    } // end constructor
    
    private void buildDisplay() {
        if (ownDialog) {
            dialog = new JDialog(ltPanel.getImageMain(), "Print Reference Images", true);
            
            dialog.setSize(350, 225);
            
            // Same row plan as the invoice dialog: margin, title, gap, 60-pixel message, fill,
            // 28-pixel button row, margin.
            double[][] size = { { 10, TableLayout.FILL, 10 }, // columns
                                { 10, 35, 20,               60, TableLayout.FILL, 28, 10 } }; // rows
            setLayout( new TableLayout(size) );
        }
        else {
            setPreferredSize(new Dimension(230, 225));
            
            // Embedded mode uses a 61-pixel button row for the two stacked buttons, and the Mac
            // variant gives the message row 80 pixels instead of 60.
            if(SystemPreferences.isMac) {
                double[][] size = { { 10, TableLayout.FILL, 10 }, // columns
                                    { 10, 35, 20,               80, TableLayout.FILL, 61, 10 } }; // rows
                setLayout( new TableLayout(size) );
            }
            else {
	            double[][] size = { { 10, TableLayout.FILL, 10 }, // columns
	                                { 10, 35, 20,               60, TableLayout.FILL, 61, 10 } }; // rows
	            setLayout( new TableLayout(size) );
            }
        }
        
        add( new JLabel("<html><font size=4><b>Print Thumbnails", JLabel.CENTER), 
             "1,1" );
        
        String msg = "<html>Please Note: The thumbnails that will be printed " +
                     "are low quality images that are meant for reference only. " +
                     "Please use your lab for printing your proofs.";
        add( new JLabel(msg), "1,3,l,t" );
        
        // button panel
        JPanel btnPnl = null;
        
        if (ownDialog) {
            // One row: the preview button is 150 pixels wide at column 0, and print and close are
            // 75 pixels wide at columns 2 and 4, with 10-pixel gaps.
            double[][] size2 = { { 150, 10, 75, 10, 75 }, // columns
                                 { TableLayout.FILL } }; // rows
            btnPnl = new JPanel( new TableLayout(size2) );
        }
        else {
            // A centred column of preferred width: preview in row 0 and print in row 2, separated
            // by a 5-pixel row.
            double[][] size2 = { { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL }, // columns
                                 { TableLayout.PREFERRED, 5, TableLayout.PREFERRED } }; // rows
            btnPnl = new JPanel( new TableLayout(size2) );
        }
        
        // print preview button
        JButton jbtn1 = new JButton("Print Preview");
        jbtn1.setActionCommand("printpreview");
        jbtn1.addActionListener(this);
        
        // print btn
        JButton jbtn2 = new JButton("Print");
        jbtn2.setActionCommand("print");
        jbtn2.addActionListener(this);
        
        // close btn
        JButton jbtn3 = new JButton("Close");
        jbtn3.setActionCommand("close");
        jbtn3.addActionListener(this);
        
        if (ownDialog) {
            btnPnl.add(jbtn1, "0,0");
            btnPnl.add(jbtn2, "2,0");
            btnPnl.add(jbtn3, "4,0");
        }
        else {
            btnPnl.add(jbtn1, "1,0");
            btnPnl.add(jbtn2, "1,2");
        }
        // "c,c" centres the button panel within row 5 of the outer layout.
        add(btnPnl, "1,5,c,c");
        
        if (ownDialog) {
            // Only own-dialog mode places the panel in a window here; embedded mode leaves that to
            // the caller.
            dialog.getContentPane().add(this);
            dialog.setResizable(false);
            dialog.setLocation( SwingUtils.getLocationRelativeTo(dialog, ltPanel.getImageMain()) );
        }
    } // end buildDisplay

    private void preview(){
        // Reuses the PrintThumbnails made by the constructor, which holds the group selected when
        // this panel was created.
        printThumbs.setShowProgBar(false);
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // The owner is the window holding this panel's root pane, cast to JDialog, so in either
        // mode the panel must sit in a JDialog.
        PrintPreview preview = new PrintPreview((JDialog)getRootPane().getParent(), 1);
        preview.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        preview.setDocument(printThumbs);
        preview.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    
    private void print() {
        ImageGroup group = (ImageGroup)ltPanel.getGroupComboBox().getSelectedItem();
        // Rebuilt from the current selection with the containing window as owner, so a group
        // changed after opening is printed. The empty-group check from the constructor is not
        // repeated here.
        printThumbs      = new PrintThumbnails(group, ltPanel.getImageMain().getProject(), 
                                               (Window)getRootPane().getParent());
        printThumbs.setShowProgBar(true);
        if (!triedPrinting){
        	printThumbs.start();
        }
        else {
            printThumbs.run();
            triedPrinting = true;
        }
    } // end print
    
    private void cancelPrint() {
        printThumbs.cancelPrinting();
    } // end cancelPrint
    
    private void close() {
        // dialog is null in embedded mode and after an earlier close, so the call does nothing
        // then.
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    } // end close
    
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        
        // Bail out if no action is associated with the button event
        if (cmd == null) 
            return;
        else if (cmd.equals("printpreview")) {
            preview();
        }
        else if (cmd.equals("print")) {
            print();
        }
        else if (cmd.equals("close")) {
            close();
        }
    } // end actionPerformed
} // end PrintLightTable
