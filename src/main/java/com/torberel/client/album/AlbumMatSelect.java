package com.torberel.client.album;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.Iterator;
import java.util.Map;

/**
 * This class extends AlbumMat it displays a Mat with a space for a user to lay the images on an
 * AlbumPage.
 * 
 */
public class AlbumMatSelect extends AlbumMat {
	private ShowAllMats showAllMats;
	private boolean bIsPano = false;
	private Rectangle panoRect = null;
	private boolean bIsFav = false;

	/**
	 * Create an AlbumMatSelect.
	 * 
	 * @param strLayoutID
	 *            the ID for this layout.
	 * @param showAllMats
	 *            the API into the ShowAllMat dialog.
	 * @param dimDimension
	 *            the pixel width, height of this mat.
	 * @param dimAlbumDimension
	 *            the pixel width, height of this mat's AlbumPage.
	 * @param bIsFav true if this matselect is a fav style
	 */
	public AlbumMatSelect(ShowAllMats showAllMats, Map mapLayout,
			String strLayoutID, Dimension dimDimension,
			Dimension dimAlbumDimension, Dimension dimPercent, boolean bIsFav) {

		super(mapLayout, strLayoutID, dimDimension, new Dimension(0, 0),
				dimAlbumDimension, dimPercent);

		this.showAllMats = showAllMats;

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				// A double click reports the layout ID. A single click selects this mat in the
				// dialog.
				if (me.getClickCount() == 2) {
					getShowAllMats().matDbClick(getMatLayoutID());
				} else {
					getShowAllMats().showSelectedMat(getThis());
				}
			}
		});

		// Any size percentage other than 100x100 marks a panorama. panoRect then covers the whole
		// mat.
		if (dimPercent.width != 100 || dimPercent.height != 100) {
			bIsPano = true;
			panoRect = new Rectangle(dimDimension.width, dimDimension.height);
		}

		String id = showAllMats.getAlbumCompany().getModelSizeMatAttribute(
				strLayoutID, "ID");
		setToolTipText(id);

		this.bIsFav = bIsFav;
		this.setBackground(Color.BLACK);
		this.setOpaque(true);

	}

	/**
	 * Draw the layout for this AlbumMat.
	 */
	public void paintMat(Graphics2D g2) {

		if (mapLayout == null) {
			return;
		}

		Shape aShape = null;
		g2.setColor(Color.white);
		Map.Entry me;
		boolean drawBorder = false;
		
		for (Iterator itr = mapLayout.entrySet().iterator(); itr.hasNext();) {
			me = (Map.Entry) itr.next();
			aShape = (Shape) me.getValue();
			//rotate the mat if necessary
			AffineTransform at = rotateLayout((String) me.getKey(), aShape.getBounds(), g2);
			g2.fill(aShape);
			Rectangle rect = aShape.getBounds();
			// A shape that reaches the full mat width or height makes the bounding box necessary.
			if (rect.width >= dimMatDimension.width || 
					rect.height >= dimMatDimension.height) {
				drawBorder = true;
			}
			//if used, then transform back
			if (at != null) {
				g2.setTransform(at);
			}
		}

		drawLayoutBorders(g2);
	
		// The frame is drawn only for panoramas, full-size shapes or favourites.
		if (!bIsPano && !drawBorder && !bIsFav) {
			return;

		}
		
		//draw bounding box
		if (bIsFav) {
		  g2.setColor(Color.red);
		  g2.setStroke(new BasicStroke(2));
		}
		else if (this.getBackground().equals(Color.blue))  {
		  g2.setColor(Color.blue);
		}
		else {
		  g2.setColor(Color.black);
		}
		// Width and height minus one keep the one-pixel frame inside the mat.
		g2.drawRect(0, 0, dimMatDimension.width -1, dimMatDimension.height -1);

	}

	protected void drawLayoutBorders(Graphics2D g2) {
	  Shape shape = null;
	  
	  g2.setColor(Color.black);
	  //draw the borders for the colored boxes
	  if (lstDrawLayoutBorders.size() > 0) {
	    for (Iterator itr = lstDrawLayoutBorders.iterator(); itr.hasNext();) {
	      Object obj = itr.next();
	      shape = (Shape) getMapLayout().get(obj);
	      g2.draw(shape);
	    }
	  }
	}
	
	/**
	 * Get the showAllMats object for this AlbumMatSelect.
	 * 
	 * @return the showAllmats object for this AlbumMatSelect.
	 */
	public ShowAllMats getShowAllMats() {
		return showAllMats;
	}

	public AlbumMatSelect getThis() {
		return this;
	}

}
