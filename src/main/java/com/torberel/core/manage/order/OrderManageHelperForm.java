/*
 * Builds a static help panel for the storefront order automation tool. It holds a scrollable body
 * with an introductory paragraph, a link button and a nested grid that pairs each of three
 * order-status icons from the owning tool with a heading and an explanation. The constructor only
 * records the tool and the requested size, and all components are created when loadWindowView
 * runs, so the tool and its status icons must be set before then. showWindowView and
 * handleActionEvent do nothing.
 */
package com.torberel.core.manage.order;

import com.torberel.core.system.SystemCatalog;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowViewListener;
import com.torberel.ui.HyperLinkButton;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class OrderManageHelperForm extends WindowForm {

	private static final long serialVersionUID = 0;

	/**
	 * Shown bold at the top of the outer form, outside the scroll pane.
	 */
	private static final String helpTitle = "Storefront Order Automation Help";

	/**
	 * Body text uses the 11-point plain font, and the three bold sizes rank the headings: 13 for
	 * the overview heading, 12 for the status section heading and 11 for each status name.
	 */
	private static final Font HelpFont = new Font("SansSerif", Font.PLAIN, 11);
	private static final Font largeBoldFont = new Font("SansSerif", Font.BOLD, 13);
	private static final Font medBoldFont = new Font("SansSerif", Font.BOLD, 12);
	private static final Font smallBoldFont = new Font("SansSerif", Font.BOLD, 11);
	
	private static final String Para1 = "Storefront Order Automation is designed to improve the efficiency with which your Printhaus Storefront orders are handled. All orders can be automatically downloaded into PH Digital Studio, and the OM tool then reviews and validates all orders. You may also elect to automatically upload these validated orders directly to your lab and/or have the finished orders sent directly to your customer, for a completely \"hands off\" setup.";
	
	/**
	 * Explains the error status, shown beside the tool's stopped icon.
	 */
	private static final String Para2 = "Storefront Order Automation encountered an error with an order. The possible errors include unknown projects, missing high-resolution images, changes in high-resolution image sizes (possible due to rotation), missing project images, missing lab catalogs, and finally an incomplete online order (possibly due to internet connection).";
	
	/**
	 * Explains the warning status, shown beside the tool's paused icon.
	 */
	private static final String Para3 = "Storefront Order Automation was able to import your order, but encountered issues that you may want to review. An order may not meet your preferred Storefront Order Automation minimum price reqiuirement, also, an order may contain items that you have set up online that are custom to your storefront offerings, and are not recognized by Digital Studio. These include custom services and custom products.";
	
	/**
	 * Explains the success status, shown beside the tool's verified icon.
	 */
	private static final String Para4 = "The order was successfully imported into the software, and (if turned on in the settings) uploaded to your photo finishing lab.";

	/**
	 * Supplies the three status icons read in loadWindowView, so it must be non-null by then.
	 */
	OrderManageTool mOrderManageTool;
	SystemCatalog mStudioCatalog;
	int mWindowFormWdt;
	int mWindowFormHgt;
	
	/** 
     * Construct the view.
     */
	public OrderManageHelperForm(OrderManageTool orderManageTool,
							  	WindowViewListener windowViewListener,
							  	int windowFormWdt, 
								int windowFormHgt) {
		super(windowViewListener);
		// No components are built here, only fields stored.
		construct(orderManageTool, windowFormWdt, windowFormHgt);
	}

    /** 
     * Store the owning tool and the form dimensions.
     */
    private void construct(OrderManageTool orderManageTool,
						   int windowFormWdt, 
						   int windowFormHgt) {
    	mOrderManageTool = orderManageTool;
    	mWindowFormWdt = windowFormWdt;
    	mWindowFormHgt = windowFormHgt;
    }
	
	public boolean loadWindowView() {
		boolean returnCode = true;
		JTextArea componentTxa;
		JLabel componentLbl;
		HyperLinkButton hlb;
							
		// Body grid of 11 rows and 3 columns, where even rows are border spacing and content sits
		// in the odd rows of column 1. Constraint strings give the column first, then the row, so
		// "1,3" is column 1, row 3, since this grid has only three columns.
		WindowForm baseHelpForm = loadWindowForm();
		baseHelpForm.insertRow(0, kExternalBorder);
		baseHelpForm.insertRow(1, -2d);
		baseHelpForm.insertRow(2, kCaptionsBorder);
		baseHelpForm.insertRow(3, -2d);
		baseHelpForm.insertRow(4, kExternalBorder);
		baseHelpForm.insertRow(5, -2d);
		// Row 6 is three external borders high, which leaves extra space between the link button
		// and the status section heading.
		baseHelpForm.insertRow(6, kExternalBorder*3);
		baseHelpForm.insertRow(7, -2d);
		baseHelpForm.insertRow(8, kInternalBorder);
		baseHelpForm.insertRow(9, -2d);
		baseHelpForm.insertRow(10, kExternalBorder);
		baseHelpForm.insertColumn(0, kInternalBorder);
		baseHelpForm.insertColumn(1, -1d);
		baseHelpForm.insertColumn(2, kExternalBorder);
		
		// A 2-pixel dark gray line on the top edge only separates the body from the title above
		// it.
		baseHelpForm.setBorder(BorderFactory.createMatteBorder(2,0,0,0, Color.darkGray));
		
		componentLbl = baseHelpForm.loadLblComponent("Overview Statement/Product Description:", "1,1");
		componentLbl.setFont(largeBoldFont);
		
		componentTxa = baseHelpForm.loadTxaComponent(null, null, "1,3", 0);
		componentTxa.setText(Para1);
		componentTxa.setFont(HelpFont);
		// Word wrapping folds the long paragraph to the form's width instead of one long line, and
		// the copied background makes the text area look like a multi-line label.
		componentTxa.setLineWrap(true);
		componentTxa.setWrapStyleWord(true);
		componentTxa.setBackground(baseHelpForm.getBackground());
		
		String url = "http://www.printhaus.example/website/order_management.php";
		// The address is passed along with the HTML label, and what a click does is left to
		// HyperLinkButton.
		hlb = new HyperLinkButton("<html><strong>Click Here to View Instructional Videos and Tutorials</strong></html>", url);
		hlb.setHorizontalAlignment(SwingConstants.CENTER);
		baseHelpForm.add(hlb, "1,5");
	
		componentLbl = baseHelpForm.loadLblComponent("Order Status/Icon Help", "1,7");
		componentLbl.setFont(medBoldFont);
		
		// Legend grid where column 0 holds the icon, columns 1 and 2 are spacing and column 3
		// takes the text. Each status uses two rows, heading then paragraph, with a border row
		// between statuses, so the entries sit at rows 0-1, 3-4 and 6-7.
		WindowForm iconHelpForm = loadWindowForm();
		iconHelpForm.insertRow(0, -2d);
		iconHelpForm.insertRow(1, -2d);
		iconHelpForm.insertRow(2, kInternalBorder);
		iconHelpForm.insertRow(3, -2d);
		iconHelpForm.insertRow(4, -2d);
		iconHelpForm.insertRow(5, kInternalBorder);
		iconHelpForm.insertRow(6, -2d);
		iconHelpForm.insertRow(7, -2d);
		iconHelpForm.insertColumn(0, -2d);
		iconHelpForm.insertColumn(1, kInternalBorder);
		iconHelpForm.insertColumn(2, kInternalBorder);
		iconHelpForm.insertColumn(3, -1d);
		
		iconHelpForm.loadLblComponent(mOrderManageTool.mOrdersStatusIconStopped, null, "0,0,C,T", 0);
		
		// The heading spans columns 2 to 3 while its paragraph starts at column 3, which indents
		// the paragraph under the heading.
		componentLbl = iconHelpForm.loadLblComponent("<html><strong><u>Order Error", "2,0,3,0");
		componentLbl.setFont(smallBoldFont);
		
		componentTxa = iconHelpForm.loadTxaComponent(null, null, "3,1", 0);
		componentTxa.setText(Para2);
		componentTxa.setFont(HelpFont);
		componentTxa.setLineWrap(true);
		componentTxa.setWrapStyleWord(true);
		// All three legend text areas take the outer form's background, not the legend grid's.
		componentTxa.setBackground(baseHelpForm.getBackground());
		
		iconHelpForm.loadLblComponent(mOrderManageTool.mOrdersStatusIconPaused, null, "0,3,C,T", 0);
		
		componentLbl = iconHelpForm.loadLblComponent("<html><strong><u>Order Warning", "2,3,3,3");
		componentLbl.setFont(smallBoldFont);
		
		componentTxa = iconHelpForm.loadTxaComponent(null, null, "3,4", 0);
		componentTxa.setText(Para3);
		componentTxa.setFont(HelpFont);
		componentTxa.setLineWrap(true);
		componentTxa.setWrapStyleWord(true);
		componentTxa.setBackground(baseHelpForm.getBackground());
		
		iconHelpForm.loadLblComponent(mOrderManageTool.mOrdersStatusIconVerified, null, "0,6,C,T", 0);
		
		componentLbl = iconHelpForm.loadLblComponent("<html><strong><u>Order Verified", "2,6,3,6");
		componentLbl.setFont(smallBoldFont);
		
		componentTxa = iconHelpForm.loadTxaComponent(null, null, "3,7", 0);
		componentTxa.setText(Para4);
		componentTxa.setFont(HelpFont);
		componentTxa.setLineWrap(true);
		componentTxa.setWrapStyleWord(true);
		componentTxa.setBackground(baseHelpForm.getBackground());
		
		// The legend grid fills the last content row of the body.
		baseHelpForm.add(iconHelpForm, "1,9");
		
		// The window itself gets a one-column grid with the title in row 1 and the scroll pane in
		// row 3, and borders above, between and below.
		insertRow(0, kExternalBorder);
		insertRow(1, -2d);
		insertRow(2, kInternalBorder);
		insertRow(3, -1d);
		insertRow(4, kExternalBorder);
		insertColumn(0, -1d);
		
		// The title stays outside the scroll pane, so it remains visible while the body scrolls.
		loadLblComponent("<html><strong>" + helpTitle, "0,1", 0).setHorizontalAlignment(SwingConstants.CENTER);
		
		JScrollPane scroll = new JScrollPane(baseHelpForm);
		// Only a vertical scroll bar can appear, so content wider than the viewport cannot be
		// scrolled sideways, which is why every text area wraps.
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		add(scroll, "0,3");
		
		// Always true, since no step here reports failure.
		return returnCode;
	}
	
	/**
	 * Nothing is needed at show time because loadWindowView already built everything, so this
	 * returns true.
	 */
	public boolean showWindowView() {
		boolean returnCode = true;
		return returnCode;	
	}

	/**
	 * Every action event is ignored.
	 */
	public void handleActionEvent(ActionEvent event) {
	}
	
}
