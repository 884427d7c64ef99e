/*
 * Models one crop: a rectangle stored as fractions (0.0 to 1.0) of whatever image or pane it is
 * drawn on, plus a type, a parent, a rotation and some output flags. Callers pass a pixel
 * Dimension or a two-element width/height array, and each method scales the fractions to pixels,
 * works there, and divides back. Most resizing flows through resetCropSet or setCropSetMinSize
 * into getWidthRect/getHeightRect, which fit an aspect ratio and clamp into the unit square.
 * Rotated crops also go through bounding-box helpers that keep the turned rectangle inside the
 * image. The crop is saved as a space-separated token or as XML elements, and read back by
 * matching parsers.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;

import java.awt.Dimension;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a crop set.  Keeps track of obtaining the size of a crop on several images.
 *
 */
public class CropSet {
	/**
	 * Crop type codes. Only HORIZONTAL picks the width-fit helpers in getDP2Crop and
	 * getCropSetARImage; every other value, SQUARE and FREE_FORM included, takes the height-fit
	 * path there.
	 */
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 2;
	public static final int SQUARE = 3;
	public static final int FREE_FORM = 4;

	/**
	 * Parent codes, used for the labels in toString; PARENT_CUSTOMER has no label of its own and
	 * falls to the default "Crop Mask".
	 */
	public static final int PARENT_EDIT_ORDER = 1;
    public static final int PARENT_ALBUM = 2;
    public static final int PARENT_PROOF = 3;
    public static final int PARENT_WEB = 4;
    public static final int PARENT_COMPOSITE = 5;
    public static final int PARENT_CUSTOMER = 6;
	
	/**
	 * When customer tells us not to crop at all.
	 */
	public static final int CUSTOMER_DID_NOT_CROP = 0;
	
	/**
	 * Customer has looked at crop but did not adjust it.
	 */
	public static final int CUSTOMER_LOOKED_AT_CROP = 1;
	
	/**
	 * Customer adjusted crop.
	 */
	public static final int CUSTOMER_ADJUSTED_CROP = 2;
	
	/**
	 * Used when a saved token or XML node has no customer-status value.
	 */
	private static final int DEFAULT_CUSTOMER_CROP_STATUS = CUSTOMER_DID_NOT_CROP;

	public static final double DEFAULT_CROP_SET_SIZE = 1.0;
	
	public static final double DEFAULT_CROP_AR = 1.25;
	
	public static final int DEFAULT_CROP_PARENT = PARENT_EDIT_ORDER;
	
	public static final int DEFAULT_ORDER_NUMBER = -1;

	
	public static final double DEFAULT_CROP_ROTATION = 0.00;

	/**
	 * XML element names. createCropSetNode writes them and createCropSetFromNode/openCropSetNode
	 * look them up, so renaming one stops files already written from loading that field.
	 */
	public static final String TAG_CROP_SET_TYPE = "crop-set-type";
	public static final String TAG_CROP_SET_ID = "crop-set-id";
	public static final String TAG_IMAGE_SIZE_ID = "crop-set-image-size-id";
	public static final String TAG_CROP_SET_ROTATION = "crop-set-rotation";
	public static final String TAG_CROP_SET = "crop-set";
	
	public static final String TAG_X0 = "crop-set-x0";
	public static final String TAG_Y0 = "crop-set-y0";
	public static final String TAG_WIDTH = "crop-set-width";
	public static final String TAG_HEIGHT = "crop-set-height";
	public static final String TAG_CROP_SET_PARENT = "crop-set-parent";
	public static final String TAG_CROP_SET_ORDER_NUMBER = "order-number";
	public static final String TAG_CROP_SET_RESOLUTION_CHECKED = "resolution-checked";
	
	public static final String TAG_CUSTOMER_CROP_STATUS = "customer-crop-status";
	
	/**
	 * Rotation is stored as degrees divided by 100, so these limits are -35 and +35 degrees;
	 * canRotateLeft and canRotateRight test against them.
	 */
	private static final double MAX_ROTATION_LEFT = (-7.0/20.0);
	private static final double MAX_ROTATION_RIGHT = (7.0/20.0);


	/**
	 * A negative id means none has been assigned yet, and getId fills it in lazily.
	 */
	private long id = -1;
	private int intParent = -1;
	private int intOrderFile = -1;

	/**
	 * Fractional rectangle, kept by reference. setCropSetLocation stores the caller's object, and
	 * rotateCropSet later changes it in place with setFrame, so any holder of the same object sees
	 * those changes.
	 */
	private Rectangle2D rect = null;
	/**
	 * Degrees divided by 100: 0.05 is 5 degrees.
	 */
	private double dbCropsetRotation = 0;

	private int intCropType = HORIZONTAL;
	
	private boolean isBW = false;
	private boolean isSepia = false;
	
	private String imageSizeID = null;
	private int customerCropStatus = DEFAULT_CUSTOMER_CROP_STATUS;

	/**
	 * 
	 * @param rect The position of the crop set relative to a normalized image. (ie. between 0.0 - 1.0).
	 * @param type Horizontal, Vertical, SQUARE, or FREE_FORM.
	 * @param parent
	 */
	public CropSet(Rectangle2D rect, int type, int parent) {
		// Order number -1 (DEFAULT_ORDER_NUMBER) marks a crop not tied to an order file.
		this(rect, type, parent, DEFAULT_ORDER_NUMBER);
	}

	public CropSet(Rectangle2D rect, int type, int parent, int intCurrentOrder) {
		// Gets a fresh id from the shared counter and starts with no rotation.
		this(getNewId(), rect, type, parent, DEFAULT_CROP_ROTATION, intCurrentOrder);
	}

	/**
	 * Every other constructor ends here; the rectangle is stored as given, with no copy and no
	 * null check.
	 */
	public CropSet(long id, Rectangle2D rect, int type, int parent,
			double dbRotation, int intCurrentOrder) {
		this.intParent = parent;
		this.dbCropsetRotation = dbRotation;
		this.intOrderFile = intCurrentOrder;
		setId(id);
		setCropSetLocation(rect);
		setCropType(type);
	}
	
	/**
	 * Although declared after the constructors, this initializer runs before any constructor body,
	 * so the list exists before addListener can be called.
	 */
	private List listListeners = new ArrayList();
	public void addListener(CropSetSavedNotify cSetSaved) {
		listListeners.add(cSetSaved);
	}

	public void removeListener(CropSetSavedNotify cSetSaved) {
		listListeners.remove(cSetSaved);
	}

	/**
	 * Calls each listener in the order it was added, passing the name and this crop. The list's
	 * iterator fails fast, so a listener that adds or removes listeners during the callback would
	 * end the loop with ConcurrentModificationException.
	 */
	public void cropSetSaved(String strName) {
		Iterator itr = listListeners.iterator();
		while (itr.hasNext()) {
			((CropSetSavedNotify)itr.next()).cropSetSavedNotify(strName, this);
		}
	}
	
	public void setId(long id) {
		this.id = id;
	}

	private static long idCounter = 0;
	/**
	 * Builds the id by writing the incremented counter's digits in front of the current
	 * millisecond digits and parsing the result. For example, counter 12 gives "12" followed by
	 * the clock digits. With a 13-digit clock reading this fits in a long only while the counter
	 * has at most six digits; beyond that Long.parseLong throws.
	 */
	public static long getNewId() {
		return Long.parseLong(new StringBuffer(
			String.valueOf( (++idCounter)) ).append(String.valueOf(System.currentTimeMillis()))
			.toString());
	}
	
	public long getId() {
		// Only a negative id is replaced. Ids of 0 read from XML stay 0.
		if (id < 0) {
			id = getNewId();
		}
		return id;
	}
	
	public String getImageSizeID() {
		// Returns the text "null" rather than a null reference, which is the value
		// createCropSetNode writes for a missing id.
		return ((imageSizeID == null) ? "null" : imageSizeID);
	}
	
	public void resetId() {
		// Lowers the id by a random amount from 0 up to 999998.
		this.id -= (int)(Math.random() * 999999);
	}
	public void resetIdKeepTime() {
		// Drops the counter prefix, so two calls in the same millisecond give equal ids.
		this.id = System.currentTimeMillis();
	}

	public void setCropType(int type) {
		this.intCropType = type;
	}

	public int getCropType() {
		return this.intCropType;
	}

	public int getOrderFileNumber() {
		return this.intOrderFile;
	}

	public void setOrderFileNumber(int OrderID) {
		this.intOrderFile = OrderID;
	}
	
	/**
	 * Gets the status of the customer crop for the crop set.<br><br>
	 * Expected values are: <br>
	 * CUSTOMER_DID_NOT_CROP, <br>
	 * CUSTOMER_LOOKED_AT_CROP, <br>
	 * CUSTOMER_ADJUSTED_CROP <br>
	 * 
	 * @return customer crop status, defaults to CUSTOMER_DID_NOT_CROP
	 */
	public int getCustomerCropStatus()
	{
		return customerCropStatus;
	}
	
	/**
	 * Sets the status of the customer crop for the crop set.<br>
	 * Expected values are: <br>
	 * CUSTOMER_DID_NOT_CROP, <br>
	 * CUSTOMER_LOOKED_AT_CROP, <br>
	 * CUSTOMER_ADJUSTED_CROP <br>
	 * @param newStatus
	 */
	public void setCustomerCropStatus(int newStatus)
	{
		customerCropStatus = newStatus;
	}

	/**
	 * Aspect ratio of the crop set in pixels of the given dimension.
	 */
	public double getCropSetAspectRatio(Dimension dim) {
		// Scales the fractions to pixels before dividing. A 0.5 by 0.5 crop on 3000x2000 gives
		// 1500/1000 = 1.5. A zero-height crop gives infinity or NaN rather than an exception.
		double dbW = dim.getWidth() * rect.getWidth();
		double dbH = dim.getHeight() * rect.getHeight();
		return (dbW / dbH);
	}
	
	/**
	 * Rotation in degrees divided by 100.
	 */
	public double getCropSetRotation() {
		return this.dbCropsetRotation;
	}
	
	public String getCropSetRotationText() {
		DecimalFormat dFormat = new DecimalFormat("0");
		// Converts the stored value to whole degrees for display. The default DecimalFormat
		// rounding is half-even.
		double deg = dbCropsetRotation * 100;
		// A small negative angle such as -0.003 (-0.3 degrees) would print as "-0", so it is
		// forced to 0 first.
		if ((deg < 0) && (deg > -0.5)) {
			deg = 0;
		}
		return (new StringBuffer(String.valueOf(dFormat.format(deg))).append("°").toString());
	}

	/**
	 * Rotation in degrees divided by 100.
	 */
	public void rotateCropSet(double dbRotate, Dimension dim) {		
		// The whole step is ignored if the new total would exceed 0.36 (36 degrees) either way.
		// That bound is one degree wider than the canRotate limits.
		if (Math.abs(dbRotate + dbCropsetRotation) > (0.18 * 2)) {
			return;
		}
		this.dbCropsetRotation += (dbRotate);
		// Works in pixels because the bounding box of a rotated rectangle depends on the real
		// width-to-height ratio, not on the fractions.
		Rectangle2D rectCurr = new Rectangle2D.Double(rect.getX() * dim.getWidth(), rect.getY() * dim.getHeight(),
				rect.getWidth() * dim.getWidth(), rect.getHeight() * dim.getHeight());
		// That method may move the rotation one degree back toward zero and return the rectangle
		// unchanged when the turned box no longer fits.
		rectCurr = getRotatingCropSetPolygonPosition(rectCurr, dbCropsetRotation, dim);
		// Writes the result back into the existing rectangle object instead of replacing it.
		rect.setFrame(rectCurr.getX() / dim.getWidth(), rectCurr.getY() / dim.getHeight(),
				rectCurr.getWidth() / dim.getWidth(), rectCurr.getHeight() / dim.getHeight());
	}

