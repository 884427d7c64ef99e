/*
 * A request parameter that URLConnector writes as name=value pairs joined by '&'.
 */
package com.torberel.utils.net;

public interface URLParm
{
	public String getName();
	/**
	 * GET requires a String value; POST also sends byte[] as percent-hex.
	 */
	public Object getValue();
}
