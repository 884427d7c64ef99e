/*
 * Shows a modal dialog listing the project's saved album-size to order-size correlations and its
 * do-not-order sizes, and lets the user delete correlations. The constructor loads the correlation
 * map and the no-order list through AlbumFiling, then inIt builds and shows the dialog; because
 * the dialog is modal, setVisible blocks the constructor until the dialog is disposed. Each
 * removal edits the shared map, writes it straight back to the lab correlations file and rebuilds
 * the table rows from the map. On close, the map and no-order list are handed to BuildAlbum only
 * if at least one removal happened.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.ImageSize;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import layout.TableLayout;

public class ImageOrderCorrelation extends JPanel {
	
	private JPanel listPane;
	private JPanel controlPane;
	private JPanel tablePane;
	public BuildAlbum buildAlbum1;
	private JScrollPane scrollPane;
	/**
	 * Keys are album sizes and values are order sizes; an entry keyed "UnOrderedList" is skipped
	 * when table rows are built.
	 */
	private Map mapCorrelations;
	private Map mapOrderData;
	private String strSelectedSize;
	/**
	 * Table rows as {album size, order size}, rebuilt from mapCorrelations by setupListVals; the
	 * selected table row indexes this array when a correlation is removed.
	 */
	private Object[][] objCorrelation;
	private JList jlLabSizes;
	private JList jlOrderSizes;
	private JList jlUnOrdered;
	private List lstUnOrdered;
	private JTable jtOrderTable;
	private JScrollPane jsTableScroll;
	private List lstOrderSizes = null;
	public JDialog jDialog = null;
	private List lstAvailablePrintSizes = null;
	private String strParent = null;
	private ImageMain imageMain1 = null;
	/**
	 * Set by removeCorrelation and checked by closeCorrelation, so BuildAlbum is only updated when
	 * something was deleted.
	 */
	private boolean bSomethingModified = false;
	
	public ImageOrderCorrelation (ImageMain imageMain, String strParent, BuildAlbum buildAlbum){
		this.buildAlbum1 = buildAlbum;
		this.strParent = strParent;
		imageMain1 = imageMain;
		mapCorrelations = AlbumFiling.openSizeCorrelations(BuildAlbum.getLabSizeCorrelationsFile(imageMain1.getProject()));
		lstUnOrdered = AlbumFiling.openNoOrderList(imageMain1.getProject());
		// Album-size list is taken from the correlation keys, so it also contains "UnOrderedList"
		// if that key is present.
		lstOrderSizes = new ArrayList(mapCorrelations.keySet());
		inIt();
	}
	
	private void inIt(){
		
		//get available sizes
		lstAvailablePrintSizes = new ArrayList();
		// Keeps only each size's description string, which is what the order-size list shows.
		Iterator itr = imageMain1.getProject().getAvailablePrintSizes(false).iterator();
		while (itr.hasNext()){
			lstAvailablePrintSizes.add(((ImageSize)itr.next()).getDescription());
		}
		
		//setup the dialog
		
		if (imageMain1.getAlbumMain().isInFullScreenAlbumDesigner())
		{
			jDialog = new JDialog (imageMain1.getAlbumMain().getFullScreenAlbumDesigner(), "Size Correlations", true);
		}
		else
		{
			jDialog = new JDialog (imageMain1, "Size Correlations", true);
		}
		
		// Closing with the window button goes through the same path as the Close button, so
		// changes still reach BuildAlbum.
		jDialog.addWindowListener(
				new WindowAdapter(){
					public void windowClosing(WindowEvent e){
						closeCorrelation();
					}
				});
		
		jDialog.setSize(240,450);
		
		Rectangle rBounds = imageMain1.getBounds();
		// Centres the 240x450 dialog over the main window using half of each dialog dimension (115
		// and 225); for a frame at x=100 with width 1000 the dialog's x is 100+500-115=485.
		jDialog.setLocation((int)(rBounds.getWidth()/2-115+rBounds.getX()), (int)(rBounds.getHeight()/2-225+rBounds.getY()));
                double margin = 10.0;
		// Row cells used below are 1 (title), 2 (instructions button), 4 (correlation table), 7
		// (Remove) and 9 (Close); the other rows are spacing.
		double size[][] = {
				{margin, 208, margin},//columns
				{margin, 55, 20, 5, 225, 5, 5, 35, 15, 35, margin}};//rows
		
		TableLayout tLayout = new TableLayout(size);
		
		jDialog.getContentPane().setLayout(tLayout);
		
		//first call to setup the size list setupListPanel
		setupListVals();
		setupListPane();
		setupTablePane();
		

		String strTitle = "<html>Album sizes correlated to order sizes.";
		jDialog.getContentPane().add(new JLabel(strTitle),"1,1");
		
		
		JButton jbtn = new JButton ("Correlation instructions");
		jbtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				String strMessage = "<html>Size correlations allow you to link a non-standard Album Size that is <p>not offered by your lab, to an Order Size that your lab does offer. <p>You will be prompted to link sizes when you try to add an image to a <p>mat that uses a non-standard print size.";
				if (imageMain1.getAlbumMain().isInFullScreenAlbumDesigner())
				{
					JOptionPane.showMessageDialog(jDialog, strMessage, "Correlation Instructions",
							JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(ImageMain.mainImageMain, strMessage, "Correlation Instructions",
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
		jDialog.getContentPane().add(jbtn, "1,2");
		
		
		jbtn = new JButton ("Remove Correlation");
		jbtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				removeCorrelation();
			}
		});
		jDialog.getContentPane().add(jbtn, "1,7");
		
		jbtn = new JButton ("Close");
		jbtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				
				closeCorrelation();
			}
		});
		jDialog.getContentPane().add(jbtn, "1,9");
		
		jDialog.validate();
		
		jDialog.setVisible(true);
	}
	
	
	
	/**
	 * With an empty map the array gets zero columns, so the loop never runs and the placeholder
	 * row is used instead. Example: 3 entries with one "UnOrderedList" key give a 3x2 array, x
	 * ends at 2, and the array is trimmed to 2 rows. If no real correlations remain, a single "No
	 * Correlations" row is shown so the table is never empty.
	 */
	private void setupListVals(){
		//first test for no data in maps
		int intCols;
		if (mapCorrelations.size() == 0){
			intCols = 0;
		}
		else{
			intCols = 2;
		}
		objCorrelation = new Object[mapCorrelations.size()][intCols];
		Iterator itr;
		Map.Entry me;
		int x =0;
		
		//get correlations data
		itr = mapCorrelations.entrySet().iterator();
		while (itr.hasNext()){
			me = (Map.Entry)itr.next();
			if (!((String)(me.getKey())).equals("UnOrderedList")){
				objCorrelation[x][0] = (me.getKey());
				objCorrelation[x][1] = (me.getValue());
				x++;
			}
		}
		if (x < objCorrelation.length){
			Object[][] objTrimmed = new Object[x][intCols];
			// Copies row references only; the trimmed array reuses the filled rows.
			System.arraycopy(objCorrelation, 0, objTrimmed, 0, x);
			objCorrelation = objTrimmed;
		}
		//check here for no data
		if (objCorrelation.length==0){
			objCorrelation = new Object[1][2];
			objCorrelation[0][0] = "No Correlations";
			objCorrelation[0][1] = "";
		}
	}
	
	/**
	 * Refreshes after a removal: rows are rebuilt from the map, and the old table's scroll pane is
	 * removed before a new table is added to the same cell, so two tables never sit in cell 1,4.
	 */
	private void updateComponents(){
		setupListVals();
		jlUnOrdered.setListData(lstUnOrdered.toArray());
		jDialog.getContentPane().remove(jsTableScroll);
		addJTable();
		jDialog.validate();
		jDialog.repaint();
	}
	
	private void addJTable(){
		
		//create the table
		Object[] objColumnNames = new Object[]{"Album Size",
				"Order Size"};
		// The table reads the row array it is given, so it has to be recreated whenever
		// objCorrelation is replaced.
		jtOrderTable = new JTable(objCorrelation, objColumnNames);
		
		
		//add table to pane
		jsTableScroll = new JScrollPane(jtOrderTable);
		jDialog.getContentPane().add(jsTableScroll,"1,4");
		jDialog.getContentPane().validate();
		jDialog.repaint();
	}
	
	/**
	 * Builds the album-size and order-size lists in listPane, each with its first entry selected,
	 * then calls addJTable, which puts the correlation table straight into the dialog's content
	 * pane at cell 1,4.
	 */
	private void setupListPane(){
		
		/*
		 * setup the list panel
		 * setup the table layout
		 *  
		 */
		listPane = new JPanel();
		listPane.setPreferredSize(new Dimension(480, 240));
                double margin = 5.0;
		double size[][] = {
				{margin, 130, 5, 130, 5, 195, margin},//columns
				{margin, 35, 170, margin}};//rows
		
		TableLayout tLayout = new TableLayout(size);
		
		listPane.setLayout(tLayout);
		listPane.setBorder(BorderFactory.createLoweredBevelBorder());
		
		
		
		
		//size label
		listPane.add(new JLabel("<html><font size=+1><b>Album Sizes"),"1,1");
		
		//album size list
		jlOrderSizes = new JList(lstOrderSizes.toArray());
		jlOrderSizes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jlOrderSizes.setSelectedIndex(0);
		JScrollPane jsScroll = new JScrollPane(jlOrderSizes);
		listPane.add(jsScroll,"1,2");
		
		listPane.add(new JLabel("<html><font size=+1><b>Order Sizes"),"3,1");
		
		//order size list
		jlLabSizes = new JList(lstAvailablePrintSizes.toArray());
		jlLabSizes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jlLabSizes.setSelectedIndex(0);
		jsScroll = new JScrollPane(jlLabSizes);
		listPane.add(jsScroll,"3,2");
		
		//correlations label
		listPane.add(new JLabel("<html><font size=+1><b>Correlations"),"5,1");
		
		//correlations list on right
		addJTable();
	}
	
	private void setupTablePane(){
		/* table pane
		 * setup the table layout
		 * add the do not order list
		 * 
		 */
		tablePane = new JPanel();
                double margin = 5.0;
		double size[][] = {
				{margin, 195, margin},//columns
				{0, 20, 150, margin}};//rows
		
		TableLayout tLayout = new TableLayout(size);
		
		tablePane.setLayout(tLayout);
		tablePane.setBorder(BorderFactory.createLoweredBevelBorder());
		
		
		//do not order list label
		tablePane.add(new JLabel("<html><b>Do Not Order List</b></html>"),"1,1");
		
		//unordered list
		jlUnOrdered = new JList(lstUnOrdered.toArray());
		jlUnOrdered.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane jsScroll  = new JScrollPane(jlUnOrdered);
		tablePane.add(jsScroll,"1,2");
		
		
		
		tablePane.validate();
	}
	
	
	/**
	 * Hands the edited map and no-order list to BuildAlbum only after a removal and only when a
	 * BuildAlbum was supplied, then disposes the dialog. lstUnOrdered is cast to ArrayList, so the
	 * list loaded from AlbumFiling must be one.
	 */
	public void closeCorrelation(){
		if (bSomethingModified){
			if (buildAlbum1!=null){
				buildAlbum1.resetCorrelations(mapCorrelations, (ArrayList)lstUnOrdered);
			}
		}
		jDialog.dispose();
	}
	
	/**
	 * getSelectedRow is -1 when nothing is selected, so the user is prompted instead. Otherwise
	 * the album size in the selected row is removed from the map and the map is saved at once, so
	 * the file changes even if the dialog is later closed by the window button.
	 */
	private void removeCorrelation(){
		if (jtOrderTable.getSelectedRow()==-1){
			if (imageMain1.getAlbumMain().isInFullScreenAlbumDesigner())
			{
				JOptionPane.showMessageDialog(jDialog, "Please select a size correlation.",
						"Select Size", JOptionPane.INFORMATION_MESSAGE);
			}
			else
			{
				JOptionPane.showMessageDialog(imageMain1, "Please select a size correlation.",
						"Select Size", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else{
			bSomethingModified = true;
			mapCorrelations.remove(objCorrelation[jtOrderTable.getSelectedRow()][0]);
			AlbumFiling.saveSizeCorrelations(mapCorrelations, BuildAlbum.getLabSizeCorrelationsFile(imageMain1.getProject()));
			updateComponents();
			
		}
	}
}
