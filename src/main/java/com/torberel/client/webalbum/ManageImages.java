/*
 * Shows two panes, the project's images on the left and the online event's groups on the right,
 * and lets the user move images between them and push the result to the server. The Save button
 * opens the modal AlbumImageOptions dialog. Its Continue button calls updateAlbum, which checks
 * the image limit and empty groups on the event thread. A background thread then sends the group
 * list and uploads three sizes of each image it is told to upload, plus a crop mask. The worker
 * thread and the event thread share progBar and bCancelUpload: closing the progress dialog asks
 * the user, and a Yes sets the flag, which the worker checks around each image.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.ProgressBarDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import layout.TableLayout;

/**
 * Acts as the listener for every button it creates; actionPerformed tells them apart by component
 * name, not by label.
 */
public class ManageImages extends JPanel implements ActionListener {
	
	private ImageProject iProj = null;
	/**
	 * Both panes are built with the project and this panel; the right pane's bWebAlbumModified
	 * flag is read and written directly by this class.
	 */
	private AvailableImages availableImagesDisp = null;
	private SelectedImages selectedImagesDisp = null;
	
	private WebAlbumManager webAlbumManager1 = null;
	private String strAlbumID = null;
	/**
	 * Replaced by showProgBar on each update and used by the worker thread, the close handler and
	 * cancelUpload; it stays null until the first update, and the upload path checks for null
	 * before each use.
	 */
	ProgressBarDialog.ThreadDialog progBar = null;
	
		
	/**
	 * Set by cancelUpload on the event thread, and by uploadImages itself on an upload error;
	 * reset at the start of each update and polled by the worker before and after each image.
	 * Being volatile makes a write on one thread visible to the other.
	 */
	volatile boolean bCancelUpload = false;
	private String photographerID = null;
	
	/**
	 * Lets previewEvent show its close-the-browser note only after the first successful preview
	 * from this panel.
	 */
	private boolean bCloseBrowserWarningShown = false;
	
	/**
	 * The panes must exist before buildPanel, which places them in the layout.
	 */
	public ManageImages( ImageProject iProj, WebAlbumManager manager, String albumID, String photographerID ) {
		super();
		this.iProj = iProj;
		webAlbumManager1 = manager;
		strAlbumID = albumID;
		this.photographerID = photographerID;
		availableImagesDisp = new AvailableImages( iProj, this );
		selectedImagesDisp = new SelectedImages( iProj, this );
		buildPanel();
	}
	
	
	/**
	 * In TableLayout sizes, values from 0 to 1 are shares of the leftover space, -1 fills what
	 * remains, and larger numbers are pixels; constraints read column,row, optionally followed by
	 * alignments or an end cell.
	 */
	private void buildPanel() {
		// Macs get a taller top row for the action buttons.
		double dbH = SystemPreferences.isMac ? 28 : 25;
		// Columns are margin, left pane, gap, 50-pixel arrow column, gap, right pane, margin; rows
		// are margin, action buttons, pane titles, panes, margin.
		double[][] size = {
				{10, .5, 10, 50, 10, .5, 10},
				{10, dbH, 30, -1, 10}
		};
		setLayout(new TableLayout(size));

		add(availableImagesDisp, "1,3");
		add(selectedImagesDisp, "5,3");
		// The two arrow buttons sit in 28-pixel rows, centred vertically by the filling rows above
		// and below them.
		double [][] size2 = {
				{-1},
				{-1, 28, 10, 28, -1}
		};
		JPanel btnPanel = new JPanel(new TableLayout(size2));
		JButton jbtn = new JButton(">>");
		jbtn.setName("addselectedimages");
		jbtn.addActionListener(this);
		btnPanel.add(jbtn, "0,1");
		
		jbtn = new JButton("<<");
		jbtn.setName("removeselectedimages");
		jbtn.addActionListener(this);
		btnPanel.add(jbtn, "0,3");
		add(btnPanel, "3,3");
		
		// Pixel widths of the Return, Save and Preview buttons; the .55 and .45 columns split the
		// spare width, so the group sits slightly right of centre.
		double db1 = 80;
		double db2 = 210;
		double db3 = 140;
		if (SystemPreferences.isMac) {
			db1 = 90;
			db2 = 225;
			db3 = 120;
		}
		
		double[][] size3 = {
			{.55, db1, 20, db2, 20, db3, .45},
			{-1}
		};
		btnPanel = new JPanel(new TableLayout(size3));

		JButton rtnBtn = new JButton("< Return");
		rtnBtn.setName("returntomanagealbum");
		rtnBtn.addActionListener(this);
		btnPanel.add(rtnBtn, "1,0");
		jbtn = new JButton("Save Changes & Update Server");
		jbtn.setName("savechangesandupdate");
		jbtn.addActionListener(this);
		btnPanel.add(jbtn, "3,0");
		jbtn = new JButton("Preview Event");
		jbtn.setName("previewevent");
		jbtn.addActionListener(this);
		btnPanel.add(jbtn, "5,0");
		// Titles go in row 2, centred and bottom-aligned over their panes.
		add(new JLabel(new StringBuffer("<html><font size=4><b>Images In ").append(iProj.getProjectName()).toString()), "1,2,c,b");
		add(new JLabel("<html><font size=4><b>Online Event Images"), "5,2,c,b");
		// The action buttons span columns 1 through 5 of the top row.
		add(btnPanel, "1,1,5,1");
		validate();
		
	}
	
