/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc;

import com.torlavex.cm.errorapi.CcmError;
import com.torlavex.cm.errorapi.CcmException;

public class CcmJRFCException extends CcmException {
	private static final long serialVersionUID = 1L;

	public CcmJRFCException(CcmError error) {
		super(error);
	}
}
