package com.torberel.client.registration;

import com.torberel.utils.XmlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads product.xml as Registration.saveRegistrationXmlData writes it. The root
 * "product-information" holds "version", "photographer-id" and "verification", then a
 * "main-line", "second-line" and "connection" for every product, shuffled and mixed with decoys.
 * The "at" attribute of each element tells which product it belongs to; decoys carry an "at"
 * that belongs to no product.
 */
public class XmlReader implements RegistrationReader {

	private static final String ROOT = "product-information";
	private static final String PHOTOGRAPHER_ID = "photographer-id";
	private static final String VERIFICATION = "verification";
	private static final String MAIN_LINE = "main-line";
	private static final String SECOND_LINE = "second-line";
	private static final String CONNECTION = "connection";
	private static final String AT = "at";

	/** The product index is kept as the remainder of the "at" number; 0 marks a decoy. */
	private static final int AT_MODULUS = 97;
	private static final int AT_RADIX = 36;
	private static final String[] DECOY_NAMES = { MAIN_LINE, SECOND_LINE, CONNECTION, "check-line" };

	private static final Random random = new Random();

	private RegistrationData[] registrationData = new RegistrationData[0];
	private String registeredTime = null;
	private String photographerID = null;

	public XmlReader() {
	}

	public void read(File file) throws InvalidRegistrationException {
		Document doc;
		try {
			doc = XmlUtils.getDocument(file);
		}
		catch (Exception e) {
			throw new InvalidRegistrationException("Unable to read " + file, e);
		}
		Element root = doc.getDocumentElement();
		if (root == null || !ROOT.equals(root.getTagName())) {
			throw new InvalidRegistrationException("No " + ROOT + " in " + file);
		}

		Map mainLines = new HashMap();
		Map secondLines = new HashMap();
		Map connections = new HashMap();
		String pid = null;
		String verification = null;
		int count = 0;
		for (Iterator it = XmlUtils.getDirectDescendents(root).iterator(); it.hasNext();) {
			Element elem = (Element) it.next();
			String name = elem.getTagName();
			String value = XmlUtils.getNodeValue(elem);
			value = value == null ? "" : value.trim();
			if (PHOTOGRAPHER_ID.equals(name)) {
				pid = value;
				continue;
			}
			if (VERIFICATION.equals(name)) {
				verification = value;
				continue;
			}
			Map target = MAIN_LINE.equals(name) ? mainLines : SECOND_LINE.equals(name) ? secondLines
					: CONNECTION.equals(name) ? connections : null;
			int index = readAttributeValue(elem.getAttribute(AT));
			if (target == null || index < 0 || index >= ProductInfo.getNumberOfProducts()) {
				continue; // a decoy
			}
			if (target.put(Integer.valueOf(index), value) != null) {
				throw new InvalidRegistrationException("Product " + index + " appears twice in " + file);
			}
			count = Math.max(count, index + 1);
		}

		RegistrationData[] data = new RegistrationData[count];
		for (int i = 0; i < count; i++) {
			Integer key = Integer.valueOf(i);
			if (!mainLines.containsKey(key) || !secondLines.containsKey(key) || !connections.containsKey(key)) {
				throw new InvalidRegistrationException("Product " + i + " is incomplete in " + file);
			}
			data[i] = RegistrationData.fromSavedValues(ProductInfo.getByIndex(i),
					(String) mainLines.get(key), (String) secondLines.get(key), (String) connections.get(key));
		}
		if (verification != null) {
			try {
				Long.parseLong(verification);
			}
			catch (NumberFormatException e) {
				throw new InvalidRegistrationException("Invalid verification time in " + file, e);
			}
		}

		registrationData = data;
		registeredTime = verification;
		photographerID = pid;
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

	/**
	 * @return the "at" value of the product with this index; a new value on every call
	 */
	public static String generateAttributeValue(int index) {
		return encode(index + 1);
	}

	/**
	 * @return the value saved as the second line of a registered product
	 */
	public static long generateRegisteredData() {
		return System.currentTimeMillis();
	}

	/**
	 * @return an element that read skips
	 */
	public static Element getRandomElement(Document doc) {
		Element elem = XmlUtils.createElement(doc, DECOY_NAMES[random.nextInt(DECOY_NAMES.length)],
				Long.toString(random.nextLong() & Long.MAX_VALUE, AT_RADIX));
		elem.setAttribute(AT, encode(0));
		return elem;
	}

	private static String encode(int remainder) {
		long n = (long) (1 + random.nextInt(100000)) * AT_MODULUS + remainder;
		return Long.toString(n, AT_RADIX);
	}

	/**
	 * @return the product index of an "at" value, or -1 for a decoy or an invalid value
	 */
	private static int readAttributeValue(String value) {
		try {
			return (int) (Long.parseLong(value, AT_RADIX) % AT_MODULUS) - 1;
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}
}
