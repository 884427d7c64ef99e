/*
 * Stand-in for the Sun JPEG encoder: writes with javax.imageio's JPEG writer at the quality of
 * its JPEGEncodeParam. Images with alpha are drawn onto an RGB image first.
 */
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder {

    private final OutputStream out;
    private JPEGEncodeParam param = new JPEGEncodeParam();

    JPEGImageEncoder(OutputStream out) {
        this.out = out;
    }

    /**
     * The image argument is ignored here, whereas the Sun codec builds its default parameters to
     * suit the given image.
     */
    public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi) {
        return new JPEGEncodeParam();
    }

    public void setJPEGEncodeParam(JPEGEncodeParam p) {
        param = p;
    }

    public void encode(BufferedImage bi) throws IOException, ImageFormatException {
        if (bi.getColorModel().hasAlpha() || bi.getType() == BufferedImage.TYPE_CUSTOM) {
            BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(bi, 0, 0, java.awt.Color.WHITE, null);
            g.dispose();
            bi = rgb;
        }
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = writer.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(param.getQuality());
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(bi, null, null), p);
        }
        finally {
            writer.dispose();
            ios.close();
        }
    }
}
