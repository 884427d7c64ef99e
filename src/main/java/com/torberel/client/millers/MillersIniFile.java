/*
 * Builds a tab-free INI order file for the print lab from an Order, a MillersOrderData and an
 * ImageProject. buildINI opens a FileWriter on the target file and writes an [OrderInfo] header:
 * the project description, the ids, a bitmask line per size-level service, the order-level service
 * lines, the ship-to keys and the image block count. It then writes one [ImageInfoN] block for
 * each image that has orders. A plain image gets numbered PrintSize, Qty, UnitCrop, Rotation and
 * Color keys per print. A composite image gets PrintSize and Qty keys, then node sections built
 * from the layers of its rendered DigitalCanvas. The counters currentImageNumber,
 * currentPrintNumber and currentNodeNumber, the composite offsets and bTrueBWOrder are shared
 * instance state, so the header must be written before the image blocks and each print's offsets
 * must be set before its layers are written.
 */
package com.torberel.client.millers;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.client.Package;
import com.torberel.client.album.flush.CompositeUtils;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.FrameLayer;
import com.torberel.client.album.flush.ImageArea;
import com.torberel.client.album.flush.ImageFrame;
import com.torberel.client.album.flush.ImageShadow;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.client.album.flush.TextImage;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.utils.CropSet;
import com.torberel.utils.DP2Utils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.DisplayableService;
import com.torberel.utils.order.DisplayableServiceSize;
import com.torberel.utils.order.Service;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the inputs for one INI file; the node counters and offsets are instance fields, so one
 * instance writes one file at a time.
 */
public class MillersIniFile
{

  /**
   * Section header that opens the file; every write ends with BR, so lines use CRLF endings.
   */
  private static final String INI_HEAD = "[OrderInfo]";
  private static final String INI_ORDER_ID = "OrderID";
  private static final String INI_IDENTITY = "Identity_ID";
  private static final String INI_MILLERS_ID = "MillersID";
  private static final String INI_CUSTOMER_ID = "CustomerID";
  private static final String INI_CUSTOMER_NAME = "dsCustomerName";
  private static final String INI_CUSTOMER_ADDR_1 = "dsAddress1";
  private static final String INI_CUSTOMER_ADDR_2 = "dsAddress2";
  private static final String INI_CUSTOMER_CITY = "dsCity";
  private static final String INI_CUSTOMER_STATE = "dsState";
  private static final String INI_CUSTOMER_ZIP = "dsZip";
  private static final String INI_ORDER_DESCRIPTION = "OrderDescription";
  private static final String INI_NUM_IMG_BLOCKS = "NumberOfImageInfoBlocks";
  private static final String INI_DATE_CREATED = "DateCreated";
  private static final String INI_DATE_MODIFIED = "ModifiedDate";
  private static final String INI_ORDER_STATUS = "OrderStatus";
  private static final String INI_PROCESSED = "Processed";
  /**
   * Separator between a key and its value; getNumberedKey and the retouch parsing also search for
   * it.
   */
  private static final String TOK = "=";
  /**
   * Image section names are this prefix, a 1-based image number and INI_IMAGE_TAG_END, e.g.
   * [ImageInfo3]; composite nodes extend it to [ImageInfo3Print1Node2].
   */
  private static final String INI_IMAGE_TAG_START = "[ImageInfo";
  private static final String INI_IMAGE_TAG_END = "]";
  private static final String BR = "\r\n";
  private static final String INI_IMG_NUM_PRINTS = "NumberOfPrintSizes";
  private static final String INI_IMG_NAME = "ImageName";
  private static final String INI_IMG_PRINT_SIZE = "PrintSize";
  private static final String INI_IMG_COLOR = "Color";
  private static final String INI_IMG_QTY = "Qty";
  private static final String INI_IMG_CROP = "UnitCrop";
  private static final String INI_IMG_ROTATION = "Rotation";
  private static final String INI_RETOUCH = "Retouch";
  /**
   * Complete key=value line, written as it stands rather than joined with TOK.
   */
  private static final String INI_ORDER_SOURCE = "OrderSource=Torberel";

  public static final String UNIQUE_ID = "UniqueID";
  public static final String ORDER_ID = "OrderID";
  public static final String UPLOAD_ADDRESS = "address";
  public static final String UPLOAD_PORT = "port";

  /**
   * Written with the fixed value "lr" in the header.
   */
  public static final String INI_LOGO_POSITION = "LogoPosition";
  private static final String INI_IMG_HEIGHT = "ImgHeight";
  private static final String INI_IMG_WIDTH = "ImgWidth";
  private static final String INI_VERSION_NUM = "Version";
  /**
   * Written with the fixed value "N" in the header.
   */
  private static final String CANVAS_TYPE = "TypeCanvas";
  /**
   * Pixels per inch used to turn canvas pixel rectangles, border widths and font sizes into inches
   * or points; the template sizing in writeCompositePrint uses the same 250 as a literal.
   */
  private static final double defaultDPI = 250;

  private Order iOrder = null;
  private File iniFile = null;
  private MillersOrderData moData = null; 
  private ImageProject iProj = null;
  /**
   * Set by writeInIHeader from the order-level services; when true, every Color key of a plain
   * print is forced to Color=C.
   */
  private boolean bTrueBWOrder = false;

  /**
   * Only stores the references; buildINI checks iOrder, moData and iniFile for null, while iProj
   * is dereferenced without a check while the header is written.
   */
  public MillersIniFile(Order iOrder, MillersOrderData moData, File iniFile, ImageProject iProj)
  {
    super();
    this.iOrder = iOrder;
    this.moData = moData;
    this.iniFile = iniFile;
    this.iProj = iProj;
  }

  /**
   * Returns true only when the header and all image blocks are written and the writer is flushed
   * and closed; returns false on any null input or write failure, and deletes the file if it
   * cannot be opened or closed.
   */
  public boolean buildINI()
  {
    if(this.iOrder == null)
      return false;
    if(this.moData == null)
      return false;
    if(this.iniFile == null)
      return false;
    
    OutputStreamWriter out = null;
    try
    {
      out = new FileWriter(this.iniFile);
    }
    catch(Exception e)
    {
      System.err.println(" THERE WAS AN ERROR CREATING THE OUTPUT STREAM FOR MILLERS INI FILE " + e);
      FileUtils.deleteFile(this.iniFile);
      return false;
    }
    if(out == null)
      return false;
    
    // The header must run first because it sets bTrueBWOrder, which the image blocks read; &&
    // skips writeOrders when the header fails.
    boolean b = this.writeInIHeader(out);

    b = b && this.writeOrders(out);

    if(!b)
      return false;
    
    try
    {
      out.flush();
      out.close();
    }
    catch(Exception e)
    {
      System.err.println(" COULD NOT CLOSE MILLERS INI OUTPUT STREAM " + e);
      FileUtils.deleteFile(this.iniFile);
      return false;
    }
    
    return true;
  }
  
