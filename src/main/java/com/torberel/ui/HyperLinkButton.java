/*
 * JLabel drawn as an HTML link. A click opens actionURL through BrowserControl and then passes the
 * same event to every registered action listener. The cursor turns to a hand while the pointer is
 * over the label.
 */
package com.torberel.ui;

import com.torberel.utils.BrowserControl;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;

public class HyperLinkButton extends JLabel implements MouseListener,ActionListener {
  /**
   * Plain list with no duplicate check, so a listener added twice is called twice per click.
   */
  private ArrayList listeners = new ArrayList();
  public void addActionListener(ActionListener al) {
    listeners.add(al);
  }
  public void removeActionListener(ActionListener al) {
    listeners.remove(al);
  }
  public void notifyListeners(ActionEvent ae) {
    Iterator itr = listeners.iterator();
    while(itr.hasNext()) {
      ActionListener al = (ActionListener)itr.next();
      al.actionPerformed(ae);
    }
  }
  private String actionURL = null;
  private String actionCmd = null;
  private String displayURL = null;
  public HyperLinkButton(String actionURL) {
    // Uses the same string as both the visible text and the URL that is opened.
    this(actionURL,actionURL);
  }
  public HyperLinkButton(String displayURL,String actionURL) {
    this.displayURL = displayURL;
    this.actionURL = actionURL;
    // displayURL is inserted unescaped into both the href and the visible link text.
    setText(new StringBuffer("<html><a href=").append(displayURL).append(">").append(displayURL).append("</a>").toString());
    addMouseListener(this);
  }
  public void setExtraHtmlTagString(String tags) {
    // Replaces the whole label text, putting the given tags before the link.
    setText(new StringBuffer("<html>").append(tags).append("<a href=").append(displayURL).append(">").append(displayURL).append("</a>").toString());
  }
  public void actionPerformed(ActionEvent ae) {
    // With a null URL no browser is opened, but mouseClicked still notifies the listeners.
    if(actionURL == null) return;
    BrowserControl.displayURL(actionURL);
  }
  public void setActionCommand(String cmd) {
    actionCmd = cmd;
  }
  public void mouseEntered(MouseEvent me) {
    setCursor(new Cursor(Cursor.HAND_CURSOR));
  }

  public void mouseExited(MouseEvent me) {
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  public void mouseReleased(MouseEvent me) {}

  public void mousePressed(MouseEvent me) {}

  public void mouseClicked(MouseEvent me) {
    // The command stays null until setActionCommand is called.
    ActionEvent ae = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,actionCmd);
    this.actionPerformed(ae);
    this.notifyListeners(ae);
  }
}
