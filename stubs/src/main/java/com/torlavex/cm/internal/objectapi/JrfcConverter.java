/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.objectapi;

import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;

import java.util.Collection;

/**
 * Turns Java values into RFC values.
 */
public final class JrfcConverter {
	private JrfcConverter() {
	}

	/**
	 * An RFC string; null gives an RFC string holding null.
	 */
	public static Acc_String asAccString(String s) {
		return new Acc_String(s);
	}

	public static Acc_StringArray asAccStringArray(Collection<?> strings) {
		String[] values = new String[strings.size()];
		int i = 0;
		for (Object s : strings) {
			values[i++] = s == null ? null : s.toString();
		}
		return new Acc_StringArray(values);
	}
}
