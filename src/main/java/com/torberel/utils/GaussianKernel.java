package com.torberel.utils;

import java.awt.image.Kernel;

/**
 * A normalised Gaussian blur of the given radius (sigma = radius / 3), as two one-dimensional
 * kernels to apply one after the other.
 */
public class GaussianKernel {

	private float[] weights = null;

	/**
	 * @param radius at least 1; the kernels are 2 * radius + 1 long
	 */
	public GaussianKernel(int radius) {
		double sigma = radius / 3.0;
		weights = new float[2 * radius + 1];
		double sum = 0;
		for (int i = -radius; i <= radius; i++) {
			double w = Math.exp(-(i * i) / (2 * sigma * sigma));
			weights[i + radius] = (float) w;
			sum += w;
		}
		for (int i = 0; i < weights.length; i++) {
			weights[i] = (float) (weights[i] / sum);
		}
	}

	/**
	 * @return [0] the horizontal (2r+1)x1 kernel, [1] the vertical 1x(2r+1) kernel
	 */
	public Kernel[] separateKernel() {
		return new Kernel[] { new Kernel(weights.length, 1, weights), new Kernel(1, weights.length, weights) };
	}
}
