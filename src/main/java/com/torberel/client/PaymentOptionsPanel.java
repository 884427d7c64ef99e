/*
 * A Swing panel that offers two mutually exclusive ways to pay: with the information on file at
 * the given lab, or by credit card entered in an embedded BillingView. Both radio buttons report
 * to this panel's actionPerformed. It enables the billing view only for the credit-card choice and
 * records both choices as "true"/"false" strings in the customer map the caller passed in. The
 * same map is given to the BillingView. Neither button starts selected, so until one is clicked
 * the billing view stays disabled and no flags are written.
 */
package com.torberel.client;

import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import layout.TableLayout;

public class PaymentOptionsPanel extends JPanel
                                 implements ActionListener {
    /**
     * Action commands that actionPerformed compares to tell the two radio buttons apart.
     */
    private static final String INFO_ON_FILE_RADIO = "info-on-file";
    private static final String CREDIT_CARD_RADIO  = "credit-card";
    
    private LabPrintLab currentLab  = null;
    private BillingView billingView = null;
    /**
     * Map shared with the caller; actionPerformed writes the selection flags into it, so it must
     * be non-null and mutable by the time a button is clicked.
     */
    private Map customerData        = null;
    
    /**
     * lab must be non-null, because buildDisplay reads its lab name for the first button's label.
     */
    public PaymentOptionsPanel(Map custData, LabPrintLab lab) {
        customerData = custData;
        currentLab   = lab;
        buildDisplay();
    } // end constructor
    
    private void buildDisplay() {
        // Layout indices count the margin entries, so constraint "1,2" is the third row entry, a
        // preferred row. Components sit in the preferred rows 2, 4, 6 and 8, and the fill rows
        // between them share any spare height.
        double fillSize = TableLayout.FILL;
        double prefSize = TableLayout.PREFERRED;
        double margin   = 5;
        
        // columns
        double[][] size = { { margin,         // margin
                              fillSize,       // column 0
                              margin          // margin
                            },
                            { margin,         // margin
                              fillSize,       // row 0
                              prefSize,       // row 1
                              fillSize,       // row 2
                              prefSize,       // row 3
                              fillSize,       // row 4
                              prefSize,       // row 5
                              margin,         // row 6
                              prefSize,       // row 7
                              fillSize,       // row 8
                              margin          // margin
                        } };
        setLayout( new TableLayout(size) );
        setBorder( new TitledBorder( new EtchedBorder(),
                                    "Payment Options" ) );
        
        JRadioButton useInfoOnFileRadio = new JRadioButton("Pay using information on file with " +
                                                           currentLab.getLabName());
        useInfoOnFileRadio.setActionCommand(INFO_ON_FILE_RADIO);
        useInfoOnFileRadio.addActionListener(this);
        
        JRadioButton useCreditCardRadio = new JRadioButton("Pay using credit card");
        useCreditCardRadio.setActionCommand(CREDIT_CARD_RADIO);
        useCreditCardRadio.addActionListener(this);
        
        billingView = new BillingView(customerData);
        // Starts disabled because no radio button is selected yet; only a click on the credit-card
        // button enables it.
        SwingUtils.enableEntireComponent(billingView, false);
        
        // The group keeps at most one of the two buttons selected, but it selects neither at the
        // start.
        ButtonGroup paymentOptionsGroup = new ButtonGroup();
        paymentOptionsGroup.add(useInfoOnFileRadio);
        paymentOptionsGroup.add(useCreditCardRadio);
        
        add(useInfoOnFileRadio, "1,2");
        add(new JLabel("<html><b>- OR -"), "1,4");
        add(useCreditCardRadio, "1,6");
        add(billingView, "1,8");
    } // end buildDisplay
    
    public void actionPerformed(ActionEvent e) {
        String actionCmd = e.getActionCommand();
        
        // Any command other than the credit-card one, including info-on-file, counts as not
        // choosing a credit card.
        boolean isCreditCardSelected = actionCmd.equals(CREDIT_CARD_RADIO);
        
        SwingUtils.enableEntireComponent(billingView, isCreditCardSelected);
        // Both flags are stored as strings, so readers must compare text. For example, clicking
        // the info-on-file button stores "false" here and "true" in the next entry.
        customerData.put("is-credit-card-selected", String.valueOf(isCreditCardSelected));
        // always opposite
        customerData.put("is-info-on-file-selected", String.valueOf(!isCreditCardSelected));
    } // end actionPerformed
} // end PaymentOptionsPanel
