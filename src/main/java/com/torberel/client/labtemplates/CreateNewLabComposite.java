/*
 * Shows a modal dialog asking for a name for a new composite built from a lab product, then runs
 * the inherited createComposite and, unless the user turned it off, reminds them to save when
 * done. The buttons send the commands cancel and create to this object's inherited
 * actionPerformed. buildCanvas supplies a LabDigitalCanvas for the designer.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.CreateNewComposite;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import layout.TableLayout;

public class CreateNewLabComposite extends CreateNewComposite {

	public CreateNewLabComposite(TemplateDesigner td, JFrame parent, ImageProject iProj, String width, String height) {
		super(td, parent, iProj, width, height);
	}

	protected void buildDisplay(String width, String height) {		
		// The third argument makes the dialog modal, so setVisible(true) at the end blocks until
		// the dialog closes.
		jDialog = new JDialog(parent, "New Composite", true);
		double db1 = SystemPreferences.isMac ? 45 : 30;
		double db2 = SystemPreferences.isMac ? 55 : 45;		
		// Sizes are in pixels, with -1 as fill. Row 5, which holds width and height, is zero high,
		// so those fields take no visible space. Column 5 (db2) is wider on Mac to fit the Height
		// label.
		double[][] size = { {10, 75, 5, 40, 15, db2  , 5, 40, 5, 40, -1, 10}, 
		                    {10, 40, 15, 22, 15,   0, 0, db1, 20, 28, 10} };

		Container c = jDialog.getContentPane();
		c.setLayout(new TableLayout(size));

		c.add(new JLabel("<html><font size=5>Create New Composite Product"), "1,1,10,1");

		c.add(new JLabel("Name :",SwingConstants.RIGHT),"1,3");
		// Must run before defaultName, defaultWidth and defaultHeight are read below.
		setDefaults();
		nameField = new JTextField(defaultName);
		nameField.selectAll();
		c.add(nameField,"3,3,9,3");

		// Binding on the content pane with WHEN_IN_FOCUSED_WINDOW makes Enter call createComposite
		// wherever focus is in the dialog. The cast relies on the content pane being a JPanel.
		InputMap iMap = ((JPanel)c).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "VK_ENTER");
		ActionMap aMap = ((JPanel)c).getActionMap();
		aMap.put("VK_ENTER",new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				createComposite();
			};
		});

		// A null width or height argument is replaced by the default size.
		if (width == null) {
			width = defaultWidth;
		}
		c.add(new JLabel("*Width:",SwingConstants.RIGHT),"1,5");
		widthField = new JTextField(width);
		widthField.selectAll();
		c.add(widthField,"3,5");

		height = (height == null)? defaultHeight : height;
		c.add(new JLabel("*Height:",SwingConstants.RIGHT),"5,5");
		heightField = new JTextField(height);
		heightField.selectAll();
		c.add(heightField,"7,5");

		String msg = "<html>Enter in a name for the new composite image you will" +
				" be creating from the select lab product.";
		c.add(new JLabel(msg),"1,7,10,7");

		// The .5 columns each take half the spare width, which centers the 100 and 140 pixel
		// buttons.
		double[][] size2 = { { .5, 100, 10, 140, .5 }, { -1 } };
		JPanel pnl = new JPanel(new TableLayout(size2));

		JButton jbtn = new JButton("Cancel");
		jbtn.setActionCommand("cancel");
		jbtn.addActionListener(this);
		pnl.add(jbtn,"1,0");
		
		jbtn = new JButton("Create Composite");
		jbtn.setActionCommand("create");
		jbtn.addActionListener(this);
		pnl.add(jbtn,"3,0");

		c.add(pnl,"1,9,10,9");

		// w is passed as the dialog height: 240 on Mac, 225 otherwise, with a fixed width of 370.
		int w = SystemPreferences.isMac ? 240 : 225;
		jDialog.setSize(370,w);
        jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog, parent));
		jDialog.setResizable(false);
		jDialog.setVisible(true);
	}
	
	/**
	 * Creates the composite, then asks the user to save the new product after finishing the design.
	 */
	protected void createComposite() {
		super.createComposite();
		
		// When the preference is already off, no reminder is shown.
		if (!SystemPreferences.getShowNewLabProductSaveMessage()) {
			return;
		}
		
		String msg =  "<html>Once you have finished building your composite " +
				"<br>press the Save button in the upper left hand of" +
				"<br>the screen.";
		String[] options = {"OK"};
		Object[] o = SwingUtils.showMessageWithCheckBox(parent, msg, "Save when finished",
				JOptionPane.OK_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
				options, options[0], "Don't show this message again");
		// Index 1 of the returned array is read as the checkbox state. When it is ticked, the
		// preference is turned off and saved at once so it persists.
		if (((Boolean)o[1]).booleanValue()) {
			SystemPreferences.setShowNewLabProductSaveMessage(false);
			SystemPreferences.saveSystemPreferences();
		}
	}
	
	/**
	 * Returns the correct Digital Canvas for the Lab.
	 */
	protected DigitalCanvas buildCanvas() {		
		return new LabDigitalCanvas(iProj,templateDesigner);
	}

}
