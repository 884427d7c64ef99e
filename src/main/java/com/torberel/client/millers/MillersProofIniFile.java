/*
 * Writes a proofing order to an INI-style text file made of bracketed sections and key=value lines
 * ending in CRLF. The constructor gathers the project, the order and the lab order data, and
 * parses the order size. Nothing reaches disk until buildINI runs. It writes a header with
 * account, order, ship-to and book options, then one numbered FrameInfo section per image name in
 * the order group. Crop values come from the first non-composite crop set of each image; if there
 * is none, a default crop set is created and added to the image. If writing throws, the partial
 * file is closed and deleted.
 */
package com.torberel.client.millers;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.proofing.ProofOrder;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SystemPreferences;

import java.awt.Dimension;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class handles the writing of the Millers Proof ini file. 
 * This is what Miller's will need to upload a new proofing order. 
 * It does not write any data out until buildINI() is called. 
 */
public class MillersProofIniFile {

    /**
     * Section headers are written on their own line. Each key below is joined to its value with
     * TOK and ended with BR.
     */
    private static final String FILE_HEAD			= "[Proofing Remote Order File]";
    private static final String VERSION_NUM 		= "Version";
    /**
     * Already carries its value, so it is written as is, with no TOK.
     */
    private static final String ORDER_SOURCE		= "OrderSource=Torberel";

    //customer info section
    private static final String CUST_HEAD 			= "[Customer Info]";
    private static final String CUSTOMER_ID			= "CustomerID";

    //order info
    private static final String HEAD			  	= "[OrderInfo]";
    private static final String ORDER_DESCRIPTION   = "OrderDescription";
    private static final String ORDER_ID		 	= "OrderID";
    private static final String IDENTITY			= "Identity_ID";
    private static final String MILLERS_ID			= "MillersID";
    private static final String CUSTOMER_NAME		= "dsCustomerName";
    private static final String CUSTOMER_ADDR_1		= "dsAddress1";
    private static final String CUSTOMER_ADDR_2		= "dsAddress2";
    private static final String CUSTOMER_CITY		= "dsCity";
    private static final String CUSTOMER_STATE		= "dsState";
    private static final String CUSTOMER_ZIP		= "dsZip";
    private static final String PRINT_SIZE			= "PrintSize";
    private static final String BACKGROUND_IMAGE	= "BackgroundImage";
    private static final String PORT_PAGE_SIZE		= "portPageSize";
    private static final String PORT_IMAGES_PER_PAGE= "portImagesPerPage";			
    private static final String PORT_BACKGROUND_COLOR= "portBackgroundColor";
    private static final String PORT_SPIRAL_BOUND	= "portSpiralBound"; 
    private static final String PORT_INSERT_PAGES	= "portInsertPages";
    private static final String PORT_SLIP_COVER		= "portSlipCover";
    private static final String PORT_PRINT_FILENAMES= "portPrintFilenames";
    private static final String PORT_EUROHYDE_COVER = "portEurohydeCover";
    private static final String PORT_IMAGE_BORDER	= "portImageBorder";
    private static final String PORT_TYPE 			= "portType";
    private static final String PORT_EVENT_DATE  	= "portEventDate";
    private static final String PORT_EVENT_PARTIC_1 = "portEventPartic1";
    private static final String PORT_EVENT_PARTIC_2	= "portEventPartic2";
    private static final String PORT_CITY			= "portCity";
    private static final String PORT_STATE 			= "portState";
    private static final String PORT_TEXT_LINE1		= "portTextLine1";
    private static final String PORT_TEXT_LINE2 	= "portTextLine2";
    private static final String PORT_TEXT_LINE3 	= "portTextLine3";
    private static final String NO_CORRECTIONS		= "nocorrections";
    private static final String PRINT_QTY			= "PrintQty";
    private static final String INSERT_FILENAMES	= "InsertFileName";
    private static final String INSERT_STUDIO_LOGO	= "InsertStudioLogo";
    private static final String INSERT_WATERMARK	= "InsertWaterMark";
    private static final String SPIRAL_BIND_COMPOSITE= "SpiralBindComposite";
    private static final String LUSTRE_COATING		= "LustreCoating";
    private static final String SMALL_PRINT_TEXTURE	= "SmallPrintTexture"; 
    private static final String DIGITAL_FRAME_TYPE	= "DigitalFrameType";
    private static final String NUM_FRAMES			= "NumberOfFrames";

