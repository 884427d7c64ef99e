/*
 * Represents one print line of a storefront order: it keeps the print size, the customer's crop
 * choice and web crop token, and builds a small cropped preview thumbnail. verifyProduct finds the
 * image data by product name and records each problem it finds in the shared error/warning map,
 * keyed by description. It loads the thumbnail only when the low-res file exists on disk.
 * loadImageView chooses the crop: a combined customer crop, the stored web crop, or no crop for
 * photographer-defined products. It then scales the result and tones it for black-and-white or
 * sepia services. trashProductDataStructures releases the thumbnail and clears the size.
 */
package com.torberel.core.manage.order;

import com.torberel.client.ImageProject;
import com.torberel.client.webalbum.WebAlbumExceptions;
import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.client.webalbum.WebOrder;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.studio.StudioCatalogManager;
import com.torberel.core.studio.StudioProject;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

public class StorefrontOrderPrint extends StorefrontOrderProduct {
	
	 private String printSize = "";
	    /**
	     * Cached thumbnail; loadImageView does nothing while this is non-null, so it is rebuilt
	     * only after trashProductDataStructures clears it.
	     */
	    private BufferedImage croppedLowRes = null;
	    /**
	     * getDidCustomerModifyCrop counts only the value 1 as a customer crop, while loadImageView
	     * uses the customer crop path for any non-zero value paired with a non-empty token.
	     */
	    private int userCroppedAction = 0;
	    
	    /**
	     * Raw token handed to WebOrder.parseWebCropDimensions; the empty string means the customer
	     * gave no crop.
	     */
	    private String webCropString = "";
	    protected ImageData mImageData;

	    public StorefrontOrderPrint(StudioCatalogManager studioCatalogManager, StudioProject studioProject, String eventID) {
	    	 super(studioCatalogManager, studioProject, eventID);
	    }
	        
	    public void setSize(String size) {
	        // Stored decoded, because getMarketOrderCropSetPreview uses this value as the key for
	        // getStandardImageSize.
	        this.printSize = MetadataReader.decode(size);
	    }
	    
	    public String getSize() {
	        return this.printSize;
	    }

	    public void setUserCroppedAction(int option) {
	        this.userCroppedAction = option;
	    }
	    
	    public boolean getDidCustomerModifyCrop() {
	        // Both conditions are needed: action 1 with an empty token, or a token with any other
	        // action, gives false.
	        if(userCroppedAction == 1 && !"".equals(getWebCropTokenString())) {
	            return true;
	        }
	        
	        return false;
	    }

	    public void setWebCropTokenString(String cropString) {
	        this.webCropString = cropString;
	    }
	    
	    public String getWebCropTokenString() {
	        return this.webCropString;
	    }
	   	   
	    public BufferedImage getImageView() {
	        return croppedLowRes;
	    }
	    
	    private CropSet getMarketOrderCropSetPreview(String albumID, ImageData iData, File projectDir, Map specificProductErrorWarningMap) throws WebAlbumExceptions.OrderIncomplete {
	    {
	        CropSet storedCS = null;
	        try {
	            // If this lookup or anything below throws, the catch records missing crop masks
	            // and returns whatever storedCS holds at that point, which is null if
	            // getWebCropSet was not reached.
	            ImageSize iSize = this.mStudioCatalogManager.getStandardImageSize(getSize());
	            
	            storedCS = WebAlbumUtils.getWebCropSet(albumID, iData, projectDir);
	                
	            // for square crops, have to fix cropset type to match actual crop
	            if(storedCS.getCropType() == CropSet.SQUARE &&
	               iSize.getAspectRatio() != 1.0) {
	                if(iData.getAspectRatio() >= 0.999999) {
	                    storedCS.setCropType(CropSet.HORIZONTAL);
	                } else {
	                    storedCS.setCropType(CropSet.VERTICAL);
	                }
	            } else if (iSize.getAspectRatio() == 1.0) {
	                storedCS.setCropType(CropSet.SQUARE);
	            }
	            
	            // When the token does not parse (null), the stored crop set is returned with only
	            // its type adjusted.
	            Rectangle2D customerCropRect = WebOrder.parseWebCropDimensions(webCropString);
	            
	            int customerCropStatus = 0;
	            Dimension dim = iData.getHighResSize();
	            double[] dbSize = new double[]{dim.getWidth(), dim.getHeight()};
	            
	            if (customerCropRect != null) {
	                // create a custom cropset just for the preview thumbnail
	                CropSet customerCropSet = iData.createDefaultCropSet(storedCS.getOrderFileNumber(), 6);

	                // combine the stored crop location with the customer's crop
	                Rectangle2D combinedRect = WebOrder.transformRectangle(new Rectangle2D.Double(0,0,1,1), 
	                        storedCS.getCropSetLocation(), customerCropRect);
	                customerCropSet.setCropSetLocation(combinedRect);
	                customerCropSet.setCropSetRotation(storedCS.getCropSetRotation());
	               
	                storedCS = customerCropSet;
	            } 
	        } catch (Exception e) {
	            // Every failure here is reported under the same "Missing Crop Masks" description,
	            // whatever its cause.
	            insertImageIntoErrorsAndWarnings(productName, "Your Project is Missing Crop Masks", specificProductErrorWarningMap);
	        	
	        	e.printStackTrace();
	        }
	        
	        return storedCS;
	    }
	    }

