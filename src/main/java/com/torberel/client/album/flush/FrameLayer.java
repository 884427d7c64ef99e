package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.FileUtils;
import com.torberel.utils.XmlUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Layer whose image areas are meant to be ImageFrames. Rotation is refused, and adding areas by
 * rectangle or setting an area shape does nothing.
 */
public class FrameLayer extends Layer {

    public FrameLayer(DigitalCanvas canvas, int sequence, Rectangle2D location, ImageProject iProj,
            Color color) {
        this(canvas, sequence, location, iProj, color, false);
    }

    public FrameLayer(DigitalCanvas canvas, int sequence, Rectangle2D location, ImageProject iProj,
            Color color, boolean isClientOnly) {
        this.canvas = canvas;
        this.sequence = sequence;
        this.location = location;
        this.iProj = iProj;
        this.color = color;
        this.isClientOnly = isClientOnly;
    }

    /**
     * Create object from saved Composite element in XML file.
     * 
     * @param canvas Corresponding DigitalCanvas
     * @param iProj Corresponding ImageProject
     * @param el Element for base tag
     * @param highRes True to open Composite in high resolution
     * @param isClientOnly True if the project is client only
     * @throws Exception
     */
    public FrameLayer(DigitalCanvas canvas, ImageProject iProj, Element el, boolean highRes,
            boolean isClientOnly) throws Exception {
        this.canvas = canvas;
        // A missing or non-numeric Sequence node makes parseInt throw a NumberFormatException,
        // which aborts loading this layer.
        sequence = Integer.parseInt(XmlUtils.getNodeValue(el, "Sequence"));
        this.isClientOnly = isClientOnly;
        openLocation(el);

        // Each colour component must be 0 to 255, or the Color constructor throws
        // IllegalArgumentException.
        int r = Integer.parseInt(XmlUtils.getNodeValue(el, "ColorR"));
        int g = Integer.parseInt(XmlUtils.getNodeValue(el, "ColorG"));
        int b = Integer.parseInt(XmlUtils.getNodeValue(el, "ColorB"));
        color = new Color(r, g, b);
        opacity = Float.parseFloat(XmlUtils.getNodeValue(el, "Opacity"));
        this.iProj = iProj;
        ImageFrame i;
        // getElementsByTagName searches all descendants in document order. Areas are therefore
        // rebuilt in the same order appendXML writes them, which keeps the paint stacking order.
        NodeList areas = el.getElementsByTagName("FrameImageArea");
        for (int cter = 0; cter < areas.getLength(); cter++) {
            Element area = (Element) areas.item(cter);
            i = new ImageFrame(iProj, area, this, highRes);
            imageAreas.add(i);
        }
        NodeList shadow = el.getElementsByTagName("ImageShadow");
        // If several ImageShadow elements exist, only the last one is kept. With none, iShadow is
        // left unchanged.
        for (int cter = 0; cter < shadow.getLength(); cter++) {
            Element s = (Element) shadow.item(cter);
            iShadow = new ImageShadow(s, this, highRes);
        }
    }

    /**
     * Paint the complete layer
     * 
     * @param g2 Graphics2D used for painting
     */
    @Override
    public void paintLayer(Graphics2D g2) {
        // The clip is restored at the end, so nothing set while painting this layer leaks into
        // later layers.
        Shape oldClipArea = g2.getClip();
        Rectangle2D position = getLayerPosition();
        if (canvas.isLayerSelected(this)) {
            drawLayerHighlight(g2, position);
        }
        // at stays null unless a rotation was applied, and only then is the transform restored.
        AffineTransform at = null;
        if (layerRotation != 0) {
            at = rotateGraphics(g2);
        }
        // Order matters.  Shadow, then Images, then field border
        if (iShadow != null) {
            iShadow.paintImage(g2);
        }

        // Draw these bottom up, so top image area's image is drawn last
        Object[] objs = imageAreas.toArray();
        int len = objs.length;
        // Paints from the last index down to 0, so the area at index 0 ends up on top. With 3
        // areas the order is 2, 1, 0.
        for (int ct = len; ct > 0; ct--) {
            ((ImageArea) objs[ct - 1]).paintImage(g2);
        }

        // Draw the fields in the same order, so top ImageArea's field is drawn last
        for (int ct = len; ct > 0; ct--) {
            ((ImageArea) objs[ct - 1]).paintArea(g2);
        }

        // Drawn again after the images, so the highlight is not hidden beneath them.
        if (canvas.isLayerSelected(this)) {
            drawLayerHighlight(g2, position);
        }
        if (at != null) {
            g2.setTransform(at);
        }
        g2.setClip(oldClipArea);
    }

