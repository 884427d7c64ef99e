/*
 * Shows a set of images as a full-screen grid on the display the compare preference names. The
 * constructor drops null images and builds an image grid above a tool row. It then binds TAB and
 * ESC and sizes the frame to that screen. The images list is the source of truth: layoutImages
 * rebuilds one ComparePanel per image into panels in the same order and selects the first. select
 * keeps selectedPanel, the name label and the enabled state of the edit and rank buttons in step.
 * Button commands act on selectedPanel: remove shrinks the list and rebuilds the grid, or closes
 * the window when nothing is left.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.client.projectionsales.ProjectionPreferences;
import com.torberel.ui.ImageDisplayPanel;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsConfiguration;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import layout.TableLayout;

/**
 * Window showing images side by side, each fitted to its share of the screen the compare display
 * preference names. With the compare crop preference each image is cut to its first crop set.
 * Clicking an image selects it for the tools, which TAB shows and hides; ESC closes the window.
 * The tools that change the project (edit, ranking) are offered only when editing is allowed.
 */
public class ImageCompare extends JFrame implements ActionListener {

	/**
	 * Only non-null images, in display order. panels keeps the same order.
	 */
	private ArrayList images = new ArrayList();
	/**
	 * Used only when it is an ImageGroup, which then goes to the ranking menu.
	 */
	private Object group = null;
	private boolean bAllowEdit = true;
	private Color background = null;

	private JPanel imagesPanel = null;
	private JPanel toolsPanel = null;
	private JLabel jlSelected = null;
	private JButton jbEdit = null;
	private JButton jbRank = null;
	private ArrayList panels = new ArrayList();
	/**
	 * This is null only when there are no images.
	 */
	private ComparePanel selectedPanel = null;

	public ImageCompare(ImageData[] images, Object group) {
		this(images, group, true);
	}

	/**
	 * @param images the images to compare, in display order
	 * @param group the group they were chosen from (the ranking menu leaves it out)
	 * @param allowEdit whether the edit and ranking tools are offered
	 */
	public ImageCompare(ImageData[] images, Object group, boolean allowEdit) {
		// Passing the screen's GraphicsConfiguration creates the frame on that display. setBounds
		// later fills its whole area.
		super("Compare Images", getCompareScreen());
		// An all-null array leaves the list empty. The window then opens with a 1x1 grid and
		// nothing selected.
		for (int ct = 0; ct < images.length; ct++) {
			if (images[ct] != null)
				this.images.add(images[ct]);
		}
		this.group = group;
		this.bAllowEdit = allowEdit;
		// The preference is a packed RGB int.
		background = new Color(SystemPreferences.getCompareImagesBackgroundColor());
		if (ImageMain.mainImageMain != null)
			setIconImage(ImageMain.mainImageMain.getIconImage());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		buildDisplay();
		addKeys();

		setBounds(getGraphicsConfiguration().getBounds());
		setVisible(true);
	}

	private static GraphicsConfiguration getCompareScreen() {
		return ProjectionPreferences.getDisplay(ProjectionPreferences.DISPLAY_COMPARE).getDefaultConfiguration();
	}

	private void buildDisplay() {
		double[][] size = { { TableLayout.FILL }, { TableLayout.FILL, TableLayout.PREFERRED } };
		getContentPane().setLayout(new TableLayout(size));
		getContentPane().setBackground(background);

		imagesPanel = new JPanel();
		imagesPanel.setBackground(background);
		getContentPane().add(imagesPanel, "0,0");

		double p = TableLayout.PREFERRED;
		double[][] size2 = { { 5, p, 5, p, 5, p, 15, TableLayout.FILL, 5, p, 5 }, { 3, p, 3 } };
		toolsPanel = new JPanel(new TableLayout(size2));
		// Both buttons are created even when they are not added, because select() enables them and
		// the rank popup is anchored on jbRank.
		jbEdit = createButton("Edit Image", "edit");
		if (bAllowEdit)
			toolsPanel.add(jbEdit, "1,1");
		jbRank = createButton("Ranking...", "rank");
		// Ranking is offered only when editing is allowed and the project already has ranked
		// groups.
		if (bAllowEdit && getProject() != null && getProject().getRankedImageGroups().size() > 0)
			toolsPanel.add(jbRank, "3,1");
		toolsPanel.add(createButton("Remove From Compare", "remove"), "5,1");
		jlSelected = new JLabel(" ");
		toolsPanel.add(jlSelected, "7,1");
		toolsPanel.add(createButton("Close", "close"), "9,1");
		toolsPanel.setVisible(SystemPreferences.getCompareImagesShowToolsToStart());
		getContentPane().add(toolsPanel, "0,1");

		// The selection label and buttons are made above because layoutImages ends by calling
		// select(), which uses them.
		layoutImages();
	}

