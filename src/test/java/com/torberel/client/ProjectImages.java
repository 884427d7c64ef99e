package com.torberel.client;

import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Builds images in a project folder the way an import does, from a 400x300 JPEG original of one
 * colour written beside the folder.
 */
public final class ProjectImages {

	private ProjectImages() {
	}

	/**
	 * ImageData imports the original, which writes the data file, and updateImages writes the
	 * low-res image and thumbnail into the folder.
	 */
	public static ImageData importImage(File projectDir, String name, Color color) throws Exception {
		ImageData iData = new ImageData(projectDir, name, original(projectDir, name, color), System.currentTimeMillis(), null);
		iData.updateImages();
		return iData;
	}

	/** Imports the original into the project, as the project's import does. */
	public static ImageData importImage(ImageProject p, String name, Color color) throws Exception {
		return p.importImage(original(p.getProjectDir(), name, color), name, System.currentTimeMillis(), true);
	}

	private static File original(File projectDir, String name, Color color) throws Exception {
		// Without a screen the low-res size cannot default to the screen's; 750 is its smallest
		// default.
		if (GraphicsEnvironment.isHeadless())
			SystemPreferences.setLowResSize(750);
		File originals = new File(projectDir.getParentFile(), "originals");
		originals.mkdirs();
		BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 400, 300);
		g.dispose();
		File original = new File(originals, name);
		ImageIO.write(bi, "jpg", original);
		return original;
	}

	/**
	 * True when the colours differ by at most 40 in each channel (JPEG is lossy).
	 */
	public static boolean near(Color expected, int rgb) {
		Color c = new Color(rgb);
		return Math.abs(c.getRed() - expected.getRed()) <= 40 && Math.abs(c.getGreen() - expected.getGreen()) <= 40
				&& Math.abs(c.getBlue() - expected.getBlue()) <= 40;
	}
}
