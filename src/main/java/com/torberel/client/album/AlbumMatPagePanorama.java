/*
 * Shows one side of a two-page panorama mat in the album builder, paired with the page on its
 * other side through pageOpposite. Both pages keep the same layout slot IDs, image data and crop
 * set IDs. The loading constructor's left page builds the right page. The right page forwards add,
 * remove, replace and mat-selection requests to the left page, which updates the maps of both
 * pages and saves both. Painting fills empty slots grey, draws each placed image clipped to its
 * slot (using a cached scaled copy when the thumbnail is too small), then outlines the highlighted
 * slot. Drag feedback sets the highlight and background on both pages and their clones, and
 * savePage writes the page to XML through toXml.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

public class AlbumMatPagePanorama extends AlbumMatPage  {

	/**
	 * Values stored in PageSide; the left page holds the shared editing logic.
	 */
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	
	/**
	 * Page shown on the other side of the spread; it is null until set by the constructor or
	 * setOppositePage, and most methods below dereference it without checking.
	 */
	protected AlbumMatPagePanorama pageOpposite = null;
	/**
	 * True only while this page's repaint is running, so the opposite page can tell it is being
	 * repainted from here.
	 */
	protected boolean repainting = false;

	public Point ptMouseClick = null;

	private SaveMatPage saveMatPage1  = null;
	/**
	 * LEFT or RIGHT as passed to a constructor; -1 only before construction finishes.
	 */
	public int PageSide = -1;
	
	/**
	 * Layout slot ID to a BufferedImage scaled to that slot's size, filled by setUpPanImage and
	 * preferred by paintMat over the low res image.
	 */
	public HashMap panImage = null;
	
	/**
	 * Builds a bare page for one side with no images and no opposite page; the loading constructor
	 * uses it to create the right page.
	 */
	public AlbumMatPagePanorama(BuildAlbum buildAlbum, Map mapLayout, String strMatLayoutID, Dimension dimMatDimension, Dimension dimMatOffset, Dimension dimAlbumDimension, Color matColor, int intPage){
		super(buildAlbum, mapLayout, strMatLayoutID, dimMatDimension, dimMatOffset, dimAlbumDimension, matColor);
		this.PageSide = intPage;
		panImage = new HashMap();
	}
	
	/**
	 * Repaints this page and then the opposite page once.
	 */
	public void repaint(){
		repainting = true;
		
		super.repaint();
		
		// the repainting flag stops the two pages from repainting each other endlessly
		if (pageOpposite != null && !pageOpposite.repainting) pageOpposite.repaint();
		
		repainting = false;
	}
	
	/**
	 * Paints in layers: grey empty slots, the drag highlight fill, each placed image clipped to
	 * its slot, the layout borders, and finally a yellow outline around the highlighted slot.
	 */
	public void paintMat(Graphics2D g2){
		Map.Entry entry = null;
		Shape aShape = null;
		
		if (getMapLayout() != null){
			
			Rectangle rectVisible = getVisibleRect();
			Rectangle matRect = null;
			matRect = new Rectangle(getMatDimension());
			
			aShape = null;
			
			g2.setColor(Color.lightGray);
			
			// empty layout slots are filled grey
			if (mapMatImageData.size() != getMapLayout().size()){
				Iterator itr = getMapLayout().entrySet().iterator();
				while (itr.hasNext()){
					entry = (Map.Entry)itr.next();
					if (!mapMatImageData.containsKey(entry.getKey())){
						aShape = (Shape)entry.getValue();
						// rotateLayout applies the slot's rotation to g2; the transform it
						// returns, when not null, is set back after drawing so the rotation
						// affects only that slot.
						AffineTransform at = rotateLayout((String)entry.getKey(), aShape.getBounds(),g2);
						g2.fill(aShape);
						if (at != null) g2.setTransform(at);
					}
					
				}
			}
			// Reset so that aShape holds the highlight shape after this block, or null, for the
			// outline drawn at the end.
			aShape = null;
			if (strHighlightLayoutID != null){
				aShape = (Shape)getMapLayout().get(strHighlightLayoutID);
				if (aShape != null){
					g2.setColor(colorHighlightColor);
					
					AffineTransform at = rotateLayout(strHighlightLayoutID, aShape.getBounds(), g2); 
					g2.fill(aShape);
					if (at != null) g2.setTransform(at);
				}
			}
			Shape clipShape  = null;
			ImageData iData = null;
			Rectangle2D rect = null;
			AffineTransform at = null;
			BufferedImage bi = null;
			BufferedImage pi = null;
			CropSet cSet = null;
			
			Iterator mapItr = mapMatImageData.entrySet().iterator();
			while (mapItr.hasNext())
		    {
		      entry = (Map.Entry)mapItr.next();
		      rect = (Rectangle2D)mapMatImageDimensions.get(entry.getKey());
		      // Drops the previous slot's clip before building this slot's clip from scratch.
		      if (mapMatImageData.keySet().size() > 0) g2.setClip(null);
		      clipShape = (Shape)getMapLayout().get(entry.getKey());
		      at = rotateLayout((String)entry.getKey(), clipShape.getBounds(),g2); 
			  // The clip is built in three steps: the slot shape in the slot's rotated space, the
			  // visible rectangle in unrotated space, then the mat rectangle after the rotation is
			  // applied again for drawing.
			  g2.clip(clipShape);
			  if (at != null) g2.setTransform(at);
			  g2.clip(rectVisible);
			  if (at != null) rotateLayout((String)entry.getKey(), clipShape.getBounds(),g2); 
			  g2.clip(matRect);
		      
			  iData =  (ImageData)entry.getValue();
			  // The crop set ID stored for this slot chooses the crop set that controls colour
			  // mode and rotation.
			  cSet = iData.getCropSet((Long)mapMatCropSets.get(entry.getKey()));
			  
			  // a prescaled panorama image is preferred over the low res image
			  pi = (BufferedImage)panImage.get(entry.getKey());
			  if (pi != null) {
				  
			  	bi = pi;
			  	if (cSet.isBlackAndWhite()) bi = ImageUtils.toBlackAndWhite(bi);
			  	else if (cSet.isSepia()) bi = ImageUtils.toSepia(bi);
			    	   	
			  } else {
				  if (cSet.isBlackAndWhite()) bi = ((ImageData)entry.getValue()).getLowResDemoImageBW();
			  	else if (cSet.isSepia()) bi = ((ImageData)entry.getValue()).getLowResDemoImageSepia();
			  	else bi = ((ImageData)entry.getValue()).getLowResImage();
			  }
			  
			  // A rotated crop set is redrawn at its aspect ratio and stretched to the slot
			  // shape's bounds; an unrotated image uses the stored image rectangle, which can be
			  // larger than the slot and is trimmed by the clip.
			  if (cSet.isRotated()){
					  bi = cSet.getCropSetARImage(bi,cSet.getCropSetAspectRatio(iData.getHighResSize()));
					  g2.drawImage(bi, (int)clipShape.getBounds().getX(),(int) clipShape.getBounds().getY(), (int)clipShape.getBounds().getWidth(), (int)clipShape.getBounds().getHeight(), this);
			  } else g2.drawImage(bi, (int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight(), this);
	    	  if (at != null) g2.setTransform(at);
		    }
			drawLayoutBorders(g2);
			
			// aShape still holds the highlight shape from the second block; on Mac the highlight
			// colour is filled again over the image before the 2-pixel yellow outline.
			if (aShape != null){
				at = rotateLayout(strHighlightLayoutID, aShape.getBounds(), g2);
				g2.setColor(colorHighlightColor);
				if (SystemPreferences.isMac) g2.fill(aShape);
				g2.setColor(Color.yellow);
				BasicStroke bStroke = new BasicStroke(2);
				g2.setStroke(bStroke);
				g2.draw(aShape);
				
				if (at != null) g2.setTransform(at);
			}
		}
	}
	
	/**
	 * Runs only the inherited notification, which keeps the two pages from forwarding the same
	 * notice back and forth.
	 */
	public void cropSetSavedNotifyOther(String strName, CropSet cropSet) {
		super.cropSetSavedNotify(strName, cropSet);
	}
	
	/**
	 * Passes the saved crop set to the opposite page first, then handles it on this page, so both
	 * pages update from one save.
	 */
	public void cropSetSavedNotify(String strName, CropSet cropSet){
		pageOpposite.cropSetSavedNotifyOther(strName, cropSet);
		super.cropSetSavedNotify(strName, cropSet);
	}
	
	/**
	 * Loads a saved page from mapOpenAlbumPage, whose keys are "LayoutID", "OppositePageID",
	 * "NumberOfImages" and indexed "LocationID", "MatImageName" and "CropSetID" entries. Called as
	 * the right side, it stops after setting the side, with no opposite page and no images.
	 */
	public AlbumMatPagePanorama(BuildAlbum buildAlbum, String strMatID, Map mapLayout, Dimension dimMatDimension,  Dimension dimMatOffset, Dimension dimAlbumDimension, Map mapOpenAlbumPage, Color matColor, int intPage){
		       super(buildAlbum, mapLayout, (String)mapOpenAlbumPage.get("LayoutID"),  dimMatDimension,  dimMatOffset, dimAlbumDimension, matColor);
		       panImage = new HashMap();
		       this.PageSide = intPage;
		if (intPage == RIGHT)
			return;

		// the left page creates the right page, shifted one mat width to the left
		Dimension dimPage2 = new Dimension(dimMatOffset.width - dimMatDimension.width, dimMatOffset.height);
		pageOpposite = new AlbumMatPagePanorama(buildAlbum, mapLayout, strMatLayoutID, dimMatDimension, dimPage2, dimAlbumDimension, matColor, RIGHT);
		pageOpposite.setOppositePage(this);
		pageOpposite.strMatID  = (String)mapOpenAlbumPage.get("OppositePageID");
		
		this.strMatID = strMatID;

        boolean saveLater  = false;
		        
		       if (mapOpenAlbumPage.containsKey("NumberOfImages")){
		    	   String strLayoutID  = null;
		    	   // The count is a string; for "3" the loop runs x = 2, 1, 0, reading
		    	   // "LocationID2", "MatImageName2", "CropSetID2" first.
		    	   int intPages = (Integer.valueOf((String)mapOpenAlbumPage.get("NumberOfImages"))).intValue();
		    	   ImageData iData = null;
		    	   String strImageName = null;
		    	   String strCropSetID = null;
		    	   CropSet cSet  = null;
		    	   for (int x = intPages-1; x>=0;x--){
		    		   strLayoutID = (String)mapOpenAlbumPage.get("LocationID"+String.valueOf(x));
		    		   strImageName = (String)mapOpenAlbumPage.get("MatImageName"+String.valueOf(x));
		    		   iData = buildAlbum.imageMain1.getProject().getImageData(strImageName);
		    		   strCropSetID = (String)mapOpenAlbumPage.get("CropSetID"+String.valueOf(x));
		    		   // An image name the project does not know is skipped without flagging a
		    		   // save.
		    		   if (iData != null) {
		    			   cSet = iData.getCropSet(new Long(strCropSetID));
		    			   if (cSet == null) {
		    				  // the image is dropped and the page saved again below
		    				  saveLater  = true; 
		    				  System.err.println("REMOVING IMAGE FROM ALBUM BECUASE CROPSET DOES NOT EXIST !!! YOU MIGHT WANT TO CHECK ALBUM MAT PAGE LN ~187 ");
		    			      continue;
		    			   
		    			   }
		    			   iData.setInAlbum(true);
		    			   
		    			   // Both pages listen to the one crop set, so a change to it reaches both
		    			   // sides.
		    			   cSet.addListener(this);
		    			   cSet.addListener(pageOpposite);
		    			   
   			    		   // Each image is recorded on both pages under the same slot ID, with the
   			    		   // same crop set ID, dimensions and cached panorama image.
   			    		   pageOpposite.mapMatCropSets.put(strLayoutID, new Long(strCropSetID));
   			    		   this.mapMatCropSets.put(strLayoutID, new Long(strCropSetID));
   			    		   
		    			   mapMatImageData.put(strLayoutID, iData);
		    			   pageOpposite.mapMatImageData.put(strLayoutID, iData);
		    			   setImageDimensions(iData, strLayoutID, cSet);
		    			   pageOpposite.setImageDimensions(iData, strLayoutID, cSet);
		    			   buildAlbum.updateImagesInAlbum(iData.getID());
		    			   
		    			   setUpPanImage(strLayoutID);
			    		   pageOpposite.setUpPanImage(strLayoutID);
		    		   }
		    	   }
		       }

		       // Saves both pages once after the loop when any image was dropped for a missing
		       // crop set, so the files no longer list it.
		       if (saveLater){
		    	   savePage();
		    	   pageOpposite.savePage();
		       }
	}
	
	/**
	 * Caches a slot-sized copy of the low res image when the cropped thumbnail is smaller than the
	 * slot in either direction. When the slot has no stored rectangle, or the thumbnail is large
	 * enough, nothing is added to panImage.
	 */
	public void setUpPanImage(String strLayoutId){
		 ImageData iData =  (ImageData)mapMatImageData.get(strLayoutId);
		 CropSet cSet = iData.getCropSet((Long)mapMatCropSets.get(strLayoutId));
		 BufferedImage bi = iData.getCroppedThumbImage(cSet);
		 Rectangle2D rect = (Rectangle2D)mapMatImageDimensions.get(strLayoutId);
		 
		if (rect != null){	 
		// the thumb is too small for the slot, so a scaled copy of the low res image is cached
		if (rect.getWidth() > bi.getWidth(null) || rect.getHeight() > bi.getHeight(null)){
			bi = iData.getLowResImage();
			
			// Example: a 399.6 x 300.2 slot rectangle gives a 400 x 300 image, and the low res
			// image is stretched to fill all of it.
			BufferedImage bi2 = new BufferedImage((int)Math.round(rect.getWidth()), (int)Math.round(rect.getHeight()), bi.getType());
			bi2.getGraphics().drawImage(bi, 0, 0, bi2.getWidth(null), bi2.getHeight(null), null);
			panImage.put(strLayoutId, bi2);
		}
		}
	}
	
	public void setOppositePage(AlbumMatPagePanorama pageOpposite){
		this.pageOpposite = pageOpposite;
	}
	
	/**
	 * The opposite page's crop set for the same slot is reused when it exists, so both pages show
	 * the same crop; otherwise a new one comes from the inherited code. Either way its ID is
	 * stored on this page and this page listens to it.
	 */
	public CropSet createCropSet(ImageData iData, String strID){
		 // reuse the crop set of the opposite page if it has one
		 CropSet cropSet = pageOpposite.getCropSet((Long)pageOpposite.mapMatCropSets.get(strID), strID);
	     if (cropSet == null) {
	    	 cropSet = super.createCropSet(iData, strID);
	     }    
	 
	     mapMatCropSets.put(strID, new Long(cropSet.getId()));
	     cropSet.addListener(this);
	     return cropSet;
		
	}
	
	public AlbumMatPagePanorama getOppositePage(){
		return pageOpposite;
	}

	/**
	 * Places the image on both pages, then repaints the light table panel.
	 */
	public void addImageData(String strID, ImageData iData){
		addPanoImageData(strID, iData);
		pageOpposite.addPanoImageData(strID, iData);
		
		buildAlbum1.imageMain1.getLightTablePanel().repaint();
	}
	
	/**
	 * Every slot whose shape contains the point and holds an image is cleared through the left
	 * page, and the page is saved.
	 */
	protected void removeImage(java.awt.geom.Point2D ptRemove){	       
		if (getMapLayout() != null){
			Map.Entry entry = null;	
			Iterator itr = getMapLayout().entrySet().iterator();
			while (itr.hasNext())
			{
				entry = (Map.Entry)itr.next();
				if (((Shape)entry.getValue()).contains(ptRemove)){
					if (mapMatImageData.containsKey(entry.getKey())){
						if (this.PageSide == LEFT) removeImage((String)entry.getKey(), true);
						else this.pageOpposite.removeImage((String)entry.getKey(), true);
						if (ImageMain.mainImageMain.getAlbumMain().isInFullScreenAlbumDesigner()) {
							 ImageMain.mainImageMain.getAlbumMain().getFullScreenAlbumDesigner().repaint();
						}
					}
				}
				
			}
		}
	}
	
	/**
	 * Removes a slot's image from both pages. The order quantity for the slot's size is lowered by
	 * one first, using the slot's layout size when the order lookup returns "NoOrderList". After
	 * the image data, crop set, dimensions and cached image are removed, both pages are saved when
	 * bSave is true.
	 */
	protected void removeImage(String strID, boolean bSave){
		buildAlbum1.changeCursor(Cursor.WAIT_CURSOR);
		// the left page does the work for both pages
		if (PageSide != LEFT) {
			this.pageOpposite.removeImage(strID, bSave);
			return;
		}
         String strOrderSize = buildAlbum1.getOrderSize((String)getMapLayoutSizes().get(strID), strMatID, strID);
		 
		 ImageData iData = (ImageData)mapMatImageData.get(strID);
		
		 if (strOrderSize != null) {
	         if (strOrderSize.equals("NoOrderList")) strOrderSize =  (String)getMapLayoutSizes().get(strID);
	         updateOrderQty(iData, strOrderSize, -1, strID);
		 }
	         
	     removePanoImageData(strID);
	     pageOpposite.removePanoImageData(strID);
         removeCropSet(strID, iData);
         
		 mapMatImageDimensions.remove(strID);
		 pageOpposite.mapMatImageDimensions.remove(strID);
		 pageOpposite.mapMatCropSets.remove(strID);
		 panImage.remove(strID);
		 
		 repaint();
		 if (bSave) {
			 savePage();
			 pageOpposite.savePage();
		 }
		 
		 buildAlbum1.changeCursor(Cursor.DEFAULT_CURSOR);
	}
	
	/**
	 * Places an image in a slot through the left page. A null order size opens
	 * ImageOrderQuickCorrelation instead; "AlreadyInAlbum" asks the user first; any other size
	 * places the image, checks its resolution, raises the order quantity and saves both pages.
	 */
	public void addImage(ImageData iData, String strID, boolean bSkipInAlbumCheck){
		buildAlbum1.changeCursor(Cursor.WAIT_CURSOR);
		// A page without an opposite page resets the cursor and does nothing.
		if (pageOpposite == null) {
			buildAlbum1.changeCursor(Cursor.DEFAULT_CURSOR);
			return;
		}
		if (PageSide == RIGHT)this.pageOpposite.addImage(iData, strID, bSkipInAlbumCheck);
		else {
		
			// The drag highlight is cleared on both pages and their clones before anything else
			// changes.
			strHighlightLayoutID  = null;
			pageOpposite.strHighlightLayoutID = null;
			
			nullClonesStrHighlightLayoutID();
			pageOpposite.nullClonesStrHighlightLayoutID();
			
			String strOrderSize = buildAlbum1.getOrderSize((String)getMapLayoutSizes().get(strID), strMatID, strID, iData.getID(), bSkipInAlbumCheck);
			if (strOrderSize == null) {
				new ImageOrderQuickCorrelation(this, buildAlbum1, (String)getMapLayoutSizes().get(strID), iData, strID, strMatID, "AddImage", null);
			}
			else {
				if (!strOrderSize.equals("AlreadyInAlbum")){
					
					// An occupied slot is emptied first without saving. When its order was
					// uncorrelated, kept under the mat ID joined to the slot ID (for example "M1"
					// and "L2" give "M1L2"), the new order size is registered as uncorrelated
					// again.
					if (mapMatImageData.containsKey(strID)){
							 if (buildAlbum1.getUnCorrelatedOrders().containsKey(strMatID +strID)){
									removeImage(strID, false);
									String strUnCorKey = strMatID +strID;
									buildAlbum1.addUnCorrelatedOrder(strOrderSize, strID, strMatID);
							 } else removeImage(strID, false);
								
						 }
					addImageData(strID, iData);
                    ImageSize mySize = null;
                    
                    // The size is looked up as given, or otherwise under the inverse size that
                    // getSizeInverse returns.
                    if (buildAlbum1.getAvailableSizes().containsKey(strOrderSize)) mySize = (ImageSize)buildAlbum1.getAvailableSizes().get(strOrderSize);
                    else mySize = (ImageSize)buildAlbum1.getAvailableSizes().get(buildAlbum1.getSizeInverse(strOrderSize));
                    CropSet cSet = iData.getCropSet((Long)mapMatCropSets.get(strID));
                   boolean bImgRes = true;
                    // The resolution is checked only when the crop set and size are both found and
                    // the project asks for resolution checks; otherwise the image counts as good
                    // enough.
                    if (cSet != null && mySize != null && buildAlbum1.imageMain1.getProject().checkRes() ) bImgRes = checkImageResolution(cSet, mySize,iData.getHighResSize(), iData);
                    // On a failed check the warning is shown and the method returns with the image
                    // placed but before the order quantity is raised and the pages are saved.
                    if (!bImgRes){
                    	showResolutionWarning(mySize,cSet,iData, strID, strOrderSize);
                        if (ImageMain.mainImageMain.getAlbumMain().isInFullScreenAlbumDesigner()) {
                            buildAlbum1.showMatFullScreen(thisAlbumMatPage, true);
                        }
                        buildAlbum1.changeCursor(Cursor.DEFAULT_CURSOR);
                        return;
                    }          
					
					updateOrderQty(iData, strOrderSize, 1, strID);
					 
					savePage();
					pageOpposite.savePage();
					
				} else {
					
					// The dialog code needs final copies of this page, the image and the slot ID.
					final AlbumMatPagePanorama thisME = this;
					final ImageData iData2 = iData;
					final String strID2  = strID;
					// The Thread is never started; invokeLater runs its run method on the Swing
					// event thread.
					Thread thread = new Thread(new Runnable() {
						   public void run() {
							   Object[] okCancel = { "Cancel", "OK" };
							   int option = -1;
								if (buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
								    option = JOptionPane
								    	.showOptionDialog(
												buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner(),
												"<html><p>This image has already been used in this album. Press OK to continue </p><p>adding the image, or Cancel if you do not wish to add this image.</p></html>",
												"Duplicate Image",
												JOptionPane.YES_NO_OPTION,
												JOptionPane.WARNING_MESSAGE,
												null,
												okCancel,
												okCancel[1]);
								} else {
									option = JOptionPane.showOptionDialog(buildAlbum1.imageMain1,	
													"<html><p>This image has already been used in this album. Press OK to continue </p><p>adding the image, or Cancel if you do not wish to add this image.</p></html>",
													"Duplicate Image",
													JOptionPane.YES_NO_OPTION,
													JOptionPane.WARNING_MESSAGE,
													null,
													okCancel,
													okCancel[1]);
								}
								// index 1 of the options is "OK"
								if (option == 1) {
									// The image is added again with the in-album check skipped, so
									// the duplicate question is not asked twice.
									thisME.addImage(iData2, strID2, true);
									return;
								}	
						thisAlbumMatPage.repaint();
						buildAlbum1.changeCursor(Cursor.DEFAULT_CURSOR);			
					}});

				SwingUtilities.invokeLater(thread);
				}
				
					if (ImageMain.mainImageMain.getAlbumMain().isInFullScreenAlbumDesigner()) {
						buildAlbum1.showMatFullScreen(thisAlbumMatPage, true);
						ImageMain.mainImageMain.getAlbumMain().
							getFullScreenAlbumDesigner().repaint();
					}
				}
			}
			// The right page's forwarded call already reset the cursor in the left page.
			if (PageSide != RIGHT)buildAlbum1.changeCursor(Cursor.DEFAULT_CURSOR);
			
		}
	
	/**
	 * Builds a full screen clone for this side. The mat offset is scaled by the ratio of clone
	 * size to mat size: an offset width of 200, a clone width of 400 and a mat width of 800 add
	 * 100 to the clone's offset width.
	 */
	public FullScreenClone createClone(Dimension dimCloneDimension, Dimension dimCloneOffset, boolean bTrack ){
		AlbumMatPagePanoramaCloneFullScreen apc1 =  new AlbumMatPagePanoramaCloneFullScreen(buildAlbum1, this, getPreferredSize(),dimCloneDimension ,new Dimension(dimCloneOffset.width+(int)(getMatOffset().width*dimCloneDimension.getWidth()/dimMatDimension.getWidth()), dimCloneOffset.height+(int)(getMatOffset().height*dimCloneDimension.getHeight()/dimMatDimension.getHeight())), getAlbumDimension(), getBackground(), PageSide);
		  if (bTrack){
			 // only one tracked clone is kept
			 if (lstClones.size() < 1) lstClones.add(apc1);
			 else {
				 ((AlbumMatPagePanoramaClone)lstClones.remove(0)).dispose();
				 lstClones.add(apc1);
			}
		  }
		  updateClone(apc1);
	   
	  return apc1;
	}
	
	/**
	 * Places the image on this page only; callers make the same call on the opposite page so both
	 * sides stay in step.
	 */
	public void addPanoImageData(String strID, ImageData iData){
		mapMatImageData.put(strID, iData);
		setImageDimensions(iData, strID);
		iData.setInAlbum(true);
		setUpPanImage(strID);
		repaint();
	}
	
	/**
	 * Writes the page as an AlbumPage XML document with MatID, LayoutID, OppositePageID and one
	 * MatImage element per placed image. Without a page file it writes nothing, and I/O or SAX
	 * errors are printed rather than thrown.
	 */
	public void toXml(){
		try{
			File file  = buildAlbum1.getAlbumPageFile(this);
			if (file  == null) return;
			
			XmlUtils.SaxOut sOut = new XmlUtils.SaxOut(file);
			sOut.startDocument();	
			sOut.startElement("AlbumPage", null);
			sOut.nl();
			sOut.writeNode("MatID",null,this.strMatID);
			sOut.writeNode("LayoutID", null, getMatLayoutID());
			// String.valueOf turns a null opposite ID into the text "null".
			sOut.writeNode("OppositePageID",null, String.valueOf(pageOpposite.strMatID));

			String imgName = null;
			Map.Entry entry  = null;
			Rectangle2D bounds= null;

			Iterator itr = mapMatImageData.entrySet().iterator();
			while (itr.hasNext()){
				entry = (Map.Entry)itr.next();
				bounds  = (Rectangle2D)mapMatImageDimensions.get(entry.getKey());

				sOut.startElement("MatImage", null);
				sOut.nl();
                                                imgName = ((ImageData)entry.getValue()).getID();
				sOut.writeNode("MatImageName", null, imgName);
				sOut.writeNode("LocationID", null, (String)entry.getKey());
				// These element names match the keys the loading constructor reads, without the
				// index suffix.
				sOut.writeNode("CropSetID", null, String.valueOf(mapMatCropSets.get(entry.getKey())));
				sOut.writeNode("ImageX", null, String.valueOf(bounds.getX()));
				sOut.writeNode("ImageY", null, String.valueOf(bounds.getY()));
				sOut.writeNode("ImageW", null, String.valueOf(bounds.getWidth()));
				sOut.writeNode("ImageH", null, String.valueOf(bounds.getHeight()));
				sOut.endElement("MatImage");
			}

			sOut.endElement("AlbumPage");
			sOut.nl();
			sOut.endDocument();
		} catch (IOException ioe){
			System.err.println(" there was an error saving the album mat page " + ioe);
		} catch (SAXException sex){
			System.err.println(" there was an error saving the album mat page " + sex);
		}
	}
	
	/**
	 * Removes the image of each slot containing the point, always through the left page.
	 */
	protected void removeImageData(java.awt.geom.Point2D ptRemove){
		if (PageSide == RIGHT)this.pageOpposite.removeImageData(ptRemove);
		else {
			if (getMapLayout() != null){
				Map.Entry entry = null;
				Iterator itr = getMapLayout().entrySet().iterator();
				while (itr.hasNext())
				{
					entry = (Map.Entry)itr.next();
					if (((Shape)entry.getValue()).contains(ptRemove)){
						removeImageData((String)entry.getKey());
					}
					
				}
			}
		}
	}
	
	/**
	 * Lowers the slot's order quantity by one ("NoOrderList" falls back to the slot's layout
	 * size), removes the image from both pages and saves the left page. It returns null in every
	 * case.
	 */
	protected ImageData removeImageData(String strID){
		if (PageSide == RIGHT){
			this.pageOpposite.removeImageData(strID);
			return null;
		}
		String strOrderSize = buildAlbum1.getOrderSize((String)getMapLayoutSizes().get(strID), strMatID, strID);
        if (strOrderSize != null) {
         if (strOrderSize.equals("NoOrderList"))strOrderSize = (String)getMapLayoutSizes().get(strID);
         
         updateOrderQty((ImageData)mapMatImageData.get(strID), strOrderSize, -1, strID);
        }
		removePanoImageData(strID);
		pageOpposite.removePanoImageData(strID);
		savePage();
		return null;
	}
	
	/**
	 * Clears this page's image, rectangle and cached image for the slot; the crop set ID stays in
	 * mapMatCropSets.
	 */
	protected void removePanoImageData(String strID){
		mapMatImageData.remove(strID);
		mapMatImageDimensions.remove(strID);
		panImage.remove(strID);
	}
	
	/**
	 * Same as the three-argument form with no extra image.
	 */
	public void resetMatLayout(Map mapLayout, String strMatLayoutID){
		resetMatLayout(mapLayout, strMatLayoutID, null);
	}
	
	/**
	 * Switches both pages to a new layout. All orders are removed first, and the images already on
	 * the page plus iData may appear again as duplicates when replaceMatImages refills the slots.
	 * Both pages are then repainted and saved.
	 */
	public void resetMatLayout(Map mapLayout, String strMatLayoutID, ImageData iData){
         removeAllOrders();
      
		 // a layout that is not two pages wide turns the panorama back into a single page
		 if (strMatLayoutID == null || strMatLayoutID.equals("") || buildAlbum1 == null || !buildAlbum1.getAlbumCompany().getModelSizeMatAttribute(strMatLayoutID, "Pages").equals("2")) {
			 buildAlbum1.removePanorama(this, true, strMatLayoutID, iData);
			 return;
         }
		 ArrayList lstAllowDuplicates = new ArrayList(mapMatImageData.values());
		 if (iData != null) lstAllowDuplicates.add(iData);
		 
		 setupLayout(mapLayout);
		 pageOpposite.setupLayout(mapLayout);
		 
		 super.setMatLayoutID(strMatLayoutID);
		pageOpposite.setMatLayoutID(strMatLayoutID);
		 
		replaceMatImages(null, null, lstAllowDuplicates, null,null);
		
		repaint();
		pageOpposite.repaint();
		
		savePage();
		pageOpposite.savePage();
	}
	
	/**
	 * After the inherited swap, the opposite page is saved, and so is the other side of the swap
	 * page when it is a panorama too.
	 */
	public void swapImageData(String strLayoutID, ImageData dropData, AlbumMatPage swapPage, String swapLayoutID, ImageData swapImage, boolean bSkipResCheck1, boolean bSet1ToMin, boolean bSkipResCheck2, boolean bSet2ToMin){
		super.swapImageData(strLayoutID, dropData, swapPage, swapLayoutID, swapImage, bSkipResCheck1, bSet1ToMin, bSkipResCheck2, bSet2ToMin);
		pageOpposite.savePage();
        if (swapPage instanceof AlbumMatPagePanorama)((AlbumMatPagePanorama)swapPage).pageOpposite.savePage(); 
	}
	
	/**
	 * The left page empties the opposite page's crop sets, images and dimensions before the
	 * inherited code refills the slots.
	 */
	public void replaceMatImages(ArrayList lstImageData, ArrayList lstImageDataIgnore, ArrayList lstImageDataDupeAllow, ArrayList lstSkipResCheck, ArrayList lstSetToMinSize){
		if (PageSide == RIGHT){
			this.pageOpposite.replaceMatImages(lstImageData, lstImageDataIgnore, lstImageDataDupeAllow, lstSkipResCheck, lstSetToMinSize);
			return;
		}
		pageOpposite.removeAllCropSets();
		pageOpposite.mapMatImageData.clear();
		pageOpposite.mapMatImageDimensions.clear();
		super.replaceMatImages(lstImageData, lstImageDataIgnore, lstImageDataDupeAllow, lstSkipResCheck,lstSetToMinSize);
	}
	
	 /**
	  * After the inherited move, the opposite page is saved as well.
	  */
	 public void moveImageData(String strLayoutID, ImageData imageDropped, AlbumMatPage fromPage, String strFromPageLayoutID, boolean bSkipResCheck, boolean bSetToMin){
		 super.moveImageData(strLayoutID, imageDropped, fromPage, strFromPageLayoutID, bSkipResCheck, bSetToMin);
		 pageOpposite.savePage();
	 }
	 
	 /**
	  * num is not used; the full screen view always shows this page.
	  */
	 public void showMatFullScreen(int num){
		 buildAlbum1.showMatFullScreen(thisAlbumMatPage, true);
	 }
	 
	 /**
	  * The mat chooser is created once for the album and reused later through addMats, always with
	  * the left page's image count and layout.
	  */
	 protected void showSelectMat(){
		 if (PageSide == RIGHT) {
			 this.pageOpposite.showSelectMat();
			 return;
		 }
		 if (buildAlbum1.showAllMats1 == null) buildAlbum1.showAllMats1 = new ShowAllMats(thisAlbumMatPage, buildAlbum1,mapMatImageData.size(), getMatLayoutID());
		 else buildAlbum1.showAllMats1.addMats(mapMatImageData.size(), getMatLayoutID(), thisAlbumMatPage);
	 }
	 
	 /**
	  * Ends a drag by clearing the highlight on both pages and their clones; repaint also repaints
	  * the opposite page.
	  */
	 public void dragDropEnd(DragSourceDropEvent dsde) {
			strHighlightLayoutID = null;
			pageOpposite.strHighlightLayoutID = null;
			
			nullClonesStrHighlightLayoutID();
			pageOpposite.nullClonesStrHighlightLayoutID();
         
			bBeingDragged = false;
			setClonesBeingDragged(false);
			repaint();
	     }	
	 
	 /**
	  * Highlights the slot under the pointer on both pages and their clones and restores the mat
	  * colour. When the pointer is over no slot and this page is not the drag source, the pages
	  * turn blue if there is no layout or every slot is full and default mats exist, and any
	  * highlight left from earlier is cleared.
	  */
	 public void dragOverNotify(java.awt.Point pt){
	    	
		 boolean bOverMat = true;	       
			if (getMapLayout() != null){
				Map.Entry entry = null;
				Iterator itr = getMapLayout().entrySet().iterator();
				while (itr.hasNext())
				{
					entry = (Map.Entry)itr.next();
					if (((Shape)entry.getValue()).contains(pt)) {
						strHighlightLayoutID = (String)entry.getKey();
						pageOpposite.strHighlightLayoutID = strHighlightLayoutID;
						
						setClonesStrHighlightLayoutID(pt);
						
						setBackground(colorMatColor);	
						tellClonesSetBackground(colorMatColor);
						pageOpposite.setBackground(colorMatColor);
						pageOpposite.tellClonesSetBackground(colorMatColor);
						
						repaint();
						pageOpposite.repaint();
						bOverMat = false;						
					}
				}	
			}
			
			if (bOverMat && !bBeingDragged) {
				
				if  (getMapLayout() == null || (mapMatImageData.size() == getMapLayout().size() && mapDefaultMats != null)) {
					// Only this page's background depends on a default mat; the opposite page and
					// the clones turn blue in any case.
					if (getDefaultMat() != null) setBackground(Color.blue);
					pageOpposite.setBackground(Color.blue);
					tellClonesSetBackground(Color.blue);
					pageOpposite.tellClonesSetBackground(Color.blue);
					
					repaint();
					pageOpposite.repaint();
				}
			 
				if (strHighlightLayoutID != null){
					strHighlightLayoutID = null;
					
					nullClonesStrHighlightLayoutID();
					
					pageOpposite.strHighlightLayoutID = null;
					pageOpposite.nullClonesStrHighlightLayoutID();

					repaint();
					pageOpposite.repaint();
				}			
			 }
	    }
	 
	 /**
	  * Clears the highlight and restores the mat colour on both pages and their clones, then
	  * repaints both.
	  */
	 public void dragExitNotify(){
		 strHighlightLayoutID = null;
		 pageOpposite.strHighlightLayoutID = null;
			
		 nullClonesStrHighlightLayoutID();
		 pageOpposite.nullClonesStrHighlightLayoutID();

		 setBackground(colorMatColor);
		 pageOpposite.setBackground(colorMatColor);
		 tellClonesSetBackground(colorMatColor);
			pageOpposite.tellClonesSetBackground(colorMatColor);
			
			repaint();
			pageOpposite.repaint();			
	 }
	 
	 /**
	  * Synchronized so two saves of one page cannot overlap; the helper's run method executes on
	  * the calling thread.
	  */
	 public synchronized void savePage(){
		 if (saveMatPage1 == null) saveMatPage1 = new SaveMatPage();
		 saveMatPage1.run();
	 }
	 
	/**
	 * Collects the page's slots, image IDs and rectangles under indexed keys starting at 0, then
	 * writes the page through toXml.
	 */
	private class SaveMatPage{
		
		 public void run() {
			// The clone is updated before the page is written.
			updateClone(null);
			Map mapSave = new HashMap();
			if (mapMatImageData.size() > 0){
				int x = 0;
				Map.Entry entry  = null;
				Rectangle2D rect = null;
				Iterator itr  =mapMatImageData.entrySet().iterator();
				while (itr.hasNext()){
					entry = (Map.Entry)itr.next();
					mapSave.put("LayoutID" + String.valueOf(x), entry.getKey());
					mapSave.put("MatImageData" + String.valueOf(x), ((ImageData)entry.getValue()).getID());
					rect = (Rectangle2D)mapMatImageDimensions.get(entry.getKey());
					mapSave.put("MatImageDimensionsX" + String.valueOf(x), String.valueOf(rect.getX()));
					mapSave.put("MatImageDimensionsY" + String.valueOf(x), String.valueOf(rect.getY()));
					mapSave.put("MatImageDimensionsW" + String.valueOf(x), String.valueOf(rect.getWidth()));
					mapSave.put("MatImageDimensionsH" + String.valueOf(x), String.valueOf(rect.getHeight()));
					x++;
				}
				mapSave.put("NumberOfImages", String.valueOf(x));
			}
			mapSave.put("MatID", strMatID);
			mapSave.put("MatLayoutID", strMatLayoutID);
			mapSave.put("OppositePageID", pageOpposite.getMatID());

                        toXml();
		 }
	}
}
