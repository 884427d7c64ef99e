/*
 * Runs a multi-page Swing wizard in which the user creates or reopens a proof order for the open
 * project, picks proof size and options, picks a group of images, and then builds, and possibly
 * uploads, an order file. Each page is a new JPanel that showPage swaps into the dialog's content
 * pane. Every page after the first reads its initial values from the shared `order` field, and its
 * listeners write changes back, mostly followed by saveOrder. Most controls carry a setName tag,
 * or a "name" document property for text fields, on which actionPerformed and updateText dispatch.
 * The main window's bIsMillersPostLabServerChange flag chooses between fixed option lists and
 * lists read from a BasicProofCatalog, between page layouts, and between the two order-file
 * builders and uploaders, which run off the event thread and report back through the
 * OrderFileListener callbacks.
 */
package com.torberel.client.proofing;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.millers.BuildMillersProofOrderFile;
import com.torberel.client.millers.MillersOrderData;
import com.torberel.client.millers.UploadMillersProofOrder;
import com.torberel.core.design.proof.BasicProofCatalog;
import com.torberel.ui.DisposableJDialog;
import com.torberel.ui.LPFileChooser;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.order.BuildOrderFile;
import com.torberel.utils.order.OrderData;
import com.torberel.utils.order.UploadOrder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.xml.parsers.ParserConfigurationException;

import layout.TableLayout;

/**
*<br><br>
*<b>Description:</b> Builds and orders proofs. <b>Note:</b> The JDialog
*is a DisposableJDialog. Please dispose of it properly using the <code>close()</code>
*method provided in this class.
*/
public class Proofing extends JPanel implements BuildOrderFile.OrderFileListener, ActionListener, DocumentListener, WindowListener{
		
		
	/**
	 * The main wizard dialog; every page is shown in its content pane, and close() disposes it
	 * together with any dialogs it owns.
	 */
	private DisposableJDialog jDialog	=	null;
	/**
	 * Secondary dialogs owned by jDialog; showDropShip and showOrderPreview create a new one each
	 * time they open, replacing the previous reference.
	 */
	JDialog	dropShipDialog	=	null,
			summaryDialog	=	null;
		
	
	/**
	 * Start location for the save chooser in writeOutOrderPreview; it changes only when the user
	 * picks a directory or an existing file, so the next chooser reopens there.
	 */
	private File lastFileAccessed		= 	null; //used in proof order file save
	
	/**
	 * The main window's project, taken once in the constructor; it supplies the proof-order
	 * folder, the image groups, the image data used to turn keys into names, and the lab used for
	 * upload.
	 */
	private ImageProject iProj			=	null;
	
	private Proofing batchOrder1		=	null;
	
	/**
	 * Created only on the submit page when the flag is set; the drop-ship dialog's Cancel and
	 * window-close handlers dereference it to untick it, so that dialog can only be opened from
	 * that page.
	 */
	private JCheckBox dropShipCheck		=	null;
	
	private ImageSize	hvSize	=	null,
						sSize	=	null;
	
	/**
	 * The order being edited; null until the first page creates or opens one. Every later page
	 * builder and most handlers dereference it, so no other page may be shown before it is set.
	 */
	private ProofOrder order			=	null;
	private int currentPage				=	1;

	/**
	 * Placeholder put into the open-order combo when no order file loads; the Open handler
	 * compares the selection with it using equals before casting, so the text must stay identical
	 * in both places.
	 */
	private static final String NO_ORDERS_MSG	= " You have no Proof Orders for this project";
	
	private ImageMain imageMain1		=	null;
	/**
	 * Catalog of proof sizes, digital frames and text-option ids; it is created only when the flag
	 * is false, so with the flag set it stays null and every use is guarded by the flag or by a
	 * null check.
	 */
	private BasicProofCatalog 	proofInfo	= 	null;
	
	/**
	*Builds the JDialog with the proof layout options
	*@param imageMain1 The imageMain window (used to position the JDialog)
	*/
		public Proofing(ImageMain imageMain1){

				this.imageMain1		= imageMain1;
			
				// The project must be read before showPage, because the first page lists the order
				// files in this project's proof-order folder.
				iProj 				= imageMain1.getProject();

		
				batchOrder1		=	this;

				try{
					
					// The catalog load is the only step here that throws the checked XML and IO
					// exceptions caught below; when the flag is set it is skipped and proofInfo
					// stays null.
					if(!imageMain1.bIsMillersPostLabServerChange){
						proofInfo	=	new BasicProofCatalog();
					}
						
					// The dialog has to exist before showPage, which puts the first page into its
					// content pane.
					jDialog	=	new DisposableJDialog(imageMain1,imageMain1,"Proof Ordering",true);
				
					showPage(buildProofOrderMain());
				
					// Routing window events to this object makes the title-bar close button call
					// close(), which disposes the dialog.
					jDialog.addWindowListener(this);
					jDialog.setResizable(false);					
						
						// A fixed 420 by 425 frame with resizing turned off; every page layout
						// below sizes its fixed rows and columns to fit inside it.
						int w	=	420,
							h	=	425;											
																		
						jDialog.setSize(w,h);
					// The position is computed from the dialog and the main window after the size
					// is set, so the size enters the calculation.
					jDialog.setLocation(com.torberel.utils.SwingUtils.getLocationRelativeTo(jDialog, imageMain1));
					
					jDialog.setVisible(true);
					
				}
				catch(org.xml.sax.SAXException se){
					
					// Reaching any of these handlers means the catalog failed before the dialog
					// was created, so the user sees only this HTML error and the stack trace goes
					// to standard output.
					String msg	=	"<html><p>SAXException:</p>" +
									"<p>An error occured while loading the proof_info.xml document";
					
					JOptionPane.showMessageDialog(imageMain1,msg,
						"Xml Loading Error",JOptionPane.ERROR_MESSAGE);
						
					se.printStackTrace(System.out);
					
				}
				catch(ParserConfigurationException pce){
					
					String msg	=	"<html><p>ParserConfigurationException:</p>" +
									"<p>An error occured while loading the proof_info.xml document";
					
					JOptionPane.showMessageDialog(imageMain1,msg,
						"Xml Loading Error",JOptionPane.ERROR_MESSAGE);
						
					pce.printStackTrace(System.out);
				}
				catch(java.io.IOException ioe){
					
					String msg	=	"<html><p>IOException:</p>" +
									"<p>An error occured while loading the proof_info.xml document";
					
					JOptionPane.showMessageDialog(imageMain1,msg,
						"Xml Loading Error",JOptionPane.ERROR_MESSAGE);
						
					ioe.printStackTrace(System.out);
				}
		} //end of constructor
		
		
		/**
		*Page one of the proof order creation process. Gives new proof order
		*creation option and allows user to open a current proof orders (saved 
		*orders).
		*/
			private JPanel buildProofOrderMain(){
				
				// TableLayout treats values between 0 and 1 as shares of the space left after the
				// fixed sizes, so the create panel (row 3) gets 40% and the open panel (row 5)
				// 60%; rows 1 and 2 have zero height.
				double [][] size1	=	{	{10, 220, 10, TableLayout.FILL, 10},
											{10, 0, 0, 0.4, 20, 0.6, 10}	};
								
				JPanel pageOne	=	new JPanel(new TableLayout(size1));
				
				
								
				//create a new panel for UI logic
				double [][] size3	=	{	{10, 50, 50, TableLayout.FILL, 50, 50, 10},
											{40, 28, 10, 30}	};

											
				JPanel pnl1	=	new JPanel(new TableLayout(size3));
				pnl1.setBorder(new EtchedBorder());

			
				String strTitle	=	"<html><font size=5><b>Create a new proof order";
				// Constraints read "col1,row1,col2,row2", so "1,0,4,0" spans the title across
				// columns 1 to 4 of row 0; every page uses this form.
				pnl1.add(new JLabel(strTitle),"1,0,4,0");

				
				//new proof order						
					
				strTitle	=	"<html><font size=4>Name :";				
				pnl1.add(new JLabel(strTitle),"1,1");
							
				// Declared final because the anonymous Create handler reads it.
				final JTextField	orderName = new JTextField();
				pnl1.add(orderName,"2,1,4,1");



				
				JButton	jbtn	=	new JButton("Create Proof Order >");
				jbtn.addActionListener(new ActionListener(){
					
					public void actionPerformed(ActionEvent ae){
						
						String name	=	orderName.getText();
						
						// Blank or whitespace-only names are rejected, but the name is passed
						// untrimmed, so leading and trailing spaces stay in the order name.
						if((name == null) || "".equals(name.trim())){
							String msg	=	"<html>Please enter a name for the new proof order.";
							SwingUtils.showMessageLater(jDialog,msg,
								"Enter Name",JOptionPane.WARNING_MESSAGE);
							return;					
						}
						
						// addOrder shows its own error and returns null on failure, which keeps
						// the wizard on this first page.
						order	=	addOrder(name);
						if(order == null){
							return;
						}
						
						// Proofing options are only shown once order is non-null, since that page
						// dereferences it at once.
						showPage(buildProofingOptions());
						
					}
				});
			
				pnl1.add(jbtn,"3,3");	


				pageOne.add(pnl1,"1,3,3,3");
				
				// On Mac the outer columns are narrower and the inner ones wider (25 and 75
				// against 50 and 40), so the combo and button sit differently between platforms.
				double dbW1	=	SystemPreferences.isMac ? 25 : 50,
						dbW2	=	SystemPreferences.isMac ? 75 : 40;	
								
				//create a new panel for UI logic
				double [][] size2	=	{	{10, dbW1, dbW2, TableLayout.FILL, dbW2, dbW1, 10},
											{40, 40, 28, 40, 30}	};
										
											
				pnl1	=	new JPanel(new TableLayout(size2));
				pnl1.setBorder(new EtchedBorder());

			
				strTitle	=	"<html><font size=5><b>Open A Current Proof Order";
				pnl1.add(new JLabel(strTitle),"1,0,4,0");

				
				//open an existing proof order						
					
				ArrayList orders	=	openAllProofOrders();
				
				// With no loadable orders, the placeholder string becomes the only item, which is
				// how the Open handler detects the empty case.
				if(orders.size() == 0){
					orders.add(NO_ORDERS_MSG);
				}
				
				// Apart from the placeholder, the items are ProofOrder objects, so the combo shows
				// each order through its toString.
				JComboBox box	=	new JComboBox(orders.toArray());
				pnl1.add(box,"2,2,4,2");
							
				
				jbtn	=	new JButton("Open Proof Order >");
				jbtn.addActionListener(new ActionListener(){
					
					public void actionPerformed(ActionEvent ae){
				
						Object obj	=	box.getSelectedItem();
												
						// The placeholder check has to come before the cast below, because casting
						// the String would throw ClassCastException.
						if(obj.equals(NO_ORDERS_MSG)){
													
							String	msg	=	"You have no orders to open.";
							SwingUtils.showMessageLater(jDialog,msg,
								"No Orders",JOptionPane.WARNING_MESSAGE);
							return;
						}
											
						// The ProofOrder built by openAllProofOrders becomes the shared order
						// directly; it is not read from disk again.
						order	=	(ProofOrder)obj;
															
						showPage(buildProofingOptions());
						
					}
				});
			
				pnl1.add(jbtn,"3,4");	


				pageOne.add(pnl1,"1,5,3,5");
				
				
				
				return pageOne;
				
			}

		public File getProofOrderDir(){
			// The order folder is the "proof-orders" subfolder of the project folder;
			// openAllProofOrders lists it on every visit to the first page.
			File proofDir = new File(iProj.getProjectDir(), "proof-orders");
			return FileUtils.makeDirExist(proofDir); //will create the dir if it does not exist		
		}
		
		
		/**
		*Returns a new proof order that was just added
		*/
			private ProofOrder addOrder(String name){
				
				// Stays null when the ProofOrder constructor throws, which the Create handler
				// treats as a reason to stay on the first page.
				ProofOrder order	=	null;
				
				try{
					order	=	new ProofOrder(name,this);
				}
				catch(Exception e){
				
					// Whatever exception occurs is appended by its toString to the HTML message,
					// which is shown later through SwingUtils.showMessageLater.
					String msg	=	
					new StringBuffer("<html>There was a problem saving your new proof order. " +
									"<p>Please restart the program and try again. If this " +
									"<p>problem persists, please notify Northwind Imaging." +
									"<p><p>")
									.append(e).toString();
					SwingUtils.showMessageLater(jDialog,msg,
							"Could not save new order",JOptionPane.ERROR_MESSAGE);
					
				}
				
				return order;
				
			}//end of addOrder
			
			
			/**
			*Saves the order
			*/
				private void saveOrder(){
					
					// Most option changes end here. The setter has already changed the in-memory
					// order before save runs, so after a failed save the screen and the order show
					// the new value while the save has failed.
					try{
						order.save();
					}
					catch(Exception e){
					
						String msg	=	
						new StringBuffer("<html>There was a problem saving your new proof order. " +
										"<p>Please restart the program and try again. If this " +
										"<p>problem persists, please notify Northwind Imaging." +
										"<p><p>")
										.append(e).toString();
						SwingUtils.showMessageLater(jDialog,msg,
								"Could not save new order",JOptionPane.ERROR_MESSAGE);
					}
					
				}//end of saveOrder
				
				
				/**
				*Returns an ArrayList of proof orders for the open project
				*/
					private ArrayList getProjectsProofOrders(){
						
						ArrayList orderList	=	new ArrayList();
						
						File[] files	=	getProofOrderDir().listFiles();
						
						for(int ct=0;ct<files.length;ct++){
							
						}
						
						return orderList;
						
					}	
					
