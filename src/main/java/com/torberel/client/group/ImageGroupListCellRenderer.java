package com.torberel.client.group;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * This Cell Renderer is used to allow a JList to properly display groups by
 * their group names.
 * 
 */
public class ImageGroupListCellRenderer extends DefaultListCellRenderer {

    /**
     * For rendering cell, values of this instance of ImageGroup are for the
     * label, otherwise, use the default label (usually the value passed in will
     * be a hashCode)
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // Shows the group's name as the label text; any other value keeps the default rendering.
        if (value instanceof ImageGroup) {
            value = ((ImageGroup) value).getGroupName();
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
