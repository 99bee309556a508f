/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.util;

/**
 * Something whose status monitors can watch.
 */
public interface Monitorable {
	void addMonitor(Monitor monitor);
}
