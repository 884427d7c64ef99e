/*
 * Lets the user step through a list of images with previous and next buttons, pick one from a
 * combo box, and toggle a dialog that shows details of the current image. Navigation never changes
 * the current image itself; it asks ImageMain.mainImageMain.editImage to show the chosen image.
 * setImageData records the current image, syncs the combo box and button states, and refreshes the
 * info dialog if it is open. The bComboSwitch flag guards each change the code makes to the combo
 * box, so those changes don't reach the item listener as user selections.
 */
package com.torberel.client;

import com.torberel.utils.ImageData;
import com.torberel.utils.SystemResources;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class ImageNavigation extends JPanel {
 /**
  * The current image; move uses its position in imageList.
  */
 private ImageData iData;
 /**
  * True while code changes the combo box, so the item listener does not call editImage for a
  * selection the user did not make.
  */
 private boolean bComboSwitch;
 public JButton jbtnPrev;
 public JButton jbtnNext;
 public JButton jbtnInfo;
 public JComboBox jcomb;
 private ImageProject iProj;
 private String strIconPath;

 /**
  * The combo box is set inside the guard. move(0) then only recomputes the button states, because
  * the image does not change, and an open info dialog is refreshed.
  */
 public void setImageData(ImageData imgData) {
  iData = imgData;
  bComboSwitch = true;
  jcomb.setSelectedItem(iData);
  bComboSwitch = false;
  move(0);
  if(dialog != null) fillInfo();
 }

 public JDialog dialog;

 public ImageNavigation() {
   jbtnPrev = null;
   jbtnNext = null;
   jbtnInfo = null;
   jcomb = null;
   iProj = null;
   iData = null;
   bComboSwitch = false;
   strIconPath = null;
   dialog = null;
   imageList = null;
  jbtnPrev = new JButton(SystemResources.getImageIcon("Back16.gif"));
  jbtnPrev.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        move(-1);
      }
  });
  jbtnPrev.setToolTipText("Previous Image");
  jbtnPrev.setPreferredSize(new Dimension(25,15));
  jbtnNext = new JButton(SystemResources.getImageIcon("Forward16.gif"));
  jbtnNext.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        move(1);
      }
  });
  jbtnNext.setToolTipText("Next Image");
  jbtnNext.setPreferredSize(new Dimension(25,15));
  jbtnInfo = new JButton(SystemResources.getImageIcon("Information16.gif"));
  // Toggles the info dialog: shows it when none exists, otherwise disposes it and forgets it.
  jbtnInfo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if(dialog == null) showInfo();
        else {
            dialog.dispose();
            dialog = null;
        }
      }
  });
  jbtnInfo.setPreferredSize(new Dimension(20,15));
  jbtnInfo.setToolTipText("Show image information");
  jcomb = new JComboBox();
  jcomb.setRenderer(new ImageDataListCellRenderer());
  // Only SELECTED events outside the guard open the chosen item, so the deselect event of the old
  // item is ignored.
  jcomb.addItemListener(new ItemListener() {
    public void itemStateChanged(ItemEvent ie) {
    if(ie.getStateChange() == ItemEvent.SELECTED) {
      if(!bComboSwitch)
        ImageMain.mainImageMain.editImage((ImageData)ie.getItem());
    }}
  });
  jcomb.setToolTipText("Select image to view");
  jcomb.enable();
  move(0);
 }

    /**
     * Same as the default constructor, except that previous and next also refresh and repaint the
     * standalone editor's display pane after moving.
     */
    public ImageNavigation(StandaloneTDImageEditor standaloneTDImageEditor) {
        final StandaloneTDImageEditor editor = standaloneTDImageEditor;
       jbtnPrev = new JButton(SystemResources.getImageIcon("Back16.gif"));
       jbtnPrev.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ae) {
             move(-1);
             editor.imageDisplayPane.update();
             editor.imageDisplayPane.repaint();
           }
       });
       jbtnPrev.setToolTipText("Previous Image");
       jbtnPrev.setPreferredSize(new Dimension(25,15));
       jbtnNext = new JButton(SystemResources.getImageIcon("Forward16.gif"));
       jbtnNext.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ae) {
             move(1);
             editor.imageDisplayPane.update();
             editor.imageDisplayPane.repaint();
           }
       });
       jbtnNext.setToolTipText("Next Image");
       jbtnNext.setPreferredSize(new Dimension(25,15));
       jbtnInfo = new JButton(SystemResources.getImageIcon("Information16.gif"));
       jbtnInfo.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ae) {
             if(dialog == null) showInfo();
             else {
                 dialog.dispose();
                 dialog = null;
     }}});
       jbtnInfo.setPreferredSize(new Dimension(20,15));
       jbtnInfo.setToolTipText("Show image information");
       jcomb = new JComboBox();
       jcomb.setRenderer(new ImageDataListCellRenderer());
       jcomb.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent ie) {
         if(ie.getStateChange() == ItemEvent.SELECTED) {
           if(!bComboSwitch)
             ImageMain.mainImageMain.editImage((ImageData)ie.getItem());
         }}
       });
       jcomb.setToolTipText("Select image to view");
       move(0);
     }

    // Keeps every entry rendered as enabled
    private static class ImageDataListCellRenderer extends BasicComboBoxRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            comp.setEnabled(true);
            return comp;
        }
    };

 /**
  * The argument is an offset from the current image. For example, with 3 images and the current
  * one at index 1, move(1) goes to index 2, disables next, enables previous and calls editImage.
  * move(0) at index 0 disables previous, and enables next only if there are more images, without
  * calling editImage. An offset past either end returns without any change, and if the current
  * image is not in the list, move(1) goes to the first one.
  */
 public void move(int i) {
  if(imageList == null || iData == null || imageList.size() == 0) {

    jbtnPrev.setEnabled(false);
    jbtnNext.setEnabled(false);
    return;
  }
  int iPos = imageList.indexOf(iData);
  if(iPos + i < 0 || iPos + i >= imageList.size()) return;
  if(iPos + i == 0) jbtnPrev.setEnabled(false);
  else jbtnPrev.setEnabled(true);
  if(iPos + i == imageList.size() - 1) jbtnNext.setEnabled(false);
  else jbtnNext.setEnabled(true);
  ImageData newID = iData;
  try {
      newID = (ImageData)imageList.get(iPos + i);
  } catch(Exception e) {
      System.err.println(" TRYING TO MOVE IN IMAGE NAVIGATION TO AN IMAGE OUT OF BOUNDS " + e);
  }
  // Objects are compared by identity, so editImage is called only when a different entry was
  // picked.
  if(newID != iData) ImageMain.mainImageMain.editImage(newID);
 }

 public void showInfo() {
     if(dialog == null) {
         // The dialog is not modal. Closing its window clears the field, so the next showInfo
         // builds a new one.
         dialog = new JDialog(ImageMain.mainImageMain, "Image Information", false);
         dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
                dialog = null;
        }});
      fillInfo();
      // Placed at the combo box's location within its parent, then packed and fixed at 450x200.
      dialog.setLocation(jcomb.getLocation());
      dialog.pack();
      dialog.setSize(450, 200);
      dialog.setVisible(true);
     }
 }

 /**
  * Rebuilds the content each call: name, pixel size and file path, then the EXIF entries sorted by
  * key, with null or empty keys or values skipped.
  */
 public void fillInfo() {
     if(dialog == null) return;
     if(dialog.getContentPane().countComponents() > 0) dialog.getContentPane().removeAll();
     JPanel pane = new JPanel();
     pane.setLayout(new GridBagLayout());
     GridBagConstraints gbc = new GridBagConstraints();
     gbc.gridx = 0;
     gbc.gridy = 0;
     gbc.anchor = GridBagConstraints.NORTHWEST;
     addDialog("Name: ", iData.getName(), gbc, pane);
     Dimension dim = iData.getHighResSize();
     addDialog("Size: ", String.valueOf(dim.width) + "x" + String.valueOf(dim.height), gbc, pane);
     String strPath = iData.getOriginalFile().getAbsolutePath();
     addDialog("Location: ", strPath, gbc, pane);
     // Keys and values are cast to String, so the map must hold only strings.
     HashMap exif = iData.getExif();
     if(exif != null) {
       String key = null;
       String entry = null;
       ArrayList list = new ArrayList(exif.keySet());
       Collections.sort(list);
       Iterator i = list.iterator();
       while(i.hasNext()) {
         key = (String)i.next();
         entry = (String)exif.get(key);
         if(key != null && entry != null && !key.equals("") && !entry.equals("") ) addDialog(key + ": ", entry, gbc, pane);
       }
     }
     JScrollPane jsp = new JScrollPane(pane);
     jsp.getVerticalScrollBar().setUnitIncrement(8);
     dialog.getContentPane().add(jsp);
     dialog.getContentPane().invalidate();
     dialog.getContentPane().validate();
     dialog.getContentPane().repaint();
 }
 
 /**
  * Unlike hideInfo, this drops the dialog, so showInfo will build a new one.
  */
 public void killInfo() {
     if(dialog != null) {
         dialog.dispose();
         dialog = null;
     }
 }
 
 public void revealInfo() {
     if(dialog != null) {
         dialog.setVisible(true);
     }
 }
 
 public void hideInfo() {
     if(dialog != null) {
         dialog.setVisible(false);
     }
 }

 private ArrayList imageList = null; //images in the navigation
 
 public ArrayList getImageList() {
   return imageList;
 }

 /**
  * The list is copied, so later changes to the caller's list do not affect navigation. The combo
  * box is refilled inside the guard, so adding items does not trigger editImage.
  */
 public void setImageList(ArrayList imageList) {
  bComboSwitch = true;
  this.imageList = new ArrayList(imageList);
  jcomb.removeAllItems();
  Iterator itr = this.imageList.iterator();
  while(itr.hasNext()) {
    jcomb.addItem(itr.next());
  }
  bComboSwitch = false;
 }

 /**
  * Each call puts one label and value pair on the next row. gridy is incremented first, so the
  * first pair lands on row 1.
  */
 private void addDialog(String lbl, String info, GridBagConstraints gbc, Container cont) {
  gbc.gridy++;
  gbc.gridx = 0;
  cont.add(new JLabel(lbl), gbc);
  gbc.gridx++;
  cont.add(new JLabel(info), gbc);
 }
}
