package com.torberel.client.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static com.torberel.client.webalbum.StorefrontStandInTest.press;
import static com.torberel.client.webalbum.StorefrontStandInTest.waitForDialog;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ProjectImages;
import com.torberel.client.StartedProgram;
import com.torberel.client.TestLab;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.invocation.Invocation;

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
		program = new StartedProgram(new String[] { "Generate Composite Pages" });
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

	/** A custom-shaped 3 x 4 opening in the middle of an 8 x 6 page drawn 400 x 300 fills its 150 x 200 place. */
	@Test
	public void customOpeningLiesWhereItsOffsetPutsIt() throws Exception {
		GeneralPath outline = new GeneralPath(new Rectangle(10, 10, 20, 20));
		Map attrs = opening("0");
		attrs.put("Shape", "Custom");
		attrs.put("File", outline);
		Map layout = new HashMap();
		layout.put("1", attrs);
		BuildAlbum album = new BuildAlbum(main, null);
		album.albumCompany1 = AlbumCompany.getInstance();
		AlbumMatPage page = new AlbumMatPage(album, layout, "Custom", new Dimension(400, 300), new Dimension(0, 0),
				new Dimension(8, 6), Color.black);
		assertEquals(new Rectangle(125, 50, 150, 200), ((Shape) page.getMapLayout().get("1")).getBounds());
	}

	/** Shift-click between a selection made right to left (click d, control-click a) keeps it. */
	@Test
	public void lightTableShiftClickInsideABackwardSelection() throws Exception {
		ImageData[] im = images("IMG_004", 4);
		JFrame frame = new JFrame();
		try {
			AlbumLightTablePanel panel = new AlbumLightTablePanel(frame);
			frame.getContentPane().add(panel);
			frame.setSize(600, 250);
			frame.validate();
			panel.setImageList(new ArrayList(Arrays.asList(im)));
			AlbumLightTable table = panel.lightTable;
			MouseListener listener = null;
			MouseListener[] listeners = table.getMouseListeners();
			for (int i = 0; i < listeners.length; i++) {
				if (listeners[i] instanceof AlbumLightTable.MyMouseListener) {
					listener = listeners[i];
				}
			}
			listener.mousePressed(event(table, MouseEvent.MOUSE_PRESSED, cellOf(table, im[3]), 0));
			listener.mousePressed(event(table, MouseEvent.MOUSE_PRESSED, cellOf(table, im[0]), InputEvent.CTRL_DOWN_MASK));
			listener.mousePressed(event(table, MouseEvent.MOUSE_PRESSED, cellOf(table, im[2]), InputEvent.SHIFT_DOWN_MASK));
			assertEquals(new HashSet(Arrays.asList(new ImageData[] { im[3], im[0] })),
					new HashSet(Arrays.asList(table.getSelectedImages())));
		} finally {
			frame.dispose();
		}
	}

	/** Thumbnails asked for on a white background have a white page around the mat's openings. */
	@Test
	public void thumbnailsOnAWhiteBackgroundAreWhite() throws Exception {
		newAlbum("23", "Thumbnail Album");
		BufferedImage bi = new GenerateAlbumThumbnails(100, main.getAlbumMain().getBuildAlbum(), true, false).generateImage(1);
		assertTrue(ProjectImages.near(Color.white, bi.getRGB(5, 5)));
	}

	/**
	 * View > Composite Generator on an album whose side 2 was cleared (Clear Side) makes pages 1 to
	 * 3 whole, the cleared side as an empty page.
	 */
	@Test
	public void compositeGeneratorMakesAClearedSideAsAnEmptyPage() throws Exception {
		ImageData[] im = images("IMG_002", 7);
		final List sides = newAlbum("21", "Cleared Album");
		layOut((AlbumMatPage) sides.get(1), "M2", new ImageData[] { im[0], im[1] });
		layOut((AlbumMatPage) sides.get(2), "M2", new ImageData[] { im[2], im[3] });
		layOut((AlbumMatPage) sides.get(3), "M3", new ImageData[] { im[4], im[5], im[6] });
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((AlbumMatPage) sides.get(2)).clearMatLayout();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						new AlbumCompositeGenerator(main, project, main.getAlbumMain().getBuildAlbum());
					}
				});
			}
		});
		assertTrue(press(waitForDialog("Generate Composite Pages"), "Generate Pages"));
		for (int i = 0; i < 600 && !program.closed.contains("Success") && !program.closed.contains("Error Generating Composites"); i++)
			Thread.sleep(100);
		assertTrue(program.closed.toString(), program.closed.contains("Success"));
	}

	/**
	 * The Album Structure printout numbers the openings of a 2- and a 3-opening mat, and the Image
	 * List under each number names the image that its opening holds.
	 */
	@Test
	public void albumStructureNumbersEachOpeningWithTheImageItHolds() throws Exception {
		ImageData[] im = images("IMG_003", 5);
		List sides = newAlbum("22", "Structure Album");
		layOut((AlbumMatPage) sides.get(1), "M2", new ImageData[] { im[0], im[1] });
		layOut((AlbumMatPage) sides.get(2), "M3", new ImageData[] { im[2], im[3], im[4] });
		AlbumStructureExport export = new AlbumStructureExport(main.getAlbumMain().getBuildAlbum(), AlbumStructureExport.SMALL,
				false, true, false, 72, null);
		final Graphics2D paper = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB).createGraphics();
		Graphics2D g2 = mock(Graphics2D.class, i -> i.getMethod().invoke(paper, i.getArguments()));
		for (int p = 0; p < export.getNumberOfPages(); p++)
			export.print(g2, export.getPageFormat(p), p);

		// each number is drawn after its opening's outline: 1 and 2 on the first mat, 3 to 5 on the
		// second; the images went into the openings from left to right
		Map numberedLeftToRight = new TreeMap();
		List imageList = new ArrayList();
		Shape opening = null;
		for (Invocation i : mockingDetails(g2).getInvocations()) {
			String text = "drawString".equals(i.getMethod().getName()) ? i.getArgument(0).toString() : "";
			if ("draw".equals(i.getMethod().getName()))
				opening = (Shape) i.getArgument(0);
			else if (text.matches("\\d"))
				numberedLeftToRight.put(Double.valueOf((text.compareTo("3") < 0 ? 0 : 1000) + opening.getBounds2D().getX()), text);
			else if (text.matches("\\d+\\. .*"))
				imageList.add(text.substring(text.indexOf(' ') + 1));
		}
		List named = new ArrayList();
		for (Object number : numberedLeftToRight.values())
			named.add(imageList.get(Integer.parseInt((String) number) - 1));
		assertEquals(Arrays.asList(new String[] { "IMG_0031.jpg", "IMG_0032.jpg", "IMG_0033.jpg", "IMG_0034.jpg", "IMG_0035.jpg" }), named);
	}

	/** An album opened from its preferences file alone has its cover and its 6 saved sides. */
	@Test
	public void albumOpenedFromItsPreferencesFileHasItsSides() throws Exception {
		newAlbum("24", "Reopened Album");
		final BuildAlbum[] album = new BuildAlbum[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				album[0] = new BuildAlbum(main, AlbumFiling.getAlbumPrefFile(project, "24"));
			}
		});
		assertEquals(7, album[0].getMatList().size());
	}

	/**
	 * A drop whose data is lost while a page image is dragged (the Mac case) falls back to the
	 * image Build Album marked as dragged: dropped on opening 2 of its own side, it moves there.
	 */
	@Test
	public void aPageImageDropWithoutItsDataMovesTheDraggedImage() throws Exception {
		ImageData[] im = images("IMG_005", 1);
		final AlbumMatPage side = (AlbumMatPage) newAlbum("25", "Drop Album").get(1);
		layOut(side, "M2", im);
		final String layoutID = "PlainAlbums_Classic_S10x10_M2";
		final BuildAlbum album = main.getAlbumMain().getBuildAlbum();
		final boolean[] completed = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				album.setPageImageDragged(true, side.strMatID, im[0].getID());
				Rectangle r = ((Shape) side.getMapLayout().get(layoutID + "_2")).getBounds();
				try {
					side.getDropTarget().drop(new DropTargetDropEvent(side.getDropTarget().getDropTargetContext(),
							new Point((int) r.getCenterX(), (int) r.getCenterY()), DnDConstants.ACTION_MOVE,
							DnDConstants.ACTION_COPY_OR_MOVE) {
						public boolean isDataFlavorSupported(DataFlavor df) {
							return true;
						}

						public Transferable getTransferable() {
							return null;
						}

						public void acceptDrop(int dropAction) {
						}

						public void dropComplete(boolean success) {
							completed[0] = success;
						}
					});
				} finally {
					album.setPageImageDragged(false, null, null);
				}
			}
		});
		assertTrue(completed[0]);
		assertSame(im[0], side.mapMatImageData.get(layoutID + "_2"));
		assertNull(side.mapMatImageData.get(layoutID + "_1"));
	}

	private static ImageData[] images(String prefix, int n) throws Exception {
		ImageData[] im = new ImageData[n];
		for (int i = 0; i < n; i++)
			im[i] = ProjectImages.importImage(project, prefix + (i + 1) + ".jpg", Color.gray);
		return im;
	}

	/** File > New Album: a Plain Albums 10 x 10 album of 6 sides, open in the Album Builder; its mats. */
	private static List newAlbum(final String id, final String name) throws Exception {
		File companies = SystemPreferences.getAlbumCompaniesProgramDirectory();
		FileUtils.copyDirectory(new File("stubs/standin/data/updates/updates/albums/PlainAlbums.zip/Plain Albums"),
				new File(companies, "Plain Albums"));
		new MatInformation(companies.getAbsolutePath());
		final Map prefs = new HashMap();
		String[] keys = { "AlbumID", id, "AlbumNameID", name, "AlbumCompanyID", "PlainAlbums", "AlbumDirectory",
				"Plain Albums", "AlbumSizeID", "PlainAlbums_Classic_S10x10", "inital_num_pages", "6" };
		for (int i = 0; i < keys.length; i += 2)
			prefs.put(keys[i], keys[i + 1]);
		prefs.put("OrderNumber", Integer.valueOf(project.getCurrentOrderNumber()));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				AlbumFiling.addAlbum(id, name, project);
				AlbumFiling.saveAlbumPrefs(project, name, prefs);
				main.getAlbumMain().startBuildAlbum(prefs, null);
				// as Correlate Print Sizes remembers it for the 3-opening mat's openings
				main.getAlbumMain().getBuildAlbum().getMapSizeCorrelations().put("2.5x3.5", "4x6");
			}
		});
		return main.getAlbumMain().getBuildAlbum().getMatList();
	}

	/** Select Page Layout picks the mat, then each image is dropped on opening 1, 2, ... in turn. */
	private static void layOut(final AlbumMatPage side, final String mat, final ImageData[] images) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				String layoutID = "PlainAlbums_Classic_S10x10_" + mat;
				side.resetMatLayout(side.getBuildAlbum().getMatLayout(layoutID), layoutID);
				for (int i = 0; i < images.length; i++) {
					Rectangle r = ((Shape) side.getMapLayout().get(layoutID + "_" + (i + 1))).getBounds();
					side.setAlbumImageDropped(images[i], new Point((int) r.getCenterX(), (int) r.getCenterY()), null, null);
				}
			}
		});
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
