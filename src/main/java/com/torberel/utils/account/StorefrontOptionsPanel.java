/*
 * Builds a Swing panel where a user picks a storefront billing plan from radio buttons and enters
 * a storefront address, and reports each choice to a StorefrontOptionsController. The constructor
 * builds the whole display at once: pricing plans come from the controller as a map of plan ID to
 * a map of string attributes, and each enabled plan becomes a radio button whose HTML label is
 * built from those attributes. The saved plan and saved address are read from the controller to
 * set the initial state. Clicks, Enter in the address field and the Next or Save button all go
 * through actionPerformed, which maps each action command to a plan ID or a controller call. The
 * submit check runs on a background thread. When constructed in homepage-only mode, the plan
 * section is left out and only the address input and a centered save button are shown.
 */
package com.torberel.utils.account;

import com.torberel.ui.HyperLinkButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import layout.TableLayout;

public class StorefrontOptionsPanel extends JPanel implements ActionListener {
	protected Component parentComponent = null;

	/**
	 * The only editable input built here. Radio button handlers enable or disable it, and it sends
	 * the submit command when Enter is pressed.
	 */
	protected JTextField jtxtStorefrontAddress = null;
	/**
	 * When true, pricing plans are never fetched and no plan buttons are built. The optional
	 * spacer rows shrink to zero, the Back button is omitted and the submit button reads Save &
	 * Close.
	 */
	protected boolean bOnlyShowHomepageInputField = false;

	/**
	 * Supplies the pricing plans, saved plan and saved addresses, and receives the chosen plan ID
	 * plus submit, back and cancel requests.
	 */
	StorefrontOptionsController controller = null;

	/**
	 * Builds the full display inside the constructor, so the controller must be non-null and able
	 * to answer its getters before the panel exists. The address getters are called even in
	 * homepage-only mode.
	 */
	public StorefrontOptionsPanel(Container parent,
			StorefrontOptionsController theModel,
			boolean onlyShowHomepageSection) {
		parentComponent = parent;
		controller = theModel;
		bOnlyShowHomepageInputField = onlyShowHomepageSection;
		buildDisplay();
	}

	/**
	 * One column and two rows: a fixed 10-pixel gap, then the content panel in row 1 at its
	 * preferred size.
	 */
	private void buildDisplay() {
		// setup layout
		double size[][] = { { TableLayout.PREFERRED }, {10, TableLayout.PREFERRED } };
		setLayout(new TableLayout(size));
		JPanel storefrontPanel = getBillingAndHomepagePanel();
		add(storefrontPanel, "0,1");
	}

