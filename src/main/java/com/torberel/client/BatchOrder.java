/*
 * Shows a modal dialog that sets one print size and quantity for every image in a chosen group, or
 * removes those batch orders when the quantity is 0. The constructor builds the form and then
 * opens the dialog. The order button reads the group, both size combos and the quantity, and calls
 * generateOrder only when validateOrder returns true. generateOrder stores the chosen sizes in
 * rSize and sSize before its loop, because getNewProofMask reads them to pick the shape and ratio
 * of each image's batch mask. Close resets the order display's prices and disposes the dialog.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.core.ui.WindowForm;
import com.torberel.ui.LPComboBox;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import layout.TableLayout;

public class BatchOrder extends JPanel{

	private static final long serialVersionUID = 1L;
	private JDialog jDialog = null;
	private ImageProject iProj = null;
	/**
	 * Points back to this panel so the anonymous listeners in buildDisplay can use it as a dialog
	 * parent, since inside a listener "this" is the listener.
	 */
	private BatchOrder batchOrder1 = null;
	/**
	 * The rectangular and square sizes of the run in progress, set by generateOrder and read by
	 * getNewProofMask. Null means no size of that shape was selected.
	 */
	private ImageSize rSize = null;
	private ImageSize sSize = null;
	private Order iOrder = null;
	private ImageMain imageMain1 = null;

	public BatchOrder(ImageMain imageMain1){ 
		super();
		this.imageMain1 = imageMain1;
		iProj = imageMain1.getProject();
		iOrder = iProj.getOrder();
		batchOrder1 = this;
		buildDisplay();

		// A single filling cell, so this panel takes the whole content pane of the dialog.
		double[][] size = {{TableLayout.FILL},
				{TableLayout.FILL}
		};
		
		jDialog = new JDialog(imageMain1, "Batch Order", true);
		jDialog.getContentPane().setLayout(new TableLayout(size));
		jDialog.getContentPane().add(this, "0,0");
		jDialog.setResizable(false);
		int w = 430;
		int h = 410;
		jDialog.setSize(w, h);
		Rectangle r = imageMain1.getBounds();
		// Centres the dialog over the main window. For example, with the owner at x=100 and width
		// 1000, the dialog x is 100 + 500 - 215 = 385.
		jDialog.setLocation((int)(r.getX() + r.getWidth()/2 - w/2), (int)(r.getY() + r.getHeight()/2 - h/2));
		// The dialog is modal, so this call blocks the constructor until Close disposes it.
		jDialog.setVisible(true);
	}

	/**
	 * Macs get a smaller title font than other platforms.
	 */
	String windowFormTitle = SystemPreferences.isMac ? "<html><font size=4><b>Batch Ordering Tool" :
		"<html><font size=5><b>Batch Ordering Tool";
	JLabel imageGroupLbl = null;
	JComboBox imageGroupCbx = null;
	JLabel imageCropSetLbl = null;
	JLabel imageRctCropLbl = null;
	JLabel imageSqrCropLbl = null;
	JComboBox imageRctCropCbx = null;
	JComboBox imageSqrCropCbx = null;
	JFormattedTextField countTxt = null; 
	@SuppressWarnings("serial")
	private void buildDisplay(){			
		JPanel contentForm = null;
		JPanel consoleForm = null;
		JButton orderBtn = null;
		JButton closeBtn = null;

		// Column 1 fills the space between the outer margins. Row 1 holds the form and row 3 holds
		// the buttons, while row 2 takes any extra height between them.
		double[][] windowFormLayout = {{WindowForm.kLftExternalMargin, TableLayout.FILL, WindowForm.kRgtExternalMargin},
				{WindowForm.kTopExternalMargin, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, WindowForm.kBtmExternalMargin}
		};
		this.setLayout(new TableLayout(windowFormLayout));

		// Labels use the left 60% and controls the right 40%. Controls sit in even rows 0 to 10,
		// and the odd rows are spacers.
		double[][] contentLayout = {{0.6, WindowForm.kCaptionsBorder, 0.4},
				{TableLayout.PREFERRED, WindowForm.kInternalDivide,TableLayout.PREFERRED,WindowForm.kInternalDivide,

				TableLayout.PREFERRED, WindowForm.kCaptionsBorder, TableLayout.PREFERRED, WindowForm.kCaptionsBorder,
				TableLayout.PREFERRED, WindowForm.kInternalDivide, TableLayout.PREFERRED}
		};		
		contentForm = new JPanel(new TableLayout(contentLayout));
		this.add(contentForm, "1,1");
		
		JLabel lbl = new JLabel(windowFormTitle);		
		contentForm.add(lbl, "0,0");

		JButton btn = new JButton("<html><strong>Batch FAQ</html></strong>");
		btn.setToolTipText("Batch FAQ");			
		btn.addActionListener (new ActionListener() 
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Uses batchOrder1 as the parent because "this" here is the listener.
				SwingUtils.showMessageLater(batchOrder1, getFAQ(), "Answers to FAQ", JOptionPane.PLAIN_MESSAGE);
			}
		});
		contentForm.add(btn, "2,0,f,f");

		imageGroupLbl = new JLabel("<html><strong>1) Select a group of images to order:</strong><html>");		
		contentForm.add(imageGroupLbl, "0,2,l,c");

		imageGroupCbx = getGroupCombo();		
		((JLabel)imageGroupCbx.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		contentForm.add(imageGroupCbx, "2,2,f,f");		

		imageCropSetLbl = new JLabel("<html><strong>2) Select an order size:</strong><html>");		
		contentForm.add(imageCropSetLbl, "0,4,l,c");		

		imageRctCropLbl = new JLabel("<html><em>Horizontal or Vertical crop mask:</em></html>");		
		contentForm.add(imageRctCropLbl, "0,6,r,c");	

		// false lists only the non-square sizes and true lists only the square ones, so each combo
		// matches one mask shape.
		imageRctCropCbx = getSizesCombo(false);		
		((JLabel)imageRctCropCbx.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		contentForm.add(imageRctCropCbx, "2,6,f,c");	

		imageSqrCropLbl = new JLabel("<html><em>Square crop mask:</em></html>");		
		contentForm.add(imageSqrCropLbl, "0,8,r,c");	

		imageSqrCropCbx = getSizesCombo(true);		
		((JLabel)imageSqrCropCbx.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		contentForm.add(imageSqrCropCbx, "2,8,f,c");		

		JLabel countLbl = new JLabel("<html><strong>3) Enter the quantity: </strong><html>");		
		contentForm.add(countLbl, "0,10,l,c");	

		// A number-format field can hold a Long or a Double, so the order listener reads it
		// through Number.
		countTxt = new JFormattedTextField(
				NumberFormat.getNumberInstance());
		// The field starts at 0, which validateOrder asks to confirm as removing batch orders.
		countTxt.setValue(new Long(0));
		countTxt.setHorizontalAlignment(SwingConstants.CENTER);
		countTxt.setPreferredSize(new Dimension(WindowForm.kBtnSlimWdt, WindowForm.kBtnBaseHgt));
		contentForm.add(countTxt, "2,10,c,c");		



		double[][] consoleLayout = {{TableLayout.FILL},
				{TableLayout.PREFERRED,WindowForm.kInternalDivide,TableLayout.PREFERRED}
		};		
		consoleForm = new JPanel(new TableLayout(consoleLayout));

		orderBtn = new JButton("<html><strong>Generate Batch order</strong></html>");
		orderBtn.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent ae)
			{
				// intValue narrows the value, so a typed 2.7 becomes 2.
				int count = ((Number)countTxt.getValue()).intValue();
				if (validateOrder((ImageGroup)imageGroupCbx.getSelectedItem(), (ImageSize)imageRctCropCbx.getSelectedItem(), (ImageSize)imageSqrCropCbx.getSelectedItem(), count))
					generateOrder((ImageGroup)imageGroupCbx.getSelectedItem(), (ImageSize)imageRctCropCbx.getSelectedItem(), (ImageSize)imageSqrCropCbx.getSelectedItem(), count);
			}
		});			
		consoleForm.add(orderBtn, "0,0,c,c");						

		closeBtn = new JButton("Close");
		closeBtn.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent ae)
			{
				// Prices are reset from the project's available print sizes before the dialog goes
				// away.
				imageMain1.getImageEditor().getOrderDisplay().resetPrices(imageMain1.getProject().getAvailablePrintSizes(true));
				jDialog.dispose();
			}
		});			
		consoleForm.add(closeBtn, "0,2,c,c");						

		this.add(consoleForm, "1,3");
		validate();
	}

	private void generateOrder(ImageGroup group, ImageSize objrSize, ImageSize objsSize, int quantity){ 
		jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		rSize = objrSize;
		sSize = objsSize;
		// validateOrder lets a negative quantity through when it is a multiple of the size's order
		// multiple. It reaches this point as 0 and then acts as a removal.
		quantity = quantity < 0 ? 0 : quantity;
		ImageData imageData;
		CropSet imageCrop;
		// While the invoice tab is showing, its listener is detached for the loop and reattached
		// after orderChanged. The pane is then rebuilt once by setPane.
		if(imageMain1.getTabbedPane().getSelectedComponent().equals(imageMain1.getInvoiceMain())){
			iProj.removeOrderChangedListener(imageMain1.getInvoiceMain());
		}
		Iterator itr = group.getImageList().iterator();
		while(itr.hasNext()){
			// The group's image list holds string keys, which the project resolves to image data.
			imageData = iProj.getImageData((String)itr.next());
			imageCrop = getNewProofMask(imageData);
			// A SQUARE mask takes the square size. HORIZONTAL and VERTICAL masks take the
			// rectangular size, so one batch run can order both shapes.
			iOrder.updateQty(imageData, imageCrop, imageCrop.getCropType() == CropSet.SQUARE ? sSize : rSize, quantity, false);
			// A mask is dropped only when the quantity is 0 and no order in the project still uses
			// it. A batch mask that getNewProofMask has just created for an image with no batch
			// order is therefore created and then removed.
			if(quantity == 0 && iProj.getCropOrdersInAllOrders(imageData, imageCrop).size() == 0)
				imageData.removeCropSet(imageCrop);			
		}
		// The order change is announced once, after every image has been updated.
		iProj.orderChanged(iOrder);
		if(imageMain1.getTabbedPane().getSelectedComponent().equals(imageMain1.getInvoiceMain())){
			iProj.addOrderChangedListener(imageMain1.getInvoiceMain());
			imageMain1.getInvoiceMain().setPane();
		}
		// The crop set list is refreshed because batch masks may have been added or removed.
		imageMain1.getImageEditor().updateCropSetList();
		jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		String strMessage = "<html>Batch order complete!";
		SwingUtils.showMessageLater(jDialog, strMessage, "Success!", JOptionPane.INFORMATION_MESSAGE);					
	}

	/**
	 * The checks run in order: empty group, confirmation of a zero quantity, then order multiples
	 * and missing sizes. Each failed check shows a message and returns false.
	 */
	private boolean validateOrder(ImageGroup group, ImageSize rSize, ImageSize sSize, int quantity){ 

		if(group.getImageList() == null || group.getImageList().size() == 0){
			String strMessage = "<html>There are no images in the group you selected. Please <p>" +
					"add images to this group, or select a different group <p>to place an order for.";
			SwingUtils.showMessageLater(jDialog, strMessage, "No images",
					JOptionPane.WARNING_MESSAGE);			
			return false;
		}else if(quantity == 0){
			String strMessage = "<html>A quantity of 0 removes the batch orders of the selected<p>" +
					"sizes from the images in this group. Do you want to continue?";
			if(JOptionPane.showConfirmDialog(jDialog, strMessage, "Remove Batch Orders",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
				return false;
		}

		String msg = new String();
		int mult1 = -1;
		int mult2 = -1;
		// With both sizes chosen, the quantity must be a multiple of both. For example, with
		// multiples 1 and 5, a quantity of 12 fails because 12 % 5 = 2.
		if(rSize != null && sSize != null){
			mult1 = rSize.getOrderMultiple();
			mult2 = sSize.getOrderMultiple();
			if(quantity % mult1 == 0 && quantity % mult2 == 0)
				return true;

			msg = "<html>";
			// When the rectangular multiple is 1, only the square size can have failed, so only
			// that size is named.
			if(mult1 == 1){
				msg += "PLEASE NOTE: The print size : <p><p>" +
						sSize + "</font><p><p>" +
						"Requires that you order in quantities of " + mult2 + ".<p>";
			}else if(mult2 == 1){
				msg += "PLEASE NOTE: The print size : <p><p>" +
						rSize + "</font><p><p>" +
						"Requires that you order in quantities of " + mult1 + ".<p>";				
			}else{
				// This branch names both sizes even when only one failed. For example, with
				// multiples 2 and 3, a quantity of 4 fails only the second.
				msg += "PLEASE NOTE: Both print sizes you selected requre that <p>" +
						"you order in quantities other than what you specified. Please <p>" +
						"order in the following quantities : <p><p>" +
						rSize + "<font size=3> quantities of " + mult1 + "<p><p>" + 
						sSize + "<font size=3> quantities of " + mult2 + "<p><p>";				
			}
			msg += "Please change your quantity and try again.";
			SwingUtils.showMessageLater(this, msg, "Change Quantity", JOptionPane.WARNING_MESSAGE);			
			return false;
		}else if (rSize == null && sSize == null){
			msg = "<html><strong><p align=center>You must select a size/product for rectangular and/or square cropped images!</strong></html>";
			SwingUtils.showMessageLater(this, msg, "No Size Selected", JOptionPane.WARNING_MESSAGE);			
			return false;
		}else if(rSize == null){
			mult1 = sSize.getOrderMultiple();
			mult2 = sSize.getOrderMultiple();
			msg = "<html><strong><p align=center>You have not selected a size for rectangular images.</strong><p align=center>" +
			"If you choose to continue,<p align=center>" +
			"please confirm that you have no rectangular images in this order!</html>";			
		}else{
			mult1 = rSize.getOrderMultiple() ;
			mult2 = rSize.getOrderMultiple();
			msg = "<html><strong><p align=center>You have not selected a size for square images.</strong><p align=center>" +
			"If you choose to continue,<p align=center>" +
			"please confirm that you have no square images in this order!</html>";
		}

		// A quantity of 0 always passes this test, because 0 % m is 0.
		if(quantity % mult1 != 0){
			String multMsg = "<html>PLEASE NOTE: The print size : <p><p>" +
					(rSize == null ? sSize : rSize) + "</font><p><p>" +
					"Requires that you order in quantities of " + mult1 + ".<p>" +
					"Please change your quantity and try again.";
			SwingUtils.showMessageLater(this, multMsg, "Change Quantity", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// With one size missing, the user must confirm that the group has no images of the other
		// shape.
		if(JOptionPane.showConfirmDialog(this, msg, "No Size Selected", 
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION)
			return true;

		return false;			
	}



	private JComboBox getSizesCombo(boolean bSquare){
		LPComboBox combo = new LPComboBox();
		ArrayList sizes = iProj.getAvailablePrintSizes(true);
		// The list is reversed before it is shown, so the combo lists the sizes in the opposite
		// order from the project.
		Collections.reverse(sizes);

		ImageSize iSize = null;
		Iterator itr = sizes.iterator();
		while(itr.hasNext()){
			iSize = (ImageSize)itr.next();
			if(!bSquare){
				// Only an exact aspect ratio of 1.0 counts as square, so every other ratio goes to
				// the rectangular combo.
				if(iSize.getAspectRatio() != 1.0){
					combo.addItem(iSize);
				}
			}else{
				if(iSize.getAspectRatio() == 1.0){
					combo.addItem(iSize);
				}
			}
		}
		return combo;
	}

	private JComboBox getGroupCombo(){		

		LPComboBox lpCombo = new LPComboBox() ;
		iProj.setGroupCombo(lpCombo, true, false);
		return lpCombo;		
	}

	/**
	 * Returns the fixed help text shown by the Batch FAQ button.
	 */
	private String getFAQ(){
		String strMessage = "<html><b>What does the Batch ordering tool do?</b><p>The Batch ordering tool automates the process of specifying a size <p>"+ 
		"and quantity for a group of images. It does the same task as you stepping <p>"+ 		 
		"through each image to place an order for it. <p><p>"+
		"<b>How will Batch ordering affect my other existing orders?</b><p>Your existing orders (for existing crop masks) will not be changed. The<p>"+  
		"Batch tool will create a Batch Mask (the same thing as a Crop Mask, <p>"+  
		"just with a different name), and will add or remove orders for this Mask.<p><p>"+

		"<b>What Crop Mask will the order be placed for?</b><p>The Batch tool only places orders using a Batch Mask. If a Batch Mask <p>"+ 
		"does not already exist for an image, one will be automatically created <p>"+  
		"for you. The program automatically looks at the first Crop Mask in <p>"+  
		"your list, and best fits the new Batch Mask to the first Crop Mask's <p>" + 
		"dimensions. This new Batch Mask has the same functionality as a regular <p>"+  
		"Crop Mask, just with a different name for you to easily identify it. The <p>"+  
		"Batch  Mask will show up in your list of Crop and Album Masks.<p><p>"+

		"<b>Can I remove Batch orders once I create them?</b><p>Yes, you can remove orders by specifying a quantity of 0 in the <p>"+ 
		"quantity field of the Batch tool. PLEASE NOTE: Removing orders <p>"+   
		"using the method just specified will only affect the orders for a Batch <p>"+  
		"Masks, and will not affect your other orders. If it turns out that the <p>"+  
		"quantity for a specific Batch Mask is zero, then that Batch Mask will <p>"+  
		"be automatically removed for you. You can also remove a batch order from<p>"+
		"the Edit / Order screen by selecting the yellow/tan Batch thumbnail, and<p>" +
		"setting its order size's quantity to 0."; 
		
		return strMessage;
	}

	/**
	 * Returns the image's batch mask of the current order with the type and ratio this run gives,
	 * or else builds a new one fitted to the image's first crop mask. If the image has none, a
	 * default mask is created and added first so there is something to fit to.
	 */
	private CropSet getNewProofMask(ImageData iData){
		CropSet cropSet = null;
		CropSet fitCropSet = null;
		// These defaults, a square mask with ratio 1.0, hold unless a rectangular size is set and
		// the mask to fit to is rectangular.
		double dbAR = 1.0;
		int intCropType = CropSet.SQUARE;
		// Only the crop sets of the current order are looked at, and the first one is the mask the
		// batch mask is fitted to.
		ArrayList csList = iData.getCropSets(iOrder);
		if(csList.size() == 0){
			fitCropSet = iData.createDefaultCropSet(iProj.getCurrentOrderNumber());
			// The default mask gets a new id before it is added to the image.
			fitCropSet.resetId();
			iData.addCropSet(fitCropSet, false);
		}else{
			fitCropSet = (CropSet)csList.get(0);
		}
		// When a rectangular size is selected, rectangular masks (HORIZONTAL and VERTICAL) keep their type
		// and take its aspect ratio. Otherwise the batch mask is square with ratio 1.0.
		if(rSize != null && (fitCropSet.getCropType() == CropSet.HORIZONTAL ||
				fitCropSet.getCropType() == CropSet.VERTICAL)){	
			intCropType = fitCropSet.getCropType();			
			dbAR = rSize.getAspectRatio();
		}
		// A batch mask left by an earlier run is reused, so that its orders are updated or removed.
		Iterator itr = iData.getCropSets(iOrder, CropSet.PARENT_PROOF).iterator();
		while(itr.hasNext()){
			cropSet = (CropSet)itr.next();
			// A mask matches when its type is the same and its ratio, measured against the
			// high-resolution size, is the same by sameRatio.
			if(cropSet.getCropType() == intCropType && ImageOrderQuickDisplay.sameRatio(cropSet.getCropSetAspectRatio(iData.getHighResSize()), dbAR))
				return cropSet;
		}

		// The new mask is marked PARENT_PROOF, which is how the search above finds it again on a
		// later run.
		cropSet = iData.createCropSet(null, dbAR, 1.0, intCropType, CropSet.PARENT_PROOF, false, iProj.getCurrentOrderNumber());
		// HORIZONTAL masks are fitted by width. Every other type is fitted by height against the
		// high-resolution image size.
		if(fitCropSet.getCropType() == CropSet.HORIZONTAL)
			cropSet.setCropSetLocation(CropSet.getWidthRect(fitCropSet.getCropSetLocation(), dbAR, iData.getHighResSize()));
		else
			cropSet.setCropSetLocation(CropSet.getHeightRect(fitCropSet.getCropSetLocation(), dbAR, iData.getHighResSize()));

		// A rotated fit mask passes its rotation on, so the batch mask keeps the same orientation
		// on the image.
		if(fitCropSet.isRotated()){	
			cropSet.rotateCropSet(fitCropSet.getCropSetRotation(), iData.getHighResSize());
		}

		csList = null;
		// The new batch mask gets a new id before it is added, and the same mask is returned for
		// ordering.
		cropSet.resetId();
		iData.addCropSet(cropSet);
		return cropSet;
	}

}
