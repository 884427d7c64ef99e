/*
 * Stand-in for imagero's TiffReader: the image file directories of a TIFF, read by
 * TwelveMonkeys' TIFF metadata reader.
 */
package com.imagero.reader.tiff;

import com.imagero.reader.ImageReader;
import com.twelvemonkeys.imageio.metadata.CompoundDirectory;
import com.twelvemonkeys.imageio.metadata.Directory;
import com.twelvemonkeys.imageio.metadata.tiff.TIFFReader;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

public class TiffReader extends ImageReader {

    private final CompoundDirectory ifds;

    public TiffReader(File file) throws IOException {
        super(file);
        ImageInputStream iis = ImageIO.createImageInputStream(file);
        try {
            ifds = (CompoundDirectory) new TIFFReader().read(iis);
        }
        finally {
            iis.close();
        }
    }

    public int getImageCount() {
        return ifds.directoryCount();
    }

    public ImageFileDirectory getIFD(int index) {
        return new ImageFileDirectory(this, index);
    }

    public int getWidth(int index) {
        return ImageFileDirectory.intValue(ifds.getDirectory(index), 256);
    }

    public int getHeight(int index) {
        return ImageFileDirectory.intValue(ifds.getDirectory(index), 257);
    }

    Directory directory(int index) {
        return ifds.getDirectory(index);
    }

    File file() {
        return file;
    }
}
