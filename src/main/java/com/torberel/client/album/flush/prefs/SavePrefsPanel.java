/*
 * Shows a description of alignment verification above one checkbox bound to the
 * EnableAlignmentVerification key through registerButton. update() sets the checkbox from the
 * model's Boolean, so it depends on buildDisplay, called from the constructor, having created the
 * checkbox.
 */
package com.torberel.client.album.flush.prefs;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import layout.TableLayout;

public class SavePrefsPanel extends PrefsPanel{
    private JCheckBox alignCheckBox = null;
    
    public SavePrefsPanel(PrefsModel model){
        super(model);
        buildDisplay();
    }
    
    private void buildDisplay(){
        // One column with 10-pixel margins; a 60-pixel row holds the wrapped HTML description and
        // a 30-pixel row holds the checkbox.
        double[][] size = {{10, TableLayout.FILL, 10}, {10, 60, 30, 10}};
        setLayout(new TableLayout(size));
        
        String description = "<html><b>Alignment Verification</b><p>When activated, alignment " +
                                        "verification will check to make sure that any layers that appear to have " +
                                        "one or more of their edges lined up with each other are in fact aligned, " +
                                        "and not just very close.";
        
        add(new JLabel(description), "1,1");
        alignCheckBox = new JCheckBox("Enable Alignment Verification");
        // Registered under the same constant that SavePrefsController compares with the action
        // command and that SavePrefsModel defaults to true.
        registerButton(alignCheckBox, SavePrefsModel.ENABLE_ALIGNMENT_VERIFICATION);
        add(alignCheckBox, "1,2");
    }
    
    public String toString() { return "Saving Options";}
    public String getPanelString() {return "Saving Preferences";}
    
    public void update(){
        // A null preference would throw on booleanValue(); SavePrefsModel sets a default for this
        // key.
        alignCheckBox.setSelected(((Boolean)getModel().getPreference(SavePrefsModel.ENABLE_ALIGNMENT_VERIFICATION)).booleanValue());
    }
}
