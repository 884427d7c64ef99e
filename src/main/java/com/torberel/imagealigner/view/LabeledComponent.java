/*
 * Lays out a label in a column of labelWidth beside a component in a column of compWidth, in one
 * row filling the height. setSpacing changes the TableLayout horizontal gap between them and lays
 * out again at once.
 */
package com.torberel.imagealigner.view;

import info.clearthought.layout.TableLayout;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

class LabeledComponent extends JPanel {
	public LabeledComponent(String labelText , Component component, double labelWidth, double compWidth) {
		double f = TableLayout.FILL;
		double[][] size = {
		{labelWidth, compWidth},
		{f}};
		setLayout(new TableLayout(size));

		add(new JLabel(labelText), "0,0");
		add(component,"1,0");
	}

	/**
		 * Sets the horizontal space between the two components of the labeled
		 * component.
		 */
	public void setSpacing(int spacing) {
		TableLayout t = (TableLayout)getLayout();
		t.setHGap(spacing);
		t.layoutContainer(this);
		repaint();
	}

}
