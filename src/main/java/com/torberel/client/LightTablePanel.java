package com.torberel.client;

import com.torberel.client.group.ExportGroup;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.ImageGroupManager;
import com.torberel.client.group.LPGroup;
import com.torberel.client.group.ProjectionStudioExportGroup;
import com.torberel.client.group.TrashGroup;
import com.torberel.client.projectionsales.FullScreenProjection;
import com.torberel.ui.LPComboBox;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import layout.TableLayout;

/**
 * The Light Table tab: a group chooser with buttons to add and remove groups, the thumbnails of
 * the chosen group, and buttons to find, compare, show, export, project and print its images.
 * The panel listens to the chosen group only, and to the project's list of groups.
 */
public class LightTablePanel extends JPanel implements LightTableDisplay, ImageGroup.ImageGroupListener, ActionListener {

	protected ImageMain imageMain1 = null;
	protected ImageProject iProj = null;
	protected LPComboBox jcbGroups = null;
	protected LightTable lightTable = null;
	private ImagesScrollPane scroll = null;
	private JLabel jlCount = null;
	private ToolBox toolBox = null;

	private JButton jbAddGroup = null;
	private JButton jbRemoveGroup = null;
	private JButton jbFind = null;
	private JButton jbCompare = null;
	private JButton jbSlideShow = null;
	private JButton jbExport = null;
	private JButton jbProjection = null;
	private JButton jbTools = null;
	private JButton jbSelectAll = null;

	private boolean bProjectionSalesWindowShowing = false;

	/**
	 * Set while the combo box is refilled, so the item events of the refill are ignored.
	 */
	private boolean bUpdatingGroups = false;

	/**
	 * Projects whose group list this panel already listens to, kept by identity (a reopened project
	 * equals the one closed); ImageProject offers no way to stop listening.
	 */
	private Set listenedProjects = Collections.newSetFromMap(new IdentityHashMap());

	public LightTablePanel(ImageMain imageMain) {
		imageMain1 = imageMain;
		buildDisplay();
		setProject(imageMain1 == null ? null : imageMain1.getProject());
	}

