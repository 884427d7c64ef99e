package com.torberel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Keeping preferences. Preferences.xml lives at a fixed place under the user's home, so the
 * restart test puts back whatever file was there.
 */
public class SystemPreferencesTest {

	@Test
	public void defaultGroupNamesComeAsOneCommaJoinedString() {
		try {
			SystemPreferences.setDefaultGroupNames("Kids,Pets,Family");
			assertArrayEquals(new String[] { "Kids", "Pets", "Family" }, SystemPreferences.getDefaultGroupNames());
			// removing the last group leaves no names, not one empty name
			SystemPreferences.setDefaultGroupNames("");
			assertEquals(0, SystemPreferences.getDefaultGroupNames().length);
		} finally {
			SystemPreferences.reloadPrefs();
		}
	}

	@Test
	public void renameOriginalImagesAndDefaultPriceListSurviveARestart() throws Exception {
		File prefs = new File(SystemPreferences.SYSTEM_PREFERENCES_PATH, "Preferences.xml");
		byte[] saved = prefs.exists() ? Files.readAllBytes(prefs.toPath()) : null;
		try {
			SystemPreferences.setRenameOriginalImages(false);
			SystemPreferences.setDefuaultPriceListID("pl-42"); // saves the file

			SystemPreferences.reloadPrefs();

			assertFalse(SystemPreferences.getRenameOriginalImages());
			Document doc = SystemPreferences.toXml();
			assertEquals("pl-42", XmlUtils.getNodeValue(doc, SystemPreferences.DEFAULT_PRICE_LIST_ID));
		} finally {
			if (saved != null)
				Files.write(prefs.toPath(), saved);
			else
				prefs.delete();
			SystemPreferences.reloadPrefs();
		}
	}
}
