/*
 * Stand-in for the Sun JPEG decoder: decodes with the JPEG reader of javax.imageio only, so
 * that input which is not a JPEG fails (ImageUtils.getImage then falls back to its loader).
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JPEGImageDecoder {

    private final InputStream in;

    JPEGImageDecoder(InputStream in) {
        this.in = in;
    }

    public BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException {
        ImageInputStream iis = ImageIO.createImageInputStream(in);
        Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (iis == null || !readers.hasNext())
            throw new ImageFormatException("no JPEG reader");
        ImageReader reader = (ImageReader) readers.next();
        try {
            reader.setInput(iis, true);
            return reader.read(0);
        }
        catch (IOException e) {
            throw new ImageFormatException("not a JPEG image: " + e.getMessage());
        }
        finally {
            reader.dispose();
            iis.close();
        }
    }
}
