/*
 * Presents the template tiles of one group as a horizontally scrolling strip, with a bar of combos
 * that filter by group, image count and aspect ratio. Any change to a combo calls
 * setSelectedGroup, which empties the strip and re-adds only those tiles of the chosen
 * TemplateGroup that pass DigitalTemplateThumb's filters. Mouse presses and releases on tiles
 * record lastSelectedThumb, which the popup menu and the tile commands then act on, so those
 * commands need a click on a tile first. Loading, renaming and deleting are handed on to
 * TemplateDesigner, the tile itself and CompositeUtils.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.ui.ScrollableJPanel;
import com.torberel.utils.BrowserControl;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import layout.TableLayout;

public class DigitalTemplateThumbs extends JPanel implements ActionListener,
	MouseListener, ItemListener
{
	/**
	 * Supplies the group list, the current lab and the swapCanvas call that loads a template.
	 */
	protected TemplateDesigner templateDesigner1 = null;

	protected ImageProject iProj = null;

	/**
	 * Holds the tiles; its 140-pixel scroll step equals one tile width.
	 */
	protected ScrollableJPanel thumbPanel = null;

	protected JComboBox templateGroups = null;

	protected JComboBox cobNumImages = null;

	protected JComboBox cboAR = null;

	protected JScrollPane scroll = null;

	public DigitalTemplateThumbs(TemplateDesigner td, ImageProject iProj)
	{
		templateDesigner1 = td;
		this.iProj = iProj;
		buildDisplay();
	}

	protected void buildDisplay()
	{
		// Outer grid: a 5-pixel left margin, a header row for the filter bar that is 22 pixels on
		// Mac and 20 elsewhere, and the remaining height for the strip.
		double fill = TableLayout.FILL;
		double preferred = TableLayout.PREFERRED;
		double size[][] =
		{
			{ 5, fill },
			{ 0, SystemPreferences.isMac ? 22 : 20, 0, fill } };
		this.setLayout(new TableLayout(size));

		// Thirteen columns: label and combo pairs at 0-1, 3-4 and 6-7 separated by 30-pixel gaps,
		// a filling column 11, and the button at 12.
		double size2[][] =
		{
			{ preferred, preferred, 30, preferred, preferred, 30, preferred,
				preferred, 30, preferred, preferred, fill, preferred },
			{ fill } };
		JPanel pnl = new JPanel(new TableLayout(size2));
		templateGroups = new JComboBox();
		pnl.add(new JLabel("Group: ", SwingConstants.RIGHT), "0,0");
		pnl.add(templateGroups, "1,0");

		// The leading String entry is not an ImageSize, so choosing it leaves the ratio at 0.0 and
		// every ratio matches.
		Object[] sizes =
		{ "All Ratios", new ImageSize(10, 10, 0, "Square", 0, null, true,
			"Standard Products"),
			new ImageSize(11, 14, 0, "11x14", 0, null, true, "Standard Products"),
			new ImageSize(8, 10, 0, "8x10", 0, null, true, "Standard Products") };
		cboAR = new JComboBox(sizes);
		cboAR.addItemListener(this);

		// "All" maps to 0 in setSelectedGroup, which turns the count filter off.
		String[] numImageOptions =
		{ "All", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
		cobNumImages = new JComboBox(numImageOptions);
		cobNumImages.addItemListener(this);
		pnl.add(new JLabel("Number Of Images:"), "3,0");
		pnl.add(cobNumImages, "4,0");
		pnl.add(new JLabel("Aspect Ratio:"), "6,0");
		pnl.add(cboAR, "7,0");

		JButton jbtn = new JButton("Manage Templates");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("managetemplates");
		jbtn = new JButton("Get More Templates");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("getmoretemplates");

		pnl.add(jbtn, "12,0");
		this.add(pnl, "1,1");

		thumbPanel = new ScrollableJPanel(new FlowLayout(FlowLayout.LEFT));
		thumbPanel.setScrollIncrement(140);
		thumbPanel.setBackground(Color.white);

		double size4[][] =
		{
			{ TableLayout.FILL },
			{ 60, TableLayout.FILL } };
		JPanel tmp = new JPanel(new TableLayout(size4));
		tmp.setBackground(Color.white);
		// Placeholder shown until setSelectedGroup first finds a TemplateGroup and clears the
		// strip.
		tmp.add(new JLabel("<html><font size=+1><b>LOADING TEMPLATES....",
			SwingConstants.CENTER), "0,1");
		thumbPanel.add(tmp);

		scroll = new JScrollPane(thumbPanel);
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		this.add(scroll, "0,3,1,3");
		// Fills the group combo, attaches its listener and builds the strip for the first time.
		updateGroupCombo();

		validate();
	}

	public void updateGroupCombo()
	{
		// Detaching the listener keeps removeAllItems and addItem from rebuilding the strip once
		// per change.
		templateGroups.removeItemListener(this);
		Object previous = templateGroups.getSelectedItem();
		templateGroups.removeAllItems();
		// The all-templates entry always sits first, ahead of the designer's own groups.
		templateGroups.addItem(templateDesigner1.getAllTemplatesGroup());
		Iterator itr = templateDesigner1.getTemplateGroups().iterator();
		while (itr.hasNext())
		{
			templateGroups.addItem(itr.next());
		}
		templateGroups.addItemListener(this);
		// Restores the user's group across refreshes. With the listener back on, this may already
		// rebuild the strip, and the call below rebuilds it again in any case.
		if (previous != null)
		{
			templateGroups.setSelectedItem(previous);
		}
		setSelectedGroup();
	}

	public void itemStateChanged(ItemEvent ie)
	{
		setSelectedGroup();
	}

	public TemplateGroup getSelectedGroup()
	{
		Object selected = templateGroups.getSelectedItem();
		if (selected instanceof TemplateGroup) { return (TemplateGroup) selected; }
		return null;
	}

	protected void setSelectedGroup()
	{
		Object selected = templateGroups.getSelectedItem();
		// Nothing is cleared when no TemplateGroup is selected, for example while the combo is
		// empty.
		if (!(selected instanceof TemplateGroup)) { return; }
		thumbPanel.removeAll();

		double ar = 0.0;
		Object selectedRatio = cboAR.getSelectedItem();
		if (selectedRatio instanceof ImageSize)
		{
			ar = ((ImageSize) selectedRatio).getAspectRatio();
		}

		int num = 0;
		selectedRatio = cobNumImages.getSelectedItem();
		// For example, "3" gives num=3, so only tiles whose image count is 3 are added.
		if (!"All".equals(selectedRatio))
		{
			try
			{
				num = Integer.parseInt((String) selectedRatio);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// The same tile objects are reused across rebuilds; addThumb decides for each tile whether
		// it is shown.
		Iterator itr = ((TemplateGroup) selected).getGroupList().iterator();
		while (itr.hasNext())
		{
			addThumb((DigitalTemplateThumb) itr.next(), ar, num);
		}

		// Components were removed and added after layout, so the strip and its viewport are laid
		// out and painted again.
		scroll.getViewport().revalidate();
		scroll.revalidate();
		thumbPanel.doLayout();
		thumbPanel.invalidate();
		thumbPanel.validate();
		thumbPanel.repaint();
		repaint();

		// Re-enabled after every rebuild.
		templateDesigner1.getFullScreenDesigner().enableManageTemplates(true);
	}

	public void addThumb(DigitalTemplateThumb t, double ar, int num)
	{
		if (!t.isSameAR(ar) || !t.isSameNumImages(num)) { return; }
		// Removing before adding keeps exactly one registration, even though the same tile is
		// re-added on every rebuild; without it each click would reach the handlers several times.
		t.removeMouseListener(this);
		t.addMouseListener(this);
		thumbPanel.add(t);

	}

	public void resetTemplates()
	{
		setSelectedGroup();
	}

	public void actionPerformed(ActionEvent ae)
	{
		String cmd = ae.getActionCommand();
		// Command strings come from the popup items and the toolbar button; unknown commands are
		// ignored.
		if (cmd == null) { return; }
		if (cmd.equals("managetemplates"))
		{
			new ManageTemplates(templateDesigner1);
		}
		else if (cmd.equals("rename"))
		{
			renameTemplate();
		}
		else if (cmd.equals("setnumimages"))
		{
			setNumImages();
		}
		else if (cmd.equals("setaspectratio"))
		{
			setTemplateAspectRatio();
		}
		else if (cmd.equals("loadtemplate"))
		{
			loadTemplate(false);
		}
		else if (cmd.equals("deletetemplate"))
		{
			deleteTemplate();
		}
		else if (cmd.equals("getmoretemplates"))
		{
			getMoreTemplates();
		}

	}

	protected void getMoreTemplates()
	{
		// Opens nothing when the user cancels the connection prompt.
		if (!checkConnected()) { return; }
		templateDesigner1.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// The query carries the current lab's ID and a platform flag: 1 on Mac and 2 elsewhere.
		BrowserControl.displayURL("http://www.photolab.example/templates/?lid="
			+ templateDesigner1.getImageMain().getLab().getLabID() + "&m="
			+ (SystemPreferences.isMac ? "1" : "2"));

		templateDesigner1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	// Keeps asking until connected or the user picks "Cancel"
	private boolean checkConnected()
	{
		templateDesigner1.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// Loops until a connection is found or Cancel (index 0) is chosen; closing the dialog
		// returns -1, which repeats the check just like Continue.
		while (true)
		{
			if (SystemUtils.checkInternetConnection())
			{
				templateDesigner1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return true;
			}
			else
			{
				String strMessage = "<html>Please make sure you are connected to the Internet and press the <p>"
					+ "\"Continue\" button. If you are connected to the Internet and you keep <p>"
					+ "receiving this message, you may need to restart the program for it to detect <p>"
					+ "your connection."
					+ "<p><p>"
					+ "NOTE: If this problem persists, please just open your web browser to :<p>"
					+ "http://www.photolab.example/templates";
				String[] strChoices =
				{ "Cancel", "Continue" };

				int n = JOptionPane.showOptionDialog(templateDesigner1, strMessage,
					"Please connect to the Internet", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE, null, strChoices, strChoices[1]);
				if (n == 0)
				{
					templateDesigner1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					return false;
				}
			}
		}
	}

	protected void renameTemplate()
	{
		if (lastSelectedThumb == null) { return; }
		lastSelectedThumb.rename();
		// The repaint makes the new name appear on the tile at once.
		lastSelectedThumb.repaint();
	}

	protected void deleteTemplate()
	{
		if (lastSelectedThumb == null) { return; }
		String msg = "<html>Are you sure you want <p>to delete this template?";
		String[] options =
		{ "Cancel", "Yes" };

		// Cancel is the default button; only index 1, Yes, goes on, so closing the dialog (-1)
		// also cancels.
		int n = JOptionPane.showOptionDialog(lastSelectedThumb, msg,
			"Are You Sure?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
			null, options, options[0]);
		if (n != 1) { return; }

		try
		{
			CompositeUtils.deleteTemplate(lastSelectedThumb, templateDesigner1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			msg = "<html>There was an error deleting your template. Please <p>"
				+ "forward the following error onto PhotoLab:<p><p>" + e.toString();
			SwingUtils.showMessageLater(this, msg, "Error Deleting Template",
				JOptionPane.ERROR_MESSAGE);
		}
		// The strip is rebuilt whether or not the deletion succeeded.
		setSelectedGroup();
	}

	protected void setNumImages()
	{
		if (lastSelectedThumb == null) { return; }
		lastSelectedThumb.setNumImages();
	}

	protected void setTemplateAspectRatio()
	{
		if (lastSelectedThumb == null) { return; }
		lastSelectedThumb.setAR();
	}

	// ////////////////////////////////////////////
	// MouseListener Methods
	// ///////////////////////////////////////////
	public void mousePressed(MouseEvent me)
	{
		// Moves the highlight: the previous tile goes back to black and the pressed tile turns
		// blue.
		if (me.getSource() instanceof DigitalTemplateThumb)
		{
			if (lastSelectedThumb != null)
			{
				lastSelectedThumb.setHighlighted(false);
			}
			lastSelectedThumb = (DigitalTemplateThumb) me.getSource();
			lastSelectedThumb.setHighlighted(true);
		}
		else
		{
			lastSelectedThumb = null;
		}

		// Popup triggers are checked on press and again on release because platforms report them
		// on different events.
		if (me.isPopupTrigger())
		{
			if (lastSelectedThumb == null) { return; }
			showPopupMenu(me.getPoint());
		}
	}

	protected void loadTemplate(boolean swap)
	{
		if (lastSelectedThumb == null) { return; }
		// Holding Control during a double-click passes true for the swap argument.
		templateDesigner1.swapCanvas(lastSelectedThumb.getXmlFile(), swap);
	}

	/**
	 * Shared selection: written by the mouse handlers and read by the rename, delete, load, count
	 * and ratio methods, each of which does nothing while it is null.
	 */
	protected DigitalTemplateThumb lastSelectedThumb = null;

	public void mouseReleased(MouseEvent me)
	{
		if (me.getSource() instanceof DigitalTemplateThumb)
		{
			lastSelectedThumb = (DigitalTemplateThumb) me.getSource();
		}
		else
		{
			lastSelectedThumb = null;
		}

		// A double-click loads the template; the popup check runs only when the release is not a
		// double-click.
		if (me.getClickCount() > 1 && lastSelectedThumb != null)
		{
			loadTemplate(me.isControlDown());
		}
		else if (me.isPopupTrigger())
		{
			showPopupMenu(me.getPoint());
		}
	}

	public void mouseClicked(MouseEvent me)
	{
	}

	public void mouseEntered(MouseEvent me)
	{
	}

	public void mouseExited(MouseEvent me)
	{
	}

	protected void showPopupMenu(Point pt)
	{
		JPopupMenu popUpMenu = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem("Load Template");
		menuItem.addActionListener(this);
		menuItem.setActionCommand("loadtemplate");
		popUpMenu.add(menuItem);
		menuItem = new JMenuItem("Rename");
		menuItem.addActionListener(this);
		menuItem.setActionCommand("rename");
		popUpMenu.add(menuItem);
		menuItem = new JMenuItem("Delete Template");
		menuItem.addActionListener(this);
		menuItem.setActionCommand("deletetemplate");
		popUpMenu.add(menuItem);
		// The point comes from the tile's own mouse event, so it is already in that tile's
		// coordinates.
		popUpMenu.show(lastSelectedThumb, pt.x, pt.y);
	}

}
