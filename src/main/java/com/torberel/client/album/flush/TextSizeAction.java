/*
 * Key action that sets text size in the active designer, only when Ctrl is the sole modifier.
 */
package com.torberel.client.album.flush;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class TextSizeAction extends AbstractAction {
    final TemplateDesigner templateDesigner;

    TextSizeAction( TemplateDesigner designer)
    {
        this.templateDesigner = designer;
    }

    public void actionPerformed( ActionEvent e)
    {
        if( !templateDesigner.isDesignerActive()) return;
        // Ctrl combined with any other modifier fails this exact test, so nothing happens then.
        if (e.getModifiers() == ActionEvent.CTRL_MASK) {
            templateDesigner.setTextSize();
        }
    }
}
