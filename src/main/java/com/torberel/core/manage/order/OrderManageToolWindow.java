/*
 * Hosts the order management screen for one storefront catalog as a window pane. A grid form
 * stacks a banner with the count of new outside-lab orders, a content form and a console form, and
 * taskbar buttons toggle side panes for ledger, configuration and help. The constructor stores the
 * tool and creates the console listener. loadWindowPane then builds every form, and the show, hide
 * and drop methods pass those lifecycle steps to the content and console forms. The progress and
 * briefing methods required by TaskbarListener all forward to the content taskbar.
 */
package com.torberel.core.manage.order;

import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowPane;
import com.torberel.core.ui.WindowViewListener;
import com.torberel.core.ui.common.TaskbarListener;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

public class OrderManageToolWindow extends WindowPane implements TaskbarListener {

    private static final long serialVersionUID = 0L;

    /**
     * Mode values handed to showTaskWindow and compared with mWindowPaneMode, so that a second
     * click on the same task button hides its pane instead of reopening it.
     */
    private static final int DoublePaneLedger = 4;
    private static final int DoublePaneConfig = 5;
    private static final int DoublePaneHelper = 6;

    /**
     * Joined with the catalog name in the tool-based constructor to form the window title.
     */
    private static String TextOrderManagePaneName = "Storefront Order Automation: ";

    public static final String TextOrderManagePaneIcon = "icon.gif";
    /**
     * Each button has an icon file, a tooltip and an action command; the command strings are what
     * handleActionEvent compares against to route clicks.
     */
    private static final String NameUpdateToolIcon = "tool-update-and-clean.png";
    private static final String TextUpdateToolTips = "Refresh Order List";
    private static final String CTagUpdateToolIcon = "update-tool";
    private static final String NameConfigToolIcon = "tool-config.png";
    private static final String TextConfigToolTips = "Config Order Manage Tool";
    private static final String CTagConfigToolIcon = "config-task";
    private static final String NameLedgerTaskIcon = "tool-ledger.png";
    private static final String TextLedgerTaskTips = "Show Order Activity";
    private static final String CTagLedgerTaskTool = "ledger-task";
    private static final String NameHelpToolIcon = "tool-help.png";
    private static final String TextHelpToolTips = "Show Help";
    private static final String CTagHelpTaskTool = "view-help";

    /**
     * Size shared by the ledger form, the helper form and the help window pane.
     */
    private static final int InfoWindowWdt = 400;
    private static final int InfoWindowHgt = 500;

    public OrderManageTool mOrderManageTool;
    protected OrderManageContentForm mContentForm;

    /**
     * Keeps the new content form only if its loadWindow succeeds; on failure the field is reset to
     * null and false is returned, so loadWindowPane adds nothing.
     */
    private boolean loadContentForm() {
        boolean returnCode = false;
        mContentForm = new OrderManageContentForm(mOrderManageTool, this, mContentPaneListener);
        if (mContentForm != null && !(returnCode = mContentForm.loadWindow())) {
            mContentForm = null;
        }
        return (returnCode);
    }

    protected OrderManageConsoleForm mConsoleForm;

    /**
     * Passes mWidgetPaneListener, so construct must already have run; a failed loadWindow nulls
     * the field and returns false.
     */
    private boolean loadConsoleForm() {
        boolean returnCode = false;
        mConsoleForm = new OrderManageConsoleForm(mOrderManageTool, mWidgetPaneListener);
        if (mConsoleForm != null && !(returnCode = mConsoleForm.loadWindow())) {
            mConsoleForm = null;
        }
        return (returnCode);
    }

    /**
     * Created in construct; routes console widget events to mConsoleForm.
     */
    WidgetPaneListener mWidgetPaneListener;
    OrderManageConfigForm mOrderManageConfigForm;
    OrderManageLedgerForm mOrderManageLedgerForm;
    OrderManageHelperForm mOrderManageHelperForm;

