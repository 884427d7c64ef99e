/*
 * Shows the low-resolution image of an ImageData, chosen by a CropSet, in a Swing panel, with a
 * Cropper drawn over it that also receives the panel's mouse events. The drawn image is cached in
 * bImage. setImage, updateSize and updateImage drop the cache, and the next paint reloads it and
 * records the target size in dimImageSize. Paint may then start a background thread that rescales
 * or sepia-tones the image and swaps it in under the panel's lock before repainting. The panel's
 * size comes either from a positive zoom applied to the image's low-res dimension or from the
 * parent's size less its insets and a border.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.projectionsales.ProjectionSalesDesigner;
import com.torberel.client.registration.Registration;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ImageDisplay extends JPanel
{
    /**
     * Pixels taken off the available width and height, both when sizing the panel and when fitting
     * the image; 4 by default and 10 when isMac and isV3 are both set.
     */
    private int border = 4;

    private MyScaleThread scaleThread = null;

    private Dimension dimImageSize = null;

    /**
     * A null value makes the next paint reload the image; the scale thread replaces this while
     * holding the panel's monitor.
     */
    public BufferedImage bImage = null;
    
    /**
     * When false, paint neither loads nor draws the image.
     */
    public boolean bDrawImage = true;

    /**
     * Any value not above zero makes updateSize fit the parent; the scale thread also treats
     * exactly 1 as no rescaling.
     */
    private float zoom = -1;

    private Cropper cropper1 = null;

    private boolean bClip = false;

    private JComponent parent = null;

    private ImageData iData = null;
    
    private CropSet cSet = null;
    
    private TemplateDesigner templateDesigner = null;

    public ImageDisplay(JComponent parentComp)
    {
        this(null, parentComp);
    }
    
    public ImageDisplay(TemplateDesigner td, JComponent parentComp)
    {
        this.parent = parentComp;

        if (SystemPreferences.isMac && SystemPreferences.isV3) {
            border = 10;
        }
        
        this.templateDesigner = td;
    }

    /**
     * The previous cropper's listeners are removed first so that only one cropper reacts to mouse
     * input.
     */
    public void setImage(ImageData iData, CropSet cSet)
    {
        this.iData = iData;
        this.cSet = cSet;

        if (this.cropper1 != null) {
            removeMouseListener(cropper1);
            removeMouseMotionListener(cropper1);
        }

        this.cropper1 = new Cropper(iData, cSet, this);
        addMouseListener(cropper1);
        addMouseMotionListener(cropper1);

        killBImage();

        repaint();
    }

    public Cropper getCropper()
    {
        return cropper1;
    }

    public void zoom(float value)
    {
        zoom = value;
        updateSize();
    }

    /**
     * With zoom 0.5 and an 800x600 low-res dimension the panel becomes 400x300; otherwise a
     * 500x400 parent with insets of 2 on every side and border 4 becomes 492x392. Either way the
     * cached image is dropped, so the next paint loads it for the new size.
     */
    public void updateSize()
    {
        if (zoom > 0 && iData != null) {
            Dimension dim = iData.getLowResDimension();
            dim = new Dimension((int)(dim.getWidth() * zoom), (int)(dim.getHeight() * zoom));
            setPreferredSize(dim);
            setSize(dim);
            setMaximumSize(dim);

            killBImage();
        } else {
            Dimension dim = parent.getSize();
            Insets i = parent.getInsets();
            dim.width = dim.width - i.left - i.right - border;
            dim.height = dim.height - i.top - i.bottom - border;

            setPreferredSize(dim);
            setSize(dim);
            setMaximumSize(dim);

            killBImage();
        }
        // The cropper is kept, so paint draws the resized image with it.
    }

    public void updateImage()
    {
        killBImage();
        repaint();
    }

    public float getZoom()
    {
        return zoom;
    }
    
    public void setClip(boolean tf)
    {
        bClip = tf;
    }
    
    public boolean isClipped()
    {
        return bClip;
    }
    
    public TemplateDesigner getTemplateDesigner()
    {
        return templateDesigner;
    }
    
    public void paint(Graphics g)
    {
        super.paint(g);

        if (bImage == null && bDrawImage && iData != null) {
            // Stopping the running scale thread under the same lock it uses for its swap means its
            // result is thrown away rather than overwriting the image loaded here.
            synchronized (this) {
                if (scaleThread != null) {
                    scaleThread.stopMe = true;
                    scaleThread.stopThread();
                }

                bImage = getLowResImage();
                dimImageSize = getCurrentImageDim();
            }

            // This reads cSet, which setImage always assigns together with iData.
            if (!SystemPreferences.isMac || (cSet.isBlackAndWhite() || cSet.isSepia())) {
                this.scaleThread = new MyScaleThread(ImageDisplay.this);
                scaleThread.setPriority(Thread.MIN_PRIORITY);

                scaleThread.start();
            }
        }

        if (bImage != null && bDrawImage && cropper1 != null) {
            // Draws on a copy of the Graphics so the translation does not carry over. With a panel
            // 500 wide and an image 400 wide, w is 50 and the origin shifts to 52; the cropper is
            // drawn before the image.
            if (bClip) {
                Graphics2D g2 = (Graphics2D)g.create();

                int w = (getSize().width - dimImageSize.width) / 2;
                w = (w < 0) ? 0 : w;
                
                g2.translate(2 + w, 2);

                cropper1.paintCropper(g2);
                
                g2.drawImage(bImage, 1, 1, dimImageSize.width, dimImageSize.height, this);

                g2.dispose();
                g2 = null;
            } else {
                // Translates g itself for the rest of this call and draws the cropper over the
                // image.
                g.translate(getTranslateX(), getTranslateY());

                g.drawImage(bImage, 0, 0, dimImageSize.width, dimImageSize.height, null);

                cropper1.paintCropper((Graphics2D)g);
            }
        }
    }

    /**
     * Centres the image horizontally and clamps at zero when the image is wider than the panel. A
     * 500 panel with a 400 image gives 53; a 600 image gives 3. dimImageSize must already be set
     * by paint.
     */
    public int getTranslateX()
    {
        int x = (getSize().width - dimImageSize.width) / 2;
        x = (x < 0) ? 0 : x;
        return 3 + x;
    }
    
    public int getTranslateY()
    {
        return 3;
    }

    /**
     * Chooses the regular or the demo low-res image from the build flags and registration checks,
     * and within either takes the black-and-white variant when the crop set asks for it.
     */
    private BufferedImage getLowResImage()
    {
        if ((ImageMain.IS_DSLP && (Registration.isProductRegistered("LP Digital Studio V5"))) || (ImageMain.IS_STAND_ALONE_CIS && (Registration.isProductRegistered("LP Production Studio"))) || ((templateDesigner instanceof ProjectionSalesDesigner) && Registration.isProductRegistered("LP Projection Studio"))) {
            if (cSet.isBlackAndWhite()) {
                return iData.getLowResImageBW();
            } else {
                return iData.getLowResImage();
            }
        } else {
            if (cSet.isBlackAndWhite()) {
                return iData.getLowResDemoImageBW();
            } else {
                return iData.getLowResDemoImage();
            }
        }
    }

    private Dimension getCurrentImageDim()
    {
        if (iData == null) {
            return null;
        }
        // Asks iData for the image's dimension within the panel's size less the border.
        return iData.getDimension(new Dimension(getSize().width - border, getSize().height - border));
    }

    public Dimension getImageDimension()
    {
        return dimImageSize;
    }

    /**
     * Always reports zero insets, whatever Swing border is set on the panel.
     */
    public Insets getInsets()
    {
        return new Insets(0, 0, 0, 0);
    }

    public Insets getInsets(Insets i)
    {
        return getInsets();
    }

    /**
     * Does nothing when no image is cached; otherwise it releases the image's resources, clears
     * the cache and requests garbage collection.
     */
    public void killBImage()
    {
        if (bImage != null) {
            bImage.flush();
            bImage = null;
            System.gc();
        }
    }

    private static class MyScaleThread extends Thread
    {
        /**
         * Volatile, so a stop set from the painting thread is seen here; it is checked under the
         * panel's lock just before the swap.
         */
        public volatile boolean stopMe;
        
        final ImageDisplay display;

        private MyScaleThread(ImageDisplay display)
        {
            this.display = display;
            this.stopMe = false;
        }

        public void run()
        {
            if (display.bImage == null) {
                return;
            }

            try {
                // The scale factor is the larger target side over the larger image side: a 400x300
                // target and an 800x600 image give 0.5.
                double maxS = Math.max(display.dimImageSize.getWidth(), display.dimImageSize.getHeight());
                double maxI = Math.max(display.bImage.getWidth(), display.bImage.getHeight());

                BufferedImage bi = null;
                if (SystemPreferences.isMac || display.zoom == 1) {
                    bi = display.bImage;
                } else {
                    bi = ImageUtils.scaleImage(display.bImage, maxS / maxI);
                }
                
                if (display.cSet.isSepia()) {
                    bi = ImageUtils.toSepia(bi);
                }

                synchronized (display) {
                    if (stopMe) {
                        return;
                    }

                    display.killBImage();
                    display.bImage = bi;

                    // Rewrites the existing dimImageSize in place to the scaled image's real size,
                    // so paint draws it at 1:1.
                    if (!SystemPreferences.isMac && display.zoom != 1) {
                        display.dimImageSize.width = bi.getWidth();
                        display.dimImageSize.height = bi.getHeight();
                    }
                }

                display.repaint();
            } catch (OutOfMemoryError e) {
                if (display.templateDesigner != null) {
                    display.templateDesigner.showOutOfMemoryError();
                }
            }
        }

        public void stopThread()
        {
            stopMe = true;
        }
    }
}
