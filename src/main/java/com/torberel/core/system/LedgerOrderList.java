package com.torberel.core.system;

import com.torberel.core.metadata.Metadata;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.MetadataWriter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.xml.sax.Attributes;

public class LedgerOrderList implements TreeModel, PropertyChangeListener {

	private static final String XTagOrderLedgerName = "order-ledger.xml";
	private static final String XTagArchivedOrderLedgerName = "order-ledger-archive.xml";
	
	// 	Set to contain System Projects
	private Set mSystemProjectList;
	
	//	Set to contain Archived System Projects
	private Set mArchivedSystemProjectList;
	
	//	Collection of TreeModelListeners for the Ledger TreeModel
	private Vector mTreeModelListeners;
	
	//	temporary metadata to store data relevant to LedgerOrderList parsing
	protected LedgerOrderListMetadata mLedgerOrderListData = null;
	
	/**
	 * Helper class used to extract information related to the current metadata context
	 * which is the LedgerOrderList.
	 */
	public class LedgerOrderListMetadata extends Metadata {

		private static final String XTagLedgerRoot = "ledger-root";
		
		private static final String XTagSystemProjectList = "project-list";
		public static final String XTagSystemProjectItem = "project-item";
		/**
		 * Projects and orders share the attribute name "iden"; the element it sits on tells them
		 * apart.
		 */
		public static final String XTagSystemProjectId = "iden";
	
		public static final String XTagSystemOrderList = "order-list";
		public static final String XTagSystemOrderItem = "order-item";
		public static final String XTagSystemOrderId = "iden";
		public static final String XTagSystemOrderName = "name";
		public static final String XTagSystemOrderImported = "order-imported";
		public static final String XTagSystemOrderUploaded = "order-uploaded";
		public static final String XTagSystemOrderCleared = "order-cleared";
		public static final String XTagSystemOrderCreateDate = "create-date";
		public static final String XTagSystemOrderStatusDate = "status-date";
		public static final String XTagSystemOrderFileLocation = "order-file-location";

		public static final String XTagMarketOrderIdentifierHook = "market-order-item";

		private SystemOrder vSystemOrderItem;
		private SystemProject vSystemProjectItem;
		private boolean vSaveFailed = false;
	
	
		public class LedgerOrderListReader extends MetadataReader {
							
			private SystemProjectManager mProjectManager;
		
			protected LedgerOrderListReader(SystemProjectManager projectManager) {
				mProjectManager = projectManager;
			}

			protected void loadSystemProjectItem(String xtag, Attributes attributes) {
				String projectIden = attributeValue(attributes, XTagSystemProjectId, "");
				// An empty identifier and an unknown project both record a failure code without
				// aborting the parse.
				if ((projectIden.length() > 0)) {
					// vSystemProjectItem stays set until the next project item, and
					// loadSystemOrder attaches every following order item to it. Order items must
					// therefore come after their project item. A failed open leaves it null.
					vSystemProjectItem = mProjectManager.openProject(projectIden);
					if(vSystemProjectItem != null){
						// A project not yet in the current list goes there with an insert event;
						// while the archive is read, it goes to the archived list instead.
						if (!bArchiveXMLLoading && !mSystemProjectList.contains(vSystemProjectItem))
							addSystemProject(vSystemProjectItem);
						else if (bArchiveXMLLoading && !mArchivedSystemProjectList.contains(vSystemProjectItem))
							 mArchivedSystemProjectList.add(vSystemProjectItem);
						
					} else {
						System.err.println("Error: Parsing exception with project "+projectIden);
						setParserFailCode();
					}
				} else {
					System.err.println("Error: Parsing exception with project "+projectIden);
					setParserFailCode();
					
				}
			}
						
			public void handleNodeEnd(String xtag, String data) {
				// A subclass returning false from parseEndNode, or from parseTopNode below, stops
				// the whole parse.
				if (!parseEndNode(xtag,data))		
					setParserHardAbort();
			}

