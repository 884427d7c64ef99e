package com.torberel.client.webalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageProject;
import com.torberel.client.ProjectImages;
import com.torberel.client.StartedProgram;
import com.torberel.client.TestLab;
import com.torberel.core.manage.order.MarketOrder;
import com.torberel.core.manage.order.MarketOrderList;
import com.torberel.core.manage.order.OrderManageConfigData;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.nio.file.Files;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import standin.StandInHome;

/**
 * Order Management made before a project is (a class of its own, for the order ledger of its
 * home): the project opened later is known to it, so an order of the new project's event is
 * imported.
 */
public class LaterProjectOrderTest {

	@Rule
	public StandInHome standIn = new StandInHome();

	@Test
	public void orderOfAProjectMadeAfterTheToolIsImported() throws Exception {
		final StartedProgram program = StorefrontStandInTest.startOnProject(new String[0]);
		try {
			SystemPreferences.setUserStudioName("Lee Studio");
			program.main.getLab().setPhotographerLabPW("labpw");
			OrderManageConfigData.setOMPref(OrderManageConfigData.ORDER_MANAGEMENT_ENABLED, "true");
			// The first query runs before the project exists, which is the case under test.
			program.main.queryOrderManagementIfEnabled(true, false, false);
			ImageProject p = ImageProject.createProject("Lee Party", TestLab.install());
			ImageData iData = ProjectImages.importImage(p.getProjectDir(), "IMG_0.jpg", Color.red);
			iData.iProj = p;
			p.addImage(iData);
			p.saveProject();
			// Saving runs in the background, so this polls every 50 ms until it is done before the
			// project is closed and opened again.
			while (p.isProjectSaving())
				Thread.sleep(50);
			SwingUtilities.invokeAndWait(new Runnable() { // New Project closes the open one first
				public void run() {
					program.main.closeProject();
				}
			});
			program.open(p);
			// Takes the first JTabbedPane found in the main window.
			final JTabbedPane tabs = (JTabbedPane) StorefrontStandInTest.find(program.main, JTabbedPane.class);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					tabs.setSelectedIndex(tabs.indexOfTab("Storefronts"));
				}
			});
			StorefrontStandInTest.buildStorefrontPreview(program);
			standIn.data("orders").mkdirs();
			Files.write(standIn.data("orders/9.order").toPath(),
					("event|1\n" + StorefrontStandInTest.ADDRESSES + "print|IMG_0.jpg|4x6=2=0=0\n").getBytes("UTF-8"));
			program.main.queryOrderManagementIfEnabled(false, true, false);

			MarketOrderList list = MarketOrderList.getOrderManageTool().getMarketOrderList();
			MarketOrder order = StorefrontStandInTest.imported(list, "9");
			assertTrue(standIn.data("orders/9.processed").exists());
			assertEquals(p.getProjectID(), order.getStudioProject().getProjectIden());
		}
		finally {
			program.main.dropOrderManageTool();
			program.stop();
		}
	}
}
