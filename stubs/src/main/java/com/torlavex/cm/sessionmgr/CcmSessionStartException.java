/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.sessionmgr;

import com.torlavex.cm.errorapi.CcmException;

public class CcmSessionStartException extends CcmException {
	private static final long serialVersionUID = 1L;

	public CcmSessionStartException(String message) {
		super(message);
	}
}
