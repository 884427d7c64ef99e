/*
 * Wraps a native Cocoa web view as an AWT component, sending it numbered commands through
 * CocoaComponent.sendMessage and turning its notifications back into Swing hyperlink events.
 * Loading the class loads the native library once. Commands that need a reply pass a mutable
 * container with the message, such as a StringBuffer for script output or a boolean array for
 * search results, and read it after the call returns. Page loads and pointer moves over links
 * become HyperlinkEvents delivered to registered listeners on the Swing event thread, with lastURL
 * tracking which link the pointer is over.
 */
package org.dm.webkit;

import com.apple.eawt.CocoaComponent;

import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.dm.webkit.installer.WebKitInstaller;

public abstract class DMWebKitView extends CocoaComponent {

    /**
     * Message IDs sent to the native side; each public command below maps to one of them.
     */
    public static final int storeJavaObject = 1;
    public static final int loadURL = 2;
    public static final int resizeFrame = 3;
    public static final int stopLoading = 4;
    public static final int goBack = 5;
    public static final int goForward = 6;
    public static final int updateCursor = 7;
    public static final int runJS = 8;
    public static final int textLarger = 9;
    public static final int textSmaller = 10;
    public static final int search = 11;
	public static final int dispose = 12;
	public static final int ordercallback = 13;
	public static final int loadURLFromString = 14;
	public static final int reload = 15;
	public static final int INIT_WIDTH = 500;
	public static final int INIT_HEIGHT = 420;
		
	/**
	 * Set by subclasses to ask refresh for a one-pixel resize nudge; refresh clears it again.
	 */
	protected boolean needResize = false;
	Vector hyperlinkListeners = new Vector();
	/**
	 * Link under the pointer as of the last hover callback, or null when over no link; it pairs
	 * each ENTERED with a later EXITED.
	 */
	URL lastURL = null;
	private String HTMLSource = null;
	static WebKitElementInfo webKitElementInfo = null;
	public static int testCount = 0;

	/**
	 * Allowed policy values run from 0 to 2; setNewWebViewCreatingPolicy maps anything else to
	 * IN_OLD_WINDOW.
	 */
	public static final int WEB_VIEW_POLICY_NONE = 0;
	public static final int WEB_VIEW_POLICY_IN_OLD_WINDOW = 1;
	public static final int WEB_VIEW_POLICY_IN_NEW_WINDOW = 2;
	protected int newWebViewCreatingPolicy = WEB_VIEW_POLICY_IN_OLD_WINDOW;

	/**
	 * Tries the library at a fixed absolute path first and falls back to the library search path
	 * under the name webkitsample; any failure is printed rather than thrown, so the class still
	 * initializes without the native code.
	 */
	private static void loadLibrary() {
		String fileName = null; 
		new WebKitInstaller();
		fileName = "/org/dm/webkit/installer/macosx/libwebkitsample.jnilib";
		
		File f = fileName == null ? null : new File(fileName);
		try {
			if (f != null && f.exists()) {
				System.load(f.getCanonicalPath());		
			} else {
				System.loadLibrary("webkitsample");
			}
		} catch (Throwable t) {
			t.printStackTrace();			
		}
	}
	
	static {
		// Runs once when the class is initialized, before any view can send a message.
		loadLibrary();
	}
		
	public int getNewWebViewCreatingPolicy() {
		return newWebViewCreatingPolicy;
	}
	
	public void setNewWebViewCreatingPolicy(int newWebViewCreatingPolicy) {
		this.newWebViewCreatingPolicy = newWebViewCreatingPolicy;
		// Out-of-range values are replaced, e.g. 5 or -1 becomes WEB_VIEW_POLICY_IN_OLD_WINDOW.
		if (this.newWebViewCreatingPolicy < WEB_VIEW_POLICY_NONE || this.newWebViewCreatingPolicy > WEB_VIEW_POLICY_IN_NEW_WINDOW) {
			this.newWebViewCreatingPolicy = WEB_VIEW_POLICY_IN_OLD_WINDOW;
		}		
	}
	
	public void addHyperlinkListener( HyperlinkListener l ) {
		if (l == null) {
			return;
		}
		 // Duplicates are ignored, so a listener added twice still gets each event once.
		 if ( !hyperlinkListeners.contains( l ) ) 
		 	hyperlinkListeners.addElement( l );
	} 

	public void removeHyperlinkListener( HyperlinkListener l ) { 
		if (l == null) {
			return;
		}
		if ( hyperlinkListeners.contains( l ) ) 
			hyperlinkListeners.removeElement( l ); 
	}  