    //frame info
    private static final String FRAME_TAG_START		= "[FrameInfo";
    /**
     * Joined with FRAME_TAG_START and a frame number counted from 1, this gives section headers
     * such as "[FrameInfo3]".
     */
    private static final String FRAME_TAG_END		= "]";
    private static final String FRAME				= "Frame";
    private static final String FILE_NAME			= "FileName";
    private static final String ORIGINAL_FILENAME	= "OriginalFilename";
    private static final String IMG_HEIGHT			= "ImageHeight";
    private static final String IMG_WIDTH			= "ImageWidth";
    private static final String IMG_ROTATION		= "Rotation";
    private static final String TEMPLATE			= "Template";
    private static final String COVER				= "Cover";
    private static final String NUM_IMAGE_NODES		= "NumImageNodes";
    private static final String NUM_TEXT_NODES		= "NumTextNodes";
    private static final String IMG_CROP			= "UnitCrop";

    //constant values
    private static final String BR 		= "\r\n";
    /**
     * Keys with no value still get the separator, e.g. "Template=" followed by CRLF, so every key
     * in a section is always present.
     */
    private static final String TOK 	= "=";

    //output file
    private File iniFile = null;

    //The current image project!  
    private ImageProject iProj = null;
    private ProofOrder order   = null;
    /**
     * The lab's size for the order's "WxH" string. It stays null when the size has no 'x';
     * writeOrders then uses each crop set's own aspect ratio instead.
     */
    private ImageSize iSize = null;
    
    /**
     * The constructor replaces this default with the order's cover image name. Only a frame whose
     * image name equals it is written with Cover=true.
     */
    private String coverImageName = "NO-Cover-Image";

    //The order data that we need!  
    private MillersOrderData moData = null;

    /**
     * The project comes from the application-wide ImageMain, so a project must be loaded before
     * construction. setOrderSize reads iProj, which is why it is called after iProj is assigned.
     */
    public MillersProofIniFile(ProofOrder order, MillersOrderData oData, File iniFile) {
        this.moData = oData;
        this.order = order;
        this.iniFile = iniFile;

        iProj = ImageMain.mainImageMain.getProject();
        this.setOrderSize();
        coverImageName = order.getProofBookCoverImage();
    }
    
    //Get and parse out the size into the objects we need!
    private void setOrderSize() {
    	
    	// Expected to be like "8x10". A null size would throw here.
    	String size = order.getOrderSize();
    	
    	if(size.indexOf("x") == -1) { 
    		return; 
    	}
    	
    	// Splits at the first 'x': "8x10" gives w=8.0 and h=10.0. A part that is not a number
    	// throws NumberFormatException out of the constructor.
    	double w = Double.parseDouble( size.substring( 0, size.indexOf("x") ) );
    	double h = Double.parseDouble( size.substring ( size.indexOf("x") + 1) );
    	
    	// The result is kept for the crop aspect ratio in writeOrders.
    	iSize = iProj.getLab().getImageSize(w,h);
    }

    /**
     * The method used by the outside world to build the Millers ini file.  This will 
     * write out all of the information.  
     * 
     */
    public void buildINI() throws IOException {

        // FileWriter truncates any existing file at this path.
        OutputStreamWriter out = new FileWriter(iniFile);
        // Marks success so the finally block can tell a normal exit from an exception. The
        // exception itself still reaches the caller after the cleanup.
        boolean written = false;
        try {
            this.writeInIHeader (out);
            this.writeOrders (out);

            out.flush();
            out.close();
            written = true;
        } finally {
            if ( !written ) {
                System.err.println (" COULD NOT WRITE MILLERS INI OUTPUT STREAM ");
                try {
                    out.close();
                } catch ( IOException e ) {
                    System.err.println (" COULD NOT CLOSE MILLERS INI OUTPUT STREAM " + e);
                }
                // Removes the half-written file so that no partial INI stays on disk.
                FileUtils.deleteFile(iniFile);
            }
        }
    }

