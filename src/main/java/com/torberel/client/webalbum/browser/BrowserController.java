/*
 * Drives an embedded browser that shows server pages and reacts to them locally by rewriting links
 * and running desktop-side actions. Each time a page finishes loading (documentCompleted on
 * non-Mac, downloadCompleted on Mac), the page HTML is stored in currentHTML and
 * runPostLoadActions runs. That method rewrites every page link so it carries the local project
 * and lab values, captures the session id, and then dispatches on the page's "id" query value to
 * handlers for project loading, image upload, order download, registration, key creation, billing
 * display and password change. Before a page is requested, runPreloadPageActions may first post
 * the project's group names to the server. Most handlers read hidden input fields parsed from
 * currentHTML, so they see the page that last finished loading. A background thread requests the
 * login page every five minutes once sessionID has been set.
 */
package com.torberel.client.webalbum.browser;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ImageProjectManager;
import com.torberel.client.Order;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.network.FileDispatcher;
import com.torberel.client.network.Host;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.AsymmetricEncryptionGUIDialog;
import com.torberel.client.webalbum.PhotographerBillingPreferences;
import com.torberel.client.webalbum.PhotographerCCOrderInfo;
import com.torberel.client.webalbum.UploadStorefrontImages;
import com.torberel.client.webalbum.WebAlbumExceptions;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.client.webalbum.WebOrder;
import com.torberel.core.browser.Browser;
import com.torberel.core.browser.BrowserEvent;
import com.torberel.core.browser.BrowserListener;
import com.torberel.core.browser.JavaEventProcessor;
import com.torberel.core.browser.MacBrowser;
import com.torberel.core.browser.WinBrowser;
import com.torberel.core.queue.BlockingPriorityQueue;
import com.torberel.core.queue.PriorityQueue;
import com.torberel.utils.AsymmetricEncryptionUtils;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.PriceList;
import com.torberel.utils.ProgressBarDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.account.RegistrationManager;
import com.torberel.utils.net.URLConnector;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import layout.TableLayout;

import org.dm.webkit.WebKitJava;

/**
 * 
 * This class controls the flow of what is happening with
 * the embedded browser. It it mostly a link processor.
 * The class converts external links in the HTML to internal 
 * links with the local project id's added as 
 * url parameters, and directs particular events such as
 * a login request, order pickup attempt, etc. 
 * to other methods to process these requests.
 */
public class BrowserController implements ImageProject.ImageGroupListChanged, BrowserListener {
    
    /**
     * Action codes appear dash-separated in a link's "preload_actions" query value, such as "0-1".
     * applyLinkActions parses each code and passes it to applyPageAction, which has a case only
     * for codes 0, 1 and 2; any other code leaves the link's query unchanged.
     */
    public static final int PAGE_ACTION_CURRENT_PROJECT_ID = 0;  // set the current, local open project ID as the dslp_project_id variable
    
    public static final int PAGE_ACTION_CURRENT_LAB_ID = 1; //set the current, local lab ID as dslp_lab_id variable
    
    public static final int PAGE_ACTION_CURRENT_PROJECT_NAME = 2; //set the current projects name, encoded, as the dslp_project_id variable
    
    public static final int PAGE_ACTION_POST_PROJECT_GROUPS = 3;
    
    public static final int PAGE_ACTION_DOWNLOAD_ORDER = 4;
    
    public static final int PAGE_ACTION_OPEN_PROJECT = 5;
    
    public static final int PAGE_ACTION_REGISTER_SOFTWARE = 6;
   
    public static final int PAGE_ACTION_UPLOAD_IMAGES = 7;
    
    public static final int PAGE_ACTION_DOWNLOAD_CC = 8;
    
    public static final int PAGE_ACTION_CREATE_KEY = 9;
    
	/**
	 * Storefront frame that owns the embedded browser; it is the parent of most message dialogs
	 * and gives access to the web album manager for uploads and key dialogs.
	 */
	StorefrontBrowser lpBrowser = null;
	
    /**
     * Chosen per platform in the constructor; every navigation, HTML fetch and JavaScript call in
     * this class goes through it.
     */
    public Browser navBrowser = null;
    
    //This is for preventing the same upload from occurring twice
    // when someone clicks upload twice
    private static ArrayList uploadTracker = new ArrayList();
	
	/**
	 * Main application window; it supplies the current project and lab for link parameters and is
	 * the parent of the order and billing dialogs.
	 */
	ImageMain imageMain1 = null;
    
    /**
     * Captured at most once, from the first loaded page whose query or hidden fields carry
     * PHPSESSID. The keep-alive thread, group posting and the page-24 reload all read it.
     */
    private String sessionID = null;
    
    /**
     * Raw HTML of the page that last finished loading. getHTML re-parses it, so hidden-field
     * lookups reflect that page rather than a page still in flight.
     */
    private String currentHTML = null;
	
	/**
	 * Builds the platform browser, registers this object for browser events and group-list
	 * changes, then starts the keep-alive thread. The browser must exist before the listener is
	 * added, which is why the listener is registered after the platform branch.
	 */
	public BrowserController( StorefrontBrowser browser, ImageMain im){
		lpBrowser = browser; //this is the frame (and its associated browser)
		
		imageMain1 = im;
        
        // On Mac a MacBrowser is used with no policy for creating new web views. Otherwise a
        // WinBrowser is built around an event queue that a separate processor thread drains.
        if( SystemPreferences.isMac ) {
            new JEditorPane( "text/html", "<html></html>");
            navBrowser = new MacBrowser();
            ((WebKitJava)navBrowser).setNewWebViewCreatingPolicy(WebKitJava.WEB_VIEW_POLICY_NONE);
        } else {
            // Events from the WinBrowser are posted to this queue and handed to this controller's
            // listener methods by the JavaEventProcessor thread started below.
            PriorityQueue eventQueue = new BlockingPriorityQueue();
            navBrowser = new WinBrowser(eventQueue){
                // runs the preload page actions before a url is opened
                protected boolean willOpenURL(URL url){
                    // Navigation goes ahead only if the preload actions return true and the
                    // superclass then also allows it. Because runPreloadPageActions returns true,
                    // the superclass decides the outcome after any group names have been posted.
                    boolean retval = false;
                    if(runPreloadPageActions(url))
                        retval = super.willOpenURL(url);
                    return retval;
                }
                
                // Returning false declines every request from the page to open a new window.
                protected boolean willOpenWindow(URL url) {
                    return false;
                }
            };
            // Set up the event processor for the events as they are posted.
            JavaEventProcessor processor = new JavaEventProcessor(eventQueue, (WinBrowser)navBrowser);
            // Runs the processor that delivers the queued browser events, so documentCompleted and
            // the other callbacks run on this thread and not on the Swing event thread.
            Thread processorThread = new Thread(processor, "Browser Event Listener");
            processorThread.start();
        }
        // After this call, documentCompleted and downloadCompleted reach this controller and
        // trigger the post-load actions.
        navBrowser.addWebBrowserListener(this);
        // Group-list changes on the project that is open at construction time call
        // imageGroupListChanged, which refreshes page 24 if it is showing.
        im.getProject().addListener(this);
        
        //start up the thread
        this.startSessionThread();
        
		
	}
	
	
	/**
	 * A method to set the page for the embedded 
	 * browser, given the URL.
	 */
	public void setPage(String page) {
		// A string that is not a valid URL shows the connection error dialog and leaves the
		// browser on its current page.
		try {
            URL url = new URL(page);
            setPage(url);
		}
		catch( MalformedURLException mue) {
			warnUser(mue.toString());
			mue.printStackTrace();
		} 
	}
    
    
	
