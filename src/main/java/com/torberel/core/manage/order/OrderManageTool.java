/*
 * Runs storefront order automation in the background and keeps its console or info dialog up to
 * date. A daemon thread calls updateSystem every 30 seconds. Each pass refreshes external lab
 * counts, reloads the market order list, imports orders that qualify and queues upload candidates
 * in mCheckedOrderItems for an upload thread. Every worker thread takes the shared OMSemaphore,
 * and each stops once the static omThreadEnabled flag turns false, which many steps check before
 * throwing DigitalException. Uploads go from AutoUploadHandler's file build to uploadMarketOrder,
 * whose listener callbacks start UploadCompleteLogger to record the result.
 */
package com.torberel.core.manage.order;

import com.torberel.client.ImageMain;
import com.torberel.client.millers.BuildMillersOrderFile;
import com.torberel.client.millers.MillersOrderData;
import com.torberel.client.millers.MillersOrderServicesDisplay;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumExceptions;
import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.client.webalbum.WebOrder;
import com.torberel.core.DigitalException;
import com.torberel.core.StudioProfile;
import com.torberel.core.studio.StudioCatalogManager;
import com.torberel.core.system.SystemCatalog;
import com.torberel.core.system.SystemProjectManager;
import com.torberel.core.ui.DialogPane;
import com.torberel.core.ui.WindowPane;
import com.torberel.core.ui.common.DialogWarnPane;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.WebUtils;
import com.torberel.utils.order.BuildOrderFile;
import com.torberel.utils.order.OrderData;
import com.torberel.utils.order.OrderServicesDisplay;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The rawtypes suppression covers the untyped ArrayList, Map and Iterator uses throughout, whose
 * elements are cast back to MarketOrder or String. Implementing both UploadListener interfaces
 * lets this instance receive completion callbacks from either uploader chosen in
 * uploadMarketOrder.
 */
@SuppressWarnings({ "rawtypes" })
public class OrderManageTool implements UploadMarketOrder.UploadListener, UploadMillersMarketOrder.UploadListener {
	/**
	 * 
	 * This class handles the automation of the Order Management Tool and provides access to the
	 * OrderManageInfoDialog and OrderManageToolWindow classes. 
	 *
	 */
	
	
	/** 
	 * Define various parameters used for visual frames.
	 */			
	public static final int kDefaultTaskWindowWdt = 600;
	// showSystemTool sets the default size from the default pair. It sets the minimum, maximum and
	// actual size from the minimum pair and turns resizing off, so the console stays fixed at 600
	// by 500.
	public static final int kDefaultTaskWindowHgt = 500;
	public static final int kMinimumTaskWindowWdt = 600;
	public static final int kMinimumTaskWindowHgt = 500;
	// Multiplied by 1000 in the polling thread's sleep: 30 * 1000 = 30000 ms between the end of
	// one pass and the start of the next.
	private static final int OM_LISTENER_DELAY_IN_SECONDS = 30; //define the delay between the OM listeners (OM searching for more orders).
	
	
	/** 
	 * Define relevant public parameters for use in creating the automation tool.
	 */			
	public JFrame mParentFrame;
	// construct replaces this with the catalog manager's own project manager, so the constructor
	// argument only holds until construct runs.
	public SystemProjectManager mProjectManager;
	public StudioCatalogManager mCatalogManager;
	
	/** 
	 * Define the remaining variables for use in the class.
	 */	
	MarketOrderList mMarketOrderList;
	// Built from mStudioCatalog in construct; AutoUploadHandler.upload copies its account and
	// contact values into each order's settings.
	StudioProfile mStudioProfile;
	SystemCatalog mStudioCatalog;
	// Taken from ImageMain.mainImageMain in construct and passed to the services displays and
	// uploaders.
	LabPrintLab mLabCatalog;
	// Null while the console is not open; getCurrentlyVisibleComponent checks it before choosing
	// where display updates go.
	OrderManageToolWindow mOrderManageToolWindow;
	OrderManageInfoDialog mOrderManageInfoDialog;
	
	
	// The reviewed and imported counts grow by one per increment call; haveOrdersBeenFound treats
	// any nonzero counter as orders present.
	int mOrdersReviewedCount;
	int mOrdersImportedCount;
	int mOrdersUploadedCount;
	// Set once the info dialog or console has been shown, so the first reviewed order does not try
	// to open the info dialog again.
	boolean bStatusDialogInitiallyShown = false;
	
	/**
	 * Define the icons required by the home screen of the order management tool.
	 */
	ImageIcon mOrdersStatusIconStopped;
	ImageIcon mOrdersStatusIconPaused;
	ImageIcon mOrdersStatusIconVerified;
	Icon mOrdersViewDetailsButtonIconStopped;
	Icon mOrdersViewDetailsButtonIconPaused;
	Icon mOrdersViewDetailsButtonIconVerified;
	Icon mOrderSetupStudioProfileIcon;
	// Shared by the UI thread, which checks and unchecks orders, by updateSystem, which adds
	// auto-upload candidates, and by UploadSelectedItemHandler, which drains it. Every access goes
	// through a method synchronized on this tool or a block synchronized on it.
	private ArrayList mCheckedOrderItems = null;//holds list of marketOrders that are marked for upload
	// Holder for one parsed external lab entry; after parsing, only the name map and the total are
	// kept.
	class LabInfo {
		public String mLabID = "";
		public String mLabName = "";
		public String mLabOrders = "";
	}
	// Sum of order counts across external labs from the last accepted server reply; changing it
	// refreshes the displays.
	private int numOrdersForExternalLabs = 0;
	// Maps lab name to order count text and is created lazily on first load. Entries are replaced
	// but never cleared, so a lab missing from a later reply keeps its old count.
	private Map labnameQuantitiesMap;
	
	/**
	 * Define the order management thread, which will continue to monitor and update the user's desktop
	 * regarding orders status.  The semaphore will synchronize
	 * certain tasks in the class and ensure that the class is threadsafe.
	 */
	private volatile OrderManagementProcessHandler orderManagementProcessHandler = null;
	// One lock per tool, shared by the polling, upload, manual update and logging threads so their
	// passes never overlap.
	private final OMSemaphore omSemaphore = new OMSemaphore();
	public OMSemaphore getOMLock(){return omSemaphore;}
	// A binary key guarded by this object's monitor: lock takes the key, waiting while another
	// holder has it, and unlock waits until the key is taken, then returns it. Both waits end as
	// soon as the global flag is cleared, which terminateAllLocks does before waking every waiter,
	// so shutdown does not leave a thread blocked here. The notify after each change wakes one
	// waiter to re-check.
	public static class OMSemaphore {
        /**
         * True means no thread holds the key; it starts free so the first lock call passes without
         * waiting.
         */
        private boolean keyAvailable = true;
        
        
        
