/*
 * Projection-sales image editor that builds its own layout on the projection background: a centred
 * toolbar row, the ImageDisplay in the middle and a centred return button at the bottom. Every
 * button is wired to this object with an action command, so clicks go to the inherited action
 * handling. The black-and-white and sepia overrides run the superclass behaviour first and then
 * swap icons, so the icons reflect the selection the superclass has just set. updateServicesBtn
 * highlights the services button when the order holds a service for the image or its crop set.
 * returnToDesigner saves the crop before switching the full-screen designer back to template
 * design.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.EditImage;
import com.torberel.client.album.flush.FullScreenDesigner;
import com.torberel.client.album.flush.ImageDisplay;
import com.torberel.utils.SystemResources;

import java.awt.Cursor;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import layout.TableLayout;

/**
 * Edit Image (EditImage subclass) used for projection sales.
 * Layout of controls is radically different.
 * 
 *
 */
public class ProjectionEditImage extends EditImage{
	
	public ProjectionEditImage(FullScreenProjection fsp, ImageMain imageMain)
	{
		super(fsp, imageMain);
		
	}
	
	protected void buildDisplay()
	{
		// Rows by index: 0 is a 10px margin, 1 is 45, 2 is the 35px toolbar row, 3 is 10, 4 fills
		// with the image, 5 is 10, 6 is the 28px return-button row, 7 is 30 and 8 is 10. The image
		// sits in column 2, which takes 80% of the width between two 10% columns.
		double[][] size = {
				{10,0.1,0.8,0.1,10},//sizes for columns
				{10,45,35,10,TableLayout.FILL,10,28,30,10} //sizes for rows
		};
		setLayout(new TableLayout(size));	
		setBackground(FullScreenProjection.BACKGROUND_COLOR);
		
		//create toolbar sub-component
		double[][] size2 = {
				{TableLayout.FILL,450,TableLayout.FILL},//sizes for columns
				{TableLayout.FILL} //sizes for rows
		};
		// A 450px centre column between two FILL columns keeps the toolbar centred at a fixed
		// width.
		JPanel pnl = new JPanel(new TableLayout(size2));
		pnl.add(createToolBar(), "1,0");
		pnl.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		add(pnl,"1,2,3,2");
		
		imageDisplay1 = new com.torberel.client.album.flush.ImageDisplay(fullScreenDesigner1.getTemplateDesigner(), this);		
		add(imageDisplay1,"2,4");
		imageDisplay1.setBackground(FullScreenProjection.BACKGROUND_COLOR);
				
		//create "return to designer" button
		JButton jbtn = new JButton(SystemResources.getImageIcon("button_proj_return_des.gif"));
		jbtn.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		jbtn.setBorder(BorderFactory.createEmptyBorder());
		jbtn.addActionListener(this);
		jbtn.setActionCommand("return");
		// A 200px centre column between two equal 0.5 columns centres the return button.
		double[][] size3 = {{0.5,200,0.5}, {TableLayout.FILL}};
		pnl = new JPanel(new TableLayout(size3));
		pnl.add(jbtn, "1,0");
		pnl.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		add(pnl, "1,6,3,6");
	}
	
	protected JComponent createToolBar()
	{	
		double fill = TableLayout.FILL;
		// Columns 1, 3, 5 and 7 hold the four buttons (68, 68, 80 and 170px), separated by 15px
		// gaps. That totals 431px, which fits the 450px column and leaves the FILL columns as
		// small side margins.
		double[][] size = {{fill,68,15,68,15,80,15,170,fill},{5,fill,5}};
		JPanel panel = new JPanel(new TableLayout(size));
		panel.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		panel.setBorder(BorderFactory.createLineBorder(FullScreenProjection.FOREGROUND_COLOR));
		
		//black and white
		bwToggle = new JToggleButton(SystemResources.getImageIcon("button_proj_bw.gif"));
		bwToggle.setOpaque(false);
		bwToggle.setFocusPainted(false);
		bwToggle.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		bwToggle.setBorder(BorderFactory.createEmptyBorder());
		bwToggle.addActionListener(this);
		bwToggle.setActionCommand("bw");
		panel.add(bwToggle, "1,1");
		
		//sepia
		sepiaToggle = new JToggleButton(SystemResources.getImageIcon("button_proj_sepia.gif"));
		sepiaToggle.setOpaque(false);
		sepiaToggle.setFocusPainted(false);
		sepiaToggle.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		sepiaToggle.setBorder(BorderFactory.createEmptyBorder());
		sepiaToggle.addActionListener(this);
		sepiaToggle.setActionCommand("sepia");
		panel.add(sepiaToggle, "3,1");
		
		
		// This is a plain JButton with no selected state, so updateServicesBtn shows its highlight
		// only through the icon.
		servicesToggle = new JButton(SystemResources.getImageIcon("button_proj_services.gif"));
		servicesToggle.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		servicesToggle.setBorder(BorderFactory.createEmptyBorder());
		servicesToggle.addActionListener(this);
		servicesToggle.setActionCommand("services");
		panel.add(servicesToggle, "5,1");
		
		JButton jbtn = new JButton(SystemResources.getImageIcon("button_proj_open_ext.gif"));
		jbtn.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		jbtn.setBorder(BorderFactory.createEmptyBorder());
		jbtn.addActionListener(this);
		jbtn.setActionCommand("externaleditor");
		panel.add(jbtn, "7,1");
		
		return panel;
	}
	
