/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc;

/**
 * Told when a connection to an RFC end point fails.
 */
public interface RFC_ConnectionCallback {
	void reportConnectionFailure(RFC_Address address, Exception e);
}
