/*
 * Imports JPEG and TIFF images into an ImageProject on a background thread, either from a folder
 * (optionally with its subfolders) or from a chosen list of files. Either constructor filters and
 * sorts the files, pauses the project's own image importer, registers an ImportInstance whose
 * timestamp stamps every image, and starts the Importer thread. A modal progress dialog runs on a
 * separate thread. The Importer walks the files, asks through a RenameImage dialog how to treat
 * names the project already holds, and collects the resulting ImageData. The volatile keepGoing
 * flag ends the loop; afterwards the import is completed, the project saved and the paused
 * importer resumed.
 */
package com.torberel.client;

import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import layout.TableLayout;

public class ImportDirectory
{
	/**
	 * Sorted, filtered image files to import; null when nothing usable was found.
	 */
	private File[] files = null;
	private File file = null;
	ImageProject iProj = null;
	public MyProgressDialog progressDialog = null;
	public ImageMain imageMain1 = null;
	/**
	 * Index into files of the entry a rename or skip choice applies to; setImageNewName reads
	 * files[intCount], so it must be set before that call.
	 */
	public int intCount = 0;
	/**
	 * Written by dialog listeners on the event thread and read by the importer loop on another
	 * thread, hence volatile; once false, the loop stops before its next file.
	 */
	volatile boolean keepGoing = true;
	/**
	 * Once true, later duplicate names are renamed automatically without asking.
	 */
	private boolean bRememberRename = false;
	/**
	 * Once true, later duplicate names are skipped silently; this is checked before
	 * bRememberRename.
	 */
	private boolean bRememberSkip = false;
	/**
	 * Counts only images whose importImage call returned without throwing.
	 */
	private int intImagesImported = 0;
	private Importer importer1 = null;
	private ImportInstance impInstance = null;
	private Component parentComponent = null;
	/**
	 * Upper-cased names already in the project plus those added during this run, so duplicate
	 * checks ignore case.
	 */
	private Set allImageNames = null;

	/**
	 * Copied from the project after each successful import, so it reflects the most recent image.
	 */
	public boolean showRotMessage = false;

	/**
	 * On a missing or non-directory path, or a folder with no matching images, a warning is queued
	 * and importer1 stays null, so start() does nothing.
	 */
	public ImportDirectory(File file, ImageProject iProj, ImageMain imageMain1, boolean bSubDirs, Component parent)
	{
		this.file = file;
		parentComponent = parent;
		this.iProj = iProj;
		this.imageMain1 = imageMain1;
		boolean bHasImages = false;

		// keepGoing is cleared so that start() cannot launch a thread.
		if (!file.exists() || !file.isDirectory()) {
			keepGoing = false;
            final String fileName = file.getAbsolutePath();
			//needs to run within the event dispatch thread
            SwingUtilities.invokeLater (new Runnable() {
                public void run() {

							  JOptionPane.showMessageDialog (
							  		null,
							  		"Directory does not exist: "
							  		+ fileName);
                }
            });
        } else {
			// With bSubDirs the listing comes from FileUtils; otherwise only this folder's direct
			// entries are used.
			files = getFileList(file, bSubDirs);

			// Any single regular file is enough; a null listing leaves bHasImages false.
			for (int ct = 0; files != null && ct < files.length; ct++) {
				if (files[ct].isFile()) {
					bHasImages = true;
					break;
				}
			}

			if (!bHasImages) {
				keepGoing = false;
				String strMessage = "<html>There are no images of the correct type in :<p> </p><p>"
					+ file.getAbsolutePath() 
					+ "</p><p> </p><p>"
					+ "Please try a different folder.</p></html>";

				SwingUtils.showMessageLater(imageMain1, strMessage, "No images found!", JOptionPane.WARNING_MESSAGE);

				return;
			}

			//halt any previous importing fo the project
			if(iProj.getImageImporter() != null) {
				iProj.getImageImporter().suspendImport();
			}

			// The instance is registered before the thread starts, so the Importer can read its
			// timestamp.
			impInstance = new ImportInstance(file);
			iProj.addImportInstance(impInstance);

			// The bar's maximum is the number of listed files, including any entries the loop
			// later skips.
			progressDialog = new MyProgressDialog(this, files.length, imageMain1.getBounds());

			importer1 = new Importer(this);
			start();
	 	}
	}

