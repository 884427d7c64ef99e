package com.torberel.core.metadata;

import com.torberel.core.system.SystemCatalogManager;

import java.io.File;

/**
 * Base class for all catalog managers.
 *
 */
public abstract class Catalog
{
	//--------------------------------------------------------------------------------------------------------
	//** PUBLIC METHODS TO LOAD/DROP SYSTEM ARCHIVES
	//--------------------------------------------------------------------------------------------------------

	/**
	 * Create a SystemArchive instance from system archive resource depends on
	 * correct SystemArchive public Constructors.
	 *
	 * @param archivePath
	 *            directory of the archive
	 * @param archiveName
	 *            file name of the archive
	 *
	 * @return SystemArchive, or null if it could not be loaded
	 */
	protected static SystemArchive loadSystemArchive(String archivePath, String archiveName)
	{
		// archiveName is resolved inside archivePath, so "/data" and "main" give /data/main.
		return loadSystemArchive(new File(archivePath, archiveName));
	}

	/**
	 * Returns null when the file does not exist or the SystemArchive constructor throws anything,
	 * so callers must check for null.
	 */
	protected static SystemArchive loadSystemArchive(File archiveFile)
	{
		SystemArchive systemArchive = null;
		//----------------------------------------------------------------------------------------------------
		// From a system archive file, construct SystemArcive instance, depends
		// on a correct SystemArchive public constructor.
		//----------------------------------------------------------------------------------------------------
		try
		{
			if ( archiveFile.exists()) systemArchive = new SystemArchive(archiveFile);
		} catch (Exception exception)
		{
			systemArchive = null;
		}
		return systemArchive;
	}//-- end method --//

	//--------------------------------------------------------------------------------------------------------
	//** CLASS DATA MEMBERS *
	//--------------------------------------------------------------------------------------------------------
	protected SystemArchive mCatalogArchive;

	protected SystemCatalogManager mCatalogManager;

    private File                mArchiveFile;


	//--------------------------------------------------------------------------------------------------------
	//** ASSORTED INSTANCE ATTRIBUTES
	//--------------------------------------------------------------------------------------------------------

	int mTemplateIdx = 0, mServicesIdx = 0, mOptionalIdx = 0;

	//--------------------------------------------------------------------------------------
	//** CONSTRUCTORS
	//--------------------------------------------------------------------------------------
	public Catalog(SystemArchive catalogArchive, SystemCatalogManager catalogManager)
	{
	    // The file is kept so that loadCatalogArchive can reopen the archive after
	    // dropCatalogArchive. A null archive leaves nothing to reopen.
	    mArchiveFile = (catalogArchive) != null ? catalogArchive.getArchiveFile() : null;
		mCatalogArchive = catalogArchive;
		mCatalogManager = catalogManager;
	}

	//--------------------------------------------------------------------------------------
	//** PROTECTED ACCESSORS
	//--------------------------------------------------------------------------------------
	protected SystemArchive catalogArchive()
	{
		return mCatalogArchive;
	}

	protected SystemCatalogManager catalogManager()
	{
		return mCatalogManager;
	}


	//--------------------------------------------------------------------------------------
	//** PUBLIC METHODS
	//--------------------------------------------------------------------------------------
	public boolean loadCatalogArchive()
	{
		//*----------------------------------------------------------------------------------------------
		//* If it has not been opened, opened it. Then verify return code.
		//*----------------------------------------------------------------------------------------------
		if ((mCatalogArchive == null || !mCatalogArchive.isArchiveOpen()) && mArchiveFile != null)
		{
			// Reloads only when no archive is held or the held one is closed, and only if a file
			// is known.
			mCatalogArchive = Catalog.loadSystemArchive(mArchiveFile);
		}
		// The result only says whether an archive object is held, not that it is open.
		return (mCatalogArchive != null) ? true : false;
	}

	/**
	 * Always returns true, since both the normal and the failing close clear the reference. A
	 * later loadCatalogArchive reopens from the saved file.
	 */
	public boolean dropCatalogArchive()
	{
		//*----------------------------------------------------------------------------------------------
		//* If the archive has already been opened, drop it.
		//*----------------------------------------------------------------------------------------------
		if (mCatalogArchive != null)
		{
			try
			{
			    // shut archive down and release any resources
				mCatalogArchive.close();
				// null pointer for garbage collection
				mCatalogArchive = null;
			} catch (Exception exception)
			{
			    // null pointer, since we can't be sure if archive is properly closed
				mCatalogArchive = null;
				System.err.println("SystemCatalogManager: could not shut system archive");
				exception.printStackTrace(System.err);
			}
		}
		return (mCatalogArchive == null ) ? true : false;
	}

}
