package com.torberel.imagealigner;

import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.imagealigner.exec.ExecutableProxy;
import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * 
 *  General utilities for image aligner functionality
 *
 */
public class Util {

    public static String PRODUCT_NAME = "LP Image Aligner";
    
    public static String EXEC_FILE_NAME = "LPImageAligner";
    
    public static String STATE_FILE_NAME = "DualAlign-LP-v2.state";
    
    public static String PC_DLL_FILE_NAME = "libexif.dll";
    
    public static String MAC_LIB_FILE_NAME = "libexif.dylib";
    
    public static String REDIST_PACKAGE_NAME = "redist.exe";
    
    public static File TORBEREL_INSTALL_DIR = SystemPreferences.getInstallDirectory();
    
    public final static String CONFIG_FILE = "ia-config.xml";
    
    public final static String ZIP_FILE = "image aligner.zip";
    
    private static final String LICENSE_URL =
        new StringBuffer(String.valueOf(WebAlbumUtils.BASE_WEB_ADDRESS)).append("dslp_api.php?function=get_image_aligner_license&").toString();
    
    private static final String PARAM_SEPARATOR = "|*|";
 
    public static final String LICENSE_FILE_NAME = "DualAlign-LP-license.txt";
    
    /**
     * The platform is checked once at class load: the library file differs between macOS and other
     * systems.
     */
    private static String[] REQUIRED_FILES = 
    	SystemPreferences.isMac? new String[] {EXEC_FILE_NAME, STATE_FILE_NAME, MAC_LIB_FILE_NAME} :
    							new String[] { EXEC_FILE_NAME, STATE_FILE_NAME, PC_DLL_FILE_NAME };
    
    public static File IMAGE_ALIGNER_HOME = 
    	SystemPreferences.isMac? new File("/Applications/TorbeRel/ImageAligner") :
    							new File("C:\\Program Files\\TorbeRel\\ImageAligner");
	
    /**
     * Computed once at class load, which also creates the folder when it is absent.
     */
    public static File IMAGE_ALIGNER_TEMP_DIR = getTopLevelTempFolder();
    
    /**
     * A HashSet stores a listener added twice only once, and the order of notification is not
     * defined.
     */
    public static Set listeners = new HashSet();
	
	/**
	 * 	add the given ActivationListener to list of registered listeners
	 * @param ls
	 */
	public static void addActivationListener(ActivationListener ls) {
		listeners.add(ls);
	}

	/**
	 * 	remove the given listener from the list of registered listeners
	 * @param ls
	 */
	public static void removeActivationListener(ActivationListener ls) {
		listeners.remove(ls);
	}
	
	
    /**
     * notifies all the ActivationListeners about a state change
     *
     */
    static void notifyListeners() {
    	// A listener must not add or remove listeners from activationStateChanged, or the iterator
    	// throws ConcurrentModificationException.
    	for(Iterator it = listeners.iterator(); it.hasNext();) {
    		ActivationListener ls = (ActivationListener)it.next();
    		ls.activationStateChanged();
    	}
    }

	private static boolean functional = false;
	
    /*
     *
     * static initializers
     * 
     */ 
	static {
    	// Static initializers run in textual order, so IMAGE_ALIGNER_HOME and REQUIRED_FILES must
    	// stay declared above this block or they are still null here; likewise 'functional' must
    	// stay above, or its "= false" would overwrite the result of initialize().
    	initialize();
    	makeMacFileExecutable();
	}
	
	/**
	 * initializes the essential stuff, and returns true 
	 * if everything is ok. Otherwise false
	 * @return
	 */
	public static boolean initialize() {
		
		functional = checkDependentFiles();
		
		return functional;
	}
	
	/**
	 * re-initializes and returns whether the image aligner is usable
	 * @return
	 */
	public static boolean isFunctional() {
		
		// The file check runs again on every call instead of reading the cached flag, so files
		// added or removed after class load are seen.
		return initialize();
		
	}

