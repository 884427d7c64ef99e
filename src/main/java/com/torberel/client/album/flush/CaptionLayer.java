package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.ImageData;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;

public class CaptionLayer extends TextLayer {
  
  public static final int CAPTION_NAME = 0;
  public static final int CAPTION_NAME_GROUP = 1;
  
  public static final float DEFAULT_CAPTION_SIZE = 12.0f;

  /**
   * The XML constructor never sets this, so layers read from XML keep CAPTION_NAME.
   */
  private int captionType = CAPTION_NAME;

  /** Creates a new instance of CaptionLayer */
  public CaptionLayer(DigitalCanvas canvas, int sequence, Rectangle2D location,
                      ImageProject iProj, Color color) {
    this(canvas, sequence, location, iProj, color, CAPTION_NAME);
  }

  public CaptionLayer(DigitalCanvas canvas, int sequence, Rectangle2D location,
                      ImageProject iProj, Color color, int type) {
    // start off with an empty string for now
    super(canvas, sequence, location, iProj, color, false);
    // A blank caption is not rendered; see updateCaption(), which skips blank text.
    text.setText("");
    captionType = type;
  }

  public CaptionLayer(DigitalCanvas canvas, ImageProject iProj,
                      Element elem, boolean highRes, boolean isClientOnly)
    throws Exception {
    super(canvas, iProj, elem, highRes, isClientOnly);
  }

  public void updateCaption(ImageData iData, ImageGroup iGroup) {
    // update the name of the caption according to the caption type and
    // data passed in
    String captionText = null;
    switch(captionType) {
      // The missing breaks are deliberate. Without both group and data this falls through to
      // CAPTION_NAME, and without data it falls through to an empty caption.
      case CAPTION_NAME_GROUP:
        // format the text with the group name on top and the image
        // name on the bottom
        if (iGroup != null && iData != null) {
          // Two lines: the group name on top, the image name below.
          captionText = iGroup.getGroupName() + "\n" +
                        iData.getName();
          break;
        }

      case CAPTION_NAME:
        if (iData != null) {
          captionText = iData.getName();
          break;
        }

      default:
        captionText = "";
    }
    
    text.setText(captionText);

    // render the caption according to the new caption name
    updateCaption();
  }

  /**
   * Redraws the caption with the current caption name.
   */
  public void updateCaption() {
    // Blank or whitespace-only text leaves the rendering and the layer size unchanged.
    if (!text.getText().trim().equals("")) {
      // render the caption in a text area according to the caption name 
      text.updateString();

      // update the layer size so that it matches the size of the text area
      // including the border offset and the text area's inner border width
      text.updateLayerSize();
    }
  }

  public int getCaptionType() {
    return captionType;
  }

  public String getLayerName() {
    return "Caption Layer";
  }

}
