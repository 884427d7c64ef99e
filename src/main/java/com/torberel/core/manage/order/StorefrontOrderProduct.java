/*
 * Abstract base for a storefront order line item. It holds the name, quantity, cost, attribute
 * tags and the services split into standard and photographer-defined lists, plus the catalog,
 * project and event context. The attribute list drives every "is/has" predicate, and addService
 * adds the matching attribute as it files each service. The constructor needs a non-null catalog
 * manager, because it caches the black-and-white and sepia service codes that subclasses use for
 * toning. Subclasses supply verifyProduct and trashProductDataStructures, and deleteOldProductData
 * tears everything down.
 */
package com.torberel.core.manage.order;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.studio.StudioCatalogManager;
import com.torberel.core.studio.StudioProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class StorefrontOrderProduct {
	/**
	 * Target length in pixels of a thumbnail's longest side, used by
	 * StorefrontOrderPrint.getScaledImg.
	 */
	protected static final double THUMB_LONGEST_SIDE = 100.0;
	
	protected static final String PRODATTR_IS_PACKAGE_PRINT = "prodattr-is-package-print";
	protected static final String PRODATTR_STANDARD_SERVICE_PRESENT = "prodattr-standard-service-present";
	protected static final String PRODATTR_PHOTOGRAPHER_DEFINED_SERVICE_PRESENT = "prodattr-photographer-defined-service-present";
	protected static final String PRODATTR_PHOTOGRAPHER_DEFINED_PRODUCT_PRESENT = "prodattr-photographer-defined-product-present";	
	
	/**
	 * Package-type tags; isStorefrontPackage is true when any of these four is present in the
	 * attributes.
	 */
	public static final String PRODATTR_IS_SINGLEPOSE_PACKAGE = "singlepose";
	public static final String PRODATTR_IS_MULTIPOSE_PACKAGE = "multipose";
	public static final String PRODATTR_IS_PHOTOALBUM_PACKAGE = "photoalbum";
	public static final String PRODATTR_IS_UNKNOWN_PACKAGE_TYPE = "ERROR___UNKNOWN_PACKAGE_TYPE";
	
	protected StudioCatalogManager mStudioCatalogManager = null;
	protected StudioProject mStudioProject = null;
	protected String mEventID = "";
	
	protected String blackAndWhiteID = "";
    protected String sepiaID = "";

	protected String productName = "";
    protected String packageType = "";
    private int productQuantity;
    private double productCost;

    /**
     * Raw lists holding StorefrontService entries (services) or attribute strings;
     * deleteOldProductData sets them to null.
     */
    private List standardServices = null;
    private List customServices = null;
    private List productAttributes = null;
    
    public StorefrontOrderProduct(StudioCatalogManager studioCatalogManager, StudioProject studioProject, String eventID){
    	this.mStudioCatalogManager = studioCatalogManager;
    	this.mStudioProject = studioProject;
    	this.mEventID = eventID;
    	
    	standardServices = new ArrayList();
        customServices = new ArrayList();
        productAttributes = new ArrayList();
        
        // Cached at construction, so later catalog changes are not seen by
        // containsSpecificStandardServiceCode checks in subclasses.
        blackAndWhiteID = mStudioCatalogManager.catalog().getBlackWhitePrintServiceIden();
        sepiaID = mStudioCatalogManager.catalog().getSepiaColorPrintServiceIden();
    }
	
    public void setName(String name) {
        this.productName = MetadataReader.decode(name);
    }
    
    public String getName() {
        return this.productName;
    }
    
    public void setQuantity(int qty) {
        this.productQuantity = qty;
    }
    
    public int getQuantity() {
        return this.productQuantity;
    }
    
    public void setCost(double cost) {
        this.productCost=cost;
    }
    
    public double getCost() {
        return this.productCost;
    }
    
    public void addAttribute(String attr) {
        // Attributes are kept unique, so adding the same tag twice changes nothing.
        if(!productAttributes.contains(attr)) {
            productAttributes.add(attr);
        }
    }
    
    public ArrayList getAttributes() {
        // Returns the internal list itself, not a copy, so caller edits change what the predicates
        // report.
        return (ArrayList)productAttributes;
    }
    
    public boolean isStorefrontPackage() {
        boolean returnValue = false;
        
        if (productAttributes.contains(PRODATTR_IS_SINGLEPOSE_PACKAGE) ||
            productAttributes.contains(PRODATTR_IS_MULTIPOSE_PACKAGE) ||
            productAttributes.contains(PRODATTR_IS_PHOTOALBUM_PACKAGE) ||
            productAttributes.contains(PRODATTR_IS_UNKNOWN_PACKAGE_TYPE) ) {
            
            returnValue = true;
        }
        
        return returnValue;
    }

    public boolean hasStandardServices() {
        boolean returnValue = false;
        
        
        if (productAttributes.contains(PRODATTR_STANDARD_SERVICE_PRESENT)) {
            returnValue = true;
        }
        
        return returnValue;
    }
    
    public boolean hasCustomPhotographerServices() {
        boolean returnValue = false;
        
        if (productAttributes.contains(PRODATTR_PHOTOGRAPHER_DEFINED_SERVICE_PRESENT)) {
            returnValue = true;
        }
       
        return returnValue;
    }
    
    public boolean isCustomPhotographerProduct() {
        boolean returnValue = false;
        
        if(productAttributes.contains(PRODATTR_PHOTOGRAPHER_DEFINED_PRODUCT_PRESENT)) {
            returnValue = true;
        }
        
        return returnValue;
    }
    
    public void addService(StorefrontService ss) {
        // The catalog decides the split: a standard code goes to standardServices and sets the
        // standard-service tag; any other code goes to customServices and sets the
        // photographer-defined tag.
        if (mStudioCatalogManager.isStandardServiceCode(ss.getServiceCode())) {
            standardServices.add(ss);
            addAttribute(PRODATTR_STANDARD_SERVICE_PRESENT);
        } else {
            customServices.add(ss);
            addAttribute(PRODATTR_PHOTOGRAPHER_DEFINED_SERVICE_PRESENT);
        }

    }
    
    public List getStandardServicesList() {
        if (standardServices == null) {
            return null;
        }
        
        // Shallow copy: callers can change the list freely, but the StorefrontService objects are
        // shared.
        List returnList = new ArrayList();
        
        for (int i=0; i < standardServices.size(); i++) {
            StorefrontService ss = (StorefrontService)standardServices.get(i);
            returnList.add(ss);
        }
        
        return returnList;
    }
    
    public boolean containsSpecificStandardServiceCode(String serviceCode) {
        boolean returnValue = false;
        
        // A null or empty code, or no standard services, yields false. Otherwise codes are
        // compared with case-sensitive equals and the loop stops at the first match.
        if(serviceCode == null || "".equals(serviceCode)) {
            //nop, invalid
        } else if(standardServices == null || standardServices.size() <= 0) {
            // nop, no standard services anyway
        } else {
            for(int i=0; i<standardServices.size(); i++) {
                StorefrontService ss = (StorefrontService)standardServices.get(i);
                if(ss.getServiceCode().equals(serviceCode)) {
                    returnValue = true;
                    break;
                }
            }
        }
        
        return returnValue;
    }
    
    public List getPhotographerDefinedServicesList() {
        List returnList = new ArrayList();
        
        for (int i=0; i < customServices.size(); i++) {
            StorefrontService ss = (StorefrontService)customServices.get(i);
            returnList.add(ss);
        }
        
        return returnList;
    }
    
    
    /**
     * A non-static inner class, so each instance is created through an enclosing product; only the
     * description is decoded on set, and the code is stored as given.
     */
    public class StorefrontService {
		private String serviceCode = "";
	    private String serviceDescription = "";
	    
	
	    
	    public String getServiceCode() {
	        return this.serviceCode;
	    }
	    
	    public void setServiceCode(String serviceCode) {
	        this.serviceCode = serviceCode;
	    }
	    
	    public String getServiceDescription() {
	        return this.serviceDescription;
	    }
	    
	    public void setServiceDescription(String serviceDescription) {
	    	this.serviceDescription = MetadataReader.decode(serviceDescription);
	    }
	}
	
	/**
	 * The map goes from an error description to an ArrayList of image names, and each name appears
	 * once per description. A null name adds nothing and creates no key. Two calls with "a" for
	 * the same description leave ["a"]. An existing value must be an ArrayList, or the cast fails.
	 */
	public static void insertImageIntoErrorsAndWarnings( String imgName, String errorDescription, Map entryMap ){
		if( entryMap.containsKey(errorDescription) ){
			ArrayList images = (ArrayList)entryMap.get( errorDescription );
			if( imgName != null ){
				if( !images.contains(imgName) ){
					images.add( imgName );
				}
			}
		}else{
			if( imgName != null ){
				ArrayList images = new ArrayList();
				images.add( imgName );
				entryMap.put(errorDescription, images);
			}
		}
	}
	
	/**
	 * The lists are cleared and nulled before the subclass cleanup runs. Afterwards
	 * getStandardServicesList returns null and containsSpecificStandardServiceCode returns false,
	 * while the other list-reading methods can no longer be used.
	 */
	protected void deleteOldProductData() {
        standardServices.clear();
        standardServices = null;
        customServices.clear();
        customServices = null;
        productAttributes.clear();
        productAttributes = null;
        trashProductDataStructures();
    }
	
	
	protected abstract void trashProductDataStructures();
	protected abstract void verifyProduct( StudioProject studioProject, Map specificProductErrorWarningMap );
}
