/*
 * Wraps the IDs of some images as a drag-and-drop payload: the constructor builds one list holding
 * a transfer-type tag and then the IDs, and the Transferable methods hand out that list for the
 * single flavor in dataTypes.
 */
package com.torberel.client;

import com.torberel.utils.ImageData;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

/**
 * An object to hold an array of ImageData IDs for drag-n-drop transfers
 *
 */
public class ImageArrayTransfer implements Transferable {

    private ArrayList images = new ArrayList();
    private static DataFlavor[] dataTypes = { 
        new DataFlavor(new ArrayList().getClass(),"application/x-java-serialized-object")};

    /** 
     * @param imgs the array of images to be transfered
     *  
     */
    public ImageArrayTransfer(ImageData[] imgs) {
        // The tag sits at index 0 so a receiver can remove it first and read the rest as IDs; two
        // images give [tag, id1, id2].
        images.add(0,new Integer(ImageDataDropTarget.IMAGE_ARRAY_TRANSFER));
        for (int ct = 0 ; ct < imgs.length ; ct++) {
            images.add(imgs[ct].getID());
        }
    }

    /*
    * (non-Javadoc)
    * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
    */
    public Object getTransferData(DataFlavor flavor) {
        for (int ct = 0 ; ct < dataTypes.length ; ct++) {
            // The list itself is returned, so a receiver that removes the tag changes this
            // object's list.
            if (dataTypes[ct].equals(flavor)) return images;
        }

        // Any unlisted flavor yields null rather than an exception.
        return null;
    }

    /*
    * (non-Javadoc)
    * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
    */
    public DataFlavor[] getTransferDataFlavors() {
        return dataTypes;
    }

    /*
    * (non-Javadoc)
    * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
    */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (int ct = 0 ; ct < dataTypes.length ; ct++) {
            if (dataTypes[ct].equals(flavor)) return true;
        }
        return false;
    }

}
