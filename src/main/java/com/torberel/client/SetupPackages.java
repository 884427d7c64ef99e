/*
 * Runs a modal Swing dialog for creating, deleting and editing packages, which are named sets of
 * print sizes with quantities, for the current project's lab. init collects the lab's plain print
 * sizes and the project's package list. buildDisplay lays out a size/quantity table, a combo of
 * package descriptions with add and remove buttons, and a save button. Choosing a combo entry sets
 * currentPackage and refills the fields, and each committed field edit goes into currentPackage
 * and then rewrites the lab's package list through savePackages. Both Save & Close and closing the
 * window check for empty packages, purge removed packages from price lists and orders, and refresh
 * order prices.
 */
package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.PriceList;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import layout.TableLayout;

public class SetupPackages implements WindowListener, ActionListener, FocusListener {

	public JDialog jDialog = null;
	private ImageMain imageMain = null;
	private JScrollPane jScroll = null;
	private JComboBox jCombo = null;
	private JPanel imagePanel = null;
	private ImageProject project = null;
	private JPanel quantityPanel = null;
	/**
	 * Holds one quantity text field per entry of printSizes, at the same index, so a field's
	 * position in this list identifies its print size.
	 */
	private ArrayList quantities = null; 
	private ArrayList printSizes = null;
	private ArrayList packages = null;
	/**
	 * Set to null when no package exists, and updateQuantities then disables every field.
	 */
	private Package currentPackage = null;
	/**
	 * Collects packages deleted during this dialog session; savePackages skips them, and the close
	 * paths purge them from price lists and orders.
	 */
	private ArrayList removedPackages = null;
	private LabPrintLab lab = null;
	private static final Color QUANTITY_COLOR = Color.YELLOW;

	/**
	 * Create the display.
	 * 
	 */
	public SetupPackages(ImageMain imageMain) {
		this.imageMain = imageMain;

		// init must run first because buildDisplay reads printSizes and packages. buildDisplay
		// ends by showing a modal dialog, so this constructor returns only after the dialog is
		// dispose()d.
		this.init();
		
		this.buildDisplay();
	}

	private void init(){
		project = imageMain.getProject();
		lab = project.getLab();
		printSizes = new ArrayList();
		Iterator itr = lab.getAvailableSizeList().iterator();
		while (itr.hasNext()) {
			
			ImageSize iSize = (ImageSize) itr.next();
			// The lab's size list also holds packages, because savePackages adds them back through
			// addPackageToSizeList, so they are filtered out to leave only plain print sizes.
			if (!(iSize instanceof Package))
				printSizes.add(iSize);	
		}	
		Collections.reverse(printSizes);
		// The list object returned by the project is kept and changed in place by add and remove,
		// and saveAndClose hands it back through setPackages.
		packages = project.getPackages();
		removedPackages = new ArrayList();
	}

	private void enableTextFields(){
		for (int i=0; i<quantities.size(); i++) {
			
			JTextField t = (JTextField) quantities.get(i);
			t.setEditable(true);
			t.setFocusable(true);
		
		}
	}

	/**
	 * Called when the last package is removed, so the grey, read-only fields show 0 until a new
	 * package is added.
	 */
	private void disableTextFields(){
		for (int i=0; i<quantities.size(); i++) {
			
			JTextField t = (JTextField) quantities.get(i);
			t.setBackground(Color.LIGHT_GRAY);
			t.setEditable(false);
			t.setFocusable(false);
			t.setText("0");
		
		}
	}

	/**
	 * Compares descriptions ignoring case, so "Wallet" and "WALLET" count as the same package.
	 */
	public boolean packageExists(String description) {
		boolean exists = false;
		for (int i=0; i<packages.size(); i++) {
			if (((Package)packages.get(i)).getDescription().equalsIgnoreCase(description)) {
				exists = true;
			}
		}
		return exists;
	}

