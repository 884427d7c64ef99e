/*
 * Stand-in for the outside Image Aligner executable "LPImageAligner" that
 * com.torberel.imagealigner.exec.ExecutableProxy runs (the real program, with its own licensing,
 * cannot be had). It answers the two calls the program makes, in the "LP: ..." lines that
 * ProxyEventType, ProcessPipe and RegistrationErrorGobbler read on its error stream:
 *
 *   -reg_status 1     the registration status: never registered, trial mode, with the days and
 *                     runs that remain of the trial (30 days from its first run, 25 runs),
 *                     counted in its state file beside the launcher.
 *   list -tool 0 ...  the montage: reads the images named in the list file, draws them side by
 *                     side at one height with Java2D and writes the JPEG into -dir, named after
 *                     -prefix. With -dyn_range 3 it first writes four previews, waits for
 *                     "variation_choice = N" on its input and finishes with that variation.
 *                     "cancel = 1" on its input cancels. Each run counts against the trial.
 *
 * It makes no key and reads no licence file. The launcher script LPImageAligner beside this file
 * runs it; stubs/aligner/install.sh installs it (see the README).
 */
package aligner;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
public class LPImageAligner {

	static final int TRIAL_RUNS = 25;

	static final int TRIAL_DAYS = 30;

	static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	static final String STATE_FILE_NAME = "DualAlign-LP-v2.state";

	static final String VERSION = "1.0 (stand-in)";

	/** Tallest montage drawn; taller inputs are scaled down to it. */
	static final int MAX_HEIGHT = 2000;

	/** The one tool the program's Tool class offers. */
	static final String MONTAGE_TOOL = "0";

	/** -dyn_range value of DynamicRangeOption.RANGE_VARIATIONS. */
	static final String RANGE_VARIATIONS = "3";

	/** Brightness of the four previews offered with RANGE_VARIATIONS. */
	static final float[] VARIATIONS = { 0.8f, 1.0f, 1.2f, 1.4f };

	// codes of com.torberel.imagealigner.ReturnCode
	static final int SUCCESS = 0, NOT_ALL_IMAGES_ALIGNED = 1, IMAGE_NOT_FOUND = 2, IMAGE_READ_ERROR = 3,
			IMAGE_WRITE_ERROR = 4, NO_IMAGES_ALIGNED = 5, INTERNAL_ERROR = 6, ARGUMENT_ERROR = 7,
			REQUEST_CANCELED = 8, OUT_OF_MEMORY = 10;

	private final Map flags = new HashMap();

	private String listFile;

	private final File stateFile;

	private final Properties state = new Properties();

	/** Set by the input reader: the variation chosen, or -1 while none is. */
	private int choice = -1;

	private boolean canceled;

	private boolean inputClosed;

	private int outputCount;

	LPImageAligner(String[] args, File home) {
		// "-name value" pairs; a flag whose value the program left out (a blank -target) is
		// followed by the next flag. The one bare argument is the list file.
		for (int i = 0; i < args.length; i++) {
			String arg = args[i].trim();
			if (arg.startsWith("-")) {
				String value = null;
				if (i + 1 < args.length && !args[i + 1].trim().startsWith("-"))
					value = args[++i].trim();
				flags.put(arg, value);
			} else {
				listFile = arg;
			}
		}
		stateFile = new File(home, STATE_FILE_NAME);
	}

