package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.client.registration.TempHome;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.ImageServices;
import com.torberel.utils.order.Service;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Edit Image tab on a project made in a temporary home (see TempHome): a 400x300 image
 * imported into the project folder, a lab with 4x6 and 5x7 prints.
 */
public class ImageEditorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The editor draws the image of the project folder with its crop mask, and a crop mask
	 * dragged smaller with the mouse is written to the image's data file.
	 */
	@Test
	public void showsTheProjectImageAndSavesACropDraggedOnIt() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), ShowAndCrop.class);
	}

	public static class ShowAndCrop implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(new String[0]);
			try {
				return showAndCrop(program);
			} finally {
				program.stop();
			}
		}

		private Object showAndCrop(StartedProgram program) throws Exception {
			ImageProject p = createProject();
			final ImageData iData = importImage(p, "RED.JPG");
			final ImageEditor editor = showInEditor(program, p, iData);

			final BufferedImage shot = paintPane(editor);
			int w = shot.getWidth(), h = shot.getHeight();
			assertEquals(4.0 / 3.0, (double) w / h, 0.02);
			assertTrue(ProjectImages.near(Color.red, shot.getRGB(w / 2, h / 2)));
			// the crop mask, the whole image at first, is outlined in green
			assertTrue(ProjectImages.near(Color.green, shot.getRGB(w / 2, 0)));

			final CropSet cSet = editor.getCurrentCropSet();
			assertEquals(0.0, cSet.getX(), 0.01);
			assertEquals(1.0, cSet.getWidth(), 0.01);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// drag the top left corner to a quarter of the image
					Component pane = editor.getImagePane();
					int x = pane.getWidth() / 4, y = pane.getHeight() / 4;
					pane.dispatchEvent(mouse(pane, MouseEvent.MOUSE_PRESSED, 1, 1));
					pane.dispatchEvent(mouse(pane, MouseEvent.MOUSE_DRAGGED, x, y));
					pane.dispatchEvent(mouse(pane, MouseEvent.MOUSE_RELEASED, x, y));
				}
			});
			assertSame(cSet, editor.getCurrentCropSet());
			assertEquals(0.25, cSet.getX(), 0.02);
			assertEquals(0.25, cSet.getY(), 0.02);
			assertEquals(0.75, cSet.getWidth(), 0.02);

			ImageData saved = new ImageData(XmlUtils.getDocument(iData.getDataFile()).getDocumentElement(), p);
			ArrayList sets = saved.getCropSets(p.getOrder());
			assertEquals(1, sets.size());
			Rectangle2D r = ((CropSet) sets.get(0)).getCropSetLocation();
			assertEquals(cSet.getId(), ((CropSet) sets.get(0)).getId());
			assertEquals(0.25, r.getX(), 0.02);
			assertEquals(0.75, r.getHeight(), 0.02);
			return null;
		}
	}

	/**
	 * A quantity typed for a size turns the crop mask to the size's shape. A size of another
	 * shape ordered from a mask that already has prints gets a new crop mask of its own (the
	 * default "create automatically" preference), and both orders are saved in the order file.
	 */
	@Test
	public void sizeOfAnotherShapeGetsANewCropMask() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), OrderTwoShapes.class);
	}

	public static class OrderTwoShapes implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(new String[0]);
			try {
				return orderTwoShapes(program);
			} finally {
				program.stop();
			}
		}

		private Object orderTwoShapes(StartedProgram program) throws Exception {
			final ImageProject p = createProject();
			final ImageData iData = importImage(p, "RED.JPG");
			final ImageEditor editor = showInEditor(program, p, iData);
			final CropSet first = editor.getCurrentCropSet();

			typeQuantity(editor, "4x6", "2");
			assertSame(first, editor.getCurrentCropSet());
			assertEquals(1.5, first.getCropSetAspectRatio(iData.getHighResSize()), 0.01);

			typeQuantity(editor, "5x7", "1");
			CropSet second = editor.getCurrentCropSet();
			assertNotSame(first, second);
			assertEquals(1.4, second.getCropSetAspectRatio(iData.getHighResSize()), 0.01);
			assertEquals(2, iData.getCropSets(p.getOrder()).size());

			Order order = p.getOrder();
			assertEquals(2, order.getQty(iData, first, size(p, "4x6")));
			assertEquals(0, order.getQty(iData, first, size(p, "5x7")));
			assertEquals(1, order.getQty(iData, second, size(p, "5x7")));

			// a quantity that is not a whole number changes nothing
			typeQuantity(editor, "5x7", "x");
			assertEquals(1, order.getQty(iData, second, size(p, "5x7")));

			Order reread = new Order(p.getOrderFile(order.getOrderNumber()), p);
			assertEquals(2, reread.getImageSizeQty(iData, size(p, "4x6")));
			assertEquals(1, reread.getImageSizeQty(iData, size(p, "5x7")));
			return null;
		}
	}

	/**
	 * Delete on the Edit Image tab puts the image shown in the trash and shows the next one.
	 */
	@Test
	public void deletedImageGoesToTheTrashAndTheNextIsShown() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), DeleteImage.class);
	}

	public static class DeleteImage implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(new String[0]);
			try {
				ImageProject p = createProject();
				final ImageData first = importImage(p, "A.JPG");
				ImageData second = importImage(p, "B.JPG");
				final ImageEditor editor = showInEditor(program, p, first);
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						editor.deletePressed();
					}
				});
				for (int i = 0; i < 50 && editor.getImageData() == first; i++)
					Thread.sleep(100);
				assertTrue(first.isTrash());
				assertTrue(p.getTrash().contains(first));
				assertSame(second, editor.getImageData());
				assertEquals(1, editor.getImageNav().getImageList().size());
			} finally {
				program.stop();
			}
			return null;
		}
	}

	/**
	 * The Batch Order tool run again on the same size sets the quantity of the batch mask the
	 * first run made, rather than adding a second mask with more prints.
	 */
	@Test
	public void batchOrderRunAgainUpdatesItsBatchMask() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), BatchAgain.class);
	}

	public static class BatchAgain implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(new String[] { "Batch Order", "No Size Selected" });
			try {
				ImageProject p = createProject();
				ImageData iData = importImage(p, "RED.JPG");
				showInEditor(program, p, iData);
				batchOrder(program, "4x6", 2);
				batchOrder(program, "4x6", 3);
				assertEquals(1, iData.getCropSets(p.getOrder(), CropSet.PARENT_PROOF).size());
				assertEquals(3, p.getOrder().getImageSizeQty(iData, size(p, "4x6")));
			} finally {
				program.stop();
			}
			return null;
		}
	}

	/**
	 * A quantity of 0 in the Batch Order tool removes the batch orders and their batch mask, as
	 * the tool's FAQ says.
	 */
	@Test
	public void batchOrderOfZeroRemovesTheBatchOrders() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), BatchZero.class);
	}

	public static class BatchZero implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(new String[] { "Batch Order", "No Size Selected", "Remove Batch Orders" });
			try {
				ImageProject p = createProject();
				ImageData iData = importImage(p, "RED.JPG");
				showInEditor(program, p, iData);
				batchOrder(program, "4x6", 2);
				batchOrder(program, "4x6", 0);
				assertEquals(0, p.getOrder().getImageSizeQty(iData, size(p, "4x6")));
				assertEquals(0, iData.getCropSets(p.getOrder(), CropSet.PARENT_PROOF).size());
			} finally {
				program.stop();
			}
			return null;
		}
	}

	/**
	 * With print-level services on, a crop-level service saved from the Services dialog opens
	 * selected again, so Save & Close without changes keeps it.
	 */
	@Test
	public void cropLevelServiceSurvivesASecondSaveOnPrintLevel() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), SaveServicesTwice.class);
	}

	public static class SaveServicesTwice implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(new String[0]);
			try {
				ImageProject p = createProject();
				ImageData iData = importImage(p, "RED.JPG");
				ImageEditor editor = showInEditor(program, p, iData);
				Document doc = XmlUtils.getDocument(new File(SystemPreferences.getLabLiteLabsDirectory(), TestLab.ID + ".lab"));
				Element root = doc.getDocumentElement();
				add(root, "bw-id", "BW");
				add(root, "sepia-id", "SE");
				Element service = add(root, LabPrintLab.IMAGE_SERVICE, "");
				add(service, Service.ID, "R1");
				add(service, Service.DESCRIPTION, "Retouch");
				add(service, Service.OFFERED_ON_CROP_LEVEL, "true");
				LabPrintLab lab = new LabPrintLab(doc);
				CropSet cSet = editor.getCurrentCropSet();
				saveServices(program, lab, iData, cSet, p.getOrder(), true);
				assertEquals("R1", p.getOrder().getPrintLevelServices(iData.getID(), String.valueOf(cSet.getId()), "46"));
				saveServices(program, lab, iData, cSet, p.getOrder(), false);
				assertEquals("R1", p.getOrder().getPrintLevelServices(iData.getID(), String.valueOf(cSet.getId()), "46"));
			} finally {
				program.stop();
			}
			return null;
		}

		private static Element add(Element parent, String tag, String text) {
			Element e = parent.getOwnerDocument().createElement(tag);
			e.appendChild(parent.getOwnerDocument().createTextNode(text));
			parent.appendChild(e);
			return e;
		}

		private static void saveServices(final StartedProgram program, final LabPrintLab lab, final ImageData iData, final CropSet cSet,
				final Order order, boolean pressService) throws Exception {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					new ImageServices(lab, program.main, iData, cSet, order);
				}
			});
			JDialog dialog = ProjectDialogsTest.waitForDialog("Services");
			if (pressService)
				ProjectDialogsTest.click(dialog, "*Retouch");
			ProjectDialogsTest.click(dialog, "Save & Close");
			for (int i = 0; i < 50 && dialog.isShowing(); i++)
				Thread.sleep(100);
		}
	}

	static ImageProject createProject() throws Exception {
		return ImageProject.createProject("Editor Test", TestLab.install(), SystemPreferences.LOCAL_HOST, false);
	}

	/**
	 * A 400x300 red JPEG imported into the project folder and added to the project.
	 */
	static ImageData importImage(ImageProject p, String name) throws Exception {
		ImageData iData = ProjectImages.importImage(p.getProjectDir(), name, Color.red);
		iData.iProj = p;
		p.addImage(iData);
		return iData;
	}

	/**
	 * Opens the project in the main window and the image in its Edit Image tab, and waits until
	 * the low-res image has loaded.
	 */
	static ImageEditor showInEditor(final StartedProgram program, ImageProject p, final ImageData iData) throws Exception {
		program.open(p);
		final ImageEditor[] editor = new ImageEditor[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				program.main.editImage(iData);
				editor[0] = program.main.getImageEditor();
			}
		});
		// the loader hands the image back through the event queue
		for (int i = 0; i < 100 && !ProjectImages.near(Color.red, paintPane(editor[0]).getRGB(20, 20)); i++) {
			Thread.sleep(100);
		}
		return editor[0];
	}

	static BufferedImage paintPane(final ImageEditor editor) throws Exception {
		final BufferedImage[] shot = new BufferedImage[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				double[] dim = editor.getImagePane().getCurrentImageDimDouble();
				shot[0] = new BufferedImage(Math.max((int) dim[0], 1), Math.max((int) dim[1], 1), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = shot[0].createGraphics();
				editor.getImagePane().paint(g);
				g.dispose();
			}
		});
		return shot[0];
	}

	static void typeQuantity(final ImageEditor editor, final String size, final String qty) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Component[] cs = editor.getOrderDisplay().getComponents();
				for (int i = 0; i < cs.length; i++) {
					if (cs[i] instanceof JLabel && size.equals(((JLabel) cs[i]).getText())) {
						JTextField field = (JTextField) ((JLabel) cs[i]).getLabelFor();
						field.setText(qty);
						field.postActionEvent();
						return;
					}
				}
				throw new AssertionError("no quantity field for " + size);
			}
		});
	}

	/**
	 * Order > Batch Order for all images: the size and quantity chosen, Generate pressed, the
	 * questions on removing (quantity 0) and on the missing square size answered OK, and the tool
	 * closed once it is done.
	 */
	static void batchOrder(final StartedProgram program, final String size, final long qty) throws Exception {
		final int done = Collections.frequency(program.closed, "Success!");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JMenu menu = program.main.getJMenuBar().getMenu(0);
				for (int m = 0; !"Order".equals(menu.getText()); m++)
					menu = program.main.getJMenuBar().getMenu(m);
				for (int i = 0; i < menu.getItemCount(); i++)
					if (menu.getItem(i) != null && "Batch Order".equals(menu.getItem(i).getText()))
						menu.getItem(i).doClick();
			}
		});
		final JDialog tool = ProjectDialogsTest.waitForDialog("Batch Order");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Iterator it = components(tool).iterator(); it.hasNext();) {
					Component c = (Component) it.next();
					if (c instanceof JFormattedTextField)
						((JFormattedTextField) c).setValue(Long.valueOf(qty));
					for (int i = 0; c instanceof JComboBox && i < ((JComboBox) c).getItemCount(); i++)
						if (size.equals(String.valueOf(((JComboBox) c).getItemAt(i))))
							((JComboBox) c).setSelectedIndex(i);
				}
			}
		});
		ProjectDialogsTest.click(tool, "<html><strong>Generate Batch order</strong></html>");
		if (qty == 0)
			ProjectDialogsTest.click(ProjectDialogsTest.waitForDialog("Remove Batch Orders"), "OK");
		ProjectDialogsTest.click(ProjectDialogsTest.waitForDialog("No Size Selected"), "OK");
		for (int i = 0; i < 100 && Collections.frequency(program.closed, "Success!") == done; i++)
			Thread.sleep(100);
		ProjectDialogsTest.click(tool, "Close");
		for (int i = 0; i < 50 && tool.isShowing(); i++)
			Thread.sleep(100);
	}

	static List components(Container c) {
		List list = new ArrayList(Arrays.asList(c.getComponents()));
		for (int i = 0; i < list.size(); i++)
			if (list.get(i) instanceof Container)
				list.addAll(Arrays.asList(((Container) list.get(i)).getComponents()));
		return list;
	}

	static ImageSize size(ImageProject p, String description) {
		ArrayList sizes = p.getAvailablePrintSizes(true);
		for (int i = 0; i < sizes.size(); i++) {
			if (description.equals(((ImageSize) sizes.get(i)).getDescription()))
				return (ImageSize) sizes.get(i);
		}
		throw new AssertionError("no size " + description);
	}

	static MouseEvent mouse(Component c, int id, int x, int y) {
		return new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0,
				x, y, 1, false, MouseEvent.BUTTON1);
	}
}
