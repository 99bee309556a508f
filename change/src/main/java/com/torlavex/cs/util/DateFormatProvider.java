package com.torlavex.cs.util;

/**
 * Implementations supply the accent Java date format as a string.
 */
public interface DateFormatProvider {

	public static final String SCCS_ID	= "@(#) %full_filespec: DateFormatProvider.java,2:java:W#1 %";
	
	/**
	 * Returns the accent Java date format.
	 */
	String getAccentJavaFormat();
	
}
