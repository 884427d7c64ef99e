/*
 * Runs a modal dialog for organising design templates. The left list shows either the full
 * template group or an ungrouped view. The right list shows the user group chosen in a combo box.
 * Buttons move selected templates between the two lists, create or delete groups, and import or
 * export template archives. Every button and popup item routes through actionPerformed by command
 * string, and each change to a TemplateGroup is followed by updateLists so both JLists are
 * reloaded from their groups. Import and export run on background threads and report through
 * SwingUtils.showMessageLater. Closing asks the designer to reset its groups and refresh the
 * thumbnail group combo before disposing.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.registration.Registration;
import com.torberel.ui.LPFileChooser;
import com.torberel.utils.FileUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import layout.TableLayout;

public class ManageTemplates implements ActionListener, ItemListener, MouseListener   {
	/**
	 * Owner of the template groups and the parent window; every list and group operation here
	 * reads from or writes to it.
	 */
	private TemplateDesigner templateDesigner1 = null;
	private JDialog dialog = null;
	/**
	 * Left list mirrors the group picked in allTemplatesCombo; right list mirrors the group picked
	 * in userDefinedCombo.
	 */
	private JList allTemplatesList = null, userDefinedList = null;
    private JComboBox userDefinedCombo = null, allTemplatesCombo = null;
    
    /**
     * Archive extension used for export and for filtering imports unless
     * ImageMain.IS_STAND_ALONE_CIS is set.
     */
    private static final String TEMPLATE_FILE_EXTENSION = ".lpt";
    /**
     * Used in place of TEMPLATE_FILE_EXTENSION whenever ImageMain.IS_STAND_ALONE_CIS is true, for
     * both naming exports and filtering imports.
     */
    private static final String CIS_TEMPLATE_FILE_EXTENSION = ".cst";
	
    /**
     * The dialog is modal and shown inside buildDisplay, so the constructor returns only after the
     * dialog is closed.
     */
    public ManageTemplates(TemplateDesigner templateDesigner) { 
    	this.templateDesigner1 = templateDesigner; 
        buildDisplay();
    }
    
    private void buildDisplay() {
    	// The fixed columns (10+5+60+5+10 = 90 pixels) are allotted first, and the two .5 columns
    	// split the remaining content-pane width equally between the two list panels around the
    	// 60-pixel button column.
    	double[][] size = { {10, .5, 5, 60, 5, .5, 10},        	       
				        	{10, 40, 10, TableLayout.FILL, 10, 28, 10}, }; 
		// The cast requires the designer's parent window to be a JFrame; a different window type
		// throws ClassCastException here.
		dialog = new JDialog((JFrame)templateDesigner1.getParentWindow(), "Manage Templates", true);
	    Container c = dialog.getContentPane();
	    c.setLayout(new TableLayout(size)); 
        
	    // The constraint spans columns 1 to 5, so the title centres across both lists and the
	    // button column.
	    c.add(new JLabel("<html><font size=5><b>Manage Templates", JLabel.CENTER), "1,1,5,1");
        c.add(buildAllTemplatesPnl(), "1,3");
        c.add(buildNavPnl(), "3,3");
        c.add(buildUserTemplatesPnl(), "5,3");

        // Relative .25 gaps share the space left after the 80, 140 and 195 pixel button columns.
        double[][] size2 = {{.25, 80, .25, 140, .25, 195, .25}, {TableLayout.FILL} };
        JPanel pnl = new JPanel(new TableLayout(size2));
        JButton jbtn = new JButton("Close");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("close");
        pnl.add(jbtn, "1,0");
        jbtn = new JButton("Import Templates");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("import");
        pnl.add(jbtn, "3,0");        
        jbtn = new JButton("Export Selected Templates");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("export");
        pnl.add(jbtn, "5,0");
        c.add(pnl, "1,5,5,5");
        
        // setVisible must stay last: the dialog is modal, so this call blocks until dispose and
        // any component added after it would only appear once the dialog is gone.
        dialog.setSize(700, 550);  
        dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, templateDesigner1.getParentWindow()));
        dialog.setResizable(false);
        dialog.setVisible(true);
    }
    
    private JPanel buildAllTemplatesPnl() {
    	double[][] size = {{.5, TableLayout.PREFERRED, .5}, 
				           {TableLayout.PREFERRED, 5, TableLayout.FILL}, };
		JPanel pnl = new JPanel(new TableLayout(size));	   
		// The combo offers exactly these two groups, so it always has a selection; the first is
		// selected by default, which is why the list below starts from getAllTemplatesGroup.
		Object options[] = new Object[] {templateDesigner1.getAllTemplatesGroup(), new UngroupedTemplateGroup(templateDesigner1)};		
		allTemplatesCombo = new JComboBox(options);
		allTemplatesCombo.addItemListener(this);
		// The component name is what itemStateChanged uses to tell the two combos apart.
		allTemplatesCombo.setName("alltemplates");
		pnl.add(allTemplatesCombo, "1,0");		
		allTemplatesList = new JList(templateDesigner1.getAllTemplatesGroup().getGroupList().toArray());	
		pnl.add(new JScrollPane(allTemplatesList), "0,2,2,2");
		allTemplatesList.addMouseListener(this);
		return pnl;
    }
    
    private JPanel buildUserTemplatesPnl() {
    	double[][] size = {{80, TableLayout.FILL, 5, 22, 5, 22, 0}, 
				           {24, 5, TableLayout.FILL}, };
		JPanel pnl = new JPanel(new TableLayout(size));	   
	    pnl.add(new JLabel("My Groups:", JLabel.RIGHT), "0,0");
		// The combo is filled from a snapshot array, so a group created later must be added both
		// to the designer's list and to the combo, as addGroup does.
		userDefinedCombo = new JComboBox(templateDesigner1.getTemplateGroups().toArray());
		userDefinedCombo.addItemListener(this);
		userDefinedCombo.setName("usertemplates");
		userDefinedCombo.setMinimumSize(new Dimension(150, 24));
		userDefinedCombo.setMaximumSize(new Dimension(200, 24));
		pnl.add(userDefinedCombo, "1,0");
		JButton jbtn = new JButton(SystemResources.getImageIcon("Plus.gif"));
		jbtn.addActionListener(this);
		jbtn.setActionCommand("addgroup");
		pnl.add(jbtn, "3,0");
		jbtn = new JButton(SystemResources.getImageIcon("Minus.gif"));
		jbtn.addActionListener(this);
		jbtn.setActionCommand("removegroup");
		pnl.add(jbtn, "5,0");		
		userDefinedList = new JList();
		// The selection is null when the designer has no user groups, leaving the right list
		// empty.
		TemplateGroup tg = (TemplateGroup)userDefinedCombo.getSelectedItem();
		if (tg != null) userDefinedList.setListData(tg.getGroupList().toArray());
		pnl.add(new JScrollPane(userDefinedList), "0,2,6,2");
		return pnl;		    	
    }
    
    private JPanel buildNavPnl() {
    	double[][] size = {{TableLayout.FILL}, 
    					   {.5, 28, 20, 28, .5}, };
    	JPanel pnl = new JPanel(new TableLayout(size));
    	JButton jbtn = new JButton(">>");
    	jbtn.addActionListener(this);
    	jbtn.setActionCommand("add");
    	pnl.add(jbtn, "0,1");
    	jbtn = new JButton("<<");
    	jbtn.addActionListener(this);
    	jbtn.setActionCommand("remove");
    	pnl.add(jbtn, "0,3");
    	return pnl;
    }
    
    private void addGroup() { 
        String msg = "<html>Please enter in a name for the new <p>Template Group.";
        String name = JOptionPane.showInputDialog(dialog, msg,
        													"Enter Group Name", 
        													JOptionPane.QUESTION_MESSAGE);
        // showInputDialog returns null when the user cancels, and then no group is created.
        if (name == null) return;
        try {
	        // If building the group throws, the stack trace is printed and the group is added
	        // neither to the designer nor to the combo.
	        TemplateGroup tg = new TemplateGroup(name, templateDesigner1.getAllTemplatesGroup());
	        templateDesigner1.getTemplateGroups().add(tg);

	        // Adding and selecting the group fires itemStateChanged, which loads the new group's
	        // list into the right panel.
	        userDefinedCombo.addItem(tg);
	        userDefinedCombo.setSelectedItem(tg);
        } catch (Exception ioe) { ioe.printStackTrace(); }
    }    

    private void removeGroup() {
    	TemplateGroup tg = (TemplateGroup)userDefinedCombo.getSelectedItem();
    	if (tg == null) {
    		String msg = "You have no groups to remove.";
    		SwingUtils.showMessageLater(dialog, msg, "No Groups", JOptionPane.WARNING_MESSAGE);
    		return;		
    	}
    	
    	String options[] = new String[] { "Cancel", "Delete Group" };
    	String msg = new StringBuffer("<html>Are you sure you want to delete the group: <p><p>") 
    									.append(tg.toString()).toString();
    	// The options array replaces Yes/No, so the returned index is the position in options, or
    	// -1 when the dialog is closed.
    	int n = JOptionPane.showOptionDialog(dialog, 
											 msg, 
											 "Delete Group?", 											 
											 JOptionPane.YES_NO_OPTION,
											 JOptionPane.WARNING_MESSAGE,
											 null,
											 options,
								 			 options[1]);
     	// only the "Delete Group" button (index 1) confirms
     	if (n != 1) return;
     	// The group's file is deleted before the group leaves the designer's list and the combo;
     	// removing the selected combo item selects another one, whose list itemStateChanged then
     	// shows.
     	tg.deleteGroupFile();
     	templateDesigner1.getTemplateGroups().remove(tg);
     	userDefinedCombo.removeItem(tg);
    }
    
    private void addToGroup() {
    	TemplateGroup tg = (TemplateGroup)userDefinedCombo.getSelectedItem();
    	
    	if (tg == null) {
    		String msg = "Please add a group using the + button.";
    		SwingUtils.showMessageLater(dialog, msg, "Add Group First", JOptionPane.WARNING_MESSAGE);
    		return;
    	}

    	// Templates selected on the left are added to the group selected on the right.
    	Object[] objs = allTemplatesList.getSelectedValues();
    	if (objs == null) {
    		String msg = "<html>Please select the templates on the left that you <p>would like to add to the group on the right.";
    		SwingUtils.showMessageLater(dialog, msg, "Select Templates First", JOptionPane.WARNING_MESSAGE);    		
    		return;
    	}

        try {
        	// A failure inside addAll is only printed; updateLists still runs so the lists show
        	// whatever the groups now hold.
        	tg.addAll(objs);
        } catch (Exception e) { e.printStackTrace(); }
        updateLists();
    }

    private void removeFromGroup() {
    	TemplateGroup tg = (TemplateGroup)userDefinedCombo.getSelectedItem();
    	if (tg == null) {
    		String msg = "Please add a group using the + button.";
    		SwingUtils.showMessageLater(dialog, msg, "Add Group First", JOptionPane.WARNING_MESSAGE);
    		return;
    	}
    	Object[] objs = userDefinedList.getSelectedValues();
    	if (objs == null || objs.length == 0) {
    		String msg = "<html>Please select the templates on the right that you <p>would like to remove.";
    		SwingUtils.showMessageLater(dialog, msg, "Select Templates First", JOptionPane.WARNING_MESSAGE);    		
    		return;
    	}
        try {
        	// Only the selected user group loses the templates; the all-templates group and disk
        	// files are untouched.
        	tg.removeAll(objs);
        } catch (Exception e) { e.printStackTrace(); }
        updateLists();
    }
    
    private void updateLists() {
    	// allTemplatesCombo always holds a selection, so no null check is needed; the user list is
    	// refreshed only when a group exists.
    	TemplateGroup tg = (TemplateGroup)allTemplatesCombo.getSelectedItem();
    	ArrayList l1 = tg.getGroupList();
    	allTemplatesList.setListData(l1.toArray());
    	TemplateGroup tg2 = (TemplateGroup)userDefinedCombo.getSelectedItem();
    	if (tg2 != null) {
    		ArrayList l2 = tg2.getGroupList();
    		userDefinedList.setListData(l2.toArray());    	
    	}
    }
            
    private void exportTemplates()  {
        // Only templates selected in the right-hand user list can be exported; final so the worker
        // thread below can read them.
        final Object objs[] = userDefinedList.getSelectedValues();
        if (objs == null || objs.length == 0) { 
    		String msg = "<html>Please select the templates on the right that you <p>would like to export.";
    		SwingUtils.showMessageLater(dialog, msg, "Select Templates First", JOptionPane.WARNING_MESSAGE);    		
        	return; 
        }                

        // Starts in the desktop folder and lets the user choose only directories.
        LPFileChooser jfc = new LPFileChooser(FileUtils.getDesktop());
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jfc.setApproveButtonText("Select Folder");
        jfc.setDialogTitle("Select Folder To Export Into");
        if (jfc.showDialog(dialog, "Select Folder") != 
        							JFileChooser.APPROVE_OPTION) return;
        final File file = jfc.getSelectedFile();	        
        if (!file.exists()) {
    		String msg = "<html>This folder does not exist. Please create <p>the folder first and then try again.";
    		SwingUtils.showMessageLater(dialog, msg, "Folder does not exist", JOptionPane.WARNING_MESSAGE);    		        	
        	return;
        }
        
        //Do not allow lab templates to be exported.
        if (!"1585".equals(Registration.getPhotographerID())) {
	        // Unless the registered photographer ID equals the literal above, a selected template
	        // belonging to the current lab aborts the whole export before anything is written; lab
	        // templates from other labs still pass.
	        for (int ct=0; ct<objs.length; ct++) 
	        	if (((DigitalTemplateThumb)objs[ct]).isLabsTemplate() && 
	        		((DigitalTemplateThumb)objs[ct]).getLabID().equals(templateDesigner1.getImageMain().getLab().getLabID())) { 
		    		String msg = new StringBuffer("<html>Template: ").append(((DigitalTemplateThumb)objs[ct]).toString())
		    										 				 .append(" is a lab's template and  <p>")
		    										 				 .append("cannot be exported.")
		    										 				 .toString();
		    		SwingUtils.showMessageLater(dialog, msg, "Cannot Export", JOptionPane.WARNING_MESSAGE);    		        	
		        	return;
	        }
        }
        
        // Zipping runs off the event thread so the dialog keeps repainting; the wait cursor marks
        // the work in progress.
        Thread t = new Thread(new Runnable() { public void run() {
        	try {
		        dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		    	// Each export reports its own IOException and the loop carries on, so "Export
		    	// Complete" appears even if some archives failed.
		    	for (int ct=0; ct<objs.length; ct++) export((DigitalTemplateThumb)objs[ct], file);
		    	dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		    	SwingUtils.showMessageLater(dialog, "Export Complete", "Complete", JOptionPane.INFORMATION_MESSAGE);
        	} catch (OutOfMemoryError e) { 
        		templateDesigner1.showOutOfMemoryError(); 
        	}
        }});
        t.start();
    }    
    
    /**
     * Writes one template as a zip archive in the chosen folder without overwriting existing
     * files.
     */
    private void export(DigitalTemplateThumb dtt, File folder) { 
    	String name = null;
    	if (!ImageMain.IS_STAND_ALONE_CIS)
    		name = new StringBuffer(FileUtils.replaceSpecialCharacters(dtt.toString(), ' ')).append(TEMPLATE_FILE_EXTENSION).toString();
    	else
    		name = new StringBuffer(FileUtils.replaceSpecialCharacters(dtt.toString(), ' ')).append(CIS_TEMPLATE_FILE_EXTENSION).toString();

    	// Special characters in the template name become spaces before the extension is added.
    	File file = new File(folder, name);
    	int ct = 1;
    	// On a name clash a counter suffix is tried until a free name is found, e.g. "Wedding.lpt"
    	// taken, then "Wedding_1.lpt", then "Wedding_2.lpt".
    	while (file.exists()) {
    		if (!ImageMain.IS_STAND_ALONE_CIS)
    			file = new File(folder, new StringBuffer(FileUtils.replaceSpecialCharacters(dtt.toString(), ' ')).append("_").append(ct).append(TEMPLATE_FILE_EXTENSION).toString());
    		else
    			file = new File(folder, new StringBuffer(FileUtils.replaceSpecialCharacters(dtt.toString(), ' ')).append("_").append(ct).append(CIS_TEMPLATE_FILE_EXTENSION).toString());    			
    		ct ++;
    	}
    	
    	try {    		
			// The template's whole directory becomes the archive content; importFile reverses this
			// by unzipping into a fresh folder.
			FileUtils.zipDirectory(dtt.getTemplateDir(), file);
    	} catch(IOException ioe) { 
			String msg = new StringBuffer("<html>There was an problem exporting your template. Please <p>")
											 .append("restart the program and try again. If this problem <p>")
											 .append("persists, please notify Acme Imaging of the following <p>")  
											 .append("error: <p><p>")
											 .append(ioe.toString()).toString();
			SwingUtils.showMessageLater(dialog, msg, "Export Error", JOptionPane.ERROR_MESSAGE);	
    	}
    }

    private void importTemplates() {
        // Multi-selection of files and folders lets the user pick several archives or one folder
        // holding them.
        JFileChooser jfc = new JFileChooser();
        jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        jfc.setApproveButtonText("Select Templates Or A Folder");
        jfc.setMultiSelectionEnabled(true);
        if (jfc.showDialog(dialog, "Import") != 
        							JFileChooser.APPROVE_OPTION) return;
        final File file[] = jfc.getSelectedFiles();	        
        // The existence check covers only a single selection; with several items, ones that are
        // not files are skipped by the isFile test below.
        if ((file.length == 1) && (!file[0].exists())) {
    		String msg = "<html>The selected file does not exist. Please try again.";
    		SwingUtils.showMessageLater(dialog, msg, "File does not exist", JOptionPane.WARNING_MESSAGE);    		        	
        	return;
        }
        // Importing runs on a worker thread; added counts the archives unzipped so far for the
        // final message.
        Thread t = new Thread(new Runnable() { public void run() {
            dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        	int added = 0;
    	    try {
                String fileExtension;
                if (!ImageMain.IS_STAND_ALONE_CIS)
                    fileExtension = TEMPLATE_FILE_EXTENSION;
                else
                    fileExtension = CIS_TEMPLATE_FILE_EXTENSION;

                // Several items: only files whose names end with the extension are imported,
                // case-insensitively, so "Sample.LPT" matches ".lpt", and folders in the selection
                // are skipped.
                if (file.length != 1) {
                	for (int ct=0; ct<file.length; ct++) {
                		if (file[ct].isFile() && file[ct].getName()
                								 .toUpperCase()
                								 .endsWith(fileExtension.toUpperCase())) {
                            importFile(file[ct]);
                            added ++;
                        }
                	}
                } else if (file[0].isDirectory()) {
                	// A single folder is scanned one level deep only; its subfolders are not
                	// searched.
                	File[] dirc = file[0].listFiles();
                	for (int ct=0; ct<dirc.length; ct++) {
                		if (dirc[ct].isFile() && dirc[ct].getName()
                  								 .toUpperCase()
                  								 .endsWith(fileExtension.toUpperCase())) {
                			importFile(dirc[ct]);
                			added ++;
                		}
                	}
                } else {
                	// A single file is imported only if its extension matches; otherwise added
                	// stays 0 and the user sees "0 templates imported".
                	if (file[0].getName().toUpperCase()
                						 .endsWith(fileExtension.toUpperCase())) {
                		importFile(file[0]);
                		added ++;
                	}
                }
		    } catch (Exception e) {
		    	String msg = new StringBuffer("<html>There was an error importing your templates. Please <p>")
		    									 .append("make sure you are selecting the template files or <p>")
		    									 .append("a folder that contains the template files.<p><p>") 
		    									 .append("If you continue experiencing this problem, please <p>")
		    									 .append("report the following error to Acme Imaging: <p><p>")
		    									 .append(e.toString()).toString();
				SwingUtils.showMessageLater(dialog, msg, "Error Importing", JOptionPane.ERROR_MESSAGE);		    
		    	e.printStackTrace();
		    	updateLists();
                dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		    	return;
	    	} catch (OutOfMemoryError e) {
                templateDesigner1.showOutOfMemoryError();
            }
	    	updateLists();
            dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	    	SwingUtils.showMessageLater(dialog, new StringBuffer().append(added).append(" templates imported Successfully!").toString(), 
	    						 "Import Complete", JOptionPane.INFORMATION_MESSAGE);
        }});
        t.start();
    }
    
    /**
     * Unzips one archive into a new folder under the digital template directory and registers it
     * as a template.
     */
    private void importFile(File f) throws Exception {    	
    	File file = SystemPreferences.getDigitalTemplateDir();
    	// The folder is named from the current time in milliseconds, then passed through
    	// createUniqueFile before anything is unzipped into it.
    	file = new File(file, String.valueOf(System.currentTimeMillis()));
    	file = FileUtils.createUniqueFile(file);
    	FileUtils fu = new FileUtils();
    	fu.unzip(f, file, null); 
    	
    	// The new template joins the all-templates group first, because the lookup below finds its
    	// thumbnail there by folder name.
    	templateDesigner1.getAllTemplatesGroup().add(file);
    	TemplateGroup tg = (TemplateGroup)userDefinedCombo.getSelectedItem();		
        // The import also goes into whichever user group is currently selected, if any.
        if (tg != null) tg.addAll(new Object[] { templateDesigner1.getAllTemplatesGroup()
        										                 .getDigitalTemplateThumb(file.getName()) });
    }


    //delete templates
    private void deleteTemplates(Object objs[]) {
    	// Reached from the popup with the selection of whichever list was right-clicked.
    	if (objs == null || objs.length == 0) {
    		String msg = "<html>Please select templates to delete";
    		SwingUtils.showMessageLater(dialog, msg, "Select Templates First", JOptionPane.WARNING_MESSAGE);    		        	
    		return;
    	}

    	String msg = new StringBuffer("<html>Are you sure you want to delete the ").append(objs.length)
    						 .append("<p>")
    						 .append("selected template(s)? Deleting templates cannot be <p>")
    						 .append("undone.").toString();
    	String options[] = new String[] { "Cancel", "Delete" };
    	// The options array replaces Yes/No, so the returned value is the index in options, or -1
    	// when the dialog is closed.
    	int n = JOptionPane.showOptionDialog(dialog, 
											 msg, 
											 "Are your sure?", 											 
											 JOptionPane.YES_NO_OPTION,
											 JOptionPane.WARNING_MESSAGE,
											 null,
											 options,
								 			 null);    	
    	// only the "Delete" button (index 1) confirms
    	if (n != 1) return;
    	
    	// Each template's folder, the parent of its XML file, is removed from disk before the
    	// groups are updated, so the files are gone even if the group removal below throws.
    	for (int ct=0; ct<objs.length; ct++) 
    		FileUtils.deleteDir((((DigitalTemplateThumb)objs[ct]).getXmlFile().getParentFile()));
        try {
        	templateDesigner1.getAllTemplatesGroup().removeAll(objs);
        	TemplateGroup tg = (TemplateGroup)userDefinedCombo.getSelectedItem();
            // Only the currently selected user group is cleaned here; other user groups are not
            // touched by this method.
            if (tg != null) tg.removeAll(objs);
            updateLists();
        } catch (Exception e) { e.printStackTrace(); }    	
     }
    
    public void mouseReleased(MouseEvent me) {
    	// Platforms differ in which mouse event is the popup trigger, so released, clicked and
    	// pressed all check it.
    	if (me.isPopupTrigger()) {
    		showPopupMenu(me);
    		return;
    	}
    }
    
    private void showPopupMenu(MouseEvent me) {
    	JPopupMenu popUpMenu = new JPopupMenu();
    	JMenuItem menuItem = new JMenuItem("Delete Selected Templates");		
		menuItem.addActionListener(this);
		// The command records the source list so actionPerformed reads the selection from that
		// same list.
		if (me.getSource() == allTemplatesList) menuItem.setActionCommand("deletefromall");
		else menuItem.setActionCommand("deletefromuser");		
		popUpMenu.add(menuItem);
    	Point pt = me.getPoint();
		// The menu opens at the click point, in the coordinates of the list that was clicked.
		popUpMenu.show((Component)me.getSource(), pt.x, pt.y);
	    return;
    }
    
    public void mouseClicked(MouseEvent me) {
    	if (me.isPopupTrigger()) {
    		showPopupMenu(me);
    		return;
    	}
    }
    
    public void mouseEntered(MouseEvent me) { }
    public void mouseExited(MouseEvent me) { }

    public void mousePressed(MouseEvent me) {
    	// On a Mac an Alt-press also opens the menu even when the press is not a popup trigger.
    	if (!me.isPopupTrigger() && !(SystemPreferences.isMac && me.isAltDown())) return;
  		showPopupMenu(me);		
    }    
    
    
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (cmd == null) return;
        if (cmd.equals("close")) {
            // Before disposing, the designer resets its groups and the full-screen designer's
            // group combo is refreshed so it shows groups added or removed here.
            templateDesigner1.resetTemplateGroups();
            templateDesigner1.getFullScreenDesigner().getTemplateThumbs().updateGroupCombo();
            dialog.dispose();
        }
        else if (cmd.equals("add")) addToGroup();
        else if (cmd.equals("remove")) removeFromGroup();
        else if (cmd.equals("addgroup")) addGroup();
        else if (cmd.equals("removegroup")) removeGroup();
        else if (cmd.equals("export")) exportTemplates(); 
        else if (cmd.equals("import")) importTemplates();
        else if (cmd.equals("deletefromall")) { 
            Object objs[] = allTemplatesList.getSelectedValues();
            deleteTemplates(objs);            
        }
        else if (cmd.equals("deletefromuser")) { 
        	Object objs[] = userDefinedList.getSelectedValues();
            deleteTemplates(objs);            
        }
    }
    
    public void itemStateChanged(ItemEvent ie) { 
    	// Both combos share this listener, and their component names decide which list to refresh.
    	String name = ((Component)ie.getSource()).getName();
    	if (name == null) return;
    	if (name.equals("alltemplates")) { 
    		// The state change is not checked, so a selection change fires both a deselect and a
    		// select event; JComboBox sends the select last, so the list ends up showing the newly
    		// selected group.
    		allTemplatesList.setListData(((TemplateGroup)ie.getItem()).getGroupList().toArray());
    	} else if (name.equals("usertemplates")) {
    		userDefinedList.setListData(((TemplateGroup)ie.getItem()).getGroupList().toArray());	
    	}
    }
}
