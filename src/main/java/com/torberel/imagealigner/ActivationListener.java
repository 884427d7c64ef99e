package com.torberel.imagealigner;

/**
 * An interface for recieving messages regarding changes in the activation
 * status
 * 
 *
 */
public interface ActivationListener {

	/**
	 * Called when the activation state changes
	 */
	public void activationStateChanged();

}
