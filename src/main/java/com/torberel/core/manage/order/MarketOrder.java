package com.torberel.core.manage.order;

import com.torberel.client.LabManager;
import com.torberel.client.Order;
import com.torberel.core.DigitalException;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.studio.StudioCatalogManager;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.system.SystemCatalog;
import com.torberel.core.system.SystemEvent;
import com.torberel.core.system.SystemOrder;
import com.torberel.utils.ImageData;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Class provides Introspective model and hard-coded logic
 * that direct introspection model heuristics governing certain
 * aspects of the Storefront order automation process.
 *
 */
public final class MarketOrder extends SystemOrder
{
	/**
	 * Due to hard linkage of orders and corresponding
	 * projects, we need to lazy-load the LPDSOrder as needed.
	 * This variable holds the fully loaded order while MarketOrder exists in Memory.
	 */
	private Order mLPDSOrder = null;
	/**
	 * Hooks to other manager classes in the application.
	 * This allows us to call appropriate methods in other
	 * classes and modify application behavior accordingly.
	 */
	private StudioCatalogManager mCatalogManager;
	private OrderManageTool mOrderManageTool;
	private String mProjectIden;
	private String mCatalogIden;
	private double mOrderSubTotal;
	private double mOrderSalesTax;
	private double mOrderShipping;
	/**
	 * Conditional Variables
	 * to determine whether or not to refresh
	 */
	private boolean errorConditionChanged = false;
	private boolean orderStateChanged = false;
	
	private BillToInfo mBillToInfo;
	private ShipToInfo mShipToInfo;
	/**
	 * The local storage of the original orderXml String
	 * in order to store and archive without lazy-reloading
	 */
	private String mMarketOrderXmlString = null;
	private MarketOrderData mMarketOrderMetadata;
	
    /**
     * Every order starts IDLE. loadMarketOrderItem and verifyPastMarketOrder only act from that
     * state.
     */
    private int currentOrderState = CUR_ORDER_STATE_IDLE;      
    public static final int CUR_ORDER_STATE_IDLE = 1;       	// Order is idle--not being processed. Might just be loaded from file
    public static final int CUR_ORDER_STATE_INITIALIZING = 2; 	// Order is currently being initialized
    public static final int CUR_ORDER_STATE_IMPORTING = 3; 	// Order is currently being imported
    public static final int CUR_ORDER_STATE_AWAITING_UPLOAD = 4; 				// Order has finished initializing/importing, is ready for upload
    public static final int CUR_ORDER_STATE_UPLOADING = 5; 		// Order is being uploaded to corresponding lab
    public static final String ORDER_STATE = "OrderState"; 
    
    /**
     * Convenience method to return whether or not the corresponding checkbox should be active
     * @return
     */
    public boolean canOrderCheckboxBeActive()
    {
    	boolean returnValue = false;
    	
    	// The checks run in priority order. An uploaded or cleared order, or one queued or
    	// uploading, is always locked before the error checks are reached.
    	if(getOrderUploaded() || getOrderCleared())
    		returnValue = false;
    	else if ((getProcessingState() == CUR_ORDER_STATE_UPLOADING) || (getProcessingState() == CUR_ORDER_STATE_AWAITING_UPLOAD))
    		returnValue = false;
    	else if ((!containsErrors()) && getOrderImported())
    		returnValue = true;
    	else if(getOrderImported() && !getOrderUploaded() && (getErrorStatusMessages(false).size() == 1) && 
    			(getPropertyStatus("Internet Connection Could Not be Established") || getPropertyStatus("Could not Connect to Your Lab")))
    	{
    		returnValue = true;
    	}
    	
    	return returnValue; 
    }
    
    /**
     * Logic behind which status message to display
     * for this order
     * @return
     */
    public String getCurrentStatusMessage()
    {
    	String statusMsg = null;
    	
    	if(getOrderCleared())
    		statusMsg = "Order Manually Cleared from Storefront Order Automation.";
    	else if (getOrderUploaded())
    		statusMsg = "Order Successfully Sent to Your Lab for Fulfillment.";
    	else if ( !containsWarnings() )
    	{
	    	if(currentOrderState == CUR_ORDER_STATE_AWAITING_UPLOAD)
	    	{
	    		statusMsg = "Order Marked for Upload...";
	    	}
	    	else if (currentOrderState == CUR_ORDER_STATE_UPLOADING)
	    	{
	    		statusMsg = "Order is Uploading to Your Lab...";
	    	}
	    	else if(getOrderImportedCleanly())
	    	{
	    		statusMsg = "Order Verified and Imported. Ready for Upload.";
	    	}
    	}
    	
    	return statusMsg;
    }
    
    public MarketOrder(OrderManageTool orderManageTool, StudioCatalogManager studioCatalogManager)
    {
    	construct(orderManageTool, studioCatalogManager);
    }
    
    /**
     * General construction process 
     * @param orderManageTool OrderManageTool
     * @param catalogManager StudioCatalogManager
     */
	private final void construct
	(
		OrderManageTool orderManageTool, 
		StudioCatalogManager catalogManager
	) 
	{
		mOrderManageTool = orderManageTool;
		mCatalogManager = catalogManager;
		mSystemEvent = new SystemEvent();
		mMarketOrderMetadata = new MarketOrderData(this); 
		// The detail map exists from construction, so getOrderErrorDetails() is non-null for the
		// order's whole life until destroy().
		mMarketOrderMetadata.specificProductErrorAndWarningMap = new HashMap();
	}
	/**
	 * Provides reference to controlling CatalogManager object
	 * @return
	 */
	public StudioCatalogManager getStudioCatalogManager()
	{
		return mCatalogManager;
	}
	/**
	 * Protected wrapped class to provide LoadMetadata access.
	 * The loadReader method is package private,
	 * which prevents external callers without package access
	 * from calling it
	 */
	static protected class MarketOrderData
	{
		public static final String XTagMarketOrderItem    		= "market-order-item";
												
