package com.torberel.imagealigner.view;

import java.util.List;

/**
 * This interface allows objects to be notified of changes in the files located
 * on the ImageAlignerLightTable
 * 
 */
public interface FileChangeListener {
	/**
	 * Receives the whole current image list of the light table's group after every add or remove,
	 * not only the entries that changed.
	 */
	public void update(List files);
}
