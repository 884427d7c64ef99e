/*
 * Modal, non-resizable dialog for editing a line's size and colour with a live preview. Callers
 * pass a style to setLineStyle. showDialogPane builds a working copy in mTempLineStyle from that
 * style, or a default when none was given, and refreshes the controls. Choices from the size combo
 * box and the colour chooser are written into the working copy and redraw the preview.
 * getLineStyle returns the working copy, not mBaseLineStyle, and handleActionEvent routes actions
 * by their command string.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.LineStyle;
import com.torberel.core.ui.DialogPane;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowFormListener;
import com.torberel.core.ui.WindowPane;
import com.torberel.ui.LPColorChooser;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

public class LineStyleDialogPane extends DialogPane
{	
	private static final long serialVersionUID			= 1l;
	
	/**
	 * TTag strings are display captions, and CTag strings are action commands compared in
	 * handleActionEvent, including the OK and cancel commands handled for the colour chooser.
	 */
	private static String TTagLineStyleEditor			= "Line Style Editor";
	private static String TTagLineColorEditor			= "Line Color Editor";	
	private static String TTagSetLineSizeCbx			= "Size:";
	private static String TTagSetLineTintBtn			= "Tint:";
	private static String TTagLineViewerLbl				= "Line Preview:"; 
	private static String CTagSetLineSizeCbx			= "set-line-size";
	private static String CTagSetLineTintBtn			= "set-line-tint";
	private static String CTagSaveTintEditor			= "OK";
	private static String CTagDropTintEditor			= "cancel";

	private LineStyle mTempLineStyle;
	private LineStyle mBaseLineStyle;

	private JComboBox mSetLineSizeCbx					= null;
	private TintFacetButton mSetLineTintTsb				= null;
	private LPColorChooser mTintEditorDlg				= null;
	private JLabel mLineViewerLbl						= null;
	private LineStyleLabel mLineViewerLsl				= null;
	
	/**
	 * Number of entries in the size list; loadLineSizes fills it with 1 through this value, so
	 * there are 30 entries by default.
	 */
	private int mMaxLineSize							= 30;
	
	
	
	public LineStyleDialogPane(WindowFormListener windowViewListener, WindowPane parent, String ctag)
	{
		super(windowViewListener, parent, TTagLineStyleEditor);		
		construct(mMaxLineSize, ctag);
	}

	private void construct(int maxLineSize, String ctag)
	{
		// This only ever raises the limit; the constructor passes mMaxLineSize itself, so the
		// limit stays 30.
		if (maxLineSize > mMaxLineSize)
		{
			mMaxLineSize = maxLineSize;
		}

		this.setDialogPaneForeCTag(ctag);
		
		setResizable(false);
		setModal	(true);
	}
	
	
	// DialogPane
	protected void loadDialogPane(WindowForm baseWindowForm)
	{		
		// Border rows and columns frame the content: row 1 holds the preview caption, row 3 the
		// preview strip 80 units high, rows 5 and 7 the size and tint controls with their
		// captions, and columns 1 and 3 share the width with equal .5 weights.
		baseWindowForm.insertRow(0, WindowForm.kExternalBorder);
		baseWindowForm.insertRow(1, -2);
		baseWindowForm.insertRow(2, WindowForm.kCaptionsBorder);		
		baseWindowForm.insertRow(3, 80);
		baseWindowForm.insertRow(4, WindowForm.kInternalBorder);
		baseWindowForm.insertRow(5, -2);		
		baseWindowForm.insertRow(6, WindowForm.kInternalBorder);		
		baseWindowForm.insertRow(7, -2);		
		baseWindowForm.insertRow(8, WindowForm.kExternalBorder);		

		baseWindowForm.insertColumn(0, WindowForm.kExternalBorder);
		baseWindowForm.insertColumn(1, .5);
		baseWindowForm.insertColumn(2, WindowForm.kInternalBorder);
		baseWindowForm.insertColumn(3, .5);		
		baseWindowForm.insertColumn(4, WindowForm.kExternalBorder);		
		
		// size combobox
		mSetLineSizeCbx = baseWindowForm.loadCbxComponent(TTagSetLineSizeCbx, CTagSetLineSizeCbx, 
				"1,7", "1,5", 1);

		loadLineSizes();
		
		// tint button
		mSetLineTintTsb = baseWindowForm.loadTfbComponent(TTagSetLineTintBtn, CTagSetLineTintBtn, 
				"3,7", "3,5", 1);
		// This reads mTempLineStyle, so a style must already be set by setLineStyle or
		// showDialogPane before the pane is loaded.
		mSetLineTintTsb.updateTintStyle(mTempLineStyle.getLineTint());

		// line-viewer label
		mLineViewerLbl = baseWindowForm.loadLblComponent(TTagLineViewerLbl, "1,1,3,1", 0);
		mLineViewerLbl.setText(TTagLineViewerLbl);
		
		// line-viewer line-style-label
		mLineViewerLsl = baseWindowForm.loadLslComponent("", "1,3,3,3", 2);
		mLineViewerLsl.setBackground(Color.white);
		mLineViewerLsl.setForeground(Color.black);		
		mLineViewerLsl.setOpaque(true);
		mLineViewerLsl.setHorizontalAlignment(SwingConstants.CENTER);		
		mLineViewerLsl.setMaximumSize(mLineViewerLsl.getSize());
		mLineViewerLsl.setMinimumSize(mLineViewerLsl.getSize());	
		
		System.out.println("LineStyleDialog.loadDialogPane()");
	}

	protected void dropDialogPane()
	{
		// Releases the controls that updateDialogPane dereferences, so no refresh may run between
		// this and the next loadDialogPane.
		mLineViewerLsl					= null;
		mSetLineTintTsb					= null;
		mSetLineSizeCbx					= null;
	}

	public void hideDialogPane()
	{
		super.hideDialogPane();
	}
	
	public void showDialogPane()
	{    	
		// The working copy is rebuilt on every show, so edits left from an earlier showing are
		// discarded; with no base style a default LineStyle is used.
		if (mBaseLineStyle != null)
		{			
			mTempLineStyle					= new LineStyle(mBaseLineStyle);			
		}
		else
		{			
			mTempLineStyle					= new LineStyle();
		}
		
		updateDialogPane();
		super.showDialogPane();
	}


	public void handleActionEvent(ActionEvent event)
	{
		if (CTagSetLineSizeCbx.equals(event.getActionCommand()))
		{
			// The cast holds because loadLineSizes fills the combo box only with Float items.
			updateLineSize((Float)mSetLineSizeCbx.getSelectedItem());
		}		
		else if (CTagSetLineTintBtn.equals(event.getActionCommand()))
		{
			loadTintEditor();
		}		
		else if (CTagSaveTintEditor.equals(event.getActionCommand()))
		{
			// OK keeps the chooser's colour, while cancel leaves the working style's tint as it
			// was; both release the chooser.
			dropTintEditor(true);
		}
		else if (CTagDropTintEditor.equals(event.getActionCommand()))
		{			
			dropTintEditor(false);
		}
		else if (mDialogPaneForeCTag.equals(event.getActionCommand()))
		{
			System.out.println("mDialogPaneForeCTag");
		}
		else if (mDialogPaneBackCTag.equals(event.getActionCommand()))
		{
			System.out.println("mDialogPaneBackCTag");
		}		
	}

	private void updateLineSize(Float fontSize)
	{
		mTempLineStyle.setLineSize(fontSize);
		updateDialog();
	}
	
	private void updateLineTint()
	{		
		mTempLineStyle.setLineTint(mTintEditorDlg.getColor());
		updateDialog();
	}

	public void handleChangeEvent(ChangeEvent event)
	{		
	}
	
	protected void updateDialogPane()
	{
		for (int fontSizeIdx = 0; fontSizeIdx < mSetLineSizeCbx.getItemCount(); fontSizeIdx++)
		{
			// Exact float comparison: only a line size equal to one of the whole numbers
			// 1..mMaxLineSize selects an entry, so 2.5 matches nothing and the previous selection
			// stays.
			if (((Float)mSetLineSizeCbx.getItemAt(fontSizeIdx)).floatValue() == mTempLineStyle.getLineSize())
			{
				mSetLineSizeCbx.setSelectedIndex(fontSizeIdx);
				break;
			}
		}
		
		mLineViewerLsl.updateLineStyle(mTempLineStyle);
		mSetLineTintTsb.updateTintStyle(mTempLineStyle.getLineTint());
		this.invalidate();
	}
	
	private void loadLineSizes()
	{
		Float[] lineSizes = new Float[mMaxLineSize];
		for (int lineSizeIdx = 0; lineSizeIdx < mMaxLineSize; lineSizeIdx++)
		{
			lineSizes[lineSizeIdx] = new Float(lineSizeIdx+1);
		}
		
		for (int lineSizeIdx = 0; lineSizeIdx < lineSizes.length; lineSizeIdx++)
		{
			mSetLineSizeCbx.addItem(lineSizes[lineSizeIdx]);
		}
	}	
	
	private void loadTintEditor()
	{
		// The chooser is created only when none is open, so a second tint click while it is open
		// does nothing; this pane holds it until dropTintEditor releases it.
		if (null == mTintEditorDlg)
		{	
			mTintEditorDlg = new LPColorChooser(mSetLineTintTsb, TTagLineColorEditor, true, mDialogPaneListener, 
					mDialogPaneListener, mSetLineTintTsb.getBackground(), this, true, false, true);
		}
	}	

	private void dropTintEditor(boolean updateTint)
	{
		if (updateTint)
		{
			// Must run before the reference is cleared, because updateLineTint reads the colour
			// from mTintEditorDlg.
			updateLineTint();
		}
		
		mTintEditorDlg                  = null;
	}	
	
	
	public LineStyle getLineStyle()
	{
		return mTempLineStyle;
	}
	
	public void setLineStyle(LineStyle baseLineStyle)
	{
		mBaseLineStyle					= baseLineStyle;
		// Replaces the working copy at once, so unsaved edits are lost; the controls are refreshed
		// only when the pane has been loaded.
		mTempLineStyle					= new LineStyle(baseLineStyle);
		
		if (dialogPaneLoaded())
		{
			updateDialog();
		}
	}
}
