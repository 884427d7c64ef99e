/*
 * Places an image on a layer and paints it clipped to the area's shape and rotated by
 * imageRotation. The image shown is the file beside imageFile whose name carries the "LR_" prefix.
 * A frame is built either from explicit values or from an XML element of the kind appendXML
 * writes. The XML path resolves the image location, mask, placement rectangle, high-res size and
 * shape. Unless the frame was read from XML with highRes set, construction loads the low-res image
 * into the inherited bi and starts a minimum-priority scale thread. Crop sets are derived from the
 * area's aspect ratio, and appendXML writes the values the XML constructor reads back.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImageFrame extends ImageArea
{
    protected float imageRotation = 0f;

    /**
     * Null means unknown: getHighResSize then returns 100x100 and appendXML writes empty strings.
     */
    protected Dimension highResSize = null;

    /**
     * The low-res and high-res files sit in the same directory with the name prefixed, so
     * photo.jpg pairs with LR_photo.jpg and HR_photo.jpg.
     */
    protected File imageFile = null;

    public ImageFrame(Rectangle2D location, Shape shape, Layer layer, ImageData iData, CropSet cSet, ImageProject iProj, File imgFile, Dimension highResSize)
    {
        this.location = location;
        this.shape = shape;
        this.imageAreaShape = new ImageAreaShape(shape, this);
        this.layer = layer;
        this.iData = iData;
        this.cSet = cSet;
        this.iProj = iProj;
        this.imageFile = imgFile;
        this.highResSize = highResSize;
        // The shape is resized before loadImage computes the image location from the layer.
        resizeShape();

        loadImage();
    }

    /**
     * A missing or non-numeric ImageX, ImageY, ImageWidth or ImageHeight makes parsing throw, and
     * the exception leaves the constructor.
     */
    public ImageFrame(ImageProject iProj, Element elem, Layer layer, boolean highRes) throws Exception
    {
        this.iProj = iProj;
        this.layer = layer;
        this.highRes = highRes;

        String path = XmlUtils.getNodeValue(elem, "Image");

        if (path != null && !"".equals(path)) {
            imageFile = layer.getCanvas().getAttributeFileFromRootDir(path);

            //canvases inside the template directory keep their images next to the canvas

            File templateDir = SystemPreferences.getDigitalTemplateDir();
            File myDir = layer.getCanvas().getCanvasDir();

            // This is a substring test on absolute paths: with template dir /t and canvas dir
            // /t/x, photo.jpg is taken from /t/x.
            if (myDir != null && myDir.getAbsolutePath().indexOf(templateDir.getAbsolutePath()) != -1) {
                imageFile = new File(myDir, imageFile.getName());
            } else {
                if (!getLowResFile().exists()) {
                    //fall back to the "Images" directory beside the attribute file's folder
                    imageFile = layer.getCanvas().getAttributeFileFromRootDir(path);
                    // An attribute file /a/b/c/photo.jpg becomes /a/b/Images/photo.jpg.
                    myDir = new File(imageFile.getParentFile().getParentFile(), "Images");
                    imageFile = new File(myDir, imageFile.getName());
                }
            }
        }

        String mask = XmlUtils.getNodeValue(elem, "ImageMaskFile");

        if (mask != null && !"".equals(mask)) {
            this.imageMaskFile = layer.getCanvas().getAttributeFileFromRootDir(mask);
        }

        float dbX = Float.parseFloat(XmlUtils.getNodeValue(elem, "ImageX"));
        float dbY = Float.parseFloat(XmlUtils.getNodeValue(elem, "ImageY"));

        float dbW = Float.parseFloat(XmlUtils.getNodeValue(elem, "ImageWidth"));
        float dbH = Float.parseFloat(XmlUtils.getNodeValue(elem, "ImageHeight"));

        String w = XmlUtils.getNodeValue(elem, "HighResWidth");
        String h = XmlUtils.getNodeValue(elem, "HighResHeight");

        // Both values must be non-empty; otherwise highResSize stays null.
        if (w != null && !"".equals(w) && h != null && !"".equals(h)) {
            highResSize = new Dimension(Integer.parseInt(w), Integer.parseInt(h));
        }

        location = new Rectangle2D.Float(dbX, dbY, dbW, dbH);

        // Uses the first ImageAreaShape child element of the frame's element.
        imageAreaShape = new ImageAreaShape((Element)elem.getElementsByTagName("ImageAreaShape").item(0), this);

        resizeShape();

        if (!highRes) {
            loadImage();
        }
    }

    /**
     * Draws nothing: when no image is loaded it only refreshes the shape, and the clip is set back
     * to its earlier value.
     */
    public void paintArea(Graphics2D g2)
    {
        Shape oldClipArea = g2.getClip();

        if (bi != null) {
            return;
        }

        resizeShape();

        g2.setClip(oldClipArea);
    }

    public void paintImage(Graphics2D g2)
    {
        Shape oldClipArea = g2.getClip();

        if (bi != null && shape != null && imgLoc != null) {

            resizeShape();

            // While the layer's action is above zero no image is drawn; the clip has not yet been
            // changed at this point.
            if (layer.getAction() > 0) {
                return;
            }

            //only clip if there is a clipping area -- if shape is 5 or lower then we have a line
            if (shape.getBounds().height > 5) {
                g2.clip(shape);
            }

            imgLoc = getImageLocation();

            // The image is rotated again on every paint and drawn into the layer's rectangle, with
            // each coordinate rounded, for example 10.5 to 11.
            g2.drawImage(ImageUtils.rotateImage(bi, imageRotation), Math.round( (float)imgLoc.getX()), Math.round( (float)imgLoc.getY()), Math.round( (float)imgLoc.getWidth()), Math.round( (float)imgLoc.getHeight()), null);

            g2.setClip(oldClipArea);
        }
    }

    public void setImageRotation(float rotation)
    {
        this.imageRotation = rotation;
    }

    public float getImageRotation()
    {
        return imageRotation;
    }

    protected void loadImage()
    {
        // bi may be null when the low-res file fails to load, and the scale thread is started
        // either way.
        bi = getLowResImage();
        imgLoc = getImageLocation();

        scaleThread = new MyScaleThread(this, bi);
        scaleThread.setPriority(Thread.MIN_PRIORITY);

        scaleThread.start();
    }

    public void resetFileNames()
    {
    }

    public Dimension getHighResSize()
    {
        if (highResSize != null) {
            return highResSize;
        }
        return new Dimension(100, 100); //default size when none is known
    }

    /**
     * Reads the same file that getLowResFile names, prints any exception and returns null.
     */
    protected BufferedImage getLowResImage()
    {
        try {
            File f = new File(imageFile.getParentFile(), new StringBuffer("LR_").append(imageFile.getName()).toString());
            return ImageUtils.getImage(f);
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
        return null;
    }

    public boolean containsPt(Point pt)
    {
        // The shape is refreshed first so that hit-testing matches the current layout.
        resizeShape();

        return shape.contains(pt);
    }

    public File getImageFile()
    {
        return imageFile;
    }

    public void setImageFile(File imgFile)
    {
        this.imageFile = imgFile;
    }

    public File getHighResFile()
    {
        return new File(imageFile.getParentFile(), new StringBuffer("HR_").append(imageFile.getName()).toString());
    }

    public void generateImageMasks() throws Exception
    {
    }

    public File getLowResFile()
    {
        return new File(imageFile.getParentFile(), new StringBuffer("LR_").append(imageFile.getName()).toString());
    }

    public Rectangle2D getImageLocation()
    {
        // The image is drawn over the layer's full position rectangle, and the area's shape crops
        // it.
        return layer.getLayerPosition();
    }

    /**
     * Only the crop type and location change: a 300x200 area is horizontal, 200x300 vertical,
     * equal sides square, and the location becomes the whole image from 0,0 to 1,1.
     */
    public void resetCropSet(CropSet cSet)
    {
        Rectangle2D area = getArea();

        double dbAR = area.getWidth() / area.getHeight();
        int cropType = CropSet.HORIZONTAL;

        if (dbAR == 1) {
            cropType = CropSet.SQUARE;
        } else if (dbAR > 1) {
            cropType = CropSet.HORIZONTAL;
        } else {
            cropType = CropSet.VERTICAL;
            dbAR = 1 / dbAR;
        }

        cSet.setCropType(cropType);
        cSet.setCropSetLocation(new Rectangle2D.Double(0, 0, 1, 1));
    }

    /**
     * The ratio is kept at 1 or above: a 200x300 area gives 0.667, which makes the type vertical
     * and the ratio 1.5. The new set covers the whole image and takes the full-screen designer's
     * mask type as its parent. It is added to iData and saved before it is returned.
     */
    public CropSet createCropSet()
    {
        Rectangle2D area = getArea();

        double dbAR = area.getWidth() / area.getHeight();
        int cropType = CropSet.HORIZONTAL;

        if (dbAR == 1) {
            cropType = CropSet.SQUARE;
        } else if (dbAR > 1) {
            cropType = CropSet.HORIZONTAL;
        } else {
            cropType = CropSet.VERTICAL;
            dbAR = 1 / dbAR;
        }

        CropSet cropSet = iData.createCropSet(null, dbAR, 1.0, cropType, CropSet.PARENT_ALBUM, false, iProj.getCurrentOrderNumber());
        cropSet.setCropSetLocation(new Rectangle2D.Double(0, 0, 1, 1));
        cropSet.setParent(layer.getCanvas().getTemplateDesigner().getFullScreenDesigner().getMaskType());
        iData.addCropSet(cropSet, false);
        iData.saveCropSets();

        return cropSet;
    }

    /**
     * Empty strings stand for null values, and the XML constructor treats them as absent;
     * imageFile must be non-null.
     */
    public void appendXML(Document doc, Element elem, boolean appendImages, boolean appendLabOrderInfo) throws ParserConfigurationException, IOException
    {
        //image location
        elem.appendChild(XmlUtils.createNode(doc, "ImageX", String.valueOf(location.getX())));

        elem.appendChild(XmlUtils.createNode(doc, "ImageY", String.valueOf(location.getY())));

        elem.appendChild(XmlUtils.createNode(doc, "ImageWidth", String.valueOf(location.getWidth())));

        elem.appendChild(XmlUtils.createNode(doc, "ImageHeight", String.valueOf(location.getHeight())));

        //image area shape
        imageAreaShape.appendXML(doc, elem);

        elem.appendChild(XmlUtils.createNode(doc, "CropSetID", (cSet == null) ? "" : String.valueOf(cSet.getId())));

        elem.appendChild(XmlUtils.createNode(doc, "HighResWidth", (highResSize == null) ? "" : String.valueOf(highResSize.width)));

        elem.appendChild(XmlUtils.createNode(doc, "HighResHeight", (highResSize == null) ? "" : String.valueOf(highResSize.height)));

        elem.appendChild(XmlUtils.createNode(doc, "ImageMaskFile", (imageMaskFile == null) ? "" : imageMaskFile.getAbsolutePath()));

        // The absolute path is resolved through the canvas's getAttributeFileFromRootDir when the
        // frame is read back.
        elem.appendChild(XmlUtils.createNode(doc, "Image", imageFile.getAbsolutePath()));
    }
}
