/*
 * Hosts the album builder as an internal frame: it builds the menu bar and sends each menu and
 * button action through actionPerformed, which chooses the action by the component's name. At most
 * one BuildAlbum is open at a time, held in buildAlbum1 and shown inside an auto-scroll pane.
 * Opening or creating an album closes the current one before startBuildAlbum adds the new pane.
 * Full-screen designer mode, tracked by inFullScreenAlbumDesigner and fsad, changes which window
 * receives titles and messages, and it removes this frame's menu bar. The summary feature turns
 * getAlbumDescription lines into HTML for a dialog, or into plain text for a file.
 */
package com.torberel.client.album;

import com.torberel.client.ImageDragAutoScrollPane;
import com.torberel.client.ImageMain;
import com.torberel.client.JavaFuncs;
import com.torberel.client.Order;
import com.torberel.client.registration.Registration;
import com.torberel.ui.LPFileChooser;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import layout.TableLayout;

/**
* This is the object with wraps the true viewable data.
* In other words this is the Window.
*/
	public class AlbumMain extends JInternalFrame implements ActionListener {
		/**
		 * Swapped between imageMain1 and the full-screen designer by setInFullScreenAlbumDesigner.
		 */
		protected JFrame mParentFrame = null;
		/**
		 * Created for each album in startBuildAlbum and removed from the content pane in
		 * closeBuildAlbum, but never set back to null, so it stays non-null once any album has
		 * been shown.
		 */
		private JScrollPane scrollPane;
		/**
		 * Null whenever no album is open; methods that need an album test this field first.
		 */
		private BuildAlbum buildAlbum1 = null;
		public ImageMain imageMain1;
		/**
		 * Points at this frame, so that it can be passed to AlbumOpen from actionPerformed.
		 */
		private AlbumMain albumMain1;
		
		/**
		* The main desktop.
		*/
		public JDesktopPane desktop;
	/**
	 * Created by launchFullScreenDesigner; killFullScreenDesigner disposes it but leaves the
	 * reference in place.
	 */
	private FullScreenAlbumDesigner fsad = null;
	/**
	 * Read by most dialog and title code to pick the target window; change it only through
	 * setInFullScreenAlbumDesigner, which also swaps the parent frame and the menu bar.
	 */
	private boolean inFullScreenAlbumDesigner = false;

		/**
		 * Constructor.
		 * 
		 * @param im
		 *            ImageMain
		 */
		public AlbumMain(ImageMain im) {
			imageMain1 = im;
			albumMain1 = this;
			mParentFrame = imageMain1;
			
			// The frame adds itself to its own new desktop pane before it is shown and maximized.
			desktop = new JDesktopPane();

			setTitle("Album Builder");
			// No album exists yet at this point, so the Edit Album item comes out disabled.
			setJMenuBar(createMenuBar());
		
			setSize(new Dimension(260, 600));
			setBorder(BorderFactory.createLineBorder(Color.black));
			desktop.add(this);
			setVisible(true);
			// If the maximize request is vetoed, the frame keeps its 260 by 600 size.
			try {
				setMaximum(true);
			} catch (PropertyVetoException e) {
				/*not a true exception*/
			}
		}

		/**
		 * The three menus are replaced each time createMenuBar runs, so setMenuBarEnabled always
		 * acts on the latest bar.
		 */
		private JMenu fileMenu = null;

	/**
	 * Filled by storeScrollPaneBounds and applied by updateScrollPane; null until the first store.
	 */
	private Dimension spBounds = null;
		private JMenu viewMenu = null;
		private JMenu settingsMenu = null;

		/**
		 * Enabled when an album starts and disabled when it closes, so the edit action only runs
		 * with an album present.
		 */
		private JMenuItem editAlbumMenuItem = null;

		/**
		 * Creates the menus and items of the menu bar.
		 * 
		 * @return JMenuBar
		 */
		public JMenuBar createMenuBar() {
			ArrayList menuItems = new ArrayList();
			JMenuItem menuItem = null;
			JMenuBar menuBar = null;
			menuBar = new JMenuBar();

			/**
			 * File menu.
			 */
			fileMenu = new JMenu("File");
			fileMenu.setMnemonic(KeyEvent.VK_I);
			fileMenu.getAccessibleContext().setAccessibleDescription(
					"Album File");

			menuBar.add(fileMenu);
			menuItem = new JMenuItem("New Album", KeyEvent.VK_N);
			// actionPerformed matches on this name, and a source with no name is ignored there, so
			// every routed item needs setName.
			menuItem.setName("newalbum");
			menuItem.addActionListener(this);
			menuItems.add(menuItem);
			fileMenu.add(menuItem);
			
			/**
			 * Open.
			 */

			menuItem = new JMenuItem("Open Album", KeyEvent.VK_O);
			menuItem.setName("openalbum");
			menuItem.addActionListener(this);
			menuItems.add(menuItem);
			fileMenu.add(menuItem);

			editAlbumMenuItem = new JMenuItem("Edit Album", KeyEvent.VK_E);
			editAlbumMenuItem.setName("editalbum");
			editAlbumMenuItem.addActionListener(this);
			// When the bar is rebuilt while an album is open, such as on leaving full-screen mode,
			// Edit Album stays enabled.
			if (getBuildAlbum()==null)
			editAlbumMenuItem.setEnabled(false);
			menuItems.add(editAlbumMenuItem);
			fileMenu.add(editAlbumMenuItem);
			
			menuItem = new JMenuItem("Close Album", KeyEvent.VK_C);
			menuItem.addActionListener(this);
			menuItem.setName("closealbum");
			menuItems.add(menuItem);
			fileMenu.add(menuItem);
			
			/**
			 * Album file options.
			 */

			
			menuItem = new JMenuItem("Manage Albums", KeyEvent.VK_M);
			menuItem.setName("managealbums");
			menuItem.addActionListener(this);
			fileMenu.add(menuItem);

								
			fileMenu.addSeparator();
			menuItem = new JMenuItem("Print Album", KeyEvent.VK_P);
			menuItem.setName("printalbum");
			menuItem.addActionListener(this);
			menuItems.add(menuItem);
			fileMenu.add(menuItem);

			/**
			 * Exit.
			 */
				
			fileMenu.addSeparator();
			menuItem = new JMenuItem("Close Album Builder");
			menuItem.setName("closebuildalbum");
			menuItem.addActionListener(this);
			menuItems.add(menuItem);
			fileMenu.add(menuItem);

			menuBar.add(fileMenu);

			/**
			 * View menu.
			 */
			viewMenu = new JMenu("View");
			viewMenu.setMnemonic(KeyEvent.VK_W);
			viewMenu.getAccessibleContext().setAccessibleDescription(
					"Album View");
			menuBar.add(viewMenu);

			menuItem = new JMenuItem("Album Slideshow");
			menuItem.setName("albumslideshow");
			menuItem.addActionListener(this);
			menuItems.add(menuItem);
			viewMenu.add(menuItem);

			menuItem = new JMenuItem("Album Summary");
			menuItem.setName("showsummary");
			menuItem.addActionListener(this);
			menuItems.add(menuItem);
			viewMenu.add(menuItem);
menuBar.add(viewMenu);

// If the bar is rebuilt while the full-screen flag is still set, no designer item is added and
// fullScreenDes keeps the item from an earlier build; exitFullScreenDesigner re-enables that item.
if (!isInFullScreenAlbumDesigner()) {

fullScreenDes = new JMenuItem("Full Screen Designer");
		fullScreenDes.setName("fullscreendesigner");
		fullScreenDes.addActionListener(this);
		menuItems.add(fullScreenDes);
		viewMenu.add(fullScreenDes);

		menuBar.add(viewMenu);
		}

		viewMenu.addSeparator();
		menuItem = new JMenuItem("Composite Generator", KeyEvent.VK_G);
		menuItem.setName("generatecomposites");
menuItem.addActionListener(this);
		menuItems.add(menuItem);
		viewMenu.add(menuItem);



		/**
		 * Settings menu.
		 */
			
			settingsMenu = new JMenu("Settings");
			settingsMenu.setMnemonic(KeyEvent.VK_T);
			menuBar.add(settingsMenu);


			/**
			 * Show info that is above image in album icon designer above the
			 * album page.
			 */
			menuItem = new JCheckBoxMenuItem("Show Info Above Album Page");
			menuItem.setMnemonic(KeyEvent.VK_S);
			menuItem.setName("showimageabovealbumpage");
			menuItem.addActionListener(this);
			menuItem.setSelected(SystemPreferences.getInfoAboveAlbumPages());
			menuItems.add(menuItem);
			settingsMenu.add(menuItem);

			menuItem = new JMenuItem("Image Size Correlations",
					KeyEvent.VK_C);
			menuItem.setName("imagesizecorrelations");
			menuItem.addActionListener(this);
			menuItems.add(menuItem);
			settingsMenu.add(menuItem);

			menuItem = new JMenuItem("Set Default Mats",
				KeyEvent.VK_D);
				menuItem.setName("setdefaultmats");
			menuItem.addActionListener(this);
			menuItems.add(menuItem);
			settingsMenu.add(menuItem);
			menuBar.add(settingsMenu);
		
			return menuBar;

		}
		
/**
 * Affects only the menus created by the most recent createMenuBar call.
 */
public void setMenuBarEnabled(boolean enable) {
fileMenu.setEnabled(enable);
	viewMenu.setEnabled(enable);
	settingsMenu.setEnabled(enable);
}

		/**
		 * User has selected (created or loaded) an album file and now has to
		 * select: Company, then maker or designer, then size of album.
		 * 
		 * @param fileAlbumPath
		 *            File
		 */
		public void startBuildAlbum(Map prefs, File fileAlbumPath) {
			// Closing first removes the previous pane and releases its images before the new album
			// is added. A null path builds a new album from prefs alone; otherwise the album is
			// built from the given file.
			closeBuildAlbum();
			if (fileAlbumPath == null)
			buildAlbum1 = new BuildAlbum(prefs, imageMain1);
			else
			buildAlbum1 = new BuildAlbum(prefs, imageMain1, fileAlbumPath, true);
			
			if (editAlbumMenuItem!=null)
			editAlbumMenuItem.setEnabled(true);
			scrollPane = new ImageDragAutoScrollPane(buildAlbum1, 22, 31);
			String strTitle = null;

			if(isInFullScreenAlbumDesigner()) {
				// Titles longer than 40 characters are cut to their first 38 characters plus "..",
				// so a 45-character title becomes exactly 40 characters.
				strTitle = new StringBuffer("Album Designer: ").append((String) prefs.get("AlbumNameID")).toString();
				if (strTitle.length() > 40)
					strTitle = new StringBuffer(strTitle.substring(0, 38)).append("..").toString();
				getFullScreenAlbumDesigner().setTitle(strTitle);
			} else {
				strTitle = new StringBuffer("Album Builder  ").append((String) prefs.get("AlbumNameID")).toString();
				if (strTitle.length() > 40)
					strTitle = new StringBuffer(strTitle.substring(0, 38)).append("..").toString();
				setTitle(strTitle);
			}

			// validate is needed so the newly added pane is laid out and shown.
			getContentPane().add(scrollPane, BorderLayout.CENTER);
			validate();
if(isInFullScreenAlbumDesigner()) {
	// Full-screen mode opens straight onto the mat list's entry at index 1, so the list must hold
	// at least two entries and that entry must be an AlbumMatPage.
	getBuildAlbum().newAlbumFullScreenSetup(true);
	getBuildAlbum().showMatFullScreen((AlbumMatPage)getBuildAlbum().getMatList().get(1), true);
}
		}
			
	/**
	 * Print album.
	 */
	private void showPrintAlbum() {
	// In full-screen mode, warnings go to the designer window so that they appear above it.
	if (buildAlbum1 == null) {
if(isInFullScreenAlbumDesigner())
		SwingUtils.showMessageLater(getFullScreenAlbumDesigner(), "Please open an album to print.",	"Open Album First", JOptionPane.WARNING_MESSAGE);
else
		SwingUtils.showMessageLater(imageMain1, "Please open an album to print.",	"Open Album First", JOptionPane.WARNING_MESSAGE);
return;
}
if(isInFullScreenAlbumDesigner())
		new AlbumPrint(buildAlbum1, getFullScreenAlbumDesigner());
else
		new AlbumPrint(buildAlbum1, imageMain1);
}

		
/**
		 * Close album through gui.
		 */
		public void closeAlbumFile() {
// Resets the title on whichever window currently shows the album name.
if(!isInFullScreenAlbumDesigner()) {
			String strTitle = "Album Builder";
			setTitle(strTitle);
} else {
			String strTitle = "Album Builder";
			getFullScreenAlbumDesigner().setTitle(strTitle);
}
			
			if (editAlbumMenuItem!=null)
			editAlbumMenuItem.setEnabled(false);
			
			//close build album
			if (scrollPane!=null)	{
				// closeBuildAlbum does nothing when no album is open; the invalidate, validate and
				// repaint calls make the content pane drop the removed scroll pane from view.
				closeBuildAlbum();
				
				invalidate();
				validate();
				repaint();

			}

			
		}

/**
 * Lays the pane out again and then restores the stored size as its preferred size; if nothing was
 * stored, null is passed, which in Swing lets the pane compute its own size again.
 */
public void updateScrollPane() {
if(scrollPane!=null) {
scrollPane.invalidate();
scrollPane.validate();
scrollPane.repaint();
scrollPane.setPreferredSize(spBounds);
}
}

/**
 * Records the pane's current size so that updateScrollPane can restore it later.
 */
public void storeScrollPaneBounds() {
if(scrollPane!=null) {
spBounds=scrollPane.getBounds().getSize();
}
}

		/**
		 * Close the build album.
		 */
		private void closeBuildAlbum() {
			// Order matters: the pane is removed, full-screen setup is turned off and the images
			// are released while buildAlbum1 is still set; only then is the field cleared.
			if (buildAlbum1!=null)	{
				getContentPane().remove(scrollPane);
buildAlbum1.newAlbumFullScreenSetup(false);
buildAlbum1.setImagesNotInAlbum();
				buildAlbum1 = null;
			}
		}

			
		/**
		 * Show slide show in full screen.
		 */
		private void showSlideShow() {
			// The ArrayList copy gives the slideshow its own list, separate from the album's mat
			// list.
			if (buildAlbum1!=null)
			new AlbumSlideShow(new ArrayList(
					buildAlbum1.getMatList()), buildAlbum1
					.getAlbumDimension());
		}

			/**
		 * Choose default mats.
		 */
		private void showSetDefaultMats() {
			// Default mats belong to an album's company, design and size, so without an open album
			// only an explanation is shown.
			if (buildAlbum1!=null)
			buildAlbum1.showSetDefaultMats();
			else {
String msg = "<html>Please open an album first. The default mats <p>" +
"will be reused on all albums of the same company <p>" +
"design, and size.";
if (isInFullScreenAlbumDesigner())
			SwingUtils.showMessageLater(getFullScreenAlbumDesigner(), msg,
				"Open Album First", JOptionPane.INFORMATION_MESSAGE);
else
			SwingUtils.showMessageLater(imageMain1, msg,
				"Open Album First", JOptionPane.INFORMATION_MESSAGE);
		}
			}

		/**
		 * Load .alb file.
		 * 
		 * @param fileAlbumPath
		 *            File
		 */
		public void openAlbumFile(File fileAlbumPath) {
		
			//close existing first
closeAlbumFile();

			//load data
			Map prefsMap = AlbumFiling.loadAlbumPrefs(fileAlbumPath);
			
			//start
			startBuildAlbum(prefsMap, fileAlbumPath);
		}

	/**
* Show setup wizard.
*/
private void showSetupAlbum() {
// Check to see if the current order contains prints.
Order order = imageMain1.getProject().getOrder();
// If the current order already holds prints, the user must choose where the album order goes
// before setup begins.
int numPrints = order.getTotalNumOrderedPrints();
			
if (numPrints > 0) {
// Ask the user whether to start a new order or place the album
// order in the current order.

boolean askAgain = true;
// The loop repeats when the user picks a new order and addOrder returns false. Closing the dialog
// returns -1, which matches no branch, so the question is asked again; Use Current Order and
// Cancel both end the loop.
while (askAgain) {
	int userSelection = 0;
	String msg = "<html>The order that is currently open already contains print orders. Placing the" +
	"<br>order for this album in the current order will make it very difficult to" +
	"<br>separate this information later." +
	"<br><br><b>It is recommended that you create a new order for each album.</b>" +
	"<br><br>Where would you like to put the order for this album?" +
	"<br><br>";
	String[] optionNames = { "Create New Order", "Use Current Order", "Cancel" };
	// The dialog is owned by the full-screen designer when that mode is active, so it appears
	// above that window.
	JFrame parent = isInFullScreenAlbumDesigner() ? (getFullScreenAlbumDesigner()) : imageMain1;
			
	// Return values 0, 1 and 2 are the indexes of optionNames.
	userSelection = JOptionPane.showOptionDialog(parent, msg, "Order Already Has Prints", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, optionNames, optionNames[0]);
			
	if (userSelection == 0) {
		// The setup wizard opens only once a new order has actually been added.
		boolean orderAdded = imageMain1.getInvoiceMain().addOrder();
		if (orderAdded)
			new AlbumSetup(this, new MatInformation(SystemPreferences.getAlbumCompaniesProgramDirectory().getAbsolutePath()));
		askAgain = !orderAdded;
	} else if (userSelection == 1) {
		new AlbumSetup(this, new MatInformation(SystemPreferences.getAlbumCompaniesProgramDirectory().getAbsolutePath()));
		askAgain = false;
	} else if (userSelection == 2) {
		askAgain = false;	
	}
}
	} else 
		new AlbumSetup(this, new MatInformation(SystemPreferences.getAlbumCompaniesProgramDirectory().getAbsolutePath()));
	}
			
		/**
		 * Access to the build album
		 * 
		 * @return BuildAlbum
		 */
		public BuildAlbum getBuildAlbum() {
			return buildAlbum1;
		}
		
/**
 * Composite generation needs the album's pages, so it is refused while no album is open.
 */
private void showGenerateComposites() {
if (buildAlbum1==null) {
	String msg = "Please open an album first!";
	SwingUtils.showMessageLater(imageMain1, msg, "Open Album", JOptionPane.WARNING_MESSAGE);
	return;
}
new AlbumCompositeGenerator(imageMain1, imageMain1.getProject(), buildAlbum1);
}

		/**
		 * Menu items.
		 */
			
			public void actionPerformed(ActionEvent ae) {
				// The source must be a Component, which the menu items and buttons routed here
				// are; only its name decides the action.
				String s = ((Component) ae.getSource()).getName();
				if (s==null) return;
				
				/**
				 * Check registration first.
				 */
				if (!s.equals("closebuildalbum"))
					if (!Registration.showAlbumRegistrationMessage(getMenuBar()))
						return;

				// Every action except closing the builder has already passed the album
				// registration check above; a false result from that check drops the action.
				if (s.equals("newalbum")) {
				showSetupAlbum();
} else if (s.equals("openalbum")) {
new AlbumOpen(albumMain1);
} else if (s.equals("editalbum")) {
// Reached only while Edit Album is enabled, which happens when an album is open, so buildAlbum1 is
// set here.
AlbumSetup albumSetup = new AlbumSetup(this, buildAlbum1);
albumSetup.buildDisplay(false);
} else if (s.equals("closealbum")) {
closeAlbumFile();

			} else if (s.equals("managealbums")) {
				new ManageAlbums(imageMain1);
			} else if (s.equals("printalbum")) {
				showPrintAlbum();
			} else if (s.equals("closebuildalbum")) {
				// Besides closing the album, this hides the builder in the main window and clears
				// the toolbar toggle so it matches.
				closeAlbumFile();
				imageMain1.showBuildAlbum(false);
				if (imageMain1.imageMainToolbar1!=null)
				imageMain1.imageMainToolbar1.jtBuildAlbum.setSelected(false);
			} else if (s.equals("albumslideshow")) {
				showSlideShow();
	} else if (s.equals("imagesizecorrelations")) {
new ImageOrderCorrelation(imageMain1, "AlbumMain", buildAlbum1);
	} else if (s.equals("showimageabovealbumpage")) {
			// The preference is saved straight away, and the mat list is rebuilt so open pages
			// reflect the new setting.
			SystemPreferences.setInfoAboveAlbumPages(((JCheckBoxMenuItem) ae
					.getSource()).isSelected());
			SystemPreferences.saveSystemPreferences();
	if (buildAlbum1!=null)
			buildAlbum1.resetMatList();
	} else if (s.equals("setdefaultmats")) {
showSetDefaultMats();
} else if (s.equals("showsummary")) {
	showSummaryPreview();
} else if (s.equals("fullscreendesigner")) {
	// The clicked item is passed on so that it can be disabled while the designer is open.
	launchFullScreenDesigner((JMenuItem)ae.getSource());
} else if (s.equals("savetotextfile")) {
	// On the Mac the summary is always written as plain text. Elsewhere the format question is
	// asked later on the event thread, and only answer 1 selects .doc, so closing that dialog writes
	// text.
	if (SystemPreferences.isMac)
	  writeOutOrderPreview(false);
	else {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String[] options = new String[] { "Save As Text File", "Save As MS Word File" };
				String msg = "<html>Would you like to save the album summary as <p>" +
				"a MS Word Document, or as a standard text file?";
				
				int n = JOptionPane.showOptionDialog(summaryDialog, msg, "Text or MS Word File?", 
												JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
												null, options, options[0]);
				
				AlbumMain.this.writeOutOrderPreview(n == 1);
			}
		});
	}
} else if (s.equals("closesummarydialog")) {
	// Disposes the dialog that was opened most recently.
	closeAlbumSummary();
} else if (s.equals("generatecomposites")) {
showGenerateComposites();
}
}
/**
  		 * Album summary dialog
  		 */
