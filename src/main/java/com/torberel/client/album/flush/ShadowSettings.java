/*
 * Shows a dialog for editing the drop shadow of the layers selected on a DigitalCanvas. The
 * controls are a show-shadow checkbox, four number fields (blur radius, opacity percent, X and Y
 * offset) with arrow buttons that open sliders, and a color button whose background holds the
 * current color. One SettingsPaneListener receives every control event and calls back into the
 * dialog. Ticking the box builds a new shadow on each selected layer, and clearing it removes
 * them. Field edits only retune shadows that already exist, and an OK from the color chooser
 * recolors them. Ctrl+Z/Y/C/V and Delete are bound through GlobalHotkeyManager and forwarded to
 * the TemplateDesigner.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.core.document.common.DocumentEditListener;
import com.torberel.core.ui.common.NumericField;
import com.torberel.ui.LPColorChooser;
import com.torberel.utils.GlobalHotkeyManager;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import layout.TableLayout;

public class ShadowSettings extends JDialog {
	private static final long serialVersionUID = 0;

	/**
	 * Action commands that SettingsPaneListener.actionPerformed switches on; each number field and
	 * its arrow button share the same command.
	 */
	private static final String CTagEditShadow = "show-shadow";
	private static final String CTagEditRadius = "edit-radius";
	private static final String CTagEditColors = "edit-colors";
	private static final String CTagEditOpacity = "edit-opacity";
	private static final String CTagEditXOffset = "edit-xoffset";
	private static final String CTagEditYOffset = "edit-yoffset";

	/**
	 * Fallback values for non-text layers, used by updateSettings when the source layer has no
	 * shadow or there is no layer at all.
	 */
	private static final boolean CValBaseShadowOption = false;
	private static final int CValBaseShadowRadius = 18;
	private static final int CValBaseShadowOpacity = 70;
	private static final int CValBaseShadowOffsetX = 5;
	private static final int CValBaseShadowOffsetY = 5;
	private static final Color CValBaseShadowColor = Color.BLACK;

	/**
	 * Fallback values for TextLayer instances; they differ from the base set only in a smaller
	 * radius and offset.
	 */
	private static final boolean CValTextShadowOption = false;
	private static final int CValTextShadowRadius = 6;
	private static final int CValTextShadowOpacity = 70;
	private static final int CValTextShadowOffsetX = 2;
	private static final int CValTextShadowOffsetY = 2;
	private static final Color CValTextShadowColor = Color.BLACK;

	/**
	 * Canvas whose selected layers every shadow operation walks; its template designer also
	 * supplies the frame that positions this dialog.
	 */
	private DigitalCanvas mDigitalCanvas = null;
	private ImageProject mSystemProject = null;
	private SettingsPaneListener mSettingsPaneListener = null;
	/**
	 * Its saveDocumentEdit is called only at the end of showShadows, so number-field and color
	 * changes repaint without saving the canvas.
	 */
	private DocumentEditListener mSettingsEditListener = null;

	// TODO: may want to have it showAtStartup dynamic (so it changes to
	// false after being selected). Not sure how that is done though.
	private static boolean kShowVersionFeatureWarning = SystemPreferences.getShowShadowWarning();

	/**
	 * The button's background is the color store: createShadow reads it, updateSettings writes it,
	 * and setColorFromColorChooser compares against it.
	 */
	private JButton colorBtn = null;
	private NumericField shadowRadiusNumFld = null;
	private NumericField shadowOpacityNumFld = null;
	private NumericField shadowOffsetXNumFld = null;
	private NumericField shadowOffsetYNumFld = null;
	private JCheckBox mShowShadowOptionCbx = null;

	/**
	 * Static, so the most recent showColor call on any instance decides which chooser
	 * setColorFromColorChooser reads.
	 */
	private static LPColorChooser colorChooser = null;

	/**
	 * Static nested listener that reaches the dialog's private members through owner. insertUpdate
	 * and removeUpdate skip an empty document, so clearing a field leaves the shadows unchanged
	 * until a digit is typed again.
	 */
	private static class SettingsPaneListener extends WindowAdapter implements ActionListener, DocumentListener {
		public void changedUpdate(DocumentEvent event) {
			owner.updateShadows();
		}

		public void insertUpdate(DocumentEvent event) {
			if (event.getDocument().getLength() > 0) {
				owner.updateShadows();
			}
		}

		public void removeUpdate(DocumentEvent event) {
			if (event.getDocument().getLength() > 0) {
				owner.updateShadows();
			}
		}

		public void windowClosing(WindowEvent e) {
			owner.mDigitalCanvas.getTemplateDesigner().showMaskDialog(false);
		}

		/**
		 * Two separate chains: the first handles the checkbox and the arrow buttons, the second
		 * the color button and the chooser's OK. The number fields carry the same commands but
		 * register only as document listeners, so only the buttons open sliders.
		 */
		public void actionPerformed(ActionEvent event) {
			String action = event.getActionCommand();
			if (action.equals(CTagEditShadow)) {
				owner.showShadows(owner.mShowShadowOptionCbx.isSelected());
			} else if (action.equals(CTagEditRadius)) {
				owner.shadowRadiusNumFld.showSlider();
			} else if (action.equals(CTagEditOpacity)) {
				owner.shadowOpacityNumFld.showSlider();
			} else if (action.equals(CTagEditXOffset)) {
				owner.shadowOffsetXNumFld.showSlider();
			} else if (action.equals(CTagEditYOffset)) {
				owner.shadowOffsetYNumFld.showSlider();
			}
			if (action.equals(CTagEditColors)) {
				owner.showColor();
			} else if (action.equals("OK")) {
				owner.setColorFromColorChooser();
			}
		}

		final ShadowSettings owner;

		private SettingsPaneListener(ShadowSettings settings) {
			owner = settings;
		}
	}

	/**
	 * Undo and redo decline by returning false; saving stores the canvas through the template
	 * designer and flags it as modified.
	 */
	private class SettingsEditListener implements DocumentEditListener {
		public boolean redoDocumentEdit() {
			return false;
		}

		public boolean saveDocumentEdit() {
			mDigitalCanvas.getTemplateDesigner().saveCanvas();
			mDigitalCanvas.setCanvasModified(true);
			return true;
		}

		public boolean undoDocumentEdit() {
			return false;
		}

	}

	/**
	 * Only swaps the reference; the controls keep their values until updateSettings is called
	 * again.
	 */
	public void setCanvas(DigitalCanvas digitalCanvas) {
		this.mDigitalCanvas = digitalCanvas;
	}

	public final DigitalCanvas getDigitalCanvas() {
		return mDigitalCanvas;
	}

	/**
	 * The listeners must exist before buildDisplay, which registers mSettingsPaneListener on every
	 * control. buildDisplay also makes the dialog visible, so the window listener and hotkeys are
	 * attached after it is already on screen. yOffset only shifts the initial vertical position.
	 */
	public ShadowSettings(ImageProject systemProject, DigitalCanvas digitalCanvas, int yOffset) {
		super(digitalCanvas.getTemplateDesigner().getFullScreenDesigner().getFrame());
		this.mSystemProject = systemProject;
		this.mDigitalCanvas = digitalCanvas;
		mSettingsPaneListener = new SettingsPaneListener(this);
		mSettingsEditListener = new SettingsEditListener();
		buildDisplay(yOffset);
		addWindowListener(mSettingsPaneListener);
		addListeners();
	}

	/**
	 * Bounded field: the document listener pushes every text change to the selected shadows, and
	 * ctag matches the arrow button beside it.
	 */
	NumericField createNumComponent(final int min, final int max, final int val, final int minorTick,
			final int majorTick, final String ctag, Container container, final String constraint) {
		final NumericField component = new NumericField(val, min, max, minorTick, majorTick);
		component.setHorizontalAlignment(JTextField.CENTER);
		component.getDocument().addDocumentListener(mSettingsPaneListener);
		component.setActionCommand(ctag);
		container.add(component, constraint);
		return component;
	}

	/**
	 * Same wiring as the bounded overload, but the field is built from its value alone.
	 */
	NumericField createNumComponent(final int val, final int minorTick, final int majorTick, final String ctag,
			Container container, final String constraint) {
		final NumericField component = new NumericField(val);
		component.setHorizontalAlignment(JTextField.CENTER);
		component.getDocument().addDocumentListener(mSettingsPaneListener);
		component.setActionCommand(ctag);
		container.add(component, constraint);
		return component;
	}

	private void buildDisplay(int yOffset) {
		setTitle("Shadow Settings");

		// In TableLayout, values below 1 are fractions of the leftover space. Rows 1, 3, 5 and 7
		// hold the controls, with 8-pixel gaps between them.
		double[][] size = { { 5, 0.5, TableLayout.PREFERRED, 3, 30, 15, 10, 45, 3, 30, 15, 0.5, 5 },
				{ 5, TableLayout.PREFERRED, 8, TableLayout.PREFERRED, 8, TableLayout.PREFERRED, 8, TableLayout.PREFERRED, TableLayout.FILL, 5 } };

		// Columns 4 and 9 (30 px) hold the number fields, 5 and 10 (15 px) their arrow buttons,
		// and 7 (45 px) the offset labels. Columns 1 and 11 each take half the leftover width,
		// which keeps the grid centered; "1,1,7,1" spans the checkbox across columns 1 to 7.
		JPanel panel = new JPanel();
		panel.setLayout(new TableLayout(size));

		mShowShadowOptionCbx = new JCheckBox("<html><font size=2>Show drop shadow");
		mShowShadowOptionCbx.addActionListener(mSettingsPaneListener);
		mShowShadowOptionCbx.setActionCommand(CTagEditShadow);
		panel.add(mShowShadowOptionCbx, "1,1,7,1");

		panel.add(new JLabel(SystemResources.getImageIcon("blur_radius.gif"), JLabel.RIGHT), "2,3");
		// Radius 1..100; opacity 0..100 is a percent, divided by 100 when written to a shadow;
		// offsets -100..100. The initial values are overwritten by updateSettings below.
		shadowRadiusNumFld = createNumComponent(1, 100, 18, 1, 5, CTagEditRadius, panel, "4,3");
		// One button variable is reused for all four arrows; each gets its field's command so
		// actionPerformed opens the matching slider.
		JButton jbtn = new JButton(SystemResources.getImageIcon("small_down_arrow.gif"));
		jbtn.setActionCommand(CTagEditRadius);
		jbtn.addActionListener(mSettingsPaneListener);
		panel.add(jbtn, "5,3");

		panel.add(new JLabel(SystemResources.getImageIcon("opacity.gif"), JLabel.RIGHT), "2,5");
		shadowOpacityNumFld = createNumComponent(0, 100, 70, 1, 10, CTagEditOpacity, panel, "4,5");
		jbtn = new JButton(SystemResources.getImageIcon("small_down_arrow.gif"));
		jbtn.setActionCommand(CTagEditOpacity);
		jbtn.addActionListener(mSettingsPaneListener);
		panel.add(jbtn, "5,5");

		panel.add(new JLabel("<html><font size=2>Offset X:"), "7,3");
		shadowOffsetXNumFld = createNumComponent(-100, 100, 5, 1, 10, CTagEditXOffset, panel, "9,3");
		jbtn = new JButton(SystemResources.getImageIcon("small_down_arrow.gif"));
		jbtn.setActionCommand(CTagEditXOffset);
		jbtn.addActionListener(mSettingsPaneListener);
		panel.add(jbtn, "10,3");

		panel.add(new JLabel("<html><font size=2>Offset Y:"), "7,5");
		shadowOffsetYNumFld = createNumComponent(-100, 100, 5, 1, 10, CTagEditYOffset, panel, "9,5");
		jbtn = new JButton(SystemResources.getImageIcon("small_down_arrow.gif"));
		jbtn.setActionCommand(CTagEditYOffset);
		jbtn.addActionListener(mSettingsPaneListener);
		panel.add(jbtn, "10,5");

		// The label spans columns 2 to 5 and the color button spans 6 to 7, below the radius and
		// opacity rows.
		panel.add(new JLabel("<html><font size=2>Color:", JLabel.RIGHT), "2,7,5,7");
		colorBtn = new JButton();
		colorBtn.setOpaque(true);
		colorBtn.setContentAreaFilled(false);
		colorBtn.setBorder(new LineBorder(Color.black));
		colorBtn.addActionListener(mSettingsPaneListener);
		colorBtn.setActionCommand(CTagEditColors);
		panel.add(colorBtn, "6,7,7,7");

		panel.setBorder(new EtchedBorder());

		// Runs before pack so the fields already hold the source layer's values when the dialog is
		// sized.
		updateSettings();

		getContentPane().add(panel);

		pack();

		// Aligns the dialog 40 px inside the frame's right edge. Example: frame at x=100, width
		// 1200, dialog width 300 gives x = 100 + 1200 - 340 = 960. y is the frame top plus 140 in
		// stand-alone mode or 80 otherwise, plus yOffset.
		final FullScreenDesigner fsd = mDigitalCanvas.getTemplateDesigner().getFullScreenDesigner();
		final Point pt = fsd.getFrame().getLocation();
		if (ImageMain.IS_STAND_ALONE_CIS) {
			setLocation((int) (pt.getX() + fsd.getFrame().getWidth() - (getWidth() + 40)), (int) (pt.getY() + 140.0 + yOffset));
		} else {
			setLocation((int) (pt.getX() + fsd.getFrame().getWidth() - (getWidth() + 40)), (int) (pt.getY() + 80.0 + yOffset));
		}

		setVisible(true);
		setResizable(false);
	}

	/**
	 * Compares only y, so a horizontal-only frame move does not trigger it. It omits the
	 * constructor's yOffset, so a dialog opened with a nonzero yOffset is moved back to the base
	 * row.
	 */
	public void moveDialogIfNeeded() {
		final FullScreenDesigner fsd = mDigitalCanvas.getTemplateDesigner().getFullScreenDesigner();
		final Point pt = fsd.getFrame().getLocation();
		if (ImageMain.IS_STAND_ALONE_CIS) {
			if (this.getLocation().y != (int) (pt.getY() + 140)) {
				setLocation((int) (pt.getX() + fsd.getFrame().getWidth() - (getWidth() + 40)),
						(int) (pt.getY() + 140));
			}
		} else {
			if (this.getLocation().y != (int) (pt.getY() + 80)) {
				setLocation((int) (pt.getX() + fsd.getFrame().getWidth() - (getWidth() + 40)),
						(int) (pt.getY() + 80));
			}
		}
	}

	/**
	 * Each action first looks for focus in the mask dialog, then in the shadow dialog. From the
	 * focused component it climbs to the root pane's parent window and acts only when that window
	 * is a MaskSettings or ShadowSettings.
	 */
	private void addListeners() {
		final TemplateDesigner td = mDigitalCanvas.getTemplateDesigner();
		AbstractAction undo = new AbstractAction() {
			private static final long serialVersionUID = 0;

			public void actionPerformed(ActionEvent e) {
				// Exact equality, so undo and redo run only when Ctrl is the sole modifier
				// reported by the event.
				if (e.getModifiers() == InputEvent.CTRL_MASK) {
					JDialog me = td.getMaskDialog();
					if (me == null || me.getFocusOwner() == null) {
						me = td.getShadowDialog();
					}
					if (me != null && me.getFocusOwner() != null) {
						// The cast assumes the focus owner is a JComponent; getParent of its root
						// pane is the enclosing dialog.
						Object win = ((JComponent) me.getFocusOwner()).getRootPane().getParent();
						if (win instanceof MaskSettings || win instanceof ShadowSettings) {
							td.undo();
						}
					}
				}
			}
		};

		AbstractAction redo = new AbstractAction() {
			private static final long serialVersionUID = 0;

			public void actionPerformed(ActionEvent e) {
				if (e.getModifiers() == InputEvent.CTRL_MASK) {
					JDialog me = td.getMaskDialog();
					if (me == null || me.getFocusOwner() == null) {
						me = td.getShadowDialog();
					}
					if (me != null && me.getFocusOwner() != null) {
						Object win = ((JComponent) me.getFocusOwner()).getRootPane().getParent();
						if (win instanceof MaskSettings || win instanceof ShadowSettings) {
							td.redo();
						}
					}
				}
			}
		};

		AbstractAction copy = new AbstractAction() {
			private static final long serialVersionUID = 0;

			public void actionPerformed(ActionEvent e) {
				JDialog me = td.getMaskDialog();
				if (me == null || me.getFocusOwner() == null) {
					me = td.getShadowDialog();
				}
				if (me != null && me.getFocusOwner() != null) {
					Object win = ((JComponent) me.getFocusOwner()).getRootPane().getParent();
					if (win instanceof MaskSettings || win instanceof ShadowSettings) {
						td.copySelectedLayers();
					}
				}
			}
		};

		AbstractAction paste = new AbstractAction() {
			private static final long serialVersionUID = 0;

			public void actionPerformed(ActionEvent e) {
				JDialog me = td.getMaskDialog();
				if (me == null || me.getFocusOwner() == null) {
					me = td.getShadowDialog();
				}
				if (me != null && me.getFocusOwner() != null) {
					Object win = ((JComponent) me.getFocusOwner()).getRootPane().getParent();
					if (win instanceof MaskSettings || win instanceof ShadowSettings) {
						td.pasteSelectedLayers();
					}
				}
			}
		};

		AbstractAction delete = new AbstractAction() {
			private static final long serialVersionUID = 0;

			public void actionPerformed(ActionEvent e) {
				JDialog me = td.getMaskDialog();
				if (me == null || me.getFocusOwner() == null) {
					me = td.getShadowDialog();
				}
				if (me != null && me.getFocusOwner() != null) {
					Object win = ((JComponent) me.getFocusOwner()).getRootPane().getParent();
					if (win instanceof MaskSettings || win instanceof ShadowSettings) {
						td.removeSelectedLayers();
					}
				}
			}
		};

		// The names link each keystroke to its action in aMap below; Delete is bound with no
		// modifier.
		InputMap iMap = GlobalHotkeyManager.getInstance().getInputMap(this);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK), "TEMPLATE_Z");
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK), "TEMPLATE_Y");
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), "TEMPLATE_C");
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK), "TEMPLATE_V");
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "TEMPLATE_DELETE");

		ActionMap aMap = GlobalHotkeyManager.getInstance().getActionMap(this);
		aMap.put("TEMPLATE_Z", undo);
		aMap.put("TEMPLATE_Y", redo);
		aMap.put("TEMPLATE_C", copy);
		aMap.put("TEMPLATE_V", paste);
		aMap.put("TEMPLATE_DELETE", delete);
	}

	/**
	 * Adding rebuilds a fresh shadow on every selected layer from the current controls, replacing
	 * any existing one. The warning flag becomes true if any of them is a TextLayer while the
	 * stored preference is set. Both branches end with a repaint and a save.
	 */
	private void showShadows(boolean showShadow) {
		boolean showVersionFeatureWarning = false;

		if (showShadow) {
			for (final Iterator layerItr = mDigitalCanvas.getSelectedLayers().iterator(); layerItr.hasNext();) {
				final Layer layer = createShadow((Layer) layerItr.next());
				showVersionFeatureWarning |= ((layer instanceof TextLayer) && kShowVersionFeatureWarning);
			}

			// only do this if we are adding a shadow (not removing it) to a text
			// layer and the project file version is older than 1.3
			if (showVersionFeatureWarning && (mSystemProject.getProjectFileVersion() < 1.3)) {
				final String msg = "<html>PLEASE NOTE: Previous version of this program"
						+ "<p>(before v4.0) do not support drop shadows on"
						+ "<p>text layers. If you continue to save this"
						+ "<p>composite with a drop shadow on the text you"
						+ "<p>will not be able to open this composite in any"
						+ "<p>older versions of the software. If you wish to"
						+ "<p>remove the shadow please press \"Ok\" below,"
						+ "<p>remove the shadow from the text, and resave"
						+ "<p>the composite.";
				final String ops[] = { "Ok" };
				// res[1] holds the state of the "Don't show" checkbox; ticking it stores false as
				// the preference.
				final Object res[] = SwingUtils.showMessageWithCheckBox(this, msg, "Warning about opening with v3.x",
						JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, ops, ops[0],
						"Don't show this to me again");
				SystemPreferences.setShowShadowWarning(!((Boolean) res[1]).booleanValue());
			}
		} else {
			for (final Iterator layerItr = mDigitalCanvas.getSelectedLayers().iterator(); layerItr.hasNext();) {
				deleteShadow((Layer) layerItr.next());
			}
		}
		mDigitalCanvas.repaint();
		mSettingsEditListener.saveDocumentEdit();
	}

	/**
	 * The shadow starts from a unit rectangle. Its shape is the text outline for a TextLayer,
	 * otherwise the first image area's shape. Opacity is converted from percent: 70 becomes 0.7f.
	 * A user mask on the first image area is carried over, and the shadow is attached to the layer
	 * before being rendered.
	 */
	private Layer createShadow(Layer layer) {
		final Rectangle2D rect = new Rectangle2D.Double(0, 0, 1, 1);
		ImageShadow shadow;
		if (layer instanceof TextLayer) {
			Shape shape = ((TextLayer) layer).getTextShape();
			shadow = new TextImageShadow(rect, shape, (TextLayer) layer);
		} else {
			Shape shape = layer.getFirstImageArea().getShape();
			shadow = new ImageShadow(rect, shape, layer);
		}
		shadow.setShadowColor(colorBtn.getBackground());
		// These lines read getValue(), as updateShadow does.
		shadow.setShadowRadius(shadowRadiusNumFld.getValue());
		shadow.setShadowOpacity(shadowOpacityNumFld.getValue() / 100.0f);
		shadow.setShadowOffsetX(shadowOffsetXNumFld.getValue());
		shadow.setShadowOffsetY(shadowOffsetYNumFld.getValue());

		// get the mask for this and apply it
		ImageArea iArea = layer.getFirstImageArea();
		if (iArea != null) {
			File userMaskFile = iArea.getUserMaskFile();
			if (userMaskFile != null) {
				shadow.setUserMask(userMaskFile);
			}
		}

		layer.setShadow(shadow);
		shadow.updateDropShadow();

		return layer;
	}

	/**
	 * Clearing the reference is the whole removal; the caller repaints and saves.
	 */
	private Layer deleteShadow(Layer layer) {
		layer.setShadow(null);
		return layer;
	}

	/**
	 * Touches only selected layers that already have a shadow, and never changes their color. With
	 * nothing selected it does not even repaint.
	 */
	private void updateShadows() {
		if (mDigitalCanvas.getSelectedLayers().size() > 0) {
			for (final Iterator layerItr = mDigitalCanvas.getSelectedLayers().iterator(); layerItr.hasNext();) {
				updateShadow((Layer) layerItr.next());
			}
			mDigitalCanvas.repaint();
		}
	}

	private void updateShadow(Layer layer) {
		if (layer.hasShadow()) {
			final ImageShadow shadow = layer.getShadow();
			shadow.setShadowRadius(shadowRadiusNumFld.getValue());
			shadow.setShadowOffsetX(shadowOffsetXNumFld.getValue());
			shadow.setShadowOffsetY(shadowOffsetYNumFld.getValue());
			// 45 in the field becomes 0.45f, the same value createShadow gets by dividing by
			// 100.0f.
			shadow.setShadowOpacity((float) ((double) shadowOpacityNumFld.getValue() / 100.0));
			shadow.updateDropShadow();
		}
	}

	/**
	 * Source layer is the first selected one, else the first on the canvas, else null, which
	 * yields the base defaults.
	 */
	private void updateSettings() {
		Layer layer = null;
		if (mDigitalCanvas.getSelectedLayers().size() != 0) {
			layer = (Layer) mDigitalCanvas.getSelectedLayers().get(0);
		} else if (mDigitalCanvas.getLayers().size() != 0) {
			layer = (Layer) mDigitalCanvas.getLayers().get(0);
		}
		updateSettings(layer);
	}

	/**
	 * The defaults are chosen by layer type; a null layer fails instanceof and gets the base set.
	 * An existing shadow overrides every value and ticks the checkbox. Opacity is truncated back
	 * to a percent, so 0.255f becomes 25.
	 */
	public void updateSettings(Layer layer) {
		boolean shadowOption = layer instanceof TextLayer ? CValTextShadowOption : CValBaseShadowOption;
		int shadowRadius = layer instanceof TextLayer ? CValTextShadowRadius : CValBaseShadowRadius;
		int shadowOpacity = layer instanceof TextLayer ? CValTextShadowOpacity : CValBaseShadowOpacity;
		int shadowOffsetX = layer instanceof TextLayer ? CValTextShadowOffsetX : CValBaseShadowOffsetX;
		int shadowOffsetY = layer instanceof TextLayer ? CValTextShadowOffsetY : CValBaseShadowOffsetY;
		Color shadowColor = layer instanceof TextLayer ? CValTextShadowColor : CValBaseShadowColor;

		if (layer != null && layer.getShadow() != null) {
			final ImageShadow iShadow = layer.getShadow();
			shadowOption = true;
			shadowRadius = iShadow.getShadowRadius();
			shadowOpacity = (int) (iShadow.getShadowOpacity() * 100.0f);
			shadowOffsetX = iShadow.getShadowOffsetX();
			shadowOffsetY = iShadow.getShadowOffsetY();
			shadowColor = iShadow.getShadowColor();
		}

		mShowShadowOptionCbx.setSelected(shadowOption);
		shadowRadiusNumFld.setValue(shadowRadius);
		shadowOpacityNumFld.setValue(shadowOpacity);
		shadowOffsetXNumFld.setValue(shadowOffsetX);
		shadowOffsetYNumFld.setValue(shadowOffsetY);
		colorBtn.setOpaque(true);
		colorBtn.setContentAreaFilled(false);
		colorBtn.setBackground(shadowColor);
		colorBtn.setOpaque(true);
		colorBtn.setContentAreaFilled(false);
	}

	/**
	 * Builds a new chooser on each click, seeded with the current button color. This dialog's
	 * listener is passed for both callbacks, so its OK reaches actionPerformed.
	 */
	private void showColor() {
		colorChooser = new LPColorChooser(colorBtn, "Choose Shadow Color", true,
				mSettingsPaneListener, mSettingsPaneListener, colorBtn.getBackground(),
				JOptionPane.getFrameForComponent(this), true, false, true);
	}

	/**
	 * A null or unchanged color does nothing. Otherwise the button stores the color and every
	 * selected layer that has a shadow is recolored and re-rendered; the change is repainted but
	 * not saved through mSettingsEditListener.
	 */
	private void setColorFromColorChooser() {
		Color c = colorChooser.getColor();
		if (c == null) {
			return;
		}
		if (c.equals(colorBtn.getBackground())) {
			return;
		}
		colorBtn.setBackground(c);

		for (Iterator itr = mDigitalCanvas.getSelectedLayers().iterator(); itr.hasNext();) {
			Layer l = (Layer) itr.next();
			ImageShadow iShadow = l.getShadow();
			if (iShadow != null) {
				iShadow.setShadowColor(c);
				iShadow.updateDropShadow();
			}
		}
		mDigitalCanvas.repaint();
	}

}
