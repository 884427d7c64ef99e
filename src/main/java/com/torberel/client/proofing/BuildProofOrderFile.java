package com.torberel.client.proofing;

import com.torberel.client.ImageMain;
import com.torberel.client.Order;
import com.torberel.core.design.proof.BasicProofCatalog;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.BuildOrderFile;
import com.torberel.utils.order.OrderData;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the lab order file for a proof order. Every image in the order group gets the same size,
 * product ID and proof set quantity.
 */
public class BuildProofOrderFile extends BuildOrderFile {
	
	//---------------------------------------------------------------------------------------
	// the proof order being built
	private ProofOrder proofOrder = null;
	
	//---------------------------------------------------------------------------------------
	// constructor - loads above, then creates Order object based on them
	public BuildProofOrderFile(ImageMain imageMain, boolean bUpload, OrderData oData, Window parentComp, 
									ProofOrder proofOrder) throws IOException
	{
		super(imageMain, bUpload, oData, parentComp, imageMain.getProject().getOrder());
		this.proofOrder = proofOrder;
		// The order passed to the superclass is replaced by a new one named after the proof order,
		// and the images below are added to this new order.
		iOrder = new Order(proofOrder.getOrderName(), iProj);
		
		// add the image to the order, and determine the size of image for 
		// crop/sizing purposes...
		ArrayList images = proofOrder.getOrderGroup().getImageList();
		int quantity = proofOrder.getProofSetQty();
		
		// With no order size the constructor throws IOException and no images are added.
		if(proofOrder.getOrderSize() != null)
		{
			BasicProofCatalog catalog = null;
			try
			{
				// If the catalog fails to load, the error is only printed and the product ID gets
				// no digital frame suffix.
				catalog = new BasicProofCatalog();
			}
			catch(Exception e)
			{
				System.out.println("Exception loading in the proofing XML from the catalog file: " + e);
			}
			
			// if we have a digital frame type, append its ID to the product ID
			String digitalFrameDescription = proofOrder.getDigitalFrameType(); 
			String digitalFrameID = ""; 
			if(digitalFrameDescription != null && !"".equals(digitalFrameDescription) && catalog != null)
			{
				String retString = catalog.getDigitalFrameID(digitalFrameDescription); 
				if(retString != null)
				{
					// For example, a catalog ID of "7" for the frame type gives the product ID
					// orderSizeId + "_7".
					digitalFrameID = "_" + retString; 
				}
			}
			
			// split the order size at the 'x' into width and height
			String width = proofOrder.getOrderSize().substring(0, proofOrder.getOrderSize().indexOf('x'));
			// The size must contain an 'x'. "5x7" gives width "5" and height "7". Without an 'x',
			// indexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
			// Non-numeric parts throw NumberFormatException.
			String height = proofOrder.getOrderSize().substring(1 + proofOrder.getOrderSize().indexOf('x'));
			
			double dbWidth = new Double(width).doubleValue();
			double dbHeight = new Double(height).doubleValue(); 
			
			ImageSize iSize = new ImageSize(dbWidth, dbHeight, 0.0,
															proofOrder.getOrderSize(), 
															proofOrder.getProofSetQty(), 
															proofOrder.getOrderSizeId() + digitalFrameID, 
															true, 
															"Standard Products");
			
			for(int i = 0; i < images.size(); i++)
			{
				// add a new link in the Order for that image name.  Get the ImageData, then creates a CropSet
				// based on the desired ImageSize.
				ImageData iData = iProj.getImageData((String) images.get(i));
				CropSet crop = null;
				
				// Cropped proofs use the image's default crop for the project order. Otherwise a
				// new centred crop at the size's ratio is created and stored on the image data.
				if (proofOrder.getCropImages())
				{	
					crop = iData.getDefaultCropSet(imageMain.getProject().getOrder());
				} 
				else 
				{
					// get rid of non-ratio related info, get the ratio of the crop
					double[] dbSize = {iData.getHighResSize().getWidth(), iData.getHighResSize().getHeight()};
					double cropSetAR = 0.0;
					// The ratio is always at least 1 whatever the orientation, so 5x7 and 7x5 both
					// give 1.4.
					if(dbWidth > dbHeight)
						cropSetAR = dbWidth / dbHeight;
					else if(dbHeight > dbWidth)
						cropSetAR = dbHeight / dbWidth;
					else
						cropSetAR = 1.0;
					// set the crop ratio, centered largest possible image
					crop = iData.createCropSet(dbSize, cropSetAR, 1.0,
											   -1, CropSet.PARENT_EDIT_ORDER, true, imageMain.getProject().getCurrentOrderNumber());
					iData.addCropSet(crop);
				}
				
				iOrder.updateQty(iData, crop, iSize, quantity);	
			}
		}		
		else
		{
			throw new IOException("Order Size equals NULL");
		}
 	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// method to add the XML, build the Lab order XML element, and then write and zip the 
	// file.
	///////////////////////////////////////////////////////////////////////////////////////////
	
	protected boolean addOrderDataFile() throws IOException, Exception
	{
		// get the directory the file is stored in, but that is about it on the order
		File xmlFile = null;
		// Upload orders write order.xml beside the current order file. Other orders write it into
		// directoryToPutOrder.
		if(bUploadOrder)
			xmlFile = new File(currentOrderFile.getParent(), "order.xml");
		else 
			xmlFile = new File(directoryToPutOrder, "order.xml");
		try {
			Document doc = iOrder.getLabOrderXml(iProj, oData, 
					proofOrder.getOrderGroup().getImageList(), "proofs");
		 	replaceIdsWithNames(doc);
		 	addCustomProofServices(doc);
		 	addProofingOptions(doc);
		 	writeDoc(doc, xmlFile);
		} catch(ParserConfigurationException | IOException e){
			throw e;
		}
		
		// copy the XML file into the zipped order
		try {
			copyAndZipFileToAllOrders(xmlFile);
		} catch(IOException ioe) {
			// zipping failed: delete the temp file and throw the IOException
			// up for handling upstream
			xmlFile.delete();
			throw ioe;
		}

	
		// delete temp file
		xmlFile.delete();		
		
		// done
		return true;
	}
	
	
	private void addProofingOptions(Document doc) { 
	NodeList data = doc.getElementsByTagName("lab-prints-order");
	Element root = (Element) data.item(0);
		
	proofOrder.getDigitalFrameType(); 
}
	
	
	private void addCustomProofServices(Document doc) {
		
		// The document must contain a lab-order-services element. Otherwise item(0) is null and
		// appendChild throws NullPointerException.
		NodeList data = doc.getElementsByTagName("lab-order-services"); 
		
		Element orderServices = (Element) data.item(0);
		
		// add the 3 optional services
		if (proofOrder.getInsertStudioLogo()) {
			Element orderService = doc.createElement("order-service");
			orderService.appendChild(XmlUtils.createNode(doc, "id", proofOrder.getStudioLogoID()));
			orderService.appendChild(XmlUtils.createNode(doc, "description", "Add Studio Logo"));
			orderService.appendChild(XmlUtils.createNode(doc, "order-level-only", "true"));
			orderService.appendChild(XmlUtils.createNode(doc, "order-service-sizes", null));
			orderServices.appendChild(orderService);
		}

		if (proofOrder.getInsertProofFileName()) {
			Element orderService = doc.createElement("order-service");
			orderService.appendChild(XmlUtils.createNode(doc, "id", proofOrder.getFileNameID()));
			orderService.appendChild(XmlUtils.createNode(doc, "description", "Add Proof File Name"));
			orderService.appendChild(XmlUtils.createNode(doc, "order-level-only", "true"));
			orderService.appendChild(XmlUtils.createNode(doc, "order-service-sizes", null));
			orderServices.appendChild(orderService);
		}
		
		
			
		if (proofOrder.getUseWatermark()) {
			Element orderService = doc.createElement("order-service");
			orderService.appendChild(XmlUtils.createNode(doc, "id", proofOrder.getWatermarkID()));
			orderService.appendChild(XmlUtils.createNode(doc, "description", "Add Watermark"));
			orderService.appendChild(XmlUtils.createNode(doc, "order-level-only", "true"));
			orderService.appendChild(XmlUtils.createNode(doc, "order-service-sizes", null));
			orderServices.appendChild(orderService);
		}
		
		
	}
	
	/**
	 * Write errors are printed, not thrown.
	 */
	private void writeDoc(Document doc, File dest) {
		// save the document to disk
        try (FileOutputStream out = new FileOutputStream(dest)) {
   		    XmlQuickFix.saveDocument(doc, out);
   		    out.flush();
   		    out.close();
  		} catch(FileNotFoundException fnfe) {
  			fnfe.printStackTrace();
  		} catch (IOException ioe) {
  			ioe.printStackTrace();
		}
	}
}
