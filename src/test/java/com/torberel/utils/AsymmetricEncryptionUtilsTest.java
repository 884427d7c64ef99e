/*
 * Round-trips customer text through a key pair from AsymmetricEncryptionUtils.createLPKeyPair. The
 * test encrypts with the Base64 public key, as a storefront would, and decrypts with the
 * password-protected private key. It then checks what happens with a wrong password and after a
 * password change.
 */
package com.torberel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The storefront key pair: the storefront encrypts a customer's billing and shipping fields with
 * the uploaded public key; the program decrypts them with the private key under the password.
 */
public class AsymmetricEncryptionUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// 14 fields, longer than one RSA block
	private static final String CUSTOMER = "billing_name=Ann Lee|*|billing_address1=12 Long Street Apartment 4|*|"
			+ "billing_address2=Suite 100|*|billing_city=Springfield|*|billing_state=IL|*|billing_zip=62701|*|"
			+ "billing_phone=555-0100|*|shipping_name=Ann Lee|*|shipping_address1=12 Long Street Apartment 4|*|"
			+ "shipping_address2=Suite 100|*|shipping_city=Springfield|*|shipping_state=IL|*|shipping_zip=62701|*|"
			+ "shipping_phone=555-0100";

	/** What the storefront does with the public key: RSA blocks of at most 245 bytes. */
	private File storefrontEncrypt(String publicKey, String text) throws Exception {
		// The public key arrives as Base64 text of an X.509 encoding.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, key);
		byte[] plain = text.getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each chunk of up to 245 bytes is encrypted by its own doFinal and the resulting blocks
		// are written back to back, so decrypting has to split the file into blocks again.
		for (int off = 0; off < plain.length; off += 245)
			out.write(c.doFinal(plain, off, Math.min(245, plain.length - off)));
		File f = tmp.newFile("order.enc");
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	@Test
	public void customerDataDecryptsWithTheAccountPassword() throws Exception {
		// The private key comes back as text; decrypt takes it as ASCII bytes, together with the
		// file path and the password.
		AsymmetricEncryptionUtils.EncodedKeyPair keys = AsymmetricEncryptionUtils.createLPKeyPair("secret1");
		File cipherFile = storefrontEncrypt(keys.publicKey, CUSTOMER);

		String text = AsymmetricEncryptionUtils.decrypt(keys.privateKey.getBytes("US-ASCII"), cipherFile.getAbsolutePath(), "secret1");

		assertEquals(CUSTOMER, text);
		// The separator |*| is escaped for the regex because | and * are metacharacters; CUSTOMER
		// joins 14 fields with it.
		assertEquals(14, text.split("\\|\\*\\|").length);
	}

	@Test
	public void wrongPasswordAndChangedPassword() throws Exception {
		AsymmetricEncryptionUtils.EncodedKeyPair keys = AsymmetricEncryptionUtils.createLPKeyPair("old-pw");
		File cipherFile = storefrontEncrypt(keys.publicKey, "billing_name=Bo");
		byte[] oldKey = keys.privateKey.getBytes("US-ASCII");
		try {
			// A wrong password is expected to show up as BadPaddingException, so reaching the
			// catch below is the passing path.
			AsymmetricEncryptionUtils.decrypt(oldKey, cipherFile.getAbsolutePath(), "not-the-pw");
			fail("a wrong password must raise BadPaddingException");
		} catch (BadPaddingException expected) {
		}

		// the password change re-keys the same private key: the old cipher text stays readable
		String newKey = AsymmetricEncryptionUtils.regenerateKey(oldKey, "old-pw", "new-pw");
		assertEquals("billing_name=Bo", AsymmetricEncryptionUtils.decrypt(newKey.getBytes("US-ASCII"), cipherFile.getAbsolutePath(), "new-pw"));
		try {
			// With the new key text, the old password must fail the same way a wrong one does.
			AsymmetricEncryptionUtils.decrypt(newKey.getBytes("US-ASCII"), cipherFile.getAbsolutePath(), "old-pw");
			fail("the old password must no longer open the key");
		} catch (BadPaddingException expected) {
		}
	}
}
