/*
 * Writes the designer's digital canvas to a layered PSD file from a Thread whose run() calls
 * process(). process() writes the file sections in order: header, an empty colour mode section,
 * one resolution resource block, the layer and mask section, then a plain white merged image, and
 * it closes the stream in every case. Layers go through two passes that share the LayerInfo array.
 * prepareLayerInfo and its prepare helpers first compute every position, channel length and
 * section length, and writeLI then writes the records with those lengths and streams each layer's
 * pixels and mask. Every length sum must equal the bytes the matching write method emits, so a
 * change on one side needs the same change on the other. Canvas units become output pixels through
 * a DPI value, and all numbers go out big-endian through the small write helpers over one buffered
 * stream.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.FrameLayer;
import com.torberel.client.album.flush.ImageArea;
import com.torberel.client.album.flush.ImageFrame;
import com.torberel.client.album.flush.ImageShadow;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.client.album.flush.TextImage;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.client.registration.Registration;
import com.torberel.utils.order.Service;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Each instance writes one file. The constructor opens the stream, process() uses it, and close()
 * sets it to null, so a second process() on the same instance fails on the first write. Most
 * fields are scratch state that the prepare methods fill and the write methods read back during
 * the same run.
 */
public class PSDWriter extends Thread
{
    public static int		     ImageType		    = BufferedImage.TYPE_INT_ARGB;
    /**
     * The only sink for every write helper. The constructor gives it a 4096-byte buffer, and
     * close() sets it to null.
     */
    protected BufferedOutputStream	output		    = null;

    public static final int	     DEFAULT_DPI	= 250;

    /**
     * Source of the DPI preference, the lab's service IDs, the project and the frame the error
     * dialog is shown on.
     */
    private TemplateDesigner	 templateDesigner1	= null;
    /**
     * Canvas whose layers are exported. Its canvas size and its getWidth()/getHeight() set the
     * scale from canvas units to output pixels.
     */
    private DigitalCanvas	     dc					= null;
    /**
     * Scratch image shared by writeLI and writeLayerMask. The text and frame mask path in
     * writeLayerMask overwrites it, so its value only means something right after it is assigned.
     */
    private BufferedImage	     bi					= null;

    // temporary values
    protected int			     nChan;			// number of channels
    /**
     * Output pixel size, set by writeHeader. writeWhiteBackground later writes width*height*nChan
     * bytes, so writeHeader must run before writeLayers.
     */
    protected int			     width, height;	// image size

    // image resource blocks
    protected int			     irLen;			// image resource block length

    /**
     * Record of one resource block's id, name and size. toString joins the three values into a
     * single line.
     */
    protected class ImageResources
    {
        int	   uid;
        String	name;
        int	   size;

        public String toString()
        {
            return(new StringBuffer("ImageResource -uid ").append(this.uid).append(" name ").append(this.name).append(" size ")
                    .append(this.size).toString());
        }
    }

    protected ArrayList	imageResources	= null;		// image resources
    /**
     * Section length written first by writeLI. It is 4 for the layer info length field, plus
     * layerInfoLen, plus 4 for the global mask length field, plus globalLayerMaskInfoLen.
     */
    protected int		layerMaskInfoLen;			// layer mask info length
    /**
     * Bytes that follow the layer info length field: the 2-byte layer count, every layer record
     * with its extra data, and all channel pixel data.
     */
    protected int		layerInfoLen;				// layer info length

    /**
     * Bytes after the global mask length field: 16 when hasMask is set, otherwise 0.
     */
    protected int		globalLayerMaskInfoLen;
    /**
     * Number of entries in the prepared layer list. writeLI writes it as a short.
     */
    protected int		nLayers;					// number of layers
    protected boolean	hasLayers			= true;	// has layers?
    /**
     * Set to true by prepareLayerInfo for every layer it processes. That makes the 16-byte global
     * mask block counted and written whenever the list is not empty.
     */
    protected boolean	hasMask				= false;	// has mask?

    /**
     * One entry per element of the layer list, in the same order. writeLI relies on that order to
     * pair each Layer with its entry.
     */
    protected LayerInfo[]	layers	= null;			// raw data about the layers
    protected int			frameCount;				// number of frames

    /**
     * Per-layer values computed by prepareLayerInfo and its helpers and read back by writeLI and
     * the pixel writers. The lengths stored here must equal the bytes those writers emit for the
     * layer.
     */
    protected class LayerInfo
    {
        /**
         * Sum of the mask block, the blending ranges, the 4-byte name and the effect blocks, each
         * counted with its own length field. writeLI writes it right after the blend fields of the
         * record.
         */
        int			extraDataFieldLen			= 0;
        /**
         * Bytes of blending range data after its length field, 40 once prepared.
         */
        int			layerBlendingRangesLen		= 0;
        /**
         * Bytes of the mask block after its length field, 20 once prepared.
         */
        int			layerMaskLen				= 0;
        /**
         * Size of the lfx2 data after its length field, or 0 when the layer has no effects.
         */
        int			effectsLayerInfoLen			= 0;
        int			textLayerInfoLen			= 0;
        int			tdtaLen						= 0;
        /**
         * Set only for image layers whose first image area has a user mask. writeLayerMask then
         * builds the mask from userMaskFile, turned first by userMaskRotation.
         */
        boolean		hasUserMaskFile				= false;
        File		userMaskFile				= null;
        float		userMaskRotation			= 0;
        /**
         * When no mask file is used, an Ellipse2D or Rectangle2D shape decides how writeLayerMask
         * draws the mask.
         */
        Shape		layerShape					= null;
        /**
         * Crop set of the first image area, or a fixed one created for text and frame layers.
         * writeLI chooses the iOpa byte partly on whether it is null.
         */
        CropSet		cSet						= null;
        /**
         * Set from the image area's crop services. The scan stops at the first match, so at most
         * one of these two flags is true.
         */
        boolean		isBlackAndWhite				= false;
        boolean		isSepia						= false;
        /**
         * Record bounds in output pixels, written as top, left, bottom, right. w*h is the pixel
         * count each colour channel must supply.
         */
        int			x							= 0;
        int			y							= 0;
        int			w							= 0;
        int			h							= 0;
        /**
         * Layer position scaled to output pixels, before any rotation. The rotated mask and the
         * rotated opaque fill are built from it.
         */
        int			posX						= 0;
        int			posY						= 0;
        int			posW						= 0;
        int			posH						= 0;
        /**
         * Image rectangle in canvas units. It is scaled only in temporary copies, so it stays
         * unscaled for each later use.
         */
        Rectangle2D	imageLocationRect			= null;
        int			nChan						= 0;
        /**
         * Channel ids, written as shorts: -1, 0, 1, 2 for the four colour planes and -2 for the
         * user mask.
         */
        int[]		chanID						= null;
        /**
         * Length of each channel's data, including the 2-byte compression flag and a pad byte when
         * the pixel count is odd.
         */
        int[]		chanImgLen					= null;
        /**
         * Composite blending range ends. prepareLayerBlendingRangesData sets black to 0 and white
         * to 0xffff.
         */
        int			compWhiteSource;
        int			compBlackSource;
        int			compWhiteDest;
        int			compBlackDest;
        /**
         * Blending range ends for each of the four colour channels, also 0 and 0xffff once
         * prepared.
         */
        int[]		chanWhiteSource				= null;
        int[]		chanWhiteDest				= null;
        int[]		chanBlackSource				= null;
        int[]		chanBlackDest				= null;
        /**
         * Colour of the layer. writeOpaqueBackground fills layers that have no image data with it.
         */
        Color		bgColor						= null;
        /**
         * Read as 0-255 by the iOpa block and by the colour overlay opacity. The record's own
         * opacity byte is always written as 255.
         */
        int			opacity						= 100;	// 0 - 255, input is 0 - 1
        int			effectNo					= 0;	// number of layer effects (stroke, shadow and/or overlay)
        int			strokeSize					= 0;
        Color		strokeColor					= null;
        /**
         * Null when the layer colour is fully transparent, which turns the overlay effect off.
         */
        Color		colorOverlayColor			= null;
        /**
         * Shadow radius. prepareEffectsLayerInfo replaces it with 0.75 times the radius scaled to
         * output pixels, and that value is written as the blur.
         */
        int			shadowLength				= 0;
        int			shadowOpacity				= 100;
        /**
         * Shadow offsets. They are rotated by shadowAngle, then scaled to output pixels, before
         * writeEffectsLayerInfo derives the angle and distance from them.
         */
        int			shadowX						= 0;
        int			shadowY						= 0;
        Color		shadowColor					= null;
        /**
         * Raw layer rotation. It is kept even for text and frame layers, whose angle is forced to
         * 0.
         */
        double		shadowAngle					= 0;
        /**
         * Layer kind flags, set in that order, so at most one is true. Either one forces angle 0
         * and selects the mask-file path in writeLayerMask.
         */
        boolean		isText						= false;
        TextImage	textImage					= null;
        boolean		isFrame						= false;
        ImageFrame	frameImage					= null;

        int			alpha						= 0;
        /**
         * Set for every layer by prepareLayerMask. writeLI writes the mask rectangle only when it
         * is true.
         */
        boolean     hasMask						= false;
        /**
         * Mask rectangle in output pixels. maskW*maskH is the pixel count of the mask channel and
         * the basis of chanImgLen[4].
         */
        int			maskX, maskY, maskW, maskH;
        /**
         * Rotation used for geometry and pixels. A value of 0 takes the unrotated path in every
         * writer.
         */
        double		angle						= 0;

        /**
         * Copies of w and h, taken while the record is written, so that writeChannelImageData can
         * scale the image to the declared bounds.
         */
        int			savedLayerWidth;
        int			savedLayerHeight;

        /**
         * Image data of the first image area. Its own rotation is applied to the pixels before
         * they are scaled.
         */
        ImageData	iData						= null;

        /**
         * Multi-line dump of most fields, one name and value per line. Array fields print as
         * Java's default array text, not as their contents.
         */
        public String toString()
        {
            StringBuffer buff = new StringBuffer();
            buff.append("\nLayer ************************/n");
            buff.append(new StringBuffer("extraDataFieldLen: ").append(this.extraDataFieldLen).append("\n").toString());
            buff.append(new StringBuffer("layerBlendingRangesLen: ").append(this.layerBlendingRangesLen).append("\n")
                    .toString());
            buff.append(new StringBuffer("layerMaskLen: ").append(this.layerMaskLen).append("\n").toString());
            buff.append(new StringBuffer("effectsLayerInfoLen: ").append(this.effectsLayerInfoLen).append("\n")
                    .toString());
            buff.append(new StringBuffer("textLayerInfoLen: ").append(this.textLayerInfoLen).append("\n").toString());
            buff.append(new StringBuffer("tdtaLen: ").append(this.tdtaLen).append("\n").toString());
            buff.append(new StringBuffer("x: ").append(this.x).append("\n").toString());
            buff.append(new StringBuffer("y: ").append(this.y).append("\n").toString());
            buff.append(new StringBuffer("w: ").append(this.w).append("\n").toString());
            buff.append(new StringBuffer("h: ").append(this.h).append("\n").toString());
            buff.append(new StringBuffer("posX: ").append(this.posX).append("\n").toString());
            buff.append(new StringBuffer("posY: ").append(this.posY).append("\n").toString());
            buff.append(new StringBuffer("posW: ").append(this.posW).append("\n").toString());
            buff.append(new StringBuffer("posH: ").append(this.posH).append("\n").toString());
            buff.append(new StringBuffer("nChan: ").append(this.nChan).append("\n").toString());
            buff.append(new StringBuffer("chanID: ").append(this.chanID).append("\n").toString());
            buff.append(new StringBuffer("chanImgLen: ").append(this.chanImgLen).append("\n").toString());
            buff.append(new StringBuffer("compWhiteSource: ").append(this.compWhiteSource).append("\n").toString());
            buff.append(new StringBuffer("compBlackSource: ").append(this.compBlackSource).append("\n").toString());
            buff.append(new StringBuffer("compWhiteDest: ").append(this.compWhiteDest).append("\n").toString());
            buff.append(new StringBuffer("compBlackDest: ").append(this.compBlackDest).append("\n").toString());
            buff.append(new StringBuffer("chanWhiteSource: ").append(this.chanWhiteSource).append("\n").toString());
            buff.append(new StringBuffer("chanWhiteDest: ").append(this.chanWhiteDest).append("\n").toString());
            buff.append(new StringBuffer("chanBlackSource: ").append(this.chanBlackSource).append("\n").toString());
            buff.append(new StringBuffer("chanBlackDest: ").append(this.chanBlackDest).append("\n").toString());
            buff.append(new StringBuffer("bgColor: ").append(this.bgColor).append("\n").toString());
            buff.append(new StringBuffer("opacity: ").append(this.opacity).append("\n").toString());
            buff.append(new StringBuffer("effectNo: ").append(this.effectNo).append("\n").toString());
            buff.append(new StringBuffer("strokeSize: ").append(this.strokeSize).append("\n").toString());
            buff.append(new StringBuffer("strokeColor: ").append(this.strokeColor).append("\n").toString());
            buff.append(new StringBuffer("shadowLength: ").append(this.shadowLength).append("\n").toString());
            buff.append(new StringBuffer("shadowOpacity: ").append(this.shadowOpacity).append("\n").toString());
            buff.append(new StringBuffer("shadowX: ").append(this.shadowX).append("\n").toString());
            buff.append(new StringBuffer("shadowY: ").append(this.shadowY).append("\n").toString());
            buff.append(new StringBuffer("shadowColor: ").append(this.shadowColor).append("\n").toString());
            buff.append(new StringBuffer("isText: ").append(this.isText).append("\n").toString());
            buff.append(new StringBuffer("textImage: ").append(this.textImage).append("\n").toString());
            buff.append(new StringBuffer("alpha: ").append(this.alpha).append("\n").toString());
            buff.append(new StringBuffer("hasMask: ").append(this.hasMask).append("\n").toString());
            buff.append(new StringBuffer("maskX: ").append(this.maskX).append("\n").toString());
            buff.append(new StringBuffer("maskY: ").append(this.maskY).append("\n").toString());
            buff.append(new StringBuffer("maskW: ").append(this.maskW).append("\n").toString());
            buff.append(new StringBuffer("maskH: ").append(this.maskH).append("\n").toString());
            buff.append(new StringBuffer("angle: ").append(this.angle).append("\n").toString());
            buff.append("******************************\n");
            return(buff.toString());
        }
    }

    protected BufferedImage[]	frames			= null;		// frames to save

    protected boolean			rleEncoded		= false;	// do we do RLE encoding
    /**
     * Longest stretch of one row that encodeRLE packs as a unit. A single PackBits-style header
     * byte covers at most 128 pixels.
     */
    public static final int		BLOCK_SIZE		= 128;		// size of RLE block
    /**
     * Buffers filled by encodeRLE: one byte count per row and plane, and the packed bytes.
     * scanLineIndex and destIndex are the used lengths that writePlaneCompressed writes.
     */
    protected byte[]			scanLine;
    protected byte[]			encodedImage;
    protected int				scanLineIndex;
    protected int				destIndex;

    /**
     * Stores the designer and caches its canvas for the whole run. The output file is opened here,
     * so FileOutputStream creates or empties it at construction, before run() writes anything.
     */
    public PSDWriter(File psdFile, TemplateDesigner designer) throws IOException
    {
        this.templateDesigner1 = designer;

        this.dc = designer.getDigitalCanvas();

        this.output = new BufferedOutputStream(new FileOutputStream(psdFile), 4096);
    }

