/*
 * Manages the project's trash: moving images into it, restoring them, and deleting them for good
 * from the project and disk. Trashing runs on a new thread. Each image not already here passes an
 * order and album check, which may wait for a dialog on the event thread. It then loses its album
 * crop sets, gets the trash flag, and is taken out of the other groups and added here. Restoring
 * clears the flag and returns images to the All and Ungrouped groups. Deleting shows a
 * confirmation dialog, then runs deleteCheck for composite use, then deleteImages(ImageData[],
 * boolean), which removes images from the project, deletes their files and cleans up composite
 * templates.
 */
package com.torberel.client.group;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.XmlUtils;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Other groups can test the trash flag set on each ImageData, as UnGroupedImageGroup does, to hide
 * trashed images; restore and empty act on this group's own list.
 */
public class TrashGroup extends ImageGroup{

	public TrashGroup(ImageProject iProj){
		super("Trash", iProj);
	}
		
	
	public boolean isTrash(){
		return true;
	}
	
	
	public boolean isPermanent(){
		return true;
	}
	
	
	public void addImages(ImageData[] images){
		addImagesT(images);
	}
	
	
	/**
	 * Returns the started worker thread so a caller can join it, or null when images is null. The
	 * worker waits for each dialog from checkAlbumAndOrders, so the images are handled one at a
	 * time in array order.
	 */
	public Thread addImagesT(final ImageData[] images){
		if(images == null) return null;
		
		Thread t = new Thread(new Runnable(){
			public void run(){
				
				for(int ct = 0; ct < images.length; ct++){
					
					// Images already in the trash are skipped before any dialog is shown.
					if(contains(images[ct])) continue;
					
					if(!checkAlbumAndOrders(images[ct])) continue;
					
					
					//drop the crop sets whose parent type is 2
					ArrayList removeCS = new ArrayList(images[ct].getCropSets());
					
					// Walks a copy of the crop-set list because removeCropSet changes the image's
					// own list while it is being walked.
					Iterator itr = removeCS.iterator();
					while(itr.hasNext()){
						CropSet cSet = (CropSet) itr.next();
						if(cSet.getParent() == CropSet.PARENT_ALBUM){
							images[ct].removeCropSet(cSet);
						}
					}
					images[ct].setTrash(true);
					images[ct].saveCropSets();
					
					
					// Added straight to the list here; the other groups are updated once, after
					// the loop.
					imageList.add(images[ct]);
					
				}
				
				
				if(imageList.size() != 0){ //only update when the trash holds images
					// rImages holds every image now in the trash, not only those added in this
					// call. So each group removal below also covers images trashed earlier, and
					// super.addImages receives images already put into imageList above.
					ImageData[] rImages = (ImageData[]) imageList.toArray(new ImageData[0]);
				 
					Object [] groups = iProj.getGroups();
					
					for(int ct = 0; ct < groups.length; ct++){
						((ImageGroup)groups[ct]).removeImages(rImages);
					}
					
					//ranked groups need to be notified as well
					ArrayList rankedGroups = iProj.getRankedImageGroups();
					Iterator iter = rankedGroups.iterator();
					
					// Ranked groups are only told to refresh here; no images are removed from them
					// directly.
					while(iter.hasNext()){
						((RankedImageGroup)iter.next()).notifyListeners();
					}
					
					//remove from the all image group as well
					iProj.getAllGroup().removeImages(rImages);
			
					iProj.getUngroupedImageGroup().removeImages(rImages);
					
					TrashGroup.super.addImages(rImages);
					
					
					//trashed images are also removed from the composite group
					iProj.getCompositeImagesGroup().removeImages(rImages);

				}
			}
		});
		t.start();	
		return t;
	}
	
	
	public void addImage(ImageData iData){
		addImageT(iData);
	}
	
	
	/**
	 * Wraps the image in a one-element array and takes the threaded path of addImagesT, including
	 * its dialog and group updates.
	 */
	public Thread addImageT(ImageData iData){
		ImageData[] id = new ImageData[1];
		id[0] = iData;
		return addImagesT(id);
	}
	
	
	/**
	 * Unlike addImagesT, the contains check runs on the calling thread, and only this one image is
	 * updated. Ranked groups are not notified, and no thread is returned, so a caller cannot wait
	 * for the work to finish.
	 */
	public void addImage(String name){
		final ImageData iData = iProj.getImageData(name);
		
		if(contains(iData)) return;
		
		Thread t = new Thread(new Runnable(){
			public void run(){
				
				// A Cancel in the dialog leaves the image untouched in its current groups.
				if(!checkAlbumAndOrders(iData)) return;
				
				//drop the crop sets whose parent type is 2
				ArrayList removeCS = new ArrayList(iData.getCropSets());
				
				Iterator itr = removeCS.iterator();
				while(itr.hasNext()){
					CropSet cSet = (CropSet) itr.next();
					if(cSet.getParent() == CropSet.PARENT_ALBUM){
						iData.removeCropSet(cSet);
					}
				}
				iData.setTrash(true);
				iData.saveCropSets();
				
				iProj.getAllGroup().remove(iData);
				 
				Object [] groups = iProj.getGroups();
				
				for(int ct = 0; ct < groups.length; ct++){
					if(((ImageGroup) groups[ct]).contains(iData))
					((ImageGroup)groups[ct]).remove(iData);
				}
				
				TrashGroup.super.addImage(iData);
				
				if(iProj.getUngroupedImageGroup().contains(iData))
					iProj.getUngroupedImageGroup().remove(iData);
						
				
				//trashed images are also removed from the composite group
				iProj.getCompositeImagesGroup().remove(iData);


				
			}
		});
		t.start();	
	}
	
	
	/**
	 * Written on the event thread by the deleteCheck dialogs and read once the dialog returns.
	 * 1 is the second button (Cancel); closing a dialog gives -1. It is not reset between
	 * dialogs.
	 */
	private int optionReturn = -1;
	
