/*
 * Stand-in for the imagero reader library (com.imagero.reader), which Maven Central does not
 * serve: the base type of the readers that ReaderFactory hands out. The readers read real
 * metadata from the file through javax.imageio and the TwelveMonkeys metadata plug-in.
 */
package com.imagero.reader;

import java.io.File;

public abstract class ImageReader {

    protected final File file;

    protected ImageReader(File file) {
        this.file = file;
    }
}