		private static final String XTagMarketProjectIden   			= "project-iden";
		public static final String XTagMarketCatalogIden   			= "catalog-iden";
		public static final String XTagMarketOrderIden    			= "order-iden";
		private static final String XTagMarketOrderDate    			= "order-date";
		private static final String XTagMarketEventIden				= "event-iden";
		private static final String XTagMarketEventHome				= "event-home";
		private static final String XTagMarketEventName				= "event-name";
		private static final String XTagMarketOrderSubTotal    		= "subtotal";
		private static final String XTagMarketOrderSalesTax			= "salestax";
		private static final String XTagMarketOrderShipping			= "shipping";
		private static final String XTagMarketOrderBillInfo		    = "bill-info";
		private static final String XTagMarketOrderBillFName		= "fname";
		private static final String XTagMarketOrderBillLName		= "lname";
		private static final String XTagMarketOrderBillAddress	    = "address";
		private static final String XTagMarketOrderBillCity		    = "city";
		private static final String XTagMarketOrderBillState		= "state";
		private static final String XTagMarketOrderBillZip			= "zip";
		private static final String XTagMarketOrderBillPhone		= "phone";
		private static final String XTagMarketOrderBillCountry	    = "country";
		private static final String XTagMarketOrderBillEMail		= "email";
		private static final String XTagMarketOrderShipInfo		    = "ship-info";
		private static final String XTagMarketOrderShipFName		= "fname";
		private static final String XTagMarketOrderShipLName		= "lname";
		private static final String XTagMarketOrderShipAddress	    = "address";
		private static final String XTagMarketOrderShipCity		    = "city";
		private static final String XTagMarketOrderShipState		= "state";
		private static final String XTagMarketOrderShipZip		    = "zip";
		private static final String XTagMarketOrderShipCountry	    = "country";
		private static final String XTagMarketOrderCustomerNotes	= "note";
		private static final String XTagMarketOrderPrintList		= "prints";
		private static final String XTagMarketOrderPackageItems	    = "packages";
		private static final String XTagMarketOrderPackageItem	    = "package";
		private static final String XTagMarketOrderPackagePrint		= "packageprint";
		private static final String XTagMarketOrderPackageCategory	= "type";
		private static final String XTagMarketOrderUserCrop			= "user_crop";
		private static final String XTagMarketOrderCropData			= "crop_data";
		private static final String XTagMarketOrderPrintItem		= "print";
		private static final String XTagMarketOrderPrintName		= "name";
		private static final String XTagMarketOrderPrintSize		= "size";
		private static final String XTagMarketOrderPrintQtty		= "qty";
		private static final String XTagMarketOrderPrintCost		= "cost";
		private static final String XTagMarketOrderPrintType		= "custom_size";
		private static final String XTagMarketOrderServiceItems	    = "services";
		private static final String XTagMarketOrderServiceItem	    = "service";
		private static final String XTagMarketOrderServiceCode	    = "code";
		private static final String XTagMarketOrderServiceDescription = "description";
		/**
		 * Fields to manage the loaded products of this order
		 * and the count of standard/custom products ordered
		 */
		boolean	 storefrontProductsLoaded;
		private Map mOrderProductList;
		private Map specificProductErrorAndWarningMap;
		StorefrontOrderProduct storefrontOrderPrint; /* stores most recent print/packageprint */
		StorefrontOrderProduct storefrontOrderPackage;
		int mNumberStandardProducts;
		int mNumberCustomProducts;
		XmlUtils.SaxOut			saxOut;
		
		final MarketOrder marketOrder;
		
		/**
		 * Required parameter constructor.
		 * Loads reference to
		 * our outer MarketOrder class
		 */
		protected MarketOrderData(MarketOrder order)
		{
			marketOrder = order;
			storefrontProductsLoaded = false;
			mNumberStandardProducts = 0;
			mNumberCustomProducts = 0;
			saxOut = null;
		}
		/**
		 * Public accessor for the standard product count
		 * @return
		 */
		public int getNumStandardProducts()
		{
			return this.mNumberStandardProducts;
		}
		/**
		 * Public accessor for the custom product count
		 * @return
		 */
		public int getNumCustomProducts()
		{
			return this.mNumberCustomProducts;
		}
		/**
		 * Public accessor for the product list
		 * @return
		 */
		public Map getOrderList()
		{
			return this.mOrderProductList;
		}
		/**
		 * Public accessor for the Error/Warning details
		 * @return
		 */
		public Map getErrorDetailsList()
		{
			return this.specificProductErrorAndWarningMap;
		}
		
		public void reloadErrorDetailsList()
		{
			// This empties the map in place, so every holder of the reference sees the cleared
			// details.
			if(specificProductErrorAndWarningMap != null)
				if(specificProductErrorAndWarningMap.size() > 0)
					specificProductErrorAndWarningMap.clear();
		}
		/**
		 * MarketOrder Reader
		 * Extends MetadataReader to read all the listed XML Data
		 *
		 */
		static class MarketOrderReader extends MetadataReader
		{
			final MarketOrderData marketOrderData;
			
			/**
			 * Root (parent) constructor. Internal use only.
			 */
			MarketOrderReader(MarketOrderData data, String name, Attributes attributes, MetadataReader parent)
			{
				super(parent);
				this.marketOrderData = data;
							
				data.marketOrder.setProjectIden(attributes.getValue(XTagMarketProjectIden));
				data.marketOrder.setCatalogIden(attributes.getValue(XTagMarketCatalogIden));
				data.marketOrder.setOrderIden(attributes.getValue(XTagMarketOrderIden));
				try
				{
					// Each root gets its own SaxOut. Every element is echoed into it so the order
					// XML can later be stored without reparsing.
					data.saxOut = new XmlUtils.SaxOut();
				} catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				// set create date while we're at it
				data.marketOrder.setCreateDate(1000L * MetadataReader.attributeValue(attributes, XTagMarketOrderDate, data.marketOrder.mCreateDate));
						
				data.marketOrder.mSystemEvent.setIden(MetadataReader.attributeValue(attributes, XTagMarketEventIden, ""));
				data.marketOrder.mSystemEvent.setHome(MetadataReader.attributeValue(attributes, XTagMarketEventHome, ""));
				data.marketOrder.mSystemEvent.setName(MetadataReader.attributeValue(attributes, XTagMarketEventName, ""));
					
				// Unlike the other root attributes, these three have no default. A missing
				// attribute or non-numeric text throws, and the pass code below is never set.
				data.marketOrder.mOrderSubTotal = Double.parseDouble(attributes.getValue(XTagMarketOrderSubTotal));
				data.marketOrder.mOrderSalesTax = Double.parseDouble(attributes.getValue(XTagMarketOrderSalesTax));
				data.marketOrder.mOrderShipping = Double.parseDouble(attributes.getValue(XTagMarketOrderShipping));
				
				loadMetadata(name, attributes);
				// The pass code is set only after every root attribute has been applied, so
				// hasPassCode() is true only when the whole root parsed.
				setParserPassCode();
			}
			
