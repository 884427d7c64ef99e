/*
 * Builds a modal dialog where the user picks finishing services for an order. Most services appear
 * as a grid, with one row per service and one column per non-package image size. A fixed set of
 * options, found by ID, sits in a separate panel below the grid. The constructor runs millersInit,
 * which fills the panels and wraps them in a dialog owned by the parent window. getMatrixDisplay
 * stores the grid services in the inherited services field, and getServicesDisplay fills
 * nonMatrixServices. getSelectedServices later reads both lists to report what the user chose.
 * Both the button and the window close box call close().
 */
package com.torberel.client.millers;

import com.torberel.client.Order;
import com.torberel.client.Package;
import com.torberel.ui.UnselectableButtonGroup;
import com.torberel.ui.VTextIcon;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.order.DisplayableService;
import com.torberel.utils.order.DisplayableServiceSize;
import com.torberel.utils.order.OrderServicesDisplay;
import com.torberel.utils.order.Service;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;

import layout.TableLayout;

public class MillersOrderServicesDisplay extends OrderServicesDisplay {

    private JPanel displayPnl = null;
    /**
     * Holds the DisplayableService for each option in the lower panel, in the order
     * getServicesDisplay adds them; getSelectedServices reads it and getNonMatrixServices hands it
     * out.
     */
    private ArrayList nonMatrixServices = null;

    public MillersOrderServicesDisplay(LabPrintLab lab, Window parentComp, Order iOrder) {
        super(lab,parentComp,iOrder);
        millersInit();
    }


    /**
     * Left empty; all setup happens in millersInit instead.
     */
    protected void init() {
        
    }

