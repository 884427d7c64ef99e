/*
 * Shows a combo box of image groups above a light table of the chosen group's images, with a
 * Select All button below. Choosing a group in the combo, or a groupChanged notice, calls
 * getImageList. That method moves this panel's listener registration to the selected group, points
 * the light table at that group and returns its images. setImageList then loads those images into
 * the light table and revalidates. loadGroups must run before the item listener is attached and
 * before buildDisplay creates lightTable, because the reload path uses lightTable.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageCompare;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LightTableDisplay;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.LPGroup;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;

/**
 * The JPanel that contains all the panels and the LightTable for the ImageGroup
 * for the available images ... the ALL group or others made by user ...
 */

public class AvailableImages extends JPanel implements LightTableDisplay , ImageGroup.ImageGroupListener {
  private AvailableImagesLightTable lightTable = null;
  private JComboBox jcbGroups = null;
  private ImageProject iProj = null;
  private ManageImages manageImages1 = null;

  public AvailableImages(ImageProject iProj , ManageImages manageImages) {
    this.iProj = iProj;
    this.manageImages1 = manageImages;
    jcbGroups = new JComboBox();
    // The combo's first selection happens here, while no item listener is attached yet, so no
    // reload runs against the still-null lightTable.
    loadGroups();
    jcbGroups.addItemListener( new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // A change of group also fires DESELECTED for the old item, and reacting only to SELECTED
        // keeps it to one reload per change.
        if( e.getStateChange() == e.SELECTED ) {
          setImageList( getImageList() );
        }
      }
    });
    buildDisplay();
  }

  private void buildDisplay() {
    setLayout( new BorderLayout() );
    JToolBar tBar = new JToolBar();
    tBar.setFloatable(false);
    tBar.add( new JLabel("Group: ") );
    tBar.add( jcbGroups );
    tBar.add( Box.createHorizontalGlue() );
    add( tBar , BorderLayout.NORTH );
    lightTable = new AvailableImagesLightTable(this);
    add( new JScrollPane( lightTable ) , BorderLayout.CENTER );
    JButton selectAll = new JButton("  Select All  ");
    selectAll.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent ae) { lightTable.selectAllImages(); }
    });
    Border border = null;
    if(!SystemPreferences.isMac) { // keep the native button look on Mac
      try { border = BorderFactory.createLineBorder( Color.black );  } catch(Exception e) {System.err.println(" THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE CREATED ");}
    }
    if( border != null )selectAll.setBorder( border );
    tBar = new JToolBar();
    tBar.setFloatable(false);
    tBar.add( Box.createHorizontalGlue() );
    tBar.add( selectAll );
    tBar.add( Box.createHorizontalGlue() );
    add( tBar , BorderLayout.SOUTH );
    validate();
  }

  public void setImageList(ArrayList list ) {
    lightTable.setImages( list );
    lightTable.revalidate();
    lightTable.repaint();
    revalidate();
  }

  public ArrayList getImageList() {
    ArrayList list = null;
    // remove listeners as they may hold other groups - at least one that was removed
    for( int ct = 0 ; ct < jcbGroups.getItemCount() ; ct++ ) {
      if( jcbGroups.getSelectedIndex() != ct ) {
        ImageGroup group = (ImageGroup)jcbGroups.getItemAt(ct);
        group.removeListener(this);
      }
    }
    ImageGroup iGroup = (ImageGroup)jcbGroups.getSelectedItem();
    // The hasListener check keeps repeated reloads from registering this panel twice, which would
    // double every groupChanged call.
    if( !iGroup.hasListener( this ) ) iGroup.addListener(this);
    list = iGroup.getImageDataList();
    lightTable.setGroup(iGroup);
    return list;
  }

  public LPGroup getCurrentGroup() { return null; }

  public ManageImages getManageImages() { return manageImages1; }

  /**
   *  Part of the ImageGroup.ImageGroupListener interface
   *  The group has been changed ... reload the images shown.
   */
  public void groupChanged( ImageGroup iGroup ) {
    setImageList( getImageList() );
  }

  private void loadGroups() {
    Object[] groups = iProj.getLightTableGroups();
    // The old selection is read before removeAllItems clears it, so a reload keeps showing the
    // same group if it is still listed. On the first call nothing is selected, and index 0 (the
    // all-group added first) is chosen.
    Object selected = jcbGroups.getSelectedItem();
    jcbGroups.removeAllItems();
    jcbGroups.addItem( iProj.getAllGroup() );
    for( int ct = 0 ; ct < groups.length ; ct++ ) {
      jcbGroups.addItem( (ImageGroup)groups[ct] );
    }
    if( selected == null ) {
      jcbGroups.setSelectedIndex(0);
    }else {
      jcbGroups.setSelectedItem(selected);
    }
  }

  public AvailableImagesLightTable getLightTable() {
    return lightTable;
  }

  public void showCompareImages() { 
    Object[] objs = lightTable.getSelectedImages();
    // A null from getSelectedImages is treated as "nothing selected" and only a warning is shown.
    if( objs == null ) {
      SwingUtils.showMessageLater( ImageMain.mainImageMain , "Please select images to compare." , "Select images" , JOptionPane.WARNING_MESSAGE );
    }else {
      new ImageCompare( lightTable.getSelectedImages() , jcbGroups.getSelectedItem() , false );
    }
  }
}
