/*
 * Checks how PromotionModel reads a promotion reply map: the validation flag, id and message, and
 * the negative amount calculateDiscount gives for each discount type, for a reply without one and
 * for a refused code.
 */
package com.torberel.utils.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

/**
 * The promotion code on the storefront billing step: the discount added to today's prorated fee.
 */
public class PromotionModelTest {

	/**
	 * Builds the reply map; a null type or value leaves that key out, as in a reply without a
	 * discount.
	 */
	private static PromotionModel reply(String success, String type, String value) {
		HashMap map = new HashMap();
		map.put("success", success);
		map.put("message", "<b>msg</b>");
		map.put("promotion_id", "P7");
		if (type != null) map.put("discount_type", type);
		if (value != null) map.put("discount_value", value);
		return new PromotionModel(map);
	}

	@Test
	public void validCodeGivesItsDiscount() {
		PromotionModel pm = reply("true", "percent", "25");
		assertTrue(pm.isValidated());
		assertEquals("P7", pm.getId());
		assertEquals("<b>msg</b>", pm.getMessage());
		// 25 percent of the second argument: 0.25 × 20 = 5, returned as -5.
		assertEquals(-5.0f, pm.calculateDiscount(30.0f, 20.0f), 0.001f);
	}

	@Test
	public void discountKinds() {
		assertEquals(-15.0f, reply("true", "amount", "15").calculateDiscount(30.0f, 20.0f), 0.001f);
		// An amount is taken as it stands (-15), while months multiply the first argument: 2 × 30
		// = 60.
		assertEquals(-60.0f, reply("true", "months", "2").calculateDiscount(30.0f, 20.0f), 0.001f);
		// a referral code validates without a discount
		assertEquals(0.0f, reply("true", null, null).calculateDiscount(30.0f, 20.0f), 0.001f);
		// A reply whose success is "false" gives no discount even with a type and value present.
		PromotionModel refused = reply("false", "amount", "15");
		assertFalse(refused.isValidated());
		assertEquals(0.0f, refused.calculateDiscount(30.0f, 20.0f), 0.001f);
	}
}
