/*
 * Hosts the composite designer in a Swing frame. The frame's content pane has a TemplateDesigner
 * canvas above a tabbed strip of thumbnails, and every menu command goes through actionPerformed
 * or itemStateChanged to that designer or its digital canvas. The constructor stops at a
 * registration check, records the window in the static field me, attaches its own listeners and
 * calls init, which builds the menus and then the display. showEditImage and showTemplateDesign
 * swap the content pane between the designer view and an EditImage view. The inTD flag tells
 * componentResized whether to resize the canvas at once or to defer an image refresh through a
 * DelayThread that shares the done flag. Closing only hides the frame, and only after the current
 * canvas has been saved.
 */
package com.torberel.client.album.flush;

import com.torberel.client.DelayThread;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.JavaFuncs;
import com.torberel.client.SlideShow;
import com.torberel.client.album.AlbumLightTablePanel;
import com.torberel.client.album.flush.prefs.DesignerPreferences;
import com.torberel.client.registration.Registration;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import layout.TableLayout;

/**
 * The frame listens to its own events: menu actions, check-box item changes, tab changes, the
 * pointer entering the frame or menu bar, window closing and resizes.
 */
public class FullScreenDesignerWindow extends JFrame implements FullScreenDesigner, ActionListener, WindowListener, ItemListener, ChangeListener, MouseListener, ComponentListener {

    /**
     * Default size is 95% of the screen in each direction, capped later in buildDisplay at
     * 1024x768; a 1920x1080 screen gives 1824x1026, which is capped to 1024x768.
     */
    public static final float DEFAULT_WIDTH_PCT = 0.95f;
    public static final float DEFAULT_HEIGHT_PCT = 0.95f;

    /**
     * Set by the constructor only after the registration check passes, so a declined registration
     * leaves it null or still pointing at an earlier window; getInstance returns it.
     */
    public static FullScreenDesignerWindow me = null;

    protected ImageMain imageMain1 = null;

    /**
     * Designer that almost every menu command delegates to; it is created in buildDisplay and has
     * to exist before buildTemplatePanel, because both thumbnail views are constructed with it.
     */
    protected TemplateDesigner td = null;
    /**
     * Kept so showEditImage and showTemplateDesign can remove the thumbnail panel and add it back
     * at cell "1,5".
     */
    protected JPanel lightTablePanel = null;
    /**
     * Created in init before the menus and display; while an image is edited it replaces the
     * designer and spans cells 1,3 to 1,5.
     */
    protected EditImage editImage1 = null;
    protected DigitalTemplateThumbs templateThumbs1 = null;
    protected SavedCompositeThumbs savedThumbs1 = null;

    /**
     * Undo and redo start disabled and are toggled only through enableUndo and enableRedo.
     */
    protected JMenuItem undoMenuItem = null;
    protected JMenuItem redoMenuItem = null;

    /**
     * Held as fields so enableMenuItems, disableMenuItems and setToolsEnabled can switch whole
     * menus on and off.
     */
    protected JMenu editMenu=null, viewMenu = null, fileMenu = null, setupMenu = null, templatesMenu = null, zoomMenu = null, gridMenu = null;

    protected JMenuItem showRuler = null;
    protected JMenuItem showLayerGuides = null;
    protected JMenuItem showCustomGuides = null;
    protected JMenuItem enableSnapToGrid = null;
    protected JMenuItem addDefaultGuides = null;

    protected JMenuItem showTools = null;

    /**
     * Images tab of the thumbnail strip; stateChanged tells it whether it is the selected tab.
     */
    protected AlbumLightTablePanel designerLightTable = null;

    /**
     * True while the designer layout is shown and false once showEditImage runs; componentResized
     * branches on it.
     */
    private boolean inTD = true;
    /**
     * Shared with each DelayThread and its callback; true means no deferred refresh is pending,
     * and the initial true lets the first resize in edit mode start a thread.
     */
    private DelayThread.MyBoolean done = new DelayThread.MyBoolean(true);
    /**
     * Thread for the pending refresh; while done is false, further resizes only update its current
     * time.
     */
    private DelayThread thread = null;

    /**
     * Opens the designer on the default screen device.
     */
    public FullScreenDesignerWindow(ImageMain im1) {
        this(im1, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice());
    }

