/*
 * Paints a full-screen panorama mat page. Layout shapes with no image are filled gray, the
 * highlighted layout is filled with its color, and each assigned image is drawn clipped to its
 * layout shape, with an optional name label underneath. Low-res images are cached in bImages by
 * layout ID and built on first paint. setCloneImageData merges new images and empties that cache,
 * and clearBImage drops one layout's cached image from this page and from the opposite page.
 */
package com.torberel.client.album;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * This is the full screen clone of a panorama album mat page.  It
 * displays the images for the Mat.
 */
public class AlbumMatPagePanoramaCloneFullScreen extends AlbumMatPagePanoramaClone implements FullScreenClone {
  private Map mapMatImageLowRes = null;
  private boolean bShowImageNames = false;
  //low res images cached by layout ID
  private HashMap bImages = null;
  
  /**
   * Create an AlbumMatPagePanoramaCloneFullScreen.
   * 
   */
  public AlbumMatPagePanoramaCloneFullScreen(BuildAlbum buildAlbum,
      AlbumMatPagePanorama albumMatPage,
      Dimension dimParentDimension,
      Dimension dimMatDimension, 
      Dimension dimMatOffset,
      Dimension dimAlbumDimension,
      Color matColor,
      int numPage) {
    
    super(buildAlbum, albumMatPage, dimParentDimension, dimMatDimension, dimMatOffset,
    	dimAlbumDimension,
             matColor, numPage);
    
    mapMatImageLowRes = new HashMap();
    bImages = new HashMap();
  }
  
  /* (non-Javadoc)
	 * @see com.torberel.client.album.AlbumMat#paintMat(java.awt.Graphics2D)
	 */
	public void paintMat(Graphics2D g2) {
		// Without a layout map there is nothing to paint.
		if (getMapLayout() == null) {
			return;
		}
		
		Rectangle matRect = new Rectangle(getMatDimension());
		Shape aShape = null;
		Map.Entry me;
		
		//first paint all mat layouts without images in gray
		g2.setColor(Color.lightGray);
		
		Rectangle2D rectVisible = new Rectangle2D.Double(0, 0, getMatDimension().width,
																				getMatDimension().height);
		//draw base template
		for (Iterator itr = getMapLayout().entrySet().iterator();
				itr.hasNext();) {
			me = (Map.Entry) itr.next();

			// Layouts that already hold an image skip the gray fill because the image covers them.
			if (mapMatImageData.containsKey(me.getKey())) {
				continue;
			}

			aShape = (Shape) me.getValue();
			g2.fill(aShape);
			
		}
		
		// aShape is reset so that after the highlight step it holds only the highlighted shape or
		// null, which decides whether the yellow border is drawn at the end.
		aShape = null;

		//highlight the current layout
		if (strHighlightLayoutID != null) {
			aShape = (Shape) getMapLayout().get(strHighlightLayoutID);
			if (aShape != null) {
				g2.setColor(colorHighlightColor);
				g2.fill(aShape);

			}
		}

		//draw images
		CropSet cSet = null;
		BufferedImage bi = null;
		me = null;
		ImageData iData = null;
		String strName = null;
		Rectangle2D rect= null;
		Rectangle2D r = null;
		double x = 0, y = 0;
		FontMetrics fm = null;
		Shape clipShape = null;

		for (Iterator itr = mapMatImageData.entrySet().iterator();
				itr.hasNext();) {
			me = (Map.Entry) itr.next();
			rect = (Rectangle2D) getImageDimensions().get(me.getKey());
			clipShape = (Shape) getMapLayout().get(me.getKey());
			// Images with no computed rectangle are not drawn and get no label.
			if (rect != null) {
				if (mapMatImageData.keySet().size() > 0) {
					// g2.clip intersects with the current clip, so it must be cleared for each
					// image. Otherwise a later image would be clipped to the earlier image's shape
					// as well.
					g2.setClip(null);
				}
				
				// The clip becomes the intersection of the layout shape, the visible area and the
				// mat rectangle.
				g2.clip(clipShape);

				g2.clip(rectVisible);
				g2.clip(matRect);
				
				iData = (ImageData) me.getValue();
				bi = (BufferedImage) bImages.get((String) me.getKey());
				cSet = super.getaAlbumPageParent().getCropSet((String) me.getKey());
				// On a cache miss the low-res image is built with the layout's crop set and
				// stored, so later paints reuse it.
				if (bi == null) {
					bi = AlbumMain.getLowResImage(iData, super.getaAlbumPageParent().getCropSet((String) me.getKey()));
					bImages.put(me.getKey(), bi);
				}
				
				//draw the cropped image
				
				if (cSet.isRotated()) {
					//draw the rotated crop into the bounds of the layout shape
					bi = cSet.getCropSetARImage(bi, cSet.getCropSetAspectRatio(iData.getHighResSize()));
					// A rotated crop is rebuilt from the cached image on every paint and stretched
					// to the layout shape's bounds. Flushing it afterward leaves the cached image
					// intact, because bi was reassigned.
					g2.drawImage(bi, (int) clipShape.getBounds().getX(), (int) clipShape.getBounds().getY(), (int) clipShape.getBounds().getWidth(), (int) clipShape.getBounds().getHeight(), this);
					bi.flush();
					bi = null;
					System.gc();
				}
				else {
				
					// Unrotated images fill their computed rectangle, which may extend past the
					// layout shape; the clip trims the overflow.
					g2.drawImage(bi, (int) rect.getX(),
												   (int) rect.getY(),
												   (int) rect.getWidth(), 
												   (int) rect.getHeight(),
												   this);
				}
				
				if (bShowImageNames) {
					strName = ((ImageData) me.getValue()).getName();
					strName = strName.trim();
					r = ((Shape) getMapLayout().get(me.getKey())).getBounds2D();
					// The label is centred at the bottom edge of the layout shape. For example,
					// bounds x=100, w=200, y=50, h=300 on a mat 320 high give x=200 and y=350,
					// clamped to 320.
					x = r.getX() + r.getWidth()/2;
	
					y = r.getY() + r.getHeight();
					if (y > getMatDimension().height) {
						y = getMatDimension().height;
					}
					g2.setColor(Color.white);
					g2.setFont(new Font("Arial", Font.PLAIN, 9));
					
					fm = g2.getFontMetrics();
					// The white box is as wide as the text and one font height tall. The baseline
					// is raised by the max descent so descenders stay inside the box.
					g2.fill(new Rectangle2D.Double(x-fm.stringWidth(strName)/2.0, y -fm.getHeight(), 
							fm.stringWidth(strName), fm.getHeight()));
					g2.setColor(Color.black);
					g2.drawString(strName, (float) (x -fm.stringWidth(strName)/2.0),
						(float) (y - fm.getMaxDescent()));
				}
			}
		}
		// The clip is cleared so the layout borders are not clipped to the last image's shape.
		g2.setClip(null);
		drawLayoutBorders(g2);
		
		//draw border around highlighted
		if (aShape != null) {
			g2.setColor(Color.yellow);
			BasicStroke bStroke = new BasicStroke(2);
			g2.setStroke(bStroke);
			g2.draw(aShape);
		}

	}
	
