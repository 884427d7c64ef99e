package com.torberel.client.album;

import com.torberel.utils.ImageData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Renders each kept page of a BuildAlbum into its own RGB thumbnail, using resized copies so the
 * album's own mats are left untouched.
 */
@SuppressWarnings({"rawtypes","unused"})
public class GenerateAlbumThumbnails {

	private boolean bWhiteAlbumBackground = false;
	private boolean bStructure = false;
	private boolean bShowImageName= true;
	private ArrayList matList = new ArrayList();
	private Dimension albumDim = null;
	private Color matColor = null;

	/**
	 * Constructor sets up the album
	 * 
	 * @param imageSize assumes image size is longest size required for thumbnail sides if
	 *            horizontal->width, if vertical->height
	 */
	public GenerateAlbumThumbnails(int imageSize, BuildAlbum buildAlbum,boolean bWhite,boolean bImageNames) {
		bShowImageName = bImageNames;
		Dimension dimPageSize = buildAlbum.getAlbumDimension();
		// The longer page side becomes imageSize. For example, a 3000x2000 page with imageSize 300
		// gives 300x200. A square page falls to the else branch and gives 300x300.
		if ((dimPageSize.getWidth() / dimPageSize.getHeight()) > 1) {// horizontal
			albumDim = new Dimension(imageSize, (int) (imageSize * (dimPageSize
					.getHeight() / dimPageSize.getWidth())));
		} else {
			albumDim = new Dimension((int) (imageSize * (dimPageSize.getWidth() / dimPageSize
					.getHeight())), imageSize);
		}
		bWhiteAlbumBackground = bWhite;

		// Trims a copy, so the album's own list is not changed.
		matList = getNonEmptyPages(new ArrayList(buildAlbum.getMatList()));

	}

	public void setImageDimension(Dimension dim) {
		albumDim = dim;
	}

	public void paintWhiteBackground(boolean b) {
		bWhiteAlbumBackground = b;
	}

	public ArrayList getMatList() {
		return matList;
	}

	/**
	 * Get the mat for rendering
	 */
	
	public AlbumMat getAlbumMat(int index) {
		AlbumMat mat = (AlbumMat) matList.get(index);
		if (mat instanceof AlbumMatCover) {
			// On a white background the cover text is forced to black. The last argument is 12% of
			// the thumbnail width, for example 36 at 300.
			Color textColor = bWhiteAlbumBackground ? Color.black : ((AlbumMatCover) mat)
					.getTextColor();
			mat = new AlbumMatCover(null,null, albumDim,albumDim, ((AlbumMatCover) mat).getBackground(),
					textColor, (int) (albumDim.getWidth()*.12));
		} else if (mat instanceof AlbumMatPage) {
			// The clone is drawn at thumbnail size with a zero offset, and it is flagged as a
			// printing object when it is of that type.
			FullScreenClone clone = ((AlbumMatPage) mat).createClone(albumDim,new Dimension(0, 0),false);
			clone.showImageNames(bShowImageName);
			if(clone instanceof AlbumMatPageCloneFullScreen){
				((AlbumMatPageCloneFullScreen)clone).setIsPrintingObject(true);
			}
			mat = (AlbumMatPage) clone;
		}
		return mat;
	}
	/**
	 * Generate an image buffer containing the thumbnail image of the mat
	 * at pageIndex
	 */
	public BufferedImage generateImage(int pageIndex) {
		AlbumMat mat = getAlbumMat(pageIndex);
		BufferedImage bi = new BufferedImage(albumDim.width, albumDim.height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bi.createGraphics();
		Rectangle rect = new Rectangle(0, 0, albumDim.width, albumDim.height);
		if(bWhiteAlbumBackground) {
			g2.setColor(Color.white);
			g2.fill(rect);
			g2.setColor(Color.black);
			g2.draw(rect);
			g2.setColor(matColor);
		} else {
			g2.setColor(mat.getBackground());
			g2.fill(rect);
		}
		mat.paintMat(g2);
		if(bShowImageName)drawMatImageNames(g2,mat,albumDim);
		// Each call builds a fresh mat through getAlbumMat, so disposing this one does not affect
		// later pages.
		g2.dispose();// we don't want to re-use this so destroy it here
		mat.dispose();
		return bi;
	}
	/*
	 * Draw each image name on a white background rectangle centered at the
	 * bottom of its layout shape, over top of the mat
	 */
	private void drawMatImageNames(Graphics2D g2,AlbumMat mat, Dimension dimMatDimension){
		// Only pages carry image names, and layout slots with no image data are skipped.
		if(!(mat instanceof AlbumMatPage))return; // return if not matpage
		if(mat.getMapLayout()==null)return; // return if no layouts
		Iterator itr = mat.getMapLayout().entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry me = (Map.Entry)itr.next();
			ImageData iData = (ImageData)((AlbumMatPage)mat).mapMatImageData.get(me.getKey());
			Shape aShape = (Shape)mat.getMapLayout().get(me.getKey());
			if(iData!=null) {
				String strName = iData.getName();
				strName = strName.trim(); // remove off white space from the ends of the string
				Rectangle r = aShape.getBounds();
				int x = r.x + (r.width /2);
				int y = r.y+r.height;
				// The label box spans from y minus the font height down to y, so it is kept above
				// the mat's bottom edge.
				if(y > dimMatDimension.getHeight()) y = dimMatDimension.height; // keep y within the mat
				// draw the name
				g2.setColor(Color.white);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
				g2.setFont(new Font("Arial",Font.PLAIN,9));
				// Clears any clip left by paintMat so the label is not cut off at its shape's
				// bounds.
				g2.setClip(null);
				FontMetrics fm = g2.getFontMetrics();
				g2.fillRect(x-(fm.stringWidth(strName)/2),
											y-fm.getHeight(),
				                            fm.stringWidth(strName),
											fm.getHeight());
				g2.setClip(null);
				g2.setColor(Color.black);
				// The baseline sits max descent above y, so descenders stay inside the white box.
				g2.drawString(strName,x-(fm.stringWidth(strName)/2),y-fm.getMaxDescent());
			}
		}
	}
	// strip off trailing blank ended pages
	private ArrayList getNonEmptyPages(ArrayList matList) {
		// Only even indices are checked, each together with its following odd partner, and covers
		// never move `last`. Because `last` starts at 1, the first two entries are always kept.
		// For example, with six mats and layouts only at 2 and 3, indices 0 to 3 are kept.
		int size = matList.size(), last = 1, isize;
		ArrayList pMats = new ArrayList();
		for(int ct=0;ct<size;ct++) {
			if(ct % 2 != 1) {
				AlbumMat mat = (AlbumMat)matList.get(ct);
				if(mat instanceof AlbumMatCover) {
				}
				else if(mat instanceof AlbumMatPage) {
					boolean next = false;

					if(((AlbumMatPage)mat).getMapLayout()!=null) last = ct;
					if((ct+1)< size)if(((AlbumMatPage)matList.get(ct+1)).getMapLayout()!=null) last = (ct+1);
				}
			}
		}
		isize = matList.size();
		for(int ct=0;ct <=last;ct++){
			// Needed because the default `last` of 1 can exceed a list with a single entry; an
			// empty list returns empty.
			if(ct<isize) pMats.add(matList.get(ct));
		}
		return pMats;
	}
}
