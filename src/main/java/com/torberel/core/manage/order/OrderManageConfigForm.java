/*
 * Shows and saves the storefront order automation preferences: five option check boxes, minimum
 * and maximum price cutoffs, a studio profile button and a Save button. loadWindowView builds the
 * widgets, and it must run before showWindowView or handleActionEvent, which both use the widget
 * fields it assigns. showWindowView copies the stored OrderManageConfigData preferences into the
 * widgets. On Save, handleActionEvent normalises the two prices, writes every preference back as
 * text, persists them and then asks the owning OrderManageTool to re-evaluate all orders and
 * refresh its displays. Turning on auto-upload is blocked until the studio profile is complete or
 * the profile dialog reports a pass code.
 */
package com.torberel.core.manage.order;

import com.torberel.core.DigitalException;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowViewListener;
import com.torberel.core.ui.common.DialogStopPane;
import com.torberel.core.ui.common.StudioInfoDialogPane;
import com.torberel.core.ui.common.TaskbarListener;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The form holds no preference values of its own: the widgets are the editing copy, and
 * OrderManageConfigData is read on show and written only on Save.
 */
public class OrderManageConfigForm extends WindowForm {
    private static final long serialVersionUID = 0L;
    /**
     * Visible captions; the dollar sign at the end of the two price captions sits directly left of
     * the price fields.
     */
    private static final String TextConfigMinCostRequirement = "Minimum Price Cutoff:   $";
    private static final String TextConfigMaxCostCutoff = "Maximum Price Cutoff:   $";
    private static final String TextConfigAutoUpload = "Auto-Upload valid orders directly to my lab";
    private static final String TextConfigOrderPhotoAlbums = "Place orders for images in online Photo Albums";
    private static final String TextConfigShipToInfo = "Enable drop shipping";
    private static final String TextConfigStudioInfo = "Edit Studio Information";
    private static final String TextConfigCropOption = "Warn me when customer crops exist";
    private static final String TextConfigNotesOption = "Warn me when customer notes exist";
    
    /**
     * Action-command tags that handleActionEvent matches against; only the auto-upload, studio,
     * ship-to and save tags are acted on there.
     */
    private static final String CTagConfigMinCostRequirement = "min-cost-requirement";
    private static final String CTagConfigMaxCostCutoff = "max-cost-cutoff";
    private static final String CTagConfigAutoUpload = "auto-update";
    private static final String CTagConfigOrderPhotoAlbums = "order-photo-albums";
    private static final String CTagConfigCropOption = "warn-for-customer-crops";
    private static final String CTagConfigNotesOption = "warn-for-customer-notes";
    private static final String CTagConfigShipToInfo = "shipto-info";
    private static final String CTagConfigStudioInfo = "studio-info";
    
    private static final String TTagSavePreferences = "Save Preferences";
    private static final String CTagSavePreferences = "save-config";
    
    private static final String TextConfigForm = "Storefront Order Automation Preferences";
    
    /**
     * Owning tool, used for the studio profile, the tool window, the order list and display
     * refreshes.
     */
    OrderManageTool mOrderManageTool;
    private TaskbarListener mTaskbarListener;
    
    /**
     * Assigned only by loadWindowView, so they stay null until the form has been loaded.
     */
    JTextField mMinCostRequirementFld;
    JTextField mMaxCostRequirementFld;
    JCheckBox mAutoUploadCbx;
    JCheckBox mShipToInfoCbx;
    JCheckBox mOrderPrintAlbumProductsCbx;
    JCheckBox mWarnCustomerCropOrdersCbx;
    JCheckBox mWarnCustomerNotesOrdersCbx;
    JButton mStudioInfoBtn;
    
    /**
     * Produce the construction of <code>OrderManageConfigForm</code>.
     */
    public OrderManageConfigForm(OrderManageTool orderManageTool, WindowViewListener windowViewListener, TaskbarListener taskbarListener) {
        super(windowViewListener);
        construct(orderManageTool, windowViewListener, taskbarListener);
    }
    private void construct(OrderManageTool orderManageTool, WindowViewListener windowViewListener, TaskbarListener taskbarListener) {
        mOrderManageTool = orderManageTool;
        // Stores the listener in the inherited field as well as passing it to the superclass
        // constructor.
        mWindowViewListener = windowViewListener;
        mTaskbarListener = taskbarListener;
    }
    
