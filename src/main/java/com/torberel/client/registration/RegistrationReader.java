package com.torberel.client.registration;

import java.io.File;

/**
 * Reads the registration data of the products from one registration file format.
 */
public interface RegistrationReader {

	public void read(File file) throws InvalidRegistrationException;

	/**
	 * @return how many products the file held; products from this index on are not in the file
	 */
	public int getNumOfProducts();

	public RegistrationData getRegistrationData(int index);

	/**
	 * @return the time of the last successful online check in ms, or null if the file has none
	 */
	public String getRegisteredTime();

	public String getPhotographerID();
}
