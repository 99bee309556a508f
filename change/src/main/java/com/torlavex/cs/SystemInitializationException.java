package com.torlavex.cs;

import org.apache.log4j.Logger;

public class SystemInitializationException extends Exception {

	static final Logger log = Logger.getLogger(SystemInitializationException.class);
	
    /**
	 * <code>serialVersionUID</code> of type <code>long</code>. Essential to
	 * ensure serialization compatibility.
	 */
	private static final long serialVersionUID = 1L;

	public SystemInitializationException(String message) {
		super(message);
        log.info("SystemInitializationException: " + message);
	}
	
	/**
	 * Constructor
	 * @param msg the Error msg to be conveyed
	 * @param doLog whether to log the message or not. this flag could be useful 
	 * if the same message needs to be conveyed more than once.
	 * 
	 */
	public SystemInitializationException(String msg,boolean doLog) {
		super(msg);
		if (doLog) {
			log.info("SystemInitializationException: " + msg);
		}
	}
	
}