private JEditorPane editor = null;

/**
 * In TableLayout, the .5 entries share the leftover width and FILL gives the text area all
 * remaining height. The title spans columns 1 to 5, the Save button sits in column 2 and the Close
 * button in column 4 of the 28-pixel row.
 */
private JPanel buildSummaryPreview() {
double[][] size = { { 10, .5, 150, 30, 90, .5, 10 },
    { 10, 45, 15, TableLayout.FILL, 15, 28, 10 } };

		JPanel page = new JPanel(new TableLayout(size));
		JLabel jl = new JLabel("<html><font size=5><b>Album Summary");
		page.add(jl, "1,1,5,1");
	
		// Replaced each time the summary is built; it is read-only because it only displays the
		// summary.
		editor = new JEditorPane("text/html", "");
		editor.setEditable(false);

		StringBuffer buff = new StringBuffer("<html><body><a name=\"top\"></a>");

	// The HTML form of the description is used here, with each line followed by a line break.
	Iterator itr = getAlbumDescription(true).iterator();
	while (itr.hasNext())
	buff.append((String) itr.next()).append("<br>");


		buff.append("</body></html>");
		editor.setText(buff.toString());
JScrollPane summaryScroll = new JScrollPane(editor);
page.add(summaryScroll, "1,3,5,3");

JButton jbtn = null;

// The button names send clicks back to actionPerformed, like the menu items.
jbtn = new JButton("Save To File");
jbtn.setName("savetotextfile");
jbtn.addActionListener(this);
page.add(jbtn, "2,5");

jbtn = new JButton("Close");
jbtn.setName("closesummarydialog");
jbtn.addActionListener(this);
page.add(jbtn, "4,5");


		return page;
} // end of build summary page

