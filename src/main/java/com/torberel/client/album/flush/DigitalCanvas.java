package com.torberel.client.album.flush;

import com.torberel.client.ImageDataDropTarget;
import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.prefs.RulerPrefsModel;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.RenderingHints;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The canvas of the composite and template designer. It holds the layers (bottom first) and the
 * guide lines of one composite, paints them, lets the user select, move, resize, align, nudge and
 * rotate layers, and reads and writes the composite's template.xml. A canvas is either shown in a
 * TemplateDesigner (its size then follows the designer's canvas container) or used offscreen to
 * render a composite at a fixed size.
 * <p>
 * Sizes: the canvas width and height are in inches; layer positions are fractions of the canvas,
 * and the pixel size of the panel decides the scale they are painted at.
 */
public class DigitalCanvas extends JPanel implements ActionListener, MouseListener, MouseMotionListener,
        ImageDataDropTarget.DnDListener, ImageDataDropTarget.AlbumImageDropped {

    /** Version written into every template. Layers read ColorA from 1.5 on. */
    public static final double CANVAS_VERSION = 1.5;

    /** Version assumed for templates that carry no version element. */
    private static final double UNVERSIONED_CANVAS = 1.0;

    // XML tags of the DigitalTemplate element that only this class reads
    private static final String XML_CANVAS_VERSION = "CanvasVersion";
    private static final String XML_DESCRIPTION = "Description";
    private static final String XML_TEMPLATE_WIDTH = "TemplateWidth";
    private static final String XML_TEMPLATE_HEIGHT = "TemplateHeight";
    private static final String XML_IMAGE_DATA_ID = "ImageDataID";
    private static final String XML_DEFAULT_PRINT_SIZE = "DefaultPrintSize";
    private static final String XML_PARENT_TEMPLATE = "ParentTemplateName";
    private static final String XML_LAB_ID = "TemplateLabID";

    /** Folder of user masks inside a canvas folder. */
    private static final String MASKS_DIR = "Masks";

    /** Default size of a new canvas, in inches. */
    private static final double DEFAULT_WIDTH = 10.0;
    private static final double DEFAULT_HEIGHT = 8.0;

    /** Box a canvas is fitted into when its designer has no canvas container. */
    private static final int DEFAULT_BOX = 600;

    /**
     * Stored border sizes are pixels of a canvas drawn 470 pixels high; they scale with the
     * canvas height.
     */
    private static final double BORDER_REFERENCE_HEIGHT = 470.0;

    /** Snap row value that never lies within snapping distance of a layer edge. */
    private static final int NO_SNAP = -100000;

    /** Nudge steps in pixels. */
    private static final int NUDGE = 1;
    private static final int NUDGE_FAST = 10;

    /** Distance in pixels within which a click picks up a guide line. */
    private static final int GUIDE_GRAB = 3;

    /** Layers in paint order, bottom first. */
    protected ArrayList layers = new ArrayList();

    protected TemplateDesigner templateDesigner1 = null;

    protected ImageProject iProj = null;

    private ArrayList selectedLayers = new ArrayList();
    private ArrayList guideLines = new ArrayList();
    private ArrayList layersUpdatedListeners = new ArrayList();

    private double canvasWidth = DEFAULT_WIDTH;
    private double canvasHeight = DEFAULT_HEIGHT;
    private double canvasVersion = CANVAS_VERSION;

    private String canvasId = "";
    private File canvasDir = null;
    private String description = "";
    private String imageDataID = "";
    private String parentTemplateName = null;
    private String labID = "";
    private ImageSize defaultPrintSize = null;
    private String defaultPrintSizeID = null;

    /** Longest side in pixels of a canvas made to render low-res images; 0 when interactive. */
    private int maxDimension = 0;
    /** Pixels per inch of a canvas made to render at a fixed resolution; 0 otherwise. */
    private double renderDpi = 0;
    /** True for every canvas built only to render or convert a template. */
    private boolean offscreen = false;
    /** True when the flagged file constructors take the name and lab ID from description.txt. */
    private boolean readDescriptionFile = false;

    private boolean canvasModified = false;
    private boolean generatingLowRes = false;
    private boolean generatingImage = false;
    private boolean generatingTemplateThumb = false;

    private GuideLine selectedGuide = null;
    private boolean draggingGuide = false;
    private Layer creatingLayer = null;

    /** Layer and area the last popup menu was built for. */
    private Layer popupLayer = null;
    private ImageArea popupArea = null;

    // =============== Constructors ===============

    /**
     * New blank canvas in a new folder of the project's template folder. Its only layer is a
     * full-canvas background.
     */
    public DigitalCanvas(ImageProject iProj, TemplateDesigner td) {
        this.iProj = iProj;
        this.templateDesigner1 = td;
        createCanvasDir();
        init();
        resetCanvasSize();
        addBackgroundLayer();
    }

    public DigitalCanvas(TemplateDesigner td, ImageProject iProj, File openFrom) throws Exception {
        this(td, iProj, openFrom, 0, false);
    }

    public DigitalCanvas(TemplateDesigner td, ImageProject iProj, File openFrom, int maxDimension)
            throws Exception {
        this(td, iProj, openFrom, maxDimension, false);
    }

    public DigitalCanvas(TemplateDesigner td, ImageProject iProj, File openFrom, boolean readDescription)
            throws Exception {
        this(td, iProj, openFrom, 0, readDescription);
    }

    /**
     * Opens the template.xml file openFrom; the canvas folder is the file's folder. A positive
     * maxDimension makes an offscreen canvas whose longest side has that many pixels. With
     * readDescription the folder's description.txt, when present, gives the name and lab ID.
     */
    public DigitalCanvas(TemplateDesigner td, ImageProject iProj, File openFrom, int maxDimension,
            boolean readDescription) throws Exception {
        this.templateDesigner1 = td;
        this.iProj = iProj;
        this.maxDimension = maxDimension;
        this.offscreen = maxDimension > 0;
        this.readDescriptionFile = readDescription;
        this.canvasDir = openFrom.getParentFile();
        this.canvasId = canvasDir.getName();
        Element root = readTemplateElement(openFrom);
        init();
        loadTemplate(root, false, true);
    }

    /**
     * Reads the layers of an in-memory DigitalTemplate element; the canvas has no folder.
     */
    public DigitalCanvas(TemplateDesigner td, ImageProject iProj, Element digitalTemplate) throws Exception {
        this.templateDesigner1 = td;
        this.iProj = iProj;
        this.offscreen = true;
        init();
        loadTemplate(digitalTemplate, false, true);
    }

    /**
     * Offscreen canvas; the caller sets the size fields and loads the content.
     */
    private DigitalCanvas(TemplateDesigner td, ImageProject iProj, int maxDimension, double renderDpi) {
        this.templateDesigner1 = td;
        this.iProj = iProj;
        this.maxDimension = maxDimension;
        this.renderDpi = renderDpi;
        this.offscreen = true;
        init();
    }

    // =============== Rendering instances ===============

    /**
     * Offscreen copy of a template element. A high-res copy is sized at the mask resolution and
     * loads no preview images; otherwise it has the low-res size.
     */
    public static DigitalCanvas getRenderingInstance(Element elem, TemplateDesigner td, boolean highRes)
            throws Exception {
        DigitalCanvas dc = highRes
                ? new DigitalCanvas(td, projectOf(td), 0, ImageAreaShape.HIGH_RES_DPI)
                : new DigitalCanvas(td, projectOf(td), SystemPreferences.getLowResSize(), 0);
        dc.loadTemplate(elem, highRes, true);
        return dc;
    }

    /**
     * Offscreen copy of a template element with the canvas size w by h inches; the pixel size
     * fits the designer's canvas container.
     */
    public static DigitalCanvas getRenderingInstance(Element elem, TemplateDesigner td, double w, double h)
            throws Exception {
        DigitalCanvas dc = new DigitalCanvas(td, projectOf(td), 0, 0);
        dc.canvasWidth = w;
        dc.canvasHeight = h;
        dc.loadTemplate(elem, false, false);
        return dc;
    }

    /**
     * Offscreen canvas opened from a template file, with the canvas size wIn by hIn inches drawn
     * at dpi pixels per inch.
     */
    public static DigitalCanvas getRenderingInstance(File file, TemplateDesigner td, double wIn, double hIn,
            int dpi) throws Exception {
        DigitalCanvas dc = new DigitalCanvas(td, projectOf(td), 0, dpi);
        dc.canvasDir = file.getParentFile();
        dc.canvasId = dc.canvasDir.getName();
        dc.canvasWidth = wIn;
        dc.canvasHeight = hIn;
        dc.loadTemplate(readTemplateElement(file), false, false);
        return dc;
    }

    /**
     * New blank offscreen canvas of wIn by hIn inches at dpi pixels per inch, in a new folder of
     * the project's template folder, with a full-canvas background layer.
     */
    public static DigitalCanvas getRenderingInstance(ImageProject iProj, TemplateDesigner td, double wIn,
            double hIn, int dpi) {
        DigitalCanvas dc = new DigitalCanvas(td, iProj, 0, dpi);
        dc.canvasWidth = wIn;
        dc.canvasHeight = hIn;
        dc.createCanvasDir();
        dc.resetCanvasSize();
        dc.addBackgroundLayer();
        return dc;
    }

    private static ImageProject projectOf(TemplateDesigner td) {
        return (td.getImageMain() == null) ? null : td.getImageMain().getProject();
    }

    // =============== Setup ===============

    /**
     * Called by every constructor. Subclasses that override it call super.init().
     */
    protected void init() {
        setLayout(null);
        setOpaque(true);
        setBackground(Color.white);
        addMouseListener(this);
        addMouseMotionListener(this);
        if (isInteractive() && !GraphicsEnvironment.isHeadless()) {
            setupDnD();
        }
    }

    /**
     * Makes the canvas a drop target for images from the light tables and album pages.
     */
    protected void setupDnD() {
        ImageDataDropTarget iTarget = new TemplateDropTarget(this);
        setDropTarget(new DropTarget(this, iTarget));
        iTarget.setDropTarget(getDropTarget());
        iTarget.setAlbumImageListener(this);
    }

    private boolean isInteractive() {
        return !offscreen && templateDesigner1 != null && !templateDesigner1.isRenderingInstance();
    }

    /** True while this canvas is the one shown by its (non-rendering) designer. */
    private boolean isLiveCanvas() {
        return isInteractive() && templateDesigner1.getDigitalCanvas() == this;
    }

    private void createCanvasDir() {
        File parent = templateDesigner1.getProjectTemplateDir();
        long id = System.currentTimeMillis();
        while (new File(parent, String.valueOf(id)).exists()) {
            id++;
        }
        canvasId = String.valueOf(id);
        canvasDir = new File(parent, canvasId);
        canvasDir.mkdirs();
    }

    private void addBackgroundLayer() {
        Layer background = new Layer(this, 0, new Rectangle2D.Double(0, 0, 1, 1), iProj, Color.white);
        addLayer(background, true, false);
    }

    private static Element readTemplateElement(File file) throws Exception {
        Document doc = XmlUtils.getDocument(file);
        return templateElement(doc);
    }

    private static Element templateElement(Document doc) {
        Element root = doc.getDocumentElement();
        if (!TemplateDesigner.XML_TAG_DIGITAL_TEMPLATE.equals(root.getNodeName())) {
            root = (Element) doc.getElementsByTagName(TemplateDesigner.XML_TAG_DIGITAL_TEMPLATE).item(0);
        }
        return root;
    }

    /**
     * Reads the canvas attributes, guides and layers of a DigitalTemplate element. With readSize
     * the canvas takes the template's width and height; otherwise it keeps its own.
     */
    private void loadTemplate(Element root, boolean highRes, boolean readSize) throws Exception {
        if (readSize) {
            String w = childValue(root, XML_TEMPLATE_WIDTH);
            String h = childValue(root, XML_TEMPLATE_HEIGHT);
            if (w != null && h != null) {
                canvasWidth = Double.parseDouble(w);
                canvasHeight = Double.parseDouble(h);
            }
        }
        String str = childValue(root, XML_CANVAS_VERSION);
        canvasVersion = (str == null) ? UNVERSIONED_CANVAS : Double.parseDouble(str);
        str = childValue(root, XML_DESCRIPTION);
        description = (str == null) ? "" : str;
        str = childValue(root, XML_IMAGE_DATA_ID);
        imageDataID = (str == null) ? "" : str;
        parentTemplateName = childValue(root, XML_PARENT_TEMPLATE);
        str = childValue(root, XML_LAB_ID);
        labID = (str == null) ? "" : str;
        str = childValue(root, XML_DEFAULT_PRINT_SIZE);
        setDefaultPrintSizeID(str);
        if (readDescriptionFile && canvasDir != null) {
            DigitalTemplateThumb desc = readDescription(canvasDir);
            if (desc != null) {
                if (desc.getTemplateName() != null && !"".equals(desc.getTemplateName())) {
                    description = desc.getTemplateName();
                }
                if (desc.isLabsTemplate()) {
                    labID = desc.getLabID();
                }
            }
        }

        // layers and guides read the pixel size, so it is set first
        resetCanvasSize();
        loadGuidesAndLayers(root, highRes);
    }

    private void loadGuidesAndLayers(Element root, boolean highRes) throws Exception {
        guideLines = new ArrayList();
        selectedGuide = null;
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element elem = (Element) node;
            String tag = elem.getNodeName();
            if (GuideLine.XML_GUIDELINE.equals(tag)) {
                guideLines.add(GuideLine.readXML(elem, this));
            } else if (Layer.XML_LAYER.equals(tag) || Layer.XML_CLIENT_ONLY_LAYER.equals(tag)) {
                addLayer(createLayer(elem, highRes, Layer.XML_CLIENT_ONLY_LAYER.equals(tag)), false, false);
            }
        }
    }

    /**
     * Builds the layer of a Layer or ClientOnlyLayer element by its LayerType.
     */
    private Layer createLayer(Element elem, boolean highRes, boolean isClientOnly) throws Exception {
        String type = XmlUtils.getNodeValue(elem, Layer.XML_LAYER_TYPE);
        if (Layer.TYPE_FRAME.equals(type)) {
            return new FrameLayer(this, iProj, elem, highRes, isClientOnly);
        } else if (Layer.TYPE_TEXT.equals(type)) {
            return new TextLayer(this, iProj, elem, highRes, isClientOnly);
        }
        return new Layer(this, iProj, elem, highRes, isClientOnly);
    }

    /** Text of the first direct child named tag, or null. */
    private static String childValue(Element parent, String tag) {
        List list = XmlUtils.getDirectDescendentsByTagName(parent, tag);
        if (list.isEmpty()) {
            return null;
        }
        return XmlUtils.getNodeValue((Element) list.get(0));
    }

    /**
     * The folder's description.txt as DigitalTemplateThumb reads it (name and lab ID among its
     * lines); null when the file is missing.
     */
    private static DigitalTemplateThumb readDescription(File dir) {
        File file = new File(dir, TemplateDesigner.TEMPLATE_DESCRIPTION_FILE_NAME);
        return file.exists() ? new DigitalTemplateThumb(dir) : null;
    }

    // =============== Size ===============

    public double getCanvasWidth() {
        return canvasWidth;
    }

    public double getCanvasHeight() {
        return canvasHeight;
    }

    public void setCanvasWidth(double width) {
        canvasWidth = width;
        resetCanvasSize();
    }

    public void setCanvasHeight(double height) {
        canvasHeight = height;
        resetCanvasSize();
    }

    private void resetCanvasSize() {
        setSize(getPreferredSize());
    }

    /**
     * Fixed for offscreen canvases made at a resolution or maximum dimension. Otherwise the
     * designer's canvas container size, fitted to the canvas aspect ratio.
     */
    public Dimension getPreferredSize() {
        if (renderDpi > 0) {
            return new Dimension(Math.max(1, (int) Math.round(canvasWidth * renderDpi)),
                    Math.max(1, (int) Math.round(canvasHeight * renderDpi)));
        }
        if (maxDimension > 0) {
            return fit(maxDimension, maxDimension);
        }
        RulerPanel container = (templateDesigner1 == null) ? null : templateDesigner1.getCanvasContainer();
        Dimension d = (container == null) ? null : container.getContainerSize();
        if (d == null) {
            return fit(DEFAULT_BOX, DEFAULT_BOX);
        }
        // Once the container holds this canvas it already gives the canvas aspect ratio.
        if (getParent() == container) {
            return d;
        }
        return fit(d.width, d.height);
    }

    /** The largest size with the canvas aspect ratio that fits w by h. */
    private Dimension fit(int w, int h) {
        double ar = canvasWidth / canvasHeight;
        int nw = w;
        int nh = h;
        if ((double) w / h > ar) {
            nw = (int) Math.round(h * ar);
        } else {
            nh = (int) Math.round(w / ar);
        }
        return new Dimension(Math.max(1, nw), Math.max(1, nh));
    }

    public int getMaxDimension() {
        return maxDimension;
    }

    /**
     * Stored border size to pixels of this canvas as it is now drawn.
     */
    public float getPixelStrokeSize(float size) {
        return (float) (size * getHeight() / BORDER_REFERENCE_HEIGHT);
    }

    /**
     * Stored border size to inches of the printed canvas.
     */
    public float getInchStrokeSize(float size) {
        return (float) (size * canvasHeight / BORDER_REFERENCE_HEIGHT);
    }

    // =============== Identity and files ===============

    public String getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(String id) {
        canvasId = id;
    }

    public File getCanvasDir() {
        return canvasDir;
    }

    public void setCanvasDir(File dir) {
        canvasDir = dir;
    }

    public File getCanvasXmlFile() {
        return canvasFile(TemplateDesigner.TEMPLATE_XML_FILE_NAME);
    }

    public File getLowResImageFile() {
        return canvasFile(TemplateDesigner.COMPOSITE_LOW_RES_IMAGE_NAME);
    }

    public File getThumbImageFile() {
        return canvasFile(TemplateDesigner.TEMPLATE_THUMB_NAME);
    }

    private File canvasFile(String name) {
        return (canvasDir == null) ? null : new File(canvasDir, name);
    }

    /**
     * Maps a file path saved in a template to the file of the same name in this canvas folder,
     * or in its Masks folder when it is there or was saved in a Masks folder. Without a canvas
     * folder the saved path itself is used.
     */
    public File getAttributeFileFromRootDir(String savedPath) {
        File saved = new File(savedPath);
        if (canvasDir == null) {
            return saved;
        }
        File inDir = new File(canvasDir, saved.getName());
        File inMasks = new File(new File(canvasDir, MASKS_DIR), saved.getName());
        if (inDir.exists()) {
            return inDir;
        }
        File savedParent = saved.getParentFile();
        if (inMasks.exists() || (savedParent != null && MASKS_DIR.equals(savedParent.getName()))) {
            return inMasks;
        }
        return inDir;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void writeDescriptionFile() {
        if (canvasDir != null) {
            writeDescriptionFile(new File(canvasDir, TemplateDesigner.TEMPLATE_DESCRIPTION_FILE_NAME));
        }
    }

    /**
     * Writes the lines DigitalTemplateThumb reads: name, aspect ratio (width / height), number of
     * image layers and lab ID.
     */
    public void writeDescriptionFile(File file) {
        Writer out = null;
        try {
            out = new FileWriter(file);
            out.write(description + DigitalTemplateThumb.BR);
            out.write(String.valueOf(canvasWidth / canvasHeight) + DigitalTemplateThumb.BR);
            out.write(getImageLayers().size() + DigitalTemplateThumb.BR);
            out.write(labID + DigitalTemplateThumb.BR);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /** ID of the composite's image in the project, "" when it has none. */
    public String getImageDataID() {
        return imageDataID;
    }

    public void setImageDataID(String id) {
        imageDataID = (id == null) ? "" : id;
    }

    /** Name the composite is imported into the project under. */
    public String getImageDataName() {
        return description + TemplateDesigner.COMPOSITE_EXTENSION;
    }

    public ImageSize getDefaultPrintSize() {
        return defaultPrintSize;
    }

    public void setDefaultPrintSize(ImageSize size) {
        defaultPrintSize = size;
        defaultPrintSizeID = (size == null) ? null : size.getID();
    }

    private void setDefaultPrintSizeID(String id) {
        defaultPrintSizeID = id;
        defaultPrintSize = null;
        if (id != null && iProj != null && iProj.getLab() != null) {
            defaultPrintSize = iProj.getLab().getImageSize(id);
        }
    }

    public String getParentTemplateName() {
        return parentTemplateName;
    }

    /** True when the canvas comes from a template supplied by a lab. */
    public boolean isLabsTemplate() {
        return labID != null && !"".equals(labID);
    }

    public double getCanvasVersionValue() {
        return canvasVersion;
    }

    public ImageProject getProject() {
        return iProj;
    }

    public TemplateDesigner getTemplateDesigner() {
        return templateDesigner1;
    }

    // =============== State ===============

    public boolean isCanvasModified() {
        return canvasModified;
    }

    public void setCanvasModified(boolean modified) {
        canvasModified = modified;
    }

    /**
     * True while the mouse pointer is over the shown canvas, also during a drag that started
     * elsewhere (a guide pulled from a ruler).
     */
    public boolean isMouseInCanvas() {
        PointerInfo pi = isShowing() ? MouseInfo.getPointerInfo() : null;
        if (pi == null) {
            return false;
        }
        Point pt = pi.getLocation();
        SwingUtilities.convertPointFromScreen(pt, this);
        return contains(pt);
    }

    public boolean isGeneratingLowRes() {
        return generatingLowRes;
    }

    public boolean isGeneratingTemplateThumb() {
        return generatingTemplateThumb;
    }

    public void setGeneratingTemplateThumb(boolean generating) {
        generatingTemplateThumb = generating;
    }

    // =============== Layers ===============

    public ArrayList getLayers() {
        return layers;
    }

    public ArrayList getSelectedLayers() {
        return new ArrayList(selectedLayers);
    }

    /** The first image area of every layer that has one. */
    public ArrayList getImageAreasList() {
        ArrayList list = new ArrayList();
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            ImageArea ia = ((Layer) itr.next()).getFirstImageArea();
            if (ia != null) {
                list.add(ia);
            }
        }
        return list;
    }

    /**
     * New list of the layers meant to hold a client image: neither text, frame nor client-only
     * layers, with a first area that holds an image.
     */
    public ArrayList getImageLayers() {
        ArrayList list = new ArrayList();
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            Layer l = (Layer) itr.next();
            if (l instanceof TextLayer || l instanceof FrameLayer || l.isClientOnly) {
                continue;
            }
            ImageArea ia = l.getFirstImageArea();
            if (ia != null && ia.getHoldsImage()) {
                list.add(l);
            }
        }
        return list;
    }

    public List getClientOnlyLayers() {
        ArrayList list = new ArrayList();
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            Layer l = (Layer) itr.next();
            if (l.isClientOnly) {
                list.add(l);
            }
        }
        return list;
    }

    public boolean hasClientOnlyLayers() {
        return !getClientOnlyLayers().isEmpty();
    }

    /** True when any image area of any layer holds an image. */
    public boolean hasImages() {
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            for (Iterator areas = ((Layer) itr.next()).getImageAreas().iterator(); areas.hasNext(); ) {
                if (((ImageArea) areas.next()).hasImage()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getNextLayerSequenceNum() {
        int next = 0;
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            next = Math.max(next, ((Layer) itr.next()).getSequence() + 1);
        }
        return next;
    }

    public void addLayer(Layer layer) {
        addLayer(layer, true, true);
    }

    /**
     * Adds the layer on top of the others. notify tells the LayersUpdated listeners; modified
     * marks the canvas modified. A layer without a rounded location (an imported one) gets it
     * from its position here, as a drawn or moved layer does, since saving needs it.
     */
    public void addLayer(Layer layer, boolean notify, boolean modified) {
        if (layer.getCanvas() != this) {
            layer.setCanvas(this);
        }
        if (layer.roundedLocation == null) {
            layer.setLayerLocation(layer.getLayerPosition());
        }
        layers.add(layer);
        addMouseMotionListener(layer);
        if (notify) {
            for (Iterator itr = new ArrayList(layersUpdatedListeners).iterator(); itr.hasNext(); ) {
                ((LayersUpdated) itr.next()).layerAdded(layer);
            }
        }
        if (modified) {
            canvasModified = true;
        }
        repaint();
    }

    /**
     * Adds a plain layer at the given fractions of the canvas.
     */
    public void addLayer(Rectangle2D location, Color color) {
        addLayer(new Layer(this, getNextLayerSequenceNum(), location, iProj, color));
    }

    public void removeLayer(Layer layer) {
        removeLayer(layer, true);
    }

    /**
     * Takes the layer off the canvas without flushing it; modified marks the canvas modified.
     */
    public void removeLayer(Layer layer, boolean modified) {
        layers.remove(layer);
        selectedLayers.remove(layer);
        removeMouseMotionListener(layer);
        for (Iterator itr = new ArrayList(layersUpdatedListeners).iterator(); itr.hasNext(); ) {
            ((LayersUpdated) itr.next()).layerRemoved(layer);
        }
        if (modified) {
            canvasModified = true;
        }
        repaint();
    }

    public void addLayersUpdatedListener(LayersUpdated listener) {
        if (!layersUpdatedListeners.contains(listener)) {
            layersUpdatedListeners.add(listener);
        }
    }

    public void notifyResetLayers(ArrayList list) {
        for (Iterator itr = new ArrayList(layersUpdatedListeners).iterator(); itr.hasNext(); ) {
            ((LayersUpdated) itr.next()).resetLayers(list);
        }
    }

    private void notifyLayersSequence() {
        for (Iterator itr = new ArrayList(layersUpdatedListeners).iterator(); itr.hasNext(); ) {
            ((LayersUpdated) itr.next()).updateLayersSequence(layers);
        }
    }

    private void notifyLayersSelected() {
        ArrayList list = new ArrayList(selectedLayers);
        for (Iterator itr = new ArrayList(layersUpdatedListeners).iterator(); itr.hasNext(); ) {
            ((LayersUpdated) itr.next()).layersSelected(list);
        }
    }

    // =============== Selection ===============

    public boolean isLayerSelected(Layer layer) {
        return !generatingImage && selectedLayers.contains(layer);
    }

    public void addSelectedLayer(Layer layer) {
        if (!selectedLayers.contains(layer)) {
            selectedLayers.add(layer);
        }
        if (isLiveCanvas()) {
            templateDesigner1.setToolsToLayerValues(layer);
        }
        notifyLayersSelected();
    }

    public void removeSelectedLayer(Layer layer) {
        selectedLayers.remove(layer);
        notifyLayersSelected();
    }

    public void clearSelectedLayers() {
        selectedLayers.clear();
        notifyLayersSelected();
    }

    public void selectAllLayers() {
        selectedLayers = new ArrayList(layers);
        notifyLayersSelected();
    }

    /**
     * Deletes the selected layers, or the selected user guide when no layer is selected.
     */
    public void removeAllSelectedLayers() {
        if (selectedLayers.isEmpty()) {
            if (selectedGuide != null && selectedGuide.canMove()) {
                removeGuideLine(selectedGuide);
                canvasModified = true;
                saveCanvas();
            }
            return;
        }
        for (Iterator itr = new ArrayList(selectedLayers).iterator(); itr.hasNext(); ) {
            removeLayer((Layer) itr.next(), true);
        }
        clearSelectedLayers();
        if (isLiveCanvas()) {
            templateDesigner1.setToolsToDefaultValues();
        }
        saveCanvas();
    }

    /**
     * Adds a copy of every selected layer on top and selects the copies.
     */
    public void duplicateSelectedLayer() {
        ArrayList copies = new ArrayList();
        for (Iterator itr = new ArrayList(selectedLayers).iterator(); itr.hasNext(); ) {
            Layer copy = ((Layer) itr.next()).cloneLayer();
            if (copy != null) {
                addLayer(copy);
                copies.add(copy);
            }
        }
        if (copies.isEmpty()) {
            return;
        }
        selectedLayers = copies;
        notifyLayersSelected();
        saveCanvas();
    }

    // =============== Arranging layers ===============

    /**
     * Lines up the selected layers with the outermost one: 0 left, 1 right, 2 top, 3 bottom
     * edges of their bounds.
     */
    public void alignSelectedLayers(int side) {
        if (selectedLayers.size() < 2) {
            return;
        }
        double edge = (side == 0 || side == 2) ? Double.MAX_VALUE : -Double.MAX_VALUE;
        for (Iterator itr = selectedLayers.iterator(); itr.hasNext(); ) {
            Rectangle2D b = ((Layer) itr.next()).getBounds();
            switch (side) {
                case 0: edge = Math.min(edge, b.getX()); break;
                case 1: edge = Math.max(edge, b.getMaxX()); break;
                case 2: edge = Math.min(edge, b.getY()); break;
                default: edge = Math.max(edge, b.getMaxY()); break;
            }
        }
        for (Iterator itr = selectedLayers.iterator(); itr.hasNext(); ) {
            Layer l = (Layer) itr.next();
            Rectangle2D b = l.getBounds();
            switch (side) {
                case 0: moveLayer(l, edge - b.getX(), 0); break;
                case 1: moveLayer(l, edge - b.getMaxX(), 0); break;
                case 2: moveLayer(l, 0, edge - b.getY()); break;
                default: moveLayer(l, 0, edge - b.getMaxY()); break;
            }
        }
        layersMoved();
    }

    public void nudgeLayersUp(boolean fast) {
        nudgeLayers(0, fast ? -NUDGE_FAST : -NUDGE);
    }

    public void nudgeLayersDown(boolean fast) {
        nudgeLayers(0, fast ? NUDGE_FAST : NUDGE);
    }

    public void nudgeLayersLeft(boolean fast) {
        nudgeLayers(fast ? -NUDGE_FAST : -NUDGE, 0);
    }

    public void nudgeLayersRight(boolean fast) {
        nudgeLayers(fast ? NUDGE_FAST : NUDGE, 0);
    }

    private void nudgeLayers(int dx, int dy) {
        if (selectedLayers.isEmpty() || templateDesigner1.isLayersLocked()) {
            return;
        }
        boolean limit = Boolean.TRUE.equals(templateDesigner1.getPreferences().getPreference(RulerPrefsModel.LIMIT_CANVAS_BOUNDS));
        for (Iterator itr = selectedLayers.iterator(); itr.hasNext(); ) {
            Layer l = (Layer) itr.next();
            moveLayer(l, dx, dy);
            if (limit && !(l instanceof TextLayer)) {
                l.constrainLayer();
            }
        }
        layersMoved();
    }

    private static void moveLayer(Layer l, double dx, double dy) {
        Rectangle2D r = l.getLayerPosition();
        r.setRect(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
        l.setLayerLocation(r);
    }

    private void layersMoved() {
        canvasModified = true;
        if (isLiveCanvas() && !selectedLayers.isEmpty()) {
            templateDesigner1.updatedSelectedLayerPosition();
        }
        repaint();
        saveCanvas();
    }

    /** Turns every selected layer by deg degrees. */
    public void rotateLayers(int deg) {
        for (Iterator itr = selectedLayers.iterator(); itr.hasNext(); ) {
            ((Layer) itr.next()).rotateLayer(deg);
        }
        canvasModified = true;
        if (isLiveCanvas() && !selectedLayers.isEmpty()) {
            templateDesigner1.setToolsToLayerValues((Layer) selectedLayers.get(0));
        }
        repaint();
    }

    /** Sets the rotation of every selected layer to deg degrees. */
    public void setLayerRotation(int deg) {
        for (Iterator itr = selectedLayers.iterator(); itr.hasNext(); ) {
            ((Layer) itr.next()).setLayerRotation(deg);
        }
        canvasModified = true;
        repaint();
    }

    /**
     * Marks the start and end of a rotation by the rotate buttons; the end saves the canvas.
     */
    public void setLayerRotating(boolean rotating) {
        for (Iterator itr = selectedLayers.iterator(); itr.hasNext(); ) {
            ((Layer) itr.next()).setLayerRotating(rotating);
        }
        if (!rotating && !selectedLayers.isEmpty()) {
            saveCanvas();
        }
        repaint();
    }

    public void rotateLayout90() {
        rotateLayout(1);
    }

    public void rotateLayout180() {
        rotateLayout(2);
    }

    public void rotateLayout270() {
        rotateLayout(3);
    }

    /**
     * Turns the whole layout clockwise by quarter turns; odd turns swap the canvas width and
     * height. Guide lines turn with it.
     */
    private void rotateLayout(int quarterTurns) {
        double[][] guides = guideFractions();
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            Layer l = (Layer) itr.next();
            for (int i = 0; i < quarterTurns; i++) {
                l.rotateLayout90();
            }
        }
        for (int g = 0; g < guides.length; g++) {
            for (int i = 0; i < quarterTurns; i++) {
                // a point (x, y) moves to (1 - y, x)
                if (guides[g][0] == GuideLine.HORIZONTAL) {
                    guides[g][0] = GuideLine.VERTICAL;
                    guides[g][1] = 1 - guides[g][1];
                } else {
                    guides[g][0] = GuideLine.HORIZONTAL;
                }
            }
        }
        if (quarterTurns % 2 == 1) {
            double w = canvasWidth;
            canvasWidth = canvasHeight;
            canvasHeight = w;
        }
        layoutChanged(guides, true);
    }

    public void flipLayoutHorizontal() {
        double[][] guides = guideFractions();
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            ((Layer) itr.next()).flipLayoutHorizontally();
        }
        for (int g = 0; g < guides.length; g++) {
            if (guides[g][0] == GuideLine.VERTICAL) {
                guides[g][1] = 1 - guides[g][1];
            }
        }
        layoutChanged(guides, false);
    }

    public void flipLayoutVertical() {
        double[][] guides = guideFractions();
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            ((Layer) itr.next()).flipLayoutVertically();
        }
        for (int g = 0; g < guides.length; g++) {
            if (guides[g][0] == GuideLine.HORIZONTAL) {
                guides[g][1] = 1 - guides[g][1];
            }
        }
        layoutChanged(guides, false);
    }

    /** Orientation and position (as a fraction of the canvas) of each guide line. */
    private double[][] guideFractions() {
        double[][] fractions = new double[guideLines.size()][2];
        for (int g = 0; g < fractions.length; g++) {
            GuideLine gl = (GuideLine) guideLines.get(g);
            fractions[g][0] = gl.getOrientation();
            double size = (gl.getOrientation() == GuideLine.HORIZONTAL) ? getHeight() : getWidth();
            fractions[g][1] = (size > 0) ? gl.getPosition() / size : 0;
        }
        return fractions;
    }

    private void layoutChanged(double[][] guides, boolean resized) {
        if (resized) {
            resetCanvasSize();
            if (isLiveCanvas()) {
                templateDesigner1.revalidateCanvasSize();
            }
        }
        for (int g = 0; g < guides.length; g++) {
            GuideLine gl = (GuideLine) guideLines.get(g);
            int orientation = (int) guides[g][0];
            gl.setOrientation(orientation);
            double size = (orientation == GuideLine.HORIZONTAL) ? getHeight() : getWidth();
            gl.setPosition((int) Math.round(guides[g][1] * size));
        }
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            Layer l = (Layer) itr.next();
            if (l instanceof TextLayer) {
                ((TextLayer) l).getTextImage().updateLayerSize();
            } else if (resized) {
                for (Iterator areas = l.getImageAreas().iterator(); areas.hasNext(); ) {
                    ((ImageArea) areas.next()).resetImageArea();
                }
            }
            if (resized && l.getShadow() != null) {
                l.getShadow().resetImageArea();
                l.getShadow().setShadowModified(true);
            }
        }
        canvasModified = true;
        repaint();
        saveCanvas();
    }

    /**
     * Moves the layer at index from to index to in the paint order.
     */
    private void moveLayerInOrder(Layer layer, int to) {
        int from = layers.indexOf(layer);
        if (from < 0 || to < 0 || to >= layers.size() || from == to) {
            return;
        }
        layers.remove(from);
        layers.add(to, layer);
        notifyLayersSequence();
        canvasModified = true;
        repaint();
        saveCanvas();
    }

    /**
     * Per-layer menu, shown on the canvas and by the layer list. Its commands act on layer and
     * area through actionPerformed.
     */
    public JPopupMenu getPopupMenu(Layer layer, ImageArea area) {
        popupLayer = layer;
        popupArea = area;
        JPopupMenu menu = new JPopupMenu(layer.getLayerName());
        menu.add(menuItem("Bring to Front", "bringtofront"));
        menu.add(menuItem("Bring Forward", "bringforward"));
        menu.add(menuItem("Send Backward", "sendbackward"));
        menu.add(menuItem("Send to Back", "sendtoback"));
        menu.addSeparator();
        if (layer instanceof TextLayer) {
            menu.add(menuItem("Edit Text", "edittext"));
        } else if (!(layer instanceof FrameLayer) && area != null) {
            if (area.hasImage()) {
                menu.add(menuItem("Edit Image", "editimage"));
                menu.add(menuItem("Remove Image", "removeimage"));
            }
            JCheckBoxMenuItem holds = new JCheckBoxMenuItem("Holds Image", area.getHoldsImage());
            holds.setActionCommand("holdsimage");
            holds.addActionListener(this);
            menu.add(holds);
            JMenu shape = new JMenu("Shape");
            shape.add(menuItem("Rectangle", "shaperectangle"));
            shape.add(menuItem("Ellipse", "shapeellipse"));
            menu.add(shape);
        }
        menu.addSeparator();
        menu.add(menuItem("Duplicate Layer", "duplicatelayer"));
        menu.add(menuItem("Delete Layer", "deletelayer"));
        return menu;
    }

    private JMenuItem menuItem(String text, String command) {
        JMenuItem item = new JMenuItem(text);
        item.setActionCommand(command);
        item.addActionListener(this);
        return item;
    }

    /**
     * Shows the menu of the top layer under pt, selecting that layer.
     */
    protected void showPopupMenu(Point pt) {
        Layer layer = getLayerAt(pt);
        if (layer == null) {
            return;
        }
        if (!selectedLayers.contains(layer)) {
            selectedLayers.clear();
            addSelectedLayer(layer);
        }
        ImageArea area = layer.getImage(pt, false);
        if (area == null) {
            area = layer.getFirstImageArea();
        }
        getPopupMenu(layer, area).show(this, pt.x, pt.y);
        repaint();
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        Layer layer = popupLayer;
        ImageArea area = popupArea;
        if (cmd == null || layer == null || !layers.contains(layer)) {
            return;
        }
        if ("bringtofront".equals(cmd)) {
            moveLayerInOrder(layer, layers.size() - 1);
        } else if ("bringforward".equals(cmd)) {
            moveLayerInOrder(layer, layers.indexOf(layer) + 1);
        } else if ("sendbackward".equals(cmd)) {
            moveLayerInOrder(layer, layers.indexOf(layer) - 1);
        } else if ("sendtoback".equals(cmd)) {
            moveLayerInOrder(layer, 0);
        } else if ("edittext".equals(cmd)) {
            ((TextLayer) layer).showTextEditor();
        } else if ("editimage".equals(cmd)) {
            templateDesigner1.editImage(area.getImageData(), area.getCropSet(), area);
        } else if ("removeimage".equals(cmd)) {
            area.removeImage();
            layer.setCaptionData(null);
            canvasModified = true;
            saveCanvas();
        } else if ("holdsimage".equals(cmd)) {
            area.setHoldsImage(((JCheckBoxMenuItem) e.getSource()).isSelected());
            canvasModified = true;
            saveCanvas();
        } else if ("shaperectangle".equals(cmd) || "shapeellipse".equals(cmd)) {
            layer.setImageAreaShape("shaperectangle".equals(cmd)
                    ? ImageAreaShape.SHAPE_TYPE_RECTANGLE : ImageAreaShape.SHAPE_TYPE_ELLIPSE);
            canvasModified = true;
            saveCanvas();
        } else if ("duplicatelayer".equals(cmd)) {
            duplicateSelectedLayer();
        } else if ("deletelayer".equals(cmd)) {
            removeAllSelectedLayers();
        }
        repaint();
    }

    /**
     * Snap lines for moving layer: one row {x1, y1, x2, y2} in pixels per other layer (its
     * bounds), per shown guide line, and for the canvas edges.
     */
    public int[][] getSnapPoints(Layer layer) {
        ArrayList rows = new ArrayList();
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            Layer l = (Layer) itr.next();
            if (l == layer) {
                continue;
            }
            Rectangle2D b = l.getBounds();
            rows.add(new int[] {(int) Math.round(b.getX()), (int) Math.round(b.getY()),
                (int) Math.round(b.getMaxX()), (int) Math.round(b.getMaxY())});
        }
        if (templateDesigner1.areCustomGuidesEnabled()) {
            for (Iterator itr = guideLines.iterator(); itr.hasNext(); ) {
                GuideLine gl = (GuideLine) itr.next();
                int p = gl.getPosition();
                if (gl.getOrientation() == GuideLine.HORIZONTAL) {
                    rows.add(new int[] {NO_SNAP, p, NO_SNAP, p});
                } else {
                    rows.add(new int[] {p, NO_SNAP, p, NO_SNAP});
                }
            }
        }
        rows.add(new int[] {0, 0, getWidth(), getHeight()});
        return (int[][]) rows.toArray(new int[rows.size()][]);
    }

    /** Takes every image out of every image area. */
    public void removeAllImages() {
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            for (Iterator areas = ((Layer) itr.next()).getImageAreas().iterator(); areas.hasNext(); ) {
                ImageArea ia = (ImageArea) areas.next();
                if (ia.hasImage()) {
                    ia.removeImage();
                }
            }
        }
        repaint();
    }

    public void setAllShadowsModified(boolean modified) {
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            ImageShadow shadow = ((Layer) itr.next()).getShadow();
            if (shadow != null) {
                shadow.setShadowModified(modified);
            }
        }
    }

    // =============== Guides ===============

    public void addGuideLine(GuideLine guide) {
        guideLines.add(guide);
        repaint();
    }

    public void removeGuideLine(GuideLine guide) {
        guideLines.remove(guide);
        if (selectedGuide == guide) {
            selectedGuide = null;
        }
        repaint();
    }

    public GuideLine getSelectedGuide() {
        return selectedGuide;
    }

    public void setSelectedGuide(GuideLine guide) {
        selectedGuide = guide;
        repaint();
    }

    private GuideLine getGuideAt(Point pt) {
        for (int i = guideLines.size() - 1; i >= 0; i--) {
            GuideLine gl = (GuideLine) guideLines.get(i);
            int coord = (gl.getOrientation() == GuideLine.HORIZONTAL) ? pt.y : pt.x;
            if (Math.abs(coord - gl.getPosition()) <= GUIDE_GRAB) {
                return gl;
            }
        }
        return null;
    }

    // =============== Painting ===============

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            paintLayers(g2);
            if (templateDesigner1 != null) {
                if (templateDesigner1.areLayerGuidesEnabled()) {
                    paintLayerGuides(g2);
                }
                if (templateDesigner1.areCustomGuidesEnabled()) {
                    for (Iterator itr = new ArrayList(guideLines).iterator(); itr.hasNext(); ) {
                        ((GuideLine) itr.next()).drawLine(g2);
                    }
                }
            }
        } finally {
            g2.dispose();
        }
    }

    private void paintLayers(Graphics2D g2) {
        Object[] objs = layers.toArray();
        for (int i = 0; i < objs.length; i++) {
            Graphics2D lg = (Graphics2D) g2.create();
            try {
                ((Layer) objs[i]).paintLayer(lg);
            } finally {
                lg.dispose();
            }
        }
    }

    /** Dashed outline of every layer, so layers without a visible fill can be found. */
    private void paintLayerGuides(Graphics2D g2) {
        Graphics2D lg = (Graphics2D) g2.create();
        lg.setColor(Color.gray);
        lg.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                new float[] {4f, 4f}, 0f));
        Object[] objs = layers.toArray();
        for (int i = 0; i < objs.length; i++) {
            Layer l = (Layer) objs[i];
            AffineTransform at = l.rotateGraphics(lg);
            lg.draw(l.getLayerPosition());
            lg.setTransform(at);
        }
        lg.dispose();
    }

    /** Renders the canvas at its current size, without selection or guides. */
    public BufferedImage generateImage() {
        return renderImage(false);
    }

    /** Renders the canvas of a low-res instance, whose longest side is getMaxDimension(). */
    public BufferedImage generateLowResImage() {
        return renderImage(true);
    }

    private BufferedImage renderImage(boolean lowRes) {
        Dimension d = getSize();
        if (d.width <= 0 || d.height <= 0) {
            resetCanvasSize();
            d = getSize();
        }
        generatingLowRes = lowRes;
        generatingImage = true;
        try {
            waitForImages();
            BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = bi.createGraphics();
            try {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.setColor(getBackground());
                g2.fillRect(0, 0, d.width, d.height);
                paintLayers(g2);
            } finally {
                g2.dispose();
            }
            return bi;
        } finally {
            generatingLowRes = false;
            generatingImage = false;
        }
    }

    /** Waits until the images of all areas and shadows are scaled to the current size. */
    private void waitForImages() {
        Object[] objs = layers.toArray();
        for (int i = 0; i < objs.length; i++) {
            Layer l = (Layer) objs[i];
            try {
                for (Iterator areas = new ArrayList(l.getImageAreas()).iterator(); areas.hasNext(); ) {
                    ((ImageArea) areas.next()).joinScaleThread();
                }
                if (l.getShadow() != null) {
                    l.getShadow().joinScaleThread();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // =============== XML ===============

    /**
     * The DigitalTemplate document of this canvas. appendImages writes the IDs of the images in
     * the areas and the composite's image ID; appendLabOrderInfo adds the image and crop data
     * the lab needs.
     */
    public Document toXML(boolean appendImages, boolean appendLabOrderInfo)
            throws ParserConfigurationException, IOException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(TemplateDesigner.XML_TAG_DIGITAL_TEMPLATE);
        doc.appendChild(root);
        root.appendChild(XmlUtils.createNode(doc, XML_CANVAS_VERSION, String.valueOf(CANVAS_VERSION)));
        root.appendChild(XmlUtils.createNode(doc, XML_DESCRIPTION, description));
        root.appendChild(XmlUtils.createNode(doc, XML_TEMPLATE_WIDTH, String.valueOf(canvasWidth)));
        root.appendChild(XmlUtils.createNode(doc, XML_TEMPLATE_HEIGHT, String.valueOf(canvasHeight)));
        root.appendChild(XmlUtils.createNode(doc, XML_IMAGE_DATA_ID, appendImages ? imageDataID : ""));
        if (parentTemplateName != null) {
            root.appendChild(XmlUtils.createNode(doc, XML_PARENT_TEMPLATE, parentTemplateName));
        }
        root.appendChild(XmlUtils.createNode(doc, XML_LAB_ID, labID));
        if (defaultPrintSizeID != null) {
            root.appendChild(XmlUtils.createNode(doc, XML_DEFAULT_PRINT_SIZE, defaultPrintSizeID));
        }
        for (Iterator itr = guideLines.iterator(); itr.hasNext(); ) {
            ((GuideLine) itr.next()).appendXML(doc, root);
        }
        for (Iterator itr = new ArrayList(layers).iterator(); itr.hasNext(); ) {
            ((Layer) itr.next()).appendXML(doc, root, appendImages, appendLabOrderInfo);
        }
        return doc;
    }

    /**
     * Writes the canvas to its template.xml; the canvas shown by a designer is saved by the
     * designer, which also records the undo step.
     */
    public void saveCanvas() {
        if (templateDesigner1 != null && templateDesigner1.getDigitalCanvas() == this) {
            templateDesigner1.saveCanvas();
            return;
        }
        File xml = getCanvasXmlFile();
        if (xml == null) {
            return;
        }
        try {
            Document doc = toXML(true, true);
            // Written beside the template first, so a failed write leaves the old template whole.
            File tmpXml = new File(xml.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(tmpXml);
            try {
                XmlQuickFix.saveDocument(doc, out);
                out.flush();
            } finally {
                out.close();
            }
            java.nio.file.Files.move(tmpXml.toPath(), xml.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the layers and guide lines with those of another template, keeping this canvas's
     * size and identity. The images of the image layers move, in order, into the image layers of
     * the new layout, each with a crop fitted to its new area; images left over are taken out.
     * The parent template name and lab ID come from the description.txt beside the template
     * document.
     */
    public void setCanvasLayout(Document doc) throws Exception {
        Element root = templateElement(doc);
        DigitalTemplateThumb desc = null;
        if (doc.getDocumentURI() != null) {
            try {
                File dir = new File(new java.net.URI(doc.getDocumentURI())).getParentFile();
                desc = readDescription(dir);
            } catch (Exception e) {
                desc = null;
            }
        }
        if (desc != null) {
            parentTemplateName = desc.getTemplateName();
            labID = desc.getLabID();
        } else {
            String str = childValue(root, XML_LAB_ID);
            labID = (str == null) ? "" : str;
        }
        ArrayList images = new ArrayList();
        for (Iterator itr = getImageLayers().iterator(); itr.hasNext(); ) {
            ImageArea ia = ((Layer) itr.next()).getFirstImageArea();
            if (ia.hasImage()) {
                images.add(ia.getImageData());
                // a crop set that holds an order quantity stays the image's
                if (!iProj.getOrder().cropSetHasOrders(ia.getImageData(), ia.getCropSet()))
                    ia.removeImage();
            }
        }
        replaceContent(root);
        Iterator imageItr = images.iterator();
        for (Iterator itr = getImageLayers().iterator(); itr.hasNext() && imageItr.hasNext(); ) {
            ((Layer) itr.next()).getFirstImageArea().setImageData((ImageData) imageItr.next());
        }
        canvasModified = true;
    }

    /**
     * Restores the canvas from a document of toXML: size, guides and layers.
     */
    public void undo(Document doc) throws Exception {
        Element root = templateElement(doc);
        String w = childValue(root, XML_TEMPLATE_WIDTH);
        String h = childValue(root, XML_TEMPLATE_HEIGHT);
        if (w != null && h != null) {
            canvasWidth = Double.parseDouble(w);
            canvasHeight = Double.parseDouble(h);
        }
        replaceContent(root);
    }

    private void replaceContent(Element root) throws Exception {
        ArrayList old = layers;
        for (Iterator itr = old.iterator(); itr.hasNext(); ) {
            removeMouseMotionListener((Layer) itr.next());
        }
        layers = new ArrayList();
        selectedLayers.clear();
        String str = childValue(root, XML_CANVAS_VERSION);
        canvasVersion = (str == null) ? UNVERSIONED_CANVAS : Double.parseDouble(str);
        resetCanvasSize();
        loadGuidesAndLayers(root, false);
        for (Iterator itr = old.iterator(); itr.hasNext(); ) {
            ((Layer) itr.next()).flush();
        }
        notifyResetLayers(layers);
        notifyLayersSelected();
        repaint();
    }

    /** Releases the layers and their images. The canvas is empty afterwards. */
    public void flush() {
        ArrayList old = layers;
        layers = new ArrayList();
        selectedLayers = new ArrayList();
        guideLines = new ArrayList();
        layersUpdatedListeners = new ArrayList();
        popupLayer = null;
        popupArea = null;
        creatingLayer = null;
        for (Iterator itr = old.iterator(); itr.hasNext(); ) {
            Layer layer = (Layer) itr.next();
            removeMouseMotionListener(layer);
            layer.flush();
        }
        removeMouseListener(this);
        removeMouseMotionListener(this);
    }

    // =============== Mouse ===============

    /** The top layer under pt, or null. */
    private Layer getLayerAt(Point pt) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer l = (Layer) layers.get(i);
            if (l.containsPt(pt)) {
                return l;
            }
        }
        return null;
    }

    public void mousePressed(MouseEvent me) {
        Point pt = me.getPoint();
        if (me.isPopupTrigger()) {
            showPopupMenu(pt);
            armSelectedLayers(pt, null);
            return;
        }
        if (!contains(pt)) {
            selectedGuide = null;
            clearSelectedLayers();
            repaint();
            return;
        }
        boolean locked = templateDesigner1.isLayersLocked();
        if (templateDesigner1.areCustomGuidesEnabled() && !locked) {
            GuideLine gl = getGuideAt(pt);
            if (gl != null && gl.canMove()) {
                selectedGuide = gl;
                draggingGuide = true;
                clearSelectedLayers();
                repaint();
                return;
            }
        }
        selectedGuide = null;
        if (templateDesigner1.addingLayer()) {
            startNewLayer(pt);
            return;
        }
        if (templateDesigner1.editingText()) {
            return;
        }
        Layer layer = getLayerAt(pt);
        if (layer == null) {
            clearSelectedLayers();
            if (isLiveCanvas()) {
                templateDesigner1.setToolsToDefaultValues();
            }
            repaint();
            return;
        }
        if (me.isControlDown() || me.isShiftDown()) {
            if (selectedLayers.contains(layer)) {
                removeSelectedLayer(layer);
                armSelectedLayers(pt, null);
                repaint();
                return;
            }
            addSelectedLayer(layer);
        } else if (!selectedLayers.contains(layer)) {
            selectedLayers.clear();
            addSelectedLayer(layer);
        } else if (isLiveCanvas()) {
            templateDesigner1.setToolsToLayerValues(layer);
        }
        // the pressed layer drags itself; a corner grab resizes it alone, otherwise all selected
        // layers move together
        layer.setStartingPoint(pt);
        if (layer.getAction() != Layer.MOVE && selectedLayers.size() > 1) {
            selectedLayers.clear();
            addSelectedLayer(layer);
        }
        armSelectedLayers(pt, layer);
        repaint();
    }

    /**
     * Starts a move from pt for every selected layer except pressed, so a following drag moves
     * them together.
     */
    private void armSelectedLayers(Point pt, Layer pressed) {
        for (Iterator itr = selectedLayers.iterator(); itr.hasNext(); ) {
            Layer l = (Layer) itr.next();
            if (l != pressed) {
                l.setStartingPoint(pt);
                l.setDragAction(Layer.MOVE);
            }
        }
    }

    /** Starts a new layer at pt in the designer's tint; the drag sizes it. */
    private void startNewLayer(Point pt) {
        double w = getWidth();
        double h = getHeight();
        Rectangle2D frac = new Rectangle2D.Double(pt.x / w, pt.y / h,
                Math.min(Layer.MIN_LAYER_WIDTH, w - pt.x) / w, Math.min(Layer.MIN_LAYER_HEIGHT, h - pt.y) / h);
        Layer layer = new Layer(this, getNextLayerSequenceNum(), frac, iProj, templateDesigner1.getTint());
        addLayer(layer);
        selectedLayers.clear();
        addSelectedLayer(layer);
        layer.setStartingPoint(pt);
        layer.setDragAction(Layer.RESIZE_LOWER_RIGHT);
        creatingLayer = layer;
        repaint();
    }

    public void mouseReleased(MouseEvent me) {
        if (me.isPopupTrigger()) {
            showPopupMenu(me.getPoint());
            return;
        }
        if (draggingGuide) {
            draggingGuide = false;
            if (selectedGuide != null && !contains(me.getPoint())) {
                removeGuideLine(selectedGuide);
            }
            canvasModified = true;
            saveCanvas();
            repaint();
            return;
        }
        boolean changed = false;
        for (Iterator itr = new ArrayList(selectedLayers).iterator(); itr.hasNext(); ) {
            Layer l = (Layer) itr.next();
            if (l.getMouseDragged()) {
                changed = true;
            }
            l.endAction();
        }
        if (creatingLayer != null) {
            creatingLayer = null;
            changed = true;
            templateDesigner1.setAddingLayer(false);
        }
        if (changed) {
            canvasModified = true;
            if (isLiveCanvas() && !selectedLayers.isEmpty()) {
                templateDesigner1.updatedSelectedLayerPosition();
            }
            saveCanvas();
        }
        if (getCursor().getType() != Cursor.TEXT_CURSOR) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        repaint();
    }

    /**
     * A double click edits the text or the image under the pointer; with the text tool a click
     * adds a text layer.
     */
    public void mouseClicked(MouseEvent me) {
        Point pt = me.getPoint();
        if (me.getClickCount() == 2) {
            Layer layer = getLayerAt(pt);
            if (layer instanceof TextLayer) {
                ((TextLayer) layer).showTextEditor();
            } else if (layer != null) {
                ImageArea area = layer.getImage(pt);
                if (area != null && area.hasImage()) {
                    templateDesigner1.editImage(area.getImageData(), area.getCropSet(), area);
                }
            }
            return;
        }
        if (me.getClickCount() == 1 && templateDesigner1.editingText() && contains(pt)) {
            addTextLayer(pt);
        }
    }

    private void addTextLayer(Point pt) {
        Rectangle2D frac = new Rectangle2D.Double(pt.x / (double) getWidth(), pt.y / (double) getHeight(),
                0.25, 0.1);
        TextLayer layer = new TextLayer(this, getNextLayerSequenceNum(), frac, iProj, Color.black, true);
        addLayer(layer);
        selectedLayers.clear();
        addSelectedLayer(layer);
        saveCanvas();
        repaint();
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void mouseDragged(MouseEvent me) {
        if (draggingGuide && selectedGuide != null) {
            Point pt = me.getPoint();
            selectedGuide.setPosition(selectedGuide.getOrientation() == GuideLine.HORIZONTAL ? pt.y : pt.x);
            repaint();
        }
    }

    public void mouseMoved(MouseEvent me) {
    }

    // =============== Drag and drop ===============

    /** The area under pt that takes a dropped image, or null. */
    private ImageArea getDropArea(Point pt) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer l = (Layer) layers.get(i);
            if (l instanceof TextLayer || l instanceof FrameLayer) {
                continue;
            }
            ImageArea ia = l.getImage(pt);
            if (ia != null) {
                return ia;
            }
        }
        return null;
    }

    private void clearHighlights() {
        for (Iterator itr = layers.iterator(); itr.hasNext(); ) {
            for (Iterator areas = ((Layer) itr.next()).getImageAreas().iterator(); areas.hasNext(); ) {
                ((ImageArea) areas.next()).setHighlighted(false);
            }
        }
    }

    /** Puts the first dropped image into the image area under pt. */
    public void setImageList(ArrayList list, Point pt) {
        clearHighlights();
        if (list == null || list.isEmpty()) {
            repaint();
            return;
        }
        setDroppedImage((ImageData) list.get(0), pt);
    }

    public void setAlbumImageDropped(ImageData iData, Point pt, String albumMatID, String pageNumber) {
        clearHighlights();
        setDroppedImage(iData, pt);
    }

    private void setDroppedImage(ImageData iData, Point pt) {
        ImageArea area = getDropArea(pt);
        if (area != null && iData != null) {
            area.setImageData(iData);
            canvasModified = true;
            saveCanvas();
        }
        repaint();
    }

    public void dragOverNotify(Point pt) {
        clearHighlights();
        ImageArea area = getDropArea(pt);
        if (area != null) {
            area.setHighlighted(true);
        }
        repaint();
    }

    public void dragExitNotify() {
        clearHighlights();
        repaint();
    }

    // =============== Listener ===============

    /**
     * Told about layers added, removed, reordered and selected on a canvas.
     */
    public interface LayersUpdated {
        void layerAdded(Layer layer);

        void layerRemoved(Layer layer);

        void resetLayers(ArrayList layers);

        void updateLayersSequence(ArrayList layers);

        void layersSelected(ArrayList layers);
    }
}
