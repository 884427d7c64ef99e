package com.torberel.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and files with one of the added extensions, whatever
 * their case.
 */
public class ExampleFileFilter extends FileFilter {

	private List extensions = new ArrayList();
	private String description = null;

	public ExampleFileFilter() {
	}

	/**
	 * @param extension without the dot, e.g. "mp3"
	 */
	public void addExtension(String extension) {
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean accept(File f) {
		if (f == null)
			return false;
		if (f.isDirectory())
			return true;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return false;
		return extensions.contains(name.substring(dot + 1).toLowerCase());
	}

	/**
	 * The description followed by the extensions, e.g. "MP3 & WAV Files (*.mp3, *.wav)".
	 */
	public String getDescription() {
		StringBuffer sb = new StringBuffer(description == null ? "" : description);
		sb.append(" (");
		for (int i = 0; i < extensions.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append("*.").append(extensions.get(i));
		}
		sb.append(")");
		return sb.toString();
	}
}