  /**
   * Writes the [OrderInfo] section; returns false on a null writer or any exception while writing.
   */
  private boolean writeInIHeader(OutputStreamWriter out)
  {
    if(out == null)
      return false;
    
    
    String studio = SystemPreferences.getUserStudioName();
    // Missing preferences become empty strings so that "null" is never written as a value.
    studio = (studio == null) ? "" : studio;
    
    String accountNum = SystemPreferences.getUserAccountNumber();
    accountNum = (accountNum == null) ? "" : accountNum;
    
    String projName = this.iProj.getProjectName();
    // Special characters in the project name are replaced with '-' before it goes into
    // OrderDescription.
    projName = FileUtils.replaceSpecialCharacters(projName,'-');
    String orderID = this.moData.getOrderID();
    String identity = this.moData.getUniqueID();
    // One "ID=bitmask" line per size-level lab service, with 0 for services that were not chosen.
    ArrayList servicesFromMatrix = this.getServicesBinaryValues();
    
	// Holds full IDs for selected services and "key=" lines for unselected ungrouped ones.
	ArrayList orderServices = this.getNonMatrixServicesList(); //get order level services that aren't in the matrix
	// Only an exact entry "TrueBlackAndWhite=TRUE", which comes from a selected service with that
	// ID, turns the flag on.
	this.bTrueBWOrder = orderServices.indexOf("TrueBlackAndWhite=TRUE") != -1; //defaults to false
	
    try{
    
      
      //write header
      out.write(INI_HEAD + BR);
      out.write(INI_ORDER_SOURCE + BR);
      // The description is "LP - " followed by the cleaned project name.
      out.write(INI_ORDER_DESCRIPTION + TOK + "LP - " + projName + BR);
      out.write(INI_VERSION_NUM + TOK + ImageMain.BUILD_NUMBER + BR );
      out.write(INI_ORDER_ID + TOK + orderID + BR);
      out.write(INI_IDENTITY + TOK + identity + BR);
      out.write(INI_CUSTOMER_ID + TOK + accountNum + BR);
      out.write(INI_LOGO_POSITION + TOK + "lr" + BR);
      // Matrix services are written between LogoPosition and TypeCanvas, before the order-level
      // services.
      Iterator itr = servicesFromMatrix.iterator();
      while(itr.hasNext())
      	out.write((String)itr.next() + BR);
      out.write(CANVAS_TYPE + TOK + "N" + BR);
      itr = orderServices.iterator();
      while(itr.hasNext()){
       	out.write((String)itr.next() + BR);
      }
      // The six ship-to keys are always present; they carry values only when drop shipping is on
      // and are left empty otherwise.
      if(this.moData.getDoDropShipping()){
        out.write(INI_CUSTOMER_NAME + TOK + this.moData.getDropShipName() + BR);
        out.write(INI_CUSTOMER_ADDR_1 + TOK + this.moData.getDropShipAddress1() + BR);
        out.write(INI_CUSTOMER_ADDR_2 + TOK + this.moData.getDropShipAddress2() + BR);
        out.write(INI_CUSTOMER_CITY + TOK + this.moData.getDropShipCity() + BR);
        out.write(INI_CUSTOMER_STATE + TOK + this.moData.getDropShipState() + BR);
        out.write(INI_CUSTOMER_ZIP + TOK + this.moData.getDropShipZip() + BR);
      }else{
        out.write(INI_CUSTOMER_NAME + TOK + BR);
        out.write(INI_CUSTOMER_ADDR_1 + TOK + BR);
        out.write(INI_CUSTOMER_ADDR_2 + TOK + BR);
        out.write(INI_CUSTOMER_CITY + TOK + BR);
        out.write(INI_CUSTOMER_STATE + TOK + BR);
        out.write(INI_CUSTOMER_ZIP + TOK + BR);
      }
      // Declares how many image blocks follow; writeOrders numbers its blocks 1..n, counting only
      // the images for which hasOrders is true.
      out.write(INI_NUM_IMG_BLOCKS + TOK + this.iOrder.getNumImagesInOrder() + BR);
    }
    catch(Exception e)
    {
      System.err.println("THERE WAS AN ERROR WRITING OUT THE HEADER FOR A MILLERS INI FILE " + e);
      return false;
    }
    return true;
  }
  
  
  /**
   * 1-based number of the image block being written; the composite node writers also use it in
   * their section names.
   */
  private int currentImageNumber = 0;
  /**
   * Writes one block per ordered image in sorted order; on any exception it closes the writer,
   * shows an error dialog over the main window and returns false.
   */
  private boolean writeOrders(OutputStreamWriter out)
  {
    LabPrintLab lab = iProj.getLab();

    this.currentImageNumber = 0;
    //now write out the image information
    try
    {
      //retrieve a sorted list of all images with order
      ArrayList orderedImages = iOrder.getOrderedImagesList();
      // Sorting with ImageData's natural ordering fixes which image receives which ImageInfo
      // number.
      Collections.sort(orderedImages);
      
      //iterate through images
      Iterator itr = orderedImages.iterator();
      while(itr.hasNext()){
        ImageData iData = (ImageData)itr.next();
        //if this image has orders
        if(iOrder.hasOrders(iData)){ 

          out.write(BR);
          // Incremented before writing, so the first block is [ImageInfo1].
          this.currentImageNumber++;
          //write image information
          out.write(INI_IMAGE_TAG_START + String.valueOf(this.currentImageNumber) + INI_IMAGE_TAG_END + BR);
          ArrayList iOrders = iOrder.getImageOrder(iData).getOrders();
          int numPrints = 0;
          //count the print sizes, a package counts once per size it contains
          Iterator itr2 = iOrders.iterator();
          while(itr2.hasNext()){
            // First pass only counts print sizes for NumberOfPrintSizes; entries with a quantity
            // of zero or less are skipped here and in the writing loops.
            ImageOrder.Qty q = (ImageOrder.Qty)itr2.next();

			// if Package
			if(q.qty <= 0)
				continue;
			// A package adds one per size it contains; e.g. one single size with qty 2 plus a
			// package of three sizes gives NumberOfPrintSizes=4.
			if(q.iSize instanceof Package){
				
				Package pack = (Package)q.iSize;

				// A package whose size map was not loaded is replaced with the full package looked
				// up by ID in the project.
				if(pack.getImageSizes() == null)
					pack = iProj.getPackage(pack.getID());
				numPrints += pack.getImageSizes().size();

			}else{

				numPrints++;
        
			}

          }
          out.write(INI_IMG_NUM_PRINTS + TOK + String.valueOf(numPrints) + BR);
          // The image name written here has special characters removed.
          String nameNoSpecialK = iData.getImageNameNoSpeicalChars();
          out.write(INI_IMG_NAME + TOK + nameNoSpecialK + BR);

          // Composite images get node sections instead of crop and rotation keys.
          boolean writeCompKeyValue = iData.isCompositeImage();
          if (writeCompKeyValue) {
          	out.write("Composite" + TOK + "TRUE" + BR);
          	
          	// The declared node count comes from a separate render of the template; see
          	// getNumberOfNodes for the counting rule.
          	out.write("CompositeNodes" + TOK + this.getNumberOfNodes(iData) + BR);

          	// One running index numbers both plain sizes and package sizes, so keys run
          	// PrintSize1, Qty1, PrintSize2 and so on across the whole image.
          	int printSizeNum = 0;

			// iterate through qtys
			Iterator itr21 = iOrders.iterator();
			while(itr21.hasNext()){

				ImageOrder.Qty q = (ImageOrder.Qty)itr21.next();

				// if Package
				if(q.qty > 0 && q.iSize instanceof Package){
					
					// The package writer returns the last index it used, so numbering continues
					// without gaps.
					printSizeNum = this.writeCompositeImagePackageInfo(iData,iProj,out,q,printSizeNum);

				}else if(q.qty > 0){

					printSizeNum++;

					// Writes PrintSizeN and QtyN; the size value comes from getZeroPrecisionName.
					out.write(INI_IMG_PRINT_SIZE + String.valueOf(printSizeNum) + TOK + q.iSize.getZeroPrecisionName() + BR);

					out.write(INI_IMG_QTY + String.valueOf(printSizeNum) + TOK + q.qty + BR);

				}

          	}
          	
          	// Node sections follow all of the size keys and walk the orders in the same order, so
          	// print numbers follow the PrintSize numbering.
          	this.writeComposite(out, iData, iOrders);
          	
          } else {

//          find out the picture's size
			Dimension imageDim = iData.getHighResOriginalSize();
			// Width and height in pixels of the high-resolution original.
			out.write(INI_IMG_WIDTH + TOK + imageDim.width + BR);
			out.write(INI_IMG_HEIGHT + TOK + imageDim.height + BR);
			
			// Line returns are removed so the notes fit on one INI line; the same text goes into
			// RetouchText.
			String notes = FileUtils.removeLineReturns(this.iOrder.getImageNotes(iData.getID()));
			out.write(INI_RETOUCH + TOK + getRetouchingString(iData.getID(),notes) + BR);
			out.write("RetouchText" + TOK + notes + BR);

			//get image rotation
			double imgRotation = iData.getImageRotation();
        	
			// Same running index rule as the composite branch; writePackageInfo continues it.
			int printSizeNum = 0;

			// iterate through qtys
			Iterator itr21 = iOrders.iterator();
			while(itr21.hasNext()){

				ImageOrder.Qty q = (ImageOrder.Qty)itr21.next();

				// if Package
				if(q.qty > 0 && q.iSize instanceof Package){
					
					// Writes all keys for every size in the package and returns the advanced
					// index.
					printSizeNum = this.writePackageInfo(iData,iProj,out,q,printSizeNum);

				}else if(q.qty > 0){

					// The crop set is found by the id stored on the ordered quantity; getDP2Crop
					// takes the high-res size and the print's aspect ratio and returns six
					// numbers, written space-separated.
					printSizeNum++;
					out.write(INI_IMG_PRINT_SIZE + String.valueOf(printSizeNum) + TOK + q.iSize.getZeroPrecisionName() + BR);
					out.write(INI_IMG_QTY + String.valueOf(printSizeNum) + TOK + q.qty + BR);

					//locate the crop set
					CropSet cSet = iData.getCropSet(new Long(q.cSet.getId()));

					//determine the lab pro crop
					double[] dp2 = cSet.getDP2Crop(iData.getHighResSize(), q.iSize.getAspectRatio());

					//write the image crop to the file
					String s = " ";
          
					// UnitCropN carries the six values from getDP2Crop in the order they are
					// returned.
					out.write(INI_IMG_CROP + String.valueOf(printSizeNum) + TOK
						+ dp2[0] + s + dp2[1] + s + dp2[2] + s 
						+ dp2[3] + s + dp2[4] + s + dp2[5] + BR);

					//write the image rotation to the file
					//minus value of crop rotation times image scale factor plus image rotation
					//  * this is for dp2
					double rotation = (cSet.getCropSetRotation()*-1*100) + imgRotation;
					// Rotation is the crop set rotation times -100 plus the image rotation; e.g.
					// crop 0.05 and image 90 give 85, and crop 0.95 and image 0 give -95, which
					// becomes 265. Only one 360 is added.
					if(rotation < 0)
						rotation = rotation + 360;

					out.write(INI_IMG_ROTATION + String.valueOf(printSizeNum) + TOK + rotation + BR);

					//write any image services to file
					String color = iOrder.getLabImageService(iData.getID()+q.cSet.getId());
					
					// The stored service is looked up with the image ID followed by the crop set
					// id; when none is stored, or the order is true black and white, Color=C is
					// used.
					color = (color != null && !this.bTrueBWOrder) ? color : "Color=C";
					
					// Puts the print index before '=', e.g. "Color=B" at index 2 becomes
					// "Color2=B".
					color = getNumberedKey(color,printSizeNum);
					out.write(color + BR);

				}

          	}
          		
          }

        }

      }

    }
    catch(Exception e)
    {
      // Any failure in an image block ends up here; the writer is closed so buildINI returns false
      // without writing further.
      e.printStackTrace();
      try
      {
        out.flush();
        out.close();
      }
      catch(Exception e1)
      {}
      String msg = "<html>ERROR: There was an error compiling the order information into a format "
        + "<p>that Miller's Professional Imaging could read! Please report this error at "
        + "<p>once to Photo Order Services (see www.photoorders.example for contact information) and "
        + "<p>we will help you determine the problem. For reference, the error is : "
        + "<p><p>"
        + e.toString();

      JOptionPane.showMessageDialog(
        ImageMain.mainImageMain,
        msg,
        "Error in order!",
        JOptionPane.ERROR_MESSAGE);
      System.err.println("THERE WAS AN ERROR WRITING OUT THE IMAGES IN MILLERS INI FILE " + e);
      return false;

    }
    
    return true;
    
  }

  /**
   * Writes the keys for every size in a package, using the same keys as a plain print, and returns
   * the last index used.
   */
  private int writePackageInfo(ImageData iData, ImageProject iProj, OutputStreamWriter out, ImageOrder.Qty q, int printSizeNum) throws IOException{

	Package pack =(Package) q.iSize;

	//get image rotation
	double imgRotation = iData.getImageRotation();
	
	// Iteration follows the HashMap key order, so the order of sizes within a package is the map's
	// order, not the package's insertion order.
	HashMap imageSizes = pack.getImageSizes();

	if(imageSizes == null){

		pack = iProj.getPackage(pack.getID());

		imageSizes = pack.getImageSizes();

	}

	Set sizes = imageSizes.keySet();
	Iterator itr = sizes.iterator();
	while(itr.hasNext()){

		ImageSize is = (ImageSize)(itr.next());

		printSizeNum++;

		out.write(INI_IMG_PRINT_SIZE + String.valueOf(printSizeNum) + TOK + is.getZeroPrecisionName() + BR);

		// The per-package count is multiplied by the ordered package quantity; e.g. 2 of a size
		// per package and 3 packages gives Qty 6.
		Integer quantity = (Integer)(imageSizes.get(is));
		quantity = new Integer(quantity.intValue() * q.qty);
		out.write(INI_IMG_QTY + String.valueOf(printSizeNum) + TOK + quantity + BR);

		//locate the crop set
		CropSet cropSet = this.createPackageCropSet(iData, iProj, q, is);

		
		//determine the lab pro crop
		double[] dp2 = cropSet.getDP2Crop(iData.getHighResSize(), is.getAspectRatio());

		//write the image crop to the file
		String s = " ";
		
		// The crop comes from createPackageCropSet, which refits the ordered crop to this size's
		// aspect ratio.
		out.write(INI_IMG_CROP + String.valueOf(printSizeNum) + TOK
			+ dp2[0] + s + dp2[1] + s + dp2[2] + s 
			+ dp2[3] + s + dp2[4] + s + dp2[5] + BR);

		//write the image rotation to the file
		//minus value of crop rotation times image scale factor plus image rotation
		//  * this is for dp2
		double rotation = (cropSet.getCropSetRotation()*-1*100) + imgRotation;
		// Same rotation formula and single wrap as for plain prints.
		if(rotation < 0)
			rotation = rotation + 360;

		out.write(INI_IMG_ROTATION + String.valueOf(printSizeNum) + TOK + rotation + BR);

		//write any image services to file
		String color = iOrder.getLabImageService(iData.getID() + q.cSet.getId());
	
		// Every size in a package shares the color service stored for the image and the ordered
		// crop set.
		color = (color != null && !this.bTrueBWOrder) ? color : "Color=C";
	
		color = getNumberedKey(color,printSizeNum);
		out.write(color + BR);

	}

	return printSizeNum;

  }

