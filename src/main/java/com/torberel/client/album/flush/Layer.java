/*
 * Models one rectangular layer of a digital canvas. It keeps the layer's place as fractions of the
 * canvas size, paints its colour fill, image areas, optional shadow and selection handles, and
 * reads and writes itself as an XML element. A drag starts with setStartingPoint, which picks a
 * move or a corner resize. Each mouseDragged event then goes to moveLocation or resizeLayer, and
 * those rewrite the position through setLayerLocation; endAction closes the drag. Two rectangles
 * share the position: location holds x, y, width and height fractions, while roundedLocation holds
 * x and y plus the right and bottom edge fractions in its width and height slots. getLayerPosition
 * combines the two into pixels, and rotation always turns about the layer centre.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.design.common.TextStyle;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Only mouseDragged does work as a MouseMotionListener; flush removes this object from the
 * canvas's listeners.
 */
public class Layer implements MouseMotionListener {

    public static final int SNAP_TOLERANCE_DEFAULT = 10;

    /** <b>type-layer</b> layer type. */
    public static final String TYPE_LAYER = "type-layer";
    /** <b>type-frame</b> layer type. */
    public static final String TYPE_FRAME = "type-frame";
    /** <b>type-text</b> layer type. */
    public static final String TYPE_TEXT = "type-text";

    /**
     * XML tag names for a layer
     */
    public static final String XML_LAYER        = "Layer";
    /**
     * Tag chosen by getBaseTag when isClientOnly is set; the XML constructor takes that flag from
     * its caller and does not read it from the tag.
     */
    public static final String XML_CLIENT_ONLY_LAYER        = "ClientOnlyLayer";
    /**
     * Child element that appendXML fills with getLayerType(), so subclasses record their own type
     * string.
     */
    public static final String XML_LAYER_TYPE   = "LayerType";
    
    // drag actions
    protected static final int MOVE                 = 0;
    /**
     * Drag action codes returned by getDragAction and kept in moveAction. MOVE is 0 and every
     * resize code is positive, so endAction's moveAction > 0 test selects resizes only; -1 means
     * no drag is active.
     */
    protected static final int RESIZE_UPPER_LEFT    = 1;
    protected static final int RESIZE_UPPER_RIGHT   = 2;
    protected static final int RESIZE_LOWER_LEFT    = 3;
    /**
     * Also used when a new layer is being drawn out: in that case the resize methods show a
     * crosshair cursor instead of the south-east one.
     */
    public static final int RESIZE_LOWER_RIGHT      = 4;

    // minimum size to shrink to
    protected static final int MIN_LAYER_WIDTH  = 10;
    /**
     * Minimums are in unzoomed pixels; both resize methods multiply them by the designer zoom
     * factor and round up before applying them.
     */
    protected static final int MIN_LAYER_HEIGHT = 10;

    // the rotation applied to this entire layer
    protected float layerRotation			= 0;

    // the opacity for the entire color fill (includes all image areas)
    protected float opacity 				= 1f;

    // the mask that is used to blend everything together
    protected File opacityMaskFile 			= null;

    /**
     * Set by setOpacity only when the value really changes, and by resetFileNameAndHighRes;
     * generateOpacityMask clears it after writing a new mask.
     */
    protected boolean opacityChanged 		= false;

    // Location
    protected Rectangle2D location          = null;
    // Ordering in the list
    protected int sequence                  = -1;
    // Image Areas
    protected ArrayList imageAreas          = new ArrayList();
    // Fill color
    protected Color color                   = null;

    /**
     * Every pixel conversion uses canvas.getSize(), so position methods need a non-null canvas;
     * flush sets it to null.
     */
    protected DigitalCanvas canvas          = null;
    /**
     * Passed on to each ImageArea and to captions created by this layer.
     */
    protected ImageProject iProj            = null;

    /**
     * Last pointer position seen. Move and resize steps work from the delta to this point and then
     * replace it, so each drag event applies only its own increment.
     */
    protected Point startingPoint           = null;

    // distance between click and corner for grab/resize
    public static final int GRAB_CORNER     = 10;

    // determine which corner is currently being dragged
    protected int moveAction                = -1;
    /**
     * At most one shadow is kept: the XML constructor keeps the last ImageShadow element it finds.
     * It is painted before the fill so it sits underneath.
     */
    protected ImageShadow iShadow           = null;
    /**
     * Width divided by height, captured by setStartingPoint at the start of a resize and used by
     * resizeLayerKeepAR for the whole drag.
     */
    protected double layerAR                = 1d;
    /**
     * Snap lines from the canvas. Indices 0 and 2 of each row are compared with x edges and
     * indices 1 and 3 with y edges in adjustForSnapToGrid. They are filled by setStartingPoint
     * only for a MOVE with snap enabled.
     */
    protected int snapPts[][]               = null;

    /**
     * When null, getLayerPosition rounds the edges from location alone; getLayerPercentages and
     * setLayerPercentages dereference it and so need it set.
     */
    protected Rectangle2D roundedLocation   = null;
    protected boolean isLayerRotating       = false;
    /**
     * Set true after each handled drag event, and cleared by setStartingPoint and endAction.
     */
    protected boolean mouseDragged          = false;

    /**
     * A separate layer on the canvas, created by addCaption and kept centred below this layer by
     * setCaptionData.
     */
    protected CaptionLayer caption = null;
    
    /**
     * Selects the XML tag in getBaseTag and suppresses the X markers when a template thumbnail is
     * being painted.
     */
    protected boolean isClientOnly = false;

    /**
     * Same as the full constructor with opacity 1 and isClientOnly false.
     */
    public Layer(DigitalCanvas canvas, int sequence, Rectangle2D location, 
	    ImageProject iProj, Color color) {
        this(canvas, sequence, location, iProj, color, false);
    }
    
    public Layer(DigitalCanvas canvas, int sequence, Rectangle2D location, 
	    ImageProject iProj, Color color, boolean isClientOnly) {
        this(canvas, sequence, location, iProj, color, 1f, isClientOnly);
    }
    
    /**
     * Stores location by reference, so setLayerLocation's setRect later changes the caller's
     * rectangle too. roundedLocation stays null until setLayerLocation or appendXML fills it.
     */
    public Layer(DigitalCanvas canvas, int sequence, Rectangle2D location, 
	    ImageProject iProj, Color color, float opacity, boolean isClientOnly) {
        this.canvas     = canvas;
        this.sequence   = sequence;
        this.location   = location;
        this.iProj      = iProj;
        this.color      = color;
        this.opacity	= opacity;
        this.isClientOnly = isClientOnly;

        // An image area uses percentages of dimension as its location
        // including the first one; this area is not the actual visible
        // portion of the canvas
        addImageArea(new Rectangle2D.Double(0, 0, 1, 1));
    }

    /**
     * Builds the layer from a saved element: sequence, position, optional rotation, colour,
     * opacity, mask path, then nested image areas and shadow. Sequence, ColorR/G/B and Opacity are
     * parsed with no null check, so a value that does not parse throws out of the constructor.
     */
    public Layer(DigitalCanvas canvas, ImageProject iProj, Element elem, boolean highRes, boolean isClientOnly) throws Exception {
        this.iProj   = iProj;
        this.canvas  = canvas;
        this.sequence = Integer.parseInt(XmlUtils.getNodeValue(elem, "Sequence"));
        this.isClientOnly = isClientOnly;

        // openLocation reads canvas size and version, which is why canvas is assigned before this
        // call.
        openLocation(elem);

        String str = XmlUtils.getNodeValue(elem, "LayerRotation");
        if (str != null) {
            layerRotation = Float.parseFloat(str);
        }

        int red    = Integer.parseInt(XmlUtils.getNodeValue(elem, "ColorR"));
        int green  = Integer.parseInt(XmlUtils.getNodeValue(elem, "ColorG"));
        int blue   = Integer.parseInt(XmlUtils.getNodeValue(elem, "ColorB"));
        int alpha  = 255;

        // ColorA is only honoured for canvas version 1.5 or later; older canvases, or a missing
        // tag, give an opaque colour (alpha 255).
        if (canvas.getCanvasVersionValue() >= 1.5) {
            String strAlpha = XmlUtils.getNodeValue(elem, "ColorA");
            if (strAlpha != null) {
                alpha  = Integer.parseInt(strAlpha);
            }
        }

        this.color = new Color(red, green, blue, alpha);

        this.opacity = Float.parseFloat(XmlUtils.getNodeValue(elem, "Opacity"));

        // mask file location
        String mask = XmlUtils.getNodeValue(elem, "OpacityMaskFile");
        // An empty value means no mask, which matches what appendXML writes when there is none.
        if (mask != null && !"".equals(mask)) {

            // With a canvas directory, only the name of the stored file is kept and resolved
            // inside that directory; without one the stored path is used as is.
            File canvasDir = getCanvas().getCanvasDir();
            if (canvasDir != null) {
                File attributeFile = canvas.getAttributeFileFromRootDir(mask);
                opacityMaskFile = new File(canvasDir, attributeFile.getName());
            } else {
                opacityMaskFile = new File(mask);
            }

        }

        // getElementsByTagName matches descendants at any depth, in document order, so areas come
        // back in the order appendXML wrote them.
        NodeList areas = elem.getElementsByTagName("ImageArea");

        for (int i = 0; i < areas.getLength(); i++) {
            Element area = (Element)areas.item(i);
            ImageArea ia = new ImageArea(iProj, area, this, highRes);
            imageAreas.add(ia);
        }

        NodeList shadow = elem.getElementsByTagName("ImageShadow");

        // Each ImageShadow element replaces the shadow before it, so only the last one survives.
        for (int i = 0; i < shadow.getLength(); i++) {
            Element shadowElem = (Element)shadow.item(i);
            iShadow = new ImageShadow(shadowElem, this, highRes);
        }
    }

