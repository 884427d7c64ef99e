/*
 * Builds the first setup step as a Swing form and forwards its submit action to the controller.
 * Each text field is filled from the RegistrationDataModel when the panel is built, laid out with
 * TableLayout, and read directly by the controller through its protected fields. The Continue
 * button and pressing Enter in the Confirm Password field both send the command
 * "sendregistrationinfo", which actionPerformed turns into a checkRegistrationInput call. The
 * controller calls back into showConnectionError, which lets the user retry or cancel the setup.
 */
package com.torberel.utils.account;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import layout.TableLayout;

public class NewAccountSetupPanel extends JPanel implements  ActionListener {
    
    /**
     * Parent for the controller's warning dialogs; showConnectionError uses this panel itself
     * instead.
     */
    protected Component parentComponent = null;
    private  NewAccountSetupController controller = null;
    
    private   RegistrationDataModel model = null;
    
    /**
     * These fields are read directly by the controller in this package; each is created once in
     * buildDisplay and its text is set from the model.
     */
    protected JTextField jtxtFirstName = null;
    protected JTextField jtxtLastName = null;
    protected JTextField jtxtStudioName = null;
    protected JTextField jtxtPhoneNumber = null;
    protected JTextField jtxtAddressLine1 = null;
    protected JTextField jtxtCity = null;
    protected JTextField jtxtState = null;
    protected JTextField jtxtZipCode = null;
    protected JTextField jtxtWebSite = null;
    protected JTextField jtxtEmailAddress = null;
    protected JTextField jtxtConfirmEmailAddress = null;
    protected JTextField jtxtPassword = null;
    protected JTextField jtxtConfirmPassword = null;
    
    
    public NewAccountSetupPanel(Container parent, NewAccountSetupController theController, RegistrationDataModel model) {
        parentComponent = parent;
        
        this.controller = theController;
        
        this.model = model;
        
        
        // Needs the model set first, because every field's text is read from it.
        buildDisplay();
    }
    
