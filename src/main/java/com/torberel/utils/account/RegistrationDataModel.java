/*
 * Holds the values of the account setup forms as string key/value pairs, plus a separate pricing
 * plan map that is only stored and handed back. Keys are the public constants below; the setup
 * controller writes form fields and the photographer ID through setCustomerData and reads them
 * back for its server calls. The customer data can be loaded from and written to XML as
 * CustomerAttribute elements whose key attribute names the entry, so the output of toXML can be
 * read back by the Document constructor.
 */
package com.torberel.utils.account;

import com.torberel.utils.XmlUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegistrationDataModel {
    /**
     * Raw maps; values are stored as Strings and getCustomerData casts them on the way out.
     */
    private HashMap customerData    = new HashMap();
    private HashMap pricingPlanData = new HashMap();
    
    /**
     * Keys into customerData; the controller sets PHOTOGRAPHER_ID only after an account is created
     * or updated.
     */
    public static final String PHOTOGRAPHER_ID = "PhotographerID";
    public static final String FIRST_NAME = "FirstName";
    public static final String LAST_NAME = "LastName";
    public static final String STUDIO_NAME = "StudioName";
    public static final String PHONE_NUMBER = "PhoneNumber";
    public static final String ADDRESS_LINE_1 = "AddressLine1";
    public static final String CITY = "City";
    public static final String STATE = "State";
    public static final String ZIP_CODE = "ZipCode";
    public static final String COUNTRY = "Country";
    public static final String WEB_SITE = "WebSite";
    public static final String EMAIL_ADDRESS = "EmailAddress";
    public static final String CONFIRMED_EMAIL_ADDRESS = "ConfirmedEmailAddress";
    public static final String PASSWORD = "Password";
    public static final String CONFIRMED_PASSWORD = "ConfirmedPassword";
    
    public static final String LOGIN_EMAIL_ADDRESS = "LoginEmailAddress";
    public static final String LOGIN_EMAIL_PASSWORD = "LoginEmailPassword";
    
    public static final String FORGOT_PASSWORD_USERNAME = "ForgotPasswordUsername";
    
    public static final String CHANGE_PW_CURRENT_PASSWORD = "ChangePWCurrentPassword";
    public static final String CHANGE_PW_NEW_PASSWORD1 = "ChangePWNewPassword1";
    public static final String CHANGE_PW_NEW_PASSWORD2 = "ChangePWNewPassword2";
    
    public static final String STOREFRONT_HOMEPAGE_SUBDOMAIN = "StorefrontHomepageSubdomain";
    
    public static final String CHOSEN_BILLING_PLAN = "ChosenBillingPlan";
    public static final String CC_NUM = "CCNum";
    public static final String CC_CARD_TYPE = "CCCardType";
    public static final String CC_EXPIRATION_MONTH = "CCExpirationMonth";
    public static final String CC_EXPIRATION_YEAR = "CCExpirationYear";
    public static final String BILLING_AMOUNT = "BillingAmount";
    public static final String PROMOTION_CODE_ID = "PromotionCode";
    
    public static final String DB_FIELD_BILLING_ID = "billing_id";
    public static final String DB_FIELD_PLAN_NAME = "plan_name";
    public static final String DB_FIELD_MONTHLY_FEE = "monthly_fee";
    public static final String DB_FIELD_COMMISSION_RATE = "commission_rate";
    public static final String DB_FIELD_PER_IMAGE_FEE = "per_image_fee";
    public static final String DB_FIELD_MAXIMUM_UPLOADS = "maximum_uploads";
    public static final String DB_FIELD_PROMOTION = "promotion";
    public static final String DB_FIELD_ENABLED = "enabled";
    
    public static final String DB_FAKE_FIELD_PRORATED_FEE = "prorated_fee";
    
    
    //-------------------Registration stuff---------------------
    public void setCustomerData(String dataID, String value) {
        // Replaces any earlier value for the same key; HashMap also accepts a null value here.
        customerData.put(dataID, value);
    }
    public String getCustomerData(String dataID) {
        // Null for a key never set.
        return (String)customerData.get(dataID);
    }
    
    public void setAllPricingPlanData(Map data) {
        // Keeps the map it is given, not a copy, and the map must be a HashMap or the cast throws
        // ClassCastException.
        this.pricingPlanData = (HashMap)data;
    }
    public HashMap getAllPricingPlanData() {
        return pricingPlanData;
    }
    
    
    
    public RegistrationDataModel() {
        
    }
    
    public RegistrationDataModel(Document doc) {
        // Starts from the customer entries in the document; the pricing plan map stays empty.
        loadUserData(doc);
    }
    
    private void loadUserData(Document doc) {
        // Searches the whole document, not just the root's children, so CustomerAttribute elements
        // at any depth are loaded; a repeated key keeps the value of the later element.
        NodeList nList = doc.getElementsByTagName("CustomerAttribute");
        for (int ct=0; ct<nList.getLength(); ct++) {
            Element elem = (Element)nList.item(ct);
            String key = elem.getAttribute("key");
            String value = XmlUtils.getNodeValue(elem);
            
            customerData.put(key, value);
        }
    }
    
    /**
     * Converts the customer data into an XML document.
     * @return  A Document representation of this model.
     */
    public Document toXML() {
        Document doc = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.newDocument();
        } catch(ParserConfigurationException pce) {
            System.err.println("Error saving user preferences");
            pce.printStackTrace();
        }

        // Root element CustomerData with one CustomerAttribute child per customer entry;
        // pricingPlanData is not written.
        Element elem = doc.createElement("CustomerData");
        doc.appendChild(elem);
        
        Map.Entry me;
        // Entries come out in HashMap order, so element order need not match the order the values
        // were set.
        Iterator itr = customerData.entrySet().iterator();
        while (itr.hasNext()) {
            me = (Map.Entry)itr.next();
            Element subElem = (Element)elem.appendChild(XmlUtils.createNode(doc, "CustomerAttribute", (String)me.getValue()));
            subElem.setAttribute("key", (String)me.getKey());
        }

        return doc;
    }
    
}
