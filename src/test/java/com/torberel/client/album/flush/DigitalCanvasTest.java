/*
 * Writes template.xml, and for some tests description.txt and empty image files, into JUnit
 * temporary folders. It opens them as DigitalCanvas objects owned by a rendering TemplateDesigner
 * and checks sizing, layer lists, guides, snap points, alignment, path lookup and save-then-reload
 * results. The layer helper builds each layer element of the XML. twoLayerCanvas gives most tests
 * the same 400 x 320 starting canvas, with known pixel boxes they can compute against. Snap-point
 * rows are read as left x, top y, right x, bottom y, which is how the guide and edge assertions
 * index them.
 */
package com.torberel.client.album.flush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The canvas as offscreen designers use it, on composite folders in a temporary directory and
 * without project images.
 */
public class DigitalCanvasTest {

	/**
	 * Gives each test fresh directories that are removed afterwards, so fixed folder names such as
	 * "1188000000000" or "comp" never meet leftovers from another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Replaced before every test, so a custom-guides switch turned on in one test is not carried
	 * to the next through this field.
	 */
	private TemplateDesigner td;

	@Before
	public void makeDesigner() {
		// Passes null as the first argument and a 600 x 600 size; the tests use the designer only
		// as the canvases' owner and for enableCustomGuides.
		td = TemplateDesigner.getRenderingInstance(null, new Dimension(600, 600));
	}

	/**
	 * A folder written before canvases carried a version: positions are rounded to whole pixels,
	 * ColorA is ignored, and description.txt names the composite and its lab.
	 */
	@Test
	public void existingCompositeFolderOpensAndSavesInTheCurrentFormat() throws Exception {
		// The folder name is what getCanvasId must return further down.
		File dir = tmp.newFolder("1188000000000");
		File xml = new File(dir, "template.xml");
		// Without a CanvasVersion element the canvas reports version 1.0. The first layer uses an
		// unrounded x of 0.1234 and ColorA 10, and the second is wrapped in a ClientOnlyLayer
		// element.
		write(xml, "<DigitalTemplate><Description>Old Name</Description><TemplateWidth>10</TemplateWidth>"
				+ "<TemplateHeight>8</TemplateHeight><ImageDataID>IMG_9.comp</ImageDataID>"
				+ "<GuideLine><Orientation>0</Orientation><Position>0.25</Position></GuideLine>"
				+ layer("Layer", 0, 0.1234, 0.2, 0.5, 0.25, 10)
				+ layer("ClientOnlyLayer", 1, 0, 0, 1, 0.1, 10) + "</DigitalTemplate>");
		// Lines for the name, the ratio, the image count and the lab, with CRLF endings; the name
		// and the lab are what the flagged constructor is checked to take.
		write(new File(dir, "description.txt"), "Beach\r\n1.25\r\n1\r\nLAB77\r\n");
		// An empty file is enough for the assertion that the canvas finds its low-res image in its
		// own folder.
		write(new File(dir, "lowRes.jpg"), "");

		// The final true makes the description come from description.txt, not from the XML
		// Description element.
		DigitalCanvas dc = new DigitalCanvas(td, null, xml, 500, true);
		assertEquals(10.0, dc.getCanvasWidth(), 0);
		// Width 500 and a 10 x 8 ratio give a height of 500 * 8 / 10 = 400.
		assertEquals(new Dimension(500, 400), dc.getSize());
		assertEquals(1.0, dc.getCanvasVersionValue(), 0);
		assertEquals("Beach", dc.getDescription());
		assertTrue(dc.isLabsTemplate());
		assertEquals("IMG_9.comp", dc.getImageDataID());
		assertEquals("1188000000000", dc.getCanvasId());
		assertEquals(new File(dir, "lowRes.jpg"), dc.getLowResImageFile());
		// getLayers holds both layers, and the client-only list holds just the second.
		assertEquals(2, dc.getLayers().size());
		assertEquals(1, dc.getClientOnlyLayers().size());
		Layer first = (Layer) dc.getLayers().get(0);
		assertEquals(62.0, first.getLayerPosition().getX(), 0.0001); // 0.1234 * 500 rounded
		// ColorA 10 in this unversioned file is ignored, so the colour stays opaque.
		assertEquals(255, first.getColor().getAlpha());
		// Guides appear among the snap points only while custom guides are enabled; see the
		// snap-point test.
		td.enableCustomGuides(true);
		assertEquals(100, dc.getSnapPoints(first)[1][1]); // the guide at y 0.25 of 400

		// without the flag the XML names the composite
		assertEquals("Old Name", new DigitalCanvas(td, null, xml, 500).getDescription());

		// Saving writes the current format. The reload must show CANVAS_VERSION while keeping the
		// rounded position, the image data ID and the lab flag.
		dc.saveCanvas();
		DigitalCanvas again = new DigitalCanvas(td, null, xml, 500, true);
		assertEquals(DigitalCanvas.CANVAS_VERSION, again.getCanvasVersionValue(), 0);
		assertEquals(2, again.getLayers().size());
		assertEquals(1, again.getClientOnlyLayers().size());
		assertEquals(62.0, ((Layer) again.getLayers().get(0)).getLayerPosition().getX(), 0.0001);
		assertEquals("IMG_9.comp", again.getImageDataID());
		assertTrue(again.isLabsTemplate());
	}