    /**
     * Loads the config, ledger and helper forms in that order, each only if all earlier ones
     * succeeded. Any failure nulls all three, so no partial set remains: if the ledger fails, the
     * helper is never built and the loaded config form is discarded too.
     */
    private boolean loadConfigForm() {
        boolean returnCode = true;
        if (returnCode) {
            mOrderManageConfigForm = new OrderManageConfigForm(mOrderManageTool, mContextPaneListener, this);
            if (mOrderManageConfigForm != null) {
                returnCode = mOrderManageConfigForm.loadWindow();
            }
        }
        if (returnCode) {
            mOrderManageLedgerForm = new OrderManageLedgerForm(mOrderManageTool, mContextPaneListener, InfoWindowWdt,
                    InfoWindowHgt);
            if (mOrderManageLedgerForm != null) {
                returnCode = mOrderManageLedgerForm.loadWindow();
            }
        }
        if (returnCode) {
            mOrderManageHelperForm = new OrderManageHelperForm(mOrderManageTool, mContextPaneListener, InfoWindowWdt,
                    InfoWindowHgt);
            if (mOrderManageHelperForm != null) {
                returnCode = mOrderManageHelperForm.loadWindow();
            }
        }
        if (!returnCode) {
            mOrderManageConfigForm = null;
            mOrderManageLedgerForm = null;
            mOrderManageHelperForm = null;
        }
        return (returnCode);
    }

    /**
     * At most one order detail dialog is tracked; showOrderDetail drops the previous one before
     * opening the next.
     */
    OrderDetailPane currentOrderDetailPane = null;
    public WindowForm windowForm = null;
    /**
     * Lab name to count string, refetched from the tool each time the banner is rebuilt.
     */
    private Map outsideOrderMap = null;
    private WindowForm outsideOrderContainerForm = null;
    private WindowForm outsideOrderForm = null;
    private WindowForm outsideOrderDetailForm = null;

    /*
     * ******************************************************************************
     * Public access methods for interested parties.
     * ******************************************************************************
     * */
    public OrderManageContentForm getContentForm() {
        return mContentForm;
    }

    public OrderManageToolWindow() {
        super();
    }

    public OrderManageToolWindow(String windowText) {
        super(windowText);
    }

    public OrderManageToolWindow(OrderManageTool orderManageTool, Frame parentPane) {
        super(parentPane, (TextOrderManagePaneName + orderManageTool.mCatalogManager.catalog().getCatalogName()),
                TextOrderManagePaneIcon);
        construct(orderManageTool);
    }

    private final void construct(OrderManageTool orderManageTool) {
        mOrderManageTool = orderManageTool;
        mWidgetPaneListener = new WidgetPaneListener();
        hideProgressBar();
    }

    /**
     * Replaces any open detail dialog rather than stacking a second one.
     */
    protected void showOrderDetail(MarketOrder marketOrder) {
        if (currentOrderDetailPane != null) {
            currentOrderDetailPane.dropDialog();
            currentOrderDetailPane = null;
        }
        currentOrderDetailPane = new OrderDetailPane(this, marketOrder, mOrderManageTool);
        currentOrderDetailPane.showDialog();
    }

