/*
 * Shows a modal dialog saying an image is missing from its recorded path, and lets the user pick
 * the file itself or a folder holding a file of the same name. An existing pick replaces origFile,
 * may set lookInDir so other missing images can be searched for there, and can be written back
 * into the image data. Cancelling may first ask a caller-supplied question. The dialog is modal,
 * so runNow returns only after it closes; callers then read getStatus, getOriginalFile and
 * getSearchDirectory.
 */
package com.torberel.client;

import com.torberel.ui.LPFileChooser;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import layout.TableLayout;

public class LocateImage extends Thread {
	/**
	 * Holds the missing path, then the located file after a successful pick, or null after a
	 * cancel that ends the search.
	 */
	File origFile = null;
	private JDialog jDialog = null;
	private Window parentComp = null;
	private File lookInDir = null;
	/**
	 * Answer to the cancel prompt. It starts at the prompt's initial index, or at -1 when there is
	 * no prompt.
	 */
	private int cancelStatus;
	private ImageData iData = null;
	BufferedImage curImage = null;
	private CancelDialogText cancelDialogText = null;
	private boolean setOriginalImage;
	
	/**
	 * Supplies the prompt shown on cancel. getContinueIndex names the choice that keeps the dialog
	 * open, and getInitialIndex is both the preselected choice and the starting status.
	 */
	public interface CancelDialogText {
		public String getTitle();
		public String getMessage();
		public String[] getOptions();
		public int getInitialIndex();
		public int getContinueIndex();
	}
	
	public LocateImage(Window parentWindow, File origFile, BufferedImage bImage, CancelDialogText cdt) {
		this.init(parentWindow, origFile, bImage, cdt, false);
	}
	
	public LocateImage(Window parentWindow, File origFile, ImageData iData, boolean setOriginalImage) {
		this(parentWindow, origFile,iData, null, setOriginalImage);
	}	
		
	
	public LocateImage(Window parentWindow, File origFile, ImageData iData, CancelDialogText cdt, boolean setOriginalImage) {
		this.iData = iData;
		this.init(parentWindow, origFile, iData.getThumbImage(), cdt, setOriginalImage);
	}

	private void init(Window parentWindow, File origFile, BufferedImage bImage, CancelDialogText cdt, boolean setOriginalImage) {
		this.origFile = origFile;
		this.setOriginalImage = setOriginalImage;
		parentComp = parentWindow;
		this.cancelDialogText = cdt;
		this.curImage = bImage;

		if (parentWindow instanceof Frame)
			jDialog = new JDialog((Frame)parentWindow, "Locate Image", true);
		else if (parentWindow instanceof Dialog)
			jDialog = new JDialog((Dialog)parentWindow, "Locate Image", true);
		else
			throw new IllegalArgumentException("Parent window for Locate Image must be a Frame or Dialog");

		
		// Closing the window is routed to cancel() by the listener added in runNow rather than
		// disposing the dialog directly.
		jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		cancelStatus = cancelDialogText != null ? cancelDialogText.getInitialIndex() : -1;
	}
	
	
	public void run() {
		this.runNow(null);
	}
	
