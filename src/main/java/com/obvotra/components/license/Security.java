/*
 * Hashes text with SHA-1 and returns the 20 digest bytes as 40 lower-case hex characters.
 */
package com.obvotra.components.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security {

	/** Lower-case hex SHA-1 of the UTF-8 bytes of text. */
	public static String sha1Hash(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Formatter adds 256 to a negative byte for %x, so -1 becomes "ff", and %02x pads
				// 10 to "0a".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
