/*
 * Shows one template folder as a 140-pixel tile and keeps that folder's description.txt in step
 * with the tile's fields. The constructor loads the name, aspect ratio, image count and lab ID
 * from description.txt. paint draws thumb.jpg from the same folder with the name under it, and
 * re-reads the image on every repaint. The prompt methods (rename, setNumImages, setAR, setLabID)
 * each change one field and then rewrite all four lines of the description file. isSameAR and
 * isSameNumImages act as filters in which zero means "any", and equals reuses them.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.ImageUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DigitalTemplateThumb extends JPanel
{
	/**
	 * Line ending written after each description field; BufferedReader.readLine strips it again
	 * when the file is read back.
	 */
	public static final String BR = "\r\n";

	private String templateName = "Template Name Here";

	private File templateDir = null;

	/**
	 * Stays 0.0 when description.txt has no ratio line.
	 */
	private double templateAR = 0.0;

	private int numImages = 0;

	private String labID = "";

	public DigitalTemplateThumb(File templateDir)
	{
		this.templateDir = templateDir;
		setPreferredSize(new Dimension(140, 140));
		setBackground(Color.black);
		// Runs after templateDir is set, because openDescription reads from that folder.
		openDescription();
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		// Filling with the background by hand is what makes setHighlighted's blue or black show
		// around the image.
		g.setColor(getBackground());
		g.fillRect(0, 0, getSize().width, getSize().height);
		BufferedImage img = null;

		File imgFile = new File(templateDir, "thumb.jpg");
		// With no image, or an empty image file, the tile stays a plain colored square and no name
		// is drawn.
		if (!imgFile.exists() || imgFile.length() == 0) { return; }

		try
		{
			img = ImageUtils.getImage(new File(templateDir, "thumb.jpg"));
		}
		catch (Exception ex)
		{

		}

		if (img != null)
		{
			int w = img.getWidth();
			int h = img.getHeight();
			// Centres the image. For example, a 120x100 image on a 140x140 tile lands at x=10,
			// y=20 and is drawn at y=17, which leaves room for the name below.
			int x = (getWidth() - w) / 2;
			int y = (getHeight() - h) / 2;
			g.drawImage(img, x, y - 3, w, h, this);

			if (templateName != null)
			{
				g.setColor(Color.white);
				Font font = new Font("Ariel", Font.PLAIN, 10);
				g.setFont(font);
				FontMetrics fm = g.getFontMetrics();
				Rectangle2D bounds = fm.getStringBounds(templateName, g);
				// 140 matches the preferred tile width; names wider than that at size 10 are
				// re-measured at size 9 and may still be wider.
				if (bounds.getWidth() > 140)
				{
					g.setFont(new Font("Ariel", Font.PLAIN, 9));
					fm = g.getFontMetrics();
					bounds = fm.getStringBounds(templateName, g);
				}

				// The baseline sits near the bottom edge so descenders just fit; horizontal
				// centring uses stringWidth of whichever font is active.
				g.drawString(templateName, getWidth() / 2
					- fm.stringWidth(templateName) / 2, getHeight() - fm.getMaxDescent() + 1);
			}
		}
	}

	// /////////////////////////////////////////
	// Access Methods
	// /////////////////////////////////////////
	public boolean isSameAR(double ar)
	{
		// 0 matches any ratio; the inverse also matches the rotated orientation
		return ar == 0.0 || ar == templateAR || ((1.0 / ar) == templateAR);
	}

	public boolean isSameNumImages(int numImages)
	{
		// Zero on the caller's side means no filter; otherwise the count must match exactly.
		return numImages == 0 || this.numImages == numImages;
	}

	public File getTemplateDir()
	{
		return templateDir;
	}

	public String getLabID()
	{
		return labID;

	}

	public double getAspectRatio()
	{
		return templateAR;
	}

	public int getNumImages()
	{
		return numImages;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public File getXmlFile()
	{
		return new File(templateDir, "template.xml");
	}

	public String toString()
	{
		return templateName;
	}

	public void setHighlighted(boolean set)
	{
		setBackground(set ? Color.blue : Color.black);
	}

	// /////////////////////////////////////////
	// Description Load/Save Methods
	// /////////////////////////////////////////
	private String openDescription()
	{
		// Holds the last line read, which is the method's return value.
		String strLine = "";
		InputStreamReader in = null;
		try
		{
			in = new FileReader(new File(templateDir, "description.txt"));
			java.io.BufferedReader br = new java.io.BufferedReader(in);

			// An empty file makes readLine return null, so templateName can become null; paint
			// checks for that.
			templateName = br.readLine();

			strLine = br.readLine();
			// Blank or absent lines leave the field's default in place.
			if (strLine != null && !"".equals(strLine))
			{
				templateAR = Double.parseDouble(strLine);
			}

			strLine = br.readLine();
			if (strLine != null && !"".equals(strLine))
			{
				numImages = Integer.parseInt(strLine);
			}

			strLine = br.readLine();
			if (strLine != null && !"".equals(strLine))
			{
				labID = strLine;
			}

		}
		catch (java.io.IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (java.io.IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		return strLine;
	}

	// /////////////////////////////////////////
	// Custom Info Methods
	// /////////////////////////////////////////
	public void rename()
	{
		String msg = "Please enter in a new name:";
		String name = JOptionPane.showInputDialog(this, msg);
		// Cancel on the first prompt leaves the name unchanged.
		if (name == null) { return; }
		// An empty entry prompts again; Cancel inside the loop yields null, which ends the loop
		// and is caught below.
		while ("".equals(name))
		{
			name = JOptionPane.showInputDialog(this, msg);
		}
		if (name == null) { return; }
		templateName = name;
		saveDescription();
	}

	public void setNumImages()
	{
		String msg = "Please enter in the number of images:";
		String val = JOptionPane.showInputDialog(this, msg);
		if (val == null) { return; }
		while ("".equals(val))
		{
			val = JOptionPane.showInputDialog(this, msg);
		}
		if (val == null) { return; }
		// saveDescription runs only after Integer.parseInt has returned a value.
		numImages = Integer.parseInt(val);
		saveDescription();
	}

	public void setAR()
	{
		String msg = "Please enter in the template aspect ratio:";
		String val = JOptionPane.showInputDialog(this, msg);
		if (val == null) { return; }
		while ("".equals(val))
		{
			val = JOptionPane.showInputDialog(this, msg);
		}
		if (val == null) { return; }
		templateAR = Double.parseDouble(val);
		saveDescription();
	}

	public void setLabID()
	{
		String msg = "LID:";
		String val = JOptionPane.showInputDialog(this, msg);
		if (val == null) { return; }
		while ("".equals(val))
		{
			val = JOptionPane.showInputDialog(this, msg);
		}
		// A cancel after an empty entry clears the lab ID rather than keeping the old one, and
		// that empty value is saved.
		labID = val == null ? "" : val;
		saveDescription();
	}

	public boolean isLabsTemplate()
	{
		// The empty default, kept when the fourth line is blank or missing, makes this false.
		return !"".equals(labID);
	}

	private void saveDescription()
	{
		OutputStreamWriter out = null;
		try
		{
			// FileWriter replaces the previous description; all four fields are written each time
			// so that openDescription can read them back in the same order.
			out = new FileWriter(new File(templateDir, "description.txt"));

			out.write(templateName + BR);
			// String.valueOf gives text that Double.parseDouble reads back to the same value, e.g.
			// 1.25.
			out.write(String.valueOf(templateAR) + BR);
			out.write(numImages + BR);
			out.write(labID + BR);

		}
		catch (java.io.IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				if (out != null)
				{
					out.close();
				}
			}
			catch (java.io.IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}

	public boolean equals(Object obj)
	{
		// Also rejects null, since instanceof is false for null.
		if (!(obj instanceof DigitalTemplateThumb)) { return false; }
		DigitalTemplateThumb thumb = DigitalTemplateThumb.class.cast(obj);
		if (thumb == this) { return true; }
		if (!thumb.getLabID().equals(getLabID())) { return false; }
		// The comparison goes through the other tile's filter, so a zero ratio or image count on
		// this tile matches any value there.
		if (!thumb.isSameAR(templateAR)) { return false; }
		if (!thumb.isSameNumImages(numImages)) { return false; }
		// Tiles from different folders are never equal, even when their descriptions are
		// identical.
		if (!thumb.getTemplateDir().equals(getTemplateDir())) { return false; }
		return true;
	}
}
