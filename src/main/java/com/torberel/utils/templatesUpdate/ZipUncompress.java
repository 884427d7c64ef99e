package com.torberel.utils.templatesUpdate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
		InputStream in = null;
		try {
			File dest = new File(destDir);
			dest.mkdirs();
			String destPath = dest.getCanonicalPath() + File.separator;
			in = new URL(zipUrl).openStream();
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File f = new File(dest, entry.getName());
				// an entry may not climb out of the destination folder
				if (!f.getCanonicalPath().startsWith(destPath))
					throw new IOException("Zip entry outside the destination: " + entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				try {
					int n;
					while ((n = zin.read(buffer)) != -1)
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			}
			success = true;
		} catch (Exception e) {
			System.err.println("ZipUncompress: could not unpack " + zipUrl + " " + e);
			success = false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	public boolean isSuccess() {
		return success;
	}
}