	public void setCropSetRotation(double rotation) {
		this.dbCropsetRotation = rotation;
	}

	/**
	 * If crop set has a rotation then returns true else false (ie zero rotation). 
	 */
	public boolean isRotated() {
		// Values within 0.0005 of zero (0.05 degrees) count as unrotated, so tiny leftovers from
		// repeated steps do not trigger the rotated code paths.
		if (Math.abs(this.dbCropsetRotation) < 0.0005) {
			return false;
		}
		return true;
	}

	public boolean canRotateRight() {
		return (this.dbCropsetRotation < (MAX_ROTATION_RIGHT));
	}

	public boolean canRotateLeft() {
		return (this.dbCropsetRotation > (MAX_ROTATION_LEFT));
	}
	
	public void setCropSetLocation(Rectangle2D rect) {
		this.rect = rect;
	}

	public int getParent() {
		return intParent;
	}

	public boolean isBlackAndWhite() {
		return isBW;
	}

	public boolean isPackageCropSet() {
		boolean isPackageCS = false;
		// False when there is no id or no open project; otherwise true only if the project has a
		// package under this image-size id.
		if(imageSizeID != null && ImageMain.mainImageMain.getProject() != null) {
			isPackageCS = (ImageMain.mainImageMain.getProject().getPackage(imageSizeID) != null);
		}
		return isPackageCS;
	}
	
	public com.torberel.client.Package getPackage() {
		com.torberel.client.Package p = null;
		if(imageSizeID != null) {
			p = ImageMain.mainImageMain.getProject().getPackage(imageSizeID);
		}
		return p;
	}

	public void setIsBlackAndWhite(boolean bw) {
		isBW = bw;
	}

	public boolean isSepia() {
		return isSepia;
	}

	public void setIsSepia(boolean sepia) {
		isSepia = sepia;
	}

	public void setImageSizeID(String id) {
		this.imageSizeID = id;
	}

	public void setParent(int parent) {
		this.intParent = parent;
	}
	
	public String toString() {
			// Display label chosen from the parent code; unknown parents get the edit-order label.
			switch(intParent) {
				case PARENT_EDIT_ORDER:
					return "Crop Mask";
				case PARENT_ALBUM:
					return "Album Mask";
				case PARENT_PROOF:
					return "Batch Mask";
				case PARENT_WEB:
					return "Web Mask";
				case PARENT_COMPOSITE:
					return "Comp Mask";
				default:
					return "Crop Mask";
			}
	}

	/**
	 * returns a Rectangle2D of the current cropset position scaled to the given dimension
	 */
	public Rectangle2D getCropSetRectangle(Dimension dim) {
		// Fractions to pixels: (0.1, 0.2, 0.5, 0.5) on 1000x800 gives (100, 160, 500, 400).
		return (new Rectangle2D.Double(rect.getX() * dim.getWidth(),
				rect.getY() * dim.getHeight(),
				rect.getWidth() * dim.getWidth(),
				rect.getHeight() * dim.getHeight()));
	}

	/**
	 * returns a Rectangle2D of the given rectangle relative to the given dimension (0.0 - 1.0)
	 */
	public static Rectangle2D getCropSetPercentageRectangle(Rectangle2D rectBig, Dimension dim) {
		// The inverse of getCropSetRectangle: pixel values divided by the given size.
		return (new Rectangle2D.Double(rectBig.getX() / dim.getWidth(),
				rectBig.getY() / dim.getHeight(),
				rectBig.getWidth() / dim.getWidth(),
				rectBig.getHeight() / dim.getHeight()));
	}

	/**
	 * returns dimension of current rectangle in pixels relative to param dim.
	 */
	public Dimension getCropSetDimension(Dimension dim) {
		// Casting to int truncates, so 0.333 of 1000 gives 333.
		return (new Dimension((int)(rect.getWidth() * dim.getWidth()), (int)(rect.getHeight() * dim.getHeight())));
	}
	
	public Rectangle2D getCropSetLocation() {
		return this.rect;
	}

	/**
	 * height of Rectangle relative to the Image Dimension.
	 */
	public double getHeight() {
		return (rect.getHeight());
	}	
	/**
	 * width of Rectangle relative to the Image Dimension.
	 */
	public double getWidth() {
		return (rect.getWidth());
	}	
	/**
	 * x coordinate of Rectangle relative to the Image Dimension.
	 */
	public double getX() {
		return (rect.getX());
	}
	/**
	 * y coordinate of Rectangle relative to the Image Dimension.
	 */
	public double getY() {
		return (rect.getY());
	}

	
	public double[] getDP2Crop(Dimension imageDim, double dbAR) {
		Rectangle2D rectAR;
		// Fits the stored crop to the requested aspect ratio before measuring it; non-horizontal
		// crops are fitted on height.
		if (intCropType == HORIZONTAL) {
			rectAR = getWidthRect(rect, dbAR, imageDim);
		} 
		else {
			rectAR = getHeightRect(rect, dbAR, imageDim);
		}
		// need to check if original crop is rotated 
		// and if so change image dimensions accordingly, and rotate crop...
		if (isRotated()) {
			// The crop is mapped into the larger canvas that holds the turned image, and the
			// dimension is swapped for that canvas. Both must change together, because the
			// fractions are scaled by imageDim next.
			rectAR = CropSet.getRotatedCrop(imageDim, rectAR, getCropSetRotation());
			imageDim = CropSet.getRotatedDimensionMaxSize(imageDim, getCropSetRotation());
		}
		Rectangle2D crop = new Rectangle2D.Double(rectAR.getX() * imageDim.getWidth(), rectAR.getY() * imageDim.getHeight(),
				rectAR.getWidth() * imageDim.getWidth(), rectAR.getHeight() * imageDim.getHeight());
		double dbCropCenterX = crop.getX() + (crop.getWidth() / 2);
		double dbCropCenterY = crop.getY() + (crop.getHeight() / 2);
		
		double[] dp2 = new double[6];
		// Result layout: [0],[1] crop center as a percent of the image; [2],[3] a fixed 50/50
		// offset; [4],[5] crop width and height as a percent. A fitted crop (0.1, 0.2, 0.5, 0.6)
		// on an unrotated image gives 35, 50, 50, 50, 50, 60.
		dp2[0] = ((dbCropCenterX / imageDim.getWidth()) * 100);
		dp2[1] = ((dbCropCenterY / imageDim.getHeight()) * 100);
		// offset is always centered
		dp2[2] = 50;
		dp2[3] = 50;
		// crop size:
		dp2[4] = (rectAR.getWidth() * 100);
		dp2[5] = (rectAR.getHeight() * 100);
		
		return (dp2);
	}

	/**
	 * Returns the CropSet Percentage Size from a given image pane dimension.
	 * Mostly used to get crop set percentage dimensions relative to current fit size.
	 * 
	 * @param dim
	 */
	public double getCropSetPercentageSize(Dimension dim) {
		double dbR = -1;
		double dbPaneAR = dim.getWidth() / dim.getHeight();
		double dbAR = getCropSetAspectRatio(dim);
		// Returns the fraction along the side that limits the fit. A crop wider than the pane
		// reports its width fraction; otherwise it reports its height fraction. The value is
		// passed on as dbSize to resetCropSet.
		if (dbPaneAR < dbAR) {
			// Then this is a width fit
			dbR = getCropSetLocation().getWidth();
		}
		else {
			// Then this is a height fit...
			dbR = getCropSetLocation().getHeight();
		}
		return dbR;}
	
	
	/**
	 * method to establish the Minimum Size of the image.
	 * @param dimHighRes The high resolution dimensions for the currently selected dpCrop.
	 * @param dimMinReqSize The required Minimum Pixel Size of the crop.  This is based on selected print size, dp2 crop, ar fit, dpWeb crop etc.
	 */
	public void setCropSetMinSize(Dimension dimHighRes, Dimension dimMinReqSize) {
		double[] dbSize = new double[] {dimHighRes.getWidth(), dimHighRes.getHeight()};
		double dbCropSetAR = getCropSetAspectRatio(dimHighRes);
		// Orients the required size to the crop type: a horizontal crop puts the long side on
		// width, so 1000x1500 becomes 1500x1000; any other type puts the long side on height.
		if (getCropType() == HORIZONTAL) {
			dimMinReqSize = new Dimension(Math.max(dimMinReqSize.width, dimMinReqSize.height),
					Math.min(dimMinReqSize.height, dimMinReqSize.width));
		}
		else {
			dimMinReqSize = new Dimension(Math.min(dimMinReqSize.width,	dimMinReqSize.height),
					Math.max(dimMinReqSize.height, dimMinReqSize.width));
		}
		double dbW = -1, dbH = -1;
		// Keeps the crop's current pixel aspect ratio while meeting the minimum on the limiting
		// side. For example, 3000x2000 high-res with crop ratio 1.5 and minimum 1500x1000 has a
		// minimum ratio of 1.5, which is not greater, so it is a height fit: h = 1000/2000 = 0.5
		// and w = 1000*1.5/3000 = 0.5.
		double dbMinResAR = (dimMinReqSize.getWidth() / dimMinReqSize.getHeight());
		if (getCropType() == HORIZONTAL) {
			if (dbMinResAR > dbCropSetAR) {
				// horizontal rect
				dbW = dimMinReqSize.getWidth() / dimHighRes.getWidth();
				dbH = (dimMinReqSize.getWidth() / dbCropSetAR) / dimHighRes.getHeight();
			}
			else { // isHeightFit 
				dbH = dimMinReqSize.getHeight() / dimHighRes.getHeight();
				dbW = (dimMinReqSize.getHeight() * dbCropSetAR) / dimHighRes.getWidth();
			}							
		}
		else {
			if (dbMinResAR < dbCropSetAR) {
				dbH = dimMinReqSize.getHeight() / dimHighRes.getHeight();
				dbW = (dimMinReqSize.getHeight() * dbCropSetAR) / dimHighRes.getWidth();
			}
			else {
				dbW = dimMinReqSize.getWidth() / dimHighRes.getWidth();
				dbH = (dimMinReqSize.getWidth() / dbCropSetAR) / dimHighRes.getHeight();
			}
		}			
		Rectangle2D r2 = getCropSetLocation();
		
		// Keeps the old center while the size changes. resetCropSet then reshapes the crop around
		// that center (bCenter false), with a size taken from the new rectangle, so this order
		// matters.
		double dbX = ((r2.getMinX() + (r2.getWidth() / 2))	- (dbW / 2));
		double dbY = ((r2.getMinY() + (r2.getHeight() / 2)) - (dbH / 2));
		setCropSetLocation(new Rectangle2D.Double(dbX, dbY, dbW, dbH));
		// Once the rectangle pixel sizes have been established, the min Percentage size for the crop set can be set.
		resetCropSet(dbCropSetAR, getCropSetPercentageSize(dimHighRes), dbSize, this, false);
	}
	
