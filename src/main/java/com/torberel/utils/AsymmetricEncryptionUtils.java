package com.torberel.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The photographer's key pair for the card and address data customers enter in the web
 * storefront. The storefront encrypts with the public key; the private key is kept on the server
 * encrypted under the account password, and only this program decrypts it.
 *
 * Formats:
 * - public key: Base64 of the X.509 (SubjectPublicKeyInfo) encoding of a 2048-bit RSA key;
 * - private key: Base64 of a PKCS#8 EncryptedPrivateKeyInfo, PBEWithSHA1AndDESede under the
 *   password;
 * - cipher file: raw bytes, one or more RSA/ECB/PKCS1Padding blocks of the key's size, whose
 *   plain texts joined give the UTF-8 text.
 */
public class AsymmetricEncryptionUtils {

	private static final String KEY_ALGORITHM = "RSA";
	private static final int KEY_SIZE = 2048;
	private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
	private static final String PBE_ALGORITHM = "PBEWithSHA1AndDESede";
	private static final int PBE_SALT_LENGTH = 8;
	private static final int PBE_ITERATIONS = 10000;

	/**
	 * Both keys as Base64 text, ready for upload.
	 */
	public static class EncodedKeyPair {
		public String privateKey = null;
		public String publicKey = null;
	}

	/**
	 * Makes a new key pair whose private key is encrypted under password.
	 */
	public static EncodedKeyPair createLPKeyPair(String password) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		generator.initialize(KEY_SIZE, new SecureRandom());
		KeyPair pair = generator.generateKeyPair();

		EncodedKeyPair keys = new EncodedKeyPair();
		keys.publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
		keys.privateKey = encryptPrivateKey(pair.getPrivate(), password);
		return keys;
	}

	/**
	 * Decrypts the cipher file with the private key. A wrong password, or a cipher file made for
	 * another key, throws BadPaddingException.
	 *
	 * @param encPrivKey the encrypted private key as downloaded (its Base64 text)
	 */
	public static String decrypt(byte[] encPrivKey, String cipherFilePath, String password) throws Exception {
		PrivateKey key = decryptPrivateKey(encPrivKey, password);
		byte[] data = Files.readAllBytes(new File(cipherFilePath).toPath());

		int blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		if (data.length == 0 || data.length % blockSize != 0)
			throw new IOException("The cipher file does not fit the key: " + data.length + " bytes");

		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for (int off = 0; off < data.length; off += blockSize) {
			plain.write(cipher.doFinal(data, off, blockSize));
		}
		return new String(plain.toByteArray(), "UTF-8");
	}

	/**
	 * Re-encrypts the private key under the new password; the key pair stays the same, so the
	 * storefront's public key and existing cipher files stay valid.
	 */
	public static String regenerateKey(byte[] encPrivKey, String oldPw, String newPw) throws Exception {
		return encryptPrivateKey(decryptPrivateKey(encPrivKey, oldPw), newPw);
	}

	private static String encryptPrivateKey(PrivateKey key, String password) throws Exception {
		byte[] salt = new byte[PBE_SALT_LENGTH];
		new SecureRandom().nextBytes(salt);
		Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, getPasswordKey(PBE_ALGORITHM, password), new PBEParameterSpec(salt, PBE_ITERATIONS));
		byte[] encrypted = cipher.doFinal(key.getEncoded());
		EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(cipher.getParameters(), encrypted);
		return Base64.getEncoder().encodeToString(info.getEncoded());
	}

	private static PrivateKey decryptPrivateKey(byte[] encPrivKey, String password) throws Exception {
		String text = new String(encPrivKey, "US-ASCII").trim();
		EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(Base64.getMimeDecoder().decode(text));
		Cipher cipher = Cipher.getInstance(info.getAlgName());
		cipher.init(Cipher.DECRYPT_MODE, getPasswordKey(info.getAlgName(), password), info.getAlgParameters());
		byte[] encoded = cipher.doFinal(info.getEncryptedData());
		try {
			return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (InvalidKeySpecException e) {
			// the padding happened to look right, but the password was still wrong
			throw new BadPaddingException("Wrong password for the private key");
		}
	}

	private static SecretKey getPasswordKey(String algorithm, String password) throws Exception {
		return SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray()));
	}
}
