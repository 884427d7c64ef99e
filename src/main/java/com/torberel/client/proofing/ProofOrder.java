package com.torberel.client.proofing;

import com.torberel.client.ImageMain;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Container class for the proof ordering information.
 */
public class ProofOrder {
	/**
	 * Holds the order's settings as String values keyed by the XML element names, so one constant
	 * names both the map key and the element in the order file. Boolean settings are stored as the
	 * text "true" or "false".
	 */
	private HashMap proofOrderVals = new HashMap();
	private ArrayList orderedImages = new ArrayList();
	private Proofing proofing = null;
	private String order_id = null;
	/**
	 * The order group and proofSetQty are kept in memory only. toXml does not write them and
	 * loadXML does not read them, so a loaded order starts with no group and a quantity of 1. The
	 * same holds for the studio logo, file name and watermark ids.
	 */
	private ImageGroup orderGroup = null;
	private int proofSetQty = 1;

	// Constants.
	public static final String ORDER_ID = "id";
	public static final String MILLERS_PROOFING = "millers-proofing";
	public static final String ORDERED_IMAGES = "ordered-images";
	public static final String ORDERED_IMAGE = "ordered-image";
	public static final String ORDER_NAME = "order-name";
	public static final String PROOF_BOOK_ORDER = "proof-book-order";
	public static final String ORDER_SIZE = "order-size";
	public static final String ORDER_SIZE_ID = "order-size-id";
	public static final String SHEET_SIZE = "portPageSize";
	public static final String DROP_SHIP = "drop-ship";
	public static final String IMAGES_PER_SHEET = "portImagesPerPage";
	public static final String BACKGROUND_COLOR = "portBackgroundColor";
	public static final String BACKGROUND_IMAGE = "background-image";
	public static final String COVER_IMAGE = "cover-image";
	public static final String ALBUM_OPTIONS = "album-options";
	public static final String PRINT_PROOF_BOOK_FILE_NAMES = "portPrintFilenames";
	public static final String PRINT_BORDER_AROUND_IMAGE = "portImageBorder";
	public static final String EVENT_TYPE = "portType";
	public static final String LAST_NAME_1 = "last-name-one";
	public static final String LAST_NAME_2 = "last-name-two";
	public static final String EVENT_MONTH = "event-month";
	public static final String EVENT_DAY = "event-day";
	public static final String EVENT_YEAR = "event-year";
	public static final String EVENT_CITY = "portCity";
	public static final String EVENT_STATE = "portState";
	public static final String INSERT_STUDIO_LOGO = "InsertStudioLogo";
	public static final String PROOF_INSERT_FILE_NAME = "InsertFileName";
	public static final String PROOF_WATERMARK = "InsertWaterMark";
	public static final String PROOF_LUSTRE_COATING = "LustreCoating";
	public static final String PROOF_SMALL_PRINT_TEXTURE = "SmallPrintTexture";
	public static final String D_S_NAME = "dsCustomerName";
	public static final String D_S_ADDRESS1 = "dsAdress1";
	public static final String D_S_ADDRESS2 = "dsAddress2";
	public static final String D_S_CITY = "dsCity";
	public static final String D_S_STATE = "dsState";
	public static final String D_S_ZIP = "dsZip";
	public static final String SKIP_COLOR_CORRECTION = "skip-color-correction";
	public static final String DIGITAL_FRAME_TYPE = "DigitalFrameType";
	public static final String EVENT_TEXT_LINE_1 = "portTextLine1";
	public static final String EVENT_TEXT_LINE_2 = "portTextLine2";
	public static final String EVENT_TEXT_LINE_3 = "portTextLine3";
	public static final String CROP_IMAGES = "crop-images";

	// Image ids
	private String studioLogoId;
	private String fileNameId;
	private String watermarkId;

	/**
	 * Constructor given name.
	 */
	public ProofOrder(String name, Proofing proofing) throws IOException,
			ParserConfigurationException {
		setOrderName(name);
		// The id is the creation time in milliseconds, and save later uses it as the file name
		// "<id>.xml". Two orders created in the same millisecond get the same id and so the same
		// file.
		order_id = String.valueOf(System.currentTimeMillis());
		this.proofing = proofing;
		// save() runs from this constructor, so proofing must be assigned first, because save
		// builds the output directory from proofing.getProofOrderDir(). A new order is written to
		// disk as soon as it is created.
		save();
	}

	/**
	 * Constructor given order xml file.
	 */
	public ProofOrder(File file, Proofing proofing) throws IOException,
			ParserConfigurationException, SAXException {
		// This constructor does not save. The id comes from the file's "id" element, and the other
		// settings come from the elements read in loadXML.
		loadXML(file);
		this.proofing = proofing;
	}