    /**
     * TableLayout takes an array of column widths and an array of row heights; a constraint reads
     * "col,row" for one cell or "col1,row1,col2,row2" for a span.
     */
    private void buildDisplay() {
        // r is the height of each text row and s the gap between them, so the rows alternate r and
        // s from row 6 through row 22.
        int r = 22;
        int s = 6;
        //          0      1      2      3      4      5      6      7      8      9     10
        double[][] size = {{10.0,  60.0,  45.0,  30.0,  50.0,  50.0,  50.0,  25.0,  45.0,   1.0,  10.0},
                           {10.0,    0.0,  0.0,  30.0,   0.0,  10.0, r, s,   r, s,  r, s,  r, s,  r, s,  r, s,  r, s,  r, s,   r,  10.0,   1.0,  10.0, TableLayout.PREFERRED,    20.0, TableLayout.PREFERRED,    20.0}};
        // Labels span columns 1-3, 60+45+30 = 135 pixels, and most fields span columns 4-8,
        // 50+50+50+25+45 = 220 pixels. The field rows are the even rows 6 to 22, the separator
        // takes the 1-pixel row 24, and rows 26 and 28 size to the lower panel and the button
        // panel.
        setLayout(new TableLayout(size));
        
        JLabel jl = new JLabel("<html><font size=5><strong>New Account Setup", JLabel.CENTER);
        add(jl, "1,3,9,3");
        
        jl = new JLabel("<html><strong>Setup: Step 1 of 3", JLabel.CENTER);
        add(jl, "1,4,9,4");
        
        jl = new JLabel("<html><font size=4>First Name:", JLabel.RIGHT);
        add(jl, "1,6,3,6");
        // Created only when null, so a second build keeps the same field objects while their text
        // is always reset from the model.
        if (jtxtFirstName==null) {
            jtxtFirstName = new JTextField();
        }
        jtxtFirstName.setText(model.getCustomerData(RegistrationDataModel.FIRST_NAME));
        jtxtFirstName.grabFocus();
        add(jtxtFirstName, "4,6,8,6");
        
        jl = new JLabel("<html><font size=4>Last Name:", JLabel.RIGHT);
        add(jl, "1,8,3,8");
        if (jtxtLastName==null) {
            jtxtLastName = new JTextField();
        }
        jtxtLastName.setText(model.getCustomerData(RegistrationDataModel.LAST_NAME));
        add(jtxtLastName, "4,8,8,8");
        
        jl = new JLabel("<html><font size=4>Studio Name:", JLabel.RIGHT);
        add(jl, "1,10,3,10");
        if (jtxtStudioName==null) {
            jtxtStudioName = new JTextField();
        }
        jtxtStudioName.setText(model.getCustomerData(RegistrationDataModel.STUDIO_NAME));
        add(jtxtStudioName, "4,10,8,10");
        
        jl = new JLabel("<html><font size=4>Phone Number:", JLabel.RIGHT);
        add(jl, "1,12,3,12");
        if (jtxtPhoneNumber==null) {
            jtxtPhoneNumber = new JTextField();
        }
        jtxtPhoneNumber.setText(model.getCustomerData(RegistrationDataModel.PHONE_NUMBER));
        add(jtxtPhoneNumber, "4,12,8,12");
        
        jl = new JLabel("<html><font size=4>Street Address:", JLabel.RIGHT);
        add(jl, "1,14,3,14");
        if (jtxtAddressLine1==null) {
            jtxtAddressLine1 = new JTextField();
        }
        jtxtAddressLine1.setText(model.getCustomerData(RegistrationDataModel.ADDRESS_LINE_1));
        add(jtxtAddressLine1, "4,14,8,14");
        
        jl = new JLabel("<html><font size=4>City:", JLabel.RIGHT);
        add(jl, "1,16,3,16");
        if (jtxtCity==null) {
            jtxtCity = new JTextField();
        }
        jtxtCity.setText(model.getCustomerData(RegistrationDataModel.CITY));
        add(jtxtCity, "4,16,8,16");
        
        jl = new JLabel("<html><font size=4>State:", JLabel.RIGHT);
        add(jl, "1,18,3,18");
        if (jtxtState==null) {
            jtxtState = new JTextField();
        }
        jtxtState.setText(model.getCustomerData(RegistrationDataModel.STATE));
        // State gets only column 4 (50 pixels), in keeping with its two-character check, while the
        // zip code spans columns 4-5 (100 pixels).
        add(jtxtState, "4,18");
        
        jl = new JLabel("<html><font size=4>Zip Code:", JLabel.RIGHT);
        add(jl, "1,20,3,20");
        if (jtxtZipCode==null) {
            jtxtZipCode = new JTextField();
        }
        jtxtZipCode.setText(model.getCustomerData(RegistrationDataModel.ZIP_CODE));
        add(jtxtZipCode, "4,20,5,20");
        
        jl = new JLabel("<html><font size=4>Website Address:", JLabel.RIGHT);
        add(jl, "1,22,3,22");
        if (jtxtWebSite==null) {
            jtxtWebSite = new JTextField();
        }
        jtxtWebSite.setText(model.getCustomerData(RegistrationDataModel.WEB_SITE));
        add(jtxtWebSite, "4,22,8,22");
        
        JSeparator jsep = new JSeparator(JSeparator.HORIZONTAL);
        jsep.setBackground(Color.black);
        // Spans every column, 0 through 10, in the 1-pixel row 24.
        add(jsep, "0,24,10,24");
        
        
        double[][] size2 = {{135.0,  220.0,   10.0},
                            {TableLayout.PREFERRED,        10.0,r,s, r,   10.0, r,s, r,s, TableLayout.FILL}};
        // The 135 and 220 column widths repeat the label and field widths above so both halves
        // line up, and the last row is FILL so extra height collects below the fields.
        JPanel pnl2 = new JPanel(new TableLayout(size2));
        
        String msg = "<html><font size=3><strong>Note:</strong> Please write down and save the following information,<p> as it will be used to access your account information. The<p>email address you choose will become your username, and<p>the password must be at least 6 characters.";
        jl = new JLabel(msg, JLabel.CENTER);
        // The note spans both columns in the PREFERRED row 0, so that row grows to the note's
        // height.
        pnl2.add(jl, "0,0,1,0");
        
        jl = new JLabel("<html><font size=4>Email Address:", JLabel.RIGHT);
        pnl2.add(jl, "0,2");
        if (jtxtEmailAddress==null) {
            jtxtEmailAddress = new JTextField();
        }
        jtxtEmailAddress.setText(model.getCustomerData(RegistrationDataModel.EMAIL_ADDRESS));
        pnl2.add(jtxtEmailAddress, "1,2");
        
        jl = new JLabel("<html><font size=4>Confirm Email:", JLabel.RIGHT);
        pnl2.add(jl, "0,4");
        if (jtxtConfirmEmailAddress==null) {
            jtxtConfirmEmailAddress = new JTextField();
        }
        jtxtConfirmEmailAddress.setText(model.getCustomerData(RegistrationDataModel.CONFIRMED_EMAIL_ADDRESS));
        pnl2.add(jtxtConfirmEmailAddress, "1,4");
        
        jl = new JLabel("<html><font size=4>Create Password:", JLabel.RIGHT);
        pnl2.add(jl, "0,6");
        if (jtxtPassword==null) {
            jtxtPassword = new JTextField();
        }
        jtxtPassword.setText(model.getCustomerData(RegistrationDataModel.PASSWORD));
        pnl2.add(jtxtPassword, "1,6");
        
        jl = new JLabel("<html><font size=4>Confirm Password:", JLabel.RIGHT);
        pnl2.add(jl, "0,8");
        if (jtxtConfirmPassword==null) {
            jtxtConfirmPassword = new JTextField();
        }
        jtxtConfirmPassword.setText(model.getCustomerData(RegistrationDataModel.CONFIRMED_PASSWORD));
        // Enter in this last field submits the form just like the Continue button, since both
        // carry the same command.
        jtxtConfirmPassword.addActionListener(this);
        jtxtConfirmPassword.setActionCommand("sendregistrationinfo");
        pnl2.add(jtxtConfirmPassword, "1,8");
        
        // Starts at column 1, so its 135-pixel label column lines up under the labels above.
        add(pnl2, "1,26,10,26");
        
        // Equal 0.5 columns on each side center the single button.
        double[][] buttonPanelSize = {{0.5, TableLayout.PREFERRED, 0.5}, {TableLayout.PREFERRED}};
        JPanel buttonPanel = new JPanel(new TableLayout(buttonPanelSize));
        
        JButton jbtn = new JButton("<html><font size=4>Continue Acme Imaging Setup >");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("sendregistrationinfo");
        buttonPanel.add(jbtn, "1,0");
        
        add(buttonPanel, "0,28,10,28");
    }
    
    /**
     * Shows a connection error and lets the user either try again or
     * cancel the setup.
     */
    protected void showConnectionError(String headerString, String error) {
        // The default text ends with the error string; a non-null header replaces all of it,
        // giving the header followed directly by the error.
        String msg = new StringBuffer("<html>There was a problem connecting to the Acme Imaging <p>server. Please wait a few seconds and try again. If<p>this problem persists please report the follow error <p>to Acme Imaging:<p><p>")
                    .append(error).toString();
        if (headerString != null) {
            msg = headerString + error;
        }
        String[] options = {"Try Again", "Cancel and Close Program"};
        // Modal: blocks until the user picks an option or closes the dialog.
        int n = JOptionPane.showOptionDialog(this, msg, "Error",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options, options[0]);
        
        // Only "Try Again" (index 0) just returns, leaving the form for another submit; closing
        // the dialog gives -1 and so cancels, the same as the second option.
        if (n==0) {
            return;
        } else {
            controller.cancel();
        }
    }
    
    /**
     * Null commands are ignored, and any command other than "sendregistrationinfo" does nothing.
     */
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (cmd==null) {
            return;
        }
        if (cmd.equals("sendregistrationinfo")) {
            controller.checkRegistrationInput(this);
        }
    }
    
}
