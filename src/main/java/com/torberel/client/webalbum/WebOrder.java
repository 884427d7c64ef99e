/*
 * Downloads web storefront orders and turns them into local print orders in the current image
 * project. The first constructor does the whole job: it downloads the order IDs' images, per-image
 * size lines and album contents, merges them into a new or the current order, and marks the web
 * orders processed. The second constructor only prepares state; addMarketOrder then fills the
 * image list from a MarketOrder's products. Both paths collect OrderImage entries, each holding
 * OrderLineItem objects, in mImageList. processOrder then turns those into quantities, crop sets
 * and services on an Order, with size strings resolved through mapStringImageSizes. Failed
 * downloads, count mismatches and missing images or sizes are reported as OrderIncomplete.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.client.group.AlbumGroup;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.webalbum.WebAlbumExceptions.OrderIncomplete;
import com.torberel.core.manage.order.MarketOrder;
import com.torberel.core.manage.order.OrderManageConfigData;
import com.torberel.core.manage.order.StorefrontOrderPackage;
import com.torberel.core.manage.order.StorefrontOrderPrint;
import com.torberel.core.manage.order.StorefrontOrderProduct;
import com.torberel.core.studio.StudioProject;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebOrder extends Order {

	/**
	 * Taken from the static ImageMain.mainImageMain in construct, not from the constructor
	 * argument; used only for the editor order display and the invoice notification.
	 */
	private ImageMain imageMain1 = null;
	/**
	 * The project the order belongs to; it must be set before setupStringOrderSizes runs, because
	 * that method reads its lab.
	 */
	private ImageProject iProj = null;
	/**
	 * Images to order, each with its line items; filled by buildOrder or addMarketOrder and
	 * consumed by processOrder in addAsNewOrder or addToCurrentOrder.
	 */
	private List mImageList;
	/**
	 * Passed to WebAlbumUtils.getWebCropSet in getOrderCropSet to load the stored web crop for
	 * each image.
	 */
	private String albumID = null;
	/**
	 * Maps size names such as "4x6" and their inverse "6x4" to the same ImageSize; a lookup miss
	 * yields null, which processOrder rejects.
	 */
	private HashMap mapStringImageSizes = null;
	/**
	 * Messages for album pages that carry a service, rebuilt on each call to handleAlbumOrders.
	 */
	private List albumServices = null;
	/**
	 * Stays null on the download-by-ID path; addAsNewOrder, processOrder and the drop-ship methods
	 * branch on that.
	 */
	private MarketOrder mMarketOrder;
	/**
	 * When false, WebAlbumUtils queries are made with that flag, and addMarketOrder skips packages
	 * marked "photoalbum".
	 */
	private boolean mOrderPrintAlbumImages;

	public WebOrder(ImageMain imageMain, String tokenizedIDs, String strName, String albumID, boolean orderPrintAlbumImages) throws OrderIncomplete{
		// The order number is the project's current order count plus one, so with 4 existing
		// orders this becomes order 5.
		super(imageMain.getProject().getNumberOfOrders() + 1, strName, imageMain.getProject());

		this.setOrderNumber(imageMain.getProject().getNumberOfOrders() + 1);
		construct(albumID, imageMain.getProject(), orderPrintAlbumImages);
		
		// A null name means the downloaded items are merged into the project's current order
		// instead of creating a new one.
		boolean bNewOrder = strName != null;
		
		String[] orderIDs = getOrderIDs(tokenizedIDs);

		// buildOrder must run before the add step, because it fills mImageList, which processOrder
		// reads.
		buildOrder(orderIDs);

		if (bNewOrder)
			addAsNewOrder();
		else
			addToCurrentOrder();

		// Retrieves and stores the Billing and Shipping information for drop shipping
		// of the first order that is being downloaded.
		downloadBillingShippingInfo(orderIDs);
		
		// Runs last, so an OrderIncomplete thrown by any earlier step leaves the web orders
		// unmarked.
		setOrdersToProcessed(orderIDs);		
	}
		
	/**
	 * Downloads nothing; the caller is expected to feed products through addMarketOrder before
	 * adding the order.
	 */
	public WebOrder(String orderName, String eventIden, StudioProject project)
	{
		super(orderName,
			  project.imageProject());
		this.setOrderNumber(project.imageProject().getNumberOfOrders() + 1);
		// Boolean.valueOf gives true only for "true" in any letter case; a missing preference
		// (null) or any other text gives false.
		boolean orderPrintAlbumsOn = Boolean.valueOf(OrderManageConfigData.getOMPref("place-orders-on-photo-albums"));
		construct(eventIden, project.imageProject(), orderPrintAlbumsOn);
	}
	
	/**
	 * Shared setup for both constructors; iProj is assigned before setupStringOrderSizes because
	 * that call reads iProj.getLab().
	 */
	private final void construct(String eventIden, ImageProject project, boolean orderPrintAlbumImages)
	{
		imageMain1 = ImageMain.mainImageMain;
		iProj = project;
		albumID = eventIden;
		mapStringImageSizes = setupStringOrderSizes();
		albumServices = new ArrayList();
		mOrderPrintAlbumImages = orderPrintAlbumImages;
	}
	
	/**
	 * Builds mImageList from the market order's products and downloads its photo albums. It
	 * returns the order ID when at least one standard print was found, or null after marking the
	 * market order idle with a status message.
	 */
	public String addMarketOrder(MarketOrder marketOrder) throws OrderIncomplete{
		String returnVal = null; //This will return the order id if the order was successfully added
		
		mMarketOrder = marketOrder;
		// Starts a fresh list, so a second call discards images gathered by the previous one.
		mImageList = new ArrayList();
		
		if(mMarketOrder.getProductList() != null && mMarketOrder.getProductList().size() > 0)
		{
			// The product map's values are sets of StorefrontOrderProduct; each set is walked in
			// turn.
			Object[] fullProductList =  ((HashMap<String, HashSet<StorefrontOrderProduct>>)mMarketOrder.getProductList()).values().toArray();
			Object[] ordersForThisProduct;
			for(int i = 0; i < fullProductList.length; i++) //Loop through the products
			{
				ordersForThisProduct = ((HashSet<StorefrontOrderProduct>)fullProductList[i]).toArray();
				for(int j = 0; j < ordersForThisProduct.length; j++) //Loop through each order of this product
				{
					StorefrontOrderProduct product = (StorefrontOrderProduct)ordersForThisProduct[j];	
					// Custom photographer products are skipped entirely and never reach the image
					// list.
					if(!product.isCustomPhotographerProduct())
					{
						// A product marked with the unknown-package attribute is handled as a
						// single print rather than a package.
						if(!product.isStorefrontPackage() || product.getAttributes().contains("ERROR___UNKNOWN_PACKAGE_TYPE"))  //This is only a print
						{							
							ImageData iData = ((StorefrontOrderPrint)product).getImageData();
							OrderImage imageItem = new OrderImage(iData, mMarketOrder.getOrderIden());
							// If the print's size string is not among the lab's standard sizes
							// this is null; the line item is still added and processOrder later
							// throws for it.
							ImageSize imageSize = (ImageSize)mapStringImageSizes.get(((StorefrontOrderPrint)product).getSize());
							//Make sure that everything was in the system before we add it.
							if(iData != null && imageItem != null)
							{
								//Create new List with the services.
								List services = ((StorefrontOrderPrint)product).getStandardServicesList();
								// Services are reduced to their service codes, the form
								// processOrder passes on to the order.
								List newServiceList = new ArrayList();
								if(services.size() > 0)
								{
									Iterator itr = services.iterator();
									while(itr.hasNext())	
									{
										StorefrontOrderProduct.StorefrontService ss = (StorefrontOrderProduct.StorefrontService)itr.next();
										newServiceList.add(ss.getServiceCode());
									}
								}
								OrderLineItem lineItem = new OrderLineItem(imageSize, ((StorefrontOrderPrint)product).getQuantity(), newServiceList);
								String cropString = ((StorefrontOrderPrint)product).getWebCropTokenString(); 
								// An empty or null crop string leaves cropRect null, which
								// getOrderCropSet treats as "customer did not crop".
								if(cropString != null && !"".equals(cropString))
								{
									lineItem.setCropRect(parseWebCropDimensions(cropString));
									lineItem.setCropModified(((StorefrontOrderPrint)product).getDidCustomerModifyCrop());
								}	
								imageItem.addLineItem(lineItem);
								// Each print gets its own OrderImage, so two prints of the same
								// image become two entries, and processOrder sums their
								// quantities.
								mImageList.add(imageItem);
							}							
						}
						else //This is a package
						{
							// Photo album packages are skipped unless ordering on album images is
							// enabled; other packages always proceed.
							if ( !product.getAttributes().contains("photoalbum") || mOrderPrintAlbumImages )
							{
								// Each print quantity inside the package is multiplied by the
								// package quantity: 2 prints in a package ordered 3 times give a
								// line item of 6.
								int quantityMultiplier = ((StorefrontOrderPackage)product).getQuantity();
								//loop through the sets and the print lines
								Iterator setsIterator, itemIterator;
								// The map's values are sets of StorefrontOrderPrint; every print
								// in every set is expanded.
								Map packagePrintSetMap = ((StorefrontOrderPackage)product).getPackagePrintSetMap();
								setsIterator = packagePrintSetMap.values().iterator();
								while(setsIterator.hasNext())
								{
									Set printSets = (Set)setsIterator.next();
									itemIterator =  printSets.iterator();
									while(itemIterator.hasNext())
									{
										StorefrontOrderPrint print = (StorefrontOrderPrint)itemIterator.next();
										// Custom photographer prints inside a package are skipped,
										// like stand-alone custom products.
										if (!print.isCustomPhotographerProduct())
										{
											ImageData iData = print.getImageData();
											OrderImage imageItem = new OrderImage(iData, mMarketOrder.getOrderIden());
											ImageSize imageSize = (ImageSize)mapStringImageSizes.get(print.getSize());
											if(iData != null && imageItem != null)
											{
												// Create new List with the services.
												List services = print.getStandardServicesList();
												List newServiceList = new ArrayList();
												if(services.size() > 0) 
												{
													Iterator itr = services.iterator();
													while(itr.hasNext()) 
													{
														StorefrontOrderProduct.StorefrontService ss = (StorefrontOrderProduct.StorefrontService)itr.next();
														newServiceList.add(ss.getServiceCode());
													}
												}
												OrderLineItem lineItem = new OrderLineItem(imageSize, print.getQuantity()*quantityMultiplier, newServiceList);
												String cropString = print.getWebCropTokenString(); 
												if(cropString != null && !"".equals(cropString)) 
												{
													lineItem.setCropRect(parseWebCropDimensions(cropString));
													lineItem.setCropModified(print.getDidCustomerModifyCrop());
												}
												imageItem.addLineItem(lineItem);
												mImageList.add(imageItem);
											}	
										}
									}
								}
							}						
						}
					}
				}
			}		
		}

		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		// Download Online Photo Albums
		// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	    String orderID = mMarketOrder.getOrderIden();
		// handleAlbumOrders takes an array, so the single market order ID is wrapped in a
		// one-element array.
		String[] order_ids = new String[1];
		order_ids[0] = orderID;
		try 
		{
			// Albums are downloaded even when no standard prints were found, and each one is added
			// to the project as a group.
			albumServices = handleAlbumOrders(order_ids);
		}
		catch (OrderIncomplete e) 
		{
			// The display name is set on the exception before it is rethrown, so the caller sees
			// the album-specific heading.
			e.orderManagementErrorName = "Problem Downloading Online Photo Album";  
		
			e.printStackTrace();		
			throw e;
		}
		//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		if(mImageList.size() == 0)
		{
			mMarketOrder.clearErrorMessages();
			// Clear the warning messages as well
			mMarketOrder.clearWarningMessages();
			// The status distinguishes an order whose products were all filtered out from one with
			// no products at all.
			if(mMarketOrder.getProductList() != null && mMarketOrder.getProductList().size() > 0)
			{
				mMarketOrder.setPropertyStatus("No Standard Products Ordered", true);
			}
			else
			{
				mMarketOrder.setPropertyStatus("No Products were Found for This Order", true);
			}				
			mMarketOrder.setStateToIdle();
		}
		else
		{
			returnVal = orderID;
		}
		
		return returnVal;
	}
	
	/**
	 * Downloads and stores the billingShippingInfo
	 */
	private void downloadBillingShippingInfo(String[] orderIDs) throws OrderIncomplete
	{
		// Fetches the drop-ship fields by position from the downloaded list and stores them on the
		// project's current order, then saves it.
		ArrayList list = null;
		
		try 
		{
			// An IOException becomes OrderIncomplete, which stops the first constructor before the
			// orders are marked processed.
			list = WebAlbumUtils.getOrderShippingAndBillingInfo(orderIDs[0]);
		} 
		catch (IOException ioe) 
		{
			throw new OrderIncomplete("There was a problem downloading the orders billing and shipping information");
		}
		
		Map map = new HashMap();
		map.put("drop-ship-type", "storefront");
		// Positions 8 to 14 supply the name, address, city, state, zip and phone, and position 7
		// the email; each entry is in "key=value" form.
		map.put("drop-ship-first-name", getBillingShippingValue((String)list.get(8)));
		map.put("drop-ship-last-name", getBillingShippingValue((String)list.get(9)));
		map.put("drop-ship-address-1", getBillingShippingValue((String)list.get(10)));
		map.put("drop-ship-city", getBillingShippingValue((String)list.get(11)));
		map.put("drop-ship-state", getBillingShippingValue((String)list.get(12)));
		map.put("drop-ship-zip", getBillingShippingValue((String)list.get(13)));
		map.put("drop-ship-phone", getBillingShippingValue((String)list.get(14)));
		map.put("drop-ship-email", getBillingShippingValue((String)list.get(7)));

		// The info goes to iProj.getOrder(), the project's current order, which may differ from
		// this object.
		iProj.getOrder().addBillingShippingInfo((HashMap)map);
		iProj.getOrder().saveOrderManually();
	}
	
	/**
	 * Returns the text after the first "=", so "city=Springfield" gives "Springfield" and "a=b=c"
	 * gives "b=c"; it returns null when there is no "=".
	 */
	private String getBillingShippingValue(String str)
	{
		int index = str.indexOf("=");
		if (index == -1)
			return null;
		return str.substring(index + 1);
	}
	
	/**
	 * Downloads the image list, then each image's size lines, then the albums; the order matters
	 * because getImagesOrders fills line items on the images getOrderedImages created.
	 */
	private void buildOrder(String[] orderIDs) throws OrderIncomplete
	{
		mImageList = getOrderedImages(orderIDs);
		
		//getImagesOrders downloads and constructs an in memory representaion of the order
		getImagesOrders(mImageList);

		// downloads each ordered album and adds it to the project as a group
		albumServices = handleAlbumOrders(orderIDs);
	}
	
	/**
	 * Adds the gathered items to this order, registers it with the project (the flag tells
	 * addOrder whether it came from a market order) and saves. Only orders downloaded by ID update
	 * the editor's order display; the invoice view is always notified.
	 */
	public void addAsNewOrder() throws OrderIncomplete {
		processOrder(mImageList, this);
		File newOrderFile = iProj.addOrder(this, mMarketOrder == null);
		if (mMarketOrder != null)
		{
			// The market order keeps the path of the saved order file.
			mMarketOrder.setOrderFileLocation(newOrderFile.getAbsolutePath());
		}
		iProj.saveProject();
		
		if(mMarketOrder == null)
		{
			// Notify the order display that there is a new order.
			imageMain1.getImageEditor().getOrderDisplay().setOrder(this);
			// Make the order panel
			imageMain1.getImageEditor().getOrderDisplay().setTextFields();
		}
		
		imageMain1.getInvoiceMain().orderChanged(this);
	}

	/**
	 * Merges the gathered items into the project's current order, adding quantities to existing
	 * ones, then notifies and saves the project.
	 */
	public void addToCurrentOrder() throws OrderIncomplete {
		processOrder(mImageList, iProj.getOrder());
		iProj.orderChanged(iProj.getOrder());
		iProj.saveProject();
	}

	public List getAlbumServices() {
		return albumServices;
	}

	/**
	 * StringTokenizer treats each of '|' and '*' as a delimiter and drops empty tokens, so "A|*|B"
	 * gives ["A", "B"]. Without the marker the whole string is one ID.
	 */
	private String[] getOrderIDs(String strIDs)	{
		if (strIDs.indexOf("|*|") != -1) {
			StringTokenizer toke = new StringTokenizer(strIDs, "|*|");
			String[] ids = new String[toke.countTokens()];
			for (int x = 0; toke.hasMoreTokens(); x++)
				ids[x] = toke.nextToken();
			return ids;
		} else {
			String[] ids = new String[1];
			ids[0] = strIDs;
			return ids;
		}
	}

	/**
	 * 
	 * Returns list of OrderImages for each image in the order that is online.  
	 */
	private List getOrderedImages(String[] orderIDs) throws OrderIncomplete
	{	
		// Checks that the server's expected image count matches the downloaded name lists, then
		// resolves each name to a project image. It returns one OrderImage per name, with no line
		// items yet.
		String errMsg = "Could not validate number of images in order.";
		
		// get expected number of images in the orders
		int numImages = 0;
		for (int ct = 0; ct < orderIDs.length; ct++) 
		{
			int x = WebAlbumUtils.getNumOrderedImages(orderIDs[ct], mOrderPrintAlbumImages);
			// -1 from the count query means the count could not be read, and it aborts the whole
			// download.
			if (x == -1)
				throw new OrderIncomplete(errMsg);
			numImages += x;
		}
		
		// download list of image names and make sure each image is valid for that order
		HashMap names = new HashMap();
		int downloadedImages = 0;
		try 
		{
			for (int ct = 0; ct < orderIDs.length; ct++) 
			{
				ArrayList list = WebAlbumUtils.getOrderedImages(orderIDs[ct], mOrderPrintAlbumImages);
				if (list == null)
					throw new OrderIncomplete(errMsg);
				downloadedImages += list.size();
				// Keyed by order ID; HashMap iteration means the returned images need not follow
				// the order of orderIDs.
				names.put(orderIDs[ct], list);
			}
		} 
		catch (IOException ioe) 
		{
			throw new OrderIncomplete(errMsg);
		}

		// A total mismatch, for example 5 expected and 4 listed, rejects all the orders together.
		if (downloadedImages != numImages)
			throw new OrderIncomplete(errMsg);
	
		// add each image's data to the list along with the its orderID
		ArrayList orderImagesList = new ArrayList();
		Map.Entry me;
		Iterator itr = names.entrySet().iterator();
		for (int ct = 0; itr.hasNext(); ct++) 
		{
			me = (Map.Entry) itr.next();
			Iterator itr2 = ((ArrayList) me.getValue()).iterator();
			while (itr2.hasNext()) {
				String name = (String) itr2.next();
				ImageData iData = getImageData(name);
				if (iData == null)
					throw new OrderIncomplete("Image is not in this project: " + name);
				orderImagesList.add(new OrderImage(iData, (String) me.getKey()));
			}
		}
		
		return orderImagesList;
	}

	/**
	 * Linear scan over all project images, comparing each ImageData name exactly; it returns the
	 * first match, or null when no image has that name.
	 */
	private ImageData getImageData(String imageName)
	{
		ImageData result = null;
		ImageData iData;
		
		Iterator iter = iProj.getAllImageNames().iterator();
		while( iter.hasNext()) 
		{
			iData = iProj.getImageData((String) iter.next());
			
			if( iData.getName().equals(imageName) ) 
			{
				result = iData;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * For each image, downloads the size lines and checks their number against the server's count.
	 * A mismatch is logged to stderr and thrown; a match is parsed into line items by
	 * setImagesOrders.
	 */
	private void getImagesOrders(List orderImages) throws OrderIncomplete
	{
		try 
		{
			Iterator itr = orderImages.iterator();
			while (itr.hasNext()) 
			{
				OrderImage oImage = (OrderImage) itr.next();
				String orderID = oImage.getOrderID();
				String imageName = oImage.getImageData().getName();
				int x = WebAlbumUtils.getNumOrderedImageSizes(orderID, imageName,mOrderPrintAlbumImages);
				ArrayList list = WebAlbumUtils.getOrderedImageSizes(orderID, imageName, mOrderPrintAlbumImages, SystemPreferences.TORBEREL_BUILD);
				if (list == null || x != list.size()) {
					System.err.println("Error downloading image's order: number of sizes downloaded different from expected number.");
					System.err.println("Order ID = " + orderID + ", Image = " + imageName);
					System.err.println("Expecting " + x + " items, found " + (list == null ? "null" : String.valueOf(list.size())) + ": ");
					if( list != null ) 
					{
						Iterator iter = list.iterator();
						while( iter.hasNext() )
							System.err.println(iter.next().toString());
					}
					throw new OrderIncomplete("Error downloading image's order: " + imageName
							+ ", number of sizes downloaded different from expected number");
				}
				setImagesOrders(oImage, list);
			}
		} 
		catch (IOException ioe) 
		{
			throw new OrderIncomplete("Error downloading image's order", ioe);
		}
	}

	/**
	 * For each order ID, downloads its album IDs and builds one project group per album. It
	 * returns the service messages of all albums combined.
	 */
	private List handleAlbumOrders(String [] orderIDs) throws OrderIncomplete
	{
		List serviceList = new ArrayList();
		
		for (int orderIndex=0; orderIndex<orderIDs.length; ++orderIndex)
		{
			String orderID = orderIDs[orderIndex];
			
			List orderSpecificAlbumIDs = getOrderSpecificAlbums(orderID);
			
			String lastName = "";
			try 
			{
				// If the last name cannot be downloaded the error is printed and the empty name is
				// kept, so the group name still forms.
				lastName = WebAlbumUtils.getOrderLastName(orderID);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
		
			Iterator albumIter = orderSpecificAlbumIDs.iterator();
			while (albumIter.hasNext())
			{
				List albumServiceList = handleAlbumSpecificOrder(lastName, orderID, (String)albumIter.next());
				
				serviceList.addAll(albumServiceList);
			}
		}
		
		return serviceList;
	}
	
	/**
	 * Each album entry is "name|*|sequence" with an optional "|*|service". The image goes to
	 * position sequence minus 1 in a new AlbumGroup sized to the entry count, and the group is
	 * added to the project and saved.
	 */
	private List handleAlbumSpecificOrder(String lastName, String orderID, String albumID) throws OrderIncomplete
	{
		List serviceList = new ArrayList();
		
		List albumImages = getAlbumSpecificImages(orderID, albumID);
		
		// For example, last name "Lee", order "77" and album "3" give "Album - Lee (Order 77,
		// Album 3)".
		String groupName = "Album - " + lastName + " (Order " + orderID +
				", Album " + albumID + ")";
		ImageGroup albumGroup = new AlbumGroup(groupName, iProj, albumImages.size());
		
		
		int imageNumber=1;
		Iterator imageIter = albumImages.iterator();
		while (imageIter.hasNext())
		{
			String imageInfo = (String)imageIter.next();
			
			StringTokenizer tokenizer = new StringTokenizer(imageInfo, "|*|");
			// StringTokenizer throws NoSuchElementException if an entry has fewer than two tokens.
			String imageName = tokenizer.nextToken();
			String sequence = tokenizer.nextToken();
			String service = null;
			if (tokenizer.hasMoreTokens())
				service = tokenizer.nextToken();
			
			ImageData imageData = getImageData(imageName);
			if (imageData == null)
				throw new OrderIncomplete("Could not find image from album in project: " + imageName);
			
			// A page with a service yields a message such as "Album 3, Page 2: img.jpg". The page
			// number counts images added so far starting at 1, not the sequence value.
			if (service != null && service.length() > 0)
				serviceList.add("Album " + albumID + ", Page " + imageNumber + ": " + imageName);
			
			try
			{
				// Sequence numbers are 1-based: sequence "1" inserts at index 0.
				int insertIndex = Integer.parseInt(sequence)-1;
				albumGroup.addImage(imageData, false, insertIndex);			
				imageNumber++;
			}
			catch (NumberFormatException e)
			{
				throw new OrderIncomplete("Invalid sequence number for image in album: " + imageName);
			}			
		}
		
		ImageProject project = iProj;
		project.addGroup(albumGroup);
		project.saveProject();
		
		return serviceList;
	}
	
	/**
	 * When the expected album count is 0 it returns an empty list without downloading; otherwise
	 * the downloaded list must match the count exactly.
	 */
	private List getOrderSpecificAlbums(String orderID) throws OrderIncomplete
	{
		String errorPrefix = "Error while downloading albums:  ";
		List resultList = new ArrayList();
		
		//get expected number of albums
		int numOrderSpecificAlbums = WebAlbumUtils.getNumOrderedAlbums(orderID);
		if (numOrderSpecificAlbums != 0)
		{
			try 
			{
				resultList = WebAlbumUtils.getOrderedAlbums(orderID);
			} 
			catch (IOException e) 
			{
				throw new OrderIncomplete(errorPrefix + e);
			}
			
			if (numOrderSpecificAlbums != resultList.size())
				throw new OrderIncomplete(errorPrefix + "mismatch in number of albums downloaded");
		}
		
		return resultList;
	}

	/**
	 * Same pattern as getOrderSpecificAlbums: a count of 0 skips the download, and a count
	 * mismatch throws.
	 */
	private List getAlbumSpecificImages(String orderID, String albumID) throws OrderIncomplete
	{
		String errorPrefix = "Error while downloading images for an album:  ";
		List resultList = new ArrayList();
		
		//get expected number of images
		int numImages = WebAlbumUtils.getNumAlbumImages(orderID, albumID);
		if (numImages != 0)
		{
			try 
			{
				resultList = WebAlbumUtils.getAlbumImages(orderID, albumID);
			} 
			catch (IOException e) 
			{
				throw new OrderIncomplete(errorPrefix + e);
			}
			
			if (numImages != resultList.size())
				throw new OrderIncomplete(errorPrefix + "mismatch in number of images downloaded");
		}
		
		return resultList;
	}	
	
	/**
	 * Each size line is "size=quantity=crop=modified=service...". For example, "4x6=2=0=1=S1"
	 * gives size 4x6, quantity 2, no crop (the crop "0"), crop modified true and services [S1].
	 */
	private void setImagesOrders(OrderImage oImage, ArrayList list) throws OrderIncomplete
	{	
		try
		{
			for (Iterator iter = list.iterator(); iter.hasNext(); ) 
			{					
					String strToke = (String) iter.next();
				
					// StringTokenizer drops empty fields, so "4x6==0" would shift later fields
					// into earlier positions.
					StringTokenizer tokenizer = new StringTokenizer(strToke, "=");
					int curTokenIndex = 0;
					OrderLineItem lineItem = new OrderLineItem();
					List services = new ArrayList();
					
					while (tokenizer.hasMoreTokens())
					{
						String token = tokenizer.nextToken();
						
						switch (curTokenIndex)
						{
							case 0:
							{
								// handle imageSize
								ImageSize iSize = (ImageSize)mapStringImageSizes.get(token);
								lineItem.setImageSize(iSize);
								break;
							}
						
							case 1:
							{
								// handle quantity
								lineItem.setQuantity(Integer.parseInt(token));
								break;
							}
							
							case 2:
							{
								// handle crop rectangle
								lineItem.setCropRect(parseWebCropDimensions(token));
								break;
							}
					
							case 3:
							{
								// was crop modified? (1 or 0)
								lineItem.setCropModified(token.equals("1"));
								break;
							}
							
							default:
							{
								// remaining tokens refer to services
								services.add(token);
							}
						}
						
						++curTokenIndex;
					}
					
					lineItem.setServices(services);
					
					// add line item to OrderImage
					oImage.addLineItem(lineItem);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new OrderIncomplete("Problem generating order.");
		}
	}

	/**
	 * Parses "key:value" pairs separated by commas into a rectangle of fractions.
	 * "x:.25,y:.5,h:.1,w:.2" gives x 0.25, y 0.5, width 0.2 and height 0.1. Keys may come in any
	 * order, unknown keys are ignored and missing ones stay 0; null or "0" gives null.
	 */
	public static Rectangle2D parseWebCropDimensions(String strToParse)
	{
		Rectangle2D cropRect = null;
		
		if (strToParse != null && !strToParse.equals("0"))
		{
		// we have crop information, parse it (ex: "x:.2538,y:.3725,h:.2527,w:.4018")
			double cropX = 0, 
				   cropY = 0, 
				   cropWidth = 0, 
				   cropHeight = 0;
			
			StringTokenizer cropTokenizer = new StringTokenizer(strToParse, ":,");
			while (cropTokenizer.hasMoreTokens())
			{
				String fieldTypeToken = cropTokenizer.nextToken();
				// Expects every key to be followed by a value; a trailing key with no value makes
				// nextToken throw NoSuchElementException.
				String fieldValueToken = cropTokenizer.nextToken();
				double fieldValue = Double.parseDouble(fieldValueToken);
				
				if (fieldTypeToken.equals("x"))
					cropX = fieldValue;
				else if (fieldTypeToken.equals("y"))
					cropY = fieldValue;
				else if (fieldTypeToken.equals("w"))
					cropWidth = fieldValue;
				else if (fieldTypeToken.equals("h"))
					cropHeight = fieldValue;
			}
			
			cropRect = new Rectangle2D.Double(cropX, cropY, cropWidth, cropHeight);
		}
		
		return cropRect;
	}
	
	/**
	 * Adds each line item to thisOrder: its size must be known, a crop set is chosen or created,
	 * its quantity is added to any existing quantity for the same image, crop and size, and its
	 * services are attached.
	 */
	private void processOrder(List list, Order thisOrder) throws OrderIncomplete
	{
		Iterator itr = list.iterator();
		while (itr.hasNext())
		{
			OrderImage oImage = (OrderImage)itr.next();
			ImageData iData = oImage.getImageData();
			List lineItems = oImage.getLineItems();
			Iterator iter = lineItems.iterator();
			while (iter.hasNext())
			{
				OrderLineItem lineItem = (OrderLineItem)iter.next();
				List services = lineItem.getServices();
				ImageSize iSize = lineItem.getImageSize();		
				
				if (iSize == null)
				{
					String msg = null; 
					// The message depends on the path: market orders name the order number and ask
					// for a manual import.
					if( mMarketOrder == null )
					{
						msg = "Could not find image size associated with order!";
					}
					else 
					{	
						msg = "When downloading order #" + mMarketOrder.getOrderIden() + ", " +
						" there were image sizes that cannot be found. This order will have to be imported manually.";					
					}
				
					OrderIncomplete oi = new OrderIncomplete(msg);
					oi.orderManagementErrorName = "Your Lab's Catalog is Missing Required Products";
					throw oi;
				}
					
							
				// Get printCropSet here
				CropSet orderCropSet = getOrderCropSet(thisOrder, iData, lineItem);
				
				// Add the quantity here.
				int qty = lineItem.getQuantity();
				// Quantities accumulate: an existing 1 plus a new 2 is stored as 3.
				qty += thisOrder.getQty(iData, orderCropSet, iSize);
				thisOrder.updateQty(iData, orderCropSet, iSize, qty, false);
				
				// For each service, add it:
				Iterator itr2 = services.iterator();
				while (itr2.hasNext())
				{
					String str = (String) itr2.next();
					if (str != null) //Just in case a bad order comes in
					{
						// The lab setting picks print-level services (per image, crop and size) or
						// image-level services keyed by the image ID concatenated with the crop
						// set ID.
						if (iProj.getLab().getAllowPrintLevelServices())
							thisOrder.addPrintLevelServices(iData.getID(), String.valueOf(orderCropSet.getId()), iSize.getID(), URLDecoder.decode(str), false);
						else
							thisOrder.addLabImageServices(iData.getID() + "" + orderCropSet.getId(), URLDecoder.decode(str), false);
					}
				}
				
			}
		}		
	}

	/**
	 * Maps a rectangle from one space into another by relative position and scale. With old
	 * (0,0,1,1), new (0.1,0.2,0.5,0.4) and rect (0.2,0.5,0.5,0.5), the result is
	 * (0.2,0.4,0.25,0.2). A zero-width or zero-height old space divides by zero.
	 */
	public static Rectangle2D transformRectangle(Rectangle2D oldSpace, Rectangle2D newSpace, Rectangle2D rectInOldSpace)
	{
		//pct position in oldSpace
		double xPct = (rectInOldSpace.getX() - oldSpace.getX()) / (oldSpace.getWidth());
		double yPct = (rectInOldSpace.getY() - oldSpace.getY()) / (oldSpace.getHeight());
		
		return new Rectangle2D.Double(newSpace.getX() + xPct * newSpace.getWidth(),
									newSpace.getY() + yPct * newSpace.getHeight(),
									rectInOldSpace.getWidth() * newSpace.getWidth() / oldSpace.getWidth(),
									rectInOldSpace.getHeight() * newSpace.getHeight() / oldSpace.getHeight());
	}
	
	@SuppressWarnings("unchecked")
	private CropSet getOrderCropSet(Order thisOrder, ImageData iData,
			OrderLineItem lineItem) throws OrderIncomplete {
		try 
		{
			ImageSize iSize = lineItem.getImageSize();
			CropSet storedCS = WebAlbumUtils.getWebCropSet(albumID, iData, iProj.getProjectDir());
			// A square stored crop on a non-square print becomes horizontal when the image is at
			// least about square-or-wider (aspect at least 0.999999), else vertical. A square
			// print always forces a square crop.
			if( storedCS.getCropType() == CropSet.SQUARE && iSize.getAspectRatio() != 1.0 )
			{
				if( iData.getAspectRatio() >= 0.999999 )
				{
					storedCS.setCropType(CropSet.HORIZONTAL);
				}
				else
				{
					storedCS.setCropType(CropSet.VERTICAL);
				}				
			}
			else if( iSize.getAspectRatio() == 1.0 )
			{
				storedCS.setCropType(CropSet.SQUARE);
			}
			
			Rectangle2D customerCropRect = lineItem.getCropRect();	
			int customerCropStatus = CropSet.CUSTOMER_DID_NOT_CROP;
			Dimension dim = iData.getHighResSize();
			double[] dbSize = new double[]{ dim.getWidth(), dim.getHeight() };
			
			if (customerCropRect != null)
			{
				// Create a new CropSet and order it
				Dimension highResSize = iData.getHighResOriginalSize();
					
				// The customer's crop coordinates are relative to the stored crop,
				// so make them relative to the full image space for later use on cropping
				//
				// The combination of CropSet coords and customer coords is: 
				//
				// point ( x ) = ( currentPoint ( x ) * crop ( width ) + crop ( left ) )
        		//       ( y )   ( currentPoint ( y )  * crop ( height ) + crop ( top ) )
				Rectangle2D combinedRect = transformRectangle(new Rectangle2D.Double(0, 0, 1, 1), storedCS.getCropSetLocation(), customerCropRect);
	
				// Convert this into pixel size
				double[] printSize = new double[] { combinedRect.getWidth() * highResSize.getWidth(), combinedRect.getHeight() * highResSize.getHeight() };
				
				// Create and store the CropSet
				CropSet customerCropSet = iData.createCropSet(printSize, -1.0, 1.0, -1, CropSet.PARENT_CUSTOMER, false, storedCS.getOrderFileNumber()); 
				customerCropSet.setCropSetLocation(combinedRect);
				customerCropSet.setCropSetRotation(storedCS.getCropSetRotation());
				iData.addCropSet(customerCropSet);
				
				// A customer crop records whether it was adjusted or only viewed; otherwise the
				// status stays CUSTOMER_DID_NOT_CROP.
				customerCropStatus = lineItem.wasCropModified() ? CropSet.CUSTOMER_ADJUSTED_CROP : CropSet.CUSTOMER_LOOKED_AT_CROP;
				
				storedCS = customerCropSet;
			}
			else
			{
				// Resets the stored crop to the print's aspect ratio before any comparison, so
				// matches below use the resized location.
				CropSet.resetCropSet(iSize.getAspectRatio(), storedCS.getCropSetPercentageSize(dim), dbSize, storedCS, false);
				// Special case: if there are no crops yet, create a default crop
				if (iData.getCropSets(thisOrder).size() == 0) 
					iData.getDefaultCropSet(thisOrder);
				
				// Now, check if there are any crops with the same default crop - then reuse 
				// it (to make the batching more optimal). This is only done when 
				// there are services to be ordered.
				if( lineItem.getServices().size() > 0 )
				{	
					ArrayList list = iData.getCropSets(thisOrder, CropSet.PARENT_WEB);
					Iterator itr = list.iterator();
					while (itr.hasNext()) {
						CropSet cSet = (CropSet) itr.next();
						
						String sers = thisOrder.getLabImageService(iData.getID()+""+cSet.getId());
						if ( sers == null ) // only reuse a cropset that has no lab image services
						{
							if( cSet.getCropSetLocation().equals(storedCS.getCropSetLocation()))
							{				
								iData.saveCropSets();
								return cSet;
							}
							
							// Ok, we don't have the same crop - recycle this if possible
							ArrayList ht;
							// A crop set with no orders on it is recycled by overwriting its type,
							// location, rotation and size with the stored crop's.
							if( (ht =thisOrder.getCropsOrders(iData, cSet)).size() == 0 )
							{
								// Turn it into the one that we want.
								// Copy over the new
								int storedType = storedCS.getCropType();
								int cropType = iSize.getAspectRatio() == 1.0 ? CropSet.SQUARE : storedType;
								
								if( storedCS.getCropType() == CropSet.SQUARE && iSize.getAspectRatio() != 1.0 )
								{
									if( iData.getAspectRatio() >= 0.999999 )
									{
										cropType = CropSet.HORIZONTAL;
									}
									else
									{
										cropType = CropSet.VERTICAL;
									}				
								}
								
								cSet.setCropType(cropType);
								cSet.setCropSetLocation(storedCS.getCropSetLocation());
								cSet.setCropSetRotation(storedCS.getCropSetRotation());
								// Reset it's size
								CropSet.resetCropSet(iSize.getAspectRatio(), storedCS.getCropSetPercentageSize(dim), dbSize, cSet, false);
	
								iData.saveCropSets();
					
								return cSet;
							}
						}
					}
				}
				else 
				{
					// Without services, the rest of the method works on the result of cloneCropSet
					// instead of the stored crop object.
					storedCS = storedCS.cloneCropSet(); 
					if (iSize.getAspectRatio() == 1.0)
						storedCS.setCropType(CropSet.SQUARE);
				}
				
				// If it gets here, it needs to create a new one...
				storedCS.resetId();
				storedCS.setOrderFileNumber(thisOrder.getOrderNumber());	
				storedCS.setParent(CropSet.PARENT_WEB);
				iData.addCropSet(storedCS);
				iData.saveCropSets();
			}
			storedCS.setCustomerCropStatus(customerCropStatus);
			return storedCS;
		}
		catch(Exception e)
		{
			System.err.println(" ERROR CREATING WEB CROP MASK " + e);
			e.printStackTrace();
			
			OrderIncomplete oi = new OrderIncomplete("Missing local Digital Studio crop masks.");
			oi.orderManagementErrorName = "Your Project is Missing Crop Masks";
			
			throw oi;
		}
	}
	
	/**
	 * 
	 * returns hashMap of <String, ImageSize> (used for mapping the imageSize string to an ImageSize object
	 */
	private HashMap setupStringOrderSizes()
	{
		ArrayList list = iProj.getLab().getStandardPrintSizesList();
		ImageSize iSize;
		String name;
		HashMap sizes = new HashMap();
		
		for (Iterator itr = list.iterator(); itr.hasNext();)
		{	
			iSize = (ImageSize)itr.next();
			name = iSize.getZeroPrecisionName();
			sizes.put(name, iSize);
			sizes.put(getSizeInverse(name), iSize);
		}
		
		return sizes;	
	}

	/**
	 * Marks each order ID processed on the server in turn. An IOException stops the loop with
	 * OrderIncomplete, and IDs earlier in the array stay marked.
	 */
	public static void setOrdersToProcessed(String[] orderIDs) throws OrderIncomplete
	{
		try 
		{ 
			for (int ct = 0; ct < orderIDs.length; ct++) 
			{
				WebAlbumUtils.setOrderToProcessed(orderIDs[ct]);
			}
		}
		catch (IOException ioe) 
		{
			OrderIncomplete oi = new OrderIncomplete("Server connection problem."); 
			oi.orderManagementErrorName = "Internet Connection Could Not be Established";
			
			throw oi;
		}
	}

	/**
	 * Swaps the parts around the first "x": "4x6" gives "6x4" and "8x10" gives "10x8". A name with
	 * no "x" makes substring throw StringIndexOutOfBoundsException.
	 */
	public static String getSizeInverse(String strSize)
	{
		String str = strSize.substring(strSize.indexOf("x") + 1);
		return str + "x" + strSize.substring(0, strSize.indexOf("x"));
	}
		
	/**
	 * One ordered image with the order ID it came from and the line items gathered for it.
	 */
	private static class OrderImage
	{
		private ImageData iData = null;
		private String orderID = null;
		private List lineItems = null;
		
		public OrderImage(ImageData iData, String orderID)
		{
			this.iData = iData;
			this.orderID = orderID;
			this.lineItems = new ArrayList();
		}
		
		public ImageData getImageData() { return iData; }
		public String getOrderID() { return orderID; }
		public void addLineItem(OrderLineItem item) { lineItems.add(item); }
		public List getLineItems() { return lineItems; }
		
		public String toString() { return iData.toString(); }
	}
	
	/**
	 * One print request for an image: its size, quantity, service strings and optional customer
	 * crop in fractions of the stored crop.
	 */
	private static class OrderLineItem
	{
		private ImageSize imageSize = null;
		private int quantity = 0;
		private List services = null;
		private Rectangle2D cropRect = null;
		private boolean wasCropModified = false;
		
		/**
		 * Starts with no size, zero quantity and an empty service list; setImagesOrders fills the
		 * fields as it parses tokens.
		 */
		public OrderLineItem() { this(null, 0, new ArrayList()); }
		
		public OrderLineItem(ImageSize size, int qty, List itemServices)
		{
			imageSize = size;
			quantity = qty;
			services = itemServices;
		}
		
		public ImageSize getImageSize()
		{
			return imageSize;
		}

		public void setImageSize(ImageSize image)
		{
			imageSize = image;
		}

		public int getQuantity()
		{
			return quantity;
		}

		public void setQuantity(int qty)
		{
			quantity = qty;
		}

		public List getServices()
		{
			return services;
		}

		public void setServices(List list)
		{
			services = list;
		}
		
		public Rectangle2D getCropRect()
		{
			return cropRect;
		}
		
		public void setCropRect(Rectangle2D rect)
		{
			cropRect = rect;
		}
		
		public boolean wasCropModified()
		{
			return wasCropModified;
		}
		
		public void setCropModified(boolean nCropModified)
		{
			wasCropModified = nCropModified;
		}
	}

	/**
	 * Writes a drop-shipping-info element with one recipient child to the order XML. It does so
	 * only when drop shipping is on, a market order is present, its catalog supports ship-to info,
	 * and both ship-to and bill-to info exist. Phone and email come from billing, the other fields
	 * from shipping.
	 */
	protected void appendBillingShippingInfo(Document doc, Element elem)
	{
		//		 Add the drop shipping parts here...
		boolean dropShippingOn = Boolean.valueOf(OrderManageConfigData.getOMPref("is-drop-shipping-enabled")).booleanValue();
		if (dropShippingOn && mMarketOrder != null && mMarketOrder.getOrderManageTool().getStudioCatalogManager().catalog().hasOrderShipToInfoSupport())
		{
			MarketOrder.BillToInfo billingInfo = mMarketOrder.getBillToInfo();
			MarketOrder.ShipToInfo shippingInfo = mMarketOrder.getShipToInfo();
			if(shippingInfo != null && billingInfo != null)
			{
				Map map = new HashMap();
				map.put("drop-ship-type", "storefront");
				map.put("drop-ship-first-name", shippingInfo.getFName());
				map.put("drop-ship-last-name", shippingInfo.getLName());
				map.put("drop-ship-address-1", shippingInfo.getAddress());
				map.put("drop-ship-city", shippingInfo.getCity());
				map.put("drop-ship-state", shippingInfo.getState());
				map.put("drop-ship-zip", shippingInfo.getZip());
				map.put("drop-ship-phone", billingInfo.getPhone());
				map.put("drop-ship-email", billingInfo.getEmail());
				
				Element dropShippingInfoElem = doc.createElement("drop-shipping-info");
				Element dropShippingRecipientElem = doc.createElement("drop-shipping-recipient");
				
				XmlUtils.appendMapKeysAndValues(doc, dropShippingRecipientElem, map);				
				dropShippingInfoElem.appendChild(dropShippingRecipientElem);
				elem.appendChild(dropShippingInfoElem);
			}
		}
	}
	
	/**
	 * Builds the same drop-ship map as appendBillingShippingInfo under the same conditions, but
	 * adds it to the inherited listBillingShippingInfo instead of writing XML.
	 */
	protected void openBillingShippingInfo(Document elem)
	{
		//		 Add the drop shipping parts here...
		boolean dropShippingOn = Boolean.valueOf(OrderManageConfigData.getOMPref("is-drop-shipping-enabled")).booleanValue();
		if (dropShippingOn && mMarketOrder != null && mMarketOrder.getOrderManageTool().getStudioCatalogManager().catalog().hasOrderShipToInfoSupport())
		{
			Map map = new HashMap();
			
			MarketOrder.ShipToInfo shipInfo = mMarketOrder.getShipToInfo();
			if (shipInfo == null || mMarketOrder.getBillToInfo() == null)
				return;
			map.put("drop-ship-type", "storefront");
			map.put("drop-ship-first-name", shipInfo.getFName());
			map.put("drop-ship-last-name", shipInfo.getLName());
			map.put("drop-ship-address-1", shipInfo.getAddress());
			map.put("drop-ship-city", shipInfo.getCity());
			map.put("drop-ship-state", shipInfo.getState());
			map.put("drop-ship-zip", shipInfo.getZip());
			map.put("drop-ship-phone", mMarketOrder.getBillToInfo().getPhone());
			map.put("drop-ship-email", mMarketOrder.getBillToInfo().getEmail());
			
			listBillingShippingInfo.add(map);
		}
	}
		   
	/**
	 * Sums quantities over the inherited orderTable, counting a package by its size: 2 of a
	 * package of size 3 count as 6, while a plain print counts its quantity.
	 */
	public int getTotalNumOrderedPrints() {
		int returnValue = 0;
		for (Iterator itr = orderTable.values().iterator(); itr.hasNext();) {
			ImageOrder o = (ImageOrder) itr.next();
			if (o != null) {
				for (Iterator itr2 = o.getOrders().iterator(); itr2.hasNext();) {
					ImageOrder.Qty q = (ImageOrder.Qty) itr2.next();
					
					//Check to see if it is a package:
					com.torberel.client.Package p = iProj.getPackage(q.iSize.getID());
					if( p != null ) 
					{
						returnValue += q.qty * p.getSize();
					}
					else//This is not a package
					{
						returnValue += q.qty;
					}					
				}
			}
		}
		
		return returnValue;
	}
}
