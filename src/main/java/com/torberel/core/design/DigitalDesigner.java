/*
 * Abstract base for a design tool: subclasses supply loading and teardown, display control,
 * generation of layouts, designs, orders and uploads, and creation, loading and saving of
 * DigitalLayout and DigitalDesign objects by name. The one concrete method, dropDesigner(boolean),
 * links stopGeneration to the abstract no-argument dropDesigner, so a subclass's teardown is
 * reached through that gate. Generation must be stopped, or termination forced, before teardown
 * runs.
 */
package com.torberel.core.design;

import java.util.Set;

public abstract class DigitalDesigner
{
	Thread mGeneratorThread = null;
	
	
	/******************************************************************/
	/*                                                                */
	/*                     BEHAVIOURAL METHODS                        */
	/*                                                                */
	/******************************************************************/
	
	protected abstract boolean loadDesignTool();
	
	
	/**
	 * Called by dropDesigner(boolean) only after stopGeneration returned true or termination was
	 * forced; its result becomes that method's result.
	 */
	protected abstract boolean dropDesigner();
	
	/******************************************************************/
	/*                                                                */
	/*                   DISPLAY METHODS - OVERRIDE                   */
	/*                                                                */
	/******************************************************************/
	
	
	public abstract void showDesigner();
	
	
	public abstract void hideDesigner();
	
	
	public abstract boolean exitDesigner();
	
	/******************************************************************/
	/*                                                                */
	/*               EXPERTISE METHODS - OVERRIDE                     */
	/*                                                                */
	/******************************************************************/
	
	
	public abstract boolean generateLayout();
			
	
	public abstract boolean generateDesign();
	

	public abstract boolean generateOrders();
			
	
	public abstract boolean generateUpload();
	
	
	/**
	 * Always called first by dropDesigner(boolean), even when terminateIfError is true, because
	 * the || evaluates it before the flag. With false here and terminateIfError false, teardown is
	 * skipped; with false and true, teardown still runs.
	 */
	public abstract boolean stopGeneration();
	
	
	/******************************************************************/
	/*                                                                */
	/*                  CRUD METHODS                                  */
	/*                                                                */
	/******************************************************************/
	
	
	public abstract Set listDesignNames();
	
	
	public abstract Set listLayoutNames();
	
	
	public abstract DigitalLayout makeLayout(String layoutName);
	
	
	public abstract DigitalLayout loadLayout(String layoutName);
	
	
	public abstract DigitalDesign makeDesign(String designName);
	
	
	public abstract DigitalDesign loadDesign(String designName);
	
	
	public abstract boolean saveLayout(DigitalLayout digitalLayout);
	
	public abstract boolean saveDesign(DigitalDesign digitalDesign);
	
	
	/******************************************************************/
	/*                                                                */
	/*                     LIFECYCLE METHODS                          */
	/*                                                                */
	/******************************************************************/	
	
	public boolean dropDesigner(boolean terminateIfError)
	{
		// Teardown runs if stopGeneration succeeds, or anyway when terminateIfError is set;
		// otherwise the designer is left as it is, and false is returned.
		if(stopGeneration() || terminateIfError)
		{
			// The subclass teardown result is passed back, so false here can mean teardown failed
			// rather than that generation could not be stopped.
			return dropDesigner();
		}
		
		
		// GENERATION COULD NOT BE STOPPED
		return false;
	}
	
}
