package com.torberel.core.ui;

import com.torberel.core.ui.common.DialogInfoPane;
import com.torberel.core.ui.common.DialogStopPane;
import com.torberel.core.ui.common.DialogWarnPane;
import com.torberel.core.ui.common.LineStyleButton;
import com.torberel.core.ui.common.LineStyleLabel;
import com.torberel.core.ui.common.TextStyleButton;
import com.torberel.core.ui.common.TintFacetButton;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;

public class WindowForm extends JPanel
	implements WindowView, WindowFormListener, ComponentListener
{
	/**
	 Mark the class serially.
	**/
	private static final long serialVersionUID = 0L;

	// Virtual methods available to transfer confirmation to the owner

	public boolean loadWindowView()		{ return true; }
	public boolean dropWindowView()		{ return true; }
	public boolean showWindowView()		{ return true; }
	public boolean hideWindowView()		{ return true; }
	public void hideProgressBar()		{			   }

	// Operating environment: platform description and user's locale

	private static final String 	mSystemName	= System.getProperty("os.name");
	/**
	 * Used only for currency fields, so their symbol and separators stay the same whatever the
	 * user's locale.
	 */
	private static final Locale mLocaleIden	= new Locale("en", "US");

	// Description of default window margins and component separation

	public static int kCaptionsBorder;		// Caption text margins board
	public static int kExternalBorder;		// Frame elements margins board
	public static int kInternalBorder;		// Layout elements margins board
	public static int kInternalDivide;		// Layout elements join divide

	public static int kTopExternalMargin;	// Frame top elements margin
	public static int kBtmExternalMargin;	// Frame btm elements margin
	public static int kRgtExternalMargin;	// Frame rgt elements margin
	public static int kLftExternalMargin;	// Frame lft elements margin

	public static int kBtnBaseWdt;			// Base button width
	public static int kBtnSlimWdt;			// Slim button width
	public static final int kBtnWideWdt;	// Wide button width
	public static final int kBtnHugeWdt;	// Huge button width
	public static int kBtnBaseHgt;			// Base button height
	public static final int kBtnTallHgt;	// Tall button height

	/**
	 * Runs once per class load and sets the shared sizes before any form is built. Base and slim
	 * widths must be assigned in both branches before the derived widths below are computed from
	 * them.
	 */
	static
	{
		// Any os.name containing "Mac" takes the wider Mac metrics; every other platform takes the
		// second set.
		if (mSystemName.indexOf("Mac") != -1)
		{
			WindowForm.kCaptionsBorder		= 4;
			WindowForm.kInternalBorder		= 7;
			WindowForm.kExternalBorder		= 10;

			WindowForm.kTopExternalMargin	= 14;
			WindowForm.kBtmExternalMargin	= 20;
			WindowForm.kRgtExternalMargin	= 20;
			WindowForm.kLftExternalMargin	= 20;

			WindowForm.kBtnSlimWdt			= 50;
			WindowForm.kBtnBaseWdt			= 80;
			WindowForm.kBtnBaseHgt			= 20;

			// On Mac this is 7 * 4 = 28 pixels.
			WindowForm.kInternalDivide	=
				WindowForm.kInternalBorder	* 4;
		}
		else
		{
			WindowForm.kCaptionsBorder		= 2;
			WindowForm.kInternalBorder		= 6;
			WindowForm.kExternalBorder		= 10;

			WindowForm.kTopExternalMargin	= 11;
			WindowForm.kBtmExternalMargin	= 11;
			WindowForm.kRgtExternalMargin	= 11;
			WindowForm.kLftExternalMargin	= 11;

			WindowForm.kBtnSlimWdt			= 40;
			WindowForm.kBtnBaseWdt			= 75;
			WindowForm.kBtnBaseHgt			= 23;

			// On other platforms this is 6 * 6 = 36 pixels.
			WindowForm.kInternalDivide	=
				WindowForm.kInternalBorder	* 6;
		}

		// Mac gives 80 + 50 = 130; other platforms give 75 + 40 = 115.
		kBtnWideWdt	= WindowForm.kBtnBaseWdt + WindowForm.kBtnSlimWdt;
		// Twice the wide width: 260 on Mac and 230 elsewhere.
		kBtnHugeWdt	= WindowForm.kBtnWideWdt + WindowForm.kBtnWideWdt;
		// Same as the base height: 20 on Mac and 23 elsewhere.
		kBtnTallHgt	= WindowForm.kBtnBaseHgt;
	}

	// User interface border types and options configuration flags

	public final static int NoBorder			= 0x0000;	// 0	
	public final static int SimpleBlackBorder	= 0x0001;	// 1	
	public final static int SimpleLGrayBorder	= 0x0002;	// 2	
	public final static int TitledExternalBorder= 0x0004;	// 4	
	public final static int EtchedExternalBorder= 0x0008;	// 8
	public final static int SimpleTopLGrayBorder= 0x0010;	// 16
	public final static int SimpleTopDGrayBorder= 0x0020;	// 32
	public final static int SimpleBtmLGrayBorder= 0x0040;	// 64
	public final static int SimpleBtmDGrayBorder= 0x0080;	// 128
	public final static int SimpleBtmBlackBorder= 0x0160;	// 352
	public final static int RaisedBevelBorder	= 0x3210;	// 12816

	private final static Color BlackBorderColor = Color.black;
	private final static Color DGrayBorderColor = Color.darkGray;
	private final static Color LGrayBorderColor = Color.lightGray;

	// Component configuration flags

	public final static int CbxFocusProperty			= 0x0040;	// 64

	/**
	 * These field flags are read only by loadFldComponent. The format takes the top nibble and the
	 * alignment bits 0x0070, so both can be combined with the caption bit in one config.
	 */
	public final static int FldComponentCaptionMask		= 0x0001;	// 1
	public final static int FldComponentFormatMask		= 0xF000;	// 61440
	public final static int FldComponentStandardFormat	= 0x1000;	// 4096
	public final static int FldComponentCurrencyFormat	= 0x2000;	// 8192
	public final static int FldComponentBaseDateFormat	= 0x4000;	// 16384
	public final static int FldComponentLongDateFormat	= 0x8000;	// 32768
	public final static int FldComponentAlignmentMask	= 0x0070;	// 112
	public final static int FldComponentCtrAlignment	= 0x0010;	// 16
	public final static int FldComponentLftAlignment	= 0x0020;	// 32
	public final static int FldComponentRgtAlignment	= 0x0040;	// 64

	public final static int ComponentEditMask			= 0x0300;	// 768
	public final static int ComponentEditable			= 0x0100;	// 256
	public final static int ComponentViewable			= 0x0200;	// 512
	/**
	 * These component flags are read only by configureComponent. A caption, one border, focus and
	 * tooltip bits can be combined in one config.
	 */
	public final static int ComponentCaptionMask		= 0x0003;	// 3
	public final static int ComponentBordersMask		= 0x001C;	// 28
	public final static int ComponentHeadCaption		= 0x0001;	// 1
	public final static int ComponentSideCaption		= 0x0002;	// 2
	public final static int ComponentSimpleBorder		= 0x0004;	// 4
	public final static int ComponentTitledBorder		= 0x0008;	// 8
	public final static int ComponentEtchedBorder		= 0x0010;	// 16
	public final static int ComponentActionListener		= 0x0100;	// 256
	public final static int ComponentChangeListener		= 0x0200;	// 512
	public final static int ComponentModelListener		= 0x0400;	// 1024
	public final static int ComponentFocusListener		= 0x0800;	// 2048
	public final static int ComponentEnableTooltip		= 0x1000;	// 4096

	public final static int IconButtonConfig			= 0x0008;	// 8
	public final static int BaseButtonConfig			= 0x0004;	// 4
	public final static int SlimButtonConfig			= 0x0002;	// 2
	public final static int WideButtonConfig			= 0x0001;	// 1

	// Default font size and styles settings for the window form
	
	protected static Font mWindowTextFont	= null;		// Text buttons font
	/**
	 * Both fonts are static, so every form shares them and the latest loadWindow or dropWindow
	 * call on any form wins.
	 */
	protected static Font mWindowPaneFont	= null;		// Caption text font

	// Window form text caption, name
	
	protected WindowViewListener mWindowViewListener;	// Window's owner
	protected String mWindowText;						// Form caption string

	// Table layout manager, attached to the form

	protected TableLayout mLayoutManager		= null;	// Layout manager
	/**
	 * Set only by loadWindow and dropWindow from the subclass confirmations.
	 */
	boolean mWindowFormLoaded					= false;// Was loaded attr

	/**
	*	Main class public constructors. Sets basic window parameters and
	*	initialises local property references for construction  methods
	*	of the base form.
	*/
	public WindowForm()
		{ construct(null, null, WindowForm.NoBorder); }
	public WindowForm(int borderType)
		{ construct(null, null, borderType); }
	public WindowForm(String windowText)
		{ construct(null, windowText, WindowForm.NoBorder); }
	public WindowForm(WindowViewListener windowViewListener)
		{ construct(windowViewListener, null, WindowForm.NoBorder); }
	public WindowForm(String windowText, int borderType)
		{ construct(null, windowText, borderType); }
	public WindowForm(WindowViewListener windowViewListener, int borderType)
		{ construct(windowViewListener, null, borderType); }
	public WindowForm(WindowViewListener windowViewListener, String windowText)
		{ construct(windowViewListener, windowText, WindowForm.NoBorder); }
	public WindowForm(WindowViewListener windowViewListener,
		String windowText, int borderType)
			{ construct(windowViewListener, windowText, borderType); }
	/**
	*	Sets basic window parameters and initialises local property
	*	references for all construction methods in derived forms.
	*/
	private void construct(WindowViewListener windowViewListener,
		String windowText, int  borderType)
	{
		mWindowViewListener = windowViewListener;
		// A null caption is stored as an empty string, so windowText never returns null.
		mWindowText = (windowText == null) ? "" : windowText;

		// NoBorder and other values without a case keep the panel's default border.
		loadBorder(this, mWindowText, borderType);
	}
	/**
	*	Adds new border to the pane, outlining the window form with the
	*	given border type and the form caption text.
	*/
	public final void loadBorder(int borderType)
		{ loadBorder(this, mWindowText, borderType); }
	/**
	*	Descendants should instantiate all the components visible on
	*	the screen,  allocate and reference system resources. Should
	*	not call show on the components.
	*/
	public boolean loadWindow()
	{
		// Sets default fonts to be used by the component form

		mWindowPaneFont = getFont();
		// Both fonts come from this panel's own font, so captions and text buttons match it.
		mWindowTextFont = getFont();

		// If the panel has no font, no layout is installed and the method returns the previous
		// loaded flag.
		if (mWindowPaneFont != null && mWindowTextFont != null)
			if ((mLayoutManager = new TableLayout()) != null)
			{
				// Table layout compare with given principles

				this.setLayout(mLayoutManager);

				// Confirm window loaded by the events handler

				mWindowFormLoaded = loadWindowView();
			}

		// Reflects loadWindowView, so a subclass can veto loading by returning false.
		return mWindowFormLoaded;	// True if window is loaded
	}
	/**
	*	Destroys and deletes all component instances, allocated during
	*	the form build, releasing system resources and memory blocks.
	*	Usually calls from window destructor method.
	*/
	public boolean dropWindow()
	{
		// Clearing the static fonts affects every form. Captions built after this get a null font
		// until some form calls loadWindow again.
		mWindowPaneFont = null;
		mWindowTextFont = null;
		mLayoutManager	= null;

		// Always true, because the field was cleared just above. The panel is left with a null
		// layout, and the layout helpers below would throw NullPointerException until loadWindow
		// runs again.
		if (mLayoutManager == null)
		{
			this.setLayout(mLayoutManager);

			// Confirm window closing by the events handler

			mWindowFormLoaded = !dropWindowView();
		}

		// The loaded flag is the inverse of dropWindowView, so a subclass returning false keeps
		// the form marked as loaded.
		return !mWindowFormLoaded;	// True if window was closed
	}
	/**
	*	Gets or sets the table layout manager of the form.
	*/
	public LayoutManager getWindowLayoutManager()
		{ return mLayoutManager; }
	/**
	 * Only TableLayout or null is accepted, because the cast throws ClassCastException for any
	 * other layout. The panel's own layout is not changed here.
	 */
	public void setWindowLayoutManager(LayoutManager layout)
		{ mLayoutManager = (TableLayout)layout; }

	/**
	*	Adds caption text label to the form at the given constraint.
	*/
	private void configureCaption(String text, Object lblConstraint)
	{
		JLabel lbl = new JLabel(text);

		// Uses the shared static font, so captions made before loadWindow, or after dropWindow,
		// get a null font.
		lbl.setFont(WindowForm.mWindowTextFont);
		this.add(lbl, lblConstraint);
	}
	public JProgressBar loadPgbComponent(String text, String constraint, int config)
	{
		JProgressBar component = null;

		// Create progress bar, append to the panel, return reference,
		// configure progress bar elements, if text label is present

		component = new JProgressBar();
		// Bit 1 paints the given text on the bar instead of the percentage.
		if ((config & 0x0001) != 0)
		{
			component.setStringPainted(true);
			component.setString(text);
		}

		this.add(component, constraint);
		return component;
	}
	/**
	*	Adds new label outlined has specific border style: titled with
	*	the given text, etched, or both.
	*/	
	public final LineStyleLabel loadLslComponent(String text,
		String constraint, int config)
	{
		LineStyleLabel component = new LineStyleLabel();

		if ((config & 0x0001) != 0)
			this.loadBorder(component, text, TitledExternalBorder);

		// setBorder replaces rather than stacks, so with both bits set only the etched border
		// remains.
		if ((config & 0x0002) != 0)
			this.loadBorder(component, null, EtchedExternalBorder);

		this.add(component, constraint);
		return component;
	}
	/**
	*	Adds multiline text area - to  display lengthy messages with
	*	minimal visual functionalities. Optionally made editable.
	*/
	public final JTextArea loadTxaComponent(String name, String ctag,
		String layout, int config)
	{
		JTextArea area	= new JTextArea();

		area.setEditable((config & 0x0001) != 0);

		this.add(area, layout);
		return area;
	}
	/**
	*	Adds multiline styled text pane - to display lengthy messages
	*	and structurally styled documents. Optionally made editable.
	*/
	public final JTextPane loadTxpComponent(String name, String ctag,
		String layout, int config)
	{
		JTextPane pane	= new JTextPane();

		pane.setEditable((config & 0x0001) != 0);

		this.add(pane, layout);
		return pane;
	}
	/**
	*	Adds label component caption text to the component, table layout.
	*/
	public final JLabel loadLblComponent(String text, String constraint)
	{
		JLabel component = new JLabel(text);

		this.add( component, constraint );
		return component;
	}
	/**
	*	Adds label component, table layout. Optionally outlines a label
	*	with a titled or an etched border frame.
	*/
	public final JLabel loadLblComponent(String text, String layout, int config)
	{
		JLabel component = new JLabel(text);

		// Bit 2 on its own gives a titled border using the label text. Bit 1, with or without bit
		// 2, gives an etched border instead.
		if ((config & 0x0001) != 0 || (config & 0x0002) != 0)
			if ((config & 0x0001) == 0)
				this.loadBorder(component, text, TitledExternalBorder);
			else
				this.loadBorder(component, null, EtchedExternalBorder);

		this.add(component, layout);
		return component;
	}
	/**
	*	Adds icon label component to the form, table layout. Optionally
	*	outlines a label with an etched border frame.
	*/
	public final JLabel loadLblComponent(Icon icon, String ctag,
		String layout, int config)
	{
		JLabel component = new JLabel(icon);

		if ((config & 0x0001) != 0)
			this.loadBorder(component, null, EtchedExternalBorder);

		this.add(component, layout);
		return component;
	}
	/**
	*	Adds base label caption text component to the form.
	*/
	public final JLabel addPaneCaption(String text, String lblConstraint)
	{
		JLabel lbl = new JLabel(text);

		lbl.setFont(WindowForm.mWindowTextFont);
		this.add(lbl, lblConstraint);	// Adds label with text to the form

		return lbl;
	}

	/**
	*	Adds combobox to the component, with caped and text label title.
	*/
	public final JComboBox loadCbxComponent(String text, String ctag,
		Object dbxConstraint, String lblConstraint, int config)
	{
		// Config bits in this method: 1 adds a caption, 2 an etched border, 4 makes the box
		// editable, 8 and 0x10 attach the listener to the editor's actions and document, 0x20
		// centres the text, and 0x40 listens for editor focus. The casts behind 0x10 and 0x20 hold
		// for the default Swing combo box editor and renderer.
		JComboBox cbx = new JComboBox(); 

		// add text caption for the component

		if ((config & 0x00000001) != 0)
			configureCaption(text, lblConstraint);

		if ((config & 0x00000002) != 0)
			this.loadBorder(cbx, null, EtchedExternalBorder);

		// Set locally editable component flag

		if ((config & 0x00000004) != 0)
			cbx.setEditable(true);

		// Represent combo box editor - add as an action listener

		if ((config & 0x00000008) != 0)
			cbx.getEditor().addActionListener(mWindowViewListener);

		// Represent combo box text as a document, listener to mode

		if ((config & 0x00000010) != 0)
			((JTextComponent)cbx.getEditor().getEditorComponent())
				.getDocument().addDocumentListener(mWindowViewListener);

		// Set text align mode to center edit field text value

		if ((config & 0x00000020) != 0)
		{
			(	(JLabel)cbx.getRenderer()			).setHorizontalAlignment(JTextField.CENTER);
			((JTextField)cbx.getEditor().getEditorComponent()	).setHorizontalAlignment(JTextField.CENTER);
		}

		// Handle focus events for the current combo box component

		if ((config & WindowForm.CbxFocusProperty) != 0)
			cbx.getEditor().getEditorComponent().addFocusListener(mWindowViewListener);

		// Action events are wired only when a command tag is given; the same rule applies to every
		// loader below.
		if (ctag != null)
		{
			cbx.setActionCommand(ctag);
			cbx.addActionListener(mWindowViewListener);
		}

		this.add(cbx, dbxConstraint);
		return cbx;
	}

	/**
	*	Adds combobox to the component, with text label title.
	*/
	public final JComboBox loadCbxComponent(String text, String ctag, String constraint)
	{
		JComboBox cbx = new JComboBox(); 

		// An empty border carrying a title shows the caption text with no outline.
		cbx.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEmptyBorder(), text));

		if (ctag != null)
		{
			cbx.setActionCommand(ctag);
			cbx.addActionListener(mWindowViewListener);
		}

		this.add(cbx, constraint);
		return cbx;
	}
	/**
	*	Adds new text field component to the content pane, optionally
	*	with a caption label.
	*/
	public final JTextField loadTxtComponent(String text, String ctag,
		String constraint, String lblConstraint, int config)
	{
		JTextField component		= null;

		component	= new JTextField();

		if ((config & 0x0001) != 0)
			configureCaption(text, lblConstraint);

		if (ctag != null)
		{
			component.setActionCommand(ctag);
			component.addActionListener(mWindowViewListener);
		}

		this.add(component, constraint);
		return component;
	}
	/**
	*	Adds new formatted field component to the content pane. Component
	*	has configuration flag list to determine field format: number,
	*	currency, date, edit mode and alignment.
	*/
	public final JFormattedTextField loadFldComponent(String text, String ctag,
		String constraint, String lblConstraint, int config)
	{
		JFormattedTextField component	= null;

		// The default label shares the standard case, so zero, combined or unknown format bits all
		// give a plain number format.
		switch (config & 0x0000F000)
		{	// Numeric format to display: standard, currency, base date, long date

		default:
		case FldComponentStandardFormat:
			component	= new JFormattedTextField(NumberFormat.getNumberInstance());
			break;
		case FldComponentCurrencyFormat:
			// Only currency uses the fixed en-US locale. The number and date formats use the
			// default locale.
			component	= new JFormattedTextField(DecimalFormat.getCurrencyInstance(mLocaleIden));
			break;
		case FldComponentBaseDateFormat:
			component	= new JFormattedTextField(DateFormat.getDateInstance(DateFormat.SHORT));
			break;
		case FldComponentLongDateFormat:
			component	= new JFormattedTextField(DateFormat.getDateInstance(DateFormat.LONG));
			break;
		}

		// Only the exact editable value 0x0100 makes the field editable. Zero, the viewable bit or
		// both bits together leave it read-only.
		switch (config & ComponentEditMask)
		{	// Numeric field edititing mode: editable text/default view text only
		case ComponentEditable:
			component.setEditable(true);
			break;
		default:
			component.setEditable(false);
			break;
		}

		// Left and right need their exact bit. Zero, the centre bit or any mix of bits centres the
		// text.
		switch (config & FldComponentAlignmentMask)
		{	// Visualize field content aligning mode: right, left or center.
		case FldComponentLftAlignment:
			component.setHorizontalAlignment(JTextField.LEFT);
			break;
		case FldComponentRgtAlignment:
			component.setHorizontalAlignment(JTextField.RIGHT);
			break;
		default:
			component.setHorizontalAlignment(JTextField.CENTER);
			break;
		}

		if ((config & 0x0001) != 0)	// Add caption label text
			configureCaption(text, lblConstraint);

		if (ctag != null)			// Add action listener for field
		{
			component.setActionCommand(ctag);
			component.addActionListener(mWindowViewListener);
		}

		this.add(component, constraint);
		return component;
	}
	/**
	*	Adds new date field component to the content pane. Field optionally
	*	includes a caption label.
	*/
	public final JFormattedTextField loadDateFldComponent(String text,
		String ctag, String constraint, String lblConstraint, int config)
	{
		JFormattedTextField component	= null;

		component	= new JFormattedTextField(DateFormat.getDateInstance(DateFormat.SHORT));
		component.setHorizontalAlignment(JTextField.CENTER);

		// Add caption label top panel with coordinates cell constraints

		if ((config & 0x0001) != 0)
			configureCaption(text, lblConstraint);

		if ( ctag != null )
		{
			component.setActionCommand(ctag);
			component.addActionListener(mWindowViewListener);
		}

		this.add(component, constraint);
		return component;
	}
	/**
	*	Adds new day spinner component to the content pane. Spinner lets
	*	user change the day of the month.
	*/
	public final JSpinner loadDateSpdComponent(String text, Calendar date,
		String constraint, String lblConstraint, int config)
	{
		// Day values run from 1 to the real length of the given date's month, for example 1 to 29
		// for a leap February. The limits are fixed at creation and do not follow later month
		// changes.
		SpinnerModel model = new SpinnerNumberModel(
			date.get(Calendar.DAY_OF_MONTH), 1,
			date.getActualMaximum(Calendar.DAY_OF_MONTH), 1);
		JSpinner component = new JSpinner(model);

		// Add caption for the spinner panel, with coordinates maping

		if ((config & 0x0001) != 0)
			configureCaption(text, lblConstraint);

		if ((config & 0x0008) != 0)
			component.addChangeListener(mWindowViewListener);

		this.add(component, constraint);
		return component;
	}
	/**
	*	Adds new month spinner component to the content pane. Spinner lets
	*	user change the month name.
	*/
	public final JSpinner loadDateSpmComponent(String text, Calendar date,
		String  constraint, String lblConstraint, int config)
	{
		String[] monthList = Arrays.copyOf(new DateFormatSymbols().getMonths(), Calendar.DECEMBER + 1);
		SpinnerModel model = new SpinnerListModel(monthList);
		// Calendar.MONTH is zero-based, so it indexes the month-name array directly, with January
		// at index 0. Names come from the default locale.
		model.setValue(monthList[date.get(Calendar.MONTH)]);
		JSpinner component = new JSpinner(model);

		// Add caption for the spinner panel, with coordinates maping

		if ((config & 0x0001) != 0)
			configureCaption(text, lblConstraint);	// Caption for the date set

		if ((config & 0x0008) != 0)
			component.addChangeListener(mWindowViewListener);

		// The editor is adjusted after the model is set: 8 columns, right-aligned month names.
		this.add(component, constraint);
		((JSpinner.DefaultEditor)component.getEditor()
			).getTextField().setColumns(8);
		((JSpinner.DefaultEditor)component.getEditor()
			).getTextField().setHorizontalAlignment(
				JTextField.RIGHT);

		return component;
	}
	/**
	*	Adds new year spinner component to the content pane. Spinner lets
	*	user change the year within ten years of the given date.
	*/
	public final JSpinner loadDateSpyComponent(String text, Calendar date,
		String constraint, String lblConstraint, int config)
	{
		// Allows ten years either side of the given year: a year Y gives Y - 10 to Y + 10, with
		// the given year preselected.
		SpinnerModel model = new SpinnerNumberModel(
			date.get(Calendar.YEAR), date.get(
				Calendar.YEAR) - 10, date.get(Calendar.YEAR
				) + 10, 1);
		JSpinner component = new JSpinner(model);
		// The "#" pattern drops grouping, so a four-digit year is shown without a thousands
		// separator.
		component.setEditor(new JSpinner.NumberEditor(component, "#"));

		// Add caption for the spinner panel, with coordinates maping

		if ((config & 0x0001) != 0)
			configureCaption(text, lblConstraint);

		if ((config & 0x0008) != 0)
			component.addChangeListener(mWindowViewListener);

		// Add component to the content pane

		this.add(component, constraint);
		return component;
	}
	/**
	*	Adds new tree-list component to the content pane. Tree list
	*	should be configured with default model. Optionally caped by 
	*	caption label.
	*/
	public final JTree loadTbxComponent(String text, String etag,
		String constraints, int config)
	{
		JTree component	= new JTree();

		// The caption and border go on the tree itself. The scroll pane takes the grid cell, and
		// the caller gets the inner tree back.
		if (configureComponent(component, text, etag, config, constraints))
			component = null;
		else
			this.add(new JScrollPane(component), constraints);

		return component;
	}
	/**
	*	Adds new tree-list with linked model to the content pane
	*	Tree list should be configured with external model. Can
	*	be capped by caption label.
	*/
	public final JTree loadTbxComponent(TreeModel model, String text,
		String etag, String constraints, int config)
	{
		JTree component	= new JTree(model);

		// Configure with coordinate-grid constraints component

		if (configureComponent(component, text, etag, config, constraints))
			component = null;
		else
		{
			JScrollPane scroll = new JScrollPane();

			scroll.setViewportView(component);
			this.add(scroll, constraints);
		}

		return component;
	}
	/**
	*	Adds new list component to the content pane. List
	*	should be configured with external model. Can be capped
	*	by caption label.
	*/
	public final JList loadLstComponent(String text, String ctag,
		String constraints, int config)
	{
		// As with the tree, the list is returned unwrapped while its scroll pane occupies the
		// cell.
		JList component	= new JList();

		// Configure with coordinate-grid constraints component

		if (!configureComponent(component, text, ctag, config, constraints))
			this.add(new JScrollPane(component), constraints);

		return component;
	}
	/**
	*	Inner way to configure components in content pane grid: adds
	*	caption, border, focus listener and tooltip registration.
	*/
	private final boolean configureComponent(JComponent component,
		String text, String etag, int config, String constraints )
	{
		// Parses the TableLayout constraint string so the caption cell can be computed from the
		// component's first column and row.
		TableLayoutConstraints constraint = new TableLayoutConstraints(constraints);

		// Configure with coordinate-grid constraints component

		return configureComponent(component, text, etag, config, constraint);
	}

	private final boolean configureComponent(JComponent component,
		String text, String etag, int config, TableLayoutConstraints constraints)
	{
		// Never set to true, so every caller sees false and goes on to add the component.
		boolean returnFail = false;	// Value of performance

		// Add component caption text for selected edit element

		if ((config & (WindowForm.ComponentHeadCaption
			| 	WindowForm.ComponentSideCaption	)) != 0)
		{	// Create new instance of label, table layout constraints

			JLabel caption = new JLabel(text);

			caption.setFont( mWindowTextFont );

			// Caption cell aligned left horizontally and bottom vertically
			TableLayoutConstraints captionConstraints = new TableLayoutConstraints(
					constraints.col1, constraints.row1, constraints.col1, constraints.row1,
					0, 3	);

			// The caption starts on the component's own first cell and is then moved. With both
			// caption bits set, neither case matches and the caption shares the component's cell.
			switch((config & (WindowForm.ComponentHeadCaption
				| 	WindowForm.ComponentSideCaption	)))
			{
			case WindowForm.ComponentHeadCaption:
				// The caption goes two rows above, leaving one spacer row. For example, a
				// component at row 4 puts its caption at row 2, so the component must start at row
				// 2 or later.
				captionConstraints.row1 =
					captionConstraints.row2	= constraints.row1 - 2;
				break;
			case WindowForm.ComponentSideCaption:
				// The caption goes two columns to the left. For example, column 5 puts it at
				// column 3, so the component must start at column 2 or later.
				captionConstraints.col1 =
					captionConstraints.col2	= constraints.col1 - 2;
				break;
			default:
				break;
			}

			this.add(caption, captionConstraints);
		}

		// Only a single border bit takes effect. Any two of the simple, titled and etched bits
		// together match no case, and the border is left as is.
		if ((config & (ComponentSimpleBorder
			| 	ComponentTitledBorder
			| 	ComponentEtchedBorder)) != 0 )
			switch((config & (ComponentSimpleBorder
				| 	ComponentTitledBorder
				| 	ComponentEtchedBorder)))
			{
			case ComponentSimpleBorder:
				component.setBorder(BorderFactory.createLineBorder(Color.black));
				break;
			case ComponentTitledBorder:
				component.setBorder(BorderFactory.createTitledBorder((BorderFactory.createLineBorder(Color.black)),
					text, TitledBorder.LEFT, TitledBorder.ABOVE_TOP, mWindowTextFont));
				break;
			case ComponentEtchedBorder:
				component.setBorder(BorderFactory.createEtchedBorder());
				break;
			default:			break;	}

		// Add handler for component, registered on the list

		if ((config & ComponentFocusListener) != 0)
			component.addFocusListener(mWindowViewListener);

		// Add tooltips manager to the component

		if ((config & ComponentEnableTooltip) != 0)
			ToolTipManager.sharedInstance().registerComponent(component);

			return returnFail;
	}
	/**
	*	Adds new button to the component, configuration mask
	*	determines the preferred button width.
	*/
	public final JButton loadBtnComponent(String text, String ctag,
		String layout, int config)
	{
		JButton component	= new JButton(text);

		// When several size bits are set, wide wins over slim and slim over base. All sizes use
		// the base height, so for example a wide button is 130 x 20 on Mac and 115 x 23 elsewhere.
		if (config != 0)
			if ((config & 0x0001) != 0)	// Configure default button panel
				component.setPreferredSize(new Dimension(kBtnWideWdt, kBtnBaseHgt));
			else
			if ((config & 0x0002) != 0)
				component.setPreferredSize(new Dimension(kBtnSlimWdt, kBtnBaseHgt));
			else
			if ((config & 0x0004) != 0)
				component.setPreferredSize(new Dimension(kBtnBaseWdt, kBtnBaseHgt));

		if (ctag != null)
		{
			component.setActionCommand(ctag);
			component.addActionListener(mWindowViewListener);
		}

		this.add(component, layout);
		return component;
	}
	public final JButton loadBtnComponent(Icon icon, String ctag,
		String constraint, int config)
	{
		JButton component	= new JButton(icon);

		// Only config 0 gives a bare icon with no fill or border. Any other value keeps the
		// standard button look.
		if (config == 0)			// Create transparent default button pane
		{
			component.setContentAreaFilled(false);
			component.setBorderPainted(false);

			component.setOpaque(false);
		}

		if (ctag != null)
		{
			component.setActionCommand(ctag);
			component.addActionListener(mWindowViewListener);
		}

		this.add(component, constraint);
		return component;
	}
	/**
	*	Adds new checkbox to the container placed at constraint point.
	*/
	public final JCheckBox loadChkComponent(String text, String ctag,
		String constraint, int config)
	{
		JCheckBox component = new JCheckBox(text);

		if (ctag != null)
		{
			component.setActionCommand(ctag);
			component.addActionListener(mWindowViewListener);
		}

		this.add(component, constraint);
		return component;
	}
	/**
	*	Adds check box to the component, with the text either as a
	*	separate caption label or as the check box text. Configuration
	*	mask optionally registers a change listener.
	*/
	public final JCheckBox loadChkComponent(String text, String ctag,
		String layout, String caption, int config)
	{
		JCheckBox component	= new JCheckBox();

		// With bit 1, the text becomes a separate caption label and the box itself shows no text.
		if ((config & 0x0001) != 0)
			configureCaption(text, caption);	// Component heading
		else
		if (text != null)
			component.setText(text);

		if (ctag != null)
		{
			component.setActionCommand(ctag);
			component.addActionListener(mWindowViewListener);
		}

		// Button change events fire on every model change, such as rollover and press, not only on
		// selection. The name is set to the tag so handlers can tell boxes apart; it is null when
		// ctag is null.
		if ((config & 0x0002) != 0)	// Check box events are interesting
		{
			component.setName(ctag);
			component.addChangeListener(mWindowViewListener);
		}

		this.add(component, layout);
		return component;
	}
	public final JRadioButton loadRdoComponent(String text, String ctag,
		String constraint, int config)
	{
		JRadioButton component = new JRadioButton(text);

		if ((config & 0x0001) != 0)
			component.setFont(mWindowTextFont);

		// Bit 8 adds change events with the tag as component name. Bit 1 applies the shared text
		// font, which is null if no form has been loaded.
		if ((config & 0x0008) != 0)
		{
			component.setName(ctag);
			component.addChangeListener(mWindowViewListener);
		}

		if (ctag != null)
		{
			component.setActionCommand(ctag);
			component.addActionListener(mWindowViewListener);
		}

		this.add(component, constraint);
		return component;
	}
	/**
	*	Add text based button to the component, configuration mask
	*	determines the preferred button size.
	*/
	public final TextStyleButton loadTsbComponent(String text,
		String ctag, String constraint, int config)
	{
		TextStyleButton component = new TextStyleButton(text);

		component.setBackground(Color.black);

		if ((config & 0x0001) != 0)
			// Configure default button panel

			component.setPreferredSize(new Dimension(120, 25));

		if (ctag != null)
		{
			component.setActionCommand(ctag);
			component.addActionListener(mWindowViewListener);
		}

		this.add(component, constraint);
		return component;
	}
	/**
	*	Adds line style text button, configuration mask determines
	*	the preferred button size.
	*/
	public final LineStyleButton loadLsbComponent(String text, String ctag,
		String constraint, int config)
	{
		LineStyleButton component	= new LineStyleButton(text);

		// Every line-style button starts at 70 x 25, and bit 1 widens it to 120 x 25.
		component.setPreferredSize(new Dimension(70, 25));

		if ((config & 0x0001) != 0)
			// Configure default button panel

			component.setPreferredSize(new Dimension(120, 25));

		if (ctag != null)
		{
			component.setActionCommand(ctag);
			component.addActionListener(mWindowViewListener);
		}

		this.add(component, constraint);
		return component;
	}
	/**
	*	Adds state transparent link icon button.
	*/
	public final TintFacetButton loadTfbComponent(String text, String ctag,
		Object objConstraint, Object lblConstraint, int config)
	{
		TintFacetButton component	= new TintFacetButton();

		if ((config & 0x0001) != 0)
			configureCaption(text, lblConstraint);		// Selector heading

		if (ctag != null)									// Binding interaction cell
		{
			component.setActionCommand(ctag);
			component.addActionListener(mWindowViewListener);
		}

		this.add(component, objConstraint);
		return component;
	}
	/**
	*	Adds new border of the given type to the component. Titled
	*	border types use the given border text.
	*/
	public void loadBorder(JComponent component, String borderText, int borderType)
	{
		// Matches the exact border value, so OR-ing two border types, or passing a type with no
		// case, hits the default and leaves the current border in place. setBorder replaces any
		// earlier border rather than adding to it.
		switch (borderType)
		{	// User interface border types and options confifuration
		case SimpleBlackBorder:	component.setBorder(				BorderFactory.createLineBorder(WindowForm.BlackBorderColor, 1));	break;
		case SimpleLGrayBorder:	component.setBorder(			BorderFactory.createLineBorder(WindowForm.LGrayBorderColor, 1));	break;
		// Unlike the other simple line types, this one is a titled border drawn on a 2-pixel top
		// rule, so it shows borderText.
		case SimpleTopLGrayBorder: component.setBorder(	BorderFactory.createTitledBorder(				BorderFactory.createMatteBorder(2,0,0,0, WindowForm.LGrayBorderColor), borderText, TitledBorder.LEFT, TitledBorder.ABOVE_TOP, mWindowTextFont));	break;
		case SimpleTopDGrayBorder: component.setBorder(						BorderFactory.createMatteBorder(2,0,0,0, WindowForm.DGrayBorderColor));	break;
		case SimpleBtmLGrayBorder: component.setBorder(						BorderFactory.createMatteBorder(0,0,2,0, WindowForm.LGrayBorderColor));	break;
		case SimpleBtmBlackBorder: component.setBorder(						BorderFactory.createMatteBorder(0,0,2,0, WindowForm.BlackBorderColor));	break;
		case EtchedExternalBorder:component.setBorder(			BorderFactory.createEtchedBorder(WindowForm.BlackBorderColor, WindowForm.LGrayBorderColor));	break;
		case TitledExternalBorder:	component.setBorder(BorderFactory.createTitledBorder((
											BorderFactory.createLineBorder(WindowForm.BlackBorderColor)),
											borderText, TitledBorder.LEFT, TitledBorder.ABOVE_TOP, mWindowTextFont));	break;
		case RaisedBevelBorder:					component.setBorder(BorderFactory.createRaisedBevelBorder());	break;
		default:	break;
		}
	}
	/**
	*	Returns window form text caption.
	*/
	public final String windowText()	{ return mWindowText; }
	/**
	*	Returns window form specific icon descriptor.
	*/
	public final Icon windowIcon()		{ return null; }
	/**
	*	Enable or disable all the components on the form.
	*/
	public void setEnabled(boolean enabled)
	{
		// Reaches only direct children. For example, a tree or list added inside a JScrollPane
		// keeps its own enabled state while the scroll pane changes.
		Component[] components = this.getComponents();

		for (int componentIdx	= 0;
				 componentIdx  < components.length;
				 componentIdx++)
		{	components[componentIdx
			].setEnabled(enabled);	}

		super.setEnabled(enabled);
	}
	/**
	*	Adds new row to the layout, after the last recent one that
	*	already exists. Sets default but temporary height setting
	*	that should be updated to create final layout. Returns 
	*	index of the inserted row.
	*/
	public final int addLayoutRow(double size)
	{
		// The new index equals the row count before the insert. For example, 3 existing rows give
		// index 3. Throws NullPointerException before loadWindow or after dropWindow.
		int row = mLayoutManager.getNumRow();

		// Add new row to the end table, return index

		mLayoutManager.insertRow(row, size);
		return row;
	}
	/**
	*	Same as the first but handling column.
	*/
	public final int addLayoutColumn(double size)
	{
		int col = mLayoutManager.getNumColumn();

		// Add new column to the end table, return index

		mLayoutManager.insertColumn(col, size);
		return col;
	}
	/**
	*	Adds new column to the layout at the given index.
	*/
	public final void insertColumn(int col, double size)
		{ mLayoutManager.insertColumn(col, size); }
	/**
	*	Same as the first but handling row.
	*/
	public final void insertRow(int row, double size)
		{ mLayoutManager.insertRow(row, size); }
	/**
	*	Resets size of the given layout column to desired.
	*/
	public final void updateLayoutColumn(int col, double size)
	{
		mLayoutManager.setColumn(col, size);
	}
	/**
	*	Removes layout description from the window.
	*/
	public final void removeLayout()
	{
		// Remove all child components

		removeAll();

		// Remove rows and columns previously defined

		removeLayoutColSet();
		// Child components are removed first, before the rows and columns they were placed in are
		// deleted.
		removeLayoutRowSet();
	}
	/**
	*	Removes all rows but the first from the layout.
	*/
	public final void removeLayoutRowSet()
	{
		// Deletes from the last row downward, so the indices still to be deleted never shift. For
		// example, 5 rows delete 4, 3, 2 and 1, keeping row 0.
		for (int idx = mLayoutManager.getNumRow() - 1; idx > 0; idx--)
			mLayoutManager.deleteRow(idx);
	}
	/**
	*	Removes all columns but the first from the layout.
	*/
	public final void removeLayoutColSet()
	{
		for (int idx = mLayoutManager.getNumColumn() - 1; idx > 0; idx--)
			mLayoutManager.deleteColumn(idx);
	}
	/**
	*	Removes referred component from window layout.
	*/
	public final void removeLayoutComponent(Component component)
	{
		// Only the layout forgets the component. It remains a child of the panel until remove is
		// called on the panel.
		mLayoutManager.removeLayoutComponent(component);
	}

	/**
	*	Dummy and low level listener implementation. Descendants are
	*	encouraged to redefine this methods to handle cursor system
	*	events from editable components bonded to the form.
	*/
	class WindowListener implements WindowFormListener
	{
		public void handleDocumentChange(DocumentEvent event)	{ }
		public void handleDocumentInsert(DocumentEvent event)	{ }
		public void handleDocumentRemove(DocumentEvent event)	{ }
		public void handleChangeEvent(ChangeEvent event)			{ }
		public void handleActionEvent(ActionEvent event)		{ }
		public void handleFocusGain(FocusEvent event)			{ }
		public void handleFocusLoss(FocusEvent event)			{ }
	}
	public void handleDocumentChange(DocumentEvent event)	{ }
	public void handleDocumentInsert(DocumentEvent event)	{ }
	public void handleDocumentRemove(DocumentEvent event)	{ }
	public void handleChangeEvent(ChangeEvent event)			{ }
	public void handleActionEvent(ActionEvent event)		{ }
	public void handleFocusGain(FocusEvent event)			{ }
	public void handleFocusLoss(FocusEvent event)			{ }


	/**
	*	Component listener interface implementation, empty by default.
	*	Descendants may redefine these methods.
	*/
	public void componentHidden(ComponentEvent e) { }
	public void componentMoved(ComponentEvent e) { }
	public void componentResized(ComponentEvent e) { }
	public void componentShown(ComponentEvent e) { }

	/**
	*	Converts BufferedImage of any	resolution and scope to	desired
	*	expression square by rendering mechanism.
	*/
	protected BufferedImage resizeImage(BufferedImage oldImage, double scalar)
	{
		// Compute new resolution and allocate new image

		BufferedImage newImage = null;

		// scalar is the target length of the longer side. For example, a 400 x 200 image with
		// scalar 100 gives a factor of 0.25 and a 100 x 50 result, keeping the aspect ratio.
		scalar /= java.lang.Math.max(
			(double)oldImage.getWidth(), (double)oldImage.getHeight());

		// Rounded sides can reach 0 for very thin images. For example, 1000 x 4 scaled to 50 gives
		// a height of 0.2, which rounds to 0, and the BufferedImage constructor then throws
		// IllegalArgumentException.
		int wdt = java.lang.Math.round((float)(oldImage.getWidth() * scalar));
		int hgt = java.lang.Math.round((float)(oldImage.getHeight() * scalar));

		// Resample and render scaled image as a new bitmap

		Image midImage = oldImage.getScaledInstance(wdt, hgt, Image.SCALE_SMOOTH);

		// Reuses the source image type, so the source must have a predefined type. The
		// BufferedImage constructor rejects TYPE_CUSTOM.
		newImage = new BufferedImage(wdt, hgt, oldImage.getType());
		Graphics2D graphic	= newImage.createGraphics();

		graphic.drawImage(midImage, 0, 0, null);
		graphic.dispose();
		graphic	= null;

		return newImage;
	}

	/**
	*	Shows the information dialog box with the given message text
	*	and caption. Returns true if the dialog has the pass code.
	*/
	protected boolean showInfoDialog(WindowFormListener windowViewListener,
		WindowPane parentPane, String dialogText, String dialogName)
	{
		DialogInfoPane dialogPane;

		// A constructor never yields null, so the dialog is always shown. The result is the
		// pass-code state read right after showDialog returns.
		if ((dialogPane = new DialogInfoPane(
			windowViewListener, parentPane, dialogText, dialogName)) != null)
				dialogPane.showDialog()			;

		if (dialogPane != null && dialogPane.hasPassCode())	
			return true							;
		else
			return false							;
	}
	/**
	*	Shows the warning dialog box with the given message text
	*	and caption. Returns true if the dialog has the pass code.
	*/
	protected boolean showWarnDialog(WindowFormListener windowViewListener,
		WindowPane parentPane, String dialogText, String dialogName)
	{
		DialogWarnPane		warnDialogPane;

		if ((warnDialogPane = new DialogWarnPane(
			windowViewListener, parentPane, dialogText, dialogName)) != null)
				warnDialogPane.showDialog()					;

		if (warnDialogPane != null && warnDialogPane.hasPassCode())	
			return true										;
		else
			return false										;
	}
	/**
	*	Shows the stop dialog box with the given message text and
	*	caption. Returns true if the dialog has the pass code.
	*/
	protected boolean showStopDialog(WindowFormListener windowViewListener,
		WindowPane parentPane, String dialogText, String dialogName)
	{
		DialogPane			dialogPane;

		if ((dialogPane = new DialogStopPane(
			windowViewListener, parentPane, dialogText, dialogName)) != null)
				dialogPane.showDialog()			;

		if (dialogPane != null && dialogPane.hasPassCode())	
			return true							;
		else
			return false							;
	}
	/**
	*	Loads the default window form object.
	*/
	protected final WindowForm loadWindowForm()
		{ return loadWindowForm(null, WindowForm.NoBorder); }
	protected final WindowForm loadWindowForm(String windowText)
		{ return loadWindowForm(windowText, WindowForm.NoBorder); }
	protected final WindowForm loadWindowForm(int borderType)
		{ return loadWindowForm(null, borderType); }

	protected final WindowForm loadWindowForm(String windowName, int borderType)
	{
		// Create local window form instance and load it

		WindowForm windowForm =	new WindowForm(mWindowViewListener, windowName, borderType);

		// Always true. The result of loadWindow is ignored, so the returned form may not be
		// loaded. It shares this form's listener and is not added to this panel.
		if (windowForm != null)
			windowForm.loadWindow();

		return windowForm;
	}
}
