/*
 * An ImageGroup that accepts every image and is built either from a name, project and initial size
 * or from a file, with a name prefix of "Album - " and an empty suffix.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageData;

import java.io.File;

public class AlbumGroup extends ImageGroup {
	public static final String ALBUM_GROUP_PREFIX = "Album - ";
	public static final String ALBUM_GROUP_SUFFIX = "";
	
	public AlbumGroup(String strGroupName, ImageProject proj, int initialSize) {
		super(strGroupName, proj, initialSize);
	}

	public AlbumGroup(File file, ImageProject iProj) throws Exception {
		super(file, iProj);
	}

	/**
	 * Every image is accepted at every index, so no image is rejected by this check.
	 */
	protected boolean isImageValid(ImageData iData, int index) {
		return true;
	}
}