    /**
     * Passing the device's default configuration to JFrame creates the frame on that screen.
     */
    public FullScreenDesignerWindow(ImageMain im1, GraphicsDevice gc) {
        super(gc.getDefaultConfiguration());

        // If registration is not confirmed the constructor returns early: the frame object exists,
        // but imageMain1 stays null, it has no listeners or components, and me is not updated.
        if (!isRegistered()) {
            if (!showRegistrationMessage(im1)) {
                return;
            }
        }

        imageMain1 = im1;
        // me is assigned before addListeners and init, so getInstance already returns this window
        // while the components are being built.
        me = this;

        addListeners();

        init();
    }

    /**
     * Overridable hook that runs before imageMain1 and the components are set, so an override
     * cannot rely on them.
     */
    protected boolean isRegistered() {
        return Registration.isProductRegistered("LP Template Designer");
    }

    /**
     * Returns whether construction should continue; false ends the constructor before any setup.
     */
    protected boolean showRegistrationMessage(ImageMain im1) {
        return Registration.showTemplateDesignerRegistrationMessage(im1);
    }

    /**
     * Returns the static me, which names the most recently constructed registered window and can
     * be a different instance from this one.
     */
    public FullScreenDesigner getInstance() {
        return me;
    }

    public int getMaskType() {
        return 5;
    }

    protected void addListeners() {
        addWindowListener(this);
        addMouseListener(this);
        addComponentListener(this);
    }

    /**
     * Only records the flag and leaves the layout alone; showEditImage passes false and
     * componentResized reads the value.
     */
    public void setDisplayedWindowState(boolean b) {
        inTD = b;
    }

    /**
     * The icon is set except on macOS. EditImage is created before the menus and display, and
     * buildDisplay makes the frame visible. Tools stay disabled until setToolsEnabled(true).
     * DO_NOTHING_ON_CLOSE leaves it to windowClosing and close() to decide whether the window
     * hides.
     */
    public void init() {

        if (!SystemPreferences.isMac) {
            setIconImage(imageMain1.getIconImage());
        }

        editImage1 = new EditImage(this, imageMain1);

        buildMenu();
        buildDisplay();

        setToolsEnabled(false);

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Enables the five top-level menus and the show-tools item; the Grid and Zoom submenus keep
     * whatever state setToolsEnabled last gave them.
     */
    public void enableMenuItems() {
        fileMenu.setEnabled(true);
        editMenu.setEnabled(true);
        viewMenu.setEnabled(true);
        templatesMenu.setEnabled(true);
        setupMenu.setEnabled(true);
        showTools.setEnabled(true);
    }

    /**
     * showEditImage calls this so menu commands cannot reach the designer while it is removed from
     * the window.
     */
    public void disableMenuItems() {
        fileMenu.setEnabled(false);
        editMenu.setEnabled(false);
        viewMenu.setEnabled(false);
        templatesMenu.setEnabled(false);
        setupMenu.setEnabled(false);
        showTools.setEnabled(false);
    }

    /**
     * Builds the File, Edit, View, Templates and Setup menus in that order. Each action command is
     * the string actionPerformed matches on, so renaming one means changing both places. The Grid
     * Options check boxes report through itemStateChanged instead of action commands.
     */
    public void buildMenu() {
        JMenuBar menubar = new JMenuBar();

        //create our File menu
        fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        JMenuItem item = new JMenuItem("New Composite", KeyEvent.VK_N);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
        item.setActionCommand("newcomposite");
        item.addActionListener(this);
        fileMenu.add(item);
        fileMenu.addSeparator();
        item = new JMenuItem("Save Composite", KeyEvent.VK_S);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        item.setActionCommand("savecomposite");
        item.addActionListener(this);
        fileMenu.add(item);
        item = new JMenuItem("Save Composite As...");
        item.setActionCommand("savecompositeas");
        item.addActionListener(this);
        fileMenu.add(item);
        // Save As PSD is added only when the stand-alone flag is set.
        if (ImageMain.IS_STAND_ALONE_CIS) {
            item = new JMenuItem("Save As PSD");
            item.setActionCommand("saveaspsd");
            item.addActionListener(this);
            fileMenu.add(item);
        }
        fileMenu.addSeparator();
        item = new JMenuItem("Close");
        item.setActionCommand("close");
        item.addActionListener(this);
        fileMenu.add(item);
        menubar.add(fileMenu);

        // create our "Edit" menu

        editMenu = new JMenu("Edit");
        editMenu.setMnemonic(KeyEvent.VK_E);

        undoMenuItem = new JMenuItem("Undo", KeyEvent.VK_Z);
        undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK));
        undoMenuItem.setActionCommand("undo");
        undoMenuItem.addActionListener(this);
        undoMenuItem.setEnabled(false);
        editMenu.add(undoMenuItem);