    /**
     * authorizes the user and request a valid license 
     * 
     * @return true if image aligner is activated afterwards, false otherwise
     */
    public static boolean requestLicenseFile() {

    	boolean success = true;
    	
    	// Already activated: returns at once without contacting the server or notifying listeners.
    	if (isActivated())
    		return true;
    	
    	int magic = MagicGenerator.getInstance().getMagicNumber();
        String id = Registration.getPhotographerID();
    	
        StringBuffer sb = new StringBuffer(LICENSE_URL);
        sb.append("parameters=");
        // Query is "parameters=" + magic + "|*|" + id; magic 42 and id "abc" give
        // "parameters=42|*|abc". A null id is appended as the text "null".
        sb.append(magic).append(PARAM_SEPARATOR);
        sb.append(id);
    
        if (success) {

        	InputStream is = null;
        	
        	try {
        		is = new URL(sb.toString()).openStream();
        		        		
        	    File licenseFile = null;       	    
        	    
        	    //
                // parse the returned xml to check its status code
                //
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // External entities and external DTDs are turned off, so parsing the server reply
                // never loads files or URLs named inside it.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(is);
                String code = XmlUtils.getNodeValue(doc, "statuscode");
                
                int c = Integer.parseInt(code);
            	// Only status code 0 writes the license; any other number leaves the activation
            	// unchanged.
            	if (c == 0) {
            		//get the license data 
            		String license = XmlUtils.getNodeValue(doc, "licenseinfo");
            		
                    licenseFile = new File(IMAGE_ALIGNER_HOME, LICENSE_FILE_NAME);
                    FileOutputStream os = new FileOutputStream(licenseFile);
                    // Any existing license file is overwritten. The text is encoded with the
                    // platform default charset and copied 5 KB at a time.
                    copyInputStream(new ByteArrayInputStream(license.getBytes()), os, 1024 * 5);
                    os.close();
                    
                    success = true;
                    
                } else {
                	success = false;
                }
        		
        	} catch (IOException exception) {
        		success = false;
        		exception.printStackTrace();        		
        	} catch (SAXException exception) {
        		success = false;
        		exception.printStackTrace();
        	} catch (ParserConfigurationException exception) {
        		success = false;
        		exception.printStackTrace();
        	} finally {
        		if (is != null)
	        		try {is.close();} 
	        		catch (IOException e) {
						e.printStackTrace();
					}
        	}
        }
        
        /*
         * notify listeners of the state change
         */
        notifyListeners();
        
        // The answer comes from the executable's registration state, not from 'success', so a
        // written license counts only once the executable reports "activated". Listeners are told
        // on every path past the early return, failures included.
        return isActivated();
    }

    /**
     * 
     * Runs a regular expression against the given command string to
     * remove the given 'toRemove' string parameter, *ALONG* with
     * its argument. For example, remove("foo fooey -foo bar", "-foo") will
     * result in "foo fooey ", since it removes the '-foo bar' part.
     * 
     * If the parameter 'toRemove' is not present, then this function does
     * nothing
     * 
     * @param command Full command - the complete command to be executed
     * @param toRemove String - the parameter to remove, used as a regular expression
     * @return
     */
    public static String remove(String command, String toRemove) {
        
        // Pattern is toRemove, whitespace, then one run of letters, digits or underscores;
        // remove("a -crop 10 b", "-crop") gives "a  b". toRemove is used as a regular expression,
        // and a flag with no following word is left in place.
        String pat = new StringBuffer(String.valueOf(toRemove))
                            .append("\\s+\\w+")
                            .toString();
        return command.replaceAll(pat, "");
    }
 
    
    /**
     * Remove all parameters which match the given parameters from the
     * command string 
     * 
     * @param command command string
     * @param toRemove String[] - parameters which should be removed from the command string
     * @return String - modified command string
     */
    public static String removeAll(String command, String[] toRemove) {
    	
    	for(int i = 0; i < toRemove.length; i++) {
    		
    		String param = toRemove[i];
    		
    		command = remove(command, param);    		
    	}
    	
    	return command;
    }

    /**
     * nullifies every occurrence of the given parameter in the command
     * array, along with the argument following it
     * 
     * @param command
     * @param toRemove
     */
    public static void remove(String[] command, String toRemove) {
    	
    	// The index is advanced by hand: a match consumes the flag and the element after it, so
    	// that argument is never tested as a flag itself. {"-crop","5","x"} becomes
    	// {null,null,"x"}; a matching flag in the last slot nulls only itself.
    	for (int i = 0; i < command.length; ) {
    		
    		String cmd = command[i];
    		
    		if (cmd != null && cmd.equals(toRemove)) {
    			// found the parameter which has to be removed
    			// now nullify it, along with its following argument.
    			command[i++] = null;
    			if (i < command.length) {
    				command[i++] = null;
    			}
    		} else {
    			i++;
    		}    		
    	}    	
    }

