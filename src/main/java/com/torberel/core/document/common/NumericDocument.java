package com.torberel.core.document.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document of a field that holds one integer, written with digits, an
 * optional leading minus sign and US grouping commas ("-1,234"). An edit is
 * refused when the text would stop being such a number, or when the number
 * is already out of the constraints and further typing can only move it
 * further out (a positive value above the maximum, a negative value below the
 * minimum). Values that are still too small, such as "1" on the way to "15"
 * with a minimum of 10, are let through.
 */
public class NumericDocument extends PlainDocument
{
	private static final long serialVersionUID = 0L;

	private int mMinConstraint = Integer.MIN_VALUE;
	private int mMaxConstraint = Integer.MAX_VALUE;

	public NumericDocument()
	{
	}

	public void setMinConstraint(int minConstraint)
	{
		mMinConstraint = minConstraint;
	}

	public void setMaxConstraint(int maxConstraint)
	{
		mMaxConstraint = maxConstraint;
	}

	/**
	 * Returns the number the text holds, 0 when it holds none yet ("" or "-").
	 */
	public int getNumeric()
	{
		try
		{
			Long numeric = parse(getText(0, getLength()));
			return (numeric == null) ? 0 : numeric.intValue();
		}
		catch (BadLocationException e)
		{
			return 0;
		}
	}

	public void insertString(int offset, String text, AttributeSet attributes)
		throws BadLocationException
	{
		if (text == null || text.length() == 0)
			return;

		StringBuffer result = new StringBuffer(getText(0, getLength()));
		result.insert(offset, text);

		if (isAcceptable(result.toString()))
			super.insertString(offset, text, attributes);
	}

	public void remove(int offset, int length)
		throws BadLocationException
	{
		StringBuffer result = new StringBuffer(getText(0, getLength()));
		result.delete(offset, offset + length);

		if (isAcceptable(result.toString()))
			super.remove(offset, length);
	}

	private boolean isAcceptable(String text)
	{
		int start = 0;

		if (text.startsWith("-"))
		{
			if (mMinConstraint >= 0)
				return false;
			start = 1;
		}

		for (int idx = start; idx < text.length(); idx++)
		{
			char c = text.charAt(idx);
			if (!Character.isDigit(c) && c != ',')
				return false;
		}

		Long numeric;
		try
		{
			numeric = parse(text);
		}
		catch (NumberFormatException e)
		{
			return false;	// too many digits for an int
		}

		if (numeric == null)
			return true;

		long value = numeric.longValue();

		if (value > 0 && value > mMaxConstraint)
			return false;
		if (value < 0 && value < mMinConstraint)
			return false;

		return true;
	}

	/**
	 * Returns the number in the text, null when it holds no digit.
	 */
	private static Long parse(String text)
	{
		StringBuffer digits = new StringBuffer();

		for (int idx = 0; idx < text.length(); idx++)
		{
			char c = text.charAt(idx);
			if (c != ',')
				digits.append(c);
		}

		String numeric = digits.toString();

		if (numeric.length() == 0 || numeric.equals("-"))
			return null;

		long value = Long.parseLong(numeric);

		if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE)
			throw new NumberFormatException(numeric);

		return Long.valueOf(value);
	}
}
