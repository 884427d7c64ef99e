/*
 * Tracks one order's identity, dates and processing state, and reports changes to registered
 * listeners. Four lifecycle flags (initialized, imported, uploaded, cleared) and two maps of error
 * and warning flags keyed by the message strings declared below are each changed through setters
 * that fire a property change named after the flag or message. Every listed message is put into
 * its map as false during construction, so setPropertyStatus and getPropertyStatus act only on
 * those known messages. Query methods combine the flags into clean-state checks, lists of active
 * messages and a ledger status line, while equality and hashing rest on the order identifier
 * string.
 */
package com.torberel.core.system;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
  * This class provides the base class for the status of a generic order.
  * @see "SystemProject"
  */
public class SystemOrder
{	// Property names for state changes
	/**
	 * Property names passed to firePropertyChanged by the four lifecycle setters, so a listener
	 * can subscribe to one state by name.
	 */
	public static final String STATE_IS_INTIALIZED = "IsInitialized";
    public static final String STATE_IS_IMPORTED = "IsImported";
    public static final String STATE_IS_UPLOADED = "IsUploaded";
    public static final String STATE_IS_CLEARED = "IsCleared";
    
	/**
	 * Each error text doubles as the map key and the property name for its flag, so the exact
	 * string must match when calling setPropertyStatus or listening by name.
	 */
	public static final String ERROR_ATTR_UNKNOWN_PROJECT = "Project Not Found";
	public static final String ERROR_ATTR_MISSING_HIGH_RES = "Missing High Resolution Images";
	public static final String ERROR_ATTR_HIGH_RES_DIMENSION_CHANGED = "Original Image Size has Changed";
	public static final String ERROR_ATTR_IMAGE_NOT_IN_PROJECT = "Missing Project Images";
	public static final String ERROR_ATTR_ORDER_NOT_IMPORTABLE = "Problem Importing Order into LP Digital Studio";
	public static final String ERROR_ATTR_PRODUCT_SIZES_MISSING = "Your Lab's Catalog is Missing Required Products";
	public static final String ERROR_ATTR_MISSING_CROP_MASKS = "Your Project is Missing Crop Masks";
	public static final String ERROR_ATTR_PROBLEMS_CONNECTING_TO_NET = "Internet Connection Could Not be Established";
	public static final String ERROR_ATTR_LAB_OFFLINE = "Could not Connect to Your Lab";
	public static final String ERROR_ATTR_STUDIO_PROFILE_NOT_INTACT = "You Have Not Set Up All Contact/Account Information";
	public static final String ERROR_ATTR_NO_STANDARD_PRODUCTS_ORDERED = "No Standard Products Ordered";
	public static final String ERROR_ATTR_ORDER_DEVOID_OF_PRODUCTS = "No Products were Found for This Order";
	public static final String ERROR_ATTR_CREDIT_CARD_INFO_COLLECTION_FAILED = "There was an Error Adding Credit Card Info to the Order";
	public static final String ERROR_ATTR_CORRUPT_IMAGES_FOUND = "Corrupt Images were Found in this Order";
	public static final String ERROR_ATTR_MILLERS_DIDNT_RECEIVE_ORDER = "Corrupt Images were Found in this Millers Order";

