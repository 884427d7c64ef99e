/*
 * Keeps one outline shape (rectangle, ellipse or general path) for an ImageArea and turns it into
 * three JPEG files: a frame image, a frame mask and an image mask, drawn at the canvas size scaled
 * by HIGH_RES_DPI and rotated by the layer rotation. The shape is built from a saved XML element
 * or given directly, and is written back with appendXML. resizeShape changes the shared shape
 * object in place, so the mask generators stretch it to buffer coordinates and restore it to the
 * layer position in their finally blocks. generateMaskImages picks the plain path or the user-mask
 * path, and both check the save manager's stop request between steps.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.XmlUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The value in shapeType decides how shape is cast and resized, so the two fields must stay in
 * step; setShape, setShapeType and the create methods all set them together.
 */
public class ImageAreaShape {

	public static final String SHAPE_TYPE_RECTANGLE = "rectangle";
	public static final String SHAPE_TYPE_ELLIPSE = "ellipse";
	public static final String SHAPE_TYPE_GENERAL_PATH = "general-path";
	/**
	 * Scales canvas sizes to output pixels; for example, a canvas width of 8 gives 2000 pixels
	 * across before the layer's percentage width is applied.
	 */
	public static final double HIGH_RES_DPI = 250D;

	protected String shapeType = null;
	protected Shape shape = null;
	protected ImageArea iArea = null;

	public ImageAreaShape(Shape shape, ImageArea ia) {
		iArea = ia;
		setShape(shape);
	}

	/**
	 * A null element gives the default rectangle, and any unknown ShapeType falls back to a
	 * rectangle. For a general path, only the type is set here and shape is left as it was, so it
	 * stays null until setShape is called or, for a TextImage area, resizeShape takes the text
	 * shape.
	 */
	public ImageAreaShape(Element elem, ImageArea ia) throws Exception {
		iArea = ia;

		if (elem == null) {
			createRectangleShape();
		} else {
			shapeType = XmlUtils.getNodeValue(elem, "ShapeType");

			if (SHAPE_TYPE_ELLIPSE.equals(shapeType)) {
				createEllipseShape();
			} else if (SHAPE_TYPE_GENERAL_PATH.equals(shapeType)) {
				openGeneralPath(elem);
			} else {
				createRectangleShape();
			}
		}
	}

	/**
	 * The type comes from the runtime class of the shape, so any shape that is neither a
	 * Rectangle2D nor an Ellipse2D (an Area, a GeneralPath, a Polygon) is treated as a general
	 * path.
	 */
	public void setShape(Shape s) {
		shape = s;

		if (shape instanceof Rectangle2D) {
			shapeType = SHAPE_TYPE_RECTANGLE;
		} else if (shape instanceof Ellipse2D) {
			shapeType = SHAPE_TYPE_ELLIPSE;
		} else {
			shapeType = SHAPE_TYPE_GENERAL_PATH;
		}
	}

	/**
	 * Returns a new object of the matching kind, so callers can change the copy without moving
	 * this shape; an ellipse is copied through its bounding frame.
	 */
	public Shape cloneShape() {
		if (shape instanceof Rectangle2D) {
			Rectangle2D r2 = new Rectangle2D.Double();
			r2.setRect((Rectangle2D) shape);
			return r2;
		} else if (shape instanceof Ellipse2D) {
			Ellipse2D r2 = new Ellipse2D.Double();
			r2.setFrame(((Ellipse2D) shape).getBounds2D());
			return r2;
		} else {
			return new GeneralPath(shape);
		}
	}

	private void createRectangleShape() {
		// A 1x1 placeholder at (1,1); callers are expected to call resizeShape before drawing it.
		shape = new Rectangle2D.Double(1D, 1D, 1D, 1D);
		shapeType = SHAPE_TYPE_RECTANGLE;
	}

	private void createEllipseShape() {
		shape = new Ellipse2D.Double(1D, 1D, 1D, 1D);
		shapeType = SHAPE_TYPE_ELLIPSE;
	}

	private void openGeneralPath(Element elem) {
		shapeType = SHAPE_TYPE_GENERAL_PATH;
	}

	public Shape getShape() {
		return shape;
	}

	/**
	 * Rectangle and ellipse replace the shape with a fresh placeholder, while any other value only
	 * relabels the type and keeps the current shape, which resizeShape later wraps in a
	 * GeneralPath.
	 */
	public Shape setShapeType(String type) {
		if (SHAPE_TYPE_ELLIPSE.equals(type)) {
			createEllipseShape();
		} else if (SHAPE_TYPE_RECTANGLE.equals(type)) {
			createRectangleShape();
		} else {
			shapeType = SHAPE_TYPE_GENERAL_PATH;
		}

		return shape;
	}

