/*
 * Renders a blurred drop shadow for a layer's shape and manages its settings and image files.
 * Radius and offsets are stored as fractions of the area size, with -222 meaning unset. The pixel
 * getters convert them and fill in defaults on first use. generateShadow fills the shape in the
 * shadow colour, applies an optional user mask and a separable Gaussian blur; paintImage draws the
 * result at getImageLocation and regenerates it when the size drifts. saveShadow renders a
 * separate copy at SHADOW_DPI, writes it as a high-res JPEG plus mask, writes the low-res image,
 * then renames all three files to a fresh time-based base name kept in imageMaskFile.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.CompositeOp;
import com.torberel.utils.GaussianKernel;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImageShadow extends ImageArea {
	
	/**
	 * Pixels per canvas width or height unit for the high-res render, used by getHighResShape,
	 * getHighResSize and getHighResBlurRadius.
	 */
	public static final int SHADOW_DPI = 250;
	
	/**
	 * Fraction of the area width; -222 marks unset, and getShadowOffsetX replaces it with 5
	 * pixels' worth on first read.
	 */
	protected double offsetX = -222; //normalized
	/**
	 * Fraction of the area height; -222 marks unset, and getShadowOffsetY replaces it with 5
	 * pixels' worth on first read.
	 */
	protected double offsetY = -222; //normalized
	protected float opacity = 0.7f;
	/**
	 * Blur radius as a fraction of the area width; the first getShadowRadius call turns -222 into
	 * 18 pixels' worth, e.g. 0.05 for a 360-pixel-wide area.
	 */
	protected double radius = -222;//normalized
	/**
	 * Set by the setters and by regeneration for a new size; cleared once saveShadow has written
	 * the low-res file.
	 */
	protected boolean changesMade = false;
	protected Color dropShadowColor = Color.black;

	/**
	 * Calls resizeShape before any getter reads the area. The new shadow starts modified because
	 * no base file name has been assigned yet.
	 */
	public ImageShadow(Rectangle2D location, Shape shape, Layer layer) {
		super();

		this.location = location;
		this.shape = shape;
		this.imageAreaShape = new ImageAreaShape(shape, this);
		this.layer = layer;
		this.resizeShape();
		changesMade = true;

	} //end constructor.

	
	/**
	 * Restores a shadow from XML. Opacity, colour channels, radius and offsets must be present and
	 * numeric, or parsing throws out of the constructor; UserMaskRotation is optional. A user mask
	 * that is not already in a "Masks" folder is redirected into a "Masks" subfolder of its parent
	 * directory.
	 */
	public ImageShadow(Element elem, Layer layer, boolean highRes) throws Exception {
		this.layer = layer;
		this.highRes = highRes;
		String mask = XmlUtils.getNodeValue(elem, "ImageMaskFile");
		if (mask != null && !"".equals(mask)) {
			// When the canvas has a directory, only the saved file's name is kept and joined to
			// that directory, so the path is re-rooted under the current canvas.
			File cd = layer.getCanvas().getCanvasDir();
			if (cd != null) {
				File f = layer.getCanvas().getAttributeFileFromRootDir(mask);
				imageMaskFile = new File(cd, f.getName());
			} else {
				imageMaskFile = new File(mask);
			}
		}

		mask = XmlUtils.getNodeValue(elem, "UserMaskFile");
		if (mask != null && !"".equals(mask)) {
			userMaskFile = layer.getCanvas().getAttributeFileFromRootDir(mask);
			
			if (!userMaskFile.getParentFile().getName().equals("Masks")) {
				userMaskFile = new File(new File(userMaskFile.getParentFile(), "Masks"), userMaskFile.getName());
			}
		}

		String strRotation = XmlUtils.getNodeValue(elem, "UserMaskRotation");
		if (strRotation != null) {
			this.userMaskRotation = Float.parseFloat(strRotation);
		}

		opacity = Float.parseFloat(XmlUtils.getNodeValue(elem, "ShadowOpacity"));
		int r = Integer.parseInt(XmlUtils.getNodeValue(elem, "ShadowColorR"));
		int g = Integer.parseInt(XmlUtils.getNodeValue(elem, "ShadowColorG"));
		int b = Integer.parseInt(XmlUtils.getNodeValue(elem, "ShadowColorB"));

		dropShadowColor = new Color(r,g,b);
		
		// A unit placeholder; the drawn position comes from the layer in getImageLocation.
		location = new Rectangle2D.Double(0,0,1,1);

		//if it's a text layer, get the shape from there
		if (layer instanceof TextLayer) {
			shape = ((TextLayer) layer).getTextShape();
		} else {
			shape = layer.getFirstImageArea().getShape();
		}

		this.imageAreaShape = new ImageAreaShape(shape, this);
		radius = Double.parseDouble(XmlUtils.getNodeValue(elem, "Radius"));

		offsetX = Double.parseDouble(XmlUtils.getNodeValue(elem, "OffsetX"));
		offsetY = Double.parseDouble(XmlUtils.getNodeValue(elem, "OffsetY"));
		this.resizeShape();

		// In high-res mode nothing is loaded here, so bi stays unset until updateDropShadow or the
		// scale thread fills it.
		if (!highRes) {
			this.loadImage();
		}
	} //end Constructor

	
    /**
     * Copies the location into a new rectangle so the clone does not share it. Radius and offsets
     * pass as pixels through the setters, which renormalize them against the clone's own area. The
     * clone's image is generated at once.
     */
    public ImageShadow cloneShadow(Layer parentLayer){

        Rectangle2D loc = new Rectangle2D.Double();
        loc.setRect(location);
        ImageShadow iShadow = new ImageShadow(loc, cloneShape(), parentLayer);

        iShadow.setShadowRadius(getShadowRadius());
        iShadow.setShadowColor(getShadowColor());
        iShadow.setShadowOpacity(getShadowOpacity());

        iShadow.setShadowOffsetX(getShadowOffsetX());
        iShadow.setShadowOffsetY(getShadowOffsetY());
        iShadow.updateDropShadow();
        return iShadow;

    } //end method.

	
	/**
	 * Left empty so the shadow draws no outline or fill of its own; only paintImage draws.
	 */
	public void paintArea(Graphics2D g2) {
        
        //the image shadow paints no area - just the image itself.
	}
    

    /**
     * Draws the cached shadow image with the canvas visible rectangle as the clip, then restores
     * the previous clip.
     */
    public void paintImage(Graphics2D g2) {
		Shape oldClipArea = g2.getClip();

		// Nothing is drawn until an image, a shape and a location all exist.
		if (bi != null && shape != null && imgLoc != null) {
		} else {
			return;
		}
        
		// A positive layer action value skips painting entirely.
		if (layer.getAction() > 0) {
			return;
		}
        
		imgLoc = getImageLocation();

		g2.setStroke(new BasicStroke(2f));
		// Regenerates only when the location differs from the image by more than one pixel in
		// width or height, e.g. a 240-wide location against a 236-wide image. A location of zero
		// or negative size never triggers it.
		if ((Math.abs(imgLoc.getWidth() - bi.getWidth()) > 1 || Math.abs(imgLoc.getHeight() - bi.getHeight()) > 1) && imgLoc.getWidth() > 0 &&
			imgLoc.getHeight() > 0) {
			fitShadow(imgLoc);
		}

		if (layer.getLayerRotation() != 0) {
			// For a rotated layer, the clip is set first and the transform returned by rotateImage
			// for the negated rotation is installed after it.
			AffineTransform at = this.rotateImage(g2, -layer.getLayerRotation());
			g2.setClip(layer.getCanvas().getVisibleRect());
			g2.setTransform(at);
		} else {
			g2.setClip(layer.getCanvas().getVisibleRect());
		}

		g2.drawImage(bi, (int) imgLoc.getX(), (int) imgLoc.getY(), null);
		g2.setClip(oldClipArea);
	}


	/**
	 * Ignores r and regenerates at the current location, marking the shadow modified so the next
	 * save writes new files.
	 */
	protected void fitShadow(Rectangle2D r) {
		this.updateDropShadow();
		changesMade = true;
	}


	/**
	 * Holds the same lock as updateDropShadow and the scale thread while replacing bi; imgLoc is
	 * then recomputed from the current settings.
	 */
	protected void loadImage() {
		synchronized (this) {
			this.setBi(this.getLowResImage());
		}

		imgLoc = getImageLocation();
	}


	/**
	 * Returns radius times area width, truncated; e.g. 0.05 at width 360 gives 18. On an unset
	 * radius it stores 18 divided by the width and returns 18.
	 */
	public int getShadowRadius() {
		if (radius == -222) {
			radius = 18 / this.getArea().getWidth();
			return 18;
		} else {
			return (int) (radius * this.getArea().getWidth());
		}
	}


	/**
	 * Rescales each set value from pixels of the current area to canvas width times the layer's
	 * percentage height; offsetY uses canvas height times percentage width. These are the swapped
	 * dimensions after a quarter turn. Values still at -222 are left unset.
	 */
	public void rotate90() {//rotate shadow
		Rectangle2D loc = layer.getLayerPercentagePosition();
		Rectangle2D area = this.getArea();
		Dimension dim = layer.getCanvas().getSize();


		if (radius != -222) {
			double rad = radius *area.getWidth();
			radius = rad / (dim.getWidth() * loc.getHeight());
		}if (offsetX != -222) {
			double ox = offsetX * area.getWidth();
			offsetX = ox / (dim.getWidth() * loc.getHeight());
		}if (offsetY != -222) {
			double oy = offsetY * area.getHeight();
			offsetY = oy / (dim.getHeight() * loc.getWidth());        
		}
	} // end method



	public double getShadowBlurRadiusPercentage() {
		return radius;
	}


	public boolean isShadowModified() {
		return changesMade;
	}


	/**
	 * Converts pixels to a fraction of the area width; e.g. 20 on a 400-wide area stores 0.05.
	 * Only a different value marks the shadow and canvas modified.
	 */
	public void setShadowRadius(int rad) {
		double nr = rad / this.getArea().getWidth();
		if (radius != nr) {
			changesMade = true;
			layer.getCanvas().setCanvasModified(true);
		}
		radius = nr;
	}


	public float getShadowOpacity() {
		return opacity;
	}


	public void setShadowOpacity(float o) {
		if (opacity != o) {
			changesMade = true;
			layer.getCanvas().setCanvasModified(true);
		}
		opacity = o;
	}


	public int getShadowOffsetX() {
		if (offsetX == -222) {
			offsetX = 5 / this.getArea().getWidth();
			return 5;
		}

		return (int) (this.offsetX * this.getArea().getWidth());
	}


	public int getShadowOffsetY() {
		if (offsetY == -222) {
			offsetY = 5 / this.getArea().getHeight();
			return 5;
		}

		return (int) (this.offsetY * this.getArea().getHeight());
	}


	/**
	 * Stores the offset divided by the area width; a change here marks only the canvas modified.
	 */
	public void setShadowOffsetX(int offset) {
		double ox = offset / this.getArea().getWidth();
		if (ox != offsetX) {
			layer.getCanvas().setCanvasModified(true);
		}

		offsetX = ox;
	}


	/**
	 * Stores the offset divided by the area height; a change here marks only the canvas modified.
	 */
	public void setShadowOffsetY(int offset) {
		double oy = offset / this.getArea().getHeight();
		if (offsetY != oy) {
			layer.getCanvas().setCanvasModified(true);
		}

		offsetY = oy;
	}


	/**
	 * A fixed value that does not depend on the offsets.
	 */
	public int getShadowAngle() {
		return 260;
	}


	public Color getShadowColor() {
		return dropShadowColor;
	}


	/**
	 * Compares by reference, so an equal colour in a new Color object still counts as a change.
	 */
	public void setShadowColor(Color c) {
		if (dropShadowColor != c) {
			changesMade = true;
			layer.getCanvas().setCanvasModified(true);
		}

		dropShadowColor = c;
	}
    
    
    public Layer getParentLayer(){
        return layer;
    }


	/**
	 * Reads the saved LR_ file when a base name is set and that file exists. A missing file or a
	 * failed read falls back to generating the shadow.
	 */
	protected BufferedImage getLowResImage() {

		if (imageMaskFile != null) {
			try {
				File f = this.getLowResShadowFile();
				if (f.exists()) {
					return ImageUtils.getImage(f);
				}
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
		}

		return this.generateShadow();
	}


	
	// Used when the area has been resized
	public void resetImageArea() {
		// Scale image in background
		scaleThread = new MyScaleThread(this);
		// Regeneration runs on its own thread at lowest priority while resizeShape continues on
		// the caller's thread; joinScaleThread waits for it.
		scaleThread.setPriority(Thread.MIN_PRIORITY);
		scaleThread.start();
		
		resizeShape();
	}
	
	
	/**
	 * Waits only for the most recently started scale thread and returns at once if none has been
	 * started.
	 */
	public void joinScaleThread() throws Exception {
		if (scaleThread != null) {
			scaleThread.join();
		}
	}


	

	/**
	 * Regenerates the owner's shadow under the owner's lock, then repaints the canvas. An
	 * OutOfMemoryError is reported through the template designer instead of propagating.
	 */
	protected static class MyScaleThread extends Thread {

		public boolean stopMe;
		final ImageShadow owner;

		protected MyScaleThread(ImageShadow shadow) {
			super();
			this.owner = shadow;
			stopMe = false;
		}


		/**
		 * Generates the shadow image.
		 */
		public void run() {

			try {
                synchronized (owner) {
					owner.setBi(owner.generateShadow());
                }
                
                // Repaints only when the layer still has a canvas.
                if (owner.layer.getCanvas()!=null) owner.layer.getCanvas().repaint();
			} catch (OutOfMemoryError e) {
				
				e.printStackTrace();
				
				owner.layer.getCanvas().getTemplateDesigner().showOutOfMemoryError();
			}
		}
        
        public void stopThread(){
            stop();
        }
	}


	/**
	 * Regenerates bi synchronously under the lock and recomputes imgLoc, which follows the current
	 * radius and offsets.
	 */
	public void updateDropShadow() {
		synchronized (this) {
			this.setBi(generateShadow());
		}
		imgLoc = getImageLocation();
	}


	/**
	 * Swaps the shape through imageAreaShape and rebuilds the shadow before marking it modified.
	 */
	public void setShapeType(String type) {
		shape = imageAreaShape.setShapeType(type);
		this.updateDropShadow();
		setShadowModified(true);
	}
    
    

 	/**
 	 * Extra translation added to the shape in both renders; it is zero here, and subclasses can
 	 * override it.
 	 */
 	protected double getBoundsOffset(){
	    return 0;
	}
    

    /**
     * The image is sized to getImageLocation, which adds a border of twice the radius on every
     * side. For example, a 200x100 layer with radius 10 gives a 240x140 image with the shape
     * placed at (20,20), leaving room for the blur to spread. After reporting an OutOfMemoryError
     * it returns null.
     */
    private synchronized BufferedImage generateShadow() {

        try {
            Rectangle2D r = this.getImageLocation();
            
            BufferedImage bi = new BufferedImage((int) r.getWidth(), (int) r.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = bi.createGraphics();
            
            g2.setColor(dropShadowColor);
            
            // Opacity is applied while filling, so the shape carries that alpha before the blur.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            // Clears to the shadow colour with zero alpha, so blurred edges fade toward the shadow
            // colour rather than toward black.
            g2.setBackground(new Color(dropShadowColor.getRed(), dropShadowColor.getGreen(), dropShadowColor.getBlue(), 0));
            g2.clearRect(0, 0, bi.getWidth(), bi.getHeight());

            // Text layers supply the shape from their text image; other layers refresh it through
            // resizeShape.
            if (layer instanceof TextLayer) {
	 			shape = ((TextLayer) layer).getTextImage().getTextShape();
			} else {
            	this.resizeShape();//perhaps this doesnt need to be called everytime, only when there is a change in the image transformation
            }

            Rectangle r2 = shape.getBounds();
            int rad = getShadowRadius();
   
           	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
               
            // leave a border of twice the blur radius around the shape
            double offsetX = rad * 2 - r2.x + getBoundsOffset();
            double offsetY = rad * 2 - r2.y + getBoundsOffset();
            
            
            
            // Moves the shape so the top-left of its bounds lands at twice the radius from the
            // image corner, plus getBoundsOffset.
            g2.translate(offsetX, offsetY);
            
            
            g2.fill(shape);
            
            
            g2.dispose();

            //////////////Apply mask?
            if (userMaskFile != null && layer.getColor().getAlpha()==0) {                

                try {
                    // The user mask is used only when the layer colour's alpha is zero. r2 is
                    // moved to where the shape now sits, (2·rad, 2·rad), keeping its size.
                    r2.setRect(r2.getX() + rad * 2 - r2.x, r2.getY() + rad * 2 - r2.y, r2.getWidth(), r2.getHeight());

                    bi = this.applyMask(bi, r2, true, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }//end if
            
            if (SystemPreferences.isMac){
                // JPEG-encodes the image into a throwaway buffer; the output is not used
                try {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    ImageUtils.encodeJpeg(bi, bout, 1);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

			// Clamps the radius to at least 1 before building the kernel; e.g. 0 becomes 1.
			int shadowBlurRadius = getShadowRadius();
			
			shadowBlurRadius = (shadowBlurRadius < 1) ? 1 : shadowBlurRadius;	
			
			GaussianKernel gk = new GaussianKernel(shadowBlurRadius);
			// The Gaussian is split into two one-dimensional kernels, each in its own ConvolveOp,
			// and CompositeOp combines the two passes. Two short passes need far fewer
			// multiplications than one square kernel.
			Kernel[] kernels = gk.separateKernel();                
            
			ConvolveOp cop1 = new ConvolveOp(kernels[0]);
			ConvolveOp cop2 = new ConvolveOp(kernels[1]);                
			CompositeOp coop = new CompositeOp(cop1, cop2);
			bi = coop.filter(bi, null);

			return bi;
			
        } catch (OutOfMemoryError e) {

			// bi then becomes null, so paintImage draws nothing until a later regeneration
			// succeeds.
			layer.getCanvas().getTemplateDesigner().showOutOfMemoryError();
            return null;
        }
    } //end generateShadow
    
    /**
     * Scales the shape to the layer's percentage size times canvas size times SHADOW_DPI.
     * Rectangles and ellipses are rebuilt at the origin. Any other shape is copied and scaled
     * separately in x and y so its bounds reach that size; its position is scaled too.
     */
    private Shape getHighResShape(){
        //calculate shape

        final double dbH = layer.getCanvas().getCanvasHeight();
        final double dbW = layer.getCanvas().getCanvasWidth();

        final Rectangle2D r2 = layer.getLayerPercentagePosition();//percentage position
        // Example: a width fraction of 0.5 on an 8-wide canvas gives 0.5 × 8 × 250 = 1000 pixels.
        final Dimension dim = new Dimension((int) (r2.getWidth() * dbW * SHADOW_DPI), (int) (r2.getHeight() * dbH * SHADOW_DPI));

        Shape hrShape = null;

        if (shape instanceof Rectangle2D) {
            hrShape = new Rectangle2D.Double(0, 0, dim.getWidth(), dim.getHeight());
        } else if (shape instanceof Ellipse2D) {
            hrShape = new Ellipse2D.Double(0, 0, dim.getWidth(), dim.getHeight());
        } else {

            final Rectangle2D bounds = shape.getBounds2D();
            final AffineTransform trans = new AffineTransform();
            final double scaleW = dim.getWidth() / bounds.getWidth();
            final double scaleH = dim.getHeight() / bounds.getHeight();
            trans.scale(scaleW, scaleH);

            hrShape = new GeneralPath(shape);

            ((GeneralPath) hrShape).transform(trans);
        }            
        return hrShape;
    }
    

    /**
     * Renders the shadow again at high resolution for saving: fill, optional user mask, shrink and
     * blur. saveShadowMask then writes the HR_ files. The current low-res bi is written to the LR_
     * file, and renameShadowFiles moves all three files to a fresh base name. Exceptions from
     * writing the HR_ files propagate, leaving changesMade set.
     */
    public void saveShadow() throws Exception {
        int hrRadius = getHighResBlurRadius();

        // The image gets a border of 2·hrRadius on each side, matching the translation below.
        Dimension dim = getHighResSize(hrRadius);
        BufferedImage img = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
                
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        g2.setColor(dropShadowColor);
        g2.setBackground(new Color(dropShadowColor.getRed(), dropShadowColor.getGreen(), dropShadowColor.getBlue(), 0));
        g2.clearRect(0, 0, dim.width, dim.height);
                
        Shape hrShape = getHighResShape();
        Rectangle2D r2 = hrShape.getBounds2D();
         
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);    
         
        double offsetX = hrRadius * 2 - r2.getX() + getBoundsOffset();
        double offsetY = hrRadius * 2 - r2.getY() + getBoundsOffset();
    	
        g2.translate(offsetX, offsetY);
        
        g2.fill(hrShape);
        g2.dispose();

        //////////////Apply mask?
        if (userMaskFile != null && layer.getColor().getAlpha()==0) {

            try {
                // As in generateShadow, r2 moves to (2·hrRadius, 2·hrRadius) with its size kept,
                // so applyMask sees where the shape was filled.
                r2.setRect(r2.getX() + hrRadius * 2 - r2.getX(), r2.getY() + hrRadius * 2 - r2.getY(), r2.getWidth(), r2.getHeight());

                img = this.applyMask(img, r2, true, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }//end if

        if (SystemPreferences.isMac){
            // JPEG-encodes the image into a throwaway buffer; the output is not used
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ImageUtils.encodeJpeg(img, bout, 1);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // Non-text layers are rendered at full DPI and then scaled to 30%; text layers stay at
        // full size.
        double shrink = (layer instanceof TextLayer) ? 1 : 0.30f;
        if (shrink != 1) {
            AffineTransform aForm = AffineTransform.getScaleInstance(shrink, shrink);
            AffineTransformOp aOp = new AffineTransformOp(aForm, null);
            img = aOp.filter(img, null);
        }
        

        if (hrRadius > 0) {
            // The blur radius shrinks with the image, e.g. 50 × 0.3 rounds to 15, and is raised to
            // 1 if it rounds to 0. There is no blur when hrRadius is 0 or less.
            int radius = (int) Math.round(hrRadius*shrink);
            radius = (radius > 0) ? radius : 1;

            GaussianKernel gk = new GaussianKernel(radius);
            Kernel[] kernels = gk.separateKernel();

            ConvolveOp cop1 = new ConvolveOp(kernels[0]);
            ConvolveOp cop2 = new ConvolveOp(kernels[1]);
            CompositeOp coop = new CompositeOp(cop1, cop2);
            img = coop.filter(img, null);
        }
        
        
        //save...
        saveShadowMask(img);
        // Released once saveShadowMask has written both HR_ files from it.
        img.flush(); img = null;

        // Assigns a new base name if none is set yet.
        File file = getLowResShadowFile();
        
        // Writes the low-res bi, not the high-res render, under the lock. Only when the write
        // succeeds is changesMade cleared and the files renamed.
        synchronized(this){
            if (bi != null && file != null) {
                ImageUtils.saveJPEG(bi, file, 0.95f);
                changesMade = false;

                renameShadowFiles();
            }
        }
        
    } //end saveShadow() method




    public void setShadowModified(boolean modified) {
		changesMade = modified;
	}


    
	/**
	 * Writes two JPEGs from the high-res render: AlphaConverter's output to the _mask file at
	 * quality 1, and the colour image without alpha to the HR_ file at 0.95. For a rotated layer
	 * each is rotated by the layer rotation with a white fill. The alpha of img is overwritten in
	 * place.
	 */
	protected void saveShadowMask(BufferedImage img) throws Exception {
		File hr = this.getHighResShadowFile();
		File hrm = this.getHighResShadowMaskFile();
        
        Graphics2D g2 = null;
        BufferedImage mask=null, noA=null;

        try {
            
            mask = new AlphaConverter(img, Color.black).processImage();
            
            if (mask != null) {
                if (layer.getLayerRotation() != 0) {
                    mask = ImageUtils.rotateImage(mask, layer.getLayerRotation(), Color.white);
                }
                ImageUtils.saveJPEG(mask, hrm, 1f);
                mask.flush();
                mask=null;
            }

            /////Make every pixel opaque:

            WritableRaster ww = img.getAlphaRaster();
            // Setting every alpha to 255 makes drawImage copy colours unblended into the RGB
            // image, which otherwise starts black and would darken translucent pixels. An image
            // without an alpha raster skips this.
            if (ww != null) {
                int[] na = new int[img.getWidth() * img.getHeight()];
                for (int ct = 0; ct < na.length; ct++) {
                    na[ct] = 255;
                }
                ww.setPixels(0, 0, img.getWidth(), img.getHeight(), na);
            }
			
            noA = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            g2 = (Graphics2D) noA.getGraphics();
            g2.drawImage(img, 0, 0, null);
            g2.dispose();
            g2 = null;

            if (layer.getLayerRotation() != 0) {
                noA = ImageUtils.rotateImage(noA, layer.getLayerRotation(), Color.white);
            }

            ImageUtils.saveJPEG(noA, hr, 0.95f);
            
        } finally {
            // The finally block releases the graphics and images even when a write throws; the
            // exception still propagates.
            if (g2 != null) g2.dispose();

            if (mask!=null) mask.flush();
            if (noA!=null) noA.flush();
        }
	} //end 



	/**
	 * Renames the HR_ file, then the mask, then the LR_ file to a base name taken from the current
	 * time. A failed step undoes the earlier renames, prints a stack trace and keeps the old base
	 * name.
	 */
	protected void renameShadowFiles() {
		File file = layer.getCanvas().getCanvasDir();
		file = new File(file, String.valueOf(System.currentTimeMillis()));
		
		File hr = this.getHighResShadowFile();
		File hrm = this.getHighResShadowMaskFile();
		File lr = this.getLowResShadowFile();
		
		// With none of the three files present, nothing is renamed and the base name stays.
		if (hr.exists() || hrm.exists() || lr.exists()) {
		} else {
			return;
		}
		
		boolean success = true;
		
		File newHr = new File(hr.getParentFile(), "HR_" + file.getName());
		File newHrm = new File(hr.getParentFile(), "HR_" + file.getName() + "_mask");
		
		if (hr.exists()) {
			success = hr.renameTo(newHr);
		}
		
		if (!success) {
			new Exception(" THERE WAS AN ERROR RENAMING THE DROP SHADOW ").printStackTrace();
			return;
		}
		
		if (hrm.exists()) {
			success = hrm.renameTo(newHrm);
		}
		
		if (!success) {
			// undo the rename already done
			newHr.renameTo(hr);
			new Exception(" THERE WAS AN ERROR RENAMING THE DROP SHADOW ").printStackTrace();
			return;
		}
		
		if (lr.exists()) {
			// The LR_ file goes into the canvas directory itself, while both HR_ files stay in the
			// old HR_ file's directory.
			success = lr.renameTo(new File(file.getParentFile(), "LR_" + file.getName()));
		}
		
		if (!success) {
			// undo the renames already done
			newHr.renameTo(hr);
			newHrm.renameTo(hrm);
			
			new Exception(" THERE WAS AN ERROR RENAMING THE DROP SHADOW ").printStackTrace();
			return;			
		}
		
		// The base name changes only after every rename has succeeded, so the file getters then
		// return the renamed paths.
		imageMaskFile = file;
	}


	/**
	 * Clearing the base name makes the next getShadowFile call pick a new one.
	 */
	public void resetFileNames() {
		this.imageMaskFile = null;
	}


	/**
	 * Lazily picks a base name in the canvas directory from the current time and caches it in
	 * imageMaskFile. Every derived file name starts from it.
	 */
	private File getShadowFile() {

		if (imageMaskFile != null) {
			return imageMaskFile;
		}
		

		File file = layer.getCanvas().getCanvasDir();

		file = new File(file, String.valueOf(System.currentTimeMillis()));
		// Keeps retrying with the current time while an LR_ or HR_ file of that name exists, until
		// it reaches an unused name.
		while (new File(file.getParentFile(), "LR_" + file.getName()).exists() || new File(file.getParentFile(), "HR_" + file.getName()).exists()) {
			file = new File(file.getParentFile(), String.valueOf(System.currentTimeMillis()));
		}

		imageMaskFile = file;
		return file;
	}


	public File getHighResShadowFile() {

		File file = getShadowFile();

		File hr = new File(file.getParentFile(), "HR_" + file.getName());

		return hr;
	}


	public File getHighResShadowMaskFile() {
		// With base name n, this gives HR_n_mask beside HR_n.
		File file = getHighResShadowFile();

		File hr = new File(file.getParentFile(), file.getName() + "_mask");

		return hr;
	}


	public File getLowResShadowFile() {

		File file = getShadowFile();

		File lr = new File(file.getParentFile(), "LR_" + file.getName());
		
		return lr;
	}


	/**
	 * Always false, so clicks never hit the shadow.
	 */
	public boolean containsPt(Point pt) {
		return false;
	}


	public Rectangle2D getHighResLocation() {
		// High-res callers get the same screen rectangle as getImageLocation.
		return getImageLocation();
	}
	

	/**
	 * Expands the layer position by twice the radius on every side and shifts it by the offsets.
	 * For example, (100,50,200,100) with radius 10 and offsets 5 gives (85,35,240,140).
	 */
	public Rectangle2D getImageLocation() {

		Rectangle2D pos = layer.getLayerPosition();
		double rad = getShadowRadius();
		double oX = getShadowOffsetX();
		double oY = getShadowOffsetY();
 		
		return new Rectangle2D.Double(pos.getX() + oX - (rad * 2), pos.getY() + oY - (rad * 2), pos.getWidth() + (rad * 4), pos.getHeight() + (rad * 4));
	}

	
	protected Dimension getHighResSize(int hrRadius) {
		final double dbH = layer.getCanvas().getCanvasHeight();
		final double dbW = layer.getCanvas().getCanvasWidth();
		final Rectangle2D r2 = layer.getLayerPercentagePosition();
		
		// Example: width fraction 0.5 on an 8-wide canvas with hrRadius 50 gives 1000 + 200 = 1200
		// pixels wide.
		return new Dimension((int) (r2.getWidth() * dbW * SHADOW_DPI + hrRadius * 4), (int) (r2.getHeight() * dbH * SHADOW_DPI + hrRadius * 4));	
	}


	protected int getHighResBlurRadius() {
		int hrRadius;
		// Example: canvas width 8, layer width fraction 0.5 and radius 0.05 give 8 * 250 * 0.5 =
		// 1000 and a 50 px blur. The -222 default is replaced first, as in getShadowRadius.
		double dbW = layer.getCanvas().getCanvasWidth() * SHADOW_DPI * layer.getLayerPercentagePosition().getWidth();
		if (radius == -222) {
			getShadowRadius();
		}
		
		hrRadius = (int) (radius * dbW);
		return hrRadius;
	}


	/**
	 * Writes the stored fractions, so an unset -222 is saved and read back unchanged by the XML
	 * constructor. getShadowFile assigns a base name if none exists yet. A missing user mask is
	 * written as an empty string, which the constructor skips.
	 */
	public void appendXML(Document doc, Element elem, boolean appendImages, boolean appendLabOrderInfo)
								   throws ParserConfigurationException, IOException {
		elem.appendChild(XmlUtils.createNode(doc, "ShadowColorR", String.valueOf(dropShadowColor.getRed())));
		elem.appendChild(XmlUtils.createNode(doc, "ShadowColorG", String.valueOf(dropShadowColor.getGreen())));
		elem.appendChild(XmlUtils.createNode(doc, "ShadowColorB", String.valueOf(dropShadowColor.getBlue())));
		elem.appendChild(XmlUtils.createNode(doc, "ShadowOpacity", String.valueOf(opacity)));
		elem.appendChild(XmlUtils.createNode(doc, "OffsetX", String.valueOf(offsetX)));
		elem.appendChild(XmlUtils.createNode(doc, "OffsetY", String.valueOf(offsetY)));
		elem.appendChild(XmlUtils.createNode(doc, "Radius", String.valueOf(radius)));
		elem.appendChild(XmlUtils.createNode(doc, "ImageMaskFile", getShadowFile()));
		elem.appendChild(XmlUtils.createNode(doc, "UserMaskFile", (userMaskFile==null) ? "" : userMaskFile.getAbsolutePath()));
	    elem.appendChild(XmlUtils.createNode(doc,"UserMaskRotation",String.valueOf(this.userMaskRotation)));
	}


	
	
}