	    BufferedImage getScaledImg( BufferedImage oldImage )
	    {
	    	/**
	    	 * Use the scaleFactor to multiply the dimension of the current image size
	    	 * so that the resulting image will have it's longest side equal to THUMB_LONGEST_SIDE
	    	 */
	    	BufferedImage retImage = null;
	    	if( oldImage != null )
	    	{
	    		// The scale factor makes the longest side equal THUMB_LONGEST_SIDE, upward as well
	    		// as downward. A 400x300 image gives 0.25 and 100x75; a 50x20 image gives 2.0 and
	    		// 100x40.
	    		double scalar = THUMB_LONGEST_SIDE / (double)Math.max( oldImage.getWidth(), oldImage.getHeight() );
	    		int wdt = Math.round( (float)(oldImage.getWidth() * scalar) );
	    		int hgt = Math.round( (float)(oldImage.getHeight() * scalar) );
	    		Image midImage = oldImage.getScaledInstance( wdt, hgt, Image.SCALE_SMOOTH );
	    		retImage = new BufferedImage( wdt, hgt, oldImage.getType() );
	    		Graphics2D graphic = retImage.createGraphics();
	    		graphic.drawImage( midImage, 0, 0, null );
	    		graphic.dispose();
	    		graphic = null;
	    		midImage.flush();
	    		midImage = null;
	    		// The source image is flushed here, so callers must not reuse the image they pass
	    		// in; a null input returns null.
	    		oldImage.flush();
	    		oldImage = null;
	    	}
	    	return retImage;
	    }
	    
	    public void loadImageView(ImageData iData, Map specificProductErrorWarningMap ) {
	        // The thumbnail is built at most once, and the call is a no-op when iData, the studio
	        // project or its image project is null.
	        if (croppedLowRes == null && iData != null) {
	            ImageProject iProj = null;
	            if(mStudioProject != null) {
	                if(mStudioProject.imageProject() != null) {
	                    iProj = mStudioProject.imageProject();
	                }
	            }
	            

	            if (iProj != null) {
	            
	                CropSet cSet = null;
	                try {
	                    if (!isCustomPhotographerProduct()) {
	                        // The customer-crop path resolves the crop set against
	                        // mStudioProject.projectPath(), while the stored-crop path uses the
	                        // image project's directory.
	                        if(userCroppedAction != 0 && !"".equals(webCropString)) {
	                            cSet = getMarketOrderCropSetPreview(mEventID, iData, mStudioProject.projectPath(), specificProductErrorWarningMap);
	                        } else {
	                            cSet = WebAlbumUtils.getWebCropSet(mEventID, iData, iProj.getProjectDir());
	                        }
	                        
	                        	                        
	                        if (cSet != null) {
	                            croppedLowRes = getScaledImg(iData.getCroppedLowResImage(cSet));
	                            
	                            if(croppedLowRes != null) {
	                                // Toning is applied only to a non-null thumbnail; if both
	                                // services are present, black-and-white takes precedence over
	                                // sepia.
	                                if (this.containsSpecificStandardServiceCode(this.blackAndWhiteID)) {
	                                    croppedLowRes = ImageUtils.toBlackAndWhite(croppedLowRes);
	                                } else if (this.containsSpecificStandardServiceCode(this.sepiaID)) {
	                                    croppedLowRes = ImageUtils.toSepia(croppedLowRes);
	                                }
	                            }
	                              
	                        }else {
	                            insertImageIntoErrorsAndWarnings(productName, "Your Project is Missing Crop Masks", specificProductErrorWarningMap);
	                        }
	                   } else {
	                       // Photographer-defined products preview the whole low-res image with no
	                       // crop; toning follows with the same precedence.
	                       croppedLowRes = getScaledImg(iData.getLowResImage());
	                       
	                       if (this.containsSpecificStandardServiceCode(this.blackAndWhiteID)) {
	                           croppedLowRes = ImageUtils.toBlackAndWhite(croppedLowRes);
	                       } else if (this.containsSpecificStandardServiceCode(this.sepiaID)) {
	                           croppedLowRes = ImageUtils.toSepia(croppedLowRes);
	                       }
	                   }
	                } catch (Exception e) {
	                	insertImageIntoErrorsAndWarnings(productName, "Your Project is Missing Crop Masks", specificProductErrorWarningMap);
	                	System.err.println("~~~~>>> StorefrontOrderPrint.setImageView(): Exception found when creating cropped thumb: ");
	                	e.printStackTrace();
	                }
	            }
	        }
	    }
	    
