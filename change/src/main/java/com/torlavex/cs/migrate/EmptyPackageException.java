package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;

/**
 * Thrown when an attempt is made to unpackage an empty export package.
 */
@Version("@(#) %full_filespec: EmptyPackageException.java,1:java:W#1 %")
public class EmptyPackageException extends ChangeRuntimeException {

	/**
	 * The message is passed straight to ChangeRuntimeException, and no cause is attached.
	 */
	public EmptyPackageException(String message) {
		super(message);
	}
}
