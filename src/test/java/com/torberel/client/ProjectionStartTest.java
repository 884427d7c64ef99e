package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torberel.client.projectionsales.ProjectionPreferences;
import com.torberel.utils.SystemPreferences;

import org.junit.Test;

/**
 * The projection edition (-Dtorberel.edition=projection) starts with the slide show settings
 * kept in the projection preferences (needs a display).
 */
public class ProjectionStartTest {

	@Test
	public void startsWithTheSlideShowSettingsOfProjection() throws Exception {
		System.setProperty("torberel.edition", "projection");
		StartedProgram program = new StartedProgram(new String[0]);
		try {
			assertFalse(program.closed.contains("Setup Lab Preferences"));
			boolean fit = !ProjectionPreferences.getSlideShowFitImage();
			SystemPreferences.setSlideShowFitImage(fit);
			assertEquals(Boolean.valueOf(fit), Boolean.valueOf(ProjectionPreferences.getSlideShowFitImage()));
		} finally {
			program.stop();
		}
	}
}
