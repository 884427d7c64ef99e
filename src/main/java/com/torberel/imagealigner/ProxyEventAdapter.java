/*
 * Sends each listener callback it implements to the single abstract eventFired method, so a
 * subclass can handle these events in one place. processResumed is not implemented here, so a
 * concrete subclass must still supply it.
 */
package com.torberel.imagealigner;

/** Implements interface to make it easier to listen for changes in NativeProxy objects
 * 
 */
public abstract class ProxyEventAdapter implements ProxyEventListener {

	public void fileGenerated(ProxyEvent evt) {
	   eventFired(evt);
    
	}

	public void fileIncluded(ProxyEvent evt) {
	  eventFired(evt);
    
	}

	public void processCanceled(ProxyEvent evt) {
	  eventFired(evt);
    
	}

	public void processFinished(ProxyEvent evt) {
	  eventFired(evt);
		
	}

	public void processStarted(ProxyEvent evt) {
		eventFired(evt);
		
	}

	public void processWaiting(ProxyEvent evt) {
		eventFired(evt);		
	}

	public void progressChanged(ProxyEvent evt) {
		eventFired(evt);		
	}
	
	public abstract void eventFired(ProxyEvent evt);

}
