/*
 * Builds the template strip of the full-screen projection: a top row with a group combo, a
 * projection-size combo, black-and-white and sepia preview toggles, and settings and less-options
 * buttons, above a horizontally scrolling panel of template thumbnails. Choosing a group refills
 * the thumb panel with that group's thumbs. The size combo, the toggles and the popup menu pass
 * their choices to the FullScreenProjection given to the constructor, which can push its state
 * back through the updateState overloads. The settingSizes flag stops those pushed-back size
 * changes from being sent to the projection again.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.DigitalTemplateThumb;
import com.torberel.client.album.flush.DigitalTemplateThumbs;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.ui.LPComboBox;
import com.torberel.ui.ScrollableJPanel;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;

import layout.TableLayout;

/**
 * Alternative Frame management for FullScreen Projection
 */
public class ProjectionTemplateThumbs extends DigitalTemplateThumbs {

	/**
	 * Receives size, preview, settings and removal requests. It is assigned only after the
	 * superclass constructor returns, so any event fired before then sees null, which
	 * itemStateChanged checks for.
	 */
	private FullScreenProjection fsProj;

	private JComboBox jcbSizes;

	private JToggleButton jtBW;

	private JToggleButton jtSepia;

	/**
	 * Thumb whose template was last swapped into the designer by loadTemplate, cleared when the
	 * frame is removed; the popup offers removal only for this thumb.
	 */
	private DigitalTemplateThumb displayedThumb = null;

	/**
	 * True only while updateState(ImageSize) selects a size itself, so itemStateChanged does not
	 * send that size back to the projection.
	 */
	private boolean settingSizes = false;

	public ProjectionTemplateThumbs(FullScreenProjection fsp, ImageProject iProj) {

		super(fsp.getTemplateDesigner(), iProj);

		fsProj = fsp;
	}

