/*
 * Modal dialog that gathers album print options and hands them to AlbumStructureExport, either to
 * print or to show in a PrintPreview. The combo boxes and check boxes each write one field (print
 * size, layout or structure mode, white mats, image names), and print() and preview() read those
 * fields at the moment they are called, so only the latest choices are used.
 */
package com.torberel.client.album;

import com.torberel.utils.PrintPreview;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import layout.TableLayout;

class AlbumPrint extends JDialog
{
	//================ Prop. Fields ===========================
	private JLabel jlStructure = null;
	private JLabel jlDescription = null;
	private BuildAlbum buildAlbum1 = null;
	/**
	 * Starts at SMALL to match the combo's default first entry, "Thumbnails", and the
	 * Structure4.gif icon loaded in buildPanel.
	 */
	private int intPrintSize = AlbumStructureExport.SMALL;
	final String SIZES[] = { "Thumbnails", "Medium", "Large" };
	private boolean bPrintWhiteMats = false;
	/**
	 * False means the album layout is printed, true means the album structure; it starts false to
	 * match the default "Album Layout" entry and LAYOUT_DESCRIPTION.
	 */
	private boolean bStructure = false;
	private boolean bImageNames = false;
	private final String STRUCTURE_DESCRIPTION = "<html><font size=4><b><u>Description</u></b></font><p>The album structure shows the mats, their layout id's, the location of the images, and the corresponding image names.";
	private final String LAYOUT_DESCRIPTION = "<html><font size=4><b><u>Description</u></b></font><p>The album layout prints the album mats and their images as they are shown in Album Builder.";


	//================ Constructor =============================
	public AlbumPrint(BuildAlbum buildAlbum1, JFrame window)
	{
		super(window, "Print Album", true); 
		// Must be assigned before buildPanel, which reads buildAlbum1.imageMain1 to place the
		// dialog.
		this.buildAlbum1 = buildAlbum1;

		// buildPanel ends with setVisible(true); because the dialog is modal, the constructor does
		// not return until the dialog is hidden or disposed.
		buildPanel();
	} //Constructor

