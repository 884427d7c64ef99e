/*
 * Stand-in for imagero's APP13 marker: the Photoshop image resource blocks of one APP13
 * segment.
 */
package com.imagero.reader.marker;

import com.imagero.reader.ps6.ImageResourceBlock;
import com.imagero.reader.ps6.PSDutils;

import java.io.IOException;

public class JFIFApp13 {

    private final byte[] data;

    public JFIFApp13(byte[] data) {
        this.data = data;
    }

    public ImageResourceBlock[] getIRBs(int id) throws IOException {
        return PSDutils.getIRBs(ImageResourceBlock.readBlocks(data), new int[] { id });
    }
}
