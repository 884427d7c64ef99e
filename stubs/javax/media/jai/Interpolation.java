/*
 * Stand-in for JAI's Interpolation: names the Java2D interpolation the scale operation uses.
 */
package javax.media.jai;

import java.awt.image.AffineTransformOp;

public class Interpolation {

    public static final int INTERP_NEAREST = 0;
    public static final int INTERP_BILINEAR = 1;
    public static final int INTERP_BICUBIC = 2;

    private final int type;

    private Interpolation(int type) {
        this.type = type;
    }

    public static Interpolation getInstance(int type) {
        return new Interpolation(type);
    }

    int getAffineType() {
        if (type == INTERP_BILINEAR)
            return AffineTransformOp.TYPE_BILINEAR;
        if (type == INTERP_BICUBIC)
            return AffineTransformOp.TYPE_BICUBIC;
        return AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
    }
}