  /** Method to create a cropset for a position within a package.
   */
  private CropSet createPackageCropSet(ImageData iData, ImageProject iProj, ImageOrder.Qty q, ImageSize is){
	  
	  // Builds a crop for one size inside a package from a clone of the ordered crop set, so the
	  // ordered crop set itself is left unchanged.
	  CropSet fitCropSet = iData.createDefaultCropSet(iProj.getOrder().getOrderNumber());
	  fitCropSet.resetId();
	  double sW  = is.getWidth();
	  double sH = is.getHeight();
	  double iW = iData.getHighResSize().getWidth();
	  double iH = iData.getHighResSize().getHeight();
	  double aspectRatio = iW/iH;
	  int cropType = q.cSet.getCropType();

	   // The clone keeps the crop type of the original, which decides which side is kept.
	   CropSet cropSet = q.cSet.cloneCropSet();
	  //determine ideal rect
	   Rectangle2D rectCropSet = q.cSet.getCropSetLocation();
	   Dimension iDim = new Dimension((int)iData.getHighResSize().getHeight(),(int)iData.getHighResSize().getWidth());
		 
	  	//if "width crop" adjust crop height
	   	if(cropSet.getCropType() == CropSet.HORIZONTAL){
	   		 
	   		cropSet.setCropSetLocation(CropSet.getPackageWidthRect(rectCropSet, is.getAspectRatio(),iData.getHighResSize() ));
	     		 
	   	}else{ // adjust crop width
	   		cropSet.setCropSetLocation(CropSet.getPackageHeightRect(rectCropSet,is.getAspectRatio(),iData.getHighResSize() ));
	   	}
	   	 
	   	 

	   return cropSet;
	   	
  }
  
	/**
	 * Composite counterpart of writePackageInfo: it writes only PrintSize and Qty per package
	 * size, because the crop is applied later in writeComposite's node sections.
	 */
	private int writeCompositeImagePackageInfo(ImageData iData, ImageProject iProj, OutputStreamWriter out, ImageOrder.Qty q, int printSizeNum) throws IOException{
	
		Package pack =(Package) q.iSize;
	
		//get image rotation
		double imgRotation = iData.getImageRotation();
		
		HashMap imageSizes = pack.getImageSizes();
	
		if(imageSizes == null){
	
			pack = iProj.getPackage(pack.getID());
	
			imageSizes = pack.getImageSizes();
	
		}
	
		Set sizes = imageSizes.keySet();
		Iterator itr = sizes.iterator();
		while(itr.hasNext()){
	
			ImageSize is = (ImageSize)(itr.next());
	
			printSizeNum++;
	
			out.write(INI_IMG_PRINT_SIZE + String.valueOf(printSizeNum) + TOK + is.getZeroPrecisionName() + BR);
	
			// Quantity is the per-package count times the ordered package quantity, as in
			// writePackageInfo.
			Integer quantity = (Integer)(imageSizes.get(is));
			quantity = new Integer(quantity.intValue() * q.qty);
			out.write(INI_IMG_QTY + String.valueOf(printSizeNum) + TOK + quantity + BR);
	
		}
	
		return printSizeNum;
	
	  }

  /**
   * Variant used for composite layers; it first merges the IDs of the image area's services into
   * the lab service list, skipping IDs already present.
   */
  private String getRetouchingString(String strID, String notes, ArrayList iaSers)
  {
    
    ArrayList servicesList = this.getImageServiceList(strID);
    
    if(iaSers != null){
      Iterator itr = iaSers.iterator();
      while(itr.hasNext()){
        Service ser = (Service)itr.next();
        if(!servicesList.contains(ser.getID()))
          servicesList.add(ser.getID());
      }
      
    }
    
    
    // Starts with "SI" when there are notes. Each service ID containing "Retouch" adds the trimmed
    // text after '=', joined by commas; e.g. notes plus "Retouch1=X" and "Retouch2=Y" give
    // "SI,X,Y". An ID with no '=' contributes itself whole, and an empty value is skipped.
    String strRetouch = "".equals(notes) ? "" : "SI";
    
    Iterator itr = servicesList.iterator();
    while(itr.hasNext()){
      String key = (String)itr.next();
      if(key != null && key.indexOf("Retouch") != -1)
      {
        key = key.substring(key.indexOf(TOK) + 1);
        key = key.trim();
        if("".equals(key))
          continue;
        if("".equals(strRetouch))
          strRetouch = strRetouch + key;
        else
          strRetouch = strRetouch + "," + key;
      }
    }

    strRetouch = strRetouch.trim();

    return strRetouch;

  }

  /**
   * Same rule as the three-argument version, using only the lab image services selected for the
   * ID.
   */
  private String getRetouchingString(String strID, String notes)
  {
    
    ArrayList servicesList = this.getImageServiceList(strID);
    
    String strRetouch = "".equals(notes) ? "" : "SI";

    Iterator itr = servicesList.iterator();
    while(itr.hasNext()){
      String key = (String)itr.next();
      if(key != null && key.indexOf("Retouch") != -1)
      {
        key = key.substring(key.indexOf(TOK) + 1);
        key = key.trim();
        if("".equals(key))
          continue;
        if("".equals(strRetouch))
          strRetouch = strRetouch + key;
        else
          strRetouch = strRetouch + "," + key;
      }
    }

    strRetouch = strRetouch.trim();

    return strRetouch;

  }
  /**
   * 1-based print number within the current composite image, used in node section names.
   */
  private int currentPrintNumber = 0;
  /**
   * Writes the node sections for each print of a composite image, in the same order as the
   * PrintSize keys: one print per size of a package, using a crop refitted by
   * createPackageCropSet, or one print using the stored crop set.
   */
  private void writeComposite(OutputStreamWriter out, ImageData iData, ArrayList printOrders) throws Exception{
  	
  	this.currentPrintNumber = 1;
  	
    Iterator itr2 = printOrders.iterator();
    while(itr2.hasNext()){
    	
      ImageOrder.Qty q = (ImageOrder.Qty)itr2.next();
      // Quantities of zero or less produce no print, as in the size-key loops.
      if(q.qty > 0){

		//if package
      	if(q.iSize instanceof Package){

		  //locate the crop set
			Package pack = (Package)q.iSize;
			// Same lazy package lookup as in the counting loop.
			if(pack.getImageSizes() == null)
				pack = iProj.getPackage(pack.getID());
			Set sizes = pack.getImageSizes().keySet();
			Iterator itr = sizes.iterator();
			ImageSize is;
			while(itr.hasNext()){
				is = (ImageSize)itr.next();
				
				CropSet cSet = this.createPackageCropSet(iData,iProj,q,is);
				
				writeCompositePrint(cSet,iData,out,is);
				this.currentPrintNumber++;
			}
			
      	}else{


			// A plain size uses the crop set stored under the ordered quantity's crop set id.
			CropSet cSet = iData.getCropSet(new Long(q.cSet.getId()));
			writeCompositePrint(cSet,iData,out,q.iSize);
			this.currentPrintNumber++;


		}

      }

    }

  }
  
  /**
  * Returns the number of nodes: one for the base, plus one per layer,
  * per shadow and per non frame image border
  */
  private int getNumberOfNodes(ImageData iData) throws Exception{
  
  	// Counts the node sections writeCompositePrint will emit, by rendering the template into a
  	// 1000x1000 canvas and reading only its layer list.
  	Element elem = getCompositeTemplate(iData);
  
  	TemplateDesigner td = TemplateDesigner.getRenderingInstance(ImageMain.mainImageMain,new Dimension(100,100));
  
  	DigitalCanvas dc = null;
  
  	//attempt to convert to digital canvas
  
  	try {
  
  		dc = DigitalCanvas.getRenderingInstance(elem, td, 1000, 1000);
  
  	}
  
  	catch(Exception e){
  		e.printStackTrace();
  		// The render failure is printed and rethrown, which ends writeOrders through its catch
  		// block.
  		throw e;
  	}
  
  	ArrayList layers = dc.getLayers();
  
  	// No layer list gives 0, not 1 for the base.
  	if(layers == null)
  		return 0;
  		
  	// One for the base node, plus one per layer, one per shadow, and one per border node when the
  	// canvas version is above 1.0, the layer is not text, its border is positive and it has no
  	// frame file; e.g. two layers, one with a shadow, give 4.
  	int ct=1;
  	Iterator itr = layers.iterator();
  	while(itr.hasNext()){
  	
  		Layer l = (Layer)itr.next();
  	
  		// increment counter by 1 for a layer
  		ct++;
  		
  		// if shadow is not null, increment by 1
  		if(l.getShadow() != null)
  			ct++;
  		// if canvas is current version, not a text layer, has a border, and is not an image frame layer
  		if(l.getCanvas().getCanvasVersionValue() > 1.0 && (!(l instanceof TextLayer)) && l.getBorderSize() > 0 && l.getFirstImageArea().getImageFrameFile() == null)
  			// increment by 1
  			ct++;
  	
  	}
  
  
  	return ct;
  
  }
  