    private void millersInit() {
        // Must be created before buildDisplay, because getServicesDisplay adds to this list and
        // would fail on null.
        nonMatrixServices = new ArrayList();
        buildDisplay();
        // parentComp has to be a JDialog or a JFrame, since any other Window goes to the JFrame
        // cast.
        if (parentComp instanceof JDialog) {
            dialog = new JDialog((JDialog) parentComp,"Miller's Finishing Services",true);
        } else {
            dialog = new JDialog((JFrame) parentComp,"Miller's Finishing Services",true);
        }
        // With the default close disabled, the close box only reaches windowClosing through the
        // listener added next, so closing always goes through close().
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(this);
        dialog.getContentPane().add(displayPnl);
        dialog.setSize(900,588);
        dialog.setResizable(true);
        dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog,parentComp));
    }

    private void buildDisplay(){
        // Two half-width fill columns centre the 140 px button column; the first row fills with
        // the scroll area, then a 10 px gap, the 30 px button row and a 10 px gap.
        double size[][] =
            {   {0.5,140,0.5},
                {TableLayout.FILL,10,30,10}
            };
        displayPnl = new JPanel(new TableLayout(size));

        double size2[][] =
            {   {10,0.5,140,0.5,10},
                {10,0,10,TableLayout.FILL,10,20,10,327,10}
            };
        JPanel scrollPnl = new JPanel(new TableLayout(size2));
        scrollPnl.add(getMatrixDisplay(),"1,3,3,3");
        scrollPnl.add(new JLabel("<html><font size=4><b>Scroll Down For More Options"),"1,5,3,5");
        scrollPnl.add(getServicesDisplay(),"1,7,3,7");
        displayPnl.add(new JScrollPane(scrollPnl),"0,0,2,0");
        JButton jbtn = new JButton("Save & Close");
        jbtn.addActionListener(this);
        displayPnl.add(jbtn,"1,2");
    }

    /**
     * Builds the grid of per-size toggles and also sets the inherited services list that
     * getSelectedServices walks.
     */
    protected JPanel getMatrixDisplay(){

        ArrayList matrixServices = new ArrayList(lab.getDisplayableOrderServices(this,iOrder));
        // Iterates over a copy, because removing from matrixServices while iterating over that
        // same list would throw ConcurrentModificationException.
        ArrayList tmp =new ArrayList(matrixServices);
        Iterator itr = tmp.iterator();
        while(itr.hasNext()){
            DisplayableService serv = (DisplayableService) itr.next();
            String id = serv.getID();
            // These IDs go to the lower panel instead; the metallic and black-and-white IDs are
            // matched ignoring case, the rest exactly.
            if(id.equals("Studiologo=0") ||
                    id.equals("Studiologo=1") ||
                    id.equals("Studiologo=2") ||
                    id.equals("Nocorrections=1") ||
                    id.equals("dieCutBillfolds=False") ||
                    id.equals("SEPERATOR") ||
                    id.equalsIgnoreCase("MetallicPaper=TRUE") ||
                    id.equalsIgnoreCase("TrueBlackAndWhite=TRUE") ||
                    id.equals("CDArchive=none") ||
                    id.equals("CDArchive=All") ||
                    id.equals("CDArchive=Retouched")
            ){
                matrixServices.remove(serv);
            }
        }
        services = matrixServices;

        ArrayList sizes = new ArrayList(lab.getAvailableSizeList());
        // Reversed, so grid columns run in the opposite order to the lab's size list.
        Collections.reverse(sizes);
        // Sizes that have no orders in the current Order
        ArrayList sizesWithoutOrders = new ArrayList();
        // Collects plain sizes that have no orders; packages are never added.
        Iterator serviceItr = lab.getAvailableSizeList().iterator();
        while (serviceItr.hasNext()) {
            ImageSize iSize = (ImageSize) serviceItr.next();
            if (!(iSize instanceof Package) && !iOrder.imageSizeHasOrders(iSize)) {
                sizesWithoutOrders.add(iSize);
            }
        }
        // A size contained in an ordered package counts as ordered, so it is taken back out of
        // sizesWithoutOrders.
        Iterator packageItr = lab.getAvailableSizeList().iterator();
        while (packageItr.hasNext()) {
            ImageSize iSize = (ImageSize) packageItr.next();
            if (iSize instanceof Package && iOrder.imageSizeHasOrders(iSize)) {
                Iterator sizeItr = ((Package) iSize).getImageSizes().keySet().iterator();
                while (sizeItr.hasNext()) {
                    sizesWithoutOrders.remove(sizeItr.next());
                }
            }
        }

        double rowSize = 22;
        double colSize = 27;
        // Column 1 (160 px) holds the descriptions, row 1 (40 px) the size headers. Insertions
        // start at column 4 and row 3, so column 3 stays an empty 27 px spacer. The original 22 px
        // row is pushed down to the bottom; for example, two services take rows 3 and 4, and the
        // empty row moves to index 5.
        double size[][] = {{10,160,10,colSize},{10,40,10,rowSize} };
        TableLayout pnlLayout = new TableLayout(size);
        JPanel checkPanel = new JPanel(pnlLayout);

        int colCount = 3;
        Iterator sizeLoopItr = sizes.iterator();
        while(sizeLoopItr.hasNext()){
            ImageSize iSize = (ImageSize) sizeLoopItr.next();
            if(!(iSize instanceof Package)){
                colCount++;
                // colCount starts at 3, so the first size header lands at column 4, matching col
                // in the row loop below.
                pnlLayout.insertColumn(colCount,colSize);
                VTextIcon vIcon = new VTextIcon(checkPanel,iSize.getDescription(),2);
                checkPanel.add(new JLabel(vIcon),String.valueOf(colCount)+",1");
            }
        }

        int row = 3;
        Iterator rowItr = matrixServices.iterator();
        while(rowItr.hasNext()){
            DisplayableService ser = (DisplayableService) rowItr.next();
            pnlLayout.insertRow(row,rowSize);
            checkPanel.add(new JLabel(ser.getDescription()),"1,"+String.valueOf(row)+",l,c");

            int col = 3;
            Iterator colItr = sizes.iterator();
            while(colItr.hasNext()){
                ImageSize iSize = (ImageSize) colItr.next();
                if(!(iSize instanceof Package)){
                    col++;
                    // A null result means the service has no entry for this size, so an empty
                    // label fills the cell.
                    DisplayableServiceSize serSize = ser.getDisplayableServiceSize(iSize);
                    JComponent comp = null;
                    if(serSize == null){
                        comp = new JLabel("");
                    }else{
                        JToggleButton tog = serSize.getToggleButton();
                        // For a size with nothing ordered, a new disabled grey checkbox is shown
                        // in place of the service's own toggle, which then never appears in the
                        // grid.
                        if (sizesWithoutOrders.contains(iSize)) {
                            tog = new JCheckBox("");
                            tog.setEnabled(false);
                            tog.setBackground(Color.lightGray);
                        } else {
                            // Text is cleared so only the box shows in the narrow cell.
                            tog.setText("");
                        }
                         comp = tog;
                    }
                    checkPanel.add(comp,String.valueOf(col)+","+String.valueOf(row)+",c,c");
                }
            }
            row++;
        }

        // Forces a layout pass on the grid before it is returned.
        checkPanel.invalidate();
        checkPanel.validate();
        pnlLayout.layoutContainer(checkPanel);
        return checkPanel;
    }

    /**
     * Each control gets a 22 px row at an even index (0, 2, 4, …); the odd rows are 5, 10 or 15 px
     * gaps that separate the groups.
     */
    private JPanel getServicesDisplay() {
        double size[][] = {
            {TableLayout.FILL},
            {22,5,22,5,22,15,22,15,22,15,22,5,22,15,22,5,22,5,22,5,22,10}
        };
        JPanel pnl = new JPanel(new TableLayout(size));

        // The three studio-logo options share one ButtonGroup, so once one is chosen, selecting
        // another deselects it.
        ButtonGroup bg = new ButtonGroup();
        // The first five services are used without a null check, so the lab must provide all of
        // them; the later ones are skipped when missing.
        Service serv = lab.getLabOrderService("Studiologo=0");
        DisplayableService dServ = serv.getDisplayableService(this, iOrder);
        nonMatrixServices.add(dServ);
        JToggleButton jbtn = dServ.getToggleButton();
        jbtn.setSelected(serv.isInitiallySelected());
        bg.add(jbtn);
        pnl.add(jbtn,"0,0");


        serv = lab.getLabOrderService("Studiologo=1");
        dServ = serv.getDisplayableService(this, iOrder);
        nonMatrixServices.add(dServ);
        jbtn = dServ.getToggleButton();
        jbtn.setSelected(serv.isInitiallySelected());
        bg.add(jbtn);
        pnl.add(jbtn,"0,2");


        serv = lab.getLabOrderService("Studiologo=2");
        dServ = serv.getDisplayableService(this, iOrder);
        nonMatrixServices.add(dServ);
        jbtn = dServ.getToggleButton();
        jbtn.setSelected(serv.isInitiallySelected());
        bg.add(jbtn);
        pnl.add(jbtn,"0,4");


        // No corrections and the die-cut option are not in any group, so each toggles on its own.
        serv = lab.getLabOrderService("Nocorrections=1");
        dServ = serv.getDisplayableService(this, iOrder);
        nonMatrixServices.add(dServ);
        jbtn = dServ.getToggleButton();
        jbtn.setSelected(serv.isInitiallySelected());
        pnl.add(jbtn,"0,6");
        
        serv = lab.getLabOrderService("dieCutBillfolds=False");
        dServ = serv.getDisplayableService(this, iOrder);
        nonMatrixServices.add(dServ);
        jbtn = dServ.getToggleButton();
        jbtn.setSelected(serv.isInitiallySelected());
        pnl.add(jbtn,"0,8");

        // Metallic paper and true black-and-white share this UnselectableButtonGroup.
        UnselectableButtonGroup ubg = new UnselectableButtonGroup();
        serv = lab.getLabOrderService("MetallicPaper=TRUE");
        if(serv != null){
            dServ = serv.getDisplayableService(this, iOrder);
            nonMatrixServices.add(dServ);
            jbtn = dServ.getToggleButton();
            jbtn.setSelected(serv.isInitiallySelected());
            ubg.add(jbtn);
            pnl.add(jbtn,"0,10");
        }

        serv = lab.getLabOrderService("TrueBlackAndWhite=TRUE");
        if(serv != null){
            dServ = serv.getDisplayableService(this, iOrder);
            nonMatrixServices.add(dServ);
            jbtn = dServ.getToggleButton();
            jbtn.setSelected(serv.isInitiallySelected());
            ubg.add(jbtn);
            pnl.add(jbtn,"0,12");
        }


        // A fresh group for the CD archive options. All and Retouched are only looked up when none
        // exists, and are then used without a null check.
        bg = new ButtonGroup();
        serv = lab.getLabOrderService("CDArchive=none");
        if(serv != null){
            dServ = serv.getDisplayableService(this, iOrder);
            nonMatrixServices.add(dServ);
            jbtn = dServ.getToggleButton();
            jbtn.setSelected(serv.isInitiallySelected());
            bg.add(jbtn);
            pnl.add(jbtn,"0,14");

            serv = lab.getLabOrderService("CDArchive=All");
            dServ = serv.getDisplayableService(this, iOrder);
            nonMatrixServices.add(dServ);
            jbtn = dServ.getToggleButton();
            jbtn.setSelected(serv.isInitiallySelected());
            bg.add(jbtn);
            pnl.add(jbtn,"0,16");

            serv = lab.getLabOrderService("CDArchive=Retouched");
            dServ = serv.getDisplayableService(this, iOrder);
            nonMatrixServices.add(dServ);
            jbtn = dServ.getToggleButton();
            jbtn.setSelected(serv.isInitiallySelected());
            bg.add(jbtn);
            pnl.add(jbtn,"0,18");
        }
        return pnl;
    }

    /**
     * The only action source registered is the Save & Close button.
     */
    public void actionPerformed(ActionEvent ae) {
        close();
    }

    public void windowClosing(WindowEvent we) {
        close();
    }

    /**
     * A grid service is included if any of its sizes is selected. A lower-panel service is
     * included only when it is selected now and was not selected at the start. For example, if
     * Studiologo=0 starts selected and stays that way, it is left out; switching to Studiologo=1
     * adds only Studiologo=1.
     */
    public ArrayList getSelectedServices() {
        ArrayList list = new ArrayList();
        Iterator itr = services.iterator();
        while (itr.hasNext()) {
            DisplayableService serv = (DisplayableService) itr.next();
            if(serv.hasAnySelectedSizes()){
                list.add(serv);
            }
        }
        Iterator itr1 = nonMatrixServices.iterator();
        while (itr1.hasNext()) {
            DisplayableService serv = (DisplayableService) itr1.next();
            if(serv.isSelected() && !serv.isInitiallySelected()){
                list.add(serv);
            }
        }
        return list;
    }

    public ArrayList getNonMatrixServices(){
        // Returns the field itself, so callers see and share the same list.
        return nonMatrixServices;
    }

}
