/*
 * Builds the Swing form where a user enters card type, number, expiry and an optional coupon code,
 * and shows the chosen plan's fee and the amount due today. Fee figures and the plan name come
 * from the controller when the form is built. The total label is then recalculated by updateTotal,
 * which also writes the amount due back to the model through the controller. Button presses go
 * through actionPerformed: submit and back call the controller directly. A coupon check runs on
 * its own thread, calls the web service through the controller, then adjusts the total and the
 * stored coupon id.
 */
package com.torberel.utils.account;

import com.torberel.ui.MessageDialog;
import com.torberel.utils.SystemResources;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import layout.TableLayout;

public class BillingInfoPanel extends JPanel implements ActionListener
{
    /**
     * Used by the controller as the parent of its warning when the card number is rejected.
     */
    protected Component parentComponent=null;
    private BillingInfoController controller = null;

    /**
     * These combo boxes and the card number field are read directly by the controller when the
     * form is submitted.
     */
    protected JComboBox jcboCardType=null;
    protected JComboBox jcboCCExpirationMonth=null;
    protected JComboBox jcboCCExpirationYear=null;

    protected JTextField jtxtCouponCode=null;
    protected JTextField jtxtCCNum=null;

    /**
     * Amount due today; replaced while the form is built, then updated in place by updateTotal.
     */
    protected JLabel jlTotal=null;

    /**
     * Card type labels offered in jcboCardType and later stored in the model as CCCardType.
     */
    public static final String CARD_TYPE_VISA = "Visa";
    public static final String CARD_TYPE_MASTERCARD = "Mastercard";

    /**
     * PLAN_ID_PER_IMAGE equals the literal "1" that the building code and updateTotal compare
     * against the chosen plan; that plan shows a per-image rate and a $0.00 total.
     */
    public static final String PLAN_ID_PARTNERSHIP1 = "5";
    public static final String PLAN_ID_PARTNERSHIP2 = "6";
    public static final String PLAN_ID_MONTHLY1 = "2";
    public static final String PLAN_ID_MONTHLY2 = "7";
    public static final String PLAN_ID_PER_IMAGE = "1";
    public static final String PLAN_ID_NO_PLAN = "4";

    public BillingInfoPanel(Container parent, BillingInfoController theModel)
    {
        parentComponent = parent;
        controller = theModel;
        buildDisplay();
    }

    /**
     * One column and two rows: a 10-pixel top gap, with the billing panel placed in row 1.
     */
    private void buildDisplay()
    {
        double[][] containerSize =
            {{TableLayout.PREFERRED},
             {10, TableLayout.PREFERRED}};

        setLayout(new TableLayout(containerSize));

        JPanel storefrontPanel = getBillingPanel();
        add(storefrontPanel, "0,1");
    }

