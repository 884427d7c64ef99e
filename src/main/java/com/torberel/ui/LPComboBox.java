package com.torberel.ui;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Combo box whose items can each carry their own background and foreground colours, and whose
 * items can be flagged to draw a separator line beneath them. Items without colours of their own
 * use the default colours; a null default means the look and feel's colours.
 */
public class LPComboBox extends JComboBox {

	/**
	 * Null: the look and feel's list background.
	 */
	public static final Color DEFAULT_BACKGROUND_COLOR = null;

	/**
	 * Null: the look and feel's list foreground.
	 */
	public static final Color DEFAULT_FOREGROUND_COLOR = null;

	private Color defaultBackground = DEFAULT_BACKGROUND_COLOR;
	private Color defaultForeground = DEFAULT_FOREGROUND_COLOR;

	/**
	 * Item index to colour. The indices are those at the time the colour was set.
	 */
	private Map backgrounds = new HashMap();
	private Map foregrounds = new HashMap();
	private Set separators = new HashSet();

	public LPComboBox() {
		super();
		setRenderer(new LPComboBoxRenderer());
	}

	/**
	 * The combo box itself also takes a non-null colour, since the closed box paints the selected
	 * item in the box's own colours.
	 */
	public void setDefaultBackground(Color color) {
		defaultBackground = color;
		if (color != null)
			super.setBackground(color);
		repaint();
	}

	public void setDefaultForeground(Color color) {
		defaultForeground = color;
		if (color != null)
			super.setForeground(color);
		repaint();
	}

	public void setBackground(int index, Color color) {
		backgrounds.put(new Integer(index), color);
	}

	public void setForeground(int index, Color color) {
		foregrounds.put(new Integer(index), color);
	}

	public void setIsSeparator(int index, boolean isSeparator) {
		if (isSeparator)
			separators.add(new Integer(index));
		else
			separators.remove(new Integer(index));
	}

	public boolean isSeparator(int index) {
		return separators.contains(new Integer(index));
	}

	public void removeAllSeparators() {
		separators.clear();
	}

	/**
	 * -1 when the box is empty.
	 */
	public int getLastIndex() {
		return getItemCount() - 1;
	}

	/**
	 * The per-item colours belong to the removed items, so they go as well.
	 */
	public void removeAllItems() {
		super.removeAllItems();
		backgrounds.clear();
		foregrounds.clear();
	}

	Color getItemBackground(int index, Color lookAndFeel) {
		Color c = (Color) backgrounds.get(new Integer(index));
		if (c == null)
			c = defaultBackground;
		return c == null ? lookAndFeel : c;
	}

	Color getItemForeground(int index, Color lookAndFeel) {
		Color c = (Color) foregrounds.get(new Integer(index));
		if (c == null)
			c = defaultForeground;
		return c == null ? lookAndFeel : c;
	}

	/**
	 * Index -1 is the closed box, which shows the selected item; it takes that item's colours
	 * but never its separator.
	 */
	private class LPComboBoxRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			int item = (index == -1) ? getSelectedIndex() : index;
			if (!isSelected) {
				setBackground(getItemBackground(item, list.getBackground()));
				setForeground(getItemForeground(item, list.getForeground()));
			}
			if (index >= 0 && isSeparator(index)) {
				setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray), getBorder()));
			}
			return this;
		}
	}
}
