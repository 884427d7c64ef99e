package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.utils.ImageData;

import java.util.ArrayList;
import java.util.Iterator;

public class CompositeImagesGroup extends ImageGroup implements ImageProject.OrderListener {
	public CompositeImagesGroup(ImageProject iProj) {
		super("Composite Images", iProj);
	}
	
	/**
	 * Builds a new list of IDs on each call from the project list. It keeps composite images that
	 * are not null and not in the trash, and drops repeated IDs while keeping first-seen order.
	 */
	public ArrayList getImageList() {
		ArrayList list = new ArrayList();
		
		Iterator itr = iProj.getList().iterator();
		while(itr.hasNext()){
			ImageData iData = (ImageData)itr.next();
			
			if( iData != null && iData.isCompositeImage() 
			&& !iData.isTrash()
			&& !list.contains(iData.getID())) {
				list.add(iData.getID());
			}
		}
		
		return list;
	}
	
	/**
	 * Unlike getImageList, this only appends to the group's own imageList and returns that list
	 * itself. Images already in it stay even after being trashed.
	 */
	public ArrayList getImageDataList(){
		Iterator itr = iProj.getList().iterator();
		while(itr.hasNext()){
			ImageData iData = (ImageData)itr.next();
			if( iData != null && iData.isCompositeImage() 
			&& !iData.isTrash()
			&& !imageList.contains(iData)) {
				imageList.add(iData);
			}
		}
		
		return imageList;
	}
	
	public void updated() {
		notifyListeners();
	}
	
	/**
	 * Overridden to move the image in the All group as well.
	 */
	public void moveImage(ImageData moveImage, ImageData prevImage, ImageData nextImage) {
		// Each move is repeated in the All group so both orderings stay in step.
		super.moveImage(moveImage, prevImage, nextImage);
		iProj.getAllGroup().moveImage(moveImage, prevImage, nextImage);
	}
	
	/**
	 * Overridden to move the images in the All group as well.
	 */
	public void moveImages(java.util.ArrayList moveImages, ImageData prevImage, ImageData nextImage) {
		super.moveImages(moveImages, prevImage, nextImage);
		iProj.getAllGroup().moveImages(moveImages, prevImage, nextImage);
	}
	
	/**
	 * Removes a set of images from the group.
	 */
	public void removeImages(ImageData iData[]) {
		// Each image is removed at its first equal entry; images not in the list are skipped. A
		// null array throws.
		for(int i = 0; i < iData.length ; i++) {
            imageList.remove(iData[i]);
        }
		
		notifyListeners();
	}
	
	/**
	 * Removes a single image from the group.
	 */
	public void removeImage(ImageData iData) {
		ImageData[] data = {iData};
		removeImages(data);
	}
	
	/**
	 * Only notifies the listeners; nothing is removed by ID.
	 */
	public void removeImage(String imageID) {
		notifyListeners();
	}
	
	/**
	 * Returns whether or not the group is permanent.
	 */
	public boolean isPermanent() { return true; }
	
	/**
	 * Called when an order is added to the image project.
	 */
	public void orderAdded(Order iOrder) {
		// Order events change nothing here. They only tell listeners to read the lists again.
		notifyListeners();
	}
	
	/**
	 * Called when an order is changed.
	 */
	public void orderChanged(Order iOrder) {
		notifyListeners();
	}
}
