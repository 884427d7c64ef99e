/*
 * Swing panel showing the Photoshop export DPI: buildDisplay lays a heading, a label and one text
 * field in a TableLayout grid, and update copies the model's DefaultDPI Integer into that field.
 */
package com.torberel.client.album.flush.prefs;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import layout.TableLayout;

public class PhotoshopPrefsPanel extends PrefsPanel {

	public PhotoshopPrefsPanel(PrefsModel model) {
		super(model);
		buildDisplay();
	}

	private void buildDisplay() {
		// The outer grid has a 10-pixel margin on each side, and the content panel goes in cell
		// 1,1, which takes 0.4 of the height.
		double[][] size = { { 10, TableLayout.FILL, 10 },
				{ 10, 0.4, 20, 0.3, TableLayout.FILL, 10 } };
		setLayout(new TableLayout(size));

		// Default fill values
		double[][] topSize = { { 100, 10, 100, TableLayout.FILL },
				{ 0.15, 15, TableLayout.PREFERRED, 5, TableLayout.FILL, 5,
						TableLayout.FILL, 5, TableLayout.FILL, 5,
						TableLayout.FILL } };

		JPanel topPanel = new JPanel(new TableLayout(topSize));
		topPanel.add(new JLabel(
				"<html><b>When exporting Photoshop files, use the following DPI:"),
				"0,0,3,0");

		// The label in column 0 and the field in column 2 share row 2, the PREFERRED-height row
		// below the heading, which spans columns 0 to 3.
		topPanel.add(new JLabel("Export DPI: "), "0,2");
		jtDPIValue = new JTextField();
		topPanel.add(jtDPIValue, "2,2");

		add(topPanel, "1,1");
	}

	public String toString() {
		return "Photoshop Preferences";
	}

	public String getPanelString() {
		return "Photoshop Preferences";
	}

	public void update() {
		// The model must hold an Integer under DefaultDPI, so load or restoreDefaults must run
		// first; a missing value throws NullPointerException here.
		jtDPIValue.setText(((Integer) getModel().getPreference(
				PhotoshopPrefsModel.DEFAULT_DPI)).toString());
	}

	// GUI Components

	// Main fields and buttons on screen
	private JTextField jtDPIValue = null;

}
