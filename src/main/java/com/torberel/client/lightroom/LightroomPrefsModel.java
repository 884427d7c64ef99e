/*
 * Declares the keys and default values for the Lightroom preferences, stored under the
 * "LightroomPrefs" root tag. By default import is turned off and the lab and both host keys hold
 * PROMPT_ON_IMPORT. handleLoad reads the same four keys back from a saved element, with their
 * types.
 */
package com.torberel.client.lightroom;

import com.torberel.client.album.flush.prefs.PrefsModel;

import org.w3c.dom.Element;

public class LightroomPrefsModel extends PrefsModel {

    // XML Section
    public static final String LIGHTROOM_PREFS = "LightroomPrefs";
    
    // Preferences
    public static final String IS_IMPORT_ENABLED = "IsImportEnabled";
    public static final String DEFAULT_LAB_ID = "DefaultLabID";
    public static final String DEFAULT_CREATE_HOST_NAME = "DefaultCreateHostName";
    public static final String DEFAULT_CREATE_HOST_PATH = "DefaultCreateHostPath";
    
    /**
     * An empty string marks prompt mode, and the panel compares stored values against it with
     * equals.
     */
    public static final String PROMPT_ON_IMPORT = "";
    
    
    public LightroomPrefsModel() { }
    
    
    public String getRootTag() {
        return LIGHTROOM_PREFS;
    }
    
    
    /**
     * Every key gets a non-null default, and the panel calls equals on the lab and host values
     * without a null check.
     */
    protected void setupDefaults() {
        setDefault(IS_IMPORT_ENABLED, Boolean.FALSE);
        setDefault(DEFAULT_LAB_ID, PROMPT_ON_IMPORT);
        setDefault(DEFAULT_CREATE_HOST_NAME, PROMPT_ON_IMPORT);
        setDefault(DEFAULT_CREATE_HOST_PATH, PROMPT_ON_IMPORT);
    }
    
    protected void handleLoad(Element element) {
        loadElement(element, IS_IMPORT_ENABLED, Boolean.class, true);
        loadElement(element, DEFAULT_LAB_ID, String.class, true);
        loadElement(element, DEFAULT_CREATE_HOST_NAME, String.class, true);
        loadElement(element, DEFAULT_CREATE_HOST_PATH, String.class, true);
    }
}