/**
 * Acts on the latest dialog, which showSummaryPreview must already have created.
 */
private void closeAlbumSummary() {
summaryDialog.dispose();
}

/*
 *
 Returns a list of strings with all the album
 * details.
*/

public ArrayList getAlbumDescription(boolean useHTML) {
	// An album must be open, since buildAlbum1 is used without a check; showSummaryPreview checks
	// this before calling.
	Map map = buildAlbum1.getAlbumPreferencesMap();
AlbumCompany ac = buildAlbum1.getAlbumCompany();

ArrayList list = new ArrayList();
if (useHTML) list.add("<font size=4><b>Album Information</b></font><font size=3>");
else {
	list.add("      Album Information");
list.add("");
}

list.add(new StringBuffer("Album Name : ").append(getVal(map, "AlbumNameID")).toString());
list.add(new StringBuffer("Album Notes : ").append(getVal(map, "AlbumNotesID")).toString());

// Company, design and size names are looked up from the saved IDs, and a null result prints as an
// empty value.
Object val = ac.getCompanyAttribute(getVal(map, "AlbumCompanyID"), "CompanyName");
list.add(new StringBuffer("Album Company : ").append(val==null?"":val).toString());

val = ac.getModelAttribute(getVal(map, "AlbumDesignID"), "AlbumName");
list.add(new StringBuffer("Album Design : ").append(val==null?"":val).toString());

val = ac.getModelSizeDescriptionAttribute(getVal(map, "AlbumSizeID"), "SizeDescription");
list.add(new StringBuffer("Album Size : ").append(val==null?"":val).toString());

// Each cover option is read in three steps: the option map fetched with the saved ID, the entry
// under that same ID, then its display field.
val = ac.getAllModelCoverMaterials(getVal(map, "CoverMaterialID"));
val = val == null ? "" : ((Map) val).get(getVal(map, "CoverMaterialID"));
val = val == null ? "" : ((Map) val).get("Material");
list.add(new StringBuffer("Cover Material : ").append(val==null?"":val).toString());

val = ac.getAllModelCoverColors(getVal(map, "CoverColorID"));
val = val == null ? "" : ((Map) val).get(getVal(map, "CoverColorID"));
val = val == null ? "" : ((Map) val).get("Color");
list.add(new StringBuffer("Cover Color : ").append(val==null?"":val).toString());

val = ac.getAllModelCovers(getVal(map, "CoverBorderID"));
val = val == null ? "" : ((Map) val).get(getVal(map, "CoverBorderID"));
val = val == null ? "" : ((Map) val).get("Name");
list.add(new StringBuffer("Cover Border : ").append(val==null?"":val).toString());

val = ac.getAllModelCoverTextColors(getVal(map, "CoverImprintingColorID"));
val = val == null ? "" : ((Map) val).get(getVal(map, "CoverImprintingColorID"));
val = val == null ? "" : ((Map) val).get("Color");
list.add(new StringBuffer("Imprinting : ").append(val==null?"":val).toString());

// This value is printed later, labelled Frame Color in one company's branch and Insert Color in
// the other.
val = ac.getAllModelInsertColors(getVal(map, "InsertColorID"));
val = val == null ? "" : ((Map) val).get(getVal(map, "InsertColorID"));
val = val == null ? "" : ((Map) val).get("Color");


// One company ID gets liner, imprinting, monogram, slip case and coating lines. Every other
// company gets cover text lines instead, and one further ID also gets imprinting style, imprinting
// color and studio imprint.
String coid = getVal(map, "AlbumCompanyID");
if ("leathercraftsmen".equals(coid)) {

list.add(new StringBuffer("Frame Color : ").append(val==null?"":val).toString());

val = ac.getAllModelLinerColor(getVal(map, "album-liner-color"));
val = val == null ? "" : ((Map) val).get(getVal(map, "album-liner-color"));
val = val == null ? "" : ((Map) val).get("Color");
list.add(new StringBuffer("Liner Color : ").append(val==null?"":val).toString());

list.add(new StringBuffer("Imprinting Style : ").append(getVal(map, "cover-imprinting-type")).toString());
list.add(new StringBuffer("Imprinting Color : ").append(getVal(map, "cover-imprinting-color")).toString());
list.add(new StringBuffer("Studio Imprint : ").append(getVal(map, "studio-logo")).toString());

// Empty imprinting text prints only the label. Otherwise each newline becomes a break plus three
// non-breaking spaces, so "A\nB" shows as two indented lines.
String str = getVal(map, "imprinting-one");
list.add(new StringBuffer("Lower Right Imprinting : ").append((str != null && !"".equals(str)) ? (new StringBuffer("<br>&nbsp;&nbsp;&nbsp;").append(replaceLineBreaks(str)).toString()) : "").toString());

str = getVal(map, "imprinting-two");
list.add(new StringBuffer("Center Imprinting : ").append((str != null && !"".equals(str)) ? (new StringBuffer("<br>&nbsp;&nbsp;&nbsp;").append(replaceLineBreaks(str)).toString()) : "").toString());

list.add(new StringBuffer("Monogram Size : ").append(getVal(map, "monogram-size")).toString());
list.add(new StringBuffer("Monogram : ").append(getVal(map, "monogram")).toString());
list.add(new StringBuffer("Slip Case :").append(getVal(map, "slip-case")).toString());
list.add(new StringBuffer("Coating :").append(getVal(map, "coat")).toString());

} else {

// getVal never returns null, so equals can be called on coid safely here.
if (coid.equals("hhcolorlab")) {
list.add(new StringBuffer("Imprinting Style : ").append(getVal(map, "cover-imprinting-type")).toString());
list.add(new StringBuffer("Imprinting Color : ").append(getVal(map, "cover-imprinting-color")).toString());
list.add(new StringBuffer("Studio Imprint : ").append(getVal(map, "studio-logo")).toString());
}

list.add(new StringBuffer("Insert Color : ").append(val==null?"":val).toString());

list.add(new StringBuffer("Cover Title : ").append(getVal(map, "CoverTitleID")).toString());
list.add(new StringBuffer("Cover Text 1 : ").append(getVal(map, "CoverText1ID")).toString());
list.add(new StringBuffer("Cover Text 2 : ").append(getVal(map, "CoverText2ID")).toString());
list.add(new StringBuffer("Spine Title : ").append(getVal(map, "SpineTitleID")).toString());
list.add(new StringBuffer("Album Volume : ").append(getVal(map, "AlbumVolumeID")).toString());
list.add(new StringBuffer("Studio Imprints : ").append(getVal(map, "StudioImprintsID")).toString());

}

list.add(new StringBuffer("Notes To Album Company : ").append(getVal(map, "NotesToAlbumCompanyID")).toString());
list.add("");
if (useHTML) list.add("<font size=4><b>Mat Useage Totals</b></font><font size=3>");
else {
	list.add("      Mat Useage Totals");
list.add("");
}

// Counts pages by layout label: labels A, B, A give "A Total: 2" and "B Total: 1". Blank labels
// are skipped.
HashMap totals = new HashMap();
Iterator itr = buildAlbum1.getMatList().iterator();
while (itr.hasNext()) {
Object obj = itr.next();
if (obj instanceof AlbumMatPage) {
	String str = ((AlbumMatPage)obj).getLayoutLabel();
if (str!=null && !"".equals(str)) {
// remove returns the earlier count, which put then replaces with that count plus one.
Long t = (Long)totals.remove(str);
if (t==null)
	t=new Long(0);
totals.put(str,
new Long(t.longValue()+1));
}
}
}


// HashMap order is not defined, so the totals may print in any order.
Iterator itr1 = totals.entrySet().iterator();
while (itr1.hasNext()) {
Map.Entry me = (Map.Entry)itr1.next();
list.add(new StringBuffer().append(me.getKey()).append("     Total: ").append(me.getValue()).toString());
}


list.add("");
if (useHTML) list.add("<font size=4><b>Mats Used (in sequence)</b></font><font size=3>");
else {
list.add("      Mats Used (in sequence)");
list.add("");
}

// ct advances for every entry in the mat list, including entries that are not pages. For a list of
// page, other entry, page, the lines are "0) …" and "2) …".
int ct = 0;
Iterator itr2 = buildAlbum1.getMatList().iterator();
while (itr2.hasNext()) {
Object obj = itr2.next();
if (obj instanceof AlbumMatPage) {
	String str = ((AlbumMatPage)obj).getLayoutLabel();
if (str!=null && !"".equals(str)) {
list.add(new StringBuffer(String.valueOf(ct)).append(") ").append(str).toString());
} else
	list.add(new StringBuffer(String.valueOf(ct)).append(") BLANK").toString());
}
ct ++;
}
	
	list.add("");
	if (useHTML) 
		list.add(new StringBuffer("<font size=4><b>Images Used (total: ").append(buildAlbum1.getImageList().size()).append(")</b></font><font size=3>").toString());
else {
		list.add(new StringBuffer("      Images Used (total: ").append(buildAlbum1.getImageList().size()).append(")").toString());
list.add("");
	
	}

	int count = 1;
	Iterator itr3 = buildAlbum1.getImageList().iterator();
	while (itr3.hasNext()) {
		String id = itr3.next().toString();
		// Each image ID is turned into its file name through the project's image data.
		list.add(imageMain1.getProject().getImageData(id).getName());
		count ++;
	}

	
return list;
}

