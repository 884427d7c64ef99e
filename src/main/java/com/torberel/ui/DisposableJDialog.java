/*
 * JDialog that, on Mac, replaces native modality and decorations with its own: a drawn title bar
 * with a close button and drag-to-move, plus disabling the notifier while the dialog counts as
 * modal. Also on Mac, it registers with the notifier so that frameIsMinimized can hide or show it.
 * Callers' components go into an inner panel returned by getContentPane, and the first setVisible
 * places that panel below the title bar. dispose undoes the registration and re-enables the
 * notifier. On other platforms, most overrides fall through to plain JDialog behaviour.
 */
package com.torberel.ui;

import com.torberel.client.FrameMinimizedNotifier;
import com.torberel.client.JavaFuncs;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import layout.TableLayout;

public class DisposableJDialog extends JDialog {
  private FrameMinimizedNotifier notifier = null;
  private DisposableJDialog t = this;
  private JPanel contentPane = new JPanel();
  private boolean bHasBeenSetVisible = false;
  private Point lastDragLocation = null;
  private static boolean isMac = SystemPreferences.isMac;
  public DisposableJDialog(FrameMinimizedNotifier notifier,JDialog parentComp,String title,boolean modal) {
    super(parentComp,title,(isMac)?false:modal);
    this.notifier = notifier;
    triedToSetInModal = modal;
    setTitle(title);
    init();
  }
  public DisposableJDialog(FrameMinimizedNotifier notifier,JFrame parentComp,String title,boolean modal) {
    super(parentComp,title,(isMac)?false:modal);
    this.notifier = notifier;
    triedToSetInModal = modal;
    setTitle(title);
    init();
  }
  public DisposableJDialog(FrameMinimizedNotifier notifier,JFrame parentComp,String title,boolean modal,boolean requestModalForMac) {
    // On Mac the dialog is natively modal only when requestModalForMac is true; elsewhere it takes
    // modal as given.
    super(parentComp,title,(isMac)?(requestModalForMac)?modal:false:modal);
    this.notifier = notifier;
    triedToSetInModal = modal;
    setTitle(title);
    init();
  }
  private void init() {
    if(isMac) {
      addListeners();
      if(triedToSetInModal) {
        // Stands in for modality by disabling the notifier until dispose re-enables it.
        notifier.setEnabled(false);
        if(parentComp != null) parentComp.setEnabled(false);
      }
      JavaFuncs.setJDialogUndecorated(this,true);
    }
  }
  private void addListeners() {
    notifier.addMinimizedListener(this);
  }
  private void removeListeners() {
    notifier.removeMinimizedListener(this);
  }
  public void frameIsMinimized(boolean bMinimized) {
    // True hides the dialog and false shows it again.
    setVisible(!bMinimized);
  }
  private double dbDecorationHeight = 22;
  /**
   * Only records the flag and never calls the JDialog setter; on Mac a true value also disables
   * the notifier.
   */
  public void setModal(boolean bModal) {
    triedToSetInModal = bModal;
    if(triedToSetInModal && isMac) {
      notifier.setEnabled(false);
      if(parentComp != null) {
        parentComp.setEnabled(false);
      }
    }
  }
  public void setSize(int width,int height) {
    if(isMac) {
      // Adds the drawn title bar height so the content area keeps the requested size, for example
      // setSize(300,200) gives 300x222 with the default 22.
      height += (int)dbDecorationHeight;
    }
    super.setSize(width,height);
  }
  public void setSize(Dimension dim) {
    setSize(dim.width,dim.height);
  }
  public void setDecorationHeight(double dbHeight) {
    dbDecorationHeight = dbHeight;
  }
  public void setVisible(boolean bVisible) {
    // The layout is built only on the first call, so setDecorationHeight must be called before the
    // dialog is first shown to take effect.
    if(isMac && !bHasBeenSetVisible) {
      double[][] size = { {TableLayout.FILL},{dbDecorationHeight,TableLayout.FILL} };
      Container c = super.getContentPane();
      c.setLayout(new TableLayout(size));
      c.add(getMacDecorations(),"0,0");
      c.add(contentPane,"0,1");
    }
    bHasBeenSetVisible = true;
    super.setVisible(bVisible);
  }
  private Window parentComp = null;
  private boolean triedToSetInModal = false;
  private JLabel titleLabel = new JLabel();
  private MyMouseListener mouseListener = new MyMouseListener();
  private JPanel getMacDecorations() {
    double[][] size = { { 9,13,TableLayout.FILL,13,3},{3,15,TableLayout.FILL} };
    JPanel pnl = new JPanel(new TableLayout(size));
    JButton jbtn = new JButton(SystemResources.getImageIcon("mac_close.gif"));
    jbtn.setRolloverEnabled(true);
    jbtn.setRolloverIcon(SystemResources.getImageIcon("mac_close_hover.gif"));
    // Dispatching WINDOW_CLOSING runs the dialog's close operation and window listeners just as a
    // system close would.
    jbtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // The close button acts like a system close.
        WindowEvent we = new WindowEvent(t,WindowEvent.WINDOW_CLOSING);
        t.dispatchEvent(we);
      }
    });
    pnl.add(jbtn,"1,1");
    pnl.add(titleLabel,"2,1,c,c");
    pnl.setBorder(new LineBorder(Color.gray,1,true));
    pnl.addMouseMotionListener(mouseListener);
    pnl.addMouseListener(mouseListener);
    return pnl;
  }
  private class MyMouseListener implements MouseListener,MouseMotionListener {
    public void mouseClicked(MouseEvent me) {}
    public void mousePressed(MouseEvent me) {
      Point spt = getLocationOnScreen();
      Point pt = me.getPoint();
      // Stores the pointer position in screen coordinates, which stay fixed while the dialog
      // itself moves.
      lastDragLocation = new Point(spt.x + pt.x,spt.y + pt.y);
    }
    public void mouseReleased(MouseEvent me) {}
    public void mouseEntered(MouseEvent me) {}
    public void mouseExited(MouseEvent me) {}
    public void mouseDragged(MouseEvent me) {
      Point spt = getLocationOnScreen();
      Point pt = me.getPoint();
      // Moves the dialog by the change in screen position since the last event, for example
      // pressed at (500,300) and dragged to (510,305) moves it by (10,5).
      int x = (spt.x + pt.x) - lastDragLocation.x;
      int y = (spt.y + pt.y) - lastDragLocation.y;
      Point cpt = getLocation();
      Point fpt = new Point(cpt.x + x,cpt.y + y);
      setLocation(fpt);
      lastDragLocation.setLocation(spt.x + pt.x,spt.y + pt.y);
    }
    public void mouseMoved(MouseEvent me) {}
  }
  public Container getContentPane() {
    // On Mac, callers add to the inner panel that sits below the drawn title bar.
    if(isMac) return contentPane;
    return super.getContentPane();
  }
  public void setTitle(String title) {
    if(isMac) {
      titleLabel.setText(new StringBuffer("<html><font size=3><b>").append(title).toString());
    }
    else {
      super.setTitle(title);
    }
  }
  public void setMaximum(int max) {}
  public void setString(String str)  {}
  public void setStringPainted(boolean b) {}
  public void setValue(int count) {}
  /**
   * Mac cleanup runs before super.dispose, so the notifier is enabled again when the dialog
   * closes.
   */
  public void dispose() {
    if(isMac) {
      removeListeners();
      if(triedToSetInModal) {
        notifier.setEnabled(true);
        if(parentComp != null) {
          parentComp.setEnabled(true);
        }
      }
    }
    super.dispose();
  }
}