    /**
     * Remove all parameters which match the given parameters from the
     * command array, by nullifying them
     * 
     * @param command command array
     * @param toRemove String[] - parameters which should be removed from the command array
     */
    public static void removeAll(String[] command, String[] toRemove) {
    	
    	for(int i = 0; i < toRemove.length; i++) {
    		
    		String param = toRemove[i];
    		
    		remove(command, param);    		
    	}    	
    }
    
    /**
     * removes all nullified values from the string array, and returns a
     * new one with all non-null elements only.
     * 
     * @param params String[] - array with nullified elements
     * @return String[] - new array with non-null values
     */
    public static String[] removeNulls(String[] params) {
    	
    	if (params == null) return null;
    	
    	String[] result = new String[params.length];
    	
    	int j = 0;
    	
    	int i;
    	
    	for(i = 0; i < params.length; i++) {
    		if (params[i] != null)
    			result[j++] = params[i];
    	}
    	
    	// j differs from i only when some null was skipped; then the first j entries are copied
    	// into a shorter array. {"a",null,"b"} gives {"a","b"}, and an all-null array gives an
    	// empty one.
    	if (j != i) {
    		String[] rs = new String[j];
    		
    		System.arraycopy(result, 0, rs, 0, j);
    		
    		result = rs;
    	}
    	
		return result;
    }

    /**
     * Ensures whether all the dependent files are present in the 
     * installation directory of image aligner
     * 
     * The required files are those declared by 'REQUIRED_FILES'
     * 
     * @return boolean - true if all dependent files are present. 
     *                   False otherwise
     */
    public static boolean checkDependentFiles() {
        
        // An existing but empty home directory counts as missing.
        boolean result = IMAGE_ALIGNER_HOME.exists() && IMAGE_ALIGNER_HOME.list().length > 0;
        
        if (result) {
            result = (result && filesExist(IMAGE_ALIGNER_HOME, REQUIRED_FILES));
        }
        
        return result;
    }

    /**
     * ensures whether all the files in the given array 'filesToCheck' are 
     * present in the specified directory 'folder'
     * @param folder
     * @param filesToCheck
     * @return
     */
    private static boolean filesExist(File folder, String[] filesToCheck) {
        
        boolean result = folder.exists();
        
        if (result) {
        
	        File file = null;
	        
	        for(int i = 0; i < filesToCheck.length; i++) {
	        	
	        	file = new File(folder, filesToCheck[i]);
	        	
	        	// Non-short-circuit & still checks every file, but one missing file makes the
	        	// result false. Only existence is tested, not whether the entry is a file.
	        	result = result & file.exists();
	        }
        }
        
        return result;
    }

    public static boolean installPackage() {

    	String command = " /q:a /c:\"VCREDI~3.EXE /q:a /c:\"\"msiexec /i vcredist.msi /qn\"\" \"";

    	boolean success = false;

    	File iaHome = new File(TORBEREL_INSTALL_DIR, PRODUCT_NAME); 

    	iaHome = new File(iaHome, REDIST_PACKAGE_NAME);

    	// Runs the package at <install dir>/LP Image Aligner/redist.exe, with its path wrapped in
    	// quotes and followed by the switches above.
    	command = new StringBuffer("\"").append(iaHome.getAbsolutePath()).append("\" ")
    	.append(command).toString();

    	success = exec(command);

    	return success;
    }

    /**
     * runs the given command and waits for it to finish
     * @param command
     * @return true if the command could be run, false otherwise
     */
    public static boolean exec(String command) {

    	boolean success = false;

    	try {

    		Runtime rt = Runtime.getRuntime();

    		Process p = rt.exec(command);

    		// Both output streams go to gobblers started before waitFor, so the child's output is
    		// consumed while it runs instead of filling an unread pipe.
    		StreamGobbler err = new StreamGobbler(p.getErrorStream(), "Err");
    		StreamGobbler out = new StreamGobbler(p.getInputStream(), "Out");

    		err.start();
    		out.start();

    		p.waitFor();

    		err.exit();
    		out.exit();

    		p.destroy();

    		// True only means the process started and was waited for; the exit code is never
    		// checked.
    		success = true;

    	} catch (Exception ex) {

    		ex.printStackTrace();
    		success = false;
    	}

    	return success;

    }

