package com.torlavex.cs.process;

/**
 * An exception thrown when an invalid <i>life cycle</i> transition is attempted.
 * Extends the base <code>Exception</code> by providing the name of
 * the invalid transition.
 *
 */
public class InvalidTransitionException extends Exception
{
	/**
	 * Variable to keep track of source (versioning) information
	 */
	public static final String SCCS_ID =
		"@(#) %full_filespec: InvalidTransitionException.java,3:java:W#1 %";
	
	/**
	 * Holds the name of the transition that was invalid.
	 * 
	 * @label invalid_transition
	 */
	private String transitionName = null;
	
	/**
	 * Version ID (for serialization)
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates an <code>InvalidTransitionException</code> with a specific
	 * transition name.
	 * 
	 * @param transitionName the name of the invalid transition.
	 */
	public InvalidTransitionException(String transitionName)
	{
		// No message is given here, so getMessage() returns null. The transition is available only
		// through getInvalidTransitionName.
		super();
		this.transitionName = transitionName;
	}

	/**
	 * Creates an <code>InvalidTransitionException</code> with a specific
	 * transition name and message. 
	 * 
	 * @param msg the message to pass in along with the exception
	 * @param transitionName the name of the invalid transition.
	 */	
	public InvalidTransitionException(String msg, String transitionName)
	{
		// With two Strings, the message comes first, then the transition name; swapping them still
		// compiles.
		super(msg);
		this.transitionName = transitionName;
	}
	
	/**
	 * Creates an <code>InvalidTransitionException</code> with a specific
	 * transition name and "cause". 
	 * 
	 * @param cause the <code>Throwable</code> that caused this exception to
	 * be thrown.
	 * @param transitionName the name of the invalid transition.
	 */		
	
	public InvalidTransitionException(String transitionName, Throwable cause)
	{
		// The message becomes cause.toString(), or null if cause is null.
		super(cause);
		this.transitionName = transitionName;
	}
	
	/**
	 * Creates an <code>InvalidTransitionException</code> with a specific
	 * transition name, message, and "cause". 
	 * 
	 * @param msg the message to pass in along with the exception
	 * @param cause the <code>Throwable</code> that caused this exception to
	 * be thrown.
	 * @param transitionName the name of the invalid transition.
	 */			
	
	public InvalidTransitionException(String msg, String transitionName, Throwable cause)
	{
		// The transition name sits between the message and the cause.
		super(msg, cause);
		this.transitionName = transitionName;
	}
	
	/**
	 * Used to retrieve the name of the invalid transition.
	 * 
	 * @return the name of the invalid transition
	 */
	public String getInvalidTransitionName()
	{
		// This may be null if the constructor was given null.
		return transitionName;	
	}
}
