/*
 * Builds the first order step panel: a titled grid of labelled fields and two size-capped text
 * areas. Each one is seeded from the shared selections map and has createOrder as its
 * DocumentListener, with a "name" document property equal to the key it was read under. Lab
 * settings from imageMain decide whether the account number label shows an asterisk, and which of
 * three fields fills row 5. A checkbox enables or disables the two remake fields and records its
 * state in the map. The constructor runs buildView once, so the map and lab must be ready before
 * construction.
 */
package com.torberel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import layout.TableLayout;

public class CreateOrderHHStepOne extends JPanel {

	/**
	 * The caller's map itself. getCustomerData reads it for initial values and the checkbox
	 * listener writes to it, so the caller sees those writes.
	 */
	private Map mapUserSelections = null;
	private CreateOrder createOrder = null;
	private ImageMain imageMain = null;

	public CreateOrderHHStepOne(CreateOrder createOrder, Map userSelections, 
			ImageMain imageMain) {
		this.createOrder = createOrder;
		mapUserSelections = userSelections;
		this.imageMain = imageMain;
		buildView();
	}
	
	public void buildView(){
		
		double margin = 1;
		// Outer grid: 1-pixel margins around a filling centre cell for the titled panel, plus a
		// 12-pixel row below it for the required-fields note.
		double[][] size = {{margin, TableLayout.FILL, margin},   
	            {margin, TableLayout.FILL, 12,margin}}; 

        setLayout(new TableLayout(size));  

        margin=5;
        double preferred=TableLayout.PREFERRED;
        // Inner grid: fields sit on odd rows between 15-pixel gaps. Rows 11 and 17 are fixed at 45
        // pixels for the two text areas, and row 14 is only 5 pixels so the original order number
        // sits close under the checkbox.
        double[][] size2={{margin, TableLayout.PREFERRED,TableLayout.FILL, margin},   
                {15,preferred,15,preferred,15,preferred,15,preferred,15,preferred,15,45,15,preferred,5,preferred,15,45,10}};
        
        JPanel pnl=new JPanel(new TableLayout(size2));
        pnl.setBorder(new TitledBorder(new EtchedBorder(),"Contact Information & Notes"));

        pnl.add(new JLabel("Studio Name* :"),"1,1");
        JTextField jtStudioName=new JTextField(getCustomerData("Studio Name"));
        jtStudioName.getDocument().addDocumentListener(createOrder);
        jtStudioName.getDocument().putProperty("name", "Studio Name");
        pnl.add(jtStudioName,"2,1");
        
	    // Gives "Account Number* :" when the lab requires the number and "Account Number :"
	    // otherwise.
	    String str = new StringBuffer("Account Number").append(
	        (imageMain.getLab().getRequireAccountNumber()) ? "*" : "").append(" :").toString();

        pnl.add(new JLabel(str),"1,3");
        JTextField jtAccountNumber=new JTextField(getCustomerData("Account Number"));
        jtAccountNumber.getDocument().addDocumentListener(createOrder);
        jtAccountNumber.getDocument().putProperty("name", "Account Number");
        pnl.add(jtAccountNumber,"2,3");
        
        JLabel jlContactPerson = new JLabel("Studio's Contact :");
        jlContactPerson.setToolTipText("<html>Name of the person the lab should contact <p> if there are any questions");
        JTextField jtContactName=new JTextField(getCustomerData("Studio Contact Name"));
        jtContactName.setToolTipText("<html>Name of the person the lab should contact <p> if there are any questions");
        jtContactName.getDocument().addDocumentListener(createOrder);
        jtContactName.getDocument().putProperty("name","Studio Contact Name");

        JTextField jtOrderID=new JTextField(getCustomerData("Order ID"));
        jtOrderID.setToolTipText("<html>Your order number");
        jtOrderID.getDocument().addDocumentListener(createOrder);
        jtOrderID.getDocument().putProperty("name", "Order ID");
        
        JTextField passwordField = new JTextField(imageMain.getLab().getPhotographerLabPW());
        passwordField.getDocument().addDocumentListener(createOrder);
        passwordField.getDocument().putProperty("name","labaccountpassword");
        // Row 5 holds exactly one field: the order number when the lab shows it, else the password
        // when the lab requires one, else the contact name. All three documents are wired to
        // createOrder whether or not their field is placed.
        if (imageMain.getLab().getShowOrderIDField()) {
        	pnl.add(jtOrderID, "2,5");
            pnl.add(new JLabel("Order Number* :"),"1,5");
        } else {
        	if (imageMain.getLab().getRequireAccountPassword()) {
                pnl.add(new JLabel("Acct. Password* :"),"1,5");
                pnl.add(passwordField, "2,5");
        	} else {
                pnl.add(jlContactPerson,"1,5");
                pnl.add(jtContactName,"2,5");
        	}
        }

        pnl.add(new JLabel("Phone Number :"),"1,7");
        JTextField jtPhoneNumber=new JTextField(getCustomerData("Phone number"));
        jtPhoneNumber.getDocument().addDocumentListener(createOrder);
        jtPhoneNumber.getDocument().putProperty("name", "Phone number");
        pnl.add(jtPhoneNumber,"2,7");
        
        pnl.add(new JLabel("Email Address :"),"1,9");
        JTextField jtEmail=new JTextField(getCustomerData("Email Address"));
        jtEmail.getDocument().addDocumentListener(createOrder);
        jtEmail.getDocument().putProperty("name", "Email Address");
        pnl.add(jtEmail,"2,9");
        
        pnl.add(new JLabel("<html>Color <br>Instructions:"),"1,11,l,t");
        // The initial text goes through LimitDocument, so a stored value longer than 100
        // characters is rejected whole and the area starts empty.
        JTextArea jtCCInstructions=new JTextArea(new LimitDocument(100), getCustomerData("color-correct-instructions"), 0, 0);
        jtCCInstructions.setLineWrap(true);
        jtCCInstructions.getDocument().addDocumentListener(createOrder);
        jtCCInstructions.getDocument().putProperty("name", "color-correct-instructions");
        pnl.add(new JScrollPane(jtCCInstructions),"2,11");      
        
        JTextField jtRemakeOrgOrderNum = new JTextField(getCustomerData("remake-original-order-number"));
        JTextArea jtRemakeReason = new JTextArea(new LimitDocument(100), getCustomerData("remake-reason"), 0, 0);

        JCheckBox rtn = new JCheckBox("RTN");
        // Starts checked only when the remake reason has non-blank text. A stored original order
        // number on its own does not check it.
        rtn.setSelected(!jtRemakeReason.getText().trim().equals(""));
        // Clearing the fields on uncheck goes through their documents, whose createOrder listeners
        // are already registered by the time a user can click.
        rtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                jtRemakeOrgOrderNum.setEnabled(rtn.isSelected());
                jtRemakeReason.setEnabled(rtn.isSelected());
                mapUserSelections.put("is-rtn-selected", 
                		new StringBuffer(String.valueOf(rtn.isSelected())).toString());
                if (!rtn.isSelected()) {
                    jtRemakeOrgOrderNum.setText("");
                    jtRemakeReason.setText("");
                }
            }
        });
        pnl.add(rtn,"2,13");

        // setSelected does not fire the action listener, so the initial enabled state is set here,
        // and "is-rtn-selected" is not written until the user clicks.
        jtRemakeOrgOrderNum.setEnabled(rtn.isSelected());
        jtRemakeReason.setEnabled(rtn.isSelected());
        pnl.add(new JLabel("Original Order # :"),"1,15");
        jtRemakeOrgOrderNum.getDocument().addDocumentListener(createOrder);
        jtRemakeOrgOrderNum.getDocument().putProperty("name", "remake-original-order-number");
        pnl.add(jtRemakeOrgOrderNum,"2,15");

        pnl.add(new JLabel("Reason :"),"1,17,l,t");

        jtRemakeReason.setLineWrap(true);
        jtRemakeReason.getDocument().addDocumentListener(createOrder);
        jtRemakeReason.getDocument().putProperty("name", "remake-reason");
        pnl.add(new JScrollPane(jtRemakeReason),"2,17");    

        
        add(pnl,"1,1");

        add(new JLabel("* Denotes required fields."),"1,2");
        validate();
		
	}
	
	/**
	 * A missing key reads as an empty string, so text components never receive null. A value that
	 * is not a String fails the cast.
	 */
	private String getCustomerData(String key) {

		String val = (String) mapUserSelections.get(key);
		if (val == null) {
			return "";
		} else {
			return val;
		}
	}			

    // Document that rejects inserts which would exceed the character limit
    private static class LimitDocument extends PlainDocument {
        private int limit = 0;
        public LimitDocument(int limit) {
            this.limit = limit;
        }
        /**
         * An insert is all-or-nothing: text that would take the document past limit characters is
         * discarded, not truncated, so an oversized paste inserts nothing.
         */
        public void insertString(int offset, String s, AttributeSet attributes) 
                          throws BadLocationException {
            // Replacing a selection removes first, so this check sees the shortened length. With
            // 95 characters present, a 5-character insert reaches 100 and is kept, but a
            // 6-character one is dropped.
            if ((getLength() + s.length()) <= limit) {
                super.insertString(offset, s, attributes);
            }
        }
    }

}
