/*
 * Uploads every file in the order file's directory to the lab's upload server, opening one socket
 * per file, and then reports the outcome through status properties on the market order and through
 * registered listeners. transferOrder sorts the files with this object as the comparator, sums
 * their sizes and registers the start of the upload. For each file it sends a two-line header,
 * waits for a reply line, streams the file and reads the server's reply until the stream ends. The
 * shared bCancelUpload flag is set by getLabConnection and checked after every connection attempt.
 * Success registers completion, retries the completion notice and fires listeners with true.
 */
package com.torberel.core.manage.order;

import com.torberel.client.millers.MillersOrderData;
import com.torberel.client.millers.MillersUtils;
import com.torberel.client.millers.UploadMillersOrder;
import com.torberel.client.registration.Registration;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UploadMillersMarketOrder  extends UploadMillersOrder {
  
  /**
   * Listeners are notified in the order they were added; removal uses equals, so any object equal
   * to a registered listener removes it.
   */
  private ArrayList listeners = new ArrayList();
	public void addUploadListener(UploadListener ul) {
		listeners.add(ul);
	}
	public void removeUploadListener(Object obj) {
		listeners.remove(obj);
	}
	/**
	 * Reached only through setMarketOrderUploaded and setMarketOrderUploadFailed, and every
	 * listener receives the same mMarketOrder instance.
	 */
	private void notifyUploadListeners(boolean success) {
		Iterator itr = listeners.iterator();
		while(itr.hasNext()) {
			UploadListener comp = (UploadListener)itr.next();
			comp.millersMarketOrderUploadFinished(success, mMarketOrder);
		}
	}
  MarketOrder mMarketOrder = null;
  public UploadMillersMarketOrder(LabPrintLab lab, Window parentComp, File fileToUpload, MillersOrderData oData,
    MarketOrder marketOrder) {
    // The superclass receives the LPDS order taken from marketOrder, so marketOrder must not be
    // null.
    super(lab, parentComp, fileToUpload, oData, marketOrder.getLPDSOrder());
    mMarketOrder = marketOrder;
  }
  protected void construct() {
    // The flag is cleared before setupProgBar runs, so progBar may stay null; transferOrder guards
    // every use of it.
    bShowProgBar = false;
    setupProgBar();
  }
  
  public boolean transferOrder() {
    //First we make sure that we have a connection to the lab
    if(!checkUploadConnected()) {
      return false;
    }
    
    boolean bTransferError = false;
    if(progBar != null)
      progBar.setTitle("Connecting to lab...");
    Socket server_sock = null;
    
    //step0: construct liste with all the files to send to millers
    File parentDir = new File(orderFile.getParent());
    // listFiles returns null when the parent is not a readable directory, and the upload then ends
    // with no status change and no listener call.
    File [] allFiles = parentDir.listFiles();
    if(allFiles == null)
      return false;
    List lstFiles = Arrays.asList(allFiles);
    // The sort order decides the order in which files are sent, one connection each.
    Collections.sort(lstFiles, this);
    //calculate size of all files
    int folderSize = 0;
    Iterator itr = lstFiles.iterator();
    while(itr.hasNext()) {
      File file = (File)itr.next();
      folderSize += file.length();
    }
    
    //step1: first we register with the lab that we have started to transfer
    String registerUploadID = registerUploadStarted(folderSize);
    
    //step2: send the order
    DataInputStream in = null;
    BufferedInputStream bIn = null;
    DataOutputStream out = null;
    try{
      moData.getUniqueID();
      String oID = moData.getOrderID();
      boolean bSent = false;
      long quantitySentSoFar = 0;
      // Only the first connection is requested with true; every later file passes false.
      int numConnections = 0;
      Iterator itr1 = lstFiles.iterator();
      while(itr1.hasNext()) {
        // Closing the previous file's streams and socket first keeps exactly one connection open
        // per file.
        closeInputStream(in);
        closeOutputStream(out);
        closeSocket(server_sock);
        server_sock = null;
        //open connection
        //if successful continue
        //else show error
        try{
          if(numConnections == 0)
            server_sock = getLabConnection(true);
          else
            server_sock = getLabConnection(false);
          numConnections++;
        }
        catch(Exception e){
         System.err.println(" could not connect to the server"+e);
        }
        if(bCancelUpload) {
          if(server_sock != null) {
            try{
              server_sock.close();
            }
            catch(Exception e) {
              System.err.println(" could not close stream ");
            }
          }
          return false;
        }
        // A null socket means getLabConnection gave up; the flag is also set here so the finishing
        // logic treats this as a cancellation.
        if(server_sock == null) {
          bCancelUpload = true;
          return false;
        }
        
        bIn = null;
        in = null;
        out = null;
        
        bIn = new BufferedInputStream(server_sock.getInputStream());
        in = new DataInputStream(bIn);
        out = new DataOutputStream(server_sock.getOutputStream());
        
        File currentFile = (File)itr1.next();
        int len;
        String strErr = "";
        // header: target location and file length, one per line
        String millersLoc ="TorbeRel\\"+oID+"\\"+currentFile.getName();
        String strLength = String.valueOf(currentFile.length());
        String millersHeader = millersLoc + "\n" +  strLength +"\n";
        byte buffer[] = millersHeader.getBytes();
        len = buffer.length;
        out.write(buffer, 0, len);
        out.flush();
        // The server acknowledges the header with one line; end of stream or any line containing
        // Error stops the whole upload at once.
        strErr = in.readLine();
        if(strErr == null) {
          showMillersConnectionError(strErr);
          return false;
        }
        if(strErr.indexOf("Error") != -1) {
          showMillersConnectionError(strErr);
          return false;
        }
        // sendFile returns the running byte total across files, so a positive value means
        // something has been sent so far.
        quantitySentSoFar = sendFile(currentFile, out, folderSize, quantitySentSoFar);
        if(quantitySentSoFar > 0)
          bSent = true;
        else
          bSent = false;
        if(bSent){
          // the last line of the server's reply tells whether the file was received
          String line = in.readLine();
          String lastLnBeforeNull = null;
          while(line != null){
            lastLnBeforeNull = line;
            line = in.readLine();
          }
          
          if(lastLnBeforeNull != null){
            if(lastLnBeforeNull.indexOf("Error") != -1){
              showMilersReceivingError(line);
              bTransferError = true;
            }
          }
          else{
            showMilersReceivingError(line);
            bTransferError = true;
          }
        }
      }
      closeInputStream(in);
      closeOutputStream(out);
      closeSocket(server_sock);
      
      // bSent reflects only the last sendFile call, while bTransferError keeps an error from any
      // earlier file.
      if(!bTransferError && !bCancelUpload && bSent) {
        registerUploadCompleted(registerUploadID);
        notifyMillersCompletedUpload();
        showSuccessMessage();
        return true;
      }
      else{
        if(bCancelUpload) {
          showErrorMessage();
          // On Mac the message is shown and waited on; if it is not confirmed, it is queued with
          // showMessageLater instead.
          if (SystemPreferences.isMac){ //true if mac false if PC
            boolean confirmed = SwingUtils.showMessageAndWait(parentComp, "Your upload was terminated.", "Upload Terminated", 2);
            if(!confirmed){
              SwingUtils.showMessageLater(parentComp, "Your upload was terminated.", "Upload Terminated", 2);
            }
            return false;
          }
          else{
            SwingUtils.showMessageLater(parentComp, "Your upload was terminated.", "Upload Terminated", 2);
            return false;
          }
        }
        else if(!bSent) {
          // This path only sets the internet-connection status and does not call the listeners.
          showUploadError();
          return false;
        }
        else{
          showErrorMessage();
          return false;
        }
      }
    }catch(IOException ioe) {
      // IOException can come from opening the streams, writing the header or reading replies;
      // streams are closed here and again in finally.
      System.err.println(" CONNECTION PROBLEMS "+ioe);
      showUploadError();
      closeInputStream(in);
      closeOutputStream(out);
      closeSocket(server_sock);
      return false;
    } finally{
    	//Ensure the streams and socket are closed.
        try {
          out.close();
          out = null;
        } catch (Exception e) {
          e.printStackTrace();
        }
      
        try {
          server_sock.close();
          server_sock = null;
        } catch (Exception e) {
          e.printStackTrace();
        }
      
        try {
          in.close();
          in = null;
        } catch (Exception e) {
          e.printStackTrace();
        }
        	    	    	
        closeInputStream(in);
        closeOutputStream(out);
        closeSocket(server_sock);
           
      }
  }
 
  /**
   * Calls getConnectionSocket without delay: the first try plus three retries, so four attempts.
   * After the fourth failure it sets bCancelUpload, which ends the loop. If bCancelUpload is
   * already set, no attempt is made and the method reports no lab connection and returns null.
   */
  protected Socket getLabConnection(boolean showMessage) {
    Socket sock = null;
    int numAttempts = 0;
    while(sock == null && !bCancelUpload) {
      sock = getConnectionSocket();
      if(sock == null && numAttempts < 3){
          numAttempts++;
          continue;
        }
      if(sock == null)
        bCancelUpload = true;
    }
    if(sock == null){
      showNoLabConnection();
    }
    return sock;
  }
  
  /**
   * Success means the response contains the character 1 anywhere. The notice is sent once and then
   * retried up to three times. On final failure the admin is notified with the photographer ID or
   * NoKey, and transferOrder ignores the result.
   */
  private boolean notifyMillersCompletedUpload(){
      String uID = moData.getUniqueID();
      moData.getOrderID();
      String strResponse = notifyUploadCompleted(uID);
      boolean failed = false;
      if(strResponse == null) failed = true;
      else{
        if(strResponse.indexOf("1") == -1) failed = true;
      }
      int attempts = 0;
      while(failed && attempts < 3){
        attempts++;
        strResponse = notifyUploadCompleted(uID);
        if(strResponse == null) failed = true;
        else{
          failed = strResponse.indexOf("1") == -1;
        }
      }
      if(failed){
        String key = Registration.getPhotographerID();
        if(key == null) key = "NoKey";
        SystemUtils.notifyAdminOfError("USER_UPLOADED_ORDER_BUT_COULDNOT_REGISTER_IN_MILLERS_DATABASE_"+key);
        return false;
      }
      else{
          // register some stats here
          registerOrderStats();
          return true;
      }
  }
  
  /**
   * The notice goes through an overridable hook so subclasses can change how completion is
   * reported.
   */
  protected String notifyUploadCompleted(String uniqueID){
      return MillersUtils.notifyMillersCompletedUpload(uniqueID);
  }
  
  protected Socket getConnectionSocket(){
      String address = moData.getUploadAddress();
      // Integer.parseInt throws NumberFormatException for a non-numeric port, and this method does
      // not catch it.
      int port = Integer.parseInt(moData.getUploadPort());
      Socket millersSocket = null;
      try{
          // The constructor connects at once; on IOException the method returns null and
          // getLabConnection tries again.
          millersSocket =  new Socket(address, port);
      }
      catch(IOException ioe){
          System.err.println ("COULD NOT CONNECT WITH MILLERS UPLOAD SERVER SOCKET"+ioe);
      }
      return millersSocket;
  }
  private void showMillersConnectionError(String errorLine) {
	  
	  // Each status method sets one failure message to true and the other two to false, so only
	  // one reason shows at a time.
	  mMarketOrder.setPropertyStatus("Could not Connect to Your Lab", true);
	  mMarketOrder.setPropertyStatus("Internet Connection Could Not be Established", false);
	  mMarketOrder.setPropertyStatus("Corrupt Images were Found in this Millers Order", false);
 }
 protected void showUploadError() {

	 mMarketOrder.setPropertyStatus("Internet Connection Could Not be Established", true);
	 mMarketOrder.setPropertyStatus("Could not Connect to Your Lab", false);
	 mMarketOrder.setPropertyStatus("Corrupt Images were Found in this Millers Order", false);
 }
 protected void showNoLabConnection() {
	 mMarketOrder.setPropertyStatus("Could not Connect to Your Lab", true);
	 mMarketOrder.setPropertyStatus("Internet Connection Could Not be Established", false);
	 mMarketOrder.setPropertyStatus("Corrupt Images were Found in this Millers Order", false);
 }
 private void showMilersReceivingError(String errorLine) {
	 mMarketOrder.setPropertyStatus("Corrupt Images were Found in this Millers Order", true);
	 mMarketOrder.setPropertyStatus("Internet Connection Could Not be Established", false);
	 mMarketOrder.setPropertyStatus("Could not Connect to Your Lab", false);
 }
 /**
  * Success and failure messages are turned into listener notifications with true and false.
  */
 protected void showSuccessMessage() {
      setMarketOrderUploaded();
  }
  protected void showErrorMessage() {
      setMarketOrderUploadFailed();
  }
  public interface UploadListener {
		public void millersMarketOrderUploadFinished(boolean success, MarketOrder marketOrder);
	}


	public void setMarketOrderUploadFailed() {
		notifyUploadListeners(false);
	}
	public void setMarketOrderUploaded() {
		notifyUploadListeners(true);
	}
}
