/*
 * Shows a modal dialog that collects a name prefix, a page range, border, background and shadow
 * settings, then renders each chosen album page into a saved digital canvas. The constructor first
 * trims the album's mat list to the pages that matter and then builds and shows the dialog. The
 * Generate button runs validateValues, which includes a name-clash check against project images.
 * It then starts a background thread that calls generateComposite for each page in the range.
 * generateComposite turns the page's layout shapes into canvas layers sized as fractions of the
 * mat. Both color buttons share one color chooser, and bColorSwitch records which button opened
 * it.
 */
package com.torberel.client.album;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.ImageShadow;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.ui.LPColorChooser;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ProgressBarDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import layout.TableLayout;

/**
 * This class will render and auto generate the composite
 * pages based on the album design.
 */
public class AlbumCompositeGenerator implements ActionListener, WindowListener {
    private ImageProject iProj = null;
    private Frame parent = null;
    /**
     * Source of the mat list, album preferences, album dimension, mat color and the lab used for
     * black-and-white and sepia services.
     */
    private BuildAlbum buildAlbum = null;

    private JTextField jtCompositePrefix = null;
    private JTextField jtStartPage = null;
    private JTextField jtEndPage = null;
    private JComboBox jcBorderSize = null;
    private JButton jbBorderColor = null;
    private JButton jbBackgroundColor = null;
    private JTextField jtBackgroundOpacity = null;
    private JCheckBox jcAddShadow = null;

    private JDialog jDialog = null;
    /**
     * Filtered pages from getNonEmptyPages; page number N in the dialog maps to index N-1 here.
     */
    private ArrayList albumPages = null;

    /**
     * Set by generateComposite when a page holds a composite image that was left out; reset at the
     * start of each run and read after the loop to pick the closing message.
     */
    private boolean hasCompositeImage = false;

    /**
     * Pages are filtered before buildDisplay runs, because buildOptions uses their count as the
     * default ending page.
     */
    public AlbumCompositeGenerator(Frame parent, ImageProject iProj, BuildAlbum buildAlbum) {
        this.parent = parent;
        this.iProj = iProj;
        this.buildAlbum = buildAlbum;
        albumPages = getNonEmptyPages(new ArrayList(buildAlbum.getMatList()));

        // The dialog is modal, so setVisible(true) inside buildDisplay blocks and the constructor
        // returns only after the dialog is closed.
        buildDisplay();
    }

