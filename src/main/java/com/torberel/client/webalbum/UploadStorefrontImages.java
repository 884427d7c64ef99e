package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LocateImage;
import com.torberel.client.Order;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.network.FileDispatcher;
import com.torberel.ui.DisposableJDialog;
import com.torberel.ui.HyperLinkButton;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.ProgressBarDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import layout.TableLayout;

/**
 * This class uploads project images to an online storefront album.
 */
public class UploadStorefrontImages {

    // Link to the containing image project.
    private ImageProject iProj = null;

    // String album id. This is used to associate web album related files to their images.
	private String strAlbumID = null;

	// The progress dialog showing how far through the upload we are.
	DisposableJDialog progBar = null;

	// Has the upload been cancelled?
	volatile boolean bCancelUpload = false;

	// The photographer's id.
	private String photographerID = null;

	// Whether or not the user has been warned not to close the browser yet.
	private boolean bCloseBrowserWarningShown = false;

    // This is a list of ImageGroups for upload.
	private ArrayList groupList = null;

	// return values for locateAllHighResFiles
	private static final int LOCATE_IMAGES_FAILED = 0;
	private static final int LOCATE_IMAGES_CANCELLED = 1;
	private static final int LOCATE_IMAGES_SUCCEEDED = 2;
	private static final int LOCATE_IMAGES_UNNECESSARY = 3;

    // Link to the parent WebAlbumManager.
    private WebAlbumManager webAlbumManager1 = null;

    // List containing all of the web album IDs currently being uploaded in the background.
    private ArrayList uploadTracker = null;

	public static final String IMAGE_QUALITY_GOOD = "good";
	public static final String IMAGE_QUALITY_BETTER = "better";
	public static final String IMAGE_QUALITY_BEST = "best";
	private String imageQuality = IMAGE_QUALITY_GOOD;
	public static final String IMAGE_SHARPENING_ON = "sharpenchosen";
	public static final String IMAGE_SHARPENING_OFF = "donotsharpen";
	private String imageSharpening = IMAGE_SHARPENING_OFF;

	public UploadStorefrontImages(ImageProject iProj, String groupStr, String albumID,
		String photographerID, WebAlbumManager webAlbumManager1, ArrayList uploadTracker,
		String imageQuality, String sharpeningValue) {

        this.iProj = iProj;
		strAlbumID = albumID;
		this.photographerID = photographerID;
		this.webAlbumManager1 = webAlbumManager1;
		this.uploadTracker = uploadTracker;
		this.imageQuality = imageQuality;
		imageSharpening = sharpeningValue;
System.out.println("UploadStorefrontImages.UploadStorefrontImages(): "+"HERE IN CONSTRUCTOR, QUALITY: "+this.imageQuality);

		groupList = new ArrayList();

		if (groupStr != null)	{
			// StringTokenizer treats '|', '*' and '|' as three separate delimiter characters, not
			// as one "|*|" sequence. A group name that contains either character is split apart,
			// and empty tokens between delimiters are skipped.
			StringTokenizer tok = new StringTokenizer(groupStr, "|*|");

			while (tok.hasMoreTokens())	{
				String groupName = tok.nextToken();
				ImageGroup imageGroup = null;

				if (groupName.equalsIgnoreCase("All Images"))	{
					imageGroup = iProj.getAllGroup();
				} else if (groupName.equalsIgnoreCase("Composite Images")) {
					imageGroup = iProj.getCompositeImagesGroup();
				} else {
					imageGroup = iProj.getGroupObjectByName(groupName);
				}

				// Names that match no group are dropped silently. "All Images" and "Composite
				// Images" are matched ignoring case before any project group name.
				if (imageGroup!=null)	{ groupList.add(imageGroup); }
			}

		}
    }

    /**
     * This is for the Quick Upload Process
     */
	public UploadStorefrontImages(ImageProject iProj, String albumID, String photographerID,
		WebAlbumManager webAlbumManager1, ArrayList uploadTracker) {

        // This constructor leaves imageQuality at "good" and sharpening off, so a quick upload
        // never asks for the originals.
        this.iProj = iProj;
		strAlbumID = albumID;
		this.photographerID = photographerID;
		this.webAlbumManager1 = webAlbumManager1;
		this.uploadTracker = uploadTracker;

		groupList = new ArrayList();
		groupList.add(iProj.getAllGroup());
    }

    public String getAlbumID()	{ return strAlbumID; }

    public String getPhotographerID() { return photographerID; }

    public ArrayList getGroupList() { return groupList; }

