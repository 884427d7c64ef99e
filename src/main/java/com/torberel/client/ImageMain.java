/*
 * Builds and runs the main frame: its constructor makes the designer menus, the tabbed content
 * with its two side columns and the menu bar, then starts the import watcher, an optional project
 * file server and the start-up chain of update check, registration and welcome screens. Only one
 * project is open at a time, and it is held with a lock on its folder. openProject and
 * closeProject hand that project to every tab, rebuild the menu bar and use setProjCompsEnabled to
 * enable or grey out everything that needs a project. Menu and toolbar actions reach
 * actionPerformed as command strings, and any command not matched there goes to the template
 * designer commands, which act on the selected designer tab. Window events send closing to
 * systemExit and pass the iconified state on to the registered dialogs.
 */
package com.torberel.client;

import com.torberel.client.album.AlbumMain;
import com.torberel.client.album.flush.EditCanvasSize;
import com.torberel.client.album.flush.FlushAlbumDesigner;
import com.torberel.client.album.flush.FullScreenDesignerTab;
import com.torberel.client.album.flush.FullScreenDesignerWindow;
import com.torberel.client.album.flush.ManageTemplates;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.client.labtemplates.LabTemplateDesignerContainer;
import com.torberel.client.lightroom.LightroomImportWatcher;
import com.torberel.client.lightroom.LightroomPluginFiles;
import com.torberel.client.network.FileDispatcher;
import com.torberel.client.network.FileServer;
import com.torberel.client.projectionsales.ProjectionPreferences;
import com.torberel.client.proofing.Proofing;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumManager;
import com.torberel.core.DigitalException;
import com.torberel.core.design.ProofDesignTool;
import com.torberel.core.file.FileLockManager;
import com.torberel.core.importer.ImportController;
import com.torberel.core.manage.order.OrderManageConfigData;
import com.torberel.core.manage.order.OrderManageTool;
import com.torberel.core.studio.StudioCatalogManager;
import com.torberel.core.system.SystemCatalog;
import com.torberel.core.system.SystemCatalogManager;
import com.torberel.imagealigner.view.FileSaveListener;
import com.torberel.imagealigner.view.IAPanelListener;
import com.torberel.imagealigner.view.ImageAlignerPanel;
import com.torberel.ui.DisposableJDialog;
import com.torberel.utils.GlobalHotkeyManager;
import com.torberel.utils.ImageData;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.ProgressBarDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.WebUpdate;
import com.torberel.utils.account.RegistrationManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import layout.TableLayout;

/**
 * The main window. It holds the tabs (light table, image editor, invoicing, storefronts, digital
 * products and template designer), the album builder column and the image aligner column, and
 * its menus open every other screen. It owns the open project and the project's lock.
 */
public class ImageMain extends JFrame implements MouseListener, FrameMinimizedNotifier, ActionListener, ItemListener, ChangeListener, WindowListener {

    /**
     * The one main window, set first thing in the constructor.
     */
    public static ImageMain mainImageMain = null;

    /**
     * Prefix of the frame title built in updateTitle, and part of the header line that
     * setupErrorLogging writes.
     */
    public static final String PROGRAM_NAME = "LP Digital Studio";
    /**
     * Written with the program name into the log header, so each appended run in the log shows its
     * build.
     */
    public static final String BUILD_NUMBER = SystemPreferences.TORBEREL_BUILD;
    public static final String VERSION_NUMBER = SystemPreferences.TORBEREL_VERSION;

    /**
     * Edition flags, chosen once at start by -Dtorberel.edition: studio (the default), projection
     * (the studio with projection sales), cis (the studio that also opens template designer
     * projects), cis-standalone (the template designer alone) or projection-standalone (the
     * projection sales tool alone).
     */
    private static final String EDITION = System.getProperty("torberel.edition", "studio");
    /**
     * The property is read once, when the class loads. With no property EDITION is "studio", so
     * every flag is false except IS_DSLP, which is true for every edition except the two
     * standalone ones.
     */
    public static final boolean IS_STAND_ALONE_CIS = EDITION.equals("cis-standalone");
    /**
     * True for both "cis" and "cis-standalone".
     */
    public static final boolean IS_CIS = IS_STAND_ALONE_CIS || EDITION.equals("cis");
    public static final boolean IS_DSLP = !IS_STAND_ALONE_CIS && !EDITION.equals("projection-standalone");
    /**
     * True for "projection" and "projection-standalone". Only the standalone one also sets
     * IS_STAND_ALONE_PROJECTION, which makes showRegistrationOrWelcomeScreen ask for a lab.
     */
    public static final boolean IS_PROJECTION = EDITION.equals("projection") || EDITION.equals("projection-standalone");
    public static final boolean IS_STAND_ALONE_PROJECTION = EDITION.equals("projection-standalone");
    public static final boolean SHOW_TEMPLATE = true;

    /**
     * Opened in append mode inside TORBEREL_HOME_DIRECTORY, so every start adds to the output of
     * earlier runs instead of replacing it.
     */
    private static final String ERROR_LOG_FILE_NAME = "error_log.txt";
    private static final String FRAME_ICON = "icon.gif";
    /**
     * TableLayout takes these as pixel widths. showAlbumColumn puts 270 into column 0 and
     * showImageAlignerColumn puts 340 into column 2, and either column goes back to 0 when hidden.
     */
    private static final double ALBUM_COLUMN_WIDTH = 270;
    private static final double IMAGE_ALIGNER_COLUMN_WIDTH = 340;
    /**
     * Upper bound on the entries in Recent Projects. A shorter history gives fewer items.
     */
    private static final int RECENT_PROJECTS_SHOWN = 5;

    /**
     * The lab is Millers, before and after its lab-server change: set by openProject from the
     * project's lab, false for other labs.
     */
    public boolean bIsMillers = false;
    public boolean bIsMillersPostLabServerChange = false;

    /**
     * Grid options of the template designer menus, set by FullScreenDesignerTab.
     */
    public JCheckBoxMenuItem showRuler = null;
    public JCheckBoxMenuItem showLayerGuides = null;
    public JCheckBoxMenuItem showCustomGuides = null;

    /**
     * Created in buildDisplay. showBuildAlbum checks it for null because it can run before the
     * toolbar exists.
     */
    public ImageMainToolbar imageMainToolbar1 = null;

    /**
     * An import progress dialog parked here while the window is iconified; disposed on restore.
     */
    public JDialog waitToHide = null;

    /**
     * Null means no project is open. closeProject returns true at once in that state, and
     * createMenuBar enables the project items only when it is non-null.
     */
    private ImageProject iProject = null;
    /**
     * Null when no project is open or when locking failed with an IOException. closeProject
     * unlocks only when it is non-null.
     */
    private FileLockManager projectLockManager = null;
    /**
     * Starts at the add-images directory from the preferences. Dialogs can move it through
     * setFileLastAccessed so the next file choice starts where the last one ended.
     */
    private File fileLastAccessed = SystemPreferences.getAddImagesDirectory();

    /**
     * Three columns: 0 holds the album builder, 1 the tabs and 2 the image aligner. Row 0 holds
     * the toolbar. Only the widths of columns 0 and 2 change after construction.
     */
    private TableLayout mainLayout = null;
    private JTabbedPane tabbedPane = null;
    private LightTablePanel lightTablePanel = null;
    private ImageEditor imageEditor = null;
    private InvoiceMain invoiceMain = null;
    private WebAlbumManager webAlbumManager = null;
    /**
     * Stays null when the Digital Products tab is turned off in the preferences at construction,
     * which is why every use checks for null.
     */
    private LabTemplateDesignerContainer labTemplateDesignerContainer = null;
    private FullScreenDesignerTab fullScreenDesignerTab = null;
    private AlbumMain albumMain = null;
    /**
     * Built by the first call to showImageAligner and reused after that. Until then every use
     * checks for null.
     */
    private ImageAlignerPanel imageAlignerPanel = null;
    /**
     * Records the state of the album builder toggle. showAlbumColumn(true) reads it, so after the
     * full-screen album designer ends the column comes back only if the toggle is still on.
     */
    private boolean bAlbumColumnShown = false;

    /**
     * The separate composite designer window. showTemplateDesigner sets it only when the window
     * accepted its registration. closeProject closes and disposes it and sets it back to null.
     */
    private FullScreenDesignerWindow templateDesigner = null;
    /**
     * At most one per open project. showProofingDesigner reuses it, and nullFolioDesigner or
     * closeProject clears it.
     */
    private ProofDesignTool folioDesigner = null;
    /**
     * Created only once a lab catalog can be found, so it can stay null in a lab-lite build until
     * a project is open. systemExit shuts it down through dropOrderManageTool.
     */
    private OrderManageTool orderManageTool = null;
    private ImportController importController = null;
    private LightroomImportWatcher lightroomImportWatcher = null;
    /**
     * Null when sharing is off in the preferences or when the port could not be opened.
     */
    private FileServer fileServer = null;

    /**
     * Dialogs told when the frame is iconified or restored. Every access locks this list, and
     * notification works on a copy.
     */
    private ArrayList minimizedListeners = new ArrayList();