    /**
     * Rotation not allowed for image frames.
     * 
     * @param degrees Degrees layer to rotate
     * @return boolean true=layer can be rotated
     */
    @Override
    protected boolean canRotate(float degrees) {
        return false;
    }

    /**
     * Adding an image area by position is not supported for frame layers.
     */
    @Override
    public void addImageArea(Rectangle2D position) {
    }

    /**
     * Setting the image area shape is not supported for frame layers.
     * 
     * @param shapeType String name of shape (square, circular, etc.)
     */
    @Override
    public void setImageAreaShape(String shapeType) {
    }

    /**
     * Add an image area to this layer.  Do not add image itself.
     * 
     * @param ia New ImageArea
     */
    public void addImageArea(ImageArea ia) {
        imageAreas.add(ia);
    }

    /**
     * Iterate through all ImageAreas and delete their images.
     */
    public void deleteFrameImages() {
        Iterator itr = imageAreas.iterator();
        while (itr.hasNext()) {
            // Every area is cast to ImageFrame. An ImageArea of another kind added through
            // addImageArea(ImageArea) throws ClassCastException here.
            FileUtils.deleteFile(((ImageFrame) itr.next()).getImageFile());
        }
    }

    /**
     * Get first ImageFrame in this layer.
     * 
     * @return First ImageFrame or null
     */
    public ImageFrame getFirstImageFrame() {
        Iterator itr = imageAreas.iterator();
        if (itr.hasNext()) {
            // Same cast as in deleteFrameImages. An empty list returns null.
            return (ImageFrame) itr.next();
        }
        return null;
    }

    /**
     * Return this layer's name to display in popup.
     * 
     * @return Name of this layer as a String object
     */
    @Override
    public String getLayerName() {
        return "Frame Layer";
    }

    /**
     * Append this object's XML representation.
     * 
     * @param doc Document to attach node to
     * @param parent Parent Element node to append this layer to
     * @param appendImages True to include images (thumbnails) in XML
     * @param appendLabOrderInfo If true, include image file names.
     */
    @Override
    public void appendXML(Document doc, Element parent, boolean appendImages,
            boolean appendLabOrderInfo) throws ParserConfigurationException, IOException {
        Element elem = doc.createElement(getBaseTag());
        parent.appendChild(elem);

        elem.appendChild(XmlUtils.createNode(doc, "LayerType", "type-frame"));
        // X, Y, Width and Height come from location, while MaxX and MaxY come from
        // roundedLocation's size.
        Rectangle2D loc = location;
        elem.appendChild(XmlUtils.createNode(doc, "X", String.valueOf(loc.getX())));
        elem.appendChild(XmlUtils.createNode(doc, "Y", String.valueOf(loc.getY())));
        elem.appendChild(XmlUtils.createNode(doc, "Width", String.valueOf(loc.getWidth())));
        elem.appendChild(XmlUtils.createNode(doc, "Height", String.valueOf(loc.getHeight())));
        // MaxX and MaxY dereference roundedLocation, so it is filled from the current layer
        // position first when unset.
        if (roundedLocation == null) {
            setLayerLocation(getLayerPosition());
        }
        elem.appendChild(XmlUtils.createNode(doc, "MaxX",
                String.valueOf(roundedLocation.getWidth())));
        elem.appendChild(XmlUtils.createNode(doc, "MaxY",
                String.valueOf(roundedLocation.getHeight())));
        // Colour is stored as separate components, matching how the XML constructor reads it back.
        elem.appendChild(XmlUtils.createNode(doc, "ColorR", String.valueOf(color.getRed())));
        elem.appendChild(XmlUtils.createNode(doc, "ColorG", String.valueOf(color.getGreen())));
        elem.appendChild(XmlUtils.createNode(doc, "ColorB", String.valueOf(color.getBlue())));
        elem.appendChild(XmlUtils.createNode(doc, "Opacity", String.valueOf(opacity)));
        elem
                .appendChild(XmlUtils.createNode(doc, "Rotation", String
                        .valueOf(layerRotation)));

        elem.appendChild(XmlUtils.createNode(doc, "Sequence", String.valueOf(sequence)));

        Iterator itr = imageAreas.iterator();
        while (itr.hasNext()) {
            // Each area gets its own FrameImageArea wrapper. The XML constructor rebuilds one
            // ImageFrame per wrapper.
            Element elem2 = doc.createElement("FrameImageArea");
            elem.appendChild(elem2);
            ((ImageArea) itr.next()).appendXML(doc, elem2, appendImages, appendLabOrderInfo);
        }
        if (iShadow != null) {
            Element elem2 = doc.createElement("ImageShadow");
            elem.appendChild(elem2);
            iShadow.appendXML(doc, elem2, appendImages, appendLabOrderInfo);
        }
    }
}