	/**
	 * Opens and loads the xml order file.
	 */
	private boolean loadXML(File xmlFile) throws IOException,
			ParserConfigurationException, SAXException {

		// A fresh map is used so that no setting from an earlier state survives. Any key missing
		// in the file reads as its getter's default.
		proofOrderVals = new HashMap();
		// Read or parse failures propagate out of the constructor, so no ProofOrder is created
		// from a file that cannot be read.
		Document doc = XmlUtils.getDocument(xmlFile);

		// Assign proof order values to the hash table
		putInProofOrderVals(doc, ProofOrder.ORDER_NAME);
		putInProofOrderVals(doc, ProofOrder.PROOF_BOOK_ORDER);
		putInProofOrderVals(doc, ProofOrder.ORDER_SIZE);
		putInProofOrderVals(doc, ProofOrder.ORDER_SIZE_ID);
		putInProofOrderVals(doc, ProofOrder.SHEET_SIZE);
		putInProofOrderVals(doc, ProofOrder.DROP_SHIP);
		putInProofOrderVals(doc, ProofOrder.IMAGES_PER_SHEET);
		putInProofOrderVals(doc, ProofOrder.BACKGROUND_COLOR);
		putInProofOrderVals(doc, ProofOrder.BACKGROUND_IMAGE);
		putInProofOrderVals(doc, ProofOrder.ALBUM_OPTIONS);
		putInProofOrderVals(doc, ProofOrder.PRINT_PROOF_BOOK_FILE_NAMES);
		putInProofOrderVals(doc, ProofOrder.PRINT_BORDER_AROUND_IMAGE);
		putInProofOrderVals(doc, ProofOrder.EVENT_TYPE);
		putInProofOrderVals(doc, ProofOrder.LAST_NAME_1);
		putInProofOrderVals(doc, ProofOrder.LAST_NAME_2);
		putInProofOrderVals(doc, ProofOrder.EVENT_MONTH);
		putInProofOrderVals(doc, ProofOrder.EVENT_DAY);
		putInProofOrderVals(doc, ProofOrder.EVENT_YEAR);
		putInProofOrderVals(doc, ProofOrder.EVENT_CITY);
		putInProofOrderVals(doc, ProofOrder.EVENT_STATE);
		putInProofOrderVals(doc, ProofOrder.INSERT_STUDIO_LOGO);
		putInProofOrderVals(doc, ProofOrder.PROOF_INSERT_FILE_NAME);
		putInProofOrderVals(doc, ProofOrder.PROOF_WATERMARK);
		putInProofOrderVals(doc, ProofOrder.PROOF_LUSTRE_COATING);
		putInProofOrderVals(doc, ProofOrder.PROOF_SMALL_PRINT_TEXTURE);
		putInProofOrderVals(doc, ProofOrder.D_S_NAME);
		putInProofOrderVals(doc, ProofOrder.D_S_ADDRESS1);
		putInProofOrderVals(doc, ProofOrder.D_S_ADDRESS2);
		putInProofOrderVals(doc, ProofOrder.D_S_CITY);
		putInProofOrderVals(doc, ProofOrder.D_S_STATE);
		putInProofOrderVals(doc, ProofOrder.D_S_ZIP);
		putInProofOrderVals(doc, ProofOrder.SKIP_COLOR_CORRECTION);
		putInProofOrderVals(doc, ProofOrder.ORDER_ID);
		putInProofOrderVals(doc, ProofOrder.DIGITAL_FRAME_TYPE);
		putInProofOrderVals(doc, ProofOrder.COVER_IMAGE);
		putInProofOrderVals(doc, ProofOrder.EVENT_TEXT_LINE_1);
		putInProofOrderVals(doc, ProofOrder.EVENT_TEXT_LINE_2);
		putInProofOrderVals(doc, ProofOrder.EVENT_TEXT_LINE_3);
		putInProofOrderVals(doc, ProofOrder.CROP_IMAGES);

		// If no id value was stored, order_id is null. save() then builds the file name with
		// String.valueOf, which gives "null.xml".
		order_id = (String) proofOrderVals.get(ORDER_ID);

		// Assign ordered images to the array list.
		loadOrderedImages(doc);
		// This always returns true; failures surface as the declared exceptions instead.
		return true;
	}

	// Assign proof order values to the hash table.
	private void putInProofOrderVals(Document doc, String key) {
		// If the lookup throws, the key is left out of the map. If it returns null, null is
		// stored. The getters treat both cases alike and fall back to their default.
		try {
			String value = XmlUtils.getNodeValue(doc, key);
			proofOrderVals.put(key, value);
		} catch (Exception e) {
		}
	}

	// Assign order images to the array list.
	private void loadOrderedImages(Document doc) {

		// The list is rebuilt on every load, so images from an earlier state are dropped. Only
		// elements whose value is not null are added.
		orderedImages = new ArrayList();

		NodeList nList = doc.getElementsByTagName(ORDERED_IMAGE);

		for (int ct = 0; ct < nList.getLength(); ct++) {
			Node node = nList.item(ct);
			if (node instanceof Element) {
				Element elem = (Element) node;
				String imageName = XmlUtils.getNodeValue(elem);
				if (imageName != null) {
					orderedImages.add(imageName);
				}
			}
		}
	}

	/**
	 * ProofOrder.toString(). Returns the order name as the display string
	 * for the object.
	 * @return String.
	 */
	public String toString() {
		// getOrderName never returns null, so an order without a name shows as "ORDER NAME
		// MISSING".
		return getOrderName();
	}

	/**
	 * ProofOrder.setOrderName(). Set order name.
	 * @param	name		order name.
	 * @return void.
	 */
	public void setOrderName(String name) {
		proofOrderVals.remove(ORDER_NAME);
		proofOrderVals.put(ORDER_NAME, name);
	}

	/**
	 * ProofOrder.getOrderName(). Get order name.
	 * @return String
	 */
	public String getOrderName() {
		String val = (String) proofOrderVals.get(ORDER_NAME);
		return val == null ? "ORDER NAME MISSING" : val;
	}

	/**
	 * ProofOrder.setOrderGroup(). Set order group
	 * @param	group		order group
	 * @return void.
	 */
	public void setOrderGroup(ImageGroup group) {
		orderGroup = group;
	}

	/**
	 * ProofOrder.getOrderGroup(). Get order group
	 * @return ImageGroup
	 */
	public ImageGroup getOrderGroup() {
		return orderGroup;
	}

	/**
	 * ProofOrder.setProofSetQty(). Set the proof print Qty.
	 * @param	qty		print qty.
	 * @return void.
	 */
	public void setProofSetQty(int qty) {
		// There is no range check, so zero or a negative quantity is stored and shown as given in
		// the order description.
		proofSetQty = qty;
	}

	/**
	 * ProofOrder.getProofSetQty(). Get the proof print Qty.
	 * @return int
	 */
	public int getProofSetQty() {
		return proofSetQty;
	}

	/**
	 * ProofOrder.setAsProofBook(). Set the order type.
	 * @param	b		order type
	 * @return void.
	 */
	public void setAsProofBook(boolean b) {
		proofOrderVals.remove(PROOF_BOOK_ORDER);
		proofOrderVals.put(PROOF_BOOK_ORDER, String.valueOf(b));
	}

