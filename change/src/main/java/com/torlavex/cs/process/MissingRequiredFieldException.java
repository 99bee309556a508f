package com.torlavex.cs.process;

/**
 * An exception thrown when a required field is missing a value during a 
 * <i>life cycle</i> transition.  The name of the field is provided
 * for identification purposes.
 * 
 */
public class MissingRequiredFieldException extends Exception
{
	/**
	 * Variable to keep track of source (versioning) information
	 */
	public static final String SCCS_ID = 
		"@(#) %full_filespec: MissingRequiredFieldException.java,3:java:W#1 %";
	
	/**
	 * Holds the name of the field that was not populated.
	 * 
	 * @label missing_field 
	 */
	private String fieldName = null;
	
	/**
	 * Version ID (for serialization)
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a <code>MissingRequiredFieldException</code> with a specific
	 * field name.
	 * 
	 * @param fieldName the name of the field that has a missing value
	 */
	
	public MissingRequiredFieldException(String fieldName)
	{
		// No message is given here, so getMessage() returns null; the field name comes only from
		// getMissingField.
		super();
		this.fieldName = fieldName;
	}
	
	/**
	 * Creates a <code>MissingRequiredFieldException</code> with a specific
	 * field name and message. 
	 * 
	 * @param msg the message to pass in along with the exception
	 * @param fieldName the name of the field that has a missing value
	 */		
	
	public MissingRequiredFieldException(String msg, String fieldName)
	{
		// With two Strings, the message comes first, then the field name; swapping them still
		// compiles.
		super(msg);
		this.fieldName = fieldName;
	}

	/**
	 * Creates a <code>MissingRequiredFieldException</code> with a specific
	 * field name and "cause". 
	 * 
	 * @param cause the <code>Throwable</code> that caused this exception to
	 * be thrown.
	 * @param fieldName the name of the field that has a missing value
	 */		
	
	public MissingRequiredFieldException(String fieldName, Throwable cause)
	{
		// The message becomes cause.toString(), or null if cause is null.
		super(cause);
		this.fieldName = fieldName;
	}

	/**
	 * Creates a <code>MissingRequiredFieldException</code> with a specific
	 * field name, message, and "cause". 
	 * 
	 * @param msg the message to pass in along with the exception
	 * @param cause the <code>Throwable</code> that caused this exception to
	 * be thrown.
	 * @param fieldName the name of the field that has a missing value
	 */				
	
	public MissingRequiredFieldException(String msg, String fieldName, Throwable cause)
	{
		super(msg, cause);
		this.fieldName = fieldName;
	}
	
	/**
	 * Used to get the name of the field that had a missing value.
	 * 
	 * @return the name of the missing field
	 */
	public String getMissingField()
	{
		// This may be null if the constructor was given null.
		return fieldName;
	}
}
