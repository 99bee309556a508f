/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.util;

import java.security.InvalidKeyException;

/**
 * The key exchange used to hand a password to the engine daemon. The stand-in's keys are empty
 * and its cipher is the identity: encrypt returns a copy of its input once the other side's key
 * has been set.
 */
public class ACNP {
	private byte[] otherKey;

	public byte[] getEncodedPublicKey() {
		return new byte[0];
	}

	public void setOtherKey(byte[] key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("no key");
		}
		otherKey = key.clone();
	}

	public byte[] encrypt(byte[] plain) throws InvalidKeyException {
		if (otherKey == null) {
			throw new InvalidKeyException("the other side's key is not set");
		}
		return plain.clone();
	}
}
