/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.exceptions;

import java.net.URI;

/**
 * A REST failure that carries the HTTP status to answer with, and optionally an alternate URL.
 */
public class RestException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int status;
	private final URI altUrl;

	public RestException(int status) {
		this(status, null, null, null);
	}

	public RestException(int status, String message) {
		this(status, message, null, null);
	}

	public RestException(int status, Throwable cause) {
		this(status, cause == null ? null : cause.getMessage(), cause, null);
	}

	public RestException(int status, String message, Throwable cause) {
		this(status, message, cause, null);
	}

	public RestException(int status, Throwable cause, URI altUrl) {
		this(status, cause == null ? null : cause.getMessage(), cause, altUrl);
	}

	public RestException(int status, String message, URI altUrl) {
		this(status, message, null, altUrl);
	}

	private RestException(int status, String message, Throwable cause, URI altUrl) {
		super(message, cause);
		this.status = status;
		this.altUrl = altUrl;
	}

	public int getStatus() {
		return status;
	}

	public URI getAltUrl() {
		return altUrl;
	}
}
