/*
 * Lays out an album as a Swing panel: a cover followed by mat pages, with some pages paired as
 * left and right halves of a panorama, shown in a two-column flow grid and kept in one
 * synchronized list whose positions match the numbered ".ap" page files in the album directory.
 * The constructors either build a new album from preferences or reopen one by listing its page
 * files, and every path runs buildAlbumInit first, so sizes, correlations, colors and the cover
 * exist before any page is created. Page edits (insert, remove, move, panorama) change lstMatList
 * first and then call redrawAllMats and saveAllPages, so on-screen order, page indexes and file
 * numbers follow list order. When images are placed or removed, their mat layout sizes are mapped
 * to lab print sizes, and the project order or the unordered-image tally is updated. Selected
 * pages can also be mirrored into a full-screen view as clones, tracked in mapFullScreenMats.
 */
package com.torberel.client.album;

import com.torberel.client.ImageDataDropTarget;
import com.torberel.client.ImageEditor;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.JavaFuncs;
import com.torberel.client.Order;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DropTarget;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * The panel is its own drop target and autoscrolls while an image is dragged over it. As a
 * Scrollable that does not track the viewport, the enclosing scroll pane shows the preferred size
 * computed by resetPreferredSize instead of stretching the panel.
 */
public class BuildAlbum extends JPanel implements Scrollable, Autoscroll,
		ImageDataDropTarget.DnDListener {

	/**
	 * Kept false, so redrawAllMats builds painted MyScrollLabel2 headers; updateLabel casts every
	 * stored label to MyScrollLabel2, and that cast only holds while this stays false.
	 */
	private static final boolean USE_JLABEL_FOR_MATLABEL = false;

	/**
	 * The border and gap constants feed both the size arithmetic in resetPreferredSize and the
	 * FlowLayout and empty border set in buildAlbumInit, so changing one changes the computed
	 * panel size and the actual layout together.
	 */
	public static final int BORDER_TOP = 5;

	public static final int BORDER_LEFT = 5;

	public static final int BORDER_BOTTOM = 5;

	public static final int BORDER_RIGHT = 5;

	public static final int COMPONENT_HGAP = 5;

	public static final int COMPONENT_VGAP = 5;

	/**
	 * Pixel height reserved above each mat for its label row when info is shown above pages;
	 * MyScrollLabel2 also draws its text on a baseline two pixels above it, at y = 9.
	 */
	public static final int TEXT_HEIGHT = 11;

	public static final String UNCORRELATED_ORDER = "UnCorrelatedOrder";

	public static final String DO_NOT_ORDER = "DoNotOrder";

	public JScrollPane scrollPopUp = null;

	public JPanel jpInspectorPane = null;

	// Album company data
	public AlbumCompany albumCompany1 = null;

	// Maps for unordered sizes, selected from pop up in BuildAlbum
	private Map mapUnCorrelatedOrders = null;

	// used in AlbumMatPage to set the preferred size info.
	private double dbMatAspectRatio[];

	// Dimenstion for the "Master Album Dimension".
	private Dimension dimAlbumDimension = null;

	// Album width and height as read from the album model.
	private double dbAlbumDimension[] = new double[2];

	// Dimenstions for individual mats. Basically the size of each component
	// in this JPanel.
	private Dimension dimMatDimensions = null;

	// Offsets to be used in the construction of the AlbumMatPanoramas.
	private Dimension dimMatOffset = null;

	// This is the list of AlbumMatPage's and AlbumMatPagePanoramas that
	// are currently on the Album.
	private List lstMatList = null;

	// These maps contain the correlations for sizes.
	private Map mapSizeCorrelations = null;

	// This contains lists of images that are un-ordered.
	private Map mapUnorderedImages = null;

	// Tells what AlbumModel we are using as part of the
	// new prefereneces file format.
	private Map mapAlbumPreferences = null;

	/**
	 * Set in buildAlbumInit to the model's "MaxPages" attribute minus one; isAlbumAtPageMax
	 * compares the full list size, cover included, against it.
	 */
	public int intMaxNumOfMats;

	/**
	 * Base pixel length of a mat thumbnail's longer side; it is scaled by the aspect ratio into
	 * dimMatDimensions and reused for the panel size and the autoscroll margin.
	 */
	public int intMatSize;

	/**
	 * Column count used by resetPreferredSize and by the centering arithmetic; the FlowLayout
	 * wraps rows because the panel width only leaves room for this many mats.
	 */
	public int intNumOfCols;

	/**
	 * The page that moveMat and movePanoramaMat act on; it must be set to a page in lstMatList
	 * before either is called, because both look up its index and remove it by reference.
	 */
	public AlbumMatPage currAlbumMatPage = null;

	// Contains the list of Strings (like "6x12, 5x10") of the sizes that may
	// be contained in the Album but should NOT be ordered.
	public List lstSizesNoOrder = null;

	/**
	 * Keyed by each lab standard print size's zero-precision name in one orientation only;
	 * getOrderSize checks it, in both orientations, before any correlation.
	 */
	public Map mapAvailablePrintSizes = null;

	public ImageMain imageMain1 = null;

	public File fileHomeDir = null;

	private final String strAlbumDirectory = "Albums";

	/**
	 * Starts black and is changed only when setMatColor recognises the model's insert color; it is
	 * passed to every page created afterwards.
	 */
	private Color cMatColor = Color.black;

	private AlbumMatCover albumMatCover1 = null;

	public AlbumFullScreen albumFullScreen1 = null;

	public Container albumFullScreenContainer = null;

	public AlbumMatPage paintPage = null;

	/**
	 * Image IDs, one entry per placement, so an image placed twice appears twice;
	 * updateImagesInAlbum removes one entry at a time and treats the image as gone from the album
	 * only when none remain.
	 */
	private List lstImages = null;

	// This map is used to setup the default mats when you add a new mat !
	private Map mapDefaultMats = null;

	/**
	 * Loaded from the model size's ".favs" file in buildAlbumInit, or empty; saveMatFavorites
	 * writes the same list back.
	 */
	private ArrayList lstMatFavorites = null;

	// Used to pass AlbumMessages from MatPages to everything else.
	public static final String IMAGE_USED = "AlreadyInAlbum";

	// This is a list of integers that represent where panorama mats WERE added
	// without checking for errors.
	private List lstPanoramaIndexes = null;

	// Map to store the clones used in a full screen setup.
	private Map mapFullScreenMats = null;

	/**
	 * Page count used at setup: for a new album it comes from the "inital_num_pages" preference,
	 * when reopening it is the number of page files, and a zero is replaced by intMaxNumOfMats in
	 * buildAlbumInit.
	 */
	private int intCurrentNumberOfPages = 0;

	/**
	 * Holds the page just created by insertMat, which returns it.
	 */
	private Object objInnerClassValue = null;

	/**
	 * Drag state recorded by setPageImageDragged for a page image being dragged out of a mat.
	 */
	public boolean bIsPageImageDragging = false;

	private String strPageImageDraggedID = null;

	private String strPageImageDraggedName = null;

	private String strAlbumSizeFileName = null;

	/**
	 * Maps both orientations of every lab size name to the same ImageSize, so order updates find a
	 * size whichever way round a layout names it.
	 */
	private Map mapStringOrderSizes = null;

	public ShowAllMats showAllMats1 = null;

	/**
	 * Maps each mat to the header label built for it; entries are replaced on every redraw, and
	 * updateLabel uses the map to swap one label in place without rebuilding the whole panel.
	 */
	private HashMap matToLabel = null;

	// Opens the album whose preferences file is the given path, with the mats found next to it, if
	// a path is given.
	public BuildAlbum(ImageMain imageMain, File path) {
		matToLabel = new HashMap();
		imageMain1 = imageMain;
		if (path != null) {
			// Preferences must be loaded before openAlbumMats, because buildAlbumInit inside it
			// reads the album size, company and directory from mapAlbumPreferences.
			mapAlbumPreferences = AlbumFiling.loadAlbumPrefs(path);
			openAlbumMats(path);
		}
	}

	// A new album was created and we have to figure out which Album Size and
	// which Company that we are using. Also we are passed the numpages.
	public BuildAlbum(Map AlbumPrefs, ImageMain imageMain) {
		matToLabel = new HashMap();
		imageMain1 = imageMain;
		mapAlbumPreferences = AlbumPrefs;

		// Copy the lab size correlations into the album's own correlations file.
		Map mapCorrs = openLabSizeCorrelations();
		// The shared lab correlations are copied into this album's own SizeCorrelations file; the
		// file path depends on the "AlbumID" preference, so mapAlbumPreferences has to be assigned
		// first.
		AlbumFiling.saveSizeCorrelations(mapCorrs, getAlbumSizeCorrelationsFile(imageMain1
						.getProject()));

		// The list is synchronized because the SetMatDefaults thread iterates it while holding its
		// lock.
		lstMatList = new ArrayList();
		lstMatList = Collections.synchronizedList(lstMatList);

		// A missing key leaves the count at zero, which buildAlbumInit replaces with the model
		// maximum; a value of "20" yields 20 blank pages, and after the cover is added the list
		// holds 21 entries.
		String strNumPages = (String) AlbumPrefs.get("inital_num_pages");
		if (strNumPages != null) {
			intCurrentNumberOfPages = new Integer(strNumPages).intValue();
		}

		// GUI setup here
		buildAlbumInit();

		// Add in the mats according to the intitial number set in end user
		// preferences.
		addGenericMats(intCurrentNumberOfPages);
		// The cover goes in at index 0 after the blank pages, so each page's list index equals the
		// number of its page file, and saveAllPages skips index 0.
		lstMatList.add(0, albumMatCover1);
		// The order matters: redrawAllMats assigns the page indexes, saveAllPages writes 1.ap to
		// N.ap from them, and setMatDefaults then applies the default mats on a background thread.
		redrawAllMats();
		saveAllPages();
		setMatDefaults();
	}

	// An existing album is opened. The pages are loaded from all page files
	// that we can find in the album directory.
	public BuildAlbum(Map mapPrefs, ImageMain imageMain, File fileAlbumPath,
			boolean checkForCorrectOrder) {
		// When the path is missing, the error is shown later on the event thread and the album is
		// closed; this object then returns with no fields set.
		if (!fileAlbumPath.exists()) {
			String strMessage = new StringBuffer(
					"<html>We could not locate the album files associated with ")
					.append("<p>this album. Either the files have been moved or deleted. Please <p>")
					.append("try to restart this application and try again. If this problem <p>")
					.append("persists, please report the issue to Acme Album Co.").toString();

			SwingUtils.showMessageLater(imageMain, strMessage, "Could not locate album files!",
					JOptionPane.ERROR_MESSAGE);
			imageMain.getAlbumMain().closeAlbumFile();
			return;
		}
		matToLabel = new HashMap();
		imageMain1 = imageMain;
		mapAlbumPreferences = mapPrefs;

		// Check to make sure that this album is for the correct order.
		Integer OrderNumber = (Integer) mapPrefs.get("OrderNumber");
		// A missing "OrderNumber" becomes -1, which skips the order check below, so albums without
		// that preference always open.
		int intOrderNumber = (OrderNumber == null) ? -1 : OrderNumber
				.intValue();
		// On an order mismatch the constructor returns with no pages loaded; they load inside the
		// dialog callback only if the user picks the correct order.
		if ((checkForCorrectOrder)
				&& (imageMain1.getProject().getCurrentOrderNumber() != intOrderNumber)
				&& (intOrderNumber != -1)) {
			final File finalAlbumPath = fileAlbumPath;
			// The Runnable is wrapped in a Thread that is never started; invokeLater calls its run
			// method on the event dispatch thread, which runs the wrapped Runnable there.
			final Thread thread = new Thread(new Runnable() {
				public void run() {
					String[] strChoices = { "Cancel", "Open Correct Order" };
					String strMessage = "<html>This album was created when you were working on a different order. "
							+ "<p>To make sure orders do not get mixed up, you can only work on "
							+ "<p>this album when the correct order is open. Press Cancel to stop "
							+ "<p>opening this album, or Open Correct Order to open the correct order.";
					// n is the index of the chosen button in strChoices, so 1 means "Open Correct
					// Order"; Cancel gives 0 and closing the dialog gives -1, and both leave the
					// album unopened.
					int n = -1;
					if (imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
						n = JOptionPane.showOptionDialog(imageMain1.getAlbumMain()
										.getFullScreenAlbumDesigner(), strMessage,
								"Open Correct Order?", JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE, null, strChoices,
								strChoices[1]);
					} else {
						n = JOptionPane.showOptionDialog(imageMain1, strMessage,
								"Open Correct Order?", JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE, null, strChoices,
								strChoices[1]);
					}

					// Now we handle the case where the user wants to open the
					// correct order.
					if (n == 1) {
						ImageProject iProj = imageMain1.getProject();
						// Stored order numbers start at 1 and the order list starts at 0, so order
						// number 3 selects list element 2.
						iProj.setCurrentOrder(iProj.getAllOrders()
								.get(intOrderNumber - 1));
						// The order display is switched to the selected order before the pages
						// load, and the project is saved afterwards to record the newly current
						// order.
						imageMain1.getImageEditor().getOrderDisplay().setOrder(iProj.getOrder());
						imageMain1.getImageEditor().getOrderDisplay().setTextFields();
						openAlbumMats(finalAlbumPath);
						iProj.saveProject();
					}
				}
			});
			SwingUtilities.invokeLater(thread);
			return;
		}
		openAlbumMats(fileAlbumPath);
	}

	/**
	 * Requires imageMain1 and mapAlbumPreferences to be set; it prepares every size map, color,
	 * dimension and the cover, but not lstMatList, which each caller creates.
	 */
	private void buildAlbumInit() {
		// setup the string to image size map !
		mapStringOrderSizes = setupStringOrderSizes();
		fileHomeDir = imageMain1.getProject().getProjectDir();
		mapAvailablePrintSizes = new HashMap();

		// Setup a Hash Map, which allows us to hook any "String" layout size to
		// a given
		// com.torberel.utils.ImageSize object.
		Iterator itr = imageMain1.getLab().getStandardPrintSizesList().iterator();
		while (itr.hasNext()) {
			ImageSize iSize = (ImageSize) itr.next();
			mapAvailablePrintSizes.put(iSize.getZeroPrecisionName(), iSize);
		}

		mapUnorderedImages = getUnOrderedImages();
		mapSizeCorrelations = openLabSizeCorrelations();
		mapUnCorrelatedOrders = getUnCorrelatedOrders();

		iEditor = imageMain1.getImageEditor();

		lstSizesNoOrder = openNoOrderList();
		lstMatFavorites = loadMatFavorites();
		lstImages = new ArrayList();
		lstPanoramaIndexes = new ArrayList();
		albumCompany1 = AlbumCompany.getInstance();

		MatInformation matInformation1 = new MatInformation("",
				(String) mapAlbumPreferences.get("AlbumDirectory"));
		matInformation1.parseDocument(albumCompany1
				.getCompanyFilePath((String) mapAlbumPreferences
						.get("AlbumCompanyID")));
		matInformation1.load((String) mapAlbumPreferences
				.get("AlbumSizeID"));
		intMatSize = 105; // probably not correct....
		// setAlbumDimension must run before buildMatAspectRatio, which reads the dbAlbumDimension
		// values it fills in.
		setAlbumDimension();
		dbMatAspectRatio = buildMatAspectRatio();
		dimMatOffset = new Dimension(0, 0);
		dimMatDimensions = new Dimension();

		// HERE WE GET INTO THE ASPECT RATIOS OF MATS AND COMPONENTS
		double dbW = intMatSize * dbMatAspectRatio[0];
		double dbH = intMatSize * dbMatAspectRatio[1];

		// For a 12 by 10 album the ratios are {1, 0.833}, giving a 105 by 87 mat after truncation;
		// an 8 by 10 album gives {0.8, 1} and an 84 by 105 mat.
		dimMatDimensions = new Dimension((int) dbW, (int) dbH);
		// Integer.parseInt throws NumberFormatException if the model has no numeric "MaxPages"
		// attribute, so a malformed model stops setup here.
		intMaxNumOfMats = Integer.parseInt(albumCompany1.getModelSizeAttribute(getAlbumPreferences("AlbumSizeID"),
						"MaxPages")) - 1;

		// if we are coming in reopening a brand-new album, then we really don't
		// want a
		// prefs attribute for current number of pages. Either we will know it
		// or not.
		if (intCurrentNumberOfPages == 0) {
			// Reached for a new album whose preferences gave no page count, and when reopening a
			// directory with no page files.
			intCurrentNumberOfPages = intMaxNumOfMats;
		}

		// Initialize the panel size here
		intNumOfCols = 2;
		// One is added for the cover, which occupies a grid cell like any page.
		resetPreferredSize(intCurrentNumberOfPages + 1);

		// Here we set the margins of this JPanel (BuildAlbum).
		int left = BORDER_LEFT;
		int right = BORDER_RIGHT;

		// IF the columns of mats are narrower than the Album Build Panel,
		// center them.
		if (dimMatDimensions.getWidth() * intNumOfCols + 1 < ((int) getPreferredSize()
				.getWidth())) {
			// With a preferred width of 5 + (210 + 15) = 230 and 84-pixel portrait mats, the two
			// columns take 168, so each side gets (230 - 168 - 10) / 2 = 26 pixels; 105-pixel
			// landscape mats give (230 - 210 - 10) / 2 = 5.
			int windowWidth = (int) getPreferredSize().getWidth();
			int matWidths = ((int) dimMatDimensions.getWidth()) * intNumOfCols;

			int sideWidth = (((windowWidth - matWidths) - (COMPONENT_HGAP * 2)) / 2);
			left = sideWidth;
			right = sideWidth;
		}

		// Here we finally make everyone aware of the component sizes !
		setLayout(new FlowLayout(FlowLayout.CENTER, COMPONENT_HGAP, COMPONENT_VGAP));
		// The empty border, computed above, is what narrows the FlowLayout rows to two mats and
		// centres them.
		setBorder(BorderFactory.createEmptyBorder(BORDER_TOP, left, BORDER_BOTTOM, right));

		// Set the AlbumMat colors via the end user's chosen AlbumModel.
		setMatColor();

		// Get the album cover colors.
		Color cCover = getCoverColor();
		Color cText = getCoverTextColor();
		// The cover is built once here with the model's cover and imprint colors and is added to
		// the list by each constructor after the pages.
		albumMatCover1 = new AlbumMatCover(null, null, dimMatDimensions, dimAlbumDimension,
				cCover, cText);

		jpInspectorPane = new JPanel();
		jpInspectorPane.setLayout(new FlowLayout());
		jpInspectorPane.setPreferredSize(new Dimension(175, 175));

		// Setup Drag'n'Drop
		setupDnD();
	}

	/**
	 * The helper is given this panel as its listener and is then told which DropTarget it belongs
	 * to, so drag-over events come back through dragOverNotify.
	 */
	public void setupDnD() {
		ImageDataDropTarget iTarget = new ImageDataDropTarget(this);
		setDropTarget(new DropTarget(this, iTarget));
		iTarget.setDropTarget(getDropTarget());
	}

	/**
	 * The list size includes the cover, so it is compared with the model maximum less one as
	 * already computed in buildAlbumInit.
	 */
	public boolean isAlbumAtPageMax() {
		if (lstMatList.size() >= intMaxNumOfMats)
			return true;
		return false;
	}

	// This checks whether a left panorama page after the given page sits
	// on an even position, which would put the panorama on separate pages.
	public boolean causesPanOffset(AlbumMatPage albumPage) {
		// If the page is not in the list, indexOf gives -1 and the scan starts at index 0,
		// covering the whole list.
		boolean returnCode = false;

		// pageIdx follows each later page's current list index; adding or removing one page here
		// shifts all of them by one, which moves a left panorama half now at an even index onto an
		// odd one.
		int pageIdx = lstMatList.indexOf(albumPage) + 1;
		Iterator pageItr = lstMatList.subList(pageIdx, lstMatList.size()).iterator();
		while (pageItr.hasNext() && !returnCode) {
			Object page = pageItr.next();
			if ((page instanceof AlbumMatPagePanorama)
					&& (((AlbumMatPagePanorama) page).PageSide == AlbumMatPagePanorama.LEFT)
					&& ((pageIdx % 2) == 0)) {
				returnCode = true;
			}
			pageIdx++;
		}
		return returnCode;
	}

	// This method is used to open the actual AlbumMainPages ... in this
	// JPanel on creation.
	private void openAlbumMats(File fileAlbumPath) {

		// The wait cursor also disables the album menu bar until the default cursor is restored at
		// the end.
		changeCursor(Cursor.WAIT_CURSOR);

		// The page files are taken from the directory that contains the given path, which is the
		// album's preferences file.
		File fileAlbumDirectory = new File(new StringBuffer().append(
				fileAlbumPath.getParent()).append(File.separator).toString());
		// Only names ending in ".ap", in any letter case, are accepted.
		File[] files = fileAlbumDirectory.listFiles(new MyFileFilter());

		// Set before buildAlbumInit so its zero check does not replace the page count with the
		// model maximum.
		intCurrentNumberOfPages = files.length;

		buildAlbumInit();

		String[] fileNames = new String[files.length];
		HashMap fileMap = new HashMap();
		for (int ct = 0; ct < files.length; ct++) {
			String name = files[ct].getName();
			// File "7.ap" maps to slot 6; a number below 1 or above the file count is logged and
			// skipped, and a name that is not a number throws NumberFormatException.
			int pageNum = Integer.parseInt(name.substring(0, name.indexOf("."))) - 1;
			if ((pageNum >= 0) && (pageNum < files.length)) {
				fileMap.put(name, files[ct]);
				fileNames[pageNum] = files[ct].getName();
			} else {
				System.err.println(" THERE WAS A PAGE WITH A NEGATIVE NUMBER !!!!!!!!!!!!!");
			}
		}

		int intNumPages = files.length;
		intCurrentNumberOfPages = files.length;

		// Initialize the Lists.
		lstMatList = new ArrayList();
		// This is thread safety for MatList.
		lstMatList = Collections.synchronizedList(lstMatList);

		// for comparing results.
		HashMap mapLoadPage = null;
		Integer intFileName = null;
		Map mapReturn = new HashMap();

		// Initialize the AlbumMatPage's
		String strTempID = null;
		AlbumFiling.OpenAlbumPage openPage1 = new AlbumFiling.OpenAlbumPage();

		String.valueOf(intNumPages);
		for (int x = 0; x < intNumPages; x++) {
			// Slots left empty by skipped or missing file numbers are passed over.
			if(fileNames[x] != null) {
			File openFile = (File) fileMap.get(fileNames[x]);
			mapLoadPage = (HashMap) openPage1.parseDocument(openFile);

			intFileName = new Integer(fileNames[x].substring(0, fileNames[x].indexOf(".")));

			// A panorama's left-half file creates both halves, so x is advanced past the right
			// half's slot and that file is not read a second time.
			boolean bPano = openPanorama(mapLoadPage, intFileName.intValue());
			if (bPano) {
				x++;
			} else {
				strTempID = (String) mapLoadPage.get("MatID");
				AlbumMatPage newPage = new AlbumMatPage(this,strTempID,
						getMatLayout((String) mapLoadPage.get("LayoutID")), dimMatDimensions,
						dimMatOffset, dimAlbumDimension, mapLoadPage, cMatColor);
				lstMatList.add(newPage);
			}}
		}

		// Add the cover page on finish
		lstMatList.add(0, albumMatCover1);
		// The cover has just been inserted at index 0, so each page has moved up one and its list
		// index again equals its file number.
		redrawAllMats();

		changeCursor(Cursor.DEFAULT_CURSOR);
		// setMatDefaults runs on its own thread, while resetMatList redraws and resizes the panel
		// for the final list size.
		setMatDefaults();
		resetMatList();
	}

	// This method returns an array of double's. These double[] are then be used
	// to set
	// the preferred size, minimum size, and maximum size of a given
	// AlbumMatPage ...
	// which is JPanel.
	private double[] buildMatAspectRatio() {
		// The longer side gets ratio 1 and the shorter side its fraction of it, so multiplying by
		// intMatSize keeps the mat inside a square of that size.
		double dbRatios[] = { 0.0, 0.0 };
		double dbW = dbAlbumDimension[0];
		double dbH = dbAlbumDimension[1];
		if (dbW >= dbH) {
			dbRatios[0] = 1;
			dbRatios[1] = (dbH / dbW);
		} else {
			dbRatios[0] = (dbW / dbH);
			dbRatios[1] = 1;
		}
		return dbRatios;
	}

	// Reads the album width and height from the chosen album model.
	private void setAlbumDimension() {
		// The values come from the model as text; Double.parseDouble throws if either attribute is
		// missing or not numeric.
		String strID = (String) mapAlbumPreferences.get("AlbumSizeID");
		dbAlbumDimension[0] = Double.parseDouble(albumCompany1.getModelSizeAttribute(strID,
						"AlbumWidth"));
		dbAlbumDimension[1] = Double.parseDouble(albumCompany1.getModelSizeAttribute(strID,
						"AlbumHeight"));

		// The integer Dimension truncates, so an 11.5-inch width becomes 11, while
		// dbAlbumDimension keeps the exact value for the aspect ratio.
		dimAlbumDimension = new Dimension((int) dbAlbumDimension[0],
				(int) dbAlbumDimension[1]);
	}

	// This is used to setup a map between Strings (like "6x15") and
	// ImageSize's , frm end user Labs.
	private HashMap setupStringOrderSizes() {
		// If the lab lists two sizes that are inverses of each other, the later one overwrites
		// both keys, because both orientations are stored for every size.
		ArrayList list = imageMain1.getLab().getStandardPrintSizesList();
		HashMap sizes = new HashMap();
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			ImageSize iSize = (ImageSize) itr.next();
			String name = iSize.getZeroPrecisionName();
			// Map both orientations of the size to the same ImageSize.
			sizes.put(name, iSize);
			sizes.put(getSizeInverse(name), iSize);
		}
		return sizes;
	}

	// This is an important method for manually fixing negative space in this
	// JPanel (BuildAlbum).
	private void resetPreferredSize(int numPages) {

		Dimension d = null;

		// With info above pages, 21 entries and two columns, rows = ceil(21 / 2) = 11, so height =
		// (105 + 11) * 11 + 5 * 10 + 10 = 1336 and width = 5 + 210 + 15 = 230; without the labels
		// the height is 105 * 11 + 60 = 1215.
		int height = 0;
		int width = 0;
		if (SystemPreferences.getInfoAboveAlbumPages()) {
			width = BORDER_LEFT+(intMatSize * intNumOfCols + BORDER_LEFT + BORDER_RIGHT + COMPONENT_HGAP);
			height = (int) Math.ceil((intMatSize + TEXT_HEIGHT)
					* Math.ceil((double) numPages / intNumOfCols) + (COMPONENT_VGAP)
					* (Math.ceil((double) numPages / intNumOfCols) - 1) + BORDER_TOP + BORDER_BOTTOM);
		} else {
			width = BORDER_LEFT+(intMatSize * intNumOfCols + BORDER_RIGHT + COMPONENT_HGAP + BORDER_LEFT);
			height = (int) Math.ceil(intMatSize * Math.ceil((double) numPages / intNumOfCols)
					+ (COMPONENT_VGAP)
					* (Math.ceil((double) numPages / intNumOfCols) - 1) + BORDER_TOP + BORDER_BOTTOM);
		}
		// The width is based on intMatSize rather than the actual mat width, so it stays the same
		// for portrait albums and buildAlbumInit centres the narrower mats inside it.
		setPreferredSize(new Dimension(width, height));

		invalidate();
		validate();
		repaint();
		// The enclosing scroll pane has to be told, because the panel's preferred size is what
		// decides its scroll range.
		imageMain1.getAlbumMain().updateScrollPane();
	}

	// Returns the width and height ratios of a mat.
	public double[] getMatAspectRatio() {
		// Returns the live array, so a caller that changes it changes the ratio used for every
		// later mat.
		return dbMatAspectRatio;
	}

	public Dimension getAlbumDimension() {
		return dimAlbumDimension;
	}

	// Wrapper
	public Map getMatLayout(String strID) {
		// A null layout ID gives a null layout, which is how blank pages are created.
		if (strID != null) {
			return albumCompany1.getAllModelSizeMatImages(strID);
		}
		return null;
	}

	// Inserts a blank mat before the given page and redraws the album.
	public Object insertMat(AlbumMatPage insertBeforeThisPage) {
		// A null page appends the new mat at the end; the page files are renumbered and rewritten
		// by saveAllPages before the panel is resized.
		AlbumMatPage page = addMat(insertBeforeThisPage, null);

		objInnerClassValue = page;
		redrawAllMats();
		saveAllPages();
		resetPreferredSize(lstMatList.size());
		return objInnerClassValue;
	}

	/**
	 * Does no panorama checks; i must be between 0 and the list size, or List.add throws. A null
	 * mat is replaced by a new blank page carrying the default mats and counted in
	 * intCurrentNumberOfPages, while a supplied mat is inserted as it is.
	 */
	public AlbumMatPage addMatNoChecks(int i, AlbumMatPage albumMat1) {
		if (albumMat1 == null) {
			albumMat1 = createAlbumMat();
			albumMat1.setDefaultMats(getDefaultMats());
			albumMat1.repaint();
			intCurrentNumberOfPages++;
		}
		lstMatList.add(i, albumMat1);
		return albumMat1;
	}

	// This is a relatively safe method to add a mat, created by whomever called
	// it,
	// onto the album. What we add here is positioned before the given AlbumMat.
	// If no AlbumMat is passed, then just add to the end of this JPanel.
	public AlbumMatPage addMat(AlbumMatPage insertBeforeThisPage, AlbumMatPage albumMat1) {
		// "Full Screen" related query here we do for the add mat / panorama
		// calls
		int index = -1;
		// The index is read before the insertion, so afterwards it names the newly inserted page,
		// which now occupies that position, and the full-screen view shows it.
		if (imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
			index = lstMatList.indexOf(insertBeforeThisPage);
		}
		if (insertBeforeThisPage != null) {
			int i = lstMatList.indexOf(insertBeforeThisPage);
			albumMat1 = addMatNoChecks(i, albumMat1);
		} else {
			albumMat1 = addMatNoChecks(lstMatList.size(), albumMat1);
		}
		// "Full Screen" related here we do for the add mat / panorama calls
		if (index != -1) {
			// When appending, insertBeforeThisPage is null, indexOf returns -1 and the full-screen
			// view is left alone.
			showMatFullScreen((AlbumMatPage) lstMatList.get(index), true);
		}
		return albumMat1;
	}

	/**
	 * The cover is skipped by the instanceof test; the first page with an equal mat ID wins, and
	 * null means no page matched.
	 */
	public AlbumMatPage findMat(String strID) {
		Iterator i = lstMatList.iterator();
		AlbumMat ret = null;
		while (i.hasNext()) {
			ret = (AlbumMat) i.next();
			if (ret instanceof AlbumMatPage && ((AlbumMatPage) ret).getMatID().equals(strID)) {
				return (AlbumMatPage) ret;
			}
		}
		return null;
	}

	// This is just a way to get a new mat for our album.
	public AlbumMatPage createAlbumMat() {
		// The new page has no ID and no layout, and it is not in the album until a caller adds it
		// to the list.
		AlbumMatPage tmp = new AlbumMatPage(this, null, null, dimMatDimensions, dimMatOffset,
				dimAlbumDimension, cMatColor);
		return tmp;
	}

	/**
	 * Removes the page and redraws the panel straight away.
	 */
	public void removeMat(AlbumMatPage removeThisPage) {
		removeMat(removeThisPage, true);
	}

	/**
	 * With bRepaint false the panel is neither redrawn nor refreshed in full screen, which lets
	 * removePanorama remove both halves before drawing once.
	 */
	public void removeMat(AlbumMatPage removeThisPage, boolean bRepaint) {
		// "Full Screen" related query here we do for the add mat / panorama
		// calls
		int index = -1;
		if (imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
			index = lstMatList.indexOf(removeThisPage);
		}

		// CHECK FOR LAST PANO OR SINGLE MATS - IE
		if (removeThisPage instanceof AlbumMatPagePanorama) {
			// Removing a left half also removes its opposite page; removing a right half removes
			// only that half. Either way the method returns before the full-screen refresh below.
			AlbumMatPagePanorama pano = (AlbumMatPagePanorama) removeThisPage;

			doRemoveMat(removeThisPage, bRepaint);
			if (pano.PageSide == AlbumMatPagePanorama.LEFT) {
				doRemoveMat(pano.pageOpposite, bRepaint);
			}
			return;
		}
		doRemoveMat(removeThisPage, bRepaint);

		// "Full Screen" related here we do for the add mat / panorama calls
		if ((index != -1) && bRepaint) {
			// The page that moved into the removed page's position is shown; if the list is now
			// odd and that position is past its end, one page is shown. Removing index 5 from six
			// entries leaves five, so index 4 is shown alone.
			boolean twoPages = true;
			if ((lstMatList.size() % 2 != 0) && (lstMatList.size() <= index)) {
				twoPages = false;
			}
			if (index >= lstMatList.size()) {
				index = lstMatList.size() - 1;
			}
			showMatFullScreen((AlbumMatPage) lstMatList.get(index), twoPages);
		}
	}
	
	public void resetMatList() {
		redrawAllMats();
		resetPreferredSize(lstMatList.size());
	}

	public void resetPreferredSize() {
		resetPreferredSize(lstMatList.size());
	}

	protected boolean doRemoveMat(AlbumMatPage removeThisPage, boolean bRepaint) {
		// The pages are renumbered on save, so the last page file goes away.
		File lastFile = getAlbumPageFile(lstMatList.size() - 1);
		// Pages are renumbered on every save, so the highest-numbered file, list size minus one,
		// is the one that goes away: with a cover and ten pages, 10.ap is deleted and the rest are
		// rewritten as 1.ap to 9.ap.
		if (FileUtils.deleteFile(lastFile)) {
			lstMatList.remove(removeThisPage);
			saveAllPages();
			if (bRepaint) {
				redrawAllMats();
			}
			resetPreferredSize(lstMatList.size());
			return true;
		}
		// When the file cannot be deleted, the list and the files are left unchanged and the
		// warning is shown later on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String strMessage = new StringBuffer(
												"<html>The album page could not be removed because the file we need to delete:<p>").append(
												lastFile.getAbsolutePath()).append("<p>is read only.")
								.toString();
				if (imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
					JOptionPane.showMessageDialog(ImageMain.mainImageMain.getAlbumMain()
							.getFullScreenAlbumDesigner(), strMessage, "Could not remove page",
							JOptionPane.WARNING_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(ImageMain.mainImageMain, strMessage,
							"Could not remove page", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		return false;
	}

	// Used to properly position and plot all mats on this JPanel (BuildAlbum).
	public void redrawAllMats() {
		// Every component is removed and rebuilt from lstMatList, so the grid always follows list
		// order.
		removeAll();
		int x = 0;
		AlbumMat redrawMat = null;
		Iterator i = lstMatList.iterator();
		while (i.hasNext()) {
			redrawMat = (AlbumMat) i.next();
			// A null entry adds no component but still advances x, so page indexes stay equal to
			// list positions.
			if (redrawMat != null) {
				if (redrawMat instanceof AlbumMatPage) {
					((AlbumMatPage) redrawMat).setMatIndex(x);
				} else if (redrawMat instanceof AlbumMatPagePanorama) {

				}
				// Each mat sits in the centre of its own BorderLayout wrapper so a label can sit
				// above it; updateLabel relies on this wrapper being the label's parent.
				JPanel temp = new JPanel();
				temp.setLayout(new BorderLayout());

				// Build either an AlbumMatLabel or an
				// AlbumMatLabel2...depends on a JLabel vs.
				// JPanel...
				if (SystemPreferences.getInfoAboveAlbumPages()) {
					// Labels are built only when info is shown above pages; resetPreferredSize
					// reserves TEXT_HEIGHT per row in the same case.
					Component label = (USE_JLABEL_FOR_MATLABEL) ? createMatLabel(redrawMat)
							: createMatLabel2(redrawMat);
					temp.add(label, BorderLayout.NORTH);
				}
				temp.add(redrawMat, BorderLayout.CENTER);
				add(temp);
			}
			x++;
		}

		invalidate();
		validate();
		repaint();
	}

	// RETURNS: A scrolling AlbumCell label
	private MyScrollLabel createMatLabel(AlbumMat mat) {
		// An empty tooltip is shown as a non-breaking space, so the label still has text.
		MyScrollLabel label = null;
		String txt = mat.getToolTipText(null);
		txt = (txt != null) ? txt : "&nbsp;";

		// Create our new scrolling label ... calculate it's size
		label = new MyScrollLabel(this, new StringBuffer("<html><font size=-2>").append(txt).append(
				"</font></html>").toString());
		// The label is rebuilt one character shorter at a time until it is no wider than its mat;
		// the loop always runs at least once.
		do {
			if (label.getPreferredSize().getWidth() > mat.getPreferredSize().getWidth()) {
				// Remove the last character
				txt = txt.substring(0, txt.length() - 1);
			}

			label = new MyScrollLabel(this, new StringBuffer("<html><font size=-2>").append(txt)
					.append("</font></html>").toString());
		} while (label.getPreferredSize().getWidth() > mat.getPreferredSize().getWidth());

		// For lookups
		matToLabel.put(mat, label);

		return label;
	}

	// RETURNS: A scrolling AlbumCell label
	private MyScrollLabel2 createMatLabel2(AlbumMat mat) {
		// No truncation is done here; the text is painted from the left edge, and anything past
		// the panel's bounds is clipped.
		MyScrollLabel2 label = null;
		String txt = mat.getToolTipText(null);
		txt = (txt != null) ? txt : "";

		// Create our new scrolling label
		label = new MyScrollLabel2(this, txt);

		// For lookups
		matToLabel.put(mat, label);

		// The label is stored for the mat, replacing any earlier one, so updateLabel can find it
		// later.
		return label;
	}

	/**
	 * Does nothing unless labels are shown and one exists for this mat; the old label is swapped
	 * for a new one inside the same wrapper, so the rest of the grid is not rebuilt.
	 */
	public void updateLabel(AlbumMat mat) {
		if (SystemPreferences.getInfoAboveAlbumPages() && matToLabel.containsKey(mat)) {
			MyScrollLabel2 label = (MyScrollLabel2) matToLabel.get(mat);
			Container parent = label.getParent(); // Should be a JPanel
			parent.remove(label); // Remove from parent

			// Get new label...
			label = createMatLabel2(mat);
			// The new label goes back into the north slot of the wrapper that held the old one.
			parent.add(label, BorderLayout.NORTH);
			parent.invalidate();
			parent.validate();
			parent.repaint();
		}
	}

	// Appends the given number of blank mats.
	private void addGenericMats(int intMats) {
		// Each mat is appended through addMat, so full-screen checks run for each one.
		for (int i = 0; i < intMats; i++) {
			addMat(null, null);
		}
	}

	/**
	 * The cursor goes on whichever window is active, either the full-screen designer or the main
	 * window, and also on this panel.
	 */
	public void changeCursor(int cursorType) {
		if (imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
			imageMain1.getAlbumMain().getFullScreenAlbumDesigner().setCursor(new Cursor(cursorType));
		} else {
			imageMain1.setCursor(new Cursor(cursorType));
		}
		setCursor(new Cursor(cursorType));
		// A wait cursor disables the album menu bar and the default cursor enables it again; any
		// other cursor type leaves the menu bar as it is.
		if (cursorType == Cursor.WAIT_CURSOR) {
			imageMain1.getAlbumMain().setMenuBarEnabled(false);
		} else if (cursorType == Cursor.DEFAULT_CURSOR) {
			imageMain1.getAlbumMain().setMenuBarEnabled(true);
		}
	}

	/**
	 * intIndex is a target list index, so 0 is the cover. Before moving, the method finds which
	 * real page the full-screen view shows; when the cover is shown first, it uses the second
	 * shown mat instead.
	 */
	public void moveMat(int intIndex) {
		changeCursor(Cursor.WAIT_CURSOR);

		int ct = 0;
		boolean bDontTouch = true;
		int intCurrentIndex = lstMatList.indexOf(currAlbumMatPage);
		int viewIndex = -1;

		// FIND OUR VIEWING POSTION HERE FOR FULL SCREEN
		if (imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
			// Each shown clone leads back to the page it came from through getaAlbumPageParent,
			// and that page's list index becomes viewIndex.
			if (albumFullScreen1.getMats()[0] instanceof AlbumMatPageClone) {
				viewIndex = lstMatList.indexOf(((AlbumMatPageClone) albumFullScreen1.getMats()[0])
						.getaAlbumPageParent());
			} else if (albumFullScreen1.getMats()[0] instanceof AlbumMatPagePanoramaClone) {
				viewIndex = lstMatList.indexOf(((AlbumMatPagePanoramaClone) albumFullScreen1
						.getMats()[0]).getaAlbumPageParent());

			} else if (albumFullScreen1.getMats()[0] instanceof AlbumMatCover) {
				if (albumFullScreen1.getMats()[1] instanceof AlbumMatPageClone) {
					viewIndex = lstMatList.indexOf(((AlbumMatPageClone) albumFullScreen1.getMats()[1])
							.getaAlbumPageParent());
				} else if (albumFullScreen1.getMats()[1] instanceof AlbumMatPagePanoramaClone) {
					viewIndex = lstMatList.indexOf(((AlbumMatPagePanoramaClone) albumFullScreen1
							.getMats()[1]).getaAlbumPageParent());
				}
			}
		}

		// A panorama may only start at an even index, so an odd target moves back by one: 7
		// becomes 6.
		if ((currAlbumMatPage instanceof AlbumMatPagePanorama) && ((intIndex % 2) == 1)) {
			intIndex--;
		}

		// indexLow and indexHigh bound the positions that shift when the page moves.
		int indexLow = (intIndex < intCurrentIndex) ? intIndex : intCurrentIndex;
		int indexHigh = (intIndex > intCurrentIndex) ? intIndex : intCurrentIndex;

		Iterator itr = lstMatList.iterator();
		while (itr.hasNext()) {
			Object page = itr.next();
			if (page instanceof AlbumMatPagePanorama) {
				int pageSide = ((AlbumMatPagePanorama) page).PageSide;
				// A left half at an even position inside the shifted range would be knocked out of
				// line, so the user is asked to confirm.
				if ((pageSide == AlbumMatPagePanorama.LEFT) && ((ct % 2) == 0)
						&& (indexLow <= ct) && (ct <= indexHigh)) {
					bDontTouch = false;
				}
				// Landing on the slot just after a panorama's left half would split the pair, so
				// the target moves to the left half's slot: with a panorama at 4 and 5, a target
				// of 5 becomes 4, and the page goes in before the pair.
				int leftHandSideIndex = (pageSide == AlbumMatPagePanorama.LEFT) ? ct : ct - 1;
				if (intIndex == (leftHandSideIndex + 1)) {
					intIndex--;
					bDontTouch = false;
				}
			}
			ct++;
		}

		// THIS HANDLES IF WE ARE MOVING TO OR FROM a left or right position in
		// a panorama mat.
		if (currAlbumMatPage instanceof AlbumMatPagePanorama) {
			// Panoramas move as a pair and return here. The full-screen view is refreshed when the
			// spread it shows lies between the old and new spread starts (index minus index mod
			// 2): moving from 7 to 2 with view 4 gives 2 <= 4 <= 6, so it refreshes.
			movePanoramaMat(intIndex);
			if (((viewIndex > -1)
					&& imageMain1.getAlbumMain().isInFullScreenAlbumDesigner() && (((((intIndex - (intIndex % 2)) <= viewIndex) && ((intCurrentIndex - (intCurrentIndex % 2)) >= viewIndex)) || (((intIndex - (intIndex % 2)) >= viewIndex) && ((intCurrentIndex - (intCurrentIndex % 2)) <= viewIndex)))))) {
				showMatFullScreen((AlbumMatPage) lstMatList.get(viewIndex), true);
			}
			return;
		}

		// A target at or beyond the list end is refused with a warning.
		if (intIndex >= lstMatList.size()) {
			JOptionPane.showMessageDialog(imageMain1, new StringBuffer(
					"<html>"
							+ "<p>The location you are trying to move this mat to is greater than the current number of </p>"
							+ "<p>mats. Please try moving to a different position, or adding additional mats.</p>"
							+ "</html>").toString(), "Could not move to location",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// promptPanOffset returns the index of the chosen button; only 1, "OK", goes ahead.
		if (!bDontTouch) {
			int n = promptPanOffset("Move");
			// 1 is the "OK" choice
			if (n != 1) {
				return;
			}
		}
		// The insert index refers to the list after the removal, so moving a page from 2 to 5
		// leaves it at index 5.
		lstMatList.remove(currAlbumMatPage);
		lstMatList.add(intIndex, currAlbumMatPage);
		redrawAllMats();
		saveAllPages();
		
		// "Full Screen" related code
		if (((viewIndex > -1)
				&& imageMain1.getAlbumMain().isInFullScreenAlbumDesigner() && (((((intIndex - (intIndex % 2)) <= viewIndex) && ((intCurrentIndex - (intCurrentIndex % 2)) >= viewIndex)) || (((intIndex - (intIndex % 2)) >= viewIndex) && ((intCurrentIndex - (intCurrentIndex % 2)) <= viewIndex)))))) {
			// Uses the same spread-range test as the panorama branch to decide whether the
			// full-screen view needs refreshing.
			showMatFullScreen((AlbumMatPage) lstMatList.get(viewIndex), true);
		}
		
		changeCursor(Cursor.DEFAULT_CURSOR);
	}

	private int promptPanOffset(String title) {

		// "OK" is at index 1, which is what callers test for; Cancel returns 0, and closing the
		// dialog returns -1.
		Object[] okCancel = { "Cancel", "OK" };
		if (!imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
			return JOptionPane
					.showOptionDialog(
							imageMain1,
							new StringBuffer(
									"<html><p>This operation will cause a panorama to appear on separate pages. Choose OK to continue the</p>")
									.append("<p> move, or Cancel to leave the seleted mat in its current location.</p></html>")
									.toString(), title, JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE, null, okCancel, okCancel[1]);
		}

		return JOptionPane
				.showOptionDialog(
						imageMain1.getAlbumMain().getFullScreenAlbumDesigner(),
						new StringBuffer(
								"<html><p>This operation will cause a panorama to appear on separate pages. Choose OK to continue the</p>")
								.append("<p> move, or Cancel to leave the seleted mat in its current location.</p></html>")
								.toString(), title, JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE, null, okCancel, okCancel[1]);
	}

	public void movePanoramaMat(int intIndex) {
		int p1 = -1;
		int p2 = -1;

		AlbumMatPagePanorama panoPage1 = null;
		AlbumMatPagePanorama panoPage2 = null;

		// The target is clamped to between 2 and size - 2, so both halves fit after the cover:
		// with 10 entries, 1 becomes 2 and 9 becomes 8.
		intIndex = (intIndex <= 1) ? 2 : intIndex;
		intIndex = ((intIndex < lstMatList.size()) && ((intIndex + 1) < lstMatList.size())) ? intIndex
				: (lstMatList.size() - 2);

		// Both branches compute the same even start p1 and p2 = p1 + 1; they differ only in which
		// page is taken as the left half, so the left half always lands on the even index.
		if (((AlbumMatPagePanorama) currAlbumMatPage).PageSide == AlbumMatPagePanorama.RIGHT) {
			panoPage1 = ((AlbumMatPagePanorama) currAlbumMatPage).getOppositePage();
			panoPage2 = (AlbumMatPagePanorama) currAlbumMatPage;

			if ((intIndex % 2) == 0) {
				p1 = intIndex;
				p2 = intIndex + 1;
			} // -- end if-to-move-to-left
			else {
				p1 = intIndex - 1;
				p2 = intIndex;
			} // -- end else-to-move-to-right
		} // -- end RIGHT-PAGE-SIDE test
		else {
			panoPage1 = (AlbumMatPagePanorama) currAlbumMatPage;
			panoPage2 = ((AlbumMatPagePanorama) currAlbumMatPage).getOppositePage();

			if ((intIndex % 2) == 0) {
				p1 = intIndex;
				p2 = intIndex + 1;
			} // -- end if-to-move-to-left
			else {
				p1 = intIndex - 1;
				p2 = intIndex;
			} // -- end else-to-move-to-right
		} // -- end else for LEFT-PAGE-SIDE test

		// After both halves are removed the list is two shorter, and adding at p1 and then p1 + 1
		// keeps the halves next to each other; p1 can equal the new size, which appends.
		lstMatList.remove(panoPage1);
		lstMatList.remove(panoPage2);

		lstMatList.add(p1, panoPage1);
		lstMatList.add(p2, panoPage2);

		redrawAllMats();
		saveAllPages();
	}

	/**
	 * Converts one of our existing AlbumMatPages into an AlbumMatPagePanorama
	 * spanning two pages.
	 */
	public void addPanorama(AlbumMatPage pageToPanorama, String strMatLayoutID, Map mapLayout,
			ImageData iData) {
		// Index 1 is the page inside the cover, so a panorama there is refused and the cursor is
		// restored before returning.
		changeCursor(Cursor.WAIT_CURSOR);

		// The check runs before anything changes, so a refusal leaves the album untouched.
		if (lstMatList.indexOf(pageToPanorama) == 1) {
			String strMessage = new StringBuffer(
					"<html><p>A panorama page could not be inserted because this album does not allow images ")
					.append("<p>on the inside of the cover. Please insert the panorama in a different location.")
					.toString();

			if (!imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
				JOptionPane.showMessageDialog(imageMain1, strMessage, "Cover Interference",
						JOptionPane.WARNING_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(imageMain1.getAlbumMain().getFullScreenAlbumDesigner(),
						strMessage, "Cover Interference", JOptionPane.WARNING_MESSAGE);
			}
			changeCursor(Cursor.DEFAULT_CURSOR);
			return;
		}

		// The image map is copied before getEmptyPanoPage clears this page's layout, so its images
		// can be carried over to the panorama.
		Map mapCurrentImageData = new HashMap(pageToPanorama.getImageData());

		// DO OUR CHECKING FOR NULL LAYOUTS
		// IE.. EMPTY MATS ON ONE, OR THE OTHER
		AlbumMatPage[] pages = getEmptyPanoPage(pageToPanorama);
		// Each half's offset is half a mat width away from the base offset in opposite directions:
		// with a zero offset and 105-pixel mats, the left half gets (52, 0) and the right half
		// (-52, 0).
		Dimension dimPage1 = new Dimension(dimMatOffset.width
				+ (((int) dimMatDimensions.getWidth()) / 2), dimMatOffset.height);
		Dimension dimPage2 = new Dimension(dimMatOffset.width
				- (((int) dimMatDimensions.getWidth()) / 2), dimMatOffset.height);

		// Both halves share one layout and ID; they are linked to each other right after being
		// built.
		AlbumMatPagePanorama panoPage1 = new AlbumMatPagePanorama(this, mapLayout, strMatLayoutID,
				dimMatDimensions, dimPage1, dimAlbumDimension, cMatColor, AlbumMatPagePanorama.LEFT);
		AlbumMatPagePanorama panoPage2 = new AlbumMatPagePanorama(this, mapLayout, strMatLayoutID,
				dimMatDimensions, dimPage2, dimAlbumDimension, cMatColor,
				AlbumMatPagePanorama.RIGHT);

		panoPage1.setOppositePage(panoPage2);
		panoPage2.setOppositePage(panoPage1);

		// Carry the images of the original page over to the panorama.
		ArrayList lstAllowDuplicates = new ArrayList(mapCurrentImageData.values());
		// The dropped image, if any, joins the original page's images as candidates for the
		// panorama's slots.
		if (iData != null) {
			lstAllowDuplicates.add(iData);
		}

		panoPage1.replaceMatImages(lstAllowDuplicates, null, lstAllowDuplicates, null, null);

		// Place pages in their correct positions in the album page list.
		// Positions could change as the result of an empty mat check during
		// panorama insertion.
		int index1 = lstMatList.indexOf(pages[0]);
		// The positions are read after getEmptyPanoPage, which may have inserted pages; each half
		// replaces its page in place by remove and add at the same index.
		int index2 = lstMatList.indexOf(pages[1]);
		lstMatList.remove(index1);
		lstMatList.add(index1, panoPage1);
		lstMatList.remove(index2);
		lstMatList.add(index2, panoPage2);

		// We remove any image data that may exist in the original page to be
		// panorama'd.
		pageToPanorama.clearMatLayout();

		// Redraw the panel
		resetPreferredSize(lstMatList.size());
		redrawAllMats();

		saveAllPages();

		// Records the left half's index; removePanorama removes the same number when the panorama
		// is undone.
		lstPanoramaIndexes.add(new Integer(index1));

		// Repaint the pages to force them to rebuild their images
		panoPage1.repaint();
		panoPage2.repaint();

		// Check for and open a full screen window if necessary
		if (imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
			// In full screen, the new panorama's spread is shown at once.
			showMatFullScreen(panoPage1, true);
		}

		changeCursor(Cursor.DEFAULT_CURSOR);
	}

	private AlbumMatPage[] getEmptyPanoPage(AlbumMatPage pageToPanorama) {
		// An even position is a left page whose partner follows it, and an odd position is a right
		// page whose partner comes before it; index 1 never arrives here because addPanorama
		// refuses it.
		int intLoc = lstMatList.indexOf(pageToPanorama);
		AlbumMatPage leftPage = null;
		AlbumMatPage rightPage = null;

		// Check for empty mat
		if ((intLoc % 2) == 0 && (intLoc + 1) < lstMatList.size()
				&& ((AlbumMat) lstMatList.get(intLoc + 1)).getMapLayout() == null) {
			// The null-layout tests come before the empty-layout tests, so size() is only called
			// on a layout that is not null.
			leftPage = pageToPanorama;
			rightPage = (AlbumMatPage) lstMatList.get(intLoc + 1);
		} else if ((intLoc % 2) == 1
				&& ((AlbumMat) lstMatList.get(intLoc - 1)).getMapLayout() == null) {
			leftPage = (AlbumMatPage) lstMatList.get(intLoc - 1);
			rightPage = pageToPanorama;
		} else if ((intLoc % 2) == 0 && (intLoc + 1) < lstMatList.size()
				&& ((AlbumMat) lstMatList.get(intLoc + 1)).getMapLayout().size() < 1) {

			leftPage = pageToPanorama;
			rightPage = (AlbumMatPage) lstMatList.get(intLoc + 1);
		} else if ((intLoc % 2) == 1
				&& ((AlbumMat) lstMatList.get(intLoc - 1)).getMapLayout().size() < 1) {
			leftPage = (AlbumMatPage) lstMatList.get(intLoc - 1);
			rightPage = pageToPanorama;
		}

		// We have found an empty mat
		if ((rightPage != null) && (leftPage != null)) {
			// The partner page is reused: this page's layout is cleared, and both page files are
			// deleted because both slots now hold panorama halves.
			pageToPanorama.clearMatLayout();
			deleteAlbumPageFile(leftPage);
			deleteAlbumPageFile(rightPage);
			return new AlbumMatPage[] { leftPage, rightPage };
		}

		// We have NOT found an empty mat
		// Need to insert some new mats at the panorama location
		if ((intLoc % 2) == 0) {
			// Two blanks are inserted rather than one, so every later page keeps its odd or even
			// position. A page at 4 with a full neighbour gets blanks at 5 and 6, and the old
			// neighbour moves to 7.
			leftPage = pageToPanorama;
			rightPage = addMatNoChecks(intLoc + 1, null);
			addMatNoChecks(intLoc + 2, null);
		} else {
			// An odd page stays where it is but is emptied, and the panorama goes on two new
			// blanks after it: for a page at 5, the panorama takes 6 and 7.
			leftPage = addMatNoChecks(intLoc + 1, null);
			rightPage = addMatNoChecks(intLoc + 2, null);
		}

		// This page's images have already been copied by addPanorama, so clearing its layout here
		// does not lose them.
		pageToPanorama.clearMatLayout();
		deleteAlbumPageFile(leftPage);

		return new AlbumMatPage[] { leftPage, rightPage };
	}

	private boolean openPanorama(Map mapLoadPage, int index) {
		// Only page files that name an opposite page are panoramas.
		if (!mapLoadPage.containsKey("OppositePageID")) {
			return false;
		}

		// The loaded file is treated as the left half, and its right half is taken from
		// getOppositePage; the two are placed at index - 1 and index, which match their file
		// numbers once the cover is inserted at 0.
		String strTempID = (String) mapLoadPage.get("MatID");
		Dimension dimPage1 = new Dimension(dimMatOffset.width
				+ (((int) dimMatDimensions.getWidth()) / 2), dimMatOffset.height);

		AlbumMatPagePanorama panoPage1 = new AlbumMatPagePanorama(this, strTempID,
				getMatLayout((String) mapLoadPage.get("LayoutID")), dimMatDimensions, dimPage1,
				dimAlbumDimension, mapLoadPage, cMatColor, AlbumMatPagePanorama.LEFT);

		lstMatList.add(index - 1, panoPage1);
		lstMatList.add(index, panoPage1.getOppositePage());
		// The stored index is the left half's file number.
		lstPanoramaIndexes.add(new Integer(index));

		return true;
	}

	public void removePanorama(AlbumMatPagePanorama panoPage) {
		removePanorama(panoPage, false, null, null);
	}

	/**
	 * Undoes a panorama, optionally inserting two regular pages with the given
	 * layout in its place.
	 */
	public void removePanorama(AlbumMatPagePanorama panoPage, boolean bInsert,
			String strLayoutID, ImageData iData) {
		// removePanorama(panoPage) only undoes the panorama; the longer form can also put two
		// regular pages back with a given layout.
		changeCursor(Cursor.WAIT_CURSOR);

		boolean bPageSideRight = false;
		// A right half is swapped for its left half, so the index and the images below always come
		// from the left page; bPageSideRight remembers which side was chosen.
		if (panoPage.PageSide == AlbumMatPagePanorama.RIGHT) {
			panoPage = panoPage.getOppositePage();
			bPageSideRight = true;
		}

		int index = lstMatList.indexOf(panoPage);
		// The images are collected before the orders and images are removed, so they can be placed
		// on a replacement page.
		ArrayList lstAllowDuplicates = new ArrayList(panoPage.mapMatImageData.values());

		panoPage.removeAllOrders();
		panoPage.removeAllImages(false);

		// Each doRemoveMat deletes the highest-numbered file and saves, and with repaint off the
		// panel is redrawn only once, at the end.
		doRemoveMat(panoPage, false);
		doRemoveMat(panoPage.getOppositePage(), false);
		if (bInsert) {
			AlbumMatPage page1 = addMatNoChecks(index, null);
			page1.resetMatLayout(getMatLayout(strLayoutID), strLayoutID, iData);

			// The second blank is also inserted at index, which pushes page1 to index + 1; page2
			// ends on the left and page1 on the right.
			AlbumMatPage page2 = addMatNoChecks(index, null);
			page2.resetMatLayout(getMatLayout(strLayoutID), strLayoutID, iData);

			if (iData != null) {
				lstAllowDuplicates.add(iData);
			}
			// The images go to the page on the side that was chosen: page1 (right) for a right
			// half and page2 (left) otherwise.
			if (bPageSideRight) {
				page1.replaceMatImages(lstAllowDuplicates, null, lstAllowDuplicates, null, null);
			} else {
				page2.replaceMatImages(lstAllowDuplicates, null, lstAllowDuplicates, null, null);
			}

			// We changed the page, so we must save the null layouts
			saveAllPages();
		}

		// Resize BuildAlbum, redraw pages, and redraw full screen mats, if any
		resetPreferredSize();
		// resetPreferredSize has just resized the panel for the new list length before the grid is
		// rebuilt here.
		redrawAllMats();

		// The page now at the panorama's old index is shown, clamped to the last page if the list
		// got shorter.
		if (ImageMain.mainImageMain.getAlbumMain().isInFullScreenAlbumDesigner()) {
			showMatFullScreen(getAlbumPage(Math.min(index, lstMatList.size() - 1)), true);
		}

		// List.remove(Object) removes the first Integer equal to index.
		lstPanoramaIndexes.remove(new Integer(index));
		changeCursor(Cursor.DEFAULT_CURSOR);
	}

	private void setMatColor() {
		// The preference holds an insert color ID; the model's color map is looked up by that ID
		// and its "ID" name decides the color.
		String strColor = getAlbumPreferences("InsertColorID");

		if (strColor != null) {
			Map map = albumCompany1.getAllModelInsertColors(strColor);

			// grab the Cached Map reference... valid for this method only.
			map = (Map) map.get(strColor);

			// An unknown ID leaves the current color unchanged.
			if (map == null) {
				return;
			}
			strColor = (String) map.get("ID");
			if (strColor != null) {
				// White and ivory both draw as white, brown is RGB 128, 64, 0, and any other name
				// keeps the current color.
				if ((strColor.compareToIgnoreCase("white") == 0)
						|| (strColor.compareToIgnoreCase("ivory") == 0)) {
					cMatColor = Color.white;
				}
				else if (strColor.compareToIgnoreCase("black") == 0) {
					cMatColor = Color.black;
				} else if (strColor.compareToIgnoreCase("brown") == 0) {
					cMatColor = new Color(128, 64, 0);
				} else if (strColor.compareToIgnoreCase("gray") == 0) {
					cMatColor = Color.gray;
				}

			} // -- end for "strColor != null"
		} // -- end strColor != null
	}

	private Color getCoverColor() {
		String strColorID = getAlbumPreferences("CoverColorID");

		if (strColorID != null) {
			Map mapColors = (Map) albumCompany1.getAllModelCoverColors(strColorID).get(strColorID);
			if (mapColors != null) {
				// Integer.parseInt throws NumberFormatException if any of the R, G or B entries is
				// missing or not numeric.
				int R = Integer.parseInt((String) mapColors.get("R"));
				int G = Integer.parseInt((String) mapColors.get("G"));
				int B = Integer.parseInt((String) mapColors.get("B"));
				return new Color(R, G, B);
			}
		}
		// Black is used when no cover color is set or the ID is unknown.
		return Color.black;
	}

	private Color getCoverTextColor() {
		String strColorID = getAlbumPreferences("CoverImprintingColorID");

		if (strColorID != null) {
			Map mapColors = (Map) albumCompany1.getAllModelCoverTextColors(strColorID).get(
					strColorID);
			if (mapColors != null) {
				int R = Integer.parseInt((String) mapColors.get("R"));
				int G = Integer.parseInt((String) mapColors.get("G"));
				int B = Integer.parseInt((String) mapColors.get("B"));
				return new Color(R, G, B);
			}
		}
		// White is used when no imprint color is set or the ID is unknown.
		return Color.white;
	}

	/**
	 * Clears the in-album flag on every image of every page, leaves lstImages unchanged, and
	 * repaints the light table so the marks go away.
	 */
	public void setImagesNotInAlbum() {
		if (lstMatList == null) {
			return;
		}
		Iterator itr = lstMatList.iterator();
		while (itr.hasNext()) {
			AlbumMat albumMat = (AlbumMat) itr.next();
			if (albumMat instanceof AlbumMatPage) {
				Iterator i = ((AlbumMatPage) albumMat).mapMatImageData.values().iterator();
				while (i.hasNext()) {
					((ImageData) i.next()).setInAlbum(false);
				}
			}
		}
		imageMain1.getLightTablePanel().repaint();
	}

	/**
	 * Removes only the first matching entry, so an image placed twice is still listed once.
	 */
	public void removeImage(String strName) {
		lstImages.remove(strName);
	}

	public List getImageList() {
		return lstImages;
	}

	/**
	 * Set in buildAlbumInit; both updateImageEditorCropSets methods use it.
	 */
	private ImageEditor iEditor = null;

	// These methods make sure that the image editor has the correct cropsets
	// each time the image editor is opened.
	public void updateImageEditorCropSets(ImageData iData) {
		// Only acts when the editor is showing this exact ImageData object.
		if (iEditor.bHasAlbumCropSet || iEditor.getImageData() == iData) {
			if (iEditor.getImageData() == iData) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						iEditor.updateCropSetList();
					}
				});

				// Calling run directly executes the Runnable on the calling thread; no new thread
				// is started.
				thread.run();
			}
		}
	}

	// This version of the method is used to set the default cropset to user
	// selected cropsets in the album ONLY
	public void updateImageEditorCropSets(ImageData iData, CropSet cSet) {
		// The given crop set is made current in the editor after its list has been refreshed.
		if (iEditor.bHasAlbumCropSet || iEditor.getImageData() == iData) {
			if (iEditor.getImageData() == iData) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						iEditor.updateCropSetList();
						iEditor.setCurrentCropSet(cSet);
					}
				});
				thread.run();
			}
		}
	}

	/**
	 * The value is cast to String, so a key stored as another type, such as the Integer under
	 * "OrderNumber", throws ClassCastException here.
	 */
	public String getAlbumPreferences(String strAttribute) {
		return (String) mapAlbumPreferences.get(strAttribute);
	}

	public Map getAlbumPreferencesMap() {
		return mapAlbumPreferences;
	}

	public void exeFullScreen(AlbumMatPage page) {

		// Only acts when a full-screen view exists and shows at least one clone; each clone's
		// registration is removed and the view is cleared before the new content is chosen.
		if (albumFullScreen1 != null && mapFullScreenMats.size() > 0) {
			// Clean up on previous single full screen mat, if any
			if (mapFullScreenMats.size() > 0) {
				Iterator itr = mapFullScreenMats.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry me = (Map.Entry) itr.next();
					if (me.getValue() instanceof AlbumMatPage) {
						if (me.getValue() instanceof AlbumMatPageCloneFullScreen) {
							((AlbumMatPage) me.getValue()).removeClone((AlbumMatPageCloneFullScreen) me
											.getValue());
							albumFullScreen1.removeAllMats();
						} else if (me.getValue() instanceof AlbumMatPagePanoramaCloneFullScreen) {
							((AlbumMatPage) me.getValue())
									.removeClone((AlbumMatPagePanoramaCloneFullScreen) me
											.getValue());
							albumFullScreen1.removeAllMats();
						}
					}
				}
			}
			// "Full Screen" related here we determine what we are introducing
			// to the full screen InnerClass
			if (lstMatList.indexOf(page) >= 0) {
				// If more than one clone was shown before and a page follows this one, a two-page
				// spread is shown; otherwise just the page. Panoramas choose through their own
				// showMatFullScreen with 2 or 1.
				if (((mapFullScreenMats.size() > 1) && (lstMatList.size() > (lstMatList
						.indexOf(page) + 1)))) {
					mapFullScreenMats.clear();
					// LAST TIME SHOWING ODD NO. OF PAGES - NEW PAGE PLACED
					// BEFORE
					// COVER
					if (page instanceof AlbumMatPagePanorama) {
						((AlbumMatPagePanorama) page).showMatFullScreen(2);
					} else {
						showMatFullScreen(page, true);
					}
				} else {
					// LAST TIME SHOWING ONLY PAGE ADDED TO ODD NO. OF PAGES
					mapFullScreenMats.clear();
					if (page instanceof AlbumMatPagePanorama) {
						((AlbumMatPagePanorama) page).showMatFullScreen(1);
					} else {
						showMatFullScreen(page, false);
					}
				}
			}
		}
	}

	public void newAlbumFullScreenSetup(boolean newAlbum) {
		// "Full Screen" related
		if (albumFullScreen1 != null && albumFullScreenContainer.getComponentCount() > 0) {
			// Any earlier full-screen view is emptied first, so a new one does not stack on top of
			// it.
			albumFullScreen1.removeAllMats();
			albumFullScreenContainer.removeAll();
			albumFullScreenContainer.invalidate();
			albumFullScreenContainer.validate();
			albumFullScreenContainer.repaint();
		}
		// Must run with newAlbum true before showMatFullScreen, which uses albumFullScreen1,
		// albumFullScreenContainer and mapFullScreenMats without checking for null.
		if (newAlbum) {
			albumFullScreen1 = new AlbumFullScreen(this);

			// "Full Screen" related
			albumFullScreenContainer = imageMain1.getAlbumMain().getFullScreenAlbumDesigner()
					.getFullScreenContainer();
			albumFullScreenContainer.add(albumFullScreen1, BorderLayout.CENTER);
			albumFullScreen1.setJFrame(imageMain1.getAlbumMain().getFullScreenAlbumDesigner());

			mapFullScreenMats = new HashMap();
		}
	}

	/**
	 * The last page and page-count request given to showMatFullScreen, replayed by
	 * rebuildMatFullScreen.
	 */
	private AlbumMatPage lastSelectedPage = null;

	private boolean bTwoPageDisp = true;

	/**
	 * Replays the last request, for example after the full-screen window changes size.
	 */
	public void rebuildMatFullScreen() {
		showMatFullScreen(lastSelectedPage, bTwoPageDisp);
	}

	public void showMatFullScreen(AlbumMatPage albumMatPage1, boolean bTwoPages) {
		// Sync on the AlbumMain object - prevents unintentioanlly launching
		// multiple windows when two commands happen nearly at once.
		AlbumMain albumMain = imageMain1.getAlbumMain();
		// The designer is launched under the AlbumMain lock, so two calls arriving almost together
		// open only one window.
		synchronized (albumMain) {
			if (!albumMain.isInFullScreenAlbumDesigner()) {
				albumMain.launchFullScreenDesigner();
			}
		}

		// The request is recorded before it is adjusted below, so a rebuild asks again for what
		// was originally requested.
		lastSelectedPage = albumMatPage1;
		bTwoPageDisp = bTwoPages;

		albumFullScreen1.removeAllMats();
		// The last page of an odd-length list has no partner and is shown alone: with seven
		// entries, the page at 6 gives 7 <= 7 and an odd size.
		if ((lstMatList.size() <= (lstMatList.indexOf(albumMatPage1) + 1))
				&& ((lstMatList.size() % 2) == 1)) {
			bTwoPages = false;
		}

		// "Full Screen" related mat clone info
		AlbumMat albumMatPageClone1 = null;
		AlbumMat albumMatPageClone2 = null;
		int intW = 0;
		int intH = 0;
		Dimension dimCloneSize = null;

		// "Full Screen" related
		// Now check to see if we are local or not
		if (!imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
			// Outside the designer the frame size minus fixed margins is used; in the designer,
			// the designer's own view-window margins are taken off instead.
			intW = (albumFullScreen1.getJFrame().getWidth() - 10);
			intH = (albumFullScreen1.getJFrame().getHeight() - 50);
		} else {
			int[] viewWindow = imageMain1.getAlbumMain().getFullScreenAlbumDesigner().getViewWindow();
			intW = (albumFullScreen1.getJFrame().getWidth() - viewWindow[0]);
			intH = (albumFullScreen1.getJFrame().getHeight() - viewWindow[1]);
		}

		// With two pages each gets half the width less 10 pixels: a 1210-pixel area gives 595 per
		// page.
		if (bTwoPages) {
			intW = (intW / 2) - 10;
		}

		// This little aspect ratio is all we need
		double albumAR = (dimAlbumDimension.getWidth() / dimAlbumDimension.getHeight());
		// An album wider than the area is fitted to the width, otherwise to the height. A 12 by 10
		// album (ratio 1.2) in a 595 by 700 area (ratio 0.85) becomes 595 by 495.
		double displayAR = (intW / (double) intH);

		if (albumAR > displayAR) {
			dimCloneSize = new Dimension(intW, (int) (intW * (dimAlbumDimension.getHeight() / dimAlbumDimension
							.getWidth())));
		} else {
			// A single page fitted by height loses another 50 pixels.
			if (!bTwoPages) {
				intH -= 50;
			}
			dimCloneSize = new Dimension((int) (intH * (dimAlbumDimension.getWidth() / dimAlbumDimension
							.getHeight())), intH);
		}
		// "Full Screen" related
		albumMatPageClone1 = (AlbumMat) albumMatPage1.createClone(dimCloneSize,
				new Dimension(0, 0), true);
		((AlbumMatPage) albumMatPageClone1).mapMatImageData = albumMatPage1.mapMatImageData;

		// The clone is given the original page's image map object itself, so both show the same
		// images.
		if (!bTwoPages) {
			albumFullScreen1.addMats(albumMatPageClone1);
		} else {
			// REMEMBER WE ARE ALWAYS CHECKING UP THE LIST !!!
			int intIndex = lstMatList.indexOf(albumMatPage1);

			// The partner is the next page for an even index, if there is one, and otherwise the
			// previous page; index 5 pairs with 4, and index 1 pairs with the cover.
			AlbumMat albumMat = null;
			if (((intIndex % 2) == 0) && (lstMatList.size() > (intIndex + 1))) {
				albumMat = (AlbumMat) lstMatList.get(intIndex + 1);
			} else {
				albumMat = (AlbumMat) lstMatList.get(intIndex - 1);
			}

			// The panorama is tested first, so a panorama half becomes a panorama clone; the cover
			// is reached only when neither page test matches.
			if (albumMat instanceof AlbumMatPagePanorama) {
				albumMatPageClone2 = (AlbumMat) ((AlbumMatPagePanorama) albumMat).createClone(
						dimCloneSize, new Dimension(0, 0), true);
				((AlbumMatPage) albumMatPageClone2).mapMatImageData = ((AlbumMatPage) albumMat).mapMatImageData;

				// When both clones are panorama halves, they are linked so the pair draws as one
				// panorama.
				if (albumMatPageClone1 instanceof AlbumMatPagePanorama) {
					((AlbumMatPagePanorama) albumMatPageClone2)
							.setOppositePage((AlbumMatPagePanorama) albumMatPageClone1);
					((AlbumMatPagePanorama) albumMatPageClone1)
							.setOppositePage((AlbumMatPagePanorama) albumMatPageClone2);
				}
			} else if (albumMat instanceof AlbumMatPage) {
				albumMatPageClone2 = (AlbumMat) ((AlbumMatPage) albumMat).createClone(dimCloneSize,
						new Dimension(0, 0), true);
				((AlbumMatPage) albumMatPageClone2).mapMatImageData = ((AlbumMatPage) albumMat).mapMatImageData;
			} else {
				// The cover clone is built from the clone size and a third of its width.
				albumMatPageClone2 = ((AlbumMatCover) albumMat).createClone(dimCloneSize,
						(((int) dimCloneSize.getWidth()) * 1) / 3);
			}

			// Clones are keyed by the original mat; exeFullScreen and closeMatFullScreen clear
			// this map.
			mapFullScreenMats.put(albumMat, albumMatPageClone2);

			// The even-index page is always added first, so it appears on the left.
			if ((intIndex % 2) == 0) {
				albumFullScreen1.addMats(albumMatPageClone1);
				albumFullScreen1.addMats(albumMatPageClone2);
			} else {
				albumFullScreen1.addMats(albumMatPageClone2);
				albumFullScreen1.addMats(albumMatPageClone1);
			}
		}

		// The selected page's clone is registered too, so the map holds every clone on show.
		mapFullScreenMats.put(albumMatPage1, albumMatPageClone1);

		albumFullScreenContainer.invalidate();
		albumFullScreenContainer.validate();
		albumFullScreenContainer.repaint();
	}

	// "Full Screen" - Legacy method
	public void showMatFullScreenNonDesigner(AlbumMatPage albumMatPage1, boolean bTwoPages) {
		// Any earlier view is disposed and a new AlbumFullScreen is built on every call, either in
		// its own window or inside the designer.
		if (albumFullScreen1 != null) {
			// "Full Screen" related
			// Now check to see if we are local or not
			if (!imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
				if (albumFullScreen1.getJFrame() != null) {
					albumFullScreen1.getJFrame().dispose();
				}
				albumFullScreen1.dispose();
			} else {
				if (albumFullScreenContainer.getComponentCount() > 0) {
					albumFullScreen1.dispose();
					albumFullScreenContainer.remove(0);
				}
			}
			albumFullScreen1 = null;
		}

		// The map is created on demand, because this path can run before newAlbumFullScreenSetup.
		if (mapFullScreenMats == null) {
			mapFullScreenMats = new HashMap();
		}
		// The pairing and odd-length rule below is the same as in showMatFullScreen, except that
		// clones here are not given the originals' image maps.
		if ((lstMatList.size() <= (lstMatList.indexOf(albumMatPage1) + 1))
				&& ((lstMatList.size() % 2) == 1)) {
			bTwoPages = false;
		}

		// "Full Screen" related mat clone info
		AlbumMat albumMatPageClone1 = null;
		AlbumMat albumMatPageClone2 = null;
		imageMain1.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		if (albumFullScreen1 == null) {
			albumFullScreen1 = new AlbumFullScreen(this);

			// "Full Screen" related
			if (!imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
				// createAlbumFullScreenContainer also points albumFullScreenContainer at the new
				// frame's content pane, and the view is added to that pane.
				final JFrame frame = createAlbumFullScreenContainer();
				albumFullScreenContainer.add(albumFullScreen1);
				albumFullScreen1.setJFrame(frame);

				final AlbumFullScreen afs = albumFullScreen1;
				// Closing the window disposes the view and clears the full-screen fields and clone
				// map.
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						afs.dispose();
						closeMatFullScreen();
					}
				});
			} else {
				albumFullScreenContainer = imageMain1.getAlbumMain().getFullScreenAlbumDesigner()
						.getFullScreenContainer();
				albumFullScreenContainer.add(albumFullScreen1, BorderLayout.CENTER);
				albumFullScreen1.setJFrame(imageMain1.getAlbumMain()
						.getFullScreenAlbumDesigner());
			}
		}

		int intW = 0;
		int intH = 0;
		Dimension dimCloneSize = null;

		// "Full Screen" related
		// Now check to see if we are local or not
		if (!imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
			intW = (albumFullScreen1.getJFrame().getWidth() - 10);
			intH = (albumFullScreen1.getJFrame().getHeight() - 50);
		} else {
			int[] viewWindow = imageMain1.getAlbumMain().getFullScreenAlbumDesigner().getViewWindow();
			intW = (albumFullScreen1.getJFrame().getWidth() - viewWindow[0]);
			intH = (albumFullScreen1.getJFrame().getHeight() - viewWindow[1]);
		}

		if (bTwoPages) {
			intW = (intW / 2) - 10;
		}

		double albumAR = (dimAlbumDimension.getWidth() / dimAlbumDimension.getHeight());
		double displayAR = (intW / (double) intH);

		// The fit is the same as in showMatFullScreen, but without the extra 50-pixel height cut
		// for a single page.
		if (albumAR > displayAR) {
			dimCloneSize = new Dimension(intW, (int) (intW * (dimAlbumDimension.getHeight() / dimAlbumDimension
							.getWidth())));
		} else {
			dimCloneSize = new Dimension((int) (intH * (dimAlbumDimension.getWidth() / dimAlbumDimension
							.getHeight())), intH);
		}

		// "Full Screen" related
		albumMatPageClone1 = (AlbumMat) albumMatPage1.createClone(dimCloneSize,
				new Dimension(0, 0), true);

		// Clones are added in the same left-right order as in showMatFullScreen, with the even
		// index first.
		if (!bTwoPages) {
			albumFullScreen1.addMats(albumMatPageClone1);
		} else {
			// REMEMBER WE ARE ALWAYS CHECKING UP THE LIST !!!
			int intIndex = lstMatList.indexOf(albumMatPage1);

			AlbumMat albumMat = null;
			if (((intIndex % 2) == 0) && (lstMatList.size() > (intIndex + 1))) {
				albumMat = (AlbumMat) lstMatList.get(intIndex + 1);
			} else {
				albumMat = (AlbumMat) lstMatList.get(intIndex - 1);
			}

			if (albumMat instanceof AlbumMatPagePanorama) {
				albumMatPageClone2 = (AlbumMat) ((AlbumMatPagePanorama) albumMat).createClone(
						dimCloneSize, new Dimension(0, 0), true);

				if (albumMatPageClone1 instanceof AlbumMatPagePanorama) {
					((AlbumMatPagePanorama) albumMatPageClone2)
							.setOppositePage((AlbumMatPagePanorama) albumMatPageClone1);
					((AlbumMatPagePanorama) albumMatPageClone1)
							.setOppositePage((AlbumMatPagePanorama) albumMatPageClone2);
				}
			} else if (albumMat instanceof AlbumMatPage) {
				albumMatPageClone2 = (AlbumMat) ((AlbumMatPage) albumMat).createClone(dimCloneSize,
						new Dimension(0, 0), true);
			} else {
				albumMatPageClone2 = ((AlbumMatCover) albumMat).createClone(dimCloneSize,
						(((int) dimCloneSize.getWidth()) * 1) / 3);
			}

			mapFullScreenMats.put(albumMat, albumMatPageClone2);

			if ((intIndex % 2) == 0) {
				albumFullScreen1.addMats(albumMatPageClone1);
				albumFullScreen1.addMats(albumMatPageClone2);
			} else {
				albumFullScreen1.addMats(albumMatPageClone2);
				albumFullScreen1.addMats(albumMatPageClone1);
			}
		}

		mapFullScreenMats.put(albumMatPage1, albumMatPageClone1);

		imageMain1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		albumFullScreenContainer.invalidate();
		albumFullScreenContainer.validate();
		albumFullScreenContainer.repaint();

		// Only a separate window is maximized; on macOS the view is repainted once more
		// afterwards.
		if (!imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
			JavaFuncs.setMaximizedBoth(albumFullScreen1.getJFrame());
			if (SystemPreferences.isMac) {
				albumFullScreen1.repaint();
			}
		}
	}

	// "Full Screen" - Legacy method
	public JFrame createAlbumFullScreenContainer() {
		// As a side effect, albumFullScreenContainer is set to the new frame's content pane.
		JFrame afscFrame = new JFrame();
		albumFullScreenContainer = afscFrame.getContentPane();

		afscFrame.setTitle("Album Full Screen");
		afscFrame.setSize(600, 600);
		afscFrame.setIconImage(imageMain1.getIconImage());
		afscFrame.setVisible(true);
		JavaFuncs.setMaximizedBoth(afscFrame);
		// Pressing Escape while the frame has focus disposes the frame.
		afscFrame.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					afscFrame.dispose();
				}
			}
		});
		return afscFrame;
	}

	/**
	 * Clears the full-screen references; mapFullScreenMats must already exist, because it is
	 * cleared without a null check.
	 */
	public void closeMatFullScreen() {
		albumFullScreen1 = null;

		// "Full Screen" related
		albumFullScreenContainer = null;

		mapFullScreenMats.clear();
	}

	public void removeImageFromAlbum(ImageData iData) {
		Iterator itr = lstMatList.iterator();
		while (itr.hasNext()) {
			AlbumMat mat = (AlbumMat) itr.next();
			if (mat instanceof AlbumMatPage) {
				Map images = ((AlbumMatPage) mat).getImageData();
				// containsValue is a quick filter; slots are then emptied only where the stored
				// object is this very instance.
				if (images.containsValue(iData)) {
					Iterator i = images.entrySet().iterator();
					while (i.hasNext()) {
						Map.Entry me = (Map.Entry) i.next();
						if (((ImageData) me.getValue()) == iData) {
							((AlbumMatPage) mat).removeImage((String) me.getKey());
						}
					}
				}
			}
		}
	}

	public void removeCropSetFromAlbum(CropSet cSet) {
		// The crop set ID is boxed as a Long so equals matches the Long values in each page's crop
		// set map.
		Long csID = new Long(cSet.getId());

		Iterator itr = lstMatList.iterator();
		while (itr.hasNext()) {
			AlbumMat mat = (AlbumMat) itr.next();
			if (mat instanceof AlbumMatPage) {
				Map sets = ((AlbumMatPage) mat).getCropSets();
				// Every slot on any page that uses this crop set is emptied through removeImage,
				// using the slot key.
				if (sets.containsValue(csID)) {
					Iterator i = sets.entrySet().iterator();
					while (i.hasNext()) {
						Map.Entry me = (Map.Entry) i.next();
						if (((Long) me.getValue()).equals(csID)) {
							((AlbumMatPage) mat).removeImage((String) me.getKey());
						}
					}
				}
			}
		}
	}

	/**
	 * Adds one placement entry without touching the image's in-album flag.
	 */
	public void updateImagesInAlbum(String strImageName) {
		lstImages.add(strImageName);
	}

	public void updateImagesInAlbum(ImageData iData, int intQty) {
		String strImageName = iData.getID();
		// The size of the quantity does not matter: a positive value adds one entry, and zero or
		// less removes one. An image placed twice stays in the album after one removal.
		if (intQty > 0) {
			lstImages.add(strImageName);
		} else
		{
			// If we are NOT in the album at all (after decrement this is
			// taken into account), then mark the image as no longer in the
			// album and repaint the light table.
			lstImages.remove(strImageName);
			if (!lstImages.contains(strImageName)) {
				iData.setInAlbum(false);
				imageMain1.getLightTablePanel().repaint();
			}
		}
	}

	/**
	 * Clears every page's layout in memory only; nothing is saved here.
	 */
	public void clearAllPages() {
		Iterator itr = lstMatList.iterator();
		while (itr.hasNext()) {
			AlbumMat mat = (AlbumMat) itr.next();
			if (mat instanceof AlbumMatPage) {
				((AlbumMatPage) mat).clearMatLayout();
			}
		}
	}

	public void updateOrderQty(ImageData iData, String strSize, int intQty, String strMatID,
			String strLayoutID, CropSet cropSet, String strOriginalSize) {
		// The placement list is updated first, whichever order path follows.
		updateImagesInAlbum(iData, intQty);

		// The slot key is the mat ID followed by the layout ID, with "null" for a null mat ID: mat
		// "M1" with layout "L3" gives "M1L3".
		if (mapUnCorrelatedOrders.containsKey(new StringBuffer(String.valueOf(strMatID)).append(
				strLayoutID).toString())) {
			String strNewSize = (String) mapUnCorrelatedOrders.get(new StringBuffer(String
					.valueOf(strMatID)).append(strLayoutID).toString());

			// A removal also drops the slot's stored size choice, but the quantity below is still
			// applied using the size read before the removal.
			if (intQty < 0) {
				removeUnCorrelatedOrder(strLayoutID, iData, intQty, strMatID);
			}

			// UpdateNoOrderList !!!
			if ("".equals(strNewSize) || strNewSize == null) {
				// An empty or null choice means this slot is not ordered, so it counts toward the
				// unordered images.
				updateUnorderedImages(iData, strSize, intQty);
				return;
			}

			// We have a LabSize. Map it to an OrderSize.
			ImageSize iSize = (ImageSize) mapStringOrderSizes.get(strNewSize);

			// Ok, right here, we need to update the order with iSize
			updateOrderQty(iData, cropSet, iSize, intQty);
		} else
		if ((mapSizeCorrelations.containsKey(strOriginalSize))
				|| (mapSizeCorrelations.containsKey(getSizeInverse(strOriginalSize)))) {

			// The original size has a correlation in one orientation or the other, so strSize is
			// recorded as this slot's choice before the order is changed.
			addUnCorrelatedOrder(strSize, strLayoutID, strMatID);

			// UpdateNoOrderList !!!
			if ("".equals(strSize) || strSize == null) {
				updateUnorderedImages(iData, strSize, intQty);
				return;
			}

			// We have a LabSize. Map it to an OrderSize.
			ImageSize iSize = (ImageSize) mapStringOrderSizes.get(strSize);
			// Ok, right here, we need to update the order with iSize
			updateOrderQty(iData, cropSet, iSize, intQty);
		}

		// No correlation for this size.
		else {
			// UpdateNoOrderList when quantity is removed
			if (lstSizesNoOrder.contains(strSize)) {
				// A size on the do-not-order list, in either orientation, is counted as unordered
				// instead of ordered.
				updateUnorderedImages(iData, strSize, intQty);
			} else if ((strSize != null) && lstSizesNoOrder.contains(getSizeInverse(strSize))) {
				updateUnorderedImages(iData, getSizeInverse(strSize), intQty);
			} else if (strSize != null) {
				// Any other size is ordered directly; if it is not a lab size, the map lookup
				// gives null and the private updateOrderQty does nothing.
				ImageSize iSize = (ImageSize) mapStringOrderSizes.get(strSize);

				// Ok, right here, we need to update the order with iSize
				updateOrderQty(iData, cropSet, iSize, intQty);
			}
		}
	}

	/**
	 * Does nothing when the size or image is null, so unknown sizes never reach the order.
	 */
	private void updateOrderQty(ImageData iData, CropSet cropSet, ImageSize iSize, int intQty) {
		if ((iSize == null) || (iData == null)) {
			return;
		}
		Order iOrder = imageMain1.getProject().getOrder();

		// Quantities are scaled by the size's order multiple: with a multiple of 2, removing one
		// placement subtracts 2.
		intQty *= iSize.getOrderMultiple();

		// The new total is the current quantity plus the change, clamped at zero: current 3 minus
		// 2 stores 1, while current 2 minus 2 reaches 0 and calls removeCropsOrders for this image
		// and crop set instead of storing zero.
		int orderSize = iOrder.getQty(iData, cropSet, iSize) + intQty;
		orderSize = (orderSize >= 0) ? orderSize : 0;
		if (orderSize == 0) {
			iOrder.removeCropsOrders(iData, cropSet);
		} else {
			iOrder.updateQty(iData, cropSet, iSize, orderSize);
		}
	}

	public Order getOrder() {
		return imageMain1.getProject().getOrder();
	}

	/**
	 * Uses the short form: no image name, and the album-use check is skipped.
	 */
	public String getOrderSize(String strSize, String strMatID, String strLayoutID) {
		return getOrderSize(strSize, strMatID, strLayoutID, null, true);
	}

	/**
	 * Returns the size to order for a mat layout size, or null if the size is
	 * not known.
	 */
	public String getOrderSize(String strSize, String strMatID, String strLayoutID,
			String strImageName, boolean bSkipAlbumCheck) {
		// strSize must be non-null and contain "x", because getSizeInverse reads it at once.
		String strInverseSize = getSizeInverse(strSize);

		// With the check enabled, an image already in the album returns the IMAGE_USED marker
		// before any size lookup.
		if ((strImageName != null) && (!bSkipAlbumCheck) && (lstImages.contains(strImageName))) {
			return IMAGE_USED;
		}

		// A lab size in either orientation returns strSize unchanged; after that come the slot's
		// stored choice, the correlations and the do-not-order list, and null when nothing
		// matches.
		if (mapAvailablePrintSizes.containsKey(strSize)) {
			return strSize;
		} else if (mapAvailablePrintSizes.containsKey(strInverseSize)) {
			return strSize;
		}
		else if (mapUnCorrelatedOrders.containsKey(new StringBuffer(String.valueOf(strMatID))
				.append(strLayoutID).toString())) {
			// The stored choice can be an empty string, which callers treat as do not order.
			String s = (String) mapUnCorrelatedOrders.get(new StringBuffer(String.valueOf(strMatID))
					.append(strLayoutID).toString());

			return s;
		}
		else if (mapSizeCorrelations.containsKey(strSize)) {
			return (String) mapSizeCorrelations.get(strSize);
		} else if (mapSizeCorrelations.containsKey(strInverseSize)) {
			// A match on the inverse is turned back to the caller's orientation: with "8x10"
			// mapped to "8x12", asking for "10x8" returns "12x8".
			return getSizeInverse((String) mapSizeCorrelations.get(strInverseSize));
		}

		else if (lstSizesNoOrder.contains(strSize)) {
			// A do-not-order size is returned as it is, so the caller knows the size but orders
			// nothing.
			return strSize;
		} else if (lstSizesNoOrder.contains(strInverseSize)) {
			return strSize;
		}

		return null;
	}

	public String getSizeInverse(String strSize) {
		// Swaps the parts around the first "x": "6x12" becomes "12x6", and "4x6x2" becomes
		// "6x2x4"; a string without "x" throws StringIndexOutOfBoundsException.
		String str = strSize.substring(strSize.indexOf("x") + 1);
		return new StringBuffer(String.valueOf(str)).append("x").append(
				strSize.substring(0, strSize.indexOf("x"))).toString();
	}

	/**
	 * A null argument keeps the current value; the new objects are used by reference and are not
	 * saved here.
	 */
	public void resetCorrelations(Map mapCorrelations, ArrayList lstNoOrderSizes) {
		if (mapCorrelations != null) {
			mapSizeCorrelations = mapCorrelations;
		}
		if (lstNoOrderSizes != null) {
			lstSizesNoOrder = lstNoOrderSizes;
		}
	}

	/**
	 * Keeps a count per image and size: the change is added to any stored count, and a total of
	 * zero or less removes the image's whole entry, all sizes included. {"6x12": 2} with -2
	 * removes the image. The map is saved after every change.
	 */
	public void updateUnorderedImages(ImageData iData, String strSize, int intQty) {
		if ((strSize == null) || (iData == null)) {
			return;
		}

		Map mapOrderData;
		if (mapUnorderedImages.containsKey(iData.getID())) {
			mapOrderData = (Map) mapUnorderedImages.get(iData.getID());
			if (mapOrderData.containsKey(strSize)) {
				intQty += ((Integer) mapOrderData.get(strSize)).intValue();
				mapOrderData.remove(strSize);
			}
		} else {
			mapOrderData = new HashMap();
		}
		if (intQty > 0) {
			mapOrderData.put(strSize, new Integer(intQty));
			mapUnorderedImages.put(iData.getID(), mapOrderData);
		} else {
			mapUnorderedImages.remove(iData.getID());
		}

		AlbumFiling.saveUnorderedImages(mapUnorderedImages, getUnorderedImagesFile());
	}

	/**
	 * Uses the same mat ID plus layout ID key as updateOrderQty and gives null for a slot with no
	 * stored choice.
	 */
	public String getUncorrelatedOrderSize(String strMatID, String strLayoutID) {
		return (String) mapUnCorrelatedOrders.get(new StringBuffer(String.valueOf(strMatID))
				.append(strLayoutID).toString());
	}

	/**
	 * Overwrites any earlier choice for the slot and saves the whole map each time.
	 */
	public void addUnCorrelatedOrder(String strSize, String strLayoutID, String strMatID) {
		mapUnCorrelatedOrders.put(new StringBuffer(String.valueOf(strMatID)).append(strLayoutID).toString(),
				strSize);
		AlbumFiling.saveUnCorrelatedOrders(mapUnCorrelatedOrders, getUnCorrelatedOrderFile());
	}

	/**
	 * The key is strAlbumID followed by strID, which matches addUnCorrelatedOrder's key when
	 * called with the layout ID and mat ID as updateOrderQty does; iData and intQty are not used.
	 */
	public void removeUnCorrelatedOrder(String strID, ImageData iData, int intQty, String strAlbumID) {
		mapUnCorrelatedOrders.remove(new StringBuffer(String.valueOf(strAlbumID)).append(strID).toString());
		AlbumFiling.saveUnCorrelatedOrders(mapUnCorrelatedOrders, getUnCorrelatedOrderFile());
	}

	private File getUnorderedImagesFile() {
		// This file sits directly in the project directory rather than under Albums and the album
		// ID, unlike the uncorrelated-orders file.
		File file = new File(fileHomeDir, "UnorderedImages");
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	public File getLabSizeCorrelationsFile() {
		return getLabSizeCorrelationsFile(imageMain1.getProject());
	}

	public static File getLabSizeCorrelationsFile(ImageProject iProj) {
		// The project argument is not used; the location comes from SystemPreferences and its
		// parent directory is created if needed.
		File file = SystemPreferences.getLabAlbumSizeCorrelationsFile();
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	private File getAlbumSizeCorrelationsFile(ImageProject iProj) {
		// The album's own copy: project directory, then Albums, then the "AlbumID" preference,
		// then SizeCorrelations.
		File file = new File(new StringBuffer(iProj.getProjectDir().toString()).append(
				File.separator).append("Albums").append(File.separator).append(
				(String) mapAlbumPreferences.get("AlbumID")).toString(), "SizeCorrelations");
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	/**
	 * Writes the current correlations to this album's own file.
	 */
	public void saveAlbumSizeCorrelations() {
		AlbumFiling.saveSizeCorrelations(mapSizeCorrelations,
				getAlbumSizeCorrelationsFile(imageMain1.getProject()));
	}

	/**
	 * Writes this album's current correlations over the shared lab file.
	 */
	public void saveLabSizeCorrelations() {
		AlbumFiling.saveSizeCorrelations(mapSizeCorrelations, getLabSizeCorrelationsFile());
	}

	/**
	 * Reads the shared lab correlations, which buildAlbumInit uses as this album's starting
	 * correlations.
	 */
	public Map openLabSizeCorrelations() {
		return AlbumFiling.openSizeCorrelations(getLabSizeCorrelationsFile(imageMain1.getProject()));
	}

	/**
	 * Reads this album's own correlations file.
	 */
	public Map openAlbumSizeCorrelations() {
		return AlbumFiling.openSizeCorrelations(getAlbumSizeCorrelationsFile(imageMain1
				.getProject()));
	}

	private File getNoOrderListFile() {
		return getNoOrderListFile(imageMain1.getProject());
	}

	/**
	 * The file comes from SystemPreferences whatever the lab or project name, and its parent
	 * directory is created if needed.
	 */
	public static File getNoOrderListFile(ImageProject iProj) {
		String strName = null;
		if (iProj.getLab() != null) {
			strName = iProj.getLab().getLabName();
		}

		if (strName == null) {
			strName = iProj.getProjectName();
		}

		File file = SystemPreferences.getLabAlbumDoNotOrderSizeFile();
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	public void saveNoOrderList() {
		AlbumFiling.saveNoOrderList((ArrayList) lstSizesNoOrder, imageMain1.getProject());
	}

	public ArrayList openNoOrderList() {
		return AlbumFiling.openNoOrderList(imageMain1.getProject());
	}

	public Map getUnCorrelatedOrders() {
		File fileOpen = getUnCorrelatedOrderFile();

		Map mapOut = null;
		// With no file yet, an empty map is returned, so a new album starts with no stored slot
		// choices.
		if (fileOpen.exists()) {
			mapOut = new AlbumFiling.OpenUncorrelatedOrders(fileOpen).getData();
		} else {
			mapOut = new HashMap();
		}
		return mapOut;
	}

	private File getUnCorrelatedOrderFile() {
		// The file is "UncorrelatedOrders.uo" in this album's folder under the home directory's
		// Albums folder.
		File file = new File(new StringBuffer().append(fileHomeDir).append(File.separator).append(
				"Albums").append(File.separator).append((String) mapAlbumPreferences.get("AlbumID"))
				.toString(), "UncorrelatedOrders.uo");

		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	private Map getUnOrderedImages() {
		File file = getUnorderedImagesFile();
		Map mapOut = null;
		// With no file yet, the tally starts empty.
		if (file.exists()) {
			mapOut = new AlbumFiling.OpenUnorderedImages(getUnorderedImagesFile()).getData();
		} else {
			mapOut = new HashMap();
		}
		return mapOut;
	}

	/**
	 * The cover is at 0, and -1 means the page is not in the album.
	 */
	public int getPagePosition(AlbumMatPage page) {
		return lstMatList.indexOf(page);
	}

	// This is here so interior classes can reference the album page !!!
	public AlbumMatPage getAlbumPage(int pageNum) {
		// A negative number is logged and gives null; a number at or past the list end throws from
		// List.get.
		if (pageNum < 0) {
			System.out.println("BAD PAGE NUMBER: BuildAlbum.getAlbumPage()");
			return null;
		}

		return (AlbumMatPage) lstMatList.get(pageNum);
	}

	public File getAlbumPageFile(AlbumMatPage page) {
		return getAlbumPageFile(lstMatList.indexOf(page));
	}

	public File getAlbumPageFile(int pageNum) {
		if (pageNum < 0) {
			System.out.println("ERRROR NEG PAGE NUMBER");
			return null;
		}

		// The file is "<n>.ap" in this album's folder, with n equal to the list index, so the
		// first page after the cover is "1.ap"; a negative number is logged and gives null.
		File file = new File(new StringBuffer().append(fileHomeDir).append(File.separator).append(
				"Albums").append(File.separator).append((String) mapAlbumPreferences.get("AlbumID"))
				.toString(), String.valueOf(pageNum) + ".ap");

		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	public void saveAllPages() {
		if (lstMatList.size() > 0) {
			int x = 0;
			// Skip the cover, save every other page
			Iterator itr = new LinkedList(lstMatList).iterator();
			// The loop runs over a LinkedList copy, so changes to lstMatList during saving do not
			// affect this pass; index 0, the cover, is skipped and every other entry saves itself.
			while (itr.hasNext()) {
				if (x == 0) {
					itr.next();
				} else {
					((AlbumMatPage) itr.next()).savePage();
				}
				x++;
			}
		}
	}

	/**
	 * Uses the page's current list position, so it must run while the page is still in the list.
	 */
	public boolean deleteAlbumPageFile(AlbumMatPage deletePage) {
		File file = getAlbumPageFile(deletePage);
		return FileUtils.deleteFile(file);
	}

	/**
	 * Opens the default-mats editor with the current defaults.
	 */
	public void showSetDefaultMats() {
		new AlbumDefaultMats(albumCompany1, this, getDefaultMats());
	}

	public File getDefaultMatsFile() {
		// The file is shared by every album of the same model: the companies path, then the
		// "AlbumDirectory" preference, then "<AlbumSizeID>.dm".
		File file = new File(new StringBuffer(String.valueOf(SystemPreferences.SYSTEM_ALBUM_COMPANIES_PATH))
				.append(File.separator).append((String) mapAlbumPreferences.get("AlbumDirectory"))
				.toString(), new StringBuffer(String.valueOf((String) mapAlbumPreferences
				.get("AlbumSizeID"))).append(".dm").toString());

		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	/**
	 * Applies the default mats to every page on a background thread, so opening or creating an
	 * album does not wait for it.
	 */
	private static class SetMatDefaults extends Thread {
		final BuildAlbum buildAlbum;

		private SetMatDefaults(BuildAlbum album) {
			buildAlbum = album;
		}

		public void run() {
			Map tmp = buildAlbum.getDefaultMats();

			int x = 0;
			// A synchronized list locks on itself, so holding this lock makes the list's other
			// calls wait until every page has been updated; the defaults are fetched before the
			// lock is taken.
			synchronized (buildAlbum.lstMatList) {
				Iterator itr = buildAlbum.lstMatList.iterator();
				while (itr.hasNext()) {
					// Skip the cover
					if (x == 0) {
						itr.next();
					} else {
						((AlbumMatPage) itr.next()).setDefaultMats(tmp);
					}
					x++;
				}
			}
		}

	}

	/**
	 * Returns at once; the pages get their defaults later, on the new thread.
	 */
	public void setMatDefaults() {
		SetMatDefaults smd = new SetMatDefaults(this);
		smd.start();
	}

	public Map getDefaultMats() {
		// Built once and cached until setDefaultMats replaces it: each key maps to a two-element
		// list holding the layout ID and its layout, so "L5" becomes ["L5", getMatLayout("L5")].
		if (mapDefaultMats == null) {
			Map temp = loadDefaultMats();
			mapDefaultMats = new HashMap();

			Iterator it = temp.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry me = (Map.Entry) it.next();
				ArrayList lstVals = new ArrayList();

				lstVals.add(0, me.getValue());
				lstVals.add(1, getMatLayout((String) me.getValue()));

				mapDefaultMats.put(me.getKey(), lstVals);
			}
		}

		return mapDefaultMats;
	}

	public void setDefaultMats(Map newDefaults) {
		// A null map is ignored. The new defaults take the same two-element shape but are neither
		// saved nor applied to existing pages here.
		if (newDefaults == null) {
			return;
		}
		mapDefaultMats = new HashMap();

		Iterator it = newDefaults.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();
			ArrayList lstVals = new ArrayList();

			lstVals.add(0, me.getValue());
			lstVals.add(1, getMatLayout((String) me.getValue()));

			mapDefaultMats.put(me.getKey(), lstVals);
		}
	}

	private Map loadDefaultMats() {
		// Falls back from the saved file to the model's own defaults and then to an empty map, so
		// callers never get null.
		Map openedDefaults = AlbumFiling.openDefaultMats(getDefaultMatsFile());
		if (openedDefaults == null) {
			openedDefaults = albumCompany1.getModelSizeDefaultMats((String) mapAlbumPreferences
					.get("AlbumSizeID"));
		}
		if (openedDefaults == null) {
			openedDefaults = new HashMap();
		}
		return openedDefaults;
	}

	/**
	 * If no defaults are cached, it starts the background apply and returns an empty map;
	 * otherwise it returns the cached map.
	 */
	private Map resetAllPagesDefaultMats() {
		if (mapDefaultMats == null) {
			setMatDefaults();
			return new HashMap();
		}
		return mapDefaultMats;

	}

	/**
	 * The file sits next to the default-mats file under the same model folder, with a ".favs"
	 * suffix.
	 */
	public File getMatFavoritesFile() {
		File file = new File(new StringBuffer(String.valueOf(SystemPreferences.SYSTEM_ALBUM_COMPANIES_PATH))
				.append(File.separator).append((String) mapAlbumPreferences.get("AlbumDirectory"))
				.toString(), new StringBuffer(String.valueOf((String) mapAlbumPreferences
				.get("AlbumSizeID"))).append(".favs").toString());

		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	/**
	 * A missing or unreadable favorites file gives an empty list instead of null.
	 */
	private ArrayList loadMatFavorites() {
		ArrayList openedFavorites = AlbumFiling.openMatFavorites(getMatFavoritesFile());
		if (openedFavorites == null) {
			openedFavorites = new ArrayList();
		}
		return openedFavorites;
	}

	public ArrayList getMatFavorites() {
		return lstMatFavorites;
	}

	public void saveMatFavorites() {
		AlbumFiling.saveMatFavorites(lstMatFavorites, getMatFavoritesFile());
	}

	/**
	 * Records which page image is being dragged and clears the light table's drag flag, so that
	 * table no longer treats the drag as its own.
	 */
	public void setPageImageDragged(boolean bIsDragging, String strMatID, String strName) {
		bIsPageImageDragging = bIsDragging;
		strPageImageDraggedID = strMatID;
		strPageImageDraggedName = strName;
		updateOtherDragListeners();
	}

	private void updateOtherDragListeners() {
		ImageMain.mainImageMain.getLightTablePanel().getLightTable().bDragInProgress = false;
	}

	public String getPageImageDraggedName() {
		return strPageImageDraggedName;
	}

	public String getPageImageDraggedID() {
		return strPageImageDraggedID;
	}

	public AlbumCompany getAlbumCompany() {
		return albumCompany1;
	}

	public Map getMapSizeCorrelations() {
		return mapSizeCorrelations;
	}

	public List getSizesNoOrder() {
		return lstSizesNoOrder;
	}

	public List getMatList() {
		return lstMatList;
	}

	public Map getMapUnCorrelatedOrders() {
		return mapUnCorrelatedOrders;
	}

	public Color getMatColor() {
		return cMatColor;
	}

	public Map getAvailableSizes() {
		return mapAvailablePrintSizes;
	}

	public void showMovePageDialog() {
		JFrame parentFrame;
		AlbumMain albumMain = imageMain1.getAlbumMain();
		MovePageDialog movePageDialog = null;

		if (albumMain.isInFullScreenAlbumDesigner()) {
			parentFrame = albumMain.getFullScreenAlbumDesigner();
		} else {
			parentFrame = imageMain1;
		}
		// The dialog is given the page count without the cover.
		movePageDialog = new MovePageDialog(parentFrame, lstMatList.size() - 1);
		if (movePageDialog != null) {
			movePageDialog.showDialog();
		}
		if (movePageDialog.hasPassCode()) {
			changeCursor(Cursor.WAIT_CURSOR);
			// One is added to the dialog's choice before moving, because the cover occupies list
			// index 0; moveMat acts on currAlbumMatPage.
			moveMat(movePageDialog.getMoveToPage() + 1);
			changeCursor(Cursor.DEFAULT_CURSOR);
		}
	}

	private class MyFileFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			// Matches the ".ap" page files whatever their letter case.
			return name.toUpperCase().endsWith(".AP");
		}

	}

	// Scrollable Interface implementation
	public Dimension getPreferredScrollableViewportSize() {
		// The viewport asks for the panel's full preferred size, and both scroll increments are a
		// fixed 10 pixels.
		return getPreferredSize();
	}

	public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
		return 10;
	}

	/**
	 * Neither dimension tracks the viewport, so scroll bars appear when the grid is larger than
	 * the view.
	 */
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
		return 10;
	}

	// DnDListener Interface instance

	public void dragOverNotify(Point pt) {
		// Each drag-over event scrolls the panel when the pointer is near an edge.
		autoscroll(pt);
	}

	/**
	 * Image drops on the panel itself are ignored; drops are handled elsewhere.
	 */
	public void setAlbumImageDropped(ImageData iData, Point ptDropPoint, String sourceMat) {
	}

	// Not in use at the moment
	public void setImageList(ArrayList imageList, Point ptDropPoint) {

	}

	public void dragExitNotify() {

	}

	// Autoscroll interface implementation
	public int getAutoScrollMargin() {
		// Half the mat size, which is 52 pixels for the fixed size of 105.
		return intMatSize / 2;
	}

	/**
	 * One Insets object is reused and overwritten on each call to getAutoscrollInsets.
	 */
	Insets autoscrollInsets = new Insets(0, 0, 0, 0); // top,left,bottom,right

	public void autoscroll(Point location) {

		int autoscrollMargin = getAutoScrollMargin();
		int top = 0;
		int left = 0;
		int bottom = 0;
		int right = 0;
		Dimension size = this.getSize();
		Rectangle rect = this.getVisibleRect();
		int bottomEdge = (rect.y + rect.height);
		int rightEdge = (rect.x + rect.width);
		// Near the top, the scroll step is half of how far inside the margin the pointer is: with
		// a 52-pixel margin and the pointer 20 pixels below the visible top, the view moves up (52
		// - 20) / 2 = 16. No scrolling happens once the view is already at the top.
		if (((location.y - rect.y) <= autoscrollMargin) && (rect.y > 0)) {
			top = (autoscrollMargin - (location.y - rect.y));
			top /= 2;
		}
		// Horizontal scrolling always moves a full margin, and only when the view is not already
		// at that edge.
		if (((location.x - rect.x) <= autoscrollMargin) && (rect.x > 0)) {
			left = autoscrollMargin;
		}
		if (((bottomEdge - location.y) <= autoscrollMargin) && (bottomEdge < size.height)) {
			bottom = (autoscrollMargin - (bottomEdge - location.y));
			bottom /= 2;
		}
		if (((rightEdge - location.x) <= autoscrollMargin) && (rightEdge < size.width)) {
			right = autoscrollMargin;
		}
		// The visible rectangle is shifted by the net amounts and scrollRectToVisible does the
		// scrolling.
		rect.x += (right - left);
		rect.y += (bottom - top);
		this.scrollRectToVisible(rect);
	}

	public Insets getAutoscrollInsets() {
		int autoscrollMargin = getAutoScrollMargin();
		Dimension size = getSize();
		Rectangle rect = getVisibleRect();

		// The insets are measured from the panel's own edges, so with the visible top at y = 200
		// the top inset is 252.
		autoscrollInsets.top = rect.y + autoscrollMargin;
		autoscrollInsets.left = rect.x + autoscrollMargin;
		autoscrollInsets.bottom = size.height - (rect.y + rect.height) + autoscrollMargin;
		autoscrollInsets.right = size.width - (rect.x + rect.width) + autoscrollMargin;

		return autoscrollInsets;
	}

	/**
	 * Header label that accepts drags only so the album keeps autoscrolling while the pointer is
	 * over a label; dropped images are ignored.
	 */
	public static class MyScrollLabel extends JLabel implements ImageDataDropTarget.DnDListener {

		final BuildAlbum buildAlbum;

		public MyScrollLabel(BuildAlbum album, String txt) {
			super(txt);
			buildAlbum = album;
			setupDnD();
		}

		public void setAlbumImageDropped(ImageData iData, Point ptDropPoint, String sourceMat) {
		}

		public void setupDnD() {
			ImageDataDropTarget iTarget = new ImageDataDropTarget(this);
			setDropTarget(new DropTarget(this, iTarget));
			iTarget.setDropTarget(getDropTarget());
		}

		// DnDListener Interface instance
		public void dragOverNotify(Point ptDropPoint) {
			autoscroll(ptDropPoint);
		}

		public void autoscroll(Point loc) {
			// The pointer position is turned into album coordinates by adding the wrapper panel's
			// location and the label's location inside it, then passed to the album's autoscroll.
			Point offset = getParent().getLocation(); // jp
			Point pos = getLocation(); // lbl
			buildAlbum.imageMain1.getAlbumMain().getBuildAlbum().autoscroll(new Point(
					offset.x + loc.x + pos.x, offset.y + loc.y + pos.y));
		}

		// Not in use at the moment
		public void setImageList(ArrayList imageList, Point ptDropPoint) {

		}

		public void dragExitNotify() {

		}
	}

	/**
	 * Painted header label used by redrawAllMats; like MyScrollLabel, it exists so drags over it
	 * keep the album scrolling.
	 */
	public static class MyScrollLabel2 extends JPanel implements ImageDataDropTarget.DnDListener {

		private String txt = "";
		final BuildAlbum buildAlbum;

		public MyScrollLabel2(BuildAlbum album, String txt) {
			buildAlbum = album;
			this.txt = txt;
			setupDnD();
		}

		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			// A font name that is not installed makes Java fall back to its default logical font;
			// the text is drawn at x 0 on a 9-pixel baseline.
			g2.setFont(new Font("MatFont", Font.PLAIN, 10));
			g2.drawString(txt, 0, TEXT_HEIGHT - 2);
		}

		/**
		 * Only stores the text; a repaint is needed before the change shows.
		 */
		public void setText(String txt) {
			this.txt = txt;
		}

		public void setAlbumImageDropped(ImageData iData, Point ptDropPoint, String sourceMat) {
		}

		public void setupDnD() {
			ImageDataDropTarget iTarget = new ImageDataDropTarget(this);
			setDropTarget(new DropTarget(this, iTarget));
			iTarget.setDropTarget(getDropTarget());
		}

		// DnDListener Interface instance
		public void dragOverNotify(Point ptDropPoint) {
			autoscroll(ptDropPoint);
		}

		public void autoscroll(Point loc) {
			Point offset = getParent().getLocation(); // jp
			Point pos = getLocation(); // lbl
			buildAlbum.imageMain1.getAlbumMain().getBuildAlbum().autoscroll(new Point(
					offset.x + loc.x + pos.x, offset.y + loc.y + pos.y));
		}

		// Not in use at the moment
		public void setImageList(ArrayList imageList, Point ptDropPoint) {

		}

		public void dragExitNotify() {

		}
	}

}