    public void run()
    {
        // Two collection requests before the memory-heavy image work. They only ask the JVM for a
        // collection and do not force one.
        for (int gct = 0; gct < 2; ++gct)
        {
            System.gc();
        }

        try
        {
            this.process();
        }
        catch(IOException e)
        {
            // The message is HTML, so the dialog shows the exception text two lines below the
            // heading. Only IOException reaches this handler; other exceptions leave run()
            // uncaught.
            String msg = new StringBuffer("<html>There was an error saving as PSD :<p><p>").append(e.toString()).toString();
            SwingUtils.showMessageLater(this.templateDesigner1.getFullScreenDesigner().getFrame(), msg,
                    "Error Saving PSD", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();

        }
    }

    /**
     * The section order is fixed by the file layout. The finally block closes the stream even when
     * a step throws, and whatever was written up to that point stays in the file.
     */
    protected void process() throws IOException
    {
        try
        {
            this.writeHeader();
            this.writeColorModeData();
            this.writeImageResourceBlocks();
            this.writeLayerInfo();
            this.writeLayers();
            // Explicit flush so that an error while writing the buffered tail reaches run()'s
            // handler. close() below only prints its own exceptions.
            this.output.flush();
        }
        finally
        {
            this.close();
        }
    }

    /**
     * Sets nChan, width and height for the rest of the run, then writes the 26-byte header.
     * Example: canvas width 8 at DPI 250 gives 2000 pixels; the int cast drops any fractional part
     * of the product.
     */
    protected void writeHeader() throws IOException
    {
        this.nChan = 3; // always want 3 channels for red, green, and blue

        // Outside stand-alone mode the DPI comes from the designer's DefaultDPI preference, and in
        // stand-alone mode from SystemPreferences. scaleLayerSize and scaleNumToCanvas make the
        // same choice, so layer pixels line up with this size.
        if(!ImageMain.IS_STAND_ALONE_CIS)
        {
            this.width = (int) (this.dc.getCanvasWidth() * ((Integer) this.templateDesigner1.getPreferences().getPreference(
                    "DefaultDPI")).intValue());
            this.height = (int) (this.dc.getCanvasHeight() * ((Integer) this.templateDesigner1.getPreferences()
                    .getPreference("DefaultDPI")).intValue());
        }
        else
        {
            this.width = (int) (this.dc.getCanvasWidth() * SystemPreferences.tdGetPhotoshopDPIValue());
            this.height = (int) (this.dc.getCanvasHeight() * SystemPreferences.tdGetPhotoshopDPIValue());
        }

        this.writeString("8BPS"); // Always this
        this.writeShort(1); // Version: always 1
        this.writeZero(6); // Reserved: must be zero
        this.writeShort(this.nChan); // Number of channels
        // The header stores height before width, each as a 4-byte big-endian int.
        this.writeInt(this.height); // height of the image
        this.writeInt(this.width); // width of the image
        this.writeShort(8); // Depth: 8 bits per channel
        this.writeShort(3); // Color mode: 3 = RGB
    }

    protected void writeColorModeData() throws IOException
    {
        // Color mode data section - only used for Indexed and Duotone images
        // just write length as INT (4 bytes) with value 0 to skip this section
        this.writeInt(0);
    }

    /**
     * prepareImageResourceBlocks must run first, because writeIRB writes irLen as the section
     * length.
     */
    protected void writeImageResourceBlocks() throws IOException
    {
        this.prepareImageResourceBlocks();
        this.writeIRB();
    }

    /**
     * Builds the list of layers to export with the first entry written first, then computes all
     * lengths and writes the records and pixels. The extra layers are inserted into a copy of
     * dc.getLayers(), not into that list itself.
     */
    protected void writeLayerInfo() throws IOException
    {
        ArrayList layerList = new ArrayList(this.dc.getLayers());

        // add extra layer for background color of the image
        Rectangle2D bgRect = new Rectangle2D.Double(0, 0, 1, 1);
        // A white layer is inserted at index 0, so it becomes the first record. It then goes
        // through the same prepare and write path as any other non-text, non-frame layer.
        Layer bgLayer = new Layer(this.dc, this.dc.getLayers().size(), bgRect, this.templateDesigner1.getImageMain().getProject(), Color.WHITE);
        bgLayer.setBorderSize(0);
        layerList.add(0, bgLayer);

        // add an extra color layer for each layer that has a user mask and a visible color
        int index = 1;
        int numAdditions = 0;
        Iterator iter = this.dc.getLayers().iterator();
        while(iter.hasNext())
        {
            Layer l = (Layer) iter.next();
            // Text layers are skipped. For every other layer, frames included, next() needs at
            // least one image area, or it throws NoSuchElementException.
            if(!(l instanceof TextLayer))
            {
                Iterator itr2 = l.getImageAreas().iterator();
                ImageArea ia = (ImageArea) itr2.next();
                // A colour layer is added only when the first image area has a user mask and the
                // layer colour is not fully transparent. It takes the masked layer's position and
                // rotation and is inserted just before it in the list.
                if(ia.getUserMaskFile() != null && l.getColor().getAlpha() != 0)
                {
                    Layer newLayer = new Layer(this.dc, index, l.getLayerPercentagePosition(), ImageMain.mainImageMain
                            .getProject(), l.getColor());
                    newLayer.setLayerRotation((int) l.getLayerRotation());
                    newLayer.setBorderSize(0);
                    layerList.add(index + numAdditions, newLayer);
                    numAdditions++;
                }
            }
            index++;
        }

        this.prepareLayerInfo(layerList); // creates layers
        this.writeLI(layerList);
    }

    /**
     * irLen is 4 ("8BIM") + 2 (id) + 2 (name) + 4 (size) + 16 (data) = 28. Adding a block means
     * adding its full size here.
     */
    protected void prepareImageResourceBlocks()
    {
        // set the length of the image resource block used in later functions
        // do not include the 4 bytes used in writing the length
        this.irLen = 28; // 1 block PSDRES_RESOLUTION_INFO
    }

    protected void writeIRB() throws IOException
    {
        // write the length
        this.writeInt(this.irLen);

        // resolution info block
        this.writeString("8BIM"); // Image resource identifier, always "8BIM"
        // Resource id, then an empty name in two bytes, then a data size that must equal the
        // ResolutionInfo below: per axis a 16.16 fixed DPI and two unit shorts, 2 × 8 = 16.
        this.writeShort(1005);
        this.writeShort(0);
        this.writeInt(16);
        // Both DPI values come from SystemPreferences, whatever source writeHeader used for the
        // pixel size.
        this.writeShort(SystemPreferences.tdGetPhotoshopDPIValue());
        // The zero short is the fractional half of the 16.16 value, so a DPI of 250 is stored as
        // 250.0.
        this.writeShort(0);
        this.writeShort(1);
        this.writeShort(1);

        // The second group repeats the same fields for the vertical axis.
        this.writeShort(SystemPreferences.tdGetPhotoshopDPIValue());
        this.writeShort(0);
        this.writeShort(1);
        this.writeShort(1);
    }

    /**
     * Rotates the four corners of area about the point at area's origin plus the crop centre, and
     * returns the axis-aligned bounds of the result. Example: area (0,0,100,50) with crop
     * (0,0,100,50) rotated 90 turns about (50,25) and gives (25,-25,50,100), so the y origin can
     * be negative.
     */
    private Rectangle2D getRotatedImagePosition(Rectangle2D area, Dimension imgDim, CropSet cSet, float rotation,
            double borderOffset)
    {
        Rectangle2D crop = cSet.getCropSetLocation();

        Point2D[] pts = { new Point2D.Double(area.getMinX(), area.getMinY()),
                new Point2D.Double(area.getMaxX(), area.getMinY()),
                new Point2D.Double(area.getMaxX(), area.getMaxY()),
                new Point2D.Double(area.getMinX(), area.getMaxY())
        };

        double transX = area.getX() + crop.getX() + (crop.getWidth() / 2.0);
        double transY = area.getY() + crop.getY() + (crop.getHeight() / 2.0);

        AffineTransform at = new AffineTransform();
        at.rotate(Math.toRadians(rotation), transX, transY);

        Point2D[] rpts = new Point2D[8];
        at.transform(pts, 0, rpts, 0, 4);

        double[] xpts = { rpts[0].getX(), rpts[1].getX(), rpts[2].getX(), rpts[3].getX() };
        double[] ypts = { rpts[0].getY(), rpts[1].getY(), rpts[2].getY(), rpts[3].getY() };

        // Sorting each axis on its own puts the minimum at index 0 and the maximum at index 3. The
        // pairing of x and y is lost, but only the extremes are needed for bounds.
        Arrays.sort(xpts);
        Arrays.sort(ypts);

        // bounds of the rotated corners
        double dbX = xpts[0];
        double dbY = ypts[0];
        double dbW = Math.abs(xpts[3] - xpts[0]);
        double dbH = Math.abs(ypts[3] - ypts[0]);
        area = new Rectangle2D.Double(dbX, dbY, dbW, dbH);

        return(area);
    }

    /**
     * First pass over the layer list. It fills one LayerInfo per layer with geometry, effect
     * settings and channel lengths, adds every byte the records and pixel data will take to
     * layerInfoLen, and finishes layerMaskInfoLen. writeLI must later be given the same list,
     * because it walks the list again by position.
     */
    protected void prepareLayerInfo(ArrayList layerList) throws IOException
    {
        this.layerMaskInfoLen = 0;
        this.layerInfoLen = 0;

        // These 4 bytes are the layer info length field, which writeLI writes right after the
        // section length.
        this.layerMaskInfoLen += 4;

        // set the number of layers
        this.nLayers = layerList.size();

        // set the length for the number of layers value
        this.layerInfoLen += 2;

        // The old array is replaced, so each call starts from fresh LayerInfo objects.
        this.layers = new LayerInfo[this.nLayers];

        // for each layer we want to save, write out data
        Iterator itr = layerList.iterator();
        for(int i = 0; i < this.nLayers; ++i)
        {

            Layer l = (Layer) itr.next();

            this.layers[i] = new LayerInfo();
            if(l instanceof TextLayer)
            {
                this.layers[i].isText = true;
            }
            else if(l instanceof FrameLayer)
            {
                this.layers[i].isFrame = true;
            }

            this.layers[i].bgColor = l.getColor();

            // text and frame layers are written unrotated
            this.layers[i].angle = (this.layers[i].isText || this.layers[i].isFrame) ? 0 : l.getLayerRotation();
            // The shadow direction follows the layer's real rotation, even when the pixels are
            // written unrotated.
            this.layers[i].shadowAngle = l.getLayerRotation();

            // get layer size and scale it to the canvas
            Rectangle2D layerPosition = l.getLayerPosition();

            // scaleLayerSize rewrites this rectangle in place into output pixels. posX to posH and
            // layerDimension below all read the scaled values.
            this.scaleLayerSize(layerPosition);

            // A box with the same centre whose size is the bounding size of the rotated layer.
            // Layers without image data use it for their record, and unrotated image layers use it
            // for the mask.
            Rectangle2D layerDimension = this.scaleLayerDimension(layerPosition, this.layers[i].angle);

            ImageArea ia = null;
            ImageData id = null;
            if(!this.layers[i].isText && !this.layers[i].isFrame)
            {
                // get the first image
                Iterator itr2 = l.getImageAreas().iterator();
                // Only the first image area supplies the mask, shape, crop and filter settings.
                ia = (ImageArea) itr2.next();

                // get user mask file if there is one
                File userMaskFile = ia.getUserMaskFile();
                if(userMaskFile != null)
                {
                    this.layers[i].hasUserMaskFile = true;
                    this.layers[i].userMaskFile = userMaskFile;
                    this.layers[i].userMaskRotation = ia.getUserMaskRotation();
                }

                // get the shape of this layer
                this.layers[i].layerShape = ia.getShape();

                // get the image data
                id = ia.getImageData();

                this.layers[i].iData = id;

                // get the cropset for this layer
                this.layers[i].cSet = ia.getCropSet();

                // check for a black and white or sepia service on the crop
                ArrayList services = ia.getCropServices();
                // The first service that matches either the black-and-white ID or the sepia ID
                // decides, and the break ends the scan. The order of the list therefore picks the
                // filter when both are present.
                if(services != null)
                {
                    Iterator itr3 = services.iterator();
                    while(itr3.hasNext())
                    {
                        Service ser = (Service) itr3.next();

                        if(this.templateDesigner1.getLab().getBlackAndWhiteID().equals(ser.getID()))
                        {
                            this.layers[i].isBlackAndWhite = true;
                            break;
                        }
                        else if(this.templateDesigner1.getLab().getSepiaID().equals(ser.getID()))
                        {
                            this.layers[i].isSepia = true;
                            break;
                        }
                    }
                }

                // imageLocationRect stays null for layers without image data. Those layers use
                // layerDimension and their fill colour instead.
                if(id != null)
                {
                    // original image location; when encoding it is always
                    // scaled to the layer size first
                    this.layers[i].imageLocationRect = ia.getImageLocation(false);
                }
            }
            else
            {
                if(this.layers[i].isText)
                {
                    // get the shape of this layer
                    this.layers[i].layerShape = ((TextLayer) l).getTextShape();

                    // create a CropSet for text layers
                    this.layers[i].cSet = new CropSet(new Rectangle2D.Double(0, 0, 1, 1), 1, 1, 1);

                    // Put the text layer in layer.textImage
                    this.layers[i].textImage = ((TextLayer) l).getTextImage();
                    // Text layers take their pixel rectangle from the text image.
                    this.layers[i].imageLocationRect = this.layers[i].textImage.getImageLocation(false);

                }
                // if this is a frame layer
                else
                {
                    this.layers[i].frameImage = ((FrameLayer) l).getFirstImageFrame();

                    this.layers[i].layerShape = this.layers[i].frameImage.getShape();

                    // create a CropSet for frame layers
                    this.layers[i].cSet = new CropSet(new Rectangle2D.Double(0, 0, 1, 1), 2, 1, 1);

                    // The new crop set is stored on the frame image itself before its image
                    // location is read.
                    this.layers[i].frameImage.setCropSet(this.layers[i].cSet);
                    this.layers[i].imageLocationRect = this.layers[i].frameImage.getImageLocation(false);

                }
            }

            // get the (x,y) position of the layer & layer dimensions
            this.layers[i].posX = (int) layerPosition.getX();
            // The casts truncate, but scaleLayerSize has already rounded each value to a whole
            // number.
            this.layers[i].posY = (int) layerPosition.getY();
            this.layers[i].posW = (int) layerPosition.getWidth();
            this.layers[i].posH = (int) layerPosition.getHeight();

            if(!this.layers[i].isText && !this.layers[i].isFrame)
            {
                // Layers without image data take the rotated bounding box as their record. Each
                // branch below adds the same 18 bytes: four ints for the bounds and a short for
                // the channel count.
                if(id == null)
                {
                    this.layers[i].x = (int) layerDimension.getX();
                    this.layers[i].y = (int) layerDimension.getY();
                    this.layers[i].w = (int) layerDimension.getWidth();
                    this.layers[i].h = (int) layerDimension.getHeight();

                    this.layerInfoLen += 16; // 4 INTS to define layer

                    this.layers[i].nChan = 5; // transparency, red, green, blue and user mask
                    this.layerInfoLen += 2; // channel count

                }
                else
                {
                    // Works on copies, so imageLocationRect stays in canvas units for
                    // writeChannelImageData, which scales it again.
                    Rectangle2D tempImageRect = new Rectangle2D.Double();
                    tempImageRect.setRect(this.layers[i].imageLocationRect);
                    this.scaleLayerSize(tempImageRect);
                    Dimension imgDim = new Dimension((int) tempImageRect.getWidth(), (int) tempImageRect.getHeight());

                    // scale the relative crop rectangle to the image size
                    Rectangle2D tempCropRect = new Rectangle2D.Double();
                    tempCropRect.setRect(this.layers[i].cSet.getCropSetLocation());
                    // The crop rectangle holds fractions of the image, so multiplying by the
                    // scaled image size gives pixels. Example: an image 400 pixels wide with crop
                    // x 0.25 gives cropX 100.
                    double cropX = (tempImageRect.getWidth() * tempCropRect.getX());
                    double cropY = (tempImageRect.getHeight() * tempCropRect.getY());
                    double cropW = tempImageRect.getWidth() * tempCropRect.getWidth();
                    double cropH = tempImageRect.getHeight() * tempCropRect.getHeight();
                    tempCropRect.setRect(cropX, cropY, cropW, cropH);
                    int cropType = this.layers[i].cSet.getCropType();
                    CropSet tempCropSet = new CropSet(tempCropRect, cropType, 1, 1);

                    // The bounds of the image rotated about its crop centre become the record
                    // rectangle. The declared pixel count is therefore that of the rotated image's
                    // bounding box.
                    Rectangle2D bounds = this.getRotatedImagePosition(tempImageRect, imgDim, tempCropSet,
                            (float) this.layers[i].angle, 0);

                    this.layers[i].x = (int) bounds.getX();
                    this.layers[i].y = (int) bounds.getY();
                    this.layers[i].w = (int) bounds.getWidth();
                    this.layers[i].h = (int) bounds.getHeight();

                    this.layerInfoLen += 16; // 4 INTS to define layer

                    this.layers[i].nChan = 5; // transparency, red, green, blue and user mask
                    this.layerInfoLen += 2; // channel count
                }
            }
            else
            {
                // Text and frame layers use their scaled image location directly, since their
                // angle is always 0.
                Rectangle2D tempRect = new Rectangle2D.Double();
                tempRect.setRect(this.layers[i].imageLocationRect);
                this.scaleLayerSize(tempRect);

                this.layers[i].x = (int) tempRect.getX();
                this.layers[i].y = (int) tempRect.getY();
                this.layers[i].w = (int) tempRect.getWidth();
                this.layers[i].h = (int) tempRect.getHeight();

                this.layerInfoLen += 16; // 4 INTS to define layer

                this.layers[i].nChan = 5; // transparency, red, green, blue and user mask
                this.layerInfoLen += 2; // channel count

            }

            // The four colour channels share one pixel count, w*h. Only the mask channel at index
            // 4 can differ.
            this.layers[i].chanID = new int[this.layers[i].nChan];
            this.layers[i].chanImgLen = new int[this.layers[i].nChan];
            this.layers[i].chanBlackSource = new int[4];
            this.layers[i].chanWhiteSource = new int[4];
            this.layers[i].chanBlackDest = new int[4];
            this.layers[i].chanWhiteDest = new int[4];

            // Each colour channel entry in the record takes 6 bytes: a 2-byte id and a 4-byte
            // length.
            for(int j = 0; j < 4; ++j)
            {
                this.layers[i].chanID[j] = j - 1; // -1 transparency, then red, green, blue
                this.layerInfoLen += 2; // channel id

                // data len = length of data + 2 bytes for compression info
                int extraImageBytes = 2;
                // Example: a 3 by 3 layer has 9 pixels, which is odd, so each channel length is 9
                // + 2 + 1 = 12. A 2 by 5 layer gives 10 + 2 = 12.
                if(((this.layers[i].w * this.layers[i].h) % 2) != 0)
                {
                    extraImageBytes++;
                }

                this.layers[i].chanImgLen[j] = (this.layers[i].w * this.layers[i].h) + extraImageBytes;

                this.layerInfoLen += 4;// 4 bytes for length of data
            }

            // user supplied layer mask channel
            this.hasMask = true;
            // Id -2 marks the user mask channel. Every layer gets one, so every record lists five
            // channels.
            this.layers[i].chanID[4] = -2;
            this.layerInfoLen += 2;
            if(!this.layers[i].isText && !this.layers[i].isFrame)
            {
                // Unrotated image layers and layers without image data use layerDimension as the
                // mask rectangle.
                if(this.layers[i].angle == 0)
                {
                    this.layers[i].maskX = (int) layerDimension.getX();
                    this.layers[i].maskY = (int) layerDimension.getY();
                    this.layers[i].maskW = (int) layerDimension.getWidth();
                    this.layers[i].maskH = (int) layerDimension.getHeight();

                }
                else
                {
                    // create a rectangle using the real position of the
                    // unrotated layer
                    Rectangle2D unrotatedRect = new Rectangle2D.Double(this.layers[i].posX, this.layers[i].posY,
                            this.layers[i].posW, this.layers[i].posH);

                    // rotate the rectangle coordinates, starting with a
                    // 4-element point array

                    Point2D[] pts = { new Point2D.Double(unrotatedRect.getMinX(), unrotatedRect.getMinY()),
                            new Point2D.Double(unrotatedRect.getMaxX(), unrotatedRect.getMinY()),
                            new Point2D.Double(unrotatedRect.getMaxX(), unrotatedRect.getMaxY()),
                            new Point2D.Double(unrotatedRect.getMinX(), unrotatedRect.getMaxY()) };

                    // The corners turn about the layer centre, as in writeLayerMask, and are
                    // rounded to ints before the bounds are taken.
                    double transX = unrotatedRect.getX() + unrotatedRect.getWidth() / 2;
                    double transY = unrotatedRect.getY() + unrotatedRect.getHeight() / 2;
                    AffineTransform at = new AffineTransform();
                    at.rotate(Math.toRadians(this.layers[i].angle), transX, transY);
                    Point2D[] rpts = new Point2D[8];
                    at.transform(pts, 0, rpts, 0, 4);
                    int[] xptsInt = { Math.round((float) rpts[0].getX()), Math.round((float) rpts[1].getX()),
                            Math.round((float) rpts[2].getX()), Math.round((float) rpts[3].getX()) };
                    int[] yptsInt = { Math.round((float) rpts[0].getY()), Math.round((float) rpts[1].getY()),
                            Math.round((float) rpts[2].getY()), Math.round((float) rpts[3].getY()) };

                    Arrays.sort(xptsInt);
                    Arrays.sort(yptsInt);

                    // rotated rectangles may result in negative mask
                    // dimensions and positions so we will calculate mask
                    // dimensions using a polygon without offset coordinates

                    Point2D[] pts2 = { new Point2D.Double(0,0),
                            new Point2D.Double(unrotatedRect.getWidth(), 0),
                            new Point2D.Double(unrotatedRect.getWidth(), unrotatedRect.getHeight()),
                            new Point2D.Double(0,unrotatedRect.getHeight()) };

                    // The same rectangle, placed at the origin, is rotated about its own centre.
                    // The origin of its bounds, after any shift to non-negative values, is the
                    // margin between the rotated box and the mask, which mirrors the grid
                    // writeLayerMask draws on.
                    double transX2 = unrotatedRect.getWidth()/2;
                    double transY2 = unrotatedRect.getHeight()/2;

                    AffineTransform at2 = new AffineTransform();
                    at2.rotate(Math.toRadians(this.layers[i].angle), transX2, transY2);

                    Point2D[] rpts2 = new Point2D[8];
                    at2.transform(pts2, 0, rpts2, 0, 4);
                    
                    int[] xptsInt2 = { Math.round((float) rpts2[0].getX()), Math.round((float) rpts2[1].getX()),
                            Math.round((float) rpts2[2].getX()), Math.round((float) rpts2[3].getX()) };
                    int[] yptsInt2 = { Math.round((float) rpts2[0].getY()), Math.round((float) rpts2[1].getY()),
                            Math.round((float) rpts2[2].getY()), Math.round((float) rpts2[3].getY()) };
                    
                    // keep the unsorted points for the polygon
                    int[] xptsIntPolygon2 = new int[xptsInt2.length];
                    System.arraycopy(xptsInt2, 0, xptsIntPolygon2, 0, xptsInt2.length);
                    int[] yptsIntPolygon2 = new int[yptsInt2.length];
                    System.arraycopy(yptsInt2, 0, yptsIntPolygon2, 0, yptsInt2.length);

                    Arrays.sort(xptsInt2);
                    Arrays.sort(yptsInt2);

                    // add numbers to offset array if there is an offset
                    int xAddition = 0;
                    int yAddition = 0;
                    // Corners left of or above 0 are shifted, in both the sorted and the polygon
                    // copies, so the polygon's bounds start at 0 on that axis.
                    if(xptsInt2[0] < 0)
                    {
                        xAddition = Math.abs(xptsInt2[0]);

                        // pad all x values to remove 0,0 offset
                        for(int c = 0; c < xptsInt2.length; c++)
                        {
                            xptsInt2[c] += xAddition;
                            xptsIntPolygon2[c] += xAddition;
                        }

                    }
                    if(yptsInt2[0] < 0)
                    {
                        yAddition = Math.abs(yptsInt2[0]);
                        // pad all y values to find mask height and width
                        for(int c = 0; c < yptsInt2.length; c++)
                        {
                            yptsInt2[c] += yAddition;
                            yptsIntPolygon2[c] += yAddition;
                        }
                    }

                    Polygon rotatedPolygon2 = new Polygon(xptsIntPolygon2, yptsIntPolygon2, 4);
                    Rectangle2D rotatedBounds2 = rotatedPolygon2.getBounds2D();
                    
                    // subtract the x/y values from the rotated rectangle bounds
                    // to get the mask position
                    Polygon rotatedPolygon = new Polygon(xptsInt, yptsInt, 4);
                    Rectangle2D rotatedBounds = rotatedPolygon.getBounds2D();
                    // The mask grows each axis by twice the margin and moves back by one margin,
                    // so it spans the larger of the rotated and unrotated extents around the same
                    // centre. Example: a 100 by 50 layer at (10,20) turned 90 has rotated bounds
                    // (35,-5,50,100) and margin (25,0), giving a mask of (10,-5,100,100).
                    rotatedBounds.setFrame(rotatedBounds.getX()- rotatedBounds2.getX(), rotatedBounds.getY()- rotatedBounds2.getY(), 
                    		rotatedBounds.getWidth()+rotatedBounds2.getX()*2, rotatedBounds.getHeight()+rotatedBounds2.getY()*2);
                    
                    this.layers[i].maskX = Math.round((float) rotatedBounds.getX());
                    this.layers[i].maskY = Math.round((float) rotatedBounds.getY());
                    this.layers[i].maskW = Math.round((float) rotatedBounds.getWidth());
                    this.layers[i].maskH = Math.round((float) rotatedBounds.getHeight());

                }
            }
            else
            {
                // Text and frame masks cover exactly the record bounds, which is the size the mask
                // image is scaled to.
                this.layers[i].maskX = this.layers[i].x;
                this.layers[i].maskY = this.layers[i].y;
                this.layers[i].maskW = this.layers[i].w;
                this.layers[i].maskH = this.layers[i].h;

            }

            // 2 if even, + 1 if odd
            int extraMaskBytes = 2;
            if(((this.layers[i].maskW * this.layers[i].maskH) % 2) != 0)
            {
                extraMaskBytes++;
            }
            // Example: a 100 by 100 mask gives 10000 + 2 = 10002 bytes; a 3 by 3 mask gives 9 + 3
            // = 12.
            this.layers[i].chanImgLen[4] = (this.layers[i].maskW * this.layers[i].maskH) + extraMaskBytes;
            this.layerInfoLen += 4; // 4 bytes for length of mask data
            this.layerInfoLen += 4; // add 4 bytes for blend mode signature
                                    // (8BIM)
            this.layerInfoLen += 4; // length of layer blend mode (4
                                    // bytes)
            this.layers[i].opacity = Math.round(l.getOpacity() * (float) 255);
            this.layerInfoLen += 1; // opacity (1 byte)
            this.layerInfoLen += 1; // clipping (1 byte)
            this.layerInfoLen += 1; // flags (1 byte)
            this.layerInfoLen += 1; // filler (1 bytes)
            this.layerInfoLen += 4; // length of extra data field (4 bytes)

            // Layer blending ranges data, layer mask, & length of layer
            // blending ranges (4bytes)
            this.layers[i].extraDataFieldLen = 0;

            // layer mask
            this.prepareLayerMask(l, i);
            // prepareLayerMask and prepareLayerBlendingRangesData each add their own 4-byte length
            // field to extraDataFieldLen and set a block length, which is added next. The order
            // matches the order in which writeLI writes these parts.
            this.layers[i].extraDataFieldLen += this.layers[i].layerMaskLen;

            // set the length of the layer blending ranges data
            this.prepareLayerBlendingRangesData(l, i); // sets
                                                        // layerBlendingRangesLen
            this.layers[i].extraDataFieldLen += this.layers[i].layerBlendingRangesLen;
            // These 4 bytes are the empty layer name, which writeLI writes as a zero int.
            this.layers[i].extraDataFieldLen += 4;

            // prepareEffectsLayerInfo adds the fixed 48 bytes of the three small blocks and the
            // lfx2 header directly to extraDataFieldLen, and reports the descriptor size in
            // effectsLayerInfoLen.
            this.prepareEffectsLayerInfo(l, i);
            this.layers[i].extraDataFieldLen += this.layers[i].effectsLayerInfoLen;

            this.layerInfoLen += this.layers[i].extraDataFieldLen;

            this.layers[i].posW = (int) layerPosition.getWidth();
            this.layers[i].posH = (int) layerPosition.getHeight();

        }

        // add the channel image data of every layer
        for(int i = 0; i < this.nLayers; ++i)
        {
            // Channel pixel data follows all the records, so it is counted after the record loop.
            // Every chanImgLen set above is already even, because odd counts got their pad byte,
            // so the % 2 term adds nothing for these lengths.
            for(int j = 0; j < this.layers[i].nChan; ++j)
            {
                // size of image data for layer (includes 2 byte compression flag)
                this.layerInfoLen += this.layers[i].chanImgLen[j];
                // pad byte if len is odd
                this.layerInfoLen += (this.layers[i].chanImgLen[j] % 2);
            }
        }

        // prepareGlobalLayerMask also adds the 4-byte global length field to layerMaskInfoLen
        // before the final sum here.
        this.prepareGlobalLayerMask();
        this.layerMaskInfoLen += this.layerInfoLen + this.globalLayerMaskInfoLen;

    }

    /**
     * Converts a rectangle in place from the units of dc.getWidth()/getHeight() to output pixels.
     * The factor is DPI times canvas width over dc.getWidth(), and likewise for height, so a span
     * equal to dc.getWidth() becomes the full header width. Example: DPI 250, canvas width 8 and
     * dc width 400 give a factor of 5, so x 40 becomes 200.
     */
    private void scaleLayerSize(Rectangle2D rect)
    {
        double scaleWidth = 0;
        double scaleHeight = 0;
        if(!ImageMain.IS_STAND_ALONE_CIS)
        {
            scaleWidth = ((Integer) this.templateDesigner1.getPreferences().getPreference("DefaultDPI")).intValue()
                    * this.dc.getCanvasWidth() / this.dc.getWidth();
            scaleHeight = ((Integer) this.templateDesigner1.getPreferences().getPreference("DefaultDPI")).intValue()
                    * this.dc.getCanvasHeight() / this.dc.getHeight();
        }
        else
        {
            scaleWidth = SystemPreferences.tdGetPhotoshopDPIValue() * this.dc.getCanvasWidth() / this.dc.getWidth();
            scaleHeight = SystemPreferences.tdGetPhotoshopDPIValue() * this.dc.getCanvasHeight() / this.dc.getHeight();
        }

        // Each value is rounded on its own, so the width is not derived from the rounded edges.
        double x = (Math.round(rect.getX() * scaleWidth));
        double y = (Math.round(rect.getY() * scaleHeight));
        double w = (Math.round(rect.getWidth() * scaleWidth));
        double h = (Math.round(rect.getHeight() * scaleHeight));

        rect.setRect(x, y, w, h);
    }

    /**
     * Scales one length by the horizontal factor of scaleLayerSize and rounds it. It is used for
     * the stroke size and for the shadow offsets and blur, so vertical offsets also use the width
     * ratio. Example: factor 5 and 2.4 give 12.
     */
    private int scaleNumToCanvas(double num)
    {
        double scale = 0;
        if(!ImageMain.IS_STAND_ALONE_CIS)
        {
            scale = ((Integer) this.templateDesigner1.getPreferences().getPreference("DefaultDPI")).intValue()
                    * this.dc.getCanvasWidth() / this.dc.getWidth();
        }
        else
        {
            scale = SystemPreferences.tdGetPhotoshopDPIValue() * this.dc.getCanvasWidth() / this.dc.getWidth();
        }

        return (Math.round((float) (num * scale)));
    }

    /**
     * Returns a box with the same centre as rect and the size ImageUtils.getRotatedImageDimensions
     * gives for the angle. Dimension fields are ints, so dim.width / 2 is integer division: width
     * 101 moves the left edge by 50.
     */
    private Rectangle2D scaleLayerDimension(Rectangle2D rect, double angle)
    {
        double midX = rect.getX() + rect.getWidth() / 2;
        double midY = rect.getY() + rect.getHeight() / 2;

        Dimension dim = ImageUtils.getRotatedImageDimensions(rect.getWidth(), rect.getHeight(), angle);

        return(new Rectangle2D.Double((midX - (dim.width / 2)), (midY - (dim.height / 2)), dim.width, dim.height));
    }

    /**
     * Counts the mask block that writeLI writes: four ints for the rectangle, a default colour
     * byte, a flags byte and two pad bytes, 20 in all, plus 4 for its length field. Every layer
     * gets this block, whatever l is.
     */
    protected void prepareLayerMask(Layer l, int i)
    {
        this.layers[i].layerMaskLen = 0; // initialize

        this.layers[i].extraDataFieldLen += 4;

        this.layers[i].hasMask = true;

        this.layers[i].layerMaskLen += 4 * 4; // enclosing rectangle
        this.layers[i].layerMaskLen++; // default color
        this.layers[i].layerMaskLen++; // flags
        this.layers[i].layerMaskLen += 2; // padding

    }

    /**
     * Sets full ranges, 0 to 0xffff, for the composite and the four channels and counts them. That
     * is 8 bytes for the composite plus 8 for each channel, 40 in all, plus 4 for the length
     * field.
     */
    protected void prepareLayerBlendingRangesData(Layer l, int i)
    {
        this.layers[i].layerBlendingRangesLen = 0; // initialize

        this.layers[i].extraDataFieldLen += 4;

        this.layers[i].compBlackSource = 0x0000;
        this.layers[i].compWhiteSource = 0xffff;
        this.layers[i].layerBlendingRangesLen += 4;

        this.layers[i].compBlackDest = 0x0000;
        this.layers[i].compWhiteDest = 0xffff;
        this.layers[i].layerBlendingRangesLen += 4;

        for(int j = 0; j < 4; ++j)
        {
            this.layers[i].chanBlackSource[j] = 0x0000;
            this.layers[i].chanWhiteSource[j] = 0xffff;
            this.layers[i].layerBlendingRangesLen += 4;

            this.layers[i].chanBlackDest[j] = 0x0000;
            this.layers[i].chanWhiteDest[j] = 0xffff;
            this.layers[i].layerBlendingRangesLen += 4;
        }

    }

    /**
     * Collects stroke, shadow and overlay settings for layer i, adds the fixed-size extra blocks
     * to extraDataFieldLen, and sums the lfx2 descriptor size into effectsLayerInfoLen. For text
     * layers it reads layers[i].textImage, so prepareLayerInfo must have set that first.
     */
    protected void prepareEffectsLayerInfo(Layer l, int i)
    {
        // A fully transparent layer colour means no colour overlay effect.
        this.layers[i].colorOverlayColor = l.getColor();
        if(l.getColor().getAlpha() == 0)
        {
            this.layers[i].colorOverlayColor = null;
        }

        this.layers[i].effectsLayerInfoLen = 0; // initialize

        if(l instanceof TextLayer)
        {
            this.layers[i].textLayerInfoLen = 0;

            this.layers[i].strokeColor = this.layers[i].textImage.getBorderColor();

            // Text layers never get a stroke effect, although their border colour is still kept.
            this.layers[i].strokeSize = 0;

            ImageShadow is = ((TextLayer) l).getShadow();

            if(is != null)
            {
                this.layers[i].shadowColor = is.getShadowColor();
                this.layers[i].shadowLength = is.getShadowRadius();

                // The shadow opacity fraction becomes a whole percent by truncation: 0.755 gives
                // 75.
                this.layers[i].shadowOpacity = (int) (is.getShadowOpacity() * 100);
                this.layers[i].shadowX = is.getShadowOffsetX();
                this.layers[i].shadowY = is.getShadowOffsetY();
            }
        }
        else
        {
            Iterator itr2 = l.getImageAreas().iterator();
            ImageArea ia = (ImageArea) itr2.next();

            // stroke settings
            this.layers[i].strokeColor = ia.getBorderColor();
            // The border size goes through the canvas's pixel stroke size and then
            // scaleNumToCanvas. Frame layers are forced to 0 afterwards, so only plain image
            // layers can get a stroke.
            this.layers[i].strokeSize = this.scaleNumToCanvas(this.dc.getPixelStrokeSize(ia.getBorderSize()));
            if(l instanceof FrameLayer)
            {
                this.layers[i].strokeSize = 0;
            }

            if(l.hasShadow())
            {
                ImageShadow is = l.getShadow();

                this.layers[i].shadowColor = is.getShadowColor();
                this.layers[i].shadowLength = is.getShadowRadius();

                this.layers[i].shadowOpacity = (int) (is.getShadowOpacity() * 100);
                this.layers[i].shadowX = is.getShadowOffsetX();
                this.layers[i].shadowY = is.getShadowOffsetY();
            }

            // These 48 bytes are the infx, tsly and iOpa blocks that writeLI appends for non-text
            // layers. Each is a 4-byte signature, 4-byte key, 4-byte length, 1 value byte and 3
            // pad bytes.
            this.layers[i].extraDataFieldLen += 4;
            this.layers[i].extraDataFieldLen += 4;
            this.layers[i].extraDataFieldLen += 4;
            this.layers[i].extraDataFieldLen++;
            this.layers[i].extraDataFieldLen += 3;

            this.layers[i].extraDataFieldLen += 4;
            this.layers[i].extraDataFieldLen += 4;
            this.layers[i].extraDataFieldLen += 4;
            this.layers[i].extraDataFieldLen++;
            this.layers[i].extraDataFieldLen += 3;

            this.layers[i].extraDataFieldLen += 4;
            this.layers[i].extraDataFieldLen += 4;
            this.layers[i].extraDataFieldLen += 4;
            this.layers[i].extraDataFieldLen++;
            this.layers[i].extraDataFieldLen += 3;
        }

        // rotate the shadow offset by the layer rotation
        if(this.layers[i].shadowAngle != 0.0)
        {
            // Rotates the offset vector about the origin by the layer rotation. Example: offset
            // (5,0) with rotation 90 becomes (0,5).
            Point2D[] pts = { new Point2D.Double(this.layers[i].shadowX, this.layers[i].shadowY) };

            AffineTransform at = new AffineTransform();
            at.rotate(Math.toRadians(this.layers[i].shadowAngle), 0, 0);
            Point2D[] rpts = new Point2D[2];
            at.transform(pts, 0, rpts, 0, 1);

            double newX = rpts[0].getX();
            double newY = rpts[0].getY();

            this.layers[i].shadowX = Math.round((float) newX);
            this.layers[i].shadowY = Math.round((float) newY);
        }

        // Scaling comes after the rotation, so the angle and distance written later are both in
        // output pixels.
        this.layers[i].shadowX = this.scaleNumToCanvas(this.layers[i].shadowX);
        this.layers[i].shadowY = this.scaleNumToCanvas(this.layers[i].shadowY);

        // Example: radius 8 at factor 5 gives Math.round(8 * 0.75 * 5) = 30.
        this.layers[i].shadowLength = this.scaleNumToCanvas((this.layers[i].shadowLength) * .75);
        // effectNo, the size blocks below and the branches of writeEffectsLayerInfo must select
        // the same effects. The count goes into the descriptor's item total, and the sizes go into
        // the lfx2 length.
        this.layers[i].effectNo = 0;
        if(this.layers[i].colorOverlayColor != null)
        {
            this.layers[i].effectNo++;
        }
        // if stroke
        if(this.layers[i].strokeSize != 0)
        {
            this.layers[i].effectNo++;
        }
        // if shadow
        if(l.hasShadow())
        {
            this.layers[i].effectNo++;
        }

        if(this.layers[i].effectNo > 0)
        {
            // These 12 bytes are the 8BIM signature, the lfx2 key and its length field.
            // effectsLayerInfoLen then counts everything after that length.
            this.layers[i].extraDataFieldLen += 4;
            this.layers[i].extraDataFieldLen += 4;
            this.layers[i].effectsLayerInfoLen = 0;// reset

            this.layers[i].extraDataFieldLen += 4;

            // effects descriptor header
            this.layers[i].effectsLayerInfoLen += 4;
            // Header bytes in write order: version, descriptor version, empty unicode name, null
            // class key and item count (24 bytes); the Scl float as key, UntF tag, unit and double
            // (24); and masterFXSwitch, whose 14-character key costs 18 before the bool tag and
            // value byte (23). That is 71 in all.
            this.layers[i].effectsLayerInfoLen += 4;
            this.layers[i].effectsLayerInfoLen += 4;
            this.layers[i].effectsLayerInfoLen += 8;
            this.layers[i].effectsLayerInfoLen += 4;
            this.layers[i].effectsLayerInfoLen += 8;
            this.layers[i].effectsLayerInfoLen += 4;
            this.layers[i].effectsLayerInfoLen += 4;
            this.layers[i].effectsLayerInfoLen += 8;
            this.layers[i].effectsLayerInfoLen += 4;
            this.layers[i].effectsLayerInfoLen += 14;
            this.layers[i].effectsLayerInfoLen += 4;
            this.layers[i].effectsLayerInfoLen++;

            // drop shadow
            if(l.hasShadow())
            {
                // Each += mirrors one piece written by the DrSh branch of writeEffectsLayerInfo. A
                // 4-character key costs 8 bytes, a type tag 4, a double 8, a boolean value 1, and
                // a longer key 4 plus its length, as in the 17 for layerConceals.
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen++;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                // Three colour doubles, each made of a 4-character key (8), the doub tag (4) and
                // the value (8).
                for(int j = 0; j < 3; j++)
                {
                    this.layers[i].effectsLayerInfoLen += 8;
                    this.layers[i].effectsLayerInfoLen += 4;
                    this.layers[i].effectsLayerInfoLen += 8;
                }
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen++;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen++;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 18;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 17;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen++;
            }

            // color overlay
            if(this.layers[i].colorOverlayColor != null)
            {
                // Sizes for the SoFi object in write order: enab, the Md enum, the Opct float, and
                // the RGBC colour object with three doubles.
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen++;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                for(int j = 0; j < 3; j++)
                {
                    this.layers[i].effectsLayerInfoLen += 8;
                    this.layers[i].effectsLayerInfoLen += 4;
                    this.layers[i].effectsLayerInfoLen += 8;
                }
            }

            // stroke
            if(this.layers[i].strokeSize != 0)
            {
                // Sizes for the FrFX object in write order: enab, three enums, the opacity and
                // size floats, and the RGBC colour with three doubles.
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen++;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 4;
                this.layers[i].effectsLayerInfoLen += 8;
                this.layers[i].effectsLayerInfoLen += 4;
                for(int j = 0; j < 3; j++)
                {
                    this.layers[i].effectsLayerInfoLen += 8;
                    this.layers[i].effectsLayerInfoLen += 4;
                    this.layers[i].effectsLayerInfoLen += 8;
                }
            }
        }

    }

    /**
     * Counts the global mask block that writeLI ends with: a 2-byte colour space, four 2-byte
     * components, a 2-byte opacity, a kind byte and 3 pad bytes, 16 in all. It counts them only
     * when hasMask is set.
     */
    protected void prepareGlobalLayerMask()
    {
        this.globalLayerMaskInfoLen = 0;

        // length field of the global layer mask info
        this.layerMaskInfoLen += 4;

        if(this.hasMask)
        {
            this.globalLayerMaskInfoLen += 2; // overlay color space
            this.globalLayerMaskInfoLen += 4 * 2; // 4 * two-byte color
                                                    // components
            this.globalLayerMaskInfoLen += 2; // opacity
            this.globalLayerMaskInfoLen++; // kind
            this.globalLayerMaskInfoLen += 3; // padding
        }

    }

    /**
     * Second pass. It writes the section length, the layer info length and the layer count, then
     * one record per LayerInfo, then each layer's channel data in list order, and finally the
     * global mask block. Every byte must match the totals prepareLayerInfo computed, because
     * readers use those lengths to find the sections that follow.
     */
    protected void writeLI(ArrayList layerList) throws IOException
    {
        // write the len of the layer mask data
        this.writeInt(this.layerMaskInfoLen);
        this.writeInt(this.layerInfoLen);
        // The count is written as a 2-byte short.
        this.writeShort(this.nLayers);

        // write layer records
        for(int i = 0; i < this.nLayers; ++i)
        {
            // write the (top, left, bottom, right) values of the layer
            this.writeInt(this.layers[i].y);
            this.writeInt(this.layers[i].x);
            this.writeInt(this.layers[i].y + this.layers[i].h);
            this.writeInt(this.layers[i].x + this.layers[i].w);

            // Records the declared bounds so that writeChannelImageData can scale the image to
            // exactly this width and height.
            this.layers[i].savedLayerWidth = this.layers[i].w;
            this.layers[i].savedLayerHeight = this.layers[i].h;

            this.writeShort(this.layers[i].nChan); // layer num of channels

            for(int j = 0; j < this.layers[i].nChan; ++j)
            {
                // writeShort keeps the low 16 bits, so ids -1 and -2 become 0xFFFF and 0xFFFE.
                this.writeShort(this.layers[i].chanID[j]); // channel id
                this.writeInt(this.layers[i].chanImgLen[j]); // length of
                // channel data
            }

            this.writeString("8BIM"); // signature
            this.writeString("norm"); // blend mode - normal
            // The record's opacity byte is always 255. A layer's own opacity reaches the file
            // through the iOpa block and the colour overlay instead.
            this.writeByte(255 & 0xff); // opacity
            this.writeByte(0); // not clipping
            this.writeByte(40); // flags
            this.writeByte(0); // filler

            this.writeInt(this.layers[i].extraDataFieldLen); // length of the extra data field

            // ////Begin actual layer mask data
            this.writeInt(this.layers[i].layerMaskLen); // length of layer
            // mask
            if(this.layers[i].hasMask)
            {

                this.writeInt(this.layers[i].maskY); // rectangle
                // enclosing layer mask
                this.writeInt(this.layers[i].maskX);
                this.writeInt(this.layers[i].maskY + this.layers[i].maskH);
                this.writeInt(this.layers[i].maskX + this.layers[i].maskW);
                this.writeByte(0); // default color 0 or 255
                this.writeByte(0);
                this.writeZero(2);
            }
            // ////End actual layer mask data

            // /////Begin layer blending ranges data
            this.writeInt(this.layers[i].layerBlendingRangesLen);
            // The composite source and destination pairs are both written from the source fields,
            // which hold the same 0 and 0xffff values as the destination fields.
            this.writeShort(this.layers[i].compBlackSource);
            this.writeShort(this.layers[i].compWhiteSource);
            this.writeShort(this.layers[i].compBlackSource);
            this.writeShort(this.layers[i].compWhiteSource);
            for(int j = 0; j < 4; ++j)
            {
                this.writeShort(this.layers[i].chanBlackSource[j]); // actual
                // range
                this.writeShort(this.layers[i].chanWhiteSource[j]);
                this.writeShort(this.layers[i].chanBlackDest[j]); // destination
                // range
                this.writeShort(this.layers[i].chanWhiteDest[j]);
            }
            // /////End layer blending ranges data

            this.writeInt(0);// empty layer name, padded to 4 bytes

            // /////BEGIN EFFECTS LAYER INFO
            this.writeEffectsLayerInfo(this.layers[i]);

            // Text records end after the effects block. The three small blocks below are counted
            // in prepareEffectsLayerInfo only for non-text layers.
            if(!this.layers[i].isText)
            {
                this.writeString("8BIM");
                this.writeString("infx");
                this.writeInt(4);
                this.writeByte(1);
                this.writeZero(3);

                this.writeString("8BIM");
                this.writeString("tsly");
                this.writeInt(4);
                this.writeByte(0);
                this.writeZero(3);

                this.writeString("8BIM");
                this.writeString("iOpa");
                this.writeInt(4);

                // Chooses the fill opacity byte. It is 0 with neither a crop set nor an overlay,
                // the layer opacity when only one of the two is present, and 255 when both are.
                // The byte cast keeps the low 8 bits, so 200 is still written as 200.
                if(this.layers[i].cSet == null && this.layers[i].colorOverlayColor == null)
                {
                    this.writeByte(0);
                }
                else if(this.layers[i].cSet == null && this.layers[i].colorOverlayColor != null)
                {
                    this.writeByte((byte) this.layers[i].opacity);
                }
                else if(this.layers[i].colorOverlayColor != null)
                {
                    this.writeByte(0xff);
                }
                else
                {
                    this.writeByte((byte) this.layers[i].opacity);
                }
                this.writeZero(3);
            }

            // //////END EFFECTS LAYER INFO
        }

        // write out the image data for each layer
        int i = 0;
        // Walks layerList in the same order as layers[], and i advances once per layer whatever
        // was written.
        Iterator itr = layerList.iterator();
        while(itr.hasNext())
        {
            Layer l = (Layer) itr.next();
            // Text pixels come from the text image file. When that file does not exist, nothing is
            // written for this layer here.
            if(l instanceof TextLayer)
            {
                TextImage ti = ((TextLayer) l).getTextImage();
                File textImageFile = ti.getTextImageFile();
                if(textImageFile.exists())
                {
                    // this.bi keeps the loaded image, but writeLayerMask may replace it with a
                    // mask image afterwards.
                    this.bi = ImageUtils.getImage(textImageFile);
                    this.writeChannelImageData(this.bi, this.layers[i]);
                }
            }
            else if(l instanceof FrameLayer)
            {
                // Frames use the high-resolution file of their first image frame.
                ImageFrame iFrame = ((FrameLayer) l).getFirstImageFrame();
                File frameImageFile = iFrame.getHighResFile();
                if(frameImageFile.exists())
                {
                    this.bi = ImageUtils.getImage(frameImageFile);
                    this.writeChannelImageData(this.bi, this.layers[i]);
                }
            }
            else
            {
                Iterator itr2 = l.getImageAreas().iterator();
                while(itr2.hasNext())
                {
                    ImageArea ia = (ImageArea) itr2.next();
                    ImageData id = ia.getImageData();

                    // An image area without image data is written as a flat colour fill, followed
                    // by its mask.
                    if(id == null)
                    {
                        this.writeOpaqueBackground(this.layers[i], l.getColor());
                        continue;
                    }

                    this.bi = id.getImage();
                    if(this.bi != null)
                    {
                        this.writeChannelImageData(this.bi, this.layers[i]);
                    }
                }
            }
            i++;
        }

        // global layer mask info
        this.writeInt(this.globalLayerMaskInfoLen);

        if(this.hasMask)
        {
            this.writeShort(0); // overlay color space
            this.writeShort(0xffff); // 4 * 2 byte color components
            this.writeShort(0);
            this.writeShort(0);
            this.writeShort(0);
            this.writeShort(50); // opacity

            // The kind byte 128 and three pad bytes complete the 16 bytes that
            // prepareGlobalLayerMask counted.
            this.writeByte(128);
            this.writeZero(3);
        }
    }

    static int	tempCounter	= 0;

    /**
     * Writes the lfx2 effects descriptor when effectNo is positive: a header with the Scl and
     * masterFXSwitch items, then the drop shadow, colour overlay and stroke objects in that order.
     * Each helper writes a key, a type tag and a value, and prepareEffectsLayerInfo counts exactly
     * this byte layout.
     */
    protected void writeEffectsLayerInfo(LayerInfo layer) throws IOException
    {

        if(layer.effectNo > 0)
        {
            this.writeString("8BIM"); // signature
            this.writeString("lfx2"); // key
            this.writeInt(layer.effectsLayerInfoLen); // len of the entire
            // data section
            // (lfx2)
            this.writeInt(0); // version
            this.writeInt(16); // descriptor version

            // descriptor
            String str = "";
            // The item count is 2, for Scl and masterFXSwitch, plus one per effect object.
            this.writeEffectsDescriptor(str, "null", 2 + layer.effectNo);
            this.writeEffectsFloat("Scl ", "#Prc", 100.0);
            this.writeEffectsBoolean("masterFXSwitch", true);

            // No Drop Shadow if shadow color is null
            if(layer.shadowColor != null)
            {
                // 13 items follow: enab, Md, Clr, Opct, uglg, lagl, Dstn, Ckmt, blur, Nose, AntA,
                // TrnS and layerConceals.
                this.writeEffectsObject("DrSh", "", "Drsh", 13);
                this.writeEffectsBoolean("enab", true);
                this.writeEffectsEnum("Md  ", "BlnM", "Nrml");
                this.writeEffectsObject("Clr ", "", "RGBC", 3);

                this.writeEffectsDouble("Rd  ", layer.shadowColor.getRed());
                this.writeEffectsDouble("Grn ", layer.shadowColor.getGreen());
                this.writeEffectsDouble("Bl  ", layer.shadowColor.getBlue());

                this.writeEffectsFloat("Opct", "#Prc", layer.shadowOpacity);

                this.writeEffectsBoolean("uglg", false);

                // Math.atan returns a value between -90 and 90, and the branches map it by the
                // sign of the x offset. Examples: (4,4) gives 45, then 180 - 45 = 135; (4,-4)
                // gives -135; (-4,4) gives -45, then 45; (4,0) gives 180. With shadowX 0 and
                // shadowY nonzero the quotient is infinite, atan gives ±90, and no branch changes
                // it.
                double angle = Math.toDegrees(Math.atan((double) layer.shadowY / (double) layer.shadowX));
                if(angle > 180.0)// recalculate angle range for photoshop (-360 to 360)
                {
                    angle = (360.0 - angle) * -1.0;
                }
                else if(angle == 0.0 && layer.shadowX > 0)
                {
                    angle = 180.0;
                }
                else if(layer.shadowX > 0)// check for positive X values and match the negative angles
                {
                    boolean angleNeg = false; // assume positive
                    if(angle < 0.0)
                    {
                        angleNeg = true;
                    }
                    double newAngle = 180.0 - Math.abs(angle); // re-calculate negative angle
                    angle = (angleNeg) ? newAngle * -1.0 : newAngle;
                }
                else if(layer.shadowX < 0)
                {
                    angle *= -1.0;
                }
                this.writeEffectsFloat("lagl", "#Ang", angle);

                // The distance is the length of the offset: (3,4) gives 5.0 pixels.
                double dist = Math.sqrt((layer.shadowX * layer.shadowX) + (layer.shadowY * layer.shadowY));
                this.writeEffectsFloat("Dstn", "#Pxl", dist);
                this.writeEffectsFloat("Ckmt", "#Pxl", 0.0);
                this.writeEffectsFloat("blur", "#Pxl", layer.shadowLength);
                this.writeEffectsFloat("Nose", "#Prc", 0.0);
                this.writeEffectsBoolean("AntA", false);

                // TrnS is a 2-item object: the Nm text and the Crv list of two points, (0,0) and
                // (255,255).
                this.writeEffectsObject("TrnS", "", "ShpC", 2);
                this.writeEffectsString("Nm  ", "Linear ");
                this.writeEffectsList("Crv ", 2);
                // 0
                this.writeString("Objc");
                // List items carry their own Objc type tag before the descriptor, because
                // writeEffectsList writes only the key, the VlLs tag and the count.
                this.writeEffectsDescriptor("", "CrPt", 2);
                this.writeEffectsDouble("Hrzn", 0.0);
                this.writeEffectsDouble("Vrtc", 0.0);

                // 1
                this.writeString("Objc");
                this.writeEffectsDescriptor("", "CrPt", 2);
                this.writeEffectsDouble("Hrzn", 255.0);
                this.writeEffectsDouble("Vrtc", 255.0);

                this.writeEffectsBoolean("layerConceals", true);
            }

            if(layer.colorOverlayColor != null)
            {
                this.writeEffectsObject("SoFi", "", "SoFi", 4);
                this.writeEffectsBoolean("enab", true);
                this.writeEffectsEnum("Md  ", "BlnM", "Nrml");

                // Example: opacity 128 gives 50.2 percent, which rounds to 50, so Opct is 100 - 50
                // = 50, and a fully opaque layer (255) writes 0. Without a crop set the overlay
                // opacity is written as 0.
                double opacityPercent = ((double) layer.opacity / 255);
                opacityPercent = opacityPercent * 100;
                int opacityToWrite = Math.round((float) (opacityPercent));

                if(layer.cSet != null)
                {
                    this.writeEffectsFloat("Opct", "#Prc", (100 - opacityToWrite));
                }
                else
                {
                    this.writeEffectsFloat("Opct", "#Prc", (0.0));
                }

                this.writeEffectsObject("Clr ", "", "RGBC", 3);
                this.writeEffectsDouble("Rd  ", layer.colorOverlayColor.getRed());
                this.writeEffectsDouble("Grn ", layer.colorOverlayColor.getGreen());
                this.writeEffectsDouble("Bl  ", layer.colorOverlayColor.getBlue());

            }

            if(layer.strokeSize != 0)
            {

                // Begin stroke write
                this.writeEffectsObject("FrFX", "", "FrFX", 7);
                // 7 items: enab, Styl, PntT, Md, Opct, Sz and Clr.
                this.writeEffectsBoolean("enab", true);
                this.writeEffectsEnum("Styl", "FStl", "CtrF");
                this.writeEffectsEnum("PntT", "FrFl", "SClr");
                this.writeEffectsEnum("Md  ", "BlnM", "Nrml");
                this.writeEffectsFloat("Opct", "#Prc", 100.0);
                this.writeEffectsFloat("Sz  ", "#Pxl", layer.strokeSize);

                this.writeEffectsObject("Clr ", "", "RGBC", 3);
                this.writeEffectsDouble("Rd  ", layer.strokeColor.getRed());
                this.writeEffectsDouble("Grn ", layer.strokeColor.getGreen());
                this.writeEffectsDouble("Bl  ", layer.strokeColor.getBlue());

            }

        }

    }

    // Functions to write out data
    // 4-character keys are written with a zero length
    protected void writeEffectsKey(String key) throws IOException
    {
        // Example: "Scl " becomes 00 00 00 00 followed by its four characters, and masterFXSwitch
        // becomes a length of 14 followed by its 14 bytes. The length counts chars, which equals
        // bytes only for single-byte characters.
        if(key.length() == 4)
        {
            this.writeInt(0);
            this.writeString(key);
        }
        else
        {
            this.writeInt(key.length());
            this.writeString(key);
        }

    }

    /**
     * Writes the key, the Objc tag and a descriptor header. The caller must then write exactly
     * items entries.
     */
    protected void writeEffectsObject(String key, String unicodeStr, String classID, int items) throws IOException
    {
        // Data is Object
        this.writeEffectsKey(key);
        this.writeString("Objc");

        this.writeEffectsDescriptor(unicodeStr, classID, items);
    }

    /**
     * Writes only the list header. The caller then writes listNo items, each starting with its own
     * type tag.
     */
    protected void writeEffectsList(String key, int listNo) throws IOException
    {
        this.writeEffectsKey(key);
        this.writeString("VlLs");
        this.writeInt(listNo);
    }

    /**
     * Unicode name (4 bytes plus 2 per char), class key (8 bytes for a 4-character ID) and a
     * 4-byte item count.
     */
    protected void writeEffectsDescriptor(String unicodeStr, String classID, int items) throws IOException
    {
        // Write the unicodeString and helper data about type
        this.writeUnicodeString(unicodeStr);
        this.writeEffectsKey(classID);
        this.writeInt(items);
    }

    /**
     * 24 bytes for a 4-character key: the key (8), the UntF tag (4), a 4-character unit such as
     * #Prc or #Pxl, and an 8-byte double.
     */
    protected void writeEffectsFloat(String key, String units, double val) throws IOException
    {
        this.writeEffectsKey(key);
        this.writeString("UntF");
        this.writeString(units);
        this.writeDouble(val);
    }

    /**
     * The key, the bool tag and one value byte, 1 or 0.
     */
    protected void writeEffectsBoolean(String key, boolean val) throws IOException
    {
        this.writeEffectsKey(key);
        this.writeString("bool");

        if(val)
        {
            this.writeByte(1);

        }
        else
        {
            this.writeByte(0);
        }
    }

    /**
     * The key, the enum tag, then the enum type and value, each written as a key. With 4-character
     * IDs this totals 28 bytes.
     */
    protected void writeEffectsEnum(String key, String classID, String typeID) throws IOException
    {
        this.writeEffectsKey(key);
        this.writeString("enum");

        this.writeEffectsKey(classID);
        this.writeEffectsKey(typeID);

    }

    /**
     * 20 bytes for a 4-character key: the key, the doub tag and the 8-byte value.
     */
    protected void writeEffectsDouble(String key, double val) throws IOException
    {
        this.writeEffectsKey(key);
        this.writeString("doub");
        this.writeDouble(val);
    }

    /**
     * The key, the TEXT tag and a unicode string: a 4-byte length, then 2 bytes per char.
     */
    protected void writeEffectsString(String key, String val) throws IOException
    {
        this.writeEffectsKey(key);
        this.writeString("TEXT");
        this.writeUnicodeString(val);
    }

    protected void writeEffectsTdta(String key, int size, TextImage textImage) throws IOException
    {
        this.writeEffectsKey(key);
        this.writeString("tdta"); // Always this

        this.writeInt(size); // length of tdta data section

        // TdtaWriter writes straight to the same stream and always emits its full 16384-byte
        // buffer. size must therefore be 16384 for the bytes that follow to stay aligned.
        new TdtaWriter(textImage, output).write();
    }

    /**
     * The merged image after the layer section is a plain white image, not a flattening of the
     * layers.
     */
    protected void writeLayers() throws IOException
    {
        // the merged image is a white background
        this.writeWhiteBackground();
    }

    /**
     * Raw merged data with compression flag 0, then width*height bytes per channel, all 255.
     */
    protected void writeWhiteBackground() throws IOException
    {
        // write type of compression (1 = RLE compressed image data, 0 = Raw
        // image data)
        int comp = 0;

        this.writeShort(comp);

        // Example: 2000 by 1500 with 3 channels is 9,000,000 single-byte writes into the buffered
        // stream. The product is an int, so it must stay below 2^31.
        int dim = this.width * this.height * this.nChan;
        for(int i = 0; i < dim; ++i)
        {
            this.writeByte(255);
        }
    }

    /**
     * Same layout as writeWhiteBackground, with every byte 0.
     */
    protected void writeBlackBackground() throws IOException
    {
        // write type of compression (1 = RLE compressed image data, 0 = Raw
        // image data)

        int comp = 0; // no compression
        this.writeShort(comp);

        int dim = this.width * this.height * this.nChan;
        for(int i = 0; i < dim; ++i)
        {
            this.writeByte(0);
        }
    }

    /**
     * Writes a layer's mask channel: the compression flag, then one byte per mask pixel (255 shows
     * the layer, 0 hides it), then a pad byte when the count is odd. The grid size must match
     * chanImgLen[4] from prepareLayerInfo, so its geometry mirrors the mask rectangle computed
     * there.
     */
    protected void writeLayerMask(LayerInfo layer, int comp, boolean hasImage) throws IOException
    {
        Polygon rotatedPolygon = null;

        // Rebuilds at the origin the rotated polygon that prepareLayerInfo used for the mask
        // margin. The grid is the polygon's bounds plus that margin on each side.
        if(layer.angle != 0.0)
        {
            Rectangle2D unrotatedRect = new Rectangle2D.Double(0, 0, layer.posW, layer.posH);

            Point2D[] pts = { new Point2D.Double(unrotatedRect.getMinX(), unrotatedRect.getMinY()),
                    new Point2D.Double(unrotatedRect.getMaxX(), unrotatedRect.getMinY()),
                    new Point2D.Double(unrotatedRect.getMaxX(), unrotatedRect.getMaxY()),
                    new Point2D.Double(unrotatedRect.getMinX(), unrotatedRect.getMaxY()) };
            double transX = unrotatedRect.getX() + unrotatedRect.getWidth() / 2;
            double transY = unrotatedRect.getY() + unrotatedRect.getHeight() / 2;
            AffineTransform at = new AffineTransform();
            at.rotate(Math.toRadians(layer.angle), transX, transY);
            Point2D[] rpts = new Point2D[8];
            at.transform(pts, 0, rpts, 0, 4);
            int[] xptsInt = { Math.round((float) rpts[0].getX()), Math.round((float) rpts[1].getX()),
                    Math.round((float) rpts[2].getX()), Math.round((float) rpts[3].getX()) };
            int[] yptsInt = { Math.round((float) rpts[0].getY()), Math.round((float) rpts[1].getY()),
                    Math.round((float) rpts[2].getY()), Math.round((float) rpts[3].getY()) };

            int[] xptsIntPolygon = new int[xptsInt.length];
            System.arraycopy(xptsInt, 0, xptsIntPolygon, 0, xptsInt.length);
            int[] yptsIntPolygon = new int[yptsInt.length];
            System.arraycopy(yptsInt, 0, yptsIntPolygon, 0, yptsInt.length);

            Arrays.sort(xptsInt);
            Arrays.sort(yptsInt);

            // add numbers to offset array if there is an offset
            int xAddition = 0;
            int yAddition = 0;
            // Coordinates left of or above 0 are shifted so that every corner is at least 0,
            // keeping the polygon on a pixel grid that starts at (0,0).
            if(xptsInt[0] < 0)
            {
                xAddition = Math.abs(xptsInt[0]);
                // pad x and y values to remove 0,0 offset
                for(int i = 0; i < xptsInt.length; i++)
                {
                    xptsInt[i] += xAddition;
                    xptsIntPolygon[i] += xAddition;
                }

            }
            if(yptsInt[0] < 0)
            {
                yAddition = Math.abs(yptsInt[0]);
                for(int i = 0; i < yptsInt.length; i++)
                {
                    yptsInt[i] += yAddition;
                    yptsIntPolygon[i] += yAddition;
                }
            }

            rotatedPolygon = new Polygon(xptsIntPolygon, yptsIntPolygon, 4);
            Rectangle2D rotatedBounds = rotatedPolygon.getBounds2D();

            this.writeShort(comp);

            // If there is a user supplied mask
            if(layer.hasUserMaskFile)
            {
                // The user mask is turned by its own rotation, scaled to the unrotated layer size,
                // turned by the layer angle, and drawn at the margin offset onto a blank image.
                BufferedImage bi = ImageUtils.getImage(layer.userMaskFile);

                // if there is a user supplied mask rotation
                if(layer.userMaskRotation != 0.0)
                {
                    bi = ImageUtils.rotateImage(bi, layer.userMaskRotation, (Dimension) null);
                }

                int maskFileWidth = bi.getWidth();
                int maskFileHeight = bi.getHeight();

                // calculate the scale to fit the mask in the layer
                double scaleW = unrotatedRect.getWidth() / maskFileWidth;
                double scaleH = unrotatedRect.getHeight() / maskFileHeight;

                // scale the image to fit the layer
                BufferedImage bi2 = ImageUtils.scaleImage(bi, scaleW, scaleH);

                Dimension rotatedDims = new Dimension((int) rotatedBounds.getWidth(), (int) rotatedBounds.getHeight());
                bi2 = ImageUtils.rotateImage(bi2, (float) layer.angle, rotatedDims);

                int newWidth = Math.round((float) (bi.getWidth() + (rotatedBounds.getX() * 2)));
                int newHeight = Math.round((float) (bi.getHeight() + (rotatedBounds.getY() * 2)));

                BufferedImage finalImage = new BufferedImage(newWidth, newHeight, bi.getType());
                Graphics2D g2 = (Graphics2D) finalImage.getGraphics();
                // draw the rotated mask at the position of the rotated rectangle
                g2.drawImage(bi2, (int) rotatedBounds.getX(), (int) rotatedBounds.getY(), bi2.getWidth(),
                        bi2.getHeight(), null);
                g2.dispose();

                int imageWidth = finalImage.getWidth();
                int imageHeight = finalImage.getHeight();
                for(int y = 0; y < rotatedBounds.getHeight() + (rotatedBounds.getY() * 2); y++)
                {
                    for(int x = 0; x < rotatedBounds.getWidth() + (rotatedBounds.getX() * 2); x++)
                    {
                        if(x < imageWidth && y < imageHeight)
                        {
                            // writeByte keeps the low 8 bits of the ARGB int, so the blue
                            // component becomes the mask value. Grid positions outside the drawn
                            // image write 0.
                            this.writeByte(finalImage.getRGB(x, y));
                        }
                        else
                        {
                            this.writeByte(0);
                        }
                    }
                }

            }
            // If we are writing a mask for an ellipse
            else if(layer.layerShape instanceof Ellipse2D)
            {

                // rotate the ellipse about its center, shifted by the offset
                double ellipseX = unrotatedRect.getX() + unrotatedRect.getWidth() / 2;
                double ellipseY = unrotatedRect.getY() + unrotatedRect.getHeight() / 2;

                // The ellipse sits at the same shift as the polygon and turns about its own
                // centre, so it lines up with the rotated rectangle. Example: 100 by 50 at 90 has
                // shift (0,25), so the ellipse at (0,25) turns about (50,50) and covers x 25 to 75
                // and y 0 to 100 of a 100 by 100 grid.
                Ellipse2D e = new Ellipse2D.Double(xAddition, yAddition, unrotatedRect.getWidth(), unrotatedRect
                        .getHeight());
                AffineTransform at2 = new AffineTransform();
                at2.rotate(Math.toRadians(layer.angle), (xAddition + ellipseX), (yAddition + ellipseY));
                GeneralPath gp = new GeneralPath(e);
                gp.transform(at2);

                for(int y = 0; y < rotatedBounds.getHeight() + (rotatedBounds.getY() * 2); y++)
                {
                    for(int x = 0; x < rotatedBounds.getWidth() + (rotatedBounds.getX() * 2); x++)
                    {
                        // Each pixel is tested at its integer corner point; inside gives 255,
                        // outside 0.
                        if(gp.contains(x, y))
                        {
                            this.writeByte(0xff);
                        }
                        else
                        {
                            this.writeByte(0);
                        }
                    }

                }

            } // If we are writing a mask for a rectangle
            else if(layer.layerShape instanceof Rectangle2D)
            {
                for(int y = 0; y < rotatedBounds.getHeight() + (rotatedBounds.getY() * 2); y++)
                {
                    for(int x = 0; x < rotatedBounds.getWidth() + (rotatedBounds.getX() * 2); x++)
                    {
                        // Pixels inside the rotated rectangle polygon are 255, and all others are
                        // 0.
                        if(rotatedPolygon.contains(x, y))
                        {
                            this.writeByte(0xff);
                        }
                        else
                        {
                            this.writeByte(0);
                        }
                    }
                }
            }
            if((rotatedBounds.getWidth() * rotatedBounds.getHeight()) % 2 != 0)
            {
                this.writeByte(0);
            }
        }
        else
        {
            // write type of compression (1 = RLE compressed image data, 0 = Raw
            // image data)
            this.writeShort(comp);

            // Text masks come from the text image's mask file. Frame masks come from a file in the
            // same folder, named like the high-resolution image plus _mask.
            if(layer.isText || layer.isFrame)
            {
                BufferedImage bi2;
                File maskFile = null;
                if(layer.isText)
                {
                    maskFile = layer.textImage.getTextMaskFile();
                }
                else
                {
                    File frameImageFile = layer.frameImage.getHighResFile();
                    maskFile = new File(frameImageFile.getParent(), frameImageFile.getName() + "_mask");
                }

                if(maskFile.exists())
                {
                    this.bi = ImageUtils.getImage(maskFile);
                }
                else
                {
                    // Without a mask file a new gray image is used. Its pixels start at 0, which
                    // the inversion below turns into 255 everywhere, so the whole layer shows.
                    this.bi = new BufferedImage(layer.maskW, layer.maskH, BufferedImage.TYPE_BYTE_GRAY);
                    this.bi.getGraphics().setColor(Color.BLACK);
                }

                int maskFileWidth = this.bi.getWidth();
                int maskFileHeight = this.bi.getHeight();

                // calculate the scale to fit the mask in the layer
                double scaleW = (double)(layer.maskW) / (double) maskFileWidth;
                double scaleH = (double)(layer.maskH) / (double) maskFileHeight;

                // scale the image to fit the layer
                bi2 = ImageUtils.scaleImage(this.bi, scaleW, scaleH);

                // scaleImage must return at least maskW by maskH pixels, because getRGB is read at
                // every position of that size.
                for(int y = 0; y < layer.maskH; y++)
                {
                    for(int x = 0; x < layer.maskW; x++)
                    {
                        int rgbVal = bi2.getRGB(x, y);
                        // XOR with 0xff inverts the low byte, so a white mask pixel 0xFFFFFFFF
                        // writes 0 and a black one writes 255.
                        int rgbInverted = rgbVal ^ 0xff;
                        this.writeByte(rgbInverted);
                    }
                }

            }
            else if(layer.hasUserMaskFile)
            {
                // Scaled to the mask rectangle. As in the rotated branch, the low byte (blue) of
                // each pixel becomes the mask value.
                BufferedImage bi = ImageUtils.getImage(layer.userMaskFile);

                // if there is a user supplied mask rotation
                if(layer.userMaskRotation != 0.0)
                {
                    bi = ImageUtils.rotateImage(bi, layer.userMaskRotation, (Dimension) null);
                }

                int maskFileWidth = bi.getWidth();
                int maskFileHeight = bi.getHeight();

                // calculate the scale to fit the mask in the layer
                double scaleW = (double) layer.maskW / (double) maskFileWidth;
                double scaleH = (double) layer.maskH / (double) maskFileHeight;

                // scale the image to fit the layer
                BufferedImage bi2 = ImageUtils.scaleImage(bi, scaleW, scaleH);

                for(int y = 0; y < layer.maskH; y++)
                {
                    for(int x = 0; x < layer.maskW; x++)
                    {
                        this.writeByte(bi2.getRGB(x, y));
                    }
                }

            }
            else if(layer.layerShape instanceof Ellipse2D)
            {
                // The ellipse fills the mask rectangle, and pixels whose corner point lies inside
                // write 255.
                Ellipse2D e = new Ellipse2D.Double(0, 0, layer.maskW, layer.maskH);

                for(int y = 0; y < layer.maskH; y++)
                {
                    for(int x = 0; x < layer.maskW; x++)
                    {
                        if(e.contains(x, y))
                        {
                            this.writeByte(255);
                        }
                        else
                        {
                            this.writeByte(0);
                        }
                    }
                }
            }
            else if(layer.layerShape instanceof Rectangle2D)
            {
                // A rectangle shape shows every pixel of the mask.
                for(int y = 0; y < layer.maskH; y++)
                {
                    for(int x = 0; x < layer.maskW; x++)
                    {
                        this.writeByte(255);
                    }
                }
            }

            if(((layer.maskW * layer.maskH) % 2) != 0)
            {
                this.writeByte(0);
            }
        }

    }

    /**
     * Writes the four colour channels of a layer without image data as a fill of layer.bgColor,
     * followed by its mask. A rotated layer fills the unrotated posW by posH size and then rotates
     * the image; an unrotated one fills exactly w by h.
     */
    protected void writeOpaqueBackground(LayerInfo layer, Color c) throws IOException
    {
        int comp = 0;
        BufferedImage bi;

        if(layer.angle != 0.0)
        {

            bi = new BufferedImage(layer.posW, layer.posH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = bi.createGraphics();
            g2.setColor(layer.bgColor);
            g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            g2.dispose();

            bi = ImageUtils.rotateImage(bi, (float) layer.angle, (Dimension) null);

        }
        else
        {

            bi = new BufferedImage(layer.w, layer.h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = bi.createGraphics();
            g2.setColor(layer.bgColor);
            g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            g2.dispose();
        }

        // Channel order is alpha, red, green, blue, each with its own flag and odd pad, matching
        // the four colour entries of chanImgLen.
        this.writeLayerPlane(bi, 0x04);

        this.writeLayerMask(layer, comp, false);
    }

    /**
     * Turns an image into a layer's four colour channels. In order it applies the image data's own
     * rotation, scales to the target size, applies the black-and-white or sepia filter and the
     * watermark, rotates by the layer angle, writes the alpha, red, green and blue planes raw, and
     * finally writes the mask.
     */
    protected void writeChannelImageData(BufferedImage bi, LayerInfo l) throws IOException
    {
        // Begin resizing to fit the layers size on the image
        Rectangle2D unscaledImageSize = l.imageLocationRect;

        Rectangle2D scaledImageSize = new Rectangle2D.Double();
        scaledImageSize.setRect(unscaledImageSize);
        this.scaleLayerSize(scaledImageSize);

        // The image data's rotation is applied before scaling, so the scale factors below are
        // relative to the rotated image size.
        if(l.iData != null && l.iData.getImageRotation() != 0.0)
        {
            bi = ImageUtils.rotateImage(bi, (float) l.iData.getImageRotation());
        }

        double scaleW = 1.0;
        double scaleH = 1.0;

        // check if we have rotation
        if(l.angle != 0.0)
        {
            // scale to the image location before the layer rotation
            Rectangle2D tempRect = new Rectangle2D.Double();
            // Rotated layers scale to the image location in pixels as it is before the layer
            // rotation. The later rotation produces the bounding box.
            tempRect.setRect(l.imageLocationRect);
            this.scaleLayerSize(tempRect);

            scaleW = (tempRect.getWidth()) / bi.getWidth();
            scaleH = (tempRect.getHeight()) / bi.getHeight();
        }
        else if(l.savedLayerWidth != 0 && l.savedLayerHeight != 0
                && (scaledImageSize.getWidth() != l.savedLayerWidth || scaledImageSize.getHeight() != l.savedLayerHeight))
        {
            // use the saved layer width and height so the image
            // matches the written layer bounds
            scaleW = l.savedLayerWidth / (double) bi.getWidth();
            scaleH = l.savedLayerHeight / (double) bi.getHeight();

        }

        else
        {
            // find the destination rectangle
            scaleW = (scaledImageSize.getWidth()) / (double) bi.getWidth();
            scaleH = (scaledImageSize.getHeight()) / (double) bi.getHeight();
        }

        // With no rotation and matching sizes, the third branch scales to the scaled image
        // location.
        bi = ImageUtils.scaleImage(bi, scaleW, scaleH);

        // check to see if a b&w or sepia filter was applied to the image
        if(l.isBlackAndWhite)
        {

            bi = ImageUtils.toBlackAndWhitePSD(bi);
        }
        else if(l.isSepia)
        {

            bi = ImageUtils.toSepia(bi);
        }

        // add a watermark if the product is not registered
        if(!Registration.isProductRegistered("LP Production Studio") && !l.isText && !l.isFrame)
        {
            // Layers that are neither text nor frame get a watermark whenever the registration
            // check fails.
            bi = ImageUtils.addDemoWatermark(bi);
        }

        int w = 0;
        int h = 0;
        int[] imageARGB = (int[]) null;

        if(l.angle != 0.0)
        {
            BufferedImage newBI = ImageUtils.rotateImage(bi, (float) l.angle, (Dimension) null);
            w = newBI.getWidth();
            h = newBI.getHeight();

            // Only the top-left l.w by l.h region of the rotated image is read. The rotated image
            // must be at least that large, or getRGB throws.
            w = l.w;
            h = l.h;

            imageARGB = newBI.getRGB(0, 0, w, h, null, 0, w);

            newBI.flush();
        }
        else
        {
            w = bi.getWidth();
            h = bi.getHeight();
            imageARGB = bi.getRGB(0, 0, w, h, null, 0, w);
        }

        int comp = 0;

        // go through each channel: alpha, red, green, blue
        for(int color = 0; color < 4; ++color)
        {
            this.writeShort(comp);
            for(int i = 0; i < imageARGB.length; i++)
            {
                // A shift of 24, 16, 8 or 0 for color 0 to 3 selects alpha, red, green or blue.
                // Pixel 0x80FF4020 gives 0x80, 0xFF, 0x40, 0x20.
                byte pixel = (byte) ((imageARGB[i] >> (8 * (3 - color))) & 0xff);
                this.writeByte(pixel);
            }
            // Each channel is padded to an even length, matching the +1 that chanImgLen adds for
            // odd pixel counts.
            if(imageARGB.length % 2 != 0)
            {
                this.writeByte(0);
            }
        }
        // The pixel values were already copied into imageARGB, so the scaled image's cached
        // resources can be released.
        bi.flush();

        this.writeLayerMask(l, comp, true);

    }

    /**
     * Writes nchan planes from ARGB pixels, starting at alpha, each with its own compression flag
     * and odd pad. With nchan 4 this is the layer channel layout.
     */
    protected void writeLayerPlane(BufferedImage bi, int nchan) throws IOException
    {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] imageARGB = bi.getRGB(0, 0, w, h, null, 0, w);
        int comp = 0;

        // go through each channel: alpha, red, green, blue
        for(int color = 0; color < nchan; ++color)
        {
            this.writeShort(comp);

            for(int i = 0; i < imageARGB.length; i++)
            {
                byte pixel = (byte) ((imageARGB[i] >> (8 * (3 - color))) & 0xff);
                this.writeByte(pixel);
            }
            if(imageARGB.length % 2 != 0)
            {
                this.writeByte(0);
            }
        }

    }

    /**
     * Merged-image layout: one compression flag for all planes, then nchan planes without padding.
     */
    protected void writeImagePlane(BufferedImage bi, int nchan) throws IOException
    {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] imageARGB = bi.getRGB(0, 0, w, h, null, 0, w);

        // write type of compression (1 = RLE compressed image data, 0 = Raw
        // image data)
        int comp = 0;
        this.writeShort(comp);

        // go through each channel: red, green, blue
        for(int color = 0; color < nchan; ++color)
        {
            for(int i = 0; i < imageARGB.length; i++)
            {
                // A shift of 16, 8, 0 for color 0 to 2 takes red, green, blue, so alpha is never
                // written here.
                byte pixel = (byte) ((imageARGB[i] >> (8 * (2 - color))) & 0xff);
                this.writeByte(pixel);
            }
        }

    }

    /**
     * Packs each plane with encodeRLE and writes flag 1, then one count byte per row and plane,
     * then the packed bytes. Only the used lengths, scanLineIndex and destIndex, are written.
     */
    protected void writePlaneCompressed(BufferedImage bi, int nChan) throws IOException
    {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] imageARGB = bi.getRGB(0, 0, w, h, null, 0, w);

        // One count byte per row for each plane.
        this.scanLine = new byte[h * nChan];

        int isize = w * h;
        this.encodedImage = new byte[isize + (isize + PSDWriter.BLOCK_SIZE - 1) % PSDWriter.BLOCK_SIZE];

        this.encodeRLE(imageARGB, w, h, nChan, this.scanLine, this.encodedImage);

        // write type of compression (0 = Raw image data, 1 = RLE compressed)
        int comp = 1;
        this.writeShort(comp);

        // write the sizes for each of the scan lines

        this.writeBytes(this.scanLine, this.scanLineIndex);

        this.writeBytes(this.encodedImage, this.destIndex);
    }

