package com.torberel;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.runner.notification.RunListener;

/**
 * Surefire starts each test class in a JVM of its own and creates this listener there first:
 * it points user.home at a new empty folder, so the program's settings, labs and projects of one
 * test class never reach another.
 */
public class FreshHome extends RunListener {

	public FreshHome() throws IOException {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
	}
}
