package com.torberel.core.manage.order;

import com.torberel.utils.FileUtils;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.order.UploadOrder;

import java.awt.Window;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JDialog;

/**
 * Uploads a market order file to the lab and reports the result through order status flags and
 * listeners.
 */
public class UploadMarketOrder extends UploadOrder {
	
	public void addUploadListener(UploadListener ul) { listeners.add(ul); }
	public void removeUploadListener(Object obj) { listeners.remove(obj); }
	/**
	 * Listeners are called synchronously, in registration order, on the calling thread.
	 */
	private void notifyUploadListeners(boolean success) { for (Iterator itr = listeners.iterator(); itr.hasNext();) {
		UploadListener comp = (UploadListener) itr.next();
		comp.marketOrderUploadFinished(success, mMarketOrder);
	} }
	
	MarketOrder mMarketOrder = null;
	
    public UploadMarketOrder(LabPrintLab lab, Window parentComp, File fileToUpload, MarketOrder marketOrder){
        super(lab, parentComp, fileToUpload);
        mMarketOrder = marketOrder;
        setPriority(Thread.MIN_PRIORITY);
    }
    
    protected void construct(){
        bShowProgBar = false;
        setupProgBar();
    }
    
    /**
     * The main upload method. Establishes a connection with the lab and transfers
     * the order file. Returns TRUE on success and FALSE on failure.
     */
	public boolean transferOrder()
    {
        if(!checkUploadConnected()) {
            showUploadError();
            return false;
        }
        
        boolean bTransferError = false;
        // Registered before connecting, but completion is registered only on the first success
        // path.
        String trackUploadID = registerUploadStarted(orderFile.length());
        
        DataOutputStream out = null;
        
        try {
            /*** connect to lab ***/
            out = connect();
            if (out == null){
                // then had cancel or some exception
                bCancelUpload = true;
                showUploadError();
                return false;
            }
            
            boolean bSent = sendFile(out);
            
            // These are closed again in finally, so both close helpers run twice and must tolerate
            // repeated calls.
            closeOutputStream(out);
            closeSocket();
            
            // if result was good then clean up
            if (!bTransferError && !bCancelUpload && bSent){
                showSuccessMessage();
                registerUploadCompleted(trackUploadID);
                return true;
            } else {
                // Cancel is checked before bSent, so a cancelled upload reports failure even if
                // the file was sent.
                if (bCancelUpload){
                    showErrorMessage();
                    return false;    // there was a cancel or exception
                } else if (bSent){
                    // don't worry if socket close fixed transfer problem
                    setMarketOrderUploaded();
                    return true;
                } else {
                    showUploadError();
                    return false;
                }
            }
        } catch (IOException ioe) {
            // This path only sets status flags and never notifies listeners.
            System.err.println( new StringBuffer(" CONNECTION PROBLEMS ").append(ioe).toString() );
            showUploadError();
            closeOutputStream(out);
            closeSocket();
            return false;
        } finally {
            closeOutputStream(out);
            closeSocket();
        }
    }
            
    public void cleanup() {
        if (progBar != null){
            progBar = null;
        }
        
        // there was an order directory
        if (orderFile != null){
            // Deletes the whole parent directory, so the order file must sit in a directory of its
            // own.
            FileUtils.deleteFile(orderFile.getParentFile());
            orderFile = null;
        }
    }
	
	/**
     * This checks if there is an internet connection, marking the order as failed if not.
     */
    protected boolean checkUploadConnected(){
        if (!checkUploadConnected(null)){
        	mMarketOrder.setPropertyStatus("Internet Connection Could Not be Established", true);
            setMarketOrderUploadFailed();
            return false;
        }
        return true;
    }
    
    /**
     * This checks if there is an internet connection.
     */
    public static boolean checkUploadConnected(JDialog dialog){

        boolean connected = SystemUtils.checkInternetConnection();
        return connected;
    }
    
    /**
     * Tries to open a socket to the lab until it gets one, the upload is cancelled,
     * or three retries have failed. If no socket could be opened it gives the
     * no connection to lab error.
     */
    protected Socket getLabConnection(boolean showMessage) throws IOException
    {
        Socket sock = null;
        int numAttempts = 0;
        
        while (sock == null && !bCancelUpload)
        {
            try
            {
                sock = getConnectionSocket();
            }
            catch(IOException ioe)
            {   }
            
            if (sock == null && numAttempts < 3)
            {
                numAttempts++;
                continue;
            }
            
            if (sock == null)
                bCancelUpload = true;
                
        }
        
        if (sock == null)
            showNoLabConnection();
            
        return sock;
    }
    
    /**
     * Marks the order as having no internet connection.
     */
    protected void showUploadError(){
        // This and showNoLabConnection pass opposite values for the two statuses.
        mMarketOrder.setPropertyStatus("Internet Connection Could Not be Established", true);
        mMarketOrder.setPropertyStatus("Could not Connect to Your Lab", false);
    }
    
    /**
     * Marks the order as unable to connect to the lab.
     */
    protected void showNoLabConnection(){
        mMarketOrder.setPropertyStatus("Could not Connect to Your Lab", true);
        mMarketOrder.setPropertyStatus("Internet Connection Could Not be Established", false);
    }
    
    /**
     * Notifies the listeners that the upload succeeded.
     */
    protected void showSuccessMessage(){
    	setMarketOrderUploaded();
    }
    
    /**
     * Notifies the listeners that the transfer failed after a connection was established.
     */
    protected void showErrorMessage(){
        setMarketOrderUploadFailed();
    }
    
    public void setMarketOrderUploadFailed() {
        notifyUploadListeners(false);
    }

    public void setMarketOrderUploaded() {
    	notifyUploadListeners(true);
    }

	private ArrayList listeners = new ArrayList();

	public static interface UploadListener {
		public void marketOrderUploadFinished(boolean succeded, MarketOrder marketOrder);
	}
}
