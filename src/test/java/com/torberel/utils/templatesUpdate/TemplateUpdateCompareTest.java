/*
 * Drives TemplateUpdateCompare and the mask-file readers against temporary folders. The static
 * source and destination directories of UpdateTemplateConstants point at a server folder, reached
 * as a file: URL, and at a local one, and they are put back after each test. Version files are
 * written with VersionFileWriter from id-to-version tables. The tests then compare which groups
 * are asked for, which are unpacked and which versions are recorded.
 */
package com.torberel.utils.templatesUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.utils.maskfilesUpdate.MaskFileReadXMLFile;
import com.torberel.utils.maskfilesUpdate.MaskFileUpdateCompare;
import com.torberel.utils.maskfilesUpdate.UpdateMaskFileConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The template and mask-file refresh of the automatic update, against a "server" folder reached
 * through file: URLs.
 */
public class TemplateUpdateCompareTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The static directories are shared by the whole JVM, so their values are kept here and
	 * restored in restore().
	 */
	private String oldSource;
	private String oldDestination;
	private File server;
	private File local;

	@Before
	public void pointAtTempFolders() throws Exception {
		oldSource = UpdateTemplateConstants.sourceDirectory;
		oldDestination = UpdateTemplateConstants.destinationDirectory;
		server = tmp.newFolder("server");
		local = tmp.newFolder("Digital Templates");
		UpdateTemplateConstants.sourceDirectory = server.toURI().toString();
		UpdateTemplateConstants.destinationDirectory = local.getAbsolutePath();
	}

	@After
	public void restore() {
		UpdateTemplateConstants.sourceDirectory = oldSource;
		UpdateTemplateConstants.destinationDirectory = oldDestination;
	}

	/**
	 * Reads its arguments as id, version pairs, so table("100", "2.0") gives {100=2.0}; an odd
	 * count runs past the end of the array.
	 */
	private static Hashtable table(String... idVer) {
		Hashtable t = new Hashtable();
		for (int i = 0; i < idVer.length; i += 2)
			t.put(idVer[i], idVer[i + 1]);
		return t;
	}

	/**
	 * Matches the form compareXML returns: each id to be fetched, mapped to Boolean.FALSE.
	 */
	private static Hashtable toDownload(String... ids) {
		Hashtable t = new Hashtable();
		for (int i = 0; i < ids.length; i++)
			t.put(ids[i], Boolean.FALSE);
		return t;
	}

	/**
	 * A group zip named id.zip in the server folder, holding one id/template.xml entry.
	 */
	private void serveGroup(String id) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server, id + ".zip")));
		zip.putNextEntry(new ZipEntry(id + "/template.xml"));
		zip.write("<DigitalTemplate/>".getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
	}

	private static Hashtable readTemplates(String path) {
		return new MaskFileReadXMLFile(path, UpdateTemplateConstants.versionInfoElementName).getHashtable();
	}

	@Test
	public void newerAndNewGroupsAreDownloadedOnce() throws Exception {
		String serverFile = new File(server, "templateServerFile.xml").getAbsolutePath();
		// Against the local file, 100 is newer (2.0 over 1.0), 200 is unchanged, and 300 and 400
		// are new, so 200 is the one group left out.
		new VersionFileWriter(serverFile, table("100", "2.0", "200", "1.0", "300", "1.5", "400", "1.0"));
		new VersionFileWriter(UpdateTemplateConstants.getVersionControlFileAtLocal(), table("100", "1.0", "200", "1.0"));
		serveGroup("100");
		serveGroup("300");
		// 400's zip is missing on the server

		TemplateUpdateCompare compare = new TemplateUpdateCompare(null);
		Hashtable toGet = compare.compareXML(serverFile, UpdateTemplateConstants.getVersionControlFileAtLocal(), 0);
		assertEquals(toDownload("100", "300", "400"), toGet);

		compare.updateTemplates(toGet);

		assertTrue(new File(local, "100/template.xml").exists());
		assertTrue(new File(local, "300/template.xml").exists());
		// There is no zip for 400, so no folder is created for it.
		assertFalse(new File(local, "400").exists());
		assertEquals(2, compare.visitAllDirs(local.getAbsolutePath()));
		// the failed group stays out of the local versions, so the next start tries it again
		assertEquals(table("100", "2.0", "200", "1.0", "300", "1.5"), readTemplates(UpdateTemplateConstants.getVersionControlFileAtLocal()));
		// A second compare asks for 400 alone.
		assertEquals(toDownload("400"),
				new TemplateUpdateCompare(null).compareXML(serverFile, UpdateTemplateConstants.getVersionControlFileAtLocal(), 0));
	}

	@Test
	public void eachReaderReadsItsOwnVersionFile() throws Exception {
		Hashtable versions = table("12", "1.0", "34", "2.5");
		String templateFile = new File(local, "templateLocalFile.xml").getAbsolutePath();
		String maskFile = new File(tmp.getRoot(), "maskLocalFile.xml").getAbsolutePath();

		new VersionFileWriter(templateFile, versions);
		// The mask file is written with the mask root and version element names, the template file
		// with the two-argument form.
		new VersionFileWriter(maskFile, versions, UpdateMaskFileConstants.rootElementName, UpdateMaskFileConstants.versionInfoElementName);

		assertEquals(versions, readTemplates(templateFile));
		assertEquals(versions, new MaskFileReadXMLFile(maskFile).getHashtable());
		// Each file holds two entries, and both readers count them alike.
		assertEquals(2, new TemplateUpdateCompare(null).countTemplates(templateFile, 0));
		assertEquals(2, new MaskFileUpdateCompare(null).countMaskFiles(maskFile, 0));
		// a mask file is no template file, and the other way round
		assertTrue(readTemplates(maskFile).isEmpty());
		assertTrue(new MaskFileReadXMLFile(templateFile).getHashtable().isEmpty());
	}
}
