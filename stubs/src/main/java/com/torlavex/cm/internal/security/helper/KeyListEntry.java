/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.security.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * A line "key=value,value,...": in the users attribute, a user and its roles.
 */
public class KeyListEntry implements LineEntry {
	private final String key;
	private final List<String> values;

	public KeyListEntry(String key, List values) {
		this.key = key;
		this.values = new ArrayList<String>(values);
	}

	public String getKey() {
		return key;
	}

	public List<String> getValues() {
		return values;
	}

	public void acceptVisitor(Visitor visitor) {
		visitor.visitKeyListPair(this);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(key).append('=');
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(values.get(i));
		}
		return sb.toString();
	}
}