	/**
	 * Drives clearErrorMessages, which seeds errorStatusMap with these keys; a message left out of
	 * this array is never a key and so is ignored by setPropertyStatus.
	 */
	public static final String ERROR_IDS[] = {
						   ERROR_ATTR_UNKNOWN_PROJECT,
						   ERROR_ATTR_MISSING_HIGH_RES,
						   ERROR_ATTR_HIGH_RES_DIMENSION_CHANGED,
						   ERROR_ATTR_IMAGE_NOT_IN_PROJECT,
						   ERROR_ATTR_ORDER_NOT_IMPORTABLE,
						   ERROR_ATTR_ORDER_NOT_IMPORTABLE,
						   ERROR_ATTR_PRODUCT_SIZES_MISSING,
						   ERROR_ATTR_MISSING_CROP_MASKS,
						   ERROR_ATTR_PROBLEMS_CONNECTING_TO_NET,
						   ERROR_ATTR_LAB_OFFLINE,
						   ERROR_ATTR_STUDIO_PROFILE_NOT_INTACT,
						   ERROR_ATTR_NO_STANDARD_PRODUCTS_ORDERED,
						   ERROR_ATTR_ORDER_DEVOID_OF_PRODUCTS,
						   ERROR_ATTR_CREDIT_CARD_INFO_COLLECTION_FAILED,
						   ERROR_ATTR_CORRUPT_IMAGES_FOUND,
						   ERROR_ATTR_MILLERS_DIDNT_RECEIVE_ORDER
						 };
	
	/**
	 * As with the errors, each warning text is both its map key and its property name.
	 */
	public static final String WARNING_ATTR_CUSTOM_PRODUCT = "Custom Product(s) in Order";
	public static final String WARNING_ATTR_CUSTOM_SERVICE = "Custom Service(s) in Order";
	public static final String WARNING_ATTR_MIN_COST_NOT_MET = "Minimum Price Requirement Not Met";
	public static final String WARNING_ATTR_MAX_COST_EXCEEDED = "Maximum Price Cutoff Exceeded";
	public static final String WARNING_ATTR_PROBLEM_DOWNLOADING_PHOTO_ALBUM = "Problem Downloading Online Photo Album";
	public static final String WARNING_ATTR_PROBLEM_ADDING_TO_ORDER_LEDGER = "Problem Adding the Order to the Order Activity";
	public static final String WARNING_ATTR_PROBLEM_SETTING_ORDER_TO_PROCESSED = "Problem Setting the Order to 'Processed' Online";
	public static final String WARNING_ATTR_CUSTOMER_CROPPED_IMAGES = "There are Customer Defined Crops in Order";
	public static final String WARNING_ATTR_CUSTOMER_ADDED_NOTES = "The Customer Added Notes to this Order";

	/**
	 * Drives clearWarningMessages; only keys listed here become recognised warnings in
	 * warningStatusMap.
	 */
	public static final String WARNING_IDS[] = {
						   WARNING_ATTR_CUSTOM_PRODUCT,
						   WARNING_ATTR_CUSTOM_SERVICE,
						   WARNING_ATTR_MIN_COST_NOT_MET,
						   WARNING_ATTR_MAX_COST_EXCEEDED,
						   WARNING_ATTR_MAX_COST_EXCEEDED,
						   WARNING_ATTR_PROBLEM_DOWNLOADING_PHOTO_ALBUM,
						   WARNING_ATTR_PROBLEM_ADDING_TO_ORDER_LEDGER,
						   WARNING_ATTR_PROBLEM_SETTING_ORDER_TO_PROCESSED,
						   WARNING_ATTR_CUSTOMER_CROPPED_IMAGES,
						   WARNING_ATTR_CUSTOMER_ADDED_NOTES

						 };
	
	/**
	 * Lifecycle flags start false and change only through the matching setOrder... setters, which
	 * notify listeners.
	 */
	private boolean isInitialized = false;
	private boolean isImported = false;
	private boolean isUploaded = false; 
	private boolean isCleared = false;
	
	/**
	 * Message text to Boolean flag; both maps are filled in construct and never receive keys
	 * outside ERROR_IDS and WARNING_IDS through this class's public methods.
	 */
	private Map errorStatusMap = null;
	private Map warningStatusMap = null;
    