	public Shape resizeShape(Rectangle2D area) {
		// Rectangles and ellipses are changed in place through a cast, which relies on shape
		// really being of the type named by shapeType.
		if (SHAPE_TYPE_RECTANGLE.equals(shapeType)) {
			((Rectangle2D) shape).setRect(area.getX(), area.getY(),
					area.getWidth(), area.getHeight());
		} else if (SHAPE_TYPE_ELLIPSE.equals(shapeType)) {
			((Ellipse2D) shape).setFrame(area.getX(), area.getY(),
					area.getWidth(), area.getHeight());
		} else {
			// A text area's outline is taken fresh from the TextImage, replacing whatever path was
			// held before.
			if (iArea instanceof TextImage) {
				shape = ((TextImage) iArea).getTextShape();
			}

			if (!(shape instanceof GeneralPath) && !(shape instanceof Area)) {
				shape = new GeneralPath(shape);
			}

			// The path is scaled about the origin, which also moves its corner, so the bounds are
			// measured again after scaling before translating. For example, bounds of 10x20 at
			// (5,5) fitted to 100x100 at (0,0) scale by (10,5) to land at (50,25), then move by
			// (-50,-25). Bounds of zero width or height make the scale infinite or NaN.
			Rectangle2D bounds = shape.getBounds2D();
			AffineTransform trans = new AffineTransform();
			double scaleW = area.getWidth() / bounds.getWidth();
			double scaleH = area.getHeight() / bounds.getHeight();

			trans.scale(scaleW, scaleH);

			if (shape instanceof GeneralPath) {
				((GeneralPath) shape).transform(trans);
			} else if (shape instanceof Area) {
				((Area) shape).transform(trans);
			}

			trans = new AffineTransform();
			bounds = shape.getBounds2D();

			double transX = area.getX() - bounds.getX();
			double transY = area.getY() - bounds.getY();

			trans.translate(transX, transY);

			if (shape instanceof GeneralPath) {
				((GeneralPath) shape).transform(trans);
			} else if (shape instanceof Area) {
				((Area) shape).transform(trans);
			}
		}

		return shape;
	}

	public void generateMaskImages() throws Exception {
		if (getNeedsMask()) {
			generateRotatedMaskImages();
		}
	}

	/**
	 * A mask is skipped only for an unrotated rectangle with no user mask file; any other
	 * combination needs the rendered masks.
	 */
	public boolean getNeedsMask() {
		return !(SHAPE_TYPE_RECTANGLE.equals(shapeType) && iArea.getLayer()
				.getLayerRotation() == 0f && iArea.getUserMaskFile() == null);
	}

	/**
	 * Saves and restores the Graphics2D transform so a translate and rotate can be undone exactly;
	 * every pop must follow a push on the same stack.
	 */
	private class TransformStack {
		private Stack stack = null;
		private Graphics2D graphics = null;

		public TransformStack(Graphics2D g) {
			graphics = g;
			stack = new Stack();
		}

		public void push() {
			stack.push(graphics.getTransform());
		}

		public void pop() {
			graphics.setTransform((AffineTransform) stack.pop());
		}
	}

