/*
 * Project manager whose directories come from SystemPreferences. openProject builds a
 * StudioProject from the path and file, opens it with the catalog manager, adds it to the managed
 * list and returns it.
 */
package com.torberel.core.studio;

import com.torberel.core.system.SystemCatalogManager;
import com.torberel.core.system.SystemProject;
import com.torberel.core.system.SystemProjectManager;
import com.torberel.utils.SystemPreferences;

import java.io.File;

public class StudioProjectManager extends SystemProjectManager
{

	protected StudioProjectManager( SystemCatalogManager catalogManager )
	{

		super( catalogManager, SystemPreferences.getProjectDirectory(), SystemPreferences.getProjectNameFileDirectory() );

	}

	public SystemProject openProject( File projectPath, File projectFile )
	{

		StudioProject studioProject = new StudioProject( projectPath, projectFile );
		if ( studioProject != null )
		{

			studioProject.openProject( projectFile, mCatalogManager );
			addProjectToList( studioProject );

		} else
		{

			studioProject = null;

		}

		return studioProject;

	}

}
