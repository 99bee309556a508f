/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.utils;

import com.ibm.rational.oslc2.queryparser.OslcSyntaxException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A property selection in the oslc.properties / oslc.select syntax: "a,b{c,d},*". A name
 * selects that property; braces select the properties of the resource it links to; "*" selects
 * every property at its level. The filter of a null selection selects everything at every level.
 */
public class PropertyFilter {
	/** Selects every property at every level. */
	public static final PropertyFilter ALL = new PropertyFilter(true, Collections.<String, PropertyFilter>emptyMap());
	/** Selects nothing: a linked resource is then written as a reference only. */
	public static final PropertyFilter NONE = new PropertyFilter(false, Collections.<String, PropertyFilter>emptyMap());

	private final boolean wildcard;
	private final Map<String, PropertyFilter> nested;

	public PropertyFilter(String selection) {
		if (selection == null || selection.trim().length() == 0) {
			this.wildcard = true;
			this.nested = null;
		} else {
			Parser p = new Parser(selection);
			PropertyFilter parsed = p.list();
			if (p.pos != selection.length()) {
				throw new OslcSyntaxException("Unexpected '" + selection.charAt(p.pos) + "' at " + p.pos + " in: " + selection);
			}
			this.wildcard = parsed.wildcard;
			this.nested = parsed.nested;
		}
	}

	private PropertyFilter(boolean wildcard, Map<String, PropertyFilter> nested) {
		this.wildcard = wildcard;
		this.nested = nested;
	}

	public boolean isSelected(String property) {
		return wildcard || nested != null && nested.containsKey(property);
	}

	/**
	 * The selection for the resource that the property links to.
	 */
	public PropertyFilter getNested(String property) {
		if (nested == null) {
			return ALL;
		}
		PropertyFilter sub = nested.get(property);
		return sub == null ? NONE : sub;
	}

	private static class Parser {
		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		PropertyFilter list() {
			boolean wildcard = false;
			Map<String, PropertyFilter> names = new LinkedHashMap<String, PropertyFilter>();
			do {
				if (pos < text.length() && text.charAt(pos) == '*') {
					pos++;
					wildcard = true;
				} else {
					int start = pos;
					while (pos < text.length() && ",{}*".indexOf(text.charAt(pos)) < 0) {
						pos++;
					}
					String name = text.substring(start, pos).trim();
					if (name.length() == 0) {
						throw new OslcSyntaxException("Missing property name at " + start + " in: " + text);
					}
					PropertyFilter sub = null;
					if (pos < text.length() && text.charAt(pos) == '{') {
						pos++;
						sub = list();
						if (pos >= text.length() || text.charAt(pos) != '}') {
							throw new OslcSyntaxException("Missing '}' in: " + text);
						}
						pos++;
					}
					names.put(name, sub);
				}
			} while (pos < text.length() && text.charAt(pos) == ',' && ++pos > 0);
			return new PropertyFilter(wildcard, names);
		}
	}
}
