package com.torlavex.cs.ldap;

/**
 * Exception thrown when more than one result is found from an LDAP search where only one was expected.
 *
 */
public class DuplicateUserException extends Exception {
	
	public static final String SCCS_ID2 = "@(#) %full_filespec: DuplicateUserException.java,3:java:W#1 %";
	
    /**
     * An explicit serial version keeps serialized instances readable across rebuilds; change it
     * only when this exception's serialized form changes.
     */
    private static final long serialVersionUID = 1;

    /**
     * @param message
     * @param cause
     */
    public DuplicateUserException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message
     */
    public DuplicateUserException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public DuplicateUserException(Throwable cause) {
        super(cause);
    }
}
