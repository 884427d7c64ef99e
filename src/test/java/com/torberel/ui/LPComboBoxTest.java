/*
 * Calls LPComboBox's renderer directly with a plain JList, without showing the box, to check how
 * each item's colours and separator border are chosen. For a colour, the item's own one comes
 * first, then the box's default, then the list's.
 */
package com.torberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;

import org.junit.Test;

public class LPComboBoxTest {

	/**
	 * Unselected and without focus, so the colours checked are the normal ones, not the selection
	 * colours.
	 */
	private Component render(LPComboBox combo, JList list, int index) {
		return combo.getRenderer().getListCellRendererComponent(list, combo.getItemAt(index), index, false, false);
	}

	@Test
	public void itemsTakeTheirOwnColoursThenTheDefaultsThenTheLookAndFeels() {
		LPComboBox combo = new LPComboBox();
		combo.addItem("All");
		combo.addItem("Ranking - 1");
		combo.addItem("Picks");
		JList list = new JList();

		// With three items getLastIndex is 2, so this sets index 1, the same item given red next.
		combo.setBackground(combo.getLastIndex() - 1, Color.lightGray);
		combo.setForeground(1, Color.red);
		assertEquals(Color.lightGray, render(combo, list, 1).getBackground());
		assertEquals(Color.red, render(combo, list, 1).getForeground());
		assertEquals(list.getBackground(), render(combo, list, 0).getBackground());

		combo.setDefaultBackground(Color.black);
		combo.setDefaultForeground(Color.white);
		assertEquals(Color.black, render(combo, list, 2).getBackground());
		assertEquals(Color.white, render(combo, list, 2).getForeground());
		assertEquals(Color.lightGray, render(combo, list, 1).getBackground());

		// Refilled items lose the colours of the old ones.
		combo.removeAllItems();
		// -1 shows the box holds no items once it is emptied.
		assertEquals(-1, combo.getLastIndex());
		combo.addItem("All");
		combo.addItem("Other");
		assertEquals(Color.black, render(combo, list, 1).getBackground());
	}

	@Test
	public void flaggedItemsDrawASeparatorLineUntilTheFlagsAreRemoved() {
		LPComboBox combo = new LPComboBox();
		combo.addItem("All");
		combo.addItem("Picks");
		combo.setIsSeparator(0, true);
		JList list = new JList();

		// A flagged item's separator line shows as a CompoundBorder on the rendered cell.
		assertTrue(((JComponent) render(combo, list, 0)).getBorder() instanceof CompoundBorder);
		assertFalse(((JComponent) render(combo, list, 1)).getBorder() instanceof CompoundBorder);
		// The closed box shows the selected item without its separator.
		assertFalse(((JComponent) combo.getRenderer().getListCellRendererComponent(list, "All", -1, false, false))
				.getBorder() instanceof CompoundBorder);

		combo.removeAllSeparators();
		assertFalse(((JComponent) render(combo, list, 0)).getBorder() instanceof CompoundBorder);
	}
}
