/*
 * Displays the aligner's output in one of two modes: displayPreviews lays four preview images in a
 * 2x2 grid with a combo box and Continue/Cancel buttons, and displayImage shows one result with
 * Discard and Save buttons. readImage loads each picture, keeps the raw image in singleImage or
 * previews[], and wraps it in a scroll pane. The view-mode toggle and window resizes rebuild
 * imagesPanel through changeScrollMode, showing either actual-size scrolling views or copies that
 * reinitializeImages scales to the area from calculateMainArea. In preview mode the four scroll
 * panes share scroll-bar models so they pan together. Every close goes through dispose, which
 * reports msg to the parent panel and returns it to a non-busy state.
 */
package com.torberel.imagealigner.view;

import com.torberel.ui.ImagePanel;
import com.torberel.ui.ScrollablePicture;
import com.torberel.utils.ImageUtils;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

public class ShowResultsDialog extends JDialog {

	JButton acceptButton = null;

	JButton discardButton = null;

	JButton cancelButton = null;

	JButton continueButton = null;

	/**
	 * Toggle labels for each view state: viewModeFit is shown while scaled images are displayed,
	 * and viewModeActual while actual-size scrolling ones are.
	 */
	static final String viewModeFit = "Actual Pixels  ";

	static final String viewModeActual = "Fit to Screen  ";

	/**
	 * Starts with viewModeActual's text, which matches scrollable starting as true.
	 */
	JToggleButton viewMode = new JToggleButton(viewModeActual, false);

	/**
	 * Holds the preview file names in sorted order, so the index that Continue passes on refers to
	 * that sorted list, not to grid position.
	 */
	JComboBox previewsCombo = null;

	ImageAlignerPanel parent = null;

	JPanel includedFileNames = null;

	JPanel status = null;

	JPanel imagesPanel = null;

	JPanel controlPanel = null;

	/**
	 * Height of the name label under an image, measured once by the first readImage call and
	 * subtracted when previews are scaled; -1 means not yet measured.
	 */
	public int fileNamePanelHeight = -1;

	String resultPath;

	/**
	 * Passed to the parent's status text on dispose; it stays "Saved" unless a handler here
	 * replaces it before disposing.
	 */
	String msg = "Saved";

	/**
	 * Chooses the 2x2 grid over the single-image layout, and its negation is passed to the
	 * parent's setNonBusy on close.
	 */
	boolean previewMode = false;

	/**
	 * True shows actual-size images in scroll panes; false shows scaled copies.
	 */
	boolean scrollable = true;

	BufferedImage singleImage, singleImageScaled;

	/**
	 * Indexed by grid slot 0 to 3; previewsScaled is filled lazily by reinitializeImages.
	 */
	BufferedImage[] previews = new BufferedImage[4];

	BufferedImage[] previewsScaled = new BufferedImage[4];

	JScrollPane[] panes = new JScrollPane[4];

	/**
	 * Set only after a display method has loaded images; until then the resize handler does
	 * nothing, because scaling would hit null images.
	 */
	boolean initialized = false;

	public ShowResultsDialog(ImageAlignerPanel parent) {
		// The owner frame is looked up from the parent panel; the components must exist before the
		// layout and listeners use them, hence the call order.
		super(JOptionPane.getFrameForComponent(parent));
		this.parent = parent;
		initializeComponents();
		setUpLayout();
		setUpActionListeners();
		// The window's close control does not dismiss the dialog; the buttons close it through
		// dispose.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		Toolkit tk = Toolkit.getDefaultToolkit();

		Dimension dm = tk.getScreenSize();
		// Sized to three quarters of the screen and centred, e.g. a 1920x1080 screen gives
		// 1440x810.
		setSize(3 * dm.width / 4, 3 * dm.height / 4);
		setLocationRelativeTo(null);
	}

	/**
	 * Overridden so that every close reports msg to the parent panel and restores it; the second
	 * argument is true only for the single-result mode.
	 */
	public void dispose() {
		super.dispose();
		parent.setStatusTextToShow(msg);
		parent.setNonBusy(true, !previewMode);
	}

