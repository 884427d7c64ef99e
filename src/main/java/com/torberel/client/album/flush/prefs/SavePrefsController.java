/*
 * Connects the save-preferences model and panel: initModel supplies a SavePrefsModel, and initView
 * builds a SavePrefsPanel on it. Only action events are acted on. When the action command equals
 * the alignment-verification key, the event source's checkbox selection is stored under that key.
 */
package com.torberel.client.album.flush.prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.event.DocumentEvent;

public class SavePrefsController extends PrefsController{
    protected PrefsModel initModel(){ return new SavePrefsModel();}
    protected PrefsPanel initView(PrefsModel mod){ return new SavePrefsPanel(mod);}
    
    /**
     * Item and document events are ignored; the checkbox state is read in handleActionPerformed.
     */
    protected void handleItemStateChange(ItemEvent e){}
    protected void handleDocumentChanged(DocumentEvent de){}
    
    public boolean isCompatible(boolean isMac, boolean isProductionStudio, boolean isProjectionStudio, boolean isLabLoggedIn, boolean isPremierLab){
    	// always enabled
    	return true;
    }
    
    public void handleActionPerformed(ActionEvent e){
        Object o = e.getSource();
        String cmd = e.getActionCommand();
        if(SavePrefsModel.ENABLE_ALIGNMENT_VERIFICATION.equals(cmd)){
            // The cast requires any source that sends this command to be a JCheckBox.
            getModel().setPreference(SavePrefsModel.ENABLE_ALIGNMENT_VERIFICATION, new Boolean(((JCheckBox)o).isSelected()));
        }
    }
}
