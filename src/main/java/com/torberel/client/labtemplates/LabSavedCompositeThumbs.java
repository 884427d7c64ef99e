/*
 * Rebuilds the saved-composite strip as one horizontally scrolling panel with no header content.
 * The strip is filled from the project's saved composites when a project is set.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.album.flush.SavedCompositeThumbs;
import com.torberel.ui.ScrollableJPanel;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JScrollPane;

import layout.TableLayout;

public class LabSavedCompositeThumbs extends SavedCompositeThumbs {

	protected synchronized void buildDisplay() {
		double f = TableLayout.FILL;
		double p = TableLayout.PREFERRED;

		double[][] size = { { 5, f}, { 0, SystemPreferences.isMac ? 22 : 20, 0, f } };
		// Clearing first and resetting thumbsList lets the display be rebuilt without stacking old
		// components or thumbs.
		removeAll();
		setLayout(new TableLayout(size));
		thumbsList = new ArrayList<>();

		
		thumbPanel = new ScrollableJPanel(new FlowLayout(FlowLayout.LEFT));
		thumbPanel.setScrollIncrement(140);
		thumbPanel.setBackground(Color.white);
		// With no project, the strip stays empty.
		if (iProj != null) {
			addSavedComposites();
		}
		scroll = new JScrollPane(thumbPanel);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		add(scroll, "0,3,1,3");
		validate();
	}
}
