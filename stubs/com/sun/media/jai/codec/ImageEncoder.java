/*
 * Stand-in for JAI's ImageEncoder: writes the image to the stream with javax.imageio, in the
 * format the codec factory was asked for. The stream is left open for the caller.
 */
package com.sun.media.jai.codec;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageEncoder {

    private final String format;
    private final OutputStream out;

    ImageEncoder(String format, OutputStream out) {
        this.format = format.toLowerCase();
        this.out = out;
    }

    public void encode(RenderedImage image) throws IOException {
        if ("jpeg".equals(format) && image.getColorModel().hasAlpha()) {
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawRenderedImage(image, new java.awt.geom.AffineTransform());
            g.dispose();
            image = rgb;
        }
        if (!ImageIO.write(image, format, out))
            throw new IOException("no " + format + " writer for this image");
    }
}
