/*
 * Runs the Proof Ordering wizard from start to finish against lab 5, whose lab file is copied into
 * the labs directory. It then polls files under the StandInHome rule's data folder for the order's
 * result. ProjectDialogsTest's helpers drive the wizard: each step clicks a button on the event
 * thread and waits for the queue to drain before the next button is looked up. The program is
 * stopped in finally even when an assertion fails.
 */
package com.torberel.client;

import static org.junit.Assert.assertTrue;

import com.torberel.client.proofing.Proofing;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import standin.StandInHome;

/**
 * Proof Ordering for a project on the stand-in's Miller's lab (lab 5, installed as Find Labs leaves
 * it) takes Miller's path: after the Miller's login the order is opened on Miller's pages, its files
 * arrive on Miller's socket and the order is marked complete.
 */
public class MillersOrderTest {

	@Rule
	public StandInHome standIn = new StandInHome();

	@Test
	public void proofOrderReachesMillers() throws Exception {
		final StartedProgram program = new StartedProgram(new String[] { "Proof Ordering", "Lab login" });
		try {
			// The lab file must be in place before resetAvailableLabs, so that getLabInfo("5") can
			// find the lab when the project is created.
			Files.copy(new File("stubs/standin/data/labs/5.zip/lab.xml").toPath(), new File(SystemPreferences.getLabLiteLabsDirectory(), "5.lab").toPath());
			LabManager.getInstance().resetAvailableLabs();
			ImageProject p = ImageProject.createProject("Millers", LabManager.getInstance().getLabInfo("5"), SystemPreferences.LOCAL_HOST, false);
			program.open(p);
			ImageData iData = ProjectImages.importImage(p, "IMG_1.jpg", Color.RED);
			p.addImportInstance(new ImportInstance(iData.getOriginalFile().getParentFile(), iData.getImportInstanceTimeStamp()));
			// Proofing is built later on the event thread, since the dialog it opens may block
			// whichever thread opens it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					new Proofing(program.main);
				}
			});
			JDialog dialog = ProjectDialogsTest.waitForDialog("Proof Ordering");
			ProjectDialogsTest.setText((JTextField) ProjectDialogsTest.find(dialog, JTextField.class, null), "Proofs");
			press(dialog, "Create Proof Order >");
			press(dialog, "Next >");
			press(dialog, "Next >");
			// The group combo is the first JComboBox on the page after two Next steps. It is set
			// on the event thread to the project's all-images group, so the one imported image is
			// in the order.
			final JComboBox groups = (JComboBox) ProjectDialogsTest.find(dialog, JComboBox.class, null);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					groups.setSelectedItem(program.main.getProject().getAllGroup());
				}
			});
			press(dialog, "Next >");
			press(dialog, "Upload through the Internet.");
			press(dialog, "Complete");
			JDialog login = ProjectDialogsTest.waitForDialog("Lab login");
			ProjectDialogsTest.setText((JTextField) ProjectDialogsTest.find(login, JTextField.class, null), "12345");
			ProjectDialogsTest.setText((JTextField) ProjectDialogsTest.find(login, JPasswordField.class, null), "pw");
			ProjectDialogsTest.click(login, "Log in");
			File order = standIn.data("millers/5001/order.properties");
			String state = "";
			// Polls up to 300 times at 100 ms, about 30 s. A missing order file reads as empty
			// text, so the loop goes on until the file exists and says complete.
			for (int i = 0; i < 300 && !state.contains("state=complete"); i++, Thread.sleep(100))
				state = order.exists() ? new String(Files.readAllBytes(order.toPath())) : "";
			// On failure the message is the order file's text as last read.
			assertTrue(state, state.contains("state=complete") && state.contains("proof=true"));
			assertTrue(standIn.data("millers/5001/files/IMG_1.jpg").exists());
			assertTrue(standIn.data("millers/5001/files/1234567.ini").exists());
		} finally {
			program.stop();
		}
	}

	/**
	 * Clicks through the helper, then runs an empty task with invokeAndWait, which returns only
	 * after the events queued before it, the click among them, are handled, so the wizard has
	 * moved to its next page.
	 */
	private static void press(JDialog dialog, String button) throws Exception {
		ProjectDialogsTest.click(dialog, button);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}
}
