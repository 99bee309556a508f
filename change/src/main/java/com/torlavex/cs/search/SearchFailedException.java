/*
 * Search failure that passes its message and optional cause straight to ChangeRuntimeException.
 */
package com.torlavex.cs.search;

import com.torlavex.cs.ChangeRuntimeException;

public class SearchFailedException extends ChangeRuntimeException {

	public SearchFailedException(String message) {
		super(message);
	}
	
	public SearchFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
