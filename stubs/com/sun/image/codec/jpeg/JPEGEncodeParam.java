/*
 * Stand-in for the Sun JPEG encode parameters: only the quality (0..1, default 0.75).
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

    private float quality = 0.75f;

    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = Math.max(0f, Math.min(1f, quality));
    }

    public float getQuality() {
        return quality;
    }
}