/**
 * A missing key gives an empty string; a value that is not a String would fail the cast.
 */
private String getVal(Map map, String key) {
Object obj = map.get(key);
return obj==null?"":(String)obj;
}

/**
For pretty printing.
*/
private String replaceLineBreaks(String str) {
// Turns stored newlines into indented HTML breaks for the summary view.
return JavaFuncs.replaceAll(str, "\n", "<br>&nbsp;&nbsp;&nbsp;");
}

/**
 * Reverses replaceLineBreaks for the text file: each break plus three spaces becomes a newline and
 * five spaces.
 */
private String replaceWithLineBreaks(String str) {
return JavaFuncs.replaceAll(str, "<br>&nbsp;&nbsp;&nbsp;", "\n     ");
}
 	
/*
 * Shows the album summary preview.
 */
private void showSummaryPreview() {
// Without an open album, getAlbumDescription cannot run, so the user is told to open an album
// instead.
if (buildAlbum1==null) {
if (isInFullScreenAlbumDesigner()) 
SwingUtils.showMessageLater(getFullScreenAlbumDesigner(), "Please open an album first",	"Open album", JOptionPane.INFORMATION_MESSAGE);
else
SwingUtils.showMessageLater(imageMain1, "Please open an album first",	"Open album", JOptionPane.INFORMATION_MESSAGE);
return;
}
boolean modal = !SystemPreferences.isMac;

		if(isInFullScreenAlbumDesigner()) {
		// The dialog is non-modal and owned by whichever window is active, so it stays above that
		// window.
		summaryDialog = new JDialog(getFullScreenAlbumDesigner(), "Album Summary", false);
		} else {
		summaryDialog = new JDialog(imageMain1, "Album Summary", false);
		}
// Closing with the window button disposes the dialog, just as the Close button does.
summaryDialog.addWindowListener(new WindowAdapter() {
public void windowClosing(WindowEvent we) {summaryDialog.dispose();}
});
	summaryDialog.getContentPane().add(buildSummaryPreview());
		summaryDialog.setResizable(false);
		summaryDialog.setSize(400, 410);
		summaryDialog.setLocationRelativeTo(imageMain1);
		summaryDialog.setVisible(true);
		// Repaints the dialog and the main window 100 ms after they are shown; Swing allows
		// repaint to be called from this background thread.
		Thread t = new Thread(new Runnable(){
			public void run() {
				try {Thread.sleep(100);} catch (Exception e) {}
				summaryDialog.repaint();
				imageMain1.repaint();
			}
		});
		t.start();
	
}