        //terminate all threads waiting on semephores
        synchronized public void terminateAllLocks() {
        	//recover any that are in a lock wait
        	omThreadEnabled = false;
        	// notifyAll rather than notify, so every thread waiting in lock or unlock re-checks
        	// its loop and sees the cleared flag.
        	notifyAll();       	
        }
        synchronized public void lock() throws InterruptedException, DigitalException {
        	// Once the flag is false the loop is skipped, so lock returns and takes the key even
        	// if another thread holds it; the caller then stops at its next flag check.
        	while (!keyAvailable && omThreadEnabled) { wait(); }
        	keyAvailable = false;
            notify();
        }
        
        
        synchronized public void unlock() throws InterruptedException, DigitalException {
        	// Mirror of lock: unlock only proceeds once the key is marked taken, so an unlock with
        	// no matching lock waits until some lock happens or the flag clears.
        	while (keyAvailable && omThreadEnabled) { wait(); }
        	keyAvailable = true;
            notify();
        }
	}
	// Polling thread: each pass takes the lock and runs updateSystem with internet orders fetched
	// and uploaded orders kept, then releases the lock and sleeps 30 seconds. Any
	// DigitalException, including those thrown after shutdown clears the flag, clears the global
	// flag and ends the thread.
	static class OrderManagementProcessHandler extends Thread{
		/**
		 * Background thread that keeps updating the system as long as the updater is enabled.
		 */	
		final OrderManageTool orderManageTool;
		/**
		 * Read through the synchronized accessor by terminateOrderManagementOrderUpdater, so it
		 * interrupts the thread only while it sleeps, not in the middle of an update.
		 */
		private boolean isAsleep;
		long lastTaskExecutionFinished = 0;
		OrderManagementProcessHandler(OrderManageTool tool) {
			super("OM Auto Updater");
			orderManageTool = tool;
			isAsleep = false;
			lastTaskExecutionFinished = 0;
			// A daemon thread, so it does not on its own keep the JVM running.
			this.setDaemon(true);
			this.setPriority(MIN_PRIORITY);
			lastTaskExecutionFinished = System.currentTimeMillis();
		}
		
		synchronized public boolean isAsleep(){return isAsleep;}
		
		public void run() {
			// The loop ends when the global flag clears or when the tool's handler field no longer
			// points at this thread. That field is volatile, so nulling it in terminate or
			// replacing it in enable retires the old thread after its current pass.
			while (omThreadEnabled && orderManageTool.orderManagementProcessHandler == this) {
				try {
					try {
						orderManageTool.getOMLock().lock();
						// The finally below returns the key even when updateSystem throws, so the
						// next thread waiting on the lock is not stuck.
						orderManageTool.updateSystem(true, false);
					}
					finally {orderManageTool.getOMLock().unlock();}
	        	} catch (DigitalException de) {
	        		// Clearing the static flag here stops every other OM thread as well, since
	        		// they all check it.
	        		omThreadEnabled = false;
	        		return;
	        	} catch (InterruptedException ie) {
	        		omThreadEnabled = false;
	        		return;
	        	}
	        	try { 
	        		isAsleep = true;
	        		// isAsleep brackets only the sleep, so terminate can tell a sleeping thread
	        		// from one inside updateSystem.
	        		Thread.sleep(OM_LISTENER_DELAY_IN_SECONDS*1000);
	        		isAsleep = false;
	        	} catch(InterruptedException ie) {
	        		// An interrupt during sleep comes from terminateOrderManagementOrderUpdater,
	        		// which has already cleared the flag, so the thread simply returns.
	        		return;
	        	}
			}
		}
	}
	// One-shot thread that drains the checked orders under the lock and starts an
	// AutoUploadHandler for those ready to upload. It does nothing if the flag is already off when
	// it runs.
	static class UploadSelectedItemHandler extends Thread {
		final OrderManageTool orderManageTool;
		UploadSelectedItemHandler(OrderManageTool tool) {
			super("OM Order Builder");
			orderManageTool = tool;
			this.setDaemon(true);
			this.setPriority(MIN_PRIORITY);
		}
		
