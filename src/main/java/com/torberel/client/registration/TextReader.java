package com.torberel.client.registration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the text registration files that came before product.xml. Line 0 names the version, and
 * the FormatProvider gives the layout of the rest.
 */
public class TextReader implements RegistrationReader {

	private FormatProvider formatProvider;
	private RegistrationData[] registrationData = new RegistrationData[0];
	private String registeredTime = null;
	private String photographerID = null;

	public TextReader(FormatProvider formatProvider) {
		this.formatProvider = formatProvider;
	}

	public void read(File file) throws InvalidRegistrationException {
		List lines = new ArrayList();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line.trim());
				}
			}
			finally {
				reader.close();
			}
		}
		catch (IOException e) {
			throw new InvalidRegistrationException("Unable to read " + file, e);
		}

		// An empty file gives no format and so fails like an unknown version.
		VersionFileFormat format = lines.isEmpty() ? null : formatProvider.getFormat((String) lines.get(0));
		if (format == null) {
			throw new InvalidRegistrationException("Unknown registration file version in " + file);
		}
		// Checking the length first keeps every later lines.get in range; extra lines are ignored.
		// For 5.1.0: 3 + 6 products × 3 lines = 21 lines.
		if (lines.size() < format.getNumOfLines()) {
			throw new InvalidRegistrationException("Incomplete registration file " + file);
		}

		String verification = null;
		if (format.getVerificationLine() >= 0) {
			verification = (String) lines.get(format.getVerificationLine());
			try {
				// The number is only validated; the text itself is kept.
				Long.parseLong(verification);
			}
			catch (NumberFormatException e) {
				throw new InvalidRegistrationException("Invalid verification time in " + file, e);
			}
		}

		RegistrationData[] data = new RegistrationData[format.getNumOfProducts()];
		for (int i = 0; i < data.length; i++) {
			int connectionLine = format.getConnectionLine(i);
			// Without a connection line, null is passed, so the product needs no connection.
			data[i] = RegistrationData.fromSavedValues(ProductInfo.getByIndex(i),
					(String) lines.get(format.getMainLine(i)), (String) lines.get(format.getSecondLine(i)),
					connectionLine < 0 ? null : (String) lines.get(connectionLine));
		}

		registrationData = data;
		registeredTime = verification;
		photographerID = (String) lines.get(format.getPhotographerIDLine());
	}

	public int getNumOfProducts() {
		return registrationData.length;
	}

	public RegistrationData getRegistrationData(int index) {
		return registrationData[index];
	}

	public String getRegisteredTime() {
		return registeredTime;
	}

	public String getPhotographerID() {
		return photographerID;
	}
}
