/*
 * Runs the whole program with a display. Each test starts a StartedProgram and opens a new project
 * holding one imported red image, RED.JPG. It then runs the Light Table's projection action and
 * checks the FullScreenProjection window that appears, stopping the program in a finally block.
 * Swing work goes through invokeAndWait on the event thread. The type and reopenedTotal helpers
 * set an order quantity, then close and reopen the project to read back the saved total.
 */
package com.torberel.client.projectionsales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageProject;
import com.torberel.client.ImageProjectManager;
import com.torberel.client.LightTablePanel;
import com.torberel.client.ProjectImages;
import com.torberel.client.StartedProgram;
import com.torberel.client.TestLab;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Light Table's Projection button on a project image, in the main window (needs a display).
 */
public class FullScreenProjectionTest {

	/**
	 * Used only by the Load Frame test, for its frame folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void projectionButtonShowsTheSelectedImageFullScreenAndWorksAgainAfterClosing() throws Exception {
		final StartedProgram program = new StartedProgram(new String[0]);
		try {
			program.open(redImageProject("Projection Test"));
			// Two rounds: the second checks that the action still shows a window after the first
			// one is disposed.
			for (int round = 0; round < 2; round++) {
				// A one-element array, so the anonymous Runnable below can reach the window.
				final FullScreenProjection[] shown = { pressProjection(program) };
				assertNotNull("round " + round, shown[0]);
				// the resize that follows showing lays the projection out on the screen
				SwingUtilities.invokeAndWait(new Runnable() {
					// The empty body is enough: invokeAndWait returns only after the events
					// already queued have run.
					public void run() {
					}
				});
				assertEquals("RED.JPG", shown[0].getProjectionImage().getName());
				// the canvas fills the projection area the chosen size gives the designer
				assertTrue(shown[0].getTemplateDesigner().getWidth() > 0);
				// The canvas must take exactly the designer's size.
				assertEquals(shown[0].getTemplateDesigner().getSize(), shown[0].getTemplateDesigner().getDigitalCanvas().getSize());
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						shown[0].dispose();
					}
				});
			}
		} finally {
			program.stop();
		}
	}

	@Test
	public void sepiaToggleTonesTheProjectedImage() throws Exception {
		final StartedProgram program = new StartedProgram(new String[0]);
		try {
			program.open(redImageProject("Sepia Test"));
			final FullScreenProjection[] shown = { pressProjection(program) };
			// the image area's scale thread tones the image and repaints the canvas; the toggle is
			// pressed again each second, as the resize that follows showing stops a scale under way
			final BufferedImage shot = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
			Color c = Color.red;
			// Up to 50 rounds of about 200 ms each, stopping as soon as the sampled colour is no
			// longer near red.
			for (int i = 0; i < 50 && ProjectImages.near(Color.red, c.getRGB()); i++) {
				// True at i = 0, 5, 10 and so on, which is about once a second.
				final boolean press = i % 5 == 0;
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						if (press)
							// as the options panel's sepia toggle does
							shown[0].enableSepia(true, null);
					}
				});
				Thread.sleep(200);
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						Graphics2D g = shot.createGraphics();
						shown[0].getTemplateDesigner().getDigitalCanvas().paint(g);
						g.dispose();
					}
				});
				// Samples the pixel at x 100, y 20 of the canvas as painted into the 200 x 200
				// image.
				c = new Color(shot.getRGB(100, 20));
			}
			assertFalse(ProjectImages.near(Color.red, c.getRGB()));
			// A sepia tone, by the checks made here: red above green, green above blue, and green
			// not near zero.
			assertTrue(c.toString(), c.getRed() > c.getGreen() && c.getGreen() > c.getBlue() && c.getGreen() > 40);
		} finally {
			program.stop();
		}
	}

	@Test
	public void anOrderedQuantityIsStillInTheOrderAfterTheProjectIsClosedAndOpenedAgain() throws Exception {
		final StartedProgram program = new StartedProgram(new String[0]);
		try {
			ImageProject p = redImageProject("Projection Order Test");
			program.open(p);
			// Typing 2 and then closing must be enough to store the quantity.
			type(pressProjection(program), "2", true);
			assertEquals(2, reopenedTotal(program, p));
		} finally {
			program.stop();
		}
	}

	@Test
	public void showingAnOrderedImageAgainAddsNoLineAndTypingChangesThatLine() throws Exception {
		final StartedProgram program = new StartedProgram(new String[0]);
		try {
			ImageProject p = redImageProject("Projection Again Test");
			program.open(p);
			type(pressProjection(program), "2", true);
			FullScreenProjection shown = pressProjection(program);
			// Types nothing and keeps the window open. Showing the ordered image again must leave
			// the total at 2 rather than add a second line of 2.
			type(shown, null, false);
			assertEquals(2, p.getOrder().getImageOrder(shown.getProjectionImage()).getOrdersTotal());
			// Typing 3 must replace that line, so the total after reopening is 3, not 5.
			type(shown, "3", true);
			assertEquals(3, reopenedTotal(program, p));
		} finally {
			program.stop();
		}
	}

	@Test
	public void aQuantitySetBeforeLoadFrameIsStillInTheOrderAfterReopening() throws Exception {
		final StartedProgram program = new StartedProgram(new String[0]);
		try {
			ImageProject p = redImageProject("Projection Frame Test");
			program.open(p);
			final FullScreenProjection shown = pressProjection(program);
			// The quantity is typed before the canvas is swapped, and the window stays open.
			type(shown, "2", false);
			// a frame of one opening, loaded as the frames list's Load Frame does
			final File frame = new File(tmp.newFolder("One Across"), "template.xml");
			// One layer at 0.1, 0.1 with 0.8 x 0.8 of a 10 x 8 template, holding one empty image
			// area.
			Files.write(frame.toPath(), ("<DigitalTemplate><TemplateWidth>10</TemplateWidth><TemplateHeight>8</TemplateHeight>"
					+ "<Layer><LayerType>type-layer</LayerType><X>0.1</X><Y>0.1</Y><Width>0.8</Width><Height>0.8</Height>"
					+ "<ColorR>128</ColorR><ColorG>128</ColorG><ColorB>128</ColorB><ColorA>255</ColorA><Opacity>1.0</Opacity>"
					+ "<Sequence>0</Sequence><ImageArea><ImageX>0</ImageX><ImageY>0</ImageY><ImageWidth>1</ImageWidth>"
					+ "<ImageHeight>1</ImageHeight><Image/></ImageArea></Layer></DigitalTemplate>").getBytes("UTF-8"));
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((ProjectionSalesDesigner) shown.getTemplateDesigner()).swapCanvas(frame, true);
				}
			});
			// Types nothing and closes. The 2 typed before the swap must survive it.
			type(shown, null, true);
			assertEquals(2, reopenedTotal(program, p));
		} finally {
			program.stop();
		}
	}

	@Test
	public void aLandscapePrintIsCentredInTheProjectionArea() throws Exception {
		final StartedProgram program = new StartedProgram(new String[0]);
		try {
			program.open(redImageProject("Projection Centre Test"));
			final FullScreenProjection shown = pressProjection(program);
			final double[] centre = new double[2];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					shown.setOrientation(0);
					// Zero width and height give the print's own rectangle, which sizes the test
					// area below.
					Rectangle2D print = shown.getProjectionRect(shown.getProjectionSize(), 0, 0);
					// an area four times as wide and twice as high as the print
					double w = 4 * print.getWidth(), h = 2 * print.getHeight();
					// Dividing the centre by the area's size gives 0.5 on both axes when the print
					// is centred, whatever the print's size.
					Rectangle2D rect = shown.getProjectionRect(shown.getProjectionSize(), w, h);
					centre[0] = rect.getCenterX() / w;
					centre[1] = rect.getCenterY() / h;
					shown.dispose();
				}
			});
			assertEquals(0.5, centre[0], 0.001);
			assertEquals(0.5, centre[1], 0.001);
		} finally {
			program.stop();
		}
	}

	@Test
	public void projectionOpensWhereNumbersAreWrittenWithADecimalComma() throws Exception {
		Locale locale = Locale.getDefault();
		// A German default locale writes decimals with a comma; the original locale is put back
		// after the program stops.
		Locale.setDefault(Locale.GERMANY);
		final StartedProgram program = new StartedProgram(new String[0]);
		try {
			program.open(redImageProject("Projection Comma Test"));
			final FullScreenProjection shown = pressProjection(program);
			assertNotNull(shown);
			// The projection settings must still count as legal under that locale.
			assertTrue(shown.getProjectionSettings().areValuesLegal());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					shown.dispose();
				}
			});
		} finally {
			program.stop();
			Locale.setDefault(locale);
		}
	}

	/** Types text (if any) in the Order field, lets the field's deferred update run, then closes the window if asked. */
	private static void type(final FullScreenProjection shown, final String text, final boolean close) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (text != null)
					// typed in the Order field, for the projected crop of the size shown
					orderField(shown.getContentPane()).setText(text);
			}
		});
		// A second event, so whatever setText queued runs before the window is closed.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (close)
					shown.dispose();
			}
		});
	}

	/** Closes the project, opens it again and gives its image's ordered total. */
	private static int reopenedTotal(final StartedProgram program, ImageProject p) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				program.main.closeProject();
			}
		});
		// Loads the project again from its folder after the close above has written it.
		ImageProject reopened = ImageProjectManager.getInstance().getProject(p.getProjectDir(), null, false, program.main, false);
		program.open(reopened);
		// The project holds only the imported RED.JPG, so the first image is that one.
		ImageData image = (ImageData) reopened.getAllGroup().getImageDataList().get(0);
		// A missing order line fails here with a clear message, not with a NullPointerException on
		// the next line.
		assertNotNull(reopened.getOrder().getImageOrder(image));
		return reopened.getOrder().getImageOrder(image).getOrdersTotal();
	}

	/**
	 * Depth-first search that returns the first JTextField found, which is taken to be the Order
	 * field, or null if there is none.
	 */
	private static JTextField orderField(Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			// The JTextField check comes first: a JTextField is itself a Container, so swapping
			// the checks would search inside it instead of returning it.
			JTextField f = (k instanceof JTextField) ? (JTextField) k : (k instanceof Container) ? orderField((Container) k) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	private static ImageProject redImageProject(String name) throws Exception {
		// A fresh project for each test, on the test lab and the local host.
		ImageProject p = ImageProject.createProject(name, TestLab.install(), SystemPreferences.LOCAL_HOST, false);
		// Imports a red image named RED.JPG; the tests check that name and that red colour.
		ProjectImages.importImage(p, "RED.JPG", Color.red);
		return p;
	}

	/** The Light Table's Projection button on all images; the projection window it shows. */
	private static FullScreenProjection pressProjection(StartedProgram program) throws Exception {
		final LightTablePanel ltp = program.main.getLightTablePanel();
		final FullScreenProjection[] shown = new FullScreenProjection[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Selects every image, which in these projects means the single red one.
				ltp.getLightTable().selectAllImages();
				ltp.actionPerformed(new ActionEvent(ltp, ActionEvent.ACTION_PERFORMED, "projection"));
				// The action has no return value, so the shown projection is found by scanning all
				// windows. The last showing match wins, and null means none appeared.
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++)
					if (windows[i] instanceof FullScreenProjection && windows[i].isShowing())
						shown[0] = (FullScreenProjection) windows[i];
			}
		});
		return shown[0];
	}
}
