package com.torberel.imagealigner.view;

import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

/**
 * The drag source listener for images dragged from the ImageAlignerLightTable. The drop side
 * (IADropTargetListener) does the work, so nothing happens here.
 */
class IADragSourceListener implements DragSourceListener {

    /**
     * The ImageAlignerLightTable the images are dragged from
     */
    private ImageAlignerLightTable lightTable;

    IADragSourceListener(ImageAlignerLightTable lt) {
        this.lightTable = lt;
    }

    public void dragEnter(DragSourceDragEvent dsde) {
    }

    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    public void dragExit(DragSourceEvent dse) {
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
    }
}
