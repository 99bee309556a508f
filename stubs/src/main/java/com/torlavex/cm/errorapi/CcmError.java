/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.errorapi;

import java.util.Arrays;

/**
 * One error: its definition, the parameters of its message, an optional detail and cause.
 */
public class CcmError {
	private final Object definition;
	private final String[] parameters;
	private final Object detail;
	private final Throwable cause;

	public CcmError(Object definition, String[] parameters, Object detail, Throwable cause) {
		this.definition = definition;
		this.parameters = parameters;
		this.detail = detail;
		this.cause = cause;
	}

	public Throwable getCause() {
		return cause;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(definition));
		if (parameters != null && parameters.length > 0) {
			sb.append(' ').append(Arrays.asList(parameters));
		}
		if (detail != null) {
			sb.append(": ").append(detail);
		}
		return sb.toString();
	}
}