    /**
     * The array form hands each element to the process as one argument, without splitting on
     * spaces.
     */
    public static boolean exec(String[] command) {

    	boolean success = false;

    	try {

    		Runtime rt = Runtime.getRuntime();
    		
    		Process p = rt.exec(command);

    		StreamGobbler err = new StreamGobbler(p.getErrorStream(), "Err", 
    								true, "LP: close = 1");
    		// Same as the String form, except that each gobbler also gets true and "LP: close =
    		// 1".
    		StreamGobbler out = new StreamGobbler(p.getInputStream(), "Out", 
    								true, "LP: close = 1");

    		err.start();
    		out.start();

    		p.waitFor();

    		err.exit();
    		out.exit();

    		p.destroy();

    		success = true;

    	} catch (Exception ex) {

    		ex.printStackTrace();
    		success = false;
    	}

    	return success;
    }

    /**
     * Given an <code>InputStream</code> and an <code>OutputStream</code>,
     * this method copies all the bytes from the stream to the other.
     * @param in
     * @param out
     * @param buffSize
     * @throws IOException
     */
    private static final void copyInputStream(InputStream in, 
    							OutputStream out, int buffSize) throws IOException {

    	BufferedInputStream bin = new BufferedInputStream(in);

    	long total = 0L;
    	int len;
    	byte[] buffer = new byte[buffSize];

    	while ((len = bin.read(buffer)) != -1) {

    		out.write(buffer, 0, len);
    		total += len;
    	}
    }
    
    /**
     * changes the file access permission of an executable file
     * on mac-os. If os is not mac-os, this method does nothing
     * @return
     */
    public static boolean makeMacFileExecutable() {
    	
    	boolean result = false;
    	
    	if (SystemPreferences.isMac) {
    		
    		File exe = new File(IMAGE_ALIGNER_HOME, EXEC_FILE_NAME);
    		
    		//
    		// construct the command
    		// : e.g. chmod +x /Applications/TorbeRel/ImageAligner/file
    		//
    		Parameters cmd = new Parameters();
    		// Built as separate parameters and run through the array form, so an install path
    		// containing spaces stays one argument to chmod. On other platforms nothing runs and
    		// false is returned.
    		cmd.addParam(new Parameter.Builder("chmod").build());
    		cmd.addParam(new Parameter.Builder("+x").build());
    		cmd.addParam(new Parameter.Builder(exe.getAbsolutePath()).build());
    		
    		result = exec(cmd.toStringArray());
    	}
    	
    	return result;
    }
    
    
    /*
     * ----------------------------------
     * 
     *  Registration information section
     *  
     * ----------------------------------
     */
    
    
    /**
     * Returns true is image aligner is valid (ie either activated or trial period has not expired, otherwise false)
     * 
     * @return
     */
    public static boolean isValid() {
        String val = getRegInfo("LP: valid");
        
        if (val == null) {
            return false;
        }
        
        val = val.trim();
        
        if (val.equals("1")) {
            return true;
        }
        
        return false;       
    }

    /**
     * returns true if image aligner is currently under the trial mode. false otherwise
     * @return boolean
     */
    public static boolean isTrialMode() {
        
        // Substring match: any mode text containing "trial" counts.
        String mode = getRegInfo("LP: current_mode");
        
        /*
         * look for the string 'trial'
         */
        if (mode != null && mode.indexOf("trial") > -1) {
            return true;
        }
        
        return false;
    }
    