	private void setUpLayout() {
		double[][] oneByOne = { { TableLayout.FILL }, { TableLayout.FILL } };
		TableLayout layout = new TableLayout(oneByOne);
		// Uses 10-pixel margins: status spans the top row, the file-name column takes its
		// preferred width on the left, images fill the rest, and controls span the bottom row.
		double[][] layoutSpecs = { { 10, TableLayout.PREFERRED, TableLayout.FILL, 10 }, { 10, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, 10 } };
		status.setLayout(new FlowLayout());
		includedFileNames.setLayout(layout);
		TableLayout mainLayout = new TableLayout(layoutSpecs);

		JPanel p = new JPanel();
		p.setLayout(mainLayout);
		setContentPane(p);
		p.add(status, "1,1,2,1");
		p.add(includedFileNames, "1,2");
		p.add(imagesPanel, "2,2");
		p.add(controlPanel, "1,3,2,3");
	}

	private void setUpActionListeners() {
		continueButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The selected index is read before dispose, and makeSelection runs only after the
				// dialog is closed, on a new thread.
				Thread th = new Thread(new Runnable() {
					public void run() {
						int choice = previewsCombo.getSelectedIndex();
						msg = "Continuing...";
						dispose();
						parent.makeSelection(choice);
					}
				});
				th.start();
			}

		});

		cancelButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The dialog is disposed and reports "Cancelled" before the parent cancels the
				// process.
				Thread t = new Thread(new Runnable() {
					public void run() {
						msg = "Cancelled";
						dispose();
						parent.cancelProcess();
						System.gc();
					}
				});
				t.start();

			}
		});

		discardButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Unlike Continue and Cancel, this runs on the event thread.
				msg = "Deleted";
				dispose();
				System.gc();
				parent.deleteResult();

			}
		});

		acceptButton.addActionListener(new SaveActionListener(parent, this));

		viewMode.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Flips to the opposite of the current mode and relabels the toggle first.
				if (scrollable) {
					viewMode.setText(viewModeFit);
					changeScrollMode(false);
				} else {
					viewMode.setText(viewModeActual);
					changeScrollMode(true);
				}
			}
		});

		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Each resize rescales the images for the new area, then rebuilds the panel in the
				// current mode.
				if (initialized) {
					Dimension dim = calculateMainArea();
					reinitializeImages(dim);
					changeScrollMode(scrollable);

				}
			}
		});
	}

	private void initializeComponents() {
		acceptButton = new JButton("Save & Add to Project");
		discardButton = new JButton("Discard");
		cancelButton = new JButton("Cancel");
		continueButton = new JButton("Continue");

		previewsCombo = new JComboBox();
		includedFileNames = new JPanel();
		// One black line border is shared by all four panels.
		Border b = BorderFactory.createLineBorder(Color.black);
		includedFileNames.setBorder(b);
		status = new JPanel();
		status.setBorder(b);
		imagesPanel = new JPanel();
		imagesPanel.setBorder(b);
		controlPanel = new JPanel();
		controlPanel.setBorder(b);

	}

	private void layoutControlPanel(boolean preview) {
		// The toggle is always first; preview mode adds the combo box, Continue and Cancel, while
		// result mode adds Discard and Save.
		controlPanel.removeAll();
		controlPanel.add(viewMode);
		if (preview) {
			controlPanel.add(previewsCombo);
			controlPanel.add(continueButton);
			controlPanel.add(cancelButton);
		} else {
			controlPanel.add(discardButton);
			controlPanel.add(acceptButton);
		}
	}

	public void displayPreviews(List previewFiles, List includedFiles,
			String status) {
		// Expects four paths: positions come from getLocation, which throws after the fourth, and
		// unifyScrollPanes links all four panes.
		previewMode = true;
		setTitle("LP Image Aligner Previews");
		JLabel lb = new JLabel("Reading image");
		this.status.add(lb);
		// Two half-size columns and rows between 1-pixel edges, so the images sit in cells (1,1),
		// (2,1), (1,2) and (2,2).
		double[][] size = { { 1, .5, .5, 1 }, { 1, .5, .5, 1 } };
		TableLayout tl = new TableLayout(size);
		imagesPanel.setLayout(tl);
		tl.setVGap(5);
		tl.setHGap(5);
		String[] fileNames = new String[previewFiles.size()];
		File currentFile = null;
		int i = 0;

		for (i = 0; i < fileNames.length; i++) {
			String path = (String) previewFiles.get(i);
			currentFile = new File(path);
			JComponent com1 = readImage(currentFile, i);
			fileNames[i] = currentFile.getName();
			String location = getLocation(i + 1);
			imagesPanel.add(com1, location);
		}
		layoutControlPanel(true);

		// Sorting happens after placement, so grid order follows previewFiles while the combo box
		// order is alphabetical.
		Arrays.sort(fileNames);
		previewsCombo.setModel(new DefaultComboBoxModel(fileNames));
		updateIncludedFileNames(includedFiles);
		lb.setText(status);
		// Links the scroll bars of the four new panes before the dialog is shown.
		unifyScrollPanes(panes);
		setVisible(true);
		invalidate();
		initialized = true;
	}

	/**
	 * Maps 1 to 4 row by row onto the 2x2 grid as "column,row": 1 gives "1,1" top left, 2 gives
	 * "2,1" top right, 3 gives "1,2" and 4 gives "2,2"; any other value throws.
	 */
	private String getLocation(int sequence) {
		final int MIN = 1;
		final int MAX = 4;
		if (sequence < MIN || sequence > MAX)
			throw new RuntimeException(
					"The getLocation() method can only work for the range ["
							+ MIN + "," + MAX + "]");
		String location = null;
		switch (sequence) {
		case 1:
			location = "1,1";
			break;
		case 2:
			location = "2,1";
			break;
		case 3:
			location = "1,2";
			break;
		case 4:
			location = "2,2";
			break;
		}
		return location;
	}

	public void displayImage(String path, List includedFiles, String status) {
		setTitle("LP Image Aligner Result");

		resultPath = path;
		JLabel lb = new JLabel("Reading iamge");
		this.status.add(lb);
		imagesPanel.removeAll();
		// Index -1 makes readImage store the picture in singleImage rather than a preview slot.
		JComponent img = readImage(new File(path), -1);
		imagesPanel.setLayout(new TableLayout(new double[][] { { TableLayout.FILL },
				{ TableLayout.FILL } }));
		imagesPanel.add(img, "0,0");
		updateIncludedFileNames(includedFiles);
		lb.setText(status);
		layoutControlPanel(false);
		setVisible(true);
		invalidate();
		initialized = true;
	}

	private void updateIncludedFileNames(List files) {
		includedFileNames.removeAll();
		// Builds an HTML label with one base name per line; elements go through toString, so the
		// list may hold paths or File objects.
		StringBuffer sb = new StringBuffer("<html>Included Files:<br>");
		File f = null;
		for (int i = 0; i < files.size(); i++) {
			f = new File(files.get(i).toString());
			sb.append(f.getName() + "<br>");
		}

		includedFileNames.add(new JLabel(sb.toString()), "0,0,c,t");
	}

	/**
	 * Keeps names ending in .jpg or .jpeg in all lower or all upper case, and appends ".jpg" to
	 * anything else, e.g. "result" gives "result.jpg" and "a.Jpg" gives "a.Jpg.jpg".
	 */
	public static String validateFileExtention(String name) {
		Set extentions = new HashSet();
		extentions.add(".jpg");
		extentions.add(".JPG");
		extentions.add(".jpeg");
		extentions.add(".JPEG");
		Iterator iterator = extentions.iterator();
		String ext;
		while (iterator.hasNext()) {
			ext = iterator.next().toString();
			if (name.endsWith(ext))
				return name;
		}

		return name + ".jpg";
	}

	/**
	 * location is -1 for the single result or 0 to 3 for a preview slot; the returned panel holds
	 * the picture above a name label.
	 */
	private JComponent readImage(File file, int location) {
		JPanel panel = new JPanel();
		double[][] size = { { TableLayout.FILL }, { TableLayout.FILL, TableLayout.PREFERRED } };
		TableLayout tl = new TableLayout(size);
		panel.setLayout(tl);
		tl.setVGap(5);
		BufferedImage im = null;
		boolean read = false;
		try {
			im = ImageUtils.getImage(file);
			read = true;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e1) {
			e1.printStackTrace();
		}
		// An image that cannot be read shows as an empty one, its name marked below, so the
		// result can still be saved or discarded.
		if (!read)
			im = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

		JComponent comp = null;
		ScrollablePicture ip = null;
		if (location == -1) {
			singleImage = im;
			ip = new ScrollablePicture(im, location);
			comp = new JScrollPane(ip);
		} else {
			previews[location] = im;
			ip = new ScrollablePicture(im, location);
			panes[location] = new JScrollPane(ip);
			comp = panes[location];
		}

		// Gives the picture its natural pixel size, so the scroll pane scrolls over the full
		// image.
		ip.setSize(im.getWidth(), im.getHeight());

		panel.add(comp, "0,0");

		JLabel lb = new JLabel(read ? file.getName() : file.getName() + " could not be read");

		panel.add(lb, "0,1,c,c");
		// Only the first label measured sets the height used in preview scaling.
		if (fileNamePanelHeight == -1) {
			this.fileNamePanelHeight = lb.getPreferredSize().height;
		}

		return panel;

	}

	final void changeScrollMode(boolean scrollable) {
		Dimension dim = calculateMainArea();
		// Scaled copies must exist before fit mode can show them, so they are made before the
		// panel is rebuilt.
		createScaledImages(dim);
		this.scrollable = scrollable;
		imagesPanel.removeAll();
		if (previewMode) {
			JScrollPane[] sps = new JScrollPane[4];
			for (int j = 0; j < previews.length; j++) {
				JComponent comp = null;
				if (scrollable) {
					ScrollablePicture spp = new ScrollablePicture(previews[j],
							5);
					// Replaces the stored panes; the pass for the last slot links all four new
					// panes to the first.
					panes[j] = new JScrollPane(spp);
					comp = panes[j];

				} else {
					ImagePanel sp = new ImagePanel();
					sp.setImage(previewsScaled[j]);
					comp = sp;

				}
				String location = getLocation(j + 1);

				imagesPanel.add(comp, location);
				unifyScrollPanes(panes);

			}
		} else {
			JComponent comp = null;
			if (scrollable) {
				ScrollablePicture spp = new ScrollablePicture(singleImage, 5);
				comp = new JScrollPane(spp);
			} else {
				ImagePanel sp = new ImagePanel();
				sp.setImage(singleImageScaled);
				comp = sp;

			}
			imagesPanel.add(comp, "0,0");
		}
		// Lays out the new children added to imagesPanel.
		validate();
	}

	final Dimension calculateMainArea() {
		// content pane minus the outer margins, the side panel and the gap
		int w = getContentPane().getWidth() - 20 - includedFileNames.getWidth()
				- 5;
		// With a 1440x810 content pane, a 150-wide side panel, 40-high controls and a 30-high
		// status row, this gives 1265x715.
		int h = getContentPane().getHeight() - 20 - controlPanel.getHeight()
				- status.getHeight() - 5;

		return new Dimension(w, h);
	}

	private void createScaledImages(Dimension dim) {
		// Scales only when neither set of scaled images exists yet; later sizes come from the
		// resize handler calling reinitializeImages directly.
		if (singleImageScaled == null && previewsScaled[0] == null)
			reinitializeImages(dim);
	}

	final void reinitializeImages(Dimension dim) {
		Dimension imgDim = null;
		if (previewMode) {
			// Each preview cell gets half the area less 2 pixels, and its height also loses the
			// name label, e.g. 1265x715 with a 16-pixel label gives 630x339.
			int w = ((int) dim.getWidth()) / 2 - 2;
			int h = ((int) dim.getHeight()) / 2 - 2 - fileNamePanelHeight;
			dim = new Dimension(w, h);
			BufferedImage im = previews[0];
			imgDim = new Dimension(im.getWidth(null), im.getHeight(null));
			double scale;

			// The first preview's scale is applied to all four; landscape images scale by width
			// and others by height, e.g. a 3000x1000 preview in a 630x339 cell gives 0.21.
			if (imgDim.getWidth() > imgDim.getHeight())
				scale = dim.getWidth() / imgDim.getWidth();
			else
				scale = dim.getHeight() / imgDim.getHeight();
			for (int i = 0; i < previews.length; i++) {
				previewsScaled[i] = ImageUtils.scaleImage(previews[i], scale);
			}
		} else {
			BufferedImage im = singleImage;
			imgDim = new Dimension(im.getWidth(null), im.getHeight(null));
			double scale;

			// Same rule for the single image, e.g. 2000x1000 in a 1265x715 area gives 1265/2000 =
			// 0.6325.
			if (imgDim.getWidth() > imgDim.getHeight())
				scale = dim.getWidth() / imgDim.getWidth();
			else
				scale = dim.getHeight() / imgDim.getHeight();
			singleImageScaled = com.torberel.utils.ImageUtils.scaleImage(
					singleImage, scale);

		}

	}

	/**
	 * Every pane takes pane 0's scroll-bar models, so scrolling any one moves all of them; each
	 * element must be non-null.
	 */
	void unifyScrollPanes(JScrollPane[] panes) {
		JScrollPane p = panes[0];
		for (int i = 1; i < panes.length; i++) {
			panes[i].getVerticalScrollBar().setModel(
					p.getVerticalScrollBar().getModel());
			panes[i].getHorizontalScrollBar().setModel(
					p.getHorizontalScrollBar().getModel());
		}

	}

}
