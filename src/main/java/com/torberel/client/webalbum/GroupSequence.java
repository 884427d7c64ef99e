/*
 * A modal dialog that reorders groups. It shows the list from getGroupsInSequence in a JList,
 * moves the selected entries one step per Up/Down click, and passes the same list object back
 * through groupsResequenced on Save & Close. The list is edited in place. Because buildDisplay
 * shows the modal dialog, the constructor returns only after the dialog closes.
 */
package com.torberel.client.webalbum;

import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import layout.TableLayout;

/**
 * Modal dialog panel for changing the order of the groups.
 */

public class GroupSequence extends JPanel {

  public interface ResequenceWebGroups {
    public void groupsResequenced( ArrayList groups ); // receives the groups in their new order
    public ArrayList getGroupsInSequence(); // the groups in their current order
    public JFrame getFrame();
    public JComboBox getGroupCombo();
  }

  private JDialog dialog = null;
  private JList groupList = null;
  private ArrayList groups = null;
  private ResequenceWebGroups parent = null;

  public GroupSequence( ResequenceWebGroups parent ) {
    this.parent = parent;
    groups = parent.getGroupsInSequence();
    buildDisplay();
  }

  public void buildDisplay() {
    // The columns are a 10 margin, the list filling the width, a 1 gap, a 20-wide button column
    // and a 10 margin. The rows are a 10 margin, Up (20), a 10 gap, Down (20), filler, a 5 gap,
    // the 28-high save button and a 10 margin.
    double[][] size = {{10,TableLayout.FILL,1,20,10},{10,20,10,20,TableLayout.FILL,5,28,10}};
    setLayout( new TableLayout(size) );
    groupList = new JList( groups.toArray() );
    add( new JScrollPane(groupList) , "1,1,1,4" );
    JButton jbtn = new JButton( SystemResources.getImageIcon("Up16.gif") );
    jbtn.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        moveUp();
      }
    });
    add( jbtn , "3,1" );
    jbtn = new JButton( SystemResources.getImageIcon("Down16.gif") );
    jbtn.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        moveDown();
      }
    });
    add( jbtn , "3,3" );
    jbtn = new JButton("Save & Close");
    jbtn.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        close();
      }
    });
    add( jbtn , "1,6,3,6" );
    dialog = new JDialog( parent.getFrame() , "Sequence Groups" , true );
    dialog.getContentPane().add( this );
    dialog.setResizable(false);
    dialog.setSize( 270 , 240 );
    dialog.setLocationRelativeTo( parent.getGroupCombo() );
    // For a modal dialog this call blocks until close disposes it.
    dialog.setVisible(true);
  }

  private void moveUp() {
    Object[] objs = groupList.getSelectedValues();
    if( objs == null || objs.length == 0 ) {
      String msg = "Please select a group(s) to move.";
      SwingUtils.showMessageLater( this , msg , "Select group(s)" , JOptionPane.WARNING_MESSAGE );
    }else {
      int[] selected = new int[ objs.length ];
      // top is the first index a selected item may still move into, so items already packed at the
      // top stay. Example: [A,B,C,D] with A and C selected: A at 0 stays and top becomes 1; C at 2
      // moves to 1, giving [A,C,B,D] with indices {0,1}.
      int top = 0;
      for( int ct = 0 ; ct < objs.length ; ct++ ) {
        int index = groups.indexOf( objs[ct] );
        if( index > top ) {
          selected[ct] = index-1;
          groups.add( index-1 , groups.remove(index) );
        }else {
          selected[ct] = index;
          top = index+1;
        }
      }
      // setListData drops the JList selection, so the moved indices are reapplied and repeated
      // clicks keep moving the same groups.
      groupList.setListData( groups.toArray() );
      groupList.setSelectedIndices( selected );
    }
  }

  private void moveDown() {
    Object[] objs = groupList.getSelectedValues();
    if( objs == null || objs.length == 0 ) {
      String msg = "Please select a group(s) to move.";
      SwingUtils.showMessageLater( this , msg , "Select group(s)" , JOptionPane.WARNING_MESSAGE );
    }else {
      int[] selected = new int[ objs.length ];
      int bottom = groups.size()-1;
      // Walking from the last selected item upward keeps adjacent selections together. Example:
      // [A,B,C,D] with B and C selected: C moves to 3 and then B moves to 2, giving [A,D,B,C]. If
      // C and D are selected, D stays at bottom 3, and C at bottom 2 stays as well.
      for( int ct = objs.length-1 ; ct >= 0 ; ct-- ) {
        int index = groups.indexOf( objs[ct] );
        if( index < bottom ) {
          selected[ct] = index+1;
          groups.add( index+1 , groups.remove(index) );
        }else {
          selected[ct] = index;
          bottom = index-1;
        }
      }
      groupList.setListData( groups.toArray() );
      groupList.setSelectedIndices( selected );
    }
  }

  private void close() {
    // Only this button reports the order back; closing the window another way does not call
    // groupsResequenced.
    parent.groupsResequenced( groups );
    dialog.dispose();
  }
}