	/**
	 * This method returns the user to the previous state of managing the 
	 * online event 
	 */
	private void returnToManageAlbum( Component comp ) {
		// This class sets the flag in addSelectedImages and clears it once updateAlbum has sent
		// the group list; with the flag clear, the user leaves without a prompt.
		if( selectedImagesDisp.bWebAlbumModified ) {
			String msg = "<html><b>Return without saving changes?</b><p><p>To save the changes you made to your online you must push <p>the Save Changes & Update Server button. Returning to Edit Event<p>without doing so will return the online event to the state it was <p>last saved in.<p><p>Press Yes to return without saving, and No to stay on this screen.";
			String[] options = { "Yes", "No" };
			int n = JOptionPane.showOptionDialog( comp, msg, "Return without saving?", 
			    			  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
			    			  null, options, options[1]);
			
			// Index 1 is "No", also the default choice, which keeps the user on this screen; Yes
			// falls through.
			if( n == 1 )
				return;
		} 
		
		
			// Nothing is sent to the server on the way out.
			webAlbumManager1.showBrowser(null, null);
		
	}
	
	
	public void updateLightTables() {
		availableImagesDisp.setImageList(availableImagesDisp.getImageList());
		selectedImagesDisp.setImageList( selectedImagesDisp.getImageList() );
	}
	
	public String getAlbumID() {
		return strAlbumID;
	}
	
	public String getPhotographerID() {
		return photographerID;
	}
	
	public WebAlbumManager getWebAlbumManager() {
		return webAlbumManager1;
	}
	
	
	/**
	 * Images are added to whichever group is current on the right. With no group, the user is told
	 * to make one and nothing changes. Setting bWebAlbumModified makes returnToManageAlbum ask
	 * before leaving.
	 */
	public void addSelectedImages() {
		WebAlbumGroup group = (WebAlbumGroup)selectedImagesDisp.getCurrentGroup();
		if( group == null ) {
			String strMessage = "Please add a group using the \"+\" button";
			SwingUtils.showMessageLater( this, strMessage, "Add Group", JOptionPane.WARNING_MESSAGE );
			return;
		}
		
		group.addImages( availableImagesDisp.getLightTable().getSelectedImages() );
		selectedImagesDisp.getLightTable().repaint();
		selectedImagesDisp.bWebAlbumModified = true;
		
	}
	
	
	private void removeSelectedImages() {
		selectedImagesDisp.removeSelectedImages();
		
	}
	
	
	/**
	 * Opens the first preview domain of the online event in the browser.
	 */
	private void previewEvent() {
		// error keeps the browser note from appearing after a failed preview.
		boolean error = false;
		try {
			// Only the first domain returned is opened.
			ArrayList list = WebAlbumUtils.getAlbumPreviewDomains( strAlbumID );
			String path = (String)list.get( 0 );
			
			WebAlbumUtils.openBrowser( path );
		} catch( IOException ioe ) {
			String msg = new StringBuffer( "ERROR: There was a problem trying to preview the online event. <p>"
					).append( "Please try again. If this problem persists, please report this <p>"
					).append( "error to Acme Photo :<p><p>"
					).append( ioe ).toString();
			SwingUtils.showMessageLater( webAlbumManager1, msg, "Error Previewing", JOptionPane.ERROR_MESSAGE );
			error = true;
			ioe.printStackTrace();
		}
		
		if( !error && !bCloseBrowserWarningShown ) {
			String msg = new StringBuffer( "<html><b>PLEASE NOTE:</b> We highly recommend that you close your browser after <p>"
					).append( "every time you use Preview Event. This will ensure that your browser <p>"
					).append( "is not saving any of the old information, and you are always viewing <p>"
					).append( "the most recent changes." ).toString();
			SwingUtils.showMessageLater( webAlbumManager1, msg, "Close Browser After Preview", JOptionPane.INFORMATION_MESSAGE );
			
			bCloseBrowserWarningShown = true;
		}
	}
	
	
	public SelectedImages getSelectedImagesDisplay() {
		return selectedImagesDisp;
	}
	
