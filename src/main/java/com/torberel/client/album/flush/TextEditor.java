/*
 * Shows a modal dialog where the user edits the text, font, size, color, style, alignment and
 * antialiasing of a TextImage. The constructor copies the starting values into fields and builds
 * and shows the dialog. Because the dialog is modal, the constructor returns only after the dialog
 * is disposed. Item and action listeners update the fields while the dialog is open. Only OK
 * writes the fields back to the TextImage through save(), then rebuilds the layer's shadow and
 * repaints the parent.
 */
package com.torberel.client.album.flush;

import com.torberel.ui.LPColorChooser;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemResources;
import com.torberel.utils.SystemUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import layout.TableLayout;

/**
 * Creates a text editor which provides ability to: <br><br>
 * <li> select font
 * <li> select size
 * <li> enter text
 * <li> select color
 * <li> change style (Plain, Bold, Italics)
 * <li> change alignment
 * <li> toggle antialiasing
 * 
 * @see TextImage.
 */
public class TextEditor implements ItemListener, ActionListener, WindowListener
{
	/**
	 * The fields hold the working copy of the text settings. The TextImage is changed only when
	 * save() succeeds.
	 */
	private Color color = Color.black;
	private String fontFamily = null;
	private int style = Font.PLAIN;
	private boolean antialias = true;
	private float fontSize = 12;	
	private JDialog dialog = null;
	private TextImage text = null;
	private JTextField sizeField = null;
	private String myText = "Enter text here";
	private JTextArea textArea = null;
	private JButton colorBtn = new JButton();
	private Window parent = null;
	/** Text alignment: one of TextImage's ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT. */
	private int alignment = TextImage.ALIGN_LEFT;	
	
	/**
	 * The dialog is built and shown before the constructor returns, so every field must be set
	 * before buildDisplay() runs.
	 */
	public TextEditor(Window parent, TextImage text, Color c, String font, 
			int style, boolean antialias, float fsize, String dispText,
			int align)
	{
		this.text = text;
		this.parent = parent;
		color = c;
		fontFamily = font;
		this.style = style;
		this.antialias = antialias;
		fontSize = fsize;
		myText = dispText;
		this.alignment = align;
		buildDisplay();
	}	
	
