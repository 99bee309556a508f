/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.util;

/**
 * Told when the status of a watched subject changes.
 */
public interface Monitor {
	void onStatusChange(Monitorable subject, int code);
}
