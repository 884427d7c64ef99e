package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is responsible for storing the quantity orders for a certain
 * ImageData.
 */
public class ImageOrder{
    
    private ImageData iData = null;
    /**
     * Holds Qty entries; updateQty keeps at most one entry per size and crop set pair.
     */
    private ArrayList orders = new ArrayList();

    public ImageOrder(ImageData data){
	iData = data;	
    }

    /**
     * This is the live list, so changes made by callers change this order.
     */
    public ArrayList getOrders(){ return orders; }


    public ImageData getImageData(){ return iData; }

    
    /**
     * Checks to see if this Image has any positive orders set.	
     *
     * @return   true if this Image has any positive orders set.
     *
     */
    public boolean hasOrders(){
	Iterator itr = orders.iterator();
	Qty qty = null;
	while( itr.hasNext() ){
	    qty = (Qty)itr.next();
	    if( qty.qty > 0) return true;
	}
	return false;
    }
    
    public int getQty(CropSet c, ImageSize iSize){
	Iterator itr = orders.iterator();
	Qty tempQty = null;
	while(itr.hasNext()){
	    tempQty = (Qty)itr.next();
	    if( tempQty.iSize.equals(iSize) && tempQty.cSet.equals(c)){
		return tempQty.qty;
	    }
	}
	return 0;
    }

    public Qty getFirstPosQty( ImageSize iSize ){
	return getFirstPosQty( iSize, -1 );
    }
	
    
    /**
     * A cropParent of -1 accepts any parent. Returns the first positive entry in list order, or
     * null when none matches.
     */
    public Qty getFirstPosQty( ImageSize iSize, int cropParent ){
	Qty q = null;
	ArrayList cropSets = getSizeCrops( iSize );
	Iterator iter = cropSets.iterator();
	Qty temp = null;
	while( iter.hasNext() ){
	    temp = (Qty)iter.next();
	    if( cropParent != -1 && cropParent != temp.cSet.getParent()){ continue; }
	    if( temp.qty <= 0 ) continue;
	    
	    q = temp;	
	    break;
	}
	return q; 
    }
	

	/**
	 * Returns the result of summing all of the quantities in this ImageOrder.
	 * Quantities of sizes that are packages count once per image in the
	 * package. This is used to determine the total number of prints for an
	 * ImageOrder
	 *
	 * @return   total number of prints in this order.
	 *
	 */
	public int getOrdersTotal(){
		int q = 0;
		Iterator itr = orders.iterator();
        Qty qty = null;
		while( itr.hasNext() ){
			qty = (Qty)itr.next();
			// Sizes whose ID names a package count once per image in it: 3 of a package with
			// getSize() of 4 adds 12, while 3 of a plain size adds 3.
			Package p = iData.iProj.getPackage( qty.iSize.getID() );
			if( p != null ){
				q += qty.qty * p.getSize();
			}else{
				q += qty.qty;
			}
		}
		return q;
	}
	
    /**
     * Entries are keyed by the pair of size and crop set, compared with equals; a quantity of zero
     * or less removes the pair. Returns true only when the stored list changed, so setting the
     * same quantity again returns false.
     */
    public boolean updateQty(CropSet cSet, ImageSize iSize, int qty){
	
	//if we're setting qty to less than one, then
	//we should remove this order entirely
	if( qty <= 0) return removeOrder(cSet, iSize);

	Iterator itr = orders.iterator();
	Qty tempQty = null;
	while( itr.hasNext() ){

	    tempQty = (Qty)itr.next();
	    if( !tempQty.iSize.equals(iSize) || !tempQty.cSet.equals(cSet))
		continue;
	    
	    if( tempQty.qty == qty ){
		return false;
	    }else{
		tempQty.qty = qty;
		return  true;
	    }
	}

	if( qty > 0 ){
	    Qty qty1 = new Qty();
	    qty1.cSet = cSet;
	    qty1.iSize = iSize;
	    qty1.qty = qty;
	    orders.add(qty1);
	}else{
	    return false;
	}
	
	return true;
    }
    
    public boolean removeOrder(CropSet cSet, ImageSize iSize){

	ArrayList list = new ArrayList(orders);
	Iterator itr = list.iterator();
	Qty tempQty = null;
	while( itr.hasNext() ){
	    tempQty = (Qty)itr.next();
	    if( !tempQty.iSize.equals(iSize) || !tempQty.cSet.equals(cSet) ) continue;
	    // Qty does not override equals, so this removes the matched entry itself.
	    orders.remove(tempQty);
	    return true;
	}
	return false;
    }
    
    /**
     * Sums raw quantities; unlike getOrdersTotal, packages are not expanded.
     */
    public int getSizeTotal(ImageSize iSize){
	int total = 0;
	Iterator itr = orders.iterator();
	Qty qty = null;
	while( itr.hasNext() ){
	    qty = (Qty)itr.next();
	    if( qty.iSize.equals(iSize) ){
		total += qty.qty;
	    }
	}
	return total;
    }
    
    public int getCropTotal(CropSet c){
	int total = 0;
	Iterator itr = orders.iterator();
	Qty qty = null;
	while( itr.hasNext() ){
	    qty = (Qty)itr.next();
	    if( qty.cSet.equals(c) ){
		total += qty.qty;
	    }
	}
	return total;
    }


    public ArrayList getCropsOrders(CropSet c){
	ArrayList list = new ArrayList();
	Iterator itr = orders.iterator();
	Qty qty = null;
	while( itr.hasNext() ){
	    qty = (Qty)itr.next();
	    if( qty.cSet.equals(c) ){
		list.add(qty);
	    }
	}
	return list;
    }

	/**
	 * Remove all Qtys of a certain crop
	 * 
	 * @param c the crop whose Qtys are removed
	 * @return true if any Qty was removed
	 */
	public boolean removeCropsOrders( CropSet c ){
		boolean b = false;
		// Removal runs over a copy, since removing from orders while iterating it would throw
		// ConcurrentModificationException.
		ArrayList list = new ArrayList( orders );
		Iterator itr = list.iterator();
		Qty qty = null;
		while( itr.hasNext() ){
			qty = (Qty)itr.next();
			if( qty.cSet.equals(c) ){
				orders.remove( qty );
				b = true;
			}
		}
		return b;
	}
	
	
    public ArrayList getSizeCrops(ImageSize iSize){
	ArrayList list = new ArrayList();
	Iterator iter = orders.iterator();
	Qty temp = null;
	while( iter.hasNext() ){
	    temp = (Qty)iter.next();
	    if( temp.iSize.equals(iSize) ){
		list.add( temp );
	    }
	}
	return list;
    }

    public class Qty{	
	public ImageSize iSize = null;
	public CropSet cSet = null;
	public int qty = 0;
	
	public String toString(){
	    return (new StringBuffer(" Crop ")).append(cSet.getId()).append(" Size ").append(iSize).append(" qty ")
		.append(qty).toString();
	}
    }
    
    public String toString(){	
	return (new StringBuffer(" Image Order ")).append(iData.getName()).append(orders.toString()).toString();
    }
}
