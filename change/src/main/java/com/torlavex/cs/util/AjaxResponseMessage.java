package com.torlavex.cs.util;

import com.torlavex.cm.annotations.Version;

/**
 * A response to an Ajax call that shows a message to the user.
 * 
 * Typically this is used to show a success or failure message to the user after an action has
 * been performed.
 *
 */
@Version( "%full_filespec: AjaxResponseMessage.java,1:java:W#1 %" )
public class AjaxResponseMessage
{
	/**
	 * Immutable: both fields are set only by the constructor.
	 */
	private boolean isErrorMessage;
	private String message;

	public AjaxResponseMessage( String message, boolean isErrorMessage )
	{
		this.message = message;
		this.isErrorMessage = isErrorMessage;
	}

	public boolean isErrorMessage()
	{
		return isErrorMessage;
	}

	public String getMessage()
	{
		return message;
	}
}
