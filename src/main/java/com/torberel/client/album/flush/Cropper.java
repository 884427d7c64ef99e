/*
 * Lets the user move and corner-resize a crop rectangle over an image shown in an ImageDisplay.
 * The crop is stored as fractions of the displayed image size, so its pixel position follows
 * whatever size the display reports. A press records the start point and picks an action from
 * where it landed: a corner grab, the inside of the possibly rotated crop, or nothing. Each drag
 * then moves or resizes by the distance since the previous drag event and clamps the result so the
 * rotated crop's bounding box stays on the image. Releasing resets the action, may warn about a
 * very small crop, and asks the ImageData to save its crop sets.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import layout.TableLayout;

/**
 * Mouse and item listener for one crop set; the drag state (startingPoint, moveAction) only makes
 * sense between a press and its release, so events must arrive as press, drags, release.
 */
@SuppressWarnings({ "serial", "unused" })
public class Cropper implements MouseListener, MouseMotionListener, ItemListener {
	// Rotation in degrees used only when painting; the drag logic reads the rotation from the crop
	// set instead.
	private double layerRotation = 0;
	// Crop rectangle as fractions of the displayed image: x and width scale by the display's image
	// width, y and height by its height, e.g. width 0.5 on an 800-pixel image is 400 pixels.
	private Rectangle2D location = null;
	// Pointer position, in image coordinates, of the previous press or drag event; each drag
	// replaces it so the next drag only applies the new movement.
	private Point startingPoint = null;
	private static final int GRAB_CORNER = 10;
	// -1 when no drag is in progress, MOVE (0) for dragging the whole crop, or one of the RESIZE_*
	// codes (1 to 4); endAction and mouseDragged test it by those ranges.
	private int moveAction = -1;
	private ImageData iData = null;
	public CropSet cSet = null;
	private ImageDisplay display = null;
	// Taken as width over height: resizing sets the height to the width divided by this, so 1.5
	// turns a 300-pixel width into a 200-pixel height.
	private double cropAR = 1;//the aspect ratio of the crop rectangle
	// Cleared when the user ticks the ignore box in the warning dialog, through itemStateChanged.
	private boolean showSmallCropWarning = true;
	private static final double MIN_CROP_AREA = 0.25;//crops covering less than this fraction of the image trigger a warning

	// Action codes held in moveAction; every resize code is above MOVE, which endAction and
	// mouseDragged rely on.
	private static final int MOVE = 0;
	private static final int RESIZE_UPPER_LEFT = 1;
	private static final int RESIZE_UPPER_RIGHT = 2;
	private static final int RESIZE_LOWER_LEFT = 3;
	private static final int RESIZE_LOWER_RIGHT = 4;

	// Reads the crop location and aspect ratio once from the crop set; later edits go into
	// location and are saved through iData when a drag ends.
	public Cropper(ImageData image, CropSet cSet, ImageDisplay display) {
		this.iData = image;
		this.cSet = cSet;
		this.display = display;
		this.location = cSet.getCropSetLocation();
		this.cropAR = cSet.getCropSetAspectRatio(iData.getHighResSize());
	}

	// If a display rotation is set, the graphics are rotated around the crop's centre for the
	// drawing and the earlier transform is put back afterwards, so the caller's later painting is
	// not rotated.
	public void paintCropper(Graphics2D g2){
		Rectangle position = this.getLayerPosition();
		AffineTransform at = null;
		if(this.layerRotation != 0){
			at = this.rotateLayer(g2);
		}
		drawLayerHighlight(g2, position);
		if(at != null){
			g2.setTransform(at);
		}
	}

	// Converts the fractional location to pixels by scaling with the current displayed image size
	// and rounding each value, e.g. x 0.25 on an 800-wide image gives 200.
	public Rectangle getLayerPosition() {
		Dimension dim = display.getImageDimension();
		return new Rectangle((int)Math.round(dim.width * this.location.getX()),
				(int)Math.round(dim.height * this.location.getY()),
				(int)Math.round(dim.width * this.location.getWidth()),
				(int)Math.round(dim.height * this.location.getHeight()));
	}

