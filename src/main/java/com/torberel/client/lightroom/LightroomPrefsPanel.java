/*
 * Builds the Lightroom preferences screen and keeps it in step with the model. It has an
 * install/uninstall section, a default-lab section shown only in the standard version, and a
 * default-host section. Buttons and combo boxes are registered with action commands or names that
 * the controller matches against these constants. update() reads the model and sets the install
 * button's text and command, the radio buttons and the combo selections.
 */
package com.torberel.client.lightroom;

import com.torberel.client.LabManager;
import com.torberel.client.album.flush.prefs.PrefsModel;
import com.torberel.client.album.flush.prefs.PrefsPanel;
import com.torberel.client.network.Host;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;

import info.clearthought.layout.TableLayout;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class LightroomPrefsPanel extends PrefsPanel {

    // Constants
    public static final String ACTION_INSTALL = "install-plugin";
    /**
     * One button carries both commands; update() swaps between install and uninstall.
     */
    public static final String ACTION_UNINSTALL = "uninstall-plugin";
    
    public static final String ACTION_LAB_PROMPT = "lab-prompt";
    public static final String ACTION_LAB_CHOOSE = "lab-choose";
    public static final String ACTION_HOST_PROMPT = "host-prompt";
    public static final String ACTION_HOST_CHOOSE = "host-choose";
    
    /**
     * Names the combo boxes, so the controller can tell which one fired an item event.
     */
    public static final String SELECTION_LAB = "lab-selection";
    public static final String SELECTION_HOST = "host-selection";
    
    
    private static final String INSTALL_TEXT = "Install Lightroom Plugin";
    private static final String UNINSTALL_TEXT = "Uninstall Lightroom Plugin";


    // Private instance fields
    private JButton installButton = null;
    private JRadioButton chooseLabRadio = null;
    private JRadioButton promptLabRadio = null;
    private JRadioButton chooseHostRadio = null;
    private JRadioButton promptHostRadio = null;
    
    private JComboBox labCombo = null;
    private JComboBox hostCombo = null;
    
    
    public LightroomPrefsPanel(PrefsModel model) {
        super(model);
        buildDisplay();
    }
    
    /**
     * The outer grid has a 10-wide margin on each side. Its rows are 10, preferred, 15, preferred,
     * 15, preferred, 10 and fill, so the sections go in rows 1, 3 and 5 of column 1.
     */
    private void buildDisplay() {
        // Construct the layout size
        double f = TableLayout.FILL;
        double p = TableLayout.PREFERRED;
        double panelBuf = 15;
        double[][] size =
        {{10, f, 10},
         {10, p, panelBuf, p, panelBuf, p, 10, f}};
        setLayout(new TableLayout(size));

        // Add the sub panels
        double indentSize = 15;
        add(createInstallPanel(indentSize), "1,1");
        // When lab preferences are not needed the lab controls stay null, so update() must keep
        // its lab code behind the same check.
        if (areLabPrefsNeeded())
            add(createLabPanel(indentSize), "1,3");
        add(createHostPanel(indentSize), "1,5");
    }
    
    private boolean areLabPrefsNeeded() {
        // The lab preferences are needed only for the standard version
        return LabManager.getInstance().isStandardVersion();
    }
    
    private JPanel createInstallPanel(double indentSize) {
        // Construct the layout size
        double f = TableLayout.FILL;
        double p = TableLayout.PREFERRED;
        // The button sits in the preferred-size column 2, between two fill columns, so it is
        // centred; the label spans columns 0 to 4.
        double[][] size =
        {{indentSize, f, p, f, indentSize},
         {p, 5, p, f}};
        JPanel installPanel = new JPanel(new TableLayout(size));
        
        // Add the elements
        String labelText = "<html>If you use Adobe Lightroom, you can use this screen to install " +
                "the Digital Studio Export Plugin. This will allow you export Lightroom " +
                "projects directly into Digital Studio.";
        installPanel.add(new JLabel(labelText), "0,0,4,0");
        installButton = new JButton(INSTALL_TEXT);
        installPanel.add(installButton, "2,2");
        
        // Registered as install; update() sets the real command once the plugin state is known.
        registerButton(installButton, ACTION_INSTALL);
        
        return installPanel;
    }
    
    private JPanel createLabPanel(double indentSize) {
        // Construct the layout size
        double f = TableLayout.FILL;
        double p = TableLayout.PREFERRED;
        double[][] size =
        {{indentSize, p, 5, p, f},
         {p, 5, p, 5, p, f}};
        JPanel labPanel = new JPanel(new TableLayout(size));
        
        // Add the elements
        labPanel.add( new JLabel("<html><b><font size=4>Default Lab for Imported Projects"), "0,0,4,0");
        
        chooseLabRadio = new JRadioButton("Use lab:");
        promptLabRadio = new JRadioButton("Prompt me when importing a new project");
        labPanel.add(chooseLabRadio, "1,2");
        labPanel.add(promptLabRadio, "1,4,4,4");
        
        // Register the buttons
        registerButton(chooseLabRadio, ACTION_LAB_CHOOSE);
        registerButton(promptLabRadio, ACTION_LAB_PROMPT);
        
        // The group lets only one of the two radios be selected at a time.
        ButtonGroup labButtonGroup = new ButtonGroup();
        labButtonGroup.add(chooseLabRadio);
        labButtonGroup.add(promptLabRadio);
        
        // Add the lab combo box
        java.util.List labList = LabManager.getInstance().getLabList();
        // Sorts in place the list returned by getLabList; its elements must be mutually
        // Comparable, or sort throws ClassCastException.
        Collections.sort(labList);
        // The combo gets an array copy, so later changes to the list do not appear in it.
        labCombo = new JComboBox(labList.toArray());
        labPanel.add(labCombo, "3,2");
        
        // Register the combo box
        registerComboBox(labCombo, SELECTION_LAB);
        
        return labPanel;
    }
    
    private JPanel createHostPanel(double indentSize) {
        // Construct the layout size
        double f = TableLayout.FILL;
        double p = TableLayout.PREFERRED;
        double[][] size =
        {{indentSize, p, 5, p, f},
         {p, 5, p, 5, p, f}};
        JPanel hostPanel = new JPanel(new TableLayout(size));
        
        // Add the elements
        hostPanel.add(new JLabel("<html><b><font size=4>Default Network Computer for Imported Projects"), "0,0,4,0");
        
        chooseHostRadio = new JRadioButton("Use host:");
        promptHostRadio = new JRadioButton("Prompt me when importing a new project");
        hostPanel.add(chooseHostRadio, "1,2");
        hostPanel.add(promptHostRadio, "1,4,4,4");
        
        // Register the buttons
        registerButton(chooseHostRadio, ACTION_HOST_CHOOSE);
        registerButton(promptHostRadio, ACTION_HOST_PROMPT);
        
        ButtonGroup hostButtonGroup = new ButtonGroup();
        hostButtonGroup.add(chooseHostRadio);
        hostButtonGroup.add(promptHostRadio);
        
        // Add the host combo box
        hostCombo = new JComboBox(SystemPreferences.getAllHosts().toArray());
        hostPanel.add(hostCombo, "3,2");
        
        // Register the combo box
        registerComboBox(hostCombo, SELECTION_HOST);
        
        return hostPanel;
    }
    
    
    public String getPanelString() {
        return "Lightroom Preferences";
    }
    
    public String toString() {
        return "Lightroom";
    }
    
    /**
     * Must run after buildDisplay, since it uses the fields built there. For example, a stored
     * DefaultLabID of "" selects the prompt radio and disables the lab combo. Any other ID selects
     * "Use lab:", enables the combo and selects that lab.
     */
    public void update() {
        PrefsModel lightroomPrefs = getModel();
        
        // Update the install button to match the plug-in installation status
        boolean isPluginInstalled = isPluginInstalled();
        // Text and command change together so the controller's action matches what the button
        // says.
        installButton.setText(isPluginInstalled ? UNINSTALL_TEXT : INSTALL_TEXT);
        installButton.setActionCommand(isPluginInstalled ? ACTION_UNINSTALL : ACTION_INSTALL);
        
        if (areLabPrefsNeeded()) {
            // Set the default lab radios and combo box
            String defaultLabID =
                (String) lightroomPrefs.getPreference(LightroomPrefsModel.DEFAULT_LAB_ID);
            
            boolean usePromptForLab = defaultLabID.equals(LightroomPrefsModel.PROMPT_ON_IMPORT);
            updateLabRadios(usePromptForLab);
            
            if (!usePromptForLab) {
                setSelectedLab(defaultLabID);
            }
        }
        
        // Set the default host radios and combo box
        String defaultCreateHostName =
            (String) lightroomPrefs.getPreference(LightroomPrefsModel.DEFAULT_CREATE_HOST_NAME);
        
        // Only the host name decides prompt mode; the path is read only when a host is chosen.
        boolean usePromptForHost = defaultCreateHostName.equals(LightroomPrefsModel.PROMPT_ON_IMPORT);
        updateHostRadios(usePromptForHost);
        
        if (!usePromptForHost) {
            String defaultCreateHostFolder = 
                (String) lightroomPrefs.getPreference(LightroomPrefsModel.DEFAULT_CREATE_HOST_PATH);
            
            setSelectedHost(defaultCreateHostName, defaultCreateHostFolder);
        }
    }
    
    private boolean isPluginInstalled() {
        return LightroomPluginFiles.getInstance().isPluginInstalled();
    }
    
    private void updateLabRadios(boolean usePrompt) {
        promptLabRadio.setSelected(usePrompt);
        chooseLabRadio.setSelected(!usePrompt);
        // The combo is enabled only while "Use lab:" is selected.
        labCombo.setEnabled(chooseLabRadio.isSelected());
    }
    
    private void updateHostRadios(boolean usePrompt) {
        promptHostRadio.setSelected(usePrompt);
        chooseHostRadio.setSelected(!usePrompt);
        hostCombo.setEnabled(chooseHostRadio.isSelected());
    }
    
    private void setSelectedLab(String labID) {
        // Looks up the lab object from its ID through LabManager and selects it in the combo.
        labCombo.setSelectedItem(LabManager.getInstance().getLabInfo(labID));
    }
    
    /**
     * Returns null when nothing is selected, and the controller calls getLabID on the result
     * directly.
     */
    public LabPrintLab getSelectedLab() {
        return (LabPrintLab) labCombo.getSelectedItem();
    }
    
    private void setSelectedHost(String hostName, String hostPath) {
        hostCombo.setSelectedItem(getHost(hostName, hostPath));
    }
    
    public Host getSelectedHost() {
        return (Host) hostCombo.getSelectedItem();
    }
    
    private Host getHost(String hostName, String hostPath) {
        List allHostsList = SystemPreferences.getAllHosts();
        // The match relies on Host.equals against a Host built from the stored name and path.
        // Returning the listed instance gives the combo the same object it holds. When there is no
        // match the result is null.
        int resultIndex = allHostsList.indexOf(new Host(hostName,  new File(hostPath)));
        return (resultIndex >= 0) ? (Host) allHostsList.get(resultIndex) : null;
    }

}
