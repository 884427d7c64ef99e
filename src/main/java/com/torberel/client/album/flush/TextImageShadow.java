package com.torberel.client.album.flush;

import com.torberel.utils.CompositeOp;
import com.torberel.utils.GaussianKernel;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Creates a new text image dropshadow.
 * @see TextImage
 * @see ImageShadow
 */
public class TextImageShadow extends ImageShadow {		
	public TextImageShadow(Rectangle2D location, Shape shape, Layer layer) {
		super(location, shape, layer);
	}
	
	public TextImageShadow(Element elem, Layer layer, boolean createHighResBI) throws Exception{
		super(elem, layer, createHighResBI);		
	}	
	
	/**
	 * Gets the area that the shadow lies upon.
	 */
	public Rectangle2D getArea() {
		// Uses the text shape's bounds rather than the rectangle passed to the constructor.
		return ((TextLayer)layer).getTextImage().getTextShape().getBounds2D();
	}
	
	/**
	 * Returns how much to offset the bounds by to get the image.
	 * @return A fixed offset of 4.
	 */
	protected double getBoundsOffset() {
		return 4;
	}
	
	/**
	 * Creates a drop shadow for the text from a high res mask and saves it.
	 */
	public void saveShadow()
			throws Exception
	{		
		int hrRadius = getHighResBlurRadius();
		
		//create the high res mask
		Dimension dim = getHighResSize(hrRadius);		
		// opacity runs from 0 to 1 and is scaled to an alpha of 0 to 255. For example 0.5 gives
		// Math.round(127.5) = 128.
		Color c = new Color(dropShadowColor.getRed(), dropShadowColor.getGreen(), dropShadowColor.getBlue(),
							Math.round(opacity*255));		
		// Same RGB at zero alpha, so blurred edges fade toward the shadow colour rather than
		// toward black.
		Color bgcolor = new Color(dropShadowColor.getRed(), dropShadowColor.getGreen(), dropShadowColor.getBlue(),0);
		BufferedImage mask = ((TextLayer)layer).getTextImage().generateHighResRenderedMask(bgcolor,c,c,2);
		
		//create the bufferedimage and draw the shape		
		BufferedImage img = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		g2.setBackground(bgcolor);
		g2.clearRect(0,0,dim.width, dim.height);
		
		// Insets the mask by twice the blur radius to leave room for the blur to spread. For
		// example, a radius of 5 gives a 10px inset.
		double offsetX = 2 * (hrRadius);
		double offsetY = 2 * (hrRadius);
		g2.translate(offsetX, offsetY);
		g2.drawImage(mask, 0, 0, null);
		g2.dispose();
		g2 = null;
		
		//encode it first, works around an issue with the mask and
		//gaussian filter on the mac
		if (SystemPreferences.isMac) {
			try {
				// The encoded bytes are discarded and only the encoding pass is needed. A failure
				// is printed and the blur still runs.
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ImageUtils.encodeJpeg(img, bout, 1f);				
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
						
		//make the drop shadow - apply the guassian layer blur.	
		if (hrRadius > 0) {
			int radius = hrRadius;
			radius = radius > 0 ? radius : 1;

			//use the separable kernels to make it faster hopefully, the
			//problem with the padding color still exists
			GaussianKernel gk = new GaussianKernel(radius);
			Kernel[] kernels = gk.separateKernel(); 
			// ConvolveOp defaults to EDGE_ZERO_FILL, so border pixels it cannot cover become
			// transparent black. The inset keeps the mask away from that band.
			ConvolveOp cop1 = new ConvolveOp(kernels[0]);
			ConvolveOp cop2 = new ConvolveOp(kernels[1]);
			CompositeOp coop = new CompositeOp(cop1, cop2);
			img = coop.filter(img,null);			
		}		
		// Saved before img is flushed, since flush releases the pixel data.
		saveShadowMask(img);
		
		//discard the bufferedimage
		img.flush();
		img = null;
		
		//save the current shadow and lowres bi file.
		File file = getLowResShadowFile();
		// bi and changesMade are read and written under this object's lock. Nothing is saved when
		// there is no low-res image or file.
		synchronized (this) {					
			if (bi != null && file != null) {			
				ImageUtils.saveJPEG(bi, file, 0.95f);
				changesMade = false;		
				renameShadowFiles();
			}
		}
	}	
}