    /**
     * Accepts a formatted field only when its current text parses with its formatter; any other
     * component, or a field without a formatter, always passes.
     */
    public static class FormattedTextFieldVerifier extends InputVerifier {
        final OrderManageConfigForm configForm;
        public FormattedTextFieldVerifier(OrderManageConfigForm form) {
            configForm = form;
        }
        
        
        /**
         * Parsing is done only to detect a ParseException, and the parsed value is thrown away.
         */
        public boolean verify(JComponent input) {
             if (input instanceof JFormattedTextField) {
                 JFormattedTextField ftf = (JFormattedTextField)input;
                 JFormattedTextField.AbstractFormatter formatter = ftf.getFormatter();
                 if (formatter != null) {
                     String text = ftf.getText();
                     try {
                         formatter.stringToValue(text);
                         return true;
                     } catch (ParseException pe) {
                         return false;
                     }
                 }
             }
             return true;
        }
        /**
         * Returning the verify result keeps focus in a formatted field until its text parses.
         */
        public boolean shouldYieldFocus(JComponent input) {
            return verify(input);
       }
    }

    /**
     * Load data for constructing an Order Automation Preference Form.
     */
    public boolean loadWindowView() {
        boolean returnCode = false;
        
        // Build the basic options grouping
        WindowForm baseOptionsForm = loadWindowForm();
        // Odd rows hold the five check boxes (rows 1, 3, 5, 7, 9); even rows are spacing, so the
        // row numbers in the constraint strings below must stay odd.
        baseOptionsForm.insertRow(0, kExternalBorder*3);
        baseOptionsForm.insertRow(1, -2);
        baseOptionsForm.insertRow(2, 3);
        baseOptionsForm.insertRow(3, -2);
        baseOptionsForm.insertRow(4, kExternalBorder*2);
        baseOptionsForm.insertRow(5, -2);
        baseOptionsForm.insertRow(6, 3);
        baseOptionsForm.insertRow(7, -2);
        baseOptionsForm.insertRow(8, 3);
        baseOptionsForm.insertRow(9, -2);
        baseOptionsForm.insertRow(10, kExternalBorder);
        
        baseOptionsForm.insertColumn(0, -1);
        baseOptionsForm.insertColumn(1, kExternalBorder);
        
        baseOptionsForm.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.darkGray));
        // The auto-upload box is created through a different loadChkComponent overload (extra null
        // argument and 2) from the other four boxes.
        mAutoUploadCbx                  = baseOptionsForm.loadChkComponent(TextConfigAutoUpload, CTagConfigAutoUpload, "0,1,l,c", null, 2);
        mShipToInfoCbx                  = baseOptionsForm.loadChkComponent(TextConfigShipToInfo, CTagConfigShipToInfo, "0,3,l,c", 0);
        mOrderPrintAlbumProductsCbx     = baseOptionsForm.loadChkComponent(TextConfigOrderPhotoAlbums, CTagConfigOrderPhotoAlbums, "0,5,l,c", 0);
        mWarnCustomerCropOrdersCbx     = baseOptionsForm.loadChkComponent(TextConfigCropOption, CTagConfigCropOption, "0,7,l,c", 0);
        mWarnCustomerNotesOrdersCbx     = baseOptionsForm.loadChkComponent(TextConfigNotesOption, CTagConfigNotesOption, "0,9,l,c", 0);
        
        
        // Build the minimum/maximum price threshold grouping
        WindowForm minMaxCostForm = loadWindowForm();
        // Rows 1 and 3 carry the minimum and maximum price rows, and row 5 carries the note text.
        minMaxCostForm.insertRow(0, kExternalBorder);
        minMaxCostForm.insertRow(1, -2);
        minMaxCostForm.insertRow(2, kExternalBorder);
        minMaxCostForm.insertRow(3, -2);
        minMaxCostForm.insertRow(4, kInternalBorder);
        minMaxCostForm.insertRow(5, -2);
        
        // The two labels go in column 1 and the price fields in column 3; column 2 separates them.
        minMaxCostForm.insertColumn(0, .15);
        minMaxCostForm.insertColumn(1, -1);
        minMaxCostForm.insertColumn(2, 1);
        minMaxCostForm.insertColumn(3, 55);
        minMaxCostForm.insertColumn(4, .3);
        
        minMaxCostForm.setFont(new Font("Arial", Font.PLAIN, 11));
        
        minMaxCostForm.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.lightGray));
        minMaxCostForm.loadLblComponent(TextConfigMinCostRequirement, "1,1,r,c");
        // Both price fields start empty and are filled from the stored preferences in
        // showWindowView.
        mMinCostRequirementFld = minMaxCostForm.loadTxtComponent("", CTagConfigMinCostRequirement, "3,1,l,c", "", 0);
        mMinCostRequirementFld.setHorizontalAlignment(JTextField.RIGHT);
        mMinCostRequirementFld.setColumns(6);
        
        minMaxCostForm.loadLblComponent(TextConfigMaxCostCutoff, "1,3,r,c");
        mMaxCostRequirementFld = minMaxCostForm.loadTxtComponent("", CTagConfigMaxCostCutoff, "3,3,l,c", "", 0);
        mMaxCostRequirementFld.setHorizontalAlignment(JTextField.RIGHT);
        mMaxCostRequirementFld.setColumns(6);
        
        String msg = "***Note*** Orders LESS than the minimum or GREATER than the maximum cut-off will pause for your approval before being uploaded";
        // A read-only wrapping text area is used instead of a label so the long note wraps to the
        // form width.
        JTextArea desc = new JTextArea(msg);
        desc.setEditable(false);
        desc.setLineWrap(true);
        desc.setWrapStyleWord(true);
        // With no highlighter, selected text shows no highlight, and the matched background makes
        // the area look like plain text.
        desc.setHighlighter(null);
        desc.setBackground(baseOptionsForm.getBackground());
        Color c = new Color(220, 67, 1);
        Font f = new Font("Arial", Font.PLAIN, 11);
        desc.setForeground(c);
        desc.setFont(f);
        // Spans columns 0 through 4 of row 5, the full width of the price grid.
        minMaxCostForm.add(desc, "0,5,4,5");
        
        // Studio profile grouping: a prompt label above a button, both spanning columns 0 to 2.
        WindowForm contactInfoForm = loadWindowForm();
        contactInfoForm.insertRow(0, kExternalBorder);
        contactInfoForm.insertRow(1, -2.0);
        contactInfoForm.insertRow(2, -2.0);
        contactInfoForm.insertRow(3, kExternalBorder);
        
        contactInfoForm.insertColumn(0, -2);
        contactInfoForm.insertColumn(1, -1);
        contactInfoForm.insertColumn(2, kExternalBorder);
        
        contactInfoForm.setBorder(BorderFactory.createMatteBorder(2, 0, 2, 0, Color.lightGray));
        contactInfoForm.loadLblComponent("Click below to edit your Studio Profile:", "0,1,2,1,c,c", 0);
        mStudioInfoBtn = contactInfoForm.loadBtnComponent(TextConfigStudioInfo, CTagConfigStudioInfo, "0,2,2,2,c,c", 0);
        
        // Build form console
        WindowForm consoleForm = loadWindowForm();
        // The Save button sits in the middle column, between two equal fractional columns, so it
        // stays centred.
        consoleForm.insertRow(0, 27.00);
        consoleForm.insertRow(1, -2.00);
        consoleForm.insertColumn(0, .5);
        consoleForm.insertColumn(1, -2.00);
        consoleForm.insertColumn(2, .5);
        
        consoleForm.loadBtnComponent(TTagSavePreferences, CTagSavePreferences, "1,1", 0);
        
        // Construct the grouping
        insertRow(0, kExternalBorder);
        // Outer grid rows: title in row 1, then the options, price, studio and console groups in
        // rows 3, 5, 9 and 11, all in column 1.
        insertRow(1, -2.00);
        insertRow(2, kInternalBorder);
        insertRow(3, -2.00);
        insertRow(4, kExternalBorder);
        insertRow(5, -2.00);
        insertRow(6, kExternalBorder);
        insertRow(7, -2.00);
        insertRow(8, kExternalBorder);
        insertRow(9, -2.00);
        insertRow(10, -1.00);
        insertRow(11, -2.00);
        insertRow(12, kExternalBorder);
        insertColumn(0, kExternalBorder);
        insertColumn(1, -1.00);
        insertColumn(2, kExternalBorder);
        
        // The leading html tag makes the label render its text in bold.
        loadLblComponent("<html><strong>" + TextConfigForm, "1,1", 0).setHorizontalAlignment(JLabel.CENTER);
        
        add(baseOptionsForm, "1,3");
        add(minMaxCostForm, "1,5");
        add(contactInfoForm, "1,9");
        add(consoleForm, "1,11");
        
        // Nothing above reports failure, so the method always returns true.
        returnCode = true;
        
        return returnCode;
    }
    public void updateAutoUploadStatus(boolean enabled) {
        // Reloads the check box from the stored preference rather than from the argument.
        // Boolean.valueOf gives true only for the text "true" in any letter case, so a missing
        // (null) preference shows as unchecked.
        mAutoUploadCbx.setSelected(Boolean.valueOf(OrderManageConfigData.getOMPref("is-auto-upload-enabled")));
    }
    
    /**
     * Load data for constructing a Preferences Form.
     */
    public boolean showWindowView() {
        boolean returnCode=true;
        
        // The price fields receive the stored strings unchanged; they were already normalised when
        // they were saved.
        String minCostStr = OrderManageConfigData.getOMPref("min-cost-requirement");
        String maxCostStr = OrderManageConfigData.getOMPref("max-cost-cutoff");
        
        mMinCostRequirementFld.setText(minCostStr);
        mMaxCostRequirementFld.setText(maxCostStr);
        // The check box preferences are stored as "true"/"false" by the Save branch, which is why
        // they are read back with Boolean.valueOf.
        mAutoUploadCbx.setSelected(Boolean.valueOf(OrderManageConfigData.getOMPref("is-auto-upload-enabled")));
        mShipToInfoCbx.setSelected(Boolean.valueOf(OrderManageConfigData.getOMPref("is-drop-shipping-enabled")));
        mOrderPrintAlbumProductsCbx.setSelected(Boolean.valueOf(OrderManageConfigData.getOMPref("place-orders-on-photo-albums")));
        mWarnCustomerCropOrdersCbx.setSelected(Boolean.valueOf(OrderManageConfigData.getOMPref("pause-customer-cropped-orders")));
        mWarnCustomerNotesOrdersCbx.setSelected(Boolean.valueOf(OrderManageConfigData.getOMPref("pause-customer-orders-with-notes")));
        
        return returnCode;        
    }
    
    /**
     * Handle action events from any component created in this form.
     */
    public void handleActionEvent(ActionEvent event) {
        // Runs for every action, before the command is looked at.
        mOrderManageTool.clearWindowEditing();
        
        if (CTagConfigAutoUpload.equals(event.getActionCommand())) {
            
            // Only a check (not an uncheck) on an incomplete profile is intercepted; the box is
            // cleared first, so closing the dialogs without a pass code leaves auto-upload off.
            if (mAutoUploadCbx.isSelected() && !mOrderManageTool.getStudioProfile().isProfileIntact()) {
                mAutoUploadCbx.setSelected(false);

                DialogStopPane stopPane = new DialogStopPane(this, mOrderManageTool.mOrderManageToolWindow, mOrderManageTool.getStudioProfile().getInputWarningMessages(), "Incomplete Studio Information");
                stopPane.showDialog();

                // After the warning, the profile dialog is opened directly so the user can
                // complete it; the box is re-checked only when that dialog reports a pass code.
                StudioInfoDialogPane studioProfilePane = new StudioInfoDialogPane(this, mOrderManageTool.mOrderManageToolWindow, mOrderManageTool.getStudioProfile());
                studioProfilePane.showDialog();
                if (studioProfilePane.hasPassCode()) {
                    mAutoUploadCbx.setSelected(true);
                }
            }
        } else if (CTagSavePreferences.equals(event.getActionCommand())) {
            String text = "";
            // The minimum price is normalised to text before storing. Double.valueOf throws
            // NumberFormatException for empty or non-numeric text, which sends it to the fallback
            // below.
            text = mMinCostRequirementFld.getText();
            // update the displayed, and internal variable with trimmed value
            try {
                double test = Double.valueOf(text);
                String finalVal = text;
                // Only positive values are rebuilt through String.valueOf, e.g. "5" becomes "5.0"
                // and "012.5" becomes "12.5". Zero and negative values keep the typed text. Values
                // of 10000000 or more come out in exponent form such as "1.0E7".
                if (test > 0) {
                    //reconstruct
                    finalVal = String.valueOf(test);
                }
                int decimalLoc = finalVal.lastIndexOf(".");
                // Diagnostic output to standard error with the decimal position and string length.
                System.err.println(new StringBuffer("###### OrderManageConfigForm.handleActionEvent(): DECIMAL: ")
                .append(decimalLoc).append("  ").append(finalVal.length()).toString());
                int offset = finalVal.length() - decimalLoc;
                // A single digit after the point is padded to cents: "5.0" has its point at index
                // 1 and length 3, offset 2, giving "5.00". Text without a point (e.g. "0") or with
                // more digits ("3.456") is kept as is.
                if (decimalLoc != -1 && offset == 2) {
                    finalVal = new StringBuffer(String.valueOf(finalVal)).append("0").toString();
                }
                
                mMinCostRequirementFld.setText(finalVal);
                OrderManageConfigData.setOMPref("min-cost-requirement", finalVal);
            } catch (NumberFormatException nfe) {
                // fall back to 0.00
                OrderManageConfigData.setOMPref("min-cost-requirement", "0.00");
                // Text that does not parse becomes a minimum of 0.00, both stored and shown.
                mMinCostRequirementFld.setText("0.00");
            }
            
            text = "";
            text = mMaxCostRequirementFld.getText();
            try {
                // Same parsing as the minimum, but the maximum is always completed to at least two
                // decimals.
                double test = Double.valueOf(text);
                String finalVal = text;
                if (test > 0) {
                    //reconstruct
                    finalVal = String.valueOf(test);
                }
                int decimalLoc = finalVal.lastIndexOf(".");
                // No point at all, e.g. a typed "0", becomes "0.00"; a rebuilt positive value
                // always contains a point.
                if (decimalLoc == -1) {
                    finalVal = new StringBuffer(String.valueOf(finalVal)).append(".00").toString();
                } else {
                    // "7.5" has length 3 and its point at index 1, so it gains one zero to become
                    // "7.50". A trailing point such as "0." (length 2, point at index 1) gains
                    // "00" to become "0.00".
                    if (finalVal.length()-decimalLoc == 2) { //only 1 correct precision digit, add trailing "0" to complete the cents
                        finalVal = new StringBuffer(String.valueOf(finalVal)).append("0").toString();
                    } else if (finalVal.length()-decimalLoc == 1) { // no correct precision digits entered, add trailing "00" to complete the cents
                        finalVal = new StringBuffer(String.valueOf(finalVal)).append("00").toString();
                    }
                }
                // update the displayed, and internal variable with trimmed value
                mMaxCostRequirementFld.setText(finalVal);
                OrderManageConfigData.setOMPref("max-cost-cutoff", finalVal);
            } catch (NumberFormatException nfe) {
                // clear the maximum cutoff
                OrderManageConfigData.setOMPref("max-cost-cutoff", "");
                // Text that does not parse clears the maximum to an empty string instead of
                // setting a default.
                mMaxCostRequirementFld.setText("");
            }
            
            // Check box states are staged as "true"/"false" strings under the same keys that
            // showWindowView reads.
            OrderManageConfigData.setOMPref("is-drop-shipping-enabled", String.valueOf(mShipToInfoCbx.isSelected()));
            OrderManageConfigData.setOMPref("is-auto-upload-enabled", String.valueOf(mAutoUploadCbx.isSelected()));
            OrderManageConfigData.setOMPref("place-orders-on-photo-albums", String.valueOf(mOrderPrintAlbumProductsCbx.isSelected()));
            OrderManageConfigData.setOMPref("pause-customer-cropped-orders", String.valueOf(mWarnCustomerCropOrdersCbx.isSelected()));
            OrderManageConfigData.setOMPref("pause-customer-orders-with-notes", String.valueOf(mWarnCustomerNotesOrdersCbx.isSelected()));
            
            // Nothing above is persisted until this call; setOMPref only stages values.
            boolean saved = OrderManageConfigData.saveOrderManagePreferences();
            if (!saved) {
                showStopDialog(this, mTaskbarListener.getParentWindow(), "Your preferences failed to be saved!", "Save Preferences Failed");
            } else {
                // Update all orders with new cut off/max restrictions
                try {
                    // Orders are re-evaluated against the new cutoffs before the displays are
                    // refreshed. If this throws, the displays are not refreshed, the trace is
                    // printed and the success dialog is still shown.
                    mOrderManageTool.mMarketOrderList.updateAllOrderGeneralSettings();
                    mOrderManageTool.updateOrderManagerDisplays();
                } catch (DigitalException de) {
                    de.printStackTrace();
                }
                
                showInfoDialog(this, mTaskbarListener.getParentWindow(), "Your preferences were successfully saved!", "Save Preferences");
            }
        } else if (CTagConfigStudioInfo.equals(event.getActionCommand())) {
            // Unlike the auto-upload path, this dialog is parented to the taskbar listener's
            // window and its pass code result is not checked.
            StudioInfoDialogPane studioProfilePane = new StudioInfoDialogPane(this, mTaskbarListener.getParentWindow(), mOrderManageTool.getStudioProfile());
            studioProfilePane.showDialog();
        } else if (CTagConfigShipToInfo.equals(event.getActionCommand())) {
             // Only enabling drop shipping shows the notice; disabling it is silent and, like the
             // other boxes, is stored only on Save.
             if (mShipToInfoCbx.isSelected()) {
                 showInfoDialog(this, mTaskbarListener.getParentWindow(), "<html><strong>Please Note:</strong> Online orders sent to labs that do not<br>offer drop shipping will be shipped to your studio.", "Drop Shipping Warning");
             }
        }
        
    }
}
