/*
 * Holds one proof design: its product template settings, border and caption styles, crop mode,
 * chosen services, and the sheet and cover template folders it works on. ProofDesignReader fills
 * the design from metadata elements, and saveMetadata writes the same elements back in the order
 * the reader expects. The sheet and cover templates are copied into the canvas path as
 * "design.<iden>.sheet", "design.<iden>.cover" and "design.<iden>.copy". DigitalCanvas objects for
 * editing or rendering are built from those folders. The design iden must be set before the cover
 * or sheet folders are located, because their names are built from it.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.core.design.common.LineStyle;
import com.torberel.core.design.common.TextStyle;
import com.torberel.core.design.proof.BasicProofCatalog;
import com.torberel.core.metadata.CatalogException;
import com.torberel.core.metadata.FolioProofCatalog;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.MetadataWriter;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.system.ProductSize;
import com.torberel.core.system.ProductSpan;
import com.torberel.core.system.ProductType;
import com.torberel.core.system.SystemCatalog;
import com.torberel.core.system.SystemCatalogManager;
import com.torberel.utils.ImageSize;
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class ProofDesign extends DigitalDesign {
	
	/**
	 * Attribute names of the digital-design element. parseProofDesign reads them and saveMetadata
	 * writes them, so a rename must be made in both places.
	 */
	static final String XTagDigitalDesignItem = "digital-design";
	static final String XTagDigitalDesignIden = "iden";
	static final String XTagDigitalDesignName = "name";
	static final String XTagDigitalDesignImageBorders = "image-borders";
	static final String XTagDigitalDesignImageCaption = "image-caption";
	static final String XTagDigitalDesignGroupCaption = "group-caption";
	static final String XTagDigitalDesignImageCropset = "image-cropset";	
	
	/**
	 * Names for the template element and its cover and sheet children. On a cover or sheet child,
	 * the path attribute holds the folder name of that template.
	 */
	static final String XTagTemplateItem = "template";
	static final String XTagTemplateIden = "iden";
	static final String XTagTemplateName = "name";
	static final String XTagTemplatePath = "path";
	static final String XTagTemplateType = "type";
	static final String XTagTemplateSize = "size";
	static final String XTagTemplateSpan = "span";
	static final String XTagTemplateTint = "tint";
	static final String XTagTemplateCover = "cover";
	static final String XTagTemplateSheet = "sheet";
	static final String XTagTemplateWdt = "width";
	static final String XTagTemplateHgt = "height";
	
	/**
	 * Names for the service element. saveMetadata writes the text attribute as well, but
	 * parseServices matches only on name and iden.
	 */
	static final String XTagServiceItem = "service";
	static final String XTagServiceIden = "iden";
	static final String XTagServiceName = "name";
	static final String XTagServiceText = "text";
	
	/**
	 * Values kept in mDesignCrop and written as an integer by saveMetadata. setDesignCropSet
	 * accepts only 0 to 2.
	 */
	private static final int SimpleCrop = 0;
	private static final int CenterCrop = 1;
	private static final int CustomCrop = 2;
	
	/**
	 * Folder suffixes. They follow "design.<iden>" inside the canvas path, and they follow
	 * "<iden>" inside a saved design folder.
	 */
	public static final String kSheetTemplateBaseExtension = ".sheet";
	public static final String kCoverTemplateBaseExtension = ".cover";
	public static final String kCoverTemplateCopyExtension = ".copy";
	
	// parent folio catalog manager metadata
	private FolioProofCatalog mFolioCatalog; 
	/**
	 * Both catalogs come from the studio catalog in construct. mBasicCatalog supplies fallback
	 * proof sizes in setProductIden.
	 */
	private BasicProofCatalog mBasicCatalog;
	
	// design specific properties
	private ImageSize mProofProduct = null;
	
	/**
	 * These flags decide whether saveMetadata writes the border and caption style elements.
	 * loadTemplate clears them when the product type changes.
	 */
	private boolean mHasImageBorders = false;
	private boolean mHasGroupCaption = false;
	private boolean mHasImageCaption = false;
	
	
	// template specific parameters
	private int mDesignCrop;

	/**
	 * Filled either by parseTemplate from saved metadata or by loadTemplate from a FolioTemplate.
	 */
	private String mProductIden = null;
	private String mProductName = null;
	private String mProductPath = null;
	private ProductType mProductType = null;
	private ProductSize mProductSize = null;
	private ProductSpan mProductSpan = null;
	/**
	 * setProductTint also passes this colour on to both style objects.
	 */
	private Color mProductTint = null;

	
	// template files
	private File mCoverDesignCopy = null;
	/**
	 * Points to template.xml inside mSheetDesignPath. When it is non-null, saveMetadata writes a
	 * sheet element.
	 */
	private File mSheetDesignFile = null; 

	/**
	 * Points to template.xml inside mCoverDesignPath. When it is non-null, isCoverIncluded is true
	 * and the cover is saved and written to metadata.
	 */
	private File mCoverDesignFile = null;
	/**
	 * Thumbnails are decoded from thumb.jpg during parsing, or taken from the FolioTemplate during
	 * loadTemplate. dropDesign flushes them.
	 */
	private BufferedImage mSheetDesignPict = null;
	private BufferedImage mCoverDesignPict = null;
	
	
	// custom system catalog manager metadata
	private SystemCatalog mStudioCatalog; 
	
	// generated files	
	private File mSheetDesignPath = null;
	/**
	 * Base cover folder. mCoverDesignCopy is its working copy, filled by editCopyOfCoverCanvas and
	 * promoted by saveCopyOfCoverCanvas.
	 */
	private File mCoverDesignPath = null;
	
	// generated style objects
	private LineStyle mBordersLineStyle = null;
	/**
	 * Created in construct. handleNodeTop compares incoming tags against their metadata tags, so
	 * both must be non-null before any parsing.
	 */
	private TextStyle mCaptionTextStyle = null;
	
	// services
	private Map mFolioServicesMap = null;	
	
	   
    
	/** Specialized reader for ProofDesign */
	static class ProofDesignReader extends MetadataReader {
		
		/**
		 * The design that every parse method writes into.
		 */
		final ProofDesign design;
		
		/** Create reader for a template design */
	    ProofDesignReader(ProofDesign design) {
	    	super();
	    	this.design = design;
	    }
	    
	    /** Create reader that inherits metadata parser and handler */
	    ProofDesignReader(ProofDesign design, MetadataReader metadataParent) {
	    	// Passes the parent reader to the superclass, so a nested digital-design element is
	    	// parsed within the same document.
	    	super(metadataParent);
	    	this.design = design;
	    }
	    	    
	    /**
	     * Decodes a JPEG file with the com.sun codec and closes the stream in the finally block. A
	     * missing file, a bad format or an I/O error is printed to stderr and gives null.
	     */
	    BufferedImage loadCanvasPict(File sourceFile) {
	    	BufferedImage image = null;
	    	try {
				FileInputStream imageStream = new FileInputStream(sourceFile);
				try {
					JPEGImageDecoder imageDecoder = JPEGCodec.createJPEGDecoder(imageStream);
					image = imageDecoder.decodeAsBufferedImage();
				}
				finally {
					imageStream.close();
				}
			}
			catch (FileNotFoundException exception) {
				exception.printStackTrace(System.err);
			}
			catch (ImageFormatException exception) {
				exception.printStackTrace(System.err);
			}
			catch (IOException exception) {
				exception.printStackTrace(System.err);
			}
			return image;
	    }
	    
		
	    /**
	     * A missing attribute defaults to an empty string, false or 0. A flag is true only when
	     * its text is exactly "true", so "TRUE" yields false. A non-numeric cropset makes
	     * Integer.valueOf throw NumberFormatException.
	     */
	    void parseProofDesign(Attributes attributes) {
	    	String designName = attributes.getValue(XTagDigitalDesignName) == null ?
	    			new String("") : attributes.getValue(XTagDigitalDesignName);
	    	String designIden = attributes.getValue(XTagDigitalDesignIden) == null ?
	    			new String("") : attributes.getValue(XTagDigitalDesignIden);
	    	boolean imageBorders = attributes.getValue(XTagDigitalDesignImageBorders) == null ?
	    			false : "true".equals(attributes.getValue(XTagDigitalDesignImageBorders));
	    	boolean imageCaption = attributes.getValue(XTagDigitalDesignImageCaption) == null ?
	    			false : "true".equals(attributes.getValue(XTagDigitalDesignImageCaption));
	    	boolean groupCaption = attributes.getValue(XTagDigitalDesignGroupCaption) == null ?
	    			false : "true".equals(attributes.getValue(XTagDigitalDesignGroupCaption));
    		Integer imageCropSet = attributes.getValue(XTagDigitalDesignImageCropset) == null ?
    				new Integer(0) : Integer.valueOf(attributes.getValue(XTagDigitalDesignImageCropset));
	
	    	design.setDesignName(designName);
	    	design.setDesignIden(designIden);
	    	
	    	design.enableImageBorders(imageBorders);
	    	design.enableImageCaption(imageCaption);
	    	design.enableGroupCaption(groupCaption);
	    	// The value is range-checked here, so a saved cropset of 9 loads as SimpleCrop.
	    	design.setDesignCropSet(imageCropSet);
	    }
	    
	    
	
	    
	    /**
	     * Finds the folio service list whose name matches the name attribute, then the option
	     * whose iden matches. The match is stored through setServiceItem. When nothing matches,
	     * nothing is stored, and openDesign later fills in that list's first option.
	     */
	    void parseServices(Attributes attributes) {
	    	
	    	String serviceName = attributes.getValue(XTagServiceName);
	    	String serviceIden = attributes.getValue(XTagServiceIden);
	    	
	    	Iterator serviceItr = design.folioCatalog().getServiceListSet().iterator();

	    	while (serviceItr.hasNext()) {
	    		FolioProofCatalog.FolioServiceList folioServiceList = (FolioProofCatalog.FolioServiceList) serviceItr.next();
	    		if (folioServiceList.getServiceListName().equals(serviceName)) {
	    			
	    			List folioServiceOpts = folioServiceList.getServiceOpts();
			    	Iterator serviceOptsItr = folioServiceOpts.iterator();

			    	while (serviceOptsItr.hasNext()) {
			    		FolioProofCatalog.FolioServiceItem serviceItem = (FolioProofCatalog.FolioServiceItem) serviceOptsItr.next();
			    		// Every matching option is stored, and each replaces the previous map
			    		// entry under the same service name, so the last match wins.
			    		if (serviceItem.getServiceIden().equals(serviceIden)) {
			    			design.setServiceItem(serviceItem);
			    		}
			    	}	    			
	    		}
	    	}
	    }
	    
	    
	    /**
	     * Starts from defaults (empty strings, type and span 0, size 0.0 by 0.0, white tint) and
	     * replaces each one whose attribute is present. The inherited attributeValue helper parses
	     * the tint. The Integer and Double values throw NumberFormatException on malformed text.
	     */
	    void parseTemplate(Attributes attributes) {
	    	String productIden = new String("");
	    	String productName = new String("");
	    	String productPath = new String("");
	    	Color productTint = Color.white;
	    	Integer productType = new Integer(0);
	    	Integer productSpan = new Integer(0);
	    	String productSizeTag = new String("");
	    	Double productSizeWdt = new Double(0.0);
	    	Double productSizeHgt = new Double(0.0);
	    	
	    	productIden = attributes.getValue(XTagTemplateIden) == null ? productSizeTag : attributes.getValue(XTagTemplateIden);
	    	productName = attributes.getValue(XTagTemplateName) == null ? productName : attributes.getValue(XTagTemplateName);
	    	productPath = attributes.getValue(XTagTemplatePath) == null ? productPath : attributes.getValue(XTagTemplatePath);
	    	productSpan = attributes.getValue(XTagTemplateSpan) == null ? productSpan : Integer.valueOf(attributes.getValue(XTagTemplateSpan));
	    	productType = attributes.getValue(XTagTemplateType) == null ? productType : Integer.valueOf(attributes.getValue(XTagTemplateType));
	    	productTint = attributeValue(attributes, XTagTemplateTint, productTint);	    	
	    	productSizeTag = attributes.getValue(XTagTemplateSize) == null ? productSizeTag : attributes.getValue(XTagTemplateSize);
	    	productSizeWdt = attributes.getValue(XTagTemplateWdt) == null ? productSizeWdt : Double.valueOf(attributes.getValue(XTagTemplateWdt));
	    	productSizeHgt = attributes.getValue(XTagTemplateHgt) == null ? productSizeHgt : Double.valueOf(attributes.getValue(XTagTemplateHgt));
	    	
	    	design.setProductName(productName);
	    	// This overload turns the integer into a ProductType through the folio catalog.
	    	design.setProductType(productType);
	    	design.setProductPath(productPath);
	    	design.setProductSpan(productSpan);
	    	design.setProductSize(productSizeTag, productSizeWdt, productSizeHgt);
	    	design.setProductTint(productTint);
	    	// Also resolves mProofProduct from the lab or the basic catalog.
	    	design.setProductIden(productIden);
	    }
	    
	    
	    
	    /**
	     * Resolves the path attribute against the layout path and copies that folder into the
	     * canvas path. For example, iden "A7" gives the base folder "design.A7.cover" and the copy
	     * folder "design.A7.copy". The digital-design element must come earlier in the document,
	     * or the iden used in these names will not be set yet.
	     */
	    void parseTemplateCover(Attributes attributes) {
	    	
	    	String coverCanvasName = attributes.getValue(XTagTemplatePath);
	    	
	    	if (coverCanvasName != null) {
	    		File coverLayoutPath = new File(design.getLayoutPath(), coverCanvasName);
	    		boolean coverCopied = false;
	    		if (coverLayoutPath != null) {
	    			
	    			design.mCoverDesignPath = new File(design.getCanvasPath(), new StringBuffer().append("design")
	    					.append(".").append(design.getDesignIden()).append(kCoverTemplateBaseExtension).toString());			
	    			design.mCoverDesignCopy = new File(design.getCanvasPath(), new StringBuffer().append("design")
	    					.append(".").append(design.getDesignIden()).append(kCoverTemplateCopyExtension).toString());	
	    			
	    			try {
	    				// If the copy fails, the cover file keeps its previous value.
	    				if (design.copy(coverLayoutPath, design.mCoverDesignPath)) {
	    					design.mCoverDesignFile = new File(design.mCoverDesignPath, "template.xml");
	    					design.mCoverDesignPict = loadCanvasPict(new File(design.mCoverDesignPath, "thumb.jpg"));
	    					coverCopied = true;
	    				}
	    			}
	    			catch (IOException exception) {
	    				exception.printStackTrace(System.err);
	    			}
	    			
	    			// The paths and thumbnail are reset, so getCoverDesignPath returns null after
	    			// a failed cover load.
	    			if (!coverCopied) {
	    				// cover canvas is required -> parsing failed
	    				setParserFailCode();
	    				
	    				design.mCoverDesignPict = null;
	    				design.mCoverDesignPath = null;
	    				design.mCoverDesignCopy = null;
	    			}
	    		}
	    	}
	    }
	    
	    
	    /**
	     * Works like the cover case, except that the folder name is resolved against the design
	     * path rather than the layout path. A sheet has no working copy.
	     */
	    void parseTemplateSheet(Attributes attributes) {
	    	String sheetCanvasName = attributes.getValue(XTagTemplatePath);
	    	
	    	if (sheetCanvasName != null) {
	    		File sheetLayoutPath = new File(design.getDesignPath(), sheetCanvasName);
	    		boolean sheetCopied = false;
	    		if (sheetLayoutPath != null) {

	    			design.mSheetDesignPath = new File(design.getCanvasPath(), new StringBuffer().append("design")
	    					.append(".").append(design.getDesignIden()).append(kSheetTemplateBaseExtension).toString());
	    			
	    			try {
	    				if (design.copy(sheetLayoutPath, design.mSheetDesignPath)) {
	    					design.mSheetDesignFile = new File(design.mSheetDesignPath, "template.xml");
	    					design.mSheetDesignPict = loadCanvasPict(new File(design.mSheetDesignPath, "thumb.jpg"));
	    					sheetCopied = true;
	    				}
	    			}
	    			catch (IOException exception) {
	    				exception.printStackTrace(System.err);
	    			}
	    			
	    			// The path and thumbnail are reset, so getSheetDesignPath returns null after a
	    			// failed sheet load.
	    			if (!sheetCopied) {
	    				// sheet canvas is required -> parsing failed
	    				setParserFailCode();
	    				
	    				design.mSheetDesignPict = null;
	    				design.mSheetDesignPath = null;
	    			}
	    		}
	    	}
	    }
	    
	    
	    
	    
	    /**
	     * Only the closing digital-design tag does anything here. All other end tags are ignored.
	     */
	    public void handleNodeEnd(String nodeTag, String nodeValue) {
			if (nodeTag.equals(XTagDigitalDesignItem)) {
				// retrieve children that are specific to Folio metadata parser
				loadMetadataParent(nodeTag, nodeValue);
			}
		}

	    /**
	     * Dispatches each start tag to its parser, after first setting the pass code. The two
	     * style tags come from the current style objects, so replacing those objects also changes
	     * which tags are recognised.
	     */
	    public void handleNodeTop(String nodeTag, Attributes attributes) {
	    	setParserPassCode();
			if (nodeTag.equals(XTagDigitalDesignItem)) {
				parseProofDesign(attributes);
			}
			else if (nodeTag.equals(design.mBordersLineStyle.getMetadataXTag())) {
				design.mBordersLineStyle.loadMetadata(nodeTag, attributes, this);
			}
			else if (nodeTag.equals(design.mCaptionTextStyle.getMetadataXTag())) {
				design.mCaptionTextStyle.loadMetadata(nodeTag, attributes, this);
			}
			else if (nodeTag.equals(XTagTemplateItem)) {
				parseTemplate(attributes);
			}
			else if (nodeTag.equals(XTagTemplateCover)) {
				parseTemplateCover(attributes);
			}
			else if (nodeTag.equals(XTagTemplateSheet)) {
				parseTemplateSheet(attributes);
			}
			else if (nodeTag.equals(XTagServiceItem)) {
				parseServices(attributes);
			}
	    }

	}
	
	/**
	 * The base class gets the name. construct then connects the catalogs and creates the styles
	 * and the service map.
	 */
	public ProofDesign(SystemCatalog studioCatalog, String designName) {
		super(designName);
		construct(studioCatalog); 
	}
	
	
	// fire up required internal components
	private void construct(SystemCatalog studioCatalog) {
		
		// parseServices, setProductType and loadTemplate all read mFolioCatalog, so it must be set
		// before any parsing.
		mStudioCatalog = studioCatalog;
		mFolioCatalog = studioCatalog.getFolioProofCatalog();
		mBasicCatalog = studioCatalog.getBasicProofCatalog();
		mDesignCrop = SimpleCrop;

		mBordersLineStyle = new LineStyle();
		mCaptionTextStyle = new TextStyle();
		
		// A LinkedHashMap keeps insertion order, so saveMetadata writes services in the order they
		// were chosen.
		mFolioServicesMap = new LinkedHashMap();
		
	}	
	
	/** Retrieve a reference to the folio proof catalog */
	protected FolioProofCatalog folioCatalog() { 		
    	return mFolioCatalog; 
	}
	
	/**
	 * Requires a product size set by parseTemplate or loadTemplate. Until then mProductSize is
	 * null.
	 */
	public final double getTemplateWdt() {
		return mProductSize.mSizeLotWdt;
	}
	
	public final double getTemplateHgt() {
		return mProductSize.mSizeLotHgt;
	}	

	/**
	 * Scales the template width by 95.0. For example, a template width of 8.0 gives 760.0.
	 */
	public final double getOriginalWdt() {
		return getTemplateWdt() * 95.0;
	}
	
	/**
	 * Scales the template height by the same factor as getOriginalWdt.
	 */
	public final double getOriginalHgt() {
		return getTemplateHgt() * 95.0;
	}

	
	public final LineStyle getBordersLineStyle() {
		return mBordersLineStyle;
	}

	public final void setBordersLineStyle(LineStyle imageBordersLineStyle) {
		mBordersLineStyle = imageBordersLineStyle;
	}
	
	public final TextStyle getCaptionTextStyle() {
		return mCaptionTextStyle;
	}

	public final void setCaptionTextStyle(TextStyle imageCaptionTextStyle) {
		mCaptionTextStyle = imageCaptionTextStyle;
	}
	
	

	public final ImageSize getFolioProduct() {
		return mProofProduct;
	}
	
	/**
	 * First asks the lab for an image size with this id. If there is none, it scans the basic
	 * catalog's proof sizes for one with the same id and builds an ImageSize from its width,
	 * height and description. When several entries match, the last one wins. With no match at all,
	 * mProofProduct stays null, and loadTemplate then treats the design as invalid.
	 */
	final void setProductIden(String productIden) {
		mProductIden = productIden;
		mProofProduct = ImageMain.mainImageMain.getLab().getImageSize(productIden);		
		if (mProofProduct == null && mBasicCatalog != null) {
			ArrayList proofSizeList = mBasicCatalog.getProofSizes();
			for (int idx = 0; idx < proofSizeList.size(); idx++) {
				BasicProofCatalog.ProofSize proofSizeItem = (BasicProofCatalog.ProofSize) proofSizeList.get(idx); 
				if (proofSizeItem.getId().equals(mProductIden)) {
					mProofProduct = new ImageSize(
							proofSizeItem.getWidth(), proofSizeItem.getHeight(), 0.0,
							proofSizeItem.getDesc(), 1,
							proofSizeItem.getId(), true, "Standard Products");
				}
			}
			
		}
	}
	
	public final int getTemplteDPI() {
		return mFolioCatalog.getTemplateDPI();
	}
	
	
	

	
	public Color getProductTint() { 
		return mProductTint; 
	}
	
	/**
	 * Pushes the colour into the current style objects. Call it again after the styles are
	 * replaced, or the new styles keep their default colour.
	 */
	public void setProductTint(Color productTint) {
		mProductTint = productTint;
		mBordersLineStyle.setViewColor(productTint);
		mCaptionTextStyle.setViewTint(productTint);
	}
	
	
    
	/**
	 * Copies the sheet template first, because it is required. The cover is copied only if the
	 * sheet succeeded and the template supports a cover. The product id must then resolve to a
	 * proof size. Product fields are replaced only when all these steps pass, and the outcome is
	 * recorded through setDesignValid.
	 */
	public final boolean loadTemplate(FolioTemplate folioTemplate) {
		
		boolean designValid = false;
		
		try {
			mSheetDesignPath = new File(getCanvasPath(), new StringBuffer().append("design")
					.append(".").append(getDesignIden()).append(kSheetTemplateBaseExtension).toString());
			if (mSheetDesignPath != null) {
				mSheetDesignFile = mFolioCatalog.copyFolioTemplateSheet(
						mSheetDesignPath, folioTemplate.getProductPath());
				
				mSheetDesignPict = folioTemplate.getSheetTemplateImage();
				// The sheet counts only when both the copied template file and its thumbnail
				// exist.
				designValid = mSheetDesignFile != null && mSheetDesignPict != null;
			}
			else {
				mSheetDesignPict = null;
				mSheetDesignFile = null;
				mSheetDesignPath = null;
			}
			
			// When the cover is not supported or the sheet failed, every cover field is cleared,
			// so isCoverIncluded becomes false.
			if (designValid && folioTemplate.isCoverSupported()) {
				mCoverDesignPath = new File(getCanvasPath(), new StringBuffer().append("design")
						.append(".").append(getDesignIden()).append(kCoverTemplateBaseExtension).toString());			
				mCoverDesignCopy = new File(getCanvasPath(), new StringBuffer().append("design")
						.append(".").append(getDesignIden()).append(kCoverTemplateCopyExtension).toString());
				if (mCoverDesignPath != null && mCoverDesignCopy != null) {
					mCoverDesignFile = mFolioCatalog.copyFolioTemplateCover(
							mCoverDesignPath, folioTemplate.getProductPath());

					mCoverDesignPict = folioTemplate.getCoverTemplateImage();
					
					designValid = mCoverDesignFile != null && mCoverDesignPict != null;
				}
			}
			else {
				mCoverDesignPict = null;
				mCoverDesignFile = null;
				mCoverDesignCopy = null;
				mCoverDesignPath = null;
			}
			
			// The product id is resolved even after a failed copy. It cannot make an invalid
			// design valid, but it does update mProofProduct and mProductIden.
			setProductIden(folioTemplate.getProductIden());
			designValid = designValid && mProofProduct != null;
			
			if (designValid) {
				// A change to a different product type discards the chosen services, the style
				// flags and the style objects. On the first load the type is null, so nothing is
				// reset.
				if (mProductType != null) {
					if (!mProductType.equals(folioTemplate.getProductType())) {
						mFolioServicesMap.clear();
						mHasImageBorders = false;
						mHasGroupCaption = false;
						mHasImageCaption = false;
						mBordersLineStyle = new LineStyle();
						mCaptionTextStyle = new TextStyle();
					}
				}
				setProductType(folioTemplate.getProductType());
				setProductName(folioTemplate.getProductName());
				setProductPath(folioTemplate.getProductPath());
				setProductSpan(folioTemplate.getProductSpan());
				setProductSize(folioTemplate.getProductSize());
				// Runs after the style objects may have been recreated, so the new styles receive
				// the sheet colour.
				setProductTint(folioTemplate.getSheetColor());
			}
		} catch (CatalogException exception) {
			exception.printStackTrace(System.err);
			
			mCoverDesignPict = null;
			mCoverDesignFile = null;
			mCoverDesignPath = null;
			
			mSheetDesignPict = null;
			mSheetDesignFile = null;
			mSheetDesignPath = null;
			mProofProduct = null;

		}
		return setDesignValid(designValid);
	}
	
	
	public final boolean hasImageBorders() {
		return mHasImageBorders;
	}
	
	public final void enableImageBorders(boolean hasImageBorders) {
		this.mHasImageBorders = hasImageBorders;
	}
	
	public final boolean hasImageCaption() {
		return mHasImageCaption;
	}
	
	public final void enableImageCaption(boolean hasImageCaption) {
		this.mHasImageCaption = hasImageCaption;
	}
	
	public final boolean hasGroupCaption() {
		return mHasGroupCaption;
	}

	public final void enableGroupCaption(boolean hasGroupsCaption) {
		this.mHasGroupCaption = hasGroupsCaption;
	}
	
	
	

	public final int getDesignCropSet() {
		return mDesignCrop;
	}
	
	/**
	 * Clamps to the known modes. For example, 2 stays 2, while -1 and 7 both become SimpleCrop
	 * (0).
	 */
	public final void setDesignCropSet(int designCrop) {
		mDesignCrop = (designCrop >= SimpleCrop && designCrop <= CustomCrop) 
			? designCrop : SimpleCrop;
	}

	public final void setSimpleCrop() {
		mDesignCrop = SimpleCrop;
	}
	
	public final boolean hasSimpleCrop() {
		if (mDesignCrop == SimpleCrop) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public final void setCenterCrop() {
		mDesignCrop = CenterCrop;
	}

	public final boolean hasCenterCrop() {
		if (mDesignCrop == CenterCrop) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public final void setCustomCrop() {
		mDesignCrop = CustomCrop;
	}

	public final boolean hasCustomCrop() {
		if (mDesignCrop == CustomCrop) {
			return true;
		}
		else {
			return false;
		}
	}	
	
	
	
	/**
	 * True only while a cover template.xml is known, whether set by parsing or by loadTemplate.
	 */
	public boolean isCoverIncluded() {
		if (mCoverDesignFile != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	public final void setCoverCanvasNail(BufferedImage coverCanvasImage) {
		mCoverDesignPict = coverCanvasImage;
	}

	public final BufferedImage getCoverCanvasNail() {
		return mCoverDesignPict;
	}
	
	
	public final void setSheetCanvasNail(BufferedImage sheetCanvasImage) {
		mSheetDesignPict = sheetCanvasImage;
	}

	public final BufferedImage getSheetCanvasNail() {
		return mSheetDesignPict;
	}
	
	
	 
	
	/**
	 * Opens the base cover template directly, without copying it. The name uses the design name
	 * and the id uses the iden. For example, name "Spring" and iden "A7" give
	 * "design.Spring.cover" and "design.A7.cover". Any exception yields null.
	 */
	public DigitalCanvas getCoverCanvas(
			TemplateDesigner imageDesigner, StudioProject studioProject) {

		DigitalCanvas digitalCanvas = null;
		try {
			if (mCoverDesignFile != null) {
				String canvasName = new StringBuffer().append("design")
					.append(".").append(getDesignName()).append(kCoverTemplateBaseExtension).toString();
				String canvasIden = new StringBuffer().append("design")
					.append(".").append(getDesignIden()).append(kCoverTemplateBaseExtension).toString();
				
				digitalCanvas = new DigitalCanvas(
						imageDesigner, studioProject.imageProject(), mCoverDesignFile);
				digitalCanvas.setImageDataID("");
				digitalCanvas.setName(canvasName);
				digitalCanvas.setDescription(canvasName);
				digitalCanvas.setCanvasId(canvasIden);
			}
		}
		catch (Exception exception) {
			exception.printStackTrace(System.err);
			digitalCanvas = null;
		}
		return digitalCanvas;
	}	

	
	/**
	 * Copies the base cover into the copy folder and opens that copy's template.xml, so edits
	 * leave the base untouched until saveCopyOfCoverCanvas runs. copy overwrites files one at a
	 * time, so files that exist only in an older copy folder remain.
	 */
	public DigitalCanvas editCopyOfCoverCanvas(
			TemplateDesigner imageDesigner, ImageProject systemProject) {

		DigitalCanvas digitalCanvas = null;
		try {
			// duplicate base canvas to make a working copy
			if (copy(mCoverDesignPath, mCoverDesignCopy) && mCoverDesignCopy.exists()) {
				
				File coverCopyFile = new File(mCoverDesignCopy, "template.xml");
				if (coverCopyFile != null && coverCopyFile.exists()) {
					
					String canvasName = new StringBuffer().append("design")
					.append(".").append(getDesignName()).append(kCoverTemplateBaseExtension).toString();
					String canvasIden = new StringBuffer().append("design")
					.append(".").append(getDesignIden()).append(kCoverTemplateBaseExtension).toString();
					
					digitalCanvas = new DigitalCanvas(
							imageDesigner, systemProject, coverCopyFile);
					digitalCanvas.setImageDataID("");
					digitalCanvas.setName(canvasName);
					digitalCanvas.setDescription(canvasName);
					digitalCanvas.setCanvasId(canvasIden);
				}
			}
		}
		catch (Exception exception) {
			exception.printStackTrace(System.err);
			digitalCanvas = null;
		}
		return digitalCanvas;
	}	
	
	
	/**
	 * Deletes the base cover folder, then renames the working copy into its place. If the delete
	 * fails, this returns false and leaves the copy where it is. Both cover paths must be
	 * non-null.
	 */
	public boolean saveCopyOfCoverCanvas() {		
		boolean returnCode = false;

		// remove original proof canvas
		if (wipeBaseCoverCanvas()) {
			// rename canvas copy to original title
			returnCode = mCoverDesignCopy.renameTo(mCoverDesignPath);
		}
		
		return returnCode;
	}


	/**
	 * Copies the base cover into canvasPath/canvasName and builds a rendering canvas from it at
	 * the template width and height. Returns null when there is no cover, the copy fails or any
	 * exception occurs.
	 */
	public DigitalCanvas createCoverCanvas(
			TemplateDesigner imageDesigner, StudioProject studioProject,
			File canvasPath, String canvasName, String canvasIden) {
		
		DigitalCanvas digitalCanvas = null;
		
		try {

			if (mCoverDesignPath != null) {
				File targetPath = new File(canvasPath, canvasName);				
				if (copy(mCoverDesignPath, targetPath)) {
					File canvasFile = new File(targetPath, "template.xml");
					
					if (canvasFile != null) {
						digitalCanvas = DigitalCanvas.getRenderingInstance(
								canvasFile, imageDesigner, getTemplateWdt(), getTemplateHgt(), 100);
						digitalCanvas.setImageDataID("");
						digitalCanvas.setName(canvasName);
						digitalCanvas.setDescription(canvasName);
						digitalCanvas.setCanvasId(canvasIden);
					}
				}
			}
		}
		catch (IOException exception) {
			exception.printStackTrace(System.err);
			digitalCanvas = null;
		}
		catch (Exception exception) {
			exception.printStackTrace(System.err);
			digitalCanvas = null;
		}
		return digitalCanvas;
	}	
	
	
	/**
	 * Like getCoverCanvas, but it opens the base sheet template.xml and uses the sheet suffix in
	 * the name and id.
	 */
	public DigitalCanvas getSheetCanvas(
			TemplateDesigner imageDesigner, ImageProject systemProject) {

		DigitalCanvas digitalCanvas = null;
		try {
			if (mSheetDesignFile != null) {
				String canvasName = new StringBuffer().append("design")
					.append(".").append(getDesignName()).append(kSheetTemplateBaseExtension).toString();
				String canvasIden = new StringBuffer().append("design")
					.append(".").append(getDesignIden()).append(kSheetTemplateBaseExtension).toString();
				
				digitalCanvas = new DigitalCanvas(
						imageDesigner, systemProject, mSheetDesignFile);
				digitalCanvas.setImageDataID("");
				digitalCanvas.setName(canvasName);
				digitalCanvas.setDescription(canvasName);
				digitalCanvas.setCanvasId(canvasIden);
			}
		}
		catch (Exception exception) {
			exception.printStackTrace(System.err);
			digitalCanvas = null;
		}
		return digitalCanvas;
	}	
	
	
	
	/**
	 * Copies the sheet into canvasPath/canvasName and renders it. When rotateCanvas is true, the
	 * width and height are swapped, so an 8 by 10 template renders as 10 by 8. A null rotateCanvas
	 * throws on unboxing, and that is caught here, so the method returns null.
	 */
	public DigitalCanvas createSheetCanvas(Boolean rotateCanvas, 
			TemplateDesigner imageDesigner, StudioProject studioProject,
			File canvasPath, String canvasName, String canvasIden) {
			
		DigitalCanvas digitalCanvas = null;
		
		try {
			File targetPath = new File(canvasPath, canvasName);
			if (copy(mSheetDesignPath, targetPath)) {
				File canvasFile = new File(targetPath, "template.xml");
				
				if (canvasFile != null) {
					if (rotateCanvas) {
						digitalCanvas = DigitalCanvas.getRenderingInstance(
							canvasFile, imageDesigner, getTemplateHgt(), getTemplateWdt(), 100);
					}
					else {
						digitalCanvas = DigitalCanvas.getRenderingInstance(
							canvasFile, imageDesigner, getTemplateWdt(), getTemplateHgt(), 100);
					}
					digitalCanvas.setImageDataID("");
					digitalCanvas.setName(canvasName);
					digitalCanvas.setDescription(canvasName);
					digitalCanvas.setCanvasId(canvasIden);
				}
			}
		}
		catch (IOException exception) {
			exception.printStackTrace(System.err);
			digitalCanvas = null;
		}
		catch (Exception exception) {
			exception.printStackTrace(System.err);
			digitalCanvas = null;
		}
		return digitalCanvas;
	}
	
	
	
	
	/**
	 * Copies recursively. For a directory, it creates the target and copies each child, stopping
	 * at the first child that fails. For a file, it deletes the target and then streams the bytes
	 * through file channels. A missing source gives false.
	 */
	public boolean copy(File source, File target) throws IOException {
		
		boolean returnCode = source.exists();
		if (returnCode) {
			if (source.isDirectory()) {
				target.mkdir();
				String[] fileSet = source.list();
			    for (int fileIdx=0; returnCode && fileIdx < fileSet.length; fileIdx++) {
			        returnCode = copy(
			            new File(source, fileSet[fileIdx]),
			            new File(target, fileSet[fileIdx]));
			    }
			}
			else {
				target.delete();
				FileInputStream fis = new FileInputStream(source);
				try {
				FileOutputStream fos = new FileOutputStream(target);
				try {
				
				FileChannel in = fis.getChannel();
				FileChannel out = fos.getChannel();
				// A single transferTo call may move fewer bytes than the file holds. In that case
				// the result is false rather than being retried.
				returnCode = (in.transferTo(0, in.size(), out) == in.size());
				in.close();
				out.close();
				}
				finally {
					fos.close();
				}
				}
				finally {
					fis.close();
				}
			}
		}
		
		// This message is printed for any false result, including a short transfer or a failed
		// child.
		if (returnCode == false) {
			System.err.println("FolioDesign::copy: source does not exist");
		}
		return returnCode;
	}	
	
	
	/**
	 * Releases both thumbnails, then deletes the generated sheet, cover and copy folders. Returns
	 * the outcome of the delete.
	 */
	public boolean dropDesign() {
		
		if (mSheetDesignPict != null) {
			mSheetDesignPict.flush();
			mSheetDesignPict = null;
		}
		if (mCoverDesignPict != null) {
			mCoverDesignPict.flush();
			mCoverDesignPict = null;
		}

		return wipeGeneratedDesign();
	}
	
	
	
	/**
	 * Always returns false.
	 */
	public boolean loadDesign() {
		boolean returnCode = false;
		return returnCode;
	}

	
	/**
	 * Writes digital-design.xml into designPath, then copies the sheet and cover folders beside it
	 * as "<iden>.sheet" and "<iden>.cover", which are the names saveMetadata records. It returns
	 * false only when an IOException is thrown, because copy's boolean results do not change the
	 * return value.
	 */
	public boolean saveDesign(File designPath) {
		boolean returnCode = true;
	
		try {
			File designFile = new File(designPath, "digital-design.xml");
			MetadataWriter metadataWriter = new MetadataWriter(designFile);
			metadataWriter.renderDocumentTop();
			
			// save design metadata
			saveMetadata(metadataWriter);

			// finish off design
			metadataWriter.renderDocumentEnd();
			
			
			if (mSheetDesignPath != null) {				
				File sheetDesignPath = new File(designPath, new StringBuffer().append(getDesignIden())
						.append(kSheetTemplateBaseExtension).toString());		
				sheetDesignPath.mkdir();
				copy(mSheetDesignPath, sheetDesignPath);
			}
			if (mCoverDesignFile != null) {				
				File coverDesignPath = new File(designPath, new StringBuffer().append(getDesignIden())
						.append(kCoverTemplateBaseExtension).toString());
				coverDesignPath.mkdir();
				copy(mCoverDesignPath, coverDesignPath);
			}

		}
		catch (IOException exception) {
			exception.printStackTrace(System.err);
			returnCode = false;
		}
		return returnCode;
	}
	
	
	
	/**
	 * Always returns false, whatever file is passed.
	 */
	public boolean openDesign(File designFile) {
		boolean returnCode = false;

		return returnCode;
	}
	

	/**
	 * Parses this element with a reader chained to the parent reader. It then gives every service
	 * list that still has no choice its first option, keyed by list name. A list with no options
	 * makes get(0) throw. Validity comes from the parser's pass code.
	 */
	public boolean openDesign(
			String name, Attributes attributes, MetadataReader metadataParent) {

		MetadataReader parser = new ProofDesignReader(this, metadataParent);
		parser.loadMetadata(name, attributes);
		
		Iterator serviceItr = folioCatalog().getServiceListSet().iterator();
    	while (serviceItr.hasNext()) {
    		FolioProofCatalog.FolioServiceList folioServiceList = (FolioProofCatalog.FolioServiceList) serviceItr.next();
    		if (!mFolioServicesMap.containsKey(folioServiceList.getServiceListName())) {
    			mFolioServicesMap.put(folioServiceList.getServiceListName(), folioServiceList.getServiceOpts().get(0));
    		}
    	}
		
		return setDesignValid(parser.hasPassCode());
	}
	

	/**
	 * Prints the design name followed by an empty template label.
	 */
	public String toString() {
		return new StringBuffer().append(getDesignName()).append(" - [template: ").append("]").toString();
	}
	
		

	final String getProductIden() {
		return mProductIden;
	}
	
	final String getProductName() {
		return mProductName;
	}

	final void setProductName(String productName) {
		this.mProductName = productName;
	}

	public final void setProductPath(String productPath) {
		this.mProductPath = productPath;
	}
	
	public final String getProductPath() {
		return mProductPath;
	}
	
	public final void setProductType(ProductType productType) {
		this.mProductType = productType;
	}
	
	/**
	 * Looks up the ProductType for this integer in the folio catalog. The result is whatever the
	 * catalog returns for an unknown number.
	 */
	public final void setProductType(Integer productType) {
		setProductType(mFolioCatalog.getProductType(productType));
	}
	
	public final ProductType getProductType() {
		return mProductType;
	}
	
	
	public final ProductSize getProductSize() {
		return mProductSize;
	}
	
	/**
	 * The size tag written to metadata is ProductSize's toString text.
	 */
	public final String getProductSizeXTag() {
		return mProductSize.toString();
	}
	
	
	/**
	 * Stores a clone rather than the caller's ProductSize instance.
	 */
	final void setProductSize(ProductSize productSize) {
		mProductSize = (ProductSize) productSize.clone();
	}
	
	final void setProductSize(String productSizeTag,Double productSizeWdt, Double productSizeHgt) {
		mProductSize = new ProductSize(productSizeTag, productSizeWdt, productSizeHgt);
	}
	
	
	final ProductSpan getProductSpan() {
		return mProductSpan;
	}
	
	/**
	 * Wraps the integer read from metadata. The other overload clones an existing span.
	 */
	final void setProductSpan(Integer productSpan) {
		mProductSpan = new ProductSpan(productSpan);
	}
	
	final void setProductSpan(ProductSpan productSpan) {
		mProductSpan = (ProductSpan) productSpan.clone();
	}
	
		
	
	public final File getSheetDesignPath() { 
		return mSheetDesignPath; 
	}
	

	public final File getCoverDesignPath() { 
		return mCoverDesignPath; 
	}
	 
	
	/**
	 * Returns true when the base cover folder is already absent, or when it was deleted.
	 * mCoverDesignPath must not be null.
	 */
	private final boolean wipeBaseCoverCanvas() {
		
		if (mCoverDesignPath.exists()) {
			if (!SystemCatalogManager.wipeSystemFile(mCoverDesignPath)) {
				return false;
			}
		}
		return true;
	}	

	
	/**
	 * Same rule as wipeBaseCoverCanvas, but for the working copy folder.
	 */
	public boolean wipeCopyOfCoverCanvas() {
		
		if (mCoverDesignCopy.exists()) {
			if (!SystemCatalogManager.wipeSystemFile(mCoverDesignCopy)) {
				return false;
			}
		}
		return true;
	}	

	
	
	/**
	 * Keyed by the item's service name, so picking another option for the same service replaces
	 * the earlier one.
	 */
	public void setServiceItem(FolioProofCatalog.FolioServiceItem serviceItem) {		
		mFolioServicesMap.put(serviceItem.getServiceName(), serviceItem);
	}

	
	public Map getServicesMap() {
		return  mFolioServicesMap; 
	}
	
	
	
	/**
	 * Writes the digital-design element, then the template element with its cover and sheet
	 * children. Style elements follow only while their flags are on, then one element per chosen
	 * service. The design attributes come first, so the reader knows the iden before it resolves
	 * the cover and sheet folders. The product type, size, span and tint must all be set.
	 */
	public void saveMetadata(MetadataWriter metadataWriter) throws IOException {
		
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute(null, XTagDigitalDesignName, XTagDigitalDesignName, null, getDesignName());
		attributes.addAttribute(null, XTagDigitalDesignIden, XTagDigitalDesignIden, null, getDesignIden());
		attributes.addAttribute(null, XTagDigitalDesignImageBorders, XTagDigitalDesignImageBorders, null, mHasImageBorders ? "true" : "false");
		attributes.addAttribute(null, XTagDigitalDesignImageCaption, XTagDigitalDesignImageCaption, null, mHasImageCaption ? "true" : "false");
		attributes.addAttribute(null, XTagDigitalDesignGroupCaption, XTagDigitalDesignGroupCaption, null, mHasGroupCaption ? "true" : "false");
		attributes.addAttribute(null, XTagDigitalDesignImageCropset, XTagDigitalDesignImageCropset, null, Integer.toString(this.getDesignCropSet()));
		metadataWriter.renderElementTop(XTagDigitalDesignItem, attributes);
		{
			// template size record
			attributes.clear();
			attributes.addAttribute(null, XTagTemplateType, XTagTemplateType, null, String.valueOf(getProductType().getProductTypeIden()));
			attributes.addAttribute(null, XTagTemplateIden, XTagTemplateIden, null, getProductIden());
			attributes.addAttribute(null, XTagTemplateName, XTagTemplateName, null, getProductName());
			attributes.addAttribute(null, XTagTemplatePath, XTagTemplatePath, null, getProductPath());
			attributes.addAttribute(null, XTagTemplateSize, XTagTemplateSize, null, getProductSizeXTag());
			attributes.addAttribute(null, XTagTemplateSpan, XTagTemplateSpan, null, String.valueOf(getProductSpan()));
			attributes.addAttribute(null, XTagTemplateTint, XTagTemplateTint, null, String.valueOf(getProductTint().getRGB()));
			attributes.addAttribute(null, XTagTemplateWdt, XTagTemplateWdt, null, String.valueOf(getTemplateWdt()));
			attributes.addAttribute(null, XTagTemplateHgt, XTagTemplateHgt, null, String.valueOf(getTemplateHgt()));
			metadataWriter.renderElementTop(XTagTemplateItem, attributes);
			{
				if (mCoverDesignFile != null) {
					attributes.clear();
					// The path is relative, "<iden>.cover", which matches the folder that
					// saveDesign creates beside the metadata file.
					attributes.addAttribute(null, XTagTemplatePath, XTagTemplatePath, null, new StringBuffer(String.valueOf(getDesignIden())).append(kCoverTemplateBaseExtension).toString());
					metadataWriter.renderElement(XTagTemplateCover, null, attributes);
				}
				if (mSheetDesignFile != null) {				
					attributes.clear();
					attributes.addAttribute(null, XTagTemplatePath, XTagTemplatePath, null, new StringBuffer(String.valueOf(getDesignIden())).append(kSheetTemplateBaseExtension).toString());
					metadataWriter.renderElement(XTagTemplateSheet, null, attributes);
				}
			}			
			metadataWriter.renderElementEnd(XTagTemplateItem);
		}
		
		// save style objects
		if (this.hasImageBorders()) {
			mBordersLineStyle.saveMetadata(metadataWriter);
		}

		if (this.hasImageCaption()) {
			mCaptionTextStyle.saveMetadata(metadataWriter);
		}
		
		// persist service list
		if (mFolioServicesMap.size() > 0) {
			
			FolioProofCatalog.FolioServiceItem serviceItem = null;
			String serviceName = null;
	        // Entries come out in insertion order. The name and iden written here are the two
	        // attributes parseServices later matches on.
	        Iterator serviceListItr = mFolioServicesMap.entrySet().iterator();
	        while (serviceListItr.hasNext()) {
	            Map.Entry entry = (Map.Entry) serviceListItr.next();
    	    	serviceName = (String) entry.getKey();
    	    	serviceItem = (FolioProofCatalog.FolioServiceItem) entry.getValue();
    	    	
				attributes.clear();
	    		attributes.addAttribute(null, XTagServiceName, XTagServiceName, null, serviceName);	    		
    	    	attributes.addAttribute(null, XTagServiceText, XTagServiceText, null, serviceItem.getServiceText());
	    		attributes.addAttribute(null, XTagServiceIden, XTagServiceIden, null, serviceItem.getServiceIden());
    	    	metadataWriter.renderElement(XTagServiceItem, null, attributes);
	        }
		}
		
		
		metadataWriter.renderElementEnd(XTagDigitalDesignItem);
	}
	
	
	
	/**
	 * Tries all three folders even after one fails, because &= does not short-circuit. Returns
	 * true only if every existing folder was deleted.
	 */
	public final boolean wipeGeneratedDesign() {
		
		boolean returnCode = true;

		if (mSheetDesignPath != null && mSheetDesignPath.exists()) {
			returnCode &= SystemCatalogManager.wipeSystemFile(mSheetDesignPath);
		}
		if (mCoverDesignPath != null && mCoverDesignPath.exists()) {
			returnCode &= SystemCatalogManager.wipeSystemFile(mCoverDesignPath);
		}
		if (mCoverDesignCopy != null && mCoverDesignCopy.exists()) {
			returnCode &= SystemCatalogManager.wipeSystemFile(mCoverDesignCopy);
		}

		return returnCode;
	}

	
	public BufferedImage getSheetDesignPict() {
		return mSheetDesignPict;
	}
	
	
	
	/**
	 * Deletes any existing target first, then copies the base cover into it. Returns the copied
	 * template.xml, or null if the delete or the copy fails.
	 */
	public File copyCoverDesignToCanvas(File canvasPath) {
		
		File canvasFile = null;
		if (!canvasPath.exists() || SystemCatalogManager.wipeSystemFile(canvasPath)) {
			
			try {
				if (copy(mCoverDesignPath, canvasPath)) {
					canvasFile = new File(canvasPath, "template.xml");
				}
			}
			catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		return canvasFile;
	}	

	
	/**
	 * Same steps as copyCoverDesignToCanvas, using the sheet folder.
	 */
	public File copySheetDesignToCanvas(File canvasPath) {
		
		File canvasFile = null;
		if (!canvasPath.exists() || SystemCatalogManager.wipeSystemFile(canvasPath)) {
			
			try {
				if (copy(mSheetDesignPath, canvasPath)) {
					canvasFile = new File(canvasPath, "template.xml");
				}
			}
			catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		return canvasFile;
	}	
	
	
}