	/**
	 * Runs on the caller's thread and shows no dialog. Crop sets, the composite group and ranked
	 * groups are left as they are; only the trash flag and group membership change.
	 */
	public void addImageNoAlbumOrOrderChecks(ImageData iData){
		
		iData.setTrash(true);
		
		Object [] groups = iProj.getGroups();

		for(int ct = 0; ct < groups.length; ct++){
			if(((ImageGroup) groups[ct]).contains(iData))
			((ImageGroup)groups[ct]).remove(iData);
		}
		
		iProj.getAllGroup().remove(iData);
		
		iProj.getUngroupedImageGroup().remove(iData);
		 
		super.addImage(iData);
				
	}
	
	
	/** Return true if OK to trash, false if not (canceled by user)
	 */
	private boolean checkAlbumAndOrders(ImageData iData){
		
		String name = iData.getName();
		
		ArrayList listOfOrders = iProj.getAllOrders();
		
		boolean hasPrints = false;
		
		
		Iterator itr = listOfOrders.iterator();
		// Stops at the first order that holds the image; hasPrints only records whether such an
		// order exists.
		while (itr.hasNext()&& hasPrints == false) {
			Order iOrder = (Order)itr.next();
			hasPrints = iOrder.hasOrders(iData);
		}
		
		
		//at this point, hasPrints is true if the image was found in an order
		
		//also check if included in an album
		boolean bIsInAnyAlbum = iData.isInAnyAlbum();
		
		
		// With neither orders nor album use, no dialog is shown and the image may be trashed.
		if (hasPrints || bIsInAnyAlbum) {
			//build the message based on whether the image has orders, albums or both
			
			String strMessage = "<html>The image :<p><p><b>" + name +
				"</b><p><p>" +
			"has orders associated with it. Pressing \"Trash Image\" will <p>" +
			"put this image in the trash and remove its orders. Pressing <p>" +
			"\"Cancel\" will not put the image in the trash, and will not <p>" +
			"remove its orders.";
					
			
			// Choice of message: both flags give the combined text, album use alone gives the
			// album text, and orders alone keep the default text above.
			if (bIsInAnyAlbum && hasPrints) {
				strMessage = "<html>The image :<p><p><b>" + name +
				"</b><p><p>" +
			"has orders associated with it, and is used in one or <p>" +
			"more album designs. Pressing \"Trash Image\" will <p>" +
			"put this image in the trash and remove its orders, <p>" +
			"and remove it from the albums it is used in. Pressing <p>" +
			"\"Cancel\" will not put the image in the trash, and <p>" +
			"will not remove its orders or remove it from its albums.";
			} else if (bIsInAnyAlbum){
				strMessage = "<html>The image :<p><p><b>" + name +
				"</b><p><p>" +
			"is used in one or more album designs. Pressing  <p>" +
			"\"Trash Image\" will put this image in the trash and <p>" +
			"remove it from the albums it is used in. Pressing <p>" +
			"\"Cancel\" will not put the image in the trash, and <p>" +
			"will not remove it from its albums.";
				
			}
			
			
			final String msg = strMessage;
			// Starts at -1, so a closed dialog, an interrupted wait or a failed dialog all count
			// as not cancelled.
			final int [] answer = {-1};
	
			final String [] CancelOK  = {"Trash Image", "Cancel"}; 
			
			//show the dialog on the event thread and wait for the answer
			try{
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run(){
						answer[0] = JOptionPane.showOptionDialog(ImageMain.mainImageMain, msg, "Trash image and remove orders?", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,  null, CancelOK, CancelOK[0]);
					}
				});
			}catch(InterruptedException ie){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH ORDER MESSAGE " + ie);
			}catch(InvocationTargetException ie){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH ORDER MESSAGE " + ie);
			}
			
