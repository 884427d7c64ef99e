/*
 * Loads, converts, transforms and saves raster images through static helpers built on Java2D, the
 * JAI codecs, the com.sun JPEG codec and the imagero metadata readers. Loading tries the JPEG
 * decoder first and falls back to a JAI read that is re-encoded and decoded again as JPEG, so
 * callers get a decoder-produced BufferedImage either way. Most transforms size a fresh
 * destination image from the scale factor or from rotated bounds, then run an AffineTransformOp,
 * ConvolveOp, LookupOp or ColorConvertOp into it, while toYellowTone and watermarkImage also paint
 * on the caller's image. The geometry helpers compute rotated corners and bounds without touching
 * pixels, and the only shared state used is JAI's default instance and its tile cache.
 */
package com.torberel.utils;

import com.imagero.reader.ImageReader;
import com.imagero.reader.ReaderFactory;
import com.imagero.reader.jpeg.JpegReader;
import com.imagero.reader.marker.JFIFApp13;
import com.imagero.reader.ps6.ImageResourceBlock;
import com.imagero.reader.ps6.PSDutils;
import com.imagero.reader.ps6.PsdMetadataReader;
import com.imagero.reader.tiff.ImageFileDirectory;
import com.imagero.reader.tiff.TiffReader;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageProducer;
import java.awt.image.Kernel;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.RenderedImage;
import java.awt.image.ShortLookupTable;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.swing.ImageIcon;

/**
 * Project: TorbeRel
 * Description: contains image utility methods
 */

public class ImageUtils
{
    public static final String JPEG_EXTENSION = ".jpg";
    public static final String TIFF_EXTENSION = ".tiff";
    /**
     * Holds the same string as JPEG_EXTENSION, so the default format is ".jpg" until this is
     * pointed at another constant.
     */
    public static final String DEFAULT_IMAGE_FORMAT = JPEG_EXTENSION;

    /**
     * Returns a decoded image or throws; any normal return is non-null, because getJpeg throws
     * rather than return null and the fallback path ends in getJpeg too. On the fallback path an
     * IOException, IllegalArgumentException or other RuntimeException is logged and rethrown after
     * the stream is closed.
     */
    public static BufferedImage getImage(File file) throws OutOfMemoryError, java.io.IOException, RuntimeException
    {
        BufferedImage bi = null;
        java.io.InputStream fStream = null;
        ByteArrayOutputStream bout = null;
        try
        {
            fStream = new java.io.FileInputStream(file);
            // Any exception here, including the RuntimeException getJpeg raises for undecodable
            // data or a FileNotFoundException from the stream constructor, sends control to the
            // JAI fallback below.
            bi = getJpeg(fStream);
        }
        catch (Exception excep)
        {
            try
            {
                JAI.getDefaultInstance(); // necessary to ensure those added operators are available!
                // JAI's fileload reads by path, so it can open formats the JPEG decoder rejects,
                // e.g. TIFF, which isValidImageFormat also accepts.
                bi = JAI.create("fileload", file.getAbsolutePath()).getAsBufferedImage();
                // Re-encodes at quality 0.9 and decodes the bytes again, so the returned image has
                // the layout the JPEG decoder produces; the round trip is lossy.
                bout = new ByteArrayOutputStream();
                encodeJpeg(bi, bout, 0.9f);
                bi = getJpeg(new ByteArrayInputStream(bout.toByteArray()));
            }
            // catch any errors
            catch (IOException excep2)
            {
                // Each catch closes and nulls the stream before rethrowing so the finally block
                // below sees null and does not close it a second time.
                if (fStream != null)
                {
                    try
                    {
                        fStream.close();
                        fStream = null;
                    }
                    catch (IOException e)
                    {
                        System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" + e);
                    }
                }
                System.err.println("Unable to load image!");
                bi = null;
                throw excep2;
            }
            catch (IllegalArgumentException iae)
            {
                if (fStream != null)
                {
                    try
                    {
                        fStream.close();
                        fStream = null;
                    }
                    catch (IOException e)
                    {
                        System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" + e);
                    }
                }
                throw iae;
            }
            catch (RuntimeException re)
            {
                if (fStream != null)
                {
                    try
                    {
                        fStream.close();
                        fStream = null;
                    }
                    catch (IOException e)
                    {
                        System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" + e);
                    }
                }
                System.err.println(" THE USER IS TRYING TO IMPORT A CORRUPT IMAGE " + re);
                bi = null; // trying to free up some memory
                throw re;
            }
        }
        finally
        {
            // On success getJpeg has already closed the stream; closing a closed FileInputStream
            // again has no effect.
            if (fStream != null)
            {
                try
                {
                    fStream.close();
                    fStream = null;
                }
                catch (IOException e)
                {
                    System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" + e);
                }
            }
            if (bout != null)
            {
                try
                {
                    bout.flush();
                    bout.close();
                    bout = null;
                }
                catch (IOException e)
                {
                    System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" + e);
                }
            }
        }
        return bi;
    }

    /**
     * Decode failures are caught, printed and turned into a RuntimeException because bi stays
     * null, so callers see a RuntimeException rather than the original checked exception. The
     * stream is closed only when decoding succeeds; on failure it stays open for the caller to
     * close.
     */
    public static BufferedImage getJpeg(java.io.InputStream is) throws OutOfMemoryError, java.io.IOException, RuntimeException
    {
        JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(is);
        BufferedImage bi = null;
        // catch any errors
        try
        {
            bi = decoder.decodeAsBufferedImage();
            decoder = null;
            is.close();
            is = null;
        }
        catch (Exception e)
        {
            System.err.println(" COULD NOT OPEN JPEG IMAGE " + e);
            e.printStackTrace();
        }
        catch (OutOfMemoryError ome)
        {
            // OutOfMemoryError is an Error and is not caught by the Exception clause anyway; this
            // clause rethrows it unchanged.
            throw ome;
        }
        if (bi == null)
        {
            throw new RuntimeException("COULD NOT OPEN JPEG FILE ");
        }
        return bi;
    }

    /**
     * Case-insensitive suffix test on the file name only, accepting the union of isJPEG and
     * isTIFF: "scan.Tif" gives true, "photo.png" false; the file need not exist.
     */
    public static boolean isValidImageFormat(File file)
    {
        if (file.getName().toUpperCase().endsWith(".JPEG"))
        { return true; }
        if (file.getName().toUpperCase().endsWith(".JPG"))
        { return true; }
        if (file.getName().toUpperCase().endsWith(".TIF"))
        { return true; }
        if (file.getName().toUpperCase().endsWith(".TIFF"))
        { return true; }

        return false;
    }

