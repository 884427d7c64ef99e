/*
 * Presents the images of the All group that are neither trashed nor in any project group, working
 * out membership instead of storing it. getImageList builds a new name list on each call, while
 * getImageDataList updates the inherited imageList of ImageData in place and returns it. Adding
 * only notifies listeners, removing drops entries from imageList, and reordering is passed to the
 * All group.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageData;

import java.util.ArrayList;
import java.util.Iterator;

/** 
 * Class to represent all images that are not in TrashGroup or other groups.
 */
public class UnGroupedImageGroup extends ImageGroup{
	

	public UnGroupedImageGroup(ImageProject iProj){
		super("Ungrouped", iProj);
	}
	
	/**
	 * Example: with a, b and c in the All group, b in some project group and c trashed, the result
	 * is [a]. The trash test inside the loop only ends the search early; the final test also
	 * covers a project with no groups.
	 */
	public ArrayList getImageList(){
		
		ArrayList list = new ArrayList();
		
		Object [] groups = iProj.getGroups();
		
		Iterator itr = iProj.getAllGroup().getImageList().iterator();
		
		while(itr.hasNext()){
			String name = (String)itr.next();
			
			boolean found = false;
			
			for(int ct = 0; ct < groups.length && found == false; ct++){		
				ImageGroup iGroup = (ImageGroup) groups[ct];			
				if(iGroup.contains(iProj.getImageData(name)) || iProj.getImageData(name).isTrash())
					found = true;
			}
			
			if(!found && !iProj.getImageData(name).isTrash()) list.add(name);
		}
		
		return list;
	}
	
	/**
	 * Unlike getImageList, this edits the shared imageList. Only names still in the All group are
	 * examined, so entries for images that left it stay until removeImages drops them.
	 */
	public ArrayList getImageDataList(){
		
		Object [] groups = iProj.getGroups();
		
		Iterator itr = iProj.getAllGroup().getImageList().iterator();
		
		while(itr.hasNext()){
			
			String name = (String)itr.next();
			boolean found = false;
			
			for(int ct = 0; ct < groups.length && found == false; ct++){				
				ImageGroup iGroup = (ImageGroup) groups[ct];				
				if(iGroup.contains(iProj.getImageData(name)) || iProj.getImageData(name).isTrash()){
					imageList.remove(iProj.getImageData(name));
					found = true;
				}
			}
			
			// This matters only when the project has no groups, since otherwise the loop above has
			// already caught trashed images.
			if(!found && iProj.getImageData(name).isTrash()){
				imageList.remove(iProj.getImageData(name));
				found = true;
			}
			
			if(!found && !imageList.contains(iProj.getImageData(name))){			
				imageList.add(iProj.getImageData(name));
			}
		}
		
		return imageList;
	}
	
	public void updated(){
		notifyListeners();
	}
	
	/**
	 * The order is kept by the All group, so moving an image here reorders that group.
	 */
	public void moveImage(ImageData moveImage, ImageData prevImage, ImageData nextImage){
		iProj.getAllGroup().moveImage(moveImage, prevImage, nextImage); 
	}
	
	
	public void removeImages(ImageData [] iData){
		for(int i = 0; i < iData.length; i++){
			imageList.remove(iData[i]);
		}
		notifyListeners();
	}
	
	public void removeImage(ImageData iData){
		ImageData [] data = new ImageData[1];
		data[0] = iData;
		removeImages(data);
	}


	/**
	 * Membership is worked out from other groups, so adding only tells listeners to refresh.
	 */
	public void addImages(ImageData [] iData){
		notifyListeners();
	}
	
	public void addImage(ImageData iData){
		notifyListeners();
	}
	
	public boolean isPermanent(){
		return true;
	}
	
	
	

}