/**
 * Used as the parent of the save chooser and of its messages, so a summary dialog must exist
 * before writeOutOrderPreview runs.
 */
JDialog summaryDialog = null;
/**
 * Where the next chooser opens; set when the choice was a folder or a file that already exists.
 */
private File lastFileAccessed = null;
/*
 * Write out - create new file.
 */
private void writeOutOrderPreview(boolean doc) {
// create a file chooser
LPFileChooser chooser = new LPFileChooser(lastFileAccessed);

chooser.setMultiSelectionEnabled(false);
// Only the approve option continues; cancelling does nothing.
int returnVal = chooser.showSaveDialog(summaryDialog);
if (returnVal == JFileChooser.APPROVE_OPTION) {
File file = chooser.getSelectedFile();

// Check settings
if (file == null) {
SwingUtils.showMessageLater(summaryDialog, "Please enter file name", "Please select the folder and enter a file name", JOptionPane.WARNING_MESSAGE);
return;
} 
// A folder is not accepted as a target, but it is remembered so the next chooser opens there.
if (file.isDirectory()) {
String msg = "Please select a folder and enter a file name.";
SwingUtils.showMessageLater(summaryDialog, msg, "File name", JOptionPane.WARNING_MESSAGE);
lastFileAccessed = file;
return;
}

// A name that does not already end in .txt gets .doc or .txt depending on doc, so "summary"
// becomes "summary.doc" when doc is true. The content is the same plain text either way.
if (!file.getAbsolutePath().endsWith(".txt")) {
	file = new File(file.getParentFile(), new StringBuffer(file.getName()).append(doc ? ".doc" : ".txt").toString());
}
	
// Existing files are never overwritten; the user must choose a new name.
if (file.isFile() && file.exists()) {
	SwingUtils.showMessageLater(summaryDialog, "A file with this name already exists. Please enter a different name.", "File exists", 
JOptionPane.WARNING_MESSAGE);
	lastFileAccessed = file;
	return;
}

// Create writer from selected file.
OutputStreamWriter writer=null;
try {
	  // FileWriter writes in the platform's default character encoding.
	  writer = new FileWriter(file);

	  // Write out the order details.
ArrayList list = getAlbumDescription(false);
Iterator itr = list.iterator();
while (itr.hasNext())
writer.write(new StringBuffer(replaceWithLineBreaks((String)itr.next())).append("\n").toString());
// Setting writer to null after closing lets the cleanup below skip a writer that was already
// closed.
writer.close();
writer = null;
					
SwingUtils.showMessageLater(summaryDialog, "Summary saved successfully!", "Success", JOptionPane.INFORMATION_MESSAGE);
	} catch (Exception e) {
// The exception text is added to the message so the user can report the cause.
String msg = new StringBuffer("<html>There was a problem writing out the album " +
	  "<p>summary. Please try again. If this problem persists, " +
	  "<p>please report it to Northwind Imaging Inc.<p><p>").append(e.toString()).toString();
SwingUtils.showMessageLater(summaryDialog, msg, "Error writing file", JOptionPane.ERROR_MESSAGE);
	  }
	  // Runs only when writing failed before the close; it flushes and closes the writer, and any
	  // IOException is ignored.
	  try {
	  if (writer != null) {
	  try {
	  writer.flush();
	  } finally {
	  writer.close();
	  }
	  }
	  } catch (IOException ioe) {}
			}
}

