package com.torberel.client;

import com.torberel.client.album.flush.CompositeUtils;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.registration.Registration;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.DisplayableService;
import com.torberel.utils.order.DisplayableServiceSize;
import com.torberel.utils.order.ImageOrderProducts;
import com.torberel.utils.order.OrderData;
import com.torberel.utils.order.Service;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One named, numbered order for a project. It maps each ImageData to its ImageOrder quantities and
 * holds image-level and print-level services, image notes and billing/shipping maps. It reads and
 * writes the order XML and builds the lab submission. As a Comparator it orders image names by
 * their ImageData names.
 */
public class Order implements Comparator{
	
	/**
	 * Mutating methods call this so the project can record the change; iProj must be non-null.
	 */
	private void notifyListeners() {
		//tell the project that this order has changed
		iProj.orderChanged(this);
	}
	//list of removed image orders
	private List removedOrderList = null;
	
	/**
	 * Creates an order with the given name
	 * @param strName
	 * @param iProj
	 */
	public Order(String strName, ImageProject iProj){
		// VERSION_NUMBER must parse as a double. removedOrderList stays null for orders not loaded
		// from a file.
		orderName = strName;
		dbOrderFileVersion = Double.parseDouble(ImageMain.VERSION_NUMBER);
		this.iProj = iProj;
		products = new ImageOrderProducts(this);
	}
	/**
	 * Creates an order with the given number and name
	 */
	public Order(int intOrderNumber, String strName, ImageProject iProj){
		this.intOrderNumber = intOrderNumber;
		orderName = strName;
		dbOrderFileVersion = Double.parseDouble(ImageMain.VERSION_NUMBER);
		this.iProj = iProj;
		products = new ImageOrderProducts(this);
	}
	
	/**
	 * iProj and products must be set before init, which uses both and saves the order back to its
	 * file.
	 */
	public Order(File file, ImageProject iProj) throws Exception{
		this.iProj = iProj;
		products = new ImageOrderProducts(this);
		
		init(XmlUtils.getDocument(file));
	}
	
	/**
	 * Rebuilds this order from an order document. Each image-size element resolves its ImageSize
	 * in this sequence: first by size-id; then, for packages, by the project's package; otherwise
	 * by width and height through the zero-precision name. An unresolvable package is skipped
	 * after a dialog. Any other unresolvable size is recorded in removedOrderList. Quantities are
	 * added without notifying listeners, but print-level services loaded here do notify.
	 */
	protected void init(Document doc) throws Exception{
		removedOrderList = new ArrayList();
		orderName = XmlUtils.getNodeValue(doc, NAME);
		orderName = orderName == null ? "" : orderName;
		String strOrderNumber = XmlUtils.getNodeValue(doc, ORDER_NUMBER);
		// A missing or empty order number becomes 0. Any other non-numeric text throws.
		intOrderNumber = (strOrderNumber == null || "".equals(strOrderNumber)) ? 
								0 : Integer.parseInt(strOrderNumber);
		String str = XmlUtils.getNodeValue(doc, ORDER_VERSION_NUMBER);
		// Without a version tag the field keeps its initializer value of 2.0.
		if (str != null) {
			dbOrderFileVersion = Double.parseDouble(str);
		}
		String paper = XmlUtils.getNodeValue(doc, XML_MASTER_PAPER_TYPE_ID);
		// An empty master paper type leaves the field null. This matches toXml, which writes an
		// empty value for null.
		if (paper != null && !"".equals(paper)) {
			this.orderMasterPaperType = paper;
		}

		//get billing shipping information if any
		openBillingShippingInfo(doc);
		//check if this order has bw and sepia orders
		String bwID = iProj.getLab().getBlackAndWhiteID();
		String sepID = iProj.getLab().getSepiaID();
		// Black-and-white and sepia flags are only applied when the lab defines both IDs.
		boolean checkBW = (bwID != null && sepID != null);
		//check if this lab keeps print-level services
		boolean printLevelServices = iProj.getLab().getAllowPrintLevelServices();
		
		NodeList nList = doc.getElementsByTagName(IMAGE_INFO_TAG);
		//go through every image in the order
		for (int ct = 0; ct < nList.getLength(); ct++){
			Node node = nList.item(ct);
			if(node instanceof Element){
				Element elem = (Element) node;
				String strName = XmlUtils.getNodeValue(elem, IMAGE_NAME_TAG);
				//check if there are image-level services to parse
				addLabImageServices(strName, elem);
				//check if there are image notes
				setImageNotes(strName, XmlUtils.getNodeValue(elem, XML_IMAGE_NOTES));
				NodeList sizeList = elem.getElementsByTagName(IMAGE_SIZE);
				//now go through all the image sizes for an image
				for(int cter = 0; cter < sizeList.getLength(); cter++){
					Element sizeElem = (Element)sizeList.item(cter);
					boolean removedPackage = false;
					
					String width = XmlUtils.getNodeValue(sizeElem, "width");
					String height = XmlUtils.getNodeValue(sizeElem, "height");
					String sizeid = XmlUtils.getNodeValue(sizeElem, "size-id");
					String description = XmlUtils.getNodeValue(sizeElem, "description");
					int productType = TYPE_IMAGE_SIZE;
					String prodStr = XmlUtils.getNodeValue(sizeElem, TYPE_OF_PRODUCT);
					if (prodStr != null) {
						productType = Integer.parseInt(prodStr);
					}
					
					//if the ID of the ImageSize is present try and get that image size
					ImageSize iSize = null;
					// When width and height are used for the lookup, they must parse as doubles,
					// or loading fails with a NumberFormatException.
					if (sizeid == null) {
						//no ID was included so search for the image size
						iSize = new ImageSize(Double.parseDouble(width),
										 Double.parseDouble(height));
						// This lookup may return null; the null case is handled below.
						iSize = iProj.getLab().getImageSizeFromZeroPrecisionName(iSize.getZeroPrecisionName());
					} else {
						//if we find the size id, great, this is what we should have
						iSize = iProj.getLab().getImageSize(sizeid);
						if (iSize == null) {
							//if it is null it is either a package or an outdated image size
							//if package we must find it
							if (productType == TYPE_PACKAGE) {
								//if we can't find the package, the size will be null
								Package p = iProj.getPackage(sizeid);
								if (p != null) {
									iSize = p;
								} else {
									//size is null, so skip this entire order
									removedPackage = true;
									// One modal dialog is shown per removed package entry, and
									// loading waits for each dialog.
									String msg = new StringBuffer("An order for package ").append(description)
									   .append(" has been removed\n")
									   .append("as a result of the package being deleted.").toString();
									JOptionPane.showMessageDialog(null, msg,
											"Order Removed", JOptionPane.INFORMATION_MESSAGE);
								}
							} else {
								//outdated image size, look it up by its dimensions
								iSize = new ImageSize(Double.parseDouble(width), Double.parseDouble(height));
								iSize = iProj.getLab().getImageSizeFromZeroPrecisionName(iSize.getZeroPrecisionName());
							}
						}
					}
					
					// Deleted packages are skipped here and are not added to removedOrderList;
					// only the dialog reports them.
					if (removedPackage) {
						continue;
					}
					
					// Composite placeholder entries are written with zero width, zero height and
					// quantity 0, and no lab size matches them. Mapping them back to
					// COMPOSITE_DUMMY_SIZE lets their services be restored even though no quantity
					// is added.
					if (iSize == null)
						if ("0.0".equals(width) && "0.0".equals(height))
							iSize = ImageSize.COMPOSITE_DUMMY_SIZE;
					
					ImageData iData = iProj.getImageData(strName);
					if (iSize != null){
						String qty = XmlUtils.getNodeValue(sizeElem, IMAGE_QTY);
						// A missing quantity counts as 0, and such entries add no quantity.
						qty = (qty == null || "".equals(qty)) ? "0" : qty;
												
						// getAttribute returns an empty string when the attribute is absent, and
						// new Long fails on that. Every image-size element therefore needs a
						// numeric crop-set-id.
						String cropid = sizeElem.getAttribute("crop-set-id");
						CropSet cSet = iData.getCropSet(new Long(cropid));
						int iqty = Integer.parseInt(qty);
						//only update the qty if it is in fact greater than 0
						if (iqty > 0 && cSet != null)
							updateQty(iData, cSet, iSize, iqty, false);
						//if print level services check for crop services
						if (printLevelServices && cSet != null) {
							addPrintLevelServices(strName, cropid, iSize.getID(iProj), sizeElem);
						} else if (cSet != null) {
							// Without print-level services, crop services go into the
							// image-services map under the key image name plus crop set ID.
							// getCropAndPrintLevelServices reads that same key back, so both
							// places must build it the same way.
							String strServices = XmlUtils.getNodeValue(sizeElem, LAB_CROP_SERVICES);
							if (strServices != null)
								mapLabImageServices.put(strName+cropid, strServices);
						}
						//assign bw and sepia flags afterward
						if (checkBW && cSet != null){
							String sers = XmlUtils.getNodeValue(sizeElem, LAB_CROP_SERVICES);
							// Black and white is tested first. A services string containing both
							// IDs only sets the black-and-white flag.
							if (sers != null && sers.indexOf(bwID) != -1) {
								cSet.setIsBlackAndWhite(true);
							} else if (sers != null && sers.indexOf(sepID) != -1) {
								cSet.setIsSepia(true);
							}
						}
						//check if there are any order-products for this size for this cropset
						if (cSet != null)
							products.openProducts(strName, sizeElem.getElementsByTagName("order-product"), cSet, iSize);
					} else {
						System.err.println(new StringBuffer("A print size that previously existed : \n")
												.append(width).append("x").append(height)
												.append(sizeid == null ? "" : (" lab id: "+sizeid)).append("\n")
												.append("is no longer available."));
						
						// Example entry: order "Order1" and image "IMG1" at 4.0 by 6.0 give
						// "Order1 - IMG1, 4.0 x 6.0".
						removedOrderList.add(new StringBuffer(String.valueOf(orderName))
							.append(" - ").append(iData.getName()).append(", ").append(width)
							.append(" x ").append(height).toString());
					}
				}
			}
		}
		//save the update order
		iProj.saveOrder(toXml(iProj), iProj.getOrderFile(getOrderNumber()));
	}
	
	//get a list of removed order objects
	public List getRemovedOrders() {
		return removedOrderList;
	}
	
	/**
	 * Private variables
	 */
	private ImageProject iProj = null;
	/**
	 * Order number when the name-only constructor is used.
	 */
	private int intOrderNumber = -1;
	/**
	 * Version used when a loaded file has no version tag.
	 */
	private double dbOrderFileVersion = 2.0;
	protected ArrayList listBillingShippingInfo = new ArrayList();
	private String orderMasterPaperType = null;
	
	public String getMasterPaperTypeID() {
		return this.orderMasterPaperType;
	}
	