			/**
			 * Sub constructor
			 */
			MarketOrderReader(MarketOrderData data, MetadataReader parent)
			{
				super(parent);
				this.marketOrderData = data;
			}
			
			
			/**
			 *  called by super class to handle completion 
			 *  of sub-tags and related processing
			 */
			public void handleNodeEnd(String name, String content)
			{
				// editor indent hint (none is default)
				int theTabs = 5; 
	
				if (name.equals(XTagMarketOrderPackageItem))
				{
					//Zero-out the package
					marketOrderData.storefrontOrderPackage = null;
					theTabs = 6;
				}
				else if (name.equals(XTagMarketOrderPrintItem))
				{
					// Clearing the current print stops later services from attaching to a print
					// that has already closed.
					marketOrderData.storefrontOrderPrint = null;
					theTabs = 0;  /* Any prints subtags do NOT get carriage return */
				}
				else if (name.equals(XTagMarketOrderPackagePrint))
				{
					marketOrderData.storefrontOrderPrint = null;
					theTabs = 0;
				}
				else if (name.equals(XTagMarketOrderServiceItem))
				{
					theTabs = 0;
				}
				else if (name.equals(XTagMarketOrderCustomerNotes))
				{
					/* Any notes subtags does NOT get carriage return */
					theTabs = 0;
				}
				else if (name.equals(XTagMarketOrderBillInfo) || name.equals(XTagMarketOrderShipInfo))
				{
					theTabs = 0;
				}
				
				
				// Note text is echoed before the end tag is written, so it lands inside the note
				// element in the saved XML.
				if (name.equals(XTagMarketOrderCustomerNotes))
				{
					try
					{
						marketOrderData.marketOrder.setOrderNote(content);
						marketOrderData.saxOut.echoText(content);
						
					} catch (SAXException se)
					{
						se.printStackTrace();
					}
				}
				
				try
				{
					// A tab count of 0 writes the end tag on the same line as the content, keeping
					// prints, services, notes and address blocks on one line.
					if (theTabs > 0)
					{
						marketOrderData.saxOut.nl();
					}
					marketOrderData.saxOut.endElement(name, theTabs);
				} catch (SAXException se) 
				{
					se.printStackTrace();
				}
				
				// At the root end, the echoed buffer becomes the stored order XML and saxOut is
				// dropped. Any later node callback on this data object would find saxOut null.
				if (name.equals(XTagMarketOrderItem))
				{
					try
					{
						//this is the root, we keep it all
						marketOrderData.saxOut.nl();
						marketOrderData.marketOrder.setMarketOrderXmlString(marketOrderData.saxOut.fetchBufferResults());
						marketOrderData.saxOut = null;
					} 
					catch (SAXException se)
					{
						se.printStackTrace();
					}
					
					saveMarketOrderItem();
					loadMetadataParent(name, content);
				}
			}
			
			
			/**
			 *  called by super class to handle the start 
			 *  of sub-tags and related processing
			 */
			public void handleNodeTop(String name, Attributes data)
			{
				// editor indent hint (none is default)
				int theTabs = 5;
	
				if (name.equals(XTagMarketOrderPrintList))
				{
					loadProductsList(data);
				}
				else if (name.equals(XTagMarketOrderPrintItem))
				{
					loadPrintItem(data);
					theTabs = 6;
				}
				else if (name.equals(XTagMarketOrderBillInfo))
				{
					loadBillToInfo(data);
				}
				else if (name.equals(XTagMarketOrderShipInfo))
				{
					loadShipToInfo(data);
				}
				else if (name.equals(XTagMarketOrderServiceItem))
				{
					loadServiceItem(data);
					theTabs = 0;
				}
				else if (name.equals(XTagMarketOrderPackageItems))
				{
					// This only avoids re-creating a list that prints has already set up.
					if(marketOrderData.mOrderProductList == null)
					{
						loadProductsList(data);
					}
				}
				else if (name.equals(XTagMarketOrderPackageItem))
				{
					loadPackage(data);
					theTabs = 6;
				}
				else if (name.equals(XTagMarketOrderPackagePrint))
				{
					loadPackagePrint(data);
					theTabs = 7;
				}
				
				try
				{
					/* Root and service elements get no CR */
					if (!name.equals(XTagMarketOrderItem) && !name.equals(XTagMarketOrderServiceItem))
					{
						marketOrderData.saxOut.nl();
					}
					marketOrderData.saxOut.startElement(name, data, theTabs);
				} catch (SAXException se)
				{
					se.printStackTrace();
				}
				setParserPassCode();
			}
			
			/**
			 * Initializes the local store of prints
			 * @param atts
			 */
			private void loadProductsList(Attributes atts)
			{
				// The list is created once, by whichever of prints or packages opens first. The
				// product counters are reset only at that point.
				if(marketOrderData.mOrderProductList == null)
				{
					marketOrderData.mOrderProductList = new HashMap();
					marketOrderData.mNumberStandardProducts = 0;
					marketOrderData.mNumberCustomProducts = 0;
				}
			}
			
			/**
			 * Activate init of a new package and set the referenced package so the packageprint data can be populated into the package
			 * @param atts
			 */
			private void loadPackage(Attributes atts)
			{
				marketOrderData.storefrontOrderPackage = new StorefrontOrderPackage(marketOrderData.marketOrder.mCatalogManager, 
																					marketOrderData.marketOrder.getStudioProject(), 
																					marketOrderData.marketOrder.mSystemEvent.getIden());
				marketOrderData.storefrontOrderPackage.setName(attributeValue(atts, XTagMarketOrderPrintName, ""));
				marketOrderData.storefrontOrderPackage.setQuantity(attributeValue(atts, XTagMarketOrderPrintQtty, 0));
				marketOrderData.storefrontOrderPackage.setCost(attributeValue(atts, XTagMarketOrderPrintCost, 0.00));
				String pkgTypeString = attributeValue(atts, XTagMarketOrderPackageCategory, "");
				// Only these three package types are accepted. Anything else, including a missing
				// type, gets a marker attribute instead.
				if((pkgTypeString != null) && (!"".equals(pkgTypeString)) && (("singlepose".equals(pkgTypeString)) || ("multipose".equals(pkgTypeString)) || ("photoalbum".equals(pkgTypeString))))
			    { 
					marketOrderData.storefrontOrderPackage.addAttribute(pkgTypeString);
			    }
				else
				{
					marketOrderData.storefrontOrderPackage.addAttribute("ERROR___UNKNOWN_PACKAGE_TYPE");
				}
				
				//Add our new package to the list
				addProductToLocalProductList(marketOrderData.storefrontOrderPackage);
			}
			
			/**
			 * Create a new printItem for the package and add to the package
			 * @param atts
			 */
			private void loadPackagePrint(Attributes atts)
			{
				marketOrderData.storefrontOrderPrint = new StorefrontOrderPrint(marketOrderData.marketOrder.mCatalogManager, 
																				marketOrderData.marketOrder.getStudioProject(), 
																				marketOrderData.marketOrder.mSystemEvent.getIden());
				marketOrderData.storefrontOrderPrint.addAttribute("prodattr-is-package-print");
				marketOrderData.storefrontOrderPrint.setName(attributeValue(atts, XTagMarketOrderPrintName, ""));
				((StorefrontOrderPrint) marketOrderData.storefrontOrderPrint).setSize(attributeValue(atts, XTagMarketOrderPrintSize, ""));
				marketOrderData.storefrontOrderPrint.setQuantity(attributeValue(atts, XTagMarketOrderPrintQtty, 0));
				marketOrderData.storefrontOrderPrint.setCost(attributeValue(atts, XTagMarketOrderPrintCost, 0.00));
				
				((StorefrontOrderPrint) marketOrderData.storefrontOrderPrint).setUserCroppedAction(attributeValue(atts, XTagMarketOrderUserCrop, 0));
				((StorefrontOrderPrint) marketOrderData.storefrontOrderPrint).setWebCropTokenString(attributeValue(atts, XTagMarketOrderCropData, ""));
				
				int printType = attributeValue(atts, XTagMarketOrderPrintType, 0);
				// Only the value 1 marks a package print as custom here. Any other value, such as
				// 2, counts as standard, while loadPrintItem treats every non-zero value as
				// custom.
				if (printType == 1)
				{/* This print is not one of the standard products */
					marketOrderData.storefrontOrderPrint.addAttribute("prodattr-photographer-defined-product-present");
					marketOrderData.mNumberCustomProducts++;
				}
				else
				{
					marketOrderData.mNumberStandardProducts++;
				}
				
				/* Add the printitem to the package */
				((StorefrontOrderPackage) marketOrderData.storefrontOrderPackage).addPackagePrint((StorefrontOrderPrint) marketOrderData.storefrontOrderPrint);
			}
			
