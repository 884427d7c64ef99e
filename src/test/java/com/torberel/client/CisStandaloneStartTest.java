package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.Test;

/**
 * The stand-alone template designer edition (-Dtorberel.edition=cis-standalone) starts with the
 * designer's Save As PSD in its File menu (needs a display).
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
}
