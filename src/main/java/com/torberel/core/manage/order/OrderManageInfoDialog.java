/*
 * Shows a small non-resizable dialog that reports the order automation tool's progress: a main
 * status line, an optional note about orders for other labs, and a button that opens the order
 * manager. loadDialogPane builds three stacked forms and then calls updateDialog. updateDialogPane
 * rereads the tool's counts into the two labels and then repacks the window on the event dispatch
 * thread. The close button in the title bar is ignored, so the dialog stays until code hides it.
 */
package com.torberel.core.manage.order;

import com.torberel.core.ui.DialogPane;
import com.torberel.core.ui.WindowForm;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class OrderManageInfoDialog extends DialogPane {

	private static final long serialVersionUID = 0;

	/**
	 * Action command given to the button and matched in handleActionEvent, so both places rely on
	 * this one string.
	 */
	private static String infoBtnCommand = "info-button";
	
	private OrderManageTool mOrderManageTool;
	
	private JLabel mInfoMessage;
	private JLabel mExternalLabsInfoMessage;
	
	private static final Font mInfoMessageFont = new Font("SansSerif", Font.BOLD, 13);
	private static final Font mInfoMessageSubFont = new Font("SansSerif", Font.ITALIC, 12);
			
    public OrderManageInfoDialog(OrderManageTool orderManageTool) {
        super(orderManageTool.mParentFrame, 
        	  "Storefront Order Automation", 
        	  6);
        mOrderManageTool = orderManageTool;
        setResizable(false);
    	setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

	protected void dropDialogPane() {
		// no implementation
	}
	
	protected void handleActionEvent(ActionEvent event) {
		// Only the button's command is acted on, and it hands control back to the tool, and any
		// other command is ignored.
		if (infoBtnCommand.equals(event.getActionCommand())) {
			mOrderManageTool.showSystemTool(false);
		}
	}
	
	@Override
	protected void loadDialogPane(WindowForm windowForm) {
	
		// Content grid with one column between internal-border margins and three rows: the status
		// line, the other-lab note and the button.
		mContentForm.insertRow(0, -2d);
		mContentForm.insertRow(1, -2d);
		mContentForm.insertRow(2, -2d);
		mContentForm.insertColumn(0, WindowForm.kInternalBorder);
		mContentForm.insertColumn(1, -2d);
		mContentForm.insertColumn(2, WindowForm.kInternalBorder);

		// Each of the three sub-forms places its single component in column 2, between matching
		// side columns and outer caption borders.
		WindowForm labelForm1 = loadWindowForm();
		labelForm1.insertRow(0, WindowForm.kCaptionsBorder);
		labelForm1.insertRow(1, -2d);
		labelForm1.insertRow(2, WindowForm.kCaptionsBorder);
		labelForm1.insertColumn(0, WindowForm.kCaptionsBorder);
		labelForm1.insertColumn(1, 0.5);
		labelForm1.insertColumn(2, -2d);
		labelForm1.insertColumn(3, 0.5);
		labelForm1.insertColumn(4, WindowForm.kCaptionsBorder);
	
		WindowForm labelForm2 = loadWindowForm();
		labelForm2.insertRow(0, -2d);
		labelForm2.insertRow(1, WindowForm.kInternalBorder);
		labelForm2.insertColumn(0, WindowForm.kCaptionsBorder);
		labelForm2.insertColumn(1, 0.5);
		labelForm2.insertColumn(2, -2d);
		labelForm2.insertColumn(3, 0.5);
		labelForm2.insertColumn(4, WindowForm.kCaptionsBorder);
	
		WindowForm form2 = loadWindowForm();
		form2.insertRow(0, -2d);
		form2.insertRow(1, WindowForm.kInternalBorder);
		form2.insertColumn(0, WindowForm.kCaptionsBorder);
		form2.insertColumn(1, 0.5);
		form2.insertColumn(2, -2d);
		form2.insertColumn(3, 0.5);
		form2.insertColumn(4, WindowForm.kCaptionsBorder);
	
		mInfoMessage = labelForm1.loadLblComponent("Updating lab order list...", "2,1", SwingConstants.CENTER);
		mInfoMessage.setFont(mInfoMessageFont);
		
		// Starts empty, and refreshSwingComponents fills it only when other labs have orders.
		mExternalLabsInfoMessage = labelForm2.loadLblComponent("", "2,0", SwingConstants.CENTER);
		mExternalLabsInfoMessage.setFont(mInfoMessageSubFont);
		Color newColor = new Color(0, 81, 40);
		mExternalLabsInfoMessage.setForeground(newColor);
		if (!("".equals(mExternalLabsInfoMessage.getText()))) {
			mExternalLabsInfoMessage.setBorder(BorderFactory.createRaisedBevelBorder());
		}
		
		form2.loadBtnComponent("<html><strong>Open Storefront Order Manager", infoBtnCommand, "2,0", SwingConstants.CENTER);
		
		mContentForm.add(labelForm1,		"1,0");
		mContentForm.add(labelForm2,		"1,1");
		mContentForm.add(form2,				"1,2");
		
		// The first refresh runs here so the labels show current counts as soon as the dialog is
		// built.
		updateDialog();
	}

	@Override
	protected void updateDialogPane() {
		// Label text is updated before the deferred repack, so pack measures the new text.
		refreshSwingComponents();
		
	    // The Runnable is wrapped in a Thread object that is never started, and invokeLater just
	    // runs its run method on the event dispatch thread.
	    Thread repaintThread = new Thread(new Runnable() {
	            public void run() {
	                // pack resizes the window to fit label text that may have grown or shrunk, for
	                // example when the other-lab note appears or clears.
	                OrderManageInfoDialog.this.pack();
	                OrderManageInfoDialog.this.getContentPane().invalidate();
	                
	                OrderManageInfoDialog.this.repaint();
	            }
	    });
	
	    SwingUtilities.invokeLater(repaintThread);

	}

	/** 
     * Make the Swing objects reflect any changes to the relevant model objects.
     */
    private void refreshSwingComponents() {

    	int managedCount = mOrderManageTool.getOrdersReviewedCount();
		int handledCount = mOrderManageTool.getOrdersImportedCount();
		int totalExternalOrders = mOrderManageTool.getNumOrdersForExternalLabs();
		
		// With zero reviewed orders the idle message shows whatever the imported count is.
		// Otherwise 2 imported of 5 reviewed gives "2 of 5 lab storefront orders processed...".
		if (managedCount == 0) {
			mInfoMessage.setText("No lab storefront orders pending...");
		}
		else {
			String statusMessage = new StringBuffer(String.valueOf(handledCount)).append(" of ").append(managedCount)
			.append(" lab storefront orders processed...").toString();

			mInfoMessage.setText(statusMessage);
		}
		
		if (totalExternalOrders > 0) {
			
			// Picks singular or plural wording: 1 gives "There is 1 new order for another lab", 3
			// gives "There are 3 new orders for other labs".
			if (totalExternalOrders != 1) {
				mExternalLabsInfoMessage.setText(new StringBuffer("<html>&nbsp;&nbsp;** <strong>Note:</strong> There are <strong>")
						.append(totalExternalOrders).append(" new orders</strong> for other labs **&nbsp;&nbsp;</html>").toString());
			}
			else {
				mExternalLabsInfoMessage.setText(new StringBuffer("<html>&nbsp;&nbsp;** <strong>Note:</strong> There is <strong>")
						.append(totalExternalOrders).append(" new order</strong> for another lab **&nbsp;&nbsp;</html>").toString());
				
			}
		}
		else {
			// A zero or negative count clears the note and drops its border, so the empty row
			// shows no frame.
			mExternalLabsInfoMessage.setText("");
			mExternalLabsInfoMessage.setBorder(null);
		}
		
		// The bevel border frames the note only while it has text.
		if (!("".equals(mExternalLabsInfoMessage.getText()))) {
			mExternalLabsInfoMessage.setBorder(BorderFactory.createRaisedBevelBorder());
		}
		
	}

	@Override
	protected void showDialogPane() {
		// Centers the dialog horizontally from its current width, so it should be sized before
		// this runs, and puts the top edge 50 pixels down on Mac and 70 elsewhere.
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();	
		int vertical = SystemPreferences.isMac ? 50 : 70;
		this.setLocation(((int)dim.getWidth())/2-this.getSize().width/2, vertical);				
		setVisible(true);
	}
	
}
