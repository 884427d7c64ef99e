/*
 * Provides the lab version of the composite designer: it lays out its own toolbar with save
 * buttons and ordering controls, loads lab template groups from disk and swaps the open canvas for
 * a chosen layout. In swapCanvas, a LabDigitalCanvas is loaded from the layout file and
 * createNewDigitalCanvas makes a fresh canvas of the same size. Images, the layout XML and user
 * masks are then copied into that canvas, it is saved, and refreshOrderInfo fills the order
 * widgets from the project's order at the canvas default print size. The Add to Order button goes
 * through actionPerformed to orderProduct(), which checks the quantity and offers to save changes,
 * and then orderProduct(int) records the quantity in the order. The order widgets built in
 * buildTopNavAndTools and the field digitalCanvas1 are the state these methods share, so
 * refreshOrderInfo needs both the widgets built and a canvas present.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.client.album.flush.CompositeUtils;
import com.torberel.client.album.flush.DefaultSizeSax;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.FullScreenDesignerTab;
import com.torberel.client.album.flush.ImageArea;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.RulerPanel;
import com.torberel.client.album.flush.StandaloneTemplateDesigner;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.TextImage;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.XmlUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import layout.TableLayout;

/**
 * This class is responsible for displaying all of the tools relevant to
 * creating composites with templates.  It is also responsible for providing a
 * place to merge all the different components of the designer together.
 */
public class LabTemplateDesigner extends StandaloneTemplateDesigner implements ActionListener {
    
    /**
     * Shown in the order label whenever the canvas has no default print size; refreshOrderInfo
     * puts it back each time getDefaultPrintSize returns null, and buildTopNavAndTools shows it
     * before any canvas is loaded.
     */
    private static final String NO_DEFAULT_SIZE_TEXT = "Please order this product from the Edit / Order screen.";

    /** 
     * Names of the effect dialogs that were open before the user switched layers.  
     * This remembers state so they can be re-opened later on 
     */
    private ArrayList openEffectWindowNames = new ArrayList();
    
    /** place to order product, adjust quantity */
    private JButton orderButton;
    /**
     * Text parsed by orderProduct(); refreshOrderInfo sets it to the quantity already ordered at
     * the default size and enables it only when such a size exists.
     */
    private JTextField quantityField;
    
    /** Label that displays selected print size or default print size description */
    private JLabel orderExplanationText;
    
    /**
     * Visible only while the canvas has client-only layers; refreshOrderInfo clears its selection
     * each time. Each click inverts the colours again, so two clicks give back the starting
     * colours.
     */
    private JCheckBox invertClientOnlyCheckBox;

    public LabTemplateDesigner(FullScreenDesignerTab fullScreenDesigner1, ImageMain imageMain1) {
        super(fullScreenDesigner1, imageMain1);
    }
    
    /**
     * Fills the whole component with the same light grey (240, 240, 240) used in buildDisplay
     * before the superclass paints on top of it.
     */
    public void paint(final Graphics g) {
        g.setColor(new Color(240, 240, 240));
        g.fillRect(0, 0, this.getSize().width, this.getSize().height);
        super.paint(g);
    }

