/*
 * Stand-in for imagero's Photoshop metadata reader: reads the image resource section of a
 * PSD file (after the 26-byte header and the colour mode data).
 */
package com.imagero.reader.ps6;

import com.imagero.reader.ImageReader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PsdMetadataReader extends ImageReader {

    public PsdMetadataReader(File file) {
        super(file);
    }

    public ImageResourceBlock[] getIRBs() throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.skipBytes(26);
            in.skipBytes(in.readInt());
            byte[] resources = new byte[in.readInt()];
            in.readFully(resources);
            return ImageResourceBlock.readBlocks(resources);
        }
        finally {
            in.close();
        }
    }
}