	private JButton createButton(String text, String cmd) {
		JButton jbtn = new JButton(text);
		jbtn.setActionCommand(cmd);
		jbtn.addActionListener(this);
		// A non-focusable button leaves keyboard focus where it was when clicked.
		jbtn.setFocusable(false);
		return jbtn;
	}

	/**
	 * Up to three images in one row; more in a near-square grid, e.g. 4 as 2x2 and 5 as 3 over
	 * 2.
	 */
	static int[] getGrid(int count) {
		// Zero images still yields a 1x1 grid, because of max(1, count).
		if (count <= 3)
			return new int[] { 1, Math.max(1, count) };
		// cols is ceil(sqrt(count)) and rows is the ceiling of count/cols. For 7 images, cols = 3
		// and rows = (7+2)/3 = 3, leaving two cells empty. For 10 images the grid is 3 rows of 4.
		int cols = (int) Math.ceil(Math.sqrt(count));
		int rows = (count + cols - 1) / cols;
		return new int[] { rows, cols };
	}

	private void layoutImages() {
		imagesPanel.removeAll();
		panels.clear();
		int[] grid = getGrid(images.size());
		double[] rows = new double[grid[0]];
		double[] cols = new double[grid[1]];
		for (int ct = 0; ct < rows.length; ct++)
			rows[ct] = TableLayout.FILL;
		for (int ct = 0; ct < cols.length; ct++)
			cols[ct] = TableLayout.FILL;
		// TableLayout takes columns first, while getGrid returns rows first.
		imagesPanel.setLayout(new TableLayout(new double[][] { cols, rows }));

		for (int ct = 0; ct < images.size(); ct++) {
			ComparePanel panel = new ComparePanel((ImageData) images.get(ct));
			panels.add(panel);
			// Cells fill row by row. With 3 columns, ct=3 goes to "0,1" and ct=4 to "1,1".
			imagesPanel.add(panel, (ct % grid[1]) + "," + (ct / grid[1]));
		}
		// Every rebuild, including one after a removal, selects the first image again.
		select(panels.size() > 0 ? (ComparePanel) panels.get(0) : null);
		// After removeAll the panel must be laid out and painted again to show the new grid.
		imagesPanel.revalidate();
		imagesPanel.repaint();
	}

	private void select(ComparePanel panel) {
		if (selectedPanel != null)
			selectedPanel.setSelected(false);
		selectedPanel = panel;
		if (panel != null) {
			panel.setSelected(true);
			jlSelected.setText(panel.getImageData().getName());
		} else {
			jlSelected.setText(" ");
		}
		// The buttons are enabled only while an image is selected.
		jbEdit.setEnabled(panel != null);
		jbRank.setEnabled(panel != null);
	}