	public void addPackage() {
		String msg = "<html>Please enter a description for the new package       ";
		String str = "";
		boolean valid = false;
		// Repeats until a usable description is entered or the user cancels, in which case str is
		// null and the method returns. Length limits apply to the untrimmed text, while the blank
		// check uses the trimmed text.
		while (str != null && !valid) {	
			
			str = JOptionPane.showInputDialog(jDialog, msg, "Set Package Description",JOptionPane.QUESTION_MESSAGE);
			if (str == null) {
				return;
			} else if ("".equals(str.trim()) || str.length() < Package.MIN_PACKAGE_DESC_LENGTH || str.length() > Package.MAX_PACKAGE_DESC_LENGTH) {
				String min = Integer.toString(Package.MIN_PACKAGE_DESC_LENGTH);
				String max = Integer.toString(Package.MAX_PACKAGE_DESC_LENGTH);
				JOptionPane.showMessageDialog(jDialog, "Description must be between " + min + " and " + max + " characters long");
			} else if (packageExists(str)) {
				JOptionPane.showMessageDialog(jDialog, "A package with that description already exists.");
			} else {
				valid = true;
			}
		}
		if (valid) {
			enableTextFields();
			Package p = new Package(str, lab.getLabID());
			packages.add(p);
			currentPackage = p;
			// Selecting the new item fires the combo's "selectpackage" action, which finds
			// currentPackage again by description and refreshes the fields.
			jCombo.addItem(str);
			jCombo.setSelectedItem(str);
		}
	}

	public void removePackage() {
		int s = jCombo.getSelectedIndex();
		if (s != -1 && currentPackage != null) {
			
			String[] strChoices = {"Cancel", "Delete"};
			String selectedPackage = jCombo.getSelectedItem().toString();
			String msg = "Are you sure you want to delete package " + selectedPackage + "?";
			
			if(orderContainsPackage(jCombo.getSelectedItem().toString())){
				
				msg    += "\n\nNOTE: There are one or more orders for this package" +
					        "\nthat will be removed if you choose to delete this package.";
			}
			
			// Index 1 is the "Delete" choice. Any other result, including closing the dialog (-1),
			// leaves the packages as they are.
			int n = JOptionPane.showOptionDialog(jDialog, msg, "Delete Package?",
							 JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, 
							 strChoices, strChoices[1]);
			// only the "Delete" choice removes the package
			if (n == 1) {
				String removed = jCombo.getSelectedItem().toString();
				// Removes every package with this exact description. The i-- keeps the element
				// that slides into index i from being skipped.
				for (int i=0; i<packages.size(); i++) {
					Package p = (Package) packages.get(i);
					if (p.getDescription().equals(removed)) {
						removedPackages.add(p);
						((Package)packages.get(i)).deletePackage();
						packages.remove(p);
						i--;
					}
				}
				if (jCombo.getItemCount() == 1) {
					jCombo.removeAllItems();
					currentPackage = null;
					disableTextFields();
				} else {
					jCombo.removeItemAt(s);
					// Selects the first remaining package in the list, not the neighbour of the
					// deleted entry.
					Package nextPackage = (Package) packages.iterator().next();
					jCombo.setSelectedItem(nextPackage.getDescription());
					currentPackage = nextPackage;
					updateQuantities();
				}
			}
			// Runs whether or not the deletion was confirmed.
			this.savePackages();
			
			
		} else {
			String msg = "Please select a package to remove";
			SwingUtils.showMessageLater(jDialog, msg, "Select Package", JOptionPane.WARNING_MESSAGE);
		}
	}

	private void initializeTable() {
		quantities = new ArrayList();
		ArrayList newPrintSizes = new ArrayList();
		for (int i=0; i<printSizes.size(); i++) {
			if (!(printSizes.get(i) instanceof Package)) {
				newPrintSizes.add(printSizes.get(i));
			}
		}
		printSizes = newPrintSizes;
		
		// size[1] gives one FILL row for the header plus one row per print size. Row i+1 holds
		// size i, which keeps the rows aligned with quantities.
		double size[][] = new double[2][printSizes.size()+1];
		for (int i=0; i<printSizes.size()+1; i++) {
			size[0][i] = 0.45;
			size[1][i] = TableLayout.FILL;
		}
		quantityPanel.setLayout(new TableLayout(size));
		JLabel desc = new JLabel("<html><b>Size");
		JLabel quantity = new JLabel("<html><b>Quantity");
		desc.setHorizontalAlignment(SwingConstants.CENTER);
		quantity.setHorizontalAlignment(SwingConstants.CENTER);
		quantityPanel.add(desc, "0,0");
		quantityPanel.add(quantity, "1,0");
		for (int i=0; i<printSizes.size(); i++) {
			ImageSize is = (ImageSize) printSizes.get(i);
			if (!(is instanceof Package)) {
				desc = new JLabel(is.getDescription());
				desc.setHorizontalAlignment(SwingConstants.CENTER);
				
				JTextField q = new JTextField("0", 3);
				q.setHorizontalAlignment(SwingConstants.CENTER);
				q.addFocusListener(this);
				// Fields stay read-only and unfocusable until enableTextFields runs for a selected
				// or newly added package.
				q.setFocusable(false);
				
				q.setEditable(false);
				quantities.add(q);
				quantityPanel.add(desc, "0,"+Integer.toString(i+1));
				quantityPanel.add(q, "1,"+Integer.toString(i+1));
			}
		}
	}