	// Swaps the CropSet Aspect Ratio, keeping it centered on its current position
	public void swapCropSetAR(double dbAR, double[] dbDimension, Dimension imageDim) {
		double dbSize = -1;
		// Gives the crop the new ratio dbAR while keeping its center. dbDimension is the pane size
		// in pixels, and imageDim only supplies the old ratio.
		double dbOldAR = getCropSetAspectRatio(imageDim);
		double width = -1, height = -1;
		// For a wide target the size is taken from the width fraction divided by the old ratio,
		// and for a tall target from the height fraction times the old ratio.
		if (dbAR > 1.0) {
			dbSize = (dbDimension[0] * rect.getWidth()) / dbOldAR / dbDimension[0];
		}
		else {
			dbSize = (dbDimension[1] * rect.getHeight() * dbOldAR) / dbDimension[1];
		}

		if (dbAR > 1.0) {
			width = dbDimension[0] * dbSize * dbAR / dbDimension[0];
			height = (dbDimension[0] * dbSize) / dbDimension[1];
		}
		else {
			width = (dbDimension[1] * dbSize) / dbDimension[0];
			height = dbDimension[1] * dbSize / dbAR / dbDimension[1];
		}

		Rectangle2D r2 = getCropSetLocation();

		// Centers the new width and height on the old rectangle's center; both type branches set
		// the same rectangle.
		double dbX = ((r2.getMinX() + (r2.getWidth() / 2))
				- (width / 2));
		double dbY = ((r2.getMinY() + (r2.getHeight() / 2)) - (height / 2));

		if (getCropType() == VERTICAL) {
			setCropSetLocation(new Rectangle2D.Double(dbX, dbY, width, height));
		}
		else {
			setCropSetLocation(new Rectangle2D.Double(dbX, dbY, width, height));
		}
	}

	public static void resetCropSet(double dbAR, double dbSize, double[] dbImagePane, CropSet cSet, boolean bCenter) {
		double width = 1.0, height = 1.0;
		// dbImagePane is the pane size in pixels as {width, height}, and dbSize is the fraction
		// for the limiting side. The fit direction is chosen from the ratio as passed (dbAR2),
		// while sizing uses the orientation-corrected dbAR.
		double dbPaneAR = (dbImagePane[0] / dbImagePane[1]);
		double dbAR2 = dbAR;
		switch (cSet.getCropType()) {
		case CropSet.HORIZONTAL:
			// Forces the ratio to match the crop type: horizontal at least 1 (0.8 becomes 1.25),
			// vertical at most 1, square exactly 1, and free form unchanged.
			dbAR = (dbAR < 1.0) ? (1 / dbAR) : dbAR;
			break;
		case CropSet.VERTICAL:
			dbAR = (dbAR > 1.0) ? (1 / dbAR) : dbAR; 
			break;
		case CropSet.SQUARE:
			dbAR = 1.0;
			break;
		default:
			break;
		}			
		// Example: pane 800x600 (ratio 1.333), dbAR 1.5, size 0.9. Since 1.333 < 1.5 it is a width
		// fit: width = 0.9, height = 800/1.5*0.9/600 = 0.8.
		if (dbPaneAR < dbAR2) {
			// Then this is a width fit
			width = ((dbImagePane[0]) * dbSize / dbImagePane[0]);
			height = (((dbImagePane[0]) / dbAR) * dbSize / dbImagePane[1]);
		}
		else {
			// Then this is a height fit...
			height = ((dbImagePane[1]) * dbSize / dbImagePane[1]);
			width = ((dbImagePane[1] * dbAR) * dbSize / dbImagePane[0]);
		}
		double dbX = -1, dbY = -1;
		// When centering, the crop goes in the middle of the pane: with the sizes above, x = 0.05
		// and y = 0.1. Otherwise it is centered on the crop's current position.
		if (bCenter) {
			dbX = 0.5 - (width / 2);
			dbY = 0.5 - (height / 2);
		}
		else {
			Rectangle2D r2 = cSet.getCropSetLocation();
			dbX = ((r2.getMinX() + (r2.getWidth() / 2)) - (width / 2));
			dbY = ((r2.getMinY() + (r2.getHeight() / 2)) - (height / 2));
		}

		/*
		 * Rotation Calc
		 */
		if (cSet.isRotated()) {
			// Measures the turned crop in pixels. If its bounding box is larger than the pane,
			// both sides are scaled by the same factor so the box just fits, which keeps the
			// ratio.
			Rectangle2D rotatedRect = new Rectangle2D.Double(0, 0, width * dbImagePane[0], height * dbImagePane[1]);
			double[] dbDims = getRotatedCropSetDimensions(rotatedRect, cSet.getCropSetRotation());
			// if the rotation enlarges the crop set to a size larger than the screen 
			// then size it down...
			if ((dbDims[0] > dbImagePane[0]) || (dbDims[1] > dbImagePane[1])) {
				// now we need to scale down
				double dbModAR = dbDims[0] / dbDims[1];
				// A pane that is wider than the box is limited by height, so the scale comes from
				// the heights; otherwise it comes from the widths.
				double dbModPaneAR = dbImagePane[0] / dbImagePane[1];
				double dbScale = 1;
				if (dbModPaneAR > dbModAR) {
					// height fit...
					dbScale = dbImagePane[1] / dbDims[1];					
				}
				else {
					// width fit...
					dbScale = dbImagePane[0] / dbDims[0];
				}
				width = (rotatedRect.getWidth() * dbScale) / dbImagePane[0];
				height = (rotatedRect.getHeight() * dbScale) / dbImagePane[1];
			}
			if (bCenter) {
				dbX = 0.5 - (width / 2);
				dbY = 0.5 - (height / 2);
			}
			else {
				Rectangle2D r2 = cSet.getCropSetLocation();
				dbX = ((r2.getMinX() + (r2.getWidth() / 2)) - (width / 2));
				dbY = ((r2.getMinY() + (r2.getHeight() / 2)) - (height / 2));
			}

			// Centering is redone with the scaled size, then the pixel rectangle is passed as both
			// arguments so the helper can shift it until its turned box lies inside the pane.
			rotatedRect.setFrame(dbX * dbImagePane[0], dbY * dbImagePane[1], width * dbImagePane[0], height * dbImagePane[1]);
			rotatedRect = getRotatedCropSetPolygonPosition(rotatedRect, rotatedRect, cSet.getCropSetRotation(), dbImagePane);
			// Percentage
			dbX = rotatedRect.getX() / dbImagePane[0];
			dbY = rotatedRect.getY() / dbImagePane[1];
			width = rotatedRect.getWidth() / dbImagePane[0];
			height = rotatedRect.getHeight() / dbImagePane[1];
			
			cSet.setCropSetLocation(new Rectangle2D.Double(dbX, dbY, width, height));
		}
		else {
			// Without rotation, the fit helpers make the final ratio exact and clamp the rectangle
			// into 0..1.
			if (cSet.getCropType() == CropSet.VERTICAL) {
				cSet.setCropSetLocation(getHeightRect(new Rectangle2D.Double(dbX, dbY, width, height), 
						dbAR, new Dimension((int)dbImagePane[0], (int)dbImagePane[1])));
			}
			else {
				cSet.setCropSetLocation(getWidthRect(new Rectangle2D.Double(dbX, dbY, width, height), 
						dbAR, new Dimension((int)dbImagePane[0], (int)dbImagePane[1])));						
			}
		}
		
	}

	
	// Reset crop for packages - same as resetCropSet but uses the package width / height rects
	public static void resetPackageCropSet(double dbAR, double dbSize, double[] dbImagePane, CropSet cSet, boolean bCenter) {
		// Same steps as resetCropSet, and the same {width, height} pane array, except for the
		// unrotated fit at the end.
		double width = 1.0, height = 1.0;
		double dbPaneAR = (dbImagePane[0] / dbImagePane[1]);
		double dbAR2 = dbAR;
		switch (cSet.getCropType()) {
		case CropSet.HORIZONTAL:
			dbAR = (dbAR < 1.0) ? (1 / dbAR) : dbAR;
			break;
		case CropSet.VERTICAL:
			dbAR = (dbAR > 1.0) ? (1 / dbAR) : dbAR; 
			break;
		case CropSet.SQUARE:
			dbAR = 1.0;
			break;
		default:
			break;
		}			
		if (dbPaneAR < dbAR2) {
			// Then this is a width fit
			width = ((dbImagePane[0]) * dbSize / dbImagePane[0]);
			height = (((dbImagePane[0]) / dbAR) * dbSize / dbImagePane[1]);
		}
		else {
			// Then this is a height fit...
			height = ((dbImagePane[1]) * dbSize / dbImagePane[1]);
			width = ((dbImagePane[1] * dbAR) * dbSize / dbImagePane[0]);
		}
		double dbX = -1, dbY = -1;
		if (bCenter) {
			dbX = 0.5 - (width / 2);
			dbY = 0.5 - (height / 2);
		}
		else {
			Rectangle2D r2 = cSet.getCropSetLocation();
			dbX = ((r2.getMinX() + (r2.getWidth() / 2)) - (width / 2));
			dbY = ((r2.getMinY() + (r2.getHeight() / 2)) - (height / 2));
		}

		/*
		 * Rotation Calc
		 */
		if (cSet.isRotated()) {
			Rectangle2D rotatedRect = new Rectangle2D.Double(0, 0, width * dbImagePane[0], height * dbImagePane[1]);
			double[] dbDims = getRotatedCropSetDimensions(rotatedRect, cSet.getCropSetRotation());
			// if the rotation enlarges the crop set to a size larger than the screen 
			// then size it down...
			if ((dbDims[0] > dbImagePane[0]) || (dbDims[1] > dbImagePane[1])) {
				// now we need to scale down
				double dbModAR = dbDims[0] / dbDims[1];
				double dbModPaneAR = dbImagePane[0] / dbImagePane[1];
				double dbScale = 1;
				if (dbModPaneAR > dbModAR) {
					// height fit...
					dbScale = dbImagePane[1] / dbDims[1];					
				}
				else {
					// width fit...
					dbScale = dbImagePane[0] / dbDims[0];
				}
				width = (rotatedRect.getWidth() * dbScale) / dbImagePane[0];
				height = (rotatedRect.getHeight() * dbScale) / dbImagePane[1];
			}
			if (bCenter) {
				dbX = 0.5 - (width / 2);
				dbY = 0.5 - (height / 2);
			}
			else {
				Rectangle2D r2 = cSet.getCropSetLocation();
				dbX = ((r2.getMinX() + (r2.getWidth() / 2)) - (width / 2));
				dbY = ((r2.getMinY() + (r2.getHeight() / 2)) - (height / 2));
			}

			rotatedRect.setFrame(dbX * dbImagePane[0], dbY * dbImagePane[1], width * dbImagePane[0], height * dbImagePane[1]);
			rotatedRect = getRotatedCropSetPolygonPosition(rotatedRect, rotatedRect, cSet.getCropSetRotation(), dbImagePane);
			// Percentage
			dbX = rotatedRect.getX() / dbImagePane[0];
			dbY = rotatedRect.getY() / dbImagePane[1];
			width = rotatedRect.getWidth() / dbImagePane[0];
			height = rotatedRect.getHeight() / dbImagePane[1];
			
			cSet.setCropSetLocation(new Rectangle2D.Double(dbX, dbY, width, height));
		}
		else {
			// The package helpers differ from getWidthRect/getHeightRect in when they re-check the
			// other side; see those methods.
			if (cSet.getCropType() == CropSet.VERTICAL) {
				cSet.setCropSetLocation(getPackageHeightRect(new Rectangle2D.Double(dbX, dbY, width, height), 
						dbAR, new Dimension((int)dbImagePane[0], (int)dbImagePane[1])));
			}
			else {
				cSet.setCropSetLocation(getPackageWidthRect(new Rectangle2D.Double(dbX, dbY, width, height), 
						dbAR, new Dimension((int)dbImagePane[0], (int)dbImagePane[1])));						
			}
		}
		
	}
	
	
	/**
	 * Gets the full CropSet Polygon of the current crop set
	 */
	public Polygon getRotatedCropSetPolygon(Dimension dimCurr) {
		return getRotatedCropSetPolygon(getCropSetRectangle(dimCurr), dbCropsetRotation);
	}
	
