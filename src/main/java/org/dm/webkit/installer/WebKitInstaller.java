package org.dm.webkit.installer;

/**
 * Made by DMWebKitView before it loads the webkitsample library. No copy of the library ships
 * with the program, so there is nothing to install: the load that follows finds a library already
 * installed on this computer or fails, as it does wherever WebKit is absent.
 */
public class WebKitInstaller {
}
