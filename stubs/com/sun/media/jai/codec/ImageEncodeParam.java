/*
 * Stand-in for JAI's ImageEncodeParam marker type.
 */
package com.sun.media.jai.codec;

public interface ImageEncodeParam {
}
