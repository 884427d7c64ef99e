/*
 * Mediates between the billing panel and the shared registration data model. It copies the card
 * fields into the model and checks the card number. It looks up fees and the plan name for the
 * chosen billing plan and posts coupon codes to a web service. Navigation outcomes (continue, go
 * back, cancel) are reported by firing a "change_credit_card" property change to the listener
 * given at construction. Every plan lookup starts from getBillingPlan, so the model's
 * ChosenBillingPlan entry must be set before fees or names are requested.
 */
package com.torberel.utils.account;

import com.torberel.core.utils.WebServices;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.XmlUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BillingInfoController
{
    PropertyChangeListener listener = null;
    PropertyChangeSupport propertyChangeSupport = null;

    private RegistrationDataModel model = null;

    public BillingInfoController(PropertyChangeListener pcl, RegistrationDataModel m)
    {
        this.listener=pcl;
        this.model=m;
        propertyChangeSupport = new PropertyChangeSupport(this);

        // Only the constructor's listener is registered, and only for the change_credit_card
        // property.
        propertyChangeSupport.addPropertyChangeListener("change_credit_card",listener);
    }

    /**
     * Stores the card fields into the model before checking, so even a rejected number is kept.
     * The number passes only if every character is a digit and there are exactly 16. For example,
     * "1234-5678-1234-5678" has 19 characters; its dashes set failed, and the warning is shown.
     */
    protected void checkBillingInfoInput(BillingInfoPanel panel)
    {
        // Validate Input here using JTextFields
        saveAllBillingFields(panel);
        char [] chars = panel.jtxtCCNum.getText().toCharArray();
        int count=0;
        boolean failed = false;
        for(int ct = 0; ct < chars.length; ct++)
        {
            if(Character.isDigit(chars[ct]))
                count++;
            else
                failed=true;
        }
        if(failed || count!=16)
        {
            String msg = "<html>Please enter a valid credit card number," +
                    "<p>excluding spaces and dashes.";
            SwingUtils.showMessageLater(panel.parentComponent, msg, "Enter VALID credit card number", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Old and new values differ, so PropertyChangeSupport always delivers this event; the
        // listener tells outcomes apart by the new value.
        propertyChangeSupport.firePropertyChange("change_credit_card", "operation_status_none", "operation_continue");

    }

    /**
     * Builds a promotiondata document holding two promotionattribute children, keyed couponcode
     * and planid. It posts the document as validate_coupon_code and wraps the reply's properties
     * in a PromotionModel. Any exception while building, posting or reading propagates to the
     * caller.
     */
    public PromotionModel getCouponResponse(String couponCode) throws Exception
    {
        WebServices ws=new WebServices(false);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().newDocument();
        Element elem = doc.createElement("promotiondata");

        Element child=(Element)XmlUtils.createNode(doc, "promotionattribute", couponCode);
        child.setAttribute("Key", "couponcode");
        elem.appendChild(child);

        String selectedBillingID=getBillingPlan();
        child=(Element)XmlUtils.createNode(doc, "promotionattribute", selectedBillingID);
        child.setAttribute("Key", "planid");
        elem.appendChild(child);
        doc.appendChild(elem);

        doc = ws.postDocument("validate_coupon_code", doc);
        PromotionModel pm = new PromotionModel(ws.xmlPropertiesToMap(doc));
        return pm;
    }

    /**
     * Returns a two-element list of strings from the plan's pricing map: index 0 is the monthly
     * fee and index 1 the prorated fee. Both fall back to "0.00" when the plan id has no entry or
     * either fee is missing, so callers can always read indexes 0 and 1.
     */
    protected ArrayList getTotalAndProratedFee()
    {
        String selectedBillingID = getBillingPlan();
        HashMap hMap = model.getAllPricingPlanData();

        ArrayList returnList = new ArrayList();

        if (hMap.containsKey(selectedBillingID))
        {
            HashMap billingInfo = (HashMap)hMap.get(selectedBillingID);

            String totalMonthlyFee = (String)billingInfo.get("monthly_fee");
            String proratedFee = (String)billingInfo.get("prorated_fee");

            if(totalMonthlyFee==null || proratedFee==null) {
                returnList.add(0, "0.00");
                returnList.add(1, "0.00");
                return returnList;
            }
            returnList.add(0, totalMonthlyFee);
            returnList.add(1, proratedFee);
            return returnList;
        }
        else
        {
            returnList.add(0, "0.00");
            returnList.add(1, "0.00");
            return returnList;
        }
    }
    
    /**
     * Returns null when the chosen plan id has no pricing entry.
     */
    protected String getTrueSelectedPlanName() {
        String selectedBillingID = getBillingPlan();
        HashMap hMap = model.getAllPricingPlanData();
        
        if (hMap.containsKey(selectedBillingID))
        {
            HashMap billingInfo = (HashMap)hMap.get(selectedBillingID);
            return (String)billingInfo.get("plan_name");
        } else {
            return null;
        }
    }


    protected void goBack()
    {
        propertyChangeSupport.firePropertyChange("change_credit_card", "operation_status_none", "operation_goback");
    }

    /**
     * A missing plan choice becomes the empty string, so the pricing map lookups never receive
     * null.
     */
    protected String getBillingPlan()
    {
        String planID = model.getCustomerData("ChosenBillingPlan");
        if(planID != null && !"".equals(planID)) return planID;
        return "";
    }

    protected void setTodaysFee(String amount)
    {
        model.setCustomerData("BillingAmount", amount);
    }
    
    protected void setCouponCodeID(String validatedCodeID)
    {
        // A null id is stored as the empty string, replacing any earlier validated coupon id.
        validatedCodeID = validatedCodeID==null ? "":validatedCodeID;
        model.setCustomerData("PromotionCode", validatedCodeID);
    }
    
    private void saveAllBillingFields(BillingInfoPanel panel)
    {
        model.setCustomerData("CCCardType", (String)panel.jcboCardType.getSelectedItem());
        model.setCustomerData("CCNum", panel.jtxtCCNum.getText());
        model.setCustomerData("CCExpirationMonth", (String)panel.jcboCCExpirationMonth.getSelectedItem());
        model.setCustomerData("CCExpirationYear", (String)panel.jcboCCExpirationYear.getSelectedItem());
    }

    protected void cancel()
    {
        propertyChangeSupport.firePropertyChange("change_credit_card", "operation_status_none", "operation_cancelled");
    }
}
