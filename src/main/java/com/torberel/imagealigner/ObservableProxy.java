/*
 * Contract for adding and removing proxy event listeners and notifying them of events.
 */
package com.torberel.imagealigner;

public interface ObservableProxy {

	public abstract void addProxyListener(ProxyEventListener proxyEventListener);

	public abstract void removeProxyListener(ProxyEventListener proxyEventListener);

	public abstract void notifyListeners(ProxyEvent proxyEvent);

}