	private void drawLayerHighlight(Graphics2D g2, Rectangle position){
		int box = 3;
		g2.setColor(Color.green);
		g2.setStroke(new BasicStroke( (float)2 ));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.draw(position);

		//draw the little boxes on each corner
		g2.setStroke(new BasicStroke( (float)1 ));
		// Each handle is a 6-by-6 square centred on a corner of the outline.
		g2.fillRect(position.x - box, position.y - box, box * 2, box*2);
		g2.fillRect(position.x - box, (int)position.getMaxY() - box, box*2, box*2);
		g2.fillRect((int)position.getMaxX() - box, position.y - box, box*2, box*2);
		g2.fillRect((int)position.getMaxX() - box, (int)position.getMaxY() - box, box*2, box*2);
	}

	public Rectangle getPosition() {
		return getLayerPosition();
	}

	// Hit test on the unrotated pixel rectangle: true inside it, or within 10 pixels (exclusive)
	// of a corner on both axes, so the handles that stick out past the outline still count.
	public boolean containsPt(Point pt) {

		Rectangle r = getLayerPosition();

		if (r.contains(pt)) {
			return true;
		}else{
			// need to check if any of the corner boxes contain the point
			int area = 10;
			if (pt.x > r.x - area && pt.x < r.x + area && pt.y > r.y - area
					&& pt.y < r.y + area) {
				return true;
			}
			if (pt.x > r.getMaxX() - area && pt.x < r.getMaxX() + area
					&& pt.y > r.y - area && pt.y < r.y + area) {
				return true;
			}
			if (pt.x > r.x - area && pt.x < r.x + area
					&& pt.y > r.getMaxY() - area && pt.y < r.getMaxY() + area) {
				return true;
			}
			if (pt.x > r.getMaxX() - area && pt.x < r.getMaxX() + area
					&& pt.y > r.getMaxY() - area && pt.y < r.getMaxY() + area) {
				return true;
			}
		}

		return false;
	}

	public void setRotation(double rotation) {
		this.layerRotation = rotation;
	}

	public Rectangle2D getLocation() {
		return this.location;
	}

	public void itemStateChanged(ItemEvent e) {
		// The events come from the dialog's ignore checkbox: ticking it turns the warning off,
		// unticking turns it back on.
		this.showSmallCropWarning = e.getStateChange() != ItemEvent.SELECTED;
	}

	// Rotates g2 about the centre of the crop rectangle and returns the transform from before the
	// rotation so the caller can restore it.
	protected AffineTransform rotateLayer(Graphics2D g2) {
		Rectangle position = getLayerPosition();
		double db = Math.toRadians(this.layerRotation);
		double w = (position.x + (position.getWidth() / 2.0));
		double h = (position.y + (position.getHeight() / 2.0));
		AffineTransform currentTransform = g2.getTransform();
		g2.rotate(db, w, h);
		return currentTransform;
	}

	public void endAction() {
		//we finished, so we should give the user some feedback if the user is making the crop too small
		if(this.moveAction > Cropper.MOVE){
			Rectangle2D loc = this.cSet.getCropSetLocation();
			double croppedArea = loc.getWidth() * loc.getHeight();
			if(this.showSmallCropWarning && croppedArea < MIN_CROP_AREA){
				// Turns 0.25 into the whole percentage 25 for the message text.
				String msgVal = String.valueOf( (int)SystemUtils.roundDouble(MIN_CROP_AREA * 100, 0) );
				StringBuffer strMessage = new StringBuffer();
				strMessage.append("<html>You are cropping an image to less than ").append(msgVal).append("% of the original image.<br>");
				strMessage.append("Because our program is non-destructive, we strongly recommend<br>");
				strMessage.append("performing your crop in an external editor. After doing this, save<br>");
				strMessage.append("the file as a new image (e.g. dsc0001-crop.jpg), re-import it into<br>");
				strMessage.append("the software, and replace it in your current composite design.<br><br>");
				strMessage.append("This will greatly improve performance, and create much more<br>");
				strMessage.append("manageable files for lab ordering or when exporting composites to<br>");
				strMessage.append("PSD files in Production Studio.");
				double[][] size = { { TableLayout.PREFERRED }, { TableLayout.PREFERRED, 10, TableLayout.PREFERRED } };
				JPanel panel = new JPanel(new TableLayout(size));
				panel.add(new JLabel(strMessage.toString()), "0,0");
				JCheckBox jcIgnore = new JCheckBox("Ignore for the rest of this session", !this.showSmallCropWarning);
				// Registering this cropper lets the checkbox change showSmallCropWarning while the
				// dialog is open.
				jcIgnore.addItemListener(this);
				panel.add(jcIgnore, "0,2");
				SwingUtils.showMessageLater(display, panel, "Crop Too Small", JOptionPane.WARNING_MESSAGE);
			}
		}
		// Runs after every release, including ones that started outside the crop, so the crop sets
		// are saved each time.
		this.moveAction = -1;
		this.display.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		this.display.repaint();

		// now I need to ask ImageData to refresh its crop image, if necessary
		this.iData.saveCropSets();
	}

