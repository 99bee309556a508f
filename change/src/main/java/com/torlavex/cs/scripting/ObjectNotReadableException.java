package com.torlavex.cs.scripting;

/**
 * @description This exception is thrown when an object is not readable by the current user.
 */
public class ObjectNotReadableException extends Exception {

    public static final String SCCS_ID = "@(#) %full_filespec: ObjectNotReadableException.java,2:java:W#1 %";
    /**
     * Fixed value, so serialized instances stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Leaves both the message and the cause null.
     */
    public ObjectNotReadableException() {}

    /**
     * @description Constructor creating the exception using only a <code>String</code> containing a message that
     *              describes the problem.
     * @param s Message.
     */
    public ObjectNotReadableException(String s) {
        // The cause stays null.
        super(s);
    }

    /**
     * @description Constructor enabling a nested exception, creating the exception using only the passed in ultimate exception object. The
     *              ultimate exception should be used to provide information on what deeper problem caused this top level exception to be
     *              reported.
     * @param ex Exception
     */
    public ObjectNotReadableException(Throwable ex) {
        // With this constructor the message becomes the cause's toString(), or null if the cause
        // is null.
        super(ex);
    }

    /**
     * @description Constructor enabling a nested exception, creating the exception using a <code>String</code> to describe the current
     *              object exception and the ultimate exception object. The ultimate exception being used to provide information on what
     *              deeper problem caused this exception to be reported.
     * @param s Message.
     * @param ex Exception.
     */
    public ObjectNotReadableException(String s, Throwable ex) {
        super(s, ex);
    }
}
