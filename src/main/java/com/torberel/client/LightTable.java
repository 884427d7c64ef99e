package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.TrashGroup;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The thumbnail grid of a group's images. Each cell holds one ImageData; the number of columns
 * follows the width of the enclosing viewport, or of the panel holding the table. In a scroll
 * pane whose vertical bar is never shown the grid runs sideways instead: as many rows as fit the
 * viewport's height, filled column by column. Background and text (names, drop marker) use the
 * table's background and foreground, set from the light table preferences.
 *
 * The selection is the list selectedObjects, kept by the mouse listeners (subclasses may install
 * their own); isCellSelected answers from it. Images are dragged as an ImageArrayTransfer, and a
 * drop onto the table moves the dropped images of the group to the drop position.
 */
public class LightTable extends JTable implements DragGestureListener, DragSourceListener {

	/**
	 * Space around each thumbnail: a cell is the thumbnail size plus this.
	 */
	protected static final int CELL_MARGIN = 8;

	/**
	 * True from the start of a drag from this table until the drag ends.
	 */
	public boolean bDragInProgress = false;

	/**
	 * Width of a cell, and its height without the name line.
	 */
	protected int intPanelSize = SystemPreferences.getThumbSize() + CELL_MARGIN;

	protected ImageDataDropTarget iTarget = null;
	protected DragSource dSource = null;

	/**
	 * Where the current drag from this table started; null when no drag is running.
	 */
	protected Point ptDragStartingPt = null;

	/**
	 * The cell (x = column, y = row) before which the drop marker is drawn; null for none.
	 */
	protected Point pointToDrawLine = null;

	/**
	 * The selected images in selection order. Subclasses may replace the list.
	 */
	protected ArrayList selectedObjects = new ArrayList();

	/**
	 * The listener addMouseListeners installs; null when a subclass installs its own.
	 */
	protected MouseListener mouseListener = null;

	protected ImageGroup iGroup = null;

	protected LightTableModel tableModel = null;

	private boolean bShowNames = false;
	private boolean bNameToolTips = false;
	private boolean bShowShadow = true;

	private ComponentListener viewportListener = new ComponentAdapter() {
		public void componentResized(ComponentEvent e) {
			updateTableLayout();
		}
	};

	/**
	 * @param display the display showing this table
	 */
	public LightTable(LightTableDisplay display) {
		super();
		tableModel = new LightTableModel();
		setModel(tableModel);
		setTableHeader(null);
		setAutoResizeMode(AUTO_RESIZE_OFF);
		setShowGrid(false);
		setIntercellSpacing(new Dimension(0, 0));
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setFillsViewportHeight(true);
		setDefaultRenderer(Object.class, new ThumbRenderer());
		resetLightTableSettings();
		// Drag and drop needs a display; without one the table still shows and selects.
		if (!GraphicsEnvironment.isHeadless())
			setupDnD();
		addMouseListeners();
	}

	/**
	 * Drag source for the selection, and a drop target that moves dropped images within the
	 * group.
	 */
	protected void setupDnD() {
		dSource = DragSource.getDefaultDragSource();
		dSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
		iTarget = new ImageDataDropTarget(new LightTableDropListener());
		setDropTarget(new DropTarget(this, iTarget));
		iTarget.setDropTarget(getDropTarget());
	}

	protected void addMouseListeners() {
		mouseListener = new LightTableMouseListener();
		addMouseListener(mouseListener);
	}

	/**
	 * Re-reads the light table preferences: thumbnail size, colours, names, tool tips and
	 * shadows.
	 */
	public void resetLightTableSettings() {
		intPanelSize = SystemPreferences.getThumbSize() + CELL_MARGIN;
		setBackground(new Color(SystemPreferences.getLightTableBackgroundColor()));
		setForeground(new Color(SystemPreferences.getLightTableTextColor()));
		bShowNames = SystemPreferences.getLightTableShowNames();
		bNameToolTips = SystemPreferences.getLightTableNameToolTips();
		bShowShadow = SystemPreferences.getShowLightTableThumbShadow();
		setToolTipText(bNameToolTips ? "" : null);
		updateTableLayout();
	}

