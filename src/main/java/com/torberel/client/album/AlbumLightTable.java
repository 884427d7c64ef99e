package com.torberel.client.album;

import com.torberel.client.LightTable;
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
import javax.swing.JPopupMenu;

/**
 * Light table of the album builder; it is the source of drags onto the album pages and the
 * composite designer, and offers a popup to compare the selected images or find an image.
 */
public class AlbumLightTable extends LightTable {

  private AlbumLightTablePanel albumPanel = null;

  public AlbumLightTable( AlbumLightTablePanel panel ) {
    super(panel);
    this.albumPanel = panel;
  }

  /**
   * This table is only a drag source; both copy and move are offered to the target.
   */
  protected void setupDnD() {
    dSource = DragSource.getDefaultDragSource();
    dSource.createDefaultDragGestureRecognizer(
      this,                       // What component
      DnDConstants.ACTION_COPY_OR_MOVE, // What drag types?
      this                        // the listener
    );
  }

  /**
   * Replaces the selection with the given images; null clears it.
   */
  public void setSelectedImages( List list ) {
    selectedObjects = ( list == null ) ? new ArrayList() : new ArrayList( list );
    repaint();
  }

  protected void addMouseListeners() {
    mouseListener = new MyMouseListener( this );
    addMouseListener( mouseListener );
  }

  public void popup(MouseEvent e) {
    JPopupMenu jpop = new JPopupMenu();
    JMenuItem jmItem = new JMenuItem("Compare Image(s)");
    jpop.add(jmItem);
    jmItem.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        albumPanel.showCompareImages();
      }
    });
    jmItem = new JMenuItem("Find Image");
    jpop.add(jmItem);
    jmItem.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        albumPanel.findImage();
      }
    });
    jpop.show( this , e.getX() , e.getY() );
    repaint();
  }

  /**
   * Click selects one image, Shift extends the selection between its first and last images,
   * Control toggles one image. On the Mac a Control click still held after a moment shows the
   * popup.
   */
  static class MyMouseListener extends MouseAdapter {
    final AlbumLightTable lightTable;
    /**
     * Set on press and cleared on release; AlbumLightTablePopupTask reads it to see if the button
     * is still held.
     */
    boolean bMouseIsDown = false;

    MyMouseListener( AlbumLightTable table ) {
      this.lightTable = table;
    }

    public void mousePressed(final MouseEvent e) {
      bMouseIsDown = true;
      if( e.isPopupTrigger() && !SystemPreferences.isMac ) {
        lightTable.popup( e );
        return;
      }
      if( SystemPreferences.isMac && ( e.isAltDown() || e.isMetaDown() ) ) {
        lightTable.popup( e );
        return;
      }
      int row = lightTable.rowAtPoint( e.getPoint() );
      int col = lightTable.columnAtPoint( e.getPoint() );
      Object obj = lightTable.getValueAt( row , col );
      if( obj != null ) {
        if( e.isShiftDown() && lightTable.selectedObjects.size() > 0 ) {
          List list = lightTable.tableModel.getList();
          int lastIndex = list.indexOf( lightTable.selectedObjects.get( lightTable.selectedObjects.size()-1 ) );
          int firstIndex = list.indexOf( lightTable.selectedObjects.get(0) );
          if( firstIndex > lastIndex ) {
            int tmpIndex = firstIndex;
            firstIndex = lastIndex;
            lastIndex = tmpIndex;
          }
          int curIndex = list.indexOf( obj );
          if( curIndex < firstIndex ) {
            lightTable.selectedObjects = new ArrayList( list.subList( curIndex , lastIndex+1 ) );
          }else if( curIndex > lastIndex ) {
            lightTable.selectedObjects = new ArrayList( list.subList( firstIndex , curIndex+1 ) );
          }
        }else if( e.isControlDown() ) {
          if( lightTable.isCellSelected(row , col) ) {
            lightTable.selectedObjects.remove( obj );
          }else {
            lightTable.selectedObjects.add( obj );
          }
          if( SystemPreferences.isMac ) {
            new Thread( new AlbumLightTablePopupTask( this , e ) ).start();
          }
        }else if( !lightTable.isCellSelected(row , col) ) {
          lightTable.selectedObjects.clear();
          lightTable.selectedObjects.add( obj );
        }
      }
      lightTable.repaint();
    }

    public void mouseReleased(final MouseEvent e) {
      bMouseIsDown = false;
      if( e.isPopupTrigger() ) {
        lightTable.popup(e);
        return;
      }
      // A plain release narrows the selection to the image under the pointer.
      if( !e.isShiftDown() && !e.isControlDown() && !e.isAltDown() && !lightTable.bDragInProgress ) {
        int row = lightTable.rowAtPoint( e.getPoint() );
        int col = lightTable.columnAtPoint( e.getPoint() );
        Object obj = lightTable.getValueAt( row , col );
        if( obj != null ) {
          lightTable.selectedObjects.clear();
          lightTable.selectedObjects.add( obj );
          lightTable.repaint();
        }
      }
    }
  }
}
