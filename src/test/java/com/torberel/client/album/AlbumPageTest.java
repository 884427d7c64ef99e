package com.torberel.client.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ProjectImages;
import com.torberel.client.StartedProgram;
import com.torberel.client.TestLab;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An album page with project images in its openings, and the album light table. Runs the main
 * window, so it needs a display (Xvfb in CI).
 */
public class AlbumPageTest {

	private static StartedProgram program = null;
	private static ImageMain main = null;
	private static ImageProject project = null;

	@BeforeClass
	public static void openProject() throws Exception {
		program = new StartedProgram(new String[0]);
		main = program.main;
		project = ImageProject.createProject("AlbumTest", TestLab.install(), SystemPreferences.LOCAL_HOST, false);
		program.open(project);
	}

	@AfterClass
	public static void closeProject() throws Exception {
		if (program != null)
			program.stop();
	}

	/**
	 * A page of an 8 x 6 album drawn 400 x 300 with two 3 x 4 openings; the left one holds an
	 * image, the right one is empty.
	 */
	@Test
	public void albumPageRendersItsImagesInTheirOpenings() throws Exception {
		ImageData red = ProjectImages.importImage(project, "IMG_0001.JPG", Color.red);
		AlbumMatPage page = pageWithImageOnTheLeft(red);

		page.setSize(400, 300);
		page.setDoubleBuffered(false); // drawn straight into the image, not through a window buffer
		BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bi.createGraphics();
		page.paint(g2);
		g2.dispose();

		assertTrue(ProjectImages.near(Color.red, bi.getRGB(100, 150))); // left opening
		assertTrue(ProjectImages.near(Color.lightGray, bi.getRGB(300, 150))); // empty opening
		assertTrue(ProjectImages.near(Color.black, bi.getRGB(200, 20))); // the mat
		assertTrue(ProjectImages.near(Color.black, bi.getRGB(100, 40))); // above the opening
	}

	/**
	 * A double-click on a placed image opens it in Edit Image on the crop set of its opening.
	 */
	@Test
	public void doubleClickOnAPlacedImageEditsItOnItsCrop() throws Exception {
		ImageData green = ProjectImages.importImage(project, "IMG_0002.JPG", Color.green);
		final AlbumMatPage page = pageWithImageOnTheLeft(green);
		page.setSize(400, 300);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 100, 150,
						2, false, MouseEvent.BUTTON1));
			}
		});
		assertSame(main.getImageEditor(), main.getTabbedPane().getSelectedComponent());
		assertSame(green.getCropSet((Long) page.mapMatCropSets.get("1")), main.getImageEditor().getCurrentCropSet());
	}

	/** The image goes into the left opening as a saved page restores it: image, crop set, rectangle. */
	private static AlbumMatPage pageWithImageOnTheLeft(ImageData iData) throws Exception {
		Map layout = new HashMap();
		layout.put("1", opening("-2"));
		layout.put("2", opening("2"));
		BuildAlbum album = new BuildAlbum(main, null);
		album.albumCompany1 = AlbumCompany.getInstance();
		AlbumMatPage page = new AlbumMatPage(album, layout, "TwoUp", new Dimension(400, 300),
				new Dimension(0, 0), new Dimension(8, 6), Color.black);
		int order = project.getCurrentOrderNumber();
		CropSet cSet = iData.createCropSet(iData.getFirstCropSet(order), 3.0 / 4.0, false, 2, order);
		iData.addCropSet(cSet, false);
		page.addImageData("1", iData);
		page.mapMatCropSets.put("1", new Long(cSet.getId()));
		page.setImageDimensions(iData, "1", cSet);
		return page;
	}

	@Test
	public void lightTableClickShiftAndControlSelectImages() throws Exception {
		ImageData a = ProjectImages.importImage(project, "IMG_0011.JPG", Color.red);
		ImageData b = ProjectImages.importImage(project, "IMG_0012.JPG", Color.green);
		ImageData c = ProjectImages.importImage(project, "IMG_0013.JPG", Color.blue);
		JFrame frame = new JFrame();
		try {
			AlbumLightTablePanel panel = new AlbumLightTablePanel(frame);
			frame.getContentPane().add(panel);
			frame.setSize(600, 250);
			frame.validate();
			panel.setImageList(new ArrayList(Arrays.asList(new ImageData[] { a, b, c })));
			AlbumLightTable table = panel.lightTable;
			MouseListener listener = null;
			MouseListener[] listeners = table.getMouseListeners();
			for (int i = 0; i < listeners.length; i++) {
				if (listeners[i] instanceof AlbumLightTable.MyMouseListener) {
					listener = listeners[i];
				}
			}

			listener.mousePressed(event(table, MouseEvent.MOUSE_PRESSED, cellOf(table, a), 0));
			assertEquals(Arrays.asList(new ImageData[] { a }), Arrays.asList(table.getSelectedImages()));
			listener.mousePressed(event(table, MouseEvent.MOUSE_PRESSED, cellOf(table, c), InputEvent.SHIFT_DOWN_MASK));
			assertEquals(Arrays.asList(new ImageData[] { a, b, c }), Arrays.asList(table.getSelectedImages()));
			listener.mousePressed(event(table, MouseEvent.MOUSE_PRESSED, cellOf(table, b), InputEvent.CTRL_DOWN_MASK));
			assertEquals(Arrays.asList(new ImageData[] { a, c }), Arrays.asList(table.getSelectedImages()));
			// a plain release narrows the selection to the image under the pointer
			listener.mouseReleased(event(table, MouseEvent.MOUSE_RELEASED, cellOf(table, c), 0));
			assertEquals(Arrays.asList(new ImageData[] { c }), Arrays.asList(table.getSelectedImages()));

			panel.setImageList(new ArrayList());
			assertNull(table.getSelectedImages());
		} finally {
			frame.dispose();
		}
	}

	private static Map opening(String offsetX) {
		Map attrs = new HashMap();
		attrs.put("Width", "3");
		attrs.put("Height", "4");
		attrs.put("OffsetX", offsetX);
		attrs.put("OffsetY", "0");
		attrs.put("Shape", "Rectangle");
		return attrs;
	}

	private static Point cellOf(AlbumLightTable table, ImageData iData) {
		for (int row = 0; row < table.getRowCount(); row++) {
			for (int col = 0; col < table.getColumnCount(); col++) {
				if (table.getValueAt(row, col) == iData) {
					Rectangle r = table.getCellRect(row, col, true);
					return new Point((int) r.getCenterX(), (int) r.getCenterY());
				}
			}
		}
		throw new AssertionError(iData.getName() + " not shown");
	}

	private static MouseEvent event(AlbumLightTable table, int id, Point pt, int modifiers) {
		return new MouseEvent(table, id, System.currentTimeMillis(), modifiers, pt.x, pt.y, 1, false, MouseEvent.BUTTON1);
	}
}