    /**
     * Writes out the header details of the order, consisting of:
     * 
     * 	-old version number crap they wanted to stay in
     * 	-customer details
     * 	-print details
     * 	-order information
     */
    private void writeInIHeader(OutputStreamWriter out) throws IOException {
        
        // Takes everything from the first dot of the file name, so "a.proof.ini" gives
        // ".proof.ini". The name must contain a dot, otherwise substring(-1) throws.
        String ext     = iniFile.getName().substring( iniFile.getName().indexOf(".") );
        String projName   = iProj.getProjectName();
        // Special characters in the project name become '-' before it is used as the order
        // description.
        projName = FileUtils.replaceSpecialCharacters (projName, '-');

        //description
        out.write(FILE_HEAD 	+ BR);

        out.write(VERSION_NUM 	+ TOK + ImageMain.BUILD_NUMBER 		+ BR);
        // The extra BR leaves a blank line that closes the section.
        out.write(ORDER_SOURCE 	+ BR + BR);

        //customer ID
        out.write(CUST_HEAD 	+ BR);
        out.write(CUSTOMER_ID 	+ TOK + SystemPreferences.getUserAccountNumber() + BR );

        //the header line
        out.write(HEAD				+ BR);
        out.write(ORDER_DESCRIPTION	+ TOK + projName + BR);
        // OrderID and MillersID both carry the same order ID. Identity_ID carries the separate
        // unique ID.
        out.write(ORDER_ID 			+ TOK + moData.getOrderID()  + BR);
        out.write(IDENTITY			+ TOK + moData.getUniqueID() + BR);
        out.write(MILLERS_ID 		+ TOK + moData.getOrderID()  + BR);

        //drop shipping
        if ( order.getDropShip() ) {	
            out.write(CUSTOMER_NAME		+ TOK + order.getDSName() 	   + BR);
            out.write(CUSTOMER_ADDR_1	+ TOK + order.getDSAddress1()  + BR);
            out.write(CUSTOMER_ADDR_2	+ TOK + order.getDSAddress2()  + BR);
            out.write(CUSTOMER_CITY		+ TOK + order.getDSCity()      + BR);
            out.write(CUSTOMER_STATE	+ TOK + order.getDSState()	   + BR);
            out.write(CUSTOMER_ZIP 		+ TOK + order.getDSZip()	   + BR);
        }
        else { 
            // The ship-to keys are written empty, so the section has the same keys whether or not
            // the order drop-ships.
            out.write(CUSTOMER_NAME		+ TOK + BR);
            out.write(CUSTOMER_ADDR_1	+ TOK + BR);
            out.write(CUSTOMER_ADDR_2	+ TOK + BR);
            out.write(CUSTOMER_CITY		+ TOK + BR);
            out.write(CUSTOMER_STATE	+ TOK + BR);
            out.write(CUSTOMER_ZIP 		+ TOK + BR);
        }
        
        out.write(PRINT_SIZE			+ TOK + order.getOrderSize()	+ BR);
        //background image

        if (order.getProofBookBackgroundColor().equals("Image") ) {
            // Only when the background color is the literal "Image" is the background image looked
            // up in the project and written by its name.
            out.write(BACKGROUND_IMAGE	+ TOK + iProj.getImageData (order.getProofBookBackgroundImage()).getName() + BR);
        }

        else { 
            out.write(BACKGROUND_IMAGE	+ TOK 	+ BR );
        }
        
        out.write(PORT_PAGE_SIZE	+ TOK + order.getProofBookSheetSize()		+ BR);
        out.write(PORT_IMAGES_PER_PAGE+ TOK + order.getProofBookImagesPerPage()	+ BR);
        out.write(PORT_BACKGROUND_COLOR+ TOK+ order.getProofBookBackgroundColor()	+ BR);
        out.write(PORT_SPIRAL_BOUND + TOK+ order.getProofBookIsSpiralBound()	+ BR);
        out.write(PORT_INSERT_PAGES	+ TOK + order.getProofBookInsertPages()		+ BR);
        out.write(PORT_SLIP_COVER	+ TOK + order.getProofBookUseSlipCover()		+ BR);
        out.write(PORT_PRINT_FILENAMES+TOK+order.getProofBookInsertFileNames() + BR);
        out.write(PORT_EUROHYDE_COVER+ TOK+order.getProofBookUserEurohydeCover()+ BR);
        out.write(PORT_IMAGE_BORDER + TOK+ order.getPrintBorderAroundImages()	+ BR);
        out.write(PORT_TYPE			+ TOK + order.getProofBookEventType()		+ BR);
        
        //Get the event date.  A placeholder day, month or year means
        //no date was chosen, so the date is left empty
        String eventDate = order.getEventDate();
        // One placeholder among the day, month and year is enough to blank the whole date.
        if ( order.getEventDay().equals("Day") || 
                order.getEventMonth().equals("Month") ||
                order.getEventYear().equals("Year") ) {
            eventDate = "";
        }
        
        //just write it out!
        out.write(PORT_EVENT_DATE + TOK + eventDate + BR);
        
        out.write(PORT_EVENT_PARTIC_1 + TOK + order.getLastName1() + BR);
        out.write(PORT_EVENT_PARTIC_2 + TOK + order.getLastName2() + BR);
        out.write(PORT_CITY + TOK + order.getEventCity() + BR);
        out.write(PORT_STATE + TOK + order.getEventState() + BR);
        
        // The three free-text lines are sent only for the event type "Other". For any other type
        // they are written empty.
        if ( order.getProofBookEventType().equals("Other") ) {
            
            out.write(PORT_TEXT_LINE1+ TOK + order.getEventTextLine1() + BR);
            out.write(PORT_TEXT_LINE2+ TOK + order.getEventTextLine2() + BR);
            out.write(PORT_TEXT_LINE3+ TOK + order.getEventTextLine3() + BR);
            
        }
        else { 
            
            out.write(PORT_TEXT_LINE1+ TOK + BR);
            out.write(PORT_TEXT_LINE2+ TOK + BR);
            out.write(PORT_TEXT_LINE3+ TOK + BR);
            
        }
        
        out.write(NO_CORRECTIONS   	+ TOK + order.getSkipColorCorrection()	+ BR);
        out.write(PRINT_QTY			+ TOK + order.getProofSetQty() + BR);
        out.write(INSERT_FILENAMES 	+ TOK + order.getInsertProofFileName() + BR);
        out.write(INSERT_STUDIO_LOGO+ TOK + order.getInsertStudioLogo()	+ BR);
        out.write(INSERT_WATERMARK	+ TOK + order.getUseWatermark() + BR);
        // Always written as false, whatever the order holds.
        out.write(SPIRAL_BIND_COMPOSITE + TOK + "false" + BR);
        out.write(LUSTRE_COATING	+ TOK + order.getUseLustreCoating() + BR);
        out.write(SMALL_PRINT_TEXTURE+ TOK + order.getUseSmallPrintTexture() + BR);
        String frameType = order.getDigitalFrameType();
        // The comparison ignores case. The label for "no frame" becomes "None"; any other frame
        // type passes through unchanged.
        frameType = frameType.equalsIgnoreCase("No Frame on this order") 
				   ? "None" : frameType;
        out.write(DIGITAL_FRAME_TYPE	+ TOK + frameType + BR);
        // This is the size of the same list that writeOrders iterates, so the count matches the
        // number of FrameInfo sections written.
        out.write(NUM_FRAMES + TOK + order.getOrderGroup().getImageList().size() + BR);
    }