    /**
     * Rebuilds the banner from scratch. The old container is detached from windowForm and all
     * three nested forms are emptied and recreated, so windowForm must already exist. The nesting
     * is: detail form, one row per lab, in cell "1,1" of outsideOrderForm, which goes into cell
     * "0,0" of the container, which goes into cell "1,0" of windowForm.
     */
    public void loadOutsideOrdersForm() {
        if (outsideOrderContainerForm != null) {
            windowForm.remove(outsideOrderContainerForm);
            outsideOrderContainerForm.removeAll();
        }
        outsideOrderContainerForm = loadWindowForm();
        outsideOrderContainerForm.insertRow(0, -2.0);
        outsideOrderContainerForm.insertColumn(0, -2.0);
        if (outsideOrderForm != null) {
            outsideOrderForm.removeAll();
        }
        outsideOrderForm = loadWindowForm();
        if (outsideOrderDetailForm != null) {
            outsideOrderDetailForm.removeAll();
        }
        outsideOrderDetailForm = loadWindowForm();

        outsideOrderMap = mOrderManageTool.getLabOrderQuantitiesMap();
        // With a null or empty map the container stays empty but is still added to windowForm
        // below.
        if (outsideOrderMap != null && outsideOrderMap.size() > 0) {
            // Counts labs (map entries), not orders.
            int numOrders = outsideOrderMap.size();
            if (numOrders > 0) {
                Font infoMessageFont = new java.awt.Font("SansSerif", Font.PLAIN, 12);
                Color infoMessageColor = new Color(0, 90, 45);

                // One row per lab, so label i goes into cell "0,i"; with two labs the rows are 0
                // and 1 and the cells are "0,0" and "0,1".
                for (int h = 0; h < numOrders; h++) {
                    outsideOrderDetailForm.insertRow(h, -2.0);
                }
                outsideOrderDetailForm.insertColumn(0, -2.0);
                Object[] labOrders = outsideOrderMap.keySet().toArray();
                for (int i = 0; i < labOrders.length; i++) {
                    // Keys and values are cast to String, so a non-String entry throws
                    // ClassCastException here.
                    String labName = (String) labOrders[i];
                    String strNumOrders = (String) outsideOrderMap.get(labName);
                    // HTML label text; the count is shown in bold dark red inside the green label
                    // colour set below.
                    String message = "<html>Number of <i>new</i> orders for <strong>\"" + labName
                            + "\":</strong> &nbsp;&nbsp;<span style=\"color: #8B0000; font-weight: 900;\">"
                            + strNumOrders + "</span></html>";
                    JLabel label = outsideOrderDetailForm.loadLblComponent(message, "0," + i);
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    label.setVerticalAlignment(SwingConstants.CENTER);
                    label.setFont(infoMessageFont);
                    label.setForeground(infoMessageColor);
                }
                outsideOrderDetailForm.setBorder(BorderFactory.createRaisedBevelBorder());
            }
            // A border row above the content row, and equal side columns 0 and 2 around column 1,
            // which holds the detail form.
            outsideOrderForm.insertRow(0, WindowForm.kExternalBorder);
            outsideOrderForm.insertRow(1, -2.0);
            outsideOrderForm.insertColumn(0, 0.5);
            outsideOrderForm.insertColumn(1, -2.0);
            outsideOrderForm.insertColumn(2, 0.5);
            outsideOrderForm.add(outsideOrderDetailForm, "1,1");
            outsideOrderContainerForm.add(outsideOrderForm, "0,0");
        }
        windowForm.add(outsideOrderContainerForm, "1,0");
        windowForm.validate();
    }

    /**
     * Builds a 5-row, 3-column grid with border rows and columns: banner at row 0, content at row
     * 1 and console at row 3. The content, console and config forms load in that order through
     * short-circuit &&. If any load fails, the later ones are skipped, setContentForm is not
     * called, no buttons are added and false is returned. On success the result is that of
     * loadHelpWindowPane.
     */
    protected boolean loadWindowPane() {
        boolean returnCode = false;

        windowForm = loadWindowForm();
        windowForm.insertRow(0, -2.0);
        windowForm.insertRow(1, -1.0);
        windowForm.insertRow(2, WindowForm.kInternalBorder);
        windowForm.insertRow(3, -2.0);
        windowForm.insertRow(4, WindowForm.kExternalBorder);
        windowForm.insertColumn(0, WindowForm.kExternalBorder);
        windowForm.insertColumn(1, -1.0);
        windowForm.insertColumn(2, WindowForm.kExternalBorder);

        loadOutsideOrdersForm();
        windowForm.add(outsideOrderContainerForm, "1,0");

        if (windowForm != null && loadContentForm() && loadConsoleForm() && loadConfigForm()) {
            windowForm.add(mContentForm, "1, 1");
            windowForm.add(mConsoleForm, "1, 3");
            setContentForm(windowForm);
            // Update is a tool button and the other three are task buttons; their action commands
            // are routed in handleActionEvent.
            loadToolButton(SystemResources.getImageIcon(NameUpdateToolIcon), TextUpdateToolTips, CTagUpdateToolIcon);
            loadTaskButton(SystemResources.getImageIcon(NameLedgerTaskIcon), TextLedgerTaskTips, CTagLedgerTaskTool);
            loadTaskButton(SystemResources.getImageIcon(NameConfigToolIcon), TextConfigToolTips, CTagConfigToolIcon);
            loadTaskButton(SystemResources.getImageIcon(NameHelpToolIcon), TextHelpToolTips, CTagHelpTaskTool);
            returnCode = loadHelpWindowPane();
        }
        return (returnCode);
    }

