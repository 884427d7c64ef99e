package com.torberel.client;

import com.torberel.utils.CropSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;

/**
 * The cropper is a box or polygon that shows up when using the cropping tool.
 */
public class Cropper implements MouseListener, MouseMotionListener{
   
	/** Registration point */
	protected Point p1=null;
	
	/** Component upon which this cropper is displayed */
	protected Component comp=null;
	
	/** Crop dimensions */
	protected Rectangle2D rectSelect=null;
	
	/** Max distance mouse is within a point to move the point anchors */
	protected final int MAX_DIS = 20;
	
	/** Minimum rectangle size that crop box can be, as percentage of the image area */
	protected final double MIN_BOX_SIZE = 0.025;
	
	/** The cropper is active (visible) */
	protected boolean enabled=false;
	
	/** Required aspect ratio of the crop; non-positive values mean no constraint */
	protected double xRatio=-1, yRatio=-1;

	/** Cropper border color */
	protected Color color = Color.green;
	
	/** Master ImageEditor class that uses this Cropper object */
	protected ImageEditor imageEditor1=null;
	
	/** The point where a mouse is pressed down, used for moving the cropper, null otherwise */
	protected Point movePoint=null;
		
	/**
	 * Resize both l x w and cannot be distorted
	 */
	public static final int RESIZE_BOTH = 1;
	
	/**
	 * Resize in horizontal direction
	 */
	public static final int RESIZE_HORIZONTAL = 2;
	
	/**
	 * Resize in vertical direction
	 */
	public static final int RESIZE_VERTICAL = 3;
	
	public static final int RESIZE_TOP_LEFT = 4;
	
	public static final int RESIZE_TOP_RIGHT = 5;
	
	public static final int RESIZE_BOTTOM_LEFT = 6;
	
	public static final int RESIZE_BOTTOM_RIGHT = 7;
	
	public static final int RESIZE_BOTTOM = 8;
	
	public static final int RESIZE_TOP = 9;
	
	public static final int RESIZE_RIGHT = 10;
	
	public static final int RESIZE_LEFT = 11;
	
	/**
	 * The type of resize / dragging / growing of the cropper<br/>
	 * RESIZE_BOTH, RESIZE_HORIZONTAL, RESIZE_VERTICAL, or -1 (if mouse position is not near a resize corner
	 */
	protected int resizeType = -1;
		
	/**
	 * The direction of resize / dragging / growing of the cropper<br/>
	 * RESIZE_TOP_LEFT, RESIZE_TOP_RIGHT, RESIZE_BOTTOM_LEFT, RESIZE_BOTTOM_RIGHT, RESIZE_TOP, RESIZE_BOTTOM, RESIZE_LEFT, RESIZE_RIGHT, -1 (if mouse position is not near a resize point)
	 */
	protected int resizeDirection = -1;
	
	protected boolean cropperOutOfBounds = false;
	
	/** Default: true, the main cropper corresponds to the image display pane for the ImageEditor object */
	protected boolean isPrimaryCropper = true;
	
	/**
	 * imageEditor1 stays null. saveCropSet allows that, but the mouse handlers and setResizeCursor
	 * call it without a check, so such a cropper must not receive mouse events.
	 */
	public Cropper(Component comp){
		super();
		this.comp = comp;
	}
	
	public Cropper(Component comp, ImageEditor imageEditor){
		this.comp = comp;
		this.imageEditor1 = imageEditor;
	}
	
	/**
	 * Sets the color used to draw the cropper
	 * @param color
	 */
	public void setCropColor(Color color){
		this.color = color;
	}
	
	/**
	 * Sets whether or not this Cropper is the master cropper to correspond to the ImageDisplayPane for ImageEditor
	 * @param isPrimaryCropper
	 */
	public void setIsPrimaryCropper(boolean isPrimaryCropper){
		this.isPrimaryCropper = isPrimaryCropper;
	}
	
	public Cropper(Component comp, double xRatio, double yRatio, Color color, ImageEditor imageEditor1){
		super();
		this.comp = comp;
		this.xRatio = xRatio;
		this.yRatio = yRatio;
		
		this.imageEditor1 = imageEditor1;
		
		this.color = color;
	}
	
