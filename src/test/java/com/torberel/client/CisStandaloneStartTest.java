package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.utils.SystemPreferences;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The stand-alone template designer edition (-Dtorberel.edition=cis-standalone) starts with the
 * designer's Save As PSD in its File menu, and its Preferences hold the PSD export options
 * (needs a display).
 */
public class CisStandaloneStartTest {

	@Test
	public void startsWithSaveAsPsd() throws Exception {
		System.setProperty("torberel.edition", "cis-standalone");
		StartedProgram program = new StartedProgram(new String[0]);
		try {
			assertTrue(program.closed.contains("Welcome To " + ImageMain.PROGRAM_NAME));
			JMenuBar bar = program.main.getJMenuBar();
			JMenu file = null;
			for (int m = 0; m < bar.getMenuCount(); m++)
				if ("File".equals(bar.getMenu(m).getText()))
					file = bar.getMenu(m);
			assertEquals("Save As PSD", file.getItem(4).getText());
		} finally {
			program.stop();
		}
	}

	/**
	 * Save & Close with an export DPI that is not a whole number keeps the stored DPI, saves the
	 * other preferences and closes the dialog.
	 */
	@Test
	public void saveWithADecimalExportDpiKeepsTheStoredDpi() throws Exception {
		System.setProperty("torberel.edition", "cis-standalone");
		StartedProgram program = new StartedProgram(new String[] {"Preferences"});
		try {
			program.open(ImageProject.createProject("Prefs", TestLab.install(), SystemPreferences.LOCAL_HOST, true));
			final int storedDpi = SystemPreferences.tdGetPhotoshopDPIValue();
			final ImageMain main = program.main;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					new UserPreferences(main);
				}
			});
			final JDialog dialog = ProjectDialogsTest.waitForDialog("Preferences");
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JTree menu = (JTree) ProjectDialogsTest.find(dialog, JTree.class, null);
					for (int i = 0; i < menu.getRowCount(); i++)
						if ("Photoshop Options".equals(menu.getPathForRow(i).getLastPathComponent().toString()))
							menu.setSelectionRow(i);
					((JTextField) ProjectDialogsTest.find(dialog, JTextField.class, null)).setText("72.5");
				}
			});
			ProjectDialogsTest.click(dialog, "Save & Close");
			for (int i = 0; i < 50 && dialog.isShowing(); i++)
				Thread.sleep(100);
			assertFalse(dialog.isShowing());
			SystemPreferences.reloadPrefs();
			assertEquals(storedDpi, SystemPreferences.tdGetPhotoshopDPIValue());
		} finally {
			program.stop();
		}
	}
}
