/*
 * A checked exception for Ajax handlers. Its toString gives just the message, without the class
 * name.
 */
package com.torlavex.cs.util;

/**
 * Define all ajax exception class required to support cs 
 * 
 */
public class AjaxException extends Exception
{
	public static final String SCCS_ID = "@(#) %full_filespec: AjaxException.java,2:java:W#1 %";

	private static final long serialVersionUID = 1L;

	/**
	 * Uses the root's message as its own, so a root with no message gives a null message.
	 */
	public AjaxException(Throwable root) {
		super(root.getMessage(),root);
	}

	public AjaxException(String message) {
		super(message);
	}

	public AjaxException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public String toString()
	{
		return this.getMessage();
	}

}