	/**
	 * Sets specific crop ratios
	 * @param xRatio
	 * @param yRatio
	 */
	public void setRatios(double xRatio, double yRatio){
		this.xRatio = xRatio;
		this.yRatio = yRatio;
	}
	
	public Rectangle2D getRect() {
		return rectSelect;
	}
	public void setRect(Rectangle2D rect) {
		this.rectSelect = rect;
	}
	
	/**
	 * Return current component x and y dimensions in pixels
	 * @return
	 */
	public double[] getMaxDimension(){
		if(comp instanceof ImageEditor.ImageDisplayPane){
			return ((ImageEditor.ImageDisplayPane) comp).getCurrentImageDimDouble();
		}
		// Only an ImageDisplayPane reports a size. With {0,0}, the pixel-to-fraction divisions
		// elsewhere give NaN or infinity.
		double[] db = {0, 0};
		return db;
	}
	
	/**
	 * Returns crop set as percentage of image, ranging from 0-1. To get pixels, multiple by suitable length and width value
	 * @return
	 */
	public Rectangle2D getPercentageRectangle(){
		return rectSelect;
	}
		
	/**
	 * Forces this cropper to display in a specific area. Takes the Rectangle2D parameter as a percentage of the image displayed (ranging from 0 to 1) 
	 *  and not a pixel location like getCurrentRect()
	 * @param rD
	 */
	public void setPercentageRectangle(Rectangle2D rD){
		// The rectangle is kept as given, not copied, so later moves through setRect and setFrame
		// change the caller's object. p1 is set to the box's top-left pixel.
		rectSelect = rD;
		enabled = true;
		p1 = getCurrentRect().getBounds().getLocation();
		
		comp.repaint();		
		fireNewRect();
	}
	
	/**
	 * Translate a rectangle into its percentage of image displayed, the reverse of {@code getCurrentRect()}
	 */
	public Rectangle2D to2DRect(Rectangle rect){
		double [] dim = getMaxDimension();
		// This is the inverse of getCurrentRect: pixels are divided by the display size.
		return new Rectangle2D.Double(rect.getX()/dim[0], rect.getY()/dim[1], rect.getWidth()/dim[0], rect.getHeight()/dim[1]);
	}
	
	/**
	 * Returns the current rectangle on the screen (not as percentage)
	 * @return
	 */
	public Rectangle2D getCurrentRect(){
		double [] maxDimension = getMaxDimension();
		
		// Example: fractions (0.1,0.2,0.5,0.5) on an 800x600 display give pixels (80,120,400,300).
		// rectSelect must be non-null.
		return new Rectangle2D.Double(rectSelect.getX()*maxDimension[0], rectSelect.getY()*maxDimension[1], rectSelect.getWidth()*maxDimension[0], rectSelect.getHeight()*maxDimension[1]);
	}
	
	/**
	 * Use this method to get a rotated polygon representing the bounds of the crop
	 * @return
	 */
	public Polygon getRotatedRect(){
		return getRotatedRect(getCurrentRect(), 0);
	}

	public Polygon getRotatedRect(Rectangle2D rect, double deg){
		return CropSet.getRotatedCropSetPolygon(rect, deg);
	}
	