	    private void setImageData( ImageData imageData ){
	    	this.mImageData = imageData;
	    }
	    
	    public ImageData getImageData(){
	    	return this.mImageData;
	    }
	    
	    /**
	     * A null project records nothing. An image that still has to be located gets only the
	     * high-res warning and skips every check below. Otherwise, rotation, low-res file, custom
	     * product, custom service and customer crop checks each add their own entry.
	     */
	    protected void verifyProduct( StudioProject studioProject, Map specificProductErrorWarningMap ) {
	    	if( studioProject != null ){
	    		ImageData imageData = studioProject.getImageDataByName( productName );
	    		if( imageData != null ){
	    			setImageData( imageData );
	    			if( studioProject.isImageToBeLocated( imageData ) ){
	    				insertImageIntoErrorsAndWarnings( productName, "Missing High Resolution Images", specificProductErrorWarningMap );
	    			} else{
	    				if( studioProject.isImageToBeRotated( imageData ) ){
	    					insertImageIntoErrorsAndWarnings( productName, "Original Image Size has Changed", specificProductErrorWarningMap );
	    				}
	    				
	    				File lowresFile = null;
	    		        File projHomeDir = studioProject.projectHome();
	    		        // lowresFile stays null when the project home or its low-res folder is
	    		        // absent, which falls through to "Missing Project Images".
	    		        if( projHomeDir.exists() ) {
	    		            File lowResDir = SystemPreferences.getLowResDir(projHomeDir);
	    		            if( lowResDir.exists() ){
	    		            	lowresFile = new File(lowResDir, imageData.getID());
	    		            }
	    		        }
	    				    		        
	    		        if( lowresFile != null && lowresFile.exists() ) {
	    		        	if( getImageView() == null ){
	    		        		loadImageView( imageData, specificProductErrorWarningMap );
	    		        	}
	    		        } else {
	    		    		insertImageIntoErrorsAndWarnings( productName, "Missing Project Images", specificProductErrorWarningMap );
	    		        }
	    		        
	    				if( isCustomPhotographerProduct() ){
	    					insertImageIntoErrorsAndWarnings( productName, "Custom Product(s) in Order", specificProductErrorWarningMap );
	    				}
	    				if( getAttributes().contains(PRODATTR_PHOTOGRAPHER_DEFINED_SERVICE_PRESENT) ){
	    					insertImageIntoErrorsAndWarnings( productName, "Custom Service(s) in Order", specificProductErrorWarningMap );
	    				}
	    				// Boolean.valueOf yields false for a null or any value other than "true"
	    				// (case-insensitive), so the customer-crop warning is off unless the
	    				// preference is set.
	    				boolean warnOnCustomerCropping = Boolean.valueOf(OrderManageConfigData.getOMPref("pause-customer-cropped-orders"));
	    				if( getDidCustomerModifyCrop() && warnOnCustomerCropping ) {
	    					insertImageIntoErrorsAndWarnings( productName, "There are Customer Defined Crops in Order", specificProductErrorWarningMap );
	    				}
	    			}
	    		} else{
					insertImageIntoErrorsAndWarnings( productName, "Missing Project Images", specificProductErrorWarningMap );
				}
	    	}
	    }

	    
	    protected void trashProductDataStructures(){
	    	 if( croppedLowRes != null ){
	    		 croppedLowRes.flush();
	    	 }
	    	 croppedLowRes = null;
	    	    
	    	 // The empty string still passes through MetadataReader.decode in setSize.
	    	 setSize("");
	    }
	

}
