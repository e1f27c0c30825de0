package com.drarelin.frf.shell;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the raw key bytes; a key that is not 16, 24 or 32 bytes long is refused.
 */
public class SimpleCrypto {
	public static byte[] encrypt(byte[] key, byte[] clear) throws GeneralSecurityException {
		return run(Cipher.ENCRYPT_MODE, key, clear);
	}

	public static byte[] decrypt(byte[] key, byte[] encrypted) throws GeneralSecurityException {
		return run(Cipher.DECRYPT_MODE, key, encrypted);
	}

	private static byte[] run(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}
}
