/*
 * Extends Printable with a print variant that takes a Graphics2D directly instead of a Graphics.
 */
package com.torberel.utils;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

public interface Printable2D extends Printable {
	public abstract int print(Graphics2D graphics, PageFormat format, int pageIndex) throws PrinterException;
}
