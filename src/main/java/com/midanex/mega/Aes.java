/*
 * Wraps javax.crypto for raw single-key block operations; setKey must have been called, directly
 * or through the key constructor, before encrypt or decrypt.
 */
package com.midanex.mega;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode without padding: each call encrypts or decrypts whole 16-byte blocks (one block
 * in most callers) with the key last set.
 */
public class Aes {

	private SecretKeySpec key;

	public Aes() {
	}

	public Aes(byte[] key) {
		setKey(key);
	}

	public void setKey(byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	public byte[] encrypt(byte[] data) throws Exception {
		return process(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) throws Exception {
		return process(Cipher.DECRYPT_MODE, data);
	}

	private byte[] process(int mode, byte[] data) throws Exception {
		// A new Cipher is made for every call, so calls share no cipher state; with NoPadding,
		// input whose length is not a multiple of 16 makes doFinal throw.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}
}
