package com.torberel.core.design;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.MetadataWriter;

import java.io.File;
import java.io.IOException;

import org.xml.sax.Attributes;

/**
 * Base for a named design and its design, layout and canvas files. Subclasses open, save and load
 * it, and set the valid flag.
 */
public abstract class DigitalDesign
{
	// STATE VARIABLE
	private boolean mDesignValid = false;
	
	// DESCRIPTIVE VARIABLES
	private String mDesignName = null, mDesignIden = null;
	
	
	// PATH VARIABLES
	private File mDesignPath = null, mLayoutPath = null, mCanvasPath = null;
	
	
	
	public DigitalDesign()
	{
		// With no name given, the name is an empty string rather than null.
		construct("");
	}
	
	public DigitalDesign(String designName)
	{
		construct(designName);
	}
	
	
	
	
	private void construct(String designName)
	{
		mDesignName = designName;
		
		// The identifier is the creation time in milliseconds, advanced by one when needed so
		// that no two designs share it.
		mDesignIden = String.valueOf(nextDesignIden());
	}
	
	private static long sLastDesignIden = 0;
	
	private static synchronized long nextDesignIden()
	{
		long iden = System.currentTimeMillis();
		if(iden <= sLastDesignIden) iden = sLastDesignIden + 1;
		sLastDesignIden = iden;
		return iden;
	}
	
	
	/******************************************************************/
	/*                                                                */
	/*                   ACCESSOR METHODS	                          */
	/*                                                                */
	/******************************************************************/
	
	
	public String getDesignIden()
	{
		return mDesignIden;
	}
	
	
	public void setDesignIden(String designIden)
	{
		mDesignIden = designIden;
	}
	
	
	/**
	 * 	@return File - the design path
	 */
	public File getDesignPath()
	{
		return mDesignPath;
	}
	
	/**
	 * Null is rejected here, but the field starts null, so the getter returns null until this is
	 * called.
	 */
	public void setDesignPath(File designPath) throws NullPointerException
	{
		if(designPath == null) throw new NullPointerException("design-path is null");
		
		
		mDesignPath = designPath;
	}

	
	/**
	 * 	@return File - the layout path
	 */
	public File getLayoutPath()
	{
		return mLayoutPath;
	}
	
	/**
	 * Same rule as setDesignPath: null is rejected, but the getter returns null until this is
	 * called.
	 */
	public void setLayoutPath(File layoutPath) throws NullPointerException
	{
		if(layoutPath == null) throw new NullPointerException("layout-path is null");
				
		
		mLayoutPath = layoutPath;
	}

	
	/**
	 * 	@return File - the canvas path
	 */
	public File getCanvasPath()
	{
		return mCanvasPath;
	}
	
	/**
	 * Same rule as setDesignPath: null is rejected, but the getter returns null until this is
	 * called.
	 */
	public void setCanvasPath(File canvasPath) throws NullPointerException
	{
		if(canvasPath == null) throw new NullPointerException("canvas-path is null");
				
		
		mCanvasPath = canvasPath;
	}
	
	/**
	 * 	<!-- getDesignName -->
	 * 	<p>
	 * 	@return String - the name of the design as presented to the user.
	 */
	public String getDesignName()
	{
		return mDesignName;
	}
	
	/**
	 * Accepts null; toString then returns null and equals is always false.
	 */
	public void setDesignName(String designName)
	{
		mDesignName = designName;
	}
	
	
	/******************************************************************/
	/*                                                                */
	/*			FRAMEWORK - ABSOLUTELY NECESSARY	                  */
	/*                                                                */
	/******************************************************************/
	
	
	public abstract boolean openDesign(File digitalDesignFile);
	public abstract boolean openDesign(String digitaliden, Attributes digitalTags, MetadataReader metadataFeed);
	public abstract boolean saveDesign(File digitalDesignFile);
	
	public abstract boolean loadDesign();
	public abstract boolean dropDesign();
	
	public abstract void saveMetadata(MetadataWriter metadataWriter) throws IOException;
	
	
	/******************************************************************/
	/*                                                                */
	/*                       ACCESSOR METHODS                         */
	/*                                                                */
	/******************************************************************/
	
	
	/**
	 * 	<!-- isDesignValid -->
	 * 	<p>
	 * 	This method returns the boolean state of the design as last set by
	 * 	<code>setDesignValid</code>.
	 * 
	 * 	@return boolean - true, if the design is good to go, false otherwise.
	 */
	public final boolean isDesignValid()
	{
		return mDesignValid;
	}
	
	/**
	 * Returns its argument, so a subclass can set the flag and return it in one statement.
	 */
	protected final boolean setDesignValid(boolean designValid)
	{
		mDesignValid = designValid;
		
		return designValid;
	}
	
	
	/******************************************************************/
	/*                                                                */
	/*             TYPICAL OBJECT MEMBER METHODS                      */
	/*                                                                */
	/******************************************************************/
	
	/**
	 *		Returns the design name
	 */
	public String toString()
	{
		return mDesignName;
	}
	
	/**
	 *		Returns true if the string form of obj equals the design name, else false
	 */
	public boolean equals(Object obj)
	{
		// Matches any object whose toString equals the name, a plain String included. With a null
		// name it is never true.
		return obj != null && obj.toString().equals(mDesignName);
	}
	
	/**
	 *		Returns a hash of the design name, consistent with equals
	 */
	public int hashCode()
	{
		return mDesignName == null ? 0 : mDesignName.hashCode();
	}
}
