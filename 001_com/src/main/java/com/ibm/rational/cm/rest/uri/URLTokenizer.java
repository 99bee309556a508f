package com.ibm.rational.cm.rest.uri;

import java.util.ArrayList;
import java.util.List;

/**
<<<<<<< HEAD
 * Walks the segments of a URL path, e.g. "/db/x/cr/12" gives "db", "x", "cr", "12". Empty
 * segments (from leading, trailing or doubled slashes) are skipped; segments are not decoded.
 */
public class URLTokenizer {

	private final String path;
	private final List<Integer> starts = new ArrayList<Integer>();
	private final List<String> tokens = new ArrayList<String>();
	/** Index of the next token to hand out. */
	private int next = 0;

	public URLTokenizer(String path) {
		this.path = (path == null) ? "" : path;
		int i = 0;
		while (i < this.path.length()) {
			int slash = this.path.indexOf('/', i);
			int end = (slash < 0) ? this.path.length() : slash;
			if (end > i) {
				starts.add(Integer.valueOf(i));
				tokens.add(this.path.substring(i, end));
			}
			i = end + 1;
=======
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
>>>>>>> main
		}
	}

	public boolean hasMoreTokens() {
		return next < tokens.size();
	}

<<<<<<< HEAD
	/** The next segment, or null at the end of the path. */
=======
	/**
	 * The next segment, or null at the end.
	 */
>>>>>>> main
	public String nextToken() {
		return hasMoreTokens() ? tokens.get(next++) : null;
	}

<<<<<<< HEAD
	/** The segment nextToken would give, without moving on; null at the end. */
=======
	/**
	 * The next segment without consuming it, or null at the end.
	 */
>>>>>>> main
	public String peekNextToken() {
		return hasMoreTokens() ? tokens.get(next) : null;
	}

	/**
<<<<<<< HEAD
	 * The rest of the path from the segment last handed out (so a resource id may hold slashes),
	 * e.g. "12/a" for "/cr/12/a" after "cr" and "12" were read. Everything is used up by this.
	 */
	public String getStringRemainder() {
		if (tokens.isEmpty()) {
			return null;
		}
		int from = (next == 0) ? 0 : next - 1;
		next = tokens.size();
		String rest = path.substring(starts.get(from).intValue());
		while (rest.endsWith("/")) {
			rest = rest.substring(0, rest.length() - 1);
		}
		return rest;
=======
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
>>>>>>> main
	}
}
