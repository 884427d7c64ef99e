package com.torberel.client.album;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

/**
 * Full-screen copy of an album mat page. Each hole's cropped low-res image is cached in bImages
 * under its layout ID, so repaints need not crop again.
 */
public class AlbumMatPageCloneFullScreen extends AlbumMatPageClone implements FullScreenClone{

    private Map mapMatImageLowRes = null;
    private boolean bShowImageNames = false;
    private boolean bPrinting = false;
    /**
     * Keyed by layout ID. Emptied by resetBImages whenever the image data changes, and set to null
     * by dispose.
     */
    private HashMap bImages = null;

    public AlbumMatPageCloneFullScreen(BuildAlbum buildAlbum1, AlbumMatPage albumMatPage, Dimension dimParentDimension, Dimension dimMatDimension, Dimension dimMatOffset, Dimension dimAlbumDimension, Color matColor){
        super(buildAlbum1, albumMatPage, dimParentDimension, dimMatDimension, dimMatOffset, dimAlbumDimension, matColor);
        this.mapMatImageLowRes = new HashMap();
        this.bImages = new HashMap();
    }

    /**
     * Printing switches paintMat to the path that scales each image down to its hole width. Double
     * buffering is also turned off, and it stays off even if the flag is later set back to false.
     */
    public void setIsPrintingObject(boolean printing){
        this.bPrinting = printing;
        this.setDoubleBuffered(false);
    }

    public boolean getIsPrintingObject(){
        return this.bPrinting;
    }

