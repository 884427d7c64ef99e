/*
 * Stand-in for imagero's PSDutils: picks the resource blocks with the given ids.
 */
package com.imagero.reader.ps6;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PSDutils {

    private PSDutils() {
    }

    public static ImageResourceBlock[] getIRBs(ImageResourceBlock[] blocks, int[] ids) {
        List found = new ArrayList();
        for (int i = 0; i < blocks.length; i++)
            for (int j = 0; j < ids.length; j++)
                if (blocks[i].getId() == ids[j])
                    found.add(blocks[i]);
        return (ImageResourceBlock[]) found.toArray(new ImageResourceBlock[found.size()]);
    }

    public static ImageResourceBlock[] getIRBs(PsdMetadataReader reader, int[] ids) throws IOException {
        return getIRBs(reader.getIRBs(), ids);
    }
}
