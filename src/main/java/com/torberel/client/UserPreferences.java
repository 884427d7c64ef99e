/*
 * Runs the modal Preferences dialog: a tree on the left lists preference panels, and choosing an
 * entry swaps that panel into the right-hand cell. Most panels write each change straight into
 * SystemPreferences, ProjectionPreferences or OrderManageConfigData as the user clicks. Cancel and
 * the window's close button undo those changes by reloading the stores, while Save & Close applies
 * the spinner values, persists the stores and then runs the rebuilds that panels flagged. The
 * nested panels share state only through their owner reference: the spinner fields, the rebuild
 * flags, the dialog and the main frame. Memory settings live in a separate lax launcher file that
 * is read when the dialog opens and rewritten through temporary and backup copies on save.
 */
package com.torberel.client;

import com.torberel.client.album.flush.prefs.PreferenceManager;
import com.torberel.client.album.flush.prefs.PrefsPanel;
import com.torberel.client.network.RemoteHost;
import com.torberel.client.projectionsales.ProjectionPreferences;
import com.torberel.core.manage.order.OrderManageConfigData;
import com.torberel.ui.HyperLinkButton;
import com.torberel.ui.LPFileChooser;
import com.torberel.ui.PaintedJButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import com.torberel.utils.ExampleFileFilter;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.SystemUtils;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import layout.TableLayout;

class UserPreferences extends JPanel {
	
	/**
	 * Guards showInfoView so that only one networking help window is open at a time; it is set
	 * just before that window appears and cleared by its OK button.
	 */
	boolean mInfoViewVisible = false;
	
	/**
	 * Each leaf of this tree holds a panel as its user object, and the tree shows that panel's
	 * toString() as the entry's label, which is why every panel overrides toString.
	 */
	private JTree jtMenu = null;
	/**
	 * Main frame: parent of the dialog, source of the lab ID that decides whether OtherPrefs
	 * appears, and target of the light table, editor and invoice rebuilds done by save.
	 */
	private ImageMain imageMain1 = null;
	/**
	 * Modal dialog that hosts this panel; cleanup disposes it and sets it to null, so nothing may
	 * use it after Cancel or Save & Close have run.
	 */
	JDialog jDialog = null;
	/**
	 * Panel currently shown in cell "3,1"; showComponent removes it before adding the next one, so
	 * at most one panel sits in that cell.
	 */
	private JComponent currComp = null;
	/**
	 * htCurrentPrefs is the map from SystemPreferences.getPreferences() with the lax-file values
	 * "memory" and "look" added by getLaxPrefs. htNewPrefs collects only lax values that changed,
	 * and saveLaxPrefs leaves the file alone while it holds neither key.
	 */
	private Hashtable htCurrentPrefs = null, htNewPrefs = new Hashtable();
	/**
	 * The nested panels create these spinners and checkSpinnerValues reads them on save.
	 * jSpinMemory stays null when the System panel is not built, and the memory check is then
	 * skipped. The other three are always built by ImagesPrefs and SlideShowPrefs, which addMenu
	 * adds in every mode.
	 */
	private JSpinner jSpinLowResSize = null, jSpinLowResQuality = null,
		jSpinMemory = null, jSpinSlideShowSeconds = null;
	
	/**
	 * When true, save rebuilds the editor's crop panels and crop-set widgets and then clears it.
	 */
	boolean bUpdateEditOrder = false;
	/**
	 * Set by the light table name options and the low-res scaling radios; save then hands the
	 * light table its own image list again so thumbnails are redrawn with the new settings.
	 */
	boolean bRebuildLightTable = false;
	/**
	 * Set by the OrderManagementPrefs constructor when the stored "order-management-enabled" value
	 * is not "true". Save compares it with the value after editing to decide whether to start or
	 * drop the order management tool.
	 */
	private boolean bOrderManagementInitiallyDisabled = false;
		
	/**
	 * Lets the Filing / Grouping panel show its information message on the first Add Group click
	 * only, once per opening of the dialog.
	 */
	boolean bGroupingMessageShown = false;
	/**
	 * Set when a sequencing option is chosen; save then calls setPane on the invoice view. It is
	 * never cleared, but each opening of the dialog builds a new instance starting at false.
	 */
	boolean bRebuildOrderingPrefs = false;
	
	// references to the panels that are saved or reloaded directly
	private PhotoOnePrefs photoOnePrefs = null;
	private TDRulerPrefs tdRulerPrefs = null;
	private TDSavePrefs tdSavePrefs = null;
	private TDPhotoshopPrefs tdPhotoshopPrefs = null;
	/**
	 * Kept in a field so showOrderManagementTab can show the same instance that the tree holds.
	 */
	private OrderManagementPrefs orderManagementPrefs = null;
	
	/**
	 * Builds and shows the dialog, in a fixed order. The preference map and lax values are loaded
	 * before any panel reads them. The five directly saved panels exist before addMenu, so the
	 * tree holds the same instances that save and revertChanges use. The dialog exists before
	 * addMenu passes it to the extra preference views. Because the dialog is modal, the
	 * constructor returns only after the dialog has been closed.
	 */
	public UserPreferences(ImageMain imageMain1) {
		
		this.imageMain1 = imageMain1;
		// Must be set before getLaxPrefs, which adds "memory" and "look" to this map, and before
		// SystemPreferencesPanel reads "memory" from it.
		htCurrentPrefs = SystemPreferences.getPreferences();
		getLaxPrefs();
		
		// Created here rather than in addMenu so that save and revertChanges can call them even
		// when addMenu leaves them out of the tree, for example the designer panels outside
		// stand-alone mode or the integration panel on a Mac.
		photoOnePrefs = new PhotoOnePrefs( this );
		tdRulerPrefs = new TDRulerPrefs( this );
		tdPhotoshopPrefs = new TDPhotoshopPrefs( this );
		tdSavePrefs = new TDSavePrefs( this );
		orderManagementPrefs = new OrderManagementPrefs( this );
		
		double gap = 5.0;
		// Columns are a 5-pixel gap, the 200-pixel tree, a gap, the panel area that fills the rest
		// and a gap. Rows are a gap, the filling content row, the 30-pixel button row and a gap.
		// Hence the tree goes in "1,1", the shown panel in "3,1" and the buttons across "1,2,3,2".
		double[][] size = {{gap, 200.0, gap, TableLayout.FILL, gap}, {gap, TableLayout.FILL, 30.0, gap}};
		setLayout(new TableLayout(size));
		
		// setupWindow must come first because addMenu hands jDialog to the additional preference
		// manager's loadViews.
		setupWindow();
		addMenu();
		
		// The root is hidden, so row 0 is the first panel entry. Selecting it fires the tree
		// listener, which puts that panel in the right-hand cell so the dialog never opens with an
		// empty area.
		jtMenu.setSelectionPath(jtMenu.getPathForRow(0));
		addNavigation();
		
		// Last step, since setVisible on this modal dialog blocks until it is disposed.
		showWindow();
		
	}
	
	/**
	 * Builds the quality spinner list: 51 QualityPercentage entries for 0.50, 0.51 and so on up to
	 * 1.00, in ascending order. ImagesPrefs relies on this order to turn a stored fraction into a
	 * list index by fraction * 100 - 50.
	 */
	private SpinnerListModel getSpinQualityModel() {
		
		Object[] obj = new Object[51];
		
		int i = 0;
		
		// The bound of 1.01 rather than 1.0 leaves room for rounding as 0.01 is added repeatedly,
		// so the last entry for 1.00 is still produced and the 51 slots are filled.
		for(double ct = 0.5; ct < 1.01; ct += 0.01) {
			obj[i] = new QualityPercentage(ct);
			i++;
		}
		
		return new SpinnerListModel(obj);		
		
	}
	
	/**
	 * Spinner item pairing a quality fraction with its label; the spinner displays toString(),
	 * while checkSpinnerValues reads fraction. It does not override equals, so the spinner can
	 * only be set to one of the exact instances in its list.
	 */
	private class QualityPercentage {
		
		double fraction = -1.0;
		String name = null;
		
		QualityPercentage(double db) {
			fraction = db; 
			// The label is the fraction times 100 cut to an int plus "%", for example 0.75 gives
			// "75%".
			name = new StringBuffer(String.valueOf(String.valueOf((int)(db*100)))).append("%").toString();
		}
		
		public String toString() {
			return name;
		}		
		
	}
	
	/**
	 * Creates the 680 by 490 fixed-size modal dialog that holds this panel. Closing the window by
	 * its frame button is routed to closePreferences, so it behaves exactly like Cancel and
	 * reverts every change the panels made.
	 */
	private void setupWindow() {
		
		jDialog = new JDialog(imageMain1,"Preferences", true);
		jDialog.getContentPane().setLayout(new GridLayout());
		jDialog.getContentPane().add(this);
		jDialog.setSize(680,490);
		jDialog.setResizable(false);
		Rectangle r = imageMain1.getBounds();
		
		jDialog.addWindowListener(new WindowAdapter() {
			
			public void windowClosing(WindowEvent e) {
				closePreferences();				
			}
			
		});
		
		// With DO_NOTHING_ON_CLOSE the frame button only fires the listener above, so the dialog
		// disappears solely through cleanup's dispose, after the reverting has run.
		jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		// Places the dialog around the main frame's centre using fixed offsets of 300 and 225; for
		// example a frame at x 0 with width 1280 puts the dialog's left edge at 640 - 300 = 340.
		jDialog.setLocation((int)(r.getX() + (r.getWidth()/2.0) - 300), (int)(r.getY() + (r.getHeight()/2.0) - 225));
		
	}
	
	private void showWindow() {
		jDialog.setVisible(true);
	}
	
