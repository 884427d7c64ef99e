/*
 * Loads one print lab's definition from an XML document into limits, feature flags, print sizes,
 * image and order services and product groups, and also keeps per-lab photographer login
 * preferences. The static getUnloadedLabs scans the labs directory and builds one instance per
 * ".lab" file, keyed by lab ID. The constructor reads the scalar settings first, then the print
 * sizes, then image services, order services and product groups. orderBW and orderSepia edit an
 * Order's service strings, which are service IDs joined with "--" by tokenizeServices and split
 * again by getCurrentServices. Photographer preferences are loaded lazily into a map once, changed
 * through setters, and written back by savePhotographerLabPrefs via toXml.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.order.DisplayableService;
import com.torberel.utils.order.ImageServices;
import com.torberel.utils.order.ProductGroup;
import com.torberel.utils.order.Service;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances sort by lab name through compareTo, and toString returns the same name.
 */
public class LabPrintLab implements Comparable{

	public static final String STAND_ALONE_LAB_ID = "1";
	private Map mapLabImageServices = new HashMap();//holds name similar to ID (gray, red eye, etc)
	/**
	 * Holds the same image services as the map, but in document order, which the button-group
	 * scans walk.
	 */
	private ArrayList lstLabImageServices = new ArrayList();
	private static final String PHOTOGRAPHER_LAB_USERID = "photographer-user-id";
	private static final String PHOTOGRAPHER_LAB_PW = "photographer-pw";
	private static final String PHOTOGRAPHER_LAB_REMEMBER_LOGIN = "photographer-remember-login";
	private static final String PHOTOGRAPHER_LAB_PREFS = "photographer-lab-prefs";
	private Map mapLabOrderServices = new HashMap(); //holds name similar to ID (gray res, ship/Handling, etc)
	/**
	 * Order services in document order. getDefualtPaperType and getDisplayableOrderServices depend
	 * on this order.
	 */
	private ArrayList lstLabOrderServices = new ArrayList();
	/**
	 * Stays null until loadPrefs first runs. From then on it is non-null even if the prefs file
	 * was missing, so the disk is read at most once per instance.
	 */
	private Map mapPhotographerLabPrefs = null; //holds userID, password, and indication of whether or not to remember info

	/**
	 * Keyed by size ID. The constructor fills it, and resetAvailableSizesIDMap replaces it using
	 * project-specific IDs.
	 */
	private Map sizeNamesAndSizes = new HashMap();
	/**
	 * Same fallback value that openMaxNumberImagesPerOrder returns when the lab file gives no
	 * usable number.
	 */
	private int maxNumImagesPerOrder = 99999;
	/**
	 * Same fallback that openMaxUploadSize returns. Parsed values are converted to bytes.
	 */
	private long maxUploadSize = 1999999999L;
	private boolean bAllowDropshipping = false;
	private boolean bShowOrderIDField = false;
	private boolean bShowImageNotes = false;
	private boolean bRestrictToSingleRotation = false;
	private boolean bAllowPrintLevelServices = false;
	private String blackAndWhiteID = null;
	private boolean bBlackAndWhiteCropLevel = true;
	private String sepiaID = null;
	private boolean bShowTemplateDesigner = true;
	private boolean bRequireAccountNumber = true;
	private boolean bRequireAccountPassword = true;
	private boolean bRequireLabAuthorizedAccountLogin = true;
	private boolean bIncludeAlbumPreviewInOrder = false;
	private boolean bShowOrderServicesInternalScreen = true;
	private boolean canCollectCCInfo = false;
	/**
	 * Set to -1 when the lab file has no parseable port.
	 */
	private int uploadOrderClientPort = -1;
	private ArrayList labProductGroups = new ArrayList();	
	



