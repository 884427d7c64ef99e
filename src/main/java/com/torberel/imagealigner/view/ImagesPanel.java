/*
 * Paints the area below the light table in the preference background colour and, while too few
 * images are present, a centred hint text. The light table is set through setLightTable, and its
 * height marks where the fill starts.
 */
package com.torberel.imagealigner.view;

import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

public class ImagesPanel extends JPanel {

   ImageAlignerLightTable lightTable;

   Color color = new Color(SystemPreferences.getLightTableBackgroundColor());
   private String message = "Drag images here";
   /**
    * The hint shows while the image count is at most this, so the default of 1 covers zero or one
    * image.
    */
   private int maxImagesToShowMessage = 1;

   public void paintComponent(Graphics g) {

      super.paintComponent(g);
      Graphics2D g2 = (Graphics2D) g;
      g2.setPaint(color);

      // For a 400-pixel-high panel with a 150-pixel table, the fill starts at y=150 and is 250
      // high.
      int lightTableY = lightTable.getHeight();
      Dimension d = getSize();

      int x = 0;
      int y = lightTableY > 0 ? lightTableY : 0;
      int width = d.width;
      int hight = d.height - lightTableY;
      g2.fillRect(x, y, width, hight);

      // Display the message if there are not enough images.
      if (paintMessage()) {
         g2.setPaint(Color.WHITE);
         Font f = new Font("Serif", Font.BOLD, 25);
         g2.setFont(f);

         FontRenderContext context = g2.getFontRenderContext();

         Rectangle2D bounds = f.getStringBounds(message, context);

         // Centres the text in the whole panel: 300 wide with 200-pixel text gives x=50. The
         // baseline is the box top plus the ascent, which is -bounds.getY().
         double x2 = (getWidth() - bounds.getWidth()) / 2;
         double y2 = (getHeight() - bounds.getHeight()) / 2;

         double ascent = -bounds.getY();
         double baseY = y2 + ascent;

         g2.drawString(message, (int) x2, (int) baseY);
      }
   }

   public ImageAlignerLightTable getLightTable() {
      return lightTable;
   }

   public void setMessageProperties(String message, int maxImages) {
      this.message = message;
      this.maxImagesToShowMessage = maxImages;
   }

   public void setLightTable(ImageAlignerLightTable lightTable) {
      this.lightTable = lightTable;
   }

   /**
    * True with no light table, a null image list, or a count at or below the threshold.
    */
   boolean paintMessage() {
      if (lightTable == null ||
         lightTable.getAllImages() == null ||
         lightTable.getAllImages().size() <= maxImagesToShowMessage)
         return true;
      return false;
   }
}