	public int getAction() {
		return this.moveAction;
	}

	// Changes the given point in place into image coordinates by removing the display's
	// translation, then keeps it and chooses the drag action from it.
	public void setStartingPoint(Point pt) {
		pt.translate( - this.display.getTranslateX(),
				- this.display.getTranslateY());
		this.startingPoint = pt;
		this.moveAction = getDragAction(pt);
	}

	// Moves the crop by the distance from the previous drag point and keeps it on the image. For a
	// rotated crop the clamping works on the bounding box of the rotated shape, with xBuf and yBuf
	// the offset from that box's corner to the unrotated rectangle's corner.
	private void moveLocation(Point curr) {
		this.display.setCursor(new Cursor(Cursor.MOVE_CURSOR));
		Rectangle position = getLayerPosition();
		double dbX, dbY, dbW, dbH, dbXc, dbYc, dbWc, dbHc;
		Dimension dim = this.display.getImageDimension();

		if (this.cSet != null && this.cSet.isRotated()) {
			Shape sp = CropSet.getRotatedCropSetPolygon(position, this.cSet.getCropSetRotation());
			Rectangle bb = sp.getBounds();
			double xBuf = position.getX() - bb.getX();
			double yBuf = position.getY() - bb.getY();
			dbXc = bb.getX() + (curr.getX() - this.startingPoint.getX());
			dbYc = bb.getY() + (curr.getY() - this.startingPoint.getY());

			dbX = position.getX() + (curr.getX() - this.startingPoint.getX());
			dbY = position.getY() + (curr.getY() - this.startingPoint.getY());
			// Placing x at xBuf puts the left edge of the rotated bounding box at 0.
			dbX = dbXc < 0 ? xBuf : dbX;
			dbY = dbYc < 0 ? yBuf : dbY;
			dbWc = bb.getWidth();
			dbHc = bb.getHeight();
			dbW = position.getWidth();
			dbH = position.getHeight();
			dbW = dbWc > dim.width ? dim.width - xBuf : dbW;
			dbH = dbHc > dim.height ? dim.height - yBuf : dbH;

			// When the bounding box would pass the right or bottom edge, the crop is pulled back
			// so the box ends at that edge plus one pixel.
			dbX = dbWc + dbXc > dim.width ?  1 + dim.width - dbW - xBuf : dbX;
			dbY = dbHc + dbYc > dim.height ? 1 + dim.height - dbH - yBuf : dbY;
			this.startingPoint = curr;

			this.location.setFrame(dbX / dim.getWidth(), dbY / dim.getHeight(),
					dbW / dim.getWidth(), dbH / dim.getHeight());

		}else{
			dbX = position.getX() + (curr.getX() - this.startingPoint.getX());
			dbY = position.getY() + (curr.getY() - this.startingPoint.getY());
			// Unrotated case: clamp to the image, e.g. on an 800-wide image a 200-wide crop at x
			// 700 is pulled back to x 600.
			dbX = dbX < 0 ? 0 : dbX;
			dbY = dbY < 0 ? 0 : dbY;
			dbW = position.getWidth();
			dbH = position.getHeight();
			dbW = dbW > dim.width ? dim.width : dbW;
			dbH = dbH > dim.height ? dim.height : dbH;

			dbX = dbW + dbX > dim.width ? dim.width - dbW : dbX;
			dbY = dbH + dbY > dim.height ? dim.height - dbH : dbY;
			this.startingPoint = curr;

			this.location.setFrame(dbX / dim.getWidth(), dbY / dim.getHeight(),
					dbW / dim.getWidth(), dbH / dim.getHeight());
		}

		this.display.repaint();
	}

