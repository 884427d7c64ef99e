/*
 * Opens an image's high-resolution file in a program the user chooses, and once the user confirms
 * the edit was saved, reloads the file and regenerates the program's lower-resolution copies.
 * Construction either launches the edit right away or, when no program path is stored, first shows
 * a modal setup panel; closing that panel starts the edit. The launch and its follow-up prompts
 * run on a worker thread in this order: imageExists and imageIsWriteable prepare the file, the
 * process starts, and an OK answer leads to updateImage. updateImage checks the image's
 * dimensions, which may rebuild its crop sets, and then refreshes the editor. For a remote host
 * the file is first fetched to a local copy, with orgImageFile holding the remote location until
 * the copy is written back or the reference is restored.
 */
package com.torberel.client;

import com.torberel.client.album.flush.FullScreenDesigner;
import com.torberel.client.network.FileDispatcher;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import layout.TableLayout;
import layout.TableLayoutConstants;

/**
 * The panel is the setup dialog's content, and its buttons reach actionPerformed, which tells them
 * apart by component name.
 */
public class OpenImageInEditor extends JPanel implements ActionListener {
	
	private ImageMain imageMainWindow = null;
	private ImageData iData = null;
	/**
	 * Modal setup dialog, non-null only while it is open; the launch-failure path checks this
	 * before opening setup again.
	 */
	private JDialog dialog = null;
	private JLabel programLabel = new JLabel();
	/**
	 * Parent for every dialog and chooser; buildDisplay switches it to the setup dialog and close
	 * switches it back to the owning window.
	 */
	private Component comp = null;
	/**
	 * Set when construction found no editor path, so that closing setup goes on to launch the
	 * edit.
	 */
	private boolean bShowEditImage = false;
	private FullScreenDesigner designerWindow = null;
	/**
	 * Once setup has been shown, a failed launch only reports the error instead of opening setup
	 * again.
	 */
	private boolean bEditImageSetupShown = false;
	/**
	 * Remote location of the image while iData points at a local copy; null when no remote fetch
	 * is pending.
	 */
	private File orgImageFile = null;
	
	/**
	 * Main-window variant, where dialogs are parented to the main window. With an empty stored
	 * path this returns only after setup closes, because the dialog is modal.
	 */
	public OpenImageInEditor(ImageMain imageMainWindow, ImageData iData) {
		this.imageMainWindow = imageMainWindow;
		this.iData = iData;
		comp = imageMainWindow;
		if ("".equals(SystemPreferences.getExternalEditorPath())) {
			bShowEditImage = true;
			buildDisplay();
		} else {
			editImage(false);
		}
	}
	
	/**
	 * Designer variant, where dialogs are parented to the designer's frame and a successful update
	 * also refreshes the designer.
	 */
	public OpenImageInEditor(ImageMain imageMainWindow, ImageData iData, FullScreenDesigner designerWindow) {
		this.designerWindow = designerWindow;
		this.imageMainWindow = imageMainWindow;
		this.iData = iData;
		comp = designerWindow.getFrame();
		if ("".equals(SystemPreferences.getExternalEditorPath())) {
			bShowEditImage = true;
			buildDisplay();
		} else {
			editImage(false);
		}
	}