	/**
	 * Shows the images of the list, which the table keeps (not a copy). The selection keeps only
	 * images still in the list.
	 */
	public void setImages(List list) {
		tableModel.setList(list);
		if (list == null)
			selectedObjects.clear();
		else
			selectedObjects.retainAll(list);
		if (pointToDrawLine != null)
			pointToDrawLine = null;
		updateTableLayout();
	}

	/**
	 * The list given to setImages; null before any.
	 */
	public List getAllImages() {
		return tableModel.getList();
	}

	public void setGroup(ImageGroup group) {
		iGroup = group;
	}

	/**
	 * The selected images in selection order, or null when none is selected.
	 */
	public ImageData[] getSelectedImages() {
		ArrayList result = new ArrayList();
		Iterator itr = selectedObjects.iterator();
		while (itr.hasNext()) {
			Object obj = itr.next();
			if (obj instanceof ImageData && !result.contains(obj))
				result.add(obj);
		}
		if (result.size() == 0)
			return null;
		return (ImageData[]) result.toArray(new ImageData[result.size()]);
	}

	public void selectAllImages() {
		selectedObjects.clear();
		List list = tableModel.getList();
		if (list != null)
			selectedObjects.addAll(list);
		repaint();
	}

	/**
	 * Selects the image alone and scrolls it into view; does nothing when it is not shown.
	 */
	public void goToImage(ImageData iData) {
		List list = tableModel.getList();
		if (list == null)
			return;
		int num = list.indexOf(iData);
		if (num < 0)
			return;
		selectedObjects.clear();
		selectedObjects.add(iData);
		scrollRectToVisible(getCellRect(tableModel.getRow(num), tableModel.getCol(num), true));
		repaint();
	}

	public boolean isCellSelected(int row, int column) {
		Object obj = getValueAt(row, column);
		return obj != null && selectedObjects.contains(obj);
	}

	/**
	 * Sets the drop marker cell (x = column, y = row), or null to remove it.
	 */
	protected void addLine(Point p) {
		pointToDrawLine = p;
	}

	/**
	 * Recomputes columns and rows from the viewport (or the panel holding the table), and the cell
	 * sizes from the preferences.
	 */
	protected void updateTableLayout() {
		int rowHeight = getCellHeight();
		boolean horizontal = isHorizontal();
		int lanes = 1;
		Container parent = getParent();
		if (parent instanceof JViewport) {
			Dimension extent = ((JViewport) parent).getExtentSize();
			lanes = horizontal ? extent.height / rowHeight : extent.width / intPanelSize;
		} else if (parent != null) {
			// Laid out by a panel instead of a viewport: as many columns as the panel is wide.
			Insets in = parent.getInsets();
			lanes = (parent.getWidth() - in.left - in.right) / intPanelSize;
		}
		tableModel.setLayout(Math.max(1, lanes), horizontal);
		if (getRowHeight() != rowHeight)
			setRowHeight(rowHeight);
		for (int ct = 0; ct < getColumnModel().getColumnCount(); ct++) {
			TableColumn column = getColumnModel().getColumn(ct);
			column.setMinWidth(intPanelSize);
			column.setMaxWidth(intPanelSize);
			column.setPreferredWidth(intPanelSize);
			column.setWidth(intPanelSize);
		}
		revalidate();
		repaint();
	}

	/**
	 * Sideways when the enclosing scroll pane never shows its vertical bar.
	 */
	private boolean isHorizontal() {
		Container parent = getParent();
		if (parent instanceof JViewport && parent.getParent() instanceof JScrollPane) {
			return ((JScrollPane) parent.getParent()).getVerticalScrollBarPolicy()
					== ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER;
		}
		return false;
	}

	/**
	 * The cell height: the cell size plus a line for the name when names are shown.
	 */
	protected int getCellHeight() {
		int height = intPanelSize;
		if (bShowNames)
			height += getFontMetrics(getFont()).getHeight() + 2;
		return height;
	}

	public void addNotify() {
		super.addNotify();
		Container parent = getParent();
		if (parent != null) {
			parent.removeComponentListener(viewportListener);
			parent.addComponentListener(viewportListener);
		}
		updateTableLayout();
	}

