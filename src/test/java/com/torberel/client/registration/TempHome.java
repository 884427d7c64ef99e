package com.torberel.client.registration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

/**
 * Runs a task with user.home pointing at a temporary folder, in a class loader of its own, for
 * test classes whose tests each need a home of their own (FreshHome gives each class one).
 * SystemPreferences fixes its folders from user.home when its class loads, so a fresh copy of
 * the program's classes sees only the temporary home, and the copies the other tests use keep
 * theirs. The task class needs a public no-argument constructor and must hand back only JDK
 * types.
 */
public final class TempHome {

	private TempHome() {
	}

	/**
	 * Writes the preferences file of the temporary home with the web services address set, the
	 * way the program keeps it. A task calls this before anything loads SystemPreferences.
	 */
	public static void setWebServicesAddress(String address) throws Exception {
		writePreferences(System.getProperty("user.home"), "<web-services-address>" + address + "</web-services-address>");
	}

	private static void writePreferences(String home, String values) throws Exception {
		File dir = new File(home, "TorbeRel" + File.separator + "System Preferences");
		dir.mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, "Preferences.xml"));
		try {
			out.write(("<System-Preference>" + values + "</System-Preference>").getBytes("UTF-8"));
		}
		finally {
			out.close();
		}
	}

	public static Object run(File home, Class taskClass) throws Exception {
		String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++)
			urls[i] = new File(entries[i]).toURI().toURL();
		String realHome = System.getProperty("user.home");
		URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		try {
			// the preferences of a program that has run before, with every value at its default
			writePreferences(home.getAbsolutePath(), "");
			System.setProperty("user.home", home.getAbsolutePath());
			Callable task = (Callable) loader.loadClass(taskClass.getName()).getDeclaredConstructor().newInstance();
			return task.call();
		}
		finally {
			System.setProperty("user.home", realHome);
			loader.close();
		}
	}
}