    // RLE encodes a plane of the given image of nChan planes and width w, and
    // height h
    protected void encodeRLE(int[] image, int width, int height, int nChan, byte[] scanLine, byte[] dest)
    {
        // PackBits-style encoder. For each plane and row, the row is cut into blocks of at most
        // 128 pixels; each block is labelled in sizeCount, then headers and bytes are emitted. A
        // header n of 0 or more precedes n+1 literal bytes, and a negative n precedes one byte
        // repeated 1-n times.
        this.scanLineIndex = 0;
        this.destIndex = 0;

        // go through each color
        for(int color = 0; color < nChan; ++color)
        {
            // go through each row
            for(int h = 0; h < height; ++h)
            {
                // size sums the packed bytes of this row across all its blocks, and it is stored
                // as one byte in scanLine.
                int size = 0;

                int[][] imageBlock;

                // Example: width 300 gives blocks of 128, 128 and 44, and width 128 takes the
                // single-block path. When width is a larger multiple of 128, the last block is
                // empty and writes nothing.
                if(width > PSDWriter.BLOCK_SIZE)
                {
                    int blockNo = (width + PSDWriter.BLOCK_SIZE - 1) / PSDWriter.BLOCK_SIZE;
                    int lastBlockSize = (width % PSDWriter.BLOCK_SIZE);
                    imageBlock = new int[blockNo][];

                    for(int i = 0; i < blockNo - 1; i++)
                    {
                        imageBlock[i] = new int[PSDWriter.BLOCK_SIZE];
                        System.arraycopy(image, (h * width) + (PSDWriter.BLOCK_SIZE * i), imageBlock[i], 0,
                                PSDWriter.BLOCK_SIZE);
                    }
                    imageBlock[blockNo - 1] = new int[lastBlockSize];
                    System.arraycopy(image, (h * width) + (PSDWriter.BLOCK_SIZE * (blockNo - 1)),
                            imageBlock[blockNo - 1], 0, lastBlockSize);
                }
                else
                {
                    imageBlock = new int[1][];
                    imageBlock[0] = new int[width];
                    System.arraycopy(image, h * width, imageBlock[0], 0, width);

                }

                // Each block is labelled and emitted on its own, so no run crosses a block
                // boundary.
                for(int b = 0; b < imageBlock.length; b++)
                {
                    boolean lastDuplicate = false;
                    boolean currDuplicate = false;
                    boolean nextDuplicate = false;
                    byte lastPixel = 0;

                    int[] sizeCount = new int[PSDWriter.BLOCK_SIZE];
                    for(int i = 0; i < PSDWriter.BLOCK_SIZE; i++)
                    {
                        sizeCount[i] = 0;
                    }

                    // apply the value with each corresponding run length to an
                    // array
                    // if there is a duplicate, set the value to -1 * the number of
                    // duplicate pixels
                    // if the pixel is unique, set the value to the number of unique
                    // pixels
                    for(int w = 0; w < imageBlock[b].length; w++)
                    {

                        // Plane color picks the byte 8*(nChan-1-color) bits up, so with nChan 3,
                        // color 0 reads bits 16 to 23. The labels count a repeated run down (-1,
                        // -2, ...) and a literal stretch up (1, 2, ...). Example: 5 5 5 7 8 gives
                        // -1 -2 -3 1 2.
                        byte pixel = (byte) ((imageBlock[b][w] >> (8 * (nChan - 1 - color))) & 0xff);
                        currDuplicate = (pixel == lastPixel);

                        // last pixel of the block
                        if(w == imageBlock[b].length - 1)
                        {
                            if(currDuplicate)
                            {
                                // At the last pixel a repeat extends the run, a pixel right after
                                // a run starts a new literal stretch at 1, and anything else
                                // extends the literal count.
                                sizeCount[w] = sizeCount[w - 1] - 1;
                            }
                            else if(lastDuplicate)
                            {
                                sizeCount[w] = 1;
                            }
                            else
                            {
                                sizeCount[w] = sizeCount[w - 1] + 1;
                            }
                            continue;
                        }

                        byte nextPixel = (byte) ((imageBlock[b][w + 1] >> (8 * (nChan - 1 - color))) & 0xff);
                        nextDuplicate = (nextPixel == pixel);

                        // set the first duplicate to -1 to keep a running
                        // count of pixels
                        if(w == 0)
                        {
                            if(nextDuplicate)
                            {
                                sizeCount[w] = -1;
                                lastDuplicate = true;
                            }
                            else
                            {
                                sizeCount[w] = 1;
                                lastDuplicate = false;
                            }
                            lastPixel = pixel;
                            continue;
                        }

                        // duplicates count down from the previous size,
                        // unique pixels count up
                        if(currDuplicate)
                        {
                            sizeCount[w] = sizeCount[w - 1] - 1;
                        }
                        else if(nextDuplicate)
                        {
                            sizeCount[w] = -1;
                        }
                        else if(lastDuplicate)
                        {
                            sizeCount[w] = 1;
                        }
                        else
                        {
                            sizeCount[w] = sizeCount[w - 1] + 1;
                        }

                        // lastDuplicate records whether this pixel repeated the one before it,
                        // which decides whether the next unique pixel restarts at 1.
                        lastDuplicate = (pixel == lastPixel);
                        lastPixel = pixel;
                    }

                    // loop through the size counts of the unique values and
                    // either write the sizeCount of the run of duplicates or
                    // the number of unique pixels.
                    int currSize = 0;
                    int nextSize = 0;

                    for(int w = 0; w < imageBlock[b].length; w++)
                    {
                        // A run ends where the next label restarts at -1 or 1, or at the block's
                        // last pixel, and the label there gives its length. For 5 5 5 7 8, index 2
                        // (label -3) writes -2 and 5, and index 4 (label 2) writes 1, 7, 8, so the
                        // row size is 2 + 3 = 5.
                        byte pixel = (byte) ((imageBlock[b][w] >> (8 * (nChan - 1 - color))) & 0xff);
                        currSize = sizeCount[w];

                        // last pixel of the block
                        if(w == imageBlock[b].length - 1)
                        {
                            if(sizeCount[w] >= 0) // write out unique values
                            {
                                dest[this.destIndex++] = (byte) (currSize - 1);
                                for(int i = 0; i < currSize; i++)
                                {
                                    // The literal bytes are read back from the block: the last
                                    // currSize pixels of the block.
                                    dest[this.destIndex++] = (byte) ((imageBlock[b][(imageBlock[b].length - currSize) + i] >> (8 * (nChan - 1 - color))) & 0xff);
                                }
                                size += currSize + 1;
                                continue;
                            }

                            // write the run of duplicates
                            dest[this.destIndex++] = (byte) (currSize + 1);
                            dest[this.destIndex++] = pixel;
                            size += 2;

                            continue; // finished encoding
                        }

                        // A label of -1 or 1 at w+1 means a new run starts there, so the run
                        // ending at w is emitted now.
                        nextSize = sizeCount[w + 1];

                        // a new run starts at the next pixel
                        if(nextSize == -1 || nextSize == 1)
                        {
                            if(currSize >= 0) // write out unique values
                            {
                                dest[this.destIndex++] = (byte) (currSize - 1);
                                for(int i = 0; i < currSize; i++)
                                {
                                    // Literal bytes are the currSize pixels ending at w.
                                    dest[this.destIndex++] = (byte) ((imageBlock[b][w - currSize + i + 1] >> (8 * (nChan - 1 - color))) & 0xff);
                                }
                                size += currSize + 1;
                                continue;
                            }

                            // write the run of duplicates
                            dest[this.destIndex++] = (byte) (currSize + 1);
                            dest[this.destIndex++] = pixel;
                            size += 2;
                        }

                    }

                }

                // The cast keeps the low 8 bits of the row's packed size.
                scanLine[this.scanLineIndex++] = (byte) size;

            }
        }
    }

