package com.torberel.core.manage.order;

import com.torberel.core.DigitalException;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.MetadataWriter;
import com.torberel.core.system.LedgerOrderList;
import com.torberel.core.system.SystemOrder;
import com.torberel.core.system.SystemProjectManager;

import java.io.IOException;

import org.xml.sax.Attributes;

/**
 * Tags used:
 * <ul>
 *  <li> order-item - imported, uploaded and cleared order</li>
 *  <li> market-order-item - market order node</li>
 * </ul>
 */
public class MarketOrderLedgerList extends LedgerOrderList {
	private MarketOrderList mMarketOrderList = null;
	private MarketOrder mCurrentMarketOrder = null;
	private SystemOrder mLocalVirtualSystemOrder = null;

	/**
	 * Set by getLedgerMetadataReader; loadSystemOrder and loadMarketOrder read it, so that method
	 * must run before parsing starts.
	 */
	private LedgerOrderListMetadata.LedgerOrderListReader shadowReader = null;
	
	/* (non-Javadoc)
	 * @see com.torberel.core.system.LedgerOrderList#getLedgerMetadataReader(com.torberel.core.system.SystemProjectManager)
	 */
	public LedgerOrderListMetadata.LedgerOrderListReader getLedgerMetadataReader(SystemProjectManager projectManager) {
		shadowReader = null;
		// Each call replaces the reader kept for the next parse.
		shadowReader = mLedgerOrderListData.loadReader(projectManager);
		return shadowReader;
	}
	
	protected boolean parseTopNode(String xtag, Attributes attributes) {
		if (!OrderManageTool.checkOrderMgmtThreadsRunning()) return false;

		// An order-item start sets mLocalVirtualSystemOrder and a market-order-item start sets
		// mCurrentMarketOrder. The market-order-item end node merges the two, so an order-item has
		// to come before its market order node.
		if (xtag.equals("order-item")) {
			loadSystemOrder(xtag, attributes);
		} else if (xtag.equals("market-order-item")) {
			// load market order
			try {
				loadMarketOrder(xtag, attributes);
			} catch(Exception e) {
				// Any failure while loading the market order makes this return false rather than
				// throw.
				return false;
			}
		}

		return true;
	}

	protected boolean parseEndNode(String xtag, String data) {
		if (!OrderManageTool.checkOrderMgmtThreadsRunning()) return false;

		if (xtag.equals("market-order-item")) {
			saveLedgerMarketOrderItem(xtag, data);
		}
		
		return true;
	}	

	/**
	 * <b>Called by parseTopNode()</b><br>
	 * Load xml data into SystemOrder
	 * 
	 * @param xtag
	 *            xml tag
	 * @param attributes
	 *            xml attributes
	 */
	protected void loadSystemOrder(String xtag, Attributes attributes) {
		if (!OrderManageTool.checkOrderMgmtThreadsRunning()) return;

		// Without a pass code the node is skipped, and the previous order stays in
		// mLocalVirtualSystemOrder.
		if(shadowReader.hasPassCode()) {
		
			// Reset current/previous virtual order
			setVSystemOrderItem(null);
			mLocalVirtualSystemOrder = null;
			
			// These are the defaults for missing attributes. An order-item with no flags counts as
			// imported and uploaded, so saveLedgerMarketOrderItem will not register it.
			boolean orderImported = true;
			boolean orderUploaded = true;
			boolean orderDeleted = false;
			
			// Boolean.valueOf gives true only for "true", in any letter case; other text such as
			// "yes" reads as false.
			orderImported = Boolean.valueOf(MetadataReader.attributeValue(attributes,
					"order-imported",
					String.valueOf(orderImported) )).booleanValue();
			
			orderUploaded = Boolean.valueOf(MetadataReader.attributeValue(attributes,
					"order-uploaded",
					String.valueOf(orderUploaded) )).booleanValue();

			orderDeleted = Boolean.valueOf(MetadataReader.attributeValue(attributes,
					"order-cleared",
					String.valueOf(orderDeleted) )).booleanValue();

			// store new order
			SystemOrder sysOrder = new SystemOrder();
			setVSystemOrderItem(sysOrder);

			// Each attribute falls back to the new order's own value, so a missing attribute
			// leaves that field unchanged.
			sysOrder.setOrderIden(
					MetadataReader.attributeValue(attributes,
							"iden",
							sysOrder.getOrderIden() ) );

			sysOrder.setOrderName(
					MetadataReader.attributeValue(attributes,
							"name",
							sysOrder.getOrderName() ) );

			sysOrder.setCreateDate(
					MetadataReader.attributeValue(attributes,
							"create-date",
							sysOrder.getCreateDate() ) );
			
			sysOrder.setOrderImported(orderImported);
			sysOrder.setOrderUploaded(orderUploaded);
			sysOrder.setOrderCleared(orderDeleted);
			
			sysOrder.setStatusDate(
					MetadataReader.attributeValue(attributes,
							"status-date",
							sysOrder.getStatusDate() ) );

			sysOrder.setOrderFileLocation(
					MetadataReader.attributeValue(attributes,
							"order-file-location",
							sysOrder.getOrderFileLocation() ) );
			
			// Store order; while the archive is read, among the project's archived orders
			mLocalVirtualSystemOrder = sysOrder;
			(bArchiveXMLLoading ? getVSystemProjectItem().getArchivedOrderLedgerList() : getVSystemProjectItem().getOrderLedgerList()).add(sysOrder);
		}
	}