/**
 * The Full Screen Designer item, kept so that it can be re-enabled when the designer closes.
 */
private JMenuItem fullScreenDes = null;

/**
 * Reuses the item from the last menu build, so createMenuBar must already have created it.
 */
public void launchFullScreenDesigner() {
	launchFullScreenDesigner(fullScreenDes);
}
	
/**
 * The item is disabled so a second designer cannot be opened. fsad is created before
 * setInFullScreenAlbumDesigner because that method makes fsad the parent frame.
 */
public void launchFullScreenDesigner(JMenuItem fsd) {
fullScreenDes = fsd;
fullScreenDes.setEnabled(false);
fsad = new FullScreenAlbumDesigner(imageMain1, this);
setInFullScreenAlbumDesigner(true);
setTitle("Album Builder");
if (getBuildAlbum() != null && getBuildAlbum().getAlbumPreferencesMap() != null)
fsad.setTitle(new StringBuffer("Album Designer: ").append(getBuildAlbum().getAlbumPreferencesMap().get("AlbumNameID")).toString());
else
fsad.setTitle("Album Designer");
if (getBuildAlbum() != null) {
	getBuildAlbum().newAlbumFullScreenSetup(true);
	getBuildAlbum().showMatFullScreen((AlbumMatPage)getBuildAlbum().getMatList().get(1), true);
}

}
	
