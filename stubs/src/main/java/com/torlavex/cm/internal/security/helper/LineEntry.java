/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.security.helper;

/**
 * One line of the engine's users attribute: a user with its roles, or a comment.
 */
public interface LineEntry {

	/**
	 * Visits each kind of line.
	 */
	interface Visitor {
		void visitKeyListPair(KeyListEntry keyListPair);

		void visitComment(CommentEntry comment);
	}

	void acceptVisitor(Visitor visitor);
}
