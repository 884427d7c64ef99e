/*
 * Stand-in for JAI's TIFFEncodeParam: the defaults (uncompressed TIFF) are all the code uses.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam implements ImageEncodeParam {
}