	public void setMasterPaperTypeID(String id) {
		this.orderMasterPaperType = id;
	}
	
	private String orderName = null;
	
	/**
	 * toString method represents the order name
	 */
	public String toString(){
		return orderName == null ? "" : orderName;
	}
	
	public void setOrderNumber(int orderNumber){
		intOrderNumber = orderNumber;
	}
	
	public int getOrderNumber(){
		return intOrderNumber;
	}
	
	public double getOrderFileVersion(){
		return dbOrderFileVersion;
	}
	
	public String getName(){
		return orderName;
	}
	
	/*
	 * Store billing shipping information
	 */
	public void addBillingShippingInfo(HashMap mapShippingInfo){
		listBillingShippingInfo.add(mapShippingInfo);
	}
	
	/**
	 * Stores the given list itself, and the getter returns the live list.
	 */
	public void setBillingShippingInfo(ArrayList billingShippingInfo){
		listBillingShippingInfo = billingShippingInfo;
	}
	
	public ArrayList getBillingShippingInfo(){
		return listBillingShippingInfo;
	}
	
	/**The Hashtable orderTable maps an image to it's order details.
	 * *The ImageOrder class makes up the order details.
	 */
	protected Hashtable orderTable = new Hashtable();
	
	public ImageOrder getImageOrder(ImageData iData){
		return (ImageOrder)orderTable.get(iData);
	}
	
	public Hashtable getOrderTable(){
		return orderTable;
	}
	
	/**
	 * Totals only cover sizes in the lab's available list, and only sizes with a quantity above 0.
	 * With openPackages, a package is replaced by its sizes: a package holding 2 of a size and
	 * ordered 3 times contributes 6.
	 */
	public Hashtable getSizeTotals(boolean openPackages){
		Hashtable htOrderTotals = new Hashtable();
		ArrayList list = iProj.getLab().getAvailableSizeList();
		Iterator itr = list.iterator();
		while(itr.hasNext()){
			ImageSize iSize = (ImageSize) itr.next();
			int qty = 0;
			//tally up through all of the ImageOrders and find all of the 
			//order quantities for this given size.
			Iterator itr2 = orderTable.values().iterator();
			while(itr2.hasNext()){
				ImageOrder o = (ImageOrder)itr2.next();
				if(o != null){
					qty += o.getSizeTotal(iSize);
				}
			}
			//only sizes with orders are added to the totals
			if(qty > 0){
				if (openPackages && iSize instanceof Package) {
					HashMap sizes = ((Package) iSize).getImageSizes();
					Iterator sizeItr = sizes.keySet().iterator();
					while (sizeItr.hasNext()) {
						ImageSize nextSize = (ImageSize) sizeItr.next();
						Integer nextQuantity = (Integer)sizes.get(nextSize);
						if (htOrderTotals.containsKey(nextSize)) {
							// Adds to a total already recorded for that size by an earlier
							// package.
							nextQuantity = new Integer(nextQuantity.intValue()*qty +
									((Integer)htOrderTotals.get(nextSize)).intValue());
							htOrderTotals.put(nextSize, nextQuantity);
						} else {
							htOrderTotals.put(nextSize, new Integer(nextQuantity.intValue()*qty));
						}
					}
				} else {
					htOrderTotals.put(iSize, new Integer(qty));
				}
			}
		}
		return htOrderTotals;
	}
	
	public int getTotalNumOrderedPrints(){
		//get the grand total of prints ordered
		int qty = 0;
		Iterator itr = orderTable.values().iterator();
		while(itr.hasNext()){
			ImageOrder o = (ImageOrder)itr.next();
			if(o != null)
				qty += o.getOrdersTotal();
		}
		return qty;
	}
	
	public boolean cropSetHasOrders(ImageData iData, CropSet cSet){
		ImageOrder o = (ImageOrder) orderTable.get(iData);
		if(o != null && o.getCropTotal(cSet) > 0)
			return true;
		else
			return false;
	}
	
	public boolean imageSizeHasOrders(ImageSize iSize){
		Iterator itr = orderTable.values().iterator();
		while(itr.hasNext()){
			ImageOrder o = (ImageOrder)itr.next();
			if(o != null && o.getSizeTotal(iSize) > 0)
				return true;
		}
		return false;
	}
	
	public ArrayList getOrderedImagesList(){
		ArrayList list = new ArrayList();
		//get a list of all of the orders in this order file
		Iterator itr = orderTable.values().iterator();
		while(itr.hasNext()){
			ImageOrder o = (ImageOrder)itr.next();
			if(o != null && o.hasOrders()){
				list.add(o.getImageData());
			}
		}
		return list;
	}
	
	public void updateQty(ImageData iData, CropSet cropSet, ImageSize size, int qty){
		updateQty(iData, cropSet, size, qty, true);
	}
	/**
	 * Creates the ImageOrder even for a zero quantity. Listeners are told only when
	 * ImageOrder.updateQty reports a change.
	 */
	public void updateQty(ImageData iData, CropSet cropSet, ImageSize size, int qty, boolean bNotifyListeners){
		ImageOrder o = (ImageOrder)orderTable.get(iData);
		
		//just create the order anyway if it doesn't already exist
		//That way this update becomes autonomous to the creation of the image order
		if(o == null){
			o = new ImageOrder(iData);
			orderTable.put(iData, o);
		}
		if(o.updateQty(cropSet,size,qty)){
			if(bNotifyListeners)
				notifyListeners();
		}
	}
	
	/**
	 * Notifies only when the image had orders.
	 */
	public void removeImageOrders(ImageData iData){
		if(orderTable.remove(iData) != null)
			notifyListeners();
	}
	
	public int getImageSizeQty(ImageData iData, ImageSize size){
		ImageOrder o = (ImageOrder)orderTable.get(iData);
		if(o == null)
			return 0;
		else
			return o.getSizeTotal(size);
	}
	
	public int getQty(ImageData iData, CropSet cropSet, ImageSize size){
		ImageOrder o = (ImageOrder)orderTable.get(iData);
		if(o == null)
			return 0;
		else
			return o.getQty(cropSet, size);
	}
	
	public boolean hasOrders(ImageData iData){
		ImageOrder o = (ImageOrder)orderTable.get(iData);
		if(o == null)
			return false;
		else return o.hasOrders();
	}
	
	public int getCropOrderTotal(ImageData iData, CropSet cSet){
		ImageOrder o = (ImageOrder) orderTable.get(iData);
		if(o == null)
			return 0;
		else
			return o.getCropTotal(cSet);
	}
	//retrieves an array of image sizes ordered to a certain crop
	public ArrayList getCropsOrders(ImageData iData, CropSet c){
		ImageOrder o = (ImageOrder) orderTable.get(iData);
		if(o == null)
			return new ArrayList();
		else
			return o.getCropsOrders(c);
	}
	
	public boolean cropSetHasOrder(ImageData iData, CropSet cSet){
		if(getCropOrderTotal(iData, cSet) > 0)
			return true;
		else 
			return false;
	}
	
	/**It is important to note that this does not return the number 
	 * of images ultimately printed. These are just the number of images with orders.
	 * The ultimate total depends on image sizes and quantities.
	 */
	public int getNumImagesInOrder(){
		int numPrints = 0;
		
		Iterator itr = orderTable.values().iterator();
		while(itr.hasNext()){
			ImageOrder o = (ImageOrder)itr.next();
			if(o != null && o.hasOrders())
				numPrints++;
		}
		
		return numPrints;
	}
	
	public void saveOrderManually(){
		notifyListeners();
	}

	/**
	 * Remove all orders against this image and cropset
	 * @param iData
	 * @param cSet
	 */
	public boolean removeCropsOrders(ImageData iData, CropSet cSet) {
		ImageOrder o = (ImageOrder) orderTable.get(iData);
		if (o == null) {
			return false;
		} else {
			if (o.removeCropsOrders(cSet)) {
				notifyListeners();
				return true;
			}
		}
		return false;
	}
	private ImageOrderProducts products = null;
	/**
	 * map of image-level services currently selected for each image
	 */
	private Map mapLabImageServices = new HashMap();
	/**
	 * map of print-level services keyed by image name; each value maps
	 * the crop set ID and the size ID to the selected services
	 */
	private Map mapLabPrintServices = new HashMap();
	//keep each image service note
	private HashMap mapImageServiceNotes = new HashMap();
	/**
	 * Static strings
	 */
	public static final String ORDER_FILE_NAME = "order.xml";
	public static final String WORK_ORDER_NAME = "WorkOrder.txt";
	
	//XML string constatnts
	public static final String IMAGE_INFO_TAG = "image-info";
	public static final String IMAGE_NAME_TAG = "name";
	public static final String IMAGE_SIZES = "image-sizes";
	public static final String IMAGE_SIZE = "image-size";
	public static final String CROP_SET_LIST = "crop-set-list";
	public static final String LAB_IMAGE_SERVICES = "lab-image-services";
	public static final String LAB_ORDER_SERVICES = "lab-order-services";
	public static final String NUMBER_OF_ORDER_FILES = "number-order-files";
	public static final String IN_ORDER_FILE_NUM = "in-order";
	public static final String ORDER_VERSION_NUMBER = "order-version";
	public static final String ORDER_TIME_STAMP = "order-time-stamp";
	
	/**
	 * Separator between service IDs in every services string. A service ID containing it would be
	 * split apart when parsed.
	 */
	public static final String LAB_SERVICES_TOKEN = "--";

	//version of the lab order file format
	public static final String LAB_ORDER_FILE_VERSION = "2.4";
	public static final String XML_LAB_ORDER_FILE_VERSION = "order-file-version";
 
	public static final String LAB_CROP_SERVICES = "lab-crop-services";
	
	public static final String IMAGE_QTY = "qty";

	public static final String IMAGE_EVENTS = "image-events";
	public static final String IMAGE_EVENT = "event";
	
	public static final String TYPE_OF_PRODUCT = "type-of-product";
	/**
	 * Value written to type-of-product; init tests for TYPE_PACKAGE.
	 */
	public static final int TYPE_IMAGE_SIZE = 0;
	public static final int TYPE_PACKAGE = 1;

	public static final String ORDER_TYPE_STANDARD = "standard";
	public static final String ORDER_TYPE_PROOFS = "proofs";
	public static final String ORDER_TYPE_STOREFRONT = "storefront";
	
