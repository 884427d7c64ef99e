/*
 * Declares the operations a designer surface offers to its callers: building its display, menu,
 * toolbar and thumbnail panel, switching between template design, image editing and Photoshop
 * import, forwarding undo, redo and tool enabling, exposing its thumbnail panels and template
 * designer, and closing. FullScreenDesignerTab implements it inside the main window.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public interface FullScreenDesigner {

    public void init();
    public void buildMenu();
    public void buildDisplay();
    public JPanel buildTemplatePanel();
    public void enableUndo(boolean enable);
    public void enableRedo(boolean enable);
    public void setToolsEnabled(boolean enabled);
    public void showEditImage(ImageData iData, CropSet cSet, ImageArea iArea);
    public DigitalTemplateThumbs getTemplateThumbs();
    public TemplateDesigner getTemplateDesigner();
    public SavedCompositeThumbs getSavedThumbs();
    public void showTemplateDesign();
    public void showImportPSD();
    public void updateEditImage();
    public JToolBar buildToolBar();
    public boolean close();
    /**
     * FullScreenDesignerTab turns on each of the three displays only when isGridOptionsEnabled is
     * also true.
     */
    public void gridOptionsPressed(boolean isGridOptionsEnabled, boolean changeRuler, boolean changeLayerGuides, boolean changeCustomGuides);
    
    public void enableDefaultGuidesButton(boolean enable);
    
    public JFrame getFrame();
        
    public void zoomChanged();
    public FullScreenDesigner getInstance();
    
    public void enableManageTemplates(boolean enable);
    
    public int getMaskType();
    
}
