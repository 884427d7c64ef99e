/*
 * Text field for whole numbers whose document is a NumericDocument kept in step with the field's
 * minimum and maximum. Values are written and read through a US-locale NumberFormat, and
 * out-of-range setValue calls beep instead of changing the text. When both tick spacings are
 * positive, initialize also builds an undecorated popup holding a slider over the same range.
 * Moving the slider writes its value into the field, and the popup hides when it loses window
 * focus.
 */
package com.torberel.core.ui.common;

import com.torberel.core.document.common.DocumentEditListener;
import com.torberel.core.document.common.NumericDocument;

import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Document;

public class NumericField extends JTextField
{
	private static final long  serialVersionUID = 0l;

	private   static final Toolkit mSystemToolkit = Toolkit.getDefaultToolkit();

	/**
	 * Assigned by createDefaultModel while the JTextField constructor runs; it has no initializer,
	 * so that assignment is not overwritten with null when this class's field initializers run.
	 */
	private        NumericDocument mNumericDocument;
	private        int             mMinConstraint = Integer.MIN_VALUE;
	private        int             mMaxConstraint = Integer.MAX_VALUE;
	private        NumberFormat    mNumericFormat = null;
	private        JDialog         mGuideDialog = null;
	private        JSlider         mGuideSlider = null;
	private        DocumentEditListener mDocumentEditListener = null;

	private static class FieldListener extends WindowAdapter implements ChangeListener, FocusListener
	{
		final NumericField numericField;

		private FieldListener(NumericField field)
		{
			numericField = field;
		}

		/**
		 * Slider values skip the constraint check, since the slider is already bounded by the min
		 * and max given to initialize.
		 */
		public void stateChanged(ChangeEvent event)
		{
			numericField.setValue(numericField.mGuideSlider.getValue(), false);
		}

		public void windowLostFocus(WindowEvent e)
		{
			numericField.mGuideDialog.setVisible(false);
		}

		public void focusGained(FocusEvent e)
		{
		}

		/**
		 * Registered on the slider, so leaving the slider saves the pending edit through the
		 * listener, when one is set.
		 */
		public void focusLost(FocusEvent e)
		{
			if (numericField.mDocumentEditListener != null)
			{
				numericField.mDocumentEditListener.saveDocumentEdit();
			}
		}
	}

	public NumericField()
	{
		super(2);
		initialize(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, 10);
	}

	public NumericField(int data)
	{
		super(2);
		initialize(data, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, 10);
	}

	public NumericField(int data, int minConstraint, int maxConstraint, int minorTick, int majorTick)
	{
		initialize(data, minConstraint, maxConstraint, minorTick, majorTick);
	}

	private void initialize(int val, int min, int max, int minorTick, int majorTick)
	{
		mMaxConstraint = max;
		mMinConstraint = min;
		mNumericDocument.setMaxConstraint(max);
		mNumericDocument.setMinConstraint(min);
		// This replaces the two columns set by the shorter constructors; with the full int range
		// columnCnt returns 9.
		setColumns(columnCnt(min, max));
		mNumericFormat = NumberFormat.getNumberInstance(Locale.US);
		mNumericFormat.setParseIntegerOnly(true);
		setValue(val);
		if (minorTick > 0 && majorTick > 0)
		{
			FieldListener fieldListener = new FieldListener(this);

			mGuideSlider = new JSlider(min, max, val);
			mGuideSlider.setMajorTickSpacing(majorTick);
			mGuideSlider.setMinorTickSpacing(minorTick);
			mGuideSlider.addChangeListener(fieldListener);
			mGuideSlider.addFocusListener(fieldListener);

			mGuideDialog = new JDialog();
			mGuideDialog.setSize(100, 40);
			// Ticks are painted only when there are no more major ticks than the popup is wide in pixels.
			mGuideSlider.setPaintTicks(((long) max - min) / Math.max(minorTick, majorTick)
			                           <= mGuideDialog.getWidth());
			mGuideDialog.getContentPane().add(mGuideSlider);
			mGuideDialog.setUndecorated(true);
			mGuideDialog.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
			mGuideDialog.addWindowFocusListener(fieldListener);
		}
	}

	public void setDocumentEditListener(DocumentEditListener	documentEditListener)
	{
		mDocumentEditListener = documentEditListener;
	}

	public final JSlider slider()
	{
		return mGuideSlider;
	}

	public void setMaxConstraint(int maxConstraint)
	{
		mMaxConstraint = maxConstraint;
		mNumericDocument.setMaxConstraint(maxConstraint);
	}

	public void setMinConstraint(int minConstraint)
	{
		mMinConstraint = minConstraint;
		mNumericDocument.setMinConstraint(minConstraint);
	}

	protected Document createDefaultModel()
	{
		return mNumericDocument = new NumericDocument();
	}

	public int getValue()
	{
		int data = 0;
		try
		{
			// Text the format cannot parse from its start, such as an empty field, makes this beep
			// and return 0.
			data = mNumericFormat.parse(getText()).intValue();
		}
		catch (ParseException e)
		{
			mSystemToolkit.beep();
		}
		return data;
	}

	public void setValue(int value)
	{
		setValue(value, true);
	}

	public void setValue(int value, boolean enforceConstraints)
	{
		try
		{
			// Out-of-range values leave the current text unchanged. Formatting uses US grouping,
			// so 1234 is shown as 1,234, which parse reads back as 1234.
			if (enforceConstraints &&
			    (value <  mMinConstraint ||
			     value > mMaxConstraint))
			{
				mSystemToolkit.beep();
			}
			else
			{
				setText(mNumericFormat.format(value));
			}
		}
		catch (NumberFormatException nfe)
		{
			nfe.printStackTrace();
			mSystemToolkit.beep();
		}
	}

	private int columnCnt(int maxNumeric, int minNumeric)
	{
		int columnCnt = 0;
		// The order of the two bounds does not matter. For example, bounds -5 and 250 give 250,
		// which divides to 25 and then 2, so the method returns 2.
		int numeric   = Math.max(Math.abs(maxNumeric),
		                         Math.abs(minNumeric));
		while (numeric > 9)
		{
			numeric /= 10;
			++columnCnt;
		}
		return columnCnt;
	}

	public void showSlider()
	{
		// Requires the popup built in initialize, which exists only when both tick spacings were
		// positive. The field must also be showing for getLocationOnScreen, and the popup appears
		// 20 pixels below its top-left corner.
		mGuideSlider.setValue(mNumericDocument.getNumeric());
		mGuideDialog.setLocation(getLocationOnScreen().x, getLocationOnScreen().y + 20);
		mGuideDialog.setVisible(true);
	}
}
