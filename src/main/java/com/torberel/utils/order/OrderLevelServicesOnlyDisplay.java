/*
 * Builds a Swing panel that lists order-level services as toggle buttons, grouped under bold group
 * headings. The constructor stores the lab, order and parent window, then init asks the lab for
 * the order's displayable services, passing this panel as their display. Services with a group
 * name that are not offered at size level are bucketed by group in first-seen order and laid out
 * in a scrolling TableLayout. Registered listeners receive the services list from notifyListeners,
 * and getSelectedServices filters that list by each service's selection state.
 */
package com.torberel.utils.order;

import com.torberel.client.Order;
import com.torberel.ui.ScrollableJPanel;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import layout.TableLayout;

public class OrderLevelServicesOnlyDisplay extends JPanel implements  DisplayableService.ServiceDisplay {
    
    /**
     * Entries must be OrderServicesSelected, because notifyListeners casts each one.
     */
    protected ArrayList listeners = new ArrayList();
    
    public void addServicesSelectedListener(OrderServicesDisplay.OrderServicesSelected listener) {
        this.listeners.add(listener);
    }
    public void removeServicesSelectedListener(OrderServicesDisplay.OrderServicesSelected listener) {
        this.listeners.remove(listener);
    }
    protected void notifyListeners() {


        // Each listener gets the same services list reference, holding every service and not only
        // the selected ones.
        for(Iterator itr = listeners.iterator(); itr.hasNext(); ) {
            OrderServicesDisplay.OrderServicesSelected lstr = (OrderServicesDisplay.OrderServicesSelected) itr.next();
            lstr.setOrderServices(this.services);
        }
    }
    
    /**
     * Maps a group name to the ArrayList of DisplayableService objects in that group, filled by
     * setupServicesByGroup.
     */
    private HashMap servicesByGroup = new HashMap();
    /**
     * Group names in the order they first appear in services. HashMap iteration order is
     * unspecified, so getServicesDisplay walks this list to keep groups in the lab's order.
     */
    private ArrayList serviceGroupSequence = new ArrayList();
    private ArrayList orderedSizes = new ArrayList();
    private ArrayList orderedSizesNames = new ArrayList();
    
    protected ArrayList services = new ArrayList();
    protected LabPrintLab lab = null;
    protected Order iOrder = null;
    private JScrollPane jScroll = null;
    
    private HashMap servicesSizes = new HashMap();
    
    private javax.swing.JDialog dialog = null;
    private java.awt.Window parent = null;
    
    /** Creates a new instance of OrderLevelServicesOnlyDisplay */
    public OrderLevelServicesOnlyDisplay(LabPrintLab lab, Window parent, Order iOrder) {
        // The fields must be set before init runs, because init reads lab and iOrder.
        this.lab = lab;
        this.iOrder = iOrder;
        this.parent = parent;
        init();
    }
    
    protected void init() {
        // Services must be fetched before grouping, and grouping must finish before the display is
        // built. updateDisplayableServices runs last, once the buttons exist.
        services = this.lab.getDisplayableOrderServices(this, iOrder);
     
        setupServicesByGroup();
        buildDisplay();
        
        updateDisplayableServices();
        repaint();
        if(dialog != null) dialog.setVisible(true);
    }
    