		public void run() {
			if (omThreadEnabled) {
				try {
					try {
						orderManageTool.getOMLock().lock();
						uploadMarkedOrders();
					}
					finally {orderManageTool.getOMLock().unlock();}
				} catch (DigitalException de) {
	        		omThreadEnabled = false;
	        		return;
	        	} catch (InterruptedException ie) {
	        		omThreadEnabled = false;
	        		return;
	        	}
			}
		}
		private void uploadMarkedOrders() {
			try {
				MarketOrder marketOrder;
				Object[] ordersToUpload;
				// Copy and clear inside the tool's monitor, so check and uncheck calls on the UI
				// thread cannot change the list between the two steps; orders checked afterwards
				// wait for the next handler.
				synchronized (orderManageTool) {
					ordersToUpload = new MarketOrder[orderManageTool.mCheckedOrderItems.size()];
					// toArray returns a new Object[] that replaces the array allocated just above;
					// elements are cast to MarketOrder in the loop.
					ordersToUpload = orderManageTool.mCheckedOrderItems.toArray();
					orderManageTool.mCheckedOrderItems.clear();
				}
				
				ArrayList ordersToUploadList = new ArrayList();
				for (int i = 0; i < ordersToUpload.length; i++) {
					marketOrder = (MarketOrder)ordersToUpload[i];
					// Only imported orders qualify; the rest go idle and leave this batch, their
					// check marks already cleared above.
					if (marketOrder.getOrderImported()) { //if lpds order exists, put into tempList
						// An imported order whose catalog order is not in memory is reloaded first
						// and shown as importing meanwhile; a failed reload sets it idle and
						// leaves it out.
						if (marketOrder.getLPDSOrder() == null) { //if lpds order is not loaded
							marketOrder.setStateToProcessing(MarketOrder.CUR_ORDER_STATE_IMPORTING);
							if (marketOrder.reloadLPDSOrder()) {
								ordersToUploadList.add(marketOrder);
							}
							else {
								marketOrder.setStateToIdle();
							}
						}
						else { //else add right away
							ordersToUploadList.add(marketOrder);
						}
					}
					else {
						marketOrder.setStateToIdle();
					}
				}

				if (ordersToUploadList != null && ordersToUploadList.size() > 0) {
					Iterator itr = ordersToUploadList.iterator();
					while (itr.hasNext()) {
						MarketOrder mOrder = (MarketOrder)itr.next();
						// Every qualifying order is marked awaiting upload before the displays
						// refresh, so the whole batch shows as queued before uploads run one by
						// one.
						mOrder.setStateToProcessing(MarketOrder.CUR_ORDER_STATE_AWAITING_UPLOAD);
					}
					try {
						// If the refresh throws, for example because the flag was cleared, the
						// batch is dropped with its orders still in the awaiting-upload state.
						orderManageTool.updateOrderManagerDisplays();
					} catch (DigitalException de) {return;}
					
					// AutoUploadHandler is an inner class, so it is created on the tool instance.
					// init runs on this thread while the lock is still held, building each order
					// in turn.
					AutoUploadHandler uploadHandler = orderManageTool.new AutoUploadHandler(ordersToUploadList, true);
					uploadHandler.init();
				}
			}
			catch (DigitalException de) {de.printStackTrace(); return;}
		}
	}
	// Started by kickOffForcedUpdateAndClean. It uses the same lock pattern as the polling thread
	// but passes true for removeUploadedOrders and refreshes the display afterwards. It runs only
	// while the updater flag is on.
	static class ManualUpdateHandler extends Thread {
		final OrderManageTool orderManageTool;
		ManualUpdateHandler(OrderManageTool tool) {
			super("OM Manual Updater");
			orderManageTool = tool;
			this.setDaemon(true);
			this.setPriority(MIN_PRIORITY);
		}
		public void run() {
			if (omThreadEnabled) {
				try {
					try {
						orderManageTool.getOMLock().lock();
						orderManageTool.updateSystem(true, true);
						orderManageTool.updateOrderManagerDisplays();
					}
					finally {orderManageTool.getOMLock().unlock();}
	        	} catch (DigitalException de) {
	        		omThreadEnabled = false;
	        		return;
	        	} catch (InterruptedException ie) {
	        		omThreadEnabled = false;
	        		return;
	        	}
			}
		}
	}
	// Started by either upload-finished callback; it records the result under the lock so it never
	// overlaps an update pass.
	static class UploadCompleteLogger extends Thread {
		final OrderManageTool orderManageTool;
		private boolean uploadSuccess;
		private MarketOrder mMarketOrder;
		UploadCompleteLogger(OrderManageTool tool, boolean success, MarketOrder marketOrder) {
			super("OM Update Logger");
			orderManageTool = tool;
			uploadSuccess = success;
			mMarketOrder = marketOrder;
			this.setDaemon(true);
			this.setPriority(MIN_PRIORITY);
		}
		public void run() {
			if (omThreadEnabled) {
				try {
					try {
						orderManageTool.getOMLock().lock();
						logUpload();
					}
					finally {
						orderManageTool.getOMLock().unlock();
					}
				} catch (DigitalException de) {
	        		omThreadEnabled = false;
	        		return;
	        	} catch (InterruptedException ie) {
	        		omThreadEnabled = false;
	        		return;
	        	}
			}
		}
		private void logUpload() {
			if (uploadSuccess) {
				try {
					// On success, sets the connection-failure status left by an earlier attempt to
					// false, marks the order uploaded and saves the ledger. A failed save only
					// adds a status; the order is still treated as uploaded.
					mMarketOrder.setPropertyStatus("Internet Connection Could Not be Established", false);
					mMarketOrder.setOrderUploaded(true);
					if (!mMarketOrder.getStudioCatalog().getOrderLedger().saveLedgerOrderList(mMarketOrder.getStudioCatalog().getCatalogHome())) {
						mMarketOrder.setPropertyStatus("Problem Adding the Order to the Order Activity", true);
					}
					orderManageTool.updateOrderManagerDisplays();
					// Adds one to the uploaded count per logged success.
					orderManageTool.setOrdersUploadedCount(orderManageTool.getOrdersUploadedCount()+1);
					mMarketOrder.setStateToIdle();
				} catch (DigitalException de) {
					de.printStackTrace();
				}
			} else {
				// On failure the order only goes idle, so a later updateSystem pass can pick it up
				// again if it still qualifies.
				System.err.println("\t\t######################### UPLOAD FAILED <<<<<<<<<<<<<<<<  "+mMarketOrder);
				try {
					mMarketOrder.setStateToIdle();
					mMarketOrder.getOrderManageTool().updateOrderManagerDisplays();
				} catch (DigitalException de) {
					de.printStackTrace();
				}
			}
		}
	}
	
	
	// Static, so one flag governs every tool instance and all OM threads. Once it is false, the
	// guard checks throughout throw DigitalException, which is how shutdown unwinds work in
	// progress.
	private static boolean omThreadEnabled = false;
	// checkOrderMgmtThreadsRunning and the guard checks read the flag through here, synchronized
	// on the class.
	public static synchronized boolean omUpdaterEnabled() { return omThreadEnabled; }
	 /**
	  * Enable the automation thread.
	  */
	 synchronized public void enableOrderManagementOrderUpdater() { //starts Order Management order updater
		 // The flag is set before the thread starts, because the thread's loop condition reads it
		 // right away. Calling this again while a handler exists only sets the flag.
		 omThreadEnabled = true;
		 if(orderManagementProcessHandler == null) {orderManagementProcessHandler = new OrderManagementProcessHandler(this);orderManagementProcessHandler.start();}
	 }
	 /** 
	  * This method will be called when the user selects multiple orders and starts an upload.

	  */
	 synchronized public void kickOffUploadCheckMarkedItems() { //activates upload of checked orders
		 /** 
		  * If there are orders to upload, kick off the upload and builder methods. 
		  */
		 if (mCheckedOrderItems != null && !mCheckedOrderItems.isEmpty()) {
			 // The handler runs on its own thread, so the calling UI thread does not block on the
			 // lock.
			 UploadSelectedItemHandler uploadSelectedItemHandler = new UploadSelectedItemHandler(this);//upload on own thread (using lock for threadsafe)
			 uploadSelectedItemHandler.start();
		 }
		 /** 
		  * Else, let the user know none of the orders have been selected for upload.
		  */
		 else {
			 // The warning's parent window comes from the console taskbar, so this path expects
			 // the console to be open.
			 showWarnDialog("Please select at least one order to upload!", "No Orders Selected");
		 }
	 }
	 
	 /**
	  * When the user starts a new forced update.
	  * Clean the system so that errors regarding a past session, are not present for this session.
	  */
	 synchronized public void kickOffForcedUpdateAndClean() {
		 // Runs updateSystem with uploaded orders removed on its own thread; it waits for any pass
		 // already in progress to release the lock.
		 ManualUpdateHandler manualUploadHandler = new ManualUpdateHandler(this);
		 manualUploadHandler.start();
	 }
	 
	 /** Stops the order updater and releases any threads waiting on the lock.
	  * 
	  */
	 synchronized public boolean terminateOrderManagementOrderUpdater() { //stops Order Management order updater
		 // Clears the flag and wakes lock waiters first, so blocked threads return and then abort
		 // at their next flag check.
		 omSemaphore.terminateAllLocks();
		 if (orderManagementProcessHandler != null) {
			 // Only a sleeping thread is interrupted. One in the middle of a pass aborts at its
			 // next flag check and then finds the field no longer points at it.
			 if (orderManagementProcessHandler.isAsleep()) orderManagementProcessHandler.interrupt();
			 orderManagementProcessHandler = null;
		 }
		 // The field is null at this point on both paths, so this always returns true.
		 if (orderManagementProcessHandler == null) return true;
		 return false;
	 }
	 public static boolean checkOrderMgmtThreadsRunning() { return omUpdaterEnabled(); }
	 // Reports whether the last polling thread is alive. After terminate nulls the field, this
	 // returns false even if that thread is still finishing.
	 public boolean omThreadsRunning() { boolean retValue = false; if (orderManagementProcessHandler != null) {retValue = orderManagementProcessHandler.isAlive();} return retValue; }//checks if the OM UpdaterThread is still running
	 
