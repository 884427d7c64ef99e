/*
 * Shows a dialog for entering drop-ship address details and writes each edit straight into the
 * given OrderData as it happens, not on save. Text fields report through document listeners, and
 * the document's "name" property picks the setter. The two combo boxes and the buttons are told
 * apart by component name. Saved addresses from the current project's order are shown as check
 * boxes that act as a single choice, and picking one copies its values into the fields, which then
 * update the order. Closing hides the dialog and notifies registered DropShipModified listeners,
 * while dispose must be called separately to free the window.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import layout.TableLayout;

/**
 * One instance serves as the listener for every control in its own dialog, so each callback first
 * works out which control fired, by component name or document property.
 */
public class DropShip implements DocumentListener,ActionListener,WindowListener,ItemListener{

	/**
	 * Callback fired after the dialog is hidden, whether through Save & Close, Do Not Drop Ship,
	 * or the window's close box.
	 */
	public interface DropShipModified
    {
        public void dropShipChanged();
    }
    
	private ArrayList listeners = new ArrayList();
	
	public void addDropShipChangeListener (DropShipModified dsm)
	{
		listeners.add(dsm);
	}
    
    public void removeDropShipChangeListener (DropShipModified dsm)
    {
    	listeners.remove(dsm);
    }
    
    /**
     * Calls listeners in the order they were added; a listener must not add or remove listeners
     * during this call, because that would change the list while the iterator is walking it.
     */
    private void notifyListeners()
    {
    	Iterator itr = listeners.iterator();
    	while (itr.hasNext())
    		((DropShipModified)itr.next()).dropShipChanged();
    }
	
	private OrderData order = null;
	private Window parentComp = null;
	private JDialog dropShipDialog = null;
	
	/**
	 * Builds the whole dialog at once but does not show it; call setVisible(true) afterwards.
	 */
	public DropShip(Window parentComp,boolean modal,OrderData order) {
		super();
		this.parentComp = parentComp;
		this.order = order;
		init(modal);
	}
	
	private void init(boolean modal) {
		// The parent must be a JDialog or a JFrame; any other Window type fails the cast.
		if (parentComp instanceof JDialog) {
			dropShipDialog = new JDialog((JDialog)parentComp,"Drop Ship Information",modal);
		} else {
			dropShipDialog = new JDialog((JFrame)parentComp,"Drop Ship Information",modal);
		}
		dropShipDialog.addWindowListener(this);
		dropShipDialog.getContentPane().add(buildDropShipInfo());
		dropShipDialog.setResizable(false);
		boolean ishh = "6".equals(ImageMain.mainImageMain.getLab().getLabID());
		// The extra 70 pixels for lab "6" make room for the service and invoice rows, which have
		// zero height for other labs.
		dropShipDialog.setSize(450,ishh?485:415);
		dropShipDialog.setLocationRelativeTo(parentComp);
	}
	
	private ArrayList jcheckList = null;
	private JTextField jtName = null;
	private JTextField jtAddress1 = null;
	private JTextField jtAddress2 = null;
	private JTextField jtCity = null;
	private JComboBox jcomboState = null;
	private JTextField jtZip = null;
	
