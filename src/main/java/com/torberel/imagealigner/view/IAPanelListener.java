/*
 * Declares a listener type with two no-argument callbacks that implementers must provide.
 */
package com.torberel.imagealigner.view;

public interface IAPanelListener {
	public void panelHidden();
	public void panelClosed();
}