	public static final String TORBEREL_ORDER = "lab-prints-order";
	public static final String ORDER_NUMBER = "order-number";
	private static final String NAME = "order-name";
	public static final String XML_TOTAL_NUM_IMAGES = "total-images";
	public static final String XML_SIZE_TOTALS = "size-totals";
	public static final String XML_SIZE_TOTAL = "total";
	public static final String XML_SIZE = "size";
	public static final String XML_QTY = "qty";
	public static final String XML_ACCOUNT_NUMBER = "account-number";
	public static final String XML_NOTES = "notes";
	public static final String XML_EMAIL = "email-address";
	public static final String XML_STUDIO_NAME = "studio-name";
	public static final String XML_STUDIO_CONTACT_NAME = "studio-contact-name";
	public static final String XML_ORDER_ID = "order-id";
	public static final String XML_PHONE_NUMBER = "phone-number";
	public static final String XML_PROJECT_NAME = "project-name";
	public static final String XML_PHOTOGRAPHER_ID = "uid";
	public static final String XML_TORBEREL_VERSION = "lp-version";
	public static final String XML_IMAGE_NOTES = "image-notes";
	public static final String XML_MASTER_PAPER_TYPE_ID = "master-paper-type-id";
	
	public static final String XML_IMAGE_PRODUCTS = "image-products";
	public static final String XML_IMAGE_SERVICE = "image-service";
	public static final String XML_CROP_SERVICE = "crop-service";
	
	public static final String XML_ORDER_LEVEL_ONLY = "order-level-only";
	
	public static final String XML_LOW_RES_ORDER = "working-with-low-res";
	
	public static final String XML_DROP_SHIP = "drop-ship";
	public static final String XML_DROP_SHIP_NAME = "drop-ship-name";
	public static final String XML_DROP_SHIP_ADDR_1 = "drop-ship-address-1";
	public static final String XML_DROP_SHIP_ADDR_2 = "drop-ship-address-2";
	public static final String XML_DROP_SHIP_CITY = "drop-ship-city";
	public static final String XML_DROP_SHIP_STATE = "drop-ship-state";
	public static final String XML_DROP_SHIP_ZIP = "drop-ship-zip";
	public static final String XML_DROP_SHIP_SERVICE = "drop-ship-service";
	public static final String XML_DROP_SHIP_FILE = "drop-ship-file";
	
	
	public static final String XML_ORDER_TYPE = "order-type";

	public static final String XML_COLOR_CORRECT_INSTRUCTIONS = "color-correct-instructions";
	
	public static final String XML_REMAKE_REASON = "remake-reason";
	public static final String XML_REMAKE_ORIGINAL_ORDER_NUMBER = "remake-original-order-number";
	
	public static final String XML_BILLING_NAME = "billing-name";
	public static final String XML_BILLING_ADDRESS_1 = "billing-address-line-1";
	public static final String XML_BILLING_ADDRESS_2 = "billing-address-line-2";
	public static final String XML_BILLING_CITY = "billing-city";
	public static final String XML_BILLING_STATE = "billing-state";
	public static final String XML_BILLING_POSTAL_CODE = "billing-postal-code";
	public static final String XML_BILLING_COUNTRY = "billing-country";
	public static final String XML_BILLING_PHONE = "billing-phone";
	public static final String XML_BILLING_CREDIT_CARD_NAME = "billing-credit-card-name";
	public static final String XML_BILLING_CREDIT_CARD_NUMBER = "billing-credit-card-number";
	public static final String XML_BILLING_CREDIT_CARD_EXPIRATION_MONTH = "billing-credit-card-expiration-month";
	public static final String XML_BILLING_CREDIT_CARD_EXPIRATION_YEAR = "billing-credit-card-expiration-year";
	public static final String XML_BILLING_CREDIT_CARD_CVV2 = "billing-credit-card-cvv2";
	
	public static final String SHIPPING_FIRST_NAME = "shipping-first-name";
	public static final String SHIPPING_LAST_NAME = "shipping-last-name";
	public static final String SHIPPING_ADDRESS_1 = "shipping-address-1";
	public static final String SHIPPING_ADDRESS_2 = "shipping-address-2";
	public static final String SHIPPING_CITY = "shipping-city";
	public static final String SHIPPING_STATE = "shipping-state";
	public static final String SHIPPING_ZIP = "shipping-zip";
	public static final String SHIPPING_PHONE = "shipping-phone";
	public static final String SHIPPING_EMAIL = "shipping-email";
	
	public static final String DROP_SHIPPING_INFO = "drop-shipping-info";
	public static final String DROP_SHIPPING_RECIPIENT = "drop-shipping-recipient";
	public static final String DROP_SHIPPING_TYPE = "drop-ship-type";
	public static final String DROP_SHIPPING_FIRST_NAME = "drop-ship-first-name";
	public static final String DROP_SHIPPING_LAST_NAME = "drop-ship-last-name";
	public static final String DROP_SHIPPING_ADDRESS_1 = "drop-ship-address-1";
	public static final String DROP_SHIPPING_ADDRESS_2 = "drop-ship-address-2";
	public static final String DROP_SHIPPING_CITY = "drop-ship-city";
	public static final String DROP_SHIPPING_STATE = "drop-ship-state";
	public static final String DROP_SHIPPING_ZIP = "drop-ship-zip";
	public static final String DROP_SHIPPING_PHONE = "drop-ship-phone";
	public static final String DROP_SHIPPING_EMAIL = "drop-ship-email";
	
	//image product wrappers
	public ImageOrderProducts getProducts() {
		return products;
	}
	
	//handle image level services
	private void addLabImageServices(String strImageName, Element elem) {
		String strServices = XmlUtils.getNodeValue(elem, LAB_IMAGE_SERVICES);
		//do not add missing services
		if (strServices != null) {
			mapLabImageServices.put(strImageName, strServices);
		}
	}
	
	//add a new set of print-level services for this image, crop set, and size from an order file element
	public void addPrintLevelServices(String strImageName, String cSetID, String zpSize, Element elem) {
		String strServices = XmlUtils.getNodeValue(elem, LAB_CROP_SERVICES);
		if (strServices == null)
			return;
		String str = new StringBuffer(String.valueOf(cSetID)).append(zpSize).toString();
		HashMap hm = (HashMap) mapLabPrintServices.get(strImageName);
		if (hm == null) {
			hm = new HashMap();
			mapLabPrintServices.put(strImageName, hm);
		} else {
			hm.remove(str);
		}
		hm.put(str, strServices);
		notifyListeners();
	}
	
	public void addLabImageServices(String strImageName, String strServices) {
		this.addLabImageServices(strImageName, strServices, true);
	}
	
	/**
	 * A null image name changes nothing. A null services string removes the image's entry, and any
	 * other value replaces it.
	 */
	public void addLabImageServices(String strImageName, String strServices, boolean notifyListeners) {
		if (strImageName != null) {
			mapLabImageServices.remove(strImageName);
			if (strServices != null) {
				mapLabImageServices.put(strImageName, strServices);
			}
			if (notifyListeners) {
				notifyListeners();
			}
		}
	}
	
	public void addPrintLevelServices(String strImageName, String cSetID, String zpSize, String strServices) {
		this.addPrintLevelServices(strImageName, cSetID, zpSize, strServices, true);
	}
	
	//add a new set of print-level services for this image, crop set, and size
	public void addPrintLevelServices(String strImageName, String cSetID, String zpSize, String strServices, boolean bSaveOrder) {
		String str = new StringBuffer(String.valueOf(cSetID)).append(zpSize).toString();
		HashMap hm = (HashMap) mapLabPrintServices.get(strImageName);
		if (hm == null) {
			hm = new HashMap();
			mapLabPrintServices.put(strImageName, hm);
		} else {
			hm.remove(str);
		}
		if (str != null && !"".equals(str)) {
			hm.put(str, strServices);
		}
		if (bSaveOrder)
			notifyListeners();
	}
	
	//remove a print-level service from this order, returns the removed string
	public String removePrintLevelServices(String strImageName, String cSetID, ImageSize iSize) {
		HashMap hm = (HashMap) mapLabPrintServices.get(strImageName);
		if (hm == null)
			return null;
		Object obj = hm.remove(new StringBuffer(String.valueOf(cSetID)).append(iSize.getID()).toString());
		if (obj != null) {
			notifyListeners();
		}
		return (String) obj;
	}
	
	public String removePrintLevelServices(String strImageName, String cSetID, String size, boolean save) {
		HashMap hm = (HashMap) mapLabPrintServices.get(strImageName);
		if (hm == null)
			return null;
		Object obj = hm.remove(new StringBuffer(String.valueOf(cSetID)).append(size).toString());
		if (obj != null) {
			if (save)
				notifyListeners();
		}
		return (String) obj;
	}
	
	//remove all print level services associated with one crop set
	public void removeCropSetsPrintLevelServices(String strImageName, String cSetID) {
		HashMap hm = (HashMap) mapLabPrintServices.get(strImageName);
		if (hm == null)
			return;
		//now remove each service associated with this cropset
		ArrayList list = new ArrayList();
		// A key matches when it contains cSetID anywhere, not only at its start.
		Iterator itr = hm.keySet().iterator();
		while (itr.hasNext()) {
			String str = (String) itr.next();
			if (str.indexOf(cSetID) != -1) {
				list.add(str);
			}
		}
		//now actually remove the strings to prevent concurrent mod exception
		itr = list.iterator();
		while (itr.hasNext()) {
			hm.remove(itr.next());
		}
		if (list.size() > 0)
			notifyListeners();
	}
	
