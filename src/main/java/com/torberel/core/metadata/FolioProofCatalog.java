/*
 * Loads a folio-proof catalog from XML. An inner SAX-driven reader fills this object's
 * product-type map, template set, service lists, render settings and per-feature product masks as
 * elements arrive. Each portfolio-template element loads that product's sheet package and optional
 * cover package from the catalog archive into a FolioTemplate, which joins the template set only
 * when every load step succeeds. Callers then read the collected data through getters and bitmask
 * checks. Other methods unpack a template's sheet or cover package from the archive into
 * directories on disk.
 */
package com.torberel.core.metadata;

import com.torberel.core.design.FolioTemplate;
import com.torberel.core.system.ProductType;
import com.torberel.core.system.SystemCatalogManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

import org.xml.sax.Attributes;

//////////////////////////////////////////////////////////////////////////////
/**
* Catalog of folio-proof templates, read from XML meta-data
* providing the configuration of the folio-proof session.
*/
//////////////////////////////////////////////////////////////////////////////
public class FolioProofCatalog extends Catalog
{
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	public static final String kFolioTemplateSheetName = "sheet";
	/**
	 * Base names of the two packages a template folder may hold; they form archive entries such as
	 * "folio_catalog/<path>/sheet.lpt" and also name the unpacked directories.
	 */
	public static final String kFolioTemplateCoverName = "cover";

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	protected MetadataReader mCatalogReader;

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	static final String kFolioTemplateRootPath = "folio_catalog/";	// entry point in the catalog archive

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	public final static int	 kFolioRenderedMode = 0;
	/**
	 * Values for mRenderMode, chosen from the portfolio element's "type" attribute by
	 * setFolioCatalogData.
	 */
	public final static int  kFolioProducedMode =  1;

	/**
	 * Defaults stay in place when the "type" attribute is neither "rendered" nor "produced";
	 * mRenderSize is set only in rendered mode and mRenderFile only in produced mode.
	 */
	int		mRenderMode = kFolioRenderedMode;
	int 	mRenderSize = 0;
	String	mRenderFile = null;

	/**
	 * These masks stay null until their proof element is read, so the matching has...Support
	 * method needs that element to be present.
	 */
	Integer	mImageBordersSupported;		// mask of product types supporting image borders
	Integer mImageCaptionsSupported;	// mask of product types supporting image captions
	Integer mGroupCaptionsSupported;	// mask of product types supporting group captions

	/**
	 * Created empty when the matching list element opens (product-set, portfolio-templates,
	 * portfolio-services); before that they are null, so each list element must precede its items.
	 */
	Map mProductTypeMap;
	Set mProductItemSet;
	Set mServiceListSet;

	////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////
	public class FolioServiceItem
	{
		/**
		 * Name of the service list the item belongs to, copied from the list when the item is
		 * added.
		 */
		String	mServiceName;
		String	mServiceText;
		String	mServiceIden;
		String	mServiceSeqn;

		FolioServiceItem(String serviceName, String serviceText, String serviceIden, String serviceSeqn)
		{
			mServiceName = serviceName;
			mServiceText = serviceText;
			mServiceIden = serviceIden;
			mServiceSeqn = serviceSeqn;
		}

		public final String getServiceName() { return mServiceName; }
		public final String getServiceText() { return mServiceText; }
		public final String getServiceIden() { return mServiceIden; }
		public final String getServiceSeqn() { return mServiceSeqn; }

		/**
		 * The string form is the display text only, without name, id or sequence.
		 */
		public String toString() 
		{
			return mServiceText;
		}
	};

	////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////
	public class FolioServiceList
	{
		Integer	mServiceListType;
		String	mServiceListName;
		List	mServiceList;

		private FolioServiceList(Integer serviceListType, String serviceListName)
		{
			mServiceListType = serviceListType;
			mServiceListName = serviceListName;
			mServiceList = new ArrayList();
		}

		/**
		 * Tests the given product bit against the list's type mask, e.g. type 4 with mask 6 gives
		 * 4 & 6 = 4, so true; type 1 gives 0, so false.
		 */
		public final boolean hasProductSupport(Integer productType)
		{	return (productType.intValue() & mServiceListType.intValue())!=0 ? true:false; }
		
