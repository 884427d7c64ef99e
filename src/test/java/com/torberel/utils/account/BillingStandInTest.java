package com.torberel.utils.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;

import standin.StandInHome;

/**
 * The account wizard's billing steps against the stand-in, which takes no payment: no plan is
 * offered and no coupon is valid.
 */
public class BillingStandInTest {

	@Rule
	public StandInHome standIn = new StandInHome();

	@Test
	public void billingAnswersUnpaid() throws Exception {
		RegistrationDataModel model = new RegistrationDataModel();
		assertNull(new StorefrontOptionsController(null, model).getAllStorefrontPricingPlans(null));
		PromotionModel coupon = new BillingInfoController(null, model).getCouponResponse("FREE100");
		assertFalse(coupon.isValidated());
		assertFalse(coupon.calculateDiscount(10f, 5f) != 0f);
	}
}
