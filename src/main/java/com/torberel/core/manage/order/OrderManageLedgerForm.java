/*
 * Shows the catalog's order ledger as a tree of project and order nodes, with a button below it
 * that clears the ledger after a confirm dialog. The constructor only records the tool, size and
 * catalog. loadWindowView must run before updateWindowView or showWindowView, because it creates
 * the tree that the refresh touches. The tree's model is the catalog's order ledger, and an inner
 * renderer builds a fresh small form for each cell, styled by node type. The clear action wipes
 * the ledger through the tool's project manager and catalog home, then refreshes the view.
 */
package com.torberel.core.manage.order;

import com.torberel.core.system.LedgerOrderList;
import com.torberel.core.system.SystemCatalog;
import com.torberel.core.system.SystemOrder;
import com.torberel.core.system.SystemProject;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowViewListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class OrderManageLedgerForm extends WindowForm
{
    private static final long serialVersionUID = 0L;
    private static final String TextLedgerForm = "Order Activity";
    private static final String TextWipeLedger = "Clear Order Activity";
    private static final String CTagWipeLedger = "wipe-ledger";
    private static final String TextListLedger = "Ledger";
    private static final String CTagListLedger = "list-ledger";
    
    private static final Color Background = Color.WHITE;
    private static final Color OrderItemForegroundColor = new Color (143,71,71);
    private static final Color ProjectItemForegroundColor = new Color (0,0,143);
    private static final int RenderCellTab = 4;
    /**
     * Base cell width: project cells get 320 - 8 = 312 pixels and order cells 320 - 16 = 304
     * pixels.
     */
    private static final int RenderCellWdt = 320;
    
    private static final Font OrderItemFont =
        new Font ("sans serif", Font.PLAIN, 10);
    private static final Font ProjectItemFont =
        new Font ("sans serif", Font.BOLD | Font.ITALIC, 12);
    
    OrderManageTool mOrderManageTool;
    SystemCatalog mStudioCatalog;
    int mWindowFormWdt, mWindowFormHgt;
    /**
     * Null until loadWindowView creates it, so the refresh and render paths depend on that call
     * having run.
     */
    JTree mOrderLedgerTbxWidget;
    
    /**
     * Builds a new component on every call instead of reusing one, so rows, columns and borders
     * set for one cell never carry over to the next.
     */
    class LedgerOrderTreeCellRenderer implements TreeCellRenderer
    {
        private static final long serialVersionUID = 0L;
        
        @Override
        public Component getTreeCellRendererComponent (
            JTree tree,
            Object value,
            boolean selected,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus)
        {
            WindowForm renderForm = loadWindowForm();
            Dimension dimension = new Dimension();
            
            renderForm.setBackground (Background);
            mOrderLedgerTbxWidget.setBackground (Background);
            
            // Dimension stays 0 by 0 here and for any other node type; the root is also hidden by
            // setRootVisible(false).
            if (value instanceof LedgerOrderList)
            {
                // the ledger root itself renders as an empty cell
            }
            
            else
            if (value instanceof SystemProject)
            {
                SystemProject projectItem = (SystemProject) value;
                
                // Project cell: the name label sits in cell 1,1, between the top and bottom
                // padding rows and after the inner border column.
                renderForm.insertRow (0, 2.0);
                renderForm.insertRow (1, -1.0);
                renderForm.insertRow (2, 2.0);
    
                renderForm.insertColumn (0, kInternalBorder);
                renderForm.insertColumn (1, -1.0);
                
                JLabel componentLbl = 
                    renderForm.loadLblComponent (projectItem.getProjectName(), "1,1");
                componentLbl.setBackground (Background);
                componentLbl.setFont (ProjectItemFont);
                componentLbl.setForeground (ProjectItemForegroundColor);
                
                // The underline appears only while the project is expanded, drawing a line between
                // the header and its orders.
                if (expanded)
                {
                    renderForm.setBorder (BorderFactory.createMatteBorder (
                        0, 0, 1, 0, ProjectItemForegroundColor));
                }
                
                // Height is read after the label is added, so the project font decides the row
                // height; with setRowHeight(0) the tree takes each row's height from this
                // renderer.
                dimension.height = renderForm.getPreferredSize().height;
                dimension.width = RenderCellWdt - 8;
            }
            
            else
            if (value instanceof SystemOrder)
            {
                SystemOrder systemOrder = (SystemOrder) value;
                
                // Order cell: the name goes in column 0 and the creation date in column 2 of row
                // 1, and the status spans columns 0 to 2 in row 2 ("0,2,2,2").
                renderForm.insertRow (0, 2.0);
                renderForm.insertRow (1, -2.0);
                renderForm.insertRow (2, -2.0);
                renderForm.insertRow (3, kInternalBorder);
                renderForm.insertColumn (0, -2.0);
                renderForm.insertColumn (1, -1.0);
                renderForm.insertColumn (2, -2.0);
                
                JLabel componentLbl =
                    renderForm.loadLblComponent (systemOrder.getOrderName(), "0,1");
                componentLbl.setFont (OrderItemFont);
                componentLbl.setForeground (OrderItemForegroundColor);
                componentLbl.setBackground (Background);
                
                JFormattedTextField componentFld = renderForm.loadFldComponent (
                    null, null, "2,1", null, 16400);
                // The field holds the order's creation date as a Long, and the formatting set up
                // by loadFldComponent turns it into text.
                componentFld.setValue (new Long (systemOrder.getCreateDate()));
                componentFld.setBackground (Background);
                componentFld.setBorder (null);
                componentFld.setFont (OrderItemFont);
                componentFld.setForeground (OrderItemForegroundColor);
                componentFld.setBackground (Background);
                
                String statusText = "";                
                // Replaces the empty default with the ledger status of this order.
                statusText = systemOrder.getLedgerStatusMessage();
                
                componentLbl =
                    renderForm.loadLblComponent (statusText, "0,2,2,2");
                componentLbl.setFont (OrderItemFont);
                componentLbl.setForeground (OrderItemForegroundColor);
                componentLbl.setBackground (Background);
                
                dimension.height = renderForm.getPreferredSize().height;
                dimension.width = RenderCellWdt - 16;
            }
            
            // The tree sizes the cell from this preferred size.
            renderForm.setPreferredSize (dimension);
            
            return renderForm;
        }
    }
    
    public OrderManageLedgerForm (
        OrderManageTool orderManageTool,
        WindowViewListener windowViewListener,
        int windowFormWdt,
        int windowFormHgt)
    {
        super (windowViewListener);
        
        construct (orderManageTool, windowFormWdt, windowFormHgt);
    }
    
    private void construct (
        OrderManageTool orderManageTool,
        int windowFormWdt,
        int windowFormHgt)
    {
        mOrderManageTool = orderManageTool;
        mWindowFormWdt = windowFormWdt;
        mWindowFormHgt = windowFormHgt;
        // Keeps the catalog; the ledger itself is fetched from it each time it is needed, both for
        // the tree model and when wiping.
        mStudioCatalog = orderManageTool.getStudioCatalog();
    }
    
    public void updateWindowView()
    {
        // Queued on the event dispatch thread, so the Swing calls run there whatever thread calls
        // updateWindowView; the tree must exist by the time the task runs.
        Runnable refreshView = new Runnable()
        {
            public void run()
            {
                mOrderLedgerTbxWidget.invalidate();
                mOrderLedgerTbxWidget.validate();
                mOrderLedgerTbxWidget.repaint();
            }
        };
        
        SwingUtilities.invokeLater (refreshView);
    }
    
    /**
     * Builds the whole view and returns true on every path; the ledger tree goes in the center
     * cell of an inner form with a dark top rule.
     */
    public boolean loadWindowView()
    {
        boolean returnCode = true;
        
        WindowForm ledgerForm = loadWindowForm();
        ledgerForm.insertRow (0, kExternalBorder);
        ledgerForm.insertRow (1, -1.0);
        ledgerForm.insertRow (2, kExternalBorder);
        ledgerForm.insertColumn (0, kExternalBorder);
        ledgerForm.insertColumn (1, -1.0);
        ledgerForm.insertColumn (2, kExternalBorder);
        ledgerForm.setBorder (BorderFactory.createMatteBorder (
            2, 0, 0, 0, Color.darkGray));
        
        mOrderLedgerTbxWidget =
            ledgerForm.loadTbxComponent (TextListLedger, CTagListLedger, "1,1", 0);
        // Uses the catalog's order ledger directly as the tree model, so ledger changes appear
        // once the tree is refreshed.
        mOrderLedgerTbxWidget.setModel (mStudioCatalog.getOrderLedger());
        mOrderLedgerTbxWidget.setCellRenderer (new LedgerOrderTreeCellRenderer());
        
        // A row height of 0 makes JTree ask the renderer for each row's height, which lets project
        // and order rows differ.
        mOrderLedgerTbxWidget.setRowHeight (0);
        mOrderLedgerTbxWidget.setDragEnabled (false);
        mOrderLedgerTbxWidget.setScrollsOnExpand (true);
        
        // Lets the user select several rows that are not next to each other.
        mOrderLedgerTbxWidget.getSelectionModel().setSelectionMode (
            TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        
        mOrderLedgerTbxWidget.setEditable (false);
        mOrderLedgerTbxWidget.setOpaque (true);
        // The ledger root is hidden, and root handles stay on so the top-level nodes can still be
        // expanded.
        mOrderLedgerTbxWidget.setRootVisible (false);
        mOrderLedgerTbxWidget.setShowsRootHandles (true);
        mOrderLedgerTbxWidget.setBackground (Background);

        ((BasicTreeUI)mOrderLedgerTbxWidget.getUI()).setLeftChildIndent (4);
        ((BasicTreeUI)mOrderLedgerTbxWidget.getUI()).setRightChildIndent (4);
        
        // The button sits in the middle column, with the two 0.5 columns on either side centering
        // it.
        WindowForm consoleForm = loadWindowForm();
        consoleForm.insertRow (0, -2.0);
        consoleForm.insertColumn (0, 0.5);
        consoleForm.insertColumn (1, -2.0);
        consoleForm.insertColumn (2, 0.5);
        
        consoleForm.loadBtnComponent (TextWipeLedger, CTagWipeLedger, "1,0", 0);
        
        // Outer layout: the title goes in row 1, the ledger form in row 3 and the button row in
        // row 5, with border rows between them.
        insertRow (0, kExternalBorder);
        insertRow (1, -2.0);
        insertRow (2, kInternalBorder);
        insertRow (3, -1.0);
        insertRow (4, kInternalBorder);
        insertRow (5, -2.0);
        insertRow (6, kExternalBorder);
        
        insertColumn (0, kExternalBorder);
        insertColumn (1, -1.0);
        insertColumn (2, kExternalBorder);
        
        loadLblComponent ("<html><strong>" + TextLedgerForm, "1,1", 0)
             .setHorizontalAlignment (JLabel.CENTER);
        
        add (ledgerForm, "1,3");
        add (consoleForm, "1,5");
        
        return returnCode;
    }

    @Override
    public boolean showWindowView()
    {
        // Showing the view only refreshes the tree, which loadWindowView must already have built.
        updateWindowView();
        return true;
    }

    @Override
    public void handleActionEvent (ActionEvent event)
    {
        // Only the clear button's action command is handled; any other event is ignored.
        if (CTagWipeLedger.equals (event.getActionCommand())) 
        {
            // The ledger is wiped only when the warning dialog returns true.
            if (showWarnDialog (
                this,
                mOrderManageTool.mOrderManageToolWindow,
                "Are you sure you want to clear your fulfilled orders?",
                "Clear " + TextLedgerForm + "?"))
            {
                mStudioCatalog.getOrderLedger().wipeLedger
                    (mOrderManageTool.getStudioProjectManager(), mStudioCatalog.getCatalogHome());
                // Refreshes through the tool window's ledger form reference so the shown tree
                // repaints after the wipe.
                mOrderManageTool.mOrderManageToolWindow.mOrderManageLedgerForm.showWindowView();
            }
        }
    }
}
