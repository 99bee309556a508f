/*
 * Exception type for a missing attachment that only passes its message up to
 * ChangeRuntimeException.
 */
package com.torlavex.cs;

public class MissingAttachmentException extends ChangeRuntimeException {
	public static final String SCCS_ID = "@(#) %full_filespec: MissingAttachmentException.java,2:java:W#1 %";
    public MissingAttachmentException(String m) {
        super(m);
    }
}
