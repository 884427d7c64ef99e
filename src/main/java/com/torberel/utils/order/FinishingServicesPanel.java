/*
 * Builds a Swing panel listing the finishing services available for one image's crop set in an
 * order, and writes the chosen services back to that order. init asks the lab for the services on
 * a background thread. setupOrderedSizes collects the ordered sizes and the services already
 * attached to them, and setupServicesByGroup groups the services by name. Back on the event
 * thread, the panel shows either the grouped toggle buttons or an explanatory message.
 * getServicesDisplay records in servicesSizes which ordered sizes each service covers, and
 * getOrderProduct caches products in newProducts. saveSelectedServices reads both maps to update
 * the order's print-level services and products, then saves the order.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.Order;
import com.torberel.ui.ScrollableJPanel;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.JToggleButton;

import layout.TableLayout;

/**
 * Creates a <code>Component</code> that will display all the 
 * <code>DisplayableService</code> objects that are available for
 * the given <code>ImageData</code> and <code>CropSet</code>.<br>
 * It will also apply the previous image service selection to each of
 * the <code>ImageSize</code> models.
 */
public class FinishingServicesPanel extends JPanel implements DisplayableService.ServiceDisplay {

	/**
	 * Group name mapped to its services, kept in the order the lab returned them; filled by
	 * setupServicesByGroup.
	 */
	private HashMap servicesByGroup = new HashMap();
	/**
	 * Group names in first-seen order, so groups are laid out in a stable sequence that HashMap
	 * iteration would not give.
	 */
	private ArrayList serviceGroupSequence = new ArrayList();
	/**
	 * Non-package sizes ordered for this image's crop set, filled by addSizesServices; services
	 * are offered only against these.
	 */
	private ArrayList orderedSizes = new ArrayList();
	/**
	 * Zero-precision names parallel to orderedSizes, matched against each service's exclude list.
	 */
	private ArrayList orderedSizesNames = new ArrayList();
	protected ArrayList services = new ArrayList();
	protected LabPrintLab lab = null;
	protected Order iOrder = null;
	private JScrollPane jScroll = null;
	private ImageData iData = null;
	private CropSet cSet = null;
	/**
	 * Service IDs already attached at print level to the ordered sizes, as resolved by
	 * lab.getCurrentServices; used to preselect buttons.
	 */
	private ArrayList currentlySelectedServices = null;
	/**
	 * Each service that covers at least one ordered size, mapped to the list of those sizes; built
	 * in checkService and read by saveSelectedServices.
	 */
	private HashMap servicesSizes = new HashMap();
	private boolean isProjection = true;
	
	/**
	 * Passes isProjection as false, so services are shown unless nothing is ordered, the order is
	 * a package, or the crop set's parent is 5.
	 */
	public FinishingServicesPanel(LabPrintLab lab, ImageData iData, CropSet cSet, Order iOrder) {
		this(lab, iData, cSet, iOrder, false);
	}
	
	public FinishingServicesPanel(LabPrintLab lab, ImageData iData, CropSet cSet, Order iOrder,
									boolean isProjection) {
		this.lab = lab;
		this.iOrder = iOrder;
		this.iData = iData;
		this.cSet = cSet;
		this.isProjection = isProjection;
		// init returns at once; the panel stays empty until the background load posts its display.
		init();
	}
	