	public static void main(String[] args) {
		File home = new File(System.getProperty("aligner.home", "."));
		LPImageAligner aligner = new LPImageAligner(args, home);
		int code;
		try {
			aligner.loadState();
			if (aligner.flags.containsKey("-reg_status")) {
				aligner.reportRegistration();
				code = SUCCESS;
			} else {
				code = aligner.runTool();
				lp("return_code = " + code);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			code = INTERNAL_ERROR;
			lp("return_code = " + code);
		}
		lp("close = 1");
		System.exit(code);
	}

	static void lp(String line) {
		System.err.println("LP: " + line);
		System.err.flush();
	}

	// ---------------------------------------------------------------- trial

	/** The trial starts at the first run: that time is kept in the state file. */
	void loadState() throws IOException {
		if (stateFile.exists()) {
			InputStream in = new FileInputStream(stateFile);
			try {
				state.load(in);
			} finally {
				in.close();
			}
		}
		if (state.getProperty("first_run") == null) {
			state.setProperty("first_run", String.valueOf(System.currentTimeMillis()));
			state.setProperty("runs", "0");
			saveState();
		}
	}

	void saveState() throws IOException {
		OutputStream out = new FileOutputStream(stateFile);
		try {
			state.store(out, "Image Aligner stand-in: trial state");
		} finally {
			out.close();
		}
	}

	/** Whole days used count; a clock set back before the first run gives no extra days. */
	int daysRemaining() {
		long used = (System.currentTimeMillis() - Long.parseLong(state.getProperty("first_run"))) / DAY_MILLIS;
		return (int) Math.min(TRIAL_DAYS, Math.max(0, TRIAL_DAYS - used));
	}

	int runsRemaining() {
		return Math.max(0, TRIAL_RUNS - Integer.parseInt(state.getProperty("runs", "0")));
	}

	boolean isValid() {
		return daysRemaining() > 0 && runsRemaining() > 0;
	}

	void reportRegistration() {
		lp("valid = " + (isValid() ? 1 : 0));
		lp("version = " + VERSION);
		lp("current_mode = trial");
		lp("num_trial_days_remaining = " + daysRemaining());
		lp("num_trial_runs_remaining = " + runsRemaining());
	}

	// ---------------------------------------------------------------- montage

	int runTool() throws IOException {
		if (!MONTAGE_TOOL.equals(flags.get("-tool")) || listFile == null || flags.get("-dir") == null) {
			System.out.println("ERROR: only the montage (-tool 0) with a list file and -dir is supported");
			return ARGUMENT_ERROR;
		}
		if (!isValid()) {
			System.out.println("ERROR: the trial has ended");
			return INTERNAL_ERROR;
		}
		state.setProperty("runs", String.valueOf(Integer.parseInt(state.getProperty("runs", "0")) + 1));
		saveState();
		watchInput();

		File dir = new File((String) flags.get("-dir"));
		String prefix = flags.get("-prefix") == null ? "montage" : (String) flags.get("-prefix");
		List files = readList();
		if (files == null)
			return ARGUMENT_ERROR;
		for (int i = 0; i < files.size(); i++) {
			if (!((File) files.get(i)).isFile()) {
				System.out.println("ERROR: not found: " + files.get(i));
				return IMAGE_NOT_FOUND;
			}
		}
		try {
			lp("progress_percent = 5");
			// Images that cannot be read are left out of the montage.
			List images = new ArrayList();
			List included = new ArrayList();
			for (int i = 0; i < files.size(); i++) {
				File f = (File) files.get(i);
				BufferedImage im = null;
				try {
					im = ImageIO.read(f);
				} catch (IOException ex) {
					System.out.println("ERROR: " + f + ": " + ex.getMessage());
				}
				if (im != null) {
					images.add(im);
					included.add(f);
				}
				lp("progress_percent = " + (5 + 60 * (i + 1) / files.size()));
				if (isCanceled())
					return cancel();
			}
			if (images.size() < 2)
				return images.isEmpty() && !files.isEmpty() ? IMAGE_READ_ERROR : NO_IMAGES_ALIGNED;
			for (int i = 0; i < included.size(); i++)
				lp("final_group_image_" + (i + 1) + " = " + ((File) included.get(i)).getName());

			BufferedImage montage = montage(images);
			lp("progress_percent = 80");

			if (RANGE_VARIATIONS.equals(flags.get("-dyn_range"))) {
				BufferedImage[] variations = new BufferedImage[VARIATIONS.length];
				for (int i = 0; i < variations.length; i++) {
					variations[i] = new RescaleOp(VARIATIONS[i], 0, null).filter(montage, null);
					File preview = new File(dir, prefix + "_preview_" + (i + 1) + ".jpg");
					if (!ImageIO.write(variations[i], "jpg", preview))
						return IMAGE_WRITE_ERROR;
					output(preview);
				}
				lp("input_wait = 1");
				int chosen = waitForChoice();
				if (chosen < 0)
					return cancel();
				// The program lists the previews sorted by name, which is their order here.
				System.err.println("INFO: picking variaition choice = " + chosen);
				montage = variations[Math.min(chosen, variations.length - 1)];
				lp("progress_percent = 90");
			}

			File result = uniqueFile(dir, prefix, ".jpg");
			if (!ImageIO.write(montage, "jpg", result))
				return IMAGE_WRITE_ERROR;
			output(result);
			lp("progress_percent = 100");
			return included.size() < files.size() ? NOT_ALL_IMAGES_ALIGNED : SUCCESS;
		} catch (OutOfMemoryError ex) {
			return OUT_OF_MEMORY;
		}
	}

	/** The list file names one image a line. */
	List readList() throws IOException {
		File f = new File(listFile);
		if (!f.isFile()) {
			System.out.println("ERROR: no list file " + listFile);
			return null;
		}
		List files = new ArrayList();
		BufferedReader in = new BufferedReader(new FileReader(f));
		try {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.trim().length() > 0)
					files.add(new File(line.trim()));
			}
		} finally {
			in.close();
		}
		return files;
	}

	/**
	 * The images side by side at the height of the lowest (at most MAX_HEIGHT), then scaled so
	 * that the longer side keeps within -max_linear when that is given.
	 */
	BufferedImage montage(List images) {
		int height = MAX_HEIGHT;
		for (int i = 0; i < images.size(); i++)
			height = Math.min(height, ((BufferedImage) images.get(i)).getHeight());
		int[] widths = new int[images.size()];
		int width = 0;
		for (int i = 0; i < images.size(); i++) {
			BufferedImage im = (BufferedImage) images.get(i);
			widths[i] = Math.max(1, (int) Math.round((double) im.getWidth() * height / im.getHeight()));
			width += widths[i];
		}
		double scale = 1;
		String maxLinear = (String) flags.get("-max_linear");
		if (maxLinear != null) {
			long max = Long.parseLong(maxLinear);
			if (max > 0 && Math.max(width, height) > max)
				scale = (double) max / Math.max(width, height);
		}
		BufferedImage result = new BufferedImage(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		int x = 0;
		for (int i = 0; i < images.size(); i++) {
			int left = (int) Math.round(x * scale);
			int right = (int) Math.round((x + widths[i]) * scale);
			g.drawImage((BufferedImage) images.get(i), left, 0, right - left, result.getHeight(), null);
			x += widths[i];
		}
		g.dispose();
		return result;
	}

	/** Reported by name: the program finds outputs in the -dir it passed. */
	void output(File f) {
		lp("output_image_" + (++outputCount) + " = " + f.getName());
	}

	static File uniqueFile(File dir, String prefix, String ext) {
		File f = new File(dir, prefix + ext);
		for (int i = 2; f.exists(); i++)
			f = new File(dir, prefix + "_" + i + ext);
		return f;
	}

	int cancel() {
		System.err.println("INFO: received cancel request");
		return REQUEST_CANCELED;
	}

	// ---------------------------------------------------------------- input

	/** Reads the program's control lines: "cancel = 1" and "variation_choice = N". */
	void watchInput() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				try {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						line = line.trim();
						int eq = line.indexOf('=');
						if (eq < 0)
							continue;
						String key = line.substring(0, eq).trim();
						String value = line.substring(eq + 1).trim();
						synchronized (LPImageAligner.this) {
							if (key.equals("cancel") && value.equals("1"))
								canceled = true;
							else if (key.equals("variation_choice"))
								choice = Math.max(0, Integer.parseInt(value));
							LPImageAligner.this.notifyAll();
						}
					}
				} catch (IOException ex) {
					// input closed
				} catch (NumberFormatException ex) {
					System.out.println("ERROR: bad variation choice");
				}
				// Input closed: no choice can come any more.
				synchronized (LPImageAligner.this) {
					inputClosed = true;
					LPImageAligner.this.notifyAll();
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	synchronized boolean isCanceled() {
		return canceled;
	}

	/** @return the chosen variation, or -1 when the run is canceled */
	synchronized int waitForChoice() {
		while (choice < 0 && !canceled && !inputClosed) {
			try {
				wait();
			} catch (InterruptedException ex) {
				return -1;
			}
		}
		return canceled ? -1 : choice;
	}
}
