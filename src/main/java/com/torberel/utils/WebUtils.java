/*
 * Builds GET request URLs for the remote stats and lab APIs, fetches them, and returns each
 * response as a list of lines; it also copies a URL's content to a local file and can report
 * progress while doing so. Most request methods start from a fixed base page and add "function="
 * with an action name. Those that take arguments then add "&parameters=" and the values joined
 * with SEP. Each then passes the URL to getServerResponse. The base pages are static state set in
 * the static initializer, so they are in place before any request method runs. The update paths
 * depend on ImageMain flags and the build number, both read when the class is initialized.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.core.ui.common.TaskbarListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class WebUtils 
{		
	
	public static final String SERVER_REGISTER_UPLOAD_PATH = "http"+"://www.orderhub.example/client/utils/register_upload.php";
	
	public static final String SERVER_CHECK_BOOT    = "http"+"://www.orderhub.example/client/utils/check_boot.php";
	
	public static final String SERVER_UPDATE_LOG    = "update_log.php";
	
	public static final String DEFAULT_SERVER_UPDATE_PATH    = "http"+"://www.orderhub.example/client/updates/";
	/**
	 * Picks the update folder once at class load. The standalone CIS flag takes priority over the
	 * standalone projection flag, and with neither flag set the result equals
	 * DEFAULT_SERVER_UPDATE_PATH.
	 */
	public static final String SERVER_UPDATE_PATH    =  (ImageMain.IS_STAND_ALONE_CIS ? "http"+"://www.orderhub.example/client/standalone_td_updates/" : (ImageMain.IS_STAND_ALONE_PROJECTION ? "http"+"://www.orderhub.example/client/proj_sales_updates/" : "http"+"://www.orderhub.example/client/updates/"));
	/**
	 * Per-build log URL, made of the chosen update folder, then BUILD_NUMBER, a slash and
	 * SERVER_UPDATE_LOG.
	 */
	public static final String SERVER_UPDATE_LOG_PATH    =  SERVER_UPDATE_PATH + ImageMain.BUILD_NUMBER + "/" + SERVER_UPDATE_LOG; 
	public static final String SERVER_UPDATE_LAB_PATH = "http"+"://www.orderhub.example/client/updates/labs/";	
	public static final String SERVER_UPDATE_ALBUM_PATH  ="http"+"://www.orderhub.example/client/updates/albums/";
	public static final String SYSTEM_UPDATE_SERVER_PATH = "http"+"://www.orderhub.example/client/install/client.jar";
	public static final String SYSTEM_REGISTRATION_WEB_PAGE = "http"+"://www.orderhub.example/registration/index.php";
	public static final String SYSTEM_ALBUM_REVIEW_REGISTRATION_PAGE = "http"+"://www.orderhub.example/albumdesignreview/registration/";
	public static final String PROGRAM_REDIRECT_PAGE = "http"+"://www.orderhub.example/client/utils/rd.php";
	
	/**
	 * Selects the base pages in the static block: 0 gives the live host and 1 the dev host, while
	 * any other value leaves all three pages as empty strings.
	 */
	private static final int DEBUG = 0;
	   
	private static String api_page = "";
	private static String lab_api_page = "";
	private static String lab_config_file_download_page = "";
	
	/**
	 * Runs before any static method, so the request builders below always see the pages chosen
	 * here. Each page ends in "?" so query text can be appended to it directly.
	 */
	static
	{
		switch (DEBUG){
			case 0:
			{
				api_page  = "http"+"://www.orderhub.example/dslp_stats_api.php?"; //Live site
				lab_api_page = "http"+"://www.orderhub.example/lab_api.php?";
				lab_config_file_download_page = "http"+"://www.orderhub.example/client/utils/get_config_file.php?"; //File download path
				break;
			}
			case 1:
			{
				api_page  = "http"+"://dev.orderhub.example/dslp_stats_api.php?"; //Dev site
				lab_api_page = "http"+"://dev.orderhub.example/lab_api.php?"; //Dev site
				lab_config_file_download_page = "http"+"://dev.orderhub.example/client/utils/get_config_file.php?"; //File download path
				break;
			}
		}
		
	}

	public static String getLabConfigDownloadPath(){
		return lab_config_file_download_page;
	}
	
	private static final String FUNCT = "function=";
	private static final String FUNCT_ARG = "function";
	private static final String PARAMS = "parameters=";
	private static final String PARAMS_ARG = "parameters";
	/**
	 * Joins positional values after "parameters=". For example, setUploadStarted("12","500","7")
	 * appends parameters=12|*|500|*|7.
	 */
	public static final String SEP = "|*|";
	private static final String SET_UPLOAD_STARTED = "set_upload_started";
	private static final String SET_UPLOAD_COMPLETED = "set_upload_completed";
	private static final String SET_ORDER_PROCESSED = "set_order_processed";
	private static final String GET_LAB_LITE_LABS = "get_lite_labs";
	private static final String GET_LAB_NAME_BY_ID = "get_lab_name_by_id";
	private static final String GET_LABS = "get_labs";
	private static final String GET_LAB_INFO = "get_lab_contact_info";
	private static final String PHOTOGRAPHER_LAB_LOGIN = "photographer_login";
	private static final String CHECK_PASSWORD_REQUIRED = "check_user_password_required";
	
	
	/**
	 * Sends the three values to the stats page exactly as given, without encoding, and returns the
	 * response lines.
	 */
	public static ArrayList setUploadStarted(String photographerID, String uploadSize, String labID) throws IOException
	{
		StringBuffer path = new StringBuffer();
		path.append(api_page);
		path.append(FUNCT);path.append(SET_UPLOAD_STARTED);
		path.append("&");
		path.append(PARAMS);
		path.append(photographerID);path.append(SEP);path.append(uploadSize);path.append(SEP);
		path.append(labID);
		return getServerResponse(path.toString());
	}
	/**
	 * Reports a processed lab order and discards the response. The size map is flattened into
	 * key=value pairs joined by commas in the map's iteration order, so {4x6=10, 5x7=2} becomes
	 * 4x6=10,5x7=2, which is then encoded as a single value; a null map sends an empty string.
	 * Account and order IDs are encoded, while lab ID, photographer ID and total are appended as
	 * given.
	 */
	public static void setLabOrderProcessed(String accountID, String orderID, String labID, String photographerID, String totalPrintsOrdered, Map printSizeTotals) throws IOException
	{
		StringBuffer sizeTotals = new StringBuffer();
		if (printSizeTotals != null){
			for (Iterator itr = printSizeTotals.entrySet().iterator(); itr.hasNext(); ) {
				Map.Entry me = (Map.Entry) itr.next();
				sizeTotals.append(me.getKey() + "=" + me.getValue());
				// Adds a comma only when another entry follows, so the list has no trailing
				// separator.
				if (itr.hasNext()){
					sizeTotals.append(",");
				}
			}
		}
		StringBuffer path = new StringBuffer();
		path.append(lab_api_page);
		path.append(FUNCT);path.append(SET_ORDER_PROCESSED);
		path.append("&");
		path.append(PARAMS);
		path.append(encode(accountID));path.append(SEP);path.append(encode(orderID));path.append(SEP);
		path.append(labID);path.append(SEP);
		path.append(photographerID);path.append(SEP);
		path.append(totalPrintsOrdered);path.append(SEP);
		path.append(encode(sizeTotals.toString()));
		getServerResponse(path.toString());
	}
	public static void setUploadCompleted(String id) throws IOException
	{
		StringBuffer path = new StringBuffer();
		path.append(api_page);
		path.append(FUNCT);path.append(SET_UPLOAD_COMPLETED);
		path.append("&");
		path.append(PARAMS);
		path.append(id);
		getServerResponse(path.toString());
	}
	
	/**
	 * Opens the URL with a GET through openStream and returns each line of the body, without its
	 * line terminator, as one list element; an empty body gives an empty list. Errors while
	 * opening or reading propagate to the caller. The reader uses the platform default charset.
	 */
	public static ArrayList getServerResponse(String path) throws IOException, MalformedURLException
	{
		URL url = new URL(path);
		ArrayList vals = new ArrayList();
		InputStream is = url.openStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		try {
		String str = br.readLine();
		while (str != null)
		{
			vals.add(str);
			str = br.readLine();
		}
		} finally {
		// Closes the raw stream first, then its wrappers. Any exception here is only printed to
		// standard error, so a close failure replaces neither the result nor a read exception.
		try {is.close();isr.close();br.close();}catch(Exception e)
		{
			System.err.println(" THERE WAS AN ERROR TRYING TO CLOSE THE INPUT STREAM AFTER NOTIFYING ACME THAT THE UPLOAD WAS COMPLETE "+e);
		}
		}
		return vals;
	}
	
	/**
	 * Uses the one-argument URLEncoder.encode, which encodes with the platform default charset and
	 * turns spaces into "+".
	 */
	public static String encode(String str)
	{
		return URLEncoder.encode(str);
	}
	
	/**
	 * Adds no parameters segment, unlike the lookups that take an ID.
	 */
	public static ArrayList getLabLiteLabs() throws IOException
	{
		StringBuffer path = new StringBuffer();
		path.append(lab_api_page);
		path.append(FUNCT);path.append(GET_LAB_LITE_LABS);
		return getServerResponse(path.toString());
	}
	
	public static ArrayList getLabNameById(String lab_id) throws IOException
	{
		StringBuffer path = new StringBuffer();
		path.append(lab_api_page);
		path.append(FUNCT);path.append(GET_LAB_NAME_BY_ID);
		path.append("&");
		path.append(PARAMS);
		path.append(encode(lab_id));
		return getServerResponse(path.toString());
	}
	
	public static ArrayList getLabs() throws IOException
	{
		StringBuffer path = new StringBuffer();
		path.append(lab_api_page);
		path.append(FUNCT);path.append(GET_LABS);
		return getServerResponse(path.toString());
	}
	
	public static ArrayList getLabInfo(String labID) throws IOException
	{
		StringBuffer path = new StringBuffer();
		path.append(lab_api_page);
		path.append(FUNCT);path.append(GET_LAB_INFO);
		path.append("&");
		path.append(PARAMS);
		path.append(encode(labID));
		return getServerResponse(path.toString());
	}
	/**
	 *  This function checks to see if the password is required for this lab's download page
	 */
	public static ArrayList checkPasswordRequired(String labID) throws IOException
	{
		StringBuffer path = new StringBuffer();
		path.append(lab_api_page);
		path.append(FUNCT);path.append(CHECK_PASSWORD_REQUIRED);
		path.append("&");
		path.append(PARAMS);
		path.append(encode(labID));
		return getServerResponse(path.toString());
	}
	
	/**
	 * Queries a page supplied by the caller rather than the API pages. Because "?uid=" is appended
	 * directly, url must not already carry a query string. Both the user name and the password are
	 * encoded.
	 */
	public static ArrayList checkPassword(String url, String strUserName, String strPW) throws IOException
	{
		StringBuffer path = new StringBuffer();
		path.append(url);
		path.append("?");
		path.append("uid=");
		path.append(encode(strUserName));
		path.append("&");
		path.append("ps=");
		path.append(encode(strPW));
		return getServerResponse(path.toString());
	}
	
	/**
	 * Sends the lab ID and the password as two encoded positional values joined by SEP.
	 */
	public static ArrayList checkPhotographerLabLogin(String labID, String pw) throws IOException
	{
		StringBuffer path = new StringBuffer();
		path.append(lab_api_page);
		path.append(FUNCT);path.append(PHOTOGRAPHER_LAB_LOGIN);
		path.append("&");
		path.append(PARAMS);
		path.append(encode(labID));path.append(SEP);path.append(encode(pw));
		return getServerResponse(path.toString());
	}

	/**
	 * Same as the three-argument form, with no progress listener.
	 */
	public static boolean downloadFile(URL url, File outFile) throws Exception {
		return downloadFile(url, outFile, null);
	}
	/**
	 * Downloads the url into outFile, reporting progress to jProg if it is not null.
	 * @return true if the number of bytes read matches the reported content length
	 */
	public static boolean downloadFile(URL url, File outFile, TaskbarListener jProg) throws Exception 
	{
		
		URLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		int bytesRead = 0;
		int totalBytes = 0;
		int intFileSize = 0;
		
		 
		try{
	        // open the files for input and output
		     connection = url.openConnection();
		     in = url.openStream();
	         out = new FileOutputStream(outFile);
	         // getContentLength returns -1 when the server sends no length. In that case the final
	         // comparison fails and the method returns false even after a full download.
	         intFileSize = connection.getContentLength();
	         boolean paintString = true;
	         String strPost = null;
	         String strPre = "Downloading: ";
	         if(jProg != null) {
	        	 jProg.configProgressTick(intFileSize);
	         	// Sets the total label once. Above 1 MiB it is shown in megabytes, so 3145728
	         	// bytes gives " of 3.00MB"; otherwise it is whole kilobytes by integer division,
	         	// so 524288 gives " of 512K".
	         	if (intFileSize > 1048576)
	         		strPost = new StringBuffer(" of ").append(new DecimalFormat("######.00").format((intFileSize / 1048576f))).append("MB").toString();
	         	else
	         		strPost = new StringBuffer(" of ").append((intFileSize / 1024)).append("K").toString();
	         }
	         // Copies in 4096-byte chunks. A read may return fewer bytes than the buffer holds, so
	         // only bytesRead bytes are written and counted.
	         byte[] buffer = new byte[4096];
	         int ct = 0;
//	          Copy bytes from the URL to the output file
	         while ( (bytesRead = in.read(buffer)) != -1) 
	        {
	            out.write(buffer, 0, bytesRead);
	            totalBytes += bytesRead;
	            // Because ct stays at 0, this test passes on every read, so a non-null listener
	            // gets an update after each chunk.
	            if (ct % 5 == 0 && jProg != null)
	            {
	            	jProg.updateProgressTick(totalBytes);
			        if (paintString) 
			        {
			        	// The progress text switches units at 1 MiB read: 2048 bytes shows
			        	// "Downloading: 2K of ..." and 1572864 bytes shows "Downloading: 1.50MB of
			        	// ...".
			        	if (totalBytes < (1024*1024)){
			        		jProg.updateProgressText(new StringBuffer(strPre).append((totalBytes/1024)).append("K").append(strPost).toString());
			        	}
			        	else{
			        		NumberFormat formatter = new DecimalFormat("######.00");
			        		String s = formatter.format(totalBytes/1048576f);
			        		jProg.updateProgressText(new StringBuffer(strPre).append(s).append("MB").append(strPost).toString());
			        	}
			        }
	            }
	        }
	    }finally {
        	// Closes both streams whether copying finished or threw, and the output file is left
        	// in place in either case.
        	if (in != null) {
	            in.close();
			}
			if (out != null) {
	            out.close();
			}
            
		}
		
    	// Success means the byte count matches the advertised length. A short transfer or one with
    	// an unknown length returns false rather than throwing.
    	if (totalBytes == intFileSize){
	    	return true;
	    }
		
	    return false;			
		
	}
}