	//================ buildPanel ===============================
	private void buildPanel()
	{
		double INTERVAL = 10;

		// Setup the panel
		double[][] size1 =
		{ {INTERVAL, 75, INTERVAL, 120, INTERVAL, 75, INTERVAL, 115, INTERVAL }, // Cols.
		{INTERVAL, 25, INTERVAL, 200, INTERVAL, 25, 25, 2, 28, INTERVAL } }; // Rows
		// Odd-numbered columns and rows hold the components, and the INTERVAL entries between them
		// act as gaps; row 3 is 200 high for the structure image.
		this.getContentPane().setLayout(new TableLayout(size1)); 

		//Setup the Size panel
		double col1 = 80;
		double col2 = 115;
		// The Mac widths keep the inner panel the same total width, 65+10+110+10+65+10+145 = 415,
		// just as 80+10+110+10+80+10+115 = 415, shifting room from the labels to the second combo.
		if (SystemPreferences.isMac == true)
		{
			col1 = 65;
			col2 = 145;
		}
		
		double[][] size2 =
                { {0, col1, INTERVAL, 110, INTERVAL,
		     col1, INTERVAL, col2, 0 }, // Cols.
		{25} // Rows
		};

		JPanel pnl = new JPanel();
		pnl.setLayout(new TableLayout(size2));
		pnl.add(new JLabel("Size : "), "1,0,r,f");

		final JComboBox cboSize = new JComboBox(SIZES);
		cboSize.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Runs on every selection change, updating both the stored size and the preview
				// icon.
				setPrintSize((String)cboSize.getSelectedItem());
			}
		});

		pnl.add(cboSize, "2,0,4,0");

		pnl.add(new JLabel("Print : "), "5,0,r,f");
		final String LAYOUT = "Album Layout";
		String strPrintOptions[] =
		{ LAYOUT, "Album Structure" };
		final JComboBox jCombo = new JComboBox(strPrintOptions);
		jCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Any entry other than LAYOUT switches to structure mode, so a third option added
				// to strPrintOptions would also print the structure.
				if (((String)jCombo.getSelectedItem()).equals(LAYOUT))
					showAlbumLayout();
				else
					showAlbumStructure();
			}
		});
		pnl.add(jCombo, "6,0,7,0");

		this.getContentPane().add(pnl, "0,1,8,1");

		// Images
		jlStructure = new JLabel(SystemResources.getImageIcon("Structure4.gif"));
		this.getContentPane().add(jlStructure, "1,3,5,3");

		// Description
		jlDescription = new JLabel(LAYOUT_DESCRIPTION);
		this.getContentPane().add(jlDescription, "7,3");

		JCheckBox jNamesCheck = new JCheckBox("Print image names on the mats");
		jNamesCheck.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Only the flag is stored; nothing is printed until Print or Print Preview is
				// pressed.
				bImageNames = jNamesCheck.isSelected();
			}
		});
		this.getContentPane().add(jNamesCheck, "1,5,7,5");

		// White mats checkbox
		JCheckBox jCheck = new JCheckBox("Print white mats (to save ink)");
		jCheck.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				bPrintWhiteMats = jCheck.isSelected();
			}
		});
		this.getContentPane().add(jCheck, "1,6,7,6");

		// Buttons
		JButton jbtn = new JButton("Print");
		jbtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				print();
			}
		});
		this.getContentPane().add(jbtn, "1,8");

		jbtn = new JButton("Print Preview");
		jbtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preview();
			}
		});
		this.getContentPane().add(jbtn, "3,8");

		jbtn = new JButton("Close");
		jbtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				closeAlbumPrint();
			}
		});
		this.getContentPane().add(jbtn, "5,8");

		this.setSize(440, 372);
		this.setTitle("Print Album");
		this.setResizable(false);

		// Setup starting position
		Rectangle boundImg = buildAlbum1.imageMain1.getBounds();
		// Centres the dialog over imageMain1: with bounds x=100 and width 800, and the dialog 440
		// wide, x = 100 + 400 - 220 = 280.
		this.setLocation((int)(boundImg.getX()+boundImg.getWidth()/2-this.getSize().getWidth()/2),
		                 (int)(boundImg.getY()+boundImg.getHeight()/2-this.getSize().getHeight()/2));

		// Display
		this.getContentPane().validate();
		this.setVisible(true);
	} // buildPanel

	/** ---- showAlbumLayout ---------------------------------------
		Brings up the album layout description.
		@post Album Layout description shows.
	*/
	private void showAlbumLayout()
	{
		jlDescription.setText(LAYOUT_DESCRIPTION);
		bStructure = false;
	} //showAlbumLayout

	/** ---- showAlbumStructure ---------------------------------------
		Brings up the album structure description.
		@post Album Structure description shows.
	*/
	private void showAlbumStructure()
	{
		jlDescription.setText(STRUCTURE_DESCRIPTION);
		bStructure = true;
	} //showAlbumStructure

	/** ---- closeAlbumPrint ---------------------------------------
		Closes the print panel.
		@post Panel is disposed
	*/
	private void closeAlbumPrint()
	{
		this.dispose();
	} //closeAlbumPrint

	//---- setPrintSize ----------------------------------------------
	private void setPrintSize(String sizeName)
	{
		// Strings are matched against SIZES; any name that is neither of the first two falls
		// through to LARGE.
		if (sizeName.equals(SIZES[0]))
		{
			intPrintSize = AlbumStructureExport.SMALL;
			jlStructure.setIcon(SystemResources.getImageIcon("Structure4.gif"));
		}
		else
			if (sizeName.equals(SIZES[1]))
			{
				intPrintSize = AlbumStructureExport.MEDIUM;
				jlStructure.setIcon(SystemResources.getImageIcon("Structure2.gif"));
			}
			else
			{
				intPrintSize = AlbumStructureExport.LARGE;
				jlStructure.setIcon(SystemResources.getImageIcon("Structure1.gif"));
			}
		// Repaints so the new structure icon shows at once.
		this.repaint();
	} //setPrintSize

	/** ---- print -------------------------------------------------
		Prints an album.
		@post album is printed
	*/
	public void print()
	{
		// Each call builds a new export from the current fields, passes 150 as the numeric
		// argument, and starts it with start().
		AlbumStructureExport pages = new AlbumStructureExport(buildAlbum1, intPrintSize, bPrintWhiteMats,
		        bStructure, bImageNames, 150, this);
		pages.start();
	} //print

	/** ---- preview -------------------------------------------------
		Previews an album.
		@post album is shown in preview
	*/
	public void preview()
	{
		// The preview uses the same fields as print() but passes 72 instead of 150, and the export
		// is not started here; it is handed to the PrintPreview instead.
		AlbumStructureExport pages = new AlbumStructureExport(buildAlbum1, intPrintSize, bPrintWhiteMats,
		        bStructure, bImageNames, 72, this);
		PrintPreview preview = new PrintPreview(this, PrintPreview.SHOW_CLOSE_BUTTON);
		preview.setDocument(pages);
	} //preview
}