    /**
     * Closes only once. Later calls find output set to null and do nothing, and any error from
     * close is printed rather than thrown.
     */
    protected void close()
    {
        if(this.output != null)
        {
            try
            {
                this.output.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            this.output = null;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Helper functions for writing ByteArray Data //
    // ////////////////////////////////////////////////////////////////////////
    protected void writeBytes(byte[] b, int n) throws IOException
    {
        // A null array writes nothing; otherwise the first n bytes are written.
        if(b == null)
        {
            return;
        }
        this.output.write(b, 0, n);
    }

    protected void writeBytes(byte[] b) throws IOException
    {
        this.output.write(b, 0, b.length);
    }

    /**
     * Only the low 8 bits of b are written, which lets callers pass ARGB ints or negative bytes.
     */
    protected void writeByte(int b) throws IOException
    {
        this.output.write(b);
    }

    /**
     * Big-endian: 28 becomes 00 00 00 1C.
     */
    protected void writeInt(int i) throws IOException
    {
        this.output.write((i >> 24) & 0xFF);
        this.output.write((i >> 16) & 0xFF);
        this.output.write((i >> 8) & 0xFF);
        this.output.write(i & 0xFF);
    }

    /**
     * Writes an 8 byte big-endian representation of the given double value.
     * 
     * @param v
     *            the double value to be written
     * 
     * @exception IOException
     *                if I/O errors occur while writing
     */
    protected void writeDouble(double v) throws IOException
    {
        long lv = Double.doubleToLongBits(v);

        // The byte casts sign-extend, but write keeps only the low 8 bits, so the eight bytes of
        // the IEEE bit pattern go out unchanged.
        this.output.write((byte) ((lv >> 56) & 0xFFL));
        this.output.write((byte) ((lv >> 48) & 0xFFL));
        this.output.write((byte) ((lv >> 40) & 0xFFL));
        this.output.write((byte) ((lv >> 32) & 0xFFL));
        this.output.write((byte) ((lv >> 24) & 0xFFL));
        this.output.write((byte) ((lv >> 16) & 0xFFL));
        this.output.write((byte) ((lv >> 8) & 0xFFL));
        this.output.write((byte) (lv & 0xFFL));
    }

    /**
     * Big-endian low 16 bits: 1005 becomes 03 ED, and -2 becomes FF FE.
     */
    protected void writeShort(int s) throws IOException
    {
        this.output.write((s >> 8) & 0xFF);
        this.output.write(s & 0xFF);
    }

    /**
     * Writes the length in chars, then each char as a zero byte followed by its low 8 bits.
     */
    protected void writeUnicodeString(String str) throws IOException
    {
        this.writeInt(str.length());
        for(int i = 0; i < str.length(); i++)
        {
            this.writeByte(0);
            this.writeByte(str.charAt(i));
        }
    }

    /**
     * Uses the platform default charset. Every key and tag passed in is ASCII, one byte per char.
     */
    protected void writeString(String str) throws IOException
    {
        this.writeBytes(str.getBytes());
    }

    protected void writeZero(int n) throws IOException
    {
        for(int i = 0; i < n; ++i)
        {
            this.output.write(0);
        }
    }

    /**
     * Returns a new array of size bytes, all set to (byte) value. Java already zero-fills new
     * arrays, so value 0 skips the loop.
     */
    protected byte[] fillBytes(int size, int value)
    {
        byte[] b = new byte[size];

        if(value != 0)
        {
            byte v = (byte) value;
            for(int ct = 0; ct < size; ++ct)
            {
                b[ct] = v;
            }
            return(b);
        }
        return(b);
    }

    /**
     * Builds a text-engine description as bracketed ASCII text (<< >> for dictionaries, [ ] for
     * arrays, /Key value pairs) in a fixed 16384-byte buffer, then writes the whole buffer to the
     * given stream, trailing zeros included. Content longer than the buffer makes writeString
     * throw ArrayIndexOutOfBoundsException.
     */
    class TdtaWriter
    {

        /**
         * i is the next free position in text.
         */
        byte[]						text;
        int							i;
        TextImage					ti		= null;
        OutputStream				out		= null;
        List						list;

        TdtaWriter(TextImage textImage, OutputStream output)
        {
            this.ti = textImage;

            this.out = output;

            this.i = 0;

            // The buffer size fixes how many bytes write() emits, whatever the content length.
            this.text = new byte[16384];
            for(int j = 0; j < this.text.length; ++j)
            {
                this.text[j] = 0x0;
            }
        }

        /**
         * Wraps the engine and resource dictionaries in one outer dictionary. The order of these
         * calls is the order of the text.
         */
        public void write() throws IOException
        {
            this.writeOB();
            this.writeEngineDict();
            this.writeResourceDict();
            this.writeCB();
            // The full buffer is written, so every tdta block is 16384 bytes long.
            out.write(this.text, 0, this.text.length);
        }

        /**
         * Engine dictionary: editor text, paragraph run, style run, grid info and rendering data,
         * in that order.
         */
        private void writeEngineDict()
        {
            this.writeOB();
            this.writeEditor();
            this.writeParagraphRun();
            this.writeStyleRun();
            this.writeGridInfo();
            this.writeRendered();
            this.writeCB();
        }

        /**
         * Resource dictionary: empty Kinsoku and Mojikumi sets, normal sheet indexes of 0, then
         * the paragraph, style and font sets.
         */
        private void writeResourceDict()
        {
            this.writeOB();
            this.writeString("/KinsokuSet [  ] ");
            this.writeString("/MojikumiSet [  ] ");
            this.writeAttInt("TheNormalStyleSheet", 0);
            this.writeAttInt("TheNormalParagraphSheet", 0);
            this.writeParagraphSheetSet();
            this.writeStyleSheetSet();
            this.writeFontSet();
            this.writeCB();
        }

        private void writeEditor()
        {
            this.writeOB();
            this.writeKey("editor");
            {
                this.writeOB();
                // ti's text goes in unescaped, wrapped in parentheses, with each char cut to one
                // byte by writeString.
                this.writeAttStr("Text", new StringBuffer("(  ").append(this.ti.getText()).append(")").toString());
                this.writeCB();
            }
            this.writeCB();
        }

        /**
         * Fixed structure: empty default paragraph properties and one run whose spacing and
         * adjustment lists writeList writes empty.
         */
        private void writeParagraphRun()
        {
            this.writeOB();
            this.writeKey("ParagraphRun");
            {
                this.writeOB();
                this.writeKey("DefaultRunData");
                {
                    this.writeOB();
                    this.writeKey("ParagraphSheet");
                    {
                        this.writeOB();
                        this.writeKey("Properties");
                        {
                            this.writeOB();
                            this.writeCB();
                        }
                        this.writeCB();
                    }
                    this.writeCB();
                }
                this.writeKey("RunArray");
                {
                    this.writeOB2();
                    {
                        this.writeOB();
                        this.writeKey("ParagraphSheet");
                        {
                            this.writeOB();
                            this.writeKey("Properties");
                            {
                                this.writeOB();
                                this.writeList("WordSpacing", this.list);
                                this.writeList("LetterSpacing", this.list);
                                this.writeList("GlyphSpacing", this.list);
                                this.writeCB();
                            }
                            this.writeCB();
                        }
                        this.writeKey("Adjustments");
                        {
                            this.writeOB();
                            this.writeList("Axis", this.list);
                            this.writeList("XY", this.list);
                            this.writeCB();
                        }
                        this.writeCB();
                    }
                    this.writeCB2();
                }
                this.writeList("RunLengthArray", this.list);
                this.writeAttInt("IsJoinable", 1);
                this.writeCB();
            }
            this.writeCB();
        }

        /**
         * The run's style sheet carries ti's font size. Baseline, colours, fill flag, outline
         * width and font index are fixed.
         */
        private void writeStyleRun()
        {
            this.writeOB();
            this.writeKey("StyleRun");
            {
                this.writeOB();
                this.writeKey("DefaultRunData");
                {
                    this.writeOB();
                    this.writeKey("StyleSheet");
                    {
                        this.writeOB();
                        this.writeKey("StyleSheetData");
                        {
                            this.writeCB();
                        }
                        this.writeCB();
                    }
                    this.writeCB();
                }
                this.writeCB();
                this.writeKey("RunArray");
                {
                    this.writeOB2();
                    {
                        this.writeOB();
                        this.writeKey("StyleSheet");
                        {
                            this.writeOB();
                            this.writeKey("StyleSheetData");
                            {
                                this.writeOB();
                                // writeAttDouble prints the size with Java's default double
                                // formatting, so 12 appears as 12.0.
                                this.writeAttDouble("FontSize", this.ti.getFontSize());
                                this.writeAttInt("BaselineDirection", 1);
                                this.writeKey("FillColor");
                                {
                                    this.writeOB();
                                    this.writeAttInt("Type", 1);
                                    this.writeList("Values", this.list);
                                    this.writeCB();
                                }
                                this.writeKey("StrokeColor");
                                {
                                    this.writeOB();
                                    this.writeAttInt("Type", 1);
                                    this.writeList("Values", this.list);
                                    this.writeCB();
                                }
                                this.writeAttBool("FillFlag", true);
                                this.writeAttDouble("OutlineWidth", 1);
                                this.writeAttInt("Font", 0);
                                this.writeCB();
                            }
                            this.writeCB();
                        }
                        this.writeCB();
                    }
                    this.writeCB2();
                }
                this.writeList("RunLengthArray", this.list);
                this.writeAttInt("IsJoinable", 2);
                this.writeCB();
            }
            this.writeCB();
        }

        /**
         * A fixed grid description with two colour entries whose value lists are empty.
         */
        private void writeGridInfo()
        {
            this.writeOB();
            this.writeKey("GridInfo");
            {
                this.writeOB();
                this.writeKey("GridColor");
                {
                    this.writeOB();
                    this.writeAttInt("Type", 1);
                    this.writeList("Values", this.list);
                    this.writeCB();
                }
                this.writeKey("GridLeadingFillColor");
                {
                    this.writeOB();
                    this.writeAttInt("Type", 1);
                    this.writeList("Values", this.list);
                    this.writeCB();
                }
                this.writeCB();
            }
            this.writeCB();
        }

        /**
         * A fixed rendering tree; none of its values come from ti.
         */
        private void writeRendered()
        {
            this.writeOB();
            this.writeKey("Rendered");
            {
                this.writeOB();
                this.writeAttInt("Version", 1);
                this.writeKey("Shapes");
                {
                    this.writeOB();
                    this.writeAttInt("WritingDirection", 0);
                    this.writeKey("Children");
                    {
                        this.writeOB2();
                        {
                            this.writeOB();
                            this.writeAttInt("ShapeType", 0);
                            this.writeAttInt("Procession", 0);
                            this.writeKey("Lines");
                            {
                                this.writeOB();
                                this.writeAttInt("WritingDirection", 0);
                                this.writeKey("Children");
                                {
                                    this.writeOB2();
                                    {
                                        this.writeOB();
                                        this.writeAttInt("Procession", 0);
                                        this.writeAttDouble("LineTop", -21.84082);
                                        this.writeAttDouble("Leading", 36);
                                        this.writeList("WordStarts", this.list);
                                        this.writeAttInt("CharacterCount", 6);
                                        this.writeKey("Segments");
                                        {
                                            this.writeOB();
                                            this.writeAttInt("WritingDirection", 0);
                                            this.writeKey("Children");
                                            {
                                                this.writeOB2();
                                                {
                                                    this.writeOB();
                                                    this.writeList("Range", this.list);
                                                    this.writeKey("Words");
                                                    {
                                                        this.writeOB();
                                                        this.writeAttInt("WritingDirection", 0);
                                                        this.writeKey("Children");
                                                        {
                                                            this.writeOB2();
                                                            {
                                                                this.writeOB();
                                                                this.writeAttInt("Type", 0);
                                                                this.writeKey("Base");
                                                                {
                                                                    this.writeOB();
                                                                    this.writeAttInt("CharacterCount", 6);
                                                                    this.writeAttDouble("Advance", 81.67969);
                                                                    this.writeAttDouble("TrailingAdvance", 8.33496);
                                                                    this.writeAttDouble("Leading", 36);
                                                                    this.writeAttInt("TrailingCharacterCount", 0);
                                                                    this.writeAttInt("StyleRunAlignment", 2);
                                                                    this.writeKey("Strikes");
                                                                    {
                                                                        this.writeOB();
                                                                        this.writeAttInt("WritingDirection", 0);
                                                                        this.writeKey("Children");
                                                                        {
                                                                            this.writeOB2();
                                                                            {
                                                                                this.writeOB();
                                                                                this.writeAttInt("Font", 0);
                                                                                this.writeAttInt("Direction", 0);
                                                                                this.writeAttInt("GlyphDirection", 0);
                                                                                this.writeList("Scale", this.list);
                                                                                this.writeAttDouble("Tracking", 0);
                                                                                this.writeAttInt("AntiAlias", 4);
                                                                                this.writeList("Origin", this.list);
                                                                                this.writeList("GlyphMaps", this.list);
                                                                                this.writeList("LigatureMaps", this.list);
                                                                                this.writeAttInt("Flags", 68);
                                                                                this.writeKey("FillColor");
                                                                                {
                                                                                    this.writeOB();
                                                                                    this.writeAttInt("Type", 1);
                                                                                    this.writeList("Values", this.list);
                                                                                    this.writeCB();
                                                                                }
                                                                                this.writeList("OriginEnd", this.list);
                                                                                this.writeCB();
                                                                            }
                                                                            this.writeCB2();
                                                                        }
                                                                        this.writeCB();
                                                                    }
                                                                    this.writeCB();
                                                                }
                                                                this.writeCB();
                                                            }
                                                            this.writeCB2();
                                                        }
                                                        this.writeCB();
                                                    }
                                                    this.writeCB();
                                                }
                                                this.writeCB2();
                                            }
                                            this.writeCB();
                                        }
                                        this.writeCB();
                                    }
                                    this.writeCB2();
                                }
                                this.writeCB();
                            }
                            this.writeKey("Cookie");
                            {
                                this.writeOB();
                                this.writeKey("Photoshop");
                                {
                                    this.writeOB();
                                    this.writeAttInt("ShapeType", 0);
                                    this.writeList("PointBase", this.list);
                                    this.writeKey("Base");
                                    {
                                        this.writeOB();
                                        this.writeAttInt("ShapeType", 0);
                                        this.writeList("TransformPoint0", this.list);
                                        this.writeList("TransformPoint1", this.list);
                                        this.writeList("TransformPoint2", this.list);
                                        this.writeCB();
                                    }
                                    this.writeCB();
                                }
                                this.writeCB();
                            }
                            this.writeCB();
                        }
                        this.writeCB2();
                    }
                    this.writeCB();
                }
                this.writeCB();
            }
            this.writeCB();
        }

        private void writeParagraphSheetSet()
        {
            this.writeOB();
            this.writeKey("ParagraphSheetSet");
            {
                this.writeOB2();
                {
                    this.writeOB();
                    this.writeKey("Properties");
                    {
                        this.writeOB();
                        this.writeCB();
                    }
                    this.writeCB();
                }
                this.writeCB2();
            }
            this.writeCB();
        }

        private void writeStyleSheetSet()
        {
            this.writeOB();
            this.writeKey("StyleSheetSet");
            {
                this.writeOB2();
                {
                    this.writeOB();
                    this.writeKey("StyleSheetData");
                    {
                        this.writeOB();
                        this.writeCB();
                    }
                    this.writeCB();
                }
                this.writeCB2();
            }
            this.writeCB();
        }

        /**
         * A single font entry, named after ti's font family.
         */
        private void writeFontSet()
        {
            this.writeOB();
            this.writeKey("FontSet");
            {
                this.writeOB2();
                {
                    this.writeOB();
                    this.writeAttStr("Name", new StringBuffer("(  ").append(this.ti.getFontFamily()).append(")").toString());
                    this.writeAttInt("FontType", 1);
                    this.writeCB();
                }
                this.writeCB2();
            }
            this.writeCB();
        }

        /**
         * Writes " /key " with surrounding spaces, so consecutive tokens stay separated.
         */
        private void writeKey(final String key)
        {
            this.writeString(new StringBuffer(" /").append(key).append(" ").toString());
        }

        /**
         * Writes the key followed by an empty [ ] pair, whatever list holds.
         */
        private void writeList(final String key, final List list)
        {
            this.writeString(new StringBuffer(" /").append(key).append(" ").toString());
            this.writeOB2();
            this.writeCB2();
        }

        /**
         * Key and value separated by two spaces. The value goes in as given, so callers add any
         * parentheses.
         */
        private void writeAttStr(final String key, final String val)
        {
            this.writeString(new StringBuffer(" /").append(key).append("  ").append(val).append(" ").toString());
        }

        private void writeAttInt(final String key, final int val)
        {
            this.writeString(new StringBuffer(" /").append(key).append("  ").append(val).append(" ").toString());
        }

        /**
         * Java's default formatting applies, so 36 is written as 36.0 and booleans as true or
         * false.
         */
        private void writeAttDouble(final String key, final double val)
        {
            this.writeString(new StringBuffer(" /").append(key).append("  ").append(val).append(" ").toString());
        }

        private void writeAttBool(final String key, final boolean val)
        {
            this.writeString(new StringBuffer(" /").append(key).append("  ").append(val).append(" ").toString());
        }

        /**
         * Array brackets; writeOB and writeCB below do the same for dictionaries.
         */
        private void writeOB2()
        {
            this.writeString(" [ ");
        }

        private void writeCB2()
        {
            this.writeString(" ] ");
        }

        private void writeOB()
        {
            this.writeString(" << ");
        }

        private void writeCB()
        {
            this.writeString(" >> ");
        }

        /**
         * Stores the low 8 bits of each char at i and advances i, with no bounds check beyond the
         * array's own.
         */
        private void writeString(String str)
        {
            for(int j = 0; j < str.length(); ++j)
            {
                this.text[this.i++] = (byte) str.charAt(j);

            }
        }

    }

}
