/*
 * Base for a project whose settings are read from an XML project file and whose working folders
 * live under a home directory. openProject feeds the file through an inner reader that copies tag
 * values into this object's fields and resolves the catalog; loadProject then prepares three
 * scratch folders and hands off to the subclass's loadSystemProject, while dropProject calls
 * dropSystemProject and deletes those folders again. The home, project and located paths and the
 * remote-host flag are never assigned here, so they take their values from subclasses.
 */
package com.torberel.core.system;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.ui.common.TaskbarListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;

/**
  * Top level project profile information.
  */
public abstract class SystemProject 
{	// Tag Names
    /**
     * Element names matched by ProjectFileReader.handleNodeEnd; each maps to one field below.
     */
    protected static final String XTagProjectName = "project-name";
    protected static final String XTagProjectIden = "project-id";
    protected static final String XTagProjectNumberOfOrders = "number-of-orders";
    protected static final String XTagProjectCurrentOrderNumber = "current-order-number";
    protected static final String XTagCatalogIden = "lab-id";
    protected static final String XTagProjectFileVersion = "project-file-version";
    protected static final String XTagCreatedInCIS="pidcis";

	/**
	 * Folder names created under the project home by loadProject.
	 */
	protected static final String kRemotedPath = "remoted-images";
	protected static final String kRotatedPath = "rotated-images";
	protected static final String kReducedPath = "reduced-images";

	// Member Data
	protected String mProjectName = null;
	protected String mProjectIden = null;
	protected String mNumberOfOrders = null;
	protected String mCurrentOrderNumber = null;
	protected String mProjectFileVersion = null;
	protected String mCreatedInCIS = null;
	protected File	mProjectHome = null;
	protected File	mProjectPath = null;
	protected File	mProjectRoot = null;
	protected File	mProjectFile = null;
	protected File	mLocatedPath = null;

	protected File	mRemotedPath = null;
	protected File	mRotatedPath = null;
	protected File	mReducedPath = null;

	protected boolean mRemoteHost = false;

	// ======================================================================================
	// Metadata Subclasses
	// ======================================================================================
	/**
	  * Reads the project file metadata.
	  */
	class ProjectFileReader extends MetadataReader
	{	// Member Data
		/**
		 * Used only to turn the lab-id tag's text into a catalog object.
		 */
		SystemCatalogManager mCatalogManager;

		ProjectFileReader(SystemCatalogManager catalogManager)
		{	mCatalogManager = catalogManager;
		}

		/**
		 * Called as each element closes, with its text; the matching field on the enclosing
		 * project is set and any unknown tag is ignored. A repeated tag overwrites the earlier
		 * value.
		 */
		public void handleNodeEnd(String xtag, String data)
		{	if (xtag.equals(XTagProjectName))
			{	mProjectName = data;

			} else if (xtag.equals(XTagProjectIden))
			{	mProjectIden = data;

			} else if (xtag.equals(XTagProjectNumberOfOrders ))
			{	mNumberOfOrders = data;

			} else if (xtag.equals(XTagProjectCurrentOrderNumber))
			{	mCurrentOrderNumber = data;
			
			} else if (xtag.equals(XTagCatalogIden))
			{	mSystemCatalog = mCatalogManager.getCatalog(data);
			
			} else if (xtag.equals(XTagProjectFileVersion))
			{	mProjectFileVersion = data;

			} else if (xtag.equals(XTagCreatedInCIS))
			{	mCreatedInCIS = data;
			}

		}

		/**
		 * Start tags carry no data that is kept, so nothing happens here.
		 */
		public void handleNodeTop(String xtag, Attributes attributes)
		{
		}

	}

	/**
	 * Both sets are created in construct and handed out directly by their getters, so callers
	 * change them in place.
	 */
	Set mVisibleOrderLedgerList;
	Set mArchivedOrderLedgerList;
	
	/**
	 * Stays null until openProject reads a lab-id tag, so getCatalogIden and getCatalogName throw
	 * NullPointerException before that.
	 */
	protected SystemCatalog mSystemCatalog;

	public SystemCatalog studioCatalog()
	{	return mSystemCatalog;
	}
	
	
	public String getCatalogIden()
	{	return mSystemCatalog.getCatalogIden();
	}

	public String getCatalogName()
	{	return mSystemCatalog.getCatalogName();
	}

	/**
	  * Get the value of ProjectName
	  */
	public String getProjectName() {	return mProjectName;	}
	/**
	  * Get the value of ProjectIden
	  */
	public String getProjectIden() {	return mProjectIden;	}
	/**
	  * Get the value of NumberOfOrders
	  */
	public String getNumberOfOrders() {	return mNumberOfOrders;	}
	/**
	  * Get the value of CurrentOrderNumber
	  */
	public String getCurrentOrderNumber() {	return mCurrentOrderNumber;	}
	/**
	  * Get the value of ProjectFileVersion
	  */
	public String getProjectFileVersion() {	return mProjectFileVersion;	}

	public String getCreatedInCIS() { return mCreatedInCIS;	}
	
	public File projectPath()
	{	return mProjectPath;
	}

	public File projectHome()
	{	return mProjectHome;
	}

	public File projectRoot()
	{	return mProjectRoot;
	}

	public File locatedPath()
	{	return mLocatedPath;
	}
	
	public File remotedPath()
	{	return mRemotedPath;
	}

	protected File rotatedPath()
	{   return mRotatedPath;
	}

	protected File reducedPath()
	{   return mReducedPath;
	}
	
	
	public boolean hasRemoteHost()
	{	return mRemoteHost;
	}
	
