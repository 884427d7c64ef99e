package com.torberel.utils;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens pages in the system's web browser.
 */
public class BrowserControl {

	/**
	 * Opens url in the default browser: through java.awt.Desktop where it can browse, otherwise
	 * with the platform's own opener (open, rundll32 or xdg-open). Errors are logged, not thrown.
	 */
	public static void displayURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		} catch (Exception e) {
			System.err.println("BrowserControl: the desktop browser could not open " + url + " " + e);
		}

		String[] cmd;
		if (SystemPreferences.isMac) {
			cmd = new String[] { "open", url };
		} else if (SystemPreferences.isWindows) {
			cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
		} else {
			cmd = new String[] { "xdg-open", url };
		}
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			System.err.println("BrowserControl: could not open " + url + " with " + cmd[0] + " " + e);
			e.printStackTrace();
		}
	}
}