	/**
	 * Gets the CropSet Polygon of the given rectangle rotated about its center.
	 */
	public static Polygon getRotatedCropSetPolygon(Rectangle2D rect, double deg) {
		// Converts the stored degrees/100 to radians. The four corners, relative to the center,
		// are rotated by the standard cos/sin formula and shifted back, and each coordinate is
		// truncated to int.
		deg = Math.toRadians(deg * 100);
		double dbW = rect.getWidth();
		double dbH = rect.getHeight();
		//
		double dbX = rect.getX() + ((rect.getWidth()) / 2);
		double dbY = rect.getY() + ((rect.getHeight()) / 2);
		double dbCos = Math.cos(deg);
		double dbSin = Math.sin(deg);
		//
		int[] xPTS = new int[4];
		int[] yPTS = new int[4];
		//
		xPTS[0] = (int)(dbX + ((dbCos * 	-((dbW) / 2))) - (dbSin * (dbH / 2)));
		yPTS[0] = (int)(dbY + ((dbSin * 	-((dbW) / 2))) + (dbCos * (dbH / 2)));
		//
		xPTS[1] = (int)(dbX + ((dbCos * 	 ((dbW) / 2))) - (dbSin * (dbH / 2)));
		yPTS[1] = (int)(dbY + ((dbSin * 	 ((dbW) / 2))) + (dbCos * (dbH / 2)));
		//
		xPTS[2] = (int)(dbX + ((dbCos * 	 ((dbW) / 2))) - (dbSin * (-(dbH / 2))));
		yPTS[2] = (int)(dbY + ((dbSin * 	 ((dbW) / 2))) + (dbCos * (-(dbH / 2))));
		//
		xPTS[3] = (int)(dbX + ((dbCos * 	-((dbW) / 2))) - (dbSin * (-(dbH / 2))));
		yPTS[3] = (int)(dbY + ((dbSin * 	-((dbW) / 2))) + (dbCos * (-(dbH / 2))));
		//
		return (new Polygon(xPTS, yPTS, 4));
	}

	/**
	 * Returns the rotated polygon pointed at 0,0.
	 * 
	 * @param rect
	 * @param deg
	 * @return x points at [0] and y points at [1]
	 */
	public static double[][] getRotatedRectanglePoints(Rectangle2D rect, double deg) {
		// Same corners as getRotatedCropSetPolygon but about the origin and kept as doubles. The
		// set of points is symmetric about 0,0, which getRotatedCropSetDimensions relies on.
		deg = Math.toRadians(deg * 100);
		double dbW = rect.getWidth()/2;
		double dbH = rect.getHeight()/2;
		//
		double dbCos = Math.cos(deg);
		double dbSin = Math.sin(deg);
		//
		double[] xPTS = new double[4];
		double[] yPTS = new double[4];
		//
		xPTS[0] = (dbCos * 	-dbW) - (dbSin * dbH);
		yPTS[0] = (dbSin * 	-dbW) + (dbCos * dbH);
		//
		xPTS[1] = (dbCos * 	 dbW) - (dbSin * dbH);
		yPTS[1] = (dbSin * 	 dbW) + (dbCos * dbH);
		//
		xPTS[2] = (dbCos * 	 dbW) - (dbSin * -dbH);
		yPTS[2] = (dbSin * 	 dbW) + (dbCos * -dbH);
		//
		xPTS[3] = (dbCos * 	-dbW) - (dbSin * -dbH);
		yPTS[3] = (dbSin * 	-dbW) + (dbCos * -dbH);
		
		return new double[][] {xPTS, yPTS};
	}

	public static Rectangle2D getRotatedCropSetPolygonPosition(Rectangle2D rect, Rectangle2D rectCurrent,
			double deg, Dimension dim) {
		// Adapts a Dimension to the {width, height} array form.
		double[] dbSize = new double[] {dim.getWidth(), dim.getHeight()};
		return (getRotatedCropSetPolygonPosition(rect, rectCurrent, deg, dbSize));
	}
	
	
	/**
	 * Gets the full CropSet Polygon for of the current crop set area and returns
	 * the adjusted position
	 */
	public static Rectangle2D getRotatedCropSetPolygonPosition(Rectangle2D rect, Rectangle2D rectCurrent,
			double deg, double[] dim) {
		// Keeps the rectangle's size and moves it only as far as needed for its turned bounding
		// box to stay within dim. The four tests compare the box's bottom, top, right and left
		// edges against the bounds.
		double dbY = rect.getY();
		double dbX = rect.getX();

		double dbW = rect.getWidth();
		double dbH = rect.getHeight();
		
		// Rotation Position Calc
		double[] dbDims = getRotatedCropSetDimensions(rect, deg);
		// If even the box of rect does not fit, the size and position come from rectCurrent
		// instead. resetCropSet passes the same rectangle twice, so there the result keeps the
		// same size.
		if (dbDims[0] > dim[0] || dbDims[1] > dim[1]) {
			// then this is crossing the bounds of the image - fall back to the current rectangle
			dbW = rectCurrent.getWidth();
			dbH = rectCurrent.getHeight();
			dbX = rectCurrent.getX();
			dbY = rectCurrent.getY();
			dbDims = getRotatedCropSetDimensions(new Rectangle2D.Double(dbX, dbY, dbW, dbH), deg);
		}
		// Bottom-edge test: box bottom = y + boxH - (boxH - h)/2. For example, rect (10, 550, 100,
		// 50) in 800x600 with boxH 80 gives 550 + 80 - 15 = 615 > 600, so y = 520 + 15 = 535 and
		// the box spans 520..600.
		double dbHeight = (rect.getY() + dbDims[1] - ((dbDims[1] - rect.getHeight())/2));
		if (dbHeight > dim[1]) {
			dbY = (dim[1] - dbDims[1]) + ((dbDims[1] - dbH) / 2);
		}
		// Top-edge test: if the box's top (center minus half the box) is above 0, y is set so the
		// box top sits at 0.
		double height = (rect.getY() + (rect.getHeight() / 2) - (dbDims[1] / 2));
		if (height < 0) {
			// Then this is cropping off the top...
			dbY = (dbDims[1] / 2) - (dbH / 2);
		}
		// The same bottom and top logic applied to the right and left edges with the box width.
		if ((rect.getX() + dbDims[0] - ((dbDims[0] - rect.getWidth())/2)) > dim[0]) {
			dbX = dim[0] - dbDims[0] + ((dbDims[0] - dbW) / 2);
		}
		if ((rect.getX() + (rect.getWidth() / 2) - (dbDims[0] / 2)) < 0) {
			// Then this is cropping off the left...
			dbX = (dbDims[0] / 2) - (dbW / 2);
		}
		return (new Rectangle2D.Double(dbX, dbY, dbW, dbH));
	}

	/**
	 * Gets the full CropSet Polygon for of the current crop set area and returns
	 * the adjusted position
	 */
	public Rectangle2D getRotatingCropSetPolygonPosition(Rectangle2D rect, double deg, Dimension dim) {
		// Same edge shifting as the static version, but used while the user is rotating. Instead
		// of falling back to another rectangle, it changes this crop's stored rotation.
		double dbY = rect.getY();
		double dbX = rect.getX();

		double dbW = rect.getWidth();
		double dbH = rect.getHeight();
		// Rotation Position Calc
		double[] dbDims = getRotatedCropSetDimensions(rect, deg);
		// Moves the stored rotation 0.01 (one degree) back toward zero and returns the input
		// unchanged, so rotateCropSet writes back the same position.
		if (dbDims[0] > dim.getWidth() || dbDims[1] > dim.getHeight()) {
			// then this is crossing the bounds of the image - step the rotation back
			setCropSetRotation(dbCropsetRotation + ((dbCropsetRotation > 0) ? -0.01 : 0.01));
			return (rect);
		}
		double dbHeight = (rect.getY() + dbDims[1] - ((dbDims[1] - rect.getHeight())/2));
		if (dbHeight > dim.getHeight()) {
			dbY = (dim.getHeight() - dbDims[1]) + ((dbDims[1] - dbH) / 2);
		}
		double height = (rect.getY() + (rect.getHeight() / 2) - (dbDims[1] / 2));
		if (height < 0) {
			// Then this is cropping off the top...
			dbY = (dbDims[1] / 2) - (dbH / 2);
		}
		if ((rect.getX() + dbDims[0] - ((dbDims[0] - rect.getWidth())/2)) > dim.getWidth()) {
			dbX = dim.getWidth() - dbDims[0] + ((dbDims[0] - dbW) / 2);
		}
		if ((rect.getX() + (rect.getWidth() / 2) - (dbDims[0] / 2)) < 0) {
			// Then this is cropping off the left...
			dbX = (dbDims[0] / 2) - (dbW / 2);
		}
		return (new Rectangle2D.Double(dbX, dbY, dbW, dbH));
	}

	/**
	 * returns double[] containing the width and the height of the rotated crop set.
	 */
	private static double[] getRotatedCropSetDimensions(Rectangle2D rect, double deg) {
		// The corner arrays are created fresh here, so the in-place sort below changes nothing a
		// caller holds.
		return (getRotatedCropSetDimensions(getRotatedRectanglePoints(rect, deg)));
	}

	/**
	 * returns double[] containing the width and the height of the rotated crop set.
	 * 
	 * @param pts the x points at [0] and y points at [1], centered on 0,0
	 * @return [0] x and [1] y
	 */
	private static double[] getRotatedCropSetDimensions(double[][] pts) {
		// Sorting puts the minimum first and the maximum last. Because the points are symmetric
		// about the origin, |min| + |max| is the box extent.
		double[] xpts = pts[0];
		double[] ypts = pts[1];
		
		Arrays.sort(xpts);
		Arrays.sort(ypts);
		
		// Example: a 100x50 rectangle at 0.9 (90 degrees) gives about 50 wide by 100 tall.
		return new double[] {Math.abs(xpts[0])+Math.abs(xpts[3]), Math.abs(ypts[0])+Math.abs(ypts[3])};
	}
	
	public void setCropMaxAspect(Rectangle2D fitRect, double aspectRatio, Dimension highResSize) {
		// A ratio of 1.0 or more is treated as a width fit.
		setCropMaxAspect(fitRect, aspectRatio, highResSize, (aspectRatio >= 1.0));
	}
	
