/*
 * Runs UploadOrder against the server that the StandInHome rule starts. The first test has the lab
 * reachable and checks that the zip lands byte for byte in the data folder and that the upload log
 * records it. The second closes the order socket and presses the offline dialog's buttons from the
 * test thread. Both tests need a display, since UploadOrder reports through dialogs.
 */
package com.torberel.utils.order;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.torberel.client.webalbum.StorefrontStandInTest;
import com.torberel.utils.LabPrintLab;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import standin.StandInHome;

/**
 * Create Lab Order's upload against the stand-in: the lab's address comes from the lab IP lookup,
 * and the order file sent over the lab socket arrives in the stand-in's data folder.
 */
public class UploadOrderStandInTest {

	@Rule
	public StandInHome standIn = new StandInHome();

	@Test
	public void labOrderArrivesAsFiles() throws Exception {
		// UploadOrder shows its progress in a dialog
		assumeFalse(GraphicsEnvironment.isHeadless());
		// A minimal lab document with only a name and an ID; 9901 is what the upload log shows as
		// lab=9901.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("lab");
		doc.appendChild(root);
		add(doc, root, LabPrintLab.LABNAME, "Test Lab");
		add(doc, root, LabPrintLab.LAB_ID, "9901");
		LabPrintLab lab = new LabPrintLab(doc);

		File dir = new File(System.getProperty("user.home"), "order");
		dir.mkdirs();
		File order = new File(dir, "Order1.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(order));
		zip.putNextEntry(new ZipEntry("order.xml"));
		zip.write("<order><image>IMG 1.jpg</image></order>".getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		// Kept to compare byte for byte with what the server stores.
		byte[] sent = Files.readAllBytes(order.toPath());

		JFrame parent = new JFrame();
		try {
			// run() is called directly, so the upload finishes on this thread before the files are
			// checked.
			new UploadOrder(lab, parent, order).run();
		}
		finally {
			parent.dispose();
		}

		assertArrayEquals(sent, Files.readAllBytes(standIn.data("lab-orders/1/order.zip").toPath()));
		String log = new String(Files.readAllBytes(standIn.data("lab-orders/uploads.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("started 1") && log.contains("lab=9901") && log.contains("completed 1"));
	}

	@Test
	public void tryAgainWhileTheLabServerIsOfflineTriesTheLabAgain() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("lab");
		doc.appendChild(root);
		add(doc, root, LabPrintLab.LABNAME, "Test Lab");
		add(doc, root, LabPrintLab.LAB_ID, "9901");
		File dir = new File(System.getProperty("user.home"), "order");
		dir.mkdirs();
		File order = new File(dir, "Order1.zip");
		Files.write(order.toPath(), "order".getBytes("UTF-8"));
		// The lab IP lookup still answers, but the order socket refuses connections.
		standIn.closeLabOrders();

		JFrame parent = new JFrame();
		try {
			UploadOrder upload = new UploadOrder(new LabPrintLab(doc), parent, order);
			// start() runs the upload on its own thread, so this one can press the dialog's
			// buttons.
			upload.start();
			Dialog offline = StorefrontStandInTest.waitForDialog("Lab server offline");
			assertTrue(StorefrontStandInTest.press(offline, "Try again"));
			// Waits up to 10 seconds for the first dialog to close, so the next wait finds the new
			// dialog and not the same one.
			for (int i = 0; i < 100 && offline.isShowing(); i++)
				Thread.sleep(100);
			// the lab is tried again and is still offline
			assertTrue(StorefrontStandInTest.press(StorefrontStandInTest.waitForDialog("Lab server offline"), "Cancel"));
			upload.join(30000);
			// Cancel ends the upload thread within the 30-second join.
			assertFalse(upload.isAlive());
		}
		finally {
			parent.dispose();
		}
		assertFalse(standIn.data("lab-orders/1/order.zip").exists());
	}

	private static void add(Document doc, Element parent, String tag, String text) {
		Element e = doc.createElement(tag);
		e.setTextContent(text);
		parent.appendChild(e);
	}
}
