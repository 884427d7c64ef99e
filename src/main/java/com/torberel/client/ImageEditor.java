package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import layout.TableLayout;

/**
 * The Edit Image tab: the image with the cropper of its current crop mask, the crop masks of the
 * image in the current order, the quantities ordered per print size and the thumbnails of the
 * prints ordered.
 */
public class ImageEditor extends StandaloneTDImageEditor {

	/** True when the crop masks of the image shown include an album crop mask */
	public boolean bHasAlbumCropSet = false;

	private CropSet currentCropSet = null;

	private CropSetCropper cropSetCropper = null;

	private ImageOrderQuickDisplay orderDisplay = null;

	private ImageOrderThumbView thumbView = null;

	/** The project the order display was last set up for */
	private ImageProject displayedProject = null;

	/** The project the thumbnail view listens to */
	private ImageProject thumbViewProject = null;

	private final DefaultComboBoxModel cropModel = new DefaultComboBoxModel();

	private JComboBox cropCombo = null;

	private JList cropList = null;

	/** True while the crop list is filled from code, so its listeners do not react */
	private boolean bUpdatingList = false;

	private JPanel cropsPanel = new JPanel();

	private final JScrollPane orderScroll = new JScrollPane();

	private final JScrollPane thumbScroll = new JScrollPane();

	private final JButton jbNewCrop = new JButton("New");

	private final JButton jbDeleteCrop = new JButton("Delete");

	private final JToggleButton jtHorizontal = new JToggleButton("H");

	private final JToggleButton jtVertical = new JToggleButton("V");

	private final JToggleButton jtSquare = new JToggleButton("Sq");

	private final JButton jbRotateCropLeft = new JButton(SystemResources.getImageIcon("RotateCropSetLeft.gif"));

	private final JButton jbRotateCropRight = new JButton(SystemResources.getImageIcon("RotateCropSetRight.gif"));

	private final JTextField jtCropRotation = new JTextField("0\u00b0");

	private final JToggleButton jtPreview = new JToggleButton("Preview");

	private final JToggleButton bwToggle = new JToggleButton("B & W");

	private final JToggleButton sepiaToggle = new JToggleButton("Sepia");

	private final JButton servicesButton = new JButton("Services");

	private final JButton jbExternalEditor = new JButton("Edit Externally");

	public ImageEditor() {
		super();
		orderDisplay = new ImageOrderQuickDisplay(this);
		orderScroll.setViewportView(orderDisplay);
		orderScroll.getVerticalScrollBar().setUnitIncrement(12);
		thumbScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		thumbScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		thumbScroll.getHorizontalScrollBar().setUnitIncrement(20);
		buildButtons();
		buildCropsPanel();
		updateCropSetButtons();
	}