    private void buildDisplay() {
        jDialog = new JDialog(parent, "Generate Composite Pages", true);
        SwingUtils.addEscCloseListener(jDialog);
        jDialog.addWindowListener(this);

        double p = TableLayout.PREFERRED;
        double size[][] = {{10, 350, 10},
                           {10, p, 10, p, 20, p, 10}};

        Container c = jDialog.getContentPane();
        c.setLayout(new TableLayout(size));
        c.add(new JLabel("<html><font size=5><span align=center><b>Generate Composite Pages"), "1,1,c,c");
        c.add(buildOptions(), "1,3");
        c.add(buildNav(), "1,5");

        jDialog.pack();
        jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog, parent));
        jDialog.setVisible(true);
    }

    private JPanel buildOptions() {
        double p = TableLayout.PREFERRED;
        double f = TableLayout.FILL;
        double s = 2;
        double s2 = 12;

        double size[][] = {{f, p, f},
                           {p, s, p, s2, p, s2, p, s2, p, s2, p, s2, 0, 0, p, s2, p, 10}};
        JPanel panel = new JPanel(new TableLayout(size));


        //Composite Name
        panel.add(new JLabel("<html><b>Name prefix for your composite pages:"), "1,0");
        // Pre-filled from the album preference stored under AlbumNameID.
        jtCompositePrefix = new JTextField(buildAlbum.getAlbumPreferences("AlbumNameID"));
        panel.add(jtCompositePrefix, "1,2");


        //Start and end pages
        panel.add(new JLabel("<html><b>Pages you would like generated:"), "1,4");

        double size2[][] = {{p, 50, 25, p, 50, f},
                           {p}};
        JPanel pnl = new JPanel(new TableLayout(size2));

        //Start
        pnl.add(new JLabel("Starting: "), "0,0");
        jtStartPage = new JTextField("1");
        pnl.add(jtStartPage, "1,0");

        //End
        pnl.add(new JLabel("Ending: "), "3,0");
        // Defaults to the whole filtered range, e.g. 1 to 14 when fourteen pages survive
        // filtering.
        jtEndPage = new JTextField(String.valueOf(albumPages.size()));
        pnl.add(jtEndPage, "4,0");

        panel.add(pnl, "1,6");

        //Border Size
        double size3[][] = {{p, p, f},
                           {p}};
        pnl = new JPanel(new TableLayout(size3));
        pnl.add(new JLabel("<html><b>Border Size: "), "0,0");
        // Offers border sizes 0 through 15; each combo index equals its value.
        Integer[] ints = new Integer[16];
        for (int ct=0; ct<16; ct++)
            ints[ct] = new Integer(ct);
        jcBorderSize = new JComboBox(ints);
        // Index 2 selects a border size of 2.
        jcBorderSize.setSelectedIndex(2);
        pnl.add(jcBorderSize, "1,0");
        panel.add(pnl, "1,8");


        //Border color
        pnl = new JPanel(new TableLayout(size3));
        pnl.add(new JLabel("<html><b>Border Color: "), "0,0");
        jbBorderColor = new JButton();
        jbBorderColor.setPreferredSize(new Dimension(35, (int)jbBorderColor.getPreferredSize().getHeight()));
        jbBorderColor.addActionListener(this);
        jbBorderColor.setActionCommand("setbordercolor");
        // The button's background doubles as the stored border color; generateComposite reads it
        // back from here.
        jbBorderColor.setBackground(Color.white);
        jbBorderColor.setContentAreaFilled(false);
        jbBorderColor.setOpaque(true);
        jbBorderColor.setBorder(new LineBorder(Color.black));
        pnl.add(jbBorderColor, "1,0");
        panel.add(pnl, "1,10");

        //Background Transparency
        pnl = new JPanel(new TableLayout(size3));
        pnl.add(new JLabel("<html><b>Background Opacity (0-100): "), "0,0");
        jtBackgroundOpacity = new JTextField("100");
        jtBackgroundOpacity.setPreferredSize(new Dimension(60, (int)jtBackgroundOpacity.getPreferredSize().getHeight()));
        pnl.add(jtBackgroundOpacity, "1,0");
        panel.add(pnl, "1,12");

        //Background Color
        pnl = new JPanel(new TableLayout(size3));
        pnl.add(new JLabel("<html><b>Background Color: "), "0,0");
        jbBackgroundColor = new JButton();
        jbBackgroundColor.setPreferredSize(new Dimension(35, (int)jbBackgroundColor.getPreferredSize().getHeight()));
        jbBackgroundColor.addActionListener(this);
        jbBackgroundColor.setActionCommand("setbackgroundcolor");
        jbBackgroundColor.setContentAreaFilled(false);
        jbBackgroundColor.setOpaque(true);
        // Starts with the album's mat color, and this background is what generateComposite applies
        // to the canvas's base layer.
        jbBackgroundColor.setBackground(buildAlbum.getMatColor());
        jbBackgroundColor.setBorder(new LineBorder(Color.black));
        pnl.add(jbBackgroundColor, "1,0");
        panel.add(pnl, "1,14");

        //Add shadow
        jcAddShadow = new JCheckBox("<html><b>Add shadows to all image layers");
        panel.add(jcAddShadow, "1,16");

        return panel;
    }

    private JPanel buildNav() {
        double size[][] = {{TableLayout.FILL, TableLayout.PREFERRED, 50, TableLayout.PREFERRED, TableLayout.FILL},
                           {TableLayout.PREFERRED}};
        JPanel panel = new JPanel(new TableLayout(size));

        //Close button
        JButton btn = new JButton("Close");
        btn.addActionListener(this);
        btn.setActionCommand("cancelgenerate");
        panel.add(btn, "1,0");

        //Generate button
        btn = new JButton("Generate Pages");
        btn.addActionListener(this);
        btn.setActionCommand("generatepages");
        panel.add(btn, "3,0");

        return panel;
    }

    /**
     * Validation runs on the calling thread so its warnings appear before any work starts;
     * rendering then runs on a new thread so the progress bar can update.
     */
    private void generatePages() {
        //Validate all values
        if (!validateValues())
            return;

        Thread t = new Thread(
            new Runnable() {
                public void run() {
                    hasCompositeImage = false;

                    int start = Integer.parseInt(jtStartPage.getText());
                    int end = Integer.parseInt(jtEndPage.getText());
                    // The progress maximum is the number of pages in the range, e.g. start 3 and
                    // end 7 gives 5.
                    ProgressBarDialog progBar = new ProgressBarDialog(jDialog, end - start + 1, jDialog.getBounds());
                    progBar.setTitle("Generating Composites");
                    progBar.setStringPainted(true);
                    progBar.setString(new StringBuffer("Page 1 of ").append(end-start+1).toString());

                    try {
                        int progCt = 1;
                        // Converts the 1-based range to list indices; start 3 and end 7 visits
                        // indices 2 through 6.
                        for (int ct = start - 1; ct < end; ct++) {
                            AlbumMatPage page = (AlbumMatPage) albumPages.get(ct);
                            // The index is passed on so generateComposite can name the canvas with
                            // index+1 as the page number.
                            generateComposite(page, ct);

                            progBar.setValue(progCt);

                            //Handle skipping pages if it was a panorama
                            if (page instanceof AlbumMatPagePanorama) {
                                // A panorama page is rendered as one double-width spread, so the
                                // following list entry is skipped and the counter moves past both
                                // pages.
                                ct++;
                                progCt++;
                            }
                            progCt++;

                            progBar.setString(new StringBuffer("Page ").append(progCt).append(" of ").append(end-start+1).toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        String msg = new StringBuffer("<html>There was an error generating your composite ")
                                         .append("<p>pages. Please close and open the program and ")
                                         .append("<p>try again. If you continue to have the error ")
                                         .append("<p>please report the following error: ").append("<p><p>")
                                         .append(e.toString()).toString();
                        SwingUtils.showMessageLater(jDialog, msg, "Error Generating Composites", JOptionPane.ERROR_MESSAGE);
                        // Returning here skips the result messages and close(), leaving the dialog
                        // open; the finally block still disposes the progress bar.
                        return;
                    } finally {
                        if (progBar != null) {
                            progBar.setVisible(false);
                            progBar.dispose();
                        }
                    }

                    // hasCompositeImage may have been set by any page in the run, so one message
                    // covers them all.
                    if (hasCompositeImage) {
                        String msg = "<html>The pages building complete.<p><p>PLEASE NOTE: There was one or more composite <p>images used in your album design. These <p>composites have been removed from the generated <p>pages because a composite can not be put inside <p>another composite.";
                        JOptionPane.showMessageDialog(jDialog, msg, "Composite images removed.",  JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        String msg = "<html>Your composite pages were <p>generated successfully!";
                        JOptionPane.showMessageDialog(jDialog, msg, "Success",  JOptionPane.INFORMATION_MESSAGE);
                    }

                    //Also show message informing user that the generated pages may not be exactly what they designed until they get their print printed.
                    if (SystemPreferences.getShowCompositeGeneratorInaccurateMessage()) {
                        String msg= "<html>The pages generated are a close approximation <p>to the pages for the actual album. Because they <p>are not exact, we do not recommend that you use <p>these generated composites as slip in page for a <p>slip in style matted album.";
                        String[] okObj = {"OK"};
                        Object[] obj = SwingUtils.showMessageWithCheckBox(parent, msg, "Approximation Message", JOptionPane.OK_OPTION, JOptionPane.INFORMATION_MESSAGE, null, okObj, okObj[0], "Don't show this message again");
                        if (((Boolean) obj[1]).booleanValue()) {
                            SystemPreferences.setShowCompositeGeneratorInaccurateMessage(false);
                            SystemPreferences.saveSystemPreferences();
                        }
                    }

                    // Runs only after a loop with no exception and after the messages have been
                    // dismissed.
                    close();
                }
            }
        );
        t.start();
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own warning; the name
     * check runs last because it needs the parsed start and end.
     */
    private boolean validateValues() {
        //Check start
        int start = -1;
        // Text that does not parse leaves -1, which the range test below rejects.
        try { start = Integer.parseInt(jtStartPage.getText()); } catch (Exception e) {}
        // Accepts 1 to the filtered page count inclusive; with 14 pages, 0 and 15 are rejected.
        if (start <= 0 || start > albumPages.size()) {
            String msg = new StringBuffer("<html>Please enter a start number greater than 0 ")
                             .append("<p>and less than ").append(albumPages.size() + 1).append(".").toString();
            SwingUtils.showMessageLater(jDialog, msg, "Incorrect Start Page Value", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        //Check end
        int end = -1;
        try { end = Integer.parseInt(jtEndPage.getText()); } catch (Exception e) {}
        // The end must also lie in 1 to the page count and not be below the start, so start 5 with
        // end 4 fails.
        if (end <= 0 || end > albumPages.size() || end < start) {
            String msg = new StringBuffer("<html>Please enter a end number greater than or equal ")
                             .append("<p>to ").append(start - 1).append(" and less than ")
                             .append(albumPages.size() + 1).append(".").toString();
            SwingUtils.showMessageLater(jDialog, msg, "Incorrect End Page Value", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        //Check opacity
        int opacity = -1;
        try { opacity = Integer.parseInt(jtBackgroundOpacity.getText()); } catch (Exception e ) {}
        // Accepts 0 to 100 inclusive; generateComposite later divides the value by 100 to get the
        // layer opacity.
        if (opacity < 0 || opacity > 100) {
            String msg = "<html>Please enter an opacity integer value greater <p>than 0 and less than or equal to 100.";
            SwingUtils.showMessageLater(jDialog, msg, "Incorrect Opacity Value", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        //Check name
        if (!validateName(start, end))
            return false;

        return true;
    }

    private boolean validateName(int startPage, int endPage) {
        String name = jtCompositePrefix.getText();
        // Only the trimmed copy is checked here; createCompositeName reads the field text as
        // typed.
        name = name != null ? name.trim() : null;

        if (name == null || "".equals(name)) {
            String msg = "Please enter in a name for the new composites.";
            SwingUtils.showMessageLater(jDialog, msg, "Enter Name", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        if (FileUtils.containsSpecialCharacter(name)) {
            String msg = "<html>Please do not use any of the following characters:<br><br>\\ &nbsp; / &nbsp; : &nbsp; * &nbsp; ? &nbsp; &quot; &nbsp; &lt; &nbsp; &gt; &nbsp; | &nbsp; ~<br><br> in the composite's name.";
            SwingUtils.showMessageLater(jDialog, msg, "No Special Characters", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // Requires at least one letter, digit or underscore; "-- ." fails, while "a-b" passes.
        if (!name.matches(".*\\w.*")) {
            String msg = "<html>The name you have chosen is illegal. Names <p>must contain more then just punctuation.";
            SwingUtils.showMessageLater(jDialog, msg, "Choose Different Name", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // Cuts the local copy at its last dot, e.g. "Trip.v2" becomes "Trip".
        if (name.indexOf(".") != -1)
            name = name.substring(0, name.lastIndexOf("."));

        //Build composite names to check names
        ArrayList nameCaps = new ArrayList();
        // Builds the same names generateComposite will use for every page in the range,
        // upper-cased so the comparison ignores case.
        for (int ct = startPage; ct <= endPage; ct++)
            nameCaps.add(createCompositeName(ct).toUpperCase());

        Set imageNames = iProj.getAllImageNames();
        boolean nameInUse = false;
        Iterator iter = imageNames.iterator();
        while (iter.hasNext()) {
            // Project image keys are resolved to their ImageData names, and the extension is
            // dropped before comparing, so an existing "trip_03.jpg" clashes with the generated
            // name "Trip_03".
            String imageName = iProj.getImageData((String)iter.next()).getName();
            int imageDotIndex = imageName.lastIndexOf('.');
            if (imageDotIndex >= 0)
                imageName = imageName.substring(0, imageDotIndex);
            if (nameCaps.contains(imageName.toUpperCase())) {
                nameInUse = true;
                break;
            }
        }

        //Reject names that clash with images already in the project
        if (nameInUse) {
            String msg = "<html>The name you have chosen would conflict with the name of <p>another image in this project. Please choose a different name";
            SwingUtils.showMessageLater(jDialog, msg, "Choose Different Name", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Zero-pads the page number to the digit count of the filtered page total. With 45 pages, page
     * 7 gives "prefix_07". With 120 pages, 7 gives "prefix_007" and 42 gives "prefix_042". With
     * fewer than 10 pages there is no padding.
     */
    private String createCompositeName(int num) {
        String str = jtCompositePrefix.getText();
        int pages = albumPages.size();

        if (pages < 10) {
            return new StringBuffer(str).append("_").append(num).toString();
        } else if (pages < 100 ) {
            if (num < 10)
                return new StringBuffer(str).append("_0").append(num).toString();
            else
                return new StringBuffer(str).append("_").append(num).toString();
        } else {
            if (num < 10)
                return new StringBuffer(str).append("_00").append(num).toString();
            else if (num < 100)
                return new StringBuffer(str).append("_0").append(num).toString();
            else
                return new StringBuffer(str).append("_").append(num).toString();
        }
    }

    /**
     * Replaced on every generateComposite call with a fresh rendering instance, so each page is
     * saved through its own designer.
     */
    private TemplateDesigner templateDesigner = null;

    private void generateComposite(AlbumMatPage page, int pageNum) throws Exception {

        // The designer is built on the album's main frame with a fixed 600 by 600 size, which is
        // passed only to the rendering instance.
        templateDesigner = TemplateDesigner.getRenderingInstance(buildAlbum.imageMain1, new Dimension(600, 600));
        String name = createCompositeName(pageNum+1);
        Dimension albumSize = buildAlbum.getAlbumDimension();

        //Get width and height of mat to determine dimensions of canvas and layout
        double matW = page.getWidth();
        double matH = page.getHeight();

        // A panorama is rendered as a spread twice the album width, and the mat width used for
        // scaling doubles to match, so layout coordinates still map to 0..1.
        if (page instanceof AlbumMatPagePanorama) {
            albumSize = new Dimension(albumSize.width*2, albumSize.height);
            matW *= 2;
        }

        // The canvas takes the album size at 72 and is named and described before any layers are
        // added; layer 0 is the background colored and faded just below.
        DigitalCanvas dc = DigitalCanvas.getRenderingInstance(iProj, templateDesigner, albumSize.width, albumSize.height, 72);
        dc.setDescription(name);
        dc.writeDescriptionFile();
        templateDesigner.setCanvas(dc);
        ((Layer)dc.getLayers().get(0)).setLayerColor(jbBackgroundColor.getBackground());
        ((Layer)dc.getLayers().get(0)).setOpacity(Float.parseFloat(jtBackgroundOpacity.getText())/100.0f);

        //Populate layers
        int ct=1;
        // Layout shapes are keyed by ID, and the ID sequence fixes the order in which layers are
        // stacked onto the canvas.
        Map layers = page.getMapLayout();
        ArrayList layerIDs = page.getIDsInSequence();

        if (layerIDs != null) {
            Iterator itr = layerIDs.iterator();
            while (itr.hasNext()) {
                String layoutID = (String)itr.next();
                Shape shape = (Shape)layers.get(layoutID);

                // Each shape's bounds become fractions of the mat, e.g. x=50 and width=100 on a
                // mat 200 wide gives x 0.25 and width 0.5.
                Rectangle2D r = shape.getBounds2D();
                //position and size relative to the mat
                double x = r.getX() / matW;
                double y = r.getY() / matH;
                double w = r.getWidth() / matW;
                double h = r.getHeight() / matH;

                //Add layer
                dc.addLayer(new Rectangle2D.Double(x, y, w, h), Color.LIGHT_GRAY);

                //Get layer just created
                Layer l = (Layer)dc.getLayers().get(ct);

                //Add shadow if specified
                if (jcAddShadow.isSelected()) {
                    // The shadow follows the layer's image-area shape across the whole layer (0..1
                    // in both axes), with radius 18 and a 5 by 5 offset.
                    Shape sshape = l.getFirstImageArea().getShape();
                    Rectangle2D rect = new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);
                    ImageShadow iShadow = new ImageShadow(rect, sshape, l);
                    iShadow.setShadowRadius(18);
                    iShadow.setShadowOffsetX(5);
                    iShadow.setShadowOffsetY(5);
                    l.setShadow(iShadow);
                }

                //Set rotation
                if (page.getMapRotations().containsKey(layoutID)) {
                    // Rotations are stored as Double and cast to whole degrees, so 12.7 becomes
                    // 12.
                    double db = ((Double)page.getMapRotations().get(layoutID)).doubleValue();
                    l.setLayerRotation((int)db);
                }

                //Set border size and color
                l.setBorderSize(((Integer)jcBorderSize.getSelectedItem()).intValue());
                l.setBorderColor(jbBorderColor.getBackground());

                //Set layer shape
                if (shape instanceof Ellipse2D)
                    l.setImageAreaShape("ellipse");

                //Set image data and crop set if image has been filled
                ImageData iData = (ImageData)page.getImageData().get(layoutID);

                // Only non-composite images are placed; a composite leaves the layer empty apart
                // from its light gray fill.
                if (iData != null && !iData.isCompositeImage()) {
                    CropSet cSet = page.getCropSet(layoutID).cloneCropSet();
                    // The clone keeps the page's own crop set unchanged while its rotation is
                    // cleared, since setLayerRotation above already carries that rotation.
                    cSet.setCropSetRotation(0);     //clear rotation already applied to layer

                    l.getFirstImageArea().setImageData(iData);
                    l.getFirstImageArea().setCropSet(cSet);

                    // Black and white is tested first, so a crop set marked as both gets only the
                    // black-and-white lab service.
                    if (cSet.isBlackAndWhite()) {
                        ArrayList services = new ArrayList();
                        services.add(buildAlbum.imageMain1.getLab().getLabOrderService(buildAlbum.imageMain1.getLab().getBlackAndWhiteID()));
                        l.getFirstImageArea().setCropServices(services);
                    } else if (cSet.isSepia()) {
                        ArrayList services = new ArrayList();
                        services.add(buildAlbum.imageMain1.getLab().getLabOrderService(buildAlbum.imageMain1.getLab().getSepiaID()));
                        l.getFirstImageArea().setCropServices(services);
                    }
                } else if (iData != null && iData.isCompositeImage()) {
                    //NOTE: can not have composite images in our auto generated composite pages.
                    //If the user includes one, we will ignore it. Figure we should let them know that
                    //we are removing it instead of just removing it silently.
                    hasCompositeImage = true;
                }
                // Each addLayer appends, so with the background at index 0 the layer for the n-th
                // layout ID sits at index n; this counter keeps that in step.
                ct++;
            }
        }

        //Save current canvas
        templateDesigner.saveCurrentCanvas(false);

        // The canvas is flushed only after saveCurrentCanvas has written it; the reference is then
        // dropped and a collection requested before the next page is rendered.
        dc.flush();
        dc = null;
        System.gc();
    }

    /**
     * Opens the shared chooser with this class as listener, seeded with the clicked button's
     * current background; its "OK" action comes back through actionPerformed.
     */
    private void showColorChooser(Component comp) {
        //Create color chooser
        colorChooser = new LPColorChooser(comp, "Choose Color", true, this, this, comp.getBackground(), jDialog, true, false, true);
    }

    private void setBorderColorFromColorChooser() {
        // A null color leaves the button, and so the border color, as it was.
        Color c = colorChooser.getColor();
        if (c == null)
            return;

        jbBorderColor.setBackground(c);
    }

    private void setBackgroundColorFromColorChooser() {
        Color c = colorChooser.getColor();
        if (c == null)
            return;

        jbBackgroundColor.setBackground(c);
    }


    //COLOR CHOOSER
    private LPColorChooser colorChooser = null;
    /**
     * True means the chooser was opened for the border color, false for the background; set just
     * before the chooser opens.
     */
    private boolean bColorSwitch = true;

    /**
     * Handles both the dialog's buttons and the color chooser, which reports its "OK" here; events
     * without a command are ignored.
     */
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (cmd == null)
            return;

        if (cmd.equals("setbordercolor")) {
            bColorSwitch = true;
            showColorChooser(jbBorderColor);
        } else if (cmd.equals("setbackgroundcolor")) {
            bColorSwitch = false;
            showColorChooser(jbBackgroundColor);
        } else if (cmd.equals("OK")) {
            // bColorSwitch tells which button the chooser was opened from, so the chosen color
            // goes to that button only.
            if (bColorSwitch)
                setBorderColorFromColorChooser();
            else
                setBackgroundColorFromColorChooser();
        } else if (cmd.equals("cancelgenerate")) {
            close();
        } else if (cmd.equals("generatepages")) {
            generatePages();
        }
    }

    private void close() {
        jDialog.dispose();
    }

    /**
     * Walks the mats in pairs from each even index and records the highest index of a page that
     * has a map layout. It then returns indices 1 through that index, dropping index 0. For six
     * mats where only indices 2 and 3 have layouts, last becomes 3 and indices 1, 2 and 3 are
     * returned. With no layouts at all, last stays 1, so only index 1 is returned.
     */
    private ArrayList getNonEmptyPages(ArrayList matList) {
        int size = matList.size();
        ArrayList pMats = new ArrayList();

        //NOTE: the last page with anything in it will be the final page. If none had any images in them, then we will have one page only returned
        int last = 1;
        for (int ct = 0; ct < size; ct++) {
            //Skip all non-page pages and the cover
            if (ct % 2 == 1 || matList.get(ct) instanceof AlbumMatCover || !(matList.get(ct) instanceof AlbumMatPage))
                continue;

            //Check if on the page, if any have map layouts
            boolean next = false;
            // Either half of a pair can move last forward; the odd-indexed partner is checked here
            // rather than in its own pass, because odd indices are skipped above.
            if (((AlbumMatPage)matList.get(ct)).getMapLayout() != null)
                last = ct;
            if (ct+1 < size && ((AlbumMatPage)matList.get(ct+1)).getMapLayout() != null)
                last = ct+1;
        }

        //Now copy the ones that do have pages
        //Skip the first one
        int isize = matList.size();
        // The bound on isize keeps the copy inside the list when last is larger than the list
        // allows.
        for (int ct = 1; ct <= last && ct < isize; ct++)
            pMats.add(matList.get(ct));

        return pMats;
    }

    /**
     * Closing the window disposes the dialog the same way the Close button does.
     */
    public void windowClosing(WindowEvent e) {
        close();
    }

    /**
     * The remaining window events need no handling; they are empty to satisfy WindowListener.
     */
    public void windowIconified(WindowEvent we) {
    }

    public void windowDeiconified(WindowEvent we) {
    }

    public void windowOpened(WindowEvent we) {
    }

    public void windowDeactivated(WindowEvent we) {
    }

    public void windowActivated(WindowEvent we) {
    }

    public void windowClosed(WindowEvent we) {
    }
}
