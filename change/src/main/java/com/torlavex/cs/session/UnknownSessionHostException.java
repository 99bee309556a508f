/*
 * A SessionException subtype whose only constructor takes both a message and a cause.
 */
package com.torlavex.cs.session;

import com.torlavex.cm.annotations.Version;

@Version ("@(#) %full_filespec: UnknownSessionHostException.java,1:java:W#1 %")
public class UnknownSessionHostException extends SessionException {
	public UnknownSessionHostException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
