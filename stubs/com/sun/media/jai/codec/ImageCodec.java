/*
 * Stand-in for JAI's codec factory (com.sun.media.jai.codec): encoders that hand on to
 * javax.imageio writers ("TIFF" and "JPEG").
 */
package com.sun.media.jai.codec;

import java.io.OutputStream;

public class ImageCodec {

    private ImageCodec() {
    }

    public static ImageEncoder createImageEncoder(String name, OutputStream out, ImageEncodeParam param) {
        return new ImageEncoder(name, out);
    }
}