	public void runNow(Window parentW) {
		
		jDialog.addWindowListener(
				   new WindowAdapter() {
					   public void windowClosing(WindowEvent we) {
							cancel();
					   }
				   }
			  );

		double b = 10;
		// Column widths then row heights for TableLayout. With these sizes the buttons sit in row
		// 7 at columns 3, 5 and 7, and the 130x120 cell at column 7, row 3 holds the preview.
		double[][] size = {{b, 25,5,130,10,130,10,130,b},
						   {b, 28,10,120,40,70,5,25,b}};
		
		jDialog.getContentPane().setLayout(new TableLayout(size));
		jDialog.getContentPane().add(new JLabel("<html><font size=+1>Unable to locate high-resolution image file"),
				  					 "1,1,7,1");
		// The name stored in the image data is preferred over the file's own name; Locate Folder
		// searches for this same name.
		String strMessage = new StringBuffer("<html>The image: <p><p>")
							.append(iData != null ? iData.getOriginalFileName() : origFile.getName())
							.append("<p><p>").append("could not be found at its original location: ").toString();
		jDialog.getContentPane().add(new JLabel(strMessage),"1,3,5,3");
		
		jDialog.getContentPane().add(new JScrollPane(new JLabel(origFile.getAbsolutePath())),"1,4,7,4");
		
		strMessage = "<html>If the name of this image has changed, please locate it using the \"Locate Image\" button. If the image is still named the same, "+
		"simply locate the folder that the image is in by pressing the \"Locate Folder\" button.";
		jDialog.getContentPane().add(new JLabel(strMessage),"1,5,7,5");
		
		JPanel imagePanel = new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);
				int max = 110;
				// Fits the thumbnail into a 110-pixel square, keeping its aspect ratio, and
				// centres it. For example, 200x400 gives AR 0.5; width is capped at 110, making
				// height 220, which is then capped at 110 with width 55. Nothing is drawn once
				// origFile is cleared.
				if (origFile != null) {
					double AR = (double)curImage.getWidth() / curImage.getHeight();
					int w = curImage.getWidth();
					int h = curImage.getHeight();

					if (w > max) {
						w = max;
						h = (int) (w / AR);
					}
					if (h > max) {
						h = max;
						w = (int) (h * AR);
					}
					int x = getSize().width/2 - w/2;
					int y = getSize().height/2 - h/2;
					((Graphics2D)g).drawImage(curImage, x, y, w, h, this);					
				}
			}
		};
		
		jDialog.getContentPane().add(imagePanel,"7,3");
		
		JButton jbtn = new JButton("Cancel");
		jbtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				cancel();
			}
		});
		
		jDialog.getContentPane().add(jbtn,"3,7");
		
		jbtn = new JButton("Locate Image...");
		jbtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					// The chooser starts in the missing file's folder, or in the add-images folder
					// when that folder is unknown or gone.
					File f = origFile.getParentFile();
					if (f == null || (f != null && !f.exists()))
						f = SystemPreferences.getAddImagesDirectory();
					
					LPFileChooser fc = new LPFileChooser(f);
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fc.showImagePreview(true);
					if (fc.showOpenDialog(jDialog) == JFileChooser.APPROVE_OPTION) {
						
						jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

						
						File newFile = fc.getSelectedFile();
												
						// Only an existing selection closes the dialog; otherwise a warning is
						// shown and the user can try again.
						if ( checkSelectedFile(newFile) )
							close();
					}
				} catch (OutOfMemoryError e) {
					showOutOfMemoryError();
				}
			}
		});
		
		jDialog.getContentPane().add(jbtn,"7,7");
		
		jbtn = new JButton("Locate Folder...");
		jbtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					File f = origFile.getParentFile();
					if (f == null || (f != null && !f.exists()))
						f = SystemPreferences.getAddImagesDirectory();

					LPFileChooser fc = new LPFileChooser(f);
					// On macOS only folders can be chosen; elsewhere a file may be picked, and its
					// folder is used.
					int mode = SystemPreferences.isMac ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_AND_DIRECTORIES;
					fc.setFileSelectionMode(mode);
					fc.showImagePreview(true);
					if (fc.showOpenDialog(jDialog) == JFileChooser.APPROVE_OPTION) {
						File newFile = fc.getSelectedFile();
						
						//if it is not a directory, get the parent folder and see if the original file is there
						if (!newFile.isDirectory())
							newFile = newFile.getParentFile();
						
						// For example, folder /photos and name a.jpg give /photos/a.jpg, which
						// must exist.
						newFile = new File(newFile, iData != null ? iData.getOriginalFileName() : origFile.getName());
							
						if ( checkSelectedFile(newFile) )
							close();
					}
				} catch (OutOfMemoryError e) {
					showOutOfMemoryError();
				}
			}
		});
		
		jDialog.getContentPane().add(jbtn,"5,7");
		
		jDialog.getContentPane().validate();
		jDialog.setSize(470,340);
		
		if (parentW == null)
			jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog, parentComp));
		else
			jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog, parentW));
		jDialog.setResizable(false);
		// Blocks here until close() disposes the modal dialog.
		jDialog.setVisible(true);
	}
	
	private void showOutOfMemoryError() {
		String strTmpMessage = new StringBuffer("<html>We were not able to generate the thumbnail for one of the images. ")
									.append("<p>The image file was bigger than was possible to hold in memory for <p>generating the thumbnail in ")
									.append(ImageMain.PROGRAM_NAME).append(". <p>").toString();
		strTmpMessage += "To better understand how to avoid this issue, go to our <p>"+
				 	"knowledgebase website at http://www.acme-imaging.example/website/support/esupport/index.php"+
				 	"<p>look for Outof Memory error<p>";
		
		SwingUtils.showMessageLater(jDialog, strTmpMessage, "Image Too Big", JOptionPane.WARNING_MESSAGE );
	}
	
	/**
	 * Returns false and changes nothing when the file is missing. On success it stores the file
	 * and asks whether to search its folder for other missing images; if the user agrees,
	 * lookInDir becomes the folder itself or the file's parent.
	 */
	private boolean checkSelectedFile(File newFile) {
		jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		if (!newFile.exists()) {
			String strMessage = new StringBuffer("<html>The image named:<p><p>")
									.append(iData != null ? iData.getOriginalFileName() : origFile.getName())
									.append("<p><p>could not be located in the folder you specified. <p>")
									.append("Please use the \"Locate Image\" button if you renamed the image, <p>")
									.append("or select a diffent folder.").toString();
			
			SwingUtils.showMessageLater(jDialog, strMessage, "Could not find image.", JOptionPane.WARNING_MESSAGE );
			jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return false;
		}

		
		origFile = newFile;
		jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		
		if (JOptionPane.showConfirmDialog(jDialog, "<html>Do you want us to look in this folder for any <p>other missing images?", "Check this folder automatically?",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION ) {
			if (!newFile.isDirectory())
				lookInDir = newFile.getParentFile();
			else
				lookInDir = newFile;
		}
		
		if (setOriginalImage && iData != null) {
			iData.setOriginalImage(newFile);
			iData.saveData();
		}
		return true;
	}
	
	/**
	 * Without a prompt the dialog just closes and origFile keeps its path. With a prompt, any
	 * answer except the continue index clears origFile and closes the dialog. Closing the prompt
	 * returns -1.
	 */
	final void cancel() {
		
		if (cancelDialogText != null) {
			String[] options = cancelDialogText.getOptions();
			int result = JOptionPane.showOptionDialog(jDialog, cancelDialogText.getMessage(),
		              							   cancelDialogText.getTitle(), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
		              							   null, options, options[cancelDialogText.getInitialIndex()]);
			
		
			cancelStatus = result;
			
			if (cancelStatus != cancelDialogText.getContinueIndex()) {
				origFile = null;
				close();
			}
		} else {
			close();
		}
	}
	
	public int getStatus() { return cancelStatus; }
	
	public File getOriginalFile() { return origFile; }
	
	public File getSearchDirectory() { return lookInDir; }
	
	/**
	 * Flushes the thumbnail and disposes the dialog, which lets runNow return.
	 */
	private void close() {
		curImage.flush();
		jDialog.dispose();
	}
}
