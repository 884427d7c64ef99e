/*
 * Shows a modal dialog that adds either a folder of images (with subfolders if the box is ticked)
 * or one or more picked image files to the current project. Button clicks are routed by component
 * name to addFolder, addImage or close. Each picker records a starting folder for the next picker,
 * asks for confirmation when the project host is remote and the path is not a network path, then
 * hands the selection to an Importer, which builds an ImportDirectory into the shared iDir field.
 * The Escape key, the Close button and the window's close box all end in close, which stops and
 * joins the running import before disposing the dialog and signalling the CloseSynchronizer.
 */
package com.torberel.client;

import com.torberel.ui.LPFileChooser;
import com.torberel.utils.GlobalHotkeyManager;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import layout.TableLayout;

public class ImageProjectImport implements ActionListener, WindowListener {

	/**
	 * Stays null when the constructor gets no project, because it returns before building the
	 * dialog.
	 */
	public  JDialog			jDialog			= null;
	public  JDialog			jProgDialog 	= null;
	private ImageMain		imageMain1		= null;
	private ImageProject	iProj			= null;
	private JCheckBox		jcSubFolders	= null;
	/**
	 * Holds the most recently started import. Each Importer.start replaces it, so close stops and
	 * joins only the latest one.
	 */
	private ImportDirectory	iDir			= null;
	/**
	 * Signalled by close only after the dialog has been disposed. Other code reaches it through
	 * getCloseSynchronizer.
	 */
	private CloseSynchronizer closeSync 	= new CloseSynchronizer();

	/* -------------------------------------------------------------------- */