			/**
			 * Create a new printItem and add to the local list of prints
			 * @param atts
			 */
			private void loadPrintItem(Attributes atts)
			{
				marketOrderData.storefrontOrderPrint = new StorefrontOrderPrint(marketOrderData.marketOrder.mCatalogManager, 
																				marketOrderData.marketOrder.getStudioProject(), 
																				marketOrderData.marketOrder.mSystemEvent.getIden());
				marketOrderData.storefrontOrderPrint.setName(attributeValue(atts, XTagMarketOrderPrintName, ""));
				((StorefrontOrderPrint) marketOrderData.storefrontOrderPrint).setSize(attributeValue(atts, XTagMarketOrderPrintSize, ""));
				marketOrderData.storefrontOrderPrint.setQuantity(attributeValue(atts, XTagMarketOrderPrintQtty, 0));
				marketOrderData.storefrontOrderPrint.setCost(attributeValue(atts, XTagMarketOrderPrintCost, 0.00));
				
				((StorefrontOrderPrint) marketOrderData.storefrontOrderPrint).setUserCroppedAction(attributeValue(atts, XTagMarketOrderUserCrop, 0));
				((StorefrontOrderPrint) marketOrderData.storefrontOrderPrint).setWebCropTokenString(attributeValue(atts, XTagMarketOrderCropData, ""));
				
				int printType = attributeValue(atts, XTagMarketOrderPrintType, 0);
				// Any non-zero custom_size counts as custom. Loose prints and package prints both
				// feed the same two counters.
				if (printType != 0)
				{/* This print is not one of the standard products */
					marketOrderData.storefrontOrderPrint.addAttribute("prodattr-photographer-defined-product-present");
					marketOrderData.mNumberCustomProducts++;
				}
				else
				{/* Product is Standard (non-custom) */
					marketOrderData.mNumberStandardProducts++;
				}
				
				addProductToLocalProductList(marketOrderData.storefrontOrderPrint);
			}
			
			/**
			 * Create a new serviceItem and add to the storefrontOrderPrint
			 * @param atts
			 */
			private void loadServiceItem(Attributes atts)
			{
				// A service attaches to the most recent print or packageprint still open. Once
				// that element has ended, the reference is null and the service is dropped.
				if(marketOrderData.storefrontOrderPrint != null)
				{/* Only add to the service list if print is active. */
					String serviceCode = attributeValue(atts, XTagMarketOrderServiceCode, "");
					String serviceDescription = attributeValue(atts, XTagMarketOrderServiceDescription, "");
					
					StorefrontOrderProduct.StorefrontService sfService = marketOrderData.storefrontOrderPrint.new StorefrontService();
					
					sfService.setServiceCode(serviceCode);
					sfService.setServiceDescription(serviceDescription);
					
					marketOrderData.storefrontOrderPrint.addService(sfService);
				}
			}
			
			/**
			 * Logic to handle the adding of printitems or packages to the mOrderProductList
			 * When products are added, they get "packaged" as a set for easy retrieval
			 * For example...if multiple storefrontOrderPrint objects are added, they 
			 * are added as a HashSet to the mOrderProductList HashMap
			 */
			private void addProductToLocalProductList(StorefrontOrderProduct storefrontOrderProduct)
			{
				// Products are keyed by name, and all products with the same name share one
				// HashSet. The map must already exist, so a prints or packages element has to open
				// before any print or package.
				if(marketOrderData.mOrderProductList.containsKey(storefrontOrderProduct.getName()))
				{
					// Multiple Prints with same Name.
					
					Set orderPrintsSet = (Set) marketOrderData.mOrderProductList.get(storefrontOrderProduct.getName());
					orderPrintsSet.add(storefrontOrderProduct);
				}
				else
				{
					//New Print Product Name. So add it to the Map
					
					Set orderPrintsSet = new HashSet();
					orderPrintsSet.add(storefrontOrderProduct);
					marketOrderData.mOrderProductList.put(storefrontOrderProduct.getName(), orderPrintsSet);
				}
			}
			
			/**
			 * Construct the sub container and store in the order
			 * @param atts
			 */
			private void loadBillToInfo(Attributes atts)
			{	
				// A fresh container replaces any earlier one. Missing attributes become empty
				// strings.
				marketOrderData.marketOrder.mBillToInfo = marketOrderData.marketOrder.new BillToInfo();

				marketOrderData.marketOrder.mBillToInfo.setFName(attributeValue(atts, XTagMarketOrderBillFName, ""));
				marketOrderData.marketOrder.mBillToInfo.setLName(attributeValue(atts, XTagMarketOrderBillLName, ""));
				marketOrderData.marketOrder.mBillToInfo.setAddress(attributeValue(atts, XTagMarketOrderBillAddress, ""));
				marketOrderData.marketOrder.mBillToInfo.setCity(attributeValue(atts, XTagMarketOrderBillCity, ""));
				marketOrderData.marketOrder.mBillToInfo.setState(attributeValue(atts, XTagMarketOrderBillState, ""));
				marketOrderData.marketOrder.mBillToInfo.setZCode(attributeValue(atts, XTagMarketOrderBillZip, ""));
				marketOrderData.marketOrder.mBillToInfo.setPhone(attributeValue(atts, XTagMarketOrderBillPhone, ""));
				marketOrderData.marketOrder.mBillToInfo.setCntry(attributeValue(atts, XTagMarketOrderBillCountry, ""));
				marketOrderData.marketOrder.mBillToInfo.setEmail(attributeValue(atts, XTagMarketOrderBillEMail, ""));
			}
	
