package com.torberel.core.ui.common;

import com.torberel.core.design.common.TextStyle;
import com.torberel.core.ui.DialogPane;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowFormListener;
import com.torberel.core.ui.WindowPane;
import com.torberel.ui.LPColorChooser;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;

/**
 * The TextStyleDialogPane is a modal dialog window that lets the user edit a
 * text style: font name, font size, font tint and the bold and italic faces,
 * with a preview line of the resulting style.
 */
public class TextStyleDialogPane extends DialogPane
{
	//Declare Serial Version ID
	private static final long serialVersionUID = 0L;
	
	//Declare the WindowDialog Internal Titles
	private static String TTagTextStyleEditor = "Text Style Editor";
	/**
	 * Window title of the colour chooser that loadTintEditor opens for the font tint.
	 */
	private static String TextTintFacetEditor = "Text Color Editor";
	
	//Declare Language Dependent Text Constants
	private static String TextSetFontNameCbx  = "Font:";
	private static String TextSetFontSizeCbx  = "Size:";
	private static String TextSetFontTintBtn  = "Tint:";
	
	private static String TextFontBoldFaceChk = "Bold";
	private static String TextFontItlcFaceChk = "Italic";
	
	//Declare the Internal Action Command Tags
	private static String CTagSetFontName     = "set-font-name";
	/**
	 * handleActionEvent dispatches on the first tag equal to the event's command, so every tag
	 * here must stay distinct.
	 */
	private static String CTagSetFontSize     = "set-font-size";
	private static String CTagSetFontTint     = "set-font-tint";
	private static String CTagSetBoldFace     = "set-bold-face";
	private static String CTagSetItlcFace     = "set-itlc-face";
	
	/**
	 * handleActionEvent treats commands equal to these two strings as closing the tint editor,
	 * keeping the chosen tint for "OK" and discarding it for "cancel".
	 */
	private static String CTagSaveTintEditor  = "OK";
	private static String CTagDropTintEditor  = "cancel";
	
	//Declare the Intarnal TextStyle Preview
	private static String TextStyleViewLbl  = "Line Preview:";
	
	//Declare the Internal TextStyle Variable
	private TextStyle mTempTextStyle;
	/**
	 * The style the dialog starts from; showDialogPane rebuilds mTempTextStyle from it on every
	 * show, so edits not read back through getTextStyle are lost.
	 */
	private TextStyle mBaseTextStyle;
	
	//Declare the Dynamic Input Components
	private JComboBox mSetFontNameCbx = null;
	private JComboBox mSetFontSizeCbx = null;
	private TintFacetButton mSetFontTintTsb = null;
	
	private JCheckBox mSetFontBoldChk = null;
	private JCheckBox mSetFontItlcChk = null;
	
	/**
	 * Null means no tint editor is open; loadTintEditor creates one only while this is null.
	 */
	private LPColorChooser mTintEditorDlg = null;
	
	//Declare the Text Style Preview
	private JLabel mFontViewerLbl = null;
	
	//Declare the Max Font Size
	private int mMaxFontSize = 24;
	
	//Declare the Public Active Text Style Editor Dialog Constructor
	public TextStyleDialogPane
	(WindowFormListener windowViewListener, WindowPane parent, String ctag)
	{
		//Construct the Inherited Class
		super (windowViewListener, parent, TTagTextStyleEditor);
		
		//Construct the class
		this.construct(null, mMaxFontSize, ctag);
	}
	
	//Declare the Internal Construction Procedure
	private void construct(TextStyle style, int maxFontSize, String ctag)
	{
		//Initialize the Max Font Size
		if (maxFontSize > mMaxFontSize) mMaxFontSize = maxFontSize;
		
		//Initialize the Temporary Text Style
		mTempTextStyle = style;
		// The public constructor always passes null, so the dialog starts on a default TextStyle
		// until setTextStyle is called.
		if (mTempTextStyle == null) mTempTextStyle = new TextStyle();
		
		//Set the Dialog Pane Command Tag
		this.setDialogPaneForeCTag(ctag);
		
		//Set some window dialog defaults
		this.setResizable(false);
		this.setModal(true);
	}
	