	public void removeNotify() {
		Container parent = getParent();
		if (parent != null)
			parent.removeComponentListener(viewportListener);
		super.removeNotify();
	}

	public String getToolTipText(MouseEvent e) {
		if (!bNameToolTips)
			return null;
		Object obj = getValueAt(rowAtPoint(e.getPoint()), columnAtPoint(e.getPoint()));
		return (obj instanceof ImageData) ? ((ImageData) obj).getName() : null;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (pointToDrawLine == null)
			return;
		// The marker sits on the leading edge of the cell: its left edge, or its top edge when
		// the grid runs sideways (the next image is then below).
		Rectangle r = getCellRect(pointToDrawLine.y, pointToDrawLine.x, true);
		if (r.height == 0)
			r.height = getRowHeight();
		if (r.width == 0)
			r.width = intPanelSize;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(getForeground());
		g2.setStroke(new BasicStroke(3));
		if (tableModel.isHorizontal())
			g2.drawLine(r.x + 2, r.y + 1, r.x + r.width - 2, r.y + 1);
		else
			g2.drawLine(r.x + 1, r.y + 2, r.x + 1, r.y + r.height - 2);
		g2.dispose();
	}

	/**
	 * Only images in the selection are dragged; pressing an unselected image selects it alone
	 * first.
	 */
	public void dragGestureRecognized(DragGestureEvent dge) {
		Point p = dge.getDragOrigin();
		Object obj = getValueAt(rowAtPoint(p), columnAtPoint(p));
		if (obj == null)
			return;
		if (!selectedObjects.contains(obj)) {
			selectedObjects.clear();
			selectedObjects.add(obj);
			repaint();
		}
		ImageData[] images = getSelectedImages();
		if (images == null)
			return;
		bDragInProgress = true;
		ptDragStartingPt = p;
		try {
			dge.startDrag(DragSource.DefaultMoveDrop, new ImageArrayTransfer(images), this);
		} catch (InvalidDnDOperationException ex) {
			bDragInProgress = false;
			ptDragStartingPt = null;
			System.err.println("COULD NOT START THE LIGHT TABLE DRAG " + ex);
		}
	}

	public void dragEnter(DragSourceDragEvent dsde) {
	}

