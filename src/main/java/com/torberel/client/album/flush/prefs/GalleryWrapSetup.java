/*
 * Builds a Swing settings panel where the user names and groups a gallery-wrap template, enters
 * the canvas and wrapped-area sizes in inches, picks a default print size and the side texts, and
 * then generates the template. loadView creates the components and stores them in fields, and
 * dropView clears those fields, so the handlers and size getters work only between these two
 * calls. An edit to any of the four size fields repaints the preview. The preview fits the canvas
 * into the panel and draws the layer rectangles supplied by GalleryWrapTemplateGenerator. The
 * generate button reads every field and hands the values to a new generator, and any exception is
 * shown to the user in a message.
 */
package com.torberel.client.album.flush.prefs;

import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.gen.GalleryWrapTemplateGenerator;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import layout.TableLayout;

public class GalleryWrapSetup extends SetupManager implements ActionListener, DocumentListener {

	/**
	 * Starting text for all four side fields.
	 */
	private static final String DEFAULT_WRAP_TEXT = "Wrapped Area";

	/**
	 * Width of the label column, wider on Mac. Every form sub-panel uses the same width and buffer
	 * so that their labels and fields line up.
	 */
	private static final int LABEL_COLUMN_WIDTH = SystemPreferences.isMac ? 160 : 130;
	private static final int LABEL_COLUMN_BUFFER = 10;
	private static final int LABEL_COLUMN_ALIGNMENT = JLabel.LEFT;

	private JTextField nameField = null;
	private JComboBox templateGroupCombo = null;
	private JTextField canvasWidthField = null;
	private JTextField canvasHeightField = null;
	private JTextField wrapWidthField = null;
	private JTextField wrapHeightField = null;
	private JTextField topWrapTextField = null;
	private JTextField bottomWrapTextField = null;
	private JTextField leftWrapTextField = null;
	private JTextField rightWrapTextField = null;
	private JCheckBox useSameTextCheckBox = null;
	private JComboBox defaultSizeCombo = null;
	private JButton generateButton = null;
	private JPanel previewPanel = null;
	private JButton helpButton = null;

	/**
	 * Supplied by the caller and iterated once when the combo is built. Entries are added to the
	 * combo as they are, and getSelectedSize later recognises them by being ImageSize instances.
	 */
	private List labPrintSizes = null;
	/**
	 * Iterated once when the group combo is built; getSelectedGroup recognises these entries by
	 * being TemplateGroup instances.
	 */
	private List templateGroups = null;

	/**
	 * Set in loadView and used as the owner of the help dialog.
	 */
	private Window parentWindow = null;

	public GalleryWrapSetup(List labPrintSizes, List templateGroups) {
		this.labPrintSizes = labPrintSizes;
		this.templateGroups = templateGroups;
	}

	/**
	 * Must run before any other method that touches the components, because every component field
	 * is assigned here or in the panel builders it calls.
	 */
	public void loadView(Window parent) {

		parentWindow = parent;

		double PrefSize = TableLayout.PREFERRED;
		double FillSize = TableLayout.FILL;

		// Column 0 is a 5-pixel margin, column 1 takes the form sections and column 2 holds the
		// help button. The sections sit on rows 1, 3, 5, 7 and 9, with fixed gaps between them,
		// and the fill row 10 pushes the footnote down to the last row.
		double[][] mainLayout = {
			// columns
			{5,
			FillSize,
			PrefSize},
			// rows
			{0,
			PrefSize,
			6,
			PrefSize,
			2,
			PrefSize,
			5,
			PrefSize,
			3,
			PrefSize,
			FillSize,
			PrefSize},
		};

		this.setLayout(new TableLayout(mainLayout));
		
		// Create the help button and add it to the main tool panel
		helpButton = new JButton(SystemResources.getImageIcon("help-tool.png"));
		helpButton.setBorderPainted(false);
		helpButton.setContentAreaFilled(false);
		helpButton.setToolTipText("Help");
		helpButton.addActionListener(this);
		helpButton.setOpaque(false);

		double[][] helpLayout = {
				// columns
				{FillSize},

				// rows
				{FillSize},
		};

		JPanel helpPanel = new JPanel(new TableLayout(helpLayout));
		helpPanel.add(helpButton, "0,0,r,t");
		// Spans rows 0 to 1 of column 2. Row 0 has zero height, so the button sits level with the
		// name section.
		this.add(helpPanel, "2,0,2,1"); //aligned to top right of the panel
		
		this.add(createNamePanel(), "1,1");
		this.add(createSizePanel(), "1,3");
		this.add(createDefaultSizePanel(), "1,5");
		this.add(createWrapTextPanel(), "1,7");
		this.add(createGeneratePanel(), "1,9");
		this.add(new JLabel("<html>* <strong>= required for ordering"), "1,11");
	}