	void notifyHyperlinkListeners(HyperlinkEvent e) {
		if (hyperlinkListeners == null || hyperlinkListeners.size() < 1) {
			return;
		}
		final HyperlinkEvent evt = e;
		// Delivery is deferred to the Swing event thread; the list is read when the task runs, and
		// a throwing listener is printed so later listeners still get the event.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = 0; i < hyperlinkListeners.size(); i++) {
					HyperlinkListener l = (HyperlinkListener) hyperlinkListeners.elementAt(i);
					try {
						l.hyperlinkUpdate(evt);
					} catch(Throwable t) {
						t.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * createNSView call in JNI side
	 * @return nsView pointer
	 */
	public abstract int createNSView();
	
	/**
	 * Create the shared WebKitElementInfo if it is necessary and return it.
	 * @return WebKitElementInfo shared element info object.
	 */
	public Object getWebKitElementInfo() {
		// Created on first request and stored statically, so every view shares one instance.
		if (webKitElementInfo == null) {
			webKitElementInfo = new WebKitElementInfo();
		}
		return webKitElementInfo;
	}
	
	public void addNotify() {
		super.addNotify();
		// Sent after super.addNotify so the native peer exists when it receives this object.
		sendMessage(storeJavaObject, this);
	}

	public void refresh() {
		sendMessage(resizeFrame, this);
		Container c = getParent();
		if (c != null) {
			c.repaint();
		}
		// Growing by one pixel and shrinking back, e.g. 500x420 to 501x421 to 500x420, forces a
		// relayout without changing the final size.
		if (needResize) {
			Dimension cd = getSize();
			cd.width+=1;
			cd.height+=1;
			setSize(cd);
			cd.width-=1;
			cd.height-=1;
			setSize(cd);
			needResize = false;
		}
	}
	
	public void sendMessage(int messageID) {
		sendMessage(messageID, null);
	}

	public String runJS(String js) {
		StringBuffer sb = new StringBuffer();
		// The native handler writes the script result into sb; if it appends nothing the result is
		// an empty string.
		Object [] args = {js, sb};
		sendMessage(runJS, args);
		return sb.toString();
	}
	
	public void reload() {
		sendMessage(reload);
	}
	
	public void makeTextLarger() {
		sendMessage(textLarger);
	}

	public void makeTextSmaller() {
		sendMessage(textSmaller);
	}

	protected void reRenderDocument() {
		// Larger then smaller leaves the text size unchanged but makes the view render the
		// document again.
		makeTextLarger();
		makeTextSmaller();
	}
	
	public void validate() {
		super.validate();
	}

	public void dispose() {
		sendMessage(dispose);
	}
	
	protected void orderCallback() {
		sendMessage(ordercallback);		
	}
	
	/**
	 * Runs a non-null runnable on the calling thread; null is ignored.
	 */
	protected void callback(Runnable runnable) {
		if (runnable != null) {
			runnable.run();
		}
	}
	
	public boolean runJavaScriptAlertPanelWithMessage(String message) {
		System.out.println("Java runJavaScriptAlertPanelWithMessage "+message);
		return true;
	}
	
	public String getHTMLSource() {
		return HTMLSource;
	}
	
	private void clearHTMLSource() {
		HTMLSource = null;
	}
	
	protected void setHTMLSource(String source) {
		clearHTMLSource();
		// A null source leaves the cached source null.
		if (source != null) {
			HTMLSource = new String(source);
		}
	}

	public void invokeFromWebKitThread(Runnable runnable) {
		// The runnable travels with the ordercallback message for the native side to hand back.
		sendMessage(DMWebKitView.ordercallback, runnable);		
	}

	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	} 

	public boolean searchForString(String stringToFind, boolean forward, boolean caseFlag, boolean wrap) {
		Object [] args = new Object [2];
		args[0] = stringToFind;
		// Slots 0 to 2 carry the forward, case and wrap flags to the native search; slot 3 starts
		// false and is the found flag read back after the call.
		args[1] = new boolean [4];
		((boolean []) args[1])[0] = forward;
		((boolean []) args[1])[1] = caseFlag;
		((boolean []) args[1])[2] = wrap;
		((boolean []) args[1])[3] = false;
		sendMessage(search, args);
		return ((boolean []) args[1])[3];
	}

	public void finishURLLoading() {
		refresh();
	}
	
	public void startURLLoading(String urlStr) {
		// Null returns before the cached source is cleared; a malformed string still clears it but
		// fires no ACTIVATED event.
		if (urlStr == null) {
			return;
		}
		clearHTMLSource();
		URL url = null;
		try {
			url = new URL(urlStr);
		} catch(Throwable t) {
			url = null;
		}
		if (url != null) {
			notifyHyperlinkListeners(new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, url));
		}
	}
	
	public void mouseDidMoveOverElement(Object elementInfoObject) {
		if (!(elementInfoObject instanceof WebKitElementInfo)) {
			return;
		}
		WebKitElementInfo webKitElementInfo = (WebKitElementInfo) elementInfoObject;
		String urlString = webKitElementInfo.linkURLString;
		HyperlinkEvent.EventType eventType = null;
		URL url = null;
		// Pointer left a link: report EXITED for the remembered URL.
		if (lastURL != null && urlString == null) {
			url = lastURL;
			eventType = HyperlinkEvent.EventType.EXITED;
			lastURL = null;
		} else if (lastURL == null && urlString != null) {
			// Pointer moved onto a link from no link; an unparseable link string leaves lastURL
			// null and sends nothing.
			try {
				url = new URL(urlString);
			} catch(Throwable t) {
				url = null;
			}
			lastURL = url;
			if (url != null) {
				eventType = HyperlinkEvent.EventType.ENTERED;
			}
		} else {
			// Covers both set or both null: moving from link A straight to link B sends EXITED A
			// then ENTERED B, an unchanged link sends nothing, and when both are null url stays
			// null so the guard below drops the event.
			try {
				url = new URL(urlString);
			} catch(Throwable t) {
				url = null;
			}
			// The new link string did not parse, so this counts as leaving the previous link.
			if (url == null) {
				url = lastURL;
				eventType = HyperlinkEvent.EventType.EXITED;
				lastURL = null;
			} else if (!url.equals(lastURL)) {
				notifyHyperlinkListeners(new HyperlinkEvent(this, HyperlinkEvent.EventType.EXITED, lastURL));
				lastURL = url;
				eventType = HyperlinkEvent.EventType.ENTERED;
			}
		}
		if ((url != null) && (eventType != null)) {
			notifyHyperlinkListeners(new HyperlinkEvent(this, eventType, url));
		}
	}
}