	@Override protected void loadDialogPane(WindowForm baseWindowForm)
	{
		//Declare the label cc layout manager and load the line viewer sixe
		baseWindowForm.insertRow(0, WindowForm.kExternalBorder);
		// Even rows are borders; row 1 holds the preview, rows 3 and 5 the three labelled inputs,
		// row 7 the bold and italic form.
		baseWindowForm.insertRow(1, 80.0); //row 1
		baseWindowForm.insertRow(2, WindowForm.kInternalBorder);
		baseWindowForm.insertRow(3, -2.0); //row 3
		baseWindowForm.insertRow(4, WindowForm.kInternalBorder);
		baseWindowForm.insertRow(5, -2.0); //row 5
		baseWindowForm.insertRow(6, WindowForm.kInternalBorder);
		baseWindowForm.insertRow(7, -2.0); //row 7
		baseWindowForm.insertRow(8, WindowForm.kExternalBorder);
		
		// Columns 1, 3 and 5 hold the name, size and tint inputs; the preview and face form span
		// columns 1 to 5.
		baseWindowForm.insertColumn(0, WindowForm.kExternalBorder);
		baseWindowForm.insertColumn(1, -3.0); //col 1
		baseWindowForm.insertColumn(2, WindowForm.kInternalBorder);
		baseWindowForm.insertColumn(3, -3.0); //col 3
		baseWindowForm.insertColumn(4, WindowForm.kInternalBorder);
		baseWindowForm.insertColumn(5, -3.0); //col 5
		baseWindowForm.insertColumn(6, WindowForm.kExternalBorder);
		
		//Load the Text Styles Font Name Combo Workbench
		mSetFontNameCbx = baseWindowForm.loadCbxComponent
		(TextSetFontNameCbx, TextStyleDialogPane.CTagSetFontName, "1,5", "1,3", 
				1
		);
		// Runs only after the combo box is assigned, and reads mTempTextStyle, which construct has
		// already made non-null.
		loadFontNames();
		
		//Load the Text Styles Font Size Combo Workbench
		mSetFontSizeCbx = baseWindowForm.loadCbxComponent
		(TextSetFontSizeCbx, TextStyleDialogPane.CTagSetFontSize, "3,5", "3,3", 
				1
		);
		// Sizes are the whole numbers from 8 to mMaxFontSize; with the default of 24 that is 17
		// entries, 8.0 through 24.0.
		loadFontSizes();
		
		//Load the Text Styles Font Tint Icon Workbench
		mSetFontTintTsb = baseWindowForm.loadTfbComponent
		(TextSetFontTintBtn, TextStyleDialogPane.CTagSetFontTint, "5,5", "5,3", 
				1
		);
		// Shows the starting tint on the button before the first dialog update.
		mSetFontTintTsb.updateTintStyle(mTempTextStyle.getFontTint());
		
		//Declare the label cc layout manager and load the font face format
		WindowForm faceWindowForm = this.loadWindowForm();
		faceWindowForm.insertRow(0, -2.0); //row 0
		faceWindowForm.insertRow(1, -2.0); //row 1
		
		// Bold sits in column 0 and Italic in column 2; the narrower middle column keeps them
		// apart, and the three fractions total 1.
		faceWindowForm.insertColumn(0, 0.4);  //col 0
		faceWindowForm.insertColumn(1, 0.2); //col 1
		faceWindowForm.insertColumn(2, 0.4);  //col 2
		
		//Load the Text Styles Bold Font Face Editor Workbench
		mSetFontBoldChk = faceWindowForm.loadChkComponent
		(TextFontBoldFaceChk, TextStyleDialogPane.CTagSetBoldFace,
				"0,0,c,c", 0);
		// Each face checkbox is drawn in the face it toggles.
		mSetFontBoldChk.setFont(mSetFontBoldChk.getFont().deriveFont(Font.BOLD));
		
		//Load the Text Styles Itlc Font Face Editor Workbench
		mSetFontItlcChk = faceWindowForm.loadChkComponent
		(TextFontItlcFaceChk, TextStyleDialogPane.CTagSetItlcFace,
				"2,0,c,c", 0);
		mSetFontItlcChk.setFont(mSetFontItlcChk.getFont().deriveFont(Font.ITALIC));
		
		//Insert the Face Form into the Window
		baseWindowForm.add(faceWindowForm, "1,7,5,7");
		
		//Load the Text Style Preview Line Workforce
		mFontViewerLbl = baseWindowForm.loadLblComponent
		(TextStyleViewLbl, "1,1,5,1", 1);
		
		
		//Load the Text Style Color Pallete 
		mFontViewerLbl.setBackground(Color.white);
		// These colours last only until updateDialogPane replaces them with the style's view and
		// font tints.
		mFontViewerLbl.setForeground(Color.black);
		// A JLabel is not opaque by default, and without this its background colour would not be
		// painted.
		mFontViewerLbl.setOpaque(true);
		
		mFontViewerLbl.setHorizontalAlignment(JLabel.CENTER);
		
		//Load the Text Style Viewer Size
		mFontViewerLbl.setMaximumSize(mFontViewerLbl.getSize());
		// Minimum and maximum are both pinned to the label's size at this moment, so a layout that
		// honours them keeps the preview the same size whatever font it shows.
		mFontViewerLbl.setMinimumSize(mFontViewerLbl.getSize());
		
		//Finally update the dialog
		this.updateDialog();
	}
	