	/**
	 * Returns the complete content panel. First it turns the controller's plan map into label text
	 * and enabled flags, then it lays out the heading, plan buttons, address row, example row and
	 * button row in one TableLayout grid.
	 */
	private JPanel getBillingAndHomepagePanel() {
		String partnership1Description = "";
		String partnership2Description = "";
		String monthly1Description = "";
		String monthly2Description = "";
		String perImageDescription = "";
		boolean bPartnership1IsEnabled = true;
		boolean bPartnership2IsEnabled = true;
		boolean bMonthly1IsEnabled = true;
		boolean bMonthly2IsEnabled = true;
		boolean bPerImageIsEnabled = true;

		// Each plan is handled only if its ID key is present and all four attributes are non-null.
		// Otherwise its label stays empty and its enabled flag stays true, so its button is still
		// built, with no text.
		Map hMap = null;
		if (!bOnlyShowHomepageInputField) {
			hMap = controller.getAllStorefrontPricingPlans(this);
			if (hMap != null) {
				if (hMap.containsKey("5")) {
					HashMap billingInfo = (HashMap) hMap.get("5");
					String planName = (String) billingInfo.get("plan_name");
					String price = (String) billingInfo.get("monthly_fee");
					String promotion = (String) billingInfo.get("promotion");
					String enabled = (String) billingInfo.get("enabled");
					if (planName != null && price != null && promotion != null
							&& enabled != null) {
						bPartnership1IsEnabled = "true".equals(enabled);
						// Example: plan_name "Pro" and monthly_fee "19.95" give "<html>Pro
						// ($19.95/month)". With promotion "true", the green promotion markup is
						// appended.
						partnership1Description = new StringBuffer(
								"<html>").append(planName).append("  ($")
								.append(price).append("/month)").toString();
						partnership1Description = "true".equals(promotion) ? new StringBuffer(
								partnership1Description)
								.append(
										"<font size=3 color=green><strong>  ** Limited Time Promotion! **")
								.toString()
								: partnership1Description;
					}
				}
				if (hMap.containsKey("6")) {
					HashMap billingInfo = (HashMap) hMap.get("6");
					String planName = (String) billingInfo.get("plan_name");
					String price = (String) billingInfo.get("monthly_fee");
					String promotion = (String) billingInfo.get("promotion");
					String enabled = (String) billingInfo.get("enabled");
					if (planName != null && price != null && promotion != null
							&& enabled != null) {
						bPartnership2IsEnabled = "true".equals(enabled);
						partnership2Description = new StringBuffer(
								"<html>").append(planName).append("  ($")
								.append(price).append("/month)").toString();
						partnership2Description = "true".equals(promotion) ? new StringBuffer(
								partnership2Description)
								.append(
										"<font size=3 color=green><strong>  ** Limited Time Promotion! **")
								.toString()
								: partnership2Description;
					}
				}
				if (hMap.containsKey("2")) {
					HashMap billingInfo = (HashMap) hMap.get("2");
					String planName = (String) billingInfo.get("plan_name");
					String price = (String) billingInfo.get("monthly_fee");
					String promotion = (String) billingInfo.get("promotion");
					String enabled = (String) billingInfo.get("enabled");
					if (planName != null && price != null && promotion != null
							&& enabled != null) {
						bMonthly1IsEnabled = "true".equals(enabled);
						monthly1Description = new StringBuffer("<html>").append(
								planName).append("  ($").append(price).append(
								"/month)").toString();
						monthly1Description = "true".equals(promotion) ? new StringBuffer(
								monthly1Description)
								.append(
										"<font size=3 color=green><strong>  ** Limited Time Promotion! **")
								.toString()
								: monthly1Description;
					}
				}
				if (hMap.containsKey("7")) {
					HashMap billingInfo = (HashMap) hMap.get("7");
					String planName = (String) billingInfo.get("plan_name");
					String price = (String) billingInfo.get("monthly_fee");
					String promotion = (String) billingInfo.get("promotion");
					String enabled = (String) billingInfo.get("enabled");
					if (planName != null && price != null && promotion != null
							&& enabled != null) {
						bMonthly2IsEnabled = "true".equals(enabled);
						monthly2Description = new StringBuffer("<html>").append(
								planName).append("  ($").append(price).append(
								"/month)").toString();
						monthly2Description = "true".equals(promotion) ? new StringBuffer(
								monthly2Description)
								.append(
										"<font size=3 color=green><strong>  ** Limited Time Promotion! **")
								.toString()
								: monthly2Description;
					}
				}
				if (hMap.containsKey("1")) {
					HashMap billingInfo = (HashMap) hMap.get("1");
					String planName = (String) billingInfo.get("plan_name");
					String perImageFee = (String) billingInfo
							.get("per_image_fee");
					String promotion = (String) billingInfo.get("promotion");
					String enabled = (String) billingInfo.get("enabled");
					if (planName != null && perImageFee != null
							&& promotion != null && enabled != null) {
						// The per-image fee is a dollar string scaled to cents. A value that
						// cannot be parsed as a float throws NumberFormatException here.
						float floatImageFee = (Float.valueOf(perImageFee) * 100.0f);
						int intImageFee = (int) floatImageFee; // drop the
																// decimals to
																// show whole
																// cents
						bPerImageIsEnabled = "true".equals(enabled);
						// Example: per_image_fee "0.25" becomes 25.0f, then 25, giving "(25
						// cents/image)". For "0.055" the cast truncates 5.5 to 5.
						perImageDescription = new StringBuffer("<html>").append(
								planName).append("  (").append(intImageFee)
								.append(" cents/image)").toString();
						perImageDescription = "true".equals(promotion) ? new StringBuffer(
								perImageDescription)
								.append(
										"<font size=3 color=green><strong>  ** Limited Time Promotion! **")
								.toString()
								: perImageDescription;
					}
				}
			}
		}

		// setup the layout
		double f = TableLayout.FILL;
		double p = TableLayout.PREFERRED;
		double s_sp = 8.0;
		double s_sp2 = 1.0;
		double l_sp1 = 5.0;
		double l_sp2 = 20.0;
		double l_sp3 = 30.0;
		// In homepage-only mode these spacers are zeroed so the empty plan rows take no height.
		// l_sp3, row 3, keeps its 30 pixels.
		if (bOnlyShowHomepageInputField) {
			s_sp = s_sp2 = l_sp1 = 0;
		}

		// The row and column indices in every add() constraint below refer to these arrays.
		// Inserting or removing an entry shifts all later constraints. f is TableLayout's FILL.
		// Rows whose buttons are never added are PREFERRED and collapse to nothing.
		double size[][] = {
				{ 15.0, f, 45.0, 60.0, 50.0, 100.0, 50.0, 25.0, f, 30.0, f,
						15.0 },
				{ 10.0, 0, p, l_sp3, p, 14.0, p, l_sp1, p, 0.0, p, s_sp, p,
						l_sp1, p, 0.0, p, 0.0, p, s_sp, p, l_sp1, l_sp2, p,
						l_sp2, p, 7.0, p, l_sp2, p, l_sp2, 10.0, p, 15.0 } };
		// The grid has columns 0 to 11 and rows 0 to 33. For example, "3,8,10,8" places a plan
		// button across columns 3 to 10 of row 8, one column to the right of the section headings
		// in column 2.
		JPanel pnl1 = new JPanel(new TableLayout(size));
		JLabel jl = new JLabel("<html><font size=5><strong>Choose a Storefront Plan", JLabel.CENTER);
		if (!bOnlyShowHomepageInputField) {
			pnl1.add(jl, "1,2,10,2");
			// the text message at the top of the panel
			double labelSize[][] = { { TableLayout.PREFERRED, TableLayout.PREFERRED }, { TableLayout.PREFERRED } }; 
			JPanel labelPanel = new JPanel(new TableLayout(labelSize)); 
			JLabel jl1 = new JLabel("<html><font size=3>Please choose your storefront plan below.</strong> ");
			labelPanel.add(jl1, "0,0");
			HyperLinkButton linkButton = new HyperLinkButton(
					"Click here for detailed pricing info.",
					"http://www.acmephoto.example/website2/lpds_link_forwarder.php?p=storefront_plan_info");
			linkButton.setExtraHtmlTagString("<font size=3>");
			linkButton.setActionCommand("moreinfolinkclicked");
			labelPanel.add(linkButton, "1,0");
			pnl1.add(labelPanel, "1,4,10,4"); 

			// find out if there is a chosen plan saved
			String planID = controller.getChosenBillingPlan();

			// if there is a chosen plan then pre-check the right radio button
			ButtonGroup bGroup = new ButtonGroup();
			// radio buttons...
			// |------Partnership Plans-------|
			jl = new JLabel("<html><font size=3><strong>Acme Photo handles credit card processing");
			pnl1.add(jl, "2,6,10,6");
			// Buttons join bGroup in this order: partnership 1, partnership 2, monthly 1, monthly
			// 2, per-image, then no-plan. The fallback below relies on that order. Plan IDs are
			// "5", "6", "2", "7", "1" and "4" respectively.
			if (bPartnership1IsEnabled) {
				JRadioButton radioPartnershipPlan1 = new JRadioButton(
						partnership1Description);
				radioPartnershipPlan1.addActionListener(this);
				radioPartnershipPlan1.setActionCommand("radiopartnership1clicked");
				pnl1.add(radioPartnershipPlan1, "3,8,10,8");
				bGroup.add(radioPartnershipPlan1);
				// Besides pre-selecting, this branch also writes ID "5" back to the controller.
				// The other plan buttons only set their selection state.
				if ("5".equals(planID)) {
					radioPartnershipPlan1.setSelected(true);
					controller.setChosenBillingPlan("5");
				}
			}
			if (bPartnership2IsEnabled) {
				JRadioButton radioPartnershipPlan2 = new JRadioButton(
						partnership2Description);
				radioPartnershipPlan2.addActionListener(this);
				radioPartnershipPlan2.setActionCommand("radiopartnership2clicked");
				pnl1.add(radioPartnershipPlan2, "3,10,10,10");
				bGroup.add(radioPartnershipPlan2);
				// setSelected does not fire an ActionEvent, so pre-selecting a button here never
				// runs actionPerformed or updates the controller.
				radioPartnershipPlan2.setSelected("6".equals(planID));
			}
			// |------Monthly Subscription Plans-------|
			jl = new JLabel("<html><font size=3><strong>Studio handles credit card processing");
			pnl1.add(jl, "2,12,10,12");
			if (bMonthly1IsEnabled) {
				JRadioButton radioMonthlyPlan1 = new JRadioButton(
						monthly1Description);
				radioMonthlyPlan1.addActionListener(this);
				radioMonthlyPlan1.setActionCommand("radiomonthly1clicked");
				pnl1.add(radioMonthlyPlan1, "3,14,10,14");
				bGroup.add(radioMonthlyPlan1);
				radioMonthlyPlan1.setSelected("2".equals(planID));
			}
			if (bMonthly2IsEnabled) {
				JRadioButton radioMonthlyPlan2 = new JRadioButton(
						monthly2Description);
				radioMonthlyPlan2.addActionListener(this);
				radioMonthlyPlan2.setActionCommand("radiomonthly2clicked");
				pnl1.add(radioMonthlyPlan2, "3,16,10,16");
				bGroup.add(radioMonthlyPlan2);
				radioMonthlyPlan2.setSelected("7".equals(planID));
			}
			// |----- Per-Image Fee Plan -----------|
			if (bPerImageIsEnabled) {
				JRadioButton radioPerImagePlan = new JRadioButton(
						perImageDescription);
				radioPerImagePlan.addActionListener(this);
				radioPerImagePlan.setActionCommand("radioperimageclicked");
				pnl1.add(radioPerImagePlan, "3,18,10,18");
				bGroup.add(radioPerImagePlan);
				radioPerImagePlan.setSelected("1".equals(planID));
			}
			// |----- No Plan -----------|
			JRadioButton radioNoPlan = new JRadioButton(
					"Skip storefront for now");
			radioNoPlan.addActionListener(this);
			radioNoPlan.setActionCommand("radionoplanclicked");
			pnl1.add(radioNoPlan, "2,20,10,20");
			bGroup.add(radioNoPlan);
			// The no-plan button is always added, so the group always holds at least one button
			// when the empty-ID fallback runs.
			radioNoPlan.setSelected("4".equals(planID));

			// no saved plan: select the first available one
			if ("".equals(planID)) {
				// With no saved plan, the first button added is selected. Because setSelected
				// fires no action, its command is mapped to a plan ID by hand here, using the same
				// mapping as actionPerformed. For example, if partnership 1 is disabled, the first
				// element is partnership 2 and "6" is stored.
				Enumeration elements = bGroup.getElements();
				JRadioButton temp = (JRadioButton) elements.nextElement();
				temp.setSelected(true);
				String cmd = temp.getActionCommand();
				if ("radiopartnership1clicked".equals(cmd))
					controller.setChosenBillingPlan("5");
				else if ("radiopartnership2clicked".equals(cmd))
					controller.setChosenBillingPlan("6");
				else if ("radiomonthly1clicked".equals(cmd))
					controller.setChosenBillingPlan("2");
				else if ("radiomonthly2clicked".equals(cmd))
					controller.setChosenBillingPlan("7");
				else if ("radioperimageclicked".equals(cmd))
					controller.setChosenBillingPlan("1");
				else if ("radionoplanclicked".equals(cmd))
					controller.setChosenBillingPlan("4");
			}
		}

		// |--------Photographer Storefront Address Input Section-----------|
		String str = "<html><font size=3>Please enter your storefront address for online events and hosted albums. The address<p>you select will apply to both the weddingsite and photosite domains.";
		jl = new JLabel(str, JLabel.CENTER);
		pnl1.add(jl, "1,23,10,23");
		jl = new JLabel("<html><font size=3><strong>Storefront Address:</strong>",
				JLabel.RIGHT);
		pnl1.add(jl, "1,25,3,25");
		jl = new JLabel("<html><font size=3>www.",
				JLabel.RIGHT);
		pnl1.add(jl, "4,25");
		String tmp = "";
		// A saved storefront homepage is used as typed. Only the fallback website value is cut
		// down to a subdomain by the tokenizer below.
		if (!"".equals(controller.getChosenStorefrontHomepage())) {
			tmp = controller.getChosenStorefrontHomepage();
		} else if (!"".equals(controller.getChosenPhotographerWebsite())) {
			tmp = controller.getChosenPhotographerWebsite();
			if ("".equals(tmp)) {
				// no website of their own, so fall back to the saved storefront homepage
				String savedPagename = controller
						.getChosenStorefrontHomepage();
				if (savedPagename != null && !"".equals(savedPagename)) {
					tmp = savedPagename;
				}
			}
			StringTokenizer st = new StringTokenizer(tmp, ".");
			if (st.countTokens() == 3) {
				st.nextToken(); //we can throw away the token, which would be www
				tmp = st.nextToken();
			} else if (st.countTokens() == 2) {
				tmp = st.nextToken();
			} else {
				tmp = "";
			}
		}
		// The field starts enabled even when the no-plan button was pre-selected. Only a later
		// click on that button disables it.
		jtxtStorefrontAddress = new JTextField(tmp);
		// Pressing Enter sends the same command as the submit button.
		jtxtStorefrontAddress.setActionCommand("storefrontoptionssubmitted");
		jtxtStorefrontAddress.addActionListener(this);
		pnl1.add(jtxtStorefrontAddress, "5,25,6,25");
		jl = new JLabel("<html><font size=3>.photosite.example",
				JLabel.LEFT);
		pnl1.add(jl, "7,25,9,25");
		jl = new JLabel(
				"<html><font size=3 color=gray><strong><i>Example</i> Address:</strong>",
				JLabel.RIGHT);
		pnl1.add(jl, "1,27,3,27");
		jl = new JLabel(
				"<html><font size=3 color=gray>www.",
				JLabel.RIGHT);
		pnl1.add(jl, "4,27");
		// A read-only, disabled sample that shows the expected address format. Its value is never
		// read.
		JTextField jtxtTemp = new JTextField("mystudio");
		jtxtTemp.setEditable(false);
		jtxtTemp.setEnabled(false);
		pnl1.add(jtxtTemp, "5,27,6,27");
		jl = new JLabel(
				"<html><font size=3 color=gray>.photosite.example",
				JLabel.LEFT);
		pnl1.add(jl, "7,27,9,27");
		HyperLinkButton linkButton = new HyperLinkButton(
				"(view)",
				"http://www.mystudio.photosite.example");
		linkButton.setExtraHtmlTagString("<font size=3>");
		linkButton.setHorizontalAlignment(SwingConstants.CENTER);
		pnl1.add(linkButton, "10,27");
		linkButton = new HyperLinkButton(
				"&gt;&gt; Learn More About the Benefits of an Acme Photo Storefront &lt;&lt;",
				"http://www.acmephoto.example/website2/lpds_link_forwarder.php?p=storefront_benefits");
		linkButton.setExtraHtmlTagString("<font size=3>");
		linkButton.setHorizontalAlignment(SwingConstants.CENTER);
		pnl1.add(linkButton, "1,29,10,29");

		// create the buttons panel
		double btnSize[][] = { { TableLayout.PREFERRED, TableLayout.FILL,
				TableLayout.PREFERRED }, { TableLayout.FILL } };
		double storefront[][] = { { .5, TableLayout.PREFERRED, .5 }, { TableLayout.FILL } };
		// The homepage-only layout puts the single button in the middle column between two
		// half-width fill columns, which centers it. The other layout keeps Back at the left and
		// Next at the right.
		JPanel btnPnl = new JPanel(new TableLayout(
				bOnlyShowHomepageInputField ? storefront : btnSize));

		// add buttons to the panel
		JButton jbtn = new JButton("<html><font size=4>&lt;&nbsp;Back");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("backbutton");
		if (!bOnlyShowHomepageInputField) {
			btnPnl.add(jbtn, "0,0"); // only show back button when the plan
										// choices are shown
		}
		str = (bOnlyShowHomepageInputField ? "<html><font size=4>Save & Close"
				: "<html><font size=4>Next >");
		jbtn = new JButton(str);
		jbtn.addActionListener(this);
		jbtn.setActionCommand("storefrontoptionssubmitted");
		// The column index depends on the layout chosen above: column 1 is the center of the
		// three-column storefront layout, and column 2 is the right edge of btnSize.
		btnPnl.add(jbtn, bOnlyShowHomepageInputField ? "1,0" : "2,0");
		pnl1.add(btnPnl, "1,32,10,32"); // add button panel to main panel

		return pnl1;
	}

