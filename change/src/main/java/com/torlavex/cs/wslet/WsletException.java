package com.torlavex.cs.wslet;

/**
 * Exception that wslets throw to indicate an error condition.
 */
public class WsletException extends Exception
{
	private String description;
	
	private static final long serialVersionUID = 452694906734649327L;

	/**
	 * Constructor.
	 * @param message The brief, developer friendly error message.
	 */
	public WsletException(String message)
	{
		super(message);
		description = message;
	}

	public WsletException(Throwable throwable)
	{
		super(throwable);
		// The description is the cause's message, which may be null.
		description = throwable.getMessage();
	}
	
	/**
	 * Constructor.
	 * @param terseMessage The brief, developer friendly error message.
	 * @param description More details that can be used to resolve the underlying exception condition.
	 */
	public WsletException( String terseMessage, String description )
	{
		// The terse message becomes getMessage(). The description is kept separately and may
		// differ from it.
		super(terseMessage);
		this.description = description;
	}
	
	/**
	 * Returns details describing the conditions that threw the exception.
	 */
	public String getDescription()
	{
		return description;
	}
}