	/**
	 * Returns true if this box has been rotated
	 * @return
	 */
	protected boolean isRotated()
	{
		// Always false here, so the rotated branches in this class run only when a subclass
		// overrides this.
		return false;
	}
	
	
	/**
	 * Checks whether the point is near a resize anchor of the rectangle and, if so, starts a resize
	 */
	public boolean checkResize(Rectangle rect, Point p){
		
		if(isRotated()){
			return checkRotatedResize(p, rect);
		}
		
		// Corners are tested before edge midpoints. On a box small enough that a corner and a
		// midpoint are both within MAX_DIS, the corner wins.
		Point[] ps = getPoints(rect);
		
		for(int ct = 0; ct < ps.length; ct++){
			if(MAX_DIS > p.distance(ps[ct])){
				// getPoints orders corners top-left, bottom-left, bottom-right, top-right, so
				// (ct+2)%4 is the diagonally opposite corner, which becomes the fixed anchor p1.
				// Grabbing index 0 anchors p1 at index 2.
				p1 = ps[(ct+2)%4];
				rectSelect = getRect(p);
				resizeType = RESIZE_BOTH;
				
				setResizeCursor(ct);
				
				return true;
			}
		}
		
		ps = getHorizPoints(rect);
		for(int ct = 0; ct < ps.length; ct++){
			if(MAX_DIS > p.distance(ps[ct])){
				// p1 becomes the opposite edge midpoint moved up by half the height, which is that
				// edge's top end. getResizePoint then adds the full height, so the box keeps its
				// vertical extent. Example: box (10,20,100,40), grab the left midpoint: p1 =
				// (110,20), and a drag to x=30 gives (30,60), so the box spans 30..110 by 20..60.
				p1 = ps[(ct+1)%2];
				p1.y -= ((int)rect.getHeight())/2;
				
				resizeType = RESIZE_HORIZONTAL;
				
				setResizeCursor(ct);
				
				rectSelect = getRect(getResizePoint(p));
				return true;
			}
		}
		
		ps = getVertPoints(rect);
		for(int ct = 0; ct < ps.length; ct++){
			if(MAX_DIS > p.distance(ps[ct])){
				// This is the horizontal case with the axes swapped: p1 becomes the left end of
				// the opposite top or bottom edge.
				p1 = ps[(ct+1)%2];
				p1.x -= ((int)rect.getWidth())/2;
				
				resizeType = RESIZE_VERTICAL;
				
				setResizeCursor(ct);
				
				rectSelect = getRect(getResizePoint(p));
				return true;
			}
		}
		
		
		return false;
	}
	
	protected int intRotatedRectRescaleCorner = -1;
	
	/**
	 * Checks for a resize of a rotated rectangle; always false here, overridden by rotating croppers
	 * @return
	 */
	public boolean checkRotatedResize(Point p, Rectangle rect){
				
		return false;
	}
	
	/**
	 * Set the mouse cursor and the direction of resize when the mouse is over each point
	 * @param intPointIndex
	 *   Index of the anchor point (corner, horizontal or vertical midpoint) found by checkResize
	 */
	protected void setResizeCursor(int intPointIndex){
		Cursor cursor = null;
				
		// Indexes follow the anchor arrays: corners 0 top-left, 1 bottom-left, 2 bottom-right, 3
		// top-right. Midpoints 0 are left or top, 1 are right or bottom.
		if(resizeType == RESIZE_BOTH){
			
			switch(intPointIndex){
			case 0: 
				cursor = new Cursor(Cursor.NW_RESIZE_CURSOR);
				resizeDirection = RESIZE_TOP_LEFT;
				break;
			case 1: 
				cursor = new Cursor(Cursor.SW_RESIZE_CURSOR);
				resizeDirection = RESIZE_BOTTOM_LEFT;
				break;
			case 2: 
				cursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
				resizeDirection = RESIZE_BOTTOM_RIGHT;
				break;
			case 3: 
				cursor = new Cursor(Cursor.NE_RESIZE_CURSOR);
				resizeDirection = RESIZE_TOP_RIGHT;
				break;
				
			}
		}
		else if(resizeType == RESIZE_HORIZONTAL){
			
			switch(intPointIndex){
			case 0: 
				cursor = new Cursor(Cursor.W_RESIZE_CURSOR);
				resizeDirection = RESIZE_LEFT;
				break;
			case 1: 
				cursor = new Cursor(Cursor.E_RESIZE_CURSOR);
				resizeDirection = RESIZE_RIGHT;
				break;
			}
		}
		else if(resizeType == RESIZE_VERTICAL){
			
			switch(intPointIndex){
			case 0: 
				cursor = new Cursor(Cursor.N_RESIZE_CURSOR);
				resizeDirection = RESIZE_TOP;
				break;
			case 1: 
				cursor = new Cursor(Cursor.S_RESIZE_CURSOR);
				resizeDirection = RESIZE_BOTTOM;
				break;
			}
		}
		
		if(cursor != null){
			imageEditor1.getImagePane().setCursor(cursor);
		}
	}
	
