/*
 * Key action that zooms the designer in, only while the designer is active.
 */
package com.torberel.client.album.flush;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ZoomInAction extends AbstractAction {
    final TemplateDesigner templateDesigner;

    ZoomInAction( TemplateDesigner designer)
    {
        this.templateDesigner = designer;
    }

    public void actionPerformed( ActionEvent e) {
    	if (!templateDesigner.isDesignerActive()) return;
        templateDesigner.zoomIn();
    }
}
