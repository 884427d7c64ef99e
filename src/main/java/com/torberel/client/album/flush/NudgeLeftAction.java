/*
 * Key action that nudges layers left. In stand-alone mode it acts only while the full-screen
 * designer tab is the selected tab, and Shift alone selects the left-only variant.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NudgeLeftAction extends AbstractAction {
    final TemplateDesigner templateDesigner;

    NudgeLeftAction( TemplateDesigner designer)
    {
        this.templateDesigner = designer;
    }

    public void actionPerformed( ActionEvent e)
    {
        FullScreenDesignerTab fsdt = templateDesigner.imageMain1.getFullScreenDesignerTab();
        // When not stand-alone, the first operand is true and the tab check is skipped.
        if ((!ImageMain.IS_STAND_ALONE_CIS ) || 
        			templateDesigner.imageMain1.getTabbedPane().getSelectedComponent().equals(fsdt)) {
        		if( !templateDesigner.isDesignerActive()) return;
        		// leftOnly is true only when Shift is the sole modifier.
        		boolean leftOnly = e.getModifiers() == ActionEvent.SHIFT_MASK;    
        		templateDesigner.nudgeLayersLeft( leftOnly);
        }
        
    }
}