	/**
	 * The given files are reduced to regular files the filter accepts; if none are left, a warning
	 * is queued and no import starts.
	 */
	public ImportDirectory(File[] files, ImageProject iProj, ImageMain imageMain1, Component parent)
	{
		this.parentComponent = parent;
		this.iProj = iProj;
		this.imageMain1 = imageMain1;
		boolean bHasImages = false;

		//make sure we only have the correct types
		if (files == null) {
			bHasImages = false;
		} else {
			this.files = checkFileType(files, new MyFileFilter());

			if (this.files.length == 0) {
				bHasImages = false;
			} else {
				bHasImages = true;
			}
		}

		if (!bHasImages) {
			String strMessage = "<html><p>The image(s) you are trying to add to the project are not of the correct type. "
				+ "<p>Please make sure you select only JPEG and TIFF files, and try again.";

			SwingUtils.showMessageLater(imageMain1, strMessage, "Incorrect type.", JOptionPane.WARNING_MESSAGE);

			return;
		}

		//halt any previous importing fo the project
		if(iProj.getImageImporter() != null) {
			iProj.getImageImporter().suspendImport();
		}

		// The import instance is keyed on the parent folder of the first file passed in, before
		// filtering.
		impInstance = new ImportInstance(files[0].getParentFile());
		iProj.addImportInstance(impInstance);

		progressDialog = new MyProgressDialog(this, this.files.length, imageMain1.getBounds());

		importer1 = new Importer(this);
		start();
	}

	/**
	 * Starts the Importer thread only when a constructor got as far as creating it and nothing has
	 * stopped the import yet.
	 */
	public void start()
	{
		if(keepGoing && (importer1 != null)) {
			importer1.start();
		}
	}

	public Runnable getThread() {
		return importer1;
	}

	/**
	 * Blocks the caller until the Importer finishes; does nothing when no import was started.
	 */
	public void join() throws InterruptedException {
		if(importer1 != null) {
			importer1.join();
		}
	}

	public MyProgressDialog getProgressBar() {
		return progressDialog;
	}

    /**
     * Returns null for a null folder; File.listFiles can also return null, which checkFileType
     * passes through.
     */
    public File[] getFileList(File dir, boolean bSubDirs)
    {
			if(dir == null) {
				return null;
			}

			FilenameFilter filter = new MyFileFilter();

			if(bSubDirs) {
				return FileUtils.getSubDirectoryFilesInSequence(dir, filter);
			} else {
         return checkFileType(dir.listFiles(), filter);
			}
    }

    /**
     * Keeps only regular files the filter accepts and sorts them with the
     * FileUtils.SubDirectoryFiles comparator; a null array yields null, an empty one an empty
     * array.
     */
    private File[] checkFileType(File[] files, FilenameFilter filter)
    {
			if (files == null) {
				return null;
			}

			ArrayList list = new ArrayList();

			for (int ct = 0; ct < files.length; ct++) {
				File f = files[ct];

				// The filter accepts directories, so this test is what removes them from the
				// result.
				if (f.isFile()) {
					if (filter.accept(f.getParentFile(), f.getName())) {
						list.add(f);
					}
				}
			}

			FileUtils.SubDirectoryFiles sbf = new FileUtils.SubDirectoryFiles();
			Collections.sort(list, sbf);

			return (File[])list.toArray(new File[0]);
    }

	public ImageProject getProject() {
		return iProj;
	}

		/**
		 * Directories are accepted, hidden files and names starting with "._" are rejected, and
		 * other files pass only with a JPEG or TIFF extension; for example "photo.Jpg" becomes
		 * "PHOTO.JPG" and passes, while "scan.tif.bak" fails.
		 */
		public static class MyFileFilter implements FilenameFilter, FileFilter
    {
         public boolean accept(File dir, String name)
         {
         	File f = new File(dir, name);
         	boolean result = false;

         	if (f.isDirectory()) {
         		result = true;
				} else if(f.isHidden() || f.getName().startsWith("._")) {
         		result = false;
         	} else {
				// Upper-casing makes the extension test case-insensitive.
				name = name.toUpperCase();
				result = name.endsWith(".JPEG") || name.endsWith(".JPG")
					|| name.endsWith(".TIF") || name.endsWith(".TIFF");
			}

			return result;
         }

