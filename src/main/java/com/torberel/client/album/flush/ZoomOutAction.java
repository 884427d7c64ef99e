/*
 * Key action that zooms the designer out; it returns without effect while the designer is
 * inactive.
 */
package com.torberel.client.album.flush;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ZoomOutAction extends AbstractAction {
    final TemplateDesigner templateDesigner; 

    ZoomOutAction( TemplateDesigner designer) 
    {        
        this.templateDesigner = designer;
    }                

    public void actionPerformed(ActionEvent e) {
    	if (!templateDesigner.isDesignerActive()) return;        
        templateDesigner.zoomOut();
    }                
}
