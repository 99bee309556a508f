/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.util;

/**
 * Encodes a string for an engine start command line. The stand-in's encoding is the identity.
 */
public final class StringEncoder {
	private StringEncoder() {
	}

	public static String encodeString(String s) {
		return s;
	}
}