	/**
	 * Field listeners are attached before the first saved address is filled in, so that fill also
	 * writes its values into the order.
	 */
	private JPanel buildDropShipInfo() {
		double r = 25;
		double ss = 10;
		// Lab "6" gets an extra row for the ship service selector
		boolean ishh = "6".equals(ImageMain.mainImageMain.getLab().getLabID());
		// Rows 14 to 17 use these heights, so for other labs the Ship Service combo and Attach
		// Invoice button are still added but sit in zero-height rows and stay hidden.
		double rhh = ishh?r:0;
		double sshh = ishh?ss:0;
		double bhh = ishh?28:0;
		// Row indices used below are 1 title, 3 saved addresses, 5 name, 7 and 9 address lines, 11
		// city, 13 state and zip, 15 service, 17 invoice, and 19 the buttons; the odd rows between
		// them are spacing.
		double[][] size1 = new double[][]{{10,80,65,70,120,TableLayout.FILL,10},{5,35,ss,100,ss,r,ss,r,ss,r,ss,r,ss,r,sshh,rhh,sshh,bhh,10,30,10}};
		JPanel page = new JPanel(new TableLayout(size1));
		String strTitle = "<html><font size=5><b>Drop Shipping Information";
        if (SystemPreferences.isMac) strTitle = "<html><font size=4><b>Drop Shipping Information";
		page.add(new JLabel(strTitle),"1,1,5,1");
		
		double[][] savedDropShippingSize = new double[][]{{40,TableLayout.FILL,40},{22,2,76}};
		JPanel savedDropShippingPanel = new JPanel(new TableLayout(savedDropShippingSize));
		savedDropShippingPanel.add(new JLabel("<html><b>Saved Drop Shipping Information"),"1,0");
		int row = 22;
		// Starts with no rows, and insertRow adds one 22-pixel row per saved address; with three
		// entries the check boxes take rows 0, 1 and 2.
		double[][] subSize = new double[][]{{TableLayout.FILL},new double[0]};
		TableLayout layout = new TableLayout(subSize);
		JPanel subPanel = new JPanel(layout);
		subPanel.setBackground(Color.WHITE);
		JCheckBox jc = null;
		jcheckList = new ArrayList();
		String firstname, lastname, city, state;
		ArrayList shippingList = ImageMain.mainImageMain.getProject().getOrder().getBillingShippingInfo();
		int counter = 0;
		for(Iterator itr=shippingList.iterator(); itr.hasNext();) {
			HashMap map = (HashMap) itr.next();
			firstname = (String) map.get("drop-ship-first-name");
			lastname = (String) map.get("drop-ship-last-name");
			city = (String) map.get("drop-ship-city");
			state = (String) map.get("drop-ship-state");
			
			layout.insertRow(counter,row);
			jc = new JCheckBox(firstname+" "+lastname+" ("+city+", "+state+")");
			jc.addActionListener(this);
			jc.setName("drop_ship_checkbox");
			// The action command holds the entry's index into the shipping list, which
			// actionPerformed passes on to fillInDropShipping.
			jc.setActionCommand(String.valueOf(counter));
			jcheckList.add(jc);
			if(counter == 0) {
				jc.setSelected(true);
			}
			subPanel.add(jc,"0,"+counter);
			counter++;
		}
		subPanel.setBorder(new EtchedBorder()); 
		savedDropShippingPanel.add(new JScrollPane(subPanel),"1,2");
		page.add(savedDropShippingPanel, "1,3,5,3");
		page.add(new JLabel("<html><font size=4>Name :"),"1,5");
		jtName = new JTextField(order.getDropShipName());
		jtName.getDocument().putProperty("name","setdsname");
		jtName.getDocument().addDocumentListener(this);
		page.add(jtName,"2,5,5,5");
		page.add(new JLabel("<html><font size=4>Address 1 :"),"1,7");
		jtAddress1 = new JTextField(order.getDropShipAddress1());
		jtAddress1.getDocument().putProperty("name","setdsaddress1");
		jtAddress1.getDocument().addDocumentListener(this);
		page.add(jtAddress1,"2,7,5,7");
		page.add(new JLabel("<html><font size=4>Address 2 :"),"1,9");
		jtAddress2 = new JTextField(order.getDropShipAddress2());
		jtAddress2.getDocument().putProperty("name","setdsaddress2");
		jtAddress2.getDocument().addDocumentListener(this);
		page.add(jtAddress2,"2,9,5,9");
		page.add(new JLabel("<html><font size=4>City :"),"1,11");
		jtCity = new JTextField(order.getDropShipCity());
		jtCity.getDocument().putProperty("name","setdscity");
		jtCity.getDocument().addDocumentListener(this);
		page.add(jtCity,"2,11,5,11");
		page.add(new JLabel("<html><font size=4>State :"),"1,13");
		jcomboState = new JComboBox(SystemUtils.getStateAbbreviations());
		jcomboState.insertItemAt("",0);
		jcomboState.setName("dsstate");
		// The listener is added before the order's state is selected, so a change of selection
		// here writes the state back to the order; a value not in the list leaves the selection
		// unchanged.
		jcomboState.addItemListener(this);
		jcomboState.setSelectedItem(order.getDropShipState());
		page.add(jcomboState,"2,13");
		page.add(new JLabel("<html><font size=4>Zip :"),"3,13,r,f");
		jtZip = new JTextField(order.getDropShipZip());
		jtZip.getDocument().putProperty("name","setdszip");
		jtZip.getDocument().addDocumentListener(this);
		page.add(jtZip,"4,13");
		// Must run after every field exists, since it sets their text; it overwrites any drop-ship
		// values the order already held with the first saved entry.
		if(counter > 0) {
			fillInDropShipping(0,true);
		}
		
		
		page.add(new JLabel("<html>Ship Service :"),"1,15");
		String[] sers = new String[]{"Express","Ground"};
		JComboBox cSers = new JComboBox(sers);
		cSers.insertItemAt("",0);
		cSers.setName("service");
		// Unlike the state combo, the listener is added after the initial selection, so showing
		// the saved service does not write it back to the order.
		cSers.setSelectedItem(order.getDropShipService());
		cSers.addItemListener(this);
		page.add(cSers,"2,15,3,15");

		double[][] size8 = new double[][]{{0.5,120,0.5},{TableLayout.FILL}};
		JPanel p = new JPanel(new TableLayout(size8));
		JButton btn = new JButton("Attach Invoice");
		btn.addActionListener(this);
		btn.setName("attachinvoice");
		p.add(btn,"1,0");
		page.add(p,"1,17,5,17");
		
		double[][] size2 = new double[][]{{0.5,200,20,145,0.5},{TableLayout.FILL}};
		JPanel pnl = new JPanel(new TableLayout(size2));
		JButton jbtn = new JButton("Do Not Drop Ship");
		jbtn.setName("cancel");
		jbtn.addActionListener(this);
		pnl.add(jbtn,"1,0");
		jbtn = new JButton("Save & Close");
		jbtn.setName("saveandclose");
		jbtn.addActionListener(this);
		pnl.add(jbtn,"3,0");		
		page.add(pnl,"1,19,5,19");
		
		return page;
	}
	
