/*
 * Adapts a WebKitJava view to the Browser interface and turns its loading callbacks into
 * BrowserListener calls. Each overridden hook (start, finish, title, error) lets the base class
 * run first, then fires an event whose numeric id fireWebBrowserEvent maps to one listener method.
 * URL loading is deferred: setURL only records requestedURL until the panel built by asComponent
 * paints for the first time, when the stored URL goes to the base class and isFirstPaint is
 * cleared. Those two fields are shared by setURL and the paint hook, so the panel must be painted
 * before a URL given to setURL loads.
 */
package com.torberel.core.browser;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Graphics;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.dm.webkit.WebKitJava;

public class MacBrowser extends WebKitJava implements Browser
{
	/**
	 * Registration order is the order in which listeners are called; addWebBrowserListener keeps
	 * out duplicates.
	 */
	protected List listenerList = new ArrayList();
	
	/**
	 * Set only by startURLLoading; null when the loading url is null or malformed. getURL returns
	 * this, not requestedURL.
	 */
	private URL currentURL = null;
	
	/**
	 *		URL requested before the browser was first painted; loaded on the first paint
	 */
	URL requestedURL = null;
	/** 
	 *		True until the browser panel has been painted once
	 */
	boolean isFirstPaint = true;
	
	
	
	/******************************************************************/
	/*                                                                */
	/*                      BROWSER METHODS                           */
	/*                                                                */
	/******************************************************************/
	
	
	public void finishURLLoading()
	{
		super.finishURLLoading();
		
		// Sends an empty string when no URL was parsed, so listeners get non-null data here.
		fireWebBrowserEvent(this, 3004, (currentURL ==null ? "" : currentURL.toExternalForm()));
	}


	public void startURLLoading(String url) 
	{
		try
		{
			// Parsed before the base class starts loading, so a listener reacting to the 3003
			// event already sees the new URL through getURL.
			currentURL = (url == null ? null : new URL(url));
		}
		catch(MalformedURLException ex)
		{
			ex.printStackTrace();
			currentURL = null;
		}
		
		super.startURLLoading(url);
		
		// SEND A "Download Started" EVENT
		fireWebBrowserEvent(this, 3003, url);
	}
	
	
	public void setURLTitle(String title) 
	{
		super.setURLTitle(title);
		
		fireWebBrowserEvent(this, 3023, title);
	}
	
	public void errorOccurred(String errorDesc, String urlString)
	{
		super.errorOccurred(errorDesc, urlString);
		
		fireWebBrowserEvent(this, 3006, errorDesc);
	}
	
	
	/******************************************************************/
	/*                                                                */
	/*                  LISTENER METHODS                              */
	/*                                                                */
	/******************************************************************/
	
	
	public void addWebBrowserListener(BrowserListener listener)
	{
		// contains uses equals, so adding the same listener twice leaves one entry and it is
		// called once per event.
		if(!listenerList.contains(listener))listenerList.add(listener);
	}
	
	
	
	/******************************************************************/
	/*                                                                */
	/*                       MUTATOR METHODS                          */
	/*                                                                */
	/******************************************************************/
	
	
	public void setURL(URL url)
	{
		// STORE URL FOR LATER IN CASE THE BROWSER HAS NOT BEEN PAINTED YET
		requestedURL = url;
		
		// HAS PAINTED AT LEAST ONCE - TELL WEB-BROWSER
		if(!isFirstPaint) super.setURL(url);
	}
	
	
	/******************************************************************/
	/*                                                                */
	/*                  ACCESSOR METHODS                              */
	/*                                                                */
	/******************************************************************/
	
	
	public URL getURL()
	{
		// For example, after startURLLoading("not a url") this returns null, even if setURL was
		// given a valid URL.
		return currentURL;
	}
	
	
	
	/******************************************************************/
	/*                                                                */
	/*                 IMPLEMENTATION  METHODS                        */
	/*                                                                */
	/******************************************************************/
	
	
	public Component asComponent()
	{
		// A single TableLayout cell that fills the panel, so the WebKit view takes all of its
		// space.
		final JPanel pnl = new JPanel(new TableLayout(new double[][]{{-1},{-1}}))
		{
			public void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				
				// Calls MacBrowser.super.setURL directly: this class's setURL would only store the
				// URL again, because isFirstPaint is still true at this point.
				if(isFirstPaint)
				{
					// IF A URL WAS REQUESTED BEFORE THE FIRST PAINT TELL BROWSER TO LOAD IT NOW
					if(requestedURL != null) MacBrowser.super.setURL(requestedURL);
					
					// Cleared after the load request, so every later setURL call goes straight to
					// the base class.
					isFirstPaint = false;
				}
			}
		};
		pnl.add(super.asComponent(),"0,0");
		
		return pnl;
	}
	
	
	/******************************************************************/
	/*                                                                */
	/*                    INTERNAL  METHODS                           */
	/*                                                                */
	/******************************************************************/
	
	
	protected void fireWebBrowserEvent(Browser source, int id, String data)
	{
		// One event object is built and shared by every listener for this firing.
		BrowserEvent e = new BrowserEvent(source, id, data);
		
		Iterator itr = listenerList.iterator();
		BrowserListener listener = null;
		
		while(itr.hasNext())
		{
		    listener = (BrowserListener)itr.next();
		    
		    
		    // Ids without a case reach no listener. For example, startURLLoading fires 3003, which
		    // calls downloadStarted on each listener; 3023 from setURLTitle calls titleChange.
		    switch(id)
		    {
			    case 3004:
			        listener.downloadCompleted(e);
			        break;
			        
			    case 3006:
			        listener.downloadError(e);
			        break;
			        
			    case 3005:
			     	listener.downloadProgress(e);
			     	break;
		     	
			    case 3003:
			        listener.downloadStarted(e);
			        break;
			        
			    case 3007:
			     	listener.documentCompleted(e);   
			     	break;
			        
			    case 3023:
			        listener.titleChange(e);
			        break;
			        
			    case 3024:
			     	listener.statusTextChange(e); 
			     	break;
			     	
			    case 3042:
			        listener.initializationCompleted(e);
			        break;
		    }
		}
	}
	
	
	/**
	 *		Method used to test web-kit implementation
	 */
	public static void main(String argv[]) 
    {
		JFrame frame = new JFrame("Window Test");
        // setURL runs before the frame is shown, so the URL waits in requestedURL until the
        // panel's first paint.
        WebKitJava webView = new MacBrowser();
        
        try
        {
        	webView.setURL(new URL("http://www.google.com"));
        }
        catch(MalformedURLException exception)
        {
        	exception.printStackTrace();
        }
        frame.getContentPane().add(new JScrollPane(webView.asComponent()));
        frame.setSize(800, 600);
        frame.setVisible(true);
	}
}
