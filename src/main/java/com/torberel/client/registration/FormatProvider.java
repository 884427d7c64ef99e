package com.torberel.client.registration;

/**
 * Supplies the version file format to use for a given key.
 *
 */
public interface FormatProvider {
	/**
	 * The interface sets no rule for unknown or null keys.
	 */
	public VersionFileFormat getFormat(String r);
}