	/**
	 * Returns the property for the master cropper to correspond to ImageDisplayPane (default)
	 * @return
	 */
	public boolean isPrimaryCropper() {
		return isPrimaryCropper;
	}
	
	/**
	 * Returns true if resizing this crop set
	 * @return
	 */
	public boolean isResizing() {
		if(resizeType == RESIZE_HORIZONTAL || resizeType == RESIZE_VERTICAL || resizeType == RESIZE_BOTH){
			return true;
		}
		else return false;
	}
	
	/**
	 * Sets type of grab when in drag mode
	 * @param pCheck
	 * @return
	 */
	protected Point getResizePoint(Point pCheck){
		
		Point p = null;
		if(resizeType == RESIZE_HORIZONTAL || resizeType == RESIZE_VERTICAL){
			// An edge resize takes the other dimension from the current box, read before
			// rectSelect is replaced.
			Rectangle2D rect = getCurrentRect();
			
			if(resizeType == RESIZE_HORIZONTAL){
				//				use old y
				p = new Point(pCheck.x, p1.y+((int)rect.getHeight()));
			}
			else if(resizeType == RESIZE_VERTICAL){
				//				use old x
				p = new Point(p1.x+((int)rect.getWidth()), pCheck.y);
			}
		}
		else{
			// Side effect: any drag that is not an edge resize becomes a corner resize. When a new
			// box is drawn (rectSelect null), the first drag sets RESIZE_BOTH here, so later drags
			// and the release keep treating it as a resize.
			resizeType = RESIZE_BOTH;
			
			p = pCheck;
		}
		
		return p;
	}
	
	/**
	 * Returns the crop set bounds prior to the mouse press down event (in screen pixels)
	 * @return
	 */
	public Rectangle2D getMousePressRect(){
		return getCurrentRect();
	}
	
	/**
	 * Saves crop set
	 */
	public void saveCropSet(){
		
		if(imageEditor1 != null && enabled){
			imageEditor1.getCurrentCropSet().setCropSetLocation(getPercentageRectangle());
						
			imageEditor1.saveCropSet();
			
			updateCropSetButtons();
		}
	}

	/**
	 * Returns crop rotation; always 0 here, overridden by rotating croppers
	 * @return
	 */
	public double getRotated(){
		return 0;
	}
	
	/**
	 * Moves the cropper by the given offset in pixels, keeping it inside the image
	 * @param dX
	 * @param dY
	 */
	protected void updatePosition(double dX, double dY){
			
		double [] dim = getMaxDimension();
		
		// First stop any motion toward an edge the box already touches. Then the step is cut so
		// the box lands exactly on the edge instead of past it.
		if(dX > 0 && rectSelect.getX()*dim[0]+(rectSelect.getWidth())*dim[0] >= dim[0]){
			dX = 0;
		}
		else if(dX < 0 && rectSelect.getX() <= 0){
			dX = 0;
		}
		
		if(dY > 0 && rectSelect.getY()*dim[1]+(rectSelect.getHeight())*dim[1] >= dim[1]){
			dY = 0;
		}
		else if(dY < 0 && rectSelect.getY() <= 0){
			dY = 0;
		}
		
		// Example: width 800, x 0.5, w 0.4 puts the right edge at 720, so dX = 100 becomes 80 and
		// x becomes 0.6.
		if((rectSelect.getX()+rectSelect.getWidth())*dim[0]+dX > dim[0]){
			dX = dim[0]-(rectSelect.getX()+rectSelect.getWidth())*dim[0];
		}
		else if(rectSelect.getX()*dim[0]+dX < 0){
			dX = 0-rectSelect.getX()*dim[0];
		}
		
		if((rectSelect.getY()+rectSelect.getHeight())*dim[1]+dY > dim[1]){
			dY = dim[1]-(rectSelect.getY()+rectSelect.getHeight())*dim[1];
		}
		else if(rectSelect.getY()*dim[1]+dY < 0){
			dY = 0-rectSelect.getY()*dim[1];
		}		
		
		
		rectSelect.setRect(rectSelect.getX()+dX/dim[0], rectSelect.getY()+dY/dim[1], rectSelect.getWidth(), rectSelect.getHeight());
		comp.repaint();
	}
	