    /**
     * Utility method to retrieve an embedded thumbnail from a file
     * 
     * @param f
     *            the image file to retrieve the thumbnail from
     * @return the embedded thumbnail
     * @throws IOException
     */
    public static BufferedImage getEmbeddedThumb(File f) throws IOException, InterruptedException
    {
        // Returns null when the reader is neither a JPEG nor a TIFF reader, when no thumbnail is
        // found, or when the loaded thumbnail has no positive size; IOException and
        // InterruptedException propagate and any other exception is logged and also gives null.
        Image thumb = null;
        try
        {
            // The factory picks the reader from the path, and the instanceof tests below choose
            // how the thumbnail is pulled out.
            ImageReader reader = com.imagero.reader.ReaderFactory.createReader(f.toString());
            if (reader instanceof JpegReader)
            {
                thumb = ((JpegReader) reader).getJpegMetadataReader().getThumbnail();
            }
            else if (reader instanceof TiffReader)
            {
                // A TIFF with no image directories has nothing to read, so the method returns
                // before getIFD(0) is called.
                if (((TiffReader) reader).getImageCount() <= 0)
                { return null; } // no thumbnails to show
                ImageFileDirectory ifd = ((TiffReader) reader).getIFD(0);
                if (!ifd.hasThumbnail())
                { return null; }
                // Two layouts are handled: the first directory is itself the thumbnail, or its
                // first child directory holds it.
                if (ifd.isThumbnail())
                { // if current ifd is embedded thumbnail
                    thumb = Toolkit.getDefaultToolkit().createImage(ifd.getThumbnail());
                }
                else
                {
                    if (ifd.getChildCount() > 0 && ifd.getChildAt(0) instanceof ImageFileDirectory)
                    { // if current ifd contains embedded thumbanil
                        ImageFileDirectory ifd2 = (com.imagero.reader.tiff.ImageFileDirectory) ifd.getChildAt(0);
                        ImageProducer ip = ifd2.getThumbnail();
                        thumb = Toolkit.getDefaultToolkit().createImage(ip);
                    }
                }
            }
            // Covers reader types not handled above and directories whose child is not an
            // ImageFileDirectory.
            if (thumb == null)
            { return null; }// no thumbnails to show

            // Toolkit images load asynchronously, so the tracker blocks until the thumbnail
            // finishes loading before its size is read; a throwaway Frame serves as the tracker's
            // component.
            MediaTracker tracker = new MediaTracker(new java.awt.Frame());
            tracker.addImage(thumb, 0);
            tracker.waitForID(0);

            // getWidth and getHeight return -1 while a size is unknown or after a failed load, so
            // only a fully loaded thumbnail is copied.
            if (thumb != null && thumb.getHeight(null) > 0 && thumb.getWidth(null) > 0)
            {
                // The thumbnail is copied into a BufferedImage and the Toolkit image is flushed,
                // so only the copy is kept.
                BufferedImage bi = imageToBufferedImage(thumb);
                thumb.flush();
                thumb = null;
                return bi;
            }
        }
        catch (java.io.IOException ioe)
        {
            throw ioe;
        }
        catch (InterruptedException ie)
        {
            throw ie;
        }
        catch (Exception e)
        { // catch anything else and return null
            System.err.println("Error in thumbnail " + f);
            System.err.println("The value of thumb " + thumb);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the named zip entry fully into memory and builds the icon from those bytes; the
     * ZipFile is closed in every case.
     */
    public static ImageIcon getImageIconFromZipFile(File zip, String imageName) throws Exception
    {
        ZipFile zf = new ZipFile(zip);
        try
        {
            java.io.InputStream is = zf.getInputStream(zf.getEntry(imageName));
            ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
            int n = 0;
            byte[] bytes = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the entry.
            while ((n = is.read(bytes)) != -1)
            {
                bout.write(bytes, 0, n);
            }
            bout.flush();
            return new ImageIcon(bout.toByteArray());
        }
        finally
        {
            // Closing the ZipFile also closes the entry stream it returned, so that stream needs
            // no separate close.
            zf.close();
        }
    }

    /**
     * The image must be fully loaded, since an unknown width or height of -1 makes image creation
     * fail. The target comes from the default screen configuration, and createCompatibleImage(w,
     * h) gives an opaque image, so any alpha in i is lost; in a headless environment
     * getDefaultScreenDevice throws HeadlessException.
     */
    public static BufferedImage imageToBufferedImage(Image i)
    {
        BufferedImage bi = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().createCompatibleImage(i.getWidth(null), i.getHeight(null));
        bi.getGraphics().drawImage(i, 0, 0, null);
        return bi;
    }

    /**
     * Upper-cases before testing, so "a.Jpeg" and "A.JPG" both match.
     */
    public static boolean isJPEG(String fileName)
    {
        fileName = fileName.toUpperCase();
        return fileName.endsWith(".JPG") || fileName.endsWith(".JPEG");
    }

    public static boolean isTIFF(String fileName)
    {
        fileName = fileName.toUpperCase();
        return fileName.endsWith(".TIF") || fileName.endsWith(".TIFF");
    }

    /**
     * Scales the image using JAI.
     */
    public static BufferedImage scaleImageJAI(RenderedImage image, double scale)
    {
        // Nearest-neighbour interpolation: pixels are copied rather than blended, which is fast
        // but blocky when enlarging.
        Interpolation interp = Interpolation.getInstance(Interpolation.INTERP_NEAREST);
        ParameterBlock params = new ParameterBlock();
        params.addSource(image);
        // The "scale" operation takes its parameters in order: x scale, y scale, x translation, y
        // translation, interpolation; both translations are zero so the result stays at the
        // origin.
        params.add((float) scale);
        params.add((float) scale);
        params.add(0.0F);
        params.add(0.0F);
        params.add(interp);
        return JAI.create("scale", params).getAsBufferedImage();
    }

    /**
     * This method scales the input image. The original image cannot necessarily
     * be tiled.
     */
    public static BufferedImage scaleImage(BufferedImage img, double scale)
    {
        // create the transform
        AffineTransform aForm = AffineTransform.getScaleInstance(scale, scale);

        // interpolation hints -- must use
        // AffineTransformOp.TYPE_BILINEAR or TYPE_BICUBIC
        // for interpolation to actually take place. Otherwise just NN
        AffineTransformOp aOp = new AffineTransformOp(aForm, AffineTransformOp.TYPE_BILINEAR);

        // create the new image
        int intW = (int) Math.round(img.getWidth() * scale);
        // Sizes are rounded, e.g. width 1001 at scale 0.5 gives Math.round(500.5) = 501.
        int intH = (int) Math.round(img.getHeight() * scale);

        // The destination copies the source type, so a source of TYPE_CUSTOM makes this
        // constructor throw IllegalArgumentException.
        BufferedImage bi = new BufferedImage(intW, intH, img.getType());
        // filter maps the source through the transform into bi; pixels that land outside bi are
        // clipped.
        return aOp.filter(img, bi);
    }

    /**
     * This method scales the input image. The original image cannot necessarily
     * be tiled.
     */
    public static BufferedImage scaleImage(BufferedImage img, double scaleX, double scaleY)
    {
        // create the transform
        AffineTransform aForm = AffineTransform.getScaleInstance(scaleX, scaleY);

        // interpolation hints -- must use
        // AffineTransformOp.TYPE_BILINEAR or TYPE_BICUBIC
        // for interpolation to actually take place. Otherwise just NN
        AffineTransformOp aOp = new AffineTransformOp(aForm, AffineTransformOp.TYPE_BILINEAR);

        // create the new image
        int intW = (int) Math.round(img.getWidth() * scaleX);
        // Each axis is scaled on its own, e.g. 800x600 with scaleX 0.5 and scaleY 2 gives
        // 400x1200, so the aspect ratio can change.
        int intH = (int) Math.round(img.getHeight() * scaleY);

        BufferedImage bi = new BufferedImage(intW, intH, img.getType());
        return aOp.filter(img, bi);
    }

    /**
     * This method scales the input image. The original image cannot necessarily
     * be tiled.
     */
    public static BufferedImage scaleImageBicubic(BufferedImage img, double scale)
    {
        // create the transform
        AffineTransform aForm = AffineTransform.getScaleInstance(scale, scale);
        // Built from RenderingHints, the op takes its interpolation type from this hint, here
        // bicubic.
        RenderingHints rh = new RenderingHints(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        // interpolation hints -- must use
        // AffineTransformOp.TYPE_BILINEAR or TYPE_BICUBIC
        // for interpolation to actually take place. Otherwise just NN
        AffineTransformOp aOp = new AffineTransformOp(aForm, rh);

        // create the new image
        int intW = (int) Math.round(img.getWidth() * scale);
        // Same rounding and same-type destination rule as scaleImage, so TYPE_CUSTOM sources are
        // rejected here too.
        int intH = (int) Math.round(img.getHeight() * scale);

        BufferedImage bi = new BufferedImage(intW, intH, img.getType());
        return aOp.filter(img, bi);
    }

    /**
     * This method scales the input image. The original image cannot necessarily
     * be tiled.
     */
    public static BufferedImage scaleImageBicubic(BufferedImage img, double scaleW, double scaleH)
    {

        // create the transform
        AffineTransform aForm = AffineTransform.getScaleInstance(scaleW, scaleH);
        // interpolation hints -- must use
        // AffineTransformOp.TYPE_BILINEAR or TYPE_BICUBIC
        // for interpolation to actually take place. Otherwise just NN
        RenderingHints rh = new RenderingHints(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // Bicubic interpolation comes from the hint, with independent width and height factors.
        AffineTransformOp aOp = new AffineTransformOp(aForm, rh);

        // create the new image
        int intW = (int) Math.round(img.getWidth() * scaleW);
        // E.g. 640x480 with scaleW 1.5 and scaleH 0.5 gives 960x240.
        int intH = (int) Math.round(img.getHeight() * scaleH);

        BufferedImage bi = new BufferedImage(intW, intH, img.getType());
        return aOp.filter(img, bi);
    }

    public static BufferedImage scaleImageHQ(BufferedImage img, double scale)
    {
        // Grayscale images go through the bicubic AffineTransformOp path instead of the
        // smooth-scaling path below.
        if (img.getType() == BufferedImage.TYPE_BYTE_GRAY)
        { return scaleImageBicubic(img, scale); }
        // Rounds through float, e.g. 640 at scale 0.3 gives 192.
        int w = Math.round((float) (img.getWidth() * scale));
        int h = Math.round((float) (img.getHeight() * scale));
        // SCALE_SMOOTH picks a smoothing algorithm, and the scaled image is drawn into a new image
        // of the source type.
        java.awt.Image i = img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH);
        BufferedImage bi = new BufferedImage(i.getWidth(null), i.getHeight(null), img.getType());
        java.awt.Graphics2D g2 = (java.awt.Graphics2D) bi.getGraphics();
        g2.drawImage(i, 0, 0, null);
        // Disposing releases the Graphics resources; the drawn pixels stay in bi.
        g2.dispose();
        g2 = null;
        return bi;
    }

    /**
     * Fills a size x size array in row-major order, with y as the row: kernel[x + y * size].
     * Indices start at 0, so the largest weight sits at index 0 and weights fall toward size - 1;
     * they are not normalised to sum to 1. With sigma 1 and size 2: coefficient 1/(2*pi) is about
     * 0.159, so kernel[0] is about 0.159, kernel[1] and kernel[2] about 0.0965 (times e^-0.5), and
     * kernel[3] about 0.0585 (times e^-1).
     */
    public static float[] gaussian2D(double sigma, int size)
    {
        double coefficient = (1 / (2 * Math.PI * sigma * sigma));
        float[] kernel = new float[size * size];

        for (int x = 0; x < size; x++)
        {
            for (int y = 0; y < size; y++)
            {
                // x * x + y * y is an int sum, but dividing by a double makes the exponent
                // fractional, e.g. -0.5 for x = 1, y = 0, sigma = 1.
                double exponent = -((x * x + y * y) / (2 * sigma * sigma));
                kernel[x + y * size] = (float) (coefficient * Math.pow(Math.E, exponent));
            }
        }

        return kernel;

    }

    /**
     * Writes an uncompressed-parameter TIFF through the JAI codec with default TIFFEncodeParam
     * settings; the file is created or truncated first.
     */
    public static void saveAsTIFF(RenderedImage image, File file) throws IOException
    {
        ImageEncoder encoder;

        OutputStream out = new FileOutputStream(file);
        try
        {
            TIFFEncodeParam param = new TIFFEncodeParam();

            // Get a TIFF encoder and encode the image.
            encoder = ImageCodec.createImageEncoder("TIFF", out, param);
            encoder.encode(image);
            out.flush();
        }
        finally
        {
            // Runs even when encoding throws, so the file handle is released, though the file may
            // be left partly written.
            out.close();
        }
    }

    /**
     * Uses the JAI JPEG codec with its default parameters, unlike saveJPEG, which uses the com.sun
     * codec with an explicit quality.
     */
    public static void saveAsJPEG(RenderedImage image, File file) throws IOException
    {
        ImageEncoder encoder;

        OutputStream out = new FileOutputStream(file);
        try
        {
            com.sun.media.jai.codec.JPEGEncodeParam param = new com.sun.media.jai.codec.JPEGEncodeParam();

            // Get a JPEG encoder and encode the image.
            encoder = ImageCodec.createImageEncoder("JPEG", out, param);
            encoder.encode(image);
            out.flush();
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Writes a zip holding one entry named zipEntryName whose content is the TIFF encoding of the
     * image.
     */
    public static void saveAndZipTIFF(RenderedImage image, File file, String zipEntryName) throws IOException
    {
        ImageEncoder encoder;

        OutputStream out = new FileOutputStream(file);
        try
        {
        ZipEntry ze = new ZipEntry(zipEntryName);
        ZipOutputStream zout = new ZipOutputStream(out);
        zout.putNextEntry(ze);
        TIFFEncodeParam param = new TIFFEncodeParam();

        // Get a TIFF encoder and encode the image.
        encoder = ImageCodec.createImageEncoder("TIFF", zout, param);
        encoder.encode(image);
        zout.flush();
        zout.closeEntry();
        // Closing the zip stream writes the zip directory and closes out; the later out.close() on
        // an already closed FileOutputStream has no effect.
        zout.close();
        }
        finally
        {
            out.close();
        }

    }

    /**
     * perform a cleanup on JAI's tile cache
     */
    public static void flushJAICache()
    {
        // Frees tiles JAI has cached for earlier operations, such as the fileload reads above;
        // later JAI operations recompute tiles as needed.
        JAI.getDefaultInstance().getTileCache().flush();
    }

    /**
     * Paints a buffered image from the image
     */
    public BufferedImage createBufferedImage(java.awt.Image i, java.awt.Component iObs)
    {
        // An instance method, so it needs an ImageUtils object. Component.createImage returns null
        // when the component is not displayable, so iObs must be displayable for the cast and the
        // drawing to succeed.
        BufferedImage bi = (BufferedImage) iObs.createImage(i.getWidth(iObs), i.getHeight(iObs));
        Graphics2D g = bi.createGraphics();
        g.drawImage(i, 0, 0, iObs);
        return bi;
    }

    /**
     * quality is passed to encodeJpeg, which treats 0 to 1 as lowest to highest quality.
     */
    public static void saveJPEG(BufferedImage bi, File file, float quality) throws java.io.IOException
    {
        OutputStream out = new FileOutputStream(file);
        try
        {
            // encodeJpeg closes out itself; the close in the finally block still releases the file
            // if encoding throws first.
            encodeJpeg(bi, out, quality);
        }
        finally
        {
            out.close();
        }

        bi.flush();
        // Clears only the local parameter; the caller's reference is unaffected.
        bi = null;
    }

    public static void encodeJpeg(BufferedImage bi, OutputStream out, float quality) throws java.io.IOException
    {
        // setQuality's second argument forces baseline-compatible quantisation tables. Because of
        // the out.close() below, the caller's stream cannot be written to afterwards; for the
        // ByteArrayOutputStream used by getImage, close has no effect.
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bi);
        param.setQuality(quality, true);
        encoder.setJPEGEncodeParam(param);
        encoder.encode(bi);
        out.flush();
        out.close();
        encoder = null;
        param = null;
    }

    /**
     * Encodes to JPEG in memory with the encoder's default parameters for this image; no quality
     * is set.
     */
    public static byte[] toBytes(BufferedImage img) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(img);
        encoder.setJPEGEncodeParam(param);
        encoder.encode(img);
        out.flush();
        out.close();
        // toByteArray still works after close because closing a ByteArrayOutputStream has no
        // effect.
        return out.toByteArray();
    }

    /**
     * Draws the original into a new image of the same type and size, so the copy does not share
     * pixel data; TYPE_CUSTOM sources make the constructor throw.
     */
    public static BufferedImage copyImage(BufferedImage original)
    {
        BufferedImage bi = new BufferedImage(original.getWidth(), original.getHeight(), original.getType());
        ((Graphics2D) bi.getGraphics()).drawImage(original, 0, 0, null);
        return bi;
    }

    public static BufferedImage toBlackAndWhite(BufferedImage img)
    {
        // Drawing into a TYPE_BYTE_GRAY image makes Java2D convert each pixel to one gray byte;
        // any alpha is dropped.
        BufferedImage bi = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        ((Graphics2D) bi.getGraphics()).drawImage(img, 0, 0, null);
        return bi;
    }

    public static BufferedImage toBlackAndWhitePSD(BufferedImage img)
    {
        // Converts through the gray colour space; with a null destination, filter creates a
        // suitable new image rather than writing into img.
        ColorConvertOp cOp = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), new RenderingHints(null));
        return cOp.filter(img, null);
    }

    /**
     * Converts to gray, widens to TYPE_INT_RGB so each pixel has equal R, G and B values, then
     * looks each band up in its own row of the sepia table. A gray value g therefore becomes red
     * lut[0][g], green lut[1][g] and blue lut[2][g].
     */
    public static BufferedImage toSepia(BufferedImage img)
    {
        img = toBlackAndWhite(img);
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D) out.getGraphics();
        g2.drawImage(img, 0, 0, null);
        g2.dispose();
        out.flush();
        img.flush();
        LookupTable lut = createSepiaLUT();
        // A null hints argument means default rendering; with a null destination, filter allocates
        // the output image.
        LookupOp lo = new LookupOp(lut, null);
        return lo.filter(out, null);
    }