    // Member Data
    protected SystemProject mSystemProject;
    protected SystemEvent mSystemEvent;
    /**
     * Held as a string, but getOrderTime and setCreateDate(String) parse it as a number, so it
     * should stay numeric.
     */
    protected String mOrderIden;
    protected long mOrderItem;
    protected long mOrderPart;
    protected long mOrderCode;
    protected String mOrderType;
    protected String mOrderName;
    protected String mOrderNote;
    /**
     * Both dates start equal to the numeric identifier; setCreateDate keeps the status date in
     * step only while the two are still equal.
     */
    protected long mCreateDate;
    protected long mStatusDate;
    /**
     * Path of the order's file; set and read only through its accessor pair, null until set.
     */
    private String mOrderFileLocation = null;
    
    /**
     * Created in construct, so every constructor leaves it ready before any listener is added.
     */
    protected PropertyChangeSupport propertyChangeListeners = null;
    
	/**
	  * Constructor for a System Order object.
	  */
	public SystemOrder()
	{	construct(-1,1,0,null, null);
	}
    /**
     * Constructor for a SystemOrder object.
     * @param orderIden the order identification
     */
    public SystemOrder(long orderIden)
    {   construct(orderIden,1,0,null, null);
    }

    /**
     * Constructor for a SystemOrder object.
     * @param orderItem the order item
     * @param orderName the order name
     * @param orderType the order type
     */
    public SystemOrder(long orderItem, String orderName, String orderType)
    {   construct(System.currentTimeMillis(),1,orderItem,orderName, orderType);
    }

    /**
     * Initializes the order state.
     */
    private void construct(long orderIden, long orderPart, long orderItem, String orderName, String orderType)
    {	propertyChangeListeners = new PropertyChangeSupport(this);
    	// The maps must exist before the clear calls below, which write into them.
    	errorStatusMap = new HashMap();
    	warningStatusMap = new HashMap();

    	// Seeds every known message as false; no listener is registered yet, so the events fired
    	// here reach nobody.
    	clearErrorMessages();
    	clearWarningMessages();
    	
    	mSystemProject = null;
        // The default constructor passes -1, so such an order gets identifier "-1"; the
        // three-argument constructor passes the current time in milliseconds.
        mOrderIden = String.valueOf(orderIden);	// Unique order identification based on millisecond
        mOrderName = orderName;
        mOrderType = orderType;
        mOrderItem = orderItem;
        mOrderPart = orderPart;
        
        // Set other date fields
        mCreateDate = orderIden;
	    // Both dates take the identifier value, e.g. an order built at 1700000000000 ms has that
	    // as its create and status date.
	    mStatusDate = orderIden;
	    
    }
    
    /**
     * Listener receives every property change: lifecycle flags as well as each error and warning
     * flag.
     */
    public void addPropertyChangedListener(PropertyChangeListener pcl) {
		this.propertyChangeListeners.addPropertyChangeListener(pcl);
	}
    
    /**
     * Subscribes to one property, using a STATE_ constant or one of the message strings as the
     * name.
     */
    public void addPropertyChangedListener(String propertyName, PropertyChangeListener pcl) {
		this.propertyChangeListeners.addPropertyChangeListener(propertyName, pcl);
	}

	public void removePropertyChangedListener(PropertyChangeListener pcl) {
		this.propertyChangeListeners.removePropertyChangeListener(pcl);
	}

	public void removePropertyChangedListener(String propertyName,
			PropertyChangeListener pcl) {
		this.propertyChangeListeners.removePropertyChangeListener(propertyName, pcl);
	}
	
	/**
	 * PropertyChangeSupport sends no event when old and new values are non-null and equal, so
	 * setting a flag to its current value notifies nobody.
	 */
	protected void firePropertyChanged(String propertyName, Object oldValue,
			Object newValue) {
		this.propertyChangeListeners.firePropertyChange(propertyName, oldValue, newValue);
	}
    
    public boolean getOrderInitialized() {
    	return this.isInitialized;
    }
    
    /**
     * True only when initialization finished and no error flag is set; warnings do not matter
     * here.
     */
    public boolean getOrderInitializedCleanly() {
    	if (this.isInitialized && !containsErrors()) {
    		return true;
    	} else {
        	return false;
    	}
    }
    
