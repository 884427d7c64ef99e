/*
 * Builds a scrolling grid of preview panes for the images of the project's current order that have
 * at least one order line. buildDetails walks the ordered images, fills one ImageDetailPane per
 * ordered image, advances the shared progress bar, and sizes the grid from the invoice panel's
 * width. Each pane paints a scaled thumbnail above a list. The list shows the image name, one line
 * per order with its extra services, and the image-level service descriptions.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.ui.ScrollableJPanel;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.order.Service;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import layout.TableLayout;

public class InvoiceImageDetails extends JPanel {

	private Order iOrder = null;
	private static final int DETAIL_WIDTH = 175;
	private static final int DETAIL_HEIGHT = 180;
	private JProgressBar progBar = null;
	private ImageProject iProj = null;
	private ArrayList detailPanels = new ArrayList();
	private ScrollableJPanel mainPane = null;
	private static final int DETAIL_SPACING = 10;

	/**
	 * The progress bar must not be null, since its text is set at once; the details are built
	 * before the constructor returns.
	 */
	public InvoiceImageDetails(ImageProject iProj, JProgressBar progBar) {
		this.iProj = iProj;
		this.progBar = progBar;
		progBar.setString("Building Preview Images");
		double b = DETAIL_SPACING;
		// A 10-pixel margin surrounds one fill cell, "1,1", which holds the scroll pane added in
		// buildDetails.
		double[][] size = { { b, TableLayout.FILL, b }, { b, TableLayout.FILL, b } };
		setLayout(new TableLayout(size));
		this.setOpaque(true);
		this.setBackground(Color.white);
		mainPane = new ScrollableJPanel();
		mainPane.setOpaque(true);
		mainPane.setLayout(new FlowLayout(FlowLayout.CENTER,DETAIL_SPACING,DETAIL_SPACING));
		mainPane.setScrollIncrement(DETAIL_HEIGHT);
		mainPane.setBackground(Color.white);
		iOrder = iProj.getOrder();
		buildDetails();
	}

	/**
	 * Both this panel and mainPane are emptied first so the previous scroll pane and panes are
	 * dropped before the rebuild; a null progbar keeps the earlier bar.
	 */
	public synchronized void updateDetails(ImageProject iProj, JProgressBar progbar) {
		this.iProj = iProj;
		if (progbar != null)
			progBar = progbar;
		this.iOrder = iProj.getOrder();
		removeAll();
		mainPane.removeAll();
		buildDetails();
	}

	private void buildDetails() {
		ArrayList orderedImages = iOrder.getOrderedImagesList();
		Collections.sort(orderedImages);
		progBar.setMaximum(orderedImages.size());
		int progCount = 0;
		int qty = 0;
		int numPanels = detailPanels.size();
		
		// With this preference the sorted list is replaced by the ordered-images group's list, so
		// the group's own order is shown.
		if ( SystemPreferences.getSortOptionCurrentlySelected().equals( "sort_images_via_ordered_images" ) ) {
			ImageGroup orderedImagesGroup = iProj.getOrderedImagesGroup();
			orderedImages = orderedImagesGroup.getImageDataList();
    	}

		for (Iterator itr = orderedImages.iterator(); itr.hasNext();) {
			ImageData iData = (ImageData) itr.next();
			ImageOrder io = iOrder.getImageOrder(iData);

			ArrayList orders = io.getOrders();
			if (orders.size() > 0) {
				// qty counts only images with orders, so pane slot n goes to the n-th ordered
				// image; a pane from detailPanels is reused when one exists at that position.
				if (qty < numPanels) {
					ImageDetailPane pane = (ImageDetailPane) detailPanels.get(qty);
					pane.setImageData(iData, orders);
					mainPane.add(pane);
				} else {
					mainPane.add(new ImageDetailPane(this, iData, orders));
				}
				qty++;
			}
			progCount++;
			progBar.setValue(progCount);
		}

		int intPaneWidth = ImageMain.mainImageMain.getInvoiceMain().getSize().width - 65;
		// Example: an invoice width of 800 gives 735 pixels, and 735 / 185 gives 3 columns; a
		// result of 0 is raised to 1 so the height division below cannot divide by zero.
		int intNumCols = intPaneWidth / (DETAIL_WIDTH + DETAIL_SPACING);
		intNumCols = (intNumCols == 0) ? 1 : intNumCols;
		// full rows of detail panes plus room for one more row
		int intPaneHeight = ( (qty / intNumCols) * 202 + DETAIL_HEIGHT + DETAIL_SPACING);
		
		// With 7 ordered images and 3 columns the height is 2 * 202 + 180 + 10 = 594.
		mainPane.setPreferredSize(new Dimension(intPaneWidth, intPaneHeight));
		mainPane.validate();
		JScrollPane jsScroll = new JScrollPane( mainPane );
		add(jsScroll, "1,1");
		validate();
	}

	public void releaseMemory(){
		removeAll();
		mainPane.removeAll();
	}

	private static class ImageDetailPane extends JPanel implements MouseListener {
		private Dimension dimPane;
		private Dimension dimImage;
		private double dbImgLayoutHeight;
		private int imgX;
		private int imgY;
		ImageData iData;
		JList jlOrderData;
		final InvoiceImageDetails details;

		public ImageDetailPane(InvoiceImageDetails details, ImageData iData, ArrayList orders) {
			this.details = details;
			this.dimImage = null;
			this.imgX = -1;
			this.imgY = -1;
			this.iData = null;
			this.jlOrderData = null;
			dimPane = new Dimension(DETAIL_WIDTH, DETAIL_HEIGHT);
			this.setPreferredSize(dimPane);
			setBackground(Color.black);
			jlOrderData = new JList();
			dbImgLayoutHeight = 100.0;
			double b = 1;
			// A 1-pixel border, a 100-pixel row where paint draws the thumbnail, and a fill row at
			// "1,2" for the order list.
			double[][] size = { { b, TableLayout.FILL, b }, { b, dbImgLayoutHeight, TableLayout.FILL, b } };
			setLayout(new TableLayout(size));
			setImageData(iData, orders);
			addMouseListener(this);
		}

		public void mouseClicked(MouseEvent me) { 
			if( me.getClickCount() > 1 ){
				ImageMain.mainImageMain.editImage(iData, true);
			}
		}

		public void mousePressed(MouseEvent me) {}
		public void mouseReleased(MouseEvent me) {} 
		public void mouseEntered(MouseEvent me) {}
		public void mouseExited(MouseEvent me) {}

		public void setImageData(ImageData iData, ArrayList orders) {
			this.iData = iData;
			removeAll();
			Dimension biDim = new Dimension(iData.getThumbImage().getWidth(), 
			                                iData.getThumbImage().getHeight());
			// The box passed is the thumbnail clipped to the pane width and to the image row minus
			// 4. A 200x150 thumbnail gives 175x96, and getDimension's result sets the drawn size.
			dimImage = iData.getDimension(
				new Dimension((int) Math.min(this.dimPane.width, biDim.getWidth()),
				              (int) Math.min(this.dbImgLayoutHeight - 4, biDim.getHeight()))
		                           );
			// Centres the image in the image row: a 150-wide image in the 175-wide pane gives imgX
			// = 87.5 - 75 = 12.
			imgX = (int) (this.dimPane.getWidth() / 2.0 - dimImage.getWidth() / 2.0);
			imgY = (int) (this.dbImgLayoutHeight / 2.0 - dimImage.getHeight() / 2.0);
			
			// Image-level services are looked up by image ID alone; null services are skipped and
			// only descriptions are kept.
			String labServicesTok = details.iOrder.getLabImageService( iData.getID() );
			ArrayList services = new ArrayList();
			Map servicesMap = details.iOrder.parseLabImageServices( labServicesTok, details.iProj.getLab() );
			for ( Iterator itr = servicesMap.values().iterator(); itr.hasNext(); ){
				Service serv = (Service)itr.next();
				if ( serv != null )
					services.add( serv.getDescription() );
			}
			
			// One slot for the name, one per order line, one per image-level service: 2 orders and
			// 1 service give 4 entries.
			String[] strListVals = new String[orders.size() + 1 + services.size()];
			strListVals[0] = iData.getName();
			int x=1;
			for (Iterator itr = orders.iterator(); itr.hasNext();) {
				ImageOrder.Qty q = (ImageOrder.Qty) itr.next();
				Long cID = new Long( q.cSet.getId() );
				// A line reads "<html>(qty) " followed by any crop prefix and the print size's
				// description.
				strListVals[x] = new StringBuffer("<html>(").append(q.qty).append(") ").append(getCropType(q.cSet)).append(q.iSize.getDescription()).toString();
				
				// crop level services for this image and crop set
				String cropSers = details.iOrder.getLabImageService( new StringBuffer(String.valueOf( iData.getID() )).append(cID).toString() );
				// print level services for this image, crop set and size
				String printSers = details.iOrder.getPrintLevelServices( iData.getID(), String.valueOf(cID), q.iSize.getID() );
				// Print-level services are merged after crop-level ones, so on a shared key the
				// print-level entry replaces the crop-level one.
				Map sMap = new HashMap();
				if ( cropSers != null && !"".equals(cropSers) )
					sMap.putAll( details.iOrder.parseLabImageServices( cropSers, details.iProj.getLab() ) );
				if ( printSers != null && !"".equals(printSers) )
					sMap.putAll( details.iOrder.parseLabOrderServices( printSers, details.iProj.getLab() ) );
				
				if ( sMap.size() > 0 ){
					int ct = 0;
					for ( Iterator itr2 = sMap.values().iterator(); itr2.hasNext(); ){
						Service serv = (Service)itr2.next();
						// Services marked as initially selected are not appended to the order
						// line.
						if ( serv != null && !serv.isInitiallySelected() ){
							String s = strListVals[x];
							strListVals[x] = new StringBuffer(String.valueOf(s)).append(", ").append(serv.getDescription()).toString();
						}
						ct++;
					}
				}
				x++;
			}
			// Image-level service descriptions fill the slots left after the order lines.
			for ( Iterator itr2 = services.iterator(); itr2.hasNext(); ){
				strListVals[x] = (String)itr2.next();
				x++;
			}
			jlOrderData.setListData(strListVals);
			jlOrderData.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane jsScroll = new JScrollPane(jlOrderData);
			add(jsScroll, "1,2");
			validate();
		}

		private String getCropType(CropSet cSet) {
			if (cSet != null) {
				// Crop types 1, 2 and 3 get a prefix; any other type, or a null crop set, gives an
				// empty prefix.
				switch (cSet.getCropType()) {
					case 1 :
						return "H-";
					case 2 :
						return "V-";
					case 3 :
						return "S-";
					default :
						return "";
				}
			}
			return "";
		}

		/**
		 * The thumbnail is drawn after the children are painted, scaled to dimImage at the centred
		 * offsets, on a copy of the Graphics that is disposed afterwards.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			if (this.iData != null) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.drawImage(this.iData.getThumbImage(), imgX, imgY, dimImage.width, dimImage.height, this);
				g2.dispose();
			}
		}
	}
}
