/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc;

/**
 * Error definitions of the RFC layer.
 */
public enum CcmJRFCErrorDef {
	INVALID_METHOD
}
