/*
 * Shows one storefront order in a dialog with three tabs: status messages above a scrolling HTML
 * status report, the ordered prints grouped by package, and billing, shipping and totals. The
 * constructor stores the order and the manage tool in static fields that every nested form and
 * handleActionEvent read, so construct must have run before any form loads, and constructing
 * another pane replaces both for all readers. loadDialogPane builds a tabbed form whose pages each
 * wrap a nested WindowForm; each form's loadWindowView lays out its grid and fills it from the
 * order. The status tab can offer a button whose action command handleActionEvent matches, either
 * to mark the order processed on the server or to clear it locally. dropDialogPane releases every
 * page and form before disposing the dialog.
 */
package com.torberel.core.manage.order;

import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.ui.DialogPane;
import com.torberel.core.ui.TabbedForm;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowPane;
import com.torberel.core.ui.WindowViewListener;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The instance fonts and background colour declared below are read by the nested forms through
 * their orderDetailPane reference, so changing them here restyles every tab.
 */
class OrderDetailPane extends DialogPane {
	private static final long serialVersionUID = 0L;
	/**
	 * Action command tags shared by the status button built in DetailedHelpForm and the
	 * comparisons in handleActionEvent; the two uses must stay equal strings or the button does
	 * nothing.
	 */
	private static final String CTagManuallySetOrderToProcessed = "manually_set_order_to_processed";
	private static final String CTagManuallySetOrderToCleared = "manually_set_order_to_cleared";

	/**
	 * Tab content listing the order's products in a JList whose model mixes String package markers
	 * with print objects; PrintsCell draws both kinds of entry.
	 */
	static class PrintsForm extends WindowForm {
		private static final long serialVersionUID = 0L;
		JList mOrderPrintLst;
		DefaultListModel mOrderPrintLmd;
		/**
		 * Placeholder thumbnail, assigned by PrintsCell's constructor and shown for any print that
		 * has no image view.
		 */
		ImageIcon icon;
		int packageQuantity;
		final OrderDetailPane orderDetailPane;

		/**
		 * A single renderer instance serves every row: it builds two component trees once and, on
		 * each call, fills and returns one of them, so every value it shows must be reset on each
		 * call or text from the previously drawn row would remain.
		 */
		static class PrintsCell extends AbstractCellEditor implements ListCellRenderer {
            private static final long serialVersionUID = 0L;
            private WindowForm stringCellForm; 
			private JLabel stringCellData;
			private ImageIcon upArrowIcon;
			private ImageIcon downArrowIcon;
			private JLabel arrowLbl1;
			private JLabel arrowLbl2;
			private WindowForm productCellForm;
			private String servicesString;
			private JLabel iconLabel;
			private JLabel optionalUncroppedNotificationLabel;
			private ImageIcon thumbIcon;
			private JLabel productLabel;
			private JLabel priceLabel;
			private JLabel servicesLabel;
			private JTextArea printName;
			private JTextArea printSize;
			private JTextArea printQuantity;
			private JTextArea printCost;
			private JTextArea printServices;
			final PrintsForm printsForm;
			
			/**
			 * Needs the owning PrintsForm first, because both setup methods read its fonts and
			 * background through printsForm; the null assignments only make the starting state
			 * explicit before setup fills the fields.
			 */
			public PrintsCell(PrintsForm form) {
				super();
				printsForm = form;
				stringCellForm = null; 
				stringCellData = null;
				upArrowIcon = null;
				downArrowIcon = null;
				arrowLbl1 = null;
				arrowLbl2 = null;
				productCellForm = null;
				servicesString = null;
				iconLabel = null;
				optionalUncroppedNotificationLabel = null;
				thumbIcon = null;
				productLabel = null;
				priceLabel = null;
				servicesLabel = null;
				printName = null;
				printSize = null;
				printQuantity = null;
				printCost = null;
				printServices = null;
				form.setOpaque(false);
				// Built once per renderer from the no-preview resource and stored on the form
				// rather than on the cell, where getListCellRendererComponent picks it up as the
				// fallback icon.
				form.icon = new ImageIcon(form.resizeImage(ImageUtils.imageToBufferedImage(SystemResources.getImageIcon("NoPreviewAvailable.gif").getImage()), 100.0));
		        upArrowIcon = SystemResources.getImageIcon("16pt-up-arrow.png");
		        downArrowIcon = SystemResources.getImageIcon("16pt-down-arrow.png");
		        // Both structures must be built here, since getListCellRendererComponent uses
		        // their labels and text areas without checking for null.
		        setupStringCellStructure();
		        setupImageProductCellStructure();
			}
			
			/**
			 * Marker row: an arrow label, the centred bold marker text and a second arrow label
			 * sit in columns 0, 1 and 2 of the middle row.
			 */
			private void setupStringCellStructure() {
		        stringCellForm = printsForm.loadWindowForm();
		        stringCellForm.insertRow(0, kCaptionsBorder);
		        stringCellForm.insertRow(1, -2.0);
		        stringCellForm.insertRow(2, kCaptionsBorder);
		        stringCellForm.insertColumn(0, 0.5);
		        stringCellForm.insertColumn(1, -2.0);
		        stringCellForm.insertColumn(2, 0.5);
				
		        arrowLbl1 = stringCellForm.loadLblComponent(null, null, "0,1", 0);
		        arrowLbl1.setHorizontalAlignment(SwingConstants.RIGHT);
		        stringCellData = stringCellForm.loadLblComponent("", "1,1", 0);
		        stringCellData.setHorizontalAlignment(SwingConstants.CENTER);
				stringCellData.setFont(printsForm.orderDetailPane.bold13ptRenderFont);
		        arrowLbl2 = stringCellForm.loadLblComponent(null, null, "2,1", 0);
		        arrowLbl2.setHorizontalAlignment(SwingConstants.LEFT);
			}
			
