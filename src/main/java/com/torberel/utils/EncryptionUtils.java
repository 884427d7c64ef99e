package com.torberel.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing used for the web album account password.
 */
public class EncryptionUtils {

	/**
	 * MD5 of the bytes as 32 lower-case hex characters, the form the server compares against
	 * (sent as password_md5).
	 */
	public static String md5Hash(byte[] data) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform must provide MD5
			throw new IllegalStateException(e.toString());
		}
		byte[] digest = md.digest(data);
		StringBuffer sb = new StringBuffer(digest.length * 2);
		for (int i = 0; i < digest.length; i++) {
			int b = digest[i] & 0xff;
			if (b < 0x10)
				sb.append('0');
			sb.append(Integer.toHexString(b));
		}
		return sb.toString();
	}
}
