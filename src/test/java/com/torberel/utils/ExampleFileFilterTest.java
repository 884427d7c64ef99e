/*
 * Checks that ExampleFileFilter accepts directories and any name whose last extension matches one
 * that was added, in any letter case.
 */
package com.torberel.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The slide-show music chooser's filter.
 */
public class ExampleFileFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsFoldersAndTheListedExtensionsInAnyCase() throws Exception {
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("mp3");
		filter.addExtension("wav");

		assertTrue(filter.accept(tmp.newFolder("music")));
		// Only the folder exists on disk; these files are never created, so the filter is judged
		// on the name alone.
		assertTrue(filter.accept(new File(tmp.getRoot(), "song.MP3")));
		assertTrue(filter.accept(new File(tmp.getRoot(), "a.b.wav")));
		assertFalse(filter.accept(new File(tmp.getRoot(), "notes.txt")));
		// A bare name equal to an extension has no dot, and in song.mp3.bak only the final bak
		// counts.
		assertFalse(filter.accept(new File(tmp.getRoot(), "mp3")));
		assertFalse(filter.accept(new File(tmp.getRoot(), "song.mp3.bak")));
	}
}