	/**
	 * Files without the ".lab" suffix are skipped. Any file that fails to parse or construct is
	 * logged and left out rather than aborting the scan. When two files share a lab ID, the one
	 * listed later replaces the earlier in the table. If getLabID() is null, Hashtable.put throws,
	 * and that file is reported as invalid.
	 */
	public static Hashtable getUnloadedLabs()
	{
		Hashtable hashLabs = new Hashtable();
		File[] files = SystemPreferences.getLabLiteLabsDirectory().listFiles();
		for (int ct = 0; ct < files.length; ct++)
		{
			try{
				if (!files[ct].getName().endsWith(".lab"))
					continue;
				Document doc = XmlUtils.getDocument(files[ct]);
				LabPrintLab lab = new LabPrintLab(doc);
				hashLabs.put(lab.getLabID(), lab);
			}
			catch (Exception excep)
			{
				System.err.println("Invalid lab xml file!: " + files[ct].getAbsolutePath() + " " + excep);
			}
		}

		return hashLabs;
	}
	public static final String LAB_ID = "lab-id";
	public static final String PRINT = "print";
	public static final String LABNAME = "lab-name";
	public static final String LAB_SERVICES = "lab-services";
	public static final String IMAGE_SERVICE = "image-service";
	public static final String ORDER_SERVICE = "order-service";
	public static final String ORDER_SERVICE_SIZES = "order-service-sizes";
	public static final String ORDER_SERVICE_SIZE = "order-service-size";
	public static final String ORDER_MULTIPLE = "order-multiple";
	public static final String SERVICE_SEPERATOR = "SEPERATOR";
	private static final String MAX_UPLOAD_SIZE = "max-upload-size";
	private static final String MAX_IMAGES_PER_ORDER = "max-num-images-in-order";
	private static final String ALLOW_DROP_SHIPPING = "drop-ship";
	private static final String RESTRICT_TO_SINGLE_ROTATION = "restrict-to-single-rotation";
	private static final String SHOW_ORDER_ID_FIELD = "show-order-id-field";
	private static final String SHOW_IMAGE_NOTES = "show-image-notes";
	private static final String ALLOW_PRINT_LEVEL_SERVICES = "allow-print-level-services";
	private static final String BLACK_AND_WHITE_ID = "bw-id";
	private static final String SEPIA_ID = "sepia-id";
	private static final String BLACK_AND_WHITE_IS_CROP_LEVEL = "bw-croplevel";
	private static final String SHOW_TEMPLATE_DESIGNER = "show-td";
	private static final String SHOW_ORDER_SERVICES_ON_INTERNAL_SCREEN = "ol-services-internal";
	private static final String CAN_COLLECT_CC_INFO = "can-collect-cc-info";

	private static final String REQUIRE_ACCOUNT_NUMBER = "require-account-number";
	private static final String REQUIRE_ACCOUNT_PASSWORD = "require-account-password";
	private static final String REQUIRE_LAB_AUTHORIZED_ACCOUNT_LOGIN = "require-lab-authorized-account-login";
	private static final String UPLOAD_ORDER_CLIENT_PORT = "upload-order-client-port";
   private static final String INCLUDE_ALBUM_PREVIEWS_IN_ORDER = "include-album-previews-in-order";


