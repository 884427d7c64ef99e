package com.torberel.core.browser;

import java.util.EventObject;

/**
 * An event raised by a Browser. The id follows the browser event numbers:
 * 3003 download started, 3004 download completed, 3005 download progress,
 * 3006 download error, 3007 document completed, 3023 title change, 3024
 * status text change, 3042 initialization completed. The data is the URL,
 * title, status or error text the event carries, or null.
 */
public class BrowserEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private int id;

	private String data;

	public BrowserEvent(Browser source, int id, String data)
	{
		super(source);
		this.id = id;
		this.data = data;
	}

	public int getID()
	{
		return id;
	}

	public String getData()
	{
		return data;
	}
}
