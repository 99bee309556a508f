/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.objreg;

/**
 * Receives the events the object registrar passes on.
 */
public interface CcmObjectListener {
	void reportObjectEvents(JEvent[] events);
}
