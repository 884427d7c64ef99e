/*
 * Drives an on-screen crop rectangle for one CropSet and keeps the two in step. setCropSet reads
 * the set's aspect ratio from the image's high-res size, classifies it as vertical, horizontal or
 * square, and places the rectangle from the set's stored percentage location. fireNewRect writes
 * the location back. getRect turns the anchor p1 and the pointer into a rectangle in fractions of
 * getMaxDimension's two sizes, held to the ratio and kept inside 0..1. Rotated sets go through
 * CropSet's polygon mapping and the corner code chosen by checkRotatedResize. paintCropSet caches
 * the shape and then calls paint, which draws from that cache.
 */
package com.torberel.client;

import com.torberel.utils.CropSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

public class CropSetCropper extends Cropper implements Cloneable {
	
	/**
	 * Used for the image's high-res size, saving, button updates and the image pane's clip state.
	 */
	protected ImageEditor  imageEditor1 = null;
	protected double[] dbCropTypeARs = {1.25, 1.4};
	/**
	 * Ratio as last passed to setCropSetAspectRatio, used as width over height in pixels; -1 until
	 * set.
	 */
	protected double dbCurrentAR = -1;
	/**
	 * Alternative ratio: 1.4 or 1.25 from setAlternativeAR(), or any value passed to the
	 * one-argument overload.
	 */
	protected double dbRectAR = -1;
	
	public boolean bShowAltAR = true;
	
	public CropSet cropSet = null;