	/**
	 * Shows a Try Again / Cancel dialog. A non-null header replaces the whole default message, and
	 * the error text is appended to it. Choosing Try Again only closes the dialog. Cancel, or
	 * closing the dialog, which returns -1, calls controller.cancel().
	 */
	protected void showConnectionError(String headerString, String error) {
		String msg = new StringBuffer(
				"<html>There was a problem connecting to the Acme Photo <p>server. Please wait a few seconds and try again. If<p>this problem persists please report the follow error <p>to Acme Photo:<p><p>")
				.append(error).toString();
		if (headerString != null)
			msg = new StringBuffer(headerString).append(error).toString();
		String[] options = { "Try Again", "Cancel and Close Program" }; // set
																		// buttons
																		// text
		int n = JOptionPane.showOptionDialog(this, msg, "Error",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
				options, options[0]); // show option box, returns 0 for yes and
										// 1 for no.

		if (n == 0) // if they clicked the try again button
		{
			return;
		}
		controller.cancel();
	}

	/**
	 * Dispatches on the action command string. The address field and the submit button share
	 * "storefrontoptionssubmitted". Each plan button stores its plan ID in the controller, and all
	 * plan buttons except no-plan re-enable the address field. Unknown commands and a null command
	 * do nothing.
	 */
	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if (cmd == null)
			return;
		if (cmd.equals("storefrontoptionssubmitted")) {

			// The input check runs off the event dispatch thread so the UI stays responsive while
			// the controller works. The wait cursor is shown until the check returns.
			new Thread() {
				public void run() {
					StorefrontOptionsPanel.this.setCursor(new Cursor(
							Cursor.WAIT_CURSOR));
					controller
							.checkStorefrontInfoInput(StorefrontOptionsPanel.this);
					StorefrontOptionsPanel.this.setCursor(new Cursor(
							Cursor.DEFAULT_CURSOR));
				}
			}.start();
		}