			/**
			 * Product row: lowrezForm with the thumbnail and crop note goes in column 0, and a
			 * grid of caption and value pairs goes in column 1.
			 */
			private void setupImageProductCellStructure() {
		        productCellForm = printsForm.loadWindowForm();
		        productCellForm.insertRow(0, kExternalBorder);
		        productCellForm.insertRow(1, -1.0D);
		        productCellForm.insertRow(2, kExternalBorder);
		        productCellForm.insertColumn(0, 0.40000000000000002D);
		        productCellForm.insertColumn(1, 0.59999999999999998D);
		        WindowForm lowrezForm = printsForm.loadWindowForm();
		        lowrezForm.insertRow(0, kExternalBorder);
		        lowrezForm.insertRow(1, -2.0D);
		        lowrezForm.insertRow(2, kInternalBorder);
		        lowrezForm.insertRow(3, -2.0D);
		        lowrezForm.insertRow(4, kExternalBorder);
		        lowrezForm.insertColumn(0, kExternalBorder);
		        lowrezForm.insertColumn(1, -1.0D);
		        lowrezForm.insertColumn(2, kExternalBorder);
		        iconLabel = lowrezForm.loadLblComponent(null, null, "1,1", 0);
		        optionalUncroppedNotificationLabel = lowrezForm.loadLblComponent("", "1,3", 0);
		        optionalUncroppedNotificationLabel.setHorizontalAlignment(SwingConstants.CENTER);
		        productCellForm.add(lowrezForm, "0,1");
		        WindowForm detailsForm = printsForm.loadWindowForm();
		        detailsForm.insertRow(0, 0.5D);
		        detailsForm.insertRow(1, -2D);
		        detailsForm.insertRow(2, -2D);
		        detailsForm.insertRow(3, -2D);
		        detailsForm.insertRow(4, -2D);
		        detailsForm.insertRow(5, -2D);
		        detailsForm.insertRow(6, 0.5D);
		        detailsForm.insertColumn(0, 0.48999999999999999D);
		        detailsForm.insertColumn(1, 0.02D);
		        detailsForm.insertColumn(2, 0.48999999999999999D);
		        // Captions sit in column 0 and values in column 2, with column 1 as a gap; the
		        // product, price and services captions start empty because the renderer sets them
		        // for each print.
		        JLabel jl = detailsForm.loadLblComponent("Image Name: ", "0,1", 0);
		        printsForm.setDetailsLabelProperties(jl);
		        printName = detailsForm.loadTxaComponent(null, null, "2,1", 0);
		        // Value areas take the pane's background so they match the list behind them.
		        printName.setBackground(printsForm.orderDetailPane.background);
		        printsForm.setDetailsTextAreaProperties(printName);
		        productLabel = detailsForm.loadLblComponent("", "0,2", 0);
		        printsForm.setDetailsLabelProperties(productLabel);
		        printSize = detailsForm.loadTxaComponent(null, null, "2,2", 0);
		        printSize.setBackground(printsForm.orderDetailPane.background);
		        printsForm.setDetailsTextAreaProperties(printSize);
		        jl = detailsForm.loadLblComponent("Quantity: ", "0,3", 0);
		        printsForm.setDetailsLabelProperties(jl);
		        printQuantity = detailsForm.loadTxaComponent(null, null, "2,3", 0);
		        printQuantity.setBackground(printsForm.orderDetailPane.background);
		        printsForm.setDetailsTextAreaProperties(printQuantity);
		        priceLabel = detailsForm.loadLblComponent("", "0,4", 0);
		        printsForm.setDetailsLabelProperties(priceLabel);
		        printCost = detailsForm.loadTxaComponent(null, null, "2,4", 0);
		        printCost.setBackground(printsForm.orderDetailPane.background);
		        printsForm.setDetailsTextAreaProperties(printCost);
		        servicesLabel = detailsForm.loadLblComponent("", "0,5", 0);
		        printsForm.setDetailsLabelProperties(servicesLabel);
		        printServices = detailsForm.loadTxaComponent(null, null, "2,5", 0);
		        printServices.setBackground(printsForm.orderDetailPane.background);
		        printsForm.setDetailsTextAreaProperties(printServices);
		        productCellForm.add(detailsForm, "1,1");
		    }

