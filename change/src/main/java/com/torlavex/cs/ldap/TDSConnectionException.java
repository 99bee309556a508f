package com.torlavex.cs.ldap;

/**
 * This exception is being used to catch any RDS 
 * related failure.
 *
 */
public class TDSConnectionException extends Exception {

	/**
	 * This is a checked exception. TDSClient passes localized resource strings as the message.
	 */
	public TDSConnectionException(String message){
		super(message);
	}
	
	public TDSConnectionException(String message, Throwable cause){
		super(message,cause);
	}
	
	public TDSConnectionException(Throwable cause){
		super(cause);
	}

}