  /**
   * Reset to 1 for each print; each node writer puts the current value in its section name and
   * then increments it.
   */
  private int currentNodeNumber = 0;
  /**
   * Writes the node blocks for one print of a composite image.
   */
  private void writeCompositePrint(CropSet cSet, ImageData iData, OutputStreamWriter out, ImageSize iSize) throws Exception{

  	
  	//PART 1: Create the DigitalCanvas object for this composite print
  	
  	Element elem = this.getCompositeTemplate(iData);
  			
  	//create a new TemplateDesigner
  	
  	double dbW = Double.parseDouble(XmlUtils.getNodeValue(elem,"TemplateWidth"));
  	// Template width and height are read from the XML as inches; at 250 pixels per inch they give
  	// the initial pixel size.
  	double dbH = Double.parseDouble(XmlUtils.getNodeValue(elem,"TemplateHeight"));
  	
  	Dimension templateSize = new Dimension(Math.round((float)(dbW * 250)),Math.round((float)(dbH * 250))); //all composite images are default dpi 
  	
  	//determine the actual print dimensions
  	
  	double sizeW = 0;
  	// Print size is oriented by crop type: HORIZONTAL puts the longer side in sizeW, any other
  	// type puts it in sizeH.
  	double sizeH = 0;
  	
  	//since the composite will be a fit image, adjust sizing to the 
  	//largest length vs width for portrait/landscape calculations
  	//and crop set rotations
  	
  	if(cSet.getCropType() == CropSet.HORIZONTAL){
  		
  		sizeW = Math.max(iSize.getWidth(),iSize.getHeight());
  		sizeH = Math.min(iSize.getWidth(),iSize.getHeight());
  		
  	}else{
  		
  		sizeH = Math.max(iSize.getWidth(),iSize.getHeight());
  		sizeW = Math.min(iSize.getWidth(),iSize.getHeight());
  		
  	}
  							
  	
  	//determine the cropset size in inches and
  	//determine the the percentage that width (and height) 
  	//make up of cropSet width (and height), then multiply 
  	//DigitalCanvas width by this size
  	
  	Rectangle2D cropRect = cSet.getCropSetLocation();

  	// The crop rectangle is a fraction of the template, so these are the inches the crop covers.
  	double w = dbW * cropRect.getWidth();
  	double h = dbH * cropRect.getHeight();
  
  	// Scales the template so the cropped part matches the print; e.g. a 10x8 template, crop
  	// 0.8x1.0 and a 10x8 print give 8x8 inches covered, factors 1.25 and 1, a 12.5x8 inch template
  	// and 3125x2000 pixels.
  	double perctW = sizeW/w;
  	double perctH = sizeH/h;

  	//adjust dbW and dbH
  	
  	dbW = dbW * perctW; 
  	dbH = dbH * perctH;
  	
  	//resize the template size
  	templateSize.setSize(Math.round((float)(dbW * 250)),Math.round((float)(dbH * 250)));
  	
  	// The designer is created at the scaled pixel size so the canvas renders at 250 pixels per
  	// inch.
  	TemplateDesigner td = TemplateDesigner.getRenderingInstance(ImageMain.mainImageMain,templateSize);
  		  						
    DigitalCanvas dc = null;

	//attempt to convert to digital canvas
	
	try {
		
		dc = DigitalCanvas.getRenderingInstance(elem, td, dbW, dbH);
		
	}
	catch(Exception e){
		e.printStackTrace();
		throw e;
	}
	
	//set the size (default digital canvas size will have been owerwritten from conversion)
	
	dc.setSize(templateSize);
  	
    //determine offsets
  	
  	this.setupCompositeOffset(cSet,templateSize);
  	// Must follow setupCompositeOffset, because every node written after it converts rects with
  	// those offsets; the base node takes number 1.
  	this.currentNodeNumber = 1;
    //write header to create the base
  	
  	this.writeCompositeHeader(out, sizeW, sizeH, iSize);

  	//PART 2: Loop through the layers and write a node for each
  	
  	ArrayList layers = dc.getLayers();
  	// Each layer writes its own node plus an optional shadow node before it and, for image layers,
  	// an optional border node after it, matching the count from getNumberOfNodes.
  	Iterator itr = layers.iterator();
  	while(itr.hasNext()){
		
  		Layer l = (Layer)itr.next();
  	
  		if(l instanceof FrameLayer){
  		
  			this.writeFrameLayer((FrameLayer)l,templateSize, out);
  		
  		}else if(l instanceof TextLayer){
  		
  			this.writeTextLayer((TextLayer)l,templateSize, out);
  		
  		}else{
  			
  			this.writeImageLayer(l, templateSize, out);
	  		
  		}
  		
  		// Two blank lines separate the node groups of consecutive layers.
  		out.write(BR + BR);
  		
  	}

 	out.flush();
 	
   }
  
  /**
   * Loads the composite template element of the image
   */
  private Element getCompositeTemplate(ImageData iData) throws Exception{
  
  	// Returns the first DigitalTemplate element, or null when there is none, since NodeList.item
  	// returns null past the end; any exception while loading becomes a NullPointerException naming
  	// the image.
  	Element elem = null;
  	
  	try
    {
  		Document doc2 = CompositeUtils.getCompositeTemplateXML(iData,iProj);
  	
  		

	  	NodeList nList = doc2.getElementsByTagName("DigitalTemplate");
	  	
	  	elem = (Element)nList.item(0);

    }
  	catch(Exception e){
  		e.printStackTrace();
  		throw new NullPointerException("Could not find Composite Template: " + iData + " ERROR: " + e);
  	}

  	
  	return elem;
  	
  }
  
  /**
   * Base node for a print: every key is present, mostly empty; Icolor is 0 followed by RGB 255 255
   * 255, and Ilocation spans 0 0 to the print width and height in inches.
   */
  private void writeCompositeHeader(OutputStreamWriter out, double width, double height, ImageSize size) throws Exception{
  
    out.write(BR);
    out.write(BR);
    out.write(INI_IMAGE_TAG_START + this.currentImageNumber + "Print" + this.currentPrintNumber + "Node" + this.currentNodeNumber + INI_IMAGE_TAG_END + BR);
  	this.currentNodeNumber++;
  	out.write("Autocrop=" + BR);
  	out.write("AutoRotate=" + BR);
  	out.write("Autocroprotation=" + BR);
  	out.write("Bgcoloropacity=" + BR);
  	out.write("Icolor=" + "0 255 255 255" + BR);
  	out.write("Ifile=" + BR);
  	out.write("Ilocation=" + "0 0 " + width + " " + height + BR);
  	out.write("Justification=" + BR);
  	out.write("Maskfile=" + BR);
  	out.write("Minfontsize=" + BR);
  	out.write("Overrideimagecrop=" + BR);
  	out.write("Strokeimagerect=" + BR);
  	out.write("Tlocation=" + BR);
  	out.write("Tcolor=" + BR);
  	out.write("Tfont=" + BR);
  	out.write("Text=" + BR);
  	out.write("Tstyle=" + BR);
  	out.write("Tsize=" + BR);
  	out.write("TextAlignment=" + BR);
  	out.write("TLeading=" + BR);
  	out.write("Wordwrap=" + BR);
  	out.write(INI_RETOUCH + TOK + BR);
  	out.write("RetouchText=" + BR);
  	out.write("Color=" + BR);
  	out.write(BR);
  	out.write(BR);
  	  	
  }
  
  /**
   * Writes the frame layer's shadow node first, then one node whose Autocrop comes from
   * getFRAMELPCropAsDP2Crop using the image location, high-res size, area aspect ratio and layer
   * rotation.
   */
  private void writeFrameLayer(FrameLayer fl, Dimension size, OutputStreamWriter out) throws Exception{
  	
  	
  	if(fl.getShadow() != null)
  		this.writeDropShadow(fl,size,fl.getLayerRotation(),out);
  	
  	ImageFrame iFrame = fl.getFirstImageFrame();
  	
  	Dimension d = iFrame.getHighResSize();
  	
  	Rectangle2D nodeRect =  iFrame.getArea();
  
  	Rectangle2D location = this.getInchRect(nodeRect);
  
  
  	//determine dp2 crop
  	double[] c = DP2Utils.getFRAMELPCropAsDP2Crop(iFrame.getImageLocation(),iFrame.getHighResSize(),nodeRect.getWidth()/nodeRect.getHeight(),fl.getLayerRotation());
  	double rotation = fl.getLayerRotation();
 		if(rotation != 0){
 			rotation = (rotation * -1);
 			if(rotation < 0)
 				rotation = rotation + 360;
 		}
  
  	// File keys get ".jpg" appended when the name has no dot, as elsewhere in this class.
  	out.write(INI_IMAGE_TAG_START + this.currentImageNumber + "Print" + this.currentPrintNumber + "Node" + this.currentNodeNumber + INI_IMAGE_TAG_END + BR);
  	this.currentNodeNumber++;
  	out.write("Autocrop=" + c[0] + " " + c[1] + " " + c[2] + " " + c[3] + " " + c[4] + " " + c[5] + BR);
  	out.write("AutoRotate=" + BR);
  	out.write("Autocroprotation=" + BR);
  	out.write("Bgcoloropacity=" + BR);
  	out.write("Icolor=" + BR);
  
  	//file io
  	if(iFrame.getHighResFile().getName().indexOf(".") == -1)
  		out.write("Ifile=" + this.getImageFilePath(iFrame.getHighResFile().getName()) + ".jpg" + BR);
  	else
  		out.write("Ifile=" + this.getImageFilePath(iFrame.getHighResFile().getName()) + BR);
  		
  	out.write("Ilocation= " + getIlocationString(location) + BR);
  
  	//file io
  	if(iFrame.getHighResFile().getName().indexOf(".") == -1)
  		out.write("Framefile=" + this.getImageFilePath(iFrame.getHighResFile().getName()) + ".jpg" + BR);
  	else
  		out.write("Framefile=" + this.getImageFilePath(iFrame.getHighResFile().getName()) + BR);
  	
  
  	//file io
  	if(iFrame.getImageMaskFile() != null){
  		if(iFrame.getImageMaskFile().getName().indexOf(".") == -1)
  			out.write("Framemask=" + this.getImageFilePath(iFrame.getImageMaskFile().getName()) + ".jpg" + BR);
  		else
  			out.write("Framemask=" + this.getImageFilePath(iFrame.getImageMaskFile().getName()) + BR);
  	}else{
  		out.write("Framemask=" + BR);
  	}
  	
  	// Frame options are fixed: no feathering, white inside color, zero tolerance and overlap, and
  	// resize mode C.
  	out.write("Framemaskfeathering=" + "0" + BR);
  	out.write("Framemaskinsidecolor=" + "0 255 255 255" + BR);
  	out.write("Framemasktolerance=" + "0" + BR);
  	out.write("Framerectoverlapx=" + "0" + BR);
  	out.write("Framerectoverlapy=" + "0" + BR);
  	out.write("Frameresize=" + "C" + BR);
  
  	out.write("Justification=" + BR);
  
  	//file io
  	if(iFrame.getImageMaskFile() != null){
  		if(iFrame.getImageMaskFile().getName().indexOf(".") == -1)
  			out.write("Maskfile=" + this.getImageFilePath(iFrame.getImageMaskFile().getName()) + ".jpg" + BR);
  		else
  			out.write("Maskfile=" + this.getImageFilePath(iFrame.getImageMaskFile().getName()) + BR);
  	}else{
  		out.write("Maskfile=" + BR);
  	}
  	out.write("Minfontsize=" + BR);
  	out.write("Overrideimagecrop=" + BR);
  	out.write("Strokeimagerect=" + BR);
  	out.write("Tlocation=" + BR);
  	out.write("Tcolor=" + BR);
  	out.write("Tfont=" + BR);
  	out.write("Text=" + BR);
  	out.write("Tstyle=" + BR);
  	out.write("Tsize=" + BR);
  	out.write("TextAlignment=" + BR);
  	out.write("TLeading=" + BR);
  	out.write("Wordwrap=" + BR);
  	out.write(INI_RETOUCH + TOK + BR);
  	out.write("RetouchText=" + BR);
  
  	out.write("Color=" + "C" + BR);
  
  }
  