			// Only index 1, the Cancel button, refuses. Every other outcome goes on to remove the
			// image's orders.
			if(answer[0] == 1){
				return false;
			}else{
				//now actually delete the orders
				itr = listOfOrders.iterator();
				
				while (itr.hasNext()) {
					Order iOrder = (Order)itr.next();
					iOrder.removeImageOrders(iData);
				}
				
				//remove it from the open album if it is in it
				if (iData.isInAlbulm()) {
					try{
						ImageMain.mainImageMain.getAlbumMain().getBuildAlbum().removeImageFromAlbum(iData);
						return true;
					}catch(Exception e){
						System.err.println( " Could not remvoe from open album " + e + iData.getID());
						return true;
					}
				}
			}
		}
		
		return true;
		
	}
	
	
	/**
	 * Clears the trash flag, returns the image to the All group and drops it from this group.
	 * Unlike removeImages, it does not pass the image to the Ungrouped group.
	 */
	public void remove(String name){
		ImageData iData = iProj.getImageData(name);
		iData.setTrash(false);
		iProj.getAllGroup().addImage(iData);
		
		iData.setTrash(false);
		
		super.remove(iData);
	}
	
	
	/**
	 * The trash flag is cleared before the groups are told. A group that filters on isTrash, as
	 * UnGroupedImageGroup does, therefore counts these images again when it rebuilds.
	 */
	public void removeImages(ImageData[] images){
		
		if(images == null) return;
		
		for(int ct = 0; ct < images.length; ct++){
			images[ct].setTrash(false);
		}
		
		iProj.getAllGroup().addImages(images);
		
		iProj.getGroupObjectByName("Ungrouped").addImages(images);	

		super.removeImages(images);		
	}
	
	
	public void restoreImages(ImageData[] images){
		removeImages(images);
	}
	
	
	/**
	 * Here getImageList yields image names, which are mapped back to ImageData through the project
	 * before all of them are restored.
	 */
	public void restoreImages(){
		
		Object [] iNames = getImageList().toArray();
		
		ImageData[] images = new ImageData[iNames.length];
		
		
		for(int x = iNames.length - 1; x >= 0; x--){			
			images[x] = iProj.getImageData((String)iNames[x]);			
		}
		
		restoreImages(images);
	}
	
	
	
	/**
	 * Works on or off the event thread: the dialogs run directly when on it, and through
	 * invokeAndWait from elsewhere. An image open in the composite designer's canvas, matched by
	 * ID, always blocks the delete, even when the first dialog was accepted.
	 */
	public boolean deleteCheck(final ImageData[] images){
		//returns true if the delete may go ahead
		//returns false if the user cancelled or a composite to delete is open
		
		ArrayList uic = new ArrayList();
		
		ImageData compositeOpen = null;
		
		for(int x = 0; x < images.length; x++){
			if(images[x].isUsedInComposite()){
				uic.add(images[x]);
			}
			
			if(images[x].isCompositeImage()){
				if(ImageMain.mainImageMain.getTemplateDesigner() != null){
					if(ImageMain.mainImageMain.getTemplateDesigner().getTemplateDesigner().getDigitalCanvas() != null){
						if(ImageMain.mainImageMain.getTemplateDesigner().getTemplateDesigner().getDigitalCanvas().getImageDataID().equals(images[x].getID())){
							compositeOpen = images[x];
						}
					}
				}
			}
			
		}
		
		if(uic.size() > 0){
			// The wording follows the count. One image gives "image", "is", "this" and "it"; two
			// or more give "images", "are", "these" and "them".
			String msg = "<html>The image" + (uic.size() == 1 ? "" : "s") + " :<p><p>";
			
			for(int x = 0; x < uic.size(); x++){
				// Each entry shows the ImageData's string form.
				msg += "<b>" + uic.get(x) + "</b>" + "<p>";
			}
			
			
			final String [] CancelOK  = {"Delete Image", "Cancel"}; 
			msg += "<p>" + (uic.size() == 1 ? "is" : "are") + " used in one or more composites. Pressing  <p>" +
			"\"Delete Image\" will continue to delete " + (uic.size() == 1 ? "this" : "these") + " <p>" +
			"image" + (uic.size() == 1 ? "" : "s") + " and remove " + (uic.size() == 1 ? "it" : "them") + " from the composites " + (uic.size() == 1 ? "it is" : "they are") + " <p>" + 
			"used in. However, you will need to resave these <p>" +
			"composites before generating an order with them, <p>" +
			"or an error will be thrown. Pressing \"Cancel\" <p>" +
			"will not put the image" + (uic.size() == 1 ? "" : "s") + " in the trash, and will not <p>" +
			"remove " + (uic.size() == 1 ? "it" : "them") + " from " + (uic.size() == 1 ? "its" : "their") + " albums.";
			
			
			final String msg2 = msg;
			final ArrayList uic2 = uic;
			try{
				Runnable ask = new Runnable(){
					public void run(){
						optionReturn = JOptionPane.showOptionDialog(ImageMain.mainImageMain, msg2, "Trash image" + (uic2.size() == 1 ? "" : "s") + " and remove from composites?", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,  null, CancelOK, CancelOK[0]);
					}
				};
				if(SwingUtilities.isEventDispatchThread()) ask.run();
				else SwingUtilities.invokeAndWait(ask);
			}catch(InterruptedException ie){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH COMPOSITE MESSAGE " + ie);
			}catch(InvocationTargetException ie){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH COMPOSITE MESSAGE " + ie);
			}
			
			// A closed dialog is not a Cancel, so the check goes on to the open-composite test.
			if(optionReturn == 1){
				return false;
			}
		}
		
		if(compositeOpen != null){
			String msg = "<html>The composite image:<p><p>";

			msg += "<b>" + compositeOpen + "</b>" + "<p>";
				
			final String [] CancelOK  = {"Ok"}; 
			msg += "<p>is currently open in your " +
			"Composite Designer" +
			". Please<p>" +
			"close the " + 
			"Composite Designer" + " before attempting to delete<p>" +
			"this image.";
			
			
			final String msg2 = msg;
			try{
				Runnable ask = new Runnable(){
					public void run(){
						optionReturn = JOptionPane.showOptionDialog(ImageMain.mainImageMain, msg2, "Cannot Delete Composite Image", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,  null, CancelOK, CancelOK[0]);
					}
				};
				if(SwingUtilities.isEventDispatchThread()) ask.run();
				else SwingUtilities.invokeAndWait(ask);
			}catch(InterruptedException ie){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH COMPOSITE MESSAGE " + ie);
			}catch(InvocationTargetException ie){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH COMPOSITE MESSAGE " + ie);
			}			
			
			// The dialog has only an Ok button, so its answer is ignored and the delete is
			// refused.
			return false;
		}
		
		return true;
	}
	

	
	/**
	 * The confirmation dialog is shown directly on the calling thread. The order is: confirm, then
	 * the composite check, then deleteImages, with the checkbox deciding whether originals are
	 * deleted too.
	 */
	public void emptyTrash(){
		
		// A null or empty trash list returns before any dialog is shown.
		if(getImageList() == null || getImageList().size() <= 0) return;
		
		boolean cnt = true;
		String msg = "<html>Are you sure you want to empty the trash?<p><p>" +
			    	 "Pressing \"Empty Trash\" below will remove all<p>" +
			    	 "of the images in the trash group from the<p>" +
			    	 "project completely. You will not be able to<p>" +
			    	 "use them without re-importing the images.<p><p>" +
			    	 "Additionally, if you check the box below, you<p>" +
			    	 "will be deleting your <font color=red><i>original</i></font> high-res<p>" +
			    	 "images as well, and will <font color=red><i>not</i></font> be able<p>" + 
			    	 "to re-import them at all.</html>";
		
		JCheckBox cb = new JCheckBox("Delete High-Res image as well");
		
		JPanel message = new javax.swing.JPanel();
	    	
		message.setLayout(new BorderLayout());
		
		JLabel msgPane = new JLabel();

		msgPane.setText(msg);
	
		message.add(msgPane, BorderLayout.CENTER);
		
	    	
	  	message.add(cb, BorderLayout.SOUTH);

		
		String[] options =  {"Empty Trash", "Cancel"};

		// Cancel is the default button; any answer but "Empty Trash" stops here.
		int ans = JOptionPane.showOptionDialog(ImageMain.mainImageMain, message, "Empty Trash?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		
		if(ans != 0) return;
		
		
		Object [] iNames = getImageList().toArray();
		
		ImageData[] images = new ImageData[iNames.length];
		
		// Names from getImageList are turned into ImageData through the project.
		for(int x = iNames.length - 1; x >= 0; x--){			
			images[x] = iProj.getImageData((String)iNames[x]);			
		}
		if(deleteCheck(images)){
		
			deleteImages(images, cb.isSelected());
		}
	}
	
	
	/**
	 * Same flow as emptyTrash, for one image; a null image returns before any dialog.
	 */
	public void deleteImage(ImageData image){
		if(image == null) return;
		
		boolean cnt = true;
		String msg = "<html>Are you sure you want to delete this image?<p><p>" +
			    	 "Pressing \"Delete Image\" below will remove the<p>" +
			    	 "image you have selected:<p><p>" +
			    	 "<b>" + image.getName() + "</b><p><p>" +
			    	 "from the project completely. You will not be<p>" +
			    	 "able to use it without re-importing the image.<p>" + 
			    	 "<p>Additionally, if you check the box below, you<p>" +
			    	 "will be deleting your <font color=red><i>original</i></font> high-res<p>" +
			    	 "image as well, and will <font color=red><i>not</i></font> be able<p>" + 
			    	 "to re-import them at all.</html>";
		
		JCheckBox cb = new JCheckBox("Delete High-Res image as well");
		
		JPanel message = new javax.swing.JPanel();
	    	
		message.setLayout(new BorderLayout());
		
		JLabel msgPane = new JLabel();

		msgPane.setText(msg);
	
		message.add(msgPane, BorderLayout.CENTER);
		
	    	
	  	message.add(cb, BorderLayout.SOUTH);

		
		String[] options =  {"Delete Image", "Cancel"};

		int ans = JOptionPane.showOptionDialog(ImageMain.mainImageMain, message, "Delete image?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		
		if(ans != 0) return;
		
		ImageData [] images = new ImageData[1];
		
		images[0] = image;
		
		if(deleteCheck(images)){
			deleteImages(images, cb.isSelected());
		}
			
	}
	
	
	/**
	 * Same flow for several images. The dialog lists their names in bold, wrapped and capped as
	 * below.
	 */
	public void deleteImages(ImageData [] images){
		
		 if(images == null || images.length == 0) return; 
		
		 boolean cnt = true;
		 String msg = "<html>Are you sure you want to delete all of<p>" +
		 			  "the selected images?<p><p>" +
			    	 "Pressing \"Delete Images\" below will remove the<p>" +
			    	 "images you have selected:<p><p><b>";
		
		String temp = "";
		 int lines = 0;
		 int x = 0;
		 
		 //list the names, wrapping lines longer than 50 characters, at most 6 wraps
		 for(x = 0; x < images.length && lines < 6; x++){
			if(x != 0) msg += ", ";
			msg += images[x].getName();
			// The first name never wraps. Length is measured from the last "<p>", so it includes
			// the six characters of "<p><b>" that open each line. Example with 20-character names:
			// the first line reaches 26, the second name brings it to 48, and the third to 70,
			// which is over 50, so the third name moves to a new line.
			if(x != 0 && msg.substring(msg.lastIndexOf("<p>"), msg.length()).length() > 50){
				temp = msg.substring(msg.lastIndexOf(", ") + 2, msg.length());
				msg = msg.substring(0, msg.lastIndexOf(", ") + 2);
				msg += "</b><p><b>" + temp;
				lines++;
			}
		}
		
		// The loop stopped on the sixth wrap with names left over. The first cut removes the name
		// just moved to the new line, the second removes the name before it, and "..." closes the
		// list: "a, b, </b><p><b>c" becomes "a, ...".
		if(x < images.length){
			msg = msg.substring(0, msg.lastIndexOf(", "));
			msg = msg.substring(0, msg.lastIndexOf(", ") + 2);
			msg += "...";
		}
		
		msg += "</b><p><p>" +
			    	 "from the project completely. You will not be<p>" +
			    	 "able to use them without re-importing the images.<p>" + 
			    	 "<p>Additionally, if you check the box below, you<p>" +
			    	 "will be deleting your <font color=red><i>original</i></font> high-res<p>" +
			    	 "images as well, and will <font color=red><i>not</i></font> be able<p>" + 
			    	 "to re-import them at all.</html>";
		
		JCheckBox cb = new JCheckBox("Delete High-Res images as well");
		
		JPanel message = new javax.swing.JPanel();
	    	
		message.setLayout(new BorderLayout());
		
		JLabel msgPane = new JLabel();

		msgPane.setText(msg);
	
		message.add(msgPane, BorderLayout.CENTER);
		
	    	
	  	message.add(cb, BorderLayout.SOUTH);

		
		String[] options =  {"Delete Images", "Cancel"};

		int ans = JOptionPane.showOptionDialog(ImageMain.mainImageMain, message, "Delete images?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		
		
		// Only "Delete Images" goes on to the composite check.
		if(ans == 0){
			if(deleteCheck(images)){
				deleteImages(images, cb.isSelected());
			}	
		}
	}
	
	
	
	/**
	 * Deletes without any dialog or deleteCheck; the callers in this class run both first. Images
	 * leave this group, Ungrouped and All before any file is touched. Each image is removed from
	 * the project before its composite cleanup.
	 */
	public void deleteImages(ImageData [] images, boolean delHighRes){
		
		boolean originalNotDeleted = false;
		
		super.removeImages(images);		
		
		//also remove from the ungrouped group
		iProj.getGroupObjectByName("Ungrouped").removeImages(images);
		
		//and from the all group
		iProj.getAllGroup().removeImages(images);
		 
		
		
		for(int ct = images.length - 1; ct >= 0; ct--){
			
			if(delHighRes){
				//only delete the original when it is writable
				if(images[ct].getOriginalFile().canWrite()){
					images[ct].getOriginalFile().delete();
				}else{
					originalNotDeleted = true;
				}
			}
			
			if(iProj.getImageImporter() != null){
				iProj.getImageImporter().remove(images[ct]);
			}

			
			Object toDelete [] = images[ct].getFilesToDelete();
						
			// Each listed file is deleted only when its parent folder exists and the file is
			// writable; any other file is left in place without notice.
			for(int x = toDelete.length - 1; x >= 0; x--){
				if(((File)toDelete[x]).getParentFile().exists()){
					if(((File)toDelete[x]).canWrite()) ((File)toDelete[x]).delete();
				}
			}
			
			iProj.removeImage(images[ct]);
			
			
			//for a composite image, remove its template crop sets from the images it uses
			//and delete its template folder
			if(images[ct].isCompositeImage()){		
				try{
					Document doc = images[ct].getCompositeDoc();
					if(doc != null){
						// Each Image element names a project image. Its TemplateCropSetID sibling,
						// found under the same parent element, gives the crop set to remove from
						// that image.
						NodeList nl = doc.getElementsByTagName("Image");
						
						Element intEl = null;
						ImageData intId = null;
						
						for(int x = 0; x < nl.getLength(); x++){
							intEl = (Element) nl.item(x);
							
							// Names the project no longer knows give null and are skipped.
							if(XmlUtils.getNodeValue(intEl) != null){
								intId = iProj.getImageData(XmlUtils.getNodeValue(intEl));
								
								if(intId != null){
									try{
										intEl = (Element)intEl.getParentNode();
										if(intEl.getElementsByTagName("TemplateCropSetID").item(0) != null){
											intId.removeCropSet(new Long(XmlUtils.getNodeValue((Element)intEl.getElementsByTagName("TemplateCropSetID").item(0))));
										}
									}catch(NumberFormatException e){
										e.printStackTrace();
									}
								}
								
							}	
						}
						
						// The template folder is Templates/<ID> under the project directory. The
						// ID is the value of the document's first ID element.
						File del = new File(new File(iProj.getProjectDir(), "Templates"), XmlUtils.getNodeValue((Element)doc.getElementsByTagName("ID").item(0)));
						if(del.canWrite()){
								deleteDir(del);
						}
					
						if(ImageMain.mainImageMain.getTemplateDesigner() != null){ 
							 ImageMain.mainImageMain.getTemplateDesigner().repaint();
							
						}
					
					}
				}catch(ParserConfigurationException e){
					e.printStackTrace();
				}catch(SAXException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}
				
			}
			
		}
	}
	
	
	/**
	 * Deletes children depth-first, because File.delete removes only empty directories. dir must
	 * be an existing, readable directory, since File.listFiles returns null otherwise.
	 */
	public void deleteDir(File dir){
		  File[] files = dir.listFiles();
		  for(int x = 0; x < files.length; x++){
		      if(files[x].isDirectory()) deleteDir(files[x]);
		      else files[x].delete();
		    }
		    
		 dir.delete();
		}


}