	private void addKeys() {
		// TAB is wanted as a key of its own, not for moving the focus.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		JComponent root = getRootPane();
		// WHEN_IN_FOCUSED_WINDOW makes TAB and ESC work whichever component inside the frame holds
		// focus.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "COMPARE_TOOLS");
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "COMPARE_CLOSE");
		root.getActionMap().put("COMPARE_TOOLS", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				toggleTools();
			}
		});
		root.getActionMap().put("COMPARE_CLOSE", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}

	public void toggleTools() {
		toolsPanel.setVisible(!toolsPanel.isVisible());
		// Validating the content pane gives the freed or taken row to the image grid. The resized
		// image panes then redraw.
		getContentPane().validate();
		imagesPanel.repaint();
	}

	private ImageProject getProject() {
		return ImageMain.mainImageMain == null ? null : ImageMain.mainImageMain.getProject();
	}

	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if ("close".equals(cmd)) {
			dispose();
		} else if ("remove".equals(cmd)) {
			if (selectedPanel == null)
				return;
			// ArrayList.remove drops the first image equal to the selected one, and the whole grid
			// is rebuilt.
			images.remove(selectedPanel.getImageData());
			if (images.size() == 0)
				dispose();
			else
				layoutImages();
		} else if ("edit".equals(cmd)) {
			if (selectedPanel == null || ImageMain.mainImageMain == null)
				return;
			ImageData iData = selectedPanel.getImageData();
			// The compare window closes before the image opens in the editor, and the main window
			// is then brought forward.
			dispose();
			ImageMain.mainImageMain.editImage(iData);
			ImageMain.mainImageMain.toFront();
		} else if ("rank".equals(cmd)) {
			ImageProject iProj = getProject();
			if (selectedPanel == null || iProj == null)
				return;
			ImageGroup curGroup = (group instanceof ImageGroup) ? (ImageGroup) group : null;
			JMenu menu = iProj.createRankingMenu(this, curGroup, new ImageData[] { selectedPanel.getImageData() });
			// The popup opens just below the Ranking button.
			menu.getPopupMenu().show(jbRank, 0, jbRank.getHeight());
		}
	}

	/**
	 * One compared image with its name below; the selected one is framed.
	 */
	private class ComparePanel extends JPanel {
		private ImagePane pane = null;
		private ImageData iData = null;

		ComparePanel(ImageData iData) {
			this.iData = iData;
			double[][] size = { { 5, TableLayout.FILL, 5 }, { 5, TableLayout.FILL, 3, TableLayout.PREFERRED, 5 } };
			setLayout(new TableLayout(size));
			setBackground(background);
			pane = new ImagePane(iData);
			add(pane, "1,1");
			JLabel name = new JLabel(iData.getName(), SwingConstants.CENTER);
			// The name stays readable on any background colour.
			int brightness = (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000;
			name.setForeground(brightness >= 128 ? Color.black : Color.white);
			add(name, "1,3");
			MouseAdapter ma = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					select(ComparePanel.this);
				}
			};
			addMouseListener(ma);
			// The pane needs its own listener because presses on a child component do not reach
			// the panel's listener.
			pane.addMouseListener(ma);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setSelected(false);
		}

		ImageData getImageData() {
			return iData;
		}

		void setSelected(boolean selected) {
			// The empty border is as thick as the selection frame, so selecting an image does not
			// shift or resize it.
			setBorder(selected ? BorderFactory.createLineBorder(new Color(90, 150, 230), 3)
					: BorderFactory.createEmptyBorder(3, 3, 3, 3));
		}
	}

	/**
	 * The image fitted to the pane, cut to its first crop set when the compare crop preference is
	 * on.
	 */
	private class ImagePane extends ImageDisplayPanel {
		ImagePane(ImageData iData) {
			super(iData);
			setBackground(background);
			// Each resize, such as a tools toggle or a grid change, calls update() and repaints
			// the pane.
			addComponentListener(new java.awt.event.ComponentAdapter() {
				public void componentResized(java.awt.event.ComponentEvent e) {
					update();
					repaint();
				}
			});
		}

		protected BufferedImage getImage() {
			// The preference is read on every call. An image without a crop set falls back to the
			// whole low-resolution image.
			if (SystemPreferences.getCompareCropImage()) {
				CropSet cSet = iData.getFirstCropSet();
				if (cSet != null)
					return iData.getCroppedLowResImage(cSet);
			}
			return iData.getLowResImage();
		}
	}
}