	/**
	 * Only drops the component references. After this, loadView must run again before
	 * documentChanged, generateTemplate or the size getters are used, since they dereference these
	 * fields.
	 */
	public void dropView() {
		nameField = null;
		templateGroupCombo = null;
		canvasWidthField = null;
		canvasHeightField = null;
		wrapWidthField = null;
		wrapHeightField = null;
		topWrapTextField = null;
		bottomWrapTextField = null;
		leftWrapTextField = null;
		rightWrapTextField = null;
		useSameTextCheckBox = null;
		defaultSizeCombo = null;
		generateButton = null;
		previewPanel = null;
		helpButton = null;
	}

	private JPanel createNamePanel() {

		double PrefSize = TableLayout.PREFERRED;
		double FillSize = TableLayout.FILL;

		// Same pattern as the other form sections: a fixed label column, a buffer, a field column
		// at its preferred width and a fill column that absorbs any extra width.
		double[][] namePanelLayout = {
				// columns
				{
				LABEL_COLUMN_WIDTH, LABEL_COLUMN_BUFFER,
				PrefSize,
				FillSize},

				// rows
				{
				PrefSize,
				3,
				PrefSize},
		};

		JPanel namePanel = new JPanel(new TableLayout(namePanelLayout));

		nameField = new JTextField();
		templateGroupCombo = createTemplateGroupCombo();

		namePanel.add(new JLabel("Template Name:", LABEL_COLUMN_ALIGNMENT), "0,0");
		namePanel.add(nameField, "2,0");
		namePanel.add(new JLabel("Template Group:", LABEL_COLUMN_ALIGNMENT), "0,2");
		namePanel.add(templateGroupCombo, "2,2");

		return namePanel;
	}

	private JPanel createSizePanel() {

		double PrefSize = TableLayout.PREFERRED;
		double FillSize = TableLayout.FILL;

		// Columns 2, 4 and 6 hold the width field, the "x" and the height field, separated by
		// 20-pixel gaps. Rows 2 and 6 put W/H captions under each pair, and the fill row 3
		// separates the canvas pair from the wrapped-area pair.
		double[][] sizePanelLayout = {
				// columns
				{
				LABEL_COLUMN_WIDTH, LABEL_COLUMN_BUFFER,
				PrefSize, 20,
				PrefSize, 20,
				PrefSize, FillSize},

				// rows
				{
				PrefSize,
				1,
				PrefSize,
				FillSize,
				PrefSize,
				1,
				PrefSize},
		};

		JPanel sizePanel = new JPanel(new TableLayout(sizePanelLayout));

		// All four come from createSizeField, so each one registers this object as its document
		// listener, and typing in any of them repaints the preview.
		canvasWidthField = createSizeField();
		canvasHeightField = createSizeField();
		wrapWidthField = createSizeField();
		wrapHeightField = createSizeField();

		sizePanel.add(new JLabel("Canvas Size (in):", LABEL_COLUMN_ALIGNMENT), "0,0");
		sizePanel.add(canvasWidthField, "2,0");
		sizePanel.add(new JLabel("x", JLabel.CENTER), "4,0");
		sizePanel.add(canvasHeightField, "6,0");
		sizePanel.add(new JLabel("W", JLabel.CENTER), "2,2");
		sizePanel.add(new JLabel("H", JLabel.CENTER), "6,2");
		sizePanel.add(new JLabel("Wrapped Area (in):", LABEL_COLUMN_ALIGNMENT), "0,4");
		sizePanel.add(wrapWidthField, "2,4");
		sizePanel.add(new JLabel("x", JLabel.CENTER), "4,4");
		sizePanel.add(wrapHeightField, "6,4");
		sizePanel.add(new JLabel("W", JLabel.CENTER), "2,6");
		sizePanel.add(new JLabel("H", JLabel.CENTER), "6,6");

		return sizePanel;
	}

