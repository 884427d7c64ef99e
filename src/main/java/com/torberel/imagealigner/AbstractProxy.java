package com.torberel.imagealigner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract class for basic listening to proxies
 * 
 * 
 */
public abstract class AbstractProxy implements ObservableNativeProxy {

	/**
	 * The list of listeners
	 */
	protected List listeners;

	/**
	 * Constructor
	 */
	public AbstractProxy() {

		this.listeners = new ArrayList();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torberel.imagealigner.ObservableProxy#addProxyListener(com.torberel.imagealigner.ProxyEventListener)
	 */
	public void addProxyListener(ProxyEventListener listener) {
		// Duplicates are ignored, so a listener registered twice still receives each event only
		// once.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torberel.imagealigner.ObservableProxy#removeProxyListener(com.torberel.imagealigner.ProxyEventListener)
	 */
	public void removeProxyListener(ProxyEventListener listener) {
		if (this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}

	}

	/**
	 * Notify the listeners of a specific proxy event.
	 * 
	 * @param evt
	 *            The event
	 */
	public void notifyListeners(ProxyEvent evt) {
		// Walks the live list, so callbacks must not add or remove listeners. With no listeners,
		// evt is never read.
		Iterator it = this.listeners.iterator();
		while (it.hasNext()) {
			ProxyEventListener listener = (ProxyEventListener) it.next();
			ProxyEventType type = evt.getType();
			// The event's type decides how the event reaches the listener.
			type.delegateEvent(evt, listener);
		}
	}
}
