/*
 * Holds a projection area size in inches, a projector resolution in pixels and a price list
 * choice, loading them from ProjectionPreferences at construction and editing them in a modal
 * dialog. showDialog builds the dialog and waits, since setVisible on a modal dialog returns only
 * once the dialog is disposed; it then returns the isSaved flag that saveSettings set in the
 * meantime. Save parses the text fields, requires every value to be positive and writes them to
 * the preferences. Cancel reloads the stored values and replaces non-positive ones with defaults
 * taken from the screen passed to the constructor.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.utils.PriceList;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import layout.TableLayout;

public class ProjectionSettings implements ActionListener {
	
	private static final double DEFAULT_AREA_WIDTH = 10.0;	// Initial guess at screen width.
	private static final double DEFAULT_AREA_HEIGHT = 10.0;	// Initial guess at screen height.
    /**
     * Stay 0 until the constructor fills them from the device bounds; correctValues puts them in
     * place of non-positive resolutions.
     */
    private int defaultResWidth = 0;      //get width and height as default resolution
    private int defaultResHeight = 0;
	private JDialog dialog;
	private JComboBox jcbPriceLists = new JComboBox();
	private JCheckBox jcUseSelected = new JCheckBox("Use price list selected in Edit / Order screen");
	private JTextField jtAreaWidth = new JTextField();
	private JTextField jtAreaHeight = new JTextField();
	private JTextField jtResWidth = new JTextField();
	private JTextField jtResHeight = new JTextField();

	private double areaWidth;
	private double areaHeight;
	private int resWidth;
	private int resHeight;
	private JButton jbCancel;
	private JButton jbSave;

	/**
	 * Reset by showDialog, set by saveSettings while the modal dialog is open, and read by
	 * showDialog once the dialog closes.
	 */
	private boolean isSaved = false;
	
	/**
	 * Constructor.
	 * 
	 */
	public ProjectionSettings(GraphicsDevice gd) {
        // A 1024x768 device, for example, gives fallback resolution values of 1024 and 768.
        Rectangle r = gd.getDefaultConfiguration().getBounds();
        defaultResWidth = (int) r.getWidth();
        defaultResHeight = (int) r.getHeight();
		// Field initializers have already created the widgets that loadSettings fills;
		// loadPriceLists also needs ImageMain.mainImageMain to have a project.
		loadSettings();
	}

	/**
	 * Build the dialog to retrieve settings from the user.
	 * 
	 */
	private void buildDialog(JFrame parent) {
		dialog = new JDialog(parent, "Projection Sales Settings", true);
		double f = TableLayout.FILL;
		// Column 1 takes 0.65 of the width left over by the fixed columns and column 2 takes the
		// rest; the rows alternate fixed-height panel rows with 20 px gaps.
		double[][] size =
		    {{10, 0.65, f, 10},
		     {80, 20, 80, 20, 100, f, 28, 10}};
		dialog.getContentPane().setLayout(new TableLayout(size));
		
		double[][] size1 =
	    {{0.2, f, 5, 50},
	     {0.4, 5, f, 5, f}};
		JPanel panel1 = new JPanel(new TableLayout(size1));
		jtAreaWidth.setHorizontalAlignment(SwingConstants.CENTER);
		jtAreaHeight.setHorizontalAlignment(SwingConstants.CENTER);
	
		// "0,0,3,0" spans columns 0 to 3 of row 0, so the heading runs across the panel while
		// labels and fields sit in columns 1 and 3 of rows 2 and 4.
		panel1.add(new JLabel("Dimension of the projected area on your wall:") , "0,0,3,0");
		panel1.add(new JLabel("Width (in inches):", SwingConstants.RIGHT), "1,2");
		panel1.add(new JLabel("Height (in inches):", SwingConstants.RIGHT), "1,4");
		panel1.add(jtAreaWidth, "3,2");
		panel1.add(jtAreaHeight, "3,4");
		dialog.getContentPane().add(panel1, "1,0");
		
		double[][] size2 =
		    {{0.2, f, 5, 50},
		     {0.4, 5, f, 5, f}};
		JPanel panel2 = new JPanel(new TableLayout(size2));
		jtResWidth.setHorizontalAlignment(SwingConstants.CENTER);
		jtResHeight.setHorizontalAlignment(SwingConstants.CENTER);
	
		panel2.add(new JLabel("Projector Resolution:") , "0,0,3,0");
		panel2.add(new JLabel("Width (in pixels):", SwingConstants.RIGHT), "1,2");
		panel2.add(new JLabel("Height (in pixels):", SwingConstants.RIGHT), "1,4");
		
		
		panel2.add(jtResWidth, "3,2");
		panel2.add(jtResHeight, "3,4");
		dialog.getContentPane().add(panel2, "1,2");

		double[][] size3 =
		    {{20, 30, f, 30, 20},
		     {0.4, 5, 28, 5, 28}};
		JPanel panel3 = new JPanel(new TableLayout(size3));
		
		jcUseSelected.setActionCommand("useSelected");
		// buildDialog runs on every showDialog call but reuses this checkbox, so removing first
		// keeps exactly one registration; otherwise each reopen would stack another listener.
		jcUseSelected.removeActionListener(this);
		jcUseSelected.addActionListener(this);
		
		panel3.add(new JLabel("Projection Price List:") , "0,0,4,0");
		panel3.add(jcUseSelected, "1,2,3,2");
		panel3.add(jcbPriceLists, "2,4");
		dialog.getContentPane().add(panel3, "1,4,2,4");
		
		JPanel panel4 = new JPanel(new TableLayout(new double[][]{{f, 0.35, 35, 0.35, f}, {f}}));
		jbCancel = new JButton("Cancel");
		jbCancel.setActionCommand("cancel");
		jbCancel.addActionListener(this);
		jbSave = new JButton("Save");
		jbSave.setActionCommand("save");
		jbSave.addActionListener(this);
		panel4.add(jbCancel, "1,0");
		panel4.add(jbSave, "3,0");
		dialog.getContentPane().add(panel4, "1,6,2,6");
		
		if (SystemPreferences.isMac)
			dialog.setSize(360, 355);
		else
			dialog.setSize(368, 360);
		// Centres on the dialog's own screen; a 1920 px screen at x 1920 with a 368 px dialog
		// gives (1920 - 368) / 2 + 1920 = 2696.
		Rectangle screenBounds = dialog.getGraphicsConfiguration().getBounds();
		Point location = new Point((int)((screenBounds.getWidth() - dialog.getWidth())/2), (int)((screenBounds.getHeight() - dialog.getHeight())/2));
		location.setLocation(location.getX() + screenBounds.getX(), location.getY()+screenBounds.getY());
		dialog.setLocation(location);
		
		dialog.setResizable(false);
		// Blocks here until closeDialog disposes the modal dialog.
		dialog.setVisible(true);
	}
	
	/**
	 * Load the settings and set the values in the dialog.
	 * 
	 */
	private void loadSettings() {
		areaWidth = ProjectionPreferences.getAreaWidth();
		areaHeight = ProjectionPreferences.getAreaHeight();
		
		resWidth = ProjectionPreferences.getResolutionWidth();
		resHeight = ProjectionPreferences.getResolutionHeight();

		jtAreaWidth.setText(String.valueOf(areaWidth));
		jtAreaHeight.setText(String.valueOf(areaHeight));
		jtResWidth.setText(String.valueOf(resWidth));
		jtResHeight.setText(String.valueOf(resHeight));
		
		loadPriceLists();
		File plFile = ProjectionPreferences.getPriceListFile();
		// A null stored file means the Edit / Order price list is used, so the checkbox is ticked.
		jcUseSelected.setSelected(plFile == null);
		int index = -1;
		for (int i = 0; i < jcbPriceLists.getItemCount(); i++) {
			PriceList pl = (PriceList)jcbPriceLists.getItemAt(i);
			// With no stored file, equals against null never matches, so index stays -1 and the
			// combo keeps its current selection.
			if (pl.getListFile().equals(plFile)) {
				index = i;
				break;
			}
		}
		if (index >= 0) jcbPriceLists.setSelectedIndex(index);
		updateComboState();
	}
	
	/**
	 * Save the settings.
	 * 
	 * @return True if the values were legal and have been saved.
	 */
	private boolean saveSettings() {
		// Parses the dialog text first so the check sees what the user typed; unparsable fields
		// become -1 and fail.
		updateSizes();
		isSaved = areValuesLegal();
		if (isSaved) {
			ProjectionPreferences.setArea(areaWidth, areaHeight);
			ProjectionPreferences.setResolution(resWidth, resHeight);
			// Stored as null when the checkbox is ticked or the combo is empty, which loadSettings
			// later reads back as a ticked checkbox.
			File file = jcUseSelected.isSelected() || jcbPriceLists.getSelectedItem() == null ? null : ((PriceList)jcbPriceLists.getSelectedItem()).getListFile();
			ProjectionPreferences.setPriceListFile(file);
			ProjectionPreferences.savePreferences();
		}
		return isSaved;
	}
	
	/**
	 * Load the price lists of the current project's lab.
	 * 
	 */
	private void loadPriceLists() {
		// Cleared first because Cancel calls loadSettings again, and re-adding would duplicate
		// entries.
		jcbPriceLists.removeAllItems();
		Map map = PriceList.loadPriceLists(ImageMain.mainImageMain.getProject().getLab());
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			jcbPriceLists.addItem(((Map.Entry)iter.next()).getValue());
		}
	}
	
	/**
	 * Update the state of the combo box.
	 *
	 */
	private void updateComboState() {
		jcbPriceLists.setEnabled(!jcUseSelected.isSelected());
	}
	
	/**
	 * Returns whether the values in the dialog are legal.  All values must be positive.  The width and height use double's while the resolution uses ints.  
	 */
	public boolean areValuesLegal() {
		// Checks the fields, not the text boxes, so dialog input must pass through updateSizes
		// first; a -1 left by a failed parse fails here.
		if ((areaWidth > 0) && (areaHeight > 0) && (resWidth > 0) && (resHeight > 0)) {
			return true;
		}
		return false;
	}

    /**
     * Puts defaults in place of non-positive values and shows the results in the text fields,
     * which keep them for the next showDialog.
     */
    public void correctValues() {
        //change width & height if less than zero

        if (resWidth <= 0) { //change to use resolution
          resWidth = defaultResWidth;
        }
        if (resHeight <= 0) {
          resHeight = defaultResHeight;
        }

        // Uses the resolution after correction; with 1024x768 the ratio is 1.333..., so a 10 inch
        // width gives a 7.5 inch height.
        double ar = (double) resWidth/ (double) resHeight;
        System.out.println(" res wh"+ resWidth+" hei "+resHeight);
        // The width is never derived from the height; only the height follows the width and the
        // ratio.
        if (areaWidth <= 0) {
          areaWidth = DEFAULT_AREA_WIDTH;
        }
        if (areaHeight <= 0) {
		    // US symbols make the decimal separator a point in any default locale, so parseDouble
		    // accepts the text; the pattern rounds to two decimals, turning 7.5 into "007.50" and
		    // back into 7.5.
		    DecimalFormat dFormat=new DecimalFormat("000.00", new DecimalFormatSymbols(Locale.US));
            areaHeight = areaWidth/ar;
            areaHeight = Double.parseDouble(dFormat.format(areaHeight));
          }

       jtAreaWidth.setText(String.valueOf(areaWidth));
       jtAreaHeight.setText(String.valueOf(areaHeight));
       jtResWidth.setText(String.valueOf(resWidth));
       jtResHeight.setText(String.valueOf(resHeight));
  }

	/**
	 * Updates the values for the sizes and resolution by using values in the dialog.  If any of the values cannot be parsed, reset them by equating them to -1.
	 *
	 */
	private void updateSizes() {
		// Each field is parsed separately so one bad entry leaves the others intact; a fractional
		// resolution such as "1024.5" fails Integer.parseInt and becomes -1.
		try {
			areaWidth = Double.parseDouble(jtAreaWidth.getText());
		} catch(NumberFormatException e) {
			areaWidth = -1;
		}
		try {
			areaHeight = Double.parseDouble(jtAreaHeight.getText());
		} catch(NumberFormatException e) {
			areaHeight = -1;
		}
		try {
			resWidth = Integer.parseInt(jtResWidth.getText());
		} catch (NumberFormatException e) {
			resWidth = -1;
		}
		try {
			resHeight = Integer.parseInt(jtResHeight.getText());
		} catch (NumberFormatException e) {
			resHeight = -1;
		}
	}
	
	/**
	 * False before the first showDialog and after closeDialog clears the reference.
	 */
	public boolean isDialogActive() {
		if ((dialog != null) && dialog.isVisible()) {
			return true;
		}
		return false;
	}
	
	/** Show the dialog.
	 * 
	 * @return  True if the user saved, false if they closed the dialog.
	 * 
	 */
	public boolean showDialog(JFrame parent) {
		// Cleared so a save from an earlier showing is not reported again.
		isSaved = false;
		buildDialog(parent);
		return isSaved;
	}
	
	/**
	 * Disposing ends the modal wait in buildDialog; the dialog reference must be non-null when
	 * this is called.
	 */
	public void closeDialog() {
		dialog.dispose();
		dialog = null;
	}
	
	public double getAreaWidth() {
		return areaWidth;
	}
	
	public double getAreaHeight() {
		return areaHeight;
	}

	public int getResolutionWidth() {
		return resWidth;
	}
	
	public int getResolutionHeight() {
		return resHeight;
	}

	/**
	 * Returns the price list that should be used for this projection.  If null is returned, 
	 * then the project order should be used.
	 */
	public PriceList getSelectedPriceList() {
		// Reads the widgets rather than the stored preferences, so it reflects whatever the dialog
		// shows, including after Cancel reloads it.
		return jcUseSelected.isSelected() ? null : (PriceList)jcbPriceLists.getSelectedItem();
	}
	
	
	/**
	 * Listener for the dialog that enables and disables as necessary.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if ("save".equals(cmd)) {
			// On failure the dialog stays open so the user can correct the fields.
			if (!saveSettings()) {
				String msg = "<html>Please make sure all of the text fields contain values <p>" +
						"greater than 0 and that only whole numbers are being used <p>" +
						"for the resolution.";
				SwingUtils.showMessageLater(dialog, msg, "Unable to Save Settings", JOptionPane.INFORMATION_MESSAGE, dialog.getGraphicsConfiguration().getBounds());
			} else {
				closeDialog();
			}
		} else if ("cancel".equals(cmd)) {
			// Discards edits by reloading stored values into the fields and widgets, then corrects
			// non-positive ones so the getters return usable numbers.
			loadSettings();
      if (!areValuesLegal()) {
        correctValues();
      }
			closeDialog();
		} else if ("useSelected".equals(cmd)){
			updateComboState();
		}
	}
	
	
}