	/**
	 * Update the icons for the BW and sepia buttons
	 */
	private void updateToggleIcons()
	{
		// Each icon is chosen from its button's current isSelected value, so this must run after
		// the selection changes.
		bwToggle.setIcon(SystemResources.getImageIcon(bwToggle.isSelected()? "button_proj_bw_sel.gif":"button_proj_bw.gif"));
		sepiaToggle.setIcon(SystemResources.getImageIcon(sepiaToggle.isSelected()? "button_proj_sepia_sel.gif":"button_proj_sepia.gif"));
	}
	
	protected void resetBWSepiaButtons()
	{
		// The superclass call comes first so the selection state is final before updateToggleIcons
		// reads it.
		super.resetBWSepiaButtons();
		updateToggleIcons();
	}
	
	protected void toggleBW()
	{
		super.toggleBW();
		updateToggleIcons();
	}
	
	protected void toggleSepia()
	{
		super.toggleSepia();
		updateToggleIcons();
	}
	
	/**
	 * Update the services button visual state
	 *
	 */
	protected void updateServicesBtn()
	{
		ImageProject iProj = imageMain1.getProject();
		boolean noBlue = false; //if true then services button should display as non-highlighted		
		String m = iProj.getOrder().getLabImageService(iData.getID());
		boolean hasPrintSers = false;
		boolean isProjection = fullScreenDesigner1 instanceof FullScreenProjection;
		// The crop-set lookup runs only when the plain image lookup gives null or "" and a crop
		// set exists. It retries with the image ID followed by the crop set ID and also asks
		// whether that crop set has print services.
		if((m==null&&cSet!=null)||("".equals(m)&&cSet!=null))
		{
			//check for service options as crop sets
			
			m =iProj.getOrder().getLabImageService(iData.getID() + "" + cSet.getId());
			hasPrintSers = iProj.getOrder().cropSetHasPrintServices(iData.getID(), String.valueOf(cSet.getId()));
		}
		
		// Worked cases: m null and no print services gives the plain icon. m "" and no print
		// services falls to the final else and also gives the plain icon. A non-empty m, or any
		// print services, gives the highlighted icon. With servicesToggle null, no icon is set.
		if (m==null && !hasPrintSers)
		{		
			noBlue = true;
		}
		else if(servicesToggle!=null&&(!"".equals(m)||hasPrintSers))
		{
			//highlight the services button
			servicesToggle.setIcon(SystemResources.getImageIcon("button_proj_services_sel.gif"));
		}
		else
		{
			noBlue = true;			
		}
		
		//update icon display
		if(noBlue && servicesToggle!=null)
			servicesToggle.setIcon(SystemResources.getImageIcon("button_proj_services.gif"));
	}
	

	
	
	protected void returnToDesigner()
	{
		//save the current crop
		cSet.setCropSetLocation(imageDisplay1.getCropper().getLocation());
		iData.saveCropSets();
		
		//return to the template designer
		if(fullScreenDesigner1 instanceof FullScreenDesigner)
		{
			fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
			fullScreenDesigner1.showTemplateDesign();
			iArea.reloadImage();
			fullScreenDesigner1.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			fullScreenDesigner1.getTemplateDesigner().getDigitalCanvas().setCanvasModified(true);
		}
	}

	
}
