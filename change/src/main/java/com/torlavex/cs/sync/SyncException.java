/*
 * A checked exception for sync failures, with the three usual constructors: message with cause,
 * message only, or cause only.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;

@Version("@(#) %full_filespec: SyncException.java,3:java:W#1 %")
public class SyncException extends Exception {
	private static final long serialVersionUID = 1L;

	public SyncException(String message, Throwable cause) {
		super(message, cause);
	}

	public SyncException(String message) {
		super(message);
	}

	public SyncException(Throwable cause) {
		super(cause);
	}
}
