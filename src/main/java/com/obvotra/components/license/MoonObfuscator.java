package com.obvotra.components.license;

import android.util.Base64;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.ValidationException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES obfuscation of licence data with a key made from the salt, the app name and the device id,
 * so stored values are useless on another device or app. Each value carries a header and its key,
 * which unobfuscate checks.
 */
public class MoonObfuscator implements Obfuscator {

	private static final String HEADER = "com.obvotra.components.license.MoonObfuscator-1|";

	private final SecretKeySpec secret;
	private final IvParameterSpec iv;

	public MoonObfuscator(byte[] salt, String appName, String deviceId) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(salt);
			// The salt is hashed first, then the UTF-8 bytes of appName followed by deviceId; the
			// 32-byte SHA-256 digest is split in two.
			byte[] digest = md.digest((appName + deviceId).getBytes(StandardCharsets.UTF_8));
			secret = new SecretKeySpec(digest, 0, 16, "AES");
			iv = new IvParameterSpec(digest, 16, 16);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	/**
	 * A new Cipher is made on each call, so the instance shares only the immutable key and IV
	 * between calls.
	 */
	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, secret, iv);
		return cipher;
	}

	public String obfuscate(String original, String key) {
		try {
			byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public String unobfuscate(String obfuscated, String key) throws ValidationException {
		String result;
		try {
			byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.DEFAULT));
			result = new String(plain, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			// IllegalArgumentException comes from Base64.decode on malformed text; a wrong key or
			// damaged bytes usually fail the padding check as a GeneralSecurityException. Either
			// way the caller sees a ValidationException.
			throw new ValidationException(e.getMessage() + ": " + obfuscated);
		}
		if (!result.startsWith(HEADER + key)) {
			throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
		}
		// The prefix was checked just above, so cutting HEADER.length() plus key.length()
		// characters leaves exactly the original string.
		return result.substring(HEADER.length() + key.length());
	}
}
