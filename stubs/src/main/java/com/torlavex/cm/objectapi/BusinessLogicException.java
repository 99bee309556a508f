/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.objectapi;

import com.torlavex.cm.errorapi.CcmException;

public class BusinessLogicException extends CcmException {
	private static final long serialVersionUID = 1L;

	public BusinessLogicException(String message) {
		super(message);
	}
}
