/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.objectapi;

import com.torlavex.cm.errorapi.CcmException;

/**
 * An object string without a valid cvid.
 */
public class CvidParseException extends CcmException {
	private static final long serialVersionUID = 1L;

	public CvidParseException(String message) {
		super(message);
	}
}
