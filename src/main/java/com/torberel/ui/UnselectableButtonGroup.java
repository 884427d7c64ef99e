/*
 * Keeps at most one added toggle button selected through clicks, while still letting the user
 * click the selected button off. When a button becomes selected, every other button is deselected;
 * deselecting a button changes nothing else.
 */
package com.torberel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JToggleButton;

/**
  * Unfortunanately a ButtonGroup only allows
  * radio buttons to behave this way.
  *
  */
public class UnselectableButtonGroup implements ActionListener {
	ArrayList list=new ArrayList();
	public UnselectableButtonGroup() {
	}
	public void add(JToggleButton box) {
		box.addActionListener(this);
		list.add(box);
	}
	public void actionPerformed(ActionEvent ae) {
		JToggleButton box=(JToggleButton) ae.getSource();
		if(!box.isSelected()) return;
		for(Iterator itr=list.iterator(); itr.hasNext();) {
			Object obj=itr.next();
			if(!box.equals(obj))
				((JToggleButton) obj).setSelected(false);
		}
	}
}
