/*
 * Shows one image full screen on the projection display so that it appears at the physical size of
 * a chosen print size, and records how many prints of that size the current order holds. init
 * builds the parts in a fixed order: sizes combo, option and template panels, canvas, then the
 * first image. From then on, setProjectionImage and setProjectionSize do most of the work. They
 * swap the crop set shown in the single image area and compute the pixel rectangle from the
 * projector settings. They also drop crops that the order does not use. The settingSizes and
 * settingQty flags mark changes made by code, so the combo and document listeners do not act on
 * them as user input.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageEditor;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.JavaFuncs;
import com.torberel.client.Order;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.FullScreenDesignerWindow;
import com.torberel.client.album.flush.ImageArea;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.registration.Registration;
import com.torberel.ui.LPComboBox;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.PriceList;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.SystemUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import layout.TableLayout;

public class FullScreenProjection extends FullScreenDesignerWindow implements DocumentListener, FocusListener, MouseListener {
   public static final Color BACKGROUND_COLOR = Color.black;
   public static final Color FOREGROUND_COLOR = Color.white;
   private static final int SHOW_NONE = 0;
   private static final int SHOW_OPTION_PANEL = 1;
   private static final int SHOW_TEMPLATE_PANEL = 2;
   public static final int ORIENTATION_HORIZONTAL = 0;
   public static final int ORIENTATION_VERTICAL = 1;
   private static final int OPTION_PANEL_HEIGHT = 30;
   /**
    * Height in pixels of the bottom row when the template panel is shown; the Mac value is larger.
    */
   private static final int TEMPLATE_PANEL_HEIGHT = SystemPreferences.isMac ? 220 : 205;
   /**
    * Number of decimals kept when the display percentage is rounded, so 83.4 shows as 83.
    */
   private static final int PCT_PRECISION = 0;
   /**
    * Outer margin in pixels used by buildDisplay; the row under the frame is twice this.
    */
   private static final int LAYOUT_BUFFER_SIZE = 10;
   public static final String PROJECTION_TITLE = "Projection Sales Tool";
   /**
    * The one layer on the canvas; it holds the image area whose crop set is projected.
    */
   private Layer currentLayer;
   private ImageData currentImage;
   private ImageSize currentSize;
   private ProjectionLightTablePanel lightTable;
   private ProjectionSettings projSettings;
   private JPanel optionPanel;
   private JPanel templatePanel;
   private LPComboBox jcbSizes;
   private JLabel jlPercent;
   private JLabel jlImageName;
   private JTextField jtOrder;
   private Order currentOrder;
   /**
    * One of SHOW_NONE, SHOW_OPTION_PANEL or SHOW_TEMPLATE_PANEL; rebuildDisplay keeps it in step
    * with the panel actually shown.
    */
   private int displayMode;
   /**
    * Mode to restore when toggleOptions leaves SHOW_NONE; -1 until the first saved rebuild.
    */
   private int lastDisplayMode;
   /**
    * True while code writes to the order field, so updateText ignores those document events.
    */
   private boolean settingQty;
   /**
    * True while code fills or selects in the sizes combo, so itemStateChanged does not start a
    * second resize.
    */
   private boolean settingSizes;
   /**
    * ORIENTATION_HORIZONTAL or ORIENTATION_VERTICAL; getProjectionRect swaps the print axes when
    * horizontal.
    */
   private int imageOrientation;

   /**
    * Only opens on the projection display device; the window content is built later by init.
    */
   public FullScreenProjection(ImageMain im) {
      super(im, ProjectionPreferences.getDisplay(ProjectionPreferences.DISPLAY_PROJECTION));
      this.displayMode = SHOW_OPTION_PANEL;
      this.lastDisplayMode = -1;
      this.settingQty = false;
      this.settingSizes = false;
   }

   public boolean isRegistered() {
      return Registration.isProductRegistered("LP Projection Studio");
   }

   protected boolean showRegistrationMessage(ImageMain frame) {
      return Registration.showProjectionStudioRegistrationMessage(frame);
   }

   /**
    * The order of steps matters. loadSizes needs td and projSettings, buildCanvas reads the combo
    * selection, setProjectionImage needs jlImageName from the option panel and sets up
    * currentLayer, and setProjectionSize needs currentLayer.
    */
   public void init() {
      if(!SystemPreferences.isMac) {
         this.setIconImage(this.imageMain1.getIconImage());
      }

      this.setBackground(BACKGROUND_COLOR);
      this.buildMenu();
      // Requires at least one selected image in the main light table, or the index 0 access fails.
      this.currentImage = this.imageMain1.getLightTablePanel().getLightTable().getSelectedImages()[0];
      this.imageOrientation = this.getDefaultOrientation(this.currentImage);
      this.td = new ProjectionSalesDesigner(this, this.imageMain1);
      this.editImage1 = new ProjectionEditImage(this, this.imageMain1);
      GraphicsDevice gd = ProjectionPreferences.getDisplay(ProjectionPreferences.DISPLAY_PROJECTION);
      this.projSettings = new ProjectionSettings(gd);
      // Whether the settings were legal is remembered so the user can be asked to adjust them
      // after the window is visible.
      boolean initSettingsLegal = this.projSettings.areValuesLegal();
      if(!initSettingsLegal) {
         this.projSettings.correctValues();
      }

      this.currentOrder = this.td.getImageMain().getProject().getOrder();
      this.templateThumbs1 = new ProjectionTemplateThumbs(this, this.imageMain1.getProject());
      this.lightTable = new ProjectionLightTablePanel(this);
      this.templatePanelCreated();
      this.jcbSizes = new LPComboBox();
      this.jcbSizes.addItemListener(this);
      this.jcbSizes.setDefaultBackground(BACKGROUND_COLOR);
      this.jcbSizes.setDefaultForeground(FOREGROUND_COLOR);
      // The first load also sets currentSize, which setProjectionImage needs for its aspect ratio.
      this.loadSizes();
      this.optionPanel = this.buildOptionPanel();
      this.templatePanel = this.buildTemplatePanel();
      this.displayMode = SHOW_OPTION_PANEL;
      this.buildDisplay(this.optionPanel, OPTION_PANEL_HEIGHT);
      this.setTitle(PROJECTION_TITLE);
      Rectangle bounds = this.getGraphicsConfiguration().getBounds();
      this.setLocation((int)bounds.getX(), (int)bounds.getY());
      this.setSize((int)bounds.getWidth(), (int)bounds.getHeight());
      // setUndecorated must be called before the frame becomes displayable, so it stays ahead of
      // setVisible.
      this.setUndecorated(true);
      this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
      this.buildCanvas();
      this.setProjectionImage(this.currentImage);
      // After the first loadSizes the selected item is the currentSize object itself, so this call
      // returns at once; setProjectionImage has already laid the frame out.
      this.setProjectionSize((ImageSize)this.jcbSizes.getSelectedItem());
      this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      this.setVisible(true);
      // Once settings are accepted, the sizes are reloaded, because the price list may have
      // changed, and the layout is forced, because the pixel scale may have changed.
      if(!initSettingsLegal) {
         String msg = "<html>In order to get images to display at the proper <p>size, you need to adjust the settings.";
         SwingUtils.showMessageLater(this, msg, "Need To Adjust Settings", JOptionPane.WARNING_MESSAGE, this.getGraphicsConfiguration().getBounds());
         if(this.projSettings.showDialog(this)) {
            this.loadSizes();
            this.setProjectionSize((ImageSize)this.jcbSizes.getSelectedItem(), true);
         }
      }

   }

   /**
    * Places the close button, the designer and a percent label in a TableLayout grid, with
    * bottomPanel in the last flexible row. A height of zero leaves the panel out. The panel is
    * still stored as lightTablePanel, and setProjectionSize reads its height, which stays 0 for a
    * panel that was never added.
    */
   protected void buildDisplay(JPanel bottomPanel, int bPanelHeight) {
      // In TableLayout, -1 means fill the remaining space and -2 means use the preferred size.
      double f = -1.0D;
      double b = LAYOUT_BUFFER_SIZE;
      double p = -2.0D;
      // Columns are margin, 16-pixel close column, fill, designer, fill, 16, margin. Rows are
      // margin, close row, fill, designer, 20-pixel percent row, fill, bottom panel, margin. So
      // the designer is centered and the fixed parts total 52 pixels across and 56 down.
      double[][] size = new double[][]{{b, 16.0D, f, p, f, 16.0D, b}, {b, 16.0D, f, p, 2.0D * b, f, bPanelHeight, b}};
      this.lightTablePanel = bottomPanel;
      JPanel jPanel = new JPanel(new TableLayout(size));
      jPanel.setBackground(BACKGROUND_COLOR);
      JButton jbClose = new JButton(SystemResources.getImageIcon("button_proj_close.gif"));
      jbClose.setBorder(BorderFactory.createEmptyBorder());
      jbClose.setBackground(BACKGROUND_COLOR);
      jbClose.setFocusable(false);
      jbClose.setActionCommand("close");
      jbClose.addActionListener(this);
      jPanel.add(jbClose, "5,1");
      jPanel.add(this.td, "3,3");
      // With no bottom panel the label starts with the size text; setProjectionSize rewrites it
      // anyway.
      String strPct = bPanelHeight == 0?this.currentSize.toString():"";
      this.jlPercent = new JLabel(strPct, SwingConstants.CENTER);
      this.jlPercent.setForeground(FOREGROUND_COLOR);
      jPanel.add(this.jlPercent, "1,4,5,4");
      if(bPanelHeight != 0) {
         jPanel.add(bottomPanel, "1,6,5,6");
      }

      this.setContentPane(jPanel);
   }

   protected void rebuildDisplay(int mode) {
      this.rebuildDisplay(mode, true);
   }

   /**
    * Any mode outside the three constants returns without changing the display or the saved modes.
    * saveLastState is false when the display is only being restored after image editing, so the
    * toggle memory is kept.
    */
   protected void rebuildDisplay(int mode, boolean saveLastState) {
      switch(mode) {
      case SHOW_NONE:
         this.buildDisplay(new JPanel(), 0);
         break;
      case SHOW_OPTION_PANEL:
         this.buildDisplay(this.optionPanel, OPTION_PANEL_HEIGHT);
         break;
      case SHOW_TEMPLATE_PANEL:
         this.buildDisplay(this.templatePanel, TEMPLATE_PANEL_HEIGHT);
         break;
      default:
         return;
      }

      // Must be read before displayMode is overwritten, or toggleOptions would restore the mode it
      // is leaving.
      if(saveLastState) {
         this.lastDisplayMode = this.displayMode;
      }

      this.displayMode = mode;
      this.setProjectionSize(this.currentSize, true);
   }

   /**
    * Builds the one-row strip with the sizes combo, the order quantity field, the options button
    * and the image name. It creates jtOrder and jlImageName, which later updates write to.
    */
   protected JPanel buildOptionPanel() {
      double p = -2.0D;
      double f = -1.0D;
      // The 0.25 column takes a quarter of the row width for the image name; the fill column
      // before it pushes the name to the right.
      double[][] size = new double[][]{{10.0D, 100.0D, 20.0D, p, 10.0D, p, 30.0D, 120.0D, f, 0.25D, 10.0D}, {f}};
      JPanel panel = new JPanel(new TableLayout(size));
      panel.setBackground(BACKGROUND_COLOR);
      panel.add(this.jcbSizes, "1,0");
      JLabel jlOrder = new JLabel("Order:", SwingConstants.RIGHT);
      jlOrder.setForeground(FOREGROUND_COLOR);
      this.jtOrder = new JTextField(5);
      this.jtOrder.setBackground(BACKGROUND_COLOR);
      this.jtOrder.setForeground(FOREGROUND_COLOR);
      this.jtOrder.setCaretColor(FOREGROUND_COLOR);
      this.jtOrder.setHorizontalAlignment(JTextField.CENTER);
      this.jtOrder.getDocument().addDocumentListener(this);
      this.jtOrder.addFocusListener(this);
      panel.add(jlOrder, "3,0");
      panel.add(this.jtOrder, "5,0");
      JButton jbOptions = new JButton(SystemResources.getImageIcon("button_proj_more_options.gif"));
      jbOptions.setBorder(BorderFactory.createEmptyBorder());
      jbOptions.setBackground(BACKGROUND_COLOR);
      jbOptions.setActionCommand("options");
      jbOptions.addActionListener(this);
      panel.add(jbOptions, "7,0");
      this.jlImageName = new JLabel(this.currentImage.getName(), SwingConstants.RIGHT);
      this.jlImageName.setForeground(FOREGROUND_COLOR);
      panel.add(this.jlImageName, "9,0");
      return panel;
   }

   /**
    * Wraps the template thumbnails and the projection light table in side tabs. Tab titles are
    * empty and the icons label them. All parts use the black background so the strip blends with
    * the projection.
    */
   public JPanel buildTemplatePanel() {
      double[][] size = new double[][]{{-1.0D}, {-1.0D}};
      JPanel pnl = new JPanel(new TableLayout(size));
      pnl.setBackground(BACKGROUND_COLOR);
      JPanel pnl2 = new JPanel(new BorderLayout());
      pnl2.add(this.lightTable, BorderLayout.CENTER);
      // tabs placed on the left side
      JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT) {
      };
      tabs.setBackground(null);
      if(!SystemPreferences.isMac) {
         tabs.addTab("", SystemResources.getImageIcon("templates_v.gif"), this.templateThumbs1);
         tabs.addTab("", SystemResources.getImageIcon("images_v.gif"), pnl2);
      } else {
         tabs.addTab("", SystemResources.getImageIcon("templates.gif"), this.templateThumbs1);
         tabs.addTab("", SystemResources.getImageIcon("images.gif"), pnl2);
      }

      tabs.setOpaque(false);
      tabs.setBackground(BACKGROUND_COLOR);
      tabs.setBackgroundAt(0, BACKGROUND_COLOR);
      tabs.setBackgroundAt(1, BACKGROUND_COLOR);
      tabs.setForegroundAt(0, BACKGROUND_COLOR);
      tabs.setForegroundAt(1, BACKGROUND_COLOR);
      this.templateThumbs1.setOpaque(true);
      this.templateThumbs1.setBackground(BACKGROUND_COLOR);
      pnl2.setOpaque(true);
      pnl2.setBackground(BACKGROUND_COLOR);
      JavaFuncs.setFocusable(tabs, false);
      pnl.add(tabs, "0,0");
      return pnl;
   }

   /**
    * The canvas starts in the size units of the selected combo item; setProjectionSize later
    * replaces its width and height with pixel values.
    */
   public void buildCanvas() {
      DigitalCanvas canvas = new ProjectionCanvas(this.td.getImageMain().getProject(), (ProjectionSalesDesigner)this.td);
      canvas.setDescription(this.currentImage.getName());
      canvas.setCanvasWidth(((ImageSize)this.jcbSizes.getSelectedItem()).getWidth());
      canvas.setCanvasHeight(((ImageSize)this.jcbSizes.getSelectedItem()).getHeight());
      this.td.setCanvas(canvas);
   }

   public void buildMenu() {
      this.editMenu = new JMenu("Edit");
      this.undoMenuItem = new JMenuItem("Undo", KeyEvent.VK_Z);
      this.redoMenuItem = new JMenuItem("Redo", KeyEvent.VK_Y);
      this.showRuler = new JCheckBoxMenuItem("Show Ruler");
      this.showLayerGuides = new JCheckBoxMenuItem("Show Layer Guide Lines");
      this.showCustomGuides = new JCheckBoxMenuItem("Show Custom Guide Lines");
      this.enableSnapToGrid = new JCheckBoxMenuItem("Enable Snap-To-Grid");
      this.addDefaultGuides = new JMenuItem("Add Default Guide Lines");
      this.viewMenu = new JMenu("View");
      this.gridMenu = new JMenu("Grid Options");
      this.zoomMenu = new JMenu("Zoom Menu");
   }

   /**
    * Shows the template strip, or returns to the option strip when false; each call is a saved
    * rebuild.
    */
   public void showTemplatePanel(boolean showPanel) {
      this.rebuildDisplay(showPanel?SHOW_TEMPLATE_PANEL:SHOW_OPTION_PANEL);
   }

   /**
    * Hides the bottom strip or brings back the strip saved in lastDisplayMode. It does nothing
    * while the settings dialog is active.
    */
   public void toggleOptions() {
      if(!this.projSettings.isDialogActive()) {
         if(this.displayMode == SHOW_NONE) {
            this.rebuildDisplay(this.lastDisplayMode);
         } else {
            this.rebuildDisplay(SHOW_NONE);
         }

      }
   }

   /**
    * Rebuilding the list fires item events, so settingSizes stays set for the whole reload. The
    * list holds new size objects. The previous selection is found again by matching toString,
    * falls back to the first entry, and is left empty when no sizes are available. currentSize is
    * set here only on the first load; afterwards setProjectionSize moves it to the selected size.
    */
   public void loadSizes() {
      this.settingSizes = true;
      this.jcbSizes.removeAllItems();
      ImageProject project = this.td.getImageMain().getProject();
      PriceList priceList = this.projSettings.getSelectedPriceList();
      ArrayList printSizes;
      // A selected price list supplies the sizes; without one, the project's print sizes are used.
      if(priceList != null) {
         printSizes = priceList.getAvailableSizesList(false);
      } else {
         printSizes = project.getAvailablePrintSizes(true);
      }

      ImageSize newCurSize = null;
      Iterator iter = printSizes.iterator();

      while(true) {
         ImageSize iSize;
         // packages are skipped, only single print sizes are offered
         do {
            if(!iter.hasNext()) {
               ImageSize selSize = newCurSize;
               if(newCurSize == null && this.jcbSizes.getItemCount() > 0) {
                  selSize = (ImageSize)this.jcbSizes.getItemAt(0);
               }

               if(this.currentSize == null) {
                  this.currentSize = selSize;
               }

               this.jcbSizes.setSelectedItem(selSize);
               this.settingSizes = false;
               return;
            }

            iSize = (ImageSize)iter.next();
         } while(iSize instanceof com.torberel.client.Package);

         if(this.currentSize != null && iSize.toString().equals(this.currentSize.toString())) {
            newCurSize = iSize;
         }

         this.jcbSizes.addItem(iSize);
      }
   }

   /**
    * Moves the projection to image while keeping the black-and-white and sepia flags of the crop
    * being replaced. The crop is fitted to the aspect ratio of currentSize, so currentSize must be
    * set before the first call.
    */
   public void setProjectionImage(ImageData image) {
      boolean isBW = false;
      boolean isSepia = false;
      CropSet cSet;
      // The first layer covers the whole canvas, since the rectangle is in fractions 0 to 1.
      if(this.currentLayer == null) {
         this.currentLayer = new Layer(this.td.getDigitalCanvas(), 0, new Rectangle2D.Double(0.0D, 0.0D, 1.0D, 1.0D), this.td.getImageMain().getProject(), BACKGROUND_COLOR);
      } else {
         // Runs while currentImage is still the outgoing image, so an unordered crop is removed
         // from that image and not from the new one.
         this.removeUnusedCrops(this.currentSize);
         if(this.currentLayer.getFirstImageArea() != null) {
            cSet = this.currentLayer.getFirstImageArea().getCropSet();
            if(cSet != null) {
               isBW = cSet.isBlackAndWhite();
               isSepia = cSet.isSepia();
            }
         }

         // The layer is taken off the canvas during the swap and added back with the new image
         // further down.
         this.td.getDigitalCanvas().removeLayer(this.currentLayer);
      }

      ImageArea iArea = this.currentLayer.getFirstImageArea();
      if(iArea == null) {
         this.currentLayer.addImageArea(new Rectangle2D.Double(0.0D, 0.0D, 1.0D, 1.0D));
         iArea = this.currentLayer.getFirstImageArea();
      }

      this.currentImage = image;
      // Picks the ordered crop for the new image at currentSize, or creates a default one, and
      // shows its quantity in the order field.
      this.updateOrderDisplay(isBW, isSepia);
      int oldCropType = iArea.getCropSet().getCropType();
      // dbAR first holds the width and is then turned into a ratio. For an 8 by 10 size the short
      // side is 8 and the long side 10, giving 0.8; if the previous crop was HORIZONTAL it becomes
      // 1.25.
      double dbAR = this.currentSize.getWidth();
      double height = this.currentSize.getHeight();
      double shortSide = 0.0D;
      double longSide = 0.0D;
      if(dbAR > height) {
         shortSide = height;
         longSide = dbAR;
      } else if(height > dbAR) {
         shortSide = dbAR;
         longSide = height;
      } else {
         shortSide = dbAR;
         longSide = height;
      }

      dbAR = shortSide / longSide;
      if(oldCropType == CropSet.HORIZONTAL) {
         dbAR = longSide / shortSide;
      }

      cSet = this.currentImage.getFirstCropSet();
      ImageOrder.Qty qty = this.getFirstPosQty(this.currentSize);
      // Drops the crop just placed by updateOrderDisplay from the image's saved list again unless
      // the order uses it at this size.
      this.removeUnusedCrops(this.currentSize);
      iArea.setImageData(this.currentImage);
      if(cSet != null) {
         // The crop set ordered for this size stays, as the Order field shows its quantity.
         CropSet fitCropSet = qty != null ? qty.cSet : this.currentImage.createCropSet(cSet, dbAR, true);
         this.removeUnusedCrops(this.currentSize);
         iArea.setCropSet(fitCropSet);
      }

      // Adding the layer back makes the canvas draw the new image; the forced resize then updates
      // layout, order display and side panels.
      this.td.getDigitalCanvas().addLayer(this.currentLayer);
      ((ProjectionSalesDesigner)this.td).setWindowTitle(image.getName());
      this.jlImageName.setText(image.getName());
      if(this.currentSize != null) {
         this.setProjectionSize(this.currentSize, true);
      }

   }

   public void setProjectionImage(ImageData image, Layer layer) {
      this.setProjectionLayer(layer);
      this.setProjectionImage(image);
   }

   public void setProjectionSize(ImageSize size) {
      this.setProjectionSize(size, false);
   }

   /**
    * Sizes and centers the designer so a print of size shows at physical size, shrinking it when
    * it does not fit, and updates the percent label. The check is by identity, so a different
    * object with the same text still counts as a change. When the size changes, the order display
    * moves to the crop for the new size.
    */
   public synchronized void setProjectionSize(ImageSize size, boolean forceUpdate) {
      if(this.currentSize != size || forceUpdate) {
         this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
         boolean isBW = false;
         boolean isSepia = false;
         ImageArea iArea = this.currentLayer.getFirstImageArea();
         if(iArea != null) {
            // Any scaling still running for the old size is stopped before the area is resized.
            iArea.killScaleThread();
            if(iArea.getCropSet() != null) {
               isBW = iArea.getCropSet().isBlackAndWhite();
               isSepia = iArea.getCropSet().isSepia();
            }
         }

         double ltPanelHeight = this.lightTablePanel.getHeight();
         // space left after the layout borders and the close button row/columns
         double width = this.getWidth() - 20 - 32;
         // The 20 and 40 are the margins, the 32 and 16 the close-button column and row. A 1920 by
         // 1080 window with the 30-pixel option strip leaves 1868 by 994.
         double height = this.getHeight() - ltPanelHeight - 40.0D - 16.0D;
         Rectangle2D newPos = this.getProjectionRect(size, width, height);
         Rectangle2D bounds = new Rectangle2D.Double(this.getX(), this.getY(), width, height);
         // newPos is changed in place to the fitted rectangle; actualPct is 1 when it already
         // fits.
         double actualPct = this.fitProjectionRect(newPos, bounds);
         double displayPct = SystemUtils.roundDouble(actualPct * 100.0D, PCT_PRECISION);
         String strPct = "";
         // With no bottom strip the label names the size, and the percentage follows only when the
         // print is shown smaller than life. At 0.834 the label reads the size, a comma and 83%.
         if(ltPanelHeight == 0.0D) {
            strPct = strPct + size;
            if(displayPct < 100.0D) {
               strPct = strPct + ", ";
            }
         }

         if(displayPct < 100.0D) {
            strPct = strPct + String.valueOf((int)displayPct) + "%";
         }

         this.jlPercent.setText(strPct);
         this.td.setPreferredSize(new Dimension((int)newPos.getWidth(), (int)newPos.getHeight()));
         this.td.setSize(new Dimension((int)newPos.getWidth(), (int)newPos.getHeight()));
         this.td.setLocation((int)newPos.getX(), (int)newPos.getY());
         this.td.getDigitalCanvas().setCanvasWidth(newPos.getWidth());
         this.td.getDigitalCanvas().setCanvasHeight(newPos.getHeight());
         this.validate();
         this.repaint();
         this.td.revalidateCanvasSize();
         // The old crop is removed while currentSize still names the old size, so the quantity
         // check uses the size the crop belonged to.
         if(size != this.currentSize) {
            this.removeUnusedCrops(this.currentSize);
            this.updateOrderDisplay(size, isBW, isSepia);
            this.updateImageEditor();
            this.currentSize = size;
         }

         ((ProjectionTemplateThumbs)this.templateThumbs1).updateState(size);
         this.lightTable.updateState(size);
         // The guard stops the selection below from firing a second resize through
         // itemStateChanged.
         this.settingSizes = true;
         this.jcbSizes.setSelectedItem(size);
         this.settingSizes = false;
         this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
   }

   /**
    * Returns false when there is no layer, image area or crop set; isSepia works the same way.
    */
   public boolean isBW() {
      boolean isBW = false;
      if(this.currentLayer != null && this.currentLayer.getFirstImageArea() != null) {
         CropSet cSet = this.currentLayer.getFirstImageArea().getCropSet();
         if(cSet != null) {
            isBW = cSet.isBlackAndWhite();
         }
      }

      return isBW;
   }

   public boolean isSepia() {
      boolean isSepia = false;
      if(this.currentLayer != null && this.currentLayer.getFirstImageArea() != null) {
         CropSet cSet = this.currentLayer.getFirstImageArea().getCropSet();
         if(cSet != null) {
            isSepia = cSet.isSepia();
         }
      }

      return isSepia;
   }

   /**
    * Classifies the designer's original canvas aspect ratio: above 1 is HORIZONTAL, below 1
    * VERTICAL, exactly 1 SQUARE, so 1.5 gives HORIZONTAL.
    */
   protected int getCropType() {
      double dbAR = ((ProjectionSalesDesigner)this.td).getOriginalCanvasAR();
      int cropType;
      if(dbAR > 1.0D) {
         cropType = CropSet.HORIZONTAL;
      } else if(dbAR < 1.0D) {
         cropType = CropSet.VERTICAL;
      } else {
         cropType = CropSet.SQUARE;
      }

      return cropType;
   }

   /**
    * Same rule on the image's own aspect ratio; 0.67 gives VERTICAL.
    */
   protected int getCropType(ImageData image) {
      double dbAR = image.getAspectRatio();
      int cropType;
      if(dbAR > 1.0D) {
         cropType = CropSet.HORIZONTAL;
      } else if(dbAR < 1.0D) {
         cropType = CropSet.VERTICAL;
      } else {
         cropType = CropSet.SQUARE;
      }

      return cropType;
   }

   /**
    * A square image, ratio exactly 1, counts as horizontal.
    */
   protected int getDefaultOrientation(ImageData iData) {
      return iData.getAspectRatio() >= 1.0D?ORIENTATION_HORIZONTAL:ORIENTATION_VERTICAL;
   }

   public int getOrientation() {
      return this.imageOrientation;
   }

   /**
    * Ignores unknown values and the current one; a change forces a resize, because
    * getProjectionRect swaps axes by orientation.
    */
   public void setOrientation(int orientation) {
      if(orientation != this.imageOrientation && (orientation == ORIENTATION_HORIZONTAL || orientation == ORIENTATION_VERTICAL)) {
         this.imageOrientation = orientation;
         this.setProjectionSize(this.currentSize, true);
      }

   }

   /**
    * Converts the print size to pixels using the projector's resolution per unit of projected
    * area, and centers it in the display space. For a vertical 8 by 10 size, area 40 by 30 and
    * resolution 1000 by 750, it gives 200 by 250 pixels at 834, 372 in a 1868 by 994 space.
    * Horizontal gives 250 by 200.
    */
   protected Rectangle2D getProjectionRect(ImageSize size, double displayWidth, double displayHeight) {
      Rectangle2D layerLoc = this.currentLayer.getLayerPercentagePosition();
      double layerWidth = layerLoc.getWidth();
      double layerHeight = layerLoc.getHeight();
      // A zero, negative or NaN layer fraction is treated as the full canvas, so the reciprocal
      // below stays finite.
      if(layerWidth <= 0.0D || Double.isNaN(layerWidth)) {
         layerWidth = 1.0D;
      }

      if(layerHeight <= 0.0D || Double.isNaN(layerHeight)) {
         layerHeight = 1.0D;
      }

      // Scales by the reciprocal of the layer's share of the canvas; a layer covering half the
      // width doubles the width, so the layer itself keeps the print size.
      double extraWidth = 1.0D / layerWidth;
      double extraHeight = 1.0D / layerHeight;
      double width;
      double height;
      double xPos;
      double yPos;
      if(this.imageOrientation == ORIENTATION_HORIZONTAL) {
         width = size.getHeight() / this.projSettings.getAreaHeight() * this.projSettings.getResolutionHeight() * extraWidth;
         height = size.getWidth() / this.projSettings.getAreaWidth() * this.projSettings.getResolutionWidth() * extraHeight;
         xPos = (displayWidth - width) / 2.0D;
         yPos = (displayHeight - height) / 2.0D;
      } else {
         width = size.getWidth() / this.projSettings.getAreaWidth() * this.projSettings.getResolutionWidth() * extraWidth;
         height = size.getHeight() / this.projSettings.getAreaHeight() * this.projSettings.getResolutionHeight() * extraHeight;
         xPos = (displayWidth - width) / 2.0D;
         yPos = (displayHeight - height) / 2.0D;
      }

      return new Rectangle2D.Double(xPos, yPos, width, height);
   }

   /**
    * Shrinks rect in place, keeping its aspect ratio, until it fits bounds and is centered there.
    * Returns the scale used, never above 1. A 1200 by 900 rect in 1000 by 800 bounds gets
    * min(0.833, 0.889) = 0.833 and becomes 1000 by 750, 25 pixels below the top of bounds.
    */
   public double fitProjectionRect(Rectangle2D rect, Rectangle2D bounds) {
      double displayPct = 1.0D;
      if(rect.getX() < bounds.getX() || rect.getX() + rect.getWidth() > bounds.getX() + bounds.getWidth() || rect.getY() < bounds.getY() || rect.getY() + rect.getHeight() > bounds.getY() + bounds.getHeight()) {
         double widthPct = bounds.getWidth() / rect.getWidth();
         double heightPct = bounds.getHeight() / rect.getHeight();
         // Only shrinking is done; a rect that fits is left unchanged with 1.
         displayPct = Math.min(displayPct, Math.min(widthPct, heightPct));
         double width = rect.getWidth() * displayPct;
         double height = rect.getHeight() * displayPct;
         rect.setRect(bounds.getX() + (bounds.getWidth() - width) / 2.0D, bounds.getY() + (bounds.getHeight() - height) / 2.0D, width, height);
      }

      return displayPct;
   }

   /**
    * Black-and-white and sepia exclude each other, so turning one on clears the other before the
    * image is reloaded with the new flags. Both methods require an image area with a crop set.
    */
   public void enableBW(boolean enable, Object src) {
      ImageArea iArea = this.currentLayer.getFirstImageArea();
      CropSet cSet = iArea.getCropSet();
      if(enable && cSet.isSepia()) {
         cSet.setIsSepia(false);
      }

      cSet.setIsBlackAndWhite(enable);
      this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      iArea.reloadImage();
      // src is the panel that made the change; it is skipped so its own buttons are not set back.
      this.updatePanelButtons(cSet, src);
      this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
   }

   public void enableSepia(boolean enable, Object src) {
      ImageArea iArea = this.currentLayer.getFirstImageArea();
      CropSet cSet = iArea.getCropSet();
      if(enable && cSet.isBlackAndWhite()) {
         cSet.setIsBlackAndWhite(false);
      }

      cSet.setIsSepia(enable);
      this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      iArea.reloadImage();
      this.updatePanelButtons(cSet, src);
      this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
   }

   /**
    * Pushes the crop's colour flags to the template thumbnails and the light table, except the one
    * that is src.
    */
   private void updatePanelButtons(CropSet cSet, Object src) {
      if(src != this.templateThumbs1) {
         ((ProjectionTemplateThumbs)this.templateThumbs1).updateState(cSet.isBlackAndWhite(), cSet.isSepia());
      }

      if(src != this.lightTable) {
         this.lightTable.updateState(cSet.isBlackAndWhite(), cSet.isSepia());
      }

   }

   /**
    * Flushes the replaced layer before switching; requires a current layer, because it is used
    * without a null check.
    */
   public synchronized void setProjectionLayer(Layer layer) {
      if(this.currentLayer != layer) {
         this.currentLayer.flush();
         this.currentLayer = layer;
      }

   }

   /**
    * Removes the crop shown in the image area from currentImage and saves the image's crop list
    * when the order has no entry for the image or a quantity of zero or less for that crop at
    * size. A crop ordered twice at size stays.
    */
   public void removeUnusedCrops(ImageSize size) {
      if(this.currentLayer != null) {
         ImageArea iArea = this.currentLayer.getFirstImageArea();
         ImageOrder iOrder = this.currentOrder.getImageOrder(this.currentImage);
         if(iArea != null && iArea.getCropSet() != null && (iOrder == null || iOrder.getQty(iArea.getCropSet(), size) <= 0)) {
            this.currentImage.removeCropSet(iArea.getCropSet());
            this.currentImage.saveCropSets();
         }
      }

   }

   public void updateOrderDisplay(boolean isBW, boolean isSepia) {
      this.updateOrderDisplay(this.currentSize, isBW, isSepia);
   }

   /**
    * The quantity field is written under the settingQty guard. When the order has no crop for this
    * size, a default crop with the size's aspect ratio is created and added to the image, tagged
    * PARENT_EDIT_ORDER with the order number. The colour flags are applied to whichever crop ends
    * up in the area.
    */
   private void updateOrderDisplay(ImageSize size, boolean isBW, boolean isSepia) {
      ImageArea iArea = this.currentLayer.getFirstImageArea();
      ImageOrder.Qty qty = this.getFirstPosQty(size);
      int quantity = 0;
      CropSet cSet = null;
      if(qty != null) {
         quantity = qty.qty;
         cSet = qty.cSet;
      }

      this.settingQty = true;
      this.jtOrder.setText(String.valueOf(quantity));
      this.settingQty = false;
      if(cSet == null) {
         cSet = this.currentImage.createDefaultCropSet(size.getAspectRatio(), CropSet.PARENT_EDIT_ORDER, this.currentOrder.getOrderNumber(), this.imageOrientation == ORIENTATION_HORIZONTAL);
         this.currentImage.addCropSet(cSet);
      }

      cSet.setIsBlackAndWhite(isBW);
      cSet.setIsSepia(isSepia);
      iArea.setCropSet(cSet);
   }

   /**
    * Returns null when the image has no entry in the current order.
    */
   private ImageOrder.Qty getFirstPosQty(ImageSize size) {
      ImageOrder iOrder = this.currentOrder.getImageOrder(this.currentImage);
      return iOrder == null?null:iOrder.getFirstPosQty(size, CropSet.PARENT_EDIT_ORDER);
   }

   /**
    * Goes back to a plain full-canvas layer on a new canvas. The colour flags are read before the
    * layer is flushed, since they live in its crop, and are then applied to the crop picked for
    * the new layer.
    */
   public synchronized void removeTemplate() {
      boolean isBW = this.isBW();
      boolean isSepia = this.isSepia();
      if(this.currentLayer != null) {
         this.currentLayer.flush();
         this.currentLayer = null;
      }

      this.buildCanvas();
      this.setProjectionImage(this.currentImage);
      this.updateOrderDisplay(isBW, isSepia);
   }

   /**
    * Handles the settings, options and close commands; close goes through dispose, which runs
    * close first.
    */
   public void actionPerformed(ActionEvent ae) {
      String cmd = ae.getActionCommand();
      if("settings".equals(cmd)) {
         if(this.projSettings.showDialog(this)) {
            this.loadSizes();
            this.setProjectionSize((ImageSize)this.jcbSizes.getSelectedItem(), true);
         }
      } else if("options".equals(cmd)) {
         this.showTemplatePanel(true);
         this.setProjectionSize(this.currentSize, true);
      } else if("close".equals(cmd)) {
         this.dispose();
      }

   }

   /**
    * Only user changes of the sizes combo resize the projection. During init the canvas does not
    * yet exist, and during loadSizes or setProjectionSize settingSizes is true. Every item event
    * still repaints the designer.
    */
   public void itemStateChanged(ItemEvent e) {
      Object source = e.getSource();
      if(source == this.jcbSizes && this.td.getDigitalCanvas() != null && !this.settingSizes) {
         this.setProjectionSize((ImageSize)this.jcbSizes.getSelectedItem());
      }

      this.td.invalidate();
      this.td.validate();
      this.td.repaint();
   }

   /**
    * Selecting all lets typing replace the quantity shown.
    */
   public void focusGained(FocusEvent e) {
      if(e.getSource() == this.jtOrder) {
         this.jtOrder.selectAll();
      }

   }

   public void focusLost(FocusEvent e) {
   }

   /**
    * A press anywhere on the window takes focus back to the frame.
    */
   public void mousePressed(MouseEvent e) {
      this.requestFocusInWindow();
   }

   public void mouseReleased(MouseEvent e) {
   }

   public void mouseClicked(MouseEvent e) {
   }

   public void mouseEntered(MouseEvent e) {
   }

   public void mouseExited(MouseEvent e) {
   }

   /**
    * Stops at the last entry. The new selection fires an item event, so itemStateChanged resizes
    * the projection; previousSize works the same way and stops at index 0.
    */
   public void nextSize() {
      int selectedIndex = this.jcbSizes.getSelectedIndex();
      if(selectedIndex < this.jcbSizes.getItemCount() - 1) {
         this.jcbSizes.setSelectedIndex(selectedIndex + 1);
      }

   }

   public void previousSize() {
      int selectedIndex = this.jcbSizes.getSelectedIndex();
      if(selectedIndex > 0) {
         this.jcbSizes.setSelectedIndex(selectedIndex - 1);
      }

   }

   /**
    * The crop for the current size is removed if unordered before the canvas is flushed. The main
    * editor is refreshed, and the light table is told the window is gone. Always returns true.
    */
   public synchronized boolean close() {
      this.removeUnusedCrops(this.currentSize);
      this.updateImageEditor();
      this.td.flushCanvas(this.td.getDigitalCanvas());
      this.imageMain1.getLightTablePanel().setProjectionSalesWindowShowing(false);
      return true;
   }

   public void dispose() {
      this.close();
      super.dispose();
   }

   public ProjectionSettings getProjectionSettings() {
      return this.projSettings;
   }

   public ImageData getProjectionImage() {
      return this.currentImage;
   }

   public ImageSize getProjectionSize() {
      return this.currentSize;
   }

   /**
    * Crops made by this window are tagged with this parent type, which getFirstPosQty also filters
    * on.
    */
   public int getMaskType() {
      return CropSet.PARENT_EDIT_ORDER;
   }

   public void showImportPSD() {
   }

   /**
    * Puts the image editor in the content pane's TableLayout from column 2, row 1 to column 4, row
    * 5, in place of the projection; showTemplateDesign brings the projection back.
    */
   public void showEditImage(ImageData iData, CropSet cSet, ImageArea iArea) {
      Container c = this.getContentPane();
      c.removeAll();
      this.editImage1.setImage(iData, cSet, iArea);
      c.add(this.editImage1, "2,1,4,5");
      c.invalidate();
      c.validate();
      c.repaint();
   }

   public void showTemplateDesign() {
      this.getContentPane().removeAll();
      // Rebuilds the mode that was showing without saving it as the last mode, so toggleOptions
      // still returns to the same strip.
      this.rebuildDisplay(this.displayMode, false);
      this.updatePanelButtons(this.currentLayer.getFirstImageArea().getCropSet(), this);
      this.updateImageEditor();
   }

   /**
    * Any resize of the window recomputes the pixel rectangle, since the free space changed.
    */
   public void componentResized(ComponentEvent e) {
      this.setProjectionSize(this.currentSize, true);
      this.td.revalidateCanvasSize();
   }

   public void changedUpdate(DocumentEvent e) {
      this.updateText(e);
   }

   public void insertUpdate(DocumentEvent e) {
      this.updateText(e);
   }

   public void removeUpdate(DocumentEvent e) {
      this.updateText(e);
   }

   /**
    * Document listeners may not change the document they are notified about, so the work runs
    * later on the event thread. Whether the event was a user edit is captured now, because
    * settingQty is cleared again before the deferred code runs.
    */
   private void updateText(final DocumentEvent e) {
      final boolean userEdit = !this.settingQty;
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            if(e.getDocument() == FullScreenProjection.this.jtOrder.getDocument() && userEdit) {
               try {
                  String text = FullScreenProjection.this.jtOrder.getText();
                  // An empty field counts as 0 and is written back under the guard, so the write
                  // does not start another update.
                  if(text == null || text.equals("")) {
                     text = "0";
                     FullScreenProjection.this.settingQty = true;
                     FullScreenProjection.this.jtOrder.setText(text);
                     FullScreenProjection.this.settingQty = false;
                  }

                  int qty = Integer.parseInt(text);
                  // A negative number is handled like text that is not a number: "-3" shows the
                  // warning and the field is reset.
                  if(qty < 0) {
                     throw new NumberFormatException();
                  }

                  ImageArea iArea = FullScreenProjection.this.currentLayer.getFirstImageArea();
                  if(iArea != null) {
                     CropSet cSet = iArea.getCropSet();
                     // The quantity is stored for the current image, the displayed crop and
                     // currentSize, then the main editor's order views are refreshed.
                     FullScreenProjection.this.currentOrder.updateQty(FullScreenProjection.this.currentImage, cSet, FullScreenProjection.this.currentSize, qty);
                     FullScreenProjection.this.updateImageEditor();
                  }
               } catch (NumberFormatException nfe) {
                  // The guard is set before the dialog, so restoring the stored quantity does not
                  // count as a user edit.
                  FullScreenProjection.this.settingQty = true;
                  JOptionPane.showMessageDialog(FullScreenProjection.this, "Please only use whole numbers greater than or equal to zero.", "Invalid Entry", JOptionPane.WARNING_MESSAGE);
                  CropSet cSet = FullScreenProjection.this.currentLayer.getFirstImageArea().getCropSet();
                  FullScreenProjection.this.jtOrder.setText(String.valueOf(FullScreenProjection.this.currentOrder.getQty(FullScreenProjection.this.currentImage, cSet, FullScreenProjection.this.currentSize)));
                  FullScreenProjection.this.settingQty = false;
               }

            }
         }
      });
   }

   /**
    * Refreshes the main image editor's order fields, crop list, services and size resolution
    * checks so they reflect changes made here.
    */
   private void updateImageEditor() {
      ImageEditor ie = this.td.getImageMain().getImageEditor();
      ie.getOrderDisplay().setTextFields();
      ie.getImageOrderThumbView().updateAllCrops();
      ie.updateCropSetList();
      ie.updateImageServices();
      ie.checkSizeResolutions();
   }

}
