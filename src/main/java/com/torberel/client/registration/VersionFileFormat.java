package com.torberel.client.registration;

/**
 * The line layout of one version of the text registration files. Line 0 of every version holds
 * the version number, then come the photographer ID, the time of the last online check (only in
 * versions that keep it) and, for each product in index order, its main line, its second line
 * and its connection line (only in versions that keep it).
 */
class VersionFileFormat {

	private final int numOfProducts;
	private final boolean hasVerificationLine;
	private final boolean hasConnectionLine;

	VersionFileFormat(int numOfProducts, boolean hasVerificationLine, boolean hasConnectionLine) {
		this.numOfProducts = numOfProducts;
		this.hasVerificationLine = hasVerificationLine;
		this.hasConnectionLine = hasConnectionLine;
	}

	int getNumOfProducts() {
		return numOfProducts;
	}

	int getPhotographerIDLine() {
		return 1;
	}

	/**
	 * @return the line of the last online check, or -1 if this version has none
	 */
	int getVerificationLine() {
		return hasVerificationLine ? 2 : -1;
	}

	int getMainLine(int product) {
		return getFirstProductLine() + product * getLinesPerProduct();
	}

	int getSecondLine(int product) {
		return getMainLine(product) + 1;
	}

	/**
	 * @return the connection line of the product, or -1 if this version has none
	 */
	int getConnectionLine(int product) {
		return hasConnectionLine ? getMainLine(product) + 2 : -1;
	}

	/**
	 * @return the number of lines a complete file has
	 */
	int getNumOfLines() {
		return getFirstProductLine() + numOfProducts * getLinesPerProduct();
	}

	private int getFirstProductLine() {
		return hasVerificationLine ? 3 : 2;
	}

	private int getLinesPerProduct() {
		return hasConnectionLine ? 3 : 2;
	}
}
