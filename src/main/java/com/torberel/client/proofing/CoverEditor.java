package com.torberel.client.proofing;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.FullScreenDesigner;
import com.torberel.client.album.flush.RulerPanel;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.labtemplates.AllLabTemplatesGroup;
import com.torberel.client.labtemplates.LabTemplateGroup;
import com.torberel.core.design.ProofDesignTool;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import layout.TableLayout;

/*
 * Template designer used to edit the proof cover page.
 */
public class CoverEditor extends TemplateDesigner {
	private static final long serialVersionUID = 0L;
	
	TableLayout mLayout = null;
	
	/////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	public CoverEditor(FullScreenDesigner fullScreenDesigner)
	{
		super(fullScreenDesigner, ImageMain.mainImageMain); 
		
		layerGuidesEnabled = false; 
		customGuidesEnabled = false; 
		bLockLayers = false; 
	}
	
	// fill the background before painting the children
    public void paint(Graphics g)
    {
    	// Filling with the same grey as the ruler bounds panel keeps areas not covered by children
    	// from showing stale pixels.
    	g.setColor(new Color(240, 240, 240)); 
    	g.fillRect(0, 0, getSize().width, getSize().height); 
		super.paint(g); 
    }
	
	protected void buildDisplay()
	{		
		// table layout, the fourth column and seventh row ('-1') fill the rest of the space
		double size[][] = {{0.0, 100.0, 7.0, -1, 0.0},
						   {0.0, 22.0, 5.0, 45.0, 10.0, 115.0, -1, 0.0}};
			
		// Column 1 is 100 pixels wide and holds the tools and layers panels. Column 3 holds the
		// toolbar and the ruler area.
		myLayout = new TableLayout(size);
		setLayout(myLayout); 
		
		// add Nav panels - toolbar panel with tools on it, top nav legend
		pnlTools = buildTopNavAndTools(); 
		add(buildToolsPanel(), "1,1,1,3");

		// add pnlTools if allowed to show tools panel
		if(SystemPreferences.getShowTemplateDesignerTools())
		{
			add(pnlTools, "3,1"); 
		}
		// otherwise set the no tools panel
		else
		{
			add(pnlNoTools, "3,1");
			// With tools hidden, the tools column collapses to zero width and layers are locked.
			myLayout.setColumn(1, 0); // setting width of column 
			setLayersLocked(true); 
		}
			
		//////////////////////////////////////////////
		// setup the ruler panel, initially invisible
		rulerPanel = new RulerPanel(this); 
		rulerPanel.showRuler(false); 
		JScrollPane rulerContainer = rulerPanel.getRulerContainer(); 
		final JScrollBar horBar = rulerContainer.getHorizontalScrollBar(); 
		final JScrollBar vertBar = rulerContainer.getVerticalScrollBar(); 
		horBar.addAdjustmentListener(new AdjustmentListener()
		{
			public void adjustmentValueChanged(AdjustmentEvent e) 
			{
				// These listeners keep scrollValX and scrollValY equal to the ruler container's
				// scroll bars.
				scrollValX = horBar.getValue(); 
			}
		});
		vertBar.addAdjustmentListener(new AdjustmentListener()
		{
			public void adjustmentValueChanged(AdjustmentEvent e) 
			{
				scrollValY = vertBar.getValue(); 
			}
		});
		rulerBoundsPanel = new JPanel(new GridBagLayout()); 
		rulerBoundsPanel.setBackground(new Color(240, 240, 240)); 
		
		rulerBoundsPanel.setSize(ProofDesignTool.kDefaultTaskWindowWdt, ProofDesignTool.kDefaultTaskWindowHgt); 

		rulerBoundsPanel.add(rulerContainer); 
		add(buildLayersPanel(), "1,5,1,6");
		add(rulerBoundsPanel, "3,3,3,6");
		
		///////////////////////////////////////////////
		// disable this screen
		SwingUtils.enableEntireComponent(this, false);
	}

	
	// the cover editor always uses the same window title
	protected void setWindowTitle(String canvasName)
	{
		fullScreenDesigner1.getFrame().setTitle("Edit Cover Page");
	}

	public void closeCanvas()
	{
		// The layer panel is cleared even when no canvas is open.
		layerPanel.resetLayers(new ArrayList()); 
		
		if(digitalCanvas1 == null)
			return;  
		
		// close the ruler panel first, which must own the canvas to be closed
		rulerPanel.closeCanvas(); 
		rulerPanel.removeAll(); 
		rulerPanel.invalidate(); 
		rulerPanel.validate(); 
		
		// and reset the window title
		setWindowTitle(""); 
		invalidate(); 
		validate(); 
		repaint();
		
		// disable editing
		if(isEnabled())
			SwingUtils.enableEntireComponent(this, false); 
		
		// close the canvas, remove it from imageMain data structures
		flushCanvas(digitalCanvas1); 
		
		// Once the canvas is cleared, later calls to this method and to addDefaultGuideLines
		// return early.
		digitalCanvas1 = null; 
		// The ruler bounds panel added in buildDisplay is removed here and not re-added by this
		// class.
		remove(rulerBoundsPanel); 
		rulerPanel.setCanvas(null); 
		invalidate(); 
		validate(); 
		repaint(); 
	}
	