	@Test
	public void rotatingTheLayoutSwapsTheCanvasAndTurnsLayersAndGuides() throws Exception {
		DigitalCanvas dc = twoLayerCanvas();
		dc.addGuideLine(new GuideLine(dc, GuideLine.HORIZONTAL, 80, GuideLine.TYPE_USER_DEFINED)); // y 0.25 of 320

		// Turns the 400 x 320 canvas clockwise, so inches and pixels swap to 8 x 10 and 320 x 400.
		dc.rotateLayout90();

		assertEquals(8.0, dc.getCanvasWidth(), 0);
		assertEquals(10.0, dc.getCanvasHeight(), 0);
		assertEquals(new Dimension(320, 400), dc.getSize());
		Rectangle2D r = ((Layer) dc.getLayers().get(0)).getLayerPercentagePosition();
		// (0.1, 0.2, 0.3, 0.25) turns clockwise to (1 - 0.2 - 0.25, 0.1, 0.25, 0.3)
		assertEquals(0.55, r.getX(), 0.01);
		// The new y is the old x, 0.1.
		assertEquals(0.1, r.getY(), 0.01);
		// The new width is the old height, 0.25.
		assertEquals(0.25, r.getWidth(), 0.01);
		td.enableCustomGuides(true);
		// Row 0 is the other layer and row 1 is the guide. The horizontal guide at 0.25 of the
		// height turns to a vertical one at x = 1 - 0.25 = 0.75 of 320, which is 240.
		int[] guide = dc.getSnapPoints((Layer) dc.getLayers().get(0))[1];
		assertEquals(240, guide[0]); // now vertical at x 0.75 of 320
		assertEquals(240, guide[2]);
		// A rotation counts as an unsaved change.
		assertTrue(dc.isCanvasModified());
	}

	@Test
	public void alignAndNudgeMoveTheSelectedLayers() throws Exception {
		DigitalCanvas dc = twoLayerCanvas();
		Layer a = (Layer) dc.getLayers().get(0);
		Layer b = (Layer) dc.getLayers().get(1);
		// a starts at (40, 64, 120, 80) and b at (240, 32, 120, 80) in pixels.
		dc.selectAllLayers();

		dc.alignSelectedLayers(0); // left edges to the leftmost
		assertEquals(40.0, b.getLayerPosition().getX(), 0.5);
		// b's bottom at 112 moves to a's bottom at 64 + 80 = 144.
		dc.alignSelectedLayers(3); // bottom edges to the lowest
		assertEquals(a.getLayerPosition().getMaxY(), b.getLayerPosition().getMaxY(), 0.5);
		assertEquals(144.0, a.getLayerPosition().getMaxY(), 0.5);

		// Leaves only a selected, so the nudges below must not move b.
		dc.removeSelectedLayer(b);
		// As the numbers below show, true gives a 10-pixel step (x 40 to 50) and false a 1-pixel
		// step (y 64 to 63).
		dc.nudgeLayersRight(true);
		dc.nudgeLayersUp(false);
		assertEquals(50.0, a.getLayerPosition().getX(), 0.5);
		assertEquals(63.0, a.getLayerPosition().getY(), 0.5);
		assertEquals(40.0, b.getLayerPosition().getX(), 0.5);
	}

