package com.torberel.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts an order's card details with the lab's public key (BuildOrderFile's billingInfo).
 *
 * The key file holds the lab's RSA public key in X.509 form (DER bytes), as
 * LabUtils.downloadPublicKey gives it. The output is the single RSA/ECB/PKCS1Padding block of the
 * UTF-8 text, which the lab decrypts with its private key.
 */
public class Encrypt {

	private static final String KEY_ALGORITHM = "RSA";
	private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

	public static void encrypt(String plain, String publicKeyFilePath, String outFilePath) throws Exception {
		PublicKey key = readPublicKey(new File(publicKeyFilePath));
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));

		OutputStream out = new FileOutputStream(outFilePath);
		try {
			out.write(encrypted);
			out.flush();
		} finally {
			out.close();
		}
	}

	private static PublicKey readPublicKey(File file) throws Exception {
		return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(Files.readAllBytes(file.toPath())));
	}
}
