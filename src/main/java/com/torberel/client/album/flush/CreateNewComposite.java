/*
 * Shows a modal dialog that collects a name, width and height for a new composite image, then
 * validates them and hands a configured DigitalCanvas to the TemplateDesigner. The constructor
 * builds and shows the dialog, and does not return until the dialog is disposed because the dialog
 * is modal. setDefaults runs during construction and proposes a name that no project or trash
 * image uses, along with the last-used sizes. The Enter key and the Create button both lead to
 * createComposite, which compares the accepted values with those defaults to decide whether to
 * save preferences.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.ProjectPreferences;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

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
import javax.swing.SwingUtilities;

import layout.TableLayout;

/**
 * Listens to its own Cancel and Create buttons and dispatches on their action command strings.
 */
public class CreateNewComposite implements ActionListener {
	  private static final String HORIZONTAL = "Horizontal";
	
	protected JDialog jDialog = null;
	protected TemplateDesigner templateDesigner = null;
	protected JFrame parent = null;
	protected JTextField nameField = null;
	protected ImageProject iProj = null;
	protected JTextField widthField = null;
	protected JTextField heightField = null;
	
	/**
	 * A null width or height falls back to the stored default.
	 */
	public CreateNewComposite(TemplateDesigner td, JFrame parent, ImageProject iProj,
							String width, String height) {
		this.templateDesigner = td;
		this.parent = parent;
		this.iProj = iProj;
		buildDisplay(width, height);
		
	}
	
	/**
	 * Filled by setDefaults before the fields are built; createComposite later compares the
	 * entered values against these.
	 */
	protected String defaultName = null;
	private String defaultNameNoSeq = null;
	protected String defaultWidth = null;
	protected String defaultHeight = null;
	
	protected void buildDisplay(String width, String height) {
		jDialog = new JDialog(parent, "New Composite", true);
		// Mac gets a taller message row and a wider height-label column.
		double db1 = (SystemPreferences.isMac) ? 45 : 30;
		double db2 = (SystemPreferences.isMac) ? 55 : 45;
		// TableLayout constraints such as "3,3,9,3" span from column 3, row 3 to column 9, row 3
		// of this grid.
		double[][] size = { { 10, 75, 5, 40, 15, db2, 5, 40, 5, 40, TableLayout.FILL, 10 }, 
							{ 10, 40, 15, 22, 15, 22, 15, db1, 20, 28, 10 } };
		Container c = jDialog.getContentPane();
		c.setLayout(new TableLayout(size));
		c.add(new JLabel("<html><font size=5>Create New Composite Image"), "1,1,10,1");
		c.add(new JLabel("Name :", SwingConstants.RIGHT), "1,3");
		// Must run before nameField is created, because it supplies defaultName and the size
		// defaults.
		setDefaults();
		nameField = new JTextField(defaultName);
		nameField.selectAll();
		c.add(nameField, "3,3,9,3");
		
		// Binding Enter with WHEN_IN_FOCUSED_WINDOW triggers createComposite from whichever field
		// has focus; the cast assumes the content pane is a JPanel.
		InputMap iMap = ((JPanel) c).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "VK_ENTER");
		
