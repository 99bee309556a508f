/*
 * Query syntax error carrying only a message passed up to QueryException.
 */
package com.torlavex.cs.report;

import com.torlavex.cm.annotations.Version;

@Version("@(#) %full_filespec: QuerySyntaxException.java,1:java:W#1 %")
public class QuerySyntaxException extends QueryException {

	public QuerySyntaxException(String message) {
		super(message);
	}

}