	/**
	 * Both checks run on the calling event thread, because each may show a modal choice or
	 * message; only after they pass does the server work move to a new thread. bResetAlbum comes
	 * from AlbumImageOptions and is true when either image option was toggled.
	 */
	private void updateAlbum( final boolean bResetAlbum ) {
		if( checkTooManyImages() )
			return;
		
		if( checkForEmptyGroups() )
			return;
		
		Thread t = new Thread( new Runnable() {
			public void run() {
				try {
					// Upload the information to the server so that we can upload the images
					// and then start uploading the images
					bCancelUpload = false;
					/*
					 * If the user chose to save changes and update, then we will show the 
					 * uploading progress bar
					 */
					showProgBar();
					// A reset first sends an empty group list, then the real list below.
					if( bResetAlbum ) {
						/*
						 * This is for when the users want to resize their images or use different
						 * croping.
						 */
						WebAlbumUtils.updateAlbum( strAlbumID, new ArrayList() );
					}
					System.err.println(new StringBuffer(String.valueOf(strAlbumID)).append(" ").append(selectedImagesDisp.getGroupList()).toString());
					// The returned list is treated as the names of images to upload; its size sets
					// the progress maximum and title, e.g. 1 gives "Uploading 1 image." and 12
					// gives "Uploading 12 images.".
					ArrayList list = WebAlbumUtils.updateAlbum( strAlbumID, selectedImagesDisp.getGroupList() );
					
					// Cleared right after the group list is sent. A later error then picks the
					// message saying the groups were saved, and returning no longer prompts.
					selectedImagesDisp.bWebAlbumModified = false;
					if( progBar != null ) {
						int size = list.size();
						progBar.setMaximum( size );
						String img = ( size == 1 ? " image." : " images." );
						progBar.setTitle( "Uploading " + size + img );
					}
					
					// Mark the upload as incomplete, upload the images and, unless the
					// upload was canceled, mark it complete and show a success dialog
					WebAlbumUtils.setImageUploadStatus( strAlbumID, false );
					uploadImages( list );
					
					if( progBar != null )
						progBar.dispose();
					
					// uploadImages sets bCancelUpload itself on an upload error, so a failed image
					// also leaves the status false and suppresses the success message.
					if( !bCancelUpload ) {
						WebAlbumUtils.setImageUploadStatus( strAlbumID, true );
						SwingUtils.showMessageLater( webAlbumManager1, "Update Success!", "Success", JOptionPane.INFORMATION_MESSAGE );
						
					}
				} catch( IOException ioe ) {
					// If bWebAlbumModified is still true, the failure came before the group list
					// was saved, so the not-updated message is shown; otherwise only image uploads
					// were left.
					ioe.printStackTrace();
					System.err.println(new StringBuffer( "THERE WAS A PROBLEM UPDATING THE SERVER WITH THE ALBUM CHANGES" ).append( ioe ).toString());
					/*
					 * Display a message to the user informing them that there was
					 * an error communicating with the webAlbum server. 
					 */
					if( selectedImagesDisp.bWebAlbumModified )
						showUpdateAlbumConnectionError();
					else 
						showUploadConnectionError();
					
					if( progBar != null )
						progBar.dispose();
				}
				
			}
		});
		t.start();
	}
	
	
	/**
	 * Walks the names in order. For each one the project knows, it uploads a 700-pixel zoom image,
	 * a 420-pixel image scaled from that zoom image, and a 125-pixel thumb, then saves the crop
	 * mask. ct counts the names handled, found or not, and becomes the progress value.
	 */
	private void uploadImages( ArrayList list ) {
		int ct = 1;
		System.err.println(new StringBuffer("\nList:\n ").append(list).toString());
		for( Iterator itr = list.iterator(); itr.hasNext(); ) {
			System.err.println("*****LOOP*****");
			String name = (String)itr.next();
			
			// cancelUpload only sets the flag, so an image already uploading finishes before this
			// check stops the loop.
			if( progBar != null ) {
				if( bCancelUpload ) {
					progBar.dispose();
					return;
				}
				progBar.setString( name );
			}
			// Get all the images we need and upload them
			
			ImageData iData = iProj.getImageData( name );
			// Names the project does not know are logged and skipped but still count toward
			// progress.
			if( iData != null ) {
				try {
					BufferedImage bi = getLowResZoomAlbumImage( iData );
					System.err.println(new StringBuffer("uploadImages ").append(name).toString());
					WebAlbumUtils.uploadImage( name, bi, "zoom", strAlbumID, photographerID, null );
					
					// Scaled from the zoom image bi, so it carries the same crop and watermark.
					WebAlbumUtils.uploadImage( name, getLowResAlbumImage( bi ), "low_res", strAlbumID, photographerID, null );

					WebAlbumUtils.uploadImage( name, getThumbAlbumImage( iData ), "thumb", strAlbumID, photographerID, null );
					saveWebAlbumCropMask( iData, strAlbumID );
					
				} catch( IOException ioe ) {
					ioe.printStackTrace();
					System.err.println(new StringBuffer( "ERROR WHEN TRYING TO UPLOAD IMAGE " ).append( ioe ).toString());
					/*
					 * Stop the uploading process and then show a dialog telling the user that
					 * the connection was lost
					 */
					showUploadConnectionError();
					// Setting the flag stops the caller from marking the upload complete or
					// showing success.
					bCancelUpload = true;
					return;
				}
			} else
				System.err.println("THE USER IS TRYING TO UPLOAD AN IMAGE THAT THEY SOMEHOW GOT " +
						"IN THEIR WEB ALBUM BUT DO NOT HAVE IN THIER PROJECT " );
			
			if( progBar != null ) {
				if( bCancelUpload ) {
					progBar.dispose();
					return;
				}
					
				progBar.setValue( ct );
			}
			ct++;
			
		}
	}
	
	
	/**
	 * Used for failures before the group list reached the server.
	 */
	private void showUpdateAlbumConnectionError() {
		String msg = "<html><b>WARNING: Connection to the online event server was lost!</b><p><p>"
			+ "PLEASE NOTE: the online event server has NOT been updated with the <p>"
			+ "groups and image sequences you have chosen.<p><p>"
			+ "We recommend that you wait a minute and try to Save Changes & Update <p>"
			+ "Server again. If this problem persists please try to restart the <p>"
			+ "program. If you experience continued problems please notify use <p>"
			+ "by emailing upload_error@acmephoto.example.<p><p>"
			+ "If you cannot reconnect to save your changes, the online event will <p>"
			+ "be restored to its last state it that was saved in.";
		
		SwingUtils.showMessageLater( webAlbumManager1, msg, "Connection lost", JOptionPane.ERROR_MESSAGE );
		
	}
	
