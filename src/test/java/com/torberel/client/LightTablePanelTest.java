/*
 * Checks LightTablePanel against image records that ProjectImages makes in a temporary project
 * folder. Choosing a group in the panel's combo box must swap both the list the light table shows
 * and the group the panel listens to, and findImage must match part of a file name. Each test
 * builds its own groups, so no state passes between them.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.client.group.ImageGroup;
import com.torberel.utils.ImageData;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComboBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LightTablePanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ImageData red, green, blue;

	@Before
	public void importImages() throws Exception {
		// A new folder for each test, removed afterwards by the TemporaryFolder rule.
		File project = tmp.newFolder("project");
		red = ProjectImages.importImage(project, "IMG_0001.JPG", Color.red);
		green = ProjectImages.importImage(project, "IMG_0002.JPG", Color.green);
		blue = ProjectImages.importImage(project, "Portrait_7.JPG", Color.blue);
	}

	@Test
	public void choosingAGroupShowsItsImagesAndListensToItAlone() {
		ImageGroup all = new ImageGroup("All Images", null);
		all.addImages(new ImageData[] { red, green, blue });
		ImageGroup picks = new ImageGroup("Picks", null);
		picks.addImages(new ImageData[] { blue });

		// Adding the first item to an empty JComboBox selects it, which is how the panel already
		// shows "all" before anything is chosen.
		LightTablePanel panel = new LightTablePanel(null);
		JComboBox combo = panel.getGroupComboBox();
		combo.addItem(all);
		combo.addItem(picks);
		assertSame(all.getImageDataList(), panel.getLightTable().getAllImages());

		combo.setSelectedItem(picks);
		assertSame(picks, panel.getCurrentGroup());
		assertSame(picks.getImageDataList(), panel.getLightTable().getAllImages());
		assertTrue(picks.hasListener(panel));
		assertFalse(all.hasListener(panel));

		// Picks shows only blue, so one image is selected; blue is also in all, so that single
		// selection survives the switch back.
		panel.getLightTable().selectAllImages();
		panel.setSelectedGroup(all);
		assertSame(all.getImageDataList(), panel.getImageList());
		assertEquals(1, panel.getLightTable().getSelectedImages().length);
	}

	@Test
	public void findMatchesThePartOfANameIgnoringCase() {
		ArrayList list = new ArrayList();
		list.add(red);
		list.add(green);
		list.add(blue);
		// "img_" matches both IMG_0001 and IMG_0002, and red comes back, so the first match in
		// list order wins.
		assertSame(green, LightTablePanel.findImage(list, "0002"));
		assertSame(blue, LightTablePanel.findImage(list, "portrait"));
		assertSame(red, LightTablePanel.findImage(list, "img_"));
		assertNull(LightTablePanel.findImage(list, "IMG_0003"));
	}
}