			public void handleNodeTop(String xtag, Attributes attributes) {
				if (xtag.equals(XTagSystemProjectItem)) {
					loadSystemProjectItem(xtag, attributes);
				}
				else if (xtag.equals(XTagSystemOrderItem)) {
					if (hasPassCode())		//	ORDER items only get parsed if we are parsing normally
						loadSystemOrder(xtag, attributes);
				}
				else if (!parseTopNode(xtag,attributes)) {
					setParserHardAbort();
				}
			}
		}

		
		/**
		 * This creates a new LedgerOrderListReader to parse the Ledger data.
		 * @param projectManager The current project manager.
		 * @return A new LedgerOrderListReader.
		 */
		public LedgerOrderListReader loadReader(SystemProjectManager projectManager) {
			return new LedgerOrderListReader(projectManager);
		}
		
		
		/**
		 * This saves the LedgerOrderList information into a MetadataWriter XML structure.
		 * 
		 * @param metadataWriter The metadata writer to write to
		 * @param isArchiveData whether the archived projects and orders are written
		 */
		void saveLedger(MetadataWriter metadataWriter, boolean isArchiveData) {

			MetadataAttributes metadataAttributes = new MetadataAttributes(this);
			
			SystemProject systemProject;
			SystemOrder systemOrder;
			Set orderList;
			Set projectList=null;
			vSaveFailed = false;
			
			if(isArchiveData)
				projectList = mArchivedSystemProjectList;
			else
				projectList = mSystemProjectList;
			
	   		try {
				metadataWriter.renderElementTop(XTagLedgerRoot,metadataAttributes);
			
			
				// An empty list writes only the root element with no project-list. A project with
				// no orders still gets an empty order-list.
				if (projectList.size() > 0) {
					metadataWriter.renderElementTop(XTagSystemProjectList,null);
					Iterator projectItr = projectList.iterator();
					while (projectItr.hasNext()) {
						systemProject = (SystemProject) projectItr.next();
						// The one attribute set is reused for every element, so it is cleared
						// before each; leftover attributes would otherwise be written onto the
						// next element.
						metadataAttributes.clear();
						metadataAttributes.addAttribute(XTagSystemProjectId,systemProject.getProjectIden());	
						
						//we need to allow projects  without system orders to be written
						metadataWriter.renderElementTop(XTagSystemProjectItem,metadataAttributes);
						metadataWriter.renderElementTop(XTagSystemOrderList,null);
				
						orderList = null;
						if(isArchiveData)	
							orderList = systemProject.getArchivedOrderLedgerList();
						else
							orderList = systemProject.getOrderLedgerList();

						Iterator orderItr = orderList.iterator();
						while (orderItr.hasNext()) {
							systemOrder = (SystemOrder) orderItr.next();
							metadataAttributes.clear();
							metadataAttributes.addAttribute(XTagSystemOrderId,systemOrder.getOrderIden());
							metadataAttributes.addAttribute(XTagSystemOrderName,systemOrder.getOrderName());
							metadataAttributes.addAttribute(XTagSystemOrderImported,String.valueOf(systemOrder.getOrderImported()));
							metadataAttributes.addAttribute(XTagSystemOrderUploaded,String.valueOf(systemOrder.getOrderUploaded()));
							metadataAttributes.addAttribute(XTagSystemOrderCleared,String.valueOf(systemOrder.getOrderCleared()));
							metadataAttributes.addAttribute(XTagSystemOrderCreateDate,systemOrder.getCreateDate());
							metadataAttributes.addAttribute(XTagSystemOrderStatusDate,systemOrder.getStatusDate());
							
							
							// A missing file location is written as an empty attribute, which
							// loadSystemOrder reads back as "".
							String orderFileStr =  (systemOrder.getOrderFileLocation() != null) ?
									systemOrder.getOrderFileLocation():
									"";
							metadataAttributes.addAttribute(XTagSystemOrderFileLocation,orderFileStr);
								
							metadataWriter.renderElementTop(XTagSystemOrderItem,metadataAttributes);
							
							// Subclass extras go only into the main ledger, never into the
							// archive.
							if(!isArchiveData)
								writeOptionalOrderDetails(systemOrder,metadataWriter);
							
							metadataWriter.renderElementEnd(XTagSystemOrderItem);
						}
						metadataWriter.renderElementEnd(XTagSystemOrderList);
						metadataWriter.renderElementEnd(XTagSystemProjectItem);
					}
					metadataWriter.renderElementEnd(XTagSystemProjectList);
				}
				metadataWriter.renderElementEnd(XTagLedgerRoot);
			} catch (IOException exception) {
				// An IOException is printed and recorded, so the caller still closes the document
				// but reports failure.
				vSaveFailed = true;
				exception.printStackTrace(System.err);
			}
		}
		
	}
	
public boolean isLedgerMetadataCached() {
		
		return bXMLCached;
	}
	
	public void setLedgerMetadataCached(boolean xmlCached) {
		
		bXMLCached = xmlCached;
	}
	
	/**
	 * This handles reading nodes from XML in subclasses. Returning false aborts the parser.
	 * 
	 * @param xtag
	 * @param attributes
	 * @return
	 */
	protected boolean parseTopNode(String xtag, Attributes attributes) {
		return true;
	}
	
	/**
	 * This handles reading node ends from XML in subclasses. Returning false aborts the parser.
	 * 
	 * @param xtag
	 * @param chars
	 * @return
	 */
	protected boolean parseEndNode(String xtag, String chars) {
		return true;
	}
	
	/**
	 * This handles optional details being written to the order ledger
	 * from subclasses.
	 * 
	 * @param order
	 * @param metadataWriter
	 */
	protected void writeOptionalOrderDetails(SystemOrder order,
			MetadataWriter metadataWriter) {
		
	}
	
