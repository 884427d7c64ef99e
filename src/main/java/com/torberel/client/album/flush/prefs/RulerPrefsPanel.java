/*
 * Builds the Swing preferences panel for the ruler, guide lines, snap-to-grid and canvas bounds,
 * stacked as three TableLayout sections. Each control is tied to a preference key through
 * registerButton or registerDocument, both inherited from PrefsPanel. update() reads those keys
 * back from the model to set the controls. The default guide value is one number, shown in either
 * the inches field or the percent field depending on the InchesSelected radio buttons. Whether the
 * radio buttons and their fields are enabled follows the DefaultGuides checkbox, through
 * enableRadioButtons and setEditType.
 */
package com.torberel.client.album.flush.prefs;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import layout.TableLayout;

public class RulerPrefsPanel extends PrefsPanel{
    /**
     * Both guide fields start with this text, and the field of the unit not shown is reset to it.
     */
    private static final String DEFAULT_GUIDE_TEXT = "0.0";
    
    private JCheckBox jcbRuler = null;
    private JCheckBox jcbLayerGuides = null;
    private JCheckBox jcbCustomGuides = null;
    private JCheckBox jcbSnapToGrid = null;
    private JCheckBox limitBounds = null;
    
    private JCheckBox jcbDefaultGuides = null;
    private JRadioButton jrbInches = null, jrbPercent = null;
    private ButtonGroup defaultGuideGroup = null;
    private JTextField jtInches = null, jtPercent = null;
    
    private JTextField jtSnapValue = null;
    
    public RulerPrefsPanel(RulerPrefsModel model) {
        super(model);
        buildDisplay();
    }
    
    private void buildDisplay() {
        // Three columns with 10-pixel margins and seven rows; rows 1, 3 and 5 hold the sections,
        // the top taking 40% and the middle 30% of the height, with 20-pixel gaps between them.
        double[][] size = {{10, TableLayout.FILL, 10}, 
                                          {10, 0.40, 20, 0.30, 20, TableLayout.FILL, 10}};
        setLayout(new TableLayout(size));
        add(createTopPanel(), "1,1");
        add(createMidPanel(), "1,3");
        add(createBottomPanel(), "1,5");
    }
    
    private JPanel createTopPanel() {
        // One column; the heading row takes 15% of the height, then a 15-pixel gap, then five
        // equal FILL rows at rows 2 to 10 with 5-pixel gaps between them.
        double[][] topSize = {
                            {TableLayout.FILL},
                            {0.15, 15, TableLayout.FILL, 5, TableLayout.FILL, 5, TableLayout.FILL, 5, 
                            TableLayout.FILL, 5, TableLayout.FILL}
                            };
        JPanel topPanel = new JPanel(new TableLayout(topSize));
        topPanel.add(new javax.swing.JLabel("<html><b>When the grid option is selected:"), "0,0");
        jcbRuler = new javax.swing.JCheckBox("Display Ruler");
        registerButton(jcbRuler, "Ruler");
        topPanel.add(jcbRuler, "0,2");
        jcbLayerGuides = new javax.swing.JCheckBox("Display Layer Guide Lines");
        registerButton(jcbLayerGuides, "LayerGuides");
        topPanel.add(jcbLayerGuides, "0,4");
        jcbCustomGuides = new javax.swing.JCheckBox("Display Custom Guide Lines");
        registerButton(jcbCustomGuides, "CustomGuides");
        topPanel.add(jcbCustomGuides, "0,6");
        jcbSnapToGrid = new javax.swing.JCheckBox("Enable Snap-To-Grid");
        registerButton(jcbSnapToGrid, "SnapToGrid");
        topPanel.add(jcbSnapToGrid, "0,8");
        
        jtSnapValue = new javax.swing.JTextField(10);
        // Text edits go under the SnapToGridDefaultValue key, which update() reads back as an
        // Integer.
        registerDocument(jtSnapValue.getDocument(), "SnapToGridDefaultValue");
		   
		   // The 20-pixel first column indents the tolerance label and field under the checkboxes.
		   double[][] snapSize = {{20, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL},
		                                             {TableLayout.PREFERRED}};
		   JPanel snapPanel = new JPanel(new TableLayout(snapSize));
		   snapPanel.add(new JLabel("Snap Tolerance: "), "1,0");
		   snapPanel.add(jtSnapValue, "2,0");
		   
        topPanel.add(snapPanel, "0,10");
        return topPanel;
    }
    