	private JPanel createWrapTextPanel() {

		double FillSize = TableLayout.FILL;
		double PrefSize = TableLayout.PREFERRED;

		// Rows 0, 2, 4 and 6 hold the top, bottom, left and right texts and row 8 holds the check
		// box, with fill rows spreading them out.
		double[][] wrapTextLayout = {
				// columns
				{
				LABEL_COLUMN_WIDTH, LABEL_COLUMN_BUFFER,
				PrefSize, LABEL_COLUMN_BUFFER,
				PrefSize},

				// rows
				{
				PrefSize,
				FillSize,
				PrefSize,
				FillSize,
				PrefSize,
				FillSize,
				PrefSize,
				FillSize,
				PrefSize},
		};

		JPanel wrapTextPanel = new JPanel(new TableLayout(wrapTextLayout));

		// Narrower text fields on Mac.
		int numColumns = SystemPreferences.isMac ? 20 : 25;
		topWrapTextField = new JTextField(DEFAULT_WRAP_TEXT, numColumns);
		bottomWrapTextField = new JTextField(DEFAULT_WRAP_TEXT, numColumns);
		leftWrapTextField = new JTextField(DEFAULT_WRAP_TEXT, numColumns);
		rightWrapTextField = new JTextField(DEFAULT_WRAP_TEXT, numColumns);
		// Declared final so the anonymous listener below can grey them out.
		final JLabel topLabel = new JLabel("Top");
		final JLabel bottomLabel = new JLabel("Bottom");
		final JLabel leftLabel = new JLabel("Left");
		final JLabel rightLabel = new JLabel("Right");

		// Add listener to the "use same text for all" check box 
		useSameTextCheckBox = new JCheckBox("Use same text for all sides", false);
		// The listener is added before the box is switched on, so the initial setSelected(true)
		// fires it and the three fields start disabled. The top field is never disabled because
		// its text is the one used for every side when the box is checked.
		useSameTextCheckBox.addItemListener(new ItemListener() {

			/* (non-Javadoc)
			 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
			 */
			public void itemStateChanged(ItemEvent event) {
				// True only when the box has just been unchecked.
				boolean enableFields = event.getStateChange() != ItemEvent.SELECTED;
				bottomWrapTextField.setEnabled(enableFields);
				leftWrapTextField.setEnabled(enableFields);
				rightWrapTextField.setEnabled(enableFields);
				Color labelColor = enableFields ? Color.BLACK : Color.GRAY;
				bottomLabel.setForeground(labelColor);
				leftLabel.setForeground(labelColor);
				rightLabel.setForeground(labelColor);
			}
		});

		// Check same text for all by default
		useSameTextCheckBox.setSelected(true);

		wrapTextPanel.add(new JLabel("Text for Wrapped Areas:", LABEL_COLUMN_ALIGNMENT), "0,0");
		wrapTextPanel.add(topLabel, "2,0");
		wrapTextPanel.add(topWrapTextField, "4,0");
		wrapTextPanel.add(bottomLabel, "2,2");
		wrapTextPanel.add(bottomWrapTextField, "4,2");
		wrapTextPanel.add(leftLabel, "2,4");
		wrapTextPanel.add(leftWrapTextField, "4,4");
		wrapTextPanel.add(rightLabel, "2,6");
		wrapTextPanel.add(rightWrapTextField, "4,6");
		wrapTextPanel.add(useSameTextCheckBox, "4,8");

		return wrapTextPanel;
	}

	/**
	 * One row pairing a label with the print size combo.
	 */
	private JPanel createDefaultSizePanel() {

		double PrefSize = TableLayout.PREFERRED;
		double FillSize = TableLayout.FILL;

		double[][] defaultSizeLayout = {
				// columns
				{
				LABEL_COLUMN_WIDTH, LABEL_COLUMN_BUFFER,
				PrefSize},

				// rows
				{
				FillSize},
		};

		JPanel defaultSizePanel = new JPanel(new TableLayout(defaultSizeLayout));

		defaultSizeCombo = createSizesCombo();

		// The asterisk matches the "required for ordering" footnote added in loadView.
		defaultSizePanel.add(new JLabel("<html>Default Print Size*:", LABEL_COLUMN_ALIGNMENT), "0,0");
		defaultSizePanel.add(defaultSizeCombo, "2,0");

		return defaultSizePanel;
	}

