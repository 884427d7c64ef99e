/*
 * Uploads an order file to a lab server over a socket on its own thread, with a progress dialog
 * the user can use to cancel. Construction builds and shows the dialog; run then calls
 * transferOrder and cleanup in that order. transferOrder checks internet access, records the
 * upload start with the web service, and calls connect for the socket handshake. sendFile then
 * streams the file through upload, reconnecting and restarting or resuming after I/O errors.
 * Dialogs on the event thread, the retry loops and the upload loop all coordinate through the
 * volatile bCancelUpload flag, and the current connection is held in the shared socket field.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.registration.Registration;
import com.torberel.utils.FileUtils;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.LabUtils;
import com.torberel.utils.ProgressBarDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.WebUtils;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class UploadOrder extends Thread {
	// bad but quick
	private static Object objJOptionReturn = null ;
	
	/* private members */
	protected volatile boolean bCancelUpload = false ;
	/**
	 * Created by the constructor and disposed and nulled by cleanup; most methods call it without
	 * a null check, so they must run between construction and cleanup.
	 */
	protected ProgressBarDialog.ThreadDialog progBar = null ;
	protected boolean bShowProgBar = true ;
	protected LabPrintLab currentLab = null ;
	protected Window parentComp = null ;
	protected File orderFile = null ;
	/**
	 * The current lab connection; sendFile replaces it on reconnects, and closeSocket closes
	 * whichever one is current.
	 */
	protected Socket socket = null;
	/**
	 * Lab-issued id read by connect; while non-null, a reconnect asks the lab how far it got and
	 * resumes, otherwise the upload restarts from byte zero.
	 */
	protected String uploadID=null;

	/* actual construction of the Component goes here. */
	public UploadOrder(LabPrintLab lab,Window parentComp,
			File fileToUpload) {
		currentLab = lab ;
		orderFile = fileToUpload ;
		this.parentComp = parentComp ;
		// Runs from the constructor, so the progress dialog exists and is visible as soon as the
		// object is built, before start is called.
		construct();
	}
	
	protected void construct(){
		setupProgBar();		
	}

	/**
	 * @method run()
	 * Here is where we actually send the order to the lab.
	 */
	public void run(){
		/* kick off actual sending */
		transferOrder() ;
		/* clean up thread resources. */
		cleanup();
	}
	
	/**
	 * @method transferOrder()
	 * @return boolean
	 * This is where we actually connect and send the order
	 */
	public boolean transferOrder(){
		// If the user cancels the internet prompt, nothing is registered or shown; run still calls
		// cleanup afterwards.
		if (!checkUploadConnected()){
			/* user cancelled instead of connecting to the internet. */
			return false ;
		}
		
		/* track error's for the upload. */
		boolean bTransferError = false ;
		String trackUploadID = null ;
		/* update progress bar */
		if (progBar != null){
			progBar.setTitle("Connecting to lab...");
		}
		/* connect to lab. */
		// update our web server command.
		 trackUploadID = registerUploadStarted(orderFile.length());
		/* make the connection. */
		DataOutputStream out = null;
		try{
			// make out socket connection.
			out = connect();
			// A null stream means the user cancelled the lab-offline prompt or no socket was
			// found; the finally block still closes whatever was opened.
			if (out == null){
				bCancelUpload = true;
				return false; 
			}

			boolean bSent = sendFile(out);

			closeOutputStream(out);
			closeSocket();

			// sendFile returns false when the upload was cancelled or the file or stream was null;
			// a cancel takes the termination-warning branch, any other false result falls to the
			// connection-lost dialog.
			if (!bTransferError && !bCancelUpload && bSent){
				showSuccessMessage();
				registerUploadCompleted(trackUploadID);
				// success !!
				return true ;
			}else if(bCancelUpload){
				showErrorMessage();
				return false; 
			}
			else if(bSent){
				return true; 
			}
			else{
				showUploadError();
			}
		}catch(IOException ioe){
			System.err.println(" CONNECTION PROBLEMS " + ioe);
			showUploadError(); // Connection lost
			closeOutputStream(out);
			closeSocket();
			/* error, we cannot transfer order. */
			return false ;
		}finally{
			closeOutputStream(out);
			closeSocket();
		}

		return false;
	}
	/**
	 * The handshake first writes the command value that asks for an upload id and reads the id
	 * back as UTF. If any step throws, the socket is dropped, a new one is opened, and the other
	 * command value is sent instead, so uploadID stays null. The file length then goes out as an
	 * 8-byte long.
	 */
	protected DataOutputStream connect() throws IOException{
		socket = getLabConnection(true) ;

		if (bCancelUpload || socket == null){
			return null;
		}

		DataOutputStream out = null;
		try {
			 out = new DataOutputStream(socket.getOutputStream());
			 // request an upload id from the lab server
			 out.writeLong(323478995L);
			 DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			 uploadID = in.readUTF();
		} catch (IOException ioe){
			ioe.printStackTrace();
			// reconnect and fall back to an upload without an upload id
			closeSocket();
			socket=getLabConnection(true);
			if(bCancelUpload || socket == null){
				return null; 
			}
			out = new DataOutputStream(socket.getOutputStream()); 
			out.writeLong(323478994L);
			}

		/* send the size of the file. */
		out.writeLong(orderFile.length());

		// Progress is counted in units of 1000 bytes, matching upload; a 2,500,000-byte file gives
		// a maximum of 2500.
		progBar.setMaximum((int)(orderFile.length()/1000L));
		progBar.setTitle("Connecting. Please Wait...");
		return out;
	}
	/**
	 * Retries until upload finishes without throwing. After an I/O error it loops on
	 * getLabConnection, sleeping three seconds between failed attempts, until a socket is obtained
	 * or the user cancels, then either restarts or resumes depending on uploadID.
	 */
	protected boolean sendFile(DataOutputStream out) throws IOException{
		if (orderFile == null || out == null){
			return false;
		}
		// update the progBar.
		String strTotal = null ;
		double dbT = orderFile.length();
		strTotal = dFormat.format(dbT/1024.0) + "k";
		// Files up to 1,000,000 bytes are labelled in k, larger ones in MB: 512,000 bytes gives
		// "500.00k" and 2,048,000 bytes gives "2.00MB".
		if (orderFile.length() > 1000000){
			strTotal = dFormat.format(dbT/1.024E06) + "MB";
		}
		strTotal = "Total upload size: " + strTotal ;
		progBar.setTitle(strTotal);
		InputStream fis = new FileInputStream(orderFile);

		boolean success=false;
		long total=0;
		try {
			while(!success){
				try {
					progBar.setTitle(strTotal);
					upload(fis, out,total);
					success=true;
				}catch (IOException ioe){
					ioe.printStackTrace();
					progBar.setString("Reconnecting. Please Wait...");
					closeSocket();
					socket=null;
					//keep trying to get a connection to the lab if one isn't present
					while (socket==null){
						try{
							// Without messages getLabConnection throws instead of prompting; if it
							// returns null after setting the cancel flag, getOutputStream throws,
							// which also lands in the catch below where the flag ends the method.
							socket=getLabConnection(false);
							out= new DataOutputStream(socket.getOutputStream());
						}
						catch(Exception e){
							if (bCancelUpload){
								return  false;
							}
							//wait a couple seconds and retry
							try{
								Thread.sleep(3000);
							}catch (Exception te){
								te.printStackTrace();
							}
							if(bCancelUpload){
								return  false;
							}
						}
					}
					// Restart path: the no-id command and the length are resent and the file is
					// reopened at its start, so the lab receives the whole file again.
					if(uploadID==null){
						//no upload id, so restart the upload from the beginning
						out.writeLong(323478994L);
						out.writeLong(orderFile.length());
						out.flush();
						progBar.setMaximum((int)(orderFile.length()/1000L));
						progBar.setString("Reconnecting. Please Wait...");
						fis.close();
						fis= new FileInputStream(orderFile);
						total=0;
					}
					else{
						//get upload progress from lab server
						try{
							// Resume path: the lab answers with the number of bytes it already
							// holds, and the file is reopened and skipped by that count before the
							// length is sent again.
							out.writeLong(323478996L);
							out.writeUTF(uploadID);
							out.flush();
							DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
							total= in.readLong();
							fis.close();
							fis= new FileInputStream(orderFile);
							fis.skip(total);
							out.writeLong(orderFile.length());
							progBar.setMaximum((int)(orderFile.length()/1000L));
							progBar.setString("Reconnecting. Please Wait...");
						}catch(IOException ioe2){
							// Clearing the id sends the next failure down the restart path.
							uploadID=null;//this will force us to start a fresh upload
							ioe2.printStackTrace();
						}
					}
				}
			}
		} finally {
			// Closing the socket's output stream also closes the socket itself.
			if (out != null) {
				out.flush();
				out.close();
			}
			fis.close();
		}
		// upload stops on cancel without throwing, so the loop above ends as if it had succeeded;
		// this check turns that into a false result.
		if (bCancelUpload){
			return false;
		}
		return true;
	}
	private DecimalFormat dFormat = new DecimalFormat("0.00");

	/**
	 * Copies the stream in 1024-byte reads. total starts at the resume offset, so the progress
	 * display continues from there. kSent is whole thousands of bytes: 1,536,000 bytes shows
	 * "1.50MB Sent" and 800,000 shows "800.00K Sent".
	 */
	private void upload(InputStream fis, DataOutputStream out,long total) throws IOException
	{
		int len = -1 ;
		double kSent = 0 ;
		byte buffer[]= new byte[1024];
		while((len = fis.read(buffer)) != -1){
			if(bCancelUpload){//has the uploader been killed
				break;
			}
			out.write(buffer, 0, len);
			total+=len;
			kSent = total / 1000 ;
			if (kSent > 1000){
				progBar.setString(dFormat.format(kSent / 1024.0) + "MB Sent");
			}else{
				progBar.setString(dFormat.format(kSent) + "K Sent");
			}
			progBar.setValue((int)(total / 1000)) ; // in units of 1000 bytes
		}
		out.flush();
	}
	/**
	 * @method cleanup()
	 * Clean up thread
	 */
	public void cleanup(){
		// Deletes the order file's whole parent directory, not only the file.
		if (progBar != null){
			progBar.dispose();
			progBar = null ;
		}
		if (orderFile != null){
			FileUtils.deleteFile(orderFile.getParentFile());
			orderFile = null ;
		}
	}

	/**
	 * @method showSuccessMessage()
	 */
	protected void showSuccessMessage(){
		// On Mac a blocking message is tried first, falling back to a deferred one when that call
		// reports false; elsewhere the message is always deferred.
		if (SystemPreferences.isMac){
			boolean bool = SwingUtils.showMessageAndWait(parentComp,
					"Upload Completed Successfully!",
					"Upload Successful",JOptionPane.INFORMATION_MESSAGE) ;
			if (!bool){
				SwingUtils.showMessageLater(parentComp,
						"Upload Completed Successfully!",
						"Upload Successful",JOptionPane.INFORMATION_MESSAGE);
			}
		}else{
			SwingUtils.showMessageLater(parentComp,
					"Upload Completed Successfully!",
					"Upload Successful",JOptionPane.INFORMATION_MESSAGE);
		}
	}
	/**
	 * @method showErrorMessage()
	 */
	protected void showErrorMessage(){
		if (SystemPreferences.isMac){
			boolean bool = SwingUtils.showMessageAndWait(parentComp,
					"Your upload was terminated.",
					"Upload Terminated",JOptionPane.WARNING_MESSAGE) ;
			if (!bool){
				SwingUtils.showMessageLater(parentComp,
						"Your upload was terminated.",
						"Upload Terminated",JOptionPane.WARNING_MESSAGE);
			}
		}else{
			SwingUtils.showMessageLater(parentComp,
					"Your upload was terminated.",
					"Upload Terminated",JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * The close helpers ignore null and only log an IOException, so callers can use them on partly
	 * opened resources.
	 */
	protected void closeInputStream(InputStream in){
		if (in == null){
			return ;
		}
		try{
			in.close();
		}catch(IOException ioe){
			System.err.println(" COULD NOT CLOSE INPUT STREAM " + ioe);
		}
	}
	protected void closeOutputStream(OutputStream out){
		if (out == null){
			return ;
		}
		try{
			out.close();
		}catch(IOException ioe){
			System.err.println(" COULD NOT CLOSE INPUT STREAM " + ioe);
		}
	}

	protected void closeSocket(){
		if (socket == null){
			return ;
		}
		try{
			socket.close();
		}catch(IOException ioe){
			System.err.println(" COULD NOT CLOSE INPUT STREAM " + ioe);
		}
	}
	/**
	 * Always returns true, whatever the argument.
	 */
	public boolean checkBoot(String strVars) {

		return true;
	}

	/**
	 * The dialog is owned by the parent if that is a JDialog or JFrame, otherwise by the main
	 * window. Its maximum of 100 is replaced in connect.
	 */
	protected void setupProgBar(){
		if (parentComp instanceof JDialog){
			progBar = new ProgressBarDialog.ThreadDialog((JDialog)parentComp,100,parentComp.getBounds(),false);
		}else if (parentComp instanceof JFrame){
			progBar = new ProgressBarDialog.ThreadDialog((JFrame)parentComp,100,parentComp.getBounds(),false);
		}else{
			progBar = new ProgressBarDialog.ThreadDialog(ImageMain.mainImageMain,100,
					ImageMain.mainImageMain.getBounds(),false);
		}
		// The close button does not close the dialog; the listener below lowers this thread's
		// priority and asks on the event thread whether to cancel.
		progBar.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		progBar.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e) {
				System.err.println("###### UploadOrder.setupProgBar(): WINDOW CLOSING");
				try{
					final UploadOrder f = UploadOrder.this ;
					f.setPriority(Thread.MIN_PRIORITY);
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							String strMessage = "<html>" +
									"<b>Do you want to cancel this order?</b>" +
									"<p>Pressing Yes will cancel the order, and pressing " +
									"<p>No will continue creating the order." ;
							String[] strOptions = {"Yes","No"} ;
							int nOption = JOptionPane.showOptionDialog(f.progBar,strMessage,
									"Cancel Order",JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,
									null,strOptions,strOptions[1]);
							// YES_OPTION is 0, the index of "Yes" in the custom options; "No" or
							// closing the question raises the thread to maximum priority.
							if (nOption == JOptionPane.YES_OPTION){
								f.bCancelUpload = true ;
							}else{
								f.setPriority(MAX_PRIORITY);
							}
						}
					});
				}catch(Exception er){
					System.err.println("COULD NOT WAIT " + er);
				}
			}
		});
		progBar.setStringPainted(true);
		progBar.setVisible(bShowProgBar);
	}
	/**
	 * @method showUploadError()
	 */
	protected void showUploadError(){
		final String strMessage = "<html>" +
				"The connection to the lab was lost. This could " +
				"<p>be caused by network problems or by your lab taking it's " +
				"<p>server off-line. Please try again in a couple of minutes. " +
				"<p>If this problem persists please contact your lab." ;
		if (SystemPreferences.isMac){
			final ImageMain main = ImageMain.mainImageMain ;
			boolean bWaited = SwingUtils.showMessageAndWait(main,
					strMessage,
					"Connection lost",JOptionPane.WARNING_MESSAGE);
			if (!bWaited){
				System.err.println(" COULD NOT WAIT TO SHOW A USER AN UPLOAD ERROR THAT WE COULD NOT UPDATE ACMELAB DATABASE ");
				SwingUtils.showMessageLater(main,
						strMessage,
						"Connection lost",JOptionPane.WARNING_MESSAGE);
			}
		}else{
			SwingUtils.showMessageLater(ImageMain.mainImageMain,
					strMessage,
					"Connection lost",JOptionPane.WARNING_MESSAGE);
		}
	}
	protected boolean checkUploadConnected(){
		if (progBar != null){
			progBar.setTitle("Testing connection...");
		}
		JDialog dialog = null ;
		// dialog is always null here, so the progress dialog is what gets passed on as the
		// prompt's parent.
		dialog = dialog == null ? progBar : dialog ;
		return checkUploadConnected(dialog);
	}
	/**
	 * Loops until a connectivity check passes, prompting after each failure. Index 0 ("Cancel")
	 * returns false; "Continue" and closing the prompt (-1) both lead to another check.
	 */
	public static boolean checkUploadConnected(final Component dialog){
		objJOptionReturn = null ;
		boolean bConnected = SystemUtils.checkInternetConnection();
		while(!bConnected){
			try{
				SwingUtilities.invokeAndWait(new Runnable(){
					@Override
					public void run() {
						String strMessage = "<html>" +
								"Please make sure you are connected to the internet and " +
								"<p>then press the continue button. If you cannot connect " +
								"<p>and wish to cancel creating and upload this order press " +
								"<p>the \"Cancel\" button" ;
						String[] strOptions = {"Cancel","Continue"} ;
						Component component = ImageMain.mainImageMain ;
						if (dialog != null){
							component = dialog ;
						}
						int nOption = JOptionPane.showOptionDialog(component,strMessage,
								"Please connect to internet",JOptionPane.YES_NO_OPTION,JOptionPane.INFORMATION_MESSAGE,
								null,strOptions,strOptions[1]);
						objJOptionReturn = new Integer(nOption);
					}
				});
			}catch(Exception e){
				System.err.println(" COULD NOT WAIT! " + e);
			}
			if (((Integer)objJOptionReturn).intValue() == 0){ // yes, cancel
				return false ;
			}
			bConnected = SystemUtils.checkInternetConnection();
		}
		return true ;
	}
	/**
	 * With messages, every failed attempt shows the lab-offline prompt and the loop retries until
	 * a socket is made or Cancel sets the flag. Without messages, the first IOException is
	 * rethrown and a null socket sets the cancel flag.
	 */
	protected Socket getLabConnection(boolean showMessage)throws IOException{
		objJOptionReturn = null ;
		String strName = currentLab.getLabName();
		progBar.setTitle("Testing " + strName + " server");
		Socket sock = null;
		while (sock == null && !bCancelUpload){
			try{
				sock = getConnectionSocket();
			}catch(IOException ioe){
				ioe.printStackTrace() ;
				if (!showMessage) {
					throw ioe;
				}
				else{
					showNoLabConnection() ;
					continue;
				}
			}
			if (sock == null && showMessage){
				showNoLabConnection() ;
			}else if(sock == null) {
				bCancelUpload = true;
			}
		}
		return sock ;
	}
	/**
	 * Each lab entry is split on '_' and '-'; only entries with exactly three tokens are tried, as
	 * address, port and an unused third part. For example, "a_5050_b" connects to host a on port
	 * 5050. The first socket made is returned.
	 */
	protected Socket getConnectionSocket() throws IOException{
		ArrayList ipList = null ;
		try{
			ipList = LabUtils.getLabIPs(currentLab.getLabID());
		}catch(Exception e){
			System.err.println("Changing net exception to IOException");
			//every caller needs to handle ioExceptions, so this is easy
			throw (new IOException(e.toString()));
		}
		Socket server_sock = null;
		IOException lastError = null;
		for(int ct = 0; ct < ipList.size(); ct++){
			System.err.println(">>>>>>>>>>>>>>> IP ADDRESS FOUND: " + ipList.get(ct));
			StringTokenizer sToken = new StringTokenizer((String)ipList.get(ct),"_-");
			if (sToken.countTokens() == 3){
				String server_ip_address = sToken.nextToken().toString();
				int SERVICE_PORT = (new Integer(sToken.nextToken().toString())).intValue();
				sToken.nextToken().toString() ; // not used....
						int clientPort = currentLab.getUploadOrderClientPort();
						try{
							// A configured client port other than -1 binds the local end to it; if
							// that port is taken, the connection is retried on a system-chosen
							// port.
							if (clientPort != -1){
								try{
									server_sock = new Socket(server_ip_address,
											SERVICE_PORT,
											InetAddress.getLocalHost(), clientPort);
								}catch(BindException be){
									System.out.println(" COULD NOT BIND ADD ");
									be.printStackTrace();
									server_sock = new Socket(server_ip_address,SERVICE_PORT);
								}
							}else{
								server_sock = new Socket(server_ip_address,SERVICE_PORT);
							}
							if (server_sock != null){
								return server_sock;
							}

						}catch(IOException ioe){
							if (server_sock!= null){
								try{
									server_sock.close();
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							System.err.println(" could not connect to lab with specific ip " + ioe);
							// A failed connect moves on to the next entry. If every usable entry
							// fails, the last error is thrown.
							lastError = ioe;
						}

			}
		}

		// With an empty list or no three-token entries, no error is recorded and null is returned.
		if (lastError != null){
			throw lastError;
		}
		return server_sock;
	}
	protected void showNoLabConnection(){
		try{
			// Blocks the calling thread until the prompt is answered. "Cancel" is index 0 and sets
			// the cancel flag; "Try again" or closing the prompt leaves it unchanged.
			SwingUtilities.invokeAndWait(new Runnable(){
				@Override
				public void run() {
					String strMessage = "<html>" +
							"We could not create a connection with your labs server. " +
							"<p>There are several reasons why this might happen but the " +
							"<p>most likely reason is that your labs server is not " +
							"<p>currently connected to the Internet. Please try again in " +
							"<p>a few seconds. If this problem persists, please contact " +
							"<p>your lab and make them aware of the problem. Press the " +
							"<p>\"Cancel\" button to stop the process of creating and " +
							"<p>uploading a lab order." ;
					String[] strOptions = {"Cancel","Try again"} ;
					Component component = ImageMain.mainImageMain ;
					component = progBar ;
					int nOption = JOptionPane.showOptionDialog(component,strMessage,
							"Lab server offline",JOptionPane.YES_NO_OPTION,JOptionPane.INFORMATION_MESSAGE,
							null,strOptions,strOptions[1]);
					if (nOption == JOptionPane.YES_OPTION){
						bCancelUpload = true ;
					}
				}
			});
		}catch(Exception e){
			System.err.println(" COULD NOT WAIT! " + e);
		}
	}
	/**
	 * @method registerUploadStarted()
	 */
	protected String registerUploadStarted(long uploadSize){
		try{
			ArrayList resp = WebUtils.setUploadStarted(Registration.getPhotographerID(),
					String.valueOf(uploadSize),currentLab.getLabID());
			return (String)resp.get(0);

		}catch(Exception e){
			System.err.println("ERROR TRYING TO REGISTER THE UPLOAD " + e);
			return "NOID" ;
		}
	}
	/**
	 * @method registerUploadCompleted()
	 */
	protected void registerUploadCompleted(String id){
		try{
			WebUtils.setUploadCompleted(id);
		}catch(Exception e){
			System.err.println(" THE UPLOAD COMPLETED HAD AN ERROR " + e);
		}
	}


}
