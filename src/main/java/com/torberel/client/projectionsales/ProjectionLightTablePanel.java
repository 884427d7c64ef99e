/*
 * Projection-sales light table panel: a top bar with an image-group combo, a projection-size
 * combo, black-and-white and sepia preview toggles, and settings and less-options buttons, above a
 * horizontally scrolling AlbumLightTable. User actions go to the FullScreenProjection given at
 * construction, while the updateState overloads let that designer push its current size and
 * preview flags back into these controls. The two preview toggles are kept mutually exclusive, and
 * the settingSizes flag keeps a pushed size from being sent back to the designer as a new choice.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.AlbumLightTable;
import com.torberel.client.album.AlbumLightTablePanel;
import com.torberel.ui.LPComboBox;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import layout.TableLayout;

/**
 * Projection Sales version of the Album Light Table panel.
 * 
 *
 */
public class ProjectionLightTablePanel extends AlbumLightTablePanel implements ActionListener, ItemListener
{
	//The full screen projection designer
	private FullScreenProjection fsProj;
	//The projection size combo
	private JComboBox jcbSizes;
	//The bw toggle
	private JToggleButton jtBW;
	//The sepia toggle
	private JToggleButton jtSepia;
	/**
	 * True only while updateState(ImageSize) changes the combo selection; itemStateChanged ignores
	 * size events while it is set.
	 */
	private boolean settingSizes = false;
	
	public ProjectionLightTablePanel(FullScreenProjection fsp, boolean includeComposites)
	{
		super(fsp.getFrame(), includeComposites);
		// fsProj is assigned only after the superclass constructor returns, so itemStateChanged
		// also checks it for null.
		fsProj = fsp;
	}
	
	public ProjectionLightTablePanel(FullScreenProjection fsp)
	{
		this(fsp, true);
	}
	