	/**
	 * Returns true if the cropper can be moved by [dX, dY]. Takes the Max Dimension into account
	 * @param dX
	 * @param dY
	 * @return
	 */
	public boolean canMove(double dX, double dY){
		
		double [] dim = getMaxDimension();
		
		// Uses the same bounds as updatePosition but only reports; rectSelect is not changed.
		if(rectSelect.getX()*dim[0]+dX < 0){
			return false;
		}
		else if((rectSelect.getX()+rectSelect.getWidth())*dim[0]+dX > dim[0]){
			return false;
		}
		
		if((rectSelect.getY()+rectSelect.getHeight())*dim[1]+dY > dim[1]){
			return false;
		}
		else if(rectSelect.getY()*dim[1]+dY < 0){
			return false;
		}
		
		return true;
	}
	
	public void mousePressed(MouseEvent e) {
		
//		 determine if edit or new
		if(null != rectSelect){
		
			if(!enabled){
				
				if(isRotated()){
					if(getRotatedRect().contains(e.getPoint())){
						setEnabled(true);
						comp.repaint();
					}
				}
				else if(getMousePressRect().contains(e.getPoint())){
					setEnabled(true);
					comp.repaint();
				}
			}
			
			Rectangle rect = getMousePressRect().getBounds();			
			// Resize takes priority over moving, so a press near an anchor resizes even inside the
			// box.
			if(checkResize(rect, e.getPoint())){
				return;
			}
			// Cleared when no anchor is hit, so a leftover value cannot start a resize.
			resizeType = -1;
			
			if(isRotated()){
				
				if(getRotatedRect().contains(e.getPoint())){
					movePoint = e.getPoint();
					imageEditor1.getImagePane().setCursor(new Cursor(Cursor.MOVE_CURSOR));
					return;
				}
			}
			else if(rect.contains(e.getPoint())){
				movePoint = e.getPoint();
				imageEditor1.getImagePane().setCursor(new Cursor(Cursor.MOVE_CURSOR));
				return;
			}
		}
		// A press outside the box, or with no box yet, makes the clamped point the start corner of
		// a new box.
		p1 = e.getPoint();
		
		p1 = ensurePoint(p1);
	}

	
	
	public void mouseReleased(MouseEvent e) {
	
		if(null == movePoint){
			Point p = null;
			
			if(isResizing()){
				p = getResizePoint(e.getPoint());
				
				if(isRotated()){
					resizeRotatedRect(p);
				}
				else{
					rectSelect = constrainMinBoxSize(getRect(p));
				}
									
				fireNewRect();
				intRotatedRectRescaleCorner = -1;
				imageEditor1.checkSizeResolutions();
			}
			else{			
				// A release with no move or resize, such as a click outside the box, disables the
				// cropper. saveCropSet below then skips saving.
				setEnabled(false);
				
				p = e.getPoint();
			}
				
			comp.repaint();
		}
		
		if(imageEditor1.getImagePane().hasCropperOutsideBounds() || isRotated()){
			if(this instanceof PackageCropSetCropper){
				imageEditor1.getOrderDisplay().setAspectRatio();
			}
			
			imageEditor1.ensureCropperBounds();
		}
		if(isResizing()){
			if(this instanceof PackageCropSetCropper){
				imageEditor1.getOrderDisplay().setAspectRatio();
			}
			imageEditor1.ensureCropperBounds();
		}
		
		imageEditor1.getImagePane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// resizeType must stay set until the isResizing check above. Clearing it here makes
		// isResizing false before saveCropSet.
		resizeType = -1;
		
		saveCropSet();
		if(!ImageMain.IS_STAND_ALONE_CIS){
			imageEditor1.getImageOrderThumbView().updateCrops();
		}
		// Cleared last, after every branch has used it to tell a move from a resize or a click.
		movePoint = null;
		
		cropperOutOfBounds = false;
	}
	
