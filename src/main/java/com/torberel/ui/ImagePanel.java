/*
 * Component that draws a BufferedImage centred, or a bold centred message while no image is set.
 * Each paint sets the minimum and preferred size to the image size and revalidates, so an
 * enclosing scroll pane can scroll over a large image. main is a demo that loads a file, makes a
 * copy scaled so its longer side is 250, and toggles between the two versions with a button.
 */
package com.torberel.ui;

import com.torberel.utils.ImageUtils;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ImagePanel extends JComponent {    
  private BufferedImage image=null;
  private String message;
  public void setImage(BufferedImage img)
  {
    // The previous image is flushed before it is replaced.
    if(image != null) {
      image.flush();
      image=null;
    }
    image=img;
    repaint();
  }
  public void setSizes() {
    // Requires an image to be set; a null image throws here.
    Dimension dim = new Dimension(image.getWidth(null),image.getHeight(null));
    setMinimumSize(dim);
    setPreferredSize(dim);
  }
  public void paint(Graphics g)
  {
    super.paint(g);
    Dimension dim = null;
    if(image!=null)
    {
      dim = getSize();
      // Centres the image; the image half uses integer division, for example a 500-high panel and
      // a 301-high image give 250 - 150 = 100.
      int y=(int)Math.round(dim.getHeight()/2 - image.getHeight(null)/2);
      int x=(int)Math.round(dim.getWidth()/2 - image.getWidth(null)/2);
      dim = new Dimension(image.getWidth(null),image.getHeight(null));
      this.setMinimumSize(dim);
      this.setPreferredSize(dim);
      g.drawImage(image,x,y,null);
    } 
    else  {
      paintMessage(g);
    }
    // Revalidates on every paint so the size just set reaches the parent layout.
    this.revalidate();
  }
  private void paintMessage(Graphics g)  {
    Graphics2D g2 = (Graphics2D) g;
    g2.setPaint(Color.BLACK);
    Font f = new Font("Serif", Font.BOLD, 18);
    g2.setFont(f);
    String message = getMessage();
    FontRenderContext context = g2.getFontRenderContext();
    Rectangle2D bounds = f.getStringBounds(message, context);
    double x = (this.getWidth() - bounds.getWidth()) / 2;
    double y = (this.getHeight() - bounds.getHeight()) / 2;
    // getY of the string bounds is the negative ascent above the baseline, so the baseline is the
    // top of the centred box plus the ascent, for example 238 + 18 = 256.
    double ascent = -bounds.getY();
    double baseY = y + ascent;
    g2.drawString(message, (int)x, (int)baseY);
  }
  private String getMessage()  { 
    // A null message paints as an empty string.
    return (message==null) ? "" : message;    
  }
  public void setMessage(String msg) {
    message = msg;    
  }
  
  public static void main(String[] args) throws InterruptedException, OutOfMemoryError, IOException, RuntimeException {
    JFrame f = new JFrame();
    f.setSize(500,500);
    JPanel p = new JPanel();    
    p.setLayout(new TableLayout(new double[][]{{TableLayout.FILL},{TableLayout.FILL,TableLayout.PREFERRED}}));
    ImagePanel imagePanel = new ImagePanel();
    BufferedImage im = ImageUtils.getImage(new File("D:\\scroll\\rect.jpg"));
    Dimension imgDim = new Dimension(im.getWidth(null),im.getHeight(null));
    Dimension dim = new Dimension(250,250);
    // Scales by the longer side, for example 1000x500 gives 250/1000 = 0.25, which is 250x125.
    double scale=(imgDim.getWidth() > imgDim.getHeight()) ? (double)dim.getWidth()/imgDim.getWidth() : 
      (double)dim.getHeight()/imgDim.getHeight();
    BufferedImage scaled = ImageUtils.scaleImage(im,scale);   
    final JButton b = new JButton("Scale");
    JPanel pp = new JPanel();
    pp.add(b);
    imagePanel.setMessage("Reading image");
    p.add(new JScrollPane(imagePanel),"0,0");
    p.add(pp,"0,1");
    b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        // The button's own text holds the toggle state.
        if(b.getText().equals("Scale")) {
          b.setText("Fit");
          imagePanel.setImage(scaled);          
        }
        else {
          b.setText("Scale");
          imagePanel.setImage(im);
        }
      }
    });
    f.setContentPane(p);
    f.setVisible(true);
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    Thread.sleep(5000);    
    // After five seconds the full-size image replaces the message, whatever the button state.
    imagePanel.setImage(im);
  }
}