	/**
	 * The preview has a fixed size of 150 by 125 pixels, while the label and the button span the
	 * columns around it.
	 */
	private JPanel createGeneratePanel() {

		double FillSize = TableLayout.FILL;
		double PrefSize = TableLayout.PREFERRED;

		int previewPanelWidth = 150;
		int previewPanelHeight = 125;

		generateButton = new JButton("Generate Template");
		generateButton.addActionListener(this);
		double prefButtonWidth = generateButton.getPreferredSize().getWidth();

		// If the button is wider than the preview panel, center the preview panel on
		// the button.  We need to add extra columns to the table layout without adding
		// components in order to do this.
		double diffWidth = prefButtonWidth - previewPanelWidth;
		// Example: a button with a preferred width of 190 gives diffWidth 40 and extraWidth 20, so
		// columns 1 to 3 total 190. With a button narrower than 150, extraWidth stays 0 and the
		// span is just the preview width. The fill columns at both ends centre the group.
		double extraWidth = 0;
		if (diffWidth > 0) {
			extraWidth = diffWidth / 2;
		}

		double[][] generateLayout = {
				// columns
				{
				FillSize, extraWidth, previewPanelWidth, extraWidth,
				FillSize},

				// rows
				{
				PrefSize,
				FillSize,
				previewPanelHeight,
				2,
				PrefSize},
		};

		JPanel generatePanel = new JPanel(new TableLayout(generateLayout));

		previewPanel = createPreviewPanel();

		// Spans columns 1 to 3 so the caption is centred over the preview and the button.
		generatePanel.add(new JLabel("Preview", JLabel.CENTER), "1,0,3,0");
		generatePanel.add(previewPanel, "2,2");
		generatePanel.add(generateButton, "1,4,3,4");

		return generatePanel;
	}

	private JTextField createSizeField() {
		// Three columns wide, with centred text.
		JTextField textField = new JTextField(3);
		textField.setHorizontalAlignment(JTextField.CENTER);
		textField.getDocument().addDocumentListener(this);

		return textField;
	}

	/**
	 * "None" is added first, so it is selected by default. Because it is a String,
	 * getSelectedGroup returns null for it.
	 */
	private JComboBox createTemplateGroupCombo() {
		JComboBox comboBox = new JComboBox();

		// Add 'none' option to the combo
		comboBox.addItem("None");

		// Add each group to the combo
		Iterator iter = templateGroups.iterator();
		while (iter.hasNext()) {
			comboBox.addItem(iter.next());
		}

		return comboBox;
	}

	/**
	 * As with the group combo, the leading "None" string makes getSelectedSize return null.
	 */
	private JComboBox createSizesCombo() {
		JComboBox comboBox = new JComboBox();

		// Add 'none' option to the combo
		comboBox.addItem("None");

		// Add each print size to the combo
		Iterator iter = labPrintSizes.iterator();
		while (iter.hasNext()) {
			comboBox.addItem(iter.next());
		}

		return comboBox;
	}