	/**
	 * Builds the menu tree; which panels appear depends on the mode flags. System shows only on a
	 * non-Mac web-start build. Edit / Order, Ordering and Storefront Order Automation show only
	 * outside stand-alone mode, and Projection only when IS_PROJECTION is set. The integration
	 * panel needs both non-stand-alone mode and a non-Mac system, the three designer panels need
	 * stand-alone mode, and Other Preferences needs one particular lab ID. The order of the add
	 * calls is the order shown in the tree.
	 */
	private void addMenu() {		
		
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("top");

		DefaultMutableTreeNode option = null;

		if(!SystemPreferences.isMac && SystemPreferences.isWebstartVersion()) {
			option = new DefaultMutableTreeNode(new SystemPreferencesPanel(this));
			top.add(option);
		}
		
		option = new DefaultMutableTreeNode(new ImagesPrefs(this));		
		top.add(option);

		if(!ImageMain.IS_STAND_ALONE_CIS) {
			option = new DefaultMutableTreeNode(new ImageEditorPrefs(this));
			top.add(option);
		}

		option = new DefaultMutableTreeNode(new LightTablePrefs(this));
		top.add(option); 
		option = new DefaultMutableTreeNode(new GroupPrefs(this));
		top.add(option);
		option = new DefaultMutableTreeNode(new SlideShowPrefs(this));
		top.add(option);
		top.add(new DefaultMutableTreeNode(new CompareImagesPrefs(this)));

		if(!ImageMain.IS_STAND_ALONE_CIS) {
			option = new DefaultMutableTreeNode(new OrderingPrefs(this));
			top.add(option);
		}
		
		option = new DefaultMutableTreeNode(new NetworkPrefs(this,imageMain1));
		top.add(option); 
		
		if(ImageMain.IS_PROJECTION) {
			option = new DefaultMutableTreeNode(new ProjectionPrefs(this));
			top.add(option);
		}

		if(!ImageMain.IS_STAND_ALONE_CIS && !SystemPreferences.isMac) {
			option = new DefaultMutableTreeNode(photoOnePrefs);
			top.add(option);
		}

		if(ImageMain.IS_STAND_ALONE_CIS) {
			option = new DefaultMutableTreeNode(tdRulerPrefs);
			top.add(option);
			option = new DefaultMutableTreeNode(tdSavePrefs);
			top.add(option);
			option = new DefaultMutableTreeNode(tdPhotoshopPrefs);
			top.add(option); 
		}

		// Panels supplied by the additional preference manager are appended after the built-in
		// ones. Its views are loaded with this dialog as parent here and dropped again in cleanup,
		// so the two calls pair up once per opening.
		PreferenceManager prefsManager = SystemPreferences.getAdditionalPrefsManager();
		prefsManager.loadViews( jDialog );
		Iterator iter = prefsManager.getPreferencePanels().iterator();
		PrefsPanel panel;
		while ( iter.hasNext() ) {
			panel = (PrefsPanel) iter.next();
			option = new DefaultMutableTreeNode( panel );
			top.add( option );
		}

		// Calling equals on the literal keeps a null lab ID from throwing; it simply leaves Other
		// Preferences out.
		if("6".equals(imageMain1.getLab().getLabID())) {
			option = new DefaultMutableTreeNode(new OtherPrefs(this));
			top.add(option);
		}

		if(!ImageMain.IS_STAND_ALONE_CIS) {
			option = new DefaultMutableTreeNode( orderManagementPrefs );
			top.add( option );
		}
		
		// The "top" root only groups the panels; hiding it makes them appear as top-level entries.
		jtMenu = new JTree(top);		
		jtMenu.setRootVisible(false);
		
		jtMenu.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// Every node added above is a leaf, so in practice each selection casts the node's user
		// object to JComponent and shows it. Any panel from the additional manager must therefore
		// be a JComponent, or the cast fails. The non-leaf branch would collapse the old path and
		// expand the newly selected one.
		jtMenu.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)jtMenu.getLastSelectedPathComponent();
		    // Null occurs when the selection is cleared; nothing is shown then.
		    if(node == null) return;
		    if(!node.isLeaf()) {
		    	jtMenu.collapsePath(jtMenu.getSelectionPath());
		    	jtMenu.expandPath(e.getPath());
		    } else {
		    	showComponent((JComponent)node.getUserObject());
		    }
			}
		});
		
		add(new JScrollPane(jtMenu), "1,1");
		
	}
	
	/**
	 * Adds the bottom row with Cancel and Save & Close pushed to the right edge; the Save & Close
	 * column is 110 pixels wide, or 130 on a Mac.
	 */
	private void addNavigation() {

		double col = 110.0;
		
		if(SystemPreferences.isMac) {col = 130.0;}

		// The first column fills the spare width, pushing the 85-pixel Cancel button and the Save
		// & Close button to the right, with a 5-pixel gap between them.
		double[][] size = {{TableLayout.FILL, 85.0, 5.0, col}, {TableLayout.FILL}};
		final JPanel jPnl = new JPanel(new TableLayout(size));

		JButton jbtn = new JButton("Cancel");
		jbtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Same path as the window's close button: all changes written to the preference
				// stores so far are reverted.
				closePreferences();
			}
		});
		jPnl.add(jbtn, "1,0");
		
		jbtn = new JButton("Save & Close");
		jbtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				save();
			}
		});
		jPnl.add(jbtn, "3,0");
				
		// The navigation row spans from the tree column to the panel column so the buttons line up
		// under the panel area.
		add(jPnl, "1,2,3,2");

	}
	
	/**
	 * Swaps the panel in the right-hand cell. validate lays the new panel out and repaint clears
	 * whatever the old panel drew there; without the remove, two panels would be placed in the
	 * same cell.
	 */
	private void showComponent(JComponent jComp) {
		
		if(currComp != null) {
			remove(currComp);
		}
		add(jComp, "3,1");
		currComp = jComp;
		validate();
		repaint();
	}

	/**
	 * Shows the order automation panel directly; the tree selection is not changed, so the
	 * highlighted entry can differ from the panel on display.
	 */
	public void showOrderManagementTab() {
		showComponent( orderManagementPrefs );
	}
	
	/**
	 * Shared by Cancel and the window's close button: undoes the immediately written changes, then
	 * disposes the dialog.
	 */
	final void closePreferences() {
		revertChanges();
		cleanup();
	}	

	/**
	 * Panels write their changes into the preference stores at once, so reloading the stores from
	 * their saved state is how unsaved edits are discarded. The designer panels then redisplay the
	 * reloaded values. The wait cursor is not reset here because cleanup disposes the dialog
	 * straight after.
	 */
	private void revertChanges() {
		jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		SystemPreferences.reloadPrefs();
		ProjectionPreferences.reloadPrefs();
		PhotoOne.reloadPreferences();
		if( ImageMain.IS_STAND_ALONE_CIS ) {
			tdRulerPrefs.reloadPrefs();
			tdSavePrefs.reloadPrefs();
			tdPhotoshopPrefs.reloadPrefs();
		}
	}
	
	/**
	 * Save & Close, in this order. Spinner values are applied first, and the integration panel may
	 * then veto the save. Next the designer panels and the light table pick up the new values, and
	 * the stores and lax file are written. Flagged rebuilds run, the dialog is disposed, and the
	 * order management tool is started or dropped depending on how its enabled flag changed.
	 */
	private void save() {
		
		jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		// Writes the size, quality and slide-show spinner values into SystemPreferences before
		// saveSystemPreferences persists them, and puts a changed memory value into htNewPrefs for
		// saveLaxPrefs.
		checkSpinnerValues(true);
		
		// A false result means the integration install folder does not exist. Returning here keeps
		// the dialog open so the folder can be corrected, and nothing after this point is saved.
		if( !photoOnePrefs.save() ) return;
		
		if( ImageMain.IS_STAND_ALONE_CIS ) {
			tdRulerPrefs.save();
			tdSavePrefs.save();
			tdPhotoshopPrefs.save();
		}
		
		// The light table reads the background color and other settings from SystemPreferences, so
		// it is refreshed from the edited values.
		imageMain1.getLightTablePanel().updateBackgroundColor();
		imageMain1.getLightTablePanel().getLightTable().resetLightTableSettings();
		SystemPreferences.saveSystemPreferences();
		ProjectionPreferences.savePreferences();
		OrderManageConfigData.saveOrderManagePreferences();
		// Writes the memory change gathered by checkSpinnerValues into the launcher file; it
		// returns at once when nothing for that file changed.
		saveLaxPrefs();
		
		if(bRebuildLightTable) {
			// Setting the light table's current list back on it forces the thumbnails to be
			// rebuilt with the new name, tool-tip and scaling settings; the flag is then cleared.
			ArrayList list = imageMain1.getLightTablePanel().getImageList();
			imageMain1.getLightTablePanel().setImageList(list);
			bRebuildLightTable = false;
		}
		if(bUpdateEditOrder) {
			// Rebuilds the editor's crop panel, crop set list and buttons and its order display,
			// then lays it out again and repaints it.
			imageMain1.getImageEditor().buildCropsPanel();
			imageMain1.getImageEditor().updateCropSetList();
			imageMain1.getImageEditor().updateCropSetButtons();
			imageMain1.getImageEditor().reloadImageOrderQuickDisplay();
			imageMain1.getImageEditor().invalidate();
			imageMain1.getImageEditor().validate();
			imageMain1.getImageEditor().repaint();
			bUpdateEditOrder = false;
		}
		if(bRebuildOrderingPrefs) {
			// The invoice view is rebuilt so it reflects the new sequencing option.
			imageMain1.getInvoiceMain().setPane();
		}
		// Reset before cleanup, which disposes the dialog and sets jDialog to null.
		jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		cleanup();
		// Read after all stores were saved. Boolean.valueOf gives true only for the text "true" in
		// any case, so a missing value counts as disabled.
		boolean omToolEnabled = Boolean.valueOf( OrderManageConfigData.getOMPref( "order-management-enabled" ) ).booleanValue();
		// If the tool has just been enabled as a result of these changes, initialize it.
		if ( bOrderManagementInitiallyDisabled && omToolEnabled ) {
			imageMain1.queryOrderManagementIfEnabled( true, true, true );
		}
		// However, if it was initially enabled but is now disabled as a result of changes; remove it.
		else if ( !bOrderManagementInitiallyDisabled && !omToolEnabled ) {
			imageMain1.dropOrderManageTool();
		}
	}
	
	/**
	 * Ends the dialog: disposes it, drops the reference and releases the views that addMenu loaded
	 * from the additional preference manager.
	 */
	private void cleanup() {
		jDialog.dispose();
		jDialog = null;
		SystemPreferences.getAdditionalPrefsManager().dropViews();
	}
	
	/**
	 * Compares each spinner with the stored value and, when bSave is true, stores the new one.
	 * Memory is checked only when getLaxPrefs found a value and the System panel built its
	 * spinner. A changed memory value is clamped to 1256 and queued in htNewPrefs; for example
	 * stored 512 and spinner 768 queues "768" and warns that a restart is needed.
	 */
	private void checkSpinnerValues(boolean bSave) {

		if(htCurrentPrefs.get("memory") != null && jSpinMemory!=null) {
			int oldMem = Integer.parseInt((String)htCurrentPrefs.get("memory"));
			int newMem = ((SpinnerNumberModel)jSpinMemory.getModel()).getNumber().intValue();
			// 1256 is the spinner's upper bound, so a clamped value equal to the stored one counts
			// as unchanged.
			newMem = (newMem > 1256) ? 1256:newMem;
			if(oldMem != newMem) {
				// Falls back to 64, the spinner's minimum, if the spinner's text cannot be parsed,
				// and reports the error.
				int mem = 64;
				try {
					// The spinner value is read again through its text, for example 768 gives
					// "768", parsed as 768.0 and cut to 768.
					double db = Double.parseDouble(jSpinMemory.getValue().toString());
					mem = (int)db;
				} catch(Exception e) {
					SwingUtils.showMessageLater(
						this,"error "+e,
						"error",
						JOptionPane.ERROR_MESSAGE
					);
				}
				mem = (mem > 1256)?1256:mem;
				// Stored as text because saveLaxPrefs splices it straight into the -Xmx option.
				htNewPrefs.put("memory",String.valueOf(mem));
				
				String strMessage = new StringBuffer().append("<html><b>PLEASE NOTE:</b> You must restart ").append(ImageMain.PROGRAM_NAME).append(" before the new <p>memory settings will take place.").toString();
			
				if(bSave) { // only notify when the changes are saved
					SwingUtils.showMessageLater(
						imageMain1,
						strMessage,
						new StringBuffer().append("Restart ").append(ImageMain.PROGRAM_NAME).toString(),
						JOptionPane.WARNING_MESSAGE
					);	
				}
							
			}
		}
		// Each spinner entry is a QualityPercentage, and its fraction field holds 0.50 to
		// 1.00.
		double quality = ((QualityPercentage)jSpinLowResQuality.getValue()).fraction;

		// Stored quality fraction; the tolerance below keeps a spinner value such as 0.8500000001
		// from counting as a change against 0.85.
		double old = SystemPreferences.getLowResResolution();
		if(Math.abs(quality-old) > 0.001) { // ignore differences below 0.001
			// quality spinner
			if(bSave) {
				SystemPreferences.setLowResResolution(quality);
			}
		}
		// size spinner

		int intOld = SystemPreferences.getLowResSize();
		// Spinner and stored size are compared as ints, so an unchanged size is not written again.
		if(((SpinnerNumberModel)jSpinLowResSize.getModel()).getNumber().intValue() != intOld) {
			if(bSave) {
				String val = String.valueOf(((Number)jSpinLowResSize.getValue()).doubleValue());
				// Keeps only the part before the decimal point, for example "600.0" becomes "600".
				// The value is read as a double, so its text always contains a point.
				val = val.substring(0,val.indexOf("."));
				SystemPreferences.setLowResSize(new Integer(val));
			}
		}		

		intOld = SystemPreferences.getSlideShowTime();
		// Same scheme as the size: for example 8 seconds gives "8.0", cut to "8" before being
		// stored.
		if (((SpinnerNumberModel) jSpinSlideShowSeconds.getModel()).getNumber().intValue() != intOld) {
			if (bSave) {
				String val = String.valueOf(((Number)jSpinSlideShowSeconds.getValue()).doubleValue());
				val = val.substring(0,val.indexOf("."));
				SystemPreferences.setSlideShowTime(Integer.parseInt(val));
			}
		}				
	}
	
	/**
	 * Memory panel, shown only on non-Mac web-start builds. Its spinner ranges from 64 to 1256 MB
	 * in steps of 8 and starts at the value read from the lax file. The spinner is registered on
	 * the owner so checkSpinnerValues can compare it on save.
	 */
	private static class SystemPreferencesPanel extends JPanel {
		
		final UserPreferences owner;
		
		public SystemPreferencesPanel(UserPreferences preferences) {
			
			owner = preferences;
			
			buildPanel();
			
		}
		
		private void buildPanel() {
			
			// Rows are a gap, the 90-pixel instruction label, a gap and the 24-pixel spinner row,
			// with spare rows below; the spinner sits in the 75-pixel column between its two
			// labels.
			double[][] size = {{5.0, 180.0, 5.0, 75.0, TableLayout.FILL, 5.0}, {5.0, 90.0, 5.0, 24.0, 30.0, 50.0, 24.0, 5.0}};
			setLayout(new TableLayout(size));
			
			setBorder(new TitledBorder(new EtchedBorder(), "System Preferences"));
			
			String strMemInst = new StringBuffer().append("<html><b>Program Memory</b><p>Please specify the amount of physical RAM (memory) this computer has. Using the field below you can adjust the amount of memory used by ")
			.append(ImageMain.PROGRAM_NAME).append(" (this program). ").append(ImageMain.PROGRAM_NAME)
			.append(" will then allocate the correct amount of memory for the best performance. ").toString();
			add(new JLabel(strMemInst),"1,1,4,1");
				
			add(new JLabel("System memory (RAM):"), "1,3,r,c");
			SpinnerNumberModel spinModel = new SpinnerNumberModel(64, 64, 1256, 8);
			// Present only when getLaxPrefs found an -Xmx option; otherwise the spinner stays at
			// 64 and the message goes to standard error.
			String strMemory = (String)owner.htCurrentPrefs.get("memory");
			if(strMemory != null) {
				// new Integer throws NumberFormatException if the text is not a whole number.
				spinModel.setValue(new Integer(strMemory));
			} else {
				System.err.println(" COULD NOT READ MEMORY VALUE IN THE HashTable ");
			}
			// Registered on the owner before being added; checkSpinnerValues skips the memory
			// check while this field is null.
			owner.jSpinMemory = new JSpinner(spinModel);
			add(owner.jSpinMemory, "3,3");
			add(new JLabel("Megabytes"), "4,3,l,c");
			
			validate();
			
		}
		
		/**
		 * Label of this panel's tree entry.
		 */
		public String toString() {
			return "System";
		}
		
	}
		
	/**
	 * Slide show settings. Every control except the seconds spinner writes its value to
	 * SystemPreferences as soon as it changes, dispatched in actionPerformed by the component's
	 * name. The spinner is stored by checkSpinnerValues on save. Projection builds add music
	 * files, random order, hidden controls, keyboard help and a default volume slider.
	 */
	private static class SlideShowPrefs extends JPanel implements ActionListener,ChangeListener {
		
		private JCheckBox rand;
		private JCheckBox hideControls;
		private JList    jList;
		private JCheckBox checkMask;
		private JRadioButton  jrStretch;
		
		private JTextArea volumeText;
		
		final UserPreferences owner;
		
		public SlideShowPrefs(UserPreferences preferences) {
			
			owner = preferences;
						
			// Outside projection mode the music controls are never created, so these fields stay
			// null. Their handlers can fire only from controls that exist, so the null fields are
			// not read.
			rand = null;
			hideControls = null;
			jList = null;
			checkMask = null;
			jrStretch = null;
			volumeText = null;
			
			boolean isProjection = ImageMain.IS_PROJECTION;
			buildPanel( isProjection );
			
		}
		
		private void buildPanel( boolean isProjection ) {
			
			double row = 45.0;		
			// A taller first row on V3 or on the Mac gives the wrapped instruction text room.
			if ( SystemPreferences.isV3 || SystemPreferences.isMac ) { row = 62.0; }
			double[][] size;
			// The projection layout continues with rows for the music list, buttons, check boxes,
			// keyboard help and volume. The plain layout ends with a filling row after row 15, so
			// only the projection branch may place components in rows 17 to 29.
			if ( isProjection ) {
				double[][] pSize = { 
					{ 5.0, 200.0, 5.0, 55.0, 40.0, 130.0, 5.0 }, 
					{ 5.0, row, 24.0, 30.0, 24.0, 5.0, 
						24.0, 18.0, 30.0, 24.0, 5.0, 24.0, 5.0, 0.0, 
						15.0, 24.0, 15.0, 24.0, 5.0, 28.0, 28.0, 44.0, 
						15.0, 18.0, 5.0, 18.0, 5.0, 75.0, 5.0, 18.0, TableLayout.FILL, 5.0
					}
				};
				size = pSize;
			}
			else {
				double[][] pSize = { 
					{ 5.0, 200.0, 5.0, 55.0, 40.0, 130.0, 5.0 }, 
					{ 5.0, row, 24.0, 30.0, 24.0, 5.0, 
						24.0, 18.0, 30.0, 24.0, 5.0, 24.0, 5.0, 0.0,
						15.0, 24.0, TableLayout.FILL, 5.0 
					}
				};
				size = pSize;			
			}
			
			JPanel internal = new JPanel();
			internal.setLayout(new TableLayout(size));
			
			String strDurationIns = "<html><b>Image Duration</b><p>Please specify below the number of seconds you want to wait before switching to the next image";
			internal.add(new JLabel(strDurationIns), "1,1,5,1");
			
			internal.add(new JLabel("Seconds between images:"), "1,2,r,c");
			// Spinner from 0 to 60 seconds in steps of 1; the default 5 is replaced at once by the
			// stored time.
			SpinnerNumberModel model = new SpinnerNumberModel(5, 0, 60, 1);
			
			// Registered on the owner because, unlike the other controls here, this value is
			// stored only when checkSpinnerValues runs during save.
			owner.jSpinSlideShowSeconds = new JSpinner(model);
			owner.jSpinSlideShowSeconds.setValue(new Integer(SystemPreferences.getSlideShowTime()));
			internal.add(owner.jSpinSlideShowSeconds, "3,2");
			
			internal.add(new JLabel("<html><b>Image Size</b>"), "1,3,l,b");
			
			JRadioButton jrNoStretch = new JRadioButton("Display image at its 100% size");
			// Component names are the keys actionPerformed dispatches on, so renaming a control
			// means changing its case there too.
			jrNoStretch.setName("100%");
			jrNoStretch.addActionListener(this);
			internal.add(jrNoStretch,"1,4,4,4");
			
			jrStretch = new JRadioButton("Fit the image to the size of the screen");
			jrStretch.setName("FitToSize");
			jrStretch.addActionListener(this);
			internal.add(jrStretch,"1,6,4,6");
			
			ButtonGroup bGroup = new ButtonGroup();
			bGroup.add(jrNoStretch);
			bGroup.add(jrStretch);
			
			// Exactly one of the two is selected, so the group starts consistent with the stored
			// flag.
			boolean fit = SystemPreferences.getSlideShowFitImage();
			jrNoStretch.setSelected(!fit);
			jrStretch.setSelected(fit);
			
			internal.add(new JLabel("<html><b>Image Fade</b>"), "1,8,l,b");
			
			JRadioButton jrNoFade = new JRadioButton("No fade between images");
			jrNoFade.setName("NoTrans");
			jrNoFade.addActionListener(this);
			internal.add(jrNoFade,"1,9,4,9");
			
			JRadioButton jrNextImage = new JRadioButton("Fade into the next image");
			jrNextImage.setName("Fade");
			jrNextImage.addActionListener(this);
			internal.add(jrNextImage,"1,11,4,11");
			
			ButtonGroup bGroup2 = new ButtonGroup();
			bGroup2.add(jrNextImage);
			bGroup2.add(jrNoFade);
			
			String strFade = SystemPreferences.getSlideShowFade();				
			
			// "fade-background" and "fade-next-image" both select Fade; any other stored text
			// selects No fade; a null value leaves neither button selected.
			if(strFade != null) {
				if((strFade.equals("fade-background") || strFade.equals("fade-next-image"))) {
					jrNextImage.setSelected(true);
				} else {
					jrNoFade.setSelected(true);
				}
			}
			
			// Built in every mode so its stored value is loaded, but shown only outside
			// stand-alone mode.
			checkMask = new JCheckBox("Crop images using the first Crop Mask");
			checkMask.setName("FirstCropMask");
			checkMask.addActionListener(this);
			if(SystemPreferences.getSlideShowCropImage()) {
				checkMask.setSelected(true);
			}

			if(!ImageMain.IS_STAND_ALONE_CIS) {
				internal.add(checkMask, "1,15,4,15");
			}
			
			if ( isProjection ) {
				internal.add( new JLabel("<html><b>Music</b>"), "1,17,l,b" );
	
				// Only the file names, not their folders, are listed. Their order matches the
				// stored list, which is what lets deleteSong map selected rows to stored
				// positions.
				ArrayList fileNames = getMusicFileNames();
				jList = new JList( new Vector( fileNames ) );
				JScrollPane musicFiles = new JScrollPane( jList );
				internal.add( musicFiles, "1,19,2,21" );

				JButton addSong = new JButton( "Add" );
				addSong.setName("addSong");
				addSong.addActionListener( this );
				internal.add( addSong, "3,19,4,19" );

				JButton deleteSong = new JButton( "Remove" );
				deleteSong.setName("deleteSong");
				deleteSong.addActionListener( this );
				internal.add( deleteSong, "3,20,4,20" );

				rand = new JCheckBox("Play the music in a random order");
				rand.setName("rand");
				rand.addActionListener(this);
				if(SystemPreferences.getIsMusicOrderRandom()) {
					rand.setSelected(true);
				} else {
					rand.setSelected(false);
				}
				internal.add(rand, "1,23,4,23");
				
				hideControls = new JCheckBox("Start with the control options hidden");
				hideControls.setName("hide");
				hideControls.addActionListener(this);
				if(SystemPreferences.getAreControlsHidden()) {
					hideControls.setSelected(true);
				} else {
					hideControls.setSelected(false);
				}
				internal.add(hideControls, "1,25,4,25");

				String keyboardControlsInfo = "<html><p>The keyboard controls for the slideshow are:</p>" +
					"<p>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp <b>Tab</b>: Hide &nbsp &nbsp <b>Esc</b>: Quit</p>" +
					"<p>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp <b>S</b>: Stop &nbsp &nbsp <b>P</b>: Pause &nbsp &nbsp <b>M</b>: Mute &nbsp &nbsp <b>V</b>: Show Volume Panel</p>" +
					"<p>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp <b>KeyPad-L</b>: Prev Image &nbsp &nbsp <b>KeyPad-R</b>: Next Image</p>" +
					"<p>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp <b>KeyPad-U</b>: Volume Up &nbsp &nbsp <b>KeyPad-D</b>: Volume Down</p>";
				JLabel controlsInfo = new JLabel( keyboardControlsInfo );
				internal.add(controlsInfo,"1,27,5,27");
				
			
				//Volume Slider
				double[][] size2 = {{120.0, 5.0, 25.0, 5.0, 80.0, 25.0}, {18.0} };
				JPanel volumePanel = new JPanel();
				volumePanel.setLayout( new TableLayout(size2));
				
				JLabel volumeLabel = new JLabel( "Default Volume Level:");
				volumePanel.add(volumeLabel,"0,0");
				
				// Horizontal slider from 0 to 100 starting at the stored default; stateChanged
				// keeps the number box beside it in step.
				JSlider volume = new JSlider(JSlider.HORIZONTAL,0,100,SystemPreferences.getVolumeDefault());
				volume.setName("volume");
				volume.addChangeListener(this);
				volumePanel.add(volume, "4,0");

				volumeText = new JTextArea();
				volumeText.setText(new Integer( volume.getValue() ).toString() );
				volumePanel.add(volumeText, "2,0");
				
				internal.add(volumePanel,"1,29,3,29");
				}
				
			// The outer panel holds a scroll pane around the inner layout, so the tall projection
			// layout scrolls vertically and never horizontally; each arrow click moves 5 pixels.
			double[][] msize = { {TableLayout.FILL}, {TableLayout.FILL} };
			setLayout(new TableLayout(msize));
			
			setBorder(new TitledBorder(new EtchedBorder(), "Slideshow Preferences"));
			
			JScrollPane scrollPane = new JScrollPane(internal, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.getVerticalScrollBar().setUnitIncrement(5);
			add(scrollPane, "0,0");
			
			validate();
			
		}
		
		//ChangeListener interface for the volume slider
		public void stateChanged(ChangeEvent ce){
							
			// The slider is the only source registered here, identified by its name "volume";
			// unnamed sources are ignored.
			String s = ((Component)ce.getSource()).getName();

			if(s == null) {return;}
			
			if(s.equals("volume")) {
				JSlider slider = (JSlider) ce.getSource();
				
				volumeText.setText(String.valueOf(slider.getValue()));
				
				// The number box follows every drag step, but the preference is written only when
				// the drag ends, so dragging from 40 to 70 stores 70 once rather than every value
				// in between.
				if (!slider.getValueIsAdjusting()) {
					SystemPreferences.setVolumeDefault(slider.getValue());
				}
			}
		}
				
		/**
		 * Returns the names of the stored music files in stored order, or null when no list is
		 * stored.
		 */
		private ArrayList getMusicFileNames() {
			
			ArrayList newFiles = new ArrayList();
			
			ArrayList files = (ArrayList)SystemPreferences.getMusicFiles();
			if (files != null){
				for (int i=0; i<files.size(); i++){
					newFiles.add(((File)files.get(i)).getName());
				}
							
				return newFiles;
			}
			return null;		
		}
				
		/**
		 * Handles every button and check box of this panel, choosing the action by the component
		 * name set in buildPanel; each branch writes its setting to SystemPreferences immediately.
		 */
		public void actionPerformed(ActionEvent ae) {
			String s = ((Component)ae.getSource()).getName();
			
			if(s == null) {return;}
			
			 if(s.equals("FirstCropMask")) {
			 	SystemPreferences.setSlideShowCropImage(checkMask.isSelected());
			 } else if(s.equals("FadeMove")) {
				SystemPreferences.setSlideShowFade("move-and-fade");
			 } else if(s.equals("Fade")) {
				SystemPreferences.setSlideShowFade("fade-next-image");
			 } else if(s.equals("NoTrans")) {
				SystemPreferences.setSlideShowFade("no-fade");			
			 } else if(s.equals("FitToSize")) {
				// Both image size radios store jrStretch's state, so clicking "100%" deselects
				// jrStretch and stores false, and clicking "FitToSize" stores true.
				SystemPreferences.setSlideShowFitImage(jrStretch.isSelected());
			 } else if(s.equals("100%")) {
				SystemPreferences.setSlideShowFitImage(jrStretch.isSelected());
			 } else if (s.equals("addSong")){
				
				//If libraries present, do something, if not, alert.
				try{
				                  
					// Each lookup throws ClassNotFoundException when its audio library is absent.
					// The catch below then explains that music cannot be used, and the file
					// chooser never opens.
					Class.forName("org.tritonus.share.sampled.AudioFormats");
					Class.forName("javazoom.jl.player.AudioDevice");
					Class.forName("javazoom.spi.mpeg.sampled.file.MpegAudioFileFormat");

					int option = 1;	      
				    File[] files = getFiles();
					
				    if (files != null){
						for (int i=0; i < files.length; i++){
						    File file = files[i];
						    if (file != null){
							
							// Duplicates are detected by file name only, so the same name in two
							// folders counts as already added and asks for confirmation.
							boolean copy = false;
							// Fetched again for each chosen file so files added earlier in this
							// loop count as already present.
							ArrayList audioFiles = (ArrayList)SystemPreferences.getMusicFiles();
							for (int j=0; j<audioFiles.size(); j++){
							    if (file.getName().equals(((File)audioFiles.get(j)).getName())){
								copy = true;
								break;
							    }
							}
								
							// -1 means no question was asked. Only an explicit No skips the file,
							// so closing the confirmation box without answering still adds it.
							option = -1;
							if (copy) {
							    option = JOptionPane.showConfirmDialog(
								this, new StringBuffer().append("Warning: ").append(file.getName()).append(" has already been added to the project.\nContinue with add?").toString(),
								"File Already Added",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE
							    ); 
							}
							if (option != JOptionPane.NO_OPTION) {
							    
							    try{
								// Opening an audio stream is the format check: an unrecognised or
								// unreadable file throws, the catch blocks warn, and the file is
								// not added.
								AudioSystem.getAudioInputStream(file);
								SystemPreferences.addMusicFile(file);
								// The list is refilled after each added file so it mirrors the
								// stored list.
								jList.setListData(new Vector(getMusicFileNames()));
							    } catch(UnsupportedAudioFileException e) {                        
								SwingUtils.showMessageLater(
								    this,
								    new StringBuffer().append("Unable to load file ").append(file.getName()).append("!").toString(),
								    "Unable To Load",
								    JOptionPane.WARNING_MESSAGE);
							    } catch(IOException e) {
								SwingUtils.showMessageLater(
								    this,
								    new StringBuffer().append("Unable to load file ").append(file.getName()).append("!").toString(),
								    "Unable To Load",
								    JOptionPane.WARNING_MESSAGE);
							    }
							}
						    }
						}
				    }

				} catch (ClassNotFoundException e){
				    String msg = "<html>Files needed to play music are missing from this installation " +
				    "<p>of TorbeRel. If you would like to use this feature, you will need " +
				    "<p>to reinstall TorbeRel.";
				    SwingUtils.showMessageLater(
					this,
					msg,
					"Unable to find music libraries",
					JOptionPane.WARNING_MESSAGE
				    );		
				}
			 } else if (s.equals("deleteSong")){
				// JList returns selected indices in ascending order, which removeFiles relies on
				// when it walks them from the end.
				int[] indici = jList.getSelectedIndices();
				
				// An empty selection only warns and removes nothing.
				if (indici.length != 0){      
				    removeFiles(indici);
				    jList.setListData(new Vector(getMusicFileNames()));
				} else {
				    JOptionPane.showMessageDialog(
					this,
					"Warning:  No file has been selected to delete",
					"File Error",
					JOptionPane.WARNING_MESSAGE
				    );
				}
			 } else if (s.equals("rand")){
					SystemPreferences.setIsMusicOrderRandom(rand.isSelected());      
			 } else if(s.equals("hide")) {
					SystemPreferences.setAreControlsHidden(hideControls.isSelected());  
			 }
		}
		
		/**
		 * Removes the stored music files at the given list positions, walking from the last to the
		 * first so each removal does not shift the positions still to be removed. For example,
		 * positions 1 and 3 remove 3 first, then 1.
		 */
		private void removeFiles(int[] indexs){
			
			ArrayList fileList = (ArrayList)SystemPreferences.getMusicFiles();
			
			if (fileList != null){
				for (int i=indexs.length-1; i>=0; i--){
						if ((i < fileList.size()) && (i>=0)) {						
								SystemPreferences.removeMusicFile(indexs[i]);		
						}
					}
	   
			 }          
			else {
				// With no stored list at all, nothing can be removed and a warning is shown.
				JOptionPane.showMessageDialog(
					this,
					"Warning:  No files were found in the database when an attempt was made to delete a file",
					"File Error",
					JOptionPane.WARNING_MESSAGE
				);            	
			}		
		}

	    
		//Allows user to select multiple mp3/wav file(s)
		private File[] getFiles() {
		    
		    File result[] = null;		

		    // Opens at the folder music was last chosen from, allows several files at once and
		    // lists only mp3 and wav files.
		    LPFileChooser fileChooser = new LPFileChooser(SystemPreferences.getLastMusicDir());
		    fileChooser.setMultiSelectionEnabled(true);
		    ExampleFileFilter filter = new ExampleFileFilter();	
		    filter.addExtension("mp3");
		    filter.addExtension("wav");
		    filter.setDescription("MP3 & WAV Files");
		    fileChooser.setFileFilter(filter);		    

		    int retval = fileChooser.showOpenDialog(this);
		    // Any result other than approval, such as Cancel, returns null, and the caller then
		    // adds nothing.
		    if (retval == LPFileChooser.APPROVE_OPTION) {  
		    
				result = fileChooser.getSelectedFiles();
				if(result != null && result.length>0) {
				    // The folder of the first chosen file is remembered for the next time the
				    // chooser opens.
				    SystemPreferences.setLastMusicDir(result[0].getParentFile());
				}
		    }
		    
		    return result;
		}
		
		public String toString() {
			return "SlideShow";
		}
	}
		
	/**
	 * Light table settings. Every control writes to SystemPreferences as it changes, and the color
	 * buttons show their current color as background. The name and tool-tip options also set the
	 * owner's rebuild flag so save redraws the thumbnails.
	 */
	static class LightTablePrefs extends JPanel implements ActionListener {
		
		final UserPreferences owner;
		
		public LightTablePrefs(UserPreferences preferences) {
			
			owner = preferences;
					
			buildPanel();
			
		}
		
		private void buildPanel() {			

			double p = TableLayout.PREFERRED;
			// PREFERRED rows hold each control at its natural height, with 5- and 10-pixel spacer
			// rows between sections and a filling row at the end.
			double[][] size = {{5.0, p, p, TableLayout.FILL, 5.0},{5.0, p, p, 5.0, p, 10.0, p, p, 5.0, p, 5.0, p, 10.0, p, p, 5.0, p, p, TableLayout.FILL,5.0}};
			setLayout(new TableLayout(size));
			setBorder(new TitledBorder(new EtchedBorder(), "Light Table Preferences"));
			add(new JLabel("<html><b>Image Name"),"1,1");
			JCheckBox jcPrintName = new JCheckBox("Print image name on Light Table");
			jcPrintName.setSelected(SystemPreferences.getLightTableShowNames());
			jcPrintName.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					SystemPreferences.setLightTableShowName(jcPrintName.isSelected());
					owner.bRebuildLightTable = true;
				}
			});
			add(jcPrintName,"1,2");
			JCheckBox jcToolTipName = new JCheckBox("Show image name on tool tip (hover over)");
			jcToolTipName.setSelected(SystemPreferences.getLightTableNameToolTips());
			jcToolTipName.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					SystemPreferences.setLightTableNameToolTips(jcToolTipName.isSelected());
					owner.bRebuildLightTable = true;
				}
			});
			add(jcToolTipName,"1,4");
			
			String strDurationIns = "<html><b>Sort Options</b><p>The options set here will determine in what order images are imported into your projects.";
			add(new JLabel(strDurationIns),"1,6");
									
			// Entry 0 is "Image Name" and entry x + 1 is EXIF display name x, so the stored sort
			// type is the combo index. The loop runs over EXIF_AVAILABLE but reads
			// EXIF_AVAILABLE_DISPLAY, so the display array must be at least as long.
			ArrayList lst = new ArrayList();
			lst.add("Image Name");
			for(int x=0;x<ImageData.EXIF_AVAILABLE.length;x++) {
				lst.add(ImageData.EXIF_AVAILABLE_DISPLAY[x]);
			}	
			double[][] spbSize = {{p,p,TableLayout.FILL},{p}};
			JPanel sbp = new JPanel();
			sbp.setLayout(new TableLayout(spbSize));
			sbp.add(new JLabel(" Sort By:"),"0,0");					
			JComboBox jCombo = new JComboBox(lst.toArray());
			// The listener is attached before the stored index is selected, so selecting it fires
			// once and writes back the same stored value.
			jCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SystemPreferences.setSortByType(((JComboBox)e.getSource()).getSelectedIndex());
				}
			});
			jCombo.setSelectedIndex(SystemPreferences.getSortByType());
			sbp.add(jCombo,"1,0");
			add(sbp,"1,7");			
			JRadioButton jRadio1 = new JRadioButton("Ascending order");
			jRadio1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					SystemPreferences.setSortByOrder(0);
				}
			});
			add(jRadio1,"1,9");
			JRadioButton jRadio2 = new JRadioButton("Descending order");
			jRadio2.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					SystemPreferences.setSortByOrder(1);
				}
			});
			add(jRadio2,"1,11");
			// 0 means ascending; any other stored value selects descending.
			if(SystemPreferences.getSortByOrder() == 0) {
				jRadio1.setSelected(true);
			} else {
				jRadio2.setSelected(true);
			}
			ButtonGroup bGroup = new ButtonGroup();
			bGroup.add(jRadio1);
			bGroup.add(jRadio2);
			
			add(new JLabel("<html><b>Colors and Shadows</b><p>"),"1,13");

			double[][] size1 = {{50.0,p,TableLayout.FILL},{p,5.0,p}};
			JPanel pnl = new JPanel(new TableLayout(size1));

			// Clicking a color button opens a chooser starting at the button's current color; the
			// handler finds the button again through the event source.
			JButton btn = new PaintedJButton("Click");
			btn.setBackground(new Color(SystemPreferences.getLightTableBackgroundColor()));
			btn.addActionListener(this);
			btn.setActionCommand("choosebackgroundcolor");
			pnl.add(btn,"0,0");
			pnl.add(new JLabel("Light Table background color"), "1,0");

			btn = new PaintedJButton("Click");
			btn.setBackground(new Color(SystemPreferences.getLightTableTextColor()));
			btn.addActionListener(this);
			btn.setActionCommand("choosetextcolor");
			pnl.add(btn,"0,2");
			pnl.add(new JLabel("Light Table text color"), "1,2");
			
			add(pnl,"1,14");
				
			// Check boxes here carry an action command so the shared actionPerformed can tell them
			// apart.
			JCheckBox checkBox = new JCheckBox("Show thumbnail border and shadow",SystemPreferences.getShowLightTableThumbShadow());
			checkBox.setActionCommand("showthumbborder");
			checkBox.addActionListener(this); 
			add(checkBox,"1,16");

			checkBox = new JCheckBox("Rename original images when renaming low-res images",SystemPreferences.getRenameOriginalImages());
			checkBox.setActionCommand("renameoriginalimages");
			checkBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					SystemPreferences.setRenameOriginalImages(((JCheckBox)ae.getSource()).isSelected());
				}
			});
			add(checkBox,"1,17");
			
			validate();
			
		}
		
		/**
		 * Dispatches on the action command. A null color means the chooser was cancelled, and then
		 * neither the button nor the stored color changes. Otherwise the button shows the new
		 * color and its RGB value is stored.
		 */
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			
			if("showthumbborder".equals(cmd)) {
				SystemPreferences.setShowLightTableThumbShadow(((JCheckBox)e.getSource()).isSelected());
			} else if("choosebackgroundcolor".equals(cmd)) {
				Color c = JColorChooser.showDialog(owner.jDialog, "Choose a background color", ((JButton)e.getSource()).getBackground());
				if(c != null) {
					((JButton)e.getSource()).setBackground(c);
					SystemPreferences.setLightTableBackgroundColor(c.getRGB());
				}
				
			} else if("choosetextcolor".equals(cmd)) {

				Color c = JColorChooser.showDialog(owner.jDialog, "Choose a text color", ((JButton)e.getSource()).getBackground());
				if(c != null) {
					((JButton)e.getSource()).setBackground(c);
					SystemPreferences.setLightTableTextColor(c.getRGB());
				}
				
			}
						
		}
		
		public String toString() {
			return "Light Table";
		}
	}
	
	/**
	 * Compare Images settings: background color, cropping by the first crop mask and whether tools
	 * show at start, each stored as soon as it changes.
	 */
	static class CompareImagesPrefs extends JPanel implements ActionListener {
		
		private JCheckBox jcCropCompare = null;
		JButton compImgB = null;
		
		final UserPreferences owner;
		
		public CompareImagesPrefs(UserPreferences preferences) {
			
			owner = preferences;
					
			buildPanel();
			
		}
		
		private void buildPanel() {			
			double p = TableLayout.PREFERRED;
			double[][] size = {{5.0, p, p, TableLayout.FILL, 5.0},{5.0, 15.0, p, 5.0,p,10.0,p,p, 5.0, p,5.0, p,10.0,p,p,p, TableLayout.FILL,5.0}};
			setLayout(new TableLayout(size));
			setBorder(new TitledBorder(new EtchedBorder(), "Compare Images Preferences"));
			compImgB = new PaintedJButton("Click");
			compImgB.setBackground(new Color(SystemPreferences.getCompareImagesBackgroundColor()));
			// Same color button pattern as the light table: the chooser starts at the button's
			// color, and a cancelled chooser changes nothing.
			compImgB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					Color c = JColorChooser.showDialog(owner.jDialog, "Choose a color", ((JButton)e.getSource()).getBackground());
					if(c != null) {
						((JButton)e.getSource()).setBackground(c);
						SystemPreferences.setCompareImagesBackgroundColor(c.getRGB());
					}										
				}
			});
			add(compImgB, "1,2");
			add(new JLabel("Compare Images background color"), "2,2");			
			jcCropCompare = new JCheckBox("Crop images using the first Crop Mask");
			jcCropCompare.setActionCommand("FirstCropMask");
			jcCropCompare.addActionListener(this);
			jcCropCompare.setSelected(SystemPreferences.getCompareCropImage());
			// The crop option is configured in every mode but added to the panel only outside
			// stand-alone mode.
			if(!ImageMain.IS_STAND_ALONE_CIS) {
				add(jcCropCompare, "1,4,3,4"); 
			}
			// The field is reused for the second check box. actionPerformed works from the event
			// source and the action command, so the first box still reaches its branch.
			jcCropCompare = new JCheckBox("<html>Show tools when first viewing Compare Images (TAB toggle the tools on and off)");
			jcCropCompare.setActionCommand("showtools");
			jcCropCompare.addActionListener(this);
			jcCropCompare.setSelected(SystemPreferences.getCompareImagesShowToolsToStart());
			add(jcCropCompare, "1,6,3,6");			
			validate();
			
		}
		
		/**
		 * Dispatch by action command; each branch stores the source check box's state.
		 */
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			
			if("FirstCropMask".equals(cmd)) {
				SystemPreferences.setCompareCropImage(((JCheckBox)e.getSource()).isSelected());
			} else if("showtools".equals(cmd)) {
				SystemPreferences.setCompareImagesShowToolsToStart(((JCheckBox)e.getSource()).isSelected());
			}
			
		}
		
		public String toString() {
			
			return "Compare Images";
					
		}		
		

	}
	
	
	/**
	 * Edit / Order settings. Each control writes its setting to SystemPreferences at once; the
	 * crop layout option also rebuilds the main editor's crop panel immediately. The content sits
	 * in a scrolling inner panel.
	 */
	static class ImageEditorPrefs extends JPanel {
		
		public JScrollPane jScroll = null;
		
		final UserPreferences owner;
		
		public ImageEditorPrefs(UserPreferences preferences) {
				
			owner = preferences;
			
			buildPanel();
			
		}
		
		private void buildPanel() {
			
			double col = 65.0;
			double col1 = 55.0;
			if(SystemPreferences.isMac || SystemPreferences.isV3) { col = 80.0; col1 = 65.0; }
			
			JPanel internal = new JPanel();
			// The Mac layout differs only in two taller rows, one for the new crop mask heading
			// and one for the wrapped album option text.
			if (SystemPreferences.isMac){
				double[][] size = {{5.0, col, col1,20.0, 5.0, 85.0, 45.0, 10.0, 35.0, 5.0},{5.0,0.0,0.0, 0.0, 15.0,23.0,15.0,0.0,5.0, 0.0, 0.0,0.0,15.0,5.0, 24.0,35.0,15.0,34.0,24.0,24.0,24.0,15.0,24.0,24.0,50.0,15.0,24.0,24.0, 5.0, 24.0, 5.0}};
				internal.setLayout(new TableLayout(size));	
			}
			else{
				double[][] size = {{5.0, col, col1,20.0, 5.0, 85.0, 45.0, 10.0, 35.0, 5.0},{5.0,0.0,0.0, 0.0, 15.0,23.0,15.0,0.0,5.0, 0.0, 0.0,0.0,15.0,5.0, 24.0,35.0,15.0,24.0,24.0,24.0,24.0,15.0,24.0,24.0,35.0,15.0,24.0,24.0, 5.0, 24.0, 5.0}};	
				internal.setLayout(new TableLayout(size));
			}
			setBorder(new TitledBorder(new EtchedBorder(), "Edit / Order Preferences"));
			
			internal.add(new JLabel("<html><b>Default Aspect Ratio for Crop Masks"), "1,4,8,4");
			
			internal.add(new JLabel("Aspect Ratio of a: "), "1,5,2,5");
			Object[] objs = {"4x6","5x7","8x10","Square","Full Frame"};
			JComboBox sizeAR = new JComboBox(objs);
			// Maps the stored ratio to a combo entry: 1.4 is "5x7", 1.25 "8x10", 1.0 "Square" and
			// -1.0 "Full Frame". Any other value, including the 0 stored for "4x6", leaves the
			// default index 0. The exact == tests match only values stored from these same
			// literals.
			double dbAR = SystemPreferences.getDefaultCropSetAR();
			if(dbAR == 1.4) {
				sizeAR.setSelectedIndex(1);
			} else if(dbAR == 1.25) {
				sizeAR.setSelectedIndex(2);
			} else if(dbAR == 1.0) {
				sizeAR.setSelectedIndex(3);
			} else if(dbAR == -1.0) {
				sizeAR.setSelectedIndex(4);
			}	
			sizeAR.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					JComboBox jcb = ((JComboBox)ae.getSource());
					int sel = jcb.getSelectedIndex();
					// Index 0 stores the index itself, 0, which on the next opening falls through
					// to the default "4x6" entry.
					if(sel == 0) {
						SystemPreferences.setDefaultCropSetAR(sel);
					} else if(sel == 1) {
						SystemPreferences.setDefaultCropSetAR(1.4);
					} else if(sel == 2) {
						SystemPreferences.setDefaultCropSetAR(1.25);
					} else if(sel == 3) {
						SystemPreferences.setDefaultCropSetAR(1.0);
					} else if(sel == 4) {
						SystemPreferences.setDefaultCropSetAR(-1.0);
					}
				}
			});
			internal.add(sizeAR, "3,5,5,5");
						
			internal.add(new JLabel("<html><b>Image list to step through in Edit/Order"),"1,12,8,12");
			// The two radios share one flag: the first stores its own state and the second stores
			// the inverse, so whichever is clicked, "Show All" selected means true.
			JRadioButton jRadio3 = new JRadioButton("Show All images all of the time");
			jRadio3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SystemPreferences.setShowAllImagesInEditOrder(jRadio3.isSelected());
				}
			});
			internal.add(jRadio3,"1,14,8,14"); 
			JRadioButton jRadio4 = new JRadioButton("<html>Show images from the group currently selected on the Light Table");
			jRadio4.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SystemPreferences.setShowAllImagesInEditOrder(!jRadio4.isSelected());
				}
			});
			internal.add(jRadio4,"1,15,8,15");
				
			ButtonGroup bGroup = new ButtonGroup();
			bGroup.add(jRadio3);
			bGroup.add(jRadio4);
			
			if(SystemPreferences.getShowAllImagesInEditOrder()) {
				jRadio3.setSelected(true);
			} else {
				jRadio4.setSelected(true);
			}
			
			
			internal.add(new JLabel("<html><b>Adding new crop masks when the aspect ratio changes"),"1,17,8,17");
			// The stored codes are -1 ask, 0 create automatically and 1 never. When reopening, -1
			// and 0 select their radios and any other value selects "Never".
			JRadioButton jRadio5 = new JRadioButton("Ask before creating new crop masks");
			jRadio5.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SystemPreferences.setCAutoCropMask(-1);
				}
			});
			internal.add(jRadio5,"1,18,8,18");
			JRadioButton jRadio6 = new JRadioButton("Create new crop mask automatically");
			jRadio6.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SystemPreferences.setCAutoCropMask(0);
				}
			});
			internal.add(jRadio6,"1,19,8,19");
			JRadioButton jRadio7 = new JRadioButton("Never add new crop masks");
			jRadio7.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SystemPreferences.setCAutoCropMask(1);
				}
			});
			internal.add(jRadio7,"1,20,8,20");		
			
			bGroup = new ButtonGroup();
			bGroup.add(jRadio5);
			bGroup.add(jRadio6);
			bGroup.add(jRadio7);
			
			if(SystemPreferences.getCAutoCropMask() == -1) {
				jRadio5.setSelected(true);
			} else if(SystemPreferences.getCAutoCropMask() == 0) {
				jRadio6.setSelected(true);
			} else {
				jRadio7.setSelected(true);
			}
			
			internal.add(new JLabel("<html><b>Initially selected crop mask"),"1,22,8,22");
			
			JCheckBox jcOrderedCropMask = new JCheckBox("Select the first crop mask with orders");
			jcOrderedCropMask.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SystemPreferences.setPreferOrderedCropMask(((JCheckBox)e.getSource()).isSelected());
				}
			});
			internal.add(jcOrderedCropMask,"1,23,8,23");
			JCheckBox jcAlbumCropMask = new JCheckBox("<html>Select the first crop mask associated with the open album (has priority over the previous preference)");
			jcAlbumCropMask.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SystemPreferences.setPreferAlbumCropMask(((JCheckBox)e.getSource()).isSelected());
				}
			});
			internal.add(jcAlbumCropMask,"1,24,8,24");
			// Selection is set after the listeners are attached; setSelected does not fire action
			// events, so nothing is written back.
			jcOrderedCropMask.setSelected(SystemPreferences.getPreferOrderedCropMask());
			jcAlbumCropMask.setSelected(SystemPreferences.getPreferAlbumCropMask());

			internal.add(new JLabel("<html><b>Options/Screen layout"),"1,26,8,26");
			JCheckBox jCheck1 = new JCheckBox("<html>Show crop-list and crop options as per v3.0");
			jCheck1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// The editor is rebuilt immediately so the other crop layout is visible
					// without saving.
					SystemPreferences.setUseOldStyleCropSettings(((JCheckBox)ae.getSource()).isSelected());
					owner.imageMain1.getImageEditor().buildCropsPanel();
				}
			});			
			internal.add(jCheck1,"1,27,8,27");
			jCheck1.setSelected(SystemPreferences.getUseOldStyleCropSettings());

			JCheckBox showPricing = new JCheckBox( "Show Price List in \"Edit/Order\" Screen" );
			showPricing.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					JCheckBox checkbox = (JCheckBox) ae.getSource();
					SystemPreferences.setIsEditOrderPricingVisible( checkbox.isSelected() );
				}
			});
			showPricing.setSelected( SystemPreferences.getIsEditOrderPricingVisible() );
			internal.add( showPricing, "1,29,8,29" );
				

			double[][] msize = { {TableLayout.FILL}, {TableLayout.FILL} };
			setLayout(new TableLayout(msize));
			
			JScrollPane scrollPane = new JScrollPane(internal);
			scrollPane.getVerticalScrollBar().setUnitIncrement(3);
			add(scrollPane, "0,0");
			
			validate();
			
		}
		
		public String toString() {
			
			return "Edit / Order";
					
		}
		
		
	}
		
	/**
	 * Image settings: low-res proxy size, proxy quality, scaling quality, Exif rotation on import
	 * and resolution warnings. The size and quality spinners are registered on the owner and
	 * stored by checkSpinnerValues on save. The other controls write immediately, and the scaling
	 * radios also set the light table rebuild flag.
	 */
	static class ImagesPrefs extends JPanel {
		
		public JScrollPane jScroll = null;
		
		final UserPreferences owner;
		
		public ImagesPrefs(UserPreferences preferences) {
			
			owner = preferences;
			
			buildPanel();
			
		}
		
		private void buildPanel() {
			
			double row = 102.0;
			double col = 150.0;
			double col1 = 55.0;
			// Mac and V3 builds get a taller text row and wider columns.
			if(SystemPreferences.isMac || SystemPreferences.isV3) {row = 105.0; col = 184.0; col1 = 65.0; }
			double[][] size = {{5.0, col, col1,20.0, 5.0, 85.0, 45.0, 10.0, 35.0, 5.0},{5.0,row,35.0, 0.0, 15.0,0.0,0.0,15.0,0.0,24.0,24.0,15.0,15.0,0.0,35.0,15.0,24.0,0.0,24.0, 24.0, 24.0, 15.0, 24.0, 24.0, 35.0, 5.0}};
			setLayout(new TableLayout(size));
			
			setBorder(new TitledBorder(new EtchedBorder(), "Image Preferences"));
			
			String strImageInst = "<html><b>Low-Res Proxy Images</b><p> Images displayed in the Edit/Order screen are low resolution copies of your high resolution images. You can modify the size of the low resolution images by changing the value below. <b>PLEASE NOTE: changes will not take place until you add more images.</b>";
			add(new JLabel(strImageInst), "1,1,8,1");
			
			add(new JLabel("<html>Low-Res Proxy Image Size<br>(pixels on longest side)"), "1,2,r,c");
			// Size in pixels on the longest side, from 400 to 1200 in steps of 10; the default 600
			// is replaced at once by the stored size.
			SpinnerNumberModel model = new SpinnerNumberModel(600, 400, 1200, 10);
			
			owner.jSpinLowResSize = new JSpinner(model);
			owner.jSpinLowResSize.setValue(new Integer(SystemPreferences.getLowResSize()));
			add(owner.jSpinLowResSize, "2,2,3,2");
			
			SpinnerListModel spinModel = owner.getSpinQualityModel();
			// The copy is only for finding the entry by index. The element it returns is the same
			// QualityPercentage instance as in the model, which setValue needs because the class
			// does not override equals.
			ArrayList list = new ArrayList(spinModel.getList());
			// Converts the stored fraction to a list index, for example 0.85 gives 85 - 50 = 35,
			// the "85%" entry. Rounding keeps 0.57, whose product is 56.99..., on the "57%" entry.
			// The stored value must lie between 0.50 and 1.00 for the index to be within the 51
			// entries.
			int index = (int) Math.round( SystemPreferences.getLowResResolution() * 100 - 50);
			
			owner.jSpinLowResQuality = new JSpinner(spinModel);
			// Setting a value that is not in the model's list throws IllegalArgumentException, so
			// the index computed above must fall within 0 to 50.
			owner.jSpinLowResQuality.setValue(list.get(index));
						
			add(new JLabel("<html><b>Low-Res Proxy Image Display Quality"), "1,7,8,7");
			JRadioButton jRadio1 = new JRadioButton("Normal quality (faster)");
			jRadio1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {					
					// The two radios are complementary: the first stores its own state and the
					// second the inverse, so "Normal quality" selected means fast scaling.
					SystemPreferences.setUseFastScaling(((JRadioButton)ae.getSource()).isSelected());
					owner.bRebuildLightTable = true;
				}
			});
			add(jRadio1, "1,9,8,9");
			String strHQTitle = "Super high quality (very slow when adding images)";
			if ( SystemPreferences.isMac ) { strHQTitle = "Super high quality (slow when adding images)"; }
			JRadioButton jRadio2 = new JRadioButton( strHQTitle );
			jRadio2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					SystemPreferences.setUseFastScaling(!((JRadioButton)ae.getSource()).isSelected());
					owner.bRebuildLightTable = true;
				}
			});
			add(jRadio2, "1,10,8,10");
			ButtonGroup bGroup = new ButtonGroup();
			bGroup.add(jRadio1);
			bGroup.add(jRadio2);
			// Selects the radio that matches the stored scaling flag.
			if(SystemPreferences.getUseFastScaling()) {
				jRadio1.setSelected(true);
			} else {
				jRadio2.setSelected(true);
			}
			
			String strImp = "<html><b>Image Import";
			add(new JLabel(strImp), "1,12,8,12");
			String strJCheck = "<html>Rotate images based on Exif-Data rotation.<p><b>Note:</b> This will <i>not</i> rotate your original High-Res Image";
			JCheckBox jCheck = new JCheckBox(strJCheck);
			jCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SystemPreferences.setRotateOnImport(((JCheckBox)e.getSource()).isSelected());
				}
			});
			add(jCheck, "1,14,8,14");
			jCheck.setSelected(SystemPreferences.getRotateOnImport());
			
			String strResWarn = "<html><b>Resolution Warnings";
			add(new JLabel(strResWarn), "1,16,8,16");
			String strResWarnJC = "<html>Show resolution warnings";
			JCheckBox jcResWarn = new JCheckBox(strResWarnJC);
			jcResWarn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SystemPreferences.setCheckRes(((JCheckBox)e.getSource()).isSelected());
				}
			});
			add(jcResWarn, "1,18,8,18");
			jcResWarn.setSelected(SystemPreferences.getCheckRes());
						
			jScroll = new JScrollPane(this, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			
			jScroll.getVerticalScrollBar().setUnitIncrement(3);
			
			validate();
			
		}
		
		public String toString() {
			
			return "Images";
					
		}
		
		
	}
	
	

	/**
	 * Shown only for one lab ID; its single check box stores the low-res workflow flag as soon as
	 * it changes.
	 */
	static class OtherPrefs extends JPanel {
		
		final UserPreferences owner;
		
		public OtherPrefs(UserPreferences preferences) {
			
			owner = preferences;
			
			buildPanel();
			
		}
		
		private void buildPanel() {
			
			double[][] size = {{5.0, 65.0, 40.0, 20.0, 5.0, 85.0, 45.0, 10.0, TableLayout.FILL, 5.0},{5.0,0.0,0.0, 0.0, 0.0,0.0,24.0, 5.0,24.0, 5.0}};
			setLayout(new TableLayout(size));
			
			setBorder(new TitledBorder(new EtchedBorder(), "Other Preferences"));
			
			add(new JLabel("<html><b>Image Workflow"), "1,5,8,5");
			JCheckBox jcLowRes = new JCheckBox("<html>Example Lab is keeping my high-resolution files at the lab.");
			jcLowRes.setSelected(SystemPreferences.getWorkingWithLowRes());
			jcLowRes.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					SystemPreferences.setWorkingWithLowRes(jcLowRes.isSelected());
				}
			});
			add(jcLowRes, "1,6,8,6");
			
			validate();
			
		}
		
		public String toString() {
			
			return "Other Preferences";
					
		}
		
		
	}
		
	/**
	 * Sequencing choice for lab orders. Each radio stores its action command as the sort option
	 * and flags the owner so save rebuilds the invoice view. If the stored option matches neither
	 * command, no radio starts selected.
	 */
	private static class OrderingPrefs extends JPanel implements ActionListener {
		
		final UserPreferences owner;
		
		public OrderingPrefs(UserPreferences preferences) {
			
			owner = preferences;
			
			buildPanel();
			
		}
		
		private void buildPanel() {			
			// The description row is PREFERRED, so it takes its label's height.
			double[][] size = {{5.0,TableLayout.FILL,5.0},{5.0,22.0,10.0,TableLayout.PREFERRED,10.0,22.0,5.0,22.0,5.0,22.0,5.0}};
			setLayout(new TableLayout(size));
			
			setBorder(new TitledBorder(new EtchedBorder(), "Ordering Preferences"));
			
			add(new JLabel("<html><b>Image Sequencing"),"1,1");
			String text = "<html>When ordering images from your lab, you have three options as to how you would " +
			"like the lab to physically sequence your images. You may select alpha-numerically, or set it " +
			"to sequence the images in the sequence that they appear on the Light Table. NOTE: In order " +
			"to sequence via a group on the Light Table, your lab must be setup to do so as well. Please " +
			"make your selection below.";
			add(new JLabel(text),"1,3");
			
			JRadioButton jRadio1 = new JRadioButton("Sort ordered images alpha-numerically");
			jRadio1.setSelected(SystemPreferences.getSortOptionCurrentlySelected().equals("sort_images_alpha_numeric"));
			jRadio1.addActionListener(this);
			jRadio1.setActionCommand("sort_images_alpha_numeric");
			add(jRadio1,"1,5");
			
			JRadioButton jRadio2 = new JRadioButton("Sort based on the sequence of the Ordered Images group");
			jRadio2.setSelected(SystemPreferences.getSortOptionCurrentlySelected().equals("sort_images_via_ordered_images"));
			jRadio2.addActionListener(this);
			jRadio2.setActionCommand("sort_images_via_ordered_images");
			add(jRadio2,"1,7");
			
			ButtonGroup bg = new ButtonGroup();			
			bg.add(jRadio1);
			bg.add(jRadio2);		
			
			validate();
			
		}
		
		public String toString() {
			
			return "Ordering Preferences";
					
		}

		/**
		 * The action command is stored unchanged, so the command strings must match the values
		 * compared when the panel is built.
		 */
		public void actionPerformed(ActionEvent ae) {
			
			if (ae.getActionCommand().equals("sort_images_alpha_numeric")){
				SystemPreferences.setSortOptionCurrentlySelected("sort_images_alpha_numeric");
				owner.bRebuildOrderingPrefs = true;   
			}
			else if (ae.getActionCommand().equals("sort_images_via_ordered_images")){
				SystemPreferences.setSortOptionCurrentlySelected("sort_images_via_ordered_images");
				owner.bRebuildOrderingPrefs = true;   
			}		
		}
		
		
	}
	
	/**
	 * Integration settings: an enable check box, an automatic forwarding option and the install
	 * folder. The check boxes and the Browse button store their values at once, and save checks
	 * the typed folder.
	 */
	static class PhotoOnePrefs extends JPanel {
		
		/**
		 * sizes maps an ImageSize to the text field holding its ID, and save copies each field's
		 * text into the integration settings; path holds the install folder typed or browsed.
		 */
		private HashMap sizes;
		JTextField path;
		
		final UserPreferences owner;
		
		public PhotoOnePrefs(UserPreferences preferences) {			
			
			owner = preferences;
			
			sizes = new HashMap();
			path = null;
			
			buildPanel();
			
		}		
		
		private void buildPanel() {
			
			double p = TableLayout.PREFERRED;
			
			// The two zero-width columns leave the content in the PREFERRED column between
			// 10-pixel margins.
			double[][] size = {{10.0,0.0,p,0.0,10.0},{5.0,p,5.0,p,12.0,p,5.0,p,12.0,p,12.0,p,0.0,p,12.0,p,12.0,p,5.0}};
			setLayout(new TableLayout(size));
			
			setBorder(new TitledBorder(new EtchedBorder(), "PhotoOne Integration"));

			String msg = "<html><b>PhotoOne Overview </b> <br>PhotoOne is a comprehensive studio management software program that has been a <br>" +
			"market leader for over 15 years.  PhotoOne provides professional photographers the <br>" +
			"tools to manage their studio(s) in an organized and systematic fashion. After <br>" +
			"capturing your client\u2019s information in the client relationship management portion of <br>" +
			"the software, you are able to move seamlessly to point-of-sale, marketing, payment <br>" +
			"processing and workflow templates (and much more). Time tested, comprehensive <br>" +
			"features and a market leader \u2013 for more information, visit:";
			add(new JLabel(msg), "2,1"); 
			
			add(new HyperLinkButton("http://www.photoonesoftware.com"), "2,3"); 
			
			msg = "<html><b>PhotoOne Integration</b><br>Enabling the PhotoOne integration will allow you to send your order information <br>" +
			"to PhotoOne when you submit a lab order, or at any point thereafter using the \"Send <br>" +
			"To PhotoOne\" button that will appear at the top of \the Invoicing tab.";
			add(new JLabel(msg), "2,5"); 
			
			// Declared before the enable check box so that box's listener can enable or disable
			// it.
			final JCheckBox jcOM = new JCheckBox( "<html>Automatically send orders received through TorbeRel Storefronts and processed <br>with Storefront Order Automation into PhotoOne.<html>" );
			final JCheckBox jcEnableP1 = new JCheckBox("<html>Enable PhotoOne integration.");
			jcEnableP1.setSelected( SystemPreferences.getOutputToPhotoOne() );
			jcEnableP1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					boolean enabled = ((JCheckBox)e.getSource()).isSelected();
					SystemPreferences.setOutputToPhotoOne(enabled);
					// Forwarding follows the enable state: unticking integration disables the
					// forwarding option but keeps its stored value.
					jcOM.setEnabled(enabled);
				}
			});
			add(jcEnableP1, "2,7");
			
			
			jcOM.setSelected( SystemPreferences.getAutoOutputOMToPhotoOne() );
			jcOM.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					boolean value = ((JCheckBox)e.getSource()).isSelected();
					SystemPreferences.setAutoOutputOMToPhotoOne( value );
				}
			});
			
			add(new JLabel("<html><b>PhotoOne Install Folder:"), "2,11");
			JPanel pnl = new JPanel(new TableLayout(new double[][] {{TableLayout.FILL, 5.0, p}, {p}}));
			path = new JTextField();
			// The field starts with the stored install folder; failing that, with a fixed default
			// folder if it exists on this machine; otherwise it is left empty.
			if( PhotoOne.getPhotoOnePath() != null ) {
				path.setText( PhotoOne.getPhotoOnePath().getAbsolutePath() );
			} else if ( new File("C:\\p6").exists() ) {
				path.setText("C:\\p6");
			}
			
			pnl.add(path, "0,0");
			JButton btn = new JButton("Browse...");
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The chooser opens at the typed folder. Approving stores and saves the chosen
					// folder at once, before Save & Close, and copies it into the text field.
					LPFileChooser chooser = new LPFileChooser(path.getText());
					chooser.setDialogTitle("Choose your PhotoOne Install Folder...");
					chooser.setFileSelectionMode( LPFileChooser.DIRECTORIES_ONLY );
					int returnVal = chooser.showOpenDialog(owner);
			    if(returnVal == LPFileChooser.APPROVE_OPTION) {
			    	PhotoOne.setPhotoOnePath(chooser.getSelectedFile().getAbsolutePath());
			    	path.setText(chooser.getSelectedFile().getAbsolutePath());
			    	PhotoOne.savePhotoOnePreferences();
			    }					
				}
			});
			pnl.add(btn, "2,0");
			add(pnl, "2,13");
					
			validate();
			
		}
		
		public String toString() {
			return "PhotoOne Integration";
		}
		
		/**
		 * Returns true without checks when integration is off. Otherwise it stores each ID field,
		 * then checks that the typed folder exists. A missing folder shows a warning and returns
		 * false, which stops UserPreferences.save. An existing folder is stored as an absolute
		 * path and saved.
		 */
		public boolean save() {
			
			if(!SystemPreferences.getOutputToPhotoOne()) return true;
			
			Iterator itr = sizes.entrySet().iterator();
			Map.Entry me = null;
			String id = null;
			while(itr.hasNext()) {
				me = (Map.Entry)itr.next();
				id = ((JTextField)me.getValue()).getText();
				if(id != null) {
					PhotoOne.setPhotoOneID((ImageSize)me.getKey(), id);
				}
				
			}		
			
			File f = new File( path.getText() );
			String str;
			if( !f.exists() ) {
				str = "<html>Error: The path you provided to the PhotoOne install<p>" +
					"folder does not exist. Please double check the path <p>" +
					"you entered and try to save again.";
				SwingUtils.showMessageLater(
					owner,
					str,
					"Bad PhotoOne Path",
					JOptionPane.WARNING_MESSAGE
				);			
				return false;
				
			}
			
			PhotoOne.setPhotoOnePath( f.getAbsolutePath() );
			
			PhotoOne.savePhotoOnePreferences();

			return true;
		
		}
		
	}	

	/**
	 * Storefront order automation settings. Each check box writes its own order management
	 * preference as "true" or "false" at once. The upload and drop shipping boxes are enabled only
	 * while automation is on. The constructor records on the owner whether automation started off,
	 * which save uses to start or drop the tool.
	 */
	private static class OrderManagementPrefs extends JPanel implements ActionListener {
		
		private final JCheckBox enableOMCbx;
		private final JCheckBox enableAutoUploadingCbx;
		private final JCheckBox enableDropShippingCbx;
	
		final UserPreferences owner;
		
		public OrderManagementPrefs(UserPreferences preferences) {
			
			owner = preferences;
			enableOMCbx = new JCheckBox("Turn Storefront Order Automation On");
			enableAutoUploadingCbx = new JCheckBox("Turn Automatic Uploading On");
			enableDropShippingCbx = new JCheckBox("Turn Drop Shipping On");
			
			// Boolean.valueOf yields false for a missing value, so an unset preference counts as
			// disabled.
			boolean omToolEnabled = Boolean.valueOf( OrderManageConfigData.getOMPref( "order-management-enabled" ) ).booleanValue();
			if ( ! omToolEnabled ) {
				preferences.bOrderManagementInitiallyDisabled = true;
			}
			
			buildPanel();	
			
		}
		
		private void buildPanel() {
			
			JPanel internalPanel = new JPanel();
			// The text rows are PREFERRED, so they take their content's height.
			double p = TableLayout.PREFERRED; 
			// PREFERRED rows hold headings, wrapped descriptions and check boxes at their natural
			// heights, with 15-pixel gaps between the three sections; the two 30-pixel columns
			// indent the later headings and boxes.
			double[][] size = { { 5.0, 30.0, 30.0, TableLayout.FILL, 15.0 },
			  {5.0, p, 4.0, p, 2.0, p, 15.0, p, 4.0, p, 2.0, p, 15.0, p, 4.0, p, 2.0, p, 5.0} };
			
			internalPanel.setLayout( new TableLayout( size ) );
			
			
			JLabel jLabel = new JLabel( "<html><strong>Turn Storefront Order Automation On" );
			internalPanel.add( jLabel, "1,1,3,1" );
			
			JTextArea jTextarea1 = new JTextArea();
			jTextarea1.setEditable( false );
			jTextarea1.setLineWrap( true );	// breaks words to wrap lines at the end of the panel
			jTextarea1.setWrapStyleWord( true );
			// Matching the panel background makes the read-only text areas look like labels.
			jTextarea1.setBackground( this.getBackground() );
			String enableOMStr = "Storefront Order Automation allows you to automate the process of sending online orders to your lab "
				+"for fulfillment. You will no longer have to go into the Storefronts tab to download orders. It also provides you with one "
				+"central location to view all your storefront orders, regardless of which events the order were placed on. You can specify "
				+"your personal settings based on what level of control you want on orders. If you would like orders to be downloaded into the "
				+"Invoicing Screen automatically, but not uploaded to your lab, just select the Storefront Order Automation checkbox below. If "
				+"you wish to have all orders go directly to your lab for fulfillment, make sure to select Automatic Upload below as well.";
			jTextarea1.setText( enableOMStr );
			internalPanel.add( jTextarea1, "1,3,3,3" );
	
			// Read again here; it matches the value the constructor read, since nothing stores it
			// in between.
			boolean omToolEnabled = Boolean.valueOf( OrderManageConfigData.getOMPref( "order-management-enabled" ) ).booleanValue(); 
			enableOMCbx.setSelected( omToolEnabled );
			enableOMCbx.setActionCommand( "ENABLE_OM" );
			enableOMCbx.addActionListener( this );
			internalPanel.add( enableOMCbx, "2,5,3,5" );
			
			JLabel jLabel2 = new JLabel( "<html><strong>Turn Automatic Uploading On" );
			internalPanel.add( jLabel2, "2,7,3,7" );
			
			JTextArea jTextarea2 = new JTextArea();
			jTextarea2.setEditable( false );
			jTextarea2.setLineWrap( true );	
			jTextarea2.setWrapStyleWord( true );
			jTextarea2.setBackground( this.getBackground() );
			String enableAutoUploadingStr = "With Storefront Order Automation on, all orders will download automatically into LP Digital Studio "
				+"(accessible on the Invoicing tab). With Automatic Upload on, all orders will then go directly to your preferred lab. Automatic Upload "
				+"allows you to have total 'hands free' online order fulfillment.";
			jTextarea2.setText( enableAutoUploadingStr );
			internalPanel.add( jTextarea2, "2,9,3,9" );
			
			// The dependent boxes show their stored state even when disabled.
			enableAutoUploadingCbx.setEnabled( omToolEnabled );
			enableAutoUploadingCbx.setSelected(Boolean.valueOf( OrderManageConfigData.getOMPref( "is-auto-upload-enabled" ) ).booleanValue());
			enableAutoUploadingCbx.setActionCommand( "ENABLE_AUTO_UPLOAD" );
			enableAutoUploadingCbx.addActionListener( this );
			internalPanel.add( enableAutoUploadingCbx, "3,11" );
			
			JLabel jLabel3 = new JLabel( "<html><strong>Turn Drop Shipping On" );
			internalPanel.add( jLabel3, "2,13,3,13" );
			
			JTextArea jTextarea3 = new JTextArea();
			jTextarea3.setEditable( false );
			jTextarea3.setLineWrap( true );
			jTextarea3.setWrapStyleWord( true );
			jTextarea3.setBackground( this.getBackground() );
			String enableDropShippingStr = "If you would like your storefront orders to get shipped directly to your online customers, please "
				+"check the checkbox below. Please Note: If an order is received that requires fulfillment through a photo lab that does not offer drop "
				+"shipping through TorbeRel, the order will instead be shipped to your studio.";
			jTextarea3.setText( enableDropShippingStr );
			internalPanel.add( jTextarea3, "2,15,3,15" );
			
			enableDropShippingCbx.setEnabled( omToolEnabled );
			enableDropShippingCbx.setSelected(Boolean.valueOf( OrderManageConfigData.getOMPref( "is-drop-shipping-enabled" ) ).booleanValue());
			enableDropShippingCbx.setActionCommand( "ENABLE_DROP_SHIPPING" );
			enableDropShippingCbx.addActionListener( this );
			internalPanel.add( enableDropShippingCbx, "3,17" );
			
			double[][] msize = { {TableLayout.FILL}, {TableLayout.FILL} };
			setLayout(new TableLayout(msize));
			
			JScrollPane scrollPane = new JScrollPane( internalPanel );
			scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
			scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
			scrollPane.getVerticalScrollBar().setUnitIncrement(3);
			
			scrollPane.setBackground( this.getBackground() );
			
			add( scrollPane, "0,0" );
			
			setBorder( new TitledBorder( new EtchedBorder(), "Storefront Order Automation" ) );
			
			validate();
			
		}
			
		public String toString() {
			return "Storefront Order Automation";
		}

		public void actionPerformed( ActionEvent e ) {
			// Only the three check boxes register this listener, so the source can be cast to
			// JCheckBox.
			JCheckBox checkBox = (JCheckBox)e.getSource();
			String actionCmd = checkBox.getActionCommand();
			if ( actionCmd != null ) {
				if ( "ENABLE_OM".equals( actionCmd ) ) {
					OrderManageConfigData.setOMPref( "order-management-enabled", String.valueOf( enableOMCbx.isSelected() ) );
					
					// The value is read back from the store after writing, so the dependent boxes
					// follow what was actually stored.
					boolean omToolEnabled = Boolean.valueOf( OrderManageConfigData.getOMPref( "order-management-enabled" ) ).booleanValue();
					enableAutoUploadingCbx.setEnabled( omToolEnabled );
					enableDropShippingCbx.setEnabled( omToolEnabled );
				}
				else if ( "ENABLE_AUTO_UPLOAD".equals( actionCmd ) ) {
					OrderManageConfigData.setOMPref( "is-auto-upload-enabled", String.valueOf( enableAutoUploadingCbx.isSelected() ) );
				}
				else if ( "ENABLE_DROP_SHIPPING".equals( actionCmd ) ) {
					OrderManageConfigData.setOMPref( "is-drop-shipping-enabled", String.valueOf( enableDropShippingCbx.isSelected() ) );
				}
			}			
		}
	}
	
	/**
	 * Networking panel stacking the local computer panel above the remote computers panel.
	 */
	private static class NetworkPrefs extends JPanel {
		
		final UserPreferences owner;
		
		public NetworkPrefs(UserPreferences preferences, JFrame parent) {
			
			owner = preferences;
					
			buildDisplay(parent);
			
		}
		
		private void buildDisplay(JFrame parent) {
			
			// In TableLayout, sizes between 0 and 1 are fractions of the free space, so the local
			// panel takes 30 percent of the height and the remote list the rest.
			double[][] size = {{10.0,TableLayout.FILL, 10.0}, {10.0, 0.3, 10.0, TableLayout.FILL, 10.0}};

			setLayout(new TableLayout(size));

			add(new LocalHostPanel(owner), "1,1");
			add(new RemoteHostPanel(owner,parent), "1,3");
			
		}
		
		public String toString() {			
			
			return "Networking";
		
		}		
		
	}
	
	/**
	 * Shows this computer's name and address and a check box that stores the server flag as soon
	 * as it changes.
	 */
	private static class LocalHostPanel extends JPanel implements ItemListener {
		
		private JCheckBox jcbServer = null;
		
		final UserPreferences owner;
		
		public LocalHostPanel(UserPreferences preferences) {
			
			owner = preferences;
					
			buildDisplay();
			
		}
		
		private void buildDisplay() {
			
			double[][] size = {{10.0,TableLayout.FILL, 10.0}, {10.0, TableLayout.FILL, 0.2, 0.2, 10.0, 0.2, 10.0}};
			setLayout(new TableLayout(size));
			setBorder(new EtchedBorder());
			add(new JLabel("<html><font size=+1><b>Local Computer"),"1,1");
			
			// If the local host cannot be resolved, neither the labels nor the check box are
			// created, so itemStateChanged can never fire.
			try {
			InetAddress localHost = InetAddress.getLocalHost();
			String name = localHost.getHostName();
			String ip = localHost.getHostAddress();	
			JLabel hostName = new JLabel(new StringBuffer().append("Local Computer Name: ").append(name).toString());
			JLabel ipAddr = new JLabel(new StringBuffer().append("IP Address: ").append(ip).toString());
			
			// Created already in the stored state, so no item event fires for the initial value.
			jcbServer = new JCheckBox("Allow my computer to be used as a TorbeRel server", SystemPreferences.isServerEnabled());
			jcbServer.addItemListener(this);
	
			add(hostName, "1,2");
			add(ipAddr, "1,3");
			add(jcbServer, "1,5");
			} catch(UnknownHostException e) {
				// local host unknown: the panel is left without host details
			}
		}
		
		/**
		 * Fires on each change of the server check box, its only registered source.
		 */
		public void itemStateChanged(ItemEvent e) { 
			SystemPreferences.setServerEnabled(jcbServer.isSelected());
		}
		
	}	
	
	/**
	 * List of remote TorbeRel folders. Additions and removals go straight to SystemPreferences.
	 */
	private static class RemoteHostPanel extends JPanel implements ActionListener {
		
		private JFrame parent = null;
		private JList swingList = null;
		private DefaultListModel listModel = null;
		private JButton addButton = null;
		private JButton removeButton = null;
		private JButton helpButton = null;
		
		final UserPreferences owner;
		
		public RemoteHostPanel(UserPreferences preferences, JFrame parent) {
			
			owner = preferences;
			
			this.parent = null;
			swingList = null;
			listModel = null;
			addButton = null;
			removeButton = null;
			helpButton = null;
			
			this.parent = parent;
			
			buildDisplay();
			
		}
		
		/**
		 * Builds the list from the stored remote hosts plus the add, remove and help buttons;
		 * actionPerformed keeps the list model and the stored list in step.
		 */
		private void buildDisplay() {	
			// Fractions split the width 50, 30 and 20 percent between the list and add column, the
			// remove column and the help column.
			double[][] size = {{10.0, 0.5, 10.0, 0.3,0.2, 10.0}, {5.0, 0.1, 10.0, TableLayout.FILL,5.0,28.0,5.0}};
			setLayout(new TableLayout(size));
			setBorder(new EtchedBorder());
			add(new JLabel("<html><font size=+1><b>Remote Computers"),"1,1,3,1");
			JPanel helpPanel = new JPanel();
			helpPanel.add(new JLabel("Help"));
			helpButton = new JButton(SystemResources.getImageIcon("Help16.gif"));
			helpButton.addActionListener(this);
			helpButton.setMaximumSize(new Dimension(15,15));
			helpButton.setPreferredSize(new Dimension(15,15));
			helpButton.setToolTipText("Networking Help");
			helpPanel.add(helpButton);
			add(helpPanel,"4,1");
			
			listModel = new DefaultListModel();
			swingList = new JList(listModel);
			List remoteHosts = SystemPreferences.getRemoteHosts();
			
			// removeButton casts the selected entry to RemoteHost, so the stored list is expected
			// to hold RemoteHost objects.
			for(int i = 0; i < remoteHosts.size(); i++) {
				listModel.addElement(remoteHosts.get(i));
			}
			
			swingList.setBorder(new EtchedBorder());
			add(swingList,"1,3,4,3");
			
			addButton = new JButton("Add Remote Location...");
			addButton.addActionListener(this);
			add(addButton,"1,5");
			removeButton = new JButton("Remove Selected Location");
			removeButton.addActionListener(this);
			add(removeButton,"3,5,4,5");			
		}
		
		/**
		 * Handles the three buttons, telling them apart by identity. Adding reduces the chosen
		 * folder to a host name and share-relative path, checks that the folder accepts a new
		 * file, and only then stores the host.
		 */
		public void actionPerformed(ActionEvent e) {
			
			if(e.getSource() == addButton) {	
				
				LPFileChooser fileChooser = new LPFileChooser();
				fileChooser.setFileSelectionMode(LPFileChooser.DIRECTORIES_ONLY);
				        
				if(fileChooser.showOpenDialog(this) == LPFileChooser.APPROVE_OPTION) {
	
					File lpHome = fileChooser.getSelectedFile();				
						
					if(lpHome != null) {
									
						// Reduces the chosen folder to its share-relative part by dropping the
						// leading host segment. On Windows `\\server\share\LabPrints` becomes
						// `share\LabPrints`. On a Mac `/Volumes/share/TorbeRel` has no double
						// backslash and becomes `share/TorbeRel`.
						String path = lpHome.getPath();
						path = path.substring(path.indexOf("\\\\") + 1);
						path = path.substring(path.indexOf(File.separator) + 1);
						path = path.substring(path.indexOf(File.separator) + 1);
										
						// sharedFolder keeps the share-relative part; combined with the host name
						// it rebuilds the full location below.
						File sharedFolder = new File(path);
						String hostName = lpHome.getPath();
						File lpHomeFile = null;
						
						boolean isValidHost = true;
						
						// On a Mac the share is looked for under /Volumes, and the host name comes
						// from a modal dialog; a null result from that dialog cancels the add.
						if(SystemPreferences.isMac) {
							lpHomeFile = new File("/Volumes", sharedFolder.getPath());
							JDialog jDialog = new JDialog(parent, "Add Remote Computer", true);
							double[][] size = {{10.0, TableLayout.FILL, 10.0}, {10.0, TableLayout.FILL, 10.0}};
							jDialog.getContentPane().setLayout(new TableLayout(size));
							final AddRemoteHostPanel addPanel = new AddRemoteHostPanel(jDialog);
							if(SystemPreferences.isMac)
								jDialog.setSize(360, 345);
							else
								jDialog.setSize(368, 350);
		
							jDialog.setLocation(ImageMainWelcome.getLocationRelativeTo(jDialog, parent));
		
							jDialog.getContentPane().add(addPanel, "1,1");
							jDialog.setVisible(true);		
		
							hostName = addPanel.getHostName();
							isValidHost = (hostName != null);
						} else {
						
							// On Windows the host is the text between the leading double backslash
							// and the next separator. For example "\\server\share\LabPrints" gives
							// "server", and the location becomes "\\server" joined with
							// "share\LabPrints".
							hostName = lpHome.getPath();
							hostName = hostName.substring(hostName.indexOf("\\\\") + 2);
							hostName = hostName.substring(0, hostName.indexOf(File.separator));
		
							lpHomeFile = new File(new StringBuffer().append("\\\\").append(hostName).toString(), sharedFolder.getPath());
						}
						
						if(isValidHost) {
														
								boolean isWritable = true;
	
								// test folder for write access:
								File file = new File(lpHomeFile, "test.txt");							
								// Picks the first free name among test.txt, test1.txt, test2.txt
								// and so on, so no existing file is overwritten by the probe.
								int ct = 1;
								while(file.exists()) {
									file = new File(lpHomeFile, new StringBuffer().append("test").append(ct++).append(".txt").toString());
								}
								try {
									// Creating the empty probe file is the write test; an
									// IOException means the share cannot be written and a warning
									// is queued.
									FileOutputStream fout = new FileOutputStream(file);
									fout.close();
								} catch(IOException ioe) {
									String msg = "<html>The directory you selected does not have the appropriate share " +
									"<p>settings in place. Please make sure you have the folder set up " +
									"<p>to allow writing and try again. <p>";
									
									SwingUtils.showMessageLater(
										owner.imageMain1,
										msg,
										"Unable to Write to Folder",
										JOptionPane.WARNING_MESSAGE
									);															
									
									isWritable = false;
								}
								
								if(isWritable) {
									// Only writable locations are added, to both the visible list
									// and the stored list.
									RemoteHost host = new RemoteHost(hostName, sharedFolder);
									listModel.addElement(host);
									SystemPreferences.addRemoteHost(host);
								}
	
								// Deleted whether or not it was created; deleting a file that does
								// not exist just returns false.
								file.delete();
								
							
						} 
					}
					
				}
			} else if(e.getSource() == removeButton) {
				
				// Removed from both the visible list and the stored list.
				RemoteHost host = (RemoteHost)swingList.getSelectedValue();
				listModel.removeElement(host);
				SystemPreferences.removeRemoteHost(host);
				
			}  else if (e.getSource() == helpButton) {
				// Opens the non-modal networking help window; showInfoView ignores further clicks
				// while it is open.
				owner.showInfoView(owner.jDialog);
			}
			
		}		
		
	}
	
	/**
	 * Default group names, stored in SystemPreferences as one comma-separated string. Add asks for
	 * a name until it is valid and unused or the prompt is cancelled, and Remove asks for
	 * confirmation. Both rewrite the whole stored string from the list model.
	 */
	static class GroupPrefs extends JPanel {
		
		final UserPreferences owner;

		public GroupPrefs(UserPreferences preferences) {
			
			owner = preferences;
					
			buildPanel();
			
		}
		
		private void buildPanel() {			
			
			double[][] size = {{5.0,10.0,65.0, 40.0, 20.0, 5.0, 85.0, 45.0, 10.0, TableLayout.FILL, 5.0},{5.0,TableLayout.PREFERRED,5.0, 25.0,5.0, 25.0, 25.0, 5.0,24.0,5.0}};
			setLayout(new TableLayout(size));
			
			setBorder(new TitledBorder(new EtchedBorder(), "Filing / Grouping Preferences"));			
			add(new JLabel("<html><b>Default Groups</b><p>Default groups will automatically be created and inserted into new projects."), "1,1,9,1");
			DefaultListModel lstModel = new DefaultListModel();
			// Names loaded when the panel was built; new names are checked for clashes against
			// this array.
			final String[] gps = SystemPreferences.getDefaultGroupNames();
			for(int x=0;x<gps.length;x++) {
				lstModel.addElement(gps[x]);
			}
			final JList gList = new JList(lstModel);
			gList.setBorder(new EtchedBorder());
			// Final reference to this panel, used as the parent of the input and confirmation
			// dialogs inside the listeners.
			final JPanel p = this;
			add(new JScrollPane(gList), "2,3,7,6");
			JButton addGroup = new JButton("Add Group");
			
			addGroup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					String str = null;
					boolean bAlreadyExists = false;
					
					// Queued once per dialog through the owner's flag.
					if(!owner.bGroupingMessageShown) {
						String disp = "<html>The default groups you enter now will be also be added <p>" +
								"to any FUTURE registered TorbeRel websites. Any groups <p>" +
								"you previously registered will not be affected.";
						SwingUtils.showMessageLater(
							owner.imageMain1,
							disp,
							"Grouping Message",
							JOptionPane.INFORMATION_MESSAGE
						);	
							
						owner.bGroupingMessageShown = true;
					}
					
					// Loops while the name is rejected. Cancel gives null and breaks out, and an
					// invalid name warns and asks again. A name already in use warns, sets
					// bAlreadyExists and ends the loop without adding. For example "Trash" is
					// refused and asked again, while an existing name stops the prompt.
					do {
						str = JOptionPane.showInputDialog(p, 
								new StringBuffer().append("Enter a valid name for the new Default Group.").toString(), null);
						
						if(str != null) {
							// Trimmed first, so surrounding spaces count neither towards validity
							// nor towards a clash.
							str = str.trim();
							if(!checkForGoodName(str)) {								
								str = null;
								SwingUtils.showMessageLater(
									owner.imageMain1,
									"Warning: The group name you entered was not valid",
									"Invalid Group Name",
									JOptionPane.WARNING_MESSAGE
								);	
							} else {
								// check exisiting names:
								for(int x=0;x<gps.length;x++) {
									if(gps[x].trim().equals(str)) {
										bAlreadyExists = true;
										SwingUtils.showMessageLater(
											owner.imageMain1,
											"Warning: The group name you entered is already in use.",
											"Invalid Group Name",
											JOptionPane.WARNING_MESSAGE
										);	
										
										str = null;
										break;
									}
								}							
							}
						} else {
							str = null;
							break;
						}
					} while(str == null && !bAlreadyExists);
					
					if(str != null && !bAlreadyExists) {
						// add the group
						lstModel.addElement(str);
						// Rebuilt from the whole model, for example "A" and "B" plus a new "C"
						// store "A,B,C"; the comma is only written between names.
						String strList = "";
						for(int x=0;x<lstModel.size();x++) {
							if(strList.length() != 0) {strList += ",";}
							strList += lstModel.get(x);
						}
						SystemPreferences.setDefaultGroupNames(strList);
					}
				}
			});
			add(addGroup, "9,3");
			JButton removeGroup = new JButton("Remove Group");
			removeGroup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// -1 means nothing is selected.
					if(gList.getSelectedIndex() == -1) {
						SwingUtils.showMessageLater(
							owner.imageMain1,
							"Please select a group to remove",
							"No group selected",
							JOptionPane.ERROR_MESSAGE
						);	
					} else {
						
						// confirm removal:
						int result = JOptionPane.showConfirmDialog(p,"Are you sure you want to remove this group?","Remove group?",JOptionPane.YES_NO_OPTION);
						if(result == JOptionPane.YES_OPTION) {
							
							// The selected row is removed and the stored string rebuilt from the
							// rows left.
							lstModel.removeElementAt(gList.getSelectedIndex());
							// rebuild string list:
							String strList = "";
							for(int x=0;x<lstModel.size();x++) {
								if(strList.length() != 0) {strList += ",";}
								strList += lstModel.get(x);
							}
							SystemPreferences.setDefaultGroupNames(strList);
						}						
					}
				}
			});
			add(removeGroup, "9,5");
			
			validate();
			
		}
		
		/**
		 * Accepts names of 1 to 99 characters that contain none of \ / : * ? " < > | ~ and are not
		 * a built-in group name in any case. For example "Family" passes, "a/b" fails on the
		 * slash, and "ordered images" fails as a built-in name.
		 */
		final boolean checkForGoodName(String str) {			
			boolean retval = true;
			int ct = 0;
			int len = str.length();
			
			// Also catches blank input, which the caller has trimmed to length 0.
			if(len >= 100 || len <= 0) {
				retval = false;
				return retval;
			}
			
			while(ct < len) {
				char c = str.charAt(ct);
				if(c == '\\' || c == '/' || c == ':' || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|' || c == '~') {
					retval = false;
					break;
				}
				ct++;
			}
			
			if(retval) {
				if(str.equalsIgnoreCase("All Images") || str.equalsIgnoreCase("Ungrouped")
					|| str.equalsIgnoreCase("Composite Images") || str.equalsIgnoreCase("Ordered Images") 
					|| str.equalsIgnoreCase("Trash")) {
						retval = false;
					}
			}
			
			return retval;
		}
		
		public String toString() {
			return "Filing / Grouping";
		}

	}

	// ************************************************************************************	
	// Designer Preferences Panels BEGIN
	// ************************************************************************************
	
	private static class TDRulerPrefs extends JPanel implements ActionListener  {
		
		public static final String SHOW_RULER = "Ruler";
		public static final String SHOW_LAYER_GL = "LayerGuides";
		public static final String SHOW_CUSTOM_GL = "CustomGuides";
		public static final String ENABLE_SNAP_TO_GRID = "SnapToGrid";
		public static final String ENABLE_DEFAULT_GL = "DefaultGuides";
		public static final String INCHES_SELECTED = "InchesSelected";
		public static final String DEFAULT_GL_VALUE = "Value";

		// snap to grid options
		public static final String SNAP_TO_GRID_DEFAULT_VALUE = "SnapToGridDefaultValue"; 
		
		// Constants
		private static final int EDIT_INCHES = 0;
		/**
		 * Modes for setEditType: which of the inches and percent fields can be edited.
		 */
		private static final int EDIT_PERCENT = 1;

		// components
		private JCheckBox jcbRuler, jcbLayerGuides, jcbCustomGuides, jcbSnapToGrid, jcbDefaultGuides;
		private JRadioButton jrbInches, jrbPercent;
		/**
		 * jtSnapValue holds the snap tolerance as whole-number text; jtInches and jtPercent hold
		 * the default guide distance for the unit chosen by the radios.
		 */
		private JTextField jtInches, jtPercent, jtSnapValue;

		// owner
		final UserPreferences owner;
		
		/**
		 * Constructor, makes new JCheckBoxes and buttons and then calls buildPanel()
		 */
		public TDRulerPrefs(UserPreferences preferences) {
			
			owner = preferences;
					
			jcbRuler = new JCheckBox("Display Ruler");
			jcbLayerGuides = new JCheckBox("Display Layer Guide Lines");
			jcbCustomGuides = new JCheckBox("Display Custom Guide Lines");
			jcbSnapToGrid = new JCheckBox("Enable Snap-To-Grid");
			jcbDefaultGuides = new JCheckBox("Enable Default Guide Lines");
			jrbInches = new JRadioButton();
			jrbPercent = new JRadioButton();
			jtInches = new JTextField("0.0");
			jtPercent = new JTextField("0.0");
			// Sized for 10 columns of text; it starts empty until displayPrefs fills it.
			jtSnapValue = new JTextField( 10 );

			buildPanel();
		}	
	
		/**
		 * Build the panel
		 */
		private void buildPanel() {
			// Clearing first lets the panel be built again without duplicating components.
			removeAll(); invalidate(); validate();
				
			// The fractions give the top options 40 percent and the default guide options 30
			// percent of the free height.
			double[][] size = {{10.0, TableLayout.FILL, 10.0}, {10.0, 0.4, 20.0, 0.3, TableLayout.FILL, 10.0}};
			setLayout( new TableLayout(size) );
			
			setBorder(new TitledBorder(new EtchedBorder(), "Ruler & Guide Line Preferences"));
			
			double[][] topSize = {{TableLayout.FILL},{0.15, 15.0, TableLayout.FILL, 5.0, TableLayout.FILL, 5.0, TableLayout.FILL, 5.0, TableLayout.FILL, 5.0, TableLayout.FILL}};
			JPanel topPanel = new JPanel( new TableLayout(topSize) );
			topPanel.add(new JLabel("<html><b>When the grid option is selected:"), "0,0");

			// These four boxes reach actionPerformed but change nothing there; their state is read
			// only by save.
			jcbRuler.addActionListener(this);
			jcbLayerGuides.addActionListener(this);
			jcbCustomGuides.addActionListener(this);
			jcbSnapToGrid.addActionListener(this);

			topPanel.add( jcbRuler, "0,2" );
			topPanel.add( jcbLayerGuides, "0,4" );
			topPanel.add( jcbCustomGuides, "0,6" );
			topPanel.add( jcbSnapToGrid, "0,8" );

			// add the snap grid tolerance editing option
			double[][] s = {	{ 20.0, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL },		// columns
						{ TableLayout.PREFERRED } };				// rows
			JPanel jp = new JPanel( new TableLayout(s) );
				jp.add( new JLabel("Snap Tolerance: "), "1,0" );
				jp.add( jtSnapValue, "2,0" );
			topPanel.add( jp, "0,10" );

			add(topPanel, "1,1");
			
			double[][] bottomSize = {{25.0, 25.0, 0.1, 5.0, TableLayout.FILL},{0.15, 15.0, 0.25, 5.0, TableLayout.FILL, 5.0, TableLayout.FILL}};
			JPanel bottomPanel = new JPanel( new TableLayout(bottomSize) );
			bottomPanel.add(new JLabel("<html><b>Default Guide Lines"), "0,0,4,0");
			
			jcbDefaultGuides.addActionListener(this);
			jrbInches.addActionListener(this);
			jrbPercent.addActionListener(this);

			ButtonGroup bg = new ButtonGroup();
			bg.add(jrbInches); bg.add(jrbPercent);
			
			bottomPanel.add(jcbDefaultGuides, "0,2,4,2");
			bottomPanel.add(jrbInches, "1,4");
			bottomPanel.add(jrbPercent, "1,6");
			bottomPanel.add(jtInches, "2,4");
			bottomPanel.add(jtPercent, "2,6");
			bottomPanel.add(new JLabel("inches from the edge of the canvas"), "4,4");
			bottomPanel.add(new JLabel("percent from the edge of the canvas"), "4,6");
			
			add(bottomPanel, "1,3");

			// Fills every control from the stored designer settings.
			displayPrefs();
		}

		// sets the type the user has selected to edit
		private boolean setEditType(int mode) {
			boolean result = true;

			switch (mode){
				case EDIT_INCHES: jtInches.setEnabled(true); jtPercent.setEnabled(false); break;
				case EDIT_PERCENT: jtPercent.setEnabled(true); jtInches.setEnabled(false); break;				
				default: result = false; break;
			}

			return result;
		}
		// enables or disables the various radio buttons and associated controls
		private void enableRadioButtons(boolean enable) {
			jrbInches.setEnabled(enable);
			jrbPercent.setEnabled(enable);
			jtInches.setEnabled(enable && jrbInches.isSelected());
			jtPercent.setEnabled(enable && jrbPercent.isSelected());
		}
		// writes the value into the field of the currently selected unit
		private void setValue(double value) {
			if (jrbInches.isSelected())
				jtInches.setText(String.valueOf(value));
			else
				jtPercent.setText(String.valueOf(value));
		}
		/**
		 * Parses the field of the chosen unit; text that is not a number or is negative gives
		 * "0.0", so "abc" and "-2" both give "0.0" and "1.5" stays "1.5".
		 */
		private String getValue(boolean inchesSelected) {
			double toReturn = 0.0;

			try {
				if (inchesSelected) {
					toReturn = Double.parseDouble( jtInches.getText() );					
				} else {
					toReturn = Double.parseDouble( jtPercent.getText() );
				}
			} catch(NumberFormatException e) {
				toReturn = 0.0;
			}

			if (toReturn < 0.0) { toReturn = 0.0; }
		
			return String.valueOf(toReturn);
		}
		private void setSnapValue(int value) {
			jtSnapValue.setText( String.valueOf(value) );
		}
		/**
		 * Parses the snap tolerance; text that is not a whole number or is negative falls back to
		 * 10, so "-3" gives "10" while "0" stays "0".
		 */
		private String getSnapValue() {
			int toReturn = 10;

			try {
				toReturn = Integer.parseInt( jtSnapValue.getText() );
			}
			catch(NumberFormatException e) {
				toReturn = 10;
			}

			if (toReturn < 0) { toReturn = 10; }
		
			return String.valueOf(toReturn);
		}
		/**
		 * Handle all actions relevant to the button presses of the checkboxes and radio buttons
		 */
		public void actionPerformed(ActionEvent e) {
			// Ticking default guides enables the radios and fields, and each radio switches which
			// field can be edited.
			Object source = e.getSource();

			if (source == jcbDefaultGuides) enableRadioButtons(jcbDefaultGuides.isSelected());			
			else if(source == jrbInches) setEditType(EDIT_INCHES);
			else if (source == jrbPercent) setEditType(EDIT_PERCENT);
		}

		/** Reload the prefs */
		public void reloadPrefs() {
			// Called by revertChanges after SystemPreferences has been reloaded, so the panel
			// shows the reloaded values again.
			displayPrefs();
		}

		/**
		 * Sets the values of the radio buttons, check boxes and radio buttons based on what's in
		 * the preferences
		 */
		public void displayPrefs() {
			boolean displayRuler = SystemPreferences.tdGetDisplayRuler();
			boolean displayLayerGuides = SystemPreferences.tdGetDisplayLayerGuides();
			boolean displayCustomGuides = SystemPreferences.tdGetDisplayCustomGuides();
			boolean enableSnapToGrid = SystemPreferences.tdGetEnableSnapToGrid();
			int defaultSnap = SystemPreferences.tdGetSnapValue();
			boolean isDefaultSelected = SystemPreferences.tdGetEnableDefaultGuides();
			boolean isInchesSelected = SystemPreferences.tdGetInchesSelected();
			double defaultVal = SystemPreferences.tdGetDefaultGuidesValue();


			jcbRuler.setSelected( displayRuler );
			jcbLayerGuides.setSelected( displayLayerGuides );
			jcbCustomGuides.setSelected( displayCustomGuides );
			jcbSnapToGrid.setSelected( enableSnapToGrid );
			setSnapValue( defaultSnap );

			setEditType( isInchesSelected ? EDIT_INCHES : EDIT_PERCENT );
			jrbInches.setSelected( isInchesSelected );
			jrbPercent.setSelected( !isInchesSelected );
			jcbDefaultGuides.setSelected( isDefaultSelected );
			setValue(defaultVal);

			enableRadioButtons( isDefaultSelected );		
		}

		/** Saves the current panel display to the preference file 
		 */
		public void save() {
			// Reads every control and writes it to the designer settings. The text fields go
			// through getSnapValue and getValue, which always return parseable text, so the parse
			// calls here cannot fail.
			boolean bRuler = jcbRuler.isSelected();
			boolean bLayerGuides = jcbLayerGuides.isSelected();
			boolean bCustomGuides = jcbCustomGuides.isSelected();
			boolean bSnapToGrid = jcbSnapToGrid.isSelected();
			boolean bDefaultGuides = jcbDefaultGuides.isSelected();
			boolean bInches = jrbInches.isSelected();

			SystemPreferences.tdSetDisplayRuler( bRuler );
			SystemPreferences.tdSetDisplayLayerGuides( bLayerGuides );
			SystemPreferences.tdSetDisplayCustomGuides( bCustomGuides );
			SystemPreferences.tdSetEnableSnapToGrid( bSnapToGrid );
			SystemPreferences.tdSetSnapValue( Integer.parseInt(getSnapValue()) );
			SystemPreferences.tdSetEnableDefaultGuides( bDefaultGuides );
			SystemPreferences.tdSetInchesSelected( bInches );
			SystemPreferences.tdSetDefaultGuidesValue( Double.parseDouble(getValue(bInches)) );
		}

		public String toString() {
			return "Designer Ruler Options";
		}
	}

	/**
		An alignment verification is one which checks that two or more guide lines
		which appear to be aligned, are *really* aligned, and not simply very
		close, but not on the same line.
	 */
	public static class TDSavePrefs extends JPanel implements ActionListener {
		
		/**
		 * Key used by loadDefaultPrefs when filling a default preference map.
		 */
		public static final String ENABLE_ALIGNMENT_VERIFICATION = "EnableAlignmentVerification";

		// components
		private JCheckBox alignCheckBox;
		/**
		 * Set by any click on the check box and cleared by save and displayPrefs; changesMade
		 * reports it.
		 */
		private boolean bChangesMade;

		/**
		 * Needs alignCheckBox, which the constructor creates before calling this; the final
		 * reloadPrefs sets the box from the stored setting.
		 */
		private void buildDisplay() {
			double[][] size = {{10.0,TableLayout.FILL, 10.0}, {10.0, 60.0, 30.0, 10.0}};
			setLayout(new TableLayout(size));
			setBorder( new TitledBorder(new EtchedBorder(), "Ruler & Guide Line Preferences") );

			String text = "<html><b>Alignment Verification</b>" +
				"<p>When activated, alignment verification will check to make sure that any layers " +
				"that appear to have one or more of their edges lined up with each other are in fact " +
				"aligned, and not just very close.";
			add(new JLabel( text ), "1,1");
			
			alignCheckBox.addActionListener( this );
			add( alignCheckBox, "1,2");

			reloadPrefs();
		}

		public TDSavePrefs(UserPreferences preferences) {
			
			owner = preferences;
					
			alignCheckBox = new JCheckBox("Enable Alignment Verification");
			bChangesMade = false;

			buildDisplay();
		}

		public String toString() {
			return "Saving Options";
		}

		public void actionPerformed(ActionEvent e) {
			bChangesMade = true;
		}

		public boolean isSystemCompatible(boolean isMac) {
			return true;
		}

		public void loadDefaultPrefs(Map PreferenceMap) {
			// Alignment verification defaults to on.
			PreferenceMap.put(ENABLE_ALIGNMENT_VERIFICATION, new Boolean(true));
		}

		/**
		 * Stores the check box state and clears the change flag.
		 */
		public void save() {
			SystemPreferences.tdSetAlignmentVerificationTurnedOn( alignCheckBox.isSelected() );
			bChangesMade = false;
		}

		public void reloadPrefs() { displayPrefs(); }

		public void displayPrefs() {
			alignCheckBox.setSelected( SystemPreferences.tdGetAlignmentVerificationTurnedOn() );
			bChangesMade = false;
		}

		public boolean changesMade() { return bChangesMade; }

		// owner
		final UserPreferences owner;		

	}

	/*
		Photoshop Export Options
	*/
	private static class TDPhotoshopPrefs extends JPanel implements ActionListener {

		public static final String DEFAULT_DPI = "DefaultDPI";
		/**
		 * Only the initial text of the field; displayPrefs replaces it with the stored DPI during
		 * construction.
		 */
		private int DEFAULT_DPI_INT = 250;

		// components
		private JTextField jtDPIValue;
		/**
		 * Set by actionPerformed and cleared by displayPrefs and save; changesMade reports it.
		 */
		private boolean bChangesMade;
		
		// owner
		final UserPreferences owner;

		public TDPhotoshopPrefs(UserPreferences preferences) {
			
			owner = preferences;
					
			jtDPIValue = new JTextField( String.valueOf(DEFAULT_DPI_INT) );
			bChangesMade = false;

			buildPanel();
		}

		private void buildPanel() {
			// Clearing first lets the panel be built again without duplicating components.
			removeAll(); invalidate(); validate();
				
			double[][] size = {{10.0, TableLayout.FILL, 10.0}, {10.0, 0.4, 20.0, 0.3, TableLayout.FILL, 10.0}};
			setLayout( new TableLayout(size) );
			
			setBorder(new TitledBorder(new EtchedBorder(), "Photoshop Preferences"));
			
			double[][] topSize = {{100.0, 10.0, 100.0, TableLayout.FILL},{0.15, 15.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL, 5.0, TableLayout.FILL, 5.0, TableLayout.FILL, 5.0, TableLayout.FILL}};
			JPanel topPanel = new JPanel( new TableLayout(topSize) );
			topPanel.add(new JLabel("<html><b>When exporting Photoshop files, use the following DPI:"), "0,0,3,0");
			topPanel.add(new JLabel("Export DPI: "), "0,2");
			topPanel.add( jtDPIValue, "2,2" );
			add(topPanel, "1,1");

			displayPrefs();
		}

		/** Reload the prefs */
		public void reloadPrefs() {
			displayPrefs();
		}

		/**
		 * Sets the value of the DPI field based on what's in the preferences
		 */
		public void displayPrefs() {
			// Shows the stored DPI and clears the change flag.
			jtDPIValue.setText( String.valueOf(SystemPreferences.tdGetPhotoshopDPIValue()) );
			bChangesMade = false;
		}

		/** Saves the current panel display to the preference file 
		 */
		public void save() {
			// Text that is not a whole number, for example "72.5", keeps the stored DPI.
			try {
				SystemPreferences.tdSetPhotoshopDPIValue( Integer.parseInt(jtDPIValue.getText()) );
			} catch(NumberFormatException e) {
			}
			bChangesMade = false;
		}

		public void actionPerformed(ActionEvent e) {
			bChangesMade = true;
		}

		public boolean changesMade() {
			return bChangesMade;
		}

		public boolean isSystemCompatible(boolean isMac) {
			return true;
		}

		public String toString() {
			return "Photoshop Options";
		}

	}

	/**
	 * Projection settings: the default lab for new projects, a stand-alone option that stores lab
	 * "1" instead, and buttons that pick which screen each component uses. Lab changes are stored
	 * through ProjectionPreferences.setLabFile as soon as they are made.
	 */
	static class ProjectionPrefs extends JPanel implements ActionListener, ItemListener, FindLabs.LabChooser {
		
		private JComboBox jcbLabs;
		private JCheckBox jcStandAlone;
		private JButton jbFindLabs;

		JDialog jdDisplay = null;
		AbstractButton currentDisplay = null;
		Border oldBorder = null;
		boolean saveDisplay = false;

		final UserPreferences owner;
		
		public ProjectionPrefs(UserPreferences preferences) {
			
			owner = preferences;
					
			buildPanel();
			
		}

		private void buildPanel(){

		    double f = TableLayout.FILL;
		    double p = TableLayout.PREFERRED;
		    
		    double[][] size = {{10.0, 10.0, 10.0, 200.0, 30.0, p, f, 10.0},
			               {10.0, 40.0, 5.0, 28.0, 5.0, 28.0, 30.0, p, 5.0, p, 5.0, p, 5.0, p, f, 10.0} };
		    setLayout(new TableLayout(size));
		    
			setBorder(new TitledBorder(new EtchedBorder(), "Projection Preferences"));
		   
		    add(new JLabel("<html><b>Default Lab for New Projects"), "1,1,4,1");
			
		    // The list is filled before the item listener is attached, so filling it does not
		    // store a lab.
		    jcbLabs = new JComboBox();
		    updateLabList(); 
		    jcbLabs.addItemListener(this);
		    
		    //Find option for stand alone tool
	    	boolean isStandAlone = false;
		    File labFile = ProjectionPreferences.getLabFile();
		    String labID = null;
		    if(labFile != null ) {
		    		    	
		    	// The lab ID is the file name up to its first dot, for example "12.lab" gives
		    	// "12"; ID "1" means the stand-alone option is on.
		    	labID = labFile.getName().substring(0, labFile.getName().indexOf("."));
		    	isStandAlone = labID.equals("1");
		    }
		    

		    jcStandAlone = new JCheckBox("Use as a stand-alone tool");
		    jcStandAlone.setActionCommand("standalone");
		    jcStandAlone.addActionListener(this);
		    jcStandAlone.setSelected(isStandAlone);
		    add(jcStandAlone, "2,3,4,3");
		    
		    // The item listener is already attached here, so a selection that actually changes
		    // stores that lab. Selecting the lab that is already stored writes the same file back.
		    // In stand-alone mode the first lab is shown, which is the item the combo already
		    // selected when it was filled.
		    if( labFile != null ) {
		    	
		    	if( isStandAlone ){
			    	if( jcbLabs.getItemCount() > 0 ){
			    		setSelectedLab(((LabPrintLab)jcbLabs.getItemAt(0)).getLabID());
			    	}
		    	}
		    	else{
		    		setSelectedLab(labID);
		    	}
		    }		    
		    add(jcbLabs, "3,5");
		    
		    jbFindLabs = new JButton("Find More Labs");
		    jbFindLabs.addActionListener(this);
		    jbFindLabs.setActionCommand("findlabs");
		    add(jbFindLabs, "5,5");
		    
		    // Disables the lab list and Find More Labs while the stand-alone option is ticked.
		    updateState();
		    
		    //Lastly, add display section
		    add(new JLabel("<html><b>Display Screens for Components"), "1,7,5,7");
		    
		    add(new JLabel("Compare Images", JLabel.RIGHT), "3,9");
		    JButton jbCompare = new JButton("Set Display Screen...");
		    jbCompare.setActionCommand("compareScreen");
		    jbCompare.addActionListener(this);
		    add(jbCompare, "5,9");
		    
		    add(new JLabel("Slide Show", JLabel.RIGHT), "3,11");
		    JButton jbSlideShow = new JButton("Set Display Screen...");
		    jbSlideShow.setActionCommand("slideshowScreen");
		    jbSlideShow.addActionListener(this);
		    add(jbSlideShow, "5,11");
		    
		    add(new JLabel("Projection Sales", JLabel.RIGHT), "3,13");
		    JButton jbProjection = new JButton("Set Display Screen...");
		    jbProjection.setActionCommand("projectionScreen");
		    jbProjection.addActionListener(this);
		    add(jbProjection, "5,13");		    
		}
		private void updateState() {
		    
		    jcbLabs.setEnabled(!jcStandAlone.isSelected());
		    jbFindLabs.setEnabled(!jcStandAlone.isSelected());
		}
		/**
		 * Copies all known labs into a new list so updateLabList can remove from and sort it.
		 */
		private ArrayList getAvailableLabs(){
			return new ArrayList(LabManager.getInstance().getAllLabsMap().values());			
		}
		/**
		 * Refills the combo with every known lab except ID "1", sorted by LabPrintLab's natural
		 * order.
		 */
		public void updateLabList(){	
		    jcbLabs.removeAllItems();		    
		    ArrayList labList = getAvailableLabs();
		    if(labList != null) {
		    	Iterator iter = labList.iterator();
		    	while(iter.hasNext()) {
		    		LabPrintLab lab = (LabPrintLab)iter.next();
		    		if(lab.getLabID().equals("1")) {
		    			// remove CIS Default
		    			labList.remove(lab);
		    			// Stops at the first match; continuing to iterate after removing from the
		    			// list would throw ConcurrentModificationException.
		    			break;
		    		}
		    	}
		    		
		    	Collections.sort(labList);
		    	Iterator itr = labList.iterator();
		    	while(itr.hasNext()) {
		    		jcbLabs.addItem(itr.next());
		    	}
		    }			
		}			
		/**
		 * Selects the first combo entry whose lab ID equals id; with no match the selection stays
		 * as it is.
		 */
		public void setSelectedLab(String id) {
			
			int max = jcbLabs.getItemCount();
			int ct = 0;
			
			for(ct = 0; ct < max; ct++) {
				Object obj = jcbLabs.getItemAt(ct);
				if( obj instanceof LabPrintLab && id.equals( ((LabPrintLab)obj).getLabID() ) ){
					jcbLabs.setSelectedIndex(ct);
					break;
				}
			}
		}
		
		/**
		 * Checks the Internet connection under a wait cursor. While offline it asks again.
		 * Continue retries the check and closing the box also retries; only Cancel, option 0,
		 * returns false.
		 */
		private boolean checkConnected() {
			
			owner.jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			
			int n;
		    while (true) {
		        if (SystemUtils.checkInternetConnection()) {
		        	owner.jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		        	return true;
		        }
		        
		        String strMessage = "<html>Please make sure you are connected to the Internet and press the <p>" +
		        "\"Continue\" button. If you are connected to the Internet and you keep <p>" +
		        "receiving this message, you may need to restart the program for it to detect <p>" +
		        "your connection.";
		        
		        String[] strChoices  = {"Cancel", "Continue"};
		        n = JOptionPane.showOptionDialog(
		        	owner.jDialog,
		        	strMessage,
		        	"Please connect to the Internet",
		        	JOptionPane.OK_CANCEL_OPTION,
		        	JOptionPane.WARNING_MESSAGE,
		        	null,
		        	strChoices,
		        	strChoices[1]
		        );
		        
		        if(n == 0) {
		        	break;
		        }
		        
		    }
		    
		    owner.jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		    
			return false;
		    
		}
		
		public void actionPerformed(ActionEvent e){
		    
		    String cmd = e.getActionCommand();
		    if("findlabs".equals(cmd)) {
		    	if(checkConnected()) {
		    		// FindLabs receives this panel as its lab chooser.
		    		new FindLabs(owner.imageMain1, this);
		    	}
		    }
		    else if ("standalone".equals(cmd)){
		    	// Ticking asks for confirmation; Yes stores lab "1" and any other answer unticks
		    	// the box. Unticking stores the lab selected in the combo, if it has any entries.
		    	if(jcStandAlone.isSelected()){ // User wants to use as a stand-alone tool
					String text = "<html>PLEASE NOTE: The stand-alone tool can only be used to record <p>" +
							"orders. Any orders created using the stand-alone tool cannot <p>" +
							"be sent to a lab. <p><p>Would you like to continue?";
					int result = JOptionPane.showOptionDialog(
														this,
														text,
														"Stand-Alone Tool",
														JOptionPane.YES_NO_OPTION,
														JOptionPane.WARNING_MESSAGE, 
														null, null, null);
					if(result == JOptionPane.YES_OPTION){
						setLabPreference("1");
					}
					else{
						jcStandAlone.setSelected(false);
					}
			    }
			    else{
			    	if( jcbLabs.getItemCount() > 0 ){
			    		setLabPreference( (LabPrintLab)jcbLabs.getSelectedItem() );
			    	}
			    }
		    	updateState();
		    }
		    else if( "compareScreen".equals(cmd) ){
		    	selectDisplay( ProjectionPreferences.DISPLAY_COMPARE );
		    }
		    else if( "slideshowScreen".equals(cmd) ){
		    	
		    	selectDisplay( ProjectionPreferences.DISPLAY_SLIDESHOW );
		    }
		    else if( "projectionScreen".equals(cmd) ){
		    	
		    	selectDisplay( ProjectionPreferences.DISPLAY_PROJECTION );
		    }		    
		}
		
		/**
		 * Only SELECTED events store, so a change of selection, which also fires a DESELECTED
		 * event for the old entry, stores the lab once.
		 */
		public void itemStateChanged(ItemEvent e){
		    Object source = e.getSource();
		    
		    if(source == jcbLabs){
		        if(e.getStateChange() == ItemEvent.SELECTED) {
		        	setLabPreference((LabPrintLab)jcbLabs.getSelectedItem());
		        }
		    }
		}
		
		private void setLabPreference(LabPrintLab lab){
			setLabPreference(lab.getLabID());
		}
		
		/**
		 * The lab file is "<id>.lab" in the labs directory, for example ID "12" gives "12.lab".
		 */
		private void setLabPreference(String labID){
			File labFile = new File(SystemPreferences.getLabLiteLabsDirectory(), new StringBuffer().append(labID).append(".lab").toString());			
			ProjectionPreferences.setLabFile(labFile);
		}
		
	    /**
	     * Shows a modal dialog with a thumbnail of each screen as a toggle button, the current
	     * screen framed in green. OK stores the chosen screen for the given component; Cancel
	     * stores nothing and restores the frame. The listener passes its state through the fields
	     * jdDisplay, currentDisplay, oldBorder and saveDisplay.
	     */
	    private void selectDisplay(int displayID){
		
			jdDisplay = new JDialog(owner.imageMain1, "Set Display Screen", true);
					
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice currentDevice = ProjectionPreferences.getDisplay(displayID);
			GraphicsDevice[] devices = ge.getScreenDevices();
	
			double f = TableLayout.FILL;
			double p = TableLayout.PREFERRED;
	
			double[][] size = {{f, p, f},
			                   {f, p, 10.0, p, 10.0, p, f} };
			jdDisplay.getContentPane().setLayout(new TableLayout(size));
			
			
			JPanel displayPanel = new JPanel();
			
			// With more than four screens the thumbnails wrap into rows of four; otherwise they
			// use the panel's default flow layout.
			if(devices.length > 4){
				displayPanel.setLayout(new GridLayout(0,4));
			}
			
			ButtonGroup buttonGroup = new ButtonGroup();
			jdDisplay.getContentPane().add(new JLabel("<html><b>Available Displays:"), "1,1");
			
			// Shared by the screen buttons and the two dialog buttons. A screen click moves the
			// green frame to it and remembers the border it replaced; Cancel restores that border
			// before hiding.
			ActionListener displayActionListener = new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					String cmd = ae.getActionCommand();
					if("displayCancel".equals(cmd)){
						saveDisplay = false;
						jdDisplay.setVisible(false);
						if(currentDisplay != null){
							currentDisplay.setBorder(oldBorder);
						}
					}
					else if("displayOK".equals(cmd)){
						saveDisplay = true;
						jdDisplay.setVisible(false);
					}
					else{
						if(currentDisplay != null){
							currentDisplay.setBorder(oldBorder);
						}
						AbstractButton ab = (AbstractButton)ae.getSource();
						oldBorder = (ab).getBorder();
						ab.setBorder(BorderFactory.createLineBorder(Color.green, 2));
						currentDisplay = ab;
					}
				}
			};
			
			// One thumbnail per screen; an entry stays null when its capture fails.
			BufferedImage[] images = new BufferedImage[devices.length];
			
			for(int i=0; i<devices.length; i++){
			
				GraphicsDevice gd = devices[i];
				
				try{
					Robot robot = new Robot(gd);
					Rectangle bounds = gd.getDefaultConfiguration().getBounds();
					images[i] = robot.createScreenCapture(new Rectangle(0, 0, (int)bounds.getWidth(), (int)bounds.getHeight()));
					// Passes a factor of 200 divided by the capture's width, for example 200 /
					// 1920 for a screen 1920 pixels wide.
					images[i] = ImageUtils.scaleImage(images[i], 200.0/images[i].getWidth());
					
					JToggleButton jtScreen = new JToggleButton(new ImageIcon(images[i]));
					jtScreen.setBorder(BorderFactory.createLineBorder(displayPanel.getBackground(), 2));
					jtScreen.setFocusPainted(false);
					
					// The screen already stored for this component starts selected and framed.
					boolean isSelected = (gd == currentDevice);
					jtScreen.setSelected(isSelected);
					if(isSelected){
						oldBorder = jtScreen.getBorder();
						jtScreen.setBorder(BorderFactory.createLineBorder(Color.green, 2));
						currentDisplay = jtScreen;
					}
					jtScreen.addActionListener(displayActionListener);
					// The action command is the screen's index in devices, read back after the
					// dialog closes.
					jtScreen.setActionCommand(String.valueOf(i));
					buttonGroup.add(jtScreen);
					displayPanel.add(jtScreen);
				} catch (AWTException e){
					System.err.println("Error creating a screen capture: ");
					e.printStackTrace();
				}	
			}
						
			jdDisplay.getContentPane().add(displayPanel, "1,3");
			
			JPanel buttonPanel = new JPanel();
			
			JButton jbCancel = new JButton("Cancel");
			jbCancel.setActionCommand("displayCancel");
			jbCancel.addActionListener(displayActionListener);
			buttonPanel.add(jbCancel);
			
			JButton jbOK = new JButton("OK");
			jbOK.setActionCommand("displayOK");
			jbOK.addActionListener(displayActionListener);
			buttonPanel.add(jbOK);
		
			jdDisplay.getContentPane().add(buttonPanel, "1,5");
			
			Dimension displaySize = displayPanel.getPreferredSize();
			Dimension buttonSize = buttonPanel.getPreferredSize();
			// Sized from the thumbnails and buttons plus fixed margins.
			jdDisplay.setSize((int)displaySize.getWidth()+50, (int)displaySize.getHeight()+(int)buttonSize.getHeight()+100);

			jdDisplay.setLocationRelativeTo(this);
			// Blocks until OK or Cancel hides the dialog.
			jdDisplay.setVisible( true );
			
			// Thumbnails are flushed once the dialog has closed to release their image memory.
			for(int i=0; i<images.length; i++){
				if(images[i] != null){
					images[i].flush();
					images[i] = null;
				}
			}
			images = null;
			
			// saveDisplay is true only when OK closed the dialog. With no screen chosen, for
			// example when the current screen's capture failed, nothing is stored.
			if(saveDisplay && buttonGroup.getSelection() != null){
				// The selected button's command turns back into an index into devices.
				GraphicsDevice gd = devices[Integer.parseInt(buttonGroup.getSelection().getActionCommand())];
				ProjectionPreferences.setDisplay(displayID, gd);
			}
	    }	
	    
		public String toString() {
			return "Projection";
		}

	}
	
	/**
	 * Rewrites the lax launcher file when memory or look changed. The edited text goes to a .tmp
	 * file, and the current file is copied to a .tmp2 backup and checked by length. The current
	 * file is then deleted and replaced by the .tmp copy; if that copy's length is wrong, the
	 * backup is copied back. Both temporary files are deleted only on full success, and any
	 * IOException is only logged.
	 */
	private void saveLaxPrefs() {
		
		boolean bSaveMem = htNewPrefs.get("memory") != null;
		boolean bSaveLook = htNewPrefs.get("look") != null;
		
		if(!bSaveMem && !bSaveLook) return;
		
		File laxFile = SystemPreferences.getSystemLaxFile();
		
		if(laxFile == null) return;
		
		File tmpFile = new File(new StringBuffer().append(laxFile.getAbsolutePath()).append(".tmp").toString());
		
		// readLine strips line endings, so each line is written back with the platform separator.
		String br = System.getProperty("line.separator");
		
		try{
			InputStreamReader fReader = new FileReader(laxFile);
			BufferedReader fIn = new BufferedReader(fReader);
			OutputStreamWriter fWriter = new FileWriter(tmpFile);
			BufferedWriter fOut = new BufferedWriter(fWriter);
			int index = 0;
			String str = fIn.readLine();
			String newStr = null;
		
			while(str != null){
				
				// Lines that are not edited are copied unchanged.
				newStr = str;

				if(str.indexOf("lax.command.line.args") != -1 && bSaveLook) {
					index = str.indexOf("look=");
					if(index != -1) {
						newStr = (str.substring(0,index));
						newStr = new StringBuffer().append(newStr).append("look=").toString();
						newStr = new StringBuffer().append(newStr).append(((String)htNewPrefs.get("look"))).toString();
						newStr = new StringBuffer().append(newStr).append(str.substring(index+2)).toString();
					}
				} else if(str.indexOf("lax.nl.java.option.additional") != -1 && bSaveMem) {
					// Replaces only the number after -Xmx and keeps the rest of the line from the
					// unit "M" or "m" on. For example "... -Xms32M -Xmx512M -foo" with memory
					// "768" becomes "... -Xms32M -Xmx768M -foo".
					index = str.indexOf("-Xmx");
					if(index != -1) {
						// size starts at "Xmx...", so the search for the unit after the number
						// starts past those three letters.
						String size = str.substring(index+1);
						newStr = new StringBuffer().append(str.substring(0,index)).append("-Xmx").toString();
						newStr = newStr.concat(((String)htNewPrefs.get("memory")));
						newStr = newStr.concat(size.substring(size.toUpperCase().indexOf("M", 3)));
					}
				}
				fOut.write(new StringBuffer().append(newStr).append(br).toString());
				str = fIn.readLine();
			}
			
			fReader.close();
			fIn.close();
			fWriter.flush();
			fOut.flush();
			fWriter.close();
			fOut.close();
			
			File newTemp = new File(new StringBuffer().append(laxFile.getAbsolutePath()).append(".tmp2").toString());
			
			// Backup of the current file, used to restore it if the replacement copy is
			// incomplete.
			FileUtils.copyFile(laxFile,newTemp);
			
			// A backup whose length differs from the current file is not trusted: both temporary
			// files are removed and the lax file stays untouched.
			if(laxFile.length() != newTemp.length()) {
				tmpFile.delete(); newTemp.delete(); return;
			}
			
			// The lax file is deleted before copying so the copy replaces it. If deletion fails,
			// the backup is discarded and a warning is shown later on the event thread.
			boolean bSuccess = laxFile.delete();
			
			if(!bSuccess) {
				newTemp.delete(); 
				SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							String strMessage = "<html>The changes to the program memory, or program look <p>" +
							"could not be saved! Please try again, and if this problem persists <p>" +
							"please report it to TorbeRel.";
							JOptionPane.showMessageDialog(
								ImageMain.mainImageMain,
								strMessage,
								"Could not save",
								JOptionPane.WARNING_MESSAGE
							);
						}
					}
				);
				return; 
			}
			// Copies the edited content in place of the deleted file.
			FileUtils.copyFile(tmpFile,laxFile);
			
			// A length mismatch means the copy is incomplete, so the backup is copied back. If
			// that also mismatches, the message names the backup and lax file paths.
			if(tmpFile.length() != laxFile.length()) {
				
				final File fTemp = newTemp;
				final File finalLaxFile = laxFile;
				
				FileUtils.copyFile(newTemp, laxFile);
				
				if(newTemp.length() != laxFile.length()) {
					
					// the original lax file could not be restored; the backup copy is kept for the user
					
					SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								String strMessage = new StringBuffer().append("<html>There was an error saving the changes to Digital Studio! <p>")
								.append("There is a chance that when you close the program, it will not start <p>")
								.append("again. If this is the case, please rest assured that none of your projects <p>")
								.append("information will be lost, but you will have to reinstall Digital Studio. <p>")
								.append("Please try to copy the file <p>").append(fTemp.getAbsolutePath()).append("<p> And rename it to: <p>")
								.append(finalLaxFile.getAbsolutePath()).append("<p> and then notify TorbeRel of this problem!").toString();
								JOptionPane.showMessageDialog(
									ImageMain.mainImageMain,
									strMessage,
									"ERROR: CORRUPTED FILE",
									JOptionPane.ERROR_MESSAGE
								);
							}
						}
					);
				}
				// Returning here keeps both temporary files, including the backup the message
				// points to.
				return;
				
			}						
			tmpFile.delete();
			newTemp.delete();
		}catch(IOException ioe){
			System.err.println(" Could not write file ");
		}
	}	
	
	/**
	 * Reads the lax file when the dialog opens and records the one-character "look" value and the
	 * -Xmx number as "memory" in htCurrentPrefs. A null or missing file records nothing, and a
	 * read error is only logged.
	 */
	private void getLaxPrefs() {
		
		File file = SystemPreferences.getSystemLaxFile();
		
		if(file == null) return;
		
		if(file.exists()){
			try{
				InputStreamReader fReader = new FileReader(file);
				BufferedReader br = new BufferedReader(fReader);
				String str = br.readLine();
				int index = 0;
				
				while(str != null) {
					if (str.indexOf("lax.command.line.args") != -1) {
						
						index = str.indexOf("look=");
						if(index != -1) {
							// The look value is the single character after "look=", for example
							// "look=2" gives "2".
							htCurrentPrefs.put("look",str.substring(index+5,index+6));
						}
					}
					if(str.indexOf("lax.nl.java.option.additional") != -1) {
						index = str.indexOf("-Xmx");
						if(index != -1) {
							// Takes the digits between "-Xmx" and the first "M" or "m", for
							// example "-Xmx512M" or "-Xmx512m" gives "512". When the file has no
							// such option, "memory" stays absent and the memory spinner check is
							// skipped.
							String size = str.substring(index+4);
							htCurrentPrefs.put("memory",size.substring(0,size.toUpperCase().indexOf("M")));
						}
					}
					
					str = br.readLine();
				}
				br.close();
				fReader.close();
			
			}catch(IOException ioe){
				System.err.println(new StringBuffer().append(" could not read lax file ").append(ioe).toString());
			}
		}
	}	

	/**
	 * Opens the networking help as a non-modal window over parent; while one is open, further
	 * calls return at once. Its OK button clears the flag and disposes it.
	 */
	void showInfoView(final JDialog parent) {

		if (mInfoViewVisible) { return; }

		String helpInfoText = "<html><p><b>To setup networking please:</b></p>";
		helpInfoText = new StringBuffer().append(helpInfoText).append("<p><b>1) Setup sharing on the remote computer:</b></p>").toString();
		helpInfoText = new StringBuffer().append(helpInfoText).append("<p>&nbsp;&nbsp;&nbsp;&nbsp;<b>MACs</b>: Setup sharing through System Preferences -> Sharing</p>").toString();
		helpInfoText = new StringBuffer().append(helpInfoText).append("<p>&nbsp;&nbsp;&nbsp;&nbsp;<b>PCs</b>: Share the 'TorbeRel' folder located in your User Home directory.\n").toString();
		helpInfoText = new StringBuffer().append(helpInfoText).append("<p></p>").toString();
		helpInfoText = new StringBuffer().append(helpInfoText).append("<p><b>2) Add remote location</b></p>").toString();
		helpInfoText = new StringBuffer().append(helpInfoText).append("<p> &nbsp;&nbsp;&nbsp;&nbsp;'Add Remote Location' - navigate to remote computer and select share from step 1</p>").toString();
		helpInfoText = new StringBuffer().append(helpInfoText).append("<p></p>").toString(); 
		helpInfoText = new StringBuffer().append(helpInfoText).append("<p><b>3) Macintosh Only</b></p>").toString();
		helpInfoText = new StringBuffer().append(helpInfoText).append("<p>&nbsp;&nbsp;&nbsp;&nbsp;Enter the Name or IP address of remote computer.</p>").toString();
		helpInfoText = new StringBuffer().append(helpInfoText).append("<p></p>").toString();
		helpInfoText = new StringBuffer().append(helpInfoText).append("<p><i>Save and close system preferences. You should now see remote projects when opening project.</i></p></html>").toString();		
		
		// Non-modal, so the preferences dialog stays usable while the help is open.
		final JDialog helpInfoView = new JDialog(parent, "Info: Network Configuration", false);
		JPanel helpInfoPanel = new JPanel();
		double[][] layoutMatrix = {{5.0, TableLayout.FILL, 5.0}, {5.0, TableLayout.FILL, 5.0, TableLayout.PREFERRED, 5.0}};
		helpInfoPanel.setLayout(new TableLayout(layoutMatrix));
		helpInfoPanel.add(new JLabel(helpInfoText), "1,1");
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				mInfoViewVisible = false;
				helpInfoView.dispose();
			}
		});
		helpInfoPanel.add(okButton, "1,3");
		helpInfoView.setResizable(false);

		helpInfoView.getContentPane().add(helpInfoPanel);

		helpInfoView.setLocationRelativeTo(parent);
		helpInfoView.setSize(500, 240);

		// Set before setVisible so a second click arriving while the window opens is ignored.
		mInfoViewVisible = true;
		helpInfoView.setVisible(true);
	}

}
