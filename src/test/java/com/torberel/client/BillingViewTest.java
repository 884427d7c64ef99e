/*
 * Builds a BillingView over a plain map, then checks both ways: values already in the map show in
 * the labelled fields, and edits to text fields and combo boxes land in that same map. Fields are
 * found by the text of the JLabel tied to them, so a renamed label fails the test with "no field".
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The card billing fields of Create Order write what the user enters into the order's customer
 * data under the CreateOrder.BILLING_* keys that its checks read.
 */
public class BillingViewTest {

	@Test
	public void enteredBillingGoesIntoTheCustomerData() {
		// The asserts below read this very map, so the test passes only if the view writes into
		// the map it was handed.
		Map data = new HashMap();
		data.put(CreateOrder.BILLING_NAME, "Ann Lee");
		data.put(CreateOrder.BILLING_COUNTRY, "Canada");
		BillingView view = new BillingView(data);

		assertEquals("Ann Lee", field(view, "Name:").getText());
		assertEquals("Canada", ((JComboBox) labelled(view, "Country:")).getSelectedItem());

		// No action event follows setText, yet the map holds the value at the next assert, so the
		// view stores text as it changes.
		field(view, "City:").setText("Halifax");
		field(view, "Card Number:").setText("4111111111111111");
		((JComboBox) labelled(view, "State:")).setSelectedItem("NY");
		((JComboBox) labelled(view, "Country:")).setSelectedIndex(0);

		assertEquals("Halifax", data.get(CreateOrder.BILLING_CITY));
		assertEquals("4111111111111111", data.get(CreateOrder.BILLING_CREDIT_CARD_NUMBER));
		assertEquals("NY", data.get(CreateOrder.BILLING_STATE));
		assertEquals(BillingView.COUNTRY_ARRAY[0], data.get(CreateOrder.BILLING_COUNTRY));
		// an expiration not chosen yet stays empty, which the order's check refuses
		assertEquals("", data.get(CreateOrder.BILLING_CREDIT_CARD_EXPIRATION_MONTH));

		// Clearing a field stores "" under the key rather than keeping the old city.
		field(view, "City:").setText("");
		assertEquals("", data.get(CreateOrder.BILLING_CITY));
	}

	private static JTextField field(Container c, String label) {
		return (JTextField) labelled(c, label);
	}

	/**
	 * Searches only the direct children of c, and the first label with that text wins; its
	 * getLabelFor() is the field returned.
	 */
	private static Component labelled(Container c, String label) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof JLabel && label.equals(((JLabel) cs[i]).getText()))
				return ((JLabel) cs[i]).getLabelFor();
		}
		throw new AssertionError("no field " + label);
	}
}
