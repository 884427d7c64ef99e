/*
 * Stand-in for the Sun JPEG codec's ImageFormatException; unchecked, as callers catch it
 * before IOException.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {

    public ImageFormatException(String message) {
        super(message);
    }
}
