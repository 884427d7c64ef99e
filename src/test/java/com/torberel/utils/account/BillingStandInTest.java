package com.torberel.utils.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberel.core.utils.WebServices;

import java.util.Map;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInHome;

/**
 * The account wizard's billing steps against the stand-in, which takes no payment: no plan is
 * offered, no coupon is valid and only skipping the storefront goes through.
 */
public class BillingStandInTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void billingAnswersUnpaid() throws Exception {
		StandInHome.run(tmp.getRoot(), Billing.class);
	}

	public static class Billing implements Callable {
		public Object call() throws Exception {
			StandInHome.point();
			RegistrationDataModel model = new RegistrationDataModel();
			model.setCustomerData("ChosenBillingPlan", "5");
			assertNull(new StorefrontOptionsController(null, model).getAllStorefrontPricingPlans(null));
			PromotionModel coupon = new BillingInfoController(null, model).getCouponResponse("FREE100");
			assertFalse(coupon.isValidated());
			assertFalse(coupon.calculateDiscount(10f, 5f) != 0f);

			// the wizard's plan sign-up: a paid plan is unpaid, skipping the storefront is taken
			WebServices ws = new WebServices(true);
			Map reply = ws.xmlPropertiesToMap(ws.postDocument("setup_initial_storefront_billing_plan", model.toXML()));
			assertEquals("false", reply.get("success"));
			assertTrue(((String) reply.get("errormessage")).length() > 0);
			model.setCustomerData("ChosenBillingPlan", "4");
			reply = ws.xmlPropertiesToMap(ws.postDocument("setup_initial_storefront_billing_plan", model.toXML()));
			assertEquals("true", reply.get("success"));
			return null;
		}
	}
}
