/*
 * Unchecked application exception with factory methods that build the message from a localized
 * resource key plus arguments.
 */
package com.torlavex.cs;

import com.torlavex.cs.util.PTUtility;

public class ChangeRuntimeException extends RuntimeException {
    public static final String SCCS_ID = "@(#) %full_filespec: ChangeRuntimeException.java,7:java:W#1 %";

    private static final long serialVersionUID = 1L;

    public ChangeRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChangeRuntimeException(String message) {
        super(message);
    }

    /**
     * Takes over the cause's message, so a null cause fails with NullPointerException.
     */
    public ChangeRuntimeException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * Example: forResource(key, fid) looks up key through the string provider with fid as its
     * argument.
     */
    public static ChangeRuntimeException forResource(String key, String... args) {
        return new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString(
                key, args));
    }

    public static ChangeRuntimeException forResource(Throwable cause, String key, String... args) {
        return new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString(
                key, args), cause);
    }
}
