/*
 * Binds each billing and card input to one key of the caller's customerData map, which this panel
 * shares and never copies. The constructor stores the map before building the grid, because every
 * field and chooser reads its start value from it. Text fields write back only when edited.
 * Choosers write their shown item at once, so after construction the state, country, month and
 * year keys all hold a String even if the user touches nothing.
 */
package com.torberel.client;

import com.torberel.utils.SystemUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import layout.TableLayout;

/**
 * Card billing fields of a lab order. Every field writes its value into the customer data map
 * under its CreateOrder.BILLING_* key as the user types or chooses; values already in the map are
 * shown.
 */
public class BillingView extends JPanel {

	/** Countries to bill to; the first is the one that needs a state */
	public static String[] COUNTRY_ARRAY = {"United States", "Canada", "Mexico", "Puerto Rico", "United Kingdom",
			"Ireland", "Australia", "New Zealand", "Germany", "France", "Netherlands", "Belgium", "Switzerland",
			"Austria", "Italy", "Spain", "Portugal", "Sweden", "Norway", "Denmark", "Finland", "Japan",
			"South Africa", "Other"};

	private Map customerData = null;

	public BillingView(Map customerData) {
		this.customerData = customerData;
		buildDisplay();
	}

	private void buildDisplay() {
		double p = TableLayout.PREFERRED;
		// Odd columns and rows hold content and even ones are gaps. A constraint "c,r" is column
		// then row, and "1,3,7,3" spans columns 1 to 7 of row 3.
		double[][] size = {{5, p, 5, 150, 10, p, 5, TableLayout.FILL, 5},
				{5, p, 5, 22, 5, 22, 5, 22, 5, 22, 5, 22, 10, p, 5, 22, 5, 22, 5, 22, 5}};
		setLayout(new TableLayout(size));

		add(new JLabel("<html><b>Billing Address"), "1,1,7,1");
		addField("Name:", CreateOrder.BILLING_NAME, "1,3", "3,3,7,3");
		addField("Address:", CreateOrder.BILLING_ADDRESS_1, "1,5", "3,5,7,5");
		addField("", CreateOrder.BILLING_ADDRESS_2, "1,7", "3,7,7,7");
		addField("City:", CreateOrder.BILLING_CITY, "1,9", "3,9");

		String[] states = SystemUtils.getStateAbbreviations();
		// The empty first item lets no state be chosen. Without a stored state the chooser shows
		// "" and writes it to the map.
		String[] stateItems = new String[states.length + 1];
		stateItems[0] = "";
		System.arraycopy(states, 0, stateItems, 1, states.length);
		addCombo("State:", CreateOrder.BILLING_STATE, stateItems, "5,9", "7,9");
		addField("Postal Code:", CreateOrder.BILLING_POSTAL_CODE, "1,11", "3,11");
		// The country list has no blank item, so an empty map gets "United States", the first
		// entry.
		addCombo("Country:", CreateOrder.BILLING_COUNTRY, COUNTRY_ARRAY, "5,11", "7,11");

		add(new JLabel("<html><b>Credit Card"), "1,13,7,13");
		addField("Name on Card:", CreateOrder.BILLING_CREDIT_CARD_NAME, "1,15", "3,15,7,15");
		addField("Card Number:", CreateOrder.BILLING_CREDIT_CARD_NUMBER, "1,17", "3,17");
		addField("Security Code:", CreateOrder.BILLING_CREDIT_CARD_CVV2, "5,17", "7,17");

		// Index 0 is blank and the months are two digits: i=3 gives "03", i=11 gives "11".
		String[] months = new String[13];
		months[0] = "";
		for (int i = 1; i <= 12; i++) {
			months[i] = (i < 10) ? "0" + i : String.valueOf(i);
		}
		// This holds ten years: for current year Y, years[1] is Y and years[10] is Y+9.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String[] years = new String[11];
		years[0] = "";
		for (int i = 1; i < years.length; i++) {
			years[i] = String.valueOf(year + i - 1);
		}
		// A nested grid of two preferred cells with a 5 px gap keeps month and year in the single
		// 22 px row used by the other fields.
		JPanel expiry = new JPanel(new TableLayout(new double[][] {{p, 5, p}, {22}}));
		expiry.add(createCombo(CreateOrder.BILLING_CREDIT_CARD_EXPIRATION_MONTH, months), "0,0");
		expiry.add(createCombo(CreateOrder.BILLING_CREDIT_CARD_EXPIRATION_YEAR, years), "2,0");
		add(new JLabel("Expiration:"), "1,19");
		add(expiry, "3,19");
		addField("Phone:", CreateOrder.BILLING_PHONE, "5,19", "7,19");
	}

	private void addField(String label, final String key, String labelPos, String fieldPos) {
		final JTextField jtf = new JTextField();
		// A non-String value is shown through toString(). Once the field is edited, the map holds
		// the text as a String.
		Object value = customerData.get(key);
		if (value != null) {
			jtf.setText(value.toString());
		}
		// The listener is added after setText, so filling the field from the map writes nothing
		// back. Each of the three events stores the whole current text, not just the change.
		jtf.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent de) {
				customerData.put(key, jtf.getText());
			}
			public void removeUpdate(DocumentEvent de) {
				customerData.put(key, jtf.getText());
			}
			public void changedUpdate(DocumentEvent de) {
				customerData.put(key, jtf.getText());
			}
		});
		JLabel jl = new JLabel(label, JLabel.RIGHT);
		jl.setLabelFor(jtf);
		add(jl, labelPos);
		add(jtf, fieldPos);
	}

	private void addCombo(String label, String key, String[] items, String labelPos, String comboPos) {
		JComboBox combo = createCombo(key, items);
		JLabel jl = new JLabel(label, JLabel.RIGHT);
		jl.setLabelFor(combo);
		add(jl, labelPos);
		add(combo, comboPos);
	}

	/**
	 * A chooser showing the map's value, or the first item, which it writes into the map at once.
	 */
	private JComboBox createCombo(final String key, String[] items) {
		final JComboBox combo = new JComboBox(items);
		Object value = customerData.get(key);
		// On a non-editable JComboBox, setSelectedItem ignores a value that is not among the
		// items. A stored "Peru" therefore leaves the first item selected, and the next line
		// replaces "Peru" in the map with that item.
		if (value != null) {
			combo.setSelectedItem(value);
		}
		// This write comes before the listener is added, so it runs once per chooser and is not
		// echoed by the listener.
		customerData.put(key, (String) combo.getSelectedItem());
		combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				customerData.put(key, (String) combo.getSelectedItem());
			}
		});
		return combo;
	}
}
