/*
 * Background thread that loads the low-resolution version of one image, then hands the same
 * ImageData back to the editor through checkSetImage.
 */
package com.torberel.client;

import com.torberel.utils.ImageData;

class LowResImageLoader extends Thread {
    final StandaloneTDImageEditor editor;
    private final ImageData imageData;

    LowResImageLoader(StandaloneTDImageEditor editor, ImageData data) {
        this.editor = editor;
        imageData = data;
    }

    public void run() {
        imageData.loadLowResImage();
        editor.checkSetImage( imageData );
    }
}