    public boolean getOrderImported() { 
    	return this.isImported;
    }
    
    /**
     * Stricter than the initialized check: imported with neither errors nor warnings active.
     */
    public boolean getOrderImportedCleanly() {
    	if (this.isImported && !containsWarnings() && !containsErrors()) {
    		return true;
    	} else {
        	return false;
    	}
    }
    
    public boolean getOrderUploaded() {
    	return this.isUploaded;
    }
    
    public boolean getOrderCleared() {
    	return this.isCleared;
    }
    
    /**
     * Boxes old and new values so the change event carries both; the same pattern is used by the
     * other three lifecycle setters.
     */
    public void setOrderInitialized(boolean initialized) {
    	boolean wasInitialized = this.isInitialized;
    	this.isInitialized = initialized;
		firePropertyChanged(STATE_IS_INTIALIZED, new Boolean(wasInitialized), new Boolean(this.isInitialized));
    }
    
    public void setOrderImported(boolean imported) {    
    	boolean wasImported = this.isImported;
    	this.isImported = imported;
		firePropertyChanged(STATE_IS_IMPORTED, new Boolean(wasImported), new Boolean(this.isImported));
    }
    
    public void setOrderUploaded(boolean uploaded) { 
    	boolean wasUploaded = this.isUploaded;
    	this.isUploaded = uploaded;
		firePropertyChanged(STATE_IS_UPLOADED, new Boolean(wasUploaded), new Boolean(this.isUploaded));
    }
    
    public void setOrderCleared(boolean cleared) { 
    	boolean wasCleared = this.isCleared;
    	this.isCleared = cleared;
		firePropertyChanged(STATE_IS_CLEARED, new Boolean(wasCleared), new Boolean(this.isCleared));
    }

    /**
     * An error counts as present only while its map value is TRUE; cleared entries stay in the map
     * as false.
     */
    public boolean containsErrors() {
        return this.errorStatusMap.containsValue(Boolean.TRUE);
    }
    
    public boolean containsWarnings() {
        return this.warningStatusMap.containsValue(Boolean.TRUE);
    }
    
    /**
     * Routes an attribute to the error map first, then the warning map; a string found in neither
     * is silently ignored and fires no event.
     */
    public void setPropertyStatus(String attribute, boolean status) {
		if (this.errorStatusMap.containsKey(attribute)) {
			setErrorStatus(attribute, status);
		} else if (this.warningStatusMap.containsKey(attribute)) {
			setWarningStatus(attribute, status);
		}
	}
    
    /**
     * HashMap.put returns the previous value, null only for a new key, so the event reports the
     * real old state.
     */
    protected void setErrorStatus(String errorID, boolean status) {
    	Object newValue = new Boolean(status);
    	Object oldValue = this.errorStatusMap.put(errorID, newValue);
		firePropertyChanged(errorID, oldValue, newValue);
    }
    
    /**
     * Mirrors setErrorStatus for the warning map, firing an event named after the warning text.
     */
    protected void setWarningStatus(String warningID, boolean status) {
    	Object newValue = new Boolean(status);
    	Object oldValue = this.warningStatusMap.put(warningID, newValue);
		firePropertyChanged(warningID, oldValue, newValue);
    }
    
    /**
     * Returns false both for a known flag that is off and for a string that is not a known
     * message.
     */
    public boolean getPropertyStatus(String attribute) {
		boolean returnValue = false;
		if (this.errorStatusMap.containsKey(attribute)) {
			returnValue = getErrorStatus(attribute);
		} else if (this.warningStatusMap.containsKey(attribute)) {
			returnValue = getWarningStatus(attribute);
		}
		return returnValue;
	}
    
    /**
     * A missing key reads as false rather than throwing.
     */
    protected boolean getErrorStatus(String errorID) {
        Boolean value=(Boolean)this.errorStatusMap.get(errorID);
        return value == null ? false : value.booleanValue();
    }

