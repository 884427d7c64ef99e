/*
 * Drives LPColorChooser dialogs without a person by arming a Swing timer that clicks named buttons
 * once a chooser is showing, then checks the action commands and colours the listeners and the
 * chooser end up with. Each test arms the timer on the event thread just before building the
 * chooser. The timer's clicks then run as later events. A modal chooser's constructor blocks while
 * it shows, so its clicks run before the caller's assignment completes, and the listener sees the
 * stored chooser only if the OK event is delivered after that.
 */
package com.torberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class LPColorChooserTest {

	@Before
	public void needsADisplay() {
		// An assumption failure marks every test here as skipped, not failed, where no display
		// exists to show the dialogs.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	/**
	 * Depth-first search that returns the first button whose text matches exactly, or null when
	 * none does.
	 */
	private static AbstractButton find(Container c, String text) {
		Component[] comps = c.getComponents();
		for (int ct = 0; ct < comps.length; ct++) {
			if (comps[ct] instanceof AbstractButton && text.equals(((AbstractButton) comps[ct]).getText()))
				return (AbstractButton) comps[ct];
			if (comps[ct] instanceof Container) {
				AbstractButton b = find((Container) comps[ct], text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Clicks the buttons of the first showing chooser as soon as it shows.
	 */
	private static void clickWhenShown(final String[] buttons) {
		// Created without a listener so that the listener added next can reach the timer through
		// this final reference and stop it.
		final Timer timer = new Timer(50, null);
		timer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Window[] windows = Window.getWindows();
				for (int ct = 0; ct < windows.length; ct++) {
					if (windows[ct] instanceof LPColorChooser && windows[ct].isShowing()) {
						// Stopped before clicking, so a chooser that stays showing is not clicked
						// again on the next 50 ms tick.
						timer.stop();
						for (int b = 0; b < buttons.length; b++)
							find((Container) windows[ct], buttons[b]).doClick();
						return;
					}
				}
			}
		});
		timer.start();
	}

	/**
	 * Returns only after every event queued on the event thread before it has run, such as the
	 * events the timer's clicks posted.
	 */
	private static void flush() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void modalOkReachesTheCallerAfterItHasStoredTheChooser() throws Exception {
		final LPColorChooser[] holder = new LPColorChooser[1];
		final ArrayList seen = new ArrayList();
		final ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				seen.add(e.getActionCommand());
				seen.add(holder[0] == null ? null : holder[0].getColor());
			}
		};
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				clickWhenShown(new String[] { "OK" });
				holder[0] = new LPColorChooser(null, "Choose Color", true, listener, listener, new Color(10, 20, 30),
						null, true, false, true);
			}
		});
		flush();
		assertEquals("OK", seen.get(0));
		assertEquals(new Color(10, 20, 30), seen.get(1));
	}

	@Test
	public void transparentGivesAlphaZeroAndCancelGivesNoColour() throws Exception {
		final ArrayList seen = new ArrayList();
		final ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				seen.add(e.getActionCommand());
			}
		};
		final LPColorChooser[] holder = new LPColorChooser[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				clickWhenShown(new String[] { "Transparent", "OK" });
				holder[0] = new LPColorChooser(null, "Tint", false, listener, listener, Color.orange, null, true,
						true, true);
			}
		});
		// The chooser built here returns at once while it shows, so this pause lets the timer find
		// it and click before anything is checked.
		Thread.sleep(500);
		flush();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				clickWhenShown(new String[] { "Cancel" });
				holder[1] = new LPColorChooser(null, "Tint", false, listener, listener, Color.orange, null, true,
						true, true);
			}
		});
		Thread.sleep(500);
		flush();
		assertEquals(0, holder[0].getColor().getAlpha());
		// Masking with 0xffffff drops the alpha bits, so this shows that Transparent kept orange's
		// red, green and blue.
		assertEquals(Color.orange.getRGB() & 0xffffff, holder[0].getColor().getRGB() & 0xffffff);
		assertNull(holder[1].getColor());
		assertEquals("OK", seen.get(0));
		assertEquals("cancel", seen.get(1));
		assertTrue(!holder[1].isDisplayable());
	}
}
