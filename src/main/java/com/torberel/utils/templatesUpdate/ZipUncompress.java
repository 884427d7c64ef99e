package com.torberel.utils.templatesUpdate;

import com.torberel.utils.FileUtils;

import java.io.File;
import java.net.URL;

/**
 * Downloads a group's zip and unpacks it into a folder. The work is done in the constructor;
 * isSuccess() tells whether every entry was written.
 */
public class ZipUncompress {

	private boolean success = false;

	/**
	 * @param zipUrl the zip's address; ".zip" is added when it has no such ending, since the
	 *        callers build it from the group ID
	 * @param destDir the folder the entries are unpacked into, keeping their paths
	 */
	public ZipUncompress(String zipUrl, String destDir) {
		if (zipUrl == null || destDir == null)
			return;
		if (!zipUrl.toLowerCase().endsWith(".zip"))
			zipUrl = zipUrl + ".zip";
		File zip = null;
		try {
			zip = File.createTempFile("group", ".zip");
			FileUtils.copyFile(new URL(zipUrl).openStream(), zip);
			new FileUtils().unzip(zip, new File(destDir), null);
			success = true;
		} catch (Exception e) {
			System.err.println("ZipUncompress: could not unpack " + zipUrl + " " + e);
			success = false;
		} finally {
			if (zip != null)
				zip.delete();
		}
	}

	public boolean isSuccess() {
		return success;
	}
}
