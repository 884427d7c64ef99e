/*
 * Runs the invoicing tab: a toolbar to pick or add an order, optionally send to PhotoOne, create a
 * lab order, print a summary, and show a progress bar. Below it sit an order table and the image
 * details. setPane rebuilds the whole tab each time it runs. openOrder and addOrder change the
 * project's current order, refresh the editor's order display, call setPane and save the project.
 * Switching or adding an order while an album is being built first asks the user to close the
 * album. The order-listener callbacks keep the combo box and the tab current.
 */
package com.torberel.client;

import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import layout.TableLayout;

public class InvoiceMain extends JPanel implements ImageProject.OrderListener{
	ImageProject iProj = null;
	ImageMain imageMain1;
	public JToolBar jTool = null;
	public JComboBox jCombo = null;
	public boolean bInvoicingTabActive = false;
	public JProgressBar progBar = null;
	private CreateOrder createOrder1 = null;
	public InvoiceMain invoiceMain1 = null;

	public InvoiceMain(ImageMain iMain) {
		invoiceMain1 = this;
		double b = 10;
		// Row 1 is a 28-pixel toolbar; rows 2 and 3 take one third and two thirds of the remaining
		// height for the order table and image details.
		double[][] size = { { b, TableLayout.FILL, b }, { 0, 28, 0.33, 0.66, b } };
		imageMain1 = iMain;
		setLayout(new TableLayout(size));
	}

	public void updateProject() {
		iProj = imageMain1.getProject();
	}

