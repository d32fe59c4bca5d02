/*
 * Encrypts a password with AES in CBC mode with PKCS5 padding under a fixed key. encrypt draws a
 * new 16-byte IV on every call and returns Base64 of the IV followed by the cipher text, so the
 * same password gives a different string each time. decrypt splits that same layout and is its
 * only reverse.
 */
package com.soltevo.rre.bautils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the passwords kept in configuration files: AES, with a random IV
 * before the cipher text, in Base64.
 */
public class Crypt {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	/**
	 * The key string is 16 UTF-8 bytes, so this is AES-128. Both methods use it, which is what
	 * lets decrypt reverse encrypt.
	 */
	private static final SecretKeySpec KEY = new SecretKeySpec("bautils.Crypt.v1".getBytes(StandardCharsets.UTF_8), "AES");

	public static String encrypt(String plain) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

		// For a 6-byte password, padding gives one 16-byte block, which makes 32 bytes with the IV
		// and 44 Base64 characters.
		byte[] all = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(all);
	}

	public static String decrypt(String encrypted) throws GeneralSecurityException {
		byte[] all = Base64.getDecoder().decode(encrypted);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(all, 0, IV_LENGTH));
		byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}
}
