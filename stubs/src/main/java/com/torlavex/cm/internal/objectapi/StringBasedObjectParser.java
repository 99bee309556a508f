/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.objectapi;

import com.torlavex.cm.objectapi.exception.MalformedAccentDataException;
import com.torlavex.cm.objectapi.helper.Attribute;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the string form in which the object API returns an object: the cvid, then for each
 * attribute a record separator (U+001E), the name, a group separator (U+001D) and the value.
 */
public final class StringBasedObjectParser {
	private static final String RS = "\u001E";
	private static final char GS = '\u001D';

	private StringBasedObjectParser() {
	}

	public static int getCvid(String src) throws CvidParseException {
		String first = src == null ? "" : src.split(RS, -1)[0].trim();
		try {
			return Integer.parseInt(first);
		} catch (NumberFormatException e) {
			throw new CvidParseException("No cvid in object string '" + first + "'");
		}
	}

	/**
	 * The named attributes of the object, as string attributes; a name the object lacks is absent.
	 */
	public static Map<String, Attribute> getAttributes(String src, Collection<String> names)
			throws MalformedAccentDataException {
		Map<String, Attribute> attributes = new HashMap<String, Attribute>();
		String[] fields = src.split(RS, -1);
		for (int i = 1; i < fields.length; i++) {
			int gs = fields[i].indexOf(GS);
			if (gs <= 0) {
				throw new MalformedAccentDataException("Attribute without a name in object string: " + fields[i]);
			}
			String name = fields[i].substring(0, gs);
			if (names.contains(name)) {
				attributes.put(name, new Attribute(name, "string", fields[i].substring(gs + 1)));
			}
		}
		return attributes;
	}
}