    /**
     * Build and compact all of the pieces of the digital canvas user interface
     */
    protected void buildDisplay() {
        final Color backgroundColor = new Color(240, 240, 240);
        // The first array holds the column widths and the second holds the row heights. In
        // TableLayout, -1 means fill and -2 means preferred, so column 3 and row 6 take the
        // leftover space. Column 1 starts 100 pixels wide.
        final double size[][] = {
                //        0  1    2   3  4
                /*0*/   { 0, 100, 7, -1, 0 },
                /*1*/   { 0,                  -2,                          5,                           45, 10,  115, -1, 0 }
        };
        this.myLayout = new TableLayout(size);
        this.setLayout(this.myLayout);
        this.setOpaque(true);
        this.setBackground(backgroundColor);
        super.setOpaque(true);
        super.setBackground(backgroundColor);
        // The tools panel spans rows 1 to 3 of column 1, and the top bar sits in the fill column
        // on row 1.
        this.add(this.buildToolsPanel(), "1,1,1,3");
        this.add(this.buildTopNavAndTools(), "3,1");
        // Shrinks column 1 to zero width after the tools panel is added, so that panel and the
        // layers panel placed there later take no space on screen.
        this.myLayout.setColumn(1, 0);
        this.setLayersLocked(true);
        
        rulerPanel = new RulerPanel(this);
        this.rulerPanel.showRuler(false);
        this.rulerPanel.setOpaque(true);
        this.rulerPanel.setBackground(backgroundColor);
        
        JScrollPane rulerContainer = this.rulerPanel.getRulerContainer();
        
        rulerContainer.setOpaque(true);
        rulerContainer.setBackground(backgroundColor);
        rulerContainer.setOpaque(true);
        rulerContainer.setBackground(backgroundColor);
        rulerContainer.getViewport().setOpaque(true);
        rulerContainer.getViewport().setBackground(backgroundColor);

        // Both listeners copy the scroll bar positions into scrollValX and scrollValY on every
        // change, so code that reads those fields sees the current viewport offset.
        final JScrollBar horBar = rulerContainer.getHorizontalScrollBar();
        final JScrollBar vertBar = rulerContainer.getVerticalScrollBar();

        horBar.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                scrollValX = horBar.getValue();
            }
        });

        vertBar.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                scrollValY = vertBar.getValue();
            }
        });

        // A GridBagLayout with one child and default constraints keeps the ruler container centred
        // in the space it is given.
        this.rulerBoundsPanel = new JPanel(new GridBagLayout());
        this.rulerBoundsPanel.setOpaque(true);
        this.rulerBoundsPanel.setBackground(backgroundColor);
        this.rulerBoundsPanel.add(rulerContainer);
        // The layers panel shares column 1 with the tools panel, and the ruler area spans rows 3
        // to 6 of the fill column; closeCanvas later removes rulerBoundsPanel from this layout.
        this.add(this.buildLayersPanel(), "1,5,1,6");
        this.add(this.rulerBoundsPanel, "3,3,3,6");
    }
    
    /**
     * Builds the top portion of the editing environment user interface
     *
     * @return    the top panel
     */
    protected JPanel buildTopNavAndTools() {
        // Called for its effects on inherited fields; its return value is not used, and the panel
        // built below is returned instead.
        super.buildTopNavAndTools();

        final double f = TableLayout.FILL;
        final double p = TableLayout.PREFERRED;

        // Columns hold Save (1), Save As (3), the quantity label (5), the field (7), the order
        // button (9), the explanation (11) and the checkbox in the fill column (12), with fixed
        // gaps between them. In TableLayout, 0.4 gives column 4 forty percent of the space left
        // after the fixed and preferred columns.
        final double[][] nsize = {
                //        0    1    2               3              4               5    6    7       8              9     10                 11                12  13
                /*0*/   { 10,  p,  25,  p,  0.4, p,  10,  p,   25,  p,   25,  p,   f, 10 },
                /*1*/   { p }
        };
        JPanel pnl = new JPanel(new TableLayout(nsize));
        ImageIcon saveIcon = SystemResources.getImageIcon("save.png");
        ImageIcon saveAsIcon = SystemResources.getImageIcon("save_as.png");
        JButton btn = new JButton("Save", saveIcon);
        btn.addActionListener(this);
        btn.setActionCommand("savecomposite");
        btn.setEnabled(false);
        pnl.add(btn, "1,0");
        btn = new JButton("Save As", saveAsIcon);
        btn.addActionListener(this);
        btn.setEnabled(false);
        btn.setActionCommand("savecompositeas");
        pnl.add(btn, "3,0");
        
        /* Ordering controls */
        pnl.add(new JLabel("Quantity:"), "5,0");
        // Starts at "0"; refreshOrderInfo replaces it once a canvas is set.
        quantityField = new JTextField("0");
        quantityField.setHorizontalAlignment(JTextField.CENTER);
        quantityField.setPreferredSize(new Dimension(50, 20));
        pnl.add(quantityField, "7,0");
        
        orderButton = new JButton("Add to Order");
        orderButton.addActionListener(this);
        // Stays disabled until refreshOrderInfo finds a default print size, which
        // orderProduct(int) relies on when it reads that size's aspect ratio.
        orderButton.setEnabled(false);
        orderButton.setActionCommand("orderproduct");
        pnl.add(orderButton, "9,0");
        
        orderExplanationText = new JLabel(NO_DEFAULT_SIZE_TEXT);
        pnl.add(orderExplanationText, "11,0");
        
        /* Invert client colors checkbox */
        invertClientOnlyCheckBox = new JCheckBox("<html><strong>Can't see parts of the image? Click here!");
        // Hidden until refreshOrderInfo sees that the canvas has client-only layers.
        invertClientOnlyCheckBox.setVisible(false);
        invertClientOnlyCheckBox.setActionCommand("invertclientonly");
        invertClientOnlyCheckBox.addActionListener(this);
        // The "r,c" part of the constraint aligns the checkbox to the right and centres it
        // vertically inside the fill column.
        pnl.add(invertClientOnlyCheckBox, "12,0,r,c");

        return pnl;
    }
    
    /**
     * Set the window title for the image order tab
     *
     * @param canvasName    unused
     */
    protected void setWindowTitle(final String canvasName) {
        // Builds a title such as "Lab A: Project1: Composite2". The lab name is used when one is
        // set, otherwise the program name, and the image name is added only when it can be found.
        String programName = null;
        final LabPrintLab lab = imageMain1.getLab();
        if (lab != null && lab.getLabName() != null) {
            programName = lab.getLabName();
        } else {
            programName = ImageMain.PROGRAM_NAME;
        }
        String title = new StringBuffer(String.valueOf(programName)).append(": ").append(imageMain1.getProject().getProjectName()).toString();
        // The image part is added only when a canvas exists, it has an image data ID and the
        // project returns data for that ID.
        if (this.digitalCanvas1 != null && this.digitalCanvas1.getImageDataID() != null) {
            final ImageData iData = this.imageMain1.getProject().getImageData(this.digitalCanvas1.getImageDataID());
            if (iData != null) {
                title = new StringBuffer(title).append(": ").append(iData.getName()).toString();
            }
        }
        this.fullScreenDesigner1.getFrame().setTitle(title);
    }
    
    public void closeCanvas() {
        // Runs before the null check, so the layer panel is emptied even when no canvas is open.
        this.layerPanel.resetLayers(new ArrayList());
        if (digitalCanvas1 == null) {
            return;
        }
        this.rulerPanel.closeCanvas();
        this.rulerPanel.removeAll();
        this.rulerPanel.invalidate();
        this.rulerPanel.validate();
        this.setWindowTitle("");
        this.invalidate();
        this.validate();
        this.repaint();
        if (this.isEnabled()) {
            // Disables every child of the designer while no canvas is loaded; it is skipped when
            // the designer is already disabled.
            SwingUtils.enableEntireComponent(this, false);
        }
        // The old canvas is flushed before the field is cleared. The ruler area is then taken out
        // of the layout and the ruler drops its canvas reference before the final relayout.
        this.flushCanvas(digitalCanvas1);
        digitalCanvas1 = null;
        this.remove(this.rulerBoundsPanel);
        this.rulerPanel.setCanvas(null);
        this.invalidate();
        this.validate();
        this.repaint();
    }
    
    public void addDefaultGuideLines() {
        if (digitalCanvas1 == null) {
            return;
        }

        // Guide settings come from tdPrefs in the embedded mode and from SystemPreferences in the
        // stand-alone mode, where the stored value is divided by 100 (for example 25 becomes
        // 0.25).
        boolean isInches = false;

        double pos = 0.0;
        if (!ImageMain.IS_STAND_ALONE_CIS) {
            isInches = ((Boolean)tdPrefs.getPreference("InchesSelected")).booleanValue();
            pos = ((Double)tdPrefs.getPreference("Value")).doubleValue();
        } else {
            isInches = SystemPreferences.tdGetInchesSelected();
            pos = SystemPreferences.tdGetDefaultGuidesValue();
            pos/=100.0;
        }

        // With pos 0.25 and a width of 1000, the guide lands at 250. In inch mode this becomes 250
        // * 100 / getCanvasWidth(), so a canvas width of 10 gives 2500; the same steps apply to y.
        double xPixel = pos * this.digitalCanvas1.getWidth();
        double yPixel = pos * this.digitalCanvas1.getHeight();
        if (isInches) {
            xPixel = xPixel * 100.0;
            yPixel = yPixel * 100.0;
            xPixel = xPixel / this.digitalCanvas1.getCanvasWidth();
            yPixel = yPixel / this.digitalCanvas1.getCanvasHeight();
        }

        this.addGuideLines(xPixel, yPixel, 0);

        this.invalidate();
        this.validate();
        this.repaint();
    }

    /**
     * Create the lab digital canvas object
     */
    protected DigitalCanvas createDigitalCanvas(File file) throws Exception {
        // Factory used by the superclass so that loaded canvases are lab canvases tied to this
        // designer and the current project.
        return new LabDigitalCanvas(this, this.imageMain1.getProject(), file);
    }

    /**
     * Create a new DigitalCanvas
     */
    public DigitalCanvas createNewDigitalCanvas(final String width, final String height) {
        // If the current canvas cannot be saved, nothing changes and null is returned.
        if (!this.saveCurrentCanvas()) {
            return null;
        }
        if (this.digitalCanvas1 != null) {
            this.digitalCanvas1.clearSelectedLayers();
            this.setToolsToDefaultValues();
        }
        // The old reference is kept so a change can be spotted afterwards. CreateNewLabComposite
        // is not stored, and whether it replaced digitalCanvas1 is known only by comparing
        // references.
        DigitalCanvas dc = this.digitalCanvas1;
        new CreateNewLabComposite(this, this.fullScreenDesigner1.getFrame(), this.imageMain1.getProject(), width, height);
        // The follow-up work (flushing the old canvas, default guides, saving, navigation buttons)
        // runs only when a new canvas was installed. Otherwise the old canvas is returned
        // unchanged, which swapCanvas checks.
        if (dc != this.digitalCanvas1) {
            this.flushCanvas(dc);

            boolean isDefaultGuide = false;
            if (!ImageMain.IS_STAND_ALONE_CIS) {
                isDefaultGuide = ((Boolean)tdPrefs.getPreference("DefaultGuides")).booleanValue();
            } else {
                isDefaultGuide = SystemPreferences.tdGetEnableDefaultGuides();
            }
            if (isDefaultGuide) {
                this.addDefaultGuideLines();
            }

            this.saveCanvas();
            // clear the next layout ivar, and set flags for other layout ivar accordingly
            this.fullScreenDesigner1.getSavedThumbs().setToLastIndex();
            // After moving to the last saved composite there is nothing after it, so Next is
            // disabled, and Previous is enabled only when at least one composite is saved.
            this.jbPreviousLayout.setEnabled((this.fullScreenDesigner1.getSavedThumbs().getNumComposites()!=0)?true:false);
            this.jbNextLayout.setEnabled(false);
            if (ImageMain.IS_STAND_ALONE_CIS) {
                this.imageMain1.enableStandaloneTDComponents();
            }
        }
        return this.digitalCanvas1;
    }
    
    /**
     * Update the composite image in the current project to reflect the
     * changes of the current user.  If this is the first composite, tell the
     * user how to order it.
     */
    public void updateProjectCompositeImage() throws Exception {

        // Counted before the superclass update, so it reflects the state before this save; the
        // message can appear only when the composite group was empty beforehand.
        boolean firstComp = false;
        if (imageMain1.getProject().getCompositeImagesGroup().getImageList().size() == 0) {
            firstComp = true;
        } else {
            firstComp = false;
        }

        super.updateProjectCompositeImage();

        if (firstComp && SystemPreferences.getShowNewLabProductOrderMessage()) {
            // Repaints, waits 500 milliseconds and repaints again before the dialog opens; an
            // exception from the sleep is printed and ignored.
            imageMain1.repaint();
            try {
                Thread.sleep(500);
            } catch (Exception tie) {
                tie.printStackTrace();
            }
            imageMain1.repaint();


            String msg = "<html>Now that you have saved your composite you can<br>"
                + "order it on the Edit/Order screen by entering in<br>"
                + "a quantity for the corresponding lab product or<br>"
                + "print size. <br><br>"
                + "If you are unsure which print size or product to<br>"
                + "order please contact your lab.";
            String[] options = {"OK"};

            // Index 1 of the result holds the Boolean state of the "Don't show" box; when it is
            // ticked the preference is turned off and saved at once.
            Object[] checkResult = SwingUtils.showMessageWithCheckBox(imageMain1, msg, "Place Order", JOptionPane.OK_OPTION,
                JOptionPane.INFORMATION_MESSAGE, null, options, options[0], "Don't show this message again");
            if (((Boolean)checkResult[1]).booleanValue()) {
                SystemPreferences.setShowNewLabProductOrderMessage(false);
                SystemPreferences.saveSystemPreferences();
            }

            return;
        }
    }


    protected void openTemplateGroups() {
        // Needs the lab to be non-null, since its ID is read before anything else.
        this.allTemplatesGroup = new AllLabTemplatesGroup(this.imageMain1.getLab().getLabID());
        final File file = new File(SystemPreferences.getLabDigitalTemplateDir(), "Groups");
        // listFiles returns null when the Groups folder is missing or cannot be read; then only
        // allTemplatesGroup is replaced and no groups are added.
        final File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        final ArrayList removeGroups = this.allTemplatesGroup.getRemoveGroups();
        // File sorts by path name, so groups load in name order; folders named in removeGroups are
        // skipped.
        Arrays.sort(files);
        for (int ct = 0; ct < files.length; ct++) {
            if (!removeGroups.contains(files[ct].getName())) {
                try {
                    // A group is kept only if it lists at least one template. A file that fails to
                    // load is logged and the loop moves to the next one.
                    TemplateGroup tg = new LabTemplateGroup(files[ct], this.allTemplatesGroup);
                    if (tg.getGroupList().size() > 0) {
                        this.templateGroups.add(tg);
                    }
                } catch (Exception e) {
                    System.err.println(new StringBuffer(" error in the file ").append(files[ct]).toString());
                    e.printStackTrace();
                }
            }
        }
    }
    
    protected void addKeyListeners() {
        // no key listeners are registered in this designer
    }
    
    public void updateGridOptions() {
        // Each preference decides whether its feature follows the toggle. For example, with Ruler
        // on and SnapToGrid off, turning grid options on shows the ruler but leaves snapping as it
        // was.
        this.nudgeLayers = false;
        final boolean gridOptionsEnabled = this.jtGridOptions.isSelected();
        boolean changeRuler = false;
        boolean changeLayerGuides = false;
        boolean changeCustomGuides = false;
        boolean changeSnapToGrid = false;
        if (!ImageMain.IS_STAND_ALONE_CIS) {
            changeRuler = ((Boolean)this.tdPrefs.getPreference("Ruler")).booleanValue();
            changeLayerGuides = ((Boolean)this.tdPrefs.getPreference("LayerGuides")).booleanValue();
            changeCustomGuides = ((Boolean)this.tdPrefs.getPreference("CustomGuides")).booleanValue();
            changeSnapToGrid = ((Boolean)this.tdPrefs.getPreference("SnapToGrid")).booleanValue();
        } else {
            changeRuler = SystemPreferences.tdGetDisplayRuler();
            changeLayerGuides = SystemPreferences.tdGetDisplayLayerGuides();
            changeCustomGuides = SystemPreferences.tdGetDisplayCustomGuides();
            changeSnapToGrid = SystemPreferences.tdGetEnableSnapToGrid();

        }
        if (changeRuler) {
            this.showRuler(gridOptionsEnabled);
        }
        if (changeLayerGuides) {
            this.enableLayerGuides(gridOptionsEnabled);
        }
        if (changeCustomGuides) {
            this.enableCustomGuides(gridOptionsEnabled);
        }
        if (changeSnapToGrid) {
            this.enableSnapToGrid(gridOptionsEnabled);
        }
        // Snap-to-grid is not passed on; only the ruler and guide flags reach the full-screen
        // designer.
        this.fullScreenDesigner1.gridOptionsPressed(gridOptionsEnabled, changeRuler, changeLayerGuides, changeCustomGuides);
        this.invalidate();
        this.validate();
        this.repaint();
    }
    
    public void enableCustomGuides(boolean enable) {
        // The new state is written to SystemPreferences and saved on every call, in both modes;
        // enableLayerGuides below does the same.
        this.customGuidesEnabled = enable;
        SystemPreferences.setShowCustomGuideLines(this.customGuidesEnabled);
        SystemPreferences.saveSystemPreferences();
    }

    public void enableLayerGuides(boolean enable) {
        this.layerGuidesEnabled = enable;
        SystemPreferences.setShowLayerGuideLines(this.layerGuidesEnabled);
        SystemPreferences.saveSystemPreferences();
    }
    
    /**
     * Cycles through the effect windows that were open before the user switched layers,
     * re-opens them, and sets the openEffectWindowNames member to a new array.
     */
    public void openActiveEffectsWindows() {
        // Reopens in a fixed order, shadow before mask, and then replaces the list so a second
        // call reopens nothing.
        if (openEffectWindowNames.contains("shadow")) {
            showShadowDialog(true);
        }
        if (openEffectWindowNames.contains("mask")) {
            showMaskDialog(true);
        }
        openEffectWindowNames = new ArrayList();
    }
    
    /**
     * Closes the open effect windows and remembers which ones were open.
     */
    public void closeActiveEffectsWindows() {
        // A non-null dialog field counts as open. Calling this twice before reopening adds
        // duplicate names, which is harmless because reopening only checks contains.
        if (shadowDialog != null) {
            showShadowDialog(false);
            openEffectWindowNames.add("shadow");
        }
        if (maskDialog != null) {
            showMaskDialog(false);
            openEffectWindowNames.add("mask");
        }
    }
    
    /**
     * Overrides the default setCanvas to handle ordering/printing stuff for the new composites
     */
    public void setCanvas(final File fileName) {
        super.setCanvas(fileName);
        // refreshOrderInfo reads digitalCanvas1 directly, so the superclass call must leave a
        // canvas set.
        refreshOrderInfo();
    }
    
    /**
     * Swap the current layout with the given layout.  If the current
     * layout cannot be saved, stop and return immediately.
     *
     * @param layoutFile                 the new layout to open
     * @param swapAutomatically          whether the swap was caused by a previous/next
     */
    public void swapCanvas(final File layoutFile, final boolean swapAutomatically) {
        // Wait cursor while the template file is parsed; each exit path below puts the default
        // cursor back.
        fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        
        // Try to load the composite template from the newly selected composite
        DigitalCanvas dc = null;
        try {
            // This temporary canvas supplies only the size and the images to copy, and it is
            // flushed when no new canvas can be created.
            dc = new LabDigitalCanvas(this, imageMain1.getProject(), layoutFile);
        } catch (Exception e) {
            e.printStackTrace();
            String msg = new StringBuffer("<html>There was an error loading your template:<p><p> ").append(e.toString()).toString();
            SwingUtils.showMessageLater(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
            fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            return;
        }
        
        fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        
        // Create a new canvas with the size of the new template.
        if (digitalCanvas1 == null) {
            // Whole sizes are written without a decimal part, so 8.0 becomes "8" and 8.5 stays
            // "8.5".
            String w = ( ((int)dc.getCanvasWidth()) == dc.getCanvasWidth() )?(int)dc.getCanvasWidth()+"":dc.getCanvasWidth()+"";
            String h = ( ((int)dc.getCanvasHeight()) == dc.getCanvasHeight() )?(int)dc.getCanvasHeight()+"":dc.getCanvasHeight()+"";
            createNewDigitalCanvas(w, h);
            // Still null means the current work could not be saved or no canvas was created, so
            // the temporary canvas is flushed and the swap stops.
            if (digitalCanvas1 == null) {
                try {
                    dc.flush();
                    dc = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        } else {
            final DigitalCanvas previousCanvas = digitalCanvas1;
            String w = ( ((int)dc.getCanvasWidth()) == dc.getCanvasWidth() )?(int)dc.getCanvasWidth()+"":dc.getCanvasWidth()+"";
            String h = ( ((int)dc.getCanvasHeight()) == dc.getCanvasHeight() )?(int)dc.getCanvasHeight()+"":dc.getCanvasHeight()+"";
            createNewDigitalCanvas(w, h);
            // An unchanged reference means no new canvas was installed, which is handled the same
            // way as a null one.
            if (previousCanvas == digitalCanvas1 || digitalCanvas1 == null) {
                fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                try {
                    dc.flush();
                    dc = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        
        fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        
        final File imgsDir = CompositeUtils.getProjectTemplateImagesDir(this.digitalCanvas1);
        final File templateDir = digitalCanvas1.getCanvasDir();
        // The default print size is read from the layout's folder and may be null, in which case
        // refreshOrderInfo shows the no-size text and disables ordering.
        final ImageSize defaultSize = DefaultSizeSax.getDefaultPrintSize(this.digitalCanvas1.getProject(), layoutFile.getParentFile());
        this.digitalCanvas1.setDefaultPrintSize(defaultSize);
        try {
            // Low-resolution images are copied before the layout XML is applied. High-resolution
            // images are copied only after the canvas is saved and repainted.
            copySwapCanvasLowResImages(layoutFile.getParentFile(), imgsDir, templateDir, dc);
            digitalCanvas1.setCanvasLayout(XmlUtils.getDocument(layoutFile));
            
            // Some style files may refer to user masks.  If so, copy them now
            final Iterator itr = digitalCanvas1.getLayers().iterator();
            while (itr.hasNext()) {
                final Layer layer = (Layer)itr.next();
                final ImageArea ia = layer.getFirstImageArea();
                if (ia == null || ia.getUserMaskFile() == null) {
                    continue;
                }
                // The mask is taken from a Masks folder next to the layout file, matched by the
                // file name the image area records.
                final File maskFile = new File(new StringBuffer(String.valueOf(layoutFile.getParent())).append(File.separator).append("Masks").toString(), ia.getUserMaskFile().getName());
                CompositeUtils.copyUserMaskAttributes(templateDir, maskFile, ia, layer.getShadow());
            }
            
            saveCanvas();
            digitalCanvas1.repaint();
            copySwapCanvasHighResImages(layoutFile.getParentFile(), imgsDir, templateDir, dc);

        } catch (Exception e) {
            e.printStackTrace();
            String msg = new StringBuffer("<html>There was an error loading your template:<p><p> ").append(e.toString()).toString();
            SwingUtils.showMessageLater(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
            fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            return;
        }
        
        fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        
        // Reached only when every copy step succeeded, so a failed swap leaves the order widgets
        // as they were.
        refreshOrderInfo();
        revalidateCanvasSize();
        
    }

    /**
     * Refreshes the labels and fields on the order panel.
     */
    private void refreshOrderInfo() {
        int quantity = 0;
        // With a default size such as 5x7, and 3 copies of this composite already ordered at that
        // size, the field shows 3 and the label shows the size description. Without a default size
        // the field shows 0 and ordering is disabled.
        ImageSize defaultPrintSize = digitalCanvas1.getDefaultPrintSize();
        boolean defaultSizeExists = (defaultPrintSize != null);
        String labelText = NO_DEFAULT_SIZE_TEXT;
        if (defaultSizeExists) {
            ImageProject project = imageMain1.getProject();
            Order currentOrder = project.getOrder();

            // If the composite has no image data yet, or no order entry exists for it, the
            // quantity stays 0.
            ImageData compositeImageData = project.getImageData(digitalCanvas1.getImageDataID());
            if (compositeImageData != null) {
                ImageOrder imageOrder = currentOrder.getImageOrder(compositeImageData);
                // Quantity already ordered at the default size.
                if (imageOrder != null) {
                    quantity = imageOrder.getSizeTotal(defaultPrintSize);
                }
            }
            labelText = defaultPrintSize.getDescription();
        }
        quantityField.setText(String.valueOf(quantity));
        quantityField.setEnabled(defaultSizeExists);
        orderButton.setEnabled(defaultSizeExists);
        orderExplanationText.setText(labelText);
        invertClientOnlyCheckBox.setVisible(digitalCanvas1.hasClientOnlyLayers());
        invertClientOnlyCheckBox.setSelected(false);
    }
    
    public void actionPerformed(final ActionEvent ae) {
        // Commands match the strings set in buildTopNavAndTools; a null command or any other
        // string does nothing.
        final String cmd = ae.getActionCommand();
        if (cmd == null) {
            return;
        }
        if (cmd.equals("savecomposite")) {
            this.saveCurrentCanvas(false);
        } else if (cmd.equals("savecompositeas")) {
            this.saveCanvasAs();
        } else if (cmd.equals("invertclientonly")) {
            // The explanation appears only while its preference is on. The inversion below runs
            // whether or not the checkbox ends up selected.
            if (SystemPreferences.getShowClientOnlyInvertMessage()) {
                String message = "<html>This option inverts the color of layers that are used to display<br>"
                                + "information about the product you are creating.  Inverting the<br>"
                                + "colors <strong>does not</strong> affect printing, but it may make it easier for<br>"
                                + "you to see certain aspects of the product while you are creating it.";
                String[] options = { "OK" };
                Object[] results = SwingUtils.showMessageWithCheckBox(this, message, "Inverting Colors", JOptionPane.OK_OPTION, 
                    JOptionPane.INFORMATION_MESSAGE, null, options, options[0], "Do not show this message again");
                boolean disableMessage = ((Boolean) results[1]).booleanValue();
                if (disableMessage) {
                    SystemPreferences.setShowClientOnlyInvertMessage(false);
                    SystemPreferences.saveSystemPreferences();
                }
            }
            invertClientOnlyColors();
        } else if (cmd.equals("orderproduct")) {
            // Ordering runs on the event thread, so it cannot overlap another order or a canvas change.
            Thread orderThread = new Thread() {
                public void run() {
                    orderProduct();
                }
            };
            orderThread.run();
        }
    }
    
    private void invertClientOnlyColors() {
        // Each colour channel is replaced by its complement, so (255, 200, 0) becomes (0, 55,
        // 255). The new Color is fully opaque, and applying the step twice gives back the first
        // RGB values.
        List clientOnlyLayers = digitalCanvas1.getClientOnlyLayers();
        Iterator iter = clientOnlyLayers.iterator();
        while (iter.hasNext()) {
            Layer layer = (Layer) iter.next();
            if (layer instanceof TextLayer) {
                TextImage textImage = ((TextLayer) layer).getTextImage();
                Color oldColor = textImage.getColor();
                textImage.setColor(new Color(255 - oldColor.getRed(), 255 - oldColor.getGreen(), 255 - oldColor.getBlue()));
                // Text layers keep their colour in the TextImage, which is re-rendered after the
                // change; other layers are recoloured through setLayerColor.
                textImage.updateString();
            } else {
                Color oldColor = layer.getColor();
                layer.setLayerColor(new Color(255 - oldColor.getRed(), 255 - oldColor.getGreen(), 255 - oldColor.getBlue()));
            }
        }
        validate();
        repaint();
    }
    
    /**
     * This checks to see if the quantity field has a valid positive integer value.  If it does,
     * it offers to save a modified composite and then calls orderProduct(int quantity) with that
     * value.  Otherwise, it displays a warning box.
     */
    final void orderProduct() {
        try {
            // "abc", "0" and "-2" all end in the warning below. parseInt also rejects text with
            // spaces, such as " 3".
            int quantity = Integer.parseInt(quantityField.getText());
            if (quantity <= 0) {
                throw new NumberFormatException();
            }

            boolean isModified = digitalCanvas1.isCanvasModified();
            if (isModified) {
                String msg = "<html>Your composite image has been modified. You must save it before you can order."
                    + "<br>Would you like to save it now?";
                String[] options = { "Cancel", "Save" };
                // The options are Cancel (index 0) and Save (index 1), with Save as the default.
                // Only 1 saves, so Cancel or closing the dialog (-1) leaves isModified true.
                int chosenOption = JOptionPane.showOptionDialog(this,
                        msg,
                        "Save Composite?",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[1]);
                if (chosenOption == 1) {
                    digitalCanvas1.saveCanvas();
                    digitalCanvas1.setCanvasModified(false);
                    isModified = false;
                }
            }

            // The order is attempted only when nothing is unsaved, and the field is reset to "0"
            // only when the order fails; after a cancelled save it is left as typed.
            if (!isModified && !orderProduct(quantity)) {
                quantityField.setText("0");
            }
        } catch (NumberFormatException e) {
            SwingUtils.showMessageLater(this, "Please enter a valid number for the quantity.", "Invalid Quantity", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Places the order.
     *
     * @param quantity Quantity used to order.
     * @return true if ordering is successful, otherwise false
     */
    public boolean orderProduct(final int quantity) {
        boolean result = false;
        
        // A missing canvas or a quantity of zero or less returns false without any message.
        if (digitalCanvas1 != null && quantity > 0) {
            final ImageSize defaultSize = digitalCanvas1.getDefaultPrintSize();
            // Assumes a default print size exists; the order button is enabled only in that case.
            final double sizeAR = defaultSize.getAspectRatio();

            final ImageProject project = imageMain1.getProject();
            final Order currentOrder = project.getOrder();
            ImageData compositeImageData = project.getImageData(digitalCanvas1.getImageDataID());
            
            try {
                if (compositeImageData == null) {
                    // A composite that was never added to the project is added first, which can
                    // also show the first-composite message, and its data is then looked up again.
                    updateProjectCompositeImage();
                    compositeImageData = project.getImageData(digitalCanvas1.getImageDataID());
                }
                // The last argument is true when the image's aspect ratio is at least 1, so a
                // square image (1.0) counts the same as a wide one.
                final CropSet cropSet = compositeImageData.createDefaultCropSet(sizeAR, CropSet.PARENT_EDIT_ORDER, currentOrder.getOrderNumber(), compositeImageData.getAspectRatio() >= 1);
                currentOrder.updateQty(compositeImageData, cropSet, defaultSize, quantity);
                // The order is saved right after the quantity changes. Any exception here shows
                // the warning and returns false, so the caller resets the field.
                currentOrder.saveOrderManually();
                result = true;
            } catch (Exception e) {
                final String message = "<html>An error was encountered while trying to order this product. To order this product,"
                                    + "<br>please find this product on the Light Table, double-click on it to open it in the Edit / Order"
                                    + "<br>screen, and place an order using the fields on the left.";
                SwingUtils.showMessageLater(this, message, "Unable to Place Order", JOptionPane.WARNING_MESSAGE);
                System.err.println("Error ordering product from Digital Products screen:");
                e.printStackTrace();
            }
        }

        return result;
    }
    
}