  /**
   * Writes the shadow node first, then one text node in one of two forms chosen by canvas version.
   */
  private void writeTextLayer(TextLayer tl, Dimension size, OutputStreamWriter fout) throws Exception{
  		
  	if(tl.getShadow() != null)
  		this.writeDropShadow(tl,size,tl.getLayerRotation(),fout);
  	
  	TextImage ti = tl.getTextImage();
  
  	Rectangle2D r2 =  this.getInchRect(tl.getLayerPosition());
  
  	File maskFile = ti.getTextImageFile();
  	
  	fout.write(INI_IMAGE_TAG_START + this.currentImageNumber + "Print" + this.currentPrintNumber + "Node" + this.currentNodeNumber + INI_IMAGE_TAG_END + BR);
  	this.currentNodeNumber++;
  
  	// Versions below 1.3 send the text itself for the lab to set; 1.3 and later send a rendered
  	// text image with its mask.
  	if(tl.getCanvas().getCanvasVersionValue() < 1.3){
  	
  		//hard coded for now
  		fout.write("Autocrop=" + BR);
  		fout.write("AutoRotate=" + BR);
  		fout.write("Autocroprotation=" + BR);
  		fout.write("Bgcoloropacity=" + BR);
  		fout.write("Icolor=" + BR);
  		
  		//file io
  		fout.write("Ifile=" + BR);
  		
  		fout.write("Ilocation=" + BR);
  		int ijt = ti.getTextAlignment();
  		// Any alignment other than left or center is written as Right.
  		String tj = ijt  == TextImage.ALIGN_LEFT ? "Left" : ijt == TextImage.ALIGN_CENTER ? "Center" : "Right";
  		fout.write("Justification=" + tj + BR);
  		fout.write("Maskfile=" + BR);
  
  		//hard coded for now
  		fout.write("Minfontsize=" + BR);
  		fout.write("Overrideimagecrop=" + BR);
  		fout.write("Strokeimagerect=" + BR);
  		
  		// Position in inches after the composite offsets are applied.
  		fout.write("Tlocation=" + getIlocationString(r2) + BR);
  		Color c = ti.getColor();
  		// The first field is transparency in percent, truncated; e.g. opacity 0.75 gives 25 and
  		// 0.333 gives 66, then RGB.
  		fout.write("Tcolor=" + (int)(100 - (tl.getOpacity()*100)) + " " + c.getRed() + " " + c.getGreen() + " " + c.getBlue() + BR);

  		// translucency if it's nonzero
  		if ( (int)(100 - (tl.getOpacity()*100)) != 0 ) {
  			// Written only when the truncated transparency is not 0.
  			fout.write("Translucenttext=" + (int)(100 - (tl.getOpacity()*100)) + BR);
  		}
          
  		fout.write("Tfont=" + ti.getFontFamily() + BR);
  		// Newlines become <LINEBREAK> so the text stays on one line.
  		fout.write("Text=" + getDP2LineBreakString(ti.getText()) + BR);
  		fout.write("Tstyle=" + ti.getStyle() + BR);
  		// Pixel font size at 250 per inch converted to points; e.g. 125 pixels gives 36.
  		fout.write("Tsize=" + ((ti.getFontSize()/defaultDPI)*72) + BR); // convert from pixel to points
  		fout.write("TextAlignment=" + "Bottom" + BR);
  		fout.write("TLeading=" + "0.25" + BR);
  		fout.write("Wordwrap=" + "0" + BR);
  		fout.write(INI_RETOUCH + TOK + BR);
  		fout.write("RetouchText=" + BR);
  		fout.write("Color=" + "C" + BR);
  		fout.write(BR);
  	
  	
  	}else{

  		// A negative rotation gets 360 added and one above 360 has 360 subtracted; e.g. -30
  		// becomes 330.
  		float layerRotation = tl.getLayerRotation();

  		if(layerRotation != 0){
  			
  			if(layerRotation < 0){ 
  				layerRotation += 360;
  			}
  			if(layerRotation > 360){
  				layerRotation -= 360;
  			}
  			
  		}
  		

  		Rectangle2D nodeRect = tl.getLayerPosition();
  
  		if(tl.getLayerRotation() != 0){

  			float bs = tl.getBorderSize();
  			// The layer rect grows by half the border size on each side before rotation; e.g.
  			// border 10 adds 5 per side.
  			Rectangle2D locRect = new Rectangle2D.Double(nodeRect.getX()-(bs/2),nodeRect.getY()-(bs/2),nodeRect.getWidth()+bs,nodeRect.getHeight()+bs);
  			// The node rect becomes the axis-aligned bounding box of the rect rotated about its
  			// own center.
  			nodeRect = this.getRotatedTextLayerPosition(locRect, layerRotation);

  		}

  		r2 = this.getInchRect(nodeRect);

  		// The whole rendered text image is used, so the crop is full frame with override on; none
  		// of the text keys are written in this form.
  		fout.write("Autocrop=50 50 50 50 100 100" + BR);
  		fout.write("Autocroprotation=0" + BR);
  		if(maskFile.getName().indexOf(".") == -1)
  			fout.write("Ifile=" + this.getImageFilePath(maskFile.getName()) + ".jpg" + BR);
  		else
  			fout.write("Ifile=" + this.getImageFilePath(maskFile.getName()) + BR);

  		fout.write("Ilocation=" + this.getIlocationString(r2) + BR);
  		if(ti.getTextMaskFile().getName().indexOf(".") == -1)
  			fout.write("Maskfile=" + this.getImageFilePath(ti.getTextMaskFile().getName()) + ".jpg" + BR);
  		else
  			fout.write("Maskfile=" + this.getImageFilePath(ti.getTextMaskFile().getName()) + BR);

  		fout.write("Overrideimagecrop=1" + BR);
  		fout.write("AutoRotate=0" + BR);
  	}


  }
  
