/*
 * Turns a 'fields' expression into nested maps of renamed property names, where each value is the
 * map of that property's children and a leaf maps to an empty map. rawParse scans one character at
 * a time. '/' makes the current token a parent, '|' closes a top-level entry, '(' parses the
 * parenthesized text recursively, and '[' skips ahead to ']'. Every key passes through
 * putIfNotAttribute, which drops attribute keys and renames the rest with RenameProperties.V1.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static utility for parsing 'fields' property expressions.
 */
@Version("%full_filespec: FieldsParser.java,6:java:W#1 %")
public class FieldsParser {
	private static final Logger log = Logger.getLogger(FieldsParser.class);

	/**
	 * Parse a 'fields' expression into nested maps of property names. Returns
	 * the properties under 'ChangeRequest', the wildcard if some other top
	 * level key was given, or an empty map if nothing was recognized.
	 */
	public static Map<String, Map> parse(String fields, CrProcess process) {
		Map parsed = rawParse(fields, process);
		Map changeRequest = (Map) parsed.get("ChangeRequest");
		if (changeRequest != null) {
			log.debug("'fields' properties: " + changeRequest);
			return changeRequest;
		}
		// A top level that holds keys but no ChangeRequest entry falls back to the wildcard,
		// meaning all attributes.
		Iterator keys = parsed.keySet().iterator();
		if (keys.hasNext()) {
			String first = (String) keys.next();
			log.warn("Could not understand 'fields' parameter from REST call. Top key was '" + first
				+ "'. Returning all attributes instead.");
			return PropertyParser.WILDCARD;
		} else {
			log.warn("No attributes were recognized in the 'fields' parameter from REST call: " + fields);
			// The map is empty at this point.
			return parsed;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map> rawParse(String fields, CrProcess process) {
		// Examples before renaming: "a/b" gives a→{b→{}}, and "p/(x|y)" gives p→{x→{}, y→{}}.
		Map<String, Map> result = Generic.hashMap();
		{
			StringBuilder currentToken = new StringBuilder();
			String parentName = null;
			for (int i = 0; i < fields.length(); ++i) {
				char ch = fields.charAt(i);
				switch (ch) {
				case '/':
					parentName = currentToken.toString();
					currentToken = new StringBuilder();
					break;
				case '|':
					// On '|' the token is stored at the top level and any pending parent is
					// dropped, so "a/b|c" gives b and c as siblings.
					putIfNotAttribute(result, currentToken.toString(), new HashMap<String, Map>(), process);
					currentToken = new StringBuilder();
					parentName = null;
					break;
				case '[':
					// skip the bracketed part; an unclosed bracket ends the expression
					int close = fields.indexOf(']', i);
					i = close < 0 ? fields.length() : close;
					break;
				case '(':
					// end is the index of the matching ')'. The nested text is attached under the
					// parent set by the last '/', and the loop resumes after ')'.
					int end = findCloseChar(fields, i + 1);
					putIfNotAttribute(result, parentName, rawParse(fields.substring(i + 1, end), process), process);
					i = end;
					break;

				default:
					currentToken.append(ch);
				}
			}
			// A token left after a '/' becomes the only child of that parent. Otherwise it becomes
			// a top-level leaf.
			if (currentToken.length() > 0) {
				if (parentName != null) {
					Map value = new HashMap();
					value.put(cleanName(currentToken.toString(), process), new HashMap());
					putIfNotAttribute(result, parentName, value, process);
				} else {
					putIfNotAttribute(result, currentToken.toString(), new HashMap<String, Map>(), process);
				}
			}
		}
		return result;
	}

	private static String cleanName(String str, CrProcess process) {
		return RenameProperties.V1.toPrefixedName(stripChild(str.toString()),
			process);
	}

	private static String stripChild(String str) {
		return str.startsWith("child::") ? str.substring("child::".length()) : str;
	}

	private static void putIfNotAttribute(Map<String, Map> m, String key, Map<String, Map> value, CrProcess process) {
		// Keys written as '@x' or 'attribute::x' are dropped entirely, together with their values.
		if (key.startsWith("@") || key.startsWith("attribute::")) {
			// We don't do anything with the values of present attributes yet.
		} else {
			if (key.startsWith("child::")) {
				key = key.substring("child::".length());
			}
			m.put(cleanName(key, process), value);
		}
	}

	private static int findCloseChar(String str, int start) {
		// Depth starts at 1 because the opening '(' has already been consumed. For "(a(b))" from
		// index 1, depth rises to 2 at index 2 and drops back to 0 at index 5, which is returned.
		int count = 1;
		for (int i = start; i < str.length(); ++i) {
			char ch = str.charAt(i);
			if (ch == '(') {
				++count;
			} else if (ch == ')') {
				if (--count == 0) {
					return i;
				}
			}
		}
		throw new RuntimeException("Unmatched 'fields' parenthesis after: " + str.substring(start));
	}
}
