/*
 * Connects the ruler preferences panel to its model. Checkbox and radio button actions store their
 * selection under the tag in their action command, and text edits are parsed into the grid size or
 * the guide value. The units radio buttons carry commands of the form tag,value. Choosing a unit
 * also re-stores the guide value, divided by 100 when the choice is not inches.
 */
package com.torberel.client.album.flush.prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class RulerPrefsController extends PrefsController {

    protected PrefsModel initModel() {
        return new RulerPrefsModel();
    }

    /**
     * Returns the view for the ruler preferences.
     */
    protected PrefsPanel initView(PrefsModel model) {
        return new RulerPrefsPanel((RulerPrefsModel) model);
    }

    /**
     * Always returns true, whatever combination of flags is passed.
     */
    public boolean isCompatible(boolean isMac, boolean isProductionStudio,
            boolean isProjectionStudio, boolean isLabLoggedIn,
            boolean isPremierLab) {
        return true;
    }

    public void handleActionPerformed(ActionEvent event) {
        Object source = event.getSource();
        String actionCmd = event.getActionCommand();
        Object newModelValue = null;

        // The view is null until loadView has run, and the listeners that call this method are
        // only attached there.
        RulerPrefsPanel view = (RulerPrefsPanel) getView();
        if (actionCmd != null) {
            // Only checkboxes and radio buttons yield a value here; the units branch below
            // replaces it.
            if (source instanceof JCheckBox) {
                newModelValue = new Boolean(((JCheckBox) source).isSelected());
            } else if (source instanceof JRadioButton) {
                newModelValue = new Boolean(((JRadioButton) source).isSelected());
            }

            // This command is taken to come from a checkbox, and the cast fails for any other
            // source.
            if (actionCmd.equals(RulerPrefsModel.ENABLE_DEFAULT_GL)) {
                view
                        .enableRadioButtons(((JCheckBox) source).isSelected());
            } else if (actionCmd
                    .startsWith(RulerPrefsModel.INCHES_SELECTED)) {
                // Example: "InchesSelected,false" splits into the tag "InchesSelected" and the
                // value "false", and the later setPreference stores Boolean false under the bare
                // tag.
                int delimPos = actionCmd.indexOf(",");
                String cmdValue = actionCmd.substring(delimPos + 1, actionCmd
                        .length());
                actionCmd = actionCmd.substring(0, delimPos);

                Boolean cmdValueBoolean = new Boolean(cmdValue.equals("true"));
                view.setEditType(cmdValueBoolean);
                newModelValue = cmdValueBoolean;
                // With field text "250" and the non-inch unit chosen, the guide value stored is
                // 2.5.
                double guideValue = new Double(view.getGuideValue()).doubleValue();
                if (!cmdValueBoolean.booleanValue()) {
                    guideValue = guideValue / 100.0;
                }
                getModel().setPreference(RulerPrefsModel.DEFAULT_GL_VALUE,
                        new Double(guideValue));
            }
            // Runs for every command and stores under the tag with any ",value" suffix removed.
            getModel().setPreference(actionCmd, newModelValue);
        }

    }

    protected void handleDocumentChanged(DocumentEvent event) {
        // The tag was attached by PrefsPanel.registerDocument. Documents without it yield null and
        // match neither branch below.
        String prefKey = (String) event.getDocument().getProperty(
                PrefsPanel.DOCUMENT_PROPERY_KEY);
        Document doc = event.getDocument();
        PrefsModel model = getModel();

        try {
            String text = doc.getText(0, doc.getLength());
            // Empty text is treated as 0, so clearing a field stores zero instead of failing to
            // parse.
            if (text.length() == 0) {
                text = "0";
            }
            if (RulerPrefsModel.SNAP_TO_GRID_DEFAULT_VALUE.equals(prefKey)) {

                int value = Integer.parseInt(text);
                if (value < 0) {
                    // Negative input goes through the same handler as unparsable text and leaves
                    // the model unchanged.
                    throw new java.lang.NumberFormatException(
                            "Entered value < 0");
                }
                model.setPreference(prefKey, new Integer(value));

            } else if (RulerPrefsModel.DEFAULT_GL_VALUE.equals(prefKey)) {

                double value = Double.parseDouble(text);
                if (value < 0) {
                    throw new java.lang.NumberFormatException(
                            "Entered value < 0");
                }
                boolean isInchesSelected = ((Boolean) model
                        .getPreference(RulerPrefsModel.INCHES_SELECTED))
                        .booleanValue();
                // Uses the same scaling as the unit change in handleActionPerformed: typing 150
                // with the non-inch unit stores 1.5.
                if (!isInchesSelected) {
                    value = value / 100.0;
                }
                model.setPreference(prefKey, new Double(value));
            }
        } catch (BadLocationException e) {
            System.err
                    .println("Attempting to access invalid location in document");
            e.printStackTrace();
        } catch (java.lang.NumberFormatException e) {
            System.err
                    .println("Bad number entered for a field under Ruler "
                            + "Preferences in Template Designer Preferences");
            System.err.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Changes to combo boxes have no effect on ruler preferences.
     */
    protected void handleItemStateChange(ItemEvent event) {
    }

}
