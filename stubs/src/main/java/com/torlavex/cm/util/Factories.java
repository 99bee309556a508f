/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.util;

import java.util.HashMap;

/**
 * Collection factories that infer their type arguments.
 */
public final class Factories {
	private Factories() {
	}

	public static <K, V> HashMap<K, V> hashMap() {
		return new HashMap<K, V>();
	}
}