	/**
	 * paint is overridden so the preview is redrawn from the current field values on each repaint.
	 */
	private JPanel createPreviewPanel() {
		JPanel panel = new JPanel() {

			/* (non-Javadoc)
			 * @see javax.swing.JPanel#paint(java.awt.Graphics)
			 */
			public void paint(Graphics g) {
				// The background and border are painted first, then the white canvas over them.
				// Nothing more is drawn unless both canvas sizes are positive, and the wrapped
				// layers appear only if both wrap sizes are also positive.
				super.paint(g);

				Rectangle2D canvasDisplaySize = getCanvasSize();
				if (canvasDisplaySize != null) {
					drawCanvas(g, canvasDisplaySize);
					Dimension wrappedSize = getWrappedSize(canvasDisplaySize);
					if (wrappedSize != null) {
						drawWrappedAreas(g, canvasDisplaySize, wrappedSize);
					}
				}
			}

			// Finds the largest rectangle with the canvas's aspect ratio inside the panel's inner
			// area, centred on the shorter axis. Example: a 150x125 panel with its 1-pixel border
			// leaves 148x123, giving an aspect ratio of about 1.20. A 20x10 canvas has a ratio of
			// 2, so sizeRatio is 148/20 = 7.4 and heightDiff is 123 - 74 = 49. That gives (1,
			// 25.5, 148, 74), which rounds to (1, 26, 148, 74).
			private Rectangle2D getCanvasSize() {
				Rectangle2D canvasDisplaySize = null;

				double canvasWidth = getCanvasWidth();
				double canvasHeight = getCanvasHeight();
				// Zero, negative or unparsable sizes leave the result null, and paint then draws
				// only the background.
				if (canvasWidth > 0 && canvasHeight > 0) {
					// Calculate the maximum size the canvas can be.  This will be the largest
					// size that will fit within the panel and also have the same aspect ratio
					// as the canvas itself.
					Insets insets = getInsets();
					Dimension panelSize = getSize();
					double panelWidth = panelSize.getWidth() - (insets.left + insets.right);
					double panelHeight = panelSize.getHeight() - (insets.top + insets.bottom);
					double panelAR = panelWidth / panelHeight;
					double canvasAR = canvasWidth / canvasHeight;

					double sizeRatio;
					double widthDiff;
					double heightDiff;
					// A wider panel limits the canvas by height, a narrower one limits it by
					// width, and an equal ratio fills the panel exactly.
					if (panelAR > canvasAR) {
						// Use the panel's height and make sure there isn't too much horizontal space
						sizeRatio = panelHeight / canvasHeight;
						widthDiff = panelWidth - (canvasWidth * sizeRatio);
						canvasDisplaySize = new Rectangle2D.Double(
								insets.left + (widthDiff / 2), insets.top, panelWidth - widthDiff, panelHeight);
					} else if (panelAR < canvasAR){
						// Use the panel's width and make sure there isn't too much vertical space
						sizeRatio = panelWidth / canvasWidth;
						heightDiff = panelHeight - (canvasHeight * sizeRatio);
						canvasDisplaySize = new Rectangle2D.Double(
								insets.left, insets.top + (heightDiff / 2), panelWidth, panelHeight - heightDiff);
					} else {
						// Use the width and height (fills the panel)
						canvasDisplaySize = new Rectangle2D.Double(
								insets.left, insets.top, panelWidth, panelHeight);
					}
					// Round the rectangle off
					canvasDisplaySize.setRect(
							Math.round(canvasDisplaySize.getX()),
							Math.round(canvasDisplaySize.getY()),
							Math.round(canvasDisplaySize.getWidth()),
							Math.round(canvasDisplaySize.getHeight()));
				}

				return canvasDisplaySize;
			}

			// Returns null unless both wrap sizes are positive. Example: a 1.5-inch wrap on a
			// 20-inch canvas drawn 148 pixels wide gives 1.5/20*148 = 11.1, which rounds to 11.
			private Dimension getWrappedSize(Rectangle2D canvasDisplaySize) {
				Dimension wrappedSize = null;
				double wrapWidth = getWrapWidth();
				double wrapHeight = getWrapHeight();
				if (wrapWidth > 0 && wrapHeight > 0) {
					// Return the wrap width and height as a ratio of the canvas size
					// mapped to the canvas display size
					wrappedSize = new Dimension(
							(int)Math.round((getWrapWidth() / getCanvasWidth()) * canvasDisplaySize.getWidth()),
							(int)Math.round((getWrapHeight() / getCanvasHeight()) * canvasDisplaySize.getHeight()));
				}

				return wrappedSize;
			}

			private void drawCanvas(Graphics g, Rectangle2D canvasDisplaySize) {
				g.setColor(Color.WHITE);
				g.fillRect(
						(int)canvasDisplaySize.getX(),
						(int)canvasDisplaySize.getY(),
						(int)canvasDisplaySize.getWidth(),
						(int)canvasDisplaySize.getHeight());
			}

			private void drawWrappedAreas(Graphics g, Rectangle2D canvasDisplaySize, Dimension wrappedSize) {
				Graphics2D g2 = (Graphics2D)g;
				// Uses the generator's own layer colour so the preview matches the generated
				// layers.
				g2.setColor(GalleryWrapTemplateGenerator.WRAP_LAYER_COLOR);

				// Each layer rectangle is treated as a fraction of the canvas. X and width are
				// multiplied by the displayed width and offset by its left edge, and y and height
				// likewise. Example: x = 0.5 with offX 1 and scaleX 148 lands at 75.
				List displayInfoList = GalleryWrapTemplateGenerator.getLayerDisplayInfo(
						getCanvasWidth(), getCanvasHeight(), getWrapWidth(), getWrapHeight());

				double offX = canvasDisplaySize.getX();
				double offY = canvasDisplaySize.getY();
				double scaleX = canvasDisplaySize.getWidth();
				double scaleY = canvasDisplaySize.getHeight();
				// Starts at 1 so the composite is changed only when a layer's opacity differs from
				// the previous one. A composite once set stays on the graphics for the rest of
				// this paint.
				float lastOpacity = 1;

				Iterator iter = displayInfoList.iterator();
				while (iter.hasNext()) {
					GalleryWrapTemplateGenerator.WrapLayerDisplayInfo displayInfo =
						(GalleryWrapTemplateGenerator.WrapLayerDisplayInfo)iter.next();

					// Calculate the rectangle based on canvas display scale and offset
					Rectangle2D rect = displayInfo.getRect();
					rect = new Rectangle2D.Double(
							offX + (rect.getX() * scaleX),
							offY + (rect.getY() * scaleY),
							rect.getWidth() * scaleX,
							rect.getHeight() * scaleY);

					// Update the opacity using the display info
					float opacity = displayInfo.getOpacity();
					if (opacity != lastOpacity) {
						g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
						lastOpacity = opacity;
					}

					// Draw the rectangle
					g2.fillRect(
							(int)Math.round(rect.getX()),
							(int)Math.round(rect.getY()),
							(int)Math.round(rect.getWidth()),
							(int)Math.round(rect.getHeight()));
				}
			}
		};

		// The 1-pixel line border supplies the insets that getCanvasSize subtracts.
		panel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		panel.setBackground(Color.LIGHT_GRAY);

		return panel;
	}

