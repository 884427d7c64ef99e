package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.LPGroup;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import layout.TableLayout;

/**
 * Shows one image large, with the navigation bar to step through the images of the project. The
 * low-res image of each image is loaded on a LowResImageLoader thread; the pane draws it once
 * loaded.
 */
public class StandaloneTDImageEditor extends JPanel {

	/** Space kept free around the image inside its holder */
	protected static final int BORDER = 4;

	protected ImageData iData = null;

	/** The image whose low-res image the loader has finished; the pane draws only this one */
	private ImageData loadedData = null;

	ImageDisplayPane imageDisplayPane = null;

	protected ImageNavigation imageNav = null;

	/** Holds the display pane centred; its size is the room the image is fitted into */
	protected JPanel imageHolder = null;

	private boolean bCameFromInvoice = false;

	public StandaloneTDImageEditor() {
		imageDisplayPane = new ImageDisplayPane();
		imageDisplayPane.addMouseListener(new ImageMouseAdapter(this));

		imageHolder = new JPanel(new GridBagLayout());
		imageHolder.add(imageDisplayPane);
		imageHolder.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent ce) {
				imageDisplayPane.update();
				imageDisplayPane.repaint();
			}
		});

		imageNav = new ImageNavigation(this);
		buildNavigationPanel();

		double[][] size = {{TableLayout.FILL}, {5, TableLayout.PREFERRED, 5, TableLayout.FILL}};
		setLayout(new TableLayout(size));
		add(imageNav, "0,1");
		add(imageHolder, "0,3");
	}

	/**
	 * Lays the navigation buttons and image chooser out in the navigation panel.
	 */
	protected void buildNavigationPanel() {
		double[][] size = {{5, 30, 5, 220, 5, 30, 5, 25, TableLayout.FILL}, {24}};
		imageNav.setLayout(new TableLayout(size));
		imageNav.add(imageNav.jbtnPrev, "1,0");
		imageNav.add(imageNav.jcomb, "3,0");
		imageNav.add(imageNav.jbtnNext, "5,0");
		imageNav.add(imageNav.jbtnInfo, "7,0");
	}

	public ImageDisplayPane getImagePane() {
		return imageDisplayPane;
	}

	public ImageNavigation getImageNav() {
		return imageNav;
	}

	public ImageData getImageData() {
		return iData;
	}

	/**
	 * Shows the image (null clears the editor) and starts loading its low-res image.
	 */
	public void setImageData(ImageData data) {
		iData = data;
		if (data == null) {
			loadedData = null;
			imageNav.killInfo();
		}
		updateNavigationList();
		imageNav.setImageData(data);
		imageDisplayPane.update();
		imageDisplayPane.repaint();
		if (data != null) {
			new LowResImageLoader(this, data).start();
		}
	}

	/**
	 * Called by the LowResImageLoader once the low-res image is loaded. The pane is refreshed only
	 * when the image is still the one shown.
	 */
	public void checkSetImage(final ImageData data) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (iData == data) {
					loadedData = data;
					imageDisplayPane.update();
					imageDisplayPane.repaint();
				}
			}
		});
	}

	public boolean getCameFromInvoice() {
		return bCameFromInvoice;
	}

	public void setCameFromInvoice(boolean b) {
		bCameFromInvoice = b;
	}

	/**
	 * The project of the image shown, else the open project.
	 */
	protected ImageProject getProject() {
		if (iData != null && iData.iProj != null) {
			return iData.iProj;
		}
		return (ImageMain.mainImageMain == null) ? null : ImageMain.mainImageMain.getProject();
	}

	/**
	 * The images to step through: every image of the project, or the light table's current group
	 * when it holds the image shown, as the Edit/Order preference says.
	 */
	protected ArrayList getNavigationList() {
		ImageProject iProj = getProject();
		ArrayList list = new ArrayList();
		if (iProj == null) {
			return list;
		}
		ArrayList images = iProj.getList();
		if (!SystemPreferences.getShowAllImagesInEditOrder() && ImageMain.mainImageMain != null
				&& ImageMain.mainImageMain.getLightTablePanel() != null) {
			LPGroup group = ImageMain.mainImageMain.getLightTablePanel().getCurrentGroup();
			if (group instanceof ImageGroup && ((ImageGroup) group).contains(iData)) {
				images = ((ImageGroup) group).getImageDataList();
			}
		}
		synchronized (images) {
			for (int ct = 0; ct < images.size(); ct++) {
				if (images.get(ct) != null) {
					list.add(images.get(ct));
				}
			}
		}
		return list;
	}

	private void updateNavigationList() {
		ArrayList list = (iData == null) ? new ArrayList() : getNavigationList();
		if (!list.equals(imageNav.getImageList())) {
			imageNav.setImageList(list);
		}
	}

	/**
	 * Paints what the editor draws over the image; nothing here.
	 */
	protected void paintOverImage(Graphics2D g) {
	}

	/**
	 * True when a crop of the editor lies outside the image; none here.
	 */
	protected boolean isCropperOutsideBounds() {
		return false;
	}

	/**
	 * The low-res image to draw, for subclasses that show black and white or sepia.
	 */
	protected BufferedImage getDisplayImage() {
		return iData.getLowResImage();
	}

	/**
	 * The image itself, drawn from its top left corner at the fitted size. Croppers added as mouse
	 * listeners work in its pixels.
	 */
	public class ImageDisplayPane extends JPanel {
		private BufferedImage bImage = null;
		private Dimension dimImage = new Dimension(0, 0);
		private boolean bClip = false;

		public ImageDisplayPane() {
			super(true);
			setBackground(Color.darkGray);
		}

		/**
		 * Width and height of the image as shown, in pixels.
		 */
		public double[] getCurrentImageDimDouble() {
			return new double[] {dimImage.getWidth(), dimImage.getHeight()};
		}

		/**
		 * Refits the image to the room in the holder and drops the scaled copy.
		 */
		public void update() {
			if (iData == null) {
				dimImage = new Dimension(0, 0);
			} else {
				Dimension room = imageHolder.getSize();
				Dimension box = new Dimension(Math.max(room.width - BORDER, 0), Math.max(room.height - BORDER, 0));
				dimImage = iData.getDimension(box);
			}
			setPreferredSize(new Dimension(dimImage));
			setMinimumSize(new Dimension(dimImage));
			setSize(new Dimension(dimImage));
			killImage();
			imageHolder.revalidate();
		}

		public boolean hasCropperOutsideBounds() {
			return isCropperOutsideBounds();
		}

		public boolean isClipped() {
			return bClip;
		}

		/**
		 * Clipped, only the crop is shown and the rest of the image is dimmed.
		 */
		public void setClip(boolean b) {
			bClip = b;
			repaint();
		}

		public Insets getInsets() {
			return new Insets(0, 0, 0, 0);
		}

		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (iData == null || loadedData != iData || dimImage.width <= 0 || dimImage.height <= 0) {
				return;
			}
			if (bImage == null) {
				BufferedImage bi = getDisplayImage();
				if (bi == null) {
					return;
				}
				double scale = Math.min(dimImage.getWidth() / bi.getWidth(), dimImage.getHeight() / bi.getHeight());
				bImage = SystemPreferences.getUseFastScaling() ? ImageUtils.scaleImage(bi, scale) : ImageUtils.scaleImageHQ(bi, scale);
			}
			g.drawImage(bImage, 0, 0, dimImage.width, dimImage.height, this);
			paintOverImage((Graphics2D) g);
		}

		private void killImage() {
			if (bImage != null) {
				bImage.flush();
				bImage = null;
			}
		}
	}
}
