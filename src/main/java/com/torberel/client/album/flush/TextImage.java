/*
 * Renders an editable, multi-line block of text inside a TextLayer: it builds the text as one
 * vector outline from the layer's font settings and sizes the layer to fit that outline. The font
 * settings live in attributeMap, which updateString rebuilds from the plain fields, and every font
 * read goes through that map. Whenever the text, the font or the layer's height changes, the font
 * size, the outline bounds and the layer rectangle are recomputed against each other. For output,
 * high-resolution text and mask images are written as JPEG files in the canvas directory. Both
 * files and all text settings round-trip through the XML written by appendXML and read by the
 * Element constructor.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.ImageUtils;
import com.torberel.utils.XmlUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TextImage extends ImageArea {

  public static final int PLAIN = Font.PLAIN;
  public static final int BOLD = Font.BOLD;
  public static final int ITALIC = Font.ITALIC;
  /**
   * Font.PLAIN is 0, so this value is BOLD | ITALIC, which is 3; updateString compares style
   * against each constant for equality, not as bit flags.
   */
  public static final int BOLD_ITALIC = Font.PLAIN | BOLD | ITALIC;

  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_RIGHT = 2;
  /**
   * Multiplied by the canvas dimensions and the layer's percentage size in
   * generateHighResRenderedMask to get the output size in pixels.
   */
  public static final double HIGH_RES_DPI = 250;
  public static final double LOW_RES_DPI = 96;
  /**
   * Added to the outline's width and height in getTextBounds; it matches the 4-unit inset that
   * paintText adds on each side.
   */
  public static final int BOUNDS_BUFFER = 8;

  private boolean antialias = true;
  private float fontSize = 24;
  /**
   * Raw border width; a value of 0.5 or less after getStroke's conversion counts as no border.
   */
  protected float borderStrokeSize = 0;
  private Color color = Color.black;
  private String fontFamily = "Arial";

  private int style = PLAIN;

  private String text = "Enter Text Here";
  private TextLayer layer = null;
  private int alignment = ALIGN_LEFT;
  /**
   * The font attributes that getFont turns into a Font. It is rebuilt by updateString, and setters
   * other than setFontSize do not touch it.
   */
  private Map attributeMap = new HashMap();
  protected File imageFile = null;

  /**
   * Layer height that fontSize was last matched to; 0 means no reference yet, so the next
   * setMyFontSize records a height without rescaling.
   */
  private double lastAreaHeight = 0;

  private Window parent = null;

  /**
   * Sets up the file names and font map before creating the shape. It then fits the layer to the
   * default text, and optionally opens the editor on it.
   */
  public TextImage(Window parent, TextLayer layer, boolean showEditor) {
    this.parent = parent;
    this.layer = layer;

    this.resetFileNames();
    updateString();

    imageAreaShape = new ImageAreaShape(new Rectangle2D.Double(1, 1, 1, 1), this);
    updateLayerSize();

    if (showEditor) {
      showEditor();
    }
    this.setHoldsImage(false);
  }

  /**
   * Restores a text block from the XML that appendXML writes. Any attribute that fails to parse
   * keeps its default: PLAIN style, black, left alignment, size 24 (after a printed stack trace).
   */
  public TextImage(Window parent, Element elem, TextLayer layer) {
    this.parent = parent;
    this.layer = layer;

    imageAreaShape = new ImageAreaShape(new Rectangle2D.Double(1, 1, 1, 1), this);

    text = XmlUtils.getNodeValue(elem, "Text");
    // check to see if there is an image mask node, and make sure it is not
    // empty(if we were not able to successfully render the text image it
    // will be empty)
    String mask = XmlUtils.getNodeValue(elem, "TextMaskFile");
    // An empty TextMaskFile value leaves imageMaskFile unset.
    if ((mask != null) && (!"".equals(mask))) {
      File cd = layer.getCanvas().getCanvasDir();
      if (cd != null) {
        // resolve the mask file inside the canvas directory
        File f = layer.getCanvas().getAttributeFileFromRootDir(mask);
        // Only the file name is kept, so the mask is looked up directly inside the canvas
        // directory, whatever folder was stored.
        imageMaskFile = new File(cd, f.getName());

      } else {
        // no canvas directory, use the path as stored
        imageMaskFile = new File(mask);
      }
    }

    // Read before the element check, so the text is only parsed when a Border element exists;
    // without one, borderStrokeSize stays 0.
    String borderSize = XmlUtils.getNodeValue(elem, "Border");
    Element bElem = (Element) elem.getElementsByTagName("Border").item(0);
    if (bElem != null) {
      float val = Float.parseFloat(borderSize);

      // Values strictly between 0 and 0.05 are treated as a fraction of the smaller side of the
      // text area. For example, 0.02 with a 300 x 60 area gives 0.02 * 60 = 1.2.
      if (val < 0.05 && val > 0) {

        Rectangle2D area = getArea();
        double min = Math.min(area.getWidth(), area.getHeight());
        borderStrokeSize = (float) (val * min);
      } else {
        borderStrokeSize = val;
      }
      int r = Integer.parseInt(bElem.getAttribute("ColorR"));
      int g = Integer.parseInt(bElem.getAttribute("ColorG"));
      int b = Integer.parseInt(bElem.getAttribute("ColorB"));
      borderColor = new Color(r, g, b);

      // In high-res mode or with a canvas maximum dimension, a stored BorderPercent overrides the
      // value above: canvas width times the percentage.
      if ((highRes) || (layer.getCanvas().getMaxDimension() > 0)) {
        String perct = bElem.getAttribute("BorderPercent");
        if (perct != null && !"".equals(perct)) {
          borderStrokeSize = (float) (layer.getCanvas().getSize().getWidth() * Double.parseDouble(perct));
        }
      }

    }
    // From here on, elem is the Text child, which holds the font attributes.
    elem = (Element) elem.getElementsByTagName("Text").item(0);
    fontFamily = elem.getAttribute("Font");
    antialias = "true".equalsIgnoreCase(elem.getAttribute("Antialias"));
    try {
      style = Integer.parseInt(elem.getAttribute("Style"));
    } catch (Exception e) { // no value saved...so go with plain
    }

    try {
      double ratio = Double.parseDouble(elem.getAttribute("Size"));
      // Size is stored as a ratio of the layer height (see getSizeAsRatio). For example, 0.5 on a
      // 48-high layer gives a 24-point font.
      fontSize = (float) (ratio * layer.getLayerPosition().getHeight());
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      int r = Integer.parseInt(elem.getAttribute("ColorR"));
      int g = Integer.parseInt(elem.getAttribute("ColorG"));
      int b = Integer.parseInt(elem.getAttribute("ColorB"));
      color = new Color(r, g, b);
    } catch (Exception e) {
    }

    try {
      alignment = Integer.parseInt(elem.getAttribute("Alignment"));
    } catch (Exception e) {
    }
    // Runs while lastAreaHeight is still 0, so any setMyFontSize it triggers only records a height
    // and keeps the loaded font size.
    updateString();
    lastAreaHeight = layer.getLayerPosition().getHeight();
    this.setHoldsImage(false);
  }

  public Map getAttributeMap() {
    return attributeMap;
  }

  /**
   * Bounds of the unpadded outline, so this is narrower and shorter than getTextBounds.
   */
  public Rectangle2D getArea() {
    return getTextShape().getBounds2D();
  }

  public void paintText(Graphics2D g2) {
    paintText(g2, layer.getLayerPosition(), getFont(), getStroke());
  }

  /**
   * Builds a fresh outline for the given font rather than reusing a cached shape.
   */
  public void paintText(Graphics2D g2, Rectangle2D r, Font font, BasicStroke stroke) {
    paintText(g2, r, stroke, getTextShape(font));
  }

  /**
   * Draws outline so its top-left sits inside r, padded by 4 plus half the stroke width. The fill
   * colour comes from the FOREGROUND entry in attributeMap. The translation is undone at the end,
   * but the paint, stroke and antialias hint stay changed on g2.
   */
  public void paintText(Graphics2D g2, Rectangle2D r, BasicStroke stroke, Shape outline) {

    // get the bounds of the shape...we need to set the location
    // at the layer position
    Rectangle2D shapeBounds = outline.getBounds2D();

    // to properly translate we need the difference between the layer
    // position and the shape bounds(x and y values) then
    // add back half of the border size and 4(shape bounds have padding of 4
    // put into it)...

    double x = r.getX() - shapeBounds.getX() + 4 + (stroke.getLineWidth() / 2);
    // Example: r.x = 100, outline minX = -2, stroke width 6 gives 100 + 2 + 4 + 3 = 109. The
    // outline's left edge then lands at 107, leaving room for half the stroke.
    double y = r.getY() - shapeBounds.getY() + 4 + (stroke.getLineWidth() / 2);

    g2.translate(x, y);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            antialias
            ? RenderingHints.VALUE_ANTIALIAS_ON
            : RenderingHints.VALUE_ANTIALIAS_OFF);
    g2.setPaint((Paint) attributeMap.get(TextAttribute.FOREGROUND));
    g2.fill(outline);
    // The border is stroked after the fill, so its inner half overlaps the glyph edges.
    if (hasBorder()) {
      g2.setPaint(borderColor);
      g2.setStroke(stroke);
      g2.draw(outline);
    }

    g2.translate(-x, -y);
  }

  /**
   * Converts the stored border size to pixels through the canvas, except while the canvas is
   * generating low-res output, when the raw value is used.
   */
  private BasicStroke getStroke() {
    float borderSize = layer.getCanvas().getPixelStrokeSize(borderStrokeSize);

    if (layer.getCanvas().isGeneratingLowRes()) {
      borderSize = borderStrokeSize;
    }

    return new BasicStroke(borderSize);
  }

  private boolean hasBorder() {
    if (getStroke().getLineWidth() > .5) {
      return true;
    }
    return false;
  }

  /**
   * Each paint starts a new load and waits for the scale thread before drawing. It gives up
   * silently if the inherited bi, shape or imgLoc fields are null.
   */
  public void paintImage(Graphics2D g2) {
    loadImage();
    try {
      joinScaleThread();
    } catch (Exception e) {
      System.out.println("Exception in joinScaleThread(): " + e);
    }
    if (bi == null || shape == null || imgLoc == null) {
      return;
    }

    imgLoc = getImageLocation();

    g2.drawImage(bi, Math.round((float) imgLoc.getX()), Math.round((float) imgLoc.getY()),
            Math.round((float) imgLoc.getWidth()), Math.round((float) imgLoc.getHeight()), null);
    // The image is released after every draw, so the next paint reloads it from disk.
    bi.flush();
    bi = null;
  }

  /**
   * The scale thread is started on the low-res image here; paintImage joins it before drawing.
   */
  protected void loadImage() {
    bi = this.getLowResImage();

    imgLoc = getImageLocation();

    scaleThread = new ImageArea.MyScaleThread(this, bi);
    scaleThread.setPriority(Thread.MIN_PRIORITY);
    scaleThread.start();
  }

  /**
   * Loads the rendered text image, copies it into an ARGB image, and punches out pixels using a
   * grayscale mask image. If the mask cannot be read or applied, the unmasked copy is returned.
   * Any other failure gives null.
   */
  public BufferedImage getLowResImage() {
    File f = new File(imageMaskFile.getParentFile(), imageMaskFile.getName());
    try {

      if (imageFile == null) {

        return null;
      }
      BufferedImage image = ImageUtils.getImage(f);
      BufferedImage imageA =
              new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);

      Graphics2D g2 = (Graphics2D) imageA.getGraphics();
      g2.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
      BufferedImage mask = null;
      try {
        mask = ImageUtils.getImage(imageFile);
        if (mask.getType() != BufferedImage.TYPE_BYTE_GRAY) {
          mask = ImageUtils.toBlackAndWhite(mask);
        }

        final WritableRaster raster = mask.getRaster();
        // regardless of the color model of the mask image, this code will
        // force it to be a grayscale index color model
        final byte[] cmap = new byte[256];
        for (int i = 0; i < cmap.length; i++) {
          cmap[i] = (byte) i;
        }
        ColorModel cm = new IndexColorModel(8, 256, cmap, cmap, cmap, cmap);
        mask = new BufferedImage(cm, raster, false, null);

        g2 = (Graphics2D) imageA.getGraphics();
        // DstOut multiplies each destination alpha by one minus the mask alpha. A mask value of
        // 255 clears a pixel, 0 leaves it opaque, and 128 roughly halves its alpha.
        g2.setComposite(AlphaComposite.DstOut);
        g2.drawImage(mask, 0, 0, mask.getWidth(), mask.getHeight(), null);

        return imageA;
      } catch (Exception e) {
        // if there is a problem reading the image
        // mask (gray scale)
        // lets not worry about it(prob a lost
        // reference)
        e.printStackTrace();
      }
      return imageA;
    } catch (Exception ioe) {
      ioe.printStackTrace();
      return null;
    }
  }

  /**
   * The flag is ignored; rotation is always applied when the layer is rotated.
   */
  public Rectangle2D getImageLocation(boolean doRotation) {
    return getImageLocation();
  }

  /**
   * Unrotated layers return their position as is. Rotated ones are grown by the layer's border
   * size (half on each side), and the axis-aligned box around the rotated rectangle is returned.
   */
  public Rectangle2D getImageLocation() {
    float textRotation = layer.getLayerRotation();
    Rectangle2D rect = layer.getLayerPosition();
    if (textRotation != 0.0f) {
      float bs = layer.getBorderSize();
      Rectangle2D locRect = new Rectangle2D.Double(rect.getX() - (bs / 2f), rect.getY()
              - (bs / 2f), rect.getWidth() + bs, rect.getHeight() + bs);
      rect = getRotatedTextLayerPosition(locRect, textRotation);
    }

    return rect;
  }

  /**
   * Rotates the four corners about the rectangle's centre and returns their bounding box. For
   * example, a 100 x 50 rectangle at (0,0) turned 90 degrees gives x = 25, y = -25, width 50,
   * height 100.
   */
  private Rectangle2D getRotatedTextLayerPosition(Rectangle2D r, float rotation) {
    Point2D pts[] = new Point2D[4];
    pts[0] = new Point2D.Double(r.getMinX(), r.getMinY());
    pts[1] = new Point2D.Double(r.getMaxX(), r.getMinY());
    pts[2] = new Point2D.Double(r.getMaxX(), r.getMaxY());
    pts[3] = new Point2D.Double(r.getMinX(), r.getMaxY());

    double transX = r.getX() + r.getWidth() / 2.0;
    double transY = r.getY() + r.getHeight() / 2.0;

    AffineTransform at = new AffineTransform();
    at.rotate(Math.toRadians(rotation), transX, transY);

    Point2D rpts[] = new Point2D[8];
    at.transform(pts, 0, rpts, 0, 4);

    double xpts[] = {rpts[0].getX(), rpts[1].getX(), rpts[2].getX(), rpts[3].getX()};

    double ypts[] = {rpts[0].getY(), rpts[1].getY(), rpts[2].getY(), rpts[3].getY()};

    // After sorting, index 0 holds the minimum and index 3 the maximum of the four rotated
    // coordinates.
    Arrays.sort(xpts);
    Arrays.sort(ypts);

    double dbX = xpts[0];
    double dbY = ypts[0];

    double dbW = Math.abs(xpts[3] - xpts[0]);
    double dbH = Math.abs(ypts[3] - ypts[0]);

    r = new Rectangle2D.Double(dbX, dbY, dbW, dbH);

    return r;
  }

  /**
   * Rescales the font to the current layer height, then refits the layer to the resulting outline.
   */
  public void updateFontSize() {
    setMyFontSize(layer.getLayerPosition());
    updateLayerSize();
  }

  /**
   * Scales fontSize by the ratio of the new height to the last one. For example, 24 points with a
   * previous height of 50 and a new height of 75 gives 36.
   */
  private void setMyFontSize(Rectangle2D pos) {
    double curH = pos.getHeight();
    if (lastAreaHeight != 0) {
      fontSize = (float) (fontSize * (curH / lastAreaHeight));
    }

    lastAreaHeight = curH;
    attributeMap.remove(TextAttribute.SIZE);
    attributeMap.put(TextAttribute.SIZE, new Float(fontSize));
  }

  /**
   * Discards every attribute and rebuilds the map from the fields, so this must run after
   * setColor, setStyle, setFontFamily or setAntialias for them to take effect.
   */
  public void updateString() {

    if (attributeMap == null) {
      attributeMap = new HashMap();
    } else {
      attributeMap.clear();
    }
    attributeMap.put(TextAttribute.FOREGROUND, color);

    attributeMap.put(TextAttribute.FAMILY, fontFamily);
    attributeMap.put(TextAttribute.SIZE, new Float(fontSize));
    // Only ITALIC and BOLD_ITALIC select oblique; any other style value is drawn upright.
    attributeMap.put(TextAttribute.POSTURE,
            (style == ITALIC || style == BOLD_ITALIC)
            ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
    attributeMap.put(TextAttribute.WEIGHT,
            (style == BOLD || style == BOLD_ITALIC)
            ? TextAttribute.WEIGHT_BOLD
            : TextAttribute.WEIGHT_REGULAR);

    updateBounds();
  }

  /**
   * Refits only when the padded text height differs from the layer height by more than 10 percent.
   * For example, text 40 high in a 50-high layer gives diff 0.2, which triggers updateLayerSize
   * and then a font rescale.
   */
  public void updateBounds() {
    // ensure that the size of the font doesn't result in a text that is
    // too large of bigger than layer height...
    Rectangle2D bounds = getTextBounds();
    Rectangle2D pos = layer.getLayerPosition();
    // if there is a vertical difference of more than 10%
    // update the size to be
    // the layers size and then adjust the font
    double diff = 1 - (bounds.getHeight() / pos.getHeight());
    if (Math.abs(diff) > .1) {
      updateLayerSize();
      setMyFontSize(layer.getLayerPosition());
    }
  }

  /**
   * Keeps the outline's origin but adds BOUNDS_BUFFER and the stroke width to its size. For
   * example, a 200 x 30 outline with a 2-wide stroke gives 210 x 40.
   */
  public Rectangle2D getTextBounds() {
    Rectangle2D bounds = getTextShape().getBounds2D();
    double width = getStroke().getLineWidth();
    bounds.setRect(bounds.getX(), bounds.getY(), bounds.getWidth() + BOUNDS_BUFFER + width,
            bounds.getHeight() + BOUNDS_BUFFER + width);
    return bounds;
  }

  public Shape getTextShape() {
    return getTextShape(getFont());
  }

  /**
   * Splits the text on the line separator and stacks one glyph outline per line into a single
   * path, with the first baseline at the font ascent. Line separators are kept as tokens.
   */
  private Shape getTextShape(Font font) {
    FontRenderContext frc = getFontRenderContext(null);
    String br = System.getProperty("line.separator");
    // StringTokenizer treats each character of the separator as its own delimiter, so a
    // two-character separator yields two tokens.
    StringTokenizer toke = new StringTokenizer(text, br, true);
    GlyphVector gv;

    GeneralPath gen = new GeneralPath();
    float maxWidth = 0;
    int ct = 0;
    float x = 0, y = 0;
    float width;
    Rectangle2D bounds;
    gen.moveTo(x, y);
    LineMetrics lm;
    String str;

    // Centred and right alignment need the widest line first, so the text is measured in a first
    // pass and then tokenized again.
    if (alignment != ALIGN_LEFT) {
      while (toke.hasMoreTokens()) {
        str = toke.nextToken();
        gv = getGlyphVector(str, font, frc);
        width = (float) gv.getVisualBounds().getWidth();
        if (width > maxWidth) {
          maxWidth = width;
        }
      }
      toke = new StringTokenizer(text, br, true);
    }

    while (toke.hasMoreTokens()) {
      str = toke.nextToken();
      gv = getGlyphVector(str, font, frc);
      bounds = gv.getVisualBounds();
      lm = font.getLineMetrics(str, frc);
      if (ct == 0) {
        y += lm.getAscent();
      } else {
        // Each later token moves down one full line: ascent plus descent plus leading.
        y += lm.getAscent() + lm.getDescent() + lm.getLeading();
      }

      x = 0;
      if (alignment == ALIGN_CENTER) {
        // center each line within the widest line
        x = (float) ((maxWidth / 2.0f) - ((bounds.getWidth() + bounds.getX()) / 2.0f));
      } else if (alignment == ALIGN_RIGHT) {
        x = (float) (maxWidth - (bounds.getWidth() + bounds.getX()));
      }

      gen.append(gv.getOutline(x, y), false);
      // skip the separator token that follows a line of text
      if (!str.equals(br) && !str.equals("\r") && !str.equals("\n")) {
        if (toke.hasMoreTokens()) {
          toke.nextToken();
        }
      }

      ct++;
    }
    return gen;
  }

  /**
   * Checks the text field rather than gText, so a null field fails here before any glyphs are
   * built.
   */
  private GlyphVector getGlyphVector(String gText, Font font, FontRenderContext frc) {
    if (font == null) {
      throw new IllegalStateException("no font specified");
    }
    if (text == null) {
      throw new IllegalStateException("no text specified");
    }
    return font.createGlyphVector(frc, gText);
  }

  /**
   * Uses no transform and no fractional metrics, and follows the antialias flag, so toggling
   * antialias can change the measured outline.
   */
  private FontRenderContext getFontRenderContext(AffineTransform transform) {
    return new FontRenderContext(transform, // transform,
            antialias, // antialiasing
            false); // use fractional metrics
  }

  /**
   * Resizes the layer to the padded text bounds and moves it so the chosen alignment edge stays
   * put. This also resets lastAreaHeight to the new height.
   */
  public void updateLayerSize() {
    Rectangle2D bounds = getTextBounds();
    Rectangle2D pos = layer.getLayerPosition();

    double dw = bounds.getWidth();
    double dh = bounds.getHeight();

    double dx = pos.getX();
    double dy = pos.getY();

    if (layer.getLayerRotation() != 0.0f) {
      // Negative rotations stay negative after the modulo and fall through to the last branch
      // below.
      double r = (layer.getLayerRotation()) % 360.0f;
      Rectangle2D rbounds = ImageUtils.getRotatedBounds(pos, r);
      Rectangle2D dim = ImageUtils.getRotatedBounds(bounds, r);

      double[] spts =
              {pos.getX(), pos.getY(), pos.getMaxX(), pos.getY(), pos.getMaxX(),
                pos.getMaxY(), pos.getX(), pos.getMaxY()
              };

      AffineTransform at = new AffineTransform();

      double transx = pos.getX() + pos.getWidth() / 2.0;
      double transy = pos.getY() + pos.getHeight() / 2.0;

      at.rotate(Math.toRadians(r), pos.getX() + pos.getWidth() / 2.0, pos.getY()
              + pos.getHeight() / 2.0);

      double[] rpts = new double[8];
      at.transform(spts, 0, rpts, 0, 4);
      // Centred text keeps the layer's centre in both directions.
      if (alignment == ALIGN_CENTER) {
        dx = dx + pos.getWidth() / 2.0 - bounds.getWidth() / 2.0;
        dy = dy + pos.getHeight() / 2.0 - bounds.getHeight() / 2.0;
      } else {

        // Each quarter-turn range chooses a different corner of the rotated layer bounds to anchor
        // the new centre.
        if (r >= 270.0) {
          transx = rbounds.getX() + dim.getWidth() / 2.0;
          transy = rbounds.getY() + rbounds.getHeight() - dim.getHeight() / 2.0;
        } else if (r >= 180.0) {
          transx = rbounds.getX() + rbounds.getWidth() - dim.getWidth() / 2.0;
          transy = rbounds.getY() + rbounds.getHeight() - dim.getHeight() / 2.0;
        } else if (r >= 90.0) {
          transx = rbounds.getX() + rbounds.getWidth() - dim.getWidth() / 2.0;
          transy = rbounds.getY() + dim.getHeight() / 2.0;
        } else {
          transx = rbounds.getX() + dim.getWidth() / 2.0;
          transy = rbounds.getY() + dim.getHeight() / 2.0;
        }

        // now that we know the 'locked' center, rotate back and get the top, left location
        at = new AffineTransform();
        // The rotated original corners are turned back about the anchored centre, and the first of
        // them becomes the new top-left.
        at.rotate(Math.toRadians(-layer.getLayerRotation()), transx, transy);
        at.transform(rpts, 0, spts, 0, 4);
        dx = spts[0];
        dy = spts[1];
      }
    } else {
      // Unrotated: centre alignment keeps the horizontal centre, for example x = 100, width 200,
      // new width 120 gives 140. Right alignment keeps the right edge, giving 180 in the same
      // case. Left alignment and y keep the old position.
      if (alignment == ALIGN_CENTER) {
        // if rotation isnt being done we just adjust the x box
        // y is kept constant if there are two many lines so the first
        // line is always in the same location.
        dx = dx + pos.getWidth() / 2.0 - bounds.getWidth() / 2.0;

      } else if (alignment == ALIGN_RIGHT) {
        // if rotation isnt being done we just adjust the x box
        // y is kept constant if there are two many lines so the first
        // line is always in the same location.
        dx = dx + pos.getWidth() - bounds.getWidth();
      }
    }
    Rectangle2D rect = new Rectangle2D.Double(dx, dy, dw, dh);
    layer.setLayerLocation(rect);
    lastAreaHeight = dh; // dh is bounds height...
  }

  public void showEditor() {
    // Brings fontSize in line with the current layer height so the editor starts from the size
    // actually shown.
    setMyFontSize(layer.getLayerPosition());
    new TextEditor(parent, this,
            color,
            fontFamily,
            style,
            antialias,
            fontSize,
            text,
            alignment);
  }

  public void setColor(Color c) {
    color = c;
  }

  public Color getColor() {
    return color;
  }

  public void setBorderColor(Color borderColor) {
    this.borderColor = borderColor;
  }

  /**
   * The border width is part of the text bounds, so the layer is refitted immediately.
   */
  public void setBorderSize(float bSize) {
    borderStrokeSize = bSize;
    updateFontSize();
  }

  public Color getBorderColor() {
    return borderColor;
  }

  public float getBorderSize() {
    return borderStrokeSize;
  }

  public void setStyle(int style) {
    this.style = style;
  }

  public int getStyle() {
    return style;
  }

  public void setAntialias(boolean antialias) {
    this.antialias = antialias;
  }

  public boolean getAntialias() {
    return antialias;
  }

  /**
   * Unlike the other setters, this updates the attribute map in place, so no updateString call is
   * needed for size.
   */
  public void setFontSize(float size) {
    fontSize = size;
    attributeMap.put(TextAttribute.SIZE, new Float(fontSize));
  }

  public float getFontSize() {
    return fontSize;
  }

  public void setFontFamily(String font) {
    fontFamily = font;
  }

  public String getFontFamily() {
    return fontFamily;
  }

  /**
   * Built from attributeMap, not from the plain fields.
   */
  public Font getFont() {
    return new Font(attributeMap);
  }

  public void setText(String text) {
    // An empty string becomes one space, so the outline is never built from empty text; null is
    // stored as given.
    if ("".equals(text)) {
      text = " ";
    }
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public int getTextAlignment() {
    return alignment;
  }

  public void setTextAlignment(int alignment) {
    this.alignment = alignment;
  }

  public Layer getLayer() {
    return layer;
  }

  /**
   * Stored as the Size attribute and multiplied back by the layer height when loading.
   */
  private double getSizeAsRatio() {
    return fontSize / layer.getLayerPosition().getHeight();
  }

  /**
   * Copies the settings into a new instance for another layer. setBorderSize already refits the
   * new layer before the other fields are set, so updateString and updateLayerSize run last to
   * rebuild the map and bounds from the final values.
   */
  public TextImage cloneTextImage(TextLayer newLayer) {
    TextImage ti = new TextImage(parent, newLayer, false);
    ti.setAntialias(antialias);
    ti.setBorderColor(borderColor);
    ti.setBorderSize(borderStrokeSize);
    ti.setColor(color);
    ti.setFontFamily(fontFamily);
    ti.setFontSize(fontSize);
    ti.setStyle(style);
    ti.setText(text);
    ti.setTextAlignment(alignment);
    // ensure that the attribute map, etc is setup ok
    ti.updateString();
    // ensure that the newly cloned item is setup for layersize.
    ti.updateLayerSize();
    return ti;
  }

  /**
   * After this, any method that reads text or layer will throw, so the instance must not be used
   * again.
   */
  public void flush() {
    color = null;
    fontFamily = null;
    layer = null;
    parent = null;
    text = null;
    super.flush();
  }

  /**
   * A new frame file is created only if one already exists; a new text image file is always
   * created.
   */
  public void resetFileNames() {
    if (imageFrameFile != null) {
      createImageFrameFile();
    }

    createTextImageFile();
  }

  public File getTextImageFile() {
    return imageMaskFile;
  }

  /**
   * Picks an "HR_" name from CompositeUtils in the canvas directory, retrying until no file of
   * that name exists, and stores it as imageMaskFile.
   */
  public File createTextImageFile() {
    File file = layer.getCanvas().getCanvasDir();
    file = new File(file, "HR_" + CompositeUtils.getUniqueFileName());
    while (file.exists()) {
      file = new File(file.getParentFile(), "HR_" + CompositeUtils.getUniqueFileName());
    }

    imageMaskFile = file;
    return imageMaskFile;
  }

  /**
   * The mask sits next to the text image file, with the same name plus "_mask".
   */
  public File getTextMaskFile() {
    File file = getTextImageFile();
    if (file == null) {
      file = createTextImageFile();
    }

    return new File(file.getParentFile(), file.getName() + "_mask");
  }

  /**
   * Writes the rendered text image and then the grayscale mask, each rotated with a white fill
   * when the layer is rotated. It returns true or throws.
   */
  public boolean generateTextMaskFile() throws Exception {
    boolean result = true;

    float rotation = layer.getLayerRotation();
    BufferedImage bi = generateHighResRenderedText();

    File f = getTextImageFile();
    if (f == null) {
      f = createTextImageFile();
    }
    if (rotation != 0.0f) {
      BufferedImage ri = ImageUtils.rotateImage(bi, rotation, Color.white);
      saveTextImage(ri, f);
    } else {
      saveTextImage(bi, f);
    }
    bi.flush();
    bi = null;
    bi = generateHighResRenderedMask();
    if (rotation != 0.0f) {
      BufferedImage ri = ImageUtils.rotateImage(bi, rotation, Color.white);
      saveTextImage(ri, getTextMaskFile());
    } else {
      saveTextImage(bi, getTextMaskFile());
    }
    bi.flush();
    bi = null;
    return result;

  }

  /**
   * The background takes the text colour, or the border colour when a border of at least 1 is set.
   * Pixels around the glyphs therefore match the outer edge of the text.
   */
  public BufferedImage generateHighResRenderedText() {
    Color bgColor = (borderStrokeSize < 1) ? color : borderColor;
    return generateHighResRenderedMask(bgColor,
            (Color) attributeMap.get(TextAttribute.FOREGROUND),
            borderColor,
            BufferedImage.TYPE_INT_RGB);
  }

  /**
   * Scales the shape about the origin to the area's size, then translates it by the area's origin
   * minus the original bounds origin. Only GeneralPath and Area are changed in place; other shapes
   * come back untouched.
   */
  private Shape resizeShape(Shape shape, Rectangle2D area) {

    Rectangle2D bounds = shape.getBounds2D();
    AffineTransform trans = new AffineTransform();

    double scaleW = area.getWidth() / bounds.getWidth();
    double scaleH = area.getHeight() / bounds.getHeight();
    trans.scale(scaleW, scaleH);
    if (shape instanceof GeneralPath) {
      ((GeneralPath) shape).transform(trans);
    } else if (shape instanceof Area) {
      ((Area) shape).transform(trans);
    }

    trans = new AffineTransform();

    double transX = area.getX() - bounds.getX();
    double transY = area.getY() - bounds.getY();
    trans.translate(transX, transY);
    if (shape instanceof GeneralPath) {
      ((GeneralPath) shape).transform(trans);
    } else if (shape instanceof Area) {
      ((Area) shape).transform(trans);
    }
    return shape;
  }

  /**
   * White background with black text and border. With partial opacity both become gray: opacity
   * 0.6 gives round(0.4 * 255) = 102.
   */
  public BufferedImage generateHighResRenderedMask() {
    // the opacity of the image is not used when generating RENDERED image, so we need to set the
    // desired print opacity on the mask image
    Color c = Color.black;
    if (layer.getOpacity() != 1.0) {
      int fc = Math.round((1.0f - layer.getOpacity()) * 255.0f);
      c = new Color(fc, fc, fc);
    }
    return generateHighResRenderedMask(Color.white, c, c,
            BufferedImage.TYPE_INT_RGB);
  }

  /**
   * Renders the outline at HIGH_RES_DPI into a new image of the given type, temporarily swapping
   * the foreground colour, border colour and border size. Those fields are put back afterwards.
   * attributeMap is replaced by the copy taken at the start, so it is a new map object afterwards.
   */
  public BufferedImage generateHighResRenderedMask(Color background,
          Color fontColor, Color maskBorderColor,
          int imageType) {

    // Lets modify the existing font settings without modifying
    // the original.
    Map tempMap = new HashMap(attributeMap);
    float tempFontSize = fontSize;
    double tempLastAreaHeight = lastAreaHeight;
    Color tempBorderColor = borderColor;
    float tempBorderStrokeSize = borderStrokeSize;

    double dbW = layer.getCanvas().getCanvasWidth() * LOW_RES_DPI * layer.getLayerPercentagePosition().getWidth();
    double dbH = layer.getCanvas().getCanvasHeight() * LOW_RES_DPI * layer.getLayerPercentagePosition().getHeight();

    Rectangle2D r = new Rectangle2D.Double(0, 0, dbW, dbH);

    double borderSizePerct = borderStrokeSize / layer.getCanvas().getSize().getWidth();

    BasicStroke stroke = new BasicStroke(borderStrokeSize);

    Shape textShape = getTextShape(getFont());

    Rectangle2D orgTextBounds = textShape.getBounds2D();

    // Output size in pixels: for example, canvas width 8 times 250 times a layer width fraction of
    // 0.5 gives 1000.
    dbW = layer.getCanvas().getCanvasWidth() * HIGH_RES_DPI * layer.getLayerPercentagePosition().getWidth();
    dbH = layer.getCanvas().getCanvasHeight() * HIGH_RES_DPI * layer.getLayerPercentagePosition().getHeight();

    Rectangle2D orgLayerBounds = layer.getLayerPosition();

    // Ratio of output pixels to current layer width, used to enlarge the text bounds by the same
    // factor.
    double scale = dbW / orgLayerBounds.getWidth();

    Rectangle2D newBounds = new Rectangle2D.Double(
            scale * orgTextBounds.getX(),
            scale * orgTextBounds.getY(),
            scale * orgTextBounds.getWidth(),
            scale * orgTextBounds.getHeight());

    // Keeps the border's share of the canvas width at the new resolution.
    borderStrokeSize = (float) (layer.getCanvas().getCanvasWidth() * HIGH_RES_DPI * borderSizePerct);
    stroke = new BasicStroke(borderStrokeSize);
    r = new Rectangle2D.Double(0, 0, dbW, dbH);

    textShape = resizeShape(textShape, newBounds);

    this.attributeMap.remove(TextAttribute.FOREGROUND);
    attributeMap.put(TextAttribute.FOREGROUND, fontColor);

    borderColor = maskBorderColor;

    BufferedImage bi = new BufferedImage(
            (int) Math.round(r.getWidth() + r.getX()),
            (int) Math.round(r.getHeight() + r.getY()), imageType);

    Graphics2D g2 = bi.createGraphics();

    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
            RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
            RenderingHints.VALUE_FRACTIONALMETRICS_ON);

    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    g2.setBackground(background);
    // Fills the whole image with the background before the text is drawn.
    g2.clearRect(0, 0, bi.getWidth(), bi.getHeight());

    // paintText places the outline from its own bounds, so the text lands inset by the padding
    // from the image's top-left.
    paintText(g2, r, stroke, textShape);
    g2.dispose();
    g2 = null;

    // reset to the old settings...
    attributeMap = tempMap;
    fontSize = tempFontSize;

    lastAreaHeight = tempLastAreaHeight;
    borderColor = tempBorderColor;
    borderStrokeSize = tempBorderStrokeSize;

    return bi;
  }

  /**
   * Saved as JPEG at quality 0.95 whatever the file name.
   */
  private void saveTextImage(BufferedImage img, File f) throws Exception {
    ImageUtils.saveJPEG(img, f, 0.95f);
  }

  /**
   * Writes the Text, TextMaskFile and Border elements that the Element constructor reads back.
   * Size is stored as a ratio of layer height, and the border as both an absolute value and a
   * percentage of canvas width.
   */
  public void appendXML(Document doc, Element parentElem, boolean appendImages,
          boolean appendLabOrderInfo) throws ParserConfigurationException, IOException {
    // set the text value
    Element elem = doc.createElement("Text");
    elem.appendChild(doc.createTextNode((text == null) ? "" : text));
    parentElem.appendChild(elem);

    // set the attributes for the text
    elem.setAttribute("Font", (fontFamily == null) ? "" : fontFamily);
    elem.setAttribute("Antialias", String.valueOf(antialias));
    elem.setAttribute("Style", String.valueOf(style));
    elem.setAttribute("Size", String.valueOf(getSizeAsRatio()));
    elem.setAttribute("ColorR", String.valueOf(color.getRed()));
    elem.setAttribute("ColorG", String.valueOf(color.getGreen()));
    elem.setAttribute("ColorB", String.valueOf(color.getBlue()));
    elem.setAttribute("Alignment", String.valueOf(alignment));

    // create an image element with the filename as the parameter
    elem = doc.createElement("TextMaskFile");
    File f = getTextImageFile();
    // Written as an absolute path; the loader keeps only its file name inside the canvas
    // directory.
    elem.appendChild(doc.createTextNode((f == null) ? "" : f.getAbsolutePath()));
    parentElem.appendChild(elem);

    // create a border element with the border size and its percentage of the canvas width
    Element sElem = doc.createElement("Border");

    parentElem.appendChild(sElem);
    sElem.appendChild(doc.createTextNode(String.valueOf(borderStrokeSize)));
    sElem.setAttribute("ColorR", String.valueOf(borderColor.getRed()));
    sElem.setAttribute("ColorG", String.valueOf(borderColor.getGreen()));
    sElem.setAttribute("ColorB", String.valueOf(borderColor.getBlue()));
    // The constructor uses this percentage in place of the absolute size when high-res or a canvas
    // maximum dimension applies.
    sElem.setAttribute("BorderPercent",
            String.valueOf((borderStrokeSize / layer.getCanvas().getSize().getWidth())));
  }
}