	/**
	 * Runs only when a project exists, and it replaces the toolbar, combo box and progress bar
	 * with new instances on each call.
	 */
	public synchronized void setPane() {
		bInvoicingTabActive = true;
		if (imageMain1.getProject() != null)
			updateProject();
		if (iProj != null) {
			jTool = new JToolBar();
			jTool.setFloatable(false);
			jTool.add(Box.createHorizontalGlue());
			jTool.add(new JLabel("Current Order:"));
			jTool.addSeparator(new Dimension(5, 0));
			jCombo = new JComboBox();
			for (Iterator itr = iProj.getAllOrders().iterator(); itr.hasNext();){
				jCombo.addItem( itr.next() );
			}
			jCombo.setMaximumSize(new Dimension(225, 50));
			jCombo.setPreferredSize(new Dimension(150, 50));
			jCombo.setSelectedItem(iProj.getOrder());
			
			jCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// Combo index i is taken to match order number i + 1. With current order 2,
					// picking index 1 does nothing.
					if (jCombo.getSelectedIndex() != (iProj.getCurrentOrderNumber() - 1)) {//don't do anything if it's the same
						if (imageMain1.getAlbumMain().getBuildAlbum() != null) {
							// The Runnable is handed to invokeLater, so its run method executes on
							// the event dispatch thread after the current event finishes.
							Thread t = new Thread( 
								new Runnable() {
									public void run() {
										String[] strOptions = { "Cancel", "Close Album" };
										String strMessage = "<html>To avoid confusion, the orders for an album can only be <p>associated with one LabPrint's order. For this reason you <p>must close the open album before switching to a new order. <p>Press cancel to stop this operation, or Close Album to <p>close your current album and switch to the selected order.";
										int n =
											JOptionPane.showOptionDialog(imageMain1,
												strMessage,
												"Close Album?",
												JOptionPane.OK_CANCEL_OPTION,
												JOptionPane.WARNING_MESSAGE,
												null,
												strOptions,
												strOptions[1]);
										if (n != 1) { // "Cancel" or dismissed: restore the current order
											jCombo.setSelectedItem(iProj.getOrder());
											return;
										}
										// The album is closed before the order changes; the crop
										// set list is refreshed after openOrder so it reflects the
										// new current order.
										imageMain1.getAlbumMain().closeAlbumFile();
										openOrder(jCombo.getSelectedItem());
										imageMain1.getImageEditor().updateCropSetList();
									}
								}
							);
							SwingUtilities.invokeLater( t );
						} else {
							openOrder(jCombo.getSelectedItem());
							imageMain1.getImageEditor().updateCropSetList();
						}
					}
				}
			});
			jTool.add(jCombo);
			Border border = null;
			if (!SystemPreferences.isMac) {
				try {
					border = null;
				} catch (Exception e) {
					System.err.println(" THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE CREATED ");
				}
			}

			JButton jbtn = null;
			jTool.add(Box.createHorizontalStrut(3));
			jbtn = new JButton("Add Order");
			jbtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (imageMain1.getAlbumMain().getBuildAlbum() != null) {
						Thread t = new Thread( 
							new Runnable() {
								public void run() {
									String[] strOptions = { "Cancel", "Close Album" };
									String strMessage = "<html>To avoid confusion, the orders for an album can only be <p>associated with one LabPrint's order. For this reason, you <p>must close the open album before adding a new order. <p>Press cancel to stop this operation or Close Album to <p>close your current album and create a new order.";
									int n =
										JOptionPane.showOptionDialog(imageMain1,
											strMessage,
											"Close Album?",
											JOptionPane.OK_CANCEL_OPTION,
											JOptionPane.WARNING_MESSAGE,
											null,
											strOptions,
											strOptions[1]);
									if (n != 1) { // "Cancel" or dismissed
										return;
									}
									imageMain1.getAlbumMain().closeAlbumFile();
									addOrder();
									imageMain1.getImageEditor().updateCropSetList();
								}
							}
						);
						SwingUtilities.invokeLater( t );
					} else {
						addOrder();
						imageMain1.getImageEditor().updateCropSetList();
					}
				}
			});
			if (border != null)
				jbtn.setBorder(border);
			jTool.add(jbtn);
			jTool.add(Box.createHorizontalGlue());

			if (SystemPreferences.getOutputToPhotoOne() ){
				jbtn = new JButton("Send To PhotoOne");
				jbtn.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						String txt = imageMain1.getProject().getProjectPreferences().getCustomerPhoneNumber();
						String val = JOptionPane.showInputDialog( (Component)ae.getSource(), "<html>PhotoOne customer id:", txt);
						// A blank or all-space answer asks again; Cancel yields null and skips the
						// export.
						while ( val != null && "".equals(val.trim()) ){
							val = JOptionPane.showInputDialog( (Component)ae.getSource(), "<html>PhotoOne customer id:", txt);
						}
						if ( val != null ){
							imageMain1.getProject().getProjectPreferences().setCustomerPhoneNumber(val);
							imageMain1.getProject().getProjectPreferences().savePreferences();
							try {
								imageMain1.repaint();
								imageMain1.setCursor(new Cursor(Cursor.WAIT_CURSOR));
								imageMain1.getProject().getOrder().writePhotoOneXml(imageMain1.getProject(), null);
								JOptionPane.showMessageDialog( (Component)ae.getSource(), "<html>PhotoOne output complete!", "Success!", JOptionPane.INFORMATION_MESSAGE );
							}catch( Exception ioe ){
								ioe.printStackTrace();
								JOptionPane.showMessageDialog( (Component)ae.getSource(), new StringBuffer("<html>There was an error sending your order to PhotoOne:<br><br>").append( ioe ).toString(), "Error Generating PhotoOne Data", JOptionPane.ERROR_MESSAGE );
							}finally{
								// The wait cursor is reset on both success and failure.
								imageMain1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							}
						}
					}
				});
				jTool.add(jbtn);
				jTool.add(Box.createHorizontalGlue());
			}
			
			jbtn = new JButton(" Create Lab Order");
			jbtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					 showCreateOrder();
				}
			});
			if (border != null)
				jbtn.setBorder(border);
			jTool.add(jbtn);
			jTool.add(Box.createHorizontalGlue());
			jbtn = new JButton(" Print Order Summary ");
			jbtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					printOrderSummary();
				}
			});
			if (border != null)
				jbtn.setBorder(border);
			jTool.add(jbtn);
			jTool.add(Box.createHorizontalGlue());

			progBar = new JProgressBar();
			progBar.setBorderPainted(true);
			progBar.setMaximumSize(new Dimension(220, 19));
			progBar.setStringPainted(true);
			
			jTool.add(progBar);

			// Clears the previous toolbar and panels left by an earlier setPane call before the
			// new toolbar is placed.
			removeAll();
			add(jTool, "1,1");
			
			// The details panel is created once and rebuilt on later calls. A new order table is
			// added on each call, and the progress bar is hidden once both are laid out.
			SwingUtils.SwingWorker worker = new SwingUtils.SwingDeferredWorker(){
				public Object construct(){
					if ( details == null )
						details = new InvoiceImageDetails(iProj, progBar);
					else
						details.updateDetails(iProj, progBar);
					invoiceMain1.add( new InvoiceOrderTable(iProj, progBar), "1,2" );
					invoiceMain1.add( details, "1,3" );
					progBar.setVisible(false);
					invoiceMain1.validate();
					invoiceMain1.repaint();
					return null;
				}
			};
			worker.start();
		}
	}
	
	/**
	 * Empties the tab and the toolbar and lets the details panel drop its panes; each part is
	 * skipped while it is still null.
	 */
	public void clearInvoice(){
		if ( this.invoiceMain1 != null )
			invoiceMain1.removeAll();
		if ( this.details != null )
			details.releaseMemory();
		if ( this.jTool != null )
			jTool.removeAll();
	}

	public void showCreateOrder(){
		Thread t = 
		new Thread(){
			// CreateOrder is constructed on a new thread, off the event dispatch thread.
			public void run(){
				new CreateOrder(imageMain1);
			}
		};
		t.start();
	}

	InvoiceImageDetails details = null;

	/**
	 * Order of steps: set the current order, show it in the editor's order display, rebuild the
	 * tab, then save, all under a wait cursor.
	 */
	public void openOrder(Object obj) {
		imageMain1.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		iProj.setCurrentOrder(obj);
		imageMain1.getImageEditor().getOrderDisplay().setOrder(iProj.getOrder());
		imageMain1.getImageEditor().getOrderDisplay().setTextFields();
		setPane();
		iProj.saveProject();
		imageMain1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * strInput starts empty so the first pass prompts. A blank answer such as "   " prompts again,
	 * Cancel returns false, and any other text creates the order and returns true.
	 */
	public boolean addOrder() {
		String strInput = "";
		do {
			if ("".equals(strInput.trim())) {
				strInput = 
						JOptionPane.showInputDialog(
						imageMain1,
						"What would you like to name the new Order?",
						"Order Name",
						JOptionPane.QUESTION_MESSAGE
					);
		
				if (strInput == null){
					return false;
				}
			} else {
				imageMain1.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				updateProject();
				iProj.addOrder(strInput, true);
				iProj.setCurrentOrder(iProj.getOrder());
				imageMain1.getImageEditor().getOrderDisplay().setOrder(iProj.getOrder());
				imageMain1.getImageEditor().getOrderDisplay().setTextFields();
				setPane();
				
				// setPane built a new combo box, so the new current order is selected on that
				// instance.
				jCombo.setSelectedItem( iProj.getOrder() );
				iProj.saveProject();
				imageMain1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return true;
			}
		} while (strInput != null);
		return false;
	}

	private void printOrderSummary() {
		new PrintInvoice(imageMain1, imageMain1.getProject());
	}

	/**
	 * Relies on setPane having created jCombo; the added order is appended and the selection stays
	 * on the project's current order.
	 */
	public void orderAdded(Order iOrder) {
		jCombo.addItem(iOrder);
		jCombo.setSelectedItem(iProj.getOrder());
	}

	public void orderChanged(Order iOrder) {
		setPane();
	}
}