    /**
     * Menu items that need an open project; createMenuBar refills the list.
     */
    private ArrayList projectItems = new ArrayList();
    /**
     * Kept apart from projectItems because it is enabled when a lab exists, not when a project is
     * open.
     */
    private JMenuItem preferencesItem = null;

    /**
     * The template designer's menus are built once, so their state survives createMenuBar. They
     * show only while the Template Designer tab is selected.
     */
    private JMenu tdFileMenu = null, tdEditMenu = null, tdLayoutMenu = null, tdGridMenu = null, tdZoomMenu = null, tdTemplatesMenu = null;
    /**
     * Built once in buildDesignerMenus. Undo and redo start disabled and change only through
     * enableUndo and enableRedo.
     */
    private JMenuItem undoMenuItem = null, redoMenuItem = null, showTools = null, tdSlideShowItem = null, tdPreferencesItem = null;
    /**
     * Kept as a field so enableDefaultGuidesButton can reach the item after the menu is built.
     */
    private JMenuItem enableSnapToGrid = null, addDefaultGuides = null;
    /**
     * Designer items that need an open canvas (enable/disableStandaloneTDComponents).
     */
    private ArrayList tdCanvasItems = new ArrayList();

    /**
     * The order of the first steps matters. createMenuBar adds the designer menus and reads the
     * first item of the designer File menu, so those menus must exist first. disableProjComps
     * needs the tabs and the toolbar that buildDisplay creates.
     */
    public ImageMain() {
        super(PROGRAM_NAME);
        // GlobalHotkeyManager, SystemPreferences and the screens built below read this field.
        mainImageMain = this;

        buildDesignerMenus();
        buildDisplay();
        createMenuBar();
        // No project exists yet, so every tab after the light table is disabled, the light table
        // is selected and the album builder is hidden with its toggle off and disabled.
        disableProjComps();

        // The returned instance is not kept.
        GlobalHotkeyManager.getInstance();

        // Loads product.xml and checks trials and products on the vendor server in a thread. Every
        // registration check needs this first.
        Registration.setupRegisteredComponents(0);

        // One controller is shared: the watcher feeds imports into it, and
        // getProjectImportControllers hands it to the open-project lists.
        importController = new ImportController(this);
        lightroomImportWatcher = new LightroomImportWatcher(importController);
        SystemPreferences.getLightroomPrefsController().setLightroomImportWatcher(lightroomImportWatcher);
        // The watch starts only when the plugin files are installed. Otherwise the watcher exists
        // but is idle until something else starts it.
        if (LightroomPluginFiles.getInstance().isPluginInstalled()) {
            lightroomImportWatcher.startWatch();
        }

        // If the server cannot bind, the error is logged, fileServer stays null and the program
        // runs on without project sharing. systemExit then skips stopping it.
        if (SystemPreferences.isServerEnabled()) {
            try {
                fileServer = new FileServer(FileServer.DEFAULT_PORT);
                fileServer.start();
            } catch (IOException e) {
                System.err.println(new StringBuffer("Unable to share projects on port ").append(FileServer.DEFAULT_PORT).append(": ").append(e).toString());
                fileServer = null;
            }
        }

        // The close button alone does nothing, so closing always goes through windowClosing and
        // systemExit, which can be refused when the user keeps an unsaved canvas.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        // The frame gets the full screen size and the origin as its bounds as well as the
        // maximized request, so it covers the screen even where maximizing is not applied.
        Dimension screen = getToolkit().getScreenSize();
        setSize(screen);
        setLocation(0, 0);
        JavaFuncs.setMaximizedBoth(this);
        setVisible(true);

        // Runs after the frame is visible because the update, registration and welcome dialogs it
        // may open use this frame as their parent.
        runHotFixCheck();

        // Auto-update and order management start only after the welcome chain has run. The three
        // true flags create the tool if order management is on, start its order updater and show
        // its status.
        WebUpdate.runAutoUpdate(this);
        queryOrderManagementIfEnabled(true, true, true);
    }

    /**
     * Sends System.out and System.err to the log file in the TorbeRel home, appending.
     */
    public static void setupErrorLogging() {
        try {
            // mkdirs makes the home directory on first use, so opening the log file does not fail
            // just because the directory is missing.
            File dir = new File(SystemPreferences.TORBEREL_HOME_DIRECTORY);
            dir.mkdirs();
            // The first true opens the file in append mode. The second makes the PrintStream flush
            // on every println, so entries reach the file even if the process ends abruptly.
            PrintStream log = new PrintStream(new FileOutputStream(new File(dir, ERROR_LOG_FILE_NAME), true), true);
            System.setOut(log);
            System.setErr(log);
            // This header separates one run from the next in the appended log.
            System.err.println(new StringBuffer("---- ").append(PROGRAM_NAME).append(" ").append(BUILD_NUMBER).append(" started ").append(new Date()).toString());
        } catch (IOException e) {
            // The output stays on the console.
            e.printStackTrace();
        }
    }

