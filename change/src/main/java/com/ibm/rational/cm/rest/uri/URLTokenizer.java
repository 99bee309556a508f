package com.ibm.rational.cm.rest.uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a URL path into its segments. Empty segments are skipped, except that an empty path
 * ("", "/" or null) has one empty segment, which names the root.
 */
public class URLTokenizer {
	private final List<String> tokens = new ArrayList<String>();
	private int next = 0;

	public URLTokenizer(String path) {
		if (path != null) {
			for (String s : path.split("/")) {
				if (s.length() > 0) {
					tokens.add(s);
				}
			}
		}
		if (tokens.isEmpty()) {
			tokens.add("");
		}
	}

	public boolean hasMoreTokens() {
		return next < tokens.size();
	}

	/**
	 * The next segment, or null at the end.
	 */
	public String nextToken() {
		return hasMoreTokens() ? tokens.get(next++) : null;
	}

	/**
	 * The next segment without consuming it, or null at the end.
	 */
	public String peekNextToken() {
		return hasMoreTokens() ? tokens.get(next) : null;
	}

	/**
	 * The path from the segment last returned by nextToken to the end, joined with "/"; it is
	 * used as the resource id when no handler claims the following segments. The tokenizer is at
	 * its end afterwards.
	 */
	public String getStringRemainder() {
		StringBuilder b = new StringBuilder();
		for (int i = Math.max(next - 1, 0); i < tokens.size(); i++) {
			if (b.length() > 0) {
				b.append('/');
			}
			b.append(tokens.get(i));
		}
		next = tokens.size();
		return b.toString();
	}
}
