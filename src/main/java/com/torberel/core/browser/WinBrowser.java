/*
 * Adapts the JDIC WebBrowser to the Browser interface, mostly by delegating to the base class.
 * Events reach this class through dispatchWebBrowserEvent, which JavaEventProcessor calls for each
 * queued event; the override lets the base class handle the event first, then forwards it to
 * registered BrowserListeners according to its numeric id. The priority queue passed to the
 * constructor goes to the base class. The listener list is owned here and only grows.
 */
package com.torberel.core.browser;

import com.torberel.core.queue.PriorityQueue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdesktop.jdic.browser.WebBrowser;
import org.jdesktop.jdic.browser.WebBrowserEvent;

public class WinBrowser extends WebBrowser implements Browser
{
	
	public WinBrowser(PriorityQueue javaQueue)
	{
		// The same PriorityQueue type that JavaEventProcessor drains is handed to the JDIC base.
		super(javaQueue);
	}
	
	
	/**
	 * Filled by addWebBrowserListener without duplicates; read on every dispatched event.
	 */
	private List listenerList = new ArrayList();
	
	
	
	/******************************************************************/
	/*                                                                */
	/*                      BROWSER METHODS                           */
	/*                                                                */
	/******************************************************************/
	
	
	public String getHTML() 
	{
		return super.getContent();
	}

	public Component asComponent()
	{
		// The JDIC browser is itself an AWT component, so it is returned without a wrapping panel.
		return this;
	}
	
	
	/******************************************************************/
	/*                                                                */
	/*                  LISTENER METHODS                              */
	/*                                                                */
	/******************************************************************/
	
	
	public void addWebBrowserListener(BrowserListener listener)
	{
		if(!listenerList.contains(listener))listenerList.add(listener);
	}
	
	
	
	/******************************************************************/
	/*                                                                */
	/*                       MUTATOR METHODS                          */
	/*                                                                */
	/******************************************************************/
	
	
	public void setHTML(String html) 
	{
		super.setContent(html);
	}
	
	
	
	/******************************************************************/
	/*                                                                */
	/*                  ACCESSOR METHODS                              */
	/*                                                                */
	/******************************************************************/
	
	
	public String runJavaScript(String javascript) 
	{
		return executeScript(javascript);
	}
	
	
	/******************************************************************/
	/*                                                                */
	/*                    INTERNAL  METHODS                           */
	/*                                                                */
	/******************************************************************/
	
	public void dispatchWebBrowserEvent(WebBrowserEvent e)
	{
		// The base class handles the event before any listener is notified.
		super.dispatchWebBrowserEvent(e);
		
		// Data is always null here, unlike MacBrowser, whose events carry the URL, title or error
		// text.
		BrowserEvent be = new BrowserEvent(this, e.getID(), null);
		
		Iterator itr = listenerList.iterator();
		BrowserListener listener = null;
		
		while(itr.hasNext())
		{
		    listener = (BrowserListener)itr.next();
		    
		    
		    // Ids without a case, such as 3042, reach no listener. For example, an event with id
		    // 3007 calls documentCompleted on each listener in registration order.
		    switch(e.getID())
		    {
			    case 3004:
			        listener.downloadCompleted(be);
			        break;
			        
			    case 3006:
			        listener.downloadError(be);
			        break;
			        
			    case 3005:
			     	listener.downloadProgress(be);
			     	break;
		     	
			    case 3003:
			        listener.downloadStarted(be);
			        break;
			        
			    case 3007:
			     	listener.documentCompleted(be);   
			     	break;
			        
			    case 3023:
			        listener.titleChange(be);
			        break;
			        
			    case 3024:
			     	listener.statusTextChange(be);      
		    }
		}
	}
}