			/**
			 * Construct the sub container and store in the order
			 * @param atts
			 */
			private void loadShipToInfo(Attributes atts)
			{
				// A fresh container replaces any earlier one. Missing attributes become empty
				// strings.
				marketOrderData.marketOrder.mShipToInfo = marketOrderData.marketOrder.new ShipToInfo();
				
				marketOrderData.marketOrder.mShipToInfo.setFName(attributeValue(atts, XTagMarketOrderShipFName, ""));
				marketOrderData.marketOrder.mShipToInfo.setLName(attributeValue(atts, XTagMarketOrderShipLName, ""));
				marketOrderData.marketOrder.mShipToInfo.setAddrs(attributeValue(atts, XTagMarketOrderShipAddress, ""));
				marketOrderData.marketOrder.mShipToInfo.setCity(attributeValue(atts, XTagMarketOrderShipCity, ""));
				marketOrderData.marketOrder.mShipToInfo.setState(attributeValue(atts, XTagMarketOrderShipState, ""));
				marketOrderData.marketOrder.mShipToInfo.setZip(attributeValue(atts, XTagMarketOrderShipZip, ""));
				marketOrderData.marketOrder.mShipToInfo.setCountry(attributeValue(atts, XTagMarketOrderShipCountry, ""));
			}
			
			/**
			 * Finish the parsed MarketOrder: set its import status and name
			 * and collect the image level error details
			 */
			private void saveMarketOrderItem()
			{
				if(hasPassCode())
				{
					marketOrderData.marketOrder.setPropertyStatus("Problem Importing Order into LP Digital Studio", false);
					
					// The name is "No. " plus the order iden, followed by any non-blank first and
					// last names. Iden 1042 with both names blank gives just "No. 1042".
					String orderName = new StringBuffer("No. ").append(marketOrderData.marketOrder.getOrderIden()).toString();
					// This needs the bill-info element to have been parsed; otherwise mBillToInfo
					// is still null.
					if((marketOrderData.marketOrder.mBillToInfo.fname != null) && (marketOrderData.marketOrder.mBillToInfo.fname.trim().length() > 0))
						orderName = new StringBuffer(orderName).append(" ").append(marketOrderData.marketOrder.mBillToInfo.fname).toString();
					if((marketOrderData.marketOrder.mBillToInfo.lname != null) && (marketOrderData.marketOrder.mBillToInfo.lname.trim().length() > 0))
						orderName = new StringBuffer(orderName).append(" ").append(marketOrderData.marketOrder.mBillToInfo.lname).toString();
					
					marketOrderData.marketOrder.setOrderName(orderName);
					
					// Product verification needs the project. Without one, the order is only
					// flagged "Project Not Found".
					if(marketOrderData.marketOrder.getStudioProject()  != null)
					{
						marketOrderData.marketOrder.storeImageLevelErrorDetails();
					}
					else
					{
						marketOrderData.marketOrder.setPropertyStatus("Project Not Found", true);
					}
				}
				else
				{
					marketOrderData.marketOrder.setPropertyStatus("Problem Importing Order into LP Digital Studio", true);
				}
			}
		}
		/**
		 * Creates and returns a new MarketOrderReader for
		 * custom parsing of Storefront Orders
		 *
		 * @param name Tag name of the parsed element
		 * @param atts Attributes of the parsed element
		 * @param parent Parent of this Reader
		 * @return New MarketOrderReader
		 */
		MetadataReader loadReader(String name, Attributes atts, MetadataReader parent ) 
		{
			return new MarketOrderReader(this, name, atts, parent);
		}
	}
	
	/**
	 * Verifies every product of the order and stores
	 * the resulting error and warning states of this order.
	 */
	private void storeImageLevelErrorDetails()
	{
		// With no product map or an empty one, the earlier messages are cleared and the method
		// returns early. The per-error flags below are left as they were.
		if(getProductList() == null || getProductList().size() == 0)
		{
			clearErrorMessages();
			clearWarningMessages();
			
			setPropertyStatus("No Products were Found for This Order", true);
			setStateToIdle();
			
			return;
		}
		
		// Having no standard products sends the order back to idle but does not stop verification,
		// so the detail flags are still filled in.
		if(getStandardProductCount() == 0)
		{
			setPropertyStatus("No Standard Products Ordered", true);
			setStateToIdle();
		}
		else 
		{
			setPropertyStatus("No Standard Products Ordered", false);
		}
		
		//Check Each Product Individually
		Object[] fullProductList = ((HashMap)getProductList()).values().toArray();
		for(int i=0, numProducts=fullProductList.length; i<numProducts; i++)
		{
			int numPrintsForThisProduct = ((HashSet) fullProductList[i]).toArray().length;
			
			for(int j=0; j<numPrintsForThisProduct; j++)
			{
				((StorefrontOrderProduct) ((HashSet) fullProductList[i]).toArray()[j]).verifyProduct(getStudioProject(), getOrderErrorDetails());
			}
		}
		
		//Missing high res images
		if(getOrderErrorDetails().containsKey("Missing High Resolution Images"))
		{
			ArrayList images = (ArrayList) getOrderErrorDetails().get("Missing High Resolution Images");
			if( (images != null) && (images.size() > 0) )
				setPropertyStatus("Missing High Resolution Images", true);
			else
				setPropertyStatus("Missing High Resolution Images", false);
		}
		else
			setPropertyStatus("Missing High Resolution Images", false);
		
		//Original image size changed
		if(getOrderErrorDetails().containsKey("Original Image Size has Changed"))
		{
			ArrayList images = (ArrayList) getOrderErrorDetails().get("Original Image Size has Changed");
			if( (images != null) && (images.size() > 0) )
				setPropertyStatus("Original Image Size has Changed", true);
			else
				setPropertyStatus("Original Image Size has Changed", false);
		}
		else
			setPropertyStatus("Original Image Size has Changed", false);
		
		//Missing project images
		if(getOrderErrorDetails().containsKey("Missing Project Images"))
		{
			ArrayList images = (ArrayList) getOrderErrorDetails().get("Missing Project Images");
			if( (images != null) && (images.size() > 0) )
				setPropertyStatus("Missing Project Images", true);
			else
				setPropertyStatus("Missing Project Images", false);
		}
		else
			setPropertyStatus("Missing Project Images", false);
		
		//Missing catalog products
		if(getOrderErrorDetails().containsKey("Your Lab's Catalog is Missing Required Products"))
		{
			ArrayList images = (ArrayList) getOrderErrorDetails().get("Your Lab's Catalog is Missing Required Products");
			if( (images != null) && (images.size() > 0) )
				setPropertyStatus("Your Lab's Catalog is Missing Required Products", true);
			else
				setPropertyStatus("Your Lab's Catalog is Missing Required Products", false);
		}
		else
			setPropertyStatus("Your Lab's Catalog is Missing Required Products", false);
		
		//Contains Custom Product
		if(getOrderErrorDetails().containsKey("Custom Product(s) in Order"))
		{
			ArrayList images = (ArrayList) getOrderErrorDetails().get("Custom Product(s) in Order");
			if( (images != null) && (images.size() > 0) )
				setPropertyStatus("Custom Product(s) in Order", true);
			else
				setPropertyStatus("Custom Product(s) in Order", false);
		}
		else
			setPropertyStatus("Custom Product(s) in Order", false);
		
		//Contains Custom Service
		if(getOrderErrorDetails().containsKey("Custom Service(s) in Order"))
		{
			ArrayList images = (ArrayList) getOrderErrorDetails().get("Custom Service(s) in Order");
			if( (images != null) && (images.size() > 0) )
				setPropertyStatus("Custom Service(s) in Order", true);
			else
				setPropertyStatus("Custom Service(s) in Order", false);
		}
		else
			setPropertyStatus("Custom Service(s) in Order", false);
	}
	
