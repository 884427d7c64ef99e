/*
 * Checks that a catalog built with no arguments yields a non-empty list of sizes whose
 * descriptions parse back to their own width and height, that a frame's id can be found again from
 * its description, that an unknown description gives null, and that a studio logo id is present.
 */
package com.torberel.core.design.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class BasicProofCatalogTest {

    /**
     * The shipped proof_info.xml offers sizes whose description is the
     * "WxH" the proof order is built from, and frames whose id is found by
     * their description.
     */
    @Test
    public void shippedCatalogServesProofOrdering() throws Exception {
        BasicProofCatalog catalog = new BasicProofCatalog();
        ArrayList sizes = catalog.getProofSizes();
        assertTrue(sizes.size() > 0);
        for (int i = 0; i < sizes.size(); i++) {
            BasicProofCatalog.ProofSize size = (BasicProofCatalog.ProofSize) sizes.get(i);
            String desc = size.getDesc();
            // The description is split at its first 'x', so "5x7" gives width 5.0 and height 7.0,
            // and the zero delta demands an exact match; a description with no 'x' makes indexOf
            // return -1, and substring then throws.
            assertEquals(size.getWidth(), Double.parseDouble(desc.substring(0, desc.indexOf('x'))), 0.0);
            assertEquals(size.getHeight(), Double.parseDouble(desc.substring(desc.indexOf('x') + 1)), 0.0);
        }
        // Only the first frame is checked, so the catalog must hold at least one frame or get(0)
        // throws.
        BasicProofCatalog.DigitalFrame frame = (BasicProofCatalog.DigitalFrame) catalog.getDigitalFrames().get(0);
        assertEquals(frame.getId(), catalog.getDigitalFrameID(frame.getDesc()));
        assertEquals(null, catalog.getDigitalFrameID("No such frame"));
        assertNotNull(catalog.getStudioLogoId());
    }
}
