/*
 * Embeds the template designer in a panel of the main ImageMain window instead of a frame of its
 * own: getFrame returns that window, and undo, redo, tool, zoom and guide-button calls are
 * forwarded to it. The constructor stores itself in the static me field and runs init, which
 * builds the layout through buildDisplay and only then reads ruler, guide and snap preferences
 * from the designer that buildDisplay created. The layout puts the designer in cell 1,3 and a
 * tabbed thumbnail panel in 1,5; showEditImage swaps both for the EditImage spanning those cells,
 * and showTemplateDesign swaps them back.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.JavaFuncs;
import com.torberel.client.album.AlbumLightTablePanel;
import com.torberel.client.album.flush.prefs.DesignerPreferences;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import layout.TableLayout;
import layout.TableLayoutConstants;

public class FullScreenDesignerTab extends JPanel implements
		FullScreenDesigner, ImageGroup.ImageGroupListener, ChangeListener {

	public void groupChanged(ImageGroup iGroup) {

	}

	/**
	 * Fraction of the screen used for the initial size before the 1024x768 cap in buildDisplay.
	 */
	public static final float DEFAULT_WIDTH_PCT = 0.95f;

	public static final float DEFAULT_HEIGHT_PCT = 0.95f;

	// reference to the current instance
	public static FullScreenDesignerTab me = null;

	/**
	 * The main window; it is also the JFrame returned by getFrame and the target of forwarded
	 * calls.
	 */
	protected ImageMain imageMain1 = null;

	// Templates
	protected StandaloneTemplateDesigner td = null;

	/**
	 * Kept so showEditImage and showTemplateDesign can remove and re-add the thumbnail panel.
	 */
	protected JPanel lightTablePanel = null;

	/**
	 * Created once in init and reused by every showEditImage call.
	 */
	protected EditImage editImage1 = null;

	protected DigitalTemplateThumbs templateThumbs1 = null;

	protected SavedCompositeThumbs savedThumbs1 = null;

	/**
	 * Light table in the images tab; stateChanged tells it whether that tab is selected.
	 */
	protected AlbumLightTablePanel designerLightTable = null;

	protected ImageProject iProj = null;

	// TemplateDesigner preferences used to display the
	// editing techniques
	protected boolean displayRuler;

	protected boolean displayLayerGL;

	protected boolean displayCustomGL;

	protected boolean enableGridSnap;

	/**
	 * Constructor.
	 */
	public FullScreenDesignerTab(ImageMain imageMain) {
		imageMain1 = imageMain;
		// Set before init, so getInstance already returns this object during construction; a later
		// constructor call replaces it.
		me = this;
		init();
	}

	public FullScreenDesigner getInstance() {
		return me;
	}
	
	public int getMaskType()
	{
		return 5;
	}

	/**
	 * Builds all panels and reads the designer preferences.
	 */
	public void init() {
		if (!SystemPreferences.isMac) {
			getFrame().setIconImage(imageMain1.getIconImage());
		}

		editImage1 = new EditImage(this, imageMain1);
		buildDisplay();
		imageMain1.addMouseListener(imageMain1);
		// The X button does nothing by itself; close() hides this panel only after
		// td.saveCurrentCanvas() succeeds.
		getFrame().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// Set the canvas preferences
		DesignerPreferences tdPrefs = td.getPreferences();
		// td is non-null here because buildDisplay created it; each preference is cast to Boolean,
		// so a missing value throws NullPointerException and a non-Boolean one ClassCastException.
		displayRuler = ((Boolean) tdPrefs.getPreference("Ruler"))
				.booleanValue();
		displayLayerGL = ((Boolean) tdPrefs
				.getPreference("LayerGuides"))
				.booleanValue();
		displayCustomGL = ((Boolean) tdPrefs
				.getPreference("CustomGuides"))
				.booleanValue();
		enableGridSnap = ((Boolean) tdPrefs.getPreference("SnapToGrid"))
				.booleanValue();
	}

	public void buildMenu() {
	}

	/**
	 * Add design panel (top) and all light tables (bottom).
	 */
	public void buildDisplay() {

		// Columns are margin, fill, margin; rows are margin, two zero-height rows, the filling
		// designer row 3, margin, the thumbnail row 5 of 220 pixels on Mac or 210 elsewhere,
		// margin.
		double f = TableLayoutConstants.FILL;
		double b = 10;
		double m1 = SystemPreferences.isMac ? 220 : 210;
		double[][] size = {
				{ b, f, b },
				{ b, 0, 0, f, b, m1, b } };

		setLayout(new TableLayout(size));

		// td is created only on the first call, so a rebuilt display re-adds the same designer and
		// keeps its state.
		if (td == null) {
			add(td = new StandaloneTemplateDesigner(this, imageMain1), "1,3");
		} else {
			add(td, "1,3");
		}
		// Snap comes from SystemPreferences here, while init separately reads enableGridSnap from
		// the designer preferences.
		td.enableSnapToGrid(SystemPreferences.getEnableSnapToGrid());

		// Must follow the td setup, because the templates tab is built from td.
		add(lightTablePanel = buildTemplatePanel(), "1,5");

		Dimension screenSize = getToolkit().getScreenSize();
		// E.g. a 1280x1024 screen gives 1216x972, which the caps below reduce to 1024x768.
		int width = (int) (screenSize.width * DEFAULT_WIDTH_PCT);
		int height = (int) (screenSize.height * DEFAULT_HEIGHT_PCT);
		width = Math.min(width, 1024);
		height = Math.min(height, 768);
		setSize(width, height);
		setLocation(SwingUtils.getLocationRelativeTo(this, imageMain1));
		setVisible(true);

	}

	/**
	 * Create the light table to be displayed underneath the design panel.
	 * 
	 * @return JPanel object to be added to display
	 */
	public JPanel buildTemplatePanel() {
		double[][] size = { { TableLayoutConstants.FILL },
				{ TableLayoutConstants.FILL } };

		JPanel pnl = new JPanel(new TableLayout(size));

		designerLightTable = new AlbumLightTablePanel(getFrame());

		JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
		// Non-Mac builds use the icon files ending in _v, Mac the plain ones; both add the same
		// three untitled tabs in the order templates, light table, saved composites.
		if (!SystemPreferences.isMac) {
			tabs.addTab("", SystemResources.getImageIcon("templates_v.gif"),
					templateThumbs1 = new DigitalTemplateThumbs(td,
							imageMain1.getProject()));
			tabs.addTab("", SystemResources.getImageIcon("images_v.gif"),
					designerLightTable);
			tabs.addTab("", SystemResources.getImageIcon("saved_v.gif"),
					savedThumbs1 = new SavedCompositeThumbs());
		} else {
			tabs.addTab("", SystemResources.getImageIcon("templates.gif"),
					templateThumbs1 = new DigitalTemplateThumbs(td,
							imageMain1.getProject()));
			tabs.addTab("", SystemResources.getImageIcon("images.gif"),
					designerLightTable);
			tabs.addTab("", SystemResources.getImageIcon("saved.gif"),
					savedThumbs1 = new SavedCompositeThumbs());
		}

		// Calls synchronized method to notify all threads completion.
		templatePanelCreated();

		// Added after the tabs, so the selection change from adding the first tab is not delivered
		// to stateChanged.
		tabs.addChangeListener(this);
		JavaFuncs.setFocusable(tabs, false);
		pnl.add(tabs, "0,0");

		return pnl;
	}

	/**
	 * Sync method receives notification when panel is complete.
	 * 
	 */
	protected synchronized void templatePanelCreated() {
		// Wakes any thread blocked in wait() on this panel's monitor once the tabs exist.
		notifyAll();
	}

	/**
	 * Method listens for tab changes and tells the light table whether it is
	 * displayed in the template designer.
	 */
	public void stateChanged(ChangeEvent ce) {
		// Only the images tab holds an AlbumLightTablePanel, so the flag is true exactly while
		// that tab is selected.
		Component comp = ((JTabbedPane) ce.getSource()).getSelectedComponent();
		if (comp instanceof AlbumLightTablePanel) {
			designerLightTable.setDisplayedInTemplateDesigner(true);
		} else {
			designerLightTable.setDisplayedInTemplateDesigner(false);
		}
	}

	public AlbumLightTablePanel getAlbumLightTablePanel() {
		return designerLightTable;
	}

	public void enableUndo(boolean enable) {
		imageMain1.enableUndo(enable);
	}

	public void enableRedo(boolean enabled) {
		imageMain1.enableRedo(enabled);
	}

	public void setToolsEnabled(boolean enabled) {
		imageMain1.setToolsEnabled(enabled);
	}

	public void showEditImage(ImageData iData, CropSet cSet, ImageArea iArea) {
		if (ImageMain.IS_STAND_ALONE_CIS) {
			imageMain1.disableStandaloneTDComponents();
		}

		// Both design components come out and EditImage fills cells 1,3 to 1,5; invalidate,
		// validate and repaint make the new layout show at once.
		remove(td);
		remove(lightTablePanel);

		editImage1.setImage(iData, cSet, iArea);
		add(editImage1, "1,3,1,5");
		invalidate();
		validate();
		repaint();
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

	public void showTemplateDesign() {
		if (ImageMain.IS_STAND_ALONE_CIS) {
			imageMain1.enableStandaloneTDComponents();
		}

		// Reverses showEditImage, putting td and the thumbnail panel back in their cells.
		remove(editImage1);
		add(td, "1,3");
		add(lightTablePanel, "1,5");
		invalidate();
		validate();
		repaint();
	}

	public void showImportPSD() {
		// The dialog appears only when no canvas is open; with one open the import starts
		// directly.
		if (td.getDigitalCanvas() == null) {
			String msg = "<html>Please create a new Composite Image, or open an <p>existing composite image, to import a Photoshop <p>file into.";
			String[] options = { "Cancel", "Create New Composite" };
			int n = JOptionPane.showOptionDialog(this, msg,
					"Create Composite First", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			// Only Create New Composite (index 1) goes on to the import. Cancel, or closing the
			// dialog (-1), returns.
			if (n != 1) {
				return;
			}
		}
		new ImportPSDFile(td, getFrame(), imageMain1);
	}

	public void updateEditImage() {
		editImage1.updateImage();
	}

	public JToolBar buildToolBar() {
		// A new empty toolbar that cannot be dragged off.
		JToolBar tBar = new JToolBar();
		tBar.setFloatable(false);
		return tBar;
	}

	/**
	 * Call when user presses 'X' on window.
	 * 
	 * @return True if operation successful
	 */
	public boolean close() {
		boolean result = false;
		// When saving fails the panel stays visible and false is returned.
		if (td.saveCurrentCanvas()) {
			setVisible(false);
			result = true;
		}
		return result;
	}

	public JFrame getFrame() {
		return imageMain1;
	}

	public void setProject(ImageProject iProj) {
		this.iProj = iProj;
		// Either way the light table, saved thumbnails and edit view then get the new project, so
		// this needs buildDisplay and init to have created them.
		if (iProj == null) {
			// Whenever the project changes, check to see if canvas is opened.
			// If the canvas is opened, then close it.
			td.closeCanvas();
		} else {
			td.loadTemplates();
		}
		designerLightTable.setProject(iProj);
		savedThumbs1.setProject(iProj, td);
		editImage1.setProject(iProj);
	}

	public void enableManageTemplates(boolean enable) {

	}

	public void gridOptionsPressed(boolean isGridOptionsEnabled,
			boolean changeRuler, boolean changeLayerGuides,
			boolean changeCustomGuides) {
		// Each display turns on only when grid options are enabled and its own flag is set, and
		// the matching main-window checkbox gets the same value; e.g. (false, true, true, true)
		// hides and unchecks all three.
		td.showRuler(isGridOptionsEnabled && changeRuler);
		imageMain1.showRuler.setSelected(isGridOptionsEnabled && changeRuler);
		td.enableLayerGuides(isGridOptionsEnabled && changeLayerGuides);
		imageMain1.showLayerGuides.setSelected(isGridOptionsEnabled
				&& changeLayerGuides);
		td.enableCustomGuides(isGridOptionsEnabled && changeCustomGuides);
		imageMain1.showCustomGuides.setSelected(isGridOptionsEnabled
				&& changeCustomGuides);
	}

	public void zoomChanged() {
		imageMain1.zoomChanged();
	}

	public void hideWindows() {
		// NOP for FullScreenDesignerTab
	}

	public void mouseExited(MouseEvent me) {
		// NOP
	}

	public void mousePressed(MouseEvent me) {
		// NOP
	}

	public void mouseReleased(MouseEvent me) {
		// NOP
	}

	public void mouseClicked(MouseEvent me) {
		// NOP
	}

	public void enableDefaultGuidesButton(boolean enable) {
		imageMain1.enableDefaultGuidesButton(enable);
	}

}
