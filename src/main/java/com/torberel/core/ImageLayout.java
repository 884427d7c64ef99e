/*
 * Gives DigitalLayout a subclass for a catalog and layout name whose operations do nothing: each
 * boolean query and action returns false, and both metadata methods return without using their
 * reader or writer or throwing.
 */
package com.torberel.core;

import com.torberel.core.design.DigitalLayout;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.MetadataWriter;
import com.torberel.core.system.SystemCatalog;

import java.io.File;
import java.io.IOException;

public class ImageLayout extends DigitalLayout
{
    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new ImageLayout object.
     *
     * @param systemCatalog
     * @param layoutName
     */
    public ImageLayout(SystemCatalog systemCatalog, String layoutName)
    {
        // The catalog and name are handled entirely by DigitalLayout.
        super(systemCatalog, layoutName);
    }

    //~ Methods ----------------------------------------------------------------

    public boolean dropLayout()
    {
        return false;
    }

    public void importMetadata(MetadataReader metadataReader)
        throws IOException
    {
    }

    public boolean isLayoutCreated()
    {
        return false;
    }

    public boolean isLayoutValid()
    {
        return false;
    }

    public boolean isPreparedForLayout()
    {
        return false;
    }

    /**
     * The path is ignored, and false reports that nothing was saved.
     */
    public boolean saveLayout(File layoutPath)
    {
        return false;
    }

    public void writeMetadata(MetadataWriter metadataWriter)
        throws IOException
    {
    }
}
