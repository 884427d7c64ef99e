package standin;

import com.torberel.client.registration.TempHome;
import com.torberel.utils.SystemPreferences;

import java.io.File;

/**
 * Runs a task of the program against a stand-in on free ports: the stand-in keeps its data in
 * DIR/data, and the task runs in a temporary home DIR/home (see TempHome) whose Preferences.xml
 * the task points at the stand-in by calling point(), as the stand-in's start does.
 */
public final class StandInHome {

	private StandInHome() {
	}

	public static Object run(File dir, Class taskClass) throws Exception {
		StandIn standIn = new StandIn(new File(dir, "data"), 0, 0, 0);
		standIn.start();
		System.setProperty("standin.port", String.valueOf(standIn.getPort()));
		System.setProperty("standin.data", new File(dir, "data").getAbsolutePath());
		try {
			return TempHome.run(new File(dir, "home"), taskClass);
		}
		finally {
			standIn.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/**
	 * Points the temporary home's preferences at the stand-in, then loads them as the program's
	 * start does, which sets the proxy. Call it before SystemPreferences loads.
	 */
	public static void point() throws Exception {
		StandIn.writePreferences(new File(System.getProperty("user.home"),
				"TorbeRel" + File.separator + "System Preferences" + File.separator + "Preferences.xml"),
				Integer.getInteger("standin.port").intValue());
		SystemPreferences.getWebServicesAddress();
	}

	/** A file of the stand-in's data folder. */
	public static File data(String path) {
		return new File(System.getProperty("standin.data"), path);
	}
}
