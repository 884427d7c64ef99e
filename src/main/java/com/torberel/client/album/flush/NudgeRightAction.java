/*
 * Key action that nudges layers right. In stand-alone mode it acts only while the full-screen
 * designer tab is selected, and Shift alone selects the right-only variant.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NudgeRightAction extends AbstractAction {
    final TemplateDesigner templateDesigner;

    NudgeRightAction( TemplateDesigner designer)
    {
        this.templateDesigner = designer;
    }

    public void actionPerformed( ActionEvent e)
    {
    	FullScreenDesignerTab fsdt = templateDesigner.imageMain1.getFullScreenDesignerTab();
        // Outside stand-alone mode the tab selection is not consulted.
        if ((!ImageMain.IS_STAND_ALONE_CIS ) || 
        		templateDesigner.imageMain1.getTabbedPane().getSelectedComponent().equals(fsdt)) {

        	if( !templateDesigner.isDesignerActive()) return;
        	// Any extra modifier with Shift makes this false.
        	boolean rightOnly = e.getModifiers() == ActionEvent.SHIFT_MASK;
        	templateDesigner.nudgeLayersRight( rightOnly);
        }
    }
}