	private void setRenderingHints(Graphics2D g2) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_NORMALIZE);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_ENABLE);
	}

	/**
	 * A smaller set of hints than setRenderingHints, used by the user-mask path; it leaves
	 * interpolation, dithering and rendering quality at their defaults.
	 */
	private void setRenderingHintsForUserMasks(Graphics2D g2) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	/**
	 * Thrown between drawing steps when a stop is requested, and caught inside the same generator
	 * so the interruption ends the method quietly.
	 */
	private static class SaveInterruptedException extends Exception {
		final ImageAreaShape owner;

		public SaveInterruptedException(ImageAreaShape shape) {
			super("Save interrupted");
			owner = shape;
		}
	}

	/**
	 * Writes the frame file, the frame mask and the image mask in that order, counting each one
	 * with incrementSavedFiles. Each image is drawn into foreBuffer, sized to the rotated bounds
	 * of the bordered shape. When the area has an image, foreBuffer is copied into backBuffer at
	 * the offset from getRotatedImageSize and that is saved instead.
	 */
	private void generateRotatedMaskImages() throws Exception {
		TemplateDesigner td = iArea.getLayer().getCanvas()
				.getTemplateDesigner();
		CompositeSaveManager saveManager = td.getSaveManager();

		if (saveManager.getStopRequest()) {
			return;
		}

		// A user mask file, or an unrotated ellipse, goes through the user-mask path, which draws
		// opacity masks.
		if (iArea.getUserMaskFile() != null
				|| (shapeType == SHAPE_TYPE_ELLIPSE && iArea.getLayer()
						.getLayerRotation() == 0f)) {
			generateRotatedMasksWithUserMasks();
			return;
		}

		BufferedImage foreBuffer = null;
		BufferedImage backBuffer = null;
		Graphics2D foreBufferGraphics = null;
		Graphics2D backBufferGraphics = null;

		Layer layer = iArea.getLayer();

		try {

			Rectangle2D r, rotRec;

			float rotation = layer.getLayerRotation();
			boolean hasImage = iArea.getImageData() != null;

			// Layer position is held as fractions of the canvas. For example, a canvas width of 8
			// times 250 is 2000, and a percentage width of 0.5 gives dbW of 1000.
			double dbW = (layer.getCanvas().getCanvasWidth() * HIGH_RES_DPI)
					* layer.getLayerPercentagePosition().getWidth();
			double dbH = (layer.getCanvas().getCanvasHeight() * HIGH_RES_DPI)
					* layer.getLayerPercentagePosition().getHeight();
			double dbX = (layer.getCanvas().getCanvasWidth() * HIGH_RES_DPI)
					* layer.getLayerPercentagePosition().getX();
			double dbY = (layer.getCanvas().getCanvasHeight() * HIGH_RES_DPI)
					* layer.getLayerPercentagePosition().getY();

			float borderStrokeSize = iArea.getBorderSize();
			// The on-screen stroke width is turned into a fraction of the on-screen canvas width
			// and applied to the high-resolution width. For example, 4 pixels over 800 is 0.005,
			// which times 2000 gives a 10-pixel stroke and a borderOffset of 5.
			double borderSizePerct = layer.getCanvas().getPixelStrokeSize(
					borderStrokeSize)
					/ layer.getCanvas().getSize().getWidth();

			borderStrokeSize = (float) ((layer.getCanvas().getCanvasWidth() * HIGH_RES_DPI) * borderSizePerct);
			BasicStroke borderStroke = new BasicStroke(borderStrokeSize);
			double borderOffset = borderStrokeSize / 2f;

			Rectangle2D mer = new Rectangle2D.Double(dbX, dbY, dbW, dbH);

			rotRec = getRotatedImageSize(mer, borderOffset, iArea.getCropSet(),
					iArea.getImageData(), rotation);

			r = new Rectangle2D.Double(0, 0, dbW, dbH);
			// drawShape and fillShape are copied into separate GeneralPaths so the resizeShape in
			// finally, which changes shape in place, does not move them.
			resizeShape(r);

			GeneralPath drawShape = new GeneralPath(shape);

			r = new Rectangle2D.Double(0, 0, dbW + borderStrokeSize, dbH
					+ borderStrokeSize);
			Rectangle2D drawBounds = ImageUtils.getRotatedBounds(r, rotation);

			r = new Rectangle2D.Double(0, 0, dbW, dbH);
			resizeShape(r);

			GeneralPath fillShape = new GeneralPath(shape);

			r = new Rectangle2D.Double(0, 0, dbW + borderStrokeSize, dbH
					+ borderStrokeSize);
			r = ImageUtils.getRotatedBounds(r, rotation);

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// The buffer covers the rotated bounds of the shape plus a full stroke width, so a
			// border half outside the shape is not clipped.
			foreBuffer = new BufferedImage((int) Math.round(r.getWidth()),
					(int) Math.round(r.getHeight()),
					BufferedImage.TYPE_INT_RGB);
			backBuffer = new BufferedImage((int) Math.round(rotRec.getWidth()),
					(int) Math.round(rotRec.getHeight()),
					BufferedImage.TYPE_INT_RGB);

			backBufferGraphics = backBuffer.createGraphics();
			foreBufferGraphics = foreBuffer.createGraphics();

			setRenderingHints(foreBufferGraphics);
			setRenderingHints(backBufferGraphics);

			TransformStack backStack = new TransformStack(backBufferGraphics);
			TransformStack foreStack = new TransformStack(foreBufferGraphics);

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			r = new Rectangle2D.Double(0, 0, dbW + borderStrokeSize, dbH
					+ borderStrokeSize);

			// Centres the padded, unrotated rectangle inside its rotated bounds, then moves in by
			// half a stroke. At zero rotation the bounds equal the rectangle, so transx is just
			// borderOffset.
			double transx = ((drawBounds.getWidth() - r.getWidth()) / 2d)
					+ borderOffset;
			double transy = ((drawBounds.getHeight() - r.getHeight()) / 2d)
					+ borderOffset;

			r = new Rectangle2D.Double(0, 0, dbW, dbH);

			foreBufferGraphics.setColor(iArea.getBorderColor());
			foreBufferGraphics.fillRect(0, 0, foreBuffer.getWidth(),
					foreBuffer.getHeight());

			foreBufferGraphics.fill(new Rectangle(0, 0, foreBuffer.getWidth(),
					foreBuffer.getHeight()));

			// The clean transform is saved before translate and rotate so each later mask can
			// start from it again.
			foreStack.push();

			foreBufferGraphics.translate(transx, transy);
			foreBufferGraphics.rotate(Math.toRadians(rotation),
					r.getWidth() / 2d, r.getHeight() / 2d);

			// With full opacity and an image, the fill uses the border colour; otherwise the layer
			// colour shows through.
			foreBufferGraphics.setColor((layer.getOpacity() == 1
					&& hasImage ? iArea.getBorderColor() : layer.getColor()));
			foreBufferGraphics.fill(fillShape);

			foreBufferGraphics.setStroke(borderStroke);

			foreBufferGraphics.setColor(iArea.getBorderColor());
			foreBufferGraphics.draw(drawShape);

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			File f = iArea.getImageFrameFile();
			if (f == null) {
				f = iArea.createImageFrameFile();
			}

			backBufferGraphics.setColor(iArea.getBorderColor());

			backBufferGraphics.fillRect(0, 0, backBuffer.getWidth(),
					backBuffer.getHeight());

			// negligible shear on the back buffer transform before drawing
			backBufferGraphics.shear(0.000001D, 0.000001D);
			backStack.push();
			backBufferGraphics.translate(rotRec.getX(), rotRec.getY());
			backBufferGraphics.drawImage(foreBuffer, 0, 0, null);

			backStack.pop();

			// Images with photo content are saved at the padded back-buffer size; colour-only
			// areas save the shape-sized buffer.
			saveImage(hasImage ? backBuffer : foreBuffer, f);

			saveManager.incrementSavedFiles();

			// Restores the untransformed state so the white background fill below covers the whole
			// buffer.
			foreStack.pop();

			foreBufferGraphics.setColor(Color.white);
			foreBufferGraphics.fillRect(0, 0, foreBuffer.getWidth(),
					foreBuffer.getHeight());

			foreStack.push();
			foreBufferGraphics.translate(transx, transy);
			foreBufferGraphics.rotate(Math.toRadians(rotation),
					r.getWidth() / 2d, r.getHeight() / 2d);

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// Grey level for the frame mask fill. With a transparent layer colour it is white. At
			// opacity 0.8 it is 204 with an image and 51 without, and at full opacity with no
			// image it is black.
			Color c = Color.white;

			if (layer.getColor().getAlpha() == 0) {
				c = Color.white;
			} else if (layer.getOpacity() != 1) {
				int fc = Math.round(255 * layer.getOpacity());
				if (!hasImage) {
					fc = Math.round(255 * (1 - layer.getOpacity()));
					c = new Color(fc, fc, fc);
				} else {
					c = new Color(fc, fc, fc);
				}
			} else if (!hasImage) {
				c = Color.black;
			}

			foreBufferGraphics.setColor(c);
			foreBufferGraphics.fill(fillShape);

			foreBufferGraphics.setColor(Color.black);
			foreBufferGraphics.draw(drawShape);

			backBufferGraphics.setColor(Color.white);
			backBufferGraphics.fillRect(0, 0, backBuffer.getWidth(),
					backBuffer.getHeight());

			backStack.push();
			backBufferGraphics.translate(rotRec.getX(), rotRec.getY());
			backBufferGraphics.drawImage(foreBuffer, 0, 0, null);
			backStack.pop();

			saveImage(hasImage ? backBuffer : foreBuffer,
					iArea.getImageFrameMaskFile());

			saveManager.incrementSavedFiles();

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			foreStack.pop();

			foreBufferGraphics.setColor(Color.white);
			foreBufferGraphics.fillRect(0, 0, foreBuffer.getWidth(),
					foreBuffer.getHeight());

			foreStack.push();

			foreBufferGraphics.translate(transx, transy);
			foreBufferGraphics.rotate(Math.toRadians(rotation),
					r.getWidth() / 2d, r.getHeight() / 2d);

			// The image mask fill is black unless the layer colour is fully transparent; then it
			// is grey from 1 minus opacity, for example 64 at opacity 0.75.
			c = Color.black;

			if (layer.getColor().getAlpha() == 0) {
				int fc = Math.round(255 * (1 - layer.getOpacity()));
				c = new Color(fc, fc, fc);
			}

			foreBufferGraphics.setColor(c);
			foreBufferGraphics.fill(fillShape);
			foreBufferGraphics.setColor(Color.black);

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			f = iArea.getImageMaskFile();

			if (f == null) {
				f = iArea.createImageMaskFile();
			}

			backBufferGraphics.setColor(Color.white);
			backBufferGraphics.fillRect(0, 0, backBuffer.getWidth(),
					backBuffer.getHeight());

			backStack.push();
			backBufferGraphics.translate(rotRec.getX(), rotRec.getY());
			backBufferGraphics.drawImage(foreBuffer, 0, 0, null);
			backStack.pop();

			foreStack.pop();

			saveImage(hasImage ? backBuffer : foreBuffer, f);

			saveManager.incrementSavedFiles();

		} catch (SaveInterruptedException si) {
			return;
		} finally {
			if (foreBufferGraphics != null) {
				foreBufferGraphics.dispose();
				foreBufferGraphics = null;
			}

			if (backBufferGraphics != null) {
				backBufferGraphics.dispose();
				backBufferGraphics = null;
			}

			if (foreBuffer != null) {
				foreBuffer.flush();
				foreBuffer = null;
			}

			if (backBuffer != null) {
				backBuffer.flush();
				backBuffer = null;
			}

			// Runs on success, interruption and error alike, so the shared shape always returns to
			// layer coordinates after being stretched to buffer size.
			resizeShape(layer.getLayerPosition());
		}
	}

	/**
	 * Produces the same three files as the plain path, but also builds opacityMask, a padded
	 * shape-sized image into which a user mask can be applied by iArea.applyMask. That image is
	 * drawn into bi for the frame mask and, inverted or filled, for the image mask. g2 keeps a
	 * translate and rotate that are undone and redone by hand between stages, so any changes must
	 * keep each undo the exact reverse of the matching transform.
	 */
	private void generateRotatedMasksWithUserMasks() throws Exception {

		TemplateDesigner td = iArea.getLayer().getCanvas()
				.getTemplateDesigner();
		CompositeSaveManager saveManager = td.getSaveManager();

		Graphics2D g2 = null;
		Graphics2D bi2G = null;
		Graphics2D gRot = null;
		BufferedImage bi = null;
		BufferedImage bi2 = null;
		BufferedImage opacityMask = null;

		Layer layer = iArea.getLayer();

		try {
			Rectangle2D rotRec;

			float rotation = layer.getLayerRotation();
			boolean hasImage = iArea.getImageData() != null;

			boolean tilted = rotation != 0;

			double dbW = (layer.getCanvas().getCanvasWidth() * HIGH_RES_DPI)
					* layer.getLayerPercentagePosition().getWidth();
			double dbH = (layer.getCanvas().getCanvasHeight() * HIGH_RES_DPI)
					* layer.getLayerPercentagePosition().getHeight();
			double dbX = (layer.getCanvas().getCanvasWidth() * HIGH_RES_DPI)
					* layer.getLayerPercentagePosition().getX();
			double dbY = (layer.getCanvas().getCanvasHeight() * HIGH_RES_DPI)
					* layer.getLayerPercentagePosition().getY();

			float borderStrokeSize = iArea.getBorderSize();

			DigitalCanvas dc = layer.getCanvas();
			double borderSizePerct = dc.getPixelStrokeSize(borderStrokeSize)
					/ layer.getCanvas().getSize().getWidth();

			borderStrokeSize = (float) ((layer.getCanvas().getCanvasWidth() * HIGH_RES_DPI) * borderSizePerct);
			BasicStroke borderStroke = new BasicStroke(borderStrokeSize);
			double borderOffset = borderStrokeSize / 2f;

			Rectangle2D r = null;

			Rectangle2D mer = new Rectangle2D.Double(dbX, dbY, dbW, dbH);

			// Width and height are rounded here, so both drawShape and fillShape sit on
			// whole-pixel sizes.
			r = new Rectangle2D.Double(0, 0, Math.round(dbW), Math.round(dbH));

			// With no rotation, the back buffer is the padded area at the origin and no crop
			// geometry is used.
			if (rotation != 0) {
				rotRec = getRotatedImageSize(mer, borderOffset,
						iArea.getCropSet(), iArea.getImageData(), rotation);
			} else {
				rotRec = new Rectangle2D.Double(0, 0, dbW + borderOffset * 2,
						dbH + borderOffset * 2);
			}

			resizeShape(r);

			GeneralPath drawShape = new GeneralPath(shape);

			r = new Rectangle2D.Double(0, 0, dbW + borderStrokeSize, dbH
					+ borderStrokeSize);

			Rectangle2D drawBounds = ImageUtils.getRotatedBounds(r, rotation);

			r = new Rectangle2D.Double(0, 0, Math.round(dbW), Math.round(dbH));

			resizeShape(r);

			GeneralPath fillShape = new GeneralPath(shape);

			r = new Rectangle2D.Double(0, 0, dbW + borderStrokeSize, dbH
					+ borderStrokeSize);

			r = ImageUtils.getRotatedBounds(r, rotation);

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			bi = new BufferedImage((int) Math.round(r.getWidth()),
					(int) Math.round(r.getHeight()),
					BufferedImage.TYPE_INT_RGB);
			bi2 = new BufferedImage((int) Math.round(rotRec.getWidth()),
					(int) Math.round(rotRec.getHeight()),
					BufferedImage.TYPE_INT_RGB);

			bi2G = bi2.createGraphics();
			g2 = bi.createGraphics();

			setRenderingHintsForUserMasks(g2);
			setRenderingHintsForUserMasks(bi2G);

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// Rotated user masks with no border are drawn without antialiasing on both buffers.
			if (tilted && iArea.getBorderSize() == 0
					&& iArea.getUserMaskFile() != null) {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_OFF);
				bi2G.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_OFF);
			}

			// create base image
			r = new Rectangle2D.Double(0, 0, dbW + borderStrokeSize, dbH
					+ borderStrokeSize);

			double transx = ((drawBounds.getWidth() - r.getWidth()) / 2d)
					+ borderOffset;
			double transy = ((drawBounds.getHeight() - r.getHeight()) / 2d)
					+ borderOffset;

			r = new Rectangle2D.Double(0, 0, dbW, dbH);

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			g2.setColor(iArea.getBorderColor());
			g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());

			g2.translate(transx, transy);
			g2.rotate(Math.toRadians(rotation), r.getWidth() / 2d,
					r.getHeight() / 2d);

			// The border colour is used only for a fully opaque image area without a user mask;
			// otherwise the layer colour fills the shape.
			g2.setColor((layer.getOpacity() == 1
					&& iArea.getUserMaskFile() == null && hasImage ? iArea
					.getBorderColor() : layer.getColor()));

			g2.fill(fillShape);

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// Draw a border
			if (iArea.getBorderSize() > 0) {

				g2.setStroke(borderStroke);
				g2.setColor(iArea.getBorderColor());
				g2.draw(drawShape);

			} else if (tilted && iArea.getUserMaskFile() != null
					&& layer.getColor().getAlpha() != 0) {
				// create a 1px wide frame around the shape
				float hack_borderStrokeSize = 1;

				// Converts one screen pixel to high-resolution pixels the same way the border
				// stroke is converted. This stroke is drawn in the current colour, which is the
				// fill colour set above.
				double hack_borderSizePerct = dc
						.getPixelStrokeSize(hack_borderStrokeSize)
						/ layer.getCanvas().getSize().getWidth();

				hack_borderStrokeSize = (float) ((layer.getCanvas()
						.getCanvasWidth() * HIGH_RES_DPI) * hack_borderSizePerct);
				BasicStroke hack_borderStroke = new BasicStroke(
						hack_borderStrokeSize);

				g2.setStroke(hack_borderStroke);
				g2.draw(drawShape);

			}

			File f = iArea.getImageFrameFile();

			// save colored (mask + image)

			if (f == null) {
				f = iArea.createImageFrameFile();
			}

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// The transformed frame image is placed into the padded bi2 at rotRec's offset; the
			// translate is reversed afterwards so bi2G stays at identity for the later copies.
			bi2G.setColor(iArea.getBorderColor());
			bi2G.fillRect(0, 0, bi2.getWidth(), bi2.getHeight());
			bi2G.translate(rotRec.getX(), rotRec.getY());
			bi2G.drawImage(bi, 0, 0, null);
			bi2G.translate(-rotRec.getX(), -rotRec.getY());

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			saveImage(hasImage ? bi2 : bi, f);

			saveManager.incrementSavedFiles();

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// Undoes the earlier transform in reverse order, rotate first and then translate, so
			// the white fill below covers all of bi.
			g2.rotate(Math.toRadians(-rotation), r.getWidth() / 2d,
					r.getHeight() / 2d);
			g2.translate(-transx, -transy);

			g2.setColor(Color.white);
			g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());

			// Moves back by half a stroke and shifts the pivot to match, because opacityMask is
			// padded by borderOffset on every side and is drawn at (0,0).
			g2.translate(transx - borderOffset, transy - borderOffset);
			g2.rotate(Math.toRadians(rotation), r.getWidth() / 2d + borderOffset,
					r.getHeight() / 2d + borderOffset);

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// create an opacity-mask to apply to this image
			opacityMask = new BufferedImage((int) (Math.round(r.getWidth()) + borderOffset
					* 2), (int) (Math.round(r.getHeight()) + borderOffset * 2),
					BufferedImage.TYPE_INT_RGB);
			// opacityMask is the rounded shape size plus a full stroke width in each direction.
			gRot = opacityMask.createGraphics();

			setRenderingHintsForUserMasks(gRot);

			// When unrotated, bi is painted black over an area the size of opacityMask before the
			// mask is laid on it.
			if (!tilted) {
				g2.setColor(Color.black);
				g2.fillRect(0, 0, opacityMask.getWidth(), opacityMask.getHeight());
			}

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			if (tilted && iArea.getBorderSize() == 0
					&& iArea.getUserMaskFile() != null) {
				gRot.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_OFF);
			}

			// Shifts drawing inward so the unpadded fillShape sits centred in the padded mask.
			gRot.translate(borderOffset, borderOffset);

			// The same grey rule as the plain path, without the transparent-colour case. For
			// example, opacity 0.5 gives 128 both with and without an image.
			Color c = Color.white;
			if (layer.getOpacity() != 1) {
				int fc = Math.round(255 * layer.getOpacity());
				if (!hasImage) {
					fc = Math.round(255 * (1 - layer.getOpacity()));
					c = new Color(fc, fc, fc);
				} else {
					c = new Color(fc, fc, fc);
				}
			} else if (!hasImage) {
				c = Color.black;
			}

			gRot.setColor(c);

			gRot.fill(fillShape);

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			if (layer.getColor().getAlpha() > 0
					&& iArea.getUserMaskFile() != null) {
				// mask has color
				Rectangle2D fillRect = fillShape.getBounds2D();
				// applyMask gets the fill bounds in padded mask coordinates, hence the half-stroke
				// shift.
				fillRect.setRect(fillRect.getX() + borderOffset,
						fillRect.getY() + borderOffset, fillRect.getWidth(),
						fillRect.getHeight());

				// The masked result is redrawn into a new TYPE_INT_RGB image so later drawing and
				// JPEG saving work on a plain RGB buffer whatever applyMask returned.
				opacityMask = iArea.applyMask(opacityMask, fillRect, true, true);

				// copy data from opacityMask
				BufferedImage binew = new BufferedImage(
						opacityMask.getWidth(), opacityMask.getHeight(),
						BufferedImage.TYPE_INT_RGB);

				Graphics2D gBinew = (Graphics2D) binew.getGraphics();

				setRenderingHintsForUserMasks(gBinew);

				gBinew.drawImage(opacityMask, 0, 0, null);

				gBinew.dispose();
				opacityMask.flush();

				opacityMask = binew;

				binew = null;

			} else if (iArea.getUserMaskFile() != null) {
				// mask has no color, just user-mask
				gRot.setColor(Color.white);
				// With a user mask but a transparent layer colour, the whole bounding box is
				// whitened here and the user mask is applied later, at the image-mask stage.
				Rectangle2D fillRect = fillShape.getBounds2D();
				gRot.fill(fillRect);

			} else if (iArea.getUserMaskFile() == null) {
				// mask has no color, no user-mask
				gRot.setColor(Color.white);

				Rectangle2D fillRect = fillShape.getBounds2D();
				// For an ellipse, the white box grows by half a stroke on every side so the border
				// ring is also covered.
				if (shapeType.equals(SHAPE_TYPE_ELLIPSE)) {
					fillRect.setRect(fillRect.getX() - borderOffset,
							fillRect.getY() - borderOffset, fillRect.getWidth()
									+ borderStrokeSize, fillRect.getHeight()
									+ borderStrokeSize);
				}

				gRot.fill(fillRect);

				if (layer.getColor().getAlpha() > 0) {
					gRot.setColor(c);
					gRot.fill(fillShape);
				}
			}

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// Fresh graphics are taken because opacityMask may have been replaced by applyMask
			// above.
			gRot.dispose();
			gRot = (Graphics2D) opacityMask.getGraphics();

			// draw the borders
			setRenderingHintsForUserMasks(gRot);

			// suppress antialiased edges when rotated
			if (tilted && iArea.getBorderSize() == 0
					&& iArea.getUserMaskFile() != null) {
				gRot.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_OFF);
			}

			gRot.setStroke(borderStroke);
			gRot.translate(borderOffset, borderOffset);

			// A real border shows as black in the frame mask; without one, the outline is whitened
			// to soften the edge.
			if (iArea.getBorderSize() > 0) {
				gRot.setColor(Color.black);
			} else {
				gRot.setColor(Color.white);
			}

			gRot.draw(drawShape);

			// Lays the opacity mask onto bi through g2's rotated transform, so the mask is rotated
			// with the shape.
			g2.drawImage(opacityMask, 0, 0, null);

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			bi2G.setColor(Color.white);
			bi2G.fillRect(0, 0, bi2.getWidth(), bi2.getHeight());
			bi2G.translate(rotRec.getX(), rotRec.getY());
			bi2G.drawImage(bi, 0, 0, null);
			bi2G.translate(-rotRec.getX(), -rotRec.getY());

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// Saves the frame mask file, which has no create fallback here, unlike the frame and
			// image mask files.
			saveImage(hasImage ? bi2 : bi, iArea.getImageFrameMaskFile());
			saveManager.incrementSavedFiles();

			// fill the opacity-mask
			gRot.setColor(c);
			// Refills the shape with the grey level so the opacity mask can be reused for the
			// image-mask stage.
			gRot.fill(fillShape);

			gRot.dispose();

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// undo the rotation and translation on g2
			g2.rotate(Math.toRadians(-rotation), r.getWidth() / 2d + borderOffset, r.getHeight()
					/ 2d + borderOffset);
			// Reverses the padded transform from above, again in reverse order of the calls that
			// set it.
			g2.translate(-transx + borderOffset, -transy + borderOffset);

			// A rotated user mask starts the image mask on white; every other case starts on
			// black.
			if (tilted && iArea.getUserMaskFile() != null) {
				g2.setColor(Color.white);
			} else {
				g2.setColor(Color.black);
			}

			g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// Restores the unpadded transform used for the frame image, so fillShape lines up with
			// the earlier stages.
			g2.translate(transx, transy);
			g2.rotate(Math.toRadians(rotation), r.getWidth() / 2d, r.getHeight() / 2d);

			if (layer.getColor().getAlpha() > 0) {
				g2.setColor(c);
				g2.fill(fillShape);

			}

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			if (layer.getColor().getAlpha() == 0
					&& iArea.getUserMaskFile() != null) {
				// mask has no color, apply the user-mask to the opacity-mask
				Rectangle2D fillRect = fillShape.getBounds2D();
				fillRect.setRect(fillRect.getX() + borderOffset,
						fillRect.getY() + borderOffset, fillRect.getWidth(),
						fillRect.getHeight());
				// With a transparent layer colour, the user mask is applied now to the opacity
				// mask and copied into a fresh RGB image as before.
				opacityMask = iArea.applyMask(opacityMask, fillRect, true, true);

				// copy
				BufferedImage binew = new BufferedImage(
						opacityMask.getWidth(), opacityMask.getHeight(),
						BufferedImage.TYPE_INT_RGB);
				Graphics2D gBinew = (Graphics2D) binew.getGraphics();

				setRenderingHintsForUserMasks(gBinew);

				gBinew.drawImage(opacityMask, 0, 0, null);
				gBinew.dispose();
				opacityMask.flush();
				opacityMask = binew;

				binew = null;
			} else if (iArea.getUserMaskFile() != null) {

				if (!tilted) {

					gRot.setColor(Color.black);

					Rectangle2D fillRect = fillShape.getBounds2D();
					gRot.fill(fillRect);

					g2.setColor(c);
					g2.fill(fillShape);

				} else {

					gRot.setColor(Color.black);

					Rectangle2D fillRect = fillShape.getBounds2D();
					gRot.fill(fillRect);

					g2.setColor(Color.white);
					g2.fill(fillShape);

				}

			} else if (iArea.getUserMaskFile() == null) {
				// Without a user mask, the bounding box goes black and the shape is filled white
				// or grey; the inversion below turns this into a black shape on a light
				// background.
				g2.setColor(Color.black);

				Rectangle2D fillRect = fillShape.getBounds2D();
				g2.fill(fillRect);

				if (layer.getColor().getAlpha() > 0) {
					g2.setColor(Color.white);
				} else {
					g2.setColor(c);
				}

				g2.fill(fillShape);

			}

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// Three outcomes: a rotated, coloured user mask gets a black shape; any other user
			// mask case draws the inverted opacity mask; without a user mask, bi itself is
			// inverted.
			if (iArea.getUserMaskFile() != null && tilted
					&& layer.getColor().getAlpha() != 0) {
				// fill the shape black
				g2.setColor(Color.black);
				g2.fill(fillShape);

			} else if (iArea.getUserMaskFile() != null) {
				// invert opacity-mask
				opacityMask = invertColor(opacityMask);
				g2.drawImage(opacityMask, 0, 0, null);

			} else {
				// invert image-mask
				bi = invertColor(bi);
				// Draws the inverted copy onto the old bi, then moves g2 onto the inverted image
				// so the outline below and the copy into bi2 use it.
				g2.drawImage(bi, 0, 0, null);
				// The new graphics keep the transform, hints and stroke but not the colour, which
				// the next branch sets before drawing.
				g2 = retargetGraphics(g2, bi);

			}

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// For rotated, coloured user masks, a one-screen-pixel white outline is drawn in place
			// of the border.
			if (tilted && (iArea.getUserMaskFile() != null)
					&& layer.getColor().getAlpha() != 0) {
				// create a 1px wide frame around the shape
				float hack_borderStrokeSize = 1;

				double hack_borderSizePerct = dc
						.getPixelStrokeSize(hack_borderStrokeSize)
						/ layer.getCanvas().getSize().getWidth();

				hack_borderStrokeSize = (float) ((layer.getCanvas()
						.getCanvasWidth() * HIGH_RES_DPI) * hack_borderSizePerct);
				BasicStroke hack_borderStroke = new BasicStroke(
						hack_borderStrokeSize);

				g2.setStroke(hack_borderStroke);

				g2.setColor(Color.white);

			} else if (iArea.getBorderSize() > 0) {
				// redraw the border
				g2.setColor(Color.black);
			} else {
				g2.setColor(Color.white);
			}

			g2.draw(drawShape);

			f = iArea.getImageMaskFile();

			if (f == null) {
				f = iArea.createImageMaskFile();
			}

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			// Copies the finished image mask into bi2 at rotRec's offset, the same way as for the
			// other two files.
			bi2G.setColor(Color.white);
			bi2G.fillRect(0, 0, bi2.getWidth(), bi2.getHeight());
			bi2G.translate(rotRec.getX(), rotRec.getY());
			bi2G.drawImage(bi, 0, 0, null);
			bi2G.translate(-rotRec.getX(), -rotRec.getY());

			if (saveManager.getStopRequest()) {
				throw new SaveInterruptedException(this);
			}

			saveImage(hasImage ? bi2 : bi, f);

			saveManager.incrementSavedFiles();

		} catch (SaveInterruptedException si) {
			return;
		} finally {
			if (g2 != null) {
				g2.dispose();
				g2 = null;
			}

			if (bi2G != null) {
				bi2G.dispose();
				bi2G = null;
			}

			if (gRot != null) {
				gRot.dispose();
				gRot = null;
			}

			if (bi != null) {
				bi.flush();
				bi = null;
			}

			if (bi2 != null) {
				bi2.flush();
				bi2 = null;
			}

			if (opacityMask != null) {
				opacityMask.flush();
				opacityMask = null;
			}

			// The shared shape goes back to layer coordinates whether the method finished, stopped
			// or failed.
			resizeShape(layer.getLayerPosition());

			// Asks the JVM to collect garbage after the large buffers are released.
			System.gc();
		}
	}

	/**
	 * Returns the size of the padded back buffer and the offset where the rotated mask buffer is
	 * drawn into it. Without image data, the size is the rotated bounds of the area at the origin.
	 */
	private Rectangle2D getRotatedImageSize(Rectangle2D area,
			double borderOffset, CropSet cSet, ImageData iData, float rotation) {
		if (iData == null) {
			Rectangle2D bounds = ImageUtils.getRotatedBounds(area, rotation);
			return new Rectangle2D.Double(0, 0, bounds.getWidth(),
					bounds.getHeight());
		}

		// The image's high-resolution pixel size, used with the crop fractions to work out the
		// crop's aspect ratio.
		Dimension dim = iData.getHighResSize();
		double dbW = dim.getWidth();
		double dbH = dim.getHeight();
		double mW = area.getWidth();
		double mH = area.getHeight();
		double tdbW, tdbH;
		double dbCropW, dbCropH;
		Rectangle2D recCrop;

		tdbW = -1d;
		tdbH = -1d;

		recCrop = cSet.getCropSetLocation();

		dbCropH = recCrop.getHeight();
		dbCropW = recCrop.getWidth();

		// Scales the cropped image to cover the mask area. For example, a 3000x2000 image, a full
		// crop and a 1000x1000 area give a ratio of 1.5, which is not below 1, so the height fits
		// at 1000 and the width becomes 1500.
		if ((dbCropW * dbW) / (dbCropH * dbH) < (mW / mH)) {
			tdbW = mW;
			tdbH = tdbW * ((dbCropH * dbH) / (dbCropW * dbW));
		} else {
			tdbH = mH;
			tdbW = tdbH * ((dbCropW * dbW) / (dbCropH * dbH));
		}

		// Dividing by the crop fractions gives the size of the whole image at that scale; a crop
		// width of 0.5 doubles tdbW.
		tdbW /= dbCropW;
		tdbH /= dbCropH;

		// The crop rectangle in scaled image coordinates, shifted by half a stroke to match the
		// padding added next.
		Rectangle2D crop = new Rectangle2D.Double(recCrop.getX() * tdbW
				+ borderOffset, recCrop.getY() * tdbH + borderOffset,
				recCrop.getWidth() * tdbW, recCrop.getHeight() * tdbH);

		tdbW += (borderOffset * 2);
		tdbH += (borderOffset * 2);

		Rectangle2D bounds = ImageUtils.getRotatedBounds(new Rectangle2D.Double(0, 0,
				tdbW, tdbH), rotation);

		// The crop corners are rotated by ImageUtils.getRotatedPoints with the crop-set rotation
		// multiplied by 100.
		Point2D[] pts = ImageUtils.getRotatedPoints(crop,
				(cSet.getCropSetRotation() * 100d));

		double transX = tdbW / 2d;
		double transY = tdbH / 2d;
		AffineTransform at = new AffineTransform();

		// Rotates about the centre of the padded image, the same pivot used for the rotated
		// bounds.
		at.rotate(Math.toRadians(rotation), transX, transY);

		Point2D[] rpts = new Point2D[8];

		// Only the four corner points are transformed; the remaining array slots stay null and are
		// not read.
		at.transform(pts, 0, rpts, 0, 4);

		double[] xpts = new double[4];

		xpts[0] = rpts[0].getX();
		xpts[1] = rpts[1].getX();
		xpts[2] = rpts[2].getX();
		xpts[3] = rpts[3].getX();

		double[] ypts = new double[4];

		ypts[0] = rpts[0].getY();
		ypts[1] = rpts[1].getY();
		ypts[2] = rpts[2].getY();
		ypts[3] = rpts[3].getY();

		// The sorted coordinates give the smallest x and y among the rotated crop corners.
		Arrays.sort(xpts);
		Arrays.sort(ypts);

		double x = xpts[0];
		double y = ypts[0];

		// Turns a centre-relative position into one inside the rotated bounds, then removes the
		// half-stroke padding.
		x -= tdbW / 2d;
		y -= tdbH / 2d;

		x += bounds.getWidth() / 2d;
		y += bounds.getHeight() / 2d;

		x -= borderOffset;
		y -= borderOffset;

		Rectangle2D r = new Rectangle2D.Double(x, y, bounds.getWidth(),
				bounds.getHeight());

		return r;

	}

	/**
	 * mkdir creates only the immediate parent directory; the image is written as JPEG at quality
	 * 0.95.
	 */
	private void saveImage(BufferedImage bi, File file) throws IOException {
		if (file.getParentFile().exists() == false) {
			file.getParentFile().mkdir();
		}

		ImageUtils.saveJPEG(bi, file, 0.95f);
	}

	/**
	 * Creates a Graphics2D on target that carries over the old hints, transform and stroke, then
	 * disposes the old one; the caller must use the returned object from then on.
	 */
	private Graphics2D retargetGraphics(Graphics2D old, BufferedImage target) {
		Graphics2D g = target.createGraphics();
		g.setRenderingHints(old.getRenderingHints());
		g.setTransform(old.getTransform());
		g.setStroke(old.getStroke());
		old.dispose();
		return g;
	}

	private BufferedImage invertColor(BufferedImage input) {
		// Maps each channel value v to 255 - v, so black becomes white and 200 becomes 55.
		RescaleOp op = new RescaleOp(-1.0f, 255.0f, null);
		return op.filter(input, null);
	}

	public void appendXML(Document doc, Element elem)
			throws ParserConfigurationException, IOException {
		Element sElem = doc.createElement("ImageAreaShape");
		elem.appendChild(sElem);

		sElem.appendChild(XmlUtils.createNode(doc, "ShapeType", shapeType));

		// For general paths, a ShapePath element is added with no children appended here.
		if (shapeType.equals(SHAPE_TYPE_GENERAL_PATH)) {
			Element path = doc.createElement("ShapePath");
			sElem.appendChild(path);
		}
	}

}
