/*
 * Ties one primary crop rectangle to a list of secondary croppers so that they move, change type
 * and paint as a group. The constructors mark this cropper as primary, and setCroppers marks each
 * cropper it is given as secondary. Drags pass through updatePosition, which moves the primary
 * first and then each secondary with any axis dropped that would carry it further out on the side
 * it already sits. Aspect-ratio and crop-type changes are copied onto every secondary's crop set.
 * A package whose image sizes all have ratio 1 switches the primary to the square type.
 */
package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageSize;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PackageCropSetCropper extends CropSetCropper {
	/**
	 * Holds the secondary croppers. The constructors never leave it null, and the painting and
	 * bounds loops use it without a null check.
	 */
	protected ArrayList myCroppers = null; 
	protected Package myPackage = null; 
	
	public PackageCropSetCropper(Component imageDisplayPane, CropSet cropSet, ImageEditor imageEditor1, double dbAR, Package myPackage) {
		super(imageDisplayPane, cropSet, imageEditor1, dbAR);
		this.myPackage = myPackage; 
		isPrimaryCropper = true; 
		myCroppers = new ArrayList();
	}
	
	/**
	 * A non-null list is kept as the same object, and its elements' primary flags are left
	 * unchanged.
	 */
	public PackageCropSetCropper(Component imageDisplayPane, CropSet cropSet, ImageEditor imageEditor1, double dbAR, Package myPackage, ArrayList cropSetCroppers) {
		super(imageDisplayPane, cropSet, imageEditor1, dbAR);
		this.myPackage = myPackage; 
		isPrimaryCropper = true; 
		if (cropSetCroppers != null)
			myCroppers = cropSetCroppers; 
		else myCroppers = new ArrayList(); 
	}

	public void setCroppers(ArrayList croppers) {
		if (croppers != null) {
			// Copies into a fresh list, so later edits to the caller's list do not reach this
			// group. A null argument keeps the current list.
			myCroppers = new ArrayList(); 
			for (int i=0; i < croppers.size(); i++) {
				CropSetCropper csc = (CropSetCropper)croppers.get(i); 
				csc.isPrimaryCropper = false; 
				myCroppers.add(csc); 
			}
		}
	}
	
	/**
	 * Returns the internal list itself, so callers' edits change the group.
	 */
	public List getCroppers() {
		return myCroppers; 
	}
	
	/**
	 * Updates the position of the secondary cropper sets so that they stay 
	 * on the same side of the primary cropper
	 */
	protected void updatePosition(double dX, double dY) {
		getMaxDimension();
		super.updatePosition(dX, dY);
		
		// rectSelect already holds the primary's new place here. If the primary's centre is x=100
		// and dX=-10, a secondary centred at x=60 keeps its x, while one centred at x=140 moves by
		// -10. A secondary that moves toward the primary's centre follows the drag, and one on the
		// far side along the same axis stays put.
		for (int i=0; i < myCroppers.size(); i++) {
			CropSetCropper csc = (CropSetCropper)myCroppers.get(i);
			
			double tempDX = dX; 
			double tempDY = dY; 
			
			if (tempDX < 0) {
				if (csc.getRect().getX() + (csc.getRect().getWidth()/2) < rectSelect.getX() + (rectSelect.getWidth()/2))
					tempDX = 0; 
			}
			
			if (tempDX > 0) {
				if (csc.getRect().getX() + (csc.getRect().getWidth()/2) > rectSelect.getX() + (rectSelect.getWidth()/2))
					tempDX = 0; 
			}
			
			if (tempDY > 0) {
				if (csc.getRect().getY() + (csc.getRect().getHeight()/2) > rectSelect.getY() + (rectSelect.getHeight()/2))
					tempDY = 0; 
			}
			
			if (tempDY < 0) {
				if (csc.getRect().getY() + (csc.getRect().getHeight()/2) < rectSelect.getY() + (rectSelect.getHeight()/2))
					tempDY = 0; 
			}
				
			csc.updatePosition(tempDX, tempDY);
		}
	}
	
	/**
	 * Returns true if square
	 */
	public boolean checkForSquarePackage() {
		// False for a package with no sizes. Any size whose ratio is not exactly 1 makes it false.
		// The square crop type is only set when it is true.
		boolean isSquare = false; 
		
		if (myPackage != null) {
			HashMap imageSizes = myPackage.getImageSizes();  		
			Set sizes = imageSizes.keySet(); 
			isSquare = sizes.size() != 0; 			
			
			Iterator iter = sizes.iterator(); 
			while (iter.hasNext()) {
				ImageSize is = (ImageSize)iter.next(); 
				
				// This is an exact comparison, so a ratio such as 0.999 counts as not square.
				if (is.getAspectRatio() != 1) {
					isSquare = false; 
					break; 
				}
			}

			if (isSquare)
				cropSet.setCropType(CropSet.SQUARE);
		}
		
		return isSquare; 
	}
	
	/**
	 * Returns false at once unless pcsc is a PackageCropSetCropper. Unlike the instance method, it
	 * sets the square type on every secondary too.
	 */
	public static boolean checkForSquarePackage(Package p, CropSetCropper pcsc) {
		boolean isSquare = false; 
		
		if (p != null && (pcsc instanceof PackageCropSetCropper)) {
			HashMap imageSizes = p.getImageSizes();  		
			Set sizes = imageSizes.keySet(); 
			isSquare = sizes.size() != 0; 			
			
			Iterator iter = sizes.iterator(); 
			while (iter.hasNext()) {
				ImageSize is = (ImageSize)iter.next(); 
				
				if (is.getAspectRatio() != 1) {
					isSquare = false; 
					break; 
				}
			}

			if (isSquare)
				((PackageCropSetCropper)pcsc).setPackageCropType(CropSet.SQUARE);
		}
		
		return isSquare; 
	}
	
	public void setCropSet(CropSet cs) {
		if (cs != null) {
			super.setCropSet(cs);
			// The group takes the new set's type, and each secondary then receives this same
			// CropSet object.
			setPackageCropType(cs.getCropType());
			
			if (myCroppers != null) {
				for (int i=0; i < myCroppers.size(); i++) {
					CropSetCropper csc = (CropSetCropper)myCroppers.get(i);
					csc.setCropSet(cs);
				}
			}
		}
	}
		
	public void setCropSetAspectRatio(double dbAR) {
		dbCurrentAR = dbAR;
			
		// Ratios from 0.99 to 1.01 leave the crop type unchanged. A vertical ratio of 0.5 is
		// inverted to 2 for the secondaries only, because dbCurrentAR was already set to 0.5.
		if (dbAR < 0.99) {
			cropSet.setCropType(CropSet.VERTICAL);
			dbAR = 1/dbAR; 
		}

		else if (dbAR > 1.01)
			cropSet.setCropType(CropSet.HORIZONTAL);
		
		setAlternativeAR();
		
		if (myCroppers != null) {
			for (int i=0; i < myCroppers.size(); i++) {
				CropSetCropper csc = (CropSetCropper)myCroppers.get(i);
				csc.dbCurrentAR = dbAR; 
				csc.setAlternativeAR(); 
				
				CropSet cs = csc.getCropSet();				
				cs.setCropType(cropSet.getCropType());
			}
		}

		// A square result updates only the primary's crop set. The secondaries keep the type
		// copied above.
		checkForSquarePackage(); 		
	}
	
	public void setPackageCropType(int cropType) {
		cropSet.setCropType(cropType); 
		
		if (myCroppers != null) {
			for (int i=0; i < myCroppers.size(); i++) {
				CropSetCropper csc = (CropSetCropper)myCroppers.get(i);
			
				CropSet cs = csc.getCropSet();				
				cs.setCropType(cropType);
			}
		}
	}
	
	/**
	 * Only the secondary croppers are tested, not the primary.
	 */
	public boolean hasCropperOutsideBounds() {
		boolean outside = false; 
		
		for (int i=0; i < myCroppers.size(); i++) {
			if (((CropSetCropper)myCroppers.get(i)).isOutsideBounds()) {
				outside = true; 
				break; 
			}
		}
		return outside; 
	}
	
	public Shape paintCropSet(Graphics2D g) {
		// The secondaries are drawn first so the primary ends up on top, and the returned shape is
		// the primary's.
		for (int i=0; i < myCroppers.size(); i++) {
			CropSetCropper nextCropper = (CropSetCropper)myCroppers.get(i); 
			nextCropper.paintCropSet(g);
		}
		return super.paintCropSet(g); 
	}
	
	public void paint(Graphics2D g) {
		super.paint(g); 
		
		// The secondaries are painted after the primary, the reverse of the order used in
		// paintCropSet.
		for (int i=0; i < myCroppers.size(); i++) {
			CropSetCropper nextCropper = (CropSetCropper)myCroppers.get(i); 
			nextCropper.paint(g);
		}
	}
}
