/*
 * Stand-in for JAI's JPEGEncodeParam: the defaults are all the code uses.
 */
package com.sun.media.jai.codec;

public class JPEGEncodeParam implements ImageEncodeParam {
}