    /**
     * Reads X, Y, Width and Height fractions, plus MaxX and MaxY when both are present. It fills
     * location with the position and roundedLocation with x, y and the right and bottom edges.
     */
    protected void openLocation(Element elem) {
        //  Currently, even though the values from the template file are x/y/w/h,
        //  we need to derive maxX/maxY to avoid rounding errors.
        double dbX = Double.parseDouble(XmlUtils.getNodeValue(elem, "X"));
        double dbY = Double.parseDouble(XmlUtils.getNodeValue(elem, "Y"));
        double dbW = Double.parseDouble(XmlUtils.getNodeValue(elem, "Width"));
        double dbH = Double.parseDouble(XmlUtils.getNodeValue(elem, "Height"));
        String maxX = XmlUtils.getNodeValue(elem, "MaxX");
        String maxY = XmlUtils.getNodeValue(elem, "MaxY");
        double dbMaxX = 0d, dbMaxY = 0d;
        // Without saved edges, they are derived as X + W through pixel multiply and divide; X 0.25
        // and W 0.5 give an edge of about 0.75.
        if (maxX != null && maxY != null) {
            dbMaxX = Double.parseDouble(maxX);
            dbMaxY = Double.parseDouble(maxY);
        } else {
            // Preferable to miss and use w/h, than to miss and
            // upconvert value by dividing by canvas dimension
            Dimension dim  = canvas.getSize();
            dbMaxX = (dbX * dim.getWidth() + dbW * dim.getWidth())/dim.getWidth();
            dbMaxY = (dbY * dim.getHeight() + dbH * dim.getHeight())/dim.getHeight();
        }

        if (canvas.getCanvasVersionValue() <= 1.1) {
            // Template 1.1 or older, always round xy and maxXY;
            roundedLocation = new Rectangle2D.Double(dbX, dbY, dbMaxX, dbMaxY);
            // Example on an 800x600 canvas with X 0.1004 and MaxX 0.6004: dbX becomes round(80.32)
            // = 80 and dbW becomes round(480.32) - 80 = 400, so location stores 0.1 and 0.5.
            // roundedLocation keeps the unrounded fractions.
            Dimension dim  = canvas.getSize();
            dbX = Math.round(dim.getWidth() * dbX);
            dbY = Math.round(dim.getHeight() * dbY);
            dbW = Math.round(dim.getWidth() * dbMaxX) - dbX;
            dbH = Math.round(dim.getHeight() * dbMaxY) - dbY;

            location = new Rectangle2D.Double(dbX/dim.getWidth(), dbY/dim.getHeight(),
                dbW/dim.getWidth(), dbH/dim.getHeight());
        } else {
            // Newer canvases keep the fractions exactly as read.
            location = new Rectangle2D.Double(dbX, dbY, dbW, dbH);
            roundedLocation = new Rectangle2D.Double(dbX, dbY, dbMaxX, dbMaxY);
        }
    }

    /**
     * Leaves every field at its default: canvas and location are null and imageAreas is an empty
     * list, so subclasses must fill them before use.
     */
    protected Layer() {}

    /**
     * Generate an adjusted opacity when the user is on the MacOS with a
     * Java 1.4 release older than 1.4.2_16.
     *
     * @return adjusted opacity value
     */
    private float getAdjustedOpacity() {

        // Example: on a Mac with an old 1.4 runtime, opacity 0.4 becomes 1 - 0.6/2 = 0.7, which
        // halves the transparency. Opacities of 0.1 or lower, and other systems, keep the stored
        // value.
        float nOpacity = opacity;
        if (SystemPreferences.isMac) {
            if (nOpacity > 0.1f) {
                String javaVersion = SystemPreferences.getJavaVersion();
                // The release number is the text after the last underscore of the version string,
                // or 0 when there is no underscore; if that text is not an integer, parseInt throws.
                int underscore = javaVersion.lastIndexOf("_");
                int releaseNumber = (underscore < 0) ? 0 : Integer.parseInt(javaVersion.substring(underscore+1));

                boolean is14 = javaVersion.startsWith("1.4");
                boolean is142 = javaVersion.startsWith("1.4.2");
                if ((is142 && releaseNumber < 16) || (is14 && !is142)) {
                    nOpacity = 1 - (1 - opacity)/2;
                }
            }
        }
        return nOpacity;
    }