	/**
	 * Each getter reparses its field on every call, so the preview and the generator always see
	 * the current text.
	 */
	final double getCanvasWidth() {
		return getFieldAsDouble(canvasWidthField);
	}

	final double getCanvasHeight() {
		return getFieldAsDouble(canvasHeightField);
	}

	final double getWrapWidth() {
		return getFieldAsDouble(wrapWidthField);
	}

	final double getWrapHeight() {
		return getFieldAsDouble(wrapHeightField);
	}

	/**
	 * Blank or invalid text such as "abc" gives 0, because the NumberFormatException is swallowed.
	 * Negative text such as "-3" is returned as it is, and the positive-size checks in the preview
	 * then skip drawing.
	 */
	private double getFieldAsDouble(JTextField field) {
		double value = 0;

		// Try to convert the field's text to a double.  Return 0 if an error occurs.
		try {
			value = Double.parseDouble(field.getText());
		} catch (NumberFormatException e) { }

		return value;
	}

	/**
	 * Offered only when a lab is logged in and it is a premier lab. The other three flags are
	 * ignored.
	 */
	public boolean isCompatible(boolean isMac, boolean isProductionStudio, boolean isProjectionStudio, boolean isLabLoggedIn, boolean isPremierLab) {
		if (isLabLoggedIn && isPremierLab) {
			return true;
		}
		return false;
	}

	public String toString() {
		return "Gallery Wrap Setup";
	}