	@Test
	public void snapPointsAreTheOtherLayersTheShownGuidesAndTheCanvasEdges() throws Exception {
		DigitalCanvas dc = twoLayerCanvas();
		Layer a = (Layer) dc.getLayers().get(0);
		dc.addGuideLine(new GuideLine(dc, GuideLine.VERTICAL, 200, GuideLine.TYPE_USER_DEFINED));

		// With guides off, the rows are the other layer (left x 240 = 0.6 * 400) and the canvas
		// (right x 400).
		int[][] rows = dc.getSnapPoints(a);
		assertEquals(2, rows.length); // the other layer and the canvas
		assertEquals(240, rows[0][0]);
		assertEquals(400, rows[1][2]);

		td.enableCustomGuides(true);
		// With guides on, the vertical guide at x 200 sits between them as row 1, with equal left
		// and right x.
		rows = dc.getSnapPoints(a);
		assertEquals(3, rows.length);
		assertEquals(200, rows[1][0]);
		assertEquals(200, rows[1][2]);
	}

	@Test
	public void attributeFilesResolveInTheCanvasFolderOrItsMasks() throws Exception {
		File dir = tmp.newFolder("comp");
		File masks = new File(dir, "Masks");
		masks.mkdirs();
		// HR_1_mask exists only in the canvas folder, and oval.jpg only under Masks.
		write(new File(dir, "HR_1_mask"), "");
		write(new File(masks, "oval.jpg"), "");
		write(new File(dir, "template.xml"), "<DigitalTemplate><TemplateWidth>4</TemplateWidth>"
				+ "<TemplateHeight>4</TemplateHeight></DigitalTemplate>");
		DigitalCanvas dc = new DigitalCanvas(td, null, new File(dir, "template.xml"), 100);

		// A path from another computer resolves by its file name: first in the canvas folder, then
		// in Masks. heart.jpg exists nowhere but its path names a Masks parent, so it lands under
		// Masks; HR_2 exists nowhere and has no Masks parent, so it lands in the canvas folder.
		assertEquals(new File(dir, "HR_1_mask"), dc.getAttributeFileFromRootDir("/other/pc/1/HR_1_mask"));
		assertEquals(new File(masks, "oval.jpg"), dc.getAttributeFileFromRootDir("C:/old/oval.jpg"));
		assertEquals(new File(masks, "heart.jpg"), dc.getAttributeFileFromRootDir("/old/Masks/heart.jpg"));
		assertEquals(new File(dir, "HR_2"), dc.getAttributeFileFromRootDir("/old/HR_2"));
	}

	@Test
	public void descriptionFileGivesTheThumbNameRatioImageCountAndLab() throws Exception {
		File dir = tmp.newFolder("tpl");
		DigitalCanvas dc = twoLayerCanvas();
		// The last argument true adds a client-only layer, which the image count below must leave
		// out.
		dc.addLayer(new Layer(dc, 2, new Rectangle2D.Double(0, 0, 1, 0.1), null, Color.gray, true));
		dc.setDescription("Two Up");
		// Written to a separate folder, which the thumb then reads as a template folder.
		dc.writeDescriptionFile(new File(dir, "description.txt"));

		DigitalTemplateThumb thumb = new DigitalTemplateThumb(dir);
		assertEquals("Two Up", thumb.getTemplateName());
		// The ratio comes from the 10 x 8 canvas: 10 / 8 = 1.25.
		assertEquals(1.25, thumb.getAspectRatio(), 0);
		assertEquals(2, thumb.getNumImages()); // the client-only layer holds no client image
		assertFalse(thumb.isLabsTemplate());
	}

	@Test
	public void aGuideKeepsItsStoredPlaceWhenSavedFromASmallCanvas() throws Exception {
		File dir = tmp.newFolder("guides");
		File xml = new File(dir, "template.xml");
		write(xml, "<DigitalTemplate><CanvasVersion>1.5</CanvasVersion><TemplateWidth>10</TemplateWidth>"
				+ "<TemplateHeight>8</TemplateHeight>"
				+ "<GuideLine><Orientation>1</Orientation><Position>0.3333</Position></GuideLine></DigitalTemplate>");

		// A position recomputed from the whole pixel 33 of 100 would read 0.33, so the check shows
		// the stored 0.3333 is written back as it was read.
		new DigitalCanvas(td, null, xml, 100).saveCanvas(); // 0.3333 of 100 is 33.33 pixels

		String saved = new String(java.nio.file.Files.readAllBytes(xml.toPath()), "UTF-8");
		// The saved text is the failure message, so a failing run shows what was written.
		assertTrue(saved, saved.contains("<Position>0.3333</Position>"));
	}

