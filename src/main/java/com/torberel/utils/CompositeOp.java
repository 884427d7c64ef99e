/*
 * Every query passes the source through the first operation with a null destination, so that
 * operation builds its own intermediate image, and only the second operation sees the caller's
 * destination or point.
 */
package com.torberel.utils;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

/**
 * Applies two image operations one after the other, e.g. the horizontal and the vertical pass of
 * a separable blur.
 */
public class CompositeOp implements BufferedImageOp {

	private BufferedImageOp first = null;
	private BufferedImageOp second = null;

	public CompositeOp(BufferedImageOp first, BufferedImageOp second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * The first pass gets a null destination and so returns a fresh intermediate image; only the
	 * second pass writes into dst.
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dst) {
		return second.filter(first.filter(src, null), dst);
	}

	public Rectangle2D getBounds2D(BufferedImage src) {
		// The bounds come from an empty image shaped like the first operation's output, so no
		// pixels are filtered.
		return second.getBounds2D(first.createCompatibleDestImage(src, null));
	}

	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
		return second.createCompatibleDestImage(first.createCompatibleDestImage(src, null), destCM);
	}

	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		return second.getPoint2D(first.getPoint2D(srcPt, null), dstPt);
	}

	/**
	 * Only the first operation's hints are returned.
	 */
	public RenderingHints getRenderingHints() {
		return first.getRenderingHints();
	}
}
