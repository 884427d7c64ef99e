package com.torberel.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An order's billingInfo: BuildOrderFile writes the lab's key to pkey and encrypts the card
 * string into billingInfo; the lab decrypts it with its private key.
 */
public class EncryptTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String decrypt(File billingInfo, KeyPair labKeys) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, labKeys.getPrivate());
		return new String(c.doFinal(Files.readAllBytes(billingInfo.toPath())), "UTF-8");
	}

	private static KeyPair labKeys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	@Test
	public void billingInfoDecryptsBackWithTheLabsKey() throws Exception {
		KeyPair keys = labKeys();
		File pkey = tmp.newFile("pkey");
		Files.write(pkey.toPath(), keys.getPublic().getEncoded());
		File billingInfo = new File(tmp.getRoot(), "billingInfo");
		// as BuildOrderFile joins it: number--month--year--cvv2, a missing field as "null"
		String card = "4111111111111111--07--2031--null";

		Encrypt.encrypt(card, pkey.getAbsolutePath(), billingInfo.getAbsolutePath());

		assertEquals(256, billingInfo.length());
		assertEquals(card, decrypt(billingInfo, keys));
	}
}
