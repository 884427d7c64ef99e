/*
 * A light table subclass that acts as a drag source and turns mouse input into edits of the
 * inherited selectedObjects list. A plain click selects one image, shift extends a range and
 * control toggles an image. A popup trigger, or on Mac an alt/meta click or a held control-click,
 * opens the add/compare menu, and a double-click compares. The static nested MyMouseListener holds
 * the table and reaches its fields, lightTable and availableImages1, through that reference.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.LightTable;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * LightTable showing the available images; it is the source of drags
 * and offers a popup to add or compare the selected images.
 */
public class AvailableImagesLightTable extends LightTable {

  private AvailableImages availableImages1 = null;
  private AvailableImagesLightTable lightTable = null;

  public AvailableImagesLightTable( AvailableImages display ) {
    super(display);
    this.availableImages1 = display;
    lightTable = this;
    // intPanelSize is the thumbnail size plus 8 pixels; for example, a thumb size of 100 gives
    // 108.
    intPanelSize = SystemPreferences.getThumbSize() + 8;
  }

  protected void setupDnD() {
    dSource = DragSource.getDefaultDragSource();
    // This component (the drag source) sets up a DragGestureRecognizer that
    // watches for a particular drag gesture
    dSource.createDefaultDragGestureRecognizer(
      this,                       // What component
      DnDConstants.ACTION_COPY_OR_MOVE, // What drag types?
      this                        // the listener
    );
  }

  protected void addMouseListeners() {  addMouseListener( new MyMouseListener( this ) );  }

  public void popup(MouseEvent e) {
    JPopupMenu jpop = new JPopupMenu();
    JMenuItem jmItem = new JMenuItem("Add image(s)");
    jpop.add(jmItem);
    jmItem.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        Object[] objs = getSelectedImages();
        if( objs == null ) {
          SwingUtils.showMessageLater( ImageMain.mainImageMain , "Please select image(s) to add." , "Select image(s)" , JOptionPane.WARNING_MESSAGE );
        }else {
          // When something is selected, the adding is left to ManageImages; otherwise a deferred
          // warning is shown.
          availableImages1.getManageImages().addSelectedImages();
        }
      }
    });
    jmItem = new JMenuItem("Compare Image(s)");
    jpop.add(jmItem);
    jmItem.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        availableImages1.showCompareImages();
      }
    });
    jpop.show( this , e.getX() , e.getY() );
    repaint();
  }

  public void selectAllImages() {
    // The whole model list becomes the selection, in model order, so later shift-click anchors are
    // the first and last images.
    selectedObjects.clear();
    selectedObjects.addAll( tableModel.getList() );
    repaint();
  }

  static class MyMouseListener extends MouseAdapter {
    final AvailableImagesLightTable table;
    /**
     * mousePressed sets this flag and mouseReleased clears it; the delayed Mac popup reads it to
     * tell whether the button is still held.
     */
    boolean bMouseIsDown = false;

    private MyMouseListener( AvailableImagesLightTable table ) {
      this.table = table;
      bMouseIsDown = false;
    }

    public void mousePressed(final MouseEvent e) {
      bMouseIsDown = true;
      // Both popup branches skip all selection changes; the Mac branch fires on alt or meta
      // presses.
      if( e.isPopupTrigger() && !SystemPreferences.isMac ) {
        table.popup( e );
      }else if( SystemPreferences.isMac && e.isAltDown() || SystemPreferences.isMac && e.isMetaDown() ) {
        table.popup(e);
      }else {
        int row = table.rowAtPoint( e.getPoint() );
        int col = table.columnAtPoint( e.getPoint() );
        Object obj = table.getValueAt( row , col );
        if( obj != null ) {
          // The selected objects first and last in the list are the range anchors: a click before
          // the first selects from the click to the last, a click after the last selects from the
          // first to the click, and a click between them leaves the selection unchanged.
          if( e.isShiftDown() && table.selectedObjects.size() > 0 ) {
            List list = table.tableModel.getList();
            // Example: model [A,B,C,D,E,F] with selection [B,D] gives firstIndex 1 and lastIndex
            // 3. Shift-clicking F (5) selects B..F, shift-clicking A (0) selects A..D, and
            // shift-clicking C (2) changes nothing.
            int lastIndex = Math.max( list.indexOf( table.selectedObjects.get( table.selectedObjects.size()-1 ) ) , list.indexOf( table.selectedObjects.get(0) ) );
            int firstIndex = Math.min( list.indexOf( table.selectedObjects.get( table.selectedObjects.size()-1 ) ) , list.indexOf( table.selectedObjects.get(0) ) );
            int curIndex = list.indexOf( obj );
            if( curIndex < firstIndex ) {
              table.selectedObjects = new ArrayList( list.subList( curIndex , lastIndex+1 ) );
            }else if( curIndex > lastIndex ) {
              table.selectedObjects = new ArrayList( list.subList( firstIndex , curIndex+1 ) );
            }
          }else if( e.isControlDown() ) {
            // A selected cell is deselected. Otherwise the image is added, and the contains check
            // stops duplicates.
            if( table.isCellSelected(row , col) ) {
              table.selectedObjects.remove( obj );
            }else if( !table.selectedObjects.contains(obj) ) {
              table.selectedObjects.add( obj );
            }
            // Mac single button: a control-click still held after a short delay shows the popup
            if( SystemPreferences.isMac && e.isControlDown() ) {
              // The 400 ms wait runs off the event thread, then invokeLater moves back to it. If
              // the button was released during the wait, bMouseIsDown is false and no popup
              // appears.
              Thread t = new Thread( new Runnable() {
                public void run() {
                  try {
                    Thread.sleep( 400 );
                  }catch( Exception ex ) {
                    System.err.println( "COULD NOT SLEEP "+ex );
                  }
                  SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                      if( bMouseIsDown ) {
                        table.popup( e );
                      }
                    }
                  });
                }
              });
              t.start();
            }
          }else if( !table.isCellSelected(row , col) ) {
            // A press on an unselected image makes it the sole selection, and a press on a
            // selected image leaves a multi-selection as it is.
            table.selectedObjects.clear();
            if( !table.selectedObjects.contains( obj ) ) table.selectedObjects.add( obj );
          }
        }
        table.lightTable.repaint();
      }
    }
    
    public void mouseReleased(final MouseEvent e) {
      bMouseIsDown = false;
      if( e.isPopupTrigger() ) table.popup(e);
      // A plain release narrows the selection to the image under the pointer, or empties it when
      // released over a cell with no image.
      if(!e.isShiftDown() && !e.isControlDown() && !e.isAltDown() && !e.isPopupTrigger() ) {
        int row = table.rowAtPoint( e.getPoint() );
        int col = table.columnAtPoint( e.getPoint() );
        Object obj = table.getValueAt( row , col );
        table.selectedObjects.clear();
        if( obj != null ) table.selectedObjects.add( obj  );
        table.lightTable.repaint();
      }
    }
    
    public void mouseClicked( MouseEvent e ) {
      // The presses and releases of a double-click have already narrowed the selection to the
      // clicked image, so compare receives that image.
      if( e.getClickCount() > 1 ) {
        table.availableImages1.showCompareImages();
      }
    }
  }
}
