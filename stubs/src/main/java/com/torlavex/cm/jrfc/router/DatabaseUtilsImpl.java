/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.router;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeListener;

/**
 * The engine stand-in has no maintenance mode: every database is in multi-user mode, so the
 * listeners are kept but never told of a change.
 */
public class DatabaseUtilsImpl implements DatabaseUtils {
	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	public DatabaseMode getDatabaseMode(String database) {
		return DatabaseMode.MULTI_USER_MODE;
	}

	public void addDatabaseChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}
}
