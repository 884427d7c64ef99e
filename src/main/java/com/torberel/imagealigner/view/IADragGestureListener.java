package com.torberel.imagealigner.view;

import com.torberel.client.ImageArrayTransfer;
import com.torberel.utils.ImageData;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;

/**
 * The drag gesture event listener for the ImageAlignerLightTable. This starts
 * dragging the images selected on the ImageAlignerLightTable.
 * 
 */
class IADragGestureListener implements DragGestureListener {

    /**
     * The ImageAlignerLightTable the images are dragged from
     */
    private ImageAlignerLightTable	lightTable;

    /**
     * Constructor - sets the light table data member
     * 
     * @param lt
     *            the ImageAlignerLightTable the images are dragged from
     */
    IADragGestureListener(ImageAlignerLightTable lt) {
        this.lightTable = lt;
    }

    /**
     * @see java.awt.dnd.DragGestureListener#dragGestureRecognized(java.awt.dnd.DragGestureEvent)
     */
    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        // No drag starts while the panel is busy; the drop listener rejects drops in that state as
        // well.
        if(lightTable.iaPanel.isBusy()) {
            return;
        }
        ImageData[] draggedImages = this.lightTable.getSelectedImages();

        // A null or empty selection starts no drag.
        if(draggedImages == null || draggedImages.length == 0) {
            return;
        }
        ImageArrayTransfer trans = new ImageArrayTransfer(this.lightTable
                .getSelectedImages());

        DragSourceListener listener = new IADragSourceListener(this.lightTable);

        // A null cursor lets the platform choose the default drag cursor. If a drag is already in
        // progress, startDrag throws, and the gesture is logged and dropped.
        try {
            dge.startDrag(null, trans, listener);
        } catch(final InvalidDnDOperationException ex) {
            ex.printStackTrace();
        }
    }

}
