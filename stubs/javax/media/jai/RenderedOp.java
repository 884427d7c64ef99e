/*
 * Stand-in for JAI's RenderedOp: the already computed result of a JAI stand-in operation.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {

    private final BufferedImage image;

    RenderedOp(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getAsBufferedImage() {
        return image;
    }
}