	public ImageProjectImport(ImageMain imageMain, ImageProject p) {
		imageMain1 	= imageMain;
		iProj		= p;
		// Without a project only the warning is shown. No dialog is built, so the warning gets a
		// null parent and jDialog stays null.
		if (iProj == null) {
			showOpenProjectError();
			return;
		}

		jDialog = new JDialog(imageMain1, "Add Images", true);
		jDialog.addWindowListener(this);
		jDialog.setResizable(false);
		jDialog.getContentPane().setLayout(new GridLayout(1, 1, 0, 0));
		jDialog.setSize(new Dimension(360, 268));
		jDialog.getContentPane().add(buildImport());
		// The close box does nothing by itself, so it reaches close only through windowClosing,
		// which stops the import before the dialog is disposed.
		jDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog, imageMain1));
		// This runs after jDialog is built but before it is shown, so anything the project calls
		// back on this object already has a dialog to work with.
		iProj.attemptResumeImport(this);
		
		// make the ESCAPE key close the dialog
		AbstractAction escape = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		};
		InputMap iMap = GlobalHotkeyManager.getInstance().getInputMap(jDialog);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CLOSE_WINDOW");
		ActionMap aMap = GlobalHotkeyManager.getInstance().getActionMap(jDialog);
		aMap.put("CLOSE_WINDOW",escape);
		// The dialog is modal, so this call does not return until the dialog is hidden or
		// disposed.
		jDialog.setVisible(true);
	}

	/* -------------------------------------------------------------------- */

	public void setVisible(boolean v) {
		jDialog.setVisible(v);
	}

	/* -------------------------------------------------------------------- */

	public JPanel buildImport() {
		// TableLayout constraints are "column,row" or "col1,row1,col2,row2" indexes into these
		// size arrays. For example, the checkbox at "3,6,4,6" spans columns 3 and 4 (65 + 85 = 150
		// px) in row 6, which is 20 px high. Row 3 has zero height, so it takes no space.
		JPanel mainPane = new JPanel();
		double b = 15;
		double[][] size = {
				{  b, 165, b, 65, 85, b			},
				{  b, 25, 10, 0, 10, 35, 20, 25, 35, 30, 28, b	 }
		};
		mainPane.setLayout(new TableLayout(size));
		mainPane.add(new JLabel("<html><font size=+1><b>Add images to the current project</b></font></html>"),"1,1,4,1");
		mainPane.add(new JLabel("Add a folder of images :"), "1,5");
		jcSubFolders = new JCheckBox("Include sub folders");
		mainPane.add(jcSubFolders, "3,6,4,6");
		JButton jbLocate = new JButton("Locate Folder...");
		jbLocate.setToolTipText("Locate the folder of images you wish to add to this project");
		// actionPerformed dispatches on this name, so it must match the string checked there.
		jbLocate.setName("addfolder");
		jbLocate.addActionListener(this);
		mainPane.add(jbLocate, "3,5,4,5");
		mainPane.add(new JLabel("Add an individual image :"), "1,8");
		jbLocate = new JButton("Locate Image...");
		jbLocate.setToolTipText("Locate the image you wish to add to this project");
		jbLocate.setName("addimage");
		jbLocate.addActionListener(this);
		mainPane.add(jbLocate, "3,8,4,8");
		JButton jbClose = new JButton("Close");
		jbClose.setName("close");
		jbClose.addActionListener(this);
		mainPane.add(jbClose, "4,10");

		return mainPane;
	}

	/* -------------------------------------------------------------------- */

	private void addFolder() {
		LPFileChooser fileDialog = new LPFileChooser(imageMain1.getFileLastAccessed());
		if (!SystemPreferences.isMac)
			fileDialog.showImagePreview(true);
		fileDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		int showDialog = fileDialog.showOpenDialog(jDialog);
		if (showDialog != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File fileSelected = fileDialog.getSelectedFile();
		// A file or a path that does not exist is replaced by its parent, so the import always
		// starts from a folder path.
		if (fileSelected.isFile() || !fileSelected.exists())
			fileSelected = fileSelected.getParentFile();

		// The folder stored for the next picker is one level above the chosen folder. For example,
		// choosing /photos/trip stores /photos.
		File savedFile = fileSelected.isDirectory() ? fileSelected : fileSelected.getParentFile();
		savedFile = savedFile.getParentFile();

		imageMain1.setFileLastAccessed(savedFile);

		// if this project is on a server check to see if the files selected are local. If they aren't
		// then ask the user to move them local first.
		if (SystemPreferences.isCurrentHostRemote()) {
			// On Windows a network path starts with two backslashes, and on Mac with "//". The
			// warning appears only for other paths. Only an explicit No cancels; closing the
			// warning lets the import go ahead.
			if ((!fileSelected.getPath().startsWith("\\\\") && !SystemPreferences.isMac)
					|| (!fileSelected.getPath().startsWith("//") && SystemPreferences.isMac)) {
				String msg = "<html>The project to which you are attempting to add images is a remote "
						   + "<p>project. In order for these images to be correctly referenced from "
						   + "<p>within the project, they will need to be copied over to the machine "
						   + "<p>storing the project and located when the program asks for it. If this "
						   + "<p>is not done, you may encounter problems uploading orders or opening "
						   + "<p>images in an external editor. In order to avoid these complications, "
						   + "<p>it is recommended that you only add images to a project while using "
						   + "<p>the machine on which the project is located. <p><p>Do you wish to add these images anyways?";
				int result = JOptionPane.showOptionDialog(jDialog, msg, "Adding Images to Remote Project",
	                    JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE, null,null,null);
				if (result == JOptionPane.NO_OPTION)
					return;
			}
		}
		
		// The checkbox is read at this point, so ticking it after the folder is picked has no
		// effect on this import.
		Importer imp = new Importer(fileSelected, jcSubFolders.isSelected());
		jDialog.repaint();
		imp.start();
	}

	/* -------------------------------------------------------------------- */

	private void addImage() {
		// Multiple selection is allowed, and the filter passes each file to ImportDirectory's own
		// filter so only image files are listed.
		LPFileChooser chooser = new LPFileChooser(imageMain1.getFileLastAccessed());
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
			ImportDirectory.MyFileFilter ff = new ImportDirectory.MyFileFilter();
			public boolean accept(File f) {
				return ff.accept(f);
			}
			public String getDescription() {
				return "Image Files";
			}
		});
		if (!SystemPreferences.isMac)
			chooser.showImagePreview(true);

		int showDialog = chooser.showOpenDialog(jDialog);
		if (showDialog != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File[] files = chooser.getSelectedFiles();
		// A null array and an empty selection both end with the same message and add nothing.
		if (files == null) {
		    SwingUtils.showMessageLater(jDialog, "No images added.", "No images added.", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (files.length == 0) {
		    SwingUtils.showMessageLater(jDialog, "No images added.", "No images added.", JOptionPane.INFORMATION_MESSAGE);
		    return;
		}
		
		// For a file, the folder two levels up is stored and also saved to the preferences as the
		// add-images folder. For example, /photos/trip/a.jpg stores /photos. Otherwise only the
		// parent is stored, and the preferences are left unsaved.
		if (files[0].isFile()) {
			imageMain1.setFileLastAccessed(files[0].getParentFile().getParentFile());
			SystemPreferences.setAddImagesDirectory(imageMain1.getFileLastAccessed());
			SystemPreferences.saveSystemPreferences();
		} else {
			imageMain1.setFileLastAccessed(files[0].getParentFile());
		}

		// if this project is on a server check to see if the files selected are local. If they aren't
		// then ask the user to move them local first.
		if (SystemPreferences.isCurrentHostRemote()) {
			// Only the first selected file's path decides whether the remote-project warning is
			// shown.
			if ((!files[0].getPath().startsWith("\\\\") && !SystemPreferences.isMac)
					|| (!files[0].getPath().startsWith("//") && SystemPreferences.isMac)) {
				String msg = "<html>The project to which you are attempting to add images is a remote "
						   + "<p>project. In order for these images to be correctly referenced from "
						   + "<p>within the project, they will need to be copied over to the machine "
						   + "<p>storing the project and located when the program asks for it. If this "
						   + "<p>is not done, you may encounter problems uploading orders or opening "
						   + "<p>images in an external editor. <p>In order to avoid these complications, it is recommended that you only "
						   + "<p>add images to a project while using the machine on which the project "
						   + "<p>is located. <p><p>Do you wish to add these images anyways?";
				int result = JOptionPane.showOptionDialog(jDialog, msg, "Adding Images to Remote Project",
	                    JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE, null,null,null);
				if (result == JOptionPane.NO_OPTION)
					return;
			}
		}
		
		Importer imp = new Importer(files);
		jDialog.repaint();
		imp.start();
	}

	/* -------------------------------------------------------------------- */

	public void addImageBackground(File f) {
		// Imports one file directly, with no picker and no remote-path check. It relies on jDialog
		// already existing.
		Importer imp = new Importer(new File[]{f});
		jDialog.repaint();
		imp.start();
	}

	/* -------------------------------------------------------------------- */

	public class Importer {
		private File[] files = null;
		private File folder = null;
		private boolean importFolder = true;
		private boolean bLookInSubfolders = false;
		
		public Importer(File[] files) {
			this.files = files;
			importFolder = false;
		}

		public Importer(File folder, boolean subFolders) {
			this.folder = folder;
			importFolder = true;
			bLookInSubfolders = subFolders;
		}

		public void start() {
			// The wait cursor covers only the construction of ImportDirectory. It is reset as soon
			// as the constructor returns.
			imageMain1.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			if (importFolder) {
				iDir = new ImportDirectory(
								folder, 
								iProj, 
								imageMain1, 
								bLookInSubfolders,
								jDialog);
			} else {
				iDir = new ImportDirectory(
					files, 
					iProj, 
					imageMain1,
					jDialog);
			}

			imageMain1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/* -------------------------------------------------------------------- */

	public void close() {
		// stopImport asks the import to end, and join waits for it before the dialog is disposed.
		// An interrupt is ignored, so disposal and the signal still happen.
		if (iDir != null) {
			iDir.stopImport();
			try { iDir.join(); }
			catch (InterruptedException e) {}
		}
		jDialog.dispose();
		closeSync.close();
	}


	/* -------------------------------------------------------------------- */

	private void showOpenProjectError() {
		String strMessage = "Please open a project first.";
	    SwingUtils.showMessageLater(jDialog, strMessage, "Open Project First", JOptionPane.WARNING_MESSAGE);
	}
	
	/* -------------------------------------------------------------------- */
	
	public CloseSynchronizer getCloseSynchronizer() {
		return closeSync;
	}
	
	/* -------------------------------------------------------------------- */
	
	public void actionPerformed(ActionEvent ae) {
		// Unnamed sources are ignored. Every button built in buildImport has a name matching one
		// of the branches below.
		String s = ((Component)ae.getSource()).getName();
		if (s == null) return;
		if (s.equals("addfolder")) {
			addFolder();
		} else if (s.equals("addimage")) {
			addImage();
		} else if (s.equals("close")) {
			close();
		}
	}

	/* -------------------------------------------------------------------- */

	public void windowClosing(WindowEvent e) {
		// This is the only path from the window's close box, since the default close operation
		// does nothing.
		close();
	}

	/* -------------------------------------------------------------------- */

	public void windowIconified(WindowEvent we) {}
	public void windowDeiconified(WindowEvent we) {}
	public void windowOpened(WindowEvent we) {}
	public void windowDeactivated(WindowEvent we) {}
	public void windowActivated(WindowEvent we) {}
	public void windowClosed(WindowEvent we) {}

	/* -------------------------------------------------------------------- */
}
