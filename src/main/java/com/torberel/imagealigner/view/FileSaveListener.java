package com.torberel.imagealigner.view;

import java.io.File;

/**
 * This interface allows objects to be notified when a file from the
 * ImageAlignerLightTable has been saved to disk
 * 
 */
public interface FileSaveListener {
	/**
	 * Receives the file that was just written to disk.
	 */
	public void fileSaved(File file);
}
