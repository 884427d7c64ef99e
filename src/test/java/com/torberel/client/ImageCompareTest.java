/*
 * Tests how ImageCompare arranges images and how it draws them. getGrid maps an image count to
 * {rows, columns}: up to three images share one row, more fill a near-square grid. The second test
 * needs a display: it builds a compare window for a red and a green image on the event thread and
 * paints its content pane into an off-screen image. It then samples pixels to find each colour in
 * its own half.
 */
package com.torberel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.utils.ImageData;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageCompareTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void upToThreeImagesSitInOneRowMoreInANearSquareGrid() {
		assertArrayEquals(new int[] { 1, 1 }, ImageCompare.getGrid(1));
		assertArrayEquals(new int[] { 1, 2 }, ImageCompare.getGrid(2));
		assertArrayEquals(new int[] { 1, 3 }, ImageCompare.getGrid(3));
		// Four is the first count past one row, giving 2x2; five needs 2x3, and seven needs 3x3
		// since 2x3 holds only six.
		assertArrayEquals(new int[] { 2, 2 }, ImageCompare.getGrid(4));
		assertArrayEquals(new int[] { 2, 3 }, ImageCompare.getGrid(5));
		assertArrayEquals(new int[] { 3, 3 }, ImageCompare.getGrid(7));
	}

	@Test
	public void showsTheImagesSideBySide() throws Exception {
		// On a headless machine the test is skipped, not failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File project = tmp.newFolder("project");
		final ImageData red = ProjectImages.importImage(project, "RED.JPG", Color.red);
		final ImageData green = ProjectImages.importImage(project, "GREEN.JPG", Color.green);
		final ImageCompare[] compare = new ImageCompare[1];
		final BufferedImage[] shot = new BufferedImage[1];
		// invokeAndWait blocks until the window is built and painted, so shot[0] is filled before
		// the asserts read it.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				compare[0] = new ImageCompare(new ImageData[] { red, green }, null, false);
				Container c = compare[0].getContentPane();
				// validate lays out the children so they have sizes before paint draws them.
				c.validate();
				shot[0] = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = shot[0].createGraphics();
				c.paint(g);
				g.dispose();
			}
		});
		try {
			assertTrue(compare[0].isVisible());
			int w = shot[0].getWidth();
			// With the two images side by side, x = w/4 lies in the left half and 3w/4 in the
			// right; for w = 800 that is 200 and 600.
			int y = (int) (shot[0].getHeight() * 0.45);
			assertTrue(ProjectImages.near(Color.red, shot[0].getRGB(w / 4, y)));
			assertTrue(ProjectImages.near(Color.green, shot[0].getRGB(3 * w / 4, y)));
		} finally {
			// Disposed in finally so the window closes even when an assert fails.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					compare[0].dispose();
				}
			});
		}
	}
}
