package com.torberel.client.webalbum;

import com.torberel.client.ImageProject;
import com.torberel.client.group.LPGroup;
import com.torberel.utils.ImageData;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This is an implementation of a group within the web album application
 * 
 *
 */
public class WebAlbumGroup implements LPGroup{
	
	/**
	 * Listeners are called in the order they were added. A listener that adds or removes listeners
	 * during groupModified makes the iterator throw ConcurrentModificationException.
	 */
	private ArrayList listeners = new ArrayList();
	
	public void addListener(WebAlbumGroupModified obj){
		listeners.add(obj);
	}
	
	public void removeListener(WebAlbumGroupModified obj){
		listeners.remove(obj);
	}
	
	private void notifyListeners(){
		Iterator itr = listeners.iterator();
		while (itr.hasNext()){
			((WebAlbumGroupModified)itr.next()).groupModified(this);
		}
	}

	/**name of this group**/
	private String strName = null;
	/**images contained in this group**/
	private ArrayList imageList = new ArrayList();
	/**image project**/
	private ImageProject iProj =null;
	

	public WebAlbumGroup(ImageProject iProj, String name){
		this.iProj = iProj;
		strName = name;
	}

	
	/**
	 * Add the image--other group must remove it if necesary
	 * @param imageName
	 */
	public void addImage(String imageName){
		addImage(iProj.getImageData(imageName));
	}

	/** 
	 * add an imagedata, check that it does not already exist. 
	 * perform a recalc
	 */
	public void addImage(ImageData iData){
		// Duplicates, compared by equals, are ignored and fire no notification.
		if (!imageList.contains(iData)){
			imageList.add(iData);
			notifyListeners();
		}
	}
	public void addImages(ImageData[] images){
		if (images == null)
			return;
		for (int ct = 0; ct < images.length; ct++){
			addImage(images[ct]);
		}
		// Listeners hear once per image actually added, then once more here, even for an empty
		// array.
		notifyListeners();
	}
	
	/**
	 * Perform a recalc.
	 */
	public void removeImage(String imageName){
		removeImage(iProj.getImageData(imageName));
	}

	
	/** 
	 * You no longer have it dude. perform a recalc.
	 */
	public void removeImage(ImageData iData){
		// Listeners are notified even when the image was not in the list.
		imageList.remove(iData);
		notifyListeners();
	}
	public void removeImages(ImageData[] images){
		if (images == null)
			return;
		for (int ct = 0; ct < images.length; ct++){
			removeImage(images[ct]);
		}
	}
	
	/**
	 * Get image list
	 * @return
	 */
	public ArrayList getImageList(){

		// The live list is returned. Changes made through it notify no listeners.
		return imageList;
	}
	/**
	 * Name of this group. (nickname)
	 * @return
	 */
	public String toString(){

		return strName;
	}
	
	public String getGroupName(){
		return strName;
	}
	
	public void setGroupName(String name){
		this.strName = name;
	}

	/**
	 * move an image in this album.  notify any listeners 
	 */
	public void moveImage(ImageData moveImage, ImageData prevImage, ImageData nextImage) {
		// Removing first means the indexes below are taken after removal. E.g. [A,B,C,D], move D
		// with prev A and next B: [A,B,C], B is at 1, giving [A,D,B,C].
		imageList.remove(moveImage);
		if (nextImage == null){
			//we want last 
			imageList.add(moveImage);
		}else if (prevImage == null){
			//no previous image, we want first
			imageList.add(0, moveImage);
		}else{
			// If nextImage is the moved image itself, it is no longer in the list, so it is
			// inserted after prevImage. An index of -1 (not found) is clamped to 0 on the next
			// line.
			int index = (nextImage==moveImage)?imageList.indexOf(prevImage)+1:imageList.indexOf(nextImage);
			index = (index<0)?0:index;
			imageList.add(index, moveImage);
		}
		notifyListeners();
	}
	
	
	/**
	 * Notify listeners
	 *
	 */
	public interface WebAlbumGroupModified{
		public void groupModified(WebAlbumGroup group);
	}
}
