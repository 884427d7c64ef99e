/*
 * Provides the order tool's console with an Upload Orders button and a Close button.
 * loadWindowView builds both buttons and must run first, because updateWindowView and the action
 * handler use them. showWindowView calls updateWindowView, which enables uploading only while the
 * tool reports check-marked orders. Upload starts the tool's upload of check-marked items, but an
 * incomplete studio profile first shows a warning and the profile dialog, and the upload then runs
 * only if that dialog reports a pass code; Close hides the tool window.
 */
package com.torberel.core.manage.order;

import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowViewListener;
import com.torberel.core.ui.common.DialogStopPane;
import com.torberel.core.ui.common.StudioInfoDialogPane;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

/**
 * Console form of the order manage tool with the upload and close actions.
 */
class OrderManageConsoleForm extends WindowForm {
    private static final long serialVersionUID = 0L;

    private static String TextOrderManageSubmitAction = "Upload Orders";
    private static String TextOrderManageCancelAction = "Close";

    private static String CTagOrderManageSubmitAction = "submit-managed-order";
    private static String CTagOrderManageCancelAction = "cancel-managed-order";

    private JButton OrderManageUploadActionBtn;
    private JButton OrderManageCancelActionBtn;
    
    /* backing subtool as context for all operations */
    private OrderManageTool mOrderManageTool;

    /**
     * Produce the construction of <code>OrderManageConsoleForm</code>.
     */
    public OrderManageConsoleForm(OrderManageTool orderManageTool, WindowViewListener windowViewListener) {
        super(windowViewListener);
        construct(orderManageTool);
    }

    private final void construct(OrderManageTool orderManageTool) {
        mOrderManageTool = orderManageTool;
    }
    
    public final void updateWindowView() {
        // Should be called again whenever check marks change, because the enabled state is only
        // recomputed here.
        OrderManageUploadActionBtn.setEnabled(mOrderManageTool.hasCheckMarkedOrders());
    }
    
    /**
     * Load data for constructing a Console Form.
     */
    public boolean loadWindowView() {
        // A single row, with the two buttons in columns 2 and 4, separated by column 3 and framed
        // by border and fractional columns.
        insertRow(0, -2.00);

        insertColumn(0, kInternalBorder);
        insertColumn(1, .1);
        insertColumn(2, -2.00);
        insertColumn(3, -1.00);
        insertColumn(4, -2.00);
        insertColumn(5, .1);
        insertColumn(6, kInternalBorder);

        OrderManageUploadActionBtn = loadBtnComponent(TextOrderManageSubmitAction, CTagOrderManageSubmitAction, "2,0", 1);
        OrderManageCancelActionBtn = loadBtnComponent(TextOrderManageCancelAction, CTagOrderManageCancelAction, "4,0", 4);
        
        hideProgressBar();
        // Loading is reported as successful only when both buttons were created.
        if (OrderManageUploadActionBtn != null && OrderManageCancelActionBtn != null) {
            return true;
        }
        
        return false;
    }

    /**
     * Load data for constructing a Order Submit Console Form.
     */
    public boolean showWindowView() {
        updateWindowView();
        return true; 
    }

    /**
     * Handle action events from any component created in this form.
     */
    public void handleActionEvent(ActionEvent event) {
        if (event.getActionCommand().equals(CTagOrderManageSubmitAction)) {
            // Same profile gate as enabling auto-upload in the preferences form: warning, then
            // profile dialog, then proceed only if that dialog reports a pass code.
            if (!mOrderManageTool.getStudioProfile().isProfileIntact()) {
                
                DialogStopPane stopPane = new DialogStopPane(this, mOrderManageTool.mOrderManageToolWindow, mOrderManageTool.getStudioProfile().getInputWarningMessages(), "Incomplete Studio Information");
                stopPane.showDialog();

                StudioInfoDialogPane studioProfilePane = new StudioInfoDialogPane(this, mOrderManageTool.mOrderManageToolWindow, mOrderManageTool.getStudioProfile());
                studioProfilePane.showDialog();
                
                if (studioProfilePane.hasPassCode()) {
                    // securely identified studio
                    mOrderManageTool.kickOffUploadCheckMarkedItems();
                }
                
            } else {
                // A complete profile starts the upload without any dialog.
                mOrderManageTool.kickOffUploadCheckMarkedItems();
            }
        } else if (event.getActionCommand().equals(CTagOrderManageCancelAction)) {
            // hide the tool window
            mOrderManageTool.mOrderManageToolWindow.hideWindow();
        }
    }
}