    /**
     * Method to read in an image from a file using JAI, but the images are read
     * in as a BufferedImages of type DataBuffer.TYPE_INT
     * 
     * @param file
     *            the image file to read
     * @return the image as a BufferedImage of type TYPE_INT
     * @throws OutOfMemoryError
     * @throws java.io.IOException
     */
    public static BufferedImage getImageNoJPEGEncodingTiffs(File file) throws OutOfMemoryError,
            java.io.IOException, Exception
    {
        // Reads through JAI only, without the JPEG re-encode that getImage applies, so TIFF pixels
        // are not JPEG-compressed. Any failure is logged and rethrown.
        BufferedImage bi = null;
        java.io.InputStream fStream = null;
        ByteArrayOutputStream bout = null;
        try
        {
            JAI.getDefaultInstance(); // necessary to ensure those added
                                        // operators are available!
            bi = JAI.create("fileload", file.getAbsolutePath()).getAsBufferedImage();
        }
        // catch any errors
        catch (Exception excep2)
        {
            System.err.println("Unable to load image!");
            bi = null;
            throw excep2;
        }
        finally
        {
            if (fStream != null)
            {
                try
                {
                    fStream.close();
                    fStream = null;
                }
                catch (IOException e)
                {
                    System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" + e);
                }
            }
            if (bout != null)
            {
                try
                {
                    bout.flush();
                    bout.close();
                    bout = null;
                }
                catch (IOException e)
                {
                    System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" + e);
                }
            }
        }
        // Copies into TYPE_INT_ARGB so callers get int-packed pixels with an alpha channel
        // whatever layout JAI produced.
        BufferedImage b2 = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        b2.getGraphics().drawImage(bi, 0, 0, null);

        return b2;
    }