	/**
	 * Parses the bundled template resource and closes its stream in the finally block. Any
	 * failure, including an I/O or parse error, is rethrown as a plain Exception that carries the
	 * cause's text.
	 */
	public static Document getLabTemplateInfoDoc() throws Exception
	{
		try{
			InputStream is = SystemResources.getResourceInputStream("lab_template_info.xml");
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			}
			finally {
				if (is != null)
					is.close();
			}
		}
		catch (Exception e)
		{
			throw new Exception("Could not load lab template information: " + e.toString());
		}
	}

	/**
	 * Lab IDs "5" and "16" always require the login. For every other lab, the
	 * require-lab-authorized-account-login setting from the file decides.
	 */
	public boolean getRequireUploadLogin()
	{
		if ("5".equals(strLabID) || "16".equals(strLabID))
			return true;

		return bRequireLabAuthorizedAccountLogin;
	}

	public long getMaxUploadSize()
	{
		return maxUploadSize;
	}
	public int getMaxImagesPerOrder()
	{
		return maxNumImagesPerOrder;
	}

	public boolean getRestrictToSingleRotation()
	{
		return bRestrictToSingleRotation;
	}
	public boolean getShowImageNotes()
	{
		return bShowImageNotes;
	}
	public boolean getShowOrderIDField()
	{
		return bShowOrderIDField;
	}

	public boolean getShowTemplateDesigner()
	{
		return bShowTemplateDesigner;
	}

	public boolean getShowOrderServicesInternalScreen()
	{
		return bShowOrderServicesInternalScreen;
	}
	
	public boolean canCollectCCInfo()
	{
		return canCollectCCInfo;
	}

	public boolean getAllowDropShipping() {
		return bAllowDropshipping;
	}
	public boolean getAllowPrintLevelServices()
	{
		return bAllowPrintLevelServices;
	}

	public boolean getRequireAccountNumber()
	{
		return bRequireAccountNumber;
	}

	public boolean getRequireAccountPassword()
	{
		return bRequireAccountPassword;
	}

	public boolean getRequireLabAuthorizedAccountLogin()
	{
		return bRequireLabAuthorizedAccountLogin;
	}

	public boolean getIncludeAlbumPreviewInOrder() {
		return bIncludeAlbumPreviewInOrder;
	}



	public String toString()
	{
		return strName;
	}
	
	public int getUploadOrderClientPort()	{
		return uploadOrderClientPort;
	}
	
	public ArrayList getLabProductGroups()
	{
		return labProductGroups;
	}

	private ArrayList sizeList = new ArrayList();
	private String strName = null;
	private String strLabID = null;
	/**
	 * Missing or malformed scalar values fall back to each open* method's default rather than
	 * failing. Exceptions here come from the XML helpers or from building sizes.
	 */
	public LabPrintLab(Document doc)  throws Exception
	{
		strName = XmlUtils.getNodeValue(doc,LABNAME);
		strLabID = XmlUtils.getNodeValue(doc,LAB_ID);
		maxNumImagesPerOrder = openMaxNumberImagesPerOrder(XmlUtils.getNodeValue(doc,MAX_IMAGES_PER_ORDER));
		maxUploadSize = openMaxUploadSize(XmlUtils.getNodeValue(doc,MAX_UPLOAD_SIZE));
		bAllowDropshipping = openAllowDropShipping(XmlUtils.getNodeValue(doc,ALLOW_DROP_SHIPPING));
		bRestrictToSingleRotation = openRestrictRotation(XmlUtils.getNodeValue(doc,RESTRICT_TO_SINGLE_ROTATION));
		bShowOrderIDField = openShowOrderIDField(XmlUtils.getNodeValue(doc,SHOW_ORDER_ID_FIELD));
		bShowImageNotes = openAllowImageNotes(XmlUtils.getNodeValue(doc,SHOW_IMAGE_NOTES));
		bAllowPrintLevelServices = openAllowPrintLevelServices(XmlUtils.getNodeValue(doc,ALLOW_PRINT_LEVEL_SERVICES));
		blackAndWhiteID = XmlUtils.getNodeValue(doc,BLACK_AND_WHITE_ID);
		sepiaID = XmlUtils.getNodeValue(doc,SEPIA_ID);
		bBlackAndWhiteCropLevel = openBlackAndWhiteOnCropLevel(XmlUtils.getNodeValue(doc,BLACK_AND_WHITE_IS_CROP_LEVEL));
		bShowTemplateDesigner = openShowTemplateDesigner(XmlUtils.getNodeValue(doc,SHOW_TEMPLATE_DESIGNER));
		bShowOrderServicesInternalScreen = openShowInternalOrderlevelServices(XmlUtils.getNodeValue(doc,SHOW_ORDER_SERVICES_ON_INTERNAL_SCREEN));
		bRequireAccountNumber = openRequireAccountNumber(XmlUtils.getNodeValue(doc, REQUIRE_ACCOUNT_NUMBER));
		bRequireAccountPassword = openRequireAccountPassword(XmlUtils.getNodeValue(doc, REQUIRE_ACCOUNT_PASSWORD));
		bRequireLabAuthorizedAccountLogin = openRequireLabAuthorizedAccountLogin(XmlUtils.getNodeValue(doc, REQUIRE_LAB_AUTHORIZED_ACCOUNT_LOGIN));
		canCollectCCInfo = readBooleanXML(XmlUtils.getNodeValue(doc, CAN_COLLECT_CC_INFO), false);
		bIncludeAlbumPreviewInOrder = openIncludeAlbumPreviewsInOrder(XmlUtils.getNodeValue(doc, INCLUDE_ALBUM_PREVIEWS_IN_ORDER));
		uploadOrderClientPort = openUploadOrderClientPort(XmlUtils.getNodeValue(doc, UPLOAD_ORDER_CLIENT_PORT));

		// Sizes must be parsed before order services, because getDisplayableOrderServices later
		// hands sizeList to each service.
		NodeList nList = doc.getElementsByTagName(PRINT);
		openAvailableSizes(nList);

		nList = doc.getElementsByTagName(IMAGE_SERVICE);
		openLabServices(nList, mapLabImageServices, lstLabImageServices, false);

		nList = doc.getElementsByTagName(ORDER_SERVICE);
		openLabServices(nList, mapLabOrderServices, lstLabOrderServices, true);
		
        // Only the first product-groups element is read. A file without one leaves
        // labProductGroups empty.
        nList = doc.getElementsByTagName("product-groups");
        if (nList != null && nList.getLength() > 0) 
			openLabProductGroups(nList);
	}
	
	/**
	 * Reads the product-group children of the first product-groups element in document order. When
	 * ProductGroup reports no exclusivities, a catch-all group is appended. The list is then
	 * reversed, so for groups A and B with no exclusivities, [A, B, All] becomes [All, B, A].
	 */
	private void openLabProductGroups(NodeList nList)
	{
		nList = ((Element)nList.item(0)).getElementsByTagName("product-group");
		for (int ct = 0; ct < nList.getLength(); ct++)
			labProductGroups.add(new ProductGroup((Element)nList.item(ct)));
			
		if (!ProductGroup.areThereOneOrMoreProductExclusivities())
			labProductGroups.add(ProductGroup.getAllProductsGroup());
				
		Collections.reverse(labProductGroups);
	}

	/**
	 * The loop does not break, so when several packages are equal to pack, the last match is the
	 * one replaced. Inserting at the index and then removing index+1 keeps the position. For
	 * example, [s1, p, s2] with pack equal to p becomes [s1, pack, p, s2] and then [s1, pack, s2].
	 * When nothing matches, the package is appended at the end.
	 */
	public void addPackageToSizeList(com.torberel.client.Package pack) {
		int replacementIndex = -1;
		for (int i = 0; i < sizeList.size(); i++) {
			ImageSize thisImageSize = (ImageSize) sizeList.get(i);
			if (thisImageSize instanceof com.torberel.client.Package && 
				((com.torberel.client.Package) thisImageSize).equals(pack)) {
				replacementIndex = i;
			}
		}
		if (replacementIndex >= 0) {
			sizeList.add(replacementIndex, pack);
			sizeList.remove(replacementIndex + 1);
		} else {
			sizeList.add(pack);
		}
	}
	
	public void clearPackages() {
		for (int i = 0; i < sizeList.size(); i++) {
			if (sizeList.get(i) instanceof com.torberel.client.Package) {
				sizeList.remove(i);
				// Removal shifts the next element into index i, so i is stepped back to examine it
				// too. Without this, adjacent packages would be skipped.
				i--;
			}
		}
	}
	
	/**
	 * A null value yields the default. Otherwise the result is true only for "true" in any letter
	 * case, so "yes" or "1" yields false.
	 */
	private boolean readBooleanXML(String nodeValue, boolean defaultValue) {
		return (nodeValue == null)? defaultValue: Boolean.valueOf(nodeValue).booleanValue();
	}
	
	/**
	 * A null or non-numeric value makes parseInt throw, and 99999 is returned instead.
	 */
	private int openMaxNumberImagesPerOrder(String strValue)
	{
		int val = 99999;
		try{
			val = Integer.parseInt(strValue);
		}
		catch(Exception e)
		{
			//not declared, or buggy lab file, just defualt
		}
		return val;
	}

	private long openMaxUploadSize(String strValue)
	{
		long val = 1999999999L;
		try{
			val = Long.parseLong(strValue);
			// For example, a file value of "5" becomes 5 * 1024000 = 5,120,000 bytes. If parsing
			// fails, the byte default above is returned unchanged.
			val *= 1024000; //show lab it's prefs in MB, convert to bytes
		}
		catch(Exception e)
		{
			//not declared, or buggy lab file, just defualt
		}
		return val;
	}
	/**
	 * A null value yields false. Otherwise the result is true only for "true" in any case.
	 */
	private boolean openAllowDropShipping(String str)
	{
		if (str == null)
			return false;

		try {
			return new Boolean(str).booleanValue();
		}
		catch (Exception excep) {
			return false; //just in case
		}
	}
	private boolean openAllowImageNotes(String str)
	{
		if (str == null)
			return false;

		try {
			return new Boolean(str).booleanValue();
		}
		catch (Exception excep) {
			return false; //just in case
		}
	}
	/**
	 * Unlike its neighbours, a missing value yields true, so print-level services are on unless
	 * the file turns them off.
	 */
	private boolean openAllowPrintLevelServices(String str)
	{
		if (str == null)
			return true;

		try {
			return new Boolean(str).booleanValue();
		}
		catch (Exception excep) {
			return false; //just in case
		}
	}
	private boolean openRestrictRotation(String str)
	{
		if (str == null)
			return false;

		try {
			return new Boolean(str).booleanValue();
		}
		catch (Exception excep) {
			return false; //just in case
		}
	}

	/**
	 * A missing value keeps black-and-white and sepia at crop level. That choice decides which
	 * Order methods orderService calls.
	 */
	private boolean openBlackAndWhiteOnCropLevel(String str)
	{
		if (str == null)
			return true;

		try {
			return new Boolean(str).booleanValue();
		}
		catch (Exception excep) {
			return true; //just in case
		}
	}

	/**
	 * A missing value yields true. A present value is true only when it equals "true" ignoring
	 * case.
	 */
	private boolean openShowTemplateDesigner(String str)
	{
		if (str == null)
			return true;

		return "true".equalsIgnoreCase(str);
	}

	/**
	 * This and the following flag readers give false when the value is missing, and true only for
	 * "true" ignoring case.
	 */
	private boolean openShowInternalOrderlevelServices(String str)
	{
		if (str == null)
			return false;

		return "true".equalsIgnoreCase(str);
	}

	private boolean openRequireAccountNumber(String str)
	{
		if (str == null)
			return false;

		return "true".equalsIgnoreCase(str);
	}

	private boolean openRequireAccountPassword(String str)
	{
		if (str == null)
			return false;

		return "true".equalsIgnoreCase(str);
	}

	private boolean openRequireLabAuthorizedAccountLogin(String str)
	{
		if (str == null)
			return false;

		return "true".equalsIgnoreCase(str);
	}

	private boolean openIncludeAlbumPreviewsInOrder(String str)
	{
		if (str == null)
			return false;

		return "true".equalsIgnoreCase(str);
	}
	
	/**
	 * Covers both a missing value (parseInt(null) throws) and non-numeric text.
	 */
	private int openUploadOrderClientPort(String str)	{
		try {
			return Integer.parseInt(str);
		}
		catch (Exception excep) {
			return -1; //just in case
		}
	}

	private boolean openShowOrderIDField(String str)
	{
		if (str == null)
			return false;

		try {
			return new Boolean(str).booleanValue();
		}
		catch (Exception excep) {
			return false; //just in case
		}
	}


	/**
	 * A subset of sizeList: sizes that report themselves as standard print sizes. They are held by
	 * both lists.
	 */
	private ArrayList standardPrintSizesList = new ArrayList();
	public ArrayList getStandardPrintSizesList()
	{
		return standardPrintSizesList;
	}
	/**
	 * Maps a size's zero-precision name to the size. Used by getImageSizeFromZeroPrecisionName.
	 */
	private HashMap zpNameAndSizes = new HashMap();
	private static final String DEFAULT_PRICE_LIST_ID = "default-price-list-id";

	/**
	 * Each print element becomes one ImageSize, added to sizeList and to both lookup maps. When
	 * two sizes share an ID or zero-precision name, the later one wins in the map, but both remain
	 * in sizeList.
	 */
	private void openAvailableSizes(NodeList nList)  throws Exception
	{
		//get size nodes, create the ImageSize objects -- do this first cuz order services need to know sizes when
		//created in openLabServices
		for (int ct = 0; ct < nList.getLength(); ct++)
		{
			Node node = nList.item(ct);
			if (!(node instanceof Element))
				continue;//prob bogus, new line or some such

			Element elem = (Element)node;
			ImageSize iSize = new ImageSize(elem);
			if (iSize.isStandardPrintSize())
				standardPrintSizesList.add(iSize);

			sizeList.add(iSize);

			sizeNamesAndSizes.put(iSize.getID(),iSize);
			zpNameAndSizes.put(iSize.getZeroPrecisionName(),iSize);
		}
	}

	/**
	 * Rebuilds both lookup maps from sizeList, keying by the ID the project assigns. The order of
	 * sizeList is untouched. The new Hashtable rejects null keys, so every size needs a non-null
	 * project ID.
	 */
	public void resetAvailableSizesIDMap(ImageProject iProj)
	{
		sizeNamesAndSizes = new Hashtable();
		zpNameAndSizes = new HashMap();
		Iterator itr = sizeList.iterator();
		while (itr.hasNext())
		{
			ImageSize iSize = ((ImageSize)itr.next());

			sizeNamesAndSizes.put(iSize.getID(iProj),iSize);
			zpNameAndSizes.put(iSize.getZeroPrecisionName(),iSize);
		}
	}

	/**
	 * Returns the first order service in document order that is both a paper type and initially
	 * selected.
	 */
	public Service getDefualtPaperType()
	{
		Iterator itr = lstLabOrderServices.iterator();
		while(itr.hasNext())
		{
			Service ser = (Service)itr.next();
			if (ser.isPaperType() && ser.isInitiallySelected())
				return ser;
		}

		return null;//just in case
	}
	/**
	 * Uses exact double equality and returns the first match in sizeList order, so a 4x6 request
	 * does not match a size stored as 6x4.
	 */
	public ImageSize getImageSize(double width, double height)
	{
		ArrayList list = getAvailableSizeList();
		if (list == null)
			return null;
		Iterator itr = list.iterator();
		while(itr.hasNext())
		{
			ImageSize mySize = (ImageSize)itr.next();
			if (mySize.getWidth() == width &&
					mySize.getHeight() == height)
				return mySize;
		}
		return null;
	}


	/**
	 * Looks up by the current key set. After resetAvailableSizesIDMap, that means project-specific
	 * IDs.
	 */
	public ImageSize getImageSize(String id)
	{
		return (ImageSize)sizeNamesAndSizes.get(id);
	}

	/**
	 * Returns null when no size has that name.
	 */
	public ImageSize getImageSizeFromZeroPrecisionName(String zpName)
	{
		ImageSize iSize = (ImageSize)zpNameAndSizes.get(zpName);
		if (iSize == null)
			"0x0".equals(zpName);
		return iSize;
	}

	/**
	 * Elements are turned into Service objects in document order. A repeated ID keeps the last
	 * service in the map, but every occurrence stays in the list.
	 */
	private void openLabServices(NodeList nList, Map map, ArrayList list, boolean setupMutuallyExclusive)
	{
		//get order service nodes
		for (int ct = 0; ct < nList.getLength(); ct++)
		{
			Node node = nList.item(ct);
			if (!(node instanceof Element))
				continue;//prob bogus, new line or some such

			Service serv = Service.getService((Element)node);

			map.put(serv.getID(),serv);
			list.add(serv);
		}
	}

	/**
	 * Builds fresh displayable wrappers on every call. Exclusivity is wired in a second pass
	 * because each wrapper needs the completed ID map of all wrappers from this call.
	 */
	public ArrayList getDisplayableOrderServices(DisplayableService.ServiceDisplay osd, Order iOrder)
	{
		HashMap map = new HashMap();
		ArrayList list = new ArrayList();
		Iterator itr = lstLabOrderServices.iterator();
		while (itr.hasNext())
		{
			DisplayableService serv = ((Service)itr.next()).getDisplayableService(osd,iOrder);
			serv.setupSizes(sizeList);
			map.put(serv.getID(),serv);
			list.add(serv);
		}

		itr = list.iterator();
		while (itr.hasNext())
			( (DisplayableService)itr.next()).setupMutuallyExclusiveServices(map);
		return list;
	}
	/**
	 * True exactly when the lab file declared a black-and-white service ID.
	 */
	public boolean showBlackAndWhitePreview()
	{
		if (blackAndWhiteID != null)
			return true;

		return false;

	}
	public boolean hasDigitalProducts()
	{
		return true;
	}
	//adds or removes the black and white service on all given sizes of the crop set;
	//services exclusive with it are removed first
	public void orderBW(ImageData iData, CropSet cSet, ArrayList sizes, Order iOrder, boolean addOrder)
	{
		// Services listed as exclusive with black-and-white are removed first, so adding it never
		// leaves a conflicting service on the same sizes. Removal also runs when addOrder is
		// false.
		Service ser = getLabOrderService(blackAndWhiteID);
		if (ser != null)
		{
			Iterator itr = ser.getExclusiveIdList().iterator();
			while (itr.hasNext())
			{
				Service ex = getLabOrderService((String)itr.next());
				if (ex != null)//got to check...prefs could be bad
					orderService(iData, cSet, sizes, iOrder, false/*always remove*/, ex.getID());
			}
		}
		orderService(iData, cSet, sizes, iOrder, addOrder, blackAndWhiteID);
	}

	//adds or removes the sepia service on all given sizes of the crop set;
	//services exclusive with it are removed first
	public void orderSepia(ImageData iData, CropSet cSet, ArrayList sizes, Order iOrder, boolean addOrder)
	{
		// Same sequence as orderBW, but driven by the sepia service ID and its exclusive list.
		Service ser = getLabOrderService(sepiaID);
		if (ser != null)
		{
			Iterator itr = ser.getExclusiveIdList().iterator();
			while (itr.hasNext())
			{
				Service ex = getLabOrderService((String)itr.next());
				if (ex != null)//got to check...prefs could be bad
					orderService(iData, cSet, sizes, iOrder, false/*always remove*/, ex.getID());
			}
		}
		orderService(iData, cSet, sizes, iOrder, addOrder, sepiaID);
	}

	/**
	 * For each size, reads the current "--" joined service string, adds ser only if absent or
	 * removes it if present, and writes the result back. An empty result removes the entry. In
	 * crop-level mode the entry is keyed by the image ID concatenated with the crop set ID.
	 * Otherwise it is keyed per image, crop set and size. Example: "a--b" with add "bw" becomes
	 * "a--b--bw", and "a--b" with remove "a" becomes "b".
	 */
	private void orderService(ImageData iData, CropSet cSet, ArrayList sizes, Order iOrder, boolean addOrder, String ser)
	{
		String strID = String.valueOf(cSet.getId());
		String name = iData.getID();
		Iterator itr = sizes.iterator();
		while(itr.hasNext())
		{
			ImageSize iSize = (ImageSize)itr.next();
			String services = null;
			if (bBlackAndWhiteCropLevel)
				services = iOrder.getCropAndPrintLevelServices(name, strID, iSize.getID());
			else	
				services = iOrder.getPrintLevelServices(name, strID, iSize.getID());

			ArrayList list = getCurrentServices(services);
			if (addOrder)
			{
				if(!list.contains(ser))
					list.add(ser);
			}
			else if(list.contains(ser))
				list.remove(ser);

			services = tokenizeServices(list);
			if (bBlackAndWhiteCropLevel)
			{
				if (services != null && !"".equals(services))
					iOrder.addLabImageServices(name+strID,services);
				else
					iOrder.removeLabImageServices(name+strID);
			}
			else	
			{
				if (services != null && !"".equals(services))
					iOrder.addPrintLevelServices(name,strID,iSize.getID(), services, false);
				else
					iOrder.removePrintLevelServices(name,strID,iSize.getID(), false);
			}
		}
		// The order is saved once after all sizes are updated, not once per size.
		iOrder.saveOrderManually();

	}

	public boolean getBwAndSepOnCropLevel()
	{
		return bBlackAndWhiteCropLevel;
	}
	public String getBlackAndWhiteID()
	{
		return blackAndWhiteID;
	}


	public String getSepiaID() {
		return sepiaID;
	}
	
	//put strings in a textual service list
	public String tokenizeServices(ArrayList list)
	{
		StringBuffer buff = new StringBuffer();
		Iterator itr = list.iterator();
		while (itr.hasNext())
		{
			if (!buff.toString().equals(""))
				buff.append("--");
			buff.append(itr.next());
		}

		return buff.toString();
	}

	public ArrayList getAvailableSizeList()
	{
		return sizeList;
	}

	public String getLabName()
	{
		return strName;
	}

	public String getLabID()
	{
		return strLabID;
	}


	public void showServicesManager(Window parent, ImageData iData, CropSet cSet, Order iOrder)
	{
		new ImageServices(this,parent, iData, cSet, iOrder);
	}

	/**
	 * Returns the highest button-group number among the image services, or 0 when there are none.
	 */
	public int getLabImageServicesButtonGroups()
	{
		int ct = 0;
		Iterator itr = lstLabImageServices.iterator();
		while(itr.hasNext())
			ct = Math.max(ct,((Service)itr.next()).getButtonGroup());

		return ct;
	}

	/**
	 * Same scan as above, using each service's unselectable button group.
	 */
	public int getLabImageServicesUnselectableButtonGroups()
	{
		int ct = 0;
		Iterator itr = lstLabImageServices.iterator();
		while(itr.hasNext())
			ct = Math.max(ct,((Service)itr.next()).getUnselectableButtonGroup());

		return ct;
	}

	/**
	 * Same maximum as above, taken over the order services.
	 */
	public int getLabOrderServicesButtonGroups()
	{
		int ct = 0;
		Iterator itr = lstLabOrderServices.iterator();
		while(itr.hasNext())
			ct = Math.max(ct,((Service)itr.next()).getButtonGroup());

		return ct;
	}

	public Service getLabImageService(String key)
	{
		return (Service)mapLabImageServices.get(key);
	}

	public Service getLabOrderService(String key)
	{
		return (Service)mapLabOrderServices.get(key);
	}



	public ArrayList getLabOrderServicesList() {
		return lstLabOrderServices;
	}

	public ArrayList getLabImageServicesList() {
		return lstLabImageServices;
	}

	
	/**
	 * A null string gives a new empty list. Anything else is split on the same "--" separator that
	 * tokenizeServices writes.
	 */
	public ArrayList getCurrentServices(String sers)
	{
		if(sers == null)
			return new ArrayList();

		return SystemUtils.explodeString(sers, "--");
	}

	/**
	 * Returns null when the lab has no settings folder. In lab-lite mode the lab ID is inserted
	 * before the extension, so lab ID "12" gives "PhotographerLabPrefs12.xml".
	 */
	private File getPhotographerLabPrefsFile() {
		File file = SystemPreferences.getLabSettingsFolder(this);

		if (file == null) {
		   return null;
		}

		String name = "PhotographerLabPrefs.xml";
		if (ImageMain.mainImageMain.isLabLite()) {
		  name = name.substring(0, name.lastIndexOf("."))+getLabID() + ".xml";
		}	
		return new File(file, name);
	}

	/**
	 * The map is created before the file check. A failed first load therefore still leaves an
	 * empty map, and every later call returns true without rereading the file. The setters rely on
	 * the map being non-null after this call.
	 */
	private boolean loadPrefs() {
	    if (mapPhotographerLabPrefs != null)
	        return true;

		mapPhotographerLabPrefs = new HashMap();

		File file = getPhotographerLabPrefsFile();
		if (file == null || !file.exists()) {
			return false;
		}

		Document doc = null;
		try {
			doc = XmlUtils.getDocument(file);
		} catch (Exception excep) {
			System.err.println("Invalid systems prefs xml file!: " + file.getAbsolutePath() + " " + excep);
			return false;
		}

		if (doc == null)
			return false;

		putInPrefs(doc, PHOTOGRAPHER_LAB_USERID);
		putInPrefs(doc, PHOTOGRAPHER_LAB_PW);
		putInPrefs(doc, PHOTOGRAPHER_LAB_REMEMBER_LOGIN);
		putInPrefs(doc, DEFAULT_PRICE_LIST_ID);

		return true;
	}

	/**
	 * Returns "" when loading fails or the key is absent. The getters below follow the same rule.
	 */
	public String getPhotographerLabPW() {
		if (!loadPrefs())
			return "";

		String pw = (String) mapPhotographerLabPrefs.get(PHOTOGRAPHER_LAB_PW);
		return pw == null? "" : pw;
	}	
  
	public String getPhotographerLabUserID() {
		if (!loadPrefs())
			return "";

		String id = (String) mapPhotographerLabPrefs.get(PHOTOGRAPHER_LAB_USERID);
		return id == null? "" : id;
	}	
  
	/**
	 * Anything other than "true" (any case) reads as false.
	 */
	public boolean getRememberLogin() {
		if (!loadPrefs())
			return false;

		String b = (String) mapPhotographerLabPrefs.get(PHOTOGRAPHER_LAB_REMEMBER_LOGIN);
		return b == null? false : Boolean.valueOf(b).booleanValue();
	}	

	/**
	 * Calling loadPrefs first means saved values are read in before this one is added, so a later
	 * save keeps them.
	 */
	public void setPhotographerLabUserID(String id) {
        loadPrefs();

        mapPhotographerLabPrefs.put(PHOTOGRAPHER_LAB_USERID, id);
    }

	public void setPhotographerLabPW(String pw) {
        loadPrefs();

		mapPhotographerLabPrefs.put(PHOTOGRAPHER_LAB_PW, pw);
	}

	public void setRememberLogin(boolean bRemember) {
        loadPrefs();

		mapPhotographerLabPrefs.put(PHOTOGRAPHER_LAB_REMEMBER_LOGIN, String.valueOf(bRemember));
	}

	public String getDefaultPriceListID()  {
        if (!loadPrefs())
            return "";

		String str = (String) mapPhotographerLabPrefs.get(DEFAULT_PRICE_LIST_ID);
		return str == null? "" : str;
	}	

    public float getCompositeBorderSizeWarning() {
         return -1f;
    }
   
	public void setDefaultPriceListID(String id)  {		
        loadPrefs();

		mapPhotographerLabPrefs.put(DEFAULT_PRICE_LIST_ID, id);
	}

	/**
	 * Any failure reading the key is swallowed, and the key is simply left out of the map.
	 */
	private void putInPrefs(Document doc, String key) {
		try {
			String value = XmlUtils.getNodeValue(doc, key);
			mapPhotographerLabPrefs.put(key, value);
		} catch (Exception e) {
		}			
	}
	
	/**
	 * Non-lab objects always compare as greater, so the result is 1 for them.
	 */
	public int compareTo(Object obj) {
		int result = 1;
		if (obj instanceof LabPrintLab) {
			result = strName.compareTo (((LabPrintLab)obj).strName);
		}
		return result;
	}

	public boolean loadPhotographerLabPrefs() {
		return loadPrefs();
	}

	/**
	 * Returns false when no settings folder exists or when building or writing the document
	 * throws. The exception's stack trace is printed.
	 */
	public boolean savePhotographerLabPrefs() {
		boolean returnCode = false;
 
		try {
		    Document doc = toXml();	
            File f = getPhotographerLabPrefsFile();
            if (f != null) {                      
			    OutputStream fout = new FileOutputStream(f);
			    XmlQuickFix.saveDocument(doc, fout);			
                fout.flush();
                fout.close();

                returnCode = true;
            }
            else {
                System.err.println("ERROR: Unable to save photographer lab prefs file.");
            }
            }
			catch (Exception excep)
			{
				excep.printStackTrace();
			}

		return returnCode;
	}

	/**
	 * Values come through the public getters, which trigger loadPrefs. Missing entries are written
	 * as "" and remember-login as "true" or "false". The element names match the keys loadPrefs
	 * reads back.
	 */
	public Document toXml() throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(PHOTOGRAPHER_LAB_PREFS);

		root.appendChild(XmlUtils.createNode(doc, PHOTOGRAPHER_LAB_PW, getPhotographerLabPW()));
		root.appendChild(XmlUtils.createNode(doc, PHOTOGRAPHER_LAB_USERID, getPhotographerLabUserID()));
		root.appendChild(XmlUtils.createNode(doc, PHOTOGRAPHER_LAB_REMEMBER_LOGIN, String.valueOf(getRememberLogin())));
		root.appendChild(XmlUtils.createNode(doc, DEFAULT_PRICE_LIST_ID, getDefaultPriceListID()));
		doc.appendChild(root);
		return doc;
	}
}
