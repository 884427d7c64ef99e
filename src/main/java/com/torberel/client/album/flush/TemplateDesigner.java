/*
 * Hosts the composite editor as a Swing panel. It builds a top toolbar, a tools column and a
 * layers column around a scrollable, ruler-framed canvas, copies the selected layer's opacity,
 * border, tint, position and tilt into those widgets, and applies widget edits back to the
 * selected layers. The current canvas lives in digitalCanvas1, and most methods return early while
 * it is null. The flags settingText, settingSliderVal and handleItemStateEvents mute the listeners
 * while code itself fills the widgets, so that showing one layer's values never pushes them onto
 * the others. saveCanvas writes the canvas XML and pushes a snapshot onto a bounded undo stack,
 * and saveCurrentCanvas adds mask generation, the thumbnail refresh and the project import.
 * Template saving, layout swapping, PSD export and zoom with scroll recentring sit on the same
 * canvas reference.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.JavaFuncs;
import com.torberel.client.LocateImage;
import com.torberel.client.album.flush.prefs.DesignerPreferences;
import com.torberel.client.labtemplates.LabTemplateDesigner;
import com.torberel.client.network.FileDispatcher;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.ui.AutoButton;
import com.torberel.ui.LPColorChooser;
import com.torberel.ui.LPFileChooser;
import com.torberel.ui.MessageDialog;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.GlobalHotkeyManager;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.PSDWriter;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.XmlUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputListener;
import javax.swing.text.BadLocationException;

import layout.TableLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Class TemplateDesigner.
 *
 *This is the Main Class for Composite Desinger Window
 *This Class Contains Mainly Canvas and the properties of Composite
 *like sizes of Layer,displaying x&y like properties
 */