	/**
	 * The outer table has columns {5 px, fill} and rows {0, 20 or 22 on Mac, 0, fill}. The control
	 * row goes in column 1, row 1, and the thumb scroller spans both columns in row 3.
	 */
	protected void buildDisplay() {

		this.setBackground(FullScreenProjection.BACKGROUND_COLOR);

		// Frame template setup panel (on top)

		// 4 rows

		double f = -1.0; // fill
		double p = -2.0; // preferred

		double[][] size = {
				{5.0, f},
				{0, (SystemPreferences.isMac ? 22 : 20), 0, f }
		};

		this.setLayout(new TableLayout(size));

		// ROW 1 - Group combo, projection size selector, preview toggles,
		// settings and less options buttons

		double metric1[][] = { {
				p, p, 30.0, p, p, f, p, 5.0, p, 5.0, p, 30.0, 68.0, 15.0, 110.0, 5.0
		}, {
			f
		} };

		// Column indexes used below: 0 group label, 1 group combo, 2 a 30 px gap, 3 size label, 4
		// size combo, 5 filler, 6 Preview label, 8 and 10 the toggles with 5 px gaps, 12 settings
		// (68 px), 14 less options (110 px).
		JPanel pnl = new JPanel(new TableLayout(metric1));
		pnl.setBackground(FullScreenProjection.BACKGROUND_COLOR);

		// Template group combo

		templateGroups = new LPComboBox();
		templateGroups.setName("templates");
		templateGroups.addItemListener(this);
		((LPComboBox) templateGroups).setDefaultBackground(FullScreenProjection.BACKGROUND_COLOR);
		((LPComboBox) templateGroups).setDefaultForeground(FullScreenProjection.FOREGROUND_COLOR);

		JLabel jlGroup = new JLabel("Group: ", JLabel.RIGHT);
		jlGroup.setForeground(FullScreenProjection.FOREGROUND_COLOR);

		pnl.add(jlGroup, "0,0");

		pnl.add(templateGroups, "1,0");

		// Projection size combo
		jcbSizes = new LPComboBox();
		jcbSizes.setName("projSizes");
		// The listener is attached before loadSizes, so the selection made when the first size is
		// added to the empty combo already reaches itemStateChanged.
		jcbSizes.addItemListener(this);
		((LPComboBox) jcbSizes).setDefaultBackground(FullScreenProjection.BACKGROUND_COLOR);
		((LPComboBox) jcbSizes).setDefaultForeground(FullScreenProjection.FOREGROUND_COLOR);

		// Load image sizes to choose from
		loadSizes();

		JLabel jlProjSize = new JLabel("Projection Size: ");
		jlProjSize.setForeground(FullScreenProjection.FOREGROUND_COLOR);
		pnl.add(jlProjSize, "3,0");

		pnl.add(jcbSizes, "4,0");

		// BW / Sepia enable buttons

		// Add the BW button
		jtBW = new JToggleButton(SystemResources.getImageIcon("button_proj_bw.gif"));
		jtBW.setOpaque(false);
		jtBW.setFocusPainted(false);
		jtBW.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		jtBW.setBorder(BorderFactory.createEmptyBorder());
		jtBW.setActionCommand("toggleBW");
		jtBW.addActionListener(this);

		// Add the Sepia button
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

		JButton jbSettings = new JButton(SystemResources.getImageIcon("button_proj_settings_small.gif"));
		jbSettings.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		jbSettings.setBorder(BorderFactory.createEmptyBorder());
		jbSettings.setActionCommand("settings");
		jbSettings.addActionListener(this);
		pnl.add(jbSettings, "12,0");

		// Less options button

		JButton jbLess = new JButton(SystemResources.getImageIcon("button_proj_less_options.gif"));
		jbLess.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		jbLess.setBorder(BorderFactory.createEmptyBorder());
		jbLess.setActionCommand("lessOptions");
		jbLess.addActionListener(this);
		pnl.add(jbLess, "14,0");

		// add row 1
		this.add(pnl, "1,1");

		// Finished with panel creation

		// ROW 3 - Loading Box

		// Create Thumb Panel
		thumbPanel = new ScrollableJPanel(new FlowLayout(FlowLayout.LEFT));
		// One scroll step is 140 px.
		thumbPanel.setScrollIncrement(140);
		thumbPanel.setBackground(FullScreenProjection.BACKGROUND_COLOR);

		// Create a panel to center the loading message
		double[][] size4 = {
				{f},
				{60, f}
		};

		// Placeholder shown until setSelectedGroup clears the thumb panel and fills it with real
		// thumbs.
		JPanel tmp = new JPanel(new TableLayout(size4));
		tmp.setBackground(FullScreenProjection.BACKGROUND_COLOR);

		JLabel jlLoad = new JLabel("<html><font size=+1><b>LOADING TEMPLATES....", JLabel.CENTER);
		jlLoad.setForeground(FullScreenProjection.FOREGROUND_COLOR);
		tmp.add(jlLoad, "0,1");

		thumbPanel.add(tmp);

		// Create ScrollPane for Thumb Panel
		scroll = new JScrollPane(thumbPanel);
		scroll.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		scroll.getViewport().setBackground(FullScreenProjection.BACKGROUND_COLOR);
		// Thumbs flow left to right in one row, so only a horizontal bar is shown.
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

		// Add scroll panel component that contains panel with thumbs
		this.add(scroll, "0,3,1,3");

		// Update the template group combo
		updateGroupCombo();

		this.validate();

	}

	/**
	 * The listener is removed while the combo is emptied and refilled, so those changes don't each
	 * rebuild the thumbs. The saved selection is restored only if a matching group is added back;
	 * otherwise the first group added stays selected. setSelectedGroup then rebuilds the thumbs
	 * for whatever is selected.
	 */
	public void updateGroupCombo() {

		// Remove item listener for now
		templateGroups.removeItemListener(this);

		// Save group selection
		Object obj = templateGroups.getSelectedItem();

		// Remove all groups
		templateGroups.removeAllItems();

		// Add all groups back in 
		Iterator itr = templateDesigner1.getTemplateGroups().iterator();

		while (itr.hasNext())
			templateGroups.addItem(itr.next());

		// Reactivate box
		templateGroups.addItemListener(this);

		// Reset selected if possible
		if (obj != null) {
			templateGroups.setSelectedItem(obj);
		}

		setSelectedGroup();

	}