    private JPanel getBillingPanel()
    {
        // Five columns with 35-pixel margins and eleven rows. Content sits in the odd rows 1 to 9
        // and spans columns 1 to 3, separated by the fixed-height even rows.
        double[][] size =
            {{35, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL,
              35},
             {10, TableLayout.PREFERRED, 15, TableLayout.PREFERRED, 30, TableLayout.PREFERRED,
              25, TableLayout.PREFERRED, 45, TableLayout.PREFERRED, 15}};


        JPanel pnl1 = new JPanel(new TableLayout(size));
        JLabel jl = new JLabel("<html><font size=5><strong>Secure Storefront Signup", JLabel.CENTER);
        pnl1.add(jl, "1,1,3,1");

        String planID = controller.getBillingPlan();
        String planName = controller.getTrueSelectedPlanName();
        String introText = new StringBuffer("<html><font size=3>In order to utilize the ")
            .append(planName).append(", you must submit your<p>")
            .append("credit card information to TorbeRel for billing purposes. This information<p>")
            .append("is transmitted securely and can be changed at any time.").toString();
        jl=new JLabel(introText, JLabel.CENTER);
        pnl1.add(jl, "1,3,3,3");

        double[][] subSize1 = {
                               {0.5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 100,
                                0.5},
                               {TableLayout.PREFERRED, 15, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED}};
        JPanel subPanel1 = new JPanel(new TableLayout(subSize1));

        subPanel1.add(new JLabel("Referral / Coupon Code:"), "1,0");
        
        double[][] size2 = {{TableLayout.FILL, 10, TableLayout.PREFERRED}, {TableLayout.PREFERRED}};
        JPanel pnl = new JPanel(new TableLayout(size2));
        
        jtxtCouponCode=new JTextField();
        // "f,c" stretches the field horizontally and centres it vertically, leaving column 2 for
        // the button.
        pnl.add(jtxtCouponCode, "0,0,f,c");
        
        JButton jbtn = new JButton("<html><font size=-1>Update Total");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("checkcouponcode");
        pnl.add(jbtn, "2,0");

        subPanel1.add(pnl, "3,0,6,0");


        jl = new JLabel("Card Type:", JLabel.RIGHT);
        subPanel1.add(jl, "1,2");

        jcboCardType= new JComboBox();
        jcboCardType.addItem(CARD_TYPE_VISA);
        jcboCardType.addItem(CARD_TYPE_MASTERCARD);
        subPanel1.add(jcboCardType, "3,2");


        jl = new JLabel("Card Number:", JLabel.RIGHT);
        subPanel1.add(jl, "1,4");

        jtxtCCNum=new JTextField();
        subPanel1.add(jtxtCCNum, "3,4,6,4");


        jl = new JLabel("Expiration Date:", JLabel.RIGHT);
        subPanel1.add(jl, "1,6");

         double[][] tempSize = {{TableLayout.PREFERRED,5,TableLayout.PREFERRED},{TableLayout.PREFERRED}};
         JPanel tempPanel = new JPanel(new TableLayout(tempSize));

        jcboCCExpirationMonth = new JComboBox();
        // Month items are zero-padded to two digits, giving "01" through "12".
        for(int i=1;i<13;i++)
        {
            String num = Integer.valueOf(String.valueOf(i)).toString();
            if(num.length()<2)
                num=new StringBuffer(String.valueOf(0)).append(num).toString();
            jcboCCExpirationMonth.addItem(num);
        }

       tempPanel.add(jcboCCExpirationMonth,"0,0");

       jcboCCExpirationYear = new JComboBox();
       Calendar now = Calendar.getInstance();
       int nowYear = now.get(Calendar.YEAR);
       // Offers the current year and the five years after it, six entries in all.
       for(int i=nowYear;i<nowYear + 6;i++)
       {
           String num = Integer.valueOf(String.valueOf(i)).toString();
           jcboCCExpirationYear.addItem(num);
       }
          
       tempPanel.add(jcboCCExpirationYear,"2,0");

       subPanel1.add(tempPanel,"3,6,6,6");

        pnl1.add(subPanel1, "1,5,3,5");

        double[][] subSize2 = {{0.5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0.5},
                               {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 15, TableLayout.PREFERRED}};
        JPanel subPanel2 = new JPanel(new TableLayout(subSize2));

        jl=new JLabel(new StringBuffer("<html><font size=3><strong>").append(planName).append(":</strong>").toString(), JLabel.RIGHT);
        subPanel2.add(jl, "1,0");

        // Stays null for the per-image plan; the code below reads it only for other plans.
        ArrayList rates = null;
        if ("1".equals(planID))
            subPanel2.add(new JLabel("<html><font size=3><strong>5 cents/image</strong>"), "3,0");
        else
        {
            try {
                // Shows the monthly fee (index 0) beside the plan name; any exception while
                // reading it shows "Unknown" instead.
                rates = controller.getTotalAndProratedFee();
                subPanel2.add(new JLabel(new StringBuffer("<html><font size=3><strong>$")
                                         .append((String)rates.get(0)).append("</strong>").toString()), "3,0");
            } catch(Exception e) {
                subPanel2.add(new JLabel("<html><font size=3><strong>Unknown</strong>"), "3,0");
            }
        }


        String totalLabel=null;
        if(!"1".equals(planID)) {
            String [] monthName = {"January","February","March","April","May","June","July","August",
                                   "September","October","November","December"};
            // Calendar.MONTH is zero-based, so it indexes the name array directly.
            String month=monthName[now.get(Calendar.MONTH)];
            totalLabel = new StringBuffer("<html><font size=3><strong>Total (prorated for ")
                    .append(month).append("):</strong>").toString();
        } else {
            totalLabel = "<html><font size=3><strong>Total:</strong>";
        }
        jl=new JLabel(totalLabel, JLabel.RIGHT);
        subPanel2.add(jl, "1,2");

        jlTotal = new JLabel();
        // For plans with fees, the initial total is the prorated fee (index 1), which is also
        // stored as today's fee; the per-image plan always shows $0.00.
        if (!"1".equals(planID))
        {
            try
            {
            	jlTotal = new JLabel(new StringBuffer("<html><font size=3><strong>$")
                                     .append(rates.get(1)).append("</strong>").toString());
                controller.setTodaysFee((String)rates.get(1));
	            subPanel2.add(jlTotal, "3,2");
            }
            catch (Exception e)
            {
            	jlTotal = new JLabel("<html><font size=3><strong>Unknown</strong>");
	            subPanel2.add(jlTotal, "3,2");
            }
        }
        else
        {
            controller.setTodaysFee("0.00");
            jlTotal=new JLabel("<html><font size=3><strong>$0.00</strong>");
            subPanel2.add(jlTotal, "3,2");
        }
        // Recalculates the label just added with no discount, so the total shows currency
        // formatting from the start and today's fee is stored again.
        updateTotal(0.0f);
                

        jl=new JLabel("<html><font size=3>Secure Connection (256-bit encryption)",
                      SystemResources.getImageIcon("security_lock.gif"),JLabel.CENTER);
        subPanel2.add(jl, "0,4,4,4");
        pnl1.add(subPanel2, "1,7,3,7");

        double[][] btnSize = {{TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED},
                              {TableLayout.PREFERRED}};
        JPanel btnPnl = new JPanel(new TableLayout(btnSize));

        jbtn = new JButton("<html><font size=4>&lt;&nbsp;Back");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("backbutton");
        btnPnl.add(jbtn, "0,0");
        
        String submitText = "<html><font size=4>Submit Securely >";
        jbtn = new JButton(submitText);
        jbtn.addActionListener(this);
        jbtn.setActionCommand("billinginfosubmitted");               
        btnPnl.add(jbtn,"2,0");

        pnl1.add(btnPnl, "1,9,3,9");

        return pnl1;
    }