public class TemplateDesigner extends JPanel implements ActionListener,
		ChangeListener, MouseInputListener, DocumentListener, ItemListener,
		FocusListener, ComponentListener {

	/**
	 * Raw list of CompositeUpdated callbacks. notifyCompositeUpdatedListeners runs them after
	 * updateProjectCompositeImage has rewritten the composite's low-res image.
	 * addCompositeUpdatedListener keeps an entry from being added twice.
	 */
	private ArrayList compositeUpdatedListeners = new ArrayList();

	/** The Constant TEMPLATE_DIR_NAME. */
	public static final String TEMPLATE_DIR_NAME = "Templates";
	
	/** The Constant TEMPLATE_DESIGNER_TITLE. */
	public static final String TEMPLATE_DESIGNER_TITLE = "Composite Designer";

	/** The Constant TEMPLATE_DESCRIPTION_FILE_NAME. */
	public static final String TEMPLATE_DESCRIPTION_FILE_NAME = "description.txt";
	
	/** The Constant COMPOSITE_EXTENSION. */
	public static final String COMPOSITE_EXTENSION = ".comp";
	
	/** The Constant PHOTOSHOP_EXTENSION. */
	public static final String PHOTOSHOP_EXTENSION = ".PSD";

	/** The Constant TEMPLATE_XML_FILE_NAME. */
	public static final String TEMPLATE_XML_FILE_NAME = "template.xml";
	
	/** The Constant XML_TAG_DIGITAL_TEMPLATE. */
	public static final String XML_TAG_DIGITAL_TEMPLATE = "DigitalTemplate";

	/** The Constant TEMPLATE_GROUP_DIRECTORY. */
	public static final String TEMPLATE_GROUP_DIRECTORY = "Groups";
	
	/** The Constant COMPOSITE_LOW_RES_IMAGE_NAME. */
	public static final String COMPOSITE_LOW_RES_IMAGE_NAME = "lowRes.jpg";

	/** The Constant TEMPLATE_THUMB_NAME. */
	public static final String TEMPLATE_THUMB_NAME = "thumb.jpg";
	
	/** The Constant TEMPLATE_IMAGES_DIRECTORY. */
	public static final String TEMPLATE_IMAGES_DIRECTORY = "Images";
	
	/** The Constant MIN_ZOOM. */
	public static final float MIN_ZOOM = 0.25f;
	
	/** The Constant MAX_ZOOM. */
	public static final float MAX_ZOOM = 4f;
	
	/** The Constant SAVE_DIALOG_PAINT_DELAY. */
	private static final int SAVE_DIALOG_PAINT_DELAY = 250;
	
	/**
	 * Adds the composite updated listener.
	 *
	 * @param cu the cu
	 */
	public void addCompositeUpdatedListener(CompositeUpdated cu) {
		// contains uses equals, so registering the same listener a second time is a no-op and it
		// is still called only once per update.
		if (!compositeUpdatedListeners.contains(cu)) {
			compositeUpdatedListeners.add(cu);
		}
	}
	
	/**
	 * Removes the composite updated listener.
	 *
	 * @param cu the cu
	 */
	public void removeCompositeUpdatedListener(CompositeUpdated cu) {
		// ArrayList.remove just returns false for a listener that was never added, so unbalanced
		// removal is harmless.
		compositeUpdatedListeners.remove(cu);
	}


	/**
	 * Notify composite updated listeners.
	 *
	 * @param dc the dc
	 */
	protected void notifyCompositeUpdatedListeners(DigitalCanvas dc) {
		// Listeners run in registration order on the caller's thread. A listener that adds or
		// removes listeners from inside compositeUpdated makes this ArrayList iterator throw
		// ConcurrentModificationException.
		Iterator itr = compositeUpdatedListeners.iterator();
		while (itr.hasNext()) {
			((CompositeUpdated) itr.next()).compositeUpdated(dc);
		}
	}

	/** The composite save manager. */
	private static CompositeSaveManager compositeSaveManager = new CompositeSaveManager();

	/** The td prefs. */
	protected static DesignerPreferences tdPrefs = new DesignerPreferences();
	
	/** The layer panel. */
	protected LayerPanel layerPanel = null;
	
	/** The jt layer width. */
	private JTextField jtLayerWidth = null;
	
	/** The jt layer height. */
	private JTextField jtLayerHeight = null;

	/** The jt layer X. */
	private JTextField jtLayerX = null;
	
	/** The jt layer Y. */
	private JTextField jtLayerY = null;

	/** The jb layer color. */
	private JButton jbLayerColor = null;
	
	/** The jb border color. */
	private JButton jbBorderColor = null;
	
	/** The combo border size. */
	private JComboBox comboBorderSize = null;

	/** The setting slider val. */
	private boolean settingSliderVal = false;

	/** The opacity slider. */
	JSlider opacitySlider = null;

	/** The digital canvas1. */
	protected DigitalCanvas digitalCanvas1 = null;

	/** The b lock layers. */
	protected boolean bLockLayers = false;

	/** The opacity text field. */
	private JTextField opacityTextField = null;

	/** The opacity slider window. */
	JDialog opacitySliderWindow = null;

	/** The full screen designer1. */
	public FullScreenDesigner fullScreenDesigner1 = null;
	
	/** The image main1. */
	protected ImageMain imageMain1 = null;

	/** The ruler panel. */
	protected RulerPanel rulerPanel = null;
	
	/** The edit text. */
	private JToggleButton editText = null;
	
	/** The jt add layer. */
	private JToggleButton jtAddLayer = null;

	/** The jt lock layers. */
	protected JToggleButton jtLockLayers = null;
	
	/** The jt grid options. */
	protected JToggleButton jtGridOptions = null;
	
	/** The handle item state events. */
	private boolean handleItemStateEvents = true;

	/** The nudge layers. */
	protected boolean nudgeLayers = false;

	/** The setting text. */
	private boolean settingText = false;

	/** The template groups. */
	protected ArrayList templateGroups = new ArrayList();
	
	/** The all templates group. */
	protected AllTemplatesGroup allTemplatesGroup = null;

	/** The hidden window. */
	private JWindow hiddenWindow = null;
	
	/** The pnl no tools. */
	protected JPanel pnlNoTools = null;
	
	/** The pnl tools. */
	protected JPanel pnlTools = null;
	
	/** The my layout. */
	protected TableLayout myLayout = null;

	/** The b display inches. */
	private boolean bDisplayInches = true;

	/** The jt layer rotation. */
	private JTextField jtLayerRotation = new JTextField();

	/** The undo xmls. */
	private ArrayList undoXmls = new ArrayList();
	
	/** The redo xmls. */
	private ArrayList redoXmls = new ArrayList();

	/** The copy layers. */
	private ArrayList copyLayers = new ArrayList();

	/** The b setting layer rotation. */
	private boolean bSettingLayerRotation = false;

	/** The composite save dialog. */
	MessageDialog compositeSaveDialog = null;
	
	/** The PSD save dialog. */
	MessageDialog psdSaveDialog = null;
	
	/** The is save composite visible. */
	boolean isSaveCompositeVisible = false;
	
	/** The is save PSD visible. */
	boolean isSavePSDVisible = false;

	/** The zoom. */
	private float zoom = 1.0f;
	
	/** The last zoom. */
	private float lastZoom = zoom;

	/** The ruler bounds panel. */
	protected JPanel rulerBoundsPanel = null;

	/** The scroll val x. */
	protected int scrollValX = 0;
	
	/** The scroll val y. */
	protected int scrollValY = 0;

	/** The scroll size x. */
	private int scrollSizeX = 0;
	
	/** The scroll size y. */
	private int scrollSizeY = 0;

	/** The is saving. */
	private boolean isSaving = false;
	
	/** The updating thumbnails. */
	private boolean updatingThumbnails = false;

	/** The jb previous layout. */
	protected JButton jbPreviousLayout = null;
	
	/** The jb next layout. */
	protected JButton jbNextLayout = null;
	
	/** The is zoom listener. */
	private boolean isZoomListener = false;
	
	/** The is in designer. */
	private boolean isInDesigner = false;
	
	/** The jd effects. */
	private JDialog jdEffects = null;

	/** The layer guides enabled. */
	protected boolean layerGuidesEnabled = false;
	
	/** The custom guides enabled. */
	protected boolean customGuidesEnabled = false;
	
	/** The snap to grid enabled. */
	protected boolean snapToGridEnabled = false;

	/** The is out of memory. */
	private boolean isOutOfMemory = false;

	/** The shadow dialog. */
	protected ShadowSettings shadowDialog = null;
	
	/** The mask dialog. */
	protected MaskSettings maskDialog = null;

	/** The color chooser. */
	private static LPColorChooser colorChooser = null;

	/** The b rendering instance. */
	private boolean bRenderingInstance = false;

	/** The change in set up preferecnes. */
	public static int changeInSetUpPreferecnes = 0;

	/**
	 * Instantiates a new template designer.
	 *
	 * @param fullScreenDesigner1 the full screen designer1
	 * @param imageMain1 the image main1
	 */
	public TemplateDesigner(FullScreenDesigner fullScreenDesigner1,
			ImageMain imageMain1) {
		// Both references must be set before addKeyListeners, because the key bindings go into the
		// maps held for fullScreenDesigner1's frame.
		this.fullScreenDesigner1 = fullScreenDesigner1;
		this.imageMain1 = imageMain1;
		customGuidesEnabled = false;
		layerGuidesEnabled = false;
		// Snap to grid starts on, while layer guides and custom guides start off until the
		// grid-options tools enable them.
		snapToGridEnabled = true;
		fullScreenDesigner1.enableDefaultGuidesButton(true);
		// Registers the arrow, select-all, text-size and zoom bindings once, for the lifetime of
		// this designer.
		addKeyListeners();

		addMouseListener(this);
		addComponentListener(this);
		// buildDisplay ends by disabling the whole panel. setCanvas later re-enables it through
		// setToolsEnabled, so the tools stay inert until a canvas is loaded.
		buildDisplay();
		validate();
		repaint();
		// Template groups come from disk only when a project is already open. Otherwise
		// loadTemplates has to be called later by whoever opens the project.
		if (imageMain1.getProject() != null) {
			loadTemplates();
		}
	}

	/**
	 * Load templates.
	 */
	public void loadTemplates() {

		// Loads the template groups on a background thread so the constructor returns at once. The
		// thread then blocks on fullScreenDesigner1's monitor until its template thumbnail panel
		// exists, so it depends on notify being called on that object once getTemplateThumbs is
		// set.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					openTemplateGroups();
					// The null test is repeated after each wakeup, so a spurious or early notify
					// only sends the thread back to waiting. An interrupt is swallowed and the
					// loop goes on.
					while (fullScreenDesigner1.getTemplateThumbs() == null) {
						try {
							synchronized (fullScreenDesigner1) {
								fullScreenDesigner1.wait();
							}
						} catch (InterruptedException ie) {
						}
					}
					// This call runs on the loader thread, not on the event dispatch thread.
					fullScreenDesigner1.getTemplateThumbs().updateGroupCombo();
				} catch (OutOfMemoryError e) {
					showOutOfMemoryError();
				}
			}
		});

		// Minimum priority keeps group loading from competing with UI work during startup.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Instantiates a new template designer.
	 *
	 * @param imageMain1 the image main1
	 * @param size the size
	 */
	private TemplateDesigner(ImageMain imageMain1, Dimension size) {
		// Builds a headless instance for off-screen rendering. No toolbar, layers panel or key
		// bindings are created and fullScreenDesigner1 stays null, so only methods that avoid
		// those members may be used on it. bRenderingInstance makes setCanvas, SaveCanvas and
		// saveCurrentCanvas skip undo handling, titles and dialogs.
		this.imageMain1 = imageMain1;
		rulerPanel = new RulerPanel(this);
		// The ruler panel is given the requested render size directly, since revalidateCanvasSize
		// never sizes it for this instance.
		rulerPanel.setContainerSize(size);
		rulerPanel.showRuler(false);
		bRenderingInstance = true;
		customGuidesEnabled = false;
		layerGuidesEnabled = false;
		snapToGridEnabled = true;
	}

	/**
	 * Gets the rendering instance.
	 *
	 * @param imageMain1 the image main1
	 * @param size the size
	 * @return the rendering instance
	 */
	public static TemplateDesigner getRenderingInstance(ImageMain imageMain1,
			Dimension size) {
		// Public entry point for the private rendering constructor.
		return new TemplateDesigner(imageMain1, size);
	}

	/**
	 * Sets the window title.
	 *
	 * @param canvasName the new window title
	 */
	protected void setWindowTitle(String canvasName) {
		// For example, "Team" becomes "Composite Designer: Team.comp". A null or empty name leaves
		// the bare title, which closeCanvas uses by passing "".
		String title = TEMPLATE_DESIGNER_TITLE;
		if (canvasName != null && !canvasName.equals("")) {
			title += ": " + canvasName + COMPOSITE_EXTENSION;
		}
		fullScreenDesigner1.getFrame().setTitle(title);
	}


	/**
	 * Builds the display.
	 */
	protected void buildDisplay() {
		// The tools column is 115 px on Mac and 100 px elsewhere.
		int toolSize = SystemPreferences.isMac ? 115 : 100;

		// TableLayout column widths are 0, tools, 7, fill, 0. Row heights are 0, 22, 5, 45, 10,
		// 115, fill, 0. A cell string "c1,r1,c2,r2" spans those indexes: the tools panel fills
		// column 1 rows 1 to 3, the layers panel column 1 rows 5 to 6, the toolbar column 3 row 1,
		// and the canvas column 3 rows 3 to 6.
		double[][] size = { { 0.0, toolSize, 7, TableLayout.FILL, 0.0 },
				{ 0.0, 22, 5, 45, 10, 115, TableLayout.FILL, 0.0 } };

		myLayout = new TableLayout(size);
		setLayout(myLayout);

		// Must run before the branch below, because buildTopNavAndTools also creates pnlNoTools.
		pnlTools = buildTopNavAndTools();

		// buildToolsPanel creates jtLockLayers, which setLayersLocked uses a few lines down, so
		// this order is required.
		add(buildToolsPanel(), "1,1,1,3");

		// Hiding the tools collapses the tools column to 0 width and locks layers. showHideTools
		// reverses this later with a fixed width of 100.
		if (SystemPreferences.getShowTemplateDesignerTools()) {
			add(pnlTools, "3,1");
		} else {
			add(pnlNoTools, "3,1");
			myLayout.setColumn(1, 0);
			setLayersLocked(true);
		}

		// The ruler panel owns the scroll pane that holds the canvas. Its scroll bars are tracked
		// below so that a zoom can keep the view centred.
		rulerPanel = new RulerPanel(this);
		rulerPanel.showRuler(false);
		JScrollPane rulerContainer = rulerPanel.getRulerContainer();
		final JScrollBar horBar = rulerContainer.getHorizontalScrollBar();
		final JScrollBar vertBar = rulerContainer.getVerticalScrollBar();

		horBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// scrollValX and scrollValY hold the last scroll offsets, which
				// revalidateCanvasSize reads as the old view position when the canvas size
				// changes.
				scrollValX = horBar.getValue();
			}
		});

		vertBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				scrollValY = vertBar.getValue();
			}
		});

		// A GridBagLayout with one unconstrained child centres that child at its own size, so the
		// canvas sits in the middle of the grey area until revalidateCanvasSize pins it to the
		// top-left corner for scrolling.
		rulerBoundsPanel = new JPanel(new GridBagLayout());
		rulerBoundsPanel.setBackground(new Color(240, 240, 240));
		rulerBoundsPanel.add(rulerContainer);

		// buildLayersPanel also creates layerPanel, which setCanvas registers as a layers-updated
		// listener on the canvas.
		add(buildLayersPanel(), "1,5,1,6");
		add(rulerBoundsPanel, "3,3,3,6");
		// The whole panel stays disabled until a canvas is set.
		SwingUtils.enableEntireComponent(this, false);
	}

	/**
	 * Builds the top nav and tools.
	 *
	 * @return the j panel
	 */
	protected JPanel buildTopNavAndTools() {
		// Builds two top bars. pnlNoTools holds only the layout arrows and a Show Tools button.
		// The full toolbar returned here adds the text, tint, opacity, effects, border colour and
		// border size controls. showHideTools swaps between the two in cell 3,1.
		final double f = TableLayout.FILL;
		final double p = TableLayout.PREFERRED;

		// Compact-bar columns: 10 margin, 0, back arrow at 2 (25), gap, forward arrow at 4 (25),
		// 30 gap, Show Tools button at 6 (preferred width), fill.
		double[][] nsize = { { 10, 0, 25, 15, 25, 30, p, f }, { f } };
		pnlNoTools = new JPanel(new TableLayout(nsize));

		ImageIcon backIcon = SystemResources
				.getImageIcon(SystemPreferences.isMac ? "button_arrow_left_with_border.gif"
						: "Back16.gif");
		ImageIcon forwardIcon = SystemResources
				.getImageIcon(SystemPreferences.isMac ? "button_arrow_right_with_border.gif"
						: "Forward16.gif");

		jbPreviousLayout = new JButton(backIcon);
		jbPreviousLayout.addActionListener(this);
		// Each control here reports through actionPerformed, which dispatches on these command
		// strings.
		jbPreviousLayout.setActionCommand("previouslayout");
		if (SystemPreferences.isMac) {
			jbPreviousLayout.setBorder(BorderFactory.createEmptyBorder());
		}

		jbNextLayout = new JButton(forwardIcon);
		jbNextLayout.addActionListener(this);
		jbNextLayout.setActionCommand("nextlayout");
		if (SystemPreferences.isMac) {
			jbNextLayout.setBorder(BorderFactory.createEmptyBorder());
		}

		pnlNoTools.add(jbPreviousLayout, "2,0");
		pnlNoTools.add(jbNextLayout, "4,0");

		JButton jbtn = new JButton(" Show Tools ");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("showtools");
		pnlNoTools.add(jbtn, "6,0");

		// Full-bar columns used below: arrows at 2 and 4, text toggle at 6, tint label and button
		// at 8 and 10, opacity label and field at 12 and 14 (40 px), effects at 16, border colour
		// label and button at 18 and 20, border size label at 22 (75 px) and the combo at 24. The
		// f columns between groups share the spare width.
		double[][] size = { { 10, 0, 25, 15, 25, f, 30, f, p, 3, 30, f, p, 2,
				40, f, p, f, p, 3, 30, f, 75, 2, p, f }, { f } };

		JPanel pnl = new JPanel(new TableLayout(size));

		pnl.add(jbPreviousLayout, "2,0");
		pnl.add(jbNextLayout, "4,0");

		// While selected, this text toggle gives the canvas a text cursor, and editingText reports
		// its state to the rest of the designer.
		editText = new JToggleButton(SystemResources
				.getImageIcon(SystemPreferences.isMac ? "text_with_border.gif"
						: "text_icon.gif"));
		if (SystemPreferences.isMac) {
			editText.setSelectedIcon(SystemResources
					.getImageIcon("text_pressed_with_border.gif"));
			editText.setBorder(BorderFactory.createEmptyBorder());
			editText.setOpaque(false);
			editText.setFocusPainted(false);
			editText.setBorderPainted(false);
		}

		editText.addActionListener(this);
		editText.setActionCommand("text");

		editText.setPreferredSize(new Dimension(20, 20));
		editText.setSize(20, 20);
		pnl.add(editText, "6,0");

		pnl.add(new JLabel("Tint:"), "8,0,r,c");
		// The button's background doubles as the stored current tint: getTint returns it, setTint
		// opens the chooser on it, and setTintFromColorChooser compares the new choice against it.
		jbLayerColor = new JButton();

		jbLayerColor.setActionCommand("selecttint");
		jbLayerColor.addActionListener(this);
		jbLayerColor.setContentAreaFilled(false);
		jbLayerColor.setOpaque(true);
		jbLayerColor.setBorder(new LineBorder(Color.black));
		jbLayerColor.setBackground(Color.darkGray);
		jbLayerColor.setPreferredSize(new Dimension(20, 20));
		jbLayerColor.setSize(20, 20);
		pnl.add(jbLayerColor, "10,0");

		pnl.add(new JLabel("<html>Opacity:", JLabel.RIGHT), "12,0");
		// A press or Enter on this field opens the slider popup in showOpacityDialog. mousePressed
		// refuses to open it while a frame layer is selected.
		opacityTextField = new JTextField("100");
		opacityTextField.addActionListener(this);
		opacityTextField.setActionCommand("showopacity");
		opacityTextField.addMouseListener(this);
		pnl.add(opacityTextField, "14,0");

		// The slider works in whole percent, 0 to 100. stateChanged divides by 100, so 75 becomes
		// an opacity of 0.75 on every selected layer.
		opacitySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		opacitySlider.setPaintTicks(true);
		opacitySlider.setMajorTickSpacing(10);
		opacitySlider.setMinorTickSpacing(1);
		opacitySlider.addChangeListener(this);

		double size3[][] = { { p }, { f } };
		JPanel effectsPnl = new JPanel(new TableLayout(size3));
		// Toggles the small effects popup, which offers the shadow and mask dialogs.
		jbtn = new JButton(SystemResources.getImageIcon("button_effects.gif"));
		jbtn.addActionListener(this);
		jbtn.setActionCommand("showeffects");
		if (SystemPreferences.isMac) {
			jbtn.setBorder(new EtchedBorder());
			jbtn.setBorderPainted(false);
			jbtn.setPressedIcon(SystemResources
					.getImageIcon("button_pressed_effects.gif"));
		} else {
			jbtn.setBorder(null);
		}

		jbtn.setOpaque(false);
		effectsPnl.add(jbtn, "0,0");
		pnl.add(effectsPnl, "16,0");

		pnl.add(new JLabel("Border Color:"), "18,0,r,c");
		jbBorderColor = new JButton();
		jbBorderColor.setContentAreaFilled(false);
		jbBorderColor.setOpaque(true);
		jbBorderColor.setActionCommand("selectbordertint");
		jbBorderColor.addActionListener(this);
		jbBorderColor.setBorder(new LineBorder(Color.black));
		jbBorderColor.setBackground(Color.darkGray);
		jbBorderColor.setPreferredSize(new Dimension(20, 20));
		jbBorderColor.setSize(20, 20);
		pnl.add(jbBorderColor, "20,0");

		pnl.add(new JLabel("<html>Border Size:", JLabel.RIGHT), "22,0");
		// Border widths 0 to 15 as strings. itemStateChanged parses the chosen string as a float.
		// setToolsToLayerValues selects by the rounded layer size, and on this non-editable combo
		// a size outside 0 to 15 matches no item, so the selection is left unchanged.
		String bs[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
				"11", "12", "13", "14", "15" };
		comboBorderSize = new JComboBox(bs);
		comboBorderSize.addItemListener(this);
		// The component name, not the action command, is the key itemStateChanged dispatches on.
		comboBorderSize.setName("combobordersize");
		pnl.add(comboBorderSize, "24,0");

		return pnl;
	}

	/**
	 * Builds the tools panel.
	 *
	 * @return the j panel
	 */
	protected JPanel buildToolsPanel() {
		// Three equal tool columns of 33% between 3 px gaps, under a title row.
		double[][] size = { { 3, 0.33, 3, 0.33, 3, 0.33, 3 },
				{ 5, 20, 5, TableLayout.FILL, 6 } };
		JPanel pnl = new JPanel(new TableLayout(size));
		pnl.setBorder(new EtchedBorder());
		pnl.add(new JLabel("<html><b>Tools", JLabel.CENTER), "1,1,5,1");

		// Toggles bLockLayers through lockLayers. The toggle's own selected state is separate from
		// bLockLayers, and setAddingLayer clicks it to release the lock when entering add-layer
		// mode.
		jtLockLayers = new JToggleButton(SystemResources
				.getImageIcon("unlocked.gif"));
		jtLockLayers.setToolTipText("Move and Swap Images");
		jtLockLayers.setActionCommand("lock");
		jtLockLayers.addActionListener(this);
		pnl.add(jtLockLayers, "1,3");
		bLockLayers = false;

		JToggleButton tbtn = new JToggleButton(SystemResources
				.getImageIcon("move_cursor.gif"));
		tbtn.setActionCommand("movelayer");
		tbtn.setToolTipText("Move and Resize Layers");
		tbtn.addActionListener(this);
		tbtn.setSelected(true);

		// actionPerformed copies this toggle's selection into nudgeLayers, which nudgeLayers()
		// exposes.
		tbtn = new JToggleButton(SystemResources
				.getImageIcon("nudge_tool.gif"));
		tbtn.setToolTipText("Nudge Layers");
		tbtn.setActionCommand("movenudge");
		tbtn.addActionListener(this);
		pnl.add(tbtn, "3,3");
		
		// While this toggle is up, the *CheckBox methods leave the ruler, guides and snap to grid
		// off whatever the stored preferences say.
		jtGridOptions = new JToggleButton(SystemResources.getImageIcon("grid_tool.gif"));
		
		jtGridOptions.setToolTipText("Enable Grid Options");
		jtGridOptions.setActionCommand("movegridoptions");
		jtGridOptions.setSelected(false);
		jtGridOptions.addActionListener(this);
		pnl.add(jtGridOptions, "5,3");

		return pnl;
	}


	/**
	 * Builds the layers panel.
	 *
	 * @return the j panel
	 */
	protected JPanel buildLayersPanel() {
		// Rows: title at 1, coordinate grid at 3, tilt row at 6, add and remove buttons at 8 (20
		// px) and the scrolling layer list at 10, which takes the spare height.
		final double p = TableLayout.PREFERRED;
		double[][] size = { { 3, 0.5, 0.5, 3 },
				{ p, p, 3, p, 5, p, p, 15, 20, 5, TableLayout.FILL, 3 } };
		JPanel pnl = new JPanel(new TableLayout(size));
		pnl.add(new JLabel("<html><b>Layers", JLabel.CENTER), "1,1,2,1");
		pnl.setBorder(new EtchedBorder());

		// Coordinate grid: labels in columns 1 and 4, fields in columns 2 and 5, with X and W on
		// row 2 and Y and H on row 4.
		double[][] size4 = { { p, 12, 0.5, 2, 13, 0.5, 1 },
				{ 0, 2, 18, 2, 18 } };
		JPanel pnl3 = new JPanel(new TableLayout(size4));
		final Font f = new Font("Ariel", Font.PLAIN, 10);

		JButton jbtnIn = new JButton(
				"<html><font size=2>In Inches");
		// Sends swapunitofmeasure, which flips bDisplayInches between inches and pixels and
		// refreshes the fields for the current selection.
		jbtnIn.addActionListener(this);
		jbtnIn.setActionCommand("swapunitofmeasure");
		pnl3.add(jbtnIn, "1,0,6,0");

		pnl3.add(new JLabel(
				"<html><font size=2>Inches", JLabel.CENTER), "1,0,5,0");

		pnl3.add(new JLabel("<html><font size=2>X:", JLabel.RIGHT),
				"1,2");
		// Three keys identify each coordinate field. The document property "name" tells updateText
		// which value changed while typing. The component name lets the focus handlers recognise
		// it. The action command sends Enter to updateLayerSizes.
		jtLayerX = new JTextField("0");
		jtLayerX.setFont(f);
		jtLayerX.getDocument().addDocumentListener(this);
		jtLayerX.getDocument().putProperty("name", "x");
		jtLayerX.addFocusListener(this);
		jtLayerX.addActionListener(this);
		jtLayerX.setActionCommand("sizex");
		jtLayerX.setName("sizex");
		pnl3.add(jtLayerX, "2,2");

		pnl3.add(new JLabel("<html><font size=2>Y:", JLabel.RIGHT),
				"1,4");
		jtLayerY = new JTextField("0");
		jtLayerY.setFont(f);
		jtLayerY.getDocument().addDocumentListener(this);
		jtLayerY.getDocument().putProperty("name", "y");
		jtLayerY.addFocusListener(this);
		jtLayerY.addActionListener(this);
		jtLayerY.setActionCommand("sizey");
		jtLayerY.setName("sizey");
		pnl3.add(jtLayerY, "2,4");

		pnl3.add(new JLabel("<html><font size=2>W:", JLabel.RIGHT),
				"4,2");
		jtLayerWidth = new JTextField("2");
		jtLayerWidth.setFont(f);
		jtLayerWidth.getDocument().addDocumentListener(this);
		jtLayerWidth.getDocument().putProperty("name", "w");
		jtLayerWidth.addFocusListener(this);
		jtLayerWidth.addActionListener(this);
		jtLayerWidth.setActionCommand("sizew");
		jtLayerWidth.setName("sizew");
		pnl3.add(jtLayerWidth, "5,2");

		pnl3.add(new JLabel("<html><font size=2>H:", JLabel.RIGHT),
				"4,4");
		jtLayerHeight = new JTextField("2");
		jtLayerHeight.setFont(f);
		jtLayerHeight.getDocument().addDocumentListener(this);
		jtLayerHeight.getDocument().putProperty("name", "h");
		jtLayerHeight.addFocusListener(this);
		jtLayerHeight.addActionListener(this);
		jtLayerHeight.setActionCommand("sizeh");
		jtLayerHeight.setName("sizeh");
		pnl3.add(jtLayerHeight, "5,4");
		pnl.add(pnl3, "1,3,2,3");

		// tilt row
		double[][] size2 = { { 25, 3, TableLayout.FILL, 3, 25 }, { 0.5, 0.5 } };
		JPanel pnl2 = new JPanel(new TableLayout(size2));
		pnl2.add(new JLabel(
				"<html><html><font size=2>Tilt", JLabel.CENTER), "0,0,4,0");
		// Left tilt button. Its action rotates the selected layers by -1 through rotateLayers. Its
		// mouse listener sets the canvas rotating flag while the button is held, and mouseReleased
		// clears the flag and marks the canvas modified.
		AutoButton ab = new AutoButton(SystemResources
				.getImageIcon("RotateCropSetLeft.gif"), 50L);
		ab.addActionListener(this);
		ab.setActionCommand("rotateimageleft");
		ab.setName("rotateimageleft");
		ab.addMouseListener(this);
		pnl2.add(ab, "0,1");

		// The rotation field has no action listener. Typing a whole number applies it at once
		// through updateText, and text that is not a whole number is ignored without a message.
		jtLayerRotation.setText("0");
		jtLayerRotation.getDocument().addDocumentListener(this);
		jtLayerRotation.getDocument().putProperty("name", "rotation");
		jtLayerRotation.setFont(f);
		jtLayerRotation.setHorizontalAlignment(JLabel.CENTER);
		jtLayerRotation.addFocusListener(this);
		jtLayerRotation.setName("rotation");
		pnl2.add(jtLayerRotation, "2,1");

		ab = new AutoButton(SystemResources
				.getImageIcon("RotateCropSetRight.gif"), 50L);
		ab.addActionListener(this);
		ab.setActionCommand("rotateimageright");
		ab.setName("rotateimageright");
		ab.addMouseListener(this);
		pnl2.add(ab, "4,1");

		pnl.add(pnl2, "1,6,2,6");

		double[][] size3 = { { 0.5, 40, 10, 40, 0.5 }, { TableLayout.FILL } };
		pnl2 = new JPanel(new TableLayout(size3));

		// While selected, clicks on the canvas add a layer. setAddingLayer keeps the crosshair
		// cursor in step, and a shift-click duplicates the selected layer instead.
		jtAddLayer = new JToggleButton(SystemResources
				.getImageIcon("button_add.gif"));
		jtAddLayer.setBorder(new EtchedBorder());
		jtAddLayer.setBorderPainted(false);
		jtAddLayer.setRolloverEnabled(false);
		jtAddLayer.setOpaque(false);
		jtAddLayer.setFocusPainted(false);
		jtAddLayer.setSelectedIcon(SystemResources
				.getImageIcon("button_add_pressed.gif"));
		jtAddLayer.addActionListener(this);
		jtAddLayer.setActionCommand("addlayer");
		pnl2.add(jtAddLayer, "1,0");

		JButton jbtn = new JButton(SystemResources
				.getImageIcon("button_delete.gif"));
		jbtn.setBorder(new EtchedBorder());
		jbtn.setBorderPainted(false);
		jbtn.setRolloverEnabled(false);
		jbtn.setOpaque(false);
		jbtn.addActionListener(this);
		jbtn.setActionCommand("removelayer");
		pnl2.add(jbtn, "3,0");

		pnl.add(pnl2, "1,8,2,8");

		// Shows the canvas's layers. setCanvas registers it on each newly loaded canvas.
		layerPanel = new LayerPanel(this);
		
		pnl.add(new JScrollPane(layerPanel), "1,10,2,10");
		return pnl;
	}

	/**
	 * Checks if is designer active.
	 *
	 * @return true, if is designer active
	 */
	public boolean isDesignerActive() {
		// True while the designer frame or the shadow dialog is the active window. The mask dialog
		// is not counted.
		if (JavaFuncs.isActive(fullScreenDesigner1.getFrame())
				|| (shadowDialog != null && JavaFuncs.isActive(shadowDialog))) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the mask dialog.
	 *
	 * @return the mask dialog
	 */
	public JDialog getMaskDialog() {
		return maskDialog;
	}

	/**
	 * Gets the shadow dialog.
	 *
	 * @return the shadow dialog
	 */
	public JDialog getShadowDialog() {
		return shadowDialog;
	}


	/**
	 * Adds the key listeners.
	 */
	protected void addKeyListeners() {
		// One action serves both the plain and the shifted arrow key. The shift bit in the event
		// modifiers selects the fast nudge.
		AbstractAction left = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				nudgeLayersLeft((ae.getModifiers() & KeyEvent.SHIFT_MASK) != 0);
			}
		};

		AbstractAction right = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				nudgeLayersRight((ae.getModifiers() & KeyEvent.SHIFT_MASK) != 0);
			}
		};

		AbstractAction up = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				nudgeLayersUp((ae.getModifiers() & KeyEvent.SHIFT_MASK) != 0);
			}
		};

		AbstractAction down = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				nudgeLayersDown((ae.getModifiers() & KeyEvent.SHIFT_MASK) != 0);
			}
		};

		AbstractAction selectAll = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				selectAllLayers();
			}
		};

		AbstractAction setTextSize = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				setTextSize();
			}
		};

		final int SHIFT_DOWN_MASK = 64; // same value as InputEvent.SHIFT_DOWN_MASK
		final int CONTROL_MASK = InputEvent.CTRL_MASK;
		final String ACTION_KEY = "TEMPLATE";
		final String RIGHT_KEY = ACTION_KEY + "_RIGHT";
		final String LEFT_KEY = ACTION_KEY + "_LEFT";
		final String UP_KEY = ACTION_KEY + "_UP";
		final String DOWN_KEY = ACTION_KEY + "_DOWN";
		final String SELECT_ALL_KEY = ACTION_KEY + "_A";
		final String SELECT_TXT_SIZE_KEY = ACTION_KEY + "_T";
		// The bindings go into the maps GlobalHotkeyManager holds for the designer frame, not into
		// this panel's own InputMap.
		InputMap iMap = GlobalHotkeyManager.getInstance().getInputMap(
				fullScreenDesigner1.getFrame());
		// Ctrl+A selects all layers, the arrows nudge with or without shift, and Ctrl+T asks for a
		// text size. The two arrow variants share one action key each.
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, CONTROL_MASK),
				SELECT_ALL_KEY);
		iMap
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), RIGHT_KEY);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), LEFT_KEY);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), UP_KEY);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), DOWN_KEY);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, SHIFT_DOWN_MASK),
				RIGHT_KEY);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, SHIFT_DOWN_MASK),
				LEFT_KEY);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, SHIFT_DOWN_MASK),
				UP_KEY);
		iMap
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, SHIFT_DOWN_MASK),
						DOWN_KEY);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK),
				SELECT_TXT_SIZE_KEY);

		ActionMap aMap = GlobalHotkeyManager.getInstance().getActionMap(
				fullScreenDesigner1.getFrame());
		aMap.put(RIGHT_KEY, right);
		aMap.put(LEFT_KEY, left);
		aMap.put(UP_KEY, up);
		aMap.put(DOWN_KEY, down);
		aMap.put(SELECT_ALL_KEY, selectAll);
		aMap.put(SELECT_TXT_SIZE_KEY, setTextSize);

		// Zoom keys are bound last and stay active until a size or rotation field takes focus.
		addZoomKeyListeners();
	}

	/**
	 * Adds the zoom key listeners.
	 */
	protected void addZoomKeyListeners() {
		// isZoomListener makes this idempotent, so the focus handlers can call it on every focus
		// change without stacking bindings.
		if (!isZoomListener) {
			AbstractAction zoomIn = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					zoomIn();
				}
			};

			AbstractAction zoomOut = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					zoomOut();
				}
			};

			final int SHIFT_DOWN_MASK = 64; // same value as InputEvent.SHIFT_DOWN_MASK
			final String ACTION_KEY = "TEMPLATE";
			final String ZOOM_IN_KEY = ACTION_KEY + "_ZOOM_IN";
			final String ZOOM_OUT_KEY = ACTION_KEY + "_ZOOM_OUT";
			InputMap iMap = GlobalHotkeyManager.getInstance().getInputMap(
					fullScreenDesigner1.getFrame());
			// Eight strokes in all: = and - plain, with shift and with ctrl, plus keypad + and -.
			// Shift with = covers the + sign on keyboards where + shares that key.
			iMap
					.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0),
							ZOOM_IN_KEY);
			iMap
					.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0),
							ZOOM_OUT_KEY);
			iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS,
					SHIFT_DOWN_MASK), ZOOM_IN_KEY);
			iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, SHIFT_DOWN_MASK),
					ZOOM_OUT_KEY);
			iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.CTRL_MASK),
					ZOOM_IN_KEY);
			iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_MASK),
					ZOOM_OUT_KEY);
			iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0),
					ZOOM_IN_KEY);
			iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0),
					ZOOM_OUT_KEY);

			ActionMap aMap = GlobalHotkeyManager.getInstance().getActionMap(
					fullScreenDesigner1.getFrame());
			aMap.put(ZOOM_IN_KEY, zoomIn);
			aMap.put(ZOOM_OUT_KEY, zoomOut);
			isZoomListener = true;
		}
	}

	/**
	 * Removes the zoom key listeners.
	 */
	protected void removeZoomKeyListeners() {
		// KeyStroke values compare by key code and modifiers, so removal must name exactly the
		// strokes that addZoomKeyListeners put in. The focus handlers remove them while a text
		// field has focus, so typing - or = edits the field instead of zooming.
		if (isZoomListener) {
			final int SHIFT_DOWN_MASK = 64; // same value as InputEvent.SHIFT_DOWN_MASK
			final String ACTION_KEY = "TEMPLATE";
			final String ZOOM_IN_KEY = ACTION_KEY + "_ZOOM_IN";
			final String ZOOM_OUT_KEY = ACTION_KEY + "_ZOOM_OUT";

			InputMap iMap = GlobalHotkeyManager.getInstance().getInputMap(
					fullScreenDesigner1.getFrame());
			iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0));
			iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0));
			iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS,
					SHIFT_DOWN_MASK));
			iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,
					SHIFT_DOWN_MASK));
			iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.CTRL_MASK));
			iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_MASK));
			iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0));
			iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0));

			ActionMap aMap = GlobalHotkeyManager.getInstance().getActionMap(
					fullScreenDesigner1.getFrame());
			aMap.remove(ZOOM_IN_KEY);
			aMap.remove(ZOOM_OUT_KEY);
			isZoomListener = false;
		}
	}

	/**
	 * Copy selected layers.
	 */
	public void copySelectedLayers() {
		// The clipboard is replaced on every call, so a copy with no canvas or no selection
		// empties it. Layers are cloned now, so later edits to the originals do not change what
		// gets pasted.
		copyLayers = new ArrayList();
		if (digitalCanvas1 == null) {
			return;
		}

		Iterator itr = digitalCanvas1.getSelectedLayers().iterator();
		while (itr.hasNext()) {
			copyLayers.add(((Layer) itr.next()).cloneLayer());
		}
	}

	/**
	 * Select all layers.
	 */
	public void selectAllLayers() {
		if (digitalCanvas1 == null) {
			return;
		}

		digitalCanvas1.selectAllLayers();
		digitalCanvas1.repaint();
	}

	/**
	 * Sets the text size.
	 */
	public void setTextSize() {
		// Keeps asking until the input parses as a float, and Cancel (null) leaves without
		// changes. Because -1 marks "no value yet", entering -1 makes the prompt appear again.
		if (digitalCanvas1 == null) {
			return;
		}

		float textSize = -1;
		while (textSize == -1) {
			String s = JOptionPane.showInputDialog(digitalCanvas1,
					"Please enter the text size:");
			if (s == null) {
				return;
			}

			try {
				textSize = Float.parseFloat(s);
			} catch (Exception e) {
				// The warning is only queued, so the prompt comes back at once while the message
				// waits its turn.
				SwingUtils.showMessageLater(digitalCanvas1,
						"Please enter numbers only!", "Numbers Only",
						JOptionPane.WARNING_MESSAGE);
			}
		}

		Layer l = null;
		Iterator itr = digitalCanvas1.getSelectedLayers().iterator();
		while (itr.hasNext()) {
			l = (Layer) itr.next();
			// Only text layers are resized. Other selected layers are left unchanged.
			if (l instanceof TextLayer) {
				((TextLayer) l).getTextImage().setFontSize(textSize);
				((TextLayer) l).getTextImage().updateString();
				((TextLayer) l).getTextImage().updateLayerSize();
				((TextLayer) l).getTextImage().setFontSize(textSize);
			}
		}

		// saveCanvas writes the XML and records the new size as an undo state.
		digitalCanvas1.setCanvasModified(true);
		digitalCanvas1.repaint();
		saveCanvas();
	}

	/**
	 * Paste selected layers.
	 */
	public void pasteSelectedLayers() {
		if (digitalCanvas1 == null) {
			return;
		}

		Layer l;
		Iterator itr = copyLayers.iterator();
		while (itr.hasNext()) {
			// Cloning again at paste time lets repeated pastes each add fresh, independent layers.
			// Clones that come back null are skipped.
			l = ((Layer) itr.next()).cloneLayer();
			if (l != null) {
				digitalCanvas1.addLayer(l);
			}
		}

		digitalCanvas1.repaint();
		// The paste becomes one undo state.
		saveCanvas();
	}

	/**
	 * Update layer sizes.
	 *
	 * @param cmd the cmd
	 */
	private void updateLayerSizes(String cmd) {
		// All four fields are parsed even though only the one named by cmd is applied. An empty
		// field or a lone "." counts as 0. A parse failure in any field shows a message and leaves
		// every layer untouched.
		boolean inches = bDisplayInches;

		ArrayList layers = digitalCanvas1.getSelectedLayers();
		if (layers.size() == 0) {
			return;
		}

		double w = -1, h = -1, x = -1, y = -1;
		try {
			String str = null;

			str = jtLayerWidth.getText().trim();
			if (str.equals("") || str.equals(".")) {
				str = "0.0";
			}
			w = Double.parseDouble(str);

			str = jtLayerHeight.getText().trim();
			if (str.equals("") || str.equals(".")) {
				str = "0.0";
			}
			h = Double.parseDouble(str);

			str = jtLayerX.getText().trim();
			if (str.equals("") || str.equals(".")) {
				str = "0.0";
			}
			x = Double.parseDouble(str);

			str = jtLayerY.getText().trim();
			if (str.equals("") || str.equals(".")) {
				str = "0.0";
			}
			y = Double.parseDouble(str);
		} catch (Exception e) {
			String msg = "Please use numbers only for the layer X, Y, width, and height.";

			if (!inches) {
				msg = "Please use whole numbers for the layer X, Y, width, and height.";
			}

			SwingUtils.showMessageLater(this, msg, "Use whole numbers",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}

		//convert everything to pixels
		Dimension dim = digitalCanvas1.getSize();
		// perct is displayed pixels per canvas inch. For example, a 10-inch canvas shown 800 px
		// wide gives 80, so X = 1.5 in becomes 120 px.
		if (inches) {
			double perct = dim.getWidth() / digitalCanvas1.getCanvasWidth();
			x *= perct;
			y *= perct;
			w *= perct;
			h *= perct;
		}

		//make sure everything is inbounds
		double dbW = w;
		double dbH = h;
		double dbX = x;
		double dbY = y;
		// Clamps the box into the canvas. Negative positions become 0, sizes are capped at the
		// canvas size, and the position is pulled back so the box fits. For example, on an 800 px
		// wide canvas, w = 300 and x = 600 gives x = 500.
		dbX = dbX < 0 ? 0 : dbX;
		dbY = dbY < 0 ? 0 : dbY;
		dbW = dbW > dim.width ? dim.width : dbW;
		dbH = dbH > dim.height ? dim.height : dbH;
		dbX = dbW + dbX > dim.width ? dim.width - dbW : dbX;
		dbY = dbH + dbY > dim.height ? dim.height - dbH : dbY;

		//convert everything to units without zoom
		dbX /= zoom;
		dbY /= zoom;
		dbW /= zoom;
		dbH /= zoom;

		Rectangle2D r = new Rectangle2D.Double(dbX, dbY, dbW, dbH);
		Iterator itr = layers.iterator();
		Layer l;
		while (itr.hasNext()) {
			l = (Layer) itr.next();

			Rectangle2D curPos = l.getLayerPosition();
			// Only the coordinate named by cmd changes, and the other three come from each layer's
			// current position, so several selected layers move together on one axis while keeping
			// their own sizes. cmd is either the Enter command ("sizex") or the typed field's
			// document name ("x").
			if ("sizex".equals(cmd) || "x".equals(cmd)) {
				r = new Rectangle2D.Double(dbX, curPos.getY(), curPos
						.getWidth(), curPos.getHeight());
			} else if ("sizey".equals(cmd) || "y".equals(cmd)) {
				r = new Rectangle2D.Double(curPos.getX(), dbY, 
						curPos.getWidth(), curPos.getHeight());
			} else if ("sizew".equals(cmd) || "w".equals(cmd)) {
				r = new Rectangle2D.Double(curPos.getX(), curPos.getY(), dbW,
						curPos.getHeight());
			} else if ("sizeh".equals(cmd) || "h".equals(cmd)) {
				r = new Rectangle2D.Double(curPos.getX(), curPos.getY(), curPos
						.getWidth(), dbH);
			}

			l.setLayerLocation(r);

			// Rotated layers are re-constrained after the move.
			if (l.getLayerRotation() != 0) {
				l.constrainRotatedLayer();
			}
		}

		repaint();
		// Typed coordinate edits mark the canvas modified but do not call saveCanvas, so they
		// become an undo state only at a later save.
		digitalCanvas1.setCanvasModified(true);
	}

	/**
	 * Records which chooser was opened last (border colour or tint). The chooser's "OK" command
	 * carries no such information, so actionPerformed reads this flag to decide which colour to
	 * apply.
	 */
	private boolean settingBorderColor = false;

	/**
	 * Update layer color.
	 *
	 * @param color the color
	 */
	private void updateLayerColor(Color color) {
		// A fully transparent colour is shown as the transparency icon scaled to the button's
		// current size. Any other colour is drawn as a plain background fill.
		if (color.getAlpha() == 0) {
			ImageIcon transIcon = SystemResources
					.getImageIcon("Transparent.gif");
			transIcon.setImage(transIcon.getImage().getScaledInstance(
					jbLayerColor.getWidth(), jbLayerColor.getHeight(),
					Image.SCALE_SMOOTH));
			jbLayerColor.setContentAreaFilled(true);
			jbLayerColor.setIcon(transIcon);
			jbLayerColor.setBackground(Color.white);
		} else {
			jbLayerColor.setIcon(null);
			jbLayerColor.setOpaque(true);
			jbLayerColor.setContentAreaFilled(false);
			jbLayerColor.setBackground(color);
			jbLayerColor.setOpaque(true);
			jbLayerColor.setContentAreaFilled(false);
		}
	}

	/**
	 * Sets the tint.
	 */
	private void setTint() {
		settingBorderColor = false;
		// This designer is passed in as the listener, so the chooser's OK arrives in
		// actionPerformed as "OK" and is routed by settingBorderColor.
		colorChooser = new LPColorChooser(jbLayerColor, "Choose Layer Color",
				true, this, this, jbLayerColor.getBackground(),
				JOptionPane.getFrameForComponent(this), true, true, true);
	}

	/**
	 * Sets the tint from color chooser.
	 */
	private void setTintFromColorChooser() {
		// Nothing happens when the chooser returns null or the same colour the button already
		// shows.
		Color c = colorChooser.getColor();
		if (c == null) {
			return;
		}

		if (c.equals(jbLayerColor.getBackground())) {
			return;
		}

		int oldAlpha = jbLayerColor.getBackground().getAlpha();
		int newAlpha = c.getAlpha();
		// Shadows are rebuilt only when the tint crosses between fully transparent and visible.
		// For example, alpha 0 to 255 rebuilds them, while 128 to 255 does not.
		boolean updateShadows = (oldAlpha == 0 && newAlpha != 0)
				|| (oldAlpha != 0 && newAlpha == 0);
		updateLayerColor(c);

		ArrayList layers = digitalCanvas1.getSelectedLayers();
		Layer l;
		Iterator itr = layers.iterator();
		while (itr.hasNext()) {
			l = (Layer) itr.next();
			l.setLayerColor(c);

			if (updateShadows) {
				ImageShadow iShadow = l.getShadow();
				if (iShadow != null) {
					iShadow.updateDropShadow();
				}
			}
		}

		// Unlike the border colour, a tint change marks the canvas modified without calling
		// saveCanvas, so it adds no undo state by itself.
		digitalCanvas1.repaint();
		digitalCanvas1.setCanvasModified(true);
	}

	/**
	 * Sets the border tint.
	 */
	private void setBorderTint() {
		settingBorderColor = true;
		colorChooser = new LPColorChooser(jbBorderColor, "Choose Border Color",
				true, this, this, jbBorderColor.getBackground(), JOptionPane
						.getFrameForComponent(this), true, false, true);
	}

	/**
	 * Sets the border tint from color chooser.
	 */
	private void setBorderTintFromColorChooser() {
		Color c = colorChooser.getColor();
		if (c == null) {
			return;
		}

		if (c.equals(jbBorderColor.getBackground())) {
			return;
		}

		// The button background is the stored border colour that the equality check above compares
		// against.
		jbBorderColor.setBackground(c);

		ArrayList layers = digitalCanvas1.getSelectedLayers();
		Layer l;
		Iterator itr = layers.iterator();
		while (itr.hasNext()) {
			l = (Layer) itr.next();
			l.setBorderColor(c);
		}

		digitalCanvas1.repaint();
		digitalCanvas1.setCanvasModified(true);
		// A border colour change becomes an undo state immediately.
		saveCanvas();
	}

	/**
	 * Gets the tint.
	 *
	 * @return the tint
	 */
	public Color getTint() {
		return jbLayerColor.getBackground();
	}

	/**
	 * Reset template groups.
	 */
	public void resetTemplateGroups() {
		// Drops the current list and reloads from disk on the caller's thread. openTemplateGroups
		// only appends, so this reset is what prevents duplicates.
		templateGroups = new ArrayList();
		openTemplateGroups();
	}

	/**
	 * Open template groups.
	 */
	protected void openTemplateGroups() {
		// Builds the all-templates group for the current lab, then adds one TemplateGroup per
		// entry of the Groups folder. A missing or unreadable folder (listFiles returns null)
		// leaves only the all-templates group.
		allTemplatesGroup = new AllTemplatesGroup(imageMain1.getLab()
				.getLabID());
		File file = new File(SystemPreferences.getDigitalTemplateDir(),
				TEMPLATE_GROUP_DIRECTORY);
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}

		ArrayList removeGroups = allTemplatesGroup.getRemoveGroups();
		// Sorting by path gives the group combo a stable alphabetical order.
		Arrays.sort(files);
		for (int ct = 0; ct < files.length; ct++) {
			// Groups the all-templates group lists for removal are skipped. A group that fails to
			// load is logged and skipped, so the rest still load.
			if (!removeGroups.contains(files[ct].getName())) {
				try {
					templateGroups.add(new TemplateGroup(files[ct],
							allTemplatesGroup));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Gets the all templates group.
	 *
	 * @return the all templates group
	 */
	public AllTemplatesGroup getAllTemplatesGroup() {
		return allTemplatesGroup;
	}

	/**
	 * Gets the template groups.
	 *
	 * @return the template groups
	 */
	public ArrayList getTemplateGroups() {
		return templateGroups;
	}

	/**
	 * Lock layers.
	 */
	public void lockLayers() {
		// Flips the lock and its icon. setLayersLocked below sets the lock to a given state
		// instead.
		if (bLockLayers) {
			jtLockLayers.setIcon(SystemResources.getImageIcon("unlocked.gif"));
			bLockLayers = false;
		} else {
			jtLockLayers.setIcon(SystemResources.getImageIcon("lock.gif"));
			bLockLayers = true;
		}
	}

	/**
	 * Sets the layers locked.
	 *
	 * @param locked the new layers locked
	 */
	public void setLayersLocked(boolean locked) {
		if (!locked) {
			jtLockLayers.setIcon(SystemResources.getImageIcon("unlocked.gif"));
			bLockLayers = false;
		} else {
			jtLockLayers.setIcon(SystemResources.getImageIcon("lock.gif"));
			bLockLayers = true;
		}
	}

	/**
	 * Checks if is layers locked.
	 *
	 * @return true, if is layers locked
	 */
	public boolean isLayersLocked() {
		return bLockLayers;
	}

	/**
	 * Gets the parent window.
	 *
	 * @return the parent window
	 */
	public Window getParentWindow() {
		Window result = null;
		if (fullScreenDesigner1 != null) {
			result = fullScreenDesigner1.getFrame();
		}

		return result;
	}
	
	/**
	 * Gets the full screen designer.
	 *
	 * @return the full screen designer
	 */
	public FullScreenDesigner getFullScreenDesigner() {
		return fullScreenDesigner1;
	}

	/**
	 * Nudge layers.
	 *
	 * @return true, if successful
	 */
	public boolean nudgeLayers() {
		return nudgeLayers;
	}
	
	/**
	 * Gets the image main.
	 *
	 * @return the image main
	 */
	public ImageMain getImageMain() {
		return imageMain1;
	}

	/**
	 * Gets the lab.
	 *
	 * @return the lab
	 */
	public LabPrintLab getLab() {
		return getImageMain().getLab();
	}

	/**
	 * Show opacity dialog.
	 */
	private void showOpacityDialog() {
		// At most one popup is open at a time, and a non-null opacitySliderWindow means it is
		// showing. The shared slider is moved into the new dialog, which sits 20 px below the
		// opacity field.
		if (opacitySliderWindow != null) {
			return;
		}

		opacitySliderWindow = new JDialog(fullScreenDesigner1.getFrame());
		opacitySliderWindow.setSize(100, 40);
		opacitySliderWindow.getContentPane().setLayout(new GridLayout());
		opacitySliderWindow.getContentPane().add(opacitySlider);
		JavaFuncs.setJDialogUndecorated(opacitySliderWindow, true);
		Point pt = opacityTextField.getLocationOnScreen();
		pt.setLocation(pt.x, pt.y + 20); //toolbar height
		opacitySliderWindow.setLocation(pt);

		// Remembers the opening value so closing can tell whether the opacity changed.
		final int startingVal = opacitySlider.getValue();

		opacitySliderWindow.addWindowListener(new WindowAdapter() {
			// Any loss of activation closes the popup and clears the reference, so the next click
			// builds a fresh one. The slider has already applied its value live through
			// stateChanged.
			public void windowDeactivated(WindowEvent we) {
				we.getWindow().dispose();
				opacitySliderWindow = null;
				// mark the canvas modified only when the opacity was changed
				if (startingVal != opacitySlider.getValue() && digitalCanvas1 != null) {
					digitalCanvas1.setCanvasModified(true);
					saveCanvas(); // the change becomes an undo state, so Redo after Undo restores it
				}
			}
		});
		opacitySliderWindow.setVisible(true);
	}

	/** The d format. */
	public DecimalFormat dFormat = new DecimalFormat("0.00");

	/**
	 * Sets the tools to layer values.
	 *
	 * @param layer the new tools to layer values
	 */
	public void setToolsToLayerValues(Layer layer) {
		// opacity
		settingSliderVal = true;
		// Layer opacity runs from 0 to 1 and is shown in whole percent. For example, 0.456 shows
		// as 46.
		int opacity = Math.round(layer.getOpacity() * 100);
		// settingSliderVal is up here, so stateChanged does not copy this one layer's opacity onto
		// every selected layer.
		opacitySlider.setValue(opacity);

		// borderSize
		handleItemStateEvents = false;
		// With handleItemStateEvents down, itemStateChanged does not reapply this size to all
		// selected layers or save.
		comboBorderSize.setSelectedItem(String.valueOf(Math.round(layer.getBorderSize())));
		handleItemStateEvents = true;
		jbBorderColor.setBackground(layer.getBorderColor());

		// opacity text field
		opacityTextField.setText(String.valueOf(opacity));

		settingSliderVal = false;

		// layer location
		Rectangle2D r = layer.getLayerPosition();
		// For a rotated layer, the shown X and Y come from its axis-aligned bounds, while width
		// and height stay the unrotated size.
		if (layer.getLayerRotation() != 0) { //get rotated position!
			Rectangle2D r1 = layer.getBounds();
			r.setRect(r1.getX(), r1.getY(), r.getWidth(), r.getHeight());
		}

		// settingText stops updateText from feeding these values straight back through
		// updateLayerSizes.
		settingText = true;
		// dFormat is shared state. Setting the maximum to 0 below also lowers the minimum fraction
		// digits to 0, so after the first tilt is shown, inches print without trailing zeros (1.5
		// rather than 1.50), and tilt is always rounded (12.7 shows as 13).
		dFormat.setMaximumFractionDigits(2);
		if (bDisplayInches) {
			double perct = digitalCanvas1.getSize().getWidth()
					/ digitalCanvas1.getCanvasWidth();
			// At zoom 1, for example, a 240 px width with perct 80 shows as 3.
			jtLayerWidth.setText("" + dFormat.format(r.getWidth() / perct / zoom));
			jtLayerHeight.setText("" + dFormat.format(r.getHeight() / perct / zoom));
			jtLayerX.setText("" + dFormat.format(r.getX() / perct / zoom));
			jtLayerY.setText("" + dFormat.format(r.getY() / perct / zoom));
		} else {
			// Pixel mode shows whole numbers rounded after dividing by the zoom.
			jtLayerWidth.setText("" + Math.round((float) r.getWidth() / zoom));
			jtLayerHeight.setText("" + Math.round((float) r.getHeight() / zoom));
			jtLayerX.setText("" + Math.round((float) r.getX() / zoom));
			jtLayerY.setText("" + Math.round((float) r.getY() / zoom));
		}

		dFormat.setMaximumFractionDigits(0);
		// While the user's own typed rotation is being applied, the field is not rewritten. That
		// keeps their text intact and avoids re-firing the document listener.
		if (!bSettingLayerRotation) {
			jtLayerRotation.setText(dFormat.format(layer.getLayerRotation()));
		}

		settingText = false;

		updateLayerColor(layer.getColor());

		// Open effect dialogs follow the layer whose values are shown.
		if (shadowDialog != null) {
			shadowDialog.updateSettings(layer);
		}

		if (maskDialog != null) {
			maskDialog.updateSettings(layer);
		}
	}

	/**
	 * Sets the tools to default values.
	 */
	public void setToolsToDefaultValues() {
		// opacity
		settingSliderVal = true;
		// Resets to the no-layer defaults: 100% opacity, border size 0, black border and tint, and
		// zero for position, size and tilt. The same suppression flags keep these changes off the
		// layers.
		opacitySlider.setValue(100);

		// opacity text field
		opacityTextField.setText("100");

		settingSliderVal = false;

		// border
		handleItemStateEvents = false;
		comboBorderSize.setSelectedItem("0");
		handleItemStateEvents = true;
		jbBorderColor.setBackground(Color.black);

		updateLayerColor(Color.black);

		// layer location
		settingText = true;
		jtLayerWidth.setText("0");
		jtLayerHeight.setText("0");
		jtLayerX.setText("0");
		jtLayerY.setText("0");
		jtLayerRotation.setText("0");
		settingText = false;

		if (shadowDialog != null) {
			shadowDialog.updateSettings(null);
		}

		if (maskDialog != null) {
			maskDialog.updateSettings(null);
		}
	}

	/**
	 * Show hide tools.
	 */
	public void showHideTools() {
		// The show-tools choice is flipped and written to system preferences at once, so it
		// persists across sessions.
		boolean showing = SystemPreferences.getShowTemplateDesignerTools();
		SystemPreferences.setShowTemplateDesignerTools(!showing);
		SystemPreferences.saveSystemPreferences();

		if (!showing) {
			remove(pnlNoTools);
			myLayout.setColumn(1, 100);
			add(pnlTools, "3,1");

			// Showing the tools unlocks layers and hiding them locks layers, matching the start-up
			// rule in buildDisplay.
			setLayersLocked(false);

			if (!pnlNoTools.isEnabled()) {
				SwingUtils.enableEntireComponent(pnlNoTools, true);
				SwingUtils.enableEntireComponent(pnlTools, false);
			}
		} else {
			remove(pnlTools);
			myLayout.setColumn(1, 0);
			add(pnlNoTools, "3,1");
			setLayersLocked(true);

			if (!pnlTools.isEnabled()) {
				SwingUtils.enableEntireComponent(pnlNoTools, false);
				SwingUtils.enableEntireComponent(pnlTools, true);
			}
		}

		// Calling layoutContainer directly applies the new tools-column width now.
		// revalidateCanvasSize then refits the canvas to the changed room.
		validate();
		myLayout.layoutContainer(this);
		repaint();

		revalidateCanvasSize();
	}

	/**
	 * Updated selected layer position.
	 */
	public void updatedSelectedLayerPosition() {
		// Precondition: at least one layer is selected, or get(0) throws. actionPerformed checks
		// the selection size before calling. Only the position fields are refreshed, using the
		// same unit and rotation rules as setToolsToLayerValues.
		Layer l = (Layer) digitalCanvas1.getSelectedLayers().get(0);
		Rectangle2D r = l.getLayerPosition();
		if (l.getLayerRotation() != 0) {
			Rectangle2D r1 = l.getBounds();
			r.setRect(r1.getX(), r1.getY(), r.getWidth(), r.getHeight());
		}

		settingText = true;
		double perct = digitalCanvas1.getSize().getWidth()
				/ digitalCanvas1.getCanvasWidth();
		dFormat.setMaximumFractionDigits(2);
		if (bDisplayInches) {
			jtLayerWidth.setText(""
					+ dFormat.format(r.getWidth() / perct / zoom));
			jtLayerHeight.setText(""
					+ dFormat.format(r.getHeight() / perct / zoom));
			jtLayerX.setText("" + dFormat.format(r.getX() / perct / zoom));
			jtLayerY.setText("" + dFormat.format(r.getY() / perct / zoom));
		} else {
			jtLayerWidth.setText("" + Math.round((float) r.getWidth() / zoom));
			jtLayerHeight
					.setText("" + Math.round((float) r.getHeight() / zoom));
			jtLayerX.setText("" + Math.round((float) r.getX() / zoom));
			jtLayerY.setText("" + Math.round((float) r.getY() / zoom));
		}

		settingText = false;
	}

	/**
	 * Gets the project template dir.
	 *
	 * @return the project template dir
	 */
	public File getProjectTemplateDir() {
		// The folder is created on each call if missing. An open project is required.
		File file = new File(imageMain1.getProject().getProjectDir(),
				TEMPLATE_DIR_NAME);
		file.mkdirs();
		return file;
	}

	/**
	 * Editing text.
	 *
	 * @return true, if successful
	 */
	public boolean editingText() {
		return editText.isSelected();
	}
	
	/**
	 * Sets the edits the text.
	 *
	 * @param b the new edits the text
	 */
	public void setEditText(boolean b) {
		editText.setSelected(b);
	}
	
	/**
	 * Adding layer.
	 *
	 * @return true, if successful
	 */
	public boolean addingLayer() {
		return jtAddLayer.isSelected();
	}
	
	/**
	 * Sets the adding layer.
	 *
	 * @param b the new adding layer
	 */
	public void setAddingLayer(boolean b) {
		// Entering add mode needs a canvas, because the canvas cursor is changed too. Leaving it
		// resets the canvas cursor only when it is still the crosshair, so a text cursor set by
		// the text tool survives.
		jtAddLayer.setSelected(b);

		if (!b) {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			if (digitalCanvas1 != null
					&& digitalCanvas1.getCursor().getType() == Cursor.CROSSHAIR_CURSOR) {
				digitalCanvas1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			jtAddLayer.setSelected(false);
		} else {
			// doClick fires the "lock" action, so lockLayers flips bLockLayers along with the
			// toggle.
			if (jtLockLayers.isSelected()) {
				jtLockLayers.doClick();
			}

			setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
			digitalCanvas1.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		}
	}

	/**
	 * Save as template.
	 */
	public void saveAsTemplate() {
		// A template is only saved from an open canvas that was not supplied by the lab.
		if (digitalCanvas1 == null) {
			String msg = "<html>Please open a composite or template that you <p>"
					+ "would like to save as a new template.";
			SwingUtils.showMessageLater(this, msg, "Open Something First",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		if (digitalCanvas1.isLabsTemplate()) {
			String msg = "<html>This composite is based on a template provided from <p>"
					+ "your lab, and it cannot be saved as a new template.";
			SwingUtils.showMessageLater(digitalCanvas1, msg, "Lab's Template",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		int filesToUpdate = getNumHighResFilesToUpdate();

		// Unsaved edits or modified shadows must be saved first. Choosing "Cancel" (index 0)
		// aborts, and any other answer, including closing the dialog, saves without a second
		// prompt.
		if (digitalCanvas1.isCanvasModified() || filesToUpdate != 0) {
			String msg = "<html>You must save the changes to your current image composite before <p>"
					+ "you can save it as it as a template. Do you want to save your <p>"
					+ "image composite now?";
			String[] options = { "Cancel", "Save Now" };
			int n = JOptionPane.showOptionDialog(digitalCanvas1, msg,
					"Save Composite First", JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
			if (n == 0) {
				return;
			}

			saveCurrentCanvas(false);
		}

		String name = "";
		boolean saveInGroup = true;
		// The first pass has an empty name, so it only shows the prompt. A non-empty name saves
		// once and returns, null (Cancel) ends the loop, and an empty name prompts again. The name
		// is not trimmed.
		do {
			if (!"".equals(name)) {
				TemplateGroup saveGroup = null;
				if (saveInGroup) {
					// With the box ticked, the template also joins whichever group is selected in
					// the thumbnail panel.
					saveGroup = fullScreenDesigner1.getTemplateThumbs()
							.getSelectedGroup();
				}
				try {
					saveAsTemplate(digitalCanvas1, name, saveGroup, true);
				} catch (Exception e) {
					String msg = "<html>There was an error saving the template :<p><p>"
							+ e.toString();
					SwingUtils.showMessageLater(this, msg,
							"Error Saving Template",
							JOptionPane.ERROR_MESSAGE);
				}
				return;
			}

			double[][] size = { { TableLayout.PREFERRED },
					{ TableLayout.PREFERRED, 10, TableLayout.PREFERRED } };
			JPanel panel = new JPanel(new TableLayout(size));
			panel.add(new JLabel("Please enter a name for the template"), "0,0");
			JCheckBox jCheck = new JCheckBox("Add template to current group");
			jCheck.setSelected(saveInGroup);
			panel.add(jCheck, "0,2");

			// The panel with the checkbox is passed as the prompt message, and the box is read
			// after the dialog closes.
			name = JOptionPane.showInputDialog(fullScreenDesigner1.getFrame(),
					panel, "Enter Name", JOptionPane.QUESTION_MESSAGE);
			saveInGroup = jCheck.isSelected();
		} while (name != null);
	}

	/**
	 * Save as template.
	 *
	 * @param canvas the canvas
	 * @param templateName the template name
	 * @param saveGroup the save group
	 * @param makeCopy the make copy
	 * @return the file
	 * @throws Exception the exception
	 */
	public File saveAsTemplate(DigitalCanvas canvas, String templateName,
			TemplateGroup saveGroup, boolean makeCopy) throws Exception {
		// Each template gets a new folder named by the current millisecond time. Any failure
		// deletes the whole folder and rethrows, so a half-written template does not remain.
		File templateDir = new File(SystemPreferences.getDigitalTemplateDir(),
				String.valueOf(System.currentTimeMillis()));
		try {
			templateDir.mkdirs();
			DigitalCanvas outputCanvas = canvas;
			if (makeCopy) {
				// With makeCopy, a rendering-instance copy is written instead, and its attribute
				// files are copied into the new folder.
				outputCanvas = copyCanvas(canvas, templateDir);
			}

			Document canvasXML = outputCanvas.toXML(false, false);
			File templateXMLFile = new File(templateDir, TEMPLATE_XML_FILE_NAME);
			OutputStream fout = new FileOutputStream(templateXMLFile);
			try {
				XmlQuickFix.saveDocument(canvasXML, fout);
				fout.flush();
			} finally {
				fout.close();
			}

			File descriptionFile = new File(templateDir,
					TEMPLATE_DESCRIPTION_FILE_NAME);
			// The source canvas takes the template name as its description before the description
			// file is written.
			canvas.setDescription(templateName);
			canvas.writeDescriptionFile(descriptionFile);

			// The thumbnail is rendered from the XML just written, loaded at thumbnail size,
			// rather than from the live canvas.
			DigitalCanvas dc = new DigitalCanvas(this, imageMain1.getProject(),
					templateXMLFile, SystemPreferences.getThumbSize(), true);
			dc.setGeneratingTemplateThumb(true);
			BufferedImage bi = dc.generateLowResImage();
			ImageUtils.saveJPEG(bi, dc.getThumbImageFile(), 0.95f);
			bi.flush();
			bi = null;

			TemplateDesigner td = null;
			// Picks the designer whose template lists are on screen, so the new template shows up
			// even when this method runs on a rendering instance.
			if( ImageMain.IS_STAND_ALONE_CIS ) {
			    td = digitalCanvas1.getTemplateDesigner();
			} else {
			    td = ImageMain.mainImageMain.getTemplateDesigner()
						.getTemplateDesigner();
			}
			td.allTemplatesGroup.add(templateDir);
			// Adding to the all-templates group is done once above, so it is not repeated here
			// when that group is the one selected.
			if (saveGroup != null && saveGroup != td.allTemplatesGroup) {
				saveGroup.addAll(new Object[] { new DigitalTemplateThumb(
						templateDir) });
			}

			td.fullScreenDesigner1.getTemplateThumbs().resetTemplates();
		} catch (Exception e) {
			FileUtils.deleteDir(templateDir);
			e.printStackTrace();
			throw e;
		}

		return templateDir;
	}

	/**
	 * Copy canvas.
	 *
	 * @param canvas the canvas
	 * @param outputDir the output dir
	 * @return the digital canvas
	 * @throws Exception the exception
	 */
	private DigitalCanvas copyCanvas(DigitalCanvas canvas, File outputDir)
			throws Exception {
		// Serialises the canvas, takes the first DigitalTemplate element and builds a
		// rendering-instance canvas from it, then copies the attribute files into outputDir.
		Document doc = canvas.toXML(false, false);
		Element elem = (Element) doc.getElementsByTagName(
				XML_TAG_DIGITAL_TEMPLATE).item(0);

		DigitalCanvas copy = DigitalCanvas
				.getRenderingInstance(elem, this, true);
		CompositeUtils.copyTemplateAttributes(copy, outputDir);

		return copy;
	}

	/**
	 * Save as PSD.
	 */
	public void saveAsPSD() {

		// objLock is this object, the same monitor used by the synchronized methods and by the
		// dialog thread below to read the visibility flag.
		final Object objLock = this;

		try {

			LPFileChooser fc = new LPFileChooser(SystemPreferences
					.getSavePSDDirectory());
			fc.setApproveButtonText("Save In Folder");
			fc.setDialogTitle("Choose a folder to save PSD");
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

			if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}

			File chosenDir = fc.getSelectedFile();

			// A chosen file rather than a folder means its parent folder is used.
			if (!chosenDir.isDirectory()) {
				chosenDir = chosenDir.getParentFile();
			}

			// Every original image must be on disk before export. This may prompt the user, and a
			// refusal aborts the export.
			final boolean imagesAllExist = locateAllHighResFiles(digitalCanvas1);

			if (!imagesAllExist) {
				return;
			}

			SystemPreferences.setSavePSDDirectory(chosenDir);

			String imageName = this.getDigitalCanvas().getImageDataName();
			// The PSD takes the composite's name with the text from the last ".comp" on replaced,
			// so "Team.comp" becomes "Team.PSD".
			String testImageName = imageName.substring(0, imageName
					.lastIndexOf(COMPOSITE_EXTENSION));
			testImageName = testImageName + PHOTOSHOP_EXTENSION;
			File testFile = new File(chosenDir, testImageName);

			if (testFile.exists()) {
				String strMessage = "<html>You are attempting to save one or more composites that already exist in the folder"
						+ "<p>that you have chosen. If you would like to overwrite these PSD files, click Continue."
						+ "<p>If you would like to cancel this operation, click Cancel." + "<p>";

				String strOptions[] = { "Continue", "Cancel" };
				String strTitle = "Overwrite PSD File(s)?";
				int n = JOptionPane.showOptionDialog(ImageMain.mainImageMain,
						strMessage, strTitle, JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE, null, strOptions,
						strOptions[1]);

				// Only "Cancel" (index 1) stops the export. Closing the dialog returns -1 and
				// continues as Continue would.
				if (n == 1) {

					return;
				}
			}

			imageName = imageName.substring(0, imageName
					.lastIndexOf(COMPOSITE_EXTENSION));
			imageName = imageName + PHOTOSHOP_EXTENSION;
			File outputFile = new File(chosenDir, imageName);

			if (getDigitalCanvas() == null) {

				return;
			}

			// Forcing the modified flag makes saveCurrentCanvas regenerate masks and files instead
			// of returning early, so the PSD matches a fresh save.
			getDigitalCanvas().setCanvasModified(true);
			if (!saveCurrentCanvas(false)) {

				return;
			}

			synchronized (objLock) {
				isSaving = true;
				isSavePSDVisible = true;
			}

			// shows the save dialog until the PSD has been written
			Thread t = new Thread() {
				public void run() {
					final MessageDialog dialog = new MessageDialog("Saving PSD", false,
							new JLabel("The composite is being saved to a layered Photoshop file."));
					psdSaveDialog = dialog;
					dialog.showDialog();

					try {
						boolean visible = true;
						while (visible) {
							Thread.sleep(SAVE_DIALOG_PAINT_DELAY);
							synchronized (objLock) {
								visible = isSavePSDVisible;
							}
						}
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}

					// The dialog is disposed on the event thread. psdSaveDialog is cleared only if
					// it still refers to this dialog, so a newer export's dialog is not forgotten.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog.hideDialog();
							dialog.dispose();
							if (psdSaveDialog == dialog) {
								psdSaveDialog = null;
							}
						}
					});
				}
			};

			t.setPriority(Thread.MIN_PRIORITY);
			t.start();

			PSDWriter psd = new PSDWriter(outputFile, this);
			psd.setPriority(Thread.MIN_PRIORITY);
			psd.start();

			try {
				// The caller blocks here until PSDWriter finishes.
				psd.join();
			} catch (InterruptedException ie) {

				String strTitle = "Error Saving as PSD";
				String strMessage = "<html>There was a problem saving this composite as a Photoshop "
						+ "<p>(PSD) file. Please contact Acme Imaging with the following error: "
						+ "<p><p>" + ie.toString();
				SwingUtils.showMessageLater(fullScreenDesigner1.getFrame(),
						strMessage, strTitle, JOptionPane.WARNING_MESSAGE);
				System.gc();
			}
		} catch (IOException e) {
			String msg = "<html>There was an error saving as PSD :<p><p>"
					+ e.toString();
			SwingUtils.showMessageLater(this, msg, "Error Saving as PSD",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} finally {
			synchronized (objLock) {
				isSaving = false;
				isSavePSDVisible = false;
			}
		}

	}

	/**
	 * Supplies the texts for LocateImage's "cancel?" confirmation. Option 0 continues searching,
	 * which is why CANCEL_NONE is 0. getStatus results are compared against these constants.
	 */
	private class LocateImageText implements LocateImage.CancelDialogText {
		public final static int CANCEL_NONE = 0;
		public final static int CANCEL_ALL = 1;

		public String getTitle() {
			return "Cancel Renaming?";
		}

		public String getMessage() {
			return "" + "Are you sure you want to cancel?\n"
					+ "By cancelling, the High-Res Original image\n"
					+ "file will not be located. As a result, the\n"
					+ "process of saving this composite to a PSD\n"
					+ "file will be cancelled.";
		}

		public String[] getOptions() {
			String[] strs = { "Continue locating file", "Cancel" };
			return strs;
		}

		public int getInitialIndex() {
			return CANCEL_NONE;
		}

		public int getContinueIndex() {
			return CANCEL_NONE;
		}
	}

	/**
	 * Locate all high res files.
	 *
	 * @param dc the dc
	 * @return true, if successful
	 */
	protected boolean locateAllHighResFiles(DigitalCanvas dc) {
		// Checks the original file behind each image area of each non-text layer. It tries, in
		// order: the recorded path, the same file name in the folder last used for a search, a
		// copy from the remote host, and finally a prompt to the user. It returns false at the
		// first image that cannot be found.
		int cancel = LocateImageText.CANCEL_NONE;
		boolean isRemote = SystemPreferences.isCurrentHostRemote();

		File lookHere = null;
		Iterator itr = dc.getLayers().iterator();
		Layer l;
		while (itr.hasNext()) {
			l = (Layer) itr.next();
			if (l instanceof TextLayer) {
				continue;
			}
			Iterator itr2 = l.getImageAreas().iterator();
			while (itr2.hasNext()) {
				ImageArea ia = (ImageArea) itr2.next();
				ImageData id = ia.getImageData();
				if (id == null) {
					continue;
				}

				File orig = id.getOriginalFile();
				if (orig != null && orig.exists()) {
					continue;
				}

				// lookHere carries the folder where the last missing file was found. For example,
				// if the originals moved together from A to B, locating the first one in B lets
				// the others be found there without more prompts.
				if (lookHere != null && orig != null) { //use last search dir
					orig = new File(lookHere, orig.getName());
				}

				if (orig != null && orig.exists()) {
					id.setOriginalImage(orig);
					id.saveData();
					continue;
				}

				// On a remote host the file is fetched locally, and a failed fetch aborts the
				// whole check.
				if (isRemote) {
					orig = copyRemoteImage(id);
					if (orig != null) {
						id.setOriginalImage(orig);
					} else {
						return false;
					}
					continue;
				}

				if (cancel == LocateImageText.CANCEL_ALL) { //user already canceled
					continue;
				}

				// The root pane's parent must be a Frame for this cast to succeed.
				LocateImage locateImage = new LocateImage((Frame) this
						.getRootPane().getParent(), orig, id,
						new LocateImageText(), false);

				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							SwingUtilities.invokeAndWait(locateImage);
						} catch (Exception e) {
							e.printStackTrace();
							String msg = "<html>"
									+ ImageMain.PROGRAM_NAME
									+ " could not locate<p>"
									+ "one or more images. Please report the following <p>"
									+ "error to Acme Imaging: <p><p>"
									+ e.toString();
							SwingUtils
									.showMessageLater(
											fullScreenDesigner1.getFrame(),
											msg,
											"Error Exporting to PSD",
											JOptionPane.WARNING_MESSAGE);
						} catch (OutOfMemoryError e) {
							showOutOfMemoryError();
						}
					}

				});
				// On the event thread the dialog runs directly, because invokeAndWait from that
				// thread throws an Error. Elsewhere a helper thread runs it through invokeAndWait,
				// and join makes this method wait for the user's answer.
				if (SwingUtilities.isEventDispatchThread()) {
					locateImage.run();
				} else {
					t.start();
					try {
						t.join();
					} catch (InterruptedException ie) {
						// The interrupt flag is restored before returning, so callers can still
						// see it.
						Thread.currentThread().interrupt();
						return false;
					}
				}

				// Any status other than CANCEL_NONE, or a missing chosen file, ends the check with
				// a message.
				cancel = locateImage.getStatus();

				if (locateImage.getSearchDirectory() != null) {
					lookHere = locateImage.getSearchDirectory();
				}

				File origFile = locateImage.getOriginalFile();
				if (cancel == LocateImageText.CANCEL_NONE && origFile != null
						&& origFile.exists()) {
					id.setOriginalImage(origFile);
					id.saveData();
				} else {
					String msg = "Because the image's High-Res Original file\n"
							+ "could not be found, the save to PSD process\n"
							+ "cannot Continue. If you would still like to\n"
							+ "save this composite as a PSD, you will have to\n"
							+ "locate the missing image.";
					SwingUtils.showMessageLater(this, msg,
							"Can't locate image", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Copy remote image.
	 *
	 * @param iData the i data
	 * @return the file
	 */
	private File copyRemoteImage(ImageData iData) {
		// Remote originals are stored by file name alone under the "Remote Images" folder, so two
		// sources with the same name overwrite each other. On failure a message is queued and null
		// returned.
		File file = new File(SystemPreferences.TORBEREL_HOME_DIRECTORY
				+ File.separator + "Remote Images", iData
				.getOriginalFileName());

		boolean success = FileDispatcher.readRemoteFile(iData
				.getOriginalFile(), file);
		if (!success) {
			String msg = "<html>An error occurred while reading the image from the networked <p>"
					+ "computer. Please make sure "
					+ ImageMain.PROGRAM_NAME
					+ " is running on the <p>"
					+ "networked computer and try again.";
			SwingUtils.showMessageLater(imageMain1, msg,
					"Unable to Read File", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return file;
	}

	/**
	 * Save canvas as.
	 */
	public void saveCanvasAs() {
		String name = "";
		boolean isGoodName = false;
		// The prompt repeats until the name is usable. It must be non-empty after trimming,
		// contain no special characters and contain a word character. Its extension is cut at the
		// last dot, and it must not match any project image name (compared ignoring case and
		// extension). Cancel returns without changes.
		while (!isGoodName) {
			name = JOptionPane.showInputDialog(fullScreenDesigner1.getFrame(),
					"Please enter a name to save the Composite as.",
					"Enter Name", JOptionPane.QUESTION_MESSAGE);
			if (name == null) {
				return;
			}

			name = name.trim();
			if ("".equals(name)) {
				String msg = "Please enter in a name for the new composite.";
				SwingUtils.showMessageLater(fullScreenDesigner1.getFrame(),
						msg, "Enter Name", JOptionPane.WARNING_MESSAGE);
			} else if (FileUtils.containsSpecialCharacter(name)) {
				String msg = "<html>Please do not use any of the following characters:<br><br>\\ &nbsp; / &nbsp; : &nbsp; * &nbsp; ? &nbsp; &quot; &nbsp; &lt; &nbsp; &gt; &nbsp; | &nbsp; ~<br><br> in the image name.";
				SwingUtils.showMessageLater(fullScreenDesigner1.getFrame(),
						msg, "No Special Characters",
						JOptionPane.WARNING_MESSAGE);
			} else if (!name.matches(".*\\w.*")) {
				String msg = "<html>The name you have chosen is illegal. Names <p>"
						+ "must contain more then just punctuation.";
				SwingUtils.showMessageLater(fullScreenDesigner1.getFrame(),
						msg, "Choose Different Name",
						JOptionPane.WARNING_MESSAGE);
			} else {
				if (name.indexOf(".") != -1) {
					// For example, "Class A.v2.jpg" becomes "Class A.v2".
					name = name.substring(0, name.lastIndexOf("."));
				}

				Set imageNames = imageMain1.getProject().getAllImageNames();
				boolean nameInUse = false;
				Iterator iter = imageNames.iterator();
				while (iter.hasNext()) {
					String imageName = imageMain1.getProject().getImageData(
							(String) iter.next()).getName();
					int imageDotIndex = imageName.lastIndexOf('.');
					if (imageDotIndex >= 0) {
						imageName = imageName.substring(0, imageDotIndex);
					}

					if (name.equalsIgnoreCase(imageName)) {
						nameInUse = true;
						break;
					}
				}

				if (nameInUse) {
					String msg = "<html>The name you have chosen is already used by another <p>"
							+ "image in this project. Please choose a different name";
					SwingUtils.showMessageLater(fullScreenDesigner1.getFrame(),
							msg, "Choose Different Name",
							JOptionPane.WARNING_MESSAGE);
				} else {
					isGoodName = true;
				}
			}
		}

		// The image areas are reset as new before the canvas moves to its new folder.
		Iterator itr = digitalCanvas1.getImageAreasList().iterator();
		while (itr.hasNext()) {
			((ImageArea) itr.next()).resetAsNewImageArea();
		}

		File prevDir = null;
		// The source composite keeps its last saved state. If it is a project image, its XML is
		// rolled back to the backup and written again with crop sets reapplied. If it never
		// entered the project, its folder is deleted once the copy is saved.
		if (digitalCanvas1.isCanvasModified()) {
			if (imageMain1.getProject().getAllImageNames().contains(
					digitalCanvas1.getImageDataID())) {
				restoreBackupCanvasXml();
				try {
					DigitalCanvas dc = new DigitalCanvas(this, imageMain1
							.getProject(), digitalCanvas1.getCanvasXmlFile(),
							true);
					Iterator itr1 = dc.getImageAreasList().iterator();
					while (itr1.hasNext()) {
						((ImageArea) itr1.next()).updateImageDataCropSet();
					}
					Document doc = dc.toXML(true, true);
					OutputStream fout = new FileOutputStream(dc
							.getCanvasXmlFile());
					try {
						XmlQuickFix.saveDocument(doc, fout);
						fout.flush();
					} finally {
						fout.close();
					}
					dc.flush();
					dc = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else { //not in project -- delete canvas
				prevDir = digitalCanvas1.getCanvasDir();
			}
		}

		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// The copy gets a new millisecond ID and its own folder under the project template
			// folder.
			String id = String.valueOf(System.currentTimeMillis());
			digitalCanvas1.setCanvasId(id);
			digitalCanvas1.setCanvasDir(new File(getProjectTemplateDir(), id));
			digitalCanvas1.getCanvasDir().mkdirs();
			digitalCanvas1.setCanvasModified(true);
			digitalCanvas1.setDescription(name);
			digitalCanvas1.writeDescriptionFile();
			Document doc = digitalCanvas1.toXML(true, true);
			OutputStream fout = new FileOutputStream(digitalCanvas1
					.getCanvasXmlFile());
			try {
				XmlQuickFix.saveDocument(doc, fout);
				fout.flush();
			} finally {
				fout.close();
			}

			// Attribute files are copied into the new folder, then the image data ID is cleared,
			// so the copy is not tied to the source's project image.
			CompositeUtils.copyTemplateAttributes(digitalCanvas1,
					digitalCanvas1.getCanvasDir(), false);
			digitalCanvas1.setImageDataID( "" );
			saveCanvas();
			// The old folder is removed only after the copy has been written.
			if (prevDir != null) {
				FileUtils.deleteDir(prevDir);
			}
		} catch (Exception e) {
			String msg = "<html>There was an error saving the Composite :<p>"
					+ e.toString();
			SwingUtils.showMessageLater(this, msg, "Error Saving Composite",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}

		setWindowTitle(name);

		itr = digitalCanvas1.getLayers().iterator();
		while (itr.hasNext()) {
			((Layer) itr.next()).resetFileNameAndHighRes();
		}

		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// A full save follows. Resetting undo then stops Undo from stepping back into the source
		// composite's history.
		saveCurrentCanvas(false);
		resetUndo();
	}

	/**
	 * Save canvas.
	 */
	public void saveCanvas() {
		if (digitalCanvas1 == null) {
			return;
		}

		// SaveCanvas extends Thread, but calling run() instead of start() makes the snapshot and
		// file write happen synchronously on the caller's thread.
		Thread saveCanvas = new SaveCanvas(this);
		saveCanvas.run();
	}

	/**
	 * Adds the undo.
	 *
	 * @param doc the doc
	 */
	private void addUndo(Document doc) {

		// A snapshot equal to the newest one is skipped. Any new snapshot clears the redo list,
		// since it starts a new branch of history.
		if (undoXmls.size() > 0
				&& doc.equals(undoXmls.get(undoXmls.size() - 1))) {
			return;
		}

		undoXmls.add(doc);
		firstUndo = true;
		redoXmls.clear();
		updateUndoButtons();

		// At most 10 snapshots are kept. Adding an 11th removes the oldest. undo keeps the bottom
		// entry as the base state, so at most 9 steps can be undone.
		if (undoXmls.size() > 10) {
			undoXmls.remove(0);
		}
	}

	/**
	 * The Class SaveCanvas.
	 */
	private static class SaveCanvas extends Thread {
		
		/** The designer. */
		final TemplateDesigner designer;

		/**
		 * Instantiates a new save canvas.
		 *
		 * @param designer the designer
		 */
		private SaveCanvas(TemplateDesigner designer) {
			this.designer = designer;
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			try {
				// The snapshot is taken before the write and pushed as an undo state, except on
				// rendering instances.
				Document doc = designer.digitalCanvas1.toXML(true, true);
				if (!designer.bRenderingInstance) {
					designer.addUndo(doc);
				}

				// Written beside the template first, so a failed write leaves the old template whole.
				File xml = designer.digitalCanvas1.getCanvasXmlFile();
				// The temporary file sits next to the target, and Files.move with REPLACE_EXISTING
				// swaps it in over the old XML.
				File tmpXml = new File(xml.getPath() + ".tmp");
				OutputStream fout = new FileOutputStream(tmpXml);
				try {
					XmlQuickFix.saveDocument(doc, fout);
					fout.flush();
				} finally {
					fout.close();
				}
				java.nio.file.Files.move(tmpXml.toPath(), xml.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

				String str = designer.digitalCanvas1.getParentTemplateName();
				// For a parent template whose name contains the given text, a one-byte file named
				// "jt" is also written into the canvas folder. Failures there are only logged.
				if (str != null && str.indexOf("Jostens Gallery") != -1) {
					try {
						fout = new FileOutputStream(new File(
								designer.digitalCanvas1.getCanvasDir(), "jt"));
						fout.write(4);
						fout.flush();
						fout.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception excep) {
				excep.printStackTrace();
			} catch (OutOfMemoryError e) {
				designer.showOutOfMemoryError();
			}

		}
	}

	/**
	 * Checks if is rendering instance.
	 *
	 * @return true, if is rendering instance
	 */
	public boolean isRenderingInstance() {
		return bRenderingInstance;
	}

	/**
	 * Update project composite image.
	 *
	 * @throws Exception the exception
	 */
	public void updateProjectCompositeImage() throws Exception {
		// Renders the composite from its saved XML file, not from the in-memory canvas, so it must
		// follow saveCanvas. The result becomes the low-res JPEG and the project's preview images.
		// A composite with no project image yet is imported first, and an existing one has its
		// previews and recorded sizes replaced.
		try {
			if (digitalCanvas1 != null) {
				ImageProject iProj = imageMain1.getProject();
				int max = SystemPreferences.getLowResSize();

				DigitalCanvas dc = new DigitalCanvas(this, imageMain1
						.getProject(), digitalCanvas1.getCanvasXmlFile(), max,
						true);
				BufferedImage bi = dc.generateLowResImage();

				if (bi != null) {
					ImageUtils.saveJPEG(bi, dc.getLowResImageFile(), 0.95f);

					ImageData iData = iProj
							.getImageData(digitalCanvas1.getImageDataID());

					if (iData == null) {
						// setLT is true only when the project had no composites before this import
						// and the app is not standalone. In that case the light table switches to
						// the All group and the editor opens the new composite.
						boolean setLT = iProj.getCompositeImagesGroup()
								.getImageList().size() == 0
								&& !ImageMain.IS_STAND_ALONE_CIS;

						ImageData currData = imageMain1.getImageEditor()
								.getImageData();

						boolean firstComp = false;
						if (iProj.getCompositeImagesGroup().getImageList()
								.size() == 0) {
							firstComp = true;
						}
						importCanvasIntoProject();

						if (setLT) {
							imageMain1.getLightTablePanel().updateGroupList();
							imageMain1.getLightTablePanel().setSelectedGroup(
									iProj.getAllGroup());
							imageMain1.editImage(iProj
									.getImageData(digitalCanvas1
											.getImageDataID()));

							if (firstComp) {
								iProj.notifyListeners();
							}
						} else { // restore the image that was being edited before the import
							// Otherwise the image that was open in the editor before the import is
							// put back.
							imageMain1.getImageEditor().setImageData(currData);
						}

						iProj.getImageData(digitalCanvas1.getImageDataID())
								.updateLowResImages(bi);
					} else {
						iData.updateLowResImages(bi);

						Dimension nDim = new Dimension(bi.getWidth(), bi
								.getHeight());
						// The rendered low-res size is recorded as the composite's high-res size.
						iData.setHighResOriginalSize(nDim);
						iData.setHighResSize(nDim);
					}

					bi.flush();
					bi = null;

					flushCanvas(dc);
					notifyCompositeUpdatedListeners(digitalCanvas1);

					// The modified flag is cleared only after the image and listeners are updated,
					// so a failure earlier leaves the canvas marked unsaved.
					digitalCanvas1.setCanvasModified(false);

					// Resetting the list makes the composites group redraw the updated thumbnail.
					if (imageMain1.getLightTablePanel().getCurrentGroup() == imageMain1
							.getProject().getCompositeImagesGroup()) {
						// notify the group that the composite image has been updated
						imageMain1.getLightTablePanel().setImageList(
								imageMain1.getLightTablePanel().getImageList());
					}

					if (imageMain1.getImageEditor().getImageData() == iData) { //update editor
						imageMain1.getImageEditor().setImageData(iData);
					}
				}
			}
		} catch (OutOfMemoryError e) {
			showOutOfMemoryError();
		}
	}

	/**
	 * Counts layers whose shadow is modified. A non-zero count makes the canvas count as unsaved
	 * even when isCanvasModified is false, and makes saveCurrentCanvas rebuild shadows.
	 */
	private int getNumHighResFilesToUpdate() {
		if (digitalCanvas1 == null) {
			return 0;
		}

		int ct = 0;

		Iterator itr = digitalCanvas1.getLayers().iterator();
		while (itr.hasNext()) {
			Layer l = (Layer) itr.next();
			if (l.getShadow() != null && l.getShadow().isShadowModified()) {
				ct++;
			}
		}

		return ct;
	}

	/**
	 * Import canvas into project.
	 *
	 * @return the image data
	 * @throws Exception the exception
	 * @throws OutOfMemoryError the out of memory error
	 */
	protected ImageData importCanvasIntoProject() throws Exception,
			OutOfMemoryError {
		ImageProject iProj = imageMain1.getProject();
		// The low-res image is imported under the composite's image data name, and the canvas is
		// linked to the new ID.
		ImageData iData = iProj.importImage(digitalCanvas1
				.getLowResImageFile(), digitalCanvas1.getImageDataName(),
				System.currentTimeMillis(), true);
		digitalCanvas1.setImageDataID(iData.getID());
		iData.setIsCompositeImage(true);

		// create the default crop set for the iData
		CropSet cSet = iData.getDefaultCropSet(iProj.getOrder());
		cSet.setCropSetLocation(new Rectangle2D.Double(0, 0, 1, 1));

		// The XML is rewritten at once so the new image ID is stored. This also pushes an undo
		// state.
		new SaveCanvas(this).run();
		iData.saveCropSets();
		iProj.saveProject();

		// The All group's listeners learn about the new image.
		iProj.getAllGroup().notifyListeners();
		return iData;
	}

	/**
	 * Creates the new digital canvas.
	 *
	 * @param width the width
	 * @param height the height
	 * @return the digital canvas
	 */
	public DigitalCanvas createNewDigitalCanvas(String width, String height) {

		changeInSetUpPreferecnes = 1;

		// The current canvas must be saved or discarded first, and Cancel returns null with
		// nothing changed.
		if (!saveCurrentCanvas()) {
			return null;
		}

		if (digitalCanvas1 != null) {
			// Clearing the selection and tools first keeps the old canvas's values from showing on
			// the new one.
			digitalCanvas1.clearSelectedLayers();
			setToolsToDefaultValues();
		}

		DigitalCanvas dc = digitalCanvas1;

		new CreateNewComposite(this, fullScreenDesigner1.getFrame(),
				imageMain1.getProject(), width, height);

		// A new canvas is detected by the reference changing. If CreateNewComposite was cancelled,
		// the old canvas, or none, stays as it was.
		if (dc != digitalCanvas1) {
			flushCanvas(dc);
			// Default guides come from the designer preferences, or from system preferences in
			// standalone mode.
			boolean isDefaultGuide = false;

			if (!ImageMain.IS_STAND_ALONE_CIS) {
				isDefaultGuide = ((Boolean) (tdPrefs.getPreference("DefaultGuides"))).booleanValue();
			} else {
				isDefaultGuide = SystemPreferences.tdGetEnableDefaultGuides();
			}

			if (isDefaultGuide) {
				addDefaultGuideLines();
			}

			// The first save of the new canvas. Saved thumbnails then move to the end, since a new
			// composite has nothing after it.
			saveCanvas();
			fullScreenDesigner1.getSavedThumbs().setToLastIndex();
			jbPreviousLayout.setEnabled(fullScreenDesigner1.getSavedThumbs()
					.getNumComposites() != 0);
			jbNextLayout.setEnabled(false);

			if (ImageMain.IS_STAND_ALONE_CIS) {
				imageMain1.enableStandaloneTDComponents();
			}

			setWindowTitle(digitalCanvas1.getDescription());
		}

		return digitalCanvas1;
	}

	/**
	 * Flush canvas.
	 *
	 * @param dc the dc
	 */
	public void flushCanvas(final DigitalCanvas dc) {
		// The canvas's resources are released on a background thread, so dc must not be used
		// afterwards. null is ignored.
		if (dc == null) {
			return;
		}

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					dc.flush();
				} catch (OutOfMemoryError e) {
					showOutOfMemoryError();
				}
			}
		});

		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}

	/**
	 * Sets the canvas.
	 *
	 * @param dc the new canvas
	 */
	public void setCanvas(DigitalCanvas dc) {
		// Installs the canvas and repoints the ruler and any open effect dialogs at it. For an
		// interactive designer it then sets the title, takes the backup XML, refits the view,
		// enables the tools, re-links the layer list, resets undo and updates the arrow buttons.
		// The previous canvas is flushed afterwards.
		DigitalCanvas old = digitalCanvas1;
		digitalCanvas1 = dc;

		rulerPanel.setCanvas(digitalCanvas1);

		if (maskDialog != null) {
			maskDialog.setCanvas(digitalCanvas1);
		}

		if (shadowDialog != null) {
			shadowDialog.setCanvas(digitalCanvas1);
		}

		if (!bRenderingInstance) {
			add(rulerBoundsPanel, "3,3,3,6");
			setWindowTitle(dc.getDescription());
			// The backup records the file as it was when opened. restoreBackupCanvasXml returns to
			// it on "Don't Save" and in saveCanvasAs.
			backupCanvasXml();
			revalidateCanvasSize();
			setToolsEnabled(true);
		}

		if (!bRenderingInstance) {
			if (digitalCanvas1 != null) {
				imageMain1.enableStandaloneTDComponents();
				digitalCanvas1.addLayersUpdatedListener(layerPanel);
				digitalCanvas1.notifyResetLayers(digitalCanvas1.getLayers());
			} else {
				imageMain1.disableStandaloneTDComponents();

				imageMain1.getFullScreenDesignerTab().getTemplateDesigner()
						.showShadowDialog(false);
				imageMain1.getFullScreenDesignerTab().getTemplateDesigner()
						.showMaskDialog(false);
			}
		}

		if (!bRenderingInstance) {
			// The undo stack restarts with the opened state as its base.
			resetUndo();
		}

		flushCanvas(old);

		if (!bRenderingInstance) {
			updateStepButtons();
			layerPanel.revalidate();
			layerPanel.repaint();
		}
	}

	/**
	 * Sets the tools enabled.
	 *
	 * @param enabled the new tools enabled
	 */
	public void setToolsEnabled(boolean enabled) {
		// The component tree is walked only when the enabled state actually changes. The frame is
		// told in both cases.
		if (enabled && !isEnabled()) {
			SwingUtils.enableEntireComponent(this, enabled);
		} else if (!enabled && isEnabled()) {
			SwingUtils.enableEntireComponent(this, enabled);
		}
		fullScreenDesigner1.setToolsEnabled(enabled);
	}

	/**
	 * Reset undo.
	 */
	protected void resetUndo() {
		// Starts a fresh history seeded with the current XML as its base, which is why undo needs
		// at least two entries. With no canvas, the NullPointerException is caught and logged,
		// leaving the stack empty.
		undoXmls = new ArrayList();
		redoXmls = new ArrayList();
		firstUndo = true;
		firstRedo = true;

		fullScreenDesigner1.enableRedo(false);
		fullScreenDesigner1.enableUndo(false);

		try {
			undoXmls.add(digitalCanvas1.toXML(true, true));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the canvas.
	 *
	 * @param file the new canvas
	 */
	public void setCanvas(File file) {
		try {
			// Asks to save the current canvas first. Cancel leaves everything as it is.
			if (!saveCurrentCanvas()) {
				return;
			}

			fullScreenDesigner1.getFrame().setCursor(
					new Cursor(Cursor.WAIT_CURSOR));

			// A load failure shows a message and keeps the current canvas.
			DigitalCanvas dc = null;
			try {
				dc = createDigitalCanvas(file);
			} catch (Exception e) {
				e.printStackTrace();
				String msg = "There was an error loading your template:\n\n "
						+ e.toString();
				SwingUtils.showMessageLater(this, msg, "Error",
						JOptionPane.ERROR_MESSAGE);
				fullScreenDesigner1.getFrame().setCursor(
						new Cursor(Cursor.DEFAULT_CURSOR));
				dc = null;
			}

			if (dc == null) { // creation of DigitalCanvas failed
				fullScreenDesigner1.getFrame().setCursor(
						new Cursor(Cursor.DEFAULT_CURSOR));
				return;
			}

			if (file == null) { // canvas closed
				imageMain1.disableStandaloneTDComponents();

				imageMain1.getFullScreenDesignerTab().getTemplateDesigner()
						.showShadowDialog(false);
				imageMain1.getFullScreenDesignerTab().getTemplateDesigner()
						.showMaskDialog(false);
			} else {
				imageMain1.enableStandaloneTDComponents();
			}

			DigitalCanvas old = dc;
			add(rulerBoundsPanel, "3,3,3,6");
			setCanvas(dc);
			// setCanvas has just installed dc, so this test holds and the tools are reset to their
			// defaults.
			if (digitalCanvas1 == old) {
				setToolsToDefaultValues();
			}

			fullScreenDesigner1.getFrame().setCursor(
					new Cursor(Cursor.DEFAULT_CURSOR));
		} catch (OutOfMemoryError e) {
			showOutOfMemoryError();
		}
	}

	/**
	 * Creates the digital canvas.
	 *
	 * @param file the file
	 * @return the digital canvas
	 * @throws Exception the exception
	 */
	protected DigitalCanvas createDigitalCanvas(File file) throws Exception {
		// Protected so subclasses can build a different canvas type.
		return new DigitalCanvas(this, imageMain1.getProject(), file, true);
	}

	/**
	 * Close canvas.
	 */
	public void closeCanvas() {
		// Closes without saving, so callers prompt first. The layer list is cleared even when
		// there is no canvas.
		layerPanel.resetLayers(new ArrayList());
		if (digitalCanvas1 == null) {
			return;
		}

		rulerPanel.closeCanvas();
		rulerPanel.removeAll();
		rulerPanel.invalidate();
		rulerPanel.validate();

		setWindowTitle("");

		invalidate();
		validate();
		repaint();

		if (isEnabled()) {
			SwingUtils.enableEntireComponent(this, false);
		}

		// Flushing in the background and then dropping the reference leaves the designer disabled,
		// with no canvas area showing.
		flushCanvas(digitalCanvas1);
		digitalCanvas1 = null;
		remove(rulerBoundsPanel);
		rulerPanel.setCanvas(null);
		invalidate();
		validate();
		repaint();
	}

	/**
	 * Gets the backup canvas xml file.
	 *
	 * @return the backup canvas xml file
	 */
	private File getBackupCanvasXmlFile() {
		// The backup lives beside the canvas XML, so a canvas must be set.
		return new File(digitalCanvas1.getCanvasDir(), "backup.xml");
	}

	/**
	 * Backup canvas xml.
	 */
	protected void backupCanvasXml() {
		File xml = null;
		xml = digitalCanvas1.getCanvasXmlFile();

		// A canvas that has never been written has nothing to back up.
		if (!xml.exists()) {
			return;
		}

		File f = getBackupCanvasXmlFile();
		// The old backup is deleted first, so a failed copy leaves no backup rather than a stale
		// one.
		FileUtils.deleteFile(f);

		try {
			FileUtils.copyFile(xml, f);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Restore backup canvas xml.
	 *
	 * @return true, if successful
	 */
	protected boolean restoreBackupCanvasXml() {

		File xml = digitalCanvas1.getCanvasXmlFile();
		File f = getBackupCanvasXmlFile();
		if (f != null && f.exists()) {
			// The current XML is copied to "tmp" before the backup overwrites it. If the XML is
			// missing afterwards, or an IOException occurs, the tmp copy is put back. The result
			// is false only when there is no backup or that rollback fails.
			File tmp = new File(xml.getParentFile(), "tmp");

			try {
				FileUtils.copyFile(xml, tmp);
				FileUtils.copyFile(f, xml);

				if (xml.exists()) {
					FileUtils.deleteFile(tmp);
				} else {
					FileUtils.copyFile(tmp, xml);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				if (!tmp.exists()) {
					return false;
				}

				try {
					FileUtils.copyFile(tmp, xml);
				} catch (IOException i) {
					i.printStackTrace();
					return false;
				}
			}

			return true;
		}
		return false;
	}

	/** The first undo. */
	private boolean firstUndo = true;
	
	/** The first redo. */
	private boolean firstRedo = true;

	/**
	 * Undo.
	 *
	 * @return true, if successful
	 */
	public boolean undo() {
		// The newest entry on the undo stack is the current state, so at least two entries are
		// needed. For example, with undo [A,B,C] showing C, this leaves undo [A,B] and redo [C]
		// and shows B.
		int size = undoXmls.size();
		if (size <= 1) {
			return false;
		}

		redoXmls.add(undoXmls.remove(undoXmls.size() - 1));
		fullScreenDesigner1.enableRedo(true);

		Document doc = (Document) undoXmls.get(undoXmls.size() - 1);

		firstUndo = false;
		firstRedo = true;

		try {
			digitalCanvas1.undo(doc);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		revalidateCanvasSize();
		updateToolLayerValues();
		// Marking every shadow modified makes the next save rebuild shadows for the restored
		// layout.
		digitalCanvas1.setCanvasModified(true);
		digitalCanvas1.setAllShadowsModified(true);
		return true;
	}

	/**
	 * With no layers, the tools show defaults. Otherwise they show the first layer in the list
	 * (not necessarily a selected one), and the layer list is refreshed.
	 */
	private void updateToolLayerValues() {
		ArrayList list = digitalCanvas1.getLayers();
		if (list.size() == 0) {
			setToolsToDefaultValues();
		} else {
			updateUndoButtons();
			setToolsToLayerValues((Layer) list.get(0));
			digitalCanvas1.notifyResetLayers(list);
		}
	}

	/**
	 * Update undo buttons.
	 */
	protected void updateUndoButtons() {
		// Redo is enabled while redo states exist. Undo needs at least two entries, because the
		// bottom one is the base state.
		int size = (redoXmls).size();
		if (size <= 0) {
			fullScreenDesigner1.enableRedo(false);
		} else {
			fullScreenDesigner1.enableRedo(true);
		}

		size = (undoXmls).size();
		if (size <= 1) {
			fullScreenDesigner1.enableUndo(false);
		} else {
			fullScreenDesigner1.enableUndo(true);
		}
	}

	/**
	 * Redo.
	 *
	 * @return true, if successful
	 */
	public boolean redo() {
		int size = (redoXmls).size();
		if (size <= 0) {
			return false;
		}

		firstRedo = false;
		firstUndo = true;
		// Continuing the undo example, redo [C] moves C back onto the stack, leaving undo [A,B,C],
		// and shows C.
		Document doc = (Document) redoXmls.get(redoXmls.size() - 1);
		undoXmls.add(redoXmls.remove(redoXmls.size() - 1));
		try {
			digitalCanvas1.undo(doc);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		revalidateCanvasSize();
		updateToolLayerValues();
		digitalCanvas1.setCanvasModified(true);
		digitalCanvas1.setAllShadowsModified(true);
		return true;
	}

	/**
	 * Save current canvas.
	 *
	 * @return true, if successful
	 */
	public boolean saveCurrentCanvas() {
		return saveCurrentCanvas(true);
	}

	/**
	 * Save current canvas.
	 *
	 * @param askToSave the ask to save
	 * @return true, if successful
	 */
	public boolean saveCurrentCanvas(boolean askToSave) {
		// Returns true when there is nothing to save or the save succeeded. It returns false on
		// Cancel or on a failure. isOutOfMemory is cleared here so that an out-of-memory report
		// during this save, which sets it, forces false.
		isOutOfMemory = false;
		if (digitalCanvas1 == null) {
			return true;
		}

		// Requests a collection before the memory-heavy mask generation.
		System.gc();
		int filesToUpdate = getNumHighResFilesToUpdate();
		if (!digitalCanvas1.isCanvasModified() && filesToUpdate == 0) {
			return true;
		}

		// Options: "Cancel" (0) returns false. "Don't Save" (1) discards the edits: a project
		// composite is rolled back to the backup XML and reloaded so its crop sets are reapplied,
		// an unimported composite's folder is deleted, and the canvas closes. "Save Now" or
		// closing the dialog continues to the save.
		if (askToSave) {
			String msg = "<html>Your composite image has been modified. <p>"
					+ "Would you like to save it now?";
			String[] options = { "Cancel", "Don't Save", "Save Now" };
			int n = JOptionPane.showOptionDialog(this, msg, "Save Composite?",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, options, options[2]);
			if (n == 0) {
				return false;
			} else if (n == 1) {
				digitalCanvas1.removeAllImages();

				if (imageMain1.getProject().getAllImageNames().contains(
						digitalCanvas1.getImageDataID())) {
					restoreBackupCanvasXml();
					try {
						DigitalCanvas dc = new DigitalCanvas(this, imageMain1
								.getProject(), digitalCanvas1
								.getCanvasXmlFile(), true);
						Iterator itr = dc.getImageAreasList().iterator();
						while (itr.hasNext()) {
							((ImageArea) itr.next()).updateImageDataCropSet();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					FileUtils.deleteDir(digitalCanvas1.getCanvasDir());
				}
				closeCanvas();
				return true;
			}
		}

		// Alignment verification runs for interactive, non-lab designers when the designer
		// preference is on (outside standalone mode) or the system preference is on.
		if (!bRenderingInstance && !(this instanceof LabTemplateDesigner)) {

			if(!ImageMain.IS_STAND_ALONE_CIS && ((Boolean) tdPrefs
					.getPreference("EnableAlignmentVerification")).booleanValue()) { // user specific Alignment Verification is turned on
				AlignmentVerifier.spawnAlignmentVerifier(digitalCanvas1);
			} else if(SystemPreferences.tdGetAlignmentVerificationTurnedOn()) { // user has system preferences Alignment Verification turned on
				AlignmentVerifier.spawnAlignmentVerifier(digitalCanvas1);
			}

		}

		boolean retVal = true;

		// to refresh the Composite Designer frame
		if (!bRenderingInstance) {
			// Paints synchronously because the save below runs on this thread, so a queued repaint
			// would only happen after it finishes.
			Graphics g = getGraphics();
			paint(g);
			g.dispose();
			g = fullScreenDesigner1.getFrame().getGraphics();
			fullScreenDesigner1.getFrame().paint(g);
			g.dispose();
		}

		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		final Object objLock = this;

		// Both flags are shared with the dialog thread and with showOutOfMemoryError, so they
		// change only under the lock.
		synchronized (objLock) {
			isSaving = true;
			isSaveCompositeVisible = true;
		}

		// create and show Save Dialog
		if (!bRenderingInstance) {
			// Same progress-dialog pattern as saveAsPSD, run at maximum priority so it paints
			// while the save keeps this thread busy.
			Thread t = new Thread() {
				public void run() {
					final MessageDialog dialog = new MessageDialog("Saving Composite", false,
							new JLabel("The composite is being saved."));
					compositeSaveDialog = dialog;
					dialog.showDialog();

					try {
						boolean visible = true;
						while (visible) {
							Thread.sleep(SAVE_DIALOG_PAINT_DELAY);
							synchronized (objLock) {
								visible = isSaveCompositeVisible;
							}
						}
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog.hideDialog();
							dialog.dispose();
							if (compositeSaveDialog == dialog) {
								compositeSaveDialog = null;
							}
						}
					});
				}
			};

			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}

		try {
			// Order: shadows (only when some are modified), image masks, text masks, opacity
			// masks, then the XML. A failed text mask makes the result false but the save
			// continues.
			if (filesToUpdate > 0) {
				generateImageShadowMasks();
			}

			generateImageMasks();
			if (!generateTextLayerMasks()) {
				retVal = false;
			}

			generateLayerOpacityMasks();
			saveCanvas();

			try { // update thumb
				// isSaving is cleared before the thumbnail step, so an out-of-memory error there
				// reports a thumbnail failure, not a lost save.
				synchronized (objLock) {
					isSaving = false;
					updatingThumbnails = true;
				}

				updateProjectCompositeImage();
				// The backup then matches this save, so a later "Don't Save" returns here.
				backupCanvasXml();
			} catch (Exception e) {
				e.printStackTrace();
				String msg = "<html>There was an error trying to update this composite's <p>"
						+ "thumbnail image. Please note that the composite information "
						+ " <p>"
						+ "was saved successfully, so you should not loose any of <p>"
						+ "your modifications. Please try to close "
						+ ImageMain.PROGRAM_NAME
						+ ", <p>"
						+ "re-open this composite image, and then save it again. If <p>"
						+ "this continues to be a problem, please report the following <p>"
						+ "error to Acme Imaging: <p><p>" + e.toString();

				SwingUtils.showMessageLater(this, msg,
						"Error Updating Thumbnail",
						JOptionPane.WARNING_MESSAGE);
				retVal = false;
			}
		} catch (Exception e) {
			System.err.println(e.getClass() + " " + e.getMessage());
			e.printStackTrace();
			retVal = false;
		} catch (OutOfMemoryError e) {
			showOutOfMemoryError();
			retVal = false;
		} finally {
			// Clearing isSaveCompositeVisible lets the dialog thread close the dialog at its next
			// poll.
			synchronized (objLock) {
				isSaving = false;
				updatingThumbnails = false;
				isSaveCompositeVisible = false;
			}

			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

		if (isOutOfMemory) {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Generate image shadow masks.
	 *
	 * @throws Exception the exception
	 */
	private void generateImageShadowMasks() throws Exception {

		int ct = 1;

		Iterator itr = digitalCanvas1.getLayers().iterator();
		Layer l;
		while (itr.hasNext()) {
			l = (Layer) itr.next();

			// Each modified shadow is saved and its flag cleared, so getNumHighResFilesToUpdate
			// drops back to 0.
			if (l.getShadow() != null && l.getShadow().isShadowModified()) {
				l.getShadow().saveShadow();
				l.getShadow().setShadowModified(false);
			}

			ct++;
		}
	}

	/**
	 * Generate text layer masks.
	 *
	 * @return true, if all masks were generated
	 * @throws Exception the exception
	 */
	private boolean generateTextLayerMasks() throws Exception {
		// Every text layer is attempted even after a failure. The result is false if any of them
		// failed.
		boolean result = true;

		Iterator itr = digitalCanvas1.getLayers().iterator();
		Layer l;
		while (itr.hasNext()) {
			l = (Layer) itr.next();
			if (l instanceof TextLayer) {
				if (!((TextLayer) l).generateTextImageMasks()) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Generate layer opacity masks.
	 *
	 * @throws Exception the exception
	 */
	private void generateLayerOpacityMasks() throws Exception {
		Iterator itr = digitalCanvas1.getLayers().iterator();
		Layer l;
		while (itr.hasNext()) {
			l = (Layer) itr.next();
			// Text layers get no opacity mask.
			if (!(l instanceof TextLayer)) {
				l.generateOpacityMask();
			}
		}
	}

	/**
	 * Generate image masks.
	 *
	 * @throws Exception the exception
	 */
	private void generateImageMasks() throws Exception {
		generateImageMasks(digitalCanvas1);
	}

	/**
	 * Generate image masks.
	 *
	 * @param canvas the canvas
	 * @throws Exception the exception
	 */
	public void generateImageMasks(DigitalCanvas canvas) throws Exception {

		// Only the first image area of each non-text layer gets masks. The method is public so
		// that rendering code can run it on a canvas other than the current one.
		Iterator itr = canvas.getLayers().iterator();
		Layer l;
		while (itr.hasNext()) {
			l = (Layer) itr.next();
			if (!(l instanceof TextLayer)) {
				l.getFirstImageArea().generateImageMasks();
			}
		}

	}

	/**
	 * Counts three mask files per non-text layer whose first image area shape needs a mask. For
	 * example, four image layers with two needing masks give 6.
	 */
	public int getNumMaskFiles(DigitalCanvas canvas) throws Exception {
		int toReturn = 0;
		Iterator itr = canvas.getLayers().iterator();
		while (itr.hasNext()) {
			Layer l = (Layer) itr.next();
			if (!(l instanceof TextLayer)
					&& l.getFirstImageArea().imageAreaShape.getNeedsMask()) {
				toReturn += 3;
			}
		}
		return toReturn;
	}

	public void swapCanvas(File file, boolean swapAutomatically) {

		// Unless told to swap, a canvas with no images and no client-only layers is swapped
		// without asking, since nothing would be lost.
		if (!swapAutomatically && digitalCanvas1 != null) {

			swapAutomatically = !digitalCanvas1.hasImages()
					&& !digitalCanvas1.hasClientOnlyLayers();
		}

		fullScreenDesigner1.getFrame().setCursor(
				new Cursor(Cursor.WAIT_CURSOR));

		DigitalCanvas dc = null;
		try {
			// The template is loaded as a full canvas, to read its size and to act as the source
			// for copying files.
			dc = new DigitalCanvas(this, imageMain1.getProject(), file, true);
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "<html>There was an error loading your template:<p><p> "
					+ e.toString();
			SwingUtils.showMessageLater(this, msg, "Error",
					JOptionPane.ERROR_MESSAGE);
			fullScreenDesigner1.getFrame().setCursor(
					new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}

		fullScreenDesigner1.getFrame().setCursor(
				new Cursor(Cursor.DEFAULT_CURSOR));
		if (digitalCanvas1 == null) {
			// Whole sizes drop the decimal part, so 8.0 becomes "8" and 8.5 stays "8.5". These
			// strings size a new canvas when none is open.
			String w = (int) dc.getCanvasWidth() == dc.getCanvasWidth() ? ""
					+ (int) dc.getCanvasWidth() : "" + dc.getCanvasWidth();
			String h = (int) dc.getCanvasHeight() == dc.getCanvasHeight() ? ""
					+ (int) dc.getCanvasHeight() : "" + dc.getCanvasHeight();
			createNewDigitalCanvas(w, h);
			if (digitalCanvas1 == null) {
				return;
			}
		} else if (!swapAutomatically) {
			String msg = "<html>Do you want to swap the current template or <p>create a new Composite Image?";
			String[] options = { "Cancel", "Swap Template", "Create New" };
			int n = JOptionPane.showOptionDialog(this, msg, "New or Swap?",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, options, options[1]);
			// "Cancel" (0) releases the loaded template. "Create New" (2) makes a canvas at the
			// template's size and swaps into it. "Swap Template" (1) or closing the dialog swaps
			// into the current canvas.
			if (n == 0) {
				try {
					dc.flush();
					dc = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			} else if (n == 2) {
				DigitalCanvas tmp = digitalCanvas1;
				String w = (int) dc.getCanvasWidth() == dc.getCanvasWidth() ? ""
						+ (int) dc.getCanvasWidth() : "" + dc.getCanvasWidth();
				String h = (int) dc.getCanvasHeight() == dc.getCanvasHeight() ? ""
						+ (int) dc.getCanvasHeight()
						: "" + dc.getCanvasHeight();
				createNewDigitalCanvas(w, h);
				// If the new composite was not created, the swap is abandoned and the template
				// released.
				if (tmp == digitalCanvas1 || digitalCanvas1 == null) {
					fullScreenDesigner1.getFrame().setCursor(
							new Cursor(Cursor.DEFAULT_CURSOR));
					try {
						dc.flush();
						dc = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
			}
		}
		// A different aspect ratio needs the user's consent before the layout is stretched.
		if (digitalCanvas1 != null && !checkAR(digitalCanvas1, dc)) {
			fullScreenDesigner1.getFrame().setCursor(
					new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}

		fullScreenDesigner1.getFrame().setCursor(
				new Cursor(Cursor.WAIT_CURSOR));
		File imgsDir = CompositeUtils.getProjectTemplateImagesDir(digitalCanvas1);
		File templateDir = digitalCanvas1.getCanvasDir();
		try {

			// Shadow and frame files are copied before the layout is applied, so the new layers
			// can find their low-res images.
			copySwapCanvasLowResImages(file.getParentFile(), imgsDir,
					templateDir, dc);

			digitalCanvas1.setCanvasLayout(XmlUtils.getDocument(file));

			Iterator itr = digitalCanvas1.getLayers().iterator();
			Layer l;
			ImageArea ia;
			while (itr.hasNext()) {
				l = (Layer) itr.next();
				ia = l.getFirstImageArea();

				if (ia != null && ia.getUserMaskFile() != null) {
					// User masks come from the template's "Masks" folder, matched by file name.
					File maskFile = new File(file.getParent()
							+ File.separator + "Masks", ia.getUserMaskFile()
							.getName());
					CompositeUtils.copyUserMaskAttributes(templateDir,
							maskFile, ia, l.getShadow());
				}
			}

			saveCanvas();
			digitalCanvas1.repaint();
			// The high-res copies run in the background, so this method returns before they
			// finish.
			copySwapCanvasHighResImages(file.getParentFile(), imgsDir,
					templateDir, dc);
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "<html>There was an error loading your template:<p><p> "
					+ e.toString();
			SwingUtils.showMessageLater(this, msg, "Error",
					JOptionPane.ERROR_MESSAGE);
			fullScreenDesigner1.getFrame().setCursor(
					new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}

		fullScreenDesigner1.getFrame().setCursor(
				new Cursor(Cursor.DEFAULT_CURSOR));

		revalidateCanvasSize();
	}

	/**
	 * Update step buttons.
	 */
	public void updateStepButtons() {
		// The arrows follow the saved composites before and after the current one.
		jbPreviousLayout.setEnabled(fullScreenDesigner1.getSavedThumbs()
				.hasPreviousComposite());
		jbNextLayout.setEnabled(fullScreenDesigner1.getSavedThumbs()
				.hasNextComposite());
	}

	/**
	 * Go previous layout.
	 */
	public void goPreviousLayout() {

		ImageData iData = imageMain1.getProject().getImageData(
				digitalCanvas1.getImageDataID());
		File xml = null;
		// A composite not yet in the project has no image data. Its "previous" is then the saved
		// thumbnails' current entry rather than the one before it.
		if (iData == null) {
			xml = fullScreenDesigner1.getSavedThumbs().getCurrentComposite();
		} else {
			xml = fullScreenDesigner1.getSavedThumbs().getPreviousComposite();
		}

		if (xml == null) {
			return;
		}
		DigitalCanvas copy = digitalCanvas1;
		setCanvas(xml);

		// When the canvas did not change, the saved-thumbnails position is stepped back with
		// increment.
		if (copy == digitalCanvas1) { // setCanvas didn't cause a new canvas to be opened
			fullScreenDesigner1.getSavedThumbs().increment();
		}
	}

	/**
	 * Go next layout.
	 */
	public void goNextLayout() {
		File xml = fullScreenDesigner1.getSavedThumbs().getNextComposite();
		// Past the last saved composite, Next starts a new canvas with default sizes.
		if (xml == null) {
			createNewDigitalCanvas(null, null);
			return;
		}

		DigitalCanvas copy = digitalCanvas1;
		setCanvas(xml);

		if (copy == digitalCanvas1) { // setCanvas didn't cause a new canvas to be opened
			fullScreenDesigner1.getSavedThumbs().deIncrement();
		}
	}

	/**
	 * Copy swap canvas low res images.
	 *
	 * @param from the from
	 * @param projImgDir the proj img dir
	 * @param templateDir the template dir
	 * @param dc the dc
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected static void copySwapCanvasLowResImages(File from,
			File projImgDir, File templateDir, DigitalCanvas dc)
			throws IOException {

		// Copies shadow and frame files synchronously, with the flags (true, false). The high-res
		// pass below uses (false, true).
		Iterator itr = dc.getLayers().iterator();
		Layer l;
		ImageArea ia;
		while (itr.hasNext()) {
			l = (Layer) itr.next();
			ia = l.getFirstImageArea();
			if (l.getShadow() != null) {
				CompositeUtils.copyImageShadowAttributes(from, templateDir,
						l.getShadow(), true, false);
			}

			if (ia instanceof ImageFrame) {
				CompositeUtils.copyImageFrameAttributes(from, templateDir,
						(ImageFrame) ia, true, false);
			}
		}
	}

	/**
	 * Copy swap canvas high res images.
	 *
	 * @param from the from
	 * @param projImgDir the proj img dir
	 * @param templateDir the template dir
	 * @param dc the dc
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected static void copySwapCanvasHighResImages(final File from,
			final File projImgDir, final File templateDir, final DigitalCanvas dc)
			throws IOException {

		// The high-res pass runs on a minimum-priority thread. It also copies image area files and
		// opacity masks. Errors are shown without a parent window, and out-of-memory is reported
		// through the canvas's own designer.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Iterator itr = dc.getLayers().iterator();
					Layer l;
					ImageArea ia;
					while (itr.hasNext()) {
						l = (Layer) itr.next();
						ia = l.getFirstImageArea();
						if (ia != null) {
							CompositeUtils.copyImageAreaAttributes(from,
									templateDir, ia);
						}

						if (l.getShadow() != null) {
							CompositeUtils.copyImageShadowAttributes(from,
									templateDir, l.getShadow(), false, true);
						}

						if (ia instanceof ImageFrame) {
							CompositeUtils.copyImageFrameAttributes(from,
									templateDir, (ImageFrame) ia, false, true);
						}

						CompositeUtils.copyOpacityMask(from, templateDir, l);
					}
				} catch (Exception ioe) {
					ioe.printStackTrace();
					String msg = "<html>There was an error copying the high-resolutions files <p>"
							+ "necessary to print this template at the lab. Please <p>"
							+ "try to recreate this composite image, and if you <p>"
							+ "continue to have this problem please report the <p>"
							+ "following error to Acme Imaging: <p><p>" + ioe;
					SwingUtils.showMessageLater(null, msg,
							"Error Copying Files", JOptionPane.ERROR_MESSAGE);
				} catch (OutOfMemoryError e) {
					dc.getTemplateDesigner().showOutOfMemoryError();
				}
			}
		});

		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Edits the image.
	 *
	 * @param iData the i data
	 * @param cSet the c set
	 * @param area the area
	 */
	public void editImage(ImageData iData, CropSet cSet, ImageArea area) {
		// instanceof is false for null, so a rendering instance, which has no full-screen
		// designer, ignores the request.
		if (fullScreenDesigner1 instanceof FullScreenDesigner) {
			fullScreenDesigner1.showEditImage( iData, cSet, area );
		}
	}

	/**
	 * Check ar.
	 *
	 * @param dc1 the dc1
	 * @param dc2 the dc2
	 * @return true, if successful
	 */
	private boolean checkAR(DigitalCanvas dc1, DigitalCanvas dc2) {
		// Aspect ratios are compared as exact doubles. For example, 8.5 by 11 and 17 by 22 give
		// the same quotient and pass without a prompt, while 8 by 10 against 10 by 8 asks. "Make
		// Template Fit" (1) returns true, and Cancel or closing the dialog returns false.
		double ar1 = dc1.getCanvasWidth() / dc1.getCanvasHeight();
		double ar2 = dc2.getCanvasWidth() / dc2.getCanvasHeight();

		if (ar1 == ar2) {
			return true;
		}

		String msg = "<html>The layout you have selected has a different aspect ratio <p>"
				+ "than the image composite you are designing. Do you want to <p>"
				+ "make the layout fit the composite, or cancel?";

		String[] options = { "Cancel", "Make Template Fit" };
		int n = JOptionPane.showOptionDialog(this, msg, "Different Aspect Ratios",
				JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
				options, options[1]);

		if (n == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the save manager.
	 *
	 * @return the save manager
	 */
	public static CompositeSaveManager getSaveManager() {
		return compositeSaveManager;
	}

	/**
	 * Gets the canvas container.
	 *
	 * @return the canvas container
	 */
	public RulerPanel getCanvasContainer() {
		return rulerPanel;
	}

	/**
	 * Gets the canvas container bounds.
	 *
	 * @return the canvas container bounds
	 */
	public JPanel getCanvasContainerBounds() {
		return rulerBoundsPanel;
	}

	/**
	 * Gets the digital canvas.
	 *
	 * @return the digital canvas
	 */
	public DigitalCanvas getDigitalCanvas() {
		return digitalCanvas1;
	}

	/**
	 * Gets the preferences.
	 *
	 * @return the preferences
	 */
	public DesignerPreferences getPreferences() {
		return tdPrefs;
	}

	/**
	 * Text field has focus.
	 *
	 * @return true, if successful
	 */
	public boolean textFieldHasFocus() {
		// The nudge methods check this, so arrow keys move the text caret instead of the layers
		// while a tool field is being edited.
		if (jtLayerHeight.hasFocus() || jtLayerWidth.hasFocus()
				|| jtLayerX.hasFocus() || jtLayerY.hasFocus()
				|| jtLayerRotation.hasFocus()
				|| opacityTextField.hasFocus()) {
			return true;
		}
		return false;
	}

	public void removeTextFieldFocus() {
		// Moving focus to the panel fires focusLost on the field, which puts the zoom keys back.
		this.requestFocusInWindow();
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.MouseInputListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent me) {
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.MouseInputListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	// interface MouseInputListener (MouseListener AND mouseMotionListener)
	public void mouseDragged(MouseEvent me) {
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.MouseInputListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent me) {
		// Registered on the panel, the opacity field and the tilt buttons. Each press first takes
		// focus away from the tool fields.
		if (digitalCanvas1 == null) {
			return;
		}

		String cmd = null;
		Object source = me.getSource();
		if (source instanceof Component) {
			cmd = ((Component) source).getName();
		}

		removeTextFieldFocus();
		if (me.getSource().equals(opacityTextField)) {

			// Frame layers have no opacity, so a frame layer in the selection blocks the popup
			// with a warning.
			boolean frameLayerSelected = false;
			ArrayList layers = digitalCanvas1.getSelectedLayers();
			for (int i = 0; i < layers.size(); i++) {
				if (layers.get(i) instanceof FrameLayer) {
					SwingUtils
							.showMessageLater(
									fullScreenDesigner1.getFrame(),
									"<html>The opacity cannot be set for a frame layer. <p>",
									"Error", JOptionPane.WARNING_MESSAGE);
					frameLayerSelected = true;
					break;
				}
			}

			if (!frameLayerSelected) {
				showOpacityDialog();
			}

			return;
		}

		// While a tilt button is held, the canvas is flagged as rotating, and mouseReleased clears
		// the flag.
		if ("rotateimageright".equals(cmd) || "rotateimageleft".equals(cmd)) {
			if (digitalCanvas1 != null) {
				digitalCanvas1.setLayerRotating(true);
			}
		} else {

			if (digitalCanvas1 != null) {
				Point mousePos = me.getPoint();
				Point startPos = rulerBoundsPanel.getLocation();
				Point curPos = rulerPanel.getRulerContainer().getLocation();
				Dimension prefSize = rulerPanel.getPreferredSize();
				// don't create a new layer if the mouse is outside the designer minus ruler panel
				if (!addingLayer()
						|| (mousePos.x - curPos.x - startPos.x >= 0
								&& mousePos.y - curPos.y - startPos.y >= 0
								&& prefSize.getWidth() - mousePos.x - startPos.x >= 0 && prefSize
								.getHeight()
								- mousePos.y - startPos.y >= 0)) {
					// The forwarded event keeps the source, time and modifiers, so the canvas sees
					// a press at a point outside its own area.
					MouseEvent m = new MouseEvent((Component) me.getSource(),
							me.getID(), me.getWhen(), me.getModifiers(), -1000,
							-1000, // discard coordinates!
							1, false);
					digitalCanvas1.mousePressed(m);

				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.MouseInputListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent me) {

		String cmd = null;
		Object source = me.getSource();
		if (source instanceof Component) {
			cmd = ((Component) source).getName();
		}

		// The end of a rotation marks the canvas modified without adding an undo state.
		if (("rotateimageright".equals(cmd) || "rotateimageleft".equals(cmd))) {

			if (digitalCanvas1 != null) {
				digitalCanvas1.setLayerRotating(false);
				digitalCanvas1.setCanvasModified(true);
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.MouseInputListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent me) {
		if (digitalCanvas1 == null) {
			return;
		}

		// A click on the panel outside the canvas cancels add-layer mode.
		if (addingLayer()) {
			setAddingLayer(false);
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.MouseInputListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent me) {
		// Moving the mouse over the panel closes the effects popup.
		closeEffectsMenu();
		isInDesigner = true;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.event.MouseInputListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent me) {
		isInDesigner = false;
	}

	/**
	 * Checks if is mouse in designer.
	 *
	 * @return true, if is mouse in designer
	 */
	public boolean isMouseInDesigner() {
		return isInDesigner;
	}

	/**
	 * Focus gained.
	 *
	 * @param fe the fe
	 */
	// interface FocusListener
	public void focusGained(FocusEvent fe) {
		if (fe.getComponent() == null) {
			return;
		}
		// Only handled while the tools are shown. Size fields lose the zoom keys and get their
		// text selected, so typing replaces the value. The rotation field only loses the zoom
		// keys.
		if (SystemPreferences.getShowTemplateDesignerTools()) {

			String s = fe.getComponent().getName();
			if (s == null) {
				return;
			}

			if (s.equals("sizeh") || s.equals("sizew") || s.equals("sizex")
					|| s.equals("sizey")) {
				removeZoomKeyListeners();
				JTextField jt = (JTextField) fe.getComponent();
				String txt = jt.getText();
				if (txt != null && !"".equals(txt) && jt.isVisible()) {
					jt.selectAll();
				}
			} else if (s.equals("rotation")) {
				removeZoomKeyListeners();
			}
		}
	}

	// interface FocusListener
	public void focusLost(FocusEvent fe) {

		// Restores the zoom keys. After a size edit, the first image area of each selected
		// non-text layer is reset to the new size once editing ends, instead of on every
		// keystroke.
		String s = fe.getComponent().getName();
		if (s == null) {
			return;
		}

		if (s.equals("sizeh") || s.equals("sizew") || s.equals("sizex")
				|| s.equals("sizey")) {
			addZoomKeyListeners();

			// update image areas
			Iterator itr = digitalCanvas1.getSelectedLayers().iterator();
			Object obj;
			while (itr.hasNext()) {
				obj = itr.next();
				if (!(obj instanceof TextLayer)) {
					((Layer) obj).getFirstImageArea().resetImageArea();
				}
			}

			repaint();
		} else if (s.equals("rotation")) {
			addZoomKeyListeners();
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	// interface DocumentListener (detects text input)
	public void insertUpdate(DocumentEvent e) {
		updateText(e);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	public void removeUpdate(DocumentEvent e) {
		updateText(e);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	public void changedUpdate(DocumentEvent e) {
		updateText(e);
	}

	/**
	 * Update text.
	 *
	 * @param e the e
	 */
	private void updateText(DocumentEvent e) {
		// Ignores changes made by code (settingText), unnamed documents and slider syncing.
		// Coordinate fields apply on every keystroke, so partial input such as "1." is read as 1.0
		// and an empty field as 0.
		if (settingText) {
			return;
		}

		String name = (String) e.getDocument().getProperty("name"); //detect which field was changed
		if (name == null || settingSliderVal) {
			return;
		}

		String text = null;
		try {
			// The range 0 to length is always valid here, so this exception is not expected in
			// practice.
			text = e.getDocument().getText(0, e.getDocument().getLength());
		} catch (BadLocationException ble) {
			SwingUtils
					.showMessageLater(
							fullScreenDesigner1.getFrame(),
							"<html>There was a problem saving your preferences. <p>"
									+ "Please notify Acme Imaging of the following error : <p><p>"
									+ ble, "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (name.equals("opacity")) {
			int val = -1;
			try {
				val = Integer.parseInt(text);
			} catch (Exception es) {
				SwingUtils.showMessageLater(fullScreenDesigner1.getFrame(),
						"Please use whole numbers only.", "Bad value",
						JOptionPane.WARNING_MESSAGE);

				return;
			}

			// The slider is moved only while its popup is open.
			if (opacitySliderWindow != null && opacitySlider != null) {
				opacitySlider.setValue(val);
			}
		} else if (name.equals("x") || name.equals("y") || name.equals("w")
				|| name.equals("h")) {
			updateLayerSizes(name);
		} else if (name.equals("rotation")) {
			if (settingText) {
				return;
			}

			// bSettingLayerRotation stops setToolsToLayerValues from rewriting this field while
			// the typed rotation is applied. Input that is not a whole number, such as a lone "-",
			// is ignored.
			bSettingLayerRotation = true;
			try {
				int r = Integer.parseInt(text);
				digitalCanvas1.setLayerRotation(r);
			} catch (NumberFormatException e1) {
			} finally {
				bSettingLayerRotation = false;
			}
		}
	}

	/**
	 * Removes the selected layers.
	 */
	//interface Action
	public void removeSelectedLayers() {
		if (digitalCanvas1 != null) {
			digitalCanvas1.removeAllSelectedLayers();
		}
	}
	
	/**
	 * Nudge layers left.
	 *
	 * @param fast the fast
	 */
	public void nudgeLayersLeft(boolean fast) {
		// Nothing moves without a canvas or while a tool field has focus.
		if (digitalCanvas1 == null || textFieldHasFocus()) {
			return;
		}

		digitalCanvas1.nudgeLayersLeft(fast);
	}
	
	/**
	 * Nudge layers right.
	 *
	 * @param fast the fast
	 */
	public void nudgeLayersRight(boolean fast) {
		if (digitalCanvas1 == null || textFieldHasFocus()) {
			return;
		}

		digitalCanvas1.nudgeLayersRight(fast);
	}
	
	/**
	 * Nudge layers up.
	 *
	 * @param fast the fast
	 */
	public void nudgeLayersUp(boolean fast) {
		if (digitalCanvas1 == null || textFieldHasFocus()) {
			return;
		}

		digitalCanvas1.nudgeLayersUp(fast);
	}
	
	/**
	 * Nudge layers down.
	 *
	 * @param fast the fast
	 */
	public void nudgeLayersDown(boolean fast) {
		if (digitalCanvas1 == null || textFieldHasFocus()) {
			return;
		}

		digitalCanvas1.nudgeLayersDown(fast);
	}

	/**
	 * Enable custom guides check box.
	 *
	 * @param enable the enable
	 */
	public void enableCustomGuidesCheckBox(boolean enable) {

		// The argument is only stored in system preferences. The feature itself turns on only
		// while the grid-options toggle is down and the designer preference allows it.
		SystemPreferences.setShowCustomGuideLines(enable);
		SystemPreferences.saveSystemPreferences();
		enableCustomGuides(jtGridOptions.isSelected() && ((Boolean) (tdPrefs.getPreference("CustomGuides")))
				.booleanValue());
	}
	
	/**
	 * Enable custom guides.
	 *
	 * @param enable the enable
	 */
	public void enableCustomGuides(boolean enable) {
		this.customGuidesEnabled = enable;
	}

	/**
	 * Enable layer guides check box.
	 *
	 * @param enable the enable
	 */
	public void enableLayerGuidesCheckBox(boolean enable) {

		SystemPreferences.setShowLayerGuideLines(enable);
		SystemPreferences.saveSystemPreferences();
		enableLayerGuides(jtGridOptions.isSelected() && ((Boolean) (tdPrefs.getPreference("LayerGuides")))
				.booleanValue());
	}
	
	/**
	 * Enable layer guides.
	 *
	 * @param enable the enable
	 */
	public void enableLayerGuides(boolean enable) {
		this.layerGuidesEnabled = enable;
	}

	/**
	 * Enable snap to grid check box.
	 *
	 * @param enable the enable
	 */
	public void enableSnapToGridCheckBox(boolean enable) {

		SystemPreferences.setEnableSnapToGrid(enable);
		SystemPreferences.saveSystemPreferences();
		enableSnapToGrid(jtGridOptions.isSelected() && ((Boolean) (tdPrefs.getPreference("SnapToGrid")))
				.booleanValue());
	}
	
	/**
	 * Enable snap to grid.
	 *
	 * @param enable the enable
	 */
	public void enableSnapToGrid(boolean enable) {

		// In standalone mode the value is also saved to system preferences.
		if (ImageMain.IS_STAND_ALONE_CIS) {
			snapToGridEnabled = enable;
			SystemPreferences.setEnableSnapToGrid(snapToGridEnabled);
			SystemPreferences.saveSystemPreferences();
		} else {
			snapToGridEnabled = enable;
		}
	}

	/**
	 * Are custom guides enabled.
	 *
	 * @return true, if successful
	 */
	public boolean areCustomGuidesEnabled() {
		return customGuidesEnabled;
	}

	/**
	 * Are layer guides enabled.
	 *
	 * @return true, if successful
	 */
	public boolean areLayerGuidesEnabled() {
		return layerGuidesEnabled;
	}

	/**
	 * Checks if is snap to grid enabled.
	 *
	 * @return true, if is snap to grid enabled
	 */
	public boolean isSnapToGridEnabled() {
		return snapToGridEnabled;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	// interface ActionListener
	public void actionPerformed(ActionEvent ae) {
		// Routes the button, field and chooser commands. A null command is ignored.
		String cmd = ae.getActionCommand();
		if (cmd == null) {
			return;
		}

		if (cmd.equals("addlayer")) {
			// shift-click duplicates the selected layer
			if (ae.getModifiers() == (InputEvent.SHIFT_MASK | InputEvent.BUTTON1_MASK)) {
				if (digitalCanvas1 != null) {
					digitalCanvas1.duplicateSelectedLayer();
				}

				setAddingLayer(false);
			} else {
				setAddingLayer(jtAddLayer.isSelected());
			}
		} else if (cmd.equals("sizex") || cmd.equals("sizey")
				|| cmd.equals("sizew") || cmd.equals("sizeh")) {
			// Enter in a size field applies that one coordinate.
			updateLayerSizes(cmd);
		} else if (cmd.equals("removelayer")) {
			removeSelectedLayers();
		} else if (cmd.equals("lock")) {
			lockLayers();
		} else if (cmd.equals("selecttint")) {
			setTint();
		} else if (cmd.equals("showopacity")) {
			showOpacityDialog();
		} else if (cmd.equals("text")) {
			if (digitalCanvas1 != null) {
				boolean sel = ((JToggleButton) ae.getSource()).isSelected();
				if (sel) {
					digitalCanvas1.setCursor(new Cursor(Cursor.TEXT_CURSOR));
				} else {
					digitalCanvas1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		} else if (cmd.equals("previouslayout")) {
			goPreviousLayout();
		} else if (cmd.equals("nextlayout")) {
			goNextLayout();
		} else if (cmd.equals("selectbordertint")) {
			setBorderTint();
		} else if (cmd.equals("selecttint")) {
			setTint();
		} else if (cmd.equals("rotateimageright")) {
			if (digitalCanvas1 != null) {
				digitalCanvas1.rotateLayers(1);
			}
		} else if (cmd.equals("rotateimageleft")) {
			if (digitalCanvas1 != null) {
				digitalCanvas1.rotateLayers(-1);
			}
		} else if (cmd.equals("movenudge")) {
			// The repaint shows the nudge tool's change at once.
			this.nudgeLayers = ((JToggleButton) ae.getSource()).isSelected();
			digitalCanvas1.repaint();
		} else if(cmd.equals("movegridoptions")) {
			updateGridOptions();
		} else if (cmd.equals("showeffects")) {
			if (jdEffects != null) {
				closeEffectsMenu();
			} else {
				openEffectsMenu((Component) ae.getSource());
			}
		} else if (cmd.endsWith("showtools")) {
			showHideTools();
		} else if (cmd.equals("cancel")) {
			// do nothing
		} else if (cmd.equals("OK")) {
			// The colour chooser's OK goes to whichever colour was opened last.
			if (settingBorderColor) {
				setBorderTintFromColorChooser();
			} else {
				setTintFromColorChooser();
			}

		} else if (cmd.equals("swapunitofmeasure")) {
			// Switching units redisplays the current selection in the new unit.
			bDisplayInches = !bDisplayInches;
			if (digitalCanvas1 != null
					&& digitalCanvas1.getSelectedLayers().size() > 0) {
				updatedSelectedLayerPosition();
			}
		}
	}

	/**
	 * The designer preferences decide which of the ruler and guides the grid toggle controls. The
	 * true values set first are always overwritten by those preferences.
	 */
	public void updateGridOptions() {
		boolean gridOptionsEnabled = jtGridOptions.isSelected();
		boolean changeRuler = true;
		boolean changeLayerGuides = true;
		boolean changeCustomGuides = true;

		changeRuler = ((Boolean) (tdPrefs.getPreference("Ruler"))).booleanValue();
		changeLayerGuides = ((Boolean) (tdPrefs.getPreference("LayerGuides"))).booleanValue();
		changeCustomGuides = ((Boolean) (tdPrefs.getPreference("CustomGuides"))).booleanValue();

		fullScreenDesigner1.gridOptionsPressed(gridOptionsEnabled, changeRuler, changeLayerGuides, changeCustomGuides);
		
		this.invalidate();
		this.validate();
		this.repaint();
	}

	/**
	 * Places default guides inset from each edge. In inches mode the offset is scaled by displayed
	 * pixels per canvas inch: for example, 0.25 in on a 10 in canvas shown 800 px wide is 20 px.
	 * Otherwise the value is used as a fraction of the displayed size, so 0.05 of 800 is 40 px.
	 * The lab border warning is always in inches, and -1 means the lab has none.
	 */
	public void addDefaultGuideLines () {
		boolean isInches = ((Boolean) tdPrefs.getPreference("InchesSelected")).booleanValue();
		double pos = ((Double) (tdPrefs.getPreference("Value"))).doubleValue();
		double xPixel = pos * digitalCanvas1.getWidth();
		double yPixel = pos * digitalCanvas1.getHeight();
		if (isInches) {
			xPixel /= digitalCanvas1.getCanvasWidth();
			yPixel /= digitalCanvas1.getCanvasHeight();
		}

		addGuideLines( xPixel, yPixel, GuideLine.TYPE_USER_DEFINED );

		if (imageMain1.getLab().getCompositeBorderSizeWarning() != -1) {
			xPixel = imageMain1.getLab().getCompositeBorderSizeWarning() * digitalCanvas1.getWidth();
			yPixel = imageMain1.getLab().getCompositeBorderSizeWarning() * digitalCanvas1.getHeight();
			xPixel /= digitalCanvas1.getCanvasWidth();
			yPixel /= digitalCanvas1.getCanvasHeight();			
			addGuideLines( xPixel, yPixel, GuideLine.TYPE_LAB_DEFINED );		
		}

		invalidate();
		validate();
		repaint();

	}

	/**
	 * Adds four guides at the given inset from each edge, truncated to whole pixels. For example,
	 * on an 800 by 1000 canvas with 20 px insets, vertical guides go at 20 and 780 and horizontal
	 * guides at 20 and 980.
	 */
	protected void addGuideLines ( double lineOffsetX, double lineOffsetY, int guideLineType ) {

		digitalCanvas1.addGuideLine(new GuideLine(digitalCanvas1, 
				GuideLine.VERTICAL, 
				(int)lineOffsetX, guideLineType));

		digitalCanvas1.addGuideLine(new GuideLine(digitalCanvas1,
				GuideLine.HORIZONTAL, 
				(int)lineOffsetY, guideLineType));

		digitalCanvas1.addGuideLine(new GuideLine(digitalCanvas1, 
				GuideLine.VERTICAL,
				(int)(digitalCanvas1.getWidth() - lineOffsetX), guideLineType));

		digitalCanvas1.addGuideLine(new GuideLine(digitalCanvas1,
				GuideLine.HORIZONTAL,
				(int)(digitalCanvas1.getHeight() - lineOffsetY), guideLineType));

	}
	
	/**
	 * Open effects menu.
	 *
	 * @param sourceComp the source comp
	 */
	public void openEffectsMenu(Component sourceComp) {
		// Builds the effects popup. The check boxes show whether each dialog is open, and their
		// names route changes to itemStateChanged. They are not focusable, so the popup does not
		// take focus. The popup sits just under the button, one pixel higher on Mac 10.3.
		jdEffects = new JDialog(fullScreenDesigner1.getFrame());
		JavaFuncs.setJDialogUndecorated(jdEffects, true);
		JPanel panel = new JPanel(new GridLayout(0, 1));
		final JCheckBox jcbShadow = new JCheckBox("Shadows...");
		jcbShadow.setName("shadowwindow");
		boolean selected = false;
		if (shadowDialog != null && shadowDialog.isVisible()) {
			selected = true;
		}

		jcbShadow.setSelected(selected);
		jcbShadow.addItemListener(this);
		jcbShadow.setFocusable(false);
		panel.add(jcbShadow);

		final JCheckBox jcbMask = new JCheckBox("Masks...");
		jcbMask.setName("maskwindow");
		selected = false;
		if (maskDialog != null && maskDialog.isVisible()) {
			selected = true;
		}

		jcbMask.setSelected(selected);

		jcbMask.addItemListener(this);
		jcbMask.setFocusable(false);
		panel.add(jcbMask);

		panel.setBorder(new EtchedBorder());

		jdEffects.getContentPane().add(panel);
		Point pt = sourceComp.getLocationOnScreen();
		pt.y += sourceComp.getHeight();
		if (SystemPreferences.isMac103) {
			pt.y--;
		}

		jdEffects.setResizable(false);
		jdEffects.pack();
		jdEffects.setLocation(pt.x, pt.y);
		jdEffects.setVisible(true);
	}

	/**
	 * Close effects menu.
	 */
	public void closeEffectsMenu() {
		if (jdEffects != null) {
			jdEffects.dispose();
			jdEffects = null;
		}
	}

	/**
	 * Show shadow dialog.
	 *
	 * @param show the show
	 */
	public void showShadowDialog(boolean show) {
		// When the mask dialog is visible, the shadow dialog is placed 5 px past its height so the
		// two do not overlap. Hiding disposes the dialog and drops the reference. Showing needs a
		// canvas.
		if (show && digitalCanvas1 != null) {
			shadowDialog = new ShadowSettings(imageMain1.getProject(),
					digitalCanvas1, (maskDialog != null && maskDialog
							.isVisible()) ? maskDialog.getHeight() + 5 : 0);
			SwingUtils.addEscCloseListener(shadowDialog);
		} else {
			if (shadowDialog != null) {
				boolean isVisible = (maskDialog != null && maskDialog.isVisible());
				shadowDialog.dispose();
				shadowDialog = null;
			}
		}
	}

	/**
	 * Show mask dialog.
	 *
	 * @param show the show
	 */
	public void showMaskDialog(boolean show) {
		// Stacks under a visible shadow dialog in the same way.
		if (show && digitalCanvas1 != null) {
			if (shadowDialog != null && shadowDialog.isVisible()) {
				maskDialog = new MaskSettings(digitalCanvas1, shadowDialog
						.getHeight() + 5);
			} else {
				maskDialog = new MaskSettings(digitalCanvas1, 0);
			}
			SwingUtils.addEscCloseListener(maskDialog);
		} else {
			if (maskDialog != null) {
				boolean isVisible = (shadowDialog != null && shadowDialog.isVisible());
				maskDialog.dispose();
				maskDialog = null;
			}
		}
	}

	/**
	 * Show ruler check box.
	 *
	 * @param show the show
	 */
	public void showRulerCheckBox(boolean show) {

		SystemPreferences.setShowRuler(show);
		SystemPreferences.saveSystemPreferences();
		// As with the guide check boxes, the ruler is shown only while the grid toggle is down and
		// the designer preference allows it.
		showRuler(jtGridOptions.isSelected() && ((Boolean) (tdPrefs.getPreference("Ruler"))).booleanValue());
	}

	/**
	 * Show ruler.
	 *
	 * @param show the show
	 */
	public void showRuler(boolean show) {
		rulerPanel.showRuler(show);
		if (digitalCanvas1 != null) {
			digitalCanvas1.repaint();
		}
		revalidateCanvasSize();
	}

	/**
	 * Revalidate canvas size.
	 */
	public void revalidateCanvasSize() {
		// Fits the scroll pane into the grey bounds area. A dimension larger than the bounds is
		// pinned to 0, clipped to the bounds and made scrollable. Outside Mac, 25 px is added for
		// scroll bars, still capped at the bounds. For example, 1200 by 600 in 900 by 700 gives
		// 900 by 625.
		int oldScrollSizeX = scrollSizeX;
		int oldScrollSizeY = scrollSizeY;
		int oldXVal = scrollValX;
		int oldYVal = scrollValY;
		JScrollPane rulerContainer = rulerPanel.getRulerContainer();
		Point curLoc = rulerContainer.getLocation();
		JScrollBar horBar = rulerContainer.getHorizontalScrollBar();
		JScrollBar vertBar = rulerContainer.getVerticalScrollBar();
		Dimension prefSize = rulerPanel.getPreferredSize();
		Dimension bounds = rulerBoundsPanel.getSize();

		Point newPos = new Point(curLoc);
		Dimension newSize = new Dimension(prefSize);
		boolean scrollingNeeded = false;
		if (prefSize.getWidth() > bounds.getWidth()) {
			newPos.x = 0;
			newSize.width = bounds.width;
			scrollingNeeded = true;
		}

		if (prefSize.getHeight() > bounds.getHeight()) {
			newPos.y = 0;
			newSize.height = bounds.height;
			scrollingNeeded = true;
		}

		if (scrollingNeeded) {
			if (!SystemPreferences.isMac) {
				newSize.height += 25; //scrollbar height
				newSize.width += 25; //scrollbar width

				newSize.height = (newSize.height > bounds.height) ? bounds.height
						: newSize.height;
				newSize.width = (newSize.width > bounds.width) ? bounds.width
						: newSize.width;
			}
		}

		rulerContainer.setLocation(newPos);

		rulerPanel.setContainerSize(newSize);
		rulerPanel.revalidate();
		invalidate();
		validate();

		// Text layers recompute their font size for the new display size.
		if (digitalCanvas1 != null) {
			ArrayList layers = digitalCanvas1.getLayers();
			Iterator iter = layers.iterator();
			while (iter.hasNext()) {
				Layer layer = (Layer) iter.next();
				if (layer instanceof TextLayer) {
					((TextLayer) layer).getTextImage().updateFontSize();
				}
			}
		}

		repaint();
		if (scrollingNeeded) {
			rulerContainer
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			rulerContainer
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

			// The step is the whole-number ratio times 10, so 1200 over 900 gives 10 px and 2400
			// over 900 gives 20 px.
			horBar.setUnitIncrement((prefSize.width
					/ rulerContainer.getSize().width * 10));
			vertBar.setUnitIncrement((prefSize.height
					/ rulerContainer.getSize().height * 10));

			// The first scrolling layout starts at the top-left. Later ones keep the view centre,
			// scaled by the ratio of new to old scroll range. For example, old range 1000 with a
			// 500 px view at 250 (centre 500), after the zoom doubles the range to 2000, gives
			// centre 1000 and value 750.
			if (oldScrollSizeX == 0) {
				horBar.setValue(0);
				vertBar.setValue(0);
			} else {
				Dimension scrollPaneSize = rulerContainer.getSize();
				Point center = new Point(oldXVal + (scrollPaneSize.width / 2),
						oldYVal + (scrollPaneSize.height / 2));
				double xProp = (double) horBar.getMaximum()
						/ (double) oldScrollSizeX;
				double yProp = (double) vertBar.getMaximum()
						/ (double) oldScrollSizeY;
				horBar.setValue((int) ((center.x * xProp) - (scrollPaneSize.width / 2)));
				vertBar.setValue((int) ((center.y * yProp) - (scrollPaneSize.height / 2)));
			}
			scrollSizeX = horBar.getMaximum();
			scrollSizeY = vertBar.getMaximum();
		} else {
			rulerContainer
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			rulerContainer
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			// A zero size makes the next scrolling layout start from the top-left again.
			scrollSizeX = 0;
			scrollSizeY = 0;
		}
	}

	/**
	 * Checks if is ruler showing.
	 *
	 * @return true, if is ruler showing
	 */
	public boolean isRulerShowing() {
		return rulerPanel.isRulerShowing();
	}

	/**
	 * Zoom in.
	 */
	public synchronized void zoomIn() {
		// Doubles the zoom until MAX_ZOOM, so 1 goes to 2 and then 4. lastZoom lets
		// showOutOfMemoryError roll back a zoom that ran out of memory.
		if (digitalCanvas1 != null && zoom < MAX_ZOOM) {

			lastZoom = zoom;
			zoom *= 2.0f;
			revalidateCanvasSize();
			fullScreenDesigner1.zoomChanged();
		}
	}

	/**
	 * Zoom out.
	 */
	public synchronized void zoomOut() {
		// Halves the zoom down to MIN_ZOOM, so 1 goes to 0.5 and then 0.25.
		if (digitalCanvas1 != null && zoom > MIN_ZOOM) {
			lastZoom = zoom;
			zoom /= 2.0f;
			revalidateCanvasSize();
			fullScreenDesigner1.zoomChanged();
		}
	}

	/**
	 * Sets the zoom.
	 *
	 * @param newZoom the new zoom
	 * @return true, if successful
	 */
	public synchronized boolean setZoom(float newZoom) {
		// The value must lie between 0.25 and 4, and the truncated 8 / zoom must be even. So 0.5
		// (16) and 2 (4) pass, 1.5 (5) fails, and 3 (2) passes. Unlike zoomIn, this neither
		// records lastZoom nor notifies the frame.
		if (digitalCanvas1 != null && newZoom >= MIN_ZOOM
				&& newZoom <= MAX_ZOOM && (int) (8 / newZoom) % 2 == 0) {
			zoom = newZoom;
			revalidateCanvasSize();
			return true;
		}

		return false;
	}

	/**
	 * Gets the zoom factor.
	 *
	 * @return the zoom factor
	 */
	public float getZoomFactor() {
		return zoom;
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	// interface ChangeListener (opacity)
	public void stateChanged(ChangeEvent ce) {
		// Slider moves apply live to every selected layer. The canvas is marked modified only when
		// the popup closes.
		if (settingSliderVal) {
			return;
		}

		int x = ((JSlider) ce.getSource()).getValue();
		Layer l;
		Iterator itr = digitalCanvas1.getSelectedLayers().iterator();
		while (itr.hasNext()) {
			l = (Layer) itr.next();
			l.setOpacity((float) (x / 100.0));
		}

		opacityTextField.setText("" + x);
		digitalCanvas1.repaint();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	// interface ItemListener (drop down lists)
	public void itemStateChanged(ItemEvent ie) {
		// A combo change delivers a deselect event for the old item and a select event for the new
		// one. Only the select event applies the new size.
		if (!handleItemStateEvents) {
			return;
		}

		Component srcComp = (Component) ie.getSource();
		String name = srcComp.getName();
		Object item = ie.getItem();

		if (name != null) {
			if (name.equals("combobordersize")) {
				if (ie.getStateChange() != ItemEvent.SELECTED) {
					return;
				}
				// The combo strings are whole numbers 0 to 15, so parsing cannot fail. A change
				// becomes an undo state at once.
				float f = Float.parseFloat((String) item);

				ArrayList layers = digitalCanvas1.getSelectedLayers();
				Layer l;
				Iterator itr = layers.iterator();
				while (itr.hasNext()) {
					l = (Layer) itr.next();
					l.setBorderSize(f);
				}

				digitalCanvas1.repaint();
				fullScreenDesigner1.getFrame().validate();
				fullScreenDesigner1.getFrame().repaint();
				digitalCanvas1.setCanvasModified(true);
				saveCanvas();
			} else if (name.equals("shadowwindow")) {
				showShadowDialog(((AbstractButton) srcComp).isSelected());
			} else if (name.equals("maskwindow")) {
				// On Mac 10.2 and 10.3 only the warning is shown, and the check box is not
				// unticked.
				if( SystemPreferences.isMac102 || SystemPreferences.isMac103 ) {
					String strMessage = "<html>Image masks are currently not available for use in Mac OS 10.2.X and" +
					"<p>10.3.X. Please upgrade to 10.4 and this feature will be functional. <p>";
					SwingUtils.showMessageLater(this, strMessage, "Image Masks Not Available", JOptionPane.WARNING_MESSAGE);
				} else {
					showMaskDialog(((AbstractButton) srcComp).isSelected());
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
	 */
	// interface ComponentListener
	public void componentResized(ComponentEvent e) {
		// Every panel resize refits the canvas area.
		revalidateCanvasSize();
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
	 */
	public void componentHidden(ComponentEvent e) {
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
	 */
	public void componentMoved(ComponentEvent e) {
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
	 */
	public void componentShown(ComponentEvent e) {
	}

	/**
	 * Show out of memory error.
	 */
	public void showOutOfMemoryError() {
		showOutOfMemoryError(false);
	}

	/**
	 * Show out of memory error.
	 *
	 * @param now the now
	 */
	public synchronized void showOutOfMemoryError(boolean now) {
		// The message depends on what was running: a save (the canvas stays marked modified so it
		// is not skipped next time), a thumbnail update, or a zoom (rolled back to lastZoom).
		// Otherwise no message is shown. isOutOfMemory is set in all cases, which makes
		// saveCurrentCanvas report failure.
		String strMessage = null;
		String strTitle = null;
		System.gc();
		if (isSaving) {
			strTitle = "Unable to Save Composite";
			strMessage = "<html>There is not enough available memory to save the current composite. "
					+ "<p>The program will now try to free up more memory, so future attempts may "
					+ "<p>work, but it is not guaranteed. <p>";
			// This branch needs a current canvas.
			digitalCanvas1.setCanvasModified(true);
			isSaving = false;
		} else if (updatingThumbnails) {
			strTitle = "Error Updating Thumbnail";
			strMessage = "<html>There was not enough memory to update this composite's thumbnail "
					+ "<p>image. The program will now try to free up more memory, so future "
					+ "<p>attempts may work, but it is not guaranteed. Please note that the "
					+ "<p>composite information was saved successfully, so you should not "
					+ "<p>loose any of your modifications. <p>";
			updatingThumbnails = false;
		} else if (zoom != lastZoom) {
			strTitle = "Zoom Operation Failed";
			strMessage = "<html>There is not enough available memory to perform the requested zoom "
					+ "<p>operation. The program will now try to free up more memory, so future "
					+ "<p>attempts may work, but it is not guaranteed. <p>";
			zoom = lastZoom;
			revalidateCanvasSize();
		}

		if (strMessage != null) {
			if (SystemPreferences.isMac) {
				strMessage += "If you wish to allocate more memory to Digital Studio and know how "
						+ "<p>to edit a program's Info.plist file, please do so. For assistance on "
						+ "<p>this topic please contact our customer support (contact information "
						+ "<p>available at http://www.acme-imaging.example). <p>";
			} else {
				strMessage += "For help with this problem, please go to our support page or contact our "
						+ "<p>customer support (contact information available at www.acme-imaging.example).";
			}
			// With now, the call waits until the message is closed. Otherwise the message is
			// queued.
			if (now) {
				SwingUtils.showMessageAndWait(this, strMessage, strTitle,
						JOptionPane.WARNING_MESSAGE);
			} else {
				SwingUtils.showMessageLater(this, strMessage, strTitle,
						JOptionPane.WARNING_MESSAGE);
			}
		}

		System.gc();
		isOutOfMemory = true;
	}
	
	/**
	 * Sets the container rect.
	 *
	 * @param containerWdt the container wdt
	 * @param containerHgt the container hgt
	 */
	public void setContainerRect(int containerWdt, int containerHgt) {
		// Passes the size straight to the ruler panel.
		rulerPanel.setContainerRect(containerWdt, containerHgt);
		
	}

    /**
     * Callback run after a composite's project image has been regenerated, with the canvas that
     * produced it.
     */
    public interface CompositeUpdated {
        public void compositeUpdated(DigitalCanvas dc);
    }//end of interface
}
