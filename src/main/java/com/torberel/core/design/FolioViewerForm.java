/*
 * Shows scaled thumbnails of a ProofLayout's cover and sheet canvases side by side, or the sheet
 * alone when the layout has no cover canvas. loadWindowView must run first: it builds one row and
 * five columns, and creates the two labels that loadFolioDesign fills. Each loadFolioDesign call
 * first detaches the labels and images from the previous call. It then resets the column widths
 * for the one-image or two-image arrangement, re-adds the labels and sets icons scaled through
 * resizeImage with 180.0.
 */
package com.torberel.core.design;

import com.torberel.core.ui.WindowForm;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public final class FolioViewerForm extends WindowForm {

	private static final long serialVersionUID = 0;

	private BufferedImage			mFolioSheetImage			= null;
	private BufferedImage			mFolioCoverImage			= null;
	private ImageIcon				mFolioSheetImageIco			= null;
	private ImageIcon				mFolioCoverImageIco 		= null;
	private JLabel					mFolioCoverImageLbl			= null;
	private JLabel					mFolioSheetImageLbl			= null;
	private ProofLayout				mFolioLayout				= null;

	/**
	 * Builds a single row and five columns and creates both labels; the result is true once both
	 * labels exist.
	 */
	public boolean loadWindowView() {
		insertRow(0, -1.0);
		insertColumn(0, 0.25);
		insertColumn(1, -2.0);
		insertColumn(2, 0.5);
		insertColumn(3, -2.0);
		insertColumn(4, 0.25);
		mFolioCoverImageLbl = new JLabel();
		mFolioSheetImageLbl = new JLabel();
		return mFolioCoverImageLbl != null && mFolioSheetImageLbl != null;
	}

	/**
	 * Clears the label references without removing them from the form or flushing any image;
	 * windowFormLoaded is never set, so the result is false.
	 */
	public boolean dropWindowView() {
		boolean windowFormLoaded = false;
		mFolioCoverImageLbl = null;
		mFolioSheetImageLbl = null;
		return windowFormLoaded;
	}

	public void loadFolioDesign(ProofLayout folioLayout) {
		mFolioLayout = folioLayout;
		// A non-null icon marks an image left by an earlier call; flushing releases its pixel data
		// and removing the label lets it be added again under the new constraints.
		if (mFolioSheetImageIco != null) {
			mFolioSheetImage.flush();
			mFolioSheetImage = null;
			this.remove(mFolioSheetImageLbl);
			mFolioSheetImageIco = null;
		}
		if (mFolioCoverImageIco != null) {
			mFolioCoverImage.flush();
			mFolioCoverImage = null;
			this.remove(mFolioCoverImageLbl);
			mFolioCoverImageIco = null;
		}
		// Without a cover canvas, the sheet label goes alone in middle column 2, with 0.25 columns
		// on either side.
		if (mFolioLayout.getCoverCanvasNail() == null) {
			updateLayoutColumn(0, 0.25);
			updateLayoutColumn(1, 0.25);
			updateLayoutColumn(2, -2.0);
			updateLayoutColumn(3, 0.25);
			updateLayoutColumn(4, 0.25);
			this.add(mFolioSheetImageLbl, "2,0");
			mFolioSheetImage = mFolioLayout.getSheetCanvasNail();
			// Here the field keeps the scaled copy, whereas the cover branch keeps the unscaled
			// canvas and scales only for the icon; the next call's flush acts on whichever image
			// was kept.
			mFolioSheetImage = resizeImage(mFolioSheetImage, 180.0);
			mFolioSheetImageIco = new ImageIcon(mFolioSheetImage);
			mFolioSheetImageLbl.setIcon(mFolioSheetImageIco);
			// Re-lays out the form after labels were removed and added.
			validate();
		} else {
			// With a cover, the cover sits in column 1 and the sheet in column 3, both centred,
			// with column 2 as a 0.5 gap between them.
			updateLayoutColumn(0, 0.25);
			updateLayoutColumn(1, -2.0);
			updateLayoutColumn(2, 0.5);
			updateLayoutColumn(3, -2.0);
			updateLayoutColumn(4, 0.25);
			this.add(mFolioCoverImageLbl, "1,0,c,c");
			this.add(mFolioSheetImageLbl, "3,0,c,c");
			mFolioCoverImage = mFolioLayout.getCoverCanvasNail();
			mFolioCoverImageIco = new ImageIcon(resizeImage(mFolioCoverImage, 180.0));
			mFolioCoverImageLbl.setIcon(mFolioCoverImageIco);
			mFolioSheetImage = mFolioLayout.getSheetCanvasNail();
			mFolioSheetImageIco = new ImageIcon(resizeImage(mFolioSheetImage, 180.0));
			mFolioSheetImageLbl.setIcon(mFolioSheetImageIco);
			validate();
		}
	}

}
