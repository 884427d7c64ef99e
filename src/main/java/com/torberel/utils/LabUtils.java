/*
 * Client helpers for a print lab's HTTP endpoints: they fetch a lab's IP list, post a new IP and
 * port with the lab's credentials, check internet reachability with a Swing retry dialog, and
 * download a lab's public key. The two reply readers collect trimmed lines in order. The two error
 * tables pair reply codes with messages for the user. The connectivity check and its dialog
 * Runnable pass the chosen option through a shared static field.
 */
package com.torberel.utils;

import com.torberel.utils.net.URLConnector;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class LabUtils {
	/**
	 * Each row pairs a reply code (first element) with the message to show the user.
	 */
	public static String[][] UPDATE_IP_USER_ERRORS = { {"bad-user","Incorrect username!"},
		{"bad-password","Incorrect password!"}
	};

	public static String[][] UPDATE_IP_DATABASE_ERRORS = { 
		{"bad-database", "<html>There was a problem with the database <p>on the PhotoHub server. For this reason <p>we are unable to put your server on-line.<p>Please try again in a few minutes, and if <p>the problem persists notify PhotoHub."}
	};

	/**
	 * Written by the dialog on the Swing event thread and read after invokeAndWait returns;
	 * cleared at the start of each check so an old answer is not reused.
	 */
	private static Object objTempJOptionReturn = null;


	//-- download - consts --//
	private static final String DOWNLOAD_PUBLIC_KEY = "download_public_key";
	private static final String FUNCT = "function=";
	private static final String PARAMS = "parameters=";

	
	
	//--------- CONSTS --------//
	public final static String SEP = "|*|";
	/**
	 * Base of the API query; downloadPublicKey appends the function and parameters after the "?".
	 */
	private static String api_page = "http://www.printservice.example/lab/lab_api.php?";

	/**
	 * Returns one trimmed entry per reply line, in order; an empty reply gives an empty list. The
	 * lab id is appended to the query unencoded.
	 */
	public static ArrayList getLabIPs(String strLabID) throws MalformedURLException, IOException {

		ArrayList ipList = new ArrayList();
		
		URLConnector uc = new URLConnector();
		uc.setUrl(new StringBuffer("http://www.printservice.example/torberel/utils/get_lab_ip.php?lab_id=").append(strLabID).toString());


		uc.connect();
		InputStream is = uc.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		
		try{
			String line = br.readLine();

			while(line != null){
				ipList.add(line.trim());
				line = br.readLine();
			}
		}finally{
			br.close();
		}

		return ipList;
	}


	/**
	 * Posts the credentials and the new IP and port, and returns the trimmed reply lines in order
	 * as an Object array.
	 */
	public static Object[] setLabIP(String strLabID, String strLabPassword, String newIP, String strIpId, String port) throws MalformedURLException, IOException {

		ArrayList returnMsg = new ArrayList();
		URLConnector uc = new URLConnector();
		uc.setUrl("http://www.printservice.example/lab/lab_upload.php?");
		uc.setMethod("POST");
		uc.addArg("lab_user_id", strLabID);
		uc.addArg("lab_password", strLabPassword);
		uc.addArg("ip_id", strIpId);
		uc.addArg("new_ip", newIP);
		uc.addArg("lab_port", port);

		uc.connect();
		InputStream is = uc.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		try{
			String line = br.readLine();

			while(line != null){
				returnMsg.add(line.trim());
				line = br.readLine();
			}
		}finally{
			br.close();
		}

		return returnMsg.toArray();
		
	}

	/**
	 * Returns true as soon as the test URL opens. Otherwise it loops, showing a Cancel/Continue
	 * dialog and retrying after each Continue, and returns false on Cancel. Closing the dialog
	 * gives -1, which is neither null nor 0, so the check retries and the dialog appears again.
	 */
	public static boolean checkUploadConnected(){
		objTempJOptionReturn = null; // reset reference
		boolean bConnected = false;
		
		URL tempURL = null;
		try{
			tempURL = new URL("http://www.cnn.com");
		}catch(MalformedURLException mue){
			System.err.println(" BAD URL "+mue);	
		}		
		
		final URL url = tempURL;
		
		try{
			url.openStream().close();
			bConnected = true;
		}catch(Exception e){
			bConnected = false;
		}
		
		while(!bConnected){
			
			try{
				// invokeAndWait blocks until the user answers, so the static field is set before
				// it is checked below; if the call throws, a field still null counts as cancel.
				SwingUtilities.invokeAndWait(new Runnable() { 
					
					public void run(){
						String strMessage = "<html>Please make sure you are connected to the internet and <p>then press the continue button. If you cannot connect <p>and wish to cancel putting this server online please press <p>the \"Cancel\" button."; 
						String []strOptions = { "Cancel", "Continue" };

						int n = JOptionPane.showOptionDialog(null, 
								strMessage, 
								"Please connect to internet",
								JOptionPane.YES_NO_OPTION, 
								JOptionPane.INFORMATION_MESSAGE, 
								null,
								strOptions, 
								strOptions[1]);

						// n is the index into strOptions: 0 is Cancel, 1 is Continue.
						objTempJOptionReturn = new Integer(n);
					}});

			}catch(Exception e){
				System.err.println(" COULD NOT WAIT! "+e);	
			}

			if(objTempJOptionReturn == null || ((Integer) objTempJOptionReturn).intValue() == 0){
				return false;//Meaning user said cancel, or no answer was obtained
			}else{
				//Check if they are connected
				try{
					url.openStream().close();
					bConnected = true;
				}catch(Exception e){
					bConnected = false;	
				}
			}			
		}
		
		return true;
	}

	/*
	 * takes the lab id in order to get us a byte array of the public key
	 * 
	 */
	public static byte[] downloadPublicKey(String labID) throws IOException {
		
		//Formulate the string
		StringBuffer path = new StringBuffer();
		// For labID "42" the result is api_page followed by
		// "function=download_public_key&parameters=42".
		path.append(api_page);
		path.append(FUNCT);
		path.append(DOWNLOAD_PUBLIC_KEY);
		path.append("&");
		path.append(PARAMS);
		path.append(labID);
		
		//---create a url---//
		URL url = new URL(path.toString());
		
		//----create a connection----//
		URLConnection c = null;
		InputStream in = null;
		
		//init file size and byte array
		int intFileSize = 0;
		byte[] key = (byte[])null;

		try{
			//-- connect to host and establish file length --//
			c = url.openConnection();
			in = url.openStream();
			// getContentLength gives -1 when the server sends no length, which selects the
			// read-to-end branch.
			intFileSize = c.getContentLength();
			// The unknown-length path reads byte by byte into a growing buffer; the finally block
			// still closes the stream after this return.
			if(intFileSize < 0){
				//-- length unknown, read until the end of the stream --//
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int b;
				while((b = in.read()) != -1){
					bos.write(b);
				}
				return bos.toByteArray();
			}
			
			//-- create buffer for all of the bytes --//
			key = new byte[intFileSize];
		
			// a single read may return fewer bytes than requested
			int offset = 0;
			// Reads until the buffer is full; a 300-byte key arriving as 200 bytes and then 100
			// bytes moves offset from 0 to 200 to 300. A length of 0 skips the loop and returns an
			// empty array.
			while(offset < key.length){
				int read = in.read(key, offset, key.length - offset);
				// read returns -1 at end of stream, so a reply shorter than its declared length
				// fails here rather than looping forever.
				if(read < 0){
					throw new IOException("Unexpected end of stream while reading public key");
				}
				offset += read;
			}

		}finally{
			if(in != null){
				in.close();
			}
		}
		
		return key;
	}
	
}
