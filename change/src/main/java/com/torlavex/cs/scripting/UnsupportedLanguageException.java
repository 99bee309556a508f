package com.torlavex.cs.scripting;

/**
 * An Exception used to indicate that a specified script language is not supported.
 */
public class UnsupportedLanguageException extends Exception {

    /**
     * A source-control identification string that the class itself does not use.
     */
    public static final String  SCCS_ID   = "@(#) %full_filespec: UnsupportedLanguageException.java,2:java:W#1 %";

    /**
     * serial version UID
     */
    private static final long   serialVersionUID = 1L;

    public UnsupportedLanguageException() {
        super();
    }

    public UnsupportedLanguageException(String message) {
        super(message);
    }

    /**
     * With no message given, getMessage() returns the cause's toString().
     */
    public UnsupportedLanguageException(Throwable cause) {
    	super(cause);
    }
    
    public UnsupportedLanguageException(String message, Throwable cause) {
    	super(message, cause);
    }

}