	/** 
	 * PRIVATE Setter for mMarketOrderXml class member
	 * @param str formatted Marketorder to be stored
	 */
	private void setMarketOrderXmlString(String str)
	{
		mMarketOrderXmlString = str;
	}
	
	/**
	 * Returns the XML string of the original parsed Order
	 * @return String representing Market Order Xml Data
	 */
	public String getMarketOrderXmlString()
	{
		return this.mMarketOrderXmlString;
	}
	/** 
	 * Handler method for accessing Errors and Warnings in Map Format
	 */
	public Map getSpecificErrorAndWarningMessages()
	{
		return getOrderErrorDetails();
	}
	
	/**
	 * Returns reference to the controlling OrderManageTool object.
	 * @return
	 */
	public OrderManageTool getOrderManageTool()
	{
		return this.mOrderManageTool;
	}
	
	/**
	 * Internal class to store BillToInfo for easy
	 * repeated access
	 *
	 */
	public class BillToInfo
	{
		private String fname = "";
		private String lname = "";
		private String address = "";
		private String city = "";
		private String state = "";
		private String zip = "";
		private String phone = "";
		private String country = "";
		private String email = "";
		
		/** 
		 * Setters 
		 * Package-private to prevent overwriting 
		 * of once-set Order fields. This
		 * allows access within containing 
		 * classes just in-case this class
		 * ever needed to overwrite its 
		 * contained data.
		 */
		void setFName (String name)
		{
			this.fname = name;
		}
		
		void setLName (String name)
		{
			this.lname = name;
		}
		
		void setAddress (String address)
		{
			this.address = address;
		}
		
		void setCity (String city)
		{
			this.city = city;
		}
		
		void setState (String state)
		{
			this.state = state;
		}
		
		void setZCode (String zip)
		{
			this.zip = zip;
		}
		
		void setPhone (String phone)
		{
			this.phone = phone;
		}
		
		void setCntry (String country)
		{
			this.country = country;
		}
		
		void setEmail (String email)
		{
			this.email = email;
		}
		
		/** 
		 * Getters 
		 * Access is 
		 * public as a matter of convenience
		 */
		public String getName ()
		{
			// The result is fname, a space, then lname. A blank fname still leaves the leading
			// space, e.g. "" and "Lee" give " Lee".
			return new StringBuffer(String.valueOf(fname)).append(" ").append(lname).toString();
		}
		public String getFName ()
		{
			return this.fname;
		}
		
		public String getLName ()
		{
			return this.lname;
		}
		
		public String getAddress ()
		{
			return this.address;
		}
		
		public String getCity ()
		{
			return this.city;
		}
		
		public String getState ()
		{
			return this.state;
		}
		
		public String getZip ()
		{
			return this.zip;
		}
		
		public String getPhone ()
		{
			return this.phone;
		}
		
		public String getCountry ()
		{
			return this.country;
		}
		
		public String getEmail ()
		{
			return this.email;
		}
	}
	
	/** 
	 * Container object for the Order's ShipTo information.
	 * This class allows for safe data storage and full control
	 * to clients of the class MarketOrder
	 *
	 */
	public class ShipToInfo
	{
		private String fname = "";
		private String lname = "";
		private String address = "";
		private String city = "";
		private String state = "";
		private String zip = "";
		private String country = "";
		
		/** 
		 * Setters 
		 * Package-private to prevent overwriting 
		 * of once-set Order fields. This
		 * allows access within containing 
		 *  classes just in-case this class
		 *  ever needed to overwrite its 
		 * contained data.
		 */
		void setFName (String name)
		{
			this.fname = name;
		}
		
		void setLName (String name)
		{
			this.lname = name;
		}
		
		void setAddrs (String address)
		{
			this.address = address;
		}
		
		void setCity (String city)
		{
			this.city = city;
		}
		
		void setState (String state)
		{
			this.state = state;
		}
		
		void setZip (String zip)
		{
			this.zip = zip;
		}
		
		void setCountry (String country)
		{
			this.country = country;
		}
		
		
		/** 
		 * Getters 
		 * Public access is intentional
		 */ 
		public final String getFName ()
		{
			return this.fname;
		}
		
		public final String getLName ()
		{
			return this.lname;
		}
		
		public String getName()
		{
			// This joins the names the same way as BillToInfo.getName(), including the leading
			// space when fname is blank.
			return new StringBuffer(String.valueOf(fname)).append(" ").append(lname).toString();
		}
		
		public String getAddress ()
		{
			return this.address;
		}
		
		public String getCity ()
		{
			return this.city;
		}
		
		public String getState ()
		{
			return this.state;
		}
		
		public String getZip ()
		{
			return this.zip;
		}
		
		public String getCountry ()
		{
			return this.country;
		}
	}
	
	/**
	 * Parses the market order item, opens its project
	 * and records the resulting import status.
	 */
	void loadMarketOrderItem(String name, Attributes atts, MetadataReader parent) throws DigitalException
	{
		try {
			// This runs only from IDLE. It moves to INITIALIZING and stays there on success, so a
			// second call on the same order does nothing.
			if(this.getProcessingState() == MarketOrder.CUR_ORDER_STATE_IDLE)
			{
				setStateToProcessing(CUR_ORDER_STATE_INITIALIZING);
				
				//Load the Structure
				MetadataReader reader = mMarketOrderMetadata.loadReader(name, atts, parent);			
				
				// This must run after the reader is built, because building the reader sets the
				// project iden from the root attributes.
				StudioProject sProject = (StudioProject) this.mCatalogManager.getProjectManager().openProject(getProjectIden());
				if(sProject != null)
					this.setSystemProject(sProject);
				
				//Storing Basic Data In Case of Failure
				//Test if Project is Available
				if(getStudioProject() != null && verifyProjectPathExists())
				{
					setPropertyStatus("Project Not Found", false);
					
					this.loadImageProjectHardReference();
				}
				else
					setPropertyStatus("Project Not Found", true);
				
				//Check to see whether all important data points are loaded, else abort
				if(!reader.hasPassCode())
				{
					setPropertyStatus("Problem Importing Order into LP Digital Studio", true);
					setStateToIdle();
				}
				else
				{
					setPropertyStatus("Problem Importing Order into LP Digital Studio", false);
					setOrderInitialized(true);
				}
			}  /* STATE: Can only be executed once per MarketOrder */
		} catch (Exception e)
		{
			// Every failure while reading the root or opening the project ends here, including a
			// missing or unparsable subtotal, tax or shipping attribute. Only this message reaches
			// the caller, not the original exception.
			throw new DigitalException("Forcefully Exiting Storefront Order Automation via OMSemaphore...");
		}
	}
	
