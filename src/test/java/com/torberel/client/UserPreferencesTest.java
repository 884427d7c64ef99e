/*
 * Drives Setup → Preferences against a started program with an open project. Each test opens the
 * dialog on the event thread, optionally edits a spinner, and presses Save & Close. It waits for
 * the dialog to close, then checks what was written: the stored preferences for the first two
 * tests, and the launcher settings file for the third.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;

import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;

import java.io.File;
import java.io.FileWriter;

import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Setup → Preferences with the program started and a project open: spinner changes are written
 * by Save & Close.
 */
public class UserPreferencesTest {

	@Test
	public void saveKeepsTheLowResSizeAndSlideShowTime() throws Exception {
		// Each test starts its own program and stops it in finally, so preferences written by one
		// test are read back only by that test's own asserts.
		StartedProgram program = new StartedProgram(new String[] {"Preferences"});
		try {
			program.open(ImageProject.createProject("Prefs", TestLab.install(), SystemPreferences.LOCAL_HOST, true));
			final ImageMain main = program.main;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The constructor alone shows the dialog, so it is queued with invokeLater;
					// invokeAndWait would block this thread until the modal dialog closed.
					new UserPreferences(main);
				}
			});
			final JDialog dialog = ProjectDialogsTest.waitForDialog("Preferences");
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((JSpinner) ProjectDialogsTest.find(dialog, JSpinner.class, null)).setValue(Integer.valueOf(700));
					JTree menu = (JTree) ProjectDialogsTest.find(dialog, JTree.class, null);
					for (int i = 0; i < menu.getRowCount(); i++)
						if ("SlideShow".equals(menu.getPathForRow(i).getLastPathComponent().toString()))
							menu.setSelectionRow(i);
					((JSpinner) ProjectDialogsTest.find(dialog, JSpinner.class, null)).setValue(Integer.valueOf(7));
				}
			});
			ProjectDialogsTest.click(dialog, "Save & Close");
			// Waits up to 50 × 100 ms, about 5 seconds, for Save & Close to hide the dialog before
			// reading anything back.
			for (int i = 0; i < 50 && dialog.isShowing(); i++)
				Thread.sleep(100);
			// Reloads before reading, so the asserts check what Save & Close stored rather than
			// values still held in memory.
			SystemPreferences.reloadPrefs();
			assertEquals(700, SystemPreferences.getLowResSize());
			assertEquals(7, SystemPreferences.getSlideShowTime());
		} finally {
			program.stop();
		}
	}

	@Test
	public void saveKeepsALowResQualityOf57Percent() throws Exception {
		StartedProgram program = new StartedProgram(new String[] {"Preferences"});
		try {
			program.open(ImageProject.createProject("Prefs", TestLab.install(), SystemPreferences.LOCAL_HOST, true));
			// Set before the dialog opens, so the dialog starts at 0.57 and an unchanged Save &
			// Close must write back the same fraction, within 0.001.
			SystemPreferences.setLowResResolution(0.57);
			final ImageMain main = program.main;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					new UserPreferences(main);
				}
			});
			JDialog dialog = ProjectDialogsTest.waitForDialog("Preferences");
			ProjectDialogsTest.click(dialog, "Save & Close");
			for (int i = 0; i < 50 && dialog.isShowing(); i++)
				Thread.sleep(100);
			SystemPreferences.reloadPrefs();
			assertEquals(0.57, SystemPreferences.getLowResResolution(), 0.001);
		} finally {
			program.stop();
		}
	}

	/**
	 * The launcher settings file gives the heap size as "-Xmx512m", with the lower-case unit the
	 * JVM also takes: Preferences opens with the memory spinner, and Save & Close writes the new
	 * size in the same form.
	 */
	@Test
	public void opensAndSavesTheHeapSizeWithALowerCaseUnit() throws Exception {
		StartedProgram program = new StartedProgram(new String[] {"Preferences"});
		File laxFile = new File(System.getProperty("user.home"), "Studio.lax");
		try {
			program.open(ImageProject.createProject("Prefs", TestLab.install(), SystemPreferences.LOCAL_HOST, true));
			FileWriter out = new FileWriter(laxFile);
			out.write("lax.nl.java.option.additional=-Xms32m -Xmx512m\n");
			out.close();
			// lax.dir points at the folder of the file just written, and application_name matches
			// its base name "Studio".
			System.setProperty("lax.dir", laxFile.getParent());
			System.setProperty("application_name", "Studio");
			// the heap size panel is offered to Web Start runs
			System.setProperty("javawebstart.version", "1.0");
			final ImageMain main = program.main;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					new UserPreferences(main);
				}
			});
			final JDialog dialog = ProjectDialogsTest.waitForDialog("Preferences");
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JSpinner memory = (JSpinner) ProjectDialogsTest.find(dialog, JSpinner.class, null);
					assertEquals(Integer.valueOf(512), memory.getValue());
					memory.setValue(Integer.valueOf(768));
				}
			});
			ProjectDialogsTest.click(dialog, "Save & Close");
			for (int i = 0; i < 50 && dialog.isShowing(); i++)
				Thread.sleep(100);
			// Only the -Xmx value changes from 512 to 768; -Xms32m and the option key must come
			// back as written.
			assertEquals("lax.nl.java.option.additional=-Xms32m -Xmx768m", FileUtils.readFileToString(laxFile).trim());
		} finally {
			// The properties are cleared even on failure, so later tests in the same JVM do not
			// see them.
			System.clearProperty("lax.dir");
			System.clearProperty("application_name");
			System.clearProperty("javawebstart.version");
			program.stop();
		}
	}
}
