/*
 * Places one photo inside a layer on a canvas and keeps its image data, its crop set, a display
 * image `bi` and a clip shape. loadImage shows a low-res image at once and starts a MyScaleThread,
 * which scales it, applies sepia, the user mask and the layer rotation, then swaps the result into
 * `bi` under this object's lock and repaints the canvas. paintImage clips to the shape and draws
 * `bi` at `imgLoc`, which getImageLocation derives from the layer position and the crop set. The
 * `resettingImage` flag is shared between loading, painting and the scale thread. The Element
 * constructor reads back the nodes that appendXML writes.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.projectionsales.ProjectionSalesDesigner;
import com.torberel.client.registration.Registration;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.Service;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageArea implements CropSet.CropSetSavedNotify {
    /**
     * Colour set back on the Graphics2D after the highlight fill in paintArea.
     */
    public final static Color IMAGE_AREA_COLOR = Color.gray;

    /**
     * Fill colour for the whole shape while `highlight` is true.
     */
    public final static Color DRAG_OVER_COLOR = Color.darkGray;

    /**
     * When set, loadImage gives the scale thread maximum priority instead of minimum;
     * generateImageMasks clears it when the shape needs no mask.
     */
    protected File imageMaskFile = null;

    protected File imageFrameFile = null;

    /**
     * User mask chosen for this area; the scale thread masks with its low-res copy from
     * getUserMaskFileLR, and applyMask can use this file directly for high-res output.
     */
    protected File userMaskFile = null;

    /**
     * Passed unchanged to ImageUtils.rotateImage to turn the padded user mask before it is scaled
     * in applyMask.
     */
    protected float userMaskRotation = 0f;

    /**
     * Rebuilt from imageAreaShape against the current layer position by resizeShape, which runs
     * before each paint and hit test, so it follows the layer as it moves.
     */
    protected Shape shape = null;

    /**
     * Image that paintImage draws; replace it only through setBi, which flushes the old one.
     */
    protected BufferedImage bi = null;

    protected ImageData iData = null;

    /**
     * Whenever this is non-null, this area should be registered as its listener so
     * cropSetSavedNotify can repaint; every setter here moves the listener along with the field.
     */
    protected CropSet cSet = null;

    /**
     * Most recent scale thread; killScaleThread flags it before loadImage starts another.
     */
    protected Thread scaleThread = null;

    /**
     * Canvas rectangle where `bi` is drawn. loadImage sets it, paintImage recomputes it, and the
     * scale thread resets its width and height to the scaled image's pixel size.
     */
    protected Rectangle2D imgLoc = null;

    protected ImageProject iProj = null;

    /**
     * Read from and written back to XML only; drawing and hit tests use the layer position from
     * getArea instead.
     */
    protected Rectangle2D location = null;

    /**
     * Set during a drag over the area; setImageData clears it.
     */
    protected boolean highlight = false;

    protected Layer layer = null;

    /**
     * Border width in canvas units; the canvas converts it to pixels, and any value of 0.5 or less
     * draws no border.
     */
    protected float borderStrokeSize = 1.0f;

    protected Color borderColor = Color.black;

    /**
     * True for high-res instances; they skip the project image lookup and the low-res load in the
     * Element constructor.
     */
    protected boolean highRes = false;

    /**
     * Non-null means the XML node carried an image, and only then are services parsed.
     */
    protected String imgName = null;

    /**
     * When false, no red X is drawn, isImageLocation reports false by default, and
     * setHoldsImage(false) drops the image.
     */
    protected boolean holdsImage = true;

    /**
     * Service objects read from CropService nodes; the black-and-white and sepia ones also set
     * flags on the crop set.
     */
    protected ArrayList cropServices = null;

    protected ArrayList imageServices = null;

    protected ImageAreaShape imageAreaShape = null;

    /**
     * True from a reload until the scale thread installs its result. Meanwhile paintImage
     * stretches the low-res `bi` to `imgLoc`, skips the rotation transform and skips the resize
     * check.
     */
    private boolean resettingImage = false;

    /**
     * Raw Border text from XML, kept before the fraction-to-stroke conversion so callers can see
     * the value as stored.
     */
    protected String savedBorderVal = null;


    // =============== Constructors ===============

    /**
     *  Constructor for the imageArea object
     */
    public ImageArea(Rectangle2D location, Shape shape, Layer layer, ImageData iData, CropSet cSet, ImageProject iProj) {
        this.location = location;
        this.shape = shape;
        // The shape wrapper needs `this` as its owner; resizeShape below depends on it and on
        // `layer`, so these assignments must come first.
        this.imageAreaShape = new ImageAreaShape(shape, this);
        this.layer = layer;
        this.iData = iData;
        this.cSet = cSet;
        this.iProj = iProj;
        this.borderStrokeSize = 1f;
        // Registering lets cropSetSavedNotify repaint when this crop set is saved.
        if (cSet != null) {
            cSet.addListener(this);
        }
        // Order matters: file names first, then the shape sized to the layer, and only then
        // loadImage, which reads the area size to place the image; loadImage does nothing while
        // `iData` is null.
        resetFileNames();
        resizeShape();
        loadImage();
    }


    /**
     *  Constructor for the ImageArea object
     */
    public ImageArea(ImageProject iProj, Element elem, Layer layer, boolean highRes)
        throws Exception {
        this.iProj = iProj;
        this.layer = layer;
        this.highRes = highRes;

        // The Image node decides the branch below and whether services are parsed.
        String name = XmlUtils.getNodeValue(elem, "Image");
        // Also used to determine if this is a product or an ImageArea node
        imgName = name;
        
        // Low-res path: the image is looked up by name in the project, and the crop set by its
        // numeric ID in that image's crop sets.
        if (name != null && !highRes) {
            iData = iProj.getImageData(name);
            String id = XmlUtils.getNodeValue(elem, "CropSetID");
            if(id != null && iData != null) {
                cSet = iData.getCropSet(new Long(id));
                // Fall back to the crop set stored in the template
                if(cSet == null) {
                    // If the ID no longer exists in the image data, the TemplateCropSet node
                    // stored with this element is used instead.
                    cSet = CropSet.openTemplateCropSetNode((Element)elem.getElementsByTagName("TemplateCropSet").item(0));
                }
                if(cSet != null) {
                    cSet.addListener(this);
                }
            }
        }
        else if(highRes && XmlUtils.getNodeValue(elem, "TemplateImageName") != null) {
            iData = new ImageData(elem, iProj);
            imgName = iData.getID();      
            cSet = CropSet.openTemplateCropSetNode((Element)elem.getElementsByTagName("TemplateCropSet").item(0));
            if(cSet != null) {
                cSet.addListener(this);
            }
        }
        if (imgName != null) {

            // If there isn't an image name there aren't services and this isn't a product, it's an ImageArea
           NodeList nList = elem.getElementsByTagName("ImageService");
           if(nList != null && nList.getLength() > 0) {
            imageServices = new ArrayList();
            int len = nList.getLength();
            for(int ct = 0; ct < len; ct++){
                // Service takes the description first and the id second, the reverse of the child
                // order appendXML writes.
                Service ser = new Service(XmlUtils.getNodeValue((Element)nList.item(ct), "description"), XmlUtils.getNodeValue((Element)nList.item(ct), "id"));
                imageServices.add(ser);
            }
            }
            nList = elem.getElementsByTagName("CropService");
            // The lab's black-and-white and sepia IDs stay null without a lab, so no crop service
            // matches them below.
            LabPrintLab lab = layer.getCanvas().getTemplateDesigner().getLab();
            String bwID = null, sepID = null;
            if(lab != null) {
             bwID = lab.getBlackAndWhiteID();
             sepID = lab.getSepiaID();
            }
            if(nList != null && nList.getLength() > 0) {
             cropServices = new ArrayList();
             int len = nList.getLength();
             for(int ct = 0; ct < len; ct++) {
                 Service ser = new Service(XmlUtils.getNodeValue((Element)nList.item(ct), "description"), XmlUtils.getNodeValue((Element)nList.item(ct), "id"));
                    // A crop service whose id equals the lab's black-and-white ID flags the crop
                    // set so getLowResImage picks the B&W image; a sepia match makes the scale
                    // thread apply sepia. The black-and-white check runs first.
                    if(ser.getID().equals(bwID) && cSet != null) {
                        cSet.setIsBlackAndWhite(true);
                    }
                    else if(ser.getID().equals(sepID) && cSet != null) {
                        cSet.setIsSepia(true);
                    }
                 cropServices.add(ser);
             }
            }
        }
        
        // These four nodes are required: Double.parseDouble throws NullPointerException when a
        // node is missing, and the constructor passes it on.
        double dbX = Double.parseDouble(XmlUtils.getNodeValue(elem, "ImageX"));
        double dbY = Double.parseDouble(XmlUtils.getNodeValue(elem, "ImageY"));
        double dbW = Double.parseDouble(XmlUtils.getNodeValue(elem, "ImageWidth"));
        double dbH = Double.parseDouble(XmlUtils.getNodeValue(elem, "ImageHeight"));

        location = new Rectangle2D.Double(dbX, dbY,
        dbW, dbH);

        String mask = XmlUtils.getNodeValue(elem, "ImageMaskFile");
        if (mask != null && !"".equals(mask)) {
            // Mask and frame paths are resolved through the canvas root directory; empty text
            // leaves the field null.
            this.imageMaskFile = layer.getCanvas().getAttributeFileFromRootDir(mask);
        }
        mask = XmlUtils.getNodeValue(elem, "ImageFrameFile");
        if (mask != null && !"".equals(mask)) {
            this.imageFrameFile = layer.getCanvas().getAttributeFileFromRootDir(mask);
        }
        mask = XmlUtils.getNodeValue(elem, "UserMaskFile");
        if (mask != null && !"".equals(mask)) {
            this.userMaskFile = layer.getCanvas().getAttributeFileFromRootDir(mask);
            // User masks are forced into a Masks folder beside the resolved file: root/x/m.png
            // becomes root/x/Masks/m.png, and a file already inside Masks is kept as is.
            if(!this.userMaskFile.getParentFile().getName().equals("Masks")) {
                this.userMaskFile = new File(new File(this.userMaskFile.getParentFile(), "Masks"), this.userMaskFile.getName());
            }
        }
        // Optional; the rotation stays 0 when absent.
        String strRotation = XmlUtils.getNodeValue(elem, "UserMaskRotation");
        if(strRotation != null) {
            userMaskRotation = Float.parseFloat(strRotation);
        }
        String borderSize = XmlUtils.getNodeValue(elem, "Border");
        savedBorderVal = borderSize;
        // With a Border node present, its colour attributes are required, since Integer.parseInt
        // throws on the empty string that a missing attribute yields.
        Element bElem = (Element)elem.getElementsByTagName("Border").item(0);
        if (bElem != null) {
            float val = Float.parseFloat(borderSize);
            // Values strictly between 0 and 0.05 are read as a fraction of the layer's shorter
            // side: 0.01 on a 400x300 area gives a stroke of 3.0. Anything else, including 0, is
            // an absolute stroke size.
            if(val < 0.05 && val > 0.0f) {
                Rectangle2D a = getArea();
                double min = Math.min(a.getWidth(), a.getHeight());
                borderStrokeSize = (float)(val*min);
            }
            else {
                borderStrokeSize = val;
            }
            int r = Integer.parseInt(bElem.getAttribute("ColorR"));
            int g = Integer.parseInt(bElem.getAttribute("ColorG"));
            int b = Integer.parseInt(bElem.getAttribute("ColorB"));
            borderColor = new Color(r, g, b);
        }
        // Only the exact text "false" turns this off; a missing node leaves the area holding an
        // image.
        holdsImage = !"false".equals(XmlUtils.getNodeValue(elem, "HoldsImage"));

        // The shape comes from the ImageAreaShape node and is then fitted to the layer position by
        // resizeShape.
        imageAreaShape = new ImageAreaShape((Element)elem.getElementsByTagName("ImageAreaShape").item(0), this);
        shape = this.imageAreaShape.getShape();


        resizeShape();
   
        // Low-res instances start loading the display image now; high-res ones never do here.
        if (!highRes) {
            this.loadImage();
        }
    }


    /**  Constructor for the ImageArea object  */
    protected ImageArea() {
    }


    // =============== Methods ===============

    public void resetFileNames() {
        // Gives each frame or mask file that is already set a fresh unique HR_ name in the canvas
        // directory; unset ones stay null.
        if (this.imageFrameFile != null) {
            createImageFrameFile();
        }
        if (this.imageMaskFile != null) {
            createImageMaskFile();
        }
    }


    public void resizeShape() {
        // Fits the stored shape to the current layer position; callers run this before any use of
        // `shape` because the layer may have moved or resized.
        this.shape = imageAreaShape.resizeShape(getArea());
    }


    public void setShapeType(String type) {
        shape = imageAreaShape.setShapeType(type);
    }

    
    public Shape getShape() {
        return this.shape;
    }

    
    public Shape cloneShape() {
        return imageAreaShape.cloneShape();
    }


    public void setShape(Shape s) {
        // The new shape is stored in the wrapper and then fitted to the current area.
        imageAreaShape.setShape(s);
        resizeShape();
    }


    /**
     * Same shape as the clip, so the border traces the image's outline.
     */
    public Shape getBorderShape() {
        return shape;
    }
    
    
    /**
     *  Gets the area attribute of the imageArea object
     *
     *@return    The area value
     */
    public Rectangle2D getArea() {
        // The area is always the live layer position, so this needs a non-null layer and fails
        // after flush.
        return layer.getLayerPosition();
    }

    /**
     * Last painted image rectangle. It starts at 1x1, so the first paint of any image wider and
     * taller than 3 pixels triggers resetImageArea unless a reload is in progress.
     */
    private Rectangle2D oldRect = new Rectangle2D.Double(0,0,1,1);
    /**
     * Black margin around the user mask in display pixels, converted to mask pixels in applyMask
     * by the mask-to-display ratio.
     */
    private final static int BUFF_AMT = 5;
    
    /**
     * Synchronized so a paint never overlaps the scale thread's swap of `bi`, which locks the same
     * object.
     */
    public synchronized void paintImage(Graphics2D g2) {

        try {
        // The clip is narrowed to the shape below and restored at the end.
        Shape oldClipArea = g2.getClip();
        // Nothing is drawn until an image, a shape, a location and a crop set all exist.
        if (bi == null || shape == null || imgLoc == null || cSet == null) {
            return;
        }
        this.resizeShape();

        // Image drawing is skipped while the layer is being acted on or rotated.
        if (layer.getAction() > 0 || layer.isLayerRotating()) {
            return;
        }

        g2.clip(shape);
    
        // Check if we need to recalculate the image size
        imgLoc = getImageLocation(!resettingImage);
        
        // Refit only when both width and height change by more than 2 pixels: 400x300 to 404x303
        // refits, while 400x300 to 410x301 does not. No refit during a reload or while the canvas
        // generates low-res output.
        if(Math.abs(oldRect.getWidth() - imgLoc.getWidth()) > 2 && Math.abs(oldRect.getHeight() - imgLoc.getHeight()) > 2 && !resettingImage && !layer.getCanvas().isGeneratingLowRes()){
            resetImageArea();
        }
    
        oldRect.setFrame(imgLoc);
   
        AffineTransform at = null;
        // Turns the graphics back by the layer rotation around the layer centre; the returned
        // transform is restored after drawing.
        if (layer.getLayerRotation() != 0f && !resettingImage) {
            at = this.rotateImage(g2, -layer.getLayerRotation());
        }
   
   if(layer.getLayerRotation() != 0f) {
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
    RenderingHints.VALUE_ANTIALIAS_ON);
   }
   // During a reload the low-res image is stretched to the rectangle; afterwards `bi` is drawn at
   // its own pixel size, which the scale thread matched to `imgLoc`.
   if (resettingImage) {
   imgLoc = getImageLocation(!resettingImage); 
     g2.drawImage(bi, Math.round((float)imgLoc.getX()), Math.round((float)imgLoc.getY()), Math.round((float)imgLoc.getWidth()),
    Math.round((float)imgLoc.getHeight()), null);
   } else {    
     g2.drawImage(bi, Math.round((float)imgLoc.getX()), Math.round((float)imgLoc.getY()), Math.round(bi.getWidth()),
    Math.round(bi.getHeight()), null);  
   }
    
   // Restore the transform first and then the clip, so the next layer draws unrotated and
   // unclipped.
   if (at != null) {
    g2.setTransform(at);
   }
     g2.setClip(oldClipArea);
        }
        catch(OutOfMemoryError e) {
        layer.getCanvas().getTemplateDesigner().showOutOfMemoryError();
        }
    }


    /**
     *  Rotates the graphics around the layer center and returns the previous transform
     */
    protected AffineTransform rotateImage(Graphics2D g2, float rotation) {
        // The pivot is the layer centre: a layer at (100,50) sized 200x100 turns around (200,100).
        Rectangle2D position = layer.getLayerPosition();
        double db = Math.toRadians(rotation);
        double w = position.getX() + position.getWidth() / 2.0;
        double h = position.getY() + position.getHeight() / 2.0;

        // The transform from before the rotation is returned so the caller can undo it.
        AffineTransform currentTransform = g2.getTransform();
        g2.rotate(db, w, h);

        return currentTransform;
    }


    public void drawXLocation(Graphics2D g2) {
        // A red X across the shape's bounds marks an area meant for an image that has none loaded.
        if (bi == null && holdsImage) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.red);
            g2.setStroke(new BasicStroke(1f));
            Rectangle r = shape.getBounds();
            g2.drawLine(r.x, r.y, r.x + r.width, r.y + r.height);
            g2.drawLine(r.x + r.width, r.y, r.x, r.y + r.height);
        }
    }


    /**
     * Draws the highlight fill and the border, but not the image, and is skipped while the layer
     * is being acted on.
     */
    public void paintArea(Graphics2D g2) {
        this.resizeShape();

        if (layer.getAction() > 0) {
            return;
        }

        if (highlight) {
            g2.setColor(DRAG_OVER_COLOR);
            g2.fill(shape);
            g2.setColor(IMAGE_AREA_COLOR);
        }

        drawBorder(g2);
    }


    private void drawBorder(Graphics2D g2) {
        DigitalCanvas dc = layer.getCanvas();
    
        // The default stroke of 1.0 draws; strokes of 0.5 or less draw nothing.
        if (borderStrokeSize > 0.5) {	
            Stroke cur = g2.getStroke();
            // The canvas turns the stored size into a pixel width for the current view.
            g2.setStroke(new BasicStroke(dc.getPixelStrokeSize(borderStrokeSize)));
            g2.setColor(borderColor);
            Shape borderShape = getBorderShape();
    
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g2.draw(borderShape);
            // Only the stroke is restored; the colour and the antialiasing hint stay as set here.
            g2.setStroke(cur);
        }
    }


    /**
     *  Sets the imageData attribute of the imageArea object
     *
     *@param  iData  The new imageData value
     */
    public void setImageData(ImageData iData) {
        // The drop highlight clears even when the same image is set again.
        this.highlight = false;
        // Compares object identity; setting the same ImageData again does not reload.
        if (iData == this.iData) {
            return;
        }
            
        if(this.iData != null) {
            // The old image's crop set is removed from it, and `bi` and the services are dropped.
            removeImage();
        }
        
        this.iData = iData;
        // Set before loadImage so paintImage stretches the low-res image until the scale thread
        // finishes.
        resettingImage = true;
        loadImage();
        layer.setCaptionData(iData);
    }


    /**
     *  Gets the imageData attribute of the imageArea object
     *
     *@return    The imageData value
     */
    public ImageData getImageData() {
        return this.iData;
    }


    /**
     *  Gets the cropSet attribute of the imageArea object
     *
     *@return    The cropSet value
     */
    public CropSet getCropSet() {
        return this.cSet;
    }


    public boolean hasImage() {
        // Depends on the image data, not on `bi`, so this is true while the image is still loading
        // or scaling.
        if (this.iData != null) {
            return true;
        }
        return false;
    }


    public void removeImage() {
        // The crop set is removed from the image data itself, not just unlinked from this area.
        if(this.cSet != null && this.iData != null) {
            this.iData.removeCropSet(this.cSet);
            this.cSet.removeListener(this);
        }
        this.cSet = null;
         
        this.iData = null;
        
        // Swapping `bi` under the lock keeps it from changing during paintImage or the scale
        // thread's swap.
        synchronized(this) {
            setBi(null);	
        }
         
            // Services belong to the removed image, so appendXML writes none afterwards.
            imageServices = null;
            cropServices = null;
    }

    
    /**
     *  Gets the layer attribute of the imageArea object
     *
     *@return    The layer value
     */
    public Layer getLayer() {
        return this.layer;
    }


    public void updateImageDataCropSet() {
        if(this.cSet == null || this.iData == null) {
            return;
        }   
        // Re-adds the crop set and re-registers the listener when the image data's list no longer
        // contains it; does nothing without both.
        if(!this.iData.getCropSets().contains(cSet)) {
            this.iData.addCropSet(this.cSet);
            this.cSet.addListener(this);
        }
    }
    
    public void resetAsNewImageArea() {
        if(this.cSet == null || this.iData == null) {
            return;
        }   
        // Swaps the crop set for a clone registered on the same image data, so this area stops
        // sharing the original.
        this.iData.removeCropSet(this.cSet);
        this.cSet.removeListener(this);
        this.cSet = this.cSet.cloneCropSet();
        this.iData.addCropSet(this.cSet);
        this.cSet.addListener(this);
        
        // A black-and-white clone is ordered again through the lab with a composite dummy size,
        // and the crop services become one B&W service, taken at image or order level as the lab
        // chooses. Black-and-white is checked before sepia.
        if(this.cSet.isBlackAndWhite()) {
            ArrayList sizes = new ArrayList();
            sizes.add(ImageSize.COMPOSITE_DUMMY_SIZE);
            this.iProj.getLab().orderBW(this.iData, cSet, sizes, this.iProj.getOrder(), true);
            ArrayList l = new ArrayList();
            String id = this.iProj.getLab().getBlackAndWhiteID();
            if(this.iProj.getLab().getBwAndSepOnCropLevel()) {
                l.add(this.iProj.getLab().getLabImageService(id));
            }
            else {
                l.add(this.iProj.getLab().getLabOrderService(id));
            }
            this.setCropServices(l);   
        }
        else if(this.cSet.isSepia()) {
            ArrayList sizes = new ArrayList();
            sizes.add(ImageSize.COMPOSITE_DUMMY_SIZE);
            this.iProj.getLab().orderSepia(this.iData, cSet, sizes, this.iProj.getOrder(), true);
            ArrayList l = new ArrayList();
            String id = this.iProj.getLab().getSepiaID();
            if(this.iProj.getLab().getBwAndSepOnCropLevel()) {
                l.add(this.iProj.getLab().getLabImageService(id));
            }
            else {
                l.add(this.iProj.getLab().getLabOrderService(id));
            }
            this.setCropServices(l);   
        }
    }
        

    /**
     *  Sets the highlighted attribute of the imageArea object
     *
     *@param  bHighlighted  The new highlighted value
     */
    public void setHighlighted(boolean bHighlighted) {
        this.highlight = bHighlighted;
    }


    /**
     *  Sets the holdsImage attribute of the imageArea object
     *
     *@param  holdsImage  The new holdsImage value
     */
    public void setHoldsImage(boolean holdsImage) {
        this.holdsImage = holdsImage;
        // Turning holding off drops the image, its crop set link and its services; turning it on
        // loads nothing.
        if (holdsImage == false) {
            removeImage();
        }
    }


    /**
     *  Gets the holdsImage attribute of the imageArea object
     *
     *@return    The holdsImage value
     */
    public boolean getHoldsImage() {
        return this.holdsImage;
    }


    public boolean containsPt(Point pt) {
        // Hit test against the resized shape, unlike isImageLocation, which asks the layer.
        this.resizeShape();
        return shape.contains(pt);
    }


    public boolean isImageLocation(Point pt) {
        return isImageLocation(pt, true);
    }


    public boolean isImageLocation(Point pt, boolean checkHoldsImage) {
        boolean result = false;

        // With the check on, areas that do not hold images never match; passing false tests the
        // layer's bounds anyway.
        if (checkHoldsImage == false || holdsImage) {
            this.resizeShape();
            result = layer.containsPt(pt);
        }
        return result;
    }


    protected void loadImage() {
        // Does nothing without image data.
        if (this.iData != null) {
            // Any earlier scale thread is flagged first, so its result is discarded instead of
            // overwriting this load.
            killScaleThread();

            // With no crop set, one fitted to the area's aspect is created and saved on the image
            // data.
            if (cSet == null) {
                cSet = createCropSet();
                cSet.addListener(this);
            }

            BufferedImage opened;
            // The location is needed before the thread starts, since the thread stops early while
            // it is null.
            imgLoc = getImageLocation();

            // The demo variant is used when the designer is a ProjectionSalesDesigner and
            // Registration reports that product unregistered.
            boolean isDemo = (((this.layer.getCanvas().getTemplateDesigner() instanceof ProjectionSalesDesigner)) && (!Registration.isProductRegistered("LP Projection Studio")));
            opened = getLowResImage(isDemo);

            // The low-res image is shown at once; the scale thread replaces it later.
            setBi(opened);

            // Run the scale thread
            scaleThread = new MyScaleThread(this, opened);
            // Maximum priority when a mask file is set, minimum otherwise.
            scaleThread.setPriority(imageMaskFile == null ? Thread.MIN_PRIORITY : Thread.MAX_PRIORITY);
            scaleThread.start();
        }
    }


    public void reloadImage() {
        // Marks the reload so paintImage stretches the low-res image until the scale thread
        // finishes.
        resettingImage = true;
        loadImage();
    }
    
    
    protected BufferedImage getLowResImage(boolean isDemo) {
        BufferedImage image = null;
        // Picks one of four low-res variants: black-and-white when the crop set is so flagged,
        // colour otherwise, each with a demo version.
        if (cSet != null && cSet.isBlackAndWhite()) {
            if (isDemo) {
                image = iData.getLowResDemoImageBW();
            }
            else {
                image = iData.getLowResImageBW();
            }
        }
        else {
            if (isDemo) {
                image = iData.getLowResDemoImage();
            }
            else {
                image = iData.getLowResImage();
            }
        }

        if (imageMaskFile != null) {
            // Handle the crop size
            try {
                Rectangle2D cropRect = cSet.getCropSetRectangle(
                    new Dimension(image.getWidth(), image.getHeight()));
                cropRect.setRect(cropRect.getX(), cropRect.getY(), 
                    cropRect.getWidth(), cropRect.getHeight());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return image;
    }

    
    /**
     *  Gets the imageMaskFile attribute of the imageArea object
     *
     *@return    The imageMaskFile value
     */
    public File getImageMaskFile() {
        return this.imageMaskFile;
    }


    public File createImageMaskFile() {
        // Unique HR_ name in the canvas directory; when a name is taken, further tries go into the
        // canvas directory's parent.
        File file = layer.getCanvas().getCanvasDir();
        imageMaskFile = new File(file, "HR_" + CompositeUtils.getUniqueFileName());

        while (imageMaskFile.exists()) {
            imageMaskFile = new File(file.getParentFile(), "HR_" + CompositeUtils.getUniqueFileName());
        }

        return this.imageMaskFile;
    }


    /**
     *  Sets the imageMaskFile attribute of the imageArea object
     *
     *@param  imageMask  The new imageMaskFile value
     */
    public void setImageMaskFile(File imageMask) {
        this.imageMaskFile = imageMask;
    }


    public void setUserMask(File imageMask) {
        setUserMask(imageMask, true);
    }
    
    
    /**
     *  Sets the userMask attribute of the ImageArea object
     *
     *@param  imageMask  The new userMask value
     */
    public void setUserMask(File imageMask, boolean loadImage) {
        // The field is written under the lock because the scale thread reads it through
        // getUserMaskFileLR.
        synchronized (this) {
            this.userMaskFile = imageMask;
        }
        if (loadImage) {
            this.resettingImage = true;
            this.loadImage();
        }
        // The layer's shadow receives the same mask without its own reload; an ImageShadow does
        // not forward any further.
        if(layer.getShadow() != null && !(this instanceof ImageShadow)) {
            this.layer.getShadow().setUserMask(imageMask, false);
        }
    }


    /**
     *  Removes the user Mask
     */
    public void removeUserMask() {
        // Clearing the mask reloads the image so the scale thread produces an unmasked version.
        this.userMaskFile = null;
        this.resettingImage = true;
        this.loadImage();
    }
    
    
    /**
     *  Sets the userMaskRotation attribute of the ImageArea object
     *
     *@param  rotation  The new userMaskRotation value
     */
    public void setUserMaskRotation(float rotation) {
        this.userMaskRotation = rotation;
    }


    /**
     *  Gets the userMaskRotation attribute of the ImageArea object
     *
     *@return    The userMaskRotation value
     */
    public float getUserMaskRotation() {
        return userMaskRotation;
    }

    
    /**
     *  Gets the userMaskFile attribute of the ImageArea object
     *
     *@return    The userMaskFile value
     */
    public File getUserMaskFile() {
        return this.userMaskFile;
    }

    
    /**
     *  Get a low res version of the user mask merged
     *
     *@return    The userMaskFileLR value
     */
    public File getUserMaskFileLR() {
        
        File umf = getUserMaskFile();
        // Returns null when no user mask is set; the scale thread then skips masking.
        if (umf == null) {
            return null;
        }
        
        // The low-res path comes from MaskSettings; if that file is missing, generateLRMask is
        // called and the image it returns is flushed, while the path is what gets returned.
        File toReturn = MaskSettings.getLowResMaskFile(umf);
        
        try {
            if (toReturn == null || !toReturn.exists()) {
                BufferedImage bi = null;
                bi = MaskSettings.generateLRMask(bi, umf);
                bi.flush();
                bi = null;
            }
            
        }
        catch (IOException e) {
            System.err.println("Can't apply mask file "+toReturn);
            System.err.println("IOException: "+e.getMessage());
            toReturn = null;
        }

        return toReturn;
    }
    
    
    /**
     *  Gets the imageFrameFile attribute of the imageArea object
     *
     *@return    The imageFrameFile value
     */
    public File getImageFrameFile() {
        return this.imageFrameFile;
    }


    public File createImageFrameFile() {
        // Same naming as createImageMaskFile: HR_ plus a unique name, with later tries going into
        // the parent directory.
        File file = layer.getCanvas().getCanvasDir();
        imageFrameFile = new File(file, "HR_" + CompositeUtils.getUniqueFileName());

        while (imageFrameFile.exists()) {
            imageFrameFile = new File(file.getParentFile(), "HR_" + CompositeUtils.getUniqueFileName());
        }

        return this.imageFrameFile;
    }


    /**
     *  Gets the imageFrameMaskFile attribute of the imageArea object
     *
     *@return    The imageFrameMaskFile value
     */
    public File getImageFrameMaskFile() {
        // Creates a frame file name when none exists, then returns a sibling with "_mask"
        // appended: HR_abc gives HR_abc_mask in the same directory. Only the path is built;
        // nothing is written.
        File file = getImageFrameFile();
        if (file == null) {
            file = createImageFrameFile();
        }

        File hr = new File(file.getParentFile(), file.getName() + "_mask");

        return hr;
    }


    public void generateImageMasks()
        throws Exception {
        // Shapes that need masks generate their images; otherwise both file references are
        // cleared, so appendXML writes empty paths.
        if (imageAreaShape.getNeedsMask()) {
            imageAreaShape.generateMaskImages();
        }
        else {
            this.imageMaskFile = null;
            this.imageFrameFile = null;
        }
    }


    /**
     *  Gets the highResSize attribute of the imageArea object
     *
     *@return    The highResSize value
     */
    public Dimension getHighResSize() {
        // Without image data a 100x100 size stands in, so the layout maths still has a size to
        // work with.
        if (this.iData != null) {
            return this.iData.getHighResSize();
        }
        return new Dimension(100, 100);
    }


    /**
     *  Sets the borderColor attribute of the imageArea object
     *
     *@param  borderColor  The new borderColor value
     */
    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }


    /**
     *  Sets the borderSize attribute of the imageArea object
     *
     *@param  bSize  The new borderSize value
     */
    public void setBorderSize(float bSize) {
        this.borderStrokeSize = bSize;
    }

    /**
     *  Sets the cropSet attribute of the imageArea object
     *
     *@param  cs  The new cropSet value
     */
    public void setCropSet(CropSet cs) {
        // The listener moves from the old crop set to the new one before the reload. With a null
        // set and an image present, loadImage creates a fresh crop set fitted to the area.
        if (this.cSet != null) {
            this.cSet.removeListener(this);
        }
        this.cSet = cs;
        if (cs != null) {
            cs.addListener(this);
        }
        reloadImage();
    }

    
    /**
     *  Gets the borderColor attribute of the imageArea object
     *
     *@return    The borderColor value
     */
    public Color getBorderColor() {
        return this.borderColor;
    }


    /**
     *  Gets the borderSize attribute of the imageArea object
     *
     *@return    The borderSize value
     */
    public float getBorderSize() {
        return this.borderStrokeSize;
    }


    /**
     *  Gets the imageName attribute of the imageArea object
     *
     *@return    The imageName value
     */
    public String getImageName() {
        return imgName;
    }


    /**
     *  Gets the imageServices attribute of the imageArea object
     *
     *@return    The imageServices value
     */
    public ArrayList getImageServices() {
        return this.imageServices;
    }


    /**
     *  Gets the cropServices attribute of the imageArea object
     *
     *@return    The cropServices value
     */
    public ArrayList getCropServices() {
        return this.cropServices;
    }


    /**
     *  Sets the imageServices attribute of the imageArea object
     *
     *@param  sers  The new imageServices value
     */
    public void setImageServices(ArrayList sers) {
        imageServices = sers;
    }


    /**
     *  Sets the cropServices attribute of the imageArea object
     *
     *@param  sers  The new cropServices value
     */
    public void setCropServices(ArrayList sers) {
        cropServices = sers;
    }


    /**  Re-position the crop set and reload the image */
    public void resetImageArea() {
        // The crop is refit only when an image is showing and a crop set exists; the shape is
        // refit in every case.
        if (this.bi != null && this.cSet != null) {
            this.resetCropSet(this.cSet);
            this.reloadImage();
        }
        this.resizeShape();
    }

   
    public void joinScaleThread()
        throws Exception {
        // Blocks until the most recent scale thread finishes, so a caller can wait for the final
        // display image.
        if (scaleThread != null) {
            scaleThread.join();
        }
    }


    /**
     *  Gets the imageLocation attribute of the imageArea object
     *
     *@return    The imageLocation value
     */
    private Rectangle2D getImageLocation() {
        return getImageLocation(true);
    }

    /**
     *  Gets the imageLocation attribute of the imageArea object
     *
     *@return    The imageLocation value
     */
    public Rectangle2D getImageLocation(boolean doRotation) {
        // Fits the cropped part of the image to cover the area and returns where the whole image
        // lands, treating the crop location as fractions of the image. Example: a 400x300 area at
        // (0,0), a 3000x2000 image and crop (0.1,0,0.8,1). The crop's aspect, 2400/2000=1.2, is
        // below 1.333, so the crop is 400 wide and 333.3 high; the whole image is then 500x333.3
        // at (-50,-16.7), and the clip trims the overflow.
        Rectangle2D area = getArea();
        Dimension dim = getHighResSize();
        double iW = dim.getWidth();
        double iH = dim.getHeight();

        double mW = area.getWidth();
        double mH = area.getHeight();

        double mX = area.getX();
        double mY = area.getY();

        double dbX = -1, dbY = -1, dbW = -1, dbH = -1;

        Rectangle2D recCrop = cSet.getCropSetLocation();
        double dbCropH = recCrop.getHeight();
        double dbCropW = recCrop.getWidth();

        // Don't cut it off

        if ((dbCropW * iW) / (dbCropH * iH) < mW / mH) {
            dbW = mW;
            dbH = mW * ((dbCropH * iH) / (dbCropW * iW));
        }
        else {
            dbW = mH * ((dbCropW * iW) / (dbCropH * iH));
            dbH = mH;
        }

        // Dividing by the crop fraction turns the cropped size into the size of the whole image.
        dbW = dbW / dbCropW;
        dbH = dbH / dbCropH;

        // Offsets the whole image so the crop's centre lands on the area's centre.
        dbX = mX + mW / 2.0 - (dbW * recCrop.getX() + dbW * dbCropW / 2.0);
        dbY = mY + mH / 2.0 - (dbH * recCrop.getY() + dbH * dbCropH / 2.0);

        // For a rotated layer, the four corners of the image are turned around the crop's centre
        // on the canvas, and their axis-aligned bounding box is returned: a 90 degree turn makes
        // 500x333 into 333x500 about that centre.
        if (layer.getLayerRotation() != 0f && doRotation) {
            Rectangle2D crop = new Rectangle2D.Double(recCrop.getX() * dbW, recCrop.getY() * dbH,
                recCrop.getWidth() * dbW, recCrop.getHeight() * dbH);
            Rectangle2D r = new Rectangle2D.Double(dbX, dbY, dbW, dbH);
            Point2D[] pts = new Point2D[] {
                new Point2D.Double(r.getMinX(), r.getMinY()),
                new Point2D.Double(r.getMaxX(), r.getMinY()),
                new Point2D.Double(r.getMaxX(), r.getMaxY()),
                new Point2D.Double(r.getMinX(), r.getMaxY())
            };
            double transX = dbX + crop.getX() + crop.getWidth() / 2.0;
            double transY = dbY + crop.getY() + crop.getHeight() / 2.0;
            AffineTransform at = new AffineTransform();
            at.rotate(Math.toRadians(layer.getLayerRotation()), transX, transY);
            Point2D[] rpts = new Point2D[8];
            at.transform(pts, 0, rpts, 0, 4);

            double[] xpts = new double[] {
                rpts[0].getX(), rpts[1].getX(), rpts[2].getX(), rpts[3].getX()
            };
            double[] ypts = new double[] {
                rpts[0].getY(), rpts[1].getY(), rpts[2].getY(), rpts[3].getY()
            };

            // After sorting, index 0 holds the minimum and index 3 the maximum of the four
            // corners.
            Arrays.sort(xpts);
            Arrays.sort(ypts);

            dbX = xpts[0];
            dbY = ypts[0];
            dbW = Math.abs(xpts[3] - xpts[0]);
            dbH = Math.abs(ypts[3] - ypts[0]);
        }
        return new Rectangle2D.Double(dbX, dbY, dbW, dbH);
    }


    public void resetCropSet(CropSet cSet) {
        // The area's aspect picks the crop type: equal sides give SQUARE, wider gives HORIZONTAL,
        // and taller gives VERTICAL with the ratio inverted so it is at least 1. A 300x400 area
        // gives 0.75, so VERTICAL with 1.333.
        Rectangle2D area = getArea();
        double dbAR = area.getWidth() / area.getHeight();

        int cropType = CropSet.HORIZONTAL;
        // Exact equality, so only sides that are exactly the same give SQUARE.
        if (dbAR == 1) {
            cropType = CropSet.SQUARE;
        }
        else if (dbAR > 1) {
            cropType = CropSet.HORIZONTAL;
        }
        else {
            cropType = CropSet.VERTICAL;
            dbAR = 1 / dbAR;
        }

        cSet.setCropType(cropType);

        // Try to make sure location is always good
        Rectangle2D newLoc = null;
        // Only HORIZONTAL fits by width; SQUARE and VERTICAL go through getHeightRect.
        if (cropType == CropSet.HORIZONTAL) {
            newLoc = CropSet.getWidthRect(cSet.getCropSetLocation(), dbAR, iData.getHighResSize());
        }
        else {
            newLoc = CropSet.getHeightRect(cSet.getCropSetLocation(), dbAR, iData.getHighResSize());
        }
        cSet.setCropSetLocation(newLoc);
    }


    public CropSet createCropSet() {
        // Uses the same aspect rules as resetCropSet, but starts from the image's default crop set
        // for the current order instead of an existing location.
        final Rectangle2D area = getArea();
        final double dbAR = area.getWidth() / area.getHeight();

        int cropType = CropSet.HORIZONTAL;
        double areaAR = dbAR;
        if (areaAR == 1) {
            cropType = CropSet.SQUARE;
        }
        else if (areaAR > 1) {
            cropType = CropSet.HORIZONTAL;
        }
        else {
            cropType = CropSet.VERTICAL;
            areaAR = 1 / areaAR;
        }

        // Create a new crop set
        CropSet cropSet = iData.createCropSet(null, areaAR, 1.0, cropType, CropSet.PARENT_ALBUM, false,
                iProj.getCurrentOrderNumber());

        // create a test crop set
        CropSet fitCropSet = iData.getDefaultCropSet(iProj.getOrder());
        Rectangle2D newLoc = null;
        if (cropType == CropSet.HORIZONTAL) {
            newLoc = CropSet.getWidthRect(
                    fitCropSet.getCropSetLocation(), areaAR, iData.getHighResSize());
        }
        else {
            newLoc = CropSet.getHeightRect(
                    fitCropSet.getCropSetLocation(), areaAR, iData.getHighResSize());
        }

        cropSet.setCropSetLocation(newLoc);
        // The parent given at creation is replaced here: a fixed 5 when the designer is a
        // rendering instance, otherwise the full-screen designer's mask type.
        cropSet.setParent(layer.getCanvas().getTemplateDesigner().isRenderingInstance() ? 5 : layer.getCanvas().getTemplateDesigner().
            getFullScreenDesigner().getMaskType());
        // The new set is added to the image data and the crop sets are saved at once, so the
        // CropSetID written by appendXML can be found again.
        iData.addCropSet(cropSet, false);
        iData.saveCropSets();

        return cropSet;
    }


    public void cropSetSavedNotify(String strName, CropSet cropSet) {
        if (iData != null) {
            // Repaints only when both the image ID and the crop set ID match this area's.
            if (iData.getID().equals(strName) && cSet.getId() == cropSet.getId()) {
                getLayer().getCanvas().repaint();
            }
        }
    }

    public String getSavedBorderVal() {
        return savedBorderVal;
    }
    

    public void appendXML(Document doc, Element elem, boolean appendImages, boolean appendLabOrderInfo)
        throws ParserConfigurationException, java.io.IOException {

        // The nodes written here are the ones the Element constructor reads back; CropSetID is
        // empty when there is no crop set.
        elem.appendChild(XmlUtils.createNode(doc, "ImageX", String.valueOf(location.getX())));
        elem.appendChild(XmlUtils.createNode(doc, "ImageY", String.valueOf(location.getY())));
        elem.appendChild(XmlUtils.createNode(doc, "ImageWidth", String.valueOf(location.getWidth())));
        elem.appendChild(XmlUtils.createNode(doc, "ImageHeight", String.valueOf(location.getHeight())));
        elem.appendChild(XmlUtils.createNode(doc, "CropSetID", cSet==null ? "" : String.valueOf(cSet.getId())));

        imageAreaShape.appendXML(doc, elem);
        
        Element sElem = doc.createElement("Border");
        elem.appendChild(sElem);
        // The border is saved as an absolute stroke size even when it was read as a fraction;
        // BorderPercent, the inch stroke size divided by the canvas width, is not read by the
        // Element constructor.
        sElem.appendChild(doc.createTextNode(String.valueOf(borderStrokeSize)));
        DigitalCanvas dc = layer.getCanvas();
        sElem.setAttribute("ColorR", String.valueOf(borderColor.getRed()));
        sElem.setAttribute("ColorG", String.valueOf(borderColor.getGreen()));
        sElem.setAttribute("ColorB", String.valueOf(borderColor.getBlue()));
        sElem.setAttribute("BorderPercent", String.valueOf(dc.getInchStrokeSize(borderStrokeSize)/dc.getCanvasWidth()));
        
        // Absolute paths, or empty text when unset; the constructor leaves empty values as null.
        elem.appendChild(XmlUtils.createNode(doc, "ImageMaskFile", imageMaskFile == null ? "" : 
            imageMaskFile.getAbsolutePath()));
        elem.appendChild(XmlUtils.createNode(doc, "ImageFrameFile", imageFrameFile == null ? "" 
            : imageFrameFile.getAbsolutePath()));
        elem.appendChild(XmlUtils.createNode(doc, "UserMaskFile", getUserMaskFile() == null ? "" : 
            getUserMaskFile().getAbsolutePath()));
        elem.appendChild(XmlUtils.createNode(doc, "UserMaskRotation", String.valueOf(
            userMaskRotation)));
        // The image ID is written only when appendImages is true; otherwise the node is empty.
        String imgName = iData != null && appendImages ? iData.getID() : "";
        elem.appendChild(XmlUtils.createNode(doc, "Image", imgName));
        
        // Lab order info adds the template image data with this crop set nested inside it.
        if(appendLabOrderInfo && iData != null && cSet != null) {
             Element imageNode = doc.createElement("ImageData");
        iData.appendTemplateImageDataXML(doc, imageNode);
        imageNode.appendChild(CropSet.createTemplateCropSetNode(cSet, doc));
        
        elem.appendChild(imageNode);
        }
        
        elem.appendChild(XmlUtils.createNode(doc, "HoldsImage", String.valueOf(holdsImage)));
    
        // Each service becomes its own element with id and description children, matching the
        // constructor's parse.
        if (imageServices != null && imageServices.size() > 0) {
            Iterator itr = imageServices.iterator();
            while (itr.hasNext()) {
                Element serElem = doc.createElement("ImageService");
                elem.appendChild(serElem);
                
                Service ser = (Service)itr.next();
                serElem.appendChild(XmlUtils.createNode(doc, "id", ser.getID()));
                serElem.appendChild(XmlUtils.createNode(doc, "description", ser.getDescription()));
            }
        }
        if (cropServices != null && cropServices.size() > 0) {
            Iterator itr = cropServices.iterator();
            while (itr.hasNext()) {
                
                Service ser = (Service)itr.next();
                Element serElem = doc.createElement("CropService");
                elem.appendChild(serElem);
                serElem.appendChild(XmlUtils.createNode(doc, "id", ser.getID()));
                serElem.appendChild(XmlUtils.createNode(doc, "description", ser.getDescription()));
            
            }
        }
    }


    /**
     * Releases the display image and drops all references; after this, getArea and anything built
     * on it fail because `layer` is null.
     */
    public void flush() {
        synchronized(this) {
            setBi(null);
        }
        
        if(cSet != null) {
            cSet.removeListener(this);
        }
        
        cSet = null;
        
        iData = null;
        
        iProj = null;
        
        layer = null;
        
        location = null;
        
        imgLoc = null;
        
        scaleThread = null;
        
        shape = null;
    }


    public BufferedImage applyMask(BufferedImage orgImage, boolean disposeOfOriginal,
        boolean useHighRes)
        throws java.io.IOException {
            
        // Uses the whole image as the display rectangle.
        return applyMask(orgImage, new Rectangle2D.Double(0,0,orgImage.getWidth(),orgImage.getHeight()), disposeOfOriginal, useHighRes);
    }
    
    /**
     *  Creates an image mask as an alpha image from an image
     */
    public synchronized BufferedImage applyMask(BufferedImage orgImage,
        Rectangle2D displayRect, boolean disposeOfOriginal,
        boolean useHighRes) throws java.io.IOException {
        BufferedImage alphaImage = null;
        BufferedImage preMask = null;
        BufferedImage mask = null;
        BufferedImage tempImage = null;
        Graphics2D g2 = null, mg2 = null;
    
        File umf = null;

        // High-res output reads the full user mask; display work reads the low-res copy.
        if (useHighRes) {
            umf = getUserMaskFile();
        }
        else {
            umf = getUserMaskFileLR();
        }

        // Without a user mask, null is returned and callers keep their unmasked image.
        if (umf != null) {
          
            try {
                // Copy the original into an alpha image of the same size
                alphaImage = new BufferedImage(orgImage.getWidth(), 
                    orgImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
                   
                // The original is copied into an ARGB image so the mask can later set per-pixel
                // alpha.
                g2 = (Graphics2D)alphaImage.getGraphics();
                g2.drawImage(orgImage, 0, 0, null);
                
                if (disposeOfOriginal) {
                    orgImage.flush();
                    orgImage = null;
                }

                // The mask is reduced to black and white; black becomes transparent later.
                preMask = ImageUtils.toBlackAndWhite(ImageUtils.getImage(umf));
                // Mask pixels per display pixel. Example: a 1000 px wide mask over a 250 px
                // display gives rW=4, so the margin is ceil(4*5)=20 px per side, the canvas is
                // 1040 wide and the mask sits at x=20.
                double rW = preMask.getWidth(null)/displayRect.getWidth();
                double rH = preMask.getHeight(null)/displayRect.getHeight();
                
                mask = new BufferedImage(preMask.getWidth(null)+(int)Math.ceil(rW * BUFF_AMT)*2, 
                    preMask.getHeight(null)+(int)Math.ceil(rH * BUFF_AMT)*2,
                    BufferedImage.TYPE_BYTE_GRAY);

                mg2 = (Graphics2D)mask.getGraphics();
                mg2.setColor(Color.BLACK);
                // The black margin keeps everything outside the mask transparent, including the
                // corners uncovered when the mask is rotated.
                mg2.fillRect(0,0,mask.getWidth(null), mask.getHeight(null));
                mg2.drawImage(preMask, (int)Math.floor(rW * BUFF_AMT), 
                    (int)Math.floor(rH * BUFF_AMT), null);

                preMask.flush();
                preMask = null;
                mg2.dispose();
                mg2 = null;

                if(userMaskRotation != 0f) {
                    tempImage = ImageUtils.rotateImage(mask, userMaskRotation);
                    mask.flush();
                    mask = tempImage;
                    tempImage = null;
                }
                
                // Scale the mask to the display area plus a margin
                tempImage = ImageUtils.scaleImage(mask, (Math.ceil(displayRect.getWidth())+8.0)/mask.getWidth(), 
                    (Math.ceil(displayRect.getHeight())+8.0)/mask.getHeight());
                mask.flush();
                mask = tempImage;
                tempImage = null;
     
                WritableRaster raster = mask.getRaster();
                
                byte[] cmap = new byte[256];
      

                // An identity table used for red, green, blue and alpha, so each gray level
                // becomes its own alpha: 255 is fully opaque and 0 fully transparent.
                for (int i = 0; i < cmap.length; i++) {
                    cmap[i] = (byte) i;
                }
              
                ColorModel cm = new IndexColorModel(8, 256, cmap, cmap, cmap, cmap);
                // The scaled mask's raster is reused under this colour model, so no pixels are
                // copied.
                tempImage = new BufferedImage(cm, raster, false, null);
                
                mask.flush();
                mask = tempImage;
                tempImage = null;
                
                // DstIn keeps the copied image only where the mask is opaque, scaling its alpha by
                // the mask's alpha.
                g2.setComposite(AlphaComposite.DstIn);
            
                // Drawn 4 px up and left so the 8 px margin is centred on the display rectangle.
                g2.drawImage(mask, (int)Math.floor(displayRect.getX())-4, 
                    (int)Math.floor(displayRect.getY())-4, 
                    (int)(Math.ceil(displayRect.getWidth())+8.0),
                    (int)(Math.ceil(displayRect.getHeight())+8.0), null);
                
                g2.dispose();
                g2 = null;
                mask.flush();
                mask = null;
            }
            finally {
                // Frees any intermediates and graphics left over when a step throws; the normal
                // path has already set them to null.
                if (preMask != null) {
                    preMask.flush();
                }
                if (mask != null)
                    mask.flush();
                
                if (tempImage != null)
                    tempImage.flush();
                
                if (g2 != null) {
                    g2.dispose();
                }
                if (mg2 != null) {
                    mg2.dispose();
                }
            }
        }
        return alphaImage;
    }


    protected void setBi(BufferedImage newBi) {
        // The old image is flushed before it is replaced; paintImage and the scale thread touch
        // `bi` under this object's lock.
        if (bi != null) {
            bi.flush();
            bi = null;
        }
        bi = newBi;
    }

    
    public void killScaleThread() {
        // Sets the flag for the run method's check, so the thread drops its result; exceptions are
        // printed.
        if (scaleThread != null) {
            ((MyScaleThread) scaleThread).stopMe = true;
            try {
                ((MyScaleThread) scaleThread).stopThread();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**  Scales the low res image to the displayed size in the background */
    protected static class MyScaleThread extends Thread {
        /**
         * Volatile so the flag set by killScaleThread on another thread is seen at the checks in
         * run.
         */
        public volatile boolean stopMe;

        /**
         * The low-res image passed in, which loadImage also installed as `bi`.
         */
        private BufferedImage scaleImage;
        
        final ImageArea imageArea;

        public MyScaleThread(ImageArea area, BufferedImage b) {
            imageArea = area;
            stopMe = false;
            scaleImage = null;
            scaleImage = b;
        }


        public void run() {
            try {
            // Gives up if the area has been flushed or has nothing to place.
            if (imageArea.imgLoc == null || scaleImage == null
                || imageArea.cSet == null || imageArea.layer == null) {
                return;
            }

            // Scale the image down
            Rectangle2D r = imageArea.getImageLocation(false);
            double maxS = Math.max(r.getWidth(), r.getHeight());
            double maxI = Math.max(scaleImage.getWidth()-1, scaleImage.getHeight()-1);

            // Longest target side over the longest source side minus 1: a 500x333 target from a
            // 1500x1000 source gives 500/1499, about 0.334.
            double scale = maxS / maxI;

            // Skips the work if the shorter side would fall below one pixel: a scale of 0.0005 on
            // 1500x1000 gives 0.5, so the low-res image stays in place.
            if (scale * Math.min(scaleImage.getWidth(), scaleImage.getHeight()) < 1.0) {
                return;
            }

            BufferedImage scaled = ImageUtils.scaleImage(scaleImage, scale);
            
            if (imageArea.cSet != null) {
                // Sepia is applied here after scaling; black-and-white was already chosen through
                // the low-res variant.
                if (imageArea.cSet.isSepia()) {
                    scaled = ImageUtils.toSepia(scaled);
                }
            }
            
            if(imageArea.getUserMaskFileLR() != null && imageArea.cSet != null) {
                BufferedImage maskedImage = null;
                try {
                
                // The crop rectangle in scaled pixels becomes the display rectangle, so the mask
                // fits the crop region and not the whole image.
                Rectangle2D cropRect = imageArea.cSet.getCropSetRectangle(
                    new Dimension(scaled.getWidth(), scaled.getHeight()));
                maskedImage = imageArea.applyMask(scaled, cropRect, false, false);
                }
                catch(java.io.IOException e) {
                    e.printStackTrace();
                    maskedImage = null;
                }
                // On a mask failure the unmasked image is kept.
                if(maskedImage != null) {
                    scaled.flush();
                    scaled = maskedImage;
                }
            }
            // Checked again after the slow steps, because the area may have been flushed
            // meanwhile.
            if (imageArea.imgLoc == null || scaleImage == null
                || imageArea.cSet == null || imageArea.layer == null) {
                scaled.flush();
                scaled = null;
                return;
            }
            
            // The pixels are rotated by the layer rotation here, so `bi` holds the rotated image.
            if (imageArea.layer.getLayerRotation() != 0f) {
                scaled = ImageUtils.rotateImage(scaled, imageArea.layer.getLayerRotation());
            }
            
            // Checked before the Mac copy so a cancelled thread does no more work.
            if (stopMe) {
                scaled.flush();
                scaled = null;
                return;
            }

            // On Mac the result is copied into a TYPE_INT_ARGB image before it is installed.
            if (SystemPreferences.isMac) {
                // On Mac, copy the result into an ARGB image
                BufferedImage argbImage = new BufferedImage(scaled.getWidth(),
                    scaled.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics argbGraphics = null;
                try {
                    argbGraphics = argbImage.getGraphics();
                    argbGraphics.drawImage(scaled, 0, 0, null);
                    scaled.flush();
                    scaled = argbImage;
                }
                finally {
                    if (argbGraphics != null)
                        argbGraphics.dispose();
                }
            }

            // The final stop check and the swap share the lock with paintImage, so a paint sees
            // either the old or the new image. Clearing resettingImage switches painting to native
            // size.
            synchronized(imageArea) {
                if (stopMe) {
                    scaled.flush();
                    return;
                }
                
                imageArea.setBi(scaled);
           
                imageArea.resettingImage = false;   
                
            }
                
            if(imageArea.imgLoc == null || imageArea.bi == null)
                    return;
            
            // The rectangle keeps its origin and takes the scaled image's pixel size, which
            // paintImage then draws at.
            imageArea.imgLoc.setFrame(imageArea.imgLoc.getX(),imageArea.imgLoc.getY(),
                imageArea.bi.getWidth(),imageArea.bi.getHeight());
            imageArea.bi.flush();
            
            imageArea.layer.getCanvas().repaint();    
               
            // A low-priority helper flushes the JAI cache and requests garbage collection, only
            // for ImageFrame instances; for other areas it does nothing.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if(imageArea instanceof ImageFrame) {
                        ImageUtils.flushJAICache();
                        System.gc();
                    }
                }   
                
            });    
            t.setPriority(MIN_PRIORITY);
            t.start();
            }
            catch(java.lang.OutOfMemoryError e) {
            // Out of memory while scaling is reported through the designer; the area keeps its
            // previous image.
            imageArea.layer.getCanvas().getTemplateDesigner().showOutOfMemoryError();
            }
        }

        /**
         * Not Thread.stop: a thread stopped inside a class initialiser (Java2D's ImagingLib on the
         * first scale) leaves that class unusable, and every later scale thread fails.
         */
        public void stopThread() {
            stopMe = true;
        }
    }

}