	/**
	 * This loads the order into the metadata for the ledger.
	 * 
	 * @param xtag
	 * @param attributes
	 */
	protected void loadSystemOrder(String xtag, Attributes attributes) {
		
		// mLedgerOrderListData is created in construct, so it is null only if a subclass has
		// cleared it; the order item is then ignored.
		if (mLedgerOrderListData != null) {
		
			mLedgerOrderListData.vSystemOrderItem = new SystemOrder();
			mLedgerOrderListData.vSystemOrderItem.setOrderIden(MetadataReader.attributeValue(attributes, LedgerOrderListMetadata.XTagSystemOrderId, ""));
			mLedgerOrderListData.vSystemOrderItem.setOrderName(MetadataReader.attributeValue(attributes, LedgerOrderListMetadata.XTagSystemOrderName, ""));
			mLedgerOrderListData.vSystemOrderItem.setCreateDate(MetadataReader.attributeValue(attributes, LedgerOrderListMetadata.XTagSystemOrderCreateDate, (long)0));
			// Boolean.valueOf gives true only for "true" in any case, so a missing flag reads as
			// false. Missing dates read as 0 and missing strings as "".
			mLedgerOrderListData.vSystemOrderItem.setOrderImported(Boolean.valueOf(MetadataReader.attributeValue(attributes, LedgerOrderListMetadata.XTagSystemOrderImported, "")));
			mLedgerOrderListData.vSystemOrderItem.setOrderUploaded(Boolean.valueOf(MetadataReader.attributeValue(attributes, LedgerOrderListMetadata.XTagSystemOrderUploaded, "")));
			mLedgerOrderListData.vSystemOrderItem.setOrderCleared(Boolean.valueOf(MetadataReader.attributeValue(attributes, LedgerOrderListMetadata.XTagSystemOrderCleared, "")));
			mLedgerOrderListData.vSystemOrderItem.setStatusDate(MetadataReader.attributeValue(attributes, LedgerOrderListMetadata.XTagSystemOrderStatusDate, (long)0));
			mLedgerOrderListData.vSystemOrderItem.setOrderFileLocation(MetadataReader.attributeValue(attributes, LedgerOrderListMetadata.XTagSystemOrderFileLocation, ""));
		
			// While the archive is read, the order goes to its project's archived orders.
			if (bArchiveXMLLoading)
				mLedgerOrderListData.vSystemProjectItem.getArchivedOrderLedgerList().add(mLedgerOrderListData.vSystemOrderItem);
			else
				addSystemOrder(mLedgerOrderListData.vSystemProjectItem,mLedgerOrderListData.vSystemOrderItem);
		}
	}
	
	/**
	 * Get the current system order that is loaded from the metadata
	 * @return SystemOrder The current system order
	 */
	public SystemOrder getVSystemOrderItem() {	
		
		if (mLedgerOrderListData == null)
			return null;
		return mLedgerOrderListData.vSystemOrderItem;
	}
	
	
	public void setVSystemOrderItem(SystemOrder systemOrderItem) {
		
		if (mLedgerOrderListData == null)
			return;
		mLedgerOrderListData.vSystemOrderItem = systemOrderItem;
	}
	
	public SystemProject getVSystemProjectItem() {
		
		if (mLedgerOrderListData == null)
			return null;
		
		return mLedgerOrderListData.vSystemProjectItem;
	}
	
	public void setVSystemProjectItem(SystemProject systemProjectItem) {
		
		if (mLedgerOrderListData == null)
			return;
		mLedgerOrderListData.vSystemProjectItem = systemProjectItem;
	}
	
	public LedgerOrderList() {
		construct();
	}
	
	private final void construct() {
		
		// Insertion-ordered sets are needed because tree indices, getChild and getElementAt all
		// rely on toArray positions staying stable between calls.
		mSystemProjectList = new LinkedHashSet();
		mArchivedSystemProjectList = new LinkedHashSet();
		mTreeModelListeners = new Vector();
		
		mLedgerOrderListData = new LedgerOrderListMetadata();
	}
	
	//	flag to say if the metadata is cached or not
	private boolean bXMLCached = false;
	
	private boolean bArchiveXMLCached = false;
	
	//	flag to say the archived metadata is being read, so its projects and orders are archived
	protected boolean bArchiveXMLLoading = false;
	
