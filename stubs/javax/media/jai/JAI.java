/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which Maven Central does not serve.
 * Only the operations ImageUtils calls: "fileload" hands on to javax.imageio (with the
 * TwelveMonkeys plug-ins), "scale" to Java2D's AffineTransformOp (nearest-neighbour).
 */
package javax.media.jai;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class JAI {

    private static final JAI defaultInstance = new JAI();

    private final TileCache tileCache = new TileCache();

    public static JAI getDefaultInstance() {
        return defaultInstance;
    }

    public TileCache getTileCache() {
        return tileCache;
    }

    public static RenderedOp create(String operation, Object param) {
        if (!"fileload".equalsIgnoreCase(operation))
            throw new IllegalArgumentException("unsupported operation " + operation);
        try {
            // The whole image is decoded at once, whereas JAI's fileload defers decoding until the
            // pixels are asked for.
            BufferedImage bi = ImageIO.read(new File((String) param));
            if (bi == null)
                throw new IllegalArgumentException("unsupported image format: " + param);
            return new RenderedOp(bi);
        }
        catch (IOException e) {
            throw new IllegalArgumentException("can't read " + param + ": " + e.getMessage());
        }
    }

    public static RenderedOp create(String operation, ParameterBlock pb) {
        if (!"scale".equalsIgnoreCase(operation))
            throw new IllegalArgumentException("unsupported operation " + operation);
        BufferedImage src = toBufferedImage((RenderedImage) pb.getSource(0));
        AffineTransform at = new AffineTransform();
        at.translate(pb.getFloatParameter(2), pb.getFloatParameter(3));
        at.scale(pb.getFloatParameter(0), pb.getFloatParameter(1));
        // Any interpolation passed in the parameter block is ignored and nearest-neighbour is
        // always used, unlike JAI's scale, which honours it.
        return new RenderedOp(new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(src, null));
    }

    static BufferedImage toBufferedImage(RenderedImage img) {
        if (img instanceof BufferedImage)
            return (BufferedImage) img;
        WritableRaster raster = img.getColorModel().createCompatibleWritableRaster(img.getWidth(), img.getHeight());
        img.copyData(raster);
        return new BufferedImage(img.getColorModel(), raster, img.getColorModel().isAlphaPremultiplied(), new Hashtable());
    }
}
