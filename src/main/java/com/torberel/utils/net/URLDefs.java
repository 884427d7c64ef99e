package com.torberel.utils.net;

/**
 * This class is for defining constants used
 * for urls
 */
public class URLDefs {
	public static final String MIME_TYPE_XML="application/xml";//could be text/x-xml;text/plain
	public static final String MIME_TYPE_BINARY_DATA="application/octet-stream";
	public static final String MIME_TYPE_PLAIN_TEXT="text/plain";
	public static final String POST="POST";
	public static final String GET="GET";
	public static final String CONTENTTYPE="Content-Type";
	public static final String CONTENTLENGTH="Content-Length";
	/**
	 * HTTP header names are case-insensitive, so this lower-case name is the Cookie header.
	 */
	public static final String COOKIE="cookie";
	/**
	 * getSetCookie reads this response header after connecting.
	 */
	public static final String SET_COOKIE="Set-Cookie";
}
