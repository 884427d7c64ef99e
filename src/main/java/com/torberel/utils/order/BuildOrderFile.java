/*
 * Builds a lab print order as one or more zip files on a background thread. It groups the ordered
 * images by import instance and logs into the lab when uploading. It then copies each
 * high-resolution original, and each part of a composite, into the current zip, opening a new part
 * when the size limit would be passed. After that it adds the order XML, extra details and
 * optional encrypted card data to every part, and closes the streams. The volatile
 * bCancelCreateOrder flag is shared between the progress dialog on the event thread and the copy
 * loops. The zip lists lstZipOutputs and lstFileOutputs are indexed by oData's count of finished
 * image lists. The result goes to listeners when uploading and to a dialog when writing to disk.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ImportInstance;
import com.torberel.client.JavaFuncs;
import com.torberel.client.LocateImage;
import com.torberel.client.Order;
import com.torberel.client.RotateMismatchPanel;
import com.torberel.client.album.AlbumFiling;
import com.torberel.client.album.BuildAlbum;
import com.torberel.client.album.GenerateAlbumThumbnails;
import com.torberel.client.album.flush.CompositeUtils;
import com.torberel.client.network.FileDispatcher;
import com.torberel.ui.PromptUserAccountInfo;
import com.torberel.utils.CropSet;
import com.torberel.utils.Encrypt;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.LabUtils;
import com.torberel.utils.ProgressBarDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.WebUtils;
import com.torberel.utils.XmlUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Thread whose run delegates to construct, so calling start performs one full build. Create a
 * new instance for each order, since the streams, image lists and cancel flag are never reset.
 */
public class BuildOrderFile extends Thread
{

	/**
	 * Relative path, so it resolves against the working directory. A downloaded key is written
	 * first to the temp file and then renamed over this one.
	 */
	private static final File PUBLIC_KEY_FILE = new File("pkey");
	
	private static final File TEMP_DOWNLOAD_PUBLIC_KEY_FILE = new File("pkey_temp");
		
	/**
	 * Written in the working directory just long enough to be added to every zip part, then
	 * deleted in a finally block.
	 */
	private static final String ENCRYPTED_BILLING_FILE_NAME = "billingInfo";
	
	/**
	 * Raw list whose elements are cast to OrderFileListener when notified, so only
	 * OrderFileListener objects should be added even though removeUploadListener accepts any
	 * Object.
	 */
	private ArrayList listeners = new ArrayList();
	
	/**
	 * Written into the albums-info element as the album-version child so readers can tell the
	 * album XML layout apart.
	 */
	public static final double ALBUM_XML_VERSION = 1.0;
	private static final String ALBUM_VERSION = "album-version";
	/**
	 * Tag name of the order XML root element; addAlbumData appends the albums-info element to the
	 * first element with this name.
	 */
	public static final String TORBEREL_ORDER = "lab-prints-order";
	private static final String ALBUMS_INFO = "albums-info";
	
	public void addUploadListener(OrderFileListener bofc)
	{
		listeners.add(bofc);
	}
	
	public void removeUploadListener(Object obj)
	{
		listeners.remove(obj);
	}
	
	/**
	 * Passes currentOrderFile, the zip opened most recently. In upload mode an image that would
	 * pass the size limit fails the build instead of opening a second part, so this file is the
	 * whole order.
	 */
	private void notifyUploadListenersOfSuccess()
	{
		Iterator itr = listeners.iterator();
		while(itr.hasNext())
		{
			OrderFileListener comp = (OrderFileListener) itr.next();
			comp.orderFileReadyForUpload(currentOrderFile, oData);
		}
	}
	
	/**
	 * Called from construct with one of the OrderFileListener codes. Exceptions caught in
	 * construct's catch blocks do not reach this method, so listeners get no callback in those
	 * cases.
	 */
	private void notifyOrderFileListenersOfFailure(int code)
	{
		Iterator itr = listeners.iterator();
		while(itr.hasNext())
		{
			OrderFileListener comp = (OrderFileListener) itr.next();
			comp.orderFileGenerationFailed(code, oData);
		}
	}
	

	public static interface OrderFileListener
	{
		/**
		 * Failure codes for orderFileGenerationFailed. construct sends codes 2, 4, 5, 6 and 7.
		 */
		public static final int INTERNET_CONNECTION_FAILED = 1;
		public static final int ORDERDATA_COULD_NOT_BE_PROCESSED = 2;
		public static final int MISSING_HIGH_RES = 3;
		public static final int IMAGES_CORRUPTED = 4;
		public static final int IMAGE_DIMENSIONS_CHANGED = 5;
		public static final int CREDIT_CARD_INFO_COULD_NOT_BE_PROCESSED = 6;
		public static final int LAB_OFFLINE = 7;
		
		/**
		 * Called when the order file is prepared for upload
		 * @param orderFile The order file prepared
		 * @param oData The order that is being processed
		 */
		public void orderFileReadyForUpload(File orderFile, OrderData oData);
	
		
		/**
		 * Called when the order file generation has failed.
		 * @param errorCode The error code for the failure, should be one of the
		 * predefined error codes in this class.
		 */
		public void orderFileGenerationFailed(int errorCode, OrderData oData);
		
	}
	
	protected ImageProject iProj = null;
	protected File directoryToPutOrder = null;
	protected Order iOrder = null;
	/**
	 * -1 means no limit. Otherwise the value is in bytes: lab max upload size when uploading, or
	 * the chosen megabytes times 1024000 when writing to disk.
	 */
	protected long longMaxOrderSize=-1; //The maximum order file size
	protected boolean bUploadOrder = false; //Whether we are just uploading the order or putting it on disk
	protected long longCurrentOrderSize = 0;
	/**
	 * The zip part being filled. Set to null when the size limit forces a rollover, so the next
	 * image opens a new part.
	 */
	protected File currentOrderFile = null;
	/**
	 * Parallel to lstFileOutputs. Entry k is the stream of part k, and the current part is at
	 * index oData.getNumberOfOrderFileImageLists(), because each rollover adds one finished list
	 * before the new stream is appended.
	 */
	protected ArrayList lstZipOutputs = new ArrayList();
	protected ArrayList lstFileOutputs = new ArrayList();
	/**
	 * Set when a single image is larger than the whole size limit. It only changes the wording of
	 * the success message.
	 */
	protected boolean bImageTooBig = false;
	/**
	 * Volatile because the progress dialog's cancel prompt sets it on the event thread while the
	 * builder thread reads it between images.
	 */
	protected volatile boolean bCancelCreateOrder = false;
	/**
	 * IDs of the images zipped into the current part. It is handed to oData and replaced on each
	 * rollover, and the last one is handed over when copying ends.
	 */
	protected ArrayList lstImagesInOrderFile = new ArrayList();
	public static final String MULTIPLE_ORDER_FILE_NAME = "OrderFile_Part";
	protected ProgressBarDialog.ThreadDialog progBar = null;
	/**
	 * When false the build runs without interaction. Most dialogs are skipped, and prompts that
	 * would need an answer make the build fail instead.
	 */
	private boolean progBarVisible = true;
	/**
	 * Folder where the user last found a missing original. validateImageFile looks there first
	 * before prompting again.
	 */
	private File lookInDir = null;
	/**
	 * Written on the event thread inside invokeAndWait and read afterwards by the builder thread.
	 */
	private int intJFileChooserReturn = -1;
	protected ImageMain imageMain1 = null;
	protected OrderData oData = null;
	protected Window parentComp = null;
	/**
	 * Temporary rotated copy made by validateImageDimensions. The copy loops restore the image's
	 * earlier file and delete this copy after zipping.
	 */
	private File rotatedFile = null;

	/**
	 * When showProgBar is false the build runs without interaction. The progress dialog is never
	 * shown, and a missing or mismatched image cancels the order instead of prompting.
	 */
	public BuildOrderFile(ImageMain imageMain1, ImageProject project, boolean bUpload, OrderData oData, Window parentComp, Order order, boolean showProgBar)
	{
		super();
		this.iProj = project;
		this.imageMain1 = imageMain1;
		this.parentComp = parentComp;
		this.oData = oData;
		this.bUploadOrder = bUpload;
		this.progBarVisible = showProgBar;
		// getOrderDirectiory reads bUploadOrder and iProj, and setMaxOrderSize reads bUploadOrder,
		// oData and iProj, so those fields must be assigned before these two calls.
		this.directoryToPutOrder = getOrderDirectiory();
		this.iOrder = order;	
		setMaxOrderSize();
	}
	
	/**
	 * Takes the project from imageMain1 and always runs interactively with the progress dialog
	 * shown.
	 */
	public BuildOrderFile(ImageMain imageMain1, boolean bUpload, OrderData oData, Window parentComp, Order order)
	{
		super();
		this.iProj = imageMain1.getProject();
		this.imageMain1 = imageMain1;
		this.parentComp = parentComp;
		this.oData = oData;
		this.bUploadOrder = bUpload;
		this.progBarVisible = true;
		this.directoryToPutOrder = getOrderDirectiory();
		this.iOrder = order;	
		setMaxOrderSize();
	}
	
	public void run()
	{
		construct();
	}