	private void buildButtons() {
		jbNewCrop.setToolTipText("Add a crop mask to this image");
		jbNewCrop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				CropSet c = createNewCropSet();
				if (c != null) {
					updateCropSetList();
					setCurrentCropSet(c);
				}
			}
		});
		jbDeleteCrop.setToolTipText("Delete the selected crop mask");
		jbDeleteCrop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				deleteCurrentCropSet();
			}
		});

		ButtonGroup typeGroup = new ButtonGroup();
		typeGroup.add(jtHorizontal);
		typeGroup.add(jtVertical);
		typeGroup.add(jtSquare);
		jtHorizontal.setToolTipText("Horizontal crop mask");
		jtVertical.setToolTipText("Vertical crop mask");
		jtSquare.setToolTipText("Square crop mask");
		ActionListener typeListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (ae.getSource() == jtVertical) {
					changeCropType(CropSet.VERTICAL);
				} else if (ae.getSource() == jtSquare) {
					changeCropType(CropSet.SQUARE);
				} else {
					changeCropType(CropSet.HORIZONTAL);
				}
			}
		};
		jtHorizontal.addActionListener(typeListener);
		jtVertical.addActionListener(typeListener);
		jtSquare.addActionListener(typeListener);

		jbRotateCropLeft.setToolTipText("Rotate mask left");
		jbRotateCropRight.setToolTipText("Rotate mask right");
		if (jbRotateCropLeft.getIcon() == null) jbRotateCropLeft.setText("<");
		if (jbRotateCropRight.getIcon() == null) jbRotateCropRight.setText(">");
		JavaFuncs.setFocusable(jbRotateCropLeft, false);
		JavaFuncs.setFocusable(jbRotateCropRight, false);
		jbRotateCropLeft.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				rotateCropSet(-0.01);
			}
		});
		jbRotateCropRight.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				rotateCropSet(0.01);
			}
		});
		jtCropRotation.setEditable(false);
		jtCropRotation.setHorizontalAlignment(JTextField.CENTER);

		jtPreview.setToolTipText("Show only the crop");
		jtPreview.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				getImagePane().setClip(jtPreview.isSelected());
			}
		});
		bwToggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				toggleLook(true);
			}
		});
		sepiaToggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				toggleLook(false);
			}
		});
		servicesButton.setToolTipText("Lab services for this crop mask");
		servicesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				ImageProject iProj = getProject();
				if (iData != null && currentCropSet != null && iProj != null && iProj.getLab() != null) {
					iProj.getLab().showServicesManager(ImageMain.mainImageMain, iData, currentCropSet, getOrder());
					updateImageServices();
				}
			}
		});
		jbExternalEditor.setToolTipText("Open the original image in the external editor");
		jbExternalEditor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (iData != null) {
					new OpenImageInEditor(ImageMain.mainImageMain, iData);
				}
			}
		});

		cropCombo = new JComboBox(cropModel);
		cropCombo.setRenderer(new CropSetRenderer());
		cropCombo.setToolTipText("Crop masks of this image in the current order");
		cropCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (!bUpdatingList && cropCombo.getSelectedItem() instanceof CropSet
						&& cropCombo.getSelectedItem() != currentCropSet) {
					setCurrentCropSet((CropSet) cropCombo.getSelectedItem());
				}
			}
		});
		cropList = new JList(cropModel);
		cropList.setCellRenderer(new CropSetRenderer());
		cropList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		cropList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent le) {
				if (!bUpdatingList && !le.getValueIsAdjusting() && cropList.getSelectedValue() instanceof CropSet
						&& cropList.getSelectedValue() != currentCropSet) {
					setCurrentCropSet((CropSet) cropList.getSelectedValue());
				}
			}
		});
	}

	/**
	 * Lays the crop mask controls out: a list beside the quantities (the v3.0 layout of the
	 * Edit/Order preference), else a chooser in the tool bar.
	 */
	public void buildCropsPanel() {
		boolean bOldStyle = SystemPreferences.getUseOldStyleCropSettings();
		cropsPanel = new JPanel();
		if (bOldStyle) {
			double[][] size = {{TableLayout.FILL, 5, TableLayout.FILL, 5, TableLayout.FILL},
					{TableLayout.PREFERRED, 3, TableLayout.FILL, 3, 24, 3, 24}};
			cropsPanel.setLayout(new TableLayout(size));
			cropsPanel.add(new JLabel("<html><b>Crop Masks"), "0,0,4,0");
			cropsPanel.add(new JScrollPane(cropList), "0,2,4,2");
			cropsPanel.add(jbNewCrop, "0,4,2,4");
			cropsPanel.add(jbDeleteCrop, "4,4");
			cropsPanel.add(jtHorizontal, "0,6");
			cropsPanel.add(jtVertical, "2,6");
			cropsPanel.add(jtSquare, "4,6");
		} else {
			double[][] size = {{TableLayout.PREFERRED, 5, 170, 5, TableLayout.PREFERRED, 3, TableLayout.PREFERRED, 10,
					TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 2, TableLayout.PREFERRED}, {24}};
			cropsPanel.setLayout(new TableLayout(size));
			cropsPanel.add(new JLabel("Crop Mask:"), "0,0");
			cropsPanel.add(cropCombo, "2,0");
			cropsPanel.add(jbNewCrop, "4,0");
			cropsPanel.add(jbDeleteCrop, "6,0");
			cropsPanel.add(jtHorizontal, "8,0");
			cropsPanel.add(jtVertical, "10,0");
			cropsPanel.add(jtSquare, "12,0");
		}

		double[][] toolSize = {{TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, 30, 2, 45, 2, 30, 10,
				TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
				TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL}, {24}};
		JPanel toolBar = new JPanel(new TableLayout(toolSize));
		toolBar.add(imageNav, "0,0");
		if (!bOldStyle) {
			toolBar.add(cropsPanel, "2,0");
		}
		toolBar.add(jbRotateCropLeft, "4,0");
		toolBar.add(jtCropRotation, "6,0");
		toolBar.add(jbRotateCropRight, "8,0");
		toolBar.add(jtPreview, "10,0");
		toolBar.add(bwToggle, "12,0");
		toolBar.add(sepiaToggle, "14,0");
		toolBar.add(servicesButton, "16,0");
		toolBar.add(jbExternalEditor, "18,0");

		removeAll();
		double[][] size = {{5, TableLayout.FILL, 5, 210, 5},
				{5, TableLayout.PREFERRED, 5, bOldStyle ? 180 : 0, bOldStyle ? 5 : 0, TableLayout.FILL, 5, 72, 5}};
		setLayout(new TableLayout(size));
		add(toolBar, "1,1,3,1");
		if (bOldStyle) {
			add(cropsPanel, "3,3");
		}
		add(imageHolder, "1,3,1,5");
		add(orderScroll, "3,5");
		add(thumbScroll, "1,7,3,7");
		revalidate();
		repaint();
	}

	protected void buildNavigationPanel() {
		double[][] size = {{30, 3, 200, 3, 30, 3, 25}, {24}};
		imageNav.setLayout(new TableLayout(size));
		imageNav.add(imageNav.jbtnPrev, "0,0");
		imageNav.add(imageNav.jcomb, "2,0");
		imageNav.add(imageNav.jbtnNext, "4,0");
		imageNav.add(imageNav.jbtnInfo, "6,0");
	}

	/**
	 * Shows the image with its crop masks and ordered prints. The same image again reloads them.
	 */
	public void setImageData(ImageData data) {
		boolean bNewImage = (data != iData);
		ImageProject iProj = (data != null && data.iProj != null) ? data.iProj
				: ((ImageMain.mainImageMain == null) ? null : ImageMain.mainImageMain.getProject());
		if (iProj != displayedProject) {
			displayedProject = iProj;
			orderDisplay.setOrder(iProj == null ? null : iProj.getOrder());
			orderDisplay.resetPrices(iProj == null ? new ArrayList() : iProj.getAvailablePrintSizes(true));
			// The thumbnail view listens to the project, so it is built again as well.
			bNewImage = true;
		}
		super.setImageData(data);
		if (bNewImage) {
			currentCropSet = null;
			buildThumbView();
		} else if (thumbView != null) {
			thumbView.updateAllCrops();
		}
		updateCropSetList();
		if (bNewImage && iData != null && thumbView != null && getOrder() != null) {
			thumbView.orderChanged(getOrder());
			if (currentCropSet != null) {
				thumbView.deselectAllThumbs();
			}
		}
	}

	private void buildThumbView() {
		if (thumbView != null && thumbViewProject != null) {
			thumbViewProject.removeOrderChangedListener(thumbView);
		}
		thumbView = null;
		thumbViewProject = displayedProject;
		if (displayedProject != null) {
			thumbView = new ImageOrderThumbView(this, iData, displayedProject);
			// Without an image it shows no orders, so it need not follow them; callers such as
			// the projection window still refresh it.
			if (iData == null) {
				displayedProject.removeOrderChangedListener(thumbView);
			}
		}
		thumbScroll.setViewportView(thumbView);
	}

	Order getOrder() {
		return orderDisplay.getOrder();
	}

	/**
	 * Refills the crop mask list from the image's crop masks in the current order, creating the
	 * first one when there is none, and selects a crop mask: the current one if still listed, else
	 * the first album mask or the first ordered mask as the preferences say, else the first.
	 */
	public void updateCropSetList() {
		Order order = getOrder();
		ArrayList sets = new ArrayList();
		if (iData != null && order != null) {
			sets = iData.getCropSets(order);
			if (sets.isEmpty() && createNewCropSet() != null) {
				sets = iData.getCropSets(order);
			}
		}
		bUpdatingList = true;
		cropModel.removeAllElements();
		bHasAlbumCropSet = false;
		Iterator itr = sets.iterator();
		while (itr.hasNext()) {
			CropSet c = (CropSet) itr.next();
			cropModel.addElement(c);
			if (c.getParent() == CropSet.PARENT_ALBUM) {
				bHasAlbumCropSet = true;
			}
		}
		bUpdatingList = false;

		CropSet choice = null;
		if (currentCropSet != null && sets.contains(currentCropSet)) {
			choice = currentCropSet;
		} else if (!sets.isEmpty()) {
			choice = getInitialCropSet(sets, order);
		}
		setCurrentCropSet(choice);
	}

	private CropSet getInitialCropSet(ArrayList sets, Order order) {
		if (SystemPreferences.getPreferAlbumCropMask()) {
			for (int ct = 0; ct < sets.size(); ct++) {
				if (((CropSet) sets.get(ct)).getParent() == CropSet.PARENT_ALBUM) {
					return (CropSet) sets.get(ct);
				}
			}
		}
		if (SystemPreferences.getPreferOrderedCropMask()) {
			for (int ct = 0; ct < sets.size(); ct++) {
				if (order.cropSetHasOrder(iData, (CropSet) sets.get(ct))) {
					return (CropSet) sets.get(ct);
				}
			}
		}
		return (CropSet) sets.get(0);
	}

	/**
	 * Adds a crop mask to the image in the current order, of the default aspect ratio of the
	 * preferences (-1 is the image's own, 0 is 4x6), turned to the image's orientation.
	 */
	private CropSet createNewCropSet() {
		Order order = getOrder();
		if (iData == null || order == null) {
			return null;
		}
		Dimension dim = iData.getHighResSize();
		boolean horizontal = dim.getWidth() >= dim.getHeight();
		double ar = SystemPreferences.getDefaultCropSetAR();
		if (ar == 0) {
			ar = 1.5;
		} else if (ar < 0) {
			ar = iData.getAspectRatio();
		}
		if (ar < 1) {
			ar = 1 / ar;
		}
		CropSet c = iData.createDefaultCropSet(horizontal ? ar : 1 / ar, CropSet.PARENT_EDIT_ORDER, order.getOrderNumber(), horizontal);
		iData.addCropSet(c);
		return c;
	}

	private void deleteCurrentCropSet() {
		ImageProject iProj = getProject();
		CropSet c = currentCropSet;
		if (iData == null || c == null || iProj == null || cropModel.getSize() < 2) {
			return;
		}
		if (iProj.getCropOrdersInAllOrders(iData, c).size() > 0) {
			String[] options = {"Cancel", "Delete Crop Mask"};
			int n = JOptionPane.showOptionDialog(this,
					"<html>This crop mask has prints ordered. Deleting it <p>removes those orders too.",
					"Delete Crop Mask?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			if (n != 1) {
				return;
			}
			iProj.removeAllCropSetsOrders(iData, c);
		}
		iData.removeCropSet(c);
		currentCropSet = null;
		updateCropSetList();
	}

	public CropSet getCurrentCropSet() {
		return currentCropSet;
	}

	/**
	 * Makes the crop mask current: selects it in the list, builds its cropper and shows its
	 * quantities.
	 */
	public void setCurrentCropSet(CropSet c) {
		boolean bLookChanged = (c == null || currentCropSet == null || c.isBlackAndWhite() != currentCropSet.isBlackAndWhite()
				|| c.isSepia() != currentCropSet.isSepia());
		currentCropSet = c;
		bUpdatingList = true;
		cropModel.setSelectedItem(c);
		if (c == null) {
			cropList.clearSelection();
		} else {
			cropList.setSelectedValue(c, true);
		}
		bUpdatingList = false;
		buildCropSetCropper();
		setCropTypeButtons();
		updateCropSetButtons();
		orderDisplay.setTextFields();
		if (bLookChanged) {
			getImagePane().update();
		}
		getImagePane().repaint();
	}

	public CropSetCropper getCropSetCropper() {
		return cropSetCropper;
	}

	/**
	 * Replaces the cropper on the image pane by one for the current crop mask: a package cropper
	 * when the mask is ordered as a package.
	 */
	public void buildCropSetCropper() {
		ImageDisplayPane pane = getImagePane();
		if (cropSetCropper != null) {
			pane.removeMouseListener(cropSetCropper);
			pane.removeMouseMotionListener(cropSetCropper);
		}
		cropSetCropper = null;
		if (iData != null && currentCropSet != null) {
			double ar = currentCropSet.getCropSetAspectRatio(iData.getHighResSize());
			Package p = currentCropSet.isPackageCropSet() ? currentCropSet.getPackage() : null;
			if (p != null) {
				cropSetCropper = new PackageCropSetCropper(pane, currentCropSet, this, ar, p);
			} else {
				cropSetCropper = new CropSetCropper(pane, currentCropSet, this, ar);
			}
			pane.addMouseListener(cropSetCropper);
			pane.addMouseMotionListener(cropSetCropper);
		}
		pane.repaint();
	}

	/**
	 * Selects the crop type button of the current crop mask.
	 */
	public void setCropTypeButtons() {
		int type = (currentCropSet == null) ? -1 : currentCropSet.getCropType();
		jtHorizontal.setSelected(type == CropSet.HORIZONTAL);
		jtVertical.setSelected(type == CropSet.VERTICAL);
		jtSquare.setSelected(type == CropSet.SQUARE);
	}

	/**
	 * Enables the crop mask controls for the current crop mask and shows its rotation, colour and
	 * services.
	 */
	public void updateCropSetButtons() {
		CropSet c = currentCropSet;
		boolean has = (iData != null && c != null);
		boolean rotatable = has && !iData.isCompositeImage();
		jbNewCrop.setEnabled(iData != null && getOrder() != null);
		jbDeleteCrop.setEnabled(has && cropModel.getSize() > 1 && c.getParent() == CropSet.PARENT_EDIT_ORDER);
		jtHorizontal.setEnabled(has);
		jtVertical.setEnabled(has);
		jtSquare.setEnabled(has);
		jbRotateCropLeft.setEnabled(rotatable && c.canRotateLeft());
		jbRotateCropRight.setEnabled(rotatable && c.canRotateRight());
		jtCropRotation.setText(has ? c.getCropSetRotationText() : "");
		jtPreview.setEnabled(has);
		bwToggle.setEnabled(has);
		sepiaToggle.setEnabled(has);
		bwToggle.setSelected(has && c.isBlackAndWhite());
		sepiaToggle.setSelected(has && c.isSepia());
		servicesButton.setEnabled(has);
		jbExternalEditor.setEnabled(iData != null);
		servicesButton.setBorder(new LineBorder(has && hasServices() ? Color.blue : Color.gray, has && hasServices() ? 2 : 1, false));
		cropCombo.repaint();
		cropList.repaint();
	}

	private boolean hasServices() {
		Order order = getOrder();
		if (order == null) {
			return false;
		}
		String m = order.getLabImageService(iData.getID());
		if (m == null || "".equals(m)) {
			m = order.getLabImageService(String.valueOf(iData.getID()) + currentCropSet.getId());
			return (m != null && !"".equals(m)) || order.cropSetHasPrintServices(iData.getID(), String.valueOf(currentCropSet.getId()));
		}
		return true;
	}

	/**
	 * Share of the image the current crop mask takes along its fitted side (see
	 * CropSet.getCropSetPercentageSize).
	 */
	public double getCropSetCurrentPercentageSize() {
		if (iData == null || currentCropSet == null) {
			return CropSet.DEFAULT_CROP_SET_SIZE;
		}
		return currentCropSet.getCropSetPercentageSize(iData.getHighResSize());
	}

	/**
	 * Writes the image's crop masks and tells the crop mask's listeners (album pages) it changed.
	 */
	public void saveCropSet() {
		if (iData == null || currentCropSet == null) {
			return;
		}
		iData.saveCropSets();
		currentCropSet.cropSetSaved(iData.getID());
		checkSizeResolutions();
	}

	/**
	 * Brings a crop mask that lies partly outside the image back inside, keeping its centre, ratio
	 * and as much of its size as fits.
	 */
	public void ensureCropperBounds() {
		if (iData == null || currentCropSet == null || !isCropperOutsideBounds()) {
			return;
		}
		reshapeCropSet(currentCropSet, currentCropSet.getCropSetAspectRatio(iData.getHighResSize()));
		getImagePane().repaint();
	}

	/**
	 * Gives the crop mask the oriented aspect ratio around its centre, at most the image's size.
	 */
	private void reshapeCropSet(CropSet c, double orientedAR) {
		Dimension dim = iData.getHighResSize();
		double[] dbDim = {dim.getWidth(), dim.getHeight()};
		double size = Math.min(c.getCropSetPercentageSize(dim), 1.0);
		if (c.isPackageCropSet()) {
			CropSet.resetPackageCropSet(orientedAR, size, dbDim, c, false);
		} else {
			CropSet.resetCropSet(orientedAR, size, dbDim, c, false);
		}
		if (cropSetCropper != null) {
			cropSetCropper.setCropSet(c);
		}
	}

	protected boolean isCropperOutsideBounds() {
		if (currentCropSet == null) {
			return false;
		}
		double[] dim = getImagePane().getCurrentImageDimDouble();
		if (cropSetCropper != null && dim[0] > 0 && dim[1] > 0) {
			return cropSetCropper.isOutsideBounds()
					|| (cropSetCropper instanceof PackageCropSetCropper && ((PackageCropSetCropper) cropSetCropper).hasCropperOutsideBounds());
		}
		Rectangle2D r = currentCropSet.getCropSetLocation();
		double margin = 0.0005;
		return r.getX() < -margin || r.getY() < -margin || r.getMaxX() > 1 + margin || r.getMaxY() > 1 + margin;
	}

	/**
	 * Reshapes the current crop mask to the aspect ratio, keeping its centre and size, and turns
	 * it square or back from square as the ratio says.
	 */
	void fitCropSetToAspectRatio(double ar) {
		CropSet c = currentCropSet;
		if (iData == null || c == null || !ImageOrderQuickDisplay.isUsableRatio(ar)) {
			return;
		}
		Dimension dim = iData.getHighResSize();
		double a = (ar < 1) ? 1 / ar : ar;
		if (Math.abs(a - 1) < 0.01) {
			c.setCropType(CropSet.SQUARE);
		} else if (c.getCropType() == CropSet.SQUARE) {
			c.setCropType(dim.getWidth() >= dim.getHeight() ? CropSet.HORIZONTAL : CropSet.VERTICAL);
		}
		resetCropSetShape(c, ImageOrderQuickDisplay.orientedRatio(a, c));
	}

	private void resetCropSetShape(CropSet c, double orientedAR) {
		reshapeCropSet(c, orientedAR);
		ensureCropperBounds();
		saveCropSet();
		setCropTypeButtons();
		if (thumbView != null) {
			thumbView.updateCrops(c);
		}
		getImagePane().repaint();
	}

	private void changeCropType(int type) {
		CropSet c = currentCropSet;
		if (iData == null || c == null || c.getCropType() == type) {
			setCropTypeButtons();
			return;
		}
		double a = c.getCropSetAspectRatio(iData.getHighResSize());
		a = (a < 1) ? 1 / a : a;
		if (Math.abs(a - 1) < 0.01) {
			a = CropSet.DEFAULT_CROP_AR;
		}
		c.setCropType(type);
		resetCropSetShape(c, type == CropSet.SQUARE ? 1.0 : (type == CropSet.VERTICAL ? 1 / a : a));
	}

	private void rotateCropSet(double step) {
		if (iData == null || currentCropSet == null || iData.isCompositeImage()) {
			return;
		}
		currentCropSet.rotateCropSet(step, iData.getHighResSize());
		ensureCropperBounds();
		saveCropSet();
		updateCropSetButtons();
		if (thumbView != null) {
			thumbView.updateCrops(currentCropSet);
		}
		getImagePane().repaint();
	}

	/**
	 * Marks a crop mask as holding a package when the package is ordered on it, and frees it when
	 * not, then rebuilds the cropper if that changed.
	 */
	void updatePackageCropSet(CropSet c, Package p, boolean ordered) {
		String id = p.getID();
		boolean held = c.isPackageCropSet() && id != null && id.equals(c.getImageSizeID());
		if (ordered && !c.isPackageCropSet()) {
			c.setImageSizeID(id);
		} else if (!ordered && held) {
			c.setImageSizeID(null);
		} else {
			return;
		}
		saveCropSet();
		if (c == currentCropSet) {
			buildCropSetCropper();
		}
	}

	private ArrayList getOrderedSizes(CropSet c) {
		ArrayList sizes = new ArrayList();
		Order order = getOrder();
		if (order != null && iData != null) {
			Iterator itr = order.getCropsOrders(iData, c).iterator();
			while (itr.hasNext()) {
				sizes.add(((ImageOrder.Qty) itr.next()).iSize);
			}
		}
		return sizes;
	}

	/**
	 * Turns black and white (bw) or sepia on or off as its toggle says; turning one on turns the
	 * other off first. The lab service follows for the sizes ordered from the crop mask.
	 */
	private void toggleLook(boolean bw) {
		CropSet c = currentCropSet;
		ImageProject iProj = getProject();
		if (c == null || iProj == null) {
			return;
		}
		ArrayList sizes = getOrderedSizes(c);
		boolean on = (bw ? bwToggle : sepiaToggle).isSelected();
		if (on && (bw ? c.isSepia() : c.isBlackAndWhite())) {
			setLook(iProj, c, sizes, !bw, false);
		}
		setLook(iProj, c, sizes, bw, on);
		colourChanged();
	}

	private void setLook(ImageProject iProj, CropSet c, ArrayList sizes, boolean bw, boolean on) {
		if (bw) {
			c.setIsBlackAndWhite(on);
		} else {
			c.setIsSepia(on);
		}
		Order order = getOrder();
		if (iProj.getLab() == null || order == null) {
			return;
		}
		if (bw) {
			iProj.getLab().orderBW(iData, c, sizes, order, on);
		} else {
			iProj.getLab().orderSepia(iData, c, sizes, order, on);
		}
	}

	private void colourChanged() {
		saveCropSet();
		updateCropSetButtons();
		if (thumbView != null) {
			thumbView.updateAllCrops();
		}
		getImagePane().update();
		getImagePane().repaint();
	}

	public ImageOrderQuickDisplay getOrderDisplay() {
		return orderDisplay;
	}

	public ImageOrderQuickDisplay getImageOrderQuickDisplay() {
		return orderDisplay;
	}

	/**
	 * Rebuilds the quantities from the project's print sizes, as when prices or their display
	 * changed.
	 */
	public void reloadImageOrderQuickDisplay() {
		ImageProject iProj = getProject();
		orderDisplay.setOrder(iProj == null ? null : iProj.getOrder());
		orderDisplay.resetPrices(iProj == null ? new ArrayList() : iProj.getAvailablePrintSizes(true));
		orderScroll.revalidate();
	}

	public ImageOrderThumbView getImageOrderThumbView() {
		return thumbView;
	}

	/**
	 * After the lab services of the crop mask changed: shows them and its colour.
	 */
	public void updateImageServices() {
		updateCropSetButtons();
		if (thumbView != null) {
			thumbView.updateAllCrops();
		}
	}

	/**
	 * Marks the print sizes the current crop mask is too small for.
	 */
	public void checkSizeResolutions() {
		orderDisplay.checkResolutions();
	}

	/**
	 * Moves the image shown to the trash (the caller has asked the user), then shows the next
	 * image of the list, or the previous one, or the light table when none is left.
	 */
	public void deletePressed() {
		final ImageData data = iData;
		ImageProject iProj = getProject();
		if (data == null || iProj == null) {
			return;
		}
		final ArrayList list = new ArrayList(getNavigationList());
		final Thread t = iProj.trashImage(data);
		new Thread(new Runnable() {
			public void run() {
				try {
					if (t != null) t.join();
				} catch (InterruptedException ie) {
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (!data.isTrash() || iData != data) {
							return;
						}
						int index = list.indexOf(data);
						list.remove(data);
						if (list.isEmpty()) {
							setImageData(null);
							if (ImageMain.mainImageMain != null) {
								ImageMain.mainImageMain.getTabbedPane().setSelectedComponent(ImageMain.mainImageMain.getLightTablePanel());
							}
						} else {
							ImageData next = (ImageData) list.get(Math.min(Math.max(index, 0), list.size() - 1));
							if (ImageMain.mainImageMain != null) {
								ImageMain.mainImageMain.editImage(next);
							} else {
								setImageData(next);
							}
						}
					}
				});
			}
		}).start();
	}

	protected BufferedImage getDisplayImage() {
		if (currentCropSet != null && currentCropSet.isBlackAndWhite()) {
			return iData.getLowResImageBW();
		}
		if (currentCropSet != null && currentCropSet.isSepia()) {
			return iData.getLowResImageSepia();
		}
		return iData.getLowResImage();
	}

	/**
	 * Draws the cropper; in preview the image outside the crop is dimmed.
	 */
	protected void paintOverImage(Graphics2D g) {
		if (cropSetCropper == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (getImagePane().isClipped()) {
				double[] dim = getImagePane().getCurrentImageDimDouble();
				Shape crop = currentCropSet.isRotated() ? (Shape) cropSetCropper.getRotatedRect() : cropSetCropper.getCurrentRect();
				Area outside = new Area(new Rectangle2D.Double(0, 0, dim[0], dim[1]));
				outside.subtract(new Area(crop));
				Graphics2D gDim = (Graphics2D) g2.create();
				gDim.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
				gDim.setColor(Color.black);
				gDim.fill(outside);
				gDim.dispose();
			}
			cropSetCropper.paintCropSet(g2);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Lists a crop mask by its number and the sizes ordered from it.
	 */
	private class CropSetRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Object text = value;
			if (value instanceof CropSet) {
				StringBuffer sb = new StringBuffer().append(cropModel.getIndexOf(value) + 1).append(". ").append(value.toString());
				ArrayList sizes = getOrderedSizes((CropSet) value);
				if (!sizes.isEmpty()) {
					sb.append(" (");
					for (int ct = 0; ct < sizes.size(); ct++) {
						if (ct > 0) sb.append(", ");
						sb.append(((ImageSize) sizes.get(ct)).getDescription());
					}
					sb.append(")");
				}
				text = sb.toString();
			}
			return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}
}
