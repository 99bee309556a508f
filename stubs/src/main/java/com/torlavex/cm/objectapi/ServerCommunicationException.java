/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.objectapi;

import com.torlavex.cm.errorapi.CcmException;

public class ServerCommunicationException extends CcmException {
	private static final long serialVersionUID = 1L;

	public ServerCommunicationException(String message) {
		super(message);
	}
}