	/**
	 * Load market order from the ledger node and apply the user order settings
	 */
	public void loadMarketOrder(String xtag, Attributes attributes) throws Exception {
		// Cleared first so that, when the threads have stopped, the end node does not merge an
		// order left over from an earlier node.
		mCurrentMarketOrder = null;
		if (!OrderManageTool.checkOrderMgmtThreadsRunning()) return;
		OrderManageTool omTool = MarketOrderList.getOrderManageTool();
		mCurrentMarketOrder = new MarketOrder(omTool, omTool.getStudioCatalogManager());
		mCurrentMarketOrder.loadMarketOrderItem(xtag, attributes, shadowReader);
		
		// User order settings are applied only after the item attributes have been loaded.
		omTool.getMarketOrderList().updateUserOrderSettings(mCurrentMarketOrder);
	}

	/**
	 * Store order system data
	 */
	protected void saveLedgerMarketOrderItem(String xtag, String data) {
		if (!OrderManageTool.checkOrderMgmtThreadsRunning()) return;
		if (mLocalVirtualSystemOrder != null) {
			boolean orderImported = mLocalVirtualSystemOrder.getOrderImported();
			boolean orderUploaded = mLocalVirtualSystemOrder.getOrderUploaded();
			boolean orderCleared = mLocalVirtualSystemOrder.getOrderCleared();
			// Only register outside order items which are not both imported and uploaded
			// Do not register outside order items which have been cleared
			if ((orderImported && orderUploaded) || orderCleared) {
					return;
			}
	
			// Null when loadMarketOrder returned early; the plain SystemOrder then stays in the
			// ledger.
			if (mCurrentMarketOrder != null) {
				mCurrentMarketOrder.setCreateDate(mLocalVirtualSystemOrder.getCreateDate());
				mCurrentMarketOrder.setOrderImported(orderImported);
				mCurrentMarketOrder.setOrderUploaded(orderUploaded);
				mCurrentMarketOrder.setOrderCleared(orderCleared);
				mCurrentMarketOrder.setStatusDate(mLocalVirtualSystemOrder.getStatusDate());
				mCurrentMarketOrder.setOrderFileLocation(mLocalVirtualSystemOrder.getOrderFileLocation());
			
				// Update order
				getVSystemProjectItem().getOrderLedgerList().remove(mLocalVirtualSystemOrder);
				getVSystemProjectItem().getOrderLedgerList().add(mCurrentMarketOrder);
				
				try {
					// If saving throws DigitalException, the ledger swap above is undone so the
					// plain SystemOrder stays in the ledger, and the exception is printed.
					mMarketOrderList.saveOutsideMarketOrderItem(mCurrentMarketOrder);
				} catch(DigitalException de) {
					getVSystemProjectItem().getOrderLedgerList().remove(mCurrentMarketOrder);
					getVSystemProjectItem().getOrderLedgerList().add(mLocalVirtualSystemOrder);
					de.printStackTrace();
					return;
				}
			}
		}
	}
	
	public MarketOrderLedgerList(MarketOrderList marketOrderList) {
		mMarketOrderList = marketOrderList;
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.core.system.LedgerOrderList#writeOptionalOrderDetails(com.torberel.core.system.SystemOrder, com.torberel.core.metadata.MetadataWriter)
	 */
	protected void writeOptionalOrderDetails(SystemOrder order, MetadataWriter writer) {
		if ((order != null) &&
			(order instanceof MarketOrder)) {
			
			MarketOrder marketOrder = (MarketOrder) order;
		
			// Write market order xml (if any)
			String xmlData = marketOrder.getMarketOrderXmlString();
			// Null or empty XML writes nothing. An IOException is printed and not passed on, so
			// writing of the ledger carries on.
			if ((xmlData != null) &&
				(!"".equals(xmlData))) {
		
				try {
					writer.renderData(xmlData);
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
}