	protected void buildDisplay() {
		double p = TableLayout.PREFERRED;
		double[][] size = { { 5, TableLayout.FILL, 5 }, { 5, p, 5, TableLayout.FILL, 3, p, 3 } };
		setLayout(new TableLayout(size));

		double[][] size2 = { { p, 5, 200, 3, p, 3, p, 10, p, 3, p, 3, p, 3, p, 3, p, 3, p, TableLayout.FILL, p }, { p } };
		JPanel pnl = new JPanel(new TableLayout(size2));

		jcbGroups = new LPComboBox();
		jcbGroups.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A change fires DESELECTED then SELECTED; reloading on SELECTED loads once.
				if (e.getStateChange() == ItemEvent.SELECTED && !bUpdatingGroups)
					groupSelected();
			}
		});
		pnl.add(new JLabel("Image Groups:"), "0,0");
		pnl.add(jcbGroups, "2,0");

		jbAddGroup = createButton("Plus.gif", "+", "Add a group", "addgroup");
		pnl.add(jbAddGroup, "4,0");
		jbRemoveGroup = createButton("Minus.gif", "-", "Remove a group", "removegroup");
		pnl.add(jbRemoveGroup, "6,0");

		jbFind = createButton(null, "Find", "Find an image by name", "find");
		pnl.add(jbFind, "8,0");
		jbCompare = createButton(null, "Compare", "Compare the selected images", "compare");
		pnl.add(jbCompare, "10,0");
		jbSlideShow = createButton(null, "Slide Show", "Show the selected images, or the whole group, full screen", "slideshow");
		pnl.add(jbSlideShow, "12,0");
		jbExport = createButton(null, "Export", "Export the images of a group to a folder", "export");
		pnl.add(jbExport, "14,0");
		jbProjection = createButton(null, "Projection", "Project the selected images for sale", "projection");
		pnl.add(jbProjection, "16,0");
		jbTools = createButton(null, "Print", "Print reference thumbnails of the group", "tools");
		pnl.add(jbTools, "18,0");
		jbSelectAll = createButton(null, "Select All", "Select every image of the group", "selectall");
		pnl.add(jbSelectAll, "20,0");
		add(pnl, "1,1");

		lightTable = new LightTable(this);
		scroll = new ImagesScrollPane(lightTable);
		scroll.getVerticalScrollBar().setUnitIncrement(20);
		add(scroll, "0,3,2,3");

		jlCount = new JLabel(" ");
		add(jlCount, "1,5");

		updateBackgroundColor();
	}

	private JButton createButton(String icon, String text, String tip, String cmd) {
		Icon ic = (icon == null) ? null : SystemResources.getImageIcon(icon);
		// No icon gives a text button.
		JButton jbtn = (ic == null) ? new JButton(text) : new JButton(ic);
		jbtn.setToolTipText(tip);
		jbtn.setActionCommand(cmd);
		jbtn.addActionListener(this);
		return jbtn;
	}

	/**
	 * Shows the project's groups, choosing the group last used in it; null empties the panel.
	 */
	public void setProject(ImageProject project) {
		ImageGroup shown = (ImageGroup) jcbGroups.getSelectedItem();
		if (shown != null)
			shown.removeListener(this);
		iProj = project;
		if (toolBox != null) {
			toolBox.dispose();
			toolBox = null;
		}
		if (iProj != null && !listenedProjects.contains(iProj)) {
			listenedProjects.add(iProj);
			final ImageProject listened = iProj;
			iProj.addListener(new ImageProject.ImageGroupListChanged() {
				public void imageGroupListChanged(ImageProject changed) {
					if (listened == iProj)
						updateGroupList();
				}
			});
		}
		fillGroups();
		if (iProj != null) {
			ImageGroup last = iProj.getGroupObjectByName(iProj.getLastAccessedGroup());
			if (last != null)
				selectGroup(last);
		}
		setImageList(getImageList());
		enableComponents(iProj != null);
	}

	private void enableComponents(boolean enabled) {
		jcbGroups.setEnabled(enabled);
		jbAddGroup.setEnabled(enabled);
		jbRemoveGroup.setEnabled(enabled);
		jbFind.setEnabled(enabled);
		jbCompare.setEnabled(enabled);
		jbSlideShow.setEnabled(enabled);
		jbExport.setEnabled(enabled);
		jbProjection.setEnabled(enabled && !bProjectionSalesWindowShowing);
		jbTools.setEnabled(enabled);
		jbSelectAll.setEnabled(enabled);
	}

	/**
	 * Refills the combo box from the project, keeping the chosen group when it still exists.
	 */
	public void updateGroupList() {
		Object before = jcbGroups.getSelectedItem();
		fillGroups();
		if (jcbGroups.getSelectedItem() != before)
			setImageList(getImageList());
	}

	private void fillGroups() {
		bUpdatingGroups = true;
		try {
			if (iProj == null) {
				jcbGroups.removeAllItems();
				jcbGroups.removeAllSeparators();
			} else {
				iProj.setGroupCombo(jcbGroups, true, true);
			}
		} finally {
			bUpdatingGroups = false;
		}
	}

	private void selectGroup(ImageGroup group) {
		bUpdatingGroups = true;
		try {
			jcbGroups.setSelectedItem(group);
		} finally {
			bUpdatingGroups = false;
		}
	}

	/**
	 * Chooses the group and shows its images.
	 */
	public void setSelectedGroup(ImageGroup group) {
		selectGroup(group);
		groupSelected();
	}

	private void groupSelected() {
		ImageGroup group = (ImageGroup) jcbGroups.getSelectedItem();
		if (iProj != null && group != null)
			iProj.setLastAccessedGroup(group.getGroupName());
		setImageList(getImageList());
	}

	/**
	 * The chosen group, or null without a project.
	 */
	public LPGroup getCurrentGroup() {
		return (ImageGroup) jcbGroups.getSelectedItem();
	}

	/**
	 * The image list of the chosen group (the group's own list), or null when no group is
	 * chosen. Afterwards the panel listens to that group only, and the table acts on it.
	 */
	public ArrayList getImageList() {
		for (int ct = 0; ct < jcbGroups.getItemCount(); ct++) {
			if (jcbGroups.getSelectedIndex() != ct && jcbGroups.getItemAt(ct) != null)
				((ImageGroup) jcbGroups.getItemAt(ct)).removeListener(this);
		}
		ImageGroup group = (ImageGroup) jcbGroups.getSelectedItem();
		lightTable.setGroup(group);
		if (group == null)
			return null;
		if (!group.hasListener(this))
			group.addListener(this);
		if (iProj != null)
			iProj.setCurrentImageGroup(group);
		return group.getImageDataList();
	}

	/**
	 * Shows the list; passing the list already shown rebuilds the display.
	 */
	public void setImageList(ArrayList list) {
		lightTable.setImages(list);
		int count = (list == null) ? 0 : list.size();
		jlCount.setText(list == null ? " " : count + (count == 1 ? " image" : " images"));
		lightTable.revalidate();
		lightTable.repaint();
		revalidate();
		repaint();
	}

	/**
	 * The chosen group changed; group listeners may be called from worker threads.
	 */
	public void groupChanged(ImageGroup group) {
		if (SwingUtilities.isEventDispatchThread()) {
			setImageList(getImageList());
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setImageList(getImageList());
				}
			});
		}
	}

	public LightTable getLightTable() {
		return lightTable;
	}

	public JComboBox getGroupComboBox() {
		return jcbGroups;
	}

	public ImageMain getImageMain() {
		return imageMain1;
	}

	/**
	 * Gives the space around the thumbnails the light table background; the table takes its own
	 * colours in LightTable.resetLightTableSettings.
	 */
	public void updateBackgroundColor() {
		scroll.getViewport().setBackground(new Color(SystemPreferences.getLightTableBackgroundColor()));
	}

	/**
	 * Only one projection sales window at a time: its button is off while one is showing.
	 */
	public void setProjectionSalesWindowShowing(boolean showing) {
		bProjectionSalesWindowShowing = showing;
		jbProjection.setEnabled(!showing && iProj != null);
	}

	public void selectAllFromPanel() {
		lightTable.selectAllImages();
	}

	/**
	 * Moves the selected images to the trash; in the trash group itself, deletes them from the
	 * project (TrashGroup asks first).
	 */
	public void deleteSelectedImages() {
		final ImageData[] images = lightTable.getSelectedImages();
		if (images == null || iProj == null)
			return;
		lightTable.selectedObjects.clear();
		ImageGroup group = (ImageGroup) jcbGroups.getSelectedItem();
		if (group != null && group.isTrash()) {
			final TrashGroup trash = (TrashGroup) group;
			// TrashGroup's composite check waits on the event thread, so it runs on its own thread.
			new Thread(new Runnable() {
				public void run() {
					trash.deleteImages(images);
				}
			}).start();
		} else {
			iProj.getTrash().addImages(images);
		}
		lightTable.repaint();
	}

	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if (cmd == null || iProj == null)
			return;
		if (cmd.equals("addgroup")) {
			ImageGroupManager.addImageGroup(iProj, jbAddGroup);
		} else if (cmd.equals("removegroup")) {
			ImageGroupManager.removeImageGroup(iProj, jbRemoveGroup);
		} else if (cmd.equals("find")) {
			findImage();
		} else if (cmd.equals("compare")) {
			showCompareImages();
		} else if (cmd.equals("slideshow")) {
			lightTable.showSlideShow();
		} else if (cmd.equals("export")) {
			exportGroup();
		} else if (cmd.equals("projection")) {
			showProjectionSales();
		} else if (cmd.equals("tools")) {
			showToolBox();
		} else if (cmd.equals("selectall")) {
			selectAllFromPanel();
		}
	}

	/**
	 * Asks for a name and selects the first image of the group whose name contains it, ignoring
	 * case.
	 */
	public void findImage() {
		ArrayList list = getImageList();
		if (list == null || list.size() == 0)
			return;
		String str = JOptionPane.showInputDialog(this, "Please enter an image name to find:", "Find Image",
				JOptionPane.QUESTION_MESSAGE);
		if (str == null)
			return;
		ImageData found = findImage(list, str);
		if (found != null)
			lightTable.goToImage(found);
		else
			SwingUtils.showMessageLater(this, "Sorry, your image was not found.", "Image Not Found",
					JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * The first image whose name contains the text, ignoring case; null when none does.
	 */
	static ImageData findImage(ArrayList list, String text) {
		String str = text.toUpperCase();
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			ImageData iData = (ImageData) itr.next();
			if (iData != null && iData.getName() != null && iData.getName().toUpperCase().indexOf(str) != -1)
				return iData;
		}
		return null;
	}

	public ImageCompare showCompareImages() {
		ImageData[] images = lightTable.getSelectedImages();
		if (images == null) {
			SwingUtils.showMessageLater(imageMain1, "Please select images to compare.", "Select images",
					JOptionPane.WARNING_MESSAGE);
			return null;
		}
		return new ImageCompare(images, jcbGroups.getSelectedItem());
	}

	public void exportGroup() {
		ImageGroup group = (ImageGroup) jcbGroups.getSelectedItem();
		if (group == null)
			return;
		Window parent = SwingUtilities.getWindowAncestor(this);
		if (ImageMain.IS_STAND_ALONE_PROJECTION)
			new ProjectionStudioExportGroup(parent, group, iProj);
		else
			new ExportGroup(parent, group, iProj);
	}

	/**
	 * Opens the projection sales window on the selected images.
	 */
	public void showProjectionSales() {
		if (bProjectionSalesWindowShowing)
			return;
		if (lightTable.getSelectedImages() == null) {
			SwingUtils.showMessageLater(imageMain1, "Please select the image(s) to project.", "Select images",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		setProjectionSalesWindowShowing(true);
		FullScreenProjection fsp = new FullScreenProjection(imageMain1);
		// A window refused by its registration check never shows, and never reports closing.
		if (!fsp.isVisible())
			setProjectionSalesWindowShowing(false);
	}

	public void showToolBox() {
		if (toolBox != null && toolBox.isDisplayable()) {
			toolBox.toFront();
			return;
		}
		ImageGroup group = (ImageGroup) jcbGroups.getSelectedItem();
		if (group == null)
			return;
		toolBox = new ToolBox();
		if (group.getImageList().size() == 0) {
			// PrintLightTable has told the user there is nothing to print.
			toolBox.dispose();
			toolBox = null;
			return;
		}
		toolBox.setVisible(true);
	}

	/**
	 * Light table tool window holding the reference thumbnail printing of the chosen group.
	 */
	class ToolBox extends JDialog {
		ToolBox() {
			super(SwingUtilities.getWindowAncestor(LightTablePanel.this), "Light Table Tools",
					Dialog.ModalityType.MODELESS);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			double p = TableLayout.PREFERRED;
			double[][] size = { { 5, TableLayout.FILL, 5 }, { 5, TableLayout.FILL, 5, p, 5 } };
			getContentPane().setLayout(new TableLayout(size));
			getContentPane().add(new PrintLightTable(LightTablePanel.this, this), "1,1");
			JButton jbtn = new JButton("Close");
			jbtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					dispose();
				}
			});
			getContentPane().add(jbtn, "1,3,c,c");
			pack();
			setResizable(false);
			setLocation(SwingUtils.getLocationRelativeTo(this, LightTablePanel.this));
		}
	}
}