    private JPanel createMidPanel() {
        // Column 1 holds the radio buttons, column 2 the value fields at 10% of the width and
        // column 4 the unit labels; the heading and checkbox span columns 0 to 4.
        double[][] midSize = {
                            {25, 25, 0.10, 5, TableLayout.FILL},
                            {0.15, 15, 0.25, 5, TableLayout.FILL, 5, TableLayout.FILL}
                            };
        JPanel midPanel = new JPanel(new TableLayout(midSize));
        midPanel.add(new javax.swing.JLabel("<html><b>Default Guide Lines"), "0,0,4,0");
        jcbDefaultGuides = new javax.swing.JCheckBox("Enable Default Guide Lines");
        registerButton(jcbDefaultGuides, "DefaultGuides");
        midPanel.add(jcbDefaultGuides, "0,2,4,2");
        jrbInches = new JRadioButton();
        // The two radio buttons register "InchesSelected,true" and "InchesSelected,false", pairing
        // the one InchesSelected key with opposite values.
        registerButton(jrbInches, "InchesSelected,true");
        midPanel.add(jrbInches, "1,4");
        jrbPercent = new JRadioButton();
        registerButton(jrbPercent, "InchesSelected,false");
        midPanel.add(jrbPercent, "1,6");
        // The group lets at most one unit be selected; setGuideValue and getGuideValue test only
        // jrbInches, so when neither is selected they use the percent field.
        defaultGuideGroup = new ButtonGroup();
        defaultGuideGroup.add(jrbInches);
        defaultGuideGroup.add(jrbPercent);
        jtInches = new JTextField(DEFAULT_GUIDE_TEXT);
        // Both fields register under the same Value key, so an edit to either one goes to the same
        // preference.
        registerDocument(jtInches.getDocument(), "Value");
        midPanel.add(jtInches, "2,4");
        midPanel.add(new javax.swing.JLabel("inches from the edge of the canvas"), "4,4");
        jtPercent = new JTextField(DEFAULT_GUIDE_TEXT);
        registerDocument(jtPercent.getDocument(), "Value");
        midPanel.add(jtPercent, "2,6");
        midPanel.add(new javax.swing.JLabel("percent from the edge of the canvas"), "4,6");
        return midPanel;
    }
    
    private JPanel createBottomPanel() {
       double[][] bottomSize = {
                            {TableLayout.FILL},
                            {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, 
                            TableLayout.PREFERRED, TableLayout.FILL}
                            };
       
       JPanel bottomPanel = new JPanel(new TableLayout(bottomSize));
       JLabel heading = new JLabel("<html><b>Canvas Options");
       bottomPanel.add(heading, "0,0");
       
       limitBounds = new JCheckBox("Restrict images to inside the bounds of the canvas");
       registerButton(limitBounds, "limit-bounds");
       bottomPanel.add(limitBounds, "0,2");
       
       return bottomPanel;
    }
    
