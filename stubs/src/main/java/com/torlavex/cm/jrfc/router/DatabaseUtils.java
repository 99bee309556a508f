/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.router;

import com.torlavex.cm.errorapi.CcmIOException;

import javax.swing.event.ChangeListener;

/**
 * The modes of the engine's databases, and notice of their changes.
 */
public interface DatabaseUtils {
	DatabaseMode getDatabaseMode(String database) throws CcmIOException;

	void addDatabaseChangeListener(ChangeListener listener);
}
