/*
 * Reads a template's template.xml and turns its DefaultPrintSize text into an ImageSize from the
 * project's lab. The reader keeps element text only at element end; getDefaultPrintSize builds
 * one, loads the file, and looks up the captured ID.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.utils.ImageSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.xml.sax.Attributes;

public class DefaultSizeSax extends MetadataReader {

	private String defaultSizeStr = null;

	@Override
	public void handleNodeTop(String nodeTag, Attributes attributes) {
	}

	@Override
	public void handleNodeEnd(String nodeTag, String nodeValue) {
		// If the tag appears more than once, the last one read wins.
		if( "DefaultPrintSize".equals( nodeTag ) ) {
			this.defaultSizeStr = nodeValue;
		}
	}

	public String getDefaultSizeStr() {
		return this.defaultSizeStr;
	}

	/**
	 * Returns null when template.xml is missing from templateDir or has no DefaultPrintSize
	 * element; a missing file is also reported on standard error.
	 */
	public static ImageSize getDefaultPrintSize(ImageProject project, File templateDir) {
		ImageSize defaultSize = null;
		try {
			DefaultSizeSax sax = new DefaultSizeSax();
			sax.loadMetadata( new FileInputStream( new File( templateDir, "template.xml" ) ) );
			String defaultSizeID = sax.getDefaultSizeStr();
			if( defaultSizeID != null ) {
				defaultSize = project.getLab().getImageSize( defaultSizeID );
			}
		} catch (FileNotFoundException e) {
			System.err.println("Couldn't find the template xml file in " + templateDir);
		}
		return defaultSize;
	}
}
