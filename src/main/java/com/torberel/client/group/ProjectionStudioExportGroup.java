/*
 * Shows a modal dialog for exporting the low-resolution images of a chosen image group, reusing
 * the export machinery inherited from ExportGroup. It lays out a group combo box, a rename
 * checkbox and Export To.../Close buttons, and routes both buttons back to this object through
 * their action commands.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.ui.LPComboBox;
import com.torberel.utils.SwingUtils;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import layout.TableLayout;

public class ProjectionStudioExportGroup extends ExportGroup
{
  public ProjectionStudioExportGroup(Window parent, ImageGroup iGroup,
      ImageProject iProj)
  {
    super(parent, iGroup, iProj);
  }

  protected void buildDisplay()
  {
    // Column widths are in the first array and row heights in the second; the zero-height rows
    // take no space, and row 11 holds the 28-pixel button row.
    double[][] size =
    {
        { 10, 140, TableLayout.FILL, 140, 10 },
        { 10, 60, 10, 28, 15, 20, 15, 0, 15, 0, TableLayout.FILL, 28,
            10 } };

    // The parent must be a Dialog or a Frame; any other Window fails the Frame cast with a
    // ClassCastException.
    if (parent instanceof Dialog)
      dialog = new JDialog((Dialog) parent, "Export Low Resolution Image Group",
          true);
    else
      dialog = new JDialog((Frame) parent, "Export Low Resolution Image Group",
          true);

    Container c = dialog.getContentPane();
    c.setLayout(new TableLayout(size));

    String msg = "<html>Please select an Image Group of low res images to export. "
        + "Press the Export To... button to locate the folder you wish to export images into.";

    c.add(new JLabel(msg), "1,1,3,1");
    c.add(new JLabel("Image Group:"), "1,3,r");

    jCombo = new LPComboBox();
    iProj.setGroupCombo(jCombo, true, false);
    // Preselects the group passed to the constructor.
    jCombo.setSelectedItem(iGroup);
    c.add(jCombo, "2,3,3,3");

    rename = new JCheckBox("Rename images to retain sequence.");
    rename.setSelected(true);
    c.add(rename, "1,5,3,5");

    // The crop and high-res options are created but not shown in this dialog.
    crop = new JCheckBox("Crop images using 1st Crop Mask in list.");
    crop.setSelected(false);

    highRes = new JCheckBox("Export high-res (excludes composite images).");
    highRes.setSelected(false);

    JButton jbtn = new JButton("Export To...");
    // Both buttons use this object as listener, so the inherited handler tells them apart only by
    // the "exportto" and "close" commands.
    jbtn.addActionListener(this);
    jbtn.setActionCommand("exportto");
    c.add(jbtn, "1,11");

    jbtn = new JButton("Close");
    jbtn.addActionListener(this);
    jbtn.setActionCommand("close");
    c.add(jbtn, "3,11");

    dialog.setSize(355, 265);
    dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, parent));
    // The dialog is modal, so this call blocks and buildDisplay returns only after the dialog is
    // closed.
    dialog.setVisible(true);
  }
}