	private void buildDisplay() {
		JPanel mainPane = new JPanel();
		// Three columns fixed at 50/200/50 pixels and nine rows given as fractions of the height.
		// The sizes panel spans rows 4 to 7 of the middle column.
		double size[][] = {{50, 200, 50},
						   {.10, .05, .07, .05, .35, .09, .10, .09, .10}};
		TableLayout tableLayout=new TableLayout(size);
		mainPane.setLayout(tableLayout);
		
		JPanel titlePanel = new JPanel();
		titlePanel.add(new JLabel("<html><font size=5><b>Packages", SwingConstants.CENTER));
		mainPane.add(titlePanel, "0,0,2,0");
		
		JPanel leftPanel = new JPanel();
		
		double leftSize[][] = {{.02, .96, .02},
							   {.02, .96, .02}};
		leftPanel.setLayout(new TableLayout(leftSize));
		leftPanel.setBorder(BorderFactory.createTitledBorder(" Sizes "));
		quantityPanel = new JPanel();
		quantityPanel.setBackground(Color.WHITE);
		
		initializeTable();
		jScroll = new JScrollPane(quantityPanel);
		leftPanel.add(jScroll, "1,1");
		mainPane.add(leftPanel,"1,4,1,7");
		JPanel topPanel = new JPanel();
		double topSize[][] = {{.02, .64, .05, .12, .02, .12, .02},
							   {TableLayout.FILL}};
		topPanel.setLayout(new TableLayout(topSize));
		JButton plus = new JButton(SystemResources.getImageIcon("Plus.gif"));
		plus.addActionListener(this);
		plus.setActionCommand("addpackage");
		
		JButton minus = new JButton(SystemResources.getImageIcon("Minus.gif"));
		minus.addActionListener(this);
		minus.setActionCommand("delpackage");
		
		jCombo = new JComboBox();
		jCombo.setBackground(Color.WHITE);
		
		for (int i=0; i<packages.size(); i++) {
			jCombo.addItem(((Package)packages.get(i)).getDescription());
		}
		
		// The listener is attached after the initial addItem calls, so filling the combo does not
		// trigger "selectpackage". The later setSelectedIndex(0) does trigger it, and that sets
		// currentPackage.
		jCombo.addActionListener(this);
		jCombo.setActionCommand("selectpackage");
		topPanel.add(jCombo, "1,0");
		topPanel.add(plus, "3,0");
		topPanel.add(minus, "5,0");
		mainPane.add(topPanel, "1,2");
		
		JPanel savePanel = new JPanel();
		JButton saveButton = new JButton("Save & Close");
		saveButton.setActionCommand("saveandclose");
		saveButton.addActionListener(this);
		savePanel.add(saveButton);
		mainPane.add(savePanel, "1,8");
		
		if (jCombo.getItemCount() > 0) {
			jCombo.setSelectedIndex(0);
			enableTextFields();
		}
		
		this.jDialog = new JDialog(this.imageMain,"Setup Packages",true);
		this.jDialog.addWindowListener(this);
		this.jDialog.getContentPane().add(mainPane);
		this.jDialog.setSize(new Dimension(300,420));
		this.jDialog.setLocation(SwingUtils.getLocationRelativeTo(this.jDialog,this.imageMain));
		// Closing through the window frame goes only through windowClosing, which can keep the
		// dialog open when empty packages exist.
		this.jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.jDialog.setVisible(true);
	}
	
