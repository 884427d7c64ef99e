package com.torberel.imagealigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.imagealigner.exec.ExecutableProxy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Image Aligner tab's calls, made through Util and ExecutableProxy against the stand-in
 * executable of stubs/aligner, installed by its install step into a new folder for each test.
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
						result.add(evt.getOrigionlaMessegeValue());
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