		 /**
    	  * checks our filter to see if the image should appear
    	  */
		 public boolean accept(File pathname) {
			return accept(pathname.getParentFile(), pathname.getName());
		 }
    }

    private ImageData addImage(File imageFile, long time)
    {
		return addImage(imageFile, imageFile.getName(), time);
	}

    /**
     * @param name	the name of the image to give the file, general this is
     * the same as the imageFile's name.
     */
    private ImageData addImage(File imageFile, String name, long time)
	{
		ImageData iData = null;

		try {
			//will replace odd characters in the name
			name = FileUtils.replaceSpecialCharacters(name, '_');
			// The sanitised name, not the file's own name, is what the project stores and what is
			// recorded below.
			iData = iProj.importImage(imageFile, name, time);
			showRotMessage = iProj.showRotMessage;
			intImagesImported++;

			//we need to add the name from import directory
			//so we know what to check our images against
            allImageNames.add(name.toUpperCase());
		} catch (IOException excep) {
			showLocatingImageError(excep);
        } catch (OutOfMemoryError ome) {
			//we could have a bad image... or we could really be low on memory
			String msg = ome.toString();

        	// An OutOfMemoryError whose text mentions corrupt JPEG data is reported as a bad file
        	// rather than as a memory shortage.
        	if (msg != null && msg.indexOf("Corrupt JPEG data") != -1) {
        	    //need to display an error in this case
        	    System.err.println(new StringBuffer("THERE WAS AN ERROR WHEN TRYING TO ADD AN IMAGE TO THE PROJECT ").append(ome).toString());
        		showBadImageError(imageFile);
        	} else {
        	    showOutOfMemoryError(imageFile);
        	}

        	ome.printStackTrace();
		} catch (Exception e) {
			// Any other exception is also reported as a bad image, with a choice to skip it or
			// cancel.
			showBadImageError(imageFile);
        	System.err.println(new StringBuffer("THERE WAS AN ERROR WHEN TRYING TO ADD AN IMAGE TO THE PROJECT ").append(e).toString());
        	e.printStackTrace();
		}

		return iData;
	}

	private void showOutOfMemoryError(File imageFile) {
		String strTmpMessage = "<html>The image:<p><p>"
			+ imageFile.getAbsolutePath() 
			+ "<p><p>"
        	+ "is too big for the amount of memory allocated to <p>"
        	+ ImageMain.PROGRAM_NAME
        	+ " (this program). This image will not <p>"
        	+ "be added to your project."
        	+ "To better understand how to avoid this issue, go to our <p>"
        	+ "knowledgebase website at http://www.acmephoto.example/website/support/esupport/index.php<p>"
        	+ "look for \"Out of Memory error.<p>";

		showErrorMessage(strTmpMessage, "Image Too Big!");
	}

	private void showBadImageError(File imageFile) {
		String msg = "<html>There was an error adding the image:<p><p>"
			+ imageFile.getAbsolutePath()
			+ "<p><p>"
			+ "Please verify that the file was saved as an 8-bit JPG or TIF "
			+ "<p>sRGB image. In some cases, opening the image in an external "
			+ "<p>editor (such as Photoshop), making a slight change, and "
			+ "<p>re-saving it may resolve the issue.<p><p>"
			+ "If you would like to skip this image, please make note of <p>"
			+ "the file name first, as you will not be reminded again."
			+ "<p>";

  		showErrorMessage(msg, "Bad Image File!");
	}

	private void showFileDoesNotExist(File imageFile) {
		String msg = "<html>There was an error adding the image:<p><p>"
			+ imageFile.getAbsolutePath()
			+ "<p><p>"
			+ "The image was not able to be found, and as a result cannot "
			+ "<p>be imported. You will need to find and re-import this image "
			+ "<p>after this import completes, if you wish to include this image"
			+ "<p>in your project."
			+ "<p>";

		showErrorMessage(msg, "File not found!");
	}