    /**
     * Rewrites every pixel of img in place as a tinted gray, then returns a new sharpened copy;
     * the caller's image is therefore changed as well.
     */
    public static BufferedImage toYellowTone(BufferedImage img)
    {
        double tintR = 80;
        double tintG = 43;
        double tintB = -23;

        double rateR = 0.29;
        double rateG = 0.387;
        double rateB = 0.000014;

        double whiteness = -30;

        int w = img.getWidth();
        int h = img.getHeight();
        for (int cth = 0; cth < h; cth++)
        {
            for (int ctw = 0; ctw < w; ctw++)
            {
                // Retrieving contents of a pixel
                java.awt.Color c = new java.awt.Color(img.getRGB(ctw, cth));

                // Creating new pixel value based on a weighted sum of RGB
                // (creates a grayscale image)
                int new_color = (int) Math.min(255, Math.abs(c.getRed() * rateR + c.getGreen() * rateG + c.getBlue() * rateB)
                        + whiteness);

                // new color density for each basic color (r, g, b)
                int r = (int) Math.min(255, new_color + tintR);
                // Each channel is capped at 255 here and floored at 0 below. A black pixel gives
                // new_color = -30, so r = 50, g = 13 and b = -53, which is clamped to 0.
                int g = (int) Math.min(255, new_color + tintG);
                int b = (int) Math.min(255, new_color + tintB);

                r = (r < 0) ? 0 : r;
                g = (g < 0) ? 0 : g;
                b = (b < 0) ? 0 : b;

                // modifying the picture pixel
                img.setRGB(ctw, cth, new java.awt.Color(r, g, b).getRGB());
            }
        }
        // Weights sum to 1 (5 - 4), so flat areas keep their value while edges are exaggerated;
        // EDGE_NO_OP copies the one-pixel border unchanged.
        float[] SHARPEN3x3 =
        { 0.f, -1.f, 0.f, -1.f, 5.f, -1.f, 0.0f, -1.f, 0.f };
        Kernel kernel = new Kernel(3, 3, SHARPEN3x3);
        ConvolveOp cop = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);

