/*
 * Keeps a registry of print catalogs keyed by catalog id, and builds it during construction. The
 * premiere catalog from the zip archive is loaded first, then every .lab file in the standard home
 * directory. Because a standard catalog is skipped when its id is already present, the premiere
 * catalog wins an id clash, and among standard files the first one listed wins. Static helpers
 * locate a program home directory and delete directory trees depth first.
 */
package com.torberel.core.system;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SystemCatalogManager
{
	protected SystemCatalog		mPrintCatalog = null;
	protected Map				mCatalogList;
	private File				mStandardCatalogHome;
	private File				mStandardCatalogRoot;
	protected SystemProjectManager	mProjectManager;
	
	public SystemCatalogManager(File catalogRoot, File catalogHome)
	{
		construct(catalogRoot, catalogHome);
	}
	
	private final void construct(File catalogRoot, File catalogHome)
	{
		mStandardCatalogRoot = catalogRoot;
		mStandardCatalogHome = catalogHome;
		
		// The home directory is created first so the listFiles call during loadCatalogList has a
		// directory to scan.
		if (!mStandardCatalogHome.exists())
			mStandardCatalogHome.mkdirs();
		
		loadCatalogList();
	}
	
	public static File getProgramHome()
	{
		File	programHome = null;
		
		if (programHome == null)
		{
			// Tries two system properties in turn, then falls back to the parent of a relative
			// file's absolute path, which is the working directory.
			String	loc = System.getProperty("lax.dir"); 
			if (loc != null)
				programHome = new File(loc);
		}
		if (programHome == null)
		{
			String	loc = System.getProperty("deployment.user.cachedir");
			if (loc != null)
				programHome = new File(loc);
		}
		if (programHome == null)
		{
			programHome = new File(new File("temp.zip").getAbsolutePath()).getParentFile();
		}
		
		return(programHome);
	}
	
	public SystemCatalog catalog()
	{
		return(mPrintCatalog);
	}
	
	public SystemCatalog getCatalog(String iden)
	{
		// Returns null for an unknown id; the HashMap also accepts a null key, so catalogs loaded
		// without an id share that key.
		return((SystemCatalog) mCatalogList.get(iden));
	}
	
	protected boolean loadCatalogList()
	{
		boolean	returnCode = false;
		mCatalogList = new HashMap();
		
		if (mCatalogList != null)
		{
			File[] fileSet;
			
			// The premiere catalog's archive is dropped once it has been read, before any standard
			// catalog is scanned.
			if (this.loadPremiereCatalog())
				mPrintCatalog.dropCatalogArchive();
			
			fileSet = mStandardCatalogHome.listFiles();
			for (int fileIdx = 0; fileIdx < fileSet.length; fileIdx++)
			{
				// Matches the suffix case-sensitively, so a file named X.LAB is skipped.
				if (fileSet[fileIdx].getName().endsWith(".lab"))
					this.loadStandardCatalog(fileSet[fileIdx].getName());
			}
			returnCode = true;
		}
		return(returnCode);
	}
	
	public boolean loadPremiereCatalog()
	{
		// Replaces mPrintCatalog on each call. The premiere entry overwrites any map entry with
		// the same id, and a failed reload leaves a stale entry in the map.
		mPrintCatalog = SystemCatalog.loadPremiereCatalog(this);
		if (mPrintCatalog != null)
			mCatalogList.put(mPrintCatalog.getCatalogIden(), mPrintCatalog);
		if (mPrintCatalog != null)
			return(true);
		else
			return(false);
	}
	
	public boolean loadStandardCatalog(String catalogName)
	{
		SystemCatalog standardCatalog;
		
		// Returns true even when the file failed to parse or its id was already registered,
		// because SystemCatalog.loadStandardCatalog returns a catalog object either way.
		standardCatalog = SystemCatalog.loadStandardCatalog(this, catalogName);
		if (standardCatalog != null && !mCatalogList.containsKey(standardCatalog.getCatalogIden()))
			mCatalogList.put(standardCatalog.getCatalogIden(), standardCatalog);
			
		if (standardCatalog != null)
			return(true);
		else
			return(false);
	}
	
	/**
	 * Empties the directory but keeps the directory itself. The result is the AND of every delete,
	 * and it is true when the path does not exist.
	 */
	public static boolean wipeSystemPath(File path)
	{
		boolean	resultCode = true;
		
		if (path.exists())
		{
			File[] files = path.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory())
						resultCode &= wipeSystemFile(files[i]);
					else
						resultCode &= files[i].delete();
				}
			}
		}
		
		return(resultCode);
	}
		
	/**
	 * Deletes the whole tree, children first so each directory is empty before its own delete. One
	 * failed delete makes the result false without stopping the rest.
	 */
	public static boolean wipeSystemFile(File path)
	{
		boolean resultCode = true;
		
		if (path != null && path.exists())
		{
			File[] files = path.listFiles();
			if (path.listFiles() != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory())
						resultCode &= wipeSystemFile(files[i]);
					else
						resultCode &= files[i].delete();
				}
			}
			resultCode &= path.delete();
		}
		
		return(resultCode);
	}
	
	public boolean hasPremiereCatalog()
	{
		if (mPrintCatalog != null)
			return (true);
		else
			return (false);
	}
	
	public boolean hasBasicProofCatalog()
	{
		if (this.hasPremiereCatalog() && mPrintCatalog.hasBasicProofCatalog())
			return (true);
		else
			return (false);
	}
	
	public boolean hasFolioProofCatalog()
	{
		if (this.hasPremiereCatalog() && mPrintCatalog.hasFolioProofCatalog())
			return (true);
		else
			return (false);
	}
	
	public File getStandardCatalogRoot()
	{
		return(mStandardCatalogRoot);
	}
	
	public File getStandardCatalogHome()
	{
		return(mStandardCatalogHome);
	}
}