/**
 * Has no effect if the designer was never opened. Clearing the flag restores imageMain1 as parent
 * and rebuilds this frame's menu bar.
 */
public void killFullScreenDesigner() {
if (fsad != null) {
fsad.close();
fsad.dispose();
setInFullScreenAlbumDesigner(false);
}
}

/**
 * Rebuilds the bar, re-enables the designer item and puts the album name back in this frame's
 * title.
 */
public void exitFullScreenDesigner() {
setJMenuBar(createMenuBar());
	if (fullScreenDes != null)
	 fullScreenDes.setEnabled(true);
	 if (getBuildAlbum() !=null && getBuildAlbum().getAlbumPreferencesMap() != null)
	setTitle(new StringBuffer("Album Builder: ").append(getBuildAlbum().getAlbumPreferencesMap().get("AlbumNameID")).toString());
	else
	setTitle("Album Builder");
}


/**
 * Without product registration the demo images are returned. In either case, black and white takes
 * precedence over sepia, and the plain low-res image is the fallback.
 */
public static BufferedImage getLowResImage(ImageData iData, CropSet cSet) {
if (!Registration.isProductRegistered("LP Album Designer")) {
	if (cSet.isBlackAndWhite())
	return iData.getLowResDemoImageBW();
	else if (cSet.isSepia())
	return iData.getLowResDemoImageSepia();
	else
	return iData.getLowResDemoImage();
} else {
	if (cSet.isBlackAndWhite())
	return iData.getLowResImageBW();
else if (cSet.isSepia())
	return iData.getLowResImageSepia();
else
	return iData.getLowResImage();
}
}

	
/**
 * Entering the mode removes this frame's menu bar; leaving it rebuilds the bar, which, with the
 * flag now clear, includes the designer item again.
 */