        return cop.filter(img, null);
    }

    /**
     * Returns null when no profile is found or the reader type is not handled. For JPEG, the ICC
     * data from the metadata reader is tried first, with only its first element passed to
     * ICC_Profile; if that throws, the exception is printed and the resource blocks of the first
     * APP13 marker are searched instead.
     */
    public static ICC_Profile getICCProfile(File file) throws IOException
    {
        ImageReader reader = ReaderFactory.createReader(file.getAbsolutePath());
        if (reader instanceof JpegReader)
        {
            try
            {
                byte[][] profileData = ((JpegReader) reader).getJpegMetadataReader().getICCProfile();
                return ICC_Profile.getInstance(profileData[0]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // 1039 is the resource id of an embedded ICC profile
            JFIFApp13[] app13s = ((JpegReader) reader).getJpegMetadataReader().getICC();
            if (app13s.length > 0)
            {
                ImageResourceBlock[] iccBlocks = app13s[0].getIRBs(1039);
                if (iccBlocks.length > 0) { return ICC_Profile.getInstance(iccBlocks[0].getData()); }
            }
        }
        else if (reader instanceof TiffReader)
        {
            // For TIFF only the first directory's resource blocks are searched, and the first
            // matching block is used.
            ImageResourceBlock[] blocks = ((TiffReader) reader).getIFD(0).getIRBs();
            ImageResourceBlock[] iccBlocks = PSDutils.getIRBs(blocks, new int []{1039});
            if (iccBlocks.length > 0) { return ICC_Profile.getInstance(iccBlocks[0].getData()); }
        }
        else if (reader instanceof PsdMetadataReader)
        {
            // PSD files are searched the same way, through the reader's resource blocks.
            ImageResourceBlock[] iccBlocks = PSDutils.getIRBs((PsdMetadataReader) reader,
                    new int []{1039});
            if (iccBlocks.length > 0) { return ICC_Profile.getInstance(iccBlocks[0].getData()); }
        }
        return null;
    }

    /**
     * Method to rotate a buffered image 90 degrees clockwise or counter
     * clockwise
     * 
     * @param img
     *            the buffered image to rotate
     * @param right
     *            is true if the image is to be rotated 90 degrees clockwise,
     *            otherwise it is rotated counter clockwise
     * @return the rotated image
     */
    public static BufferedImage rotate(BufferedImage img, boolean right)
    {
        // create the transform
        AffineTransform aForm = new AffineTransform();
        // The translation moves the rotated image back into positive coordinates. For a 400x300
        // image turned right, a source point (x, y) goes to (300 - y, x), which fills a 300x400
        // target; turned left, it goes to (y, 400 - x).
        double ang = Math.PI / 2;
        if (!right)
        {
            ang *= -1;
        }
        aForm.rotate(ang);
        if (right)
        {
            aForm.translate(0, -1 * img.getHeight());
        }
        else
        {
            aForm.translate(-1 * img.getWidth(), 0);
        }
        // interpolation hints -- must use
        // AffineTransformOp.TYPE_BILINEAR or TYPE_BICUBIC
        // for interpolation to actually take place. Otherwise just NN
        AffineTransformOp aOp = new AffineTransformOp(aForm, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

        // create the new image

        BufferedImage bi = new BufferedImage(img.getHeight(), img.getWidth(), img.getType());

        // Width and height are swapped in the destination; its type matches the source, so
        // TYPE_CUSTOM sources make the constructor throw.
        return aOp.filter(img, bi);
    }

    public static BufferedImage rotateImage(BufferedImage img, float ang)
    {
        // Uses the rounded bounds of the rotated rectangle, e.g. 400x300 at 45 degrees gives
        // 495x495.
        Dimension dim = getRotatedImageDimensions(img.getWidth(), img.getHeight(), ang);
        // offset and image by the difference so that it is centered in
        // the new bounds.
        double x = (dim.getWidth() - img.getWidth()) / 2;
        double y = (dim.getHeight() - img.getHeight()) / 2;
        BufferedImage bi = new BufferedImage((int) dim.getWidth(), (int) dim.getHeight(), img.getType());
        AffineTransform aForm = new AffineTransform();
        aForm.rotate(Math.toRadians(ang), dim.getWidth() / 2, dim.getHeight() / 2);
        // The transform first shifts the image so it is centred in the new canvas, then rotates it
        // about the canvas centre; for 400x300 at 90 degrees the canvas is 300x400 and the shift
        // is (-50, 50).
        aForm.translate(x, y);
        // Canvas areas the rotated source does not cover stay zero, which is black for opaque
        // types and transparent for types with alpha.
        return new AffineTransformOp(aForm, AffineTransformOp.TYPE_BILINEAR).filter(img, bi);
    }

    public static BufferedImage rotateImage(BufferedImage img, float ang, Color c)
    {
        Dimension dim = getRotatedImageDimensions(img.getWidth(), img.getHeight(), ang);
        // offset and image by the difference so that it is centered in
        // the new bounds.
        double x = (dim.getWidth() - img.getWidth()) / 2;
        double y = (dim.getHeight() - img.getHeight()) / 2;
        BufferedImage bi = new BufferedImage((int) dim.getWidth(), (int) dim.getHeight(), img.getType());
        // Painting c first means the corners the rotated source does not cover keep that colour
        // instead of zero; a null c keeps the default.
        if (c != null)
        {
            Graphics2D g2 = bi.createGraphics();
            g2.setColor(c);
            g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            g2.dispose();
        }
        AffineTransform aForm = new AffineTransform();
        aForm.rotate(Math.toRadians(ang), dim.getWidth() / 2, dim.getHeight() / 2);
        aForm.translate(x, y);
        return new AffineTransformOp(aForm, AffineTransformOp.TYPE_BILINEAR).filter(img, bi);
    }

    /**
     * A non-null rotatedBounds replaces the computed size, so the image can be placed on a larger
     * or smaller canvas and is still centred.
     */
    public static BufferedImage rotateImage(BufferedImage img, float ang, Dimension rotatedBounds)
    {
        Dimension dim = null;
        if (rotatedBounds != null)
        {
            dim = rotatedBounds;
        }
        else
        {
            dim = getRotatedImageDimensions(img.getWidth(), img.getHeight(), ang);
        }
        // offset and image by the difference so that it is centered in
        // the new bounds.
        double x = (dim.getWidth() - img.getWidth()) / 2;
        double y = (dim.getHeight() - img.getHeight()) / 2;
        // Always TYPE_INT_ARGB whatever the source type, so uncovered corners are fully
        // transparent.
        BufferedImage bi = new BufferedImage((int) dim.getWidth(), (int) dim.getHeight(), BufferedImage.TYPE_INT_ARGB);
        AffineTransform aForm = new AffineTransform();
        aForm.rotate(Math.toRadians(ang), dim.getWidth() / 2, dim.getHeight() / 2);
        aForm.translate(x, y);
        return new AffineTransformOp(aForm, AffineTransformOp.TYPE_BILINEAR).filter(img, bi);
    }

    /**
     * Rotates the four corners, taken relative to the centre at (+-w/2, +-h/2), by the negated
     * angle and measures the spread of their sorted x and y values. For 400x300 at 90 degrees the
     * x values span -150..150 and the y values -200..200, giving 300x400; at 45 degrees both
     * extents are 700 * 0.7071, about 494.97, which rounds to 495.
     */
    public static Dimension getRotatedImageDimensions(double imgW, double imgH, double rotation)
    {
        double dbW = imgW / 2;
        double dbH = imgH / 2;
        double[] dbXPTS = new double[4];
        double[] dbYPTS = new double[4];

        double deg = Math.toRadians(rotation * -1.);
        double dbCos = Math.cos(deg);
        double dbSin = Math.sin(deg);

        dbXPTS[0] = ((dbCos * -dbW) - (dbSin * dbH));
        dbYPTS[0] = ((dbSin * -dbW) + (dbCos * dbH));
        dbXPTS[1] = ((dbCos * dbW) - (dbSin * dbH));
        dbYPTS[1] = ((dbSin * dbW) + (dbCos * dbH));
        dbXPTS[2] = ((dbCos * dbW) - (dbSin * -dbH));
        dbYPTS[2] = ((dbSin * dbW) + (dbCos * -dbH));
        dbXPTS[3] = ((dbCos * -dbW) - (dbSin * -dbH));
        dbYPTS[3] = ((dbSin * -dbW) + (dbCos * -dbH));
        Arrays.sort(dbXPTS);
        Arrays.sort(dbYPTS);
        double dbNewImageWidth = dbXPTS[3] - dbXPTS[0];
        double dbNewImageHeight = dbYPTS[3] - dbYPTS[0];
        // Rounding also absorbs the tiny error from cos(90 degrees) not being exactly zero.
        return new Dimension((int) Math.round(dbNewImageWidth), (int) Math.round(dbNewImageHeight));
    }

    public static Dimension getRotatedImageDimensions(double imgW, double imgH, double rotation, double centerX,
            double centerY)
    {

        // Here centerX and centerY stand in for the half-width and half-height, so the corners are
        // at (+-centerX, +-centerY).
        double dbW = centerX;
        double dbH = centerY;
        double[] dbXPTS = new double[4];
        double[] dbYPTS = new double[4];

        double deg = Math.toRadians(rotation * -1.);
        double dbCos = Math.cos(deg);
        double dbSin = Math.sin(deg);

        dbXPTS[0] = ((dbCos * -dbW) - (dbSin * dbH));
        dbYPTS[0] = ((dbSin * -dbW) + (dbCos * dbH));
        dbXPTS[1] = ((dbCos * dbW) - (dbSin * dbH));
        dbYPTS[1] = ((dbSin * dbW) + (dbCos * dbH));
        dbXPTS[2] = ((dbCos * dbW) - (dbSin * -dbH));
        dbYPTS[2] = ((dbSin * dbW) + (dbCos * -dbH));
        dbXPTS[3] = ((dbCos * -dbW) - (dbSin * -dbH));
        dbYPTS[3] = ((dbSin * -dbW) + (dbCos * -dbH));
        Arrays.sort(dbXPTS);
        Arrays.sort(dbYPTS);
        double dbNewImageWidth = dbXPTS[3] - dbXPTS[0];
        double dbNewImageHeight = dbYPTS[3] - dbYPTS[0];
        // Floors instead of rounding, so 494.97 gives 494 here but 495 in the variant above.
        return new Dimension((int) Math.floor(dbNewImageWidth), (int) Math.floor(dbNewImageHeight));
    }

    /**
     * Rotates the corners about the rectangle's centre and returns them in order: (minX, minY),
     * (maxX, minY), (maxX, maxY), (minX, maxY). In the y-down Java2D space a positive angle turns
     * clockwise on screen.
     */
    public static Point2D[] getRotatedPoints(Rectangle2D unrotatedRect, double rotation)
    {
        double transX = unrotatedRect.getX() + unrotatedRect.getWidth() / 2;
        double transY = unrotatedRect.getY() + unrotatedRect.getHeight() / 2;
        AffineTransform at = new AffineTransform();
        at.rotate(Math.toRadians(rotation), transX, transY);
        Rectangle2D r = unrotatedRect;
        Point2D[] pts =
        {new Point2D.Double(r.getMinX(), r.getMinY()), new Point2D.Double(r.getMaxX(), r.getMinY()),
         new Point2D.Double(r.getMaxX(), r.getMaxY()), new Point2D.Double(r.getMinX(), r.getMaxY())};
        Point2D[] pts2 = new Point2D[4];
        at.transform(pts, 0, pts2, 0, 4);
        return pts2;
    }

    /**
     * Returns the axis-aligned box around the rotated corners. Rect (0, 0, 100, 50) at 90 degrees
     * about its centre (50, 25) sends the corners to x 25..75 and y -25..75, giving (25, -25, 50,
     * 100).
     */
    public static Rectangle2D getRotatedBounds(Rectangle2D unrotatedRect, double rotation)
    {
        double transX = unrotatedRect.getX() + unrotatedRect.getWidth() / 2;
        double transY = unrotatedRect.getY() + unrotatedRect.getHeight() / 2;
        AffineTransform at = new AffineTransform();
        at.rotate(Math.toRadians(rotation), transX, transY);
        Rectangle2D r = unrotatedRect;
        double[] pts =
        {r.getMinX(), r.getMinY(), r.getMaxX(), r.getMinY(), r.getMaxX(), r.getMaxY(), r.getMinX(), r.getMaxY()};
        double[] pts2 = new double[8];
        at.transform(pts, 0, pts2, 0, 4);
        double[] xpts =
        {pts2[0], pts2[2], pts2[4], pts2[6]};
        double[] ypts =
        {pts2[1], pts2[3], pts2[5], pts2[7]};
        Arrays.sort(xpts);
        Arrays.sort(ypts);
        // After sorting, index 3 holds the maximum and index 0 the minimum, so each width and
        // height is the full spread.
        return new Rectangle2D.Double(xpts[0], ypts[0], Math.abs(xpts[3] - xpts[0]), Math.abs(ypts[3] - ypts[0]));
    }

    /**
     * Crop image according to input rectangle
     */
    public static BufferedImage crop(BufferedImage bi, java.awt.geom.Rectangle2D rect)
    {
        // The rectangle's x, y, width and height are each rounded: (10.4, 20.6, 100.5, 50.2) gives
        // a subimage at (10, 21) of size 101x50. getSubimage shares pixel data with bi, and a
        // region outside bi throws RasterFormatException.
        int x0 = Math.round((float) rect.getX());
        int x1 = Math.round((float) rect.getWidth());
        int y0 = Math.round((float) rect.getY());
        int y1 = Math.round((float) rect.getHeight());

        return bi.getSubimage(x0, y0, x1, y1);
    }

    public static BufferedImage crop(BufferedImage img, float x0, float y0, float x1, float y1)
    {
        //x0, y0, x1, y1 is a normalized form (0-1)
        return img.getSubimage((int) (x0 * img.getWidth()), (int) (y0 * img.getHeight()),
                (int) ((x1 - x0) * img.getWidth()), (int) ((y1 - y0) * img.getHeight()));
    }

    /**
     * swap a file extension out relplacing it with the parameter extension and
     * return the new file
     */
    public static File swapFileExtension(File file, String extension)
    {
        // isDirectory is false for a path that does not exist, so such paths are still renamed.
        if (file.isDirectory())
        { return null; }
        String name = file.getName();
        // Only the text after the last dot is replaced: "photo.old.tif" with ".jpg" becomes
        // "photo.old.jpg". A name with no dot makes lastIndexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        name = name.substring(0, name.lastIndexOf(".")) + extension;
        // A null parent makes File treat the name as a plain relative path.
        return new File(file.getParentFile(), name);
    }

    /**
     * Method to return a valid size for an image to be fit to a specified
     * dimension
     * 
     * @param dimImage
     *            the actual dimensions of the image
     * @param dimFit
     *            the dimensions you wish to fit the image to
     * @return the largest size the image can fit into the fit dimension while
     *         keeping it's aspect ratio
     */
    public static Dimension fitImageDimension(Dimension dimImage, Dimension dimFit)
    {
        // Compares aspect ratios to choose which side is limited by the fit box. A 1600x1200 image
        // in an 800x800 box is wider, so it becomes 800x600; a 600x1200 image becomes 400x800.
        // Results are truncated, and smaller images are enlarged as well.
        double dbImageAR = dimImage.getWidth() / dimImage.getHeight();
        double dbPaneAR = dimFit.getWidth() / dimFit.getHeight();
        Dimension dimReturn = new Dimension();
        if (dbImageAR > dbPaneAR)
        {
            dimReturn.width = dimFit.width;
            dimReturn.height = (int) (dimFit.getWidth() * dimImage.getHeight() / dimImage.getWidth());
        }
        else
        {
            dimReturn.width = (int) (dimFit.getHeight() * dimImage.getWidth() / dimImage.getHeight());
            dimReturn.height = dimFit.height;
        }
        return dimReturn;
    }

    public static BufferedImage watermarkImage(BufferedImage bi, String mark, float opacity)
    {
        // A markLocation of 2 places the text baseline at half the image height.
        return watermarkImage(bi, mark, opacity, 2D);
    }

    /**
     * Draws on bi itself and returns the same object. opacity must be 0 to 1 or
     * AlphaComposite.getInstance throws IllegalArgumentException.
     */
    public static BufferedImage watermarkImage(BufferedImage bi, String mark, float opacity, double markLocation)
    {
        double w = bi.getWidth();
        double h = bi.getHeight();
        Graphics2D g2 = bi.createGraphics();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        // Font size is one seventh of the longer side, e.g. 1400x900 gives 200.
        int fontSize = w > h ? (int) w : (int) h;
        fontSize /= 7;
        Font thisFont = new Font("Monotype Corsiva", Font.BOLD, fontSize);
        // A different font family is chosen when SystemPreferences.isMac is set.
        if (SystemPreferences.isMac)
        {
            thisFont = new Font("Apple Chancery", Font.BOLD, fontSize);
        }
        g2.setFont(thisFont);
        g2.setColor(Color.white);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        FontMetrics metrics = g2.getFontMetrics();
        // Centred horizontally from the measured string width; the baseline sits at h /
        // markLocation, so 4 puts it a quarter of the way down.
        g2.drawString(mark, (int) (w / 2 - metrics.stringWidth(mark) / 2), (int) (h / markLocation));
        return bi;
    }

    public static BufferedImage sharpenImage(BufferedImage in)
    {
        // Same kernel as in toYellowTone: a uniform area of 100 stays 100, while a centre pixel of
        // 120 among neighbours of 100 becomes 600 - 400 = 200.
        float[] SHARPEN3x3 =
        { 0.f, -1.f, 0.f, -1.f, 5.f, -1.f, 0.0f, -1.f, 0.f };
        Kernel kernel = new Kernel(3, 3, SHARPEN3x3);
        ConvolveOp cop = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
        return cop.filter(in, null);
    }

    /**
     * Add a watermark to a demo image
     */
    public static BufferedImage addDemoWatermark(BufferedImage bi)
    {
        // Uses watermarkImage's defaults, so "Demo" is drawn at half opacity across the vertical
        // middle of bi, changing it in place.
        return watermarkImage(bi, "Demo", 0.5f);
    }

    public static LookupTable createSepiaLUT()
    {
        // One row per band, used as red, green and blue output in that order when the table is
        // applied to an RGB image.
        short[][] lut =
        { {37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 38, 38, 39, 39, 40, 40, 42, 42, 43, 44, 46, 47,
                47, 48, 49, 51, 52, 52, 53, 54, 54, 56, 56, 58, 59, 59, 62, 63, 63, 64, 66, 66, 67, 68, 70, 71, 72, 75,
                75, 76, 77, 78, 80, 81, 82, 83, 84, 86, 87, 88, 89, 91, 92, 93, 93, 93, 95, 97, 97, 99, 100, 101, 102,
                103, 104, 105, 106, 106, 107, 108, 110, 111, 111, 112, 113, 114, 116, 118, 119, 120, 120, 120, 121, 123,
                125, 126, 126, 128, 128, 129, 130, 130, 131, 133, 133, 135, 135, 136, 138, 138, 140, 141, 141, 145, 146,
                147, 147, 147, 149, 150, 152, 153, 154, 155, 156, 156, 157, 159, 160, 161, 161, 162, 163, 165, 166, 167,
                168, 169, 170, 171, 173, 174, 174, 174, 174, 175, 176, 177, 178, 179, 180, 180, 180, 181, 182, 183, 183,
                183, 183, 184, 184, 185, 186, 186, 186, 187, 188, 188, 188, 190, 191, 191, 192, 192, 192, 192, 193, 193,
                194, 194, 195, 195, 196, 196, 198, 199, 199, 199, 200, 200, 201, 201, 201, 202, 202, 202, 202, 203, 204,
                204, 204, 205, 206, 207, 207, 207, 208, 208, 208, 209, 210, 210, 210, 210, 211, 212, 212, 213, 213, 215,
                215, 216, 216, 216, 217, 217, 218, 218, 218, 218, 218, 218, 218, 218, 218, 218, 218, 218, 218, 218, 218,
                218, 218,
                218, 218, 218, 218, 218, 218, 218, 218},
          {34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 35, 35, 36, 37, 37, 37, 38, 38, 39, 40, 41, 42,
                43, 44, 45, 46, 47, 47, 47, 47, 47, 48, 49, 51, 52, 52, 55, 55, 56, 56, 57, 58, 58, 59, 61, 61, 62, 64,
                65, 66, 66, 66, 68, 69, 70, 71, 73, 74, 74, 75, 75, 76, 77, 78, 79, 79, 81, 83, 83, 84, 84, 85, 86, 87,
                88, 89, 89, 90, 90, 91, 93, 93, 93, 94, 95, 96, 97, 99, 100, 100, 101, 101, 102, 103, 104, 105, 105,
                107, 107, 107, 109, 109, 110, 111, 111, 112, 112, 113, 115, 115, 117, 118, 118, 120, 121, 122, 122, 122,
                124, 125, 126, 127, 128, 129, 129, 129, 129, 131, 132, 133, 133, 134, 135, 137, 137, 138, 138, 139, 140,
                140, 142, 143, 144, 144, 145, 146, 147, 148, 149, 150, 151, 152, 152, 152, 154, 155, 156, 156, 156, 157,
                158, 159, 159, 160, 160, 161, 162, 162, 164, 165, 166, 166, 167, 167, 168, 168, 170, 170, 171, 172, 173,
                173, 174, 174, 176, 177, 178, 178, 178, 179, 180, 180, 181, 182, 183, 183, 183, 183, 184, 185, 185, 186,
                187, 188, 188, 189, 190, 191, 191, 192, 193, 193, 193, 194, 195, 196, 196, 197, 198, 200, 200, 201, 201,
                201, 201, 202, 203, 203, 203, 203, 203, 203, 203, 203, 203, 203, 203, 203, 203, 203, 203, 203, 203, 203,
                203, 203, 203, 203, 203, 203, 203},
          {32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 33, 34, 34, 34, 35, 35, 35, 36, 37, 38,
                38, 38, 38, 40, 40, 40, 41, 41, 41, 42, 43, 43, 44, 44, 45, 46, 46, 47, 47, 47, 48, 48, 49, 50, 50, 52,
                52, 53, 53, 54, 55, 56, 56, 56, 57, 58, 59, 59, 59, 61, 61, 62, 62, 63, 64, 65, 65, 66, 66, 66, 66, 67,
                68, 68, 69, 69, 70, 70, 71, 72, 72, 73, 74, 74, 75, 75, 75, 76, 76, 76, 77, 78, 79, 79, 79, 81, 81, 81,
                83, 83, 83, 84, 84, 84, 84, 85, 86, 86, 88, 88, 88, 90, 91, 91, 92, 92, 93, 93, 94, 94, 95, 95, 96, 96,
                97, 98, 98, 99, 99, 99, 100, 101, 102, 102, 102, 103, 103, 104, 105, 106, 107, 107, 108, 109, 110, 112,
                114, 115, 116, 117, 117, 118, 120, 120, 121, 122, 123, 124, 125, 127, 128, 129, 129, 129, 131, 131, 132,
                135, 136, 137, 138, 138, 139, 139, 141, 142, 143, 144, 145, 145, 147, 147, 150, 151, 152, 152, 153, 154,
                155, 155, 156, 157, 158, 158, 158, 159, 160, 161, 161, 164, 165, 165, 165, 166, 168, 169, 169, 170, 172,
                174, 174, 174, 175, 176, 176, 178, 179, 182, 182, 183, 183, 183, 184, 185, 186, 186, 186, 186, 186, 186,
                186, 186, 186, 186, 186, 186, 186, 186, 186, 186, 186, 186, 186, 186, 186, 186, 186, 186, 186}};
        // An offset of 0 means an input value v reads entry v of each band's row directly.
        return new ShortLookupTable(0, lut);
    }
}