	  // pre-defined dashed stroke
	  protected final Stroke DASH = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
	          BasicStroke.JOIN_BEVEL, 0.0f, new float[]{5.0f, 5.0f}, 0.0f);

	  
	/**
	 * Both superclass ratios get dbAR. setCropSet then derives dbCurrentAR from the CropSet
	 * itself. The final setAlternativeAR also covers FREE_FORM, where setCropSetAspectRatio
	 * returns early: dbCurrentAR stays -1 and dbRectAR becomes 1.4.
	 */
	public CropSetCropper(Component comp, CropSet cropSet, ImageEditor imageEditor, double dbAR) {
		super (comp, dbAR, dbAR, Color.green, imageEditor);
		this.cropSet = cropSet;
		this.imageEditor1 = imageEditor;
		setCropSet(cropSet);
		setAlternativeAR();
	}

	/**
	 * The constructor re-reads ratio and location from the shared CropSet, and then the drag state
	 * is copied over it. Points, rectangles, the ratio array and the cached paint shapes are
	 * assigned by reference, so changing one in place affects both croppers.
	 */
	public Object clone() {
		CropSetCropper c = new CropSetCropper(comp, cropSet, imageEditor1, xRatio);
		c.cropperOutOfBounds = cropperOutOfBounds;
		c.enabled = enabled;
		c.intRotatedRectRescaleCorner = intRotatedRectRescaleCorner;
		c.movePoint = movePoint;
		c.p1 = p1;
		c.rectSelect = rectSelect;
		c.resizeDirection = resizeDirection;
		c.resizeType = resizeType;
		c.bShowAltAR = bShowAltAR;
		c.dbCropTypeARs = dbCropTypeARs;
		c.dbCurrentAR = dbCurrentAR;
		c.dbRectAR = dbRectAR;
		c.paintPoly = paintPoly;
		c.paintRect = paintRect;
		return c;
	}
	
	protected Point getResizePoint(Point pCheck) {
		Point p = null;
		// For RESIZE_HORIZONTAL the y is pinned to p1.y plus the current height, so only x
		// follows the pointer. For RESIZE_VERTICAL the x is pinned instead.
		if ((resizeType == RESIZE_HORIZONTAL)
				|| (resizeType == RESIZE_VERTICAL)) {
			Rectangle rect = getCurrentRect().getBounds();
			if (resizeType == RESIZE_HORIZONTAL) {
				p = new Point(pCheck.x, p1.y + rect.height);
			} else if (resizeType == RESIZE_VERTICAL) {
				p = new Point(p1.x + rect.width, pCheck.y);
			}
		} else {
			// RESIZE_BOTH and any other type follow the pointer freely. Example: with p1 at
			// (10,20), height 50 and pointer (80,95), a horizontal resize gives (80,70).
			p = pCheck;
		}
		return p;
	}

			

	public double getRotated() {
		return cropSet.getCropSetRotation();
	}

	

	public void setCropSetAspectRatio(double dbAR) {
		// FREE_FORM keeps its type and leaves dbCurrentAR unchanged, at -1 if it was never set.
		if (cropSet.getCropType() == CropSet.FREE_FORM) {
			return;
		}
		dbCurrentAR = dbAR;
		// Ratios within 0.001 of 1 count as SQUARE. dbCurrentAR keeps the value as
		// passed, so 0.8 stays 0.8 under VERTICAL.
		if (dbAR < .999) {
			cropSet.setCropType(CropSet.VERTICAL);
			dbAR = 1 / dbAR;
		} else if (dbAR > 1.001) {
			cropSet.setCropType(CropSet.HORIZONTAL);
		} else {
			cropSet.setCropType(CropSet.SQUARE);
		}
		setAlternativeAR();
	}

	public void setAlternativeAR(double dbAR) {
		dbRectAR = dbAR;
	}

	public void setAlternativeAR() {
		double dbAR = dbCurrentAR;
		// Portrait ratios are inverted first. So 0.8 becomes 1.25, which is below 1.32 and gives
		// 1.4, while 1.5 gives 1.25.
		if (dbAR < 1) {
			dbAR = 1 / dbAR;
		}

		// Below 1.32 the alternative ratio is 7:5, otherwise 5:4.
		if (dbAR < 1.32) {
			dbRectAR = 1.4;
		} else {
			dbRectAR = 1.25;
		}
	}
	
	public Polygon getRotatedRect() {
		return getRotatedRect(getCurrentRect(), cropSet.getCropSetRotation());
	}

	/**
	 * Each corner code pairs one rotated polygon vertex with the axis-aligned corner opposite the
	 * anchor p1 that checkRotatedResize set. Shifting the pointer by their difference maps a drag
	 * on the rotated handle onto the unrotated rectangle. Any other code leaves x and y at 0.
	 */
	protected void resizeRotatedRect(Point pt) {
		int x = 0, y = 0;
		Rectangle rect = getCurrentRect().getBounds();
		Polygon pg = getRotatedRect(rect, cropSet.getCropSetRotation());

		
		switch (intRotatedRectRescaleCorner) {
			case 4:
				x = pt.x - (pg.xpoints[3] - rect.x);
				y = pt.y + (rect.y - pg.ypoints[3]);
				break;
			case 5:
				x = (int) (pt.x - (pg.xpoints[2] - rect.getMaxX()));
				y = pt.y - (pg.ypoints[2] - rect.y);
				break;
			case 6:
				x = pt.x - (pg.xpoints[0] - rect.x);
				y = (int) (pt.y - (pg.ypoints[0] - rect.getMaxY()));
				break;
			case 7:
				x = (int) (pt.x + (rect.getMaxX() - pg.xpoints[1]));
				y = (int) (pt.y - (pg.ypoints[1] - rect.getMaxY()));
				break;
		}
		rectSelect = getRect(getResizePoint(new Point(x, y)));
	}

	public void setCropSet(CropSet cs) {
		cropSet = cs;
		// The ratio is set before the location, so the crop type and dbCurrentAR are current when
		// the rectangle is placed.
		setCropSetAspectRatio(cropSet.getCropSetAspectRatio(imageEditor1.getImageData().getHighResSize()));
		setPercentageRectangle(cropSet.getCropSetLocation());
	}

	protected void fireNewRect() {
		cropSet.setCropSetLocation(getPercentageRectangle());
	}
	
	protected void updateCropSetButtons() {
		imageEditor1.updateCropSetButtons();
	}
	
	public CropSet getCropSet() {
		return cropSet;
	}

	public Rectangle2D getMousePressRect() {
		return getCurrentRect();
	}

	/**
	 * Does nothing while the cropper is disabled or has no editor.
	 */
	public void saveCropSet() {
		if (imageEditor1 != null && enabled) {
			imageEditor1.saveCropSet();
			updateCropSetButtons();
		}
	}
	
	/**
	 * While the image pane is clipped, a call only removes the clip and leaves enabled unchanged,
	 * so a second call is needed to change it. It repaints in both cases.
	 */
	public void setEnabled(boolean benabled) {
		if (imageEditor1.getImagePane().isClipped()) {
			imageEditor1.getImagePane().setClip(false);
		} else {
			enabled = benabled;
		}
		comp.repaint();		
	}

    /**
     * All results are fractions: x and width over dim[0], y and height over dim[1]. Example: with
     * dim 800x600 and a drag from (100,100) to (400,400), the result is x 0.125, y 0.167, w 0.375,
     * h 0.5.
     */
    protected Rectangle2D getRect(Point p) {
    	Point p2 = enforceConstraints(p);
		double[] dim = getMaxDimension();
        if (cropSet.getCropType() == CropSet.SQUARE) {
    		if (isRotated()) {
    			double dbX = Math.min(p1.getX(), p2.getX());
    			double dbY = Math.min(p1.getY(), p2.getY());
    			double dbW = Math.abs(p2.getX() - p1.getX());
    			double dbH = Math.abs(p2.getY() - p1.getY());

    			Rectangle2D rectCrop = new Rectangle2D.Double(dbX, dbY, dbW, dbH);

    			rectCrop = CropSet.getRotatedCropSetPolygonPosition(rectCrop, getCurrentRect(), getRotated(), dim);
    			// If the mapped crop is not exactly square, both sides take the longer side's
    			// pixel length before dividing.
    			if (rectCrop.getWidth()/rectCrop.getHeight() != 1) {
    				dbW = Math.max(rectCrop.getWidth(), rectCrop.getHeight()) / dim[0];
    				dbH = Math.max(rectCrop.getWidth(), rectCrop.getHeight()) / dim[1];
    			} else {
    				dbW = rectCrop.getWidth() / dim[0];
    				dbH = rectCrop.getHeight() / dim[1];
    			}
    			dbX = rectCrop.getX() / dim[0];
    			dbY = rectCrop.getY() / dim[1];
    			return new Rectangle2D.Double(dbX, dbY, dbW, dbH);
    		} else {
    			double dbX = Math.min(p1.getX(), p2.getX()) / dim[0];
    			double dbY = Math.min(p1.getY(), p2.getY()) / dim[1];
    			double dbW = Math.abs(p2.getX() - p1.getX()) / dim[0];
    			double dbH = Math.abs(p2.getY() - p1.getY()) / dim[1];
    			double dbPaneAR = dim[0] / dim[1];
    			// Oversize is capped in pixels. On an 800x600 pane a full-width square first sets
    			// h to 1.333, then the next check sets h to 1 and w to 0.75, giving 600x600. The
    			// shifts below then keep it inside without resizing.
    			if (dbW >= 1) {
    				dbW = 1;
    				dbH = dim[0] / dim[1];
    			}
    			if (dbH >= 1) {
    				dbH = 1;
    				dbW = dim[1] / dim[0];

    			}

    			if ((dbY + dbH) > 1) {
    				dbY = 1 - dbH;
    			}
    			if ((dbX + dbW) > 1) {
    				dbX = 1 - dbW;
    			}

    			if (dbY < 0) {
    				dbY = 0;
    			}
    			if (dbX < 0) {
    				dbX = 0;
    			}
    			return new Rectangle2D.Double(dbX, dbY, dbW, dbH);
    		}

        } else {
	    	
	    	
	    	double dbX, dbY, dbW, dbH;
	    	if (isRotated()) {
				dbX = Math.min(p1.getX(), p2.getX());
				dbY = Math.min(p1.getY(), p2.getY());
				dbW = Math.abs(p2.getX() - p1.getX());
				dbH = Math.abs(p2.getY() - p1.getY());
				Rectangle2D rectCrop = new Rectangle2D.Double(dbX, dbY, dbW, dbH);
		        rectCrop = CropSet.getRotatedCropSetPolygonPosition(rectCrop, getCurrentRect(), getRotated(), dim);
	    		dbX = rectCrop.getX() / dim[0];
	    		dbY = rectCrop.getY() / dim[1];
	    		dbW = rectCrop.getWidth() / dim[0];
	    		dbH = rectCrop.getHeight() / dim[1];
	    	

	    	} else {
		    	dbX = Math.min(p1.getX(), p2.getX()) / dim[0];
		    	dbY = Math.min(p1.getY(), p2.getY()) / dim[1];
		    	dbW = Math.abs(p2.getX() - p1.getX()) / dim[0];
		    	dbH = Math.abs(p2.getY() - p1.getY()) / dim[1];
		    	// When the left edge is past 0, the width loses the overflow and the height is
		    	// recomputed from the ratio. y is then re-anchored at p1 for a downward drag, or
		    	// ending at p1 for an upward drag. The y block below does the same for the top
		    	// edge.
		    	if (dbX < 0) {
	    			// Refigure w and h
	    			dbW = ((dbW * dim[0]) + (dbX * dim[0])) / dim[0];
	    			dbH = ((dbW * dim[0]) / dbCurrentAR) / dim[1];
	    			dbX = 0;
	    			if (p1.getY() > p2.getY()) {
	        			dbY = (p1.getY() - (dbH * dim[1])) / dim[1];
	    			} else {
	        			dbY = (p1.getY()) / dim[1];
	    			}
	    		}
	    		if (dbY < 0) {
	    			// Refigure w and h
	    			dbH = ((dbH * dim[1]) + (dbY * dim[1])) / dim[1];
	    			dbW = (dim[1] * dbH * dbCurrentAR) / dim[0];
	    			dbY = 0;

	    			if (p1.getX() > p2.getX()) {
	        			dbX = (p1.getX() - (dbW * dim[0])) / dim[0];
	    			} else {
	        			dbX = (p1.getX()) / dim[0];
	    			}
	    			
	    		}
		    	// When the crop is relatively wider than the pane, the right edge is clipped
		    	// first, then the bottom, and the width is capped at 1. Otherwise the bottom, then
		    	// the right, and the height is capped at 1. Each clip recomputes the other side
		    	// from dbCurrentAR.
		    	if ((dim[0]/dim[1]) < (dbW/dbH)) {
			    	if ((dbX + dbW) > 1) {
			    		dbW = 1 - dbX;
		    			dbH = ((dbW * dim[0]) / dbCurrentAR) / dim[1];
		    			if (p1.getY() > p2.getY()) {
		        			dbY = (p1.getY() - (dbH * dim[1])) / dim[1];
		    			} else {
		        			dbY = (p1.getY()) / dim[1];
		    			}

			    	}
			    	if ((dbY + dbH) > 1) {
			    		dbH = 1 - dbY;
		    			dbW = (dim[1] * dbH * dbCurrentAR) / dim[0];
		    			if (p1.getX() > p2.getX()) {
		        			dbX = (p1.getX() - (dbW * dim[0])) / dim[0];
		    			} else {
		        			dbX = (p1.getX()) / dim[0];
		    			}
			    	}
			    	if (dbW >= 1) {
			    		dbW = 1;
			    		dbX = 0;
		    			dbH = (dim[0]/dbCurrentAR) / dim[1];
			    	}
		    	} else {
			    	if ((dbY + dbH) > 1) {
			    		dbH = 1 - dbY;
		    			dbW = (dim[1] * dbH * dbCurrentAR) / dim[0];

		    			if (p1.getX() > p2.getX()) {
		        			dbX = (p1.getX() - (dbW * dim[0])) / dim[0];
		    			} else {
		        			dbX = (p1.getX()) / dim[0];
		    			}

			    	}
			    	if ((dbX + dbW) > 1) {
			    		dbW = 1 - dbX;
		    			dbH = ((dbW * dim[0]) / dbCurrentAR) / dim[1];
		    			if (p1.getY() > p2.getY()) {
		        			dbY = (p1.getY() - (dbH * dim[1])) / dim[1];
		    			} else {
		        			dbY = (p1.getY()) / dim[1];
		    			}
			    	}
			    	if (dbH >= 1) {
			    		dbH = 1;
			    		dbY = 0;
		    			dbW = (dim[1] * dbCurrentAR) / dim[0];
			    	}
		    	}
		    	
		    }
	    	
	    	
			return new Rectangle2D.Double(dbX, dbY, dbW, dbH);
        }
    }
    
    /**
     * Moves the pointer so its distance from p1 matches the ratio, keeping the drag direction.
     * Example: not square, ratio 1.25, p1 (100,100), pointer (150,180): y distance 80 gives x =
     * 200, so the result is (200,180). SQUARE instead derives y from the x distance. Casts
     * truncate.
     */
    protected Point enforceConstraints(Point p2) {
    	getMaxDimension();

        Point point = new Point(p2);
        double xDis = (p2.getX() - p1.getX());
        double yDis = (p2.getY() - p1.getY());
        double dbArDiff = dbCurrentAR;
		if (cropSet.getCropType() == CropSet.SQUARE) {
			if (yDis < 0) {
				point.y = (int) (p1.getY() - dbArDiff * Math.abs(xDis));
			} else {
				point.y = (int) (p1.getY() + dbArDiff * Math.abs(xDis));
			}
		} else {
			if (xDis < 0) {
				point.x = (int) (p1.getX() - dbArDiff * Math.abs(yDis));
			} else {
				point.x = (int) (p1.getX() + dbArDiff * Math.abs(yDis));
			}
		}
		return point;
	}

    /**
     * True when the crop orientation opposes the pane's: a landscape pane with VERTICAL, or a
     * portrait pane with HORIZONTAL. A pane of ratio exactly 1 gives false.
     */
    private boolean cropSetIsInverse() {
    	double[] dim = getMaxDimension();
    	int cropType = cropSet.getCropType();
		if ((dim[0] / dim[1]) > 1 && (cropType == CropSet.VERTICAL)) { 
			return true;
		} else if ((dim[0] / dim[1]) < 1  && (cropType == CropSet.HORIZONTAL)) { 
			return true;
		}
		return false;
    }
    
    
	/**
	 * Vertices are checked in order 0 to 3, and the first within 20 pixels wins. It sets the
	 * anchor p1 at the opposite axis-aligned corner, the cursor and the corner code that
	 * resizeRotatedRect reads. A miss returns false and changes nothing.
	 */
	public boolean checkRotatedResize(Point p, Rectangle rect) {
		Polygon pg = getRotatedRect(rect, cropSet.getCropSetRotation());
		Point pts[] = new Point[pg.xpoints.length];
		for (int c = 0; c < pg.xpoints.length; c++) {
			pts[c] = new Point(pg.xpoints[c], pg.ypoints[c]);
		}
		// find the corner the point is close to
		for (int ct = 0; ct < pts.length; ct++) {
			if (20.0 > p.distance(pts[ct])) {
				resizeType = RESIZE_BOTH;
				switch (ct) {
					case 0:
						p1 = new Point((int) rect.getMaxX(), (int) rect.getMinY());
						setResizeCursor(3);
						intRotatedRectRescaleCorner = 6;
						break;
					case 1:
						p1 = new Point((int) rect.getMinX(), (int) rect.getMinY());
						setResizeCursor(0);
						intRotatedRectRescaleCorner = 7;
						break;
					case 2:
						p1 = new Point((int) rect.getMinX(), (int) rect.getMaxY());
						setResizeCursor(1);
						intRotatedRectRescaleCorner = 5;
						break;
					case 3:
						p1 = new Point((int) rect.getMaxX(), (int) rect .getMaxY());
						setResizeCursor(2);
						intRotatedRectRescaleCorner = 4;
						break;
				}
				rectSelect = getRect(p);
				return true;
			}
		}
		return false;
	}

	protected boolean isRotated() {
		if (cropSet != null) {
			return cropSet.isRotated();
		}
		return false;
	}
	
	
	
	/**
	 * Filled by paintCropSet and read by paint, so paint draws whichever shape was cached last.
	 */
	protected Polygon paintPoly = null;
	protected Rectangle2D paintRect = null;
	
	public Shape paintCropSet(Graphics2D g) {
		if (cropSet.isRotated()) {
			paintPoly = getRotatedRect(getCurrentRect(), cropSet.getCropSetRotation());
			paint(g);
			return paintPoly;
		} else {
			paintRect = getCurrentRect();
			paint(g);
			return paintRect;
		}
			
	}

	/**
	 * Enabled: 2-pixel stroke for the primary cropper, dashed for others, and red only when it is
	 * out of bounds, rotated and has a color. Handles are drawn only for the primary. Disabled:
	 * outline only, with the 1-pixel stroke.
	 */
	public void paint(Graphics2D g) {

		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g.setStroke(new BasicStroke(1f));
        if (rectSelect != null && enabled) {
        	g.setStroke(new BasicStroke(2f));
        	if (!isPrimaryCropper) {
        		g.setStroke(DASH);
        	}
        	if (color != null) {
	    		g.setColor(color);
	    	}
			if (isOutsideBounds()) { 
				if (color != null) {
					if (isRotated()) {
						g.setColor(Color.red);
					}
				}
			}
			if (cropSet.isRotated()) {
				g.draw(paintPoly);
				if (isPrimaryCropper) {
					for (int ct = 0; ct < paintPoly.xpoints.length; ct++) {
						fillRect(g, new Point(paintPoly.xpoints[ct], paintPoly.ypoints[ct]));
					}
				} else {
					return;
				}
			} else {
				// Width and height are floored plus one, so a 100.6-pixel side draws as 101 and
				// covers the fractional extent.
				Rectangle rectCorners = new Rectangle ((int)paintRect.getX(), (int)paintRect.getY(), (int)Math.floor(paintRect.getWidth())+1, (int)Math.floor(paintRect.getHeight())+1);
				g.draw(rectCorners);
				if (isPrimaryCropper) {
				fillRect(g, rectCorners.getLocation());
				fillRect(g, new Point(rectCorners.x, rectCorners.y + rectCorners.height));
				fillRect(g, new Point(rectCorners.x + rectCorners.width, rectCorners.y + rectCorners.height));
				fillRect(g, new Point(rectCorners.x + rectCorners.width, rectCorners.y));
				}
			}
	
        } else if (rectSelect != null) {
    		if (color != null) {
	    		g.setColor(color);
	    	}
        	if (cropSet.isRotated()) {
				g.draw(paintPoly);
			} else {
				Rectangle rectCorners = new Rectangle ((int)paintRect.getX(), (int)paintRect.getY(), (int)Math.floor(paintRect.getWidth())+1, (int)Math.floor(paintRect.getHeight())+1);
            	g.draw(rectCorners);
			}
        }
    }

  
	
}
