package com.torberel.client.album;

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
 * This class is a JComponent that is the physical representation of a Mat that appears
 * as a mat option in the "Select a Print Layout" popup window within the Album Designer screen.
 *
 * @see com.torberel.client.album.AlbumMat
 */
public class AlbumMatDefaultMats extends AlbumMat {

	/**
	 * Owning default-mats view; its showSelectedMat receives this mat when a clickable mat is
	 * clicked.
	 */
	public AlbumDefaultMats albumDefaultMats1;
	private boolean bIsPano = false;
	private Rectangle panoRect = null;

	/**
	 * Builds a mat shown as one of the default mat choices.
	 * @param albumDefaultMats1 the default mats this mat is shown in
	 * @param mapLayout
	 * @param strMatLayoutID
	 * @param dimMatDimension
	 * @param dimAlbumDimension
	 * @param bClick whether a click selects this mat
	 * @param dimPercent
	 */
	public AlbumMatDefaultMats(AlbumDefaultMats albumDefaultMats1,Map mapLayout, String strMatLayoutID, Dimension dimMatDimension, Dimension dimAlbumDimension, boolean bClick,Dimension dimPercent) {
		// A default mat is drawn with no offset, so shapes are placed from the component's origin.
		super(mapLayout, strMatLayoutID,dimMatDimension,new Dimension(0,0),dimAlbumDimension,dimPercent);
		
		this.albumDefaultMats1 = albumDefaultMats1;
		if(bClick){
			addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent me) {
						
							AlbumMatDefaultMats.this.albumDefaultMats1.showSelectedMat(getThis());	
						
						}
				});
		}

		//Show the layout's ID as tool tip
		if(getMatLayoutID()!=null)
			setToolTipText(this.albumDefaultMats1.getAlbumCompany().getModelSizeMatAttribute(strMatLayoutID,"ID"));
			

		//A mat that isn't at 100% in both directions is a pano
		if(dimPercent.width!=100||dimPercent.height!=100){
			// Any percentage other than 100 on either axis marks a pano, and a pano always gets
			// the outer border in paintMat.
			bIsPano = true;
			panoRect = new Rectangle(dimMatDimension.width,dimMatDimension.height);
		}
		

		// Draw the mat and image
		this.repaint();
		}


	/**
	 * Returns the mat itself, so the anonymous mouse listener can pass this mat rather than the
	 * listener.
	 */
	public AlbumMatDefaultMats getThis(){
		return this;
		}


	
	
	/**Paints the mat without any background or transparent images cropped.
	*@param g2 The Graphics2D context to paint the mat
	*/
	public void paintMat(Graphics2D g2){

			Shape aShape = null;
			
			if(mapLayout!=null){
				g2.setColor(java.awt.Color.white);
               Iterator itr = null;
                    itr= mapLayout.entrySet().iterator();
                    Map.Entry me;

				//fill each piece of mat
               while (itr.hasNext()){
                    me = (Map.Entry) itr.next();
				
					//get the shape
                    aShape = (Shape)me.getValue();

					//give the shape a rotation, if any...handle image cropping depending on amount of graphics2D rotation
					AffineTransform at = this.rotateLayout((String)me.getKey(),aShape.getBounds(),g2);
					

						//Fill this shape with white
						g2.fill(aShape);

					// The transform from rotateLayout is applied only after the fill; a null
					// result leaves the current transform as it is.
					if(at!=null)
						g2.setTransform(at);

					
					}

					//draw a border around the mat if it is a pano or the last shape spans the mat's width or height
					if(aShape!=null){
						// Only the last shape from the iteration is tested; an empty or null
						// layout leaves aShape null and draws no border.
						Rectangle rect = aShape.getBounds();
						if(bIsPano||(rect.width==dimMatDimension.width||rect.height==dimMatDimension.height)){
							g2.setColor(java.awt.Color.black);
							// The minus one keeps the right and bottom edges inside the mat; a
							// 200-pixel-wide mat gets a border from x=0 to x=199.
							g2.drawRect(0,0,dimMatDimension.width-1,dimMatDimension.height-1);
							}
						}
					
				}

		}




	
	


}
