/*
 * Exception reporting that a server is too old, built from a message alone.
 */
package com.torlavex.cs;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: ServerTooOldException.java,1:java:W#1 %")
public class ServerTooOldException extends ChangeRuntimeException {
  public ServerTooOldException(String msg) {
    super(msg);
  }
}
