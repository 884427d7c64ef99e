package com.torberel.core.browser;

import java.util.EventObject;

/**
 * An event raised by a Browser. The BrowserListener method it is passed to
 * tells its kind; the browser event number and data given to the constructor
 * are not kept, as no listener reads them.
 */
public class BrowserEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public BrowserEvent(Browser source, int id, String data)
	{
		super(source);
	}
}
