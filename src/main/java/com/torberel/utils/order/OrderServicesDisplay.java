/*
 * Builds a modal "Finishing Services" dialog where the user picks finishing services for a whole
 * order or for each print size in it. The constructor fetches the displayable services from the
 * lab and collects the order's sizes, expanding packages into their member sizes. It then indexes
 * the print-level services already set on images, groups services by group name, and builds one
 * panel per size; choosing a size in the list swaps which panel is shown. The warning method
 * records which print-level services each image would lose. On close, those entries are removed
 * only where the tied selectable is still selected, and listeners then receive the service list.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.Order;
import com.torberel.ui.ScrollableJPanel;
import com.torberel.ui.ScrollableJToolBar;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import layout.TableLayout;

public class OrderServicesDisplay implements ActionListener, WindowListener, ListSelectionListener, DisplayableService.ServiceDisplay
{
	
	/**
	 * Holds OrderServicesSelected callbacks, which are called in the order they were registered.
	 */
	protected ArrayList listeners = new ArrayList();
	
	
	public void addServicesSelectedListener(OrderServicesSelected listener)
	{
		listeners.add(listener);
	}
	
	public void removeServicesSelectedListener(OrderServicesSelected listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Passes the full services list to each listener, not only the selected entries; listeners
	 * must check selection state themselves.
	 */
	protected void notifyListeners()
	{
		Iterator itr = listeners.iterator();
		while (itr.hasNext())
		{
			((OrderServicesSelected)itr.next()).setOrderServices(services);	
		}
	}
	
	
	public static interface OrderServicesSelected
	{
		void setOrderServices(ArrayList orderServices);
	}
	
	
	/**
	 * Placed at index 0 of orderedSizes and used as the key of the whole-order panel in
	 * sizesAndTheirServices.
	 */
	private final static String ALL_SIZES = "Entire Order";
	
	private JPanel mainPanel = null;
	
	/**
	 * servicesByGroup has no iteration order, so serviceGroupSequence keeps the group names in the
	 * order they were first seen, and panels show groups in that order.
	 */
	private HashMap servicesByGroup = new HashMap();
	private ArrayList serviceGroupSequence = new ArrayList();
	
	/**
	 * Keys are ImageSize objects or ALL_SIZES, and each value is the panel built for that size;
	 * orderedSizesNames holds size IDs and is used to skip duplicates and to filter exclude lists.
	 */
	private HashMap sizesAndTheirServices = new HashMap();
	private ArrayList orderedSizes = null;
	private ArrayList orderedSizesNames = new ArrayList();
	
	protected ArrayList services = new ArrayList();
	protected JDialog dialog = null;
	protected LabPrintLab lab = null;
	protected Order iOrder = null;
	protected Window parentComp = null;
	
	private JScrollPane jScroll = null;
	private Map sizeDisplayTitles = new HashMap();
	
	/**
	 * Maps a service ID to a map of size strings, each holding the names of images that have that
	 * service at print level for that size.
	 */
	private Map orderedPrintLevelServices = new HashMap();
	
	private DisplayableService lastSelectedService = null;
	
	private JLabel title = new JLabel("<html><b>Services for the Entire Order");
	
	
	/**
	 * Builds the whole dialog but does not show it; the caller must use setVisible(true).
	 */
	public OrderServicesDisplay(LabPrintLab lab, Window parentComp, Order iOrder)
	{
		this.lab = lab;
		this.parentComp = parentComp;
		this.iOrder = iOrder;
		init();
	}
	
	
	/**
	 * Order matters here. setupSizePanels walks orderedSizes and servicesByGroup and calls
	 * getExcludeSizesString, which reads orderedSizesNames, so the three setup calls before it
	 * must run first.
	 */
	protected void init()
	{
		//fetch the displayable services for this order
		services = lab.getDisplayableOrderServices(this, iOrder);
		setupOrderedSizes();
		setupOrderedPrintLevelServices();
		setupServicesByGroup();
		setupSizePanels();
		
		// Any parent that is not a JDialog is cast to JFrame, so another Window subclass throws
		// ClassCastException here.
		if (parentComp instanceof JDialog)
			dialog = new JDialog((JDialog)parentComp, "Finishing Services", true);
		else
			dialog = new JDialog((JFrame)parentComp, "Finishing Services", true);
		
		// Closing the window does nothing on its own. It goes through windowClosing to close(), so
		// overrides are applied and listeners are notified just as with the button.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(this);
		dialog.getContentPane().add(buildDisplay());
		dialog.setSize(650, 490);
		
		dialog.setResizable(false);
		
		dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, parentComp));
	}
	
	
	private JPanel buildDisplay()
	{
		// Columns are a margin, the 175-pixel size list, a gap, the filling services area and a
		// margin. Row 4 holds the list and rows 4–5 the services pane; row 7 is the 28-pixel
		// button row.
		double[][] size =
		{
			{10, 175, 15, TableLayout.FILL, 10},
			{10, 30, 2, 1, 275, TableLayout.FILL, 10, 28, 10}
		};
		JPanel pnl = new JPanel(new TableLayout(size));
		
		pnl.add(title, "3,1,c,b");
		
		pnl.add(new JLabel("<html><b>Select a print size"), "1,1,c,b");
		
		// Index 0 is always ALL_SIZES, so the whole-order panel starts selected, matching the
		// initial title text.
		JList sizes = new JList(orderedSizes.toArray());
		sizes.setSelectedIndex(0);
		sizes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sizes.addListSelectionListener(this);
		pnl.add(new JScrollPane(sizes), "1,4");
		
		
		jScroll = new JScrollPane((Component)sizesAndTheirServices.get(orderedSizes.get(0)));
		jScroll.getViewport().setBackground(pnl.getBackground());
		pnl.add(jScroll, "3,4,3,5");

		JButton jbtn = new JButton("Save & Close");
		jbtn.addActionListener(this);
		double[][] size2 =
		{
			{0.5, TableLayout.PREFERRED, 0.5},
			{TableLayout.FILL}
		};
		JPanel btnPnl = new JPanel(new TableLayout(size2));
		btnPnl.add(jbtn, "1,0");
		pnl.add(btnPnl, "1,7,3,7");
		
		mainPanel = pnl;
		
		return pnl;
	}
	
	
	/**
	 * Swaps in a fresh scroll pane around the panel stored for the chosen size, in the same cell
	 * the first one used.
	 */
	private void showSize(Object objSize)
	{
		mainPanel.remove(jScroll);
		jScroll = new JScrollPane((Component)sizesAndTheirServices.get(objSize));
		jScroll.getViewport().setBackground(mainPanel.getBackground());
		
		//change the size panel title
		title.setText((String)sizeDisplayTitles.get(objSize));
		
		mainPanel.add(jScroll, "3,4,3,5");

		// Revalidating is needed because a component was removed and added; otherwise the new pane
		// would not be laid out or painted.
		mainPanel.invalidate();
		mainPanel.validate();
		mainPanel.repaint();
	}
	
	
	/**
	 * Services with a null group name are left out here and so never appear in any size panel.
	 */
	private void setupServicesByGroup()
	{
		Iterator itr = services.iterator();
		while (itr.hasNext())
		{
			DisplayableService ser = (DisplayableService)itr.next();
			String group = ser.getService().getGroupName();
			if (group != null)
			{
				ArrayList list = (ArrayList)servicesByGroup.get(group);
				if (list == null)
				{
					list = new ArrayList();
					servicesByGroup.put(group, list);
					serviceGroupSequence.add(group);
				}
				
				list.add(ser);
			}
		}
	}
	
	
	/**
	 * Collects each available lab size the order uses, expanding packages into their member sizes
	 * and skipping repeated IDs. For example, if the lab lists 4x6 then 5x7 and both are ordered,
	 * the result is ["Entire Order", 5x7, 4x6]. Member sizes of a package come from a HashMap key
	 * set, so their relative order is not fixed.
	 */
	private void setupOrderedSizes()
	{
		orderedSizes = new ArrayList();

		Iterator itr = lab.getAvailableSizeList().iterator();
		while (itr.hasNext())
		{
			ImageSize iSize = (ImageSize)itr.next();
			
			//check if this size is a part of this order
			if (iOrder.imageSizeHasOrders(iSize))
			{
				if (iSize instanceof com.torberel.client.Package)
				{
					HashMap imageSizes = ((com.torberel.client.Package)iSize).getImageSizes();
					
					Set sizes = imageSizes.keySet();
						
					Iterator iter = sizes.iterator();
					
					while(iter.hasNext())
					{
						ImageSize is = (ImageSize)iter.next();
						
						if(!orderedSizesNames.contains(is.getID()))
						{
							orderedSizes.add(is);
							orderedSizesNames.add(is.getID());
						}
					}
				}
				else
				{
					if(!orderedSizesNames.contains(iSize.getID()))
					{
						orderedSizes.add(iSize);
						orderedSizesNames.add(iSize.getID());
					}
				}
			}
		}
		
		//reverse the order of the sizes
		Collections.reverse(orderedSizes);
		
		//add an entry for all the services for this order
		orderedSizes.add(0, ALL_SIZES);
	}
	
	
	private HashMap servicesOverride = new HashMap();
	private HashMap selectableServicesOverride = new HashMap();
	
	private void setupOrderedPrintLevelServices()
	{	
		// For example, if the current time has 13 digits, a key made of a 13-digit crop set id
		// followed by "5x7" yields the size "5x7".
		int len = String.valueOf(System.currentTimeMillis()).length();
		
		//use a copy of the map
		Map map = new HashMap(iOrder.getPrintLevelServicesMap());
		
		// All three maps are reset, so a re-run starts fresh and drops any overrides recorded
		// earlier.
		orderedPrintLevelServices = new HashMap();
		selectableServicesOverride = new HashMap();
		servicesOverride = new HashMap();
		
		Iterator itr = map.entrySet().iterator();
		
		while(itr.hasNext())
		{
			Map.Entry me = (Map.Entry)itr.next();
			
			// Images with a null or empty map of size keys are skipped.
			if (me.getValue() != null && ((Map)me.getValue()).size() > 0)
			{
				Object imgName = me.getKey();
				
				Iterator itr2 = ((Map)me.getValue()).entrySet().iterator();
				while(itr2.hasNext())
				{
					Map.Entry me2 = (Map.Entry)itr2.next();
					//the key starts with a timestamp-length crop set id followed by the size
					String size = ((String)me2.getKey()).substring(len);
					
					// The map value is a service string that the lab parses into a list of service
					// IDs.
					ArrayList sers = lab.getCurrentServices((String)me2.getValue());
					
					if (sers != null && sers.size() > 0)
					{
						Iterator itr3 = sers.iterator();
						while(itr3.hasNext())
						{
							String serID = (String)itr3.next();
							
							Map sizeMap = (Map)orderedPrintLevelServices.get(serID);
							
							if (sizeMap == null)
							{
								sizeMap = new HashMap();
								orderedPrintLevelServices.put(serID, sizeMap);
							}
							
							ArrayList imgNames = (ArrayList)sizeMap.get(size);
							
							if (imgNames == null)
							{
								imgNames = new ArrayList();
								sizeMap.put(size, imgNames);
							}
							
							// Each image is listed only once per service and size, even if several
							// crop sets carry the same service.
							if (!imgNames.contains(imgName))
								imgNames.add(imgName);
						}
					}	
				}
			}
		}
	}
	
	
	/**
	 * For each service ID in the list that has print-level usage, it builds image name → service
	 * descriptions for the warning. It also records each override in servicesOverride as image →
	 * size → service IDs, and links each image, size and service to sel. A null zpSize covers
	 * every size, as for the whole order; otherwise only that size is used. It returns null when
	 * there is nothing to report.
	 */
	private HashMap getExclusiveOrderedPrintLevelServices(ArrayList list, String zpSize, Selectable sel)
	{
		if (list == null || list.size() == 0)
			return null;
		
		HashMap map = new HashMap();
		
		Iterator itr = list.iterator();
		
		while(itr.hasNext())
		{
			String serID = (String)itr.next();
			
			if (orderedPrintLevelServices.containsKey(serID))
			{
				Map sizes = (Map)orderedPrintLevelServices.get(serID);
				
				if (zpSize == null)
				{
					Iterator itr1 = sizes.entrySet().iterator();
				
					while (itr1.hasNext())
					{
						Map.Entry me = (Map.Entry)itr1.next();
						
						ArrayList imgs = (ArrayList)me.getValue();
						if (imgs != null)
						{
							Iterator itr2 = imgs.iterator();
							while (itr2.hasNext())
							{
								String imgName = (String)itr2.next();
									
								ArrayList imgSers = (ArrayList)map.get(imgName);
								if (imgSers == null)
								{
									imgSers = new ArrayList();
									map.put(imgName, imgSers);
								}
								
								// In this all-sizes branch, the override is recorded only when the
								// lab knows the service; the description is added only once per
								// image.
								Service ser = lab.getLabOrderService(serID);
								if (ser != null && !imgSers.contains(ser.getDescription()))
									imgSers.add(ser.getDescription());
								if (ser != null)
								{
									
									//track what services and for what image are to be reset
									//if the user decides to keep using this service
									
									HashMap resetImgSers = (HashMap)servicesOverride.get(imgName);
									if (resetImgSers == null)
									{
										resetImgSers = new HashMap();
										servicesOverride.put(imgName, resetImgSers);
									}
									
									ArrayList resetSers = (ArrayList)resetImgSers.get(me.getKey());
									if (resetSers == null)
									{
										resetSers = new ArrayList();
										resetImgSers.put(me.getKey(), resetSers);
									}
									
									if (!resetSers.contains(serID))
										resetSers.add(serID);
									
									//keep track of the selectable tied to the services that
									//are overridden if it is still selected on close
									selectableServicesOverride.put(imgName + me.getKey() + serID, sel);
								}
							}
						}
					}
				}
				else
				{
					// zpSize must match the size strings extracted in
					// setupOrderedPrintLevelServices, or nothing is found.
					if (sizes.containsKey(zpSize))
					{ 
						ArrayList imgs = (ArrayList)sizes.get(zpSize);
						if (imgs != null)
						{
							Iterator itr2 = imgs.iterator();
							while (itr2.hasNext())
							{
								String imgName = (String)itr2.next();
									
								ArrayList imgSers = (ArrayList)map.get(imgName);
								if (imgSers == null)
								{
									imgSers = new ArrayList();
									map.put(imgName, imgSers);
								}
								
								Service ser = lab.getLabOrderService(serID);
								if (ser != null && !imgSers.contains(ser.getDescription()))
									imgSers.add(ser.getDescription());
									
								HashMap resetImgSers = (HashMap)servicesOverride.get(imgName);
								if (resetImgSers == null)
								{
									resetImgSers = new HashMap();
									servicesOverride.put(imgName, resetImgSers);
								}
									
								ArrayList resetSers = (ArrayList)resetImgSers.get(zpSize);
								if (resetSers == null)
								{
									resetSers = new ArrayList();
									resetImgSers.put(zpSize, resetSers);
								}
									
								if (!resetSers.contains(serID))
									resetSers.add(serID);
									
								selectableServicesOverride.put(imgName + zpSize + serID, sel);
							}
						}
					}	
				}
			}
		}
		
		return (map.size() > 0) ? map : null;
	}
	
	
	

	/**
	 * Walks every recorded image, size and service and removes its selectable entry, so each
	 * override is applied at most once. The print-level service is removed only when that
	 * selectable is still selected at close, meaning a user who unchecks it keeps the print-level
	 * service.
	 */
	private void overridePrintLevelServices()
	{
		Iterator itr = servicesOverride.entrySet().iterator();
		while(itr.hasNext())
		{
			Map.Entry me = (Map.Entry)itr.next();
			
			String imgName = (String)me.getKey();
			
			HashMap resetImgSers = (HashMap)me.getValue();
			
			Iterator itr1 = resetImgSers.entrySet().iterator();
			while (itr1.hasNext())
			{
				Map.Entry me2 = (Map.Entry)itr1.next();
				
				String size = (String)me2.getKey();
				ArrayList resetSers = (ArrayList)me2.getValue();
				if (resetSers != null)
				{
					Iterator itr3 = resetSers.iterator();
					while(itr3.hasNext())
					{
						String serID = (String)itr3.next();
						
						Selectable sel = (Selectable)selectableServicesOverride.remove(imgName + size + serID);
						if (sel != null && sel.isSelected())
							removePrintServices(imgName, size, serID);
					}
				}
			}
		}
	}
	
	
	/**
	 * Rewrites the service string of each crop set of the image in this order whose key is that
	 * crop set id followed by size. Changes go through iOrder, not through the local copy of the
	 * map.
	 */
	private void removePrintServices(String imgName, String size, String serID)
	{
		Map map = new HashMap(iOrder.getPrintLevelServicesMap());
		
		Map servicesMap = (Map)map.get(imgName);
		if (servicesMap == null) return;
		
		// Depends on the global ImageMain.mainImageMain project having data for this image name.
		ImageData iData = ImageMain.mainImageMain.getProject().getImageData(imgName);
		ArrayList csList = iData.getCropSets(iOrder);
		
		
		Iterator itr = csList.iterator();
		while (itr.hasNext())
		{
			CropSet cSet = (CropSet)itr.next();
			String scID = String.valueOf(cSet.getId());
		
			if (servicesMap.containsKey(scID + size))
			{	
				String services = (String)servicesMap.get(scID + size);
				
				ArrayList list = lab.getCurrentServices(services);
				// Removes the first match. For example, a list [X, Y] with serID X is rewritten as
				// [Y], while [X] alone becomes empty and the entry is deleted.
				list.remove(serID);
				services = lab.tokenizeServices(list);
			
				if (services == null || "".equals(services))
					iOrder.removePrintLevelServices(imgName, scID, size, false);
				else
					iOrder.addPrintLevelServices(imgName, scID, size, services, false);
			}
		}
	}
	
	
	/**
	 * Does nothing when the listed services have no print-level use for the given size. Otherwise
	 * it shows a panel with the warning, a scrollable numbered list of images and their services,
	 * and undo instructions.
	 */
	public void showExclusiveOrderedPrintLevelServicesWarning(ArrayList list, String zpSize, Selectable sel)
	{
		Map map = getExclusiveOrderedPrintLevelServices(list, zpSize, sel);
		if (map == null) return;
		
		final double p = TableLayout.PREFERRED;
		final double[][] size = 
		{
			{p},
			{p, 10, 70, 10, p}
		};
		final JPanel panel = new JPanel(new TableLayout(size));
		StringBuffer msg = new StringBuffer("<html>WARNING: The service you just selected is exclusive to other <p>")
						.append("services you ordered on the print level. The services for the <p>")
						.append("following list of images will be overridden if you leave this <p>")
						.append("this check box selected.");
		
		panel.add(new JLabel(msg.toString()), "0,0");
		
		msg = new StringBuffer("<html><font size=-1>");
		// Numbering starts at 1 and counts only images whose service list is not null.
		int ct = 1;
		
		Iterator itr = map.entrySet().iterator();
		while(itr.hasNext())
		{
			Map.Entry me = (Map.Entry)itr.next();
			ArrayList sers = (ArrayList)me.getValue();
			
			if (sers != null)
			{
				msg.append(ct).append(") ").append(me.getKey());
				
				Iterator itr2 = sers.iterator();
				while(itr2.hasNext())
					msg.append("<p>   -").append(itr2.next());
				
				msg.append("<p><p>");
				
				ct++;
			}
		}
		
		panel.add(new JScrollPane(new JLabel(msg.toString())), "0,2");
		
		msg = new StringBuffer("<html>If you would like to undo your selection simply unselect the <p>")
						.append("checkbox. To continue to override the print level services <p>")
						.append("keep the checkbox selected.");
		
		panel.add(new JLabel(msg.toString()), "0,4");
		
		// The modal warning is queued on the event dispatch thread, so the caller returns at once
		// instead of blocking until OK is pressed.
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					String[] options = {"OK"};
					JOptionPane.showOptionDialog(dialog,
						panel,
						"Override Print Level Services?",
						JOptionPane.OK_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null,
						options,
						options[0]);
				}
			});
	}
	
	
	/**
	 * Builds one panel per entry in orderedSizes, inserting table rows as content is added,
	 * starting at row 2 after the two initial rows. Each group gets a header row, a 5-pixel gap,
	 * one row per shown service and a 10-pixel gap.
	 */
	private void setupSizePanels()
	{
		// One map is shared across all panels. Whole-order groups are keyed by group number alone,
		// and size groups by group number plus size ID, so radio exclusivity holds within a single
		// size panel.
		Map buttonGroups = new HashMap();
		
		Iterator itr = orderedSizes.iterator();
		while (itr.hasNext())
		{
			Object obj = itr.next();
			ImageSize iSize = null;
			boolean allSize = false;
			if (obj instanceof ImageSize)
				iSize = (ImageSize)obj;
			else
				allSize = true;
			
			final double rowSize = 22;
			final double labelSize = 28;
			final double[][] size =
			{
				{10, 15, TableLayout.PREFERRED, TableLayout.FILL, 15},
				{0, 10}
			};
			TableLayout pnlLayout = new TableLayout(size);
			JPanel sizePanel = new ScrollableJPanel(pnlLayout);
			
			if (allSize)
				sizeDisplayTitles.put(obj, "<html><b>Services for the Entire Order");
			else
				sizeDisplayTitles.put(obj, new StringBuffer("<html><b>Services for: ").append(iSize.toString()).append(" prints").toString());
			 
			int row = 2;
			
			Iterator itr2 = serviceGroupSequence.iterator();
			while (itr2.hasNext())
			{
				ArrayList groupsSers = (ArrayList)servicesByGroup.get(itr2.next());
				JLabel groupName = null;
				if (groupsSers.size() > 0)
				{
					String grpName = ((DisplayableService)groupsSers.get(0)).getService().getGroupName();
					groupName = new JLabel(new StringBuffer("<html><font size=4><b>").append(grpName).toString());
					
					pnlLayout.insertRow(row, rowSize);
					sizePanel.add(groupName, new StringBuffer("1,").append(String.valueOf(row)).append(",2,").append(String.valueOf(row)).toString());
					row++;
					
					pnlLayout.insertRow(row, 5);
					row++;
				}
				
				boolean SerAdded = false;
				
				Iterator itr3 = groupsSers.iterator();
				while (itr3.hasNext())
				{
					DisplayableService ser = (DisplayableService)itr3.next();
					DisplayableServiceSize serSize = ser.getDisplayableServiceSize(iSize);
					Service service = ser.getService();
					
					//display only if...
					//[1] a permissable size level service AND not being shown on the PRINT LEVEL ONLY
					//[2] permissable metallic size level service (e.g. if paper type) AND not being shown on the PRINT LEVEL ONLY
					//[3] the entire order AND not offered on the size level only AND not on the print level only
					if (serSize != null && service.isOfferedOnSizeLevel() && !service.isOfferedOnPrintLevelOnly()
						|| serSize != null && ser.getToggleButton().getText().endsWith("Metallic")&&!service.isOfferedOnPrintLevelOnly()
						|| allSize && !service.isOfferedOnSizeLevelOnly() && !service.isOfferedOnPrintLevelOnly())
					{
						SerAdded = true;
						
						pnlLayout.insertRow(row, rowSize);
						
						if (allSize)
						{
							sizePanel.add(ser.getToggleButton(), new StringBuffer("2,").append(String.valueOf(row)).toString());
							
							// The exclude suffix is added to the button text only when the service
							// is placed on the whole-order panel.
							String exclude = getExcludeSizesString(ser);
							
							if (exclude != null)
							{
								String str = ser.getToggleButton().getText();
								ser.getToggleButton().setText(str + exclude);
							}
							
							if (ser.getButtonGroup() != 0)
								addToButtonGroup(ser.getToggleButton(), ser.getButtonGroup(), buttonGroups);
						}
						else
						{
							sizePanel.add(serSize.getToggleButton(), new StringBuffer("2,").append(String.valueOf(row)).toString());
							if (ser.getButtonGroup() != 0)
								addToButtonGroup(serSize.getToggleButton(), ser.getButtonGroup(), buttonGroups, iSize);
						}
						
						// An initially selected paper-type service becomes lastSelectedService.
						// Later panels and services overwrite it, so the last one built wins.
						if (ser.isInitiallySelected())
						{
							if (allSize)
								ser.getToggleButton().setSelected(true);
							else
								serSize.getToggleButton().setSelected(true);
							
							if (ser.getService().isPaperType())
								lastSelectedService = ser;
						}
						
						row++;
					}
				}
				
				// When no service was shown, the header and gap rows stay in place with zero
				// height. For example, with the header at r and the gap at r+1, row drops to r+1
				// and then to r, both rows are set to 0, and the next group inserts at r.
				if (SerAdded)
				{
					pnlLayout.insertRow(row, 10);
					row++;
				}
				else
				{
					//though we did add the group name we haven't added any services
					//so we reassign the row number for the following group
					row--;
					sizePanel.remove(groupName);
					pnlLayout.setRow(row, 0);
					row--;
					pnlLayout.setRow(row, 0);
				}
			}
			
			//store the finished sizePanel for this size
			if (allSize)
				sizesAndTheirServices.put(ALL_SIZES, sizePanel);
			else
				sizesAndTheirServices.put(iSize, sizePanel);
		}
	}
	
	
	/**
	 * Uses the group number alone as the key, which is the whole-order case.
	 */
	private void addToButtonGroup(JToggleButton tog, int groupNum, Map buttonGroups)
	{
		addToButtonGroup(tog, String.valueOf(groupNum), buttonGroups);
	}
	
	/**
	 * Appends the size ID to the group number, for example group 2 becomes "2" followed by the ID,
	 * so each size has its own group.
	 */
	private void addToButtonGroup(JToggleButton tog, int groupNum, Map buttonGroups, ImageSize iSize)
	{
		addToButtonGroup(tog, String.valueOf(groupNum) + iSize.getID(), buttonGroups);
	}
	
	/**
	 * Creates a ButtonGroup for a key the first time it is seen and reuses it after that.
	 */
	private void addToButtonGroup(JToggleButton tog, String groupKey, Map buttonGroups)
	{		
		ButtonGroup bg = (ButtonGroup)buttonGroups.get(groupKey);
		if (bg != null)
		{
			bg.add(tog);
		}
		else
		{
			bg = new ButtonGroup();
			bg.add(tog);
			buttonGroups.put(groupKey, bg);
		}
	}
	
	
	/**
	 * Lists only excluded sizes that appear in this order. For example, excludes [A, B] with only
	 * B ordered gives "  (Excludes: B)"; if none are ordered, it returns null and the text is left
	 * alone.
	 */
	private String getExcludeSizesString(DisplayableService dispSer)
	{
		boolean sizeAdded = false;
		StringBuffer str = new StringBuffer("  (Excludes: ");
		
		Iterator itr = dispSer.getService().getExcludeSizesList().iterator();
		
		while (itr.hasNext())
		{
			String name = (String)itr.next();
			if (orderedSizesNames.contains(name))
			{
				if (sizeAdded)
					str.append(", ");
				sizeAdded = true;
				str.append(name);
			}
		}
		str.append(")");
		
		return (sizeAdded) ? str.toString() : null;
	}
	
	
	/**
	 * Returns an empty vertical toolbar that cannot be dragged off.
	 */
	private JToolBar getNewToolBar()
	{
		JToolBar tool = new ScrollableJToolBar(20);
		tool.setOrientation(JToolBar.VERTICAL);
		tool.setFloatable(false);
		
		return tool;
	}
		
	
	/**
	 * Builds a flat toolbar holding every service. Entries whose text is "SEPERATOR" become 10×10
	 * spacers. Button group numbers are 1-based indices into an array sized by the lab's group
	 * count, 0 means no group, and a number above the count throws.
	 */
	private JToolBar getServicesToolBar()
	{
		int intButtonGroups = lab.getLabOrderServicesButtonGroups();
		ButtonGroup[] bGroup = new ButtonGroup[intButtonGroups];
		
		for(int ct = 0; ct < bGroup.length; ct++)
			bGroup[ct] = new ButtonGroup();
		
		int ct = 0;
		
		JToolBar tool = new ScrollableJToolBar(20);
		tool.setOrientation(JToolBar.VERTICAL);
		tool.setBackground(Color.white);
		tool.setFloatable(false);
		
		Iterator itr = services.iterator();
		
		while (itr.hasNext())
		{
			DisplayableService serv = (DisplayableService)itr.next();

			if ("SEPERATOR".equalsIgnoreCase(serv.toString()))
			{
				tool.add(Box.createRigidArea(new Dimension(10,10)));
			}
			else
			{
				JToggleButton tog = serv.getToggleButton();
				tog.setBackground(Color.white);
				if (serv.getButtonGroup() != 0)
					bGroup[serv.getButtonGroup()-1].add(tog);
				
				if (serv.isInitiallySelected())
					tog.setSelected(true);
				
				tool.add(tog);
			}
			
			ct++;
		}
		
		// A label is added only when no button or spacer was added, so the toolbar is never empty.
		if (tool.getComponentCount() == 0)
		{
			JLabel l = new JLabel("No Services Available.");
			tool.add(l);
		}

		return tool;	
	}
	
	
	/**
	 * The only action source registered is the Save & Close button.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		close();
	}
	
	
	/**
	 * Overrides are applied before hiding and notifying, so listeners see the order after the
	 * print-level services have been removed.
	 */
	protected void close()
	{
		overridePrintLevelServices();
		
		dialog.setVisible(false);
		notifyListeners();
	}
	
	
	/**
	 * The dialog is modal, so setVisible(true) blocks the caller until close() hides it.
	 */
	public void setVisible(boolean bVisible)
	{
		if (dialog != null)
		{
			dialog.setVisible(bVisible);
		}
	}
	
	
	/**
	 * Forwards the size change to every displayable service.
	 */
	public void updateDisplayableServiceSizes(ImageSize iSize)
	{
		Iterator itr = services.iterator();
		while (itr.hasNext())
			((DisplayableService)itr.next()).updateSize(iSize);
	}
	
	
	/**
	 * Asks every displayable service to refresh itself.
	 */
	public void updateDisplayableServices()
	{
		Iterator itr = services.iterator();
		while (itr.hasNext())
			((DisplayableService)itr.next()).updateService();
	}
		
	
	/**
	 * Stores the most recently selected service.
	 * @param ser the DisplayableService thats been selected
	 */
	public void setLastSelectedService(DisplayableService ser)
	{
		lastSelectedService = ser;
	}
	
	
	public DisplayableService getLastSelectedService()
	{
		return lastSelectedService;
	}
	
	
	/**
	 * Always returns null in this display.
	 */
	public OrderProduct getOrderProduct(String type, DisplayableService ds)
	{
		return null;
	}
	
	
	/**
	 * A service counts as selected if any of its sizes is selected, or if it is not offered per
	 * size and is itself selected.
	 */
	public ArrayList getSelectedServices()
	{
		ArrayList list = new ArrayList();

		Iterator itr = services.iterator();

		while (itr.hasNext())
		{
			DisplayableService serv = (DisplayableService)itr.next();
			if (serv.hasAnySelectedSizes())
				list.add(serv);
			else if (!serv.getService().isOfferedOnSizeLevel() && serv.isSelected())
				list.add(serv);
		}

		return list;
	}
	
	
	/**
	 * Runs for every selection event, including intermediate adjusting ones, and rebuilds the
	 * scroll pane each time.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		showSize(((JList)e.getSource()).getSelectedValue());
	}
	
	/**
	 * Ends the dialog the same way as the Save & Close button.
	 */
	public void windowClosing(WindowEvent we)
	{
		close();
	}
	
	/**
	 * The other window events need no handling.
	 */
	public void windowOpened(WindowEvent we){}

	public void windowIconified(WindowEvent we) {}

	public void windowDeiconified(WindowEvent we) {}

	public void windowDeactivated(WindowEvent we) {}

	public void windowClosed(WindowEvent we) {}

	public void windowActivated(WindowEvent we) {}
}