		/**
		 * WHEN this page is hit, is when we know what kind of order
		 * we have. 1 - 3Up or 2 - Single Photos, and if we have
		 * Single Photos, then is it portfolio order??
		 */
		private JPanel buildProofingOptions(){
			// With the flag set, values stays empty and the fixed set of radio buttons further
			// down is used instead of the catalog sizes.
			ArrayList values = new ArrayList();
			if(!imageMain1.bIsMillersPostLabServerChange){
				values	=	proofInfo.getProofSizes();
			}
			// r is the height of a button row and s the spacer between rows; both layouts below
			// alternate them.
			double r	= 	25,	//enter rows in the group layout as "rows"="2*rows"
					s	= 	10;	//enter spaces in the layout as "spaces"="2*spaces"
					double dbW1	=	SystemPreferences.isMac ? 220 : 200;
			
			double[][] size1;
			if (imageMain1.bIsMillersPostLabServerChange) {
				double[]col	=	{10, dbW1, 10, TableLayout.FILL, 10};
				// Flag layout: the radio buttons sit in rows 5, 7, 9, 11, 13 and 15 between s
				// spacers, the quantity panel in row 17, the FILL row 19 takes the slack, and the
				// buttons go in row 20.
				double[]row	=	{10, 45, 40, 0, s, r, s, r, s, r, s, r, s, r, s, r, s, r, s, TableLayout.FILL, 30, 10};
				size1 = new double[2][];
				size1[0] = col;
				size1[1] = row;
				
			} else {
				double[]col	=	{10, dbW1, 10, TableLayout.FILL, 10};
				// Catalog layout: the scrolling radio list fills row 4, the quantity panel goes in
				// row 6 and the button bar in row 8.
				double[]row	=	{10, 45, 40, 0, TableLayout.FILL, 5, 20, 5, 30, 10};
				size1 = new double[2][];
				size1[0] = col;
				size1[1] = row;
			}
			JPanel proofingOptions	=	new JPanel(new TableLayout(size1));
			
			String strTitle	=	"<html><font size=5><b>Proofing Options";
			
			// Smaller title font on Mac; the other pages repeat this pattern.
			if(SystemPreferences.isMac){
				strTitle	=	"<html><font size=4><b>Proofing Options";
			}
			
			proofingOptions.add(new JLabel(strTitle),"1,1");
			
			
			proofingOptions.add(new JLabel("<html><font size=4>Please select your proofing options below:"),"1,2,3,2");		
			
			JPanel jpOptions;
			// A single ButtonGroup keeps all size choices mutually exclusive, including the
			// Portfolio button in the flag branch.
			ButtonGroup bg	=	new ButtonGroup();
			if(!imageMain1.bIsMillersPostLabServerChange){
				
				double[][] size4	=	new double[2][];
				double[] col = {TableLayout.FILL}; 
				//alternating spacer and radio button rows, ending with a spacer
				double[] row = new double[2*values.size()+1];
				for(int i=0; i < values.size(); i++){
					row[2*i] = s;
					row[2*i+1] = r;
				}
				// Closing spacer: with three catalog sizes the row spec is {s, r, s, r, s, r, s},
				// seven entries, and the buttons go in rows 1, 3 and 5.
				row[2*values.size()] = s;
				size4[0] = col;
				size4[1] = row; 
				
				jpOptions	=	new JPanel();
				jpOptions.setLayout(new TableLayout(size4));
				
				JRadioButton	jRadio;
				for(int i=0; i < values.size(); i++){
					BasicProofCatalog.ProofSize proofSize	=	(BasicProofCatalog.ProofSize)values.get(i);
					
					if(proofSize.getNote() == null){	
						// The label is "<desc> proofs", or "<desc> proofs: <note>" when the
						// catalog gives a note.
						jRadio	=	new JRadioButton(new StringBuffer().append(proofSize.getDesc()).append(" proofs").toString());
					}else{
						jRadio	=	new JRadioButton(new StringBuffer().append(proofSize.getDesc()).append(" proofs: ").append(proofSize.getNote()).toString());						
					}
				
					// This action command sends the click to the catalog branch of
					// actionPerformed, which only runs when the flag is false.
					jRadio.setActionCommand("radioButton");
					// The name packs description and id as "desc?id"; actionPerformed splits it at
					// the first '?', so "8x10?3" gives size "8x10" and id "3".
					jRadio.setName(new StringBuffer().append(proofSize.getDesc()).append("?").append(proofSize.getId()).toString());
					jRadio.addActionListener(this);
					
					bg.add(jRadio); //add to the button group
								
					// A reopened order preselects the button whose description equals the stored
					// size; a new order with no size leaves every button unselected.
					if(order.getOrderSize() != null){
						jRadio.setSelected(order.getOrderSize().equals(proofSize.getDesc()));
					}
					int rowVal =  2*i+1;
					jpOptions.add(jRadio,new StringBuffer().append("0,").append(String.valueOf(rowVal)).toString());
				}			
				proofingOptions.add(new JScrollPane(jpOptions),"1,4,3,4");		
			} else {
				
				// actionPerformed matches the component name, not the label, and stores the size
				// string without " proofs", here "3.5x5".
				JRadioButton	jRadio	=	new JRadioButton("3.5x5 proofs");
				jRadio.setName("3.5x5proofs");
				
				if(order.getOrderSize() != null){
					jRadio.setSelected(order.getOrderSize().equals("3.5x5"));
				}
				
				jRadio.addActionListener(this);
				bg.add(jRadio);
				
				proofingOptions.add(jRadio, "1,5,3,5");
				
				
				jRadio	=	new JRadioButton("4x5 proofs");
				jRadio.setName("4x5proofs");
				
				if(order.getOrderSize() != null){
					jRadio.setSelected(order.getOrderSize().equals("4x5"));
				}
				
				jRadio.addActionListener(this);
				bg.add(jRadio);
				
				proofingOptions.add(jRadio, "1,7,3,7");
				
				
				jRadio	=	new JRadioButton("4x6 proofs");
				jRadio.setName("4x6proofs");
				
				if(order.getOrderSize() != null){
					jRadio.setSelected(order.getOrderSize().equals("4x6"));
				}
				
				jRadio.addActionListener(this);
				bg.add(jRadio);
				
				proofingOptions.add(jRadio, "1,9,3,9");
				
				
				jRadio	=	new JRadioButton("5x7 proofs");
				jRadio.setName("5x7proofs");
				
				if(order.getOrderSize() != null){
					jRadio.setSelected(order.getOrderSize().equals("5x7"));
				}
				
				jRadio.addActionListener(this);
				bg.add(jRadio);
				
				proofingOptions.add(jRadio, "1,11,3,11");
				
				
				jRadio	=	new JRadioButton("5x5 proofs (only available for square images)");
				jRadio.setName("5x5proofs");
				
				if(order.getOrderSize() != null){
					jRadio.setSelected(order.getOrderSize().equals("5x5"));
				}
				
				jRadio.addActionListener(this);
				bg.add(jRadio);
				
				proofingOptions.add(jRadio, "1,13,3,13");
				
				
				jRadio	=	new JRadioButton("Proof Portfolio");
				jRadio.setName("portfolioproofs");
				// The Portfolio button follows isProofBookOrder instead of comparing the size
				// string, although its handler also stores "Portfolio" as the size.
				jRadio.setSelected(order.isProofBookOrder());
				jRadio.addActionListener(this);
				
				bg.add(jRadio);
				
				proofingOptions.add(jRadio, "1,15,3,15");
			}
			
			
			double	dbW2	=	SystemPreferences.isMac ? 160 : 150;
			
			double[][] size3	=	{	{dbW2, 30, TableLayout.FILL},
										{TableLayout.FILL} };	
										
			JPanel page	=	new JPanel(new TableLayout(size3));
			
			page.add(new JLabel("<html><font size=4>Number of proof sets : "),"0,0");
			
			// The initial "1" is replaced at once by the order's stored set quantity.
			JTextField setsOfProofs	=	new JTextField("1");
			setsOfProofs.setText(String.valueOf(order.getProofSetQty()));
			page.add(setsOfProofs,"1,0");
		
			if (imageMain1.bIsMillersPostLabServerChange) {
				proofingOptions.add(page,"1,17,3,17");
			} else {
				proofingOptions.add(page,"1,6,3,6");
			}
			
			
			// Button bar used on every page: the FILL column pushes the three buttons (80, 95 and
			// 105 wide with 5-pixel gaps) to the right edge, in columns 1, 3 and 5.
			double[][] size2	=	{	{TableLayout.FILL, 80, 5, 95, 5, 105},
										{TableLayout.FILL} };											
			JPanel pnl	=	new JPanel(new TableLayout(size2));
			
			JButton	jbtn	=	new JButton("Close");
			jbtn.setName("close");
			jbtn.addActionListener(this);
			pnl.add(jbtn,"1,0");
			
			jbtn	=	new JButton("< Back");
			jbtn.setName("buildpageone");
			jbtn.addActionListener(this);
			pnl.add(jbtn,"3,0");
			
			jbtn	=	new JButton("Next >");
			jbtn.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
				
				// -1 marks text that does not parse, so parse failures and values below 1 share
				// one warning; "0", "2.5" and "abc" are all rejected, "3" is accepted.
				int qty	=	-1;
				try{
					qty	=	Integer.parseInt(setsOfProofs.getText());
				}
				catch(Exception e){}
				
				if(qty < 1){
					
					String msg	=	"<html>Please use whole numbers greater than 0 " +
									"<p>for the number of sets of proofs you would " +
									"<p>like to order.";
									
					SwingUtils.showMessageLater(jDialog,msg,
							"Use Whole Numbers",JOptionPane.WARNING_MESSAGE);					
					
					return;
					
				}
				
				// The quantity is set on the order but no saveOrder call follows here; it is
				// written only by a later save.
				order.setProofSetQty(qty);
				// The branch follows the proof-book flag set by the size radio handlers; only a
				// portfolio order goes to portfolio options, every other order goes to the
				// standard proof options.
				if(order.isProofBookOrder()){
					showPage(buildPortfolioOptions());
				}
				else{
					showPage(buildStandardProofInfo());
				}
					
				}
			});
			pnl.add(jbtn,"5,0");
			if (imageMain1.bIsMillersPostLabServerChange) {
				proofingOptions.add(pnl,"1,20,3,20");
			} else {
				proofingOptions.add(pnl,"1,8,3,8");
			}
			
			return proofingOptions;					
		}
				
		private void close(){
			// Disposing the main dialog also disposes the windows it owns, the drop-ship and
			// summary dialogs among them.
			jDialog.dispose();
		}
			
		
		
		/**
		*Returns a new panel with portfolio options (be sure to add it to
		*the jDialog, validate and repaint!).<br>
		*Changing the sheet size or background color calls save order.
		*/
			private JPanel	buildPortfolioOptions(){
				
				// The spacer is 8 here instead of 10 so seven control rows and the buttons fit the
				// fixed dialog height.
				double		r				=	25,	//enter rows in the group layout as "rows"="2*rows"
							s				=	8,	//enter spaces in the layout as "spaces"="2*spaces"
							mac				=	SystemPreferences.isMac ? 170 : 150;
							
				// Rows hold sheet size (4), images per sheet (6), background color (8), background
				// image (10), album options (12), the two check boxes (14 and 16) and the buttons
				// (18).
				double[][] size1	=	{	{10, 125, 100, mac, TableLayout.FILL, 10},
											{	10, 45, 20, s, r, s, r, s, r, 
												s, r, s, r, 10, r, s, r, 
												TableLayout.FILL, 30, 10}	};
												
				JPanel page		=	new JPanel(new TableLayout(size1));
				
				String	strTitle	=	"<html><font size=5><b>Portfolio Options";
				
				if(com.torberel.utils.SystemPreferences.isMac){
					strTitle	=	"<html><font size=4><b>Portfolio Options";
				}
					
				page.add(new JLabel(strTitle),"1,1,3,1");



				// 8x10 sheets get the shorter album list; any other sheet size, or none, gets the
				// five-entry list.
				String[] albumOptions1 = {"Proof Sheets Only", "Spiral Bound",
					"Spiral Bound w/ Slip Cover"};
				
								
				String[] albumOptions2 = {"Proof Sheets Only", "Proof Sheets w/ Insert Pages",
												"Spiral Bound", "Eurohyde Cover w/ Insert Pages",
												"Spiral Bound w/ Slip Cover"};
												
				
				String initial[] = albumOptions2;
				if(order.getProofBookSheetSize() != null){
					if(order.getProofBookSheetSize().equals("8x10")){
						initial = albumOptions1;
					}
				}

				final JComboBox albumOptions	= new JComboBox(initial);
				
				
				String[] sizes = { "8x10", "10x13" };
				JComboBox box	=	new JComboBox(sizes);
				
				String	str	=	"Sheet Size :";
				page.add(new JLabel(str),"1,4");				
				
				// The stored size is selected before the listener is attached, so building the
				// page does not fire the handler or save again.
				box.setSelectedItem(order.getProofBookSheetSize());
				box.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ae){
						// A sheet-size change is stored and saved first; the album list is then
						// rebuilt for the new size.
						String size	=	(String)((JComboBox)ae.getSource()).getSelectedItem();
						order.setProofBookSheetSize(size);

						saveOrder();
						
						
						//create new options for album
						String albumChoice	=	order.getProofBookAlbumOptions();
						albumOptions.removeAllItems();
						if(size.equals("8x10")){
							for(int ct=0;ct<albumOptions1.length;ct++){
								albumOptions.addItem(albumOptions1[ct]);
							}
						}
						else{
							for(int ct=0;ct<albumOptions2.length;ct++){
								albumOptions.addItem(albumOptions2[ct]);
							}
						}
						
						// Restores the earlier album choice when it exists in the new list;
						// otherwise setSelectedItem leaves the first entry in place.
						albumOptions.setSelectedItem(albumChoice);
						
					}
				});
				
				page.add(box,"2,4");

				//images per sheet
				String[] numImages = { "6", "8", "9", "12" };
				
				box	=	new JComboBox(numImages);
				
				str	=	"Images Per Sheet :";
				page.add(new JLabel(str),"1,6");
				
				// Sizes are kept as strings such as "9"; the Next handler on the image page parses
				// this value to work out the space left on the last sheet.
				box.setSelectedItem(order.getProofBookImagesPerPage());
				box.setName("imagespersheet");
				box.addActionListener(this);
				page.add(box,"2,6");
				
				//background color
				Object[] obj;
				
				// getProofBookBackgroundColor() is dereferenced here and below, so the order must
				// hold a color before this page is built. The image combo is filled only when that
				// color is "Image"; otherwise it starts empty and disabled.
				if(order.getProofBookBackgroundColor().equals("Image")){
					// The All group's keys are turned into display names through getImageData, so
					// this combo holds names and actionPerformed has to map a chosen name back to
					// a key.
					obj	=	iProj.getAllGroup().getImageList().toArray(); //get all images
				}
				else{
					obj	=	new Object[0];
				}
				
				ArrayList names	=	new ArrayList();
				for(int i=0;i<obj.length;i++){
					names.add(iProj.getImageData((String)obj[i]).getName());
				}
				
				// The image combo is built before the color combo because the color handler
				// refills and enables it.
				final JComboBox images	=	new JComboBox(names.toArray());

				final String[] colors = { "Black", "White", "Image" };
				box	=	new JComboBox(colors);
				
				str	=	"Background Color :";
				page.add(new JLabel(str),"1,8");
				
				box.setSelectedItem(order.getProofBookBackgroundColor());
				box.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ae){
						String	val	=	(String)((JComboBox)ae.getSource()).getSelectedItem();

						if(val.equals("Image")){	
							images.setEnabled(true);
							
							// On switching to "Image" the combo is refilled with every image name,
							// and the stored background key is turned back into its name so the
							// earlier choice can be restored after the refill.
							String bgKey	=	order.getProofBookBackgroundImage(),
									bgName	=	null;
							// Clearing leaves a null selection, which actionPerformed ignores for
							// "proofbackgroundimage", so the stored key survives until the first
							// name is added and stored.
							images.removeAllItems();
							Iterator itr	=	iProj.getAllGroup().getImageList().iterator();
							while(itr.hasNext()){
								String key		=	(String)itr.next();
								ImageData iData	=	iProj.getImageData(key);
								String name		=	iData.getName();
								if(key.equals(bgKey)){
									bgName	=	name;
								}
								images.addItem(name);
							}
							
							if(bgName != null){
								images.setSelectedItem(bgName);
							}
						}
						else{
							// Black and White clear and disable the image combo but leave the
							// stored background image key unchanged.
							images.removeAllItems();
							images.setEnabled(false);
						}
						
						// The color is stored only after the refill, so saves fired by the refill
						// still carry the old color; this save records the new one.
						order.setProofBookBackgroundColor(val);
							
						saveOrder();
					}
				});
				page.add(box,"2,8");	
				
				
				//images for background
				str	=	"Background Image:";
				page.add(new JLabel(str),"1,10");
				
				images.setName("proofbackgroundimage");
				images.addActionListener(this);
				// The enabled state follows the stored color when the page is built, just as the
				// color handler sets it later.
				images.setEnabled(order.getProofBookBackgroundColor().equals("Image"));
			
				if(images.isEnabled()){
					// With color "Image" the stored background key must resolve through
					// getImageData; the listener is already attached, so this selection stores
					// that key again.
					images.setSelectedItem(iProj.getImageData(order.getProofBookBackgroundImage()).getName());
				}

				page.add(images,"2,10,3,10");


				//album options
				str	=	"Album Options :";
				page.add(new JLabel(str),"1,12");
				
				albumOptions.setName("proofalbumoptions");
				albumOptions.addActionListener(this);
				// The listener is attached before this selection, so setting the stored album
				// option can fire actionPerformed and save it again; a value missing from the list
				// leaves the first entry selected.
				albumOptions.setSelectedItem(order.getProofBookAlbumOptions());
				page.add(albumOptions,"2,12,3,12");


				//print file name under the image
				JCheckBox jCheck	=	new JCheckBox("<html>Print file names under images.");
				jCheck.setName("proofprintfilenames");
				jCheck.addActionListener(this);
				// setSelected on a check box fires no ActionEvent, so loading the stored values
				// does not trigger a save.
				jCheck.setSelected(order.getProofBookInsertFileNames());
				page.add(jCheck,"2,14,4,14");


				//print a border around the image
				jCheck				=	new JCheckBox("<html>Print border around images.");
				jCheck.setName("proofprintborder");		
				jCheck.addActionListener(this);				
				jCheck.setSelected(order.getPrintBorderAroundImages());
				page.add(jCheck,"2,16,4,16");



				//buttons 'CLOSE', 'BACK', and 'NEXT'
				
				double[][] size2	=	{	{TableLayout.FILL, 80, 5, 95, 5, 105},
												{TableLayout.FILL} };											
				
				JPanel pnl			=	new JPanel(new TableLayout(size2));									
								
				JButton	jbtn	=	new JButton("Close");
				jbtn.setName("close");
				jbtn.addActionListener(this);
				pnl.add(jbtn,"1,0");			
								
				jbtn	=	new JButton("< Back");
				jbtn.setName("proofshowpagetwo");
				jbtn.addActionListener(this);
				pnl.add(jbtn,"3,0");
								
				jbtn	=	new JButton("Next >");
				// Next moves on without saving, since every control on this page saves when it
				// changes.
				jbtn.setName("showeventinformation");
				jbtn.addActionListener(this);
				pnl.add(jbtn,"5,0");
						
				page.add(pnl,"1,18,4,18");
				
				return page;
				
			}//end of buildPortfolioOptions
			
			
			/**
			*Returns a new JPanel with
			*the event information...must be added to
			*the JDialog and then validated and repainted.<br>
			*<b>Note:</b>Does NOT call save order method (must be called after
			*validating and repainting the JPanel
			*/
				private JPanel buildEventInformation(){
					
					
					// o is the 3-pixel gap between a label row and its field row; w = 0.5 splits
					// the width into two equal columns.
					double		r	=	25,	//enter rows in the group layout as "rows"="2*rows"
								s	=	15,	//enter spaces in the layout as "spaces"="2*spaces"
								o	=	3,
								w	=	0.5;
										
					
					// The shared cell 0,6 to 4,16 holds one of the two sub-pages; labels fall on
					// rows 6, 10 and 14 and fields on rows 8, 12 and 16.
					double[][] size1	=	{	{10, w, 10, w, 10},
												{10, 45, 0, 10, 40, 25, s, o, r, 
												25, s, o, r, 
												25, s, o, r, 
												TableLayout.FILL, 30, 10}	};
					
					JPanel page		=	new JPanel(new TableLayout(size1));
					
					
					String	strTitle	=	"<html><font size=5><b>Event Information";
					
					if(com.torberel.utils.SystemPreferences.isMac){
						strTitle	=	"<html><font size=4><b>Event Information";
					}
					
					page.add(new JLabel(strTitle),"1,1,3,1");
					
					
					ButtonGroup bg	=	new ButtonGroup();
					
					
					double[][] size		=	{	{90, 30, 100, TableLayout.FILL},
												{20, 20}}; 
					
					
					JPanel pnl	=	new JPanel(new TableLayout(size));
					
					pnl.add(new JLabel("<html><font size=4><b>Event type :"),"0,0,l,t");
 				
					
					// The first six rows have zero height and the rest match the outer grid from
					// row 6, so a sub-page placed at row 6 keeps its label and field rows aligned.
					double[][] size5	=	{	{10, w, 10, w, 10},
											{0, 0, 0, 0, 0, 0, s, o, r, 
												25, s, o, r, 
												25, s, o, r}}; 
				
					// Both sub-pages are built up front; the Wedding and Other handlers swap which
					// one is in the shared cell. They are final because those handlers use them.
					final JPanel 		subPage1	=	new JPanel(new TableLayout(size5));
					
					double[][] size6	=	{	{10, w, 10, w, 30},
												{0, 0, 0, 0, 0, 0, s, o, r, 
												25, s, o, r, 
												25, s, o, r}}; 

					final JPanel 		subPage2	=	new JPanel(new TableLayout(size6));
					
					
					JRadioButton jRadio	=	new JRadioButton("Wedding");
					jRadio.addActionListener(new ActionListener(){
						
						public void actionPerformed(ActionEvent ae){
							
							// Clicking the type already chosen returns at once, so nothing is
							// saved again and the panels are not swapped.
							if("Wedding".equals(order.getProofBookEventType())){
								return;
							}
								
							order.setProofBookEventType("Wedding");
							
							saveOrder();
							
							// Removing the other sub-page first leaves a single panel in the
							// shared cell; removing a component that is not a child does nothing.
							page.remove(subPage2);
							
							page.add(subPage1,"0,6,4,16");
							
							// Invalidate and validate lay out the new sub-page, and repaint clears
							// the old one from the screen.
							page.invalidate();
							page.validate();
								
							page.repaint();
							
						}
					});
					bg.add(jRadio);
					
					// setSelected fires no action, so building the page swaps nothing; the initial
					// sub-page is chosen below.
					jRadio.setSelected("Wedding".equals(order.getProofBookEventType()));
					pnl.add(jRadio,"0,1");
					pnl.add(new JLabel("OR"),"1,1");
					
					jRadio	=	new JRadioButton("Other");
					jRadio.addActionListener(new ActionListener(){
						
						public void actionPerformed(ActionEvent ae){
							
							if("Other".equals(order.getProofBookEventType())){
								return;
							}
								
							order.setProofBookEventType("Other");
							
							saveOrder();
							
							
							page.remove(subPage1);
							
							page.add(subPage2,"0,6,4,16");
							
							page.invalidate();
							page.validate();
								
							page.repaint();
							
						}
						
					});
					bg.add(jRadio);
					
					jRadio.setSelected("Other".equals(order.getProofBookEventType()));
					pnl.add(jRadio,"2,1");
					
							
					page.add(pnl,"1,4,3,4");

					
					String	str		=	"<html><font size=4><b>Participant Last Name(s) :";
					subPage1.add(new JLabel(str),"1,6");
					
					// Text fields are tagged through a "name" document property because updateText
					// only receives the document. Every edit writes the full text into the order
					// without saving, so the buttons on this page each call saveOrder.
					JTextField	text	=	new JTextField(order.getLastName1());
					
					text.getDocument().putProperty("name", "participantslastnames");
					text.getDocument().addDocumentListener(this);
					subPage1.add(text,"1,8");
					
					text				=	new JTextField(order.getLastName2());
					text.getDocument().putProperty("name", "participantslastnames2");
					text.getDocument().addDocumentListener(this);
					subPage1.add(text,"3,8");


					str	=	"<html><font size=4><b>Event Date :";
					subPage1.add(new JLabel(str),"1,10");
					
					double[][] size2	=	{	{0, 175, 5, 68, 5, 90, TableLayout.FILL},
													{TableLayout.FILL} };											
					pnl					=	new JPanel(new TableLayout(size2));
					
					JComboBox box	=	new JComboBox(SystemUtils.getMonthsOfYear());
					box.setName("eventmonthofyear");
					box.addActionListener(this);
					// The listener is attached first, so selecting the stored month can fire
					// actionPerformed and save it; a value not in the list leaves the first entry
					// selected. The day, year and state combos work the same way.
					box.setSelectedItem(order.getEventMonth());
					pnl.add(box,"1,0");
					
					box	=	new JComboBox(SystemUtils.getNumberDaysInMonth());
					box.setName("eventdayofmonth");
					box.addActionListener(this);
					box.setSelectedItem(order.getEventDay());
					pnl.add(box,"3,0");
					
					// The first entry, "Year", is a prompt and is stored like any other value if
					// it stays selected.
					String[] years	=	{	"Year",	"2006",	"2007",	"2008",
												"2009",	"2010",	"2011",
												"2012",	"2013",	"2014",	"2015"	};

					box				=	new JComboBox(years);
					box.setName("eventyear");
					box.addActionListener(this);
					box.setSelectedItem(order.getEventYear());
					pnl.add(box,"5,0");
					
					subPage1.add(pnl,"1,12,3,12");


					str	=	"<html><font size=4><b>Event Location :";
					subPage1.add(new JLabel(str),"1,14");
					
					
					double[][] size3	=	{	{33, 0.7, 20, 43, 70, 0.3},
												{TableLayout.FILL} };											
					
					pnl								=	new JPanel(new TableLayout(size3));
					
					str								=	"City";
					pnl.add(new JLabel(str),"0,0");
					
					text							=	new JTextField(order.getEventCity());
					
					text.getDocument().putProperty("name", "eventcity");
					text.getDocument().addDocumentListener(this);
					pnl.add(text,"1,0");
					
					
					str				=	"State";
					pnl.add(new JLabel(str),"3,0");
					
					box				=	new JComboBox(SystemUtils.getStateAbbreviations());
					box.setName("eventstate");
					box.addActionListener(this);
					box.setSelectedItem(order.getEventState());
					pnl.add(box,"4,0");
					
					subPage1.add(pnl,"1,16,3,16");
					



					str	=	"<html><font size=4><b>Text Line One :";
					subPage2.add(new JLabel(str),"1,6");
					
					text	=	new JTextField(order.getEventTextLine1());
					
					text.getDocument().putProperty("name", "eventtextline1");
					text.getDocument().addDocumentListener(this);
					subPage2.add(text,"1,8,3,8");

					str	=	"<html><font size=4><b>Text Line Two";
					subPage2.add(new JLabel(str),"1,10");

					text	=	new JTextField(order.getEventTextLine2());
					
					text.getDocument().putProperty("name", "eventtextline2");
					text.getDocument().addDocumentListener(this);
					subPage2.add(text,"1,12,3,12");
				

					str	=	"<html><font size=4><b>Text Line Three:";
					subPage2.add(new JLabel(str),"1,14");

					text	=	new JTextField(order.getEventTextLine3());
					
					text.getDocument().putProperty("name", "eventtextline3");
					text.getDocument().addDocumentListener(this);
					subPage2.add(text,"1,16,3,16");
				
					
					
					// Any type other than "Wedding", including null for a portfolio order with no
					// type yet, shows the text-line sub-page, even though neither radio is
					// selected then.
					if("Wedding".equals(order.getProofBookEventType())){
						page.add(subPage1,"0,6,4,16");
					}
					else{
						page.add(subPage2,"0,6,4,16");
					}
					
					
					
					//add navigation buttons
					double[][] size4	=	{	{TableLayout.FILL, 80, 5, 95, 5, 105},
													{TableLayout.FILL} };											
					pnl					=	new JPanel(new TableLayout(size4));									
										
					JButton	jbtn	=	new JButton("Close");
					// This Close is tagged "saveandclose" and saves before disposing, unlike the
					// plain "close" on other pages, because text typed here is not saved as it is
					// typed.
					jbtn.setName("saveandclose");
					jbtn.addActionListener(this);
					pnl.add(jbtn,"1,0");			
									
					jbtn	=	new JButton("< Back");
					jbtn.setName("backtoportfoliooptions");
					jbtn.addActionListener(this);
					pnl.add(jbtn,"3,0");
									
					jbtn	=	new JButton("Next >");
					// Next saves, which keeps the typed text, and then shows image selection.
					jbtn.setName("saveordershowselectimages");
					jbtn.addActionListener(this);
					pnl.add(jbtn,"5,0");
							
					page.add(pnl,"1,18,3,18");
									
					
					return page;
					
				}//end of buildEventInformation

				
				/**
				*Returns a new panel with the standard (non portfolio) proof options
				*/
					private JPanel buildStandardProofInfo(){
						
						double		r	=	25,	//enter rows in the group layout as "rows"="2*rows"
									s	=	15,	//enter spaces in the layout as "spaces"="2*spaces"
									o	=	3;
						
				
						// Rows hold the frame combo (3), the text-options label (5), three check
						// boxes (7, 9, 11), the finishing label (13), two finishing boxes (15, 17)
						// and the buttons (19).
						double[][] size1	=	{	{10, 45, 80, TableLayout.FILL, 40, 10},
													{10, 45, s, r, s, r, o, r, o, r,
													o, r, s, r, o, r, o, r, TableLayout.FILL, 30, 10}	};
				
						JPanel page			=	new JPanel(new TableLayout(size1));
												
						String	strTitle	=	"<html><font size=5><b>Proof Options";
						
						if(SystemPreferences.isMac){
							strTitle	=	"<html><font size=4><b>Proof Options";
						}
							
						page.add(new JLabel(strTitle),"1,1,3,1");



						page.add(new JLabel("<html><font size=4>Digital Frame :"),"1,3,2,3");
						
						final String	labels[]; 
						if (imageMain1.bIsMillersPostLabServerChange) {
							// With the flag set the frame list is this fixed set of 11 labels, and
							// the chosen label text itself is stored as the frame type.
							labels =	new String[11];
							labels[0] = "No Frame on this order";
							labels[1] = "Gold";
							labels[2] = "Black";
							labels[3] = "Charcoal";
							labels[4] = "Silver";
							labels[5] = "Red";
							labels[6] = "Blue";
							labels[7] = "Torn edged on black";
							labels[8] = "Torn edged on white";
							labels[9] = "1/4 inch Black Border";
							labels[10] = "1/4 inch White Border";
						} else {
							ArrayList digitalFrames = proofInfo.getDigitalFrames();
							
							if(digitalFrames != null){
								// Catalog frames get a blank entry at index 0, so n frames give n
								// + 1 labels; two frames give {"", desc1, desc2}.
								labels	=	new String[digitalFrames.size() + 1];
								labels[0] = "";
								for(int i=1; i < labels.length; i++){
									labels[i] = ((com.torberel.core.design.proof.BasicProofCatalog.DigitalFrame)digitalFrames.get(i-1)).getDesc();
								}
							}
							else{
								// Without catalog frames the combo holds a single placeholder
								// label.
								labels	=	new String[1];
								labels[0] = "No Frame Options Available";
							}
							
						}
						
						
						JComboBox box	=	new JComboBox(labels);
						box.setName("digitalframe");
						box.addActionListener(this);
						// The listener is attached first, so selecting the stored frame type can
						// fire actionPerformed and save it; an unknown value leaves the first
						// label selected.
						box.setSelectedItem(order.getDigitalFrameType());
						page.add(box,"3,3");


						page.add(new JLabel("<html><font size=4>Text On Prints:"),"1,5,2,5");
						JCheckBox jCheck	=	new JCheckBox("Insert Studio Logo");

						// Each text option is enabled when the flag is set or when the catalog is
						// present and supplies that option's id; otherwise the box is disabled,
						// gets no name and records no id.
						if((proofInfo != null) && (proofInfo.getStudioLogoId() != null) || imageMain1.bIsMillersPostLabServerChange){

							jCheck.setName("stdinsertstudiologo");
							jCheck.addActionListener(this);
							jCheck.setSelected(order.getInsertStudioLogo());
							if(!imageMain1.bIsMillersPostLabServerChange){
								// The catalog id is copied into the order every time this page is
								// built, whether or not the box is ticked.
								order.setStudioLogo(proofInfo.getStudioLogoId());
							}
							
						}
						else{
							jCheck.setEnabled(false);
						}

						page.add(jCheck,"2,7,3,7");


						jCheck	=	new JCheckBox("Insert File Name");
						
						if((proofInfo != null) && (proofInfo.getFileNameId() != null) || imageMain1.bIsMillersPostLabServerChange){

							jCheck.setName("stdinsertfilename");
							jCheck.addActionListener(this);
							jCheck.setSelected(order.getInsertProofFileName());
							if(!imageMain1.bIsMillersPostLabServerChange){
								order.setFileName(proofInfo.getFileNameId());
							}
						}
						else{
							jCheck.setEnabled(false);
						}
						
						page.add(jCheck,"2,9,3,9");


						jCheck	=	new JCheckBox("Insert \"Proof\" Watermark");
						
						if((proofInfo != null) && (proofInfo.getWatermarkId() != null) || imageMain1.bIsMillersPostLabServerChange){
							jCheck.setName("stdinsertproofwatermark");
							jCheck.addActionListener(this);
							jCheck.setSelected(order.getUseWatermark());
							
							if(!imageMain1.bIsMillersPostLabServerChange){
								order.setWatermark(proofInfo.getWatermarkId());
							}
						}
						else{
							jCheck.setEnabled(false);
						}
						page.add(jCheck,"2,11,3,11");

						// Finishing services exist only with the flag set; otherwise rows 13 to 17
						// stay empty.
						if(imageMain1.bIsMillersPostLabServerChange){
							page.add(new JLabel("<html><font size=4>Finishing Services :"),"1,13,3,13");
							
							jCheck = new JCheckBox("Lustre Coating");
							jCheck.setName("stdlustrecoating");
							jCheck.addActionListener(this);
							jCheck.setSelected(order.getUseLustreCoating());
							page.add(jCheck,"2,15,3,15");

							jCheck = new JCheckBox("Small Print Texture");
							jCheck.setName("stdsmallprinttexture");
							jCheck.addActionListener(this);
							jCheck.setSelected(order.getUseSmallPrintTexture());
							page.add(jCheck,"2,17,3,17");
						}
						
						double[][] size2	=	{	{TableLayout.FILL, 80, 5, 95, 5, 105},
													{TableLayout.FILL}};											
						
						JPanel pnl			=	new JPanel(new TableLayout(size2));									
										
						JButton	jbtn		=	new JButton("Close");
						
						jbtn.setName("close");
						jbtn.addActionListener(this);
						pnl.add(jbtn,"1,0");			
										
						jbtn				=	new JButton("< Back");
						
						jbtn.setName("stdshowbuildpagetwo");

						jbtn.addActionListener(this);
						pnl.add(jbtn,"3,0");
										
						jbtn				=	new JButton("Next >");
						
						// Next goes to image selection without saving here, because every control
						// on this page saves when it changes.
						jbtn.setName("stdshowselectimages");
						
						jbtn.addActionListener(this);
						pnl.add(jbtn,"5,0");
							
						page.add(pnl,"1,19,4,19");
				
						return page;
						
					}//end of buildStandardProofInfo


					/**
					*Creates the drop ship information
					*/
						private JPanel buildDropShipInfo(){
							
							double r	=	25,
									s	=	20;
									
							// Field rows are 3, 5, 7, 9 and 11, with State and Zip sharing row 11;
							// the buttons go in row 13.
							double[][] size1	=	{	{10, 80, 65, 70, 120, TableLayout.FILL, 10},
														{10, 45, s, r, s, r, s, r, s, r, s, r, TableLayout.FILL, 30, 10}	};
														
							JPanel page		=	new JPanel(new TableLayout(size1));
							
							String	strTitle	=	"<html><font size=5><b>Drop Shipping Information";
							
							if(com.torberel.utils.SystemPreferences.isMac){
								strTitle	=	"<html><font size=4><b>Drop Shipping Information";
							}
							
							page.add(new JLabel(strTitle),"1,1,5,1");
							

							page.add(new JLabel("<html><font size=4>Name :"),"1,3");
						
							// Edits go through updateText into the order without a save; Save &
							// Close writes them.
							JTextField	text	=	new JTextField(order.getDSName());
							text.getDocument().putProperty("name", "setdsname");
							text.getDocument().addDocumentListener(this);
							page.add(text,"2,3,5,3");
							
							
							page.add(new JLabel("<html><font size=4>Address 1 :"),"1,5");
							
							text	=	new JTextField(order.getDSAddress1());
							
							text.getDocument().putProperty("name", "setdsaddress1");
							text.getDocument().addDocumentListener(this);
							page.add(text,"2,5,5,5");


							page.add(new JLabel("<html><font size=4>Address 2 :"),"1,7");
							
							text	=	new JTextField(order.getDSAddress2());
							
							text.getDocument().putProperty("name", "setdsaddress2");
							text.getDocument().addDocumentListener(this);
							page.add(text,"2,7,5,7");
							
							
							page.add(new JLabel("<html><font size=4>City :"),"1,9");
							
							text	=	new JTextField(order.getDSCity());
							
							text.getDocument().putProperty("name", "setdscity");
							text.getDocument().addDocumentListener(this);
							page.add(text,"2,9,5,9");
							
							
							page.add(new JLabel("<html><font size=4>State :"),"1,11");
							
							JComboBox box	=	new JComboBox(SystemUtils.getStateAbbreviations());
							
							// The blank first entry stands for "no state" and is what the Save &
							// Close check looks for. It is inserted before the listener is
							// attached, so inserting it stores nothing.
							box.insertItemAt("",0);
							box.setName("dsstate");
							box.addActionListener(this);
							box.setSelectedItem(order.getDSState());
							page.add(box,"2,11");
							
							page.add(new JLabel("<html><font size=4>Zip :"),"3,11,r");
							
							text	=	new JTextField(order.getDSZip());
							
							text.getDocument().putProperty("name", "setdszip");
							text.getDocument().addDocumentListener(this);
							page.add(text,"4,11");
							
							
							double[][] size2	=	{	{TableLayout.FILL, 40, 5, 95, 5, 145},{TableLayout.FILL}};											
							
							JPanel pnl			=	new JPanel(new TableLayout(size2));									
							
							JButton	jbtn		=	new JButton("Cancel");
							
							jbtn.addActionListener(new ActionListener(){
								
								public void actionPerformed(ActionEvent ae){
									// cancelDropShip clears the flag, saves and disposes this
									// dialog; unticking through setSelected fires no action, so
									// the drop-ship check box handler does not run again.
									cancelDropShip();
									dropShipCheck.setSelected(false);
								}
							});
							pnl.add(jbtn,"3,0");
							
							jbtn				=	new JButton("Save & Close");
							
							jbtn.addActionListener(new ActionListener(){
								
								public void actionPerformed(ActionEvent ae){
									//check state
									if("".equals(order.getDSState())){
										
										// Only an empty stored state blocks saving; the dialog
										// stays open until a state is chosen.
										String msg	=	"Please select a State";
										SwingUtils.showMessageLater(jDialog,msg,
											"Select State",JOptionPane.WARNING_MESSAGE);
										return;
										
									}
									
									// Saves the typed address into the order file and disposes
									// only this dialog; the wizard stays on the submit page.
									saveOrder();
									
									dropShipDialog.dispose();
									
								}
							});


							pnl.add(jbtn,"5,0");						
									
							page.add(pnl,"1,13,5,13");
							
							return page;
							
						}//end of buildDropShipInfo												
						
				/**
				*Returns a new panel for selecting a collection of images for the order.
				*The JPanel must be added to the jDialog, validated, and repainted. The
				*images selected are added to the proof order, but the panel does not
				*call saveOrder.
				*/
					private JPanel buildSelectImages(){
						
						double		r	=	25,	//enter rows in the group layout as "rows"="2*rows"
									s	=	10;	//enter spaces in the layout as "spaces"="2*spaces"					

						// Rows hold the prompt (3), the group combo (5), the count label (7), the
						// image list (9, filling the slack), the crop box (10), the cover combo
						// (12) and the buttons (14).
						double[][] size1	=	{	{10, 100, 50, 30, TableLayout.FILL, 30, 50, 100, 10},
													{10, 45, s, 25, 8, 25, 8, 20, 1, 
														TableLayout.FILL, 35, 10, 25, 20, 30, 10}	};
														
						JPanel page		=	new JPanel(new TableLayout(size1));
						
						String	strTitle	=	"<html><font size=5><b>Proof Image Information";
						
						if(com.torberel.utils.SystemPreferences.isMac){
							strTitle	=	"<html><font size=4><b>Proof Image Information";
						}
							
						page.add(new JLabel(strTitle),"1,1,7,1");						

	
						//combo box with groups that have images
						
						page.add(new JLabel("<html><font size=4>Select a group of images to order :"),"1,3,7,3");
						
						final JLabel	numImages	=	new JLabel("Images in group (0)");
						
						ArrayList goodGroups	=	new ArrayList();
						
						// Groups without images are left out; objs[0] is a prompt and objs[1] the
						// All group, so groups holding 3, 0 and 5 images give four items: prompt,
						// All and the two non-empty groups.
						Object[] allgrps	=	iProj.getGroups();
						for(int i=0;i<allgrps.length;i++){
							
							if(((com.torberel.client.group.ImageGroup)allgrps[i]).getImageList().size() > 0){
								goodGroups.add(allgrps[i]);
							}
								
						}
						
						Object[] objs		=	new Object[goodGroups.size() + 2];

						objs[0]				=	"Please Select A Group";
						objs[1]				=	iProj.getAllGroup();
					
						for(int ct=0;ct<goodGroups.size();ct++){

							if(((com.torberel.client.group.ImageGroup)goodGroups.get(ct)).getImageList().size() > 0){
								objs[ct+2]			=	goodGroups.get(ct);
							}
						}

						final String	COVER_INITIAL_SELECTION = "Please select a group first",
										NO_COVER_IMAGE_OPTION = "No cover image";
						
						final JComboBox coverImageList = new JComboBox();
						
						//The list will show what is in the order	
						final JList imageList	=	new JList();
						// The list is display-only: it shows the chosen group's image names but
						// takes no selection.
						imageList.setEnabled(false);
						
						
						final JComboBox groups	=	new JComboBox(objs);

						// A reopened order preselects its group before the group listener is
						// attached, so the composite check below does not run for it.
						if(order.getOrderGroup() != null){
							groups.setSelectedItem(order.getOrderGroup());
							ArrayList list	=	order.getOrderGroup().getImageList();
							numImages.setText(new StringBuffer().append("Images in group (").append(list.size()).append(")").toString());
												
							ArrayList names	=	new ArrayList();
							Iterator iter	=	list.iterator();
							
							while(iter.hasNext()){
								names.add(iProj.getImageData((String)iter.next()).getName());
							}
							
							imageList.setListData(names.toArray());

							// The cover combo holds "No cover image" at index 0 followed by the
							// names in the group's list order; the cover handler relies on that
							// order to map index i to list entry i - 1.
							coverImageList.setModel(new javax.swing.DefaultComboBoxModel(names.toArray()));
							coverImageList.insertItemAt(NO_COVER_IMAGE_OPTION, 0);
							
							//find the proof book cover image and select the correct item
							if(list.contains(order.getProofBookCoverImage())){
								String key = order.getProofBookCoverImage(),
									name = iProj.getImageData(key).getName();
								// The cover listener is not attached yet, so this initial
								// selection is not stored.
								coverImageList.setSelectedItem(name);
							} else {
								coverImageList.setSelectedIndex(0);
							}
						} else {
							// With no group chosen, the cover combo holds only the prompt, which
							// the cover handler ignores.
							coverImageList.insertItemAt(COVER_INITIAL_SELECTION, 0);
							coverImageList.setSelectedItem(COVER_INITIAL_SELECTION);
						}
												
						groups.addActionListener(new ActionListener(){
							
							public void actionPerformed(ActionEvent ae){
							
							
								Object obj	=	groups.getSelectedItem();
								
								if(!(obj instanceof com.torberel.client.group.ImageGroup)){

									// Choosing the prompt clears the group and resets the count,
									// list and cover combo; the cover listener sees the prompt and
									// returns early.
									order.setOrderGroup(null);
									
									((DefaultComboBoxModel)coverImageList.getModel()).removeAllElements();
									coverImageList.insertItemAt(COVER_INITIAL_SELECTION, 0);
									coverImageList.setSelectedIndex(0);
									
									numImages.setText("Images in group (0)");
									imageList.setListData(new ArrayList().toArray());
									return;
								}
								
								ArrayList list				=	((com.torberel.client.group.ImageGroup)obj).getImageList();

								Iterator itr	=	list.iterator();
								
								ImageData iData;
								while(itr.hasNext()){
									String key	=	(String)itr.next();
									iData		=	iProj.getImageData(key);
									
									// One composite image rejects the whole group: the combo goes
									// back to the order's current group, which runs this handler
									// again for that group, and nothing else changes.
									if((iData.isCompositeImage())){
										String msg	=	"<html>Warning: You have selected a group that has one or " +
														"<p>more composite images in it. Unfortunately you cannot " +
														"<p>have composite images in a proof order. Please go back " +
														"<p>and remove the composite images from this group or " +
														"<p>select a different group.";
														
										SwingUtils.showMessageLater(jDialog,msg,
											"No Composites Please",JOptionPane.WARNING_MESSAGE);
										groups.setSelectedItem(order.getOrderGroup());
										return;
									}
								}
								
									
								numImages.setText(new StringBuffer().append("Images in group (").append(list.size()).append(")").toString());
								
												
								ArrayList names	=	new ArrayList();
								Iterator iter	=	list.iterator();
								while(iter.hasNext()){
									names.add(iProj.getImageData((String)iter.next()).getName());
								}
								
								imageList.setListData(names.toArray());
								
								// The order's group changes only after every image has passed the
								// composite check.
								order.setOrderGroup((com.torberel.client.group.ImageGroup)obj);
								
								// now we need to get all the images in the group for the proof book cover selection
								coverImageList.setModel(new javax.swing.DefaultComboBoxModel(names.toArray()));
								coverImageList.insertItemAt(NO_COVER_IMAGE_OPTION, 0);
								
								//find the proof book cover image and select the correct item
								if(list.contains(order.getProofBookCoverImage())){
									coverImageList.setSelectedItem(iProj.getImageData(order.getProofBookCoverImage()).getName());
								} else {
									coverImageList.setSelectedIndex(0);
								}
								
							}
						});
							
						page.add(groups,"2,5,6,5");						

						page.add(numImages,"1,7,7,7");




						page.add(new JScrollPane(imageList),"1,9,7,9");
						
						String	msg	=	"<html>Crop images best fit around the first crop mask for each image (this includes rotation).";
						JCheckBox jCheck	=	new JCheckBox(msg);
						
						jCheck.setName("cropimages");
						jCheck.addActionListener(this);
						jCheck.setSelected(order.getCropImages());
						page.add(jCheck,"1,10,7,10");

						
						coverImageList.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent ae){
								// The index maps to the group list with a shift of one: for images
								// [a, b, c], index 0 stores "" and index 2 stores b.
								int val = coverImageList.getSelectedIndex();
								String str	=	(String)coverImageList.getSelectedItem();

								//If the selected group is null or user selected the initial prompt
								if(str == null || COVER_INITIAL_SELECTION.equals(str)) {
									return;
								}
								
								// Only portfolio orders record a cover, and only they show the
								// cover combo below.
								if (order.isProofBookOrder()) {
									// The cast holds because the combo only contains names after
									// an ImageGroup has been selected; otherwise it holds the
									// prompt and returns earlier.
									ArrayList list				=	((com.torberel.client.group.ImageGroup)groups.getSelectedItem()).getImageList();
									String key = "";
									
									//index 0 is always the "no cover image", therefore the index is always off by 1
									//hence, we just need to remove 1 from the index to get the correct image
									if (val != 0) key = (String)list.get(val-1);
									
									order.setProofBookCoverImage(key);									
								}
							}
						});
	
						if(order.isProofBookOrder()){
							page.add(new JLabel("Cover image :"),"1,12,r,f");
							page.add(coverImageList,"2,12,6,12");
						}

						double[][] size3	=	{	{TableLayout.FILL, 80, 5, 95, 5, 105},{TableLayout.FILL}};											
						
						JPanel pnl			=	new JPanel(new TableLayout(size3));
						
						JButton	jbtn		=	new JButton("Close");
						
						jbtn.setName("close");
						jbtn.addActionListener(this);
						pnl.add(jbtn,"1,0");			
										
						jbtn				=	new JButton("< Back");
						
						jbtn.setName("selectimagesback");
						
						jbtn.addActionListener(this);
						pnl.add(jbtn,"3,0");
										
						jbtn				=	new JButton("Next >");
						
						jbtn.addActionListener(new ActionListener(){
							
							public void actionPerformed(ActionEvent ae){
								
								Object obj	=	groups.getSelectedItem();
								if(obj instanceof com.torberel.client.group.ImageGroup){
									// Covers a group shown as selected while the order holds none,
									// for example after a reopened order's group was preselected
									// but never confirmed.
									if(order.getOrderGroup() == null){
										String msg	=	"<html>Please select a groups of images to order " +
														"<p>from the dropdown box.";
														
										SwingUtils.showMessageLater(jDialog,msg,
											"Select Group",JOptionPane.WARNING_MESSAGE);
										return;
									}
									
									
									int imgCount	=	((com.torberel.client.group.ImageGroup)obj).getImageList().size();
									int mod	=	-1;
									
									try{
										// An unset or non-numeric images-per-sheet value leaves
										// mod at -1, which skips the check, as do standard orders.
										mod	=	Integer.parseInt(order.getProofBookImagesPerPage());
									}
									catch(Exception e){}
									
									if((mod != -1) && order.isProofBookOrder()){
										
										// Worked case: 20 images at 6 per sheet leave a remainder
										// of 2, so the message offers room for 6 - 2 = 4 more
										// images.
										int remainder	=	imgCount%mod;
										if(remainder != 0){
										
											String msg	=	new StringBuffer("<html>Please Note: There is room on the last page of the " +
															"<p>proof portfolio for ").append(String.valueOf(mod-remainder)).append(" more images. Do you want " +
															"<p>").append("to continue?").toString();
											
											// "No" is at index 0, so only n == 0 stops; closing
											// the prompt returns CLOSED_OPTION (-1) and the order
											// continues.
											String[] options	=	{"No", "Yes"};
											
											int n	=	JOptionPane.showOptionDialog(jDialog,msg,
														"Room for more",JOptionPane.YES_NO_OPTION,
														JOptionPane.INFORMATION_MESSAGE,null,options,options[1]);
											
											if(n == 0){ //"No"
												return;
											}
										}
										
									}
									
									
									
									order.setOrderGroup((com.torberel.client.group.ImageGroup)obj);
									// The group is set again from the combo before moving on; the
									// submit page reads it through the order.
									showPage(buildSubmitOrder());
								}
								else{
									String msg	=	"<html>Please select a groups of images to order " +
													"<p>from the dropdown box.";
														
									SwingUtils.showMessageLater(jDialog,msg,
										"Select Group",JOptionPane.WARNING_MESSAGE);
								}
							}
						});
						
						pnl.add(jbtn,"5,0");
						
						page.add(pnl,"1,14,7,14");
						
						return page;
						
					}				
		
				
			/**
			*Returns a panel containing a text representation of the selected proof order.
			*The panel has buttons for 'SAVE TO TEXT FILE' and 'CLOSE'
			*/
				private JPanel buildOrderPreview(){
					
					// The two 0.5 columns share the width left over, centring the two buttons in
					// columns 2 and 4 of row 5.
					double[][] size	=	{	{10, 0.5, 150, 30, 90, 0.5, 10},
												{10, 45, 15, TableLayout.FILL, 15, 30, 10}}; 
					
														
					JPanel page			=	new JPanel(new TableLayout(size));
								
					page.add(new JLabel("<html><font size=5><b>Order Summary"),"1,1,5,1");

			
					JEditorPane editor	=	new JEditorPane("text/html","");
					editor.setEditable(false);

					StringBuffer buff	=	new StringBuffer("<html>");
						
					// The description lines are joined with <br> for the HTML pane;
					// writeOutOrderPreview asks for the same description with false and joins the
					// lines with newlines.
					Iterator itr		=	order.getOrderDescription(true, imageMain1.bIsMillersPostLabServerChange).iterator();
					while(itr.hasNext()){
						buff.append(new StringBuffer().append((String)itr.next()).append("<br>").toString());
					}
					
					editor.setText(buff.toString());

					page.add(new JScrollPane(editor),"1,3,5,3");

					
					JButton	jbtn	=	new JButton("Save To Text File");
					jbtn.setName("savetotextfile");
					jbtn.addActionListener(this);
					
					page.add(jbtn,"2,5");
					
					jbtn			=	new JButton("Close");
					jbtn.setName("closesummarydialog");
					jbtn.addActionListener(this);
					
					page.add(jbtn,"4,5");
					
					
					
					return page;
					
				}//end of buildOrderPreview
				
				
			/**
			*Shows the order summary for the order.
			*/
				private void showOrderPreview(){

										
					// On Mac the summary dialog is modeless; elsewhere it is modal, so setVisible
					// below blocks until it closes.
					boolean	modal	=	true;
					
					if(com.torberel.utils.SystemPreferences.isMac){
						modal	=	false;
					}
					
					// A new dialog owned by jDialog is made for each preview, and summaryDialog is
					// replaced, so the "closesummarydialog" button disposes the latest one.
					summaryDialog	=	new JDialog(jDialog,"Proof Order Summary",modal);
					
					summaryDialog.addWindowListener(new java.awt.event.WindowAdapter(){
						
						public void windowClosing(WindowEvent we){
							summaryDialog.dispose();
						}
						
					});							

					summaryDialog.getContentPane().add(buildOrderPreview());
					summaryDialog.setResizable(false);					
					summaryDialog.setSize(400,410);
						
					summaryDialog.setLocationRelativeTo(jDialog);
					
					summaryDialog.setVisible(true);
					
				}//end of showOrderPreview
				
				
				/**
				*Writes out this orders instructions to a text file
				*given the user's path. The method prompts the user
				*for the path to save the file.<br>
				*<b>Multi-Threaded Issues:</b> Called on the AWT thread
				*/
					private void writeOutOrderPreview(){
					
						LPFileChooser	chooser	=	new LPFileChooser(lastFileAccessed);
						chooser.setMultiSelectionEnabled(false);
						// Cancelling the chooser does nothing; only an approved choice goes on to
						// the checks below.
						if(chooser.showSaveDialog(jDialog) == JFileChooser.APPROVE_OPTION){
						
							File file	=	chooser.getSelectedFile();	
							if(file == null){
								SwingUtils.showMessageLater(jDialog,"Please enter file name",
									"Please select the folder and enter a file name",
									JOptionPane.WARNING_MESSAGE);
								return;
							}
							// Choosing a folder is refused, but the folder becomes the next start
							// location so the user can then type a name inside it.
							if(file.isDirectory()){
								
								String msg	=	"Please select a folder and enter a file name.";
								SwingUtils.showMessageLater(jDialog,msg,
									"File name",JOptionPane.WARNING_MESSAGE);
								lastFileAccessed = file;
								return;
							}
							
							
							//checking to see if the text file has the fileType .txt.
							// If it does not, add it. 
							if (!file.getAbsolutePath().endsWith(".txt")) {
								// "summary" becomes "summary.txt" in the same folder; the check is
								// case-sensitive, so "notes.TXT" becomes "notes.TXT.txt".
								file = new File(file.getParentFile(), file.getName() + ".txt");
							}
							
							//check to see if the file exists. If it does, return.
							if (file.isFile() && file.exists()) {
								SwingUtils.showMessageLater(jDialog, "A file with this name already exists. Please enter a different name.",
													"File exists", JOptionPane.WARNING_MESSAGE);
								// An existing file is never overwritten; the chooser will reopen
								// at it so the user can pick another name beside it.
								lastFileAccessed = file;
								return;
							}
							
						
							
							OutputStreamWriter	writer = null; 
							try{
								// FileWriter encodes with the platform's default charset; if
								// opening fails, writer stays null and the close block below skips
								// it.
								writer	=	new java.io.FileWriter(file);
								Iterator itr	=	order.getOrderDescription(false, imageMain1.bIsMillersPostLabServerChange).iterator();
								
								while(itr.hasNext()){
									// Each description line is written followed by "\n".
									writer.write(new StringBuffer().append((String)itr.next()).append("\n").toString());	
								}
								
								
							}
							catch(Exception e){
						
									String msg	=
									new StringBuffer("<html>There was a problem writing out the order " +
													"<p>summary. Please try again. If this problem persists, " +
													"<p>please report it to Northwind Imaging Inc.<p><p>")
												    .append(e.toString()).toString();
												   
									SwingUtils.showMessageLater(jDialog,msg,
															"Error writing file",JOptionPane.ERROR_MESSAGE);
							}
							
							// Closing has its own try so it runs after both a good write and a
							// failed one; errors on flush or close are reported.
							try{
								if(writer != null){
									writer.flush();
									writer.close();
								}
							}
							catch(IOException io){
								String msg	=
								new StringBuffer("<html>There was a problem writing out the order " +
												"<p>summary. Please try again. If this problem persists, " +
												"<p>please report it to Northwind Imaging Inc.<p><p>")
											    .append(io.toString()).toString();
								SwingUtils.showMessageLater(jDialog,msg,
														"Error writing file",JOptionPane.ERROR_MESSAGE);
							}
								
						}
										
						
					}//end of writeOutOrderPreview
				
				
			/**
			*Returns a new panel for completing the order (order summary preview
			*and transmit method)...must be added to the JDialog and then
			*validated and repainted.
			*/
				private JPanel buildSubmitOrder(){
					
					double		r	=	25,	//enter rows in the group layout as "rows"="2*rows"
								s	=	10;	//enter spaces in the layout as "spaces"="2*spaces"					

							
					double[][] size1;							
					if (imageMain1.bIsMillersPostLabServerChange) {
						double[]col	=	{10, 0.5, 200, 0.5, 10};
						// Flag layout: drop-ship box (3), color-correction box (5), preview button
						// (7), transmit label (9), transmit panel (10), buttons (12).
						double[]row	=	{10, 45, s, r, s, 30, r, 30, 32, r, TableLayout.FILL, 10, 30, 10};
						size1 = new double[2][];
						size1[0] = col;
						size1[1] = row;						
					} else {
						double[]col	=	{10, 0.5, 200, 0.5, 10};
						// Catalog layout: preview button (3), transmit label (5), transmit panel
						// (6), buttons (8).
						double[]row	=	{10, 45, s, 30, s, 32, TableLayout.FILL, 10, 30, 10};
						size1 = new double[2][];
						size1[0] = col;
						size1[1] = row;						
					}
					JPanel page		=	new JPanel(new TableLayout(size1));
					
					String	strTitle	=	"<html><font size=5><b>Complete Proof Order";
					
					if(com.torberel.utils.SystemPreferences.isMac){
						strTitle	=	"<html><font size=4><b>Complete Proof Order";
					}
							
					page.add(new JLabel(strTitle),"1,1,3,1");
						
					if (imageMain1.bIsMillersPostLabServerChange) {
			
						// Stored in the field because the drop-ship dialog's Cancel and close
						// handlers untick this box.
						dropShipCheck		=	new JCheckBox("<html>Ship this order directly to my customer");
						dropShipCheck.setName("dropshipcheckbox");
						dropShipCheck.addActionListener(this);
						// setSelected fires no action, so reopening an order that ships directly
						// does not reopen the drop-ship dialog.
						dropShipCheck.setSelected(order.getDropShip());
						page.add(dropShipCheck,"1,3,3,3");
					
						//provide user the ability to print out the images without
						//color correction
						
							String str	=	"<html>Please print files without additional color / density " +
										"adjustments by the lab.";
	
							JCheckBox jCheck	=	new JCheckBox(str);
							jCheck.setName("checkprintwithoutcorrection");
							jCheck.addActionListener(this);
							jCheck.setSelected(order.getSkipColorCorrection());
							page.add(jCheck,"1,5,3,5");
					}
					JButton	jbtn		=	new JButton("Preview Order Summary");
					
					jbtn.setName("showordersummarypreview");
					jbtn.addActionListener(this);
					
					
					if (imageMain1.bIsMillersPostLabServerChange) {
						page.add(jbtn,"2,7");
					} else {
						page.add(jbtn,"2,3");
					}
					
					if (imageMain1.bIsMillersPostLabServerChange) {
						page.add(new JLabel("<html><font size=4><b>Transmit Order Method :"),"1,9,3,9");
					} else {
						page.add(new JLabel("<html><font size=4><b>Transmit Order Method :"),"1,5,3,5");
					}
					
					double		b	=	5,
								col1	=	200,
								col2	=	30;

					// Wider label and unit columns when SystemPreferences.isV3 or isMac is set.
					if(com.torberel.utils.SystemPreferences.isV3 || com.torberel.utils.SystemPreferences.isMac){
						col1	=	240;
						col2	=	40;
					}
					

					// Inner grid: the upload radio in row 1, the CD radio in row 3, and the size
					// line in row 4 with the field in column 2 and "MB" in column 3.
					double[][] size2	=	{	{b, col1, 40, col2, TableLayout.FILL, b},
												{b, 40, 5, 15, 20, b}};
															
					JPanel jpSubmitType					=	new JPanel(new TableLayout(size2));
					
					// Size limit in megabytes, default 700; its enabled state follows the transmit
					// choice.
					final JTextField jStorageText	=	new JTextField("700");					
					jpSubmitType.add(jStorageText,"2,4");	
						jStorageText.setToolTipText(
							"<html>The size of the media (storage device), you are going to put the order file on. " +
							"<p>We will create multiple order files if the size of " +
							"<p>the order will not fit on the size of the media you specify.");


					String	strOptions[]			=	{"Megabytes",	"Gigabyte(s)"};
					JComboBox jcombo				=	new JComboBox(strOptions);
					
					jpSubmitType.add(new JLabel("MB"),"3,4");
					jpSubmitType.add(new JLabel("       Make order files no bigger than: "),"1,4");
					
					
					
					ButtonGroup bGroup	=	new ButtonGroup();
					
					final JRadioButton	jRadio	=	new JRadioButton("Upload through the Internet.");
					
					jRadio.addActionListener(new ActionListener(){
					
						public void actionPerformed(ActionEvent ae){
							// Upload turns the field off (not selected becomes false) and the CD
							// choice turns it on, because the ButtonGroup keeps only one of the
							// two selected.
							jStorageText.setEnabled(!jRadio.isSelected());
						}
					
					});
					
					jpSubmitType.add(jRadio,"1,1,4,1");
					bGroup.add(jRadio);
					
					final JRadioButton	jRadio2	=	new JRadioButton("Output compressed order file(s) (to put on CD).");
					jRadio2.addActionListener(new ActionListener(){
						
						public void actionPerformed(ActionEvent ae){
							jStorageText.setEnabled(jRadio2.isSelected());
						}
					
					});
					jRadio2.setToolTipText("This option will output a compressed order " +
						"file that you can put on a CD (or other storage device) to bring to your lab");
					
					jpSubmitType.add(jRadio2,"1,3,4,3");
					bGroup.add(jRadio2);
					
					// CD output is the default; setSelected fires no action, so the field is
					// enabled explicitly.
					jRadio2.setSelected(true);
					jStorageText.setEnabled(true);
					
					if (imageMain1.bIsMillersPostLabServerChange) {
						page.add(jpSubmitType, "1,10,3,10");
					} else {
						page.add(jpSubmitType,"1,6,3,6");
					}
					
					double[][] size3	=	{	{TableLayout.FILL, 80, 5, 95, 5, 105},
												{TableLayout.FILL}};											
					
					JPanel pnl			=	new JPanel(new TableLayout(size3));									
									
					jbtn				=	new JButton("Close");
					
					jbtn.setName("close");

					
					jbtn.addActionListener(this);
					pnl.add(jbtn,"1,0");	
									
									
					jbtn				=	new JButton("< Back");
					
					jbtn.setName("backfromcreateorder");

					
					jbtn.addActionListener(this);
					pnl.add(jbtn,"3,0");
									
									
					jbtn	=	new JButton("Complete");
					jbtn.addActionListener(new ActionListener(){
						
						public void actionPerformed(ActionEvent ae){
							
							// For upload the size is not read and max stays -1; for CD the text
							// must parse as an int, so "650" passes while "4.7" or "1GB" show the
							// error and stop.
							boolean bUpload		=	jRadio.isSelected();
							int max				=	-1;
							
							if(!bUpload){
								
								try{
									max				=	Integer.parseInt(jStorageText.getText());
								}
								catch(NumberFormatException excep){
									SwingUtils.showMessageLater(jDialog,"<html>Please use whole numbers only for the storage media size. " +
																		"<p>(No letters or decimal points)",
														"Use whole numbers",JOptionPane.ERROR_MESSAGE);
									return;
								}
							}
							
														
							buildOrderFile(bUpload,max);
						}
					});
					

					pnl.add(jbtn,"5,0");
					
					
					if (imageMain1.bIsMillersPostLabServerChange) {
						page.add(pnl, "1,12,3,12");
					} else {
						page.add(pnl,"1,8,3,8");
					}
					
					
					return page;
					
				}//end of buildSubmitOrder

				
		
		/**
		*Puts the panel in the center of the jDialog.<br>
		*<b>NOTE:</b> - validates and repaints the jPanel
		*/
			private void showPage(JPanel pnl){
				
				//remove panel from previous pane
				Container c				= jDialog.getContentPane();
				// The content pane is cleared and the new page put in the centre each time, so
				// only one page is ever shown; validate lays it out and repaint draws it.
				c.setLayout(new BorderLayout());
				c.removeAll();
				c.add(pnl,BorderLayout.CENTER);
				c.invalidate();
				c.validate();
				
				jDialog.repaint();
								
			}//end of showPage


					
			/**
			*returns an array of proof orders for the current open
			* project
			*/
				private ArrayList openAllProofOrders(){
					ArrayList list	=	new ArrayList();
					// Each file in the folder is tried as an order; a file that fails to load is
					// logged to standard error and skipped, so the rest still load. File.listFiles
					// gives no set order, so the combo order can vary.
					File[] files	=	getProofOrderDir().listFiles();
					for(int ct=0;ct<files.length;ct++){
						try{
							ProofOrder mpo	=	new ProofOrder(files[ct],this);
							list.add(mpo);
						}
						catch(Exception e){
							System.err.println(new StringBuffer("Could not open a proof order file ").append(e).toString());
						}
						
					}
					return list;
					
				}
			
				
			/**
			 * 
			 * @param bUpload Indicates whether the order file is to uploaded to the server
			 * @param maxOrderFileSize The maximum order file size in Megabytes
			 */
				private void buildOrderFile(boolean bUpload, int maxOrderFileSize){

					// The order data is built from the order's data map; the flag picks
					// MillersOrderData so it can be cast for the matching builder below.
					OrderData oData = null;
					if (imageMain1.bIsMillersPostLabServerChange) {
						oData = new MillersOrderData(order.getOrderDataMap());
					} else {
						oData =	new OrderData(order.getOrderDataMap());
					}
							
					// The drop-ship address is copied only when drop ship is on; otherwise the
					// order data gets none of these fields.
					if(order.getDropShip()){

						//set the drop ship values
						oData.setDropShipAddress1(order.getDSAddress1());
						oData.setDropShipAddress2(order.getDSAddress2());
						oData.setDropShipCity(order.getDSCity());
						oData.setDropShipName(order.getDSName());
						oData.setDropShipState(order.getDSState());
						oData.setDropShipZip(order.getDSZip());
					}
							

					// The size limit is set only for CD output; the -1 passed for uploads never
					// reaches the order data.
					if(!bUpload){
						
						oData.setMaxOrderFileSize(maxOrderFileSize);
						
					}
										
					
					
				if (imageMain1.bIsMillersPostLabServerChange) {
					final BuildMillersProofOrderFile orderFile	=	new BuildMillersProofOrderFile(
									imageMain1,
									bUpload,
									(MillersOrderData)oData,
									jDialog,
									order	);
					
					// The listener is registered before start, so orderFileReadyForUpload reaches
					// this object.
					orderFile.addUploadListener(this);
					// A separate thread starts the builder and waits on it, so the event thread is
					// not held while the order file is made.
					Thread t	=	new Thread(new Runnable(){
			
						public void run(){
							orderFile.start();
							
							try{
								orderFile.join();
							}
							catch(Exception ioe){
								
								String	msg	=	"<html>There was an error creating your order. Please restart the <p>" +
											"application and try again. If this problem persists, please <p>" +
											"contact Northwind Imaging (see www.northwind-imaging.example for contact info) <p>" +
											"and we will assist you in finding and fixing the problem. <p>" +
											"Please reference the error : <p><p>" +
											ioe.toString();
									
								
								SwingUtils.showMessageLater(jDialog,msg,
										"Could Not Create Proof Order!",JOptionPane.ERROR_MESSAGE);
								
							}
							
							// A finished build closes the wizard; a cancelled one leaves it open
							// on the submit page so the user can go back or try again.
							if(!orderFile.getOrderCanceled()){
								close();	
							}
													
						}

					});
					
					t.start(); //start the order thread

					
				} else {
					
					try{
										
						// Only this builder's constructor is caught for IOException here; a
						// failure shows the error and closes the wizard without starting a thread.
						final BuildProofOrderFile orderFile	=	new BuildProofOrderFile(
							imageMain1,
							bUpload,
							oData,
							jDialog,
							order
						);
									
					
						orderFile.addUploadListener(this);
				
						Thread t	=	new Thread(new Runnable(){
					
							public void run(){
								orderFile.start();
								
								try{
									orderFile.join();
								}
								catch(Exception ioe){
									
									String	msg	=	"<html>There was an error creating your order. Please restart the <p>" +
												"application and try again. If this problem persists, please <p>" +
												"contact Northwind Imaging (see www.northwind-imaging.example for contact info) <p>" +
												"and we will assist you in finding and fixing the problem. <p>" +
												"Please reference the error : <p><p>" +
												ioe.toString();
										
									
									SwingUtils.showMessageLater(jDialog,msg,
												"Could Not Create Proof Order!",JOptionPane.ERROR_MESSAGE);
									
								}
								
								if(!orderFile.getOrderCanceled()){
									close();	
								}
														
							}
				
						});
					
						t.start(); //start the order thread
										
					}
					catch(java.io.IOException ioe){
				
						String	msg	=	"<html>There was an error creating your order. Please restart the <p>" +
										"application and try again. If this problem persists, please <p>" +
										"contact Northwind Imaging (see www.northwind-imaging.example for contact info) <p>" +
										"and we will assist you in finding and fixing the problem. <p>" +
										"Please reference the error : <p><p>" +
										ioe.toString();
							

						SwingUtils.showMessageLater(jDialog, msg,
									"Could Not Create Proof Order!", JOptionPane.ERROR_MESSAGE);
						
						this.close();
					}				
					
				} //end else

				
			}//end of buildOrderFile
			
			
			/**
			*Called when an order file is ready for upload or transfer to CD
			*@param orderFile	The order file
			*@param oData		The order data
			*/
				public void orderFileReadyForUpload(File orderFile, OrderData oData){
				
					// The wizard is hidden before the uploader starts, then disposed once the
					// uploader thread has been started.
					jDialog.setVisible(false);
				
					if (imageMain1.bIsMillersPostLabServerChange) {
						MillersOrderData moData = (MillersOrderData) oData;
						// The uploader is given the project's lab, the order file and, with the
						// flag set, the typed order data.
						UploadMillersProofOrder umo	=	new UploadMillersProofOrder(iProj.getLab(), imageMain1, orderFile, moData);
						umo.start(); //spawn new thread
					} else {
						UploadOrder uploadOrder	=	new UploadOrder(iProj.getLab(), imageMain1, orderFile);
						uploadOrder.start(); //spawn new thread
					}
					
					close();
					
				}//end of orderFileReadyForUpload
			
			
		/**
		*Failed generation
		*
		*/
			public void orderFileGenerationFailed(int statusCode, OrderData oData){
				return;
			}
			

		/**
		*Shows the drop ship JDialog
		*/
			private void showDropShip(){
							
				// Modeless on Mac, modal elsewhere, matching the summary dialog.
				boolean	modal	=	true;
				
				if(com.torberel.utils.SystemPreferences.isMac){
					modal	=	false;
				}
				
				dropShipDialog	=	new JDialog(jDialog,"Drop Ship Information",modal);

				dropShipDialog.addWindowListener(new java.awt.event.WindowAdapter(){
					
					// Closing the window counts as Cancel: the flag is cleared and saved, and the
					// check box is unticked.
					public void windowClosing(WindowEvent we){
						cancelDropShip();
						dropShipCheck.setSelected(false);
						dropShipDialog.dispose();
					}
					
				});
								
				dropShipDialog.getContentPane().add(buildDropShipInfo());
				dropShipDialog.setResizable(false);					
				dropShipDialog.setSize(450,425);
						
				dropShipDialog.setLocationRelativeTo(jDialog);
					
				dropShipDialog.setVisible(true);
				
			}


			
			
			final void cancelDropShip(){
				// Clears only the flag and saves; the typed address stays on the order, so ticking
				// the box again refills the fields.
				order.setDropShip(false);
				saveOrder();
				
				// The dialog may never have been opened, for example when a reopened order that
				// ships directly has its box unticked.
				if(dropShipDialog != null){
					dropShipDialog.dispose();
				}
				
				
			}
			
			
			/**
			*Returns a JComboBox that contains the groups for the
			*project. The combo box always includes the 'All' group.<br>
			*<b>Note:</b> The 'Ungrouped' group is left out.
			*/
				private JComboBox getGroupCombo(){
					
					Object[] groups	=	iProj.getLightTableGroups();
					JComboBox jcomb	=	new JComboBox();	
					
					
					jcomb.addItem(iProj.getAllGroup());
					
					for(int ct=0;ct<groups.length;ct++){

						if(!"Ungrouped".equals(groups[ct].toString())){
							jcomb.addItem(groups[ct]);
						}
					}	
							
					return jcomb;
					
				}//end of getGroupCombo

				
			public void insertUpdate(DocumentEvent e){
				// All three document events go to updateText, so every insertion, removal or
				// attribute change stores the field's full text.
				updateText(e);
			}
			
			public void removeUpdate(DocumentEvent e){
				updateText(e);
			}
			
			public void changedUpdate(DocumentEvent e){
				updateText(e);
			}
				
				
		/**
		*Used to update text fields
		*/
			private void updateText(DocumentEvent e){
				

				// Each document registered with this listener gets a "name" property when its
				// field is created; one without it throws at once, so new text fields must set it
				// too.
				String name	=	(String)e.getDocument().getProperty("name");		
				
				if(name == null){
					throw new NullPointerException("THE NAME OF A TEXT FIELD WAS NOT DEFINE FOR A DOCUMENT LISTENER");		
				}	
				
				String text	=	null;
				
				try{
					// The whole text is read on each edit, so typing "Smith" stores "S", "Sm" and
					// so on, ending with "Smith".
					text	=	e.getDocument().getText(0,e.getDocument().getLength());
				}
				catch(BadLocationException ble){

						SwingUtils.showMessageLater(jDialog,
							new StringBuffer("<html>There was a problem saving your preferences. " +
											"<p>Please notify Northwind Imaging of the folloing error : " +
											"<p><p>").append(ble).toString(),
									"Error",JOptionPane.ERROR_MESSAGE);
						return;
				}
				
				
				// Only the in-memory order changes, with no save; unknown names fall through and
				// are ignored.
				if(name.equals("participantslastnames")){
					order.setLastName1(text);
				}
				
				else if(name.equals("participantslastnames2")){
					order.setLastName2(text);
				}
				
				else if(name.equals("eventcity")){
					order.setEventCity(text);
				}
				
				else if(name.equals("eventtextline1")){
					order.setEventTextLine1(text);
				}
				else if(name.equals("eventtextline2")){
					order.setEventTextLine2(text);
				}
				else if(name.equals("eventtextline3")){
					order.setEventTextLine3(text);
				}
				
				
				else if(name.equals("setdsname")){
					order.setDSName(text);
				}
				
				else if(name.equals("setdsaddress1")){
					order.setDSAddress1(text);
				}
				
				else if(name.equals("setdsaddress2")){
					order.setDSAddress2(text);
				}
				
				else if(name.equals("setdscity")){
					order.setDSCity(text);
				}
				
				else if(name.equals("setdszip")){
					order.setDSZip(text);
				}
				
			}

			public void actionPerformed(ActionEvent e){
			
				// Every source registered with this listener is given a name, because a null name
				// would fail on the first equals below.
				String	s	 		=	((Component)e.getSource()).getName();
				// The action command is used only to pick out the catalog radio buttons, whose
				// names are not fixed strings.
				String command 		= e.getActionCommand();
				
				//set proof order size
				if (imageMain1.bIsMillersPostLabServerChange) {
					
					// Size radio buttons in flag mode clear the proof-book flag and store the size
					// string; control then goes on to the second chain, which matches none of
					// these names.
					if(s.equals("4x5proofs")){
						order.setAsProofBook(false);
						order.setOrderSize("4x5");
						saveOrder();
					}
					else if(s.equals("3.5x5proofs")){
						order.setAsProofBook(false);
						order.setOrderSize("3.5x5");
						saveOrder();
					}
					else if(s.equals("4x6proofs")){
						order.setAsProofBook(false);
						order.setOrderSize("4x6");
						saveOrder();
					}
					else if(s.equals("5x7proofs")){
						order.setAsProofBook(false);
						order.setOrderSize("5x7");
						saveOrder();
					}
					else if(s.equals("5x5proofs")){
						order.setAsProofBook(false);
						order.setOrderSize("5x5");
						saveOrder();
					}
					else if(s.equals("portfolioproofs")){
						// The portfolio choice stores "Portfolio" as the size and sets the
						// proof-book flag, which sends Next to portfolio options.
						order.setOrderSize("Portfolio");
						order.setAsProofBook(true);
						saveOrder();
					}
				} else if(command.equals("radioButton")){
					// Splits "desc?id" at the first '?': "8x10?3" gives "8x10" and "3".
					String desc = s.substring(0, s.indexOf("?"));
					String id = s.substring(s.indexOf("?") + 1);
					order.setOrderSize(desc);
					order.setOrderSizeId(id);
					order.setAsProofBook(false);
					saveOrder();				
				}
				
				// This second chain runs for every event, including those the size branch above
				// already handled.
				if(s.equals("close")){
					close();
				}
				else if(s.equals("buildpageone")){
					showPage(buildProofOrderMain());
				}				
				
				// Portfolio Proof Book
				else if(s.equals("imagespersheet")){
					String num	=	(String)((JComboBox)e.getSource()).getSelectedItem();
					order.setProofBookImagesPerPage(num);
					saveOrder();
				}
				
				else if(s.equals("proofbackgroundimage")){
					
					String	val	=	(String)((JComboBox)e.getSource()).getSelectedItem();

					// A null value, from clearing the combo, is ignored. Names are mapped back to
					// keys by a linear search in which the last match wins, and a name with no
					// match stores "".
					if(val != null){
						String key	=	"";
						ArrayList images = iProj.getAllGroup().getImageDataList();
						for(int i=0;i<images.size();i++){
							String name	=	((ImageData)images.get(i)).getName();
							if(val.equals(name)){
								key	=	((ImageData)images.get(i)).getID();
							}
						}
						
						order.setProofBookBackgroundImage(key);
						saveOrder();
						return;
					}
				}
				
				else if(s.equals("proofalbumoptions")){
					String	val	=	(String)((JComboBox)e.getSource()).getSelectedItem();
					order.setProofBookAlbumOptions(val);
					saveOrder();
				}
				
				else if(s.equals("proofprintfilenames")){
					order.setProofBookInsertFileNames(((JCheckBox)e.getSource()).isSelected());
					saveOrder();
				}
				
				else if(s.equals("proofprintborder")){
					order.setPrintBorderAroundImages(((JCheckBox)e.getSource()).isSelected());
					saveOrder();
				}
				
				else if(s.equals("proofshowpagetwo")){
					showPage(buildProofingOptions());
				}
				else if(s.equals("showeventinformation")){
					showPage(buildEventInformation());
				}
				
				
				//Event Information Page
				else if(s.equals("eventmonthofyear")){
					String	val	=	(String)((JComboBox)e.getSource()).getSelectedItem();					
					order.setEventMonth(val);
					saveOrder();
				}
				
				else if(s.equals("eventdayofmonth")){
					String	val	=	(String)((JComboBox)e.getSource()).getSelectedItem();
					order.setEventDay(val);
					saveOrder();
				}
				
				else if(s.equals("eventyear")){
					String	val	=	(String)((JComboBox)e.getSource()).getSelectedItem();
					order.setEventYear(val);
					saveOrder();
				}
				
				else if(s.equals("eventstate")){
					String	val	=	(String)((JComboBox)e.getSource()).getSelectedItem();
					order.setEventState(val);
					saveOrder();
				}
				
				else if(s.equals("saveandclose")){
					saveOrder();
					close();
				}
				
				else if(s.equals("backtoportfoliooptions")){
					saveOrder();
					// Saves before leaving, so text typed on the event page is kept.
					showPage(buildPortfolioOptions());
				}
				
				else if(s.equals("saveordershowselectimages")){
					saveOrder();
					showPage(buildSelectImages());
				}
				
				
				//standard proof options
				else if(s.equals("digitalframe")){
					String	val	=	(String)((JComboBox)e.getSource()).getSelectedItem();
					order.setDigitalFrameType(val);
					saveOrder();
				}
				else if(s.equals("stdinsertstudiologo")){
					order.setInsertStudioLogo(((JCheckBox)e.getSource()).isSelected());
					saveOrder();
				}
				else if(s.equals("stdinsertfilename")){
					order.setInsertProofFileName(((JCheckBox)e.getSource()).isSelected());
					saveOrder();
				}
				else if(s.equals("stdinsertproofwatermark")){
					order.setUseWatermark(((JCheckBox)e.getSource()).isSelected());
					saveOrder();
				}
				else if (s.equals("stdlustrecoating")) {
					order.setUseLustreCoating(((JCheckBox) e.getSource()).isSelected());
					saveOrder();
				}
				else if (s.equals("stdsmallprinttexture")) {
					order.setUseSmallPrintTexture(((JCheckBox) e.getSource()).isSelected());
					saveOrder();
				}
				
				else if(s.equals("stdshowbuildpagetwo")){
					showPage(buildProofingOptions());
				}
				
				else if(s.equals("stdshowselectimages")){
					showPage(buildSelectImages());
				}
				
				//drop ship
				else if(s.equals("dsstate")){
					String	val	=	(String)((JComboBox)e.getSource()).getSelectedItem();
					order.setDSState(val);
					saveOrder();
				}
				
				else if(s.equals("selectimagesback")){
					// Back from image selection mirrors the Next on proofing options: portfolio
					// orders return to the event page, others to standard proof options.
					if(order.isProofBookOrder()){
						showPage(buildEventInformation());
					}
					else{
						showPage(buildStandardProofInfo());
					}
				}
				
				//save text file
				else if(s.equals("savetotextfile")){
					writeOutOrderPreview();	
				}
				else if(s.equals("closesummarydialog")){
					// This button exists only inside a preview dialog, so summaryDialog is set
					// when it is clicked.
					summaryDialog.dispose();
				}

				
				else if(s.equals("dropshipcheckbox")){
					// Ticking stores and saves the flag and opens the address dialog; unticking
					// saves and then calls cancelDropShip, which saves again.
					boolean b	=	((JCheckBox)e.getSource()).isSelected();
					order.setDropShip(b);
					saveOrder();
										
					if(b){
						showDropShip();
					}					
					else{
						cancelDropShip();
					}
				}
				
				else if(s.equals("checkprintwithoutcorrection")){
					boolean b	=	((JCheckBox)e.getSource()).isSelected();	
					order.setSkipColorCorrection(b);
					saveOrder();
				}
				
				else if(s.equals("showordersummarypreview")){
					showOrderPreview();
				}
				
				else if(s.equals("backfromcreateorder")){
					// Back from the submit page rebuilds image selection from the order's stored
					// group and cover.
					showPage(buildSelectImages());
				}
				
				else if(s.equals("cropimages")){
					order.setCropImages(((JCheckBox)e.getSource()).isSelected());
					saveOrder();
				}

			}

			public void windowClosing(WindowEvent we){
				// The title-bar close button disposes the wizard without saving; the other window
				// events are ignored.
				close();
			}
			
			public void windowOpened(WindowEvent we){}
			public void windowIconified(WindowEvent we){}
			public void windowDeiconified(WindowEvent we){}
			public void windowDeactivated(WindowEvent we){}
			public void windowClosed(WindowEvent we){}
			public void windowActivated(WindowEvent we){}
		
}//end of Proofing
