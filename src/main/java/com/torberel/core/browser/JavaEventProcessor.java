/*
 * Drains browser events from a priority queue and hands each one to a WebBrowser for dispatch, as
 * a Runnable managed process. run() enters the ManageableProcess lifecycle through startProcess
 * and only prints a ProcessException; process() loops until the queue's getNext returns null. When
 * the target is a WinBrowser, each dispatch also reaches its registered listeners. cleanup() drops
 * both references.
 */
package com.torberel.core.browser;

import com.torberel.core.importer.ManageableProcess;
import com.torberel.core.importer.ProcessException;
import com.torberel.core.importer.TerminatedException;
import com.torberel.core.queue.PriorityQueue;

import org.jdesktop.jdic.browser.WebBrowser;
import org.jdesktop.jdic.browser.WebBrowserEvent;

public class JavaEventProcessor extends ManageableProcess implements Runnable
{
	private PriorityQueue eventQueue = null;
	private WebBrowser webBrowser = null;
	
	
	
	public JavaEventProcessor(PriorityQueue queue, WebBrowser browser)
	{
		super();
		
		eventQueue = queue;
		webBrowser = browser;
	}
	
	
	/*================= Runnable() ==================*/
	
	public void run()
	{
		try
		{
			startProcess();
		}		
		catch(ProcessException processException)
		{
			processException.printStackTrace();
		}
	}
	
	
	
	/*================= ManageableProcess() ==================*/	
	
	protected void process() throws TerminatedException
	{
		WebBrowserEvent currentEvent = null;
		
		
		while((currentEvent = (WebBrowserEvent) eventQueue.getNext()) != null)
		{
			// Checked both before and after each dispatch, so a status change can end the loop on
			// either side of an event.
			checkForStatusChange();
			
			
			webBrowser.dispatchWebBrowserEvent(currentEvent);
			
			
			currentEvent = null;
			
			checkForStatusChange();
		}
	}
	
	
	protected void cleanup()
	{
		webBrowser = null;
		eventQueue = null;
	}
}
