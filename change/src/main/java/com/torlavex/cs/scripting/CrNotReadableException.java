/*
 * Checked exception with no state of its own; its four constructors pass a message, a cause, both
 * or neither straight to Exception.
 */
package com.torlavex.cs.scripting;

public class CrNotReadableException extends Exception
{

	private static final long serialVersionUID = 1L;

	public static final String SCCS_ID = "@(#) %full_filespec: CrNotReadableException.java,3:java:W#1 %";

	public CrNotReadableException()
	{
		super();
	}

	public CrNotReadableException(String s)
	{
		super(s);
	}

	public CrNotReadableException(Throwable cause)
	{
		super (cause);
	}

	public CrNotReadableException(String s, Throwable cause)
	{
		super(s, cause);
	}
}
