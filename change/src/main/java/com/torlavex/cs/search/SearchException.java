package com.torlavex.cs.search;

/**
 * Thrown to indicate that a search exception has occurred.
 */
public class SearchException extends Exception {
    
	/**
	 * A checked exception, so callers must catch or declare it.
	 */
	public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }

}
