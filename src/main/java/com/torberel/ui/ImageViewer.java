/*
 * Contract for components that can be given an ImageData to show.
 */
package com.torberel.ui;

import com.torberel.utils.ImageData;

public interface ImageViewer {
  public void setImage(ImageData ip);
}