	/**
	 * Used for failures after the groups were saved, while images were uploading.
	 */
	private void showUploadConnectionError() {
		String msg = "<html><b>WARNING: Connection to the online event server was lost!</b><p><p>"
			+ "PLEASE NOTE: the online event server has been updated with the <p>"
			+ "groups and image sequences you have chosen. All that is left is <p>"
			+ "upload the images to the server that are not there yet. <p>"
			+ "You can stop this process and resume the image upload at <p>"
			+ "any time by pressing the Save Changes & Update Server button again. <p><p>"
			+ "We recommend that you wait a minute and try to Save Changes & Update <p>"
			+ "Server again. If this problem persists please try to restart the <p>"
			+ "program. If you experience continued problems please notify use <p>"
			+ "by emailing upload_error@acmephoto.example.";
		
		SwingUtils.showMessageLater( webAlbumManager1, msg, "Connection lost", JOptionPane.ERROR_MESSAGE );
	}
	
	
	/**
	 * Returns true to stop the update. Example: a maximum of 50 with 53 selected asks the user to
	 * remove 3; 50 of 50 passes.
	 */
	private boolean checkTooManyImages() {
		try {
			int max = WebAlbumUtils.getMaxNumAlbumImages( strAlbumID );
			int total = selectedImagesDisp.getTotalNumSelectedImages();
			
			if( total <= max )
				return false;
			
			String msg = new StringBuffer( "<html>You have selected too many images to put in your online <p>"
					).append( "event. This event can have " 
					).append( max 
					).append( " images. Please remove <p>"
					).append( total - max 
					).append( " images and then try to update again."
					).toString();
			
			SwingUtils.showMessageLater( webAlbumManager1, msg, "Too many images", JOptionPane.WARNING_MESSAGE );
			return true;

		} catch( IOException ioe ) {
			// When the limit cannot be read, the group list is still pushed so the server holds
			// the user's groups, and the update is stopped either way; note tells the user whether
			// that push worked.
			ioe.printStackTrace();
			
			boolean saved = true;
			String note = "PLEASE NOTE: the online event server has been updated with the <p>"
				+ "groups and image sequences you have chosen. All that is left is <p>"
				+ "upload the images to the server that are not there yet, but <p>"
				+ "first we must find out how many images your online event can hold. <p><p>";
			
			try {
				WebAlbumUtils.updateAlbum( strAlbumID, selectedImagesDisp.getGroupList() );
			} catch( Exception e ) {
				e.printStackTrace();
				saved = false;
				note = "PLEASE NOTE: the online event server has NOT been updated with the <p>"
					+ "groups and image sequences you have chosen due to a connection problem <p>"
					+ "with the server. <p><p>";
			}
			
			System.err.println(new StringBuffer( "ERROR TRYING TO GET THE MAX NUMBER OF IMAGES FROM UP ON THE SERVER " ).append( ioe ).toString());
			String msg = new StringBuffer( "<html><b>WARNING: There was an error trying to determine the max number <p>"
					).append( "of images that this online event can hold!</b><p><p>"
					).append( note 
					).append( "Please report this problem by emailing us at : <p><p>"
					).append( "max_event_images@acmephoto.example<p><p>"
					).append( "or calling us using the phone number provided on the contact page <p>"
					).append( "on our web site. Sorry for the inconvenience."
					).toString();
			SwingUtils.showMessageLater( webAlbumManager1, msg, "Server problem", JOptionPane.ERROR_MESSAGE );
			return true;
		}
	}
	
	
	/**
	 * Returns true only when the user picks Cancel; no groups, no empty groups, or Continue all
	 * return false.
	 */
	private boolean checkForEmptyGroups() {
		// Walking a copy lets removeGroup change the display's list without disturbing the loops
		// below.
		ArrayList groups = new ArrayList( selectedImagesDisp.getGroupList() );
		
		// If there are no groups then it is okay to update.
		if( groups.size() == 0 )
			return false;
		
		WebAlbumGroup group;
		boolean b = false;
		for( Iterator itr = groups.iterator(); itr.hasNext(); ) {
			group = (WebAlbumGroup)itr.next();
			if( group.getImageList().size() == 0 ) {
				b = true;
				break;
			}
		}
		
		if( b ) {
			// Then we have to show the user that there are empty groups
			
			String msg = 
				"<html>Warning: We have detected that you have one or more <p>" +
				"groups that do not have any images in them. If you <p>" +
				"continue these groups will be removed. Press Cancel <p>" +
				"to stop updating the online event server and keep the <p>" +
				"groups, or Continue to remove the groups and continue <p>" +
				"updating the online event server.";
			String[] choices = { "Cancel", "Continue" };
			// Choices are indexed 0 for Cancel and 1 for Continue, with Continue as the default;
			// JOptionPane.OK_OPTION is 0, so the test below matches Cancel.
			int n = JOptionPane.showOptionDialog( webAlbumManager1, msg, "Remove Empty Groups?", JOptionPane.YES_NO_OPTION,
								          JOptionPane.WARNING_MESSAGE, null, choices, choices[1] );
			if( n == JOptionPane.OK_OPTION )
				return true;  // To cancel the update
			
			// Now we will remove the empty groups
			ArrayList emptyGroups = new ArrayList();
			for( Iterator itr = groups.iterator(); itr.hasNext(); ) {
				group = (WebAlbumGroup)itr.next();
				// Continue removes every empty group from the display before the update goes on.
				if( group.getImageList().size() == 0 )
					selectedImagesDisp.removeGroup( group );
			}
			// Continue updating the event to the server
			
		} else 
			return false; // Don't prevent the update.
		
		return false;
	}
	
	
	
