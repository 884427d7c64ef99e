package com.torberel.client;

import com.torberel.ui.DisposableJDialog;

public interface FrameMinimizedNotifier {

    /**
     * Adds a minimized listener
     * 
     * @param dlg
     */
    public void addMinimizedListener(DisposableJDialog dlg);

    /**
     * Removes a minimized listener
     * 
     * @param dlg
     */
    public void removeMinimizedListener(DisposableJDialog dlg);

    /**
     * Enables or disables this component
     * 
     * @param b true if it should be enabled
     */
    public void setEnabled(boolean b);

}
