/*
 * Static helpers that send plain GET requests to the lab's web server. They fetch an upload
 * identity for a customer, report a finished upload, check a login, and map print sizes to the
 * lab's numeric size codes. Each request appends its argument to a fixed query URL and reads the
 * reply line by line, looking for the markers "Error" and "Success". The identity lookups pass I/O
 * errors to the caller. The notification and login helpers catch every exception and return null
 * or false instead.
 */
package com.torberel.client.millers;

import com.torberel.client.registration.Registration;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Utility class to be used by the millers classes to do
 * useful work; it makes calls to the lab's web server
 */
public class MillersUtils {

    /**
     * Names of the values handled by getMillersUniqueID(...)
     */
    public static final String UNIQUE_ID  	 = "UniqueID";
    /**
     * Only UNIQUE_ID is searched for in the reply. The array that getMillersUniqueID returns is
     * read by position, not by these names.
     */
    public static final String ORDER_ID 	 = "OrderID";
    public static final String UPLOAD_PORT	 = "port";
    public static final String UPLOAD_ADDRESS= "address";
    
    /**
     * checkMillersUserPassword appends the encoded user name and password to this page as query
     * parameters.
     */
    public static final String MILLERS_CUSTOMER_LOGIN_PAGE = "http://www.photolab.example/Support/Login.asp";


    /**
     * The standard-order lookup. The proofing variant below differs only in its path.
     */
    public static String[] getMillersUniqueID (String strCustID) 
    						throws IOException, MalformedURLException {
    	
    	String path = "http://www.photolab.example/Support/TorberelGet.aspx?CustomerID="; 
    	return getMillersUniqueID( path, strCustID );
    }
    
    public static String[] getMillersProofingUniqueID (String strCustID) 
		throws IOException, MalformedURLException {
    	
    	String path = "http://www.photolab.example/Support/labprintsproofGet.aspx?CustomerID="; 
    	return getMillersUniqueID( path, strCustID );
    }
    
    /**
     * The customer ID is appended to path without encoding, so path must end with the parameter
     * name and '='.
     */
    public static String[] getMillersUniqueID (String path, String 
    					strCustID) throws IOException, MalformedURLException 
    {

        // A null customer ID returns null without any request being made.
        if ( strCustID == null ) { 
            return null;
        }

        path += strCustID;
        URL  		  url;
        InputStream   is;
        InputStreamReader isr;
        BufferedReader    br;

        // A malformed URL or a failed connection throws out of the method.
        url = new URL(path);
        is = url.openStream();
        isr = new InputStreamReader(is);
        br  = new BufferedReader( isr );
        try {

        String str = br.readLine();

        while ( str != null ) {

            // Any line with "Error" or without the UniqueID marker ends the search with null. So
            // every line read before the success line must also contain the marker.
            if (str.indexOf ("Error") != -1 || str.indexOf(MillersUtils.UNIQUE_ID) == -1) {
                return null;
            }

            if (str.indexOf("Success") != -1) {

                StringTokenizer sToke = new StringTokenizer (str, "&");

                //so now we have a big string that we should be able to pull up an 
                //HTTP POST address out of

                if (sToke.countTokens() == 3 ) {
                    
                	// The success line must split into exactly three '&' fields; otherwise the
                	// next line is read.
                	String [] retVals = new String[4]; 
                    new HashMap<>();
                    // Each field keeps only the text after its first '='. For "Success
                    // UniqueID=A1&OrderID=B2&x=host:21" the result is {A1, B2, host, 21}. The
                    // third field must contain ':' or nextToken throws NoSuchElementException.
                    String tmp = sToke.nextToken();
                    tmp = tmp.substring(tmp.indexOf("=") + 1);
                    retVals[0] = tmp;

                    tmp = sToke.nextToken();
                    tmp = tmp.substring(tmp.indexOf("=") + 1);
                    retVals[1] = tmp;

                    tmp = sToke.nextToken();
                    tmp = tmp.substring(tmp.indexOf("=") + 1);
                    sToke = new StringTokenizer (tmp, ":");
                    retVals[2] = sToke.nextToken();
                    retVals[3] = sToke.nextToken();
                    
                    return retVals;
                }
            }

            str = br.readLine();
        }

        return null;
        } finally {
            // Closing the BufferedReader also closes the wrapped stream, on every return path and
            // on exceptions.
            br.close();
        }
    }


    //notify millers that the upload has successfully completed
    public static String notifyMillersCompletedUpload (String strOrderID) {
    	
    	// Same as the proof variant below, except for the path.
    	String path = "http://www.photolab.example/support/labprintscomplete.aspx?UniqueID=";
    	return notifyMillersCompletedUpload( path, strOrderID );
    }
    
    //notify millers that the upload has successfully completed
    public static String notifyMillersCompletedProofUpload (String strOrderID) {
    	
    	String path = "http://www.photolab.example/Support/labprintsproofcomplete.aspx?UniqueID=";
    	return notifyMillersCompletedUpload( path, strOrderID );
    }