  /**
   * Writes the shadow node, the layer node and, for canvas versions above 1 with a border and no
   * frame file, a border node.
   */
  private void writeImageLayer(Layer l, Dimension size, OutputStreamWriter fout) throws Exception{
  	
  	ImageArea ia = l.getFirstImageArea();
  	ImageData iData = ia.getImageData();
  	CropSet cSet = null;
  	boolean hasImage =  (iData != null);
  	File frameFile =  ia.getImageFrameFile();
  	boolean hasFrameFile  = (frameFile !=null);
  	
  	float layerRotation = l.getLayerRotation();
  	
  	// The crop set is read only when an image is loaded; otherwise it stays null, and
  	// getRotatedLayerPosition then uses a plain bounding box.
  	if(hasImage)
  		cSet = ia.getCropSet();
  	
  	if(l.getShadow() != null)
  		this.writeDropShadow(l,size,layerRotation,fout);
  
  	fout.write(INI_IMAGE_TAG_START + this.currentImageNumber + "Print" + this.currentPrintNumber + "Node" + this.currentNodeNumber + INI_IMAGE_TAG_END + BR);
  	this.currentNodeNumber++;

  	// The normalized rotation is used for position; the rotation sum below uses the raw layer
  	// rotation.
  	if(layerRotation != 0){
  		if(layerRotation < 0) layerRotation += 360;
  		if(layerRotation > 360) layerRotation -= 360;
  	}
  
  	Dimension imgDim = ia.getHighResSize();
  
  	Rectangle2D nodeRect = ia.getArea();

	// For a rotated layer the node rect is replaced by the bounding box of the rotated image
	// placement, padded by half the border.
	if(l.getLayerRotation() != 0){
		float bs = l.getBorderSize();
		Rectangle2D locRect = new Rectangle2D.Double(nodeRect.getX(),nodeRect.getY(),nodeRect.getWidth(),nodeRect.getHeight());
		nodeRect = this.getRotatedLayerPosition(locRect,imgDim,cSet,layerRotation,bs/2);
	}
	
  	
  	// Pixel rect shifted by the composite offsets and converted to inches.
  	Rectangle2D r2 =  this.getInchRect(nodeRect);
  
  
  	String color = "Color=C";
  	String str = null;
  
  //If there's an image loaded for the first image area on the layer
  	
  	if(hasImage){
  	
  		str = iData.getName();
  		
  		//determine dp2 crop for images that do not have a layer rotation
  		if(l.getLayerRotation() == 0){
  			// Without layer rotation the crop comes from getLPCropAsDP2Crop; with rotation the
  			// full image is used, because the bounding box already places it.
  			double[] c = DP2Utils.getLPCropAsDP2Crop(imgDim,cSet.getCropSetAspectRatio(imgDim), cSet);
  			fout.write("Autocrop=" + c[0] + " " + c[1] + " " + c[2] + " " + c[3] + " " + c[4] + " " + c[5] + BR);
  		}else{
  			fout.write("Autocrop=50 50 50 50 100 100" + BR);
  		}
  		
  		// Image rotation plus crop rotation times -100 plus layer rotation, with one +360 when
  		// negative; e.g. image 90, crop 0, layer -30 gives 60. Written rounded, or "0".
  		double rotation = (iData.getImageRotation() + (cSet.getCropSetRotation()*-100));
  		rotation = rotation + l.getLayerRotation();
  		if(rotation != 0){
  			if(rotation < 0){
  				rotation = rotation + 360;
  			}
  		}
  		String strRotation = (rotation == 0) ? "0" : String.valueOf(Math.round((float)rotation));
  		fout.write("Autocroprotation=" + strRotation + BR);
  		fout.write("AutoRotate=" + BR);
  		
  		// Black and white takes precedence over sepia; otherwise color.
  		if(cSet.isBlackAndWhite()){
  			color = "Color=B";
  		} else if(cSet.isSepia()) {
  			color = "Color=S";
  		} else{
  			color = "Color=C";
  		}
  		
  		//if the color of the layer is 100% transparent
  		if(l.getColor().getAlpha() == 0){
  			// For image layers Bgcoloropacity is written only when the layer color is fully
  			// transparent.
  			fout.write("Bgcoloropacity=0" + BR);
  		}else if(l.getOpacity() != 1 && (!hasImage)){
  			fout.write("Bgcoloropacity=" + (int)(l.getOpacity() * 100) + BR);
  		}
  		
  		//file io
  		if(str.indexOf(".") == -1)
  			fout.write("Ifile=" + this.getImageFilePath(str) + ".jpg" + BR);
  		else
  			fout.write("Ifile=" + this.getImageFilePath(str) + BR);
  
  		// Image nodes always get resize mode C.
  		fout.write("Imageresize=C" + BR);
  
  	}else{ //there is NO image loaded into this layer
  		
  		// Without an image, the layer color or the frame file becomes the node. Translucent
  		// unframed layers write the opacity as a percent (0.4 gives 40), or 0 when the color alpha
  		// is 0.
  		if(l.getOpacity() != 1){

  			if(!hasFrameFile){
  				
  				fout.write("Autocrop=" + BR);
  				fout.write("AutoRotate=" + BR);
  				fout.write("Autocroprotation=" + BR);

	  			//if the color of the layer is 100% transparent
	  			if(l.getColor().getAlpha() == 0){
	  				fout.write("Bgcoloropacity=0" + BR);
	  			}else{
	  				//write the layer opacity
	  				fout.write("Bgcoloropacity=" + (int)(l.getOpacity() * 100) + BR);
	  			}
	  			fout.write("Ifile=" + BR);

  			}else{

	  			fout.write("Autocrop=" + BR);
	  			fout.write("AutoRotate=" + BR);
	  			fout.write("Autocroprotation=" + BR);
	  			fout.write("Bgcoloropacity=" + BR);
	  			
	  			// A frame-only layer uses the frame file as its image file.
	  			if(frameFile.getName().indexOf(".") == -1){
	  				fout.write("Ifile=" + this.getImageFilePath(frameFile.getName()) + ".jpg" + BR);
	  			}else{
	  				fout.write("Ifile=" + this.getImageFilePath(frameFile.getName()) + BR);
	  			}
	  			

  			}

  		}else{

 	  		//Just write the autocrop section out: 
  			// Autocrop=
  			// AutoRotate=
  			// Autocroprotation=
  			// Bgcoloropacity=
  			// Ifile=
  			
  			if(!hasFrameFile){
  				
  				fout.write("Autocrop=" + BR);
  				fout.write("AutoRotate=" + BR);
  				fout.write("Autocroprotation=" + BR);

	  			//if the color of the layer is 100% transparent
	  			if(l.getColor().getAlpha() == 0){
	  				fout.write("Bgcoloropacity=0" + BR);
	  			}else if(l.getOpacity() != 1 && (!hasImage)){
	  				fout.write("Bgcoloropacity=" + (int)(l.getOpacity() * 100) + BR);
	  			}else{
	  				fout.write("Bgcoloropacity=" + BR);
	  			}

	  			fout.write("Ifile=" + BR);

  			}else {

	  			fout.write("Autocrop=" + BR);
	  			fout.write("AutoRotate=" + BR);
	  			fout.write("Autocroprotation=" + BR);
	  			fout.write("Bgcoloropacity=" + BR);
	  			
	  			if(frameFile.getName().indexOf(".") == -1){
	  				fout.write("Ifile=" + this.getImageFilePath(frameFile.getName()) + ".jpg" + BR);
	  			}else{
	  				fout.write("Ifile=" + this.getImageFilePath(frameFile.getName()) + BR);
	  			}
	  			

  			}
  			
  			
  		}
  		
  	}
  	
  		// Frame keys are written only when the layer has both a frame and an image.
  		if(hasFrameFile && hasImage){
  		
  		if(ia.getImageFrameFile().getName().indexOf(".") == -1){
  			fout.write("Framefile=" + this.getImageFilePath(ia.getImageFrameFile().getName()) + ".jpg" + BR);
  		}else{
  			fout.write("Framefile=" + this.getImageFilePath(ia.getImageFrameFile().getName()) + BR);
  		}
  
  		if(ia.getImageFrameMaskFile().getName().indexOf(".") == -1){
  			fout.write("Framemask=" + this.getImageFilePath(ia.getImageFrameMaskFile().getName()) + ".jpg" +  BR);
  		}else{
  			fout.write("Framemask=" + this.getImageFilePath(ia.getImageFrameMaskFile().getName()) +  BR);
  		}
  
  		fout.write("Framemaskfeathering=" + "0" +  BR);
  		fout.write("Framemaskinsidecolor=" + "0 255 255 255" + BR);
  		fout.write("Framemasktolerance=" +  "0" + BR);
  		fout.write("Framerectoverlapx=" + "0" +  BR);
  		fout.write("Framerectoverlapy=" + "0" +  BR);
  		fout.write("Frameresize=" + "C" + BR);
  		
  	}
  	
  	
  	// Icolor is "0 0 0 0" for a null color without a frame, empty with a frame, and otherwise 0
  	// followed by the RGB.
  	Color bgcolor = l.getColor();
  	if(bgcolor == null && (!hasFrameFile)){
  		fout.write("Icolor=" + "0 0 0 0" + BR);
  	}else{
  		if(!hasFrameFile) fout.write("Icolor=" + "0 " + bgcolor.getRed() + " " + bgcolor.getGreen() + " " + bgcolor.getBlue() + BR);
  		else  			fout.write("Icolor=" + BR);
  	}
  
  	fout.write("Ilocation=" + this.getIlocationString(r2) + BR);
  		
  	//file io
  		
  	fout.write("Justification=" + BR);
  	
  	// Mask choice: the image mask for a framed image, the frame mask for a frame alone, the
  	// opacity mask for a translucent layer with an image, otherwise empty.
  	if(hasFrameFile && hasImage){
  		fout.write("Maskfile=" + this.getImageFilePath(ia.getImageMaskFile().getName()) + (ia.getImageMaskFile().getName().indexOf(".") == -1 ? ".jpg" : "") + BR);
  	}else if(hasFrameFile && (!hasImage)){
  		fout.write("Maskfile=" + this.getImageFilePath(ia.getImageFrameMaskFile().getName()) + (ia.getImageFrameMaskFile().getName().indexOf(".") == -1 ? ".jpg" : "") + BR);
  	}else if(l.getOpacityMaskFile() != null && (l.getOpacity() != 1) && (str != null)){
  		if(l.getOpacityMaskFile().getName().indexOf(".") == -1)
  			fout.write("Maskfile=" + this.getImageFilePath(l.getOpacityMaskFile().getName()) + ".jpg" + BR);
  		else
  			fout.write("Maskfile=" + this.getImageFilePath(l.getOpacityMaskFile().getName())+ BR);
  	}else{
  		fout.write("Maskfile=" + BR);
  	}
  	
  	fout.write("Minfontsize=" + BR);
 	fout.write("Overrideimagecrop=" + "1" + BR);
 		
 	//Write stroke image for versions before image borders were implemented
 	if(l.getCanvas().getCanvasVersionValue() < 1){
		// Canvas versions below 1 draw the border as a stroke on this node; the width is converted
		// to inches, e.g. 25 pixels gives 0.1, and the last field is 1 only when all four offsets
		// are zero.
		float bs = l.getBorderSize();
		if(bs > 0){
	  		Color bc = l.getBorderColor();
	  		bs = (float)(bs / defaultDPI );
	  		//Strokeimagerect=1 0 100 255 0 0 
	  		// width, percentVisible,percentOpacity,color,flipOrientation
	  		fout.write("Strokeimagerect=" + bs + " 0 100 " + bc.getRed() + " " + bc.getGreen() + " " + bc.getBlue() + (isOffset() ? " 1" : " 0")+ BR);
		}
 	}else{

 		// Versions 1 and later write a zero stroke here; a border is drawn by its own node
 		// instead.
 		fout.write("Strokeimagerect=" + "0 0 100 0 0 0 0" +BR);
 		
 	}
  		
  	fout.write("Tlocation=" + BR);
  	fout.write("Tcolor=" + BR);
  	fout.write("Tfont=" + BR);
  	fout.write("Text=" + BR);
  	fout.write("Tstyle=" + BR);
  	fout.write("Tsize=" + BR);
  	fout.write("TextAlignment=" + BR);
  	fout.write("TLeading=" + BR);
  	fout.write("Wordwrap=" + BR);

  	// Notes and retouch services are looked up by the image name, and the color chosen above is
  	// written only when an image is loaded.
  	if(str != null){
        String notes = FileUtils.removeLineReturns(this.iOrder.getImageNotes(str));
        fout.write(INI_RETOUCH + TOK + getRetouchingString(str,notes,ia.getImageServices()) + BR);
        fout.write("RetouchText=" + notes + BR);
  		fout.write(color + BR);
  	}else{
  		fout.write(INI_RETOUCH + TOK + BR );
  		fout.write("RetouchText=" + BR );
  		fout.write("Color=" + "C" + BR );
  	}
  
  	fout.write(BR);
  	
  	// The border node comes after the layer node, and only when the rules counted in
  	// getNumberOfNodes hold.
  	if(l.getCanvas().getCanvasVersionValue() > 1){

		if(l.getBorderSize() > 0 && !hasFrameFile){
	  		
			this.writeImageBorder(l,fout);
	  		
		}
  		
  	}
  	
   }
  
  /**
   * Writes one node for the layer's shadow using its high-res location, shadow file and optional
   * mask file.
   */
  private void writeDropShadow(Layer l, Dimension size, float imageRotation, OutputStreamWriter fout) throws Exception{
  	
  	ImageShadow is = l.getShadow();
  	
  	Rectangle2D nodeRect = is.getHighResLocation();
  	// When the layer is rotated, the shadow rect becomes the bounding box of the rect rotated
  	// about the layer's center.
  	if(imageRotation != 0){
 		nodeRect = this.getRotatedShadowLayerPosition(nodeRect,l.getLayerPosition(), imageRotation);
 	}
  	Rectangle2D r2 =  this.getInchRect(nodeRect);
  
  	String str = is.getHighResShadowFile().getName();
  	
  	fout.write(INI_IMAGE_TAG_START + this.currentImageNumber + "Print" + this.currentPrintNumber + "Node" + this.currentNodeNumber + INI_IMAGE_TAG_END + BR);
  	this.currentNodeNumber++;
  	fout.write("Autocrop=50 50 50 50 100 100" + BR);
  	fout.write("AutoRotate=" + BR);
  	fout.write("Autocroprotation=0" + BR);
  	fout.write("Bgcoloropacity=" + BR);
  	fout.write("Icolor=" + BR);
  	
  	//file io
  	if(str != null){
  		if(str.indexOf(".") == -1)
  			fout.write("Ifile=" + this.getImageFilePath(str) + ".jpg" + BR);
  		else
  			fout.write("Ifile=" + this.getImageFilePath(str) + BR);
  
  	} else{
  		fout.write("Ifile=" + BR);
  	}
  	
  	fout.write("Ilocation=" + this.getIlocationString(r2) + BR);
  	
  	//file io
  	fout.write("Justification=" + BR);
  	File f = is.getHighResShadowMaskFile();
  	if(f != null){
  		if(f.getName().indexOf(".") == -1)
  			fout.write("Maskfile=" + this.getImageFilePath(f.getName()) + ".jpg" + BR);
  		else
  			fout.write("Maskfile=" + this.getImageFilePath(f.getName()) + BR);
  	}else{
  		fout.write("Maskfile=" + BR);
  	}
  	fout.write("Minfontsize=" + BR);
  	fout.write("Overrideimagecrop=" + "1" + BR);
  	fout.write("Strokeimagerect=" +BR);
  	fout.write("Tlocation=" + BR);
  	fout.write("Tcolor=" + BR);
  	fout.write("Tfont=" + BR);
  	fout.write("Text=" + BR);
  	fout.write("Tstyle=" + BR);
  	fout.write("Tsize=" + BR);
  	fout.write("TextAlignment=" + BR);
  	fout.write("TLeading=" + BR);
  	fout.write("Wordwrap=" + BR);
  	fout.write(INI_RETOUCH + TOK + BR);
  	fout.write("RetouchText=" + BR);
  	fout.write("Color=" + "C" + BR);
  	fout.write(BR);
  }
  
