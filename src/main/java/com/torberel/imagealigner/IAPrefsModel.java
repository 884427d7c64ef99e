package com.torberel.imagealigner;

import com.torberel.client.album.flush.prefs.PrefsModel;

import org.w3c.dom.Element;

/**
 * The preference module for the image aligner
 * @see PrefsModel
 * 
 *
 */
public class IAPrefsModel extends PrefsModel{
	
	/**
	 * The root preferences name
	 */
	public static final String IA_PREFS = "ImageAlignerPrefs";
	/**
	 * The name of the preferences node that declares whether to show the start
	 * warning or not.
	 */
	public static final String SHOW_INITIAL_WARNING = "ShowInitialWarning";
	
	/**
	 * The name of the preferences node that declares whether to show the stop
	 * threshold warning or not.
	 */
	public static final String SHOW_THRESHOLD_WARNING = "ShowThresholdWarning";
	
	/**
	 * The name of the preferences node that declares whether to show the 
	 * cancelation message  or not.
	 */
	public static final String SHOW_CANCEL_WARNING = "ShowCancelWarning";
	
	

	/**
	 * Constructor.
	 */
	public IAPrefsModel(){
		super();
	}
	


	/*
	 * (non-Javadoc)
	 * @see com.torberel.client.album.flush.prefs.PrefsModel#getRootTag()
	 */
	@Override
	public String getRootTag() {
		// Name of the root element these preferences are stored under.
		return IA_PREFS;
	}



	/*
	 * (non-Javadoc)
	 * @see com.torberel.client.album.flush.prefs.PrefsModel#handleLoad(org.w3c.dom.Element)
	 */
	@Override
	protected void handleLoad(Element root) {
		// Each flag is read as a Boolean. A new flag needs a key constant, a line here and a
		// default in setupDefaults.
		this.loadElement(root, SHOW_INITIAL_WARNING, Boolean.class, true);
		this.loadElement(root, SHOW_THRESHOLD_WARNING, Boolean.class, true);
		this.loadElement(root, SHOW_CANCEL_WARNING, Boolean.class, true);
	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.client.album.flush.prefs.PrefsModel#setupDefaults()
	 */
	@Override
	protected void setupDefaults() {
		// All three warnings start enabled, so a flag with no stored value shows its warning.
		this.setDefault(SHOW_INITIAL_WARNING, Boolean.TRUE);
		this.setDefault(SHOW_THRESHOLD_WARNING, Boolean.TRUE);
		this.setDefault(SHOW_CANCEL_WARNING, Boolean.TRUE);		
	}

}
