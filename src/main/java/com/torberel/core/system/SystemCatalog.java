/*
 * Loads a print lab specification in one of two ways. The premiere path opens a zip archive and
 * reads lab.xml plus optional folio and basic proof catalogs. The standard path reads a single
 * catalog file from the manager's standard home. Both paths feed the XML through the inner reader,
 * which writes settings into this object through its setters. Each path then sets the catalog home
 * to the manager's standard root joined with the catalog id, and records which path succeeded in
 * mPrintCatalogType.
 */
package com.torberel.core.system;

import com.torberel.core.design.proof.BasicProofCatalog;
import com.torberel.core.metadata.Catalog;
import com.torberel.core.metadata.FolioProofCatalog;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.SystemArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import org.xml.sax.Attributes;

/**
 * This class represents a print laboratory specification and the catalogs it contains.
 */
public class SystemCatalog extends Catalog
{
	/**
	 * Resolved against the process working directory, not against the catalog home.
	 */
	private static String		kCatalogDesignPath = "designs";
	private static final String	PremiereArchivePath = "./";
	private static final String	PremiereArchiveName = "lab.zip";
	private static final String	PrintCatalogName = "lab.xml";
	private static final String	BasicProofCatalogName = "proof_info.xml";
	private static final String	FolioProofCatalogName = "folio_catalog.xml";
	
	/**
	 * Type codes for mPrintCatalogType; while the field keeps its default of 0, both
	 * isStandardPrintCatalog and isPrimierePrintCatalog return false.
	 */
	private static final long	StandardPrintCatalogType = 1;
	private static final long	PrimierePrintCatalogType = 2;
	
	private SystemCatalogManager	mSystemCatalogManager;
	private FolioProofCatalog		mFolioProofCatalog;
	private BasicProofCatalog		mBasicProofCatalog;
	/**
	 * These flags are set to true only after the matching proof catalog has loaded successfully.
	 */
	private boolean					mHasFolioProofCatalog;
	private boolean					mHasBasicProofCatalog;
	private long					mPrintCatalogType;
	private File					mCatalogHome;
	private String					mCatalogName;
	private String					mCatalogIden;
	private boolean					mIsAccountIdenRequired;
	private boolean					mIsAccountPasswordRequired;
	private boolean					mIsLabAuthorizedLoginRequired;
	private boolean					mIsOrderNumberRequired;

	private boolean					mHasShipToInfoSupport;
	
	private boolean					mHasPrintServicesSupport;
	private String					mBlackWhitePrintServiceIden;
	private String					mSepiaColorPrintServiceIden;
	
	protected LedgerOrderList	mOrderLedger;
	
	/**
	 * A non-static inner class, so the setters it calls update the enclosing catalog. It handles
	 * each element when the element ends, using the element's text as the value. Tags it does not
	 * recognise are ignored.
	 */
	class SystemCatalogReader extends MetadataReader
	{
		final static String	XTagPrintCatalogName = "lab-name";
		final static String	XTagPrintCatalogIden = "lab-id";
		final static String	XTagOrderDropShipSupport = "drop-ship";
		final static String	XTagPrintServicesSupport = "allow-print-level-services";
		final static String	XTagAccountIdenRequired = "require-account-number";
		final static String	XTagAccountPasswordRequired = "require-account-password";
		final static String	XTagOrderNumberRequired = "show-order-id-field";
		final static String	XTagRequireUploadLogin = "require-lab-authorized-account-login";
		final static String	XTagBlackWhiteServiceIden = "bw-id";
		final static String	XTagSepiaColorServiceIden = "sepia-id";

		/* (non-Javadoc)
		 * @see com.torberel.core.metadata.MetadataReader#handleNodeTop(java.lang.String, Attributes)
		 */
		public void handleNodeTop(String xtag, Attributes attributes)
		{
		}

