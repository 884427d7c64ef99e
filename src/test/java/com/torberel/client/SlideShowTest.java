/*
 * Imports three one-colour images into a temporary project, then builds a SlideShow on the event
 * thread, paints its content pane into an offscreen image and steps it back and forth. The
 * assertions then check that the show is visible, fills its screen, shows red first, and wraps its
 * index at both ends.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SlideShowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsTheImagesFullScreenInTurnAndLoops() throws Exception {
		// The show opens a window, so the test is skipped without a display.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File project = tmp.newFolder("project");
		final ArrayList images = new ArrayList();
		images.add(ProjectImages.importImage(project, "RED.JPG", Color.red));
		images.add(ProjectImages.importImage(project, "GREEN.JPG", Color.green));
		images.add(ProjectImages.importImage(project, "BLUE.JPG", Color.blue));
		// One-element arrays carry results out of the Runnable, which can only capture final
		// locals.
		final SlideShow[] show = new SlideShow[1];
		final BufferedImage[] shot = new BufferedImage[1];
		final int[] steps = new int[4];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				show[0] = new SlideShow(images);
				Container c = show[0].getContentPane();
				shot[0] = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = shot[0].createGraphics();
				c.paint(g);
				g.dispose();
				// From index 0 of 3, previous wraps to 2, next wraps back to 0, and next again
				// gives 1.
				steps[0] = show[0].getCurrentIndex();
				show[0].previous();
				steps[1] = show[0].getCurrentIndex();
				show[0].next();
				steps[2] = show[0].getCurrentIndex();
				show[0].next();
				steps[3] = show[0].getCurrentIndex();
			}
		});
		try {
			assertTrue(show[0].isVisible());
			assertEquals(show[0].getGraphicsConfiguration().getBounds(), show[0].getBounds());
			assertTrue(ProjectImages.near(Color.red, shot[0].getRGB(shot[0].getWidth() / 2, shot[0].getHeight() / 2)));
			assertEquals(0, steps[0]);
			assertEquals(2, steps[1]);
			assertEquals(0, steps[2]);
			assertEquals(1, steps[3]);
		} finally {
			// Disposed on the event thread even when an assertion fails, so the window never
			// outlives the test.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					show[0].dispose();
				}
			});
		}
		assertFalse(show[0].isDisplayable());
	}
}