    /**
     * The content form is dropped only if the console drop succeeded. The detail dialog is
     * dropped, both references cleared and the tool told to null its console only when both drops
     * succeed; otherwise false is returned and the fields are kept.
     */
    protected boolean dropWindowPane() {
        boolean returnCode = false;
        if (mConsoleForm.dropWindow() && mContentForm.dropWindow()) {
            if (currentOrderDetailPane != null) {
                currentOrderDetailPane.dropDialog();
            }
            mConsoleForm = null;
            mContentForm = null;
            mOrderManageTool.nullOutConsole();
            returnCode = true;
        }
        return (returnCode);
    }

    /**
     * Both forms must hide successfully before the detail dialog is hidden and true returned.
     */
    protected boolean hideWindowPane() {
        boolean returnCode = false;
        if (mContentForm.hideWindowView() && mConsoleForm.hideWindowView()) {
            if (currentOrderDetailPane != null) {
                currentOrderDetailPane.hideDialogPane();
            }
            returnCode = true;
        }
        return (returnCode);
    }

    /**
     * Rebuilds the banner so its counts match the current map on every show, then shows the ledger
     * form. invokeLater runs the Runnable's run method on the event dispatch thread after pending
     * events, which relays out and repaints the pane.
     */
    protected boolean showWindowPane() {
        boolean returnCode = false;
        if (mContentForm.showWindowView() && mConsoleForm.showWindowView()) {
            loadOutsideOrdersForm();
            mOrderManageLedgerForm.showWindowView();
            Thread t = new Thread(new Runnable() {
                public void run() {
                    doLayout();
                    invalidate();
                    validate();
                    repaint();
                }
            });
            SwingUtilities.invokeLater(t);
            returnCode = true;
        }
        return (returnCode);
    }

    /**
     * Update forces an update-and-clean in the tool; ledger, config and help toggle their task
     * panes; every other command goes to the content form. updateWindow runs after every branch.
     */
    protected void handleActionEvent(ActionEvent event) {
        if (CTagUpdateToolIcon.equals(event.getActionCommand())) {
            mOrderManageTool.kickOffForcedUpdateAndClean();
        } else
        if (CTagLedgerTaskTool.equals(event.getActionCommand())) {
            // If the mode is already 4 the ledger pane is hidden; otherwise it is shown with mode
            // 4.
            if (mWindowPaneMode != DoublePaneLedger) {
                showTaskWindow(DoublePaneLedger, mOrderManageLedgerForm);
            } else {
                hideTaskWindow();
            }
        } else
        if (CTagConfigToolIcon.equals(event.getActionCommand())) {
            if (mWindowPaneMode != DoublePaneConfig) {
                showTaskWindow(DoublePaneConfig, mOrderManageConfigForm);
            } else {
                hideTaskWindow();
            }
        } else
        if (CTagHelpTaskTool.equals(event.getActionCommand())) {
            if (mWindowPaneMode != DoublePaneHelper) {
                showTaskWindow(DoublePaneHelper, mOrderManageHelperForm);
            } else {
                hideTaskWindow();
            }
        } else {
            mContentForm.handleActionEvent(event);
        }
        updateWindow();
    }

