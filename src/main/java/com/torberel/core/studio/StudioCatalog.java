/*
 * SystemCatalog built from a catalog manager; its private construct step runs after the parent
 * constructor and has an empty body.
 */
package com.torberel.core.studio;

import com.torberel.core.system.SystemCatalog;
import com.torberel.core.system.SystemCatalogManager;
import com.torberel.core.system.SystemProjectManager;

public final class StudioCatalog extends SystemCatalog
{

	public StudioCatalog( SystemCatalogManager catalogManager, SystemProjectManager projectManager )
	{

		super( catalogManager );
		construct();

	}

	private final void construct( )
	{

	}

}
