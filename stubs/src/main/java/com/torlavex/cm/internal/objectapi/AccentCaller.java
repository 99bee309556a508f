/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.objectapi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for calls to the engine's object API.
 */
public final class AccentCaller {
	private AccentCaller() {
	}

	/**
	 * The attribute names as the object API takes them: trimmed, each once, in the given order.
	 */
	public static List<String> getNormalizedAttributesWithType(Collection<String> names) {
		Set<String> normalized = new LinkedHashSet<String>();
		for (String name : names) {
			if (name != null && name.trim().length() > 0) {
				normalized.add(name.trim());
			}
		}
		return new ArrayList<String>(normalized);
	}
}