	public void dragOver(DragSourceDragEvent dsde) {
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

	public void dragExit(DragSourceEvent dse) {
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		bDragInProgress = false;
		ptDragStartingPt = null;
		addLine(null);
		repaint();
	}

	/**
	 * Shows the selected images full screen, or every image shown when none is selected.
	 */
	public void showSlideShow() {
		ImageData[] selected = getSelectedImages();
		List images = (selected != null) ? Arrays.asList(selected) : getAllImages();
		new SlideShow(images == null ? null : new ArrayList(images));
	}

	/**
	 * Whether a popup may be shown now.
	 */
	protected boolean allowPopup() {
		return true;
	}

	/**
	 * Shows the menu of createPopupMenu at the mouse.
	 */
	public void popup(MouseEvent e) {
		if (!allowPopup())
			return;
		JPopupMenu menu = createPopupMenu();
		if (menu != null)
			menu.show(e.getComponent(), e.getX(), e.getY());
		repaint();
	}

	/**
	 * The light table menu for the selection: edit, compare, slide show, groups, ranking and the
	 * trash. Items that need a selection are disabled without one.
	 */
	protected JPopupMenu createPopupMenu() {
		final ImageProject iProj = ImageMain.mainImageMain == null ? null : ImageMain.mainImageMain.getProject();
		final ImageData[] selected = getSelectedImages();
		final boolean hasSelection = (selected != null);
		JPopupMenu jpop = new JPopupMenu();

		JMenuItem jmItem = new JMenuItem("Edit Image");
		jmItem.setEnabled(hasSelection);
		jmItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				ImageMain.mainImageMain.editImage(selected[0]);
			}
		});
		jpop.add(jmItem);

		jmItem = new JMenuItem("Compare Image(s)");
		jmItem.setEnabled(hasSelection);
		jmItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				new ImageCompare(selected, iGroup);
			}
		});
		jpop.add(jmItem);

		jmItem = new JMenuItem("Slide Show");
		jmItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				showSlideShow();
			}
		});
		jpop.add(jmItem);

		if (iProj == null || iGroup == null)
			return jpop;

		jpop.addSeparator();
		if (iGroup.isTrash()) {
			final TrashGroup trash = (TrashGroup) iGroup;
			jmItem = new JMenuItem("Restore Image(s)");
			jmItem.setEnabled(hasSelection);
			jmItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					trash.restoreImages(selected);
				}
			});
			jpop.add(jmItem);
			jmItem = new JMenuItem("Empty Trash");
			jmItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					trash.emptyTrash();
				}
			});
			jpop.add(jmItem);
			return jpop;
		}

		// Groups the images can be added to: the project's own groups other than this one.
		JMenu addTo = new JMenu("Add to Group");
		Object[] groups = iProj.getGroups();
		for (int ct = 0; ct < groups.length; ct++) {
			final ImageGroup group = (ImageGroup) groups[ct];
			if (group.equals(iGroup))
				continue;
			jmItem = new JMenuItem(group.getGroupName());
			jmItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					group.addImages(selected);
				}
			});
			addTo.add(jmItem);
		}
		addTo.setEnabled(hasSelection && addTo.getItemCount() > 0);
		jpop.add(addTo);

		boolean ownGroup = false;
		for (int ct = 0; ct < groups.length; ct++) {
			if (iGroup.equals(groups[ct]) && !iGroup.isPermanent())
				ownGroup = true;
		}
		if (ownGroup) {
			jmItem = new JMenuItem("Remove from Group");
			jmItem.setEnabled(hasSelection);
			jmItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					iGroup.removeImages(selected);
				}
			});
			jpop.add(jmItem);
		}

		if (iProj.getRankedImageGroups().size() > 0) {
			JMenu ranking = iProj.createRankingMenu(this, iGroup, selected, true);
			ranking.setEnabled(hasSelection);
			jpop.add(ranking);
		}

		jpop.addSeparator();
		jmItem = new JMenuItem("Move to Trash");
		jmItem.setEnabled(hasSelection);
		jmItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				selectedObjects.clear();
				iProj.getTrash().addImages(selected);
			}
		});
		jpop.add(jmItem);
		return jpop;
	}

	/**
	 * The image index a drop at pt goes before: the cell's image, or the next one when the point
	 * lies in the cell's trailing half. Past the images, the end of the list.
	 */
	protected int getDropIndex(Point pt) {
		List list = tableModel.getList();
		int size = (list == null) ? 0 : list.size();
		int row = rowAtPoint(pt);
		int col = columnAtPoint(pt);
		if (row < 0 || col < 0)
			return size;
		int num = tableModel.getImageNum(row, col);
		Rectangle r = getCellRect(row, col, false);
		if (tableModel.isHorizontal() ? pt.y > r.y + r.height / 2 : pt.x > r.x + r.width / 2)
			num++;
		return Math.max(0, Math.min(num, size));
	}

	/**
	 * Moves the dropped images that belong to the list to the given index, through the group so
	 * its listeners hear of it. Returns false when nothing was moved.
	 */
	protected boolean moveImages(ArrayList dropped, int index) {
		List list = tableModel.getList();
		if (iGroup == null || list == null)
			return false;
		ArrayList moving = new ArrayList();
		Iterator itr = dropped.iterator();
		while (itr.hasNext()) {
			Object obj = itr.next();
			if (obj != null && list.contains(obj) && !moving.contains(obj))
				moving.add(obj);
		}
		if (moving.size() == 0)
			return false;
		// The neighbours are the nearest images on each side that are not being moved.
		ImageData prev = null;
		for (int ct = index - 1; ct >= 0 && prev == null; ct--) {
			if (!moving.contains(list.get(ct)))
				prev = (ImageData) list.get(ct);
		}
		ImageData next = null;
		for (int ct = index; ct < list.size() && next == null; ct++) {
			if (!moving.contains(list.get(ct)))
				next = (ImageData) list.get(ct);
		}
		iGroup.moveImages(moving, prev, next);
		return true;
	}

	/**
	 * Default drop listener: reorders the group and draws the marker while a drag hovers.
	 */
	private class LightTableDropListener implements ImageDataDropTarget.DnDListener {
		public void setImageList(ArrayList images, Point pt) {
			addLine(null);
			if (ptDragStartingPt != null && rowAtPoint(pt) == rowAtPoint(ptDragStartingPt)
					&& columnAtPoint(pt) == columnAtPoint(ptDragStartingPt)) {
				// Dropped where the drag started: nothing moves.
				repaint();
				return;
			}
			moveImages(images, getDropIndex(pt));
			repaint();
		}

		public void dragOverNotify(Point pt) {
			int num = getDropIndex(pt);
			Point p = new Point(tableModel.getCol(num), tableModel.getRow(num));
			if (!p.equals(pointToDrawLine)) {
				addLine(p);
				repaint();
			}
			// Scrolls when the pointer comes near the edge of the visible part.
			scrollRectToVisible(new Rectangle(pt.x - 20, pt.y - 20, 40, 40));
		}

		public void dragExitNotify() {
			addLine(null);
			repaint();
		}
	}

	/**
	 * Click selects one image, Shift extends the selection in list order from the first selected
	 * image, Control (Command on the Mac) toggles one image. Pressing a selected image keeps the
	 * selection, so a drag carries all of it; a plain release then narrows it to that image. A
	 * double click edits the image. Events may come from another component (a panel around the
	 * table), so points are converted to the table first.
	 */
	private class LightTableMouseListener extends MouseAdapter {
		private Object getImageAt(MouseEvent e) {
			Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), LightTable.this);
			if (!new Rectangle(getSize()).contains(p))
				return null;
			return getValueAt(rowAtPoint(p), columnAtPoint(p));
		}

		private boolean isToggle(MouseEvent e) {
			return SystemPreferences.isMac ? e.isMetaDown() : e.isControlDown();
		}

		public void mousePressed(MouseEvent e) {
			requestFocusInWindow();
			Object obj = getImageAt(e);
			if (e.isPopupTrigger()) {
				if (obj != null && !selectedObjects.contains(obj)) {
					selectedObjects.clear();
					selectedObjects.add(obj);
				}
				popup(e);
				return;
			}
			if (obj == null) {
				if (!e.isShiftDown() && !isToggle(e))
					selectedObjects.clear();
			} else if (e.isShiftDown() && selectedObjects.size() > 0) {
				List list = tableModel.getList();
				int first = list.indexOf(selectedObjects.get(0));
				int cur = list.indexOf(obj);
				if (first < 0)
					first = cur;
				ArrayList range = new ArrayList(list.subList(Math.min(first, cur), Math.max(first, cur) + 1));
				// The anchor stays first, so the next shift click extends from it again.
				range.remove(list.get(first));
				range.add(0, list.get(first));
				selectedObjects = range;
			} else if (isToggle(e)) {
				if (selectedObjects.contains(obj))
					selectedObjects.remove(obj);
				else
					selectedObjects.add(obj);
			} else if (!selectedObjects.contains(obj)) {
				selectedObjects.clear();
				selectedObjects.add(obj);
			}
			repaint();
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				popup(e);
				return;
			}
			if (e.isShiftDown() || isToggle(e) || e.isAltDown() || bDragInProgress)
				return;
			Object obj = getImageAt(e);
			if (obj != null && SwingUtilities.isLeftMouseButton(e)) {
				selectedObjects.clear();
				selectedObjects.add(obj);
				repaint();
			}
		}

		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() > 1 && SwingUtilities.isLeftMouseButton(e)) {
				Object obj = getImageAt(e);
				if (obj instanceof ImageData && ImageMain.mainImageMain != null)
					ImageMain.mainImageMain.editImage((ImageData) obj);
			}
		}
	}

	/**
	 * Model of the grid: image number num sits at row num / columns, column num % columns; in the
	 * sideways layout at row num % rows, column num / rows. Cells past the images hold null.
	 */
	public static class LightTableModel extends AbstractTableModel {
		private List list = null;
		/**
		 * Columns in the normal layout, rows in the sideways one; at least 1.
		 */
		private int lanes = 1;
		private boolean horizontal = false;

		public List getList() {
			return list;
		}

		public void setList(List list) {
			this.list = list;
			fireTableStructureChanged();
		}

		void setLayout(int lanes, boolean horizontal) {
			if (this.lanes != lanes || this.horizontal != horizontal) {
				this.lanes = lanes;
				this.horizontal = horizontal;
				fireTableStructureChanged();
			} else {
				fireTableDataChanged();
			}
		}

		public boolean isHorizontal() {
			return horizontal;
		}

		private int getSize() {
			return (list == null) ? 0 : list.size();
		}

		public int getRowCount() {
			if (horizontal)
				return Math.min(lanes, getSize());
			return (getSize() + lanes - 1) / lanes;
		}

		public int getColumnCount() {
			if (horizontal)
				return (getSize() + lanes - 1) / lanes;
			return lanes;
		}

		public Object getValueAt(int row, int col) {
			if (row < 0 || col < 0 || row >= getRowCount() || col >= getColumnCount())
				return null;
			int num = getImageNum(row, col);
			if (num < 0 || num >= getSize())
				return null;
			return list.get(num);
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}

		public int getImageNum(int row, int col) {
			return horizontal ? col * lanes + row : row * lanes + col;
		}

		public int getRow(int num) {
			return horizontal ? num % lanes : num / lanes;
		}

		public int getCol(int num) {
			return horizontal ? num / lanes : num % lanes;
		}
	}

	/**
	 * Paints one cell: the thumbnail centred (with a border and shadow when the preference asks),
	 * a highlight behind it when selected, and the name below when names are shown.
	 */
	private class ThumbRenderer extends JComponent implements TableCellRenderer {
		private ImageData iData = null;
		private boolean selected = false;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			iData = (value instanceof ImageData) ? (ImageData) value : null;
			selected = isSelected && iData != null;
			return this;
		}

		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(LightTable.this.getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
			if (iData == null)
				return;
			int box = intPanelSize - CELL_MARGIN;
			if (selected) {
				g2.setColor(getSelectionBackground());
				g2.fillRoundRect(1, 1, intPanelSize - 2, getHeight() - 2, 8, 8);
			}
			Image thumb = iData.getThumbImage();
			int w, h;
			if (thumb == null) {
				ImageIcon icon = SystemResources.getImageIcon("NoPreviewAvailable.gif");
				thumb = (icon == null) ? null : icon.getImage();
			}
			if (thumb != null) {
				w = thumb.getWidth(null);
				h = thumb.getHeight(null);
				// Fitted into the box, keeping the aspect ratio.
				double z = Math.min((double) box / Math.max(1, w), (double) box / Math.max(1, h));
				w = Math.max(1, (int) (w * z));
				h = Math.max(1, (int) (h * z));
				int x = (intPanelSize - w) / 2;
				int y = (intPanelSize - h) / 2;
				if (bShowShadow) {
					g2.setColor(new Color(0, 0, 0, 110));
					g2.fillRect(x + 3, y + 3, w, h);
				}
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2.drawImage(thumb, x, y, w, h, null);
				if (bShowShadow) {
					g2.setColor(Color.white);
					g2.drawRect(x - 1, y - 1, w + 1, h + 1);
				}
			}
			if (bShowNames) {
				String name = iData.getName();
				if (name == null)
					name = "";
				g2.setFont(LightTable.this.getFont());
				FontMetrics fm = g2.getFontMetrics();
				if (fm.stringWidth(name) > intPanelSize - 4) {
					while (name.length() > 0 && fm.stringWidth(name + "...") > intPanelSize - 4)
						name = name.substring(0, name.length() - 1);
					name = name + "...";
				}
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2.setColor(LightTable.this.getForeground());
				g2.drawString(name, (intPanelSize - fm.stringWidth(name)) / 2, intPanelSize + fm.getAscent());
			}
		}
	}
}