	public void setCropMaxAspect(Rectangle2D fitRect, double aspectRatio, Dimension highResSize, boolean getWidthRect) {
		Rectangle2D sizeRect = null;
		if (getWidthRect) {
			sizeRect = getWidthRect(fitRect, aspectRatio, highResSize);
		}
		else {
			sizeRect = getHeightRect(fitRect, aspectRatio, highResSize);
		}
		this.setCropSetLocation(sizeRect);
	}
	
	public static Rectangle2D getHeightRect(Rectangle2D rectCropSet, double dbFitSizeAR, Dimension dimImagePane) {
		double dbX = -1, dbY = -1, dbW = -1, dbH = -1;
		// The ratio is inverted if needed so it is at most 1 (tall), so 1.25 and 0.8 behave the
		// same.
		double dbImageAR = (dbFitSizeAR > 1) ? (1/dbFitSizeAR) : dbFitSizeAR;
		
		// Tests whether keeping the current width at this ratio would need more than the full
		// height. If so, the height is set to 1 and the width is derived and centered, switching
		// to full width when the width would then exceed 1.
		if (rectCropSet.getWidth() * dimImagePane.getWidth() / dbImageAR / dimImagePane.getHeight() >= 1.0) {
			dbH = 1.0;
			dbY = 0;
			dbW = (dimImagePane.getHeight() * dbImageAR)  / dimImagePane.getWidth();
			dbX = ((rectCropSet.getMinX() + (rectCropSet.getWidth() / 2)) - (dbW / 2));
			// Comparing as float ignores double results a hair above 1 from rounding, which round
			// to exactly 1.0f.
			if ((float)dbW > 1.0f) {
				dbW = 1.0; 
				dbX = (0);
				dbH = (dimImagePane.getWidth() / dbImageAR) / dimImagePane.height;
				dbY = ((rectCropSet.getMinY() + (rectCropSet.getHeight() / 2)) - (dbH / 2));
			}
		} 
		else {
			// Otherwise the width is kept and the height derived. For example, pane 800x600, ratio
			// 0.8, width 0.5 gives h = 0.5*800/0.8/600 = 0.833, centered on the old center. Each
			// cap below is checked independently.
			dbW = rectCropSet.getWidth();
			dbX = rectCropSet.getMinX();
			dbH = (dbW * dimImagePane.getWidth()) / dbImageAR / dimImagePane.getHeight();
			dbY = ((rectCropSet.getMinY() + (rectCropSet.getHeight() / 2)) - (dbH / 2));
			if ((float)dbH > 1.0f) {
				dbH = 1.0;
				dbY = (0);
				dbW = (dimImagePane.getHeight() * dbImageAR) / dimImagePane.getWidth();
				dbX = ((rectCropSet.getMinX() + (rectCropSet.getWidth() / 2)) - (dbW / 2));
			}
			if ((float)dbW > 1.0f) {
				dbW = 1.0; 
				dbX = (0);
				dbH = (dimImagePane.getWidth() / dbImageAR) / dimImagePane.getHeight();
				dbY = ((rectCropSet.getMinY() + (rectCropSet.getHeight() / 2)) - (dbH / 2));
			}
		}
		
		// again need to check if dbY goes below 0...
		if (dbY + dbH > 1) {
			// Final clamp: moves the rectangle back inside 0..1 without resizing it; a negative
			// origin wins over an overflowing far edge.
			dbY = 1 - dbH;
		}
		if (dbY < 0) {
			dbY = 0;
		}
		
		if (dbX + dbW > 1) {
			dbX = 1 - dbW;
		}
		if (dbX < 0) {
			dbX = 0;
		}
		
		return (new Rectangle2D.Double(dbX, dbY, dbW, dbH));
	}

	public static Rectangle2D getWidthRect(Rectangle2D rectCropSet, double dbFitSizeAR, Dimension dimImagePane) {
		double dbX = -1, dbY = -1, dbW = -1, dbH = -1;		
		// The ratio is inverted if needed so it is at least 1 (wide).
		dbFitSizeAR = (dbFitSizeAR < 1) ? (1/dbFitSizeAR) : dbFitSizeAR;
		// Tests whether keeping the current height at this ratio would need more than the full
		// width. For example, pane 800x600, ratio 1.5, height 0.5 gives 0.5*600*1.5/800 = 0.5625 <
		// 1, so the else branch keeps h = 0.5 and sets w = 0.5625.
		if (rectCropSet.getHeight() * dimImagePane.getHeight() * dbFitSizeAR / dimImagePane.getWidth() >= 1.0) {
			// width 1
			dbW = 1;
			dbX = (0);
			dbH = (dimImagePane.getWidth() / dbFitSizeAR) / dimImagePane.getHeight();
			dbY = ((rectCropSet.getMinY() + (rectCropSet.getHeight() / 2)) - (dbH / 2));
			
			if ((float)dbH > 1.0f) {
				dbH = 1.0; 
				dbY = (0);
				dbW = (dimImagePane.getHeight() * dbFitSizeAR) / dimImagePane.getWidth();
				dbX = ((rectCropSet.getMinX() + (rectCropSet.getWidth() / 2)) - (dbW / 2));
			}
		} 
		else {
			dbH = rectCropSet.getHeight();
			dbY = rectCropSet.getMinY();
			dbW = (dbH * dimImagePane.getHeight()) * dbFitSizeAR / dimImagePane.getWidth();

			dbX = ((rectCropSet.getMinX() + (rectCropSet.getWidth() / 2)) - (dbW / 2));
			// Caps the width first and then the height, each as a separate check, so a height
			// overflow produced by the width cap is also corrected.
			if ((float)dbW > 1.0f) {
				dbW = 1.0;
				dbX = (0);
				dbH = (dimImagePane.getWidth() / dbFitSizeAR) / dimImagePane.getHeight();
				dbY = ((rectCropSet.getMinY() + (rectCropSet.getHeight() / 2)) - (dbH / 2));
			}
			if ((float)dbH > 1.0f) { 
				dbH = 1.0;
				dbY = (0);
				dbW = (dimImagePane.getHeight() * dbFitSizeAR) / dimImagePane.getWidth();

				dbX = ((rectCropSet.getMinX() + (rectCropSet.getWidth() / 2)) - (dbW / 2));
			}			
		}
		// again need to check if dbY goes below 0...
		if (dbY + dbH > 1) {
			// Same clamp as in getHeightRect: shift only, with the left and top edges winning.
			dbY = 1 - dbH;
		}
		if (dbY < 0) {
			dbY = 0;
		}
		
		if (dbX + dbW > 1) {
			dbX = 1 - dbW;
		}
		if (dbX < 0) {
			dbX = 0;
		}
		
		return (new Rectangle2D.Double(dbX, dbY, dbW, dbH));
	}

	
	// MODIFIED WIDTH RECT for packages
	public static Rectangle2D getPackageWidthRect(Rectangle2D rectCropSet, double dbFitSizeAR, Dimension dimImagePane) {
		double dbX = -1, dbY = -1, dbW = -1, dbH = -1;		
		 // Same as getWidthRect but with plain double comparisons, and in the else branch the
		 // height cap is checked only after a width cap.
		 dbFitSizeAR = (dbFitSizeAR < 1) ? (1/dbFitSizeAR) : dbFitSizeAR;
		if (rectCropSet.getHeight() * dimImagePane.getHeight() * dbFitSizeAR / dimImagePane.getWidth() >= 1.0) {
			// width 1
			dbW = 1;
			dbX = (0);
			dbH = (dimImagePane.getWidth() / dbFitSizeAR) / dimImagePane.getHeight();
			dbY = ((rectCropSet.getMinY() + (rectCropSet.getHeight() / 2)) - (dbH / 2));
			
			if (dbH > 1) {
				dbH = 1; 
				dbY = (0);
				dbW = (dimImagePane.getHeight() * dbFitSizeAR) / dimImagePane.getWidth();
				dbX = ((rectCropSet.getMinX() + (rectCropSet.getWidth() / 2)) - (dbW / 2));
			}
		} 
		else {
			dbH = rectCropSet.getHeight();
			dbY = rectCropSet.getMinY();
			dbW = (dbH * dimImagePane.getHeight()) * dbFitSizeAR / dimImagePane.getWidth();

			dbX = ((rectCropSet.getMinX() + (rectCropSet.getWidth() / 2)) - (dbW / 2));
			// The nested height check means an overflowing height is corrected only after the
			// width has been capped.
			if (dbW > 1) {
				dbW = 1;
				dbX = (0);
				dbH = (dimImagePane.getWidth() / dbFitSizeAR) / dimImagePane.getHeight();
				dbY = ((rectCropSet.getMinY() + (rectCropSet.getHeight() / 2)) - (dbH / 2));
				if (dbH > 1) { 
					dbH = 1;
					dbY = (0);
					dbW = (dimImagePane.getHeight() * dbFitSizeAR) / dimImagePane.getWidth();

					dbX = ((rectCropSet.getMinX() + (rectCropSet.getWidth() / 2)) - (dbW / 2));
				}
			}
		}
		// again need to check if dbY goes below 0...
		if (dbY + dbH > 1) {
			dbY = 1 - dbH;
		}
		if (dbY < 0) {
			dbY = 0;
		}
		
		if (dbX + dbW > 1) {
			dbX = 1 - dbW;
		}
		if (dbX < 0) {
			dbX = 0;
		}
		
		return (new Rectangle2D.Double(dbX, dbY, dbW, dbH));
	}
	
	//MODIFIED HEIGHT RECT METHOD for packages
	public static Rectangle2D getPackageHeightRect(Rectangle2D rectCropSet, double dbFitSizeAR, Dimension dimImagePane) {
		double dbX = -1, dbY = -1, dbW = -1, dbH = -1;
		// Package version of getHeightRect: double comparisons, and the width re-check only inside
		// the height cap.
		dbFitSizeAR = (dbFitSizeAR > 1) ? (1/dbFitSizeAR) : dbFitSizeAR;
		// Height needed, as a fraction of the pane, to keep the current width at this ratio; 1.0
		// or more means the full height is used.
		double width = (rectCropSet.getWidth() * dimImagePane.getWidth()) / dbFitSizeAR / dimImagePane.getHeight();
		if (width >= 1.0) {
			dbH = 1;
			dbY = (0);
			
			dbW = (dimImagePane.getHeight() * dbFitSizeAR) / dimImagePane.getWidth();
			dbX = ((rectCropSet.getMinX() + (rectCropSet.getWidth() / 2)) - (dbW / 2));
			if (dbW > 1) {
				dbW = 1;
				dbX = (0);
				
				dbH = (dimImagePane.getWidth() / dbFitSizeAR) / dimImagePane.height;
				dbY =((rectCropSet.getMinY() + (rectCropSet.getHeight() / 2)) - (dbH / 2));
			}
		} 
		else {
			dbW = rectCropSet.getWidth();
			dbX = rectCropSet.getMinX();
			
			dbH = (dbW * dimImagePane.getWidth()) / dbFitSizeAR / dimImagePane.getHeight();
			
			dbY = ((rectCropSet.getMinY() + (rectCropSet.getHeight() / 2)) - (dbH / 2));
			if (dbH > 1) {
				dbH = 1;
				dbY = (0);
				
				dbW = (dimImagePane.getHeight() * dbFitSizeAR) / dimImagePane.getWidth();
				dbX = ((rectCropSet.getMinX() + (rectCropSet.getWidth() / 2)) - (dbW / 2));
				
				if (dbW > 1) {
					dbW = 1;
					dbX = (0);
					
					dbH = (dimImagePane.getWidth() / dbFitSizeAR) / dimImagePane.getHeight();
					
					dbY = ((rectCropSet.getMinY() + (rectCropSet.getHeight() / 2)) - (dbH / 2));
				}
			}
		}
		// again need to check if dbY goes below 0...
		if (dbY + dbH > 1) {
			dbY = 1 - dbH;
		}
		if (dbY < 0) {
			dbY = 0;
		}
		
		if (dbX + dbW > 1) {
			dbX = 1 - dbW;
		}
		if (dbX < 0) {
			dbX = 0;
		}
	
		return (new Rectangle2D.Double(dbX, dbY, dbW, dbH));
	}
	