	/**
	 * This loads the list of Project information from an external XML file.
	 * 
	 * @param ledgerHome
	 */
	public void loadLedgerOrderList(SystemProjectManager projectManager, File ledgerHome) {
		
		// The archive is read first into the archived lists, and the current project list is then
		// cleared without tree events, so only the main ledger file fills it. Project items in the
		// archive go through the same loadSystemProjectItem path.
		loadArchivedLedgerOrderList(projectManager, ledgerHome);
		mSystemProjectList.clear();
		if (ledgerHome != null && ledgerHome.exists()) {
			File ledgerFile = new File(ledgerHome,XTagOrderLedgerName);
			if (ledgerFile.exists()) {
				
				// The cached flag is set only after a successful parse or when there is no ledger
				// file to read. A null or missing ledgerHome leaves it unchanged.
				boolean loadPassCode = false;
				
				try {
					MetadataReader metadataReader = getLedgerMetadataReader(projectManager);
					FileReader fReader = new FileReader(ledgerFile);
					if (fReader != null && metadataReader != null)
						loadPassCode = metadataReader.loadMetadata(fReader);
					
				} catch (IOException exception) {
					loadPassCode = false;
					exception.printStackTrace(System.err);
					
				}
				
				//	we want to cache set data if the import cache was successful
				if (loadPassCode)
					setLedgerMetadataCached(true);
			}
			else
				setLedgerMetadataCached(true);
		}
	}
	
	/**
	 * This loads the list of archived Project information from an external XML file.
	 * 
	 * @param ledgerHome
	 */
	public void loadArchivedLedgerOrderList(SystemProjectManager projectManager, File ledgerHome) {
		
		if (ledgerHome != null && ledgerHome.exists()) {
			File ledgerFile = new File(ledgerHome,XTagArchivedOrderLedgerName);
			if (ledgerFile.exists()) {
				
				// Read errors are ignored, and whatever the archive parse had already added stays
				// in place.
				bArchiveXMLLoading = true;
				try {
					MetadataReader metadataReader = getLedgerMetadataReader(projectManager);
					FileReader fReader = new FileReader(ledgerFile);
					if (fReader != null && metadataReader != null)
						metadataReader.loadMetadata(fReader);
					
				} catch (IOException exception) {
					
				}
				bArchiveXMLLoading = false;
			}
		}
	}

	/**
	 * This is used to create a new reader to parse the orderledger data.
	 * 
	 * @return the reader object that is created to parse the xml data.
	 */
	public LedgerOrderListMetadata.LedgerOrderListReader getLedgerMetadataReader(SystemProjectManager projectManager) {
		
		return (mLedgerOrderListData.loadReader(projectManager));
	}
	
	/**
	 * This stores the list of Project information to an external XML file.
	 * 
	 * @param ledgerHome
	 */
	public boolean saveLedgerOrderList(File ledgerHome) {

		boolean returnCode = true;
		if (!ledgerHome.exists()) {
			// mkdir creates only the last directory, so the parent of ledgerHome must already
			// exist or false is returned.
			if (!ledgerHome.mkdir())
				returnCode = false;
		}	
		
		if (returnCode) {
			try {
				File ledgerFile = new File(ledgerHome,XTagOrderLedgerName);
				// The old file is deleted and recreated. If deletion or creation fails, nothing is
				// written and false is returned.
				if (!ledgerFile.exists() || (ledgerFile.exists() && ledgerFile.delete())) {
					if (ledgerFile.createNewFile()){ 

						// 		create the metadata writer to write the xml data for the ledger orders
						MetadataWriter metadataWriter = new MetadataWriter(ledgerFile);
						metadataWriter.renderDocumentTop();
						// Write errors inside saveLedger are caught and recorded there, so the
						// result also reflects the write itself.
						mLedgerOrderListData.saveLedger(metadataWriter,false);
						if (mLedgerOrderListData.vSaveFailed)
							returnCode = false;
						metadataWriter.renderDocumentEnd();
					}
					else {
						returnCode = false;
					}
				}
				else {
					returnCode = false;
				}
			} catch (IOException exception) {
				returnCode = false;
				
			}
		}
		return returnCode;
	}
	
	
	/**
	 * This stores the list of archived Project information to an external XML file.
	 * 
	 * @param ledgerHome
	 */
	public boolean saveArchivedLedgerOrderList(File ledgerHome) {

		boolean returnCode = true;
		if (!ledgerHome.exists()) {
			if (!ledgerHome.mkdir())
				returnCode = false;
		}	
		
		if (returnCode) {
			try {
				File ledgerFile = new File(ledgerHome,XTagArchivedOrderLedgerName);
				if (!ledgerFile.exists() || (ledgerFile.exists() && ledgerFile.delete())) {
					if (ledgerFile.createNewFile()){ 

						// 		create the metadata writer to write the xml data for the ledger orders
						MetadataWriter metadataWriter = new MetadataWriter(ledgerFile);
						metadataWriter.renderDocumentTop();
						// Follows the same rules as saveLedgerOrderList, but writes the archived
						// projects and each project's archived orders.
						mLedgerOrderListData.saveLedger(metadataWriter,true);
						if (mLedgerOrderListData.vSaveFailed)
							returnCode = false;
						metadataWriter.renderDocumentEnd();
					}
					else {
						returnCode = false;
					}
				}
				else {
					returnCode = false;
				}
			} catch (IOException exception) {
				returnCode = false;
				
			}
		}
		return returnCode;
	}
	
