package com.torberel.client.album.flush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torberel.client.ImageProject;
import com.torberel.client.StartedProgram;
import com.torberel.client.TestLab;
import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Template Designer tab of the main window (needs a display).
 */
public class FullScreenDesignerTabTest {

	/**
	 * File > New Composite with no composite open, its dialog closed without creating: the
	 * designer stays without a canvas.
	 */
	@Test
	public void cancelledNewCompositeLeavesTheDesignerEmpty() throws Exception {
		final StartedProgram program = new StartedProgram(new String[0]);
		try {
			program.open(ImageProject.createProject("Designer Test", TestLab.install(), SystemPreferences.LOCAL_HOST, false));
			final FullScreenDesignerTab tab = program.main.getFullScreenDesignerTab();
			final int closedBefore = program.closed.size();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					program.main.getTabbedPane().setSelectedComponent(tab);
					// the New Composite dialog is modal; the program's dialog closer shuts it
					program.main.actionPerformed(new ActionEvent(program.main, ActionEvent.ACTION_PERFORMED, "newcomposite"));
				}
			});
			assertEquals("New Composite", program.closed.get(closedBefore));
			assertNull(tab.getTemplateDesigner().getDigitalCanvas());
		} finally {
			program.stop();
		}
	}
}
