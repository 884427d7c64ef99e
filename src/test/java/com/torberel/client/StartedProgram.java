package com.torberel.client;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Assume;

/**
 * Starts the program's main window in the current home, as Launcher does; the test is skipped
 * without a display. A timer closes the modal dialogs the start opens (account wizard, welcome
 * screen) and any other modal dialog whose title is not one the test works with, and notes the
 * titles it closed.
 */
public final class StartedProgram {

	private final Timer closer;

	public final ImageMain main;

	/** The titles of the dialogs closed, in the order they showed. */
	public final List closed = Collections.synchronizedList(new ArrayList());

	public StartedProgram(String[] keepTitles) {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final List keep = Arrays.asList(keepTitles);
		// a dialog is closed a tick after it is first seen showing: closed at once, a modal dialog
		// shown from the main thread can leave that thread waiting for good
		final Set seen = new HashSet();
		closer = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++) {
					if (windows[i] instanceof JDialog && windows[i].isShowing() && ((JDialog) windows[i]).isModal()
							&& !keep.contains(((JDialog) windows[i]).getTitle()) && !seen.add(windows[i])) {
						closed.add(((JDialog) windows[i]).getTitle());
						windows[i].dispose();
						seen.remove(windows[i]);
					}
				}
			}
		});
		closer.start();
		main = new ImageMain();
	}

	/**
	 * Opens the project in the main window, as the Open Project window does.
	 */
	public void open(final ImageProject p) throws Exception {
		final String[] host = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				host[0] = main.openProject(p);
			}
		});
		if (host[0] != null && !"".equals(host[0]))
			throw new AssertionError("project held by " + host[0]);
	}

	public void stop() throws Exception {
		closer.stop();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (main.getProject() != null)
					main.closeProject();
				main.dispose();
			}
		});
		ImageMain.mainImageMain = null;
	}
}
