package com.torlavex.cs.util;

/**
 * Base64 encoding of binary values such as digests and LDIF attribute values.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Returns the standard Base64 form of the bytes, without line breaks.
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