	 /**
	  * This method can be called from an outside class to shutdown the OrderManagementSystem.
	  *
	  */
	 public void shutdownSystem() {
		terminateOrderManagementOrderUpdater(); //stop the orderManageThread
		// Dialog and window teardown must run on the Swing event thread. From any other thread it
		// is posted with invokeAndWait, so shutdown returns only after the windows are gone.
		if (SwingUtilities.isEventDispatchThread()) {
			if (mOrderManageInfoDialog != null) dropSystemInfoDialog();
			if (mOrderManageToolWindow != null) dropSystemToolWindow();
		}
		else {
			Runnable r = new Runnable() {
				public void run() {
					if (mOrderManageInfoDialog != null) dropSystemInfoDialog();
					if (mOrderManageToolWindow != null) dropSystemToolWindow();
				}
			};
			try {
				// Exceptions from the wait or from the teardown itself are swallowed, so shutdown
				// always completes.
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException ouch) {
			} catch (InvocationTargetException yipe) {}
			System.err.println("RETURNING FROM SHUTDOWN THREADS...........");
		}
	 }
	 

	
	/**
	 * Ensures no field of the tool window is open for editing.
	 */
	 public void clearWindowEditing() { if (mOrderManageToolWindow != null) {mOrderManageToolWindow.getContentForm().stopEditing();} }
	
	/** 
	 * Constructor for creating the system.
	 */	
	public OrderManageTool(JFrame parent, StudioCatalogManager catalogManager, SystemProjectManager projectManager) {		
		mParentFrame = parent;
		mCatalogManager = catalogManager;
		mProjectManager = projectManager;
		
		// Runs after the three fields are set, because construct reads mCatalogManager.
		construct();
	}
	
	private boolean construct() {
		boolean returnValue = true;
		
		mStudioCatalog = mCatalogManager.catalog();
		mProjectManager = mCatalogManager.getProjectManager();
		mLabCatalog = ImageMain.mainImageMain.getLab();
		mStudioProfile = new StudioProfile(mStudioCatalog);
		mMarketOrderList = new MarketOrderList(mCatalogManager, this);
		mCheckedOrderItems = new ArrayList();
		if (mMarketOrderList == null || mCatalogManager == null || mCheckedOrderItems == null) {returnValue = false;}
		
		// The icons come in stopped, paused and verified sets, one for the status image and one
		// for the details button.
		mOrdersStatusIconStopped = SystemResources.getImageIcon("icon-manage-order-invalid.png");
		mOrdersStatusIconPaused = SystemResources.getImageIcon("icon-manage-order-yielded.png");
		mOrdersStatusIconVerified = SystemResources.getImageIcon("icon-manage-order-verified.png");
		
		mOrdersViewDetailsButtonIconStopped = SystemResources.getImageIcon("icon-manage-order-more-info-error.png");
		mOrdersViewDetailsButtonIconPaused = SystemResources.getImageIcon("icon-manage-order-more-info-warning.png");
		mOrdersViewDetailsButtonIconVerified = SystemResources.getImageIcon("icon-manage-order-more-info.png");
		mOrderSetupStudioProfileIcon = SystemResources.getImageIcon("icon-manage-order-setup-studio-profile.png");
		return returnValue;
	}
	
