package com.torberel.client.registration;

/**
 * The layouts of the two text registration files: product.config (version 5.0.0, five products)
 * and product510.config (version 5.1.0, which added Image Aligner, the time of the last online
 * check and the connection lines).
 */
public class TextRegistrationFormatProvider implements FormatProvider {

	/**
	 * @return the layout of this version, or null for any other version
	 */
	public VersionFileFormat getFormat(String version) {
		if (Registration.Version500.equals(version)) {
			return new VersionFileFormat(5, false, false);
		}
		if (Registration.Version510.equals(version)) {
			return new VersionFileFormat(6, true, true);
		}
		return null;
	}
}
