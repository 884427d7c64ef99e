/*
 * Base panel for preference views; it titles its etched border with the subclass's getPanelString
 * and returns itself as the ViewManager view.
 */
package com.torberel.client.album.flush.prefs;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public abstract class SetupManager extends JPanel implements ViewManager{
    public SetupManager(){
        // getPanelString runs inside the superclass constructor, before subclass fields are
        // initialised, so an override must not depend on those fields.
        setBorder(new TitledBorder(new EtchedBorder(), getPanelString()));
    }
    
    public JPanel getView(){return this;}
    
    public abstract String toString();
    public abstract String getPanelString();
}
