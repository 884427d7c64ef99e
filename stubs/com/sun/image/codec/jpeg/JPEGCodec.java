/*
 * Stand-in for the Sun JPEG codec that left the JDK (com.sun.image.codec.jpeg).
 * Only the members the program calls; it hands on to javax.imageio's JPEG reader and writer.
 */
package com.sun.image.codec.jpeg;

import java.io.InputStream;
import java.io.OutputStream;

public class JPEGCodec {

    private JPEGCodec() {
    }

    public static JPEGImageDecoder createJPEGDecoder(InputStream in) {
        return new JPEGImageDecoder(in);
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