		/* (non-Javadoc)
		 * @see com.torberel.core.metadata.MetadataReader#handleNodeEnd(java.lang.String, java.lang.String)
		 */
		public void handleNodeEnd(String xtag, String data)
		{
			if (XTagPrintCatalogName.equals(xtag))
			{
				setCatalogName(data);
			}
			else if (XTagPrintCatalogIden.equals(xtag))
			{
				setCatalogIden(data);
			}
			else if (XTagAccountIdenRequired.equals(xtag))
			{
				// Only the exact text "true" sets the flag; "TRUE", "yes", empty text or null all
				// give false.
				setAccountIdenRequired("true".equals(data));
			}
			else if (XTagAccountPasswordRequired.equals(xtag))
			{
				setAccountPasswordRequired("true".equals(data));
			}
			else if (XTagRequireUploadLogin.equals(xtag))
			{
				// Also overwrites the account id and password flags. Because elements are applied
				// in document order, a require-account-number element placed after this one wins
				// for that flag.
				setLabAuthorizedLoginRequired("true".equals(data));
				setAccountIdenRequired("true".equals(data));
				setAccountPasswordRequired("true".equals(data));
			}
			else if (XTagOrderNumberRequired.equals(xtag))
			{
				setOrderNumberRequired("true".equals(data));
			}
			else if (XTagOrderDropShipSupport.equals(xtag))
			{
				setHasShipToInfoSupport("true".equals(data));
			}
			else if (XTagPrintServicesSupport.equals(xtag))
			{
				setHasPrintServicesSupport("true".equals(data));
			}
			else if (XTagBlackWhiteServiceIden.equals(xtag))
			{
				setBlackWhitePrintServiceIden(data);
			}
			else if (XTagSepiaColorServiceIden.equals(xtag))
			{
				setSepiaColorPrintServiceIden(data);
			}
		}
	}

	/**
	 * @param catalogManager manager that owns this catalog
	 */
	protected SystemCatalog(SystemCatalogManager catalogManager)
	{
		super(null, catalogManager);
		
		construct(catalogManager);
	}
	
	private final void construct(SystemCatalogManager catalogManager)
	{	
		mSystemCatalogManager = catalogManager;
		mBasicProofCatalog = null;
		mFolioProofCatalog = null;
		mHasFolioProofCatalog = false;
		mHasBasicProofCatalog = false;
	}
	
	public SystemCatalogManager getCatalogManager()
	{
		return(mSystemCatalogManager);
	}
	
	/**
	 * Returns null when the archive cannot be opened, so callers must check the result before
	 * using it.
	 */
	public static final SystemCatalog loadPremiereCatalog(SystemCatalogManager catalogManager)
	{
		SystemCatalog premiereCatalog = new SystemCatalog(catalogManager);
		
		if (premiereCatalog != null)
		{
			if (!premiereCatalog.constructPremiereCatalog(SystemCatalog.PremiereArchiveName))
				premiereCatalog = null;
		}
		
		return(premiereCatalog);
	}
	
	/**
	 * Returns the catalog even when constructStandardCatalog fails. In that case
	 * isStandardPrintCatalog stays false, and any fields read before the failure remain set.
	 */
	public static final SystemCatalog loadStandardCatalog(SystemCatalogManager catalogManager, String catalogName)
	{
		SystemCatalog standardCatalog = new SystemCatalog(catalogManager);
		
		if (standardCatalog != null)	
			standardCatalog.constructStandardCatalog(catalogName);
		return(standardCatalog);
	}
	
	public File getCatalogDesignPath()
	{
		// The directory is created only if it is missing, and mkdir creates only the last path
		// level; its result is not checked.
		File catalogDesignPath = new File(kCatalogDesignPath);
		
		if (!catalogDesignPath.exists())
			catalogDesignPath.mkdir();
		
		return(catalogDesignPath);
	}
	
	public File[] getCatalogDesigns()
	{
		// listFiles returns null when the path is not a directory or cannot be read.
		return(getCatalogDesignPath().listFiles());
	}
	
	protected static SystemArchive openPremiereArchive(String premiereName)
	{
		// A null name falls back to lab.zip in the current directory.
		return(loadSystemArchive(SystemCatalog.PremiereArchivePath, premiereName == null ? SystemCatalog.PremiereArchiveName : premiereName));
	}
	