	/**
	 * Blocks the calling thread until the user picks an option; index 1 is "Cancel" and stops the
	 * import, while "Skip & Continue" or closing the dialog lets the loop go on.
	 */
	private void showErrorMessage(String strMessage, String title) {
		String[] strOptions = { "Skip & Continue", "Cancel" };

		try {
			SwingUtilities.invokeAndWait(
						new Runnable() {
							public void run() {

								int n = JOptionPane.showOptionDialog(
	                        		imageMain1,
	                                strMessage,
	                                title,
	                                JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.WARNING_MESSAGE, 
									null,
									strOptions,
	                                strOptions[0]
	                        	);

								if (n == 1) {
									 //the answer was to cancel
									 stopImport();
								}
							}
						}
					);
		} catch (Exception e) {
			// An exception from invokeAndWait is only logged, so the import goes on without a
			// choice; an Error, which invokeAndWait throws when called on the event dispatch
			// thread, falls back to showing the dialog on the current thread.
			System.err.println(" COULD NOT WAIT ");
		} catch (Error error) {
			//fall back to showing the dialog directly
			int n = JOptionPane.showOptionDialog(
        		imageMain1,
                strMessage,
                title,
                JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE, 
				null,
				strOptions,
                strOptions[0]
        	);

			if (n == 1) {
				 //the answer was to cancel
				 stopImport();
			}
		}
	}

	/**
	 * Whatever path shows the message, the import is stopped afterwards.
	 */
	private void showLocatingImageError(Exception e) {
		String msg = "<html>There was a problem locating and adding some or all of your images. "
			+ "<p>Please check to make sure they are valid image </p>"
			+ "<p>files, and try to add them again. If </p>"
			+ "<p>this problem persists, please notify Acme Photo of this following error: </p>"
			+ "<p> </p>"
			+ "<p>" + e + "</p></html>";

        try {
            SwingUtilities.invokeAndWait(
				new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(imageMain1, msg, "Problem adding images", JOptionPane.WARNING_MESSAGE);
					}
				}
			);