    // adds the default guide lines at the configured position
    public void addDefaultGuideLines()
    {
    	if(digitalCanvas1 == null)
    		return; 
    	
    	// add default guides for whatever unit is set to in tdPrefs
    	boolean isInches = false; 
    	double pos = 0.0; 

    	if(!ImageMain.IS_STAND_ALONE_CIS)
    	{
	       	isInches = ((Boolean) tdPrefs.getPreference("InchesSelected")).booleanValue();
	    	pos = ((Double) tdPrefs.getPreference("Value")).doubleValue();
    	}
    	else
    	{
        	isInches = SystemPreferences.tdGetInchesSelected();  
        	pos = SystemPreferences.tdGetDefaultGuidesValue();  
        	
        	// The stand-alone preference is divided by 100, so a stored 25 becomes 0.25.
        	pos = pos / 100.0; 
    	}

    	// now do the calculation in pixels, need to convert the inches value measure to 
    	// a pixels equivalent. 
    	double xPixel = pos * digitalCanvas1.getWidth();  
    	// In inches mode the position becomes pos * getWidth() * 100 / getCanvasWidth(). For
    	// example, pos 1, width 500 and canvas width 1000 give 50.
    	double yPixel = pos * digitalCanvas1.getHeight();
    	
    	if(isInches)
    	{
    		// need to use scale and make sure in right size, default units 
    		xPixel = xPixel * 100.0; 
    		yPixel = yPixel * 100.0; 
    		xPixel = xPixel / digitalCanvas1.getCanvasWidth();  
    		yPixel = yPixel / digitalCanvas1.getCanvasHeight();
    	}
    	
    	// create a new one based on default values
    	addGuideLines(xPixel, yPixel, 0);
		
		// now refresh the parent
		invalidate(); 
		validate(); 
		repaint(); 
    }

	
	// /////////////////////////////////////////////////////////////////////////
	// no canvas is created from a file in the cover editor
	protected DigitalCanvas createDigitalCanvas(File file) throws Exception
	{
		// Callers always get null here. Canvases are supplied through setCanvas instead.
		return null; 
	}

	// no new canvas is created in the cover editor
	public DigitalCanvas createNewDigitalCanvas(String width, String height)
	{
		return null; 
	}
	
	/////////////////////////////////////////////////////////////////////////
	// loads the lab template groups from the Groups directory
	protected void openTemplateGroups()
	{
		allTemplatesGroup = new AllLabTemplatesGroup(imageMain1.getLab().getLabID());
		
		File file = new File(SystemPreferences.getLabDigitalTemplateDir(), "Groups");
		// listFiles returns null when the Groups directory is missing or unreadable, and then no
		// groups are loaded.
		File[] files = file.listFiles(); 
		if(files == null)
			return; 
		
		ArrayList removeGroups = allTemplatesGroup.getRemoveGroups();

		// Sorting makes groups load in file-name order.
		Arrays.sort(files); 

		for(int ct = 0; ct < files.length; ct++)
		{	
			// check to see if the group is filtered out. meaning.. do not add it
			if(!removeGroups.contains(files[ct].getName()))
			{
				try
				{
					TemplateGroup tg = new LabTemplateGroup(files[ct], allTemplatesGroup); 
					// Empty groups are skipped. A group that fails to load is reported and the
					// remaining groups still load.
					if (tg.getGroupList().size() > 0)
						templateGroups.add(tg);
				}
				catch(Exception e)
				{
					System.err.println(" error in the file " +  files[ct]); 
					e.printStackTrace(); 
				}
			}
		}
		
	}

	protected void addKeyListeners()
	{
		// no key listeners in the cover editor
	}

	// toggles ruler, layer/custom guides and snap to grid with the grid options button
	public void updateGridOptions()
	{
		// Each option is on only when the grid options button is selected and its preference is
		// true. The preferences must be Boolean.
		showRuler(jtGridOptions.isSelected() && (Boolean) tdPrefs.getPreference("Ruler")); 
		enableLayerGuides(jtGridOptions.isSelected() && (Boolean) tdPrefs.getPreference("LayerGuides")); 
		enableCustomGuides(jtGridOptions.isSelected() && (Boolean) tdPrefs.getPreference("CustomGuides")); 
		enableSnapToGrid(jtGridOptions.isSelected() && (Boolean) tdPrefs.getPreference("SnapToGrid")); 
		validate(); 
	}
	
	public void enableCustomGuides(boolean enable)
	{
		// custom guides are disabled in the cover editor
	}
	
	public void enableLayerGuides(boolean enable)
	{
		// layer guides are disabled in the cover editor
	}
	
	// remembers which effect dialogs were open so they can be reopened
	private ArrayList openEffectWindowNames = new ArrayList(); 
	/**
	 * The list is cleared after reopening, so each recorded dialog is reopened once per close.
	 */
	public void openActiveEffectsWindows()
	{
		if(openEffectWindowNames.contains("shadow"))
		{
			showShadowDialog(true); 
		}
		if(openEffectWindowNames.contains("mask"))
		{
			showMaskDialog(true); 
		}
		openEffectWindowNames = new ArrayList(); 
	}
	
    public void closeActiveEffectsWindows()
    {
		// Only dialogs that exist are hidden and recorded for reopening.
		if(shadowDialog != null)
		{
			showShadowDialog(false); 
			openEffectWindowNames.add("shadow"); 
		}

		if(maskDialog != null)
		{
			showMaskDialog(false); 
			openEffectWindowNames.add("mask"); 
		}
    }
    
	public void swapCanvas(File file, boolean swapAutomatically) {
		
	}

   public void setCanvas(DigitalCanvas coverTemplate) {
        try {
            // Failures from the superclass are printed, not thrown, so callers cannot tell whether
            // the canvas was set.
            super.setCanvas(coverTemplate);
        } catch (Exception e) {
            e.printStackTrace();
        }

 
    }

} // End of CoverEditor class