	/**
	 * Opens the premiere archive and reads the print catalog, folio proof catalog
	 * and basic proof catalog contained therein.
	 */
	private boolean constructPremiereCatalog(String catalogName)
	{
		try
		{
			mCatalogArchive = openPremiereArchive(catalogName);
			if (mCatalogArchive != null)
			{
				ZipEntry printCatalogZit = null;
				InputStream catalogStream = null;
				SystemCatalogReader catalogReader = null;
				
				printCatalogZit = catalogArchive().getEntry(SystemCatalog.PrintCatalogName); 
				if (printCatalogZit != null)
				{
					catalogStream = catalogArchive().getInputStream(printCatalogZit);
					if (catalogStream != null)
					{
						catalogReader = new SystemCatalogReader();
						if (catalogReader != null)
							catalogReader.loadMetadata(catalogStream);
					}
					printCatalogZit = null;
					catalogStream = null;
				}
				
				printCatalogZit = catalogArchive().getEntry(SystemCatalog.FolioProofCatalogName);
				if (printCatalogZit != null)
				{
					catalogStream = catalogArchive().getInputStream(printCatalogZit);
					if (catalogStream != null)
					{
						mFolioProofCatalog = new FolioProofCatalog(catalogManager(), catalogArchive());
						// The flag is true only when loadCatalog accepts the stream; otherwise the
						// half-built catalog is discarded.
						mHasFolioProofCatalog = (mFolioProofCatalog != null && mFolioProofCatalog.loadCatalog(catalogStream));
						if (!mHasFolioProofCatalog)
							mFolioProofCatalog = null;
					}
					printCatalogZit = null;
					catalogStream = null;
				}
				
				printCatalogZit = catalogArchive().getEntry(SystemCatalog.BasicProofCatalogName);
				if (printCatalogZit != null)
				{
					// The proof_info.xml entry serves only as a presence check; this catalog is
					// built without its stream, and success means getDocument returned a document.
					mBasicProofCatalog = new BasicProofCatalog();
					mHasBasicProofCatalog = (mBasicProofCatalog != null && mBasicProofCatalog.getDocument() != null);
					if (!mHasBasicProofCatalog)
						mBasicProofCatalog = null;
					printCatalogZit = null;
				}

				// Uses an empty child name when lab.xml supplied no id, so the catalog home then
				// falls back to the standard root itself.
				this.setCatalogHome(new File(mCatalogManager.getStandardCatalogRoot(), this.getCatalogIden() == null ? "" : this.getCatalogIden()));
			}
			// Reached whenever no exception was thrown, even if the archive failed to open; the
			// return value below still reports that failure.
			mPrintCatalogType = SystemCatalog.PrimierePrintCatalogType;
		}
		catch (Exception exception)
		{
			// An exception clears both proof catalogs but leaves the archive, so the method can
			// still return true.
			exception.printStackTrace(System.err);
			
			mBasicProofCatalog = null;
			mFolioProofCatalog = null;
		}
		
		// Success depends only on whether the archive opened, not on whether any entry inside it
		// parsed.
		if (mCatalogArchive != null)
			return (true);
		else
			return (false);
	}
	
	private boolean constructStandardCatalog(String catalogName)
	{
		boolean returnCode = false;
		try
		{
			// The file name is resolved inside the manager's standard home; a missing file returns
			// false without logging anything.
			File catalogFile = new File(mCatalogManager.getStandardCatalogHome(), catalogName);
        	if (catalogFile != null && catalogFile.exists())
        	{
        		InputStream catalogStream = new FileInputStream(catalogFile);
        		if (catalogStream != null)
        		{
				SystemCatalogReader catalogReader = new SystemCatalogReader();
        			if (catalogReader != null)
	        		{
        				if (catalogReader.loadMetadata(catalogStream))
        				{
        					this.setCatalogHome(new File(mCatalogManager.getStandardCatalogRoot(), this.getCatalogIden() == null ? "" : this.getCatalogIden()));
        					returnCode = true;
    					}
        				else
        				{
        					System.err.println("Error: Parsing exception with catalog " + catalogName);
        				}
	        		}
        		}
        		// The type is recorded only after a successful parse, so a failed load reports
        		// neither type.
        		if (returnCode)
        			mPrintCatalogType = SystemCatalog.StandardPrintCatalogType;
        	}
		}
		catch (FileNotFoundException exception)
		{
			exception.printStackTrace();
		}
		return(returnCode);
	}
	
