/*
 * Shows a modal dialog that lists the albums of the current project and deletes the selected one
 * after the user confirms. The constructor builds the dialog, and buildDisplay fills the panel
 * through setAlbumList, which also keeps mapHistory mapping each listed name to its album File.
 * Deletion starts on a worker thread that passes the confirmation and the deletion to the event
 * thread. There, removeAlbumsOrders clears the album's orders, and checkAndCloseAlbum closes the
 * album if it is the one open. The directory is then removed, the album is dropped from the
 * project filing and the list is rebuilt.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.FileUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemResources;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import layout.TableLayout;

/**
 * Provides options for the end-user to manage his album projects. They can 
 * delete the albums he has stored locally.
 */
public class ManageAlbums extends JPanel
{
	JDialog					jDialog 		= null;
	ImageMain				imageMain 		= null;
	/**
	 * Self-reference that lets the anonymous listeners below reach this panel's fields.
	 */
	private ManageAlbums 	manageAlbums	= null;
	private JPanel			jpProgBar		= null;
	private JProgressBar 	jProgBar 		= new JProgressBar();
	JList 					jlAllAlbums		= null;
	/**
	 * Rebuilt by every setAlbumList call; maps each displayed album name to its album File, which
	 * the delete handler looks up.
	 */
	Map 					mapHistory 		= null;
	private File 			fileLastAccessed = null;
	/**
	 * Placeholder entry for an empty project; the delete handler compares the selection against it
	 * so it is never treated as an album name.
	 */
	private static final String strNoAlbums = "You have no Albums.";

