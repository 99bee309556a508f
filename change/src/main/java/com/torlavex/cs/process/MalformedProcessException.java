package com.torlavex.cs.process;

/**
 * An exception used to indicate a configuration problem with a 
 * <i>life cycle</i> definition.  
 * 
 */
public class MalformedProcessException extends Exception
{
	/**
	 * Variable to keep track of source (versioning) information
	 */
	public static final String SCCS_ID = 
		"@(#) %full_filespec: MalformedProcessException.java,3:java:W#1 %";
	
	/**
	 * Version ID (for serialization)
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Create a <code>MalformedProcessException</code> with an underlying cause.
	 * 
	 * @param cause the <code>Throwable</code> underlying this exception
	 */
	public MalformedProcessException(Throwable cause)
	{
		// The message becomes cause.toString(), or null when cause is null.
		super(cause);
	}
	
	/**
	 * Create a <code>MalformedProcessException</code> with a message.
	 * 
	 * @param msg a message to store along with this exception
	 */	
	public MalformedProcessException(String msg)
	{
		// No cause is set, so getCause() returns null.
		super(msg);
	}
	
	/**
	 * Create a <code>MalformedProcessException</code> with an underlying cause
	 * and message.
	 * 
	 * @param msg a message to store along with this exception
	 * @param cause the <code>Throwable</code> underlying this exception
	 */
	public MalformedProcessException(String msg, Throwable cause)
	{
		// Both the message and the cause are kept unchanged.
		super(msg, cause);
	}
}