	private void buildDisplay()
	{
		// The parent must be a JFrame or this cast throws. The true argument makes the dialog
		// modal.
		dialog = new JDialog((JFrame) parent, "Edit Text",true);
		
		// TableLayout rows give 25 px to the font bar (row 1), 23 px to the style bar (row 3), the
		// remaining height to the text area (row 5) and 28 px to the buttons (row 7). Cell
		// constraints are written as "column,row".
		double[][] size = {
				{10, TableLayout.FILL, 10},
				{10, 25, 10, 23, 5, TableLayout.FILL, 5,28, 10}};
				
		Container c = dialog.getContentPane();		
		c.setLayout(new TableLayout(size));

		//panel that contains combobox at top ;
		double[][] size2 = {
				{TableLayout.FILL, 10, 65, 10, 35, 5, 35, 5, 35 },
				{TableLayout.FILL}};
		JPanel pnl = new JPanel(new TableLayout(size2));		

		//retrieve the font families for this os
		GraphicsEnvironment gEnv = 
			GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Every installed font family on this machine becomes a choice in the font combo box.
		String[] envfonts = gEnv.getAvailableFontFamilyNames();		
		ArrayList fonts = new ArrayList();
		new ArrayList(Arrays.asList(SystemUtils.getDefaultWindowsFonts()));
		for (int ct=0; ct<envfonts.length; ct++)
		{					
			fonts.add(envfonts[ct]);
		}

		JComboBox jcbo = new JComboBox(fonts.toArray());
		jcbo.setSelectedItem(fontFamily);
		// If the current family is not installed, setSelectedItem selects nothing and the index is
		// -1, so the first installed family is used instead.
		if (jcbo.getSelectedIndex() < 0) jcbo.setSelectedIndex(0);
		jcbo.setName("font");
		jcbo.addItemListener(this);
		pnl.add(jcbo, "0,0");
		
		//show sizes from 8 to 107
		Object[] sizes = new Object[100];
		int val = 8;
		// The current size is rounded to match an entry: 12.6 gives "13". A size outside 8 to 107
		// is still shown because the combo box is editable.
		String selVal = String.valueOf(Math.round(fontSize));
		for (int ct=0; ct<sizes.length; ct++)
		{
			sizes[ct] = String.valueOf(val);
			val++;
		}
		// A typed value also fires itemStateChanged, which parses it as a float.
		jcbo = new JComboBox(sizes);
		jcbo.setEditable(true);
		jcbo.setSelectedItem(selVal);
		jcbo.setName("size");
		jcbo.addItemListener(this);
		pnl.add(jcbo, "2,0");		
		c.add(pnl, "1,1");
		
		//set up alignment toggle buttons
		ButtonGroup bg = new ButtonGroup();
		JToggleButton jtog = new JToggleButton(SystemResources.getImageIcon("text_left.gif"));
		jtog.addActionListener(this);
		jtog.setActionCommand("alignleft");
		// The alignment buttons share one ButtonGroup, so only one of them can be selected at a
		// time. The button matching the starting alignment starts selected.
		if (alignment == TextImage.ALIGN_LEFT) jtog.setSelected(true);
		pnl.add(jtog, "4,0");
		bg.add(jtog);
		
		jtog = new JToggleButton(SystemResources.getImageIcon("text_center.gif"));
		jtog.addActionListener(this);
		jtog.setActionCommand("aligncenter");
		if (alignment == TextImage.ALIGN_CENTER) jtog.setSelected(true);
		pnl.add(jtog, "6,0");
		bg.add(jtog);
		
		jtog = new JToggleButton(SystemResources.getImageIcon("text_right.gif"));
		jtog.addActionListener(this);
		jtog.setActionCommand("alignright");
		if (alignment == TextImage.ALIGN_RIGHT) jtog.setSelected(true);
		pnl.add(jtog, "8,0");
		bg.add(jtog);
							
		//panel thats contains color, bold, italics toggle button, antialias
		//checkbox
		double[][] size3 = {
				{50, 28, 20, 70, 2, 70, 15, TableLayout.FILL},
				{TableLayout.FILL}};
		
		pnl = new JPanel(new TableLayout(size3));		
		pnl.add(new JLabel("Color:  ", SwingConstants.RIGHT), "0,0");
				
		colorBtn = new JButton();
		colorBtn.setContentAreaFilled(false);
		colorBtn.setOpaque(true);
		colorBtn.setBorder(new LineBorder(Color.black));
		colorBtn.setBackground(color);
		colorBtn.addActionListener(this);
		colorBtn.setActionCommand("color");
		pnl.add(colorBtn, "1,0");
		
		JToggleButton jTog = new JToggleButton("<html><b>Bold");
		jTog.addActionListener(this);
		jTog.setActionCommand("bold");
		// The AWT style constants combine bits, with BOLD=1 and ITALIC=2, so BOLD+ITALIC (3) means
		// both. The two toggles start selected from those bits.
		jTog.setSelected(style == Font.BOLD || style == Font.BOLD+Font.ITALIC);
		pnl.add(jTog, "3,0");
		
		jTog = new JToggleButton("<html><italic>Italic");
		jTog.addActionListener(this);
		jTog.setActionCommand("italic");
		jTog.setSelected(style == Font.ITALIC || style == Font.BOLD+Font.ITALIC);
		pnl.add(jTog, "5,0");
		
		JCheckBox jcheck = new JCheckBox("Antialias");
		jcheck.addActionListener(this);
		jcheck.setActionCommand("antialias");
		jcheck.setSelected(antialias);
		pnl.add(jcheck, "7,0");
		c.add(pnl, "1,3");
		
		textArea = new JTextArea(myText);
		c.add(new JScrollPane(textArea), "1,5");
		
		// The 0.5 columns split the leftover width evenly, which centers OK (100 px) and Cancel
		// (90 px) with 25 px between them.
		double[][] size4 = {
				{0.5, 100, 25, 90, 0.5},
		        {TableLayout.FILL}};
		
		pnl = new JPanel(new TableLayout(size4));		
		JButton jbtn = new JButton("Cancel");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("cancel");
		pnl.add(jbtn, "3,0");
		
		jbtn = new JButton("OK");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("ok");
		pnl.add(jbtn, "1,0");
		c.add(pnl, "1,7");
				
		dialog.setSize(400,300);
		dialog.setLocation(SwingUtils.getLocationRelativeTo(
			dialog, parent));
		dialog.setResizable(false);
		// The dialog is registered as a window listener so that windowActivated can focus the text
		// area.
		dialog.addWindowListener(this);
		// For this modal dialog, this call blocks until dispose() is called.
		dialog.setVisible(true);		
	}	
	
