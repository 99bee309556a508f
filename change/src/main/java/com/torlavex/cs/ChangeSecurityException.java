/*
 * Marks access-control refusals; because it extends ChangeRuntimeException, handlers for that type
 * also catch it.
 */
package com.torlavex.cs;

public class ChangeSecurityException extends ChangeRuntimeException {
    public static final String SCCS_ID = "@(#) %full_filespec: ChangeSecurityException.java,2:java:W#1 %";

    public ChangeSecurityException(String message) {
        super(message);
    }
}