    //Writes out all of the orders!  For each of them, write out their crop
    //sets and all of the other details
    private void writeOrders (OutputStreamWriter out) throws IOException {
        iProj.getLab();
        
        int imagesInOrder = 0;
        // The list holds image names as Strings, hence the cast below.
        Iterator itr = order.getOrderGroup().getImageList().iterator();
        while( itr.hasNext() ) {
        	String strName = (String) itr.next();
            // iData is used without a null check, so every name in the order group must resolve to
            // image data in the project.
            ImageData iData = iProj.getImageData (strName);

            out.write(BR);

            // Incremented before writing, so frames are numbered from 1 and match NumberOfFrames.
            imagesInOrder++;
            out.write (FRAME_TAG_START + String.valueOf (imagesInOrder) + FRAME_TAG_END + BR);
            out.write (FRAME + TOK + String.valueOf( imagesInOrder ) + BR);
            String nameNoSpecialK = iData.getImageNameNoSpeicalChars();

            out.write( FILE_NAME + TOK + nameNoSpecialK + BR);
            // Both keys get the name with special characters removed.
            out.write( ORIGINAL_FILENAME + TOK + nameNoSpecialK + BR);
            Dimension imageDim = iData.getHighResOriginalSize(); 
            out.write( IMG_HEIGHT + TOK + imageDim.height + BR);
            out.write( IMG_WIDTH + TOK + imageDim.width + BR);
            // Fetched for every image, even when cropping is off, so a default crop set may be
            // added to an image here.
            CropSet cSet = this.getCropSet( iData );
            if ( order.getCropImages()) {
            	double imgRotation = iData.getImageRotation();
            	// The crop set rotation is negated and multiplied by 100, then the image rotation
            	// is added. For example, a crop rotation of 0.25 with an image rotation of 90
            	// gives -25 + 90 = 65.0.
            	double rotation = cSet.getCropSetRotation() * -1 * 100 + imgRotation;
            	out.write(IMG_ROTATION + TOK + 
                		String.valueOf( rotation ) + BR );
            } else {
            	double imgRotation = iData.getImageRotation();
            	out.write(IMG_ROTATION + TOK + 
                    		String.valueOf( imgRotation ) + BR );
            } 
            // Template, NumImageNodes and NumTextNodes are written empty in this proofing file.
            out.write( TEMPLATE + TOK + BR );
            // Writes "true" or "false" from the name comparison.
            out.write( COVER + TOK + strName.equals( coverImageName ) + BR);
            
            //do not need for the proofing file
            out.write( NUM_IMAGE_NODES + TOK + BR);
            out.write( NUM_TEXT_NODES + TOK + BR);

            if( order.getCropImages() ) {
                // This array is replaced by the result of getDP2Crop. Its first six values are
                // written space-separated.
                double[] dpCrop = new double[6];
                if (iSize != null) {
                	// The order size's aspect ratio is used when setOrderSize found one; otherwise
                	// the crop set's ratio for the high-res size is used.
                	dpCrop = cSet.getDP2Crop( iData.getHighResSize(), iSize.getAspectRatio() );	
                } else {
                	dpCrop = cSet.getDP2Crop( iData.getHighResSize(), 
                		cSet.getCropSetAspectRatio(iData.getHighResSize()));
                }
                
                String s = " ";
                out.write(IMG_CROP 	 + TOK 
                              + String.valueOf( dpCrop[0] ) + s
                              + String.valueOf( dpCrop[1] ) + s
                              + String.valueOf( dpCrop[2] ) + s
                              + String.valueOf( dpCrop[3] ) + s
                              + String.valueOf( dpCrop[4] ) + s
                              + String.valueOf( dpCrop[5] ) + BR);
            } else {
                // Without cropping, every frame gets the same fixed six-value crop string.
                out.write(IMG_CROP + TOK + "50.0 50.0 50.0 50.0 100.0 100.0" + BR);
            }
        }
    }
    
    /**
     * Scans the image's crop sets for the project's current order and returns the first one whose
     * parent is not PARENT_COMPOSITE. If none qualifies, it builds a default crop set for the
     * current order number, resets its id and adds it to the image before returning it.
     */
    private CropSet getCropSet( ImageData iData) {
        
        //use the first CropSet whose parent type is not 5
        ArrayList list = iData.getCropSets( iProj.getOrder() );
        Iterator itr = list.iterator();
        
        while ( itr.hasNext() ) {
            
            CropSet c = (CropSet) itr.next();
            // This is an identity comparison of parent codes, so any non-composite parent is
            // accepted.
            if ( c.getParent() != CropSet.PARENT_COMPOSITE ) {
                return c;
            }
        }
        
        //we have to generate a default crop!
        CropSet cSet = iData.createDefaultCropSet( iProj.getCurrentOrderNumber() );
        cSet.resetId();
        iData.addCropSet(cSet);
        return cSet;
    }
}
