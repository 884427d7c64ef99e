/*
 * Key action that selects every layer, doing nothing unless the designer is active.
 */
package com.torberel.client.album.flush;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectAllLayersAction extends AbstractAction {
    final TemplateDesigner templateDesigner;

    SelectAllLayersAction( TemplateDesigner designer)
    {
        this.templateDesigner = designer;
    }

    public void actionPerformed( ActionEvent e)
    {
        if( !templateDesigner.isDesignerActive()) return;
        templateDesigner.selectAllLayers();
    }
}