	/**
	 * Matches package sizes to rows by description, not by object identity. A matched quantity
	 * above 0 is shown in yellow, while a row with no match shows 0 on white.
	 */
	private void updateQuantities() {
		if (currentPackage != null) {
			HashMap is = currentPackage.getImageSizes();
			
			Set images = is.keySet();
			for (int i=0; i<printSizes.size(); i++) {
				ImageSize thisImageSize = (ImageSize)printSizes.get(i);
				boolean found = false;
				Iterator iter = images.iterator();
				while (iter.hasNext()) {
					ImageSize myImageSize = (ImageSize)iter.next();
					if (myImageSize.getDescription().equals(thisImageSize.getDescription())) {
						Integer quant = (Integer)is.get(myImageSize);
						if (quant.intValue() > 0) {
							((JTextField)quantities.get(i)).setBackground(QUANTITY_COLOR);
						} else {
							((JTextField)quantities.get(i)).setBackground(Color.WHITE);
						}
						((JTextField)quantities.get(i)).setText(quant.toString());
						found = true;
					}
				}
				if (!found) {
					((JTextField)quantities.get(i)).setText("0");
					((JTextField)quantities.get(i)).setBackground(Color.WHITE);
				}
			}
			
		} else {
			disableTextFields();
		}
	}
	
	/**
	 * Rebuilds the lab's package list from scratch. Each package not in removedPackages is saved
	 * and added back, and removed ones are taken out of packages.
	 */
	public void savePackages(){
		lab.clearPackages();
		for (int i=0; i<packages.size(); i++) {
			Package p = (Package)packages.get(i);
			if(removedPackages.contains(p)){
				int index = removedPackages.indexOf(p);
				if(((Package)removedPackages.get(index)).getID().equals(p.getID())){
					packages.remove(p);
				}
			}else {
				p.savePackage();
				lab.addPackageToSizeList((Package)packages.get(i));
			}	
		}
	}

