package com.torberel.client.album.flush;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;

/**
 * This class converts a BufferedImage whose created from a PNG
 * the has transparent areas into a black silhouette on white;
 * i.e. opaque areas become black, transparent areas become white, and
 * partially transparent areas become gray.
 */
public class AlphaConverter {
  // we need to keep track of the original image
  private BufferedImage bi = null;
  
  /** Creates a new instance of AlphaConverter */
  public AlphaConverter(BufferedImage bi, Color c) {
    this.bi = bi;
  }
  
  public BufferedImage processImage () {

    // get the raster data (alpha) from the image
    WritableRaster raster = bi.getAlphaRaster();
    // An image without an alpha channel yields null instead of a converted image.
    if (raster == null)
      return null;

    // create a new image from raster data
    BufferedImage bi2 = new BufferedImage (bi.getWidth(),
                                           bi.getHeight(),
                                           BufferedImage.TYPE_BYTE_GRAY);
    // Alpha values become gray levels, so fully opaque (255) is white before the inversion below.
    bi2.setData(raster);

    // invert the color of the new image (standard inversion)
    return new RescaleOp(-1.0f, 255.0f, null).filter (bi2, null);
  }
}
