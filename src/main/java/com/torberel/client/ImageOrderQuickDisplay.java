package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import layout.TableLayout;

/**
 * Quantities of each print size of the project's price list for the current image and crop mask
 * of the image editor. Each size label is a direct child whose labelFor is the size's quantity
 * field (ImageOrderThumbView finds the field that way).
 */
public class ImageOrderQuickDisplay extends JPanel {

	private final ImageEditor imageEditor;

	private Order order = null;

	private ArrayList sizes = new ArrayList();

	/** quantity fields, in the order of sizes */
	private ArrayList fields = new ArrayList();

	/** size labels, in the order of sizes */
	private ArrayList labels = new ArrayList();

	private ImageSize lastUsedSize = null;

	private JLabel jlTotal = null;

	/** True while a quantity is being ordered, so focus moving to a message does not order again */
	private boolean bOrdering = false;

	public ImageOrderQuickDisplay(ImageEditor editor) {
		imageEditor = editor;
		buildDisplay();
	}

	public void setOrder(Order o) {
		order = o;
	}

	/**
	 * The order set last, else the current order of the editor's project.
	 */
	Order getOrder() {
		if (order != null) {
			return order;
		}
		ImageProject iProj = imageEditor.getProject();
		return (iProj == null) ? null : iProj.getOrder();
	}

	/**
	 * Rebuilds one row per size, priced from the list given (the project's available print sizes).
	 */
	public void resetPrices(ArrayList newSizes) {
		sizes = (newSizes == null) ? new ArrayList() : new ArrayList(newSizes);
		buildDisplay();
		setTextFields();
	}

