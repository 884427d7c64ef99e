/*
 * Stand-in for imagero's JpegReader: gives access to the file's JPEG metadata.
 */
package com.imagero.reader.jpeg;

import com.imagero.reader.ImageReader;

import java.io.File;

public class JpegReader extends ImageReader {

    public JpegReader(File file) {
        super(file);
    }

    public JpegMetadataReader getJpegMetadataReader() {
        return new JpegMetadataReader(file);
    }
}
