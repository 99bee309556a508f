/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.router;

/**
 * Whether a database admits one user (maintenance) or many.
 */
public enum DatabaseMode {
	SINGLE_USER_MODE, MULTI_USER_MODE
}
