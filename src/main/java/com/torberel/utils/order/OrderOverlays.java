/*
 * Collects the options for an image-overlay order product in a modal Swing dialog and writes them
 * out as XML. Chosen values live in the vals map, which is filled from an XML element by
 * openElemVals, from defaults when a display is built, and from the combo boxes through
 * itemStateChanged. toXml reads some values from vals and others straight from the widgets, so a
 * display must exist before a personalized type is written. The display is built once and cached
 * in mainPane, and the lab ID picks which of two layouts is built: the detailed one adds a shadow
 * box and the foil rules.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.Order;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.XmlUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import layout.TableLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OrderOverlays implements ItemListener, ActionListener, WindowListener, OrderProduct
{

	private static final String PRODUCT_TYPE = TYPE_OVERLAY;
	/**
	 * Each of these keys is used both as a vals map key and as the XML element name that toXml
	 * writes and openElemVals reads.
	 */
	private static final String TEXT_LINE_1 = "text-line-1";
	private static final String TEXT_LINE_2 = "text-line-2";
	private static final String APPLICATION = "application";
	private static final String POSITION = "position";
	private static final String STYLE = "style";
	private static final String COLOR = "color";
	private static final String TYPE = "type";
	private static final String SHADOW = "shadow";
	
	/**
	 * A fresh modal dialog is made on every show call, and the previous one is disposed first.
	 */
	private JDialog dialog = null;
	private Window parent = null;
	private Order iOrder = null;
	private JPanel detailsPnl = null;
	private JTextField lineOne = null;
	private JTextField lineTwo = null;
	private JPanel mainPane = null;
	/**
	 * Set by both constructors from the lab ID; it picks the layout, the dialog height and whether
	 * toXml writes a real shadow value.
	 */
	private boolean showDetailed = true;
	
	/**
	 * Values are Strings or combo box items held as Objects, so readers cast them or call
	 * toString.
	 */
	private HashMap vals = new HashMap();
	// simple linking action listener will refer to
	JComboBox color = null;
	JComboBox position = null;
	JComboBox style = null;
	/**
	 * shadow stays null in the simple layout, and itemStateChanged uses that null to tell the two
	 * layouts apart.
	 */
	JComboBox shadow = null;
	JComboBox type = null;
	/**
	 * Builds no widgets here; show builds them, so for a personalized type toXml needs show to
	 * have run first.
	 */
	public OrderOverlays(Order iOrder, Window parent)
	{
		this.iOrder = iOrder;
		this.parent = parent;
		LabPrintLab lab = ImageMain.mainImageMain.getLab();
		// Only lab ID "6" gets the detailed layout; a null lab or any other ID gets the simple
		// one.
		if ( lab != null && "6".equals(lab.getLabID())  )
		{
			showDetailed = true;
		}
		else showDetailed = false;
	}
	/**
	 * Builds the simple layout with no shadow box; later calls return the cached mainPane, so
	 * entered values survive reopening the dialog.
	 */
	private JPanel buildDisplay()
	{
		if( mainPane != null ) return mainPane;
		// In TableLayout, sizes above 1 are pixels, fractions share the leftover space and FILL
		// takes whatever remains; row 3 holds the details panel.
		double[][] size = {{10,.5,100,120,.5,10},{10,22,15,TableLayout.FILL,10,28,10}};
		JPanel pnl = new JPanel(new TableLayout(size));
		
		pnl.add(new JLabel("Logo Type: ", JLabel.RIGHT),"2,1");
		String[] strVals = {"Studio","Personalized"};
		JComboBox jcombo = new JComboBox(strVals);
		// The listener is attached before the saved value is selected, so restoring it fires
		// itemStateChanged, which writes the same value back into vals.
		jcombo.addItemListener(this);
		jcombo.setActionCommand("logotype");
		// After openElemVals every key is present, even with a null value, so these defaults only
		// apply to objects made by the first constructor.
		if(vals.containsKey(TYPE))
		{
			jcombo.setSelectedItem(vals.get(TYPE));
		}
		else vals.put(TYPE, "Studio");
		type = jcombo;
		pnl.add( jcombo,"3,1");
		
		JButton jbtn = new JButton("Save & Close");
		jbtn.setActionCommand("saveandclose"); jbtn.addActionListener(this);
		pnl.add(jbtn,"2,5,3,5");
		
		//
		// now the sub-panel display
		//
		double h = 22;
		double s = 5;
		double[][] size2 = {{5,120,10,TableLayout.FILL,5},
							{5,h,s,h,s,h,s,h,s,h,s,h,0,0,5}};
		JPanel pnl2 = new JPanel( new TableLayout(size2));
		pnl2.add(new JLabel("Text Line 1:"),"1,1");
		String txt = (String)vals.get(TEXT_LINE_1);
		lineOne = new JTextField( txt == null ? "" : txt );
		pnl2.add(lineOne,"3,1");
		
		pnl2.add(new JLabel("Text Line 2:"),"1,3");
		txt = (String)vals.get(TEXT_LINE_2);
		lineTwo = new JTextField( txt == null ? "" : txt );
		pnl2.add(lineTwo,"3,3");
		
		pnl2.add(new JLabel("Logo Application:"),"1,5");
		String vals2[] = { "Digital", "Silver Foil", "Gold Foil"};
		jcombo = new JComboBox(vals2);
		jcombo.addItemListener(this);
		jcombo.setActionCommand("logoapplication");
		if(vals.containsKey(APPLICATION))
		{
			jcombo.setSelectedItem(vals.get(APPLICATION));
		}
		else vals.put(APPLICATION, jcombo.getItemAt(0));
		pnl2.add( jcombo,"3,5");
		
		pnl2.add(new JLabel("Logo Position:"),"1,7");
		String vals3[] = { "Lower Right", "Lower Center", "Lower Left", "Upper Left", "Upper Center", "Upper Right"};
		jcombo = new JComboBox(vals3);
		jcombo.addItemListener(this);
		jcombo.setActionCommand("logoposition");
		if(vals.containsKey(POSITION))
		{
			jcombo.setSelectedItem(vals.get(POSITION));
		}
		else vals.put(POSITION, jcombo.getItemAt(0));
		position = jcombo;
		pnl2.add( jcombo,"3,7");
		
		pnl2.add(new JLabel("Logo Style:"),"1,9");
		String vals4[] = {"Italic/Tilted", "Block/Tilted", "Italic/Straight", "Block/Straight"};
		jcombo = new JComboBox(vals4);
		jcombo.addItemListener(this);
		jcombo.setActionCommand("logostyle");
		if(vals.containsKey(STYLE))
		{
			jcombo.setSelectedItem(vals.get(STYLE));
		}
		else vals.put(STYLE, jcombo.getItemAt(0));
		style = jcombo;
		pnl2.add( jcombo,"3,9");
		
		pnl2.add(new JLabel("Logo Color:"),"1,11");
		String vals5[] = { "White", "Black", "Red", "Green", "Blue", "Purple", "Orange", "Yellow", "Mustard"};
		jcombo = new JComboBox(vals5);
		jcombo.addItemListener(this);
		jcombo.setActionCommand("logocolor");
		if(vals.containsKey(COLOR))
		{
			jcombo.setSelectedItem(vals.get(COLOR));
		}
		else vals.put(COLOR, jcombo.getItemAt(0));
		color = jcombo;
		pnl2.add( jcombo,"3,11");
		// The simple layout has no shadow box, so shadow is fixed to "None" here; toXml still
		// writes an empty shadow for this layout.
		vals.put("shadow","None");
		
		pnl2.setBorder( new TitledBorder("Personalized Logo Information") );
		detailsPnl = pnl2;
		pnl.add(pnl2,"1,3,4,3");
		
		mainPane = pnl;
		
		// Restoring the type above ran itemStateChanged while detailsPnl was still null, so
		// nothing was disabled; this step greys out the details once they exist, for example when
		// the type is "Studio" at index 0.
		if(type.getSelectedIndex()==0 ) enableDetails(false);
		return pnl;
	}
	/**
	 * Same steps as buildDisplay, but with other style names and an extra shadow row; both share
	 * the mainPane cache, so whichever runs first fixes the layout.
	 */
	private JPanel buildDetailedDisplay()
	{
		if( mainPane != null ) return mainPane;
		double[][] size = {{10,.5,100,120,.5,10},{10,22,15,TableLayout.FILL,10,28,10}};
		JPanel pnl = new JPanel(new TableLayout(size));
		
		pnl.add(new JLabel("Logo Type: ", JLabel.RIGHT),"2,1");
		String[] strVals = {"Studio","Personalized"};
		JComboBox jcombo = new JComboBox(strVals);
		jcombo.addItemListener(this);
		jcombo.setActionCommand("logotype");
		if(vals.containsKey(TYPE))
		{
			jcombo.setSelectedItem(vals.get(TYPE));
		}
		else vals.put(TYPE, "Studio");
		type = jcombo;
		pnl.add( jcombo,"3,1");
		
		JButton jbtn = new JButton("Save & Close");
		jbtn.setActionCommand("saveandclose"); jbtn.addActionListener(this);
		pnl.add(jbtn,"2,5,3,5");
		
		//
		// now the sub-panel display
		//
		double h = 22;
		double s = 5;
		double[][] size2 = {{5,120,10,TableLayout.FILL,5},
							{5,h,s,h,s,h,s,h,s,h,s,h,s,h,5}};
		JPanel pnl2 = new JPanel( new TableLayout(size2));
		pnl2.add(new JLabel("Text Line 1:"),"1,1");
		String txt = (String)vals.get(TEXT_LINE_1);
		lineOne = new JTextField( txt == null ? "" : txt );
		pnl2.add(lineOne,"3,1");
		
		pnl2.add(new JLabel("Text Line 2:"),"1,3");
		txt = (String)vals.get(TEXT_LINE_2);
		lineTwo = new JTextField( txt == null ? "" : txt );
		pnl2.add(lineTwo,"3,3");
		
		pnl2.add(new JLabel("Logo Application:"),"1,5");
		String vals2[] = { "Digital", "Silver Foil", "Gold Foil"};
		jcombo = new JComboBox(vals2);
		jcombo.addItemListener(this);
		jcombo.setActionCommand("logoapplication");
		if(vals.containsKey(APPLICATION))
		{
			jcombo.setSelectedItem(vals.get(APPLICATION));
		}
		else vals.put(APPLICATION, jcombo.getItemAt(0));
		pnl2.add( jcombo,"3,5");
		
		pnl2.add(new JLabel("Logo Position:"),"1,7");
		String vals3[] = { "Lower Right", "Lower Center", "Lower Left", "Upper Left", "Upper Center", "Upper Right"};
		jcombo = new JComboBox(vals3);
		jcombo.addItemListener(this);
		jcombo.setActionCommand("logoposition");
		if(vals.containsKey(POSITION))
		{
			jcombo.setSelectedItem(vals.get(POSITION));
		}
		else vals.put(POSITION, jcombo.getItemAt(0));
		position = jcombo;
		pnl2.add( jcombo,"3,7");
		
		pnl2.add(new JLabel("Logo Style:"),"1,9");
		String vals4[] = {"Brush", "Cascade", "Swiss", "Tiffany"};
		jcombo = new JComboBox(vals4);
		jcombo.addItemListener(this);
		jcombo.setActionCommand("logostyle");
		if(vals.containsKey(STYLE))
		{
			jcombo.setSelectedItem(vals.get(STYLE));
		}
		else vals.put(STYLE, jcombo.getItemAt(0));
		style = jcombo;
		pnl2.add( jcombo,"3,9");
		
		pnl2.add(new JLabel("Logo Color:"),"1,11");
		String vals5[] = { "White", "Black", "Red", "Green", "Blue", "Purple", "Orange", "Yellow", "Mustard"};
		jcombo = new JComboBox(vals5);
		jcombo.addItemListener(this);
		jcombo.setActionCommand("logocolor");
		if(vals.containsKey(COLOR))
		{
			jcombo.setSelectedItem(vals.get(COLOR));
		}
		else vals.put(COLOR, jcombo.getItemAt(0));
		color = jcombo;
		pnl2.add( jcombo,"3,11");
		
		pnl2.add(new JLabel("Logo Shadow:"),"1,13");
		String vals6[] = {"None", "Shadow"};
		jcombo = new JComboBox(vals6);
		jcombo.addItemListener(this);
		jcombo.setActionCommand("shadow");
		if(vals.containsKey(SHADOW))
		{
			jcombo.setSelectedItem(vals.get(SHADOW));
		}
		else vals.put(SHADOW, jcombo.getItemAt(0));
		shadow = jcombo;
		pnl2.add( jcombo,"3,13");
		
		pnl2.setBorder( new TitledBorder("Personalized Logo Information") );
		detailsPnl = pnl2;
		pnl.add(pnl2,"1,3,4,3");
		
		mainPane = pnl;
		
		if(type.getSelectedIndex()==0 ) enableDetails(false);
		return pnl;
	}
	/**
	 * Enables or disables every component in the details panel; does nothing before a display has
	 * been built.
	 */
	private void enableDetails(boolean enable)
	{
		if( detailsPnl == null ) return;
		SwingUtils.enableEntireComponent(detailsPnl, enable);
	}
	/**
	 * Loading from XML builds the display at once, so the combo boxes exist for toXml even if the
	 * dialog is never shown.
	 */
	public OrderOverlays(Order iOrder, Element elem)
	{
		this.iOrder = iOrder;
		// Values must be loaded before the build so the builders restore them instead of putting
		// in defaults.
		openElemVals(elem);
		LabPrintLab lab = ImageMain.mainImageMain.getLab();
		if ( lab != null && "6".equals(lab.getLabID())  )
		{
			showDetailed = true;
		}
		else showDetailed = false;
		if( showDetailed ) buildDetailedDisplay();
		else buildDisplay();
		
	}
	/**
	 * Stores all eight keys, whatever getNodeValue returns for each, so the builders' containsKey
	 * checks always pass afterwards.
	 */
	private void openElemVals(Element elem)
	{
		vals.put( COLOR, XmlUtils.getNodeValue(elem,COLOR) );
		vals.put( POSITION, XmlUtils.getNodeValue(elem,POSITION) );
		vals.put( STYLE, XmlUtils.getNodeValue(elem,STYLE) );
		vals.put( TEXT_LINE_1, XmlUtils.getNodeValue(elem,TEXT_LINE_1) );
		vals.put( TEXT_LINE_2, XmlUtils.getNodeValue(elem,TEXT_LINE_2) );
		vals.put( APPLICATION, XmlUtils.getNodeValue(elem,APPLICATION) );
		vals.put( TYPE, XmlUtils.getNodeValue(elem,TYPE) );
		vals.put( SHADOW, XmlUtils.getNodeValue(elem,SHADOW) );
	}

	/**
	 * Always writes the product type, the logo type and the seven detail elements; the detail
	 * elements only carry values when the type is "Personalized".
	 */
	public Element toXml(Document doc)
	{
		Element prodNode = doc.createElement(XML_ORDER_PRODUCT);
		prodNode.appendChild( XmlUtils.createNode(doc,XML_PRODUCT_TYPE,PRODUCT_TYPE) );
		prodNode.appendChild( XmlUtils.createNode(doc,TYPE,vals.get(TYPE).toString()) );
		
		// Any type other than "Personalized", such as "Studio", writes empty text for all seven
		// detail elements.
		if( vals.get( TYPE ).equals("Personalized") )
		{
			// A null selection becomes empty text; that happens after a foil application has
			// cleared the color, style and shadow boxes.
			prodNode.appendChild( XmlUtils.createNode(doc, COLOR, color.getSelectedItem() == null ? "" : color.getSelectedItem()) );
			prodNode.appendChild( XmlUtils.createNode(doc, POSITION, position.getSelectedItem() == null ? "" : position.getSelectedItem()) );
			prodNode.appendChild( XmlUtils.createNode(doc, STYLE, style.getSelectedItem() == null ? "" : style.getSelectedItem()) );
			prodNode.appendChild( XmlUtils.createNode(doc, TEXT_LINE_1, lineOne.getText() == null ? "" : lineOne.getText()) );
			prodNode.appendChild( XmlUtils.createNode(doc, TEXT_LINE_2, lineTwo.getText() == null ? "" : lineTwo.getText()) );
			prodNode.appendChild( XmlUtils.createNode(doc, APPLICATION, vals.get(APPLICATION) == null ? "" : vals.get(APPLICATION)) );
			// Only the detailed layout has a shadow box to read; the simple layout writes an empty
			// shadow.
			if( showDetailed )
			{
				prodNode.appendChild( XmlUtils.createNode(doc, SHADOW, shadow.getSelectedItem() == null ? "" : shadow.getSelectedItem()) );
			}
			else
			{
				prodNode.appendChild( XmlUtils.createNode(doc, SHADOW, "") );
			}
		}
		else
		{
			prodNode.appendChild( XmlUtils.createNode(doc, COLOR, "") );
			prodNode.appendChild( XmlUtils.createNode(doc, POSITION, "") );
			prodNode.appendChild( XmlUtils.createNode(doc, STYLE, "") );
			prodNode.appendChild( XmlUtils.createNode(doc, TEXT_LINE_1, "") );
			prodNode.appendChild( XmlUtils.createNode(doc, TEXT_LINE_2, "") );
			prodNode.appendChild( XmlUtils.createNode(doc, APPLICATION, "") );
			prodNode.appendChild( XmlUtils.createNode(doc, SHADOW, "") );

		}
		return prodNode;
	}
	
	/**
	Creates a new modal dialog and shows it
	*/
	public void show(boolean show, Window parent)
	{
		if( dialog != null ) dialog.dispose();
		// Any parent that is not a Dialog is cast to Frame.
		if( parent instanceof Dialog )
		{
			dialog = new JDialog((Dialog)parent, "Overlays", true);
		}
		else
		{
			dialog = new JDialog((Frame)parent, "Overlays", true);
		}
		if( showDetailed ) dialog.setSize(400, 348);
		else dialog.setSize(400, 327);
		dialog.setLocation( SwingUtils.getLocationRelativeTo( dialog, parent ) );
		// After the first call the builder returns the cached panel, so the same widgets and
		// values show up again.
		dialog.getContentPane().add( showDetailed ? buildDetailedDisplay() : buildDisplay() );
		// The dialog is modal, so this call blocks until saveAndClose hides it.
		dialog.setVisible(true);
	}
	public String getType(){ return TYPE_OVERLAY; }
	
	
	
	/**
	 * A selection change sends both a deselect and a select event; each writes the box's current
	 * selection into vals, so the last one wins. The text fields have no listener, and toXml reads
	 * them directly.
	 */
	public void itemStateChanged(ItemEvent ie)
	{
		JComboBox box = (JComboBox)ie.getSource();
		String cmd = box.getActionCommand();
		
		if( cmd == null ) return;
		else if( cmd.equals("logotype"))
		{
			if( "Studio".equalsIgnoreCase((String)box.getSelectedItem()) ) enableDetails(false);
			else
			{
				enableDetails(true);
				// Switching to Personalized re-enables the whole panel, so in the detailed layout
				// a foil application already chosen needs color, position, shadow and style locked
				// again.
				if( shadow != null && ("Silver Foil".equals(vals.get(APPLICATION)) || "Gold Foil".equals(vals.get(APPLICATION))) )
				{
					color.setEnabled(false); position.setEnabled(false);
					shadow.setEnabled(false); style.setEnabled(false);
				}
			}
			vals.put(TYPE,box.getSelectedItem());
		}
		else if( cmd.equals("logoapplication"))
		{
			// Stored before the checks below so that a later logotype change sees the current
			// application.
			vals.put( APPLICATION,box.getSelectedItem() );
			if( shadow != null )
			{
				// Example: choosing "Gold Foil" clears color, style and shadow, forces position to
				// "Lower Right" and locks all four; choosing "Digital" unlocks them and resets
				// each to its first item. These changes fire events on those boxes, which update
				// vals in turn.
				if( !box.getSelectedItem().equals("Digital") )
				{
					color.setEnabled(false); color.setSelectedItem( null );
					position.setSelectedItem( "Lower Right" );
					position.setEnabled( false );
					shadow.setSelectedItem( null );
					shadow.setEnabled(false);
					style.setSelectedItem( null );
					style.setEnabled( false );
				}
				else
				{
					color.setEnabled(true); color.setSelectedIndex( 0 );
					position.setEnabled(true); position.setSelectedIndex( 0 );
					shadow.setEnabled(true); shadow.setSelectedIndex( 0 );
					style.setEnabled(true); style.setSelectedIndex( 0 );
				}
			}
		}
		else if( cmd.equals("logoposition"))
		{
			vals.put( POSITION,box.getSelectedItem() );
		}
		else if( cmd.equals("logostyle"))
		{
			vals.put(STYLE,box.getSelectedItem() );
		}
		else if( cmd.equals("logocolor"))
		{
			vals.put( COLOR,box.getSelectedItem() );
		}
		
	
	}
	/**
	 * Only the Save & Close button is registered here, and its command is matched ignoring case.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		 String cmd = ae.getActionCommand();
		 if( cmd == null ) return;
		 else if( cmd.equalsIgnoreCase("saveandclose") )
		 {
			saveAndClose();
		 }
	}
	/**
	 * Only hides the dialog: values already sit in vals and the widgets, where toXml reads them
	 * later.
	 */
	private void saveAndClose()
	{
		dialog.setVisible(false);
	}
	/**
	 * Closing the window goes down the same path as the Save & Close button.
	 */
	public void windowClosing(WindowEvent e)
	{
		saveAndClose();
	}
public void windowIconified(WindowEvent we){}
public void windowDeiconified(WindowEvent we){}
public void windowOpened(WindowEvent we){}
public void windowDeactivated(WindowEvent we){}
public void windowActivated(WindowEvent we){}
public void windowClosed(WindowEvent we){}
}
