/*
 * Shows a modal "Print" dialog for an ImageProject's order summary and builds it from the
 * constructor. Preview and Print each create a fresh PrintWorkorder from the project's order,
 * owned by the dialog. Preview renders it in a PrintPreview with no progress bar, while Print
 * starts it with one. Close disposes of the dialog. The components go onto the dialog's content
 * pane rather than onto this panel.
 */
package com.torberel.client;

import com.torberel.utils.PrintPreview;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import layout.TableLayout;

public class PrintInvoice extends JPanel
                          implements ActionListener {
    private Window parent     = null;
    private JDialog dialog    = null;
    private ImageProject iProj = null;
    
    /**
     * parent must be a Dialog or a Frame; any other Window fails the cast in buildDisplay.
     */
    public PrintInvoice(Window parent, ImageProject iProj) {
        this.parent = parent;
        this.iProj  = iProj;
        
        buildDisplay();
        // The dialog is modal, so this call blocks the constructor until the dialog is closed.
        dialog.setVisible(true);
    } // end constructor
    
    private void buildDisplay() {
        if (parent instanceof Dialog)
            dialog = new JDialog( (Dialog)parent, "Print", true );
        else 
        	dialog = new JDialog( (Frame)parent, "Print", true );
        
        dialog.setSize(350, 225);
        
        Container c      = dialog.getContentPane();
        // Height of the message row: 60 pixels, or 100 on a Mac.
        double  h        = 60;
        
        if(SystemPreferences.isMac)
        	h = 100;
        		
        // Rows are: margin, title (35), gap (20), message (h), fill, buttons (28), margin. The
        // message's "1,3" constraint therefore puts it in the h row.
        double[][] size = { { 10, TableLayout.FILL,   10 }, // columns
                            { 10, 35, 20,              h, TableLayout.FILL, 28, 10 } }; // rows
        
        c.setLayout( new TableLayout(size) );
        
        c.add( new JLabel("<html><font size=4><b>Print Order Summary"), 
    	           "1,1,c,c" );
        
        String msg = "<html>The Order Summary will print the size totals for the " +
                     "entire order, as well as the order and service details for " +
                     "each image in the order. Press the Print button to begin " +
                     "the printing.";
        c.add( new JLabel(msg), "1,3,l,t" );

        // Two 75-pixel button slots at columns 1 and 3, 10 pixels apart, with fill columns on both
        // sides that keep the pair centred.
        double[][] size2 = { { TableLayout.FILL, 75, 10, 75, TableLayout.FILL }, // columns
                             { TableLayout.FILL } }; // rows
        JPanel btnPnl = new JPanel( new TableLayout(size2) );
        
        JButton jbtn = new JButton("Print Preview");
        jbtn.setActionCommand("printpreview");
        jbtn.addActionListener(this);
                
        jbtn = new JButton("Print");
        jbtn.setActionCommand("print");
        jbtn.addActionListener(this);
        btnPnl.add(jbtn, "1,0");
        
        jbtn = new JButton("Close");
        jbtn.setActionCommand("close");
        jbtn.addActionListener(this);
        btnPnl.add(jbtn, "3,0");
        
        c.add(btnPnl, "1,5");

        dialog.setResizable(false);
        dialog.setLocation( SwingUtils.getLocationRelativeTo(dialog, parent) );
    } // end buildDisplay

    private void preview(){
        // A new work order is built on each click, so the preview reflects the order's current
        // state.
        PrintWorkorder printOrder = new PrintWorkorder(iProj.getOrder(), iProj, dialog);
        printOrder.setShowProgBar(false);
        
		// Wait cursors are set on both windows around setDocument and restored only if it returns
		// normally.
		dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		PrintPreview preview = new PrintPreview(dialog, 1);
		preview.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		preview.setDocument(printOrder);
		preview.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    
    private void print() {
        PrintWorkorder printOrder = new PrintWorkorder(iProj.getOrder(), iProj, dialog);
        printOrder.setShowProgBar(true);
        printOrder.start();
    } // end print
    
    private void close() {
        dialog.dispose();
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
} // end PrintInvoice