	/**
	 * The panel title is the same string as toString.
	 */
	public String getPanelString() {
		return toString();
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	public void changedUpdate(DocumentEvent event) {
		documentChanged(event);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	public void insertUpdate(DocumentEvent event) {
		documentChanged(event);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	public void removeUpdate(DocumentEvent event) {
		documentChanged(event);
	}

	/**
	 * All three DocumentListener callbacks end here. Only the four size fields register this
	 * listener, so the preview repaints after each change to them. previewPanel must already have
	 * been built by loadView.
	 */
	private void documentChanged(DocumentEvent event) {
		// Just repaint the panel
		previewPanel.repaint();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent event) {
		// Both buttons share this listener, so the source is matched by identity.
		Object source = event.getSource();
		if (source == generateButton) {
			try {
				generateTemplate();
			} catch (Exception e) {
				// Catches any Exception from building or running the generator and puts its string
				// form in the error message.
				SwingUtils.showMessageLater(this,
						new StringBuffer()
						.append("<html>An error was encountered while generating the template.")
						.append(" <br><br>")
						.append(e)
						.toString(),
						"Error Generating Template", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		} else if (source == helpButton) {
			showHelpWindow();
		}
	}

	/**
	 * Performs no validation of its own: unparsable sizes reach the generator as 0, and "None"
	 * choices reach it as null.
	 */
	private void generateTemplate() throws Exception {
		GalleryWrapTemplateGenerator gen = null;

		// Get various parameters from the UI
		ImageSize defaultPrintSize = getSelectedSize();
		TemplateGroup templateGroup = getSelectedGroup();

		// Create the template generator appropriately
		if (useSameTextCheckBox.isSelected()) {
			gen = new GalleryWrapTemplateGenerator(nameField.getText(),
					templateGroup,
					defaultPrintSize,
					getCanvasWidth(),
					getCanvasHeight(),
					getWrapWidth(),
					getWrapHeight(),
					topWrapTextField.getText());
		} else {
			gen = new GalleryWrapTemplateGenerator(nameField.getText(),
					templateGroup,
					defaultPrintSize,
					getCanvasWidth(),
					getCanvasHeight(),
					getWrapWidth(),
					getWrapHeight(),
					topWrapTextField.getText(),
					bottomWrapTextField.getText(),
					leftWrapTextField.getText(),
					rightWrapTextField.getText());
		}

		// The template is produced only here, after the generator has been built with all the
		// current field values.
		gen.generate();
	}

	/**
	 * Gets the print size currently selected in the <code>defaultSizeCombo</code>.
	 * This method will return null if the none option is currently selected.
	 * 
	 * @return The <code>ImageSize</code> currently selected by the user.
	 */
	private ImageSize getSelectedSize() {
		ImageSize result = null;

		Object selectedSize = defaultSizeCombo.getSelectedItem();
		if (selectedSize instanceof ImageSize) {
			result = (ImageSize)selectedSize;
		}

		return result;
	}

	/**
	 * Gets the template group currently selected in the <code>templateGroupCombo</code>.
	 * This method will return null if the none option is currently selected.
	 * 
	 * @return The <code>TemplateGroup</code> currently selected by the user.
	 */
	private TemplateGroup getSelectedGroup() {
		TemplateGroup result = null;

		Object selectedTemplate = templateGroupCombo.getSelectedItem();
		if (selectedTemplate instanceof TemplateGroup) {
			result = (TemplateGroup)selectedTemplate;
		}

		return result;
	}
	
	/**
	 * Shows the help text in a message dialog owned by the window passed to loadView.
	 */
	private void showHelpWindow() {

		String helpText = new StringBuffer()
				.append("<html><strong>Template Name</strong> - The name for the template")
				.append(" that will be generated.<br><br>")
				.append("<strong>Template Group</strong> - The group in which the template")
				.append(" will be placed (will be placed in the<br>All Templates group regardless).<br><br>")
				.append("<strong>Canvas Size</strong> - The width and height of the canvas (in inches).<br><br>")
				.append("<strong>Wrapped Area</strong> - The width and height of the area that")
				.append(" needs to be wrapped around the<br>side of the canvas (in inches).<br><br>")
				.append("<strong>Default Print Size</strong> - The default print size used for ordering if")
				.append(" the template is<br>opened in Digital Products. If no default size is set, users")
				.append(" will not be able to order directly<br>from the Digital Products screen when")
				.append(" using this template. This association can be modified<br>after generating the")
				.append(" template by using the Default Size Setup (you may need to restart the<br>software")
				.append(" to see recently generated templates).<br><br>")
				.append("<strong>Preview</strong> - Shows a preview of the template that will be generated")
				.append(" based on the canvas<br>size and wrapped area provided. The wrapped text is not")
				.append(" displayed as part of this preview.<br><br>")
				.append("<strong>Generate Template</strong> - Generates a template based on the specified")
				.append(" parameters. You can<br>find this template on the templates tab in the Composite")
				.append(" Designer after it has been generated.<br>")
				.toString();

		// Show a dialog with the help message
		ImageIcon icon = SystemResources.getImageIcon("help-icon.png");
		JOptionPane.showMessageDialog(parentWindow, helpText, "Help", JOptionPane.INFORMATION_MESSAGE, icon);

	}
}
