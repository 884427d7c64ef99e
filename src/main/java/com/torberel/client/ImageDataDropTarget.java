package com.torberel.client;

import com.torberel.client.album.AlbumMain;
import com.torberel.client.album.BuildAlbum;
import com.torberel.utils.ImageData;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Drop target listener that accepts lists of image IDs and passes the
 * dropped images on to a DnDListener or an AlbumImageDropped listener
 *
 */
public class ImageDataDropTarget implements DropTargetListener {

    //CONSTANTS
    public static final int IMAGE_ARRAY_TRANSFER = 1;
    public static final int ALBUM_IMAGE_TRANSFER = 2;

    //VARIABLES...
    protected DropTarget dropTarget = null;
    private DnDListener dndListener = null;
    private AlbumImageDropped albumListener = null;
    private static DataFlavor listFlavor = 
            new DataFlavor(
                new ArrayList().getClass(),
                "application/x-java-jvm-local-objectref");
    
    public ImageDataDropTarget(DnDListener listener) {
        dndListener = listener;
    }
        
    /**
     * Allow an implementor to set an album image dropped event
     * 
     * @param listener
     */
    public void setAlbumImageListener(AlbumImageDropped listener) {
        albumListener = listener;
    }
    
    /**
     * Allow an implementor to set a drop target so that the 
     * drop target listener can listen to particular widgets
     * @param dTarget drop target in the GUI
     */
    public void setDropTarget(DropTarget dTarget) {
        dropTarget = dTarget;
    }
    
    /**
     * @return Returns the DropTarget
     */
    public DropTarget getDropTarget() {
        return dropTarget;
    }
    
    /*
     * (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
     */
    public void dropActionChanged(DropTargetDragEvent dtde) {
        acceptOrReject(dtde);
    }
    
    /* (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragEnter(DropTargetDragEvent dtde) {
        acceptOrReject(dtde);
    }
    
    /* (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
     */
    public void dragExit( DropTargetEvent dte ) {
        dndListener.dragExitNotify();
    }
    
    /*
    * (non-Javadoc)
    * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
    */
    public void dragOver(DropTargetDragEvent dtde) {
        dndListener.dragOverNotify(dtde.getLocation());
        acceptOrReject(dtde);
    }
    
    private ArrayList list = null;
            
    /* (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
     */
    public void drop( DropTargetDropEvent e ) {
        
        // accept only drops carrying a list
        if (e.isDataFlavorSupported(listFlavor)) 
            e.acceptDrop( DnDConstants.ACTION_COPY_OR_MOVE);
        else {
            e.rejectDrop();
            return;
        }
        
        Transferable trans = e.getTransferable();
        if (trans == null) {
            handleDropError(e);
            return;
        }
        
        //handle the dropped data
        handleDrop(e.getLocation(),trans);
        
        // tell the source the drop is complete
        e.dropComplete(true);        
    }
    
    /**
     * Fires the set image list event.
     * 
     * @param pt the mouse point for adding this new image
     * @param trans the transferable object for this drag-n-drop operation
     */   
    public void handleDrop(Point pt, Transferable trans) {
        ArrayList data = null;
        
        try {
            data = (ArrayList)trans.getTransferData(listFlavor);
        } catch (Exception e) {
            System.err.println("WRONG TYPE OF DATA IN DND " + e);
            return;
        }
        
        Integer transType = (Integer)data.remove(0);
        
        switch (transType.intValue()) {
            case IMAGE_ARRAY_TRANSFER :
                handleArrayTransfer(pt,data);
                break;
            case ALBUM_IMAGE_TRANSFER :
                handleAlbumTransfer(pt,data);
                break;     
        }
    }
    
    private void handleArrayTransfer(Point pt, ArrayList names) {
        ArrayList imageList = new ArrayList();
        ImageProject iProj = ImageMain.mainImageMain.getProject();
        
        Iterator itr = names.iterator();
        while (itr.hasNext()) {
            imageList.add(iProj.getImageData((String)itr.next()));
        }
        
        dndListener.setImageList(imageList,pt);
    }
    
    private void handleDropError(DropTargetDropEvent e) {
        
        //handle dragging problem on the light table
        LightTable lightTable = ImageMain.mainImageMain.getLightTablePanel().getLightTable();
        if (lightTable.bDragInProgress) {
            
            //get selected images & build a transferable
            ImageData[] images = lightTable.getSelectedImages(); 
            new ImageArrayTransfer(images);
            
            //recreate the data
            ArrayList imageList = new ArrayList();
            for (int ct = 0 ; ct < images.length ; ct++) {
                imageList.add(images[ct].getID());
            }
            
            handleArrayTransfer(e.getLocation(),imageList);
            e.dropComplete(true);
            return;
        }
        
        //handle dragging problem with dynamic albums
        AlbumMain albumMain = ImageMain.mainImageMain.getAlbumMain();
        BuildAlbum buildAlbum = null;
        if (albumMain != null) buildAlbum = albumMain.getBuildAlbum();

        //get the drag transfer data if a dynamic image is dragged
        if (buildAlbum != null && buildAlbum.bIsPageImageDragging) {
            ArrayList transData = new ArrayList();
            transData.add(buildAlbum.getPageImageDraggedID());
            transData.add(buildAlbum.getPageImageDraggedName());
            transData.add(null); //slot not recorded: the mat finds it by the image

            //now call the handle drop method for album transfers
            handleAlbumTransfer(e.getLocation(),transData);
            e.dropComplete(true);
            return;
        } 
        
        //drop not complete
        e.dropComplete(false);
    }
    
    /**
     * AlbumImageListenerEvent dispatcher
     * 
     * @param pt the point in the pane
     * @param transData the data from the transferrable
     */
    private void handleAlbumTransfer(Point pt,ArrayList transData) {
        if (albumListener == null) return;
                
        //get data from 'transData'
        String strMatID = (String)transData.get(0);
        ImageData iData = ImageMain.mainImageMain.getProject().getImageData((String)transData.get(1));
        String id = (String)transData.get(2);

        //fire the album image drop event
        albumListener.setAlbumImageDropped(iData,pt,strMatID,id);
    }
    
    /*
     * Accepts the drag if it carries a list, otherwise rejects it.
     * 
     */    
    private boolean acceptOrReject(DropTargetDragEvent dtde) {
        int dropAction = dtde.getDropAction();
        
        if ( dtde.isDataFlavorSupported( listFlavor ) ) {
        
            dtde.acceptDrag(dropAction);

            return true;
        } else {
            dtde.rejectDrag();

            return false;
        }
    }
    
    //INTERFACES
        
    //Sends information when a page image is dropped on an album
    public interface AlbumImageDropped {
        
        /**
         * Called when an album image has been dropped
         * 
         * @param iData of image being dropped
         * @param pt 
         * @param albumMatID
         * @param pageNumber
         */
        public void setAlbumImageDropped(ImageData iData, Point pt, String albumMatID, String pageNumber);
    }

    // Sends a list of imageData objects out to register listeners
    public interface DnDListener {
        
        /**
         * Called when images are dropped onto the drop target
         * 
         * @param dropArray list of images
         * @param pt the mouse point
         */
        public void setImageList(ArrayList dropArray, Point pt);
        
        /**
         * Called when a mouse is dragged over the drop target
         * 
         * @param pt the mouse point
         */
        public void dragOverNotify(Point pt);
        
        /**
         * Called when a drag leaves the drop target
         * 
         */
        public void dragExitNotify();
    }
}
