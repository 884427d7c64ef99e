/*
 * Callbacks for a running process. ProxyEventType.delegateEvent chooses which one receives an
 * event, and an unexpected termination arrives through processFinished.
 */
package com.torberel.imagealigner;

/**
 * Process listener
 */
public interface ProxyEventListener {

	public void processStarted(ProxyEvent evt);

	public void progressChanged(ProxyEvent evt);

	public void processFinished(ProxyEvent evt);

	public void processCanceled(ProxyEvent evt);

	public void processWaiting(ProxyEvent evt);

	public void fileIncluded(ProxyEvent evt);

	public void fileGenerated(ProxyEvent evt);
	
	public void processResumed(ProxyEvent evt);


}
