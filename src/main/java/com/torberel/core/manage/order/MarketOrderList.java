/*
 * Keeps market orders grouped under their events as a two-level Swing tree model and fills it from
 * an order list downloaded from a web API. The root is this object, its children are SystemEvent
 * objects and their children are orders. loadMarketOrderList may rebuild the ledger, clean out
 * finished orders and re-verify past ones, then saves the download to market-order-list.xml in the
 * catalog home and parses it with the nested reader. The reader's callbacks, like
 * saveOutsideMarketOrderItem, merge each order into the two maps through addSystemEvent,
 * addSystemOrder and their remove counterparts, which fire tree events on the event dispatch
 * thread. Many steps first check checkOrderMgmtThreadsRunning and stop when it returns false.
 */
package com.torberel.core.manage.order;

import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.core.DigitalException;
import com.torberel.core.metadata.Metadata;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.studio.StudioCatalogManager;
import com.torberel.core.system.SystemEvent;
import com.torberel.core.system.SystemOrder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.xml.sax.Attributes;

public class MarketOrderList
	implements TreeModel, PropertyChangeListener
{
	/**
	 * Order iden to MarketOrder; a LinkedHashMap, so iteration follows insertion order.
	 */
	private Map                     mMarketOrderList;
	/**
	 * Event iden to SystemEvent; its iteration order gives the child indices under the root in
	 * getChild and getIndexOfChild.
	 */
	private Map                     mMarketEventList;
	private Vector                  mListModelListeners;
	/**
	 * Notified by the private fire methods of every insert, remove and change.
	 */
	private Vector                  mTreeModelListeners;
	private StudioCatalogManager    mCatalogManager;
	/**
	 * Static and set by every constructor, so the reader classes and getOrderManageTool use the
	 * tool from the most recently built list.
	 */
	private static OrderManageTool  mOrderManageTool;
	/**
	 * Created lazily by loadMarketOrderList and replaced whenever its ledger metadata is not
	 * cached.
	 */
	private MarketOrderLedgerList   mMarketOrderLedgerList;
	/**
	 * Factory for the XML readers that parse the downloaded list into this object.
	 */
	private MarketOrderListData     mMarketOrderListData;
	
	/**
	 * Metadata holder whose readers write parsed orders straight into the owner's maps.
	 */
	static class MarketOrderListData
		extends Metadata
	{
		private static final String XTagMarketOrderList      = "market-order-list";
		private static final String XTagMarketOrderItem      = "market-order-item";
		
		final MarketOrderList owner;
		
		MarketOrderListData(MarketOrderList owner)
		{
			this.owner = owner;
		}
		
		/**
		 * Parser callbacks: handleNodeTop at the start of each item loads or reuses an order, and
		 * handleNodeEnd at its end merges it. mMarketOrderItem carries that order from one
		 * callback to the next.
		 */
		static class MarketOrderListReader
		  extends MetadataReader
		{
			final MarketOrderListData 	listData;
			private MarketOrder        	mMarketOrderItem;
			
			MarketOrderListReader(MarketOrderListData listData)
			{
				this.listData = listData;
				mMarketOrderItem    = null;
			}
			
			MarketOrderListReader(MarketOrderListData listData, MetadataReader parent)
			{
				super(parent);
				this.listData = listData;
				mMarketOrderItem = null;
			}

			/**
			 * Reuses the listed order when the order-iden attribute names one already held and
			 * re-verifies it; otherwise it builds a new MarketOrder from the element's attributes.
			 * Any exception while building hard-aborts the parser.
			 */
			private void loadMarketOrderItem(String xtag, Attributes data)
				throws DigitalException
			{				
				// Cleared first so an order from the previous item element cannot be saved again.
				mMarketOrderItem = null;
				String orderId = data.getValue("order-iden");
				if (orderId != null &&
					!"".equals(orderId) &&
					listData.owner.mMarketOrderList.containsKey(orderId))
				{
					mMarketOrderItem = (MarketOrder)listData.owner.mMarketOrderList.get(orderId);
					mMarketOrderItem.verifyPastMarketOrder();
				}
				else
				{
					try {
						
						mMarketOrderItem = new MarketOrder(mOrderManageTool, listData.owner.mCatalogManager);
						mMarketOrderItem.loadMarketOrderItem(xtag, data, this);
						
					} catch (Exception e) {
						
						setParserHardAbort();
						return;	
					}
				}
			}
			
			/**
			 * Only initialized orders are merged. When the event is known and its set already
			 * holds the order, nothing happens and nothing is counted; this is the case for an
			 * order reused by loadMarketOrderItem. Otherwise the event is created from the order's
			 * own event fields if needed. When an order with the same iden is already listed, that
			 * one is kept in place of the parsed copy. Then its settings are refreshed and the
			 * reviewed count is raised.
			 */
			private void saveMarketOrderItem()
				throws DigitalException
			{
				if (mMarketOrderItem != null && mMarketOrderItem.getOrderInitialized()) 
				{
					if (listData.owner.mMarketEventList.containsKey(mMarketOrderItem.getEventId()))
					{
						SystemEvent marketEventItem =
							(SystemEvent)listData.owner.mMarketEventList.get(mMarketOrderItem.getEventId());
						
						if (!marketEventItem.getOrderList().contains(mMarketOrderItem))
						{
							MarketOrder existingOrder = 
								listData.owner.getOrderForId(mMarketOrderItem.getOrderIden());
							
							if (existingOrder == null)
								listData.owner.addMarketOrderToList(marketEventItem, mMarketOrderItem);
							else
								mMarketOrderItem = existingOrder;

							listData.owner.updateUserOrderSettings(mMarketOrderItem);	
							mOrderManageTool.incrementOrdersReviewedCount();
							mOrderManageTool.updateOrderManagerDisplays();
						}
					}
					else
					{
						SystemEvent marketEventItem = new SystemEvent();
						marketEventItem.setIden(mMarketOrderItem.getEventId());
						marketEventItem.setHome(mMarketOrderItem.getEventHome());
						marketEventItem.setName(mMarketOrderItem.getEventName());
						
						// The event must be registered before the order is added, so the order's
						// tree path and index can find it.
						listData.owner.addSystemEvent(marketEventItem);
						MarketOrder existingOrder = 
							listData.owner.getOrderForId(mMarketOrderItem.getOrderIden());
						
						if (existingOrder == null)
							listData.owner.addMarketOrderToList(marketEventItem, mMarketOrderItem);
						else
							mMarketOrderItem = existingOrder;

						listData.owner.updateUserOrderSettings(mMarketOrderItem);
						mOrderManageTool.incrementOrdersReviewedCount();
						mOrderManageTool.updateOrderManagerDisplays();
					}
				}
			}
			
			/**
			 * Closing an item element triggers the merge. The thread check runs before any work,
			 * so a stop request aborts parsing at the next element boundary.
			 */
			public void handleNodeEnd(String xtag, String data)
			{
				if (!mOrderManageTool.checkOrderMgmtThreadsRunning()) {

					setParserHardAbort();
					return;
				}
				
				if (xtag.equals(XTagMarketOrderItem))
				{
					try {
						
						saveMarketOrderItem();
						
					} catch (DigitalException de) {
						
						setParserHardAbort();
						return;	
					}
				}
				else if (xtag.equals(XTagMarketOrderList))
				{
				}
			}
			
			/**
			 * Opening an item element triggers the load; the list element itself needs no action.
			 */
			public void handleNodeTop(String xtag, Attributes data)
			{
				if (!mOrderManageTool.checkOrderMgmtThreadsRunning()) {

					setParserHardAbort();
					return;
				}
				
				if (xtag.equals(XTagMarketOrderList))
				{
				}
				else if (xtag.equals(XTagMarketOrderItem))
				{
					try {
						
						loadMarketOrderItem(xtag, data);
						
					} catch (DigitalException de) {
						
						setParserHardAbort();
						return;	
					}
				}
			}
		}
		
		/**
		 * Top-level reader with no parent, as used by loadMarketOrderList.
		 */
		MarketOrderListReader loadReader()
		{
			return new MarketOrderListReader(this);
		}

		MarketOrderListReader loadReader(MetadataReader parent)
		{
			return new MarketOrderListReader(this, parent);
		}
	
	}
	
	/**
	 * Merges an order obtained outside the XML download, using the same event and duplicate rules
	 * as the reader's saveMarketOrderItem. It throws when order management has stopped. The
	 * reviewed and imported counts are raised only when the order kept reports itself imported.
	 * Settings are refreshed only through addMarketOrderToList, which means only for a newly added
	 * order.
	 */
	public void saveOutsideMarketOrderItem(MarketOrder outsideOrder)
		throws DigitalException
	{
		if (!mOrderManageTool.checkOrderMgmtThreadsRunning()) {

			DigitalException de = new DigitalException("Forcefully Exiting Storefront Order Automation...");
			throw de;	
		}
		
		if (outsideOrder != null && outsideOrder.getOrderInitialized()) 
		{
			if (mMarketEventList.containsKey(outsideOrder.getEventId()))
			{
				SystemEvent marketEventItem =
					(SystemEvent)mMarketEventList.get(outsideOrder.getEventId());
				
				if (!marketEventItem.getOrderList().contains(outsideOrder))
				{
					MarketOrder existingOrder = 
						getOrderForId(outsideOrder.getOrderIden());
					
					if (existingOrder == null)
						addMarketOrderToList(marketEventItem, outsideOrder);
					else
						outsideOrder = existingOrder;
	
					if (outsideOrder.getOrderImported() ) {
						
						mOrderManageTool.incrementOrdersReviewedCount();
						mOrderManageTool.incrementOrdersImportedCount();
						mOrderManageTool.updateOrderManagerDisplays();
					}
				}
			}
			else
			{
				SystemEvent marketEventItem = new SystemEvent();
				marketEventItem.setIden(outsideOrder.getEventId());
				marketEventItem.setHome(outsideOrder.getEventHome());
				marketEventItem.setName(outsideOrder.getEventName());
				
				addSystemEvent(marketEventItem);
				MarketOrder existingOrder = 
					getOrderForId(outsideOrder.getOrderIden());
				
				if (existingOrder == null)
					addMarketOrderToList(marketEventItem, outsideOrder);
				else
					outsideOrder = existingOrder;

				if (outsideOrder.getOrderImported() ) {
					
					mOrderManageTool.incrementOrdersReviewedCount();
					mOrderManageTool.incrementOrdersImportedCount();
					mOrderManageTool.updateOrderManagerDisplays();
				}
			}
		}
	}
	
	/**
	 * Construction only wires the collaborators; no orders are loaded until loadMarketOrderList is
	 * called.
	 */
	public MarketOrderList(StudioCatalogManager catalogManager,
						   OrderManageTool manageTool)
	{
		super();
		
		construct(catalogManager, manageTool);
	}
	
	private final void construct(StudioCatalogManager catalogManager,
								 OrderManageTool manageTool)
	{
		mCatalogManager     = catalogManager;
		// Overwrites the static tool that all instances share.
		mOrderManageTool    = manageTool;
		
		mMarketEventList	= new LinkedHashMap();
		mMarketOrderList    = new LinkedHashMap();
		mListModelListeners	= new Vector();
		mTreeModelListeners = new Vector();
		
		mMarketOrderListData = new MarketOrderListData(this);
	}

	/**
	 * With null, removes every order that is cleared or uploaded; otherwise it removes just the
	 * given order. Ids are gathered first, then each order is detached and destroyed, then events
	 * left empty are removed. Example: if event E holds uploaded A and pending B, only A goes and
	 * E stays; if E holds only A, E is removed too.
	 */
	void cleanList(MarketOrder specificOrder)
	{
		ArrayList strOrderIDsToRemove = new ArrayList();
		if ( specificOrder == null)
		{
			// Works from an array copy, so the map is never changed while its values are being
			// walked.
			Object[] objOrders = mMarketOrderList.values().toArray();
			for (int i = 0; i < objOrders.length; ++i)
			{
				MarketOrder marketOrder = (MarketOrder) objOrders[i];
				if ( 	marketOrder.getOrderCleared()  || 
						marketOrder.getOrderUploaded()	)
				{
					strOrderIDsToRemove.add(marketOrder.getOrderIden());
				}									
			}
		}
		else
		{		
				strOrderIDsToRemove.add(specificOrder.getOrderIden());			
		}
		
		// Each affected event id is recorded once, to be checked for emptiness after all removals.
		ArrayList strEventsToVerifyNotEmpty = new ArrayList();
		for (Iterator itr = strOrderIDsToRemove.iterator(); itr.hasNext();)
		{
			String orderID = (String) itr.next();
			if (mMarketOrderList.containsKey(orderID)) {
	
				MarketOrder marketOrder = (MarketOrder) mMarketOrderList.get(orderID);
				// This may be null when the order's event is not registered; removeSystemOrder
				// then still drops the order from the order map.
				SystemEvent systemEvent = (SystemEvent) mMarketEventList.get(marketOrder.getEventId());
		
				if (!strEventsToVerifyNotEmpty.contains(marketOrder.getEventId()))
					strEventsToVerifyNotEmpty.add(marketOrder.getEventId());
				
				// Detached and announced to the tree before being destroyed, so listeners see the
				// order intact.
				removeSystemOrder(systemEvent, marketOrder);
				marketOrder.destroy();
				marketOrder = null;
			}
		}

		for (Iterator itr1 = strEventsToVerifyNotEmpty.iterator(); itr1.hasNext();)
		{
			String eventID = (String) itr1.next();
			if (mMarketEventList.containsKey(eventID))
			{
				SystemEvent systemEvent = (SystemEvent)mMarketEventList.get(eventID);
				if (systemEvent != null &&
						systemEvent.getOrderList() != null &&
						systemEvent.getOrderList().size() == 0)
					removeSystemEvent(systemEvent);
			}
		}
	}
	
	/**
	 * Destroys every listed order but leaves the maps and tree untouched and fires no events.
	 */
	public void destroyAllMarketOrders()
	{
		for (Iterator itr = mMarketOrderList.values().iterator(); itr.hasNext();)
		{
			MarketOrder marketOrder = (MarketOrder) itr.next();
			marketOrder.destroy();
		}
	}
	
	/**
	 * Steps run in order: ledger, optional cleanup, re-verification of past orders, then, if
	 * requested, download and parse. A stop request between steps throws DigitalException. I/O
	 * failures in the download are printed rather than thrown.
	 */
	public void loadMarketOrderList(boolean getInternetOrders, boolean cleanup)
		throws DigitalException
	{	
		// The new ledger is registered with the catalog before it is loaded from the catalog home.
		if (mMarketOrderLedgerList == null || !mMarketOrderLedgerList.isLedgerMetadataCached())
		{
			mMarketOrderLedgerList = new MarketOrderLedgerList(this);
			mCatalogManager.catalog().setOrderLedger(mMarketOrderLedgerList);
			mMarketOrderLedgerList.loadLedgerOrderList(mOrderManageTool.getStudioProjectManager(), 
													   mCatalogManager.catalog().getCatalogHome());
			if (!mOrderManageTool.checkOrderMgmtThreadsRunning()) {

				DigitalException de = new DigitalException("Forcefully Exiting Storefront Order Automation...");
				throw de;	
			}					
		}

		// Cleanup runs before revalidation, so cleared or uploaded orders are removed rather than
		// re-verified.
		if (cleanup)
			cleanList(null);

		revalidatePastOrders();

		if (!mOrderManageTool.checkOrderMgmtThreadsRunning()) {

			DigitalException de = new DigitalException("Forcefully Exiting Storefront Order Automation...");
			throw de;	
		}					

		if (getInternetOrders)
		{
			FileWriter fileWriter = null;
			BufferedWriter bw;
			InputStreamReader streamReader = null;
			BufferedReader br;

			try {
	
				File          marketOrderListFile = new File(mCatalogManager.catalog().getCatalogHome(), "market-order-list.xml");
				String        str               = null;
	
				// Any old file is deleted and a new one created. If either the delete or
				// createNewFile fails, nothing is downloaded or parsed.
				if (!marketOrderListFile.exists() || marketOrderListFile.delete())
				{			
					if (marketOrderListFile.createNewFile())
					{
						fileWriter = new FileWriter(marketOrderListFile, false);
	
						// The photographer ID, stored password and catalog iden identify whose
						// orders the API returns.
						URL requestURL = buildURLRequest(Registration.getPhotographerID(), 
													 	 WebAlbumPreferences.getUserPassword(), 
														 mCatalogManager.catalog().getCatalogIden());
						
						streamReader = new InputStreamReader(requestURL.openStream()); 
						br           = new BufferedReader(streamReader);
						bw           = new BufferedWriter(fileWriter);
		
						// Copies the response line by line; each line is rewritten with the
						// platform line separator.
						while ((str =  br.readLine()) != null) 
						{ 
						    bw.write(str);
						    bw.newLine();
						}
						br.close(); 
				
						bw.flush(); 
						bw.close(); 

						// The saved copy, not the network stream, is what gets parsed, so the
						// reader's callbacks merge each item into this list.
						if (marketOrderListFile.exists())
						{
							MetadataReader 	orderListReader = mMarketOrderListData.loadReader();
							FileReader      fReader         = new FileReader(marketOrderListFile);
							
							if (orderListReader != null && fReader != null)
								orderListReader.loadMetadata(fReader);
						}
					}
				}

				// Checked after parsing too, so a stop during the download still ends in
				// DigitalException.
				if (!mOrderManageTool.checkOrderMgmtThreadsRunning()) {
		
					DigitalException de = new DigitalException("Forcefully Exiting Storefront Order Automation...");
					throw de;	
				}

			} catch (FileNotFoundException fnfe) {
	
				fnfe.printStackTrace();
	
			} catch (SecurityException se) {
	
				se.printStackTrace();
	
			} catch (IOException ioe) {
	
				ioe.printStackTrace();
			} finally {
				try {
					if (streamReader != null)
						streamReader.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				try {
					if (fileWriter != null)
						fileWriter.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds the query function=market_order_query&parameters=<user>|*|<password>|*|<lab> onto the
	 * API page address. Each value is form-encoded as UTF-8, for example "a b" becomes "a+b",
	 * while the |*| separators are appended as they stand. Returns null when encoding or URL
	 * parsing fails; throws if order management has stopped.
	 */
	private URL buildURLRequest(String userIden, String password, String labID)
		throws DigitalException
	{
		if (!mOrderManageTool.checkOrderMgmtThreadsRunning()) {

			DigitalException de = new DigitalException("Forcefully Exiting Storefront Order Automation...");
			throw de;	
		}					

		String textAPIPageAddress = WebAlbumUtils.api_page;
		URL    url                = null;

		try {
			StringBuffer sb = new StringBuffer();
			sb.append(textAPIPageAddress);
			sb.append("function=");
			sb.append("market_order_query");
			sb.append("&");
			sb.append("parameters=");
			sb.append(URLEncoder.encode(userIden, "UTF-8"));
			sb.append("|*|");
			sb.append(URLEncoder.encode(password, "UTF-8"));
			sb.append("|*|");
			sb.append(URLEncoder.encode(labID, "UTF-8"));

			url = new URL(sb.toString());

		} catch(UnsupportedEncodingException exception) {

			exception.printStackTrace(System.err);

		} catch(MalformedURLException exception) {

			exception.printStackTrace(System.err);
		}

		return url;
	}
	
	/**
	 * Returns the live map, not a copy; changes made through it bypass the tree events.
	 */
	public Map getMarketOrderList()
	{
		return mMarketOrderList;
	}
	
	public static OrderManageTool getOrderManageTool()
	{
	  return mOrderManageTool;
	}
	
	/**
	 * Holds the map's lock while iterating, the same lock addSystemOrder takes when inserting.
	 */
	public void updateAllOrderGeneralSettings()
	{
		synchronized (mMarketOrderList) {
			
			for (Iterator itr = mMarketOrderList.keySet().iterator(); itr.hasNext();)
			{
				String 		orderID     = (String) itr.next();
				MarketOrder marketOrder = (MarketOrder) mMarketOrderList.get(orderID);
	
				updateUserOrderSettings(marketOrder);
			}	
		}
	}
	
	/**
	 * Recomputes each warning flag from the current profile and preferences. Every flag is set to
	 * true or false on each call, so stale warnings clear. Example: with min-cost-requirement "25"
	 * and a subtotal of 19.99 the minimum-price flag is set; an empty or missing preference clears
	 * it.
	 */
	public void updateUserOrderSettings(MarketOrder marketOrder)
	{
		boolean intact = mOrderManageTool.getStudioProfile().isProfileIntact();
	
		marketOrder.setPropertyStatus("You Have Not Set Up All Contact/Account Information", !intact);
	
		String minCostStr = OrderManageConfigData.getOMPref("min-cost-requirement");
		if (minCostStr != null && !"".equals(minCostStr))
		{
			// A preference that is not a valid number makes Double.valueOf throw
			// NumberFormatException, which this method does not catch.
			double minimumCost = Double.valueOf(minCostStr).doubleValue();
			if (marketOrder.getOrderSubTotal() < minimumCost)
				marketOrder.setPropertyStatus("Minimum Price Requirement Not Met", true);
			else
				marketOrder.setPropertyStatus("Minimum Price Requirement Not Met", false);
		}
		else
			marketOrder.setPropertyStatus("Minimum Price Requirement Not Met", false);
	
		String maxCostStr = OrderManageConfigData.getOMPref("max-cost-cutoff");
		if (maxCostStr != null && !"".equals(maxCostStr))
		{
			double maximumCost = Double.valueOf(maxCostStr).doubleValue();
			if (marketOrder.getOrderSubTotal() > maximumCost)
				marketOrder.setPropertyStatus("Maximum Price Cutoff Exceeded", true);
			else
				marketOrder.setPropertyStatus("Maximum Price Cutoff Exceeded", false);
		}
		else
			marketOrder.setPropertyStatus("Maximum Price Cutoff Exceeded", false);
	
		// Boolean.valueOf gives false for null or any text other than "true", so a missing
		// preference turns the notes warning off.
		boolean warnOnCustomerNotesSet = (Boolean.valueOf(OrderManageConfigData.getOMPref("pause-customer-orders-with-notes"))).booleanValue();
		if (warnOnCustomerNotesSet)
		{
			if (marketOrder.getOrderNote() != null && !"".equals(marketOrder.getOrderNote()))
				marketOrder.setPropertyStatus("The Customer Added Notes to this Order", true);
			else
				marketOrder.setPropertyStatus("The Customer Added Notes to this Order", false);
		}
		else
			marketOrder.setPropertyStatus("The Customer Added Notes to this Order", false);
	
		boolean warnOnCustomerCropsSet = (Boolean.valueOf(OrderManageConfigData.getOMPref("pause-customer-cropped-orders"))).booleanValue();
		if (warnOnCustomerCropsSet)
		{
			// The crop warning needs an error-detail entry under this key whose image list is
			// non-empty.
			if (marketOrder.getOrderErrorDetails().containsKey("There are Customer Defined Crops in Order"))
			{
				ArrayList images = 
					(ArrayList)marketOrder.getOrderErrorDetails().get("There are Customer Defined Crops in Order");
				
				
				if (images != null && images.size() > 0)
					marketOrder.setPropertyStatus("There are Customer Defined Crops in Order", true);
				else
					marketOrder.setPropertyStatus("There are Customer Defined Crops in Order", false);
			}
			else
				marketOrder.setPropertyStatus("There are Customer Defined Crops in Order", false);
		}
		else
			marketOrder.setPropertyStatus("There are Customer Defined Crops in Order", false);
	}
	
	/**
	 * Re-verifies only orders in processing state 1 that are initialized and neither uploaded nor
	 * cleared. Empty or null ids are skipped.
	 */
	private void revalidatePastOrders()
		throws DigitalException
	{
		if (mMarketOrderList.size() > 0)
		{
			for (Iterator itr = mMarketOrderList.keySet().iterator(); itr.hasNext();)
			{
				String orderID = (String) itr.next();
				if (orderID == null || "".equals(orderID))
					continue;
				
				if (mMarketOrderList.containsKey(orderID))
				{
					MarketOrder mOrder = (MarketOrder)mMarketOrderList.get(orderID);
					int         currentState = mOrder.getProcessingState();
		
					if (currentState == 1)
					{
						if (mOrder.getOrderInitialized() &&
							!mOrder.getOrderUploaded() && !mOrder.getOrderCleared())
						{
							mOrder.verifyPastMarketOrder();
						}
					}
				}
			}	
		}
	}
	
	/**
	 * Returns null for an unknown or null id.
	 */
	public MarketOrder getOrderForId(String orderID)
	{
		return (MarketOrder)mMarketOrderList.get(orderID);
	}
	
	/**
	 * Adds the order under its event, then applies the preference-based warnings.
	 */
	public void addMarketOrderToList(SystemEvent systemEvent, MarketOrder marketOrder)
	{
		// Don't add the order any further if order management is no longer running.
		if ( !mOrderManageTool.checkOrderMgmtThreadsRunning() )
			return;
		
		addSystemOrder(systemEvent, marketOrder);
		updateUserOrderSettings(marketOrder);
	}
	
	/**
	 * The index is looked up after the put, so it matches the event's position in the
	 * LinkedHashMap, which is last for a new key.
	 */
	private void addSystemEvent(SystemEvent event)
	{
		mMarketEventList.put(event.getIden(), event);
		fireTreeDataInserted(getParentPath(event), getIndexOfChild(getRoot(), event), event);
	}
	
	private void removeSystemEvent(SystemEvent event)
	{
		// Taken before removal, because afterwards the event can no longer be found among the
		// root's children.
		int removeIndex = getIndexOfChild(getRoot(), event);
		mMarketEventList.remove(event.getIden());
		fireTreeDataRemoved(getParentPath(event), removeIndex, event);
	}
	
	/**
	 * The order joins its event's set before its index is looked up. Registering this object as a
	 * listener makes later order changes fire treeNodesChanged through propertyChange.
	 */
	private void addSystemOrder(SystemEvent event, SystemOrder order)
	{
		event.getOrderList().add(order);
		
		synchronized (mMarketOrderList) {
			mMarketOrderList.put(order.getOrderIden(), order);
		}
		
		fireTreeDataInserted(getParentPath(order), getIndexOfChild(event, order), order);
		order.addPropertyChangedListener(this);
	}
	
	private void removeSystemOrder(SystemEvent event, SystemOrder order)
	{
		// Taken before removal, for the same reason as in removeSystemEvent.
		int removeIndex = getIndexOfChild(event, order);
	
		if ( event != null &&
			 event.getOrderList() != null &&
			 event.getOrderList().contains(order))
			event.getOrderList().remove(order);
		
		mMarketOrderList.remove(order.getOrderIden());
		
		fireTreeDataRemoved(getParentPath(order), removeIndex, order);
		// Stops this list from receiving property changes from the detached order.
		order.removePropertyChangedListener(this);
	}
	
	/**
	 * Treats the tree as a flat list in which each event is followed by its orders. Example: E1
	 * with 2 orders and E2 with 1. Index 4 exceeds E1's block (4 > 2), so 3 is subtracted, leaving
	 * 1; in E2, 1 <= 1 selects E2's first order. Index 3 would select E2 itself. An out-of-range
	 * index returns null.
	 */
	public Object getElementAt(int elementIdx)
	{
		Object returnObj = null;
		if (mMarketEventList != null)
		{ 
			for (int eventIdx = 0; eventIdx < mMarketEventList.size() && elementIdx >= 0; ++eventIdx)
			{
				Set marketOrderList = ((SystemEvent)mMarketEventList.values().toArray()[eventIdx]).getOrderList();
				
				if (elementIdx <= marketOrderList.size())
				{
					if (elementIdx == 0) // order event
						returnObj = mMarketEventList.values().toArray()[eventIdx];
					else
						returnObj = marketOrderList.toArray()[elementIdx-1];
					
					break;
				}
				else
				{
					elementIdx -= ( marketOrderList.size() + 1 );
				}
			}
		}
		
		return returnObj;
	}
	
	/**
	 * Counts events plus all their orders, matching getElementAt's flat list; the example above
	 * gives 5.
	 */
	public int getSize()
	{
		int size = mMarketEventList.size();
		
		for ( int idx = 0; idx < mMarketEventList.size(); ++idx )
		{
			Set marketOrderList = ((SystemEvent)mMarketEventList.values().toArray()[idx]).getOrderList();
			size += marketOrderList.size();
		}
		
		return size;
	}
	
	public void     removeListDataListener(ListDataListener listModelListener)
	{
		mListModelListeners.remove(listModelListener);
	}

	/**
	 * Positional lookup over array copies, so indices stay valid only while the map and sets keep
	 * their iteration order.
	 */
	public Object getChild(Object parent, int collectionIdx)
	{
		Object returnObj = null;
		if (parent instanceof MarketOrderList)
		{
			returnObj = mMarketEventList.values().toArray()[collectionIdx];
		}
		else if (parent instanceof SystemEvent)
		{
			returnObj = ((SystemEvent)parent).getOrderList().toArray()[collectionIdx];
		}
		return returnObj;
	}

	public int getChildCount(Object object)
	{
		int returnCnt = 0;
		if (object instanceof MarketOrderList)
		{
			returnCnt = mMarketEventList.size();
		}
		else if (object instanceof SystemEvent)
		{
			returnCnt = ((SystemEvent)object).getOrderList().size();
		}
		return returnCnt;
	}

	/**
	 * Matches by identity, not equals. Returns -1 when the child is absent, when parent and child
	 * are the same object, or when the parent is neither this list nor an event.
	 */
	public int getIndexOfChild(Object parent, Object child)
	{
		int    returnIdx     = -1;
		if (parent != child)
		{
			Object[] collectionSet = (Object[])null;
			
			if (parent instanceof MarketOrderList)
			{
				collectionSet = mMarketEventList.values().toArray();
			}
			else if (parent instanceof SystemEvent)
			{
				collectionSet = ((SystemEvent)parent).getOrderList().toArray();
			}
			
			if (collectionSet != null)
			{
				for (int collectionIdx = 0; collectionIdx < collectionSet.length; ++collectionIdx)
				{
					if (collectionSet[collectionIdx] == child)
					{
						returnIdx = collectionIdx;
						break;
					}
				}
			}
		}
		return returnIdx;
	}

	public Object getRoot()
	{
		// can only be the market order list...
		return this;
	}
	
	/**
	 * An order's path runs from the root to its event, looked up by the order's event id.
	 */
	private TreePath getParentPath(SystemOrder systemOrder)
	{
		SystemEvent systemEvent = (SystemEvent)mMarketEventList.get(systemOrder.getEventId());
		
		return new TreePath(new Object[]{getRoot(), systemEvent});
	}

	/**
	 * Every event sits directly under the root.
	 */
	private TreePath getParentPath(SystemEvent systemEvent)
	{
		return new TreePath(getRoot());
	}
	
	/**
	 * Orders are always leaves; an event becomes a leaf once its order set is empty.
	 */
	public boolean isLeaf(Object object)
	{
		boolean returnCode = true;
		if (object instanceof MarketOrderList)
		{
			returnCode = false;
		}
		else if (object instanceof SystemEvent)
		{
			returnCode = (((SystemEvent)object).getOrderList().size() == 0);
		}
		return returnCode;
	}
	
	public void     addTreeModelListener(final TreeModelListener treeModelListener)
	{
		mTreeModelListeners.add(treeModelListener);
	}
	
	public void     removeTreeModelListener(TreeModelListener treeModelListener)
	{
		mTreeModelListeners.remove(treeModelListener);
	}
	
	/**
	 * Editing through the tree is not supported; the call is ignored.
	 */
	public void     valueForPathChanged(TreePath path, Object object)
	{
		return;
	}
	
	/**
	 * Called by orders that this list registered on. The source must be a SystemOrder, and the
	 * change is reported at its index under its event.
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		SystemOrder systemOrder = (SystemOrder)evt.getSource();
		Object      systemEvent = mMarketEventList.get(systemOrder.getEventId());
		fireTreeDataChanged(getParentPath(systemOrder), getIndexOfChild(systemEvent, systemOrder), systemOrder);
	}


	/**
	 * Off the event dispatch thread this blocks until listeners have run on it. On that thread it
	 * fires directly, since invokeAndWait cannot be called from there.
	 */
	public void fireTreeDataChanged(TreePath parentPath, final int childIndex, final Object child)
	{
		final TreeModelEvent treeModelEvent =
			new TreeModelEvent(this, parentPath, new int[]{childIndex}, new Object[]{child});
		
		if (!SwingUtilities.isEventDispatchThread())
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						fireTreeDataChanged(treeModelEvent);
					}
				});
			}
			catch(InterruptedException exception)
			{
				exception.printStackTrace();
			}
			catch(InvocationTargetException exception)
			{
				exception.printStackTrace();
			}
		}
		else
		{
			fireTreeDataChanged(treeModelEvent);
		}
	}

	/**
	 * Same thread handling as fireTreeDataChanged, for insertions.
	 */
	public void fireTreeDataInserted(TreePath parentPath, final int insertIndex, final Object insertedObject)
	{
		final TreeModelEvent treeModelEvent =
			new TreeModelEvent(this, parentPath, new int[]{insertIndex}, new Object[]{insertedObject});
		
		if (!SwingUtilities.isEventDispatchThread())
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						fireTreeDataInserted(treeModelEvent);
					}
				});
			}
			catch(InterruptedException exception)
			{
				exception.printStackTrace();
			}
			catch(InvocationTargetException exception)
			{
				exception.printStackTrace();
			}
		}
		else
		{
			fireTreeDataInserted(treeModelEvent);
		}
	}
	
	/**
	 * Same thread handling as fireTreeDataChanged, for removals.
	 */
	public void fireTreeDataRemoved(TreePath parentPath, final int removeIndex, final Object removedObject)
	{
		final TreeModelEvent treeModelEvent =
			new TreeModelEvent(this, parentPath, new int[]{removeIndex}, new Object[]{removedObject});
		
		if (!SwingUtilities.isEventDispatchThread())
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						fireTreeDataRemoved(treeModelEvent);
					}
				});
			}
			catch(InterruptedException exception)
			{
				exception.printStackTrace();
			}
			catch(InvocationTargetException exception)
			{
				exception.printStackTrace();
			}
		}
		else
		{
			fireTreeDataRemoved(treeModelEvent);
		}
	}
	
	/**
	 * Delivers the event to every registered tree listener in registration order.
	 */
	private void fireTreeDataChanged(TreeModelEvent event)
	{
		for (Iterator treeModelListenerItr = mTreeModelListeners.iterator(); treeModelListenerItr.hasNext(); )
		{
			TreeModelListener treeModelListener = (TreeModelListener)treeModelListenerItr.next();
			treeModelListener.treeNodesChanged(event);
		}
	}

	private void fireTreeDataInserted(TreeModelEvent event)
	{
		for (Iterator treeModelListenerItr = mTreeModelListeners.iterator(); treeModelListenerItr.hasNext(); )
		{
			TreeModelListener treeModelListener = (TreeModelListener)treeModelListenerItr.next();
			treeModelListener.treeNodesInserted(event);
		}
	}
	
	private void fireTreeDataRemoved(TreeModelEvent event)
	{
		for (Iterator treeModelListenerItr = mTreeModelListeners.iterator(); treeModelListenerItr.hasNext(); )
		{
			TreeModelListener treeModelListener = (TreeModelListener)treeModelListenerItr.next();
			treeModelListener.treeNodesRemoved(event);
		}
	}

	/**
	 * Number of orders held, not counting events.
	 */
	public int getOrderListSize(){
		return mMarketOrderList.size();
		}

}
