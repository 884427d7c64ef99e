/*
 * Swing button that fires its own action listeners once when the mouse is pressed, then again
 * every delay milliseconds while the button stays held. Each press starts a low-priority
 * background thread that waits 600 ms and then repeats, re-checking the volatile pressed flag and
 * the identity of the current event on each round. On release, the separate release listeners
 * receive the action command. Repeated events are delivered on the background thread, not the
 * event-dispatch thread.
 */
package com.torberel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class AutoButton extends JButton implements MouseListener {
  /**
   * Release listeners; adding one that is already present is ignored.
   */
  private ArrayList myListeners = new ArrayList();
  public void addAutoButtonReleasedListener(AutoButtonReleased abr) {
    if(!myListeners.contains(abr)) myListeners.add(abr);
  }
  public void removeAutoButtonReleasedListener(AutoButtonReleased abr) {
    myListeners.remove(abr);
  }
  private void notifyAutoButtonReleased(String cmd) {
    Iterator itr = myListeners.iterator();
    while(itr.hasNext()) {
      ((AutoButtonReleased)itr.next()).autoButtonReleased(cmd);
    }
  }

  private long delay = 1000;
  private ArrayList listeners = new ArrayList();
  private Thread thread = new Thread();
  private ActionEvent currentAction = null;
  private volatile boolean bMousePressed = false;
  public AutoButton(String text,long delay) {
    super(text);
    this.delay = delay;
    super.addMouseListener(this);
  }
  public AutoButton(ImageIcon icon,long delay) {
    super(icon);
    this.delay = delay;
    super.addMouseListener(this);
  }
  /**
   * Keeps listeners in a private list instead of passing them to JButton, so they receive only the
   * events raised by throwAction and never the button's normal click event.
   */
  public void addActionListener(ActionListener al) {
    listeners.add(al);
  }
  public void mousePressed(MouseEvent me) {
    bMousePressed = true;
    // Each press makes a new event object.
    ActionEvent ae = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,this.getActionCommand());
    // A newer press replaces currentAction, which makes the repeat thread of any earlier press
    // stop, because that thread compares its own event with this field by identity.
    currentAction = ae;
    throwAction();
    runAction(ae);
  }

  public void mouseReleased(MouseEvent me) {
    bMousePressed = false;
    notifyAutoButtonReleased(getActionCommand());
  }
  public void mouseEntered(MouseEvent me) {}
  public void mouseExited(MouseEvent me) {}
  public void mouseClicked(MouseEvent me) {
    bMousePressed = false;
  }
  private void runAction(final ActionEvent ae) {
    Thread t = new Thread(new Runnable() {
      public void run() {
        try { Thread.sleep(600); }
        catch(Exception e) { e.printStackTrace(); }
        // Example with delay 200: a press fires at 0 ms, and the first repeat fires near 800 ms
        // (600 + 200) if the button is still held.
        while(bMousePressed && ae == currentAction) {
          try { Thread.sleep(delay); }
          catch(Exception e) { e.printStackTrace(); }
          // Re-checked after the sleep so that a release during the wait does not fire one more
          // event.
          if(bMousePressed && ae == currentAction) {
            throwAction();
          }
        }
      }
    });
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }
  private void throwAction() {
    Iterator itr = listeners.iterator();
    while(itr.hasNext()) {
      ActionListener ae  = (ActionListener)itr.next();
      // Null entries are skipped; duplicates are not filtered when added, so a listener added
      // twice runs twice.
      if(ae != null) ae.actionPerformed(currentAction);
    }
  }
    public interface AutoButtonReleased {
      public void autoButtonReleased(String cmd);
    }
}