    /**
     * Paint order matters: empty-hole fill, drag highlight, images, layout borders, then the
     * highlight border on top. Nothing is drawn when there is no layout.
     */
    public void paintMat(Graphics2D g2){
        if (getMapLayout() != null){
            Rectangle matRect = new Rectangle(this.getMatDimension()); //get the bounds of the page
            Shape aShape = null;
            AffineTransform at = null;
            g2.setColor(Color.lightGray); //color of the empty holes

            Iterator itr = getMapLayout().entrySet().iterator();

            // rotateLayout may rotate g2 and return a transform. Setting that transform back after
            // each fill keeps one hole's rotation from carrying into the next.
            while(itr.hasNext()){ //first paint the bg color for each hole and following code will place an image in the same place
                Map.Entry me = (Map.Entry)itr.next();

                //only paint the bg color if there is no image in it
                if (!mapMatImageData.containsKey(me.getKey())){
                    aShape = (Shape)me.getValue();
                    at = rotateLayout((String)me.getKey(), aShape.getBounds(), g2);
                    g2.fill(aShape); //fill the shape with the bg color for the page.
                    if (at != null)
                        g2.setTransform(at);
                }
            }
            // Cleared here so the final highlight-border step runs only when the highlighted ID
            // matched a hole in the layout.
            aShape = null; //reset the shape

            // if an image is dragged over a hole then set the color to be the highlight color
            if (strHighlightLayoutID != null){
                aShape = (Shape)getMapLayout().get(strHighlightLayoutID); //get the shape
                if (aShape != null){
                    g2.setColor(colorHighlightColor);
                     at = rotateLayout(this.strHighlightLayoutID, aShape.getBounds(), g2); //if this is a rotated shape then rotate it.
                    g2.fill(aShape); //paint the layout hole
                    //reset the graphics for rotation
                    if (at != null)
                        g2.setTransform(at);
                }
            }

            //for each of the holes in a mat where there is an image object then  paint the image in its place
            CropSet cSet = null;
            BufferedImage bi = null;
            Shape clipShape = null;
            Shape origClip = g2.getClip();
            ImageData iData = null;
            Map.Entry me = null;
            String key = null;
            LinkedList keys = new LinkedList(mapMatImageData.keySet());
            // Keys are painted in reverse string order, so where holes overlap the lower key is
            // drawn last and ends up on top; for example "B" is painted before "A".
            Collections.sort(keys, new Comparator(){
                public int compare(Object o1, Object o2){
                    return o2.toString().compareTo(o1.toString());
                }
            });
            Iterator i = keys.iterator();
            while(i.hasNext()){
                key = (String)i.next();
                // Images with no dimension entry are skipped completely, name label included.
                Rectangle2D rect = (Rectangle2D)getImageDimensions().get(key); //get the dimensions of the layout hole where the image is placed
                if (rect != null){
                    iData = (ImageData)mapMatImageData.get(key); //... and get the image
                    
                    // With a single image the caller's clip is kept and intersected. With several,
                    // every image starts from the caller's clip.
                    if (keys.size() > 1) //reset the clip left by the previous image
                        g2.setClip(origClip); 
                    // Every key in mapMatImageData must also be in the layout map, or clipShape is
                    // null here.
                    clipShape = (Shape)getMapLayout().get(key);
                    at = rotateLayout(key, clipShape.getBounds(), g2);
                    // The hole clip is applied in the rotated space. The transform is then put
                    // back so the mat rectangle clips in page space, and the rotation is applied
                    // again for drawing.
                    g2.clip(clipShape); //set a clip for the hole to clip the image to the size of the hole
                    //reset the graphics for rotation
                    if (at != null)
                        g2.setTransform(at);
                    g2.clip(matRect); //clip the image for the sized of the mat so parts of the image dont hang off the side of the mat out into thin space
                    //rotate again for drawing the image
                    if (at != null){
                        rotateLayout(key, clipShape.getBounds(), g2);
                    }
                    if (!this.bPrinting){
                        bi = bImages == null ? null : (BufferedImage)bImages.get(key); //store the bufferedImages for quick redrawing
                        cSet = super.getaAlbumPageParent().getCropSet(key); //get the cropping info
                        // Every placed image needs a crop set, because cSet is used below without
                        // a null check.
                        if (bi == null) //the first time we are painting the image lets cache the whole image so we dont have to recrop
                        {
                            bi = AlbumMain.getLowResImage(iData, cSet);
                            // bImages is null after dispose; this path rebuilds it before caching.
                            if (this.bImages == null)
                                resetBImages();
                            this.bImages.put(key, bi);
                        }

                        //if the image is rotated then we are cropping the image for size and rotating the cropped part rather than rotating the entire part then cropping
                        if (cSet.isRotated()){
                            // A rotated crop is drawn into the hole shape's bounds rather than the
                            // image rectangle. The derived image is flushed after every paint and
                            // is never cached.
                            bi = cSet.getCropSetARImage(bi,  cSet.getCropSetAspectRatio(iData.getHighResSize()));
                            g2.drawImage(bi, (int)clipShape.getBounds().getX(), (int)clipShape.getBounds().getY(), (int)clipShape.getBounds().getWidth(), (int)clipShape.getBounds().getHeight(), this);
                            bi.flush();
                            bi = null;
                            System.gc();
                        }
                        else
                            g2.drawImage(bi, (int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight(), this);
                    }
                    else { //Printing
                        // The scale comes from width alone and is applied to both axes. Example: a
                        // 300-wide hole over a 600-wide low-res image gives 0.5.
                        Dimension dimLowRes = iData.getLowResDimension();
                        double imgScale = rect.getWidth() / dimLowRes.getWidth();
                        if (this.bImages == null)
                            resetBImages();
                        bi = (BufferedImage)bImages.get(key); //get cached image and crop it
                        cSet =  super.getaAlbumPageParent().getCropSet(key); //get the cropping info
                        if (bi == null){
                            bi = AlbumMain.getLowResImage(iData, cSet);
                            this.bImages.put(key, bi);
                        }
                        //scale the image down from the 'scaledLowResBufferedImage" to the size we are goign to use to print.
                        BufferedImage temp = bi;
                        // temp is the same object stored in bImages, so the flush below acts on
                        // the cached entry.
                        bi = ImageUtils.scaleImage(temp, imgScale);
                        temp.flush();
                        temp = null;
                        System.gc();

                        //dont need to create a whole new image strech it to fit
                        if (cSet.isRotated()){
                            bi = cSet.getCropSetARImage(bi, cSet.getCropSetAspectRatio(iData.getHighResSize()));
                            g2.drawImage(bi, (int)clipShape.getBounds().getX(), (int)clipShape.getBounds().getY(), (int)clipShape.getBounds().getWidth(), (int)clipShape.getBounds().getHeight(), this);
                            bi.flush();
                            bi = null;
                            System.gc();
                        } else
                            g2.drawImage(bi, (int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight(), this);
                    }


                    // The name label is centred on the hole's bottom edge, on a white box as wide
                    // as the text and one line high. Example: a hole at x=100 with width 200
                    // centres it at 200.
                    if (this.bShowImageNames){
                        String strName = iData.getName();
                        strName = strName.trim();
                        Rectangle r = ((Shape)getMapLayout().get(key)).getBounds();

                        int x = r.x + r.width / 2; //calc the center of the image
                        int y = r.y + r.height ; //put it on the bottom of the image
                        g2.setColor(Color.white); //background of the name label
                        g2.setFont(new Font("Arial", Font.PLAIN, 9));
                        FontMetrics fm = g2.getFontMetrics();
                        g2.fillRect(x - fm.stringWidth(strName) / 2 , y - fm.getHeight() , fm.stringWidth(strName), fm.getHeight());
                        g2.setColor(Color.black);
                        // The baseline is raised by the maximum descent so descenders stay inside
                        // the box.
                        g2.drawString(strName, x - fm.stringWidth(strName) / 2 , y - fm.getMaxDescent());
                    }
            //reset to original transform
            if (at != null)
                g2.setTransform(at);
                }
            }

            g2.setClip(origClip);
            // Borders go over the images so image edges never cover them.
            drawLayoutBorders(g2);

            // Drawn last so the drag target stays highlighted above images and borders. The
            // 2-pixel stroke is left set on g2.
            if (aShape != null){ //after painting all the images and borders the repaint the border we are dragging over so it stays highlighted
                at = rotateLayout(strHighlightLayoutID, aShape.getBounds(), g2);
                g2.setColor(Color.yellow); //color of the highlight border
                BasicStroke bStroke = new BasicStroke(2F);
                g2.setStroke(bStroke);
                g2.draw(aShape);
                //reset to original transform
                if (at != null)
                    g2.setTransform(at);
            }
        }
    }

    /**
     * Merges rather than replaces: new keys are added and changed values overwritten. Keys missing
     * from the incoming map are kept.
     */
    public void setCloneImageData(Map mapImageData){
        Map.Entry entry = null;

        for (Iterator i = mapImageData.entrySet().iterator(); i.hasNext();) {
            entry = (Map.Entry) i.next();
            Object key = entry.getKey();
            if (mapMatImageData.get(key) == null) {
                mapMatImageData.put(key, entry.getValue());
            }
            else if (mapMatImageData.get(key).equals(entry.getValue())){
                continue; //skip this image it already exists
            }
            else
                mapMatImageData.put(key, entry.getValue());
        }

        // The whole cache is discarded even when no entry changed, so every image is recropped on
        // the next paint.
        resetBImages();

        repaint();
    }

     /**
      * Removing one image clears the cache for all holes.
      */
     protected ImageData removeImageData(String strID) {
            ImageData toReturn =  (ImageData) mapMatImageData.remove(strID);
            resetBImages();
        return toReturn;
    }

    public void showImageNames(boolean showNames){
        this.bShowImageNames = showNames;
    }

    public void setDefaultMats(){}

    /**
     * After this call both maps are null. Either paint path recreates bImages.
     */
    public void dispose(){
        if (mapMatImageLowRes !=  null){
            mapMatImageLowRes.clear();
            mapMatImageLowRes = null;
        }
        if (bImages != null){
            // Every cached value must be a non-null image, or flush throws.
            for (Iterator i = new TreeSet(bImages.keySet()).iterator(); i.hasNext();)
                ((BufferedImage)bImages.get(i.next())).flush();
            bImages.clear();
            bImages = null;
            System.gc();
        }
    }

    /**
     * Always leaves an empty, non-null map behind.
     */
    public void resetBImages(){
        if (bImages !=  null){
            for (Iterator i = new TreeSet(bImages.keySet()).iterator(); i.hasNext();)
                ((BufferedImage)bImages.get(i.next())).flush();
            bImages.clear();
            bImages = null;
            System.gc();
        }
        bImages = new HashMap();
    }


    /**
     * Drops one hole's cached image so the next paint rebuilds it from its crop set. An unknown ID
     * does nothing.
     */
    public void clearBImage(String strLayoutID){
        if (bImages != null){
            BufferedImage bi = (BufferedImage) bImages.remove(strLayoutID);
            if (bi != null)
                bi.flush();
            bi = null;
            System.gc();
        }
    }
}
