package com.torberel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LabManager;
import com.torberel.client.StartedProgram;
import com.torberel.client.album.AlbumCompany;
import com.torberel.client.album.MatInformation;
import com.torberel.client.album.flush.DefaultSizeSax;
import com.torberel.client.album.flush.DigitalTemplateThumb;
import com.torberel.client.labtemplates.AllLabTemplatesGroup;
import com.torberel.utils.maskfilesUpdate.UpdateMaskFileConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Element;

import standin.StandInHome;

/**
 * The update server's album company and lab templates, as the stand-in's starting data serves
 * them: offered to a project of the lab of src/main/lab, installed by the first start's update
 * and read as New Album and the Digital Products screen read them. Runs the main window, so it
 * needs a display (Xvfb in CI).
 */
public class UpdateServerContentTest {

	@Rule
	public StandInHome standIn = new StandInHome();

	@Test
	public void albumCompanyAndLabTemplatesInstall() throws Exception {
		// installed in a folder without lab.zip, so a lab-lite build whatever the working folder holds
		System.setProperty("lax.dir", System.getProperty("user.home"));
		StartedProgram program = new StartedProgram(new String[0]);
		try {
			// the start's own update (no lab yet) ends with the masks' version file
			File masks = new File(UpdateMaskFileConstants.getVersionControlFileAtLocal());
			for (int i = 0; i < 600 && !masks.exists(); i++)
				Thread.sleep(100);
			// the lab, as Find Labs leaves one
			Files.copy(new File("src/main/lab/lab.xml").toPath(), new File(SystemPreferences.getLabLiteLabsDirectory(), "PROOFLAB.lab").toPath());
			LabManager.getInstance().resetAvailableLabs();
			ImageProject project = ImageProject.createProject("Updates", LabManager.getInstance().getLabInfo("PROOFLAB"), SystemPreferences.LOCAL_HOST, false);
			program.open(project);

			WebUpdate update = new WebUpdate(program.main);
			ArrayList offered = update.checkForUpdates();
			assertEquals(2, offered.size());
			update.bKeepRunning = false; // no restart after installing
			update.forceUpdate(offered); // as the first start does; it ends showing the welcome screen again
			String welcome = "Welcome To " + ImageMain.PROGRAM_NAME;
			for (int i = 0; i < 600 && Collections.frequency(program.closed, welcome) < 2; i++)
				Thread.sleep(100);

			MatInformation mats = new MatInformation(SystemPreferences.getAlbumCompaniesProgramDirectory().getAbsolutePath());
			AlbumCompany albums = AlbumCompany.getInstance();
			String design = (String) albums.getAllModels(mats.setupParse("Plain Albums")).keySet().iterator().next();
			String size = (String) albums.getAllModelSizeDescriptions(design).keySet().iterator().next();
			mats.load(size);
			for (int n = 1; n <= 3; n++)
				assertEquals(1, albums.getAllModelSizeMatsPerNumImages(size, String.valueOf(n)).size());
			assertEquals(3, albums.getModelSizeDefaultMats(size).size());

			List products = new AllLabTemplatesGroup("PROOFLAB").getGroupList();
			assertEquals(1, products.size());
			File product = ((DigitalTemplateThumb) products.get(0)).getTemplateDir();
			assertEquals("8x10", DefaultSizeSax.getDefaultPrintSize(project, product).getDescription());
		} finally {
			program.stop();
		}
	}

	@Test
	public void aLaterVersionWithMorePartsIsOffered() throws Exception {
		System.setProperty("lax.dir", System.getProperty("user.home"));
		StartedProgram program = new StartedProgram(new String[0]);
		File lab = new File(SystemPreferences.getLabLiteLabsDirectory(), "PROOFLAB.lab");
		File log = null;
		try {
			File masks = new File(UpdateMaskFileConstants.getVersionControlFileAtLocal());
			for (int i = 0; i < 600 && !masks.exists(); i++)
				Thread.sleep(100);
			Files.copy(new File("src/main/lab/lab.xml").toPath(), lab.toPath(), StandardCopyOption.REPLACE_EXISTING);
			LabManager.getInstance().resetAvailableLabs();
			program.open(ImageProject.createProject("Versions", LabManager.getInstance().getLabInfo("PROOFLAB"), SystemPreferences.LOCAL_HOST, false));
			// Plain Albums 1.0 is installed, and the update server offers 1.0.1
			File albums = new File(SystemPreferences.getAlbumCompaniesProgramDirectory(), "Plain Albums");
			log = new File(albums.getPath() + ".log");
			WebUpdate.updateLog(albums, "1.0");
			File serverLog = standIn.data("updates/updates/albums/update_log.php");
			Files.write(serverLog.toPath(), new String(Files.readAllBytes(serverLog.toPath()), "UTF-8").replace("<version>1.0<", "<version>1.0.1<").getBytes("UTF-8"));

			ArrayList offered = new WebUpdate(program.main).checkForUpdates();
			List names = new ArrayList();
			for (int i = 0; offered != null && i < offered.size(); i++)
				names.add(XmlUtils.getNodeValue((Element) offered.get(i), "file-name"));
			assertTrue(names.toString(), names.contains("Plain Albums"));
		} finally {
			program.stop();
			// the class's other case starts without them
			lab.delete();
			if (log != null)
				log.delete();
		}
	}
}
