/*
 * Blurs a single bright pixel with the two one-dimensional kernels from GaussianKernel and checks
 * the size, symmetry and total weight of the spread.
 */
package com.torberel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import org.junit.Test;

/**
 * The drop-shadow blur: the separable Gaussian kernels run one after the other by CompositeOp.
 */
public class GaussianKernelTest {

	@Test
	public void shadowBlurSpreadsAPointEvenlyAndKeepsItsWeight() {
		// Radius 3 gives 2 × 3 + 1 = 7 taps: a row kernel first, then a column kernel.
		Kernel[] kernels = new GaussianKernel(3).separateKernel();
		assertEquals(7, kernels[0].getWidth());
		assertEquals(1, kernels[0].getHeight());
		assertEquals(1, kernels[1].getWidth());
		assertEquals(7, kernels[1].getHeight());

		BufferedImage img = new BufferedImage(21, 21, BufferedImage.TYPE_BYTE_GRAY);
		img.getRaster().setSample(10, 10, 0, 255);
		// CompositeOp applies the row pass and then the column pass, so the single point becomes a
		// 7 by 7 patch.
		BufferedImage out = new CompositeOp(new ConvolveOp(kernels[0]), new ConvolveOp(kernels[1])).filter(img, null);

		int sum = 0;
		for (int y = 0; y < 21; y++)
			for (int x = 0; x < 21; x++)
				sum += out.getRaster().getSample(x, y, 0);
		// each pass may drop a fraction of a unit per pixel
		assertTrue("weight kept: " + sum, sum > 255 - 56 && sum <= 255);
		int centre = out.getRaster().getSample(10, 10, 0);
		assertTrue(centre > out.getRaster().getSample(11, 10, 0));
		assertEquals(out.getRaster().getSample(8, 10, 0), out.getRaster().getSample(12, 10, 0));
		assertEquals(out.getRaster().getSample(10, 8, 0), out.getRaster().getSample(10, 12, 0));
		// Column 14 lies 4 pixels from the centre, beyond the radius of 3.
		assertEquals(0, out.getRaster().getSample(14, 10, 0));
	}
}