	/**
	 * On double click, go back to the invoice or open the image
	 */
	public void mouseClicked(MouseEvent e) {
		if ( e.getClickCount() > 1 ){
			
			if(imageEditor1.getCameFromInvoice()){
				// Go back to invoice
				ImageMain.mainImageMain.getTabbedPane().setSelectedComponent(ImageMain.mainImageMain.getInvoiceMain());
			}
			else{			
				ImageMain.mainImageMain.goToImage(imageEditor1.getImageData());
			}
			imageEditor1.setCameFromInvoice(false);
		}
	}

	public void mouseDragged(MouseEvent e) {
		
		if(null != movePoint){
			if(isRotated()){
				double [] dim = getMaxDimension();
				Point curr = e.getPoint();
				
				double dbMoveX = curr.getX()-movePoint.getX();
				double dbMoveY = curr.getY()-movePoint.getY();

				// The pixel box is built from the position before updatePosition runs, and the
				// converted result below overwrites rectSelect.
				double dbX = rectSelect.getX()*dim[0]+dbMoveX;
				double dbY = rectSelect.getY()*dim[1]+dbMoveY;
				double dbW = rectSelect.getWidth()*dim[0], dbH = rectSelect.getHeight()*dim[1];
								
				updatePosition(dbMoveX, dbMoveY);
				movePoint = curr;
				
				Rectangle2D cropRect = new Rectangle2D.Double(dbX, dbY, dbW, dbH);
				cropRect = CropSet.getRotatedCropSetPolygonPosition(cropRect, cropRect, getRotated(), dim);
				
				dbX = cropRect.getX()/dim[0];
				dbY = cropRect.getY()/dim[1];
				dbW = cropRect.getWidth()/dim[0];
				dbH = cropRect.getHeight()/dim[1];
				
				rectSelect.setFrame(dbX, dbY, dbW, dbH);
				
				fireNewRect();
			}
			else{
				double [] dim = getMaxDimension();
				Point curr = e.getPoint();
				
				// The new position is computed from the box before updatePosition moves it,
				// clamped to 0..1 below, and then overwrites what updatePosition produced.
				// Example: x 0.7, w 0.25, a 100 pixel drag on a 1000 pixel image gives 0.8, pulled
				// back to 0.75.
				double dbX = rectSelect.getX()+(curr.getX()-movePoint.getX())/dim[0];
				double dbY = rectSelect.getY()+(curr.getY()-movePoint.getY())/dim[1];
				
				double dbW = rectSelect.getWidth(), dbH = rectSelect.getHeight();
				
				double dX = curr.getX()-movePoint.getX();
				double dY = curr.getY()-movePoint.getY();
								
				updatePosition(dX, dY);
				// Deltas are per event, because movePoint advances to the current point after each
				// move.
				movePoint = curr;
				
				if(dbY < 0.0){
					dbY = 0;
				}
			
				if(dbY+dbH > 1.0){
					dbY = 1.0-dbH;
				}
				
				if(dbX < 0.0){
					dbX = 0;
				}

				if(dbX+dbW > 1.0){
					dbX = 1.0-dbW;
				}
	
				rectSelect.setFrame(dbX, dbY, dbW, dbH);
				
				fireNewRect();
			}
		}
		else if(null == rectSelect || resizeType != -1){
			
			if(isRotated()){
				resizeRotatedRect(e.getPoint());
			}
			else{
				rectSelect = constrainMinBoxSize(getRect(getResizePoint(e.getPoint())));
			}
		}		
		
		if(imageEditor1.getImagePane().hasCropperOutsideBounds()){
			cropperOutOfBounds = true;
		}
		
		comp.repaint();		
	}
	