	private void buildDisplay() {
		bEditImageSetupShown = true;
		if (comp instanceof Frame)
			dialog = new JDialog((Frame) comp, "External Editor Setup", true);
		else
			dialog = new JDialog((Dialog) comp, "External Editor Setup", true);
		comp = dialog;
		int width = 450;
		if (SystemPreferences.isMac)
			width = 480;
		dialog.setSize(width, 200);
		dialog.setResizable(false);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				close();
			}
		});
		// Columns are 10-pixel margins, two fractional columns taking 45% and 55% of the width
		// left after the fixed ones, 5-pixel gaps and a 110-pixel column for Close. Rows give 80
		// pixels to the instructions, 28 to the program line and 30 to the buttons.
		double[][] size = new double[][] {
				// Columns
				{ 
					10,
					0.45,
					5, // Gap
					0.55,
					5, // Gap
					110,
					10,
				},
				// Rows
				{
					10,
					80,
					28,
					10,
					30,
					1,
					30,
					10,
				},
			};
		setLayout(new TableLayout(size));
		
		String inst = "<html><font size=4><b>External Image Editor Setup</font></b><p><p><font size=3>" +
			"Press the Locate button below and select the program you would like to edit images in. " +
			"NOTE: You must select the program itself and NOT a shortcut or alias.";
		
		// Constraint 1,1,5,1 spans the instructions across columns 1 to 5 of row 1.
		add(new JLabel(inst), "1,1,5,1");
		double[][] size2 = new double[][] {
			// Columns
			{ 
				65,
				3,
				TableLayoutConstants.FILL,
			},
			// Rows
			{
				TableLayoutConstants.FILL,
			},
		};
		JPanel pnl = new JPanel(new TableLayout(size2));
		pnl.add(new JLabel("<html><b>Program :"), "0,0");
		String app = com.torberel.utils.SystemPreferences.getExternalEditorPath();
		// Only the file name is shown, so a stored path /opt/tools/paint displays paint.
		if ("".equals(app) || app == null)
			app = "Press the Locate Program button";
		else
			app = new File(app).getName();
		programLabel.setText(app);
		pnl.add(programLabel, "2,0");
		add(pnl, "1,2,5,2");
		
		JButton jbtn = new JButton("Locate Program...");
		// actionPerformed identifies buttons by these names, not by their labels, so renaming one
		// means changing the matching string there too.
		jbtn.setName("locateprogram");
		jbtn.addActionListener(this);
		add(jbtn, "1,4");
		jbtn = new JButton("Test Opening Images");
		jbtn.setName("testopeningimages");
		jbtn.addActionListener(this);
		add(jbtn, "3,4");
		jbtn = new JButton("Close");
		jbtn.setName("close");
		jbtn.addActionListener(this);
		add(jbtn, "5,4");
		
		
		dialog.getContentPane().add(this);
		dialog.setLocationRelativeTo(comp);
		dialog.validate();
		// Execution blocks here until close disposes the dialog, because the dialog is modal.
		dialog.setVisible(true);
	}
	
	/**
	 * Shared by the Close button and the window's close box. After disposal it restores the
	 * parent, and it launches the edit only when setup was opened for lack of a path and a path
	 * has since been stored.
	 */
	final void close() {
		dialog.dispose();
		dialog = null;
		comp = designerWindow == null ? (Component) imageMainWindow : (Component) designerWindow;
		if (bShowEditImage && !"".equals(SystemPreferences.getExternalEditorPath()))
			editImage(false);
	}
	
	/**
	 * The chooser starts in the program-files folder when no path is stored, otherwise at the
	 * stored path. The chosen path is saved and persisted at once, before any test.
	 */
	private void locateProgram() {
		File file = null;
		String path = com.torberel.utils.SystemPreferences.getExternalEditorPath();
		if (path == null || "".equals(path))
			file = FileUtils.getProgramFilesDir();
		else
			file = new File(path);
		JFileChooser chooser = new JFileChooser(file);
		chooser.setMultiSelectionEnabled(false);
		// On macOS applications are bundles, which are directories, so directories must be
		// selectable.
		if (SystemPreferences.isMac)
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setDialogTitle("Locate Program");
		int choice = chooser.showDialog(comp, "Select");
		if (choice == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			programLabel.setText(f.getName());
			com.torberel.utils.SystemPreferences.setExternalEditorPath(f.getAbsolutePath());
			com.torberel.utils.SystemPreferences.saveSystemPreferences();
		}
	}
	
	/**
	 * With bTest true only the program is started, for the Test button; with false the method also
	 * waits for the user's OK, Cancel or Setup answer. The work runs on a new thread so that
	 * starting the process and showing modal prompts do not block the caller.
	 */
	private void editImage(final boolean bTest) {
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				// imageExists may fetch a remote copy or ask the user to locate the file, and
				// imageIsWriteable may copy it to a writable folder; either one returning false
				// ends the edit.
				if (!imageExists())
					return;
				if (!imageIsWriteable())
					return;
				// The editor path and the image path are passed as separate arguments, so spaces
				// in either need no quoting.
				String[] cmds = { com.torberel.utils.SystemPreferences.getExternalEditorPath(),
						iData.getOriginalFile().getAbsolutePath() };
				// On macOS the launch is open -a app file. If the stored path does not exist, .app
				// is appended, so /Applications/Paint becomes /Applications/Paint.app.
				if (SystemPreferences.isMac) {
					cmds = new String[4];
					cmds[0] = "open";
					cmds[1] = "-a";
					cmds[2] = com.torberel.utils.SystemPreferences.getExternalEditorPath();
					cmds[3] = iData.getOriginalFile().getAbsolutePath();
					if (!new File(cmds[2]).exists())
						cmds[2] += ".app";
				} 
				try { 
					// exec only reports a failure to start the process; errors inside the editor
					// itself are not seen here.
					Runtime.getRuntime().exec(cmds);
				} catch (IOException ioe) { 
					System.out.println("THERE WAS AN ERROR TRYING TO OPEN THE IMAGE IN AN EXTERNAL EDITOR "+ioe);
					String msg = "<html>" +
					"There was a problem opening the image in the <p>" +
					"Editor. Please make sure you have specified the correct <p>"+
					"path to the Editor in the setup. Use the Test Open Image <p>"+
					"to test opening images in the editor you select.";
					if (bTest) {
						msg = "<html>" +
						"The Editor is not setup correctly. Please check to make <p>"+
						"sure you selected the correct program file and try <p>"+
						"again.";
					}
			         JOptionPane.showMessageDialog(comp,
					     			msg, 
					     			"Error Opening Image", 
					     			JOptionPane.ERROR_MESSAGE);
					 // Setup opens here only if it is not already open and has not been shown by
					 // this instance.
					 if (dialog == null && !bEditImageSetupShown) {
						 buildDisplay();
					 }
					 return;
				 }
				
				// A test shows a waiting note and ends without the OK/Cancel prompt or any update.
				if (bTest) {
					String msg = "<html>" +
					"Please wait a couple of seconds. If your image <p>" +
					"does not open in the program you selected, please <p>"+
					"go back and try to reselect the program.";
					SwingUtils.showMessageLater(comp, msg, "Testing...", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				
				String msg = "<html>" +
					"After you edit the image, save the changes to <p>" +
					"the same image file. Once saved, please press <p>"+
					"the OK button. <p><p>"+
					"WARNING: Do not rotate or crop the image <p>"+
					"outside "+ImageMain.PROGRAM_NAME+". <p><p>"+
					"Push Cancel to stop without updating the image.";
				String[] choices = { "Cancel", "OK", "Setup" };
				int n = JOptionPane.showOptionDialog(comp, 
				        msg, 
				        "Please Wait. Opening Image...", 
				        JOptionPane.OK_CANCEL_OPTION,
				        JOptionPane.INFORMATION_MESSAGE,
				        null,     //do not use a custom Icon
				        choices,  //the titles of buttons
				        choices[1]); //default button title
				// The index is the position in choices: 1 is OK, 2 is Setup; Cancel (0) and
				// closing the box (-1) only point iData back at a remote original.
				if (n == 1)
					updateImage();
				else if (n == 2)
					buildDisplay();
				else
					restoreRemoteImage();
			}
		});
		t.start();
	}
	
	/**
	 * Runs after the user says the edit was saved: confirms the file is there, reads it, checks
	 * its size against the stored size, regenerates the low-resolution images and, for a remote
	 * image, writes it back. Each failure path restores the remote reference, and those after the
	 * wait dialog appears also dispose it and reset the cursor.
	 */
	private void updateImage() {
		if (!highResExists()) {
			restoreRemoteImage();
			return;
		}
		BufferedImage bi = null;
		comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// The wait dialog is non-modal, so setVisible returns and the read continues while the
		// dialog shows.
		JDialog wait = buildPleaseWaitDialog();
		wait.setLocationRelativeTo(comp);
		wait.setVisible(true);
		try {
			bi = ImageUtils.getImage(iData.getOriginalFile());
		} catch (OutOfMemoryError ome) {
			System.err.println(" out of memory after updaing image in external editor "+ome);
			comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			wait.dispose();
			flushImage(bi);
			System.gc(); System.gc();
			showOutOfMemoryError();
			restoreRemoteImage();
			return;
		} catch (Exception e) {
			wait.dispose();
			comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			showBadImageMessage();
			restoreRemoteImage();
			return;
		}
		// A false result means the user cancelled, or the image could not be read again.
		if (!checkImageDimensions(bi.getWidth(), bi.getHeight())) {
			flushImage(bi);
			wait.dispose();
			comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			restoreRemoteImage();
			return;
		}
		try {
			iData.updateLowResImages(bi);
		} catch (IOException ioe) {
			flushImage(bi);
			wait.dispose();
			comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			System.err.println("Could not read file"+ioe);
			String msg = "<html>"+
				"There was a problem updating the low resolution images <p>"+
				ImageMain.PROGRAM_NAME+". Please press the Edit Image button <p>"+
				"again, and then the OK button, to attempt to update this <p>"+
				"image again. If all else fails, add this image to the <p>"+
				"project again, and replace any orders for the old image <p>"+
				"with the new image. Also refer to the following error <p><p>"+
				ioe;
			SwingUtils.showMessageLater(comp, msg, "Error Updating Images", JOptionPane.ERROR_MESSAGE);
			restoreRemoteImage();
			return;
		}
		flushImage(bi);
		wait.dispose();
		boolean writeSuccess = true;
		// Remote operations: write the edited image back to the remote host
		if (orgImageFile != null) {
			writeSuccess = copyBackLocalImage();
		}
		comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// When the write-back fails, no refresh or success note is shown, and iData keeps pointing
		// at the local copy named in the error.
		if (writeSuccess) {
			ImageData cur = imageMainWindow.getImageEditor().getImageData();
			// The editor is reloaded only if it still shows this image, since another image may
			// have been opened in the meantime.
			if (cur == iData)
				imageMainWindow.getImageEditor().setImageData(iData);
			if (designerWindow != null)
				designerWindow.updateEditImage();
			SwingUtils.showMessageLater(comp, "Update Success!", "Success", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Frees the image's resources, then runs finalization and two collections five times, ten
	 * collections in all, so memory is reclaimed before the next large image is read.
	 */
	private void flushImage(BufferedImage bi) {
		if (bi != null) {
			bi.flush();
			bi = null;
		}
		for (int ct = 0; ct < 5; ct++) {
			System.runFinalization();
			System.gc(); System.gc();
		}
	}
	
	/**
	 * Returns true as soon as the file exists. Otherwise it prompts until the file appears (OK
	 * rechecks) or Cancel, index 1, is pressed; closing the prompt gives -1, which repeats it.
	 */
	private boolean highResExists() {
		int n = 0; 
		if (iData.getOriginalFile().exists())
			return true;
		do {
			if (iData.getOriginalFile().exists()) {
				return true;
			}
			String msg = "<html>"+
				"The image file is no longer where it was originally located at: <p><p>"+
				iData.getOriginalFile().getAbsolutePath()+"<p><p>"+
				"The image must be in this location if we are going to update <p>"+
				"it in "+ImageMain.PROGRAM_NAME+". Please make sure the image name and <p>"+
				"extension (e.g. .tif or .jpg) are as they are stated above <p>"+
				"and press the OK button. Press the Cancel button to stop the <p>"+
				"updating of this image.";
			String[] choices = { 
					"OK", 
					"Cancel", 
					};
			n = JOptionPane.showOptionDialog(comp, 
					msg, 
			        "Could Not Locate Image", 
			        JOptionPane.OK_CANCEL_OPTION, 
			        JOptionPane.WARNING_MESSAGE,
			        null,     //do not use a custom Icon
			        choices,  //the titles of buttons
			        choices[0]); //default button title	
		} while (n != 1);
		return false;
		
	}
	
	private JDialog buildPleaseWaitDialog() {
		// Builds an ownerless, non-modal box 175 by 50 pixels (250 wide on macOS). This local
		// dialog is separate from the setup dialog field, and the caller both shows and disposes
		// it.
		JDialog dialog = new JDialog();
		dialog.setTitle("Updating");
		double[][] size = new double[][] {
				// Columns
				{ 
					TableLayoutConstants.FILL,
				},
				// Rows
				{
					TableLayoutConstants.FILL,
				},
			};
		dialog.getContentPane().setLayout(new TableLayout(size));
		// Constraint 0,0,c,c centres the label in the single cell.
		dialog.getContentPane().add(
				new JLabel("<html><font size=4><b><align=center>Please Wait..."), 
				"0,0,c,c");
		int width = 175;
		if (SystemPreferences.isMac)
			width = 250;
		dialog.setResizable(false);
		dialog.setSize(width, 50);
		return dialog;
	}
	
	
	/**
	 * Message for an image too large to decode, raised by both places that read the edited file.
	 */
	private void showOutOfMemoryError() {
		String strTmpMessage = "<html>"+
				"WARNING: We were not able to update the image in "+ImageMain.PROGRAM_NAME+"! <p>"+
				"The image file was bigger than was possible to hold in memory for <p>"+
				"updating the low resolution images in "+ImageMain.PROGRAM_NAME+"."+
				"To better understand how to avoid this issue, go to our <p>"+
				"knowledgebase website at http://www.acme-imaging.example/website/support/esupport/index.php<p>"+
				"look for Outof Memory error<p>";
		SwingUtils.showMessageLater(comp, strTmpMessage, "Image Too Big", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Shown when reading the edited file throws anything other than running out of memory.
	 */
	private void showBadImageMessage() {
		String msg = "<html>"+
		"WARNING: There was an error updating the image in "+ImageMain.PROGRAM_NAME+"! <p>"+
		"Either the image data is corrupt or the file is not actually <p>"+
		"a valid image file. Please use JPEG, JPEG, TIF, TIFF, image <p>"+
		"files only.";
		SwingUtils.showMessageLater(comp, msg, "Bad Image File", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Compares the new pixel size with the stored high-resolution original size, and a match
	 * returns true. Swapped sides, as when 3000 by 2000 is stored and 2000 by 3000 is read, mean a
	 * rotation, and RotateMismatchPanel decides through its ok field. Any other size asks whether
	 * to continue and rebuild the crops.
	 */
	private boolean checkImageDimensions(double dbW, double dbH) {
		Dimension dim = iData.getHighResOriginalSize();
		if (dim.getWidth() == dbW && dim.getHeight() == dbH)
			return true;
		else if (dim.getWidth() == dbH && dim.getHeight() == dbW) {
			RotateMismatchPanel rmp = new RotateMismatchPanel(imageMainWindow, 
					iData, 0);
			return rmp.ok;
		}
		String msg = "<html>"+
			"WARNING: We have detected that the image dimensions have been modified <p>"+
			"outside "+ImageMain.PROGRAM_NAME+". If you continue, the crops for this image <p>"+
			"will be changed. As a result, you will need to review all of your crops <p>"+
			"for this image.";
		String[] options = { 
				"Cancel", 
				"Continue", 
				};
		int n = JOptionPane.showOptionDialog(comp, msg, 
		        "Image Size Changed", 
		        JOptionPane.YES_NO_OPTION,
		        JOptionPane.ERROR_MESSAGE,
		        null,     //do not use a custom Icon
		        options,  //the titles of buttons
		        options[1]); //default button title	
		// Continue is index 1; Cancel (0) or closing the box (-1) returns false without changes.
		if (n == 1) {
			imageMainWindow.setCursor(Cursor.WAIT_CURSOR);
			BufferedImage bi = null;
			try {
				bi = ImageUtils.getImage(iData.getOriginalFile());
			} catch (OutOfMemoryError ome) {
				System.err.println(" out of memory after updaing image in external editor "+ome);
				comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				flushImage(bi);
				System.gc(); System.gc();
				showOutOfMemoryError();
				imageMainWindow.setCursor(Cursor.DEFAULT_CURSOR);
				return false;
			} catch (Exception e) {
				imageMainWindow.setCursor(Cursor.DEFAULT_CURSOR);
				showBadImageMessage();
				return false;
			}
			try {
				// The original size is read from the file. The working size swaps its sides when
				// the rotation is an odd multiple of 90 (90/90=1 or 270/90=3) but not for 180
				// (180/90=2).
				iData.setHighResOriginalSize(JavaFuncs.getImageDimensions(iData.getOriginalFile()));
				if (((iData.getImageRotation() / 90) % 2) != 0)
					iData.setHighResSize(new Dimension(iData.getHighResOriginalSize().height,iData.getHighResOriginalSize().width));
				else
					iData.setHighResSize(iData.getHighResOriginalSize());
				// Low-resolution images are rebuilt from the image read above before the crops are
				// resized against the new size.
				iData.updateLowResImages(bi);
				//Resize the cropsets
				CropSet cSet = null;
				ArrayList cSets = iData.getCropSets();
				for(int x =0 ;x < cSets.size(); x++) {
					cSet = (CropSet) cSets.get(x);
					// Reset to HORIZONTAL for each crop set, so a square crop used for a
					// non-square size becomes a horizontal crop below.
					int intOriginalCropType = CropSet.HORIZONTAL;//Default: Width (Landscape)
					ArrayList al = imageMainWindow.getProject().getOrder().getCropsOrders(iData, cSet);
					if (al.size() > 0) {
						//We will use the first Size that we find in the list
						ImageSize mySize = ((ImageOrder.Qty)al.get(0)).iSize;
						double dbCurrentPerctSize = imageMainWindow.getImageEditor().getCropSetCurrentPercentageSize();
						Rectangle2D rectCropSet = cSet.getCropSetLocation();
						if (cSet.getCropType() == CropSet.HORIZONTAL) {
							cSet.setCropSetLocation(CropSet.getWidthRect(rectCropSet, mySize.getAspectRatio(), iData.getHighResSize()));
							intOriginalCropType = cSet.getCropType();//Landscape
						} else if (cSet.getCropType() == CropSet.VERTICAL) {
							cSet.setCropSetLocation(CropSet.getHeightRect(
									rectCropSet, mySize.getAspectRatio(), iData.getHighResSize()));
							intOriginalCropType = cSet.getCropType();//Portrait
						} else if (cSet.getCropType() == CropSet.SQUARE 
								&& mySize.getAspectRatio() != 1 && intOriginalCropType != CropSet.SQUARE) {
							if (intOriginalCropType == CropSet.HORIZONTAL) {
								cSet.setCropSetLocation(CropSet.getWidthRect(rectCropSet, mySize.getAspectRatio(), iData.getHighResSize()));
								cSet.setCropType(intOriginalCropType);
							} else {//Portrait
								cSet.setCropSetLocation(CropSet.getHeightRect(rectCropSet, mySize.getAspectRatio(), iData.getHighResSize()));
								cSet.setCropType(intOriginalCropType);
							}
						} else {
							cSet.setCropSetLocation(CropSet.getWidthRect(rectCropSet, mySize.getAspectRatio(), iData.getHighResSize()));
						}
						// inverse marks a crop whose orientation disagrees with the image's, such
						// as a horizontal crop on an image with aspect ratio 0.75.
						boolean inverse = false;
						if (cSet.getCropType() == CropSet.HORIZONTAL && iData.getAspectRatio() < 1
							|| cSet.getCropType() == CropSet.VERTICAL && iData.getAspectRatio() > 1)
							inverse = true;
						//CurrentPercentage was 1(100% of the image) we will want to respect this scale
						if (cSet.isRotated() || (inverse == false || inverse && dbCurrentPerctSize > 0.99)){
							CropSet.resetCropSet(cSet.getCropSetAspectRatio(iData.getHighResSize()), 
							dbCurrentPerctSize,
							imageMainWindow.getImageEditor().getImagePane().getCurrentImageDimDouble(), cSet, false);
						}
						//Reset the Cropper so it uses this Cropset
						CropSetCropper csc = imageMainWindow.getImageEditor().getCropSetCropper();
						if (csc != null)
							csc.setCropSet(cSet);
					} else {
						// A crop set with no orders gets a 1 by 1 rectangle at the origin.
						cSet.setCropSetLocation(new Rectangle(1, 1));//top left corner
					}
					// Buttons are refreshed and the crop set is saved once for each crop set.
					imageMainWindow.getImageEditor().setCropTypeButtons();
					imageMainWindow.getImageEditor().updateCropSetButtons();
					imageMainWindow.getImageEditor().saveCropSet();
				}
			} catch (IOException ioe) {
				// After this error the editor refresh below still runs, and the method still
				// returns true.
				flushImage(bi);
				comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				System.err.println("Could not read file"+ioe);
				String msg2 = "<html>"+
					"There was a problem updating the low resolution images <p>"+
					ImageMain.PROGRAM_NAME+". Please press the Edit Image button <p>"+
					"again, and then the OK button, to attempt to update this <p>"+
					"image again. If all else fails, add this image to the <p>"+
					"project again, and replace any orders for the old image <p>"+
					"with the new image. Also refer to the following error <p><p>"+
					ioe;
				SwingUtils.showMessageLater(comp, msg2, "Error Updating Images", JOptionPane.ERROR_MESSAGE);
			}
			// Frees the image whether or not the crop update succeeded.
			flushImage(bi);
			
			imageMainWindow.getImageEditor().repaint();
			// The image data is reloaded before the pane is updated, so the editor shows the new
			// pixels and crops.
			imageMainWindow.getImageEditor().setImageData(iData);
			imageMainWindow.getImageEditor().getImagePane().update();
			imageMainWindow.getImageEditor().invalidate();
			imageMainWindow.getImageEditor().validate();
			imageMainWindow.getImageEditor().repaint();
			imageMainWindow.setCursor(Cursor.DEFAULT_CURSOR);
		}
		// After Continue this branch has already re-read the image, reset the sizes and crops and
		// refreshed the editor; true lets updateImage finish, including any copy-back.
		return n == 1;
	}
	
	/**
	 * Returns false when the file is missing and true when it is writable. Otherwise the user may
	 * copy it to a writable folder, after which iData, its saved data and the project all point at
	 * the copy.
	 */
	private boolean imageIsWriteable() {
		if (!iData.getOriginalFile().exists())
			return false;
		if (iData.getOriginalFile().canWrite())
			return true;
		String msg = "<html>"+
		"This high-resolution image is either marked as Read Only, or is located on <p>"+
		"a drive (CD, etc.) that we cannot save to after it has been edited. If <p>"+
		"the image is Read Only, please make it writeable. If the image is on a <p>"+
		"a drive that is not writeable, or you wish to make a copy of your Read <p>"+
		"Only image, press the Copy Image To... button to copy the high-resolution <p>"+
		"to a writeable location. NOTE: The location you copy the image to will <p>"+
		"now be the location the program will try to locate it from, if any orders <p>" +
		"are place for this image. If you wish to cancel this operation, press the <p>"+
		"Cancel button.";
		String[] options = { 
			"Cancel", 
			"Copy Image To...", 
		};
		int n = JOptionPane.showOptionDialog(comp, msg, 
	        "Cannot save to location", 
	        JOptionPane.YES_NO_OPTION,
	        JOptionPane.WARNING_MESSAGE,
	        null,     //do not use a custom Icon
	        options,  //the titles of buttons
	        options[1]); //default button title	
		// Cancel is index 0.
		if (n == 0)
			return false;
		File file = null;
		// Repeats while the chosen target is unusable; cancelling the chooser ends the method with
		// false.
		while (n == 1) {
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			fc.setDialogTitle("Choose Folder to copy image to");
			int choice = fc.showDialog(comp, "Select");
			if (choice == JFileChooser.APPROVE_OPTION) {
				file = fc.getSelectedFile();
				// A selected file stands for its folder, and the copy keeps the image's name, so
				// choosing /work/a.jpg targets the image's name inside /work.
				if (!file.isDirectory())
					file = file.getParentFile();
				file = new File(file, iData.getName());
				// An existing file of that name is never overwritten; the user is asked again
				// instead.
				if (file.exists() || !(file.getParentFile().canWrite())) {
					String msg2 = "<html>"+
					"The location you specifed could not be written to. <p>" +
					"Please try again.";
					JOptionPane.showMessageDialog(comp, msg2, "Could not locate", JOptionPane.WARNING_MESSAGE);
					n = 1;
				} else {
					n = 0;
				}
			}
			else return false;
		}
		comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			FileUtils.copyFile(iData.getOriginalFile(), file);
		} catch (IOException ioe) {
			System.err.println(" THERE WAS AN ERROR COPYING THE IMAGE OFF A CD "+ioe);
			String msg2 = "<html>"+
			"There was an error copying the image to its <p>"+
			"new location. Please make sure you have enough room on your <p>" +
			"computers hard drive, and the image has not been moved or <p>" +
			"or modified. If this problem persists, please report the <p>" +
			"following error to Acme Imaging: <p>"+ioe;
			SwingUtils.showMessageLater(comp, msg2, "ERROR COPYING IMAGE", JOptionPane.ERROR_MESSAGE);
			comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return false;
		}
		comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// Repointing and saving both the image data and the project makes later orders read from
		// the copy.
		iData.setOriginalImage(file);
		iData.saveData();
		imageMainWindow.getProject().saveProject();
		return true;
		
	}
	
	/**
	 * Downloads the remote original into the Remote Images folder under the program's home
	 * directory, keeping its file name. On success orgImageFile remembers the remote location and
	 * iData points at the local copy; on failure both are left unchanged.
	 */
	private boolean copyRemoteImage() {
		File file = new File(SystemPreferences.TORBEREL_HOME_DIRECTORY+File.separator+"Remote Images", iData.getOriginalFileName());
		if (!FileDispatcher.readRemoteFile(iData.getOriginalFile(), file)) {
			String msg = "<html>An error occurred while reading the image from the remote <p>"+
				"host. Please make sure a Acme Imaging server is running on the <p>"+
				"remote host and try again. <p>";
			boolean b = SwingUtils.showMessageAndWait(comp, msg, "Unable to Read File", JOptionPane.WARNING_MESSAGE, true);
			// If showMessageAndWait returns false, the same message is shown through
			// showMessageLater instead.
			if (!b)
				SwingUtils.showMessageLater(comp, msg, "Unable to Read File", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		orgImageFile = iData.getOriginalFile();
		iData.setOriginalImage(file);
		return true;
	}
	
	/**
	 * Undoes copyRemoteImage without uploading, so edits made in the local copy are not sent back;
	 * for local images it does nothing.
	 */
	private void restoreRemoteImage() {
		if (orgImageFile != null) {
			iData.setOriginalImage(orgImageFile);
			orgImageFile = null;
		}
	}
	
	/**
	 * Uploads the local copy over the remote original, and on success deletes the local copy and
	 * restores the remote reference. On failure the local copy and orgImageFile are kept, so the
	 * message can say where the changes are.
	 */
	private boolean copyBackLocalImage() {
		if (orgImageFile != null){
			if (!FileDispatcher.writeRemoteFile(iData.getOriginalFile(), orgImageFile)) {
				String msg = "<html>An error occurred while writing the image back to the remote <p>"+
					"host. Please make sure a Acme Imaging server is running on the <p>"+
					"remote host and try again. <p><p>Your changes have been saved to: <p>"+
					iData.getOriginalFile()+" <p><p>";
				boolean b = SwingUtils.showMessageAndWait(comp, msg, "Unable to Write File", JOptionPane.WARNING_MESSAGE, true);
				if (!b)
					SwingUtils.showMessageLater(comp, msg, "Unable to Write File", JOptionPane.WARNING_MESSAGE);
				return false;
			}
			//Delete the temp file
			iData.getOriginalFile().delete();
			iData.setOriginalImage(orgImageFile);
			orgImageFile = null;
			return true;
		}
		// Returns false for a local image; updateImage only calls this when orgImageFile is set.
		return false;
	}
	
	/**
	 * Returns true at once when the original file exists. Otherwise a remote host gets a local
	 * copy; failing that, LocateImage runs and the result is whether the file exists afterwards.
	 */
	private boolean imageExists() {
		// If this is a remote operation, copy the file over
		boolean isRemote = SystemPreferences.isCurrentHostRemote();
		if (!iData.originalFileExists()) {
			// If this is a remote exchange, copy over the image; it is 
			// only copied back once the edited image has been saved
			if (isRemote && copyRemoteImage() == true) {
				return true;
			}
			try {
		         // invokeAndWait is used because this runs on the editImage worker thread: the
		         // locate dialog must run on the event thread while the worker waits for the
		         // user's answer.
		         SwingUtilities.invokeAndWait(new LocateImage(imageMainWindow, 
		        		 iData.getOriginalFile(), iData, true));
			} catch (InterruptedException ie) {
				// An interruption or an error inside LocateImage is only logged, and the existence
				// check below decides the result.
				System.err.println(" COULD NOT WAIT TO SHOW THE LOCATE IMAGE MESSAGE "+ie);
			} catch (InvocationTargetException ie) {
				System.err.println(" COULD NOT WAIT TO InvocationTargetException "+ie);
			}
			return iData.getOriginalFile().exists();
		}
		return true;
	}

	/**
	 * Dispatches the setup buttons by component name and ignores components without a name.
	 */
	public void actionPerformed(ActionEvent ae) {
		String s = ((Component) ae.getSource()).getName();
		if (s == null)
			return;
		if (s.equals("locateprogram")) {
			locateProgram();
		} else if (s.equals("testopeningimages")) {
			// Testing needs a stored path; with none, a warning is shown, parented to the setup
			// dialog.
			if ("".equals(com.torberel.utils.SystemPreferences.getExternalEditorPath())) {
				String msg = "<html>" +
				"Please select a program first by pressing <p>"+
				"the Locate Program button.";
				SwingUtils.showMessageLater(dialog, msg, "Locate Program First", JOptionPane.WARNING_MESSAGE);
			} else {
				editImage(true);
			}
		} else if (s.equals("close")) {
			close();
		}
	}

}