	public LedgerOrderList getOrderLedger()
	{
		return(this.mOrderLedger);
	}
	
	public void setOrderLedger(LedgerOrderList oLedger)
	{
		mOrderLedger = null;
		mOrderLedger = oLedger;
	}
	
	public final boolean isStandardPrintCatalog()
	{
		if (mPrintCatalogType == SystemCatalog.StandardPrintCatalogType)
			return (true);
		else
			return (false);
	}
	
	public final boolean isPrimierePrintCatalog()
	{
		if (mPrintCatalogType == SystemCatalog.PrimierePrintCatalogType)
			return (true);
		else
			return (false);
	}
	
	public String getCatalogName()
	{
		return this.mCatalogName;
	}
	
	public void setCatalogName(String catalogName)
	{
		this.mCatalogName = catalogName;
	}
	
	public String getCatalogIden()
	{
		return this.mCatalogIden;
	}
	
	public void setCatalogIden(String catalogIden)
	{
		this.mCatalogIden = catalogIden;
	}
	
	public final File getCatalogHome()
	{
		return(mCatalogHome);
	}
	
	public final void setCatalogHome(File catalogHome)
	{
		mCatalogHome = catalogHome;
	}
	
	public boolean isAccountIdenRequired()
	{
		return(this.mIsAccountIdenRequired);
	}
	
	public void setAccountIdenRequired(boolean isAccountIdenRequired)
	{
		this.mIsAccountIdenRequired = isAccountIdenRequired;
	}
	
	public boolean isAccountPasswordRequired()
	{
		return(this.mIsAccountPasswordRequired);
	}
	
	public void setAccountPasswordRequired(boolean isAccountPasswordRequired)
	{
		this.mIsAccountPasswordRequired = isAccountPasswordRequired;
	}
	
	public boolean isLabAuthorizedLoginRequired()
	{
		return(this.mIsLabAuthorizedLoginRequired);
	}
	
	public void setLabAuthorizedLoginRequired(boolean isLabAuthorizedLoginRequired)
	{
		this.mIsLabAuthorizedLoginRequired = isLabAuthorizedLoginRequired;
	}
	
	public boolean isOrderNumberRequired()
	{
		return(this.mIsOrderNumberRequired);
	}
	
	public void setOrderNumberRequired(boolean isOrderNumberRequired)
	{
		this.mIsOrderNumberRequired = isOrderNumberRequired;
	}
	
	public boolean hasOrderShipToInfoSupport()
	{
		return(this.mHasShipToInfoSupport);
	}
	
	public void setHasShipToInfoSupport(boolean hasShipToInfoSupport)
	{
		this.mHasShipToInfoSupport = hasShipToInfoSupport;
	}
	
	public boolean hasPrintServicesSupport()
	{
		return(mHasPrintServicesSupport);
	}
	
	public final void setHasPrintServicesSupport(boolean hasPrintServicesSupport)
	{
		mHasPrintServicesSupport = hasPrintServicesSupport;
	}
	
	public final String getBlackWhitePrintServiceIden()
	{
		return(mBlackWhitePrintServiceIden);
	}
	
	public final void setBlackWhitePrintServiceIden(String blackWhitePrintServiceIden)
	{
		mBlackWhitePrintServiceIden = blackWhitePrintServiceIden;
	}
	
	public final String getSepiaColorPrintServiceIden()
	{
		return(mSepiaColorPrintServiceIden);
	}
	
	public final void setSepiaColorPrintServiceIden(String sepiaColorPrintServiceIden)
	{
		mSepiaColorPrintServiceIden = sepiaColorPrintServiceIden;
	}
	
	public final boolean hasFolioProofCatalog()
	{
		return(mHasFolioProofCatalog);
	}
	
	public final boolean hasBasicProofCatalog()
	{
		return(mHasBasicProofCatalog);
	}
	
	public final FolioProofCatalog getFolioProofCatalog()
	{
		return(mFolioProofCatalog);
	}
	
	public final BasicProofCatalog getBasicProofCatalog()
	{
		return(mBasicProofCatalog);
	}
	
	public final boolean isMillerCatalog()
	{
		// True only when the catalog id is exactly the text "5"; a null id gives false.
		return("5".equals(this.getCatalogIden()));
	}
}