	/**
	 * Handles the font selection, and the size input.
	 */
	public void itemStateChanged(ItemEvent ie)
	{
		// A selection change also fires a DESELECTED event for the old item. That event is ignored
		// so the field keeps only the new value.
		if (ie.getStateChange() != ItemEvent.SELECTED)
			return;
		
		String cmd = ((Component)ie.getSource()).getName();
		if (cmd == null) return;
		if (cmd.equals("font"))
		{
			fontFamily = (String)ie.getItem();			
		}
		else if (cmd.equals("size"))
		{
			// A non-numeric entry typed into the size box makes parseFloat throw, and fontSize
			// keeps its old value.
			fontSize = Float.parseFloat((String)ie.getItem());
		}
	}	
	
	/**
	 *  Handles the checkboxes and OK button.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		String cmd = ae.getActionCommand();
		if (cmd == null) return;
		if (cmd.equals("bold"))
		{
			boolean sel = ((JToggleButton)ae.getSource()).isSelected();	
			if (sel)
			{
				// Bold is added or removed from the style value. With bold selected, PLAIN (0)
				// becomes BOLD (1) and ITALIC (2) becomes BOLD+ITALIC (3); deselecting reverses
				// this. A style that already has the requested state falls through unchanged.
				switch (style)
				{
					case Font.PLAIN:
						style = Font.BOLD;
						break;
					case Font.ITALIC:
						style = Font.BOLD+Font.ITALIC;
						break;
				}
			}
			else
			{
				switch (style)
				{
					case Font.BOLD:
						style = Font.PLAIN;
						break;
					case Font.BOLD+Font.ITALIC:
						style = Font.ITALIC;
						break;
				}				
			}
		}
		else if (cmd.equals("italic"))
		{
			boolean sel = ((JToggleButton)ae.getSource()).isSelected();
			if (sel)
			{
				// The italic toggle mirrors the bold one: it adds or removes the ITALIC bit, for
				// example turning BOLD (1) into BOLD+ITALIC (3).
				switch (style)
				{
					case Font.PLAIN:
						style = Font.ITALIC;
						break;
					case Font.BOLD:
						style = Font.BOLD+Font.ITALIC;
						break;
				}
			}
			else
			{
				switch (style)
				{
					case Font.ITALIC:
						style = Font.PLAIN;
						break;
					case Font.BOLD+Font.ITALIC:
						style = Font.BOLD;
						break;
				}				
			}
		}
		else if (cmd.equals("cancel"))
		{
			// Cancel clears the designer's edit-text flag and closes the dialog. The TextImage
			// stays untouched.
			text.getLayer().getCanvas().getTemplateDesigner().setEditText(false);
			dialog.dispose();
		}
		else if (cmd.equals("ok"))
		{		
			/**********************************************************
			 * Save text
			 *********************************************************/
			if (save())
			{
				dialog.dispose();
				
				//to fix shadow, replace old layer shadow with correct one
				Layer l = text.getLayer();
				// The existing shadow is replaced by a new TextImageShadow built from the edited
				// text shape, with radius, color, opacity and offsets copied from the old one.
				// This makes the shadow follow the new text outline.
				ImageShadow iShadow = l.getShadow();
				if (iShadow != null) {
					//set up dummy shadow so that there's a bounding box
					//so that the img can be created				
					Rectangle2D r = new Rectangle2D.Double(0,0,1,1);
					Shape s = ((TextLayer)l).getTextShape();
					ImageShadow tempShadow = new TextImageShadow(r,s,(TextLayer)l);					
					
					//set params
					tempShadow.setShadowRadius(iShadow.getShadowRadius());
					tempShadow.setShadowColor(iShadow.getShadowColor());
					tempShadow.setShadowOpacity(iShadow.getShadowOpacity());
					tempShadow.setShadowOffsetX(iShadow.getShadowOffsetX());
					tempShadow.setShadowOffsetY(iShadow.getShadowOffsetY());					
					tempShadow.updateDropShadow();
					l.setShadow(tempShadow);					
				}
				parent.repaint();
			}
		}
		else if (cmd.equals("antialias"))
		{
			antialias = ((JCheckBox)ae.getSource()).isSelected();			
		}
		else if (cmd.equals("color"))
		{
			showColor();
		}
		else if (cmd.equals("alignleft")) {
			alignment = TextImage.ALIGN_LEFT;
		}
		else if (cmd.equals("aligncenter")) {
			alignment = TextImage.ALIGN_CENTER;
		}
		else if (cmd.equals("alignright")) {
			alignment = TextImage.ALIGN_RIGHT;
		}
				
		/** handles the color chooser ***/			
		else if (cmd.equals("OK")) {
			setColorFromColorChooser();
		}		
	}
	
	/********************************************************
	 * 
	 * 
	 * Color
	 * 
	 * 
	 ********************************************************/
	private static LPColorChooser colorChooser = null;
	/**
	 * The chooser is stored in a static field, so setColorFromColorChooser reads whichever chooser
	 * was opened last. It starts from the button's current background color.
	 */
	private void showColor() {
		colorChooser = new LPColorChooser(colorBtn, "Choose Shadow Color", true, this, 
				this, colorBtn.getBackground(), dialog, true, false, true);
	}
	
	/**
	 * If the chooser returns no color, the button and the color field keep their previous value.
	 */
	private void setColorFromColorChooser() {		
		Color c = colorChooser.getColor();
		if (c == null) return;
		colorBtn.setOpaque(true);
		colorBtn.setContentAreaFilled(false);	   
		colorBtn.setBackground(c);
		colorBtn.setOpaque(true);
		colorBtn.setContentAreaFilled(false);
		color = c;
	}		
	
	/**
	 * Attempts to commit the text that the user has entered and the text
	 * styles.
	 * @return boolean - true if all changes have bene made
	 * 
	 */
	private boolean save()
	{
		//check to see if it has any text		
		String str = textArea.getText();
		// Text made only of whitespace is rejected with a warning. Returning false leaves the
		// dialog open so the user can fix it.
		if ("".equals(str.trim()))
		{
			String msg = "<html>Please enter in some text. <p><p>" +
					"If you would like to remove the text layer <p>" +
					"please use the \"-\" button on the layers panel.";
			SwingUtils.showMessageLater(dialog, msg, "Enter Text",
				JOptionPane.WARNING_MESSAGE);
			return false;
		}		
		//strip trailing spaces from each line, leading spaces are kept for alignment
		StringTokenizer tokenizer = new StringTokenizer(str, "\n", true);
		String s = "";
		String newString = "";
		while (tokenizer.hasMoreTokens()) {
			s = tokenizer.nextToken();
			int i = s.length()-1;
			while (i >= 0 && s.substring(i, i+1).equals(" ")) {
				s = s.substring(0, i);
				i--;
			}
			if (s.length() == 0) s = "";
			newString += s;
		}
		str = newString;
					
		//create the textImage.
		text.setAntialias(antialias);
		text.setColor(color);
		text.setFontSize(fontSize);
		text.setStyle(style);
		text.setText(str);
		text.setFontFamily(fontFamily);
		text.setTextAlignment(alignment);
		text.updateString();
		text.updateLayerSize();
		
		//save the canvas
		text.getLayer().getCanvas().saveCanvas();
		text.getLayer().getCanvas().setCanvasModified(true);
		return true;
	}

	public void windowClosing(WindowEvent we)
	{
	}
	public void windowOpened(WindowEvent we)
	{
	}
	public void windowIconified(WindowEvent we)
	{
	}
	public void windowDeiconified(WindowEvent we)
	{
	}
	public void windowDeactivated(WindowEvent we)
	{
	}
	public void windowClosed(WindowEvent we)
	{
	}
	/**
	 * When the dialog gains focus, the whole text is selected so that typing replaces the starting
	 * text at once.
	 */
	public void windowActivated(WindowEvent we)
	{
		textArea.requestFocusInWindow();
		textArea.selectAll();
	}
}