	/**
	 * Runs the steps in a fixed order: group the images, log in, show progress, copy images, write
	 * order data, optionally add card data, close streams, then report. Each failing step cancels
	 * the order, which deletes the output directory, and notifies listeners with its code. The
	 * return value is always null.
	 */
	public Object construct()
	{
		
		try
		{
			// objs[0] maps each ImportInstance to its ArrayList of ordered ImageData. objs[1]
			// lists images whose original path was already used by an earlier ordered image.
			Object[] objs = getOrganizedOrderData();
			if(objs == null)
			{
				notifyOrderFileListenersOfFailure(OrderFileListener.ORDERDATA_COULD_NOT_BE_PROCESSED);
				if(objs == null)
				{
					return null;	
				}
			}
			showNoRotationWarning();
			if(bCancelCreateOrder)
			{
				// A cancel flag already set before any copying starts is reported to listeners as
				// a dimension change.
				notifyOrderFileListenersOfFailure(OrderFileListener.IMAGE_DIMENSIONS_CHANGED);					
				cancelOrder();
				return null;
			}
			// Returns true at once unless uploading to a lab that needs a login, so disk orders
			// never contact the network here.
			if(!logIntoLab())
			{
				bCancelCreateOrder = true;
				cancelOrder();
				if(bUploadOrder && !SystemPreferences.isMac) showUploadTerminated();
				notifyOrderFileListenersOfFailure(OrderFileListener.LAB_OFFLINE);				
				return null;
			}
			// The maximum counts only the images in the groups. Parts pulled in by composites are
			// not counted, so the bar can hold at its maximum while they copy.
			setupProgBar(getNumImages((Map)objs[0]));
			// progBar is a Runnable that shows the dialog. It is queued on the event thread, and
			// the thread pauses a second before copying begins.
			if(progBarVisible)SwingUtilities.invokeLater(progBar);
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException ie)
			{
			}
			if(!copyHighResolutionImages((HashMap) objs[0], (ArrayList) objs[1]))
			{
				bCancelCreateOrder = true;
				cancelOrder();
				if(bUploadOrder && !SystemPreferences.isMac) showUploadTerminated();
				notifyOrderFileListenersOfFailure(OrderFileListener.IMAGES_CORRUPTED);	
				return null;
			}			
			// Runs after all images are copied because it adds order.xml and the extras to every
			// zip part already opened. A part opened later would miss them.
			if(!addOrderDataFile())
			{
				bCancelCreateOrder = true;
				cancelOrder();
				if(bUploadOrder && !SystemPreferences.isMac) showUploadTerminated();
				notifyOrderFileListenersOfFailure(OrderFileListener.ORDERDATA_COULD_NOT_BE_PROCESSED);	
				return null;
			}
			else
			{
				// The encrypted billing file is added only when a card number was entered. A
				// missing key skips this step entirely.
				boolean wasCCInfoCollected = oData.getOrderSelectionsMap().get("billing-credit-card-number") != null;
				if(wasCCInfoCollected)
				{
					if(!addEncryptedCCInfoFile())
					{
						bCancelCreateOrder = true;
						cancelOrder();
						if(bUploadOrder && !SystemPreferences.isMac) showUploadTerminated();
						notifyOrderFileListenersOfFailure(OrderFileListener.CREDIT_CARD_INFO_COULD_NOT_BE_PROCESSED);	
						return null;
					}					
				}
			}
			// The flag can be set from the progress dialog while the XML and extras are being
			// written, so it is checked once more before the streams are closed.
			if(bCancelCreateOrder)
			{
				cancelOrder();
				return null;
			}
			// Closing the streams writes each zip's central directory. It must happen before
			// listeners get the file or the move dialog runs.
			closeOutputStreams();
			if(bUploadOrder) notifyUploadListenersOfSuccess();
			else showOrderFileCreated();
		}
		catch(java.util.zip.ZipException ze)
		{
			if(progBarVisible)
			{
				String msg = "<html>There was an error creating your order. Please restart the <p>"
					+"application and try again. If this problem persists, please <p>"
					+"contact PhotoCo (see www.photoco.example for contact info) <p>"
					+"and we will assist you in finding and fixing the problem. <p>"
					+"Please reference the following error: <p><p>" + ze;
				SwingUtils.showMessageLater(ImageMain.mainImageMain,msg,"Could Not Create Order!",JOptionPane.ERROR_MESSAGE);
			}
			System.err.println("PROBLEM CREATING ORDER FILE (ZIP EXCEPTION): " + ze);
			bCancelCreateOrder = true;
			cancelOrder();
			ze.printStackTrace();
			
			return null;			
		}
		catch(RuntimeException re)
		{
			if(progBarVisible)
			{
				String msg = "<html>It appears that one or more of your high resolution images <p>"
					+"has been corrupted by another program. Please replace the <p>"
					+"image referenced below with one that is not corrupt. You can <p>"
					+"test the corrupt image in Photoshop to ensure our error is correct.<p><p>"					
					+ re;
				SwingUtils.showMessageLater(ImageMain.mainImageMain,msg,"Corrupt Image Detected!",JOptionPane.ERROR_MESSAGE);
			}
			System.err.println("PROBLEM CREATING ORDER FILE CORRUPT IMAGE: " + re);
			re.printStackTrace();
			bCancelCreateOrder = true;
			cancelOrder();
			return null;
		}		
		