	/**
	 * Maps each order to the project it keeps loaded,
	 * so a project is only dropped when no order uses it
	 */
	private static Map orderToProjectMap = new HashMap();
	
	
	public synchronized void loadImageProjectHardReference() throws Exception
	{
		// The image project is loaded only if it is not already loaded. The map entry is recorded
		// even when the project is null or the load failed.
		if(getStudioProject() != null && getStudioProject().imageProject() == null)
		{
			OrderManageTool orderManageTool = mOrderManageTool;
			if(getStudioProject().loadImageProject(orderManageTool.mOrderManageToolWindow))
				setPropertyStatus("Project Not Found", false);
			else 
				setPropertyStatus("Project Not Found", true);
			
		}
		
		/**
		 * Possible memory leak.
		 * Needs static safety
		 */
		orderToProjectMap.put(this, getStudioProject());
	}
	
	/**
	 * New MarketOrder Model for reloading MarketOrders
	 * This method is intended to import old data properly.
	 */
	public void verifyPastMarketOrder() throws DigitalException
	{
		// This re-checks a reloaded order from IDLE only. It does not load the image project; it
		// re-runs the product checks against the current project.
		if(currentOrderState == CUR_ORDER_STATE_IDLE)
		{
			setStateToProcessing(CUR_ORDER_STATE_INITIALIZING);

			if(getStudioProject() != null && verifyProjectPathExists())
			{
				setPropertyStatus("Project Not Found", false);
			}
			else
			{
				setPropertyStatus("Project Not Found", true);
			}

			storeImageLevelErrorDetails();
		}
		
	}
	
	/** 
	 * Accessor for the current processing state
	 * of this order
	 * @return integer representing processing state.
	 * Within MarketOrder, these values can range between 
	 * CUR_ORDER_STATE_IDLE, CUR_ORDER_STATE_INITIALIZING, 
	 * CUR_ORDER_STATE_IMPORTING, CUR_ORDER_STATE_AWAITING_UPLOAD
	 * and CUR_ORDER_STATE_UPLOADING.
	 * These class members represent MarketOrder intermediate
	 * states in its lifecycle from parsing to upload.
	 */
	public int getProcessingState()
	{
		return this.currentOrderState;
	}
	
	/** 
	 * Allows clients to set the State of
	 * this MarketOrder e.g. 
	 * IDLE, INITIALIZING, IMPORTING, AWAITING_UPLOAD, UPLOADING.
	 * @param value one of the CUR_ORDER_STATE_* constants
	 */
	public void setStateToProcessing(int value)
	{
		// The value is not validated. Listeners get ORDER_STATE with the old and new values on
		// every call, even when they are the same.
		int oldState = currentOrderState;
		currentOrderState = value;
		firePropertyChanged(ORDER_STATE, new Integer(oldState), new Integer(currentOrderState));
	}
	
	public void setStateToIdle()
	{
		setStateToProcessing(CUR_ORDER_STATE_IDLE);
	}
	
	/** 
	 * Convenience getter that returns
	 * the project as a StudioProject object
	 * instead of a SystemProject object
	 * @return The StudioProject loaded into this MarketOrder
	 */
	public StudioProject getStudioProject()
	{
		// mSystemProject must be a StudioProject or null. loadMarketOrderItem only ever sets a
		// StudioProject.
		return (StudioProject) mSystemProject;
	}
	
	/**
	 * Flag used to determine whether or not our Project
	 * exists
	 * @return True if projectPath Exists, False otherwise
	 */
	private boolean verifyProjectPathExists()
	{
		boolean retValue = false;
		
		// Callers must check that the project is non-null first. Both callers do.
		File proj = getStudioProject().projectPath();
		if(proj != null && proj.exists())
			retValue = true;
		
		return retValue;
	}
	/**
	 * Convenience accessor to retrieve 
	 * the StudioCatalog for a MarketOrder
	 * and its encapsulated StudioProject
	 * @return StudioCatalog containing A StudioProject
	 */
	public SystemCatalog getStudioCatalog()
	{
		if(getStudioProject() != null)
			return getStudioProject().studioCatalog();
		else
			return null;
	}
	
	/** 
	 * Returns the encapsulated LPDSOrder for this
	 * MarketOrder. The LPDSOrder is lazy-loaded
	 * through reloadLPDSOrder and may be null
	 * @return Order corresponding to MarketOrder Project
	 */
	public Order getLPDSOrder()
	{
		return this.mLPDSOrder;
	}
	
	/**
	 * Allows clients to set the LPDOrder in the
	 * MarketOrder. This method should only be called
	 * internally
	 * @param webOrder Order intended to represent this model
	 */
	public void setLPDSOrder(Order webOrder)
	{
		this.mLPDSOrder = webOrder;
	}
	
	/** 
	 * Loads the LPDSOrder from the order file
	 * using the image project of the nested StudioProject. 
	 * @return Returns true if the order loaded
	 * 		   Otherwise it returns false
	 */
	public boolean reloadLPDSOrder() throws DigitalException
	{
		boolean returnValue = false;
		
		try
		{
			// The order loads only while the import is marked done and the state is IMPORTING.
			// Otherwise false is returned and the state is left unchanged.
			if(getOrderImported() && getProcessingState() == CUR_ORDER_STATE_IMPORTING)
			{
				if(getStudioProject() != null && getStudioProject().imageProject() == null)
				{
					try
					{
						this.loadImageProjectHardReference();
					} catch (Exception e)
					{
						// A failed project load returns the order to idle before the error is
						// raised.
						setStateToIdle();
						throw new DigitalException("Open Project Haulted. Forcefully Exiting Storefront Order Automation...");
					}
				}
				
				if(getStudioProject() != null && getStudioProject().imageProject() != null)
				{
					String strLoc = null;
					File orderFile = null;

					strLoc = this.getOrderFileLocation();
					if((getOrderFileLocation() != null) && (!"".equals(getOrderFileLocation())))
					{
						// The stored location is URL-encoded. For example, "%20" decodes to a
						// space before the file is opened.
						strLoc = URLDecoder.decode(strLoc, "UTF-8");
						orderFile = new File(strLoc);
						if(orderFile != null && orderFile.exists())
						{
							Order order = new Order(orderFile, getStudioProject().imageProject());
							if(order != null)
							{
								returnValue = true;
								this.setLPDSOrder(order);
							}
						} /* POSSIBLE PROBLEM: !orderfile.exists? */
					} /* POSSIBLE PROBLEM: no orderFileLocation */
				} /* POSSIBLE PROBLEM: getImageProject() is null */
			}
		}
		catch (UnsupportedEncodingException uee)
		{
			uee.printStackTrace();
			setStateToIdle();
			returnValue = false;
		} 
		catch (DigitalException de)
		{
			throw de;
		}
		catch (Exception e)
		{
			// Any other failure also returns the order to idle and reports false.
			e.printStackTrace();
			setStateToIdle();
			returnValue = false;
		}
		
		return returnValue;
	}
	