	/**
	 * Returns the current Image Dimension for the Rotation and Image Dimension.
	 */
	public static Dimension getRotatedDimensionMaxSize(Dimension dim, double rotation) {
		// Measures the canvas that holds the whole image after turning it by minus the rotation,
		// which is W|cos|+H|sin| wide and W|sin|+H|cos| tall.
		double dbW = dim.getWidth() / 2;
		double dbH = dim.getHeight() / 2;

		double[] dbXPTS = new double[4];
		double[] dbYPTS = new double[4];

		// The angle is negated to match the direction in which getCropSetARImage turns the image.
		double deg = Math.toRadians(-(rotation * 100));

		double dbCos = Math.cos(deg);
		double dbSin = Math.sin(deg);
		//
		dbXPTS[0] = (dbCos * 	-dbW) - (dbSin * dbH);
		dbYPTS[0] = (dbSin * 	-dbW) + (dbCos * dbH);
		//
		dbXPTS[1] = (dbCos * 	 dbW) - (dbSin * dbH);
		dbYPTS[1] = (dbSin * 	 dbW) + (dbCos * dbH);
		//
		dbXPTS[2] = (dbCos * 	 dbW) - (dbSin * -dbH);
		dbYPTS[2] = (dbSin * 	 dbW) + (dbCos * -dbH);
		//
		dbXPTS[3] = (dbCos * 	-dbW) - (dbSin * -dbH);
		dbYPTS[3] = (dbSin * 	-dbW) + (dbCos * -dbH);

		Arrays.sort(dbXPTS);
		Arrays.sort(dbYPTS);

		// Max minus min after sorting gives the canvas size; it is floored to whole pixels.
		double dbNewImageWidth = (dbXPTS[3] - dbXPTS[0]);
		double dbNewImageHeight = (dbYPTS[3] - dbYPTS[0]);

		return (new Dimension((int)Math.floor(dbNewImageWidth), (int)Math.floor(dbNewImageHeight)));
	}

	/**
	 * Returns the current Rectangular Crop based on Current Crop Rotation and New Image Dimension.
	 */
	public static Rectangle2D getRotatedCrop(Dimension imgDim, Rectangle2D rectCrop, double dbCropsetRotation) {
		// Re-expresses a fractional crop on an image as fractions of the turned image's canvas.
		// The crop keeps its pixel size, and its center is turned about the image center and
		// shifted to the canvas center.
		rectCrop = new Rectangle2D.Double(rectCrop.getX() * imgDim.getWidth(), rectCrop.getY() * imgDim.getHeight(),
				rectCrop.getWidth() * imgDim.getWidth(), rectCrop.getHeight() * imgDim.getHeight());
		Dimension rotatedSize = getRotatedDimensionMaxSize(imgDim, dbCropsetRotation);

		double dbNewImageWidth = rotatedSize.getWidth();
		double dbNewImageHeight = rotatedSize.getHeight();

		double dbRW = rectCrop.getWidth() / 2;
		double dbRH = rectCrop.getHeight() / 2;

		double dbRX = rectCrop.getX() + ((rectCrop.getWidth()) / 2);
		double dbRY = rectCrop.getY() + ((rectCrop.getHeight()) / 2);

		// The corners are first turned by +rotation about the crop's own center.
		double deg = Math.toRadians(dbCropsetRotation * 100);

		double dbRCos = Math.cos(deg);
		double dbRSin = Math.sin(deg);

		double[] xPTS = new double[4];
		double[] yPTS = new double[4];

		xPTS[0] = dbRX + ((dbRCos * 	-dbRW) - (dbRSin * dbRH));
		yPTS[0] = dbRY + ((dbRSin * 	-dbRW) + (dbRCos * dbRH));
		//
		xPTS[1] = dbRX + ((dbRCos * 	 dbRW) - (dbRSin * dbRH));
		yPTS[1] = dbRY + ((dbRSin * 	 dbRW) + (dbRCos * dbRH));
		//
		xPTS[2] = dbRX + ((dbRCos * 	 dbRW) - (dbRSin * -dbRH));
		yPTS[2] = dbRY + ((dbRSin * 	 dbRW) + (dbRCos * -dbRH));
		//
		xPTS[3] = dbRX + ((dbRCos * 	-dbRW) - (dbRSin * -dbRH));
		yPTS[3] = dbRY + ((dbRSin * 	-dbRW) + (dbRCos * -dbRH));

		double[] dbRXPTS = new double[4];
		double[] dbRYPTS = new double[4];

		double dbSW = imgDim.getWidth() / 2;
		double dbSH = imgDim.getHeight() / 2;

		double dbBW = dbNewImageWidth / 2;
		double dbBH = dbNewImageHeight / 2;

		// Then each corner is turned by -rotation about the image center and offset by half the
		// canvas. The two turns cancel, so the corners form an axis-aligned rectangle again.
		deg = Math.toRadians((-dbCropsetRotation * 100));

		// Mapped corner 0 comes from the original top-left corner (index 3), so it gives the new
		// origin.
		dbRXPTS[0] = ((xPTS[3] - dbSW) * Math.cos(deg)) - ((yPTS[3] - dbSH) * Math.sin(deg)) + dbBW;
		dbRYPTS[0] = ((yPTS[3] - dbSH) * Math.cos(deg)) + ((xPTS[3] - dbSW) * Math.sin(deg)) + dbBH;

		dbRXPTS[1] = ((xPTS[2] - dbSW) * Math.cos(deg)) - ((yPTS[2] - dbSH) * Math.sin(deg)) + dbBW;
		dbRYPTS[1] = ((yPTS[2] - dbSH) * Math.cos(deg)) + ((xPTS[2] - dbSW) * Math.sin(deg)) + dbBH;

		dbRXPTS[2] = ((xPTS[1] - dbSW) * Math.cos(deg)) - ((yPTS[1] - dbSH) * Math.sin(deg)) + dbBW;
		dbRYPTS[2] = ((yPTS[1] - dbSH) * Math.cos(deg)) + ((xPTS[1] - dbSW) * Math.sin(deg)) + dbBH;

		dbRXPTS[3] = ((xPTS[0] - dbSW) * Math.cos(deg)) - ((yPTS[0] - dbSH) * Math.sin(deg)) + dbBW;
		dbRYPTS[3] = ((yPTS[0] - dbSH) * Math.cos(deg)) + ((xPTS[0] - dbSW) * Math.sin(deg)) + dbBH;

		// Width is mapped corner 2 minus corner 3 and height is corner 2 minus corner 1, which
		// returns the crop's original pixel size.
		double dbNewX = dbRXPTS[0];
		double dbNewY = dbRYPTS[0];
		double dbNewW = (dbRXPTS[2] - dbRXPTS[3]);
		double dbNewH = (dbRYPTS[2] - dbRYPTS[1]);

		// Divided by the canvas size rather than the original image size; getDP2Crop swaps its
		// dimension to match.
		return (new Rectangle2D.Double(dbNewX / dbNewImageWidth, dbNewY / dbNewImageHeight,
				dbNewW / dbNewImageWidth, dbNewH / dbNewImageHeight));
	}