	//gets all crop level services for this cropset and all of its sizes
	public String getAllCropSetsPrintLevelServices(String strImageName, String cSetID) {
		HashMap hm = (HashMap) mapLabPrintServices.get(strImageName);
		if (hm == null)
			hm = new HashMap();
		//create a services string for this order
		StringBuffer buff = new StringBuffer();
		int ct = 0;
		Iterator itr = hm.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry me = (Map.Entry) itr.next();
			if (me.getKey().toString().indexOf(cSetID) != -1) {
				if (ct != 0)
					buff.append(LAB_SERVICES_TOKEN);
				buff.append(me.getValue());
				ct += 1;
			}
		}
		return buff.toString();
	}
	
	//returns true if this cropset has any print level services
	public boolean cropSetHasPrintServices(String strImageName, String cSetID) {
		HashMap hm = (HashMap) mapLabPrintServices.get(strImageName);
		if (hm == null)
			return false;
		Iterator itr = hm.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			if (key.indexOf(cSetID) != -1) {
				return true;
			}
		}
		return false;
	}
	
	//returns one crop/size set of print-level services
	public String getPrintLevelServices(String strImageName, String cSetID, String zpSize) {
		String str = new StringBuffer(String.valueOf(cSetID)).append(zpSize).toString();
		HashMap hm = (HashMap) mapLabPrintServices.get(strImageName);
		if (hm == null)
			return null;
		return (String) hm.get(str);
	}
	
	//returns the entire map of print-level services
	public Map getPrintLevelServicesMap() {
		return this.mapLabPrintServices;
	}
	
	//joins the print-level services for this crop and size with the crop's image services
	public String getCropAndPrintLevelServices(String strImageName, String cSetID, String zpSize) {
		StringBuffer buff = new StringBuffer();
		if (zpSize != null && cSetID != null) {
			HashMap hm = (HashMap) mapLabPrintServices.get(strImageName);
			if (hm != null) {
				if (hm.containsKey(new StringBuffer(String.valueOf(cSetID)).append(zpSize).toString())) {
					String strSers = (String) hm.get(new StringBuffer(String.valueOf(cSetID)).append(zpSize).toString());
					if (strSers != null && !"".equals(strSers)) {
						buff.append(strSers);
					}
				}
			}
		}
		String imgSers = this.getLabImageService(new StringBuffer(String.valueOf(strImageName)).append(cSetID).toString());
		if (imgSers == null) {
			return buff.toString();
		} else {
			if (imgSers != null && !imgSers.equals("")) {
				if (!"".equals(buff.toString()))
					buff.append(Order.LAB_SERVICES_TOKEN);
				buff.append(imgSers);
			}
			return buff.toString();
		}
	}
	
	public void removeLabImageServices(String strName) {
		if (strName != null) {
			mapLabImageServices.remove(strName);
			notifyListeners();
		}
	}
	
	public boolean hasServices(String name) {
		return mapLabImageServices.containsKey(name);
	}
	
	public String getLabImageService(String strImageName) {
		return (String) mapLabImageServices.get(strImageName);
	}
	
	/**
	 * Maps each service ID to its Service, trying image services before order services. IDs the
	 * lab does not know map to null. Duplicate IDs collapse into one entry, and iteration order
	 * follows the HashMap.
	 */
	public Map parseLabImageServices(String strServices, LabPrintLab lab) {
		Map mapServices = new HashMap();
		if (strServices == null){
			return mapServices;
		}
		//all lab services are separated by the lab service token
		ArrayList list = SystemUtils.explodeString(strServices, LAB_SERVICES_TOKEN);
		//iterate through all token services loading them into a map object
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			String str = (String) itr.next();
			Service ser = lab.getLabImageService(str);
			if (ser == null) {
				ser = lab.getLabOrderService(str);
			}
			mapServices.put(str, ser);
		}
		return mapServices;
	}

	/**
	 * Same as parseLabImageServices, but order services take precedence. An empty string gives an
	 * empty map here.
	 */
	public Map parseLabOrderServices(String strServices, LabPrintLab lab) {
		Map mapServices = new HashMap();
		if (strServices == null || "".equals(strServices)){
			return mapServices;
		}
		//all lab services are separated by the lab service token
		ArrayList list = SystemUtils.explodeString(strServices, LAB_SERVICES_TOKEN);
		//iterate through all token services loading them into a map object
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			String str = (String) itr.next();
			Service ser = lab.getLabOrderService(str);
			if (ser == null) {
				ser = lab.getLabImageService(str);
			}
			mapServices.put(str, ser);
		}
		return mapServices;
	}
	
	/**
	 * Never returns null; an empty string means no notes, and the writers skip it.
	 */
	public String getImageNotes(String imageName) {
		String notes = (String) mapImageServiceNotes.get(imageName);
		return (notes == null) ? "" : notes;
	}
	
	/**
	 * Null removes the note, while an empty string is stored as given.
	 */
	public void setImageNotes(String imageName, String notes) {
		if (notes == null) {
			mapImageServiceNotes.remove(imageName);
			return;
		}
		mapImageServiceNotes.put(imageName, notes);
	}
	
	/**
	 * Removes from the print-level services every paper type other than the
	 * master paper type and every service excluded by the master paper type
	 */
	public void removeNonMasterPaperTypes() {
		if (orderMasterPaperType != null) {
			LabPrintLab lab = ImageMain.mainImageMain.getLab();
			//get paper service and get everything related to it
			Service service = lab.getLabOrderService(orderMasterPaperType);
			ArrayList list = new ArrayList();
			
			// Only non-paper exclusions are collected, because every other paper type is already
			// dropped by the isPaperType test below.
			Iterator itr = service.getExclusiveIdList().iterator();
			while (itr.hasNext()) {
				Service ser = lab.getLabOrderService((String) itr.next());
				if (!ser.isPaperType()) {
					list.add(ser);
				}
			}

			//remove all non-compatible order services
			Iterator itr1 = this.mapLabPrintServices.entrySet().iterator();
			while (itr1.hasNext()) {
				//first level is image name
				Map.Entry me1 = (Map.Entry) itr1.next();
				HashMap temp = new HashMap();
				Iterator itr2 = ((Map)me1.getValue()).entrySet().iterator();
				while (itr2.hasNext()) {
					Map.Entry me = (Map.Entry) itr2.next();
					//key is the cropset ID and the size ID both concated together
					//convert the value into a services object and back again
					Map serMap = parseLabOrderServices((String) me.getValue(), lab);
					ArrayList l = new ArrayList();
					Iterator itr3 = serMap.values().iterator();
					while (itr3.hasNext()) {
						Service ser = (Service)itr3.next();
						if ((!ser.isPaperType() || ser.getID().equals(orderMasterPaperType)) && !list.contains(ser)) {
							l.add(ser);
						}
					}
					String nSers = tokenizeServicesString(l);
					// tokenizeServicesString returns null when nothing survives, so that key is
					// dropped from the new map.
					if (nSers != null)
						temp.put(me.getKey(), nSers);
				}
				// Replacing the value through the entry is allowed while iterating entrySet;
				// adding or removing keys would not be.
				me1.setValue(temp);
			}
		}
	}
	
	/**
	 * Joins service IDs with the token, for example services A and B give "A--B". A null list
	 * returns an empty string, but an empty list returns null. removeNonMasterPaperTypes relies on
	 * that null to drop keys.
	 */
	public String tokenizeServicesString(ArrayList list) {
		if (list == null) {
			return "";
		}
		StringBuffer buff = null;
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			if (buff == null) {
				buff = new StringBuffer();
			} else {
				buff.append(LAB_SERVICES_TOKEN);
			}
			buff.append(((Service) itr.next()).getID());
		}
		if (buff == null)
			return null;
		return buff.toString();
	}
	
	/**
	 * Builds the project's own order file. An image is written when it has orders or is used in a
	 * composite. For a composite-only image, the node is kept when a composite crop set has
	 * services or the image has image services.
	 */
	public Document toXml(ImageProject iProj) throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(TORBEREL_ORDER);
		root.appendChild(XmlUtils.createNode(doc, ORDER_NUMBER, String.valueOf(intOrderNumber)));
		root.appendChild(XmlUtils.createNode(doc, ORDER_VERSION_NUMBER, String.valueOf(dbOrderFileVersion)));
		root.appendChild(XmlUtils.createNode(doc, NAME, orderName));
		// A null master paper type is written empty so init reads it back as absent.
		root.appendChild(XmlUtils.createNode(doc, XML_MASTER_PAPER_TYPE_ID, this.orderMasterPaperType == null ? "" : this.orderMasterPaperType));
		
		doc.appendChild(root);
		//store billing shipping information
		appendBillingShippingInfo(doc, root);
		
		Iterator itr = iProj.getAllImageNames().iterator();
		while(itr.hasNext()){
			String strName = (String)itr.next();
			ImageData iData = iProj.getImageData(strName);
			boolean usedInComposite = iData.isUsedInComposite();
			boolean hasPrintOrders = hasOrders(iData);
			if ((usedInComposite || hasPrintOrders)){
				Element imageNode = doc.createElement(IMAGE_INFO_TAG);
				Element imageName = doc.createElement(IMAGE_NAME_TAG);
				imageNode.appendChild(imageName);
				//save image services if it has them
				String imgServices = this.getLabImageService(strName);
				if (this.hasServices(strName)) {
					imageNode.appendChild(XmlUtils.createNode(doc, LAB_IMAGE_SERVICES, imgServices));
				}
				//save image notes
				String notes = this.getImageNotes(strName);
				if (!"".equals(notes)) {
					imageNode.appendChild(XmlUtils.createNode(doc, Order.XML_IMAGE_NOTES, notes));
				}
				imageName.appendChild(doc.createTextNode(strName));
				Element sizeDetailList = doc.createElement(IMAGE_SIZES);
				imageNode.appendChild(sizeDetailList);
				ArrayList orders = new ArrayList();
				
				ImageOrder io = getImageOrder(iData);
				if (io != null) {
					orders = io.getOrders();
				}
				
				Iterator itr2 = orders.iterator();
				while (itr2.hasNext()) {
					//now get each size and each quantity for this cropSet
					ImageOrder.Qty q = (ImageOrder.Qty)itr2.next();
					int productType = TYPE_IMAGE_SIZE;
					// The product type lets init tell packages from sizes when the size-id is no
					// longer found.
					if (q.iSize instanceof Package) {
						productType = TYPE_PACKAGE;
					}
					//only add images of qty > 0. This is important for composite images
					if(q.qty > 0){
						//image size and quantities
						Element sizeNode = doc.createElement(IMAGE_SIZE);
						sizeNode.setAttribute("crop-set-id", String.valueOf(q.cSet.getId()));
						
						sizeNode.appendChild(XmlUtils.createNode(doc, TYPE_OF_PRODUCT, new Integer(productType)));
						sizeNode.appendChild(XmlUtils.createNode(doc, "description", q.iSize.getDescription()));
						sizeNode.appendChild(XmlUtils.createNode(doc, "width", new Double(q.iSize.getWidth())));
						sizeNode.appendChild(XmlUtils.createNode(doc, "height", new Double(q.iSize.getHeight())));
						
						sizeNode.appendChild(XmlUtils.createNode(doc, "size-id", q.iSize.getID()));
						
						sizeNode.appendChild(XmlUtils.createNode(doc, IMAGE_QTY, new Integer(q.qty)));
						//save the crop and print level services for this image, crop set, and print size, if it has them
						sizeNode.appendChild(XmlUtils.createNode(doc, LAB_CROP_SERVICES, this.getCropAndPrintLevelServices(strName, String.valueOf(q.cSet.getId()), q.iSize.getID())));
						//so now save all of this data's products if they exist to the xml file
						products.productsToXml(strName, q.cSet, q.iSize, doc, sizeNode);
						
						sizeDetailList.appendChild(sizeNode);
					}
				}
				//now we want to check through the composite image orders
				boolean append = true;
				if (usedInComposite) {
					//this image has composite uses so add all their services
 					append = appendCompositeImageServices(iData, doc, sizeDetailList, LAB_CROP_SERVICES);
					//if this image has services, but no crop services nor orders then force in
					if (!append && imgServices != null)
						append = true;
				}
				
				if(append || hasPrintOrders)
					root.appendChild(imageNode);
			}
		}
		return doc;
	}
	
	/**
	 * Store the billing shipping information
	 * @param doc
	 * @param elem
	 */
	protected void appendBillingShippingInfo(Document doc, Element elem){
		// Each map becomes one recipient element, and an empty list writes nothing.
		if(listBillingShippingInfo == null || listBillingShippingInfo.size() == 0)
			return;
		
		Element dropShippingInfoElem = doc.createElement(DROP_SHIPPING_INFO);

		Iterator itr = listBillingShippingInfo.iterator();
		while(itr.hasNext()){
			HashMap recipientShippingInfo = (HashMap) itr.next();
			Element dropShippingRecipientElem = doc.createElement(DROP_SHIPPING_RECIPIENT);
			XmlUtils.appendMapKeysAndValues(doc, dropShippingRecipientElem, recipientShippingInfo);
			
			dropShippingInfoElem.appendChild(dropShippingRecipientElem);
		}
		elem.appendChild(dropShippingInfoElem);
	}
	
	/**
	 * Open billing shipping information
	 * @param elem
	 */
	protected void openBillingShippingInfo(Document elem){
		//get a list of drop shipping recipient nodes from the order file
		NodeList nList = elem.getElementsByTagName(DROP_SHIPPING_RECIPIENT);
		//go through every recipient in the order
		for (int ct = 0; ct < nList.getLength(); ct++){
			Node node = nList.item(ct);
			if(node instanceof Element){
				HashMap mapBillingShippingInfo = new HashMap();
				Element elem2 = (Element) node;
				
				String str = XmlUtils.getNodeValue(elem2, Order.DROP_SHIPPING_TYPE);
				if(str != null && !"".equals(str))
					mapBillingShippingInfo.put(Order.DROP_SHIPPING_TYPE, str);
				
				str = XmlUtils.getNodeValue(elem2, Order.DROP_SHIPPING_FIRST_NAME);
				if(str != null && !"".equals(str))
					mapBillingShippingInfo.put(Order.DROP_SHIPPING_FIRST_NAME, str);
				
				str = XmlUtils.getNodeValue(elem2, Order.DROP_SHIPPING_LAST_NAME);
				if(str != null && !"".equals(str))
					mapBillingShippingInfo.put(Order.DROP_SHIPPING_LAST_NAME, str);
				
				str = XmlUtils.getNodeValue(elem2, Order.DROP_SHIPPING_ADDRESS_1);
				if(str != null && !"".equals(str))
					mapBillingShippingInfo.put(Order.DROP_SHIPPING_ADDRESS_1, str);
				
				str = XmlUtils.getNodeValue(elem2, Order.DROP_SHIPPING_ADDRESS_2);
				if(str != null && !"".equals(str))
					mapBillingShippingInfo.put(Order.DROP_SHIPPING_ADDRESS_2, str);
				
				str = XmlUtils.getNodeValue(elem2, Order.DROP_SHIPPING_CITY);
				if(str != null && !"".equals(str))
					mapBillingShippingInfo.put(Order.DROP_SHIPPING_CITY, str);
				
				str = XmlUtils.getNodeValue(elem2, Order.DROP_SHIPPING_STATE);
				if(str != null && !"".equals(str))
					mapBillingShippingInfo.put(Order.DROP_SHIPPING_STATE, str);
				
				str = XmlUtils.getNodeValue(elem2, Order.DROP_SHIPPING_ZIP);
				if(str != null && !"".equals(str))
					mapBillingShippingInfo.put(Order.DROP_SHIPPING_ZIP, str);
				
				str = XmlUtils.getNodeValue(elem2, Order.DROP_SHIPPING_PHONE);
				if(str != null && !"".equals(str))
					mapBillingShippingInfo.put(Order.DROP_SHIPPING_PHONE, str);
				
				str = XmlUtils.getNodeValue(elem2, Order.DROP_SHIPPING_EMAIL);
				if(str != null && !"".equals(str))
					mapBillingShippingInfo.put(Order.DROP_SHIPPING_EMAIL, str);
				
				listBillingShippingInfo.add(mapBillingShippingInfo);
			}
		}
	}
	
	//appends all composite image services for an image to the order file XML document
	private boolean appendCompositeImageServices(ImageData iData, Document doc, Element appendTo, String tag) {
		//composite crop sets have crop set type 5
		ArrayList list = iData.getCropSets(this, CropSet.PARENT_COMPOSITE);
		boolean b = false;
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			CropSet c = (CropSet) itr.next();
			Element sizeNode = doc.createElement(Order.IMAGE_SIZE);
			sizeNode.setAttribute("crop-set-id", new Long(c.getId()).toString());
			sizeNode.appendChild(XmlUtils.createNode(doc, "width", new Double(0)));
			sizeNode.appendChild(XmlUtils.createNode(doc, "height", new Double(0)));
			sizeNode.appendChild(XmlUtils.createNode(doc, Order.IMAGE_QTY, new Integer(0)));
			//will be services for an image, crop set id, and the composite
			//image size id
			String sers = this.getCropAndPrintLevelServices(iData.getID(), String.valueOf(c.getId()), ImageSize.COMPOSITE_DUMMY_SIZE.getID());
			if (sers != null && !"".equals(sers)) {
				b = true;
			}
			sizeNode.appendChild(XmlUtils.createNode(doc, tag, sers));
			appendTo.appendChild(sizeNode);
		}
		return b;
	}
	
	//COMPARATOR: compares two image names by their image data names
	public int compare(Object o1, Object o2){
		// Both names must belong to images in the project.
		ImageData o1IData = iProj.getImageData(o1.toString());
		ImageData o2IData = iProj.getImageData(o2.toString());
		return o1IData.getName().compareTo(o2IData.getName());
	}
	
	/**
	 * Builds the lab order xml for all images in the project
	 * @param iProj
	 * @param oData
	 * @return
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public Document getLabOrderXml(ImageProject iProj, OrderData oData, String orderType) throws ParserConfigurationException, IOException, Exception {
		return getLabOrderXml(iProj, oData, iProj.getAllImageNames(), orderType);	
	}

	/**
	 * Builds the lab submission document. Images are included when they have orders or are used in
	 * a composite. Each included image must have at least one crop set with orders or a composite
	 * crop set, otherwise the whole build throws. Building also writes the external integration
	 * file when that preference is on.
	 */
	public Document getLabOrderXml(ImageProject iProj, OrderData oData, Collection imageList, String orderType) throws ParserConfigurationException, IOException, Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(TORBEREL_ORDER);
		root.appendChild(XmlUtils.createNode(doc, ORDER_NUMBER, String.valueOf(intOrderNumber)));
		root.appendChild(XmlUtils.createNode(doc, NAME, orderName));
		root.appendChild(XmlUtils.createNode(doc, XML_LAB_ORDER_FILE_VERSION, LAB_ORDER_FILE_VERSION));
		root.appendChild(XmlUtils.createNode(doc, ORDER_TIME_STAMP, String.valueOf(System.currentTimeMillis())));
		root.appendChild(XmlUtils.createNode(doc, XML_PROJECT_NAME, FileUtils.removeSpecialCharacters(iProj.getProjectName())));
		root.appendChild(XmlUtils.createNode(doc, XML_PHOTOGRAPHER_ID, Registration.getPhotographerID()));
		root.appendChild(XmlUtils.createNode(doc, XML_TORBEREL_VERSION, SystemPreferences.TORBEREL_BUILD));
		root.appendChild(XmlUtils.createNode(doc, "job-type", iProj.getProjectPreferences().getJobType()));
		
		if (orderType != null && !orderType.equals("")) {
			root.appendChild(XmlUtils.createNode(doc, Order.XML_ORDER_TYPE, orderType));
		} else {
			root.appendChild(XmlUtils.createNode(doc, Order.XML_ORDER_TYPE, ""));
		}
		LabPrintLab lab = iProj.getLab();
		this.appendLabHeader(doc, root, lab, oData);
		
		doc.appendChild(root);
							
		//get images this in this subset
		ArrayList orderFileImageLists = oData.getOrderFileImageList();
		
		//if it's proofs create a xml doc that maintains the user's ordered images
		if (orderType != null && !orderType.equals(Order.ORDER_TYPE_PROOFS))
		{
			//Sort through all-images. Then order will be saved in correct album format and order within that album.
			//Otherwise the order in the order file is in the order the images were added to the project, not albums
			if(SystemPreferences.getSortOptionCurrentlySelected().equals("sort_images_via_ordered_images"))
			{
				ImageGroup iGroup = iProj.getOrderedImagesGroup();
				// With this sort option, the project's ordered group replaces the passed image
				// list entirely rather than filtering it.
				imageList = iGroup.getImageList();
			}
			else
			{
				// The list is sorted as a copy, so the caller's collection is left unchanged. A
				// null orderType skips sorting altogether.
				imageList = new ArrayList(imageList);
				Collections.sort((ArrayList) imageList, this);
			}
		}
		
		Iterator imgItr = imageList.iterator();
		while (imgItr.hasNext()) {
			String strName = (String)imgItr.next();
			ImageData iData = iProj.getImageData(strName);
			boolean usedInComposite = iData.isUsedInComposite();
			boolean hasPrintOrders = hasOrders(iData);
			if ((usedInComposite || hasPrintOrders)) {
				Element imageNode = doc.createElement(IMAGE_INFO_TAG);
				Element elem = doc.createElement(IMAGE_NAME_TAG);
				//add to order
				elem.appendChild(doc.createTextNode(strName));
				imageNode.appendChild(elem);
				Dimension dim = iData.getHighResOriginalSize();
				elem = doc.createElement("original-size-width");
				elem.appendChild(doc.createTextNode(String.valueOf(dim.width)));
				imageNode.appendChild(elem);
				elem = doc.createElement("original-size-height");
				elem.appendChild(doc.createTextNode(String.valueOf(dim.height)));
				imageNode.appendChild(elem);
				//rotated images
				dim = iData.getHighResSize();
				elem = doc.createElement("rotated-size-width");
				elem.appendChild(doc.createTextNode(String.valueOf(dim.width)));
				imageNode.appendChild(elem);
				elem = doc.createElement("rotated-size-height");
				elem.appendChild(doc.createTextNode(String.valueOf(dim.height)));
				imageNode.appendChild(elem);

				//find the subset this image resides in
				int inOrderNum = 1;
				int ct = 1;
				Iterator itr = orderFileImageLists.iterator();
				while (itr.hasNext()) {
					ArrayList list = (ArrayList)itr.next();
					if (list.contains(strName)) {
						inOrderNum = ct;
					}
					ct += 1;
				}

				//add the order in which this is ordered
				imageNode.appendChild(XmlUtils.createNode(doc, IN_ORDER_FILE_NUM, String.valueOf(inOrderNum)));

				//save image services if it has them
				String imgServices = null;
				if (this.hasServices(strName)) {
					imgServices = this.getLabImageService(strName);
					imageNode.appendChild(imageServicesToXml(doc, imgServices, lab));
				}
				//save image notes
				String notes = this.getImageNotes(strName);
				if (!"".equals(notes)) {
					imageNode.appendChild(XmlUtils.createNode(doc, Order.XML_IMAGE_NOTES, notes));
				}
				//save crop sets
				Element cropSetList = doc.createElement(CROP_SET_LIST);
				ArrayList cropList = iData.getCropSets();
				Collection addedCrops = new ArrayList();
				if (cropList != null) {
					Iterator itr1 = cropList.iterator();
					while (itr1.hasNext()) {
						CropSet cSet = (CropSet)itr1.next();
						//crop sets with orders or composite crop sets (type 5)
						if (cropSetHasOrders(iData, cSet) || cSet.getParent() == CropSet.PARENT_COMPOSITE) {
							addedCrops.add(cSet);
							cropSetList.appendChild(CropSet.createCropSetNode(cSet, doc));
						}
					}
				}
				
				//verify this order has crop sets, otherwise throw an exception and stop the order
				if (addedCrops.size() == 0) {
					throw new Exception(new StringBuffer("Could not find a valid crop for image: ").append(iData.getName()).toString());
				}
				
				imageNode.appendChild(cropSetList);
				Element sizeDetailList = doc.createElement(IMAGE_SIZES);
				imageNode.appendChild(sizeDetailList);
				
				//now we must look through the orders for this image, create order for each size, quantity
				ImageOrder io = getImageOrder(iData);
				ArrayList orders = (io == null) ? new ArrayList() : io.getOrders();
				
				Iterator itr2 = orders.iterator();
				while (itr2.hasNext()) {
					//now get each size and each quantity for this cropSet
					ImageOrder.Qty q = (ImageOrder.Qty)itr2.next();
					//only add images of qty > 0. This is important for composite images
					if (q.qty > 0) {
						if (q.iSize instanceof Package) {
							this.appendPackageInfo(iData, iProj, strName, (Package) q.iSize, doc, sizeDetailList, cropSetList, q);
						} else {
							Element sizeNode = doc.createElement(IMAGE_SIZE);
							sizeNode.setAttribute("crop-set-id", String.valueOf(q.cSet.getId()));
							sizeNode.appendChild(XmlUtils.createNode(doc, "width", new Double(q.iSize.getWidth())));
							sizeNode.appendChild(XmlUtils.createNode(doc, "height", new Double(q.iSize.getHeight())));
							sizeNode.appendChild(XmlUtils.createNode(doc, "size-id", q.iSize.getID()));
							sizeNode.appendChild(XmlUtils.createNode(doc, IMAGE_QTY, new Integer(q.qty)));
							//save the crop services for this image crop set and size if not package
							String services = null;
							// A lab with print-level services gets only those services. Otherwise
							// the combined print and crop services are sent.
							if (lab.getAllowPrintLevelServices()) {
								services = this.getPrintLevelServices(strName, String.valueOf(q.cSet.getId()), q.iSize.getID());
							} else {
								services = this.getCropAndPrintLevelServices(strName, String.valueOf(q.cSet.getId()), q.iSize.getID());
							}
							
							sizeNode.appendChild(imageCropServicesToXml(doc, services, lab));
							
							products.productsToXml(strName, q.cSet, q.iSize, doc, sizeNode);
							
							sizeDetailList.appendChild(sizeNode);
						}
					}
				}
				
				// Add image events to the order
				if (iProj.getProjectFileVersion() < 1.3) {
					File file = iData.getEventFile();
					if (file.exists()) {
						FileReader fReader = new FileReader(file);
						BufferedReader br = new BufferedReader(fReader);
						try {
					
						// Check to make sure event notes file is not blank or null
						String str = br.readLine();
						if (str != null) {
							Element imageEvents = doc.createElement(IMAGE_EVENTS);
							imageNode.appendChild(imageEvents);
							
							while (str != null) {
								imageEvents.appendChild(XmlUtils.createNode(doc, IMAGE_EVENT, str));
								str = br.readLine();
							}
							
						}
						} finally {
							br.close();
							fReader.close();
						}
					}
				} else {
					ArrayList events = iData.getEvents();
					Element imageEvents = doc.createElement(IMAGE_EVENTS);
					imageNode.appendChild(imageEvents);
					
					for (int x = 0; x < events.size(); x++) {
						imageEvents.appendChild(XmlUtils.createNode(doc, IMAGE_EVENT, events.get(x)));
					}
				}
				 
				//have to add composite-template here
				if (iData.isCompositeImage()) {
					this.appendCompositeTemplate(iData, doc, imageNode);
				}
				
				boolean append = true;
				if (usedInComposite) {
					//this image has composite uses so add all of their services
					append = appendCompositeImageServices(iData, doc, sizeDetailList, Order.XML_CROP_SERVICE, lab);
				}

				// An image used only in a composite is still sent when it has image services, even
				// if no composite crop set has services.
				if (append || hasPrintOrders || imgServices != null) {
					root.appendChild(imageNode);
				}
			}
		}
		
		//now we have to check if we outputing to photoone
		//if so we must also write a photoone xml file
		if (SystemPreferences.getOutputToPhotoOne()) {
			this.writePhotoOneXml(iProj, oData);
		}
		
		return doc;
	}
	
	//appends this package's orders and information to a torberel xml order file
	private void appendPackageInfo(ImageData iData, ImageProject iProj, String imageName, Package pack, 
								   Document doc, Element sizeDetailList, Element cropSetList, 
								   ImageOrder.Qty q) {
		//get the services for this crop set and package
		String services = null;
	
		// Services are looked up with the package's ID and then applied to every size in the
		// package.
		if (iProj.getLab().getAllowPrintLevelServices()) {
			services = this.getPrintLevelServices(imageName, String.valueOf(q.cSet.getId()), pack.getID());
		} else {
			services = this.getCropAndPrintLevelServices(imageName, String.valueOf(q.cSet.getId()), pack.getID());
		}
		
		//now we must go through each image size in this package
		HashMap imageSizes = pack.getImageSizes();
		//make sure this package has its image sizes
		if (imageSizes == null) {
			//that means we must reload from the package repository
			pack = iProj.getPackage(pack.getID());
			imageSizes = pack.getImageSizes();
		}
					
		Set sizes = imageSizes.keySet();
		Iterator itr = sizes.iterator();
		while(itr.hasNext()){
			ImageSize is = (ImageSize)itr.next();
			//this is the quantity of one package multiplied by the quantity ordered
			Integer quantity = (Integer) imageSizes.get(is);
			quantity = new Integer(quantity.intValue()*q.qty);
			
			CropSet fitCropSet = iData.createDefaultCropSet(this.getOrderNumber());
			fitCropSet.resetId();
			//clone the ordered crop set and fit its location to the aspect ratio of each size
			CropSet cropSet = q.cSet.cloneCropSet();
			
			Rectangle2D rectCropSet = q.cSet.getCropSetLocation();
			//crop type 1 locks the width
			if(cropSet.getCropType() == CropSet.HORIZONTAL){
				cropSet.setCropSetLocation(CropSet.getPackageWidthRect(rectCropSet, is.getAspectRatio(), iData.getHighResSize()));
			}
			else{
				cropSet.setCropSetLocation(CropSet.getPackageHeightRect(rectCropSet, is.getAspectRatio(), iData.getHighResSize()));
			}
			
			cropSetList.appendChild(CropSet.createCropSetNode(cropSet, doc));
			
			Element sizeNode = doc.createElement(IMAGE_SIZE);
			sizeNode.setAttribute("crop-set-id", String.valueOf(cropSet.getId()));
			
			sizeNode.appendChild(XmlUtils.createNode(doc, "width", new Double(is.getWidth())));
			sizeNode.appendChild(XmlUtils.createNode(doc, "height", new Double(is.getHeight())));
			sizeNode.appendChild(XmlUtils.createNode(doc, "size-id", is.getID()));
			sizeNode.appendChild(XmlUtils.createNode(doc, IMAGE_QTY, quantity));
			sizeNode.appendChild(imageCropServicesToXml(doc, services, iProj.getLab()));
			products.productsToXml(imageName, cropSet, is, doc, sizeNode);
			
			sizeDetailList.appendChild(sizeNode);
		}
	}
	
	//writes a small photoone compatible xml file
	public void writePhotoOneXml(ImageProject iProj, OrderData oData) throws ParserConfigurationException, IOException {
		String outputID = new StringBuffer(String.valueOf(System.currentTimeMillis())).toString();
		File p1Dir = new File(PhotoOne.getPhotoOnePath(), "LPOrders"); 
		//make a directory within this LPorders
		//the name of the folder will be the unique identifier
		//for the order xml, thumbnails, and full size images
		File imageDir = new File(p1Dir, outputID);
		imageDir.mkdirs();
		
		//now create the xml file
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("Customer");
		doc.appendChild(root);
		root.appendChild(XmlUtils.createNode(doc, "IntegrationVersion", "1.1"));
		root.appendChild(XmlUtils.createNode(doc, "Customerid", iProj.getProjectPreferences().getCustomerPhoneNumber()));
		root.appendChild(XmlUtils.createNode(doc, "Phone_1", iProj.getProjectPreferences().getCustomerPhoneNumber()));
		root.appendChild(XmlUtils.createNode(doc, "Studio", SystemPreferences.getUserStudioName()));
		root.appendChild(XmlUtils.createNode(doc, "Studio_id", SystemPreferences.getUserAccountNumber()));	 
		
		Element orders = doc.createElement("Orders");
		root.appendChild(orders);
		Element order = doc.createElement("Order");
		orders.appendChild(order);
		
		//get shipping information
		if (listBillingShippingInfo != null && listBillingShippingInfo.size() > 0) {
			HashMap mapBillingShippingInfo = (HashMap)listBillingShippingInfo.get(0);
			String str = (String)mapBillingShippingInfo.get(Order.SHIPPING_FIRST_NAME);
			if (str != null && !"".equals(str)) {
				String str2 = new StringBuffer(String.valueOf(str)).append(" ").append(mapBillingShippingInfo.get(Order.SHIPPING_LAST_NAME)).toString();
				order.appendChild(XmlUtils.createNode(doc, "Ship_Name", str2));
			}
			str = (String)mapBillingShippingInfo.get(Order.SHIPPING_ADDRESS_1);
			if (str != null && !"".equals(str)) {
				order.appendChild(XmlUtils.createNode(doc, "Ship_Address", str));
			}
			str = (String)mapBillingShippingInfo.get(Order.SHIPPING_CITY);
			if (str != null && !"".equals(str)) {
				order.appendChild(XmlUtils.createNode(doc, "Ship_City", str));
			}
			str = (String)mapBillingShippingInfo.get(Order.SHIPPING_STATE);
			if (str != null && !"".equals(str)) {
				order.appendChild(XmlUtils.createNode(doc, "Ship_State", str));
			}
			str = (String)mapBillingShippingInfo.get(Order.SHIPPING_ZIP);
			if (str != null && !"".equals(str)) {
				order.appendChild(XmlUtils.createNode(doc, "Ship_Zip", str));
			}
			str = (String)mapBillingShippingInfo.get(Order.SHIPPING_PHONE);
			if (str != null && !"".equals(str)) {
				order.appendChild(XmlUtils.createNode(doc, "Ship_Phone", str));
			}
		}
		
		order.appendChild(XmlUtils.createNode(doc, "Order_Notes", ""));
		order.appendChild(XmlUtils.createNode(doc, "Order_ID", new Integer(getOrderNumber())));
		order.appendChild(XmlUtils.createNode(doc, "Order_Status", "Submitted"));
		
		order.appendChild(XmlUtils.createNode(doc, "OrderDescription", getName()));
		order.appendChild(XmlUtils.createNode(doc, "JobDescription", iProj.getProjectName()));
		order.appendChild(XmlUtils.createNode(doc, "LabName", iProj.getLab().getLabName()));
		order.appendChild(XmlUtils.createNode(doc, "LabID", iProj.getLab().getLabID()));
		order.appendChild(XmlUtils.createNode(doc, "ThumbNailFolder", imageDir.getName()));
		
		Element orderDetails = doc.createElement("OrderDetails");
		order.appendChild(orderDetails);
		
		LabPrintLab lab = iProj.getLab();
		
		int imageCount = 0;
		//go through every image that has orders or is used in a composite
		Iterator imgItr = iProj.getAllImageNames().iterator();
		while (imgItr.hasNext()) {
			String strName = (String)imgItr.next();
			ImageData iData = iProj.getImageData(strName);
			boolean usedInComposite = iData.isUsedInComposite();
			boolean hasPrintOrders = hasOrders(iData);
			if ((usedInComposite || hasPrintOrders)) {
				ArrayList iOrders = null;
				if (iData != null) {
					ImageOrder o = getImageOrder(iData);
					if (o != null)
						iOrders = o.getOrders();
				}
				//now get each size and each quantity for this cropSet
				if (iOrders != null) {
					Iterator itr2 = iOrders.iterator();
					while (itr2.hasNext()) {
						ImageOrder.Qty q = (ImageOrder.Qty)itr2.next();
						if(q.qty > 0){
							Element orderDetail = doc.createElement("OrderDetail");
							orderDetails.appendChild(orderDetail);
							
							// Detail IDs run from 1 across all images and all ordered lines of
							// this file.
							imageCount += 1;
							orderDetail.appendChild(XmlUtils.createNode(doc, "OrderDetailID", String.valueOf(imageCount)));
							orderDetail.appendChild(XmlUtils.createNode(doc, "Description", q.iSize.getDescription()));
							orderDetail.appendChild(XmlUtils.createNode(doc, "Quantity", String.valueOf(q.qty)));
							orderDetail.appendChild(XmlUtils.createNode(doc, "Product_ID", q.iSize.getID()));
							orderDetail.appendChild(XmlUtils.createNode(doc, "Image_ID", iData.getID()));
							orderDetail.appendChild(XmlUtils.createNode(doc, "ImageDescription", iData.getName()));
							//now save the low res image to the folder
							try {
								FileUtils.copyFile(iData.getLowResImageFile(), new File(imageDir, new StringBuffer(String.valueOf(iData.getID())).append(".jpg").toString()));
							} catch (Exception e) {
								e.printStackTrace();
							}
			
							//save the crop and print level services for this image, crop set, and print size, if it has them
							String services = null;
							if (lab.getAllowPrintLevelServices()) {
								services = this.getPrintLevelServices(strName, String.valueOf(q.cSet.getId()), q.iSize.getID());
							} else {
								services = this.getCropAndPrintLevelServices(strName, String.valueOf(q.cSet.getId()), q.iSize.getID());
							}
							
							// Example notes text: "Image Notes To Lab: N  Services for this print:
							// Gloss, Mount  Retouching for this print: R  ". Each part ends with
							// two spaces.
							StringBuffer notes = new StringBuffer();
							//save image notes
							String imgnotes = this.getImageNotes(strName);
							if (!"".equals(imgnotes)) {
								notes.append(new StringBuffer("Image Notes To Lab: ").append(imgnotes).append("  ").toString());
							}
							//add services
							Map servicesMap = this.parseLabOrderServices(services, lab);
							servicesMap.values().removeAll(Collections.singleton(null));
							if (servicesMap.size() > 0) {
								notes.append("Services for this print: ");
							}
							Iterator itr = servicesMap.values().iterator();
							while (itr.hasNext()) {
								Service serv = (Service) itr.next();
								notes.append(serv.getDescription());
								if (itr.hasNext())
									notes.append(", ");
								else
									notes.append("  ");
							}
							//add image retouching services
							String imgServices = null;
							if (this.hasServices(strName)) {
								notes.append("Retouching for this print: ");
								imgServices = this.getLabImageService(strName);
								Map sers = this.parseLabImageServices(imgServices, lab);
								sers.values().removeAll(Collections.singleton(null));
								Iterator itr1 = sers.values().iterator();
								while (itr1.hasNext()) {
									Service serv = (Service) itr1.next();
									notes.append(serv.getDescription());
									if (itr1.hasNext())
										notes.append(", ");
									else
										notes.append("  ");
								}
							}
							orderDetail.appendChild(XmlUtils.createNode(doc, "Notes", notes));
						}
					}
				}
			}
		}

		//get all available P1 sizes and map them to a correlation xml file.
		Map p1Sizes = PhotoOne.getPhotoOneSizes();
		if (p1Sizes != null) {
			Element lc = doc.createElement("LegacyCorrelations");
			root.appendChild(lc);
			Iterator itr = p1Sizes.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry me = (Map.Entry) itr.next();
				// Only correlations with a non-empty value and a product ID the lab knows are
				// written.
				if (me.getValue() != null && !"".equals(me.getValue()) && lab.getImageSize((String) me.getKey()) != null) {
					Element cor = doc.createElement("Correlation");
					lc.appendChild(cor);
					cor.appendChild(XmlUtils.createNode(doc, "LabProductID", me.getKey()));
					cor.appendChild(XmlUtils.createNode(doc, "P1ID", me.getValue()));
					cor.appendChild(XmlUtils.createNode(doc, "Description", lab.getImageSize((String) me.getKey()).getDescription()));
				}
			}
		}
		
		//add all available print sizes with their P1 correlation, if any
		List sizes = iProj.getAvailablePrintSizes(false);
		if (sizes != null && sizes.size() > 0) {
			Element lc = doc.createElement("AvailableProducts");
			root.appendChild(lc);
			Iterator itr = sizes.iterator();
			while (itr.hasNext()) {
				ImageSize iSize = (ImageSize)itr.next();
				if (iSize != null) {
					Element cor = doc.createElement("Product");
					lc.appendChild(cor);
					cor.appendChild(XmlUtils.createNode(doc, "LabID", iSize.getID()));
					String corr = PhotoOne.getPhotoOneID(iSize);
					// A size with no correlation gets an empty element.
					corr = corr == null ? "" : corr;
					cor.appendChild(XmlUtils.createNode(doc, "CorrelatedP1ID", corr));
					cor.appendChild(XmlUtils.createNode(doc, "Description", iSize.getDescription()));
				}
			}
		}
				
		// Write failures are printed and not passed to the caller.
		try {
			FileOutputStream fout = new FileOutputStream(new File(p1Dir, new StringBuffer(String.valueOf(outputID)).append(".xml").toString()));
			try {
				XmlQuickFix.saveDocument(doc, fout);
				fout.flush();
			} finally {
				fout.close();
			}
		} catch (Exception excep) {
			excep.printStackTrace();
		}
	}
	
	private void appendLabHeader(Document doc, Element root, LabPrintLab lab, OrderData oData) {
		root.appendChild(XmlUtils.createNode(doc, NUMBER_OF_ORDER_FILES, 
				String.valueOf(oData.getNumberOfOrderFileImageLists())));
		root.appendChild(orderServicesToXml(doc, oData.getSelectedServices()));
		root.appendChild(XmlUtils.createNode(doc, XML_STUDIO_NAME, SystemPreferences.getUserStudioName()));
		root.appendChild(XmlUtils.createNode(doc, XML_ACCOUNT_NUMBER, SystemPreferences.getUserAccountNumber()));
		
		//save studio email address
		root.appendChild(XmlUtils.createNode(doc, XML_EMAIL, SystemPreferences.getUserEmail()));
		root.appendChild(XmlUtils.createNode(doc, XML_NOTES, oData.getNotesToLab()));
		root.appendChild(XmlUtils.createNode(doc, XML_PHONE_NUMBER, SystemPreferences.getUserPhoneNumber()));
		root.appendChild(XmlUtils.createNode(doc, XML_STUDIO_CONTACT_NAME, SystemPreferences.getUserStudioContactName()));
		root.appendChild(XmlUtils.createNode(doc, XML_ORDER_ID, oData.getOrderSelectionsMap().get("Order ID")));
		root.appendChild(XmlUtils.createNode(doc, XML_LOW_RES_ORDER, String.valueOf(SystemPreferences.getWorkingWithLowRes())));
		if (lab.getRequireAccountPassword()) {
			root.appendChild(XmlUtils.createNode(doc, "account-password", lab.getPhotographerLabPW()));
		}
		
		//color corect instructions
		root.appendChild(XmlUtils.createNode(doc, XML_COLOR_CORRECT_INSTRUCTIONS, this.getXMLString(oData.getOrderSelectionsMap(), Order.XML_COLOR_CORRECT_INSTRUCTIONS)));
		//remake fields
		root.appendChild(XmlUtils.createNode(doc, Order.XML_REMAKE_ORIGINAL_ORDER_NUMBER, this.getXMLString(oData.getOrderSelectionsMap(), Order.XML_REMAKE_ORIGINAL_ORDER_NUMBER)));
		root.appendChild(XmlUtils.createNode(doc, Order.XML_REMAKE_REASON, this.getXMLString(oData.getOrderSelectionsMap(), Order.XML_REMAKE_REASON)));
		
		//billing information
		//get billing information if present
		root.appendChild(XmlUtils.createNode(doc, Order.XML_BILLING_NAME, this.getXMLString(oData.getOrderSelectionsMap(), Order.XML_BILLING_NAME)));
		root.appendChild(XmlUtils.createNode(doc, Order.XML_BILLING_ADDRESS_1, this.getXMLString(oData.getOrderSelectionsMap(), Order.XML_BILLING_ADDRESS_1)));
		root.appendChild(XmlUtils.createNode(doc, Order.XML_BILLING_ADDRESS_2, this.getXMLString(oData.getOrderSelectionsMap(), Order.XML_BILLING_ADDRESS_2)));
		root.appendChild(XmlUtils.createNode(doc, Order.XML_BILLING_CITY, this.getXMLString(oData.getOrderSelectionsMap(), Order.XML_BILLING_CITY)));
		root.appendChild(XmlUtils.createNode(doc, Order.XML_BILLING_STATE, this.getXMLString(oData.getOrderSelectionsMap(), Order.XML_BILLING_STATE)));
		root.appendChild(XmlUtils.createNode(doc, Order.XML_BILLING_POSTAL_CODE, this.getXMLString(oData.getOrderSelectionsMap(), Order.XML_BILLING_POSTAL_CODE)));
		root.appendChild(XmlUtils.createNode(doc, Order.XML_BILLING_COUNTRY, this.getXMLString(oData.getOrderSelectionsMap(), Order.XML_BILLING_COUNTRY)));
		root.appendChild(XmlUtils.createNode(doc, Order.XML_BILLING_CREDIT_CARD_NAME, this.getXMLString(oData.getOrderSelectionsMap(), Order.XML_BILLING_CREDIT_CARD_NAME)));
		//total number of images
		root.appendChild(XmlUtils.createNode(doc, XML_TOTAL_NUM_IMAGES, String.valueOf(this.getTotalNumOrderedPrints())));
		
		//add size totals to order file
		Hashtable htTotals = getSizeTotals(true);
		if (htTotals != null && htTotals.size() > 0) {
			Element elem = doc.createElement(XML_SIZE_TOTALS);
			Iterator itr = htTotals.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry me = (Map.Entry) itr.next();
				Element size = doc.createElement(XML_SIZE_TOTAL);
				size.appendChild(XmlUtils.createNode(doc, XML_SIZE, me.getKey()));
				size.appendChild(XmlUtils.createNode(doc, XML_QTY, me.getValue()));
				elem.appendChild(size);
			}
			root.appendChild(elem);
		}
		
		//XMLify drop shipping information
		if(oData.getDoDropShipping()){
			Element elem = doc.createElement(XML_DROP_SHIP);
			elem.appendChild(XmlUtils.createNode(doc, XML_DROP_SHIP_NAME, oData.getDropShipName()));
			elem.appendChild(XmlUtils.createNode(doc, XML_DROP_SHIP_ADDR_1, oData.getDropShipAddress1()));
			elem.appendChild(XmlUtils.createNode(doc, XML_DROP_SHIP_ADDR_2, oData.getDropShipAddress2()));
			elem.appendChild(XmlUtils.createNode(doc, XML_DROP_SHIP_CITY, oData.getDropShipCity()));
			elem.appendChild(XmlUtils.createNode(doc, XML_DROP_SHIP_STATE, oData.getDropShipState()));
			elem.appendChild(XmlUtils.createNode(doc, XML_DROP_SHIP_ZIP, oData.getDropShipZip()));
			elem.appendChild(XmlUtils.createNode(doc, XML_DROP_SHIP_SERVICE, oData.getDropShipService()));
			// Only the invoice file's name is sent, not its path.
			String file = (oData.getDropShipInvoice() == null) ? "" : oData.getDropShipInvoice().getName();
			elem.appendChild(XmlUtils.createNode(doc, XML_DROP_SHIP_FILE, file));
			root.appendChild(elem);
		}
	}
	
	//returns the xml version of a string value
	private String getXMLString(Map map, String key) {
		String val = (String) map.get(key);
		return (val == null) ? "" : val;
	}
	
	/*
	 * returns order level services in xml
	 */
	public Element orderServicesToXml(Document doc, ArrayList selectedServices) {
		Element servNode = doc.createElement(Order.LAB_ORDER_SERVICES);
		
		int numOfferedPrintSizes = iProj.getLab().getAvailableSizeList().size();
		
		//if this order includes a master paper type, add it as a service
		//this way it is as easy to understand as anything else
		String ptID = this.getMasterPaperTypeID();
		if (ptID != null) {
			Service ser = iProj.getLab().getLabOrderService(ptID);
			DisplayableService serv = ser.getDisplayableService(null, this);
		
			Element service = doc.createElement("order-service");
			service.appendChild(XmlUtils.createNode(doc, "id", serv.getID()));
			service.appendChild(XmlUtils.createNode(doc, "description", serv.getDescription()));
			service.appendChild(XmlUtils.createNode(doc, XML_ORDER_LEVEL_ONLY, "true"));
			Element sizes = doc.createElement("order-service-sizes");
			
			Iterator itr2 = iProj.getLab().getAvailableSizeList().iterator();
			while (itr2.hasNext()) {
				ImageSize iSize = (ImageSize) itr2.next();
				sizes.appendChild(XmlUtils.createNode(doc, "order-service-size", iSize.getID()));
			}
			service.appendChild(sizes);
			
			servNode.appendChild(service);
		}
		
		if (selectedServices != null) {
			Iterator itr = selectedServices.iterator();
			while (itr.hasNext()) {
				DisplayableService serv = (DisplayableService) itr.next();
				//paper types are skipped when a master paper type was already added
				boolean isPaper = ((DisplayableService) serv).getService().isPaperType();
				
				if (isPaper && ptID != null)
					continue;
				Element service = doc.createElement("order-service");
				service.appendChild(XmlUtils.createNode(doc, "id", serv.getID()));
				service.appendChild(XmlUtils.createNode(doc, "description", serv.getDescription()));
				//a paper service selected for every offered size is sent as order level only.
				//otherwise it is order level only if it is neither size level, crop level
				//nor print level.
				String str = "";
				if (isPaper && serv.getAllSelectedSizes().size() == numOfferedPrintSizes) {
					str = "true";
				} else {
					str = String.valueOf(this.isServiceOrderLevelOnly(serv.getService()));
				}
				service.appendChild(XmlUtils.createNode(doc, XML_ORDER_LEVEL_ONLY, str));
				Element sizes = doc.createElement("order-service-sizes");
				
				Iterator itr2 = serv.getAllSelectedSizes().iterator();
				while (itr2.hasNext()) {
					DisplayableServiceSize dss = (DisplayableServiceSize) itr2.next();
					sizes.appendChild(XmlUtils.createNode(doc, "order-service-size", dss.getImageSize().getID()));
				}
				service.appendChild(sizes);
				
				servNode.appendChild(service);
			}
			return servNode;
		}
		return servNode;
	}
	
	/**
	 * True only when the service is offered on none of the size-only, crop, print-only and size
	 * levels.
	 */
	private boolean isServiceOrderLevelOnly(Service ser) {
		boolean sizeLevelOnly = ser.isOfferedOnSizeLevelOnly();
		boolean cropLevel = ser.isOfferedOnCropLevel();
		boolean printLevelOnly = ser.isOfferedOnPrintLevelOnly();
		boolean sizeLevel = ser.isOfferedOnSizeLevel();
		
		if (!sizeLevelOnly && !cropLevel && !printLevelOnly && !sizeLevel)	{
			return true;
		}
		return false;
	}
	
	//returns the lab-image-services node
	public Element imageServicesToXml(Document doc, String strServices, LabPrintLab lab) {
		Map hm = this.parseLabImageServices(strServices, lab);
		return servicesToXml(doc, hm, lab, Order.LAB_IMAGE_SERVICES, Order.XML_IMAGE_SERVICE);
	}
	
	//returns the lab-crop-services node
	public Element imageCropServicesToXml(Document doc, String strServices, LabPrintLab lab) {
		Map hm = this.parseLabOrderServices(strServices, lab);
		return servicesToXml(doc, hm, lab, Order.LAB_CROP_SERVICES, Order.XML_CROP_SERVICE);
	}

	//returns true if has composite image services
	//like the other appendCompositeImageServices, but writes each service as its own element
	private boolean appendCompositeImageServices(ImageData iData, Document doc, Element appendTo, String tag, LabPrintLab lab) {
		//composite crop sets have crop set type 5
		ArrayList list = iData.getCropSets(this, CropSet.PARENT_COMPOSITE);
		boolean b = false;
		Iterator itr2 = list.iterator();
		while (itr2.hasNext()) {
			CropSet c = (CropSet) itr2.next();
			Element sizeNode = doc.createElement(Order.IMAGE_SIZE);
			sizeNode.setAttribute("crop-set-id", new Long(c.getId()).toString());
			sizeNode.appendChild(XmlUtils.createNode(doc, "width", new Double(0)));
			sizeNode.appendChild(XmlUtils.createNode(doc, "height", new Double(0)));
			sizeNode.appendChild(XmlUtils.createNode(doc, Order.IMAGE_QTY, new Integer(0)));
			//will be services for an image, crop set id, and the composite
			//image size id
			String sers = this.getCropAndPrintLevelServices(iData.getID(), String.valueOf(c.getId()), ImageSize.COMPOSITE_DUMMY_SIZE.getID());
			if (sers != null && !"".equals(sers)) {
				//now get the hashmap of all our services
				Map servicesMap = this.parseLabOrderServices(sers, lab);
				Element servNode = doc.createElement(Order.LAB_CROP_SERVICES);
				Iterator itr = servicesMap.values().iterator();
				while (itr.hasNext()) {
					Service serv = (Service)itr.next();
					if (serv == null) {
						System.out.println(new StringBuffer(" servicesMap ").append(servicesMap)
							.append(" sers ").append(sers)
							.append(" idata ").append(iData)
							.append(" cid ").append(c.getId()).toString());
						continue;
					}
					Element service = doc.createElement(tag);
					service.appendChild(XmlUtils.createNode(doc, "id", serv.getID()));
					service.appendChild(XmlUtils.createNode(doc, "description", serv.getDescription()));
					servNode.appendChild(service);
				}
				sizeNode.appendChild(servNode);
				b = true;
			}
			appendTo.appendChild(sizeNode);
		}
		return b;
	}
	
	/**
	 * One element per map value, in the map's iteration order.
	 */
	public Element servicesToXml(Document doc, Map servicesMap, LabPrintLab lab, String servicesTag, String individualTag) {
		Element servNode = doc.createElement(servicesTag);
		Iterator itr = servicesMap.values().iterator();
		while (itr.hasNext()) {
			Service serv = (Service) itr.next();
			if (serv == null)
				continue;
			Element service = doc.createElement(individualTag);
			service.appendChild(XmlUtils.createNode(doc, "id", serv.getID()));
			service.appendChild(XmlUtils.createNode(doc, "description", serv.getDescription()));
			servNode.appendChild(service);
		}
		return servNode;
	}
	
	/**
	 * Copies the first DigitalTemplate element of the composite template into this document.
	 * importNode makes a deep copy owned by doc, because a node from another DOM document cannot
	 * be appended directly. Any failure, including an empty node list, is rethrown as a
	 * NullPointerException carrying the cause's text, and that aborts the whole getLabOrderXml
	 * call.
	 */
	private void appendCompositeTemplate(ImageData iData, Document doc, Element elem){
		Document doc2;
		try{
			doc2 = CompositeUtils.getCompositeTemplateXML(iData, iProj);
			NodeList nList = doc2.getElementsByTagName("DigitalTemplate");
			elem.appendChild(doc.importNode(nList.item(0), true));
		}
		catch(Exception e){
			e.printStackTrace();
			throw new NullPointerException(new StringBuffer("Could not find Composite Template: ").append(e).toString());
		}
	}

}
