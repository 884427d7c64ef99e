package com.torberel.client.album.flush.prefs;

import java.awt.Window;

import javax.swing.JPanel;

/**
 * A view that can be loaded, dropped and displayed as a panel.
 */
public interface ViewManager{
    public void loadView(Window frame);
    public void dropView();
    
    // these return the view, or the displayable manager 
    public JPanel getView();
    
    /**
     * Return true if the view manager is compatible with the given environment, false if not.
     */
    public boolean isCompatible(boolean isMac, boolean isProductionStudio, boolean isProjectionStudio, boolean isLabLoggedIn, boolean isPremierLab);
}