	@Override protected void dropDialogPane()
	{
		// Nothing is released here; both style fields are kept for the next show.
		return;
	}


	//Internal Dialog Display Procedure
	@Override protected void showDialogPane()
	{
		//Update the Active Text Style
		if (mBaseTextStyle != null)
				 mTempTextStyle = new TextStyle(mBaseTextStyle);
		else mTempTextStyle = new TextStyle();
		
		//Update the Dialog Components before displaying
		this.updateDialogPane();
		
		//Call superclass dialog display method to display
		super.showDialogPane();
	}
	
	//Declare the Public Dialog Window Action Event Handler
	@Override public void handleActionEvent(ActionEvent event)
	{
		//Pass the Action to the Property Editor
		if (TextStyleDialogPane.CTagSetFontName.equals(event.getActionCommand()))
			this.updateFontName((String)mSetFontNameCbx.getSelectedItem());
		else if (TextStyleDialogPane.CTagSetFontSize.equals(event.getActionCommand()))
			this.updateFontSize((Float)mSetFontSizeCbx.getSelectedItem());
		else if (TextStyleDialogPane.CTagSetFontTint.equals(event.getActionCommand()))
			this.loadTintEditor();
		
		else if (TextStyleDialogPane.CTagSetBoldFace.equals(event.getActionCommand()))
			this.updateBoldFace(mSetFontBoldChk.isSelected());
		else if (TextStyleDialogPane.CTagSetItlcFace.equals(event.getActionCommand()))
			this.updateItlcFace(mSetFontItlcChk.isSelected());
				
		else if (TextStyleDialogPane.CTagSaveTintEditor.equals(event.getActionCommand()))
			this.dropTintEditor(true);
		else if (TextStyleDialogPane.CTagDropTintEditor.equals(event.getActionCommand()))
			this.dropTintEditor(false);
	}
	
	//Declare the Public Change Event Handler
	@Override public void handleChangeEvent(ChangeEvent event)
	{
		// All input arrives as action events, so change events are ignored.
		return; //Abstract Method Extension of Abstract Dialog Window
	}
	
	//Declare the Public Text Style Editor Accession Method
	public TextStyle getTextStyle()
	{
		//Return the Temporary Text Style
		return mTempTextStyle;
	}
	
	//Declare the Public Text Style Editor Mutator Method
	public void setTextStyle(TextStyle baseTextStyle)
	{
		//Set the Base and Temporary Text Styles
		mBaseTextStyle = baseTextStyle;
		// Edits go to a new TextStyle built from the base, and components are refreshed only once
		// the pane is loaded.
		mTempTextStyle = new TextStyle(baseTextStyle);
		
		//Update the Dialog Components
		if (this.dialogPaneLoaded())
			this.updateDialog();
	}
	
	//Declare the Internal Font Name Loader Procedure
	private void loadFontNames()
	{
		//Load the System Fonts
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Only an exact, case-sensitive match with an installed family name selects an entry;
		// otherwise the selection stays where the combo box put it.
		String[] fontNames = env.getAvailableFontFamilyNames();
		
		//Append the Font Names to the Combo Box
		for (int fontNameIdx = 0; fontNameIdx < fontNames.length; fontNameIdx ++)
		{
			//Add the Font Name to the Combo Box
			mSetFontNameCbx.addItem(fontNames[fontNameIdx]);
			
			//Verify if the Font Name Equals the Text Style
			if (fontNames[fontNameIdx].equals(mTempTextStyle.getFontName()))
				mSetFontNameCbx.setSelectedIndex(fontNameIdx);
		}
	}
	
	//Declare the Internal Font Size Loader Procedure
	private void loadFontSizes()
	{
		//Declare the Array Data Structure
		Float[] fontSizes = new Float[mMaxFontSize - 7];
		
		//Set the Text Size Variable
		for (int fontSizeIdx = 8; fontSizeIdx <= mMaxFontSize; fontSizeIdx ++)
			fontSizes[fontSizeIdx - 8] = new Float(fontSizeIdx);
		
		//Append the Font Sizes to the Combo Box
		for (int fontSizeIdx = 0; fontSizeIdx < fontSizes.length; fontSizeIdx ++)
		{
			//Add the Font Size to the Combo Box
			mSetFontSizeCbx.addItem(fontSizes[fontSizeIdx]);
			
			//Verify if the Font Size Equals the Text Style
			if (fontSizes[fontSizeIdx] == mTempTextStyle.getFontSize().intValue())
				mSetFontSizeCbx.setSelectedIndex(fontSizeIdx);
		}
	}
	
