/*
 * Checked exception for query failures, carrying a message and optionally the underlying cause.
 */
package com.torlavex.cs.report;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: QueryException.java,2:java:W#1 %")
public class QueryException extends Exception {
    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
