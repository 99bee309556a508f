/*
 * Script failure that carries a message, a nested cause, or both, each passed unchanged to
 * ChangeRuntimeException.
 */
package com.torlavex.cs.scripting;

import com.torlavex.cs.ChangeRuntimeException;

public class ScriptException extends ChangeRuntimeException {

  private static final long serialVersionUID = 1L;

  public static final String SCCS_ID = "@(#) %full_filespec: ScriptException.java,3:java:W#1 %";

  public ScriptException(String message) {
    super(message);
  }

  public ScriptException(Throwable nested) {
    super(nested);
  }

  public ScriptException(String message, Throwable nested) {
    super(message, nested);
  }
}