		catch(Exception excep)
		{
			if(progBarVisible)
			{
				String msg = "<html>There was an error creating your order. Please restart the <p>"
					+"application and try again. If this problem persists, please <p>"
					+"contact PhotoCo (see www.photoco.example for contact info) <p>"
					+"and we will assist you in finding and fixing the problem. <p>"
					+"Please reference the following error: <p><p>" + excep;
				SwingUtils.showMessageLater(ImageMain.mainImageMain,msg,"Could Not Create Order!",JOptionPane.ERROR_MESSAGE);
			}
			System.err.println("PROBLEM CREATING ORDER FILE (GENERIC EXCEPTION): " + excep);
			bCancelCreateOrder = true;
			cancelOrder();
			excep.printStackTrace();
			return null;
		}
		return null;		
	}

	
	/**
	 * Parents the dialog to parentComp when it is a JDialog or JFrame, and otherwise to
	 * imageMain1. The dialog is always non-modal, so the builder thread keeps running while it is
	 * shown.
	 */
	private void setupProgBar(int max)
	{
		boolean modal = false;
		if(parentComp instanceof JDialog)
			progBar = new ProgressBarDialog.ThreadDialog((JDialog) parentComp,
				max, parentComp.getBounds(), modal);
		else if(parentComp instanceof JFrame)
			progBar = new ProgressBarDialog.ThreadDialog((JFrame) parentComp,
				max, parentComp.getBounds(), modal);
		else progBar = new ProgressBarDialog.ThreadDialog(imageMain1,max, imageMain1.getBounds(), false);
		
		
		// The close button does nothing by itself. The window listener instead asks whether to
		// cancel, so a click cannot stop the build halfway through an image.
		progBar.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		progBar.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					try
					{
						// Drops the builder thread to minimum priority while the question is open,
						// and restores it to maximum if the user answers No.
						BuildOrderFile.this.setPriority(Thread.MIN_PRIORITY);
						SwingUtilities.invokeLater(
							new Runnable()
							{
								public void run()
								{
									String strMessage = "<html><b>Do you want to cancel this order?</b><p>"
										+"Pressing Yes will cancel the order, and pressing <p>"
										+"No will continue creating the order.";
									String []strOptions = new String[] {"Yes","No"};
									int n = JOptionPane.showOptionDialog(progBar,
										strMessage,"Cancel Order", JOptionPane.OK_CANCEL_OPTION,
										JOptionPane.WARNING_MESSAGE,null,strOptions, strOptions[1]);
									if(n==JOptionPane.YES_OPTION)
									{
										// The copy loops check bCancelCreateOrder between images,
										// so the build stops at the next image. cancelOrder runs
										// on the builder thread once it sees the flag.
										bCancelCreateOrder = true;
									}
									else
									{
										BuildOrderFile.this.setPriority(Thread.MAX_PRIORITY);									
									}
								}
							});
					}
					catch(Exception er)
					{
						System.err.println("COULD NOT WAIT " + er);
					}
				}
			});
			progBar.setStringPainted(true);
	}
	
	/**
	 * Needs a login only in upload mode, and only when the lab requires one or imageMain1 reports
	 * the lite lab.
	 */
	protected boolean logIntoLab() throws IOException
	{
		//Check to see if they are required to log into the lab yet
		if((bUploadOrder && iProj.getLab().getRequireUploadLogin()) ||
			(bUploadOrder && imageMain1.isLabLite()))
		{
			if(progBar != null) progBar.setTitle("Logging into lab...");
			return checkLabLogin();
		}
		//Else just go and create the order
		else
		{
			return true;
		}		
	}
	
	public boolean getOrderCanceled()
	{
		return bCancelCreateOrder;
	}
	
	
	/**
	 * Compares the original size recorded on import with the file's current size. Missing
	 * originals count as valid. When only width and height are swapped, for example 3000x2000
	 * recorded and 2000x3000 found, it offers a rotated copy until one matches or the user gives
	 * none. Other changes ask whether to continue. Without interaction any mismatch returns false.
	 */
	private boolean validateImageDimensions(ImageData iData)
	{
		boolean isValid = true;
		if(iData.originalFileExists())
		{		
			Dimension oldDim = iData.getHighResOriginalSize();
			Dimension newDim = null;
			try
			{
				newDim = JavaFuncs.getImageDimensions(iData.getOriginalFile());
			}
			catch(RuntimeException re)
			{
				// The new exception carries the image name and is caught by construct's
				// RuntimeException branch, which shows it to the user.
				throw new RuntimeException("Corrupt image: " + iData.getName());
			}
			
			if(!oldDim.equals(newDim))
			{
				if(!progBarVisible) return false;
				if(oldDim.width == newDim.height &&
					oldDim.height == newDim.width)
				{
					do
					{
						// Stored in the field so the caller can restore the image's earlier file
						// and delete the copy after zipping. The loop repeats while the chosen
						// copy is still swapped against the recorded size.
						rotatedFile = new RotateMismatchPanel(parentComp, iData, 1).getResult();	
						if(rotatedFile != null)
						{
							oldDim = iData.getHighResOriginalSize();
							newDim = JavaFuncs.getImageDimensions(rotatedFile);			
						}
					}while(rotatedFile != null && oldDim.width == newDim.height && oldDim.height == newDim.width);

					if(rotatedFile == null) isValid = false;
					else iData.setOriginalImage(rotatedFile);
					return isValid;
				}				
				String msg = "<html>It appears that the dimensions of the original high-resolution <p>"
								+"image have been modified. This will affect how the image is cropped <p>"
								+"and printed at the lab. <p><p>"
								+"The image that was modified is " + iData.getName() + ".<p>"
								+"The dimensions were changed from " + oldDim.width + " x " +
								oldDim.height + " to " + newDim.width + " x " + newDim.height
								+ ".<p><p>"
								+"You can continue creating this order; however, it is recommended that <p>"
								+"you cancel the order, import this as a new image, and replace any usage <p>"
								+"of the old image with the new image (print orders, composites, etc.). <p><p>"
								+"Would you like to continue creating this order? <p><p>";
								
				Object options[] = {"Cancel Order",
                                    "Continue"};
				int result = JOptionPane.showOptionDialog(parentComp, msg,
					"Image Has Been Cropped",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[0]);
				// options[0] is "Cancel Order", so YES_OPTION (index 0) is the choice that cancels
				// the order.
				if(result == JOptionPane.YES_OPTION) isValid = false;
			}
		}
		return isValid;
	}
	
	/**
	 * Fetches a networked original into the "Remote Images" folder under the program home
	 * directory. Returns null when the read fails, after showing an error and waiting for it, or
	 * queuing the error if that is not possible.
	 */
	private File copyRemoteImage(ImageData iData)
	{
		File file = new File(SystemPreferences.TORBEREL_HOME_DIRECTORY + File.separator + "Remote Images",
			iData.getOriginalFileName());
		if(!FileDispatcher.readRemoteFile(iData.getOriginalFile(),file))
		{
			if(this.progBarVisible)
			{
			StringBuffer sb = new StringBuffer();
			sb.append("<html>An error occurred while reading the image from the networked <p>")
				.append("computer. Please make sure ")			
				.append(ImageMain.PROGRAM_NAME).append(" is running on the <p>")
				.append("networked computer and try again.");
			String msg = sb.toString();		
			boolean b = SwingUtils.showMessageAndWait(imageMain1, msg,  "Unable to Read File",  JOptionPane.ERROR_MESSAGE, true);
			if(!b) SwingUtils.showMessageLater(imageMain1, msg,  "Unable to Read File",  JOptionPane.ERROR_MESSAGE);			
			}
			return null;
		}
		return file;
	}
	
	/**
	 * Walks every group and zips each image through putImageInOrder, or through the composite path
	 * for composites. Remote copies and rotated copies are used only for zipping, and the image's
	 * earlier file is restored afterwards. The project is saved once if any original was
	 * relocated. Returns false when the build was cancelled.
	 */
	protected boolean copyHighResolutionImages(HashMap importInstAndImages, ArrayList problemImages) throws Exception
	{		
		ArrayList orderedImages = iOrder.getOrderedImagesList();
		// Sorted in place. The same list is handed to the composite method, which appends
		// composite parts to it so that a part already zipped is skipped later.
		Collections.sort(orderedImages);
		
		boolean bSaveProject = false;
		boolean isRemote = SystemPreferences.isCurrentHostRemote();
		progBar.setTitle("Copying high-resolution images...");		
		// Counter driving the progress bar. It starts at 1 and grows once per grouped image.
		int intCount = 1;
		//Go through every import instance in the currently loaded project
		for(Iterator itr = importInstAndImages.entrySet().iterator(); itr.hasNext() && !bCancelCreateOrder ;)
		{
			Map.Entry me = (Map.Entry) itr.next();
			ImportInstance impInstance = (ImportInstance) me.getKey();
			for(Iterator i = ((ArrayList) me.getValue()).iterator(); i.hasNext() && !bCancelCreateOrder;)
			{
				ImageData iData = (ImageData) i.next();
				progBar.setValue(intCount);
				progBar.setString(iData.getName());
				
				File orgImageFile = iData.getOriginalFile();
				File localCopy = null;
				/*
				if the current image does not reside on this file system
				and the computer is running remotely, then
				copy the file locally to allow the order to be created
				*/
				if(!iData.originalFileExists() && isRemote)
				{
					// Only for an original missing on this machine when the host is remote. The
					// local copy is deleted after zipping.
					localCopy = copyRemoteImage(iData);
					if(localCopy != null) iData.setOriginalImage(localCopy);
				}
				
				if(iData.isCompositeImage())
				{
					bCancelCreateOrder = !copyHighResolutionCompsiteImage(iData, orderedImages);
				}
				else
				{
					boolean bSave = validateImageFile(iData, impInstance);				
					// Captured before validateImageDimensions can swap in a rotated copy, so the
					// copy can be undone after zipping.
					File orgRotatedFile = iData.getOriginalFile();	//get non rotated file;
					//rotate if neccessary
					if(!bCancelCreateOrder) bCancelCreateOrder = !validateImageDimensions(iData);
					
					// Keeps any earlier true: one relocated image is enough to save the project at
					// the end.
					if(!bSaveProject) bSaveProject = bSave;				
					if(iData.originalFileExists() && !bCancelCreateOrder)
					{
						if(problemImages.contains(iData))
							bCancelCreateOrder = !putImageInOrder(iData);
						else bCancelCreateOrder = !putImageInOrder(iData);
					}
					if(rotatedFile != null)
					{
						iData.setOriginalImage(orgRotatedFile);
						rotatedFile.delete();
						rotatedFile = null;
					}
				}
				if(localCopy != null)
				{
					iData.setOriginalImage(orgImageFile);
					localCopy.delete();
				}
				intCount++;
			}
		}
		// Hands over the last part's ID list. After this call the count of lists no longer points
		// at the current zip, so later additions use copyAndZipFileToAllOrders.
		oData.addOrderFileImageList(lstImagesInOrderFile);
		if(bSaveProject) iProj.saveProject();
		return !bCancelCreateOrder;
	}
	
	/**
	 * The composite's list mixes ImageData parts and plain Files. ImageData parts are located,
	 * checked and zipped like ordered images, and skipped if already in orderedImages. Files are
	 * skipped when one with the same name was added, fetched from the remote host if needed, and
	 * zipped into the current part without a size check.
	 */
	private boolean copyHighResolutionCompsiteImage(ImageData iData, ArrayList orderedImages) throws Exception
	{		
		boolean bSaveProject = false;
		boolean isRemote = SystemPreferences.isCurrentHostRemote();
		ArrayList list = CompositeUtils.getCompositeImageAndArributes(iData, iProj);
		for(Iterator itr = list.iterator(); itr.hasNext() && !bCancelCreateOrder;)
		{
			Object obj = itr.next();
			if(obj instanceof ImageData)
			{
				ImageData iData2 = (ImageData) obj;
				if(orderedImages.contains(iData2))continue;
				orderedImages.add(iData2);
				ImportInstance impInst = null; 
				// Matches the part to its import instance by timestamp. impInst stays null if none
				// matches.
				for(Iterator itr2 = iProj.getImportInstances().iterator(); itr2.hasNext();)
				{
					ImportInstance imp = (ImportInstance) itr2.next();
					if(imp.getTimeStamp() == iData2.getImportInstanceTimeStamp()){impInst = imp; break;}
				}
				
				File orgImageFile = iData2.getOriginalFile();
				File localCopy = null;
				/*
				if the current image does not reside on this file system
				and the computer is running remotely, then
				copy the file locally to allow the order to be created
				*/
				if(!iData2.originalFileExists() && isRemote)
				{
					localCopy = copyRemoteImage(iData2);
					if(localCopy != null) iData2.setOriginalImage(localCopy);
				}
				
				boolean bSave = validateImageFile(iData2, impInst);
				File orgRotatedFile = iData2.getOriginalFile();	//get non rotated file;
				if(!bCancelCreateOrder) bCancelCreateOrder = !validateImageDimensions(iData2);
				if(!bSaveProject) bSaveProject = bSave;
				if(iData2.originalFileExists() && !bCancelCreateOrder)
				{
					bCancelCreateOrder = !putImageInOrder(iData2);
				}
				if(rotatedFile != null)
				{
					iData2.setOriginalImage(orgRotatedFile);
					rotatedFile.delete();
					rotatedFile = null;
				}
				if(localCopy != null)
				{
					iData2.setOriginalImage(orgImageFile);
					localCopy.delete();
				}
			}
			else if(obj instanceof File)
			{
				File file = (File) obj;
				boolean add = true;
				// Only File entries are compared, by name alone, so two different files with the
				// same name are zipped once.
				for(Iterator citr = orderedImages.iterator(); citr.hasNext();)
				{
					Object fo = citr.next();
					if(!(fo instanceof File)) continue;
					if(file.getName().equals(((File) fo).getName()))
					{
						add = false;
						break;
					}
				}
				if(add)
				{
					File orgFile = null;
					// A file fetched from the remote host is zipped from the local copy. The local
					// copy is deleted afterwards and the original path restored.
					if(!file.exists() && isRemote)
					{
						orgFile = file;
						File remoteDir = new File(SystemPreferences.TORBEREL_HOME_DIRECTORY,
							"Remote Images");
						remoteDir.mkdirs();
						File localFile = new File(remoteDir,file.getName());
						if(!FileDispatcher.readRemoteFile(file, localFile)) orgFile = null;
						else file = localFile;
					}
					orderedImages.add(file);
					if(!file.exists())
					{
						if(progBarVisible)SwingUtils.showMessageLater(parentComp,
							"<html>Could not find composite file <p>" + file, "Could not find file",
							 JOptionPane.WARNING_MESSAGE);
						// Caught by construct's RuntimeException branch, which cancels the order.
						throw new NullPointerException("Could not file Composite file : " + file);
					}
					// Opens the first part if no image has opened one yet. Otherwise the file
					// joins the part currently being filled.
					if(currentOrderFile == null && !setupOrderFileDir()) this.bCancelCreateOrder=true;
					else bCancelCreateOrder = !copyAndZipImage(file);
					if(orgFile != null)
					{
						file.delete();
						file = orgFile;
					}
				}
			}
		}
		if(bSaveProject) iProj.saveProject();
		
		return !bCancelCreateOrder;
	}
	
	/**
	 * Same size check and rollover as putImageInOrder, but for a plain File. It names and opens a
	 * new part itself and does not record an image ID. Example: a limit of 650 MB is 665,600,000
	 * bytes. With 600,000,000 written, a 70,000,000-byte file gives 670,000,000, which is over the
	 * limit, so a new part starts.
	 */
	protected boolean putCompositeImageInOrder(File file)
	{
		long imageSize = file.length();
		// Measures the zip on disk, which holds the bytes written so far, compressed. Before any
		// part exists the running total is used instead.
		if(currentOrderFile != null) longCurrentOrderSize = currentOrderFile.length();
		//If the image is too big to fit into the order not bigger then the max size, create a new order file
		if((imageSize + longCurrentOrderSize) > longMaxOrderSize && longMaxOrderSize != -1)
		{
			
			//If we are just uploading the order, notify the user that the order is too big and that
			//they need to create more then one order, and return
			if(bUploadOrder)
			{
				showOrderTooBig();		
				return false;
			}
			//If the user is just creating an order on disk, we just need to create a new order with our current image
				//If however, the image that we are trying to add by itself is bigger then the size of the order file
				//then notify the user of this
			if(imageSize > longMaxOrderSize) bImageTooBig = true;
				//Next, set the image lists to the list of images for this order
			oData.addOrderFileImageList(lstImagesInOrderFile);
			//Next, create a new list for the new order file
			lstImagesInOrderFile = new ArrayList();
			//Finally set the current order file size and order file to null, to allow a new order file to be created
			longCurrentOrderSize = 0;
			currentOrderFile = null;
			
		}
		if(currentOrderFile == null)
		{
			//Change the file name to Order ID, if there is one
			String fileName = (String) oData.getOrderSelectionsMap().get("Order ID");
			
			//Check to see if the user entered order ID
			if(fileName == null) fileName = MULTIPLE_ORDER_FILE_NAME + String.valueOf(oData.getNumberOfOrderFileImageLists() + 1);
			else
			{
				fileName = FileUtils.removeSpecialCharacters(fileName);
				if(oData.getNumberOfOrderFileImageLists() > 0)
					fileName += "_Part" + String.valueOf(oData.getNumberOfOrderFileImageLists() + 1);
			}
			
			currentOrderFile = new File(directoryToPutOrder, fileName + ".zip");
			currentOrderFile.getParentFile().mkdirs();
			if(!addOutputStreams(currentOrderFile)) return false;
		}
		longCurrentOrderSize += file.length();
		
		return copyAndZipImage(file);
	}
	
	protected boolean copyAndZipImage(File file)
	{
		// The count of finished image lists equals the index of the current part's stream. For
		// example, after two rollovers the count is 2 and index 2 is the third zip.
		ZipOutputStream zipOut = (ZipOutputStream) lstZipOutputs.get(oData.getNumberOfOrderFileImageLists());
		if(zipOut == null)
		{
			return false;
		}
		try
		{
			FileUtils.zipFile(file, file.getName(), zipOut);
			return true;
		}
		catch(IOException ioe)
		{
			// Once cancelled, later failures return quietly so the user sees only one error.
			if(this.bCancelCreateOrder)return false;
			bCancelCreateOrder = true;
			if(progBarVisible)
			{
				String strMessage = "<html>There was a problem copying the high resolution image :<p>"
					+ file.getAbsolutePath() + "<p>"
					+"Please make sure this image exists and try to create the order again. <p>"
					+"If this problem persists, please report the following error to PhotoCo: <p>"
					+ ioe.toString();
				SwingUtils.showMessageLater(ImageMain.mainImageMain, strMessage, "Error copying high-res image", JOptionPane.ERROR_MESSAGE);								
			}
			return false;
		}
	}
	
	/**
	 * The order XML holds image IDs in "name" under "image-info" and "Image" under "ImageArea".
	 * These are swapped for the image names from the project. Each replaced Image also replaces
	 * the next TemplateImageName in document order, so the two must appear in the same order. The
	 * new element has the same tag, so the live NodeList keeps index y valid.
	 */
	protected void replaceIdsWithNames(Document doc)
	{
		String[] elements = new String[]{"name","Image"};
		String[] parents = new String[]{"image-info","ImageArea"};
		NodeList nList = null;
		NodeList pList = null;
		Element el = null;
		Element rep = null;
		String name = null;
		int pListIndex = 0;
			
		for(int x = 0 ; x < elements.length ; x++)
		{
			nList = doc.getDocumentElement().getElementsByTagName(elements[x]);
			
			if(elements[x].equals("Image"))
				pList =  doc.getElementsByTagName("TemplateImageName");
			
			for(int y = 0 ; y < nList.getLength() ; y++)
			{
				el = (Element) nList.item(y);
				if(el.getParentNode().getNodeName().equals(parents[x]))
				{
					if(el != null && XmlUtils.getNodeValue(el) != null)
					{
						name = iProj.getImageData(XmlUtils.getNodeValue(el)).getName();
						rep = (Element) XmlUtils.createNode(doc, elements[x], name);
						el.getParentNode().replaceChild(rep, el);
						if(elements[x].equals("Image"))
						{
							el = (Element) pList.item(pListIndex);
							if(el == null)
								el = (Element) pList.item(pListIndex);
							
							rep = (Element) XmlUtils.createNode(doc, "TemplateImageName", name);
							el.getParentNode().replaceChild(rep, el);
							pListIndex++;
						}
					}
				}
			}
		}
	}
	/*
	 * Adds in the low resolution images to the additional order details file
	 * array for zipping at later date
	 */
	private void addLowResCroppedImages()
	{
		// Saves a JPEG at quality 0.9 for each crop set of each ordered image that has orders,
		// named cropSetId_imageName. The files go under AdditionalOrderDetails/low_res_images and
		// are later zipped into every part. A failed save is logged and skipped.
		File f = new File(getAdditionalOrderDetailsFile(), "low_res_images");
		f.mkdirs();
		ArrayList imagesList = iOrder.getOrderedImagesList();
		if(progBar != null)
		{
			progBar.setString("Copying Low-Res Images");
			progBar.setMaximum(imagesList.size());
		}
		int imageCount = 0;
		for(Iterator itr = imagesList.iterator(); itr.hasNext();)
		{
			ImageData iData = (ImageData) itr.next();			
			ArrayList cropSets = iData.getCropSets();			
			for(Iterator itr2 = cropSets.iterator(); itr2.hasNext();)
			{
				CropSet cSet = (CropSet) itr2.next();
				if(iOrder.cropSetHasOrders(iData, cSet))
				{
					BufferedImage bi = iData.getCroppedLowResImage(cSet);
					try
					{
						ImageUtils.saveJPEG(bi, new File(f, cSet.getId() + "_" + iData.getName()), 0.9f);
						progBar.setValue(++imageCount);
					} 
					catch (IOException ioe)
					{
						ioe.printStackTrace();
					}					
				}
			}
		}
	}
	
	/**
	 * Adds an albums-info element, with its version, under the order root. Album XML is appended
	 * only for albums whose stored OrderNumber equals this order's number. Preview mats are also
	 * written when the lab asks for them. An album whose preferences fail to load stops the build
	 * without interaction. Otherwise the user chooses to skip it or stop.
	 */
	private void addAlbumData(Document doc) throws IOException
	{
		NodeList lst = doc.getElementsByTagName(TORBEREL_ORDER);
		Element root = (Element) lst.item(0);
		Object[] objHist = AlbumFiling.getAlbumList(iProj);
		// Element 1 maps album names to paths without the ".album" extension, which is appended
		// below.
		Map files = (Map) objHist[1];
		Element albumsRoot = doc.createElement(ALBUMS_INFO);
		albumsRoot.appendChild(XmlUtils.createNode(doc, ALBUM_VERSION, new Double(ALBUM_XML_VERSION)));
		for(Iterator iter = files.keySet().iterator(); iter.hasNext();)
		{
			String name = (String) iter.next();			
			File prefFile = null;
			if(name != null) prefFile = new File("" + files.get(name) + ".album");
			Map prefs = null;
			if(prefFile != null) prefs = AlbumFiling.loadAlbumPrefs(prefFile);
			if(prefs == null || prefs.size() <= 0)
			{
				if(!progBarVisible) throw new IOException();
				String msg = "An error occured while loading data from album: " + 
						name + ".\n" +
						"Continue making this order without attempting to add this album?";
			
				int ans = JOptionPane.showConfirmDialog(imageMain1, msg, "Album Data Error",
					JOptionPane.YES_NO_OPTION);
				// 1 is NO_OPTION: declining to continue throws, which ends the order build.
				if(ans == 1) throw new IOException();
				continue;
			}
						
			if(((Integer) prefs.get("OrderNumber")).intValue() == iOrder.getOrderNumber())
			{
				BuildAlbum ba = new BuildAlbum(prefs, imageMain1, prefFile, false);
				try
				{
					albumsRoot.appendChild(new AlbumOrderXML().appendAlbumAtributes(ba, doc));
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
				if(imageMain1.getLab().getIncludeAlbumPreviewInOrder())
				{
					try
					{
						generateAlbumImages(ba);
					}catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				ba.setImagesNotInAlbum();
				ba = null;
			}
		}		
		root.appendChild(albumsRoot);
	}
	
	/**
	 * Renders each mat of the album to mat0.jpg, mat1.jpg and so on, in a folder named after the
	 * album under AdditionalOrderDetails.
	 */
	private void generateAlbumImages(BuildAlbum buildAlbum) throws Exception
	{
		GenerateAlbumThumbnails images = new GenerateAlbumThumbnails(700, buildAlbum, false, false);
		ArrayList mats = images.getMatList();
		String albumName = FileUtils.removeSpecialCharacters(
										buildAlbum.getAlbumPreferences("AlbumNameID"));
		File folder = new File(getAdditionalOrderDetailsFile(), albumName);
		folder.mkdirs();
		progBar.setString("Copying Album Data");
		progBar.setMaximum(mats.size());
		for(int ct = 0; ct < mats.size(); ct++)
		{
			BufferedImage bi = images.generateImage(ct);
			String name = "mat" + String.valueOf(ct) + ".jpg";
			ImageUtils.saveJPEG(bi, new File(folder, name), 0.9f);
			progBar.setValue(ct);
		}
	}
	
	/**
	 * Creates the folder on every call. addOrderDataFile relies on this when it lists the folder's
	 * files.
	 */
	private File getAdditionalOrderDetailsFile()
	{
		File f = new File(directoryToPutOrder, "AdditionalOrderDetails");
		f.mkdirs();
		return f;
	}
	
	/**
	 * Zips the whole folder into a sibling zip, adds that zip to every part, then deletes both the
	 * folder and the zip.
	 */
	private void zipAdditionalOrderDetails() throws IOException, ZipException
	{
		File file = getAdditionalOrderDetailsFile();
		File zipFile = new File(file.getParentFile(), file.getName() + ".zip");
		FileUtils.zipDirectory(file, zipFile);
		copyAndZipFileToAllOrders(zipFile);
		FileUtils.deleteDir(file);
		FileUtils.deleteFile(zipFile);
	}
	
	/**
	 * Joins card number, expiry month, expiry year and CVV2 with "--". Absent values become the
	 * text "null". It tries to refresh the lab's public key; if the download fails, the key
	 * already on disk is used. It encrypts to the billing file, adds it to every part, and deletes
	 * it. Failures throw, so true is the only return value.
	 */
	protected boolean addEncryptedCCInfoFile() throws Exception
	{
		String separator = "--";
		
		Map userSelectionsMap = oData.getOrderSelectionsMap();
		
		String ccInfoData = (String) userSelectionsMap.get("billing-credit-card-number") + separator 
			+ (String) userSelectionsMap.get("billing-credit-card-expiration-month") 
			+ separator+ (String) userSelectionsMap.get("billing-credit-card-expiration-year") + separator
			+ (String) userSelectionsMap.get("billing-credit-card-cvv2");
		
		DataOutputStream output = null;
		boolean isClosed = false;
		try
		{
			byte[] publicKey = LabUtils.downloadPublicKey(imageMain1.getLab().getLabID());
			output = new DataOutputStream(new FileOutputStream(TEMP_DOWNLOAD_PUBLIC_KEY_FILE));
			for(int i = 0 ; i < publicKey.length ; i++)
				output.writeByte(publicKey[i]);
			output.flush();
			output.close();
			isClosed = true;
			// The old key is deleted before the rename because renameTo may fail when the target
			// exists.
			if(PUBLIC_KEY_FILE.exists()) PUBLIC_KEY_FILE.delete();
			TEMP_DOWNLOAD_PUBLIC_KEY_FILE.renameTo(PUBLIC_KEY_FILE);
		}
		catch(IOException e)
		{
			//If there was an error downloading a new copy of the keys
			//use the local copy and continue on
			System.err.println("Unable to download public key for CC encrypting, using local copy instead");
			e.printStackTrace();
		}
		finally
		{
			// Closes the stream only when the try block did not reach its own close, for example
			// when writing the bytes failed.
			if(!isClosed && output != null) output.close();
		}
		
		File encryptedFile = new File(ENCRYPTED_BILLING_FILE_NAME);
		try
		{
			Encrypt.encrypt(ccInfoData, PUBLIC_KEY_FILE.getAbsolutePath(), 
							encryptedFile.getAbsolutePath());
			copyAndZipFileToAllOrders(encryptedFile);
		}
		finally
		{
			if(encryptedFile.exists()) encryptedFile.delete();
		}
		return true;
	}
	
	/**
	 * Order matters here. The XML is built and its IDs replaced, then album data and low-res
	 * images are written into AdditionalOrderDetails, and order.xml is saved and added to every
	 * part. After that come the drop-ship invoice and the zipped details folder. Failures in the
	 * XML part throw and delete order.xml. Failures adding the invoice or details are only logged.
	 */
	protected boolean addOrderDataFile() throws IOException, ZipException, Exception
	{
		File orderFile = new File(directoryToPutOrder, "order.xml");			
		try
		{
			Document doc = iOrder.getLabOrderXml(iProj, oData, "standard");
			replaceIdsWithNames(doc);
			addAlbumData(doc);						
			addLowResCroppedImages();
			iProj.saveOrder(doc,orderFile);
			copyAndZipFileToAllOrders(orderFile);
		}
		catch(java.util.zip.ZipException ze)
		{			
			ze.printStackTrace();
			orderFile.delete();
			throw new ZipException("There was an error creating the order XML file. Please report the error : "
				+ ze.toString());
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			orderFile.delete();
			throw ioe;
		}
		catch(ParserConfigurationException pce)
		{
			pce.printStackTrace();
			orderFile.delete();
			throw new IOException("There was an error creating the order XML file. Please report the error : "
				+ pce.toString());
		}
		// order.xml lives only inside the zips, so the loose copy in the output directory is
		// removed.
		orderFile.delete();
		//if the order is drop shipped, copy the invoice in
		if(oData.getDoDropShipping())
		{
			File f = oData.getDropShipInvoice();
			if(f != null && f.exists())
			{
				try
				{
					copyAndZipFileToAllOrders(f);
				}
				catch(Exception e){e.printStackTrace();}
			}
		}
		//add in the other items for the order and remove the directory
		try
		{
			if(getAdditionalOrderDetailsFile().listFiles().length > 0)
				zipAdditionalOrderDetails();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Removes the folder even when zipping it failed, so it does not sit beside the order
		// parts.
		FileUtils.deleteDir(getAdditionalOrderDetailsFile());
		
		return true;
	}
	
	
	
	/**
	 * Hides (on Mac) or disposes the progress dialog, then offers Move Order or Finish. Without
	 * interaction n stays 1, which means Finish. Moving renames the whole order directory into the
	 * chosen folder and can save that folder as the default for later orders.
	 */
	private void showOrderFileCreated()
	{
		
		String strMessage = null;
		if(this.bImageTooBig)
		{
			strMessage = "<html>The order was created successfully, but unfortunately one or more of the images ordered <p>"
				+"was bigger then the size of the order file you specified, so you will find those <p>"
				+"order files will be the size of the image. The order files can be found in a folder at: <p>";
		}
		else
		{
			strMessage = "<html>The order was created successfully, and can be found at: <p><p>";
		}
		strMessage += directoryToPutOrder.toString() + "<p><p>"
		+"You can now burn those order files to a CD and deliver it to your lab. If <p>"
		+"you would like to save the order to a different location, press the <p>"
		+"\"Move Order\" button, and locate the folder you would like to save the order <p>"
		+"in. Press the \"Finish\" button if you do not wish to move the order file";
		
		String []strOptions = new String[] {"Move Order", "Finish"};	
		if(SystemPreferences.isMac) progBar.setVisible(false);
		else progBar.dispose(); 
		int n = 1;
		if(progBarVisible) n = JOptionPane.showOptionDialog(parentComp,
			strMessage,
			"Order Created Successfully",
			JOptionPane.YES_NO_OPTION,JOptionPane.INFORMATION_MESSAGE,
			null,strOptions, strOptions[1]);
		//If we move the order
		if(n==JOptionPane.YES_OPTION)
		{
			final JFileChooser chooser = new JFileChooser(directoryToPutOrder.getParentFile());
			if(!SystemPreferences.isMac) chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
			else
			{
				chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
				chooser.setFileFilter(new MacFileFilter(this));
			}
			chooser.setApproveButtonToolTipText("Select this folder to move the order file to.");
			chooser.setDialogTitle("Select folder to move order to.");
			// Preset before showing the chooser. If invokeAndWait throws, the value stays
			// APPROVE_OPTION and the current selection is used.
			intJFileChooserReturn = JFileChooser.APPROVE_OPTION;			
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
					{
						public void run()
						{
							intJFileChooserReturn =  chooser.showDialog(
							BuildOrderFile.this.parentComp,"Select");
						}
					});
			}
			catch(Exception e)
			{
				System.err.println(" AN ERROR WAS THROWN WHEN TRYING TO DISPLAY A  JFILE CHOOSER WHEN ALLOWING THE USER TO SELECT WHERE TO PUT THE ORDER" +  e);
			}
			int chosen = intJFileChooserReturn;
			if(chosen==JFileChooser.APPROVE_OPTION)
			{							
				File file = chooser.getSelectedFile();
				// Shows the chooser again until the selection exists and is writable, or the user
				// leaves it by any button but Select.
				while(!file.exists() || !file.canWrite())
				{
					intJFileChooserReturn = JFileChooser.APPROVE_OPTION;			
					try
					{
						SwingUtilities.invokeAndWait(new Runnable()
							{
								public void run()
								{
									intJFileChooserReturn =  chooser.showDialog(
									BuildOrderFile.this.parentComp,"Select");
								}
							});
					}
					catch(Exception e)
					{
						System.err.println(" AN ERROR WAS THROWN WHEN TRYING TO DISPLAY A JFILE CHOOSER WHEN ALLOWING THE USER TO SELECT WHERE TO PUT THE ORDER" +  e);
					}
					if(intJFileChooserReturn !=JFileChooser.APPROVE_OPTION) break;
					file = chooser.getSelectedFile();
				}
				// In Mac mode the chooser can return a file, so its folder is used instead.
				if(SystemPreferences.isMac && file.exists() && file.canWrite() && file.isFile())
				{
					file = file.getParentFile();
				}
				if(file.exists() && file.canWrite() &&
					!file.getAbsolutePath().equals(directoryToPutOrder.getAbsolutePath()))
				{
					int g = 1;
					strMessage = "Do you want to remember this location for the next order file?";
					String [] strNewOptions = new String[] {"Yes", "No"};
					g = JOptionPane.showOptionDialog(parentComp,
						strMessage,"Remember Location?",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,
						null,strNewOptions, strNewOptions[1]);
					if(g == JOptionPane.YES_OPTION)
					{
						SystemPreferences.setOrderfileDirectory(file);						
						SystemPreferences.saveSystemPreferences();
					}
					// File.renameTo can fail, for example across file systems. When it does, the
					// order stays where it was and the user is told the path.
					boolean b =  directoryToPutOrder.renameTo(new File(file, directoryToPutOrder.getName()));
					if(!b)
					{
						strMessage = "<html>We could not save the order to the location you specified, so it <p>"
							+" will be saved at :<p>" + directoryToPutOrder.getAbsolutePath() + "<p>"
							+"Please try to select a different location next time you create an order.";
						JOptionPane.showMessageDialog(parentComp,strMessage,
							"Could not move order!",JOptionPane.WARNING_MESSAGE);
					}
				}					
			}
		}
		closeCreateOrder();
	}
	/**
	 * Lets the Mac chooser list only folders, while files-and-directories mode still allows a
	 * folder to be picked. The owner reference is only stored.
	 */
	public static class MacFileFilter extends FileFilter
	{
		final BuildOrderFile owner;
		public MacFileFilter(BuildOrderFile owner)
		{
			this.owner = owner;	
		}
		public boolean accept(File file)
		{
			if(file.isDirectory()) return true;
			return false;		
		}
		public String getDescription()
		{
			return "Folders";
		}
	}
		
	private void showUploadTerminated()
	{
		if(progBarVisible) SwingUtils.showMessageLater(ImageMain.mainImageMain,"Your upload was terminated.","Upload Terminated",JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Upload mode uses the temp upload directory as it is. Otherwise it makes a new folder named
	 * after the project inside the preferred order folder, or the desktop, adding a counter until
	 * the name is free. Example: with "Wedding" and "Wedding1" present, "Wedding2" is created. An
	 * empty name becomes "New Order".
	 */
	private File getOrderDirectiory() 
	{
		if(bUploadOrder) return SystemPreferences.getTempUploadDir();
		File dir = SystemPreferences.getOrderfileDirectory();
		if(dir == null)
		{
			dir= FileUtils.getDesktop();
		}
		else
		{
			dir = FileUtils.makeDirExist(dir);
		}
		String strName = iProj.getProjectName();
		strName = FileUtils.replaceSpecialCharacters(strName,'_');
		if("".equals(strName) || strName == null)
		{
			strName = "New Order";
		}
		File file = new File(dir,strName);
		int ct = 1;
		while(file.exists())
		{
			file = new File(dir, strName  + String.valueOf(ct));
			ct++;
		}
		return FileUtils.makeDirExist(file);
	}
	
	/**
	 * Tries the folder where the last missing image was found. If the original is still missing,
	 * it runs the LocateImage dialog on the event thread and waits. Without interaction it cancels
	 * the order instead. Returns true when a located image means the project should be saved.
	 */
	private boolean validateImageFile(ImageData iData, ImportInstance impInstance)
	{
		boolean bSaveProject = false;
		//If the original file does not exist, then search for the image(s)
		
		if(!iData.getOriginalFile().exists() && lookInDir != null)
		{
			File look = new File(lookInDir, iData.getOriginalFileName());
			if(look.exists())
			{
				iData.setOriginalImage(look);
				iData.saveData();
			}
		}
		
		//If we still have not found the image, then prompt the user
		if(!iData.originalFileExists())
		{
			if(!progBarVisible)
			{
				bCancelCreateOrder=true;
				return false;
			}
			LocateImage locateImage = new LocateImage(parentComp, iData.getOriginalFile(),iData,new LocateImageText(), true);
			try
			{
				SwingUtilities.invokeAndWait(locateImage);
				lookInDir = locateImage.getSearchDirectory();
				//a status of 0 means the user cancelled the search
				if(locateImage.getStatus() == 0) this.bCancelCreateOrder = true;
				if(!bCancelCreateOrder)bSaveProject = true;
			}
			catch(Exception ie)
			{
				SwingUtils.showMessageLater(ImageMain.mainImageMain,
				 	"<html>There was a problem creating your order. <p>Please " +
					"restart the application and try again.",
					 "Could Not Create Order!",
					 JOptionPane.ERROR_MESSAGE);
			}
		}
		return bSaveProject;
	}
	
	
	public File getOutputDirectory()
	{
		return this.directoryToPutOrder;
	}
	
	public File getOutputFile()
	{
		return currentOrderFile;		
	}
	
	/**
	 * Sums the list sizes of every group. Example: groups of 3 and 5 images give 8.
	 */
	private int getNumImages(Map imagesMap)
	{
		int numImages = 0;
		Iterator itr = imagesMap.values().iterator();
		while(itr.hasNext()) numImages+=((ArrayList) itr.next()).size();
		
		return numImages;
	}
	
	/**
	 * Upload mode takes the lab limit, which is already in bytes (showOrderTooBig divides it by
	 * 1024000). Disk mode converts the chosen megabytes. Example: 650 becomes 665,600,000 bytes.
	 * Without order data there is no limit.
	 */
	private void setMaxOrderSize()
	{
		if(bUploadOrder)longMaxOrderSize = iProj.getLab().getMaxUploadSize();
		else
		{
			if(oData == null) longMaxOrderSize = -1;
			else 
			{
				longMaxOrderSize = oData.getMaxOrderFileSize();
				longMaxOrderSize *= 1024000; //Convert the order file size from megabytes to bytes
			}
		}
	}
	
	/**
	 * Closes the streams before deleting, clears oData's part lists, deletes the output directory
	 * and everything written so far, then disposes the progress dialog. In upload mode that
	 * directory is the temp upload directory itself.
	 */
	final void cancelOrder()
	{
		//Close the output streams
		closeOutputStreams();
		if(oData != null) oData.clearOrderFileImageList();
		//Delete all the order files that were already created
		if(directoryToPutOrder.exists()) FileUtils.deleteFile(directoryToPutOrder);
		closeCreateOrder();
	}
	
	
	/**
	 * Only disposes the progress dialog. Files are left alone.
	 */
	public void closeCreateOrder()
	{
		if(progBar!=null)progBar.dispose();			
	}
	
	/**
	 * Checks whether the image fits in the current part, measured by the zip's size on disk. If
	 * not, upload mode warns and fails. Disk mode finishes the current part's ID list and starts a
	 * new part. Example: a limit of 100 MB is 102,400,000 bytes. A 30,000,000-byte image added to
	 * 80,000,000 bytes gives 110,000,000, so the image opens the next part. The image's ID is
	 * recorded before zipping.
	 */
	protected boolean putImageInOrder(ImageData iData)
	{
		long imageSize = iData.getOriginalFile().length();
		if(currentOrderFile != null) longCurrentOrderSize = currentOrderFile.length();
		//If the image is too big to fit into the order not bigger then the max size, create a new order file
		if((imageSize + longCurrentOrderSize) > longMaxOrderSize && longMaxOrderSize != -1)
		{
			 
			//If we are just uploading the order, notify the user that the order is too big and that
			//they need to create more then one order, and return
			if(bUploadOrder)
			{
				showOrderTooBig();		
				return false;
			}
			//If the user is just creating an order on disk, we just need to create a new order with our current image
				//If however, the image that we are trying to add by itself is bigger then the size of the order file
				//then notify the user of this
			if(imageSize > longMaxOrderSize) bImageTooBig = true;
				//Next, set the image lists to the list of images for this order
			oData.addOrderFileImageList(lstImagesInOrderFile);
			//Next, create a new list for the new order file
			lstImagesInOrderFile = new ArrayList();
			//Finally set the current order file size and order file to null, to allow a new order file to be created
			longCurrentOrderSize = 0;
			currentOrderFile = null;
			
		}
		if(currentOrderFile == null)
		{
			if(!setupOrderFileDir())
			{
				return false;
			}
		}
		
		lstImagesInOrderFile.add(iData.getID());
		longCurrentOrderSize += iData.getOriginalFile().length();
		
		return copyAndZipImage(iData);
	}
	
	/**
	 * Names the part from the "Order ID" selection when present, and from OrderFile_Part
	 * otherwise. Example: with no ID and one finished list, the file is OrderFile_Part2.zip. With
	 * an ID, the first part has no suffix and later ones add _PartN. Opening the streams also
	 * appends them, so their index equals the part number.
	 */
	protected boolean setupOrderFileDir()
	{	
		//Change the file name to Order ID, if there is one
		String fileName = (String) oData.getOrderSelectionsMap().get("Order ID");
		
		//Check to see if the user entered order ID
		if(fileName == null) fileName = MULTIPLE_ORDER_FILE_NAME + String.valueOf(oData.getNumberOfOrderFileImageLists() + 1);
		else
		{
			fileName = FileUtils.removeSpecialCharacters(fileName);
			if(oData.getNumberOfOrderFileImageLists() > 0)
				fileName += "_Part" + String.valueOf(oData.getNumberOfOrderFileImageLists() + 1);
		}
		
		currentOrderFile = new File(directoryToPutOrder, fileName + ".zip");
		currentOrderFile.getParentFile().mkdirs();
		if(!addOutputStreams(currentOrderFile)) return false;
		
		return true;
	}
	
	/**
	 * Opens currentOrderFile, which callers set before calling. The parameter only appears in the
	 * error message. Both streams are appended together, so the two lists stay the same length.
	 */
	protected boolean addOutputStreams(File file)
	{
		try
		{
			OutputStream fOut = new FileOutputStream(currentOrderFile);
			ZipOutputStream zOut = new ZipOutputStream(fOut);
			lstFileOutputs.add(fOut);
			lstZipOutputs.add(zOut);
			
			return true;
		}
		catch(IOException ioe)
		{
			if(this.bCancelCreateOrder) return false;
			System.err.println(" COULD NOT CREATE OUTPUT STREAMS " + ioe);
			ioe.printStackTrace();
			if(progBarVisible)
			{
				String strMessage = "<html>There was a problem creating the order file for <p>"
					+"this order. It appears there is a file with the same name as the <p>"
					+"order file we are trying to create. Please try to locate :<p>"
					+ file.toString() + "<p>"
					+"delete or rename it if it exists, then try to create this order <p>"
					+"again. If this problem persists, report this bug :<p>"
					+ ioe;
				SwingUtils.showMessageLater(ImageMain.mainImageMain,strMessage,"Problem creating order",JOptionPane.ERROR_MESSAGE);			
			}
			
			return false;
		}
	}
	
	/**
	 * The zip entry is named after the image name, not the file name on disk. Errors after a
	 * cancel return quietly; the first error sets the cancel flag and shows a message.
	 */
	protected boolean copyAndZipImage(ImageData iData)
	{
		ZipOutputStream zipOut = (ZipOutputStream) lstZipOutputs.get(oData.getNumberOfOrderFileImageLists());
		if(zipOut == null)
		{
			return false;
		}
		zipOut = setZipOutputMode(zipOut, iData);
	
		try
		{
			String name = iData.getName();
			FileUtils.zipFile(iData.getOriginalFile(), name, zipOut);
			return true;
		}
		catch(IOException ioe)
		{
			if(this.bCancelCreateOrder) return false;
			ioe.printStackTrace();
			bCancelCreateOrder = true;
			if(progBarVisible)
			{
				String strMessage = "<html>There was a problem copying the high resolution image :<p>"
					+ iData.getOriginalFile().toString() + "<p>"
					+"Please make sure this image exists and try to create the order again. <p>"
					+"If this problem persists, please report the following error to PhotoCo: <p>"
					+ ioe.toString();
				SwingUtils.showMessageLater(ImageMain.mainImageMain, strMessage, "Error copying high-res image", JOptionPane.ERROR_MESSAGE);								
			}
			return false;
		}
	}
	
	/**
	 * Hook applied to the stream before each image is zipped. Here it returns the stream
	 * unchanged.
	 */
	protected ZipOutputStream setZipOutputMode(ZipOutputStream zipOut, ImageData iData)
	{			
		return zipOut;
	}
	
	/**
	 * Adds the same file under its own name to every part opened so far. The first failure stops
	 * the loop and is rethrown as an IOException.
	 */
	protected void copyAndZipFileToAllOrders(File file) throws IOException
	{	
		try
		{
			for(Iterator itr = lstZipOutputs.iterator(); itr.hasNext();)
				FileUtils.zipFile(file, file.getName(), (ZipOutputStream) itr.next());
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			throw new IOException("Error Compressing Order File : /n/n" + ioe.toString());
		}
	}
	
	/**
	 * Closing each zip stream writes its central directory. A failure on one zip is logged and the
	 * rest are still closed. The file streams are then flushed and closed, and the first error
	 * there stops that loop.
	 */
	private void closeOutputStreams()
	{
		for(Iterator itr = lstZipOutputs.iterator(); itr.hasNext();)
		{
			try
			{
				ZipOutputStream zipOut = (ZipOutputStream) itr.next();
				zipOut.flush();
				zipOut.close();	
			}
			catch(IOException ioe)
			{
				System.err.println(" COULD NO CLOSE THE ZIP OUTPUT STREAM " + ioe);
			}
		}
		try
		{
			for(Iterator itr = lstFileOutputs.iterator(); itr.hasNext();)
			{
				OutputStream fOut = (OutputStream) itr.next();
				fOut.flush();
				fOut.close();	
			}
		}
		catch(IOException ioe)
		{
			System.err.println(" COULD NOT CLOSE THE FILE OUTPUT STREAM " + ioe);
		}
	}
	
	private void showOrderTooBig()
	{
		// Integer megabytes using the same 1024000 factor. Example: 104,857,600 bytes shows as
		// 102.
		long max = imageMain1.getLab().getMaxUploadSize()/1024000;
		String strMessage = "<html>You lab has placed a maximum upload restriction of " + max 
			+"MB on <p>all Internet orders. The order you are creating is bigger <p>"
			+"than " + max + "MB. If you wish to continue submitting this order <p>"
			+"through the internet you will need to seperate this order <p>"
			+"into multiple orders. To do this we recommend :<ol><li>"
			+"Go through your current order and write down image names, sizes<p>"
			+"and quantities, and then set the quantity to 0 in the current <p>"
			+"order until you believe that you have gotten the order down to <p>"
			+"under " + max + "MB.</li><li>"
			+"Create a separate order by pressing the \"Add Order\" button <p>"
			+"at the top of the Invoicing panel.</li><li>"
			+"Create Lab Order for each order, and select the upload option <p>"
			+"for submitting the order to the lab.</li></ol>Sorry for any inconvenience.";
			
		boolean bool = SwingUtils.showMessageAndWait(ImageMain.mainImageMain,strMessage,"Order too big",JOptionPane.WARNING_MESSAGE);			
		if(!bool)
			SwingUtils.showMessageLater(ImageMain.mainImageMain,strMessage,"Order too big",JOptionPane.WARNING_MESSAGE);	
	}
	
	
	/**
	 * Makes one list per known import instance, keyed by timestamp, and files each ordered image
	 * under its own instance. Images with an unknown timestamp share one new ImportInstance
	 * stamped with the current time and rooted at the first such image's folder. That instance is
	 * added to the project, which is saved once. Only instances with at least one image are
	 * returned, keyed by the ImportInstance object.
	 */
	protected Object[] getOrganizedOrderData()
	{		
		Map ids = new HashMap(); //maps import instance time stamps to their ordered images
		for(Iterator itr = iProj.getImportInstances().iterator();itr.hasNext();)
			ids.put(new Long(((ImportInstance) itr.next()).getTimeStamp()), new ArrayList());
		
		long curTime = System.currentTimeMillis();
		ArrayList orgFiles = new ArrayList();
		ArrayList probs = new ArrayList();
		Map impInst = new HashMap();
	
		for(Iterator itr = iProj.getList().iterator(); itr.hasNext();)
		{
			ImageData iData = (ImageData) itr.next();
			if(iOrder.hasOrders(iData))
			{
				// The first image with a given original path is not flagged. Each later image
				// sharing that path is added to the problem list.
				if(orgFiles.contains(iData.getOriginalFile().toString()))probs.add(iData);
				orgFiles.add(iData.getOriginalFile().toString());
				
				Long timeStamp = new Long(iData.getImportInstanceTimeStamp());
				if(ids.containsKey(timeStamp))((ArrayList) ids.get(timeStamp)).add(iData);
				else
				{
					// The same timestamp is used for every unmatched image in this call, so they
					// all land in one list and only one import instance is created.
					Long l = new Long(curTime);
					ArrayList list = (ArrayList) ids.get(l);
					if(list == null)
					{
						list = new ArrayList();
						ids.put(l, list);
						iProj.addImportInstance(new ImportInstance(iData.getOriginalFile().getParentFile(), curTime));
						iProj.saveProject();
					}
					list.add(iData);
				}
			}
		}
				
		for(Iterator itr = iProj.getImportInstances().iterator(); itr.hasNext();)
		{
			ImportInstance imp = (ImportInstance) itr.next();	
			if(((ArrayList) ids.get(new Long(imp.getTimeStamp()))).size() > 0) 
				impInst.put(imp, ids.get(new Long(imp.getTimeStamp())));
		}
	
		Object[] obj = {impInst, probs};
		return obj;
	}
	
	
	/**
	 * Writes the message to standard output only; no dialog is shown.
	 */
	protected void showCouldNotFindImportInstanceError()
	{
		String strMessage = "<html>There was a problem creating your order! It appears <p>"
			+"your project data has become corrupt and we have been unable <p>"
			+"to detect information about the original high resolution <p>"
			+"images you imported into the project. Please try restarting <p>"
			+"the application recreating this order. If this problem persists <p>"
			+"please notify PhotoCo of the problem and try recreating <p>"
			+"the project and the order. Sorry for any inconvenience.";
		System.out.println(strMessage);
	}		
	
	/**
	 * Texts for the confirmation shown when the locate-image search is cancelled. Index 1 ("No")
	 * is both the default button and the answer that keeps the search going.
	 */
	private class LocateImageText implements LocateImage.CancelDialogText
	{
		public static final int YES_INDEX = 0;
		public static final int NO_INDEX = 1;
		public String getTitle(){return "Cancel Order?";}
		public String getMessage(){return "Are you sure you want to cancel this order?";};
		public String[] getOptions()
		{
			String []strs ={"Yes","No"}; 
			return strs;
		}
		public int getInitialIndex(){return NO_INDEX;}
		public int getContinueIndex()	{return NO_INDEX;}
	}
	
	/**
	 * Checks the connection: the upload check with the progress dialog, or a plain internet check
	 * without it. It then checks a fixed server address. checkUserAccount then decides the path:
	 * "decline" or "error" uses the lab password check, and anything else is taken as the URL for
	 * an account login.
	 */
	protected boolean checkLabLogin() throws IOException
	{	
		boolean toReturn = false;
		if(progBarVisible)
		{
			if(!SystemUtils.checkUploadConnected(progBar)) return false;
		}
		else
		{		
			if(!SystemUtils.checkInternetConnection()) return false;
		}
		if(!SystemUtils.checkInternetConnection("http://www.photoco.example"))
		{
			String strMessage = "<html>Could not connect to the PhotoCo server to validate <p>"
				+"your password. Please try again in a couple of <p>"
				+"minutes. If this problem persists, please notify <p>"
				+"PhotoCo of this problem.<p>";
			if(progBarVisible)
			{
				Component c = progBar;
				// The warning is parented to imageMain1, not to the progress dialog.
				c = this.imageMain1;
				boolean bool = SwingUtils.showMessageAndWait(c,strMessage,"Could not connect to server",JOptionPane.WARNING_MESSAGE);			
				if(!bool) SwingUtils.showMessageLater(c,strMessage,"Could not connect to server",JOptionPane.WARNING_MESSAGE);
			}
			return false;		
		}
		String url = checkUserAccount();		
		if(url.equals("decline") || url.equals("error"))
		{
			toReturn = verifyLabLogin();
		}
		else
		{
			toReturn = verifyAccountLogin(url);	
		}
		
		return toReturn;
	}
	
	/**
	 * Returns the first element of the server's reply for this lab, or "error" when the request
	 * throws an IOException.
	 */
	private String checkUserAccount() throws IOException
	{
		LabPrintLab lab = iProj.getLab();		
		ArrayList list = null;	
		String toReturn = "error";	
		try
		{
			list = WebUtils.checkPasswordRequired(lab.getLabID());
			toReturn = (String) list.get(0);
		}
		catch(IOException ioe){toReturn = "error";}
		return toReturn;
	}
	
	/**
	 * The user ID from the preferences replaces the lab's stored one. It prompts first when
	 * nothing is stored or login is not remembered; this first prompt also runs without
	 * interaction. The lab login check sends only the lab ID and password. After a rejection it
	 * prompts again in a loop until accepted, the user cancels, or the order is cancelled. Without
	 * interaction a rejection simply fails.
	 */
	private boolean verifyLabLogin() throws IOException
	{
		LabPrintLab lab = iProj.getLab();
		String pw = lab.getPhotographerLabPW();
		String userID = lab.getPhotographerLabUserID();
		//the user account may have changed in the preferences
		userID = SystemPreferences.getUserAccountNumber();
		
		userID = userID == null ? "" : userID;
		boolean bRememberPass = lab.getRememberLogin(); 
		boolean success = false;
		boolean firstTry = true;
		// Prompts when both values are empty strings or saving is off. A null password fails the
		// equals check, so a null password alone does not prompt.
		if(("".equals(pw) && "".equals(userID)) || !bRememberPass)
		{
			lab.setRememberLogin(true);
			PromptUserAccountInfo puai
				= askForPassword(lab, userID, null, false, false);
				
			if(puai == null || puai.cancelLogin())
			{
				return false;
			}
			else
			{
				userID = puai.getID();
				pw = puai.getPW();
				// Marks the first attempt used, so a rejected password shows the red message on
				// the next prompt.
				firstTry = false;
			}
		}
		ArrayList list = null;
		try
		{
			list = WebUtils.checkPhotographerLabLogin(lab.getLabID(), pw);
		}
		catch(IOException e){}
		if(list != null && list.size() > 0 && "accept".equalsIgnoreCase((String) list.get(0)))
		{
			success = true;
		}
		if(success)
		{
			return true;
		}
		else
		{
			if(!progBarVisible) return false;
			while(!bCancelCreateOrder && !success)
			{
				String strMessage = "<html><font color=red>Login incorrect. Please try again.";				
		
				PromptUserAccountInfo puai 
					= askForPassword(lab, userID, firstTry ? null:strMessage, false, false);
				
				firstTry = false;
				if(puai == null || puai.cancelLogin())
				{
					return false;
				}
				else
				{
					userID = puai.getID();
					pw = puai.getPW();				
					ArrayList list2 = null;
					try
					{
						list2 = WebUtils.checkPhotographerLabLogin(lab.getLabID(), pw);
					}
					catch(IOException e){}
					if(list2 != null && list2.size() > 0 && "accept".equalsIgnoreCase((String) list2.get(0)))
					{
						success = true;
					}
				}
			}
			return success;				
		}
		
	}
	
	/**
	 * Same flow as verifyLabLogin, but it sends user ID and password to the given URL and saves
	 * the account number. The first prompt appears only when running interactively, and the retry
	 * loop stops as soon as the build is cancelled.
	 */
	private boolean verifyAccountLogin(String url) throws IOException
	{
		LabPrintLab lab = iProj.getLab();
		String pw = lab.getPhotographerLabPW();
		
		String userID = lab.getPhotographerLabUserID();
		//the user account may have changed in the preferences
		userID = SystemPreferences.getUserAccountNumber();
		
		userID = userID == null ? "" : userID;
		boolean bRememberPass = lab.getRememberLogin(); 
		boolean success = false;
		boolean firstTry = true;
		if(("".equals(pw) && "".equals(userID)) || !bRememberPass)
		{
			lab.setRememberLogin(true);
			if(progBarVisible)
			{
				PromptUserAccountInfo puai
					= askForPassword(lab, userID, null, true, true);
					
				if(puai == null || puai.cancelLogin())
					return false;
				else
				{
					userID = puai.getID();
					pw = puai.getPW();
				}					
			}
			firstTry = false;
		}
		ArrayList list = null;
		try
		{	
			list = WebUtils.checkPassword(url, userID, pw);
		}
		catch(IOException e){}
		if(list != null && list.size() >0 && "accept".equalsIgnoreCase((String) list.get(0)))
		{
			success = true;
		}
		if(success)
		{
			return true;
		}
		else
		{
			if(!progBarVisible) return false;
			while(progBarVisible && !bCancelCreateOrder && !success)
			{
				
				String strMessage = "<html><font color=red>Login incorrect. Please try again.";				
	
				PromptUserAccountInfo puai 
					= askForPassword(lab, userID, firstTry ? null:strMessage, true, true);
					
				firstTry = false;
				if(puai == null || puai.cancelLogin())
				{
					return false;
				}
				else
				{
					userID = puai.getID();
					pw = puai.getPW();				
					list = null;
					try
					{
						list = WebUtils.checkPassword(url, userID, pw);
					}
					catch(IOException e){}
					if(list != null && list.size() >0 && "accept".equalsIgnoreCase((String) list.get(0)))
					{
						success = true;
					}
				}
			}
			return success;				
		}
	}
	
	/**
	 * Runs the account dialog on the event thread and waits for it. Unless cancelled, it stores
	 * the ID, stores the password only when the user chose to save it, updates remember-login, and
	 * saves both the lab and system preferences. Returns null if the dialog cannot be run.
	 */
	protected PromptUserAccountInfo askForPassword(
		LabPrintLab lab,
		String strUserName,
		String strMessage,
		boolean saveAccount,
		boolean useUserPassword)
	{
		Component parent = progBar;
		PromptUserAccountInfo puai = new PromptUserAccountInfo(strUserName,
			strMessage, parent, lab, lab.getRememberLogin(), true, useUserPassword);
			
		try
		{
			SwingUtilities.invokeAndWait(puai);		
		}
		catch(Exception ie)
		{
			String message = "<html>There was a problem creating your order. <p>"
				+ "Please restart the application and try again.";			
			SwingUtils.showMessageLater(ImageMain.mainImageMain,message,"Could Not Create Order!",JOptionPane.ERROR_MESSAGE);
			ie.printStackTrace();
			return null;
		}
		
		if(!puai.cancelLogin())
		{
			boolean savePW = puai.saveInfo();			
			// Stores an empty password when saving is declined, so the next order will prompt
			// again.
			lab.setPhotographerLabPW(savePW ? puai.getPW() : "");
			lab.setPhotographerLabUserID(puai.getID());
			lab.setRememberLogin (puai.saveInfo());
			
			lab.savePhotographerLabPrefs();	
			if(saveAccount) SystemPreferences.setUserAccountNumber(puai.getID());	
			SystemPreferences.saveSystemPreferences();
		}
		return puai;
	}
	
	/**
	 * The body is empty. construct checks bCancelCreateOrder straight after calling it.
	 */
	private void showNoRotationWarning()
	{
	}
	


}