    /**
     * Adds the discount to the prorated fee and clamps the sum at zero. A prorated fee of 12.50
     * with a discount of -5.00 gives 7.50, shown as "$7.50" but stored as "7.5"; a discount of
     * -20.00 gives 0.0. The per-image plan ignores the discount and always stores "0.00".
     */
    private void updateTotal(float discount)
    {
        String planID = controller.getBillingPlan();

        List rates = controller.getTotalAndProratedFee();
        float amount = (Float.parseFloat((String)rates.get(1)) + discount);
        amount = amount < 0.0f ? 0.0f : amount;

        if(!"1".equals(planID))
        {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            jlTotal.setText(new StringBuffer("<html><font size=3><strong>").append(format.format(amount)).append("</strong>").toString());
            controller.setTodaysFee(new StringBuffer(String.valueOf(amount)).toString());
        }
        else
        {
            controller.setTodaysFee("0.00");
            jlTotal.setText("<html><font size=3><strong>$0.00</strong>");
        }
    }

    /**
     * When a button is pressed, this method determines what event was triggered,
     * and invokes the correct method in the controller class to control the action.
     */
    public void actionPerformed(ActionEvent ae)
    {
        // Commands not matched below, and a null command, are ignored.
        String cmd = ae.getActionCommand();
        if (cmd == null)
        {
            return;
        }

        if (cmd.equals("billinginfosubmitted"))
        {
            controller.checkBillingInfoInput(this);
        }
        else if(cmd.equals("backbutton"))
        {
            controller.goBack();
        }else if(cmd.equals("checkcouponcode")) {
            // The coupon check waits on a web service, so it runs on a new thread and
            // actionPerformed returns at once.
            Thread t = new Thread() {
                public void run() {
                    validateCouponCode();
                }
            };
            t.start();
        } 
    }

    /**
     * Blank or whitespace-only input is rejected before any request. The wait dialog's owner is
     * the window ancestor cast to Dialog, so the panel must sit inside a Dialog. The dialog is
     * disposed in the finally block whether the request succeeds or throws.
     */
    final void validateCouponCode()
    {
        String cc=jtxtCouponCode.getText();
        cc=cc.trim();
        if("".equals(cc))
        {
            JOptionPane.showMessageDialog(this,"Please enter a code.","Enter Referral / Coupon Code",JOptionPane.WARNING_MESSAGE);
            return;
        }
        MessageDialog compositeSaveDialog = new MessageDialog(
                (Dialog) SwingUtilities.getWindowAncestor(this),
                "Validating", "Please wait...", SystemResources.getImageIcon("hourglass.gif"),
                true);
        compositeSaveDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        
        PromotionModel pm=null;
        try {
            pm = controller.getCouponResponse(cc);
        } catch(Exception e) {
            // The message ends with the exception's own text so it can be passed on to support.
            String msg=new StringBuffer("<html>There was a problem validating the information <br>")
                    .append("you entered. Please wait a few minutes and try again. <br>")
                    .append("If this problem persists, please report the following error to support: <br><br>")
                    .append(e).toString();
            JOptionPane.showMessageDialog(this,msg,"Problem Validating Coupon",JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            return;
        } finally {
            compositeSaveDialog.dispose();
        }
        
        if (pm.isValidated()) {
            List rates = controller.getTotalAndProratedFee();
            // The discount is derived from both the monthly and the prorated fee, then applied to
            // the prorated total by updateTotal.
            updateTotal(pm.calculateDiscount(Float.parseFloat((String)rates.get(0)), Float.parseFloat((String)rates.get(1))));
            controller.setCouponCodeID(pm.getId());
            JOptionPane.showMessageDialog(this,pm.getMessage(),"Code Validated!",JOptionPane.INFORMATION_MESSAGE);
        } else {
            String msg=new StringBuffer("<html>The code you entered is not valid for the following reason:<br><br>")
                    .append(pm.getMessage()).append("<br><br>")
                    .append("Please double check that you have entered it correctly. If <br>")
                    .append("you continue to have problems, please consult with whomever <br>")
                    .append("you received the code from.").toString();
            JOptionPane.showMessageDialog(this,msg,"Invalid Code",JOptionPane.WARNING_MESSAGE);
            // An invalid code restores the undiscounted total and clears any previously stored
            // coupon id.
            updateTotal(0.0f);
            controller.setCouponCodeID(null);
        }

    }
}