    /**
     * returns true if image aligner is currently under the activated mode. false otherwise
     * @return boolean
     */
    public static boolean isActivated() {
        
        String mode = getRegInfo("LP: current_mode");
        
        /*
         * look for the string 'activated'
         */ 
         if (mode != null && mode.indexOf("activated") > -1) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Return an integer representing the number of days remaining.
     * 
     * @return int - number of days
     */
    public static int getNumberOfTrialDays() {
        
        // check if it is in activated mode
        if (isActivated())
            return -1;
        
        // Activated mode returns -1 above, so callers can tell it apart from 0 remaining. A
        // missing or non-numeric value makes parseInt throw, and 0 is returned.
        String val = getRegInfo("LP: num_trial_days_remaining");
        
        int days = 0;
        
        try {
            days = Integer.parseInt(val);
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        } 
        
        return days;
    }
    
    /**
     * Returns an integer representing the number of runs remaining
     * 
     * @return int number of runs
     */
    public static int getNumberOfTrialRuns() {

        // check if it is in activated mode
        if (isActivated())
            return -1;

        // Same rules as the trial days: -1 when activated, 0 when the value is missing or not a
        // number.
        String val = getRegInfo("LP: num_trial_runs_remaining");

        int runs = 0;

        try {
            runs = Integer.parseInt(val);
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        } 

        return runs;
    }
    
    /**
     * Retrieves the current version of image aligner. returns an error
     * message if the version number could not be determined.
     * 
     * @return String - the version of image aligner if determined. An error message otherwise
     */
    public static String getVersion() {
        
        String val = getRegInfo("LP: version");
        
        return val != null? val : "Error retrieving version";
    }
    
    /**
     * returns the registration info/status of image aligner
     * @param key
     * @return
     */
    public static String getRegInfo(String key) {
    
        // Each call fetches the registration map from the proxy again; isActivated,
        // getNumberOfTrialDays and requestLicenseFile each trigger a fresh fetch.
        ObservableNativeProxy pro = ExecutableProxy.getInstance();
        
        Map m = pro.getRegistrationInfo();
        
        // The map is null when the executable or its files are missing.
        String val = m == null ? null : (String)m.get(key);
        
        return val;
    }
    
    /**
     * returns all the registration info related with image aligner
     * @return
     */
    public static Map getRegInfo() {
    
        ObservableNativeProxy pro = ExecutableProxy.getInstance();
        
        Map m = pro.getRegistrationInfo();
        
        return m;
    }

    /**
     * check if the license file is present
     * 
     * @return true if the license-file is present. False otherwise
     */
    public static boolean isLicenseFilePresent() {
        
        File f = new File(IMAGE_ALIGNER_HOME, LICENSE_FILE_NAME);
        
        return f.exists();
    }
    
    /**
     * creates a new, uniquely named (by current time) temp directory
     * under the top level temp folder
     * @return
     */
    public static File createTempFolder() {
    	
    	File result = new File(SystemPreferences.getTorbeRelHome(), PRODUCT_NAME);
    	
    	// Named after the current time in milliseconds, for example "1700000000000". The loop
    	// re-reads the clock until the name is unused, and the mkdirs result is ignored.
    	File temp = new File(result, new StringBuffer().append(System.currentTimeMillis()).toString());
    	
    	while (temp.exists()) {
    		temp = new File(result, new StringBuffer().append(System.currentTimeMillis()).toString());
    	}
    	
    	//create the directory
    	temp.mkdirs();
    	
    	return temp;
    }
    
    /**
     * returns the top level temp folder, creating it if needed
     * @return
     */
    public static File getTopLevelTempFolder() {
    
        File result = new File(SystemPreferences.getTorbeRelHome(), PRODUCT_NAME);
        
        if(!result.exists()) {
        	result.mkdirs();
        }
    	
    	return result;
    }
    
    /**
     * Cleans up the temp directory
     * 
     */
    public static void cleanUp() {
    	
    	File[] dirs = IMAGE_ALIGNER_TEMP_DIR.listFiles(new FileFilter() {
    		
    		public boolean accept(File pathname) {
    			return pathname.isDirectory();
    		}
    	});
    	
    	long now = System.currentTimeMillis();
    	long timediff;
    	// 24*60*60*1000 = 86,400,000 ms, which fits in an int. Directories last modified more than
    	// a day ago are deleted; files at the top level are left alone.
    	long dayInMillis = 24 * 60 * 60 * 1000;
    	
    	for(int i = 0; i < dirs.length; i++) {
    		timediff = now - dirs[i].lastModified();
    		
    		//clean up directories which are more than a day old
    		if (timediff > dayInMillis) {
    			FileUtils.deleteDir(dirs[i]);
    		}
    	}
    }

    
    public static void main(String[] args) throws Exception {
    }
    
}