	protected void setSelectedGroup() {

		Object obj = templateGroups.getSelectedItem();

		// An empty combo gives null here, and the thumb panel is left unchanged.
		if (!(obj instanceof TemplateGroup)) {
			return;
		}

		// Remove existing thumbnails
		thumbPanel.removeAll();

		// Add thumbnails in that group
		Iterator itr = ((TemplateGroup) obj).getGroupList().iterator();

		while (itr.hasNext())
			addThumb((DigitalTemplateThumb) itr.next());

		// Show it
		scroll.getViewport().revalidate();
		// The thumb count has changed, so the viewport, the scroll pane and the panel are laid out
		// again and repainted.
		scroll.revalidate();
		thumbPanel.doLayout();
		thumbPanel.invalidate();
		thumbPanel.validate();
		thumbPanel.repaint();
		this.repaint();

	}

	/**
	 * Removing this listener before adding it keeps a thumb that is added again, for example when
	 * its group is reselected, from holding the same listener twice.
	 */
	public void addThumb(DigitalTemplateThumb t) {

		// Mouse events
		t.removeMouseListener(this);
		t.addMouseListener(this);

		// Color proj
		t.setBackground(FullScreenProjection.BACKGROUND_COLOR);
		t.setBorder(BorderFactory.createLineBorder(FullScreenProjection.FOREGROUND_COLOR));

		thumbPanel.add(t);
	}

	/**
	 * Adds the project's print sizes to the end of the combo without clearing it first.
	 */
	protected void loadSizes() {

		ImageProject project = templateDesigner1.getImageMain().getProject();

		ArrayList printSizes = project.getAvailablePrintSizes(true);

		Iterator iter = printSizes.iterator();

		while (iter.hasNext()) {
			jcbSizes.addItem(iter.next());
		}

	}

