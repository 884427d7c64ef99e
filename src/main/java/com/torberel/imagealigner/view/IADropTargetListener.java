package com.torberel.imagealigner.view;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageData;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The drop target listener for the ImageAlignerLightTable. This manages the
 * dropping of images onto the ImageAlignerLightTable.
 * 
 */
class IADropTargetListener implements DropTargetListener {

	/**
	 * DataFlavor of the objects we accept
	 */
	DataFlavor supported;

	/**
	 * The light table we are monitoring
	 */
	ImageAlignerLightTable lightTable;

	/**
	 * Taken from the light table at construction, so it is null if no project was set by then;
	 * drop() fetches it lazily.
	 */
	ImageProject project;

	/**
	 * Constructor
	 * 
	 * @param lt
	 *            the light table we are monitoring
	 */
	IADropTargetListener(ImageAlignerLightTable lt) {
		this.lightTable = lt;
		try {
			// Only a serialized ArrayList is accepted. If the class cannot be found, supported
			// stays null.
			String mimeType = "application/x-java-serialized-object;class=java.util.ArrayList";
			this.supported = new DataFlavor(mimeType);
		} catch(ClassNotFoundException exception) {
			exception.printStackTrace();
		}
		project = lt.getProject();
	}

	/**
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		int dropAction = dtde.getDropAction();

		// Accepts whatever action the user chose, as long as the flavor matches.
		if(dtde.isDataFlavorSupported(this.supported)) {
			dtde.acceptDrag(dropAction);
		} else {
			dtde.rejectDrag();
		}
	}

	/**
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	@Override
	public void dragExit(DropTargetEvent dte) {
		// do nothing
	}

	/**
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		// Only rejects while busy; otherwise the state from dragEnter or dropActionChanged stands.
		if(lightTable.iaPanel.isBusy()) {
			dtde.rejectDrag();
		}
	}

	/**
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	@Override
	public void drop(DropTargetDropEvent dtde) {
		// Fetched once here if it was still null; after that a later change of the table's project
		// is not picked up.
		if(project == null) {
			project = lightTable.getProject();
		}

		// Busy is checked again, because the panel can become busy after the last dragOver.
		boolean ignoreDrop = lightTable.iaPanel.isBusy();

		if(ignoreDrop || !dtde.isDataFlavorSupported(supported)) {
			dtde.rejectDrop();
		} else {

			// acceptDrop must come before the transfer data is read.
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

			boolean isSuccess = false;
			try {
				ImageData[] images = getDroppedImages(dtde);
				if(images == null || images.length == 0) {
					isSuccess = false;
				} else {

					// If every dropped image is already present, nothing is added but the drop
					// still counts as successful. If only some are present, the whole array goes
					// to addImages.
					if(!containsAll(images)) {
						this.lightTable
								.addImages(java.util.Arrays.asList(images));
					}

					isSuccess = true;

				}
			} finally {
				// In finally, so the drag source is always told the outcome, even when reading the
				// data throws.
				dtde.dropComplete(isSuccess);
			}
		}
	}

	/**
	 * Utility method to obtain the dropped images
	 * 
	 * @param dtde
	 *            The drop event
	 * 
	 * @return the array of images that were dropped
	 */
	private ImageData[] getDroppedImages(DropTargetDropEvent dtde) {

		Transferable t = dtde.getTransferable();

		ImageData[] results = null;
		if(t.isDataFlavorSupported(supported)) {
			try {
				java.util.List imageIDs = (java.util.List) t
						.getTransferData(supported);

				// Element 0 is not an image id, so fewer than two entries means no images. For a
				// list of 4 entries, ids 1 to 3 become 3 images.
				if(imageIDs == null || imageIDs.size() < 2) {
					results = null;
				} else {
					// the first entry of the transferred list is not an image id
					results = new ImageData[imageIDs.size() - 1];

					for(int i = 1; i < imageIDs.size(); i++) {
						// Each id is the entry's toString(), looked up in the project captured by
						// this listener.
						String id = imageIDs.get(i).toString();
						results[i - 1] = this.project.getImageData(id);
					}
				}
			} catch(UnsupportedFlavorException exception) {
				results = null;
				exception.printStackTrace();
			} catch(IOException exception) {
				results = null;
				exception.printStackTrace();
			}
		}
		return results;
	}

	/**
	 * Checks to see if all of the given images are already on the
	 * ImageAlignerLightTable
	 * 
	 * @param images
	 *            the image list to check
	 * @return whether all of the given images are already on the
	 *         ImageAlignerLightTable
	 */
	private boolean containsAll(ImageData[] images) {
		// Null or empty input, or a table with no image list, gives false.
		boolean result = false;
		if(images != null && images.length > 0) {
			List all = this.lightTable.getAllImages();
			// Membership uses the equals() of ImageData.
			if(all != null && all.containsAll(Arrays.asList(images))) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		// Same rule as dragEnter, applied again when the user switches action mid-drag.
		int dropAction = dtde.getDropAction();

		if(dtde.isDataFlavorSupported(this.supported)) {
			dtde.acceptDrag(dropAction);
		} else {
			dtde.rejectDrag();
		}
	}

}