	public ManageAlbums(ImageMain imageMain)
	{
		this.manageAlbums = this;
		this.imageMain = imageMain;

		// While the full-screen designer is active, it owns the dialog, so the dialog stacks over
		// that window instead of the main window.
		if (imageMain.getAlbumMain().isInFullScreenAlbumDesigner()){
			this.jDialog = new JDialog(
				imageMain.getAlbumMain().getFullScreenAlbumDesigner(),
				"Manage Albums", true);
		} else {
			this.jDialog = new JDialog(imageMain, "Manage Albums", true);
		}

		// Closing through the window frame goes through close(), the same path as the Close Window
		// button.
		this.jDialog.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				close();
			}
		});
		this.jDialog.getContentPane().setLayout(new GridLayout(1, 1, 0, 0));
        this.jDialog.setSize(new Dimension(500, 390));
		// One cell of 382 by 22 pixels that holds the progress bar; showProgBar places this panel
		// across row 3 of the main layout.
		double[][] progLayout = { {382}, {22} };
		this.jpProgBar = new JPanel(new TableLayout(progLayout));
		this.jpProgBar.add(jProgBar, "0, 0");

		// Create the dialogue
		buildDisplay();
		this.jDialog.getContentPane().add(this);

		// Center the dialog
		Rectangle rBounds = imageMain.getBounds();
		// Puts the dialog's top-left corner 200 px left of and 135 px above the main window's
		// centre; e.g. a 1000x800 window at (0,0) puts it at (300, 265).
		this.jDialog.setLocation(
			(int)((rBounds.getWidth()/2) - 200 + rBounds.getX()),
			(int)((rBounds.getHeight()/2) - 135 + rBounds.getY())
		);

		// The dialog is modal, so setVisible blocks until it is closed, and the constructor
		// returns only after that.
		this.jDialog.setVisible(true);
        this.jDialog.setResizable(false);
	}

	/**
	 * Displays the albums that the coustomer has and provides options for
	 * deleting an existing album.
	 */
	private void buildDisplay(){
		final double gap = 10;
		final double fill = TableLayout.FILL;

		// Columns are margin, 300 px list, 5 px gap, 150 px buttons, 15 px help column and margin.
		// Rows hold the title at row 1 and the buttons from row 3, with a FILL row 11 that
		// stretches the list and the Close button at row 13.
		double[][] size = {
			{gap, 300, gap/2, 150, gap+5, gap},
			{gap, 28, gap/5, gap+5, gap+3, gap, gap+5, gap+3, gap,
				gap+5, gap+29, fill, gap, 28, gap}
		};
		setLayout(new TableLayout(size));
        
		add(new JLabel("<html><font size=+1><b>Your Albums"), "1, 1, 3, 1");
		// Must run before the scroll pane is built, because the first call is what creates
		// jlAllAlbums.
		setAlbumList();
        JScrollPane jsScroll = new JScrollPane(this.jlAllAlbums);
		// The list spans rows 3 to 11 of column 1, so it grows with the FILL row.
		add(jsScroll, "1, 3, 1, 11");

		JButton jbtn = new JButton("<html>Delete Album");
		jbtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				final String strAlbumName =
					(String)manageAlbums.jlAllAlbums.getSelectedValue();
	
				// Null means nothing is selected.
				if (strAlbumName == null){
					String strMessage = "Please select an album to delete.";
					SwingUtils.showMessageLater(
						manageAlbums.jDialog,
						strMessage, 
						"Select Album", 
						JOptionPane.WARNING_MESSAGE
					);
				} else if (strAlbumName.equals(strNoAlbums)){
					String strMessage = "You have no albums to delete.";
					SwingUtils.showMessageLater(
						manageAlbums.jDialog,
						strMessage, 
						"No Albums", 
						JOptionPane.WARNING_MESSAGE
					);
				} else {
					// The worker thread waits in invokeAndWait, so the confirmation dialog and
					// every deletion step below run on the event thread.
					SwingUtils.SwingWorker worker =
						new SwingUtils.SwingWorker(){
							public Object construct() {
								try {
									SwingUtilities.invokeAndWait(
										new Runnable(){
											public void run(){
												String strMessage = "<html>WARNING: Deleting this album will remove all the image orders<p>specific to this album, the album layout, and all of its pages. <p>Pressing \"Delete Album\" will delete the selected album. \"Cancel\" <p>will cancel this operation.";
												String[] strOptions = {"Cancel", "Delete Album"};
												// Index 1 is "Delete Album" and is also the default
												// option; Cancel or closing the dialog gives another
												// value, and then nothing is deleted.
												int choice = JOptionPane.showOptionDialog(
													manageAlbums.jDialog,
													strMessage,
													"Are you sure?",
													JOptionPane.YES_NO_OPTION,
													JOptionPane.WARNING_MESSAGE,
													null,
													strOptions,
													strOptions[1]);

												// If user clicks yes then proceed with deleting album.
												if (choice == 1) {
													manageAlbums.jDialog
														.setCursor(new Cursor(
														Cursor.WAIT_CURSOR)
													);
													try {
														// Resolves the selected name to the File recorded by
														// the last setAlbumList call.
														File file =
															(File)manageAlbums
																.mapHistory
																.get(strAlbumName);
														// Has to run before the directory is deleted,
														// because it reads the album's ".album" preferences
														// file next to this File.
														BuildAlbum buildAlbum =
															removeAlbumsOrders(
																file);
														// Closes the album in the editor if it is the one
														// being deleted, before its files are removed.
														checkAndCloseAlbum(
															file, buildAlbum);
														// Delete the album directory
														// and remove it from the album list
														FileUtils.deleteDir(file.getParentFile());
														File projDir = imageMain.getProject().getProjectDir();

														try
														{
															// If reading the album ID throws
															// NullPointerException, the entry is removed with a
															// null ID instead.
															AlbumFiling.removeAlbum(projDir,file.getName(),buildAlbum.getAlbumPreferences("AlbumNameID"));
														}
														catch (NullPointerException npe)
														{
															AlbumFiling.removeAlbum(projDir, file.getName(), null);
														}

														// Rebuilds the list and mapHistory so the deleted
														// name no longer appears.
														manageAlbums
															.setAlbumList();
													} catch (Exception e) {
														// A failure in any step above skips the steps after
														// it and is reported with the exception text
														// appended.
														e.printStackTrace();
														String strMessage2 =
															new StringBuffer(
																"<html>We were unable to locate the album directory corresonding <p>to this album name. Please restart the program and try again. If this <p>problem persists, please report the following error to TorbeRel.<p>")
																.append(e)
																.toString();
														SwingUtils
															.showMessageLater(
																manageAlbums.jDialog,
																strMessage2, 
																"Could not delete album!",
																JOptionPane
																.ERROR_MESSAGE
															);
													}
													// Restores the normal cursor whether or not the
													// deletion succeeded.
													manageAlbums.jDialog
														.setCursor(new Cursor(
														Cursor.DEFAULT_CURSOR)
													);
												}
											}
										});
								} catch (InterruptedException ie) {
									// An interruption while waiting for the event thread is
									// reported to the user.
									SwingUtils.showMessageLater(
										manageAlbums.jDialog, 
										new StringBuffer(
											"<html>There was a problem getting confirmation for deleteing this album. Please report this following issue to TorbeRel.<p>")
											.append(ie).toString(),
										"Problem Deleting",
										JOptionPane.ERROR_MESSAGE
									);
								} catch (InvocationTargetException iew) {
									// InvocationTargetException wraps an exception thrown inside
									// the Runnable on the event thread; it is logged and also
									// shown to the user.
									System.err.println(new StringBuffer(
										" TROBLE RUNNING THE THREAD TO DELETE ALBUMS ")
										.append(iew).toString());
									SwingUtils.showMessageLater(
										manageAlbums.jDialog, 
										new StringBuffer(
											"<html>There was a problem getting confirmation for deleteing this album. Please report this following issue to TorbeRel.<p>")
											.append(iew).toString(),
										"Problem Deleting",
										JOptionPane.ERROR_MESSAGE
									);
								}
								// The worker's result is not used.
								return null;
							}
						};
					worker.start();
				}
			}
		});

        // The Delete button spans rows 3 and 4 of the 150 px column.
        add(jbtn, "3, 3, 3, 4");

        jbtn = new JButton(SystemResources.getImageIcon("Help16.gif"));
		jbtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				String strMessage = "<html><font size=+1><b>Delete Album FAQ</b><font size=-1><p><p><b>What will happen when I delete an album?</b><p>Deleting the album will remove all files associated with the <p>album. This includes all image orders specific to the album, <p>the album design information, and its pages. <p><p><b>Can I recover a deleted Album?</b><p>We give you a warning when deleting your album, but once deleted, <p>an album cannot be recovered. For this reason it is recommended <p>that you make a backup of your projects. Backing up your projects <p>will also backup your albums and their information, allowing you to <p>restore them at a later date if needed.<p><p><b>Will my high resolution files be affected?</b><p>Your high resolution files will not be deleted or modified in <p>any way.";
				SwingUtils.showMessageLater(
					manageAlbums.jDialog,
					strMessage, 
					"Delete Album FAQ", 
					JOptionPane.PLAIN_MESSAGE
				);
			}
		});
        jbtn.setMaximumSize(new Dimension(15, 15));
        jbtn.setToolTipText("Delete Album FAQ");
        // The help icon sits in the narrow column 4 beside the Delete button.
        add(jbtn, "4, 3");
        
		jbtn = new JButton("Close Window");
        jbtn.setToolTipText("Close the Manage Albums window.");
		jbtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
			    close();
			}
		});
        add(jbtn, "3, 13");
	}

	/**
	 * Sets a JList of all the albums the user has in his current album project.
	 * If the user has no albums, a string showing a "no album" message
	 * is displayed.
	 */
	final void setAlbumList()
	{
		// Retrieve the album names list.
		Object[] objHist = findAvailAlbums();

		// The lookup returns two elements: a list of album names and a Hashtable from name to
		// album File. Both are copied here.
		ArrayList lstHistory = new ArrayList((ArrayList)objHist[0]);
		this.mapHistory = new HashMap((Hashtable)objHist[1]);

		// An empty list gets the placeholder, so the JList is never blank.
		if (lstHistory.size() == 0)
			lstHistory.add(0, strNoAlbums);

		// Create the Jlist for all the albulms stored on-client by the user
		if (this.jlAllAlbums == null)
		{
	        jlAllAlbums = new JList(lstHistory.toArray());
		}
		else
		{
			// Later calls keep the JList that the scroll pane already wraps and replace only its
			// data.
			jlAllAlbums.removeAll();
			jlAllAlbums.setListData(lstHistory.toArray());
		}
        jlAllAlbums.setToolTipText(" This is a list of your albums");
        jlAllAlbums.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/**
	 * Remove the album orders if not locked
	 * @param file - (File) The album file.
	 * @return BuildAlbum - returns BuildAlbum object
	 */
	final BuildAlbum removeAlbumsOrders(File file){
		BuildAlbum buildAlbum = null;

		// Work with the album fileproject path
		try{
			// The preferences file is the album File's absolute path with ".album" appended; e.g.
			// /p/a/Trip gives /p/a/Trip.album.
			File prefsFile = new File(file.getAbsolutePath()+".album");
			Map prefsMap = AlbumFiling.loadAlbumPrefs(prefsFile);
			buildAlbum =
				new BuildAlbum(prefsMap, this.imageMain, prefsFile, true);
			buildAlbum.clearAllPages();
		} catch (Exception e){
			// If loading or construction failed, a minimal BuildAlbum is made so the caller still
			// has an object to query. If the failure came after construction, the loaded object is
			// kept.
			if (buildAlbum == null)
				buildAlbum = new BuildAlbum(imageMain, null);
			buildAlbum.changeCursor(Cursor.DEFAULT_CURSOR);
			String strMessage =
				new StringBuffer("<html>Orders for the album were locked and could not <p>be removed. Please verify that all your order infomation <p>is correct before submitting it to your lab. If you are <p>unable to determine if any conflicts in the order information <p>we recommend that you create a new project to order from.")
				.toString();
			SwingUtils.showMessageLater(
					imageMain, 
					strMessage,
					"Could not remove orders!", 
					JOptionPane.WARNING_MESSAGE
			);
		}

		// Never null when the method returns normally.
		return buildAlbum;
	}

	/**
	 * If the album to be removed matches the current loaded album, then this
	 * removes the reference to that album and closes it.
	 * @param file - (File) The album file
	 * @param buildAlbum - (BuildAlbum) The build album object
	 */
	final void checkAndCloseAlbum(File file, BuildAlbum buildAlbum)
	{

		// With no album open there is nothing to close.
		if (this.imageMain.getAlbumMain().getBuildAlbum() != null)
		{
			String strCurrentAlbum = this.imageMain.getAlbumMain().getBuildAlbum().getAlbumPreferences("AlbumNameID");
			String strDeletingAlbum = buildAlbum.getAlbumPreferences("AlbumNameID");

			// Closes only when both IDs are present and equal; a missing ID on either side leaves
			// the open album alone.
			if ( (strDeletingAlbum != null) && (strCurrentAlbum != null) && (strDeletingAlbum.equals(strCurrentAlbum)) )
				this.imageMain.getAlbumMain().closeAlbumFile();
		}
	}

	/**
	 * Shows the progress bar.
	 */
	private void showProgBar()
	{
		// Adds the progress panel across columns 1 to 5 of row 3 and revalidates so the layout
		// shows it.
		this.add(this.jpProgBar, "1,3,5,3");
		this.validate();
		this.repaint();
	}

	// Closes the window
	public void close()
	{
        // Disposing the modal dialog also lets the constructor's blocked setVisible call return.
        jDialog.dispose();
	}

	// Returns a link to the progress bar
	public JProgressBar getProgBar()
	{
		return this.jProgBar;
	}

	// Retrieves the album list of the current project.
	private Object[] findAvailAlbums()
	{
		// Returns the two-element array of names and name-to-File table that setAlbumList unpacks.
		return AlbumFiling.getAlbumList(this.imageMain.getProject());
	}
}