        redoMenuItem = new JMenuItem("Redo", KeyEvent.VK_Y);
        redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, ActionEvent.CTRL_MASK));
        redoMenuItem.setActionCommand("redo");
        redoMenuItem.addActionListener(this);
        redoMenuItem.setEnabled(false);
        editMenu.add(redoMenuItem);

        editMenu.addSeparator();

        JMenu alignMenu = new JMenu("Align Layers");

        // The four align commands map in actionPerformed to alignSelectedLayers codes 0 to 3
        // (left, right, top, bottom).
        JMenuItem menuItem = new JMenuItem("To Left");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("alignleft");
        alignMenu.add(menuItem);

        menuItem = new JMenuItem("To Right");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("alignright");
        alignMenu.add(menuItem);

        menuItem = new JMenuItem("To Top");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("aligntop");
        alignMenu.add(menuItem);

        menuItem = new JMenuItem("To Bottom");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("alignbottom");
        alignMenu.add(menuItem);

        editMenu.add(alignMenu);

        item = new JMenuItem("Copy Layer(s)", KeyEvent.VK_C);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        item.setActionCommand("copy");
        item.addActionListener(this);
        editMenu.add(item);

        item = new JMenuItem("Paste Layer(s)", KeyEvent.VK_V);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
        item.setActionCommand("paste");
        item.addActionListener(this);
        editMenu.add(item);

        item = new JMenuItem("Delete Layer(s)", KeyEvent.VK_DELETE);
        // Delete works without a modifier key, unlike the Ctrl-based shortcuts above.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        item.setActionCommand("deletelayer");
        item.addActionListener(this);
        editMenu.add(item);

        editMenu.addSeparator();

        JMenu rotateMenu = new JMenu("Layout");

        menuItem = new JMenuItem("Rotate 90");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("rotatelayout90");
        rotateMenu.add(menuItem);

        menuItem = new JMenuItem("Rotate 180");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("rotatelayout180");
        rotateMenu.add(menuItem);

        menuItem = new JMenuItem("Rotate 270");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("rotatelayout270");
        rotateMenu.add(menuItem);

        menuItem = new JMenuItem("Flip Horizontally");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("fliphorizontally");
        rotateMenu.add(menuItem);

        menuItem = new JMenuItem("Flip Vertically");
        menuItem.addActionListener(this);
        menuItem.setActionCommand("flipvertically");
        rotateMenu.add(menuItem);

        editMenu.add(rotateMenu);

        editMenu.addSeparator();

        item = new JMenuItem("Canvas Size");
        item.setActionCommand("canvassize");
        item.addActionListener(this);
        editMenu.add(item);

        menubar.add(editMenu);

        //create our "View" menu

        viewMenu = new JMenu("View");
        viewMenu.setMnemonic(KeyEvent.VK_V);

        showTools = new JMenuItem("Show / Hide Tools", KeyEvent.VK_S);
        showTools.setActionCommand("showtools");
        showTools.addActionListener(this);
        // Show-tools, the Grid submenu and the Zoom submenu all start disabled, and
        // setToolsEnabled switches them together.
        showTools.setEnabled(false);
        viewMenu.add(showTools);

        gridMenu = new JMenu("Grid Options");
        gridMenu.setMnemonic(KeyEvent.VK_G);

        // The selected state of these check boxes is kept in step with the designer by
        // gridOptionsPressed, and user clicks reach the designer through itemStateChanged.
        showRuler = new JCheckBoxMenuItem("Show Ruler");
        showRuler.setMnemonic(KeyEvent.VK_R);
        showRuler.setSelected(false);
        showRuler.addItemListener(this);
        gridMenu.add(showRuler);

        showLayerGuides = new JCheckBoxMenuItem("Show Layer Guide Lines");
        showLayerGuides.setMnemonic(KeyEvent.VK_L);
        showLayerGuides.setSelected(false);
        showLayerGuides.addItemListener(this);
        gridMenu.add(showLayerGuides);

        showCustomGuides = new JCheckBoxMenuItem("Show Custom Guide Lines");
        showCustomGuides.setMnemonic(KeyEvent.VK_C);
        showCustomGuides.setSelected(false);
        showCustomGuides.addItemListener(this);
        gridMenu.add(showCustomGuides);

        enableSnapToGrid = new JCheckBoxMenuItem("Enable Snap-To-Grid");
        enableSnapToGrid.setMnemonic(KeyEvent.VK_S);
        enableSnapToGrid.setSelected(true);
        enableSnapToGrid.addItemListener(this);
        gridMenu.add(enableSnapToGrid);

        gridMenu.addSeparator();

        addDefaultGuides = new JMenuItem("Add Default Guide Lines");
        addDefaultGuides.setMnemonic(KeyEvent.VK_A);
        addDefaultGuides.setActionCommand("adddefaultguides");
        addDefaultGuides.addActionListener(this);
        gridMenu.add(addDefaultGuides);

        gridMenu.setEnabled(false);
        viewMenu.add(gridMenu);

        zoomMenu = new JMenu("Zoom");
        zoomMenu.setMnemonic(KeyEvent.VK_Z);

        // Index 0 of the Zoom menu is the current-zoom slot; actionPerformed and zoomChanged
        // replace it on every zoom change, and the fixed choices come after the separator.
        item = new JMenuItem("100%");
        item.setActionCommand("zoom100");
        item.addActionListener(this);
        zoomMenu.add(item);

        zoomMenu.addSeparator();

        item = new JMenuItem(" 25%");
        item.setActionCommand("zoom25");
        item.addActionListener(this);
        zoomMenu.add(item);

        item = new JMenuItem(" 50%");
        item.setActionCommand("zoom50");
        item.addActionListener(this);
        zoomMenu.add(item);

        item = new JMenuItem("100%");
        item.setActionCommand("zoom100");
        item.addActionListener(this);
        zoomMenu.add(item);

        item = new JMenuItem("200%");
        item.setActionCommand("zoom200");
        item.addActionListener(this);
        zoomMenu.add(item);

        item = new JMenuItem("400%");
        item.setActionCommand("zoom400");
        item.addActionListener(this);
        zoomMenu.add(item);

        zoomMenu.setEnabled(false);
        viewMenu.add(zoomMenu);

        viewMenu.addSeparator();

        item = new JMenuItem("View Slide Show", KeyEvent.VK_V);
        item.setActionCommand("viewslideshow");
        item.addActionListener(this);
        viewMenu.add(item);

        menubar.add(viewMenu);

        // templates menu

        templatesMenu = new JMenu("Templates");
        templatesMenu.setMnemonic(KeyEvent.VK_T);

        item = new JMenuItem("Save Template", KeyEvent.VK_S);
        item.setActionCommand("savetemplate");
        item.addActionListener(this);

        templatesMenu.addSeparator();

        item = new JMenuItem("Save As Template...", KeyEvent.VK_A);
        item.setActionCommand("savetemplateas");
        item.addActionListener(this);
        templatesMenu.add(item);

        // The field assigned here is declared further down the class, which Java permits. The item
        // stays disabled until enableManageTemplates(true).
        manageTemplates = new JMenuItem("Manage Templates", KeyEvent.VK_M);
        manageTemplates.setActionCommand("managetemplates");
        manageTemplates.addActionListener(this);
        manageTemplates.setEnabled(false);
        templatesMenu.add(manageTemplates);

        templatesMenu.addSeparator();

        item = new JMenuItem("Import Background / PSD", KeyEvent.VK_I);
        item.setActionCommand("importpsdfile");
        item.addActionListener(this);
        templatesMenu.add(item);

        menubar.add(templatesMenu);

        // Setup menu

        setupMenu = new JMenu("Setup");
        setupMenu.setMnemonic(KeyEvent.VK_S);

        item = new JMenuItem("Preferences", KeyEvent.VK_P);
        item.setActionCommand("preferences");
        item.addActionListener(this);
        setupMenu.add(item);

        menubar.add(setupMenu);

        // With this listener on the menu bar, the pointer entering the menu bar also closes the
        // designer's effects menu through mouseEntered.
        menubar.addMouseListener(this);

        setJMenuBar(menubar);
    }

    /**
     * Null until buildMenu runs, which is why enableManageTemplates checks it first.
     */
    private JMenuItem manageTemplates = null;
    public void enableManageTemplates(boolean enable) {
        if (manageTemplates != null) {
            manageTemplates.setEnabled(enable);
        }
    }

    /**
     * TableLayout grid with three columns (10 px gap, fill, gap) and seven rows: gap, two
     * zero-height rows, the designer at fill height in row 3, a 10 px spacer, the thumbnail row in
     * row 5 and a final gap; "1,3" means column 1, row 3.
     */
    public void buildDisplay() {

        setTitle("Composite Designer");

        double fill = TableLayout.FILL;
        double gap = 10;
        // The thumbnail row is 220 px high on macOS and 210 px elsewhere.
        double rowHeight = (SystemPreferences.isMac ? 220 : 210);
        double[][] size = { {gap, fill, gap}, {gap, 0.0, 0.0, fill, 10, rowHeight, gap} };

        Container c = getContentPane();
        c.setLayout(new TableLayout(size));

        // td is assigned inside the add call, before buildTemplatePanel runs on the next line and
        // uses it.
        c.add(td = new TemplateDesigner(this, imageMain1), "1,3");
        td.enableSnapToGrid(SystemPreferences.getEnableSnapToGrid());
        c.add(lightTablePanel = buildTemplatePanel(), "1,5");

        // On a 1366x768 screen this gives 1297x729, which the caps make 1024x729.
        Dimension screenSize = getToolkit().getScreenSize();
        int width = (int)(screenSize.width * DEFAULT_WIDTH_PCT);
        int height = (int)(screenSize.height * DEFAULT_HEIGHT_PCT);
        width = Math.min(width, 1024);
        height = Math.min(height, 768);
        setSize(width, height);

        // Positioned relative to the main window and then shown, so constructing the window also
        // displays it.
        setLocation(SwingUtils.getLocationRelativeTo(this, imageMain1));
        setVisible(true);
    }

    /**
     * Builds three left-side tabs (templates, images, saved composites), using vertical icon
     * variants except on macOS; both thumbnail views are bound to td and the current project, so
     * td must already be set.
     */
    public JPanel buildTemplatePanel() {
        double[][] size = { {TableLayout.FILL }, {TableLayout.FILL} };
        JPanel pnl = new JPanel(new TableLayout(size));

        designerLightTable = new AlbumLightTablePanel(getFrame());

        JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
        if (!SystemPreferences.isMac) {
            tabs.addTab("", SystemResources.getImageIcon("templates_v.gif"), templateThumbs1 = new DigitalTemplateThumbs(td, imageMain1.getProject()));
            tabs.addTab("", SystemResources.getImageIcon("images_v.gif"), designerLightTable);
            tabs.addTab("", SystemResources.getImageIcon("saved_v.gif"), savedThumbs1 = new SavedCompositeThumbs(td, imageMain1.getProject()));
        } else {
            tabs.addTab("", SystemResources.getImageIcon("templates.gif"), templateThumbs1 = new DigitalTemplateThumbs(td, imageMain1.getProject()));
            tabs.addTab("", SystemResources.getImageIcon("images.gif"), designerLightTable);
            tabs.addTab("", SystemResources.getImageIcon("saved.gif"), savedThumbs1 = new SavedCompositeThumbs(td, imageMain1.getProject()));
        }

        // Wakes any threads waiting on this window's monitor once the thumbnail views exist.
        templatePanelCreated();

        // The listener is attached only after the tabs are added, so the first tab's automatic
        // selection fires no stateChanged and the light table keeps its own default flag.
        tabs.addChangeListener(this);

        JavaFuncs.setFocusable(tabs, false);
        pnl.add(tabs, "0,0");
        return pnl;
    }

    /**
     * Must be synchronized because notifyAll requires the caller to hold the monitor; without it,
     * IllegalMonitorStateException is thrown.
     */
    protected synchronized void templatePanelCreated() {
        notifyAll();
    }

    /**
     * Tells the light table whether it is now the selected tab, based on whether the selected
     * component is an AlbumLightTablePanel.
     */
    public void stateChanged(ChangeEvent ce) {
        Component comp = ((JTabbedPane)ce.getSource()).getSelectedComponent();
        if (comp instanceof AlbumLightTablePanel) {
            designerLightTable.setDisplayedInTemplateDesigner(true);
        } else {
            designerLightTable.setDisplayedInTemplateDesigner(false);
        }
    }

    public void enableUndo(boolean b) {
        undoMenuItem.setEnabled(b);
    }

    public void enableRedo(boolean b) {
        redoMenuItem.setEnabled(b);
    }

    /**
     * Toggles the Edit menu, the Grid and Zoom submenus and the show-tools item; File, Templates
     * and Setup are not affected.
     */
    public void setToolsEnabled(boolean b) {
        editMenu.setEnabled(b);
        gridMenu.setEnabled(b);
        zoomMenu.setEnabled(b);
        showTools.setEnabled(b);
    }

    /**
     * Removes the designer and thumbnail panel, disables the menus and sets edit mode. It then
     * loads the image and adds the editor across rows 3 to 5. invalidate, validate and repaint lay
     * out and draw the new content at once.
     */
    public void showEditImage(ImageData iData, CropSet cSet, ImageArea iArea) {
        Container c = getContentPane();
        c.remove(td);
        c.remove(lightTablePanel);
        disableMenuItems();
        setDisplayedWindowState(false);
        editImage1.setImage(iData, cSet, iArea);
        c.add(editImage1, "1,3,1,5");
        c.invalidate();
        c.validate();
        c.repaint();
    }

    public DigitalTemplateThumbs getTemplateThumbs() {
        return templateThumbs1;
    }

    public TemplateDesigner getTemplateDesigner() {
        return td;
    }

    public SavedCompositeThumbs getSavedThumbs() {
        return savedThumbs1;
    }

    /**
     * Puts the designer and thumbnail panel back in their original cells. It neither re-enables
     * the menus nor sets the displayed-state flag back to true; that is left to enableMenuItems
     * and setDisplayedWindowState.
     */
    public void showTemplateDesign() {
        Container c = getContentPane();
        c.remove(editImage1);
        c.add(td, "1,3");
        c.add(lightTablePanel, "1,5");
        c.invalidate();
        c.validate();
        c.repaint();
    }

    /**
     * With no canvas open, asks first: "Cancel" (index 0) or closing the dialog returns, and any
     * other choice falls through to open the import dialog.
     */
    public void showImportPSD() {
        if (td.getDigitalCanvas() == null) {
            String msg = "<html>Please create a new Composite Image, or open an <p>existing composite image, to import a Photoshop <p>file into.";
            String[] options = {"Cancel", "Create New Composite"};
            int n = JOptionPane.showOptionDialog(this, msg, "Create Composite First", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (n == 0 || n == JOptionPane.CLOSED_OPTION) {
                return;
            }
        }

        new ImportPSDFile(td, this, imageMain1);
    }

    public void updateEditImage() {
        editImage1.updateImage();
    }

    /**
     * Returns an empty toolbar that cannot be dragged off the frame.
     */
    public JToolBar buildToolBar() {
        JToolBar tBar = new JToolBar();
        tBar.setFloatable(false);
        return tBar;
    }

    /**
     * If the editor is showing, the designer layout is restored first. The window is hidden, not
     * disposed, only when saveCurrentCanvas returns true. The return value says whether it was
     * hidden.
     */
    public boolean close() {
        if (editImage1 != null && editImage1.isShowing()) {
            showTemplateDesign();
        }
        boolean result = false;
        if (td != null && td.saveCurrentCanvas()) {
            td.closeCanvas();
            setVisible(false);
            result = true;
        }
        return result;
    }

    public JFrame getFrame() {
        return this;
    }

    /**
     * Dispatches on the command strings set in buildMenu; events with no command are ignored, and
     * a command that matches no branch does nothing.
     */
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (cmd == null) {
            return;
        }

        if (cmd.equals("newcomposite")) {
            td.createNewDigitalCanvas(null, null);
        } else if (cmd.equals("opencomposite")) {
            // no action for opening a composite here
        } else if (cmd.equals("savecomposite")) {
            if (td.getDigitalCanvas() == null) {
                return;
            }
            // Setting the modified flag first means the save is requested with the canvas flagged
            // as changed, whatever its previous state.
            td.getDigitalCanvas().setCanvasModified(true);
            td.saveCurrentCanvas(false);
        } else if (cmd.equals("savecompositeas")) {
            td.saveCanvasAs();
        } else if (cmd.equals("saveaspsd")) {
            td.saveAsPSD();
        } else if (cmd.equals("close")) {
            close();
        } else if (cmd.equals("savetemplateas")) {
            td.saveAsTemplate();
        } else if (cmd.equals("importpsdfile")) {
            showImportPSD();
        } else if (cmd.equals("managetemplates")) {
            new ManageTemplates(td);
        } else if (cmd.equals("showtools")) {
            td.showHideTools();
        } else if (cmd.equals("alignleft")) {
            // Alignment codes: 0 left, 1 right, 2 top, 3 bottom.
            td.getDigitalCanvas().alignSelectedLayers(0);
        } else if (cmd.equals("alignright")) {
            td.getDigitalCanvas().alignSelectedLayers(1);
        } else if (cmd.equals("aligntop")) {
            td.getDigitalCanvas().alignSelectedLayers(2);
        } else if (cmd.equals("alignbottom")) {
            td.getDigitalCanvas().alignSelectedLayers(3);
        } else if (cmd.equals("deletelayer")) {
            td.removeSelectedLayers();
        } else if (cmd.equals("copy")) {
            td.copySelectedLayers();
        } else if (cmd.equals("paste")) {
            td.pasteSelectedLayers();
        } else if (cmd.equals("undo")) {
            td.undo();
        } else if (cmd.equals("redo")) {
            td.redo();
        } else if (cmd.equals("rotatelayout90")) {
            td.getDigitalCanvas().rotateLayout90();
        } else if (cmd.equals("rotatelayout180")) {
            td.getDigitalCanvas().rotateLayout180();
        } else if (cmd.equals("rotatelayout270")) {
            td.getDigitalCanvas().rotateLayout270();
        } else if (cmd.equals("fliphorizontally")) {
            td.getDigitalCanvas().flipLayoutHorizontal();
        } else if (cmd.equals("flipvertically")) {
            td.getDigitalCanvas().flipLayoutVertical();
        } else if (cmd.equals("viewslideshow")) {
            ImageProject iProj = imageMain1.getProject();
            // The slide show receives the image list from the project's composite images group.
            new SlideShow(iProj.getCompositeImagesGroup().getImageDataList());
        } else if (cmd.equals("showruler")) {
            td.showRuler(showRuler.isSelected());
        } else if (cmd.equals("canvassize")) {
            new EditCanvasSize(td.getDigitalCanvas(), td, this);
        } else if (cmd.equals("zoom25")) {
            // Each fixed zoom sets the factor and then replaces slot 0 with a new item that has
            // the same label and command. Choosing 200% puts "200%" at index 0, and picking it
            // from there applies 2.0 again.
            td.setZoom(0.25f);

            JMenuItem item = new JMenuItem(" 25%");
            item.setActionCommand("zoom25");
            item.addActionListener(this);
            zoomMenu.remove(0);
            zoomMenu.add(item, 0);
        } else if (cmd.equals("zoom50")) {
            td.setZoom(0.5f);

            JMenuItem item = new JMenuItem(" 50%");
            item.setActionCommand("zoom50");
            item.addActionListener(this);
            zoomMenu.remove(0);
            zoomMenu.add(item, 0);
        } else if (cmd.equals("zoom100")) {
            td.setZoom(1.0f);

            JMenuItem item = new JMenuItem("100%");
            item.setActionCommand("zoom100");
            item.addActionListener(this);
            zoomMenu.remove(0);
            zoomMenu.add(item, 0);
        } else if (cmd.equals("zoom200")) {
            td.setZoom(2.0f);

            JMenuItem item = new JMenuItem("200%");
            item.setActionCommand("zoom200");
            item.addActionListener(this);
            zoomMenu.remove(0);
            zoomMenu.add(item, 0);
        } else if (cmd.equals("zoom400")) {
            td.setZoom(4.0f);

            JMenuItem item = new JMenuItem("400%");
            item.setActionCommand("zoom400");
            item.addActionListener(this);
            zoomMenu.remove(0);
            zoomMenu.add(item, 0);
        } else if (cmd.equals("preferences")) {
            // The preferences come from the designer and their window is shown with this frame as
            // owner.
            DesignerPreferences prefs = td.getPreferences();
            prefs.displayWindow(this);
        } else if (cmd.equals("adddefaultguides")) {
            td.addDefaultGuideLines();
        }
    }

    /**
     * e.getItem() is the check-box item itself, which identifies the option; the method runs on
     * both selection and deselection.
     */
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getItem();

        if (source == showRuler) {
            td.showRuler(showRuler.isSelected());
        } else if (source == showLayerGuides) {
            td.enableLayerGuides(showLayerGuides.isSelected());
        } else if (source == showCustomGuides) {
            td.enableCustomGuides(showCustomGuides.isSelected());
        } else if (source == enableSnapToGrid) {

            // Turning snap off asks for confirmation; turning it on skips the dialog, so answer
            // stays -1 and the change is applied. Closing the dialog also returns -1, so it turns
            // snap off like Yes.
            int answer = -1;
            if (!enableSnapToGrid.isSelected()) {
                answer = JOptionPane.showConfirmDialog(this, "Turning off Snap-To-Grid will make it more difficult for your images to be aligned. Would you like to turn off Snap-To-Grid?", "Turn off Snap-To-Grid?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            }
            if (answer != JOptionPane.NO_OPTION) {
                td.enableSnapToGrid(enableSnapToGrid.isSelected());
            } else {
                // Re-selecting the box fires another item event with snap selected, which applies
                // snap-on through the branch above without a dialog.
                enableSnapToGrid.setSelected(true);
            }
        }

        // The designer is re-laid-out and repainted after any of these changes.
        td.invalidate();
        td.validate();
        td.repaint();
    }

    /**
     * Each option ends up on only if grid options are enabled and its own flag is true, and the
     * designer and the check box get the same value. setSelected fires itemStateChanged when the
     * state changes, which applies the value to td a second time.
     */
    public void gridOptionsPressed(boolean isGridOptionsEnabled, boolean changeRuler, boolean changeLayerGuides, boolean changeCustomGuides) {
        td.showRuler(isGridOptionsEnabled && changeRuler);
        showRuler.setSelected(isGridOptionsEnabled && changeRuler);
        td.enableLayerGuides(isGridOptionsEnabled && changeLayerGuides);
        showLayerGuides.setSelected(isGridOptionsEnabled && changeLayerGuides);
        td.enableCustomGuides(isGridOptionsEnabled && changeCustomGuides);
        showCustomGuides.setSelected(isGridOptionsEnabled && changeCustomGuides);
    }

    public void enableDefaultGuidesButton(boolean enable) {
        addDefaultGuides.setEnabled(enable);
    }

    /**
     * Rebuilds slot 0 from the current factor, truncating toward zero: 0.5 gives " 50%" with
     * command "zoom50", 2.0 gives "200%" with "zoom200", and 0.333 gives " 33%". The leading space
     * under 100 matches the padded fixed labels.
     */
    public void zoomChanged() {
        int zoom = (int)(td.getZoomFactor() * 100);
        String menuLabel = "";
        if (zoom < 100) {
            menuLabel += " ";
        }
        menuLabel += zoom + "%";
        JMenuItem item = new JMenuItem(menuLabel);
        item.setActionCommand("zoom" + zoom);
        item.addActionListener(this);
        zoomMenu.remove(0);
        zoomMenu.add(item, 0);
    }

    /**
     * Fires for both the frame and the menu bar, and closes the designer's effects menu whenever
     * the pointer enters either one.
     */
    public void mouseEntered(MouseEvent me) {
        td.closeEffectsMenu();
    }

    public void mouseExited(MouseEvent me) {}

    public void mousePressed(MouseEvent me) {}

    public void mouseReleased(MouseEvent me) {}

    public void mouseClicked(MouseEvent me) {}

    /**
     * With DO_NOTHING_ON_CLOSE, the window hides only if close() saves successfully.
     */
    public void windowClosing(WindowEvent we) {
        close();
    }

    public void windowOpened(WindowEvent we) {}

    public void windowIconified(WindowEvent we) {}

    public void windowDeiconified(WindowEvent we) {}

    public void windowDeactivated(WindowEvent we) {}

    public void windowClosed(WindowEvent we) {}

    public void windowActivated(WindowEvent we) {}

    /**
     * In the designer view the canvas is resized at once. In edit mode the first resize with done
     * true starts a DelayThread with 100 ms, the shared flag, a callback and the frame. Later
     * resizes while done is false only call setCurrentTime with the current time.
     */
    public void componentResized(ComponentEvent e) {

        if (inTD) {
            td.revalidateCanvasSize();
        } else {
            if (done.value) {
                if (!done.value) {
                    thread.destroy();
                }
                thread = new DelayThread(done, 100L, new DelayThread.MethodObject() {
                    public void execute() {
                        // The callback refreshes the editor only while the shared flag is still
                        // false.
                        if (!FullScreenDesignerWindow.this.done.value) {
                            FullScreenDesignerWindow.this.updateEditImage();
                        }
                    }
                }, (JFrame)e.getSource());
                // done is cleared before start, so the callback sees a pending refresh and further
                // resizes take the setCurrentTime branch.
                done.value = false;
                thread.start();
            } else {
                thread.setCurrentTime(System.currentTimeMillis());
            }
        }
    }

    public void componentHidden(ComponentEvent e) {}

    public void componentMoved(ComponentEvent e) {}

    public void componentShown(ComponentEvent e) {}
}
