/*
 * Declares the operations both platform browser classes implement: navigation, URL and HTML
 * access, listener registration, a Swing component and script execution.
 */
package com.torberel.core.browser;

import java.awt.Component;
import java.net.URL;

public interface Browser 
{
	void forward();
	
	
	void back();
	
	
	void refresh();
	
	
	void stop();
	
	
	void setURL(URL url);
	
	
	URL getURL();
	
	
	String getHTML();
	
	
	void setHTML(String html);
	
	
	void addWebBrowserListener(BrowserListener listener);
	
	
	Component asComponent();
	
	
	String runJavaScript(String javascript);
}