	//Declare the Internal Tint Editor Dialog Loader Method
	private void loadTintEditor()
	{
		//Load the Tint Editor only if none is open
		if (mTintEditorDlg == null)
			mTintEditorDlg = new LPColorChooser
			(mSetFontTintTsb, TextTintFacetEditor,
					false, mDialogPaneListener, mDialogPaneListener,
					mSetFontTintTsb.getBackground(), this, true, false, true);
	}
	
	//Declare the Tint Editor Dialog Drop Method
	private void dropTintEditor(boolean updateTint)
	{
		//Update the Color Tint if Specified
		if (updateTint) this.updateFontTint();
		// Cleared only after updateFontTint has read the colour from the editor, so that a later
		// tint request opens a fresh editor, whether this one was saved or cancelled.
		mTintEditorDlg = null;
	}
	
	//Declare the Internal Font Name Update Procedure
	private void updateFontName(String fontName)
	{
		//Update the Font Name and Re-Display the Line Viewer
		mTempTextStyle.setFontName(fontName);
		// Each edit refreshes the dialog so that the preview tracks every change.
		this.updateDialog();
	}
	
	//Declare the Internal Font Size Update Procedure
	private void updateFontSize(float fontSize)
	{
		//Update the Font Size and Re-Display the Line Viewer
		mTempTextStyle.setFontSize(fontSize);
		this.updateDialog();
	}
	
	//Declare the Internal Font Tint Update Procedure
	private void updateFontTint()
	{
		//Update the Font Tint and Re-Display the Line Viewer
		mTempTextStyle.setFontTint(mTintEditorDlg.getColor());
		this.updateDialog();
	}
	
	//Declare the Internal Font Face Update Procedure
	private void updateBoldFace(boolean isFaceSelected)
	{
		//Update the Font Face and Re-Display the Line Viewer
		if (isFaceSelected) mTempTextStyle.addBoldFontFace();
		else mTempTextStyle.rmvBoldFontFace();
		this.updateDialog();
	}
	
	//Declare the Internal Font Face Update Procedure
	private void updateItlcFace(boolean isFaceSelected)
	{
		//Update the Font Face and Re-Display the Line Viewer
		if (isFaceSelected) mTempTextStyle.addItlcFontFace();
		else mTempTextStyle.rmvItlcFontFace();
		this.updateDialog();
	}
	
	//Declare the Internal Dialog Update Procedure
	@Override protected void updateDialogPane()
	{
		//Update the Preview Text and Font
		mFontViewerLbl.setText(mTempTextStyle.getFontName());
		// The preview text is the font name itself, drawn in the style's font.
		mFontViewerLbl.setFont(mTempTextStyle.getTextFont());
		
		//Set the Text Style Viewer with Tints
		mFontViewerLbl.setBackground(mTempTextStyle.getViewTint());
		mFontViewerLbl.setForeground(mTempTextStyle.getFontTint());
		
		//Select the Correct Font Name
		for (int fontNameIdx = 0; fontNameIdx < mSetFontNameCbx.getItemCount(); fontNameIdx++)
			if (mSetFontNameCbx.getItemAt(fontNameIdx).equals(mTempTextStyle.getFontName()))
				{ mSetFontNameCbx.setSelectedIndex(fontNameIdx); break; }
		
		//Select the Correct Font Size
		for (int fontSizeIdx = 0; fontSizeIdx < mSetFontSizeCbx.getItemCount(); fontSizeIdx++)
			if ((float)(Float)mSetFontSizeCbx.getItemAt(fontSizeIdx)
					== mTempTextStyle.getFontSize().floatValue())
				{ mSetFontSizeCbx.setSelectedIndex(fontSizeIdx); break; }
		
		//Update the Font Tint Viewer Dialog
		mSetFontTintTsb.updateTintStyle(mTempTextStyle.getFontTint());
		
		//Update the Font Styling
		mSetFontBoldChk.setSelected(mTempTextStyle.hasBoldFontFace());
		// Checkbox states follow the style, so they stay correct after a show or setTextStyle.
		mSetFontItlcChk.setSelected(mTempTextStyle.hasItlcFontFace());
		
		//Invalidate the Content Pane
		this.invalidate();
	}
}