    /**
     * Paint this layer.
     *
     * @param g2 The graphics context to paint into
     */
    public void paintLayer(Graphics2D g2) {
        // The clip and, when rotated, the transform are saved here and restored at the end, so the
        // caller's Graphics2D is left as it was found.
        Shape oldClipArea = g2.getClip();
        Rectangle2D position = getLayerPosition();

        // rotateGraphics returns the transform from before the rotation; it is put back after
        // painting.
        AffineTransform at = null;
        if (layerRotation != 0d) {
            at = rotateGraphics(g2);
        }

        // Painting order is shadow, fill, images, X markers, borders, then highlight; each later
        // step is drawn on top of the earlier ones.
        if (iShadow != null) {
            iShadow.paintImage(g2);
        }

        // The list is copied to an array and painted from the last area to the first, so the first
        // area ends up on top.
        ImageArea[] objs = (ImageArea[]) imageAreas.toArray(new ImageArea[0]);
        int len = objs.length;
        // Only the first area decides whether the layer counts as holding an image.
        boolean hasImage = (len > 0) ? objs[0].hasImage() : false;

        //single opacity settings
        if (!hasImage && opacity != 1f) {
            // Without an image, the translucent composite is set before the fill so the colour
            // fades too. With an image it is set after the fill instead, so only the images fade
            // and the fill stays opaque.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getAdjustedOpacity()));
        }

        if (color != null) {
            g2.setColor(color);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (len > 0) {
                // The shape is resized before the fill so the fill follows the first area's
                // current shape, which may not be a plain rectangle. The layer rectangle is filled
                // only when there are no areas.
                objs[0].resizeShape();
                g2.fill(objs[0].getShape());
            } else {
                g2.fill(position);
            }
        }

        //single opacity settings
        if (hasImage && opacity != 1f) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getAdjustedOpacity()));
        }

        // paint each image first
        for (int ct = len; ct > 0; ct--) {
            objs[ct - 1].paintImage(g2);
        }

        // paint the X's so that they are on top of the image
        if (canvas.isGeneratingTemplateThumb() && !isClientOnly) {
            // X markers are drawn only while a template thumbnail is being made and only for
            // layers that are not client-only.
            for (int ct = len; ct > 0; ct--) {
                objs[ct - 1].drawXLocation(g2);
            }
        }

        //reset compositor
        if (opacity != 1f) {
            // Composite is reset so borders and the selection highlight are drawn fully opaque.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
        }

        // Paint border of each image
        for (int ct = len; ct > 0; ct--) {
            objs[ct - 1].paintArea(g2);
        }

        // Drawn last and still inside the rotation, so the handles turn with the layer.
        if (canvas.isLayerSelected(this)) {
            drawLayerHighlight(g2, position);
        }

        if (at != null) {
            g2.setTransform(at);
        }
        g2.setClip(oldClipArea);
    }


    /**
     * Draw the highlight box around the layer on the canvas.
     *
     * @param g2 The graphics context to paint into
     * @param pos The position of the layer
     */
    protected void drawLayerHighlight(Graphics2D g2, Rectangle2D pos) {
        // Draws a 2-pixel outline on pos and 6x6 squares centred on the corners of a clipped copy.
        // For an unrotated layer that is kept on the canvas, the copy is pulled in by the handle
        // half-size: a layer at x = 1 gets x = 3 and loses 3 pixels of width, so its handles stay
        // visible.
        Shape oldClipArea = g2.getClip();
        int box  = 3;
        Rectangle position = pos.getBounds();

        Dimension dim = canvas.getSize();
        // restrictToCanvas is the field that setStartingPoint loads from the limit-bounds
        // preference.
        if (layerRotation == 0 && restrictToCanvas) {
            // this is to prevent the highlight handles from being
            // cropped off the screen
            if (position.x - box < 0) {
                position.width -= box;
                position.x = box;
            }
            if (position.x + position.width + box > dim.width) {
                position.width = dim.width - position.x - box;
            }

            if (position.y - box < 0) {
                position.height -= box;
                position.y = box;
            }
            if (position.y + position.height + box > dim.height) {
                position.height = dim.height - position.y - box;
            }
        }

        g2.setColor(Color.green);
        g2.setStroke(new BasicStroke(2f));
        g2.draw(pos);
        g2.setStroke(new BasicStroke(1f));

        g2.fillRect(position.x - box, position.y - box, box*2, box*2);
        // Corners are rounded to whole pixels, so handles line up with the integer outline.
        g2.fillRect(position.x - box, Math.round((float)position.getMaxY())-box,   box*2, box*2);
        g2.fillRect(Math.round((float)position.getMaxX()) - box, position.y - box, box*2, box*2);
        g2.fillRect(Math.round((float)position.getMaxX()) - box, Math.round((float)position.getMaxY()) - box, box*2, box*2);
        g2.setClip(oldClipArea);
    }

    /**
     * Rotates g2 about the layer centre by layerRotation degrees and returns the earlier
     * transform; the caller must restore it with setTransform.
     */
    protected AffineTransform rotateGraphics(Graphics2D g2) {
        Rectangle2D position = getLayerPosition();

        double db = Math.toRadians(layerRotation);
        double w = position.getX() + (position.getWidth()/2d);
        double h = position.getY() + (position.getHeight()/2d);

        AffineTransform currentTransform = g2.getTransform();
        g2.rotate(db, w, h);

        return currentTransform;
    }

    /**
     * Return the location on the digital canvas in pixels.
     *
     * @return The location in <b>Rectangle2D</b> format
     */
    public Rectangle2D getLayerPosition() {
        // Returns a new pixel rectangle on each call, so callers may modify it. Example on 800x600
        // with location (0.1, 0.2, 0.5, 0.5) and no roundedLocation: (80, 120, 400, 300). With
        // roundedLocation edges 0.6 and 0.7, the width is 480 - 80 = 400 and the height is 420 -
        // 120 = 300, without rounding.
        Dimension dim = canvas.getSize();
        if (roundedLocation == null) {
            double dbX = Math.round(dim.getWidth() * location.getX());
            double dbY = Math.round(dim.getHeight() * location.getY());

            return new Rectangle2D.Double(dbX, dbY,
                    Math.round(dim.getWidth() * location.getWidth()),
                    Math.round(dim.getHeight() * location.getHeight()));
        } else {
            //  w/h are derived from the saved maxX/maxY so that the
            //  layer keeps its saved right and bottom edges.
            double dbX = dim.getWidth() * location.getX();
            double dbY = dim.getHeight() * location.getY();
            double dbW = dim.getWidth() * roundedLocation.getWidth() - dbX;
            double dbH = dim.getHeight() * roundedLocation.getHeight() - dbY;

            return new Rectangle2D.Double(dbX, dbY, dbW, dbH);
        }
    }

    /**
     * Returns x and y from location but the right and bottom edge fractions in the width and
     * height slots, taken from roundedLocation, which must be non-null.
     */
    public Rectangle2D getLayerPercentages() {
        return new Rectangle2D.Double(location.getX(), location.getY(),
            roundedLocation.getWidth(), roundedLocation.getHeight());
    }

    /**
     * Reverse of getLayerPercentages: x and y go to location and the edge fractions go to
     * roundedLocation. Location's width and height and roundedLocation's x and y are left as they
     * were.
     */
    public void setLayerPercentages(Rectangle2D newPerc) {
        location = new Rectangle2D.Double(newPerc.getX(), newPerc.getY(),
                location.getWidth(), location.getHeight());
        roundedLocation = new Rectangle2D.Double(roundedLocation.getX(), roundedLocation.getY(),
                newPerc.getWidth(), newPerc.getHeight());
    }

    /**
     * Turns a pixel rectangle into fractions for both fields. Example on 800x600: (80, 120, 400,
     * 300) gives location (0.1, 0.2, 0.5, 0.5) and roundedLocation (0.1, 0.2, 0.6, 0.7). All moves
     * and resizes end here.
     */
    public void setLayerLocation(Rectangle2D r) {
        Dimension d = canvas.getSize();

        roundedLocation = new Rectangle2D.Double(
                r.getX()/d.getWidth(), r.getY()/d.getHeight(),
                r.getMaxX()/d.getWidth(), r.getMaxY()/d.getHeight());
        // Set in place so that holders of the location object see the change
        location.setRect(r.getX()/d.getWidth(), r.getY()/d.getHeight(),
                r.getWidth()/d.getWidth(), r.getHeight()/d.getHeight());
    }

    /**
     * Fractions of the pixel position; when roundedLocation is null these are the rounded values,
     * which can differ slightly from location.
     */
    public Rectangle2D getLayerPercentagePosition() {
        Rectangle2D r = getLayerPosition(); 
        Dimension dim = canvas.getSize();

        r.setRect(r.getX()/dim.getWidth(), r.getY()/dim.getHeight(),
                r.getWidth()/dim.getWidth(), r.getHeight()/dim.getHeight());
        return r;
    }

    /**
     * Replaces location by reference and leaves roundedLocation alone, so when that is set,
     * getLayerPosition still takes the right and bottom edges from it.
     */
    public void setLayerPercentageLocation(Rectangle2D percentageRect) {
        location = percentageRect;
    }

    /**
     * Marks the canvas modified and saves it at once, not just on repaint.
     */
    public void setLayerColor(Color color) {

        this.color = color;

        canvas.setCanvasModified(true);
        canvas.saveCanvas();
    }

    /**
     * Pixel width over height; a height of 0 gives Infinity, or NaN when the width is also 0.
     */
    public double getAspectRatio() {
        Rectangle2D layerPos = getLayerPosition();
        return (layerPos.getWidth() / layerPos.getHeight());
    }

    /**
     * Applied to every area so all borders stay alike.
     */
    public void setBorderColor(Color borderColor) {
        for (Iterator itr = imageAreas.iterator(); itr.hasNext(); ) {
            ((ImageArea)itr.next()).setBorderColor(borderColor);
        }
    }

    public void setBorderSize(float bSize) {
        for (Iterator itr = imageAreas.iterator(); itr.hasNext(); ) {
            ((ImageArea)itr.next()).setBorderSize(bSize);
        }
    }

    /**
     * Reports the first area's colour, since the loop returns on its first pass; with no areas the
     * result is black.
     */
    public Color getBorderColor() {
        for (Iterator itr = imageAreas.iterator(); itr.hasNext(); ) {
            return (((ImageArea)itr.next()).getBorderColor());
        }
        return Color.black;
    }

    /**
     * First area's size, or 0 when there are no areas.
     */
    public float getBorderSize() {
        for (Iterator itr = imageAreas.iterator(); itr.hasNext(); ) {
            return (((ImageArea)itr.next()).getBorderSize());
        }
        return 0f;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Change the shape of the image areas and the shadow.
     *
     * @param shapeType The type of shape for the image
     */
    public void setImageAreaShape(String shapeType) {
        // Stops at the first area with a user mask when the new shape is not "rectangle". Areas
        // before it keep their new shape, and the shadow is not changed.
        for (Iterator itr = imageAreas.iterator(); itr.hasNext(); ) {
            ImageArea ia = (ImageArea)itr.next();
            if (ia.getUserMaskFile() != null && !shapeType.equals("rectangle")) {
                String msg = "<html>You cannot change the shape of a layer" +
                "<p>while you have a mask applied. To remove" +
                "<p>the mask, select the layer, open the Mask" +
                "<p>Settings window through the Effects button" +
                "<p>and uncheck the \"Apply Mask\" box.";
                SwingUtils.showMessageLater(canvas, msg, "Cannot Change Shape.", JOptionPane.WARNING_MESSAGE);
                return;
            }
            ia.setShapeType(shapeType);
        }

        // Set shape of shadow too
        if (iShadow != null) {
            iShadow.setShapeType(shapeType);
        }

    }

    public float getLayerRotation() {
        return layerRotation;
    }

    /**
     * True only when a shadow object is attached.
     */
    public boolean hasShadow() {
        if (iShadow != null) {
            return true;
        }
        return false;
    }

    /**
     * Set the image shadow, not the logic that controls it
     *
     * @param iShadow The shadow image that is displayed on this area if
     *                a shadow is needed
     */
    public void setShadow(ImageShadow iShadow) {
        this.iShadow = iShadow;
    }

    public ImageShadow getShadow() {
        return iShadow;
    }

    /**
     * Creates a caption layer with a copy of this location, the same sequence and black colour,
     * then applies the text style. It is placed through setCaptionData from the first area's image
     * data, so at least one image area must exist.
     */
    public void addCaption(TextStyle textStyle, int captionType) {

        Rectangle2D captionLoc = new Rectangle2D.Double(location.getX(), location.getY(), location.getWidth(),
                location.getHeight());

        caption = new CaptionLayer(canvas, sequence, captionLoc, iProj, Color.black, captionType);

        TextImage captionImage = caption.getTextImage();
        captionImage.setTextAlignment(1);
        captionImage.setFontSize(textStyle.getFontSize().intValue());
        captionImage.setColor(textStyle.getFontTint());
        captionImage.setFontFamily(textStyle.getFontName());
        captionImage.setStyle(textStyle.getFontFace());
        captionImage.updateString();

        setCaptionData(getFirstImageArea().getImageData());

        canvas.addLayer(caption, true, false);
    }

    public void removeCaption() {
        // Removes the caption from the canvas and drops the reference, so later setCaptionData
        // calls do nothing.
        canvas.removeLayer(caption, false);
        caption = null;
    }

    public void setCaptionData(ImageData iData) {
        setCaptionData(iData, null);
    }

    /**
     * Updates the caption text and centres it 5 pixels below this layer's bounding box. Example:
     * bounds x 100 and width 200 with a caption width of 120 give a caption x of 100 + 80/2 = 140.
     * Does nothing without a caption.
     */
    public void setCaptionData(ImageData iData, ImageGroup iGroup) {
        if (caption != null) {
            caption.updateCaption(iData, iGroup);
            
            Rectangle2D layerBounds = getBounds();
            Rectangle2D captionPos = caption.getLayerPosition();
            captionPos.setRect(layerBounds.getX() + (layerBounds.getWidth() - captionPos.getWidth()) / 2.0d, layerBounds.getY() + layerBounds.getHeight() + 5, captionPos.getWidth(), captionPos.getHeight());
            caption.setLayerLocation(captionPos);
        }

    }

    /**
     * The first area in list order, or null when the list is empty or has been cleared by flush.
     */
    public ImageArea getFirstImageArea() {

        ImageArea result = null;

        if (imageAreas != null) {
            for (Iterator itr = imageAreas.iterator(); itr.hasNext(); ) {
                result = (ImageArea)itr.next();
                break;
            }
        }

        return result;
    }

    /**
     * Check if the point represents a valid image area
     *
     * @param pt The point on the canvas
     * @return <b>ImageArea</b>
     */
    public ImageArea getImage(Point pt) {
        return getImage(pt, true);
    }

    /**
     * First area in list order whose isImageLocation accepts the point; the flag is passed through
     * unchanged. Returns null when none matches.
     */
    public ImageArea getImage(Point pt, boolean checkHoldsImage) {
        for (Iterator itr = imageAreas.iterator(); itr.hasNext(); ) {
            ImageArea ia = (ImageArea)itr.next();
            if (ia.isImageLocation(pt, checkHoldsImage))  {
                return ia;
            }
        }
        return null;
    }

    /**
     * Check if the point represents a valid image area
     *
     * @param pt The point on the canvas
     * @return <b>ImageArea</b>
     */
    public ImageArea getImageArea(Point pt) {
        // Like getImage, but tests only the area's outline with containsPt.
        for (Iterator itr = imageAreas.iterator(); itr.hasNext(); ) {
            ImageArea ia = (ImageArea)itr.next();
            if (ia.containsPt(pt))  {
                return ia;
            }
        }
        return null;
    }

    /**
     * Add an image area to this layer; the new area always covers the
     * whole layer.
     *
     * @param position unused
     */
    public void addImageArea(Rectangle2D position) {
        // The new area is appended, so it is painted before earlier ones and ends up under them.
        Rectangle2D r = new Rectangle2D.Double(0, 0, 1, 1);
        Rectangle2D r2 = new Rectangle2D.Double(0, 0, 1, 1);
        ImageArea ia = new ImageArea(r, r2, this, null, null, iProj);
        imageAreas.add(ia);
    }

    //
    // Layer Opacity
    //
    public void setOpacity(float opacity) {

        // The flag is only ever raised here; generateOpacityMask clears it.
        if (this.opacity != opacity) {
            opacityChanged = true;
        }

        this.opacity = opacity;
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * Returns the stored mask file, or names a new one in the canvas directory as HR_<current
     * millis>_mask. The clock is read again until the name does not exist yet. Only the name is
     * made; no file is created.
     */
    public File getOpacityMaskFile() {
        if (opacityMaskFile != null) {

            return opacityMaskFile;

        } else {

            // This intermediate file serves only to supply a parent directory and a time-based
            // name.
            File file			= getCanvas().getCanvasDir();
            file  				= new File(file, String.valueOf(System.currentTimeMillis()));
            File cmpFile		= new File(file.getParentFile(), "HR_" + file.getName() + "_mask");

            while (cmpFile.exists()) {
                file			= new File(file.getParentFile(), String.valueOf(System.currentTimeMillis()));
                cmpFile			= new File(file.getParentFile(), "HR_" + file.getName() + "_mask");
            }

            opacityMaskFile = new File(file.getParentFile(), "HR_" + file.getName() + "_mask");

            return opacityMaskFile;
        }
    }

    /**
     * At full opacity the mask file is deleted and its name forgotten. Otherwise a 100x100 grey
     * JPEG is written and moved to a fresh name; the grey is round(255 * (1 - opacity)), so
     * opacity 0.6 gives 102.
     */
    public void generateOpacityMask() throws IOException {

        File hrm = getOpacityMaskFile();

        if (opacity == 1) {

            // delete file if it already exists
            FileUtils.deleteFile(hrm);

            // set to null so that the next time this is generated
            // a unique file name is generated
            opacityMaskFile = null;

            return;

        } else {
            BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = img.createGraphics();

            int c  = Math.round(255 * (1 - opacity));
            Color color = new Color(c, c, c); // greyscale

            g2.setColor(color);
            g2.fillRect(0, 0, 100, 100);
            g2.dispose();

            ImageUtils.saveJPEG(img, hrm, 1f);

            img.flush();
            img = null;

            // Writes the mask under its current name first, then gives it a fresh unique name.
            renameOpacityMaskFile();

            opacityChanged = false;
        }
    }

    /**
     * Moves an existing mask to a new unique name from getOpacityMaskFile. If the rename fails,
     * the old name is kept and a stack trace is printed; nothing is thrown.
     */
    private void renameOpacityMaskFile() {
        if (opacityMaskFile != null && opacityMaskFile.exists()) {

            File curr		= opacityMaskFile;
            opacityMaskFile = null;
            File nFile		= getOpacityMaskFile();

            if (!curr.renameTo(nFile)) {
                opacityMaskFile = curr;

                new Exception(" THERE WAS AN ERROR RENAMING THE OPACITY MASK").printStackTrace();
            } else {
                opacityMaskFile = nFile;
            }
        }
    }

    /**
     * Picks a new mask name and marks the opacity as changed. It also resets the shadow's file
     * names and marks the shadow modified, and resets the first area's file names unless this is a
     * FrameLayer. Non-frame layers need at least one area.
     */
    public void resetFileNameAndHighRes() {

        opacityMaskFile = null;
        getOpacityMaskFile();

        opacityChanged = true;

        if (iShadow != null) {
            // shadow reset
            iShadow.resetFileNames();
            iShadow.setShadowModified(true);
        }

        if (!(this instanceof FrameLayer)) {
            getFirstImageArea().resetFileNames();
        }
    }

    public boolean isOpacityChanged() {
        return opacityChanged;
    }

    /**
     * Convenience method to provide access to the image areas.
     *
     * @return an <code>ArrayList</code> of the image areas in the layer
     */
    public ArrayList getImageAreas() {
        return imageAreas;
    }

    /**
     * Returns true if the point touches the layer. Returns false otherwise.
     *
     * @param pt1 the point to check
     * @return true if the point is in the layer
     */
    public boolean containsPt(Point pt1) {
    	// The point is first turned into the unrotated layer frame. It then counts as inside if it
    	// lies in the box or strictly within GRAB_CORNER pixels of a corner. Example: for a box at
    	// (100, 100), the point (92, 95) is outside the box but within 10 of the upper-left
    	// corner, so the result is true.
    	int area;
        Point pt = getRotatedPoint(pt1);
        Rectangle r = getLayerPosition().getBounds();

        // checks to see if the point occurs within a box
        if (r.contains(pt)) return true;

        area = GRAB_CORNER;
        // checks to see if the point occurs within a grab corner
        // upper left
        if (pt.x > r.x - area && pt.x < r.x + area &&
                pt.y > r.y - area && pt.y < r.y + area) return true;

        // upper right
        if (pt.x > r.getMaxX()- area && pt.x < r.getMaxX() + area &&
                pt.y > r.y - area && pt.y < r.y + area) return true;

        // lower left
        if (pt.x > r.x - area && pt.x < r.x + area &&
                pt.y > r.getMaxY() - area && pt.y < r.getMaxY() + area) return true;

        // lower right
        if (pt.x > r.getMaxX()- area && pt.x < r.getMaxX() + area &&
                pt.y > r.getMaxY() - area && pt.y < r.getMaxY() + area) return true;

        return false;
    }

    /**
     * Turns the point by minus the layer rotation about the layer centre, so it can be tested
     * against the unrotated rectangle. With no rotation, the same Point object is returned.
     */
    protected Point getRotatedPoint(Point pt) {

        if (layerRotation == 0) {
            return pt;
        } else {

            Rectangle2D position = getLayerPosition();

            double x = position.getX() + (position.getWidth()/2d);
            double y = position.getY() + (position.getHeight()/2d);

            AffineTransform at = new AffineTransform();
            at.rotate(Math.toRadians(-layerRotation), x, y);

            Point2D pt2 = at.transform(new Point2D.Double(pt.getX(), pt.getY()), null);

            return new Point((int)Math.round(pt2.getX()), (int)Math.round(pt2.getY()));
        }
    }

    /**
     * Return the layer name
     */

    public String getLayerName() {

        // Fixed label; subclasses can return their own.
        return "Image Layer";
    }

    /**
     * Get the bounds of this layer within the canvas.
     *
     * @return the Rectangle that just fits the layer within the canvas
     */
    public Rectangle2D getBounds() {

        // Axis-aligned pixel box; for a rotated layer this is the box around the turned corners,
        // so it can be larger than the layer.
        if (layerRotation == 0) {
            return getLayerPosition();
        } else {
            return getRotatedBounds(getLayerPosition(), layerRotation);
        }
    }

    /**
     * Example: a 100x50 rectangle at (0, 0) turned 90 degrees about its centre (50, 25) gives
     * bounds (25, -25, 50, 100). Width and height swap while the centre stays fixed.
     */
    public static Rectangle2D getRotatedBounds(Rectangle2D unrotatedRect, double rotation) {

        double transX = unrotatedRect.getX() + (unrotatedRect.getWidth()/2d);
        double transY = unrotatedRect.getY() + (unrotatedRect.getHeight()/2d);

        AffineTransform at = new AffineTransform();
        at.rotate(Math.toRadians(rotation), transX, transY);

        // Create an array that corresponds to the corners of the
        // Rectangle; get the points and put them in a double array
        Rectangle2D r = unrotatedRect;

        double[] pts = new double[]{
            r.getMinX(), r.getMinY(),
            r.getMaxX(), r.getMinY(),
            r.getMaxX(), r.getMaxY(),
            r.getMinX(), r.getMaxY()};

        // The transformed values will go into the second array
        double[] pts2 = new double[8];

        // Have the AffineTransform do the transformation
        at.transform(pts, 0, pts2, 0, 4);

        // The AffineTransform did the transformation (the rotation was
        // done around the center of the unrotated rectangle) but we still
        // have to figure out the maximum bounds of the rotated Rectangle
        double[] xpts = new double[]{pts2[0], pts2[2], pts2[4], pts2[6]};
        double[] ypts = new double[]{pts2[1], pts2[3], pts2[5], pts2[7]};

        // After sorting, index 0 holds the minimum and index 3 the maximum of each axis.
        Arrays.sort(xpts);
        Arrays.sort(ypts);

        return new Rectangle2D.Double(xpts[0], ypts[0],
                Math.abs(xpts[3] - xpts[0]), Math.abs(ypts[3] - ypts[0]));
    }

    /**
     * Rotates the corners about the rectangle centre; the first four entries hold them in the
     * order upper-left, upper-right, lower-right, lower-left.
     */
    public static Point2D[] getRotatedPoints(Rectangle2D unrotatedRect, double rotation) {

        double transX = unrotatedRect.getX() + (unrotatedRect.getWidth()/2d);
        double transY = unrotatedRect.getY() + (unrotatedRect.getHeight()/2d);

        AffineTransform at = new AffineTransform();
        at.rotate(Math.toRadians(rotation), transX, transY);

        // Create an array that corresponds to the corners of the
        // Rectangle; get the points and put them in a double array
        Rectangle2D r = unrotatedRect;

        Point2D pts[] = new Point2D[] {
            new Point2D.Double(r.getMinX(), r.getMinY()),
            new Point2D.Double(r.getMaxX(), r.getMinY()),
            new Point2D.Double(r.getMaxX(), r.getMaxY()),
            new Point2D.Double(r.getMinX(), r.getMaxY())};

        // The transformed values will go into the second array
        Point2D[] pts2 = new Point2D[8];

        // Have the AffineTransform do the transformation
        at.transform(pts, 0, pts2, 0, 4);

        return pts2;
    }

    /**
     * Sets the angle directly, with no canRotate check and without marking the shadow modified,
     * unlike rotateLayer and setLayerRotation.
     */
    public void setRotation(float rotation) {

        layerRotation = rotation;
    }

    /**
     * Tests the resulting total angle, not the step. The change is refused if the total goes past
     * plus or minus 90 degrees or takes the turned corners off the canvas.
     */
    public void rotateLayer(int deg) {

        if (!canRotate(deg + layerRotation)) {
            return;
        }

        // the shadow has to be regenerated
        if (iShadow != null) {
            iShadow.setShadowModified(true);
        }

        layerRotation += deg;
    }

    /**
     * Absolute version of rotateLayer. It also resets the first area, so at least one area must
     * exist.
     */
    public void setLayerRotation(int deg) {

        if (!canRotate(deg)) {
            return;
        }
        layerRotation = deg;

        if (iShadow != null) {
            iShadow.setShadowModified(true);
        }

        getFirstImageArea().resetImageArea();
    }

    /**
     * Ending a rotation resets the first area so its image is laid out again for the final angle.
     */
    public void setLayerRotating(boolean rotating) {
        isLayerRotating = rotating;
        if (!rotating) {
            getFirstImageArea().resetImageArea();
        }
    }

    public boolean isLayerRotating() {
        return isLayerRotating;
    }

    /**
     * Rotates the four pixel corners about the centre and checks that their bounding box stays on
     * the canvas. Example on 800x600: a 200x100 layer at (10, 10) turned 90 degrees spans y from
     * -40 to 160, so the result is false.
     */
    protected boolean canRotate(float degrees) {

        if (Math.abs(degrees) > 90) return false;

        Dimension dim = canvas.getSize();
        Rectangle2D r = getLayerPosition();

        double spts[] = rectangleToDbArray(r);
        double transX = r.getX() + (r.getWidth()/2d);
        double transY = r.getY() + (r.getHeight()/2d);

        AffineTransform at = new AffineTransform();
        at.rotate(Math.toRadians(degrees), transX, transY);
        double rpts[] = new double[8];
        at.transform(spts, 0, rpts, 0, 4);

        double[] sizeXpts = new double[]{rpts[0], rpts[2], rpts[4], rpts[6]};
        double[] sizeYpts = new double[]{rpts[1], rpts[3], rpts[5], rpts[7]};

        Arrays.sort(sizeXpts);
        Arrays.sort(sizeYpts);

        if (sizeXpts[0] < 0 || sizeXpts[3] > dim.getWidth() || 
        	sizeYpts[0] < 0 || sizeYpts[3] > dim.getHeight() ) {
        
        	return false;
        }

        return true;
    }

    /**
     * Only resize actions reset every area and the shadow, and mark the shadow for regeneration; a
     * plain move keeps their layout. The action and drag flag are always cleared.
     */
    public void endAction() {

        if (moveAction > 0) {
            for (Iterator itr = imageAreas.iterator(); itr.hasNext(); ) {
                ImageArea ia = (ImageArea)itr.next();
                ia.resetImageArea();
            }
            if (iShadow != null) {
                iShadow.resetImageArea();
                iShadow.setShadowModified(true);
            }
        }
        moveAction = -1;
        mouseDragged = false;
    }

    public int getAction() {
        return moveAction;
    }

    public boolean getMouseDragged() {
        return mouseDragged;
    }

    public DigitalCanvas getCanvas() {
        return canvas;
    }

    public void setCanvas(DigitalCanvas canvas) {
        this.canvas = canvas;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Turns the layout a quarter turn: the new x is the gap below the layer over canvas height,
     * the new y is the old x over canvas width, and width and height swap. Example on 800x600 with
     * (0.1, 0.2, 0.5, 0.3): the bottom is at 300, so the result is (0.5, 0.1, 0.3, 0.5).
     */
    public void rotateLayout90() {

        Dimension dim = canvas.getSize();
        Rectangle2D r = new Rectangle2D.Double(
            location.getX()*dim.getWidth(), location.getY()*dim.getHeight(),
            location.getWidth()*dim.getWidth(), location.getHeight()*dim.getHeight());

        // switch pixel dimensions
        double x = (dim.getHeight() - r.getMaxY())/dim.getHeight();
        double y = r.getX()/dim.getWidth();
        double w = (location.getHeight());
        double h = (location.getWidth());

        // rotate shadow
        if (iShadow != null) {
            // The shadow turns with the layer.
            iShadow.rotate90();
        }

        location.setRect(x, y, w, h);
        // Clearing roundedLocation makes getLayerPosition round the position from location alone.
        roundedLocation = null;
        if (roundedLocation != null) {
            double dbX = dim.getWidth() * location.getX();
            double dbY = dim.getHeight() * location.getY();
            roundedLocation = new Rectangle2D.Double(dbY, dbX, (y+h), (x+w));
        }
    }

    /**
     * Mirrors x across the canvas: the new x is the gap to the right of the layer. Example: x 0.1
     * and width 0.5 give x = 1 - 0.6 = 0.4. y, width and height stay, and roundedLocation is
     * cleared.
     */
    public void flipLayoutHorizontally() {

        Dimension dim = canvas.getSize();
        Rectangle2D r = new Rectangle2D.Double(
            location.getX()*dim.getWidth(), location.getY()*dim.getHeight(),
            location.getWidth()*dim.getWidth(), location.getHeight()*dim.getHeight());

        // switch pixel dimensions
        double x = (dim.getWidth() - r.getMaxX())/dim.getWidth();
        double y = r.getY()/dim.getHeight();
        double w = r.getWidth()/dim.getWidth();
        double h = r.getHeight()/dim.getHeight();

        location.setRect(x, y, w, h);
        roundedLocation = null;
        if (roundedLocation != null) {

            w = (x * dim.getHeight() + roundedLocation.getHeight())/dim.getHeight();
            h = (y * dim.getWidth() + roundedLocation.getWidth())/dim.getWidth();
            roundedLocation.setRect(x, y, w, h);
        }
    }

    /**
     * Vertical mirror of flipLayoutHorizontally: y becomes the gap below the layer, and
     * roundedLocation is cleared.
     */
    public void flipLayoutVertically() {

        Dimension dim = canvas.getSize();
        Rectangle2D r = new Rectangle2D.Double(
            location.getX()*dim.getWidth(), location.getY()*dim.getHeight(),
            location.getWidth()*dim.getWidth(), location.getHeight()*dim.getHeight());

        // switch pixel dimensions
        double x = r.getX()/dim.getWidth();
        double y = (dim.getHeight() - r.getMaxY())/dim.getHeight();
        double w = r.getWidth()/dim.getWidth();
        double h = r.getHeight()/dim.getHeight();

        location.setRect(x, y, w, h);
        roundedLocation = null;
        if (roundedLocation != null) {

            w = (x * dim.getHeight() + roundedLocation.getHeight())/dim.getHeight();
            h = (y * dim.getWidth() + roundedLocation.getWidth())/dim.getWidth();
            roundedLocation.setRect(x, y, w, h);
        }
    }

    /**
     * Returns null without a canvas. The clone is a new plain Layer whose sequence is the current
     * layer count. It takes a copy of location, the first area's shape, the rotation, and the
     * border and opacity when they differ from the defaults. No image content or caption is
     * copied.
     */
    public Layer cloneLayer() {

        if (canvas == null) {
            return null;
        }

        // Location
        Rectangle2D loc = new Rectangle2D.Double();
        loc.setRect(location.getX(), location.getY(), location.getWidth(), location.getHeight());

        // Create Layer and set Image Area shapes
        Layer clone = new Layer(canvas, canvas.getLayers().size(), loc, iProj, color);
        // The source layer needs at least one image area; the clone always gets one from its
        // constructor.
        ImageArea ia = getFirstImageArea();
        clone.getFirstImageArea().setShape(ia.cloneShape());

        clone.setRotation(getLayerRotation());

        if (ia.getBorderSize() != 0.0f) {
            clone.getFirstImageArea().setBorderSize(ia.getBorderSize());
            clone.getFirstImageArea().setBorderColor(ia.getBorderColor());
        }

        if (getOpacity() != 1d) {
            clone.setOpacity(getOpacity());
        }

        // The clone's roundedLocation takes this layer's right and bottom edge fractions.
        if (roundedLocation != null) {
            // use rounded location to add XML values
            loc = new Rectangle2D.Double();
            loc.setRect(roundedLocation.getX() + 3, roundedLocation.getY() + 3, 
                roundedLocation.getWidth(), roundedLocation.getHeight());
            clone.setRoundedLocation(loc);
        }

        if (iShadow != null) {
            // The shadow is cloned against the new layer so it belongs to the clone.
            clone.setShadow(iShadow.cloneShadow(clone));
        }
        return clone;
    }

    public void setRoundedLocation(Rectangle2D r) {
        // Stored by reference, not copied.
        roundedLocation = r;
    }

    // clear out old spot and set to new one
    public void setStartingPoint(Point pt) {

        // Must run at the start of each drag, before mouseDragged, because it decides the action
        // and loads the bounds and snap preferences for the whole drag. Resizes record the aspect
        // ratio; moves capture the snap lines once.
        moveAction = getDragAction(pt);
        mouseDragged = false;

        // The preference values are cast and unboxed, so a missing value throws
        // NullPointerException.
        restrictToCanvas = (Boolean)canvas.getTemplateDesigner().getPreferences().getPreference("limit-bounds");
        if (!ImageMain.IS_STAND_ALONE_CIS) {
            snapToGridDefaultValue = (Integer)canvas.getTemplateDesigner().getPreferences().getPreference("SnapToGridDefaultValue");
        } else {
            snapToGridDefaultValue = SystemPreferences.tdGetSnapValue();
        }

        if (moveAction != MOVE) {
            startingPoint = pt;
            // store aspect ratio to maintain it when shift-dragging
            Rectangle2D pos = getLayerPosition();
            layerAR = pos.getWidth()/pos.getHeight();


        } else {
            if (canvas.getTemplateDesigner().isSnapToGridEnabled()) {
                // Store potential coordinates to be "snapped" to
                snapPts = canvas.getSnapPoints(this);
            }

            startingPoint = pt;
        }
    }

    /**
     * Lets callers force an action, for example a lower-right resize while a new layer is drawn.
     */
    public void setDragAction(int action) {
        moveAction = action;
    }

    public void moveLocation(Point curr) {
        moveLocation(curr, true);
    }


    /**
     * Snapping is always on in this overload.
     */
    public void moveLocation(Point curr, boolean restrictToCanvas) {
        moveLocation(curr, restrictToCanvas, true);
    }

    /**
     * Rotated layers use moveRotatedLocation instead. Example: starting at (100, 100), a pointer
     * at (130, 90) and a layer x of 50 give x 80; with nudging the delta is divided by 3, giving x
     * 60. The snap shift is also added to curr before it becomes the new start, so the pointer
     * keeps its offset from the snapped layer.
     */
    protected void moveLocation(Point curr, boolean restrictToCanvas, boolean snapToGrid) {

        if (layerRotation != 0) {
            moveRotatedLocation(curr, restrictToCanvas);
            return;
        }

        canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));
        Dimension dim = canvas.getSize();

        Rectangle2D bounds = getLayerPosition();
        double dbX = bounds.getX();
        double dbY = bounds.getY();
        double dbW = bounds.getWidth();
        double dbH = bounds.getHeight();

        // Find out the x/y of the mouse move event
        double moveX = curr.getX() - startingPoint.getX();
        double moveY = curr.getY() - startingPoint.getY();
        if (canvas.getTemplateDesigner().nudgeLayers()) {
            moveX = moveX/((double)3);
            moveY = moveY/((double)3);
        }

        // What would our new x/y/w/h be with the unrounded move coordinates?
        dbX += moveX;
        dbY += moveY;
        // Snapping works on whole pixels, so the moved corner is rounded first.
        Point adj = new Point(Math.round((float)dbX), Math.round((float)dbY));
        // Figure out how much the unrounded x/y move will be adjusted for snapping to grid.
        if (snapToGrid) {
            adjustForSnapToGrid(adj, bounds);
        }
        // Carry the snap adjustment over to the mouse point
        curr.x += Math.round((float)(adj.x - dbX));
        curr.y += Math.round((float)(adj.y - dbY));

        // Rebuild from the adjusted x/y.
        dbX = (double)adj.x;
        dbY = (double)adj.y;

        // Clamps the move: the left and top edges are kept at 0 or more, then the right and bottom
        // edges are pulled back inside using the pre-move width and height.
        if (restrictToCanvas) {
            dbX = (dbX < 0) ? 0 : dbX;
            dbY = (dbY < 0) ? 0 : dbY;

            dbW = (dbW > dim.width) ? dim.width : dbW;
            dbH = (dbH > dim.height) ? dim.height : dbH;

            dbX = ((dbX + bounds.getWidth()) > dim.width) ?
                dim.width - bounds.getWidth() : dbX;
            dbY = ((dbY + bounds.getHeight()) > dim.height) ?
                dim.height - bounds.getHeight() : dbY;
        }

        startingPoint = curr;

        Rectangle2D nRect = new Rectangle2D.Double(dbX, dbY, dbW, dbH);
        // Use setLayerLocation to fill roundedLocation with a double value
        setLayerLocation(nRect);

        canvas.setCanvasModified(true);
        canvas.repaint();
    }

    /**
     * Corners as x,y pairs in the order upper-left, upper-right, lower-right, lower-left, the
     * layout that AffineTransform.transform expects for 4 points.
     */
    private double[] rectangleToDbArray(Rectangle2D r) {

        double[] spts = new double[]{r.getX(), r.getY(), r.getMaxX(), r.getY(),
            r.getMaxX(), r.getMaxY(), r.getX(), r.getMaxY()};
        return spts;
    }

    /**
     * Uses the first pair as origin, the upper-right x for the width and the lower-left y for the
     * height.
     */
    private Rectangle2D dbArrayToRectangle(double[] pts) {
        Rectangle2D r = new Rectangle2D.Double(pts[0], pts[1],
            Math.abs(pts[2] - pts[0]), Math.abs(pts[7] - pts[1]));
        return r;
    }

    protected void moveRotatedLocation(Point curr) {
        moveRotatedLocation(curr, true);
    }

    /**
     * Rotates the corners and finds their bounding box, then limits the delta so the box stays on
     * the canvas. It shifts the corners and turns them back about the moved box centre. Example of
     * the limit: a box with left edge 5 and a delta of -20 gives a delta of -5.
     */
    protected void moveRotatedLocation(Point curr, boolean restrictToCanvas) {

        canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));
        Dimension dim = canvas.getSize();

        double dbMoveX = curr.getX() - startingPoint.getX();
        double dbMoveY = curr.getY() - startingPoint.getY();
        if (canvas.getTemplateDesigner().nudgeLayers()) {
            dbMoveX = dbMoveX/((double)3);
            dbMoveY = dbMoveY/((double)3);
        }

        Rectangle2D r = getLayerPosition();
        // Get the points and put them in a double array
        double spts[] = rectangleToDbArray(r);

        double transX = r.getX() + (r.getWidth()/2d);
        double transY = r.getY() + (r.getHeight()/2d);

        AffineTransform at = new AffineTransform();
        at.rotate(Math.toRadians(layerRotation), transX, transY);

        // Have the AffineTransform do the transformation
        double rpts[] = new double[8];
        at.transform(spts, 0, rpts, 0, 4);

        // We will need max/min x/y positions
        double[] xpts = new double[]{rpts[0], rpts[2], rpts[4], rpts[6]};
        double[] ypts = new double[]{rpts[1], rpts[3], rpts[5], rpts[7]};

        Arrays.sort(xpts);
        Arrays.sort(ypts);

        if (restrictToCanvas) {
            if (xpts[0] + dbMoveX < 0) {
                dbMoveX = -xpts[0];
            }
            if (ypts[0] + dbMoveY < 0) {
                dbMoveY = -ypts[0];
            }
            if (xpts[3] + dbMoveX > dim.getWidth()) {
                dbMoveX = dim.getWidth() - xpts[3];
            }
            if (ypts[3] + dbMoveY > dim.getHeight()) {
                dbMoveY = dim.getHeight() - ypts[3];
            }
        }

        // If we're all set let the move begin
        rpts[0] += dbMoveX;
        rpts[1] += dbMoveY;

        rpts[2] += dbMoveX;
        rpts[3] += dbMoveY;

        rpts[4] += dbMoveX;
        rpts[5] += dbMoveY;

        rpts[6] += dbMoveX;
        rpts[7] += dbMoveY;

        // Now that we've gotten rid of the rotation we can use transX/Y
        // to hold the center of the returned rectangle
        transX = xpts[0] + dbMoveX + (Math.abs(xpts[3] - xpts[0]))/2d;
        // The centre of the shifted box is the layer's new centre, because rotating about the
        // centre leaves it in place.
        transY = ypts[0] + dbMoveY + (Math.abs(ypts[3] - ypts[0]))/2d;

        at = new AffineTransform();
        at.rotate(Math.toRadians(-layerRotation), transX, transY);

        at.transform(rpts, 0, spts, 0, 4);

        setLayerLocation(dbArrayToRectangle(spts));

        startingPoint = curr;

        canvas.setCanvasModified(true);
        canvas.repaint();
    }

    /**
     * Snap tolerance in pixels, loaded in setStartingPoint. At 0, every comparison with d fails,
     * so no snap happens.
     */
    private int snapToGridDefaultValue = 0;
    /**
     * Moves pt in place to the nearest snap line for its left or top edge, or for the right or
     * bottom edge given by pos's size. Example with a tolerance of 10: d = 5, and x = 103 next to
     * a line at 100 gives sx = -3; since 3 < 4, x becomes 100. A gap of 4.5 would not snap.
     */
    protected void adjustForSnapToGrid(Point pt, Rectangle2D pos) {

        if (!canvas.getTemplateDesigner().isSnapToGridEnabled()) {
            return;
        }

        if (snapPts == null) {
            return;
        }

        double d = snapToGridDefaultValue / (double)2;
        int x = pt.x;
        int y = pt.y;

        // Starting at d marks "no shift found": only gaps smaller than d replace it, and the final
        // test needs less than d - 1, so this starting value is never applied.
        double sx = d; // sx is "shift x"
        double sy = d;

        // Look for a shift by d pixels that makes the moved rectangle "match"
        // with any snap line

        for (int ct = 0; ct < snapPts.length; ct++) {

            // If the left or right (for snapPts[ct] equal to [0] or [2]) "touches"
            // one of the snap points => adjust....
            // We want to shift by the least possible amount

            if ((Math.abs(x - snapPts[ct][0]) < d) && ((Math.abs(sx) > Math.abs(x - snapPts[ct][0])))) {
                sx = (snapPts[ct][0] - x);
            }

            if ((Math.abs(y - snapPts[ct][1]) < d) && ((Math.abs(sy) > Math.abs(y - snapPts[ct][1])))) {
                sy = (snapPts[ct][1] - y);
            }

            // Right-edge test: shifts x so that x + width lands on the line. The smaller of all
            // shifts found is kept.
            if ((Math.abs(x + pos.getWidth() - snapPts[ct][0]) < d) &&
                ((Math.abs(sx) > Math.abs(x + pos.getWidth() - snapPts[ct][0])))) {

                // Shift x + width to the snap point
                sx = (snapPts[ct][0] - (x + pos.getWidth()));
            }

            if ((Math.abs(y + pos.getHeight() - snapPts[ct][1]) < d) &&
                ((Math.abs(sy) > Math.abs(y + pos.getHeight() - snapPts[ct][1])))) {

                // Shift y + height to the snap point
                sy = (snapPts[ct][1] - (y + pos.getHeight()));
            }

            // Index 2 and index 3 of a snap row are checked the same way as indexes 0 and 1.
            if ((Math.abs(x - snapPts[ct][2]) < d) && ((Math.abs(sx) > Math.abs(x - snapPts[ct][2])))) {
                sx = (snapPts[ct][2] - x);
            }

            if ((Math.abs(y - snapPts[ct][3]) < d) && ((Math.abs(sy) > Math.abs(y - snapPts[ct][3])))) {
                sy = (snapPts[ct][3] - y);
            }

            if ((Math.abs(x + pos.getWidth() - snapPts[ct][2]) < d) &&
                ((Math.abs(sx) > Math.abs(x + pos.getWidth() - snapPts[ct][2])))) {

                // Shift x + width to the snap point
                sx = (snapPts[ct][2] - (x + pos.getWidth()));
            }

            if ((Math.abs(y + pos.getHeight() - snapPts[ct][3]) < d) &&
                ((Math.abs(sy) > Math.abs(y + pos.getHeight() - snapPts[ct][3])))) {

                // Shift y + height to the snap point
                sy = (snapPts[ct][3] - (y + pos.getHeight()));
            }
        }

        // only apply a shift that is smaller than d - 1

        if (Math.abs(sx) < (d - 1))	{
            x += Math.round((float) sx);// sx is to be ADDED to x
        }

        if (Math.abs(sy) < (d - 1))	{
            y += Math.round((float) sy);
        }

        pt.setLocation(x, y);
    }

    /**
     * Caps the size at the canvas size, then moves the layer back inside. Example on a canvas 800
     * wide: x 750 and width 100 give x 700. The image areas are then reset for the new box.
     */
    public void constrainLayer() {

        if (layerRotation != 0) {
            constrainRotatedLayer();
            return;
        }

        Dimension dim = canvas.getSize();
        Rectangle2D r = getLayerPosition();

        double dbX = r.getX();
        double dbY = r.getY();
        double dbW = r.getWidth();
        double dbH = r.getHeight();

        // size constraints - no bigger than canvas
        dbW = (dbW > dim.getWidth()) ? dim.getWidth() : dbW;
        dbH = (dbH > dim.getHeight()) ? dim.getHeight() : dbH;

        // position constraints - no off canvas
        dbX = (dbX < 0) ? 0 : (dbX + dbW > dim.getWidth()) ? dim.getWidth() - dbW : dbX;
        dbY = (dbY < 0) ? 0 : (dbY + dbH > dim.getHeight()) ? dim.getHeight() - dbH : dbY;

        setLayerLocation(new Rectangle2D.Double(dbX, dbY, dbW, dbH));

        // reset the image area
        for (Iterator iter = imageAreas.iterator(); iter.hasNext(); ) {
            ImageArea ia = (ImageArea)iter.next();
            ia.resetImageArea();
        }
    }

    /**
     * Clamps only the rotated upper-left x and y, the upper-right x and the lower-left y to the
     * canvas. It then turns the corners back about their bounding-box centre and builds the
     * rectangle from them. The image areas are not reset here.
     */
    protected void constrainRotatedLayer() {

        // Get the points and put them in a double array
        Rectangle2D r = getLayerPosition();
        Dimension dim = canvas.getSize();
        double spts[] = rectangleToDbArray(r);

        double transX = r.getX() + (r.getWidth()/2d);
        double transY = r.getY() + (r.getHeight()/2d);

        AffineTransform at = new AffineTransform();
        at.rotate(Math.toRadians(layerRotation), transX, transY);

        // Have the AffineTransform do the transformation
        double rpts[] = new double[8];
        at.transform(spts, 0, rpts, 0, 4);

        if (rpts[0] < 0) {
            rpts[0] = 0;
        }
        if (rpts[1] < 0) {
            rpts[1] = 0;
        }
        if (rpts[2] > dim.width) {
            rpts[2] = dim.width;
        }
        if (rpts[7] > dim.height) {
            rpts[7] = dim.height;
        }

        // We will need max/min x/y positions
        double[] xpts = new double[]{rpts[0], rpts[2], rpts[4], rpts[6]};
        double[] ypts = new double[]{rpts[1], rpts[3], rpts[5], rpts[7]};

        Arrays.sort(xpts);
        Arrays.sort(ypts);

        // Now that we've gotten rid of the rotation we can use transX/Y
        // to hold the center of the returned rectangle
        transX = xpts[0] + (Math.abs(xpts[3] - xpts[0]))/2d;
        transY = ypts[0] + (Math.abs(ypts[3] - ypts[0]))/2d;

        at = new AffineTransform();
        at.rotate(Math.toRadians(-layerRotation), transX, transY);
        at.transform(rpts, 0, spts, 0, 4);

        r = new Rectangle2D.Double(spts[0], spts[1], Math.abs(spts[2] - spts[0]), Math.abs(spts[7] - spts[1]));

        setLayerLocation(r);

    }

    /**
     * The pointer is first clamped to the canvas. Upper corners take the height from the pointer
     * and set width = height * aspect; lower corners take the width and set height = width /
     * aspect. Example: with aspect 2, dragging the lower right from x 100 to x 300 gives 200 x
     * 100.
     */
    private void resizeLayerKeepAR(int action, Point pt) {

        Dimension dim = canvas.getSize();
        Rectangle2D position = getLayerPosition();

        int x = (pt.x < 0) ? 0 : (pt.x > dim.width) ? dim.width : pt.x;
        int y = (pt.y < 0) ? 0 : (pt.y > dim.height) ? dim.height : pt.y;

        pt = new Point(x, y);

        double dbX = -1;
        double dbY = -1;
        double dbW = -1;
        double dbH = -1;

        switch (action) {
            case RESIZE_UPPER_LEFT:
                canvas.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
                dbH = position.getMaxY() - (double)pt.y;
                dbW = dbH * layerAR;
                dbX = position.getMaxX() - dbW;
                dbY = position.getMaxY() - dbH;
                break;
            case RESIZE_UPPER_RIGHT:
                canvas.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
                dbX = position.getX();
                dbY = (double)pt.y;
                dbH = position.getMaxY() - (double)pt.y;
                dbW = dbH * layerAR;
                break;
            case RESIZE_LOWER_LEFT:
                canvas.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
                dbX = (double)pt.x;
                dbY = position.getY();
                dbW = position.getMaxX() - (double)pt.x;
                dbH = dbW / layerAR;
                break;
            case RESIZE_LOWER_RIGHT:
                if (canvas.getTemplateDesigner().addingLayer()) {
                    canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
                } else {
                    canvas.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
                }
                dbX = position.getX();
                dbY = position.getY();
                dbW = (double)pt.x - position.getX();
                dbH = dbW / layerAR;
                break;
        }

        // Apply minimums
        double zoom = canvas.getTemplateDesigner().getZoomFactor();
        // Sizes are rounded to whole pixels before the minimums are checked.
        dbW = Math.round(dbW);
        dbH = Math.round(dbH);

        double minX;
        double minY;

        // The minimum on the shorter side is 10 pixels times zoom, and the other side is scaled by
        // the aspect. Example with zoom 1 and aspect 0.5: the minimums are 10 wide and 20 high.
        if (layerAR < 1) {
            minX = Math.ceil(MIN_LAYER_WIDTH*zoom);
            minY = Math.ceil(MIN_LAYER_HEIGHT*zoom/layerAR);
        } else {
            minX = Math.ceil(MIN_LAYER_WIDTH*zoom*layerAR);
            minY = Math.ceil(MIN_LAYER_HEIGHT*zoom);
        }

        dbW = (dbW < minX)? minX : dbW;
        dbH = (dbH < minY) ? minY : dbH;

        // When a left-side drag hits the minimum width, x is recomputed so the right edge stays
        // where it was.
        if (dbW == minX &&
            (action == RESIZE_LOWER_LEFT || action == RESIZE_UPPER_LEFT)) {

            dbX = position.getMaxX() - dbW;
        }

        if (dbH == minY &&
            (action == RESIZE_UPPER_RIGHT || action == RESIZE_UPPER_LEFT)) {

            dbY = position.getMaxY() - dbH;
        }

        Rectangle2D nRect = new Rectangle2D.Double(dbX, dbY, dbW, dbH);
        startingPoint = pt;

        setLayerLocation(nRect);

        canvas.setCanvasModified(true);
        canvas.repaint();
    }

    private int lastAction = -1;
    /**
     * Shift-drags keep the aspect ratio; otherwise the dragged corner follows the pointer freely
     * and the opposite edges stay fixed. Example: dragging the upper-left of (100, 100, 200, 100)
     * to (150, 120) gives (150, 120, 150, 80).
     */
    protected void resizeLayer(int action, Point pt, boolean keepAR) {

        if (keepAR) {
            resizeLayerKeepAR(action, pt);
            return;
        }

        Dimension dim = canvas.getSize();
        Rectangle2D position = getLayerPosition();

        // Constrain it to the canvas.
        int x = (pt.x < 0) ? 0 : (pt.x > dim.width) ? dim.width : pt.x;
        int y = (pt.y < 0) ? 0 : (pt.y > dim.height) ? dim.height : pt.y;

        pt = new Point(x, y);

        double dbX = -1;
        double dbY = -1;
        double dbW = -1;
        double dbH = -1;

        switch (action) {
            case RESIZE_UPPER_LEFT:
                canvas.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
                dbX = pt.x;
                dbY = pt.y;
                dbW = position.getMaxX() - (double)pt.x;
                dbH = position.getMaxY() - (double)pt.y;
                break;
            case RESIZE_UPPER_RIGHT:
                canvas.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
                dbX = position.getX();
                dbY = (double)pt.y;
                dbW = (double)pt.x - position.getX();
                dbH = position.getMaxY() - (double)pt.y;
                break;
            case RESIZE_LOWER_LEFT:
                canvas.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
                dbX = (double)pt.x;
                dbY = position.getY();
                dbW = position.getMaxX() - (double)pt.x;
                dbH = (double)pt.y - position.getY();
                break;
            case RESIZE_LOWER_RIGHT:
                if (canvas.getTemplateDesigner().addingLayer()) {
                    canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
                } else {
                    canvas.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
                }

                dbX = position.getX();
                dbY = position.getY();
                dbW = (double)pt.x - position.getX();
                dbH = (double)pt.y - position.getY();
                break;
        }

        // check for minimum width
        double zoom = canvas.getTemplateDesigner().getZoomFactor();
        // The minimum is 10 pixels times zoom, rounded up; zoom 1.5 gives 15. Dragging past the
        // opposite edge makes the size negative, so it is raised to this minimum.
        double minX = Math.ceil((float)(MIN_LAYER_WIDTH*zoom));
        double minY = Math.ceil((float)(MIN_LAYER_HEIGHT*zoom));

        // if past min, adjust size to min
        dbW = (dbW < minX) ? minX : dbW;
        dbH = (dbH < minY) ? minY : dbH;

        // readjust position is needed after size adjustment
        if (dbW == minX &&
            (action == RESIZE_LOWER_LEFT || action == RESIZE_UPPER_LEFT)) {

            // Keeps the right edge fixed when a left-side corner is held at the minimum width.
            dbX = position.getMaxX() - dbW;
        }

        if (dbH == minY &&
            (action == RESIZE_UPPER_RIGHT || action == RESIZE_UPPER_LEFT)) {

            // Keeps the bottom edge fixed when an upper corner is held at the minimum height.
            dbY = position.getMaxY() - dbH;
        }

        startingPoint = pt;

        Rectangle2D rect = new Rectangle2D.Double(dbX, dbY, dbW, dbH);
        canvas.setCanvasModified(true);
        canvas.repaint();
        // Swing's repaint only queues a paint, so setting the location after it is still picked up
        // by the next paint.
        setLayerLocation(rect);
    }

    /**
     * Tests if the point means a move or resize
     *
     * @param pt The location of the mouse
     */
    public int getDragAction(Point pt) {

        // The point is unrotated first. The grab zone is 10 pixels, and 20 when the pointer is
        // within 10 pixels of a canvas edge. Corners are tested upper-left, upper-right,
        // lower-left, then lower-right, and the first match wins. Any other point gives MOVE,
        // including points outside the layer.
        pt = getRotatedPoint(pt);

        int area = GRAB_CORNER;
        // get the location of the layer
        Rectangle r = new Rectangle(getLayerPosition().getBounds());

        Dimension dim = canvas.getSize();

        if (pt.x < area ||
            pt.x > dim.width - area ||
            pt.y < area ||
            pt.y > dim.height - area) {

            // double size for area if near the canvas edges
            area *= 2;
        }

        // checks to see if the point occurs within a grab corner
        // upper left
        if (pt.x > r.x - area && pt.x < r.x + area &&
            pt.y > r.y - area && pt.y < r.y + area) {

            return RESIZE_UPPER_LEFT;
        }

        // upper right
        if (pt.x > r.getMaxX()- area && pt.x < r.getMaxX() + area &&
            pt.y > r.y - area && pt.y < r.y + area) {

            return RESIZE_UPPER_RIGHT;
        }

        // lower left
        if (pt.x > r.x - area && pt.x < r.x + area &&
            pt.y > r.getMaxY() - area && pt.y < r.getMaxY() + area) {

            return RESIZE_LOWER_LEFT;
        }

        // lower right
        if (pt.x > r.getMaxX()- area && pt.x < r.getMaxX() + area &&
            pt.y > r.getMaxY() - area && pt.y < r.getMaxY() + area) {

            return RESIZE_LOWER_RIGHT;
        }

        return MOVE;
    }

    /**
     * Get the percentage representation of the layer location and size; the
     * <b>Rectangle2D</b> will contain the top left, width, and height, all as
     * percentages.
     *
     * @return The <b>Rectangle2D</b> location of the layer
     */
    public Rectangle2D getLocationByPixels() {

        // Rounds both edges to whole pixels before turning them back into fractions. Example on a
        // canvas 800 wide: x 80.4 and width 399.8 give x 80 and a right edge of round(480.2) =
        // 480, so the fractions are 0.1 and 0.5.
        Rectangle2D loc = getLayerPosition();
        Dimension dim = canvas.getSize();
        double dbX = (double)Math.round(loc.getX());
        double dbY = (double)Math.round(loc.getY());

        Rectangle2D pos = new Rectangle2D.Double(dbX / dim.getWidth(), dbY / dim.getHeight(),
                ((double)Math.round(dbX + loc.getWidth()) - dbX)/dim.getWidth(),
                ((double)Math.round(dbY + loc.getHeight()) - dbY)/dim.getHeight());

        return pos;
    }

    /**
     * True by default; setStartingPoint replaces it with the limit-bounds preference. mouseDragged
     * and drawLayerHighlight read it.
     */
    protected boolean restrictToCanvas = true;
    public void mouseMoved(MouseEvent me) {
    }

    /**
     * Only a selected layer reacts, and only when layers are not locked. Moves go straight to
     * moveLocation. For resizes the pointer is unrotated and snapped against the current position,
     * and Shift keeps the aspect ratio.
     */
    public void mouseDragged(MouseEvent me) {
        if (canvas.isLayerSelected(this) && !canvas.getTemplateDesigner().isLayersLocked()) {

            if (moveAction == MOVE) {

            	// Exact double test: the whole designer is repainted only when the right edge was
            	// exactly at the canvas edge before this move.
            	boolean isRepaintNeeded = (location.getX() + location.getWidth() == 1.0);
                moveLocation(me.getPoint(), restrictToCanvas);
                if (isRepaintNeeded) {
                    canvas.getTemplateDesigner().repaint();
                }
                lastAction = -1;

            } else {
                Point pt = getRotatedPoint(me.getPoint());

                adjustForSnapToGrid(pt, getLayerPosition());
                
                if (lastAction != moveAction) {
                    
                    // stop funny resizing on corner drags
                    lastAction = -1;
                }
                resizeLayer(moveAction, pt, me.isShiftDown());
            }

            // The designer is updated after every handled event so it shows the new position while
            // dragging.
            canvas.getTemplateDesigner().updatedSelectedLayerPosition();

            mouseDragged = true;
        }
    }


    /**
     * Get type in form appropriate for template.xml.
     */
    protected String getLayerType() {
        // Subclasses override this to record their own type.
        return TYPE_LAYER;
    }

    protected String getBaseTag() {
	return (isClientOnly) ? XML_CLIENT_ONLY_LAYER : XML_LAYER;
    }
    
    /**
     * Generate the XML representation of the layer for save.
     */
    public void appendXML(Document doc, Element parent, boolean appendImages, boolean appendLabOrderInfo) throws ParserConfigurationException, IOException {

        // X, Y, Width and Height are written from location. When roundedLocation is null,
        // setLayerLocation then fills it, and MaxX and MaxY are written from its width and height
        // slots. openLocation reads these back as the right and bottom edges.
        Element elem = doc.createElement(getBaseTag());
        parent.appendChild(elem);

        elem.appendChild(XmlUtils.createNode(doc, XML_LAYER_TYPE, getLayerType()));

        Rectangle2D loc = location;
        elem.appendChild(XmlUtils.createNode(doc, "X", String.valueOf(loc.getX())));
        elem.appendChild(XmlUtils.createNode(doc, "Y", String.valueOf(loc.getY())));
        elem.appendChild(XmlUtils.createNode(doc, "Width", String.valueOf(loc.getWidth())));
        elem.appendChild(XmlUtils.createNode(doc, "Height", String.valueOf(loc.getHeight())));

        // MaxX/MaxY come from the rounded location
        if (roundedLocation == null) {
            setLayerLocation(getLayerPosition());
        }
        elem.appendChild(XmlUtils.createNode(doc, "MaxX", String.valueOf(roundedLocation.getWidth())));
        elem.appendChild(XmlUtils.createNode(doc, "MaxY", String.valueOf(roundedLocation.getHeight())));

        // The constructor reads only LayerRotation; the Rotation element below repeats the same
        // value.
        elem.appendChild(XmlUtils.createNode(doc, "LayerRotation", String.valueOf(layerRotation)));

        // color value and alpha
        elem.appendChild(XmlUtils.createNode(doc, "ColorR", String.valueOf(color.getRed())));
        elem.appendChild(XmlUtils.createNode(doc, "ColorG", String.valueOf(color.getGreen())));
        elem.appendChild(XmlUtils.createNode(doc, "ColorB", String.valueOf(color.getBlue())));
        // Read back only for canvas version 1.5 or later.
        elem.appendChild(XmlUtils.createNode(doc, "ColorA", String.valueOf(color.getAlpha())));

        // opacity value and high-res opacity mask
        elem.appendChild(XmlUtils.createNode(doc, "Opacity", String.valueOf(opacity)));
        // An empty string stands for no mask and is skipped when the file is read back.
        elem.appendChild(XmlUtils.createNode(doc, "OpacityMaskFile",
                opacityMaskFile == null ? "" : opacityMaskFile.getAbsolutePath()));

        elem.appendChild(XmlUtils.createNode(doc, "Rotation", String.valueOf(layerRotation)));
        elem.appendChild(XmlUtils.createNode(doc, "Sequence", String.valueOf(sequence)));

        // loop for Image Areas and add them
        for (Iterator itr = imageAreas.iterator(); itr.hasNext(); ) {

            // Each area gets its own ImageArea child, in list order, which the constructor reads
            // back in the same order.
            Element elem2 = doc.createElement("ImageArea");
            elem.appendChild(elem2);

            ImageArea ia = (ImageArea)itr.next();
            ia.appendXML(doc, elem2, appendImages, appendLabOrderInfo);
        }

        // is image shadow active?  if so, add in
        if (iShadow != null) {
            Element elem2 = doc.createElement("ImageShadow");
            elem.appendChild(elem2);
            iShadow.appendXML(doc, elem2, appendImages, appendLabOrderInfo);
        }
    }

    /**
     * Detaches the listener, flushes the areas and shadow, and drops the main references. After
     * this the layer cannot be used, since position methods dereference canvas and location.
     */
    public void flush() {

        if (canvas != null) {
            canvas.removeMouseMotionListener(this);
        }

        if (imageAreas != null) {
            ImageArea ia = null;
            for (Iterator itr = imageAreas.iterator(); itr.hasNext(); ) {
                ia = (ImageArea)itr.next();
                if (ia != null) {
                    ia.flush();
                }
            }

            // The shadow is flushed only inside this block, so a second flush skips it.
            if (iShadow != null) {
                iShadow.flush();
            }
        }

        canvas                  = null;
        color                   = null;
        iProj                   = null;
        imageAreas              = null;
        location                = null;
        startingPoint           = null;

    }


    /**
     * Orders layers by the top of their bounding box and then by the left edge. Tops count as
     * level when the ceiled difference is within 5 pixels. Example: tops 100 and 103 give -3, so
     * the x values decide. Pairs where either object is not a Layer compare as equal.
     */
    public static class LayerComparator implements Comparator {
        private final static int Y_DIFF_TOLERANCE = 5;
        public int compare(Object obj1, Object obj2) {
            int result = 0;
            if ((obj1 instanceof Layer) && (obj2 instanceof Layer)) {
                Layer layer1 = (Layer)obj1;
                Layer layer2 = (Layer)obj2;
                Rectangle2D bounds1 = layer1.getBounds();
                Rectangle2D bounds2 = layer2.getBounds();
                result = (int)Math.ceil(bounds1.getY() - bounds2.getY());
                if (Math.abs(result) <= Y_DIFF_TOLERANCE) {
                    result = (int)Math.ceil(bounds1.getX() - bounds2.getX());
                }
            }
            return result;
        }
    }

}
