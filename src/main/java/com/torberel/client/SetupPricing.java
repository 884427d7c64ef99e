/*
 * Modal dialog for managing price lists. It loads every list for the lab, shows them in a table on
 * the left and the prices of the chosen list on the right, and saves each edit as it happens.
 * Selecting a row, ticking a Show box, adding a list and removing a list all end in
 * setSelectedPriceList, which rebuilds the table model and the price panel. With the Edit/Order
 * option on, the chosen list is also stored as the project and lab default. Closing, by button or
 * by window, goes through close, which refreshes the order display and the pricing visibility as
 * needed.
 */
package com.torberel.client;

import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.PriceList;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import layout.TableLayout;

public class SetupPricing implements WindowListener, TableModelListener, 
	ActionListener, ListSelectionListener {
	
	public JDialog jDialog = null;
	private ImageMain imageMain1 = null;
	/**
	 * All price lists keyed by ID; addPriceList and removePriceList keep it in step with the
	 * table.
	 */
	private Map htPriceLists = null;
	private JTable jtPriceLists = null;
	private PriceList currentPriceList = null;
	
	/**
	 * Table row last picked by the user, or -1 when none; removePriceList refuses to act on -1.
	 */
	private int intSelectedRow = -1;
	private JScrollPane jScroll = null;
	private JScrollPane jScrollPrice = null;
	private String selectedPriceListID = null;
	private JPanel jpPriceList = null;
	private TableLayout layoutPriceList = null;
	/**
	 * Text of the price field when it gained focus, restored if the typed value does not parse.
	 */
	private String strCurrentPrice = null;
	private JLabel jlCurrentList = new JLabel();
	private DecimalFormat dFormat = new DecimalFormat("0.00");
	private boolean bSettingVals = false;
	private LabPrintLab lab = null;
	private MyTableCheckBoxModel tableModel = null;
	/**
	 * When true, the table gets a leading Show column and choosing a list saves it as the project
	 * and lab default; the three-argument constructor can turn this off.
	 */
	private boolean bShowEditOrderOption = true;
	private boolean bShowPackages = false;
	/**
	 * Set once the visibility checkbox is clicked, so close saves that preference and reloads the
	 * quick display.
	 */
	private boolean bUpdateImageEditor = false;
	private JCheckBox showPriceList = null;
	
	public SetupPricing( ImageMain imageMain, boolean showPackages ) {
		imageMain1 = imageMain;
		lab = imageMain.getLab();
		bShowPackages = showPackages;
		init();
	}
	
	public SetupPricing( ImageMain imageMain, boolean bShowEditOrderOption, boolean showPackages ) {
		imageMain1 = imageMain;
		lab = imageMain.getLab();
		this.bShowEditOrderOption = bShowEditOrderOption;
		bShowPackages = showPackages;
		init();
	}
	
	/**
	 * Loads the price lists, selects the project's price list and builds the dialog
	 * 
	 */
	private void init() {

		//set the default PriceList to the Project default
		selectedPriceListID = imageMain1.getProject().getProjectPreferences().getPriceListID();
		
		// Order matters here: the table and the map must exist before setPriceListsModel fills the
		// model, and buildDisplay creates jpPriceList and jScroll, which updateSelectedListPanel
		// uses.
		jtPriceLists = new JTable();
		htPriceLists = PriceList.loadPriceLists( lab );
		
		//now set the list Panel
		currentPriceList = (PriceList) htPriceLists.get( selectedPriceListID );
		
		//Listeners are set in this method
		setPriceListsModel();
		
		// buildDisplay ends by showing a modal dialog, so this call returns only once the dialog
		// is disposed.
		buildDisplay();
		
		updateSelectedListPanel();
	}
	
	private void buildDisplay() {
		// Price panel grid with label, dollar sign, price field, spacer and checkbox columns; its
		// rows start as top padding, filler and bottom padding, and updateSelectedListPanel
		// inserts size rows between them.
		double[][] size2 = { { 3, 68, 13, 60, 5, 20 }, { 5, TableLayout.FILL, 5 } };
		layoutPriceList = new TableLayout( size2 );
		jpPriceList = new JPanel( layoutPriceList );
		jpPriceList.setBackground( Color.white );
		
		JPanel mainPane = new JPanel();
		
		double b = 10; double f = TableLayout.FILL; double p = TableLayout.PREFERRED;
		
		// Main grid: row 1 holds the title, row 3 the list heading and the plus/minus buttons, row
		// 4 the two 250-pixel scroll panes, row 5 the hint, row 7 the visibility checkbox and row
		// 9 the Save & Close button.
		double[][] size = {	{ b, 130, 30, 2, 30, 60, 50, 150, 15 },
							{ b, 30, 10, 25, 250, 25, 5, 15, 5, 28, b } };
		TableLayout tableLayout = new TableLayout( size );
		mainPane.setLayout( tableLayout );
		mainPane.add( new JLabel( "<html><font size=5><b>Setup Price Lists", SwingConstants.CENTER ), "1,1,7,1" );
		
		
		mainPane.add( new JLabel( "<html><font size=4>Price Lists" ), "1,3" );
		JButton btn = new JButton( SystemResources.getImageIcon( "Plus.gif" ) );
		btn.addActionListener( this );
		btn.setActionCommand( "addpricelist" );
		mainPane.add( btn, "2,3" );
		btn = new JButton( SystemResources.getImageIcon( "Minus.gif" ) );
		btn.addActionListener( this );
		btn.setActionCommand( "removepricelist" );
		mainPane.add( btn, "4,3" );
		
		// The hint matches the mode; with the Show column it explains the asterisk on that
		// column's header.
		String str = "*The list that will show up on the \"Edit/Order\" panel.";
		if ( !bShowEditOrderOption ) {
			str = "<html>Add/Modify your prices lists above and then press Save & Close.";
		}
		mainPane.add( new JLabel( str, SwingConstants.CENTER ), "1,5,7,5" );
		
		setPriceListsModel();
		jScrollPrice = new JScrollPane( jtPriceLists );
		mainPane.add( jScrollPrice, "1,4,4,4" );

		mainPane.add( jlCurrentList, "6,3,7,3" );
		jScroll = new JScrollPane( jpPriceList );
		mainPane.add( jScroll, "6,4,7,4" );
		
		updateSelectedListPanel();
		
		
		showPriceList = new JCheckBox("Show Price List on Edit/Order Screen");
		// The checkbox starts from the stored preference; its clicks only set a flag, and the
		// preference is written in close.
		if (SystemPreferences.getIsEditOrderPricingVisible())
			showPriceList.setSelected(true);
		else
			showPriceList.setSelected(false);
		showPriceList.addActionListener( this );
		showPriceList.setActionCommand( "showPriceList" );
		mainPane.add( showPriceList, "2,7,8,7" );
		
		double[][] btnsize = { { 0.5, p, 0.5 }, { p } };
		JPanel btnPnl = new JPanel( new TableLayout( btnsize ) );
		btn = new JButton( "Save & Close" );
		btn.addActionListener( this );
		btn.setActionCommand( "saveandclose" );
		btnPnl.add( btn, "1,0" );
		mainPane.add( btnPnl, "0,9,8,9" );
		
		mainPane.validate();
		
		// The dialog is modal and owned by the main window, so setVisible blocks until close
		// disposes it.
		jDialog = new JDialog(imageMain1, "Setup Pricing", true);
		jDialog.addWindowListener(this);
		jDialog.getContentPane().add(mainPane);
		jDialog.setSize(new Dimension(485, 435));
		jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog,imageMain1));
		jDialog.setVisible(true);
	}
	
	/**
	 * Makes the given price list the current one, stores it as the project and
	 * lab default when the Edit/Order option is shown, and refreshes the table
	 * and the price panel.
	 *
	 */
	public void setSelectedPriceList( PriceList priceList ) {
		currentPriceList = priceList;
		selectedPriceListID = priceList.getID();
		
		// Without the Edit/Order option, the choice only changes which list is being edited, not
		// the saved default.
		if ( bShowEditOrderOption ) {
			imageMain1.getProject().getProjectPreferences().setPriceListID( selectedPriceListID );
			imageMain1.getProject().getProjectPreferences().savePreferences();
			lab.setDefaultPriceListID( selectedPriceListID );
			lab.savePhotographerLabPrefs();
		}
		
		// Rebuilding the model re-marks the Show column so that only this list is ticked.
		setPriceListsModel();
		
		// update whole panel of prices
		updateSelectedListPanel();
	}
	/**
	 * Adds a price list built from the lab's available sizes
	 *
	 */
	public void addPriceList() {
		String msg = "<html>Please enter in the name for the new price list." +
				"       ";
		String str = "";
		boolean valid = false;
		// Loops until the user enters a nonblank name that is not already a key in the map; Cancel
		// returns null and leaves without creating anything.
		while ( str != null && !valid ) {
			str = JOptionPane.showInputDialog( jDialog, msg, 
					"Choose List Name", JOptionPane.QUESTION_MESSAGE );
			if (str == null) {
				return;
			}
			if ( "".equals( str.trim() ) ) {
				JOptionPane.showMessageDialog( jDialog, 
						"Please enter a name longer than 1 character." );
			}
			else if ( htPriceLists.containsKey( str ) ) {
				JOptionPane.showMessageDialog( jDialog,
						"A Price List with this name already exists!" );
			}
			else {
				valid = true;
			}
		}
		try {
			// Starts from every size the lab offers; when packages are hidden, Package entries are
			// dropped before the list is created.
			ArrayList newList = lab.getAvailableSizeList();
			if ( !bShowPackages ) {
				for ( int i = 0; i < newList.size(); i++ ) {
					if ( newList.get( i ) instanceof Package ) {
						newList.remove( i );
						// Step back so the element that shifted into slot i is also checked.
						i--;
					}
				}
			}
			currentPriceList = PriceList.createPriceList( 
					newList, 
					lab,
					imageMain1.getProject(),
					str );
			// Stored under its ID, the same key that removePriceList later removes.
			htPriceLists.put( currentPriceList.getID(), currentPriceList );
		}
		catch ( Exception e ) {
			// If creation fails, the table is not rebuilt and the error is shown through
			// showMessageLater.
			e.printStackTrace();
			msg = new StringBuffer( "<html>There was an error creating your price list." +
					" <p>Please close the program and try again." +
					" If <p>the problem persists, please report the following" +
					" <p>error to TorbeRel:" +
					" <p><p>" ).append( e ).toString();
			SwingUtils.showMessageLater( jDialog, msg, "Error Creating Price List",
					JOptionPane.ERROR_MESSAGE );
			return;
		}
		// Rebuild the table, then select the new list so its prices appear and, in Edit/Order
		// mode, it becomes the default.
		setPriceListsModel();
		setSelectedPriceList( currentPriceList );
	}
	
	public void removePriceList() {
		if ( intSelectedRow == -1 ) {
			String msg = "Please highlight a price list to remove";
			SwingUtils.showMessageLater( jDialog, msg, "Select Price List", 
					JOptionPane.WARNING_MESSAGE );
			return;
		}
		// At least one other list must remain, which also keeps the row 0 that getColumnClass
		// reads.
		if ( htPriceLists.size() == 1 ) {
			String msg = "<html>You must keep at least 1 Price List.";
			SwingUtils.showMessageLater( jDialog, msg, "Cannot Remove Price List",
					JOptionPane.ERROR_MESSAGE );
			return;
		}
		// The PriceList sits in column 1 when the Show column exists, and in column 0 otherwise.
		PriceList rList = 
			(PriceList) jtPriceLists.getModel().getValueAt( intSelectedRow, bShowEditOrderOption ? 1 : 0 );
		
		//verify that the user want to delete
		String msg = new StringBuffer( "<html>Are you sure you want to delete the price list:" +
				"<p><p>" ).append( rList ).toString();
		// Only in the mode without a Show column does the warning say this is the list on the
		// Edit/Order screen, adding that it is also the lab default when the IDs match.
		if ( !bShowEditOrderOption && 
				rList.getID().equals( imageMain1.getProject().getProjectPreferences().getPriceListID() ) ) {
			if ( lab.getDefaultPriceListID().equals( rList.getID() ) ) {
				msg = new StringBuffer( msg ).append(
				"<p><p>NOTE: This is the price list that is currently <p>showing on the Edit/Order screen," +
				" and is your default price list." ).toString();
			}
			else {
				msg = new StringBuffer( msg ).append(
				"<p><p>NOTE: This is the price list that is currently <p>showing on the Edit/Order screen." ).toString();
			}
		}
		String[] strChoices = { "Cancel", "Remove" };
		int n = JOptionPane.showOptionDialog( jDialog ,
                msg,                  			//Message
                "Delete List?",                 //Title
                JOptionPane.DEFAULT_OPTION,		//Option type
                JOptionPane.WARNING_MESSAGE,  	//message type
                null,							//Icon
                strChoices,						//Options
                strChoices[1] );                 //initial value
		// Option index 1 is Remove; Cancel (0) or closing the prompt (-1) leaves everything
		// untouched.
		if ( n != 1 ) {
			return;    //user cancelled
		}
	
		
		
		// Deleting the project's own list flags close to reset order prices, even when the
		// Edit/Order option is off.
		if ( rList.getID().equals( imageMain1.getProject().getProjectPreferences().getPriceListID() ) ) {
			bSaveAndResetProjectPricing = true;
		}
        rList.deletePriceList();
        htPriceLists.remove(rList.getID());
        intSelectedRow = -1;
        
        //this call will refresh the table
        setPriceListsModel();

        // Falls back to whichever list the map's iterator yields first; the size check above
        // guarantees that one exists.
        setSelectedPriceList((PriceList)htPriceLists.values().iterator().next());
	}
	
	/**
	 * Set when the project's own list was deleted; read by close.
	 */
	private boolean bSaveAndResetProjectPricing = false;
	
	
	/**
	 * Fills jpPriceList with the sizes of the current price list, lets the 
	 * user change prices, check/uncheck which prices show, and turn all 
	 * prices on or off at once.  This method assumes the 
	 * following variables are set:
	 * (1) currentPriceList
	 * (2) jDialog
	 * (3) jScroll
	 * (4) strCurrentPrice - made this a field so can be used in the FocusLost()
	 * 		method and the FocusGained() methods.
	 *
	 */
	private void updateSelectedListPanel() {
		// Nothing is shown before a list is chosen, for example when the project's list ID is not
		// in the map.
		if ( currentPriceList == null ) {
			return;
		}
	
		jlCurrentList.setText( new StringBuffer( "<html><font size=4>" )
				.append( currentPriceList.getPriceListName() ).toString() );
		
		jpPriceList.removeAll();
		final ArrayList allCheckBoxes = new ArrayList();
		boolean isAllChecked = true;
		// Size rows start at grid row 2; the header row is inserted at row 1 afterwards and pushes
		// them down by one.
		int ct = 2;
		ArrayList list = new ArrayList( currentPriceList.getAllSizes() );
		// Because each row is inserted below the previous one, sizes appear in the reverse of
		// getAllSizes order.
		Collections.reverse( list );
		Iterator itr = list.iterator();
		while ( itr.hasNext() ) {
			final ImageSize iSize = (ImageSize) itr.next();
			if ( iSize instanceof Package && !bShowPackages ) {
				// A skipped package undoes the ct++ below, so no empty row is left.
				ct--;
			}
			else {
			
				String desc = iSize.getDescription();
				
				JLabel l = new JLabel(desc);
				JTextField jtxt = new JTextField("0.00");
				jtxt.setText( iSize.getPriceText() );
				jtxt.addFocusListener(getListener( iSize ) ); 
	
				layoutPriceList.insertRow( ct, 22.0 );
				jpPriceList.add( l, new StringBuffer( "1," )
						.append( String.valueOf( ct ) ).append( ",c,f" ).toString() );
				jpPriceList.add( new JLabel( "$" ), new StringBuffer( "2," ).append( ct ).toString() );
				jpPriceList.add( jtxt, new StringBuffer( "3," ).append( ct ).toString() );
				final JCheckBox box = new JCheckBox();
				box.setSelected( iSize.isVisible() );
				box.addItemListener( getItemListener( box, iSize ) );
				box.setBackground( Color.white );
				jpPriceList.add( box, new StringBuffer( "5," ).append( ct ).toString() );
				allCheckBoxes.add( box );
				// Stays true only while every shown size is visible, and sets the All box's
				// starting state.
				isAllChecked = isAllChecked ? iSize.isVisible() : false;
			}
			ct++;
		}
		
		//now make/add the ALL: row
		layoutPriceList.insertRow( 1, 22.0 );
		jpPriceList.add( new JLabel( "<html><b>Size" ), "1,1,c,f" );
		jpPriceList.add( new JLabel( "<html><b>Price" ), "3,1" );
		final JCheckBox allBox = new JCheckBox( "<html><b>All:" );
		allBox.setSelected( isAllChecked );
		// Ticking All sets each size box, and each box's own listener then marks its size and
		// saves the list, so one toggle saves once per changed box.
		allBox.addItemListener( new ItemListener() {
			public void itemStateChanged( ItemEvent ie ) {
				boolean b = allBox.isSelected();
				jDialog.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
				Iterator itr = allCheckBoxes.iterator();
				while ( itr.hasNext() ) {
					JCheckBox cBox = (JCheckBox) itr.next();
					cBox.setSelected( b );
				}
				jDialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
			}
		} );
		allBox.setBackground( Color.white );
		jpPriceList.add( allBox, "5,1" );
		allBox.setToolTipText( "Check this box to turn off or on all check boxes" );
		
		// Height is 22 pixels per grid row counted by ct; for example, three shown sizes leave ct
		// at 5 and give 110 pixels, which tells the scroll pane when to scroll.
		jpPriceList.setPreferredSize( new Dimension( 16, ct * 22 ) );
		jpPriceList.invalidate();
		jpPriceList.validate();
		jpPriceList.repaint();
		layoutPriceList.layoutContainer( jpPriceList );
		jScroll.invalidate();
		jScroll.validate();
		jScroll.repaint();
	}
	
	/**
	 * Each checkbox writes its size's visibility and saves the whole list at once; a failed save
	 * shows the error but keeps the new state.
	 */
	private ItemListener getItemListener( final JCheckBox box, final ImageSize iSize ) {
		return new ItemListener() {
			public void itemStateChanged( ItemEvent ie ) {
				iSize.setVisible( box.isSelected() );
				try {
					currentPriceList.saveList();
				}
				catch ( Exception ioe ) {
					ioe.printStackTrace();
					JOptionPane.showMessageDialog( jDialog,
						new StringBuffer( "<html>Could not save price list:" +
								"<p><p>" ).append( ioe.toString() ).toString() );
				}
			}
		};
	}
	
	public void close() {
		// Order prices are reloaded from the project's sizes when the default may have changed,
		// and the invoice pane is redrawn if it is the current tab.
		if ( bShowEditOrderOption || bSaveAndResetProjectPricing ) {
			imageMain1.getImageEditor().getOrderDisplay().resetPrices( imageMain1.getProject().getAvailablePrintSizes( true ) );
			if ( imageMain1.getTabbedPane().getSelectedComponent().equals(
					imageMain1.getInvoiceMain() ) ) {
				imageMain1.getInvoiceMain().setPane();
			}

		}
		// Any click on the visibility checkbox, even one that is undone, stores the box's final
		// state and reloads the quick display.
		if ( bUpdateImageEditor ) {
			SystemPreferences.setIsEditOrderPricingVisible(showPriceList.isSelected());
			SystemPreferences.saveSystemPreferences();
			imageMain1.getImageEditor().reloadImageOrderQuickDisplay();
		}
		// Disposing ends the modal wait in buildDisplay.
		jDialog.dispose();
	}

	
	private void setPriceListsModel() {
		
		// With the Show option, each row has a Boolean that is true only for the selected ID,
		// followed by the PriceList; otherwise each row holds just the PriceList. Rows follow the
		// map's iteration order.
		if ( bShowEditOrderOption ) {
			int ct = 0;
			Object[][] lists = new Object[htPriceLists.size()][2];
			Iterator itr = htPriceLists.values().iterator();
			while ( itr.hasNext() ) {
				PriceList pl = (PriceList) itr.next();
				// selectedPriceListID is the receiver here, so it must be non-null in this mode.
				if ( selectedPriceListID.equals( pl.getID() ) ) {
					lists[ct][0] = new Boolean( true );
				}
				else {
					lists[ct][0] = new Boolean( false );
				}
				lists[ct][1] = pl;
				ct++;
			}
			String[] strColNames = { "Show*", "Name" };
			setTableModel( lists, strColNames );
			return;
		}
		
		int ct = 0;
		Object[][] lists = new Object[htPriceLists.size()][1];
		Iterator itr = htPriceLists.values().iterator();
		while ( itr.hasNext() ) {
			lists[ct][0] = itr.next();
			ct++;
		}
		String[] strColNames = { "Name (click to edit)" };
		setTableModel( lists, strColNames );
    }       		
	
	
	private void setTableModel( Object[][] objPriceLists, String[] strColNames ) {
		
		
		// A fresh model is built each time, and the table listener is attached to the new model so
		// that ticking Show reaches tableChanged.
		jtPriceLists.setModel( new MyTableCheckBoxModel( this, objPriceLists, strColNames ) );
		
		jtPriceLists.setSelectionMode( ListSelectionModel.SINGLE_SELECTION ); 
			
		jtPriceLists.getModel().addTableModelListener( this );
		
		ListSelectionModel rowSM = jtPriceLists.getSelectionModel();
		rowSM.addListSelectionListener( this );
		
		if ( bShowEditOrderOption ) {
			jtPriceLists.getColumnModel().getColumn(0).setPreferredWidth( 20 );
		}
		
	}
	
	private static class MyTableCheckBoxModel extends DefaultTableModel {
		
		final SetupPricing owner;
	
		public MyTableCheckBoxModel( SetupPricing pricing, Object[][] data, String[] headers ) {
			super( data, headers );
			owner = pricing;
		}
			
		/**
		 * Reads the class from row 0 so that Boolean cells render as checkboxes; this needs at
		 * least one row.
		 */
		public Class getColumnClass( int c ) {
			return getValueAt( 0, c).getClass();
		}
	
		/**
		 * Column 0 is the Show checkbox in Edit/Order mode and the name column otherwise.
		 */
		public boolean isCellEditable(int row, int col) {
	        //only the first column is editable
	        if (col > 0 ) {
	            return false;
	        } else {
	            return true;
	        }
	    }			
		
	}

	
	
	private FocusListener getListener(final ImageSize size ) {
		return (new FocusListener() {
				public void focusGained( FocusEvent fe ) {
					// Remember the text on entry so focusLost can restore it; the text is selected
					// so that typing replaces the price.
					strCurrentPrice = ((JTextField)(fe.getSource())).getText();
					((JTextField)(fe.getSource())).selectAll();
					jpPriceList.scrollRectToVisible( 
							((JTextField)(fe.getSource())).getBounds() );
				}
				
				public void focusLost( FocusEvent fe ) {
					String strPrice = null;
					try {
						strPrice = ((JTextField)(fe.getSource())).getText();
						
						// Parses the text and rewrites the field to two decimals, so 5 becomes
						// 5.00; the list is then saved on every focus loss, even when unchanged.
						double price = Double.parseDouble( strPrice );
						strPrice = dFormat.format( price );
						((JTextField)(fe.getSource())).setText( strPrice );
						//size is the item in this row
						size.setPrice( price );

						currentPriceList.saveList();
					}
					catch ( NumberFormatException nfe ) {
						JOptionPane.showMessageDialog( jDialog, "Please use numbers only." );
						((JTextField)(fe.getSource())).setText( strCurrentPrice );
					}
					catch ( Exception e ) {
						e.printStackTrace();
						JOptionPane.showMessageDialog( jDialog,
							new StringBuffer( "<html>Could not save price list:" +
									"<p><p>" ).append( e.toString() ).toString() );
					}
				}
		});
	}
	
	/**
	 * Commands are the action strings set on the buttons and the checkbox in buildDisplay.
	 */
	public void actionPerformed( ActionEvent ae ) {
		String cmd = ae.getActionCommand();
		if ( cmd == null ) {
			return;
		}
		else if ( cmd.equals( "addpricelist" ) ) {
			addPriceList();
		}
		else if ( cmd.equals( "saveandclose" ) ) {
			close();
		}
		else if ( cmd.equals( "removepricelist" ) ) {
			removePriceList();
		}
		else if ( cmd.equals( "showPriceList" )) {
			// Only flags the change; close writes it.
			bUpdateImageEditor = true;
		}
	}
	
	/**
	 * This method gets called when a different row is selected
	 */
	public void valueChanged( ListSelectionEvent e ) {
        // Acts once per finished selection and ignores the intermediate adjusting events.
        if ( e.getValueIsAdjusting() ) {
        	return;
        }
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        if ( ! lsm.isSelectionEmpty() && !bSettingVals ) {
	        //Find out which indexes are selected.
        	intSelectedRow = lsm.getMinSelectionIndex();
			setSelectedPriceList( 
					(PriceList) jtPriceLists.getModel().getValueAt( 
							lsm.getMinSelectionIndex(), bShowEditOrderOption ? 1 : 0 ) );
        }
	}
		
	public void tableChanged( TableModelEvent tme ) {
		// In Edit/Order mode only column 0, the Show checkbox, is editable, so an edit means a
		// list was ticked; that row's list becomes the selection, and the rebuilt model leaves
		// only it ticked.
		if ( !bShowEditOrderOption ) {
			return;
		}
		PriceList pl = (PriceList) jtPriceLists.getModel().getValueAt( tme.getFirstRow(), 1 );
		setSelectedPriceList( pl );
	}
	
	/**
	 * Closing the window takes the same path as Save & Close, so changes are applied either way.
	 */
	public void windowClosing( WindowEvent e ) {
		close();
	}
	public void windowIconified( WindowEvent we ) {}
	public void windowDeiconified( WindowEvent we ) {}
	public void windowOpened( WindowEvent we ) {}
	public void windowDeactivated( WindowEvent we ) {}
	public void windowActivated( WindowEvent we ) {}
	public void windowClosed( WindowEvent we ) {}	
	
}
