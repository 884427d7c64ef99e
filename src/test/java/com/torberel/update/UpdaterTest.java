/*
 * Checks Updater.runUpdate in a temporary folder. One map sends each downloaded file to the file
 * it replaces, and another gives each target its version. Afterwards each target holds the new
 * bytes and has a .log file beside it with its version, and neither a .bak file nor any downloaded
 * file remains.
 */
package com.torberel.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Installing downloaded program files, as WebUpdate hands them to Updater.runUpdate.
 */
public class UpdaterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadedFilesReplaceTheOldOnesAndLogTheirVersion() throws Exception {
		File target = tmp.newFile("torberel.jar");
		Files.write(target.toPath(), "old".getBytes());
		File downloaded = tmp.newFile("torberel.jar_tmp");
		Files.write(downloaded.toPath(), "new program".getBytes());
		// This target does not exist yet; only its lib folder is made, so the update must also
		// place a file that had no old copy.
		File added = new File(tmp.getRoot(), "lib/extra.jar");
		added.getParentFile().mkdirs();
		File downloadedAdded = tmp.newFile("extra.jar_tmp");
		Files.write(downloadedAdded.toPath(), "extra".getBytes());

		// Raw maps keyed by File: each downloaded file to its target, and each target to its
		// version string.
		HashMap files = new HashMap();
		files.put(downloaded, target);
		files.put(downloadedAdded, added);
		HashMap versions = new HashMap();
		versions.put(target, "5.2.1");
		versions.put(added, "1.0");

		Updater.runUpdate(files, versions);

		assertArrayEquals("new program".getBytes(), Files.readAllBytes(target.toPath()));
		assertArrayEquals("extra".getBytes(), Files.readAllBytes(added.toPath()));
		assertEquals("5.2.1", new String(Files.readAllBytes(new File(target.getPath() + ".log").toPath())));
		assertEquals("1.0", new String(Files.readAllBytes(new File(added.getPath() + ".log").toPath())));
		assertFalse(new File(target.getPath() + ".bak").exists());
		assertFalse(downloaded.exists());
		assertFalse(downloadedAdded.exists());
	}
}