    protected boolean getWarningStatus(String warningID) {
        Boolean value=(Boolean)this.warningStatusMap.get(warningID);
        return value == null ? false : value.booleanValue();
    }

    /**
     * Resets every listed error to false; each one that was true fires a change event to
     * listeners.
     */
    public void clearErrorMessages() { 
        for (int i = 0; i < ERROR_IDS.length; i++) {
        	setErrorStatus(ERROR_IDS[i], false);
        }
    }
    
    /**
     * Resets every listed warning to false, notifying listeners for each one that was true.
     */
    public void clearWarningMessages() { 
        for (int i = 0; i < WARNING_IDS.length; i++) {
        	setWarningStatus(WARNING_IDS[i], false);
        }
    }
    
    /**
     * Collects the text of each error currently set to TRUE; order follows HashMap iteration and
     * is not fixed.
     */
    public ArrayList getErrorStatusMessages(boolean inConsole) {
    	// With inConsole true each message gets a CR LF ending, e.g. "Project Not Found\r\n";
    	// otherwise the bare text.
    	String postfix = inConsole ? "\r\n" : "";
    	ArrayList statusList = new ArrayList();
        Set statusSet = this.errorStatusMap.entrySet();
        Iterator iter = statusSet.iterator();
        Map.Entry entry;
        Boolean value;
        
        while (iter.hasNext()) {
            entry = (Map.Entry)iter.next();
            value = (Boolean)entry.getValue();
            if (value != null) {
	            if (value.booleanValue()) {
	            	statusList.add(entry.getKey().toString()+postfix);
	            }
            }
        }
    	return statusList;
    }
    /**
     * Same as getErrorStatusMessages but over the warning map.
     */
    public ArrayList getWarningStatusMessages(boolean inConsole) {
    	String postfix = inConsole ? "\r\n" : "";
    	ArrayList statusList = new ArrayList();
        Set statusSet = this.warningStatusMap.entrySet();
        Iterator iter = statusSet.iterator();
        Map.Entry entry;
        Boolean value;
        
        while (iter.hasNext()) {
            entry = (Map.Entry)iter.next();
            value = (Boolean)entry.getValue();
            if (value != null) {
	            if (value.booleanValue()) {
	            	statusList.add(entry.getKey().toString()+postfix);
	            }
            }
        }
    	return statusList;
    }
    
    /**
     * Returns true exactly when at least one error flag is set.
     */
    public boolean canOrderBeManuallyProcessed() {
    	return containsErrors();
    }
    