	public boolean wipeLedger(SystemProjectManager projectManager, File ledgerHome) {
		
		//	Wipe the ledger
		boolean returnVal = false;
		
		// 	make sure the archived information is loaded, just as a safeguard
		loadArchivedLedgerOrderList(projectManager, ledgerHome);
		
		// Iterates over array snapshots because removeSystemOrder and removeSystemProject change
		// the sets being walked.
		Object[] projects = mSystemProjectList.toArray();
		
		for (int i = 0; i <projects.length; i++) {
			
			SystemProject project = (SystemProject)projects[i];
			Object []orders = project.getOrderLedgerList().toArray();
			
			for (int j = 0; j<orders.length;j++ ) {
				
				SystemOrder order = (SystemOrder)orders[j];
				
				// && binds tighter than ||, so an order is archived when it is both imported and
				// uploaded, or when it is cleared on its own.
				if (order.getOrderImported() && order.getOrderUploaded() || order.getOrderCleared()) {
					
					returnVal = true;
					// The order is added to the archive before it leaves the current list, so it
					// stays held in one of them throughout.
					project.getArchivedOrderLedgerList().add(order);
					
					//	if the project is not yet in the archived list of projects, add it
					//	to said list
					if (!mArchivedSystemProjectList.contains(project))
						mArchivedSystemProjectList.add(project);
					
					//		remove the order from the current (non archived) list
					removeSystemOrder(project,order);
				}
			}
			
			//	if we have removed all orders from a project,
			//	no need to keep it in memory, remove it.
			if (project.getOrderLedgerList().size() == 0)
				removeSystemProject(project);
		}		
		
		//	if the archived file is updated, update the orderledger list
		if (returnVal) {
			// The archive is written first, so if the second save fails, moved orders sit in both
			// files rather than in neither. Both save results are ignored; the return value only
			// tells whether any order was moved. Projects left with no current orders, including
			// ones that had none to begin with, were already dropped from the current list.
			saveArchivedLedgerOrderList(ledgerHome);
			saveLedgerOrderList(ledgerHome);
		}
		
		return returnVal;
	}
	
	/**
	 * This adds the order to Order Ledger and saves the list to an external XML file.
	 * 
	 * @param systemOrder the order being added
	 * @param ledgerHome the folder to store the xml file
	 */
	public boolean addOrderToLedger(SystemOrder systemOrder, File ledgerHome) {
		boolean retVal = false;
			
		//	Get the project that the order is being added to	
		SystemProject systemProject = systemOrder.getSystemProject();
					
		if (systemProject != null) {
			
			//	Check if the order is already in the project
			boolean orderAlreadyInProject = false;
			// Duplicates are detected by identifier within the order's own project, not by object
			// identity. A duplicate leaves the ledger unchanged and returns false. An order
			// without a project, or a failed save, also returns false.
			Iterator itr = systemProject.getOrderLedgerList().iterator();
			while (itr.hasNext()) {
				SystemOrder sysOrder = (SystemOrder) itr.next();
				if (sysOrder.getOrderIden().equals(systemOrder.getOrderIden())) {
					orderAlreadyInProject = true;
					break;
				}
			}
			
			//	Add the order to the project if it is not already there
			if (!orderAlreadyInProject) {
				
				//	Check if the project is in the project list and if not, add it
				if (!mSystemProjectList.contains(systemProject))
					addSystemProject(systemProject);
				
				//	Add the order being added into the project
				addSystemOrder(systemProject,systemOrder);
					
				//	save the order ledger to xml file after adding the project and order
				retVal = saveLedgerOrderList(ledgerHome);
			}
		}
		return retVal;
	}
	
	/**
	 * This adds the project to the list of projects that contain the orders.
	 * 
	 * @param project the project being added to the ledger
	 */
	private void addSystemProject(SystemProject project) {
		
		mSystemProjectList.add(project);

		// The index is read after the add; a new project is appended to the insertion-ordered set,
		// so the event reports the last position.
		fireTreeDataInserted(getParentPath(project), 
				getIndexOfChild(getRoot(),project), 
				project);
	}
	
	/**
	 * This removes the project from the OrderLedger.
	 * 
	 * @param project the project being removed from the OrderLedger
	 */
	private void removeSystemProject(SystemProject project) {
		
		// The index must be taken before removal, because once the project is gone it can no
		// longer be found and the event would report -1.
		int removeIndex = getIndexOfChild(getRoot(),project);
		mSystemProjectList.remove(project);
		fireTreeDataRemoved(getParentPath(project),removeIndex, project);
	}
	