	public void update(){
	   // Each getPreference result is cast to Boolean, Integer or Double and unboxed, so a missing
	   // key or a value of another type throws here.
	   PrefsModel model = getModel();
	   jcbRuler.setSelected((Boolean)model.getPreference("Ruler"));
	   jcbLayerGuides.setSelected((Boolean)model.getPreference("LayerGuides"));
	   jcbCustomGuides.setSelected((Boolean)model.getPreference("CustomGuides"));
	   jcbSnapToGrid.setSelected((Boolean)model.getPreference("SnapToGrid"));
	   this.setSnapValue(((Integer)model.getPreference("SnapToGridDefaultValue")).intValue());
	   
	   boolean isDefaultSelected = (Boolean)model.getPreference("DefaultGuides");
	   boolean isInchesSelected = (Boolean)model.getPreference("InchesSelected");
	   double defaultVal = ((Double)model.getPreference("Value")).doubleValue();
	   // In percent mode the stored value is scaled for display; a stored 0.25 shows as 25.0,
	   // while in inches mode the value is shown unchanged.
	   if(!isInchesSelected) defaultVal *= 100;
	   
	   jcbDefaultGuides.setSelected(isDefaultSelected);
	   // The radio states must be set before setGuideValue, because that method chooses the target
	   // field from jrbInches.isSelected().
	   jrbInches.setSelected(isInchesSelected);
	   jrbPercent.setSelected(!isInchesSelected);
	   setGuideValue(defaultVal);
	   enableRadioButtons(isDefaultSelected);
	   // enableRadioButtons has already enabled the field of the selected unit; setEditType
	   // applies the same choice again, and only when default guides are on.
	   if(isDefaultSelected) setEditType(isInchesSelected);
	   limitBounds.setSelected((Boolean)model.getPreference("limit-bounds"));
	}

	public String toString() {
		return "Ruler & Guide Lines";
	}
	
    public String getPanelString(){ return "Ruler & Guide Line Preferences";}
    
    /**
     * Enables only the text field of the chosen unit and disables the other; the radio buttons are
     * left unchanged.
     */
    public void setEditType(boolean inches) {
        jtInches.setEnabled(inches);
        jtPercent.setEnabled(!inches);
    }
    
    /**
     * A field is enabled only when default guides are on and its own radio button is selected, so
     * disabling also greys out both fields.
     */
    public void enableRadioButtons(boolean enable) {
        jrbInches.setEnabled(enable);
       jrbPercent.setEnabled(enable);
       jtInches.setEnabled(enable && jrbInches.isSelected());
       jtPercent.setEnabled(enable && jrbPercent.isSelected());
    }
    
    public void clearGuideFields() {
        jtInches.setText(DEFAULT_GUIDE_TEXT);
        jtPercent.setText(DEFAULT_GUIDE_TEXT);
    }
    
    /**
     * The value goes into the field of the selected unit and the other field is reset to "0.0". In
     * the percent branch an empty string is also inserted at the start of the inches document,
     * which leaves its text as it is. Any exception from that insert is ignored.
     */
    public void setGuideValue(double value) {
        String selectedString = String.valueOf(value);
        if(jrbInches.isSelected()) {
            jtInches.setText(selectedString);
            jtPercent.setText( DEFAULT_GUIDE_TEXT );
        } else {
            jtPercent.setText(selectedString);
            jtInches.setText(DEFAULT_GUIDE_TEXT);
            try {
                jtInches.getDocument().insertString(0, "", null);
            } catch (Exception e) {}
        }
    }
    
    /**
     * Reads the field of the selected unit and returns the number as typed, without undoing the
     * 100 scale. Text that does not parse, such as "abc" or an empty field, is reported on
     * standard error and 0.0 is returned.
     */
    public double getGuideValue() {
        double result = 0.0;
        try {
            String text = (jrbInches.isSelected() ? jtInches.getText() : jtPercent.getText());
            result = Double.parseDouble(text);
        } catch(NumberFormatException e) {
            System.err.println("Bad number when getting the guide value");
            System.err.println(e);
        }
        return result;
    }
    
    /**
     * Shows the integer as plain text; 8 becomes "8".
     */
    private void setSnapValue(int value) {
		jtSnapValue.setText(String.valueOf(value));
    }
    
}
