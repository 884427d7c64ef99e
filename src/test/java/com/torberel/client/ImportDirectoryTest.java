package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Project → Add Images → Locate Folder in a new project, as ImageProjectImport's importer does it,
 * then a second folder while the first is still being loaded.
 */
public class ImportDirectoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The project's background importer starts and hides its progress bar while the event thread
	 * is still adding the folder, which then suspends that importer: both go on, and every image
	 * of both folders reaches the light table with its low-res copy and thumbnail.
	 */
	@Test
	public void addingFoldersWhileTheImporterIsWorkingCompletes() throws Exception {
		// Closing the import's (modal) progress dialog would stop the import.
		final StartedProgram program = new StartedProgram(new String[] { "Adding 3 images" });
		final ImageProject p = ImageProject.createProject("ImportDirectoryTest", TestLab.install(), SystemPreferences.LOCAL_HOST, false);
		program.open(p);
		final CountDownLatch added = new CountDownLatch(1);
		final ImportDirectory[] first = new ImportDirectory[1];
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// getImageImporter starts the importer, whose first pass hides its progress
					// bar while this event thread is busy adding the folder.
					PassiveImageImporter importer = p.getImageImporter();
					while (importer.getState() != Thread.State.WAITING)
						Thread.sleep(10);
					first[0] = new ImportDirectory(folder("A"), p, program.main, false, null);
					added.countDown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		assertTrue("the event thread is deadlocked with the importer", added.await(30, TimeUnit.SECONDS));
		first[0].join();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				new ImportDirectory(folder("B"), p, program.main, false, null);
			}
		});

		List shown = null;
		for (int i = 0; i < 600 && !loaded(shown = program.main.getLightTablePanel().getLightTable().getAllImages(), p); i++)
			Thread.sleep(100);
		assertEquals(6, shown.size());
		assertTrue(loaded(shown, p));
		program.stop();
	}

	/** Six images, each with its low-res copy and thumbnail. */
	static boolean loaded(List shown, ImageProject p) {
		for (int i = 0; i < shown.size(); i++) {
			ImageData iData = (ImageData) shown.get(i);
			if (!iData.getLowResImageFile().isFile() || !new File(SystemPreferences.getThumbsDir(p.getProjectDir()), iData.getID()).isFile())
				return false;
		}
		return shown.size() == 6;
	}

	/** A folder of three 2000x1400 JPEGs named after it. */
	File folder(String name) {
		try {
			File dir = tmp.newFolder(name);
			for (int i = 0; i < 3; i++)
				ImageIO.write(new BufferedImage(2000, 1400, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, name + i + ".jpg"));
			return dir;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
