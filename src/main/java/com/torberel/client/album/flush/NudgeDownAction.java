/*
 * Key action that moves the active designer's layers down, passing true when Shift is the only
 * modifier held.
 */
package com.torberel.client.album.flush;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NudgeDownAction extends AbstractAction {
    final TemplateDesigner templateDesigner;

    NudgeDownAction( TemplateDesigner designer)
    {
        this.templateDesigner = designer;
    }

    public void actionPerformed( ActionEvent e)
    {
        if( !templateDesigner.isDesignerActive()) return;
        // Shift combined with any other modifier fails this exact comparison, so downOnly is false
        // then.
        boolean downOnly = e.getModifiers() == ActionEvent.SHIFT_MASK;
        templateDesigner.nudgeLayersDown(downOnly);

    }
}
