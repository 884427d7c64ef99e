/*
 * Runs a template designer inside a full-screen projection window. It builds one centred ruler
 * panel with the tools disabled, binds the arrow, Tab and Escape keys to size and option controls
 * on FullScreenProjection, and loads ProjectionCanvas templates from files. setCanvas(File)
 * installs a new canvas once the current one has been saved. swapCanvas keeps the displayed
 * canvas, copies in the file's layout and images, then points the projection image at the topmost
 * movable layer. Both paths record originalCanvasAR, which getOriginalCanvasAR exposes.
 * fullScreenDesigner1 is cast to FullScreenProjection throughout, so it must be one.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.CompositeUtils;
import com.torberel.client.album.flush.CreateNewComposite;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.FrameLayer;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.RulerPanel;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.utils.GlobalHotkeyManager;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.XmlUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import layout.TableLayout;

public class ProjectionSalesDesigner extends TemplateDesigner {

	/**
	 * When non-null this overrides every other source in getPreferredSize; null falls back to the
	 * canvas or the screen size.
	 */
	private Dimension prefSize;
	
	/**
	 * Width divided by height of the loaded canvas, e.g. 3000 by 2000 gives 1.5; swapCanvas picks
	 * horizontal orientation only when it exceeds 1.
	 */
	private double originalCanvasAR = 0f;
	
	public ProjectionSalesDesigner(FullScreenProjection fullScreenDesigner1,
			ImageMain imageMain1) {
		super(fullScreenDesigner1, imageMain1);
	}

	public static TemplateDesigner getRenderingInstance(ImageMain imageMain1,
			Dimension size) {
		return null;
	}

	public void setWindowTitle(String canvasName) {
		String title = "Projection Sales Tool";
		// Null or empty names leave the bare title; a name such as "Smith" gives "Projection Sales
		// Tool: Smith".
		if (canvasName != null && !canvasName.equals("")) {
			title = new StringBuffer(
					String.valueOf(title)).append(
					": ").append(canvasName).toString();
		}
		fullScreenDesigner1.getFrame().setTitle(title);
	}

	public void saveCanvas() {
		//Do nothing.
	}
	
	/**
	 * The bindings go into the frame-wide maps from GlobalHotkeyManager. Up arrow runs nextSize
	 * under the name PREV_SIZE, and Down runs previousSize under NEXT_SIZE.
	 */
	protected void addKeyListeners() {
		AbstractAction up = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				FullScreenProjection fsp = (FullScreenProjection) fullScreenDesigner1;
				fsp.requestFocusInWindow();
				fsp.nextSize();
			}
		};
		AbstractAction down = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				FullScreenProjection fsp = (FullScreenProjection) fullScreenDesigner1;
				fsp.requestFocusInWindow();
				fsp.previousSize();
			}
		};
		AbstractAction tab = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				((FullScreenProjection) fullScreenDesigner1).toggleOptions();
			}
		};
		AbstractAction escape = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				((FullScreenProjection) fullScreenDesigner1).dispose();
			}
		};

		InputMap iMap = GlobalHotkeyManager.getInstance().getInputMap(fullScreenDesigner1.getFrame());
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "PREV_SIZE");
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "NEXT_SIZE");
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "TOGGLE_OPTIONS");
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CLOSE_WINDOW");
		
		ActionMap aMap = GlobalHotkeyManager.getInstance().getActionMap(fullScreenDesigner1.getFrame());
	    aMap.put("PREV_SIZE", up);
	    aMap.put("NEXT_SIZE", down);
	    aMap.put("TOGGLE_OPTIONS", tab);
	    aMap.put("CLOSE_WINDOW", escape);
	}
	
	protected void buildDisplay() {
		// Three columns and rows with zero-width outer cells, so cell "1,1" fills the whole
		// designer.
		double[][] size =
			{ { 0.0, TableLayout.FILL, 0.0 },
			{ 0.0, TableLayout.FILL, 0.0 } };
			
		myLayout = new TableLayout(size);
		setLayout(myLayout);
		
		//Build the tools panel, layer panel, and toppanel
		buildToolsPanel();
		buildLayersPanel();
		buildTopNavAndTools();
		bLockLayers = true;

		//Build the ruler panel
		double[][] size2 =
			{ { TableLayout.PREFERRED }, { TableLayout.PREFERRED } };

		rulerPanel = new RulerPanel(this);
		JScrollPane rulerContainer = rulerPanel.getRulerContainer();
		final JScrollBar horBar = rulerContainer.getHorizontalScrollBar();
		final JScrollBar vertBar = rulerContainer.getVerticalScrollBar();
		// These listeners copy each scroll bar position into scrollValX and scrollValY, keeping
		// them current as the ruler container scrolls.
		horBar.addAdjustmentListener(new AdjustmentListener() {

			public void adjustmentValueChanged(AdjustmentEvent e) {
				scrollValX = horBar.getValue();
			}

		});

		vertBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				scrollValY = vertBar.getValue();
			}
		});

		// A GridBagLayout with default constraints centres its single child at preferred size
		// inside the filled cell.
		rulerBoundsPanel = new JPanel(new GridBagLayout());
		rulerBoundsPanel.add(rulerContainer);
		add(rulerBoundsPanel, "1,1");
		
		setBackground(FullScreenProjection.BACKGROUND_COLOR);
		rulerPanel.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		rulerBoundsPanel.setBackground(FullScreenProjection.BACKGROUND_COLOR);

		// Everything starts disabled; closeCanvas disables it again if it has been enabled.
		SwingUtils.enableEntireComponent(this, false);	
	}
	
	protected void addZoomKeyListeners() {
		//No zoom listeners.
	}

	protected void removeZoomListeners() {
		//Do nothing.
	}

	public void updateStepButtons() {
		//Do nothing.
	}
	
	protected void openTemplateGroups() {
		try {
			// The default group is added first, ahead of the file-based groups; a failure here is
			// printed and loading continues.
			templateGroups.add(new ProjectionTemplateGroup());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Each entry under Groups becomes one group, sorted by path name so the order is stable. A
		// missing folder makes listFiles return null, which leaves only the default group. Entries
		// that throw are printed and skipped.
		File file = new File(ProjectionPreferences.getProjectionTemplateDir(), "Groups");
		final File[] files = file.listFiles();
		if (files == null) {
			return;	
		}
		Arrays.sort(files);
		
		for (int ct=0; ct < files.length; ct++) {
			try {
				templateGroups.add(new ProjectionTemplateGroup(files[ct]));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return;	 
	}

	public DigitalCanvas createNewDigitalCanvas(
			String width, String height) {
		// If the current canvas cannot be saved, nothing changes and null is returned.
		if (!saveCurrentCanvas()) {
			return null;
		}
		if (digitalCanvas1 != null) {
			digitalCanvas1.clearSelectedLayers();
			setToolsToDefaultValues();
		}
		// Constructing CreateNewComposite may replace digitalCanvas1. The earlier reference
		// reveals whether that happened, and only then is the old canvas flushed.
		DigitalCanvas dc = digitalCanvas1;
		new CreateNewComposite(this, fullScreenDesigner1.getFrame(), imageMain1
				.getProject(), width, height);
		if (dc != digitalCanvas1) {
			flushCanvas(dc);
			saveCanvas();
		}
		return digitalCanvas1;
	}

	public void closeCanvas() {
		if (digitalCanvas1 == null) {
			return;
		}
		rulerPanel.closeCanvas();
		rulerPanel.removeAll();
		rulerPanel.invalidate();
		rulerPanel.validate();
		fullScreenDesigner1.getFrame().setTitle(
				"Projection Sales Tool");
		invalidate();
		validate();
		repaint();

		if (isEnabled()) {
			SwingUtils.enableEntireComponent(this, false);
		}

		// The canvas is flushed after the UI is cleared. Nulling the field makes getPreferredSize
		// fall back to prefSize or the screen size.
		flushCanvas(digitalCanvas1);
		digitalCanvas1 = null;
	}
	
	public void swapCanvas(File file, boolean swapAutomatically) {
		fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		FullScreenProjection fsProj = (FullScreenProjection) fullScreenDesigner1;
		// The colour modes are read before loading so updateOrderDisplay receives the values from
		// before the swap.
		boolean isBW = fsProj.isBW();
		boolean isSepia = fsProj.isSepia();
		ProjectionCanvas dc = null;
		try {
			// The file is parsed into a separate ProjectionCanvas used only as a source; the
			// displayed canvas stays digitalCanvas1, which must be non-null below.
			dc = new ProjectionCanvas(this,	imageMain1.getProject(), file);
		} catch (Exception e) {
			e.printStackTrace();
			String msg = new StringBuffer(
					"<html>There was an error loading your template:"
							+ "<p><p> ").append(e.toString()).toString();
			SwingUtils.showMessageLater(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
			fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		
		File imgsDir = CompositeUtils
			.getProjectTemplateImagesDir(digitalCanvas1);
		File templateDir = digitalCanvas1.getCanvasDir();
		
		try {
			// Low-resolution images are copied before the layout is applied and repainted.
			// High-resolution ones are copied only after that.
			copySwapCanvasLowResImages(file.getParentFile(), imgsDir,
					templateDir, dc);	
			digitalCanvas1.setCanvasLayout(XmlUtils.getDocument(file));
			digitalCanvas1.repaint();
			copySwapCanvasHighResImages(file.getParentFile(), imgsDir,
					templateDir, dc);
		} catch (Exception e) {
			e.printStackTrace();
			String msg = new StringBuffer(
					"<html>There was an error loading your template:"
							+ "<p><p> ").append(e.toString()).toString();
			SwingUtils.showMessageLater(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
			fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		
		
		// The ratio comes from the parsed file, not the displayed canvas. For example, 1.5 selects
		// horizontal, while a square template at 1.0 selects vertical.
		originalCanvasAR = dc.getCanvasWidth() / dc.getCanvasHeight();
		if (originalCanvasAR > 1f) {
			fsProj.setOrientation(FullScreenProjection.ORIENTATION_HORIZONTAL);
		} else {
			fsProj.setOrientation(FullScreenProjection.ORIENTATION_VERTICAL);
		}
		
		ArrayList layers = digitalCanvas1.getLayers();
		
		if (!layers.isEmpty()) {
			boolean foundLayer = false;
			// Layers are scanned from last to first, taking the first one that is neither a frame
			// nor text. If none qualifies, or the list is empty, the projection image is set
			// without a layer.
			for (int i = layers.size() - 1; i >= 0; i--) {
				//Find a moveable image (not a text or frame)
				Layer layer = (Layer)layers.get(i);
				if (!(layer instanceof FrameLayer) && !(layer instanceof TextLayer)) {
					fsProj.setProjectionImage(fsProj.getProjectionImage(), layer);
					foundLayer = true;
					break;	
				}
			}
			if (!foundLayer) {
				fsProj.setProjectionImage(fsProj.getProjectionImage());
			}
		}
		else {
			fsProj.setProjectionImage(fsProj.getProjectionImage());
		}
		// Crops not used by the current projection size are removed only after the image has been
		// reassigned.
		fsProj.removeUnusedCrops(fsProj.getProjectionSize());
		fsProj.updateOrderDisplay(isBW, isSepia);
		
		fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		
		revalidateCanvasSize();
	}

	public Dimension getPreferredSize() {
		Dimension result = null;
		// Priority runs from explicit prefSize to the canvas's own preferred size to 95% of the
		// screen; a 1920 by 1080 screen gives 1824 by 1026.
		if (prefSize != null) {
			result = prefSize;
		}
		else if (digitalCanvas1 != null) {
			result = digitalCanvas1.getPreferredSize();
		} else {
			Dimension screenSize = getToolkit().getScreenSize();  
			int width = (int) (screenSize.width * 0.95f);
			int height = (int) (screenSize.height * 0.95f);
			result = new Dimension(width, height);
		}
		return result;
	}
	
	public void setPreferredSize(Dimension dim) {
		prefSize = dim;
	}
	
	public void setCanvas(File file) {
		try {
			// The method returns without loading if the current canvas cannot be saved. An
			// OutOfMemoryError anywhere in the load is reported through showOutOfMemoryError.
			if (!saveCurrentCanvas()) {
				return;
			}
			fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
			DigitalCanvas dc = null;
			try {
				dc = new ProjectionCanvas(this,	imageMain1.getProject(), file);
			} catch (Exception e) {
				e.printStackTrace();
				String msg = new StringBuffer(
						"There was an error loading your template:"
								+ "<p><p> ").append(e.toString())
						.toString();
				SwingUtils.showMessageLater(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
				fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				dc = null;
			}
			if (dc == null) {
				fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return;
			}

			// old holds the new canvas, so tools are reset only when setCanvas(dc) left that
			// canvas installed.
			DigitalCanvas old = dc;

			add(rulerBoundsPanel, "1,1");
			setCanvas(dc);

			if (digitalCanvas1 == old) {
				setToolsToDefaultValues();
			}

			fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		} catch (OutOfMemoryError e) {
			showOutOfMemoryError();
		}
	}

	public void setCanvas(DigitalCanvas dc) {
		double[][] size2 =
			{ { 0.5, TableLayout.PREFERRED, 0.5 },
			{ 0.5, TableLayout.PREFERRED, 0.5 } };

		DigitalCanvas old = digitalCanvas1;
		digitalCanvas1 = dc;
		// The new canvas is wired to the ruler and the layer panel, and the panel gets its layer
		// list, before the previous canvas is flushed.
		rulerPanel.setCanvas(digitalCanvas1);

		add(rulerBoundsPanel, "1,1");
		digitalCanvas1.addLayersUpdatedListener(layerPanel);
		digitalCanvas1.notifyResetLayers(digitalCanvas1.getLayers());
		flushCanvas(old);

		// The on-screen pixel size is used once the component is laid out, e.g. 800 by 600 gives
		// about 1.333. Otherwise the canvas's stored dimensions are used.
		if (dc.getWidth() > 0 && dc.getHeight() > 0) {
			originalCanvasAR = (double) dc.getWidth() / dc.getHeight();
		} else {
			originalCanvasAR = dc.getCanvasWidth() / dc.getCanvasHeight();
		}
		setWindowTitle(dc.getDescription());
	}

	public double getOriginalCanvasAR() {
		return originalCanvasAR;
	}
}