		public final String getServiceListName() { return mServiceListName; }
		/**
		 * Returns the mask as decimal text, e.g. mask 6 gives "6".
		 */
		public final String getServiceListType() { return String.valueOf(mServiceListType); }

		/**
		 * Returns the live list, so changes made by the caller show up in the catalog.
		 */
		public final List getServiceOpts() { return mServiceList; }
		
		void addServiceItem(	  String serviceName, String serviceText,
				      String serviceIden, String serviceSeqn)
		{	mServiceList.add(new FolioServiceItem(serviceName, serviceText, serviceIden, serviceSeqn)); }
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	class FolioCatalogReader extends MetadataReader
	{
		/**
		 * Element names matched against the SAX local name in handleNodeTop.
		 */
		static final String XTAG_PRODUCT_TYPE_LIST = "product-set";
		static final String XTAG_PRODUCT_TYPE_ITEM = "product-type";

		static final String XTAG_PRODUCT_TYPE_IDEN = "iden";
		static final String XTAG_PRODUCT_TYPE_NAME = "name";

		static final String XTAG_FOLIOS = "portfolio";
		static final String XTAG_FOLIOS_TEMPLATE_LIST  = "portfolio-templates";
		static final String XTAG_FOLIOS_TEMPLATE_DATA  = "portfolio-template";
		static final String XTAG_FOLIOS_TEMPLATE_OPTS  = "portfolio-optionals";

		static final String XTAG_FOLIOS_SERVICES_LIST  = "portfolio-services";
		static final String XTAG_FOLIOS_SERVICES_DATA  = "portfolio-service";
		static final String XTAG_FOLIOS_SERVICES_OPTS  = "service-option";

		static final String XTAG_FOLIOS_PROOF_BORDERS  = "proof-borders";
		static final String XTAG_FOLIOS_PROOF_CAPTIONS = "proof-captions";
		static final String XTAG_FOLIOS_PROOF_GROUPING = "proof-grouping";

		/**
		 * Template built by the most recent portfolio-template start tag, or null when it failed
		 * to load; handleNodeEnd uses it to attach the element's text as the product name.
		 */
		FolioTemplate lFolioTemplate = null;
		
		/**
		 * Fails with NumberFormatException when rendered mode has a non-numeric image-quality.
		 */
		private void setFolioCatalogData(String renderMode, String renderSize, String renderFile)
		{
			if (renderMode.equals("rendered"))
			{
				mRenderMode = kFolioRenderedMode;
				mRenderSize = Integer.parseInt(renderSize);
			}
			else if (renderMode.equals("produced"))
			{
				mRenderMode = kFolioProducedMode;
				mRenderFile = renderFile;
			}
		}

		/**
		 * The list opened by the latest portfolio-service element; service-option items are
		 * appended to it, so options belong to the service element that encloses them.
		 */
		volatile FolioServiceList vServiceList;
		void addServiceList(Integer serviceListType, String serviceListName)
		{	mServiceListSet.add(vServiceList = new FolioServiceList(serviceListType, serviceListName)); }
		
		/**
		 * Needs a preceding addServiceList call, otherwise vServiceList is still null.
		 */
		void addServiceItem(String serviceText, String serviceIden, String serviceSeqn)
		{	vServiceList.addServiceItem(vServiceList.getServiceListName(), serviceText, serviceIden, serviceSeqn); }

		void enableImageBordersSupport(Integer imageBordersSupport )
		{ mImageBordersSupported = imageBordersSupport; }

		void enableImageCaptionsSupport(Integer imageCaptionsSupport )
		{ mImageCaptionsSupported = imageCaptionsSupport; }

		void enableGroupCaptionsSupport(Integer groupsCaptionSupport )
		{ mGroupCaptionsSupported = groupsCaptionSupport; }

		/**
		 * Builds a template and fills it in three steps: sheet metadata from the sheet package's
		 * template.xml, then the cover thumbnail if a cover package exists, then the sheet
		 * thumbnail. The first failing step skips the rest and the method returns null. The
		 * product type is looked up in mProductTypeMap, so product-type elements must be read
		 * before templates that use them.
		 */
		public FolioTemplate loadFolioSheetMetadata(
								Integer productType, String productIden, String productPath,
								String productSize,  String coverFlag)
		{
			FolioTemplate folioTemplate = new FolioTemplate(
                                                   	getProductType(productType),
                                                   	productIden, productPath, coverFlag);

			// For productPath "a4" this looks up "folio_catalog/a4/sheet.lpt".
			ZipEntry lSheetZit = catalogArchive().getEntry(
							new StringBuffer(kFolioTemplateRootPath).append(productPath).append("/")
							.append(kFolioTemplateSheetName).append(".lpt").toString());

			ZipEntry lCoverZit = catalogArchive().getEntry(
							new StringBuffer(kFolioTemplateRootPath).append(productPath).append("/")
							.append(kFolioTemplateCoverName).append(".lpt").toString());

			// A missing sheet package fails the whole template at once; a missing cover package is
			// simply skipped.
			boolean lResultCode = lSheetZit != null;

			if (lResultCode && lSheetZit!=null)
			{
				lResultCode = folioTemplate.loadSheetTemplateMetadata(
					 	  productSize,
					 	  catalogArchive().grabInternalArchiveItem(lSheetZit, "template.xml"));
			}

			if (lResultCode && lCoverZit != null)
			{
				lResultCode = folioTemplate.loadCoverTemplateSnapshot(
						catalogArchive().grabInternalArchiveItem(lCoverZit, "thumb.jpg"));
			}

			if (lResultCode && lSheetZit != null)
			{
				lResultCode = folioTemplate.loadSheetTemplateSnapshot(
						catalogArchive().grabInternalArchiveItem(lSheetZit, "thumb.jpg"));
			}

			if (!lResultCode) folioTemplate = null;
			
			lCoverZit = null;
			lSheetZit = null;

			return folioTemplate;
		}

		/**
		 * Start-tag dispatcher: list elements create fresh collections, item elements fill them
		 * from attributes, and the three proof elements set product masks. Integer.valueOf throws
		 * NumberFormatException when a "type" attribute is missing or non-numeric.
		 */
		public void handleNodeTop(String currentNode,  Attributes attrs)
		{
			if (currentNode.equals(XTAG_FOLIOS))
			{
				setFolioCatalogData(
					attrs.getValue("type")   ,
					attrs.getValue("image-quality"),
					attrs.getValue("order-transform"));
			}
			else if (currentNode.equals(XTAG_PRODUCT_TYPE_LIST))
			{
				// A second product-set element replaces any map built earlier.
				mProductTypeMap = new LinkedHashMap();
			}
			else if (currentNode.equals(XTAG_PRODUCT_TYPE_ITEM))
			{
				addProductItem(
						attrs.getValue("iden"),
						attrs.getValue("name"));
			}
			else if (currentNode.equals(XTAG_FOLIOS_TEMPLATE_LIST))
			{
				mProductItemSet = new LinkedHashSet();
			}
			else if (currentNode.equals(XTAG_FOLIOS_TEMPLATE_DATA))
			{
				// The element's text is handled later, in handleNodeEnd, as the product name.
				addTemplate(
						Integer.valueOf(attrs.getValue("type")),
						attrs.getValue("productid"),
						attrs.getValue("file"),
						attrs.getValue("size"),
						attrs.getValue("cover"));
			}
			else if (currentNode.equals(XTAG_FOLIOS_SERVICES_LIST))
			{
				mServiceListSet = new LinkedHashSet();
			}
			else if (currentNode.equals(XTAG_FOLIOS_SERVICES_DATA))
			{
				addServiceList(
						Integer.valueOf(attrs.getValue("type")),
						attrs.getValue("group"));
			}
			else if (currentNode.equals(XTAG_FOLIOS_SERVICES_OPTS))
			{
				// Kept until the option's end tag, where the text becomes the item together with
				// this id and sequence.
				optionIden = attrs.getValue("id");
				optionSeqn = attrs.getValue("seq");
			}
			else if (currentNode.equals(XTAG_FOLIOS_TEMPLATE_OPTS))
			{
			}
			else if (currentNode.equals(XTAG_FOLIOS_PROOF_BORDERS))
			{
				enableImageBordersSupport(
					Integer.valueOf(attrs.getValue("type")));
			}
			else if (currentNode.equals(XTAG_FOLIOS_PROOF_CAPTIONS))
			{
				enableImageCaptionsSupport(
					Integer.valueOf(attrs.getValue("type")));
			}
			else if (currentNode.equals(XTAG_FOLIOS_PROOF_GROUPING))
			{
				enableGroupCaptionsSupport(
					Integer.valueOf(attrs.getValue("type")));
			}
		}


		String optionIden;
		String optionSeqn;
		
		/**
		 * End-tag dispatcher that uses the element's text content; elements with blank text are
		 * ignored.
		 */
		public void handleNodeEnd(String currentNode, String currentData)
		{
			if (currentData.trim().length()>0)
			{
				// node() still names the closing element here, because the parser pops its stack
				// only after this callback returns.
				if (node().equals(XTAG_FOLIOS_TEMPLATE_DATA))
				{
					// the template is null when it failed to load
					if (lFolioTemplate != null)
						lFolioTemplate.setProductName(currentData.trim());
				}
				else if (node().equals(XTAG_FOLIOS_SERVICES_OPTS))
				{
					addServiceItem(currentData.trim(), optionIden, optionSeqn);
				}			
			}
		}

		/**
		 * A template that fails to load is reported on stderr and left out of mProductItemSet.
		 */
		void addTemplate(Integer productType,
				 String  productIden, String productPath, String productSize,
				 String coverFlag)
		{
			lFolioTemplate = loadFolioSheetMetadata(productType,
								productIden, productPath, productSize, 
								coverFlag);

			if (lFolioTemplate == null)
			{
				System.err.println(new StringBuffer("Folio-Template Load Failure: ").append(productPath).toString());
				return;
			}

			mProductItemSet.add(lFolioTemplate);
									
			return;
		}

		/**
		 * Entries are keyed by the type's identifier; an identifier seen again replaces the
		 * earlier entry while keeping its original insertion position in the LinkedHashMap.
		 */
		private void addProductItem(String productType, String productName)
		{
			ProductType lProductType = new ProductType(productType, productName);

			if (lProductType == null)
			{
				System.err.println("Bad product type identifier.");
				return;
			}
			
			mProductTypeMap.put(lProductType.getProductTypeIden(), lProductType);
		}
	};

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	public FolioProofCatalog(SystemCatalogManager catalogManager, SystemArchive catalogArchive)
	{	super(catalogArchive, catalogManager); 	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	public boolean loadCatalog(InputStream theStream)
	{
		// A fresh reader each time, so a later load rebuilds every list element it contains.
		mCatalogReader = new FolioCatalogReader();

		if ((mCatalogReader != null) && mCatalogReader.loadMetadata(theStream))
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns null for an unknown type.
	 */
	public final ProductType getProductType(Integer productType)
	{	return (ProductType)getProductTypeMap().get(productType); }

	public final Map getProductTypeMap() { return mProductTypeMap; }

	public Set getFolioTemplateSet() { return mProductItemSet; }

	public Set getServiceListSet() { return mServiceListSet; }

	/**
	 * Holds the "image-quality" value of a rendered-mode catalog, 0 otherwise.
	 */
	public int getTemplateDPI()
	{	return mRenderSize; }

	/**
	 * Same mask test as FolioServiceList.hasProductSupport, e.g. type 2 against mask 3 gives 2, so
	 * true.
	 */
	public boolean hasBordersSupport(Integer productType)
	{	return (productType.intValue() & mImageBordersSupported.intValue())!=0 ? true:false; }

	public boolean hasImageCaptionSupport(Integer productType)
	{	return (productType.intValue() & mImageCaptionsSupported.intValue())!=0 ? true:false; }

	public boolean hasGroupCaptionSupport(Integer productType)
	{	return (productType.intValue() & mGroupCaptionsSupported.intValue())!=0 ? true:false; }

	////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////
	public File copyFolioTemplateSheet(File canvasPath, String productPath) throws CatalogException 
	{
		File canvasFile = null;
		boolean resultCode;

		// An existing target is deleted first; if deletion fails the method returns null without
		// throwing and without touching the archive.
		if (!canvasPath.exists() || SystemCatalogManager.wipeSystemFile(canvasPath))
	    {
			resultCode = loadCatalogArchive();

			ZipEntry lSheetZit = catalogArchive().getEntry(
							new StringBuffer(kFolioTemplateRootPath).append(productPath).append("/")
							.append(kFolioTemplateSheetName).append(".lpt").toString());

			// mkdir creates only the last directory level, so the parent of canvasPath must
			// already exist.
			if (resultCode && lSheetZit != null && canvasPath.mkdir())
			{
				resultCode = catalogArchive().inflateArchive(lSheetZit, canvasPath);
			}
			else
				resultCode = false;
			
			if (!resultCode)
				throw new CatalogException(new StringBuffer("Folio Catalog [")
				.append(productPath).append("] inaccesible").toString());

			// Points at the template file expected inside the unpacked sheet package.
			canvasFile = new File(canvasPath, "template.xml");
	    }
	    
		return canvasFile;
	}

	////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////
	public File copyFolioTemplateCover(File canvasPath, String productPath) throws CatalogException
	{
		File canvasFile = null;
		boolean resultCode;

		// Same steps as copyFolioTemplateSheet, but unpacks the cover package.
		if (!canvasPath.exists() || SystemCatalogManager.wipeSystemFile(canvasPath)) 
		{
			resultCode = loadCatalogArchive();

			ZipEntry lCoverZit = catalogArchive().getEntry(
							new StringBuffer(kFolioTemplateRootPath).append(productPath).append("/")
							.append(kFolioTemplateCoverName).append(".lpt").toString());

			if (resultCode && lCoverZit != null && canvasPath.mkdir())
			{
				resultCode = catalogArchive().inflateArchive(lCoverZit, canvasPath);
			}
			else
				resultCode = false;

			if (!resultCode)
				throw new CatalogException(new StringBuffer("Catalog [")
				.append(productPath).append("] inaccesible").toString());

			canvasFile = new File(canvasPath, "template.xml");
		}

		return canvasFile;
	}


	/**
	 * Unpacks a template's sheet and cover packages into projectPath/Templates/sheet and
	 * projectPath/Templates/cover, replacing existing directories, and returns the Templates
	 * directory, or null when the archive cannot be loaded or the sheet cannot be unpacked.
	 */
	public File loadFolioTemplate(File projectPath, String templatePath) 
	{
		File templateFolio =  null;
		
		if (loadCatalogArchive()) 
		{
			boolean resultCode = true;
			
	    	String templateRoot = new String(new StringBuffer(FolioProofCatalog.kFolioTemplateRootPath)
	    				.append(templatePath).append("/").toString());

			// Only the last level is created by mkdir below, so the Templates directory must
			// already exist.
			File templateFolioPath = new File(projectPath, "Templates");

			ZipEntry lSheetZit = catalogArchive().getEntry(
							new StringBuffer(templateRoot)
								.append(FolioProofCatalog.kFolioTemplateSheetName)
								.append(".lpt").toString());

			if (resultCode && lSheetZit != null)
			{
		    	File templateSheetPath = new File(templateFolioPath, FolioProofCatalog.kFolioTemplateSheetName);

		    	// The result of deleting is not checked; a leftover directory makes mkdir fail,
		    	// which fails the whole load.
		    	if (templateSheetPath.exists())
		    		SystemCatalogManager.wipeSystemFile(templateSheetPath);
		    	
				if (templateSheetPath.mkdir()) 
				{
		    		resultCode = catalogArchive().inflateArchive(lSheetZit, templateSheetPath);
				}
				else
					resultCode = false;
			}

			ZipEntry lCoverZit = catalogArchive().getEntry(
							new StringBuffer(templateRoot)
								.append(FolioProofCatalog.kFolioTemplateCoverName)
								.append(".lpt").toString());

			// Skipped when the sheet step failed, so no cover is written in that case.
			if (resultCode && lCoverZit != null)
			{
		    	File templateCoverPath = new File(templateFolioPath, FolioProofCatalog.kFolioTemplateCoverName);

		    	if (templateCoverPath.exists()) 
		    		SystemCatalogManager.wipeSystemFile(templateCoverPath);
		    	
				if (templateCoverPath.mkdir())
				{
		    		resultCode = catalogArchive().inflateArchive(lCoverZit, templateCoverPath);
				}
			}

			// A template with neither package still returns the Templates directory.
			if (resultCode) templateFolio = templateFolioPath;
			
			lCoverZit = null;
			lSheetZit = null;
	    	
	    	// Dropped only on this path; when loadCatalogArchive fails there is nothing to drop.
	    	dropCatalogArchive();
		}
		
		return templateFolio;
	}
}