	/**
	 * Starts from the cropped or full low-res image, depending on the crop preference, then scales
	 * its longer side to 700 pixels, e.g. 1400x1050 with scale 0.5 gives 700x525; a smaller source
	 * is scaled up.
	 */
	private BufferedImage getLowResZoomAlbumImage( ImageData iData ) {
		BufferedImage bi = null;
		/*
		 * we need to get the zoom low res image the same way it is 
		 * done for a thumbnail. we first start out scaling the image to
		 * a 700 pixel thumbnail. We must also calculate the size the
		 * work side needs to be
		 */
		if( WebAlbumPreferences.getShowCroppedImage() ) {
			CropSet cSet = iData.getDefaultCropSet( iProj.getOrder() );
			bi = iData.getCroppedLowResImage( cSet );
		} else
			bi = iData.getLowResImage();
		
		double side = Math.max( bi.getWidth(), bi.getHeight() );
		double scale = 700d/side;
		bi = ImageUtils.scaleImageHQ( bi, scale );
		
		/*
		 * We also need to check if the accout wants a watermak placed on
		 * it. If it is required, get and place it now
		 */
		if( WebAlbumPreferences.getShowWatermark() )
			bi = ImageUtils.watermarkImage( bi, "Proof", (float)0.5, 1.5 );
		
		
		return bi;
	}
	
	
	/**
	 * Scales the longer side to 420 pixels; given the 700-pixel zoom image the scale is 0.6, so
	 * 700x525 becomes 420x315.
	 */
	private BufferedImage getLowResAlbumImage( BufferedImage bi ) {
		double side = Math.max( bi.getWidth(), bi.getHeight() );
		double scale = 420d/side;
		bi = ImageUtils.scaleImageHQ( bi, scale );
		
		return bi;
	}

	
	/**
	 * Thumbs target 125 pixels on the longer side and use the same crop choice as the zoom image.
	 */
	private BufferedImage getThumbAlbumImage( ImageData iData ) {
		BufferedImage bi = null;
		if( WebAlbumPreferences.getShowCroppedImage() ) {
			CropSet cSet = iData.getDefaultCropSet( iProj.getOrder() );
			bi = iData.getCroppedThumbImage( cSet );
		} else
			bi = iData.getThumbImage();
		
		double side = Math.max( bi.getWidth(), bi.getHeight() );
		
		double scale = 125d/side;
		// Scaling is skipped when the factor is within 1% of 1: a 126-pixel side gives about 0.992
		// and is kept, while a 127-pixel side gives about 0.984 and is scaled.
		if( Math.abs( scale - 1d ) > .01 )
			bi = ImageUtils.scaleImageHQ( bi, scale );
		return bi;
	}
	
