/*
 * Holds the save preferences under the root tag SavePrefs, with alignment verification on by
 * default. handleLoad takes the first SavePrefs element below the given root and loads the flag
 * from it as a Boolean.
 */
package com.torberel.client.album.flush.prefs;

import org.w3c.dom.Element;

public class SavePrefsModel extends PrefsModel{
    public static final String SAVE_PREFS = "SavePrefs";
    public static final String ENABLE_ALIGNMENT_VERIFICATION = "EnableAlignmentVerification";
    
    /**
     * @see com.torberel.client.album.flush.prefs.PrefsModel#getRootTag()
     */
    public String getRootTag(){return SAVE_PREFS;}

    /**
     * @see com.torberel.client.album.flush.prefs.PrefsModel#setupDefaults()
     */
    protected void setupDefaults(){
        setDefault(ENABLE_ALIGNMENT_VERIFICATION, new Boolean(true));
    }

    /**
     * Loads up the elements of a save prefs document.
     */
    protected void handleLoad(Element root){
        // item(0) returns null when there is no SavePrefs element, and that null is passed on to
        // loadElement.
        Element elem = (Element)root.getElementsByTagName(SAVE_PREFS).item(0);
        
        loadElement(elem, ENABLE_ALIGNMENT_VERIFICATION, Boolean.class, true);
    }
}
