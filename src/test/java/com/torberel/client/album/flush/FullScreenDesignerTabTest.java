package com.torberel.client.album.flush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageProject;
import com.torberel.client.ProjectImages;
import com.torberel.client.StartedProgram;
import com.torberel.client.TestLab;
import com.torberel.client.album.flush.prefs.DefaultSizeSetup;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Template Designer tab of the main window, in a session that never opens the designer
 * window (needs a display).
 */
public class FullScreenDesignerTabTest {

	private static StartedProgram program = null;
	private static ImageProject project = null;

	@BeforeClass
	public static void openProject() throws Exception {
		program = new StartedProgram(new String[0]);
		project = ImageProject.createProject("Designer Test", TestLab.install(), SystemPreferences.LOCAL_HOST, false);
		program.open(project);
	}

	@AfterClass
	public static void closeProject() throws Exception {
		if (program == null)
			return;
		DigitalCanvas dc = program.main.getFullScreenDesignerTab().getTemplateDesigner().getDigitalCanvas();
		if (dc != null)
			dc.setCanvasModified(false); // so closing the project asks nothing
		program.stop();
	}

	/**
	 * File > New Composite with no composite open, its dialog closed without creating: the
	 * designer stays without a canvas.
	 */
	@Test
	public void cancelledNewCompositeLeavesTheDesignerEmpty() throws Exception {
		final FullScreenDesignerTab tab = program.main.getFullScreenDesignerTab();
		tab.getTemplateDesigner().closeCanvas();
		final int closedBefore = program.closed.size();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				program.main.getTabbedPane().setSelectedComponent(tab);
				// the New Composite dialog is modal; the program's dialog closer shuts it
				program.main.actionPerformed(new ActionEvent(program.main, ActionEvent.ACTION_PERFORMED, "newcomposite"));
			}
		});
		assertEquals("New Composite", program.closed.get(closedBefore));
		assertNull(tab.getTemplateDesigner().getDigitalCanvas());
	}

	/**
	 * Save As Template from the tab: the template folder is written and the tab lists it at once.
	 */
	@Test
	public void templateSavedFromTheTabIsListedInTheTab() throws Exception {
		TemplateDesigner td = openNewComposite();
		int listed = td.getAllTemplatesGroup().getGroupList().size();
		File dir = td.saveAsTemplate(td.getDigitalCanvas(), "Mine", null, true);
		assertTrue(new File(dir, "template.xml").exists());
		assertEquals(listed + 1, td.getAllTemplatesGroup().getGroupList().size());
	}

	/**
	 * Black & White on an image in an image area, with a lab that has no such service: the
	 * composite saves with its image.
	 */
	@Test
	public void compositeWithABlackAndWhiteImageSaves() throws Exception {
		final FullScreenDesignerTab tab = program.main.getFullScreenDesignerTab();
		final TemplateDesigner td = openNewComposite();
		final ImageData red = ProjectImages.importImage(project, "IMG_0001.JPG", Color.red);
		final ImageArea area = ((Layer) td.getDigitalCanvas().getLayers().get(0)).getFirstImageArea();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				area.setImageData(red);
				tab.showEditImage(red, area.getCropSet(), area);
				tab.editImage1.bwToggle.doClick();
				tab.showTemplateDesign();
				td.saveCanvas();
			}
		});
		assertTrue(area.getCropSet().isBlackAndWhite());
		File xml = td.getDigitalCanvas().getCanvasXmlFile();
		assertEquals(red.getID(), XmlUtils.getNodeValue(XmlUtils.getDocument(xml).getDocumentElement(), "Image"));
	}

	/**
	 * The In Inches button with a layer selected: the layer keeps its place and size.
	 */
	@Test
	public void swappingTheUnitLeavesTheSelectedLayerInPlace() throws Exception {
		final TemplateDesigner td = openNewComposite();
		final Layer layer = (Layer) td.getDigitalCanvas().getLayers().get(0);
		final Rectangle2D[] before = new Rectangle2D[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				td.getDigitalCanvas().setSize(800, 600);
				td.getDigitalCanvas().addSelectedLayer(layer);
				td.updatedSelectedLayerPosition();
				before[0] = (Rectangle2D) layer.getLayerPosition().clone();
				td.actionPerformed(new ActionEvent(td, ActionEvent.ACTION_PERFORMED, "swapunitofmeasure"));
			}
		});
		assertEquals(before[0], layer.getLayerPosition());
	}

	/**
	 * A text layer's top left handle dragged below its bottom edge: the text keeps a size.
	 */
	@Test
	public void aTextCornerDraggedPastTheOppositeEdgeKeepsTheTextVisible() throws Exception {
		final TemplateDesigner td = openNewComposite();
		final DigitalCanvas dc = td.getDigitalCanvas();
		final TextLayer[] text = new TextLayer[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dc.setSize(800, 600);
				text[0] = new TextLayer(dc, dc.getNextLayerSequenceNum(),
						new Rectangle2D.Double(0.5, 0.6, 0.25, 0.125), project, Color.black, false);
				dc.addLayer(text[0]); // its top left corner at 400, 360
				td.setLayersLocked(false);
				dc.mousePressed(new MouseEvent(dc, MouseEvent.MOUSE_PRESSED, 0, 0, 400, 360, 1, false));
				text[0].mouseDragged(new MouseEvent(dc, MouseEvent.MOUSE_DRAGGED, 0, 0, 400, 550, 1, false));
				td.setLayersLocked(true);
			}
		});
		float size = text[0].getTextImage().getFontSize();
		assertTrue(String.valueOf(size), size > 0);
	}

	/**
	 * Designer Preferences > Default Size Setup: Set Default Size clicked before the template
	 * table has loaded. The wait cursor goes away again.
	 */
	@Test
	public void setDefaultSizeBeforeTheTableHasLoadedRestoresTheCursor() throws Exception {
		TemplateDesigner td = program.main.getFullScreenDesignerTab().getTemplateDesigner();
		DefaultSizeSetup setup = new DefaultSizeSetup(project.getAvailablePrintSizes(false),
				td.getAllTemplatesGroup().getGroupList());
		JDialog prefs = new JDialog();
		// while the tree lock is held the loading thread cannot add its table
		synchronized (setup.getTreeLock()) {
			setup.loadView(prefs);
			setup.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			for (Component c : ((Container) setup.getComponent(1)).getComponents())
				if (c instanceof JButton)
					((JButton) c).doClick();
			for (int i = 0; i < 100 && setup.getCursor().getType() != Cursor.DEFAULT_CURSOR; i++)
				Thread.sleep(50);
		}
		prefs.dispose();
		assertEquals(Cursor.DEFAULT_CURSOR, setup.getCursor().getType());
	}

	/** A blank composite open in the tab, as File > New Composite leaves it. */
	private static TemplateDesigner openNewComposite() throws Exception {
		final TemplateDesigner td = program.main.getFullScreenDesignerTab().getTemplateDesigner();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				td.closeCanvas();
				td.setCanvas(new DigitalCanvas(project, td));
			}
		});
		return td;
	}
}