  /**
  * This method iterates through the string replacing any '\n' with
  * '<LINEBREAK>'.  This is the specified tag in dp2 to represent a line
  * in the string object
  */
  public static String getDP2LineBreakString(String brString){
  	
  	// Null or empty input gives an empty string, and text without '\n' is returned as is; e.g.
  	// "A\nB" becomes "A<LINEBREAK>B".
  	if((brString == null) || "".equals(brString))
  		return "";
  
  	if(brString.indexOf("\n") == -1)
  		return brString;
  	
  	StringBuffer buff = new StringBuffer();
  	while(brString.indexOf("\n") != -1){
  	
  		// Each pass moves the text before the first newline into the buffer and drops it together
  		// with the newline.
  		buff.append(brString.substring(0,brString.indexOf("\n")) + "<LINEBREAK>");
  		brString = brString.substring(brString.indexOf("\n")+1);
  	
  	}
  	
  	buff.append(brString); 
  	return buff.toString();
  
  }

  /**
   * Border node for canvas versions above 1: an empty, image-less rect drawn with a stroke in the
   * border color.
   */
  private void writeImageBorder(Layer l, OutputStreamWriter fout) throws IOException{
  	
  	ImageArea ia = l.getFirstImageArea();
  	
  	Dimension d = ia.getHighResSize();
 	
  	Rectangle2D nodeRect =  ia.getArea();
  
  	Rectangle2D r2 =  this.getInchRect(nodeRect);
  
  	float bs = l.getBorderSize();
  	bs = (float)(bs / defaultDPI);
  	// Insets the inch rect by half the border on each side; getInchRect returns a new rect, so
  	// only this copy changes.
  	r2.setRect(r2.getX()+(bs/2), r2.getY()+(bs/2), r2.getWidth()-bs, r2.getHeight()-bs);
  	
  	fout.write(INI_IMAGE_TAG_START + this.currentImageNumber + "Print" + this.currentPrintNumber + "Node" + this.currentNodeNumber + INI_IMAGE_TAG_END + BR);
  	this.currentNodeNumber++;
  	fout.write("Autocrop=50 50 50 50 100 100" + BR);
  	fout.write("AutoRotate=" + BR);
  	fout.write("Autocroprotation=0" + BR);
  	fout.write("Bgcoloropacity=0" + BR);
  	fout.write("Icolor=" + BR );
  	
  	//file io
  	fout.write("Ifile=" + BR);
  	
  	fout.write("Ilocation=" + this.getIlocationString(r2) + BR);
  	
  	//file io
  	fout.write("Justification=" + BR);
  	fout.write("Maskfile=" + BR);
  	fout.write("Minfontsize=" + BR);
  	fout.write("Overrideimagecrop=" + "1" + BR);
  	
  	Color bc = l.getBorderColor();
  	
  	//Strokeimagerect=1 0 100 255 0 0 
  	// width, percentVisible,percentOpacity,color,flipOrientation
  	
  	// scale the saved border value to the canvas height
  	bs = (float)(Double.valueOf(ia.getSavedBorderVal()) * l.getCanvas().getSize().getHeight() / 470.0);

  	// The stroke width comes from the saved border value scaled by canvas height over 470, then
  	// divided by 250; e.g. value 5 on a 940-pixel canvas gives 10 pixels, which is 0.04 inch.
  	bs = (float)(bs / defaultDPI);
  	
  	fout.write("Strokeimagerect=" + bs + " 0 100 " + bc.getRed() + " " + bc.getGreen() + " " + bc.getBlue() + " 0" + BR);
  	
  	fout.write("Tlocation=" + BR);
  	fout.write("Tcolor=" + BR);
  	fout.write("Tfont=" + BR);
  	fout.write("Text=" + BR);
  	fout.write("Tstyle=" + BR);
  	fout.write("Tsize=" + BR);
  	fout.write("TextAlignment=" + BR);
  	fout.write("TLeading=" + BR);
  	fout.write("Wordwrap=" + BR);
  	fout.write(INI_RETOUCH + TOK + BR);
  	fout.write("RetouchText=" + BR);
  	fout.write("Color=" + "C" + BR);
  		
  	fout.write(BR);
  	
  }
  
  private String getIlocationString(Rectangle2D r2){
  
  	StringBuffer buff = new StringBuffer();
  
  	// Negative X or Y values are wrapped in parentheses; e.g. (-0.5, 1.2, 4, 6) gives "(-0.5) 1.2
  	// 4.0 6.0".
  	buff.append((r2.getX() >= 0) ? String.valueOf((float)r2.getX()) : "(" +String.valueOf((float)r2.getX()) + ")");
  	buff.append(" ");
  	buff.append((r2.getY() >= 0) ? String.valueOf((float)r2.getY()) : "(" +String.valueOf((float)r2.getY()) + ")");
  	buff.append(" ");
  	buff.append((float)r2.getWidth());
  	buff.append(" ");
  	buff.append((float)r2.getHeight());
  
  	return buff.toString();
  }

/**
 * Adds the composite offsets to a pixel rect and divides by 250; e.g. x 500 with offsetX -250
 * gives 1.0 inch.
 */
private Rectangle2D getInchRect(Rectangle r) {
  	
	//  default to 250 d p i
	double d = defaultDPI;
  	
	Rectangle2D r2 = new Rectangle2D.Double((r.getX() + offsetX)/d,(r.getY() + offsetY)/d,(r.getWidth() + offsetW)/d,(r.getHeight() + offsetH)/d);
  	
  	return r2;
  
 }
 
/**
 * Same conversion for a Rectangle2D.
 */
private Rectangle2D getInchRect(Rectangle2D r) {
	  	
	//  default to 250 d p i
	double d = defaultDPI;
	  
	Rectangle2D r2 = new Rectangle2D.Double((r.getX() + offsetX)/d,(r.getY() + offsetY)/d,(r.getWidth() + offsetW)/d,(r.getHeight() + offsetH)/d);
	  	
  	return r2;
  
}



/**
 * True only when all four offsets are zero; it sets the last field of the pre-1.0 stroke line to
 * 1.
 */
private boolean isOffset(){
	
	if(offsetX == 0 && offsetY == 0 && offsetW == 0 && offsetH == 0)
		return true;
	
	return false;
	
}


  
  /**
   * Pixel shifts applied by getInchRect; setupCompositeOffset sets X and Y for each print, and the
   * values stay until the next print sets them.
   */
  private int offsetX = 0;
  private int offsetY = 0;
  private int offsetW = 0;
  private int offsetH = 0;

  /**
   * Shifts layer rects so the crop's top-left corner lands at the node origin.
   */
  private void setupCompositeOffset(CropSet cSet, Dimension templateSize) {
  	
  	Rectangle2D r = cSet.getCropSetLocation();
  	
  
  	double f = .01;
  	// An origin fraction below 0.01 counts as 0; otherwise the shift is minus the fraction times
  	// the template pixel size, e.g. 0.1 of 3125 gives -312.5, rounded to -312.
  	if(r.getX() < f)
  		offsetX = 0;
  	else
  		offsetX = Math.round((float)(r.getX() * templateSize.getWidth()) * -1f);
  	if(r.getY() < f)
  		offsetY = 0;
  	else
  		offsetY = Math.round((float)(r.getY() * templateSize.getHeight()) * -1f);
  	
  }

  
  /**
   * Crop rect after turning the image 90 degrees counterclockwise: x becomes the old y, y becomes
   * width minus the old right edge, and width and height swap.
   */
  private Rectangle2D.Double rotateCropLeft(Rectangle2D crop, Dimension dim) {
  return new Rectangle2D.Double(crop.getY(), dim.getWidth()-crop.getMaxX(), crop.getHeight(),crop.getWidth());
  }

  /**
   * Crop rect after turning the image 90 degrees clockwise: x becomes height minus the old bottom
   * edge, y becomes the old x, and width and height swap.
   */
  private Rectangle2D.Double rotateCropRight(Rectangle2D crop, Dimension dim) {
  return new Rectangle2D.Double(dim.getHeight()-crop.getMaxY(), crop.getX(),crop.getHeight(),crop.getWidth());
  }
  
  /**
   * Inserts the number before the '=' of the key, or appends it if there is none
   */
  public String getNumberedKey(String key, int num){
    // Null is returned as is, and a key without '=' gets the number appended; e.g. "Color=C" with
    // 3 becomes "Color3=C".
    if(key == null)
      return key;
    int index = key.indexOf(TOK);
    if(index == -1){
      return key + String.valueOf(num);
    }else{
      key = key.substring(0,index) + String.valueOf(num) + TOK + key.substring(index + 1);
    }
    return key;
  }
  
  /**
  * retrieves a list of all of the services that aren't in the matrix service (i.e. are just order services)
  * @return - all of the order services (not individual order image services)
  */
  private ArrayList getNonMatrixServicesList(){
  	
  	// Collects order-level services, those not offered per size and not separators.
  	ArrayList services = this.moData.getNonMatrixServices();
  	ArrayList list = new ArrayList();
  	Iterator itr = services.iterator();
  	while(itr.hasNext()){
  	
  		DisplayableService serv = (DisplayableService)itr.next();
  		// Note the nesting: the else belongs to the isSelected test, so an unselected service is
  		// written only when its button group is 0.
  		if(!serv.getService().isOfferedOnSizeLevel()){
  			
  			if(!serv.getService().isSeperator())
  				if(serv.isSelected())
  					list.add(serv.getID());
  				else if(serv.getButtonGroup() == 0){
  					
  					// An unselected service is written as its ID up to and including '=', so its
  					// value is empty; an ID without '=' gives an empty line. dieCutBillfolds is
  					// always written as TRUE.
  					String key = serv.getID().substring(0,serv.getID().indexOf(TOK)+1);
  					//die cut billfolds are always written as set
  					if("dieCutBillfolds=".equalsIgnoreCase(key))
						key = "dieCutBillfolds=TRUE";
  					list.add(key);
  				}
  			
  			
  		}
  		
  	}
  	
  	return list;
  	
  }
  
  
  /**
   * Returns the name unchanged, so file keys carry bare file names.
   */
  private String getImageFilePath(String name){
    return name;
  }
  
