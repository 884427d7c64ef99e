/*
 * Uploads every file in an order's folder to the lab's upload server over sockets, opening a new
 * connection for each file. transferOrder drives the flow: it sorts the folder so the file named
 * 1234567.ini goes last, totals the byte count for the progress bar, then for each file sends a
 * text header, checks the server's reply, streams the bytes through sendFile and reads the
 * server's closing lines. getLabConnection makes each connection and retries through a Cancel/Try
 * again dialog whose answer comes back in a static field. After a run with no error or cancel, the
 * completion is reported through notifyUploadCompleted, with retries, and order statistics are
 * registered when an order was supplied. Subclasses change the target by overriding
 * getConnectionSocket or notifyUploadCompleted.
 */
package com.torberel.client.millers;

import com.torberel.client.ImageMain;
import com.torberel.client.Order;
import com.torberel.client.registration.Registration;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.WebUtils;
import com.torberel.utils.order.UploadOrder;

import java.awt.Component;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The class is its own Comparator so that transferOrder can pass this to Collections.sort; see
 * compare for the ordering.
 */
public class UploadMillersOrder extends UploadOrder implements Comparator
{
	/**
	 * Supplies the upload address and port, the unique id used for the completion notice and the
	 * order id used in file headers and messages.
	 */
	protected MillersOrderData moData = null;
	/**
	 * May be null, as the proof subclass passes; registerOrderStats then does nothing.
	 */
	protected Order iOrder = null;
	/**
	 * When false, progress updates and several of the dialogs are skipped, but the cancel and
	 * lab-offline dialogs are still shown.
	 */
	protected boolean bShowProgBar = true;	
	public UploadMillersOrder(LabPrintLab lab, Window parentComp, File fileToUpload, MillersOrderData oData, Order iOrder)
	{
		super(lab, parentComp, fileToUpload);
		this.moData = oData;
		this.iOrder = iOrder;
	}
	/**
	 * Returns true only when no receive error was flagged, the upload was not cancelled and the
	 * last file was sent; the result of the completion notice does not change the return value.
	 */
	public boolean transferOrder()
	{
		// FIRST CHECK THAT WE CAN UPLOAD TO THE LAB
		if(!checkUploadConnected())
		{
			return false;
		}				
		long  lngStartTime = System.currentTimeMillis();

		boolean bTransferError = false;
		String strStudioName = null;		
		if(progBar != null)
		{			
			progBar.setTitle("Connecting to lab...");
		}
		Socket server_sock = null;
		
		// listFiles returns null when the parent is not a readable directory, and that case ends
		// with a warning.
		File parentDir = new File(orderFile.getParent());
		File[] allFiles = parentDir.listFiles();
		if (allFiles == null) { //parent folder does not exist
		    if (bShowProgBar) {
		        // showMessageAndWait returns false when it could not block, and the same message
		        // is then queued with showMessageLater.
		        if(SystemPreferences.isMac)		
		        {	      
		            boolean confirmed = SwingUtils.showMessageAndWait(parentComp, 
		                    "No uncompressed files to upload!", "Upload Error", JOptionPane.WARNING_MESSAGE);
		            //could not wait
		            if(!confirmed)
		            {
		                SwingUtils.showMessageLater(parentComp, 
		                        "No uncompressed files to upload!", "Upload Error", JOptionPane.WARNING_MESSAGE);	        
		            }
		        }
		        else 
		        {
		            SwingUtils.showMessageLater(parentComp, 
		                    "No uncompressed files to upload!", "Upload Error", JOptionPane.WARNING_MESSAGE);
		            
		        }
		    }

		    return false;
		}
		List lstFiles = Arrays.asList(allFiles);
		// Collections.sort is stable, so only the 1234567.ini file moves to the end and the rest
		// keep the listFiles order, which the platform does not fix.
		Collections.sort(lstFiles, this);
		
		//compute total bytes to send, show in progress bar
        int folderSize = 0;
        Iterator itr = lstFiles.iterator();
        while (itr.hasNext()) {
            File file = (File) itr.next();
            folderSize += file.length();		    
		}		
		// The returned id is kept so registerUploadCompleted can close the same registration after
		// a successful run.
		String registerUploadID = registerUploadStarted(folderSize);
		
		 // Create a buffered input stream
		BufferedInputStream bIn = null;
		 // Create the data input stream 
		DataInputStream in = null;
		
		DataOutputStream out = null;
		try 
		{		 
			String uID = moData.getUniqueID();
			String oID = moData.getOrderID();
			
			boolean bSent = false;			
			if(bShowProgBar)
			{
				// Progress is counted in thousands of bytes: a 2,500,000-byte folder gives a
				// maximum of 2500, and sendFile sets the value to total/1000.
				progBar.setMaximum(folderSize/1000);
				progBar.setTitle("Connecting. Please Wait...");
			}
			
			// quantitySentSoFar carries the running byte count from file to file, so the bar keeps
			// advancing instead of restarting for each file.
			long quantitySentSoFar = 0;
			int numConnections = 0;
			Iterator fileIterator = lstFiles.iterator();
			while (fileIterator.hasNext()) {
				// Each file gets its own socket, so the previous file's streams and socket are
				// closed first; closeSocket ignores the null it sees on the first pass.
				closeInputStream(in);
				closeOutputStream(out);
				closeSocket(server_sock);
				server_sock = null;
	            try 
	            {
	                // only the first connection shows the connection message
	            	if(numConnections == 0)
	            	{	            	
	            		// Only the first attempt puts the "Testing" title on the progress bar.
	            		server_sock = getLabConnection(true);
	            	}
	            	else
	            	{
	            		server_sock = getLabConnection(false);
	            	}
	            	numConnections++;
	            	
	            } catch (Exception e) 
	            {                
	                // Any failure here, including a NumberFormatException from a non-numeric port
	                // in getConnectionSocket, leaves server_sock null for the check below.
	                System.err.println(" could not connect to the server"+e);
	            }
	            if (bCancelUpload) 
	            {
	                if (server_sock != null) 
	                {
	                    try 
	                    {
	                        server_sock.close();
	                    } catch (Exception ex) 
	                    {
	                        System.err.println(" could not close stream ");
	                    }
	                }
	                return false;
	            }
	            // A null socket means getLabConnection gave up because Cancel was chosen or the
	            // dialog gave no answer, so the upload is marked cancelled and ends.
	            if (server_sock == null) 
	            {
	                bCancelUpload = true;
	                return false;
	            }
	            
	            bIn = null;
	            in = null;
	            out = null;
	            
	            bIn = new BufferedInputStream(server_sock.getInputStream());
	            in = new DataInputStream(bIn);   
	            out = new DataOutputStream(server_sock.getOutputStream());
			   	               
	            // The next file is taken only after a connection exists, which keeps one
	            // connection per file.
	            File currentFile = (File)fileIterator.next();
                //write header to server				
                String millersLoc = "TorbeRel\\"+oID+"\\"+currentFile.getName();                    
                String strLength = String.valueOf(currentFile.length());
                // Example: order 42 and a 1500-byte file a.jpg give the header
                // "TorbeRel\42\a.jpg\n1500\n", a backslash path line followed by a length line.
                String millersHeader = millersLoc+"\n"+strLength+"\n";			           
                //send name of file, the size of the file, "\n"
                byte[] buffer = millersHeader.getBytes();
                int len = buffer.length;
                // getBytes uses the platform default charset, so non-ASCII file names are encoded
                // accordingly.
                out.write(buffer, 0, len);
                out.flush();                
			    
                // read the server's answer to the header
                String strErr = in.readLine();
                // The server must answer the header with one line; end of stream or a line
                // containing "Error" stops the whole upload, and in the null case the dialog text
                // ends in "null".
                if (strErr == null) {
                    showMillersConnectionError(strErr);
                    return false;
                }
                if (strErr.indexOf("Error") != -1) {
                    showMillersConnectionError(strErr);
                    return false;
                }
                //Loop read and write until we upload the file to server
                quantitySentSoFar = sendFile (currentFile, out, folderSize, quantitySentSoFar);
                // sendFile returns 0 on cancel or when nothing was sent, which leaves bSent false.
                if (quantitySentSoFar > 0) {
                    bSent = true;
                } else {
                    bSent = false;
                }
                if (bSent) {
                    // The reply is read until the server closes the stream and only the last line
                    // is judged; a receive error sets the flag but the loop still goes on to the
                    // next file.
                    String response = in.readLine();
                    String lastLnBeforeNull = null;
                    while (response != null) {
                        lastLnBeforeNull = response;
                        response = in.readLine();
                    }
                    if (lastLnBeforeNull != null) {
                        if (lastLnBeforeNull.indexOf("Error") != -1) {
                            showMilersReceivingError(lastLnBeforeNull);
                            bTransferError = true;
                        }
                    } else {
                        // No reply lines at all also counts as a receive error; response is null
                        // at this point.
                        showMilersReceivingError(response);
                        bTransferError = true;
                    }
                }
			}
			closeInputStream(in);
			closeOutputStream(out);
			closeSocket(server_sock);
				
			if (!bTransferError && !bCancelUpload && bSent) {
			    registerUploadCompleted(registerUploadID);
			    notifyMillersCompletedUpload();
			    return true;
			} 
			if (bCancelUpload) {			
			    if (SystemPreferences.isMac) {
			        boolean confirmed = SwingUtils.showMessageAndWait(parentComp, 
			                "Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE);
			        //could not wait
			        if (!confirmed) {
			            SwingUtils.showMessageLater(parentComp, 
			                    "Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE);			                        
			        }
			        return false;
			    } else {
			        SwingUtils.showMessageLater(parentComp, 
			                "Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE);
			        return false;
			    }			
			} 
			if (!bSent) {			    
			    showUploadError();
				return false;
			}			
			// Reached when a receive error was flagged; its dialog has already been shown.
			return false;
		  } catch(IOException ioe) 
		  {		     			 
		        System.err.println(" CONNECTION PROBLEMS "+ioe);
				showUploadError();
				closeInputStream(in);
				closeOutputStream(out);
				closeSocket(server_sock);
				return false;
		  } finally {
		      // The finally block runs after every return above, so streams and socket are closed
		      // even on early exits; a null field makes its close throw NullPointerException,
		      // which is caught and printed, and the helper calls then see nulls or closed
		      // objects.
		      try {
                out.close ();
                out = null;
            } catch (Exception e){
                e.printStackTrace ();
            }
		      try {
                server_sock.close();
                server_sock = null;
            } catch (Exception e) {
                e.printStackTrace ();
            }
		      try {
                in.close ();
                in = null;
            } catch (Exception e) {
                e.printStackTrace ();
            }
			  closeInputStream(in);
			  closeOutputStream(out);			  
			  closeSocket(server_sock);
		  }	
	} //end transferOrder
	
	/**
	 * Copies the file in 1024-byte chunks to out and adds each chunk to the running total that
	 * starts at sentSoFar; returns the new total, or 0 when file or out is null or the upload was
	 * cancelled.
	 */
	protected long sendFile(File file, OutputStream out, int folderSize, long sentSoFar) throws IOException {
	    if ((file != null) && (out != null)) {	        
	        int len = -1;	            
	        long total = sentSoFar;	        
	        double kSent = 0;	        
            // show our progress against this order
            DecimalFormat dFormat = new DecimalFormat ("0.00");
            double dbT = folderSize;	        
            String strTotal = String.valueOf(dFormat.format(dbT/1024d))+"k";
            // The unit follows the current file's length, not the folder's: folderSize 2,048,000
            // shows "2000.00k", or "2.00MB" when the current file is over 1,000,000 bytes.
            if(file.length() > 1000000)
            {
                strTotal = String.valueOf(dFormat.format(dbT/1024000d))+"MB";
            }
            strTotal = "Total upload size: "+strTotal;
            
            if(bShowProgBar)
            {
                progBar.setTitle(strTotal);			    
            }	            
            
            byte[] buffer = new byte[1024];	            	            
            InputStream fis = new FileInputStream(file);	            
            try {
            // The read happens before the cancel check, so after a cancel one chunk is read and
            // then dropped unsent.
            while ((len = fis.read(buffer)) != -1 && !bCancelUpload) 
            {	                
                out.write(buffer, 0, len);	                
                total += len;	                
                //show this on a progbar
                kSent = total/1000;
                if(bShowProgBar)
                {
                		if(kSent>1000)
                		{
                			progBar.setString(String.valueOf(dFormat.format(kSent/1024d))+"MB Sent");
                		}
                		else
                		{
                			progBar.setString(String.valueOf(dFormat.format(kSent))+"K Sent");
                		}                	
                    progBar.setValue((int)(total/1000));                
                }                
            }	            
            } finally {
                // Closing in finally releases the file even when a write throws.
                fis.close();
            }
            if (bCancelUpload) {
                return 0;
            }
            return total;
		}
	    return 0;
		
	}
	
	/**
	 * Returns a connected socket, or null when the user cancels, the dialog gives no answer, or
	 * bCancelUpload becomes set.
	 */
	protected Socket getLabConnection(boolean displayConnectionMessage)
	{
		// Cleared so an answer left from an earlier dialog is not read as this attempt's choice.
		objJOptionReturn = null;
		boolean bConnected = false;		
		String strName = currentLab.getLabName();
		int intTestNum = 1;
		if(displayConnectionMessage)
		{
			String strTitle = "Testing "+strName+" server ";
			
			if(progBar != null)
			{			
				progBar.setTitle(strTitle+String.valueOf(intTestNum));
			}
		}
		
		Socket sock = getConnectionSocket();
		bConnected = (sock!=null);
		// Each failed attempt shows the dialog; option 0 is Cancel and option 1 is Try again,
		// which opens a new socket.
		while(!bConnected && !bCancelUpload)		
		{			
			showNoLabConnection();
			// Stays null when invokeAndWait failed and no choice was recorded.
			if(objJOptionReturn==null)
			{
				return null;
			}
			else
			{
				if(((Integer)objJOptionReturn).intValue()==0)
				{
					return null;
				}
				else
				{
					sock = getConnectionSocket();
					bConnected = (sock!=null);
				}
			}
		}
	return sock;	
	}
	protected void closeSocket(Socket s)
	{
		if(s==null)
		{
			return;
		}
		try 
		{
			s.close();
		} catch (IOException ioe) 
		{
			// A close failure is only logged, so callers never see an exception from this helper.
			System.err.println(" COULD NOT CLOSE INPUT STREAM "+ioe);
		}			
	}
	/**
	 * Static, so it is shared by all instances; it is written on the event thread inside
	 * showNoLabConnection and read by the caller after invokeAndWait returns.
	 */
	private static Object objJOptionReturn = null;
	protected void showNoLabConnection()
	{		
		try
		{
			// invokeAndWait blocks the calling thread until the dialog closes, which is why
			// getLabConnection can read objJOptionReturn right after this returns.
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					
					String strMessage = "<html>We could not create a connection with your labs server. <p>There are several reasons why this might happen but the <p>most likely reason is that your labs server is not <p>currently connected to the Internet. Please try again in <p>a few seconds. If this problem persists, please contact <p>your lab and make them aware of the problem. Press the <p>\"Cancel\" button to stop the process of creating and <p>uploading a lab order.";
					String[] strOptions = {"Cancel", "Try again"};
										
					// The dialog is owned by the progress bar when one exists, otherwise by the
					// main window.
					Component owner = ImageMain.mainImageMain;
					if (progBar != null)
					{
					    owner = progBar;
					}
					int choice =  JOptionPane.showOptionDialog(						
							owner,
							strMessage,
							"Lab server offline",
							JOptionPane.YES_NO_OPTION,
	  					    JOptionPane.INFORMATION_MESSAGE,
	  					    null, //no custom icon
	  					    strOptions, //the titles of buttons
	  					    strOptions[1]); //default button title
					objJOptionReturn = new Integer(choice);
				}
			});
		}
		catch(Exception e)
		{
			System.err.println (" COULD NOT WAIT! "+e);
		}				
	}
	private void showMillersConnectionError(String detail)
	{
		if(bShowProgBar)
		{
			// detail is appended after the bold tag and may be null, which prints as "null".
			String strErrorMsg = "<html>There was an error connecting to Miller's server. <p>Please wait a couple minutes and try again. If <p>this problem persists, please notify Miller's <p>customer support of the following problem <p><p><b>"+detail;
			if(SystemPreferences.isMac)
	    		{    			
				boolean confirmed = SwingUtils.showMessageAndWait(progBar, 
						strErrorMsg, "Could not connect to server", JOptionPane.ERROR_MESSAGE);
				//Can't wait!!!
				if(!confirmed)
				{
					SwingUtils.showMessageLater(progBar, 
							strErrorMsg, "Could not connect to server", JOptionPane.ERROR_MESSAGE);
					
				}
    		}
    		else
    		{
    			SwingUtils.showMessageLater(progBar, 
				strErrorMsg, "Could not connect to server", JOptionPane.ERROR_MESSAGE);    			
    		}
		}	
	}
	private void showMilersReceivingError(String detail)
	{
		if(bShowProgBar)
		{
			String strErrorMsg = "<html>Miller's server notified us they had a problem receiving <p>the upload. Please wait a couple minutes and try again. <p>If this problem persists, please notify Miller's <p>customer support of the following problem <p><p><b>"+detail;
			if(SystemPreferences.isMac)
	    		{   
				boolean confirmed = SwingUtils.showMessageAndWait( progBar, 
						strErrorMsg, "Order upload error", JOptionPane.ERROR_MESSAGE);
				//can't wait!
				if(!confirmed)
				{
					SwingUtils.showMessageLater(progBar, 
							strErrorMsg, "Order upload error", JOptionPane.ERROR_MESSAGE);				
				}
    		}
    		else
    		{
    			SwingUtils.showMessageLater( progBar, 
    					strErrorMsg, "Order upload error", JOptionPane.ERROR_MESSAGE);
    			
    		}						
		}
	}
	/**
	 * A response counts as success when it contains "1" anywhere; there is one first call plus up
	 * to three retries, so four calls at most.
	 */
	private boolean notifyMillersCompletedUpload()
	{
		String uID = moData.getUniqueID();
		String oID = moData.getOrderID();
		String strResponse = notifyUploadCompleted(uID);		
		boolean failed = false;
		if(strResponse == null)
		{
			failed = true;			
		}
		else if(strResponse.indexOf("1") == -1)
		{
			failed = true;			
		}
		
		int x = 0;
		// the notification may need several requests before it succeeds
		while(failed && x < 3)
		{
			x++;
			strResponse = notifyUploadCompleted(uID);
			if(strResponse == null)
			{
				failed = true;				
			}
			else if(strResponse.indexOf("1") == -1)
			{
				failed = true;				
			}
			else
			{
				failed = false;
			}
		}
		if(failed)
		{
			if(bShowProgBar)
			{
				String str = "<html>Error: Could not connect to Miller's database to <p>notify them the upload was completed! The order was <p>uploaded completely, but there was an error telling <p>Millers that the upload was finished. Please try to <p>upload again. If this happens again, please notify <p>Milller's customer support right away!<p><p>P.S. It may be possible that they can still use the <p>order that you uploaded, so if it was a really huge <p>order, and you don't want to upload it again,  you <p>may want to contact them to see if they can recover it.";
				if(SystemPreferences.isMac)
				{
					boolean confirmed =  SwingUtils.showMessageAndWait(null, 
							str, 
							"Could not update Miller's database", 
			                JOptionPane.WARNING_MESSAGE);
				
					if(!confirmed)
					{
						System.err.println(" COULD NOT WAIT TO SHOW A USER AN UPLOAD ERROR THAT WE COULD NOT UPDATE MILLERS DATABASE ");
						SwingUtils.showMessageLater(null, 
								str, 
								"Could not update Miller's database", 
				                JOptionPane.WARNING_MESSAGE);
					}
				}
				else
				{
					SwingUtils.showMessageLater(null, 
							str, 
							"Could not update Miller's database", 
			                JOptionPane.WARNING_MESSAGE);
				}																	
			}
									
			String key = Registration.getPhotographerID();
			// The admin notice carries the photographer id, or "NoKey" when none is registered.
			key = (key == null) ? "NoKey" : key;
			SystemUtils.notifyAdminOfError("USER_UPLOADED_ORDER_BUT_COULDNOT_REGISTER_IN_MILLERS_DATABASE_"+key);
			return false;
		}
		else
		{
			if(bShowProgBar)
			{
				String strMessage = "<html>Upload was sucessful! <p><p><b>PLEASE NOTE:</b> use the order id: "+oID+"<p>when referring to your order with Miller's <p>customer service.";
				
				if(SystemPreferences.isMac)
				{   
				    final String finalMessage = strMessage;
				    try {
	                    // On Mac the queued message is requested from the event thread; if
	                    // invokeAndWait throws, the message is queued directly instead.
	                    SwingUtilities.invokeAndWait(new Runnable() {

                                public void run ()
                                {
                                    SwingUtils.showMessageLater(parentComp, 
		                            finalMessage, "Upload Complete", JOptionPane.INFORMATION_MESSAGE);        
                                }
				        
	                    });
	                } catch (Exception e) {
	                    System.err.println(" COULD NOT WAIT TO SHOW A USER AN UPLOAD ERROR THAT WE COULD NOT UPDATE MILLERS DATABASE "+e);
	                    SwingUtils.showMessageLater (parentComp, 
	                            finalMessage, "Upload Complete", JOptionPane.INFORMATION_MESSAGE);                                   
	                }
				}
				else 
				{
				    SwingUtils.showMessageLater (parentComp, 
				            strMessage, "Upload Complete", JOptionPane.INFORMATION_MESSAGE);
				}							
			}
			//Tell Millers (or our Server) the final stats for this order 
			registerOrderStats();
			return true;
		}
	}
	protected void registerOrderStats()
	{
		// Skipped when no order was given; errors from the web call are logged and not rethrown.
		if(iOrder != null)
		{
			try
			{
				WebUtils.setLabOrderProcessed(
						SystemPreferences.getUserAccountNumber(), 
						moData.getOrderID(), 
						"5",
						Registration.getPhotographerID(),
						String.valueOf(iOrder.getTotalNumOrderedPrints()),
						iOrder.getSizeTotals(true));
			}
			catch(Exception e)
			{
				System.err.println(" THERE WAS AN ERROR TRYING TO REGISTER MILLERS ORDER INFORMATION ONLINE "+e);
				e.printStackTrace();
			}			
		}
	}
	/**
	 * Hook for the completion notice; the proof subclass overrides it.
	 */
	protected String notifyUploadCompleted(String uniqueID) {
	    return MillersUtils.notifyMillersCompletedUpload(uniqueID);
	}
	protected Socket getConnectionSocket() {
	    String address = moData.getUploadAddress();	    	    	    
	    // A non-numeric port throws NumberFormatException, which is not caught here; a failed
	    // connect returns null instead.
	    int port = Integer.parseInt (moData.getUploadPort());
	    
	    Socket millersSocket = null;	    
	    try {
            millersSocket = new Socket (address, port);	        
	    } catch (IOException ioe) {
	        System.err.println ("COULD NOT CONNECT WITH MILLERS UPLOAD SERVER SOCKET"+ioe);
	    }	    
	    return millersSocket;
	}
    /**
     * The file named 1234567.ini ranks after every other file, and all other pairs, including
     * non-File objects, compare equal; for example [1234567.ini, a.jpg, b.jpg] sorts to [a.jpg,
     * b.jpg, 1234567.ini].
     */
    public int compare (Object first, Object second) {
        if ((first instanceof File) && (second instanceof File)) {
            File file1 = (File)first;
            File file2 = (File)second;
            if ("1234567.ini".equals(file1.getName())) {
                return 1;
            } else if ("1234567.ini".equals(file2.getName())) {
                return -1;
            }
            return 0;
        }
        return 0;
    }
}
