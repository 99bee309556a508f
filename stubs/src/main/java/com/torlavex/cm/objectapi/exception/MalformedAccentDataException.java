/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.objectapi.exception;

import com.torlavex.cm.errorapi.CcmException;

/**
 * Engine data that does not have the expected form.
 */
public class MalformedAccentDataException extends CcmException {
	private static final long serialVersionUID = 1L;

	public MalformedAccentDataException(String message) {
		super(message);
	}
}
