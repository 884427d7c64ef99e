package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.utils.SystemPreferences;

import java.util.ArrayList;

/**
 * The purpose of this class is to override certain specific actions that we don't want to have happen
 * when in stand alone mode.
 */
public class StandaloneTemplateDesigner extends TemplateDesigner {
	
	public StandaloneTemplateDesigner(FullScreenDesignerTab fullScreenDesigner1, ImageMain imageMain1) {
		super(fullScreenDesigner1, imageMain1);
	}
	/**
     * Updates the designer window title for the supplied canvas name.
     * @param canvasName String
     */
    protected void setWindowTitle( String canvasName)
    {        
        // Builds "PROGRAM_NAME: project (canvas.comp)", adding each part only when it is present.
        String title = ImageMain.PROGRAM_NAME;
        
        //add the new project name
        if ( imageMain1.getProject() != null)
        {
            title += ": " + imageMain1.getProject().getProjectName();
        }        
        //then add the canvas name
        if ( canvasName != null && !canvasName.equals(""))
        {
            title += " (" + canvasName + ".comp" + ")";
        }
        
        fullScreenDesigner1.getFrame().setTitle( title);
    }
    
    /**
     * Closes the canvas, hiding the shadow and mask dialogs first.
     */
    public void closeCanvas()
    {
    	// Disables the standalone components and hides both effect dialogs before the base class
    	// closes the canvas.
    	imageMain1.disableStandaloneTDComponents();
    	
    	imageMain1.getFullScreenDesignerTab().getTemplateDesigner().showShadowDialog(false);
    	imageMain1.getFullScreenDesignerTab().getTemplateDesigner().showMaskDialog(false);
    	super.closeCanvas();
    }
    
    /**
     * Adds one pair of default guides at a fraction of the canvas size. Does nothing when there is
     * no canvas.
     */
    public void addDefaultGuideLines()
    {
        if (digitalCanvas1 == null)
        {
            return;
        }        
        boolean isInches = false;
        double pos = 0;
        
        if (!ImageMain.IS_STAND_ALONE_CIS) {
	        isInches = ((Boolean)tdPrefs.getPreference("InchesSelected")).booleanValue();
	        pos = ((Double)tdPrefs.getPreference("Value")).doubleValue();
        }
        else {
        	isInches = SystemPreferences.tdGetInchesSelected();
        	pos = SystemPreferences.tdGetDefaultGuidesValue();
        	// The standalone preference is a percentage, so 10 becomes 0.1. The tdPrefs value is
        	// used as it is.
        	pos = pos / 100.0;
        }
        
        // For example, pos 0.5 with width 1000 gives 500. In inches this becomes 500 * 100 / 10 =
        // 5000 for a canvasWidth of 10.
        double xPixel = pos * digitalCanvas1.getWidth();
        double yPixel = pos * digitalCanvas1.getHeight();
        
        // if inches, then convert to pixels
        if (isInches) {
            xPixel *= 100d;
            yPixel *= 100d;
            
            xPixel /= digitalCanvas1.getCanvasWidth();
            yPixel /= digitalCanvas1.getCanvasHeight();        
        }
        addGuideLines(xPixel, yPixel, GuideLine.TYPE_USER_DEFINED);

        // Relayout and repaint so the new guides appear at once.
        invalidate();
        validate();
        repaint();        
    } 
    
    
    /**
     * Responds to changes in grid options display.
     */
    public void updateGridOptions()
    {
        nudgeLayers = false;
        boolean gridOptionsEnabled = jtGridOptions.isSelected();

        boolean changeRuler = false;
        boolean changeLayerGuides = false;
        boolean changeCustomGuides = false;
        boolean changeSnapToGrid = false;
        
        if (!ImageMain.IS_STAND_ALONE_CIS) {
	        changeRuler = ((Boolean) tdPrefs.getPreference("Ruler")).booleanValue();
	        changeLayerGuides = ((Boolean)tdPrefs.getPreference("LayerGuides")).booleanValue();
	        changeCustomGuides = ((Boolean)tdPrefs.getPreference("CustomGuides")).booleanValue();
	        changeSnapToGrid = ((Boolean)tdPrefs.getPreference("SnapToGrid")).booleanValue();
        }
        else {
        	changeRuler = SystemPreferences.tdGetDisplayRuler();
        	changeLayerGuides = SystemPreferences.tdGetDisplayLayerGuides();
        	changeCustomGuides = SystemPreferences.tdGetDisplayCustomGuides();
        	changeSnapToGrid = SystemPreferences.tdGetEnableSnapToGrid();        	
        }

        // Each preference decides whether the toggle applies to that feature. Features that are
        // not selected keep their current state.
        if(changeRuler)
            showRuler(gridOptionsEnabled);
        if(changeLayerGuides)
            enableLayerGuides(gridOptionsEnabled);
        if(changeCustomGuides)
            enableCustomGuides(gridOptionsEnabled);
        if(changeSnapToGrid)
            enableSnapToGrid(gridOptionsEnabled);
        
        // send the new settings to the Full Screen Designer tab
        fullScreenDesigner1.gridOptionsPressed(gridOptionsEnabled, changeRuler, changeLayerGuides, changeCustomGuides);

        invalidate();
        validate();
        repaint();
    }

	/**
     * Enables or disables displaying the custom guides and saves the setting.
     * @param gridEnable boolean
     */
    public void enableCustomGuides(boolean gridEnable)
    {
    	// Each call writes the preferences to storage straight away.
    	customGuidesEnabled = gridEnable;
    	SystemPreferences.setShowCustomGuideLines(customGuidesEnabled);
    	SystemPreferences.saveSystemPreferences();
    }
    /**
     * Enables or disables displaying the layer guides and saves the setting.
     * @param gridEnable boolean
     */
    public void enableLayerGuides(boolean gridEnable)
    {
    	layerGuidesEnabled = gridEnable;
    	SystemPreferences.setShowLayerGuideLines(layerGuidesEnabled);
    	SystemPreferences.saveSystemPreferences();
    }
    
    
    /**
     * Names of the dialogs ("shadow", "mask") that closeActiveEffectsWindows hid.
     */
    private ArrayList openEffectWindowNames = new ArrayList();
    
    /**
     * Reopens the effect windows that were hidden by closeActiveEffectsWindows.
     */
    public void openActiveEffectsWindows() {    	
    	if (openEffectWindowNames.contains("shadow")) {
    		showShadowDialog(true);
    	}
    	if (openEffectWindowNames.contains("mask")) {
    		showMaskDialog(true);
    	}
    	// Cleared after reopening, so a later call does not reopen dialogs that were already
    	// restored.
    	openEffectWindowNames = new ArrayList();
    }
    
    /**
     * Hides any open effect windows, remembering them for reopening later.
     */
    public void closeActiveEffectsWindows() {
    	// A dialog counts as open whenever its field is non-null. Repeated calls may add a name
    	// twice, which contains() tolerates.
    	if( shadowDialog != null) {
    		showShadowDialog( false);
    		openEffectWindowNames.add("shadow");
    	}    		    			    
    	if( maskDialog != null) {
    		showMaskDialog( false);
    		openEffectWindowNames.add("mask");
    	}    	
    }
}
