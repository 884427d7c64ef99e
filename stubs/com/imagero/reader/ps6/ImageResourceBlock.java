/*
 * Stand-in for imagero's Photoshop image resource block ("8BIM" block); the blocks are parsed
 * by TwelveMonkeys' PSDReader.
 */
package com.imagero.reader.ps6;

import com.twelvemonkeys.imageio.metadata.Directory;
import com.twelvemonkeys.imageio.metadata.Entry;
import com.twelvemonkeys.imageio.metadata.psd.PSDReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

public class ImageResourceBlock {

    private final int id;
    private final byte[] data;

    ImageResourceBlock(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }

    /** Parses a run of "8BIM" resource blocks. */
    public static ImageResourceBlock[] readBlocks(byte[] resources) throws IOException {
        List blocks = new ArrayList();
        if (resources != null && resources.length > 0) {
            Directory dir = new PSDReader().read(ImageIO.createImageInputStream(new ByteArrayInputStream(resources)));
            for (Iterator it = dir.iterator(); it.hasNext();) {
                Entry e = (Entry) it.next();
                if (e.getValue() instanceof byte[])
                    blocks.add(new ImageResourceBlock(((Number) e.getIdentifier()).intValue(), (byte[]) e.getValue()));
            }
        }
        return (ImageResourceBlock[]) blocks.toArray(new ImageResourceBlock[blocks.size()]);
    }
}