	/**
	 * Starts the thread that gets all the information and sets up the display.
	 */
	protected void init() {
		// The lab lookups and order scans run off the event thread, and every Swing change is
		// posted back through invokeLater.
		Thread t = new Thread(new Runnable(){
			public void run() {
				services = lab.getDisplayableOrderServices(FinishingServicesPanel.this, iOrder);
				
				// Sets orderedSizes, isPackage and currentlySelectedServices, which are all read
				// by the event-thread block below.
				setupOrderedSizes();
				
				setupServicesByGroup();
				
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						// Example: if the only ordered item is a Package, setupOrderedSizes skips
						// it and sets isPackage, so orderedSizes is empty and the package message
						// is shown.
						if (orderedSizes.size() > 0 && cSet.getParent() != 5
								&& !isProjection && !isPackage) // no services for packages, crop sets in composites, or in projection tool
							buildDisplay();
						else showPleaseOrderSomething();
						
						// Runs in both branches, so every DisplayableService is refreshed even
						// when only a message is shown.
						updateDisplayableServices();
						
						// The layout is replaced after the panel may already be visible, so it is
						// revalidated and repainted.
						invalidate();
						validate();
						repaint();
					}
				});
			}
		});
		t.start();
	}
	
	private void showPleaseOrderSomething() {
		double[][] size = {{40, TableLayout.FILL, 40}, {5, 50, TableLayout.FILL, 5}};
		setLayout(new TableLayout(size));
		
		String msg;
		// The checks are ordered (projection, then package, then parent 5, then nothing ordered),
		// so a case that matches several gets the first message.
		if (isProjection)	msg = "<html>Print services are currently not available within the <p>Projection Sales tool.";
		else if (isPackage)	msg = "<html>Services are currently not available for packages on the print level. " +
			"<p><p>You can add services to these prints in your package when you are ready to submit your order by:" +
			"<ol>" +
			"<li>On Step 2 of 2 of the Create Lab Order process, press the Add Order Services button.</li>" +
			"<li>From here you can apply services to either the whole order, or specific print sizes by selecting the size on the left.</li>" +
			"</ol>" +
			"In the future you will be able to order services on the print level for packages.";
		else if (this.cSet.getParent() == 5)msg = "<html>PLEASE NOTE: You cannot order print services for an image as PART of a composite image.";
		else msg = "<html>PLEASE NOTE: You have not yet ordered any prints for this Crop Mask. You must have an " +
								"order for this Crop Mask before you can select finishing services for it. " +
								"<p><p>Please close this screen and place an order for this Crop Mask.";
		
		// Column 1 between 40-pixel margins, row 2 being the fill row; the label is centred
		// horizontally and top-aligned.
		add(new JLabel(msg), "1,2,c,t");
	}
	
	/**
	 * Actually builds the display for this <code>Component</code>.
	 */
	private void buildDisplay() {
		// A 60-pixel note row sits above a fill row that holds the scrolling service list, inside
		// 5-pixel borders.
		double[][] size = {{5, TableLayout.FILL, 5}, {5,60,5,TableLayout.FILL,5}};
		setLayout(new TableLayout(size));
		
		String msg = "<html>PLEASE NOTE: All the services you select below will be applied to the specific print " +
						"selected unless otherwise specified.";
		add(new JLabel(msg), "1,1");
		
		JScrollPane jScroll = new JScrollPane(getServicesDisplay());
		// Gives the viewport the panel's own background so the list area matches its surroundings.
		jScroll.getViewport().setBackground(this.getBackground());
		add(jScroll, "1,3");
	}
	
	/**
	 * Creates the <code>JPanel</code> that displays all the available services.
	 * @return	the <code>JPanel</code> that displays all the available services.
	 */
	private JPanel getServicesDisplay() {
		// Button groups keyed by each service's group number as a string; services sharing a
		// nonzero number become mutually exclusive.
		Map buttonGroups = new HashMap();
		
		double rowSize = 22;
		double labelSize = 28;

		// Columns are a 10 margin, a 15 indent, preferred, fill and 15; headings span columns 1 to
		// 2 and buttons sit in column 2. Rows are inserted from index 2, and row always holds the
		// next free index.
		double[][] size = {{10, 15, TableLayout.PREFERRED, TableLayout.FILL, 15}, {0, 10}};
		TableLayout pnlLayout = new TableLayout(size);
		JPanel sizePanel = new ScrollableJPanel(pnlLayout);

		DisplayableService ser;

		// A service whose ID equals the order's master paper type starts selected.
		String mpt = iOrder.getMasterPaperTypeID(); // may be null
		int row = 2;
		Iterator itr2 = serviceGroupSequence.iterator();
		while (itr2.hasNext()) {
			ArrayList groupsSers = (ArrayList)servicesByGroup.get(itr2.next());
			JLabel groupName = null;
			// A shown heading takes a 22-pixel label row plus a 5-pixel spacer, so row advances by
			// 2.
			if (groupsSers.size() > 0) {
				String grpName = ((DisplayableService)groupsSers.get(0)).getService().getGroupName();
				groupName = new JLabel("<html><font size=4><b>"+grpName);
				pnlLayout.insertRow(row, rowSize);
				sizePanel.add(groupName, "1,"+String.valueOf(row)+",2,"+String.valueOf(row));
				row++;
				pnlLayout.insertRow(row, 5);
				row++;
			}
			boolean SerAdded = false;
			Iterator itr3 = groupsSers.iterator();
			while (itr3.hasNext()) {
				ser = (DisplayableService)itr3.next();
				boolean add = checkService(ser);
				// Only services covering an ordered size and offered per size get a button.
				// checkService has already stored sizes in servicesSizes for services skipped here
				// for not being size-level.
				if (!add || !ser.getService().isOfferedOnSizeLevel()) continue;
				SerAdded = true;
				
				pnlLayout.insertRow(row, rowSize);	// FOR THIS PRINT
				String exclude;
				String str;
				sizePanel.add(ser.getToggleButton(), "2,"+String.valueOf(row)); 
				// Example: if a service excludes 8x10 and 5x7 and only 8x10 is ordered, its label
				// gains "  (Excludes: 8x10)".
				exclude = this.getExcludeSizesString(ser);
				if (exclude != null) {
					str = ser.getToggleButton().getText();
					ser.getToggleButton().setText(str+exclude);
				}
				sizePanel.add(ser.getToggleButton(), "2,"+String.valueOf(row)); // FOR THIS PRINT
				
				// A group number of 0 leaves the button independent.
				if (ser.getButtonGroup() != 0) {
					this.addToButtonGroup(ser.getToggleButton(), ser.getButtonGroup(), buttonGroups);
				}
				// Preselected when the service says so, when it is already attached to one of the
				// sizes, or when it is the master paper type; a selected paper type also becomes
				// lastSelectedService.
				if (ser.isInitiallySelected() || currentlySelectedServices.contains(ser.getID()) || ser.getID().equals(mpt)) {
					if (ser.getService().isPaperType()) lastSelectedService = ser;
					ser.getToggleButton().setSelected(true); // select for this print
				}
				row++;
			}
			// A 10-pixel spacer closes a group that showed at least one button.
			if (SerAdded) {
				pnlLayout.insertRow(row, 10);
				row++;
			} else {
				// no service of this group is shown, so drop its heading rows
				row--;
				// row steps back to the spacer and then to the heading row, zeroing both heights.
				// The next group inserts at the heading's index, so a heading at row 2 leaves row
				// at 2.
				sizePanel.remove(groupName);
				pnlLayout.setRow(row, 0);
				row--;
				pnlLayout.setRow(row, 0);
			}
		}
		
		return sizePanel;
	}
	
	/**
	 * Returns true when the service has a size entry for at least one ordered size, and stores
	 * exactly those sizes under the service in servicesSizes.
	 */
	private boolean checkService(DisplayableService ser) {
		ArrayList list = new ArrayList();
		ImageSize iSize;
		boolean add;
		Iterator itr = orderedSizes.iterator();	
		while (itr.hasNext()) {
			iSize = (ImageSize)itr.next();
			// A package size is looked up again through the project by its ID before the check.
			if (iSize instanceof com.torberel.client.Package)	// use the project's package instance
				iSize = ImageMain.mainImageMain.getProject().getPackage(iSize.getID());
			add = ser.getDisplayableServiceSize(iSize) != null;
			if (add) list.add(iSize);
		}
		if (list.size() > 0) {
			servicesSizes.put(ser, list);
			return true;
		} else return false;
	}
	
	/**
	 * Applies the selected services on this <code>Component</code> to the
	 * current order, updates the order's products and saves the order.
	 */ 
	public void saveSelectedServices() {
		String bwID;
		boolean checkBW;
		
		HashMap ss = new HashMap();
		HashMap sersUsed = new HashMap();
		ArrayList usedList;
		ImageSize iSize;
		DisplayableService ds;
		StringBuffer buff;
		boolean add;
		Iterator itr, itr2;
		Map.Entry me;
		
		// When black-and-white and sepia are not kept at crop level, both flags are cleared first
		// and set again only if the matching service is added, so deselecting it clears the flag.
		checkBW = !lab.getBwAndSepOnCropLevel();
		if (checkBW) {
			cSet.setIsBlackAndWhite(false);
			cSet.setIsSepia(false);
		}
		
		bwID = lab.getBlackAndWhiteID();
		String sepID = lab.getSepiaID();
		
		itr = servicesSizes.entrySet().iterator();
		while (itr.hasNext()) {
			me = (Map.Entry)itr.next();
			ds = (DisplayableService)me.getKey();
			itr2 = ((ArrayList)me.getValue()).iterator();
			while (itr2.hasNext()) {
				iSize = (ImageSize)itr2.next();
				buff = (StringBuffer)ss.get(iSize);
				
				usedList = (ArrayList)sersUsed.get(iSize);
				if (usedList == null) {
					usedList = new ArrayList();
					sersUsed.put(iSize, usedList);
				}
				
				// Initially selected services, master paper types and IDs already added to this
				// size are skipped; usedList keeps one size's string free of repeats.
				add = ds.isSelected() && !ds.isInitiallySelected() && !ds.getService().isMasterPaperType()
						&& !usedList.contains(ds.getID());
				
				if (buff == null && add) {
					buff = new StringBuffer();
					ss.put(iSize, buff);
				} else if (add) {
					buff.append("--");
				}
				
				if (add) {
					buff.append(ds.getID());
					usedList.add(ds.getID());
					
					if (checkBW) {
						if (bwID.equals(ds.getID())) cSet.setIsBlackAndWhite(true);
						else if (sepID.equals(ds.getID())) cSet.setIsSepia(true);
					}
					
				}
			}
		}
		
		itr = ss.entrySet().iterator();
		while (itr.hasNext()) {
			me = (Map.Entry)itr.next();
			// The joined IDs are stored under the image ID, the crop set ID as a string and the
			// size ID.
			iOrder.addPrintLevelServices(iData.getID(), String.valueOf(cSet.getId()), 
					((ImageSize)me.getKey()).getID(), me.getValue().toString(), false);
			
		}
		
		// With a master paper type set, the order drops the other paper types.
		if (iOrder.getMasterPaperTypeID() != null) iOrder.removeNonMasterPaperTypes();
		
		// Each product obtained through getOrderProduct is added to every non-excluded ordered
		// size when its service is selected, and removed from them by type when it is not.
		if (newProducts.size() > 0) {
			itr = newProducts.entrySet().iterator();
			while (itr.hasNext()) {
				me = (Map.Entry)itr.next();
				ds = (DisplayableService)me.getKey();
				itr2 = orderedSizes.iterator();
				while (itr2.hasNext()) {
					iSize = (ImageSize)itr2.next();
					if (ds.getService().getExcludeSizesList().contains(iSize.getZeroPrecisionName())) continue;
					OrderProduct oo = (OrderProduct)me.getValue();
					
					if (ds.isSelected())
						iOrder.getProducts().addProduct(iData, cSet, iSize, oo);
					else iOrder.getProducts().removeProduct(iData, cSet, iSize, oo.getType());
				}
			}
		}
		
		iOrder.saveOrderManually();
	}
	
	private void addToButtonGroup(JToggleButton tog, int groupNum, Map buttonGroups) {
		this.addToButtonGroup(tog, String.valueOf(groupNum), buttonGroups);
	}
	
	/**
	 * Creates the group the first time a key appears, so later buttons with the same key join it.
	 */
	private void addToButtonGroup(JToggleButton tog, String groupKey, Map buttonGroups) {
		ButtonGroup bg = (ButtonGroup)buttonGroups.get(groupKey);
		if (bg != null) bg.add(tog);
		else {
			bg = new ButtonGroup();
			bg.add(tog);
			buttonGroups.put(groupKey, bg);
		}
	}
	
	/**
	 * Lists only excluded sizes that are actually ordered, separated by ", "; returns null when
	 * none are ordered.
	 */
	private String getExcludeSizesString(DisplayableService dispSer) {
		boolean sizeAdded = false;
		StringBuffer str;
		str = new StringBuffer("  (Excludes: ");
		String name;
		
		Iterator itr = dispSer.getService().getExcludeSizesList().iterator();
		while (itr.hasNext()) {
			name = (String)itr.next();
			if (orderedSizesNames.contains(name)) {
				if (sizeAdded) str.append(", ");
				sizeAdded = true;
				str.append(name);
			}
		}
		str.append(")");
		
		return sizeAdded ? str.toString() : null;
	}
	
	/**
	 * A service counts as selected if any of its sizes is selected, or if it is not offered per
	 * size and is selected as a whole.
	 */
	public ArrayList getSelectedServices() {
		DisplayableService serv;
		ArrayList list = new ArrayList();
		Iterator itr = services.iterator();
		
		while (itr.hasNext()) {
			serv = (DisplayableService)itr.next();
			if (serv.hasAnySelectedSizes())
				list.add(serv);
			else if (!serv.getService().isOfferedOnSizeLevel() && serv.isSelected()) list.add(serv);
		}
		
		return list;
	}
	
	private void setupServicesByGroup() {
		DisplayableService ser;
		ArrayList list;
		String group;
		
		Iterator itr = services.iterator();
		while (itr.hasNext()) {
			ser = (DisplayableService)itr.next();
			group = ser.getService().getGroupName();
			// Services with no group name are never grouped, so they get no button.
			if (group == null) continue;
			list = (ArrayList)servicesByGroup.get(group);
			if (list == null) {
				list = new ArrayList();
				servicesByGroup.put(group, list);
				serviceGroupSequence.add(group);
			}
			
			list.add(ser);
		}
	}
	
	private boolean isPackage = false;
	
	/**
	 * Package entries are skipped and only set isPackage. buff gathers the service strings already
	 * attached to the remaining sizes and is resolved into currentlySelectedServices.
	 */
	private void setupOrderedSizes() {
		ImageSize iSize;
		CropSet cSet;
		
		StringBuffer buff = new StringBuffer();
		
		ArrayList orders = iOrder.getCropsOrders(iData, this.cSet);
		Iterator itr = orders.iterator();
		while (itr.hasNext()) {
			ImageOrder.Qty q = (ImageOrder.Qty)itr.next();
			iSize = q.iSize;
			// Each order entry carries its own crop set, and that one is used for the service
			// lookup.
			cSet = q.cSet;
			if (iSize instanceof com.torberel.client.Package) {
				isPackage = true;
				continue;
			}
			addSizesServices(iSize, cSet, buff);
		}
	
		currentlySelectedServices = lab.getCurrentServices(buff.toString());
	}
	
	
	private void addSizesServices(ImageSize iSize, CropSet cSet, StringBuffer buff) {
		orderedSizes.add(iSize);
		orderedSizesNames.add(iSize.getZeroPrecisionName());
		
		String ser = iOrder.getPrintLevelServices(iData.getID(),
				String.valueOf(cSet.getId()), iSize.getID());
		if (ser != null) {
			// Example: existing strings "A--B" and "C" combine to "A--B--C"; the separator is
			// skipped while buff is still empty.
			if (!"".equals(buff.toString())) buff.append("--");
			buff.append(ser);
		}
	}
	
	/**
	 * Lets each service refresh its own state; called once after the display is built.
	 */
	public void updateDisplayableServices() {
		Iterator itr = services.iterator();
		while (itr.hasNext()) {
			((DisplayableService)itr.next()).updateService();
		}
	}
	
	/**
	 * Forwards a size change to every service.
	 */
	public void updateDisplayableServiceSizes(ImageSize iSize) {
		Iterator itr = services.iterator();
		while (itr.hasNext()) {
			((DisplayableService)itr.next()).updateSize(iSize);
		}
	}
	
    /**
     * Set by getServicesDisplay for a preselected paper type, and by callers through
     * setLastSelectedService.
     */
    private DisplayableService lastSelectedService = null;
    
    public void setLastSelectedService(DisplayableService ser) {
        lastSelectedService = ser;
    }
    
    public DisplayableService getLastSelectedService() {
        return lastSelectedService;
    }
    
    private HashMap newProducts = new HashMap();
    
    public OrderProduct getOrderProduct(String type, DisplayableService ds) {
    	// Cached per service, so later calls return the same product whatever type is passed.
    	if (newProducts.containsKey(ds)) return (OrderProduct)newProducts.get(ds);
    	
    	Iterator itr = orderedSizes.iterator();
    	
    	ImageSize iSize;
    	
    	// First looks for an existing product of this type on any ordered size that the service
    	// does not exclude.
    	while (itr.hasNext()) {
    		iSize = (ImageSize)itr.next();
    		
    		if (ds.getService().getExcludeSizesList().contains(iSize.getZeroPrecisionName())) continue;
    		
    		OrderProduct op = iOrder.getProducts().getProduct(iData, cSet, iSize, type);
    		
    		if (op != null) {
    			newProducts.put(ds, op);
    			return op;
    		}
    	}
    	
    	// If none exists, a new OrderOverlays is created and cached as long as at least one
    	// ordered size is not excluded. The result is null when every size is excluded or nothing
    	// is ordered.
    	itr = orderedSizes.iterator();
    	while (itr.hasNext()) {
    		iSize = (ImageSize)itr.next();
    		if (ds.getService().getExcludeSizesList().contains(iSize.getZeroPrecisionName())) continue;
    		
    		OrderOverlays oo = new OrderOverlays(iOrder, ImageMain.mainImageMain);
    		newProducts.put(ds, oo);
    		return oo;
    	}
    	
    	return null;
    }
	
}
