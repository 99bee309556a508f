/*
 * Stand-in for com.ibm.xml.crypto.util.Base64 (IBM JDK), handing on to java.util.Base64. Decoding is lenient
 * about line breaks, as MIME Base64 is.
 */
package com.ibm.xml.crypto.util;

public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