	public void setVisible(boolean bVisible) {
		dropShipDialog.setVisible(bVisible);
	}
	
	/**
	 * Only hides the dialog, so the same instance can be shown again with its fields intact.
	 */
	private void close() {
		setVisible(false);
		notifyListeners();
	}
	
	public void dispose() {
		dropShipDialog.dispose();
		dropShipDialog = null;
	}
	
	public void insertUpdate(DocumentEvent e) {
		updateText(e);
	}

	public void removeUpdate(DocumentEvent e) {
		updateText(e);
	}

	public void changedUpdate(DocumentEvent e) {
		updateText(e);
	}
	
	/**
	 * Reads the whole field text on every event and passes it to the setter chosen by the
	 * document's "name" property. Because setText replaces text as a removal followed by an
	 * insertion, the order briefly holds "" before the new value.
	 */
	private void updateText(DocumentEvent e) {
		String name = (String) e.getDocument().getProperty("name");
		if (name == null) throw new NullPointerException("THE NAME OF A TEXT FIELD WAS NOT DEFINE FOR A DOCUMENT LISTENER");
		String text = null;
		try {
			text = e.getDocument().getText(0,e.getDocument().getLength());
		} catch (BadLocationException ble) {
			SwingUtils.showMessageLater(parentComp,"<html>There was a problem saving your Drop Ship Info. <p>Please notify TorbeRel of the folloing error : <p><p>"+ble,"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		if (name.equals("setdsname")) {
			order.setDropShipName(text);
		} else if (name.equals("setdsaddress1")) {
			order.setDropShipAddress1(text);
		} else if (name.equals("setdsaddress2")) {
			order.setDropShipAddress2(text);
		} else if (name.equals("setdscity")) {
			order.setDropShipCity(text);
		} else if (name.equals("setdszip")) {
			order.setDropShipZip(text);
		}
		return;
	}
	
	private boolean allValuesEntered(){
		boolean b = true;
		String msg = "";
		if(order.getDropShipName().equals("")){
			b = false;
			msg = "Please enter a shipping Name.";
		}else if(order.getDropShipAddress1().equals("")){
			b = false;
			msg = "Please enter an Address in field 1.";
		}else if(order.getDropShipCity().equals("")){
			b = false;
			msg = "Please enter a City.";
		}else if(order.getDropShipState().equals("")){
			b = false;
			msg = "Please select a State.";
		}else if(order.getDropShipZip().equals("")){
			b = false;
			msg = "Please enter a Zip Code.";
		}
		if(b){
			return true;
		}else{
			SwingUtils.showMessageLater(parentComp,msg,"Incomplete", JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}
	
	private void attachInvoice() {
		JFileChooser jfc = new JFileChooser();
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfc.setApproveButtonText("Attach");
		jfc.setDialogTitle("Attach Invoice");
		// Cancelling the chooser returns with the order's invoice unchanged.
		if(jfc.showOpenDialog(dropShipDialog) != JFileChooser.APPROVE_OPTION) return;
		File file = jfc.getSelectedFile();
		if(!file.exists()) {
			String msg = "We could not file the file, please try again.";
			SwingUtils.showMessageLater(dropShipDialog,msg,"Could not file file", JOptionPane.WARNING_MESSAGE);
			return;
		}
		order.setDropShipInvoice(file);
	}
	
	/**
	 * When checked, copies the entry at arrayIndex into the fields and joins first and last name
	 * with a space, so "Ann" and "Lee" become "Ann Lee". When unchecked, clears every field, and
	 * the clear reaches the order through the listeners. A checked box whose entry is null changes
	 * nothing.
	 */
	private void fillInDropShipping(int arrayIndex,boolean boxIsChecked) {
		ArrayList shippingList = ImageMain.mainImageMain.getProject().getOrder().getBillingShippingInfo();
			if(shippingList.get(arrayIndex) != null && boxIsChecked) {
				HashMap map = (HashMap) shippingList.get(arrayIndex);
				String firstname = (String) map.get("drop-ship-first-name");
				String lastname = (String) map.get("drop-ship-last-name");
				String address1 = (String) map.get("drop-ship-address-1");
				String address2 = (String) map.get("drop-ship-address-2");
				String city = (String) map.get("drop-ship-city");
				String state = (String) map.get("drop-ship-state");
				String zip = (String) map.get("drop-ship-zip");

				jtName.setText(firstname+" "+lastname);
				jtAddress1.setText(address1);
				jtAddress2.setText(address2);
				jtCity.setText(city);
				jcomboState.setSelectedItem(state);
				jtZip.setText(zip);
			} else if (!boxIsChecked) {
				jtName.setText("");
				jtAddress1.setText("");
				jtAddress2.setText("");
				jtCity.setText("");
				jcomboState.setSelectedItem("");
				jtZip.setText("");
			}
	}
	
	public void itemStateChanged(ItemEvent e) {
		// Both the DESELECTED and SELECTED events land here, and each reads the combo's current
		// selection, so the order receives the new value either way.
		String s = ((java.awt.Component)e.getSource()).getName();
		if (s == null) return;
		if (s.equals("dsstate")) {
			String text = (String) ((JComboBox)e.getSource()).getSelectedItem();
			order.setDropShipState(text);
		} else if (s.equals("service")) {
			String text = (String) ((JComboBox)e.getSource()).getSelectedItem();
			order.setDropShipService(text);
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		String s = ((java.awt.Component)e.getSource()).getName();
		
		// Only this path sets the drop-ship flag true, and only after validation; a failed check
		// keeps the dialog open.
		if (s.equals("saveandclose")) {
			if (allValuesEntered() == false) return;
			order.setDoDropShipping(true);
			close();
		} else if (s.equals("cancel")) {
			order.setDoDropShipping(false);
			close();
		} else if (s.equals("attachinvoice")) {
			attachInvoice();
		} else if (s.equals("drop_ship_checkbox")) {
			JCheckBox thisJC = (JCheckBox)e.getSource();
			String index = thisJC.getActionCommand();
			// Unchecks every other box, then fills or clears based on the clicked box's new state,
			// so clicking the already checked entry clears all the fields.
			if(index != null) {
				// Saved addresses behave like a single-choice list
				for (Iterator itr = jcheckList.iterator(); itr.hasNext();) {
					JCheckBox jc = (JCheckBox)itr.next();
					if(jc != thisJC)
						jc.setSelected(false);
				}
				fillInDropShipping(Integer.valueOf(index).intValue(),thisJC.isSelected());
			}
		}
	}
	
	/**
	 * Closing from the window frame hides the dialog without changing the order's drop-ship flag,
	 * so it keeps whatever value it had before.
	 */
	public void windowClosing(WindowEvent we) {
		close();
	}
	
	public void windowOpened(WindowEvent we) {
	}
	
	public void windowIconified(WindowEvent we) {
	}
	
	public void windowDeiconified(WindowEvent we) {
	}
	
	public void windowDeactivated(WindowEvent we) {
	}
	
	public void windowClosed(WindowEvent we) {
	}
	
	public void windowActivated(WindowEvent we) {
	}
}