    private void buildDisplay() {
       
        // A fill column sits between zero-width margins, and the fourth row fills the height, so
        // the scroll pane placed at "1,3" takes all the space.
        double[][] size = {{0, TableLayout.FILL, 0}, {0, 0, 0, TableLayout.FILL, 0}};
        this.setLayout(new TableLayout(size));
        String msg = "<html>PLEASE NOTE: All the services you select below will be applied to the specific print selected unless otherwise specified.";

        JScrollPane jScroll = new JScrollPane(getServicesDisplay());
        jScroll.getViewport().setBackground(this.getBackground());
        add(jScroll, "1,3");
        
        if(dialog != null) {
			
			// The parent must be a Dialog or a Frame, otherwise the cast throws
			// ClassCastException.
			if (this.parent instanceof java.awt.Dialog)	dialog = new javax.swing.JDialog((java.awt.Dialog) parent, "Order Services", true);
			else dialog = new javax.swing.JDialog((java.awt.Frame) parent, "Order Services", true);
			
            dialog.getContentPane().add(this);
            dialog.setSize(450, 500);
			dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog,parent));
        }
    }
    
    /**
     * The layout starts with rows 0 and 10 high, so the first inserted row is 2. For a group with
     * two services, the heading goes in row 2 (22), a spacer in row 3 (5), the buttons in rows 4
     * and 5 (22 each) and a spacer in row 6 (10). The next group then starts at row 7.
     */
    private javax.swing.JPanel getServicesDisplay() {      

        // Button groups are keyed by group number for this build only. Toggles with the same
        // number share exclusive selection even when they sit in different service groups.
        Map buttonGroups = new HashMap();
        double rowSize = 22;
        double labelSize = 28;
        
        double[][] size = 
        {{10, 15, TableLayout.PREFERRED, TableLayout.FILL, 15}, 
        {0, 10}};
        TableLayout pnlLayout = new TableLayout(size);
        JPanel sizePanel = new com.torberel.ui.ScrollableJPanel(pnlLayout);
    
        int row = 2;
        for(Iterator itr2 = serviceGroupSequence.iterator(); itr2.hasNext(); ) {
            ArrayList groupsSers = (ArrayList) servicesByGroup.get(itr2.next());
            

            JLabel groupName = null;


            if(groupsSers.size() > 0) {
                // The heading takes its name from the first service, because setupServicesByGroup
                // filed every service in this list under that same name.
                String grpName = ((DisplayableService) groupsSers.get(0)).getService().getGroupName();


                 groupName = new JLabel(new StringBuffer("<html><font size=4><b>").append(grpName).toString());
                pnlLayout.insertRow(row, rowSize);
                // The heading spans columns 1 and 2, so it starts left of the indented buttons in
                // column 2.
                sizePanel.add(groupName, new StringBuffer("1,").append(String.valueOf(row)).append(",2,").append(String.valueOf(row)).toString());
                row++;
                pnlLayout.insertRow(row, 5);
                row++;
            }
            boolean SerAdded = false;
            for(Iterator itr3 = groupsSers.iterator(); itr3.hasNext(); ) {
                DisplayableService ser = ((DisplayableService) itr3.next());
                SerAdded = true;
                pnlLayout.insertRow(row, rowSize);
                sizePanel.add(ser.getToggleButton(), new StringBuffer("2,").append(String.valueOf(row)).toString());
                sizePanel.add(ser.getToggleButton(), new StringBuffer("2,").append(String.valueOf(row)).toString());
                // A button group of 0 means the toggle is independent.
                if(ser.getButtonGroup() != 0)addToButtonGroup(ser.getToggleButton(), ser.getButtonGroup(), buttonGroups);

                // Selecting the toggle alone does not update the service's sizes, so updateSizes
                // is called explicitly.
                if(ser.isInitiallySelected()) {
                    ser.getToggleButton().setSelected(true);
                    ser.updateSizes();
                }
                row++;
            }
            if(!SerAdded) {
                row--;
                sizePanel.remove(groupName);
                pnlLayout.setRow(row, 0);
                row--;

            } else {
                
                pnlLayout.insertRow(row, 10);
                row++;
            }
        }
        return sizePanel;
    }
    private void addToButtonGroup(JToggleButton tog, int groupNum, Map buttonGroups) {
        addToButtonGroup(tog, String.valueOf(groupNum), buttonGroups);
    }
    /**
     * Creates the ButtonGroup on the first use of a key, and later toggles with that key join it,
     * making them mutually exclusive.
     */
    private void addToButtonGroup(JToggleButton tog, String groupKey, Map buttonGroups) {

        ButtonGroup bg = (ButtonGroup) buttonGroups.get(groupKey);
        if(bg != null) {
            bg.add(tog);
            return;
        }

        bg = new ButtonGroup();
        bg.add(tog);
        buttonGroups.put(groupKey, bg);
    }

    /**
     * A service counts as selected if it has any selected sizes. Otherwise it counts only if it is
     * not offered at size level and is itself selected, so a size-level service with no selected
     * sizes is left out.
     */
    public ArrayList getSelectedServices() {

        ArrayList list = new ArrayList();
        for(Iterator itr = services.iterator(); itr.hasNext(); ) {
            DisplayableService serv = (DisplayableService) itr.next();

            if(serv.hasAnySelectedSizes()) {
                list.add(serv);
            } else {
                if(!serv.getService().isOfferedOnSizeLevel()) {

                    if(serv.isSelected()) {
                        list.add(serv);
                    }
                }
            }
        }
        return list;
    }

    private void setupServicesByGroup() {
        // Services with a null group name, and size-level services, get no button here but remain
        // in services and are still updated.
        for(Iterator itr = services.iterator(); itr.hasNext(); ) {
            DisplayableService ser = (DisplayableService) itr.next();
            String group = ser.getService().getGroupName();
            if(group != null) {

                if(!ser.getService().isOfferedOnSizeLevel()) {
                    ArrayList list = (ArrayList) servicesByGroup.get(group);
                    if(list == null) {
                        list = new ArrayList();
                        servicesByGroup.put(group, list);
                        // The group is appended only when its list is first created, so each name
                        // appears once in the sequence.
                        serviceGroupSequence.add(group);
                    }

                    list.add(ser);
                }
            }
        }
    }
 
    public void updateDisplayableServices() {

        // Covers every service the lab returned, including those not shown in the panel.
        for(Iterator itr = this.services.iterator(); itr.hasNext(); ) {
            DisplayableService serv = (DisplayableService) itr.next();
            serv.updateService();
        }
    }

    public void updateDisplayableServiceSizes(ImageSize iSize) {

        for(Iterator itr = this.services.iterator(); itr.hasNext(); ) {
            DisplayableService serv = (DisplayableService) itr.next();
            serv.updateSize(iSize);
        }
    }


    /**
     * Always returns null, because this display keeps no last-selected service.
     */
    public DisplayableService getLastSelectedService() {
        return null;
    }

    /**
     * Ignores its argument.
     */
    public void setLastSelectedService(DisplayableService ser) {
    }


    /**
     * Always returns null, whatever the type and service.
     */
    public OrderProduct getOrderProduct(String type, DisplayableService ds) {
        return null;
    }

  
    
}