	/**
	 * This adds the order to a specific project that can  contain multiple orders
	 * 
	 * @param project the project to add the order to
	 * @param order the order getting added to the project
	 */
	private void addSystemOrder(SystemProject project,SystemOrder order) {
		
		project.getOrderLedgerList().add(order);
		
		fireTreeDataInserted(getParentPath(order),
				getIndexOfChild(project,order),
				order);
		
		// Every order held in a current project forwards its property changes to propertyChange as
		// tree change events until removeSystemOrder unregisters it.
		order.addPropertyChangedListener(this);
	}
	
	/**
	 * This removes the order from a specific project that can contain multiple orders
	 * 
	 * @param project the project to remove the order from
	 * @param order the order being removed from the project
	 */
	private void removeSystemOrder(SystemProject project, SystemOrder order) {
		
		// The index is read before removal for the same reason as in removeSystemProject. The
		// listener is dropped only after the removed event has gone out.
		int removeIndex = getIndexOfChild(project,order);
		TreePath parentPath = getParentPath(order);
		project.getOrderLedgerList().remove(order);
		fireTreeDataRemoved(parentPath,
				removeIndex,
				order);
		order.removePropertyChangedListener(this);
	}
	
	
	/**
	 * This checks to see if an order with the given identifier is in the
	 * order ledger based on the given project
	 * 
	 * @param projectID the project identifier to look the order up in
	 * @param orderID the order identifier to check for in the order ledger
	 * @return boolean stating whether the order is in the ledger or not
	 */
	public boolean doesOrderExistInLedger(String projectID, String orderID) {
		
		boolean orderAlreadyInProject = false;
		
		//	iterate through each project to check if it is in the same project as the order
		Iterator itr = mSystemProjectList.iterator();
		// Only current projects are searched, so archived orders report false. If several projects
		// share the identifier, the search goes on into the later ones until the order is found.
		while (itr.hasNext()) {
			SystemProject systemProject = (SystemProject) itr.next();
			
			//	check if the project has the same identifier 
			//	as the project identifier passed into the method
			if (systemProject.getProjectIden().equals(projectID)) {
			
				//	iterate through the project orders to see if any match to the order identifier
				Iterator itr2 = systemProject.getOrderLedgerList().iterator();
					while (itr2.hasNext()) {
						SystemOrder sysOrder = (SystemOrder) itr2.next();
						
						//	If the order identifier exists set the boolean to true, exit the loop
						if (sysOrder.getOrderIden().equals(orderID)) {
							orderAlreadyInProject = true;
							break;
						}
					}
				//	If order is found in the project exit the project loop
				if (orderAlreadyInProject) {
					break;
				}
			}
		}
		
		//	return whether the order exists in current project or not
		return orderAlreadyInProject;
		
	}

	/**
	 * This returns (nested) the object element (project/order) from the LedgerList at the given index.
	 * 
	 * @param elementIndex The index that the object resides at.
	 * @return The object that resides at the index in the Ledger list of projects and orders.
	 */
	public Object getElementAt(int elementIndex) {
		
		Object returnObj = null;
		
		int index = elementIndex;
		
		if (mSystemProjectList != null) {
			
			// Walks a flattened view in which each project takes one slot, followed by one slot
			// per order, in set order. With project A holding two orders and project B holding
			// one: 0 is A, 1 and 2 are A's orders, 3 is B and 4 is B's order. Index 5, or any
			// negative index, gives null.
			for (int i = 0; i < mSystemProjectList.size() && index >= 0; i++) {
				SystemProject systemProject = (SystemProject)mSystemProjectList.toArray()[i];
				Set orderLedgerList = systemProject.getOrderLedgerList();
				if (index <= orderLedgerList.size()) {
					if (index == 0) {
						returnObj = mSystemProjectList.toArray()[i];
					} else {
						returnObj = orderLedgerList.toArray()[index - 1];
					}
					break;
				}
				index -= (orderLedgerList.size() + 1);
			}
		}
		return returnObj;
	}
	
	/**
	 * This returns the nested size of the object list (projects/orders) in the Ledger List.
	 * 
	 * @return The size of the object list in the Ledger List.
	 */
	public int getSize() {
		// Counts one slot per project plus one per order, so valid getElementAt indices run from 0
		// to getSize() - 1.
		int size = mSystemProjectList.size();
		for (int i = 0; i<mSystemProjectList.size();i++) {
			
			SystemProject systemProject = (SystemProject)mSystemProjectList.toArray()[i];
			Set orderLedgerList = systemProject.getOrderLedgerList();
			size += orderLedgerList.size();
		}
		return size;
	}

	/**
	 * This adds the tree model listener to the list of tree model listeners.
	 * 
	 * @param l The tree model listener the item is being added to the list of.
	 */
	public void addTreeModelListener(TreeModelListener l) {
		mTreeModelListeners.add(l);
	}

	/**
	 * This removes the tree model listener from the list of tree model listeners.
	 *  
	 * @param l The tree model listener the item is being removed from the list of.
	 */
	public void removeTreeModelListener(TreeModelListener l) {
		mTreeModelListeners.remove(l);
	}

