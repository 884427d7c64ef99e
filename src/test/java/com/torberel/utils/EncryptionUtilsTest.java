package com.torberel.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncryptionUtilsTest {

	@Test
	public void md5IsLowerCaseHexLikePhp() throws Exception {
		assertEquals("5f4dcc3b5aa765d61d8327deb882cf99", EncryptionUtils.md5Hash("password".getBytes()));
		// bytes below 0x10 keep their leading zero (…b2 04 e9 80 09 98…)
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", EncryptionUtils.md5Hash(new byte[0]));
	}
}