    /**
     * Allowed only in the window after import and before upload.
     */
    public boolean canOrderBeManuallyCleared() {
    	if (getOrderImported() && !getOrderUploaded()) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Checks states from latest to earliest: uploaded wins over cleared, cleared over imported,
     * and an order in none of them gets the generic error text.
     */
    public String getLedgerStatusMessage() {
    	String statusMsg = "";
    	if (getOrderUploaded()) {
    		statusMsg = "Order Successfully Sent to Your Lab for Fulfillment.";
    	} else if (getOrderCleared()) {
    		statusMsg = "Order Manually Cleared from Storefront Order Automation";
    	} else if (getOrderImported()) {
    		statusMsg = "Order Verified and Imported. Ready for Upload.";
    	} else {
    		statusMsg = "An Unknown Error Occurred";
    	}
    	return statusMsg;
    }
    
    
    /**
     * Get the order time.
     * @return java.lang.Long
     */
    public Long getOrderTime()
    {   return new Long(mOrderIden);
    }
    
    /**
     * get xval.
     * @return java.lang.String
     */
    public String getOrderTimeXVal()
    {   return String.valueOf(mOrderIden);
    }
    
    /**
     * get the order name
     * @return java.lang.String
     */
    public String getOrderName()
    {   return mOrderName;
    }
    
    /**
     * set the order name
     */
    public void setOrderName(String orderName)
    {   mOrderName = orderName;
    }

    /**
     * get the order type
     * @return java.lang.String
     */
    public String getOrderType()
    {   return mOrderType;
    }

    /**
     * set the order type
     */
    public void setOrderType(String orderType)
    {   mOrderType = orderType;
    }

    /**
     * Also moves the create date, which parses the string with Long.valueOf, so a non-numeric
     * identifier throws NumberFormatException.
     */
    public void setOrderIden(String orderIden) {
    	mOrderIden = orderIden;
    	setCreateDate(orderIden);
    }

    /**
     * @return The unique order identification.
     */
    public String getOrderIden() {
    	return mOrderIden;
    }
    
    public void setOrderNote(String orderNote) {
    	mOrderNote = orderNote;
    }

    /**
     * @return Any Notes Left by Customer.
     */    
    public String getOrderNote() {
    	return mOrderNote;
    }
    
    /**
     * The comparison runs before mCreateDate changes: with both dates 1000, setting "2000" moves
     * both to 2000; with status 1500, only the create date changes.
     */
    public void setCreateDate(String createDate) {
    	if (mStatusDate == mCreateDate) {
    		setStatusDate(createDate);
    	}
    	mCreateDate = Long.valueOf(createDate);
    }
		
    /**
     * Parses the text with Long.valueOf; non-numeric input throws NumberFormatException.
     */
    public void setStatusDate(String statusDate) {
    	mStatusDate = Long.valueOf(statusDate);
    }
    
    public String getOrderNameXVal()
    {   return mOrderName;
    }

    public String getOrderIdenXVal()
    {   return String.valueOf(mOrderIden);
    }
    
    

    public long getCreateDate() {
		return mCreateDate;
	}
    
    /**
     * Numeric twin of setCreateDate(String) with the same rule: the status date follows only while
     * it still equals the old create date.
     */
    public void setCreateDate(long createDate) {
		if (mStatusDate == mCreateDate) {
			setStatusDate(createDate);
		}
    	mCreateDate = createDate;
	}
	
    public long getStatusDate() {
		return mStatusDate;
	}
	
    public void setStatusDate(long statusDate) {
		mStatusDate = statusDate;
	}
    
    public final SystemProject getSystemProject() {
		return mSystemProject;
	}
	
    protected void setSystemProject(SystemProject systemProject) {
		mSystemProject = systemProject;
	}
	
    public void setOrderFileLocation(String newOrderFile) {
    	mOrderFileLocation = newOrderFile;
    }
    
    public String getOrderFileLocation(){
    	return mOrderFileLocation;
    }

    /**
     * Creates the event holder on first use, so getEventId returns null until this has been
     * called.
     */
    public void setEventId(String eventId) {
    	if(mSystemEvent != null){
    		mSystemEvent.setIden(eventId);
    	} else {
    		mSystemEvent = new SystemEvent();
    		mSystemEvent.setIden(eventId);
    	}
    }
    /**
     * Null when no event id has been set.
     */
    public String getEventId() {
    	String retString =  mSystemEvent != null ? mSystemEvent.getIden() : null;
    	return retString;
    }
    
    
	/**
	 * Throws NullPointerException if the identifier was set to null through setOrderIden.
	 */
	public int hashCode() {
		return mOrderIden.hashCode();
	}

	/**
	 * Two orders are equal only when both identifiers are non-null, non-empty and equal strings;
	 * an order with a null or empty identifier equals nothing, not even itself.
	 */
	public boolean equals(Object obj) {
		boolean retValue = false;
		
		if (obj != null && obj instanceof SystemOrder && getOrderIden() != null && !"".equals(getOrderIden())) {
			String thisOrderIden = this.getOrderIden();
			if (((SystemOrder)obj).getOrderIden() != null && !"".equals(((SystemOrder)obj).getOrderIden())) {
				String otherOrderIden = ((SystemOrder)obj).getOrderIden();			
				if (thisOrderIden.equals(otherOrderIden)) {
					retValue = true;
				}
			}
		}
        return retValue;		
	}
	

}
