package com.torlavex.cs.session;

/**
 * Thrown to indicate that an operation failed because a database (or a database pool) is disabled.
 */
public class DatabaseDisabledException extends SessionException {

	/** current version of this class **/
	public static final String SCCS_ID3 = "@(#) %full_filespec: DatabaseDisabledException.java-3:java:W#1 %";
	
	/** version ID **/
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a <code>DatabaseDisabledException</code> with the specified detail message and cause.
	 * @param message the detail message
	 * @param cause the exception cause
	 */
    public DatabaseDisabledException(String message, Throwable cause) {
        // As a SessionException, it is caught by handlers of session failures. allocateSession and
        // Add2SessionPool declare it, and the cause is kept for inspection.
        super(message, cause);
    }
    
    /**
     * Constructs a <code>DatabaseDisabledException</code> with the specified detail message.
     * @param message the detail message
     */
	public DatabaseDisabledException(String message) {
		super(message);
	}
	
	/**
	 * Constructs a <code>DatabaseDisabledException</code> with the specified exception cause.
	 * @param cause the detail throwable
	 */
	public DatabaseDisabledException(Throwable cause) {
		super(cause);
	}
}
