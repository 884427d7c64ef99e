/*
 * Key action that moves the active designer's layers up, passing true when Shift is the only
 * modifier held.
 */
package com.torberel.client.album.flush;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NudgeUpAction extends AbstractAction {
    final TemplateDesigner templateDesigner;

    NudgeUpAction( TemplateDesigner designer)
    {
        this.templateDesigner = designer;
    }

    public void actionPerformed( ActionEvent e)
    {
        if( !templateDesigner.isDesignerActive()) return;
        // Exact comparison, so Shift plus another modifier gives false.
        boolean upOnly = e.getModifiers() == ActionEvent.SHIFT_MASK;
        templateDesigner.nudgeLayersUp( upOnly);
    }
}