	private void showProgBar() {
		// Called from the worker thread. The new dialog replaces any earlier one in progBar and is
		// handed to invokeLater, while this method goes on configuring it.
		progBar = new ProgressBarDialog.ThreadDialog( webAlbumManager1.getImageMain(), 100, true );
		SwingUtilities.invokeLater( progBar );
		
		// Closing the window does nothing by itself; the listener below asks first, and the dialog
		// closes only through dispose.
		progBar.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE);
		progBar.setStringPainted( true );
		
		progBar.addWindowListener( new WindowAdapter() {
			
			public void windowClosing( final WindowEvent e) {
				try {
					// The question is posted to the event queue rather than asked inside the close
					// event.
					SwingUtilities.invokeLater( new Runnable() {
						
						public void run() {
							/*
							 * When the progress window is closing, verify wth the user that they
							 * definitely want to cancel the upload. If the upload was already
							 * canceled, just close the progress window.
							 */
							if( bCancelUpload ) {
								// After a cancel, a further close while the last image finishes
								// just disposes the dialog.
								progBar.dispose();
								return;
							}
							
							String strMessage = "<html><b>Do you want to stop uploading images?</b><p><p>" +
									"PLEASE NOTE: the online event server has been updated with the <p>" +
									"groups and image sequences you have chosen. All that is left is <p>" +
									"upload the images to the server that are not there yet. <p>" +
									"You can stop this process and resume the image upload at <p>" +
									"any time by pressing the Save Changes & Server button again. <p><p>" +
									"Pressing Yes will stop uploading images, and pressing No will <p>" +
									"continue with the upload process.<p>";
							
							String[] strOptions = { "Yes", "No" };
							int n = -1;
							try {
								n = JOptionPane.showOptionDialog( progBar, strMessage, "Stop Image Upload?", JOptionPane.OK_CANCEL_OPTION, 
									   JOptionPane.WARNING_MESSAGE, null, strOptions, strOptions[1] );
							} catch( Error e ) {
								e.printStackTrace();
								System.err.println(new StringBuffer( " ERROR TRYING TO SHOW THE CANCEL UPLOAD DIALOG " ).append( e ).toString());
							}
							
							// Option 0 is Yes; No, a closed prompt or a failed dialog (n stays -1)
							// all keep the upload going.
							if( n == JOptionPane.YES_OPTION )
								cancelUpload();
						}
						
					});
				} catch( Exception er ) {
					er.printStackTrace();
					System.err.println(new StringBuffer( "COULD NOT WAIT " ).append( er ).toString());
				}
			}
			
		});
	}
	
	
	/**
	 * Only requests the stop; the worker notices it at its next check in uploadImages and disposes
	 * the dialog there.
	 */
	final void cancelUpload() {
		bCancelUpload = true;
		if( progBar != null )
			progBar.setString( "Canceling upload. Please wait..." );
	}
	

	
	/**
	 * Saves a crop mask for the image on the server: the image's default
	 * crop set when cropped images are shown, otherwise a default crop set
	 * created from the order number.
	 */
	private void saveWebAlbumCropMask( ImageData iData, String albumID ) {
		CropSet cSet = null;
		Order iOrder = iProj.getOrder();
		if( WebAlbumPreferences.getShowCroppedImage() )
			cSet = iData.getDefaultCropSet( iOrder );
		else
			cSet = iData.createDefaultCropSet( iOrder.getOrderNumber() );
		
		try {
			// A failed save is only logged, so later images keep uploading.
			WebAlbumUtils.saveWebCropSet( albumID, iData, cSet.toSaveToken(), iProj.getProjectDir() );
		} catch( IOException excep ) {
			System.err.println(new StringBuffer( " there was an error saving the crop mask " ).append( excep ).toString());
			excep.printStackTrace();
		}
	}
	
	/**
	 * Dispatches on the names set in buildPanel. Save does not upload directly: it opens the modal
	 * AlbumImageOptions, whose Continue calls updateAlbum.
	 */
	public void actionPerformed( ActionEvent ae ) {
		String s = ((Component)ae.getSource()).getName();
		if( s.equals( "addselectedimages" ) )
			addSelectedImages();
		else if( s.equals( "removeselectedimages" ) )
			removeSelectedImages();
		else if( s.equals( "returntomanagealbum" ) ) {
			JButton rtnBtn = (JButton)ae.getSource();
			returnToManageAlbum( rtnBtn );
		} else if( s.equals( "savechangesandupdate" ) )
			new AlbumImageOptions( this );
		else if( s.equals( "previewevent" ) )
			previewEvent();
	}
	
	
	/**
	 * Its checkboxes write WebAlbumPreferences as soon as they are clicked. Cancel or closing the
	 * window reloads the stored preferences to undo those writes; Continue saves them and starts
	 * the update.
	 */
	private static class AlbumImageOptions extends JDialog 
	                                       implements ActionListener,
	                                                  WindowListener {
		private boolean bChangesMade;
		private JDialog dialog;
		final ManageImages owner;
		
		public AlbumImageOptions( ManageImages images ) {
			// Modal over the main window, so the setVisible call at the end blocks the constructor
			// until the dialog is disposed.
			super( images.webAlbumManager1.getImageMain(), true );
			owner = images;
			bChangesMade = false;
			dialog = null;
			
			dialog = this;
			// Closing is routed to windowClosing, which treats it as Cancel.
			setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
			setTitle( "Image Options" );
			addWindowListener( this );
			
			JPanel pnl = getContent();
			
			getContentPane().add( pnl );
			
			setSize( 400, 250 );
			
			Point pt = SwingUtils.getLocationRelativeTo( dialog, images.webAlbumManager1 );
			setLocation( pt );
			setResizable( false );
			setVisible( true );
		}
		
		
		private JPanel getContent() {
			// Rows hold the title, crop box, a spacer, the watermark note, the watermark box, a
			// filling gap and the buttons.
			double[][] size = {
				{10, .5, 90, 30, 100, .5, 10},
				{10, 35, 30, 20, 45, 30, -1, 27, 10}
			};
			
			JPanel pnl = new JPanel( new TableLayout( size ) );
			
			String str = "<html><font size=4><b>Select Image Options";
			pnl.add( new JLabel( str ), "1,1,5,1" );
			
			String title = "<html>Crop images for the online event using the first Crop Mask " +
			"in each image's list of Crop Masks.";
			JCheckBox jcCropImage = new JCheckBox( title );
			jcCropImage.setSelected( WebAlbumPreferences.getShowCroppedImage() );
			jcCropImage.setName( "cropped" );
			jcCropImage.addActionListener( this );
			pnl.add( jcCropImage, "1,2,5,2" );
			
			
			String strMessage = "<html>The \"Proof\" watermark will be centered horizontally and in the " +
					"bottom half of the image vertically.";
			pnl.add( new JLabel( strMessage ), "1,4,5,4" );
			
			title = "<html>Put a \"Proof\" watermark on the low-resolution images displayed in the event.";
			JCheckBox jcProof = new JCheckBox( title );
			jcProof.setSelected( WebAlbumPreferences.getShowWatermark() );
			jcProof.setName( "watermark" );
			jcProof.addActionListener( this );
			pnl.add( jcProof, "1,5,5,5" );
			
			JButton jbtn = new JButton( "Cancel" );
			jbtn.setName( "cancel" );
			jbtn.addActionListener( this );
			pnl.add( jbtn, "2,7" );
			
			jbtn = new JButton( "Continue" );
			jbtn.setName( "save" );
			jbtn.addActionListener( this );
			jbtn.grabFocus();
			pnl.add( jbtn, "4,7" );
			
			return pnl;
		}
		
		
		/**
		 * Reloading only when something was toggled restores the stored values the checkboxes
		 * overwrote.
		 */
		private void cancel() {
			if( bChangesMade )
				WebAlbumPreferences.reloadPreferences();
			
			setVisible( false );
			dispose();
		}
		
		
		/**
		 * bChangesMade becomes the reset flag: toggling either box, even back to its first state,
		 * makes updateAlbum send an empty group list before the real one.
		 */
		private void saveAndClose() {
			if( bChangesMade )
				WebAlbumPreferences.saveWebAlbumPreferences();
			
			owner.updateAlbum( bChangesMade );
			setVisible( false );
			dispose();
		}
		
		
		public void actionPerformed( ActionEvent ae ) {
			String s = ((Component)ae.getSource() ).getName();
			if( s.equals( "cropped" ) ) {
				bChangesMade = true;
				boolean b = ((JCheckBox)ae.getSource()).isSelected();
				WebAlbumPreferences.setShowCroppedImage( b );
			} else if( s.equals( "watermark" ) ) {
				bChangesMade = true;
				boolean b = ((JCheckBox)ae.getSource()).isSelected();
				WebAlbumPreferences.setShowWatermark( b );
			} else if( s.equals( "cancel" ) )
				cancel();
			else if( s.equals( "save" ) )
				saveAndClose();
		}
		
		
		public void windowClosing( WindowEvent we ) {
			cancel();
		}
		
		public void windowOpened( WindowEvent we ) {}
		public void windowIconified( WindowEvent we ) {}
		public void windowDeiconified( WindowEvent we ) {}
		public void windowDeactivated( WindowEvent we ) {}
		public void windowClosed( WindowEvent we ) {}
		public void windowActivated( WindowEvent we ) {}
		
	}
}
