package com.torberel.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The studio edition that also opens template designer projects (-Dtorberel.edition=cis) starts
 * as the studio, with its Projection Sales and without the designer's own start (needs a display).
 */
public class CisStartTest {

	@Test
	public void startsAsTheStudioThatReadsDesignerProjects() throws Exception {
		System.setProperty("torberel.edition", "cis");
		StartedProgram program = new StartedProgram(new String[0]);
		try {
			assertTrue(program.main.isShowing());
			assertTrue(program.closed.contains("Welcome To " + ImageMain.PROGRAM_NAME));
			assertTrue(ImageMain.IS_CIS && ImageMain.IS_DSLP);
			assertFalse(ImageMain.IS_STAND_ALONE_CIS);
		} finally {
			program.stop();
		}
	}
}
