/*
 * Drives LightTable without showing a window. showGroup puts a table over a four-image group
 * inside a JScrollPane with a chosen viewport size and lays it out. press and click send made-up
 * press and release pairs straight to a mouse listener. The tests then read the grid, the painted
 * pixels, the selection order, drop indices and the group's order after moves. The two web album
 * subclasses get their clicks through the registered listener whose class name ends in
 * $MyMouseListener.
 */
package com.torberel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.LPGroup;
import com.torberel.client.webalbum.AvailableImagesLightTable;
import com.torberel.client.webalbum.SelectedImagesLightTable;
import com.torberel.utils.ImageData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JScrollPane;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LightTableTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each image is one solid colour, so a painted cell can be told apart from the others by a
	 * single pixel.
	 */
	private ImageData red, green, blue, yellow;
	private ImageGroup group;

	@Before
	public void importImages() throws Exception {
		File project = tmp.newFolder("project");
		red = ProjectImages.importImage(project, "RED.JPG", Color.red);
		green = ProjectImages.importImage(project, "GREEN.JPG", Color.green);
		blue = ProjectImages.importImage(project, "BLUE.JPG", Color.blue);
		yellow = ProjectImages.importImage(project, "YELLOW.JPG", Color.yellow);
		// The order red, green, blue, yellow is the list order that both the row-by-row and the
		// column-by-column layouts are checked against.
		group = new ImageGroup("Picks", null);
		group.addImages(new ImageData[] { red, green, blue, yellow });
	}

	/**
	 * A table showing the group in a scroll pane whose viewport is width x height.
	 */
	private LightTable showGroup(int vsbPolicy, int width, int height) {
		LightTable lt = new LightTable(new LightTableDisplay() {
			public LPGroup getCurrentGroup() {
				return group;
			}
		});
		JScrollPane scroll = new JScrollPane(lt, vsbPolicy, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The viewport size is set before updateTableLayout, which the tests show uses it to
		// choose the column and row counts.
		scroll.getViewport().setSize(width, height);
		lt.setGroup(group);
		lt.setImages(group.getImageDataList());
		lt.updateTableLayout();
		// Sizing the table to its preferred size gives it real bounds, so getCellRect, paint and a
		// click below the images all work.
		lt.setSize(lt.getPreferredSize());
		return lt;
	}

	/**
	 * The press carries BUTTON1_DOWN_MASK plus the modifiers, and the release carries only the
	 * modifiers, because the button is already up when a release arrives.
	 */
	private void press(LightTable lt, Point p, int modifiers) {
		lt.mouseListener.mousePressed(new MouseEvent(lt, MouseEvent.MOUSE_PRESSED, 0,
				modifiers | InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
		lt.mouseListener.mouseReleased(new MouseEvent(lt, MouseEvent.MOUSE_RELEASED, 0, modifiers, p.x, p.y, 1,
				false, MouseEvent.BUTTON1));
	}

	private Point centre(LightTable lt, int row, int col) {
		Rectangle r = lt.getCellRect(row, col, false);
		// Half of intPanelSize from the cell's corner puts the point inside the thumbnail and not
		// on the cell's edge.
		return new Point(r.x + lt.intPanelSize / 2, r.y + lt.intPanelSize / 2);
	}

	@Test
	public void showsTheThumbnailsOfTheProjectFolderInRowsThatFitTheViewport() {
		// A spare table supplies the cell size. A width of 2 cells plus 10 fits two columns but
		// not three, so four images make a 2x2 grid with red and green in row 0.
		int cell = new LightTable(null).intPanelSize;
		LightTable lt = showGroup(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 2 * cell + 10, 500);

		assertEquals(2, lt.getColumnCount());
		assertEquals(2, lt.getRowCount());
		assertEquals(red, lt.getValueAt(0, 0));
		assertEquals(green, lt.getValueAt(0, 1));
		assertEquals(blue, lt.getValueAt(1, 0));
		assertEquals(yellow, lt.getValueAt(1, 1));

		// Painting into an off-screen image lets the test read the pixel at each cell's centre.
		BufferedImage shot = new BufferedImage(lt.getWidth(), lt.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = shot.createGraphics();
		lt.paint(g);
		g.dispose();
		Point p = centre(lt, 0, 1);
		assertTrue(ProjectImages.near(Color.green, shot.getRGB(p.x, p.y)));
		p = centre(lt, 1, 0);
		assertTrue(ProjectImages.near(Color.blue, shot.getRGB(p.x, p.y)));
	}

	@Test
	public void sidewaysScrollPaneFillsColumnByColumn() {
		// With no vertical scroll bar and a viewport height of 2 cells plus 5, only two rows fit.
		// The table then fills downward column by column: red and green in column 0, blue in
		// column 1.
		LightTable lt = showGroup(JScrollPane.VERTICAL_SCROLLBAR_NEVER, 500, 2 * new LightTable(null).getCellHeight() + 5);

		assertEquals(2, lt.getRowCount());
		assertEquals(2, lt.getColumnCount());
		assertEquals(red, lt.getValueAt(0, 0));
		assertEquals(green, lt.getValueAt(1, 0));
		assertEquals(blue, lt.getValueAt(0, 1));
	}

	@Test
	public void selectionFollowsClicksAndIsNullWhenNothingIsSelected() {
		int cell = new LightTable(null).intPanelSize;
		LightTable lt = showGroup(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 2 * cell + 10, 500);
		// With nothing selected the result is null, not an empty array.
		assertNull(lt.getSelectedImages());

		press(lt, centre(lt, 0, 1), 0);
		assertArrayEquals(new ImageData[] { green }, lt.getSelectedImages());
		assertTrue(lt.isCellSelected(0, 1));
		assertFalse(lt.isCellSelected(0, 0));

		// Control toggles one image: it adds blue to give green, blue, and the next control-click
		// removes green, leaving blue.
		press(lt, centre(lt, 1, 0), InputEvent.CTRL_DOWN_MASK);
		assertArrayEquals(new ImageData[] { green, blue }, lt.getSelectedImages());
		press(lt, centre(lt, 0, 1), InputEvent.CTRL_DOWN_MASK);
		assertArrayEquals(new ImageData[] { blue }, lt.getSelectedImages());

		// Shift extends from the first selected image, in list order.
		press(lt, centre(lt, 0, 0), InputEvent.SHIFT_DOWN_MASK);
		// Blue stays first and the newly covered red and green follow in list order, so the array
		// keeps the earlier selection ahead of what the shift-click adds.
		assertArrayEquals(new ImageData[] { blue, red, green }, lt.getSelectedImages());

		// A click below the images clears the selection.
		press(lt, new Point(5, lt.getHeight() + 5), 0);
		assertNull(lt.getSelectedImages());

		// Select all returns the images in list order.
		lt.selectAllImages();
		assertArrayEquals(new ImageData[] { red, green, blue, yellow }, lt.getSelectedImages());
	}

	@Test
	public void showingAnotherListKeepsOnlyTheSelectedImagesItHolds() {
		int cell = new LightTable(null).intPanelSize;
		LightTable lt = showGroup(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 2 * cell + 10, 500);
		lt.selectAllImages();

		ImageGroup other = new ImageGroup("Other", null);
		other.addImages(new ImageData[] { yellow, green });
		lt.setGroup(other);
		lt.setImages(other.getImageDataList());
		// The old selection was all four. The images kept are the ones the other group holds, and
		// they stay in their old order (green, yellow), not the other group's order (yellow,
		// green).
		assertArrayEquals(new ImageData[] { green, yellow }, lt.getSelectedImages());

		// A null list clears both the shown images and the selection.
		lt.setImages(null);
		assertNull(lt.getSelectedImages());
		assertNull(lt.getAllImages());
	}

	@Test
	public void dropMovesTheDroppedImagesOfTheGroupToTheDropPoint() {
		int cell = new LightTable(null).intPanelSize;
		LightTable lt = showGroup(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 2 * cell + 10, 500);

		// Left half of the first cell: before red.
		Rectangle r = lt.getCellRect(0, 0, false);
		// A point 5 pixels inside the top-left corner lies in the left half of the first cell, so
		// the drop index is 0, before red.
		int index = lt.getDropIndex(new Point(r.x + 5, r.y + 5));
		assertEquals(0, index);
		// moveImages returns true when it moves anything; yellow goes from index 3 to index 0.
		assertTrue(lt.moveImages(new ArrayList(Arrays.asList(new Object[] { yellow })), index));
		assertEquals(Arrays.asList(new Object[] { yellow, red, green, blue }), group.getImageDataList());

		// Right half of the last cell: after the last image.
		r = lt.getCellRect(1, 1, false);
		// The right half of the last cell gives index 4, the list size, which means adding at the
		// end.
		index = lt.getDropIndex(new Point(r.x + r.width - 5, r.y + 5));
		assertEquals(4, index);
		// From yellow, red, green, blue, moving red and yellow to index 4 takes both out and puts
		// them at the end in the order given: green, blue, red, yellow.
		lt.moveImages(new ArrayList(Arrays.asList(new Object[] { red, yellow })), index);
		assertEquals(Arrays.asList(new Object[] { green, blue, red, yellow }), group.getImageDataList());

		// Images the table does not show are not taken in.
		group.remove(yellow);
		// Yellow is no longer in the group, so the move returns false and leaves the order as it
		// was.
		assertFalse(lt.moveImages(new ArrayList(Arrays.asList(new Object[] { yellow })), 0));
		assertEquals(Arrays.asList(new Object[] { green, blue, red }), group.getImageDataList());
	}

	@Test
	public void goToImageSelectsThatImageAlone() {
		int cell = new LightTable(null).intPanelSize;
		LightTable lt = showGroup(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 2 * cell + 10, 500);
		lt.selectAllImages();
		// goToImage replaces the whole selection with the one image.
		lt.goToImage(blue);
		assertArrayEquals(new ImageData[] { blue }, lt.getSelectedImages());
	}

	/**
	 * The web album's two tables: after a control-click on an image before the first selected
	 * one, a shift-click after them selects from the earliest selected image to the clicked one.
	 */
	@Test
	public void webAlbumShiftClickSpansFromTheEarliestSelectedImage() {
		// Both subclasses get the same layout and the same three clicks; the assertion message
		// names the class that fails.
		LightTable[] tables = { new AvailableImagesLightTable(null), new SelectedImagesLightTable(null) };
		for (int t = 0; t < tables.length; t++) {
			LightTable lt = tables[t];
			JScrollPane scroll = new JScrollPane(lt);
			scroll.getViewport().setSize(2 * lt.intPanelSize + 10, 500);
			lt.setGroup(group);
			lt.setImages(group.getImageDataList());
			lt.updateTableLayout();
			lt.setSize(lt.getPreferredSize());
			// Only listeners whose class name ends in $MyMouseListener get the clicks; other
			// listeners on the table are skipped.
			MouseListener[] ls = lt.getMouseListeners();
			for (int i = 0; i < ls.length; i++) {
				if (ls[i].getClass().getName().endsWith("$MyMouseListener")) {
					// Blue, then a control-click on red, gives a selection of blue and red. The
					// shift-click on yellow spans from red, the earliest in list order, to yellow,
					// so all four come back in list order.
					click(ls[i], lt, centre(lt, 1, 0), 0); // blue
					click(ls[i], lt, centre(lt, 0, 0), InputEvent.CTRL_DOWN_MASK); // red
					click(ls[i], lt, centre(lt, 1, 1), InputEvent.SHIFT_DOWN_MASK); // yellow
				}
			}
			assertArrayEquals(lt.getClass().getName(), new ImageData[] { red, green, blue, yellow }, lt.getSelectedImages());
		}
	}

	/**
	 * Sends the same press and release pair as press, but to the listener it is given.
	 */
	private void click(MouseListener l, LightTable lt, Point p, int modifiers) {
		l.mousePressed(new MouseEvent(lt, MouseEvent.MOUSE_PRESSED, 0, modifiers | InputEvent.BUTTON1_DOWN_MASK, p.x,
				p.y, 1, false, MouseEvent.BUTTON1));
		l.mouseReleased(new MouseEvent(lt, MouseEvent.MOUSE_RELEASED, 0, modifiers, p.x, p.y, 1, false,
				MouseEvent.BUTTON1));
	}
}
