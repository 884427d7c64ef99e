package com.torberel.client.webalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageProject;
import com.torberel.client.ProjectImages;
import com.torberel.client.StartedProgram;
import com.torberel.core.manage.order.MarketOrder;
import com.torberel.core.manage.order.MarketOrderList;
import com.torberel.core.manage.order.OrderManageConfigData;
import com.torberel.core.manage.order.OrderManageTool;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import standin.StandInHome;

/**
 * Storefront Order Automation on the stand-in's Miller's lab, in a home (and order ledger) of its own.
 */
public class MillersStorefrontOrderTest {

	@Rule
	public StandInHome standIn = new StandInHome();

	/**
	 * Order Management on a project of the stand-in's Miller's lab: Upload Orders builds the
	 * storefront order, not the main window's current order, sends it to Miller's with an ini of
	 * its prints and marks it sent.
	 */
	@Test
	public void orderManagementSendsTheStorefrontOrderToMillers() throws Exception {
		StartedProgram program = StorefrontStandInTest.startOnProject(new String[0], true);
		try {
			StorefrontStandInTest.buildStorefrontPreview(program);
			ImageProject p = program.main.getProject();
			ImageData current = ProjectImages.importImage(p, "IMG_9.jpg", Color.blue);
			// The main window's current order: three prints of IMG_9 in the first standard size;
			// the file list check later shows it was not sent.
			p.getOrder().updateQty(current, current.getDefaultOrderCropSet(), (ImageSize) p.getLab().getStandardPrintSizesList().get(0), 3);
			standIn.data("orders").mkdirs();
			Files.write(standIn.data("orders/9.order").toPath(),
					("event|1\n" + StorefrontStandInTest.ADDRESSES + "print|IMG_0.jpg|4x6=2=0=0\nprint|IMG_1.jpg|8x10=1=0=0\n").getBytes("UTF-8"));
			p.saveProject();
			// Saving runs in the background, so this waits until it is done before Order
			// Management reads the project.
			while (p.isProjectSaving())
				Thread.sleep(50);
			SystemPreferences.setUserStudioName("Lee Studio");
			SystemPreferences.setUserAccountNumber("12345");
			p.getLab().setPhotographerLabPW("labpw");
			p.getLab().setRememberLogin(true);
			OrderManageConfigData.setOMPref(OrderManageConfigData.ORDER_MANAGEMENT_ENABLED, "true");
			program.main.queryOrderManagementIfEnabled(true, true, true);
			final OrderManageTool tool = MarketOrderList.getOrderManageTool();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					tool.showSystemTool(false); // Order > Order Management
				}
			});
			MarketOrder order = StorefrontStandInTest.imported(tool.getMarketOrderList(), "9");
			tool.addCheckMarkedOrder(order); // its check box, then Upload Orders
			tool.kickOffUploadCheckMarkedItems();
			// Polls every 100 ms, at most 600 times, about a minute, for the upload to finish.
			for (int i = 0; i < 600 && !order.getOrderUploaded(); i++)
				Thread.sleep(100);
			assertTrue(order.getOrderUploaded());
			String[] files = standIn.data("millers/5001/files").list();
			// File.list gives no set order, so the names are sorted before comparing.
			Arrays.sort(files);
			assertEquals(Arrays.asList("1234567.ini", "IMG_0.jpg", "IMG_1.jpg"), Arrays.asList(files));
			String ini = new String(Files.readAllBytes(standIn.data("millers/5001/files/1234567.ini").toPath()));
			// (?s) lets .* cross line breaks; IMG_0 with size 4x6 and quantity 2 must come before
			// IMG_1 with 8x10 and quantity 1.
			assertTrue(ini, ini.matches("(?s).*IMG_0.jpg.*PrintSize1=4x6\\s+Qty1=2.*IMG_1.jpg.*PrintSize1=8x10\\s+Qty1=1.*"));
			assertTrue(new String(Files.readAllBytes(standIn.data("millers/5001/order.properties").toPath())).contains("state=complete"));
		}
		finally {
			program.main.dropOrderManageTool();
			program.stop();
		}
	}
}
