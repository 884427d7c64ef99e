/*
 * Panel that paints an ImageData's image centred, either fitted to the panel or sized by a zoom
 * factor. The scaled image is cached in bImage; update() recomputes the target size and discards
 * the cache, and the next paint fetches the image again and rescales it. Subclasses can supply a
 * different image or size through getImage and getImageDimension.
 */
package com.torberel.ui;

import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImageDisplayPanel extends JPanel {
  protected ImageData iData = null;
  /**
   * Zero or less means fit to the panel; a positive value scales the image dimension and resizes
   * the panel to match.
   */
  private float zoom = -1f;
  protected BufferedImage bImage = null;
  public Dimension dimImageSize = null;
  private int border = 4;
  private boolean firstPaint = true;
  
  public ImageDisplayPanel(ImageData iData)  {
    super(true);
    this.iData = iData;
  }
  public void setImageData(ImageData iData) {
    this.iData = iData;
    update();
    this.repaint();
  }
  public ImageData getImageData() {
    return iData;
  }
  public void checkSetImage(ImageData idta) {
    // Replaces the image only when the given data equals the current data; iData must be non-null
    // here.
    if(iData.equals(idta)) {
      setImageData(idta);
      this.repaint();
    }
  }
  public void paintComponent(Graphics g) { 
    super.paintComponent(g);
    
    if(iData != null) {
      Dimension size = this.getSize();     
      Dimension dim = dimImageSize;
      // Rebuilds after update(): bImage is now set, so updateDimensions uses the real image size,
      // and the smaller of the two ratios makes the whole image fit, for example a 400x300 target
      // and an 800x400 image give min(0.5,0.75)=0.5, which is 400x200.
      if(bImage == null) {        
        bImage = getImage();
        updateDimensions();
        size = this.getSize();
        dim = dimImageSize;
        double z = Math.min(((double)dim.width/bImage.getWidth()),((double)dim.height/bImage.getHeight()));
        // A panel narrower or shorter than the border makes the target size zero or negative; the
        // image is then drawn unscaled.
        if(z <= 0) z = 1;
        bImage = ImageUtils.scaleImage(bImage,z);
      }
      // The offsets go negative when the image is larger than the panel, so it is cropped evenly
      // on both sides.
      int x = (size.width - bImage.getWidth())/2;
      int y = (size.height - bImage.getHeight())/2;
      g.drawImage(bImage,x,y,this);
    }
  }
  public void zoom(float value) {
    zoom = value;
    update();
    this.repaint();
  }
  private void updateDimensions() {
    if(iData != null) {
      if(zoom > 0) {
        Dimension dim = getImageDimension();
        dim = new Dimension((int)(dim.getWidth() * zoom),(int)(dim.getHeight() * zoom));
        dimImageSize = dim;
        setPreferredSize(dim);
        setSize(dim);
        setMaximumSize(dim);       
      }
      else {
        Dimension dim = getSize();
        
        Dimension temp = (bImage == null) ? iData.getLowResDimension() : new Dimension(bImage.getWidth(),bImage.getHeight());
        dimImageSize = new Dimension(0,0);
        double ar = (bImage == null) ? iData.getAspectRatio() : (double)bImage.getWidth()/bImage.getHeight();
        // Landscape images fill the width first and portrait images fill the height first; the
        // other side follows from the aspect ratio and falls back if it overflows. Example: a
        // 500x300 panel with ratio 1.25 gives 496x396, which is too tall, so the size becomes
        // 370x296.
        if(temp.width > temp.height) {
          dimImageSize.width = dim.width - border;
          dimImageSize.height = (int)(dimImageSize.width/ar);
          if(dimImageSize.height > dim.height) {
            dimImageSize.height = dim.height - border;
            dimImageSize.width = (int)(dimImageSize.height * ar);
          }
        }
        else {
          dimImageSize.height = dim.height - border;
          dimImageSize.width = (int)(dimImageSize.height * ar);
          if(dimImageSize.width > dim.width) {
            dimImageSize.width = dim.width - border;
            dimImageSize.height = (int)(dimImageSize.width/ar);
          }
        }
      }
    }    
  }
  public void update() {
    updateDimensions();
    killImage();
  }
  /**
   * Zero insets let the fitting and centring use the panel's full size.
   */
  public Insets getInsets() {
    return new Insets(0,0,0,0);
  }
  public Insets getInsets(Insets i) {
    return getInsets();
  }
  public void killImage(){
    if(bImage != null) {
      bImage.flush();
      bImage = null;
      System.gc();
    }
  }
  protected Dimension getImageDimension() {
    return iData.getLowResDimension();
  }
  protected BufferedImage getImage() {
    return iData.getLowResImage();
  }
}
