/*
 * The three strings are set once by the constructor and only read back through the getters, with
 * no checks on null or format.
 */
package com.midanex.mega;

/**
 * What a logged-in user needs to log in again: the e-mail, the password key (privateKey, base64)
 * and the user hash sent as "uh" (publicKey).
 */
public class UserCredentials {

	private String email;
	private String privateKey;
	private String publicKey;

	public UserCredentials(String email, String privateKey, String publicKey) {
		this.email = email;
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public String getEmail() {
		return email;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}
}
