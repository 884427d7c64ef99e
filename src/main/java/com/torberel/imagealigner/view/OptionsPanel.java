/*
 * A Swing panel that collects the settings for one image-processing run and turns them into an
 * Options object through getSelectedOptions. A tool selector and a show/hide button always stay
 * visible; the option rows below them sit in a scrolled panel. Whenever the tool or the show/hide
 * state changes, updateOptions clears every row with removeAllOptions and then hands the panel to
 * the selected Tool, which adds back the rows that tool uses. The target-exposure list is refilled
 * from the image list that update receives as a FileChangeListener. The max-size field is parsed
 * only when it loses focus or Enter is pressed, and the result is stored for later reads.
 */
package com.torberel.imagealigner.view;

import com.torberel.core.utils.EnumType;
import com.torberel.imagealigner.CroppingType;
import com.torberel.imagealigner.DynamicRangeOption;
import com.torberel.imagealigner.LayoutType;
import com.torberel.imagealigner.NativeProxy;
import com.torberel.imagealigner.Options;
import com.torberel.imagealigner.ProxyEventListener;
import com.torberel.imagealigner.Tool;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemResources;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class OptionsPanel extends JPanel implements FileChangeListener{
    static String SIMPLE_TEXT = "Show options";
    static Icon SIMPLE_ICON = SystemResources.getImageIcon("Down16.gif");
    static String ADVANCED_TEXT = "Hide options";
    static Icon ADVANCED_ICON = SystemResources.getImageIcon("Up16.gif");
    
    /**
     * Pixel limit last parsed from sizeTextField, written only by the focus-lost and Enter
     * handlers, so any text still being typed is not in it yet.
     */
    long maxOutputSize;
    /**
     * Text that counts as "nothing entered": getTextFieldValue returns 0 when the trimmed field
     * equals it, just as it does for an empty field.
     */
    String sizeText = "";
    
    JComboBox cropCombo = null;
    JComboBox dynamicRangeCombo = null;
    JComboBox layoutCombo = null;
    JTextField sizeTextField = null;
    JCheckBox distortionCheck = null;
    JCheckBox removeMotionCheck = null;
    JCheckBox useAutoCropCheck = null;
    
    JPanel layoutPanel;
    JPanel dynRangePanel;
    JPanel croppingPanel;
    JPanel targetPanel;
    JPanel sizePanel;
    
    JPanel checksPanel;
    
    JComboBox targetsCombo= null;
    /**
     * Placeholder model shown when no images are loaded; getTarget compares models by identity
     * against this instance to detect that state.
     */
    ComboBoxModel emptyModel = new DefaultComboBoxModel(new Object[]{"No images!"});
    ActionListener targetListener = null;
    
    /**
     * Tool whose rows are currently built; the tool-combo listener compares the new selection
     * against it so that picking the same tool again does not rebuild the rows.
     */
    Tool tool = Tool.MONTAGE;
    JComboBox toolsCombo;    
    
    JPanel toolPanel;
    JPanel optionsPanel;
    JButton moreOptions;
    
    /**
     * True while the option rows are expanded; the moreOptions button toggles it, and
     * updateOptions and removeAllOptions use it for the rows' visibility.
     */
    boolean advanced = false;
    
    ProxyEventListener listener = null;
    
    /**
     * Files passed in the last non-empty populateTargetFiles call, kept in the same order as the
     * target combo entries; an empty call leaves it unchanged.
     */
    File[] absolutePaths ;
    
    NativeProxy proxy;
    
    /**
     * Static caches for the enum classes handed to EnumType.createComboBox; each is looked up once
     * through Class.forName and then shared by every later OptionsPanel.
     */
    static Class toolClassRef;
    
    static Class cropClassRef;
    
    static Class dynamicRangeClassRef;
    
    static Class layoutClassRef;
    
    public OptionsPanel(NativeProxy proxy){
        this.proxy = proxy;
        
        double pref = TableLayout.PREFERRED;
        
        double fill = TableLayout.FILL;
        double labelWidth = 0.4;
        double comboWidth = 0.55;
        
        // Column sizes are a 2-pixel margin, a fill column and a 2-pixel margin; rows 1 and 3 hold
        // the tool selector and the button, with 2-pixel spacers around them.
        double pSize[][] = {{2,fill,2},{2,pref,2,pref,2}};
        
        TableLayout pLayout = new TableLayout(pSize);
        toolPanel = new JPanel();
        toolPanel.setOpaque(false);
        toolPanel.setBorder(BorderFactory.createTitledBorder(""));
        toolPanel.setLayout(pLayout);
        
        Class toolClass = toolClassRef;
        if (toolClass == null) {
            try {
                toolClass = Class.forName("com.torberel.imagealigner.Tool");
            }catch (ClassNotFoundException e){
                // A missing enum class is turned into an Error, so construction fails outright
                // rather than showing an empty combo.
                throw new NoClassDefFoundError(e.getMessage());
            }
            toolClassRef = toolClass;
        }
        
        toolsCombo = EnumType.createComboBox(toolClass); 
        toolsCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                Tool t = (Tool)toolsCombo.getSelectedItem();
                // Choosing the tool that is already shown returns early and leaves the rows as
                // they are.
                if (t == tool) {
                    
                    return;
                } else {
                    tool = t;
                    updateOptions();
                }
            }
        });
        JPanel p = new LabeledComponent("Tool:", toolsCombo, labelWidth, comboWidth);
        toolPanel.add(p, "1,1");
        
        p = new JPanel();
        
        moreOptions = new JButton(SIMPLE_TEXT, SIMPLE_ICON);
        
        p.add(moreOptions);
        
        // "c,c" centres the button both ways inside its cell rather than stretching it across the
        // column.
        toolPanel.add(p, "1,3,c,c");
        
        
        
        // Five preferred-height rows, 1 to 5, are the cells the show*Options methods fill; a tool
        // uses as many of them as it needs.
        pSize = new double[][]{{2,fill,2},{2,pref,pref,pref,pref,pref,2}};
        
        optionsPanel = new JPanel();
        optionsPanel.setBorder(BorderFactory.createTitledBorder(""));
        
        pLayout = new TableLayout(pSize);
        pLayout.setVGap(1);
        
        optionsPanel.setLayout(pLayout);
        
        Class cropClass = cropClassRef;
        if (cropClass == null) {
            try {
                cropClass = Class.forName("com.torberel.imagealigner.CroppingType");
        
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cropClassRef = cropClass;
        }
        
        cropCombo = EnumType.createComboBox(cropClass);
        croppingPanel = new LabeledComponent("Cropping:", cropCombo, labelWidth, comboWidth);
        croppingPanel.setOpaque(false);
        
        
        Class dynamicRangeClass = dynamicRangeClassRef;
        if (dynamicRangeClass == null) {
            try {
                dynamicRangeClass = Class.forName("com.torberel.imagealigner.DynamicRangeOption");
            }catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            dynamicRangeClassRef = dynamicRangeClass;
        }
        dynamicRangeCombo = EnumType.createComboBox(dynamicRangeClass);
        
        dynRangePanel = new LabeledComponent("Dynamic Range:", dynamicRangeCombo, labelWidth, comboWidth);
        dynRangePanel.setOpaque(false);
       
        
        Class layoutClass = layoutClassRef;
        if (layoutClass == null) {
            try {
                layoutClass = Class.forName("com.torberel.imagealigner.LayoutType");
                
            }catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            layoutClassRef = layoutClass;
        }
        layoutCombo = EnumType.createComboBox(layoutClass);
        layoutPanel = new LabeledComponent("Layout:", layoutCombo, labelWidth, comboWidth);
        layoutPanel.setOpaque(false);
        
        
        targetsCombo = new JComboBox(emptyModel);
        targetPanel = new LabeledComponent("Target Exposure:", targetsCombo, labelWidth, comboWidth);
        targetPanel.setOpaque(false);
        
        
        sizeTextField = new JTextField();
        sizePanel = new LabeledComponent("Max Image Size (pixels):", sizeTextField, labelWidth, comboWidth);
        sizePanel.setOpaque(false);
        
        checksPanel = new JPanel();
        checksPanel.setOpaque(false);
        
        distortionCheck = new JCheckBox("Distortion correction", false);
        
        removeMotionCheck = new JCheckBox("Remove Motion", false);
        
        useAutoCropCheck = new JCheckBox("Auto-crop", false);
        
        checksPanel.add(distortionCheck);
        checksPanel.add(removeMotionCheck);
        checksPanel.add(useAutoCropCheck);
        
        // The field turns black and its text is selected when it gains focus, so a red "Invalid
        // value" message can simply be typed over.
        class TextListener implements FocusListener, ActionListener {
            
            public void focusGained(FocusEvent arg0) {
                sizeTextField.setForeground(Color.black);
                sizeTextField.selectAll();
            }
            
            public void focusLost(FocusEvent arg0) {
                maxOutputSize = getTextFieldValue();
            }

            public void actionPerformed(ActionEvent arg0) {
                maxOutputSize = getTextFieldValue();
            }
            
        }
        TextListener textListener = new TextListener();
        sizeTextField.addFocusListener(textListener);
        sizeTextField.addActionListener(textListener);
        
        //rearrange components
        pSize = new double[][]{
                {fill},
                {pref, 2, fill}
        };
        TableLayout tl = new TableLayout(pSize);
        this.setLayout(tl);
        
        this.add(toolPanel, "0,0");
        
        // Row 0 holds the tool bar and row 1 is a 2-pixel gap; the options panel gets the
        // remaining height inside a scroll pane, so long row sets can still be reached.
        this.add(new JScrollPane(optionsPanel), "0,2");
        
        moreOptions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                advanced = !advanced;
                updateOptions();
            }
        });
        
        // Starts with no rows and, because advanced is false, with the options panel hidden.
        removeAllOptions();
    }
    
    public void resetOptionsToAuto(){
        // Selects the first entry in each of the three enum combos; the target, size field and
        // check boxes keep their current values.
        cropCombo.setSelectedIndex(0);
        dynamicRangeCombo.setSelectedIndex(0);
        layoutCombo.setSelectedIndex(0);
    }
    
    public Options getSelectedOptions() {
        CroppingType crop = (CroppingType)cropCombo.getSelectedItem();
        DynamicRangeOption dynamicRange = (DynamicRangeOption)dynamicRangeCombo.getSelectedItem();
        LayoutType layout = (LayoutType)layoutCombo.getSelectedItem();
        // The typed number of pixels goes to maxLinearDim as it is; an empty field gives 0, no limit.
        long sizeInPixels = maxOutputSize;
        Options options = 
            new Options.Builder().crop(crop).
                dynamicRange(dynamicRange).
                    layout(layout).
                        maxLinearDim(sizeInPixels).
                            useHorizonCorrection(distortionCheck.isSelected()).
                                useRemoveMotion(removeMotionCheck.isSelected()).
                                    useAutoCrop(useAutoCropCheck.isSelected()).
                                        build();
        
        return options;
    }
    
    private int getTextFieldValue(){
        
        // Returns 0 for an empty or placeholder field and the parsed int otherwise; for example
        // "1200" gives 1200, while "12x" fails to parse, turns the field red, replaces its text
        // with a message and gives 0.
        String txt = sizeTextField.getText().trim();
        if (txt.length() == 0 || txt.equals(sizeText)) {
            
            return 0;
        }
        int result = 0;
        
        try {
            
            result = Integer.parseInt(txt);
            
            sizeTextField.setForeground(Color.black);
            
        } catch (Exception ex) {
            
            sizeTextField.setForeground(Color.RED);
            sizeTextField.setText("Invalid value, default is used..");
        }
        
        return result;
        
    }
    
    public void populateTargetFiles(File[] files) {
        
        if (files.length == 0) {
     
            // With no files the placeholder model is restored, and getTarget then reports " ".
            targetsCombo.setModel(emptyModel);
            return;
        }
        String[] names = new String[files.length];
        absolutePaths = files;
        
        for (int i = 0; i < files.length; i++) {
          
            // Only the bare file name is shown, so two files with the same name in different
            // folders appear as identical entries.
            names[i] = files[i].getName();
            
        }
        
        targetsCombo.setModel(new DefaultComboBoxModel(names));
        
        this.validate();
        this.repaint();
        
    }
    
    public String getTarget(){
        
        // Reads the selection before checking the model; emptyModel always has "No images!"
        // selected, so this call has an item to read even when there are no images.
        String target = targetsCombo.getSelectedItem().toString();
        
        if (targetsCombo.getModel() == emptyModel) {
            
            target = " ";
           
        }
        
        return target;
    }
    
    public void showMontageOptions(){
        // Each show method places rows into fixed cells of optionsPanel's layout and reveals only
        // the check boxes that tool uses, since removeAllOptions hides all three beforehand.
        optionsPanel.add(layoutPanel, "1,1");
        optionsPanel.add(dynRangePanel, "1,2");
        optionsPanel.add(targetPanel, "1,3");
        optionsPanel.add(sizePanel, "1,4");
        optionsPanel.add(checksPanel, "1,5");
        useAutoCropCheck.setVisible(true);
        distortionCheck.setVisible(true);
    }
    
    public void showHdrOptions(){
        optionsPanel.add(croppingPanel, "1,1");
        optionsPanel.add(sizePanel, "1,2");
        optionsPanel.add(checksPanel, "1,3");
        removeMotionCheck.setVisible(true);
    }
    
    public void showAlignOptions(){
        optionsPanel.add(layoutPanel, "1,1");
        optionsPanel.add(croppingPanel, "1,2");
        optionsPanel.add(targetPanel, "1,3");
        optionsPanel.add(sizePanel, "1,4");
        optionsPanel.add(checksPanel, "1,5");
        removeMotionCheck.setVisible(true);
    }
    
    public void showRemoverOptions(){
        optionsPanel.add(croppingPanel, "1,1");
        optionsPanel.add(sizePanel, "1,2");
        optionsPanel.add(checksPanel, "1,3");
        removeMotionCheck.setVisible(true);
    }
    
    private void removeAllOptions(){
        // Takes every row out of optionsPanel and hides all three check boxes, so the next
        // show*Options call starts from an empty panel whichever tool built the previous rows.
        optionsPanel.remove(croppingPanel);
        optionsPanel.remove(dynRangePanel);
        optionsPanel.remove(layoutPanel);
        optionsPanel.remove(targetPanel);
        optionsPanel.remove(sizePanel);
        optionsPanel.remove(checksPanel);
        removeMotionCheck.setVisible(false);
        useAutoCropCheck.setVisible(false);
        distortionCheck.setVisible(false);
        optionsPanel.setVisible(advanced);
    } 
    
    private void updateOptions(){
        optionsPanel.setVisible(advanced);
        if(advanced){
            // Rows are rebuilt only while expanded; when collapsed, the panel is hidden and the
            // last rows simply stay in it.
            removeAllOptions();
            moreOptions.setText(ADVANCED_TEXT);
            moreOptions.setIcon(ADVANCED_ICON);
            // Lets the current Tool put its own rows back into this panel after they have been
            // cleared.
            tool.updateUI(this);
        }
        else{
            moreOptions.setText(SIMPLE_TEXT);
            moreOptions.setIcon(SIMPLE_ICON);
        }
        // Lays out the container immediately and then revalidates both panels, so the rows that
        // were added or removed appear in the same event.
        getLayout().layoutContainer(this);
        revalidate();
        repaint();
        optionsPanel.revalidate();
    }
            
    /**
     * Turns every input on or off together, the tool selector and show/hide button included, so
     * neither the tool nor the shown rows can change while the inputs are off.
     */
    public void enableOptions(boolean enable){
        
        cropCombo.setEnabled(enable);
        dynamicRangeCombo.setEnabled(enable);
        layoutCombo.setEnabled(enable);
        sizeTextField.setEnabled(enable);
        distortionCheck.setEnabled(enable);
        removeMotionCheck.setEnabled(enable);
        targetsCombo.setEnabled(enable);  
        toolsCombo.setEnabled(enable);
        moreOptions.setEnabled(enable);
        useAutoCropCheck.setEnabled(enable);
    }
    
    /**
     * Maps each ImageData to its original file in list order and passes the result to
     * populateTargetFiles; an empty list becomes a zero-length array, which restores the
     * placeholder.
     */
    public void update(List imageDataList) {
        File[] files = null;

        if (imageDataList.size() != 0) {

            files = new File[imageDataList.size()];

            Iterator it = imageDataList.iterator();
            int i = 0;
            
            while (it.hasNext()) {
                ImageData iData = (ImageData)it.next();
                files[i++] = iData.getOriginalFile();
            }

        } else {
            files = new File[0];
        }
        this.populateTargetFiles(files);
        
    }
    
    public Tool getTool(){
        return (Tool) toolsCombo.getSelectedItem();
       
    }
    /**
     * Opens an empty 300x600 frame centred on screen that exits the JVM when closed; no
     * OptionsPanel is placed in it.
     */
    static public void main(String[] args){
        JFrame f = new JFrame("Testing");
        f.setSize(300, 600);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }
}
