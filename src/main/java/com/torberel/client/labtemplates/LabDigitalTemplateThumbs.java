/*
 * Shows the lab's digital template thumbnails in a horizontally scrolling strip, filtered by the
 * group picked in one combo box and the image count picked in another. buildDisplay builds both
 * combos and a loading placeholder, then calls updateGroupCombo. That refills the group list and
 * calls setSelectedGroup, which clears the strip and passes each thumb of the chosen group through
 * addThumb, keeping only the current lab's templates.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.DigitalTemplateThumb;
import com.torberel.client.album.flush.DigitalTemplateThumbs;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.ui.ScrollableJPanel;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import layout.TableLayout;

public class LabDigitalTemplateThumbs extends DigitalTemplateThumbs {

	public LabDigitalTemplateThumbs(TemplateDesigner td, ImageProject iProj) {
		super(td, iProj);
	}
	
	protected void buildDisplay() {

		double f = TableLayout.FILL;
		double p = TableLayout.PREFERRED;

		// Row 1 holds the combo bar, 22 pixels high on Mac and 20 elsewhere. Row 3 fills the rest
		// with the thumbnail scroll pane.
		double[][] size = { { 5, f }, { 0, SystemPreferences.isMac ? 22 : 20, 0, f } };
		setLayout(new TableLayout(size));

		double[][] size2 = { { p, p, 30, p, p, 30, p, p, 30, p, p, f, p }, { f } };
		JPanel pnl = new JPanel(new TableLayout(size2));
		
		templateGroups = new JComboBox();
		pnl.add(new JLabel("Lab Digital Products: ",SwingConstants.RIGHT), "0,0");
		pnl.add(templateGroups, "1,0");
		
		// setSelectedGroup turns All into a count of 0 and parses the other items to 1 through 10.
		String[] stra = {"All","1","2","3","4","5","6","7","8","9","10"};
		cobNumImages = new JComboBox(stra);
		cobNumImages.addItemListener(this);
		pnl.add(new JLabel("Number Of Images:"), "3,0");
		pnl.add(cobNumImages, "4,0");
		
		add(pnl, "1,1");
		
		thumbPanel = new ScrollableJPanel(new FlowLayout(FlowLayout.LEFT));
		thumbPanel.setScrollIncrement(140);
		thumbPanel.setBackground(Color.white);

		double[][] size4 = { { f }, { 60, f } };
		JPanel tmp = new JPanel(new TableLayout(size4));
		tmp.setBackground(Color.white);
		// The placeholder stays until setSelectedGroup clears thumbPanel.
		tmp.add(new JLabel("<html><font size=+1><b>LOADING TEMPLATES....", SwingConstants.CENTER), "0,1");
		
		thumbPanel.add(tmp);
		scroll = new JScrollPane(thumbPanel);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		add(scroll, "0,3,1,3");
		
		updateGroupCombo();
		validate();
	}

	public void updateGroupCombo() {
		// The listener is detached while the items are rebuilt, so the removals and additions
		// reach no listener of this class. It is reattached before the old selection is restored.
		templateGroups.removeItemListener(this);

		Object obj = templateGroups.getSelectedItem();
		templateGroups.removeAllItems();

		templateGroups.addItem(templateDesigner1.getAllTemplatesGroup());

		Iterator itr = templateDesigner1.getTemplateGroups().iterator();
		while (itr.hasNext()) {
			templateGroups.addItem(itr.next());
		}
		templateGroups.addItemListener(this);
		// The old selection is restored by equality. setSelectedGroup is then called directly, so
		// the strip refreshes even when the selection did not change.
		if (obj != null) {
			templateGroups.setSelectedItem(obj);
		}
		setSelectedGroup();
	}

	protected void setSelectedGroup() {
		Object obj = templateGroups.getSelectedItem();
		// If nothing is selected, or the item is not a group, the strip is left as it is.
		if (!(obj instanceof TemplateGroup)) {
			return;
		}
		
		// With no templates at all, a notice replaces the thumbs and the manage-templates action
		// is left unchanged.
		if (templateDesigner1.getAllTemplatesGroup().getGroupList().size() == 0) {
			thumbPanel.removeAll();
			
			double[][] size4 = { { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL}, { 60, TableLayout.FILL } };
			JPanel tmp = new JPanel(new TableLayout(size4));
			tmp.setBackground(Color.white);
			tmp.add(new JLabel("<html><font size=+1><b>" +
					"  Your lab has not setup any digital products." ,SwingConstants.CENTER), "1,1");
			
			thumbPanel.add(tmp);
			thumbPanel.revalidate();
			repaint();
			return;
		}

		thumbPanel.removeAll();
		// ar stays 0. num is 0 for All, or for example 3 when "3" is chosen, and both are passed
		// unchanged to addThumb.
		double ar = 0d;
		int num = 0;
		Object obj2 = cobNumImages.getSelectedItem();
		if (!"All".equals(obj2)) {
			try {
				num = Integer.parseInt((String) obj2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Each item of the group list is cast to DigitalTemplateThumb, so the list must hold only
		// those.
		Iterator itr = ((TemplateGroup) obj).getGroupList().iterator();

		while (itr.hasNext()) {
			addThumb((DigitalTemplateThumb) itr.next(), ar, num);
		}
		scroll.getViewport().revalidate();
		scroll.revalidate();

		thumbPanel.doLayout();
		thumbPanel.invalidate();
		thumbPanel.validate();
		thumbPanel.repaint();
		repaint();
		templateDesigner1.getFullScreenDesigner().enableManageTemplates(true);
	}
	
	/**
	 * Adds the thumb if it matches the aspect ratio and number of images and is a template of the current lab.
	 */
	public void addThumb(DigitalTemplateThumb t, double ar, int num) {
		if (t.isSameAR(ar) && t.isSameNumImages(num) && t.isLabsTemplate()) {
			// Only thumbs whose lab ID equals the current lab's ID are shown.
			if (t.getLabID().equals(templateDesigner1.getImageMain().getLab().getLabID())) {
				// Removing before adding keeps a thumb that is re-added on each refresh from
				// getting this listener twice.
				t.removeMouseListener(this);
				t.addMouseListener(this);
				thumbPanel.add(t);
			}
		}
	}
	
	/**
	 * Shows the Right Click menu with only the Load Template option
	 */
	protected void showPopupMenu(Point pt) {
		JPopupMenu popUpMenu = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem("Load Template");
		menuItem.addActionListener(this);
		menuItem.setActionCommand("loadtemplate");
		popUpMenu.add(menuItem);
		
		// The menu opens at pt relative to lastSelectedThumb. Its loadtemplate command goes to
		// this object's actionPerformed.
		popUpMenu.show(lastSelectedThumb, pt.x, pt.y);
	}
}
