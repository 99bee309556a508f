/*
 * Signals an invalid token that needs a fresh login, and carries the role to log in with along
 * with the cause.
 */
package com.torlavex.cs;

public class ReloginNeededException extends InvalidTokenException {
  public static final String SCCS_ID = "@(#) %full_filespec: ReloginNeededException.java,1:java:W#1 %";
  
  public ReloginNeededException(Throwable cause, String role) {
    super(cause);
    this.role = role;
  }
  
  public String getRole() {
    return this.role;
  }
  
  private final String role;
  
}