	public BufferedImage getCropSetARImage(final BufferedImage bi, final double dbAR) {
		// Cuts the crop, fitted to dbAR, out of the image in pixels. A rotated crop is cut from a
		// turned copy of the image.
		final Dimension dimBI = new Dimension(bi.getWidth(), bi.getHeight());
		Rectangle2D rectAR;
		if (intCropType == HORIZONTAL) {
			rectAR = getWidthRect(rect, dbAR, dimBI);
		} 
		else {
			rectAR = getHeightRect(rect, dbAR, dimBI);
		}
		Rectangle2D rectCrop = new Rectangle2D.Double(rectAR.getX() * dimBI.getWidth(), rectAR.getY() * dimBI.getHeight(),
			rectAR.getWidth() * dimBI.getWidth(), rectAR.getHeight() * dimBI.getHeight());
		if (isRotated()) {
			BufferedImage bi2;
			double dbW = (bi.getWidth() / 2);
			double dbH = (bi.getHeight() / 2);
			//
			double[] dbXPTS = new double[4];
			double[] dbYPTS = new double[4];
			//
			double deg = Math.toRadians((-dbCropsetRotation * 100));
			//
			double dbCos = Math.cos(deg);
			double dbSin = Math.sin(deg);
			//
			dbXPTS[0] = (dbCos * 	-dbW) - (dbSin * dbH);
			dbYPTS[0] = (dbSin * 	-dbW) + (dbCos * dbH);
			//
			dbXPTS[1] = (dbCos * 	 dbW) - (dbSin * dbH);
			dbYPTS[1] = (dbSin * 	 dbW) + (dbCos * dbH);
			//
			dbXPTS[2] = (dbCos * 	 dbW) - (dbSin * -dbH);
			dbYPTS[2] = (dbSin * 	 dbW) + (dbCos * -dbH);
			//
			dbXPTS[3] = (dbCos * 	-dbW) - (dbSin * -dbH);
			dbYPTS[3] = (dbSin * 	-dbW) + (dbCos * -dbH);
			//
			Arrays.sort(dbXPTS);
			Arrays.sort(dbYPTS);
			//
			double dbNewImageWidth = (dbXPTS[3] - dbXPTS[0]);
			// The new canvas is sized to the turned image's bounding box. TYPE_CUSTOM cannot be
			// passed to the BufferedImage constructor, so ARGB is used for such sources.
			double dbNewImageHeight = (dbYPTS[3] - dbYPTS[0]);
			//
			bi2 = new BufferedImage((int)dbNewImageWidth, (int)dbNewImageHeight,
					(bi.getType() == BufferedImage.TYPE_CUSTOM) ? BufferedImage.TYPE_INT_ARGB : bi.getType());
			//
			double dbTranslateX = ((dbNewImageWidth - bi.getWidth()) / 2);
			double dbTranslateY = ((dbNewImageHeight - bi.getHeight()) / 2);
			//
			double dbTranslateOpX = dbNewImageWidth / 2;
			double dbTranslateOpY = dbNewImageHeight / 2;
			//
			AffineTransform aForm = new AffineTransform();
			// The translate is added last, so it is applied to points first: the image is centered
			// on the canvas, then turned by -rotation about the canvas center.
			aForm.rotate((Math.toRadians((-dbCropsetRotation * 100))), dbTranslateOpX, dbTranslateOpY);
			aForm.translate(dbTranslateX, dbTranslateY);
			//
			AffineTransformOp aOp = new AffineTransformOp(aForm, AffineTransformOp.TYPE_BILINEAR);
			bi2 = aOp.filter(bi, bi2);
			//
			double dbRW = rectCrop.getWidth() / 2;
			// From here the crop is mapped into canvas pixels the same way as in getRotatedCrop.
			double dbRH = rectCrop.getHeight() / 2;
			//
			double dbRX = rectCrop.getX() + ((rectCrop.getWidth()) / 2);
			double dbRY = rectCrop.getY() + ((rectCrop.getHeight()) / 2);
			//
			deg = Math.toRadians(dbCropsetRotation * 100);
			//
			double dbRCos = Math.cos(deg);
			double dbRSin = Math.sin(deg);
			//
			double[] xPTS = new double[4];
			double[] yPTS = new double[4];
			//
			xPTS[0] = dbRX + ((dbRCos * 	-dbRW) - (dbRSin * dbRH));
			yPTS[0] = dbRY + ((dbRSin * 	-dbRW) + (dbRCos * dbRH));
			//
			xPTS[1] = dbRX + ((dbRCos * 	 dbRW) - (dbRSin * dbRH));
			yPTS[1] = dbRY + ((dbRSin * 	 dbRW) + (dbRCos * dbRH));
			//
			xPTS[2] = dbRX + ((dbRCos * 	 dbRW) - (dbRSin * -dbRH));
			yPTS[2] = dbRY + ((dbRSin * 	 dbRW) + (dbRCos * -dbRH));
			//
			xPTS[3] = dbRX + ((dbRCos * 	-dbRW) - (dbRSin * -dbRH));
			yPTS[3] = dbRY + ((dbRSin * 	-dbRW) + (dbRCos * -dbRH));
			//
			double[] dbRXPTS = new double[4];
			double[] dbRYPTS = new double[4];
			//
			double dbSW = dimBI.getWidth() / 2;
			double dbSH = dimBI.getHeight() / 2;
			//
			double dbBW = dbNewImageWidth / 2;
			double dbBH = dbNewImageHeight / 2;
			//
			deg = Math.toRadians((-dbCropsetRotation * 100));
			//
			dbRXPTS[0] = ((xPTS[3] - dbSW) * Math.cos(deg)) - ((yPTS[3] - dbSH) * Math.sin(deg)) + dbBW;
			dbRYPTS[0] = ((yPTS[3] - dbSH) * Math.cos(deg)) + ((xPTS[3] - dbSW) * Math.sin(deg)) + dbBH;
			//
			dbRXPTS[1] = ((xPTS[2] - dbSW) * Math.cos(deg)) - ((yPTS[2] - dbSH) * Math.sin(deg)) + dbBW;
			dbRYPTS[1] = ((yPTS[2] - dbSH) * Math.cos(deg)) + ((xPTS[2] - dbSW) * Math.sin(deg)) + dbBH;
			//
			dbRXPTS[2] = ((xPTS[1] - dbSW) * Math.cos(deg)) - ((yPTS[1] - dbSH) * Math.sin(deg)) + dbBW;
			dbRYPTS[2] = ((yPTS[1] - dbSH) * Math.cos(deg)) + ((xPTS[1] - dbSW) * Math.sin(deg)) + dbBH;
			//
			dbRXPTS[3] = ((xPTS[0] - dbSW) * Math.cos(deg)) - ((yPTS[0] - dbSH) * Math.sin(deg)) + dbBW;
			dbRYPTS[3] = ((yPTS[0] - dbSH) * Math.cos(deg)) + ((xPTS[0] - dbSW) * Math.sin(deg)) + dbBH;
			//
			double dbNewX = dbRXPTS[0];
			double dbNewY = dbRYPTS[0];
			double dbNewW = (dbRXPTS[2] - dbRXPTS[3]);
			double dbNewH = (dbRYPTS[2] - dbRYPTS[1]);
			//
			rectCrop.setRect(dbNewX, dbNewY, dbNewW, dbNewH);
			// getSubimage shares pixel data with the canvas and throws RasterFormatException if
			// the truncated rectangle extends past it.
			return bi2.getSubimage((int)rectCrop.getX(), (int)rectCrop.getY(), (int)rectCrop.getWidth(), (int)rectCrop.getHeight());
		}
		else {
			// Unrotated crops are cut straight from the source, and the result shares its pixel
			// data.
			return bi.getSubimage((int)rectCrop.getX(), (int)rectCrop.getY(), (int)rectCrop.getWidth(), (int)rectCrop.getHeight());
		}

	}
	
	/**
	 * Called to return a CropSet location in current aspect / ratio
	 * when in sizes / sizes panes
	 * 
	 * @param iSize
	 * @return
	 */
	public Rectangle2D getRect(final ImageSize iSize) {
		// always centered - so center based off original crop! 
		Rectangle2D ret = null;
		// Reshapes the crop to the ImageSize ratio. Wide sizes keep the height and widen, and
		// others keep the width and change the height. For example, crop (0.2, 0.2, 0.4, 0.3) and
		// size 6x4 give width 0.3*6/4 = 0.45.
		if (iSize.getWidth() > iSize.getHeight()) {
			// then this is a width crop
			ret = new Rectangle2D.Double(rect.getX(), rect.getY(), 
					(rect.getHeight() * iSize.getWidth()) / iSize.getHeight(), rect.getHeight());
		}
		else {
			ret = new Rectangle2D.Double(rect.getX(), rect.getY(), 
					rect.getWidth(), (rect.getWidth() * iSize.getHeight()) / iSize.getWidth());
		}

		// Center REt
		ret.setRect(ret.getX() + (rect.getWidth() / 2), ret.getY() + (rect.getHeight() / 2),
				ret.getWidth(), ret.getHeight());
		// These two steps move the new rectangle onto the old center. In the example, x = 0.4 -
		// 0.225 = 0.175 and y = 0.35 - 0.15 = 0.2.
		ret.setRect(ret.getX() - ((1 * ret.getWidth()) / 2), ret.getY() - ((1 * ret.getHeight()) / 2),
				ret.getWidth(), ret.getHeight());
		
		// Slides the rectangle back inside 0..1 on each axis, checking only one side per axis.
		if (ret.getMinX() < 0) {
			ret.setRect(ret.getX() - 1 * ret.getMinX(), ret.getY(),
					ret.getWidth(), ret.getHeight());
		}
		else if (ret.getMaxX() > 1) {
			ret.setRect(ret.getX() + 1 - ret.getMaxX(), ret.getY(),
					ret.getWidth(), ret.getHeight());
		}
		//
		if (ret.getMinY() < 0) {
			ret.setRect(ret.getX(), ret.getY() - 1 * ret.getMinY(),
					ret.getWidth(), ret.getHeight());
		}
		else if (ret.getMaxY() > 1) {
			ret.setRect(ret.getX(), ret.getY() + 1 - ret.getMaxY(),
					ret.getWidth(), ret.getHeight());			
		}
		//ensure max dimensions is 1
		if (ret.getWidth() > 1) {
			// If a side is still longer than 1, it is set to 1 and the other side is divided by
			// the same amount, keeping the ratio and the center on that axis; a width of 1.2 with
			// height 0.6 becomes 1 by 0.5.
			double tempHeight = ret.getHeight();
			ret.setRect(0, ret.getY() + ((tempHeight - (ret.getHeight() / ret.getWidth())) / 2), 
					1, ret.getHeight() / ret.getWidth());		
		}
		if (ret.getHeight() > 1) {
			double tempWidth = ret.getWidth();
			ret.setRect(ret.getX() + ((tempWidth - (ret.getWidth() / ret.getHeight())) / 2), 0,
					ret.getWidth() / ret.getHeight(), 1);			
		}
		return ret;
	}

	public CropSet cloneCropSet() {
		return cloneCropSet(true);
	}
	