	private void saveAndClose() {
		// Does the work on a new thread so the please-wait dialog can appear while the modal
		// dialog stays open. The order is: empty check, hand the packages to the project, purge
		// removed packages from price lists, save, reload price lists, clear removed packages from
		// orders, reset prices, rebuild the cropper, and close.
		Thread t = new Thread(new Runnable() {
	        public void run() {

				jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				JDialog wait = SwingUtils.buildPleaseWaitDialog(jDialog);
				wait.setLocation(SwingUtils.getLocationRelativeTo(wait,jDialog));
				wait.show();
				
				// Returns 1 only when no package is empty. The warning's only button, "Ok",
				// returns 0 and dismissing it returns -1, so any empty package cancels the save
				// and leaves the dialog open.
				int n=checkForEmptyPackages(false);
				if (n != 1) {
					wait.dispose();
					jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					return;
				}
						
				project.setPackages(packages);
				removeFromPriceLists(removedPackages);
								
				savePackages();
						
				try {
					addToPriceLists(packages);
				} catch (Exception e) {
					e.printStackTrace();
					String msg = "<html>There was an error saving your package. Please <p>report the following error to Acme Imaging: <p><p>"+e.toString();
					SwingUtils.showMessageLater(jDialog, msg, "Error Saving Package", JOptionPane.ERROR_MESSAGE);
					wait.dispose();
					jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					return;	
				}
	
				updateOrders();	
				imageMain.getImageEditor().getOrderDisplay().resetPrices(project.getAvailablePrintSizes(true));
				
				imageMain.getImageEditor().buildCropSetCropper(); 
					
				wait.dispose();
				
				jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));	
				jDialog.dispose();
			
	
			}
		});
			
		t.start();
		
	}

	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if (cmd == null)
			return;
		if (cmd.equals("saveandclose")) {
			this.saveAndClose();
			
		} else if (cmd.equals("addpackage")) {
			this.addPackage();
			
		} else if (cmd.equals("delpackage")) {
			this.removePackage();
			
		} else if (cmd.equals("selectpackage")) {
			JComboBox cb = (JComboBox) ae.getSource();
			String name = (String) cb.getSelectedItem();
			Package p = null;
			// If no description matches, p is left as the last package checked, or null when the
			// list is empty.
			for (int i=0; i<packages.size(); i++) {
				p = (Package) packages.get(i);
				if (p.getDescription().equals(name)) {
					break;
				}
			}
			currentPackage = p;
			updateQuantities();
		}
	}
	
	/**
	 * Removes every listed package from every price list of the lab. An exception from one removal
	 * is printed and the loop goes on with the rest.
	 */
	private void removeFromPriceLists(List packList){
		Map priceLists = PriceList.loadPriceLists(lab);
		Iterator i = priceLists.values().iterator();
		while(i.hasNext()){
			PriceList pl = (PriceList)i.next();

			for(int z=0; z < packList.size(); z++){
				if(packList.get(z)!= null)
				try{				    
				    Package p = (Package) packList.get(z);
				    pl.removeSize(p, true);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
	private void addToPriceLists(List packList) throws Exception {
		// Reloads all of the lab's price lists, and the throws clause lets saveAndClose treat any
		// failure as a failed save.
		PriceList.reloadPriceLists(lab);
	}
	
	/**
	 * Compares the string form of each order's size-total keys with the description, across all
	 * orders. Once a match is found, break ends only the inner scan, but the result stays true.
	 */
	private boolean orderContainsPackage(String packageDesc){
		boolean orderContainsPackage= false;
		ArrayList orders = project.getAllOrders();
		for(int x=0; x < orders.size(); x++){
			Order o = (Order)orders.get(x);
			Hashtable table = o.getSizeTotals(false);
			Set keys = table.keySet();
			Iterator i = keys.iterator();
			while(i.hasNext()){
				String next = i.next().toString();
				if(next.equals(packageDesc)){
					orderContainsPackage= true;
					break;
				}
			}
		}
	return orderContainsPackage;
	
	}
	
	/**
	 * For every ordered image in every order, sets the quantity of each removed package to 0 in
	 * each of that image's crop sets.
	 */
	private void updateOrders(){
		
		ArrayList orders = project.getAllOrders();
		
		for(int x=0; x < orders.size(); x++){
			Order o = (Order)orders.get(x);
			o.getOrderTable();
			ArrayList ordered = o.getOrderedImagesList();
			for(int y=0; y<ordered.size();y++){
				ImageData id = (ImageData)ordered.get(y);
				
				int z, a;
				for(z=0; z<removedPackages.size();z++){

					Package p = (Package)removedPackages.get(z);
					ArrayList crops = id.getCropSets();
					for(a=0; a<crops.size(); a++){
						o.updateQty(id, (CropSet)crops.get(a), p, 0, true);
					}
				}
			}
		}
	}

	/**
	 * Returns qty unchanged when it is 0, when the size's order multiple is 1, or when qty already
	 * divides evenly. Otherwise it prompts until a multiple is entered, or returns 0 if the user
	 * cancels or enters nothing. Example with mult 6 and qty 10: entering 8 gives 8%6=2, which is
	 * not above 6/2=3, so 6 is suggested next; entering 11 gives 11%6=5 above 3, so 12 is
	 * suggested.
	 */
	private int validateOrderMultiple(ImageSize mySize, int qty) {
		if (qty == 0) return 0;
		int mult = mySize.getOrderMultiple();
		if (mult == 1) {
			return qty;
		}
		if ((qty % mult) == 0) {
			return qty;
		}
		int res = qty;
		int ct = 0;
		while (qty % mult != 0) {
			String msg = "<html>Please enter in a quantity <p>that is a multiple of "+mult+".";
			if (ct != 0) {
				msg = "<html>"+qty+" is not a multiple of "+mult+". <p>How about a quantity of "+String.valueOf(res)+"?";
			}
			String[] options= {"OK"};
			String str = SwingUtils.showGetInputText(jDialog,msg,"Enter Quantity",JOptionPane.QUESTION_MESSAGE,0,null,options, options[0], String.valueOf(res));
			if (str == null || "".equals(str)) {
				return 0;
			}
			int x = -1;
			// x stays -1 when parsing fails, so a non-number is asked for again. The literal entry
			// "-1" is also asked for again, since it equals the sentinel.
			while (x == -1) {
				try {
					x = Integer.parseInt(str);
				} catch (Exception e) {
					System.err.println(e);
				}
				if (x == -1) {
					msg = "<html>Please enter in a whole number that is a multiple of "+mult+".";
					str = JOptionPane.showInputDialog(jDialog,msg);
					if (str == null || "".equals(str))
						return 0;
				}
			}
			qty = x;
			// suggest the nearest multiple
			if (0 == (x % mult)) { res = x; }
			else if (x % mult > mult/2) {
				res = x+(mult - (x % mult));
			} else {
				res = x-(x % mult);
			}
			// A value rounded down to 0, such as an entry of 2 with mult 6, suggests mult itself
			// instead.
			res = (res == 0) ? mult : res;
			++ct;
		}
		return qty;
	}
	
	/**
	 * A package counts as empty when none of its quantities is above 0, which includes having no
	 * sizes at all. Each description is listed once.
	 */
	private int checkForEmptyPackages(boolean windowClosing){
		ArrayList empties = new ArrayList();
				
		for(int i=0; i < packages.size(); i++){
			Package p = (Package)packages.get(i);
			boolean emptyPackage = true;
			HashMap sizes = p.getImageSizes();
			ArrayList quantities = new ArrayList(sizes.values());
					
			for(int x=0; x< quantities.size(); x++){
				Integer q = (Integer)quantities.get(x);
				if(q.intValue() > 0){
					emptyPackage = false;
				}
			}
	
			if((emptyPackage == true)&&(! empties.contains(p.getDescription()))){
				empties.add(p.getDescription());	
			}
		}
		
		int n=1;
			
		if(!empties.isEmpty()){
			String msg = "The following packages contain no sizes:\n\n";
			for(int i=0; i < empties.size(); i++){
				msg+= "  "+(String)empties.get(i)+"\n";
			}
			
			msg += "\n"+
				   "Saving empty Packages could cause errors with Price Lists as well as \n"+
				   "errors in other parts of "+ImageMain.PROGRAM_NAME+". To assure proper functioning\n"+
				   "of the software, you are encouraged to either add sizes to the empty\n"+
				   "packages or delete the empty packages.\n\n";
				
			String[] strChoices = {"Ok"};
				
			jCombo.getSelectedItem().toString();
				
			
			n = JOptionPane.showOptionDialog(jDialog, msg, "Empty Package(s)",
					JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, 
					strChoices, strChoices[0]);
				
		} 
			
		return n;
	}
			
	/**
	 * Selects the whole field on a permanent focus gain, so typing replaces the old quantity.
	 */
	public void focusGained(FocusEvent e) {
		JComponent c = (JComponent)e.getComponent();
		if (!e.isTemporary()) {
			if (quantities.contains(c)) {
				((JTextField)c).selectAll();
			}
		}
	}

	/**
	 * A negative or non-integer entry refocuses the field and shows a warning, leaving
	 * currentPackage unchanged. A valid entry is adjusted by validateOrderMultiple, stored under
	 * that row's size, and written back to the field. savePackages runs on every focus loss,
	 * including temporary ones.
	 */
	public void focusLost(FocusEvent e) {
		JComponent c = (JComponent)e.getComponent();
		if (!e.isTemporary()) {
			if (quantities.contains(c)) {
				boolean error = false;
				Integer theQuantity = null;
				try {
					theQuantity = new Integer(((JTextField)c).getText());
					if (theQuantity.intValue() < 0) {
						error = true;
					}
				} catch (NumberFormatException nfe) {
					error = true;
				}
			
				if(error) {
					c.requestFocusInWindow();
					JOptionPane.showMessageDialog(jDialog, "Please enter a valid quantity");
					((JTextField)c).selectAll();
				} else {
					int index = quantities.indexOf(c);
					int qty = this.validateOrderMultiple((ImageSize)printSizes.get(index),theQuantity);
					currentPackage.addImageSize((ImageSize)printSizes.get(index), new Integer(qty));
					((JTextField)quantities.get(index)).setText(String.valueOf(qty));
					if (qty > 0) {
						((JTextField)c).setBackground(QUANTITY_COLOR);
					} else {
						((JTextField)c).setBackground(Color.WHITE);
					}
				}
			}
		}
		this.savePackages();
	}
	
	/**
	 * Does the same purge, save and price reset as saveAndClose, but on the event thread and
	 * without the price-list reload or cropper rebuild. If empty packages exist, the dialog stays
	 * open.
	 */
	public void windowClosing(WindowEvent e) {
		if(checkForEmptyPackages(true) == 1){
			removeFromPriceLists(removedPackages);
			updateOrders();
			savePackages();
			imageMain.getImageEditor().getOrderDisplay().resetPrices(project.getAvailablePrintSizes(true));
			jDialog.dispose();	
		}   
	}
	//Empty methods required by WindowListener
	public void windowIconified(WindowEvent we) {}
	public void windowDeiconified(WindowEvent we) {}
	public void windowOpened(WindowEvent we) {}
	public void windowDeactivated(WindowEvent we) {}
	public void windowActivated(WindowEvent we) {}
	public void windowClosed(WindowEvent we) {}


}
