/*
 * A QueryException subtype that passes its message to the parent, letting callers catch it
 * separately.
 */
package com.torlavex.cs.report;

import com.torlavex.cm.annotations.Version;

@Version("@(#) %full_filespec: MaxQueryException.java,1:java:W#1 %")
public class MaxQueryException extends QueryException {

	public MaxQueryException(String message) {
		super(message);
	}

}
