package com.torberel.core.ui.view;

import com.torberel.client.group.ImageGroup;
import com.torberel.core.design.ProofLayout;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the nodes of the proof layout and project group trees: the layout
 * by name, each group by name with its image count. The project and the
 * images show their own text, which is their name.
 */
public class DigitalFolioCellRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 0L;

    public DigitalFolioCellRenderer() {
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        Object text = value;
        if (value instanceof ProofLayout) {
            text = ((ProofLayout) value).getLayoutName();
        } else if (value instanceof ImageGroup) {
            ImageGroup group = (ImageGroup) value;
            text = new StringBuffer(String.valueOf(group.getGroupName()))
                    .append(" (").append(group.getImageList().size()).append(")").toString();
        }
        return super.getTreeCellRendererComponent(tree, text, selected, expanded, leaf, row, hasFocus);
    }
}