	/**
	 * Various methods for use between the window and this class for accessing the catalog mainly.
	 */
	public SystemProjectManager getStudioProjectManager() { return mProjectManager; }
	public StudioCatalogManager getStudioCatalogManager() { return mCatalogManager; }
	// Opening the info dialog closes the console. The dialog object is created even when no orders
	// have been found, but it is shown only when some have been.
	public boolean showSystemInfo() {
		boolean retValue = false;
		dropSystemToolWindow();
		mOrderManageInfoDialog = new OrderManageInfoDialog(this);
		if (haveOrdersBeenFound()) {
			//show dialog only when there are orders found
			mOrderManageInfoDialog.showDialog();
			bStatusDialogInitiallyShown = true;
		}
		return retValue;
	}
	// Drops the reference without hiding or dropping the window, unlike dropSystemToolWindow.
	public void nullOutConsole() { if (mOrderManageToolWindow != null) mOrderManageToolWindow = null; }
	private void dropSystemInfoDialog() {
		if (mOrderManageInfoDialog != null) {
			mOrderManageInfoDialog.hideDialog();
			mOrderManageInfoDialog.dropDialog();
			mOrderManageInfoDialog = null;
		}
	}
	// Hides the window, drops its pane only when the form exists, then clears the field so the
	// next showSystemTool builds a fresh window.
	private void dropSystemToolWindow() {
		if (mOrderManageToolWindow != null) {
			mOrderManageToolWindow.hideWindow();
			if (mOrderManageToolWindow.windowForm != null) {
				mOrderManageToolWindow.dropWindowPane();
			}
			mOrderManageToolWindow = null;
		}
	}
	public void showSystemTool(boolean bShowFirstTimeSetupPrefsSlider) { //displays the console (window) and possibly the first time setup pane
		dropSystemInfoDialog();
		if (mOrderManageToolWindow == null) {
			mOrderManageToolWindow = new OrderManageToolWindow(this, mParentFrame);
			if (mOrderManageToolWindow != null) {
				if (mOrderManageToolWindow.loadWindow()) {			
					//setup toolbar and taskbar
					mOrderManageToolWindow.showToolbar();
					mOrderManageToolWindow.showTaskbar();
			
					//adjust and display the tool
					mOrderManageToolWindow.setDefaultContentSize(kDefaultTaskWindowWdt,kDefaultTaskWindowHgt);
					mOrderManageToolWindow.setMinimumContentSize(kMinimumTaskWindowWdt,kMinimumTaskWindowHgt);
					// Maximum equals minimum and resizing is off, so the console cannot change
					// size.
					mOrderManageToolWindow.setMaximumContentSize(kMinimumTaskWindowWdt,kMinimumTaskWindowHgt);
					mOrderManageToolWindow.setSize(kMinimumTaskWindowWdt,kMinimumTaskWindowHgt);
					mOrderManageToolWindow.setResizable(false); //prevent the resizing of the console
					mOrderManageToolWindow.showWindow();
				}
			}
		}
		if (mOrderManageToolWindow != null) {
			// With the setup flag, the configuration pane loads before the console is brought
			// forward, and the message below is queued over the visible console.
			if (bShowFirstTimeSetupPrefsSlider) mOrderManageToolWindow.loadOMConfigPane();
			mOrderManageToolWindow.setVisible(true);
			mOrderManageToolWindow.toFront();
			bStatusDialogInitiallyShown = true;
			if (bShowFirstTimeSetupPrefsSlider) {
				String message = "<html>Congratulations, you have successfully enabled Storefront Order" +
				"<br>Automation! For your convenience, the tool's console has been" +
				"<br>opened for you automatically. Please take a minute and review additional" +
				"<br>settings for the tool, which have also been opened, and can be found" +
				"<br>on the right-hand side of the console.";
				SwingUtils.showMessageLater(mOrderManageToolWindow, message, "Storefront Order Automation Configuration", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
	
	protected boolean showWarnDialog(String dialogWarn, String dialogName) {
		DialogWarnPane warnDialogPane; //show a dialog warning message to the user
		if ((warnDialogPane = new DialogWarnPane(null, mOrderManageToolWindow.getContentTaskbar().getParentWindow(), dialogWarn, dialogName)) != null) {
			warnDialogPane.showDialog();
		}
		
		// True only when the warning pane reports a pass code after it closes.
		if (warnDialogPane != null && warnDialogPane.hasPassCode()) return true;
		return false;
	}
	
	public SystemCatalog getStudioCatalog() { return mStudioCatalog; }
	public StudioProfile getStudioProfile() { return mStudioProfile; }

	/**
	 * The following methods are used to count the progress and number of orders acted on thus far, in the main panel.
	 */
	public int getOrdersReviewedCount() { return mOrdersReviewedCount; }
	public void incrementOrdersReviewedCount() throws DigitalException {
		// Throws once the updater flag is off, so a pass in progress stops at the next count.
		if (!checkOrderMgmtThreadsRunning()) {DigitalException de = new DigitalException("Forcefully Exiting Storefront Storefront Order Automation..."); throw de;}
		mOrdersReviewedCount = mOrdersReviewedCount + 1;
		// The info dialog check runs only for the first reviewed order, and only if neither the
		// dialog nor the console has been shown.
		if (!bStatusDialogInitiallyShown && mOrdersReviewedCount==1) { //show the info dialog if there is any order in the account
			bStatusDialogInitiallyShown = showSystemInfo();//only show one time
		}
	}
	public int getOrdersImportedCount() { return mOrdersImportedCount; }
	public void incrementOrdersImportedCount() throws DigitalException {
		if (!checkOrderMgmtThreadsRunning()) {DigitalException de = new DigitalException("Forcefully Exiting Storefront Storefront Order Automation..."); throw de;}
		mOrdersImportedCount = mOrdersImportedCount + 1;
	}
	public int getOrdersUploadedCount() { return mOrdersUploadedCount; }
	public void setOrdersUploadedCount(int count) throws DigitalException {
		mOrdersUploadedCount = mOrdersUploadedCount + 1;
	}
	

	private boolean haveOrdersBeenFound() {
		boolean returnValue = false;
		// Any single nonzero count is enough: zero reviewed but 2 external-lab orders returns
		// true.
		returnValue = (getOrdersReviewedCount() > 0) || getNumOrdersForExternalLabs() > 0 || (getOrdersImportedCount() > 0) || (getOrdersUploadedCount() > 0);
		return returnValue;
	}
	public MarketOrderList getMarketOrderList() {return mMarketOrderList;}
	public int getNumOrdersForExternalLabs() {return numOrdersForExternalLabs;}
	public void setNumOrdersForExternalLabs(int count) throws DigitalException {
		int oldCount = numOrdersForExternalLabs;
		numOrdersForExternalLabs = count;
		// Displays refresh only on a real change. For example, 3 then 3 does nothing, while 3 then
		// 5 refreshes, and that refresh throws if the flag is off.
		if (count != oldCount) {
			updateOrderManagerDisplays();
		}
	}
	public Map getLabOrderQuantitiesMap() {
		return this.labnameQuantitiesMap;
	}
	
	
	@SuppressWarnings("unchecked")
	public synchronized boolean addCheckMarkedOrder(MarketOrder marketOrder) {
		boolean retValue = false;
		// Refuses null and duplicates, so an order is queued at most once; returns true only when
		// it was added.
		if (marketOrder != null && marketOrder instanceof MarketOrder && mCheckedOrderItems != null && !mCheckedOrderItems.contains(marketOrder)) retValue = mCheckedOrderItems.add(marketOrder);
		return retValue;
	}
	public synchronized boolean removeCheckMarkedOrder(MarketOrder marketOrder) {
		boolean retValue = false;
		if (marketOrder != null && marketOrder instanceof MarketOrder && mCheckedOrderItems != null && mCheckedOrderItems.contains(marketOrder)) retValue = mCheckedOrderItems.remove(marketOrder);
		return retValue;
	}
	public synchronized boolean containsCheckMarkedOrder(MarketOrder marketOrder) {
		boolean retValue = false;
		if (marketOrder != null && marketOrder instanceof MarketOrder && mCheckedOrderItems != null && mCheckedOrderItems.contains(marketOrder)) retValue = true;
		return retValue;
	}
	public synchronized boolean hasCheckMarkedOrders() {
		boolean retValue = false;
		if (mCheckedOrderItems != null) retValue = mCheckedOrderItems.size() > 0;
		return retValue;
	}
	
	

	/** 
	 * Load orders into the market order list, then import and upload them as configured.
	 */	
	@SuppressWarnings("unchecked")
	public void updateSystem(boolean getInternetOrders, boolean removeUploadedOrders) throws DigitalException {
		// One full pass, called with the lock held by the polling and manual threads. Network and
		// parse failures while counting external lab orders are printed and skipped so the pass
		// continues; a DigitalException from that step propagates.
		try {
			loadExternalLabOrderCounts();
		} catch (java.net.UnknownHostException uhe) {
			uhe.printStackTrace();
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		
		
		if (!checkOrderMgmtThreadsRunning()) {DigitalException de = new DigitalException("Forcefully Exiting Storefront Storefront Order Automation..."); throw de;}
		mMarketOrderList.loadMarketOrderList(getInternetOrders, removeUploadedOrders);
		if (!checkOrderMgmtThreadsRunning()) {DigitalException de = new DigitalException("Forcefully Exiting Storefront Storefront Order Automation..."); throw de;}
		
		ArrayList validatedOrdersToImport = new ArrayList();
		ArrayList validatedOrdersToUpload = new ArrayList();
		// Read once per pass. Boolean.valueOf gives false for null or anything but "true" ignoring
		// case, so a missing preference means auto upload is off.
		boolean autoUploadOn = Boolean.valueOf(OrderManageConfigData.getOMPref("is-auto-upload-enabled")).booleanValue();
		MarketOrder marketOrderItem;
		
		Iterator iterator = mMarketOrderList.getMarketOrderList().values().iterator();
		while (iterator.hasNext()) {
			marketOrderItem = (MarketOrder)iterator.next();
			// Uploaded and cleared orders are skipped entirely, and uninitialized ones go idle.
			if ( !marketOrderItem.getOrderUploaded() && !marketOrderItem.getOrderCleared() ) {
				// Branch order matters. A cleanly imported order goes straight to upload.
				// Otherwise an imported order flagged with the connection failure is retried, and
				// an order initialized cleanly but not imported is queued for import. Anything
				// else goes idle. With auto upload off, only the import branch can match.
				if (marketOrderItem.getOrderInitialized()) {
					//if order was initialized sucessfully
					if (autoUploadOn && marketOrderItem.getOrderImportedCleanly()) {
						//if order has been imported successfully, store in upload list
						marketOrderItem.setStateToProcessing(MarketOrder.CUR_ORDER_STATE_AWAITING_UPLOAD);
						validatedOrdersToUpload.add(marketOrderItem);
					}
				
					else if (autoUploadOn && marketOrderItem.getOrderImported() && marketOrderItem.getPropertyStatus("Internet Connection Could Not be Established")) {
						// This retry path is how a connection failure recorded by
						// orderFileGenerationFailed code 1 gets uploaded on a later pass; old
						// errors are cleared first, and warnings block the retry.
						if (!marketOrderItem.containsWarnings()) { //no warnings means that you can upload the order automatically
							marketOrderItem.clearErrorMessages();
							marketOrderItem.setStateToProcessing(MarketOrder.CUR_ORDER_STATE_AWAITING_UPLOAD);
							validatedOrdersToUpload.add(marketOrderItem);
						}
						else {
							marketOrderItem.setStateToIdle();
						}
					}
				
					//if order has been initialized successfully, store in imported list
					else if (marketOrderItem.getOrderInitializedCleanly() && !marketOrderItem.getOrderImported()) {
						validatedOrdersToImport.add(marketOrderItem);
					}
				
					else {marketOrderItem.setStateToIdle();}
				}
				else { marketOrderItem.setStateToIdle(); }
			}
		}

		if (!checkOrderMgmtThreadsRunning()) {DigitalException de = new DigitalException("Forcefully Exiting Storefront Storefront Order Automation..."); throw de;}
		if (validatedOrdersToImport != null && validatedOrdersToImport.size() > 0) {
			for (int i = 0; i < validatedOrdersToImport.size(); i++) {
				MarketOrder mOrder = (MarketOrder)validatedOrdersToImport.get(i);
				// A newly imported order joins the upload list only when auto upload is on, its
				// catalog order is not in memory and it has no warnings; uploadMarkedOrders
				// reloads that catalog order before uploading. With auto upload off, the displays
				// refresh after each import.
				if (importOrdersIntoLPDS(mOrder)) {
					if (autoUploadOn) {
						if (mOrder.getLPDSOrder() == null) {
							if (!mOrder.containsWarnings()) {
								mOrder.setStateToProcessing(MarketOrder.CUR_ORDER_STATE_AWAITING_UPLOAD);
								validatedOrdersToUpload.add(mOrder);
							}
							else {
								mOrder.setStateToIdle();
							}
						}
					}
					else {
						updateOrderManagerDisplays();
					}
				}
			}
		}
		if (!checkOrderMgmtThreadsRunning()) {DigitalException de = new DigitalException("Forcefully Exiting Storefront Storefront Order Automation..."); throw de;}
		if (validatedOrdersToUpload != null && validatedOrdersToUpload.size() > 0) {
			for (int i = 0; i < validatedOrdersToUpload.size(); i++) {
				MarketOrder mOrder = (MarketOrder)validatedOrdersToUpload.get(i);
				// Auto uploads go through the checked-items list, the same path as a manual
				// selection. Orders the user already checked are uploaded in this batch too, and
				// addCheckMarkedOrder skips duplicates.
				addCheckMarkedOrder(mOrder);
			}
			updateOrderManagerDisplays(); //display processing state before uploading
			// The new thread waits for the lock held by this pass's caller, so it starts work only
			// after the pass returns and releases it.
			UploadSelectedItemHandler uploadSelectedItemHandler = new UploadSelectedItemHandler(this);//upload on own thread (using lock for threadsafe)
			uploadSelectedItemHandler.start();
		}
	}
	@SuppressWarnings("unchecked")
	public void loadExternalLabOrderCounts() throws java.io.IOException, NumberFormatException, java.net.UnknownHostException, DigitalException {
		//flesh out the potential alternate orders for other labs besides the one used by the system, and their count and names
		if (!checkOrderMgmtThreadsRunning()) {DigitalException de = new DigitalException("Forcefully Exiting Storefront Storefront Order Automation..."); throw de;}
		// The map lives across passes and is only created here, never reset.
		if (labnameQuantitiesMap == null) {
			labnameQuantitiesMap = new HashMap();
		}

		// The reply's first element is the status "accept", followed by entries of the form lab
		// ID=count. For example, entries "A=3" and "B=2" give a total of 5. Each lab whose name
		// lookup is accepted and non-empty gets its name mapped to its count text.
		ArrayList outsideLabCounts = WebAlbumUtils.omGetNumOutsideOrders(mStudioCatalog.getCatalogIden(), Registration.getPhotographerID());
		// With any other status, the total and the map stay as they were.
		if ("accept".equals(outsideLabCounts.get(0))) {
			int numOrderCounter = 0;
			for (int i = 1; i < outsideLabCounts.size(); i++) {
				String fullString = (String)outsideLabCounts.get(i);
				StringTokenizer st = new StringTokenizer(fullString, "=");
				LabInfo labInfo = new LabInfo();
				String labID = st.hasMoreTokens() ? st.nextToken() : null;
				if (labID != null && !"".equals(labID)) {
					labInfo.mLabID = labID;
					String strNumLabOrders = st.hasMoreTokens() ? st.nextToken() : null;
					if (strNumLabOrders != null && !"".equals(strNumLabOrders)) {
						labInfo.mLabOrders = strNumLabOrders;
						ArrayList returnList = WebUtils.getLabNameById(labID);
						if ("accept".equals(returnList.get(0))) {
							String labName = (String)returnList.get(1);
							if (labName != null && !"".equals(labName)) {
								if (labnameQuantitiesMap.containsKey(labName)) {
									labnameQuantitiesMap.remove(labName);
								}
								labInfo.mLabName = labName;
								labnameQuantitiesMap.put(labName, strNumLabOrders);
							}
						}
						// A lab's count adds to the total even when its name lookup fails. A
						// non-numeric count throws NumberFormatException, which updateSystem
						// catches, leaving the total unchanged for this pass while map entries
						// already written remain.
						numOrderCounter = numOrderCounter + Integer.valueOf(strNumLabOrders).intValue();
					}
				}
			}
			setNumOrdersForExternalLabs(numOrderCounter);
		}
	}
	
	/** 
	 * Builds orders into the user's catalog to associate them with a project.
	 */	
	public boolean importOrdersIntoLPDS(MarketOrder marketOrderItem) throws DigitalException {
		// Acts only on orders still initializing; any other state returns false untouched. Success
		// requires the web order to be built and saved, the online order marked processed and a
		// ledger entry added. Each failure sets the order idle, and most also record a status.
		boolean returnValue = false;
		if (marketOrderItem.getProcessingState() == MarketOrder.CUR_ORDER_STATE_INITIALIZING) {
			marketOrderItem.setStateToProcessing(MarketOrder.CUR_ORDER_STATE_IMPORTING);

			WebOrder order = null;
			// Loads the project if it is not in memory; any exception from the load aborts the
			// import.
			if (marketOrderItem.getStudioProject() == null || marketOrderItem.getStudioProject().imageProject() == null) {
				try {
					marketOrderItem.loadImageProjectHardReference();
				}
				catch(Exception e) {marketOrderItem.setStateToIdle(); return false;}
			}

			// Checked again after the load, since the load can finish without an exception yet
			// still leave no project.
			if (marketOrderItem.getStudioProject() == null || marketOrderItem.getStudioProject().imageProject() == null) {
				marketOrderItem.setPropertyStatus("Project Not Found", true);
				marketOrderItem.setStateToIdle(); return false;
			}

			try { //build order and add it, setting the project in LPDS
				order = new WebOrder(marketOrderItem.getOrderName(), marketOrderItem.getEventId(), marketOrderItem.getStudioProject());
				
				//add the market order and related order items to the web order, possibly throwing exception if neither products nor services are found
				String onlineOrderID = order.addMarketOrder(marketOrderItem);
				
				// A null online ID or either no-products status means nothing importable was
				// found; the order goes idle without a new status here.
				if (onlineOrderID == null ||
				   marketOrderItem.getPropertyStatus("No Standard Products Ordered") ||
				   marketOrderItem.getPropertyStatus("No Products were Found for This Order")) {
					marketOrderItem.setStateToIdle();
					return false;
				}
			} catch(WebAlbumExceptions.OrderIncomplete exception) {
				marketOrderItem.setPropertyStatus(exception.orderManagementErrorName, true);
				marketOrderItem.setStateToIdle(); return false;
			}

			//Attempt to save the order, and flush our order reference.
			try {
				// The incomplete-order exception carries the status name that is recorded on the
				// order.
				order.addAsNewOrder();
				if (order == null) {marketOrderItem.setStateToIdle(); return false;}
			} catch(WebAlbumExceptions.OrderIncomplete exception) {
				marketOrderItem.setPropertyStatus(exception.orderManagementErrorName, true);
				marketOrderItem.setStateToIdle(); return false;
			}
			
			try {
				String orderIDs[] = {marketOrderItem.getOrderIden()}; //mark as processed
				// Marking the order processed online comes before the ledger entry. The catch also
				// covers the imported count and the display refresh, so a flag cleared at this
				// point is reported as a processing problem.
				WebOrder.setOrdersToProcessed(orderIDs);
				marketOrderItem.setOrderImported(true);
				incrementOrdersImportedCount(); //increment counter for display purposes
				updateOrderManagerDisplays();
				returnValue = true;
			} catch(Exception e) {
				marketOrderItem.setPropertyStatus("Problem Setting the Order to 'Processed' Online", true);
				marketOrderItem.setStateToIdle(); return false;
			}
			
			// The order is already imported and counted, so a ledger failure returns false for an
			// order that stays imported.
			if (!mCatalogManager.catalog().getOrderLedger().addOrderToLedger(marketOrderItem, marketOrderItem.getStudioCatalog().getCatalogHome())) {//record the order in the ledger
				marketOrderItem.setPropertyStatus("Problem Adding the Order to the Order Activity", true);
				marketOrderItem.setStateToIdle(); return false;
			}
		}
		return returnValue;
	}
	
	
	/** 
	 * Upload order into LPDS catalog for processing and final upload.
	 */	
	
	public void uploadMarketOrder(MarketOrder marketOrder, File orderFileToUpload, OrderData orderData) {
		// Called from orderFileReadyForUpload. It clears the import-problem status, then starts
		// the catalog-specific uploader with this tool as listener. For a Millers catalog the
		// order data must be MillersOrderData, which is what upload builds for that case.
		marketOrder.setPropertyStatus("Problem Importing Order into LP Digital Studio", false);
		SystemCatalog studioCatalog = marketOrder.getStudioCatalog();
		if (studioCatalog.isMillerCatalog()) {
			UploadMillersMarketOrder ummo = new UploadMillersMarketOrder(mLabCatalog, mOrderManageToolWindow, orderFileToUpload, (MillersOrderData)orderData, marketOrder);
			ummo.addUploadListener(this);
			ummo.start();
		} else {
			UploadMarketOrder umo = new UploadMarketOrder(mLabCatalog, mOrderManageToolWindow, orderFileToUpload, marketOrder);
			umo.addUploadListener(this);
			umo.start();
		}
	}
	
	// The console takes precedence; the info dialog is used only when the console is not showing,
	// and the result is null when neither is.
	public Window getCurrentlyVisibleComponent() {
		Window returnWindow = null;
		if (mOrderManageToolWindow != null && mOrderManageToolWindow.isShowing()) { returnWindow = mOrderManageToolWindow; }
		else {
			if (mOrderManageInfoDialog != null && mOrderManageInfoDialog.isShowing()) { returnWindow = mOrderManageInfoDialog; }
		}
		return returnWindow;
	}
	
	//updates the currently visible order management display
	public void updateOrderManagerDisplays() throws DigitalException {
		// Throws once the flag is off, which callers rely on to abort their work.
		if (!checkOrderMgmtThreadsRunning()) {DigitalException de = new DigitalException("Forcefully Exiting Storefront Storefront Order Automation..."); throw de;}
		Window currentComp = null;
		if ((currentComp = getCurrentlyVisibleComponent()) != null) {
			// A JDialog is treated as a dialog pane and anything else as a window pane, and each
			// gets its matching refresh call.
			if (currentComp instanceof JDialog) {
				((DialogPane)currentComp).updateDialog();
			}
			else {
				((WindowPane)currentComp).updateWindow();
			}
		}
	}
	
	// Logging runs on its own thread, which waits for the OM lock, so this callback returns at
	// once.
	public void millersMarketOrderUploadFinished(boolean success, MarketOrder mMarketOrder) {
		UploadCompleteLogger uploadCompleteLogger = new UploadCompleteLogger(this, success, mMarketOrder); //log upload
		uploadCompleteLogger.start();
	}
	
	public void marketOrderUploadFinished(boolean success, MarketOrder mMarketOrder) {
		UploadCompleteLogger uploadCompleteLogger = new UploadCompleteLogger(this, success, mMarketOrder); //log upload
		uploadCompleteLogger.start();
	}
	
	/**
	 * Auto-Upload Orders Implementations.
	 */
	
	@SuppressWarnings("unchecked")
	class AutoUploadHandler implements BuildOrderFile.OrderFileListener {
		 /**
		  * Uploads a batch one order at a time: init marks each order uploading and calls upload,
		  * which builds the settings and runs the order file builder. The builder reports back
		  * through orderFileReadyForUpload or orderFileGenerationFailed, matched to the order by
		  * its OrderData.
		  */
		 List mOrderList;
		 boolean mIgnoreWarnings;
		 /**
		  * Keyed by the OrderData passed to the builder, so a callback must pass that same data
		  * back for the order to be found.
		  */
		 Map marketOrderBuildFileMapping = null;
	
		 AutoUploadHandler(List orderList, boolean ignoreWarnings) {
			  mOrderList = orderList;
			  mIgnoreWarnings = ignoreWarnings;
			  marketOrderBuildFileMapping = new HashMap();
		 }
		 
		 public void init() {
			// Returns without changes when the flag is off, leaving the batch in the
			// awaiting-upload state.
			if (!checkOrderMgmtThreadsRunning()) {return;}
			
			Iterator itr2 = mOrderList.iterator();
			while(itr2.hasNext()) {
				MarketOrder marketOrder = (MarketOrder)itr2.next();
				try {
					marketOrder.setStateToProcessing(MarketOrder.CUR_ORDER_STATE_UPLOADING);
					updateOrderManagerDisplays();
					upload(marketOrder);
				} catch (DigitalException de) {
					marketOrder.setPropertyStatus("Problem Importing Order into LP Digital Studio", true);
					marketOrder.setStateToIdle();
					// A DigitalException on one order marks it idle with an import-problem status
					// and abandons the rest of the batch, which keep their current states.
					return;
				}
			}
		 }

		 private void upload(MarketOrder marketOrder) throws DigitalException {
			 if (marketOrder != null && marketOrder.getProcessingState() == MarketOrder.CUR_ORDER_STATE_UPLOADING) {
				 // Only orders in the uploading state set by init proceed. Empty profile values
				 // are left out of the settings rather than sent blank, and the "upload" entry is
				 // always "true".
				 Map settings = new HashMap();
				 //attempt to build order file
				 if (!"".equals(mStudioProfile.getAccountIden())) settings.put("Account Number", mStudioProfile.getAccountIden());
				 if (!"".equals(mStudioProfile.getAccountPassword())) settings.put("lab-account-password", mStudioProfile.getAccountPassword());
				 if (!"".equals(mStudioProfile.getContactEmail())) settings.put("Email Address", mStudioProfile.getContactEmail());
				 if (!"".equals(SystemPreferences.getUserStudioContactName()))  settings.put("Studio Contact Name", SystemPreferences.getUserStudioContactName());
				 if (!"".equals(mStudioProfile.getContactPhone())) settings.put("Phone number", mStudioProfile.getContactPhone());
				 if (!"".equals(mStudioProfile.getStudioName())) settings.put("Studio Name", mStudioProfile.getStudioName());
				 settings.put("upload", String.valueOf(true));
				 OrderData orderData;
				 if (marketOrder.getStudioCatalog().isMillerCatalog()) {
					 orderData = new MillersOrderData(settings);
				 } else {
					 orderData = new OrderData(settings);
				 }
				 // Drop shipping needs both the preference and catalog support; otherwise it is
				 // turned off explicitly.
				 boolean dropShippingOn = Boolean.valueOf(OrderManageConfigData.getOMPref("is-drop-shipping-enabled"));
				 if (dropShippingOn && marketOrder.getStudioCatalog().hasOrderShipToInfoSupport()) {
					 orderData.setDoDropShipping(true);
					 orderData.setDropShipAddress1(marketOrder.getShipToInfo().getAddress());
					 orderData.setDropShipCity(marketOrder.getShipToInfo().getCity());
					 orderData.setDropShipName(marketOrder.getShipToInfo().getName());
					 orderData.setDropShipState(marketOrder.getShipToInfo().getState());
					 orderData.setDropShipZip(marketOrder.getShipToInfo().getZip());
				 } else {
					 orderData.setDoDropShipping(false);
				 }
				 // Millers orders get an empty note to the lab, and other orders carry their own
				 // note.
				 if (marketOrder.getStudioCatalog().isMillerCatalog()) {
					 orderData.setNotesToLab("");
				 } else {
					 orderData.setNotesToLab(marketOrder.getOrderNote());
				 }
				 // Selected services come from a services display built on the catalog order; for
				 // Millers, the non-matrix services are also copied in before building.
				 OrderServicesDisplay osd = marketOrder.getStudioCatalog().isMillerCatalog() ? new MillersOrderServicesDisplay(mLabCatalog, mOrderManageToolWindow, marketOrder.getLPDSOrder()) : new OrderServicesDisplay(mLabCatalog, mOrderManageToolWindow, marketOrder.getLPDSOrder());
				 ArrayList selectedServices = osd.getSelectedServices();
				 orderData.setSelectedServices(selectedServices);
				
				 if (!checkOrderMgmtThreadsRunning()) {
					DigitalException de = new DigitalException("Forcefully Exiting Storefront Storefront Order Automation...");
					throw de;
				 }
					
				BuildOrderFile tempOrderFile = null; 
				if (marketOrder.getStudioCatalog().isMillerCatalog()) {
					((MillersOrderData)orderData).setNonMatrixServices(((MillersOrderServicesDisplay)osd).getNonMatrixServices());
					tempOrderFile = new BuildMillersOrderFile(ImageMain.mainImageMain, marketOrder.getStudioProject().imageProject(), true, (MillersOrderData)orderData, mOrderManageToolWindow, marketOrder.getLPDSOrder(), false);
				} else {
					tempOrderFile = new BuildOrderFile(ImageMain.mainImageMain, marketOrder.getStudioProject().imageProject(), true, orderData, mOrderManageToolWindow, marketOrder.getLPDSOrder(), false);
				}
				
				if (!checkOrderMgmtThreadsRunning()) {
					DigitalException de = new DigitalException("Forcefully Exiting Storefront Storefront Order Automation...");
					// Unlike the earlier check, this one also returns the order to idle before
					// throwing.
					marketOrder.setStateToIdle();
					throw de;
				}
					
				BuildOrderFile orderFile = tempOrderFile;
				orderFile.addUploadListener(this);
				// The mapping is stored before run, so a callback made during run can find the
				// order.
				marketOrderBuildFileMapping.put(orderData, marketOrder);
				// run is called directly rather than through start, so the build executes on this
				// thread before upload returns.
				orderFile.run();
			 }
		 }
	
		 /**
		  * Each failure code from 1 to 7 records one status, and code 1 first clears earlier
		  * errors so updateSystem can recognise it for a retry. Any matched order goes idle
		  * whatever the code. The mapping entry is left in place here, and the displays refresh
		  * even when no order matched.
		  */
		 public void orderFileGenerationFailed(int failureCode, OrderData orderData) {
			 MarketOrder marketOrder = null;
			 System.err.println("UPLOAD FAILED1: "+failureCode+" "+marketOrderBuildFileMapping.get(orderData));
			 if (marketOrderBuildFileMapping.containsKey(orderData)) {
				System.err.println("UPLOAD FAILED2: "+failureCode+" "+marketOrderBuildFileMapping.get(orderData));
				 marketOrder = (MarketOrder)marketOrderBuildFileMapping.get(orderData);
			 }
			 if (marketOrder != null) {
				 if (1 == failureCode) {
					 marketOrder.clearErrorMessages();
					 marketOrder.setPropertyStatus("Internet Connection Could Not be Established", true);
				 }
				 else if (3 == failureCode) {
					 marketOrder.setPropertyStatus("Missing High Resolution Images", true);
				 }
				 else if (2 == failureCode) {
					 marketOrder.setPropertyStatus("Problem Importing Order into LP Digital Studio", true);
				 }
				 else if (4 == failureCode) {
					 marketOrder.setPropertyStatus("Corrupt Images were Found in this Order", true);
				 }
				 else if (5 == failureCode) {
					 marketOrder.setPropertyStatus("Original Image Size has Changed", true);
				 }
				 else if (6 == failureCode) {
					 marketOrder.setPropertyStatus("There was an Error Adding Credit Card Info to the Order", true);
				 }
				 else if (7 == failureCode) {
					 marketOrder.setPropertyStatus("Could not Connect to Your Lab", true);
				 }					
				 marketOrder.setStateToIdle();
			 }
			 try { updateOrderManagerDisplays(); } catch (DigitalException de) {de.printStackTrace();}
		 }
	
		 public void orderFileReadyForUpload(File orderFile, OrderData orderData) {
	   
			 MarketOrder marketOrder = null;
			 if (marketOrderBuildFileMapping.containsKey(orderData)) {
				 marketOrder = (MarketOrder)marketOrderBuildFileMapping.get(orderData);
			 }
			 if (marketOrder != null) {
				 uploadMarketOrder(marketOrder, orderFile, orderData);
			 }
			 // The entry is removed once the file is handed off, whether or not an order was found
			 // for it.
			 marketOrderBuildFileMapping.remove(orderData);
		 }
	}		  
}
