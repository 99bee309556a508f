package com.torlavex.cs.util;

import org.apache.log4j.Logger;

/**
 * Carries a numeric return code with the message. The code is 0 when none is given.
 */
public class CsApiException extends Exception {
	
	static final Logger log = Logger.getLogger(CsApiException.class);
	
	private static final long serialVersionUID = -5852818133384959010L;

	private String retString;
    
    private int retCode;

    public CsApiException(String msg, int ret) {
        this(msg, ret, null);
    }
    
    /**
     * Creates the exception with a message, return code and cause.
     * @param retString - Message
     * @param ret - Return code
     * @param t - Exception
     */
    public CsApiException(String retString, int ret, Throwable t) {
    	super(retString, t);
    	
    	this.retCode = ret;
    	this.retString = retString;
    	
    	// Logs at info level, but only when debug is enabled.
    	if (log.isDebugEnabled())
    		log.info("CsApiException: " + retString);
    }

    public CsApiException(String retString, int ret, boolean isLog) {
    	super(retString);
    	
    	this.retCode = ret;
    	this.retString = retString;
    	
    	if(isLog && log.isDebugEnabled())
    		log.info("CsApiException: " + retString);
    }

    /**
     * Creates the exception with a message.
     * @param retString - Message
     */
    public CsApiException(String retString) {
    	// This path always logs at info level, regardless of the logger level.
    	this(retString, null);
    }
    
    /**
     * Creates the exception with a message and cause.
     * @param retString - Message
     * @param t - Exception
     */
    public CsApiException(String retString, Throwable t) {
    	super(retString, t);
    	
    	this.retCode = 0;
    	this.retString = retString;
    	
    	log.info("CsApiException: " + retString);
    }

    public CsApiException(String retString, boolean isLog) {
    	super(retString);
    	
    	this.retCode = 0;
    	this.retString = retString;
    	
    	// Logs only on request, and without checking the debug level.
    	if (isLog)
    		log.info("CsApiException: " + retString);
    }

    /**
     * Returns the return code set.
     * @return - int Return code
     */
    public int getReturnCode(){
        return retCode;
    }

    /**
     * Returns the message set.
     * @return - String Message
     */
    public String getReturnString(){
        return retString;
    }   
    
}