    //notify millers that the upload has successfully completed, this
    //returns the response
    public static String notifyMillersCompletedUpload (String path, String strOrderID) {

        // A null order ID returns null without any request being made.
        if (strOrderID == null) {
            return null;
        }

        // Every reply line is concatenated with a number counted from 1, e.g. "OK" then "Done"
        // give " Response 1: OK Response 2: Done". An empty reply returns "".
        String strResponse = ""; 
        path += strOrderID;
        URL  		  url = null;

        try  {
            url = new URL(path);
            try (InputStream is = url.openStream();
                 InputStreamReader isr = new InputStreamReader(is);
                 BufferedReader br  = new BufferedReader( isr )) {
            
            String str = br.readLine();	
            int x = 1;
            while ( str != null ) {
            	strResponse += " Response " + String.valueOf(x) + ": " + str;
            	str = br.readLine();
            	x++;
            }
            
            try { 
            	is.close();
            	isr.close();
            	br.close();
            } catch ( Exception e ) {
            	System.err.println (" THERE WAS AN ERROR TRYING TO CLOSE THE INPUT STREAM AFTER NOTIFYING MILLERS THAT THE UPLOAD WAS COMPLETE " + e);
            }
            
			return strResponse;
            }
        } 
        catch (Exception e) {
        	
        	// Any failure, including an unreachable server, is reported to the admin with the
        	// photographer ID and returns null.
        	String key = Registration.getPhotographerID();
			// A missing ID becomes "NoKey". The key is joined directly to the message text, with
			// no separator.
			key = (key == null) ? "NoKey" : key;
			SystemUtils.notifyAdminOfError( key + "ERROR TRYING TO REGISTER COMPLETED UPLOAD IN MILLERS DATABASE " + e);
			System.err.println ("THERE WAS AN ERROR WHEN NOTIFYING MILLERS OF AN UPLOAD " + e);
        	return null;
        } 	
    }
    

    /**
     * Checks with millers to see if a user name password combination is valid
     * for their site.  Returns true only if the response reports success
     */
    public static boolean checkMillersUserPassword(String strUserName, String strPW) {

        if (strUserName == null || strPW == null) { 
            return false;
        }

        // Encodes both values so that characters such as '&' or spaces cannot break the query
        // string.
        strUserName = URLEncoder.encode(strUserName);
        strPW = URLEncoder.encode(strPW);
        String path = MILLERS_CUSTOMER_LOGIN_PAGE + "?CustomerID=" + strUserName + "&Password=" + strPW;

        URL  		  url = null;

        try  {
            url = new URL(path);
            try (InputStream is = url.openStream();
                 InputStreamReader isr = new InputStreamReader(is);
                 BufferedReader br  = new BufferedReader( isr )) {

            String str = br.readLine();

            while ( str != null ) {

                // "Error" is checked before "Success" on each line, so a line with both counts as
                // failure. A reply without either marker returns false.
                if (str.indexOf ("Error") != -1) {
                    return false;
                }

                if (str.indexOf ("Success") != -1) {
                    return true;
                }

                str = br.readLine();
            }

            return false;
            }
        }	
        catch (Exception e) {
            // Any exception, including a network failure, is reported the same way as invalid
            // credentials.
            return false;
        }  
    }
    
    /*
     * This table maps size names to the constant values that
     * Millers uses for its size binary constants!
     */    
    private static final Object[][] SIZE_BINARY_VALUES = {
    	{"1.75x2.5", 	new Integer(2)},
		{"2.5x3.5",		new Integer(4)},
		{"3.5x5",		new Integer(262144)},
		{"4x5",			new Integer(8)},
		{"4x6",			new Integer(16)},
		{"5x5",			new Integer(32)},
		{"5x7",			new Integer(64)},
		{"8x8",			new Integer(128)},
		{"8x10",		new Integer(256)},
		{"10x10",		new Integer(512)},
		{"10x13",		new Integer(1024)},
		{"11x14",		new Integer(2048)},
		{"12x12",		new Integer(524288)},
		{"10x20",		new Integer(4096)},
		{"16x20",		new Integer(8192)},
		{"20x24",		new Integer(16384)},
		{"20x30",		new Integer(32768)},
		{"24x30",		new Integer(65536)},
		{"30x40",		new Integer(131072)},
		{"6x9",			new Integer(1048576)},
		{"8x12",		new Integer(2097152)},
		{"10x15",		new Integer(4194304)},
		{"7x10",		new Integer(8388608)},
    };
    
    /**
     * Compares the size's zero-precision name with each table entry using exact string equality.
     * If that name is "8x10", the method returns 256. A name that is not in the table returns -1.
     * A null iSize throws.
     */
    public static int getSizeBinaryValue( ImageSize iSize ) {
    	
    	String des = iSize.getZeroPrecisionName();
    	for ( int ct = 0; ct < SIZE_BINARY_VALUES.length; ct++ ) {
    		if ( des.equals( (String) SIZE_BINARY_VALUES[ct][0] ) ) {
    			return ((Integer) SIZE_BINARY_VALUES[ct][1]).intValue();
    		}
    	}
    	
    	//size not in the table
    	return -1;
    }
}