	/**
	 * Without a listener the task always continues; otherwise the listener decides.
	 */
	protected final boolean continueTask(TaskbarListener taskListener)
	{	if (taskListener != null)
		{	if (!taskListener.continueProcessing()) return false;
		}
		return true;
	}
	
	/**
	 * Millisecond clock as text, so two calls within the same millisecond return the same
	 * identifier.
	 */
	protected String generateIden()
	{	return String.valueOf(System.currentTimeMillis());
	}

	/**
	  * Constructor for a System Project object.
	  */
	public SystemProject()
	{	construct();
	}

	/**
	  * Initialize the object.
	  */
	final private void construct()
	{	mVisibleOrderLedgerList = new HashSet();
	    // Runs from the constructor, so both sets exist before any subclass code uses them.
	    mArchivedOrderLedgerList = new HashSet();
	}

	/**
	 * Returns false when the file cannot be opened or read; the exception is printed, not
	 * rethrown.
	 */
	public boolean openProject(File projectFile, SystemCatalogManager catalogManager)
	{	boolean returnCode = false;

		try
		{	InputStream projectDataStream = new FileInputStream(projectFile);
			if (projectDataStream != null)
			{	MetadataReader projectFileReader = new ProjectFileReader(catalogManager);
				// True only when the reader parsed the whole stream; fields set before a failure
				// stay set.
				returnCode = projectFileReader != null && projectFileReader.loadMetadata(projectDataStream);
			}
			projectDataStream.close();

		} catch (FileNotFoundException exception)
		{	exception.printStackTrace();
		} catch (IOException exception)
		{	exception.printStackTrace();
		}

		return returnCode;
	}

	/**
	 * Each step runs only if the previous one succeeded, and the first failure leaves the later
	 * folders unset and skips loadSystemProject.
	 */
	public boolean loadProject()
	{	boolean resultCode = true;
		// With a remote host the home folder must be newly created; mkdir returns false if it
		// already exists, which stops the load.
		if (hasRemoteHost())
		{	resultCode = projectHome().mkdir();
		}

		if (resultCode)
		{	mRemotedPath = new File(new StringBuffer().append(projectHome()).append(File.separator).append(kRemotedPath).toString());
			// Registered for deletion when the JVM exits; a directory is removed then only if it
			// is empty.
			mRemotedPath.deleteOnExit();
			// An existing folder is emptied so no files from an earlier run remain.
			if (mRemotedPath.exists())
			{	resultCode = SystemCatalogManager.wipeSystemPath(mRemotedPath);
			} else
			{	resultCode = mRemotedPath.mkdir();
			}

		}

		if (resultCode)
		{	mRotatedPath = new File(new StringBuffer().append(projectHome()).append(File.separator).append(kRotatedPath).toString());
			mRotatedPath.deleteOnExit();

			if (mRotatedPath.exists())
			{	resultCode = SystemCatalogManager.wipeSystemPath(mRotatedPath);
			} else
			{	resultCode = mRotatedPath.mkdir();
			}

		}

		if (resultCode)
		{	mReducedPath = new File(new StringBuffer().append(projectHome()).append(File.separator).append(kReducedPath).toString());
			mReducedPath.deleteOnExit();

			if (mReducedPath.exists())
			{	resultCode = SystemCatalogManager.wipeSystemPath(mReducedPath);
			} else
			{	resultCode = mReducedPath.mkdir();
			}

		}

		// Subclass loading runs only after all three folders are ready.
		if (resultCode)
		{	resultCode = loadSystemProject();
		}
		return resultCode;
	}
	
	/**
	 * Subclass cleanup runs first; the folder removals below still run even if it fails.
	 */
	public boolean dropProject()
	{	// Perform drop project
		boolean resultCode = dropSystemProject();

		// Make sure we don't delete the root 
		resultCode &= SystemCatalogManager.wipeSystemFile(mReducedPath);
		// The non-short-circuit &= runs every wipe even after one fails, while the result stays
		// false once any step has failed.
		resultCode &= SystemCatalogManager.wipeSystemFile(mRotatedPath);
		resultCode &= SystemCatalogManager.wipeSystemFile(mRemotedPath);
		// Only a remote-host project removes its home folder, matching loadProject, which creates
		// it only in that case.
		if (hasRemoteHost())
		{	resultCode &= SystemCatalogManager.wipeSystemFile(mProjectHome);
		}
		return resultCode;
	}

	/**
	 * Creates the templates folder under the project path on demand; null means it was missing and
	 * could not be created.
	 */
	public File getProjectCanvasPath() {
		File path = new File(projectPath(),"templates");
		if (!path.exists()) {
			if (!path.mkdir()) {
				path = null;
			}
		} 
		return path;
	}

	/**
	 * Same on-demand creation for the layouts folder.
	 */
	public File getProjectLayoutPath() {
		File path = new File(projectPath(),"layouts");
		if (!path.exists()) {
			if (!path.mkdir()) {
				path = null;
			}
		} 
		return path;
	}

	/**
	 * Resolves to the same layouts folder as getProjectLayoutPath.
	 */
	public File getProjectDesignPath() {
		File path = new File(projectPath(),"layouts");
		if (!path.exists()) {
			if (!path.mkdir()) {
				path = null;
			}
		} 
		return path;
	}


	/**
	 * Subclass hooks called by loadProject after the folders exist and by dropProject before they
	 * are wiped.
	 */
	protected abstract boolean loadSystemProject();
	protected abstract boolean dropSystemProject();
	
	/**
	 * Returns the live set, not a copy.
	 */
	public Set getOrderLedgerList() {
		return this.mVisibleOrderLedgerList;
	}
	
	public Set getArchivedOrderLedgerList() {
		return this.mArchivedOrderLedgerList;
	}
	 
}
