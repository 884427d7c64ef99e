/*
 * Builds composites on a DigitalCanvas inside a TemplateDesigner and checks how layers and dropped
 * images behave. Most tests build or load a 10 × 8 inch canvas, often from a template.xml written
 * into a temporary folder, and put project images into layer image areas by drops or setters. They
 * then check the result after saving and reopening, after swapping layouts, after undo, or after
 * mouse drags in the designer tab. All tests share one started program and one project, so each
 * test imports its images under its own file names.
 */
package com.torberel.client.album.flush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ProjectImages;
import com.torberel.client.StartedProgram;
import com.torberel.client.TestLab;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * A composite made in the designer from a template folder, with real project images dropped into
 * its image areas: it saves its template.xml, reopens with the same layers and renders them.
 * Runs the main window, so it needs a display (Xvfb in CI).
 */
public class CompositeFromTemplateTest {

	/**
	 * JUnit gives each test a fresh temporary folder and deletes it afterwards, so two tests can
	 * each create a folder named "One Up".
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static StartedProgram program = null;
	private static ImageMain main = null;
	private static ImageProject project = null;

	@BeforeClass
	public static void openProject() throws Exception {
		// Started with no arguments, unlike the other dialog tests.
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

	@Test
	public void compositeFromATemplateSavesAndReopensWithTheSameLayers() throws Exception {
		ImageData red = ProjectImages.importImage(project, "IMG_0001.JPG", Color.red);
		ImageData blue = ProjectImages.importImage(project, "IMG_0002.JPG", Color.blue);

		// a template folder: two image openings side by side and a lab guide down the middle
		File templateDir = tmp.newFolder("Two Up");
		// The template is 10 × 8 with openings at x 0.05 and 0.55, each 0.4 wide and 0.8 tall,
		// leaving a gap from 0.45 to 0.55 under the guide line at 0.5.
		File templateXml = new File(templateDir, "template.xml");
		DigitalCanvasTest.write(templateXml, "<DigitalTemplate><CanvasVersion>1.5</CanvasVersion><Description>Two Up</Description>"
				+ "<TemplateWidth>10</TemplateWidth><TemplateHeight>8</TemplateHeight>"
				+ "<GuideLine><Orientation>1</Orientation><Position>0.5</Position><GuideLineType>1</GuideLineType></GuideLine>"
				+ layer(0, 0.05, 0.1, 0.4, 0.8) + layer(1, 0.55, 0.1, 0.4, 0.8) + "</DigitalTemplate>");
		DigitalCanvasTest.write(new File(templateDir, "description.txt"), "Two Up\r\n1.25\r\n2\r\n\r\n");

		TemplateDesigner td = TemplateDesigner.getRenderingInstance(main, new Dimension(600, 600));
		DigitalCanvas dc = DigitalCanvas.getRenderingInstance(project, td, 10, 8, 72);
		td.setCanvas(dc);
		// Set before the layout is applied; the reopened canvas must still carry this description.
		dc.setDescription("Smith Wedding");
		dc.setCanvasLayout(XmlUtils.getDocument(templateXml));
		assertEquals("Two Up", dc.getParentTemplateName());
		assertEquals(2, dc.getLayers().size());

		// drops: each image goes into the opening under the drop point
		ArrayList drop = new ArrayList();
		drop.add(red);
		// At 72 pixels per inch the canvas is 720 × 576. The point (180, 288) falls inside the
		// left opening's span of 36 to 324 pixels, and (540, 288) inside the right opening's span
		// of 396 to 684.
		dc.setImageList(drop, new Point(180, 288));
		// The same list is reused with its one element replaced, so each drop carries a single
		// image.
		drop.set(0, blue);
		dc.setImageList(drop, new Point(540, 288));
		assertSame(red, layer(dc, 0).getFirstImageArea().getImageData());
		assertSame(blue, layer(dc, 1).getFirstImageArea().getImageData());
		assertTrue(dc.isCanvasModified());
		// The test expects a drop to write the canvas XML file, which the reopen below reads.
		assertTrue(dc.getCanvasXmlFile().exists());

		// Reopened 500 pixels wide; the 10:8 aspect gives 500 × 8 / 10 = 400 pixels high.
		DigitalCanvas reopened = new DigitalCanvas(td, project, dc.getCanvasXmlFile(), 500, true);
		assertEquals("Smith Wedding", reopened.getDescription());
		assertEquals("Two Up", reopened.getParentTemplateName());
		assertEquals(dc.getLayers().size(), reopened.getLayers().size());
		for (int i = 0; i < dc.getLayers().size(); i++) {
			Rectangle2D expected = layer(dc, i).getLayerPercentagePosition();
			Rectangle2D actual = layer(reopened, i).getLayerPercentagePosition();
			assertEquals(expected.getX(), actual.getX(), 0.001);
			assertEquals(expected.getWidth(), actual.getWidth(), 0.001);
			ImageArea was = layer(dc, i).getFirstImageArea();
			ImageArea is = layer(reopened, i).getFirstImageArea();
			// The same ImageData instance must come back, and the crop set id must match, not just
			// an equal copy.
			assertSame(was.getImageData(), is.getImageData());
			assertEquals(was.getCropSet().getId(), is.getCropSet().getId());
		}
		assertEquals(500, reopened.getWidth());
		assertEquals(400, reopened.getHeight());

		BufferedImage bi = reopened.generateLowResImage();
		assertEquals(500, bi.getWidth());
		// Sampling at 500 wide: x 125 lies in the left layer (25 to 225), x 375 in the right (275
		// to 475), and x 250 in the gap between them, which is expected to be white.
		assertTrue(ProjectImages.near(Color.red, bi.getRGB(125, 200)));
		assertTrue(ProjectImages.near(Color.blue, bi.getRGB(375, 200)));
		assertTrue(ProjectImages.near(Color.white, bi.getRGB(250, 200)));
		assertFalse(reopened.isGeneratingLowRes());
	}

	@Test
	public void swappingTheLayoutMovesTheImagesIntoTheNewOpeningsInOrder() throws Exception {
		ImageData red = ProjectImages.importImage(project, "IMG_0005.JPG", Color.red);
		ImageData blue = ProjectImages.importImage(project, "IMG_0006.JPG", Color.blue);
		File oneUp = new File(tmp.newFolder("One Up"), "template.xml");
		DigitalCanvasTest.write(oneUp, "<DigitalTemplate><TemplateWidth>10</TemplateWidth><TemplateHeight>8</TemplateHeight>"
				+ layer(0, 0.25, 0.25, 0.5, 0.5) + "</DigitalTemplate>");
		TemplateDesigner td = TemplateDesigner.getRenderingInstance(main, new Dimension(600, 600));
		DigitalCanvas dc = DigitalCanvas.getRenderingInstance(project, td, 10, 8, 72);
		// The rendering instance starts with a layer at index 0; it is removed so that the two
		// layers added next are indexes 0 and 1.
		dc.removeLayer(layer(dc, 0), false);
		dc.addLayer(new Rectangle2D.Double(0.05, 0.1, 0.4, 0.8), Color.gray);
		dc.addLayer(new Rectangle2D.Double(0.55, 0.1, 0.4, 0.8), Color.gray);
		layer(dc, 0).getFirstImageArea().setImageData(red);
		layer(dc, 1).getFirstImageArea().setImageData(blue);
		long blueCrop = layer(dc, 1).getFirstImageArea().getCropSet().getId();

		// The new layout has one opening. The first image moves into it, and the left-over blue
		// image loses the crop set its area used.
		dc.setCanvasLayout(XmlUtils.getDocument(oneUp));

		assertEquals(1, dc.getLayers().size());
		assertEquals(0.25, layer(dc, 0).getLayerPercentagePosition().getX(), 0.001);
		assertSame(red, layer(dc, 0).getFirstImageArea().getImageData());
		assertNull(blue.getCropSet(new Long(blueCrop))); // the image left over is taken out
		// The canvas width still reads 10 after the swap, matching the new template's
		// TemplateWidth.
		assertEquals(10.0, dc.getCanvasWidth(), 0);
	}

	@Test
	public void dropOutsideEveryImageAreaChangesNothing() throws Exception {
		ImageData green = ProjectImages.importImage(project, "IMG_0003.JPG", Color.green);
		TemplateDesigner td = TemplateDesigner.getRenderingInstance(main, new Dimension(600, 600));
		DigitalCanvas dc = DigitalCanvas.getRenderingInstance(project, td, 10, 8, 72);
		dc.removeLayer(layer(dc, 0), false);
		dc.addLayer(new Rectangle2D.Double(0.5, 0.5, 0.25, 0.25), Color.gray);
		// The flag is cleared first, so the assert below shows that the missed drop did not set
		// it.
		dc.setCanvasModified(false);

		ArrayList drop = new ArrayList();
		drop.add(green);
		// At 72 pixels per inch the layer starts at (360, 288), so (10, 10) lies outside every
		// image area.
		dc.setImageList(drop, new Point(10, 10));
		assertNull(layer(dc, 0).getFirstImageArea().getImageData());
		assertFalse(dc.isCanvasModified());
	}

	@Test
	public void undoPutsBackTheSizeLayersAndImagesOfTheSavedState() throws Exception {
		ImageData red = ProjectImages.importImage(project, "IMG_0004.JPG", Color.red);
		TemplateDesigner td = TemplateDesigner.getRenderingInstance(main, new Dimension(600, 600));
		DigitalCanvas dc = DigitalCanvas.getRenderingInstance(project, td, 10, 8, 72);
		// Added after the starting layer, so it becomes index 1.
		dc.addLayer(new Rectangle2D.Double(0.5, 0.25, 0.25, 0.5), Color.gray);
		layer(dc, 1).getFirstImageArea().setImageData(red);
		long cropId = layer(dc, 1).getFirstImageArea().getCropSet().getId();
		// Snapshot taken before the layer is removed and the width changed; undo must restore
		// exactly this state.
		Document saved = dc.toXML(true, true);
		final ArrayList reset = new ArrayList();
		dc.addLayersUpdatedListener(new DigitalCanvas.LayersUpdated() {
			public void layerAdded(Layer l) {
			}

			public void layerRemoved(Layer l) {
			}

			public void resetLayers(ArrayList layers) {
				reset.add(layers);
			}

			public void updateLayersSequence(ArrayList layers) {
			}

			public void layersSelected(ArrayList layers) {
			}
		});

		dc.removeLayer(layer(dc, 1));
		dc.setCanvasWidth(12);
		// The listener must get exactly one resetLayers call, and its argument must be the
		// canvas's own layer list.
		dc.undo(saved);

		assertEquals(10.0, dc.getCanvasWidth(), 0);
		assertEquals(2, dc.getLayers().size());
		assertEquals(0.5, layer(dc, 1).getLayerPercentagePosition().getX(), 0.001);
		assertSame(red, layer(dc, 1).getFirstImageArea().getImageData());
		assertEquals(cropId, layer(dc, 1).getFirstImageArea().getCropSet().getId());
		assertEquals(1, reset.size());
		assertSame(dc.getLayers(), reset.get(0));
	}

	/**
	 * In the designer tab: a layer dragged 20 pixels right, then a layer drawn with the add-layer
	 * tool; each step is saved and undone in turn.
	 */
	@Test
	public void layersDraggedAndDrawnInTheDesignerAreSavedAndUndone() throws Exception {
		final File templateXml = new File(tmp.newFolder("One Up"), "template.xml");
		DigitalCanvasTest.write(templateXml, "<DigitalTemplate><CanvasVersion>1.5</CanvasVersion><TemplateWidth>10</TemplateWidth>"
				+ "<TemplateHeight>8</TemplateHeight>" + layer(0, 0.1, 0.2, 0.3, 0.25) + "</DigitalTemplate>");
		// Uses the designer in the full-screen tab rather than a rendering instance, so mouse
		// events go through the live canvas.
		final TemplateDesigner td = main.getFullScreenDesignerTab().getTemplateDesigner();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				main.getTabbedPane().setSelectedComponent(main.getFullScreenDesignerTab());
				td.setCanvas(templateXml);
				// Layers are unlocked so that a press and drag on a layer moves it.
				td.setLayersLocked(false);
			}
		});
		final DigitalCanvas dc = td.getDigitalCanvas();
		try {
			// Canvas pixel size is read once, after loading, to place the drawn layer at fractions
			// of the canvas.
			final int w = dc.getWidth();
			final int h = dc.getHeight();
			final double startX = layer(dc, 0).getLayerPosition().getX();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					Rectangle2D r = layer(dc, 0).getLayerPosition();
					// Presses at the layer's centre and drags 20 pixels right; the check allows 1
					// pixel of rounding.
					drag(dc, new Point((int) r.getCenterX(), (int) r.getCenterY()), 20, 0);
				}
			});
			assertEquals(startX + 20, layer(dc, 0).getLayerPosition().getX(), 1);
			assertTrue(dc.isCanvasModified());

			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					td.setAddingLayer(true);
					// Drags from 60 % to 80 % of each side, so the new layer should start at x 0.6
					// and be 0.2 tall. The tool is expected to turn itself off after one layer.
					drag(dc, new Point(w * 6 / 10, h * 6 / 10), w / 5, h / 5);
				}
			});
			assertFalse(td.addingLayer());
			assertEquals(2, dc.getLayers().size());
			Rectangle2D drawn = layer(dc, 1).getLayerPercentagePosition();
			assertEquals(0.6, drawn.getX(), 0.01);
			assertEquals(0.2, drawn.getHeight(), 0.01);

			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// The first undo removes the drawn layer and the second reverses the drag;
					// each must report that it undid something.
					assertTrue(td.undo());
					assertEquals(1, dc.getLayers().size());
					assertTrue(td.undo());
				}
			});
			assertEquals(startX, layer(dc, 0).getLayerPosition().getX(), 1);
		} finally {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// The modified flag is cleared so that closeCanvas sees no unsaved change,
					// even when an assert above has failed.
					dc.setCanvasModified(false);
					td.closeCanvas();
				}
			});
		}
	}

	/**
	 * Sends press, one drag step and release, all with the same timestamp. The press and drag
	 * carry BUTTON1_DOWN_MASK; the release carries no modifiers.
	 */
	private static void drag(DigitalCanvas dc, Point from, int dx, int dy) {
		long t = System.currentTimeMillis();
		dc.dispatchEvent(new MouseEvent(dc, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, from.x, from.y,
				1, false, MouseEvent.BUTTON1));
		dc.dispatchEvent(new MouseEvent(dc, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, from.x + dx,
				from.y + dy, 0, false, MouseEvent.BUTTON1));
		dc.dispatchEvent(new MouseEvent(dc, MouseEvent.MOUSE_RELEASED, t, 0, from.x + dx, from.y + dy, 1, false,
				MouseEvent.BUTTON1));
	}

	private static Layer layer(DigitalCanvas dc, int i) {
		return (Layer) dc.getLayers().get(i);
	}

	private static String layer(int seq, double x, double y, double w, double h) {
		// MaxX and MaxY are written as x + w and y + h. The image area spans the whole layer (0,
		// 0, 1, 1) with an empty Image element, so a drop can fill it.
		return "<Layer><LayerType>type-layer</LayerType><X>" + x + "</X><Y>" + y + "</Y><Width>" + w
				+ "</Width><Height>" + h + "</Height><MaxX>" + (x + w) + "</MaxX><MaxY>" + (y + h) + "</MaxY>"
				+ "<ColorR>128</ColorR><ColorG>128</ColorG><ColorB>128</ColorB><ColorA>255</ColorA>"
				+ "<Opacity>1.0</Opacity><Sequence>" + seq + "</Sequence>"
				+ "<ImageArea><ImageX>0</ImageX><ImageY>0</ImageY><ImageWidth>1</ImageWidth><ImageHeight>1</ImageHeight>"
				+ "<ImageAreaShape><ShapeType>rectangle</ShapeType></ImageAreaShape>"
				+ "<Border ColorR=\"0\" ColorG=\"0\" ColorB=\"0\">0.0</Border><Image/><HoldsImage>true</HoldsImage>"
				+ "</ImageArea></Layer>";
	}
}
