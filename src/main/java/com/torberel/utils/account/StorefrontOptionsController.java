/*
 * Drives the storefront step of registration. It reads the web address and billing plan from the
 * shared RegistrationDataModel, checks the address locally and then with the web album service,
 * and reserves it on the server. Each outcome reaches the listener as a
 * "choose_storefront_billing_plan" change whose new value names it: finish, continue, go back or
 * cancelled. It also fetches the storefront pricing plans, parses them into nested maps and stores
 * them in the model. The panel's inputs go into the model before any check reads them back.
 */
package com.torberel.utils.account;

import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.core.utils.WebServices;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.XmlUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StorefrontOptionsController 
{
	
	/**
	 * Receives every outcome event; the constructor registers it only for the
	 * "choose_storefront_billing_plan" property.
	 */
	PropertyChangeListener listener = null;
    PropertyChangeSupport propertyChangeSupport = null;
    private RegistrationDataModel model = null;
    private static final String GET_ALL_STOREFRONT_PRICING_PLANS = "get_all_storefront_pricing_plans";
    
	public StorefrontOptionsController(PropertyChangeListener pcl, RegistrationDataModel model)
	{
        this.listener = pcl;
        this.model = model;
        this.propertyChangeSupport = new PropertyChangeSupport(this);
        // The old value is always "operation_status_none" and each new value differs from it, so
        // every fire reaches the listener.
        propertyChangeSupport.addPropertyChangeListener("choose_storefront_billing_plan", listener);
	}
	
	
    /**
     * Stores the typed address first, because validation reads it back from the model. Validation
     * runs when the plan is anything but "4" (including null), or when only the homepage field is
     * shown. Plan "4" on the full panel skips validation and fires "operation_finish".
     */
    protected void checkStorefrontInfoInput(StorefrontOptionsPanel panel)
    {
    	setChosenStorefrontHomepage(panel.jtxtStorefrontAddress.getText());
    	
    	boolean billingPlanSelected = false;
    	if (!panel.bOnlyShowHomepageInputField) 
    	{
    		billingPlanSelected = !"4".equals(model.getCustomerData("ChosenBillingPlan"));
    	}
    	
    	String address = model.getCustomerData("StorefrontHomepageSubdomain");
    	// This reduces to billingPlanSelected or bOnlyShowHomepageInputField.
    	if 
    	(
    			billingPlanSelected ||
    			(
    					!billingPlanSelected && 
    					panel.bOnlyShowHomepageInputField
    			)
    	)
    	{
    		validateStorefrontAddress(address, panel);
    	} 
    	else if ("4".equals(model.getCustomerData("ChosenBillingPlan"))) 
    	{
    		this.propertyChangeSupport.firePropertyChange
            	("choose_storefront_billing_plan",
            	"operation_status_none",
            	"operation_finish");
    	}
    	
    }
    
    /**
     * Checks run in order: empty, spaces, special characters, then availability on the server. The
     * first failure shows a warning and returns without firing, so the listener hears only
     * "operation_continue" on success.
     */
    private void validateStorefrontAddress(String address, StorefrontOptionsPanel panel)
    {
    	// The trimmed value is the one later stored in the model and sent to the server.
    	address = address.trim();
    	String msg = "";
    	if ("".equals(address.trim()))
    	{
    		msg = "Please enter a Storefont Web Address.";
    		SwingUtils.showMessageLater(panel.parentComponent,
    				                    msg,
    				                    "Enter Web Address",
    				                    JOptionPane.WARNING_MESSAGE);
    		return;
    	}
    	
    	if (address.indexOf(" ") != -1)
    	{
    		msg = "Your web address cannot contain any spaces.";
    		SwingUtils.showMessageLater(panel.parentComponent,
                    					msg,
                    					"No Spaces",
                    					JOptionPane.WARNING_MESSAGE);
    		return;
    	}
    	
	    // The spaces inside this list never match, because spaces were already rejected above.
	    // bad2 is only the text shown to the user, with the angle brackets escaped so the HTML
	    // message displays them.
	    String bad = " ! @ # $ % ^ & * ( ) _ + = ~ ` [ ] { } \\ | \" ' : ; ? / <> . ";
	    String bad2 = " ! @ # $ % ^ & * ( ) _ + = ~ ` [ ] { } \\ | \" ' : ; ? / &lt; &gt; . ";
	    char[] cbad = bad.toCharArray();
	    boolean error = ("".equals(address)) ? true : false;
	    
    	// The loop stops at the first forbidden character; "my.shop" stops at the '.' entry.
    	for (int ct = 0; ct < cbad.length && !error; ct++)
    	{
    		if (address.indexOf(cbad[ct]) != -1)
    		{
    			error = true;
    		}
    	}
    	
    	if (error)
    	{
    		msg = new StringBuffer ("<html>Your web address cannot contain any of <p>")
    		        			   .append("the following characters: <p><p><b>")
    					           .append(bad2)
    					           .toString();
    		
    		SwingUtils.showMessageLater(panel.parentComponent,
                    					msg,
                    					"No Special Characters",
                    					JOptionPane.WARNING_MESSAGE);
    		
    		return;
    	}
    	
    	try 
    	{
			// An IOException shows a connection error and ends the check without any event.
			error = !WebAlbumUtils.isEventNameValid(address);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			panel.showConnectionError(null, ioe.toString());
			return;
		}
    	
    	if (error)
    	{
    		// The name is taken; it is still accepted if it is this photographer's own address
    		try 
        	{
    			ArrayList list = 
    				WebAlbumUtils.getStorefrontHomepageAddress(Registration.getPhotographerID());
    			
    			// Element 0 is the server's status and element 1 the photographer's current
    			// address. If they match, the address is kept without reserving it again.
    			if ("accept".equals(list.get(0)))
    			{
    				String storefrontHomepageAddress = (String)list.get(1);
    				if (storefrontHomepageAddress != null &&
    						storefrontHomepageAddress.equals(address))
    				{
    					model.setCustomerData("StorefrontHomepageSubdomain", address);
    					this.propertyChangeSupport.firePropertyChange
                	    	("choose_storefront_billing_plan",
                	    	"operation_status_none",
                	    	"operation_continue");
                    	return;
    				}
    			}
    		} 
    		catch (IOException e) {}
    		
    		// This message is also reached when the ownership lookup throws an IOException.
    		msg = "<html>The web address you chose is already used.<p>"
    			  + "Please try a different address.";
    		SwingUtils.showMessageLater(panel.parentComponent,
                                        msg,
                                        "Address Not Available",
                                        JOptionPane.WARNING_MESSAGE);
    		return;
    	}
    	
    	// The address is stored before reserving it, and "operation_continue" fires only if the
    	// server accepts it.
    	model.setCustomerData("StorefrontHomepageSubdomain", address);
    	
    	if (uploadStorefrontAddress(panel))
    	{
	    	this.propertyChangeSupport.firePropertyChange
	    	("choose_storefront_billing_plan",
	    	"operation_status_none",
	    	"operation_continue");
    	}
    }
	
	protected void goBack()
	{
        this.propertyChangeSupport.firePropertyChange
				("choose_storefront_billing_plan",
				 "operation_status_none",
				 "operation_goback");
	}
	
	protected void setChosenBillingPlan(String billingPlanID)
	{
		model.setCustomerData("ChosenBillingPlan", billingPlanID);
	}
	
	/**
	 * Returns "" for both a missing and an empty plan, so callers never get null; the two getters
	 * below follow the same rule.
	 */
	protected String getChosenBillingPlan()
	{
		String planID = model.getCustomerData("ChosenBillingPlan");
		
		if (planID != null &&
				!"".equals(planID))
		{
			return planID;
		}
		
		return "";
	}
	
	protected void setChosenStorefrontHomepage(String pagename)
	{
		model.setCustomerData("StorefrontHomepageSubdomain", pagename);
	}
	
	protected String getChosenStorefrontHomepage()
	{
		String page = model.getCustomerData("StorefrontHomepageSubdomain");
		
		if (page != null &&
				!"".equals(page))
		{
			return page;
		}
		
		return "";
	}
	
	protected String getChosenPhotographerWebsite()
	{
		String website = model.getCustomerData("WebSite");
		
		if (website != null &&
				!"".equals(website))
		{
			return website;
		}
		
		return "";
	}
	
	/**
	 * Sends the stored address to the server and returns true only when element 0 of the reply is
	 * "accept". Any other reply shows the "already used" warning.
	 */
	private boolean uploadStorefrontAddress(StorefrontOptionsPanel panel)
	{
		String str = model.getCustomerData("StorefrontHomepageSubdomain");
		ArrayList l = null;
	
        try 
        {
    		l = WebAlbumUtils.createStorefrontHomepage(Registration.getPhotographerID(),
            										   str);
	    }
        catch (IOException ioe) 
        {
	        String msg = (l != null && l.size() > 1) ? (String)l.get(1) : "Error setting storefront address.";
	        panel.showConnectionError(null, msg);
	        return false;
        }
        
        String msg = "";
    	if (!"accept".equals(l.get(0)))
    	{
    		msg = "<html>The web address you chose is already used.<p>"
    			  + "Please try a different address.";
    		SwingUtils.showMessageLater(panel.parentComponent,
                                        msg,
                                        "Address Not Available",
                                        JOptionPane.WARNING_MESSAGE);
    		return false;
    	}
    	
    	return true;
	}
	
	/**
	 * Returns a map from each plan key to that plan's name/value map. It returns null after a
	 * connection error, or when the reply carries success=false. On success the same map is also
	 * stored in the model.
	 */
	protected Map getAllStorefrontPricingPlans(StorefrontOptionsPanel panel)
	{
		WebServices ws = new WebServices(true);
		
        Document doc = null;
        
        try 
        {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    	doc = factory.newDocumentBuilder().newDocument();
        } 
        catch (ParserConfigurationException pce) 
        {
        	System.err.println("Error saving user preferences");
        	pce.printStackTrace();
		}
        
        // The request body holds only a placeholder child under ParentData; postDocument selects
        // the operation by GET_ALL_STOREFRONT_PRICING_PLANS.
        Element elem = doc.createElement("ParentData");
        elem.appendChild(XmlUtils.createNode(doc, "PlaceholderNode", "PlaceholderValue"));
        doc.appendChild(elem);
        
        HashMap hMap = null;
        
        try 
        {
			Document returnDoc = ws.postDocument(GET_ALL_STOREFRONT_PRICING_PLANS, doc);
			hMap = ws.xmlPropertiesToMap(returnDoc);
		} 
        catch (SSLHandshakeException sshe) 
        {
        	sshe.printStackTrace();
			String msg = "<html>There was a problem with the secure connection to the Kestrel Imaging " +
					     "<p>server, which can be caused by having the incorrect date set on " +
					     "<p>your computer. Please verify that this information is correct, " +
					     "<p>then restart the computer and try again.<p><p>";
			
			panel.showConnectionError(msg, sshe.toString());
		}
        catch (IOException ioe) 
        {
        	ioe.printStackTrace();
			panel.showConnectionError(null, ioe.toString());
		}
        
        // Both connection-error branches leave hMap null, so the panel has already shown the error
        // when this returns null.
        if (hMap == null)
        {
        	return null;
        }
        
        HashMap returnMap = new HashMap();
		  		
		Iterator itr = hMap.keySet().iterator();
		
		while (itr.hasNext()) 
		{
			String key = (String)itr.next();
					
			// "success" is a status flag, not a plan. A "false" value discards every plan, even
			// those already parsed, because key order in a HashMap is not fixed.
			if ("success".equals(key))
			{
				if("false".equals(hMap.get(key)))
				{
					return null;
			    }
			}
			else
			{
				HashMap subMap = new HashMap();
				String billingString = (String)hMap.get(key);
				 
				// Each plan is a list of name=value entries separated by '|' or '*'
				StringTokenizer strTokenizer = new StringTokenizer(billingString, "|*|");

				while (strTokenizer.hasMoreTokens()) 
				{
					String entry = strTokenizer.nextToken();

					// Each entry must contain '=' with text on both sides. "price=10" gives price
					// -> 10, and in "a=b=c" only a -> b is kept.
					StringTokenizer strTokenizer2 = new StringTokenizer(entry, "=");
						
					String varName = strTokenizer2.nextToken();
					String varValue = strTokenizer2.nextToken(); 
 	                
					subMap.put(varName, varValue);
				}
				
				returnMap.put(key, subMap);
		    }
					
		}

		// The model receives the plans only when the whole reply was parsed without a failure
		// flag.
		model.setAllPricingPlanData(returnMap);
	        
		return returnMap;
	}
	
	/**
	 * Only fires "operation_cancelled"; the model is left unchanged.
	 */
	protected void cancel()
	{
        this.propertyChangeSupport.firePropertyChange
		 ("choose_storefront_billing_plan",
	      "operation_status_none",
	      "operation_cancelled");
	}

}