	/**
	 * This returns the child object at the given number of elements.
	 * 
	 * @param parent The parent object to look for the child index.
	 * @param index The index of the child that is returned.
	 * @return The object that exists at the index in the collection set.
	 */
	public Object getChild(Object parent, int index) {
		Object returnObj = null;
		
		//	we only support two levels, LedgerList contains SystemProject and SystemProject contains
		// SystemOrder.
		if (parent instanceof LedgerOrderList) {
			// toArray is taken on each call. An out-of-range index throws
			// ArrayIndexOutOfBoundsException, and any other parent type gives null.
			returnObj = mSystemProjectList.toArray()[index];
		}
		else if (parent instanceof SystemProject) {
			returnObj = ((SystemProject)parent).getOrderLedgerList().toArray()[index];
		}
		return returnObj;
	}

	/**
	 * This returns the count of the children objects that are in the collection set.
	 * 
	 * @param parent The parent object to count the child list of.
	 * @return The count of the items in the child list.
	 */
	public int getChildCount(Object parent) {
		int returnCnt = 0;

		if (parent instanceof LedgerOrderList) {
			returnCnt = mSystemProjectList.size();
		}
		else if (parent instanceof SystemProject) {
			returnCnt = ((SystemProject)parent).getOrderLedgerList().size();
		}
		return returnCnt;
	}

	/**
	 * This searches for and returns the index of the child in the parent item.
	 * 
	 * @param parent The parent object to search the index of the child.
	 * @param child The child object to search for.
	 * @return The index of the child object in the parent object.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		int returnIdx = -1;
		
		if (parent != child) {
			Object[] collectionSet = (Object[])null;
			
			if (parent instanceof LedgerOrderList) {
				collectionSet = mSystemProjectList.toArray();
			}
			else if (parent instanceof SystemProject) {
				collectionSet = ((SystemProject)parent).getOrderLedgerList().toArray();
			}
			
			if (collectionSet != null) {
				// Matching is by identity, and the loop stops at the first match. A child absent
				// from the parent yields -1, as do an unknown parent type and parent == child.
				for (int collectionIdx = 0; (returnIdx == -1) && (collectionIdx < collectionSet.length); collectionIdx++) {
					if (collectionSet[collectionIdx] == child) {
						returnIdx = collectionIdx;
					}
				}
			}
		}
		return returnIdx;
	}

	/**
	 * This returns the root object of the tree.
	 * 
	 * @return The LedgerList instance since it is the root object.
	 */
	public Object getRoot() {
		return this;
	}

	/**
	 * This returns whether the object is a leaf; the root never is, projects are leaves
	 * only when they have no children, everything else always is.
	 * 
	 * @param object The object being checked.
	 * @return A boolean to state whether the object is a leaf.
	 */
	public boolean isLeaf(Object object) {
		boolean returnCode = true;
		
		if (object instanceof LedgerOrderList) {
			// The root is never a leaf, so a tree that hides it still expands it while empty;
			// projects are leaves only while empty; orders and any other objects always are.
			returnCode = false;
		}
		else if (object instanceof SystemProject) {
			returnCode = (((SystemProject)object).getOrderLedgerList().size() == 0);
		}
		return returnCode;
	}

	/**
	 * This only logs the change.
	 * 
	 * @param path
	 * @param newValue
	 */
	public void valueForPathChanged(final TreePath path, final Object newValue) {
		// Edits made through a tree view are not applied to the ledger; the call only prints.
		System.out.println("FolioLayout.valueForPathChanged()");
		System.out.println("*** valueForPathChanged : "	+ path + " --> " + newValue);
	}

	/**
	 * Get the parent path for the system order
	 * @param systemOrder The order to get the parent for
	 * @return Returns the path from the root to the order's project
	 */
	private TreePath getParentPath(SystemOrder systemOrder) {
		return new TreePath(new Object[] {getRoot(), getProject(systemOrder)});
	}

	/**
	 * Get the parent path for the system project
	 * @param systemProject The project to get the parent for
	 * @return Returns the parent for the project which will be the root
	 */
	private TreePath getParentPath(SystemProject systemProject) {
		return new TreePath(new Object[] {getRoot()});
	}

	/**
	 * Gets the system project for this order
	 * @param systemOrder The order to get the project for
	 * @return SystemProject Returns the project object the order belongs to
	 */
	private SystemProject getProject(SystemOrder systemOrder) {

		SystemProject result = null;

		Iterator iter = mSystemProjectList.iterator();
		while (iter.hasNext()) {
			SystemProject project = (SystemProject) iter.next();
			if (project.getOrderLedgerList().contains(systemOrder)) {
				result = project;
				break;
			}
		}
		return result;
	}