	/**
	 * Convenience accessor to retrieve the 
	 * home of the event corresponding to this 
	 * MarketOrder
	 * @return Home of Event String
	 */
	public String getEventHome()
	{
		// This returns null only if no event exists, but construct() always creates one.
		String retString = (mSystemEvent!=null) ? mSystemEvent.getHome() : null;
		return retString;
	}
	
	/**
	 * Returns the name of the Event corresponding to
	 * this MarketOrder
	 * @return Name of the Event
	 */
	public String getEventName()
	{
		String retString = (mSystemEvent!=null) ? mSystemEvent.getName() : null;
		return retString;
	}
	
	
	/**
	 * Convenience accessor. Returns the total of the order prices,
	 * excluding shipping and sales tax
	 * @return Wrappered <code>double</code> data type of order value, excluding shipping/tax
	 */
	public Double getOrderSubTotal()
	{
		return new Double(this.mOrderSubTotal);
	}
	
	/**
	 * Returns the total of the order's tax
	 * @return Wrappered <code>double</code> data type of tax on order value 
	 */
	public Double getOrderSalesTax()
	{
		return new Double(this.mOrderSalesTax);
	}
	
	/**
	 * Returns the total of the order's shipping
	 * @return Wrappered <code>double</code> data type of shipping on order value 
	 */
	public Double getOrderShipping()
	{
		return new Double(this.mOrderShipping);
	}
	
	/**
	 * Returns the total cost of the order.
	 * @return Wrapped double representing order cost
	 */
	public Double getOrderTotalDue()
	{
		// The total is the plain double sum, e.g. 10.00 + 0.80 + 5.00 = 15.80, subject to
		// floating-point rounding.
		return new Double(this.mOrderSubTotal + 
								this.mOrderSalesTax + this.mOrderShipping);
	}
	
	/**
	 * Returns the Map containing the List of Current Order's Products
	 * This map groups products with the same name
	 * as sets of {@link StorefrontOrderProduct} objects.
	 
	 * @return Map containing this order's products 
	 */
	public Map getProductList()
	{
		return this.mMarketOrderMetadata.getOrderList();
	}
	
	/**
	 * Returns the count of the total Standard Products
	 * @return number int representing standard product count
	 */
	public int getStandardProductCount()
	{
		return mMarketOrderMetadata.getNumStandardProducts();
	}
	
	/**
	 * Returns the count of the total Custom Products
	 * @return number int representing custom product count
	 */
	public int getCustomProductCount()
	{
		return mMarketOrderMetadata.getNumCustomProducts();
	}
	
	/**
	 * Returns the Map containing the specific error and warning
	 * details found for this order's products.
	 * @return map of error/warning details
	 */
	public Map getOrderErrorDetails()
	{
		return this.mMarketOrderMetadata.getErrorDetailsList();
	}
	
	/**
	 * Clears the stored error and warning details
	 */
	public void reloadErrorDetailsList()
	{
		this.mMarketOrderMetadata.reloadErrorDetailsList();
	}
	
	/**
	 * Returns the Lab for this current Order
	 * @return
	 */
	public LabPrintLab getMarketOrderLab()
	{
		// The project must be loaded. The lab is looked up by the project's catalog iden, not by
		// mCatalogIden.
		return LabManager.getInstance().getLabInfo(getStudioProject().getCatalogIden());
	}
	

	/**
	 * Returns a reference to this Order's
	 * BillToInfo Information
	 * @return
	 */
	public BillToInfo getBillToInfo()
	{
		return this.mBillToInfo;
	}
	
	/**
	 * Returns a reference to this Order's
	 * ShipToInfo information
	 * @return
	 */
	public ShipToInfo getShipToInfo()
	{
		return this.mShipToInfo;
	}
	
	/**
	 * Accessor to set the referenced Project
	 * for this MarketOrder
	 * @param projectIden
	 */
	public void setProjectIden(String projectIden)
	{
		this.mProjectIden = projectIden;
	}
	
	/**
	 * Accessor to retrieve the identifier for
	 * this project
	 * @return Identifier for this project
	 */
	public String getProjectIden()
	{
		return this.mProjectIden;
	}
	
	/**
	 * Accessor to set the referenced Catalog
	 * for this MarketOrder
	 * @param CatalogIden
	 */
	public void setCatalogIden(String CatalogIden)
	{
		this.mCatalogIden = CatalogIden;
	}
	
	/**
	 * Accessor to retrieve the identifier for
	 * this catalog
	 * @return Identifier for this catalog
	 */
	public String getCatalogIden()
	{
		return this.mCatalogIden;
	}
	
	/**
	 * Convenience method
	 * encapsulates call to getImageDataByName of current project.
	 * @param imageName
	 * @return
	 */
	public ImageData getImageData(String imageName)
	{
		ImageData result = null;
		
		result = getStudioProject().getImageDataByName(imageName);
		
		return result;
	}
	
	/**
	 * Overriding java.lang.Object equals()
	 */
	public boolean equals(Object obj)
	{
		boolean retValue = false;
		if((obj != null) && (obj instanceof MarketOrder))
		{
			// Two orders are equal only when both have the same non-empty order iden. An order
			// whose iden is null or empty does not even equal itself.
			if(getOrderIden() != null && !"".equals(getOrderIden()))
			{
				String thisOrderIden = getOrderIden();
				if((((MarketOrder) obj).getOrderIden() != null) && (!"".equals(((MarketOrder) obj).getOrderIden())))
				{
					String otherOrderIden = ((MarketOrder) obj).getOrderIden();
					if(thisOrderIden.equals(otherOrderIden))
					{
						retValue = true;
					}
				}
			}
		}
		return retValue;
	}
	
	public String toString()
	{
		// This returns null until an order iden has been set.
		return this.getOrderIden();
	}

	/**
	 * Clears the memory held by this order and drops
	 * its project when no other order uses it
	 */
	public synchronized void destroy()
	{
		System.err.println(new StringBuffer("######### DESTROYING MARKETORDER ").append(getOrderIden()).append("#############").toString());
		
		//Clear Order List
		if(getProductList() != null)
		{
			Map orders = getProductList();
			orders.clear();
			orders = null;
		}	
		
		//Clear Market Order Xml
		this.mMarketOrderXmlString = null;
		
		//Clear Marketorders metadata
		this.mMarketOrderMetadata.saxOut = null;
		// After this, every accessor that goes through the metadata throws, so destroy() must be
		// the last call on an order. A second call fails on getProductList().
		this.mMarketOrderMetadata = null;
		
		// The entry for this order is removed first, so that its own reference does not keep the
		// project alive in the check below.
		orderToProjectMap.remove(this);
		
		//Remove Project Hard Reference if possible
		if(getStudioProject() != null && !orderToProjectMap.containsValue(getStudioProject()))
			getStudioProject().dropProject();
	}
}