	protected void buildDisplay()
	{
		setBackground(FullScreenProjection.BACKGROUND_COLOR);
		double fill = TableLayout.FILL;
		double pref = TableLayout.PREFERRED;
		// The top bar row is 22px on Mac and 20px elsewhere. Two zero-height rows frame it, and
		// the last row fills with the light table.
		double[][] size = {
				{5,fill},//columns for whole panel
				{0,SystemPreferences.isMac?22:20,0,fill}//rows
		};
		setLayout(new TableLayout(size));
		
		//create top panel
		double[][] size2 = {
				{pref,pref,30,pref,pref,fill,pref,5,pref,5,pref,30,68,15,110,5},//columns
				{fill}//rows
		};
		JPanel pnl = new JPanel(new TableLayout(size2));
		pnl.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		
		//image groups
		jcbGroups = new LPComboBox();
		imageMain1.getProject().setGroupCombo(jcbGroups, includeComposites, false, java.awt.Color.black, java.awt.Color.white);
		jcbGroups.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{				
				// A combo fires DESELECTED for the old item and SELECTED for the new one, so
				// reacting only to SELECTED reloads the images once per change.
				if(e.getStateChange()==ItemEvent.SELECTED)
					setImageList(getImageList());
			}
		});
		jcbGroups.setDefaultBackground(FullScreenProjection.BACKGROUND_COLOR);
		jcbGroups.setDefaultForeground(FullScreenProjection.FOREGROUND_COLOR);
		JLabel jlGroups = new JLabel("Image Groups: ");
		jlGroups.setForeground(FullScreenProjection.FOREGROUND_COLOR);
		pnl.add(jlGroups, "0,0");
		pnl.add(jcbGroups,"1,0");
		
		//Projection Sizes
		jcbSizes = new LPComboBox();
		// itemStateChanged identifies this combo by this name.
		jcbSizes.setName("projSizes");
		jcbSizes.addItemListener(this);
		((LPComboBox)jcbSizes).setDefaultBackground(FullScreenProjection.BACKGROUND_COLOR);
		((LPComboBox)jcbSizes).setDefaultForeground(FullScreenProjection.FOREGROUND_COLOR);
		loadSizes();
		JLabel jlProjSize = new JLabel("Projection Size: ");
		jlProjSize.setForeground(FullScreenProjection.FOREGROUND_COLOR);
		pnl.add(jlProjSize, "3,0");
		pnl.add(jcbSizes, "4,0");
		
		//Toggles
		jtBW = new JToggleButton(SystemResources.getImageIcon("button_proj_bw.gif"));
		jtBW.setOpaque(false);
		jtBW.setFocusPainted(false);
		jtBW.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		jtBW.setBorder(BorderFactory.createEmptyBorder());
		jtBW.setActionCommand("toggleBW");
		jtBW.addActionListener(this);
		jtSepia = new JToggleButton(SystemResources.getImageIcon("button_proj_sepia.gif"));
		jtSepia.setOpaque(false);
		jtSepia.setFocusPainted(false);
		jtSepia.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		jtSepia.setBorder(BorderFactory.createEmptyBorder());		
		jtSepia.setActionCommand("toggleSepia");		
		jtSepia.addActionListener(this);
		JLabel jlPreview = new JLabel("Preview");
		jlPreview.setForeground(FullScreenProjection.FOREGROUND_COLOR);
		pnl.add(jlPreview, "6,0");
		pnl.add(jtBW, "8,0");
		pnl.add(jtSepia, "10,0");
		
		//Buttons
		JButton jbSettings = new JButton(SystemResources.getImageIcon("button_proj_settings_small.gif"));
		jbSettings.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		jbSettings.setBorder(BorderFactory.createEmptyBorder());
		jbSettings.setActionCommand("settings");
		jbSettings.addActionListener(this);
		pnl.add(jbSettings,"12,0");
		JButton jbLess = new JButton(SystemResources.getImageIcon("button_proj_less_options.gif"));
		jbLess.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		jbLess.setBorder(BorderFactory.createEmptyBorder());
		jbLess.setActionCommand("lessOptions");
		jbLess.addActionListener(this);
		pnl.add(jbLess, "14,0");
		
		add(pnl,"1,1");
		
		//light table
		lightTable = new AlbumLightTable(this);
		lightTable.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		lightTable.setForeground(FullScreenProjection.FOREGROUND_COLOR);
		JScrollPane scroll = new JScrollPane(lightTable);
		scroll.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		scroll.getViewport().setBackground(FullScreenProjection.BACKGROUND_COLOR);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		// The scroll pane spans both columns of the last row. It never scrolls vertically and
		// always shows a horizontal scrollbar, so the light table scrolls sideways.
		add(scroll, "0,3,1,3");
		
		validate();
	}
	
	private void updateIcons()
	{
		jtBW.setIcon(SystemResources.getImageIcon(jtBW.isSelected()? "button_proj_bw_sel.gif":"button_proj_bw.gif"));
		jtSepia.setIcon(SystemResources.getImageIcon(jtSepia.isSelected()? "button_proj_sepia_sel.gif":"button_proj_sepia.gif"));
	}
	
	protected void loadSizes()
	{
		// Sizes come from the static ImageMain.mainImageMain project, not from imageMain1, and are
		// added in the list's order.
		ImageProject project = ImageMain.mainImageMain.getProject();		
		ArrayList printSizes = project.getAvailablePrintSizes(true);
		Iterator iter = printSizes.iterator();
		while(iter.hasNext())
			jcbSizes.addItem(iter.next());
	}
	
	
	public void updateState(ImageSize currentSize, boolean isBW, boolean isSepia)
	{
		updateState(currentSize);
		updateState(isBW, isSepia);
	}
	
	public void updateState(boolean isBW, boolean isSepia)
	{		
		jtBW.setSelected(isBW);
		jtSepia.setSelected(isSepia);
		updateIcons();
	}
	
	public void updateState(ImageSize currentSize)
	{
		// The comparison is by reference, so an equal but distinct ImageSize still triggers
		// setSelectedItem. The flag is raised around the call so the resulting item event is not
		// forwarded to fsProj.
		if(jcbSizes.getSelectedItem()!=currentSize)
		{
			settingSizes = true;
			jcbSizes.setSelectedItem(currentSize);
			settingSizes = false;
		}		
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if("toggleBW".equals(cmd))
		{
			//toggle black and white preview
			if(jtSepia.isSelected())
			{
				jtSepia.setSelected(false);
				fsProj.enableSepia(false, this);
			}
			fsProj.enableBW(jtBW.isSelected(), this);
			updateIcons();
		}
		else if ("toggleSepia".equals(cmd))
		{
			//toggle sepia preview
			if(jtBW.isSelected())
			{
				jtBW.setSelected(false);
				fsProj.enableBW(false, this);
			}
			fsProj.enableSepia(jtSepia.isSelected(), this);
			updateIcons();			
		}
		else if ("lessOptions".equals(cmd))
		{
			// Asks the designer to hide the template panel.
			fsProj.showTemplatePanel(false);
		}
		else if ("settings".equals(cmd))
		{
			//display projection settings; on OK the window reloads its sizes and shows the selected one
			fsProj.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "settings"));
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	public void itemStateChanged(ItemEvent ie)
	{
		// Only the size combo registers this object as its item listener; the group combo uses its
		// own anonymous listener.
		Component srcComp = (Component) ie.getSource();					
		String name = srcComp.getName();
		if("projSizes".equals(name)&&fsProj!=null&&!settingSizes)
		{
			fsProj.setProjectionSize((ImageSize)jcbSizes.getSelectedItem());
		}
	}
	
	public FullScreenProjection getFullScreenProjection()
	{
		return fsProj;
	}


	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g)
	{
		// The whole panel is filled black before the children paint, so any area they leave
		// unpainted shows black.
		g.setColor(java.awt.Color.black);
		g.fillRect(0,0,getSize().width,getSize().height);
		super.paint(g);
	}
}
