package com.mobile.bizo.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of UTF-8 strings as lower-case hex.
 */
public class HashHelper {

	public static String calculateSHA256(String text) {
		return calculateHash("SHA-256", text);
	}

	public static String calculateMD5(String text) {
		return calculateHash("MD5", text);
	}

	protected static String calculateHash(String algorithm, String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder result = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				result.append(Character.forDigit((b >> 4) & 0xF, 16));
				result.append(Character.forDigit(b & 0xF, 16));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