	public boolean isTemplateDisplayed() {

		if (displayedThumb != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A no-op when no thumb has been selected. The swap flag is passed straight to the designer's
	 * swapCanvas.
	 */
	protected synchronized void loadTemplate(boolean swap) {

		// Swap the selected template into the designer canvas
		if (lastSelectedThumb != null) {
			templateDesigner1.swapCanvas(lastSelectedThumb.getXmlFile(), swap);
			displayedThumb = lastSelectedThumb;
		}

	}

	private void updateIcons() {

		// Each toggle shows the "_sel" icon while selected and the plain icon otherwise.
		jtBW.setIcon(SystemResources.getImageIcon(jtBW.isSelected() ? "button_proj_bw_sel.gif" : "button_proj_bw.gif"));

		jtSepia.setIcon(SystemResources.getImageIcon(jtSepia.isSelected() ? "button_proj_sepia_sel.gif"
				: "button_proj_sepia.gif"));

	}

	public void updateState(ImageSize currentSize, boolean isBW, boolean isSepia) {
		
		// The size is applied before the toggles; the two parts don't depend on each other.
		updateState(currentSize);
		updateState(isBW, isSepia);
	}
	
	public void updateState(boolean isBW, boolean isSepia) {
		
		jtBW.setSelected(isBW);
		jtSepia.setSelected(isSepia);
		updateIcons();
	}
	
	public void updateState(ImageSize currentSize) {
		
		// This is a reference comparison, so a different but equal ImageSize object is still
		// selected again, under the settingSizes guard.
		if (jcbSizes.getSelectedItem() != currentSize) {
			// The following will call the sizes updater, so ignore
			settingSizes = true;
			jcbSizes.setSelectedItem(currentSize);
			// Reset straight away so that later user choices in the combo reach the projection
			// again.
			settingSizes = false;
		}
	}

	// Implement actionlistener FullScreenProjectionTemplateThumbs
	public void actionPerformed(ActionEvent ae) {

		// Commands come from this panel's buttons and from the popup menu items built in
		// showPopupMenu.
		String cmd = ae.getActionCommand();

		// Ignore null events
		if (cmd == null) {
			return;
		}

		if (cmd.equals("rename")) {

			// Rename
			renameTemplate();

		} else if (cmd.equals("loadtemplate")) {

			// load template
			loadTemplate(true);

		} else if (cmd.equals("removetemplate")) {

			// remove template
			fsProj.removeTemplate();
			// The popup's removal item depends on this, so it disappears after the frame is
			// removed.
			displayedThumb = null;

		} else if ("toggleBW".equals(cmd)) {

			// Black-and-white and sepia are mutually exclusive. If sepia is on when BW is clicked,
			// sepia is switched off and enableSepia(false) is sent first, then enableBW(true)
			// follows the toggle's new state.
			if (jtSepia.isSelected()) {
				jtSepia.setSelected(false);
				fsProj.enableSepia(false, this);
			}

			fsProj.enableBW(jtBW.isSelected(), this);

			updateIcons();

		} else if ("toggleSepia".equals(cmd)) {

			// The same exclusion as above, the other way round: BW is switched off before sepia is
			// applied.
			if (jtBW.isSelected()) {
				jtBW.setSelected(false);
				fsProj.enableBW(false, this);
			}

			fsProj.enableSepia(jtSepia.isSelected(), this);

			updateIcons();

		} else if ("lessOptions".equals(cmd)) {

			// Show normal projection controls
			fsProj.showTemplatePanel(false);

		} else if ("settings".equals(cmd)) {

			// Show projection settings dialog; on OK the window reloads its sizes and shows the selected one
			fsProj.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "settings"));
		}
	}

	// Implement itemStateListeneer
	public void itemStateChanged(ItemEvent ie) {

		// Every listener this class registers is on a combo box, so the source is always a
		// Component here.
		Component srcComp = (Component) ie.getSource();

		String name = srcComp.getName();

		// A source named "numImages" also rebuilds the thumbs; no component in this class has that
		// name.
		if ("templates".equals(name) || "numImages".equals(name)) {

			setSelectedGroup();

		} else if ("projSizes".equals(name)) {

			// Skipped while updateState is selecting the size itself, and while fsProj is still
			// unassigned.
			if (fsProj != null && !settingSizes) {
				// Update projection sizes
				fsProj.setProjectionSize((ImageSize) jcbSizes.getSelectedItem());
			}
		}

	}

	/**
	 * Load and Rename are always listed. Removal is added only when the right-clicked thumb is the
	 * one whose template is on display.
	 */
	protected void showPopupMenu(Point pt) {

		JPopupMenu popUpMenu = new JPopupMenu();

		// load item
		JMenuItem menuItem = new JMenuItem("Load Frame");
		menuItem.addActionListener(this);
		menuItem.setActionCommand("loadtemplate");
		popUpMenu.add(menuItem);

		menuItem = new JMenuItem("Rename");
		menuItem.addActionListener(this);
		menuItem.setActionCommand("rename");
		popUpMenu.add(menuItem);

		if (displayedThumb == lastSelectedThumb) {

			menuItem = new JMenuItem("Remove Frame from Picture");
			menuItem.addActionListener(this);
			menuItem.setActionCommand("removetemplate");
			popUpMenu.add(menuItem);

		}

		// The menu is placed relative to the last selected thumb, with pt in that thumb's
		// coordinates.
		popUpMenu.show(lastSelectedThumb, pt.x, pt.y);

	}

	// Set black background
	public void paint(Graphics g) {
		// The whole area is filled black before the children paint, so gaps between components
		// stay black.
		g.setColor(Color.black);
		g.fillRect(0, 0, getSize().width, getSize().height);
		super.paint(g);
	}

}
