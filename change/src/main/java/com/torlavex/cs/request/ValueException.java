/*
 * A checked exception that carries a message and its underlying cause, and adds no fields of its
 * own.
 */
package com.torlavex.cs.request;

public class ValueException extends Exception
{
    private static final long serialVersionUID = 1L;
    public static final String SCCS_ID = "@(#) %full_filespec: ValueException.java,2:java:W#1 %";

    public ValueException(String mesage, Throwable cause) {
        super(mesage, cause);
    }

}
