package com.torberel.client.labtemplates;

import com.torberel.client.album.flush.AllTemplatesGroup;
import com.torberel.utils.SystemPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The group that contains a list of all of the lab's Digital Templates.
 *  
 */
public class AllLabTemplatesGroup extends AllTemplatesGroup {

	public AllLabTemplatesGroup(String labID) {
		super(labID);
	}

	/**
	 * Opens all the templates in the lab's Digital Templates directory
	 */
	protected void openTemplates() {
		templatesList = new ArrayList<>();

		File[] files = SystemPreferences.getLabDigitalTemplateDir().listFiles();
		// listFiles returns null when the directory is missing or unreadable; the group then stays
		// empty instead of failing.
		if (files == null) {
			return;
		}
		// Sorting gives the templates a stable, name-ordered listing.
		Arrays.sort(files);
		
		for (int ct = 0; ct < files.length; ct++) {
			// Only entries that hold a template.xml count as templates.
			if (!new File(files[ct], "template.xml").exists()) {
				continue;
			}
			try {
				add(files[ct]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