	public void mouseMoved(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	/**
	 * Hook for enforcing a minimum crop size; returns the input unchanged here
	 * @param input
	 *   Input rectangle, where dimension is represented as a fraction of the image (1 = whole length or width)
	 * @return
	 */
	protected Rectangle2D constrainMinBoxSize(Rectangle2D input){
				
		return input;
	}
	
	/**
	 * Hook to refresh the crop set buttons; does nothing here
	 */
	protected void updateCropSetButtons(){
	}
	/**
	 * When overriden, tells a listener that a new rect set is set from this class
	 *
	 */
	protected void fireNewRect(){
		
	}
	
	/**
	 * For rotated rectangle, resize the crop - overridden by rotating croppers<br>
	 * Modifies {@code rectSelect}.
	 * 
	 * @param pt
	 */
	protected void resizeRotatedRect(Point pt) {
		rectSelect = getRect(getResizePoint(pt));		
	}
	
	/**
	 * Clamps point to the bounds of the component
	 * @param p
	 * @return
	 */
	protected Point ensurePoint(Point p){
		
		if(p.getX() < 0){
			p.x = 0;
		}
		if(p.getY() < 0){
			p.y = 0;
		}
		
		// Clamps to the component size, while forceSizeConstraint clamps to the displayed image
		// size. The point is changed in place.
		if(p.getX() > comp.getWidth()){
			p.x = comp.getWidth();
		}
		if(p.getY() > comp.getHeight()){
			p.y = comp.getHeight();
		}
	
		return p;
	}
	
	/**
	 * Return the four corner point anchors in pixel coordinates
	 * @return
	 */
	protected Point[] getPoints(Rectangle rect){
		Point[] p = new Point[4];

		p[0] = new Point((int) rect.getMinX(),
				(int) rect.getMinY());
		p[1] = new Point((int) rect.getMinX(),
				(int) rect.getMaxY());
		p[2] = new Point((int) rect.getMaxX(),
				(int) rect.getMaxY());
		p[3] = new Point((int) rect.getMaxX(),
				(int) rect.getMinY());	
		
		return p;
	}
	
	/**
	 * Return the two horizontal points in pixel coordinates as a two length Point array
	 * @return
	 */
	protected Point[] getHorizPoints(Rectangle rect){
		Point[] p = new Point[2];

		p[0] = new Point((int) rect.getMinX(),
				(int) (rect.getMinY()+rect.getHeight()/2));
		p[1] = new Point((int) rect.getMaxX(),
				(int) (rect.getMinY()+rect.getHeight()/2));	
		
		return p;
	}
	
	/**
	 * Return the two vertical points in pixel coordinates
	 * @return
	 */
	protected Point[] getVertPoints(Rectangle rect){
		Point[] p = new Point[2];

		p[0] = new Point((int) (rect.getMinX()+rect.getWidth()/2),
				(int) rect.getMinY());
		p[1] = new Point((int) (rect.getMinX()+rect.getWidth()/2),
				(int) rect.getMaxY());
		
		return p;
	}
	
	public boolean isOutsideBounds(){
		boolean isOutside = false;
		
		double[] dim = getMaxDimension();
		Rectangle2D rect = null;
		
		if(isRotated()){			
			rect = getRotatedRect().getBounds2D();
		}
		else{
			rect = new Rectangle2D.Double(rectSelect.getX(), rectSelect.getY(), rectSelect.getWidth(), rectSelect.getHeight());
			rect.setFrame(rect.getX()*dim[0], rect.getY()*dim[1], rect.getWidth()*dim[0], rect.getHeight()*dim[1]);
		}
		
		// A tolerance in pixels applies on the right and bottom edges only, so a box ending a
		// fraction of a pixel past the image still counts as inside. Left and top are checked
		// exactly.
		double errorMargin = 0.03;
		if(rect.getY()+rect.getHeight()-errorMargin > dim[1]
		   || rect.getX()+rect.getWidth()-errorMargin > dim[0]
		   || rect.getX() < 0
		   || rect.getY() < 0){
			isOutside = true;
		}
		
		return isOutside;
	}
	
	/**
	 * Translate mouse point to Rectangle2D, compensating for cropper size limits 
	 * @param p
	 * @return
	 */
	protected Rectangle2D getRect(Point p){
			
		// check for maximum p2 value
		Point p2 = enforceConstraints(forceSizeConstraint(p));
		
		// Dividing by the displayed size stores the box as fractions of the image, 0 to 1.
		double [] dim = getMaxDimension();
		
		return new Rectangle2D.Double((Math.min(p1.getX(), p2.getX()))/dim[0], (Math.min(p1.getY(), p2.getY()))/dim[1], Math.abs(p2.getX()-p1.getX())/dim[0], Math.abs(p2.getY()-p1.getY())/dim[1]);
	}
	
	/**
	 * Makes sure cropper is within the image (this will not shrink it to preserve aspect ratio)
	 * @param p
	 * @return
	 */
	protected Point forceSizeConstraint(Point p){
		// Modifies and returns the given point. getRect applies this before enforceConstraints, so
		// a ratio-adjusted corner can land outside the image again.
		double [] dim = getMaxDimension();
		
		if(p.getX() > dim[0]){
			p.x = (int)dim[0];
		}
		else if(p.getX() < 0){
			p.x = 0;
		}

		if(p.getY() > dim[1]){
			p.y = (int)dim[1];
		}
		else if(p.getY() < 0){
			p.y = 0;
		}
		
		return p;
	}
	
	/**
	 * Ensures that the cropping window is proportional to the required ratios<br>
	 * If ratios are default, nothing happens. p2 is not changed; an adjusted copy is returned.
	 * @return
	 */
	protected Point enforceConstraints(Point p2)
	{
		Point point = new Point(p2);
		
		// Both ratios must be positive. With the default -1, an unchanged copy is returned.
		if(xRatio > 0 && yRatio > 0){			
			double xDis = p2.getX()-p1.getX();
			double yDis = p2.getY()-p1.getY();

			// The axis that is shorter relative to its ratio term sets the size. The other
			// coordinate is moved to match and keeps its direction, so the box fits inside the
			// dragged area. Example: ratio 4:6, p1 (0,0), p2 (100,300): 100/4 = 25 < 300/6 = 50,
			// so y becomes 6*100/4 = 150.
			if(Math.abs(xDis/xRatio) < Math.abs(yDis/yRatio)){
				if(yDis < 0 ){
					point.y = (int)(p1.getY()-(yRatio*Math.abs(xDis)/xRatio));
				}
				else{
					point.y = (int)(p1.getY()+(yRatio*Math.abs(xDis)/xRatio));
				}				
			}
			else{
				if(xDis < 0 ){
					point.x = (int)(p1.getX()-(xRatio*Math.abs(yDis)/yRatio));
				}
				else{
					point.x = (int)(p1.getX()+(xRatio*Math.abs(yDis)/yRatio));
				}
			}
		}
		
		return point;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * paint Cropper onto Graphics2D at current location
	 */
	public void paint(Graphics g1){
		// When enabled, draws a 2 pixel border plus eight handles at the same corners and edge
		// midpoints that checkResize tests. When disabled, draws only the outline.
		if(null != rectSelect && enabled){
			Graphics2D g = (Graphics2D) g1;
			// The stroke is set on the passed Graphics object, so later drawing with it keeps the
			// wider stroke.
			g.setStroke(new BasicStroke(2.0f));

			Rectangle rect = getCurrentRect().getBounds();

			if(color != null){
				g.setColor(color);
			}
			g.drawRect((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight());
			
			fillRect(g, rect.getLocation());
			
			fillRect(g, new Point(rect.x,rect.y+rect.height));
			fillRect(g, new Point(rect.x+rect.width,rect.y+rect.height));
			fillRect(g, new Point(rect.x+rect.width,rect.y));
			
			fillRect(g, new Point(rect.x,rect.y+rect.height/2));
			
			fillRect(g, new Point(rect.x+rect.width,rect.y+rect.height/2));
			
			fillRect(g, new Point(rect.x+rect.width/2,rect.y));
			
			fillRect(g, new Point(rect.x+rect.width/2,rect.y+rect.height));
			
		}
		else if(null != rectSelect && !enabled){
			Rectangle rect = getCurrentRect().getBounds();

			if(color != null){
				g1.setColor(color);
			}
			g1.drawRect((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight());
		}
	}
	
	protected void fillRect(Graphics g, Point p){
		int width = 5;
		// Integer division gives width/2 = 2, so the 5 pixel square spans p-2 to p+2, centred on
		// the point.
		g.fillRect(p.x-width/2, p.y-width/2, width, width);
	}
}
