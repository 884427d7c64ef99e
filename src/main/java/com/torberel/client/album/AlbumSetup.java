/*
 * Runs a three-step modal wizard that gathers an album's choices into one shared selections map,
 * then saves that map and hands it to AlbumMain to build the album. Step one takes the name,
 * notes, company, design and size; step two takes the cover and mat options; step three takes the
 * assembly options and the starting page count. The first constructor starts a new album and shows
 * the dialog at once; the second copies an existing album's preferences, locks company, design,
 * size and page count, and needs buildDisplay to be called before anything appears. Every control
 * reports through the shared actionPerformed or DocumentListener methods, which route by action
 * command or by a "name" document property and write display text or looked-up IDs into
 * mapNewAlbumSelections. Choices cascade from company to design to size to cover material to cover
 * color, and the bSettingVals flag keeps changes made by code from being stored as user picks.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import layout.TableLayout;

/**
 * Serves as the ActionListener and DocumentListener for most of its own controls, so their events
 * arrive in actionPerformed or updateText and are told apart by action command or document
 * property.
 */
public class AlbumSetup extends JPanel implements DocumentListener,
		ActionListener {
	/**
	 * Keys into mapNewAlbumSelections. The company, design, size, cover material, cover color,
	 * border, imprinting color and insert color keys hold catalog IDs looked up from the chosen
	 * display text, while the name, notes, title and text keys hold the typed or chosen text
	 * itself.
	 */
	public static final String ALBUM_NAME_ID = "AlbumNameID";

	public static final String ALBUM_NOTES_ID = "AlbumNotesID";

	public static final String ALBUM_COMPANY_ID = "AlbumCompanyID";

	public static final String ALBUM_DESIGN_ID = "AlbumDesignID";

	/**
	 * Holds the company text as shown in the combo, and is the single entry the locked company
	 * combo shows when an existing album is edited.
	 */
	public static final String ALBUM_DIRECTORY = "AlbumDirectory";

	public static final String ALBUM_SIZE_ID = "AlbumSizeID";

	public static final String ALBUM_COVER_MATERIAL_ID = "CoverMaterialID";

	public static final String ALBUM_COVER_COLOR_ID = "CoverColorID";

	public static final String ALBUM_COVER_BORDER_ID = "CoverBorderID";

	public static final String ALBUM_COVER_IMPRINTING_COLOR_ID = "CoverImprintingColorID";

	public static final String ALBUM_INSERT_COLOR_ID = "InsertColorID";

	public static final String ALBUM_COVER_TITLE_ID = "CoverTitleID";

	public static final String ALBUM_COVER_TEXT1_ID = "CoverText1ID";

	public static final String ALBUM_COVER_TEXT2_ID = "CoverText2ID";

	public static final String ALBUM_SPINE_TITLE_ID = "SpineTitleID";

	public static final String ALBUM_VOLUME_ID = "AlbumVolumeID";

	public static final String ALBUM_ASSEMBLY_ID = "AlbumAssemblyID";

	public static final String ALBUM_STUDIO_IMPRINTS_ID = "StudioImprintsID";

	public static final String ALBUM_COMPANY_NOTES_ID = "NotesToAlbumCompanyID";

	/**
	 * Stored by saveNewAlbum as an Integer, unlike the String values under the other keys.
	 */
	public static final String ALBUM_ORDER_NUMBER = "OrderNumber";

	/**
	 * Set by saveNewAlbum to the creation time in milliseconds as a String, and read by
	 * finishSetup to find the preferences file of an album being edited.
	 */
	public static final String ALBUM_ID = "AlbumID";

	/**
	 * Holds the spinner's page count as text, written when step three is left by Back or Finish.
	 */
	public static final String ALBUM_INITIAL_NUM_PAGES = "inital_num_pages";

	/**
	 * Holds the liner color ID looked up through mapLinerColors; it is offered only in the
	 * isLeatherCraftsmen layout.
	 */
	public static final String ALBUM_LINER_COLOR = "album-liner-color";

	/**
	 * Unlike ALBUM_COVER_IMPRINTING_COLOR_ID, this key and the keys through COAT below hold the
	 * combo or field text itself rather than an ID.
	 */
	public static final String COVER_IMPRINTING_COLOR = "cover-imprinting-color";

	public static final String COVER_IMPRINTING_STYLE = "cover-imprinting-type";

	public static final String STUDIO_LOGO = "studio-logo";

	public static final String IMPRINTING_ONE = "imprinting-one";

	public static final String IMPRINTING_TWO = "imprinting-two";

	public static final String SPINE_IMPRINTING = "spine-imprinting";

	public static final String MONOGRAM = "monogram";

	public static final String MONOGRAM_SIZE = "monogram-size";

	public static final String SLIP_CASE = "slip-case";

	public static final String COAT = "coat";

	public static final String ALBUM_HOSTING_ID = "album-hosting-id";

	/**
	 * Modal wizard window created in buildDisplay; its content pane is swapped between the three
	 * step panels.
	 */
	public JDialog jDialog = null;

	/**
	 * True for a new album and false when editing; it decides whether company, design, size and
	 * page count can change and whether saving adds a new album or renames an existing one.
	 */
	private boolean bInitialSetup = true;

	/**
	 * Cached step panels. Steps one and two are built once and reused, step three is rebuilt on
	 * every visit, and resetPageTwo sets jpStepTwo back to null to force a rebuild.
	 */
	private JPanel jpStepOne = null;

	private JPanel jpStepTwo = null;

	private JPanel jpStepThree = null;

	/**
	 * The wizard's result, shared by every handler: filled from user choices, cloned from saved
	 * preferences when editing, cleared on Cancel, and handed to AlbumMain on Finish.
	 */
	public Map mapNewAlbumSelections = null;

	// site-specific info
	private MatInformation matInformation1 = null;

	/**
	 * Catalog of companies, models, sizes and options that fills every combo; it comes from
	 * AlbumCompany.getInstance() for a new album and from the BuildAlbum when editing.
	 */
	private AlbumCompany albumCompany1 = null;

	// third step is a spinner
	private JSpinner pagesSpinner = null;

	public AlbumMain albumMain1 = null;

	/**
	 * Set in buildPageTwo when the company ID contains any of three fixed substrings; it switches
	 * steps two and three to the alternate layout with liner color, imprinting, monogram and slip
	 * case options.
	 */
	private boolean isLeatherCraftsmen = false;

	/**
	 * Set in buildPageTwo when the company ID equals one fixed ID; it changes the studio imprint
	 * choices and adds imprint font and color to step three.
	 */
	private boolean isHHAlbum = false; // this lab has a different menu

	/**
	 * Cascade combos: a company pick fills the design combo, a design pick fills sizes, a size
	 * pick fills cover materials and a material pick fills cover colors.
	 */
	public JComboBox cboAlbumCompany = new JComboBox();

	public JComboBox cboAlbumDesign = new JComboBox();

	public JComboBox cboAlbumSize = new JComboBox();

	public JComboBox cboAlbumCoverMaterial = new JComboBox();

	public JComboBox cboAlbumCoverColor = new JComboBox();

	// Leather Craftsmen options
	private JComboBox cboImprintingStyle = new JComboBox(new Object[] {
			"Select...", "Block", "Italic", "Old English",
			"Modern (large font size)" });

	/**
	 * Fixed choices for the alternate layout. When isHHAlbum is set, step three replaces this
	 * combo and cboImprintingStyle with new combos that have different choice lists.
	 */
	private JComboBox cboImprintingColor = new JComboBox(new Object[] {
			"Select...", "Black", "Branded", "Gold", "Silver" });

	private JComboBox cboStudioLogo = new JComboBox(new Object[] { "Select...",
			"No", "Yes" });

	/**
	 * Display-text-to-ID maps for the step-two combos, rebuilt each time buildPageTwo runs. If two
	 * catalog entries share a display name, the combo lists both but the map keeps the ID iterated
	 * last.
	 */
	public Map mapImprintingColor = null;

	public Map mapInsertColor = null;

	public Map mapCoverBorders = null;

	private Map mapCoverTitles = null;

	private Map mapLinerColors = null;

	/**
	 * Read directly by step one's Next button to check the name before leaving step one.
	 */
	public JTextField jtAlbumName = null;

	/**
	 * Maps each design's AlbumName to its model ID for the chosen company; filled by
	 * albumCompanySelected.
	 */
	public Map mapTempAlbumCompany = new HashMap();

	/**
	 * Maps each size description to its size ID for the chosen design; filled by
	 * albumDesignSelected.
	 */
	public Map mapTempAlbumDesign = new HashMap();

	/**
	 * Maps each cover material name to its material ID for the chosen size; filled by
	 * albumSizeSelected and read by albumCoverSelected.
	 */
	public Map mapTempAlbumSize = new TreeMap();

	/**
	 * Maps each cover color name to its color ID for the chosen material; refilled by
	 * albumCoverSelected and read when a cover color is picked.
	 */
	public Map mapTempCboVals = null;

	/**
	 * Raised around programmatic setText, setSelectedItem and list rebuilds so the events those
	 * changes fire are ignored by the handlers that check it. It must be lowered again afterwards,
	 * or later real edits in those handlers are dropped.
	 */
	public boolean bSettingVals = false;

	/**
	 * Maps each company's CompanyName text to its company key; filled in buildDisplay, and its
	 * keys feed the company combo.
	 */
	private Map mapAvailableAlbumCompanies = null;

	// buttons
	private JButton jbCancel = null;

	/**
	 * Each step builder recreates the three wizard buttons, so these fields point at the buttons
	 * of whichever step was built most recently.
	 */
	private JButton jbNext = null;

	private JButton jbBack = null;

	/**
	 * Set only by the editing constructor; null for a new album.
	 */
	private BuildAlbum buildAlbum1 = null;

	/**
	 * Names of the project's existing albums, used by step one to reject a duplicate name.
	 */
	private ArrayList lstImageNames = null;

	/**
	 * Placeholder at index 0 of most combos; the handlers return without storing anything when it
	 * is chosen.
	 */
	private static final String INITIAL_SELECTION = "Select...";

	private static final String TITLE_INTIAL_SELECTION = "Select OR type your own...";

	private static final String NO_OPTIONS = "No options available";

	/**
	 * Starts a new album: closes any open album file, prepares empty maps, then builds and shows
	 * the modal dialog. Because the dialog is modal, the constructor returns only after the dialog
	 * is closed.
	 */
	public AlbumSetup(AlbumMain albumMain,
			MatInformation matInformation) {
		albumMain1 = albumMain;
		albumMain1.closeAlbumFile();
		matInformation1 = matInformation;
		albumCompany1 = AlbumCompany.getInstance();
		mapNewAlbumSelections = new HashMap();
		mapTempCboVals = new HashMap();
		mapAvailableAlbumCompanies = new HashMap();

		buildDisplay(true);
	}

	/**
	 * Prepares to edit an existing album by working on a copy of its preferences, so Cancel's
	 * clear() leaves the album's own map untouched. The dialog does not appear until buildDisplay
	 * is called.
	 */
	public AlbumSetup(AlbumMain albumMain,
			BuildAlbum buildAlbum) {
		albumMain1 = albumMain;
		buildAlbum1 = buildAlbum;
		albumCompany1 = buildAlbum.getAlbumCompany();
		// The cast requires the preferences map to be a HashMap; any other Map type throws
		// ClassCastException here.
		mapNewAlbumSelections = (Map) ((HashMap) buildAlbum
				.getAlbumPreferencesMap()).clone();
		String strMaterialID = (String) mapNewAlbumSelections
				.get(ALBUM_COVER_MATERIAL_ID);
		if (strMaterialID != null)
			setMapNewAlbumSelections(ALBUM_COVER_MATERIAL_ID, strMaterialID);
		String strCoverColorID = (String) mapNewAlbumSelections
				.get(ALBUM_COVER_COLOR_ID);
		if (strCoverColorID != null)
			setMapNewAlbumSelections(ALBUM_COVER_COLOR_ID, strCoverColorID);
		// These two maps must exist before buildDisplay and the step builders fill them.
		mapTempCboVals = new HashMap();
		mapAvailableAlbumCompanies = new HashMap();
	}

	/**
	 * Records the mode, gathers the available companies, creates a modal dialog owned by the
	 * full-screen designer or the main window, loads the project's album names for the duplicate
	 * check, and shows step one. setVisible(true) blocks until finishSetup or Cancel disposes the
	 * dialog.
	 */
	public void buildDisplay(boolean isInitialSetup) {
		bInitialSetup = isInitialSetup;
		Iterator itr = (albumCompany1.getAllCompanyAttributes()).entrySet()
				.iterator();
		while (itr.hasNext()) {
			Map.Entry me = (Map.Entry) itr.next();
			// Inverts the company attributes so the key is the CompanyName text shown in the combo
			// and the value is the company key; companies that share a name collapse into one
			// entry.
			mapAvailableAlbumCompanies.put(((Map) me.getValue())
					.get("CompanyName"), me.getKey());
		}
		if (albumMain1.isInFullScreenAlbumDesigner()) {
			jDialog = new JDialog(albumMain1.getFullScreenAlbumDesigner(),
					"New Album", true);
		} else {
			jDialog = new JDialog(albumMain1.imageMain1, "New Album",
					true);
		}

		int intWidth = 420;

		int intHeight = 475;

		jDialog.setSize(new Dimension(intWidth, intHeight));

		jDialog.setLocation(SwingUtils.getLocationRelativeTo(
				jDialog, albumMain1.imageMain1));

		double margin = 10d;

		// TableLayout sizes list columns, then rows. The middle cell 1,1 holds the current step
		// panel inside a 10-pixel border, so the rows are 10, 455 and 10 for the 475-pixel height.
		double[][] size = { { margin, 430d, margin },
				{ margin, intHeight - 2d * margin, margin } };

		jDialog.getContentPane().setLayout(new TableLayout(size));

		jDialog.setResizable(false);

		// The first element of the returned array is taken as the list of album names; a null
		// result means no albums and an empty list.
		Object[] albNameObjs = AlbumFiling.getAlbumList(albumMain1.imageMain1.getProject());
		if (albNameObjs == null)
			lstImageNames = new ArrayList();
		else {
			lstImageNames = (ArrayList) albNameObjs[0];
			// Without this removal, keeping the album's own name while editing would be rejected
			// as a duplicate in step one.
			if (!bInitialSetup) { // leave out the album name they are importing
				String albumName = buildAlbum1
						.getAlbumPreferences(ALBUM_NAME_ID);
				if (albumName != null)
					lstImageNames.remove(albumName);

			}
		}

		addPageOne();

		jDialog.setVisible(true);
	}

	/**
	 * Swaps step one into the dialog and builds it only the first time, so typed values and combo
	 * states survive a Back from step two.
	 */
	private void addPageOne() {
		jDialog.getContentPane().removeAll();

		if (jpStepOne == null)
			buildPageOne();

		jDialog.getContentPane().add(jpStepOne, "1,1");

		// validate and repaint are needed after swapping children so the new panel is laid out and
		// drawn.
		jDialog.getContentPane().validate();

		jDialog.repaint();
	}

	/**
	 * Works like addPageOne for step two. resetPageTwo drops the cached panel when a new size is
	 * chosen, so the next visit rebuilds its option lists for that size.
	 */
	private void addPageTwo() {
		jDialog.getContentPane().removeAll();

		if (jpStepTwo == null)
			buildPageTwo();

		jDialog.getContentPane().add(jpStepTwo, "1,1");

		jDialog.getContentPane().validate();

		jDialog.repaint();
	}

	/**
	 * Step three is rebuilt on every visit, so its controls reread mapNewAlbumSelections and the
	 * current company flags each time.
	 */
	private void addPageThree() {
		jDialog.getContentPane().removeAll();

		buildPageThree();

		jDialog.getContentPane().add(jpStepThree, "1,1");

		jDialog.getContentPane().validate();

		jDialog.repaint();
	}

	/**
	 * Builds the name, notes, company, design and size controls, restores any saved values and
	 * wires the Next check. In edit mode the company, design and size combos are replaced by the
	 * album's fixed values and disabled.
	 */
	public void buildPageOne() {
		jpStepOne = new JPanel();

		double margin = 1d;

		// Rows: margin, title 30, gap 10, name box 175, gap 15, company box 155, gap 12, buttons
		// 75, margin.
		double[][] size = { { margin, 390d, margin },
				{ margin, 30d, 10d, 175d, 15d, 155d, 12d, 75d, margin } };

		jpStepOne.setLayout(new TableLayout(size));

		jbCancel = new JButton("Cancel");

		jbBack = new JButton("< Back");

		jbNext = new JButton("Next >");

		jpStepOne.add(new JLabel(
				"<html><font size=5>Add New Album: Step 1 of 3</font></html>"),
				"1,1");

		margin = 5d;

		double[][] size1 = { { margin, 115d, 250d, margin },
				{ 13d, 23d, 8d, 23d, 67d, margin } };

		JPanel jpAlbumInfo = new JPanel(new TableLayout(size1));

		jpAlbumInfo.setBorder(new TitledBorder(new EtchedBorder(),
				"Choose Name & Add Notes"));

		jpAlbumInfo.add(new JLabel("Album Name :*"), "1,1");

		jtAlbumName = new JTextField(35);

		// Restores a saved name. The document listener is attached only after setText, so the
		// restored text is not stored again.
		if (mapNewAlbumSelections.get(ALBUM_NAME_ID) != null
				&& !"".equals(mapNewAlbumSelections.get(ALBUM_NAME_ID))) {
			bSettingVals = true;
			jtAlbumName.setText((String) mapNewAlbumSelections
					.get(ALBUM_NAME_ID));
			bSettingVals = false;
		}

		// updateText uses this property to pick the key to update; the value must match one of its
		// branches or edits to the field are ignored.
		jtAlbumName.getDocument().putProperty("name", ALBUM_NAME_ID); // for
		// event
		// call
		// back

		jtAlbumName.getDocument().addDocumentListener(this); // for
		// editing

		jpAlbumInfo.add(jtAlbumName, "2,1");

		jpAlbumInfo.add(new JLabel("Album Notes :"), "1,3");

		JTextArea jtAlbumNotes = new JTextArea(4, 20);
		if (mapNewAlbumSelections.get(ALBUM_NOTES_ID) != null
				&& !"".equals(mapNewAlbumSelections.get(ALBUM_NOTES_ID))) {
			bSettingVals = true;
			jtAlbumNotes.setText((String) mapNewAlbumSelections
					.get(ALBUM_NOTES_ID));
			bSettingVals = false;
		}
		jtAlbumNotes.setLineWrap(true);
		jtAlbumNotes.getDocument().putProperty("name", ALBUM_NOTES_ID); // for
		// event
		// call
		// back

		jtAlbumNotes.getDocument().addDocumentListener(this); // for
		// editing

		jtAlbumNotes.addKeyListener(new KeyListener() {
			// Tab is not a focus key in a JTextArea by default, so this moves focus to the company
			// combo when Tab is pressed in the notes.
			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() == KeyEvent.VK_TAB) {
					bSettingVals = true;
					cboAlbumCompany.grabFocus();
					bSettingVals = false;
				}
			}

			public void keyTyped(KeyEvent ke) {
			}

			public void keyReleased(KeyEvent ke) {
			}
		});

		jpAlbumInfo.add(new JScrollPane(jtAlbumNotes), "2,3,2,4");

		jpStepOne.add(jpAlbumInfo, "1,3");

		margin = 5d;

		int col1 = 145;
		
		int col2 = 220;
		
		if(SystemPreferences.isMac) {
			col1 = 167;
			col2 = 200;
		}
		
		double[][] size2 = { { margin, col1, col2,  margin },
				{ 15d, 23d, 15d, 23d, 15d, 23d, 10d } };

		JPanel jpCoInfo = new JPanel(new TableLayout(size2));

		jpCoInfo.setBorder(new TitledBorder(new EtchedBorder(),
				"Select Album Company & Design Options"));

		jpCoInfo.add(new JLabel("Select Album Company :*"), "1,1");

		// Company names come from the keys of mapAvailableAlbumCompanies, sorted, with the
		// placeholder put first.
		ArrayList tmpList = new ArrayList(mapAvailableAlbumCompanies.keySet());
		sortAndAdd(cboAlbumCompany, tmpList);
		cboAlbumCompany.insertItemAt(INITIAL_SELECTION, 0);
		// The listener is attached after this pre-selection, so the pre-selection starts no
		// cascade.
		if (mapNewAlbumSelections.containsKey(ALBUM_COMPANY_ID)) {
			bSettingVals = true;
			cboAlbumCompany
					.setSelectedItem((String) mapNewAlbumSelections
							.get(ALBUM_COMPANY_ID));
			bSettingVals = false;
		}
		cboAlbumCompany.addActionListener(this);

		cboAlbumCompany.setActionCommand("albumcompanyselect");

		// In edit mode the combo holds only the saved company text and is locked.
		// setSelectedIndex(0) then fires albumCompanySelected, which returns at once because
		// bSettingVals is up.
		bSettingVals = true;
		if (!bInitialSetup) {
			cboAlbumCompany.removeAllItems();
			cboAlbumCompany.insertItemAt(
					(String) mapNewAlbumSelections.get(ALBUM_DIRECTORY), 0);
			cboAlbumCompany.setEnabled(false);
		}

		cboAlbumCompany.setSelectedIndex(0);
		bSettingVals = false;

		jpCoInfo.add(cboAlbumCompany, "2,1");

		jpCoInfo.add(new JLabel("Select Album Design :*"), "1,3");

		if (mapNewAlbumSelections.containsKey(ALBUM_DESIGN_ID)) {
			bSettingVals = true;
			cboAlbumDesign.setSelectedItem((String) mapNewAlbumSelections
					.get(ALBUM_DESIGN_ID));
			bSettingVals = false;
		} else
			cboAlbumDesign.addItem("Select Company First");
		// The design combo stays disabled until albumCompanySelected fills it.
		cboAlbumDesign.setEnabled(false);
		cboAlbumDesign.setActionCommand("albumdesignselected");
		cboAlbumDesign.addActionListener(this);

		jpCoInfo.add(cboAlbumDesign, "2,3");

		// In edit mode the saved design's AlbumName, looked up from its ID, is inserted first,
		// selected and locked.
		if (!bInitialSetup) {
			String designID = buildAlbum1.getAlbumPreferences(ALBUM_DESIGN_ID);
			String name = albumCompany1.getModelAttribute(designID, "AlbumName");
			cboAlbumDesign.insertItemAt(name, 0);
			cboAlbumDesign.setSelectedIndex(0);
			cboAlbumDesign.setEnabled(false);
		}

		jpCoInfo.add(new JLabel("Select Album Size :*"), "1,5");
		if (mapNewAlbumSelections.containsKey(ALBUM_SIZE_ID)) {
			bSettingVals = true;
			cboAlbumSize.setSelectedItem((String) mapNewAlbumSelections
					.get(ALBUM_SIZE_ID));
			bSettingVals = false;
		} else
			cboAlbumSize.addItem("Select Design First");
		cboAlbumSize.setEnabled(false);
		cboAlbumSize.setActionCommand("albumsizeselected");
		cboAlbumSize.addActionListener(this);

		jpCoInfo.add(cboAlbumSize, "2,5");

		// In edit mode, selecting the inserted size text fires albumSizeSelected, which reads the
		// size ID from the album preferences and fills the cover material list for step two.
		if (!bInitialSetup) {
			String strSizeID = buildAlbum1.getAlbumPreferences(ALBUM_SIZE_ID);
			String strSize = albumCompany1.getModelSizeDescriptionAttribute(
					strSizeID, "SizeDescription");
			cboAlbumSize.insertItemAt(strSize, 0);
			cboAlbumSize.setSelectedIndex(0);
			cboAlbumSize.setEnabled(false);
		}

		jpStepOne.add(jpCoInfo, "1,5");

		jpStepOne.add(new JLabel("* Denotes required fields."), "1,6");

		jbCancel.setActionCommand("cancel");
		jbCancel.addActionListener(this);
		jbBack.setEnabled(false);
		// For a new album Next stays disabled until a size is chosen; albumSizeSelected enables
		// it.
		if (bInitialSetup)
			jbNext.setEnabled(false);

		// Next reads the name field rather than the map. An empty name or a name already used in
		// the project shows a warning and keeps the user on step one; otherwise step two is shown.
		jbNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

				String txt = jtAlbumName.getText();

				// Only an exactly empty string is rejected here; a name made of spaces passes.
				if ("".equals(txt)) {
					JOptionPane jop = new JOptionPane();

					if (albumMain1.isInFullScreenAlbumDesigner())
						jop.showMessageDialog(
								albumMain1.getFullScreenAlbumDesigner(),
								"Please enter a name for the album.",
								"Name Album", JOptionPane.WARNING_MESSAGE);
					else
						jop.showMessageDialog(albumMain1.imageMain1,
								"Please enter a name for the album.",
								"Name Album", JOptionPane.WARNING_MESSAGE);
					return;
				}
				// if a duplicate name from the project
				if (lstImageNames != null && lstImageNames.contains(txt)) {
					String strMessage = "<html>There is already an album with this name in this project.<p>Please choose a different name. ";
					if (albumMain1.isInFullScreenAlbumDesigner())
						SwingUtils.showMessageLater(albumMain1
								.getFullScreenAlbumDesigner(), strMessage,
								"Name already used", JOptionPane.WARNING_MESSAGE);
					else
						SwingUtils.showMessageLater(albumMain1.imageMain1,
								strMessage, "Name already used",
								JOptionPane.WARNING_MESSAGE);
					return;
				}
				addPageTwo();
			}
		});

		jpStepOne.add(buildNav(jbCancel, jbBack, jbNext), "1,7");

		jpStepOne.validate();
	}

	/**
	 * Builds the cover and mat options for the stored size: material, color, border, text color
	 * and insert color, then either the liner color, imprinting and studio imprint combos or the
	 * cover title and text fields, depending on isLeatherCraftsmen. Each list is read from
	 * albumCompany1 for the stored size ID, and a saved choice is restored by turning its stored
	 * ID back into its display name.
	 */
	private void buildPageTwo() {
		jpStepTwo = new JPanel();

		double margin = 1d, rowHeight, rowGap;

		double[][] size = { { margin, 390d, margin },
				{ margin, 30d, 10d, 345d, 12d, 75d, margin } };

		jpStepTwo.setLayout(new TableLayout(size));

		jbCancel = new JButton("Cancel");

		jbBack = new JButton("< Back");

		jbNext = new JButton("Next >");

		jpStepTwo
				.add(
						new JLabel(
								"<html><font size=5>Add New Album: Step 2 of 3</font></html>"),
						"1,1");

		String companyID = (String) mapNewAlbumSelections.get(ALBUM_COMPANY_ID);
		// Substring tests on the company ID; a null ID leaves both flags false.
		isLeatherCraftsmen = companyID != null
				&& ((companyID.indexOf("leathercraftsmen") != -1)
						|| (companyID.indexOf("ArtLeather") != -1) || (companyID
						.indexOf("Classic Album") != -1));

		isHHAlbum = "hhcolorlab".equals(companyID);
		margin = 5d;

		rowHeight = 23;

		rowGap = 11;

		// Columns are a 135-pixel label (160 on Mac), a 150-pixel combo and FILL, and combos span
		// columns 2 to 3. Rows alternate 23-pixel controls with 11-pixel gaps, so the controls sit
		// on even rows 2 through 18.
		double[][] size1 = {
				{ margin, 135d, 150d, TableLayout.FILL, 0d,
						margin },
				{ margin, 1d, rowHeight, rowGap, rowHeight, rowGap, rowHeight,
						rowGap, rowHeight, rowGap, rowHeight, rowGap,
						rowHeight, rowGap, rowHeight, rowGap, rowHeight,
						rowGap, rowHeight, margin } };

		if(SystemPreferences.isMac)
			size1[0][1] = 160d;
		
		JPanel jpAlbumOptions = new JPanel(new TableLayout(size1));

		jpAlbumOptions.setBorder(new TitledBorder(new EtchedBorder(),
				"Album Cover & Mat Options"));

		jpAlbumOptions.add(new JLabel("Album Cover Material :"), "1,2");

		boolean bMaterialAlreadyChosen = false;

		// The listener is attached before the restore. The setSelectedItem below is ignored
		// because bSettingVals is up, and the manual call that follows then does the work.
		cboAlbumCoverMaterial.setActionCommand("albumcoverselected");
		cboAlbumCoverMaterial.addActionListener(this);
		if (mapNewAlbumSelections.containsKey(ALBUM_COVER_MATERIAL_ID)) {
			bSettingVals = true;

			String strMaterialID = (String) mapNewAlbumSelections
					.get(ALBUM_COVER_MATERIAL_ID);
			if (strMaterialID != null) {
				// The material record is found by its ID to get the Material name shown in the
				// combo.
				Map materialsMap = albumCompany1
						.getAllModelCoverMaterials(strMaterialID);
				Map selectedMaterialMap = (Map) materialsMap
						.get(strMaterialID);
				String selectedMaterial = (String) selectedMaterialMap
						.get("Material");
				setMapNewAlbumSelections(ALBUM_COVER_MATERIAL_ID,
						strMaterialID);
				bMaterialAlreadyChosen = true;
				cboAlbumCoverMaterial.setSelectedItem(selectedMaterial);
				bSettingVals = false;
				// manually force cover color to be set
				ActionEvent ae = new ActionEvent(cboAlbumCoverMaterial,
						ActionEvent.ACTION_PERFORMED,
						"albumcoverselected");
				albumCoverSelected(ae);
			} else
				cboAlbumCoverMaterial.setSelectedIndex(0);
			bSettingVals = false;
		}

		cboAlbumCoverMaterial.setEnabled(true);

		jpAlbumOptions.add(cboAlbumCoverMaterial, "2,2,3,2");

		jpAlbumOptions.add(new JLabel("Album Cover Color :"), "1,4");

		// The prompt is added only when no cover color is stored; otherwise the list filled by
		// albumCoverSelected stays as it is.
		if (mapNewAlbumSelections.get(ALBUM_COVER_COLOR_ID) == null)
			cboAlbumCoverColor.addItem("Select material first...");

		// The color combo stays locked until a material is picked, unless a material was restored
		// above.
		if (!bMaterialAlreadyChosen)
			cboAlbumCoverColor.setEnabled(false);

		cboAlbumCoverColor.setActionCommand("albumcovercolorselected");
		cboAlbumCoverColor.addActionListener(this);
		jpAlbumOptions.add(cboAlbumCoverColor, "2,4,3,4");
		jpAlbumOptions.add(new JLabel("Album Cover Border :"), "1,6");
		JComboBox cboCoverBorder = new JComboBox();
		mapCoverBorders = new HashMap();
		ArrayList sortList = new ArrayList();
		// Borders for the stored size are listed sorted by Name after the placeholder;
		// mapCoverBorders turns the picked name back into its ID.
		Iterator coverBorderIter = (albumCompany1.getAllModelCovers((String) mapNewAlbumSelections
				.get(ALBUM_SIZE_ID))).entrySet().iterator();
		while (coverBorderIter.hasNext()) {
			Map.Entry me = (Map.Entry) coverBorderIter.next();
			mapCoverBorders.put(((Map) me.getValue()).get("Name"), me.getKey());
			sortList.add(((Map) me.getValue()).get("Name"));
		}
		Collections.sort(sortList);
		cboCoverBorder.insertItemAt(INITIAL_SELECTION, 0);
		Iterator borderListIter = sortList.iterator();
		while (borderListIter.hasNext()) {
			cboCoverBorder.addItem(borderListIter.next());
		}
		// Restores a saved border by finding its record by ID and selecting its Name. No listener
		// is attached yet, so the restore stores nothing.
		if (mapNewAlbumSelections.get(ALBUM_COVER_BORDER_ID) != null
				&& !"".equals(mapNewAlbumSelections.get(ALBUM_COVER_BORDER_ID))) {
			bSettingVals = true;

			String borderID = (String) mapNewAlbumSelections
					.get(ALBUM_COVER_BORDER_ID);
			Map borderMap = albumCompany1.getAllModelCovers(borderID);
			Map selectedBorderMap = (Map) borderMap.get(borderID);
			String selectedBorder = (String) selectedBorderMap.get("Name");
			cboCoverBorder.setSelectedItem(selectedBorder);

			bSettingVals = false;
		} else
			cboCoverBorder.setSelectedIndex(0);
		cboCoverBorder.setEnabled(true);
		cboCoverBorder.setActionCommand("coverborderselected");
		cboCoverBorder.addActionListener(this);
		jpAlbumOptions.add(cboCoverBorder, "2,6,3,6");
		jpAlbumOptions.add(new JLabel("Gilding / Text Color :"), "1,8");
		mapImprintingColor = new HashMap();
		JComboBox cboTextColor = new JComboBox();
		sortList = new ArrayList();
		Iterator textColorIter = (albumCompany1.getAllModelCoverTextColors((String) mapNewAlbumSelections
				.get(ALBUM_SIZE_ID))).entrySet().iterator();
		while (textColorIter.hasNext()) {
			Map.Entry me = (Map.Entry) textColorIter.next();
			mapImprintingColor.put(((Map) me.getValue()).get("Color"), me
					.getKey());
			sortList.add(((Map) me.getValue()).get("Color"));
		}
		Collections.sort(sortList);
		Iterator textColorListIter = sortList.iterator();
		while (textColorListIter.hasNext()) {
			cboTextColor.addItem(textColorListIter.next());
		}
		// With no text colors, the combo gets a single NO_OPTIONS entry instead of the
		// placeholder.
		if (cboTextColor.getItemCount() == 0)
			cboTextColor.insertItemAt(NO_OPTIONS, 0);
		else
			cboTextColor.insertItemAt(INITIAL_SELECTION, 0);
		if (mapNewAlbumSelections.get(ALBUM_COVER_IMPRINTING_COLOR_ID) != null
				&& !"".equals(mapNewAlbumSelections
						.get(ALBUM_COVER_IMPRINTING_COLOR_ID))) {
			bSettingVals = true;

			String colorID = (String) mapNewAlbumSelections
					.get(ALBUM_COVER_IMPRINTING_COLOR_ID);
			Map colorMap = albumCompany1.getAllModelCoverTextColors(colorID);
			Map selectedColorMap = (Map) colorMap.get(colorID);
			String selectedColor = (String) selectedColorMap.get("Color");
			cboTextColor.setSelectedItem(selectedColor);

			bSettingVals = false;
		} else
			cboTextColor.setSelectedIndex(0);
		cboTextColor.setEnabled(true);
		cboTextColor.setActionCommand("albumimprintingcolorselected");
		cboTextColor.addActionListener(this);
		jpAlbumOptions.add(cboTextColor, "2,8,3,8");

		// The same insert color list is labelled Frame Color in the isLeatherCraftsmen layout.
		String optionsTitle = (isLeatherCraftsmen) ? "Frame Color"
				: "Insert / Mat Color";
		jpAlbumOptions.add(new JLabel(optionsTitle), "1,10");
		mapInsertColor = new HashMap();
		JComboBox cboInsertColor = new JComboBox();
		ArrayList tmpList = new ArrayList();
		Iterator insertColorIter = (albumCompany1.getAllModelInsertColors((String) mapNewAlbumSelections
				.get(ALBUM_SIZE_ID))).entrySet().iterator();
		while (insertColorIter.hasNext()) {
			Map.Entry me = (Map.Entry) insertColorIter.next();
			mapInsertColor.put(((Map) me.getValue()).get("Color"), me.getKey());
			tmpList.add((String) ((Map) me.getValue()).get("Color"));
		}
		// sortAndAdd sorts tmpList in place before adding its items.
		sortAndAdd(cboInsertColor, tmpList);
		cboInsertColor.insertItemAt(INITIAL_SELECTION, 0);
		if (mapNewAlbumSelections.get(ALBUM_INSERT_COLOR_ID) != null
				&& !"".equals(mapNewAlbumSelections.get(ALBUM_INSERT_COLOR_ID))) {
			bSettingVals = true;

			String colorID = (String) mapNewAlbumSelections
					.get(ALBUM_INSERT_COLOR_ID);
			Map colorMap = albumCompany1.getAllModelInsertColors(colorID);
			Map selectedColorMap = (Map) colorMap.get(colorID);
			String selectedColor = (String) selectedColorMap.get("Color");
			cboInsertColor.setSelectedItem(selectedColor);

			bSettingVals = false;
		} else
			cboInsertColor.setSelectedIndex(0);
		cboInsertColor.setEnabled(true);
		cboInsertColor.setActionCommand("insertcolorselected");
		cboInsertColor.addActionListener(this);
		jpAlbumOptions.add(cboInsertColor, "2,10,3,10");

		// Alternate layout: a liner color list from the catalog plus the fixed imprinting style,
		// imprinting color and studio logo combos, whose selected text is stored directly.
		if (isLeatherCraftsmen) {
			// Liner Color
			jpAlbumOptions.add(new JLabel("Liner Color :"), "1,12");
			mapLinerColors = new HashMap();
			JComboBox cboLinerColor = new JComboBox();
			sortList = new ArrayList();
			Iterator linerColorIter = (albumCompany1
					.getAllModelLinerColor((String) mapNewAlbumSelections
							.get(ALBUM_SIZE_ID))).entrySet().iterator();
			while (linerColorIter.hasNext()) {
				Map.Entry me = (Map.Entry) linerColorIter.next();
				mapLinerColors
						.put(((Map) me.getValue()).get("Color"), me.getKey());
				sortList.add(((Map) me.getValue()).get("Color"));
			}
			Collections.sort(sortList);
			Iterator linerColorListIter = sortList.iterator();
			while (linerColorListIter.hasNext()) {
				cboLinerColor.addItem(linerColorListIter.next());
			}
			if (cboLinerColor.getItemCount() == 0)
				cboLinerColor.insertItemAt(NO_OPTIONS, 0);
			else
				cboLinerColor.insertItemAt(INITIAL_SELECTION, 0);
			if (mapNewAlbumSelections.get(ALBUM_LINER_COLOR) != null
					&& !"".equals(mapNewAlbumSelections.get(ALBUM_LINER_COLOR))) {
				bSettingVals = true;

				String colorID = (String) mapNewAlbumSelections
						.get(ALBUM_LINER_COLOR);
				Map colorMap = albumCompany1
						.getAllModelLinerColor(colorID);
				Map selectedColorMap = (Map) colorMap.get(colorID);
				String selectedColor = (String) selectedColorMap.get("Color");
				cboLinerColor.setSelectedItem(selectedColor);

				bSettingVals = false;
			} else
				cboLinerColor.setSelectedIndex(0);
			cboLinerColor.setEnabled(true);
			cboLinerColor.setActionCommand("albumlinercolorselected");
			cboLinerColor.addActionListener(this);
			jpAlbumOptions.add(cboLinerColor, "2,12,3,12");

			// imprinting
			jpAlbumOptions.add(new JLabel("Imprinting Type :"), "1,14");
			// Restores the stored text choice; on an uneditable JComboBox, setSelectedItem leaves
			// the selection unchanged when the text is not one of its items.
			if (mapNewAlbumSelections.get(COVER_IMPRINTING_STYLE) != null
					&& !"".equals(mapNewAlbumSelections
							.get(COVER_IMPRINTING_STYLE))) {
				bSettingVals = true;
				cboImprintingStyle
						.setSelectedItem(mapNewAlbumSelections
								.get(COVER_IMPRINTING_STYLE));
				bSettingVals = false;
			}
			cboImprintingStyle.setActionCommand("imprintingstyle");
			cboImprintingStyle.addActionListener(this);
			jpAlbumOptions.add(cboImprintingStyle, "2,14,3,14");

			jpAlbumOptions.add(new JLabel("Imprinting Color :"), "1,16");
			if (mapNewAlbumSelections.get(COVER_IMPRINTING_COLOR) != null
					&& !"".equals(mapNewAlbumSelections
							.get(COVER_IMPRINTING_COLOR))) {
				bSettingVals = true;
				cboImprintingColor
						.setSelectedItem(mapNewAlbumSelections
								.get(COVER_IMPRINTING_COLOR));
				bSettingVals = false;
			}
			cboImprintingColor.setActionCommand("imprintingcolor");
			cboImprintingColor.addActionListener(this);
			jpAlbumOptions.add(cboImprintingColor, "2,16,3,16");

			// logo
			jpAlbumOptions.add(new JLabel("Studio Imprint :"), "1,18");
			if (mapNewAlbumSelections.get(STUDIO_LOGO) != null
					&& !"".equals(mapNewAlbumSelections.get(STUDIO_LOGO))) {
				bSettingVals = true;
				cboStudioLogo.setSelectedItem(mapNewAlbumSelections
						.get(STUDIO_LOGO));
				bSettingVals = false;
			}
			cboStudioLogo.setActionCommand("studiologo");
			cboStudioLogo.addActionListener(this);
			jpAlbumOptions.add(cboStudioLogo, "2,18,3,18");
		} else { // not a Leather Craftsmen book

			// Standard layout: an editable cover title combo plus free-text cover lines and a
			// spine title.
			jpAlbumOptions.add(new JLabel("Cover Title :"), "1,12");

			JComboBox cboTitles = new JComboBox();

			// Editable so a user can type a title. Typed text reaches updateText through the
			// editor's document, and picked titles arrive through the settitles command; both
			// store the title text under ALBUM_COVER_TITLE_ID.
			cboTitles.setEditable(true);

			mapCoverTitles = new HashMap();

			Iterator coverTitleIter = (albumCompany1
					.getAllModelCoverTitles((String) mapNewAlbumSelections
							.get(ALBUM_SIZE_ID))).entrySet().iterator();

			while (coverTitleIter.hasNext()) {
				Map.Entry me = (Map.Entry) coverTitleIter.next();

				mapCoverTitles.put(((Map) me.getValue()).get("Title"), me
						.getKey());

				cboTitles.addItem((String) ((Map) me.getValue()).get("Title"));
			}

			// Titles keep the catalog's iteration order; only the prompt is put first.
			cboTitles.insertItemAt(TITLE_INTIAL_SELECTION, 0);

			if (mapNewAlbumSelections.get(ALBUM_COVER_TITLE_ID) != null
					&& !"".equals(mapNewAlbumSelections.get(ALBUM_COVER_TITLE_ID))) {
				bSettingVals = true;

				cboTitles.setSelectedItem((String) mapNewAlbumSelections
						.get(ALBUM_COVER_TITLE_ID));

				bSettingVals = false;
			} else
				cboTitles.setSelectedIndex(0);

			// The cast relies on the combo's editor component being a JTextField.
			JTextField jtCoverTitle = (JTextField) cboTitles.getEditor()
					.getEditorComponent();

			jtCoverTitle.getDocument().putProperty("name", ALBUM_COVER_TITLE_ID); // for
			// event
			// call
			// back
			jtCoverTitle.getDocument().addDocumentListener(this); // for
			// editing
			cboTitles.setActionCommand("settitles");
			cboTitles.addActionListener(this);

			jpAlbumOptions.add(cboTitles, "2,12,3,12");

			jpAlbumOptions.add(new JLabel("Cover Text1 :"), "1,14");
			JTextField jtCoverText1 = new JTextField(20);
			if (mapNewAlbumSelections.get(ALBUM_COVER_TEXT1_ID) != null
					&& !"".equals(mapNewAlbumSelections.get(ALBUM_COVER_TEXT1_ID))) {
				bSettingVals = true;

				jtCoverText1.setText((String) mapNewAlbumSelections
						.get(ALBUM_COVER_TEXT1_ID));

				bSettingVals = false;
			}

			jtCoverText1.getDocument().addDocumentListener(this);

			jtCoverText1.getDocument()
					.putProperty("name", ALBUM_COVER_TEXT1_ID); // for
			// event
			// call
			// back

			jpAlbumOptions.add(jtCoverText1, "2,14,3,14");

			jpAlbumOptions.add(new JLabel("Cover Text2 :"), "1,16");

			JTextField jtCoverText2 = new JTextField(20);
			if (mapNewAlbumSelections.get(ALBUM_COVER_TEXT2_ID) != null
					&& !"".equals(mapNewAlbumSelections.get(ALBUM_COVER_TEXT2_ID))) {
				bSettingVals = true;

				jtCoverText2.setText((String) mapNewAlbumSelections
						.get(ALBUM_COVER_TEXT2_ID));

				bSettingVals = false;
			}

			jtCoverText2.getDocument()
					.putProperty("name", ALBUM_COVER_TEXT2_ID); // for
			// event
			// call
			// back

			jtCoverText2.getDocument().addDocumentListener(this); // for
			// editing

			jpAlbumOptions.add(jtCoverText2, "2,16,3,16");

			jpAlbumOptions.add(new JLabel("Album Spine Title :"), "1,18");

			JTextField jtSpineTitle = new JTextField(20);
			if (mapNewAlbumSelections.get(ALBUM_SPINE_TITLE_ID) != null
					&& !"".equals(mapNewAlbumSelections.get(ALBUM_SPINE_TITLE_ID))) {
				bSettingVals = true;

				jtSpineTitle.setText((String) mapNewAlbumSelections
						.get(ALBUM_SPINE_TITLE_ID));

				bSettingVals = false;
			}
			jtSpineTitle.getDocument()
					.putProperty("name", ALBUM_SPINE_TITLE_ID); // for
			// event
			// call
			// back

			jtSpineTitle.getDocument().addDocumentListener(this); // for
			// editing

			jpAlbumOptions.add(jtSpineTitle, "2,18,3,18");
		}
		jpAlbumOptions.validate();

		jpStepTwo.add(jpAlbumOptions, "1,3");

		jpStepTwo.add(new JLabel("* Denotes required fields."), "1,4");

		jbCancel.setActionCommand("cancel");
		jbCancel.addActionListener(this);

		// Back returns to the cached step one; Next rebuilds step three every time.
		jbBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				addPageOne();
			}
		});

		jbNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				addPageThree();
			}
		});

		jpStepTwo.add(buildNav(jbCancel, jbBack, jbNext), "1,5");

		jpStepTwo.validate();

	}

	/**
	 * Builds step three for the standard layout: volume mark, studio imprint, optional imprint
	 * font and color, the starting page count and notes to the company. The isLeatherCraftsmen
	 * layout goes to buildLCPageThree instead.
	 */
	private void buildPageThree() {
		if (isLeatherCraftsmen) {
			buildLCPageThree();
			return;
		}

		jpStepThree = new JPanel();

		double margin = 1d;

		double[][] size = { { margin, 390d, margin },
				{ margin, 30d, 10d, 345d, 12d, 75d, margin } };

		jpStepThree.setLayout(new TableLayout(size));

		jbCancel = new JButton("Cancel");

		jbBack = new JButton("< Back");

		jbNext = new JButton("Finish");

		jpStepThree
				.add(
						new JLabel(
								"<html><font size=5>Add New Album: Step 3 of 3</font></html>"),
						"1,1");

		margin = 5d;

		// When isHHAlbum is set, row 9 becomes FILL to hold the nested imprint panel and the notes
		// row shrinks from 42 to 15 pixels to make room.
		double notes = (isHHAlbum) ? 15d : 42d;
		double[][] size1 = { { margin, 115d, 150d, 67d, 30d, margin },
				{ margin, 1d, 30d, 5d, 20d, 22d, 12d, 0d,
						0d, (isHHAlbum) ? TableLayout.FILL
								: 22d, 12d, 22d, 5d, 21d, 9d,
						0d, 9d, notes, 9d, 21d, margin } };

		JPanel jpAssemblyOptions = new JPanel(new TableLayout(size1));

		jpAssemblyOptions.setBorder(new TitledBorder(new EtchedBorder(),
				"Album Assembly Options"));

		jpAssemblyOptions.add(new JLabel(
				"<html>Please check to make sure your album company offers these services."),
				"1,2,4,2");

		// volumes
		jpAssemblyOptions.add(new JLabel("Mark As Volume :"), "1,5");

		// The chosen text itself is stored, for example "Volume #2".
		String strMarkAlbum[] = { "None", "Volume #1", "Volume #2", "Volume #3" };

		JComboBox cboMarkAlbum = new JComboBox(strMarkAlbum);

		if (mapNewAlbumSelections.get(ALBUM_VOLUME_ID) != null
				&& !"".equals(mapNewAlbumSelections.get(ALBUM_VOLUME_ID))) {
			bSettingVals = true;

			cboMarkAlbum.setSelectedItem((String) mapNewAlbumSelections
					.get(ALBUM_VOLUME_ID));
			bSettingVals = false;
		} else
			cboMarkAlbum.setSelectedIndex(0);

		cboMarkAlbum.setActionCommand("setmarkalbum");
		cboMarkAlbum.addActionListener(this);
		jpAssemblyOptions.add(cboMarkAlbum, "2,5,3,5");

		// studio imprints
		String strStudioImprints[] = { "None", "Yes" };

		// When isHHAlbum is set, the studio imprint label goes into the nested panel below, so
		// only the other mode adds it here.
		if (isHHAlbum)
			strStudioImprints = new String[] { "None", "Inside Front Cover",
					"Inside Back Cover" };
		else
			jpAssemblyOptions.add(new JLabel("Studio Imprint :"), "1,9");
		JComboBox cboStudioImprints = new JComboBox(strStudioImprints);
		if (mapNewAlbumSelections.get(ALBUM_STUDIO_IMPRINTS_ID) != null
				&& !"".equals(mapNewAlbumSelections
						.get(ALBUM_STUDIO_IMPRINTS_ID))) {
			bSettingVals = true;
			cboStudioImprints.setSelectedItem((String) mapNewAlbumSelections
					.get(ALBUM_STUDIO_IMPRINTS_ID));
			bSettingVals = false;
		} else
			cboStudioImprints.setSelectedIndex(0);
		cboStudioImprints.setActionCommand("setstudioimprents");
		cboStudioImprints.addActionListener(this);

		// Nested three-row panel for studio imprint, font and color. The imprinting combo fields
		// are replaced by new combos with these choices, so later uses of the fields see the new
		// combos.
		if (isHHAlbum) {
			double hhRowHeight = 10d;
			double[][] hhsize = {
					{ 110d, 3d, TableLayout.FILL },
					{ TableLayout.PREFERRED, 10d, TableLayout.PREFERRED, 10d,
							TableLayout.PREFERRED } };
			JPanel jpAlbumOptions = new JPanel(new TableLayout(hhsize));
			jpAlbumOptions.add(new JLabel("Studio Imprint :"), "0,0");
			jpAlbumOptions.add(cboStudioImprints, "2,0");

			jpAlbumOptions.add(new JLabel("Imprinting Font :"), "0,2");
			cboImprintingStyle = new JComboBox(new String[] { "None", "Script",
					"Block" });

			if (mapNewAlbumSelections.get(COVER_IMPRINTING_STYLE) != null
					&& !"".equals(mapNewAlbumSelections
							.get(COVER_IMPRINTING_STYLE))) {
				bSettingVals = true;
				cboImprintingStyle
						.setSelectedItem(mapNewAlbumSelections
								.get(COVER_IMPRINTING_STYLE));
				bSettingVals = false;
			}
			cboImprintingStyle.setActionCommand("imprintingstyle");
			cboImprintingStyle.addActionListener(this);
			jpAlbumOptions.add(cboImprintingStyle, "2,2");

			jpAlbumOptions.add(new JLabel("Imprinting Color :"), "0,4");
			cboImprintingColor = new JComboBox(new String[] { "None", "Black",
					"Gold", "Silver", "Branded" });

			if (mapNewAlbumSelections.get(COVER_IMPRINTING_COLOR) != null
					&& !"".equals(mapNewAlbumSelections
							.get(COVER_IMPRINTING_COLOR))) {
				bSettingVals = true;
				cboImprintingColor
						.setSelectedItem(mapNewAlbumSelections
								.get(COVER_IMPRINTING_COLOR));
				bSettingVals = false;
			}
			cboImprintingColor.setActionCommand("imprintingcolor");
			cboImprintingColor.addActionListener(this);
			jpAlbumOptions.add(cboImprintingColor, "2,4");
			jpAssemblyOptions.add(jpAlbumOptions, "1,9,3,9");

			// With no studio imprint chosen, font and color are reset to None and locked; the
			// listener below keeps them in step with later changes.
			if (cboStudioImprints.getSelectedIndex() == 0) {
				cboImprintingStyle.setSelectedIndex(0);
				cboImprintingColor.setSelectedIndex(0);
				cboImprintingStyle.setEnabled(false);
				cboImprintingColor.setEnabled(false);
			}

			final JComboBox fcboStudioImprints = cboStudioImprints;

			cboStudioImprints.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// Compares the selected text with NONE, ignoring case, so the None entry at
					// index 0 matches.
					if ("NONE".equalsIgnoreCase(fcboStudioImprints
							.getSelectedItem().toString())) {
						cboImprintingStyle.setSelectedIndex(0);
						cboImprintingColor.setSelectedIndex(0);
						cboImprintingStyle.setEnabled(false);
						cboImprintingColor.setEnabled(false);
					} else {
						cboImprintingStyle.setEnabled(true);
						cboImprintingColor.setEnabled(true);
					}
				}
			});
		} else
			jpAssemblyOptions.add(cboStudioImprints, "2,9,3,9");

		// Number of pages spinner

		String strMaxNumPages = albumCompany1.getModelSizeAttribute(
				(String) mapNewAlbumSelections.get(ALBUM_SIZE_ID), "MaxPages");
		// Starting page count: the size's MaxPages attribute capped at 60, or 25 when the
		// attribute is missing. For example, MaxPages 40 gives 40 and MaxPages 80 gives 60. A
		// non-numeric MaxPages makes parseInt throw NumberFormatException.
		int intPagesToStartWith = 25;
		if (strMaxNumPages != null)
			intPagesToStartWith = Integer.parseInt(strMaxNumPages);

		intPagesToStartWith = (intPagesToStartWith > 60) ? 60
				: intPagesToStartWith;

		String strNumPages = null;

		// When editing, the count is the album's mat list size minus one, so 21 mats give 20
		// pages, and nothing is recorded as recommended.
		if (!bInitialSetup && buildAlbum1 != null) {

			List lst = buildAlbum1.getMatList();

			int len = lst.size() - 1; // don't count spine

			strNumPages = String.valueOf(len);

			intPagesToStartWith = len;

		} else {

			// For a new album, the starting count is also stored as recommended_num_pages for the
			// text in showAlbumTooBig.
			strNumPages = String.valueOf(intPagesToStartWith);

			setMapNewAlbumSelections("recommended_num_pages",
					strNumPages);
		}
		
		int col2 = 70;
		
		if(SystemPreferences.isMac) {
			col2 = 43;
		}
		
		// The label fills the row, the spinner takes 70 pixels, and a trailing column is 70
		// pixels, or 43 on Mac.
		double[][] albumSize = { { TableLayout.FILL, 70d, col2 }, // button size
				{ TableLayout.FILL } };

		JPanel jpNumPages = new JPanel(new TableLayout(albumSize));

		JLabel lbl = new JLabel("Number of page sides to start with: ");

		jpNumPages.add(lbl, "0,0");

		// The spinner allows 1 to 300 in steps of 1.
		SpinnerNumberModel spinModel = new SpinnerNumberModel(
				intPagesToStartWith, 1, 300, 1);

		pagesSpinner = new JSpinner(spinModel);

		if (!bInitialSetup) { // page count is fixed when editing

			lbl.setEnabled(false);

			// A second model whose minimum and maximum both equal the count replaces the first
			// spinner, so the value cannot change.
			spinModel = new SpinnerNumberModel(intPagesToStartWith,
					intPagesToStartWith, intPagesToStartWith, 1);

			pagesSpinner = new JSpinner(spinModel);

		}

		jpNumPages.add(pagesSpinner, "1,0");

		jpAssemblyOptions.add(jpNumPages, "1,11,4,11");

		jpAssemblyOptions.add(new JLabel("Notes To Album Company:"),
				"1,13,2,13");

		JTextArea taAlbumCompanyNotes = new JTextArea(4, 20);

		if (mapNewAlbumSelections.get(ALBUM_COMPANY_NOTES_ID) != null
				&& !"".equals(mapNewAlbumSelections.get(ALBUM_COMPANY_NOTES_ID))) {
			bSettingVals = true;
			taAlbumCompanyNotes
					.setText((String) mapNewAlbumSelections
							.get(ALBUM_COMPANY_NOTES_ID));
			bSettingVals = false;
		}
		taAlbumCompanyNotes.setLineWrap(true);
		taAlbumCompanyNotes.getDocument().putProperty("name",
				ALBUM_COMPANY_NOTES_ID); // for
		// event
		// call
		// back
		taAlbumCompanyNotes.getDocument().addDocumentListener(this); // for
		// editing
		jpAssemblyOptions.add(new JScrollPane(taAlbumCompanyNotes),
				"1,15,4,19");

		jpStepThree.add(jpAssemblyOptions, "1,3");

		jpStepThree.add(new JLabel("* Denotes required fields."), "1,4");

		jbCancel.setActionCommand("cancel");
		jbCancel.addActionListener(this);

		// Back saves the spinner value under ALBUM_INITIAL_NUM_PAGES before returning to the
		// cached step two.
		jbBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setMapNewAlbumSelections(ALBUM_INITIAL_NUM_PAGES,
						String.valueOf(pagesSpinner.getValue()));

				addPageTwo();
			}
		});

		// Finish stores the chosen count, then compares it with MaxPages. For example, with
		// MaxPages 80, a count of 70 goes straight to finishSetup and a count of 90 shows the
		// over-capacity prompt first.
		jbNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				int selected_size = ((Number) pagesSpinner.getValue())
						.intValue(); // checks against recommended; if

				// selected is over, go to
				// message window

				int recommended = 0;

				if (strMaxNumPages != null)
					recommended = Integer.parseInt(strMaxNumPages);

				setMapNewAlbumSelections(AlbumSetup.ALBUM_INITIAL_NUM_PAGES,
						String.valueOf(selected_size));

				if (selected_size > recommended)
					showAlbumTooBig();
				else
					finishSetup();
			}

		});

		jpStepThree.add(buildNav(jbCancel, jbBack, jbNext), "1,5");

		jpStepThree.validate();

	}

	/**
	 * Builds step three for the isLeatherCraftsmen layout: two three-line imprint text areas,
	 * monogram size and letters, slip case, print coating, the page count spinner and notes. The
	 * page count and Finish logic match buildPageThree.
	 */
	private void buildLCPageThree() {
		jpStepThree = new JPanel();
		double margin = 1d;
		double[][] size = { { margin, 390d, margin },
				{ margin, 30d, 10d, 345d, 12d, 75d, margin } };
		jpStepThree.setLayout(new TableLayout(size));

		jbCancel = new JButton("Cancel");

		jbBack = new JButton("< Back");

		jbNext = new JButton("Finish");

		jpStepThree
				.add(
						new JLabel(
								"<html><font size=5>Add New Album: Step 3 of 3</font></html>"),
						"1,1");

		margin = 5d;

		// Rows 5 and 7 are 50 pixels high for the three-row text areas; combos sit on rows 9, 11
		// and 13, the spinner on row 15, and the notes span rows 17 to 20.
		double[][] size1 = { { margin, 145d, 140d, 67d, 10d, margin },
				{ margin, 1d, 0d, 5d, 0d, 50d, 12d,
						50d, 12d, 22d, 5d, 22d, 5d, 21d, 5d, 21d, 21d, 9d, 21d, 9d, 12d,
						10d, margin } };

		JPanel pnl = new JPanel(new TableLayout(size1));

		pnl.setBorder(new TitledBorder(new EtchedBorder(),
				"Album Assembly Options"));

		// 1,5
		pnl
				.add(new JLabel("<html>Lower Right Imprinting :<br>(3 lines)"),
						"1,5");
		// 2,5,3,5
		JTextArea jt1 = new JTextArea();
		// Each text area stores its full text, line breaks included, under its own key through
		// updateText.
		jt1.setRows(3);
		if (mapNewAlbumSelections.get(IMPRINTING_ONE) != null
				&& !"".equals(mapNewAlbumSelections.get(IMPRINTING_ONE))) {
			bSettingVals = true;

			jt1.setText((String) mapNewAlbumSelections.get(IMPRINTING_ONE));

			bSettingVals = false;
		}

		jt1.getDocument().putProperty("name", IMPRINTING_ONE); // for
		// event call
		// back

		jt1.getDocument().addDocumentListener(this); // for editing
		pnl.add(new JScrollPane(jt1), "2,5,3,5");

		// 1,7
		pnl.add(new JLabel("<html>Center Imprinting :<br>(3 lines)"), "1,7");
		// 2,7,3,7
		jt1 = new JTextArea();
		jt1.setRows(3);
		if (mapNewAlbumSelections.get(IMPRINTING_TWO) != null
				&& !"".equals(mapNewAlbumSelections.get(IMPRINTING_TWO))) {
			bSettingVals = true;

			jt1.setText((String) mapNewAlbumSelections.get(IMPRINTING_TWO));

			bSettingVals = false;
		}

		jt1.getDocument().putProperty("name", IMPRINTING_TWO); // for
		// event call
		// back

		jt1.getDocument().addDocumentListener(this); // for editing
		pnl.add(new JScrollPane(jt1), "2,7,3,7");

		// 1,9
		pnl.add(new JLabel("Monogram (centered) :"), "1,9");
		// 2,9 and 3,9
		JComboBox cboMono = new JComboBox(new String[] { "None", "Large",
				"Small" });
		// The listener is attached before the restore, but the action command is set after it, so
		// the restore event carries JComboBox's default "comboBoxChanged" command, matches no
		// branch in actionPerformed and stores nothing.
		cboMono.addActionListener(this);
		if (mapNewAlbumSelections.get(MONOGRAM_SIZE) != null
				&& !"".equals(mapNewAlbumSelections.get(MONOGRAM_SIZE))) {
			bSettingVals = true;
			cboMono.setSelectedItem((String) mapNewAlbumSelections
					.get(MONOGRAM_SIZE));
			bSettingVals = false;
		}
		cboMono.setActionCommand("monogramsize");

		pnl.add(cboMono, "2,9");
		// Three columns only sets the field's width; the length of the monogram text is not
		// limited.
		JTextField jtf = new JTextField(3);
		if (mapNewAlbumSelections.get(MONOGRAM) != null
				&& !"".equals(mapNewAlbumSelections.get(MONOGRAM))) {
			bSettingVals = true;
			jtf.setText((String) mapNewAlbumSelections.get(MONOGRAM));
			bSettingVals = false;
		}

		jtf.getDocument().putProperty("name", MONOGRAM); // for event
		// call back

		jtf.getDocument().addDocumentListener(this); // for editing
		pnl.add(jtf, "3,9");

		// 1,11
		pnl.add(new JLabel("Slip Case :"), "1,11");
		// 2,11,3,11
		JComboBox cboSlip = new JComboBox(new String[] { "None", "Single",
				"Double", "Triple", "Quadruple" });
		cboSlip.addActionListener(this);
		if (mapNewAlbumSelections.get(SLIP_CASE) != null
				&& !"".equals(mapNewAlbumSelections.get(SLIP_CASE))) {
			bSettingVals = true;
			cboSlip.setSelectedItem((String) mapNewAlbumSelections
					.get(SLIP_CASE));
			bSettingVals = false;
		}
		cboSlip.setActionCommand("slipcase");

		pnl.add(cboSlip, "2,11,3,11");

		// 1,13
		pnl.add(new JLabel("Prints Are To Be :"), "1,13");
		// 2,13,3,13
		JComboBox coat = new JComboBox(new String[] { "Select...",
				"Sprayed Only", "Textured & sprayed (recommended)",
				"Already Sprayed" });
		// Here the action command is the COAT key itself, so the command and the stored key are
		// the same string.
		coat.addActionListener(this);
		if (mapNewAlbumSelections.get(COAT) != null
				&& !"".equals(mapNewAlbumSelections.get(COAT))) {
			bSettingVals = true;
			coat.setSelectedItem((String) mapNewAlbumSelections.get(COAT));
			bSettingVals = false;
		}
		coat.setActionCommand(COAT);

		pnl.add(coat, "2,13,3,13");

		// spinner

		String strMaxNumPages = albumCompany1.getModelSizeAttribute(
				(String) mapNewAlbumSelections.get(ALBUM_SIZE_ID), "MaxPages");
		// Same page-count rules as buildPageThree: MaxPages capped at 60, 25 by default, and fixed
		// to the album's page count when editing.
		int intPagesToStartWith = 25;
		if (strMaxNumPages != null)
			intPagesToStartWith = Integer.parseInt(strMaxNumPages);

		intPagesToStartWith = (intPagesToStartWith > 60) ? 60
				: intPagesToStartWith;

		String strNumPages = null;

		if (!bInitialSetup && buildAlbum1 != null) {

			List lst = buildAlbum1.getMatList();

			int len = lst.size() - 1; // don't count spine

			strNumPages = String.valueOf(len);

			intPagesToStartWith = len;

		} else {

			strNumPages = String.valueOf(intPagesToStartWith);

			setMapNewAlbumSelections("recommended_num_pages",
					strNumPages);
		}

		int col2 = 70;
		
		if(SystemPreferences.isMac) {
			col2 = 43;
		}
		
		double[][] albumSize = {
				{ TableLayout.FILL, 70d, col2 },
				{ TableLayout.FILL } };

		JPanel jpNumPages = new JPanel(new TableLayout(albumSize));

		JLabel lbl = new JLabel("Number of page sides to start with: ");

		jpNumPages.add(lbl, "0,0");

		SpinnerNumberModel spinModel = new SpinnerNumberModel(
				intPagesToStartWith, 1, 300, 1);

		pagesSpinner = new JSpinner(spinModel);

		if (!bInitialSetup) { // page count is fixed when editing

			lbl.setEnabled(false);

			spinModel = new SpinnerNumberModel(intPagesToStartWith,
					intPagesToStartWith, intPagesToStartWith, 1);

			pagesSpinner = new JSpinner(spinModel);

		}

		jpNumPages.add(pagesSpinner, "1,0");

		pnl.add(jpNumPages, "1,15,4,15");

		// notes
		pnl.add(new JLabel("Notes To Album Company:"), "1,16,2,16");

		JTextArea taAlbumCompanyNotes = new JTextArea(4, 20);

		if (mapNewAlbumSelections.get(ALBUM_COMPANY_NOTES_ID) != null
				&& !"".equals(mapNewAlbumSelections.get(ALBUM_COMPANY_NOTES_ID))) {
			bSettingVals = true;
			taAlbumCompanyNotes.setText((String) mapNewAlbumSelections
					.get(ALBUM_COMPANY_NOTES_ID));
			bSettingVals = false;
		}
		taAlbumCompanyNotes.setLineWrap(true);
		taAlbumCompanyNotes.getDocument().putProperty("name",
				ALBUM_COMPANY_NOTES_ID); // for
		// event
		// call
		// back
		taAlbumCompanyNotes.getDocument().addDocumentListener(this); // for
		// editing
		pnl.add(new JScrollPane(taAlbumCompanyNotes), "1,17,4,20");

		jbCancel.setActionCommand("cancel");
		jbCancel.addActionListener(this);

		jbBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setMapNewAlbumSelections(ALBUM_INITIAL_NUM_PAGES,
						String.valueOf(pagesSpinner.getValue()));

				addPageTwo();
			}
		});

		// Same over-capacity check as buildPageThree's Finish button.
		jbNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				int selected_size = ((Number) pagesSpinner.getValue())
						.intValue(); // checks against recommended; if

				// selected is over, go to
				// message window

				int recommended = 0;

				if (strMaxNumPages != null)
					recommended = Integer.parseInt(strMaxNumPages);

				setMapNewAlbumSelections(AlbumSetup.ALBUM_INITIAL_NUM_PAGES,
						String.valueOf(selected_size));

				if (selected_size > recommended)
					showAlbumTooBig();
				else
					finishSetup();
			}

		});
		jpStepThree.add(pnl, "1,3");
		jpStepThree.add(buildNav(jbCancel, jbBack, jbNext), "1,5");
		jpStepThree.validate();
	}

	/**
	 * Sorts the given list in place by natural order, then appends each item after any items the
	 * combo already holds; null entries or mixed types make the sort throw.
	 */
	private void sortAndAdd(JComboBox box, ArrayList list) {
		Collections.sort(list);

		Iterator itr = list.iterator();

		while (itr.hasNext()) {
			box.addItem(itr.next());
		}
	}

	/**
	 * Handles a new company pick. It clears the design, size, material and color combos and their
	 * stored keys, stores the company ID and text, and fills the design combo with the company's
	 * active models sorted by AlbumName after the placeholder.
	 */
	private void albumCompanySelected(ActionEvent ae) {
		String strSelection = (String) ((JComboBox) ae.getSource())
				.getSelectedItem();

		// Ignored during programmatic changes and when the placeholder is chosen.
		if (bSettingVals || strSelection.equals(INITIAL_SELECTION))
			return;
		// Returns when the stored ALBUM_COMPANY_ID equals the chosen text, leaving the later
		// selections in place.
		if (mapNewAlbumSelections.containsKey(ALBUM_COMPANY_ID)
				&& ((String) mapNewAlbumSelections.get(ALBUM_COMPANY_ID))
						.equals(strSelection))
			return;

		// Raising bSettingVals first stops the removeAllItems calls and refills below from firing
		// the design, size and cover handlers.
		bSettingVals = true;
		cboAlbumDesign.removeAllItems();
		cboAlbumSize.removeAllItems();
		cboAlbumCoverMaterial.removeAllItems();
		cboAlbumCoverColor.removeAllItems();

		cboAlbumSize.addItem("Select Album Design First");

		mapNewAlbumSelections.remove(ALBUM_COMPANY_ID);
		mapNewAlbumSelections.remove(ALBUM_DIRECTORY);
		mapNewAlbumSelections.remove(ALBUM_DESIGN_ID);
		mapNewAlbumSelections.remove(ALBUM_SIZE_ID);
		mapNewAlbumSelections.remove(ALBUM_COVER_MATERIAL_ID);
		mapNewAlbumSelections.remove(ALBUM_COVER_COLOR_ID);

		// MatInformation turns the company text into the ID used for all catalog lookups below.
		String strCompanyID = matInformation1.setupParse(strSelection);

		setMapNewAlbumSelections(ALBUM_COMPANY_ID, strCompanyID);

		setMapNewAlbumSelections(ALBUM_DIRECTORY, strSelection);

		mapTempAlbumCompany.clear();

		ArrayList abclist = new ArrayList();

		Iterator itr = (albumCompany1.getAllModels(strCompanyID)).entrySet()
				.iterator();
		while (itr.hasNext()) {
			Map.Entry me = (Map.Entry) itr.next();
			boolean show = true;
			// A model with no Active attribute is shown. With one, Boolean parsing shows it only
			// for "true" in any letter case, so "TRUE" is shown while "yes" or "1" hides it.
			if (albumCompany1.getModelAttribute((String) me.getKey(), "Active") != null)
				show = (new Boolean(albumCompany1.getModelAttribute((String) me
						.getKey(), "Active"))).booleanValue();
			if (show) {
				abclist.add((String) ((Map) me.getValue()).get("AlbumName"));
				mapTempAlbumCompany.put(((Map) me.getValue()).get("AlbumName"),
						me.getKey());
			}
		}

		Collections.sort(abclist);

		Iterator itr1 = abclist.iterator();
		while (itr1.hasNext()) {
			cboAlbumDesign.addItem(itr1.next());
		}

		cboAlbumSize.setEnabled(false);
		// Next stays off because a size must be chosen again.
		jbNext.setEnabled(false);

		cboAlbumDesign.insertItemAt(INITIAL_SELECTION, 0);
		cboAlbumDesign.setSelectedIndex(0);

		cboAlbumDesign.setEnabled(true);

		bSettingVals = false;
	}

	/**
	 * Handles a design pick: stores the model ID and fills the size combo with the design's active
	 * sizes in the catalog's size order.
	 */
	private void albumDesignSelected(ActionEvent ae) {
		String strSelection = (String) ((JComboBox) ae.getSource())
				.getSelectedItem();

		if (bSettingVals || strSelection.equals(INITIAL_SELECTION)) {
			// Choosing the placeholder again clears the sizes and disables Next, so a step cannot
			// be skipped.
			if (INITIAL_SELECTION.equals(strSelection)) { // reset to initial
				// selection
				cboAlbumSize.removeAllItems();
				cboAlbumSize.addItem("Select Album Design First");
				jbNext.setEnabled(false);
			}
			return;
		}
		if (mapNewAlbumSelections.containsKey(ALBUM_DESIGN_ID)
				&& ((String) mapNewAlbumSelections.get(ALBUM_DESIGN_ID))
						.equals(strSelection))
			return;

		bSettingVals = true;
		cboAlbumSize.removeAllItems();

		// mapTempAlbumCompany turns the design's AlbumName into its model ID.
		String strID = (String) mapTempAlbumCompany.get(strSelection);

		setMapNewAlbumSelections(ALBUM_DESIGN_ID, strID);

		mapTempAlbumDesign.clear();

		new ArrayList();

		Map tmpMap = albumCompany1.getAllModelSizeDescriptions(strID);

		// Sizes follow getSizeSequence order, and only sizes present in this design's size map are
		// listed. For example, a sequence of three IDs with only the first and last in the map
		// gives two entries.
		Iterator sizeIter = albumCompany1.getSizeSequence().iterator();

		while (sizeIter.hasNext()) {
			Object id = sizeIter.next();

			Object val = tmpMap.get(id);

			if (val != null) {
				boolean show = true;
				String sid = String.valueOf(id);
				// Same Active rule as for models: absent means shown, otherwise only "true" in any
				// case shows the size.
				if (albumCompany1.getModelSizeDescriptionAttribute((String) id,
						"Active") != null)
					show = (new Boolean(albumCompany1
							.getModelSizeDescriptionAttribute((String) id,
									"Active"))).booleanValue();

				if (show) {
					cboAlbumSize.addItem(((Map) val).get("SizeDescription"));
					mapTempAlbumDesign.put(((Map) val)
							.get("SizeDescription"), id);
				}
			}
		}

		cboAlbumSize.insertItemAt(INITIAL_SELECTION, 0);
		cboAlbumSize.setSelectedIndex(0);
		jbNext.setEnabled(false); // force selection
		cboAlbumSize.setEnabled(true);

		bSettingVals = false;
	}

	/**
	 * Handles a size pick. For a new album it maps the picked text to a size ID, loads the mat
	 * information for that size and resets step two; when editing it uses the album's saved size
	 * ID. In both cases it fills the cover material combo and enables Next.
	 */
	private void albumSizeSelected(ActionEvent ae) {
		String strSelection = null;

		String strSizeID = null;

		if (bInitialSetup)
			strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();
		else {
			strSizeID = buildAlbum1.getAlbumPreferences(ALBUM_SIZE_ID);
			strSelection = albumCompany1.getModelSizeDescriptionAttribute(
					strSizeID, "SizeDescription");
		}
		// Ignores programmatic changes, the placeholder, a null selection and the Select Album
		// Design First prompt; the placeholder also disables Next.
		if (bSettingVals || INITIAL_SELECTION.equals(strSelection)
				|| strSelection == null
				|| "Select Album Design First".equals(strSelection)) {
			if (INITIAL_SELECTION.equals(strSelection)) {
				jbNext.setEnabled(false); // make sure they can't skip a step
			}
			return;
		}

		bSettingVals = true;
		cboAlbumCoverMaterial.removeAllItems();
		if (bInitialSetup)
			strSizeID = (String) mapTempAlbumDesign.get(strSelection);
		setMapNewAlbumSelections(ALBUM_SIZE_ID, strSizeID);

		// The wait cursor is shown during the load. resetPageTwo then drops every size-dependent
		// choice so step two is rebuilt for the new size.
		if (bInitialSetup) {
			albumMain1.imageMain1.setCursor(new Cursor(
					Cursor.WAIT_CURSOR));
			matInformation1.load(strSizeID);
			albumMain1.imageMain1.setCursor(new Cursor(
					Cursor.DEFAULT_CURSOR));
			resetPageTwo();
		}

		mapTempAlbumSize.clear();

		// Materials are added in the returned map's iteration order, not sorted.
		Iterator materialIter = (albumCompany1
				.getAllModelCoverMaterials(strSizeID)).entrySet().iterator();
		while (materialIter.hasNext()) {
			Map.Entry me = (Map.Entry) materialIter.next();
			String materialEntry = (String) ((Map) me.getValue())
					.get("Material");
			cboAlbumCoverMaterial.addItem(materialEntry);
			mapTempAlbumSize.put(((Map) me.getValue()).get("Material"), me
					.getKey());
		}
		cboAlbumCoverMaterial.insertItemAt(INITIAL_SELECTION, 0);
		cboAlbumCoverMaterial.setSelectedIndex(0);
		// Choosing a real size is what enables Next on step one.
		jbNext.setEnabled(true);

		bSettingVals = false;
	}

	/**
	 * Handles a material pick, and is also called directly from buildPageTwo. It stores the
	 * material ID and refills the cover color combo with that material's colors after the
	 * placeholder.
	 */
	private void albumCoverSelected(ActionEvent ae) {
		String strSelection = (String) ((JComboBox) ae.getSource())
				.getSelectedItem();

		if (bSettingVals || strSelection.equals(INITIAL_SELECTION))
			return;

		// For a new album, a pick equal to the stored value is ignored; when editing, the list is
		// always refilled so the saved color can be selected again.
		if (mapNewAlbumSelections.containsKey(ALBUM_COVER_MATERIAL_ID)
				&& bInitialSetup
				&& ((String) mapNewAlbumSelections.get(ALBUM_COVER_MATERIAL_ID))
						.equals(strSelection))
			return;

		bSettingVals = true;
		cboAlbumCoverColor.removeAllItems();
		String strID = (String) mapTempAlbumSize.get(strSelection);
		setMapNewAlbumSelections(ALBUM_COVER_MATERIAL_ID, strID);

		// Cleared first so colors of the previous material cannot be matched.
		mapTempCboVals.clear(); // clear before setting

		cboAlbumCoverColor.insertItemAt(INITIAL_SELECTION, 0);

		Iterator colorIter = (albumCompany1.getAllModelCoverColors(strID))
				.entrySet().iterator();
		while (colorIter.hasNext()) {
			Map.Entry me = (Map.Entry) colorIter.next();
			cboAlbumCoverColor.addItem((String) ((Map) me.getValue())
					.get("Color"));
			mapTempCboVals.put(((Map) me.getValue()).get("Color"), me.getKey());
		}
		// when editing, restore the saved cover color
		if (!bInitialSetup) {
			String currentCoverColor = (String) mapNewAlbumSelections
					.get(ALBUM_COVER_COLOR_ID);
			if (currentCoverColor != null && !"".equals(currentCoverColor)) {
				Map materialsMap = albumCompany1
						.getAllModelCoverColors(currentCoverColor);
				Map selectedMaterialMap = (Map) materialsMap
						.get(currentCoverColor);
				String colorString = (String) selectedMaterialMap.get("Color");
				cboAlbumCoverColor.setSelectedItem(colorString);
				// If the saved color is not among this material's colors, nothing is selected, so
				// the placeholder at index 0 is chosen instead.
				if (cboAlbumCoverColor.getSelectedItem() == null)
					cboAlbumCoverColor.setSelectedIndex(0);
			} else
				cboAlbumCoverColor.setSelectedIndex(0);
		} else
			cboAlbumCoverColor.setSelectedIndex(0);
		cboAlbumCoverColor.setEnabled(true);

		bSettingVals = false;
	}

	/**
	 * Saves the selections, then hands them to AlbumMain to build the album, with no preferences
	 * file for a new album or the existing file found from the project and ALBUM_ID when editing.
	 * Disposing the dialog afterwards ends the modal wait in buildDisplay. It is reached from
	 * Finish or from Continue in showAlbumTooBig.
	 */
	final void finishSetup() {
		jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		saveNewAlbum();

		if (bInitialSetup)
			albumMain1.startBuildAlbum(mapNewAlbumSelections, null);
		else {
			File albumPrefFile = AlbumFiling.getAlbumPrefFile(
					ImageMain.mainImageMain.getProject(),
					(String) mapNewAlbumSelections.get(ALBUM_ID));

			albumMain1.startBuildAlbum(mapNewAlbumSelections,
					albumPrefFile);
		}

		jDialog.dispose();
	}

	/**
	 * Removes each size-dependent choice, from cover material through company notes and liner
	 * color, and drops the cached step-two panel so its lists are rebuilt for the new size. Name,
	 * notes, company, design and the new size ID are kept.
	 */
	private void resetPageTwo() {
		// When they reselect the size, need to reset everything
		mapNewAlbumSelections.remove(ALBUM_COVER_MATERIAL_ID);
		mapNewAlbumSelections.remove(ALBUM_COVER_COLOR_ID);
		mapNewAlbumSelections.remove(ALBUM_COVER_BORDER_ID);
		mapNewAlbumSelections.remove(ALBUM_COVER_IMPRINTING_COLOR_ID);
		mapNewAlbumSelections.remove(ALBUM_INSERT_COLOR_ID);
		mapNewAlbumSelections.remove(ALBUM_COVER_TITLE_ID);
		mapNewAlbumSelections.remove(ALBUM_COVER_TEXT1_ID);
		mapNewAlbumSelections.remove(ALBUM_COVER_TEXT2_ID);
		mapNewAlbumSelections.remove(ALBUM_SPINE_TITLE_ID);
		mapNewAlbumSelections.remove(ALBUM_VOLUME_ID);
		mapNewAlbumSelections.remove(ALBUM_ASSEMBLY_ID);
		mapNewAlbumSelections.remove(ALBUM_STUDIO_IMPRINTS_ID);
		mapNewAlbumSelections.remove(ALBUM_COMPANY_NOTES_ID);
		mapNewAlbumSelections.remove(ALBUM_LINER_COLOR);

		jpStepTwo = null;
	}

	/**
	 * Warns that the page count is over the recommendation and offers Cancel or Continue. Only
	 * Continue calls finishSetup; Cancel or closing the prompt leaves the user on step three to
	 * change the count.
	 */
	private void showAlbumTooBig() {
		// Uses the count stored as recommended_num_pages when step three was built.
		String max = (String) mapNewAlbumSelections
				.get("recommended_num_pages");
		String strMessage = new StringBuffer(
				"<html>PLEASE NOTE: The initial number of pages you have chosen for this ")
				.append(
						"<p>album is larger than the maximium number recommended by the album ")
				.append("<p>company of ").append(max).append(
						" pages. We allow you to create albums larger ").append(
						"<p>").append(
						"than this, but it is up to you to make sure you can fit the additional ")
				.append("<p>").append(
						"pages into the physical album. Press Continue to continue building this ")
				.append("<p>").append(
						"album or Cancel to go back and change the initial size of the album.")
				.toString();

		// The option order fixes the indexes: Cancel is 0 and Continue is 1, and Continue is the
		// default button.
		String[] strChoices = { "Cancel", "Continue" };

		// show the dialog from a worker
		SwingUtils.SwingWorker worker = new SwingUtils.SwingWorker() {
			public Object construct() {
				// The dialog is shown inside the worker's construct method, and its result decides
				// whether setup finishes.
				int n = JOptionPane.showOptionDialog(jDialog, strMessage,
						"Over recommended capacity",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
						null, strChoices, strChoices[1]);
				if (n == 1)
					finishSetup();
				return null;
			}
		};

		worker.start();
	}

	/**
	 * Replaces the selection stored under the given key.
	 * 
	 * @param strID
	 *            String
	 * @param strVal
	 *            String
	 */
	private void setMapNewAlbumSelections(String strID, String strVal) {
		// A null value is kept as a mapping to null, for example when a display name is missing
		// from a lookup map, so containsKey still reports the key afterwards.
		mapNewAlbumSelections.remove(strID);
		mapNewAlbumSelections.put(strID, strVal);
	}

	/**
	 * buildNavigation
	 * 
	 * @param jbCancel
	 *            JButton
	 * @param jbBack
	 *            JButton
	 * @param jbNext
	 *            JButton
	 * @return JPanel
	 */
	private JPanel buildNav(JButton jbCancel, JButton jbBack, JButton jbNext) {
		// The first column is FILL and takes the spare width, which pushes Cancel, Back and Next
		// to the right edge at their preferred widths with 4-pixel gaps; the single row is 25
		// pixels high.
		double margin = 4d;

		double[][] size = {
				{ margin, TableLayout.FILL, margin, TableLayout.PREFERRED,
						margin, TableLayout.PREFERRED, margin,
						TableLayout.PREFERRED, margin },
				{ 0d, 25d, 0d } };

		JPanel jpNav = new JPanel(new TableLayout(size));

		jpNav.add(jbCancel, "3,1");
		jpNav.add(jbBack, "5,1");
		jpNav.add(jbNext, "7,1");

		jpNav.validate();
		return jpNav;
	}

	/**
	 * For a new album, builds an ID from the current time in milliseconds, registers it with the
	 * album name in the project's album list, and records the ID and the project's current order
	 * number. When editing, renames the existing album entry instead. Both cases then write the
	 * whole selections map as the album's preferences under its name.
	 */
	private void saveNewAlbum() {
		if (bInitialSetup) {
			// The ID is the millisecond clock reading as decimal text; for example, a reading of
			// 1234567 gives the ID "1234567".
			String strAlbumID = String.valueOf(System.currentTimeMillis());
			AlbumFiling.addAlbum(strAlbumID, // add to album master list
					(String) mapNewAlbumSelections.get(AlbumSetup.ALBUM_NAME_ID), albumMain1.imageMain1.getProject());
			mapNewAlbumSelections.put(AlbumSetup.ALBUM_ID, strAlbumID);
			mapNewAlbumSelections.put(AlbumSetup.ALBUM_ORDER_NUMBER,
					new Integer(albumMain1.imageMain1.getProject()
							.getCurrentOrderNumber()));
		} else
			AlbumFiling.editAlbumName((String) mapNewAlbumSelections.get(AlbumSetup.ALBUM_ID),
					(String) mapNewAlbumSelections.get(AlbumSetup.ALBUM_NAME_ID),
							albumMain1.imageMain1.getProject());
		 AlbumFiling.saveAlbumPrefs(albumMain1.imageMain1.getProject(),
				(String) mapNewAlbumSelections.get(AlbumSetup.ALBUM_NAME_ID),
				mapNewAlbumSelections);
	
	}

	// ** Interface Implementations

	public void actionPerformed(ActionEvent ae) {
		// Routes each combo event by its action command. Company and design picks are handled only
		// for a new album, since those combos are locked when editing. Catalog-backed combos turn
		// the picked text into an ID through their lookup map, while the volume, studio imprint
		// and alternate-layout combos store their text directly without checking bSettingVals.
		String cmd = ae.getActionCommand();
		if (cmd == null)
			return;
		if (cmd.equals("albumcompanyselect")) {
			if (bInitialSetup) // ignore if not setting up
				albumCompanySelected(ae);
		} else if (cmd.equals("albumdesignselected")) {
			if (bInitialSetup) // see note above
				albumDesignSelected(ae);
		} else if (cmd.equals("albumsizeselected")) {
			albumSizeSelected(ae);
		} else if (cmd.equals("albumcoverselected")) {
			albumCoverSelected(ae);
		} else if (cmd.equals("albumcovercolorselected")) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();

			if (bSettingVals || strSelection.equals(INITIAL_SELECTION))
				return;
			setMapNewAlbumSelections(ALBUM_COVER_COLOR_ID,
					(String) mapTempCboVals.get(strSelection));
		} else if (cmd.equals("coverborderselected")) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();

			if (bSettingVals || strSelection.equals(INITIAL_SELECTION))
				return;
			setMapNewAlbumSelections(ALBUM_COVER_BORDER_ID,
					(String) mapCoverBorders.get(strSelection));
		} else if (cmd.equals("albumimprintingcolorselected")) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();

			if (bSettingVals || strSelection.equals(INITIAL_SELECTION))
				return;
			setMapNewAlbumSelections(ALBUM_COVER_IMPRINTING_COLOR_ID,
					(String) mapImprintingColor.get(strSelection));
		} else if (cmd.equals("albumlinercolorselected")) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();

			if (bSettingVals || strSelection.equals(INITIAL_SELECTION))
				return;
			setMapNewAlbumSelections(ALBUM_LINER_COLOR, (String) mapLinerColors
					.get(strSelection));
		} else if (cmd.equals("insertcolorselected")) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();

			if (bSettingVals || strSelection.equals(INITIAL_SELECTION))
				return;
			setMapNewAlbumSelections(ALBUM_INSERT_COLOR_ID, (String) mapInsertColor
					.get(strSelection));
		} else if (cmd.equals("cancel")) {
			// Cancel empties the map before closing, so the caller sees no selections and no save
			// runs.
			mapNewAlbumSelections.clear();
			jDialog.dispose();
		} else if (cmd.equals("settitles")) {

			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();
			// The placeholder title is never stored; any other selected or entered text is stored
			// as the title.
			if (bSettingVals || TITLE_INTIAL_SELECTION.equals(strSelection))
				return;
			setMapNewAlbumSelections(ALBUM_COVER_TITLE_ID, strSelection);

		} else if (cmd.equals("setmarkalbum")) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();
			setMapNewAlbumSelections(ALBUM_VOLUME_ID, strSelection);
		} else if (cmd.equals("setstudioimprents")) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();
			setMapNewAlbumSelections(ALBUM_STUDIO_IMPRINTS_ID, strSelection);
		}
		// Leather Craftsmen
		else if (cmd.equals("imprintingstyle")) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();
			setMapNewAlbumSelections(COVER_IMPRINTING_STYLE, strSelection);
		} else if (cmd.equals("imprintingcolor")) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();
			setMapNewAlbumSelections(COVER_IMPRINTING_COLOR, strSelection);
		} else if (cmd.equals("studiologo")) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();
			setMapNewAlbumSelections(STUDIO_LOGO, strSelection);
		} else if (cmd.equals("monogramsize")) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();
			setMapNewAlbumSelections(MONOGRAM_SIZE, strSelection);
		} else if (cmd.equals("slipcase")) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();
			setMapNewAlbumSelections(SLIP_CASE, strSelection);
		} else if (cmd.equals(COAT)) {
			String strSelection = (String) ((JComboBox) ae.getSource())
					.getSelectedItem();
			setMapNewAlbumSelections(COAT, strSelection);
		}
	}

	// DocumentListener Interface
	public void insertUpdate(DocumentEvent e) {
		// All three DocumentListener callbacks go to updateText, so inserts, deletions and
		// attribute changes are treated alike.
		updateText(e);
	}

	public void removeUpdate(DocumentEvent e) {
		updateText(e);
	}

	public void changedUpdate(DocumentEvent e) {
		updateText(e);
	}

	/**
	 * Stores the full text of the changed document under the key held in its name property, and
	 * ignores documents without that property. Each branch skips changes made while bSettingVals
	 * is up, and the cover title also skips the placeholder text its combo shows.
	 */
	private void updateText(DocumentEvent e) {
		String name = (String) e.getDocument().getProperty("name");

		if (name == null)
			return;

		String text = null;

		try {
			// Reads the whole document on every change, so the stored value is the current full
			// text; typing "ab" stores "a" and then "ab".
			text = e.getDocument().getText(0, e.getDocument().getLength());
		} catch (BadLocationException ble) {
			SwingUtils
					.showMessageLater(
							jDialog,
							new StringBuffer(
									"<html>There was a problem saving your preferences. ")
									.append(
											"<p>Please notify Pixelworks Support of the folloing error : ")
									.append("<p><p>").append(ble).toString(),
							"Error", JOptionPane.ERROR_MESSAGE);
			return;

		}

		if (name.equals(ALBUM_COVER_TITLE_ID)) {

			if (TITLE_INTIAL_SELECTION.equals(text) || bSettingVals)
				return;

			setMapNewAlbumSelections(ALBUM_COVER_TITLE_ID, text);

		} else if (name.equals(ALBUM_COVER_TEXT1_ID)) {

			if (bSettingVals)
				return;

			setMapNewAlbumSelections(ALBUM_COVER_TEXT1_ID, text);

		} else if (name.equals(ALBUM_COVER_TEXT2_ID)) {

			if (bSettingVals)
				return;

			setMapNewAlbumSelections(ALBUM_COVER_TEXT2_ID, text);

		} else if (name.equals(ALBUM_SPINE_TITLE_ID)) {

			if (bSettingVals)
				return;

			setMapNewAlbumSelections(ALBUM_SPINE_TITLE_ID, text);

		} else if (name.equals(ALBUM_COMPANY_NOTES_ID)) {
			if (bSettingVals)
				return;
			setMapNewAlbumSelections(ALBUM_COMPANY_NOTES_ID, text);
		} else if (name.equals(ALBUM_NAME_ID)) {
			if (bSettingVals)
				return;
			setMapNewAlbumSelections(ALBUM_NAME_ID, text);
		} else if (name.equals(ALBUM_NOTES_ID)) {
			if (bSettingVals)
				return;
			setMapNewAlbumSelections(ALBUM_NOTES_ID, text);
		} else if (name.equals(IMPRINTING_ONE)) {
			if (bSettingVals)
				return;
			setMapNewAlbumSelections(IMPRINTING_ONE, text);
		} else if (name.equals(IMPRINTING_TWO)) {
			if (bSettingVals)
				return;
			setMapNewAlbumSelections(IMPRINTING_TWO, text);
		} else if (name.equals(MONOGRAM)) {
			if (bSettingVals)
				return;
			setMapNewAlbumSelections(MONOGRAM, text);
		}
	}

}
