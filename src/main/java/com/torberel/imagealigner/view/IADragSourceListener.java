package com.torberel.imagealigner.view;

import java.awt.dnd.DragSourceAdapter;

/**
 * The drag source listener for images dragged from the ImageAlignerLightTable. The drop side
 * (IADropTargetListener) does the work, so nothing happens here.
 */
class IADragSourceListener extends DragSourceAdapter {

    IADragSourceListener(ImageAlignerLightTable lt) {
    }
}
