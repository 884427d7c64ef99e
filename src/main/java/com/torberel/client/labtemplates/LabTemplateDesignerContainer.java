/*
 * Lays out the lab template designer tab. The designer td fills the upper area, and a tabbed panel
 * of lab template thumbs, light table images and saved composites sits in a fixed-height band
 * below it. showEditImage swaps both out for the image editor, which spans the two areas, and
 * showTemplateDesign puts them back. Several toolbar, undo, redo and guide hooks are empty here,
 * and buildToolBar returns an empty toolbar.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.JavaFuncs;
import com.torberel.client.album.AlbumLightTablePanel;
import com.torberel.client.album.flush.EditImage;
import com.torberel.client.album.flush.FullScreenDesignerTab;
import com.torberel.client.album.flush.ImageArea;
import com.torberel.client.album.flush.prefs.DesignerPreferences;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;

import layout.TableLayout;

public class LabTemplateDesignerContainer extends FullScreenDesignerTab {
	public LabTemplateDesignerContainer(ImageMain imageMain) {
		super(imageMain);
	}
	
	public void enableDefaultGuidesButton(boolean enable) {
	}

	public void init() {
		// editImage1 is created before buildDisplay. td's preferences are read only after
		// buildDisplay, since it may create td.
		this.editImage1 = new EditImage(this,this.imageMain1);

		buildDisplay();
		this.imageMain1.addMouseListener(this.imageMain1);
		DesignerPreferences tdPrefs = this.td.getPreferences();
		// Each of these preferences must hold a Boolean for the casts.
		this.displayRuler = ((Boolean)tdPrefs.getPreference("Ruler")).booleanValue();
		this.displayLayerGL = ((Boolean)tdPrefs.getPreference("LayerGuides")).booleanValue();
		this.displayCustomGL = ((Boolean)tdPrefs.getPreference("CustomGuides")).booleanValue();
		this.enableGridSnap = ((Boolean)tdPrefs.getPreference("SnapToGrid")).booleanValue();
	}
	
	public void buildDisplay() {
		double f = TableLayout.FILL;

		double b = 10;

		double m1 = (SystemPreferences.isMac) ? 220 : 210;

		// Row 3 fills with the designer. Row 5, 220 pixels on Mac and 210 elsewhere, holds the
		// thumbnail tabs. Rows 1 and 2 are zero high.
		double[][] size = { { b, f, b }, 
				{ b, 0, 0, f, b, m1, b } 
		};

		setLayout(new TableLayout(size));

		// An existing td is reused, so rebuilding the display keeps the current designer.
		if (this.td == null) {
			this.td = new LabTemplateDesigner(this, this.imageMain1);
			add(this.td, "1,3");
		} else {
			add(this.td, "1,3");
		}

		this.td.enableSnapToGrid(SystemPreferences.getEnableSnapToGrid());
		
		this.lightTablePanel = buildTemplatePanel();
		add(this.lightTablePanel, "1,5");
	}
	
	public void setProject(ImageProject iProj) {
		super.setProject(iProj);
		// After the project is set, the whole designer is disabled.
		SwingUtils.enableEntireComponent(this.td, false);
	}
	
	public JPanel buildTemplatePanel() {
		double[][] size = { { -1 }, { -1 } };
		JPanel pnl = new JPanel(new TableLayout(size));
	
		this.designerLightTable = new AlbumLightTablePanel(getFrame());
	
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
		if (!SystemPreferences.isMac) {
			// templateThumbs1 and savedThumbs1 are assigned inside these calls, before
			// templatePanelCreated runs. Mac and other systems differ only in the icon files.
			tabs.addTab("", SystemResources.getImageIcon("templates_v.gif"), this.templateThumbs1 = new LabDigitalTemplateThumbs(this.td, this.imageMain1.getProject()));
			tabs.addTab("", SystemResources.getImageIcon("images_v.gif"), this.designerLightTable);
			tabs.addTab("", SystemResources.getImageIcon("saved_v.gif"), this.savedThumbs1 = new LabSavedCompositeThumbs());
		} else {
			tabs.addTab("", SystemResources.getImageIcon("templates.gif"), this.templateThumbs1 = new LabDigitalTemplateThumbs(this.td, this.imageMain1.getProject()));
			tabs.addTab("", SystemResources.getImageIcon("images.gif"), this.designerLightTable);
			tabs.addTab("", SystemResources.getImageIcon("saved.gif"), this.savedThumbs1 = new LabSavedCompositeThumbs());
		}
		templatePanelCreated();
	
		tabs.addChangeListener(this);
		    JavaFuncs.setFocusable(tabs, false);
		pnl.add(tabs, "0,0");
	
		return pnl;
	}
	
	/**
	 * setDisplayedInTemplateDesigner is passed true only when the selected tab is the light table
	 * panel.
	 */
	public void stateChanged(ChangeEvent ce) {
		Component comp = ((JTabbedPane)ce.getSource()).getSelectedComponent();
		if ((comp instanceof AlbumLightTablePanel)) this.designerLightTable.setDisplayedInTemplateDesigner(true); else
			this.designerLightTable.setDisplayedInTemplateDesigner(false);
	}
	
	public void enableUndo(boolean enable) {
	}
	
	public void enableRedo(boolean enabled) {
	}
	
	public void setToolsEnabled(boolean enabled) {
	}
	
	public void showEditImage(ImageData iData, CropSet cSet, ImageArea iArea)
	  {
	    remove(this.td);
	    remove(this.lightTablePanel);
	    this.editImage1.setImage(iData, cSet, iArea);
	    // The editor spans rows 3 to 5, taking the space of both removed parts.
	    add(this.editImage1, "1,3,1,5");
	    invalidate();
	    validate();
	    repaint();
	  }
	
	public void showTemplateDesign() {
		remove(this.editImage1);
		// These are the same constraints as in buildDisplay, which restores the original layout.
		add(this.td, "1,3");
		add(this.lightTablePanel, "1,5");
		invalidate();
		validate();
		repaint();
	}
	
	public void showImportPSD()
	  {
	  }
	
	public void updateEditImage() {
		this.editImage1.updateImage();
	}
	
	public JToolBar buildToolBar() {
		JToolBar tBar = new JToolBar();
		tBar.setFloatable(false);
		return tBar;
	}
	
	/**
	 * Just tells the td to close the current canvas.
	 */
	public boolean close() {
		boolean result = false;
		// Returns true only when saveCurrentCanvas succeeds. Otherwise the canvas is left open and
		// false is returned.
		if (this.td.saveCurrentCanvas()) {
			this.td.closeCanvas();
			result = true;
		}
		
		return result;
	}
	
	public void hideWindows() {
	}
	
	public void zoomChanged() {
		this.imageMain1.zoomChanged();
	}

}