	/**
	 * A method to set the page for the embedded 
	 * browser, given the URL object.
	 */
	public void setPage(URL page) {
        navBrowser.setURL(page);
	}
	
    
    /**
     * Retrieves the page URL object
     * which is currently being viewed by the user
     * in the embedded browser.
     */
    private URL getCurrentURL(){
        // Can be null before any page has loaded; imageGroupListChanged checks for this before
        // using the result.
        return navBrowser.getURL();
    }
        
    
    /**
     * Returns the embedded Browser object.
     */
    public Browser getBrowser() {
        return navBrowser;
    }
    
    
	/**
	 * This methods show an informationale dialog
	 * to the user in case of a problem connecting.
	 */
	private void warnUser(String error) {
		// The error text is appended after the fixed HTML explanation, so the user sees the
		// exception's own message at the end of the dialog.
		String msg = "<html>ERROR: There was a problem connecting to the server. "+
				"<p>Please wait a couple seconds and try again. If it still does "+
				"<p>not work please close and open the Online Account Manager screen "+
				"<p>to reset it. If this problem persists, please notify Northwind Imaging "+
				"<p>of the following error message : "+
				"<p><p>"+error;

		// The dialog is parented to the storefront frame.
		SwingUtils.showMessageLater( this.lpBrowser, msg, 
                "Error", JOptionPane.ERROR_MESSAGE );
	}
	
	
	/**
	 * Parses the HTML of the current page, as last received
	 * from the embedded browser, into an HTMLDocument.
	 * 
	 * @return The current HTML page as a document
	 */
	public HTMLDocument getHTML()throws BadLocationException, IOException {
        // A new empty document is created from Swing's HTML editor kit on every call, so each call
        // re-parses the whole stored page.
        HTMLDocument doc = (HTMLDocument)JEditorPane.createEditorKitForContentType("text/html").createDefaultDocument();
        doc.setInnerHTML(doc.getDefaultRootElement(), currentHTML);
		return doc;
	}
    
            
    
    /**
     * Takes the URL query parameters, and parses out
     * the 'id' parameter from the URL, and returns
     * this value as integer.
     */
    private int getPageID(){
        // Reads the id from the URL the browser is currently showing; the result is -1 when there
        // is none.
        return getPageID(getCurrentURL());
    }
    
    
    /**
     * Takes the URL query parameters, and parses out
     * the 'id' parameter from the URL, and returns
     * this value as integer.
     */
    private int getPageID(URL clickedURL){
        // The page id comes from the "id" query value. For example, "?id=24&show_menu=1" gives 24,
        // while a missing or non-numeric id ("?id=abc") is swallowed by the catch and gives -1,
        // which matches no page case.
        Map vars = WebAlbumUtils.getQueryValues(clickedURL.getQuery());
        int retval = -1;
        try {
            retval = Integer.parseInt( (String)vars.get("id") );
        } catch (Exception e) {}
        return retval;
    }
    
    
    /**
	 * Gets all of the hidden fields (input fields with 
	 * type="hidden"), for the current page contained in the embedded,
	 * browser without using JavaScript. It does
	 * this simply by walking the doc tree, pulling out elements of 
	 * these types of input forms, and sticking them into a Map.
	 */
	public Map getHiddenFields() throws BadLocationException, IOException {
		// Every call parses the stored HTML again; handlers that need several fields read them all
		// from the single map this returns.
		HTMLDocument doc = getHTML();
		return parseHiddenFields(doc.getDefaultRootElement(), doc, null);
	}
	
    
    
	/**
	 * Param: The root element.
	 * Param: HTML document.
	 */
	private Map parseHiddenFields(Element elem, HTMLDocument doc, Map mapHiddenFieldVals){
		// Only the outermost call passes null. That call creates the map, and the same map
		// instance is then filled through every recursive call and returned.
		if (mapHiddenFieldVals == null) {
			mapHiddenFieldVals = new HashMap();
		}
		if (elem.getName().equals("input")) {
			AttributeSet atts = elem.getAttributes();
			Object type = atts.getAttribute(HTML.Attribute.TYPE);
			// Only inputs whose type attribute is exactly "hidden" are collected. If two hidden
			// inputs share a name, the later one in document order overwrites the earlier value in
			// the map.
			if ("hidden".equals(type)) {
				Object name = atts.getAttribute(HTML.Attribute.NAME);
				
				
				Object val = atts.getAttribute(HTML.Attribute.VALUE);
				
				mapHiddenFieldVals.put(name, val);
			}
		
		}
		// Depth-first walk over every child element, so hidden inputs nested inside forms, tables
		// or other blocks are still found.
		int elemCount =elem.getElementCount();
		for (int i=0;i<elemCount;i++){
			Element tmpElem =elem.getElement(i);
			parseHiddenFields(tmpElem, doc, mapHiddenFieldVals);		
		}
		return mapHiddenFieldVals;
	}

    
    
    /**
     * This method returns an array of strings which contain all of 
     * the links (anchor tags ) links which will be processed by
     * the data handler for html communications.
     */
    private String [] getPageLinks(){
        // Relies on the loaded page defining a script object named _links. Its get() returns all
        // links as one string joined by the token "NEWLINK", which is split back into an array
        // here. A null result, for example on a page without that script, makes the caller skip
        // link rewriting.
        String js = "_links.get();";
        String retval = navBrowser.runJavaScript(js);
        if(retval != null)
            return retval.split("NEWLINK");
        else
            return null;
    }
    
    
    /**
     * This is a method for setting the link urls in the browser page,
     * by passing them to the page as a JS array.
     */
    private void setPageLinks(String [] sequencedLinks){
        // The rewritten array keeps the same order as the one read by getPageLinks, so the page
        // script can match each new URL to its original link by index.
        String urls = toJSArray(sequencedLinks,"urls"); 
        String js = urls+"\n"+ "_links.set( urls );";
        navBrowser.runJavaScript(js);
    }
            
