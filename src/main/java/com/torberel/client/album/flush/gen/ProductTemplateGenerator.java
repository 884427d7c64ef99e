package com.torberel.client.album.flush.gen;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.utils.ImageSize;

import java.awt.Dimension;
import java.io.File;

/**
 * Abstract class for programs that create standard product templates programmatically.
 * Subclasses supply the product-specific layers; this class handles creating the
 * designer and canvas and saving the result as a template.
 */
abstract public class ProductTemplateGenerator {

    /**
     * Settings are only stored here. Nothing is built until generate() is called.
     */
    private String templateName = null;
    private TemplateGroup templateGroup = null;
    private ImageSize defaultPrintSize = null;
    private double canvasWidth = 0;
    private double canvasHeight = 0;

    public ProductTemplateGenerator(String templateName, TemplateGroup templateGroup,
                                    ImageSize defaultPrintSize, double canvasWidth,
                                    double canvasHeight) {
        this.templateName = templateName;
        this.templateGroup = templateGroup;
        this.defaultPrintSize = defaultPrintSize;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    /** 
     * Invokes the sequence of editor, canvas, and layer creation, then saves
     * the canvas as a product template and returns the resulting file.
     */
    public File generate() throws Exception {
        // Uses the project of the single global ImageMain instance, so one must already exist.
        ImageProject iProj = ImageMain.mainImageMain.getProject();
        TemplateDesigner templateDesigner =
         TemplateDesigner.getRenderingInstance(ImageMain.mainImageMain, new Dimension(600, 600));
        DigitalCanvas canvas = DigitalCanvas.getRenderingInstance(iProj, templateDesigner,
                                                        canvasWidth, canvasHeight, 72);
        // The default print size is set before the subclass adds layers, so it is in place when
        // the canvas is saved.
        canvas.setDefaultPrintSize(defaultPrintSize);
        // Subclass layers are added after the canvas is fully set up and before the template is
        // saved.
        addProductLayers(canvas);
        return templateDesigner.saveAsTemplate(canvas, templateName, templateGroup, false);
    }

    /**
     * This method, which must be implemented by all subclasses, will be called by
     * generate(). Implementing subclasses should apply product-specific layer attributes,
     * e.g. the position, size, and shape of layers within the given DigitalCanvas.
     */
    abstract protected void addProductLayers(DigitalCanvas canvas);
}