    /**
     * @param bResetAlbum if set to true then all previous
     * image assignments will be deleted from the current album
     * before these images are uploaded.
     */
	public void updateAlbum(final boolean bResetAlbum, final boolean doCropping,
                            final boolean doWatermark)	{

		// Both checks run on the calling thread before the worker starts. They may show modal
		// dialogs, and checkForEmptyGroups may remove groups from groupList.
		if (checkTooManyImages()) { return; }

		if (checkForEmptyGroups()) { return; }

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {

					bCancelUpload = false;
					showProgBar(false);

					// The server album is first emptied with an empty group list, then refilled
					// with the chosen groups below.
					if (bResetAlbum)	{
						// Clear all of the existing image assignments of the server album.
						WebAlbumUtils.updateAlbum(strAlbumID, new ArrayList());
					}

					// Every path that adds the album ID here must remove it, both after completion
					// and in the IOException handler.
					uploadTracker.add(strAlbumID);

					// This must run before the album update. Its errors are only logged, so the
					// upload goes on even if the project ID or local folder was not set.
					setProjectID();

					// Update the server album with group information. The list of images to
					// upload will be returned.
					ArrayList list = WebAlbumUtils.updateAlbum(strAlbumID, groupList);

					if (progBar!=null)	{
						int size = list.size();
						progBar.setMaximum(size);
						String img = (size == 1) ? (" image.") : " images.";
						progBar.setTitle("Uploading "+size+img);
					}

					// The album is marked incomplete before uploading and marked complete only if
					// the run was not cancelled. A failed or interrupted run leaves it incomplete.
					WebAlbumUtils.setImageUploadStatus(strAlbumID, false);

					// The image builders and saveWebAlbumCropMask read these preferences, so they
					// must be set before uploadImages.
					WebAlbumPreferences.setShowCroppedImage(doCropping);
					WebAlbumPreferences.setShowWatermark(doWatermark);

					String uploadPath = WebAlbumUtils.getUploadURL(strAlbumID, photographerID,
						WebAlbumPreferences.getUserPassword());

					// The quick path passes false and shows its own result dialog instead.
					uploadImages(list, uploadPath, true);

					if (progBar!=null) { progBar.dispose(); }

					if (!bCancelUpload) {
						WebAlbumUtils.setImageUploadStatus(strAlbumID, true);
					}

					uploadTracker.remove(strAlbumID);

				} catch (IOException ioe) {
					ioe.printStackTrace();
					uploadTracker.remove(strAlbumID);
					System.err.println("THERE WAS A PROBLEM UPDATING THE SERVER WITH THE ALBUM CHANGES"+ioe);
					showUploadConnectionError(ioe.toString());
					if (progBar!=null) { progBar.dispose(); }
				}
			}
		});

		t.start();
	}

    /**
     * This is for the Quick Upload Process
     */
	public  void updateQuickAlbum()	{

		Thread t = new Thread(new Runnable() {
			public void run() {

				try {

                    // An empty project returns before the album ID is tracked or a progress bar is
                    // shown.
                    if (iProj.getAllGroup().getImageList().size() == 0) {
                        SwingUtils.showMessageLater(webAlbumManager1,
                            "You do not have any images in your project to upload.",
                            "No Images", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    bCancelUpload = false;

                    showProgBar(true);
                    uploadTracker.add(strAlbumID);

                    // Update the server album with group information. The list of images to
                    // upload will be returned.
					ArrayList list = WebAlbumUtils.updateQuickAlbum(strAlbumID, iProj.getAllGroup(),
						WebAlbumUtils.getMaxNumAlbumImages(strAlbumID));

                    if (progBar!=null)	{
                        int size = list.size();
                        progBar.setMaximum(size);
                        String img = (size == 1) ? (" image.") : " images.";
                        progBar.setTitle("Uploading "+size+img);
                    }

					WebAlbumUtils.setImageUploadStatus(strAlbumID, false);

					String uploadPath = WebAlbumUtils.getUploadURL(strAlbumID, photographerID,
                                                                   WebAlbumPreferences.getUserPassword());

					uploadImages(list, uploadPath, false);

                    if (progBar != null) { progBar.dispose(); }

                    if (!bCancelUpload) {
                        WebAlbumUtils.setImageUploadStatus(strAlbumID, true);
                        // No image to upload, or a null event name, is reported as a failure even
                        // though the upload status has already been set to complete.
                        String eventName = list.isEmpty() ? null : WebAlbumUtils.getEventName(strAlbumID);
                        if (eventName != null) {
                            showUploadSuccess(eventName);
                        } else {
                            SwingUtils.showMessageLater(webAlbumManager1,
                                "Your storefront preview upload has failed. "+
                                "Please try again later.", "Storefront Preview Upload Failed",
                                JOptionPane.WARNING_MESSAGE);
                        }
                    }

                    uploadTracker.remove(strAlbumID);

				} catch (IOException ioe) {
					ioe.printStackTrace();
					uploadTracker.remove(strAlbumID);
                    System.err.println("THERE WAS A PROBLEM UPDATING THE SERVER WITH "+
                                       "THE ALBUM CHANGES"+ioe);
					showUploadConnectionError(ioe.toString());
					if (progBar!=null) { progBar.dispose(); }
				}
			}
		});

		t.start();
	}

	/**
	* Uploads the zoom, low res and thumb versions of the images named in the list.
	*/
	private void uploadImages(ArrayList list, String uploadPath, boolean displaySuccessMessage) {

		int ct = 1;

		ArrayList currentImagesToUploadList = new ArrayList();

		for (Iterator itr = list.iterator(); itr.hasNext(); ct++) {
			String tempName = (String) itr.next();

			ImageData tiData = iProj.getImageData(tempName);

            // Sometimes there will not be a corresponding ImageData in the iProj for an
            // image name; such entries are skipped during the upload.
            currentImagesToUploadList.add(tiData);
		}

        // Only the "good" quality works from the project's low-res copies. Every other value,
        // including an unknown one, needs the originals, so they are located once for the whole
        // list before uploading. SUCCEEDED and UNNECESSARY both go ahead.
        if (!IMAGE_QUALITY_GOOD.equals(imageQuality))	{
			int ret = locateAllHighResFiles(currentImagesToUploadList);
			if (ret == LOCATE_IMAGES_FAILED)	{
				bCancelUpload = true;
				return;
			} else if (ret == LOCATE_IMAGES_CANCELLED)	{
				bCancelUpload = true;
				return;
			}
		}

		int uploadCount = 1;

		for (Iterator itr=currentImagesToUploadList.iterator(); itr.hasNext();)	{
			boolean success = false;
			ImageData iData = (ImageData) itr.next();

			// Don't bother going any farther if the image is null.
			if (iData==null)	{
				continue;
			}

			String name = iData.getName();

			if (progBar!=null) {
				if (bCancelUpload)	{
					progBar.dispose();
					return;
				} else {
					progBar.setString(name);
				}
			}

			if (iData!=null) {
				System.out.println("IMAGE NAME: "+iData.getName()+"   filename: "+(iData.getOriginalFile() == null ? null : iData.getOriginalFile().getAbsolutePath()));

				// Each image is retried until all its steps succeed or the upload is cancelled.
				// There is no retry limit, and an IOException restarts all three uploads for that
				// image.
				while (!success && !bCancelUpload) {
					BufferedImage bi = null;

					try {
						if (IMAGE_QUALITY_GOOD.equals(imageQuality))	{
							bi = getLowResZoomAlbumImage(iData);
						} else if (IMAGE_QUALITY_BETTER.equals(imageQuality))	{
							bi = getStorefrontZoomImageWith1200PixelProxy(iData);
						} else if (IMAGE_QUALITY_BEST.equals(imageQuality))	{
							bi = getStorefrontZoomImageWithHQScaling(iData);
						} else {
							// An unrecognised quality value falls back to the 1200 pixel proxy
							// path.
							bi = getStorefrontZoomImageWith1200PixelProxy(iData);
						}

					} catch (Exception e) {
						// this means we cannot open the original image,
						// so let the user locate it
						e.printStackTrace();
						ArrayList tempList = new ArrayList();
						tempList.add(iData);
						// Only loading errors reach this point; upload IOExceptions are handled by
						// the retry below. SUCCEEDED retries the load with the new file.
						// UNNECESSARY means the original exists but still failed to load, so the
						// whole upload stops.
						int ret = locateAllHighResFiles(tempList);
						if (ret == LOCATE_IMAGES_SUCCEEDED)	{
							continue;
						} else if (ret == LOCATE_IMAGES_FAILED)	{
							bCancelUpload = true;
							return;
						} else if (ret == LOCATE_IMAGES_CANCELLED)	{
							bCancelUpload = true;
							return;
						} else if (ret == LOCATE_IMAGES_UNNECESSARY) {
							// the original image is available, but
							// loading it still failed
							String strTitle = "Error Loading Images for Upload";
							String strMessage = "<html>There was a problem loading the images needed to upload to the "+
								"<p>storefronts. Please contact Northwind Photo with the following error: "+
								"<p>"+"<p>"+e.toString();
	                        SwingUtils.showMessageLater(ImageMain.mainImageMain, strMessage, strTitle,
	                                                    JOptionPane.WARNING_MESSAGE);
							bCancelUpload = true;
							return;
						}
					}

					try {
						BufferedImage thumb = getThumbAlbumImage(iData);
						// The low-res version is scaled from the finished zoom image, which may
						// already be watermarked. For example, a 700x467 zoom becomes 420x280.
						BufferedImage lowresBI = getLowResAlbumImage(bi);

						if (IMAGE_SHARPENING_ON.equals(imageSharpening))	{
							// sharpen me
							float level = 0;
							// This 3x3 sharpening kernel has corners of -1/3, edges of +1/3 and a
							// centre of 1. It sums to about 1.0000004, so overall brightness stays
							// roughly the same.
							float[] matrix = new float[] {-0.3333333f, 0.3333334f, -0.3333333f, 0.3333334f, 1, 0.3333334f, -0.3333333f, 0.3333334f, -0.3333333f};
							// the square matrix becomes the kernel of the convolve op
							Kernel k = new Kernel((int)Math.sqrt(matrix.length), (int)Math.sqrt(matrix.length), matrix);
							// EDGE_NO_OP copies the one-pixel border unchanged. The same op is
							// applied to all three variants, so each is sharpened after its own
							// scaling.
							ConvolveOp con = new ConvolveOp(k, ConvolveOp.EDGE_NO_OP, null);
							bi = con.filter(bi, null);
							lowresBI = con.filter(lowresBI, null);
							thumb = con.filter(thumb, null);
						}

						// Cancel is checked between the zoom, low_res and thumb uploads, so a
						// cancelled image may have only some of its variants on the server.
						if (bCancelUpload)	{
							break;
						} else {
							WebAlbumUtils.uploadImage(name, bi, "zoom", strAlbumID, photographerID, uploadPath);
						}

						if (bCancelUpload)	{
							break;
						} else {
							WebAlbumUtils.uploadImage(name, lowresBI, "low_res", strAlbumID, photographerID,
								uploadPath);
						}

						if (bCancelUpload)	{
							break;
						} else {
							WebAlbumUtils.uploadImage(name, thumb, "thumb", strAlbumID, photographerID, uploadPath);
						}

						// Only the first image that reaches this point sends "set"; every later
						// one sends "notset".
						if (uploadCount==1)	{
							WebAlbumUtils.incrementAlbumUploads(photographerID, strAlbumID, "set");
						} else {
							WebAlbumUtils.incrementAlbumUploads(photographerID, strAlbumID, "notset");
						}

						// Save the crop set used for this image in the web album.
						saveWebAlbumCropMask(iData, strAlbumID);

						// The image counts as done only after all three uploads, the counter
						// update and the crop mask save. Crop mask errors are logged and do not
						// force a retry.
						success = true;
					} catch (IOException ioe) {
						ioe.printStackTrace();

						if (progBar!=null)	{
							progBar.setString("Connection Lost! Reconnecting...");
						}

						// Wait a bit before trying the upload again.
						try {
							// Cancellation is only noticed on the next pass of the loop, so a
							// cancel can take up to 10 seconds to take effect here.
							Thread.sleep(10000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

            } else { // if ImageData is null
                System.err.println("THE USER IS TRYING TO UPLOAD AN IMAGE THAT THEY SOMEHOW "+
                                   "GOT IN THEIR WEB ALBUM BUT DO NOT HAVE IN THIER PROJECT ");
            }

            if (progBar!=null) {
                if (bCancelUpload) {
                    progBar.dispose();
                    return;
                } else {
                    progBar.setValue(uploadCount);
                    uploadCount++;
                }
            }
		}

        if (displaySuccessMessage && !bCancelUpload) {
            SwingUtils.showMessageLater(webAlbumManager1, "Images uploaded successfully!",
                "Image Upload Complete", JOptionPane.INFORMATION_MESSAGE);
        }
	}

    /**
     * Attempt to locate ALL the original files for a given list of images.
     * The images are first checked for an existing reference to the original file. Any
     * reference to an original file which does not exist are checked for existance in the
     * last folder the user located an image in. Since an entire list of images is passed to
     * this method the probability of an entire project of images living in the same folder
     * is strong. If this does not work, then the user may be prompted to choose his orig
     * images one-by-one.
     *
     * @return one of LOCATE_IMAGES_FAILED, LOCATE_IMAGES_CANCELLED, LOCATE_IMAGES_SUCCEEDED,
     * LOCATE_IMAGES_UNNECESSARY
     */
	protected int locateAllHighResFiles(ArrayList iDataList)	{
		boolean bInitialWarningDisplayed = false;
		int cancel = 0;
		boolean bFixedAnImageReference = false;
		boolean isRemote = SystemPreferences.isCurrentHostRemote();
        File lookHere = null;

		for (Iterator itr = iDataList.iterator(); itr.hasNext();) {
			ImageData id = (ImageData) itr.next();

			if (id==null)	{
				continue;
			}

			File orig = id.getOriginalFile();

			// if original is NOT null and exists then no expensive dialog/find
			// windows need to be displayed.
			if ((orig==null) || (!orig.exists())) {
				// the original file is invalid so let's try
				// checking in lookHere's folder if it is valid
				// note: the first time thru lookhere is null
				if (lookHere != null && orig != null) {
					// The missing file is looked for under its own file name in the folder the
					// user last searched.
					orig = new File(lookHere, orig.getName());
				}

				// A reference found this way is saved at once, so later uploads do not have to
				// search again.
				if (orig != null && orig.exists()) {
					// But wait... does the new file exist?
					id.setOriginalImage(orig);
					id.saveData();
					bFixedAnImageReference = true;
					continue;
				}

				// On a remote host the original is copied into a local folder instead of prompting
				// the user. A failed copy has already shown its own error and ends the whole
				// search with FAILED.
				if (isRemote) {
					orig = copyRemoteImage(id);
					if (orig==null) {
						return LOCATE_IMAGES_FAILED;
					} else {
						id.setOriginalImage(orig);
						id.saveData();
						bFixedAnImageReference = true;
					}
                    continue;
				}
			} else {
				// The original file is valid.
				continue;
			}

			if (cancel==1)	{ continue; }

			// The warning is shown at most once per call. Only "Cancel Upload" (0) stops here;
			// closing the dialog returns -1 and goes on to the locate dialog.
			if (!bInitialWarningDisplayed)	{
				String msg =
					"<html>The program was unable to locate your original high resolution images."+
					"<p>Uploading images using anything other than the lowest image quality option"+
					"<p>requires the use of these high resolution images. If you would like to"+
					"<p>relocate your images, choose 'Locate Images' below. Otherwise, please"+
					"<p>select 'Cancel Upload' and then change your desired image quality to the"+
					"<p>lowest option.";

				String title = "Unable to locate high resolution images.";
				String[] options = {"Cancel Upload", "Locate Images"};
				int selection = JOptionPane.showOptionDialog(webAlbumManager1, msg, title, JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE, null, options, options[1]);
				bInitialWarningDisplayed = true;
				if (selection==0) {
					SwingUtils.showMessageLater(webAlbumManager1, "Image upload cancelled.",
						"Image Upload Cancelled", JOptionPane.INFORMATION_MESSAGE);
					return LOCATE_IMAGES_CANCELLED;
				}
			}

			// the user chose to locate the images, so
			// launch the locate image dialog
			LocateImage locateImage = new LocateImage(ImageMain.mainImageMain, orig, id,
                                                      new LocateImageText(), false);
			try {
				// This blocks the upload thread until the locate dialog has run on the event
				// thread. Exceptions are ignored, and the status is read either way.
				SwingUtilities.invokeAndWait(locateImage);
			} catch (InterruptedException ie) {
			}	catch (InvocationTargetException ite)	{
			}

			cancel = locateImage.getStatus();

			// remember the folder the user searched in, so the
			// remaining images are looked for there first
			if (locateImage.getSearchDirectory()!=null) {
				lookHere = locateImage.getSearchDirectory();
			}

			File origFile = locateImage.getOriginalFile();

			// Status 0 with an existing file is the only outcome that carries on. Any other status
			// or a missing file cancels the whole upload.
			if ((cancel==0) && (origFile != null) && (origFile.exists())) {
				id.setOriginalImage(origFile);
				id.saveData();
				bFixedAnImageReference = true;
				continue;
			}

			SwingUtils.showMessageLater(webAlbumManager1, "Image upload cancelled.",
				"Image Upload Cancelled", JOptionPane.INFORMATION_MESSAGE);
			return LOCATE_IMAGES_CANCELLED;
		}

		// SUCCEEDED means at least one reference was changed. UNNECESSARY means every non-null
		// original already existed, which includes an empty list.
		if (bFixedAnImageReference)	{
			return LOCATE_IMAGES_SUCCEEDED;
		} else {
			return LOCATE_IMAGES_UNNECESSARY;
		}
	}

    /**
     * Copy a remote file using the FileDispatcher utility.
     * If successful the new file will be returned, otherwise null will be returned.
     * A message dialog will be displayed to the user in the case of a failure.
     */
    private File copyRemoteImage(ImageData iData)	{
        File file = new File(SystemPreferences.TORBEREL_HOME_DIRECTORY+File.separator+
                             "Remote Images", iData.getOriginalFileName());
        if (!FileDispatcher.readRemoteFile(iData.getOriginalFile(), file)) {
            String msg = "<html>An error occurred while reading the image from the networked "+
                         "<p>computer. Please make sure "+ImageMain.PROGRAM_NAME+" is running on the "+
                         "<p>networked computer and try again.";
            SwingUtils.showMessageLater(ImageMain.mainImageMain, msg, "Unable to Read File",
                                        JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return file;
    }

	private void showUpdateAlbumConnectionError(String error)	{
		String msg =
			"<html><b>WARNING: Connection to the online event server was lost!</b>"+
			"<p><p>PLEASE NOTE: the online event server has NOT been updated with the "+
			"<p>groups and image sequences you have chosen."+
			"<p><p>We recommend that you wait a minute and try to Save Changes & Update "+
			"<p>Server again. "+
			"<p><p>If this problem persists, please report the following error to Northwind Photo: "+
			"<p><p>"+error;

		SwingUtils.showMessageLater(webAlbumManager1, msg, "Connection lost", JOptionPane.ERROR_MESSAGE);
	}

	private void showUploadConnectionError(String error)	{
		String msg =
			"<html><b>WARNING: Connection to the online event server was lost!</b>"+
			"<p><p>PLEASE NOTE: the online event server has been updated with the "+
			"<p>groups and image sequences you have chosen. All that is left is "+
			"<p>upload the images to the server that are not there yet. "+
			"<p>You can stop this process and resume the image upload at "+
			"<p>any time by pressing the Save Changes & Update Server button again. "+
			"<p><p>We recommend that you wait a minute and try to Save Changes & Update "+
			"<p>Server again."+
			"<p><p>If this problem persists, please report the following error to Northwind Photo: "+
			"<p><p>"+error;

		SwingUtils.showMessageLater(webAlbumManager1, msg, "Connection lost", JOptionPane.ERROR_MESSAGE);
	}

	private boolean checkTooManyImages()	{
		try	{
			int max = WebAlbumUtils.getMaxNumAlbumImages(strAlbumID);
			int total = 0;

			// An image that belongs to several groups is counted once per group. For example, with
			// max 40 and total 45, the user is asked to remove 5.
			for (Iterator itr=groupList.iterator(); itr.hasNext();) {
				ImageGroup ig = (ImageGroup) itr.next();
				total += ig.getImageList().size();
			}

            if (total > max) {
                String msg =
                    "<html>You have selected too many images to put in your online "+
                    "<p>event. This event can have "+max+" images. Please remove "+
                    "<p>"+(total-max)+" images and then try to update again.";
                SwingUtils.showMessageLater(webAlbumManager1, msg, "Too many images", JOptionPane.WARNING_MESSAGE);
                return true;
            } else {
                return false;
            }
		} catch (IOException ioe) {
			ioe.printStackTrace();
			boolean saved = true;
			String note =
				"PLEASE NOTE: the online event server has been updated with the "+
				"<p>groups and image sequences you have chosen. All that is left is "+
				"<p>upload the images to the server that are not there yet, but "+
				"<p>first we must find out how many images your online event can hold. "+
				"<p><p>";
			try {
				// make sure the group assignments get saved on the server,
				// even if the connection was lost
				WebAlbumUtils.updateAlbum(strAlbumID, groupList);
			} catch (Exception e) {
				e.printStackTrace();
				saved = false;
				note =
					"PLEASE NOTE: the online event server has NOT been updated with the "+
					"<p>groups and image sequences you have chosen due to a connection problem "+
					"<p>with the server. "+
					"<p><p>";
			}

			System.err.println("ERROR TRYING TO GET THE MAX NUMBER OF IMAGES FROM UP ON THE SERVER "+ioe);

			String msg =
				"<html><b>WARNING: There was an error trying to determine the max number "+
				"<p>of images that this online event can hold!</b>"+
				"<p><p>"+note+
				"Please report this problem by emailing us at : "+
				"<p><p>"+
				"max_event_images@support-desk.example"+
				"<p><p>"+
				"or calling us using the phone number provided on the contact page "+
				"<p>"+
				"on our web site. Sorry for the inconvenience.";

			SwingUtils.showMessageLater(webAlbumManager1, msg, "Server problem", JOptionPane.ERROR_MESSAGE);

			return true;
		}
	}

	private boolean checkForEmptyGroups()	{
		// The loop works on a copy so that empty groups can be removed from groupList while
		// iterating.
		ArrayList groups = new ArrayList(groupList);
		// With no groups there is nothing to warn about, so the update goes ahead.
		if (groups.size()==0) { return false; }

		boolean b = false;

		for (Iterator itr=groups.iterator(); itr.hasNext();)	{
			ImageGroup group = (ImageGroup) itr.next();
			if (group.getImageList().size()==0)	{
				b = true;
				break;
			}
		}

		if (b)	{
			String[] options = {"Cancel", "Continue"};

			String msg =
			"<html>Warning: We have detected that you have one or more "+
			"<p>groups that do not have any images in them. If you "+
			"<p>continue these groups will be removed. Press Cancel "+
			"<p>to stop updating the online event server and keep the "+
			"<p>groups, or Continue to remove the groups and continue "+
			"<p>updating the online event server.";

			int n = JOptionPane.showOptionDialog(webAlbumManager1, msg, "Remove Empty Groups?",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);

			// Only "Cancel" (0) aborts. Closing the dialog (-1) is treated like "Continue" and
			// removes the empty groups.
			if (n==0) {
				return true;
			} else {
				for (Iterator itr=groups.iterator(); itr.hasNext();)	{
					ImageGroup group = (ImageGroup) itr.next();
					if (group.getImageList().size()==0)	{
						groupList.remove(group);
					}
				}

				return false;
			}

		} else {
			return false;
		}
	}

	private BufferedImage getLowResZoomAlbumImage(ImageData iData)	{
		BufferedImage bi = null;
		BufferedImage lowRes = null;
		if (WebAlbumPreferences.getShowCroppedImage()) {
			// use the image cropped with its default crop set
			CropSet cSet = iData.getDefaultCropSet(iProj.getOrder());
			bi = iData.getCroppedLowResImage(cSet);
		} else {
			bi = iData.getLowResImage();
		}

		// The longest side is scaled to 700 pixels, which also enlarges smaller images. For
		// example, 1400x1050 becomes 700x525. The watermark is added after scaling.
		double side = Math.max(bi.getWidth(), bi.getHeight());
		double scale = 700.0 / side;
		bi = ImageUtils.scaleImageHQ(bi, scale);

		if (WebAlbumPreferences.getShowWatermark()) {
			// Watermark the image if the user has specified this policy.
			bi = ImageUtils.watermarkImage(bi, "Proof", 0.5f, 1.5);
		}

		return bi;
	}

	private BufferedImage getStorefrontZoomImageWith1200PixelProxy(ImageData iData)
		throws Exception	{

		BufferedImage bi = null;
		BufferedImage lowRes = null;
		if (WebAlbumPreferences.getShowCroppedImage()) {
			// use the image cropped with its default crop set
			CropSet cSet = iData.getDefaultCropSet(iProj.getOrder());
			bi = iData.getCroppedHighResImage(cSet);
		} else {
			bi = iData.getOriginalImage();
			if (iData.getImageRotation() != 0) {
				bi = ImageUtils.rotateImage(bi, (float)iData.getImageRotation());
			}
		}

		// scale down to a 1200 pixel proxy first
		lowRes = ImageUtils.scaleImage(bi, 1200.0 / Math.max(bi.getWidth(), bi.getHeight()));

		double side = Math.max(lowRes.getWidth(), lowRes.getHeight());
		double scale = 700.0 / side;
		bi = ImageUtils.scaleImageHQ(lowRes, scale);

		if (WebAlbumPreferences.getShowWatermark())	{
			// Watermark the image if the user has specified this policy.
			bi = ImageUtils.watermarkImage(bi, "Proof", 0.5f, 1.5);
		}

		return bi;
	}

	private BufferedImage getStorefrontZoomImageWithHQScaling(ImageData iData)
		throws Exception	{

		BufferedImage bi = null;

		if (WebAlbumPreferences.getShowCroppedImage()) {
			// use the image cropped with its default crop set
			CropSet cSet = iData.getDefaultCropSet(iProj.getOrder());
			bi = iData.getCroppedHighResImage(cSet);
		} else {
			bi = iData.getOriginalImage();
		}

		double side = Math.max(bi.getWidth(), bi.getHeight());
		double scale = 700.0 / side;
		bi = ImageUtils.scaleImageHQ(bi, scale);

		if (WebAlbumPreferences.getShowWatermark())	{
			// Watermark the image if the user has specified this policy.
			bi = ImageUtils.watermarkImage(bi, "Proof", 0.5f, 1.5);
		}

		return bi;

	}
	private BufferedImage getLowResAlbumImage(BufferedImage bi)	{
		double side = Math.max(bi.getWidth(), bi.getHeight());
		double scale = 420.0 / side;
		bi = ImageUtils.scaleImageHQ(bi, scale);

		return bi;
	}

	private BufferedImage getThumbAlbumImage(ImageData iData)	{
		if (WebAlbumPreferences.getShowCroppedImage()) {
			// use the image cropped with its default crop set
			CropSet cSet = iData.getDefaultCropSet(iProj.getOrder());
			BufferedImage bi = iData.getCroppedLowResImage(cSet);

			double side = Math.max(bi.getWidth(), bi.getHeight());
			// For example, 600x400 is first scaled to 195x130 and then HQ-scaled to 125x83. The
			// uncropped branch returns the stored thumb without rescaling.
			bi = ImageUtils.scaleImage(bi, 195.0 / side);

			side = Math.max(bi.getWidth(), bi.getHeight());
			bi = ImageUtils.scaleImageHQ(bi, 125.0 / side);

			return bi;
		} else {
			return iData.getThumbImage();
		}
	}

	/**
	* Shows the upload progress dialog.
	*
	* @param showMessage whether the dialog also shows an explanatory message
	*/
	private void showProgBar(boolean showMessage)	{
		ImageMain imageMain1 = webAlbumManager1.getImageMain();

		if (showMessage) {
			String msg =
				"<html>Your storefront preview is currently uploading.<br>You may continue to do other work while waiting.";

			int w = 310;
			int h = 135;
			if (SystemPreferences.isMac)	{
				w = 375;
				h = 115;
			}

			progBar = new ProgressBarDialog.ThreadDialogWithMessage(
				imageMain1, 100, imageMain1.getBounds(), false, w, h, "Uploading...", msg);

		} else {
			// The maximum of 100 is temporary; the caller replaces it with the number of images to
			// upload.
			progBar = new ProgressBarDialog.ThreadDialog(imageMain1, 100, false);
		}

		Rectangle r = imageMain1.getBounds();

		// place the progress bar on the upper right side of the image main
		Point pt = new Point((int)(r.getMaxX()-30-progBar.getSize().getWidth()), (int)r.getY()+90);
		progBar.setLocation(pt);

		if (showMessage)	{
			SwingUtilities.invokeLater((ProgressBarDialog.ThreadDialogWithMessage)progBar);
		} else {
			SwingUtilities.invokeLater((ProgressBarDialog.ThreadDialog)progBar);
		}

		// The window close button does not close the dialog; it goes through the listener below to
		// ask for confirmation.
		progBar.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		progBar.setStringPainted(true);
		progBar.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				try {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Once the upload is being cancelled, a further close request just
							// removes the dialog.
							if (bCancelUpload) {
								progBar.dispose();
								return;
							}

							String strMessage =
								"<html><b>Do you want to stop uploading images?</b>"+
								"<p><p>PLEASE NOTE: the online event server has been updated with the "+
								"<p>groups and image sequences you have chosen. All that is left is "+
								"<p>upload the images to the server that are not there yet. "+
								"<p>You can stop this process and resume the image upload at "+
								"<p>any time by pressing the Save Changes & Server button again. "+
								"<p><p>Pressing Yes will stop uploading images, and pressing No will "+
								"<p>continue with the upload process."+
								"<p>";
							String[] strOptions = { "Yes", "No" };
							// errors thrown while showing the dialog are logged
							// so they do not freeze the application
							int n = -1;

							try {
								n = JOptionPane.showOptionDialog(progBar, strMessage, "Stop Image Upload?",
									JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
									null, strOptions, strOptions[1]);

							} catch (Error e) {
								e.printStackTrace();
								System.err.println(" ERROR TRYING TO SHOW THE CANCEL UPLOAD DIALOG "+e);
							}

							// Only "Yes" (0) cancels. "No" or closing the question (-1) lets the
							// upload continue.
							if (n == 0) {
								cancelUpload();
							}
						}
					});
				} catch (Exception er) {
					er.printStackTrace();
					System.err.println("COULD NOT WAIT "+er);
				}
			}
		});
	}

	final void cancelUpload()	{
		// This only sets the flag. The upload thread checks it between steps and disposes the
		// dialog itself.
		bCancelUpload = true;
		if (progBar!=null)	{
			progBar.setString("Cancelling upload. Please wait...");
		}
	}

	/**
     * Saves the crop set used for this image in the web album.
     */
	private void saveWebAlbumCropMask(ImageData iData, String albumID)	{
		CropSet cSet = null;
        Order iOrder = iProj.getOrder();
		if (WebAlbumPreferences.getShowCroppedImage()) {
			// use the default crop set of the image
			cSet = iData.getDefaultCropSet(iOrder);
		} else {
			// When cropping is off, a fresh default crop set is built, so the server always
			// receives a crop token. Save errors are logged and do not stop the upload.
			cSet = iData.createDefaultCropSet(iOrder.getOrderNumber());
		}

		try	{
			WebAlbumUtils.saveWebCropSet(albumID, iData, cSet.toSaveToken(), iProj.getProjectDir());
		} catch (IOException excep) {
			System.err.println(" there was an error saving the crop mask "+excep);
			excep.printStackTrace();
		}
	}

	private void setProjectID()	{
		try	{
			WebAlbumUtils.setProjectID(iProj.getProjectID(), iProj.getProjectName(), strAlbumID,
                                       iProj.getLab().getLabID());

			// Make sure there is a folder in the project directory named as this album.
			String path = "WebAlbums"+File.separator+strAlbumID;
			File dir = new File(iProj.getProjectDir(), path);
			FileUtils.makeDirExist(dir);

        } catch (IOException ioe) {
            System.err.println("THERE WAS AN ERROR TRYING TO SET THE PROJECT ID AND NAME ON "+
                               "THE SERVER "+ioe);
        }
	}

	private void showUploadSuccess(String eventName) {
        final JDialog dialog = new JDialog(ImageMain.mainImageMain, "Upload Complete!");
        double[][] size = { { 30, TableLayout.PREFERRED, 30 }, // columns
                            { 20, TableLayout.PREFERRED, TableLayout.PREFERRED, 20 }}; // rows
        Container c = dialog.getContentPane();
        c.setLayout(new TableLayout(size));
        String message =
            "<html><font size=4><b><p align=center>Your sample storefront was successfully created!"+
            "</p></b><br><font size=3>Please note, the site you are about to view is a <strong>sample"+
            "</strong> using 40<br>images from the project you currently have open in Northwind "+
            "Editor.<br><br>You will not be charged for creating this sample site until you choose"+
            "<br>to customize it.<br><br>Prices and products displayed on your sample site are only"+
            "<br>examples-- you will be able to customize this sample storefront once<br>you set "+
            "up an account with Northwind Photo by clicking the link below:"+
            "<br><br><br>";
        JLabel label = new JLabel(message, SwingConstants.CENTER);
        c.add(label, "1,1");
        String url = "http://www." + eventName + ".storefront.example";
        HyperLinkButton hlb = new HyperLinkButton(url, url);
        hlb.setHorizontalAlignment(SwingConstants.CENTER);
        hlb.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    webAlbumManager1.showBrowser();
                    dialog.dispose();
                }
            });
        c.add(hlb, "1,2");
        dialog.pack();
        dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog.getSize(), ImageMain.mainImageMain.getBounds()));
        dialog.setResizable(false);
        // Closing the dialog opens the browser just like the link does; the link also disposes the
        // dialog.
        dialog.addWindowListener(new WindowListener() {
                public void windowActivated(WindowEvent we) { }
                public void windowDeactivated(WindowEvent we) { }
                public void windowOpened(WindowEvent we) { }
                public void windowDeiconified(WindowEvent we) { }
                public void windowIconified(WindowEvent we) { }
                public void windowClosing(WindowEvent we) {
                    webAlbumManager1.showBrowser();
                }
                public void windowClosed(WindowEvent we) { }
        });
        dialog.show();
    }

	//
	// Convenience Classes
	//

    /**
     * Customize the dialog for locating images when uploading albums
     */
    private class LocateImageText implements LocateImage.CancelDialogText	{
        public static final int CANCEL_NONE = 0;
        public static final int CANCEL_ALL = 1;
		public String getTitle()	{ return "Cancel Upload?"; }
		public String getMessage()	{ return "Are you sure you want to cancel your upload?"; }
		public String[] getOptions()	{
            String[] strs = { "No", "Yes" };
            return strs;
        }
		/**
		 * Both the initial and the continue choice point at index 0, which is the "No" option.
		 */
		public int getInitialIndex() { return CANCEL_NONE; }
		public int getContinueIndex() { return CANCEL_NONE; }
	}
}
