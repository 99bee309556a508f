/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.security.helper;

/**
 * A line kept as it is: a comment (starting with #) or a blank line.
 */
public class CommentEntry implements LineEntry {
	private final String text;

	public CommentEntry(String text) {
		this.text = text;
	}

	public void acceptVisitor(Visitor visitor) {
		visitor.visitComment(this);
	}

	public String toString() {
		return text;
	}
}