	public void setCloneImageData(Map mapImageData) {
		//add or replace images in the mapMatImageData
		for (Iterator itr = mapImageData.keySet().iterator(); itr.hasNext(); ) {
			Object key = itr.next();
			// Equal entries are kept, and keys missing from the argument stay in the map, yet the
			// whole image cache is emptied afterward.
			if (mapMatImageData.get(key) != null && mapMatImageData.get(key).equals(mapImageData.get(key)))
				continue;  //skip unchanged entries
			mapMatImageData.put(key, mapImageData.get(key));
		}
		resetBImages();
		
		repaint();
	}
	
	public void showImageNames(boolean b) {
		bShowImageNames  = b;
	}
	
	/**
	 *  No default mats for panoramas.
	 */
	public void setDefaultMats() {
		
	}
	
	private void setCloneImageDimensions(Map mapImageDimensions) {
	  Rectangle2D rect = null;
	  
	  mapMatImageDimensions.clear();
	  
	  for (Iterator itr = mapImageDimensions.entrySet().iterator();
	      itr.hasNext();) {
	    Map.Entry me = (Map.Entry) itr.next();
	    rect = (Rectangle2D) me.getValue();
	    // Each rectangle is scaled in place, for example x=400 with dbRatioX=2.0 becomes 200. The
	    // same objects are stored, so the caller's map sees the scaled values.
	    rect.setFrame(rect.getX()/dbRatioX, rect.getY()/dbRatioY, 
	               rect.getWidth()/dbRatioX, rect.getHeight()/dbRatioY);
	    mapMatImageDimensions.put(me.getKey(), rect);
	  }
	}
	
	/**
	 * Bring all Map structures back into a state from which they can be garbage collected.
	 *
	 */
	public void dispose() {
	  if (mapMatImageLowRes != null) {
	    mapMatImageLowRes.clear();
	    mapMatImageLowRes = null;
	  }
	  
	  if (bImages != null) {
	  	// Every cached image is flushed before the map is dropped.
	  	Iterator i = new TreeSet(bImages.keySet()).iterator();
			while (i.hasNext()) {
				((BufferedImage) bImages.get(i.next())).flush();
			}
	  	bImages.clear();
	  	bImages = null;
	  	System.gc();
	  }
	}

	public void clearBImage(String strLayoutID) {
	
		if (bImages != null) {
			BufferedImage bi = (BufferedImage) bImages.remove(strLayoutID);
			if (bi != null) {
				bi.flush();
				
				// The opposite page's cached image for the same layout is removed too, but only
				// when this page held one.
				if (this instanceof AlbumMatPagePanoramaCloneFullScreen) {
					((AlbumMatPagePanoramaCloneFullScreen) pageOpposite).opClearBImage(strLayoutID);
				}
			}
			bi = null;
			System.gc();
		}
	}
	
	/**
	 * This removes the entry without passing the call back, so the two pages do not call each
	 * other in turn.
	 */
	private void opClearBImage(String strLayoutID) {
		BufferedImage bi = (BufferedImage) bImages.remove(strLayoutID);
		if (bi != null) {
			bi.flush();
		}
		bi = null;
	}
	
	public void resetBImages() {
		if (bImages != null) {
			
			Iterator i = new TreeSet(bImages.keySet()).iterator();
			while (i.hasNext()) {
				((BufferedImage) bImages.get(i.next())).flush();
			}
			bImages.clear();
	  	bImages = null;
	  	System.gc();
		}
		// The map is always recreated, so painting after a reset or dispose starts with an empty
		// cache.
		bImages = new HashMap();
		
	}
}
