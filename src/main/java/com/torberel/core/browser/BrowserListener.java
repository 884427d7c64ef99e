/*
 * Declares the callbacks a browser listener receives, one per event kind; MacBrowser and
 * WinBrowser choose the callback by matching the event's numeric id.
 */
package com.torberel.core.browser;

import java.util.EventListener;

public interface BrowserListener extends EventListener
{
	void initializationCompleted(BrowserEvent event);
	void downloadStarted(BrowserEvent event);
	void downloadCompleted(BrowserEvent event);
	void downloadProgress(BrowserEvent event);
	void downloadError(BrowserEvent event);
	void documentCompleted(BrowserEvent event);
	void titleChange(BrowserEvent event);
	void statusTextChange(BrowserEvent event);
	void windowClose(BrowserEvent event);
}