    /**
     * Change, document and focus events are ignored at window level.
     */
    protected void handleChangeEvent(ChangeEvent event) {
    }

    protected void handleDocumentChange(DocumentEvent event) {
    }

    protected void handleDocumentInsert(DocumentEvent event) {
    }

    protected void handleDocumentRemove(DocumentEvent event) {
    }

    protected void handleFocusGain(FocusEvent event) {
    }

    protected void handleFocusLoss(FocusEvent event) {
    }

    /**
     * The help pane uses the same 400 by 500 size as the ledger and helper forms.
     */
    private boolean loadHelpWindowPane() {
        return (loadHelpWindowPane(InfoWindowWdt, InfoWindowHgt));
    }

    /**
     * Forwards console actions and state changes to mConsoleForm under the window pane lock. The
     * lock is held while the console handles an event, so any event fired during that handling is
     * dropped rather than processed re-entrantly.
     */
    class WidgetPaneListener implements WindowViewListener {
        public void actionPerformed(ActionEvent event) {
            if (!windowPaneLocked()) {
                mWindowPaneLocked = true;
                mConsoleForm.handleActionEvent(event);
                mWindowPaneLocked = false;
            }
        }

        public void stateChanged(ChangeEvent event) {
            if (!windowPaneLocked()) {
                mWindowPaneLocked = true;
                mConsoleForm.handleChangeEvent(event);
                mWindowPaneLocked = false;
            }
        }

        /**
         * Document and focus events from console widgets are ignored.
         */
        public void changedUpdate(javax.swing.event.DocumentEvent e) {
        }

        public void insertUpdate(javax.swing.event.DocumentEvent e) {
        }

        public void removeUpdate(javax.swing.event.DocumentEvent e) {
        }

        public void focusGained(FocusEvent event) {
        }

        public void focusLost(FocusEvent event) {
        }
    }

    /**
     * Opens the config pane unconditionally, unlike the toolbar button, which toggles; it relies
     * on loadConfigForm having succeeded.
     */
    public void loadOMConfigPane() {
        showTaskWindow(DoublePaneConfig, mOrderManageConfigForm);
    }

    /**
     * The progress, briefing and continue methods below all forward to the content taskbar.
     */
    public int getCurrentProgressTick() {
        return (getContentTaskbar().getCurrentProgressTick());
    }

    public int getMaximumProgressTick() {
        return (getContentTaskbar().getMaximumProgressTick());
    }

    public void configProgressTick(final int tick) {
        getContentTaskbar().configProgressTick(tick);
    }

    public void updateProgressTick(final int tick) {
        getContentTaskbar().updateProgressTick(tick);
    }

    public void hideBriefingBar() {
        getContentTaskbar().hideBriefingBar();
    }

    public void hideProgressBar() {
        getContentTaskbar().hideProgressBar();
    }

    public void updateBriefingText(final String text) {
        getContentTaskbar().updateBriefingText(text);
    }

    public void updateProgressText(String text) {
        getContentTaskbar().updateProgressText(text);
    }

    /**
     * The listener's parent window is this pane itself.
     */
    public WindowPane getParentWindow() {
        return (this);
    }

    public boolean continueProcessing() {
        return (getContentTaskbar().continueProcessing());
    }

    public boolean continueProcessing(boolean continueProcessing) {
        return (getContentTaskbar().continueProcessing(continueProcessing));
    }

    public void initProgressBar() {
        getContentTaskbar().initProgressBar();
    }

    /**
     * Hides the progress bar before stopping it.
     */
    public void stopProgressBar() {
        getContentTaskbar().hideProgressBar();
        getContentTaskbar().stopProgressBar();
    }
}