	/**
	 * Property changed for the order model
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		final SystemOrder systemOrder = ((SystemOrder) evt.getSource());
		// getProject searches only current projects. For an order held by none it returns null,
		// and the event then carries a null project in its path and index 0.
		SystemProject systemProject = getProject(systemOrder);

		fireTreeDataChanged(getParentPath(systemOrder),
				getIndexOfChild(systemProject, systemOrder),
				systemOrder);
	}

	/**
	 * This notifies the tree model listeners that the tree data has been changed.
	 * 
	 * @param parentPath The parent object to get the child item that was changed.
	 * @param childIndex The index of the item that was changed.
	 * @param child The child object that was changed.
	 */
	public void fireTreeDataChanged(TreePath parentPath, int childIndex, final Object child) {

		final TreeModelEvent treeModelEvent =
			new TreeModelEvent(
					this,
					parentPath,
					new int[] { childIndex },
					new Object[] { child });
		
		// invokeAndWait throws when called on the event dispatch thread, so events raised there
		// are delivered directly. From any other thread the caller blocks until all listeners have
		// run. An interruption only prints the trace, and the event may then not have been
		// delivered.
		if (!SwingUtilities.isEventDispatchThread()) {
		
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							fireTreeDataChanged(treeModelEvent);
						}
					});
			}
			catch (InterruptedException exception) {
				exception.printStackTrace();
				
			}
			catch (InvocationTargetException exception) {
				exception.printStackTrace();
			}
		}
		else {
			fireTreeDataChanged(treeModelEvent);
		}
	}

	/**
	 * This sends the insert event to the tree model listeners.
	 * 
	 * @param parentPath The parent object to insert the child into.
	 * @param insertIndex The index for which the item will be inserted at.
	 * @param insertedObject The object being inserted.
	 */
	public void fireTreeDataInserted(TreePath parentPath, int insertIndex, final Object insertedObject) {
		
		final TreeModelEvent treeModelEvent = 
			new TreeModelEvent(
					this,
					parentPath,
					new int[] { insertIndex },
					new Object[] { insertedObject });
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							fireTreeDataInserted(treeModelEvent);
						}
					});
			}
			catch (InterruptedException exception) {
				exception.printStackTrace();
				
			}
			catch (InvocationTargetException exception) {
				exception.printStackTrace();
			}
		}
		else {
			fireTreeDataInserted(treeModelEvent);
		}
	}
	
	/**
	 * This sends the remove event to the tree model listeners.
	 * 
	 * @param parentPath The parent object to remove from.
	 * @param removeIndex The index for which the object will be removed from.
	 * @param removedObject The object being removed. 
	 */
	public void fireTreeDataRemoved(TreePath parentPath, int removeIndex, final Object removedObject) {
		
		final TreeModelEvent treeModelEvent = 
			new TreeModelEvent(
					this,
					parentPath,
					new int[] { removeIndex },
					new Object[] { removedObject });
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							fireTreeDataRemoved(treeModelEvent);
						}
					});
			}
			catch (InterruptedException exception) {
				exception.printStackTrace();
				
			}
			catch (InvocationTargetException exception) {
				exception.printStackTrace();
			}
		}
		else {
			fireTreeDataRemoved(treeModelEvent);
		}
	}
	
	/**
	 * This sends the event to each item in the listener list to notify them of the changes
	 * to the tree data.
	 * 
	 * @param event The event for which tells the tree model listeners what changed in the set.
	 */
	private void fireTreeDataChanged(TreeModelEvent event) {
		
		Iterator treeModelListenerItr = mTreeModelListeners.iterator();
		while (treeModelListenerItr.hasNext()) {
			TreeModelListener treeModelListener = (TreeModelListener)treeModelListenerItr.next();
			treeModelListener.treeNodesChanged(event);
		}
	}

	/**
	 * This sends the event to each item in the listener list to notify them of the changes
	 * to the tree data.
	 * 
	 * @param event The event for which tells the tree model listeners what changed in the set.
	 */
	private void fireTreeDataInserted(TreeModelEvent event) {
		
		Iterator treeModelListenerItr = mTreeModelListeners.iterator();
		while (treeModelListenerItr.hasNext()) {
			TreeModelListener treeModelListener = (TreeModelListener)treeModelListenerItr.next();
			treeModelListener.treeNodesInserted(event);
		}
	}
	
	/**
	 * This sends the event to each item in the listener list to notify them of the changes
	 * to the tree data.
	 * 
	 * @param event The event for which tells the tree model listeners what changed in the set.
	 */
	private void fireTreeDataRemoved(TreeModelEvent event) {
		
		Iterator treeModelListenerItr = mTreeModelListeners.iterator();
		while (treeModelListenerItr.hasNext()) {
			TreeModelListener treeModelListener = (TreeModelListener)treeModelListenerItr.next();
			treeModelListener.treeNodesRemoved(event);
		}
	}
}
