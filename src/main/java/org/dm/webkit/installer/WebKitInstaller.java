package org.dm.webkit.installer;

/**
 * Makes the webkitsample library loadable before DMWebKitView loads it. The library ships only
 * for the Mac; on other systems there is nothing to install and the load that follows fails, as
 * it does wherever WebKit is absent.
 */
public class WebKitInstaller {

	public WebKitInstaller() {
	}
}
