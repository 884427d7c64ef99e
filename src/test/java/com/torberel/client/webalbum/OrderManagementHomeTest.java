package com.torberel.client.webalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageProject;
import com.torberel.client.LabManager;
import com.torberel.client.StartedProgram;
import com.torberel.client.TestLab;
import com.torberel.core.StudioProfile;
import com.torberel.core.manage.order.MarketOrder;
import com.torberel.core.manage.order.MarketOrderLedgerList;
import com.torberel.core.manage.order.MarketOrderList;
import com.torberel.core.manage.order.OrderManageConfigData;
import com.torberel.core.manage.order.OrderManageTool;
import com.torberel.core.studio.StudioCatalogManager;
import com.torberel.core.system.LedgerOrderList;
import com.torberel.core.system.SystemOrder;
import com.torberel.core.system.SystemProject;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import standin.StandInHome;

/**
 * Order Management in a home (and order ledger) of its own.
 */
public class OrderManagementHomeTest {

	@Rule
	public StandInHome standIn = new StandInHome();

	/** Order Activity, shown before any order was imported, lists the project of the order imported then. */
	@Test
	public void orderActivityShownBeforeAnyOrderListsTheNextOne() throws Exception {
		StartedProgram program = StorefrontStandInTest.startOnProject(new String[0]);
		try {
			ImageProject p = program.main.getProject();
			p.saveProject(); // on disk, as the program's image import leaves it
			while (p.isProjectSaving())
				Thread.sleep(50);
			SystemPreferences.setUserStudioName("Lee Studio");
			program.main.getLab().setPhotographerLabPW("labpw");
			OrderManageConfigData.setOMPref(OrderManageConfigData.ORDER_MANAGEMENT_ENABLED, "true");
			program.main.queryOrderManagementIfEnabled(true, true, false); // its first pass finds no order
			final OrderManageTool tool = MarketOrderList.getOrderManageTool();
			for (int i = 0; i < 600 && tool.getStudioCatalog().getOrderLedger() == null; i++)
				Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					tool.showSystemTool(false); // Order > Order Management
					((AbstractButton) find(Window.getWindows(), "Show Order Activity")).doClick();
				}
			});
			StorefrontStandInTest.buildStorefrontPreview(program);
			standIn.data("orders").mkdirs();
			Files.write(standIn.data("orders/9.order").toPath(),
					("event|1\n" + StorefrontStandInTest.ADDRESSES + "print|IMG_0.jpg|4x6=2=0=0\n").getBytes("UTF-8"));
			tool.kickOffForcedUpdateAndClean(); // Refresh Order List
			StorefrontStandInTest.imported(tool.getMarketOrderList(), "9");
			final JTree[] ledger = new JTree[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					ledger[0] = (JTree) find(Window.getWindows(), null);
				}
			});
			assertEquals(1, ledger[0].getRowCount()); // the project's row
		}
		finally {
			program.main.dropOrderManageTool();
			program.stop();
		}
	}

	/** Clear Fulfilled Orders moves an imported and sent order out of Order Activity into the archive. */
	@Test
	public void clearFulfilledOrdersArchivesASentOrder() throws Exception {
		StartedProgram program = StorefrontStandInTest.startOnProject(new String[0]);
		try {
			ImageProject p = program.main.getProject();
			p.saveProject();
			while (p.isProjectSaving())
				Thread.sleep(50);
			SystemPreferences.setUserStudioName("Lee Studio");
			program.main.getLab().setPhotographerLabPW("labpw");
			OrderManageConfigData.setOMPref(OrderManageConfigData.ORDER_MANAGEMENT_ENABLED, "true");
			StorefrontStandInTest.buildStorefrontPreview(program);
			standIn.data("orders").mkdirs();
			Files.write(standIn.data("orders/9.order").toPath(),
					("event|1\n" + StorefrontStandInTest.ADDRESSES + "print|IMG_0.jpg|4x6=2=0=0\n").getBytes("UTF-8"));
			program.main.queryOrderManagementIfEnabled(true, true, false);
			final OrderManageTool tool = MarketOrderList.getOrderManageTool();
			MarketOrder order = StorefrontStandInTest.imported(tool.getMarketOrderList(), "9");
			final LedgerOrderList ledger = tool.getStudioCatalog().getOrderLedger();
			for (int i = 0; i < 600 && ledger.getChildCount(ledger.getRoot()) == 0; i++)
				Thread.sleep(100);
			order.setOrderUploaded(true); // as a sent upload leaves it
			final boolean[] cleared = new boolean[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() { // Clear Fulfilled Orders, confirmed
					cleared[0] = ledger.wipeLedger(tool.getStudioProjectManager(), tool.getStudioCatalog().getCatalogHome());
				}
			});
			assertTrue(cleared[0]);
			assertEquals(0, ledger.getChildCount(ledger.getRoot()));
		}
		finally {
			program.main.dropOrderManageTool();
			program.stop();
		}
	}

	/** A customer's note "Dog & cat" on an imported order is kept when the ledger is read and written again. */
	@Test
	public void orderNoteWithAnAmpersandIsKeptInTheLedger() throws Exception {
		StartedProgram program = StorefrontStandInTest.startOnProject(new String[0]);
		try {
			ImageProject p = program.main.getProject();
			p.saveProject();
			while (p.isProjectSaving())
				Thread.sleep(50);
			SystemPreferences.setUserStudioName("Lee Studio");
			program.main.getLab().setPhotographerLabPW("labpw");
			OrderManageConfigData.setOMPref(OrderManageConfigData.ORDER_MANAGEMENT_ENABLED, "true");
			StorefrontStandInTest.buildStorefrontPreview(program);
			standIn.data("orders").mkdirs();
			Files.write(standIn.data("orders/9.order").toPath(),
					("event|1\n" + StorefrontStandInTest.ADDRESSES + "print|IMG_0.jpg|4x6=2=0=0\n").getBytes("UTF-8"));
			program.main.queryOrderManagementIfEnabled(true, true, false);
			OrderManageTool tool = MarketOrderList.getOrderManageTool();
			StorefrontStandInTest.imported(tool.getMarketOrderList(), "9");
			LedgerOrderList ledger = tool.getStudioCatalog().getOrderLedger();
			for (int i = 0; i < 600 && ledger.getChildCount(ledger.getRoot()) == 0; i++)
				Thread.sleep(100);
			File home = tool.getStudioCatalog().getCatalogHome();
			File file = new File(home, "order-ledger.xml");
			// the order's note, as the storefront's order XML carries it
			String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			Files.write(file.toPath(), xml.replace("</market-order-item>", "<note>Dog &amp; cat</note></market-order-item>").getBytes("UTF-8"));
			ledger = new MarketOrderLedgerList(tool.getMarketOrderList());
			ledger.loadLedgerOrderList(tool.getStudioProjectManager(), home);
			assertTrue(ledger.saveLedgerOrderList(home));
			// the ledger written again reads as XML, the note as it came
			assertEquals("Dog & cat", XmlUtils.getDocument(file).getElementsByTagName("note").item(0).getTextContent());
		}
		finally {
			program.main.dropOrderManageTool();
			program.stop();
		}
	}

	/** An order archived by Clear Fulfilled Orders stays out of Order Activity once the ledger is read again. */
	@Test
	public void archivedOrderStaysOutOfOrderActivityAfterTheLedgerIsReadAgain() throws Exception {
		StartedProgram program = StorefrontStandInTest.startOnProject(new String[0]);
		try {
			ImageProject p = program.main.getProject();
			p.saveProject();
			while (p.isProjectSaving())
				Thread.sleep(50);
			StudioCatalogManager catalogs = new StudioCatalogManager();
			catalogs.setCatalog(program.main.getLab());
			final SystemProject project = catalogs.getProjectManager().openProject(p.getProjectID());
			File home = Files.createTempDirectory("ledger").toFile();
			LedgerOrderList ledger = new LedgerOrderList();
			SystemOrder sent = new SystemOrder() {{ setSystemProject(project); setOrderIden("19"); setOrderName("Lee"); }};
			assertTrue(ledger.addOrderToLedger(sent, home)); // imported
			sent.setOrderImported(true);
			sent.setOrderUploaded(true); // and sent
			assertTrue(ledger.wipeLedger(catalogs.getProjectManager(), home)); // Clear Fulfilled Orders
			ledger = new LedgerOrderList();
			ledger.loadLedgerOrderList(catalogs.getProjectManager(), home); // as at the next start
			assertTrue(ledger.addOrderToLedger(new SystemOrder() {{ setSystemProject(project); setOrderIden("20"); setOrderName("Lee"); }}, home));
			assertEquals(1, ledger.getChildCount(project)); // order 20 alone
		}
		finally {
			program.stop();
		}
	}

	/** With no project open, a lab's account and password entered as Edit Studio Information does are kept for it. */
	@Test
	public void labAccountEnteredWithNoProjectOpenIsSaved() throws Exception {
		StartedProgram program = new StartedProgram(new String[0]);
		try {
			TestLab.install();
			StudioCatalogManager catalogs = new StudioCatalogManager();
			catalogs.setCatalog(LabManager.getInstance().getLabInfo("9901"));
			StudioProfile profile = new StudioProfile(catalogs.catalog());
			profile.setStudioName("Lee Studio");
			profile.setAccountIden("77701");
			profile.setAccountPassword("pw77701");
			profile.saveProfile();
			LabManager.getInstance().resetAvailableLabs(); // read again, as at the next start
			assertEquals("77701", LabManager.getInstance().getLabInfo("9901").getPhotographerLabUserID());
			assertEquals("pw77701", LabManager.getInstance().getLabInfo("9901").getPhotographerLabPW());
		}
		finally {
			program.stop();
		}
	}

	/** The button of that tool tip, or with none the order ledger's tree, in the windows. */
	private static Component find(Component[] cs, String tip) {
		for (int i = 0; i < cs.length; i++) {
			if (tip == null ? cs[i] instanceof JTree && ((JTree) cs[i]).getModel() instanceof LedgerOrderList
					: cs[i] instanceof AbstractButton && tip.equals(((AbstractButton) cs[i]).getToolTipText()))
				return cs[i];
			Component c = cs[i] instanceof Container ? find(((Container) cs[i]).getComponents(), tip) : null;
			if (c != null)
				return c;
		}
		return null;
	}
}
