package com.torlavex.cs.errors;

import com.torlavex.cs.errors.ErrorConstants.ErrorCode;

/**
 * An error of one CM database. Its name is the database alias; it also keeps the database path,
 * by which errors of the same database are matched, and the name of the server that reported it.
 */
public class DatabaseError extends ServerError {

  private static final long serialVersionUID = 1L;

  private String path;
  private String server;

  public DatabaseError(){
    super();
  }

  public DatabaseError(String alias,ErrorCode errorCode,String[] arguments,String path,String server){
    super(alias,errorCode,arguments);
    this.path=path;
    this.server=server;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }
}
