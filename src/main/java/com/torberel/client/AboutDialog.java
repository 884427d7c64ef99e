/*
 * Builds and shows an About window the moment an instance is constructed, owned by and positioned
 * relative to the shared ImageMain.mainImageMain window. The window lists the program name,
 * byline, notices and build number, and its single OK button disposes it.
 */
package com.torberel.client;

import com.torberel.utils.SwingUtils;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import layout.TableLayout;

public class AboutDialog implements ActionListener
{
	private ImageMain mainImageMain = null;
	private JDialog dialog = null;

	public AboutDialog()
	{
		// The static main window must be read before showAbout runs, because the dialog is created
		// as its child and placed relative to it.
		mainImageMain = ImageMain.mainImageMain;
		showAbout();
	}

	private void showAbout()
	{
		dialog = new JDialog(mainImageMain, "About");
		Container contentPane = dialog.getContentPane();

		double border = 10;
        // Row indices used below: 1 is the name, 3 the byline, 5 and 6 the notices, 8 the version,
        // and 10 the 28-pixel OK row, with FILL at 9 taking any spare height.
        double[][] size =
        {
        	{ border, TableLayout.FILL, border }, 															// Columns
            { border, 30, border, 25, border, 25, 20, border, 25, TableLayout.FILL, 28, border } 	// Rows
        };

        contentPane.setLayout(new TableLayout(size));
		String build = ImageMain.BUILD_NUMBER;
		JLabel jlProgName = new JLabel(new StringBuffer("<html><b><font size=5>").append(ImageMain.PROGRAM_NAME).toString(), SwingConstants.CENTER);
		contentPane.add(jlProgName, "1,1");
		contentPane.add(new JLabel("<html><font size=4><span align=center>By Acme Imaging", SwingConstants.CENTER), "1,3");
		contentPane.add(new JLabel("Copyright 2002 - 2008", SwingConstants.CENTER), "1,5");
		contentPane.add(new JLabel("All Rights Reserved", SwingConstants.CENTER), "1,6");
		contentPane.add(new JLabel(new StringBuffer("Version: ").append(build).toString(), SwingConstants.CENTER), "1,8");
		
		// The two 0.5 columns share the spare width equally, so the OK button in column 1 stays
		// centred at its preferred width.
		double[][] size2 =
        {
        	{ 0.5, TableLayout.PREFERRED, 0.5 }, { TableLayout.FILL }
        };
		JPanel btnPnl = new JPanel(new TableLayout(size2));
		JButton jbtn = new JButton("OK");
		jbtn.addActionListener(this);
		btnPnl.add(jbtn, "1,0");
		
		contentPane.add(btnPnl, "1,10");
		
		// Width is the name label's preferred width plus a margin, e.g. a 200-pixel name gives 250
		// in stand-alone projection mode and 300 otherwise; height is always 235.
		int extraWidth = ImageMain.IS_STAND_ALONE_PROJECTION ? 50 : 100;
		
		dialog.setSize((int)jlProgName.getPreferredSize().getWidth() + extraWidth, 235);
		dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, mainImageMain));
		dialog.setVisible(true);
	}
	
	/**
	 * Only the OK button registers this listener, so any action here closes the window.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		dialog.dispose();
	}

}