public void setInFullScreenAlbumDesigner(boolean ifsad) {
inFullScreenAlbumDesigner = ifsad;
	if (ifsad) {
	mParentFrame = fsad;
	setJMenuBar(null);
	} else {
	mParentFrame = imageMain1;
	setJMenuBar(createMenuBar());
	}
}
	
public boolean isInFullScreenAlbumDesigner() {
return inFullScreenAlbumDesigner;
}

/**
 * Null until the designer is first opened.
 */
public FullScreenAlbumDesigner getFullScreenAlbumDesigner() {
return fsad;
}

/**
 * Places the images into the opening with that layout ID on the page the mouse is down on, as a
 * drop of them at the opening's centre does (only the first image is used).
 */
public void updateAlbum(String layoutId, ImageData[] images) {
	// Needs an open album; layoutId must be a key in that page's layout map.
	Iterator itr = buildAlbum1.getMatList().iterator();
	while (itr.hasNext()) {
		Object mat = itr.next();
		// Only the first page with the mouse pressed is updated, and the method then returns.
		if (mat instanceof AlbumMatPage && ((AlbumMatPage)mat).bMouseIsDown) {
			// The drop point is the centre of the opening's bounds; bounds at (100, 50) sized 200
			// by 100 give the point (200, 100).
			Rectangle r = ((Shape)((AlbumMatPage)mat).getMapLayout().get(layoutId)).getBounds();
			((AlbumMatPage)mat).setImageList(new ArrayList(Arrays.asList(images)), new Point((int)r.getCenterX(), (int)r.getCenterY()));
			return;
		}
	}
}

	}