			keepGoing = false;
		} catch (Exception | Error err) {
			// invokeLater does not wait, so here keepGoing is cleared while the message may still
			// be queued.
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(imageMain1, msg, "Problem adding images", JOptionPane.WARNING_MESSAGE);
					}
				}
			);

			keepGoing = false;
		}
	}

	/**
	 * Runs the import loop on its own thread, so the modal dialogs it raises through invokeAndWait
	 * do not block the event thread.
	 */
	static class Importer extends Thread
	{
		final ImportDirectory owner;

		private Importer(ImportDirectory directory) {
			owner = directory;
		}

		public void run()
		{
			// The dialog's run() builds the window and then blocks in setVisible until the dialog
			// is disposed, so it needs its own thread.
			Thread progThread = new Thread(owner.progressDialog);
			progThread.start();

			owner.showRotMessage = false;

			if (owner.progressDialog == null) {
				return;
			}

			//we need to add the name from import directory
            //so we know what to check our images against
            owner.allImageNames = owner.getUpperCaseProjectImageNames();
			ImageData iData = null;
			// Every image in this run is stamped with the same ImportInstance timestamp.
			long timeStamp = owner.impInstance.getTimeStamp();
			ArrayList imageList = new ArrayList();

			// Starts at intCount, which is zero unless a rename or skip call changed it before the
			// thread ran.
			for (int ct = owner.intCount; ((ct < owner.files.length) && owner.keepGoing); ct++)
			{
					// Missing files raise a dialog; directories are passed over silently; both
					// still advance the progress bar.
					if (!owner.files[ct].exists()
						|| owner.files[ct].isDirectory()) {
						if(!owner.files[ct].exists()) {
							owner.showFileDoesNotExist(owner.files[ct]);
						}

						owner.progressDialog.setValue(ct + 1, owner.files[ct].getName());
						continue;
					}

					// The test uses the raw file name upper-cased, so "IMG.JPG" matches an
					// existing "img.jpg".
					if(owner.allImageNames.contains(owner.files[ct].getName().toUpperCase())) {
						if(!owner.bRememberSkip) {
							if(!owner.bRememberRename) {
								// Blocks until the user answers the rename dialog; the result is
								// null for Skip or Cancel, which then adds nothing.
								iData = owner.showRename(ct);

								if(iData != null) {
									imageList.add(iData);
								}
							} else {
								// setImageNewName reads files[intCount], so the index must point
								// at this file first.
								owner.intCount = ct;
								String newName = owner.createNewImageName(owner.files[ct].getName());

								iData = owner.setImageNewName(newName, true);

								imageList.add(iData);

								owner.intCount--;
							}
						}
					} else {
						// For a new name the result is appended even when addImage returned null.
						iData = owner.addImage(owner.files[ct], timeStamp);
						imageList.add(iData);
						iData = null;
					}

					// The bar shows one-based progress: after the third file (ct = 2) it reads 3.
					owner.progressDialog.setValue(ct + 1, owner.files[ct].getName());
			}
			
			// Disposing fires windowClosed, which only clears keepGoing after the loop has ended.
			owner.progressDialog.dispose();

			//complete the import and save the project in a separate thread
			Thread tr = new Thread(
				new Runnable() {
					public void run() {
						// Runs on a separate thread so saving does not hold up this one; the
						// resume call undoes the suspendImport done by the constructor.
						owner.iProj.completeImport(imageList);

						try {
							Thread.sleep(500);
						} catch(Exception e) {
							e.printStackTrace();
						}

						owner.iProj.saveProject();

						try {
							Thread.sleep(500);
						} catch(Exception e) {
							e.printStackTrace();
						}

						if(owner.iProj.getImageImporter() != null) {
							owner.iProj.getImageImporter().resumeImport();
						}
					}
				}
			);

			tr.start();

			Thread t = null;

			//spawn a low priority thread to run the garbage collection
			try {
		   		// Runs three collections on a minimum-priority thread after the import's
		   		// allocations.
		   		t = new Thread(
					new Runnable()
					{
		     			public void run()
		     			{
							for (int i = 0; i < 3; ++i) {
		         				System.gc();
							}
						}
		    		}
					);

				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
		   } catch(Exception e) {
				System.err.println(new StringBuffer(" e ").append(e).toString());
		   }
		}
	}

   /**
    * Modal progress window whose run() builds the UI; any of its close paths clear the owner's
    * keepGoing flag.
    */
   static class MyProgressDialog extends JDialog implements Runnable, WindowListener
   {
   	 JProgressBar bar;
   	 Rectangle rBounds;
   	 int max = 0;

	 final ImportDirectory owner;

     public MyProgressDialog(ImportDirectory directory, int max, Rectangle rBounds)
     {
		 // The parent component is used as the owner dialog.
		 super((JDialog) directory.parentComponent);
		 owner = directory;
         this.max = max;
         this.rBounds = rBounds;

         addWindowListener(this);
         SwingUtils.addEscCloseListener(this);
     }

	 public void run()
	 {
		 // One preferred-width column; rows are a 2-pixel gap, the bar, a 2-pixel gap, and the
		 // button.
		 double[][] size = {
        		 { TableLayout.PREFERRED, },
        		 { 2, TableLayout.PREFERRED, 2, TableLayout.PREFERRED, }
     		};
     	getContentPane().setLayout(new TableLayout(size));

         // The range matches the constructor's count, so setValue(ct + 1) reaches the maximum on
         // the last file.
         bar = new JProgressBar(0, max);
         bar.setStringPainted(true);
         bar.setPreferredSize(new Dimension(205, bar.getPreferredSize().height));
         getContentPane().add(bar, "0,1");

         JButton jbtn = new JButton("Stop Adding Images");

		 // Action, mouse-click and Escape-key listeners all just clear keepGoing; the loop ends
		 // after its current file.
		 jbtn.addActionListener(
		 	new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					owner.keepGoing = false;
				}
			}
		);

		jbtn.addMouseListener(
			new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					owner.keepGoing = false;
				}
			}
		);

		jbtn.addKeyListener(
			new KeyAdapter() {
     			public void keyPressed(KeyEvent ke) {
        			if (ke.getKeyChar() == KeyEvent.VK_ESCAPE) {
						owner.keepGoing = false;
        			}
     			}
   		 	}
			);

         jbtn.setToolTipText("Stop adding images");
         getContentPane().add(jbtn, "0,3");

         setModal(true);
         setResizable(true);
         setTitle(new StringBuffer("Adding ").append(String.valueOf(max)).append(" images").toString());
         pack();
     	 // Without a parent dialog it is centred over the main window's bounds.
     	 setLocation(owner.parentComponent == null ? SwingUtils.getLocationRelativeTo(getSize(), rBounds)
     	 	: SwingUtils.getLocationRelativeTo(this, owner.parentComponent));

         // Being modal, this call blocks the progress thread until the importer disposes the
         // dialog.
         setVisible (true);
	 }

     /**
      * The bar is null until run() has built it, so early updates from the importer are ignored.
      */
     public void setValue(int val, String name)
     {
     	if (bar != null) {
     		bar.setValue(val);
     		bar.setString(name);
     	}
     }

     /**
      * Both closing and closed events stop the import, whether the user closes the window or it is
      * disposed.
      */
     public void windowClosing(WindowEvent e)
     {
       owner.keepGoing = false;
     }
     public void windowIconified(WindowEvent we)  {
     }
     public void windowDeiconified(WindowEvent we)  {
     }
     public void windowOpened(WindowEvent we)  {
     }
     public void windowDeactivated(WindowEvent we)  {
     }
     public void windowActivated(WindowEvent we)  {
     }
     public void windowClosed(WindowEvent we)  {
       owner.keepGoing = false;
     }
   }

  /**
   * Points intCount at this file so the dialog's Rename and Skip actions act on it, then runs the
   * dialog on the event thread and waits; returns the new ImageData only after a successful
   * Rename.
   */
  public ImageData showRename(int ct) {
	ImageData iData = null;
	this.intCount = ct;

	try {
            RenameImage ri = new RenameImage(this, files[ct], imageMain1.getBounds(), true, this, iProj);
            SwingUtilities.invokeAndWait(ri);
            iData = ri.getImageData();
	} catch(Exception e) {
		System.err.println(new StringBuffer(" COULD NOT WAIT ").append(e).toString());
	}

	return iData;
  }

  /**
   * Shows the rotation warning first when needed, then a count message whose wording covers zero,
   * one and many images.
   */
  private void showImportCompletes()
  {
  	int finalCount = intImagesImported;
  	String strMessage = null;
	String title = "Rotation conflicts detected.";

	if(showRotMessage) {
		strMessage = "<html>The images that have been added are \"best guess\"<p>"
        	+ "thumbnail images, and may not have the correct <p>"
			+ "rotation of the actual image. You should double <p>"
			+ "check your rotation changes after all of the images <p>"
			+ "have been fully loaded into the program.";

		JOptionPane.showMessageDialog(parentComponent, strMessage, title, JOptionPane.WARNING_MESSAGE);
	}

	strMessage = null;
	title = "Success!";

  	if(finalCount == 0) {
  		strMessage = "<html>No images have been added to this project";
		title = "Complete";
  	} else if(finalCount == 1) {
  		strMessage = "<html>1 image added successfully!";
  	} else {
		strMessage = new StringBuffer("<html>").append(String.valueOf(finalCount))
					.append(" images were added successfully!").toString();
  	}

  	// The longer explanation and its checkbox appear only when something was imported and the
  	// preference allows it.
  	if((finalCount != 0) && SystemPreferences.getShowImportCompleteMessage()) {
  		strMessage += "<p><p>"
			+ "The system has loaded in the preview thumbnails from<p>"
        	+ "your high-res images, which you can start working<p>"
        	+ "with in the software. Please note that the preview<p>"
        	+ "thumbnails are only as accurate as the program that<p>"
        	+ "embedded the thumbnail is.<p><p>"

        	+ "The progress bar in the upper right of the screen<p>"
        	+ "shows the progress of updating the thumbnails from<p>"
        	+ "your high-resolution files. This process will<p>"
        	+ "provide a better quality thumbnail and ensure the<p>"
        	+ "thumbnails accuracy. After the progress bar has<p>"
        	+ "finished you may want to review any changes you made<p>"
        	+ "using the preview thumbnails, to ensure it is<p>"
        	+ "accurately applied to the updated thumbnail.";

  		//show a checkbox to not show this message again
		JCheckBox jcb = new JCheckBox("Do not show me this message again.");

		jcb.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The preference is the inverse of the box and is saved at once, so unticking
					// it again turns the message back on.
					SystemPreferences.setShowImportCompleteMessage(!((JCheckBox) e.getSource()).isSelected());

					//we should save preferences now
					SystemPreferences.saveSystemPreferences();
				}
			}
		);

		JPanel p = new JPanel();
   		p.setLayout(new BorderLayout());

   		JLabel l = new JLabel(strMessage);

   		p.add(l, BorderLayout.CENTER);
   		p.add(jcb, BorderLayout.SOUTH);

		JOptionPane.showMessageDialog(parentComponent, p, title, JOptionPane.INFORMATION_MESSAGE);
	}
  }

  public void stopImport()
  {
  	this.keepGoing = false;
  }

  /**
   * With bRemember true, later duplicates in this run are renamed automatically instead of asking.
   */
  final ImageData setImageNewName(String strNewName, boolean bRemember)
  {
   	this.bRememberRename = bRemember;
   	return addImage(this.files[this.intCount], strNewName, this.impInstance.getTimeStamp());
  }

  /**
   * With bRemember true, later duplicates in this run are skipped silently.
   */
  final void skipImage(boolean bRemember)
  {
   	this.bRememberSkip = bRemember;
	this.intCount++;
  }

  private Set getUpperCaseProjectImageNames()
  {
      return getUpperCaseProjectImageNames(this.iProj);
  }

  /**
   * Looks up each name the project lists, takes its ImageData name and upper-cases it so later
   * lookups ignore case.
   */
  private static Set getUpperCaseProjectImageNames(ImageProject iProj)
  {
      Set names = new HashSet();
      Iterator itr = iProj.getAllImageNames().iterator();

      while(itr.hasNext()) {
          names.add(iProj.getImageData((String)itr.next()).getName().toUpperCase());
      }

      return names;
  }

  /**
   * Returns the name unchanged if it is free; otherwise adds "_N" before the last dot, counting N
   * up from 1. For "IMG.jpg" when "IMG.JPG" and "IMG_1.JPG" are taken, it tries "IMG_1.jpg", then
   * returns "IMG_2.jpg".
   */
  private String createNewImageName(String strOldName)
  {
  	String strNewName = strOldName;
  	int ct = 1;

  	// Each try is built from the original name, so suffixes replace each other instead of piling
  	// up.
  	while(allImageNames.contains(strNewName.toUpperCase())) {
  		strNewName = new StringBuffer(strOldName.substring(0,
    		strOldName.lastIndexOf("."))).append("_").append(String.valueOf(ct)).append(
    			strOldName.substring(strOldName.lastIndexOf(".")))
      			.toString(); 
  		ct++;
  	}

  	return strNewName;
  }

   /**
    * Dialog asking whether an image whose name already exists in the
    * project should be renamed, skipped, or the import cancelled.
    */
   public static class RenameImage extends JDialog implements Runnable
   {
   		File file = null;
   		ImportDirectory iDir = null;
   		boolean bAddingFolder = false;
   		ImageProject iProj = null;
   		Rectangle rBounds = null;
   		ImageData iData = null;

	   	final ImportDirectory owner;

	    /**
	     * The dialog is owned by the progress dialog; directory and iDir are both the calling
	     * ImportDirectory when it is created from showRename.
	     */
	    public RenameImage(ImportDirectory directory, File file, Rectangle rBounds, boolean bAddingFolder,
    		ImportDirectory iDir, ImageProject iProj)
        {
			super(directory.progressDialog);
			owner = directory;
			this.file = file;
        	this.rBounds = rBounds;
        	this.bAddingFolder = bAddingFolder;
        	this.iDir = iDir;
        	this.iProj = iProj;

        	if(SystemPreferences.isMac) {
                setSize(340, 345);
            } else {
		          setSize(340, 325);
            }

        	setModal(true);
        	// Centres the 340-pixel-wide dialog: 170 is half its width and 152 about half its
        	// height.
        	setLocation((int)(rBounds.getX() + rBounds.getWidth() / 2.0 - 170),
                         (int)(rBounds.getY() + rBounds.getHeight() / 2.0 - 152));

	      	// Closing the window cancels the whole import, not just this image.
	      	addWindowListener(
	         	new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
	                    if(iDir != null) {
	                    	iDir.stopImport();
	                    }

	                    dispose();
                	}
				}
			);
       }

      /**
       * This method is to be run from the swing thread, and NOT
       * from within the actual importing thread.
       */
       public void run()
       {
       		// The name is proposed once, when the dialog is built, and Rename uses exactly this
       		// value.
       		final String strNewName = owner.createNewImageName(file.getName());
       		String strMessage = "<html>There is already an image in this project named the same as image: <p>"
        		+ "<p>"
	    	 	+ file.getName()
	    	 	+ "</p>"
	    	 	+ "<p> </p>"
	    	 	+ "<p>You can rename this image to:<p> <p>"
	    	 	+ strNewName
	    	 	+ "<p> <p>"
	    	 	+ "by pressing the \"Rename\" button (Note: this will not change your original High-Res image's name), or skip adding this image by pressing \"Skip Image\"."
	    	 	+ " If you would like to stop adding images all together, press the \"Cancel\" button.";

	 		//vertical sizes
			double vert = 5;
			double row = 25;
			double fill = 220;

			setTitle("Rename Image?");

			if(SystemPreferences.isMac) {
				fill = 240;
			}

			// Columns are padding, Cancel (75), gap, Skip (105), gap, Rename (90) and padding;
			// rows are padding, the message, the checkbox, padding, the buttons and padding.
			double[][] size = {
        				{ vert, vert, 75, 20, 105, 20, 90, vert, vert, },
        				{ vert, fill, row, vert, row, vert, }
     		};

        	getContentPane().setLayout(new TableLayout(size));
        	getContentPane().add(new JLabel(strMessage), "1,1,7,1");

        	JCheckBox jCheck = new JCheckBox("Remember for the rest of this folder");

			// The remember checkbox and the Skip button appear only for folder imports; otherwise
			// the box stays unticked, so a rename is never remembered.
			if(bAddingFolder) {
				getContentPane().add(jCheck, "1,2,7,2");
			}

			JButton jbtn = new JButton("Cancel");

			jbtn.addActionListener(
                new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						if(iDir != null) {
							iDir.stopImport();
						}

						dispose();
					}
				}
			);

			// With only Cancel and Rename shown, Cancel moves to the middle column.
			if(bAddingFolder) {
				getContentPane().add(jbtn, "2,4");
            } else {
				getContentPane().add(jbtn, "4,4");
            }

			jbtn = new JButton("Skip Image");

			jbtn.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if(iDir != null) {
						iDir.skipImage(jCheck.isSelected());
					}

					dispose();
				}
            });

			if(bAddingFolder) {
				getContentPane().add(jbtn, "4,4");
            }

			jbtn = new JButton("Rename");

			jbtn.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if(iDir != null) {
						// Adds the image under the proposed name right away on the event thread;
						// iData then holds the result for showRename.
						iData = iDir.setImageNewName(strNewName, jCheck.isSelected());
					}

					dispose();
				}
            });

			getContentPane().add(jbtn, "6,4");
        	getContentPane().validate();
			setVisible(true);
       }

       /**
        * Null unless Rename was pressed and the import succeeded.
        */
       public ImageData getImageData() {
       		return iData;
       }
	}
}
