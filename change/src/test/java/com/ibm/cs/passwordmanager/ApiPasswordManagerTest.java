/*
 * Round-trips a password with non-ASCII characters through ApiPasswordManager's encrypt and
 * decrypt, and expects null when decrypting text that encrypt did not produce.
 */
package com.ibm.cs.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ApiPasswordManagerTest {

	@Test
	public void encryptedPasswordDecryptsOnThisHostAndGarbledTextDoesNot() {
		ApiPasswordManager manager = new ApiPasswordManager();
		String encrypted = manager.encrypt("s3cret pässword");
		assertFalse(encrypted.isEmpty());
		assertFalse(encrypted.contains("s3cret"));
		assertEquals("s3cret pässword", manager.decrypt(encrypted));
		assertNull(manager.decrypt("bm90IGEgY2lwaGVydGV4dA=="));
	}
}
