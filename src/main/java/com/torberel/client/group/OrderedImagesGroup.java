package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.utils.ImageData;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This ImageGroup allows us to see a listing of all images that have had 
 * orders placed on them. It registers itself as an order listener with the
 * project and notifies its own listeners whenever an order is added or
 * changed. It uses the Order data to determine which images are contained
 * within the group instead of storing its own listing. The getImageList()
 * method returns image IDs while the getImageDataList() method returns
 * ImageData objects.
 * 
 * @see Order
 * @see ImageGroup
 * 
 *
 */
public class OrderedImagesGroup extends ImageGroup implements ImageProject.OrderListener
{
	public OrderedImagesGroup(ImageProject iProj)
	{
		super(ORDERED_IMAGES_GROUP_NAME, iProj);
		// The project then calls orderAdded and orderChanged, which pass each order change on to
		// this group's listeners.
		iProj.addOrderChangedListener(this);
	}
	
	/**
	 * Returns a List of <b>ImageData</b> IDs
	 */
	public ArrayList getImageList() 
	{
		ArrayList list = new ArrayList();
		Order iOrder = iProj.getOrder();
		// Ids follow the All group's order. With no order present the result is always empty.
		Iterator itr = iProj.getAllGroup().getImageList().iterator();
		String id;
		while (itr.hasNext())
		{
			id = (String) itr.next();
			if (iOrder != null)
			{
				if (iOrder.hasOrders(iProj.getImageData(id)))
				{
					list.add(id);
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns a List of <b>ImageData</b> objects
	 */
	public ArrayList getImageDataList() 
	{
		ArrayList list = new ArrayList();
		Order iOrder = iProj.getOrder();
		ImageData iData;
		if (iOrder != null)
		{
			Iterator itr = iProj.getList().iterator();
			while (itr.hasNext())
			{
				iData = (ImageData)itr.next();
				// Images also held in this group's own list are left out.
				if (iOrder.hasOrders(iData) && !imageList.contains(iData))
				{
					list.add(iData);
				}
			}
		}
		return list;
	}
	
	public void updated()
	{
		notifyListeners();
	}

	public void moveImage(ImageData moveImage, ImageData prevImage,
			ImageData nextImage)
	{
		// Reordering is applied to the All group, whose order getImageList follows.
		iProj.getAllGroup().moveImage(moveImage, prevImage, nextImage);
	}	
	
	public void moveImages(ArrayList moveImages, ImageData prevImage,
			ImageData nextImage)
	{
		iProj.getAllGroup().moveImages(moveImages, prevImage, nextImage);
	}
	
	public boolean isPermanent()
	{
		// Keeps this group out of the removal dialog.
		return true;
	}

	public void orderAdded(Order iOrder) 
	{
		notifyListeners();
	}

	public void orderChanged(Order iOrder) 
	{
		notifyListeners();
	}	
}