	@Test
	public void aResizedPathFillsTheNewArea() throws Exception {
		ImageAreaShape s = new ImageAreaShape(new java.awt.geom.GeneralPath(new Rectangle2D.Double(10, 10, 20, 20)), null);

		// The 20 x 20 path at (10, 10) must be both scaled and moved to fill 40 x 40 at the origin
		// exactly.
		Rectangle2D b = s.resizeShape(new Rectangle2D.Double(0, 0, 40, 40)).getBounds2D();

		assertEquals(new Rectangle2D.Double(0, 0, 40, 40), b);
	}

	@Test
	public void aFrameWithoutAStoredHighResSizeIsSaved() throws Exception {
		File dir = tmp.newFolder("frame");
		File xml = new File(dir, "template.xml");
		// frame.png is never written, so the frame layer names an image file that does not exist.
		write(xml, "<DigitalTemplate><TemplateWidth>10</TemplateWidth><TemplateHeight>8</TemplateHeight>"
				+ "<Layer><LayerType>type-frame</LayerType><X>0</X><Y>0</Y><Width>1</Width><Height>1</Height>"
				+ "<ColorR>0</ColorR><ColorG>0</ColorG><ColorB>0</ColorB><Opacity>1.0</Opacity><Sequence>0</Sequence>"
				+ "<FrameImageArea><Image>" + new File(dir, "frame.png").getAbsolutePath() + "</Image><ImageX>0</ImageX>"
				+ "<ImageY>0</ImageY><ImageWidth>1</ImageWidth><ImageHeight>1</ImageHeight></FrameImageArea></Layer>"
				+ "</DigitalTemplate>");

		new DigitalCanvas(td, null, xml, 500).saveCanvas();

		// Reopening must give the current version and a FrameLayer again, so the save completed.
		DigitalCanvas again = new DigitalCanvas(td, null, xml, 500);
		assertEquals(DigitalCanvas.CANVAS_VERSION, again.getCanvasVersionValue(), 0);
		assertTrue(again.getLayers().get(0) instanceof FrameLayer);
	}

	/** A 10 x 8 inch canvas drawn at 40 dpi (400 x 320) with two plain layers. */
	private DigitalCanvas twoLayerCanvas() throws Exception {
		// An unnamed folder, so a test may call this alongside its own named folders.
		File dir = tmp.newFolder();
		File xml = new File(dir, "template.xml");
		write(xml, "<DigitalTemplate><CanvasVersion>1.5</CanvasVersion><TemplateWidth>10</TemplateWidth>"
				+ "<TemplateHeight>8</TemplateHeight>" + layer("Layer", 0, 0.1, 0.2, 0.3, 0.25, 255)
				+ layer("Layer", 1, 0.6, 0.1, 0.3, 0.25, 255) + "</DigitalTemplate>");
		// 10 x 8 inches at 40 per inch gives 400 x 320 pixels. The layers become (40, 64, 120, 80)
		// and (240, 32, 120, 80).
		return DigitalCanvas.getRenderingInstance(xml, td, 10, 8, 40);
	}

	/**
	 * Builds one layer element named tag, of type-layer, with a fixed colour of 200, 0, 0. Its
	 * single image area covers the whole layer and has an empty Image. The doubles are written by
	 * Java string concatenation, so 0 becomes "0.0".
	 */
	private static String layer(String tag, int seq, double x, double y, double w, double h, int alpha) {
		return "<" + tag + "><LayerType>type-layer</LayerType><X>" + x + "</X><Y>" + y + "</Y><Width>" + w
				+ "</Width><Height>" + h + "</Height><ColorR>200</ColorR><ColorG>0</ColorG><ColorB>0</ColorB>"
				+ "<ColorA>" + alpha + "</ColorA><Opacity>1.0</Opacity><Sequence>" + seq + "</Sequence>"
				+ "<ImageArea><ImageX>0</ImageX><ImageY>0</ImageY><ImageWidth>1</ImageWidth><ImageHeight>1</ImageHeight>"
				+ "<Image/></ImageArea></" + tag + ">";
	}

	static void write(File f, String s) throws Exception {
		// FileWriter uses the platform default charset, which is enough for the ASCII XML here.
		Writer w = new FileWriter(f);
		try {
			w.write(s);
		} finally {
			// Closes even when the write throws, so the test folder can still be deleted.
			w.close();
		}
	}

}