    /**
     * @param theme index into SystemPreferences.SYSTEM_THEME_NAMES, or -1 for the saved choice.
     *              The themed look and feel needs Synthetica on the class path; without it, or
     *              for the "default" theme, the system look and feel is used.
     */
    public static void setupLookAndFeel(int theme) {
        // -1 means the saved preference, so callers can force a theme or use the stored one.
        if (theme == -1) {
            theme = SystemPreferences.getLookNFeelTheme();
        }
        LookAndFeel laf = null;
        // An index out of range, or the theme named "default", leaves laf null and leads to the
        // system look and feel. For example, index 3 with three theme names falls back to the
        // system look.
        if (theme >= 0 && theme < SystemPreferences.SYSTEM_THEME_NAMES.length && !"default".equals(SystemPreferences.SYSTEM_THEME_NAMES[theme])) {
            // The helper returns a plain Object, so the instanceof test also turns a null or an
            // unexpected result into the system fallback.
            Object synthetica = JavaFuncs.getNewSyntheticaBlackMoonLookAndFeelInstance();
            if (synthetica instanceof LookAndFeel) {
                laf = (LookAndFeel) synthetica;
            }
        }
        try {
            if (laf != null) {
                // Both file chooser options are set on the instance before it is installed, so
                // they apply from the first chooser the program opens.
                JavaFuncs.setExtendedFileChooserEnabled(laf, false);
                JavaFuncs.setRememberFileChooserPreferences(laf, false);
                UIManager.setLookAndFeel(laf);
            } else {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
        } catch (Exception e) {
            System.err.println(new StringBuffer("Unable to set the look and feel: ").append(e).toString());
        }
    }

    /**
     * Content pane: the toolbar across the top; below it the album column, the tabs and the image
     * aligner column. Both columns start at width 0.
     */
    private void buildDisplay() {
        // The frame icon is skipped on Mac. A missing icon resource leaves the platform default
        // icon.
        if (!SystemPreferences.isMac) {
            ImageIcon icon = SystemResources.getImageIcon(FRAME_ICON);
            if (icon != null) {
                setIconImage(icon.getImage());
            }
        }

        // Columns {0, FILL, 0}: both side columns start hidden and the tab column takes the rest
        // of the width. Rows {PREFERRED, FILL}: the toolbar gets its preferred height and the
        // content row gets the rest.
        double[][] size = { { 0, TableLayout.FILL, 0 }, { TableLayout.PREFERRED, TableLayout.FILL } };
        mainLayout = new TableLayout(size);
        Container c = getContentPane();
        c.setLayout(mainLayout);

        imageMainToolbar1 = new ImageMainToolbar();
        // "0,0,2,0" spans the toolbar from column 0 to column 2 in row 0, so it keeps the full
        // width whichever side columns are shown.
        c.add(imageMainToolbar1, "0,0,2,0");

        tabbedPane = new JTabbedPane();
        // The light table must stay the first tab. setProjCompsEnabled treats index 0 as the tab
        // that never gets disabled and selects it when the project closes.
        tabbedPane.addTab("Light Table", lightTablePanel = new LightTablePanel(this));
        tabbedPane.addTab("Edit Image", imageEditor = new ImageEditor());
        tabbedPane.addTab("Invoicing", invoiceMain = new InvoiceMain(this));
        webAlbumManager = new WebAlbumManager(this);
        tabbedPane.addTab("Storefronts", webAlbumManager.getScrollPanel());
        // When the preference is off, this tab is never created, labTemplateDesignerContainer
        // stays null and the Template Designer tab moves up one index.
        if (SystemPreferences.getShowDigitalProductsTab()) {
            tabbedPane.addTab("Digital Products", labTemplateDesignerContainer = new LabTemplateDesignerContainer(this));
        }
        // Built after the digital products tab, so FullScreenDesignerTab.me is this tab.
        tabbedPane.addTab("Template Designer", fullScreenDesignerTab = new FullScreenDesignerTab(this));
        // The listener is added after all tabs, so the selection of the first tab made by addTab
        // does not reach stateChanged while the frame is still being built.
        tabbedPane.addChangeListener(this);
        c.add(tabbedPane, "1,1");

        albumMain = new AlbumMain(this);
        // The album desktop sits in column 0, which has width 0 until showBuildAlbum shows it.
        c.add(albumMain.desktop, "0,1");
    }

    /**
     * The main toolbar.
     */
    public class ImageMainToolbar extends JToolBar {
        /**
         * Its action command "buildalbum" sends clicks through actionPerformed to
         * buildAlbumPressed, which can undo the selection when registration is refused.
         */
        public JToggleButton jtBuildAlbum = null;

        public ImageMainToolbar() {
            setFloatable(false);
            jtBuildAlbum = new JToggleButton("Album Builder");
            jtBuildAlbum.setToolTipText("Show or hide the album builder");
            jtBuildAlbum.setActionCommand("buildalbum");
            jtBuildAlbum.addActionListener(ImageMain.this);
            // Not focusable, so clicking the toggle leaves keyboard focus in the tab content.
            JavaFuncs.setFocusable(jtBuildAlbum, false);
            add(jtBuildAlbum);
        }
    }

    /* ------------------------------------------------------------------ start-up */

    /**
     * The forced hot fix runs once: until it has, the update list is checked first. A list ends
     * in forceUpdate, which restarts the program or opens the welcome screen itself.
     */
    private void runHotFixCheck() {
        // The preference stays false until setHotFixCompleted(true) saves it. Until then every
        // start asks the update service first.
        if (!SystemPreferences.getHasUserRunForcedHotFix()) {
            WebUpdate webUpdate = new WebUpdate(this);
            ArrayList list = null;
            try {
                // A failed check is only logged. The list stays null and start-up goes on to the
                // welcome chain.
                list = webUpdate.checkForUpdates();
            } catch (Exception e) {
                System.err.println(new StringBuffer("Unable to check for updates: ").append(e).toString());
            }
            // A null or empty list also goes on to showRegistrationOrWelcomeScreen. Only a list
            // with entries takes the forceUpdate path and returns early.
            if (list != null && list.size() > 0) {
                webUpdate.forceUpdate(list);
                return;
            }
        }
        showRegistrationOrWelcomeScreen();
    }

    /**
     * Opens the account wizard when there is no photographer ID, the lab choice of the projection
     * edition when no lab is set, then the welcome screen. Each is modal.
     */
    public void showRegistrationOrWelcomeScreen() {
        // Each dialog is modal, so the lab choice and the welcome screen wait until the account
        // wizard has closed.
        if ("".equals(Registration.getPhotographerID())) {
            new RegistrationManager(this);
        }
        // The lab choice is asked only in the projection-standalone edition and only while no lab
        // is set.
        if (IS_STAND_ALONE_PROJECTION && !ProjectionPreferences.isLabSet()) {
            new ChooseStandAlone(this);
        }
        new ImageMainWelcome(this).showWelcomeWindow();
    }

    public void setHotFixCompleted(boolean b) {
        // The preferences are saved at once, so the flag persists even if the program ends before
        // systemExit saves again.
        SystemPreferences.setHasUserRunForcedHotFix(b);
        SystemPreferences.saveSystemPreferences();
    }

    /**
     * Closes the project (the user may cancel on an unsaved canvas), stops the background
     * services, saves the preferences and ends the program.
     */
    public void systemExit() {
        // A refusal from closeProject stops the exit before any service is stopped, so the program
        // keeps running unchanged.
        if (!closeProject()) {
            return;
        }
        // Services stop only after the project is saved and unlocked. The preferences are saved
        // last, so changes made while closing are written too.
        if (lightroomImportWatcher != null) {
            lightroomImportWatcher.stopWatch();
        }
        if (fileServer != null) {
            try {
                fileServer.stopServer();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        dropOrderManageTool();
        SystemPreferences.saveSystemPreferences();
        System.exit(0);
    }

    /* ------------------------------------------------------------------ project */

    public ImageProject getProject() {
        // Null while no project is open.
        return iProject;
    }

    /**
     * The project's lab, else the built-in lab of a premier build; null in a lab-lite build with
     * no project open.
     */
    public LabPrintLab getLab() {
        // The project's lab wins. A project whose lab is null falls back to the premier lab just
        // as having no project does.
        if (iProject != null && iProject.getLab() != null) {
            return iProject.getLab();
        }
        return LabManager.getInstance().getPremierLab();
    }

    public boolean isLabLite() {
        // Lab-lite is the standard version of LabManager, the case in which getLab can return
        // null.
        return LabManager.getInstance().isStandardVersion();
    }

    /**
     * Locks the project's folder and makes it the open project.
     *
     * @return null when opened and locked, "" when opened without a lock, otherwise the name of
     *         the computer holding the lock; the project is then not opened.
     */
    public String openProject(ImageProject p) {
        // Stays null on the normal path and becomes "" only when locking throws an IOException.
        String result = null;
        // The lock is taken on the project's folder, so two instances that open the same folder,
        // even from different computers, see each other's lock.
        FileLockManager lockManager = new FileLockManager(new ProjectLockInfo(), p.getProjectDir());
        try {
            // A non-null map means someone else holds the lock and describes that holder. null
            // means this instance now holds it.
            Map holder = lockManager.lock();
            if (holder != null) {
                // The loaded project is released and iProject is left as it was, so whatever
                // project state existed before the call stays in place.
                ImageProjectManager.getInstance().releaseProject(p);
                Object host = holder.get(ProjectLockInfo.HOST_NAME);
                // A missing or empty host name is reported as "Unknown Computer". That keeps ""
                // for the lock-failure case alone, which callers such as openRecentProject treat
                // differently.
                return (host == null || "".equals(host)) ? "Unknown Computer" : host.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No lock is held, so lockManager becomes null and closeProject will not try to
            // unlock. The project still opens.
            lockManager = null;
            result = "";
        }

        // From here the project is open, whether locked or not.
        projectLockManager = lockManager;
        iProject = p;
        // Miller's orders take their own path in CreateOrder and Proofing; the lab's catalog tells.
        SystemCatalog labCatalog = getLab() == null ? null : new SystemCatalogManager(SystemPreferences.getTorbeRelLabDirs(), SystemPreferences.getLabLiteLabsDirectory()).getCatalog(getLab().getLabID());
        bIsMillers = bIsMillersPostLabServerChange = labCatalog != null && labCatalog.isMillerCatalog();

        // Each tab gets the new project. The invoice pane is rebuilt at once only when it is
        // showing, because stateChanged rebuilds it whenever it is selected later.
        fullScreenDesignerTab.setProject(p);
        if (labTemplateDesignerContainer != null) {
            labTemplateDesignerContainer.setProject(p);
        }
        invoiceMain.updateProject();
        if (tabbedPane.getSelectedComponent() == invoiceMain) {
            invoiceMain.setPane();
        }
        webAlbumManager.setProject(p);
        if (imageAlignerPanel != null) {
            imageAlignerPanel.setProject(p);
        }
        lightTablePanel.setProject(p);
        // The editor is cleared so it does not go on showing an image from the previous project.
        imageEditor.setImageData(null);

        // These run after iProject is set, because the title reads the project name and lab, and
        // createMenuBar enables the project items only when iProject is non-null.
        updateTitle();
        createMenuBar();
        enableProjComps();
        // Order management needs the lab, known from now on; an existing tool learns the project.
        if (orderManageTool == null) {
            queryOrderManagementIfEnabled(true, true, true);
        } else if (orderManageTool.getStudioProjectManager().openProject(p.getProjectID()) == null) {
            orderManageTool.getStudioProjectManager().openProject(p.getProjectDir(), SystemPreferences.getProjectFile(p.getProjectDir()));
        }
        // null or "", matching the return contract. Host names were already returned above.
        return result;
    }

    /**
     * Closes the open project: designers first (false when the user keeps an unsaved canvas), then
     * the album, then save, release and unlock.
     */
    public boolean closeProject() {
        // With nothing open this reports success, so systemExit and the New Project command go on
        // without asking anything.
        if (iProject == null) {
            return true;
        }
        // Designers close in this order, and the first refusal returns false with the project
        // still open. Designers that closed before the refusal stay closed.
        if (!closeDesignerTab(fullScreenDesignerTab)) {
            return false;
        }
        if (labTemplateDesignerContainer != null && !closeDesignerTab(labTemplateDesignerContainer)) {
            return false;
        }
        if (templateDesigner != null) {
            if (!templateDesigner.close()) {
                return false;
            }
            // The window is disposed only after it agreed to close, then set to null so the next
            // showTemplateDesigner builds a new one.
            templateDesigner.dispose();
            templateDesigner = null;
        }
        if (folioDesigner != null) {
            // The proofing designer cannot refuse. Its field is cleared here because the designer
            // belongs to the project being closed.
            folioDesigner.exitDesigner();
            folioDesigner = null;
        }
        // The full-screen album designer is ended before the album file closes, so it does not
        // keep working on a closed album.
        if (albumMain.isInFullScreenAlbumDesigner()) {
            albumMain.killFullScreenDesigner();
        }
        albumMain.closeAlbumFile();
        if (imageAlignerPanel != null) {
            imageAlignerPanel.close();
        }

        // The project is saved before it is released and unlocked, so no other instance can take
        // the lock while the save is still unwritten.
        ImageProject p = iProject;
        p.saveProject();
        iProject = null;
        ImageProjectManager.getInstance().releaseProject(p);
        if (projectLockManager != null) {
            projectLockManager.unlock();
            projectLockManager = null;
        }

        // Every tab is told there is no project only after the project state has been dropped, the
        // reverse of the order in openProject.
        fullScreenDesignerTab.setProject(null);
        if (labTemplateDesignerContainer != null) {
            labTemplateDesignerContainer.setProject(null);
        }
        // The invoice is cleared before updateProject, so the pane is rebuilt from no project
        // rather than from the old invoice.
        invoiceMain.clearInvoice();
        invoiceMain.updateProject();
        lightTablePanel.setProject(null);
        imageEditor.setImageData(null);

        updateTitle();
        createMenuBar();
        // Besides greying items out, this selects the light table and hides the album column, so
        // the next project starts from the same view.
        disableProjComps();
        return true;
    }

    /**
     * A designer tab's close hides it; a tab stays visible while selected.
     */
    private boolean closeDesignerTab(FullScreenDesignerTab tab) {
        // close can refuse, but the visibility is set either way. The selected tab stays visible
        // and every other designer tab is hidden.
        boolean closed = tab.close();
        tab.setVisible(tabbedPane.getSelectedComponent() == tab);
        return closed;
    }

    /**
     * Lab information of a loading project is in: refresh the title and menus.
     */
    public void projectChanged() {
        // The update is put on the event dispatch thread, so callers on a loading thread do not
        // touch Swing directly.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateTitle();
                createMenuBar();
            }
        });
    }

    private void updateTitle() {
        // For example, a project "Wedding" with lab "Lab A" gives "LP Digital Studio - Wedding
        // (Lab A)". With no project only the program name shows, and a null lab name drops the
        // parentheses.
        StringBuffer title = new StringBuffer(PROGRAM_NAME);
        if (iProject != null) {
            title.append(" - ").append(iProject.getProjectName());
            LabPrintLab lab = getLab();
            if (lab != null && lab.getLabName() != null) {
                title.append(" (").append(lab.getLabName()).append(")");
            }
        }
        setTitle(title.toString());
    }

    public File getFileLastAccessed() {
        return fileLastAccessed;
    }

    public void setFileLastAccessed(File f) {
        fileLastAccessed = f;
    }

    /**
     * The import controllers whose tasks the open-project lists show.
     */
    public List getProjectImportControllers() {
        // The list holds at most one controller. It is empty only if called before the constructor
        // created the controller.
        ArrayList list = new ArrayList();
        if (importController != null) {
            list.add(importController);
        }
        return list;
    }

    /* ------------------------------------------------------------------ tabs and columns */

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    public LightTablePanel getLightTablePanel() {
        return lightTablePanel;
    }

    public ImageEditor getImageEditor() {
        return imageEditor;
    }

    public InvoiceMain getInvoiceMain() {
        return invoiceMain;
    }

    public FullScreenDesignerTab getFullScreenDesignerTab() {
        return fullScreenDesignerTab;
    }

    public AlbumMain getAlbumMain() {
        return albumMain;
    }

    /**
     * @return the composite designer window while it shows, else the Template Designer tab
     */
    @SuppressWarnings("unchecked")
    public <T extends Component & com.torberel.client.album.flush.FullScreenDesigner> T getTemplateDesigner() {
        // The unchecked cast lets callers take either object as a Component that is also a
        // FullScreenDesigner. A window that exists but is hidden counts as absent, so the tab is
        // returned.
        return (T) (templateDesigner != null && templateDesigner.isVisible() ? templateDesigner : fullScreenDesignerTab);
    }

    /**
     * Opens the composite designer; the window refuses itself when its registration is refused,
     * and is then left out.
     */
    public void showTemplateDesigner() {
        // An existing window is shown again and brought forward instead of being built a second
        // time.
        if (templateDesigner != null) {
            templateDesigner.setVisible(true);
            templateDesigner.toFront();
            return;
        }
        FlushAlbumDesigner designer = new FlushAlbumDesigner(this);
        // A null template designer means the window refused itself. It is disposed, and the field
        // stays null so the next call tries again.
        if (designer.getTemplateDesigner() == null) {
            designer.dispose();
            return;
        }
        templateDesigner = designer;
    }

    public void editImage(ImageData iData) {
        editImage(iData, false);
    }

    public void editImage(ImageData iData, boolean fromInvoice) {
        // The editor tab is selected first and then gets its image and the invoice flag, so the
        // shown editor always holds the passed image.
        tabbedPane.setSelectedComponent(imageEditor);
        imageEditor.setImageData(iData);
        imageEditor.setCameFromInvoice(fromInvoice);
    }

    /**
     * Shows the light table with the image selected, switching to all images when the current
     * group lacks it.
     */
    public void goToImage(ImageData iData) {
        tabbedPane.setSelectedComponent(lightTablePanel);
        LightTable lt = lightTablePanel.getLightTable();
        // contains checks the images of the current group. When the image is missing and a project
        // is open, the view switches to the project's all-images group before moving to it. With
        // no project it moves to the image directly.
        if (!lt.getAllImages().contains(iData) && iProject != null) {
            lightTablePanel.setSelectedGroup(iProject.getAllGroup());
        }
        lt.goToImage(iData);
    }

    /**
     * Shows or hides the album builder column; its toolbar toggle follows.
     */
    public void showBuildAlbum(boolean b) {
        // Stored before showAlbumColumn, which reads it to decide whether the column shows.
        bAlbumColumnShown = b;
        // setSelected on a toggle button fires no action event, so syncing the toggle here does
        // not call back into buildAlbumPressed.
        if (imageMainToolbar1 != null && imageMainToolbar1.jtBuildAlbum.isSelected() != b) {
            imageMainToolbar1.jtBuildAlbum.setSelected(b);
        }
        showAlbumColumn(true);
    }

    /**
     * false hides the album column while the full-screen album designer holds AlbumMain; true
     * shows it again if the album builder is on.
     */
    public void showAlbumColumn(boolean b) {
        boolean shown = b && bAlbumColumnShown;
        // For example, b true with the builder on gives column 0 a width of 270. Either flag false
        // gives 0 and hides the desktop.
        mainLayout.setColumn(0, shown ? ALBUM_COLUMN_WIDTH : 0);
        albumMain.desktop.setVisible(shown);
        refreshContentPane();
    }

    /**
     * The image aligner column, created on first use (its registration panel needs the
     * registration data).
     */
    private void showImageAligner() {
        // If the registration check fails, nothing is built or shown.
        if (!Registration.showImageAlignerRegistrationMessage(this)) {
            return;
        }
        // Built and wired once. Later calls only reopen it with the current selection.
        if (imageAlignerPanel == null) {
            imageAlignerPanel = new ImageAlignerPanel();
            imageAlignerPanel.addPanelListener(new IAPanelListener() {
                // Hiding and closing the panel both collapse column 2, and the panel object is
                // kept for the next open.
                public void panelHidden() {
                    showImageAlignerColumn(false);
                }

                public void panelClosed() {
                    showImageAlignerColumn(false);
                }
            });
            // A result saved from the aligner is imported into the open project.
            imageAlignerPanel.addFileSaveListener(new FileSaveListener() {
                public void fileSaved(File file) {
                    // The saved file is imported only while a project is open. With none, the
                    // saved file is left where it is.
                    if (iProject != null)
                        new ImportDirectory(new File[] { file }, iProject, ImageMain.this, null);
                }
            });
            // "2,1" is the third column in the content row, which stays at width 0 until
            // showImageAlignerColumn widens it.
            getContentPane().add(imageAlignerPanel, "2,1");
            // Gets the project that is open at creation. openProject keeps it up to date after
            // that.
            imageAlignerPanel.setProject(iProject);
        }
        // The aligner opens with whatever images the light table has selected at that moment.
        imageAlignerPanel.open(getLightTablePanel().getLightTable().getSelectedImages());
        showImageAlignerColumn(true);
    }

    private void showImageAlignerColumn(boolean b) {
        // 340 pixels when shown, 0 when hidden, and the panel's visibility follows the same flag.
        mainLayout.setColumn(2, b ? IMAGE_ALIGNER_COLUMN_WIDTH : 0);
        imageAlignerPanel.setVisible(b);
        refreshContentPane();
    }

    private void refreshContentPane() {
        Container c = getContentPane();
        // invalidate, then validate, lays out the content again with the new column widths.
        // repaint then draws the result.
        c.invalidate();
        c.validate();
        c.repaint();
    }

    public void stateChanged(ChangeEvent ce) {
        // This runs on every selection change, including the ones made by code, such as in
        // setProjCompsEnabled.
        Component comp = tabbedPane.getSelectedComponent();
        if (comp == fullScreenDesignerTab && !Registration.showTemplateDesignerRegistrationMessage(this)) {
            // Selecting the light table fires stateChanged again and that call updates the menus,
            // so this one returns without updating them.
            tabbedPane.setSelectedComponent(lightTablePanel);
            return;
        }
        // The invoice pane is rebuilt each time its tab is selected, so it reflects any project
        // change made while it was hidden.
        if (comp == invoiceMain) {
            invoiceMain.setPane();
        }
        // The designer menus show only while the Template Designer tab is selected.
        updateDesignerMenus();
    }

    /* ------------------------------------------------------------------ enabling */

    /**
     * Greys out what needs a project: the project menu items, every tab but the light table and
     * the album builder.
     */
    public void disableProjComps() {
        setProjCompsEnabled(false);
    }

    private void enableProjComps() {
        setProjCompsEnabled(true);
    }

    private void setProjCompsEnabled(boolean b) {
        // Tabs from index 1 on follow the flag. Index 0, the light table, is always enabled.
        setProjectItemsEnabled(b);
        for (int i = 1; i < tabbedPane.getTabCount(); i++) {
            tabbedPane.setEnabledAt(i, b);
        }
        // When disabling, the selection moves to the light table so no disabled tab stays
        // selected, and the album builder is hidden with its toggle cleared.
        if (!b) {
            tabbedPane.setSelectedIndex(0);
            showBuildAlbum(false);
        }
        // The album toggle can be used only with a project, matching the tabs.
        imageMainToolbar1.jtBuildAlbum.setEnabled(b);
    }

    private void setProjectItemsEnabled(boolean b) {
        Iterator itr = projectItems.iterator();
        while (itr.hasNext()) {
            ((JMenuItem) itr.next()).setEnabled(b);
        }
        // New Composite is added with needsProject false, so it is not in projectItems. It is
        // enabled by position here, so it must stay the first item of the designer File menu.
        tdFileMenu.getItem(0).setEnabled(b); // New Composite
        // Preferences read the lab.
        if (preferencesItem != null) {
            // This does not depend on b: a premier build has a lab even with no project, so
            // Preferences stays usable in that case.
            preferencesItem.setEnabled(getLab() != null);
        }
    }

    /**
     * Template designer items that need an open canvas.
     */
    public void enableStandaloneTDComponents() {
        setTDCanvasItemsEnabled(true);
    }

    public void disableStandaloneTDComponents() {
        setTDCanvasItemsEnabled(false);
    }

    /**
     * Only items built with needsCanvas true are in this list. Undo, redo and the edit items have
     * their own switches.
     */
    private void setTDCanvasItemsEnabled(boolean b) {
        Iterator itr = tdCanvasItems.iterator();
        while (itr.hasNext()) {
            ((JMenuItem) itr.next()).setEnabled(b);
        }
    }

    /* ------------------------------------------------------------------ menus */

    /**
     * Rebuilds the menu bar: after project, project-list or lab changes.
     */
    public void createMenuBar() {
        // projectItems is emptied before the rebuild because addItem appends to it. Without this
        // it would keep items from earlier menu bars that are no longer shown.
        projectItems = new ArrayList();
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(buildProjectMenu());
        menuBar.add(buildViewMenu());
        menuBar.add(buildOrderMenu());
        menuBar.add(buildSetupMenu());
        // The designer menus are the same objects each time. A Swing component has only one
        // parent, so adding them here moves them off the old bar and keeps their checked and
        // enabled states.
        menuBar.add(tdFileMenu);
        menuBar.add(tdEditMenu);
        menuBar.add(tdLayoutMenu);
        menuBar.add(tdGridMenu);
        menuBar.add(tdZoomMenu);
        menuBar.add(tdTemplatesMenu);
        menuBar.add(buildHelpMenu());
        // Lets mouseEntered close the designer's effects menu when the pointer reaches the menu
        // bar.
        menuBar.addMouseListener(this);
        setJMenuBar(menuBar);
        // Uses iProject itself rather than a caller's flag, so a rebuild after a lab change keeps
        // the right enabled state.
        setProjectItemsEnabled(iProject != null);
        // The designer menus were just added visible again. This call hides them unless the
        // designer tab is selected.
        updateDesignerMenus();
        menuBar.revalidate();
        menuBar.repaint();
    }

    /**
     * After registration changed which products are enabled.
     */
    public void resetMenuBar() {
        // A full rebuild re-reads which products are registered. The frame is then laid out again
        // and repainted.
        createMenuBar();
        invalidate();
        validate();
        repaint();
    }

    /**
     * Every item reports to actionPerformed through its command string. needsProject items are
     * also added to projectItems so setProjectItemsEnabled can switch them.
     */
    private JMenuItem addItem(JMenu menu, String text, String cmd, boolean needsProject) {
        JMenuItem item = new JMenuItem(text);
        item.setActionCommand(cmd);
        item.addActionListener(this);
        menu.add(item);
        if (needsProject) {
            projectItems.add(item);
        }
        return item;
    }

    private JMenu buildProjectMenu() {
        JMenu menu = new JMenu("Project");
        menu.setMnemonic(KeyEvent.VK_P);
        JMenuItem item = addItem(menu, "New Project...", "newproject", false);
        // Ctrl+Shift+N, because plain Ctrl+N belongs to New Composite in the designer File menu.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
        item = addItem(menu, "Open Project...", "openproject", false);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
        addItem(menu, "Close Project", "closeproject", true);
        menu.addSeparator();
        addItem(menu, "Add Images...", "addimages", true);
        addItem(menu, "Manage Projects...", "manageprojects", false);
        menu.addSeparator();
        menu.add(buildRecentProjectsMenu());
        menu.addSeparator();
        addItem(menu, "Exit", "exit", false);
        return menu;
    }

    /**
     * The local projects saved most recently.
     */
    private JMenu buildRecentProjectsMenu() {
        JMenu menu = new JMenu("Recent Projects");
        // A null history leaves the menu empty, and it is disabled below.
        TorbeRelHistory history = TorbeRelHistory.buildHistory(false);
        if (history != null) {
            ArrayList entries = history.getEntriesNewestFirst();
            // At most RECENT_PROJECTS_SHOWN entries, newest first. For example, 8 entries give 5
            // items and 2 entries give 2.
            for (int i = 0; i < entries.size() && i < RECENT_PROJECTS_SHOWN; i++) {
                // final, so each listener keeps its own entry and opens that project, not the last
                // one in the loop.
                final TorbeRelHistory.Entry entry = (TorbeRelHistory.Entry) entries.get(i);
                JMenuItem item = new JMenuItem(entry.getName());
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        openRecentProject(entry);
                    }
                });
                menu.add(item);
            }
        }
        // A menu with no items is disabled instead of opening empty.
        menu.setEnabled(menu.getItemCount() > 0);
        return menu;
    }

    private JMenu buildViewMenu() {
        JMenu menu = new JMenu("View");
        menu.setMnemonic(KeyEvent.VK_V);
        addItem(menu, "Composite Designer", "compositedesigner", true);
        addItem(menu, "Slide Show", "slideshow", true);
        addItem(menu, "Compare Images", "compareimages", true);
        addItem(menu, "Print Light Table", "printlighttable", true);
        menu.addSeparator();
        addItem(menu, "Image Aligner", "imagealigner", true);
        // Shared designer items. updateDesignerMenus shows them only while the designer tab is
        // selected.
        menu.add(showTools);
        menu.add(tdSlideShowItem);
        return menu;
    }

    private JMenu buildOrderMenu() {
        JMenu menu = new JMenu("Order");
        menu.setMnemonic(KeyEvent.VK_O);
        addItem(menu, "Create Lab Order", "createorder", true);
        addItem(menu, "Batch Order", "batchorder", true);
        menu.addSeparator();
        addItem(menu, "Proof Ordering", "proofordering", true);
        addItem(menu, "Proofing Designer", "proofingdesigner", true);
        menu.addSeparator();
        // Not tied to a project. actionPerformed shows a message when no lab is known yet.
        addItem(menu, "Order Management", "ordermanagement", false);
        addItem(menu, "Projection Sales", "projectionsales", true);
        return menu;
    }

    private JMenu buildSetupMenu() {
        JMenu menu = new JMenu("Setup");
        menu.setMnemonic(KeyEvent.VK_S);
        // Kept in a field so setProjectItemsEnabled can enable it by the presence of a lab.
        preferencesItem = addItem(menu, "Preferences", "preferences", false);
        addItem(menu, "Pricing", "pricing", true);
        addItem(menu, "Packages", "packages", true);
        // The same designer preferences item is moved into each new Setup menu.
        menu.add(tdPreferencesItem);
        return menu;
    }

    private JMenu buildHelpMenu() {
        JMenu menu = new JMenu("Help");
        menu.setMnemonic(KeyEvent.VK_H);
        addItem(menu, "Register", "register", false);
        addItem(menu, "Check for Updates", "checkforupdates", false);
        menu.addSeparator();
        addItem(menu, "About", "about", false);
        return menu;
    }

    private JMenuItem addTDItem(JMenu menu, String text, String cmd, boolean needsCanvas) {
        // needsProject is always false here, so designer items never appear in projectItems. Their
        // state comes from tdCanvasItems, setToolsEnabled and the New Composite position rule.
        JMenuItem item = addItem(menu, text, cmd, false);
        if (needsCanvas) {
            tdCanvasItems.add(item);
        }
        return item;
    }

    /**
     * The template designer's menus, as FullScreenDesignerWindow.buildMenu builds them, acting on
     * the Template Designer tab.
     */
    private void buildDesignerMenus() {
        tdFileMenu = new JMenu("File");
        tdFileMenu.setMnemonic(KeyEvent.VK_F);
        // Needs a project but no canvas, so it is enabled by position in setProjectItemsEnabled.
        JMenuItem item = addTDItem(tdFileMenu, "New Composite", "newcomposite", false);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
        tdFileMenu.addSeparator();
        item = addTDItem(tdFileMenu, "Save Composite", "savecomposite", true);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        addTDItem(tdFileMenu, "Save Composite As...", "savecompositeas", true);
        if (IS_STAND_ALONE_CIS) {
            // Added only in the standalone designer edition. It comes after item 0, so the
            // position of New Composite does not change.
            addTDItem(tdFileMenu, "Save As PSD", "saveaspsd", true);
        }
        tdFileMenu.addSeparator();
        addTDItem(tdFileMenu, "Close", "close", true);

        tdEditMenu = new JMenu("Edit");
        tdEditMenu.setMnemonic(KeyEvent.VK_E);
        // Added without the canvas flag, so only enableUndo and enableRedo change their state.
        undoMenuItem = addTDItem(tdEditMenu, "Undo", "undo", false);
        undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK));
        undoMenuItem.setEnabled(false);
        redoMenuItem = addTDItem(tdEditMenu, "Redo", "redo", false);
        redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, ActionEvent.CTRL_MASK));
        redoMenuItem.setEnabled(false);
        tdEditMenu.addSeparator();
        // Each align item carries a command that designerActionPerformed handles only when a
        // canvas is open.
        JMenu alignMenu = new JMenu("Align Layers");
        addTDItem(alignMenu, "To Left", "alignleft", false);
        addTDItem(alignMenu, "To Right", "alignright", false);
        addTDItem(alignMenu, "To Top", "aligntop", false);
        addTDItem(alignMenu, "To Bottom", "alignbottom", false);
        tdEditMenu.add(alignMenu);
        item = addTDItem(tdEditMenu, "Copy Layer(s)", "copy", false);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        item = addTDItem(tdEditMenu, "Paste Layer(s)", "paste", false);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
        addTDItem(tdEditMenu, "Delete Layer(s)", "deletelayer", false);
        tdEditMenu.addSeparator();
        addTDItem(tdEditMenu, "Canvas Size", "canvassize", false);

        tdLayoutMenu = new JMenu("Layout");
        // The layout items need a canvas and stay disabled until enableStandaloneTDComponents is
        // called.
        addTDItem(tdLayoutMenu, "Rotate 90", "rotatelayout90", true);
        addTDItem(tdLayoutMenu, "Rotate 180", "rotatelayout180", true);
        addTDItem(tdLayoutMenu, "Rotate 270", "rotatelayout270", true);
        addTDItem(tdLayoutMenu, "Flip Horizontally", "fliphorizontally", true);
        addTDItem(tdLayoutMenu, "Flip Vertically", "flipvertically", true);

        showTools = new JMenuItem("Show / Hide Tools", KeyEvent.VK_S);
        showTools.setActionCommand("showtools");
        showTools.addActionListener(this);
        tdSlideShowItem = new JMenuItem("View Composites Slide Show");
        tdSlideShowItem.setActionCommand("viewslideshow");
        tdSlideShowItem.addActionListener(this);

        tdGridMenu = new JMenu("Grid Options");
        tdGridMenu.setMnemonic(KeyEvent.VK_G);
        showRuler = new JCheckBoxMenuItem("Show Ruler");
        showRuler.setMnemonic(KeyEvent.VK_R);
        showRuler.addItemListener(this);
        tdGridMenu.add(showRuler);
        showLayerGuides = new JCheckBoxMenuItem("Show Layer Guide Lines");
        showLayerGuides.setMnemonic(KeyEvent.VK_L);
        showLayerGuides.addItemListener(this);
        tdGridMenu.add(showLayerGuides);
        showCustomGuides = new JCheckBoxMenuItem("Show Custom Guide Lines");
        showCustomGuides.setMnemonic(KeyEvent.VK_C);
        showCustomGuides.addItemListener(this);
        tdGridMenu.add(showCustomGuides);
        enableSnapToGrid = new JCheckBoxMenuItem("Enable Snap-To-Grid");
        enableSnapToGrid.setMnemonic(KeyEvent.VK_S);
        // Snap-to-grid starts on. Turning it off goes through a confirmation in itemStateChanged.
        enableSnapToGrid.setSelected(true);
        enableSnapToGrid.addItemListener(this);
        tdGridMenu.add(enableSnapToGrid);
        tdGridMenu.addSeparator();
        // Kept in a field so the designer can switch it through enableDefaultGuidesButton.
        addDefaultGuides = addTDItem(tdGridMenu, "Add Default Guide Lines", "adddefaultguides", false);

        // The first zoom item shows the current zoom; the fixed levels follow the separator.
        tdZoomMenu = new JMenu("Zoom");
        tdZoomMenu.setMnemonic(KeyEvent.VK_Z);
        // Index 0 is the current-zoom item that setCurrentZoomItem replaces. The separator at
        // index 1 and the fixed levels after it never change.
        addTDItem(tdZoomMenu, "100%", "zoom100", false);
        tdZoomMenu.addSeparator();
        addTDItem(tdZoomMenu, " 25%", "zoom25", false);
        addTDItem(tdZoomMenu, " 50%", "zoom50", false);
        addTDItem(tdZoomMenu, "100%", "zoom100", false);
        addTDItem(tdZoomMenu, "200%", "zoom200", false);
        addTDItem(tdZoomMenu, "400%", "zoom400", false);

        tdTemplatesMenu = new JMenu("Templates");
        tdTemplatesMenu.setMnemonic(KeyEvent.VK_T);
        addTDItem(tdTemplatesMenu, "Save As Template...", "savetemplateas", true);
        addTDItem(tdTemplatesMenu, "Manage Templates", "managetemplates", false);
        tdTemplatesMenu.addSeparator();
        addTDItem(tdTemplatesMenu, "Import Background / PSD", "importpsdfile", false);

        tdPreferencesItem = new JMenuItem("Designer Preferences");
        tdPreferencesItem.setActionCommand("designerpreferences");
        tdPreferencesItem.addActionListener(this);

        // Start state: the Edit, Grid and Zoom menus and Show / Hide Tools are disabled, as are
        // all canvas items, until the designer enables them.
        setToolsEnabled(false);
        setTDCanvasItemsEnabled(false);
    }

    /**
     * The designer menus show while the Template Designer tab is selected.
     */
    private void updateDesignerMenus() {
        // Also false while tabbedPane is not yet built, so the check is safe during construction.
        boolean b = tabbedPane != null && tabbedPane.getSelectedComponent() == fullScreenDesignerTab;
        tdFileMenu.setVisible(b);
        tdEditMenu.setVisible(b);
        tdLayoutMenu.setVisible(b);
        tdGridMenu.setVisible(b);
        tdZoomMenu.setVisible(b);
        tdTemplatesMenu.setVisible(b);
        showTools.setVisible(b);
        tdSlideShowItem.setVisible(b);
        tdPreferencesItem.setVisible(b);
    }

    public void enableUndo(boolean b) {
        undoMenuItem.setEnabled(b);
    }

    public void enableRedo(boolean b) {
        redoMenuItem.setEnabled(b);
    }

    public void setToolsEnabled(boolean b) {
        // Whole menus are switched here. Their items keep their own states for when the menu is
        // enabled again.
        tdEditMenu.setEnabled(b);
        tdGridMenu.setEnabled(b);
        tdZoomMenu.setEnabled(b);
        showTools.setEnabled(b);
    }

    public void enableDefaultGuidesButton(boolean enable) {
        addDefaultGuides.setEnabled(enable);
    }

    /**
     * Relabels the current-zoom item from the designer's zoom, e.g. 0.5 gives " 50%".
     */
    public void zoomChanged() {
        // The cast truncates. For example, 2.0 gives 200 and "200%", and 0.333 gives 33 and "
        // 33%".
        setCurrentZoomItem((int) (getSelectedDesignerTab().getTemplateDesigner().getZoomFactor() * 100));
    }

    /**
     * Replaces the current-zoom item by one for the zoom in percent, e.g. 50 gives " 50%".
     */
    private void setCurrentZoomItem(int zoom) {
        // A leading space below 100 lines the label up with the fixed items such as " 25%".
        JMenuItem item = new JMenuItem((zoom < 100 ? " " : "") + zoom + "%");
        // The command "zoom" plus the percent is parsed back by zoomPressed, so clicking the
        // current item applies the same zoom again.
        item.setActionCommand("zoom" + zoom);
        item.addActionListener(this);
        // Removing index 0 and inserting at 0 keeps the separator and the fixed levels in place.
        tdZoomMenu.remove(0);
        tdZoomMenu.add(item, 0);
    }

    private FullScreenDesignerTab getSelectedDesignerTab() {
        Component comp = tabbedPane.getSelectedComponent();
        // The Digital Products container is also accepted here, so designer commands act on it
        // while it is selected. Any other tab falls back to the Template Designer tab.
        if (comp instanceof FullScreenDesignerTab) {
            return (FullScreenDesignerTab) comp;
        }
        return fullScreenDesignerTab;
    }

    /* ------------------------------------------------------------------ actions */

    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        // Events with no command string are ignored.
        if (cmd == null) {
            return;
        }
        if (cmd.equals("buildalbum")) {
            buildAlbumPressed();
        } else if (cmd.equals("newproject")) {
            // The new-project dialog opens only after the current project has closed. A refusal
            // leaves the current project open and nothing else happens.
            if (closeProject()) {
                new ImageProjectCreateProject(this, TorbeRelHistory.buildHistory(false));
            }
        } else if (cmd.equals("openproject")) {
            new OpenProject(this);
        } else if (cmd.equals("closeproject")) {
            closeProject();
        } else if (cmd.equals("addimages")) {
            new ImageProjectImport(this, iProject);
        } else if (cmd.equals("manageprojects")) {
            new ManageProjects(this);
        } else if (cmd.equals("exit")) {
            systemExit();
        } else if (cmd.equals("compositedesigner")) {
            showTemplateDesigner();
        } else if (cmd.equals("slideshow")) {
            lightTablePanel.getLightTable().showSlideShow();
        } else if (cmd.equals("compareimages")) {
            lightTablePanel.showCompareImages();
        } else if (cmd.equals("printlighttable")) {
            new PrintLightTable(lightTablePanel);
        } else if (cmd.equals("imagealigner")) {
            showImageAligner();
        } else if (cmd.equals("createorder")) {
            invoiceMain.showCreateOrder();
        } else if (cmd.equals("batchorder")) {
            new BatchOrder(this);
        } else if (cmd.equals("proofordering")) {
            // Proof ordering and the proofing designer both open only after the production studio
            // registration check passes.
            if (Registration.showProductionStudioRegistrationMessage(this)) {
                new Proofing(this);
            }
        } else if (cmd.equals("proofingdesigner")) {
            if (Registration.showProductionStudioRegistrationMessage(this)) {
                showProofingDesigner();
            }
        } else if (cmd.equals("ordermanagement")) {
            // The tool is created on first use. It stays null when no lab catalog is found, which
            // the message below reports.
            if (orderManageTool == null) {
                createOrderManageTool();
            }
            if (orderManageTool == null) {
                SwingUtils.showMessageLater(this, "Please open a project first, so Order Management knows your lab.", "Order Management", JOptionPane.INFORMATION_MESSAGE);
            } else {
                orderManageTool.showSystemTool(false);
            }
        } else if (cmd.equals("projectionsales")) {
            lightTablePanel.showProjectionSales();
        } else if (cmd.equals("preferences")) {
            new UserPreferences(this);
        } else if (cmd.equals("pricing")) {
            new SetupPricing(this, true);
        } else if (cmd.equals("packages")) {
            new SetupPackages(this);
        } else if (cmd.equals("register")) {
            new RegisterSoftware(this, true);
        } else if (cmd.equals("checkforupdates")) {
            new WebUpdate(this).runManualUpdate();
        } else if (cmd.equals("about")) {
            new AboutDialog();
        } else {
            // Any command not matched above, including every designer command, is passed on to the
            // designer handler.
            designerActionPerformed(cmd);
        }
    }

    private void buildAlbumPressed() {
        // Registration is checked only when turning the builder on. A refusal clears the toggle.
        // Turning it off never asks.
        if (imageMainToolbar1.jtBuildAlbum.isSelected() && !Registration.showAlbumRegistrationMessage(this)) {
            imageMainToolbar1.jtBuildAlbum.setSelected(false);
            return;
        }
        showBuildAlbum(imageMainToolbar1.jtBuildAlbum.isSelected());
    }

    /**
     * One proofing designer per project; the designer clears it through nullFolioDesigner.
     */
    private void showProofingDesigner() {
        if (folioDesigner != null) {
            folioDesigner.showDesigner();
            return;
        }
        // With no lab, no catalog is set, and hasFolioProofCatalog decides that nothing can be
        // offered.
        StudioCatalogManager catalogManager = new StudioCatalogManager();
        if (getLab() != null) {
            catalogManager.setCatalog(getLab());
        }
        // The designs come from the lab's folio catalog.
        if (!catalogManager.hasFolioProofCatalog()) {
            SwingUtils.showMessageLater(this, "<html>The lab of this project offers no proofing designs.", "Proofing Designer", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            ProofDesignTool tool = new ProofDesignTool(catalogManager.catalog(), iProject);
            // The field is set before loading, and set back to null if loading throws, so a failed
            // designer is never reused.
            folioDesigner = tool;
            tool.loadDesignTool();
        } catch (DigitalException e) {
            e.printStackTrace();
            folioDesigner = null;
            SwingUtils.showMessageLater(this, new StringBuffer("<html>The Proofing Designer could not be opened for this project: <p>").append(e.getMessage()).toString(), "Proofing Designer", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void nullFolioDesigner() {
        // Lets the next showProofingDesigner build a new designer instead of reusing one that has
        // exited.
        folioDesigner = null;
    }

    /**
     * Loads the project in the background, then opens it as the open-project lists do.
     */
    private void openRecentProject(final TorbeRelHistory.Entry entry) {
        // The current project must close first. A refusal cancels the whole open.
        if (!closeProject()) {
            return;
        }
        SwingUtils.SwingWorker worker = new SwingUtils.SwingWorker() {
            public Object construct() {
                // construct runs on the worker thread. The wait cursor and the progress dialog
                // cover the load.
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                ProgressBarDialog progBar = new ProgressBarDialog(ImageMain.this, 1, getBounds(), false);
                progBar.setVisible(true);
                ImageProject p = null;
                try {
                    // Loading from history always uses the local host, so the host is set before
                    // getProject reads the file.
                    FileDispatcher.setLocalHost();
                    SystemPreferences.setCurrentHost(SystemPreferences.LOCAL_HOST);
                    p = ImageProjectManager.getInstance().getProject(entry.getProjectFile(), progBar, true, ImageMain.this, false);
                } catch (ImageProject.HaltOpenProjectException e) {
                    p = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = new StringBuffer("<html>There was an error loading your project. Please try ").append("<p>to load the project again. The error was: <p><p>").append(e.toString()).toString();
                    SwingUtils.showMessageLater(ImageMain.this, msg, "Error Loading Project", JOptionPane.ERROR_MESSAGE);
                }
                // The progress dialog and the cursor are restored on success, on a halt and on an
                // error alike.
                progBar.dispose();
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                if (p == null) {
                    return null;
                }
                final ImageProject project = p;
                // openProject changes Swing state, so it runs on the event dispatch thread after
                // the load.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        String host = openProject(project);
                        if (host == null) {
                            // On success the modification time of the project's name file is set
                            // to now.
                            new File(SystemPreferences.getProjectNameFileDirectory(), entry.getProjectFile().getName()).setLastModified(System.currentTimeMillis());
                        } else if (host.equals("")) {
                            // "" means the project opened without a lock, so the user is warned
                            // and the project stays open.
                            String msg = "<html>We were unable to acquire a lock on the project. This is most " + "<p>likely because the operating system does not support the type " + "<p>of file lock we are trying to acquire. " + "<p><p>Before continuing, please make sure all open instances of this " + "<p>project are closed (including on other computers if this computer " + "<p>is being used as a server), as this can potentially corrupt the " + "<p>project.";
                            SwingUtils.showMessageLater(ImageMain.this, msg, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE);
                        } else {
                            // Any other value names the computer holding the lock. The project was
                            // not opened, so its importer is stopped.
                            project.getImageImporter().terminate();
                            String msg = "<html>This project file is already in use on the " + "<p>following machine: <center><p><p>" + host + "</center><p><p>" + "In order to open the project, you need to close <p> " + "the open instance first.<p>";
                            SwingUtils.showMessageLater(ImageMain.this, msg, "Error Loading Project", JOptionPane.WARNING_MESSAGE);
                        }
                    }
                });
                return null;
            }
        };
        worker.start();
    }

    /* ------------------------------------------------------------------ order management */

    /**
     * When order management is switched on in its preferences: create the tool, start its order
     * updater and show its status, as the flags ask.
     */
    public void queryOrderManagementIfEnabled(boolean bCreateTool, boolean bStartUpdater, boolean bShowInfo) {
        // Boolean.valueOf is true only for "true" in any case. A missing or other value counts as
        // off and nothing happens.
        boolean enabled = Boolean.valueOf(OrderManageConfigData.getOMPref(OrderManageConfigData.ORDER_MANAGEMENT_ENABLED)).booleanValue();
        if (!enabled) {
            return;
        }
        // A missing tool is created only when bCreateTool asks for it. An existing tool is never
        // replaced here.
        if (orderManageTool == null && bCreateTool) {
            createOrderManageTool();
        }
        // There is still no tool when no lab catalog was found, so the updater and the status are
        // skipped.
        if (orderManageTool == null) {
            return;
        }
        if (bStartUpdater) {
            orderManageTool.enableOrderManagementOrderUpdater();
        }
        if (bShowInfo) {
            orderManageTool.showSystemInfo();
        }
    }

    /**
     * The tool works on a lab's catalog, which a lab-lite build has only once a project is open.
     */
    private void createOrderManageTool() {
        StudioCatalogManager catalogManager = new StudioCatalogManager();
        if (getLab() != null) {
            catalogManager.setCatalog(getLab());
        }
        // Without a catalog no tool is created, and every caller checks orderManageTool for null
        // afterwards.
        if (catalogManager.catalog() == null) {
            return;
        }
        orderManageTool = new OrderManageTool(this, catalogManager, catalogManager.getProjectManager());
    }

    public void dropOrderManageTool() {
        if (orderManageTool != null) {
            // The tool is shut down and then dropped, so a later query or menu click creates a new
            // one.
            orderManageTool.shutdownSystem();
            orderManageTool = null;
        }
    }

    /* ------------------------------------------------------------------ template designer menus */

    private void designerActionPerformed(String cmd) {
        // The tab is picked from the current selection, so the same menu drives either designer
        // tab.
        FullScreenDesignerTab tab = getSelectedDesignerTab();
        TemplateDesigner td = tab.getTemplateDesigner();
        if (cmd.equals("newcomposite")) {
            td.createNewDigitalCanvas(null, null);
        } else if (cmd.equals("savecomposite")) {
            // With no canvas the save does nothing. The canvas is marked modified first, so the
            // save treats it as changed even when it is unchanged.
            if (td.getDigitalCanvas() == null) {
                return;
            }
            td.getDigitalCanvas().setCanvasModified(true);
            td.saveCurrentCanvas(false);
        } else if (cmd.equals("savecompositeas")) {
            td.saveCanvasAs();
        } else if (cmd.equals("saveaspsd")) {
            td.saveAsPSD();
        } else if (cmd.equals("close")) {
            // The canvas closes only when saveCurrentCanvas returns true.
            if (td.saveCurrentCanvas()) {
                td.closeCanvas();
            }
        } else if (cmd.equals("savetemplateas")) {
            td.saveAsTemplate();
        } else if (cmd.equals("managetemplates")) {
            new ManageTemplates(td);
        } else if (cmd.equals("importpsdfile")) {
            tab.showImportPSD();
        } else if (cmd.equals("showtools")) {
            td.showHideTools();
        } else if (cmd.equals("viewslideshow")) {
            // Shows every image of the project's composite images group.
            new SlideShow(iProject.getCompositeImagesGroup().getImageDataList());
        } else if (cmd.equals("designerpreferences")) {
            td.getPreferences().displayWindow(this);
        } else if (cmd.equals("adddefaultguides")) {
            td.addDefaultGuideLines();
        } else if (cmd.equals("undo")) {
            td.undo();
        } else if (cmd.equals("redo")) {
            td.redo();
        } else if (cmd.equals("copy")) {
            td.copySelectedLayers();
        } else if (cmd.equals("paste")) {
            td.pasteSelectedLayers();
        } else if (cmd.equals("deletelayer")) {
            td.removeSelectedLayers();
        } else if (cmd.startsWith("zoom")) {
            // Zoom commands are handled before the canvas check, so they also run with no canvas
            // open.
            zoomPressed(td, cmd);
        } else if (td.getDigitalCanvas() == null) {
            // The commands below work on the open canvas.
            return;
        } else if (cmd.equals("canvassize")) {
            new EditCanvasSize(td.getDigitalCanvas(), td, this);
        } else if (cmd.equals("alignleft")) {
            // Alignment codes are 0 left, 1 right, 2 top and 3 bottom.
            td.getDigitalCanvas().alignSelectedLayers(0);
        } else if (cmd.equals("alignright")) {
            td.getDigitalCanvas().alignSelectedLayers(1);
        } else if (cmd.equals("aligntop")) {
            td.getDigitalCanvas().alignSelectedLayers(2);
        } else if (cmd.equals("alignbottom")) {
            td.getDigitalCanvas().alignSelectedLayers(3);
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
        }
    }

    /**
     * The fixed levels 25, 50, 100, 200 and 400 %; the chosen one becomes the current-zoom item.
     */
    private void zoomPressed(TemplateDesigner td, String cmd) {
        // For example, "zoom200" gives 200, so setZoom(2.0f) and the label "200%". "zoom25" gives
        // 0.25 and " 25%".
        int zoom = Integer.parseInt(cmd.substring("zoom".length()));
        td.setZoom(zoom / 100f);
        setCurrentZoomItem(zoom);
    }

    public void itemStateChanged(ItemEvent e) {
        TemplateDesigner td = getSelectedDesignerTab().getTemplateDesigner();
        // The item is compared with the four checkbox fields. Any other item only triggers the
        // redraw at the end.
        Object source = e.getItem();
        if (source == showRuler) {
            td.showRuler(showRuler.isSelected());
        } else if (source == showLayerGuides) {
            td.enableLayerGuides(showLayerGuides.isSelected());
        } else if (source == showCustomGuides) {
            td.enableCustomGuides(showCustomGuides.isSelected());
        } else if (source == enableSnapToGrid) {
            // Turning snap on leaves answer at -1, which is not NO_OPTION, so it is applied.
            // Turning it off applies on YES or when the dialog is closed. On NO the box is checked
            // again, and that fires this method again with the box selected, which turns snap back
            // on.
            int answer = -1;
            if (!enableSnapToGrid.isSelected()) {
                answer = JOptionPane.showConfirmDialog(this, "Turning off Snap-To-Grid will make it more difficult for your images to be aligned. Would you like to turn off Snap-To-Grid?", "Turn off Snap-To-Grid?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            }
            if (answer != JOptionPane.NO_OPTION) {
                td.enableSnapToGrid(enableSnapToGrid.isSelected());
            } else {
                enableSnapToGrid.setSelected(true);
            }
        }
        // Every checkbox change ends in a layout and repaint of the designer, so its rulers and
        // guide lines update at once.
        td.invalidate();
        td.validate();
        td.repaint();
    }

    /* ------------------------------------------------------------------ minimized listeners */

    public void addMinimizedListener(DisposableJDialog dlg) {
        synchronized (minimizedListeners) {
            // The contains test keeps a dialog from being registered twice and told twice.
            if (!minimizedListeners.contains(dlg)) {
                minimizedListeners.add(dlg);
            }
        }
    }

    public void removeMinimizedListener(DisposableJDialog dlg) {
        synchronized (minimizedListeners) {
            minimizedListeners.remove(dlg);
        }
    }

    private void notifyMinimizedListeners(boolean bMinimized) {
        Object[] dialogs;
        synchronized (minimizedListeners) {
            // The list is copied under the lock and the dialogs are called outside it, so a dialog
            // may add or remove itself while being notified.
            dialogs = minimizedListeners.toArray();
        }
        for (int i = 0; i < dialogs.length; i++) {
            ((DisposableJDialog) dialogs[i]).frameIsMinimized(bMinimized);
        }
    }

    /* ------------------------------------------------------------------ window and mouse */

    public void windowClosing(WindowEvent we) {
        // The close button takes the same path as the Exit item, so the user can cancel it by
        // keeping an unsaved canvas.
        systemExit();
    }

    public void windowIconified(WindowEvent we) {
        notifyMinimizedListeners(true);
    }

    public void windowDeiconified(WindowEvent we) {
        // The listeners hear about the restore first, then any import progress dialog parked while
        // the frame was iconified is disposed.
        notifyMinimizedListeners(false);
        if (waitToHide != null) {
            waitToHide.dispose();
            waitToHide = null;
        }
    }

    /**
     * The other window events need no action.
     */
    public void windowOpened(WindowEvent we) {}

    public void windowClosed(WindowEvent we) {}

    public void windowActivated(WindowEvent we) {}

    public void windowDeactivated(WindowEvent we) {}

    /**
     * Entering the frame or the menu bar closes the designer's effects menu.
     */
    public void mouseEntered(MouseEvent me) {
        // Both null checks matter because the mouse can enter before the designer tab or its
        // designer exists.
        if (fullScreenDesignerTab != null && fullScreenDesignerTab.getTemplateDesigner() != null) {
            fullScreenDesignerTab.getTemplateDesigner().closeEffectsMenu();
        }
    }

    public void mouseExited(MouseEvent me) {}

    public void mousePressed(MouseEvent me) {}

    public void mouseReleased(MouseEvent me) {}

    public void mouseClicked(MouseEvent me) {}
}
