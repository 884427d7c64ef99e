package com.torberel.client.album;

import com.torberel.utils.ImageData;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

/**
 *  Transferable that carries an image and its target mat during drag and drop
 */

public class AlbumImageTransfer implements Transferable{
    private static Class imageClass;
    private static Class albumMatPageClass;
    private DataFlavor[] dataTypes = null;
    private ArrayList matList = null;
    static Class classImageData;
    static Class classAlbumMatPage;
    static Class classArrayList;

    /**
     *  ImageTransfer Constructor, takes the image data and the mat 
     *  and their associated IDs 
     *  
     *@param  imageData  image Data
     *@param  mat        AlbumMatPage
     *@param  id         mat location of drop
     */
    public AlbumImageTransfer(ImageData imageData, AlbumMatPage mat, String id) {
        matList = new ArrayList();
        //0 index tells method how many items are in the list
        matList.add( 0, new Integer(2));

        //add the model mat layout
        matList.add(mat.strMatID);
        matList.add(imageData.getID());
        matList.add(id);
        
        this.setDataFlavors(matList);
    }

    private void setDataFlavors( ArrayList list ){
        dataTypes    = new DataFlavor[2];
        // A local object reference flavor hands over the list itself, so it can only be used
        // inside the same JVM.
        dataTypes[0] = new DataFlavor(ArrayList.class,"application/x-java-jvm-local-objectref");
        dataTypes[1] = new DataFlavor(albumMatPageClass,"application/x-java-serialized-object");
    }

    /**
     *  Returns transfered data
     *  
     *@param  df  data flavor
     *@return     transfered data
     */
    public Object getTransferData(DataFlavor df){
        // Only the first flavor yields data; the serialized-object flavor always returns null.
        if( df.equals(dataTypes[0]) )
            return matList;
        else
            return null;
	}

    /**
     *  Returns the types supported by the image transfer
     *  
     *@return    supported data flavors
     */
	public DataFlavor[] getTransferDataFlavors(){
		return dataTypes;
	}

    /**
     *  Checks to see if the dataflavors are right
     *  
     *@param  df  dataflavor
     *@return     yes they are, no they are not
     */
	public boolean isDataFlavorSupported(DataFlavor df){
		for ( int ct=0; ct < dataTypes.length; ct++ ){
			if ( df.equals(dataTypes[ct]) )
				return true;
		}
		return false;
	}
	static {
        Class classTemp = classImageData;
        if(classTemp == null) {
            try {
                classTemp = Class.forName("com.torberel.utils.ImageData");
            } catch(ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
            
            classImageData = classTemp;
        }
        
        imageClass = classTemp;
        
        
        classTemp = classAlbumMatPage;
        if(classTemp == null) {
            try {
                classTemp = Class.forName("com.torberel.client.album.AlbumMatPage");
            } catch(ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
            
            classAlbumMatPage = classTemp;
        }
        
        albumMatPageClass = classTemp;
    }
    
}