  /**
   * Finds the lab image services selected for the given key by rebuilding the service toggles and
   * reading which end up selected.
   */
  private ArrayList getImageServiceList(String strImageName){
  
  	String strCurrentServices = this.iProj.getOrder().getLabImageService(strImageName);
  	int intButtonGroups = this.iProj.getLab().getLabImageServicesButtonGroups();

  	// Button groups are numbered from 1, so group n is stored at index n-1; group 0 means the
  	// service has no group.
  	ButtonGroup[] bGroup = new ButtonGroup[intButtonGroups];
  
  	for(int ct=0;ct<bGroup.length;ct++)
  		bGroup[ct] = new ButtonGroup();
  		
  	ArrayList newServices = this.iProj.getLab().getLabImageServicesList();
  
  	Iterator itr;
  
  	HashMap serAndBtn = new HashMap();
  
  	itr = newServices.iterator();
	while(itr.hasNext()){
	
		Service serv = (Service)itr.next();
		// skip seperators
		if(!"SEPERATOR".equalsIgnoreCase(serv.toString())){

			JToggleButton tog = serv.getDisplayableService(null,this.iOrder).getToggleButton();
	  	    
	        // Within a ButtonGroup, selecting one toggle deselects the others, so the last one
	        // selected in a group wins.
	        if(serv.getButtonGroup() != 0)
	  		    bGroup[serv.getButtonGroup()-1].add(tog);
	  	    
	  	    if(serv.isInitiallySelected())
	  	    	tog.setSelected(true);
 
	  	    // When a stored service string exists, it overrides the initial selection: a toggle is
	  	    // selected when its ID appears anywhere in that string.
	  	    if(strCurrentServices != null){
	  	    	boolean bool = strCurrentServices.indexOf(serv.getID()) != -1;
	  	    	tog.setSelected(bool);
	  	    }

		    serAndBtn.put(serv,tog);

		}

	}
	
	
	
	// IDs are returned in HashMap iteration order.
	ArrayList curServices = new ArrayList();
	
	itr = serAndBtn.entrySet().iterator();
	while(itr.hasNext()){
		
		Map.Entry me = (Map.Entry)itr.next();
		
		if(((JToggleButton)me.getValue()).isSelected()){
		
			curServices.add(((Service)me.getKey()).getID());
		
		}
	
	}
	
	return curServices;

 }
  
  /**
   * Every size-level, non-separator lab service yields exactly one "ID=value" line: selected ones
   * carry their size bitmask and all others carry 0.
   */
  private ArrayList getServicesBinaryValues(){
    LabPrintLab lab = this.iProj.getLab();
   	ArrayList list = this.moData.getSelectedServices();
   	ArrayList serList = new ArrayList();
  	ArrayList justIDs = new ArrayList();
  	Iterator itr = list.iterator();
  	while(itr.hasNext()){
  	
  		DisplayableService ser = (DisplayableService)itr.next();
  		Service service = ser.getService();
  		if(service.isOfferedOnSizeLevel() && !service.isSeperator()){
  			// The selected sizes' binary values are summed; e.g. sizes mapping to 1 and 4 give
  			// "ID=5".
  			serList.add(ser.getID() + TOK + this.getDisplayableServicesBinVal(ser)); 
  			justIDs.add(ser.getID());
  		}
  	}
  	
  	//retrieve all of the services to determine those that aren't part of the selections
  	ArrayList allServices = lab.getLabOrderServicesList();
  	itr = allServices.iterator();
  	while(itr.hasNext()){
  		Service ser = (Service)itr.next();
  		// Services already written from the selection are skipped, so no ID appears twice.
  		if(!justIDs.contains(ser.getID()) && ser.isOfferedOnSizeLevel() && !ser.isSeperator())
  			serList.add(ser.getID() + TOK + "0");
  		
  	}
  	
  	return serList;
  }
  
  /**
   * Adds getSizeBinaryValue for each selected size; no selected sizes give "0".
   */
  private String getDisplayableServicesBinVal(DisplayableService ser){
  
  	ArrayList sizes = ser.getAllDisplayableServiceSizes();
  	int val = 0;
  	Iterator itr = sizes.iterator();
  	while(itr.hasNext()){
  	
  		DisplayableServiceSize size = (DisplayableServiceSize)itr.next();
  	
  		if(size.isSelected()){
  			val += MillersUtils.getSizeBinaryValue(size.getImageSize());
  		}
  	
  	}
  	
  	return String.valueOf(val);
  
  }
  
	
/**
 * This method combines getRotatedBounds with CropSet to determine the 
 * positioning of the image on a layer that has been rotated
 */
private Rectangle2D getRotatedLayerPosition(Rectangle2D area, Dimension imgDim, CropSet cSet, float rotation, double borderOffset){
	
		
	// Without a crop set, returns the bounding box of the rotated area, centered on the area's
	// center.
	if(cSet == null){
		Rectangle2D bounds = ImageUtils.getRotatedBounds(area,rotation);
		return new Rectangle2D.Double(area.getX()-(bounds.getWidth()/2) + (area.getWidth()/2),area.getY()-(bounds.getHeight()/2) + (area.getHeight()/2),bounds.getWidth(),bounds.getHeight());
	}

	double iW = imgDim.getWidth();
	double iH = imgDim.getHeight();
	
	double mW = area.getWidth();
	double mH = area.getHeight();
	double mX = area.getX();
	double mY = area.getY();
	
	double dbX = -1;
	double dbY = -1;
	double dbW = -1;
	double dbH = -1;
	
	Rectangle2D recCrop = cSet.getCropSetLocation();

	double dbCropH = recCrop.getHeight();
	double dbCropW = recCrop.getWidth();

	// Fits the cropped region so it fills the area; e.g. a 2000x1000 full crop in a 400x200 area
	// falls to the else branch and gives 400x200.
	if((((dbCropW * iW) / (dbCropH * iH))) < (mW / mH)) {
		dbW = mW;
		dbH = mW * ((dbCropH * iH) / (dbCropW * iW));
	} else {
	  	dbW = mH * ((dbCropW * iW) / (dbCropH * iH));
	  	dbH = mH;
	}
	
	// Dividing by the crop fractions gives the size of the whole image at that scale.
	dbW /= dbCropW;
	dbH /= dbCropH;
	
	double widthBorder = borderOffset;
	double heightBorder = borderOffset;
				
	// Places the image so that the crop's center falls on the area's center.
	dbX = mX + (mW / 2.0) - (dbW * recCrop.getX() + dbW * dbCropW / 2.0);
	dbY = mY + (mH / 2.0) - (dbH * recCrop.getY() + dbH * dbCropH / 2.0);
	
	
	// Crop rect relative to the padded image; the border offset pads each side.
	Rectangle2D crop = new Rectangle2D.Double(recCrop.getX()*dbW + widthBorder, recCrop.getY()*dbH + heightBorder, recCrop.getWidth()*dbW, recCrop.getHeight()*dbH);
	dbW += (widthBorder * 2.0);
	dbH += (heightBorder * 2.0);

	dbX -= widthBorder;
	dbY -= heightBorder;
	Rectangle2D r = new Rectangle2D.Double(dbX, dbY, dbW, dbH);
	
	
	//shift all the points
	Point2D[] pts = new Point2D[] { 
			new Point2D.Double(r.getMinX(),r.getMinY()),
			new Point2D.Double(r.getMaxX(),r.getMinY()),
			new Point2D.Double(r.getMaxX(),r.getMaxY()),
			new Point2D.Double(r.getMinX(),r.getMaxY())
        };
	
	//determine the transX and transY
	
	double transX = dbX + crop.getX() + crop.getWidth()/2;
	// The pivot is the crop center, which is also the area center.
	double transY = dbY + crop.getY() + crop.getHeight()/2;
	
	AffineTransform at = new AffineTransform();
	at.rotate(Math.toRadians(rotation),transX,transY);
	
	Point2D[] rpts = new Point2D[8];
	at.transform(pts,0,rpts,0,4);
	
	
	// Sorting the rotated corners gives the bounding box; e.g. the 400x200 case rotated 90 degrees
	// about (200,100) gives (100,-100,200,400).
	double[] xpts = {rpts[0].getX(), rpts[1].getX(), rpts[2].getX(), rpts[3].getX()};
	double[] ypts = {rpts[0].getY(), rpts[1].getY(), rpts[2].getY(), rpts[3].getY()};
	Arrays.sort(xpts);
	Arrays.sort(ypts);
	dbX = xpts[0];
	dbY = ypts[0];
	dbW = Math.abs(xpts[3] - xpts[0]);
	dbH = Math.abs(ypts[3] - ypts[0]);

	
	r = new Rectangle2D.Double(dbX, dbY, dbW, dbH);
	return r;
	
}

/**
 * Bounding box of the shadow rect rotated about the layer area's center, so the shadow turns with
 * its layer.
 */
private Rectangle2D getRotatedShadowLayerPosition(Rectangle2D r, Rectangle2D area, float rotation){

	Point2D[] pts = new Point2D[] { 
		new Point2D.Double(r.getMinX(),r.getMinY()),
		new Point2D.Double(r.getMaxX(),r.getMinY()),
		new Point2D.Double(r.getMaxX(),r.getMaxY()),
		new Point2D.Double(r.getMinX(),r.getMaxY())
	};

	//determine the transX and transY

	double transX = area.getX() + area.getWidth()/2;
	double transY = area.getY() + area.getHeight()/2;

	AffineTransform at = new AffineTransform();
	at.rotate(Math.toRadians(rotation),transX,transY);

	Point2D[] rpts = new Point2D[8];
	at.transform(pts,0,rpts,0,4);


	double[] xpts = {rpts[0].getX(), rpts[1].getX(), rpts[2].getX(), rpts[3].getX()};
	double[] ypts = {rpts[0].getY(), rpts[1].getY(), rpts[2].getY(), rpts[3].getY()};
	Arrays.sort(xpts);
	Arrays.sort(ypts);
	double dbX = xpts[0];
	double dbY = ypts[0];
	double dbW = Math.abs(xpts[3] - xpts[0]);
	double dbH = Math.abs(ypts[3] - ypts[0]);


	r = new Rectangle2D.Double(dbX, dbY, dbW, dbH);
	return r;

}

/**
 * Bounding box of the rect rotated about its own center.
 */
private Rectangle2D getRotatedTextLayerPosition(Rectangle2D r, float rotation){

	Point2D[] pts = new Point2D[] { 
			new Point2D.Double(r.getMinX(),r.getMinY()),
			new Point2D.Double(r.getMaxX(),r.getMinY()),
			new Point2D.Double(r.getMaxX(),r.getMaxY()),
			new Point2D.Double(r.getMinX(),r.getMaxY())
		};

		//determine the transX and transY

		double transX = r.getX() + r.getWidth()/2;
		double transY = r.getY() + r.getHeight()/2;

		AffineTransform at = new AffineTransform();
		at.rotate(Math.toRadians(rotation),transX,transY);

		Point2D[] rpts = new Point2D[8];
		at.transform(pts,0,rpts,0,4);

		double[] xpts = {rpts[0].getX(), rpts[1].getX(), rpts[2].getX(), rpts[3].getX()};
		double[] ypts = {rpts[0].getY(), rpts[1].getY(), rpts[2].getY(), rpts[3].getY()};
		Arrays.sort(xpts);
		Arrays.sort(ypts);
		double dbX = xpts[0];
		double dbY = ypts[0];
		double dbW = Math.abs(xpts[3] - xpts[0]);
		double dbH = Math.abs(ypts[3] - ypts[0]);


		r = new Rectangle2D.Double(dbX, dbY, dbW, dbH);
		return r;

	}


}
