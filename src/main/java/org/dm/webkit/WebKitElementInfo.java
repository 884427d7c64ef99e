package org.dm.webkit;

/**
 * Information about the page element under the mouse. The native code fills the fields.
 */
public class WebKitElementInfo {

	/**
	 * The address of the link under the mouse, or null when there is none.
	 */
	public String linkURLString = null;
}
