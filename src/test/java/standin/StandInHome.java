package standin;

import com.torberel.utils.SystemPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/**
 * A stand-in on free ports for each test, keeping its data in a new folder, with the program
 * pointed at it as the stand-in's start does: the proxy goes into the home's Preferences.xml, and
 * the preferences load again, which sets the proxy.
 */
public class StandInHome extends ExternalResource {

	private File data;
	private StandIn standIn;

	protected void before() throws Throwable {
		data = Files.createTempDirectory("standin").toFile();
		standIn = new StandIn(data, 0, 0, 0);
		standIn.start();
		StandIn.writePreferences(new File(SystemPreferences.SYSTEM_PREFERENCES_PATH, "Preferences.xml"), standIn.getPort());
		SystemPreferences.reloadPrefs();
	}

	protected void after() {
		try {
			standIn.stop();
		}
		catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Closes the lab order socket, as a lab server that is offline; the lab IP lookup still names it. */
	public void closeLabOrders() throws java.io.IOException {
		standIn.orders.close();
	}

	/** A file of the stand-in's data folder. */
	public File data(String path) {
		return new File(data, path);
	}
}
