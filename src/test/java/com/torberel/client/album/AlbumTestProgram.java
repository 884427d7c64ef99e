package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.core.file.FileLockManager;
import com.torberel.utils.ImageData;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assume;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs the program's main window for the album and designer tests (under a display; Xvfb in CI)
 * with a project of generated one-colour images open. A timer closes the modal dialogs the start
 * shows.
 */
public final class AlbumTestProgram {

	private static ImageMain main = null;
	private static Timer closer = null;

	private AlbumTestProgram() {
	}

	/** Starts the main window; the test is skipped without a display. */
	public static ImageMain start() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		closer = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++) {
					if (windows[i] instanceof JDialog && windows[i].isShowing() && ((JDialog) windows[i]).isModal()) {
						windows[i].dispose();
					}
				}
			}
		});
		closer.start();
		main = new ImageMain();
		return main;
	}

	public static void stop() {
		if (closer != null) {
			closer.stop();
		}
		if (main != null) {
			main.dispose();
			main = null;
		}
		ImageMain.mainImageMain = null;
	}

	/** Creates a project and opens it in the main window. */
	public static ImageProject openProject() throws Exception {
		final ImageProject p = ImageProject.createProject("AlbumTest " + System.currentTimeMillis(), testLab(),
				SystemPreferences.LOCAL_HOST, false);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				main.openProject(p);
			}
		});
		return p;
	}

	/** Closes the project and deletes its folder. */
	public static void closeProject(final ImageProject p) throws Exception {
		if (p == null) {
			return;
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				main.closeProject();
			}
		});
		new FileLockManager(new com.torberel.client.ProjectLockInfo(), p.getProjectDir()).getLockFile().delete();
		deleteAll(p.getProjectDir());
	}

	/** Imports a 400x300 JPEG of one colour into the project, as the import does. */
	public static ImageData importImage(ImageProject p, File folder, String name, Color color) throws Exception {
		BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 400, 300);
		g.dispose();
		File original = new File(folder, name);
		ImageIO.write(bi, "jpg", original);
		return p.importImage(original, name, System.currentTimeMillis(), true);
	}

	/** True when the colours differ by at most 40 in each channel (JPEG is lossy). */
	public static boolean near(Color expected, int rgb) {
		Color c = new Color(rgb);
		return Math.abs(c.getRed() - expected.getRed()) <= 40 && Math.abs(c.getGreen() - expected.getGreen()) <= 40
				&& Math.abs(c.getBlue() - expected.getBlue()) <= 40;
	}

	/** A lab with only a name and an ID, as LabPrintLab reads it from a lab file. */
	private static LabPrintLab testLab() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("lab");
		doc.appendChild(root);
		Element name = doc.createElement(LabPrintLab.LABNAME);
		name.appendChild(doc.createTextNode("Test Lab"));
		root.appendChild(name);
		Element id = doc.createElement(LabPrintLab.LAB_ID);
		id.appendChild(doc.createTextNode("9901"));
		root.appendChild(id);
		return new LabPrintLab(doc);
	}

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteAll(children[i]);
			}
		}
		f.delete();
	}
}