		else if (cmd.equals("backbutton")) {
			// Navigation is left to the controller. No state on this panel is changed.
			controller.goBack();
		}

		else if (cmd.equals("radiopartnership1clicked")) {
			// make sure the textfield is enabled
			jtxtStorefrontAddress.setEnabled(true);
			jtxtStorefrontAddress.setEditable(true);
			controller.setChosenBillingPlan("5"); // set chosen plan ID
		}

		else if (cmd.equals("radiopartnership2clicked")) {
			// make sure the textfield is enabled
			jtxtStorefrontAddress.setEnabled(true);
			jtxtStorefrontAddress.setEditable(true);
			controller.setChosenBillingPlan("6"); // set chosen plan ID
		}

		else if (cmd.equals("radiomonthly1clicked")) {
			// make sure the textfield is enabled
			jtxtStorefrontAddress.setEnabled(true);
			jtxtStorefrontAddress.setEditable(true);
			controller.setChosenBillingPlan("2"); // set chosen plan ID
		}

		else if (cmd.equals("radiomonthly2clicked")) {
			// make sure the textfield is enabled
			jtxtStorefrontAddress.setEnabled(true);
			jtxtStorefrontAddress.setEditable(true);
			controller.setChosenBillingPlan("7"); // set chosen plan ID
		}

		else if (cmd.equals("radioperimageclicked")) {
			// make sure the textfield is enabled
			jtxtStorefrontAddress.setEnabled(true);
			jtxtStorefrontAddress.setEditable(true);
			controller.setChosenBillingPlan("1"); // set chosen plan ID
		}

		else if (cmd.equals("radionoplanclicked")) {
			// make sure the textfield is disabled since we skipped the site
			// stuff for now
			jtxtStorefrontAddress.setEnabled(false);
			jtxtStorefrontAddress.setEditable(false);
			// Choosing no plan disables the address field, and the next plan button clicked turns
			// it back on.
			controller.setChosenBillingPlan("4"); // set chosen plan ID
		}
	}
}