	// Resizes from the grabbed corner using only horizontal pointer movement; the height always
	// follows from the width and cropAR, so the aspect ratio is kept. Corner positions come from
	// the rotated shape, while the new rectangle is built from the unrotated pixel position.
	private void resizeLayer(int action, Point pt) {
		Dimension dim = this.display.getImageDimension();
		double dbX, dbY, dbW, dbH;
		Rectangle position = getLayerPosition();

		//find the corners of the (possibly rotated) crop
		Shape sp = CropSet.getRotatedCropSetPolygon(position, this.cSet.getCropSetRotation());
		Point[] pts = getCorners(sp);
		Point upperLeft = pts[0];
		Point lowerLeft = pts[1];
		Point upperRight = pts[2];
		Point lowerRight = pts[3];

		// Clamp the pointer to the image so a drag outside it cannot push the crop further past
		// the edge.
		int x = pt.x < 0 ? 0 : pt.x > dim.width ? dim.width: pt.x;
		int y = pt.y < 0 ? 0 : pt.y > dim.height ? dim.height: pt.y;
		pt = new Point(x, y);
		dbX = -1;
		dbY = -1;
		dbW = -1;
		dbH = -1;

		switch(action){
		case Cropper.RESIZE_UPPER_LEFT:
			this.display.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));

			dbX = position.x + (pt.x - upperLeft.x);
			dbW = position.width - (pt.x - upperLeft.x);

			// Upper corners keep the bottom edge fixed, so y moves up by the new height; Math.ceil
			// rounds up, e.g. width 301 with cropAR 1.5 gives 200.67 and so height 201.
			dbH = Math.ceil(dbW / this.cropAR);
			dbY = position.y + position.height - dbH;


			break;
		case Cropper.RESIZE_UPPER_RIGHT:
			this.display.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
			dbX = position.x;
			dbW = position.width + (pt.x - upperRight.x);
			dbH = Math.ceil(dbW / this.cropAR);
			dbY = position.y + position.height - dbH;
			break;
		case Cropper.RESIZE_LOWER_LEFT:
			this.display.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
			dbX = position.x + (pt.x - lowerLeft.x);
			dbY = position.y;
			dbW = position.width - (pt.x - lowerLeft.x);
			dbH = Math.ceil(dbW / this.cropAR);



			break;
		case Cropper.RESIZE_LOWER_RIGHT:
			this.display.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
			dbX = position.x;
			dbY = position.y;
			// Example: a crop at 100,100 sized 300 by 200 with cropAR 1.5, dragged 30 pixels right
			// at this corner, becomes 330 by 220.
			dbW = position.width + (pt.x - lowerRight.x);
			dbH = Math.ceil(dbW / this.cropAR);

