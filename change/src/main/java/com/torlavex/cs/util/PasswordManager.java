package com.torlavex.cs.util;

import com.ibm.cs.passwordmanager.ApiPasswordManager;
import com.torlavex.cs.ChangeRuntimeException;

/**
 * Encrypts the passwords the server keeps in its settings files (database, directory, local
 * admin, central admin). Uses the same cipher as ApiPasswordManager, but reports a failure as
 * ChangeRuntimeException instead of an empty or null result.
 */
public class PasswordManager extends ApiPasswordManager {

	/**
	 * @throws ChangeRuntimeException if the password cannot be encrypted
	 */
	@Override
	public String encrypt(String clearText) {
		String encrypted = clearText == null ? null : super.encrypt(clearText);
		// An encrypted value is never empty, so an empty result means the cipher failed.
		if (encrypted == null || encrypted.length() == 0) {
			throw new ChangeRuntimeException("Failed to encrypt password.");
		}
		return encrypted;
	}

	/**
	 * @throws ChangeRuntimeException if the text is not a password this class encrypted
	 */
	@Override
	public String decrypt(String encrypted) {
		String clearText = encrypted == null ? null : super.decrypt(encrypted);
		if (clearText == null) {
			throw new ChangeRuntimeException("Failed to decrypt password.");
		}
		return clearText;
	}
}