			/**
			 * Returns the marker tree for a String, the product tree for a StorefrontOrderPrint,
			 * and null for any other value; list, index, selection and focus are ignored, so a
			 * selected row looks like any other.
			 */
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
				WindowForm retForm = null;
				if (value instanceof String) {
					String str = (String)value;
					stringCellData.setText(str);
					// The " End Package: " marker closes a package: up arrows and a heavier bottom
					// border. Every other marker opens one, with down arrows and a top border, so
					// each package's prints sit visibly between the pair.
					if (str.startsWith(" End Package: ")) {
						// Icons are set only when the resource loaded; with a missing resource the
						// shared labels keep whatever icon an earlier row gave them.
						if (upArrowIcon != null) {
							arrowLbl1.setIcon(upArrowIcon);
							arrowLbl2.setIcon(upArrowIcon);
						}
						// Matte insets run top, left, bottom, right: an end marker gets 2 above
						// and 5 below, a start marker 5 above only.
						stringCellForm.setBorder(BorderFactory.createMatteBorder(2, 0, 5, 0, Color.darkGray));
					} else {
						if (downArrowIcon != null) {
							arrowLbl1.setIcon(downArrowIcon);
							arrowLbl2.setIcon(downArrowIcon);
						}
						stringCellForm.setBorder(BorderFactory.createMatteBorder(5, 0, 0, 0, Color.darkGray));
					} 
					retForm = stringCellForm;
				} else if (value instanceof StorefrontOrderPrint) {
					StorefrontOrderPrint print = (StorefrontOrderPrint)value;
					BufferedImage thumbImage;
					// Reset before the lookup so a print without an image view gets the shared
					// placeholder instead of the previous row's thumbnail.
					thumbIcon = null;
					thumbImage = print.getImageView();
					if (thumbImage != null)
						thumbIcon = new ImageIcon(thumbImage);
					if (thumbIcon == null)
						thumbIcon = printsForm.icon;
					iconLabel.setIcon(thumbIcon);

					// The custom-product note outranks the customer-crop note; the empty text in
					// the last branch is needed so a previous row's note does not carry over.
					if(print.isCustomPhotographerProduct())
						optionalUncroppedNotificationLabel.setText("<html><font color=\"#0000CC\">(Uncropped) Custom Product</font></html>");
					else if(print.getDidCustomerModifyCrop())
						optionalUncroppedNotificationLabel.setText("<html><font color=\"#0000CC\">(Customer Crop)</font></html>");
					else
						optionalUncroppedNotificationLabel.setText("");

					{
						String prodDesc = print.isCustomPhotographerProduct() ? "<html><font color=\"#0000CC\">Custom Product: </font></html>" : "Product Size: ";
						productLabel.setText(prodDesc);
					}

					// Every value area and the price and services captions are cleared first
					// because only some are refilled below; a package print drawn after a loose
					// print would otherwise keep that print's price.
					printSize.replaceRange("", 0, printSize.getText().length());
					printSize.setText(print.getSize());
					printName.replaceRange("", 0, printName.getText().length());
					printQuantity.replaceRange("", 0, printQuantity.getText().length());
					printCost.replaceRange("", 0, printCost.getText().length());
					priceLabel.setText("");
					servicesLabel.setText("");
					printServices.replaceRange("", 0, printServices.getText().length());
					printName.setText(print.getName());
					printQuantity.setText(String.valueOf(print.getQuantity()));
					// Prints carrying the package-print attribute show no price, as the package's
					// cost appears in its start marker; for the others a cost of 12.5 formats as
					// $12.50 in a US default locale.
					if (!print.getAttributes().contains("prodattr-is-package-print")) {
						priceLabel.setText("Price: ");
						printCost.setText(NumberFormat.getCurrencyInstance().format(print.getCost()));
					}
					// Services are listed only when the order has a system project and the print
					// has standard or custom services; standard descriptions come first, then
					// photographer-defined ones, with ct adding a comma before each but the first,
					// so Retouch then Mount gives "Retouch, Mount".
					servicesString = "";
					int ct = 0;
					if (OrderDetailPane.mMarketOrder.getSystemProject() != null)
						if (print.hasStandardServices() || print.hasCustomPhotographerServices()) {
							Iterator itr = print.getStandardServicesList().iterator();
							while (itr.hasNext()) {
								StorefrontOrderProduct.StorefrontService sfService = (StorefrontOrderProduct.StorefrontService)itr.next();
								String thisServiceDescription = sfService.getServiceDescription();
								servicesString = servicesString + (ct > 0 ? ", " : "");
								servicesString = servicesString + thisServiceDescription;
								ct++;
							} 
							itr = print.getPhotographerDefinedServicesList().iterator();
							while(itr.hasNext()) {
								StorefrontOrderProduct.StorefrontService sfService = (StorefrontOrderProduct.StorefrontService)itr.next();
								String thisServiceDescription = sfService.getServiceDescription();
								servicesString = servicesString + (ct > 0 ? ", " : "");
								servicesString = servicesString + thisServiceDescription; 
								ct++;
							} 
							// An empty join leaves the Services caption and value blank, as
							// cleared above.
							if (servicesString != null && !"".equals(servicesString)) {
								servicesLabel.setText("Services: ");
								printServices.setText(servicesString);
							} 
						}
					// A thin top rule separates consecutive product rows, lighter than the 5-wide
					// rule a start marker draws.
					productCellForm.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.darkGray));
					retForm = productCellForm;
				} 
				return retForm;
			} 
			
			/**
			 * Returns no value; within this class PrintsCell only serves as a list renderer.
			 */
			public Object getCellEditorValue() { 
				return null; 
			} 
		}
		
		/**
		 * Caption styling shared by every details label: base font, right aligned so each caption
		 * sits next to its value.
		 */
		private void setDetailsLabelProperties(JLabel jl) {
			jl.setFont(orderDetailPane.baseRenderFont);
			jl.setHorizontalAlignment(SwingConstants.RIGHT);
		}

		/**
		 * Value areas wrap at word boundaries within their column, so long image names or service
		 * lists break between words.
		 */
		private void setDetailsTextAreaProperties(JTextArea txa) {
			txa.setFont(orderDetailPane.baseRenderFont);
			txa.setLineWrap(true);
			txa.setWrapStyleWord(true);
		}
		
		/**
		 * packageQuantity starts at 1; the list and its model are created later by loadWindowView.
		 */
		public PrintsForm(OrderDetailPane pane, WindowViewListener windowViewListener) {
			super(windowViewListener);
			orderDetailPane = pane;
			packageQuantity = 1;
		}
		
		/**
		 * Builds a one-cell grid; with a null or empty product list it adds a message form and
		 * returns false, otherwise it fills the list model and returns true.
		 */
		public boolean loadWindowView() {
			StorefrontOrderProduct orderProduct;
			insertRow(0, -1.0D);
			insertColumn(0, -1.0D);
			if (OrderDetailPane.mMarketOrder.getProductList() == null || OrderDetailPane.mMarketOrder.getProductList().size() <= 0) {
				/* fallback message when the order has no products */
				WindowForm emptyOrderForm = loadWindowForm();
				emptyOrderForm.insertRow(0, -2D);
				emptyOrderForm.insertRow(1, -1D);
				emptyOrderForm.insertColumn(0, -1D);
				emptyOrderForm.setOpaque(false);
				emptyOrderForm.setBackground(orderDetailPane.background);
				emptyOrderForm.loadLblComponent("This Order Contains No Products", "0,0");
				add(emptyOrderForm, "0,0");
				return false;
			} else {
				mOrderPrintLst = loadLstComponent(null, null, "0,0", 0);
				mOrderPrintLst.setBackground(orderDetailPane.background);
				// Three visible rows sets the list's preferred height; the rest scroll.
				mOrderPrintLst.setVisibleRowCount(3);
				mOrderPrintLmd = new DefaultListModel();
				mOrderPrintLst.setModel(mOrderPrintLmd);
				// The renderer is handed this form so it can reach the pane's fonts and the
				// placeholder icon.
				mOrderPrintLst.setCellRenderer(new PrintsCell(this));

				// getProductList is cast to a HashMap whose values are cast to HashSets of
				// StorefrontOrderProduct; both casts throw ClassCastException for other collection
				// types, and both iterate in hash order, so the list is not sorted.
				Object fullProductList[] = ((HashMap) OrderDetailPane.mMarketOrder.getProductList()).values().toArray(); 

				for (int i = 0; i < fullProductList.length; i++) {
					Object ordersForThisProduct[] = ((HashSet) fullProductList[i]).toArray();
					for (int j = 0; j < ordersForThisProduct.length; j++) {// HashSet members 
						orderProduct = (StorefrontOrderProduct) ordersForThisProduct[j];
						// A recognised package becomes a run of entries: a start marker, each
						// print from every set in its print-set map, then an end marker; a package
						// flagged with the unknown-type attribute is added as a single entry like
						// any other product. A package named Classic with quantity 2 and cost 30
						// gives " Start Package: 'Classic' - Qty: 2 - $30.00 " in a US locale.
						if (orderProduct.isStorefrontPackage() && !orderProduct.getAttributes().contains("ERROR___UNKNOWN_PACKAGE_TYPE")) {
							String beginStr = (new StringBuffer(" Start Package: '")).append(orderProduct.getName()).append("' - Qty: ").append(orderProduct.getQuantity()).append(" - ").append(NumberFormat.getCurrencyInstance().format(orderProduct.getCost())).append(" ").toString();
							mOrderPrintLmd.addElement(beginStr);
							// Now load the contents of this package!
							java.util.Map packagePrintSetMap = ((StorefrontOrderPackage)orderProduct).getPackagePrintSetMap();
							Iterator setsIterator = packagePrintSetMap.values().iterator();
							while(setsIterator.hasNext()) {
								Set printSets = (Set)setsIterator.next();
								Iterator pkgItemIterator = printSets.iterator();
								while(pkgItemIterator.hasNext()) {
									StorefrontOrderPrint printProduct = (StorefrontOrderPrint)pkgItemIterator.next();
									mOrderPrintLmd.addElement(printProduct);
								}
							}
							// The end marker's prefix must match the startsWith test in
							// PrintsCell, leading space included, or the row is drawn as a start
							// marker.
							String endStr = (new StringBuffer(" End Package: ")).append(orderProduct.getName()).append(" ").toString();
							mOrderPrintLmd.addElement(endStr);
						} else {
							mOrderPrintLmd.addElement(orderProduct);
						}
					}
				}
				return true;
			}
		}
	}

	/**
	 * Holds Error, Warning or Success once construct has run, and the empty string before.
	 */
	public String orderStatusKeyword = "";
	/**
	 * Static like mMarketOrder: nested forms and handleActionEvent reach the tool through the
	 * class, so the most recently constructed pane's tool applies to all.
	 */
	public static OrderManageTool mOrderManageTool;
	
	/**
	 * Shared look for the nested forms, read through each form's orderDetailPane field.
	 */
	Color background = new Color(232, 232, 232);
	Font baseRenderFont = new Font("sans serif", Font.PLAIN, 12);
	Font boldRenderFont = new Font("sans serif", Font.BOLD, 12);
	Font bold13ptRenderFont = new Font("sans serif", Font.BOLD, 13);
	Font bold14ptRenderFont = new Font("sans serif", Font.BOLD, 14);
	Font bold15ptRenderFont = new Font("sans serif", Font.BOLD, 15);
	/**
	 * References kept so dropDialogPane can drop each one; the pages are tab wrappers and the
	 * forms are their content.
	 */
	TabbedForm mDetailForm;
	WindowForm mDetailedHelpPage;
	WindowForm mPrintsPage;
	WindowForm mBillToPage;
	TotalsForm mTotalsForm;
	DetailedHelpForm mDetailedHelpForm;
	PrintsForm mPrintsForm;
	BillToForm mBillToForm;
	WindowPane mParent;
	StudioProject mStudioProject;
	/**
	 * Static, so every nested form reads the order without a reference passed in; set by
	 * construct.
	 */
	public static MarketOrder mMarketOrder;
	public int orderStatus;
	
	/**
	 * Status tab: a header with an optional manual-action button, the order title and one row per
	 * error, warning or success message, above a scrolling HTML view of detailed status whose
	 * links open in the browser.
	 */
	static class DetailedHelpForm extends WindowForm implements HyperlinkListener {
		private static final long serialVersionUID = 0L;
		final OrderDetailPane orderDetailPane;
		
		public DetailedHelpForm(OrderDetailPane pane, WindowViewListener windowViewListener) {
			super(windowViewListener);
			orderDetailPane = pane;
		}
		
		public boolean loadWindowView() {
			int totalMessages;
			JLabel lblComponent;
			ArrayList errorMsgs = new ArrayList();
			// The pre-made lists are replaced at once by the order's own lists; each error and
			// each warning later gets its own row.
			errorMsgs = OrderDetailPane.mMarketOrder.getErrorStatusMessages(false);
			ArrayList warningMsgs = new ArrayList();
			warningMsgs = OrderDetailPane.mMarketOrder.getWarningStatusMessages(false);
			String statusMsg = null;
			ImageIcon errorIcon = null;
			ImageIcon warningIcon = null;
			ImageIcon successIcon = null;
			// An icon is picked only for a kind that has messages, which is also the only case
			// where that icon is drawn.
			if (errorMsgs.size() > 0 || warningMsgs.size() > 0) {
				if (errorMsgs.size() > 0)
					errorIcon = OrderDetailPane.mOrderManageTool.mOrdersStatusIconStopped;
				if (warningMsgs.size() > 0)
					warningIcon = OrderDetailPane.mOrderManageTool.mOrdersStatusIconPaused;
			} 
			// The status message is fetched only when there are no errors. Two errors and one
			// warning give 3 rows and no success row; no errors and one warning give 1 + 1 = 2,
			// the status message taking the extra row.
			totalMessages = 0;
			if (errorMsgs.size()	== 0) {
				statusMsg = OrderDetailPane.mMarketOrder.getCurrentStatusMessage();
				totalMessages++;
				successIcon = OrderDetailPane.mOrderManageTool.mOrdersStatusIconVerified;
			} 
			totalMessages += errorMsgs.size()	+ warningMsgs.size();
			totalMessages = (totalMessages	== 0 ? 1 : totalMessages);
			insertRow(0, kExternalBorder);
			insertRow(1, -2D);
			insertRow(2, kInternalBorder);
			insertRow(3, -1D);
			insertRow(4, kExternalBorder);
			insertColumn(0, kExternalBorder);
			insertColumn(1, -1D);
			insertColumn(2, kExternalBorder);
			
			// Header grid: row 0 holds the optional button, row 1 the title, row 2 a fixed spacer
			// and row 3 the message list.
			WindowForm headerForm = loadWindowForm();
			headerForm.insertRow(0, -2D);
			headerForm.insertRow(1, -2D);
			headerForm.insertRow(2, 3D);
			headerForm.insertRow(3, -2D);
			headerForm.insertColumn(0, -1D);
			// Processing outranks clearing: when both are allowed the button carries the processed
			// tag. Both cases use the same icon, and with neither allowed row 0 stays empty.
			boolean canBeProcessed = OrderDetailPane.mMarketOrder.canOrderBeManuallyProcessed();
			boolean canBeCleared = OrderDetailPane.mMarketOrder.canOrderBeManuallyCleared();
			if(canBeProcessed || canBeCleared)
			{
				Icon setToProcessedIcon = SystemResources.getImageIcon("icon-manage-order-manually-set-to-processed.png");
				String buttonAction = canBeProcessed ? CTagManuallySetOrderToProcessed : CTagManuallySetOrderToCleared;
				headerForm.loadBtnComponent(setToProcessedIcon, buttonAction, "0,0,r,c" ,0);	
			}
			
			// Gives text such as "Order Status: Order #1042, " followed by the bill-to first and
			// last names.
			String orderStr = (new StringBuffer("Order Status: Order #")).append(OrderDetailPane.mMarketOrder.getOrderIden()).append(", ").append(OrderDetailPane.mMarketOrder.getBillToInfo().getFName()).append(" ").append(OrderDetailPane.mMarketOrder.getBillToInfo().getLName()).toString();
			lblComponent = headerForm.loadLblComponent(orderStr, "0,1,c,c", 0);
			lblComponent.setFont(orderDetailPane.bold15ptRenderFont);
			headerForm.loadBorder(lblComponent, null, 352);
			WindowForm statusTitleForm = loadWindowForm();
			for (int j = 0; j < totalMessages; j++)
			statusTitleForm.insertRow(j, -2D);
			statusTitleForm.insertColumn(0, -1D);
			// rowCounter stacks the messages top to bottom in statusTitleForm: errors, then
			// warnings, then the success message, each flanked by its icon on both sides.
			int rowCounter = 0;
			for (Iterator itr = errorMsgs.iterator(); itr.hasNext();) {
				WindowForm msgForm = loadWindowForm();
				msgForm.insertRow(0, -2D);
				msgForm.insertColumn(0, 0.5D);
				msgForm.insertColumn(1, -2D);
				msgForm.insertColumn(2, 0.5D);
				msgForm.loadLblComponent(errorIcon, null, "0,0,r,c", 0);
				// Three spaces on each side keep the message text apart from the flanking icons.
				String message = (new StringBuffer("   Error: ")).append((String)itr.next()).append("   ").toString();
				JLabel msgLbl = msgForm.loadLblComponent(message, "1,0");
				msgLbl.setFont(orderDetailPane.bold13ptRenderFont);
				msgForm.loadLblComponent(errorIcon, null, "2,0,l,c", 0);
				statusTitleForm.add(msgForm, (new StringBuffer("0,")).append(rowCounter).toString());
				rowCounter++;
			} 
			for (Iterator itr2 = warningMsgs.iterator(); itr2.hasNext();) {
				WindowForm msgForm = loadWindowForm();
				msgForm.insertRow(0, -2D);
				msgForm.insertColumn(0, 0.5D);
				msgForm.insertColumn(1, -2D);
				msgForm.insertColumn(2, 0.5D);
				msgForm.loadLblComponent(warningIcon, null, "0,0,r,c", 0);
				String message = (new StringBuffer("   Warning: ")).append((String)itr2.next()).append("   ").toString();
				JLabel msgLbl = msgForm.loadLblComponent(message, "1,0");
				msgLbl.setFont(orderDetailPane.bold13ptRenderFont);
				msgForm.loadLblComponent(warningIcon, null, "2,0,l,c", 0);
				statusTitleForm.add(msgForm, (new StringBuffer("0,")).append(rowCounter).toString());
				rowCounter++;
			} 
			// The success row is drawn only when a non-empty status message was fetched, which
			// requires no errors; an empty message leaves its reserved row blank.
			if (statusMsg != null  && !"".equals(statusMsg)) {
				WindowForm msgForm = loadWindowForm();
				msgForm.insertRow(0, -2D);
				msgForm.insertColumn(0, 0.5D);
				msgForm.insertColumn(1, -2D);
				msgForm.insertColumn(2, 0.5D);
				msgForm.loadLblComponent(successIcon, null, "0,0,r,c", 0);
				JLabel msgLbl = msgForm.loadLblComponent((new StringBuffer("   ")).append(statusMsg).append("   ").toString(), "1,0");
				msgLbl.setFont(orderDetailPane.bold13ptRenderFont);
				msgForm.loadLblComponent(successIcon, null, "2,0,l,c", 0);
				statusTitleForm.add(msgForm, (new StringBuffer("0,")).append(rowCounter).toString());
				rowCounter++;
			} 
			headerForm.add(statusTitleForm, "0,3");
			add(headerForm, "1,1");
			// OrderManageStatusDetails produces the detailed status HTML from the same order and
			// tool; the editor is read-only and forwards link events to hyperlinkUpdate.
			OrderManageStatusDetails statusDetails = new OrderManageStatusDetails(OrderDetailPane.mMarketOrder, OrderDetailPane.mOrderManageTool);
			StringBuffer buffer = null;
			JEditorPane editorPane = new JEditorPane();
			editorPane.setContentType("text/html");
			editorPane.setEditable(false);
			HTMLEditorKit htmlEditorKit = new HTMLEditorKit();
			editorPane.setEditorKit(htmlEditorKit);
			editorPane.addHyperlinkListener(this);
			editorPane.setBackground(orderDetailPane.background);
			buffer = statusDetails.populateDetailedStatusBuffer();
			editorPane.setText(buffer.toString());
			JScrollPane scrollPane = new JScrollPane(editorPane);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			// Only vertical scrolling is offered; the small unit increment makes arrow and wheel
			// scrolling move in short steps.
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.getVerticalScrollBar().setUnitIncrement(3);
			scrollPane.setBackground(orderDetailPane.background);
			// Collapsing the selection to offset 0 puts the caret at the start of the text, so the
			// scroll pane opens at the top of the report.
			editorPane.setSelectionStart(0);
			editorPane.setSelectionEnd(0);
			add(scrollPane, "1,3");
			return true;
		}

		/**
		 * Only ACTIVATED events, raised when a link is clicked, open the browser; hover entry and
		 * exit events are ignored.
		 */
		public void hyperlinkUpdate(HyperlinkEvent e) {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				WebAlbumUtils.openBrowser(e.getURL().toExternalForm());
			} 
		}
	}

	/**
	 * Billing tab: billing and shipping address blocks above the order totals.
	 */
	static class BillToForm extends WindowForm {
		private static final long serialVersionUID = 0L;
		final OrderDetailPane orderDetailPane;
		
		public BillToForm(OrderDetailPane pane, WindowViewListener windowViewListener) {
			super(windowViewListener);
			orderDetailPane = pane;
		}
		
		/**
		 * Builds the totals form first and stores it on the pane so dropDialogPane can drop it,
		 * then places the billing caption and text, the shipping caption and text, and the totals
		 * in rows 1, 3, 5, 7 and 9 of the middle column.
		 */
		public boolean loadWindowView() {
			orderDetailPane.mTotalsForm = orderDetailPane.loadTotalsForm();
			MarketOrder.BillToInfo billToInfo = OrderDetailPane.mMarketOrder.getBillToInfo();
			MarketOrder.ShipToInfo shipToInfo = OrderDetailPane.mMarketOrder.getShipToInfo();
			insertRow(0, kExternalBorder);
			insertRow(1, -2D);
			insertRow(2, kInternalBorder);
			insertRow(3, -1D);
			insertRow(4, kExternalBorder);
			insertRow(5, -2D);
			insertRow(6, kInternalBorder);
			insertRow(7, -1D);
			insertRow(8, kExternalBorder);
			insertRow(9, -1D);
			insertRow(10, kExternalBorder);
			insertColumn(0, kExternalBorder);
			insertColumn(1, -1D);
			insertColumn(2, kExternalBorder);
			JLabel lblComponent = loadLblComponent("Billing Information", "1,1", 0);
			lblComponent.setFont(orderDetailPane.boldRenderFont);
			loadBorder(lblComponent, null, 64);
			lblComponent.setHorizontalAlignment(SwingConstants.CENTER);
			// Address areas are read-only text with no highlighting or dragging, and each line
			// starts with two spaces as a left margin.
			JTextArea txaComponent = loadTxaComponent(null, null, "1,3", 0);
			txaComponent.setBackground(orderDetailPane.background);
			txaComponent.setHighlighter(null);
			txaComponent.setDragEnabled(false);
			txaComponent.setEditable(false);
			txaComponent.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
			txaComponent.append((new StringBuffer("  ")).append(billToInfo.getFName()).append(" ").append(billToInfo.getLName()).append("\n").toString());
			txaComponent.append((new StringBuffer("  ")).append(billToInfo.getAddress()).append("\n").toString());
			// The city line joins as "City, ST 12345". Billing lists name, address, city line,
			// country, phone and email; shipping stops after country.
			txaComponent.append((new StringBuffer("  ")).append(billToInfo.getCity()).append(", ").append(billToInfo.getState()).append(" ").append(billToInfo.getZip()).append("\n").toString());
			txaComponent.append((new StringBuffer("  ")).append(billToInfo.getCountry()).append("\n").toString());
			txaComponent.append((new StringBuffer("  ")).append(billToInfo.getPhone()).append("\n").toString());
			txaComponent.append((new StringBuffer("  ")).append(billToInfo.getEmail()).append("\n").toString());
			lblComponent = loadLblComponent("Shipping Information", "1,5", 0);
			lblComponent.setFont(orderDetailPane.boldRenderFont);
			loadBorder(lblComponent, null, 64);
			lblComponent.setHorizontalAlignment(SwingConstants.CENTER);
			txaComponent = loadTxaComponent(null, null, "1,7", 0);
			txaComponent.setBackground(orderDetailPane.background);
			txaComponent.setHighlighter(null);
			txaComponent.setDragEnabled(false);
			txaComponent.setEditable(false);
			txaComponent.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
			txaComponent.append((new StringBuffer("  ")).append(shipToInfo.getFName()).append(" ").append(shipToInfo.getLName()).append("\n").toString());
			txaComponent.append((new StringBuffer("  ")).append(shipToInfo.getAddress()).append("\n").toString());
			txaComponent.append((new StringBuffer("  ")).append(shipToInfo.getCity()).append(", ").append(shipToInfo.getState()).append(" ").append(shipToInfo.getZip()).append("\n").toString());
			txaComponent.append((new StringBuffer("  ")).append(shipToInfo.getCountry()).append("\n").toString());
			add(orderDetailPane.mTotalsForm, "1,9");
			return true;
		}
	}

	/**
	 * Four currency fields: subtotal, shipping and sales tax side by side under their captions,
	 * and total due at the bottom right with its caption spanning the two columns to its left.
	 */
	static class TotalsForm extends WindowForm {
		private static final long serialVersionUID = 0L;
		private static final String TextSubTotal = "Subtotal";
		private static final String TextShipping = "Shipping";
		private static final String TextSalesTax = "Sales Tax";
		private static final String TextTotalDue = "Total Due:";
		final OrderDetailPane orderDetailPane;
		
		public TotalsForm(OrderDetailPane pane, WindowViewListener windowViewListener) {
			super(windowViewListener);
			orderDetailPane = pane;
		}
		
		public boolean loadWindowView() {
			insertRow(0, kExternalBorder);
			insertRow(1, -2D);
			insertRow(2, kInternalBorder);
			insertRow(3, -2D);
			insertRow(4, kExternalBorder);
			insertRow(5, -2D);
			insertRow(6, kExternalBorder);
			insertColumn(0, kExternalBorder);
			insertColumn(1, 100D);
			insertColumn(2, 0.5D);
			insertColumn(3, 100D);
			insertColumn(4, 0.5D);
			insertColumn(5, 100D);
			insertColumn(6, kExternalBorder);
			// In each call the first position string places the field and the second its caption,
			// so fields sit in row 3 under captions in row 1; Total Due puts its field at column 5
			// of row 5 with the caption right aligned across columns 3 and 4.
			JFormattedTextField fldComponent = loadFldComponent("Subtotal", null, "1,3,f,c", "1,1,c,c", 8209);
			fldComponent.setValue(OrderDetailPane.mMarketOrder.getOrderSubTotal());
			fldComponent.setBackground(orderDetailPane.background);
			fldComponent = loadFldComponent("Shipping", null, "3,3,f,c", "3,1,c,c", 8209);
			fldComponent.setValue(OrderDetailPane.mMarketOrder.getOrderShipping());
			fldComponent.setBackground(orderDetailPane.background);
			fldComponent = loadFldComponent("Sales Tax", null, "5,3,f,c", "5,1,c,c", 8209);
			fldComponent.setValue(OrderDetailPane.mMarketOrder.getOrderSalesTax());
			fldComponent.setBackground(orderDetailPane.background);
			fldComponent = loadFldComponent("Total Due:", null, "5,5,f,c", "3,5,4,5,r,c", 8209);
			fldComponent.setValue(OrderDetailPane.mMarketOrder.getOrderTotalDue());
			fldComponent.setBackground(orderDetailPane.background);
			return true;
		}
	}

	/**
	 * The dialog title is the order name; construct then fills the static order and tool fields.
	 */
	public OrderDetailPane(WindowPane parent, MarketOrder marketOrder, OrderManageTool orderManageTool) {
		super(parent.mWindowFormListener, parent, marketOrder.getOrderName(), 1);
		mParent = parent;
		construct(marketOrder, orderManageTool);
	}
	
	/**
	 * Errors outrank warnings, so an order that has both gets the Error keyword.
	 */
	private final void construct(MarketOrder marketOrder, OrderManageTool orderManageTool) {
		mMarketOrder = marketOrder;
		if (mMarketOrder.containsErrors())
			orderStatusKeyword = "Error";
		else if (mMarketOrder.containsWarnings())
			orderStatusKeyword = "Warning";
		else
			orderStatusKeyword = "Success";
		mOrderManageTool = orderManageTool;
	}

	/**
	 * Fixed 550 by 600 size. If the tabbed form exists it is centred in mContentForm between
	 * external borders. mBillToForm is built here only when the billing tab step inside
	 * loadDetailForm left it null.
	 */
	protected void loadDialogPane(WindowForm contentForm) {
        setSize(550, 600);
		mDetailedHelpPage = loadDetailedHelpPage();
		mDetailForm = loadDetailForm();
		if (mBillToForm == null)
			mBillToForm = loadBillToForm();
		if (mDetailForm != null) {
			mContentForm.setOpaque(false);
			mContentForm.setBackground(background);
			mContentForm.insertRow(0, WindowForm.kExternalBorder);
			mContentForm.insertRow(1, -1D);
			mContentForm.insertRow(2, WindowForm.kExternalBorder);
			mContentForm.insertColumn(0, WindowForm.kExternalBorder);
			mContentForm.insertColumn(1, -1D);
			mContentForm.insertColumn(2, WindowForm.kExternalBorder);
			mContentForm.add(mDetailForm, "1,1");
		} 
	}

	/**
	 * Tabs are added only when all three pages exist, in the order Order Status, Order Details,
	 * Billing & Shipping; otherwise the tabbed form is returned without tabs.
	 */
	private TabbedForm loadDetailForm() {
		TabbedForm detailForm = new TabbedForm(mDialogPaneListener);
		if (detailForm != null)
			if (detailForm.loadWindow()) {
				mDetailedHelpPage = loadDetailedHelpPage();
				mPrintsPage = loadPrintsPage();
				mBillToPage = loadBillToPage();
				if (mPrintsPage != null && mBillToPage != null && mDetailedHelpPage != null) {
					detailForm.addTabbedForm(mDetailedHelpPage);
					detailForm.addTabbedForm(mPrintsPage);
					detailForm.addTabbedForm(mBillToPage);
					detailForm.setTabbedPaneMode();
				} 
			} 
		return detailForm;
	}

	/**
	 * Returns the page whenever loadWindowForm gives one; if the status form fails to load, the
	 * page is returned empty.
	 */
	private WindowForm loadDetailedHelpPage() {
		WindowForm helpPage = loadWindowForm("Order Status");
		if (helpPage != null) {
			mDetailedHelpForm = new DetailedHelpForm(this, mDialogPaneListener);
			if (mDetailedHelpForm != null && mDetailedHelpForm.loadWindow()) {
				helpPage.insertRow(0, -1D);
				helpPage.insertColumn(0, -1D);
				helpPage.add(mDetailedHelpForm, "0,0");
			} 
		} 
		return helpPage;
	}

	/**
	 * The prints form is added only when its loadWindow reports success; a report of false leaves
	 * this tab empty.
	 */
	private WindowForm loadPrintsPage() {
		WindowForm printsPage = loadWindowForm("Order Details");
		if (printsPage != null) {
			mPrintsForm = new PrintsForm(this, mDialogPaneListener);
			if (mPrintsForm != null && mPrintsForm.loadWindow()) {
				mPrintsForm.setOpaque(false);
				mPrintsForm.setBackground(background);
				printsPage.insertRow(0, -1D);
				printsPage.insertColumn(0, -1D);
				printsPage.add(mPrintsForm, "0,0");
			} 
		} 
		return printsPage;
	}

	/**
	 * Also sets mBillToForm, which loadDialogPane checks afterwards before building a second
	 * billing form.
	 */
	private WindowForm loadBillToPage() {
		WindowForm windowPage = loadWindowForm("Billing & Shipping");
		if (windowPage != null) {
			mBillToForm = new BillToForm(this, mDialogPaneListener);
			if (mBillToForm != null && mBillToForm.loadWindow()) {
				windowPage.insertRow(0, -1D);
				windowPage.insertColumn(0, -1D);
				windowPage.add(mBillToForm, "0,0");
			} 
		} 
		return windowPage;
	}

	/**
	 * The result of loadWindow is ignored, so a failed load still returns the form.
	 */
	private TotalsForm loadTotalsForm() {
		TotalsForm totalsForm = new TotalsForm(this, mDialogPaneListener);
		if (totalsForm != null)
			totalsForm.loadWindow();
		return totalsForm;
	}

	private BillToForm loadBillToForm() {
		BillToForm billToForm = new BillToForm(this, mDialogPaneListener);
		if (billToForm != null)
			billToForm.loadWindow();
		return billToForm;
	}

	/**
	 * Hides the dialog first, drops every page and form, then clears the references before
	 * disposing; each field is used directly, so all of them must have been built by
	 * loadDialogPane.
	 */
	protected void dropDialogPane() {
		setVisible(false);
		mDetailedHelpPage.dropWindow();
		mDetailForm.dropWindow();
		mBillToForm.dropWindow();
		mContentForm.dropWindow();
		mTotalsForm.dropWindow();
		mPrintsPage.dropWindow();
		mBillToPage.dropWindow();
		mDetailedHelpForm.dropWindow();
		mPrintsForm.dropWindow();
		mDetailedHelpPage = null;
		mDetailForm = null;
		mBillToForm = null;
		mContentForm = null;
		mTotalsForm = null;
		mPrintsPage = null;
		mBillToPage = null;
		mDetailedHelpForm = null;
		mPrintsForm = null;
		dispose();
	}

	/**
	 * No refresh: the tabs are built once from the order when the dialog loads.
	 */
	protected void updateDialogPane() {}
	
	/**
	 * Events without a source or command are ignored. The processed tag contacts the server and
	 * changes local state only on success; the cleared tag only changes local state.
	 */
	protected void handleActionEvent(ActionEvent event) 
	{
		if(event.getSource() == null) {return;}
		String actionCmd = event.getActionCommand();
		if(actionCmd == null) {return;}
		
		String orderId = mMarketOrder.getOrderIden();
		
		if(actionCmd.equals(CTagManuallySetOrderToProcessed))
		{   
            try 
            {
            	// The server call comes first so nothing local changes if it throws: the
            	// IOException path reports the error and returns before the order is marked.
            	WebAlbumUtils.setOrderToProcessed(orderId);
            	
        		String successMsg = "<html>" + 
        			"This order has successfully been set to processed. If you would<br>" +
        			"like to clear it from the Storefront Order Automation console, close the 'More Info'<br>" + 
        			"window and click 'Update and Clean' in the upper left corner of the console window.";
        		SwingUtils.showMessageLater(this, successMsg, "Order Successfully Set to Processed", 1);
            } 
            catch(IOException ioe)
            {
            	System.err.println("OrderDetailPane.handleActionEvent(): IOException while MANUALLY setting an order to processed: ");		
            	ioe.printStackTrace();
            	
            	String errorMsg = "<html>" + 
            		"Pixelwerk encountered an Error while trying to manually<br>" +
            		"set this order to processed. This may be due to your internet connection, so<br>" + 
            		"please restart the program and try this task again later. If this issue persists,<br>" + 
            		"please contact Pixelwerk Technical Support.";
            	SwingUtils.showMessageAndWait(this, errorMsg, "Error Setting Your Order to Processed", 0, false);
            	return;
            }

            // Remove the order from our system now that we are sure it has been marked as processed on the back-end
            mMarketOrder.setOrderCleared(true);
            // After marking the order cleared, the list settings are refreshed and the order is
            // added to the ledger at the catalog home; a false result records a status property on
            // the order rather than stopping, and the order is set idle either way.
            mOrderManageTool.mMarketOrderList.updateAllOrderGeneralSettings();
            if(mMarketOrder.getStudioCatalog().getOrderLedger().addOrderToLedger(mMarketOrder, mMarketOrder.getStudioCatalog().getCatalogHome()) == false) 
            	mMarketOrder.setPropertyStatus("Problem Adding the Order to the Order Activity", true);
            mMarketOrder.setStateToIdle();
		}
		else if(actionCmd.equals(CTagManuallySetOrderToCleared))
		{
            // No server call here: the order is cleared locally, the user is told, the list is
            // refreshed, the order set idle and the ledger's order list saved.
            mMarketOrder.setOrderCleared(true);
            
    		String successMsg = "<html>" + 
    			"This order has successfully been set to processed. If you would<br>" +
    			"like to clear it from the Storefront Order Automation console, close the 'More Info'<br>" + 
    			"window and click 'Update and Clean' in the upper left corner of the console window.";
    		SwingUtils.showMessageLater(this, successMsg, "Order Successfully Set to Processed", 1);
            mOrderManageTool.mMarketOrderList.updateAllOrderGeneralSettings();            
            mMarketOrder.setStateToIdle();
            mMarketOrder.getStudioCatalog().getOrderLedger().saveLedgerOrderList(mMarketOrder.getStudioCatalog().getCatalogHome());	
		}
	}
	
	/**
	 * Change events are ignored.
	 */
	protected void handleChangeEvent(ChangeEvent event) {
		return;
	}

	/**
	 * Has no body, so a call to pack leaves the size set in loadDialogPane unchanged.
	 */
	public void pack() {}
}
