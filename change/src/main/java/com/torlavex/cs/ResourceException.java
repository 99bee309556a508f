/*
 * Exception for resource problems, built from a message alone and passed to
 * ChangeRuntimeException.
 */
package com.torlavex.cs;

public class ResourceException extends ChangeRuntimeException {
  public static final String SCCS_ID = "@(#) %full_filespec: ResourceException.java,1:java:W#1 %";
  
  public ResourceException(String msg) {
    super(msg);
  }

}
