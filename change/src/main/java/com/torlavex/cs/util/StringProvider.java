package com.torlavex.cs.util;

/**
 * Used for injection access to internationalized messages from outside of the
 * cmwebservlets.
 */
public interface StringProvider {
	public static final String SCCS_ID = "@(#) %full_filespec: StringProvider.java-2:java:W#1 %";

	/**
	 * Looks up a message by key. The other overloads pass one, two or any number of parameters
	 * with it.
	 */
	String getResourceString( String key );
	String getResourceString( String key, Object param1 );
	String getResourceString( String key, Object param1, Object param2 );
	String getResourceString( String key, Object... params );
}
