/*
 * Shows a non-modal, fixed-size dialog with an optional icon on the west side and an optional
 * centred message, placed relative to its owner through SwingUtils. A separate constructor instead
 * wraps any component in an ownerless dialog centred on the screen, with the modality chosen by
 * the caller. setMessage replaces the label text after the dialog is built.
 */
package com.torberel.ui;

import com.torberel.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
  *
  * A message dialog (meant to be modeless)
  * for displaying progress or information when
  * user input is unnecessary.
  *
  */
public class MessageDialog extends JDialog {
    /**
     * This stays null when msg is null or when the body constructor is used, and setMessage then
     * throws NullPointerException.
     */
    private JLabel label=null;
    public MessageDialog(Frame parent, String title, String msg, Icon icon) {
        this(parent,title,msg,icon,true);
    }
    /**
     * Passing false for setVisible lets the caller show the dialog later with showDialog().
     */
    public MessageDialog(Frame parent, String title, String msg, Icon icon, boolean setVisible) {
        super(parent, title, false);
        init(parent,msg,icon,setVisible);
    }
    public MessageDialog(Dialog parent, String title, String msg, Icon icon, boolean setVisible) {
        super(parent, title, false);
        init(parent,msg,icon,setVisible);
    }
    /**
     * Ownerless dialog showing body, centred on the screen; showDialog() makes it visible.
     */
    public MessageDialog(String title, boolean modal, JComponent body) {
        super((Frame) null, title, modal);
        ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(body, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
        setResizable(false);
    }
    public void showDialog() {
        setVisible(true);
    }
    public void hideDialog() {
        setVisible(false);
    }
    /**
     * pack() runs before positioning so SwingUtils places the dialog using its final size.
     */
    private void init(Window parent, String msg, Icon icon, boolean setVisible) {
        Container c=getContentPane();
        c.setLayout(new BorderLayout());
        if(icon!=null)
            c.add(new JLabel(icon),BorderLayout.WEST);
        if(msg!=null) {
            label=new JLabel(msg,JLabel.CENTER);
            c.add(label,BorderLayout.CENTER);
        }
        pack();
        setLocation(SwingUtils.getLocationRelativeTo(this, parent));
        setResizable(false);
        if(setVisible) {
            setVisible(true);
            repaint();
            repaint();
        }
    }
    public void setMessage(String msg) {
        label.setText(msg);
        repaint();
    }
}
