/*
 * Catalog manager that builds its parent from lab directories in SystemPreferences, creates a
 * StudioProjectManager for itself and tracks the lab chosen by setCatalog. From that lab's
 * standard print sizes it lazily builds a lookup by size name. It checks service codes against the
 * selected catalog's black-and-white and sepia codes.
 */
package com.torberel.core.studio;

import com.torberel.core.system.SystemCatalog;
import com.torberel.core.system.SystemCatalogManager;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StudioCatalogManager extends SystemCatalogManager
{

	private LabPrintLab currentLabHardCopy = null;
	private Map standardOrderSizes = null;

	public StudioCatalogManager( )
	{

		super( SystemPreferences.getTorbeRelLabDirs(), SystemPreferences.getLabLiteLabsDirectory() );
		mProjectManager = new StudioProjectManager( this );

	}

	public StudioProjectManager getProjectManager( )
	{

		return ( StudioProjectManager ) mProjectManager;

	}

	public void setCatalog( LabPrintLab lab )
	{

		// The catalog is looked up by the lab's ID among those the parent has loaded. The lab
		// object itself is kept for getCurrentCatalog and for the size lookup.
		mPrintCatalog = ( SystemCatalog ) mCatalogList.get( lab.getLabID() );
		currentLabHardCopy = lab;

	}

	public LabPrintLab getCurrentCatalog( )
	{

		return currentLabHardCopy;

	}

	/**
	 * Needs setCatalog to have run first. Each size is stored under its name and under the
	 * reversed name so both orientations match: "4x6" splits at the first x into "4" and "6" and
	 * is also stored as "6x4".
	 */
	public void setupStringOrderSizes( )
	{

		ArrayList list = currentLabHardCopy.getStandardPrintSizesList();
		standardOrderSizes = new HashMap();
		Iterator itr = list.iterator();

		while ( itr.hasNext() )
		{

			ImageSize iSize = ( ImageSize ) itr.next();
			String name = iSize.getZeroPrecisionName();
			standardOrderSizes.put( name, iSize );
			String str = name.substring( name.indexOf( "x" ) + 1 );
			String inverse = new StringBuffer( str ).append( "x" ).append( name.substring( 0, name.indexOf( "x" ) ) ).toString();
			standardOrderSizes.put( inverse, iSize );

		}

	}

	public ImageSize getStandardImageSize( String sizeString )
	{

		// Built on first use only; a later setCatalog does not rebuild it unless
		// setupStringOrderSizes is called again.
		if ( standardOrderSizes == null )
			setupStringOrderSizes();

		if ( standardOrderSizes.containsKey( sizeString ) )
		{

			return ( ImageSize ) standardOrderSizes.get( sizeString );

		}

		return null;

	}

	public boolean isStandardServiceCode( String serviceCode )
	{

		boolean returnValue = false;
		// Returns false when no catalog is selected or the code is null or empty.
		if ( mPrintCatalog != null && serviceCode != null && !"".equals( serviceCode ) )
		{

			String bwCode = mPrintCatalog.getBlackWhitePrintServiceIden();
			String sepCode = mPrintCatalog.getSepiaColorPrintServiceIden();

			if ( serviceCode.equals( bwCode ) || serviceCode.equals( sepCode ) )
			{

				returnValue = true;

			}


		}
		return returnValue;

	}

}