	public CropSet cloneCropSet(boolean refCopy) {
		// With refCopy true both crops share one rectangle object, so a later rotateCropSet on
		// either moves both. Passing false gives the clone its own copy.
		Rectangle2D newRect = (refCopy ? rect : new Rectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()));
		CropSet cSet = new CropSet(newRect, getCropType(), getParent(), getOrderFileNumber());
		// The constructor has already given the clone a new id, so this call does not change it.
		// Listeners are not copied.
		cSet.getId();
		cSet.setCropSetRotation(getCropSetRotation());
		cSet.setIsBlackAndWhite(isBlackAndWhite());
		cSet.setIsSepia(isSepia());
		cSet.setImageSizeID(imageSizeID);
		cSet.setCustomerCropStatus(this.customerCropStatus);
		return (cSet);
	}



	public String toSaveToken() {
		StringBuffer buff = new StringBuffer();
		// Fields are joined with single spaces in the order createCropSetFromTokenString reads
		// them: id, x, y, w, h, type, parent, rotation, order, image-size id, customer status.
		String toke = " ";

		buff.append(getId()).append(toke);
		buff.append(rect.getX()).append(toke);
		buff.append(rect.getY()).append(toke);
		buff.append(rect.getWidth()).append(toke);
		buff.append(rect.getHeight()).append(toke);
		buff.append(getCropType()).append(toke);
		buff.append(getParent()).append(toke);
		buff.append(getCropSetRotation()).append(toke);
		buff.append(getOrderFileNumber()).append(toke);
		// A null id is appended as the text "null". An id containing a space would shift every
		// field read after it.
		buff.append(imageSizeID).append(toke);
		buff.append(customerCropStatus);
		return (buff.toString());
	}

	/**
	 * @param csString
	 * CropSet.ID, x, y, w, h, type, parent, rotation, order, imageID, customerCropStatus, 
	 * @return
	 */
	public static CropSet createCropSetFromTokenString(String csString) throws Exception {
		// Missing tokens come back as "-1" from getNextToken, so a short string yields -1 values
		// instead of failing. Text that is not a number throws NumberFormatException to the
		// caller.
		final StringTokenizer sTok = new StringTokenizer(csString, " ");
		long time = Long.parseLong(getNextToken(sTok));
		double x = Double.parseDouble(getNextToken(sTok));
		double y = Double.parseDouble(getNextToken(sTok));
		double width = Double.parseDouble(getNextToken(sTok));
		double height = Double.parseDouble(getNextToken(sTok));
		int type = Integer.parseInt(getNextToken(sTok));
		int parent = Integer.parseInt(getNextToken(sTok));
		double rotation = Double.parseDouble(getNextToken(sTok));
		int intOrderNumber = Integer.parseInt(getNextToken(sTok));
		// The image-size id is kept as text, so a saved null returns as the string "null".
		String isID = getNextToken(sTok);
		
		// customer crop status is optional in older tokens
		int customerCropStatus = DEFAULT_CUSTOMER_CROP_STATUS;
		// Tokens without the final customer status keep the default.
		if (sTok.hasMoreTokens()) {
			customerCropStatus = Integer.parseInt(getNextToken(sTok));
		}
		
		CropSet newCS = new CropSet(time, new Rectangle2D.Double(x, y,
				width, height), type, parent, rotation, intOrderNumber);
		newCS.setImageSizeID(isID);
		newCS.setCustomerCropStatus(customerCropStatus);
		return newCS;
	}

	/**
	 * @param node the crop set node from the project file XML 
	 * CropSet.ID, x, y, w, h, type, parent, rotation, order, imageID, customerCropStatus,
	 * 
	 * @return the crop set, or null if a value cannot be read
	 */
	public static CropSet createCropSetFromNode(Node node) throws Exception {
		Element e = (Element)node;

		// Any NumberFormatException while reading is caught, logged to stderr, and turned into a
		// null result, so callers must check for null.
		try {
			long time = Long.parseLong(XmlUtils.getNodeValue(e, TAG_CROP_SET_ID));
			double x = Double.parseDouble(XmlUtils.getNodeValue(e, TAG_X0));
			double y = Double.parseDouble(XmlUtils.getNodeValue(e, TAG_Y0));
			double width = Double.parseDouble(XmlUtils.getNodeValue(e, TAG_WIDTH));
			double height = Double.parseDouble(XmlUtils.getNodeValue(e, TAG_HEIGHT));
			int type = Integer.parseInt(XmlUtils.getNodeValue(e, TAG_CROP_SET_TYPE));
			int parent = Integer.parseInt(XmlUtils.getNodeValue(e, TAG_CROP_SET_PARENT));
			double rotation = Double.parseDouble(XmlUtils.getNodeValue(e, TAG_CROP_SET_ROTATION));
			int intOrderNumber = Integer.parseInt(XmlUtils.getNodeValue(e, TAG_CROP_SET_ORDER_NUMBER));
			String isID = XmlUtils.getNodeValue(e, TAG_IMAGE_SIZE_ID);
			
			int customerCropStatus = DEFAULT_CUSTOMER_CROP_STATUS;
			String customerCropStr = XmlUtils.getNodeValue(e, TAG_CUSTOMER_CROP_STATUS);
			// The customer status is optional; the other values are parsed directly.
			if (customerCropStr != null) {
				customerCropStatus = Integer.parseInt(customerCropStr);
			}
			
			CropSet newCS = new CropSet(time, new Rectangle2D.Double(x, y,
					width, height), type, parent, rotation, intOrderNumber);
			newCS.setImageSizeID(isID);
			newCS.setCustomerCropStatus(customerCropStatus);
			
			return newCS;
		} catch (NumberFormatException ex) {
			System.err.println("CANNOT READ CROPSET FROM IMAGEDATA XML FILE! BAD cSET VALUE!");
		}
		return (null);
	}

	/**
	 * Returns the next token or "-1" if there are no more values.
	 * @param sTok
	 * @return -1 if no more available or string token if exists
	 */
	private static String getNextToken(StringTokenizer sTok) throws Exception {
		// Keeps reading past the end from throwing; createCropSetFromTokenString then parses "-1"
		// for each missing value.
		if (sTok.hasMoreTokens()) {
			return (sTok.nextToken());
		}
		return ("-1");
	}

	/**
	 * 
	 * @param crop
	 * @param doc
	 * @return 
	 */
	public static Node createCropSetNode(CropSet crop, Document doc) {
		// With no rectangle, the element is returned with no children.
		Element elem = doc.createElement(TAG_CROP_SET);
		Rectangle2D rect = crop.getCropSetLocation();
		if (rect != null) {
			elem.appendChild(XmlUtils.createNode(doc, TAG_CROP_SET_ID, new Long(crop.getId())));
			elem.appendChild(XmlUtils.createNode(doc, TAG_X0, new Double(rect.getX())));
			elem.appendChild(XmlUtils.createNode(doc, TAG_Y0, new Double(rect.getY())));
			elem.appendChild(XmlUtils.createNode(doc, TAG_WIDTH, new Double(rect.getWidth())));
			elem.appendChild(XmlUtils.createNode(doc, TAG_HEIGHT, new Double(rect.getHeight())));
			elem.appendChild(XmlUtils.createNode(doc, TAG_CROP_SET_ROTATION, new Double(crop.getCropSetRotation())));
			elem.appendChild(XmlUtils.createNode(doc, TAG_CROP_SET_TYPE, new Integer(crop.getCropType())));
			elem.appendChild(XmlUtils.createNode(doc, TAG_CROP_SET_PARENT, new Integer(crop.getParent())));
			elem.appendChild(XmlUtils.createNode(doc, TAG_CROP_SET_ORDER_NUMBER, new Integer(crop.getOrderFileNumber())));
			// Goes through getImageSizeID, so a null id is written as the text "null".
			elem.appendChild(XmlUtils.createNode(doc, TAG_IMAGE_SIZE_ID, crop.getImageSizeID()));
			elem.appendChild(XmlUtils.createNode(doc, TAG_CUSTOMER_CROP_STATUS, new Integer(crop.getCustomerCropStatus())));
		}
		return (elem);
	}

	/**
	 * 
	 * @param elem
	 * @return
	 */
	public static CropSet openCropSetNode(Element elem) {
		// Lenient reader: each value may be missing, and one that is present but not a number
		// throws NumberFormatException.
		String x0 = XmlUtils.getNodeValue(elem, TAG_X0);
		String y0 = XmlUtils.getNodeValue(elem, TAG_Y0);
		String width = XmlUtils.getNodeValue(elem, TAG_WIDTH);
		String height = XmlUtils.getNodeValue(elem, TAG_HEIGHT);
		String rotation = XmlUtils.getNodeValue(elem, TAG_CROP_SET_ROTATION);
		String parent = XmlUtils.getNodeValue(elem, TAG_CROP_SET_PARENT);
		String id = XmlUtils.getNodeValue(elem, TAG_CROP_SET_ID);
		String type = XmlUtils.getNodeValue(elem, TAG_CROP_SET_TYPE);
		String orderNum = XmlUtils.getNodeValue(elem, TAG_CROP_SET_ORDER_NUMBER);
		
		String imageSizeID = XmlUtils.getNodeValue(elem, TAG_IMAGE_SIZE_ID);
		
		String customerCropStatus = XmlUtils.getNodeValue(elem, TAG_CUSTOMER_CROP_STATUS);

		Rectangle2D rect = null;
		// The rectangle is built only when all four values are present; otherwise the crop gets a
		// null rectangle, and scaling methods would fail on it.
		if ((x0 != null) && (y0 != null) && (width != null) && (height != null)) {
			rect = new Rectangle2D.Double(Double.parseDouble(x0), Double.parseDouble(y0),
					Double.parseDouble(width), Double.parseDouble(height));
		}
		// Defaults for missing values: id 0, rotation 0, type -1, order 0, customer status 0.
		long ID = id == null ? 0 : Long.parseLong(id);
		double dbR = rotation == null ?  0 : Double.parseDouble(rotation);
		int intT = type == null ?  -1 : Integer.parseInt(type);
		int intP = id == null ? 0 : Integer.parseInt(parent);
		int intOrderNum = orderNum == null ? 0 : Integer.parseInt(orderNum);
		
		int intCustomerCropStatus = customerCropStatus == null ? 0 : Integer.parseInt(customerCropStatus);	
		
		CropSet newCS = new CropSet(ID, rect, intT, intP, dbR, intOrderNum);
		newCS.setImageSizeID(imageSizeID);
		newCS.setCustomerCropStatus(intCustomerCropStatus);
		return (newCS);
	}
	
	/**
	 * 
	 * @param elem
	 * @return
	 */
	public static CropSet openTemplateCropSetNode(Element elem) {
		// Same defaults and parsing as openCropSetNode, but with the element names
		// createTemplateCropSetNode writes.
		String x0 = XmlUtils.getNodeValue(elem,"TemplateCropX");
		String y0 = XmlUtils.getNodeValue(elem,"TemplateCropY");
		String width = XmlUtils.getNodeValue(elem, "TemplateCropW");
		String height = XmlUtils.getNodeValue(elem, "TemplateCropH");
		String rotation = XmlUtils.getNodeValue(elem, "TemplateCropRotation");
		String parent = XmlUtils.getNodeValue(elem, "TemplateCropParent");
		String id = XmlUtils.getNodeValue(elem, "TemplateCropSetID");
		String type = XmlUtils.getNodeValue(elem, "TemplateCropType");
		String orderNum = XmlUtils.getNodeValue(elem, "TemplateCropOrderNum");
		
		String imageSizeID = XmlUtils.getNodeValue(elem, "TemplateCropImageSizeID");
		
		String customerCropStatus = XmlUtils.getNodeValue(elem, "TemplateCropCustomerStatus");

		Rectangle2D rect = null;
		if ((x0 != null) && (y0 != null) && (width != null) && (height != null)) {
			rect = new Rectangle2D.Double(Double.parseDouble(x0), Double.parseDouble(y0),
					Double.parseDouble(width), Double.parseDouble(height));
		}
		long ID = id == null ? 0 : Long.parseLong(id);
		double dbR = rotation == null ?  0 : Double.parseDouble(rotation);
		int intT = type == null ?  -1 : Integer.parseInt(type);
		int intP = id == null ? 0 : Integer.parseInt(parent);
		int intOrderNum = orderNum == null ? 0 : Integer.parseInt(orderNum);
		
		int intCustomerCropStatus = customerCropStatus == null ? 0 : Integer.parseInt(customerCropStatus);	
		
		CropSet newCS = new CropSet(ID, rect, intT, intP, dbR, intOrderNum);
		newCS.setImageSizeID(imageSizeID);
		newCS.setCustomerCropStatus(intCustomerCropStatus);
		return (newCS);
	}

	/**
	 * 
	 * @param crop
	 * @param doc
	 * @return 
	 */
	public static Node createTemplateCropSetNode(CropSet crop, Document doc) {
		// Mirrors createCropSetNode under template element names, with the same empty element when
		// there is no rectangle.
		Element elem = doc.createElement("TemplateCropSet");
		Rectangle2D rect = crop.getCropSetLocation();
		if (rect != null) {
			elem.appendChild(XmlUtils.createNode(doc, "TemplateCropSetID", new Long(crop.getId())));
			elem.appendChild(XmlUtils.createNode(doc, "TemplateCropX", new Double(rect.getX())));
			elem.appendChild(XmlUtils.createNode(doc, "TemplateCropY", new Double(rect.getY())));
			elem.appendChild(XmlUtils.createNode(doc, "TemplateCropW", new Double(rect.getWidth())));
			elem.appendChild(XmlUtils.createNode(doc, "TemplateCropH", new Double(rect.getHeight())));
			elem.appendChild(XmlUtils.createNode(doc, "TemplateCropRotation", new Double(crop.getCropSetRotation())));
			elem.appendChild(XmlUtils.createNode(doc, "TemplateCropType", new Integer(crop.getCropType())));
			elem.appendChild(XmlUtils.createNode(doc, "TemplateCropParent", new Integer(crop.getParent())));
			elem.appendChild(XmlUtils.createNode(doc, "TemplateCropOrderNum", new Integer(crop.getOrderFileNumber())));
			elem.appendChild(XmlUtils.createNode(doc, "TemplateCropImageSizeID", crop.getImageSizeID()));
			elem.appendChild(XmlUtils.createNode(doc, "TemplateCropCustomerStatus", new Integer(crop.getCustomerCropStatus())));
		}
		return (elem);
	}



	// INNER INTERFACE
	public static interface CropSetSavedNotify {
		/**
		 * Receives the name given to cropSetSaved and the crop that was saved.
		 */
		public void cropSetSavedNotify(String strMsg, CropSet cSetSaved);
	}
}