	/**
	 * ProofOrder.isProofBookOrder(). Get the order type. proof book or not.
	 * @return boolean
	 */
	public boolean isProofBookOrder() {
		String val = (String) proofOrderVals.get(PROOF_BOOK_ORDER);
		// A missing key, or any stored text other than "true" in any letter case, reads as false.
		// The other flag getters in this class follow the same rule.
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * ProofOrder.setDropShip(). Set the drop ship flag
	 * @param	dropShip	drop ship.
	 * @return void.
	 */
	public void setDropShip(boolean dropShip) {
		proofOrderVals.remove(DROP_SHIP);
		proofOrderVals.put(DROP_SHIP, String.valueOf(dropShip));
	}

	/**
	 * ProofOrder.getDropShip(). Get the order drop ship flag.
	 * @return boolean
	 */
	public boolean getDropShip() {
		String val = (String) proofOrderVals.get(DROP_SHIP);
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * ProofOrder.setCropImages(). Set the crop images flag
	 * @param	crop	crop flag.
	 * @return void.
	 */
	public void setCropImages(boolean crop) {
		proofOrderVals.remove(CROP_IMAGES);
		proofOrderVals.put(CROP_IMAGES, String.valueOf(crop));
	}

	/**
	 * ProofOrder.getCropImages(). Get the crop images flag.
	 * @return boolean
	 */
	public boolean getCropImages() {
		String val = (String) proofOrderVals.get(CROP_IMAGES);
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * ProofOrder.setSkipColorCorrection(). Set the order skip color correction flag.
	 * @param	b		skip color correction
	 * @return void.
	 */
	public void setSkipColorCorrection(boolean b) {
		proofOrderVals.remove(SKIP_COLOR_CORRECTION);
		proofOrderVals.put(SKIP_COLOR_CORRECTION, String.valueOf(b));
	}

	/**
	 * ProofOrder.getSkipColorCorrection(). Get the order skip color correction flag.
	 * @return boolean
	 */
	public boolean getSkipColorCorrection() {
		String val = (String) proofOrderVals.get(SKIP_COLOR_CORRECTION);
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * ProofOrder.setOrderSize(). Set the proof order size.
	 * @param	iSize		order size.
	 * @return void.
	 */
	public void setOrderSize(String iSize) {
		proofOrderVals.remove(ORDER_SIZE);
		proofOrderVals.put(ORDER_SIZE, iSize);
	}

	/**
	 * ProofOrder.getOrderSize(). Get the proof order size.
	 * @return String
	 */
	public String getOrderSize() {
		String val = (String) proofOrderVals.get(ORDER_SIZE);
		// The default depends on the global bIsMillers flag. When it is set, a missing size reads
		// as "4x5"; otherwise it stays null and toXml passes that null on.
		if (ImageMain.mainImageMain.bIsMillers)
			return val == null ? "4x5" : val;
		else
			return val == null ? null : val;
	}

	/**
	 * ProofOrder.setOrderSizeId(). Set the proof order size id.
	 * @param	id		order size id.
	 * @return void.
	 */
	public void setOrderSizeId(String id) {
		proofOrderVals.remove(ORDER_SIZE_ID);
		proofOrderVals.put(ORDER_SIZE_ID, id);
	}

	/**
	 * ProofOrder.getOrderSizeId(). Get the proof order size id.
	 * @return String
	 */
	public String getOrderSizeId() {
		return (String) proofOrderVals.get(ORDER_SIZE_ID);
	}
	/**
	 * ProofOrder.setProofBookSheetSize(). Set the proof book sheet size.
	 * @param	size		proof book sheet size.
	 * @return void.
	 */
	public void setProofBookSheetSize(String size) {
		proofOrderVals.remove(SHEET_SIZE);
		proofOrderVals.put(SHEET_SIZE, size);
	}

	/**
	 * ProofOrder.getProofBookSheetSize(). Get the proof book sheet size.
	 * @return String
	 */
	public String getProofBookSheetSize() {
		String val = (String) proofOrderVals.get(SHEET_SIZE);
		// With bIsMillers set, a missing sheet size reads as "8x10"; otherwise it stays null.
		if (ImageMain.mainImageMain.bIsMillers)
			return val == null ? "8x10" : val;
		else
			return val == null ? null : val;
	}

	/**
	 * ProofOrder.setProofBookImagesPerPage(). Set the proof book images per page
	 * @param	numImages	images per page.
	 * @return void.
	 */
	public void setProofBookImagesPerPage(String numImages) {
		proofOrderVals.remove(IMAGES_PER_SHEET);
		proofOrderVals.put(IMAGES_PER_SHEET, numImages);
	}

	/**
	 * ProofOrder.getProofBookImagesPerPage(). Get the images per page.
	 * @return String
	 */
	public String getProofBookImagesPerPage() {
		String val = (String) proofOrderVals.get(IMAGES_PER_SHEET);
		// Both branches give the same default, "6". The background color ("Black"), album options
		// ("Proof Sheets Only") and event type ("Wedding") likewise default the same way whatever
		// the flag. Only order size and sheet size change with it.
		if (ImageMain.mainImageMain.bIsMillers)
			return val == null ? "6" : val;
		else
			return val == null ? "6" : val;
	}

	/**
	 * ProofOrder.setProofBookBackgroundColor(). Set the proof book background color
	 * @param	val		background color.
	 * @return void.
	 */
	public void setProofBookBackgroundColor(String val) {
		proofOrderVals.remove(BACKGROUND_COLOR);
		proofOrderVals.put(BACKGROUND_COLOR, val);
	}

	/**
	 * ProofOrder.getProofBookBackgroundColor(). Get the proof book background color
	 * @return String
	 */
	public String getProofBookBackgroundColor() {
		String val = (String) proofOrderVals.get(BACKGROUND_COLOR);
		if (ImageMain.mainImageMain.bIsMillers)
			return val == null ? "Black" : val;
		else
			return val == null ? "Black" : val;
	}

	/**
	 * ProofOrder.setProofBookInsertFileNames(). Set the proof book flag for inserting file names
	 * @param	b		insert file names.
	 * @return void.
	 */
	public void setProofBookInsertFileNames(boolean b) {
		proofOrderVals.remove(PRINT_PROOF_BOOK_FILE_NAMES);
		proofOrderVals.put(PRINT_PROOF_BOOK_FILE_NAMES, String.valueOf(b));
	}

	/**
	 * ProofOrder.getProofBookInsertFileNames(). Get the proof book flag for inserting file names
	 * @return boolean
	 */
	public boolean getProofBookInsertFileNames() {
		String val = (String) proofOrderVals.get(PRINT_PROOF_BOOK_FILE_NAMES);
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * ProofOrder.getProofBookInsertPages(). Get the proof book flag for inserting blank pages
	 * @return boolean
	 */
	public boolean getProofBookInsertPages() {
		// Album option flags are case-sensitive substring tests on the album options text, so
		// "Spiral Bound" makes getProofBookIsSpiralBound true. The default "Proof Sheets Only"
		// contains none of "Insert", "Eurohyde", "Spiral" or "Slip", so these flags stay false
		// until options are set.
		int i = getProofBookAlbumOptions().indexOf("Insert");
		if (i != -1)
			return true;
		else
			return false;
	}

	/**
	 * ProofOrder.getProofBookUserEurohydeCover(). Get the proof book flag for using Eurohyde cover.
	 * @return boolean
	 */
	public boolean getProofBookUserEurohydeCover() {
		int i = getProofBookAlbumOptions().indexOf("Eurohyde");
		if (i != -1)
			return true;
		else
			return false;
	}

	/**
	 * ProofOrder.setProofBookBackgroundImage(). Set the proof book background image.
	 * @param	val		background image.
	 * @return void.
	 */
	public void setProofBookBackgroundImage(String val) {
		proofOrderVals.remove(BACKGROUND_IMAGE);
		proofOrderVals.put(BACKGROUND_IMAGE, val);
	}

	/**
	 * ProofOrder.getProofBookBackgroundImage(). Get the proof book background image.
	 * @return String
	 */
	public String getProofBookBackgroundImage() {
		String val = (String) proofOrderVals.get(BACKGROUND_IMAGE);
		// Text settings such as the background and cover image, last names, city, state, text
		// lines and shipping fields default to "" rather than null. Callers can concatenate them
		// without a null check, and toXml writes empty elements for them.
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setProofBookCoverImage(). Set the proof book cover image.
	 * @param	val		cover image.
	 * @return void.
	 */
	public void setProofBookCoverImage(String val) {
		proofOrderVals.remove(COVER_IMAGE);
		proofOrderVals.put(COVER_IMAGE, val);
	}

	/**
	 * ProofOrder.getProofBookCoverImage(). Get the proof book cover image.
	 * @return String
	 */
	public String getProofBookCoverImage() {
		String val = (String) proofOrderVals.get(COVER_IMAGE);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setProofBookAlbumOptions(). Set the proof book album options
	 * @param	val		album options.
	 * @return void.
	 */
	public void setProofBookAlbumOptions(String val) {
		proofOrderVals.remove(ALBUM_OPTIONS);
		proofOrderVals.put(ALBUM_OPTIONS, val);
	}

	/**
	 * ProofOrder.getProofBookAlbumOptions(). Get the proof book album options
	 * @return String
	 */
	public String getProofBookAlbumOptions() {
		String val = (String) proofOrderVals.get(ALBUM_OPTIONS);
		if (ImageMain.mainImageMain.bIsMillers)
			return val == null ? "Proof Sheets Only" : val;
		else
			return val == null ? "Proof Sheets Only" : val;

	}

	/**
	 * ProofOrder.getProofBookIsSpiralBound(). Get the proof book using spiral binding
	 * @return boolean
	 */
	public boolean getProofBookIsSpiralBound() {
		int i = getProofBookAlbumOptions().indexOf("Spiral");
		if (i != -1)
			return true;
		else
			return false;
	}

	/**
	 * ProofOrder.getProofBookUseSlipCover(). Get the proof book using slip cover binding
	 * @return boolean
	 */
	public boolean getProofBookUseSlipCover() {
		int i = getProofBookAlbumOptions().indexOf("Slip");
		if (i != -1)
			return true;
		else
			return false;
	}

	/**
	 * ProofOrder.setProofBookEventType(). Set the proof book event type
	 * @param	val		event type.
	 * @return void.
	 */
	public void setProofBookEventType(String val) {
		proofOrderVals.remove(EVENT_TYPE);
		proofOrderVals.put(EVENT_TYPE, val);
	}

	/**
	 * ProofOrder.getProofBookEventType(). Get the proof book event type
	 * @return String
	 */
	public String getProofBookEventType() {
		String val = (String) proofOrderVals.get(EVENT_TYPE);
		if (ImageMain.mainImageMain.bIsMillers)
			return val == null ? "Wedding" : val;
		else
			return val == null ? "Wedding" : val;
	}

	/**
	 * ProofOrder.setLastName1(). Set the last name of the customer
	 * @param	val		last name.
	 * @return void.
	 */
	public void setLastName1(String val) {
		proofOrderVals.remove(LAST_NAME_1);
		proofOrderVals.put(LAST_NAME_1, val);
	}

	/**
	 * ProofOrder.getLastName1(). Get the last name of the customer
	 * @return String
	 */
	public String getLastName1() {
		String val = (String) proofOrderVals.get(LAST_NAME_1);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setLastName2(). Set the last name of the second person
	 * @param	val		last name.
	 * @return void.
	 */
	public void setLastName2(String val) {
		proofOrderVals.remove(LAST_NAME_2);
		proofOrderVals.put(LAST_NAME_2, val);
	}

	/**
	 * ProofOrder.getLastName2(). Get the last name of the second person
	 * @return String
	 */
	public String getLastName2() {
		String val = (String) proofOrderVals.get(LAST_NAME_2);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setEventMonth(). Set the event month
	 * @param	val		event month.
	 * @return void.
	 */
	public void setEventMonth(String val) {
		proofOrderVals.remove(EVENT_MONTH);
		proofOrderVals.put(EVENT_MONTH, val);
	}

	/**
	 * ProofOrder.getEventMonth(). Get the event month
	 * @return String
	 */
	public String getEventMonth() {
		String val = (String) proofOrderVals.get(EVENT_MONTH);
		// The placeholders "Month", "Day" and "Year" are saved to the file as ordinary text, and
		// getEventDate uses them as they are.
		return val == null ? "Month" : val;
	}

	/**
	 * ProofOrder.setEventDay(). Set the event day
	 * @param	val		event day.
	 * @return void.
	 */
	public void setEventDay(String val) {
		proofOrderVals.remove(EVENT_DAY);
		proofOrderVals.put(EVENT_DAY, val);
	}

	/**
	 * ProofOrder.getEventDay(). Get the event day
	 * @return String
	 */
	public String getEventDay() {
		String val = (String) proofOrderVals.get(EVENT_DAY);
		return val == null ? "Day" : val;
	}

	/**
	 * ProofOrder.setEventYear(). Set the event year
	 * @param	val		event year.
	 * @return void.
	 */
	public void setEventYear(String val) {
		proofOrderVals.remove(EVENT_YEAR);
		proofOrderVals.put(EVENT_YEAR, val);
	}

	/**
	 * ProofOrder.getEventYear(). Get the event year
	 * @return String
	 */
	public String getEventYear() {
		String val = (String) proofOrderVals.get(EVENT_YEAR);
		return val == null ? "Year" : val;
	}

	/**
	 * ProofOrder.getEventDate(). Get the event date
	 * @return String
	 */
	public String	getEventDate()
	{
		String		date = "";
		String[]	months = SystemUtils.getMonthsOfYear();
		String		curMo = getEventMonth();

		// The month part is the stored month's index in SystemUtils.getMonthsOfYear(), so a month
		// found at index 3 gives "3/". Matching is exact and case-sensitive. If nothing matches,
		// as with the default "Month", the month part is left out and the defaults alone give
		// "Day/Year".
		for (int ct = 0; ct < months.length; ct++)
		{
			if (months[ct].equals(curMo))
			{
				date += String.valueOf(ct) + "/";
				break;
			}
		}

		date += getEventDay() + "/";
		date += getEventYear();

		return date;
	}

	/**
	 * ProofOrder.setEventCity(). Set the event city
	 * @param	val		event city.
	 * @return void.
	 */
	public void setEventCity(String val) {
		proofOrderVals.remove(EVENT_CITY);
		proofOrderVals.put(EVENT_CITY, val);
	}

	/**
	 * ProofOrder.getEventCity(). Get the event city
	 * @return String
	 */
	public String getEventCity() {
		String val = (String) proofOrderVals.get(EVENT_CITY);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setEventState(). Set the event state
	 * @param	val		event state.
	 * @return void.
	 */
	public void setEventState(String val) {
		proofOrderVals.remove(EVENT_STATE);
		proofOrderVals.put(EVENT_STATE, val);
	}
	/**
	 * ProofOrder.getEventState(). Get the event state
	 * @return String
	 */
	public String getEventState() {
		String val = (String) proofOrderVals.get(EVENT_STATE);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setEventTextLine1(). Set the event text line 1
	 * @param	txt		text line.
	 * @return void.
	 */
	public void setEventTextLine1(String txt) {
		proofOrderVals.remove(EVENT_TEXT_LINE_1);
		proofOrderVals.put(EVENT_TEXT_LINE_1, txt);
	}
	/**
	 * ProofOrder.getEventTextLine1(). Get the event text line 1
	 * @return String
	 */
	public String getEventTextLine1() {
		String val = (String) proofOrderVals.get(EVENT_TEXT_LINE_1);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setEventTextLine2(). Set the event text line 2
	 * @param	txt		text line.
	 * @return void.
	 */
	public void setEventTextLine2(String txt) {
		proofOrderVals.remove(EVENT_TEXT_LINE_2);
		proofOrderVals.put(EVENT_TEXT_LINE_2, txt);
	}
	/**
	 * ProofOrder.getEventTextLine2(). Get the event text line 2
	 * @return String
	 */
	public String getEventTextLine2() {
		String val = (String) proofOrderVals.get(EVENT_TEXT_LINE_2);
		return val == null ? "" : val;
	}
	/**
	 * ProofOrder.setEventTextLine3(). Set the event text line 3
	 * @param	txt		text line.
	 * @return void.
	 */
	public void setEventTextLine3(String txt) {
		proofOrderVals.remove(EVENT_TEXT_LINE_3);
		proofOrderVals.put(EVENT_TEXT_LINE_3, txt);
	}
	/**
	 * ProofOrder.getEventTextLine3(). Get the event text line 3
	 * @return String
	 */
	public String getEventTextLine3() {
		String val = (String) proofOrderVals.get(EVENT_TEXT_LINE_3);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setDSName(). Set the name of the person being shipping to
	 * @param	val		name.
	 * @return void.
	 */
	public void setDSName(String val) {
		proofOrderVals.remove(D_S_NAME);
		proofOrderVals.put(D_S_NAME, val);
	}

	/**
	 * ProofOrder.getDSName(). Get the name of the person being shipping to
	 * @return String
	 */
	public String getDSName() {
		String val = (String) proofOrderVals.get(D_S_NAME);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setDSAddress1(). Set the shipping address line 1
	 * @param	val		address line.
	 * @return void.
	 */
	public void setDSAddress1(String val) {
		proofOrderVals.remove(D_S_ADDRESS1);
		proofOrderVals.put(D_S_ADDRESS1, val);
	}

	/**
	 * ProofOrder.getDSAddress1(). Get the shipping address line 1
	 * @return String
	 */
	public String getDSAddress1() {
		String val = (String) proofOrderVals.get(D_S_ADDRESS1);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setDSAddress2(). Set the shipping address line 2
	 * @param	val		address line.
	 * @return void.
	 */
	public void setDSAddress2(String val) {
		proofOrderVals.remove(D_S_ADDRESS2);
		proofOrderVals.put(D_S_ADDRESS2, val);
	}

	/**
	 * ProofOrder.getDSAddress2(). Get the shipping address line 2
	 * @return String
	 */
	public String getDSAddress2() {
		String val = (String) proofOrderVals.get(D_S_ADDRESS2);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setDSCity(). Set the shipping city
	 * @param	val		city.
	 * @return void.
	 */
	public void setDSCity(String val) {
		proofOrderVals.remove(D_S_CITY);
		proofOrderVals.put(D_S_CITY, val);
	}

	/**
	 * ProofOrder.getDSCity(). Get the shipping city
	 * @return String
	 */
	public String getDSCity() {
		String val = (String) proofOrderVals.get(D_S_CITY);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setDSState(). Set the shipping state
	 * @param	val		state.
	 * @return void.
	 */
	public void setDSState(String val) {
		proofOrderVals.remove(D_S_STATE);
		proofOrderVals.put(D_S_STATE, val);
	}

	/**
	 * ProofOrder.getDSState(). Get the shipping state
	 * @return String
	 */
	public String getDSState() {
		String val = (String) proofOrderVals.get(D_S_STATE);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setDSZip(). Set the shipping zip code
	 * @param	val		zip code.
	 * @return void.
	 */
	public void setDSZip(String val) {
		proofOrderVals.remove(D_S_ZIP);
		proofOrderVals.put(D_S_ZIP, val);
	}

	/**
	 * ProofOrder.getDSZip(). Get the shipping zip code
	 * @return String
	 */
	public String getDSZip() {
		String val = (String) proofOrderVals.get(D_S_ZIP);
		return val == null ? "" : val;
	}

	/**
	 * ProofOrder.setDigitalFrameType(). Set the digital frame type
	 * @param	val		frame type.
	 * @return void.
	 */
	public void setDigitalFrameType(String val) {
		proofOrderVals.remove(DIGITAL_FRAME_TYPE);
		proofOrderVals.put(DIGITAL_FRAME_TYPE, val);
	}

	/**
	 * ProofOrder.getDigitalFrameType(). Get the digital frame type
	 * @return String
	 */
	public String getDigitalFrameType()
	{
		String val = (String) proofOrderVals.get(DIGITAL_FRAME_TYPE);
		// This default text is what gets written to the file when no frame type was set.
		return val == null ? "No Frame on this order" : val;
	}

	/**
	 * ProofOrder.setInsertStudioLogo(). Set the flag for inserting the studio logo
	 * @param	b		insert studio logo.
	 * @return void.
	 */
	public void setInsertStudioLogo(boolean b) {
		proofOrderVals.remove(INSERT_STUDIO_LOGO);
		proofOrderVals.put(INSERT_STUDIO_LOGO, String.valueOf(b));
	}

	/**
	 * ProofOrder.getInsertStudioLogo(). Get the flag for inserting the studio logo
	 * @return boolean
	 */
	public boolean getInsertStudioLogo() {
		String val = (String) proofOrderVals.get(INSERT_STUDIO_LOGO);
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * ProofOrder.setInsertProofFileName(). Set the flag for inserting the proof file name
	 * @param	b		insert proof file name.
	 * @return void.
	 */
	public void setInsertProofFileName(boolean b) {
		proofOrderVals.remove(PROOF_INSERT_FILE_NAME);
		proofOrderVals.put(PROOF_INSERT_FILE_NAME, String.valueOf(b));
	}

	/**
	 * ProofOrder.getInsertProofFileName(). Get the flag for inserting the proof file name
	 * @return boolean
	 */
	public boolean getInsertProofFileName() {
		String val = (String) proofOrderVals.get(PROOF_INSERT_FILE_NAME);
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * ProofOrder.setUseWatermark(). Set the flag for inserting the proof watermark
	 * @param	b		insert watermark.
	 * @return void.
	 */
	public void setUseWatermark(boolean b) {
		proofOrderVals.remove(PROOF_WATERMARK);
		proofOrderVals.put(PROOF_WATERMARK, String.valueOf(b));
	}

	/**
	 * ProofOrder.getUseWatermark(). Get the flag for inserting the proof watermark
	 * @return boolean
	 */
	public boolean getUseWatermark() {
		String val = (String) proofOrderVals.get(PROOF_WATERMARK);
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * ProofOrder.setUseLustreCoating(). Set the flag for specifying a proof Lustre coating
	 * @param	b		lustre coating.
	 * @return void.
	 */
	public void setUseLustreCoating(boolean b) {
		proofOrderVals.remove(PROOF_LUSTRE_COATING);
		proofOrderVals.put(PROOF_LUSTRE_COATING, String.valueOf(b));
	}

	/**
	 * ProofOrder.getUseLustreCoating(). Get the flag for specifying a proof Lustre coating
	 * @return boolean
	 */
	public boolean getUseLustreCoating() {
		String val = (String) proofOrderVals.get(PROOF_LUSTRE_COATING);
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * ProofOrder.setPrintBorderAroundImages(). Set the flag for a border around images
	 * @param	b		border images.
	 * @return void.
	 */
	public void setPrintBorderAroundImages(boolean b) {
		proofOrderVals.remove(PRINT_BORDER_AROUND_IMAGE);
		proofOrderVals.put(PRINT_BORDER_AROUND_IMAGE, String.valueOf(b));
	}

	/**
	 * ProofOrder.getPrintBorderAroundImages(). Get the flag for a border around images
	 * @return boolean
	 */
	public boolean getPrintBorderAroundImages() {
		String val = (String) proofOrderVals.get(PRINT_BORDER_AROUND_IMAGE);
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * ProofOrder.setUseSmallPrintTexture(). Set the flag for the small print texture
	 * @param	b		small print texture.
	 * @return void.
	 */
	public void setUseSmallPrintTexture(boolean b) {
		proofOrderVals.remove(PROOF_SMALL_PRINT_TEXTURE);
		proofOrderVals.put(PROOF_SMALL_PRINT_TEXTURE, String.valueOf(b));
	}

	/**
	 * ProofOrder.getUseSmallPrintTexture(). Get the flag for the small print texture
	 * @return boolean
	 */
	public boolean getUseSmallPrintTexture() {
		String val = (String) proofOrderVals.get(PROOF_SMALL_PRINT_TEXTURE);
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * ProofOrder.getOrderDataMap(). Get order data map
	 * @return HashMap
	 */
	public HashMap getOrderDataMap() {
		// Returns the live map, not a copy. Changes made through it show up in the getters and in
		// the next save.
		return this.proofOrderVals;
	}

	/**
	 * ProofOrder.getStudioLogoID(). Get the id of the studio logo
	 * @return String
	 */
	public String getStudioLogoID() {
		return this.studioLogoId;
	}

	/**
	 * ProofOrder.getFileNameID(). Get the id of the file name
	 * @return String
	 */
	public String getFileNameID() {
		return this.fileNameId;
	}

	/**
	 * ProofOrder.getWatermarkID(). Get the id of the watermark
	 * @return String
	 */
	public String getWatermarkID() {
		return this.watermarkId;
	}

	/**
	 * ProofOrder.setStudioLogo(). Set the id of the studio logo
	 * @param	id		studio log id.
	 * @return void.
	 */
	public void setStudioLogo(String id) {
		this.studioLogoId = id;
	}

	/**
	 * ProofOrder.setFileName(). Set the id of the file name
	 * @param	id		file name id.
	 * @return void.
	 */
	public void setFileName(String id) {
		this.fileNameId = id;
	}
	/**
	 * ProofOrder.setWatermark(). Set the id of the watermark
	 * @param	id		watermark id.
	 * @return void.
	 */
	public void setWatermark(String id) {
		this.watermarkId = id;
	}

	/**
	 * ProofOrder.getOrderDescription(). Get the order description
	 * @return ArrayList
	 */
	public ArrayList getOrderDescription(boolean useHTML, boolean isMillers) {
		ArrayList list = new ArrayList();

		// In HTML mode the header is a single entry. In text mode it is an indented title followed
		// by an empty entry, and the image section below follows the same pattern.
		if (useHTML) {
			list.add("<font size=4><b>Order Information</b></font><font size=3>");
		}
		else {
			list.add("      Order Information");
			list.add("");
		}

		list.add("Order Description : " + getOrderName());
		list.add("No Corrections : " + getSkipColorCorrection());
		list.add("Print Qty : " + getProofSetQty());

		// The isMillers parameter chooses which lines are listed. The getters still take their
		// defaults from the global ImageMain flag, so the two can disagree, for example a null
		// print size shown as "null".
		if (isMillers) {
			if (isProofBookOrder()) {
				list.add("Page Size : " + getProofBookSheetSize());
				list.add("Images Per Page : " + getProofBookImagesPerPage());
				list.add("Background Color : " + getProofBookBackgroundColor());
				// The background image line appears only when the color is "image" in any letter
				// case. The stored background image value is used as the project image id whose
				// name is shown.
				if (getProofBookBackgroundColor().equalsIgnoreCase("image")) {
					String imageName = ImageMain.mainImageMain.getProject().getImageData(getProofBookBackgroundImage()).getName();
					list.add("Background Image : " + imageName);
				}
				list.add("Print Filenames : " + getProofBookInsertFileNames());
				list.add("Album Options : " + getProofBookAlbumOptions());
				list.add("Eurohyde Cover : " + getProofBookUserEurohydeCover());
				list.add("Print Border Around Images : " + getPrintBorderAroundImages());
				list.add("Portfolio Type : " + getProofBookEventType());
			}
			else {
				list.add("Print size : " + getOrderSize());
				list.add("Digital Frame : " + getDigitalFrameType());
				list.add("Insert Studio Logo : " + getInsertStudioLogo());
				list.add("Insert File Name : " + getInsertProofFileName());
				list.add("Insert Proof Watermark : " + getUseWatermark());
				list.add("Lustre Coating : " + getUseLustreCoating());
				list.add("Small Print Texture : " + getUseSmallPrintTexture());
			}
		}
		else {
			list.add("Print size : " + getOrderSize());
			list.add("Digital Frame : " + getDigitalFrameType());
			list.add("Insert Studio Logo : " + getInsertStudioLogo());
			list.add("Insert File Name : " + getInsertProofFileName());
			list.add("Insert Proof Watermark : " + getUseWatermark());
		}

		list.add("");

		// The image section is listed only when an order group has been set. Each entry in the
		// group's image list is cast to String, used as a project image id and shown by its name,
		// in list order.
		if (getOrderGroup() != null) {
			if (useHTML) {
				list.add("<font size=4><b>Images In Order</b></font><font size=3>");
			}
			else {
				list.add("      Images In Order");
				list.add("");
			}

			// Add ordered images.
			Iterator itr = getOrderGroup().getImageList().iterator();

			while (itr.hasNext()) {
				list.add(ImageMain.mainImageMain.getProject().getImageData((String)itr.next()).getName());
			}
		}

		return list;
	}

	/**
	 * Writes the proof order to disk as an xml file.
	 */
	public synchronized void save() throws IOException, ParserConfigurationException {

		// Write the order file
		Document doc = toXml();

		// The file goes into the proofing order directory as "<order_id>.xml". FileOutputStream
		// replaces an existing file of that name, so a later save overwrites the earlier copy.
		// Because save is synchronized, two saves of the same object do not interleave their
		// writes.
		File outFile = new File(proofing.getProofOrderDir(), new StringBuffer(String.valueOf(order_id)).append(".xml").toString());
		OutputStream fout = new FileOutputStream(outFile);
		try {
			XmlQuickFix.saveDocument(doc, fout);

			fout.flush();
		} finally {
			fout.close();
		}
	}
	/**
	 * ProofOrder.toXml(). Exports the xml document containing the
	 * object data.
	 * @return Document.
	 * @exception ParserConfigurationException
	 */
	public Document toXml() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();

		Document doc = docBuilder.newDocument();
		// The root element is "millers-proofing" whatever the bIsMillers flag says.
		Element root = doc.createElement(MILLERS_PROOFING);

		// Every element written here needs a putInProofOrderVals call with the same key in
		// loadXML, or its value is lost on the next load. Values come through the getters, so
		// missing entries are written as their defaults. For example, an order loaded without
		// event-month is saved with "Month", and one without a name is saved as "ORDER NAME
		// MISSING".
		root.appendChild(XmlUtils.createNode(doc, ORDER_ID,	order_id));
		root.appendChild(XmlUtils.createNode(doc, ORDER_NAME, getOrderName()));
		root.appendChild(XmlUtils.createNode(doc, PROOF_BOOK_ORDER, String.valueOf(isProofBookOrder())));
		root.appendChild(XmlUtils.createNode(doc, ORDER_SIZE, getOrderSize()));
		root.appendChild(XmlUtils.createNode(doc, ORDER_SIZE_ID, getOrderSizeId()));
		root.appendChild(XmlUtils.createNode(doc, SHEET_SIZE, getProofBookSheetSize()));
		root.appendChild(XmlUtils.createNode(doc, DROP_SHIP, String.valueOf(getDropShip())));
		root.appendChild(XmlUtils.createNode(doc, IMAGES_PER_SHEET, getProofBookImagesPerPage()));
		root.appendChild(XmlUtils.createNode(doc, BACKGROUND_COLOR, getProofBookBackgroundColor()));
		root.appendChild(XmlUtils.createNode(doc, BACKGROUND_IMAGE, getProofBookBackgroundImage()));
		root.appendChild(XmlUtils.createNode(doc, COVER_IMAGE, getProofBookCoverImage()));
		root.appendChild(XmlUtils.createNode(doc, ALBUM_OPTIONS, getProofBookAlbumOptions()));
		root.appendChild(XmlUtils.createNode(doc, PRINT_PROOF_BOOK_FILE_NAMES, String.valueOf(getProofBookInsertFileNames())));
		root.appendChild(XmlUtils.createNode(doc, PRINT_BORDER_AROUND_IMAGE, String.valueOf(getPrintBorderAroundImages())));
		root.appendChild(XmlUtils.createNode(doc, EVENT_TYPE, getProofBookEventType()));
		root.appendChild(XmlUtils.createNode(doc, LAST_NAME_1, getLastName1()));
		root.appendChild(XmlUtils.createNode(doc, LAST_NAME_2, getLastName2()));
		root.appendChild(XmlUtils.createNode(doc, EVENT_MONTH, getEventMonth()));
		root.appendChild(XmlUtils.createNode(doc, EVENT_DAY, getEventDay()));
		root.appendChild(XmlUtils.createNode(doc, EVENT_YEAR, getEventYear()));
		root.appendChild(XmlUtils.createNode(doc, EVENT_CITY, getEventCity()));
		root.appendChild(XmlUtils.createNode(doc, EVENT_STATE, getEventState()));
		root.appendChild(XmlUtils.createNode(doc, INSERT_STUDIO_LOGO, String.valueOf(getInsertStudioLogo())));
		root.appendChild(XmlUtils.createNode(doc, PROOF_INSERT_FILE_NAME, String.valueOf(getInsertProofFileName())));
		root.appendChild(XmlUtils.createNode(doc, PROOF_WATERMARK, String.valueOf(getUseWatermark())));
		root.appendChild(XmlUtils.createNode(doc, PROOF_LUSTRE_COATING, String.valueOf(getUseLustreCoating())));
		root.appendChild(XmlUtils.createNode(doc, PROOF_SMALL_PRINT_TEXTURE,String.valueOf(getUseSmallPrintTexture())));
		root.appendChild(XmlUtils.createNode(doc, D_S_NAME, getDSName()));
		root.appendChild(XmlUtils.createNode(doc, D_S_ADDRESS1, getDSAddress1()));
		root.appendChild(XmlUtils.createNode(doc, D_S_ADDRESS2, getDSAddress2()));
		root.appendChild(XmlUtils.createNode(doc, D_S_CITY, getDSCity()));
		root.appendChild(XmlUtils.createNode(doc, D_S_STATE, getDSState()));
		root.appendChild(XmlUtils.createNode(doc, D_S_ZIP, getDSZip()));
		root.appendChild(XmlUtils.createNode(doc, SKIP_COLOR_CORRECTION, String.valueOf(getSkipColorCorrection())));
		root.appendChild(XmlUtils.createNode(doc, DIGITAL_FRAME_TYPE, getDigitalFrameType()));
		root.appendChild(XmlUtils.createNode(doc, EVENT_TEXT_LINE_1, getEventTextLine1()));
		root.appendChild(XmlUtils.createNode(doc, EVENT_TEXT_LINE_2, getEventTextLine2()));
		root.appendChild(XmlUtils.createNode(doc, EVENT_TEXT_LINE_3, getEventTextLine3()));
		root.appendChild(XmlUtils.createNode(doc, CROP_IMAGES, String.valueOf(getCropImages())));

		// Ordered images are nested as one ordered-image element per entry inside a single
		// ordered-images element, in list order. An empty list still writes an empty
		// ordered-images element.
		if (orderedImages != null) {
			Element orderedImagesElement = doc.createElement(ORDERED_IMAGES);

			Iterator itr = orderedImages.iterator();

			while (itr.hasNext()) {
				String imageName = (String)itr.next();
				orderedImagesElement.appendChild(XmlUtils.createNode(doc, ORDERED_IMAGE, imageName));
			}

			root.appendChild(orderedImagesElement);
		}

		doc.appendChild(root);
		return doc;
	}
}