			break;
		}
		// Any result narrower or shorter than 5 pixels, including the -1 left when no case
		// matched, is discarded and the current position kept.
		if(dbW < 5 || dbH < 5){
			dbX = (double)position.x;
			dbY = (double)position.y;
			dbW = (double)position.width;
			dbH = (double)position.height;
		}
		Rectangle2D nRect = new Rectangle2D.Double(dbX,dbY,dbW,dbH);

		// May shift or shrink nRect so the rotated crop fits on the image before it is stored as
		// fractions.
		constrainCrop(nRect, dim);

		this.startingPoint = pt;
		setLayerLocation(nRect);
		this.display.repaint();
	}

	// Adjusts rect in place so the bounding box of the crop, rotated by the crop set's rotation,
	// fits inside dim. It first shifts the crop in from the left and top, limits the size, then
	// shifts it in from the right and bottom; when the box is still too big, width and height are
	// rescaled together to keep rect's own width-to-height ratio. Every test uses the bounding box
	// computed at the start, not one of the adjusted rectangle.
	private void constrainCrop(Rectangle2D rect, Dimension dim){
		double dbX, dbY, dbW, dbH, dbAR, dbPaneAR;
		dbX = rect.getX();
		dbY = rect.getY();
		dbW = rect.getWidth();
		dbH = rect.getHeight();
		dbAR = rect.getWidth() / rect.getHeight();
		dbPaneAR = dim.getWidth() / dim.getHeight();
		Shape rotRect;
		rotRect = CropSet.getRotatedCropSetPolygon(rect, cSet.getCropSetRotation());
		Rectangle bb = rotRect.getBounds();

		//get the buffer between the top left of the bounding box and the
		//top left of our rectangle
		double xBuf = dbX - bb.getX();
		double yBuf = dbY - bb.getY();

		dbX = bb.x < 0 ? xBuf: dbX;
		dbY = bb.y < 0 ? yBuf: dbY;
		dbW = bb.width > dim.width ? dim.width - xBuf: dbW;
		dbH = bb.height > dim.height ? dim.height - yBuf: dbH;

		dbX = bb.width + bb.x > dim.width ? 1 + dim.width - dbW - xBuf : dbX;
		dbY = bb.height + bb.y > dim.height ? 1 + dim.height - dbH - yBuf : dbY;

		//fix the width and height if the bounding box is too big for the image
		if(bb.width > dim.width){
			dbW = dim.getWidth() - xBuf;
			dbH = dbW / dbAR;
		}else if(bb.height > dim.height){
			dbH = dim.getHeight() - yBuf;
			dbW = dbH * dbAR;
		}

		//we need to do one more check with the bounding box
		if(dbAR > dbPaneAR){
			//fix the x-point
			if(bb.x + bb.width > dim.getWidth()){
				dbW = dim.getWidth() - dbX - xBuf;
				dbH = dbW / dbAR;
			}

			//and the y-point
			if(bb.y + bb.height > dim.getHeight()){
				dbH = dim.getHeight() - dbY - yBuf;
				dbW = dbH * dbAR;
			}
		}else{
			//fix the y-point
			if(bb.y + bb.height > dim.getHeight()){
				dbH = dim.getHeight() - dbY - yBuf;
				dbW = dbH * dbAR;
			}

			//and the x-point
			if(bb.x + bb.width > dim.getWidth()){
				dbW = dim.getWidth() - dbX - xBuf;
				dbH = dbW / dbAR;
			}
		}
		rect.setFrame(dbX, dbY, dbW, dbH);
	}

	public void mousePressed(MouseEvent me) {
		Point pt = me.getPoint();
		setStartingPoint(pt);
	}

	public void mouseReleased(MouseEvent me) {
		endAction();
	}

	public void mouseClicked(MouseEvent me) {
		return;
	}

	public void mouseExited(MouseEvent me) {
		return;
	}

	public void mouseEntered(MouseEvent me) {
		return;
	}

	public void mouseMoved(MouseEvent me) {
		return;
	}

	// Converts to image coordinates as setStartingPoint does, then moves or resizes depending on
	// the action chosen at the press; with -1 the drag does nothing.
	public void mouseDragged(MouseEvent me) {
		Point pt = me.getPoint();
		pt.translate( - this.display.getTranslateX(),
				- this.display.getTranslateY());

		if (this.moveAction == Cropper.MOVE ) {
			moveLocation(pt);
		} else if (this.moveAction> 0) {
			resizeLayer(this.moveAction, pt);
		}
	}

	// Stores a pixel rectangle as fractions of the displayed image size, the reverse of
	// getLayerPosition.
	private void setLayerLocation(Rectangle2D r) {
		Dimension d = this.display.getImageDimension();
		this.location.setFrame(r.getX() / d.getWidth(),
				r.getY() / d.getHeight(), r.getWidth() / d.getWidth(), r
						.getHeight()
						/ d.getHeight());
	}

	// Works on a copy of the point. Corners of the rotated crop are tested in the order
	// upper-left, upper-right, lower-left, lower-right, each with 10 pixels either side, and the
	// first hit wins, which matters when a small crop puts corners within reach of each other.
	// Otherwise a point inside the rotated shape means MOVE, and anything else -1.
	private int getDragAction(Point pt) {
		pt = new Point(pt);
		int area = Cropper.GRAB_CORNER;
		Rectangle r = getLayerPosition();

		Shape sp = CropSet.getRotatedCropSetPolygon(r, this.cSet.getCropSetRotation());
		Point[] pts = getCorners(sp);
		Point upperLeft = pts[0];
		Point lowerLeft = pts[1];
		Point upperRight = pts[2];
		Point lowerRight = pts[3];

		// check to see if we're grabbing a corner
		if (pt.x > upperLeft.x - area && pt.x < upperLeft.x + area
				&& pt.y > upperLeft.y - area && pt.y < upperLeft.y + area) {
			return Cropper.RESIZE_UPPER_LEFT;
		}

		if (pt.x > upperRight.x - area && pt.x < upperRight.x + area
				&& pt.y > upperRight.y - area && pt.y < upperRight.y + area) {
			return Cropper.RESIZE_UPPER_RIGHT;
		}

		if (pt.x > lowerLeft.x - area && pt.x < lowerLeft.x + area
				&& pt.y > lowerLeft.y - area && pt.y < lowerLeft.y + area) {
			return Cropper.RESIZE_LOWER_LEFT;
		}

		if (pt.x > lowerRight.x - area && pt.x < lowerRight.x + area
				&& pt.y > lowerRight.y - area && pt.y < lowerRight.y + area) {
			return Cropper.RESIZE_LOWER_RIGHT;
		}

		if(sp.contains(pt)) return Cropper.MOVE;

		return -1;
	}

	// The shape is cast to Polygon, so any other shape fails here, and the grouping is built for
	// four vertices. Vertex indices are split by y into the two lowest on screen (largest y) and
	// the rest, and by x into the two rightmost and the rest; each corner is the vertex found in
	// both matching groups. The array order is upper-left, lower-left, upper-right, lower-right,
	// which getDragAction and resizeLayer depend on. A corner with no matching vertex stays at
	// 0,0.
	public Point[] getCorners(Shape sp){
		Point[] points = new Point[4];

		int[] xp = ((Polygon) sp).xpoints;
		int[] yp = ((Polygon) sp).ypoints;
		ArrayList upper = new ArrayList();
		ArrayList lower = new ArrayList();
		ArrayList left = new ArrayList();
		ArrayList right = new ArrayList();
		for (int x = 0; x < xp.length; x++) {
			// The first two vertices seed the lower group; a later vertex lower on screen than one
			// of them replaces the higher of the two, which moves to upper, and otherwise goes to
			// upper itself, including on equal y.
			if (lower.size() < 2) {
				lower.add(new Integer(x));
			} else if (yp[((Integer) lower.get(0)).intValue()] < yp[x]) {
				if (yp[((Integer) lower.get(0)).intValue()] < yp[((Integer) lower
						.get(1)).intValue()]) {
					upper.add(lower.remove(0));
					lower.add(0, new Integer(x));
				} else {
					upper.add(lower.remove(1));
					lower.add(1, new Integer(x));
				}
			} else if (yp[((Integer) lower.get(1)).intValue()] < yp[x]) {
				upper.add(lower.remove(1));
				lower.add(1, new Integer(x));
			} else {
				upper.add(new Integer(x));
			}

			// Same selection on x: the two largest x stay in right and the rest go to left.
			if (right.size() < 2) {
				right.add(new Integer(x));
			} else if (xp[((Integer) right.get(0)).intValue()] < xp[x]) {
				if (xp[((Integer) right.get(0)).intValue()] < xp[((Integer) right
						.get(1)).intValue()]) {
					left.add(right.remove(0));
					right.add(0, new Integer(x));
				} else {
					left.add(right.remove(1));
					right.add(1, new Integer(x));
				}
			} else if (xp[((Integer) right.get(1)).intValue()] < xp[x]) {
				left.add(right.remove(1));
				right.add(1, new Integer(x));
			} else {
				left.add(new Integer(x));
			}
		}

		Point upperLeft = new Point();
		Point upperRight = new Point();
		Point lowerLeft = new Point();
		Point lowerRight = new Point();

		if (left.contains(upper.get(0))) {
			upperLeft.setLocation(
					xp[((Integer) upper.get(0)).intValue()],
					yp[((Integer) upper.get(0)).intValue()]);
		} else if (left.contains(upper.get(1))) {
			upperLeft.setLocation(
					xp[((Integer) upper.get(1)).intValue()],
					yp[((Integer) upper.get(1)).intValue()]);
		}

		if (left.contains(lower.get(0))) {
			lowerLeft.setLocation(
					xp[((Integer) lower.get(0)).intValue()],
					yp[((Integer) lower.get(0)).intValue()]);
		} else if (left.contains(lower.get(1))) {
			lowerLeft.setLocation(
					xp[((Integer) lower.get(1)).intValue()],
					yp[((Integer) lower.get(1)).intValue()]);
		}

		if (right.contains(upper.get(0))) {
			upperRight.setLocation(
					xp[((Integer) upper.get(0)).intValue()],
					yp[((Integer) upper.get(0)).intValue()]);
		} else if (right.contains(upper.get(1))) {
			upperRight.setLocation(
					xp[((Integer) upper.get(1)).intValue()],
					yp[((Integer) upper.get(1)).intValue()]);
		}

		if (right.contains(lower.get(0))) {
			lowerRight.setLocation(
					xp[((Integer) lower.get(0)).intValue()],
					yp[((Integer) lower.get(0)).intValue()]);
		} else if (right.contains(lower.get(1))) {
			lowerRight.setLocation(
					xp[((Integer) lower.get(1)).intValue()],
					yp[((Integer) lower.get(1)).intValue()]);
		}
		points[0] = upperLeft;
		points[1] = lowerLeft;
		points[2] = upperRight;
		points[3] = lowerRight;

		return points;
	}
}