	private void buildDisplay() {
		removeAll();
		fields = new ArrayList();
		labels = new ArrayList();
		boolean bShowPrices = SystemPreferences.getIsEditOrderPricingVisible();

		double[] cols = {5, TableLayout.FILL, 5, 22, 2, 40, 2, 22, 5, bShowPrices ? 55 : 0, 5};
		double[] rows = new double[sizes.size() * 2 + 6];
		rows[0] = 5;
		rows[1] = 20;
		for (int ct = 0; ct < sizes.size(); ct++) {
			rows[ct * 2 + 2] = 2;
			rows[ct * 2 + 3] = 22;
		}
		rows[rows.length - 4] = 8;
		rows[rows.length - 3] = 20;
		rows[rows.length - 2] = TableLayout.FILL;
		rows[rows.length - 1] = 5;
		setLayout(new TableLayout(new double[][] {cols, rows}));

		add(new JLabel("<html><b>Size"), "1,1");
		add(new JLabel("<html><b>Qty"), "5,1,c,c");
		if (bShowPrices) {
			add(new JLabel("<html><b>Price"), "9,1,r,c");
		}

		for (int ct = 0; ct < sizes.size(); ct++) {
			final ImageSize iSize = (ImageSize) sizes.get(ct);
			final JTextField jtf = new JTextField();
			jtf.setHorizontalAlignment(JTextField.CENTER);
			jtf.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					commitField(iSize, jtf);
				}
			});
			jtf.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent fe) {
					setLastUsedSize(iSize);
					jtf.selectAll();
				}
				public void focusLost(FocusEvent fe) {
					commitField(iSize, jtf);
				}
			});

			JLabel jl = new JLabel(iSize.getDescription());
			jl.setLabelFor(jtf);
			jl.setToolTipText(iSize.getDescription());

			int row = ct * 2 + 3;
			add(jl, "1," + row);
			add(createStepButton("Minus.gif", "-", "Remove ", iSize, -1), "3," + row);
			add(jtf, "5," + row);
			add(createStepButton("Plus.gif", "+", "Add ", iSize, 1), "7," + row);
			if (bShowPrices) {
				add(new JLabel(new StringBuffer("$").append(iSize.getPriceText()).toString(), JLabel.RIGHT), "9," + row);
			}
			fields.add(jtf);
			labels.add(jl);
		}

		jlTotal = new JLabel("", JLabel.RIGHT);
		if (bShowPrices) {
			JLabel jl = new JLabel("Total");
			jl.setFont(jl.getFont().deriveFont(Font.BOLD));
			add(jl, "1," + (rows.length - 3));
			add(jlTotal, "5," + (rows.length - 3) + ",9," + (rows.length - 3));
		}
		setPreferredSize(new Dimension(200, sizes.size() * 24 + 70));
		highlightLastUsedSize();
		revalidate();
		repaint();
	}

	/**
	 * A button that orders one order multiple of the size more (direction 1) or less (-1).
	 */
	private JButton createStepButton(String icon, String text, String tip, final ImageSize iSize, final int direction) {
		JButton jb = new JButton(SystemResources.getImageIcon(icon));
		if (jb.getIcon() == null) jb.setText(text);
		jb.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jb.setToolTipText(tip + iSize.getOrderMultiple() + " " + iSize.getDescription());
		JavaFuncs.setFocusable(jb, false);
		jb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				stepQuantity(iSize, direction);
			}
		});
		return jb;
	}

	/**
	 * Shows the ordered quantities of the current image and crop mask.
	 */
	public void setTextFields() {
		ImageData iData = imageEditor.getImageData();
		CropSet cSet = imageEditor.getCurrentCropSet();
		Order o = getOrder();
		boolean enable = (iData != null && cSet != null && o != null);
		for (int ct = 0; ct < fields.size(); ct++) {
			JTextField jtf = (JTextField) fields.get(ct);
			jtf.setEnabled(enable);
			jtf.setText(enable ? String.valueOf(o.getQty(iData, cSet, (ImageSize) sizes.get(ct))) : "");
		}
		updateTotal();
		checkResolutions();
	}

	private void updateTotal() {
		ImageData iData = imageEditor.getImageData();
		Order o = getOrder();
		double total = 0;
		if (iData != null && o != null) {
			Iterator itr = sizes.iterator();
			while (itr.hasNext()) {
				ImageSize iSize = (ImageSize) itr.next();
				total += o.getImageSizeQty(iData, iSize) * iSize.getPrice();
			}
		}
		if (jlTotal != null) {
			jlTotal.setText(new StringBuffer("$").append(new DecimalFormat("0.00").format(total)).toString());
		}
	}

	/**
	 * Marks the sizes the current crop mask has too few pixels for, when the project checks
	 * resolution.
	 */
	void checkResolutions() {
		ImageData iData = imageEditor.getImageData();
		CropSet cSet = imageEditor.getCurrentCropSet();
		ImageProject iProj = imageEditor.getProject();
		boolean check = (iData != null && cSet != null && iProj != null && iProj.checkRes() && !iData.isCompositeImage());
		for (int ct = 0; ct < labels.size(); ct++) {
			JLabel jl = (JLabel) labels.get(ct);
			ImageSize iSize = (ImageSize) sizes.get(ct);
			boolean ok = !check || iSize.isResoluteEnough(cSet.getCropSetDimension(iData.getHighResSize()), cSet.getCropType());
			jl.setForeground(ok ? Color.black : Color.red);
			jl.setToolTipText(ok ? iSize.getDescription()
					: new StringBuffer(iSize.getDescription()).append(": the crop mask is below the lab's minimum resolution for this size").toString());
		}
	}

	public boolean isTextFieldSelected() {
		for (int ct = 0; ct < fields.size(); ct++) {
			if (((JTextField) fields.get(ct)).isFocusOwner()) {
				return true;
			}
		}
		return false;
	}

	public void setLastUsedSize(ImageSize iSize) {
		lastUsedSize = iSize;
		highlightLastUsedSize();
	}

	private void highlightLastUsedSize() {
		for (int ct = 0; ct < labels.size(); ct++) {
			JLabel jl = (JLabel) labels.get(ct);
			boolean last = lastUsedSize != null && lastUsedSize.equals(sizes.get(ct));
			jl.setFont(jl.getFont().deriveFont(last ? Font.BOLD : Font.PLAIN));
		}
	}

	/**
	 * Fits the current crop mask to the size's aspect ratio, and remembers the size.
	 */
	public void setAspectRatio(ImageSize iSize) {
		setLastUsedSize(iSize);
		setAspectRatio();
	}

	/**
	 * Fits the current crop mask to the aspect ratio of the size used last.
	 */
	public void setAspectRatio() {
		CropSet cSet = imageEditor.getCurrentCropSet();
		ImageData iData = imageEditor.getImageData();
		if (cSet == null || iData == null || lastUsedSize == null || cSet.getCropType() == CropSet.FREE_FORM) {
			return;
		}
		double ar = lastUsedSize.getAspectRatio();
		if (!isUsableRatio(ar)) {
			return;
		}
		if (!sameRatio(cSet.getCropSetAspectRatio(iData.getHighResSize()), ar)
				|| imageEditor.getImagePane().hasCropperOutsideBounds()) {
			imageEditor.fitCropSetToAspectRatio(ar);
		}
	}

	private void stepQuantity(ImageSize iSize, int direction) {
		int index = sizes.indexOf(iSize);
		if (index < 0 || !((JTextField) fields.get(index)).isEnabled()) {
			return;
		}
		Order o = getOrder();
		int qty = o.getQty(imageEditor.getImageData(), imageEditor.getCurrentCropSet(), iSize) + direction * iSize.getOrderMultiple();
		orderSize(iSize, Math.max(qty, 0));
	}

	private void commitField(ImageSize iSize, JTextField jtf) {
		ImageData iData = imageEditor.getImageData();
		CropSet cSet = imageEditor.getCurrentCropSet();
		Order o = getOrder();
		if (iData == null || cSet == null || o == null || !jtf.isEnabled() || bOrdering) {
			return;
		}
		int current = o.getQty(iData, cSet, iSize);
		String text = jtf.getText().trim();
		int qty = -1;
		try {
			qty = "".equals(text) ? 0 : Integer.parseInt(text);
		} catch (NumberFormatException nfe) {
			qty = -1;
		}
		if (qty < 0) {
			jtf.setText(String.valueOf(current));
			JOptionPane.showMessageDialog(this, "Please enter a whole number of prints.", "Quantity", JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (qty % iSize.getOrderMultiple() != 0) {
			jtf.setText(String.valueOf(current));
			JOptionPane.showMessageDialog(this, new StringBuffer("<html>").append(iSize.getDescription())
					.append(" prints are ordered in multiples of ").append(iSize.getOrderMultiple()).append(".").toString(),
					"Quantity", JOptionPane.WARNING_MESSAGE);
			return;
		}
		orderSize(iSize, qty);
	}

	/**
	 * Orders qty prints of the size from the current image. A crop mask already ordered at another
	 * aspect ratio gets a new crop mask for the size, as the crop mask preference says: -1 asks, 0
	 * creates one, anything else keeps the current mask.
	 */
	void orderSize(ImageSize iSize, int qty) {
		ImageData iData = imageEditor.getImageData();
		CropSet cSet = imageEditor.getCurrentCropSet();
		Order o = getOrder();
		if (iData == null || cSet == null || o == null || bOrdering) {
			return;
		}
		int current = o.getQty(iData, cSet, iSize);
		if (qty == current) {
			setTextFields();
			return;
		}
		bOrdering = true;
		try {
			orderSize(o, iData, cSet, iSize, qty, current);
		} finally {
			bOrdering = false;
		}
		setTextFields();
	}

	private void orderSize(Order o, ImageData iData, CropSet cSet, ImageSize iSize, int qty, int current) {
		boolean bFits = fitsCropSet(o, iData, cSet, iSize);
		if (qty > 0 && current == 0 && !bFits) {
			int mode = SystemPreferences.getCAutoCropMask();
			boolean bNewMask = (mode == 0);
			if (mode == -1) {
				String[] options = {"Use Current Crop Mask", "Create New Crop Mask"};
				String msg = new StringBuffer("<html>The current crop mask is ordered at another aspect ratio <p>")
						.append("than ").append(iSize.getDescription()).append(". Would you like a new crop mask <p>")
						.append("for the ").append(iSize.getDescription()).append(" prints?").toString();
				int n = JOptionPane.showOptionDialog(this, msg, "New Crop Mask?", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				bNewMask = (n == 1);
			}
			if (bNewMask) {
				CropSet newSet = iData.createCropSet(cSet, orientedRatio(iSize.getAspectRatio(), cSet), true,
						CropSet.PARENT_EDIT_ORDER, o.getOrderNumber());
				iData.addCropSet(newSet);
				imageEditor.updateCropSetList();
				imageEditor.setCurrentCropSet(newSet);
				cSet = newSet;
				bFits = true;
			}
		}
		o.updateQty(iData, cSet, iSize, qty);
		if (iSize instanceof Package) {
			imageEditor.updatePackageCropSet(cSet, (Package) iSize, qty > 0);
		}
		setLastUsedSize(iSize);
		if (qty > 0 && bFits) {
			setAspectRatio();
		}
		imageEditor.updateCropSetButtons();
	}

	/**
	 * True when every size the crop mask is ordered at has the aspect ratio of iSize.
	 */
	static boolean fitsCropSet(Order o, ImageData iData, CropSet cSet, ImageSize iSize) {
		Iterator itr = o.getCropsOrders(iData, cSet).iterator();
		while (itr.hasNext()) {
			ImageOrder.Qty q = (ImageOrder.Qty) itr.next();
			if (q.qty > 0 && !q.iSize.equals(iSize) && !sameRatio(q.iSize.getAspectRatio(), iSize.getAspectRatio())) {
				return false;
			}
		}
		return true;
	}

	static boolean isUsableRatio(double ar) {
		return ar > 0 && !Double.isInfinite(ar) && !Double.isNaN(ar);
	}

	/**
	 * Aspect ratios compared whatever their orientation, 4x6 equal to 6x4. A ratio that cannot be
	 * used matches any.
	 */
	static boolean sameRatio(double ar1, double ar2) {
		if (!isUsableRatio(ar1) || !isUsableRatio(ar2)) {
			return true;
		}
		double a = (ar1 < 1) ? 1 / ar1 : ar1;
		double b = (ar2 < 1) ? 1 / ar2 : ar2;
		return Math.abs(a - b) < 0.01;
	}

	/**
	 * The ratio turned to the crop mask's orientation: at most 1 for a vertical mask, else at
	 * least 1.
	 */
	static double orientedRatio(double ar, CropSet cSet) {
		if (!isUsableRatio(ar)) {
			return CropSet.DEFAULT_CROP_AR;
		}
		double a = (ar < 1) ? 1 / ar : ar;
		return (cSet.getCropType() == CropSet.VERTICAL) ? 1 / a : a;
	}
}