		ActionMap aMap = ((JPanel) c).getActionMap();
	    aMap.put("VK_ENTER", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				createComposite();
			}
	    	
	    });
		
	    
	    if (width == null) {
			width = defaultWidth;
		}
		c.add(new JLabel("*Width:", SwingConstants.RIGHT), "1,5");
		widthField = new JTextField(width);
		widthField.selectAll();
		c.add(widthField, "3,5");
		if (height == null) {
			height = defaultHeight;
		}
		c.add(new JLabel("*Height:", SwingUtilities.RIGHT), "5,5");
		heightField = new JTextField(height);
		heightField.selectAll();
		c.add(heightField, "7,5");
		
		String msg = "<html>*Estimate the biggest print you plan on making from this composite." +
				"You will still be able to order any size print from it.";
		c.add(new JLabel(msg), "1,7,10,7");
		
		double[][] size2 = {{.5, 100, 10, 140, .5}, {TableLayout.FILL}};
		JPanel pnl = new JPanel(new TableLayout(size2));
		JButton jbtn = new JButton("Cancel");
		jbtn.setActionCommand("cancel");
		jbtn.addActionListener(this);
		pnl.add(jbtn, "1,0");
		jbtn = new JButton("Create Composite");
		jbtn.setActionCommand("create");
		jbtn.addActionListener(this);
		pnl.add(jbtn, "3,0");
		c.add(pnl, "1,9,10,9");
		// w is used as the dialog height; the width stays fixed at 370.
		int w = (SystemPreferences.isMac) ? 270 : 255;
		jDialog.setSize(370, w);
		
		jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog, parent));
		jDialog.setResizable(false);
		// Blocks here until createComposite or Cancel disposes the dialog.
		jDialog.setVisible(true);
	}

	protected void setDefaults() {
		ProjectPreferences pp = iProj.getProjectPreferences();
		String name = pp.getUserCompositeName();
		int seq = 0;
		if (name == null || "".equals(name)) {
			name = "Composite";
		} else {
			// strip a trailing numeric sequence suffix such as "_001"
			int index = name.lastIndexOf("_");
			// index > 0 keeps a leading underscore. "Sunset_003" becomes "Sunset", while
			// "Sunset_v2" stays whole because parseInt fails.
			if (index > 0) {
				try {
					Integer.parseInt(name.substring(index+1));
					name = name.substring(0, index);
				} catch (NumberFormatException e) {
					//ignore
				}
			}
		}
		String tmp = name;
		//now insure unique name
		ArrayList iDatas = iProj.getList();
		ArrayList trashDatas = iProj.getTrash().getImageDataList();
		// Names from the project and the trash go into one map, so a trashed composite still
		// reserves its name.
		HashMap nameToId = new HashMap();
		String sequenceString = null;
		for (int x=0; x < iDatas.size(); x++) {
			nameToId.put(((ImageData)iDatas.get(x)).getName(), iDatas.get(x));
		}
		for (int x=0; x < trashDatas.size(); x++) {
			nameToId.put(((ImageData)trashDatas.get(x)).getName(), trashDatas.get(x));
		}
		// Candidates are checked with ".comp" appended. If "Composite.comp" and
		// "Composite_001.comp" exist, the loop stops at "Composite_002".
		while (nameToId.containsKey(tmp + ".comp")) {
			seq++;
			sequenceString = String.valueOf(seq);
			// Zero-pads to three digits: 7 becomes "007", 42 becomes "042", and 100 and above are
			// left unpadded.
			if (seq < 10) {
				sequenceString = "00" + sequenceString;
			} else if (seq < 100) {
				sequenceString = "0" + sequenceString;
			}
			tmp = name + "_" + sequenceString;
		}

		defaultNameNoSeq = name;
		defaultName = tmp;
		// Missing or empty preferences fall back to width "10" and height "8".
		defaultWidth = pp.getCompositeLastUsedWidth();
		if (defaultWidth == null || "".equals(defaultWidth)) {
			defaultWidth = "10";
		}
		defaultHeight = pp.getCompositeLastUsedHeight();
		if (defaultHeight == null || "".equals(defaultHeight)) {
			defaultHeight = "8";
		}
	}
	
	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		// A null command is ignored; only "cancel" and "create" are handled.
		if (cmd == null) {
			return;
		}
		if (cmd.equals("cancel"))  {
			jDialog.dispose();
		} else if (cmd.equals("create")) {
			createComposite();
		}
		
	}

	/**
	 * Checks run in order. Each failure shows a warning and returns, leaving the dialog open for
	 * correction.
	 */
	protected void createComposite() {
		String name = nameField.getText();
		name = (name != null) ? name.trim() : null;
		if (name == null || "".equals(name)) {
			String msg = "Please enter in a name for the new composite.";
			SwingUtils.showMessageLater(jDialog, msg, "Enter Name", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (FileUtils.containsSpecialCharacter(name)) {
          	String msg = "<html>Please do not use any of the following characters:<br><br>\\ &nbsp; / &nbsp; : &nbsp; * &nbsp; ? &nbsp; &quot; &nbsp; &lt; &nbsp; &gt; &nbsp; | &nbsp; ~<br><br> in the image name.";
          	SwingUtils.showMessageLater(jDialog, msg, "No Special Characters", JOptionPane.WARNING_MESSAGE);
          	return;
        }
		
		if (!name.matches(".*\\w.*")) {
          	String msg = "<html>The name you have chosen is illegal. Names <p>must contain more then just punctuation.";
          	SwingUtils.showMessageLater(jDialog, msg, "Choose Different Name", JOptionPane.WARNING_MESSAGE);
          	return;
        }
		
		// Cuts from the last dot, so "Beach.v1.comp" becomes "Beach.v1".
		if (name.indexOf(".") != -1) {
			name = name.substring(0, name.lastIndexOf("."));
		}
		
		// Compares case-insensitively against each project image's name without its extension, so
		// "beach" clashes with "Beach.jpg".
		Set imageNames = iProj.getAllImageNames();
        boolean nameInUse = false;
        Iterator iter = imageNames.iterator();
            while(iter.hasNext()) {
        	ImageData data = iProj.getImageData((String) iter.next());
            String imageName = data.getName();
            int imageDotIndex = imageName.lastIndexOf('.');
            if(imageDotIndex >= 0) {
                imageName=imageName.substring(0, imageDotIndex);
            }
            if (name.equalsIgnoreCase(imageName)) {
                nameInUse = true;
                break;
            }
        }
        if (nameInUse) {
        	String msg = "<html>The name you have chosen is already used by another <p>image in this project. Please choose a different name";
           	SwingUtils.showMessageLater(jDialog, msg, "Choose Different Name", JOptionPane.WARNING_MESSAGE);
           	return;
        }
		
		double width = 0;
		try {
			width = Double.parseDouble(widthField.getText().trim());
			// Values below 1 are routed to the same warning as unparsable text; "0.5" is rejected
			// and "1" is accepted.
			if (width < 1) {
				throw(new NumberFormatException());
			}
		} catch (Exception e) {
			String msg = "<html>Please enter in numbers greater<p> then 1 for the width and height";
          	SwingUtils.showMessageLater(jDialog, msg, "Numbers Only", JOptionPane.WARNING_MESSAGE);
          	return;
		}
		double height = 0;
		try {
			height = Double.parseDouble(heightField.getText().trim());
			if (height < 1) {
				throw(new NumberFormatException());
			}
		} catch (Exception e) {
			String msg = "<html>Please enter in numbers greater<p> than 1 for the width and height";
          	SwingUtils.showMessageLater(jDialog, msg, "Numbers Only", JOptionPane.WARNING_MESSAGE);
          	return;
		}
		// The canvas gets its size and description written out before any preferences are saved.
		DigitalCanvas dc = buildCanvas();
		dc.setCanvasWidth(width);
		dc.setCanvasHeight(height);
		dc.setDescription(name);
		dc.writeDescriptionFile();
		
		// Preferences are saved only when the name or a trimmed size differs from the proposed
		// defaults. The name is compared after its extension has been removed.
		if (!defaultName.equals(name) || !defaultHeight.equals(heightField.getText().trim()) 
				|| !defaultWidth.equals(widthField.getText().trim())) {
			ProjectPreferences pp = iProj.getProjectPreferences();
			pp.setUserCompositeName(name);
			pp.setCompositeLastUsedHeight(heightField.getText().trim());
			pp.setCompositeLastUsedWidth(widthField.getText().trim());
			pp.savePreferences();
		}
		
		// Disposing after handing over the canvas ends the modal wait in the constructor.
		templateDesigner.setCanvas(dc);
		jDialog.dispose();
		return;
	}
	
	/**
	 * Overridable factory for the canvas that createComposite configures.
	 */
	protected DigitalCanvas buildCanvas() {
		return new DigitalCanvas(iProj, templateDesigner);
	}

	
}
