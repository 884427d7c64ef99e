/*
 * Window listener that tears down the opacity slider window when it loses focus, saves the canvas
 * and flags it modified if the slider moved from its starting value.
 */
package com.torberel.client.album.flush;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// close the slider window when the user moves away from it
class OpacitySliderWindowListener extends WindowAdapter {
    final TemplateDesigner templateDesigner; 
    /**
     * Slider value captured when the window opened, used to detect a change.
     */
    private final int startingVal;
    
    OpacitySliderWindowListener( TemplateDesigner td, int startVal)
    {
        this.templateDesigner = td;
        this.startingVal = startVal;
    }                

    public void windowDeactivated(WindowEvent we) {
        // Setting the field to null below makes any later deactivation event a no-op.
        if (templateDesigner.opacitySliderWindow == null) return;
        templateDesigner.opacitySliderWindow.setVisible(false);
        templateDesigner.opacitySliderWindow.dispose();
        templateDesigner.opacitySliderWindow = null;
        templateDesigner.saveCanvas();
        
        // Only a different value sets the modified flag; an unchanged value, e.g. start 80 and end
        // 80, leaves the flag as it was.
        if (startingVal != templateDesigner.opacitySlider.getValue()) {
            templateDesigner.digitalCanvas1.setCanvasModified(true);
        }
        
            
    }    
}
