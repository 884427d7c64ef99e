package com.torberel.client.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.client.webalbum.WebAlbumUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInHome;

/**
 * Registration's online check against the stand-in's licence server, which always refuses.
 */
public class RegistrationStandInTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * At start the program asks for its trial periods and registered components; the refusal
	 * leaves every product unregistered, in its trial.
	 */
	@Test
	public void onlineCheckLeavesTheProductsInTrial() throws Exception {
		StandInHome.run(tmp.getRoot(), OnlineCheck.class);
	}

	public static class OnlineCheck implements Callable {
		public Object call() throws Exception {
			StandInHome.point();
			String id = WebAlbumUtils.createPhotographerAccountNoEmail(false, "Ann", "Lee", "ann@studio.example",
					"Lee Studio", "5551234567", "1 Main St", "Springfield", "NY", "10001", "");
			Registration.setPhotographerID(id);
			Registration.setupRegisteredComponents(0);

			File log = StandInHome.data("licence.log");
			long until = System.currentTimeMillis() + 20000;
			while (!(log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8")
					.contains("get_registered_components")) && System.currentTimeMillis() < until)
				Thread.sleep(100);
			String asked = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			assertTrue(asked, asked.contains("refused check_online_product_trial_periods"));
			Thread.sleep(500);

			for (int i = 0; i < ProductInfo.getNumberOfProducts(); i++) {
				String name = ProductInfo.getByIndex(i).getProductName();
				assertFalse(name, Registration.isProductRegistered(name));
				assertEquals(name, Registration.DemoPeriodTimeLimit, Registration.productDemoPeriod(name));
			}
			return null;
		}
	}
}
