package com.torberel.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The stand-alone projection edition (-Dtorberel.edition=projection-standalone) asks stand-alone
 * or lab before the welcome screen (needs a display).
 */
public class ProjectionStandaloneStartTest {

	@Test
	public void startAsksStandAloneOrLabFirst() throws Exception {
		System.setProperty("torberel.edition", "projection-standalone");
		StartedProgram program = new StartedProgram(new String[0]);
		try {
			int ask = program.closed.indexOf("Setup Lab Preferences");
			assertTrue(program.closed.toString(), ask >= 0 && ask < program.closed.indexOf("Welcome To " + ImageMain.PROGRAM_NAME));
		} finally {
			program.stop();
		}
	}
}
