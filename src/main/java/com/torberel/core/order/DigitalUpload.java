/*
 * Sends one order file to a lab server over a TCP socket, then deletes the folder that holds it.
 * run calls transferOrder, which records the upload start with a web call and opens the socket
 * through connect. connect tries each lab address from getConnectionSocket, then writes a
 * handshake and the file size. sendFile then streams the bytes, and on success a message is shown
 * and completion is recorded. If the connection drops mid-transfer, sendFile reconnects and
 * resumes at an offset the server reports when the first handshake gave an uploadID, or otherwise
 * restarts from byte zero. The volatile bCancelUpload flag, set by setCancelUpload or by the
 * Cancel button of the offline dialog, ends every retry loop.
 */
package com.torberel.core.order;

import com.torberel.client.ImageMain;
import com.torberel.client.registration.Registration;
import com.torberel.core.ui.common.TaskbarListener;
import com.torberel.utils.FileUtils;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.LabUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.WebUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DigitalUpload
{
	/**
	 * Volatile because the offline dialog writes it on the Swing event thread while the uploading
	 * thread reads it.
	 */
	protected volatile boolean bCancelUpload = false;
	TaskbarListener mTaskbarListener = null;
	protected LabPrintLab currentLab = null;
	protected File orderFile = null;
	/**
	 * Replaced on every reconnect and shared by connect, sendFile and closeSocket; uploadID is set
	 * only by the first handshake and cleared when a resume exchange fails.
	 */
	private Socket socket = null;
	private String uploadID = null;

	public DigitalUpload( LabPrintLab lab, File fileToUpload, TaskbarListener updateListener )
	{
		this.currentLab  = lab;
		this.orderFile	 = fileToUpload;
		this.mTaskbarListener	= updateListener;
	}

	/**
	 * Either branch ends in cleanup, which nulls orderFile, so an instance transfers at most once.
	 */
	public boolean run(){
		boolean returnCode = true;
		
		// Transfer the order over the network; the order files are removed either way.
		if (!transferOrder()){
			this.cancelUpload();
			returnCode = false;
		} else {
			this.cleanup();
		}
		
		return returnCode;
	}

	public final void setCancelUpload()
	{
	//Allows a class that extends this to set the cancel upload
	bCancelUpload = true;
	}

	/**
	 * The start is registered before any connection attempt, so a record exists even when no lab
	 * answers. connect returns null only after a cancel during connecting, and that path keeps the
	 * flag set so run deletes the order.
	 */
	public boolean transferOrder()
	{
		boolean bTransferError = false;

		if (mTaskbarListener != null )	mTaskbarListener.updateBriefingText("Connecting to lab...");

		//Update lab orders table to show order is uploading 
		String trackUploadID = registerUploadStarted(orderFile.length());

		DataOutputStream out=null;
		try {

			if((out = connect())==null)
			{
			bCancelUpload = true;
			return false;
			}

			boolean bSent = sendFile(out);
			closeOutputStream(out);

			closeSocket();

			// Success needs a finished send with no cancel; the ID from registerUploadStarted,
			// possibly "NOID", is then reported as completed.
			if (	(!bTransferError)
					&& (!bCancelUpload)
					&& bSent	)
			{
				showSuccessMessage();

				//Update lab orders table to show order is uploaded!
				registerUploadCompleted(trackUploadID);

				return true;
			}
			else
			{
				if (bCancelUpload)
				{
					showErrorMessage();
				}
				else
				{
					if (bSent)
						return true;
					else
						showUploadError();
				}

				return false;
			}

		} catch (IOException ioe) {
			// Any IOException escaping connect or sendFile ends the transfer here with the
			// connection-lost dialog.
			System.err.println(" CONNECTION PROBLEMS " + ioe);
			// Show upload error message, then escape and return
			showUploadError();
				
			closeOutputStream(out);
			closeSocket();
			return false;
		}
		
		finally
		{
			closeOutputStream(out);
			closeSocket();
		}

	}

// UTILITY METHODS ////////////////////////////////////////////////////////////////////////////////////

	protected DataOutputStream connect() throws IOException
	{
		DataInputStream in;
		DataOutputStream out=null;

		// With showMessage true, getLabConnection keeps offering the offline dialog until it gets
		// a socket, so null here means the user cancelled.
		socket = getLabConnection(true);

		if(!bCancelUpload && socket!=null)
		{
			try
			{
			out = new DataOutputStream(socket.getOutputStream());
			// Sends one fixed long, then blocks until the server replies with a UTF string, which
			// is kept for resuming later.
			out.writeLong(323478995L);
			in = new DataInputStream( new BufferedInputStream( socket.getInputStream() ) );
			uploadID = in.readUTF();
			}
			catch(IOException ioe)
			{
			// If that handshake fails, the socket is replaced and a different fixed long is sent
			// without reading a reply, so uploadID stays null and a later drop restarts from zero.
			ioe.printStackTrace();
			closeSocket();
			socket = getLabConnection(true);
			if(!bCancelUpload && socket!=null)
				{
				out = new DataOutputStream(socket.getOutputStream());
				out.writeLong(323478994L);
				}
			else
				return null;
			}
		}
		else
			return null;
	
		// Both handshakes are followed by the size. Ticks count thousands of bytes, so a
		// 2,500,000-byte file gives 2500 ticks, matching the total/1000 updates in upload.
		out.writeLong(orderFile.length()); //send size of file (bytes)
	//Update this total progress necessary

		mTaskbarListener.configProgressTick( (int)(orderFile.length()/1000L) );
		mTaskbarListener.updateBriefingText("Connecting. Please Wait...");

		return out;
	}

	protected boolean sendFile(DataOutputStream out) throws IOException
	{
		if(orderFile==null || out==null) return false;
		// Uses 1024 bytes per k, and 1,024,000 per MB above 1,000,000 bytes: 512,000 bytes shows
		// "500.00k" and 1,536,000 shows "1.50MB".
		double totalSize = orderFile.length();
		String totalSizeString = dFormat.format(totalSize/1024);
		totalSizeString = (new StringBuffer(String.valueOf(totalSizeString))).append("k").toString();
		if(orderFile.length() > 1000000)
		{
		totalSizeString = dFormat.format(totalSize/1024000);
		totalSizeString = (new StringBuffer(String.valueOf(totalSizeString))).append("MB").toString();
		}
		totalSizeString = (new StringBuffer("Total upload size: ")).append(totalSizeString).toString();
		mTaskbarListener.updateBriefingText(totalSizeString);
		InputStream fis = new FileInputStream(orderFile);
		boolean success = false;
		long total = 0L;
		try
		{
			// Loops until one upload call returns without throwing; a cancelled upload also
			// returns normally, and the flag check at the end then yields false.
			while(!success)
			{
				try {
					mTaskbarListener.updateBriefingText(totalSizeString);

					upload(fis, out, total);
					success = true;

				} catch(IOException ioe) {
					ioe.printStackTrace();
					mTaskbarListener.updateProgressText("Reconnecting. Please Wait...");
					
					closeOutputStream(out);
					closeSocket();
					socket=null;
					// Retries every 3 seconds with showMessage false, so failures throw here
					// instead of showing a dialog. After a cancel, getLabConnection returns null,
					// the getOutputStream call then fails into this catch, and the flag check
					// returns false.
					while (socket==null){
						try {
							socket = getLabConnection(false);
							out = new DataOutputStream( socket.getOutputStream() );
						} catch (Exception e){
								if(bCancelUpload) return false;
								try {
									Thread.sleep(3000);
								} catch (Exception te ) { 
									te.printStackTrace();
								}
								if(bCancelUpload) return false;
						}
					}
						
					// Without an uploadID, the fallback handshake and size are resent and the file
					// is reopened at byte 0.
					if (uploadID == null) {
						out.writeLong(323478994L);
						out.writeLong(orderFile.length());
						out.flush();
						//Update the total progress necessary
						mTaskbarListener.configProgressTick( (int)(orderFile.length()/1000L) );
						mTaskbarListener.updateProgressText("Reconnecting. Please Wait...");
						fis.close();
						fis = new FileInputStream(orderFile);
						total = 0L;
					} else {
							// Sends another fixed long and the ID, reads back the offset the
							// server reports, then reopens the file and skips to it. total carries
							// that offset into upload, so progress continues from there. If this
							// exchange fails, uploadID is cleared, so the next reconnect restarts
							// from zero.
							try {
								out.writeLong(323478996L);
								out.writeUTF(uploadID);
								out.flush();								
								DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
								total = Long.valueOf(in.readLong()).longValue();
								fis.close();
								fis = new FileInputStream(orderFile);
								fis.skip(total);
								out.writeLong(orderFile.length());
								mTaskbarListener.configProgressTick((int)(orderFile.length()/1000L));
								mTaskbarListener.updateProgressText("Reconnecting. Please Wait...");
							} catch(IOException ioe2) {
								uploadID = null;
								ioe2.printStackTrace();
							}
					}
				}
			}
		}
		finally
		{
			// Closing out also closes the socket's output stream.
			if ( ( out != null ) ){
				out.flush();
				out.close();
			}
			fis.close();
		}

		if (bCancelUpload) return false;
		return true;
	}

	private DecimalFormat dFormat =  new DecimalFormat("0.00");
	/**
	 * total starts at the resume offset and is a local copy. Cancel is checked after each read, so
	 * the chunk just read is then not written. kSent divides by 1000 as integers: at total
	 * 2,048,000 it is 2048, shown as "2.00MB Sent", and at 512,000 it shows "512.00K Sent".
	 */
	private void upload(InputStream fis, DataOutputStream out, long total) throws IOException
	{
		int len = -1;
		double kSent=0;
		byte buffer[] = new byte[1024];
		while ( (len = fis.read(buffer)) != -1 && (!bCancelUpload) )
		{	
			out.write(buffer,0,len);
			total = total + len;
			kSent = total / 1000;
			
			if (kSent > 1000 ){
				mTaskbarListener.updateProgressText( (new StringBuffer(String.valueOf(dFormat.format(kSent/1024)))).append("MB Sent").toString());
			} else {
				mTaskbarListener.updateProgressText( (new StringBuffer(String.valueOf(dFormat.format(kSent)))).append("K Sent").toString());
			}
			
			mTaskbarListener.updateProgressTick( (int)(total/1000L) ); //update total progress necessary
		}
		out.flush();
	}

	protected void cancelUpload()
	{
		//Here we perform the generic cleanup.
		cleanup();
	}

	/**
	 * Deletes the whole parent folder of the order file and nulls orderFile, so later calls do
	 * nothing.
	 */
	protected void cleanup()
	{
		if (orderFile != null ){
			FileUtils.deleteFile(orderFile.getParentFile());
			orderFile = null;
		}
	}

	private void showSuccessMessage()
	{
		// When isMac is set, the message is shown and waited for; if showMessageAndWait returns
		// false, the same message is queued with showMessageLater.
		if (SystemPreferences.isMac){
			boolean confirmed = SwingUtils.showMessageAndWait(this.mTaskbarListener.getParentWindow(), "Upload Completed Successfully!", "Upload Successful", JOptionPane.INFORMATION_MESSAGE);
			if(!confirmed) SwingUtils.showMessageLater(this.mTaskbarListener.getParentWindow(), "Upload Completed Successfully!", "Upload Successful", JOptionPane.INFORMATION_MESSAGE);
		} else {
			SwingUtils.showMessageLater(this.mTaskbarListener.getParentWindow(), "Upload Completed Successfully!", "Upload Successful", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private void showErrorMessage()
	{
		if (SystemPreferences.isMac){
			boolean confirmed = SwingUtils.showMessageAndWait(this.mTaskbarListener.getParentWindow(), "Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE);
			if(!confirmed) SwingUtils.showMessageLater(this.mTaskbarListener.getParentWindow(), "Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE);
		} else {
			SwingUtils.showMessageLater(this.mTaskbarListener.getParentWindow(), "Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * These close helpers accept null and log instead of throwing, so they can safely be called
	 * again from finally blocks.
	 */
	protected void closeInputStream( InputStream in )
	{
    	if( in == null )
      	return;

		try { in.close(); }
		catch(IOException ioe)
		{
			System.err.println(" COULD NOT CLOSE INPUT STREAM " + ioe);
		}
	}

	protected void closeOutputStream( OutputStream out )
	{
    	if( out == null )
      	return;

		try { out.close(); }
		catch(IOException ioe)
		{
			System.err.println(" COULD NOT CLOSE INPUT STREAM " + ioe);
		}
	}

	protected void closeSocket()
	{
    	if( socket == null )
      	return;

		try { socket.close(); }
		catch(IOException ioe)
		{
			System.err.println(" COULD NOT CLOSE INPUT STREAM " + ioe);
		}
	}

	/**
	 * Parented to the main application window rather than the listener's window, with the same
	 * wait-then-queue pattern on Mac.
	 */
	protected void showUploadError()
	{
		final String strMessage =
    		"<html>The connection to the lab was lost. This could <p>"+
    		"be caused by network problems or by your lab taking it's <p>"+
    		"server off-line. Please try again in a couple of minutes. <p>"+
    		"If this problem persists please contact your lab.";

		if (SystemPreferences.isMac){
			boolean confirmed = SwingUtils.showMessageAndWait( ImageMain.mainImageMain, strMessage, "Connection lost", JOptionPane.WARNING_MESSAGE);
			if(!confirmed){
				System.err.println(" COULD NOT WAIT TO SHOW A USER AN UPLOAD ERROR THAT WE COULD NOT UPDATE ACME DATABASE ");
				SwingUtils.showMessageLater( ImageMain.mainImageMain, strMessage, "Connection lost", JOptionPane.WARNING_MESSAGE);

			}
				
		} else {
			
			SwingUtils.showMessageLater( ImageMain.mainImageMain, strMessage, "Connection lost", JOptionPane.WARNING_MESSAGE);
		
		}
	}

	/**
	 * Returns null only once the upload is cancelled. With showMessage true, each failure shows
	 * the blocking offline dialog, whose Cancel ends the loop. With it false, an exception is
	 * rethrown to the caller, and a null socket is retried at once.
	 */
	protected Socket getLabConnection( boolean showMessage ) throws IOException{

    	String strName = this.currentLab.getLabName();
    	
		mTaskbarListener.updateBriefingText( (new StringBuffer("Testing ")).append(strName).append(" server").toString());

		// Keep trying to create a socket until it succeeds or the upload is cancelled.
		Socket sock = null;
		while ( ( sock == null ) && ( ! this.bCancelUpload ) ){

			try {
			    sock = this.getConnectionSocket();
        	} catch( IOException ioe ) {
        		ioe.printStackTrace();
        		
        		if (!showMessage) {
        			throw ioe;
        		}
    		    
        		this.showNoLabConnection();
        		continue;
        	}
        	if ( ( sock == null ) && ( showMessage ) ) this.showNoLabConnection();
		}
		return sock;
	}

	/**
	 * Fetches the address list on every call and rethrows any error from it as IOException.
	 * Entries are tried in order, the first socket that connects is returned, and null means none
	 * did.
	 */
	protected Socket getConnectionSocket() throws IOException
	{
		ArrayList ipList = null;
		Socket server_sock = null;

		try {
			ipList = LabUtils.getLabIPs( this.currentLab.getLabID() );			
		} catch ( Exception e ){
			System.err.println("Changing net exception to IOException");
			throw new IOException( e.toString() );
		}

		//Each ipList entry holds three tokens separated by '_' or '-',
		//the first being the lab IP and the second its port.
		for(int ct=0; ct < ipList.size(); ct++){

			StringTokenizer sToken = new StringTokenizer((String) ipList.get(ct), "_-"); 

		 	if(sToken.countTokens() == 3)
			{
				String server_ip_address = sToken.nextToken().toString();
				int SERVICE_PORT = (new Integer(sToken.nextToken().toString())).intValue();
				int clientPort =  this.currentLab.getUploadOrderClientPort();

				try {

					// A client port other than -1 binds the local end to the local host address
					// and that port; if the bind fails, any free port is used.
					if (clientPort != -1){
						try {
							server_sock = new Socket(server_ip_address, SERVICE_PORT, InetAddress.getLocalHost(), clientPort);
						} catch ( BindException be ){
							System.out.println( " COULD NOT BIND ADD ");
							be.printStackTrace();
							server_sock = new Socket(server_ip_address, SERVICE_PORT);
						}
					} else {
						server_sock = new Socket(server_ip_address, SERVICE_PORT);
					}
					
					if(server_sock != null )
						return server_sock;
			
				} catch(IOException ioe) {

					if ( server_sock != null ){
						try{
							server_sock.close();
						} catch ( Exception e ){
							e.printStackTrace();
						}
					}

					System.err.println(" could not connect to lab with specific ip " + ioe);
				}
			}
		}

		return server_sock;
	}

	private void showNoLabConnection()
	{
		try {
			// Blocks the upload thread until the user answers, and throws if called on the event
			// dispatch thread. Closing the dialog returns -1, which, like "Try again", leaves the
			// flag unset.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					String strMessage = "<html>We could not create a connection with your labs server. <p>There are several reasons why this might happen but the <p>most likely reason is that your labs server is not <p>currently connected to the Internet. Please try again in <p>a few seconds. If this problem persists, please contact <p>your lab and make them aware of the problem. Press the <p>\"Cancel\" button to stop the process of creating and <p>uploading a lab order.";
					String[] strOptions = {"Cancel", "Try again"};
					int n = JOptionPane.showOptionDialog(DigitalUpload.this.mTaskbarListener.getParentWindow(), strMessage, "Lab server offline", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, strOptions, strOptions[1]);
					// The first option is "Cancel"
					if (n == 0) DigitalUpload.this.bCancelUpload = true;
				}
			});
		} catch ( Exception e ) {
			System.err.println(" COULD NOT WAIT! " + e);
		}
	}

	/**
	 * Uses the first element of the web response as the tracking ID, or "NOID" when the call
	 * fails.
	 */
	protected String registerUploadStarted(long uploadSize)
	{
		try {
			ArrayList resp = WebUtils.setUploadStarted(Registration.getPhotographerID(), String.valueOf(uploadSize), this.currentLab.getLabID());
			return (String) resp.get(0);
		} catch ( Exception e ) {
			System.err.println("ERROR TRYING TO REGISTER THE UPLOAD " + e);
			return "NOID";
		}
	}

	protected void registerUploadCompleted(String id)
	{
		try {
			WebUtils.setUploadCompleted(id);
		} catch ( Exception e ) {
			System.err.println(" THE UPLOAD COMPLETED HAD AN ERROR " + e);
		}
	}

	/**
	 * Always true; the argument is not read.
	 */
	public boolean checkBoot(String strVars)
	{
		return true;
	}

}
