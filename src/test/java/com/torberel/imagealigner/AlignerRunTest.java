package com.torberel.imagealigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageProject;
import com.torberel.client.StartedProgram;
import com.torberel.client.TestLab;
import com.torberel.imagealigner.exec.ExecutableProxy;
import com.torberel.imagealigner.view.ImageAlignerPanel;
import com.torberel.imagealigner.view.OptionsPanel;
import com.torberel.imagealigner.view.ShowResultsDialog;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Image Aligner tab's calls, made through Util and ExecutableProxy against the stand-in
 * executable of stubs/aligner, installed by its install step into a new folder for each test,
 * and the saving of a result into the project open in the program.
 */
public class AlignerRunTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A fresh install is a trial, not activated, with the whole 30 days and 25 runs left.
	 */
	@Test
	public void registrationStatusOfAFreshInstall() throws Exception {
		File home = install();
		assertTrue(Util.isFunctional());
		assertTrue(Util.isValid());
		assertTrue(Util.isTrialMode());
		assertFalse(Util.isActivated());
		assertEquals(30, Util.getNumberOfTrialDays());
		assertEquals(25, Util.getNumberOfTrialRuns());
		assertTrue(new File(home, Util.STATE_FILE_NAME).length() > 0);
	}

	/**
	 * Start with two images: the montage of both is written where the output info says, the
	 * events report progress, the included files and the result, and the run is counted.
	 */
	@Test
	public void montageWritesTheResultAndCountsARun() throws Exception {
		install();
		Run run = new Run(new Options.Builder().build());
		assertEquals(ReturnCode.SUCCESS, run.montage());

		assertEquals(list(new String[] { "a.jpg", "b.png" }), run.messages(ProxyEventType.FILE_INCLUDED));
		assertEquals(list(new String[] { "LP-DA.jpg" }), run.messages(ProxyEventType.FILE_GENERATED));
		assertEquals(list(new String[] { "0" }), run.messages(ProxyEventType.PROCESS_FINISHED));
		List percents = run.percents();
		assertTrue(percents.size() > 2);
		assertEquals(new Integer(100), percents.get(percents.size() - 1));
		assertEquals(new ArrayList(percents), sorted(percents));

		assertTrue(new File(run.out, "LP-DA.jpg").isFile());
		assertEquals(24, Util.getNumberOfTrialRuns());
	}

	/**
	 * A maximum image size typed in the options as the user sees them (Show options, then 30 in
	 * Max Image Size (pixels) and Enter): the montage of the pair, 50x30 without a limit, comes out
	 * with its longer side 30 pixels.
	 */
	@Test
	public void typedMaxImageSizeLimitsTheMontage() throws Exception {
		install();
		final Options[] options = new Options[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				OptionsPanel panel = new OptionsPanel(ExecutableProxy.getInstance());
				button(panel, "Show options").doClick();
				JTextField size = textField(panel);
				size.setText("30");
				size.postActionEvent();
				options[0] = panel.getSelectedOptions();
			}
		});
		Run run = new Run(options[0]);
		assertEquals(ReturnCode.SUCCESS, run.montage());
		BufferedImage result = ImageIO.read(new File(run.out, "LP-DA.jpg"));
		assertEquals(30, Math.max(result.getWidth(), result.getHeight()));
	}

	/**
	 * With four variations asked for, the run waits after the previews; the choice sent through
	 * the proxy resumes it, and the result is the chosen (brightest) variation.
	 */
	@Test
	public void variationChoiceResumesTheRun() throws Exception {
		install();
		Run run = new Run(new Options.Builder().dynamicRange(DynamicRangeOption.RANGE_VARIATIONS).build());
		FutureTask task = run.start();
		assertTrue(run.waiting.await(60, TimeUnit.SECONDS));
		List previews = run.messages(ProxyEventType.FILE_GENERATED);
		assertEquals(4, previews.size());

		run.proxy.montageFinalImage(new Options.Builder().variationNo(3).build(), null);
		assertEquals(ReturnCode.SUCCESS, task.get(60, TimeUnit.SECONDS));
		assertEquals(1, run.messages(ProxyEventType.PROCESS_RESUMED).size());
		List generated = run.messages(ProxyEventType.FILE_GENERATED);
		assertEquals("LP-DA.jpg", generated.get(4));
		double darkest = brightness(new File(run.out, (String) previews.get(0)));
		assertTrue(brightness(new File(run.out, "LP-DA.jpg")) > darkest + 20);
	}

	/**
	 * Cancel while the previews wait for a choice: the run ends canceled and writes no result.
	 */
	@Test
	public void cancelWhileWaitingEndsTheRun() throws Exception {
		install();
		Run run = new Run(new Options.Builder().dynamicRange(DynamicRangeOption.RANGE_VARIATIONS).build());
		FutureTask task = run.start();
		assertTrue(run.waiting.await(60, TimeUnit.SECONDS));
		run.proxy.stopProcessing();
		assertEquals(ReturnCode.REQUEST_CANCELED, task.get(60, TimeUnit.SECONDS));
		assertFalse(run.proxy.isBusy());
		assertFalse(run.messages(ProxyEventType.PROCESS_CANCELED).isEmpty());
		assertFalse(new File(run.out, "LP-DA.jpg").exists());
	}

	/**
	 * View → Image Aligner in the program with a project open, then Save & Add to Project in the
	 * result dialog the finished run shows: the dialog closes and the saved montage is a new image
	 * of the project (record, thumbnail, low-res copy), still there when the project is read again.
	 */
	@Test
	public void saveAndAddPutsTheMontageInTheOpenProject() throws Exception {
		install();
		Run run = new Run(new Options.Builder().build());
		assertEquals(ReturnCode.SUCCESS, run.montage());
		// The chooser and the import's progress dialog are modal; the harness closes the others.
		final StartedProgram program = new StartedProgram(
				new String[] { UIManager.getString("FileChooser.saveDialogTitleText"), "Adding 1 images" });
		ImageProject p = ImageProject.createProject("AlignerRunTest", TestLab.install(), SystemPreferences.LOCAL_HOST, false);
		program.open(p);
		final String result = new File(run.out, "LP-DA.jpg").getPath();
		final ShowResultsDialog[] dialog = new ShowResultsDialog[1];
		final ImageAlignerPanel[] panel = new ImageAlignerPanel[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				program.main.actionPerformed(new ActionEvent(program.main, 0, "imagealigner"));
				Component[] c = program.main.getContentPane().getComponents();
				for (int i = 0; i < c.length; i++)
					if (c[i] instanceof ImageAlignerPanel)
						panel[0] = (ImageAlignerPanel) c[i];
				// The proxy is one for all tests: their runs must not reach this panel.
				panel[0].removeProxyListener(panel[0]);
				// as the panel shows a finished run's result
				dialog[0] = new ShowResultsDialog(panel[0]);
				dialog[0].displayImage(result, new ArrayList(), ReturnCode.SUCCESS.toString());
			}
		});
		final AbstractButton save = button(dialog[0].getContentPane(), "Save & Add to Project");
		final File saved = new File(tmp.newFolder("saved"), "montage.jpg");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				save.doClick();
			}
		});
		for (int i = 0; i < 300 && chooser() == null; i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser().setSelectedFile(saved);
				chooser().approveSelection();
			}
		});

		ImageData montage = null;
		for (int i = 0; i < 600 && (montage == null || !montage.getLowResImageFile().isFile() || !new File(SystemPreferences.getThumbsDir(p.getProjectDir()), montage.getID()).isFile()); i++) {
			Thread.sleep(100);
			montage = image(p.getAllGroup().getImageDataList(), "montage.jpg");
		}
		assertFalse(dialog[0].isDisplayable());
		assertTrue(saved.isFile());
		assertTrue(montage.getDataFile().isFile());
		assertTrue(montage.getLowResImageFile().isFile());
		assertTrue(new File(SystemPreferences.getThumbsDir(p.getProjectDir()), montage.getID()).isFile());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				program.main.closeProject();
			}
		});
		assertNotNull(image(new ImageProject(p.getProjectDir(), null, null, true).getAllGroup().getImageDataList(), "montage.jpg"));
		program.stop();
	}

	/**
	 * Save & Add to Project with a name typed without its ending, where that name with .jpg is
	 * already there: the program asks before replacing it, and a refused replace keeps the file.
	 */
	@Test
	public void saveUnderATakenNameWithoutItsEndingAsksFirst() throws Exception {
		install();
		Run run = new Run(new Options.Builder().build());
		assertEquals(ReturnCode.SUCCESS, run.montage());
		final StartedProgram program = new StartedProgram(
				new String[] { UIManager.getString("FileChooser.saveDialogTitleText") });
		final String result = new File(run.out, "LP-DA.jpg").getPath();
		final ShowResultsDialog[] dialog = new ShowResultsDialog[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ImageAlignerPanel panel = new ImageAlignerPanel();
				panel.removeProxyListener(panel);
				dialog[0] = new ShowResultsDialog(panel);
				dialog[0].displayImage(result, new ArrayList(), ReturnCode.SUCCESS.toString());
			}
		});
		final File taken = new File(tmp.newFolder("saved"), "montage.jpg");
		ImageIO.write(filled(10, 10, BLUE), "jpg", taken);
		final long length = taken.length();
		final AbstractButton save = button(dialog[0].getContentPane(), "Save & Add to Project");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				save.doClick();
			}
		});
		for (int i = 0; i < 300 && chooser() == null; i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser().setSelectedFile(new File(taken.getParentFile(), "montage"));
				chooser().approveSelection();
			}
		});
		// the harness answers the question by closing it, which refuses; the chooser shows again
		for (int i = 0; i < 300 && chooser() == null && dialog[0].isDisplayable(); i++)
			Thread.sleep(100);
		if (chooser() != null)
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					chooser().cancelSelection();
				}
			});
		assertTrue(program.closed.contains("File already exists!!"));
		assertEquals(length, taken.length());
		assertTrue(new File(result).isFile());
		program.stop();
	}

	/**
	 * Save & Add to Project into a folder that is not there, so neither the move nor the copy can
	 * write the file: the program says it was not saved, the result dialog stays open with the
	 * result kept, and the panel is not told Saved.
	 */
	@Test
	public void saveThatCannotWriteKeepsTheResultDialog() throws Exception {
		install();
		Run run = new Run(new Options.Builder().build());
		assertEquals(ReturnCode.SUCCESS, run.montage());
		final StartedProgram program = new StartedProgram(
				new String[] { UIManager.getString("FileChooser.saveDialogTitleText") });
		final String result = new File(run.out, "LP-DA.jpg").getPath();
		final ShowResultsDialog[] dialog = new ShowResultsDialog[1];
		final ImageAlignerPanel[] panel = new ImageAlignerPanel[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel[0] = new ImageAlignerPanel();
				panel[0].removeProxyListener(panel[0]);
				dialog[0] = new ShowResultsDialog(panel[0]);
				dialog[0].displayImage(result, new ArrayList(), ReturnCode.SUCCESS.toString());
			}
		});
		final File target = new File(new File(tmp.getRoot(), "missing"), "montage.jpg");
		final AbstractButton save = button(dialog[0].getContentPane(), "Save & Add to Project");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				save.doClick();
			}
		});
		for (int i = 0; i < 300 && chooser() == null; i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser().setSelectedFile(target);
				chooser().approveSelection();
			}
		});
		for (int i = 0; i < 300 && !program.closed.contains("Not Saved") && dialog[0].isDisplayable(); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertTrue(program.closed.contains("Not Saved"));
		assertTrue(dialog[0].isDisplayable());
		assertFalse("Saved".equals(panel[0].getStatusTextToShow()));
		assertFalse(target.exists());
		assertTrue(new File(result).isFile());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog[0].dispose();
			}
		});
		program.stop();
	}

	/**
	 * A result file the aligner left empty: the result dialog still shows, names the file as not
	 * readable, offers Save & Add to Project and Discard, and switches to Fit to Screen.
	 */
	@Test
	public void unreadableResultStillShowsTheDialog() throws Exception {
		final StartedProgram program = new StartedProgram(new String[0]);
		final File result = new File(tmp.newFolder("out"), "LP-DA.jpg");
		assertTrue(result.createNewFile());
		final ShowResultsDialog[] dialog = new ShowResultsDialog[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ImageAlignerPanel panel = new ImageAlignerPanel();
				panel.removeProxyListener(panel);
				dialog[0] = new ShowResultsDialog(panel);
				dialog[0].displayImage(result.getPath(), new ArrayList(), ReturnCode.SUCCESS.toString());
			}
		});
		assertTrue(dialog[0].isShowing());
		assertNotNull(label(dialog[0].getContentPane(), "LP-DA.jpg could not be read"));
		assertNotNull(button(dialog[0].getContentPane(), "Save & Add to Project"));
		assertNotNull(button(dialog[0].getContentPane(), "Discard"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button(dialog[0].getContentPane(), "Fit to Screen  ").doClick();
				dialog[0].dispose();
			}
		});
		program.stop();
	}

	/**
	 * Close pressed while a run is busy, and the warning not answered OK: the run goes on, and
	 * its working folder with the files in it is kept.
	 */
	@Test
	public void closeNotConfirmedKeepsTheRunsFolder() throws Exception {
		install();
		final StartedProgram program = new StartedProgram(new String[0]);
		final File preview = new File(ImageAlignerPanel.TEMP_DIR, "LP-DA_preview_1.jpg");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ImageAlignerPanel panel = new ImageAlignerPanel();
				panel.removeProxyListener(panel);
				// as the proxy reports a started run, which writes into the folder
				panel.processStarted(null);
				try {
					ImageIO.write(filled(10, 10, RED), "jpg", preview);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				// the harness closes the warning, which is not OK
				panel.close();
			}
		});
		assertTrue(program.closed.contains("Cancel the Current Montage?"));
		assertTrue(preview.isFile());
		program.stop();
	}

	static ImageData image(List images, String name) {
		for (int i = 0; i < images.size(); i++)
			if (name.equals(((ImageData) images.get(i)).getName()))
				return (ImageData) images.get(i);
		return null;
	}

	static AbstractButton button(Container c, String text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			AbstractButton b = k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())
					? (AbstractButton) k : k instanceof Container ? button((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	static JLabel label(Container c, String text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			JLabel l = k instanceof JLabel && text.equals(((JLabel) k).getText())
					? (JLabel) k : k instanceof Container ? label((Container) k, text) : null;
			if (l != null)
				return l;
		}
		return null;
	}

	static JTextField textField(Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			JTextField f = k instanceof JTextField ? (JTextField) k : k instanceof Container ? textField((Container) k) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	/** The file chooser Save & Add to Project shows, once it shows. */
	static JFileChooser chooser() {
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++) {
			Container c = w[i] instanceof JDialog && w[i].isShowing() ? ((JDialog) w[i]).getContentPane() : null;
			if (c != null && c.getComponentCount() > 0 && c.getComponent(0) instanceof JFileChooser)
				return (JFileChooser) c.getComponent(0);
		}
		return null;
	}

	/**
	 * Installs the stand-in with its own install step into a new folder and points Util and the
	 * proxy at it.
	 */
	File install() throws Exception {
		File home = tmp.newFolder("ImageAligner");
		Process p = new ProcessBuilder("sh", new File("stubs/aligner/install.sh").getAbsolutePath(),
				home.getAbsolutePath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		Util.IMAGE_ALIGNER_HOME = home;
		ExecutableProxy.EXEC_PATH = new File(home, Util.EXEC_FILE_NAME).getAbsolutePath();
		return home;
	}

	/**
	 * A montage of a red 40x30 JPEG and a blue 20x60 PNG as the Start button sets it up, with the
	 * proxy's events collected.
	 */
	class Run extends ProxyEventAdapter {
		final ExecutableProxy proxy = (ExecutableProxy) ExecutableProxy.getInstance();
		final List events = Collections.synchronizedList(new ArrayList());
		final CountDownLatch waiting = new CountDownLatch(1);
		final File out = new File(tmp.getRoot(), "out");
		final InputFileInfo in;
		final Options options;

		Run(Options options) throws Exception {
			this.options = options;
			File work = tmp.newFolder("work");
			File a = new File(work, "a.jpg");
			File b = new File(work, "b.png");
			ImageIO.write(filled(40, 30, RED), "jpg", a);
			ImageIO.write(filled(20, 60, BLUE), "png", b);
			in = new InputFileInfo(ImageType.PHOTOGRAPHIC, work,
					new String[] { a.getAbsolutePath(), b.getAbsolutePath() }, "a.jpg");
			proxy.addProxyListener(this);
		}

		ReturnCode montage() {
			ReturnCode rc = proxy.montage(in, options, new OutputFileInfo(out, "", "LP-DA", "JPG"));
			in.deleteTemp();
			return rc;
		}

		FutureTask start() {
			FutureTask task = new FutureTask(new Callable() {
				public Object call() {
					return montage();
				}
			});
			new Thread(task).start();
			return task;
		}

		public void eventFired(ProxyEvent evt) {
			events.add(evt);
			if (evt.getType() == ProxyEventType.PROCESS_WAITING)
				waiting.countDown();
		}

		public void processResumed(ProxyEvent evt) {
			eventFired(evt);
		}

		List messages(ProxyEventType type) {
			List result = new ArrayList();
			synchronized (events) {
				for (int i = 0; i < events.size(); i++) {
					ProxyEvent evt = (ProxyEvent) events.get(i);
					if (evt.getType() == type)
						result.add(evt.getOriginalMessageValue());
				}
			}
			return result;
		}

		List percents() {
			List result = new ArrayList();
			List msgs = messages(ProxyEventType.STATUS_CHANGED);
			for (int i = 0; i < msgs.size(); i++)
				result.add(Integer.valueOf((String) msgs.get(i)));
			return result;
		}
	}

	/** Mid tones, so that brighter and darker variations stay apart. */
	static final Color RED = new Color(150, 60, 60), BLUE = new Color(60, 60, 150);

	static BufferedImage filled(int w, int h, Color c) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return im;
	}

	static double brightness(File f) throws Exception {
		BufferedImage im = ImageIO.read(f);
		double sum = 0;
		for (int y = 0; y < im.getHeight(); y++)
			for (int x = 0; x < im.getWidth(); x++) {
				Color c = new Color(im.getRGB(x, y));
				sum += (c.getRed() + c.getGreen() + c.getBlue()) / 3.0;
			}
		return sum / (im.getWidth() * im.getHeight());
	}

	static List list(String[] items) {
		List result = new ArrayList();
		for (int i = 0; i < items.length; i++)
			result.add(items[i]);
		return result;
	}

	static List sorted(List items) {
		List result = new ArrayList(items);
		Collections.sort(result);
		return result;
	}
}
