/*
 * Keeps one TextImage on the canvas and paints, moves, resizes, rotates, clones and serializes it.
 * A layer is built from explicit geometry or from an XML element. The XML constructor reads
 * sequence, an optional rotation, location, color and opacity, then builds the TextImage and any
 * shadow from the same element. paintLayer wraps text.paintText with the rotation, the shadow, the
 * opacity composite and the selection highlight. A corner drag goes to resizeLayerTextLayer, which
 * keeps the layerAR aspect ratio and scales the font by the change in height. appendXML writes the
 * tags the XML constructor reads back, then nests the text and shadow output.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.XmlUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TextLayer extends Layer{
    protected TextImage text=null;

    public TextLayer (DigitalCanvas canvas, int sequence, Rectangle2D location,ImageProject iProj,Color color,boolean showEditor){
        this(canvas, sequence, location,iProj,color, showEditor, false);
    }

    public TextLayer (DigitalCanvas canvas, int sequence, Rectangle2D location,ImageProject iProj,Color color,boolean showEditor,boolean isClientOnly){
        this.canvas=canvas;
        this.sequence=sequence;
        this.location=location;
        this.iProj=iProj;
        this.color=color;
        this.isClientOnly = isClientOnly;
        // The TextImage is built after the fields above are set, and it receives this layer.
        text=new TextImage(canvas.getTemplateDesigner().getParentWindow(),this,showEditor);
    }

    public TextLayer (DigitalCanvas canvas, ImageProject iProj,Element elem,boolean highRes,boolean isClientOnly) throws Exception{
        this.canvas=canvas;
        // Sequence, ColorR/G/B and Opacity are required: a null value from getNodeValue makes
        // Integer.parseInt or Float.parseFloat throw, and the layer is not built.
        sequence = Integer.parseInt(XmlUtils.getNodeValue(elem,"Sequence"));
        this.isClientOnly = isClientOnly;
        String rotation = XmlUtils.getNodeValue(elem,"LayerRotation");
        // LayerRotation is optional; when it is absent, layerRotation keeps its field default.
        if(rotation != null){
            this.layerRotation= Float.parseFloat(rotation);
        }
        openLocation(elem);
        int red=Integer.parseInt(XmlUtils.getNodeValue(elem,"ColorR"));
        int green=Integer.parseInt(XmlUtils.getNodeValue(elem,"ColorG"));
        int blue=Integer.parseInt(XmlUtils.getNodeValue(elem,"ColorB"));
        this.color=new Color(red,green,blue);
        this.opacity=Float.parseFloat(XmlUtils.getNodeValue(elem,"Opacity"));
        this.iProj=iProj;
        getLayerPosition();

        text=new TextImage(canvas.getTemplateDesigner().getParentWindow(),elem, this);

        // getElementsByTagName searches all descendants, and each match replaces iShadow, so only
        // the last ImageShadow found is kept.
        NodeList shadow = elem.getElementsByTagName("ImageShadow");
        for (int i=0;i<shadow.getLength();i++){
            Element s = (Element)shadow.item(i);
            iShadow=new TextImageShadow(s,this, highRes);
        }

    }

    public void paintLayer(Graphics2D g2){
        //------- Save the Clip
        Shape oldClipArea = g2.getClip();
        Rectangle2D position = getLayerPosition();
        AffineTransform at=null;
        // at holds the transform that rotateGraphics returns, and it is set back on g2 once the
        // shadow and text are drawn.
        if(layerRotation != 0){
            at = rotateGraphics(g2);
        }
        if (iShadow!=null){
            iShadow.paintImage(g2);
        }
        
        // The composite changes only for partial opacity, and afterwards it is reset to opaque
        // SRC_OVER, not to whatever composite g2 had before.
        if (opacity!=1.0f)
        	g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        text.paintText(g2);
        if (opacity!=1.0f)
        	g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        
        if(at != null){
            g2.setTransform(at);
        }
        // For a selected layer the clip is restored and the rotation applied again, so the
        // highlight is drawn unclipped and aligned with the rotated text.
        if(canvas.isLayerSelected(this)){
            g2.setClip(oldClipArea);
            if(this.layerRotation != 0){
                at = rotateGraphics(g2);            }
            drawLayerHighlight(g2, position);
            if(at != null){
                g2.setTransform(at);
            }
        }
        // The clip is restored on every path, so any clipping done by the shadow or text painting
        // does not leak into later layers.
        g2.setClip(oldClipArea);
    }

    public void setStartingPoint(Point pt){
        super.setStartingPoint(pt);
        // Each drag of a text layer starts with restrictToCanvas cleared, after the superclass has
        // recorded the point.
        restrictToCanvas = false;
    }
    public void moveLocation(Point curr){
        moveLocation(curr, false);
    }
    protected void moveRotatedLocation(Point curr){
        moveRotatedLocation(curr, false);
    }
    /**
     * The hit test uses the unrotated layer position and returns the text area only when pt lies
     * inside it.
     */
    public ImageArea getImage(Point pt){
        Rectangle2D position = getLayerPosition();
        if(position.contains(pt)){
            return text;
        }
        return null;
    }
    /**
     * Does nothing; text layers take image areas only through the ImageArea overload below.
     */
    public void addImageArea(Rectangle position){
    }
    public Shape getTextShape(){
        return text.getTextShape();
    }
    public void addImageArea(ImageArea ia){
        imageAreas.add(ia);
    }
    public TextImage getTextImage(){
        return text;
    }
    public void setLayerRotating(boolean rotating){
        isLayerRotating = rotating;
    }
    /**
     * opacityMaskFile is cleared before getOpacityMaskFile is called, and the opacity and shadow
     * are flagged as changed; the text then resets its own file names.
     */
    public void resetFileNameAndHighRes(){
        opacityMaskFile = null;
        getOpacityMaskFile();
        opacityChanged=true;
        if(iShadow != null){
            iShadow.resetFileNames();
            iShadow.setShadowModified(true);
        }        
        text.resetFileNames();
    }
    public void rotateLayout90(){
        super.rotateLayout90();
        text.updateLayerSize();

    }
    public void showTextEditor(){
        text.showEditor();
    }
    public void setImageAreaShape(String shapeType){
    }

    public void setBorderSize(float bSize){
        text.setBorderSize(bSize);
    }
    public void setBorderColor(Color borderColor){
        text.setBorderColor(borderColor);
    }
    public Color getBorderColor(){
        return text.getBorderColor();
    }
    public float getBorderSize(){
        return text.getBorderSize();
    }
    public String getLayerName(){
        return "Text Layer";
    }
    /**
     * A rotated layer is delegated to constrainRotatedLayer. Otherwise the size is first capped to
     * the canvas and the origin then pulled inside it. On an 800x600 canvas, x=750 with w=100
     * becomes x=700, and w=900 becomes w=800 with x=0.
     */
    public void constrainLayer(){
        if(layerRotation != 0){
            constrainRotatedLayer();
            text.updateString();
            return;
        }
        Dimension dim = canvas.getSize();
        Rectangle2D r = getLayerPosition();
        double dbX = r.getX();
        double dbY = r.getY();
        double dbW = r.getWidth();
        double dbH = r.getHeight();
        dbW = (dbW > dim.getWidth())?dim.getWidth():dbW;
        dbH = (dbH > dim.getHeight())?dim.getHeight():dbH;
        dbX = (dbX < 0)?0:(dbX + dbW > dim.getWidth()?dim.getWidth()-dbW:dbX);
        dbY = (dbY < 0)?0:(dbY + dbH > dim.getHeight()?dim.getHeight()-dbH:dbY);
        setLayerLocation(new Rectangle2D.Double(dbX,dbY,dbW,dbH));
        text.updateBounds();
    }
    public Layer cloneLayer(){
        Rectangle2D loc = new Rectangle2D.Double();
        loc.setRect(location.getX(),location.getY(),location.getWidth(),location.getHeight());
        // The clone gets a copy of location so the two layers never share a rectangle, and its
        // sequence is the current layer count.
        TextLayer l = new TextLayer(canvas,canvas.getLayers().size(),loc,iProj,color,false);
        l.setTextImage(text.cloneTextImage(l));
        l.setRotation(getLayerRotation());
        if(getOpacity() != 1){
        	l.setOpacity(getOpacity());
        }
        if(roundedLocation != null){
            loc = new Rectangle2D.Double();
            // The rounded location is offset by 3 on each axis, while the plain location copy is
            // not.
            loc.setRect(roundedLocation.getX()+3,roundedLocation.getY()+3,roundedLocation.getWidth(),roundedLocation.getHeight());
            l.setRoundedLocation(loc);
        }
        if(iShadow !=null){
            // The shadow is cloned with the new layer as its owner.
            l.setShadow(iShadow.cloneShadow(l));
        }
        return l;
    }
    public void setTextImage(TextImage ti){
        text=ti;
    }
    /**
     * rotateLayer adds to the current angle while setLayerRotation replaces it; both mark the
     * shadow modified first.
     */
    public void rotateLayer(int deg){
        if(iShadow != null){
            iShadow.setShadowModified(true);
        }
        layerRotation += deg;
    }
    public void setLayerRotation(int deg){
        if(iShadow != null){
            iShadow.setShadowModified(true);
        }
        layerRotation = deg;
    }

    public void endAction(){
        // When moveAction is positive and text exists, the text's layer size is updated before the
        // superclass ends the action.
        if(moveAction > 0 && text!=null){
            text.updateLayerSize();
        }
        super.endAction();
    }

    /**
     * A drag is ignored unless this layer is selected and layers are unlocked. MOVE translates the
     * layer; any other moveAction is treated as a resize handle, using a point passed through
     * getRotatedPoint and snapped to the grid.
     */
    public void mouseDragged (MouseEvent me){
        if(!canvas.isLayerSelected(this)){
            return;
        }
        if(canvas.getTemplateDesigner().isLayersLocked()){
            return;
        }
        mouseDragged = true;
        if(moveAction == MOVE){
            moveLocation(me.getPoint());
        } else{
            Point pt = getRotatedPoint(me.getPoint());
            adjustForSnapToGrid(pt, getLayerPosition());
            resizeLayerTextLayer(moveAction, pt);
        }
        canvas.getTemplateDesigner().updatedSelectedLayerPosition();
    }
    /**
     * The pointer is clamped to the canvas first. The upper handles derive height from y and set
     * width = height * layerAR; the lower handles derive width from x and set height = width /
     * layerAR. For example, RESIZE_LOWER_RIGHT with x=100, pt.x=300 and layerAR=2 gives w=200 and
     * h=100.
     */
    private void resizeLayerTextLayer(int action, Point pt){
        Dimension dim = canvas.getSize();
        Rectangle2D position = getLayerPosition();
        int x = (pt.x < 0)?0:(pt.x > dim.width)?dim.width:pt.x;
        int y = (pt.y < 0)?0:(pt.y > dim.height)?dim.height:pt.y;
        pt = new Point(x, y);
        double dbX = -1;
        double dbY = -1;
        double dbW = -1;
        double dbH = -1;
        switch(action){
            case RESIZE_UPPER_LEFT: // NorthWest
                canvas.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
                dbH = position.getMaxY() - pt.y;
                dbW = dbH * layerAR;
                dbX = position.getMaxX() - dbW;
                dbY = position.getMaxY() - dbH;
                break;
            case RESIZE_UPPER_RIGHT: // NorthEast
                canvas.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
                dbX = position.getX();
                dbY = pt.y;
                dbH = position.getMaxY() - pt.y;
                dbW = dbH * layerAR;
                break;
            case RESIZE_LOWER_LEFT: // SouthWest
                canvas.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
                dbX = pt.x;
                dbY = position.getY();
                dbW = position.getMaxX() - pt.x;
                dbH = dbW / layerAR;
                break;
            case RESIZE_LOWER_RIGHT:
                if(canvas.getTemplateDesigner().addingLayer()) {
                    canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
                } else {
                    canvas.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
                }
                dbX = position.getX();
                dbY = position.getY();
                dbW = pt.x - position.getX();
                dbH = dbW / layerAR;
                break;
        }
        // Minimum sizes scale with zoom, and the side opposite the fixed minimum is stretched by
        // the aspect ratio. With layerAR=0.5 and zoom=1, minY = ceil(2 * MIN_LAYER_HEIGHT).
        double zoom = canvas.getTemplateDesigner().getZoomFactor();
        double minX, minY;
        if(layerAR < 1){
            minX = Math.ceil(MIN_LAYER_WIDTH * zoom);
            minY = Math.ceil((MIN_LAYER_HEIGHT * zoom)/layerAR);
        } else{
            minX = Math.ceil(MIN_LAYER_WIDTH * zoom * layerAR);
            minY = Math.ceil(MIN_LAYER_HEIGHT * zoom);
        }
        dbW = (dbW < minX)?minX:dbW;
        dbH = (dbH < minY)?minY:dbH;
        // When a minimum was applied, the origin is recomputed from the opposite edge, so a left
        // or upper handle leaves the right or bottom edge fixed.
        if(dbW == minX && (action == RESIZE_LOWER_LEFT || action == RESIZE_UPPER_LEFT)){
            dbX = position.getMaxX() - dbW;
        }
        if(dbH == minY && (action == RESIZE_UPPER_RIGHT || action == RESIZE_UPPER_LEFT)){
            dbY = position.getMaxY() - dbH;
        }
//--------------- Set FontSize
        double heightPerct = dbH/position.getHeight(); 
        text.setFontSize((float)(text.getFontSize()*heightPerct));
        Rectangle2D nRect = new Rectangle2D.Double(dbX,dbY,dbW,dbH);
        // startingPoint becomes the clamped pointer, so the next drag step measures from here.
        startingPoint = pt;
        this.setLayerLocation(nRect);
        canvas.setCanvasModified(true);
        canvas.repaint();
    }
    public boolean generateTextImageMasks() throws Exception{
        return text.generateTextMaskFile();
    }
     protected String getLayerType(){
        return "type-text";
    }
    /**
     * X, Y, Width and Height come from location, while MaxX and MaxY carry the width and height of
     * roundedLocation. The constructor reads LayerRotation; Rotation is written with the same
     * value.
     */
    public void appendXML(Document doc, Element parent,boolean appendImages,boolean appendLabOrderInfo) throws ParserConfigurationException, IOException{
        Element elem = doc.createElement(this.getBaseTag());
        parent.appendChild(elem);
        elem.appendChild(XmlUtils.createNode(doc, "LayerType", "type-text"));

       Rectangle2D loc = this.location;
       
       elem.appendChild(XmlUtils.createNode(doc,"X",String.valueOf(loc.getX())));
       elem.appendChild(XmlUtils.createNode(doc,"Y",String.valueOf(loc.getY())));
       
       elem.appendChild(XmlUtils.createNode(doc,"Width",String.valueOf(loc.getWidth())));
       elem.appendChild(XmlUtils.createNode(doc,"Height",String.valueOf(loc.getHeight())));
       if(roundedLocation==null){
           // When roundedLocation is null, setLayerLocation(getLayerPosition()) is called before
           // its width and height are read below.
           setLayerLocation(getLayerPosition());
       }
       elem.appendChild(XmlUtils.createNode(doc,"MaxX",String.valueOf(roundedLocation.getWidth())));
       elem.appendChild(XmlUtils.createNode(doc,"MaxY",String.valueOf(roundedLocation.getHeight())));

       elem.appendChild(XmlUtils.createNode(doc,"LayerRotation",String.valueOf(layerRotation)));
       
       elem.appendChild(XmlUtils.createNode(doc,"ColorR",String.valueOf(color.getRed())));
       elem.appendChild(XmlUtils.createNode(doc,"ColorG",String.valueOf(color.getGreen())));
       elem.appendChild(XmlUtils.createNode(doc,"ColorB",String.valueOf(color.getBlue())));
       elem.appendChild(XmlUtils.createNode(doc,"Opacity",String.valueOf(opacity)));
       elem.appendChild(XmlUtils.createNode(doc,"Rotation",String.valueOf(layerRotation)));
       elem.appendChild(XmlUtils.createNode(doc, "Sequence", String.valueOf(sequence)));

       text.appendXML(doc,elem,appendImages,appendLabOrderInfo);
       
       if (iShadow!=null){
           Element elem2=doc.createElement("ImageShadow");
           elem.appendChild(elem2);
           iShadow.appendXML(doc,elem2,appendImages,appendLabOrderInfo);
       }
    }

}
