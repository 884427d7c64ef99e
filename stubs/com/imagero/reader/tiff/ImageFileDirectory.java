/*
 * Stand-in for imagero's TIFF image file directory. A reduced-resolution directory
 * (NewSubfileType bit 0) is a thumbnail; the reduced-resolution directories after the first
 * one are its children. Thumbnail pixels are decoded by javax.imageio's TIFF reader.
 */
package com.imagero.reader.tiff;

import com.imagero.reader.ps6.ImageResourceBlock;
import com.twelvemonkeys.imageio.metadata.Directory;
import com.twelvemonkeys.imageio.metadata.Entry;

import java.awt.image.ImageProducer;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageFileDirectory {

    private static final int NEW_SUBFILE_TYPE = 254;
    private static final int PHOTOSHOP = 34377;

    private final TiffReader tiff;
    private final int index;

    ImageFileDirectory(TiffReader tiff, int index) {
        this.tiff = tiff;
        this.index = index;
    }

    public boolean isThumbnail() {
        return (intValue(tiff.directory(index), NEW_SUBFILE_TYPE) & 1) != 0;
    }

    public boolean hasThumbnail() {
        return isThumbnail() || getChildCount() > 0;
    }

    public int getChildCount() {
        if (index != 0)
            return 0;
        int n = 0;
        for (int i = 1; i < tiff.getImageCount() && tiff.getIFD(i).isThumbnail(); i++)
            n++;
        return n;
    }

    public Object getChildAt(int i) {
        return tiff.getIFD(index + 1 + i);
    }

    public ImageProducer getThumbnail() throws IOException {
        ImageInputStream iis = ImageIO.createImageInputStream(tiff.file());
        ImageReader reader = (ImageReader) ImageIO.getImageReaders(iis).next();
        try {
            reader.setInput(iis);
            return reader.read(index).getSource();
        }
        finally {
            reader.dispose();
            iis.close();
        }
    }

    public ImageResourceBlock[] getIRBs() throws IOException {
        Entry e = tiff.directory(index).getEntryById(Integer.valueOf(PHOTOSHOP));
        if (e != null && e.getValue() instanceof byte[])
            return ImageResourceBlock.readBlocks((byte[]) e.getValue());
        return new ImageResourceBlock[0];
    }

    static int intValue(Directory dir, int tag) {
        Entry e = dir.getEntryById(Integer.valueOf(tag));
        return e != null && e.getValue() instanceof Number ? ((Number) e.getValue()).intValue() : 0;
    }
}
