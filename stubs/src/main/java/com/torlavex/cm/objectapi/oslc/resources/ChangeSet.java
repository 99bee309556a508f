/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.objectapi.oslc.resources;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.internal.objectapi.ClientSessionContextImpl;

/**
 * The OSLC change-set resources of the CM engine's web server. The engine stand-in has no web
 * server, so no change set has a resource URL.
 */
public final class ChangeSet {
	private ChangeSet() {
	}

	public static String getChangeSetResourceURL(ClientSessionContextImpl context, int cvid) throws CcmIOException {
		return getChangeSetResourceURL(context.getDatabase(), cvid);
	}

	public static String getChangeSetResourceURL(String database, int cvid) throws CcmIOException {
		throw new CcmIOException("No CM web server serves change set " + cvid + " of " + database);
	}
}
