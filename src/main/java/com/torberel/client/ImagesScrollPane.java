package com.torberel.client;

import java.awt.Component;

import javax.swing.JScrollPane;

class ImagesScrollPane extends JScrollPane {

    /**
     * Instantiates a new images scroll pane.
     *
     * @param p
     *            the p
     */
    ImagesScrollPane(Component p) {
        super(p);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JScrollPane#toString()
     */
    @Override
    public String toString() {
        // A fixed label replaces JScrollPane's default toString of component state.
        return "Images";
    }
}