    /**
     * This method returns the session ID which was picked up
     * from the pages of the embedded browser, from either the
     * URL query or the hidden form fields.
     * 
     * @return String - Session id string, or null if none was found yet.
     */
    public String getSessionID() {
        return sessionID;
    }
    
    
    /**
     * This method generically converts any java string array to 
     * an array in JavaScript, convenient for sending
     * java data to the browser
     */
    private String toJSArray(String[] array, String arrayName){
        // Example: {"a.php?id=1", "b.php"} with name "urls" gives: var urls=new
        // Array("a.php?id=1","b.php"); An empty array gives: var urls=new Array();
        StringBuffer sb = new StringBuffer( "var "+arrayName+"=new Array(" );
        int ct = 0;
        for( ; ct < array.length; ct++){
            sb.append("\"");
            sb.append(array[ct]);
            sb.append("\"");
            // A comma is added after every element except the last one.
            if(ct < array.length-1)
                sb.append(",");
        }
        //end the array def
        sb.append(");");
        return sb.toString();
    }
        
    
    /**
     * A general purpose method for specifying particular
     * actions which should take place right BEFORE before
     * the requested page is actually requested.
     */
    final boolean runPreloadPageActions(URL clickedURL){
        // A null URL lets navigation continue with nothing posted.
        if(clickedURL == null) return true;
        int id = getPageID(clickedURL);
        switch (id){
            // For pages 18 and 24, the group names are posted with a store flag before the page
            // itself is requested. The link rewrite also adds use_stored_groups=1 to links for
            // these same ids.
            case 18:
                addGroupNamesToPage(clickedURL);
                break;
            case 24:
                addGroupNamesToPage(clickedURL);
                break;
        }
        // Returns true whatever the page id, so this method never blocks navigation by itself.
        return true;
    }
    
    
    /**
	 * Perform relevant actions which need to take place 
	 * after a page has been post to the server, and is downloaded.
     * This is where the local actions for authentication, registration,
     * downloading orders, etc, are easest to put.
	 */
	private void runPostLoadActions(URL clickedURL) throws BadLocationException, IOException{
		// The query can be null for a URL without parameters; the open_browser test guards against
		// that directly.
		String query = clickedURL.getQuery();
        // get all link actions and additional parameters from links,
        // and check for query params to further process.
        updateLinksActions(clickedURL);
        //check for an open_browser command for any url which was clicked
        // by opening the primary web browser
		if(query != null && query.indexOf("open_browser") != -1){
			Map vars = WebAlbumUtils.getQueryValues(query);
			String path = (String)vars.get("path");
            if (path != null){
                WebAlbumUtils.openBrowser(path);
            }
		}
        // The session id is captured only while it is still blank. The query's PHPSESSID is tried
        // first and a hidden field is the fallback. For example, "?id=8&PHPSESSID=abc" sets "abc",
        // and later pages never change it.
        Map params = WebAlbumUtils.getQueryValues(query);
        if(sessionID == null || sessionID.trim().length() == 0) {
            sessionID = (String)params.get("PHPSESSID");
            if( sessionID == null) {
                Map hiddenFields = getHiddenFields();
                sessionID = (String)hiddenFields.get("PHPSESSID");
            }
        }
        
        //NOW, handle the page action id
        String strID = (String)params.get("id");
        
        // Pages without an id value need no local action after loading.
        if(strID == null || "".equals(strID)) return;
        
        int id = Integer.parseInt(strID);
 
        // Dispatch on the loaded page's id; ids with no case here need no desktop-side work.
        switch(id){
            case 8:
                // Billing display opens modal dialogs, so it is queued onto the Swing event thread
                // instead of running on the browser callback thread.
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        try {
                            checkDisplayCCInfo();
                        } catch (BadLocationException ble) {
                            ble.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                });
                break;
			case 24:
                // Starts a project switch in a background worker if the page names another
                // project, then reads the upload selections from this same page's hidden fields.
                checkForLoadProject(clickedURL);
                uploadSelectedImageGroups();
                break;
			case 25:
                registerSoftware(query);
				break;
			// Registration runs first because it sets the photographer id from the page, and
			// uploadPriceLists sends that id with each price list.
			case 64:
                registerSoftware(query);
                savePhotographerPw(query);
                uploadPriceLists(clickedURL, query);
				break;
			case 68:
                // Checks billing info and then handles the order download on the Swing event
                // thread, because both steps can show modal dialogs.
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        try {
                            checkDisplayCCInfo();
                            downloadOrder(clickedURL);
                        } catch (BadLocationException ble) {
                            ble.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                });
				break;
            // When the key exists or has just been created, the clicked URL is reopened with
            // step_num=4 appended.
            case 74:  //If the key needs to be created
                this.createKeyCheck(clickedURL.toString());
                break;
			case 75:
                registerSoftware(query);
				break;
            // Same key check as page 74, but after the key is created it reloads the same URL
            // instead of moving to a new step.
            case 92:
                this.createKeyCheckOnStandalonePage(clickedURL);
                break;
            case 94:   // If password needs to be changed
                changePasswordKeyCheck(query); 
                break;
            default:
        }
	}
    
    
    /**
     * Reads every link from the loaded page, rewrites each one through applyLinkActions, and
     * writes the whole list back in one script call.
     */
    private void updateLinksActions(URL clickedURL){
        String [] list = getPageLinks();
        if(list != null ){
            int ct = 0;
            for( ; ct < list.length; ct++){
                list[ct] = applyLinkActions(list[ct]);
            }
            setPageLinks(list);
        } else return;
    }
    
    /**
     * Links without a "?" come back unchanged. Otherwise the query is parsed, numbered preload
     * actions are applied, and then the legacy rules for the link's id run. For example,
     * "p.php?id=23&preload_actions=0" gains dslp_project_id from action 0 and dslp_lab_id from the
     * legacy rule for page 23.
     */
    private String applyLinkActions(String url){
        if( url.indexOf("?") != -1 ) {
            String query = url.substring(url.indexOf("?")+1);
            Map queryVals = WebAlbumUtils.queryStringToMap(query);
            String actionStr = (String)queryVals.get("preload_actions");
            if(actionStr != null){
                // "0-1" splits into ["0","1"]; entries that are not numbers are dropped silently
                // by the catch below.
                String [] actions = actionStr.split("-");
                int ct = 0;
                for( ; ct < actions.length; ct++) {
                    try{
                        int action = Integer.parseInt( actions[ct] );
                        applyPageAction( queryVals, action );
                    }catch(Exception e){}
                }
            }
            // Legacy rules run after the preload actions, so when both set the same key, the
            // legacy value is the one kept.
            applyLegacyLinkActions(queryVals);
            // Keeps everything up to and including the first "?" and replaces the rest with the
            // rebuilt query string.
            url = url.substring(0, url.indexOf("?")+1)+WebAlbumUtils.mapToQueryString(queryVals);
        }
        return url;
    }
    
     /**
     * This method is used for applying the legacy link actions,
     * which are chosen by the page id of the link.
     */
    private void applyLegacyLinkActions(Map pageVars){
        // A link without an id is left unchanged; an id that is not a number becomes 0, which
        // matches no case below.
        String id = (String)pageVars.get("id");
        if(id == null) return;
        
        int pgid = 0;
        try {pgid = Integer.parseInt(id);} catch (Exception e) {}
        
        // Each listed page id gets the local project id and/or lab id; pages 18 and 24 are also
        // told to use the groups stored by addGroupNamesToPage.
        switch (pgid) {
            case 17:
                pageVars.put("dslp_project_id",imageMain1.getProject().getProjectID());  
                break;
            case 18:
                pageVars.put("use_stored_groups","1"); 
                pageVars.put("dslp_project_id",imageMain1.getProject().getProjectID()); 
                break;
            case 24:
                pageVars.put("use_stored_groups","1"); 
                pageVars.put("dslp_project_id",imageMain1.getProject().getProjectID()); 
                break;
            case 23:
                pageVars.put("dslp_lab_id",imageMain1.getLab().getLabID()); 
                break;
            case 31:  
                pageVars.put("dslp_lab_id",imageMain1.getLab().getLabID()); 
                pageVars.put("dslp_project_id",imageMain1.getProject().getProjectID());
                pageVars.put("dslp_project_id",WebAlbumUtils.encode(imageMain1.getProject().getProjectName()));
                break;
            case 68:
                pageVars.put("dslp_project_id",imageMain1.getProject().getProjectID());
                break;
        }
    }
    
    
    /**
     * Applies a single PAGE_ACTION_* action to the query
     * parameters of a link, putting the current local project
     * or lab values into them.
     */
    private void applyPageAction(Map pageVars, int action){
        // Values are read from the current project and lab when the page loads, so each link
        // carries the ids that were current at that moment.
        switch (action){
            case (BrowserController.PAGE_ACTION_CURRENT_PROJECT_ID):  //set the current, local open project ID as the dslp_project_id variable
                pageVars.put("dslp_project_id",imageMain1.getProject().getProjectID());
                break;
            case (BrowserController.PAGE_ACTION_CURRENT_LAB_ID):  //set the current, local lab ID as dslp_lab_id variable
                pageVars.put("dslp_lab_id",imageMain1.getLab().getLabID());
                break;
            case (BrowserController.PAGE_ACTION_CURRENT_PROJECT_NAME):
                pageVars.put("dslp_project_id",WebAlbumUtils.encode(imageMain1.getProject().getProjectName()));
                break;
        }
    }
    
    /**
     * Just returns all of the associated group names for the current 
     * project in the form of a string, for posting, using standard
     * URL encoding.
     */
    private String getGroupString(){
        // Reads the project through the static main window rather than imageMain1.
        ImageProject proj = ImageMain.mainImageMain.getProject();
	Object [] groups = proj.getLightTableGroups();
        List groupList = new ArrayList();
        // Builds the list in a fixed order: the all-images group if it has images, then each
        // light-table group except any named "Ungrouped" (ignoring case), then the composite group
        // if it has images.
        if( proj.getAllGroup().getImageList().size() > 0) {
            groupList.add(proj.getAllGroup().toString());
        }
        int ct = 0;
        for( ; ct < groups.length; ct++){
            if("Ungrouped".equalsIgnoreCase(((ImageGroup)groups[ct]).getGroupName()))
                continue;
            groupList.add(((ImageGroup)groups[ct]).toString());
        }
        if( proj.getCompositeImagesGroup().getImageList().size() > 0) {
            groupList.add( proj.getCompositeImagesGroup().toString() );
        }
        // Each name is URL-encoded and the names are joined by "|*|". For example, groups "All"
        // and "Beach Day" give encode("All")|*|encode("Beach Day"); an empty list gives "".
        ct = 0;
        String availableGroups = "";
        Iterator itr = groupList.iterator();
        while(itr.hasNext()) {
            if(ct > 0)
                availableGroups += "|*|";
            availableGroups += WebAlbumUtils.encode((String)itr.next());
            ct++;
        }
    
        return availableGroups;
    }
        
    
    /**
     * This is a method for posting the current project
     * Group names to the server, for the page which is
     * about to be opened. The response is read and discarded.
     */
    private void addGroupNamesToPage(URL clickedURL){
        BufferedReader bfr = null;
        InputStreamReader isr = null;
        try{
            // Rebuilds the URL without its query, then puts the project id, display preferences,
            // session id and store flag into the parsed query. A value already in the link under
            // one of these keys is replaced.
            String base = clickedURL.getProtocol()+"://"+clickedURL.getAuthority()+clickedURL.getPath();
            Map query = WebAlbumUtils.queryStringToMap(clickedURL.getQuery());
            query.put("dslp_project_id",imageMain1.getProject().getProjectID());
            query.put("show_crop_pref", String.valueOf(WebAlbumPreferences.getShowCroppedImage()) );
            query.put("show_watermark_pref", String.valueOf(WebAlbumPreferences.getShowWatermark()) );
            query.put("PHPSESSID",this.getSessionID());
            // this is a flag to let the server know that it should store the posted groups
            query.put("store_groups", "1");
            base += "?"+ WebAlbumUtils.mapToQueryString(query);
            URLConnector uc = new URLConnector();
            uc.setUrl(base);
            uc.setMethod("POST");
            // Only the group names travel in the POST body; every other value rides in the URL
            // query.
            uc.addArg("groupnames", getGroupString());
            uc.connect();
            InputStream is = uc.getInputStream();
            String str;
            isr = new InputStreamReader(is);
            bfr = new BufferedReader(isr);
            // The response is read to the end and discarded; only the server-side effect of the
            // post matters here.
            while ((str = bfr.readLine()) != null)  {
            }
        } 
        catch (Exception e) { e.printStackTrace(); }
        finally {
            // Each reader is closed separately, and any failure on close is ignored, so a failed
            // close cannot skip the other close.
            if (bfr != null)
                try{
                    bfr.close();
                } catch(IOException ioe) {};
            if (isr != null)
                try{
                    isr.close();
                } catch( IOException ioe) {};
        }
	}
    
    
	
	/**
	 * Starts the requisite thread, which keeps the server
	 * session alive by requesting the login page every 5 minutes.
	 */
	private void startSessionThread(){
		// One editor pane is reused for every keep-alive request; loading a URL into it is what
		// sends the request.
		final JEditorPane jep = new JEditorPane();
		Thread t = new Thread(new Runnable() {
			public void run(){
				// Loops with no exit condition. Because sessionID is checked before each sleep,
				// the first keep-alive request is sent up to five minutes after the id is
				// captured.
				while(true){
					try {
						if(sessionID != null){
							// The login URL redirects to the welcome screen. The current time in
							// milliseconds makes every request URL different from the previous
							// ones.
							String url = WebAlbumUtils.getLoginPath()+"&redir="+"browser_page_welcome_screen"+"&PHPSESSID="+sessionID
                            +"&time="+System.currentTimeMillis();
							jep.setPage(url);
						}
					} catch (Exception e) {System.out.println( " could not retain session variable "+e);}
					
					try {
						// 5 × 60 × 1000 = 300000 ms, which is five minutes between keep-alive
						// attempts, whether the request succeeded or failed.
						Thread.sleep((long)(5*60*1000));
					} catch (Exception e) {System.out.println(" could not sleep session thread ");}
				}
			}
		});
		t.start();
	}
	
	
	/**
	 * Takes the photographer login from the hidden fields of the page
	 * and saves it in the web album preferences.
	 */
	private void savePhotographerPw(String query) throws BadLocationException, IOException{
        // All three hidden fields must be present or nothing is saved. remember_login counts as
        // true only for "true" in any letter case.
        Map vars = getHiddenFields();
		String uID = (String)vars.get("uid");
		String pw = (String)vars.get("pw");
		String remember_login = (String)vars.get("remember_login");
		if(pw == null || uID == null || remember_login == null) return;
        boolean remember = "true".equalsIgnoreCase(remember_login);
		WebAlbumPreferences.setRememberLogin(remember);
		WebAlbumPreferences.setUserName(uID);
		WebAlbumPreferences.setUserPassword(pw);
		WebAlbumPreferences.saveWebAlbumPreferences();
	}
	
	
	/**
	 * This method handles the order download event when the user 
	 * specifies to put the order in the current open project, or in a new project.
	 * 
	 * @param clickedURL The URL which tells us which order we are dealing with 
     *        for this particular link invocation
	 */
	private void downloadOrder(URL clickedURL) throws BadLocationException, IOException{
		// Query values and hidden fields are combined into one map, so the decision below can use
		// either source.
		String query = clickedURL.getQuery();
		HashMap params = WebAlbumUtils.getQueryValues(query);
        
        // Hidden fields override query values that have the same name.
        params.putAll(getHiddenFields());  // add all of the hidden form fields to this same
        
        // If the page names a project and has no error marker, the project is loaded first.
        // Otherwise, download=true (in any letter case) places the order. With neither, nothing
        // happens.
        if( params.get("db_project_id") != null && params.get("error_loading_project") == null ){
            // go to load project page
            this.checkForLoadProject(clickedURL);
        } else if(params.get("download") != null && "true".equalsIgnoreCase( (String)params.get("download") ) ){
            // download the order
            boolean orderPrintAlbumProducts = true;
            // Example: num_photo_albums "2" with place_orders_for_photo_albums "true" gives true,
            // and "0" gives false. A non-numeric count leaves numAlbums at 0 and gives false. A
            // missing count keeps the default of true.
            int numAlbums = 0;
            String strNumberOfPhotoAlbums = (String)params.get("num_photo_albums");
            String strPlacePhotoAlbumOrders = (String)params.get( "place_orders_for_photo_albums" );
            if(orderPrintAlbumProducts && strNumberOfPhotoAlbums != null) {
                try {
                    numAlbums = Integer.parseInt(strNumberOfPhotoAlbums);
                } catch(NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                if(numAlbums <= 0)
                    orderPrintAlbumProducts = false;
                else {
                    orderPrintAlbumProducts = Boolean.valueOf(strPlacePhotoAlbumOrders).booleanValue();
                }
            }
            String id = (String)params.get("dslp_project_id");
            String orderIdString = (String)params.get("order_ids");
            String albumID = (String)params.get("album_id");
            // The order is placed only when the page's project id equals the open project's id and
            // both the order ids and the album id are present. In any other case the clicked page
            // is simply loaded again.
            if(id != null && id.equals(imageMain1.getProject().getProjectID()) && orderIdString != null && albumID != null){
                String orderName = (String)params.get("order_name");
                if (orderName != null) {
                    try {
                        // The order name arrives URL-encoded in the page data and is decoded as
                        // UTF-8 before it is looked up.
                        orderName = URLDecoder.decode(orderName, "UTF-8");
                    } catch (UnsupportedEncodingException uee) {
                        uee.printStackTrace();
                    }
                }
                Order o = null;
                try {
                    o = imageMain1.getProject().getOrder(orderName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An existing order with the same name stops the download. The page is reloaded
                // with duplicate_order_names=true and the server-supplied url_params appended. If
                // getOrder throws, o stays null and a new order is created.
                if (o != null) {
                    try {
                        String p = "&duplicate_order_names=true&"+(String)params.get( "url_params" );
                        clickedURL = new URL(clickedURL.toExternalForm()+p );
                    } catch (MalformedURLException mue) {
                        System.err.println("PROBLEM CREATING URL TO NOTIFY OF DUPLICATE ORDER NAME "+mue);
                        mue.printStackTrace();
                    }
                    this.setPage(clickedURL);
                    return;
                } else {
                    boolean orderSuccess = false;
                    try {
                        // orderSuccess becomes true only if the WebOrder is constructed and any
                        // service warning is shown without an OrderIncomplete exception, which
                        // instead shows its own message.
                        WebOrder webOrder = new WebOrder(imageMain1, orderIdString, 
                                orderName, albumID, orderPrintAlbumProducts);
                        List serviceList = webOrder.getAlbumServices();
                        if ( serviceList.size() > 0 ) {
                            StringBuffer message = new StringBuffer();
                            message.append("<html>One or more of the images ordered in the album have services which<br>");
                            message.append("you will need to apply manually.  These services can be reviewed by<br>");
                            message.append("referring to the Order Summary page.  The affected images are:<br><br>");
                            Iterator iter = serviceList.iterator();
                            while (iter.hasNext()) {
                                message.append(iter.next());
                                message.append("<br>");
                            }
                            // One column that fills the width, with the label row at its preferred
                            // height. The scroll pane is fixed at 125 px high, so a long list of
                            // images scrolls instead of growing the dialog.
                            double [][] size = {{TableLayout.FILL}, {TableLayout.PREFERRED, TableLayout.FILL}};
                            JPanel labelPanel = new JPanel( new TableLayout(size));
                            labelPanel.add(new JLabel(message.toString()),"0,0");
                            JScrollPane scrollPane = new JScrollPane(labelPanel);
                            scrollPane.setPreferredSize( new Dimension(
                                    scrollPane.getPreferredSize().width, 125) );
                            scrollPane.setBorder(BorderFactory.createEmptyBorder());
                            JOptionPane.showMessageDialog( this.imageMain1, scrollPane,
                                    "Services for Album Images",  JOptionPane.WARNING_MESSAGE);
                        }
                        orderSuccess = true;

                    } catch (WebAlbumExceptions.OrderIncomplete oi) {
                        JOptionPane.showMessageDialog(this.imageMain1, oi);
                        oi.printStackTrace();
                    } 
					String sessID = (String)params.get("PHPSESSID");

					String str = clickedURL.toExternalForm();

					// Cuts the URL at the point where "?"+query begins, which leaves only the
					// scheme, host and path.
					str = str.substring(0, str.indexOf("?"+query));

					StringBuffer path = new StringBuffer();

					path.append(str);

					path.append("?id=");

					path.append(71);

					path.append("&success=");

					path.append(orderSuccess);

					path.append("&PHPSESSID=");

					path.append(sessID); 
                    // If the success URL cannot be built, a message reports the order result, and
                    // the unchanged clicked URL is loaded instead.
                    try {
                        clickedURL = new URL(path.toString());
                    } catch (MalformedURLException mue) {
                        System.err.println(" COULD NOT CREATE URL TO SEND TO SUCCESS PAGE "+mue);
                        String msg = 
                            "<html>Your orders were downloaded successfully <p>"+
                            "but we were not able to connect to the server to <p>"+
                            "send you to the success page. Please check your <p>"+
                            "downloaded order to make sure everything looks ok.";
                            if(!orderSuccess)
                                msg ="There was an error connecting to the server. You order <p>"+
                                    "was not downloaded sucessfully.";
                        JOptionPane.showMessageDialog( this.imageMain1, msg);
                        mue.printStackTrace();
                    }
                    setPage(clickedURL);

                }
            } else this.setPage(clickedURL);
        }
	}	
    
	
	/**
	 * Registers the software components listed in the hidden
	 * fields of the page.
	 */
	private void registerSoftware(String query) throws BadLocationException, IOException{
        // registered_components holds ids separated by "&". For example, "a1&b2" registers
        // ["a1","b2"]. If the field is missing, nothing is registered and the photographer id is
        // left unchanged.
        Map hiddenFields = getHiddenFields();
		String keys = (String)hiddenFields.get("registered_components");
        if (keys == null) return;
		ArrayList compIDs = new ArrayList();
		StringTokenizer tok = new StringTokenizer(keys, "&");
		while(tok.hasMoreTokens()){
			compIDs.add(tok.nextToken());
		}
		Registration.setPhotographerID( (String)hiddenFields.get("photog_id") );
		Registration.registerComponents( compIDs );
	}
    
	
    /**
	 * Attempts to open the project given in the url,
	 * if it is not the current project.
	 */
	private void checkForLoadProject(URL clickedURL){
        // Returns early unless the query mentions db_project_id and has no error_loading_project
        // marker; these are substring tests made before the query is parsed.
        String query = clickedURL.getQuery();
		if(query.indexOf("db_project_id") == -1 || query.indexOf("error_loading_project") != -1) return;
		HashMap params = WebAlbumUtils.getQueryValues(query);
		final String newProjID = (String)params.get("db_project_id");
		if(newProjID == null) return;
        final URL url = clickedURL; 
        // Project loading runs in a background worker so the browser callback is not blocked. The
        // worker always ends by reloading the page or by returning early after an error.
        SwingUtils.SwingWorker worker = new SwingUtils.SwingWorker(){
            public Object construct(){
                boolean error = false;
                String currentProjID = imageMain1.getProject().getProjectID();
                // If the requested project is already open, loading is skipped and only the page
                // is reloaded.
                if( !(newProjID.equals(currentProjID)) ){
                    ProgressBarDialog progBar = 
                    new ProgressBarDialog( imageMain1, 5, imageMain1.getBounds(), false );
                    progBar.setTitle("Please wait...");
                    progBar.setVisible(true);
                    ImageProject iProj = null;
                    // Try to load the project to see if it exists on the local host
                    try {
                        // The starting host is saved so it can be restored if the project is found
                        // on neither the local host nor any remote host.
                        Host orgHost = SystemPreferences.getCurrentHost();
                        // The local host is tried first. After that, each remote host that
                        // setRemoteHost accepts is tried in list order, and the first host that
                        // returns a project stays selected as the current host.
                        FileDispatcher.setLocalHost();
                        SystemPreferences.setCurrentHost( SystemPreferences.LOCAL_HOST );
                        iProj = ImageProjectManager.getInstance().getProject(
                                newProjID, progBar, false, ImageMain.mainImageMain, false);    
                        if( iProj == null ) { // if not loaded, try the remote hosts
                            List remoteHosts = SystemPreferences.getRemoteHosts();
                            Iterator iter = remoteHosts.iterator();
                            while(iter.hasNext()) {
                                Host host = (Host)iter.next();
                                if( FileDispatcher.setRemoteHost( host.getName() ) ) {
                                    SystemPreferences.setCurrentHost(host);
                                    try {
                                        iProj = ImageProjectManager.getInstance().getProject(
                                                newProjID, progBar, false, ImageMain.mainImageMain, false);    
                                        if(iProj != null) {
                                            break;
                                        }
                                    } catch (Exception e) {
                                        System.err.println("Error opening a remote project after order downloaded:");
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Restores both the preferences host and the file dispatcher, so later
                            // file access goes back to the host that was active before the search.
                            if( iProj == null ) { // if the proj isnt on the local host nor on the remote hosts, reset to the original
                                SystemPreferences.setCurrentHost(orgHost);
                                if(orgHost.equals(SystemPreferences.LOCAL_HOST))
                                    FileDispatcher.setLocalHost();
                                else
                                    FileDispatcher.setRemoteHost(orgHost.getName());
                            }
                        }
                    } catch (Exception e) {
                        String msg = "<html>There was an error loading your project. Please try "+
                        "<p>to load the project again. If the problem persists "+
                        "<p>please notify Northwind Imaging of the following error: "+
                        "<p>"+e.toString();
                        SwingUtils.showMessageLater( lpBrowser, msg, "Error Loading Project", 
                            JOptionPane.ERROR_MESSAGE);
                        progBar.dispose();
                        return null;
                    }
                    progBar.dispose();
                    if( iProj != null) {
                        // If the user keeps the current project open, the worker stops and the
                        // page is not reloaded.
                        if(! imageMain1.closeProject()) return null;
                        // The result of openProject decides the outcome: null means the project
                        // opened; an empty string means no lock was acquired, which shows a
                        // warning and continues; any other string names the machine already using
                        // the project, which stops its importer, shows an error and skips the
                        // reload.
                        String host = imageMain1.openProject(iProj);
                        String msg = "";
                        if(host == null){  
                            // do nothing here
                        }
                        else if(host.equals("")){
                            msg = "<html>We were unable to acquire a lock on the project. This is most "+
                            "<p>likely because the operating system does not support the type "+
                            "<p>of file lock we are trying to acquire. "+
                            "<p><p>Before continuing, please make sure all open instances of this "+
                            "<p>project are closed (including on other computers if this computer) "+
                            "<p>is being used as a server), as this can potentially corrupt the "+
                            "<p>project.";
                            // If the blocking dialog call reports false, the same warning is
                            // queued as a non-blocking message instead.
                            boolean b = SwingUtils.showMessageAndWait(lpBrowser, msg, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE, true);
                            if(!b)
                                SwingUtils.showMessageLater(lpBrowser, msg, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE);
                        } else {
                            iProj.getImageImporter().terminate();
                            msg = "<html>This project file is already in use on the "+
                            "<p>following machine: <center><p><p>"+host+"</center><p>"+
                            "<p>In order to open the project, you need to close <p> " +
                            "the open instance first.<p>";
                            SwingUtils.showMessageLater(lpBrowser, msg, "Error Loading Project", 
                                JOptionPane.ERROR_MESSAGE);
                            return null;
                        }
                    } else error = true;
                }
                // When no project was found, the error_loading_project marker is added to the URL.
                // checkForLoadProject and downloadOrder both skip project loading when that marker
                // is present, so the reload cannot trigger another load attempt.
                URL url2 = null;
                try {
                    if(error)
                        url2 = new URL(url.toExternalForm()+"&error_loading_project=maybe");
                    else
                        url2 = new URL(url.toExternalForm());
                } catch(MalformedURLException mue) {
                    System.err.println("ERROR CREATING URL TO LOAD OPEN ImAGES PAGE "+mue);
                }
                setPage(url2);
                return null;
            }
        };
        worker.start();
	}
	
    
	
	 /**
	 * Gets the current project and uploads the groups which were
     * selected by the checkboxes on the page.
	 */
	private void uploadSelectedImageGroups() throws BadLocationException, IOException{
        // Upload settings come from the hidden fields of the loaded page.
        Map h = getHiddenFields();
		String groupStr = (String)h.get("groupstoupload");
        String cropStr = (String)h.get("croppingselection");
        String waterStr = (String)h.get("watermarkingselection");
        String imageQualityStr = (String)h.get("imagequalityselection");
        // Sharpening defaults to "donotsharpen" when the page sends no sharpening choice.
        String sharpeningStr = "donotsharpen";
		
		if(h.get("sharpeningselection") != null ) {
            sharpeningStr = (String)h.get("sharpeningselection");
		}
        // Quality is limited to good, better or best; any other value, including a missing one,
        // becomes "better".
        if(!("good".equals(imageQualityStr) || "better".equals(imageQualityStr)|| "best".equals(imageQualityStr))) {
            imageQualityStr = "better";
        }
        // Album ids in the shared static tracker mark uploads in progress. The same list is passed
        // to UploadStorefrontImages, and a second request for an album id already listed is
        // refused with a warning.
        String albumID = (String)h.get("alb_id");
		// allow only one upload at a time per album (in uploadTracker)
		if(uploadTracker.contains(albumID)) {
			String msg = "<html>There is an upload in progress for this album already. "+
		                 "<p>Please cancel that upload first before starting a new one.";
			SwingUtils.showMessageLater( lpBrowser, msg, "Upload Already In Progress", JOptionPane.WARNING_MESSAGE );
			return; 
		}
        // The groups, crop and watermark fields must all be present; otherwise the method returns
        // without uploading and without a message.
        if( groupStr != null && cropStr != null && waterStr != null) {
            ImageProject iProj = imageMain1.getProject();
            UploadStorefrontImages usi = new UploadStorefrontImages(
                    iProj, 
                    groupStr,
					albumID,
                    Registration.getPhotographerID(),
                    this.lpBrowser.getWebAlbumManager(),
					uploadTracker,
                    imageQualityStr,
                    sharpeningStr);
            // With "no_groups_selected", the album is updated with the first flag true and
            // cropping and watermarking off. Otherwise cropping and watermarking are on only for
            // the exact values "crop" and "watermark", and the first flag is true only when the
            // resulting group list is empty.
            if ("no_groups_selected".equals(groupStr)) {
                usi.updateAlbum(true,false,false);
            } else {
                boolean doCropping = false, doWatermark = false;
                if ("crop".equals(cropStr)) 
                    doCropping = true;
                if ("watermark".equals(waterStr)) 
                    doWatermark = true;
                if (usi.getGroupList().size() > 0) 
                    usi.updateAlbum(false,doCropping,doWatermark);
                else
                    usi.updateAlbum(true,doCropping,doWatermark);
            }
        }
	}
  
    /**
     * Runs only when the page's dslp_import_pricelists field is exactly "true".
     */
    private void uploadPriceLists(URL clickedURL, String query) throws BadLocationException, IOException{
        Map h = getHiddenFields();
        String importPrices = (String)h.get("dslp_import_pricelists");
        if("true".equals(importPrices)) {
            LabPrintLab lab = ImageMain.mainImageMain.getLab();
            Map plMap = PriceList.loadPriceLists(lab);
            Iterator iter = plMap.entrySet().iterator();
            IOException uploadError = null;
            while (iter.hasNext()) {
                PriceList pl = (PriceList)((Map.Entry)iter.next()).getValue();
                ArrayList sizeList = pl.getAllSizes();
                String productStr = "";
                int ct = 0;
                Iterator sizeIter = sizeList.iterator();
                while (sizeIter.hasNext()) {
                    ImageSize iSize = (ImageSize)sizeIter.next();
                    // Only standard print sizes are sent. Each becomes "<name>|-|<price
                    // text>|-|<visible>", and the entries are joined by "|*|", for example
                    // "4x6|-|0.29|-|true|*|5x7|-|0.99|-|false".
                    if( !iSize.isStandardPrintSize() ) continue;
                    if(ct > 0)
                        productStr += "|*|";
                    productStr += (iSize.getZeroPrecisionName()+
                            "|-|"+
                            iSize.getPriceText()+
                            "|-|"+
                            iSize.isVisible());
                    ct++;
                }
                // Price lists with no standard sizes are not uploaded at all.
                if(!productStr.equals(""))
                    try{
                        WebAlbumUtils.uploadPriceList(pl.getID(), pl.getPriceListName(), lab.getLabID(), Registration.getPhotographerID(), productStr);
                    } catch(IOException ioe){
                        ioe.printStackTrace();
                        uploadError = ioe;
                    }
            }
            if (uploadError != null) {
                warnUser(uploadError.toString());
                return;
            }
            String msg = "<html>Your price lists from "+ImageMain.PROGRAM_NAME+" have been uploaded<br>"+
                         "online. Please note that online price lists are now separate<br>"+
                         "from "+ImageMain.PROGRAM_NAME+" price lists, and that any changes to<br>"+
                         "one will not affect the other.";
            SwingUtils.showMessageLater( lpBrowser, msg, "Uploaded Price Lists", JOptionPane.INFORMATION_MESSAGE );
        }
    }
    
    /**
     * Shows the key creation dialog if no key exists online, and
     * goes on to step 4 once a key is there.
     */
    private void createKeyCheck(String url) throws BadLocationException, IOException{
        // Pages without a check_key_status field need no key handling.
        Map h = getHiddenFields();
        String checkKeyStatus = (String)h.get("check_key_status");
        if(checkKeyStatus == null) return;
        final String t = url;
        // "no_key_online" opens the key creation dialog on the Swing thread and moves to step 4
        // only if the dialog is completed. "key_exists_online" moves to step 4 at once. Any other
        // status does nothing.
        if("no_key_online".equals(checkKeyStatus)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
					 AsymmetricEncryptionGUIDialog ad = 
                        new AsymmetricEncryptionGUIDialog( lpBrowser.getWebAlbumManager().getImageMain(), 
						    "create_key", null, null, BrowserController.this );
                     if (ad.isDialogCompleted() ) {
                         // The URL here comes from a page that has an id query value, so appending
                         // "&step_num=4" adds one more parameter to the existing query.
                         setPage( new StringBuffer( t ).append("&step_num=4" ).toString() );
                     } 
                }
            });
            
        } else if("key_exists_online".equals(checkKeyStatus)) {
            setPage( new StringBuffer( url ).append("&step_num=4" ).toString() );
        } 
        
    }
    
    /**
     * Only "no_key_online" is handled here; after the key dialog completes, the same URL is loaded
     * again.
     */
    private void createKeyCheckOnStandalonePage(URL url) throws BadLocationException, IOException{
        Map h = getHiddenFields();
        String checkKeyStatus = (String)h.get("check_key_status");
        if(checkKeyStatus == null) return;
        final URL t = url;
        if("no_key_online".equals(checkKeyStatus)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
					 AsymmetricEncryptionGUIDialog ad = 
                        new AsymmetricEncryptionGUIDialog( lpBrowser.getWebAlbumManager().getImageMain(), 
						    "create_key", null, null, BrowserController.this );
                     if (ad.isDialogCompleted() ) {
                         setPage( t.toExternalForm() );
                     } 
                }
            });
            
        }  
        
    }

    /**
     * This method does the work of getting the customer's credit card /
     * bank account information. It does this by first fetching an encrypted
     * file, then getting the user's password to decrypt it.
     */
    private void checkDisplayCCInfo() throws BadLocationException, IOException {
        // Both ccfname and ccoid must be present; otherwise the page has no billing info to show.
        Map h = getHiddenFields();
        String cypherFilename = (String)h.get("ccfname");
        String order_id = (String)h.get("ccoid");
        if (cypherFilename == null || order_id == null) return;
        boolean fileExistsOnline = false;
        // The value "file_doesnt_exist" means there is no cipher file online. The local file is
        // then named after the order, for example order "123" becomes "123.enc" in the billing
        // data directory.
        if (!cypherFilename.equals("file_doesnt_exist"))
            fileExistsOnline = true;
        File f = SystemPreferences.getWebBillingCDataDir();
        File encryptedFile = null;
        if (fileExistsOnline) {
            encryptedFile = new File(f, cypherFilename);
        } else {
            String tempFilename = order_id + ".enc";
            encryptedFile = new File(f, tempFilename);
        }
        // The resolved file must lie inside the billing data directory. A name such as "../x"
        // resolves outside it and ends the method with no message.
        if (!isInsideDir(f, encryptedFile)) return;
        boolean retVal = true;
        PhotographerBillingPreferences pbp = new PhotographerBillingPreferences();
        PhotographerCCOrderInfo poi = pbp.getExistingOrderInfo(order_id);
        // With no cipher file online and no local record for the order, there is nothing to
        // decrypt, and the not-found warning is shown.
        if (!fileExistsOnline && poi == null) {
            final String msg = "<html><font size=4>The billing information for this order could not be found. " +
            "<br>This means that the information has been deleted or has been " +
            "<br>downloaded to another computer. Please try to access this " +
            "<br>information from the computer that was originally used to " +
            "<br>download it. If this is not possible, please contact the " +
            "<br>customer directly to retrieve their billing information.";
            SwingUtils.showMessageLater(this.imageMain1, msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The file is downloaded when there is no local record or the record reports no valid
        // cipher file. Otherwise retVal stays true and the existing local file is used.
        if (poi == null  || poi.getHasValidCyphertextFile() == false) { // If it is null the file has not been downloaded to the client computer, so do it
            try {
                retVal = WebAlbumUtils.getEncryptedCCFile(Registration.getPhotographerID(), encryptedFile);
                // The order record is added and saved even when the download returns false.
                pbp.addOrderInfo(order_id);
                pbp.savePreferences();
                // After a successful download, the server copy of the cipher text for this order
                // is removed. A failed download of a file that exists online shows the firewall
                // warning and stops.
                if (retVal == true)
                    WebAlbumUtils.removeCyphertextForOrder(Registration.getPhotographerID(), WebAlbumPreferences.getUserPassword(), order_id);
                else if((poi == null || poi.getHasValidCyphertextFile() == false) && fileExistsOnline == true){
                    final String msg = "<html><font size=4>This credit card number could not be processed. This is most " +
                    "<br>likely due to a firewall blocking the connection. If so, please " +
                    "<br>shut down your firewall, then restart the program." +
                    "<p><p><b>Firewall Tips:</b> If you have a firewall or anti-virus software such " +
                    "<p>as McAfee, Norton, or Zone Alarm you should try completely " +
                    "<p>turning off your firewall to see if you can stop this message " +
                    "<p>from appearing." +
                    "<p><p>If you are running Windows XP, you should try disabling the XP " +
                    " <p>firewall by going to Control Panel -> Network Connections -> " +
                    "<p>Properties -> Advanced, then uncheck the firewall button.";
                    SwingUtils.showMessageLater(this.lpBrowser, msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            } catch (Exception e) { retVal = false; e.printStackTrace(); System.out.println("Exception downloading CC cypher text file"+e); }
        }
        try {
            // True here means either the download succeeded or a valid local file was already
            // recorded, since retVal starts as true.
            if (retVal == true) {
                final String orderID = order_id;
                final File encFile = encryptedFile;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        AsymmetricEncryptionGUIDialog aeDialog =
                                new AsymmetricEncryptionGUIDialog( imageMain1, "ask_for_password", 
                                    orderID, null, BrowserController.this );
                        // Cancelling any of the password dialogs ends the whole flow without
                        // showing billing info.
                        if(!aeDialog.isDialogCompleted()) return;
                        else {
                            String enteredPassword = aeDialog.getEnteredPassword();
                            // An empty password brings up a reminder and a fresh dialog until a
                            // non-empty password is entered or the dialog is cancelled.
                            while (enteredPassword == null || "".equals(enteredPassword)) {
                                JOptionPane.showMessageDialog(lpBrowser, "Please enter your password.", "Enter Password", JOptionPane.WARNING_MESSAGE, null);
                                aeDialog = new AsymmetricEncryptionGUIDialog( imageMain1, "ask_for_password", 
                                      orderID, null, BrowserController.this );
                                if(!aeDialog.isDialogCompleted()) return;
                                enteredPassword = aeDialog.getEnteredPassword();
                            }
                            String retString = "";
                            boolean error = true;
                            // Repeats until decryption succeeds. A BadPaddingException is treated
                            // as a wrong password and offers Try Again or Cancel. Any other
                            // exception shows the firewall warning and stops.
                            while( error) {
                                try { // decrypt file
                                    // The private key is downloaded on every attempt using the
                                    // stored account password, and it is then decrypted with the
                                    // password the user just entered.
                                    byte [] keyBytes = WebAlbumUtils.downloadPrivateKey( Registration.getPhotographerID(), WebAlbumPreferences.getUserPassword() );
                                    if (keyBytes == null)
                                        throw new NullPointerException("Private key bytes are null in AsymmetricEncryptionUtils");
                                    retString = AsymmetricEncryptionUtils.decrypt( keyBytes, encFile.getAbsolutePath(), enteredPassword );
                                    error = false;
                                } catch (BadPaddingException bpe) {
                                    final String msg = "<html><font size=4>The password that you have entered is not capable of decoding " +
                                    "<br>the customer's credit card number. This means that you have " +
                                    "<br>either entered an incorrect password or you have recently forgot" +
                                    "<br>and reset your password. " +
                                    "<br><br>If you believe that you simply typed the wrong password, please " +
                                    "<br>try entering it again. However, if you have reset your password " +
                                    "<br>recently, you will not be able to decode the credit card number," +
                                    "<br>and you must contact the customer directly to retrieve the credit " +
                                    "<br>card number.";
                                    Object[] options = { "Try Again", "Cancel" };
                                    int n = JOptionPane.showOptionDialog(lpBrowser, msg, "Password Not Valid", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
                                    // Cancel is the second option, so it returns NO_OPTION.
                                    // Closing the dialog returns CLOSED_OPTION, which is not
                                    // NO_OPTION, so it asks for the password again just as Try
                                    // Again does.
                                    if (n == javax.swing.JOptionPane.NO_OPTION)
                                        return;
                                    else
                                        error = true;
                                } catch (Exception e) {
                                   final String msg = "<html><font size=4>This credit card number could not be processed. This is most " +
                                    "<br>likely due to a firewall blocking the connection. If so, please " +
                                    "<br>shut down your firewall, then restart the program." +
                                    "<p><p><b>Firewall Tips:</b> If you have a firewall or anti-virus software such " +
                                    "<p>as McAfee, Norton, or Zone Alarm you should try completely " +
                                    "<p>turning off your firewall to see if you can stop this message " +
                                    "<p>from appearing." +
                                    "<p><p>If you are running Windows XP, you should try disabling the XP " +
                                    " <p>firewall by going to Control Panel -> Network Connections -> " +
                                    "<p>Properties -> Advanced, then uncheck the firewall button.";
                                    SwingUtils.showMessageLater(lpBrowser , msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE);
                                    e.printStackTrace();
                                    return;
                                }
                            if(error){
                                aeDialog = new AsymmetricEncryptionGUIDialog( imageMain1, "ask_for_password", 
                                    orderID, null, BrowserController.this );
                                if(!aeDialog.isDialogCompleted()) return;
                                enteredPassword = aeDialog.getEnteredPassword();
                            }
                            }
                            // Reached only after a successful decrypt; the decrypted text is
                            // passed to the display dialog.
                            aeDialog = 
                            new AsymmetricEncryptionGUIDialog( imageMain1, "display_billing_info", 
                                orderID, retString, BrowserController.this);
                        }
                    }
                });
            }
            else if(fileExistsOnline){
                // Reached when retVal is false. If the file exists online, the failure is reported
                // as a connection problem; otherwise the info is reported as downloaded elsewhere.
                final String msg = "<html><font size=4>This credit card number could not be processed. This is most " +
                "<br>likely due to a firewall blocking the connection. If so, please " +
                "<br>shut down your firewall, then restart the program." +
                "<p><p><b>Firewall Tips:</b> If you have a firewall or anti-virus software such " +
                "<p>as McAfee, Norton, or Zone Alarm you should try completely " +
                "<p>turning off your firewall to see if you can stop this message " +
                "<p>from appearing." +
                "<p><p>If you are running Windows XP, you should try disabling the XP " +
                " <p>firewall by going to Control Panel -> Network Connections -> " +
                "<p>Properties -> Advanced, then uncheck the firewall button.";
                SwingUtils.showMessageLater(this.lpBrowser, msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE);
                return;
            }
            else{
                final String msg = "<html><font size=4>The billing information for this order could not " +
                "<br>be found. This means that the information has already " +
                "<br>been downloaded to another computer. Please try to " +
                "<br>access this information from the computer that was " +
                "<br>originally used to download it. If this is not possible, " +
                "<br>please contact the customer directly to retrieve their "+
                "<br>credit card number.";
                SwingUtils.showMessageLater(this.imageMain1, msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE);
                return;
            }
        } catch (Exception e) { e.printStackTrace(); System.out.println("Exception getting password to decrypt, or in decrypting: "+e);}
    }
    
    /**
     * Returns true if the given file lies within the given directory.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // A trailing separator is added so a sibling such as "/data/billing2/x" does not pass as
        // inside "/data/billing". A null directory falls back to the canonical path of an empty
        // File, which is the working directory.
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        if (!base.endsWith(File.separator))
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * This method changes the user's password in the key file corresponding to the user
     */
    private void changePasswordKeyCheck(String query) throws BadLocationException, IOException{
        // Runs only when the page carries the change_pass_swing field; the field's value itself is
        // not checked.
        Map hiddenFields = getHiddenFields();
        String changePasswordFlag = (String)hiddenFields.get("change_pass_swing");
        if (changePasswordFlag == null) return;
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                RegistrationManager rp = 
                        new RegistrationManager( imageMain1, imageMain1.getBounds(), 
                        "partial_process_change_password" ); // With the partial version, we just get the old and new pws, then process
                // Stops if the dialog created a new key set or was not completed. Otherwise both
                // the old and new passwords must be non-null.
                if(rp.checkIfNewKeysetCreated() == true || rp.isRegistrationCompleted() == false)
                    return;
                else{
                    String oldPW = rp.getOldPassword();
                    String newPW = rp.getNewPassword();
                    if(oldPW == null || newPW == null)
                        return;
                    else{
                        try{
                            // Downloads the private key using the stored account password,
                            // re-encrypts it from the old password to the new one, and uploads it.
                            // If the key bytes are null, nothing is changed and no message is
                            // shown.
                            byte [] keyBytes = WebAlbumUtils.downloadPrivateKey( Registration.getPhotographerID(), WebAlbumPreferences.getUserPassword() );
                            if (keyBytes != null){
                                String newKey = AsymmetricEncryptionUtils.regenerateKey(keyBytes, oldPW, newPW);
                                WebAlbumUtils.uploadPrivateKey( Registration.getPhotographerID(), WebAlbumPreferences.getUserPassword(), newKey );
                                String msg = "Password changed successfully!";
                                SwingUtils.showMessageLater(lpBrowser, msg, "Success", JOptionPane.INFORMATION_MESSAGE);
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            String msg = "<html>There was a problem processing your password. "+
                            "<p>Please report the following error to Northwind Imaging:"+
                             "<p><p>"+ e;
                            SwingUtils.showMessageLater( imageMain1, msg, "Encryption Error", JOptionPane.ERROR_MESSAGE );
                            
                        }
                    }
                }
            }
        });
    }    
    
    /**
     * Acts only while page 24 is showing. It reloads that page with the same wedding_id and
     * show_menu, a fresh rn timestamp so the URL differs, and the session id, so the page shows
     * the changed groups. All other query values are dropped.
     */
    public void imageGroupListChanged(ImageProject iProj) {
		URL pgURL =  this.getCurrentURL();
        if(pgURL != null) {
            int id = getPageID();
            if(24 != id) return;
            String url = pgURL.toExternalForm();
            url = url.substring(0, url.indexOf("?"));
            Map vals = WebAlbumUtils.getQueryValues(this.getCurrentURL().getQuery());
            url += "?id="+24+"&wedding_id="+vals.get("wedding_id")+
                "&show_menu="+vals.get("show_menu")+"&rn="+System.currentTimeMillis()+
                "&PHPSESSID="+this.sessionID;
            try{
                this.setPage(new URL(url));
            }catch(Exception e){e.printStackTrace();}
        }
	}
	
    
    /**
     * Implementation of the browser listener
     */
    public void windowClose(BrowserEvent e){}
    
    /**
     * Non-Mac path. The HTML is stored before the post-load actions because those actions read
     * their hidden fields from it.
     */
    public void documentCompleted(BrowserEvent ebe){
        if( SystemPreferences.isMac) return;
        currentHTML = navBrowser.getHTML();
        try{
            runPostLoadActions(getCurrentURL());
        }catch (BadLocationException ble) {
            ble.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    public void titleChange(BrowserEvent e){
        
    }
    
    /**
     * Mac only: preload actions run when a download starts, using the URL the browser currently
     * reports; on other platforms willOpenURL runs them.
     */
    public void downloadStarted(BrowserEvent e){
        if( !SystemPreferences.isMac) return;
        runPreloadPageActions(getCurrentURL());
    }
    
	/**
	 * Mac counterpart of documentCompleted: it stores the HTML first and then runs the post-load
	 * actions for the current URL.
	 */
	public void downloadCompleted(BrowserEvent ebe){
        if( !SystemPreferences.isMac) return;
        currentHTML = navBrowser.getHTML();
                try{
                    runPostLoadActions(getCurrentURL());
                }catch (BadLocationException ble) {
                    ble.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
	}
    /**
     * The remaining browser events need no handling here.
     */
    public void downloadProgress(BrowserEvent e) {} 
    
    public void downloadError(BrowserEvent e) {} 
    
    public void initializationCompleted(BrowserEvent ebe) {}
    
    public void statusTextChange(BrowserEvent ebe) {}
}
